// Stand-in of the Bukkit API (see README).
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.Sound;

public interface Player extends HumanEntity {
    void updateCommands();

    void playSound(Location location, Sound sound, float volume, float pitch);

    boolean performCommand(String command);
}
