// Stand-in for the Bukkit API: a player in the game.
package org.bukkit.entity;

import java.util.HashSet;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;

public class Player extends CommandSender {

    private final Set<String> granted = new HashSet<>();
    private Location location;
    private boolean op;

    public Player(String name, Location location) {
        super(name);
        this.location = location;
    }

    @Override
    public void sendMessage(String message) {
        System.out.println("[to " + getName() + "] " + message);
    }

    // an op has every node; others have what was granted and what plugin.yml gives them by default
    @Override
    public boolean hasPermission(String node) {
        String byDefault = Bukkit.getServer().getPluginManager().getPermissionDefault(node);
        // Unlike Bukkit, ops also get default-false nodes, and granting a node grants none of its
        // children.
        return op || granted.contains(node) || byDefault.equals("true") || byDefault.equals("not op");
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    // as a permissions plug-in would grant it
    public void grantPermission(String node) {
        granted.add(node);
    }

    public Location getLocation() {
        return location;
    }

    public boolean teleport(Location to) {
        location = to;
        return true;
    }
}
