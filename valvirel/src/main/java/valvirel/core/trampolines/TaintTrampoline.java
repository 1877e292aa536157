/*
 * Static entry points that forward hashing, capacity growth of char[] or byte[] buffers, trimming
 * and toString to one registered taint implementation, and that route Appendable and CharSequence
 * calls by exact class. The first subclass constructed becomes impl and fixes the three masks and
 * the test flag; until then any call that reaches impl fails with NullPointerException. The
 * ensureCapacity overloads turn each appended or inserted value into a required character count.
 * Both expandCapacity variants call the implementation only when that count reaches into the
 * reserved trailing elements of a marked array. Two parallel families exist, one for char[]
 * storage and one for byte[] storage with a coder.
 */
package valvirel.core.trampolines;

import java.io.IOException;

import valvirel.core.env.KeepClassMember;
import valvirel.core.recompiler.InvokeHookFor;

/**
 * Trampoline for Tainting
 */
@SuppressWarnings("unused")
public abstract class TaintTrampoline extends BootstrapTrampoline {
    /**
     * Compared by identity against getClass() in the dispatchers here and in
     * StringConstructorTrampoline; all three classes are final, so identity gives the same answer
     * as instanceof.
     */
    protected final static Class STRING_CLASS = String.class;
    protected final static Class STRING_BUILDER_CLASS = StringBuilder.class;
    protected final static Class STRING_BUFFER_CLASS = StringBuffer.class;

    /**
     * Length of "false", the longer of the two boolean texts.
     */
    private static final int MAX_BOOLEAN_SIZE = 5;
    /**
     * Computed from the running JDK's own formatting; the minus sign makes the minimum the longer
     * form, so MAX_INT_SIZE is 11 for "-2147483648" and MAX_LONG_SIZE, below, is 20.
     */
    private static final int MAX_INT_SIZE = Math.max(String.valueOf(Integer.MIN_VALUE).length(), String.valueOf(Integer.MAX_VALUE).length());
    private static final int MAX_LONG_SIZE = Math.max(String.valueOf(Long.MIN_VALUE).length(), String.valueOf(Long.MAX_VALUE).length());
    /**
     * Upper bound on appended text for a float, using the longer of the string forms of the
     * negated smallest normal value and the negated largest value.
     */
    private static final int MAX_FLOAT_SIZE = Math.max(String.valueOf(-Float.MIN_NORMAL).length(), String.valueOf(-Float.MAX_VALUE).length());
    /**
     * Same rule as the float bound, applied to double; computing these from String.valueOf keeps
     * them in step with the JDK's formatting.
     */
    private static final int MAX_DOUBLE_SIZE = Math.max(String.valueOf(-Double.MIN_NORMAL).length(), String.valueOf(-Double.MAX_VALUE).length());

    /**
     * Set from the first registered instance's constructor argument; protected so subclasses can
     * read it.
     */
    protected static boolean TEST_TAINTING = false;
    /**
     * Package-private so StringConstructorTrampoline can ask this same object about taint before
     * forwarding constructors.
     */
    static TaintTrampoline impl;
    /**
     * The three masks stay 0 until the first instance is constructed; every test below requires
     * all mask bits to be set, in the form (x & mask) == mask.
     */
    private static int HASH_CODE_MASK;
    private static int CHAR_ELEMENT_MASK;
    private static int BYTE_ELEMENT_MASK;

    /**
     * Only the first call registers and sets the static state; later instances are built, but
     * their arguments are ignored.
     */
    protected TaintTrampoline(int hashCodeMask, int charElementMask, int byteElementMask, boolean testTainting) {
        if (impl == null) {
            impl = this;
            HASH_CODE_MASK = hashCodeMask;
            CHAR_ELEMENT_MASK = charElementMask;
            BYTE_ELEMENT_MASK = byteElementMask;
            TEST_TAINTING = testTainting;
        }
    }

    // Trampoline

