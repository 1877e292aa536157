/*
 * Installs string taint tracking into the running JVM by redefining String, StringBuilder,
 * StringBuffer and AbstractStringBuilder. ASM visitors rewrite their bytecode so that hashCode,
 * append/insert, capacity growth, trimToSize and inflate call static methods on TaintTrampoline.
 * This class overrides that class's protected hooks, and the hook bodies here edit the JRE
 * objects' fields directly through field offsets. They keep a fixed tail of taint elements at the
 * end of each builder's backing array: 2 chars or 4 bytes. initialize picks a subclass, which
 * builds the visitor. The constructor then warms up the hooks, registers itself as a transformer,
 * redefines the classes and runs self tests that stop startup through selfTestFailed.
 */
package valvirel.core.tainting;

import static valvirel.core.config.Flag.getBoolean;
import static valvirel.core.tainting.TaintDebugger.testExpansion;
import static valvirel.core.utils.ArraysUtils.copyOf;
import static valvirel.core.utils.ClassLoaderUtils.getJREClassFile;
import static valvirel.core.utils.ReflectionUtils.getDeclaringField;
import static valvirel.core.utils.ReflectionUtils.getDeclaringFieldOrFail;
import static valvirel.core.utils.StringUtils.CHAR_CODED_STRING_BUFFER;
import static valvirel.core.utils.StringUtils.CHAR_CODED_STRING_BUILDER;
import static valvirel.core.utils.StringUtils.STRING_BUFFER_CAPACITY_OFFSET;
import static valvirel.core.utils.StringUtils.STRING_BUFFER_COUNT_OFFSET;
import static valvirel.core.utils.StringUtils.STRING_BUFFER_VALUE_OFFSET;
import static valvirel.core.utils.StringUtils.STRING_BUILDER_CAPACITY_OFFSET;
import static valvirel.core.utils.StringUtils.STRING_BUILDER_COUNT_OFFSET;
import static valvirel.core.utils.StringUtils.STRING_BUILDER_VALUE_OFFSET;
import static valvirel.core.utils.StringUtils.STRING_COUNT_OFFSET;
import static valvirel.core.utils.StringUtils.STRING_HASH_OFFSET;
import static valvirel.core.utils.StringUtils.STRING_OFFSET_OFFSET;
import static valvirel.core.utils.StringUtils.STRING_VALUE_OFFSET;
import static valvirel.core.utils.StringUtils.getByteValue;
import static valvirel.core.utils.StringUtils.getCoder;
import static valvirel.core.utils.StringUtils.getUtf16Char;
import static valvirel.core.utils.StringUtils.isLatin1Coded;
import static valvirel.core.utils.StringUtils.isUtf16Coded;
import static valvirel.core.utils.UnsafeUtils.ensureClassesInitialized;
import static valvirel.core.utils.UnsafeUtils.getInt;
import static valvirel.core.utils.UnsafeUtils.getObject;
import static valvirel.core.utils.UnsafeUtils.putInt;
import static valvirel.core.utils.UnsafeUtils.putObject;

import java.lang.instrument.ClassDefinition;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Arrays;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.ConsoleLogger;
import valvirel.core.env.Environment;
import valvirel.core.env.ToStringSupport;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.trampolines.TaintTrampoline;
import valvirel.core.utils.ArraysUtils;
import valvirel.core.utils.MethodAccess;
import valvirel.core.utils.StringUtils;

/**
 * Implementation of the tainted and untainted methods of the {@link TaintTrampoline}.
 */
public abstract class TaintTrampolineImpl extends TaintTrampoline implements ClassFileTransformer {

  /**
   * Computes the String hash code directly from the backing value array.
   */
  static int computeHashCode(final String command) {

    // When the String value field holds a char[] (charHashCode casts it so), the chars are hashed
    // directly. Otherwise the byte[] value is either Latin-1 (one byte per char) or UTF-16 (two
    // bytes per char), and each needs its own way of reading chars.
    if (StringUtils.CHAR_CODED_STRING) {
      return charHashCode(command);
    }

    if (StringUtils.isLatin1Coded(command)) {
      return latin1HashCode(command);
    }

    return utf16HashCode(command);
  }

  /**
   * Hash code of a char[] backed String, honouring the offset and count fields when present.
   */
  private static int charHashCode(final String s) {
    // Uses the same polynomial as String.hashCode. For "ab" the result is 31 * 97 + 98 = 3105.
    int h = 0;
    final char[] value = (char[]) getObject(s, STRING_VALUE_OFFSET);
    final long stringOffset = STRING_OFFSET_OFFSET;
    // A negative offset means the String class has no offset field, so hashing starts at index 0.
    int to = stringOffset < 0 ? 0 : getInt(s, stringOffset);
    final long stringCount = STRING_COUNT_OFFSET;
    // Without a count field the whole array is hashed. With one, hashing stops at offset + count,
    // so shared arrays are only hashed over this string's slice.
    final int end = stringCount < 0 ? value.length : to + getInt(s, stringCount);
    while (to < end) {
      // (h << 5) - h is 31 * h. Int overflow wraps exactly as in String.hashCode, so both give the
      // same value.
      h = (h << 5) - h + value[to++];
    }

    return h;
  }

  /**
   * Hashes every byte of the array as one char.
   */
  private static int latin1HashCode(final String value) {
    final byte[] data = getByteValue(value);
    int h = 0;
    // Masking with 0xff maps bytes 0x80 to 0xff to 128 to 255 instead of negative numbers. A byte
    // of -1 therefore adds 255.
    for (final byte b : data) {
      h = 31 * h + (b & 0xff);
    }
    return h;
  }

  /**
   * UTF-16 holds two bytes per char, so the loop runs over data.length >> 1 chars, with
   * getUtf16Char reading char i. A 6-byte array hashes 3 chars.
   */
  private static int utf16HashCode(final String value) {
    final byte[] data = getByteValue(value);
    int h = 0;
    for (int i = 0, length = data.length >> 1; i < length; i++) {
      h = 31 * h + getUtf16Char(data, i);
    }

    return h;
  }

  /**
   * Computes the hash code and stores it in the String's hash field.
   */
  @Override
  protected final int hashCodeImpl(final String value) {
    // Writes the computed value into the String's own hash field at STRING_HASH_OFFSET before
    // returning it. Later reads of that field then see the cached result.
    final int h;
    putInt(value, STRING_HASH_OFFSET, h = computeHashCode(value));
    return h;
  }

  @Override
  protected final int taintedHashCode(final String value, final int hashCode) {
    // Hands both the string and the given hash code to TaintStore.IMPL, which produces the result.
    return TaintStore.IMPL.hashCode(value, hashCode);
  }

  /**
   * Grows the char[] value while keeping the trailing taint elements at the end of the new array.
   */
  @Override
  protected final void expandCapacityImpl(final Object instance, final char[] value, final int minimumCapacity) {
    // Only in the tainting self-test mode with tainted expansion on: checks that count has not yet
    // run into the tail slots before the array grows.
    if (TEST_TAINTING && USE_TAINTED_STRING_BUILDER_EXPANSION) {
      testCacheIndexValues(instance);
    }

    final int length = value.length;
    // newCapacityChar already includes room for the two tail chars. copyOf carries over the live
    // chars, and anything it pads is default zeros.
    final int newCapacity = newCapacityChar(length, minimumCapacity);
    final char[] copy = copyOf(value, newCapacity);

    // The tail is copied only when the old array is big enough to hold one and the growth adds at
    // least two slots. Otherwise the new tail could land on copied live chars. For example, length
    // 18 and minimum 19 give newCapacity 40, so copy[38] and copy[39] take value[16] and
    // value[17].
    if (length >= TAINTED_CHAR_ELEMENTS && (newCapacity - length) >= TAINTED_CHAR_ELEMENTS) {
      // copy the final 2 chars across between capacity changes.
      copy[newCapacity - TAINTED_CHAR_ELEMENTS] = value[length - TAINTED_CHAR_ELEMENTS];
      copy[newCapacity - TAINTED_CHAR_ELEMENTS + 1] = value[length - TAINTED_CHAR_ELEMENTS + 1];

      if (TEST_TAINTING) {
        // In test mode, TaintDebugger compares the old and grown arrays.
        testExpansion(value, copy);
      }
    }

    // The class is compared exactly, and any other instance is written as a StringBuffer. A
    // capacity offset of Long.MIN_VALUE means the class has no separate capacity field, so only
    // value is replaced.
    if (instance.getClass() == STRING_BUILDER_CLASS) {
      putObject(instance, STRING_BUILDER_VALUE_OFFSET, copy);
      if (STRING_BUILDER_CAPACITY_OFFSET != Long.MIN_VALUE) {
        putInt(instance, STRING_BUILDER_CAPACITY_OFFSET, newCapacity);
      }
    } else {
      putObject(instance, STRING_BUFFER_VALUE_OFFSET, copy);

      if (STRING_BUFFER_CAPACITY_OFFSET != Long.MIN_VALUE) {
        putInt(instance, STRING_BUFFER_CAPACITY_OFFSET, newCapacity);
      }
    }
  }

