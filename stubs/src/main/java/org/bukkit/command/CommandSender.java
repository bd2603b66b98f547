// Stand-in for the Bukkit API: who sends a command. As it is, the server console.
package org.bukkit.command;

public class CommandSender {

    private final String name;

    public CommandSender(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void sendMessage(String message) {
        System.out.println(message);
    }

    // the console has every permission
    public boolean hasPermission(String node) {
        // This is true even for a node that defaults to false, which Bukkit's console lacks.
        return true;
    }
}
