/*
 * Static array helpers for the rest of the program: null-aware element checks, typed copies that
 * truncate or zero-pad to a new length, range copies, string rendering, range-checked fill, and
 * reshaping of String arrays. Each `copyOf` and `copyOfRange` overload allocates its result first
 * and then copies into it. Every range overload shares one private copy routine, so all element
 * types get the same bounds handling.
 */
package valvirel.core.utils;

import java.lang.reflect.Array;

public final class ArraysUtils {
    /**
     * Returns true as soon as one non-null slot is found; a null array, an empty array or an
     * all-null array gives false.
     */
    public static boolean containsElements(Object[] array) {
        if (array == null) {
            return false;
        }
        for (int i=0; i < array.length; i++) {
            if (array[i] != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the result with the runtime component type of `original`, so a `String[]` passed in
     * as `T[]` yields a `String[]`. The cast is unchecked only at compile time. Example: length 3
     * and `newLength` 5 gives the 3 elements followed by 2 nulls; `newLength` 2 keeps the first 2
     * elements.
     */
    @SuppressWarnings("unchecked")
    public static <T> T[] copyOf(T[] original, int newLength) {
        T[] copy = (T[]) Array.newInstance(original.getClass().getComponentType(), newLength);
        System.arraycopy(original, 0, copy, 0,
            Math.min(original.length, newLength));
        return copy;
    }

    /**
     * Each primitive overload relies on Java's default values (false, 0, 0.0) for the slots past
     * the original length, because only min(original length, `newLength`) elements are copied.
     */
    public static boolean[] copyOf(boolean[] original, int newLength) {
        boolean[] copy = new boolean[newLength];
        System.arraycopy(original, 0, copy, 0,
            Math.min(original.length, newLength));
        return copy;
    }

    public static byte[] copyOf(byte[] original, int newLength) {
        byte[] copy = new byte[newLength];
        System.arraycopy(original, 0, copy, 0,
            Math.min(original.length, newLength));
        return copy;
    }

    public static short[] copyOf(short[] original, int newLength) {
        short[] copy = new short[newLength];
        System.arraycopy(original, 0, copy, 0,
            Math.min(original.length, newLength));
        return copy;
    }

    public static char[] copyOf(char[] original, int newLength) {
        char[] copy = new char[newLength];
        System.arraycopy(original, 0, copy, 0,
            Math.min(original.length, newLength));
        return copy;
    }

    public static int[] copyOf(int[] original, int newLength) {
        int[] copy = new int[newLength];
        System.arraycopy(original, 0, copy, 0,
            Math.min(original.length, newLength));
        return copy;
    }

    public static float[] copyOf(float[] original, int newLength) {
        float[] copy = new float[newLength];
        System.arraycopy(original, 0, copy, 0,
            Math.min(original.length, newLength));
        return copy;
    }

    public static long[] copyOf(long[] original, int newLength) {
        long[] copy = new long[newLength];
        System.arraycopy(original, 0, copy, 0,
            Math.min(original.length, newLength));
        return copy;
    }

    public static double[] copyOf(double[] original, int newLength) {
        double[] copy = new double[newLength];
        System.arraycopy(original, 0, copy, 0,
            Math.min(original.length, newLength));
        return copy;
    }

    /**
     * Fills `copy`, whose length is already `to - from`, with the part of `original` that exists.
     * If `to` runs past the end, only `originalLength - from` elements are copied and the rest
     * keep their defaults. Example: length 5, from 3, to 7 gives a 4-slot copy with 2 copied
     * elements and 2 defaults. When `from` equals `originalLength` nothing is copied and no
     * exception is thrown. `from` greater than the length throws.
     */
    private static void copyOfRangeImpl(Object original, int from, int to, int originalLength, Object copy, int copyLength) {
        if (from < originalLength) {
            System.arraycopy(original, from, copy, 0, to > originalLength ? (originalLength - from) : copyLength);
        }
        else if (from > originalLength) {
            throw new ArrayIndexOutOfBoundsException();
        }
    }

    /**
     * Allocates with the runtime component type, as `copyOf` does, then hands the range work to
     * `copyOfRangeImpl`. A `to` smaller than `from` fails at allocation with a negative size.
     */
    @SuppressWarnings("unchecked")
    public static <T> T[] copyOfRange(T[] original, int from, int to) {
        T[] copy = (T[]) Array.newInstance(original.getClass().getComponentType(), to - from);
        copyOfRangeImpl(original, from, to, original.length, copy, copy.length);
        return copy;
    }

    public static boolean[] copyOfRange(boolean[] original, int from, int to) {
        boolean[] copy = new boolean[to - from];
        copyOfRangeImpl(original, from, to, original.length, copy, copy.length);
        return copy;
    }

    public static byte[] copyOfRange(byte[] original, int from, int to) {
        byte[] copy = new byte[to - from];
        copyOfRangeImpl(original, from, to, original.length, copy, copy.length);
        return copy;
    }

    public static short[] copyOfRange(short[] original, int from, int to) {
        short[] copy = new short[to - from];
        copyOfRangeImpl(original, from, to, original.length, copy, copy.length);
        return copy;
    }

    public static char[] copyOfRange(char[] original, int from, int to) {
        char[] copy = new char[to - from];
        copyOfRangeImpl(original, from, to, original.length, copy, copy.length);
        return copy;
    }

    public static float[] copyOfRange(float[] original, int from, int to) {
        float[] copy = new float[to - from];
        copyOfRangeImpl(original, from, to, original.length, copy, copy.length);
        return copy;
    }

    public static int[] copyOfRange(int[] original, int from, int to) {
        int[] copy = new int[to - from];
        copyOfRangeImpl(original, from, to, original.length, copy, copy.length);
        return copy;
    }

    public static long[] copyOfRange(long[] original, int from, int to) {
        long[] copy = new long[to - from];
        copyOfRangeImpl(original, from, to, original.length, copy, copy.length);
        return copy;
    }

    public static double[] copyOfRange(double[] original, int from, int to) {
        double[] copy = new double[to - from];
        copyOfRangeImpl(original, from, to, original.length, copy, copy.length);
        return copy;
    }


    /**
     * Renders as "[e1, e2]" using `String.valueOf` for each element, so null elements appear as
     * "null". A null array gives "null" and an empty one gives "[]". Example: {1, null} gives "[1,
     * null]".
     */
    public static String toString(Object[] a) {
        if (a == null)
            return "null";
        int iMax = a.length - 1;
        if (iMax == -1)
            return "[]";

        StringBuilder b = new StringBuilder();
        b.append('[');
        // The loop has no exit test because it always returns once `i` reaches the last index; the
        // empty case is handled above so it never starts.
        for (int i = 0; ; i++) {
            b.append(String.valueOf(a[i]));
            if (i == iMax) {
                return b.append(']').toString();
            }
            b.append(", ");
        }
    }

    /**
     * Checks in this order: an inverted range, a negative start, then an end past the length. So
     * `fromIndex` 3 and `toIndex` 2 report IllegalArgumentException even if either is also out of
     * bounds.
     */
    private static void rangeCheck(int arrayLength, int fromIndex, int toIndex) {
        if (fromIndex > toIndex) {
            throw new IllegalArgumentException(
                "fromIndex(" + fromIndex + ") > toIndex(" + toIndex + ")");
        }
        if (fromIndex < 0) {
            throw new ArrayIndexOutOfBoundsException(fromIndex);
        }
        if (toIndex > arrayLength) {
            throw new ArrayIndexOutOfBoundsException(toIndex);
        }
    }

    /**
     * Writes the same `val` reference into every slot of [`fromIndex`, `toIndex`); an empty range
     * writes nothing.
     */
    public static void fill(Object[] a, int fromIndex, int toIndex, Object val) {
        rangeCheck(a.length, fromIndex, toIndex);
        for (int i = fromIndex; i < toIndex; i++)
            a[i] = val;
    }

    /**
     * Returns a new array whose first slot is `first`, followed by the last `howMany` elements of
     * `original`. Example: {"a","b","c","d"} with "x" and 2 gives {"x","c","d"}. `howMany` 0 gives
     * {"x"}. A null array, fewer than 2 elements, or a `howMany` outside 0..length-1 returns
     * `original` itself unchanged.
     */
    public static String[] shrink(String[] original, String first, int howMany) {
        if (original == null || original.length < 2 || howMany < 0 || howMany > original.length -1) {
            return original;
        }
        String[] newArray = new String[1 + howMany];
        newArray[0] = first;
        if (howMany > 0) {
            System.arraycopy(original, original.length - howMany, newArray, 1, howMany);
        }
        return newArray;
    }

    /**
     * Copies element references row by row into an existing target. Each target row must be at
     * least as long as the matching source row, and the target must have at least as many rows.
     * Jagged source rows are fine.
     */
    public static void copy2DArray(String[][] sourceArray, String[][] targetArray) {
        for (int i = 0; i < sourceArray.length; i++) {
            for (int j = 0; j < sourceArray[i].length; j++) {
                targetArray[i][j] = sourceArray[i][j];
            }
        }
    }
}
