// Stand-in for the Bukkit API: loads, enables and disables the server's plug-ins.
package org.bukkit.plugin;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.Server;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class PluginManager {

    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final Server server;

    public PluginManager(Server server) {
        this.server = server;
    }

    // a jar or a classes folder, found by its plugin.yml
    public JavaPlugin loadPlugin(File file) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {file.toURI().toURL()}, getClass().getClassLoader());
        Map<String, Object> description;
        try (InputStream in = loader.findResource("plugin.yml").openStream()) {
            description = new Yaml().load(in);
        }
        JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(server, description);
        plugins.add(plugin);
        return plugin;
    }

    public List<JavaPlugin> getPlugins() {
        return plugins;
    }

    public void enablePlugin(JavaPlugin plugin) {
        // Unlike Bukkit, whose loader logs an exception thrown by onEnable or onDisable, this stub
        // lets it reach the caller.
        plugin.setEnabled(true);
    }

    public void disablePlugin(JavaPlugin plugin) {
        plugin.setEnabled(false);
    }

    // a node's default in the plugin.yml that declares it; ops only where none does
    @SuppressWarnings("unchecked")
    public String getPermissionDefault(String node) {
        for (JavaPlugin plugin : plugins) {
            Map<String, Map<String, Object>> permissions = (Map<String, Map<String, Object>>) plugin.getDescription().get("permissions");
            if (permissions != null && permissions.get(node) != null) {
                return String.valueOf(permissions.get(node).getOrDefault("default", "op"));
            }
        }
        return "op";
    }
}
