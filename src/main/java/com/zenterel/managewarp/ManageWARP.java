/*
 * Runs a Bukkit warp plugin that keeps named teleport points in memory and mirrors them to
 * warps.json in the data folder. Startup reads the config, loads the file and re-parses it as a
 * check, and registers the command only if both steps succeed. Every /managewarp subcommand runs
 * through onCommand, which checks permissions through has, changes the warps map, and rewrites the
 * whole file after each create or delete. Warps whose world is not loaded sit as raw JSON in
 * unloadedWarps, so they are written back unchanged but cannot be used, listed or deleted. The
 * loadError flag decides whether onDisable may save over the file.
 */
package com.zenterel.managewarp;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class ManageWARP extends JavaPlugin implements CommandExecutor, TabCompleter {

    /**
     * Usable warps keyed by the name exactly as typed, so lookups are case-sensitive. Only this
     * map counts toward the limit and feeds the list and tab completion.
     */
    private final Map<String, Location> warps = new HashMap<>();
    /**
     * Each value is the untouched JSON object from the file. saveWarpsToJson copies it back so a
     * warp in an unloaded world is not lost.
     */
    private final Map<String, JsonObject> unloadedWarps = new HashMap<>(); // their world is not loaded
    /**
     * Set by loadWarpsFromJson. Saving and the integrity check both need the load to run first.
     */
    private File warpsFile;
    private boolean fetchAllLogs = true; // default
    /**
     * True while the file contents are not known to be in memory, so onDisable will not replace
     * them with a partial or empty map.
     */
    private boolean loadError; // warps.json did not load: not saved over

    private int maxWarpNumber = 50; // default limit for warps (can be changed in config.yml)

    private static final String PREFIX_NORMAL = "&6&lManageWARP&a→ &f";
    private static final String PREFIX_ERROR = "&c&l&nManageWARP&c→ &c";

    @Override
    public void onEnable() {
        // Load config
        saveDefaultConfig();
        fetchAllLogs = getConfig().getBoolean("fetch-all-logs", true);
        // A missing key gives 50, a value of 0 becomes 1, and 250 becomes 100.
        maxWarpNumber = Math.max(1, Math.min(100, getConfig().getInt("max-warp-number", 50))); // clamp into [1,100]

        // Ensure data folder exists
        if (!getDataFolder().exists()) {
            getDataFolder().mkdirs();
        }

        // Startup messages (console) using Bukkit
        Bukkit.getConsoleSender().sendMessage("§6welcome!");
        Bukkit.getConsoleSender().sendMessage("§6plugin is starting!");
        Bukkit.getConsoleSender().sendMessage("§6loading all the warps.");
        // This flag stays true if loading throws. When disablePlugin then calls onDisable, nothing
        // is saved over the file.
        loadError = false;
        try {
            loadWarpsFromJson();
        } catch (Exception e) {
            loadError = true;
            Bukkit.getConsoleSender().sendMessage("§cthere was an error loading the warps. PLUGIN IS CORRUPTED. DOWNLOAD IT AGAIN.");
            getLogger().severe("Error loading warps: " + e.getMessage());
            e.printStackTrace();
        }

        if (loadError) {
            // disable plugin if loading failed
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        Bukkit.getConsoleSender().sendMessage("§fwarp number: " + warps.size());
        Bukkit.getConsoleSender().sendMessage("§aplugin by plugin-author.");
        Bukkit.getConsoleSender().sendMessage("§6all the errors will appear here.");
        Bukkit.getConsoleSender().sendMessage("§fchecking file integrity...");
        boolean integrityError = false;
        try {
            // Runs after loading, so the file normally exists by now because loadWarpsFromJson
            // creates it when it is absent.
            checkFileIntegrity();
        } catch (Exception e) {
            integrityError = true;
            Bukkit.getConsoleSender().sendMessage("§cRELEVATED CORRUPTED PLUGIN FILES. PLUGIN SHUTTING DOWN.");
            getLogger().severe("Integrity check failed: " + e.getMessage());
            e.printStackTrace();
        }

        // loadError is still false on this path. The onDisable triggered by disablePlugin
        // therefore writes the loaded warps back to the file.
        if (integrityError) {
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        Bukkit.getConsoleSender().sendMessage("§aplugin loaded!");
        Bukkit.getConsoleSender().sendMessage("§aplugin will now respond to commands.");

        // register command and tab completer
        if (getCommand("managewarp") != null) {
            // getCommand returns null when plugin.yml does not declare the command. The null check
            // skips registration then, so the command is never bound.
            getCommand("managewarp").setExecutor(this);
            getCommand("managewarp").setTabCompleter(this);
        }

        getLogger().info("ManageWARP enabled.");
    }

    @Override
    public void onDisable() {
        try {
            if (!loadError) saveWarpsToJson();
        } catch (Exception e) {
            getLogger().severe("Error saving warps on disable: " + e.getMessage());
            e.printStackTrace();
        }
        getLogger().info("ManageWARP disabled.");
    }

    /* ===========================
       JSON load / save methods
       =========================== */

    private void loadWarpsFromJson() throws Exception {
        // The field must be set before the early save below, because saveWarpsToJson writes to it.
        warpsFile = new File(getDataFolder(), "warps.json");

        // On first start both maps are empty, so the save writes an empty JSON object into the new
        // file.
        if (!warpsFile.exists()) {
            // create an empty JSON object file
            warpsFile.createNewFile();
            // also write an empty object
            saveWarpsToJson();
            return;
        }

        Reader reader = new FileReader(warpsFile);
        JsonElement rootElem = JsonParser.parseReader(reader);
        reader.close();

        // A root that parses but is not an object, such as an array, returns here. The maps are
        // not cleared and a reload keeps the warps already in memory.
        if (!rootElem.isJsonObject()) return;

        JsonObject root = rootElem.getAsJsonObject();
        // Clearing happens only after the file parsed as an object, so a parse failure leaves the
        // old warps in memory.
        warps.clear();
        unloadedWarps.clear();

        for (String key : root.keySet()) {
            // Each top-level value must be an object with world, x, y, z, yaw and pitch. A value
            // that is not an object, or a missing field, throws out of this method, and onEnable
            // or handleReload handles the exception.
            JsonObject obj = root.getAsJsonObject(key);
            String worldName = obj.get("world").getAsString();
            World world = Bukkit.getWorld(worldName);
            // Bukkit.getWorld returns null for a world that is not loaded. The raw object is kept
            // so a later save does not drop it.
            if (world == null) {
                // if world not present, skip that warp but save it back
                unloadedWarps.put(key, obj);
                continue;
            }
            double x = obj.get("x").getAsDouble();
            double y = obj.get("y").getAsDouble();
            double z = obj.get("z").getAsDouble();
            float yaw = obj.get("yaw").getAsFloat();
            float pitch = obj.get("pitch").getAsFloat();

            Location loc = new Location(world, x, y, z, yaw, pitch);
            warps.put(key, loc);
        }

        getLogger().info("Loaded warps: " + warps.size());
    }

    private void saveWarpsToJson() throws Exception {
        JsonObject root = new JsonObject();
        // Unloaded entries go in first, and root.add replaces on an equal key. If a loaded warp
        // was created with the same name as an unloaded one, the loaded warp's data is written to
        // the file.
        unloadedWarps.forEach(root::add);
        for (String name : warps.keySet()) {
            Location loc = warps.get(name);
            JsonObject obj = new JsonObject();
            // Entries in warps come from the load above or from a player's current location, so
            // getWorld is expected to be non-null here.
            obj.addProperty("world", loc.getWorld().getName());
            obj.addProperty("x", loc.getX());
            obj.addProperty("y", loc.getY());
            obj.addProperty("z", loc.getZ());
            obj.addProperty("yaw", loc.getYaw());
            obj.addProperty("pitch", loc.getPitch());
            root.add(name, obj);
        }

        // FileWriter truncates the file, so the whole document is rewritten each time, unloaded
        // entries included.
        Writer writer = new FileWriter(warpsFile);
        new GsonBuilder().setPrettyPrinting().create().toJson(root, writer);
        writer.close();
    }

    /* ===========================
       Integrity check
       =========================== */

    private void checkFileIntegrity() throws Exception {
        // Only readability and JSON syntax are checked here. The warp fields are validated by
        // loadWarpsFromJson instead.
        if (!warpsFile.exists()) return;
        if (!warpsFile.canRead()) throw new IOException("warps.json is not readable.");
        // try to parse JSON
        Reader reader = new FileReader(warpsFile);
        // The parsed result is discarded. A malformed file makes this call throw, and onEnable
        // reports that as an integrity failure.
        JsonParser.parseReader(reader);
        reader.close();
        // if parsing fails an exception is thrown
    }

    /* ===========================
       Utility message helpers
       =========================== */

    private void sendMessage(Player p, String message) {
        // The prefix and the message both use '&' codes, which are turned into colour codes here.
        p.sendMessage(ChatColor.translateAlternateColorCodes('&', PREFIX_NORMAL + message));
    }

    private void sendError(CommandSender sender, String message) {
        // Players get the coloured error prefix, while console output gets a plain bracketed tag.
        if (sender instanceof Player) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', PREFIX_ERROR + message));
        } else {
            // console-friendly message (no colors)
            sender.sendMessage("[ManageWARP] " + message);
        }
    }

    /* ===========================
       Command handling
       =========================== */

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!command.getName().equalsIgnoreCase("managewarp")) return false;

        if (args.length == 0) {
            return handleHelp(sender);
        }

        // Only the subcommand is lowercased. Any unknown word falls through to help, so
        // "/managewarp foo" shows the command list.
        String sub = args[0].toLowerCase();
        switch (sub) {
            case "createwarp": return handleCreateWarp(sender, args);
            case "deletewarp": return handleDeleteWarp(sender, args);
            case "warp": return handleWarp(sender, args);
            case "warps": return handleListWarps(sender);
            case "reload": return handleReload(sender);
            case "help":
            default:
                return handleHelp(sender);
        }
    }

    private boolean handleHelp(CommandSender sender) {
        if (!has(sender, "managewarp.usehelp")) {
            sendError(sender, "You don't have permission to use this command.");
            return true;
        }

        // Players see only the lines their permissions allow. Non-players get the full list with
        // no per-node checks, although the usehelp check above still applies to them.
        if (sender instanceof Player) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', PREFIX_NORMAL + "Command list:"));
            if (has(sender, "managewarp.warpcreate")) sender.sendMessage("§e/managewarp createwarp <name>");
            if (has(sender, "managewarp.deletewarp")) sender.sendMessage("§e/managewarp deletewarp <name>");
            if (has(sender, "managewarp.usewarp")) sender.sendMessage("§e/managewarp warp <name>");
            if (has(sender, "managewarp.warplist")) sender.sendMessage("§e/managewarp warps");
            if (has(sender, "managewarp.reload")) sender.sendMessage("§e/managewarp reload");
            sender.sendMessage("§e/managewarp help");
        } else {
            // console / non-player
            sender.sendMessage("[ManageWARP] Commands:");
            sender.sendMessage("/managewarp createwarp <name>");
            sender.sendMessage("/managewarp deletewarp <name>");
            sender.sendMessage("/managewarp warp <name>");
            sender.sendMessage("/managewarp warps");
            sender.sendMessage("/managewarp reload");
            sender.sendMessage("/managewarp help");
        }
        return true;
    }

    private boolean handleCreateWarp(CommandSender sender, String[] args) {
        if (!has(sender, "managewarp.warpcreate")) {
            sendError(sender, "You don't have permission to use this command.");
            return true;
        }

        // The order of checks decides which error is shown. A console without permission sees the
        // permission message first.
        if (!(sender instanceof Player)) {
            sendError(sender, "You must be a player to use this command.");
            return true;
        }

        if (args.length < 2) {
            sendError(sender, "Correct usage: /managewarp createwarp <name>");
            return true;
        }

        Player p = (Player) sender;
        // Only args[1] is used as the name, so extra words are ignored and a name cannot contain
        // spaces.
        String warpName = args[1];

        // Check warp limit before allowing creation
        if (warps.size() >= maxWarpNumber) {
            sendError(p, "You reached the maximum number of warps (" + maxWarpNumber + "). Change it in the config.yml.");
            getLogger().severe("ERROR: Player " + p.getName() + " exceeded the maximum warp limit (" + maxWarpNumber + ")");
            return true;
        }

        // Only the loaded map is checked. A name that exists only in unloadedWarps can be created
        // and then replaces that entry in the file.
        if (warps.containsKey(warpName)) {
            sendError(p, "This warp already exists!");
            return true;
        }

        // The warp is added before the save. If saving fails it stays in memory and goes to disk
        // with the next successful save.
        warps.put(warpName, p.getLocation());

        try {
            saveWarpsToJson();
        } catch (Exception e) {
            sendError(p, "An error occurred while saving warps.");
            return true;
        }

        sendMessage(p, "Warp &e" + warpName + " &fcreated successfully!");
        if (fetchAllLogs) {
            getLogger().info("Player " + p.getName() + " created warp '" + warpName + "'");
        }
        return true;
    }

    /**
     * Non-players may delete, unlike createwarp and warp, because deleting needs no location.
     */
    private boolean handleDeleteWarp(CommandSender sender, String[] args) {
        if (!has(sender, "managewarp.deletewarp")) {
            sendError(sender, "You don't have permission to use this command.");
            return true;
        }

        if (args.length < 2) {
            sendError(sender, "Correct usage: /managewarp deletewarp <name>");
            return true;
        }

        String warpName = args[1];
        // Warps whose world is not loaded live only in unloadedWarps, so they report "not found"
        // here and stay in the file.
        if (!warps.containsKey(warpName)) {
            sendError(sender, "Warp not found!");
            return true;
        }

        // remove and save
        warps.remove(warpName);
        try {
            saveWarpsToJson();
        } catch (Exception e) {
            sendError(sender, "An error occurred while saving warps.");
            return true;
        }

        if (sender instanceof Player) {
            sendMessage((Player) sender, "Warp &e" + warpName + " &fdeleted.");
        } else {
            sender.sendMessage("[ManageWARP] Warp '" + warpName + "' deleted.");
        }

        if (fetchAllLogs) {
            getLogger().info("Sender " + sender.getName() + " deleted warp '" + warpName + "'");
        }
        return true;
    }

    private boolean handleWarp(CommandSender sender, String[] args) {
        if (!has(sender, "managewarp.usewarp")) {
            sendError(sender, "You don't have permission to use this command.");
            return true;
        }

        if (!(sender instanceof Player)) {
            sendError(sender, "You must be a player to use this command.");
            return true;
        }

        if (args.length < 2) {
            sendError(sender, "Correct usage: /managewarp warp <name>");
            return true;
        }

        Player p = (Player) sender;
        String warpName = args[1];

        if (!warps.containsKey(warpName)) {
            sendError(p, "Warp not found!");
            getLogger().warning("Player " + p.getName() + " tried to use a non-existing warp: '" + warpName + "'");
            return true;
        }

        Location loc = warps.get(warpName);
        // Stored locations come from a loaded world or a player, so this branch guards against a
        // world that is missing at teleport time.
        if (loc == null || loc.getWorld() == null) {
            sendError(p, "An error occurred while teleporting.");
            return true;
        }

        // The success message and the log line follow the teleport call regardless of its boolean
        // result.
        p.teleport(loc);
        sendMessage(p, "Teleporting to warp &e" + warpName + "&f...");

        if (fetchAllLogs) {
            getLogger().info("Player " + p.getName() + " teleported to warp '" + warpName + "'");
        }

        return true;
    }

    private boolean handleListWarps(CommandSender sender) {
        if (!has(sender, "managewarp.warplist")) {
            sendError(sender, "You don't have permission to use this command.");
            return true;
        }

        if (warps.isEmpty()) {
            if (sender instanceof Player) sendMessage((Player) sender, "There are no warps set.");
            else sender.sendMessage("[ManageWARP] There are no warps set.");
            return true;
        }

        // HashMap iteration order is unspecified, so the list order can change between calls.
        // Unloaded warps are not shown.
        String list = String.join(", ", warps.keySet());
        if (sender instanceof Player) {
            sendMessage((Player) sender, "Available warps: &e" + list);
        } else {
            sender.sendMessage("[ManageWARP] Available warps: " + list);
        }
        return true;
    }

    private boolean handleReload(CommandSender sender) {
        if (!has(sender, "managewarp.reload")) {
            sendError(sender, "You don't have permission to use this command.");
            return true;
        }

        if (sender instanceof Player) {
            sendMessage((Player) sender, "Reloading plugin...");
        }

        getLogger().info("Sender " + sender.getName() + " reloaded the plugin.");

        try {
            // reload config and warps
            reloadConfig();
            fetchAllLogs = getConfig().getBoolean("fetch-all-logs", true);
            maxWarpNumber = Math.max(1, Math.min(100, getConfig().getInt("max-warp-number", 50)));
            // The flag is raised before loading. If loadWarpsFromJson throws, it stays true and
            // onDisable will not save over the file that failed to load.
            loadError = true;
            loadWarpsFromJson();
            loadError = false;
            if (sender instanceof Player) sendMessage((Player) sender, "Plugin reloaded successfully!");
        } catch (Exception e) {
            sendError(sender, "An error occurred while reloading the plugin.");
            getLogger().severe("Error while reloading plugin: " + e.getMessage());
            e.printStackTrace();
        }

        return true;
    }

    /* Helper to check permission or admin permission */
    private boolean has(CommandSender sender, String node) {
        // The admin node grants every subcommand, and the same check also filters the help text
        // and tab suggestions.
        return sender.hasPermission(node) || sender.hasPermission("managewarp.admin");
    }

    /* ===========================
       Tab completion
       =========================== */

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (!command.getName().equalsIgnoreCase("managewarp")) return Collections.emptyList();

        List<String> suggestions = new ArrayList<>();

        if (args.length == 1) {
            if (has(sender, "managewarp.warpcreate")) suggestions.add("createwarp");
            if (has(sender, "managewarp.deletewarp")) suggestions.add("deletewarp");
            if (has(sender, "managewarp.usewarp")) suggestions.add("warp");
            if (has(sender, "managewarp.warplist")) suggestions.add("warps");
            if (has(sender, "managewarp.reload")) suggestions.add("reload");
            if (has(sender, "managewarp.usehelp")) suggestions.add("help");
            // Typing "de" with full permissions yields only "deletewarp", and an empty token
            // returns every permitted subcommand.
            return filter(suggestions, args[0]);
        } else if (args.length == 2) {
            String sub = args[0].toLowerCase();
            // Warp names are suggested only for the subcommands that take an existing name.
            // createwarp gets no suggestions because its name must be new.
            if ((sub.equals("warp") && has(sender, "managewarp.usewarp")) || (sub.equals("deletewarp") && has(sender, "managewarp.deletewarp"))) {
                return filter(new ArrayList<>(warps.keySet()), args[1]);
            }
        }

        return Collections.emptyList();
    }

    /**
     * Matching uses startsWith and is case-sensitive, so the token "Sp" does not match a warp
     * named "spawn".
     */
    private List<String> filter(List<String> base, String token) {
        List<String> out = new ArrayList<>();
        for (String s : base) {
            if (s.startsWith(token)) out.add(s);
        }
        return out;
    }
}
