package altar.crafting;

import com.telsavex.TelsaVex;

public class AltarModule {
    public AltarModule(TelsaVex plugin) {
    }
}
