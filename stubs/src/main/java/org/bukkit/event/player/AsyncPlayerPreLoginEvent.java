// Stand-in for the Paper API (org.bukkit.event.player.AsyncPlayerPreLoginEvent): a connection before it joins.
package org.bukkit.event.player;

import java.net.InetAddress;

import net.kyori.adventure.text.Component;

public final class AsyncPlayerPreLoginEvent {
    /**
     * Only ALLOWED and KICK_OTHER exist in this stub; Paper's Result also has KICK_FULL,
     * KICK_BANNED and KICK_WHITELIST.
     */
    public enum Result {
        ALLOWED,
        KICK_OTHER
    }

    private final String name;
    private final InetAddress address;
    private Result result = Result.ALLOWED;
    private Component kickMessage = Component.empty();

    public AsyncPlayerPreLoginEvent(String name, InetAddress address) {
        this.name = name;
        this.address = address;
    }

    public String getName() {
        return name;
    }

    public InetAddress getAddress() {
        return address;
    }

    public void disallow(Result result, Component message) {
        this.result = result;
        this.kickMessage = message;
    }

    public Result getLoginResult() {
        return result;
    }

    public Component kickMessage() {
        return kickMessage;
    }
}