  /**
   * Doubles the length plus 2 and then adds the two tail chars. If that leaves fewer than two
   * slots above minimumCapacity, it uses minimumCapacity + 2 instead. For example, length 16 and
   * minimum 17 give 32 + 2 + 2 = 36. Length 16 and minimum 100 give 102.
   */
  private static int newCapacityChar(final int length, final int minimumCapacity) {
    // minimum: length + 2 expanded char[] length
    int newCapacity = (length << 1) + 2 + TAINTED_CHAR_ELEMENTS;

    if ((newCapacity - minimumCapacity) < TAINTED_CHAR_ELEMENTS) {
      newCapacity = minimumCapacity + TAINTED_CHAR_ELEMENTS;
    }

    // A non-positive value means the doubling overflowed int. Values above MAX_ARRAY_SIZE also go
    // to hugeCapacityChar.
    if (newCapacity <= 0 || ((MAX_ARRAY_SIZE - newCapacity) < 0)) {
      return hugeCapacityChar(minimumCapacity);
    }

    return newCapacity;
  }

  /**
   * A negative minimumCapacity makes Integer.MAX_VALUE - minimumCapacity overflow to a negative
   * value, which throws OutOfMemoryError.
   */
  private static int hugeCapacityChar(final int minimumCapacity) {
    if ((Integer.MAX_VALUE - minimumCapacity) < 0) { // overflow
      throw new OutOfMemoryError();
    }

    // Returns the larger of minimumCapacity and MAX_ARRAY_SIZE.
    return minimumCapacity > MAX_ARRAY_SIZE ? minimumCapacity : MAX_ARRAY_SIZE;
  }

  /**
   * Works like hugeCapacityChar but in char units. Both limits are shifted right by coder, so
   * UTF-16 (coder 1) halves them: MAX_ARRAY_SIZE >> 1 is 1073741819.
   */
  private static int hugeCapacityByte(final byte coder, final int minimumCapacity) {
    final int maxArraySize = MAX_ARRAY_SIZE >> coder;
    int newCapacity = minimumCapacity;
    if (((Integer.MAX_VALUE >> coder) - newCapacity) < 0) { // overflow
      throw new OutOfMemoryError();
    }

    if (newCapacity > maxArraySize) {
      return newCapacity;
    }

    return maxArraySize;
  }

  /**
   * Works in chars: charLength is bytes >> coder, and the tail offset is 4 >> coder, which is 4
   * chars for Latin-1 and 2 for UTF-16. Either way that is 4 bytes once the caller shifts back.
   * For example, 32 UTF-16 bytes (16 chars) with minimum 17 give 32 + 2 + 2 = 36 chars, which is
   * 72 bytes.
   */
  private static int newCapacityByte(final int length, final byte coder, final int minimumCapacity) {
    final int charLength = length >> coder;
    final int tainted_element_offset = TAINTED_BYTE_ELEMENTS >> coder;

    // minimum: length + 2 expanded char[] length
    int newCapacity = (charLength << 1) + 2 + tainted_element_offset;

    // Guarantees at least the tail's worth of char slots above the requested minimum.
    if ((newCapacity - minimumCapacity) < tainted_element_offset) {
      newCapacity = minimumCapacity + tainted_element_offset;
    }

    // Uses the same overflow and upper-limit test as the char version, with the limit scaled down
    // by coder.
    if (newCapacity <= 0 || ((MAX_ARRAY_SIZE >> coder) - newCapacity) < 0) {
      return hugeCapacityByte(coder, minimumCapacity);
    }

    return (newCapacity);
  }

  /**
   * Grows the byte[] value while keeping the trailing taint elements at the end of the new array.
   */
  @Override
  protected final void expandCapacityImpl(final Object instance, final byte[] value, final byte coder, final int minimumCapacity) {
    if (TEST_TAINTING && USE_TAINTED_STRING_BUILDER_EXPANSION) {
      testCacheIndexValues(instance);
    }

    final int length = value.length;
    // newCapacityByte returns chars, and the shift by coder converts them to a byte length.
    final int newCapacity = newCapacityByte(length, coder, minimumCapacity) << coder;
    final byte[] copy = copyOf(value, newCapacity);

    // Uses the same guard as the char version, counted in bytes. The four tail bytes move from the
    // old array's end to the new array's end.
    if (length >= TAINTED_BYTE_ELEMENTS && (newCapacity - length) >= TAINTED_BYTE_ELEMENTS) {
      // copy the final 4 bytes across between capacity changes.
      copy[newCapacity - TAINTED_BYTE_ELEMENTS] = value[length - TAINTED_BYTE_ELEMENTS];
      copy[newCapacity - TAINTED_BYTE_ELEMENTS + 1] = value[length - TAINTED_BYTE_ELEMENTS + 1];
      copy[newCapacity - TAINTED_BYTE_ELEMENTS + 2] = value[length - TAINTED_BYTE_ELEMENTS + 2];
      copy[newCapacity - TAINTED_BYTE_ELEMENTS + 3] = value[length - TAINTED_BYTE_ELEMENTS + 3];

      if (TEST_TAINTING) {
        testExpansion(value, copy);
      }
    }

    // Byte-coded builders get only their value field replaced here. No capacity field is written.
    if (instance.getClass() == STRING_BUILDER_CLASS) {
      putObject(instance, STRING_BUILDER_VALUE_OFFSET, copy);
    } else {
      putObject(instance, STRING_BUFFER_VALUE_OFFSET, copy);
    }
  }

  /**
   * Replacement for {@code StringBuilder.trimToSize} that keeps the trailing taint elements.
   */
  @Override
  protected final void trimToSizeImpl(final Object instance) {

    // The choice follows whether builder values are char[] or byte[].
    if (StringUtils.CHAR_CODED_STRING_BUILDER) {
      trimToSizeChar(instance);
    } else {
      trimToSizeByte(instance);
    }

  }

  /**
   * Trims only when the array is longer than the live bytes plus the four tail bytes. The new
   * array then keeps the live bytes and moves the tail from the old end. For example, Latin-1 with
   * count 4 and capacity 20 gives required 8, and copy[4..7] take value[16..19].
   */
  private static final void trimToSizeByte(final Object instance) {
    final long valueOffset;
    final long countOffset;
    final byte coder;
    if (instance.getClass() == STRING_BUILDER_CLASS) {
      valueOffset = STRING_BUILDER_VALUE_OFFSET;
      countOffset = STRING_BUILDER_COUNT_OFFSET;
      coder = getCoder((StringBuilder) instance);
    } else {
      valueOffset = STRING_BUFFER_VALUE_OFFSET;
      countOffset = STRING_BUFFER_COUNT_OFFSET;
      coder = getCoder((StringBuffer) instance);
    }

    // count is stored in chars, and shifting by coder gives bytes: 2 per char for UTF-16.
    final int count = getInt(instance, countOffset) << coder;
    final byte[] value = (byte[]) getObject(instance, valueOffset);
    final int required = count + TAINTED_BYTE_ELEMENTS;
    final int capacity = value.length;

    // If the array is already exactly count + 4 bytes, or shorter, nothing is copied and the
    // builder is left as it is.
    if (required < capacity) {
      final byte[] copy = copyOf(value, required);

      // copyOf kept four bytes past count that are not tail data. These writes replace them with
      // the real tail from the old array's end.
      copy[required - TAINTED_BYTE_ELEMENTS] = value[capacity - TAINTED_BYTE_ELEMENTS];
      copy[required - TAINTED_BYTE_ELEMENTS + 1] = value[capacity - TAINTED_BYTE_ELEMENTS + 1];
      copy[required - TAINTED_BYTE_ELEMENTS + 2] = value[capacity - TAINTED_BYTE_ELEMENTS + 2];
      copy[required - TAINTED_BYTE_ELEMENTS + 3] = value[capacity - TAINTED_BYTE_ELEMENTS + 3];
      putObject(instance, valueOffset, copy); // set value
    }
  }

