// Stand-in for a Minecraft server: three worlds, plug-ins, players and a console (see the README).
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public class Server {

    private final Map<String, World> worlds = new HashMap<>();
    private final Map<String, Player> players = new HashMap<>();
    private final CommandSender console = new CommandSender("CONSOLE");
    private final PluginManager pluginManager = new PluginManager(this);
    private final File folder;

    // the worlds load before any plug-in
    public Server(File folder) {
        this.folder = folder;
        for (String name : new String[] {"world", "world_nether", "world_the_end"}) {
            worlds.put(name, new World(name));
        }
        Bukkit.setServer(this);
    }

    public File getFolder() {
        return folder;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public CommandSender getConsoleSender() {
        return console;
    }

    // null for a world that is not loaded
    public World getWorld(String name) {
        return worlds.get(name);
    }

    // a player joins at first mention, not op, in world at 0 64 0
    public Player getPlayer(String name) {
        // Unlike Bukkit, whose getPlayer gives null for a name that is not online, this stub
        // creates the player and keeps it.
        return players.computeIfAbsent(name, n -> new Player(n, new Location(worlds.get("world"), 0, 64, 0, 0, 0)));
    }

    // as a client sends it: split on spaces, after a trailing space the last argument is empty
    public void dispatch(CommandSender sender, String line) {
        String[] words = split(line);
        PluginCommand command = findCommand(words[0]);
        if (command == null) sender.sendMessage("Unknown command.");
        else command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    public List<String> tabComplete(CommandSender sender, String line) {
        String[] words = split(line);
        PluginCommand command = findCommand(words[0]);
        if (command == null || words.length < 2) return Collections.emptyList();
        return command.tabComplete(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    private static String[] split(String line) {
        return (line.startsWith("/") ? line.substring(1) : line).split(" ", -1);
    }

    private PluginCommand findCommand(String label) {
        for (JavaPlugin plugin : pluginManager.getPlugins()) {
            PluginCommand command = plugin.getCommand(label.toLowerCase());
            if (plugin.isEnabled() && command != null) return command;
        }
        return null;
    }

    // disables every plug-in still enabled
    public void stop() {
        for (JavaPlugin plugin : pluginManager.getPlugins()) {
            pluginManager.disablePlugin(plugin);
        }
    }

    // java -jar <this jar> <plug-in jar>...: data under plugins/ in the working folder
    public static void main(String[] args) throws Exception {
        Server server = new Server(new File("."));
        for (String jar : args) {
            server.pluginManager.enablePlugin(server.pluginManager.loadPlugin(new File(jar)));
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) {
            try {
                server.console(line);
            } catch (RuntimeException e) {
                System.out.println("Error: " + e);
            }
        }
        server.stop();
    }

    // one console line; a malformed one ends in the error printed above
    private void console(String line) {
        String[] words = line.split(" ");
        CommandSender sender = console;
        if (words[0].equals("as")) {
            sender = getPlayer(words[1]);
            line = line.substring(words[0].length() + words[1].length() + 2);
            words = line.split(" ");
        }
        if (words[0].equals("tab")) {
            System.out.println(tabComplete(sender, line.substring(4)));
        } else if (words[0].equals("tp") && worlds.containsKey(words[2])) {
            getPlayer(words[1]).teleport(new Location(worlds.get(words[2]), Double.parseDouble(words[3]),
                    Double.parseDouble(words[4]), Double.parseDouble(words[5]), 0, 0));
        } else if (words[0].equals("op")) {
            getPlayer(words[1]).setOp(true);
        } else if (words[0].equals("perm")) {
            getPlayer(words[1]).grantPermission(words[2]);
        } else if (!line.isEmpty()) {
            dispatch(sender, line);
        }
    }
}
