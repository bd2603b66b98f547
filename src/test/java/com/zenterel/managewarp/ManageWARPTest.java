/*
 * Each test builds a fresh Server rooted in a JUnit temporary folder and sends standard output
 * into a buffer, because the plug-in's log lines and every message sent to a sender are printed
 * there. A test that needs the plug-in to find files at startup seeds them under
 * plugins/ManageWARP with write before calling enable. It then sends command lines through run as
 * the console or as the player bob, and checks the captured text and the files left on disk. The
 * buffer keeps the output of the last run, log lines included, until the next run clears it.
 * server.stop disables the plug-in, which is how tests see what it writes on disable.
 */
package com.zenterel.managewarp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Drives the plug-in through the stand-in server, loaded from target/classes by its plugin.yml.
class ManageWARPTest {

    /**
     * Keeps the real standard output so restoreOut can put it back; without that, later tests in
     * the same JVM would keep printing into this instance's buffer.
     */
    private static final PrintStream STDOUT = System.out;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    @TempDir
    Path dir;
    private Server server;
    private CommandSender console;
    private Player bob;

    @BeforeEach
    void start() throws Exception {
        // Redirected before the Server and the plug-in exist, so the log lines printed during
        // enable are in out too.
        System.setOut(new PrintStream(out, true));
        // A new Server per test registers itself through Bukkit.setServer, so Player.hasPermission
        // reads the plugin.yml defaults of this test's plug-in, and its data folder starts empty.
        server = new Server(dir.toFile());
        console = server.getConsoleSender();
        // The first mention creates bob: not op, no granted nodes, standing in "world" at 0 64 0.
        bob = server.getPlayer("bob");
    }

    @AfterEach
    void restoreOut() {
        System.setOut(STDOUT);
    }

    private void enable() throws Exception {
        // Loads from the compiled classes folder, so these tests need the build output and its
        // plugin.yml; enablePlugin is what runs onEnable.
        server.getPluginManager().enablePlugin(server.getPluginManager().loadPlugin(new File("target/classes")));
    }

    private Path data(String name) {
        // JavaPlugin.init puts the data folder at plugins/ plus the name from plugin.yml, which
        // these paths take to be ManageWARP.
        return dir.resolve("plugins/ManageWARP/" + name);
    }

    private String run(CommandSender sender, String line) {
        // Cleared first so the returned text holds only this command's output.
        out.reset();
        server.dispatch(sender, line);
        return out.toString();
    }

    private void write(String name, String text) throws Exception {
        // Creates the data folder ahead of the plug-in so that a seeded file is already in place
        // when enable or reload reads it.
        Files.createDirectories(data(name).getParent());
        Files.writeString(data(name), text);
    }

    private static String warp(String name, String world) {
        // warp("home", "world") gives
        // {"home":{"world":"world","x":0,"y":64,"z":0,"yaw":0,"pitch":0}}, a one-entry object in
        // the format warps.json is expected to hold.
        return "{\"" + name + "\":{\"world\":\"" + world + "\",\"x\":0,\"y\":64,\"z\":0,\"yaw\":0,\"pitch\":0}}";
    }

    @Test
    void enableWritesDefaultsAndRegistersTheCommand() throws Exception {
        enable();
        assertTrue(Files.readString(data("config.yml")).contains("max-warp-number: 50"));
        assertEquals("{}", Files.readString(data("warps.json")));
        // Still in out because nothing has called run since enable; the § shows that the colour
        // code was translated.
        assertTrue(out.toString().contains("§fwarp number: 0"));
        assertTrue(run(console, "managewarp warps").contains("There are no warps set."));
    }

    @Test
    void disableWritesTheWarps() throws Exception {
        enable();
        bob.setOp(true);
        run(bob, "managewarp createwarp home");
        // Deleting the file means that the "home" found afterwards can only have been written
        // during disable.
        Files.delete(data("warps.json"));
        server.stop();
        assertTrue(Files.readString(data("warps.json")).contains("\"home\""));
    }