  /**
   * Replacement for {@code StringBuilder.trimToSize} that keeps the trailing taint elements.
   */
  private static final void trimToSizeChar(final Object instance) {
    final long valueOffset;
    final long countOffset;
    final long capacityOffset;
    if (instance.getClass() == STRING_BUILDER_CLASS) {
      valueOffset = STRING_BUILDER_VALUE_OFFSET;
      countOffset = STRING_BUILDER_COUNT_OFFSET;
      capacityOffset = STRING_BUILDER_CAPACITY_OFFSET;
    } else {
      valueOffset = STRING_BUFFER_VALUE_OFFSET;
      countOffset = STRING_BUFFER_COUNT_OFFSET;
      capacityOffset = STRING_BUFFER_CAPACITY_OFFSET;
    }

    // Here count and array length are both in chars, and the tail is two chars. For example, count
    // 4 and capacity 18 give required 6. copy[4] and copy[5] take value[16] and value[17], and the
    // capacity field, if present, becomes 6.
    final int count = getInt(instance, countOffset);
    final char[] value = (char[]) getObject(instance, valueOffset);
    final int required = count + TAINTED_CHAR_ELEMENTS;
    final int capacity = value.length;

    if (required < capacity) {
      final char[] copy = copyOf(value, required);

      copy[required - TAINTED_CHAR_ELEMENTS] = value[capacity - TAINTED_CHAR_ELEMENTS];
      copy[required - TAINTED_CHAR_ELEMENTS + 1] = value[capacity - TAINTED_CHAR_ELEMENTS + 1];
      putObject(instance, valueOffset, copy); // set value

      if (capacityOffset != Long.MIN_VALUE) {
        putInt(instance, capacityOffset, required); // set capacity
      }
    }
  }

  @Override
  protected final String toStringImpl(final Object o) {
    // Formatting is delegated to ToStringSupport.
    return ToStringSupport.toString(o);
  }

  @Override
  protected final void clearTaintData(final String string) {
    // Clearing is delegated to TaintBackend.
    TaintBackend.clearTaintData(string);
  }

  @Override
  protected final boolean isTainted(final String s) {
    // Each isTainted and isNotTainted overload here forwards its arguments unchanged to the
    // TaintBackend method with the same parameter types.
    return TaintBackend.isTainted(s);
  }

  @Override
  protected final boolean isTainted(final StringBuilder sb) {
    return TaintBackend.isTainted(sb);
  }

  @Override
  protected final boolean isTainted(final StringBuffer sb) {
    return TaintBackend.isTainted(sb);
  }

  @Override
  protected final boolean isNotTainted(final String s) {
    return TaintBackend.isNotTainted(s);
  }

  @Override
  protected final boolean isNotTainted(final StringBuilder sb) {
    return TaintBackend.isNotTainted(sb);
  }

  @Override
  protected final boolean isNotTainted(final StringBuffer sb) {
    return TaintBackend.isNotTainted(sb);
  }

  @Override
  protected final boolean isNotTainted(final String s0, final String s1) {
    return TaintBackend.isNotTainted(s0, s1);
  }

  @Override
  protected final boolean isNotTainted(final String s, final StringBuilder sb) {
    return TaintBackend.isNotTainted(s, sb);
  }

  @Override
  protected final boolean isNotTainted(final String s, final StringBuffer sb) {
    return TaintBackend.isNotTainted(s, sb);
  }

  @Override
  protected final boolean isNotTainted(final StringBuilder sb0, final StringBuffer sb1) {
    return TaintBackend.isNotTainted(sb0, sb1);
  }

  @Override
  protected final boolean isNotTainted(final StringBuilder sb0, final StringBuilder sb1) {
    return TaintBackend.isNotTainted(sb0, sb1);
  }

  @Override
  protected final boolean isNotTainted(final StringBuffer sb0, final StringBuffer sb1) {
    return TaintBackend.isNotTainted(sb0, sb1);
  }

  @Override
  protected final void testEquals(final String s0, final String s1) {
    // The testEquals overloads all forward to the matching TaintDebugger.testEquals.
    TaintDebugger.testEquals(s0, s1);
  }

  @Override
  protected final void testEquals(final CharSequence s0, final CharSequence s1) {
    TaintDebugger.testEquals(s0, s1);
  }

  @Override
  protected final void testEquals(final String[] s0, final String[] s1) {
    TaintDebugger.testEquals(s0, s1);
  }

  @Override
  protected final void testEquals(final StringBuffer sb0, final StringBuffer sb1) {
    TaintDebugger.testEquals(sb0, sb1);
  }

  @Override
  protected final void testEquals(final StringBuilder sb0, final StringBuilder sb1) {
    TaintDebugger.testEquals(sb0, sb1);
  }

  @Override
  protected final void testEquals(final StringBuffer sb, final String s) {
    TaintDebugger.testEquals(sb, s);
  }

  @Override
  protected final void testEquals(final StringBuilder sb, final String s) {
    TaintDebugger.testEquals(sb, s);
  }

  /**
   * Sizes of the trailing taint tail: four elements for byte[] values and two for char[] values,
   * which is four bytes in both cases. The capacity, trim and self-check code all rely on these
   * sizes.
   */
  private static final int TAINTED_BYTE_ELEMENTS = 4;
  private static final int TAINTED_CHAR_ELEMENTS = 2;
  /**
   * Upper bound on array length used by the capacity calculations.
   */
  private static final int MAX_ARRAY_SIZE = Integer.MAX_VALUE - 8;
  /**
   * True when the system flag is set or the tainting self test is enabled. The constructor also
   * uses it to pass 0 instead of the 16-bit and 8-bit masks to the superclass.
   */
  private static final boolean USE_TAINTED_STRING_BUILDER_EXPANSION = getBoolean("oceanic.UseTaintedStringBuilderExpansion") || BuiltInSelfTest.TAINTING.isEnabled();

  /**
   * SUPPORTED is set to true inside initialize, before the agent object is built.
   */
  static boolean isSupported() {
    return SUPPORTED;
  }

  /**
   * taintedClasses and slashedNames are parallel arrays. slashedNames[i] is the slash-separated
   * name of taintedClasses[i], and it is filled only when recompileTaintedClasses runs.
   */
  private final Class[] taintedClasses;
  private final String[] slashedNames;
  private static boolean SUPPORTED;

  /**
   * Refuses virtualized environments by throwing before any state changes.
   */
  public static TaintTrampolineImpl initialize(
      final Instrumentation instrumentation) throws Exception {
    // In a virtualized environment SUPPORTED stays false, because the exception comes before the
    // assignment.
    if (Environment.getEnvironment().isVirtualized()) {
      throw new UnsupportedOperationException();
    }

    SUPPORTED = true;

    // make sure the taint tracking classes are initialized before the JRE classes are redefined
    ensureClassesInitialized(TaintStore.class);
    ensureClassesInitialized(TaintBackend.class);
    ensureClassesInitialized(TaintData.class);
    ensureClassesInitialized(ArraysUtils.class);
    ensureClassesInitialized(TaintCache.class);

    // When JREInfo.getHostInfo().isIBM() is true, this builds IBMSecureAgentImpl, whose static
    // initializer rejects string compression. Otherwise it builds OpenJDKSecureAgentImpl, which
    // requires AbstractStringBuilder to exist.
    return JREInfo.getHostInfo().isIBM() ? new IBMSecureAgentImpl(instrumentation) : new OpenJDKSecureAgentImpl(instrumentation);
  }

  TaintTrampolineImpl(final Instrumentation instrumentation,
      final Class... taintedClasses) throws Exception {

    // The 32-bit mask is always passed. The last argument tells the superclass whether the
    // tainting self test is enabled.
    super(TaintStore.MAGIC_32_BIT_MASK, USE_TAINTED_STRING_BUILDER_EXPANSION ? 0 : TaintStore.MAGIC_16_BIT_MASK, USE_TAINTED_STRING_BUILDER_EXPANSION ? 0 : TaintStore.MAGIC_8_BIT_MASK, BuiltInSelfTest.TAINTING.isEnabled());

    this.taintedClasses = taintedClasses;
    this.slashedNames = new String[taintedClasses.length];
    // With no instrumentation or no classes, the object is built without redefining anything.
    if (instrumentation != null && taintedClasses != null && taintedClasses.length > 0) {
      recompileTaintedClasses(instrumentation, taintedClasses);
    }
  }

  /**
   * The order matters. Definitions are built from the JRE class files, the hooks are warmed up,
   * and the transformer is registered before redefineClasses so the redefinition passes through
   * transform. Self tests run last against the rewritten classes. The
   * UnsupportedOperationException thrown by selfTestFailed is caught here and passed to
   * BuiltInSelfTest.TAINTING.fail.
   */
  private void recompileTaintedClasses(final Instrumentation instrumentation,
      final Class... taintedClasses) throws Exception {
    final ClassDefinition[] definitions = new ClassDefinition[taintedClasses.length];
    for (int i = 0; i < definitions.length; i++) {
      final Class clazz = taintedClasses[i];
      this.slashedNames[i] = clazz.getName().replace('.', '/');
      // getJREClassFile supplies the class bytes given to the redefinition, and transform rewrites
      // them.
      definitions[i] = new ClassDefinition(clazz, getJREClassFile(clazz));
    }

    warmupTaintedMethods();
    // in-place recompile the tainted classes
    instrumentation.addTransformer(this);
    instrumentation.redefineClasses(definitions);

    try {
      runSelfTests();
    } catch (final Throwable t) {
      BuiltInSelfTest.TAINTING.fail(t);
    }
  }

