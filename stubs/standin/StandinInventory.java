// Stand-in for a Minecraft server (see README): a chest or a player's inventory.
package standin;

import java.util.Arrays;
import java.util.HashMap;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

class StandinInventory implements Inventory {
    final String title;
    private final ItemStack[] items;

    StandinInventory(int size, String title) {
        this.items = new ItemStack[size];
        this.title = title;
    }

    @Override
    public int getSize() {
        return items.length;
    }

    @Override
    public ItemStack getItem(int index) {
        return items[index];
    }

    @Override
    public void setItem(int index, ItemStack item) {
        items[index] = item == null ? null : item.clone();
    }

    /** Each item into the first empty slot; those that find none are given back by their index. */
    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... add) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < add.length; i++) {
            int empty = Arrays.asList(items).indexOf(null);
            if (empty < 0)
                left.put(i, add[i]);
            else
                setItem(empty, add[i]);
        }
        return left;
    }
}