    @KeepClassMember
    public static int hashCode(String v, int self) {
        // The mask test comes first so a value carrying the mask bits is never returned as an
        // ordinary hash. With a mask of 0b11, self 7 takes the tainted path, self 5 is returned
        // unchanged, and self 0 is computed by hashCodeImpl.
        if ((self & HASH_CODE_MASK) == HASH_CODE_MASK) {
            return impl.taintedHashCode(v, self);
        } else if (self != 0) {
            return self;
        } else {
            return impl.hashCodeImpl(v);
        }
    }

    /**
     * Used by every String and CharSequence ensureCapacity overload, so a null argument still
     * reserves its four characters.
     */
    private static int stringLength(CharSequence s) {
        // a null sequence is appended as "null"
        return s != null ? s.length() : 4;
    }

    // Abstract methods

    protected abstract int hashCodeImpl(String v);

    // Trampoline

    private static boolean hasCharElementMask(char[] v) {
        // Arrays shorter than 2 can hold no mark and are treated as unmarked; for a length of 10,
        // the element at index 8 is tested.
        int length = v.length;
        return length >= 2 && (v[length - 2] & CHAR_ELEMENT_MASK) == CHAR_ELEMENT_MASK;
    }

    protected abstract int taintedHashCode(String v, int self);

    @KeepClassMember
    public static void expandCapacity(int capacity, Object self, char[] v) {
        // capacity > 0 drops zero requests and counts that overflowed int; capacity - v.length + 2
        // > 0 asks whether the request exceeds the array minus its two trailing elements. With
        // v.length 18, a capacity of 16 gives 0 and nothing happens, while 17 gives 1 and, if the
        // array is marked, the implementation is called. The cheap integer tests run before the
        // array is read.
        if (capacity > 0 && capacity - v.length + 2 > 0 && hasCharElementMask(v)) {
            impl.expandCapacityImpl(self, v, capacity);
        }
    }

    @KeepClassMember
    public static void ensureCapacity(String str, Object self, char[] v, int count) {
        // The count plus the new text's length is the capacity needed after the append; for count
        // 5 and "abc" that is 8, and for a null string it is 9.
        expandCapacity(count + stringLength(str), self, v);
    }

    @KeepClassMember
    public static void ensureCapacity(CharSequence s, Object self, char[] v, int count) {
        expandCapacity(count + stringLength(s), self, v);
    }

    @KeepClassMember
    public static void ensureCapacity(CharSequence s, int start, int end, Object self, char[] v, int count) {
        // Only a non-empty range lying inside s is counted; an empty or out-of-range request
        // reaches no hook.
        if (start >= 0 && start < end && end <= stringLength(s)) {
            expandCapacity(count + (end - start), self, v);
        }
    }

    @KeepClassMember
    public static void ensureCapacity(char[] str, Object self, char[] v, int count) {
        if (str != null) {
            expandCapacity(count + str.length, self, v);
        }
    }

    @KeepClassMember
    public static void ensureCapacity(char[] str, int offset, int len, Object self, char[] v, int count) {
        // Same idea for a slice: a non-null array, a non-negative offset, a positive len and the
        // slice inside str; otherwise no hook runs.
        if (str != null && offset >= 0 && len > 0 && offset + len <= str.length) {
            expandCapacity(count + len, self, v);
        }
    }

    @KeepClassMember
    public static void ensureCapacity(boolean b, Object self, char[] v, int count) {
        // Reserves the longest possible text for the value instead of formatting it, so true and
        // false both reserve 5.
        expandCapacity(count + MAX_BOOLEAN_SIZE, self, v);
    }

    @KeepClassMember
    public static void ensureCapacity(char c, Object self, char[] v, int count) {
        expandCapacity(count + 1, self, v);
    }

    @KeepClassMember
    public static void ensureCapacity(int i, Object self, char[] v, int count) {
        // For count 5, any int reserves 5 + 11 = 16, whatever its actual digit count.
        expandCapacity(count + MAX_INT_SIZE, self, v);
    }

    @KeepClassMember
    public static void ensureCapacity(long l, Object self, char[] v, int count) {
        expandCapacity(count + MAX_LONG_SIZE, self, v);
    }