  /**
   * Runs each hook once on a fresh 16-char builder before the JRE classes are rewritten. The
   * arrays passed in are new ones, not the builder's own, and expandCapacityImpl installs its
   * grown copy into sb. With length 16 and minimum 16, the char path yields 36 chars.
   */
  private void warmupTaintedMethods() {
    hashCodeImpl("value");
    final StringBuilder sb = new StringBuilder(16);

    if(JREInfo.getHostInfo().isJava9Plus()){
      // On Java 9+ the byte[] overload is used, with coder 1 if the builder is UTF-16 and 0
      // otherwise.
      expandCapacityImpl(sb, new byte[sb.capacity()], (byte)(StringUtils.isUtf16Coded(sb)? 1 : 0), sb.capacity());
    } else {
      expandCapacityImpl(sb, new char[sb.capacity()], sb.capacity());
    }

    trimToSizeImpl(sb);

  }

  /**
   * Matches by class identity against the list given to the constructor.
   */
  public final boolean isTaintedClass(final Class clazz) {
    for (final Class taintedClass : taintedClasses) {
      if (clazz == taintedClass) {
        return true;
      }
    }

    return false;
  }

  public final boolean isTaintedClass(final ClassLoader loader, final String className) {
    for (int i = 0; i < slashedNames.length; i++) {
      // A match needs both the slash-separated name and the same class loader. JRE core classes
      // report a null loader, so only a null loader matches them.
      if (className.equals(slashedNames[i]) && loader == taintedClasses[i].getClassLoader()) {
        return true;
      }
    }

    return false;
  }

  /**
   * Returning null tells the instrumentation the bytes are unchanged. That happens for classes
   * outside the list, for first-time loads where clazz is null, and when rewriting throws; in that
   * last case the failure goes to the self test if it is enabled.
   */
  public byte[] transform(final ClassLoader loader, final String className, final Class clazz, final ProtectionDomain protectionDomain, final byte[] classfileBuffer) {
    if (isTaintedClass(clazz)) {
      try {
        return transform(clazz, classfileBuffer);
      } catch (final Throwable t) {
        BuiltInSelfTest.TAINTING.failIfEnabled(t);
      }
    }

    return null;
  }

  byte[] transform(final Class clazz, final byte[] classfileBuffer) throws Exception {
    // The ClassWriter is built from the reader, so unchanged methods can be copied over. With
    // flags 0, ASM recomputes neither frames nor maximums, which is why the method visitors raise
    // visitMaxs themselves.
    final ClassReader reader = new ClassReader(classfileBuffer);
    final ClassWriter writer = new ClassWriter(reader, 0);
    reader.accept(getClassVisitor(clazz, writer), 0);
    return writer.toByteArray();
  }

  /**
   * Subclasses supply the visitor that rewrites one class, writing into the given writer.
   */
  protected abstract ClassVisitor getClassVisitor(final Class clazz, final ClassWriter writer) throws Exception;

  /**
   * A variant chosen by initialize when the host check reports the isIBM variant. Its static
   * initializer blocks use when string compression is on.
   */
  static final class IBMSecureAgentImpl extends TaintTrampolineImpl {

    static {
      // The private flag is read reflectively from the VM class. Any failure, such as the class or
      // field missing, counts as compression off.
      Boolean stringCompression;
      try {
        final Class vmClass = Class.forName("com.ibm.oti.vm.VM");
        final Field j9Fld = vmClass.getDeclaredField("J9_STRING_COMPRESSION_ENABLED");
        j9Fld.setAccessible(true);
        stringCompression = (Boolean) j9Fld.getBoolean(null);
      } catch (final Throwable t) {
        stringCompression = false;
      }

      // Throwing from the static initializer fails class initialization, so construction in
      // initialize fails too.
      if(stringCompression){
        throw new UnsupportedOperationException("this Java VM has String compression enabled;Please contact the Larkspur Support team for assistance.");
      }
    }

    IBMSecureAgentImpl(final Instrumentation instrumentation) throws Exception {
      super(instrumentation, getTaintedClasses());
    }

    /**
     * The list is String, StringBuilder and StringBuffer, plus AbstractStringBuilder when the
     * bootstrap loader has it. Passing false means it is looked up without being initialized.
     */
    private static Class[] getTaintedClasses() {
      final ArrayList<Class> temp = new ArrayList<Class>();
      temp.add(String.class);
      temp.add(StringBuilder.class);
      temp.add(StringBuffer.class);

      try {
        temp.add(Class.forName("java.lang.AbstractStringBuilder", false, null));
      } catch (final ClassNotFoundException e) {
      }

      return temp.toArray(new Class[temp.size()]);
    }

    @Override
    protected ClassVisitor getClassVisitor(final Class clazz, final ClassWriter writer) throws Exception {
      // This variant uses the same visitor as OpenJDKSecureAgentImpl.
      return new OpenJDKClassVisitor(clazz, writer);
    }
  }

  /**
   * Always passes four classes. Class.forName throws ClassNotFoundException when
   * AbstractStringBuilder is absent, and that fails construction.
   */
  static class OpenJDKSecureAgentImpl extends TaintTrampolineImpl {

    OpenJDKSecureAgentImpl(final Instrumentation instrumentation) throws Exception {
      // AbstractStringBuilder is looked up through the bootstrap loader (null) without being
      // initialized.
      super(instrumentation,
          String.class,
          Class.forName("java.lang.AbstractStringBuilder", false, null),
          StringBuilder.class,
          StringBuffer.class
          );
    }

    @Override
    protected ClassVisitor getClassVisitor(final Class clazz, final ClassWriter writer) throws Exception {
      return new OpenJDKClassVisitor(clazz, writer);
    }
  }

  /**
   * Chooses a method visitor for each method of a redefined class. It refuses to run on Java 9+
   * when strings or builders are char-coded or lack a coder field, because the injected Java 9
   * code reads byte[] value and coder.
   */
  static class OpenJDKClassVisitor extends ClassVisitor {

    final Class clazz;

    OpenJDKClassVisitor(final Class clazz, final ClassVisitor visitor) {
      super(Opcodes.ASM7, visitor);
      this.clazz = clazz;

      // An offset of Long.MIN_VALUE means the field was not found. The check reports to the self
      // test first and then throws.
      if (JREInfo.getHostInfo().isJava9Plus()) {
        if (StringUtils.CHAR_CODED_STRING
            || StringUtils.STRING_CODER_OFFSET == Long.MIN_VALUE
            || StringUtils.CHAR_CODED_STRING_BUILDER
            || StringUtils.STRING_BUILDER_CODER_OFFSET == Long.MIN_VALUE
            || StringUtils.CHAR_CODED_STRING_BUFFER
            || StringUtils.STRING_BUFFER_CODER_OFFSET == Long.MIN_VALUE) {
          BuiltInSelfTest.TAINTING.failIfEnabled("Unsupported string coding");
          throw new UnsupportedOperationException("Unsupported string coding");
        }
      }
    }

    @Override
    public MethodVisitor visitMethod(
        final int access,
            final String name,
            final String desc,
            final String signature,
            final String[] exceptions) {

      MethodVisitor visitor = super.visitMethod(access, name, desc, signature, exceptions);
      final String clazzName = clazz.getName();

      if (clazzName.equals("java.lang.String")) {

        if (name.equals("hashCode") && desc.equals("()I")) {
          visitor = new HashCodeVisitor(visitor);
        } else {
          visitor = new GetFieldHashCodeVisitor(visitor);
        }
      } else if (clazzName.equals("java.lang.AbstractStringBuilder")
          || clazzName.equals("java.lang.StringBuilder")
          || clazzName.equals("java.lang.StringBuffer")) {

        // The branches are tested in order, so a method matching an earlier one is never checked
        // against the later ones. Any (I)V method reaches getExpandCapacityVisitor, which then
        // filters by name. inflate is wrapped only in AbstractStringBuilder.
        if (name.equals("trimToSize") && desc.equals("()V")) {
          visitor = new TrimToSizeVisitor(visitor);
        } else if (name.equals("append") && hasPublicInstanceMethodCode(access)) {
          visitor = getAppendVisitor(visitor, clazz, desc);
        } else if (name.equals("insert") && hasPublicInstanceMethodCode(access)) {
          visitor = getInsertVisitor(visitor, clazz, desc);
        } else if (desc.equals("(I)V")) {
          visitor = getExpandCapacityVisitor(visitor, clazz, name);
        } else if (clazzName.equals("java.lang.AbstractStringBuilder") && name.equals("inflate") && desc.equals("()V")) {
          visitor = new InflateVisitor(visitor, clazz);
        }
      }

      return visitor;
    }
  }

  /**
   * Rewrites String methods so every GETFIELD of String's int hash field becomes INVOKEVIRTUAL
   * hashCode(). Both take the String reference and leave an int, so the operand stack keeps its
   * shape and no max-stack change is needed.
   */
  static class GetFieldHashCodeVisitor extends MethodVisitor {

