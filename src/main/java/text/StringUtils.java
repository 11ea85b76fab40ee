package text;

public final class StringUtils {

    // Null-safe equality: two nulls are equal, a null and a string are not
    public static boolean equalsIgnoreCase(String first, String second, boolean ignoreCase) {
        if (first == null || second == null) {
            return first == second;
        }
        return ignoreCase ? first.equalsIgnoreCase(second) : first.equals(second);
    }
}
