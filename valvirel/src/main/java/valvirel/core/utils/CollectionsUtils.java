package valvirel.core.utils;

import java.util.Collections;
import java.util.Iterator;

/**
 * Collection helpers shared by the recompiler.
 */
public final class CollectionsUtils {

    /**
     * Never instantiated; the class holds only static helpers.
     */
    private CollectionsUtils() {
    }

    /**
     * Returns the shared iterator over no elements.
     */
    public static <T> Iterator<T> emptyIterator() {
        return Collections.emptyIterator();
    }
}