    @KeepClassMember
    public static void ensureCapacity(float f, Object self, char[] v, int count) {
        expandCapacity(count + MAX_FLOAT_SIZE, self, v);
    }

    @KeepClassMember
    public static void ensureCapacity(double d, Object self, char[] v, int count) {
        expandCapacity(count + MAX_DOUBLE_SIZE, self, v);
    }

    @KeepClassMember
    public static void ensureCapacity(int index, String str, Object self, char[] v, int count) {
        // An insert index runs from 0 to count inclusive, count meaning the end; a valid insert
        // needs the same room as an append, so it reuses the append overload.
        if (index >= 0 && index <= count) {
            ensureCapacity(str, self, v, count);
        }
    }

    @KeepClassMember
    public static void ensureCapacity(int index, CharSequence s, Object self, char[] v, int count) {
        if (index >= 0 && index <= count) {
            ensureCapacity(s, self, v, count);
        }
    }

    @KeepClassMember
    public static void ensureCapacity(int index, CharSequence s, int start, int end, Object self, char[] v, int count) {
        if (index >= 0 && index <= count) {
            ensureCapacity(s, start, end, self, v, count);
        }
    }

    @KeepClassMember
    public static void ensureCapacity(int index, char[] str, Object self, char[] v, int count) {
        if (index >= 0 && index <= count) {
            ensureCapacity(str, self, v, count);
        }
    }

    @KeepClassMember
    public static void ensureCapacity(int index, char[] str, int offset, int len, Object self, char[] v, int count) {
        if (index >= 0 && index <= count && offset >= 0 && len > 0 && offset <= str.length - len) {
            ensureCapacity(str, offset, len, self, v, count);
        }
    }

    @KeepClassMember
    public static void ensureCapacity(int index, boolean b, Object self, char[] v, int count) {
        if (index >= 0 && index <= count) {
            ensureCapacity(b, self, v, count);
        }
    }

    @KeepClassMember
    public static void ensureCapacity(int index, char c, Object self, char[] v, int count) {
        if (index >= 0 && index <= count) {
            ensureCapacity(c, self, v, count);
        }
    }

    @KeepClassMember
    public static void ensureCapacity(int index, int i, Object self, char[] v, int count) {
        if (index >= 0 && index <= count) {
            ensureCapacity(i, self, v, count);
        }
    }

    @KeepClassMember
    public static void ensureCapacity(int index, long l, Object self, char[] v, int count) {
        if (index >= 0 && index <= count) {
            ensureCapacity(l, self, v, count);
        }
    }

    @KeepClassMember
    public static void ensureCapacity(int index, float f, Object self, char[] v, int count) {
        if (index >= 0 && index <= count) {
            ensureCapacity(f, self, v, count);
        }
    }

    @KeepClassMember
    public static void ensureCapacity(int index, double d, Object self, char[] v, int count) {
        if (index >= 0 && index <= count) {
            ensureCapacity(d, self, v, count);
        }
    }

    @KeepClassMember
    public static void trimToSize(Object self) {
        // Forwarded unconditionally; there is no mask or size test here.
        impl.trimToSizeImpl(self);
    }

    // Abstract methods

    protected abstract void expandCapacityImpl(Object self, char[] v, int minimumCapacity);

    @InvokeHookFor(method = "java/lang/Object.toString()Ljava/lang/String;")
    public static String toString(Object object) {
        return impl.toStringImpl(object);
    }

    protected abstract void trimToSizeImpl(Object self);

    @InvokeHookFor(method = "java/io/Serializable.toString()Ljava/lang/String;")
    public static String toString_Serializable(Object object) {
        return toString(object);
    }

    protected abstract String toStringImpl(Object anObject);

    @InvokeHookFor(method = "java/lang/Comparable.toString()Ljava/lang/String;")
    public static String toString_Comparable(Object object) {
        return toString(object);
    }

    @InvokeHookFor(method = "java/lang/CharSequence.toString()Ljava/lang/String;")
    public static String toString_CharSequence(CharSequence object) {
        return toString(object);
    }

