/*
 * Static lookup of the API from Bukkit's services manager, throwing IllegalStateException when
 * nothing is registered.
 */
package dev.astra.lifesteal.api;

import org.bukkit.Bukkit;

public final class AstraLifestealProvider {
    private AstraLifestealProvider() {
    }

    public static AstraLifestealApi get() {
        AstraLifestealApi api = Bukkit.getServicesManager().load(AstraLifestealApi.class);
        if (api == null) {
            throw new IllegalStateException("AstraLifesteal API is not registered");
        }
        return api;
    }
}
