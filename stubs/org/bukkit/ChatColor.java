// Stand-in of the Bukkit API (see README).
package org.bukkit;

/**
 * Only ten colours; Bukkit's ChatColor also has the rest and formats such as BOLD and RESET.
 */
public enum ChatColor {
    RED('c'), DARK_RED('4'), GOLD('6'), YELLOW('e'), GREEN('a'), AQUA('b'), LIGHT_PURPLE('d'), WHITE('f'), GRAY('7'),
    DARK_GRAY('8');

    public static final char COLOR_CHAR = '\u00A7';
    private static final String CODES = "0123456789abcdefklmnorx";
    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return "" + COLOR_CHAR + code;
    }

    public static String translateAlternateColorCodes(char altColorChar, String textToTranslate) {
        char[] chars = textToTranslate.toCharArray();
        for (int i = 0; i < chars.length - 1; i++) {
            if (chars[i] == altColorChar && CODES.indexOf(Character.toLowerCase(chars[i + 1])) >= 0) {
                chars[i] = COLOR_CHAR;
                chars[i + 1] = Character.toLowerCase(chars[i + 1]);
            }
        }
        return new String(chars);
    }

    public static String stripColor(String input) {
        return input == null ? null : input.replaceAll("(?i)" + COLOR_CHAR + "[" + CODES + "]", "");
    }
}