    private final String hashCodeFieldName;

    GetFieldHashCodeVisitor(final MethodVisitor visitor) {
      super(Opcodes.ASM7, visitor);

      // The field is named hash or, failing that, hashCode. Finding neither throws.
      Field field = getDeclaringField(String.class, "hash");
      if (field == null) {
        field = getDeclaringFieldOrFail(String.class, "hashCode");
      }

      hashCodeFieldName = field.getName();
    }

    @Override
    public void visitFieldInsn(
        final int opcode,
            final String owner,
            final String name,
            final String desc) {

      if ((opcode == Opcodes.GETFIELD)
          && (owner.equals("java/lang/String"))
          && (name.equals(hashCodeFieldName))
          && (desc.equals("I"))) {
        // The call goes to hashCode, which is itself rewritten by HashCodeVisitor, so reads of the
        // cached hash pass through the taint hook.
        super.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/String", "hashCode", "()I", false);
      } else {
        super.visitFieldInsn(opcode, owner, name, desc);
      }
    }
  }

  /** Has code and is an instance method: not abstract, native or static. */
  static boolean hasPublicInstanceMethodCode(final int access) {
    // The injected prologues load this from slot 0 and the arguments from slot 1 on. That layout
    // holds only for non-static methods that have bytecode.
    return (access & Opcodes.ACC_ABSTRACT) == 0
        && (access & Opcodes.ACC_NATIVE) == 0
        && (access & Opcodes.ACC_STATIC) == 0;
  }

  /**
   * Among (I)V methods, only these three names are wrapped. Any other (I)V method keeps the
   * visitor unchanged.
   */
  static MethodVisitor getExpandCapacityVisitor(final MethodVisitor visitor, final Class clazz, final String name) {
    if (name.equals("expandCapacity")
        || name.equals("ensureCapacity")
        || name.equals("ensureCapacityInternal")) {
      return new ExpandCapacityVisitor(visitor, clazz);
    }

    return visitor;
  }

  /**
   * Wraps the insert methods with a tracked argument type in an {@link EnsureCapacityVisitor}.
   */
  static MethodVisitor getInsertVisitor(
      final MethodVisitor visitor, final Class clazz, final String inputDesc) {
    // Matching uses startsWith, so the return type is ignored. Each pattern closes with ')' to fix
    // the exact parameters. For example, "(ILjava/lang/String;)Ljava/lang/StringBuilder;" matches.
    // The leading int offset is also loaded as an input by EnsureCapacityVisitor.
    if (inputDesc.startsWith("(ILjava/lang/String;)")
        || inputDesc.startsWith("(ILjava/lang/String;II)")
        || inputDesc.startsWith("(ILjava/lang/StringBuffer;)")
        || inputDesc.startsWith("(ILjava/lang/StringBuffer;II)")
        || inputDesc.startsWith("(ILjava/lang/StringBuilder;)")
        || inputDesc.startsWith("(ILjava/lang/StringBuilder;II)")
        || inputDesc.startsWith("(ILjava/lang/AbstractStringBuilder;)")
        || inputDesc.startsWith("(ILjava/lang/AbstractStringBuilder;II)")
        || inputDesc.startsWith("(ILjava/lang/CharSequence;)")
        || inputDesc.startsWith("(ILjava/lang/CharSequence;II)")
        || inputDesc.startsWith("(I[C)")
        || inputDesc.startsWith("(I[CII)")
        || inputDesc.startsWith("(IZ)")
        || inputDesc.startsWith("(IC)")
        || inputDesc.startsWith("(II)")
        || inputDesc.startsWith("(IJ)")
        || inputDesc.startsWith("(IF)")
        || inputDesc.startsWith("(ID)")) {

      return new EnsureCapacityVisitor(visitor, clazz, inputDesc);
    }

    return visitor;
  }

  /**
   * Wraps the append methods with a tracked argument type in an {@link EnsureCapacityVisitor}.
   */
  static MethodVisitor getAppendVisitor(
      final MethodVisitor visitor, final Class clazz, final String inputDesc) {
    // Follows the same prefix rule as getInsertVisitor, applied to append without the leading int
    // offset. For example, "(I)" here is append(int).
    if (inputDesc.startsWith("(Ljava/lang/String;)")
        || inputDesc.startsWith("(Ljava/lang/String;II)")
        || inputDesc.startsWith("(Ljava/lang/StringBuffer;)")
        || inputDesc.startsWith("(Ljava/lang/StringBuffer;II)")
        || inputDesc.startsWith("(Ljava/lang/StringBuilder;)")
        || inputDesc.startsWith("(Ljava/lang/StringBuilder;II)")
        || inputDesc.startsWith("(Ljava/lang/AbstractStringBuilder;)")
        || inputDesc.startsWith("(Ljava/lang/AbstractStringBuilder;II)")
        || inputDesc.startsWith("(Ljava/lang/CharSequence;)")
        || inputDesc.startsWith("(Ljava/lang/CharSequence;II)")
        || inputDesc.startsWith("([C)")
        || inputDesc.startsWith("([CII)")
        || inputDesc.startsWith("(Z)")
        || inputDesc.startsWith("(C)")
        || inputDesc.startsWith("(I)")
        || inputDesc.startsWith("(J)")
        || inputDesc.startsWith("(F)")
        || inputDesc.startsWith("(D)")) {

      return new EnsureCapacityVisitor(visitor, clazz, inputDesc);
    }

    return visitor;
  }

  /** Injects a call to {@code TaintTrampoline.ensureCapacity} at the start of the method. */
  static class EnsureCapacityVisitor extends MethodVisitor {

    /**
     * valueClass and countClass name the classes that declare value and count, so the injected
     * GETFIELDs use the right owner. inputDesc replaces builder and buffer types, and String only
     * in its String;II form, with CharSequence. AbstractStringBuilder; is replaced first, so the
     * StringBuilder; pass cannot leave AbstractCharSequence;.
     */
    private final String valueClass;
    private final String countClass;
    private final String inputDesc;

    private int stackSlots;

    EnsureCapacityVisitor(
        final MethodVisitor visitor, final Class clazz, final String desc) {
      super(Opcodes.ASM7, visitor);

      // getDeclaringFieldOrFail throws if the field cannot be found, which fails the visitor's
      // construction.
      this.valueClass =
          getDeclaringFieldOrFail(clazz, "value").getDeclaringClass().getName().replace('.', '/');
      this.countClass =
          getDeclaringFieldOrFail(clazz, "count").getDeclaringClass().getName().replace('.', '/');

      // always use CharSequence as the method input
      this.inputDesc =
          desc.replace("AbstractStringBuilder;", "CharSequence;")
          .replace("StringBuilder;", "CharSequence;")
          .replace("StringBuffer;", "CharSequence;")
          .replace("String;II", "CharSequence;II");
    }

    /**
     * The prologue is placed where the method code begins, so it runs before the original body.
     */
    @Override
    public void visitCode() {
      if (JREInfo.getHostInfo().isJava9Plus()) {
        injectJava9Code();
      } else injectJava8Code();
    }

    /**
     * Pushes every argument, then this, this.value, this.count and this.coder, and calls
     * TaintTrampoline.ensureCapacity. The call consumes all of them and returns void, so the
     * original body starts with an empty stack.
     */
    private void injectJava9Code() {
      visitInputValues();
      super.visitVarInsn(Opcodes.ALOAD, 0);
      super.visitInsn(Opcodes.DUP);
      // ALOAD 0 followed by DUP leaves one this as the Object argument, and the other is consumed
      // by GETFIELD value.
      super.visitFieldInsn(Opcodes.GETFIELD, valueClass, "value", "[B");

      super.visitVarInsn(Opcodes.ALOAD, 0);
      super.visitFieldInsn(Opcodes.GETFIELD, countClass, "count", "I");
      super.visitVarInsn(Opcodes.ALOAD, 0);
      super.visitFieldInsn(Opcodes.GETFIELD, countClass, "coder", "B");

      // For append(String) this builds "(Ljava/lang/String;Ljava/lang/Object;[BIB)V".
      final String args = "(" + getInputDescriptor() + "Ljava/lang/Object;[BIB)V";
      final String klass = TaintTrampoline.class.getName().replace('.', '/');
      super.visitMethodInsn(Opcodes.INVOKESTATIC, klass, "ensureCapacity", args, false);

      // ASM packs the argument size (plus one for an implicit this) above the low two return-size
      // bits. Shifting right by 2 gives that count. For
      // "(Ljava/lang/String;Ljava/lang/Object;[BIB)V" that is 5 + 1 = 6, an upper bound on the
      // prologue's stack use.
      this.stackSlots = Type.getArgumentsAndReturnSizes(args) >> 2;
    }

