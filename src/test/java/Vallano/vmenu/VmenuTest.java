/*
 * Runs VMenu end to end on a StandinServer: each test feeds it console lines (commands, chat
 * answers, clicks, drags, waits), then checks the printed output and the menu YAML files written
 * under a temporary folder. type starts the server lazily, so a test can write menu files first
 * and have them loaded at start, and setting server back to null forces a fresh start over the
 * same folder. Output piles up across type calls, so checks use contains, endsWith, count or after
 * to isolate what the latest steps produced.
 */
package Vallano.vmenu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandinServer;

/** Drives VMenu on the stand-in server with the console lines a user types, and reads what the player saw. */
class VmenuTest {
    /** Creates the menu "shop" (/shop) and puts a diamond into slot 0 bound to /vmenu help; its editor stays open. */
    private static final String[] SHOP = { "/vmenu create &aShop", "chat 1", "chat shop", "give DIAMOND 3", "/vmenu edit",
            "click 11", "click 0", "click 27", "click 0", "click 0 right", "chat vmenu help" };
    /**
     * Header of the help text; counting it tells how many times /vmenu help really ran, which the
     * cooldown tests rely on.
     */
    private static final String HELP = "=== Помощь по VMenu ===";

    /**
     * JUnit makes a new empty folder for each test, and menus live under it at
     * plugins/VMenu/menus, so no menu file carries over between tests.
     */
    @TempDir
    Path dir;
    /**
     * The PrintStream writing here flushes each line and encodes UTF-8, the charset type decodes
     * with, so the Russian messages compare exactly.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private StandinServer server;

    /** Hands the lines to the server, started on first use, and gives back all the player saw since it started. */
    private String type(String... lines) throws Exception {
        if (server == null) {
            // Clearing here means that after a restart the returned text, and every count taken on
            // it, covers only the new server.
            out.reset();
            server = new StandinServer(dir.toFile(), new PrintStream(out, true, StandardCharsets.UTF_8));
        }
        // Order matters: a chat line is taken as the answer to whatever prompt the line before
        // left open.
        for (String line : lines)
            server.handle(line);
        return out.toString(StandardCharsets.UTF_8);
    }

    private File menuFile(String id) {
        return dir.resolve("plugins/VMenu/menus/" + id + ".yml").toFile();
    }

    private void writeMenu(String file, String yaml) throws Exception {
        // mkdirs is needed because writeMenu may run before any server start, when only dir
        // exists.
        menuFile(file).getParentFile().mkdirs();
        Files.writeString(menuFile(file).toPath(), yaml);
    }

    private static int count(String text, String part) {
        // Limit -1 keeps trailing empty pieces, so pieces minus one equals matches even at the
        // end: "a,b," split on "," gives a, b and an empty piece, so 2. part is a regex, used for
        // \d and [34].
        return text.split(part, -1).length - 1;
    }

    private static String after(String text, String marker) {
        // Keeps text from the last marker on, i.e. the latest screen; if marker is absent,
        // lastIndexOf gives -1 and substring throws StringIndexOutOfBoundsException.
        return text.substring(text.lastIndexOf(marker));
    }

    @Test
    void startLoadsSavedMenusAndRegistersTheirCommands() throws Exception {
        // Written before the first type, so the command list printed at start must already hold
        // shop and vmenu:shop.
        writeMenu("shop", "id: shop\ndisplayName: Shop\nsize: 27\nopenCommand: /shop\n");
        String seen = type();
        assertTrue(seen.contains("[INFO] Плагин VMenu успешно запущен!"));
        assertTrue(seen.contains("[commands] [shop, vmenu, vmenu:shop, vmenu:vmenu]"));
    }

    @Test
    void menuFileWithoutIdIsSkipped() throws Exception {
        writeMenu("ghost", "displayName: Ghost\nsize: 27\nopenCommand: /ghost\n");
        String seen = type("/vmenu reload");
        assertTrue(seen.contains("Steve joined the game\n[commands] [vmenu, vmenu:vmenu]"));
        assertTrue(seen.contains("(загружено 0 меню)"));
    }

    @Test
    void vmenuGivesHintHelpAndRefusesPlayersWithoutPermission() throws Exception {
        // The bare /vmenu gives the hint; deop sits between the two help calls, so the header
        // appears once and the last call ends in the refusal.
        String seen = type("/vmenu", "/vmenu help", "deop", "/vmenu help");
        assertTrue(seen.contains("Плагин VMenu. Введите /vmenu help для списка команд."));
        assertTrue(seen.contains(HELP + "\n/vmenu create <имя> - Создать новое меню.\n/vmenu edit - Открыть редактор.\n"
                + "/vmenu reload - Перезагрузить конфиги.\n"));
        assertEquals(1, count(seen, HELP));
        assertTrue(seen.endsWith("/vmenu help\nУ вас нет прав!\n"));
    }

