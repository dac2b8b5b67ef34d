/*
 * Keeps lifesteal player profiles, heart changes and blocked kills in a SQL database through a
 * HikariCP pool. start() must run before any other call: it makes the SQLite directory when
 * needed, opens the pool and creates or extends the three tables, and close() shuts the pool.
 * setHearts, revive and transferOnKill turn off auto-commit, read the current profile, then write
 * the new hearts and a heart_audit_log row on one connection before committing, so heart rows and
 * their audit rows are committed together. Every timestamp is written as Instant text and read
 * back through instant().
 */
package dev.astra.lifesteal.storage;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import dev.astra.lifesteal.config.DatabaseType;
import dev.astra.lifesteal.config.PluginConfig;
import dev.astra.lifesteal.model.PlayerProfile;

import java.io.IOException;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.plugin.java.JavaPlugin;

public final class SqlStorage implements AutoCloseable {
    private final JavaPlugin plugin;
    private final PluginConfig config;
    /**
     * Stays null until start() creates the pool, so connection() and every method built on it need
     * start() to have run first.
     */
    private HikariDataSource dataSource;

    public SqlStorage(JavaPlugin plugin, PluginConfig config) {
        this.plugin = plugin;
        this.config = config;
    }

    public void start() {
        try {
            if (config.database().type() == DatabaseType.SQLITE) {
                // Only SQLite needs a local directory for its database file; an IOException here
                // is rethrown unchecked before any pool is opened.
                Files.createDirectories(config.database().sqlitePath().getParent());
            }
        } catch (IOException exception) {
            throw new RuntimeException("Could not create SQLite directory", exception);
        }
        // The pool is configured entirely from the database section of the config, and the pool
        // size caps how many connections the methods below can hold at once.
        HikariConfig hikari = new HikariConfig();
        hikari.setJdbcUrl(config.database().jdbcUrl());
        hikari.setUsername(config.database().username());
        hikari.setPassword(config.database().password());
        hikari.setMaximumPoolSize(config.database().poolSize());
        hikari.setPoolName("AstraLifesteal");
        dataSource = new HikariDataSource(hikari);
        // Runs after dataSource is assigned because migrate() borrows its connection through
        // connection().
        migrate();
    }

    private void migrate() {
        // Auto-increment id syntax differs per database; this switch expression has no default, so
        // each new DatabaseType constant needs its own case here.
        String idColumn = switch (config.database().type()) {
            case SQLITE -> "INTEGER PRIMARY KEY AUTOINCREMENT";
            case MYSQL, MARIADB -> "BIGINT AUTO_INCREMENT PRIMARY KEY";
            case POSTGRESQL -> "BIGSERIAL PRIMARY KEY";
        };
        // Thirty-six characters is the length of the text UUID.toString() produces, which is how
        // every uuid column is written.
        String uuidType = "VARCHAR(36)";
        try (Connection connection = connection(); Statement statement = connection.createStatement()) {
            // Timestamps are written everywhere as Instant.toString() text (ISO-8601 ending in Z).
            // SQLite keeps that text; the others keep its wall time (MySQL and MariaDB to the whole
            // second) and return it as 'yyyy-MM-dd HH:mm:ss[.fraction]', which instant() reads as UTC.
            statement.executeUpdate("""
                CREATE TABLE IF NOT EXISTS players (
                  uuid VARCHAR(36) PRIMARY KEY,
                  username VARCHAR(16),
                  hearts DOUBLE PRECISION NOT NULL,
                  eliminated BOOLEAN NOT NULL,
                  eliminated_at TIMESTAMP NULL,
                  eliminated_until TIMESTAMP NULL,
                  eliminated_by VARCHAR(36) NULL,
                  last_ip_hash VARCHAR(128) NULL,
                  version INTEGER NOT NULL,
                  created_at TIMESTAMP NOT NULL,
                  updated_at TIMESTAMP NOT NULL
                )
                """);
            // Tables created before this column existed need it added
            if (!columnExists(connection, "players", "eliminated_until")) {
                // The check runs after CREATE TABLE IF NOT EXISTS, so a freshly created table
                // already has the column and the ALTER is skipped; only an older players table
                // gets it added.
                statement.executeUpdate("ALTER TABLE players ADD COLUMN eliminated_until TIMESTAMP NULL");
            }
            // The id column syntax and uuid type are filled in with formatted(); players needs
            // neither because its key is the uuid text itself.
            statement.executeUpdate("""
                CREATE TABLE IF NOT EXISTS heart_audit_log (
                  id %s,
                  player_uuid %s NOT NULL,
                  actor_uuid %s NULL,
                  reason VARCHAR(64) NOT NULL,
                  delta DOUBLE PRECISION NOT NULL,
                  old_hearts DOUBLE PRECISION NOT NULL,
                  new_hearts DOUBLE PRECISION NOT NULL,
                  server_id VARCHAR(64) NOT NULL,
                  created_at TIMESTAMP NOT NULL
                )
                """.formatted(idColumn, uuidType, uuidType));
            statement.executeUpdate("""
                CREATE TABLE IF NOT EXISTS blocked_kill_events (
                  id %s,
                  killer_uuid %s NOT NULL,
                  victim_uuid %s NOT NULL,
                  reason VARCHAR(64) NOT NULL,
                  server_id VARCHAR(64) NOT NULL,
                  created_at TIMESTAMP NOT NULL
                )
                """.formatted(idColumn, uuidType, uuidType));
        } catch (SQLException exception) {
            // Any SQL failure stops start() with an unchecked exception, so the plugin never runs
            // against half-created tables unnoticed.
            throw new RuntimeException("Could not migrate database", exception);
        }
    }

