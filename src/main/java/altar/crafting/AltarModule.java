/*
 * Constructing it starts a CopperFragmentWatcher and calls WorldGuardHook.init.
 */
package altar.crafting;

import com.telsavex.TelsaVex;

public class AltarModule {
    public AltarModule(TelsaVex plugin) {
        new CopperFragmentWatcher(plugin);
        WorldGuardHook.init();
    }
}
