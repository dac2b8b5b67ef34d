/*
 * Storage backends that database.type selects; PluginConfig matches the text case-insensitively
 * and falls back to SQLITE.
 */
package dev.astra.lifesteal.config;

public enum DatabaseType {
    SQLITE,
    MYSQL,
    MARIADB,
    POSTGRESQL
}