    /**
     * Each call borrows a pooled connection, and the caller must close it to hand it back; every
     * method here does that with try-with-resources.
     */
    public Connection connection() throws SQLException {
        return dataSource.getConnection();
    }

    /**
     * A known player gets username and ip hash refreshed and is then re-read, so the returned
     * profile shows the stored row; a new player is inserted not eliminated with version 0, and
     * the profile is built from the arguments without a second read.
     */
    public PlayerProfile ensureProfile(UUID uuid, String username, double startingHearts, String ipHash) {
        Optional<PlayerProfile> existing = loadProfile(uuid);
        if (existing.isPresent()) {
            updateJoinData(uuid, username, ipHash);
            return loadProfile(uuid).orElseThrow();
        }
        Instant now = Instant.now();
        try (Connection connection = connection();
             PreparedStatement statement = connection.prepareStatement("""
                INSERT INTO players (uuid, username, hearts, eliminated, eliminated_at, eliminated_by, last_ip_hash, version, created_at, updated_at)
                VALUES (?, ?, ?, ?, NULL, NULL, ?, ?, ?, ?)
                """)) {
            statement.setString(1, uuid.toString());
            statement.setString(2, username);
            statement.setDouble(3, startingHearts);
            statement.setBoolean(4, false);
            statement.setString(5, ipHash);
            statement.setInt(6, 0);
            statement.setString(7, now.toString());
            statement.setString(8, now.toString());
            statement.executeUpdate();
            // The null fields and version 0 here mirror the values just inserted, so this matches
            // what loadProfile would return.
            return new PlayerProfile(uuid, username, startingHearts, false, null, null, null, ipHash, 0);
        } catch (SQLException exception) {
            throw new RuntimeException("Could not create player profile", exception);
        }
    }

    /**
     * uuid is the primary key, so at most one row matches; an unknown uuid gives an empty Optional
     * rather than an exception.
     */
    public Optional<PlayerProfile> loadProfile(UUID uuid) {
        try (Connection connection = connection();
             PreparedStatement statement = connection.prepareStatement("SELECT * FROM players WHERE uuid = ?")) {
            statement.setString(1, uuid.toString());
            try (ResultSet result = statement.executeQuery()) {
                if (!result.next()) {
                    return Optional.empty();
                }
                return Optional.of(readProfile(result));
            }
        } catch (SQLException exception) {
            throw new RuntimeException("Could not load player profile", exception);
        }
    }

    /**
     * Touches only username, ip hash and updated_at and does not bump version; a uuid with no row
     * updates nothing and raises no error.
     */
    public void updateJoinData(UUID uuid, String username, String ipHash) {
        try (Connection connection = connection();
             PreparedStatement statement = connection.prepareStatement("UPDATE players SET username = ?, last_ip_hash = ?, updated_at = ? WHERE uuid = ?")) {
            statement.setString(1, username);
            statement.setString(2, ipHash);
            statement.setString(3, Instant.now().toString());
            statement.setString(4, uuid.toString());
            statement.executeUpdate();
        } catch (SQLException exception) {
            throw new RuntimeException("Could not update join data", exception);
        }
    }

    /**
     * With auto-commit off, the hearts update and its audit row commit together. An unknown uuid
     * makes orElseThrow throw NoSuchElementException, which is not caught here. Example: setting
     * 12 when 10 is stored writes an audit row with old 10, new 12 and delta 2.
     */
    public PlayerProfile setHearts(UUID uuid, double hearts, String reason, UUID actor) {
        try (Connection connection = connection()) {
            connection.setAutoCommit(false);
            PlayerProfile profile = loadProfile(connection, uuid).orElseThrow();
            updateHearts(connection, uuid, hearts, profile.hearts(), reason, actor);
            connection.commit();
            // The result is built from the profile read before the update, with only hearts
            // replaced.
            return profile.withHearts(hearts);
        } catch (SQLException exception) {
            throw new RuntimeException("Could not set hearts", exception);
        }
    }

