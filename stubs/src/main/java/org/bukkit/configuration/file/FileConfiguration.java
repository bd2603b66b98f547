// Stand-in for the Bukkit API: a plug-in's config.yml, as read.
package org.bukkit.configuration.file;

import java.util.HashMap;
import java.util.Map;

public class FileConfiguration {

    private final Map<?, ?> values;

    public FileConfiguration(Map<?, ?> values) {
        this.values = values == null ? new HashMap<>() : values;
    }

    // the default where the key is missing or of another type
    public boolean getBoolean(String path, boolean def) {
        Object value = values.get(path);
        return value instanceof Boolean ? (Boolean) value : def;
    }

    public int getInt(String path, int def) {
        Object value = values.get(path);
        return value instanceof Number ? ((Number) value).intValue() : def;
    }
}