    @Test
    void tabCompletesFirstArgumentByPrefix() throws Exception {
        // The trailing space gives an empty first argument, which every subcommand matches; "e"
        // leaves only edit.
        String seen = type("tab vmenu ", "tab vmenu e");
        assertTrue(seen.endsWith("[help, create, edit, reload]\n[edit]\n"));
    }

    @Test
    void createWritesMenuFileAndRegistersItsCommand() throws Exception {
        String seen = type("/vmenu create &aShop", "chat 1", "chat /shop");
        assertTrue(seen.contains("[commands] [shop, vmenu, vmenu:shop, vmenu:vmenu]\nУспех! Меню создано. Команда: /shop"));
        YamlConfiguration menu = YamlConfiguration.loadConfiguration(menuFile("shop"));
        assertEquals("&aShop", menu.getString("displayName"));
        assertEquals(27, menu.getInt("size", 0));
        assertEquals("/shop", menu.getString("openCommand"));
    }

    @Test
    void createAsksSizeAgainRefusesTakenNamesAndCancels() throws Exception {
        // 3 is refused and asked again, 2 gives 54 slots; &cBig is refused as taken though its
        // colour code and case differ from big; cancel ends the third create, so the 1 after it is
        // ordinary chat.
        String seen = type("/vmenu create big", "chat 3", "chat 2", "chat big", "/vmenu create &cBig", "/vmenu create other",
                "chat cancel", "chat 1");
        assertTrue(seen.contains("Ошибка! Введите 1 или 2."));
        assertEquals(54, YamlConfiguration.loadConfiguration(menuFile("big")).getInt("size", 0));
        assertTrue(seen.contains("Меню с таким именем уже существует!"));
        assertTrue(seen.endsWith("Отменено.\n<Steve> 1\n"));
        assertFalse(menuFile("other").exists());
    }

    @Test
    void editorOpensVisualAndSettingsLists() throws Exception {
        String seen = type("/vmenu edit", "click 11", "/vmenu edit", "click 13");
        assertTrue(seen.contains("11: PAINTING x1 \"Список меню (Визуал)\""));
        assertTrue(seen.contains("13: COMMAND_BLOCK x1 \"Список меню (Настройки)\""));
        assertTrue(seen.contains("[inventory] Выбор: Редактор слотов"));
        assertTrue(seen.endsWith("[inventory] Настройки: Стр. 1\n"));
    }

    @Test
    void visualEditorPlacesBindsSetsCooldownAndTakesBack() throws Exception {
        // InventoryView subtracts the top size from a raw slot that reaches it, so with a 27-slot
        // top, click 27 hits slot 0 of the player's inventory, the first empty slot, where give
        // put the diamonds.
        String seen = type(SHOP);
        assertTrue(seen.contains("[inventory] Редактор: shop\n0: BARRIER x1 \"Пустой слот\""));
        assertTrue(seen.contains("[inventory] Редактор: shop\n0: DIAMOND x1 [, Задержка: 0 сек.]"));
        assertTrue(seen.contains("Команда привязана!"));
        type("click 0 middle", "chat 5");
        YamlConfiguration menu = YamlConfiguration.loadConfiguration(menuFile("shop"));
        assertEquals(1, menu.getItemStack("items.0.icon").getAmount());
        assertEquals("vmenu help", menu.getString("items.0.command"));
        assertEquals(5, menu.getInt("items.0.cooldown", 0));
        // A plain click in the editor takes the icon back: slot 0 shows the barrier again, the
        // diamond goes to the cursor and items.0 leaves the file.
        seen = type("click 0");
        assertTrue(after(seen, "[inventory] Редактор: shop").endsWith("0: BARRIER x1 \"Пустой слот\"\ncursor: DIAMOND x1\n"));
        assertFalse(YamlConfiguration.loadConfiguration(menuFile("shop")).contains("items.0"));
    }

    @Test
    void cooldownAnswersThatAreNotNumbersOrNegative() throws Exception {
        type(SHOP);
        // Three bad answers (soon, -3, x) must give exactly two number errors, while one ends with
        // the cooldown set to 0 seconds.
        String seen = type("click 0 middle", "chat soon", "click 0 middle", "chat -3", "/vmenu edit", "click 13", "click 46", "chat x");
        assertEquals(2, count(seen, "Введите корректное число!"));
        assertTrue(seen.contains("Задержка установлена: 0 сек."));
    }

    @Test
    void settingsRenameChangeCommandHintCooldownAndDelete() throws Exception {
        type(SHOP);
        // Slots 19, 28, 37 and 46 are 1 plus 18, 27, 36 and 45, so in rows of 9 they sit under the
        // menu at slot 1: rename, open command, hint and cooldown.
        type("/vmenu edit", "click 13", "click 19", "chat &bStore", "click 28", "chat /market", "click 37", "click 46",
                "chat 7");
        YamlConfiguration menu = YamlConfiguration.loadConfiguration(menuFile("shop"));
        assertEquals("&bStore", menu.getString("displayName"));
        assertEquals("/market", menu.getString("openCommand"));
        assertFalse(menu.getBoolean("showHint", true));
        assertEquals(7, menu.getInt("items.0.cooldown", 0));
        String seen = type("click 10", "click 11");
        assertTrue(after(seen, "[inventory] Удаление | Стр. 1").contains("Меню успешно удалено."));
        assertFalse(menuFile("shop").exists());
    }

