// Stand-in for the Bukkit API's PersistentDataType (no registry serves the Paper API).
package org.bukkit.persistence;

public interface PersistentDataType<P, C> {
    PersistentDataType<String, String> STRING = () -> String.class;
    PersistentDataType<Double, Double> DOUBLE = () -> Double.class;
    PersistentDataType<Byte, Byte> BYTE = () -> Byte.class;

    Class<C> getComplexType();
}
