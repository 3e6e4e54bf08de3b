/*
 * Caches resource strings in a static Hashtable keyed by the low 15 bits of their codes.
 * preloadStrings fetches two fixed runs of consecutive codes plus every code in
 * ResourceTables.codes. getString serves from the cache and falls back to ResourceLoader for any
 * code that was not preloaded.
 */
import java.util.Hashtable;

public class StringTable {
    public static Hashtable cache;
    public static String labelA;
    public static String labelB;
    public static String labelC;

    static {
        cache = new Hashtable();
    }

    public static void preloadStrings() {
        for (int k = 0; k < 2; k++) {
            int code = 570361579 + k;
            String s = ResourceLoader.getString(code);
            // Codes with the same low 15 bits share one slot, and the later put replaces the
            // earlier one.
            cache.put(new Integer(code & 32767), s);
        }

        for (int k = 0; k < 6; k++) {
            int code = 570360094 + k;
            String s = ResourceLoader.getString(code);
            cache.put(new Integer(code & 32767), s);
        }

        for (int k = 0; k < ResourceTables.codes.length; k++) {
            int code = ResourceTables.codes[k];
            String s = ResourceLoader.getString(code);
            cache.put(new Integer(code & 32767), s);
        }
    }

    public static String getString(int key) {
        Integer to_get = new Integer(key & 32767);
        Object i = cache.get(to_get);
        // A string fetched on a cache miss is not stored, so each miss goes back to
        // ResourceLoader.
        return i != null ? (String) i : ResourceLoader.getString(key);
    }
}
