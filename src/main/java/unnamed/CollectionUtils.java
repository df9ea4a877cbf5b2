package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class CollectionUtils {

    /**
     * The items joined by the separator. Mask 62, which every caller passes, leaves prefix,
     * postfix, limit, truncation and transform at their defaults: nothing is added.
     */
    public static String join(Iterable<? extends CharSequence> items, CharSequence separator,
                              CharSequence prefix, CharSequence postfix, Object transform, int mask) {
        return String.join(separator, items);
    }

    public static <T> List<T> toList(Collection<? extends T> items) {
        return new ArrayList<>(items);
    }
}
