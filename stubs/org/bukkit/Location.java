// Stand-in of the Bukkit API (see README).
package org.bukkit;

/** A place in a world; the stand-in server has no world, so it holds no coordinates. */
public class Location {
}
