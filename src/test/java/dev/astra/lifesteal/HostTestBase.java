package dev.astra.lifesteal;

import static org.junit.jupiter.api.Assertions.assertTrue;

import console.ConsoleHost;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * Boots the plug-in in the console host, as stubs/host.sh does, on a temporary data folder with
 * SQLite, and drives it with the host's own lines.
 */
public abstract class HostTestBase {
    @TempDir
    protected Path folder;
    private ConsoleHost host;
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();

    /** Starts on the bundled config.yml, with each path/value pair of settings set in it. */
    protected void start(Object... settings) throws Exception {
        File file = folder.resolve("config.yml").toFile();
        if (!file.exists()) {
            try (InputStream bundled = HostTestBase.class.getResourceAsStream("/config.yml")) {
                Files.copy(bundled, file.toPath());
            }
        }
        YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
        for (int i = 0; i < settings.length; i += 2) {
            config.set((String) settings[i], settings[i + 1]);
        }
        config.save(file);
        host = new ConsoleHost(folder.toFile(), new PrintStream(output, true, StandardCharsets.UTF_8));
        host.start();
    }

    /** Disables the plug-in; start again to restart it on the same folder. */
    @AfterEach
    protected void stop() {
        if (host != null) {
            host.stop();
            host = null;
        }
    }

    /** Runs the lines and returns what they printed. */
    protected String run(String... lines) {
        int from = output.size();
        for (String line : lines) {
            host.line(line);
        }
        return new String(output.toByteArray(), from, output.size() - from, StandardCharsets.UTF_8);
    }

    /** Does what the players do at once, with no wait between, then waits for its work and returns what it printed. */
    protected String atOnce(Runnable action) {
        int from = output.size();
        action.run();
        host.settle();
        return new String(output.toByteArray(), from, output.size() - from, StandardCharsets.UTF_8);
    }

    /** Asserts that the output holds each line. */
    protected static void seen(String out, String... lines) {
        for (String line : lines) {
            assertTrue(out.contains(line), () -> "missing <" + line + "> in:\n" + out);
        }
    }

    /** Everything printed since the host was first started. */
    protected String output() {
        return output.toString(StandardCharsets.UTF_8);
    }

    /** Each row of the query on the plug-in's SQLite file, its columns joined by spaces. */
    protected List<String> query(String sql, Object... parameters) throws Exception {
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + folder.resolve("data.db"));
             PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < parameters.length; i++) {
                statement.setObject(i + 1, parameters[i]);
            }
            List<String> rows = new ArrayList<>();
            try (ResultSet result = statement.executeQuery()) {
                while (result.next()) {
                    List<String> columns = new ArrayList<>();
                    for (int column = 1; column <= result.getMetaData().getColumnCount(); column++) {
                        columns.add(result.getString(column));
                    }
                    rows.add(String.join(" ", columns));
                }
            }
            return rows;
        }
    }
}
