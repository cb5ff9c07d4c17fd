/*
 * Lets admins build chest-style menus in-game, keep each one as a YAML file in the plugin folder's
 * "menus" directory, and open a menu by typing its configured slash command. The /vmenu command
 * either starts the creation flow or opens the editor screens. A click in those screens either
 * acts at once or puts the player into one of several chat sessions keyed by UUID; onChat takes
 * the next chat line, handles it on the main thread and reopens the screen it came from. Every
 * screen is recognised only by its inventory title: two fixed titles, two prefixes followed by a
 * page number, the edit prefix followed by the menu id, and a live menu's colored display name.
 * The menus map is the shared state, and each change is written out at once through saveMenu.
 * Opening commands are caught in onCommandPreprocess, and the placeholder commands registered in
 * the server's command map exist only so clients show them as suggestions.
 */
package Vallano.vmenu;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerCommandSendEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;

public class Vmenu extends JavaPlugin
        implements Listener, CommandExecutor, TabCompleter {

    /**
     * One filled slot of a menu. The constructor clones the icon, so later changes to the stack
     * passed in, such as the cursor stack in the editor, do not reach the stored copy.
     */
    public static class MenuItem {
        public ItemStack icon;
        /**
         * Set without one leading slash by the chat handler and run as the clicking player through
         * performCommand; an empty string means a click only goes through the cooldown check.
         */
        public String command = "";
        /**
         * In seconds; 0 or less skips the per-player cooldown check in onInventoryClick.
         */
        public int cooldown = 0;

        public MenuItem(ItemStack icon) {
            this.icon = icon.clone();
        }
    }

    /**
     * The id is the lowercase, color-stripped name and keys both the menus map and the file name
     * id.yml, while displayName keeps the raw & color codes. The creation flow sets size to 27 or
     * 54, and openCommand carries a leading slash.
     */
    public static class CustomMenu {
        public String id;
        public String displayName;
        public int size;
        public String openCommand;
        public boolean showHint = true;
        /**
         * Keys are slot indices of the top inventory; a slot with no key counts as empty and is
         * shown as a barrier in the editor.
         */
        public Map<Integer, MenuItem> items = new HashMap<>();

        public CustomMenu(String id, String displayName) {
            this.id = id;
            this.displayName = displayName;
        }

        /**
         * The same colored text becomes the live menu's inventory title, and onInventoryClick
         * finds the menu by comparing the title with this value, taking the first match in map
         * iteration order.
         */
        public String getColoredName() {
            return ChatColor.translateAlternateColorCodes('&', displayName);
        }
    }

    /**
     * The steps of the chat creation flow, in order: the size first, then the opening command.
     */
    enum CreateState {
        WAITING_FOR_SIZE, WAITING_FOR_COMMAND
    }

    /**
     * A menu that is still being created; it is not in the menus map until the command step
     * finishes, and size stays 0 until the player answers 1 or 2.
     */
    public static class CreateSession {
        public String menuId;
        public String displayName;
        public CreateState state;
        public int size;

        public CreateSession(String id, String displayName) {
            this.menuId = id;
            this.displayName = displayName;
            this.state = CreateState.WAITING_FOR_SIZE;
        }
    }

    /**
     * Records which slot of which menu expects a new command from chat. onChat removes it on the
     * first chat line, whatever that line says.
     */
    public static class EditItemSession {
        public String menuId;
        public int slot;

        public EditItemSession(String menuId, int slot) {
            this.menuId = menuId;
            this.slot = slot;
        }
    }

    /**
     * Same shape as EditItemSession, but the chat answer sets the slot's cooldown instead of its
     * command.
     */
    public static class ItemCooldownSession {
        public String menuId;
        public int slot;

        public ItemCooldownSession(String menuId, int slot) {
            this.menuId = menuId;
            this.slot = slot;
        }
    }

    /**
     * Keyed by menu id. As a HashMap it gives no creation order, so the order of the visual list
     * and the settings pages follows hash iteration.
     */
    private final Map<String, CustomMenu> menus = new HashMap<>();
    /**
     * Per player, maps a "menuId_slot" key to the time in milliseconds of the last accepted click.
     * It is kept only in memory and starts empty on every enable.
     */
    private final Map<UUID, Map<String, Long>> playerCooldowns = new HashMap<>();
    /**
     * All session maps are keyed by player UUID. A player can sit in several at once, but onChat
     * checks them in a fixed order (create, item command, item cooldown, rename, open command,
     * global cooldown) and handles only the first match for each message.
     */
    private final Map<UUID, CreateSession> createSessions = new HashMap<>();
    private final Map<UUID, EditItemSession> itemEditSessions = new HashMap<>();
    /**
     * Values are menu ids. The same holds for commandChangeSessions and globalCooldownSessions
     * below.
     */
    private final Map<UUID, String> renameSessions = new HashMap<>();
    private final Map<UUID, String> commandChangeSessions = new HashMap<>();
    private final Map<UUID, ItemCooldownSession> itemCooldownSessions = new HashMap<>();
    private final Map<UUID, String> globalCooldownSessions = new HashMap<>();

    /**
     * These titles are how the click and drag handlers tell the screens apart, so changing one
     * changes which branch handles it. The settings and delete titles are followed by a page
     * number that onInventoryClick parses back by splitting on the page label.
     */
    private final String TITLE_MAIN = ChatColor.DARK_GRAY + "VMenu: Управление";
    private final String TITLE_LIST_VISUAL = ChatColor.DARK_GRAY + "Выбор: Редактор слотов";
    private final String PREFIX_SETTINGS = ChatColor.DARK_GRAY + "Настройки: Стр. ";
    /**
     * openVisualEditor appends the menu id, and the click handler cuts this prefix off to get the
     * id back.
     */
    private final String PREFIX_EDIT = ChatColor.DARK_RED + "Редактор: ";
    private final String PREFIX_DELETE = ChatColor.DARK_RED + "Удаление | Стр. ";

    /**
     * Key under which GUI buttons carry their menu id in the item's persistent data container. It
     * is created in onEnable and must exist before any GUI item is tagged.
     */
    private NamespacedKey menuIdKey;

    @Override
    public void onEnable() {
        menuIdKey = new NamespacedKey(this, "menu_id");
        if (!getDataFolder().exists())
            getDataFolder().mkdirs();
        // Loading has to come first, because the loop below registers the commands of the menus
        // just loaded.
        loadMenus();

        for (CustomMenu menu : menus.values()) {
            registerMenuCommand(menu.openCommand);
        }

        getServer().getPluginManager().registerEvents(this, this);
        // getCommand returns null when "vmenu" is not declared in the plugin descriptor; the guard
        // then skips executor setup and the plugin still handles chat, clicks and opening
        // commands.
        if (getCommand("vmenu") != null) {
            getCommand("vmenu").setExecutor(this);
            getCommand("vmenu").setTabCompleter(this);
        }
        getLogger().info("Плагин VMenu успешно запущен!");
    }

    @Override
    public void onDisable() {
        // Writes every menu back on shutdown. Each edit has already been saved when it was made,
        // so this rewrites the same data.
        for (CustomMenu menu : menus.values())
            saveMenu(menu);
    }

    // Регистрирует пустую команду, чтобы клиент видел её в подсказках
    private void registerMenuCommand(String openCommand) {
        // Every slash is removed, not only the first, and the result is lowercased; "/Shop"
        // becomes "shop". A null or empty command registers nothing.
        if (openCommand == null || openCommand.isEmpty())
            return;
        String cmd = openCommand.replace("/", "").toLowerCase();

        try {
            // Bukkit's API does not expose the command map, so the server implementation's private
            // field is read by reflection. Any failure is caught and printed; typing the exact
            // command still opens the menu, because opening goes through onCommandPreprocess and
            // not through this command.
            Field commandMapField = Bukkit.getServer().getClass().getDeclaredField("commandMap");
            commandMapField.setAccessible(true);
            CommandMap commandMap = (CommandMap) commandMapField.get(Bukkit.getServer());

            // A name that already has a command is left as is. An exact typed match is still
            // caught by onCommandPreprocess, which cancels it before dispatch.
            if (commandMap.getCommand(cmd) == null) {
                // The placeholder does nothing and reports success. It runs only when
                // onCommandPreprocess did not match, for example "/shop extra", since the match
                // there must be exact.
                Command dummyCmd = new Command(cmd) {
                    @Override
                    public boolean execute(CommandSender sender, String commandLabel, String[] args) {
                        return true;
                    }
                };
                // Registering under the fallback prefix "vmenu" also creates the label
                // "vmenu:shop", which onCommandSend removes along with the plain label.
                commandMap.register("vmenu", dummyCmd);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void saveMenu(CustomMenu menu) {
        File dir = new File(getDataFolder(), "menus");
        if (!dir.exists())
            dir.mkdirs();
        File file = new File(dir, menu.id + ".yml");
        // The existing file is loaded first so that keys not written below are kept; the items
        // section is cleared on purpose right after.
        YamlConfiguration config = YamlConfiguration.loadConfiguration(file);

        config.set("id", menu.id);
        config.set("displayName", menu.displayName);
        config.set("size", menu.size);
        config.set("openCommand", menu.openCommand);
        config.set("showHint", menu.showHint);

        // Clearing the whole section drops slots removed since the last save; without it their old
        // keys would stay in the loaded config and come back on the next load.
        config.set("items", null);
        for (Map.Entry<Integer, MenuItem> entry : menu.items.entrySet()) {
            // Keys take the form items.<slot>.icon, for example items.13.icon; the ItemStack is
            // stored through Bukkit's configuration serialization.
            config.set("items." + entry.getKey() + ".icon", entry.getValue().icon);
            config.set("items." + entry.getKey() + ".command", entry.getValue().command);
            config.set("items." + entry.getKey() + ".cooldown", entry.getValue().cooldown);
        }

        try {
            // On an IOException the trace is printed and the in-memory menu keeps its change, so
            // memory and disk differ until the next successful save.
            config.save(file);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void loadMenus() {
        // Clearing first makes menus whose files were deleted disappear, which /vmenu reload
        // relies on.
        menus.clear();
        File dir = new File(getDataFolder(), "menus");
        if (!dir.exists())
            return;

        // listFiles returns null on an I/O error, and the method then leaves the map empty.
        File[] files = dir.listFiles((d, name) -> name.endsWith(".yml"));
        if (files == null)
            return;

        for (File file : files) {
            YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
            // The id inside the file keys the map, not the file name. A file without one is
            // skipped, and two files with the same id leave whichever is read last.
            String id = config.getString("id");
            if (id == null)
                continue;

            // Missing keys fall back to defaults: the display name to the id, the size to 27, the
            // command to "/missing" and showHint to true.
            CustomMenu menu = new CustomMenu(id, config.getString("displayName", id));
            menu.size = config.getInt("size", 27);
            menu.openCommand = config.getString("openCommand", "/missing");
            menu.showHint = config.getBoolean("showHint", true);

            if (config.contains("items")) {
                // Only direct child keys are read. A key that is not a number is dropped by the
                // NumberFormatException catch, and a slot without an icon is skipped.
                for (String key : config.getConfigurationSection("items").getKeys(false)) {
                    try {
                        int slot = Integer.parseInt(key);
                        ItemStack icon = config.getItemStack("items." + key + ".icon");
                        String cmd = config.getString("items." + key + ".command", "");
                        int cooldown = config.getInt("items." + key + ".cooldown", 0);

                        if (icon != null) {
                            MenuItem mi = new MenuItem(icon);
                            mi.command = cmd;
                            mi.cooldown = cooldown;
                            menu.items.put(slot, mi);
                        }
                    } catch (NumberFormatException ignored) {
                    }
                }
            }
            menus.put(id, menu);
        }
    }

    private void deleteMenuFile(String id) {
        // Builds the same path that saveMenu writes to; the result of delete is not checked.
        File file = new File(getDataFolder() + File.separator + "menus", id + ".yml");
        if (file.exists())
            file.delete();
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Only the first argument is completed, by prefix and ignoring case: "re" yields reload,
        // "e" yields edit, and an empty argument yields all four.
        List<String> completions = new ArrayList<>();
        if (args.length == 1) {
            List<String> commands = Arrays.asList("help", "create", "edit", "reload");
            for (String cmd : commands) {
                if (cmd.startsWith(args[0].toLowerCase())) {
                    completions.add(cmd);
                }
            }
        }
        return completions;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Console and other non-player senders get no reply.
        if (!(sender instanceof Player player))
            return true;
        // The permission gates every subcommand, including help.
        if (!player.hasPermission("vmenu.admin")) {
            player.sendMessage(ChatColor.RED + "У вас нет прав!");
            return true;
        }

        if (args.length == 0) {
            player.sendMessage(ChatColor.GOLD + "Плагин VMenu. Введите " + ChatColor.YELLOW
                    + "/vmenu help" + ChatColor.GOLD + " для списка команд.");
            return true;
        }

        if (args[0].equalsIgnoreCase("help")) {
            player.sendMessage(ChatColor.GOLD + "=== Помощь по VMenu ===");
            player.sendMessage(ChatColor.YELLOW + "/vmenu create <имя>" + ChatColor.WHITE + " - Создать новое меню.");
            player.sendMessage(ChatColor.YELLOW + "/vmenu edit" + ChatColor.WHITE + " - Открыть редактор.");
            player.sendMessage(ChatColor.YELLOW + "/vmenu reload" + ChatColor.WHITE + " - Перезагрузить конфиги.");
            return true;
        }

        if (args[0].equalsIgnoreCase("reload")) {
            // Re-reads every file, registers commands for any new menus, and then resends each
            // online player's command list so the suggestions and showHint changes take effect.
            loadMenus();
            for (CustomMenu menu : menus.values()) {
                registerMenuCommand(menu.openCommand);
            }
            // updateCommands resends the command list, which fires PlayerCommandSendEvent again so
            // onCommandSend can hide menus with showHint turned off.
            for (Player p : Bukkit.getOnlinePlayers()) {
                p.updateCommands();
            }
            player.sendMessage(ChatColor.GREEN + "VMenu успешно перезагружен (загружено " + menus.size() + " меню).");
            return true;
        }

        // "create" without a name does not match here and falls through to the silent return at
        // the end.
        if (args[0].equalsIgnoreCase("create") && args.length > 1) {
            String rawName = args[1];
            // For example "&aShop" is translated to a colored "Shop", stripped of color and
            // lowercased to the id "shop", while "&aShop" stays as the display name.
            String menuId = ChatColor.stripColor(ChatColor.translateAlternateColorCodes('&', rawName)).toLowerCase();
            if (menus.containsKey(menuId)) {
                player.sendMessage(ChatColor.RED + "Меню с таким именем уже существует!");
                return true;
            }
            // Starting a new creation replaces any unfinished creation session this player had.
            createSessions.put(player.getUniqueId(), new CreateSession(menuId, rawName));
            player.sendMessage(ChatColor.AQUA + "Создание меню: " + ChatColor.translateAlternateColorCodes('&', rawName));
            player.sendMessage(ChatColor.YELLOW + "Введите размер в чат: " + ChatColor.WHITE
                    + "1 (обычный сундук) или 2 (двойной сундук).");
            return true;
        }

        if (args[0].equalsIgnoreCase("edit")) {
            openMainEditor(player);
            return true;
        }

        // Unknown subcommands end here without a message.
        return true;
    }

    @EventHandler
    public void onChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();
        // The message is trimmed and captured before scheduling, so the task below works on this
        // value.
        String message = event.getMessage().trim();

        // Создание меню (Имя -> Размер -> Команда)
        if (createSessions.containsKey(uuid)) {
            // Cancelling keeps the answer out of public chat. AsyncPlayerChatEvent can fire off
            // the main thread, so the session and menu changes are scheduled with runTask to run
            // on the main server thread alongside the other handlers.
            event.setCancelled(true);
            Bukkit.getScheduler().runTask(this, () -> {
                // The session is read again inside the task because an earlier queued message may
                // have finished or removed it; two quick lines typed at the command step create
                // the menu once, and the second line finds null and is dropped.
                CreateSession session = createSessions.get(uuid);
                if (session == null)
                    return;

                // "cancel" is matched ignoring case and ends the flow at either step.
                if (message.equalsIgnoreCase("cancel")) {
                    createSessions.remove(uuid);
                    player.sendMessage(ChatColor.RED + "Отменено.");
                    return;
                }
                // A wrong answer returns without changing the state, so the player stays at the
                // size step and can try again.
                if (session.state == CreateState.WAITING_FOR_SIZE) {
                    if (message.equals("1"))
                        session.size = 27;
                    else if (message.equals("2"))
                        session.size = 54;
                    else {
                        player.sendMessage(ChatColor.RED + "Ошибка! Введите 1 или 2.");
                        return;
                    }
                    session.state = CreateState.WAITING_FOR_COMMAND;
                    player.sendMessage(ChatColor.GREEN + "Размер установлен. Теперь введите команду БЕЗ СЛЭША.");
                } else if (session.state == CreateState.WAITING_FOR_COMMAND) {
                    // The command is lowercased and one leading slash is removed: "/Shop" becomes
                    // "shop", stored as "/shop", which matches the lowercased message in
                    // onCommandPreprocess.
                    String cmd = message.toLowerCase();
                    if (cmd.startsWith("/"))
                        cmd = cmd.substring(1);

                    // The new menu starts with no items and the default showHint of true.
                    CustomMenu newMenu = new CustomMenu(session.menuId, session.displayName);
                    newMenu.size = session.size;
                    newMenu.openCommand = "/" + cmd;
                    menus.put(session.menuId, newMenu);
                    saveMenu(newMenu);
                    // Saved and registered at once, then every online player's command list is
                    // refreshed so the new command shows up.
                    registerMenuCommand(newMenu.openCommand);

                    for (Player p : Bukkit.getOnlinePlayers())
                        p.updateCommands();
                    // The session is removed only here, after a successful creation; answers
                    // before this point keep it open.
                    createSessions.remove(uuid);
                    player.sendMessage(ChatColor.GREEN + "Успех! Меню создано. Команда: /" + cmd);
                }
            });
            return;
        }

        // Смена команды предмета в конфиге
        if (itemEditSessions.containsKey(uuid)) {
            event.setCancelled(true);
            Bukkit.getScheduler().runTask(this, () -> {
                // Removing at the start makes this session one-shot: any line, including cancel or
                // text that is not a command, ends it and returns the player to the editor.
                EditItemSession session = itemEditSessions.remove(uuid);
                if (session == null)
                    return;
                if (!message.equalsIgnoreCase("cancel")) {
                    CustomMenu menu = menus.get(session.menuId);
                    // The slot may have been emptied in the meantime; then nothing is saved, but
                    // the editor is still reopened.
                    if (menu != null && menu.items.containsKey(session.slot)) {
                        // Unlike the creation flow, case is kept here and only one leading slash
                        // is removed, because performCommand takes the command without its slash:
                        // "/give @p" becomes "give @p".
                        String cmd = message;
                        if (cmd.startsWith("/"))
                            cmd = cmd.substring(1);
                        menu.items.get(session.slot).command = cmd;
                        saveMenu(menu);
                        player.sendMessage(ChatColor.GREEN + "Команда привязана!");
                    }
                }
                // Reopened in every case, including cancel and a missing slot.
                openVisualEditor(player, session.menuId);
            });
            return;
        }

        // Смена задержки конкретной иконки
        if (itemCooldownSessions.containsKey(uuid)) {
            event.setCancelled(true);
            Bukkit.getScheduler().runTask(this, () -> {
                ItemCooldownSession session = itemCooldownSessions.remove(uuid);
                if (session == null)
                    return;
                if (!message.equalsIgnoreCase("cancel")) {
                    try {
                        // Text that is not a number, like "abc", only gets the error message,
                        // since the session is already removed. A negative number is clamped, so
                        // "-5" becomes 0 and turns the cooldown off.
                        int cooldown = Integer.parseInt(message);
                        if (cooldown < 0)
                            cooldown = 0;
                        CustomMenu menu = menus.get(session.menuId);
                        if (menu != null && menu.items.containsKey(session.slot)) {
                            menu.items.get(session.slot).cooldown = cooldown;
                            saveMenu(menu);
                            player.sendMessage(ChatColor.GREEN + "Задержка установлена: " + cooldown + " сек.");
                        }
                    } catch (NumberFormatException e) {
                        player.sendMessage(ChatColor.RED + "Введите корректное число!");
                    }
                }
                openVisualEditor(player, session.menuId);
            });
            return;
        }

        // Смена Названия меню
        if (renameSessions.containsKey(uuid)) {
            event.setCancelled(true);
            Bukkit.getScheduler().runTask(this, () -> {
                // The new name is stored raw with its & codes, and getColoredName translates them.
                // The live menu's title changes with it, and that title is how clicks find the
                // menu.
                String menuId = renameSessions.remove(uuid);
                if (menuId == null)
                    return;
                if (!message.equalsIgnoreCase("cancel")) {
                    CustomMenu menu = menus.get(menuId);
                    if (menu != null) {
                        // The id and file name stay the same; only the display name and the title
                        // built from it change.
                        menu.displayName = message;
                        saveMenu(menu);
                        player.sendMessage(ChatColor.GREEN + "Название изменено.");
                    }
                }
                // Always returns to settings page 1, whatever page the rename was started from.
                openSettingsList(player, 1);
            });
            return;
        }

        // Смена команды Открытия самого меню
        if (commandChangeSessions.containsKey(uuid)) {
            event.setCancelled(true);
            Bukkit.getScheduler().runTask(this, () -> {
                String menuId = commandChangeSessions.remove(uuid);
                if (menuId == null)
                    return;
                if (!message.equalsIgnoreCase("cancel")) {
                    CustomMenu menu = menus.get(menuId);
                    if (menu != null) {
                        String cmd = message;
                        if (cmd.startsWith("/"))
                            cmd = cmd.substring(1);
                        // One leading slash is removed and the rest lowercased, so "/Shop" and
                        // "shop" both end up as "/shop".
                        menu.openCommand = "/" + cmd.toLowerCase();
                        saveMenu(menu);
                        // Registers the new name, then refreshes command lists so the suggestion
                        // appears; a name already in the command map is left as it is.
                        registerMenuCommand(menu.openCommand);
                        for (Player p : Bukkit.getOnlinePlayers())
                            p.updateCommands();
                        player.sendMessage(ChatColor.GREEN + "Команда открытия изменена на " + menu.openCommand);
                    }
                }
                openSettingsList(player, 1);
            });
            return;
        }

        // Общая задержка через чат
        if (globalCooldownSessions.containsKey(uuid)) {
            event.setCancelled(true);
            Bukkit.getScheduler().runTask(this, () -> {
                String menuId = globalCooldownSessions.remove(uuid);
                if (menuId == null)
                    return;
                if (!message.equalsIgnoreCase("cancel")) {
                    try {
                        int cooldown = Integer.parseInt(message);
                        if (cooldown < 0)
                            cooldown = 0;
                        CustomMenu menu = menus.get(menuId);
                        if (menu != null) {
                            // Overwrites the cooldown of every item the menu has now; items added
                            // later start at 0.
                            for (MenuItem item : menu.items.values()) {
                                item.cooldown = cooldown;
                            }
                            saveMenu(menu);
                            player.sendMessage(
                                    ChatColor.GREEN + "Общая задержка " + cooldown + " сек. установлена!");
                        }
                    } catch (NumberFormatException e) {
                        player.sendMessage(ChatColor.RED + "Введите корректное число!");
                    }
                }
                openSettingsList(player, 1);
            });
            return;
        }
    }

    @EventHandler
    public void onCommandPreprocess(PlayerCommandPreprocessEvent event) {
        // The whole message is lowercased and compared exactly, so "/SHOP" matches "/shop" while
        // "/shop 2" or "/vmenu:shop" does not. No permission is checked before a menu opens.
        String message = event.getMessage().toLowerCase();
        for (CustomMenu menu : menus.values()) {
            if (message.equals(menu.openCommand)) {
                event.setCancelled(true);
                // Cancelling stops the placeholder command from running; the first menu in
                // iteration order that matches wins.
                openActualMenu(event.getPlayer(), menu);
                return;
            }
        }
    }

    @EventHandler
    public void onCommandSend(PlayerCommandSendEvent event) {
        // This event runs when a player's command list is sent, which includes every
        // updateCommands call. With showHint off, both the plain and the "vmenu:" label are
        // removed from the list, but typing the command still opens the menu.
        for (CustomMenu menu : menus.values()) {
            if (!menu.showHint) {
                String cmd = menu.openCommand.replace("/", "").toLowerCase();
                event.getCommands().remove(cmd);
                event.getCommands().remove("vmenu:" + cmd);
            }
        }
    }

    /**
     * A 27-slot hub; the click handler acts only on slots 11 and 13.
     */
    private void openMainEditor(Player player) {
        Inventory inv = Bukkit.createInventory(null, 27, TITLE_MAIN);
        inv.setItem(11,
                createGuiItem(Material.PAINTING, ChatColor.AQUA + "Список меню (Визуал)", ChatColor.GRAY +
                        "Настройка слотов и предметов"));
        inv.setItem(13, createGuiItem(Material.COMMAND_BLOCK, ChatColor.GOLD + "Список меню (Настройки)",
                ChatColor.GRAY + "Настройка названий и команд"));
        inv.setItem(15, createGuiItem(Material.BARRIER, ChatColor.RED + "Пусто", ChatColor.GRAY + "В разработке..."));
        player.openInventory(inv);
    }

    private void openVisualList(Player player) {
        // One 54-slot page with no paging; addItem fills the first free slots in menu iteration
        // order.
        Inventory inv = Bukkit.createInventory(null, 54, TITLE_LIST_VISUAL);
        for (CustomMenu menu : menus.values()) {
            ItemStack item = createGuiItem(Material.PAPER, menu.getColoredName(),
                    ChatColor.GRAY + "Команда: " + menu.openCommand);
            ItemMeta meta = item.getItemMeta();
            // The click handler reads the id from this tag, because the colored display name can
            // differ from the id and may not be unique.
            meta.getPersistentDataContainer().set(menuIdKey, PersistentDataType.STRING, menu.id);
            item.setItemMeta(meta);
            inv.addItem(item);
        }
        player.openInventory(inv);
    }

    private void openSettingsList(Player player, int page) {
        // Seven menus per page, one per column 1 to 7, with the menu's chest in row 0 and its five
        // buttons in the rows below. On page 2, startIndex is 7, so menu index 8 has i = 1 and col
        // = 2, and its buttons sit in slots 11, 20, 29, 38 and 47.
        Inventory inv = Bukkit.createInventory(null, 54, PREFIX_SETTINGS + page);
        List<CustomMenu> menuList = new ArrayList<>(menus.values());

        int startIndex = (page - 1) * 7;

        for (int i = 0; i < 7; i++) {
            int menuIndex = startIndex + i;
            if (menuIndex >= menuList.size())
                break;

            CustomMenu menu = menuList.get(menuIndex);
            int col = i + 1;

            // Red command text marks a menu whose suggestion is hidden.
            String cmdColor = menu.showHint ? ChatColor.GRAY.toString() : ChatColor.RED.toString();

            ItemStack icon = createGuiItem(Material.CHEST, menu.getColoredName(),
                    cmdColor + "Команда: " + menu.openCommand);

            // Each button is tagged with the menu id, and the click handler tells the actions
            // apart by material, so two buttons must never share a material.
            ItemStack btnDelete = createGuiItemWithId(Material.BARRIER, ChatColor.RED + "Удалить меню", menu.id,
                    ChatColor.GRAY + "Безвозвратное удаление");
            ItemStack btnRename = createGuiItemWithId(Material.NAME_TAG, ChatColor.AQUA + "Изменить название", menu.id,
                    ChatColor.GRAY + "Текущее: " + menu.getColoredName());
            ItemStack btnCmd = createGuiItemWithId(Material.REPEATER, ChatColor.GOLD + "Изменить команду", menu.id,
                    cmdColor + "Текущая: " + menu.openCommand);

            Material woolMat = menu.showHint ? Material.GREEN_WOOL : Material.RED_WOOL;
            String woolName = menu.showHint ? ChatColor.GREEN + "Подсказка: ВКЛ" : ChatColor.RED + "Подсказка: ВЫКЛ";
            ItemStack btnHint = createGuiItemWithId(woolMat, woolName, menu.id,
                    ChatColor.GRAY + "Нажмите, чтобы переключить");

            ItemStack btnGlobalCd = createGuiItemWithId(Material.CLOCK, ChatColor.YELLOW + "Общая задержка", menu.id,
                    ChatColor.GRAY + "Установить КД для всех");

            // Columns 1 to 7 keep row 5 in slots 46 to 52, which leaves slots 45 and 53 free for
            // the page arrows.
            inv.setItem(col, icon);
            inv.setItem(col + 9, btnDelete);
            inv.setItem(col + 18, btnRename);
            inv.setItem(col + 27, btnCmd);
            inv.setItem(col + 36, btnHint);
            inv.setItem(col + 45, btnGlobalCd);
        }

        // With 8 menus, page 1 shows the next arrow (0 + 7 < 8) and page 2 shows only the previous
        // arrow (7 + 7 is not below 8).
        if (page > 1)
            inv.setItem(45, createGuiItem(Material.ARROW, ChatColor.GREEN + "Пред. Страница"));
        if (startIndex + 7 < menuList.size())
            inv.setItem(53, createGuiItem(Material.ARROW, ChatColor.GREEN + "След. Страница"));

        player.openInventory(inv);
    }

    private void openDeleteConfirm(Player player, String menuId, int page) {
        CustomMenu menu = menus.get(menuId);
        if (menu == null)
            return;

        // The page number goes into the title so that confirm or cancel can return to the same
        // settings page.
        Inventory inv = Bukkit.createInventory(null, 27, PREFIX_DELETE + page);
        // Both buttons carry the id, because the delete branch of the click handler returns early
        // when the tag is missing.
        ItemStack confirm = createGuiItemWithId(Material.RED_CONCRETE, ChatColor.RED + "УДАЛИТЬ", menu.id,
                ChatColor.GRAY + "Меню будет удалено навсегда!");
        ItemStack cancel = createGuiItemWithId(Material.WHITE_CONCRETE, ChatColor.WHITE + "ОТМЕНА", menu.id,
                ChatColor.GRAY + "Вернуться в настройки");

        inv.setItem(11, confirm);
        inv.setItem(15, cancel);
        player.openInventory(inv);
    }

    // --- ВИЗУАЛЬНЫЙ РЕДАКТОР ---
    private void openVisualEditor(Player player, String menuId) {
        CustomMenu menu = menus.get(menuId);
        if (menu == null)
            return;

        // The title holds the id, not the colored name. The size comes from the menu, and Bukkit
        // expects a multiple of 9, which 27 and 54 both are.
        Inventory inv = Bukkit.createInventory(null, menu.size, PREFIX_EDIT + menu.id);
        // The click handler recognises this placeholder by both material and exact display name,
        // so a stored icon that is itself a barrier with another name counts as a stored item.
        ItemStack barrier = createGuiItem(Material.BARRIER, ChatColor.RED + "Пустой слот");

        for (int i = 0; i < menu.size; i++) {
            if (menu.items.containsKey(i)) {
                MenuItem item = menu.items.get(i);
                // A clone is decorated so that the blank spacer line and the cooldown line appear
                // only in the editor and never in the stored icon or the live menu.
                ItemStack displayIcon = item.icon.clone();
                ItemMeta meta = displayIcon.getItemMeta();
                if (meta != null) {
                    List<String> lore = meta.hasLore() ? new ArrayList<>(meta.getLore()) : new ArrayList<>();
                    lore.add("");
                    lore.add(ChatColor.LIGHT_PURPLE + "Задержка: " + ChatColor.WHITE + item.cooldown + " сек.");
                    meta.setLore(lore);
                    displayIcon.setItemMeta(meta);
                }
                inv.setItem(i, displayIcon);
            } else {
                inv.setItem(i, barrier);
            }
        }
        player.openInventory(inv);
    }

    private void openActualMenu(Player player, CustomMenu menu) {
        // The live menu shows the stored icons as they are. Its title is the colored name, and the
        // fallback branch of onInventoryClick matches it.
        Inventory inv = Bukkit.createInventory(null, menu.size, menu.getColoredName());
        for (Map.Entry<Integer, MenuItem> entry : menu.items.entrySet()) {
            inv.setItem(entry.getKey(), entry.getValue().icon);
        }
        player.openInventory(inv);
    }

    // --- ОБРАБОТКА КЛИКОВ ---
    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player))
            return;
        String title = event.getView().getTitle();
        ItemStack clicked = event.getCurrentItem();

        // This return comes before any branch cancels, so clicks on empty slots are never
        // cancelled and do nothing in any screen.
        if (clicked == null || clicked.getType() == Material.AIR)
            return;

        // The branches are checked in order: the two exact titles, the settings, delete and edit
        // prefixes, and then the live menus by display name.
        if (title.equals(TITLE_MAIN)) {
            event.setCancelled(true);
            if (event.getSlot() == 11)
                openVisualList(player);
            if (event.getSlot() == 13)
                openSettingsList(player, 1);
        }

        else if (title.equals(TITLE_LIST_VISUAL)) {
            event.setCancelled(true);
            if (clicked.getType() == Material.PAPER) {
                String menuId = clicked.getItemMeta().getPersistentDataContainer().get(menuIdKey,
                        PersistentDataType.STRING);
                if (menuId != null)
                    openVisualEditor(player, menuId);
            }
        }

        else if (title.startsWith(PREFIX_SETTINGS)) {
            event.setCancelled(true);
            // The page is the text after the page label in the title, so a title ending in "3"
            // yields page 3.
            int page = Integer.parseInt(title.split("Стр. ")[1]);

            // The arrows are checked by slot and material before the id is read, because they
            // carry no id tag.
            if (event.getSlot() == 45 && clicked.getType() == Material.ARROW) {
                openSettingsList(player, page - 1);
                return;
            }
            if (event.getSlot() == 53 && clicked.getType() == Material.ARROW) {
                openSettingsList(player, page + 1);
                return;
            }

            // Items without the tag, such as the menu's chest icon in row 0, stop here.
            String menuId = clicked.getItemMeta().getPersistentDataContainer().get(menuIdKey,
                    PersistentDataType.STRING);
            if (menuId == null)
                return;

            if (clicked.getType() == Material.BARRIER) {
                openDeleteConfirm(player, menuId, page);
            } else if (clicked.getType() == Material.NAME_TAG) {
                // The inventory is closed so the player can type; their next chat line goes to the
                // rename branch of onChat.
                player.closeInventory();
                renameSessions.put(player.getUniqueId(), menuId);
                player.sendMessage(ChatColor.AQUA + "Введите новое название меню (поддерживаются цвета через &).");
            } else if (clicked.getType() == Material.REPEATER) {
                player.closeInventory();
                commandChangeSessions.put(player.getUniqueId(), menuId);
                player.sendMessage(ChatColor.GOLD + "Введите новую команду для меню (БЕЗ слэша).");
            } else if (clicked.getType() == Material.GREEN_WOOL || clicked.getType() == Material.RED_WOOL) {
                CustomMenu menu = menus.get(menuId);
                if (menu != null) {
                    // Toggles and saves, then redraws the same page and resends every online
                    // player's command list so the hint change applies at once.
                    menu.showHint = !menu.showHint;
                    saveMenu(menu);
                    openSettingsList(player, page);
                    player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 1.0f, 1.0f);
                    for (Player p : Bukkit.getOnlinePlayers())
                        p.updateCommands();
                }
            }

            else if (clicked.getType() == Material.CLOCK) {
                // Opens the global-cooldown chat session; onChat applies the number to every item
                // of this menu.
                player.closeInventory();
                globalCooldownSessions.put(player.getUniqueId(), menuId);
                player.sendMessage(
                        ChatColor.YELLOW + "Введите общую задержку (в секундах) для ВСЕХ предметов этого меню.");
                player.sendMessage(ChatColor.GRAY + "Напишите 'cancel' для отмены.");
            }
        }

        else if (title.startsWith(PREFIX_DELETE)) {
            event.setCancelled(true);
            int page = Integer.parseInt(title.split("Стр. ")[1]);
            String menuId = clicked.getItemMeta().getPersistentDataContainer().get(menuIdKey,
                    PersistentDataType.STRING);
            if (menuId == null)
                return;

            if (clicked.getType() == Material.RED_CONCRETE) {
                // After removal onCommandPreprocess no longer matches the command, so typing it
                // reaches the placeholder command, which does nothing.
                menus.remove(menuId);
                deleteMenuFile(menuId);
                player.sendMessage(ChatColor.GREEN + "Меню успешно удалено.");
                openSettingsList(player, page);
                for (Player p : Bukkit.getOnlinePlayers())
                    p.updateCommands();
            } else if (clicked.getType() == Material.WHITE_CONCRETE) {
                // Cancel goes back to the settings page the deletion was started from.
                openSettingsList(player, page);
            }
        }

        // Клики в редакторе
        else if (title.startsWith(PREFIX_EDIT)) {
            // The id is recovered from the title, which works because openVisualEditor puts it
            // straight after the prefix.
            String menuId = title.substring(PREFIX_EDIT.length());
            CustomMenu menu = menus.get(menuId);
            if (menu == null)
                return;

            // Shift-clicks are cancelled in both inventories, so no item is moved into or out of
            // the editor that way.
            if (event.isShiftClick()) {
                event.setCancelled(true);
                return;
            }

            // Clicks in the player's own inventory are not cancelled, so the admin can pick an
            // item up onto the cursor there and then click a placeholder slot to place it.
            if (event.getClickedInventory() != null && event.getClickedInventory().equals(event.getView().getTopInventory())) {
                event.setCancelled(true);
                int slot = event.getSlot();
                ItemStack cursor = event.getCursor();

                // Placing needs an item on the cursor. Only one item is stored, while the whole
                // cursor is cleared: with a stack of 16 on the cursor, the icon has amount 1 and
                // all 16 leave the cursor.
                if (clicked.getType() == Material.BARRIER
                        && clicked.getItemMeta().getDisplayName().equals(ChatColor.RED + "Пустой слот")) {
                    if (cursor != null && cursor.getType() != Material.AIR) {
                        ItemStack clone = cursor.clone();
                        clone.setAmount(1);
                        menu.items.put(slot, new MenuItem(clone));
                        saveMenu(menu);
                        event.getClickedInventory().setItem(slot, clone);
                        player.setItemOnCursor(null);
                        player.playSound(player.getLocation(), Sound.ENTITY_ITEM_PICKUP, 1f, 1f);

                        // ОБНОВЛЯЕМ ИНВЕНТАРЬ, ЧТОБЫ ПОКАЗАТЬ ТАЙМЕР СРАЗУ
                        openVisualEditor(player, menuId);
                    }
                } else if (clicked.getType() != Material.AIR) {
                    // A left click puts the stored icon on the cursor (taken from menu.items, so
                    // without the editor's cooldown lore), removes the slot and puts the
                    // placeholder back in its place.
                    if (event.isLeftClick()) {
                        player.setItemOnCursor(menu.items.get(slot).icon.clone());
                        menu.items.remove(slot);
                        saveMenu(menu);
                        event.getClickedInventory().setItem(slot,
                                createGuiItem(Material.BARRIER, ChatColor.RED + "Пустой слот"));
                        player.playSound(player.getLocation(), Sound.ENTITY_ITEM_PICKUP, 1f, 1f);
                    } else if (event.isRightClick()) {
                        // A right click closes the editor and waits for a command in chat; a
                        // middle click does the same for a cooldown. Both chat handlers reopen the
                        // editor afterwards.
                        player.closeInventory();
                        itemEditSessions.put(player.getUniqueId(), new EditItemSession(menuId, slot));
                        player.sendMessage(ChatColor.AQUA + "Введите команду для нажатия:");
                    } else if (event.getClick() == ClickType.MIDDLE) {
                        player.closeInventory();
                        itemCooldownSessions.put(player.getUniqueId(), new ItemCooldownSession(menuId, slot));
                        player.sendMessage(ChatColor.LIGHT_PURPLE
                                + "Введите задержку (в секундах) для этого предмета.");
                    }
                }
            }
        }

        else {
            // Any other title is checked against the live menus; if none matches, the event is
            // left untouched.
            for (CustomMenu menu : menus.values()) {
                if (title.equals(menu.getColoredName())) {
                    event.setCancelled(true);
                    // The whole click is cancelled, but only clicks in the top inventory can run
                    // an item, so clicks in the player's own inventory do nothing.
                    if (event.getClickedInventory() != null && event.getClickedInventory().equals(event.getView().getTopInventory())) {
                        int slot = event.getSlot();
                        if (menu.items.containsKey(slot)) {
                            MenuItem item = menu.items.get(slot);

                            if (item.cooldown > 0) {
                                // The key joins the menu id and slot, for example "shop_13", so
                                // each slot of each menu has its own timer per player.
                                String cdKey = menu.id + "_" + slot;
                                Map<String, Long> pCooldowns = playerCooldowns.computeIfAbsent(player.getUniqueId(),
                                        k -> new HashMap<>());
                                long lastUsed = pCooldowns.getOrDefault(cdKey, 0L);
                                long now = System.currentTimeMillis();

                                // With a 10-second cooldown and a last use 3500 ms ago, 3500 <
                                // 10000 blocks the click and timeLeft = (10000 - 3500) / 1000 = 6,
                                // as integer division rounds down. A first use reads 0, so the
                                // difference is huge and the click passes.
                                if ((now - lastUsed) < (item.cooldown * 1000L)) {
                                    long timeLeft = ((item.cooldown * 1000L) - (now - lastUsed)) / 1000L;
                                    player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1f, 1f);
                                    player.sendMessage(
                                            ChatColor.RED + "Подождите " + timeLeft + " сек. перед повторным использованием!");
                                    return;
                                }
                                // The time is recorded before the command runs, so a click counts
                                // even if the command then fails.
                                pCooldowns.put(cdKey, now);
                            }

                            if (item.command != null && !item.command.isEmpty()) {
                                player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 1f, 1f);
                                // Runs with the clicking player's own permissions; the command is
                                // stored without a slash, as performCommand expects.
                                player.performCommand(item.command);
                            }
                        }
                    }
                    // Stops after the first menu whose title matches, even if that click ran
                    // nothing.
                    return;
                }
            }
        }
    }

    @EventHandler
    public void onDrag(InventoryDragEvent event) {
        String title = event.getView().getTitle();
        // Drags are cancelled in every admin screen, matching the fixed titles exactly and the
        // three prefixed titles by start.
        if (title.startsWith(PREFIX_EDIT) || title.equals(TITLE_MAIN) || title.equals(TITLE_LIST_VISUAL)
                || title.startsWith(PREFIX_SETTINGS) || title.startsWith(PREFIX_DELETE)) {
            event.setCancelled(true);
        }
    }

    /**
     * getItemMeta can return null, for example for AIR, and the item is then returned without a
     * name. Lore is set only when some is given.
     */
    private ItemStack createGuiItem(Material material, String name, String... lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(name);
            if (lore.length > 0)
                meta.setLore(Arrays.asList(lore));
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * Builds the item as createGuiItem does and then tags it with the menu id under menuIdKey; the
     * materials passed in here all have item meta.
     */
    private ItemStack createGuiItemWithId(Material material, String name, String menuId, String... lore) {
        ItemStack item = createGuiItem(material, name, lore);
        ItemMeta meta = item.getItemMeta();
        meta.getPersistentDataContainer().set(menuIdKey, PersistentDataType.STRING, menuId);
        item.setItemMeta(meta);
        return item;
    }
}
