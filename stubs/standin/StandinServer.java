// Stand-in for a Minecraft server (see README): loads the plugin named in plugin.yml and lets one player use it.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.TreeMap;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.yaml.snakeyaml.Yaml;

/** The server's console: each line is an action of the one player, Steve; what he sees is printed. */
public class StandinServer implements Server, PluginManager, BukkitScheduler {
    /** Every label a command answers to; plugins reach it by reflection under this name, as on a real server. */
    private final CommandLabels commandMap = new CommandLabels();
    private final List<Map.Entry<Listener, Method>> handlers = new ArrayList<>();
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private final Logger logger = Logger.getAnonymousLogger();
    private final JavaPlugin plugin;
    private int lastTaskId;
    final PrintStream out;
    final StandinPlayer player;

    public static void main(String[] args) throws Exception {
        PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
        StandinServer server = new StandinServer(new File(args.length > 0 ? args[0] : "."), out);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null && !line.trim().equals("stop"); line = in.readLine())
            server.handle(line);
        server.stop();
    }

    public StandinServer(File folder, PrintStream out) throws Exception {
        this.out = out;
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                out.println("[" + record.getLevel() + "] " + record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        Bukkit.setServer(this);
        Map<String, Object> description;
        try (InputStream yml = getClass().getResourceAsStream("/plugin.yml")) {
            description = new Yaml().load(yml);
        }
        String name = (String) description.get("name");
        plugin = (JavaPlugin) Class.forName((String) description.get("main")).getConstructor().newInstance();
        plugin.init(this, name, new File(folder, "plugins/" + name));
        Constructor<PluginCommand> newCommand = PluginCommand.class.getDeclaredConstructor(String.class, Plugin.class);
        newCommand.setAccessible(true);
        for (Object label : ((Map<?, ?>) description.getOrDefault("commands", Map.of())).keySet())
            commandMap.register(name.toLowerCase(), newCommand.newInstance(label, plugin));
        plugin.onEnable();
        player = new StandinPlayer(this, "Steve", true);
        out.println("Steve joined the game");
        player.updateCommands();
    }

    /** One console line; then the tasks it scheduled run, and what changed for the player is printed. */
    public void handle(String line) {
        String[] words = line.trim().split(" +");
        String rest = line.trim().substring(words[0].length()).trim();
        InventoryView view = player.getOpenInventory();
        try {
            if (line.startsWith("/")) {
                command(line.substring(1), true);
            } else if (words[0].equals("chat")) {
                AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(player, rest);
                callEvent(event);
                // The event runs on the console thread, and the line printed is the text as typed,
                // so a handler's change to the message or format has no effect, unlike Bukkit.
                if (!event.isCancelled())
                    out.println("<Steve> " + rest);
            } else if (words[0].equals("tab")) {
                String[] args = line.substring(line.indexOf("tab ") + 4).replaceFirst("^/", "").split(" ", -1);
                Command command = commandMap.getCommand(args[0]);
                if (command != null)
                    out.println(command.tabComplete(player, args[0], Arrays.copyOfRange(args, 1, args.length)));
            } else if (words[0].equals("give")) {
                ItemStack item = new ItemStack(Material.valueOf(words[1].toUpperCase()));
                item.setAmount(words.length > 2 ? Integer.parseInt(words[2]) : 1);
                player.inventory.addItem(item);
            } else if (words[0].equals("op") || words[0].equals("deop")) {
                player.op = words[0].equals("op");
            } else if (words[0].equals("wait")) {
                Thread.sleep((long) (Double.parseDouble(words[1]) * 1000));
            } else if (view != null && (words[0].equals("click") || words[0].equals("drag"))) {
                int raw = Integer.parseInt(words[1]);
                if (words[0].equals("click")) {
                    String click = words.length > 2 ? words[2].toUpperCase() : "LEFT";
                    InventoryClickEvent event = new InventoryClickEvent(view, raw,
                            ClickType.valueOf(click.equals("SHIFT") ? "SHIFT_LEFT" : click));
                    callEvent(event);
                    // Whatever the click type, an uncancelled click swaps cursor and slot; in
                    // Bukkit shift and right clicks move or split items instead.
                    if (!event.isCancelled()) {
                        ItemStack current = view.getItem(raw);
                        view.setItem(raw, player.getItemOnCursor());
                        player.setItemOnCursor(current);
                    }
                } else {
                    InventoryDragEvent event = new InventoryDragEvent(view);
                    callEvent(event);
                    if (!event.isCancelled()) {
                        view.setItem(raw, player.getItemOnCursor());
                        player.setItemOnCursor(null);
                    }
                }
            } else {
                out.println("Lines: /<command>, chat <text>, tab <command>, give <MATERIAL> [amount], op, deop,"
                        + " click <raw slot> [left|right|middle|shift], drag <raw slot> (with an inventory open),"
                        + " wait <seconds>, stop");
            }
            while (!tasks.isEmpty())
                tasks.poll().run();
        } catch (Exception e) {
            out.println("Error: " + e);
        }
        player.showChanges();
    }

    public void stop() {
        plugin.onDisable();
    }

    /** A typed command passes PlayerCommandPreprocessEvent first; one a plugin performs does not. */
    boolean command(String line, boolean typed) {
        logger.info("Steve issued server command: /" + line);
        if (typed) {
            PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(player, "/" + line);
            callEvent(event);
            if (event.isCancelled())
                return true;
        }
        // The line as typed is run, not the message a preprocess handler may have set, unlike
        // Bukkit.
        String[] words = line.split(" ", -1);
        Command command = commandMap.getCommand(words[0]);
        if (command == null) {
            player.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        return command.execute(player, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    Collection<String> commandLabels() {
        return new ArrayList<>(commandMap.keySet());
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return player == null ? List.of() : List.of(player);
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        return new StandinInventory(size, title);
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        return commandMap.getCommand(name) instanceof PluginCommand command ? command : null;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are found, and the plugin argument, priority and ignoreCancelled are
        // not used, unlike Bukkit, which also takes private handlers and orders them by priority.
        for (Method method : listener.getClass().getMethods())
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1)
                handlers.add(Map.entry(listener, method));
    }

    @Override
    public void callEvent(Event event) {
        for (Map.Entry<Listener, Method> handler : handlers) {
            if (handler.getValue().getParameterTypes()[0].isInstance(event)) {
                try {
                    handler.getValue().invoke(handler.getKey(), event);
                } catch (InvocationTargetException e) {
                    // The failure is rethrown, so later handlers for this event don't run and
                    // handle reports the line as an error; Bukkit logs it and goes on with the
                    // other handlers.
                    throw new IllegalStateException("Could not pass " + event.getClass().getSimpleName() + ": "
                            + e.getCause(), e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        // The task runs once the current console line has been handled, not on the next tick; the
        // task handed back gives only its id.
        tasks.add(task);
        int taskId = ++lastTaskId;
        return () -> taskId;
    }

    /** Each command under its label and under prefix:label; a label already taken keeps its command. */
    private static class CommandLabels extends TreeMap<String, Command> implements CommandMap {
        @Override
        public boolean register(String fallbackPrefix, Command command) {
            // Aliases from plugin.yml are not registered, unlike Bukkit, where each alias also
            // becomes a label.
            String label = command.getName().toLowerCase();
            put(fallbackPrefix + ":" + label, command);
            return putIfAbsent(label, command) == null;
        }

        @Override
        public Command getCommand(String name) {
            return get(name.toLowerCase());
        }
    }
}
