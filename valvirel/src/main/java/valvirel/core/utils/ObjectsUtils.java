package valvirel.core.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

/**
 * Null-safe equality and hashing helpers in the manner of java.util.Objects, used by the
 * equals/hashCode of rules, rule sets and storages (both the agent's and the ARMR model's).
 */
public final class ObjectsUtils {

    private ObjectsUtils() {
    }

    /**
     * True if both are null or a.equals(b).
     */
    public static boolean equals(Object a, Object b) {
        return Objects.equals(a, b);
    }

    /**
     * Combines the hash codes of the values in order (31 * h + hash, null counts as 0), as
     * java.util.Arrays.hashCode(Object[]) does; a null array gives 0.
     */
    public static int hash(Object... values) {
        return Arrays.hashCode(values);
    }

    /**
     * Sum of the hash codes of the elements, so that it does not depend on their order; consistent
     * with {@link #equalInAnyOrder(Collection, Collection)}. A null collection gives 0.
     */
    public static int hashInAnyOrder(Collection<?> values) {
        int result = 0;
        if (values != null) {
            for (Object value : values) {
                // Addition may wrap on overflow; the sum still does not depend on order.
                result += (value == null ? 0 : value.hashCode());
            }
        }
        return result;
    }

    /**
     * True if both collections hold the same elements the same number of times, whatever their
     * order. Two nulls are equal; null and a collection are not.
     */
    public static boolean equalInAnyOrder(Collection<?> a, Collection<?> b) {
        // Same instance, or both null.
        if (a == b) {
            return true;
        }
        // With equal sizes and every element of a matched, remaining is empty at the end.
        if (a == null || b == null || a.size() != b.size()) {
            return false;
        }
        // Matches are removed from a copy of b, so each element of b pairs with one element of a
        // at most; [x, x, y] and [x, y, y] are not equal.
        List<Object> remaining = new ArrayList<Object>(b);
        for (Object value : a) {
            boolean found = false;
            for (Iterator<Object> it = remaining.iterator(); it.hasNext(); ) {
                // Only equals is used, so elements need no consistent hashCode or ordering.
                if (equals(value, it.next())) {
                    it.remove();
                    found = true;
                    break;
                }
            }
            if (!found) {
                return false;
            }
        }
        return remaining.isEmpty();
    }

    /**
     * Returns the object, or throws a NullPointerException if it is null.
     */
    public static <T> T requireNonNull(T object) {
        return Objects.requireNonNull(object);
    }
}
