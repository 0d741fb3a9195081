// Stand-in for the Paper API (org.bukkit.event.EventPriority).
package org.bukkit.event;

public enum EventPriority {
    NORMAL
}