    @Test
    void helpShowsWhatTheSenderMayUse() throws Exception {
        enable();
        assertTrue(run(console, "managewarp").contains("/managewarp createwarp <name>\n/managewarp deletewarp <name>"));
        String help = run(bob, "managewarp help");
        // bob is not op, so he sees only the subcommands whose nodes plugin.yml grants by default
        // ("true" or "not op").
        assertFalse(help.contains("createwarp") || help.contains("deletewarp") || help.contains("reload"));
        assertTrue(help.contains("warp <name>") && help.contains("/managewarp warps") && help.contains("/managewarp help"));
    }

    @Test
    void createWarpStoresTheLocation() throws Exception {
        enable();
        bob.setOp(true);
        // A fractional x, a nonzero yaw and a world other than the default one show that each
        // value is copied from the player; the float yaw 90 is written as 90.0.
        bob.teleport(new Location(server.getWorld("world_nether"), 1.5, 70, -3, 90, 10));
        assertTrue(run(bob, "managewarp createwarp home").contains("created successfully!"));
        assertTrue(out.toString().contains("Player bob created warp 'home'"));
        String json = Files.readString(data("warps.json"));
        // These exact substrings tie the test to the spacing of the JSON the plug-in writes.
        assertTrue(json.contains("\"world\": \"world_nether\"") && json.contains("\"x\": 1.5") && json.contains("\"yaw\": 90.0"));
    }

    @Test
    void deleteWarpRemovesIt() throws Exception {
        write("warps.json", warp("home", "world"));
        enable();
        assertTrue(run(console, "managewarp deletewarp home").contains("Warp 'home' deleted."));
        // The file is already "{}" before any stop, so a deletion is written at once rather than
        // only on disable.
        assertEquals("{}", Files.readString(data("warps.json")));
    }

    @Test
    void warpTeleportsToTheSavedSpot() throws Exception {
        enable();
        bob.setOp(true);
        bob.teleport(new Location(server.getWorld("world"), 10, 65, 20, 0, 0));
        run(bob, "managewarp createwarp home");
        // Moved to another world first so that the return to "world", z 20, can only have come
        // from the warp.
        bob.teleport(new Location(server.getWorld("world_the_end"), 0, 0, 0, 0, 0));
        assertTrue(run(bob, "managewarp warp home").contains("Teleporting to warp"));
        assertEquals("world", bob.getLocation().getWorld().getName());
        assertEquals(20, bob.getLocation().getZ());
    }

    @Test
    void warpsListsTheNames() throws Exception {
        enable();
        bob.setOp(true);
        run(bob, "managewarp createwarp home");
        // For bob the name carries §e; the console output checked in
        // reloadReadsConfigAndWarpsAgain shows the name without it.
        assertTrue(run(bob, "managewarp warps").contains("Available warps: §ehome"));
    }

    @Test
    void reloadReadsConfigAndWarpsAgain() throws Exception {
        enable();
        // Written after enable, so only the reload can take up the limit of 1.
        write("config.yml", "max-warp-number: 1");
        write("warps.json", warp("spawn", "world"));
        run(console, "managewarp reload");
        assertTrue(run(console, "managewarp warps").contains("Available warps: spawn"));
        bob.setOp(true);
        // With spawn loaded from the new file, one warp already fills the limit of 1.
        assertTrue(run(bob, "managewarp createwarp home").contains("maximum number of warps (1)"));
        write("warps.json", "{broken");
        run(console, "managewarp reload");
        server.stop();
        // A warps.json that fails to parse on reload is left as it was, even after the disable
        // that stop runs.
        assertEquals("{broken", Files.readString(data("warps.json")));
    }

    @Test
    void tabCompletesSubCommandsByPermissionAndWarpNames() throws Exception {
        write("warps.json", warp("home", "world"));
        enable();
        // bob matches only the subcommands he is allowed to use, so createwarp and deletewarp
        // never show up for him.
        assertEquals(List.of("warp", "warps"), server.tabComplete(bob, "managewarp w"));
        assertEquals(List.of("deletewarp"), server.tabComplete(console, "managewarp d"));
        assertEquals(List.of("home"), server.tabComplete(bob, "managewarp warp h"));
        // The trailing space gives an empty last argument; bob may not delete, so no warp names
        // are offered.
        assertEquals(List.of(), server.tabComplete(bob, "managewarp deletewarp "));
    }

