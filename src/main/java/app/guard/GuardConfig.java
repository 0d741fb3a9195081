package app.guard;

import com.dalretix.zguard.ZGuard;

import java.util.Locale;

/**
 * Punishment settings read from modules/punishments.yml; the fields hold the defaults.
 */
public final class GuardConfig {

    public final ZGuard plugin;
    public Provider provider = Provider.NONE;
    public boolean executeOnBlock = false;
    public String liteBansBanCommand = "ban {player} {reason}";
    public String liteBansUnbanCommand = "unban {player}";
    public String liteBansKickCommand = "kick {player} {reason}";
    public String advancedBansBanCommand = "ban {player} {reason}";
    public String advancedBansUnbanCommand = "unban {player}";
    public String advancedBansKickCommand = "kick {player} {reason}";

    public GuardConfig(ZGuard plugin) {
        this.plugin = plugin;
    }

    /** The punishment plugin that commands are meant for. */
    public enum Provider {
        NONE,
        LITEBANS,
        ADVANCEDBANS;

        /**
         * Trimmed and case-insensitive; null or unknown names give NONE.
         */
        public static Provider parse(String value) {
            if (value == null) {
                return NONE;
            }
            try {
                return Provider.valueOf(value.trim().toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException ignored) {
                return NONE;
            }
        }
    }
}
