// Stand-in for the Bukkit API: the static door to the running server.
package org.bukkit;

import org.bukkit.command.CommandSender;

public final class Bukkit {

    private static Server server;

    /**
     * Unlike Bukkit, a second server replaces the first.
     */
    public static void setServer(Server running) {
        server = running;
    }

    public static Server getServer() {
        return server;
    }

    public static CommandSender getConsoleSender() {
        return server.getConsoleSender();
    }

    public static World getWorld(String name) {
        return server.getWorld(name);
    }
}