    /**
     * Unlike the heart methods, this runs as a single auto-committed update with no audit row and
     * leaves hearts untouched; eliminated_at and updated_at share one timestamp, and a null killer
     * or end time is stored as NULL.
     */
    public void markEliminated(UUID uuid, UUID eliminatedBy, Instant eliminatedUntil) {
        try (Connection connection = connection();
             PreparedStatement statement = connection.prepareStatement("""
                UPDATE players SET eliminated = ?, eliminated_at = ?, eliminated_until = ?, eliminated_by = ?, updated_at = ?, version = version + 1 WHERE uuid = ?
                """)) {
            Instant now = Instant.now();
            statement.setBoolean(1, true);
            statement.setString(2, now.toString());
            statement.setString(3, eliminatedUntil == null ? null : eliminatedUntil.toString());
            statement.setString(4, eliminatedBy == null ? null : eliminatedBy.toString());
            statement.setString(5, now.toString());
            statement.setString(6, uuid.toString());
            statement.executeUpdate();
        } catch (SQLException exception) {
            throw new RuntimeException("Could not mark eliminated", exception);
        }
    }

    public PlayerProfile revive(UUID uuid, double hearts, UUID actor) {
        try (Connection connection = connection()) {
            connection.setAutoCommit(false);
            PlayerProfile profile = loadProfile(connection, uuid).orElseThrow();
            // revive needs its own UPDATE instead of updateHearts because it also clears every
            // elimination column and the eliminated flag.
            try (PreparedStatement statement = connection.prepareStatement("""
                UPDATE players SET hearts = ?, eliminated = ?, eliminated_at = NULL, eliminated_until = NULL, eliminated_by = NULL, updated_at = ?, version = version + 1 WHERE uuid = ?
                """)) {
                statement.setDouble(1, hearts);
                statement.setBoolean(2, false);
                statement.setString(3, Instant.now().toString());
                statement.setString(4, uuid.toString());
                statement.executeUpdate();
            }
            // Audited as REVIVE with delta new minus old, so reviving a player stored at 0 with 10
            // hearts logs delta 10.
            insertAudit(connection, uuid, actor, "REVIVE", hearts - profile.hearts(), profile.hearts(), hearts);
            connection.commit();
            return profile.withHearts(hearts);
        } catch (SQLException exception) {
            throw new RuntimeException("Could not revive player", exception);
        }
    }

    /**
     * Looks the column up first with the names as given, then upper-cased. Null catalog and schema
     * do not narrow the search, and JDBC treats the names as patterns, so an underscore matches
     * any single character.
     */
    private boolean columnExists(Connection connection, String table, String column) throws SQLException {
        DatabaseMetaData metadata = connection.getMetaData();
        try (ResultSet result = metadata.getColumns(null, null, table, column)) {
            if (result.next()) {
                return true;
            }
        }
        // Some databases report identifiers in upper case
        try (ResultSet result = metadata.getColumns(null, null, table.toUpperCase(Locale.ROOT), column.toUpperCase(Locale.ROOT))) {
            return result.next();
        }
    }

    /**
     * Both profiles are read and both updates plus two audit rows are written in one transaction.
     * The killer is the actor on both rows, KILL_GAIN for itself and DEATH_LOSS for the victim.
     * Example: killer 10 to 11 and victim 10 to 9 log deltas 1 and -1. The caller supplies the new
     * values, and killerHeartItemDrop is always false here.
     */
    public TransferResult transferOnKill(UUID killer, UUID victim, double killerNew, double victimNew) {
        try (Connection connection = connection()) {
            connection.setAutoCommit(false);
            PlayerProfile killerProfile = loadProfile(connection, killer).orElseThrow();
            PlayerProfile victimProfile = loadProfile(connection, victim).orElseThrow();
            updateHearts(connection, killer, killerNew, killerProfile.hearts(), "KILL_GAIN", killer);
            updateHearts(connection, victim, victimNew, victimProfile.hearts(), "DEATH_LOSS", killer);
            connection.commit();
            return new TransferResult(killerProfile.withHearts(killerNew), victimProfile.withHearts(victimNew), false);
        } catch (SQLException exception) {
            throw new RuntimeException("Could not transfer hearts", exception);
        }
    }