    @Test
    void permissionIsRefusedWithoutTheNodeAndAdminStandsForAll() throws Exception {
        enable();
        String refused = "You don't have permission to use this command.";
        assertTrue(run(bob, "managewarp createwarp home").contains(refused));
        assertTrue(run(bob, "managewarp reload").contains(refused));
        // The node is granted directly rather than through op, which shows that managewarp.admin
        // alone covers createwarp and deletewarp.
        bob.grantPermission("managewarp.admin");
        assertTrue(run(bob, "managewarp createwarp home").contains("created successfully!"));
        assertTrue(run(bob, "managewarp deletewarp home").contains("deleted."));
    }

    @Test
    void consoleCannotCreateOrUseWarps() throws Exception {
        enable();
        // The console is a plain CommandSender, not a Player, so commands that need a location are
        // refused.
        assertTrue(run(console, "managewarp createwarp home").contains("You must be a player to use this command."));
        assertTrue(run(console, "managewarp warp home").contains("You must be a player to use this command."));
    }

    @Test
    void missingUnknownAndExistingNamesAreRefused() throws Exception {
        enable();
        bob.setOp(true);
        assertTrue(run(bob, "managewarp createwarp").contains("Correct usage: /managewarp createwarp <name>"));
        assertTrue(run(bob, "managewarp deletewarp").contains("Correct usage: /managewarp deletewarp <name>"));
        assertTrue(run(bob, "managewarp warp").contains("Correct usage: /managewarp warp <name>"));
        assertTrue(run(bob, "managewarp warp nowhere").contains("Warp not found!"));
        assertTrue(out.toString().contains("tried to use a non-existing warp: 'nowhere'"));
        assertTrue(run(bob, "managewarp deletewarp nowhere").contains("Warp not found!"));
        run(bob, "managewarp createwarp home");
        assertTrue(run(bob, "managewarp createwarp home").contains("This warp already exists!"));
    }

    @Test
    void maxWarpNumberIsEnforcedAndClamped() throws Exception {
        write("config.yml", "max-warp-number: 0");
        enable();
        bob.setOp(true);
        run(bob, "managewarp createwarp one");
        // A limit of 0 is raised to 1, so "one" fits and "two" is refused with (1).
        assertTrue(run(bob, "managewarp createwarp two").contains("maximum number of warps (1)"));
        assertTrue(out.toString().contains("Player bob exceeded the maximum warp limit (1)"));
        write("config.yml", "max-warp-number: 500");
        run(console, "managewarp reload");
        for (int i = 1; i < 100; i++) {
            assertTrue(run(bob, "managewarp createwarp w" + i).contains("created successfully!"));
        }
        // 500 is lowered to 100: "one" is already stored, so w1 to w99 bring the count to 100 and
        // w100 would be the 101st.
        assertTrue(run(bob, "managewarp createwarp w100").contains("maximum number of warps (100)"));
    }

    @Test
    void warpInAWorldNotLoadedIsSkipped() throws Exception {
        // Replacing the closing "}}" with "}," and appending the second map without its opening
        // brace gives {"a":{...gone...},"b":{...world...}}, one warp in a world that is not loaded
        // and one in a world that is.
        write("warps.json", warp("a", "gone").replace("}}", "}," + warp("b", "world").substring(1)));
        enable();
        // The newline after b shows that a is not listed at all.
        assertTrue(run(console, "managewarp warps").contains("Available warps: b\n"));
        run(console, "managewarp deletewarp b");
        // Deleting b rewrites the file, yet the entry for the unloaded world is kept.
        assertTrue(Files.readString(data("warps.json")).contains("gone"));
    }

    @Test
    void warpsJsonThatDoesNotParseDisablesThePlugin() throws Exception {
        write("warps.json", "{broken");
        enable();
        assertTrue(out.toString().contains("there was an error loading the warps."));
        // The plug-in turns itself off, and dispatch finds commands only in enabled plug-ins, so
        // the command is unknown.
        assertTrue(run(console, "managewarp warps").contains("Unknown command."));
        assertEquals("{broken", Files.readString(data("warps.json")));
    }
}
