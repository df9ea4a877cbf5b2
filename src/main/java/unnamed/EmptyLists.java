package unnamed;

import java.util.Collections;
import java.util.List;

public final class EmptyLists {
    /** Raw, so that it fits any list type. */
    @SuppressWarnings("rawtypes")
    public static final List EMPTY = Collections.emptyList();
}
