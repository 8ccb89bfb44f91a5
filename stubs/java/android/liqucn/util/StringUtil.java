// Stand-in for the maker's shared utility library: null-safe string helpers.
package android.liqucn.util;

import java.util.Collection;

public final class StringUtil {

    private StringUtil() {
    }

    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static String makeSafe(String str) {
        return str == null ? "" : str;
    }

    /** Joins the elements' toString() with sep; a null collection gives "". */
    public static String join(Collection<?> collection, String sep) {
        if (collection == null) {
            return "";
        }
        return join(collection.toArray(), sep);
    }

    public static String join(Object[] array, String sep) {
        if (array == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < array.length; i++) {
            if (i > 0 && sep != null) {
                builder.append(sep);
            }
            builder.append(array[i]);
        }
        return builder.toString();
    }
}