    @InvokeHookFor(method = "java/lang/Appendable.toString()Ljava/lang/String;")
    public static String toString_Appendable(Appendable object) {
        return toString(object);
    }

    @InvokeHookFor(method = "java/lang/Appendable.append(C)Ljava/lang/Appendable;")
    public static Appendable Appendable_append(Appendable apl, char c) throws IOException {
        // Note how we need to manually implement the various appendable implementations to wrap the returned value

        Class<?> clazz = apl.getClass();
        // StringBuilder and StringBuffer go to the fast trampolines for append; any other
        // Appendable falls back to its own append. A null apl fails at getClass with
        // NullPointerException.
        if (STRING_BUILDER_CLASS == clazz) {
            return FastStringBuilderTrampoline.append_char((StringBuilder)apl, c);
        } else if (STRING_BUFFER_CLASS == clazz) {
            return FastStringBufferTrampoline.append_char((StringBuffer)apl, c);
        } else {
            return apl.append(c);
        }
    }

    @InvokeHookFor(method = "java/lang/Appendable.append(Ljava/lang/CharSequence;II)Ljava/lang/Appendable;")
    public static Appendable Appendable_append(Appendable apl, CharSequence cl, int start, int end) throws IOException {
        // Note how we need to manually implement the various appendable implementations to wrap the returned value

        Class<?> clazz = apl.getClass();
        // Same exact-class routing as the single-char append, passing the range through unchanged.
        if (STRING_BUILDER_CLASS == clazz) {
            return FastStringBuilderTrampoline.append_CharSequence((StringBuilder)apl, cl, start, end);
        } else if (STRING_BUFFER_CLASS == clazz) {
            return FastStringBufferTrampoline.append_CharSequence((StringBuffer)apl, cl, start, end);
        } else {
            return apl.append(cl, start, end);
        }
    }

    @InvokeHookFor(method = "java/lang/Appendable.append(Ljava/lang/CharSequence;)Ljava/lang/Appendable;")
    public static Appendable Appendable_append(Appendable apl, CharSequence cl) throws IOException {
        // Note how we need to manually implement the various appendable implementations to wrap the returned value

        Class<?> clazz = apl.getClass();
        if (STRING_BUILDER_CLASS == clazz) {
            return FastStringBuilderTrampoline.append_CharSequence((StringBuilder)apl, cl);
        } else if (STRING_BUFFER_CLASS == clazz) {
            return FastStringBufferTrampoline.append_CharSequence((StringBuffer)apl, cl);
        } else {
            return apl.append(cl);
        }
    }

    @InvokeHookFor(method = "java/lang/CharSequence.subSequence(II)Ljava/lang/CharSequence;")
    public static CharSequence CharSequence_subSequence(CharSequence cl, int start, int end) {
        // Note how we need to manually implement the various CharSequence implementations to wrap this value

        Class<?> clazz = cl.getClass();
        // String is included here, unlike the append routing, because it is a CharSequence but not
        // an Appendable; other types use their own subSequence.
        if (STRING_CLASS == clazz) {
            return FastStringTrampoline.subSequence((String)cl, start, end);
        } else if (STRING_BUILDER_CLASS == clazz) {
            return FastStringBuilderTrampoline.subSequence((StringBuilder)cl, start, end);
        } else if (STRING_BUFFER_CLASS == clazz) {
            return FastStringBufferTrampoline.subSequence((StringBuffer)cl, start, end);
        } else {
            return cl.subSequence(start, end);
        }
    }

    private static boolean hasByteElementMask(byte[] v) {
        int length = v.length;
        // Byte arrays reserve four trailing bytes; fewer than 4 means unmarked, and for length 20
        // the byte at index 16 is tested.
        return length >= 4 && (v[length - 4] & BYTE_ELEMENT_MASK) == BYTE_ELEMENT_MASK;
    }

