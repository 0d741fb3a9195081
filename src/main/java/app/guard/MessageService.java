/*
 * Loads messages.yml from the data folder and turns its entries, or raw text, into Adventure
 * components. It substitutes {name} params and then parses the result as MiniMessage. reload
 * replaces the whole configuration in one volatile write, so a concurrent render sees either the
 * old file or the new one.
 */
package app.guard;

import com.dalretix.zguard.ZGuard;

import java.io.File;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * Renders the MiniMessage texts of messages.yml with their {name} params.
 */
public final class MessageService {

    private final ZGuard plugin;
    private volatile FileConfiguration messages;

    public MessageService(ZGuard plugin) {
        this.plugin = plugin;
        this.reload();
    }

    public final void reload() {
        this.messages = YamlConfiguration.loadConfiguration(new File(this.plugin.getDataFolder(), "messages.yml"));
    }

    /**
     * A missing key renders as the key itself.
     */
    public final Component render(Player viewer, String key, Map<String, String> params) {
        return this.parse(this.messages.getString(key, key), params);
    }

    public final void sendKey(CommandSender sender, String key, Map<String, String> params) {
        // Console and other non-player senders pass a null viewer, which render does not read.
        sender.sendMessage(this.render(sender instanceof Player player ? player : null, key, params));
    }

    public final void sendRaw(CommandSender sender, String text, Map<String, String> params) {
        sender.sendMessage(this.parse(text, params));
    }

    private Component parse(String text, Map<String, String> params) {
        String filled = text;
        // Plain text substitution before parsing, one pass per entry: with name=A, {name} becomes
        // A, and any MiniMessage tags inside a value get parsed too.
        for (Map.Entry<String, String> param : params.entrySet()) {
            filled = filled.replace("{" + param.getKey() + "}", param.getValue());
        }
        return MiniMessage.miniMessage().deserialize(filled);
    }
}
