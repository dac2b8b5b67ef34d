// Stand-in for Paper's PluginMeta (no registry serves the Paper API): what plugin.yml says.
package io.papermc.paper.plugin.configuration;

import java.util.List;

public class PluginMeta {
    private final String name;
    private final String version;
    private final List<String> authors;

    public PluginMeta(String name, String version, List<String> authors) {
        this.name = name;
        this.version = version;
        this.authors = authors;
    }

    public String getName() { return name; }
    public String getVersion() { return version; }
    public List<String> getAuthors() { return authors; }
}