    @KeepClassMember
    public static void expandCapacity(int capacity, Object self, byte[] v, byte coder) {
        // The coder is used as a shift: 0 leaves byte counts as they are and 1 halves them, so
        // sizes are compared in characters. With v.length 20 and coder 1, the array holds 10,
        // minus 4 >> 1 = 2 reserved, leaving 8 usable; a capacity of 9 gives 9 - 10 + 2 = 1 and
        // calls the implementation if the array is marked. With coder 0, the same array leaves 16
        // usable.
        if (capacity > 0 && capacity - (v.length >> coder) + (4 >> coder) > 0 && hasByteElementMask(v)) {
            impl.expandCapacityImpl(self, v, coder, capacity);
        }
    }

    @KeepClassMember
    public static void ensureCapacity(String str, Object self, byte[] v, int count, byte coder) {
        // Same capacity arithmetic as the char[] family; only the final test differs, through the
        // coder.
        expandCapacity(count + stringLength(str), self, v, coder);
    }

    @KeepClassMember
    public static void ensureCapacity(CharSequence s, Object self, byte[] v, int count, byte coder) {
        expandCapacity(count + stringLength(s), self, v, coder);
    }

    @KeepClassMember
    public static void ensureCapacity(CharSequence s, int start, int end, Object self, byte[] v, int count, byte coder) {
        if (start >= 0 && start < end && end <= stringLength(s)) {
            expandCapacity(count + (end - start), self, v, coder);
        }
    }

    @KeepClassMember
    public static void ensureCapacity(char[] str, Object self, byte[] v, int count, byte coder) {
        if (str != null) {
            expandCapacity(count + str.length, self, v, coder);
        }
    }

    @KeepClassMember
    public static void ensureCapacity(char[] str, int offset, int len, Object self, byte[] v, int count, byte coder) {
        if (str != null && offset >= 0 && len > 0 && offset + len <= str.length) {
            expandCapacity(count + len, self, v, coder);
        }
    }

    @KeepClassMember
    public static void ensureCapacity(boolean b, Object self, byte[] v, int count, byte coder) {
        expandCapacity(count + MAX_BOOLEAN_SIZE, self, v, coder);
    }

    @KeepClassMember
    public static void ensureCapacity(char c, Object self, byte[] v, int count, byte coder) {
        expandCapacity(count + 1, self, v, coder);
    }

    @KeepClassMember
    public static void ensureCapacity(int i, Object self, byte[] v, int count, byte coder) {
        expandCapacity(count + MAX_INT_SIZE, self, v, coder);
    }

    @KeepClassMember
    public static void ensureCapacity(long l, Object self, byte[] v, int count, byte coder) {
        expandCapacity(count + MAX_LONG_SIZE, self, v, coder);
    }

    @KeepClassMember
    public static void ensureCapacity(float f, Object self, byte[] v, int count, byte coder) {
        expandCapacity(count + MAX_FLOAT_SIZE, self, v, coder);
    }

    @KeepClassMember
    public static void ensureCapacity(double d, Object self, byte[] v, int count, byte coder) {
        expandCapacity(count + MAX_DOUBLE_SIZE, self, v, coder);
    }

    @KeepClassMember
    public static void ensureCapacity(int index, String str, Object self, byte[] v, int count, byte coder) {
        if (index >= 0 && index <= count) {
            ensureCapacity(str, self, v, count, coder);
        }
    }

    @KeepClassMember
    public static void ensureCapacity(int index, CharSequence s, Object self, byte[] v, int count, byte coder) {
        if (index >= 0 && index <= count) {
            ensureCapacity(s, self, v, count, coder);
        }
    }

    @KeepClassMember
    public static void ensureCapacity(int index, CharSequence s, int start, int end, Object self, byte[] v, int count, byte coder) {
        if (index >= 0 && index <= count) {
            ensureCapacity(s, start, end, self, v, count, coder);
        }
    }

    @KeepClassMember
    public static void ensureCapacity(int index, char[] str, Object self, byte[] v, int count, byte coder) {
        if (index >= 0 && index <= count) {
            ensureCapacity(str, self, v, count, coder);
        }
    }

