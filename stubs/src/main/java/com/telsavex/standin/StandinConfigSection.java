// Stand-in server: a ConfigurationSection over a LinkedHashMap, with sub-sections for dotted paths.
package com.telsavex.standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.inventory.ItemStack;

public class StandinConfigSection implements ConfigurationSection {

    // Marks a YAML map that holds an item stack.
    public static final String ITEM_MARKER_KEY = "==";
    public static final String ITEM_MARKER = "ItemStack";

    // Values: StandinConfigSection for a sub-section, else a String, Number, Boolean, List or ItemStack.
    private final Map<String, Object> values = new LinkedHashMap<>();

    public StandinConfigSection() {
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        for (Map.Entry<String, Object> e : values.entrySet()) {
            keys.add(e.getKey());
            if (deep && e.getValue() instanceof StandinConfigSection section) {
                for (String sub : section.getKeys(true)) {
                    keys.add(e.getKey() + "." + sub);
                }
            }
        }
        return keys;
    }

    @Override
    public boolean contains(String path) {
        return get(path) != null;
    }

    @Override
    public Object get(String path) {
        // An empty path is looked up as a plain key here, while Bukkit returns the section itself;
        // a missing path never falls back to default values.
        int dot = path.indexOf('.');
        if (dot < 0) {
            return values.get(path);
        }
        Object child = values.get(path.substring(0, dot));
        return child instanceof StandinConfigSection section ? section.get(path.substring(dot + 1)) : null;
    }

    @Override
    public Object get(String path, Object def) {
        Object value = get(path);
        return value == null ? def : value;
    }

    // Item stacks are stored as copies, arrays and collections as lists, maps as sub-sections.
    @Override
    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            if (value == null) {
                values.remove(path);
            } else {
                values.put(path, toStored(value));
            }
            return;
        }
        String head = path.substring(0, dot);
        Object child = values.get(head);
        if (!(child instanceof StandinConfigSection)) {
            if (value == null) {
                return;
            }
            child = new StandinConfigSection();
            values.put(head, child);
        }
        ((StandinConfigSection) child).set(path.substring(dot + 1), value);
    }

    private static Object toStored(Object value) {
        if (value instanceof Map<?, ?> map) {
            StandinConfigSection section = new StandinConfigSection();
            map.forEach((k, v) -> section.set(String.valueOf(k), v));
            return section;
        }
        return toStoredElement(value);
    }

    // Inside lists maps stay maps, as they come back from YAML.
    private static Object toStoredElement(Object value) {
        if (value instanceof ItemStack item) {
            return item.clone();
        }
        if (value instanceof Object[] array) {
            return toStoredElement(Arrays.asList(array));
        }
        if (value instanceof Collection<?> collection) {
            List<Object> list = new ArrayList<>();
            for (Object element : collection) {
                list.add(element == null ? null : toStoredElement(element));
            }
            return list;
        }
        return value;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof StandinConfigSection section ? section : null;
    }

    @Override
    public String getString(String path) {
        return getString(path, null);
    }

    @Override
    public String getString(String path, String def) {
        Object value = get(path);
        // A sub-section gives the default here, while Bukkit returns the section's toString().
        return value == null || value instanceof StandinConfigSection ? def : String.valueOf(value);
    }

    @Override
    public int getInt(String path) {
        return getInt(path, 0);
    }

    @Override
    public int getInt(String path, int def) {
        return get(path) instanceof Number n ? n.intValue() : def;
    }

    @Override
    public long getLong(String path) {
        return getLong(path, 0L);
    }

    @Override
    public long getLong(String path, long def) {
        return get(path) instanceof Number n ? n.longValue() : def;
    }

    @Override
    public double getDouble(String path) {
        return getDouble(path, 0.0);
    }

    @Override
    public double getDouble(String path, double def) {
        return get(path) instanceof Number n ? n.doubleValue() : def;
    }

    @Override
    public boolean getBoolean(String path) {
        return getBoolean(path, false);
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean b ? b : def;
    }

    @Override
    public List<?> getList(String path) {
        return get(path) instanceof List<?> list ? list : null;
    }

    // Strings and plain values of the list as text; an empty list when there is none.
    @Override
    public List<String> getStringList(String path) {
        List<String> strings = new ArrayList<>();
        List<?> list = getList(path);
        if (list != null) {
            for (Object element : list) {
                if (element instanceof String || element instanceof Number || element instanceof Boolean
                        || element instanceof Character) {
                    strings.add(String.valueOf(element));
                }
            }
        }
        return strings;
    }

    @Override
    public ItemStack getItemStack(String path) {
        return get(path) instanceof ItemStack item ? item : null;
    }

    // Plain maps, lists and scalars for the YAML writer; item stacks become marked maps.
    public Map<String, Object> toPlainMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        values.forEach((key, value) -> map.put(key, toPlain(value)));
        return map;
    }

    private static Object toPlain(Object value) {
        if (value instanceof StandinConfigSection section) {
            return section.toPlainMap();
        }
        if (value instanceof ItemStack item) {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put(ITEM_MARKER_KEY, ITEM_MARKER);
            map.putAll(item.serialize());
            return map;
        }
        if (value instanceof List<?> list) {
            List<Object> plain = new ArrayList<>();
            for (Object element : list) {
                plain.add(element == null ? null : toPlain(element));
            }
            return plain;
        }
        if (value instanceof Map<?, ?> map) {
            Map<String, Object> plain = new LinkedHashMap<>();
            map.forEach((k, v) -> plain.put(String.valueOf(k), v == null ? null : toPlain(v)));
            return plain;
        }
        if (value instanceof String || value instanceof Number || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Enum<?> e) {
            return e.name();
        }
        return String.valueOf(value);
    }

    // Sets the values of a map read from YAML over this section: maps become (merged) sub-sections,
    // marked maps item stacks.
    public void setFromPlainMap(Map<?, ?> map) {
        for (Map.Entry<?, ?> e : map.entrySet()) {
            String key = String.valueOf(e.getKey());
            Object value = e.getValue();
            if (value instanceof Map<?, ?> sub && !isItem(sub)) {
                Object existing = values.get(key);
                StandinConfigSection section = existing instanceof StandinConfigSection s ? s : new StandinConfigSection();
                section.setFromPlainMap(sub);
                values.put(key, section);
            } else if (value == null) {
                values.remove(key);
            } else {
                values.put(key, fromPlain(value));
            }
        }
    }

    private static boolean isItem(Map<?, ?> map) {
        return ITEM_MARKER.equals(map.get(ITEM_MARKER_KEY));
    }

    @SuppressWarnings("unchecked")
    private static Object fromPlain(Object value) {
        if (value instanceof Map<?, ?> map) {
            if (isItem(map)) {
                Map<String, Object> fields = new LinkedHashMap<>((Map<String, Object>) map);
                fields.remove(ITEM_MARKER_KEY);
                return ItemStack.deserialize(fields);
            }
            Map<String, Object> plain = new LinkedHashMap<>();
            map.forEach((k, v) -> plain.put(String.valueOf(k), v == null ? null : fromPlain(v)));
            return plain;
        }
        if (value instanceof List<?> list) {
            List<Object> converted = new ArrayList<>();
            for (Object element : list) {
                converted.add(element == null ? null : fromPlain(element));
            }
            return converted;
        }
        return value;
    }
}
