package app.optional.im;

import java.util.Collection;

public class CollectionUtils {
    /** The elements joined with commas; null for a null collection. */
    public static String join(Collection<?> items) {
        if (items == null) {
            return null;
        }
        StringBuilder joined = new StringBuilder();
        for (Object item : items) {
            if (joined.length() > 0) {
                joined.append(',');
            }
            joined.append(item);
        }
        return joined.toString();
    }
}
