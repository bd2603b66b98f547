// Stand-in for the Bukkit API: the base class of a plug-in, set up by the server from its plugin.yml.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.yaml.snakeyaml.Yaml;

public abstract class JavaPlugin {

    private final Map<String, PluginCommand> commands = new HashMap<>();
    private Logger logger;
    private Server server;
    private Map<String, Object> description;
    private File dataFolder;
    private FileConfiguration config;
    private boolean enabled;

    public void init(Server server, Map<String, Object> description) {
        this.server = server;
        this.description = description;
        String name = (String) description.get("name");
        dataFolder = new File(server.getFolder(), "plugins/" + name);
        Map<?, ?> declared = (Map<?, ?>) description.get("commands");
        if (declared != null) {
            for (Object command : declared.keySet()) {
                commands.put((String) command, new PluginCommand((String) command));
            }
        }
        // its lines go to standard output, with the plug-in's name
        logger = new Logger(name, null) {
            @Override
            public void log(LogRecord record) {
                System.out.println("[" + record.getLevel() + "] [" + getName() + "] " + record.getMessage());
            }
        };
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public boolean isEnabled() {
        return enabled;
    }

    // runs onEnable or onDisable once, as the state changes
    public void setEnabled(boolean enabled) {
        if (this.enabled != enabled) {
            this.enabled = enabled;
            if (enabled) onEnable();
            else onDisable();
        }
    }

    public Map<String, Object> getDescription() {
        return description;
    }

    public Server getServer() {
        return server;
    }

    public File getDataFolder() {
        return dataFolder;
    }

    public Logger getLogger() {
        return logger;
    }

    // null for a command that plugin.yml does not declare
    public PluginCommand getCommand(String name) {
        return commands.get(name);
    }

    // copies the jar's config.yml into the data folder when none is there yet
    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        if (file.exists()) return;
        file.getParentFile().mkdirs();
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            Files.copy(in, file.toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    // an absent config.yml reads as empty
    public void reloadConfig() {
        try (Reader in = new FileReader(new File(dataFolder, "config.yml"))) {
            // Unlike Bukkit, missing keys take no defaults from the jar's config.yml. Malformed
            // YAML throws here, while Bukkit logs it and reads it as empty.
            config = new FileConfiguration(new Yaml().load(in));
        } catch (FileNotFoundException e) {
            config = new FileConfiguration(null);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
