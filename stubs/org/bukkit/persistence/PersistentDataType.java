// Stand-in of the Bukkit API (see README).
package org.bukkit.persistence;

/** The type of a value kept in a PersistentDataContainer: P as it is stored, C as plugins use it. */
public interface PersistentDataType<P, C> {
    PersistentDataType<String, String> STRING = new PersistentDataType<>() {
    };
}
