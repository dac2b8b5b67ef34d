package dev.astra.lifesteal.libs.sqlite.util;

import java.util.function.Supplier;

/**
 * Messages are suppliers so an implementation can skip building ones it won't log.
 */
public interface Logger {
    void trace(Supplier<String> message);
    void info(Supplier<String> message);
    void warn(Supplier<String> message);
    void error(Supplier<String> message, Throwable throwable);
}
