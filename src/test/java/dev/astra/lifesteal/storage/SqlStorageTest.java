/*
 * Checks the SQL storage layer against each DatabaseType: profile creation and update, heart
 * changes with their audit row, elimination and revive fields, and the blocked-kill log. Each run
 * writes a config.yml into a temporary folder, starts a bare plugin on it, and opens SqlStorage
 * from the loaded config. The row helper then reads single rows back over the storage's own
 * connection.
 */
package dev.astra.lifesteal.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import dev.astra.lifesteal.config.DatabaseType;
import dev.astra.lifesteal.config.PluginConfig;
import dev.astra.lifesteal.model.PlayerProfile;

import io.papermc.paper.plugin.configuration.PluginMeta;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Server;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

/**
 * Runs for each database type. MySQL, MariaDB and PostgreSQL need the servers .ci/run starts; their
 * addresses come from LIFESTEAL_TEST_DB_HOST, LIFESTEAL_TEST_MARIADB_PORT and
 * LIFESTEAL_TEST_POSTGRES_PORT (the MySQL driver talks to the MariaDB server).
 */
class SqlStorageTest {
    /**
     * JUnit supplies a fresh folder for each invocation, so each database type gets its own
     * config.
     */
    @TempDir
    Path folder;

    @ParameterizedTest
    @EnumSource(DatabaseType.class)
    void storesProfilesHeartsEliminationsAndBlockedKills(DatabaseType type) throws Exception {
        String host = System.getenv("LIFESTEAL_TEST_DB_HOST");
        // Server-backed types are skipped, not failed, when no host is set.
        assumeTrue(type == DatabaseType.SQLITE || host != null, "no test database server for " + type);
        String port = System.getenv(type == DatabaseType.POSTGRESQL ? "LIFESTEAL_TEST_POSTGRES_PORT" : "LIFESTEAL_TEST_MARIADB_PORT");
        // With SQLite and no host set, the host and port are formatted as the text null. The
        // server-id here is what the blocked-kill row must carry.
        Files.writeString(folder.resolve("config.yml"), """
                server-id: test
                database:
                  type: %s
                  host: %s
                  port: %s
                  username: lifesteal
                  password: lifesteal
                """.formatted(type, host, port));
        // An empty anonymous plugin is initialised on the temporary folder so that
        // PluginConfig.load sees the file written above.
        JavaPlugin plugin = new JavaPlugin() { };
        plugin.init(new Server(System.out), folder.toFile(), new PluginMeta("AstraLifesteal", "test", List.of()));
        UUID player = UUID.randomUUID();
        UUID killer = UUID.randomUUID();
        // Try-with-resources closes the storage at the end, and start() runs before any other
        // storage call.
        try (SqlStorage storage = new SqlStorage(plugin, PluginConfig.load(plugin))) {
            storage.start();
            storage.ensureProfile(player, "Victim", 10, "first");
            // The second call updates the name and address hash but keeps the 10 hearts from the
            // first call, ignoring the 15.
            PlayerProfile joined = storage.ensureProfile(player, "Renamed", 15, "second");
            assertEquals(List.of("Renamed", "second", 10.0), List.of(joined.username(), joined.lastIpHash(), joined.hearts()));

            storage.setHearts(player, 7, "ADMIN_SET", killer);
            // Delta is new minus old, 7 - 10 = -3, and the actor is recorded as text.
            assertEquals(List.of("ADMIN_SET", -3.0, 10.0, 7.0, killer.toString()), row(storage,
                    "SELECT reason, delta, old_hearts, new_hearts, actor_uuid FROM heart_audit_log WHERE player_uuid = ?", player));

            // Truncating to whole seconds lets the equality check below hold even if the column
            // drops sub-second digits.
            Instant until = Instant.now().plus(Duration.ofDays(7)).truncatedTo(ChronoUnit.SECONDS);
            storage.markEliminated(player, killer, until);
            PlayerProfile eliminated = storage.loadProfile(player).orElseThrow();
            assertTrue(eliminated.eliminated());
            assertEquals(until, eliminated.eliminatedUntil());
            assertEquals(killer, eliminated.eliminatedBy());
            // The elimination time is stamped by storage, so only its closeness to now is checked.
            assertTrue(Duration.between(eliminated.eliminatedAt(), Instant.now()).abs().getSeconds() < 5);

            // Revive clears the elimination and its end time and sets hearts to 5; the actor here
            // is null.
            storage.revive(player, 5, null);
            PlayerProfile revived = storage.loadProfile(player).orElseThrow();
            assertFalse(revived.eliminated());
            assertNull(revived.eliminatedUntil());
            assertEquals(5.0, revived.hearts());

            storage.recordBlockedKill(killer, player, "SAME_IP");
            assertEquals(List.of(killer.toString(), "SAME_IP", "test"), row(storage,
                    "SELECT killer_uuid, reason, server_id FROM blocked_kill_events WHERE victim_uuid = ?", player));
        }
    }

    /** The one matching row's columns; numbers as doubles, the rest as text. */
    private static List<Object> row(SqlStorage storage, String sql, UUID uuid) throws Exception {
        // Binds the UUID as text to the one placeholder; the assertions fail if the query finds no
        // row or more than one.
        try (Connection connection = storage.connection(); PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, uuid.toString());
            try (ResultSet result = statement.executeQuery()) {
                assertTrue(result.next());
                List<Object> values = new ArrayList<>();
                for (int column = 1; column <= result.getMetaData().getColumnCount(); column++) {
                    Object value = result.getObject(column);
                    // Numbers become doubles so that integer and decimal columns from different
                    // drivers compare equal to the expected doubles. Other values, null included,
                    // become strings.
                    values.add(value instanceof Number number ? (Object) number.doubleValue() : String.valueOf(value));
                }
                assertFalse(result.next());
                return values;
            }
        }
    }
}