    /**
     * Works like injectJava9Code for char[]-backed builders, with no coder: the call takes the
     * inputs, this, the char[] value and count.
     */
    private void injectJava8Code() {
      visitInputValues();
      super.visitVarInsn(Opcodes.ALOAD, 0);
      super.visitInsn(Opcodes.DUP);
      super.visitFieldInsn(Opcodes.GETFIELD, valueClass, "value", "[C");

      super.visitVarInsn(Opcodes.ALOAD, 0);
      super.visitFieldInsn(Opcodes.GETFIELD, countClass, "count", "I");

      // For append(String) this builds "(Ljava/lang/String;Ljava/lang/Object;[CI)V".
      final String args = "(" + getInputDescriptor() + "Ljava/lang/Object;[CI)V";
      final String klass = TaintTrampoline.class.getName().replace('.', '/');
      super.visitMethodInsn(Opcodes.INVOKESTATIC, klass, "ensureCapacity", args, false);

      this.stackSlots = Type.getArgumentsAndReturnSizes(args) >> 2;
    }

    /**
     * getOpcode(ILOAD) picks ILOAD, LLOAD, FLOAD, DLOAD or ALOAD to match each type. Long and
     * double take two local slots. For "(IJ)" this emits ILOAD 1 and LLOAD 2. Replacing a type
     * with CharSequence keeps it a reference, so ALOAD still applies.
     */
    protected void visitInputValues() {
      final Type[] args = Type.getArgumentTypes(inputDesc);

      // Slot 0 holds this, so the arguments start at 1.
      int slot = 1;
      for (final Type arg : args) {
        // we need to copy all the input args onto the stack in order to do
        // the virtual processing BEFORE the delegate method is invoked.
        super.visitVarInsn(arg.getOpcode(Opcodes.ILOAD), slot);
        slot += arg.getSize();
      }
    }

    protected String getInputDescriptor() {
      // Returns the text between '(' and the first ')'. For example, "(ILjava/lang/String;)V"
      // gives "ILjava/lang/String;".
      return inputDesc.substring(1, inputDesc.indexOf(')'));
    }

    /**
     * The ClassWriter does not recompute maximums, so the stack limit must cover the injected call
     * as well as the original body.
     */
    @Override
    public void visitMaxs(final int maxStack, final int maxLocals) {
      super.visitMaxs(Math.max(stackSlots, maxStack), maxLocals);
    }
  }

  /** Replaces the trimToSize body with a call to {@code TaintTrampoline.trimToSize}. */
  static class TrimToSizeVisitor extends MethodVisitor {

    /**
     * Emits a whole new body: load this, call TaintTrampoline.trimToSize, return. It closes the
     * method with one stack slot and one local, then sets mv to null. ASM's MethodVisitor forwards
     * nothing when mv is null, so the original instructions are dropped.
     */
    TrimToSizeVisitor(final MethodVisitor visitor) {
      super(Opcodes.ASM7, visitor);
    }

    @Override
    public void visitCode() {
      super.visitVarInsn(Opcodes.ALOAD, 0);
      super.visitMethodInsn(
          Opcodes.INVOKESTATIC,
          TaintTrampoline.class.getName().replace('.', '/'),
          "trimToSize",
          "(Ljava/lang/Object;)V",
          false);
      super.visitInsn(Opcodes.RETURN);
      super.visitMaxs(1, 1);
      super.visitEnd();
      mv = null;
    }
  }

  /**
   * Adds a prologue that calls TaintTrampoline.expandCapacity with the int argument, this, value
   * and, on Java 9+, coder. The original body still runs afterwards.
   */
  static class ExpandCapacityVisitor extends MethodVisitor {

    private final String valueClass;

    ExpandCapacityVisitor(final MethodVisitor visitor, final Class clazz) {
      super(Opcodes.ASM7, visitor);

      // This is the owner of the value field. The Java 9 path also reads coder from it.
      this.valueClass =
          getDeclaringFieldOrFail(clazz, "value").getDeclaringClass().getName().replace('.', '/');
    }

    @Override
    public void visitCode() {
      if (JREInfo.getHostInfo().isJava9Plus()) {
        injectJava9Code();
      } else injectJava8Code();
    }

    /**
     * Peak stack in the Java 9 prologue is int, this, this, then value and coder in place of the
     * two copies of this: four slots. Java 8 needs three. Locals must cover this and the int
     * argument.
     */
    @Override
    public void visitMaxs(final int maxStack, final int maxLocals) {
      super.visitMaxs(Math.max(maxStack, JREInfo.getHostInfo().isJava9Plus() ? 4 : 3), Math.max(maxLocals, 2));
    }

    private void injectJava9Code() {
      super.visitVarInsn(Opcodes.ILOAD, 1);

      super.visitVarInsn(Opcodes.ALOAD, 0);
      super.visitInsn(Opcodes.DUP);
      super.visitFieldInsn(Opcodes.GETFIELD, valueClass, "value", "[B");
      super.visitVarInsn(Opcodes.ALOAD, 0);
      super.visitFieldInsn(Opcodes.GETFIELD, valueClass, "coder", "B");

      super.visitMethodInsn(
          Opcodes.INVOKESTATIC,
          TaintTrampoline.class.getName().replace('.', '/'),
          "expandCapacity",
          "(ILjava/lang/Object;[BB)V",
          false);

    }

    private void injectJava8Code() {

      super.visitVarInsn(Opcodes.ILOAD, 1);

      super.visitVarInsn(Opcodes.ALOAD, 0);
      super.visitInsn(Opcodes.DUP);
      super.visitFieldInsn(Opcodes.GETFIELD, valueClass, "value", "[C");

      super.visitMethodInsn(
          Opcodes.INVOKESTATIC,
          TaintTrampoline.class.getName().replace('.', '/'),
          "expandCapacity",
          "(ILjava/lang/Object;[C)V",
          false);

    }
  }

  /**
   * At every PUTFIELD of the byte[] value, the new array is passed through TaintTrampoline.inflate
   * before being stored. The stack goes from [receiver, new] to [receiver, new, old, count]. The
   * call consumes all four and pushes a result, then ALOAD 0 and SWAP give [this, result] for the
   * original PUTFIELD.
   */
  static class InflateVisitor extends MethodVisitor {

    private String valueClass;

    InflateVisitor(
        final MethodVisitor visitor, final Class clazz) {

      super(Opcodes.ASM7, visitor);
      // Both the value and count reads below use this declaring class.
      valueClass = getDeclaringFieldOrFail(clazz, "value")
          .getDeclaringClass()
          .getName()
          .replace('.', '/');
    }

    @Override
    public void visitFieldInsn(
        final int opcode,
            final String owner,
            final String name,
            final String desc) {

      if ((opcode == Opcodes.PUTFIELD)
          && (owner.equals(valueClass))
          && (name.equals("value"))
          && (desc.equals("[B"))) {
        // pass the receiver, the inflated value, the old value and the count to
        // TaintTrampoline.inflate and store its result in "value" instead
        super.visitVarInsn(Opcodes.ALOAD, 0);
        // The field still holds the old array here, because the store has not happened yet.
        super.visitFieldInsn(Opcodes.GETFIELD, valueClass, "value", "[B");

        super.visitVarInsn(Opcodes.ALOAD, 0);
        super.visitFieldInsn(Opcodes.GETFIELD, valueClass, "count", "I");

        super.visitMethodInsn(
            Opcodes.INVOKESTATIC,
            TaintTrampoline.class.getName().replace('.', '/'),
            "inflate",
            "(Ljava/lang/Object;[B[BI)[B",
            false);
        // The original receiver was consumed as the call's Object argument, so this is pushed
        // again and swapped beneath the result.
        super.visitVarInsn(Opcodes.ALOAD, 0);
        super.visitInsn(Opcodes.SWAP);
      }

      super.visitFieldInsn(opcode, owner, name, desc);
    }

    /**
     * Four slots is the peak of the injected sequence, and the original maximum is kept if it is
     * larger.
     */
    @Override
    public void visitMaxs(final int maxStack, final int maxLocals) {
      // the injected call needs four stack slots
      super.visitMaxs(Math.max(4, maxStack), maxLocals);
    }
  }

  /**
   * Replaces String.hashCode with a body that loads this and this.hash, returns
   * TaintTrampoline.hashCode(String, int), and uses two stack slots and one local. Setting mv to
   * null drops the original instructions.
   */
  static class HashCodeVisitor extends MethodVisitor {

    HashCodeVisitor(final MethodVisitor visitor) {
      super(Opcodes.ASM7, visitor);
    }