    @KeepClassMember
    public static void ensureCapacity(int index, char[] str, int offset, int len, Object self, byte[] v, int count, byte coder) {
        if (index >= 0 && index <= count && offset >= 0 && len > 0 && offset <= str.length - len) {
            ensureCapacity(str, offset, len, self, v, count, coder);
        }
    }

    @KeepClassMember
    public static void ensureCapacity(int index, boolean b, Object self, byte[] v, int count, byte coder) {
        if (index >= 0 && index <= count) {
            ensureCapacity(b, self, v, count, coder);
        }
    }

    @KeepClassMember
    public static void ensureCapacity(int index, char c, Object self, byte[] v, int count, byte coder) {
        if (index >= 0 && index <= count) {
            ensureCapacity(c, self, v, count, coder);
        }
    }

    @KeepClassMember
    public static void ensureCapacity(int index, int i, Object self, byte[] v, int count, byte coder) {
        if (index >= 0 && index <= count) {
            ensureCapacity(i, self, v, count, coder);
        }
    }

    @KeepClassMember
    public static void ensureCapacity(int index, long l, Object self, byte[] v, int count, byte coder) {
        if (index >= 0 && index <= count) {
            ensureCapacity(l, self, v, count, coder);
        }
    }

    @KeepClassMember
    public static void ensureCapacity(int index, float f, Object self, byte[] v, int count, byte coder) {
        if (index >= 0 && index <= count) {
            ensureCapacity(f, self, v, count, coder);
        }
    }

    @KeepClassMember
    public static void ensureCapacity(int index, double d, Object self, byte[] v, int count, byte coder) {
        if (index >= 0 && index <= count) {
            ensureCapacity(d, self, v, count, coder);
        }
    }

    @KeepClassMember
    public static byte[] inflate(Object self, byte[] v, byte[] value, int len) {
        // Carries the four trailing bytes of value over to the end of v when len stays clear of
        // them, then returns v. With value.length 20 and len 16, the condition holds and
        // value[16..19] are copied; with len 17, nothing is copied. v needs at least four elements
        // once the condition holds.
        int length = value.length;
        if (len <= length - 4) {
            int length0 = v.length;
            v[length0 - 4] = value[length - 4];
            v[length0 - 3] = value[length - 3];
            v[length0 - 2] = value[length - 2];
            v[length0 - 1] = value[length - 1];
        }
        return v;
    }

    // Abstract methods

    protected abstract void expandCapacityImpl(Object self, byte[] v, byte coder, int minimumCapacity);

    protected abstract void clearTaintData(String v);

    protected abstract boolean isTainted(String v);

    protected abstract boolean isTainted(StringBuilder v);

    protected abstract boolean isTainted(StringBuffer v);

    /**
     * The single-argument isNotTainted overloads are what StringConstructorTrampoline calls before
     * forwarding; the rest of these abstract methods are for the subclass to define.
     */
    protected abstract boolean isNotTainted(String v);

    protected abstract boolean isNotTainted(StringBuilder v);

    protected abstract boolean isNotTainted(StringBuffer v);

    protected abstract boolean isNotTainted(String first, String second);

    protected abstract boolean isNotTainted(String first, StringBuilder second);

    protected abstract boolean isNotTainted(String first, StringBuffer second);

    protected abstract boolean isNotTainted(StringBuilder first, StringBuffer second);

    protected abstract boolean isNotTainted(StringBuilder first, StringBuilder second);

    protected abstract boolean isNotTainted(StringBuffer first, StringBuffer second);

    protected abstract void testEquals(String v, String anObject);

    protected abstract void testEquals(CharSequence v, CharSequence anObject);

    protected abstract void testEquals(String[] v, String[] anObject);

    protected abstract void testEquals(StringBuffer v, StringBuffer anObject);

    protected abstract void testEquals(StringBuilder v, StringBuilder anObject);

    protected abstract void testEquals(StringBuffer v, String anObject);

    protected abstract void testEquals(StringBuilder v, String anObject);
}