    @Test
    void deleteScreenCancelGoesBack() throws Exception {
        String seen = type("/vmenu create a", "chat 1", "chat a", "/vmenu edit", "click 13", "click 10", "click 15");
        assertTrue(after(seen, "[inventory]").startsWith("[inventory] Настройки: Стр. 1\n1: CHEST"));
        assertTrue(menuFile("a").exists());
    }

    @Test
    void settingsListShowsSevenMenusAPage() throws Exception {
        // Eight menus at seven a page: page 1 fills slots 1 to 7 with only the next arrow at 53;
        // page 2 holds m8 alone at slot 1 with only the back arrow at 45.
        for (int i = 1; i <= 8; i++)
            type("/vmenu create m" + i, "chat 1", "chat m" + i);
        String page1 = after(type("/vmenu edit", "click 13"), "[inventory]");
        assertTrue(page1.contains("7: CHEST") && page1.contains("53: ARROW") && !page1.contains("45: ARROW"));
        String page2 = after(type("click 53"), "[inventory]");
        assertTrue(page2.startsWith("[inventory] Настройки: Стр. 2\n1: CHEST"));
        assertTrue(!page2.contains("2: CHEST") && page2.contains("45: ARROW") && !page2.contains("53: ARROW"));
        assertTrue(after(type("click 45"), "[inventory]").startsWith("[inventory] Настройки: Стр. 1"));
    }

    @Test
    void menuCommandOpensMenuAndClickRunsBoundCommand() throws Exception {
        type(SHOP);
        String seen = after(type("/shop", "click 0"), "/shop");
        assertTrue(seen.contains("[inventory] Shop\n0: DIAMOND x1\n"));
        assertTrue(seen.contains("Steve issued server command: /vmenu help\n" + HELP));
    }

    @Test
    void secondClickWithinCooldownIsRefusedUntilItPasses() throws Exception {
        type(SHOP);
        // With a 1-second cooldown the immediate second click is refused and the one after wait 1
        // runs, so help shows twice and the notice once.
        String seen = after(type("click 0 middle", "chat 1", "/shop", "click 0", "click 0", "wait 1", "click 0"), "/shop");
        assertEquals(2, count(seen, HELP));
        assertEquals(1, count(seen, "Подождите \\d сек. перед повторным использованием!"));
    }

    @Test
    void hiddenHintLeavesCommandOutOfClientList() throws Exception {
        type(SHOP);
        String seen = type("/vmenu edit", "click 13", "click 37");
        assertTrue(after(seen, "[commands]").startsWith("[commands] [vmenu, vmenu:vmenu]\n"));
    }

    @Test
    void reloadReadsMenusFromFiles() throws Exception {
        type("/vmenu create &aShop", "chat 1", "chat shop");
        writeMenu("extra", "id: extra\ndisplayName: Extra\nsize: 27\nopenCommand: /extra\n");
        String seen = type("/vmenu reload");
        assertTrue(seen.endsWith("[commands] [extra, shop, vmenu, vmenu:extra, vmenu:shop, vmenu:vmenu]\n"
                + "VMenu успешно перезагружен (загружено 2 меню).\n"));
    }

    @Test
    void menusSurviveRestart() throws Exception {
        type(SHOP);
        // Cooldown 4 and hint off are saved before stop; after restart /shop still opens though
        // hidden from the list, and the refused second click reports 3 or 4 seconds left,
        // depending on time passed.
        type("click 0 middle", "chat 4", "/vmenu edit", "click 13", "click 37");
        server.stop();
        server = null;
        String seen = type("/shop", "click 0", "click 0");
        assertTrue(seen.contains("[commands] [vmenu, vmenu:vmenu]"));
        assertTrue(seen.contains("[inventory] Shop\n0: DIAMOND x1\n"));
        assertEquals(1, count(seen, HELP));
        assertEquals(1, count(seen, "Подождите [34] сек."));
    }

    @Test
    void ownScreensCancelClicksAndDragsButKeepPlayerInventoryUsable() throws Exception {
        // Clicks on the chooser and editor must never put a barrier on the cursor, yet the diamond
        // can still be picked up from the player's own inventory, and the cancelled drag leaves it
        // on the cursor.
        String seen = type("/vmenu create a", "chat 1", "chat a", "give DIAMOND", "/vmenu edit", "click 15", "click 11",
                "click 0", "click 27", "drag 1");
        assertFalse(seen.contains("cursor: BARRIER"));
        assertTrue(seen.endsWith("27: empty\ncursor: DIAMOND x1\n"));
    }
}