    @Override
    public void visitCode() {
      super.visitCode();
      super.visitVarInsn(Opcodes.ALOAD, 0);

      super.visitInsn(Opcodes.DUP);
      // The field is found the same way as in GetFieldHashCodeVisitor: hash first, otherwise
      // hashCode.
      Field hashCodeField = getDeclaringField(String.class, "hash");
      if (hashCodeField == null) {
        hashCodeField = getDeclaringFieldOrFail(String.class, "hashCode");
      }
      super.visitFieldInsn(Opcodes.GETFIELD, "java/lang/String", hashCodeField.getName(), "I");

      super.visitMethodInsn(
          Opcodes.INVOKESTATIC,
          TaintTrampoline.class.getName().replace('.', '/'),
          "hashCode",
          "(Ljava/lang/String;I)I",
          false);
      super.visitInsn(Opcodes.IRETURN);
      super.visitMaxs(2, 1);
      super.visitEnd();
      mv = null;
    }
  }

  private static void selfTestFailed(final String message) {
    // TEST_TAINTING is switched off first, which stops the test hooks in expandCapacityImpl from
    // running again.
    TEST_TAINTING = false;
    BuiltInSelfTest.TAINTING.failIfEnabled(message);
    final String error = "AAMS Agent failed to verify the current JVM configuration, please contact Support for configuration assistance.";
    ConsoleLogger.severe(error);
    // During startup recompileTaintedClasses catches this exception and reports it through
    // BuiltInSelfTest.
    throw new UnsupportedOperationException(error);
  }

  /**
   * The first failure throws, so the later tests are skipped.
   */
  private void runSelfTests() {
    testStringHashCode();
    testStringEquals();
    testExpandCapacity();
    testTrimToSize();
    testStringIntern();
    testStringInflation();
  }

  void testStringIntern() {
    final String string = "value";
    // Computes the literal's hash through the rewritten hashCode before interning.
    string.hashCode();

    // The literal is already in the intern pool, so intern must return the same object with no
    // taint on either reference.
    final String internedStringNoTaint = string.intern();
    if (string != internedStringNoTaint
        || TaintStore.IMPL.isTainted(string)
        || TaintStore.IMPL.isTainted(internedStringNoTaint)) {
      selfTestFailed("unexpected state");
    }

    // Building through a StringBuilder gives a separate String object with equal content, which
    // can carry taint without touching the literal.
    final StringBuilder sb = new StringBuilder();
    sb.append(string);
    final String taintedString = sb.toString();

    final TaintData[] taintData = getTestDataForBootupTests(taintedString.length());
    TaintStore.IMPL.setTaintData(taintedString, taintData, true);

    if (!TaintStore.IMPL.isTainted(taintedString) || internedStringNoTaint == taintedString) {
      selfTestFailed("should not be equal");
    }

    // Interning the tainted copy must return the untainted pooled literal, not the copy.
    final String internedString = taintedString.intern();
    if (internedStringNoTaint != internedString || string != internedString) {
      selfTestFailed("string intern failed");
    }
  }

  void testStringEquals() {
    // Object.toString gives a class name plus hex hash, and copying through a char array makes a
    // distinct String with equal content.
    final String string0 = new Object().toString();
    final String string1 = new String(string0.toCharArray());

    final TaintData[] taintData = getTestDataForBootupTests(string1.length());
    TaintStore.IMPL.setTaintData(string1, taintData, true);

    // Tainting one copy must not change its hash. After that, taint must sit only on string1, and
    // equals must hold in both directions.
    if (string0.hashCode() != string1.hashCode()) {
      selfTestFailed("string tainting failed");
    }

    if (TaintStore.IMPL.isTainted(string0)
        || !TaintStore.IMPL.isTainted(string1)
        || !string0.equals(string1)
        || !string1.equals(string0)) {
      selfTestFailed("string tainting failed");
    }
  }

  /**
   * Every slot holds the same test TaintData instance. Size 0 yields an empty array.
   */
  private TaintData[] getTestDataForBootupTests(final int size) {
    final TaintData data = TaintData.createTestInstance();
    final TaintData[] list = new TaintData[size];
    Arrays.fill(list, data);
    return list;
  }

  /**
   * A null text leaves the builder empty. The sizes 88, 5 and 1 are well above, just above and
   * below the four-char text, so the last case grows before trimming. The euro text forces UTF-16
   * on byte-coded builders.
   */
  void testTrimToSize() {
    testTrimToSizeBuilder(null, 88);
    testTrimToSizeBuilder("test", 88);
    testTrimToSizeBuilder("test", 5);
    testTrimToSizeBuilder("test", 1);
    testTrimToSizeBuilder("\u20ac\u20ac\u20ac\u20ac", 88);
    testTrimToSizeBuilder("\u20ac\u20ac\u20ac\u20ac", 5);
    testTrimToSizeBuilder("\u20ac\u20ac\u20ac\u20ac", 1);

    testTrimToSizeBuffer(null, 88);
    testTrimToSizeBuffer("test", 88);
    testTrimToSizeBuffer("test", 5);
    testTrimToSizeBuffer("test", 1);
    testTrimToSizeBuffer("\u20ac\u20ac\u20ac\u20ac", 88);
    testTrimToSizeBuffer("\u20ac\u20ac\u20ac\u20ac", 5);
    testTrimToSizeBuffer("\u20ac\u20ac\u20ac\u20ac", 1);
  }

  /**
   * After trimming, the capacity must change and the exact same taint array must still be
   * attached. Length must equal capacity minus the tail in chars. For example, "test" with 88 as
   * Latin-1 trims to 8 bytes, capacity 8, length 4. The euro text as UTF-16 trims to 12 bytes,
   * capacity 6, length 4.
   */
  void testTrimToSizeBuilder(final String text, final int size) {
    final StringBuilder sb = new StringBuilder(size);
    final int capacity = sb.capacity();

    final TaintData[] taintData = getTestDataForBootupTests(capacity);
    TaintStore.IMPL.setTaintData(sb, taintData);

    if (text != null) {
      sb.append(text);
    }

    sb.trimToSize();

    if (sb.capacity() == capacity
        || !TaintStore.IMPL.isTainted(sb)
        || TaintStore.IMPL.getTaintData(sb) != taintData) {
      selfTestFailed("trim-to-size testing failed");
    }

    // Char-coded and UTF-16 tails both show as 2 chars of capacity. A Latin-1 tail shows as 4, one
    // byte per char.
    if (CHAR_CODED_STRING_BUFFER) {
      if (sb.length() != (sb.capacity() - 2)) {
        selfTestFailed("char capacity testing failed");
      }
    } else {
      if (isLatin1Coded(sb)) {
        if (sb.length() != (sb.capacity() - 4)) {
          selfTestFailed("latin1 capacity testing failed");
        }
      } else if (isUtf16Coded(sb)) {
        if (sb.length() != (sb.capacity() - 2)) {
          selfTestFailed("utf16 capacity testing failed");
        }
      } else {
        selfTestFailed("could not complete capacity testing");
      }
    }
  }

  /**
   * Runs the same checks as testTrimToSizeBuilder, applied to a StringBuffer.
   */
  void testTrimToSizeBuffer(final String text, final int size) {
    final StringBuffer sb = new StringBuffer(size);
    final int capacity = sb.capacity();

    final TaintData[] taintData = getTestDataForBootupTests(capacity);
    TaintStore.IMPL.setTaintData(sb, taintData);

    if (text != null) {
      sb.append(text);
    }

    sb.trimToSize();

    if (sb.capacity() == capacity
        || !TaintStore.IMPL.isTainted(sb)
        || TaintStore.IMPL.getTaintData(sb) != taintData) {
      selfTestFailed("trim-to-size testing failed");
    }

    if (CHAR_CODED_STRING_BUFFER) {
      if (sb.length() != (sb.capacity() - 2)) {
        selfTestFailed("char capacity testing failed");
      }
    } else {
      if (isLatin1Coded(sb)) {
        if (sb.length() != (sb.capacity() - 4)) {
          selfTestFailed("latin1 capacity testing failed");
        }
      } else if (isUtf16Coded(sb)) {
        if (sb.length() != (sb.capacity() - 2)) {
          selfTestFailed("utf16 capacity testing failed");
        }
      } else {
        selfTestFailed("could not complete capacity testing");
      }
    }
  }

  /**
   * Covers append lengths from 1 to 32 chars, once with a Latin-1 char and once with a char that
   * needs UTF-16.
   */
  void testExpandCapacity() {
    String string = "X";
    for (int i = 0; i < 32; i++) {
      testStringBuilderExpansion(string);
      testStringBufferExpansion(string);
      string = string.concat("X");
    }

    string = "\u20ac";
    for (int i = 0; i < 32; i++) {
      testStringBuilderExpansion(string);
      testStringBufferExpansion(string);
      string = string.concat("\u20ac");
    }
  }

