/*
 * Small helpers over lists: joining their items' strings and taking the last item.
 */
package meridian.util;

import java.util.List;

public final class ListJoiner {
    private ListJoiner() {
    }

    /**
     * The items' strings joined by the separator; "" for an empty list.
     */
    public static String join(List list, String separator) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            if (i > 0) {
                sb.append(separator);
            }
            // A null item is appended as "null", e.g. [a, null] with ", " gives "a, null".
            sb.append(list.get(i));
        }
        return sb.toString();
    }

    /**
     * The last item, or null for an empty list.
     */
    @SuppressWarnings("unchecked")
    public static <T> T last(List<?> list) {
        // The cast is unchecked, so a wrong T fails only where the caller uses the result.
        return list.isEmpty() ? null : (T) list.get(list.size() - 1);
    }
}
