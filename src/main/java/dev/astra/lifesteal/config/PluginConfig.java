package dev.astra.lifesteal.config;

import java.nio.file.Path;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Immutable snapshot of config.yml. Each default here equals the bundled file's value.
 */
public record PluginConfig(
        String serverId,
        Database database,
        double startingHearts,
        double minimumHearts,
        double maximumHearts,
        boolean allowDecimals,
        double killerGain,
        double victimLoss,
        boolean victimAtMinimumKillerGains,
        boolean killerGainsOverLimit,
        boolean dropHeartItemWhenKillerAtMaximum,
        boolean killerAtMaximumVictimLoses,
        List<String> noHeartLossWorlds,
        boolean eliminationEnabled,
        EliminationMode eliminationMode,
        Duration defaultBanDuration,
        double heartsAfterRevive,
        String eliminationBypassPermission,
        Map<String, Duration> permissionBanDurations,
        boolean withdrawEnabled,
        double minimumHeartsAfterWithdraw,
        boolean sameIpBlockKills,
        boolean sameIpBlockElimination
) {
    public static PluginConfig load(JavaPlugin plugin) {
        FileConfiguration config = plugin.getConfig();
        Database database = new Database(
                parse(DatabaseType.class, config.getString("database.type", "sqlite"), DatabaseType.SQLITE),
                plugin.getDataFolder().toPath().resolve(config.getString("database.sqlite.file", "data.db")),
                config.getString("database.host", "localhost"),
                config.getInt("database.port", 3306),
                config.getString("database.name", "lifesteal"),
                config.getString("database.username", "root"),
                config.getString("database.password", ""),
                config.getInt("database.pool-size", 10));
        // A list of permission/duration pairs rather than a section, because permission names
        // contain dots, which the configuration API would split into nested keys.
        Map<String, Duration> banDurations = new LinkedHashMap<>();
        for (Map<?, ?> entry : config.getMapList("elimination.permission-ban-durations")) {
            banDurations.put(String.valueOf(entry.get("permission")), duration(String.valueOf(entry.get("duration"))));
        }
        return new PluginConfig(
                config.getString("server-id", "default"),
                database,
                config.getDouble("hearts.starting", 10),
                config.getDouble("hearts.minimum", 0),
                config.getDouble("hearts.maximum", 20),
                config.getBoolean("hearts.allow-decimals", false),
                config.getDouble("kill.killer-gain", 1),
                config.getDouble("kill.victim-loss", 1),
                config.getBoolean("kill.victim-at-minimum-killer-gains", false),
                config.getBoolean("kill.killer-gains-over-limit", false),
                config.getBoolean("kill.drop-heart-item-when-killer-at-maximum", true),
                config.getBoolean("kill.killer-at-maximum-victim-loses", true),
                config.getStringList("no-heart-loss-worlds"),
                config.getBoolean("elimination.enabled", true),
                parse(EliminationMode.class, config.getString("elimination.mode", "TEMP_BAN"), EliminationMode.TEMP_BAN),
                duration(config.getString("elimination.default-ban-duration", "7d")),
                config.getDouble("elimination.hearts-after-revive", 5),
                config.getString("elimination.bypass-permission", "astra.lifesteal.elimination.bypass"),
                banDurations,
                config.getBoolean("withdraw.enabled", true),
                config.getDouble("withdraw.minimum-hearts-after-withdraw", 1),
                config.getBoolean("same-ip.block-kills", true),
                config.getBoolean("same-ip.eliminate-victim", false));
    }

    /**
     * Clamps to minimumHearts..maximumHearts. The upper bound is lifted while killers may gain
     * past the limit, so an over-limit kill result survives normalization.
     */
    public double normalizeHearts(double hearts) {
        double capped = killerGainsOverLimit ? hearts : Math.min(maximumHearts, hearts);
        return Math.max(minimumHearts, capped);
    }

    public boolean isNoHeartLossWorld(String world) {
        return noHeartLossWorlds.contains(world);
    }

    /**
     * One number and a unit: "7d", "12h", "30m" or "45s".
     */
    private static Duration duration(String text) {
        String value = text.trim().toLowerCase(Locale.ROOT);
        long amount = Long.parseLong(value.substring(0, value.length() - 1));
        return switch (value.charAt(value.length() - 1)) {
            case 'd' -> Duration.ofDays(amount);
            case 'h' -> Duration.ofHours(amount);
            case 'm' -> Duration.ofMinutes(amount);
            case 's' -> Duration.ofSeconds(amount);
            default -> throw new IllegalArgumentException("Invalid duration: " + text);
        };
    }

    /**
     * Case-insensitive enum lookup; unknown text gives the fallback.
     */
    private static <E extends Enum<E>> E parse(Class<E> type, String text, E fallback) {
        try {
            return Enum.valueOf(type, text.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException exception) {
            return fallback;
        }
    }

    public record Database(DatabaseType type, Path sqlitePath, String host, int port, String name,
                           String username, String password, int poolSize) {
        /**
         * The one place the JDBC URL is built. SqlStorage binds timestamps as Instant text, which
         * the servers' TIMESTAMP columns take only without MySQL's strict sql_mode (the MySQL
         * driver adds it back unless jdbcCompliantTruncation is off) and, on PostgreSQL, when
         * strings go untyped.
         */
        public String jdbcUrl() {
            return switch (type) {
                // IMMEDIATE takes SQLite's write lock at BEGIN, so concurrent writes wait out the busy timeout.
                case SQLITE -> "jdbc:sqlite:" + sqlitePath.toAbsolutePath() + "?transaction_mode=IMMEDIATE";
                case MYSQL -> "jdbc:mysql://" + host + ":" + port + "/" + name
                        + "?sessionVariables=sql_mode=NO_ENGINE_SUBSTITUTION&jdbcCompliantTruncation=false";
                case MARIADB -> "jdbc:mariadb://" + host + ":" + port + "/" + name + "?sessionVariables=sql_mode=NO_ENGINE_SUBSTITUTION";
                case POSTGRESQL -> "jdbc:postgresql://" + host + ":" + port + "/" + name + "?stringtype=unspecified";
            };
        }
    }
}