  /**
   * Starts at capacity 8 with eight taint entries and appends until the capacity changes or more
   * than capacity chars are queued. While the capacity is unchanged, the taint array must stay
   * identical.
   */
  void testStringBuilderExpansion(final String value) {
    final StringBuilder sb = new StringBuilder(8);
    final int capacity = sb.capacity();

    final TaintData[] taintData = getTestDataForBootupTests(capacity);
    TaintStore.IMPL.setTaintData(sb, taintData);

    int length;
    // length is added only after a check passes, so on break it holds the char count before the
    // append that caused growth.
    for (length = 0; length < (capacity + 1); length += value.length()) {
      sb.append(value);

      // A capacity change means the expansion hook ran. The loop stops and the checks below
      // confirm the taint survived it.
      if (sb.capacity() != capacity) {
        break;
      } else if (!TaintStore.IMPL.isTainted(sb)) {
        selfTestFailed(
            "string builder is not tainted! Composed of value" + value + " at index " + length);
      } else if (TaintStore.IMPL.getTaintData(sb) != taintData) {
        selfTestFailed(
            "string builder has different taintData! Composed of value"
                + value
                + " at index "
                + length);
      }
    }

    if (!TaintStore.IMPL.isTainted(sb)) {
      selfTestFailed(
          "string builder is not tainted! Composed of value" + value + " at index " + length);
    } else if (TaintStore.IMPL.getTaintData(sb) != taintData) {
      selfTestFailed(
          "string builder has different taintData! Composed of value"
              + value
              + " at index "
              + length);
    } else if (length > (capacity - 2)) {
      // Growth must have happened before the builder held more than capacity - 2 chars.
      selfTestFailed("string builder expansion failed! Composed of value" + value + " at index " + length);
    }
  }

  /**
   * Runs the same expansion checks as testStringBuilderExpansion, applied to a StringBuffer.
   */
  void testStringBufferExpansion(final String value) {
    final StringBuffer sb = new StringBuffer(8);
    final int capacity = sb.capacity();

    final TaintData[] taintData = getTestDataForBootupTests(capacity);
    TaintStore.IMPL.setTaintData(sb, taintData);

    int length;
    for (length = 0; length < (capacity + 1); length += value.length()) {
      sb.append(value);

      if (sb.capacity() != capacity) {
        break;
      } else if (!TaintStore.IMPL.isTainted(sb)) {
        selfTestFailed(
            "string builder is not tainted! Composed of value" + value + " at index " + length);
      } else if (TaintStore.IMPL.getTaintData(sb) != taintData) {
        selfTestFailed(
            "string builder has different taintData! Composed of value"
                + value
                + " at index "
                + length);
      }
    }

    if (!TaintStore.IMPL.isTainted(sb)) {
      selfTestFailed(
          "string builder is not tainted! Composed of value" + value + " at index " + length);
    } else if (TaintStore.IMPL.getTaintData(sb) != taintData) {
      selfTestFailed(
          "string builder has different taintData! Composed of value"
              + value
              + " at index "
              + length);
    } else if (length > (capacity - 2)) {
      selfTestFailed("string builder expansion failed! Composed of value" + value + " at index " + length);
    }
  }

  /**
   * Checks that setting and clearing taint leave the hash of an equal String the same.
   */
  void testStringHashCode() {
    String string = new Object().toString();

    // ensure the hash code and updated hash code are aligned
    int systemHash = string.hashCode();

    // The last argument is true, matching the other String taint calls in the tests.
    TaintStore.IMPL.setTaintData(string, getTestDataForBootupTests(string.length()), true);

    if (!TaintStore.IMPL.isTainted(string)) {
      selfTestFailed("string tainting failed");
    }

    if (systemHash != string.hashCode()) {
      selfTestFailed("hash-code value corruption");
    }

    // Passing null data clears the taint.
    TaintStore.IMPL.setTaintData(string, null, true);

    if (TaintStore.IMPL.isTainted(string)) {
      // This one reports through BuiltInSelfTest directly, not through selfTestFailed.
      BuiltInSelfTest.TAINTING.fail("string tainting failed to clear");
    }

    if (systemHash != string.hashCode()) {
      selfTestFailed("hash-code value corruption");
    }
  }

  /**
   * Only StringBuilder and StringBuffer are accepted. Any other type is reported as a failure.
   */
  static void testCacheIndexValues(final Object obj) {
    if (obj instanceof StringBuilder) {
      testCacheIndexValuesForStringBuilder((StringBuilder) obj);
    } else if (obj instanceof StringBuffer) {
      testCacheIndexValuesForStringBuffer((StringBuffer) obj);
    } else {
      BuiltInSelfTest.TAINTING.fail("Invalid type");
    }
  }

  /**
   * Fails when count reaches into the tail slots. For example, a char-coded value of length 18
   * with a tail of 2 allows count up to 16, and 17 fails.
   */
  private static void testCacheIndexValuesForStringBuilder(final StringBuilder sb) {
    final Object value = getObject(sb, STRING_BUILDER_VALUE_OFFSET);

    final int valueLength = Array.getLength(value);
    final int count = getInt(sb, STRING_BUILDER_COUNT_OFFSET);

    final int length = CHAR_CODED_STRING_BUILDER ? TAINTED_CHAR_ELEMENTS : TAINTED_BYTE_ELEMENTS;

    // Arrays shorter than the tail are not checked.
    if (valueLength >= length && (count > (valueLength - length))) {
      selfTestFailed("expand capacity corruption");
    }
  }

  /**
   * Applies the same tail check to StringBuffer, using the buffer's offsets and coding flag.
   */
  private static void testCacheIndexValuesForStringBuffer(final StringBuffer sb) {
    final Object value = getObject(sb, STRING_BUFFER_VALUE_OFFSET);

    final int valueLength = Array.getLength(value);
    final int count = getInt(sb, STRING_BUFFER_COUNT_OFFSET);

    final int length = CHAR_CODED_STRING_BUFFER ? TAINTED_CHAR_ELEMENTS : TAINTED_BYTE_ELEMENTS;

    if (valueLength >= length && (count > (valueLength - length))) {
      selfTestFailed("expand capacity corruption");
    }
  }

  /**
   * Inflation exists only in Java 9+ compact builders. Earlier JVMs skip the test.
   */
  void testStringInflation() {
    if (!JREInfo.getHostInfo().isJava9Plus()) return;

    // MethodAccess reaches AbstractStringBuilder.inflate directly.
    final MethodAccess access = new MethodAccess<>("java/lang/AbstractStringBuilder.inflate()V");

    // If inflate cannot be reached, the test only warns and returns, without failing startup.
    if (!access.isSupported()) {
      ConsoleLogger.warning("Unable to verify StringBuffer/StringBuilder inflation; please contact Bluefen Support for assistance.");
      return;
    }

    // The digits of the current time are Latin-1, so each builder starts compact and inflate
    // really converts it. Both a presized builder and one made from a String are covered.
    StringBuffer buffer = new StringBuffer(128);
    buffer.append(System.currentTimeMillis());

    testInflation(buffer, access);
    buffer = new StringBuffer(String.valueOf(System.currentTimeMillis()));
    testInflation(buffer, access);

    StringBuilder builder = new StringBuilder(128);
    builder.append(System.currentTimeMillis());
    testInflation(builder, access);

    builder = new StringBuilder(String.valueOf(System.currentTimeMillis()));
    testInflation(builder, access);
  }

  /**
   * Attaches a fresh taint array, calls inflate, then requires UTF-16 coding and the identical
   * taint array afterwards.
   */
  private void testInflation(final CharSequence value, final MethodAccess access) {
    final TaintData[] expectedTaintData = getTestDataForBootupTests(value.length());

    // The check cannot fail, because the helper always returns an array of exactly the requested
    // length.
    if (expectedTaintData == null || expectedTaintData.length < value.length()) {
      selfTestFailed("invalid state");
    }

    if (value instanceof StringBuilder) {
      TaintStore.IMPL.setTaintData((StringBuilder) value, expectedTaintData);
      if (TaintStore.IMPL.getTaintData((StringBuilder) value) != expectedTaintData) selfTestFailed("invalid state");
    } else {
      TaintStore.IMPL.setTaintData((StringBuffer) value, expectedTaintData);
      if (TaintStore.IMPL.getTaintData((StringBuffer) value) != expectedTaintData) selfTestFailed("invalid state");
    }

    // Inflation runs through the rewritten inflate, so the InflateVisitor hook handles the array
    // swap.
    access.invoke(value);

    TaintData[] result;
    if (value instanceof StringBuilder) {
      result = TaintStore.IMPL.getTaintData((StringBuilder)value);
      // After inflate, the builder must report UTF-16 coding.
      if(!isUtf16Coded((StringBuilder)value)) selfTestFailed("inflation failure");
    } else {
      result = TaintStore.IMPL.getTaintData((StringBuffer)value);
      if(!isUtf16Coded((StringBuffer)value)) selfTestFailed("inflation failure");
    }

    // Identity comparison: the taint data must be the same array object, not a copy.
    if(result != expectedTaintData){
      selfTestFailed("StringBuffer/StringBuilder inflation failure");
    }
  }
}
