// Stand-in for the Bukkit API's JavaPlugin (no registry serves the Paper API): the host hands it its server,
// data folder and plugin.yml meta through init, as a server's plug-in loader would.
package org.bukkit.plugin.java;

import io.papermc.paper.plugin.configuration.PluginMeta;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {
    private Server server;
    private File dataFolder;
    private PluginMeta meta;
    private Logger logger;
    private FileConfiguration config;
    private final LifecycleEventManager lifecycleManager = new LifecycleEventManager();

    public final void init(Server server, File dataFolder, PluginMeta meta) {
        this.server = server;
        this.dataFolder = dataFolder;
        this.meta = meta;
        this.logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override public void publish(LogRecord record) { server.print("[" + meta.getName() + "] " + record.getLevel() + ": " + record.getMessage()); }
            @Override public void flush() { }
            @Override public void close() { }
        });
    }

    @Override public void onEnable() { }
    @Override public void onDisable() { }
    @Override public String getName() { return meta.getName(); }
    @Override public boolean isEnabled() { return server.getPluginManager().isPluginEnabled(getName()); }
    public Server getServer() { return server; }
    public Logger getLogger() { return logger; }
    public File getDataFolder() { return dataFolder; }
    public PluginMeta getPluginMeta() { return meta; }
    public LifecycleEventManager getLifecycleManager() { return lifecycleManager; }

    public FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    public void reloadConfig() {
        // This reads only the file on disk, while Bukkit also sets the jar's bundled config.yml as
        // defaults, so keys missing here get no fallback values.
        config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
    }

    public void saveDefaultConfig() {
        if (!new File(dataFolder, "config.yml").exists()) {
            saveResource("config.yml", false);
        }
    }

    /** Copies a file bundled in the jar into the data folder, keeping an existing one unless told to replace it. */
    public void saveResource(String name, boolean replace) {
        File target = new File(dataFolder, name);
        try (InputStream in = getClass().getClassLoader().getResourceAsStream(name)) {
            if (in == null) {
                throw new IllegalArgumentException("The embedded resource '" + name + "' cannot be found");
            }
            // An existing file is kept silently here, while Bukkit logs a warning that it already
            // exists.
            if (replace || !target.exists()) {
                Files.createDirectories(target.getParentFile().toPath());
                Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException exception) {
            logger.severe("Could not save " + name + ": " + exception.getMessage());
        }
    }
}
