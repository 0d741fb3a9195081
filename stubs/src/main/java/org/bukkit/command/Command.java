// Stand-in for the Paper API (org.bukkit.command.Command).
package org.bukkit.command;

public class Command {
}
