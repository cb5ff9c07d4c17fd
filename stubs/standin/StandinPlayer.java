// Stand-in for a Minecraft server (see README): the one player, whose screen is the console.
package standin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerCommandSendEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

class StandinPlayer implements Player {
    private final StandinServer server;
    private final UUID uniqueId;
    final Inventory inventory = new StandinInventory(36, "");
    boolean op;
    private InventoryView view;
    private ItemStack cursor;
    private InventoryView shownView;
    private List<String> shown = Collections.nCopies(inventory.getSize() + 1, describe(null));

    StandinPlayer(StandinServer server, String name, boolean op) {
        this.server = server;
        this.uniqueId = UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
        this.op = op;
    }

    @Override
    public void sendMessage(String message) {
        server.out.println(ChatColor.stripColor(message));
    }

    @Override
    public boolean hasPermission(String name) {
        // True for every permission when op and false for all otherwise; Bukkit also honours
        // permission defaults and attachments, so a permission granted to everyone by default is
        // refused here to a non-op.
        return op;
    }

    @Override
    public UUID getUniqueId() {
        return uniqueId;
    }

    @Override
    public Location getLocation() {
        // A new Location made with no arguments on each call, not the player's position as in
        // Bukkit.
        return new Location();
    }

    InventoryView getOpenInventory() {
        return view;
    }

    @Override
    public InventoryView openInventory(Inventory top) {
        view = new InventoryView() {
            @Override
            public Inventory getTopInventory() {
                return top;
            }

            @Override
            public Inventory getBottomInventory() {
                return inventory;
            }

            @Override
            public HumanEntity getPlayer() {
                return StandinPlayer.this;
            }

            @Override
            public String getTitle() {
                return ((StandinInventory) top).title;
            }
        };
        return view;
    }

    @Override
    public void closeInventory() {
        view = null;
    }

    @Override
    public ItemStack getItemOnCursor() {
        return cursor;
    }

    @Override
    public void setItemOnCursor(ItemStack item) {
        cursor = item;
    }

    @Override
    public void updateCommands() {
        PlayerCommandSendEvent event = new PlayerCommandSendEvent(this, server.commandLabels());
        server.callEvent(event);
        server.out.println("[commands] " + event.getCommands());
    }

    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) {
        // Location, volume and pitch are ignored; only the sound's name is printed.
        server.out.println("[sound] " + sound);
    }

    @Override
    public boolean performCommand(String command) {
        return server.command(command, false);
    }

    /**
     * Prints what the player sees that changed: an inventory opened (its title and every item, numbered by raw slot:
     * the top inventory, then the player's own) or closed, then each slot and the cursor that changed since.
     */
    void showChanges() {
        List<String> now = new ArrayList<>();
        int slots = view == null ? inventory.getSize() : view.getTopInventory().getSize() + inventory.getSize();
        for (int raw = 0; raw < slots; raw++)
            now.add(describe(view == null ? inventory.getItem(raw) : view.getItem(raw)));
        now.add(describe(cursor));
        if (view != shownView) {
            server.out.println(view == null ? "[inventory closed]" : "[inventory] " + ChatColor.stripColor(view.getTitle()));
            shown = Collections.nCopies(now.size(), describe(null));
            shownView = view;
        }
        for (int i = 0; i < now.size(); i++)
            if (!now.get(i).equals(shown.get(i)))
                server.out.println((i < slots ? i : "cursor") + ": " + now.get(i));
        shown = now;
    }

    private static String describe(ItemStack item) {
        if (item == null)
            return "empty";
        ItemMeta meta = item.getItemMeta();
        String name = meta.getDisplayName().isEmpty() ? "" : " \"" + meta.getDisplayName() + "\"";
        return ChatColor.stripColor(item.getType() + " x" + item.getAmount() + name + (meta.hasLore() ? " " + meta.getLore() : ""));
    }
}
