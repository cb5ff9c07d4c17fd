// Stand-in of the Bukkit API (see README).
package org.bukkit;

public enum Sound {
    ENTITY_ITEM_PICKUP, ENTITY_VILLAGER_NO, UI_BUTTON_CLICK
}
