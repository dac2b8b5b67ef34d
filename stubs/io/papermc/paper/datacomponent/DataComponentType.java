// Stand-in for Paper's DataComponentType (no registry serves the Paper API).
package io.papermc.paper.datacomponent;

public record DataComponentType<T>(String key) {
}
