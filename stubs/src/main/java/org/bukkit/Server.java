// Stand-in for the Paper API (org.bukkit.Server): what the host answers for the plug-in.
package org.bukkit;

import java.util.Collection;

import net.kyori.adventure.text.Component;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;

public interface Server {
    PluginManager getPluginManager();

    /** Sends the message to every sender holding the permission; returns how many got it. */
    int broadcast(Component message, String permission);

    double[] getTPS();

    Player getPlayerExact(String name);

    Collection<? extends Player> getOnlinePlayers();

    CommandSender getConsoleSender();
}
