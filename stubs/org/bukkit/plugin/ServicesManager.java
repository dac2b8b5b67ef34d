// Stand-in for the Bukkit API's ServicesManager (no registry serves the Paper API): one provider a service.
package org.bukkit.plugin;

import java.util.LinkedHashMap;
import java.util.Map;

public class ServicesManager {
    private final Map<Class<?>, Object> providers = new LinkedHashMap<>();
    private final Map<Class<?>, Plugin> owners = new LinkedHashMap<>();

    /**
     * The priority is ignored and a later registration replaces the earlier one, while Bukkit
     * keeps all providers and loads the highest-priority one.
     */
    public <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        providers.put(service, provider);
        owners.put(service, plugin);
    }

    public <T> T load(Class<T> service) {
        return service.cast(providers.get(service));
    }

    public void unregisterAll(Plugin plugin) {
        owners.entrySet().removeIf(entry -> {
            boolean owned = entry.getValue() == plugin;
            if (owned) {
                providers.remove(entry.getKey());
            }
            return owned;
        });
    }
}