    public void recordBlockedKill(UUID killer, UUID victim, String reason) {
        try (Connection connection = connection();
             PreparedStatement statement = connection.prepareStatement("""
                INSERT INTO blocked_kill_events (killer_uuid, victim_uuid, reason, server_id, created_at) VALUES (?, ?, ?, ?, ?)
                """)) {
            statement.setString(1, killer.toString());
            statement.setString(2, victim.toString());
            statement.setString(3, reason);
            statement.setString(4, config.serverId());
            statement.setString(5, Instant.now().toString());
            statement.executeUpdate();
        } catch (SQLException exception) {
            // Failure is only logged as a warning, not thrown, so the caller carries on even when
            // the event could not be recorded.
            plugin.getLogger().warning("Could not record blocked kill: " + exception.getMessage());
        }
    }

    /**
     * Uses the caller's connection so the read takes part in that caller's transaction instead of
     * borrowing a second pooled connection.
     */
    private Optional<PlayerProfile> loadProfile(Connection connection, UUID uuid) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement("SELECT * FROM players WHERE uuid = ?")) {
            statement.setString(1, uuid.toString());
            try (ResultSet result = statement.executeQuery()) {
                if (!result.next()) {
                    return Optional.empty();
                }
                return Optional.of(readProfile(result));
            }
        }
    }

    /**
     * Bumps version and then logs the change with delta hearts minus oldHearts; for example 8
     * after 10 gives delta -2.
     */
    private void updateHearts(Connection connection, UUID uuid, double hearts, double oldHearts, String reason, UUID actor) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement("""
            UPDATE players SET hearts = ?, updated_at = ?, version = version + 1 WHERE uuid = ?
            """)) {
            statement.setDouble(1, hearts);
            statement.setString(2, Instant.now().toString());
            statement.setString(3, uuid.toString());
            statement.executeUpdate();
        }
        insertAudit(connection, uuid, actor, reason, hearts - oldHearts, oldHearts, hearts);
    }

    /**
     * The actor may be null and is stored as NULL; server_id comes from config so each row shows
     * which server made the change.
     */
    private void insertAudit(Connection connection, UUID uuid, UUID actor, String reason, double delta, double oldHearts, double newHearts) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement("""
            INSERT INTO heart_audit_log (player_uuid, actor_uuid, reason, delta, old_hearts, new_hearts, server_id, created_at)
            VALUES (?, ?, ?, ?, ?, ?, ?, ?)
            """)) {
            statement.setString(1, uuid.toString());
            statement.setString(2, actor == null ? null : actor.toString());
            statement.setString(3, reason);
            statement.setDouble(4, delta);
            statement.setDouble(5, oldHearts);
            statement.setDouble(6, newHearts);
            statement.setString(7, config.serverId());
            // created_at takes a fresh Instant.now(), so it can differ slightly from the
            // updated_at set on the players row in the same transaction.
            statement.setString(8, Instant.now().toString());
            statement.executeUpdate();
        }
    }

    /**
     * Nullable elimination columns become null fields. A stored timestamp instant() cannot read
     * throws.
     */
    private PlayerProfile readProfile(ResultSet result) throws SQLException {
        // Timestamps are read as strings rather than SQL timestamps so one parser in instant()
        // handles both SQLite text and the other databases' timestamp text.
        String eliminatedAt = result.getString("eliminated_at");
        String eliminatedUntil = result.getString("eliminated_until");
        String eliminatedBy = result.getString("eliminated_by");
        return new PlayerProfile(
            UUID.fromString(result.getString("uuid")),
            result.getString("username"),
            result.getDouble("hearts"),
            result.getBoolean("eliminated"),
            instant(eliminatedAt),
            instant(eliminatedUntil),
            eliminatedBy == null ? null : UUID.fromString(eliminatedBy),
            result.getString("last_ip_hash"),
            result.getInt("version")
        );
    }

    /**
     * Reads Instant text or the SQL form 'yyyy-MM-dd HH:mm:ss[.fraction]' as UTC; null stays null.
     */
    private static Instant instant(String text) {
        // Replacing the space with T turns the SQL form into ISO local date-time text, and
        // removing Z does the same for Instant text, so both parse with LocalDateTime.parse; text
        // carrying any other offset makes the parse throw DateTimeParseException.
        return text == null ? null : LocalDateTime.parse(text.replace(' ', 'T').replace("Z", "")).toInstant(ZoneOffset.UTC);
    }

    @Override
    public void close() {
        // The null check lets close() run without error when start() never ran or failed before
        // the pool was created.
        if (dataSource != null) {
            dataSource.close();
        }
    }

    /**
     * Pairs the killer's and victim's updated profiles; transferOnKill in this class always sets
     * killerHeartItemDrop to false.
     */
    public record TransferResult(PlayerProfile killer, PlayerProfile victim, boolean killerHeartItemDrop) {
    }
}
