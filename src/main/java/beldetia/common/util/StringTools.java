package beldetia.common.util;

public final class StringTools {

    private StringTools() {
    }

    /**
     * True for null, empty and whitespace-only strings.
     */
    public static boolean isBlank(String s) {
        return s == null || s.isBlank();
    }
}
