// Stand-in of the Bukkit API (see README).
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public class ItemStack {
    private final Material type;
    private int amount = 1;
    private Meta meta = new Meta();

    public ItemStack(Material type) {
        this.type = type;
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    /** A copy: changes count once it is given back through setItemMeta. */
    public ItemMeta getItemMeta() {
        return meta.copy();
    }

    public boolean setItemMeta(ItemMeta itemMeta) {
        meta = itemMeta == null ? new Meta() : ((Meta) itemMeta).copy();
        return true;
    }

    @Override
    public ItemStack clone() {
        ItemStack item = new ItemStack(type);
        item.amount = amount;
        item.meta = meta.copy();
        return item;
    }

    /**
     * Unlike Bukkit, which nests name, lore and persistent data under a meta entry, this writes
     * flat display-name and lore keys and drops persistent data, which a save and load therefore
     * loses.
     */
    public Map<String, Object> serialize() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("type", type.name());
        map.put("amount", amount);
        if (!meta.name.isEmpty())
            map.put("display-name", meta.name);
        if (meta.hasLore())
            map.put("lore", meta.getLore());
        return map;
    }

    @SuppressWarnings("unchecked")
    public static ItemStack deserialize(Map<String, Object> args) {
        ItemStack item = new ItemStack(Material.valueOf((String) args.get("type")));
        item.amount = (Integer) args.getOrDefault("amount", 1);
        item.meta.setDisplayName((String) args.get("display-name"));
        item.meta.setLore((List<String>) args.get("lore"));
        return item;
    }

    private static final class Meta implements ItemMeta, PersistentDataContainer {
        private String name = "";
        private List<String> lore;
        private final Map<NamespacedKey, Object> data = new HashMap<>();

        Meta copy() {
            Meta copy = new Meta();
            copy.name = name;
            copy.setLore(lore);
            copy.data.putAll(data);
            return copy;
        }

        @Override
        public String getDisplayName() {
            return name;
        }

        @Override
        public void setDisplayName(String name) {
            this.name = name == null ? "" : name;
        }

        @Override
        public boolean hasLore() {
            return lore != null && !lore.isEmpty();
        }

        @Override
        public List<String> getLore() {
            return lore == null ? null : new ArrayList<>(lore);
        }

        @Override
        public void setLore(List<String> lore) {
            this.lore = lore == null ? null : new ArrayList<>(lore);
        }

        @Override
        public PersistentDataContainer getPersistentDataContainer() {
            return this;
        }

        @Override
        public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
            data.put(key, value);
        }

        @Override
        @SuppressWarnings("unchecked")
        public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
            // The type argument is ignored here, whereas Bukkit checks the stored value against
            // it; a mismatch surfaces later as a ClassCastException at the caller.
            return (C) data.get(key);
        }
    }
}
