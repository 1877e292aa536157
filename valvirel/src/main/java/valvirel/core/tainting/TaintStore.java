/*
 * Stores and looks up per-object taint metadata (arrays of TaintData) for String, StringBuilder
 * and StringBuffer, using a storage strategy that fits the running JVM. The static initializer
 * picks one implementation once, wraps it in a checking decorator in test mode, and publishes it
 * as IMPL. Where all three string classes have an extra metadata field, the array (or a cache
 * index) lives in that field. Otherwise a slot number in TaintCache is hidden, under a 12-bit
 * marker, in the String hash field or at the end of a builder's value array. The variants that
 * hide it in the hash report isHashcodeTainted, and callers must then use hashCode to recover the
 * real hash.
 */
package valvirel.core.tainting;

import valvirel.core.config.BuiltInSelfTest;

import static java.lang.Math.min;
import static valvirel.core.config.LogCategory.TAINTING;
import static valvirel.core.config.VMLog.info;
import static valvirel.core.tainting.TaintDebugger.TEST_TAINTING;
import static valvirel.core.tainting.TaintDebugger.TRACE_TAINTING;
import static valvirel.core.tainting.TaintDebugger.testFailed;
import static valvirel.core.tainting.TaintTrampolineImpl.computeHashCode;
import static valvirel.core.utils.ArraysUtils.copyOf;
import static valvirel.core.utils.StringUtils.CHAR_CODED_STRING;
import static valvirel.core.utils.StringUtils.CHAR_CODED_STRING_BUFFER;
import static valvirel.core.utils.StringUtils.CHAR_CODED_STRING_BUILDER;
import static valvirel.core.utils.StringUtils.STRING_BUFFER_COUNT_OFFSET;
import static valvirel.core.utils.StringUtils.STRING_BUFFER_METADATA_OFFSET;
import static valvirel.core.utils.StringUtils.STRING_BUFFER_VALUE_OFFSET;
import static valvirel.core.utils.StringUtils.STRING_BUILDER_COUNT_OFFSET;
import static valvirel.core.utils.StringUtils.STRING_BUILDER_METADATA_OFFSET;
import static valvirel.core.utils.StringUtils.STRING_BUILDER_VALUE_OFFSET;
import static valvirel.core.utils.StringUtils.STRING_HASH_OFFSET;
import static valvirel.core.utils.StringUtils.STRING_METADATA_OFFSET;
import static valvirel.core.utils.StringUtils.isUtf16Coded;
import static valvirel.core.utils.UnsafeUtils.compareAndSwapInt;
import static valvirel.core.utils.UnsafeUtils.getInt;
import static valvirel.core.utils.UnsafeUtils.getObject;
import static valvirel.core.utils.UnsafeUtils.putIntVolatile;
import static valvirel.core.utils.UnsafeUtils.putObject;

@SuppressWarnings("WeakerAccess")
public abstract class TaintStore {

    /**
     * Twelve one bits (4095); shifted into place, they mark a value as a stored cache slot rather
     * than ordinary data.
     */
    private static final int MAGIC_NUMBER = Integer.parseInt("111111111111", 2);

    /**
     * Marker positions: the 32-bit mask is the top 12 bits of an int (0xFFF00000), leaving the low
     * 20 bits for the slot; the 16-bit mask is the top 12 bits of a char (0xFFF0); the 8-bit mask
     * is 0xFF, a byte with every bit set, used to test the first stored byte.
     */
    static final int
        MAGIC_32_BIT_MASK = MAGIC_NUMBER << 20,
        MAGIC_16_BIT_MASK = MAGIC_NUMBER << 4,
        MAGIC_8_BIT_MASK = MAGIC_NUMBER >> 4;

    /**
     * The single store chosen at class initialization; it is assigned exactly once, in the static
     * block below.
     */
    static final TaintStore IMPL;
    static {

        TaintStore store = initStore();

        // In test mode every call goes through TestImpl, which checks each set/get round trip and
        // turns any exception into a test failure.
        if (TEST_TAINTING) {
            store = new TestImpl(store);
        }

        IMPL = store;

        // Tracing warmup runs only after IMPL has been assigned.
        if (TRACE_TAINTING) {
            TaintDebugger.warmupTracing();
        }

    }

    /**
     * Tries strategies in order of preference: a real metadata field on all three string classes,
     * then index hiding via the trampoline. For example, if String has no metadata field but the
     * trampoline is supported and all three classes store byte[] content, the result is
     * NoMetadataByteFieldImpl.
     */
    private static TaintStore initStore() {

        // A negative offset means that class has no metadata field, so all three must be present
        // for this branch.
        if (STRING_METADATA_OFFSET >= 0 && STRING_BUILDER_METADATA_OFFSET >= 0 && STRING_BUFFER_METADATA_OFFSET >= 0) {

            // With the cache on, a String keeps a CachedIndex into TaintCache instead of the array
            // itself.
            if (TaintCache.ENABLED) {
                return new CachedMetadataFieldImpl();
            } else {
                return new MetadataFieldImpl();
            }

        } else if (TaintTrampolineImpl.isSupported()) {

            // Each index-hiding subclass handles only one content encoding, so all three classes
            // must use the same one.
            if (CHAR_CODED_STRING && CHAR_CODED_STRING_BUILDER && CHAR_CODED_STRING_BUFFER) {
                return new NoMetadataCharFieldImpl();
            } else if (!CHAR_CODED_STRING && !CHAR_CODED_STRING_BUILDER && !CHAR_CODED_STRING_BUFFER) {
                return new NoMetadataByteFieldImpl();
            } else {
                // Mixed encodings have no store; if this call returns, control falls through to
                // UnsupportedImpl.
                BuiltInSelfTest.TAINTING.failIfEnabled("mixed char[]/byte[] string types");
            }

        }

        // Fallback when no strategy applies: taint is never recorded, and every query reports
        // untainted.
        return new UnsupportedImpl();

    }

    static final boolean isSupported() {
        return !(IMPL instanceof UnsupportedImpl);
    }

    /**
     * Each construction logs its concrete class, so in test mode both the wrapped store and the
     * TestImpl wrapper are logged.
     */
    protected TaintStore() {
        info(TAINTING, "TaintStore initialized with " + getClass().getName());
    }

    /**
     * True when the object carries a metadata reference or marker that the implementation
     * recognises; the index-hiding stores also require TaintCache to return an entry for the slot.
     */
    abstract boolean isTainted(String x);

    abstract boolean isTainted(StringBuilder x);

    abstract boolean isTainted(StringBuffer x);

    /**
     * Attaches meta to the string, or clears its taint when meta is null. In the hash-based
     * stores, recompute decides whether an existing hash may be overwritten; when it is false, the
     * tagged value is written only into a hash that is still zero.
     */
    abstract void setTaintData(String x, TaintData[] meta, boolean recompute);

    abstract void setTaintData(StringBuilder x, TaintData[] meta);

    abstract void setTaintData(StringBuffer x, TaintData[] meta);

    /**
     * Returns the stored array, or null when untainted; the TestImpl checks compare by identity,
     * so the same array that was set must come back.
     */
    abstract TaintData[] getTaintData(String x);

    abstract TaintData[] getTaintData(StringBuilder x);

    abstract TaintData[] getTaintData(StringBuffer x);

    /**
     * Given the raw value of a String's hash field, returns the hash the string should report;
     * stores that keep no slot in that field return it unchanged.
     */
    abstract int hashCode(String x, int hash);

    /**
     * True when the String hash field may hold a marker and slot instead of a real hash, so the
     * value must be passed through hashCode(String, int).
     */
    abstract boolean isHashcodeTainted();

    /**
     * No-op store: sets are ignored, gets return null, and hashes pass through unchanged.
     */
    static final class UnsupportedImpl extends TaintStore {

        @Override
        final boolean isHashcodeTainted() {
            return false;
        }

        @Override
        final int hashCode(String x, int hash) {
            return hash;
        }

        @Override
        final boolean isTainted(String x) {
            return false;
        }

        @Override
        final boolean isTainted(StringBuilder x) {
            return false;
        }

        @Override
        final boolean isTainted(StringBuffer x) {
            return false;
        }

        @Override
        final void setTaintData(String x, TaintData[] meta, boolean recompute) {

        }

        @Override
        final void setTaintData(StringBuilder x, TaintData[] meta) {

        }

        @Override
        final void setTaintData(StringBuffer x, TaintData[] meta) {

        }

        @Override
        final TaintData[] getTaintData(String x) {
            return null;
        }

        @Override
        final TaintData[] getTaintData(StringBuilder x) {
            return null;
        }

        @Override
        final TaintData[] getTaintData(StringBuffer x) {
            return null;
        }

    }

    /**
     * Keeps the TaintData array directly in an extra reference field of each string class,
     * accessed through Unsafe at the known offsets; the hash field is never touched.
     */
    static final class MetadataFieldImpl extends TaintStore {

        @Override
        final boolean isHashcodeTainted() {
            return false;
        }

        @Override
        final int hashCode(String x, int hash) {
            return hash;
        }

        @Override
        final boolean isTainted(String str) {
            return getObject(str, STRING_METADATA_OFFSET) != null;
        }

        @Override
        final boolean isTainted(StringBuilder str) {
            return getObject(str, STRING_BUILDER_METADATA_OFFSET) != null;
        }

        @Override
        final boolean isTainted(StringBuffer str) {
            return getObject(str, STRING_BUFFER_METADATA_OFFSET) != null;
        }

        @Override
        final void setTaintData(String str, TaintData[] meta, boolean recompute) {
            // A null meta clears the field, after which isTainted reports false.
            putObject(str, STRING_METADATA_OFFSET, meta);
        }

        @Override
        final void setTaintData(StringBuilder str, TaintData[] meta) {
            putObject(str, STRING_BUILDER_METADATA_OFFSET, meta);
        }

        @Override
        final void setTaintData(StringBuffer str, TaintData[] meta) {
            putObject(str, STRING_BUFFER_METADATA_OFFSET, meta);
        }

        @Override
        final TaintData[] getTaintData(String str) {
            return (TaintData[]) getObject(str, STRING_METADATA_OFFSET);
        }

        @Override
        final TaintData[] getTaintData(StringBuilder str) {
            return (TaintData[]) getObject(str, STRING_BUILDER_METADATA_OFFSET);
        }

        @Override
        final TaintData[] getTaintData(StringBuffer str) {
            return (TaintData[]) getObject(str, STRING_BUFFER_METADATA_OFFSET);
        }

    }

    /**
     * Boxed TaintCache slot number that CachedMetadataFieldImpl stores in the String metadata
     * field, so getTaintData can cast the field back to it.
     */
    static final class CachedIndex {

        final int index;

        CachedIndex(int index) {
            this.index = index;
        }

    }

    /**
     * Like MetadataFieldImpl, except that a String's field holds a CachedIndex into TaintCache,
     * while builders and buffers still hold the array directly. isTainted checks only that the
     * field is non-null, whereas getTaintData also needs TaintCache.get to return an entry.
     */
    static final class CachedMetadataFieldImpl extends TaintStore {

        @Override
        final boolean isHashcodeTainted() {
            return false;
        }

        @Override
        final int hashCode(String x, int hash) {
            return hash;
        }

        @Override
        final boolean isTainted(String str) {
            return getObject(str, STRING_METADATA_OFFSET) != null;
        }

        @Override
        final boolean isTainted(StringBuilder str) {
            return getObject(str, STRING_BUILDER_METADATA_OFFSET) != null;
        }

        @Override
        final boolean isTainted(StringBuffer str) {
            return getObject(str, STRING_BUFFER_METADATA_OFFSET) != null;
        }

        /**
         * Registers the array with TaintCache under the given object and boxes the returned slot;
         * a null array yields null, so the field is cleared.
         */
        private static CachedIndex toIndex(Object random, TaintData[] taintData) {
            if (taintData != null) {
                return new CachedIndex(TaintCache.add(random, taintData));
            } else {
                return null;
            }
        }

        @Override
        final void setTaintData(String str, TaintData[] meta, boolean recompute) {
            putObject(str, STRING_METADATA_OFFSET, toIndex(str, meta));
        }

        /**
         * Even in the cached variant, builders and buffers keep the array itself.
         */
        @Override
        final void setTaintData(StringBuilder str, TaintData[] meta) {
            putObject(str, STRING_BUILDER_METADATA_OFFSET, meta);
        }

        @Override
        final void setTaintData(StringBuffer str, TaintData[] meta) {
            putObject(str, STRING_BUFFER_METADATA_OFFSET, meta);
        }

        @Override
        final TaintData[] getTaintData(String str) {
            // A null field and a missing cache entry both lead to null.
            CachedIndex index = (CachedIndex) getObject(str, STRING_METADATA_OFFSET);
            if (index != null) {
                TaintCache entry = TaintCache.get(str, index.index);
                if (entry != null) {
                    return entry.metadata;
                }
            }
            return null;
        }

        @Override
        final TaintData[] getTaintData(StringBuilder str) {
            return (TaintData[]) getObject(str, STRING_BUILDER_METADATA_OFFSET);
        }

        @Override
        final TaintData[] getTaintData(StringBuffer str) {
            return (TaintData[]) getObject(str, STRING_BUFFER_METADATA_OFFSET);
        }

    }

    /**
     * For JVMs without a metadata field whose string classes keep content in byte[]. A String's
     * slot goes into its hash field under the marker, and the TaintCache entry keeps the real hash
     * alongside the TaintData. A builder's slot goes into the last four bytes of its value array,
     * past the used count, and the array is grown when those bytes are in use.
     */
    static final class NoMetadataByteFieldImpl extends TaintStore {

        @Override
        final boolean isHashcodeTainted() {
            return true;
        }

        @SuppressWarnings("unused")
        @Override
        final int hashCode(String str, int hash) {

            // Takes the low 20 bits as the slot whether or not the marker is present; for example,
            // a hash field of 0xFFF00007 looks up slot 7. When an entry is found, its recorded
            // hash is returned in place of the tagged value.
            TaintCache entry = TaintCache.get(str, hash & ~MAGIC_32_BIT_MASK);
            if (entry != null) {
                return entry.getHashCode();
            }

            return resetHashCode(str, hash);

        }

        /**
         * Computes the real hash and writes it back only if the field differs, which drops a tag;
         * a field that already holds the correct value is left alone.
         */
        private static int resetHashCode(String str, int hash) {
            int recomputedHash = computeHashCode(str);
            if (recomputedHash != hash) {
                writeHashCode(str, recomputedHash, true);
            }
            return recomputedHash;
        }

        @Override
        final boolean isTainted(String str) {
            // Negative means the hash field lacks the marker, so the string was never tagged or
            // has since been cleared.
            int index = getCacheIndex(str);
            if (index < 0) {
                return false;
            }
            TaintCache entry = TaintCache.get(str, index);
            return entry != null;
        }

        @Override
        final boolean isTainted(StringBuilder str) {
            return isTainted(str, isUtf16Coded(str), STRING_BUILDER_VALUE_OFFSET, STRING_BUILDER_COUNT_OFFSET);
        }

        @Override
        final boolean isTainted(StringBuffer str) {
            return isTainted(str, isUtf16Coded(str), STRING_BUFFER_VALUE_OFFSET, STRING_BUFFER_COUNT_OFFSET);
        }

        private static boolean isTainted(Object str, boolean utf16, long valueOffset, long countOffset) {
            int index = getCacheIndex(str, utf16, valueOffset, countOffset);
            if (index < 0) {
                return false;
            }
            TaintCache entry = TaintCache.get(str, index);
            return entry != null;
        }

        @Override
        final void setTaintData(String str, TaintData[] meta, boolean recompute) {

            if (meta != null) {
                int hash;
                // TaintCache stores meta together with the real hash and returns a slot; OR-ing in
                // the marker turns slot 5 into 0xFFF00005.
                hash = MAGIC_32_BIT_MASK | TaintCache.addWithHashCode(str, meta, computeHashCode(str));
                // With recompute false, the compare-and-swap succeeds only while the hash field is
                // still 0, so a string whose hash was already computed keeps that hash and is not
                // tagged.
                writeHashCode(str, hash, recompute);
            } else {
                clearTaintData(str);
            }

            // Verifies the round trip through IMPL, which in test mode is the TestImpl wrapping
            // this store.
            if (TEST_TAINTING && IMPL.getTaintData(str) != meta) {
                BuiltInSelfTest.TAINTING.fail("Index was not saved and/or restored correctly");
            }

        }

        /**
         * The volatile write always stores the value; the CAS path replaces only an uncomputed
         * hash of zero and leaves any other value as it is.
         */
        private static void writeHashCode(String str, int hash, boolean recompute) {
            if (recompute) {
                putIntVolatile(str, STRING_HASH_OFFSET, hash);
            } else {
                compareAndSwapInt(str, STRING_HASH_OFFSET, 0, hash);
            }
        }

        /**
         * Clears the cache entry if a marker is present, then always writes the real hash, so
         * later reads need no cache lookup.
         */
        @SuppressWarnings("WeakerAccess")
        private static void clearTaintData(String str) {
            int index = getCacheIndex(str);
            if (index >= 0) {
                TaintCache entry = TaintCache.get(str, index);
                if (entry != null) {
                    entry.clear();
                }
            }
            writeHashCode(str, computeHashCode(str), true);
        }

        /**
         * Shared set path for StringBuilder and StringBuffer, where utf16 and the two offsets
         * select the coder and fields. If the array cannot be grown, nothing is stored and the
         * self-test check is skipped.
         */
        private static void setTaintData(Object str, boolean utf16, long valueOffset, long countOffset, TaintData[] meta) {
            if (meta != null) {
                if (!writeChars(str, utf16, valueOffset, countOffset, meta)) {
                    return;
                }
            } else {
                clearTaintData(str, utf16, valueOffset, countOffset);
            }
            if (TEST_TAINTING) {
                testSetTaintData(str, utf16, valueOffset, countOffset, meta);
            }
        }

        private static void testSetTaintData(Object str, boolean utf16, long valueOffset, long countOffset, TaintData[] meta) {
            if (getTaintData(str, utf16, valueOffset, countOffset) != meta) {
                BuiltInSelfTest.TAINTING.fail("Index was not saved and/or restored correctly");
            }
        }

        /**
         * Writes marker|slot big-endian into the last four bytes of the value array. The count
         * field is in chars, so it is doubled for UTF-16 content: 10 UTF-16 chars use 20 bytes, so
         * a 24-byte array (lastCharIndex 20) holds the trailer, while a 22-byte one must grow.
         */
        private static boolean writeChars(Object str, boolean utf16, long valueOffset, long countOffset, TaintData[] taintData) {
            byte[] chars = (byte[]) getObject(str, valueOffset);
            int lastCharIndex = chars.length - 4;
            int count = getInt(str, countOffset);
            if (utf16) {
                // UTF-16 coded content takes two bytes per char
                count <<= 1;
            }
            // Equality is allowed, because the content then ends exactly where the four trailer
            // bytes begin.
            if (count > lastCharIndex) {
                chars = resizeForTaintData(chars, str, valueOffset);
                if (chars != null) {
                    lastCharIndex = chars.length - 4;
                } else {
                    return false;
                }
            }
            // The slot is requested only once room exists, so a failed resize adds no cache entry.
            int taintIndex = TaintCache.add(str, taintData);
            int combinedIndex = MAGIC_32_BIT_MASK | taintIndex;
            // For slot 0x12345 the bytes are FF F1 23 45, and getCacheIndex reads them back in the
            // same order.
            chars[lastCharIndex    ] = (byte) ((combinedIndex >>> 24) & 0xFF);
            chars[lastCharIndex + 1] = (byte) ((combinedIndex >>> 16) & 0xFF);
            chars[lastCharIndex + 2] = (byte) ((combinedIndex >>>  8) & 0xFF);
            chars[lastCharIndex + 3] = (byte) ((combinedIndex >>>  0) & 0xFF);
            return true;
        }

        /**
         * Clears only the cache entry; the trailer bytes stay in the array.
         */
        private static void clearTaintData(Object str, boolean utf16, long valueOffset, long countOffset) {
            int index = getCacheIndex(str, utf16, valueOffset, countOffset);
            if (index >= 0) {
                TaintCache entry = TaintCache.get(str, index);
                if (entry != null) {
                    entry.clear();
                }
            }
        }

        /**
         * Grows by the current length capped at 512, plus the 4 trailer bytes: 16 becomes 36, and
         * 1000 becomes 1516. A non-positive sum means int overflow, and null tells the caller to
         * skip tainting. The new array is installed in the object before it is returned.
         */
        private static byte[] resizeForTaintData(byte[] chars, Object str, long valueOffset) {

            int oldLength = chars.length;
            int newLength = oldLength + min(oldLength, 512) + 4;

            if (newLength > 0) {

                byte[] newChars = copyOf(chars, newLength);

                putObject(str, valueOffset, newChars);

                return newChars;

            } else {

                return null;

            }

        }

        @Override
        final void setTaintData(StringBuilder str, TaintData[] meta) {
            setTaintData(str, isUtf16Coded(str), STRING_BUILDER_VALUE_OFFSET, STRING_BUILDER_COUNT_OFFSET, meta);
        }

        @Override
        final void setTaintData(StringBuffer str, TaintData[] meta) {
            setTaintData(str, isUtf16Coded(str), STRING_BUFFER_VALUE_OFFSET, STRING_BUFFER_COUNT_OFFSET, meta);
        }

        /**
         * Reads the hash field directly; a value counts as tagged only when all of its top 12 bits
         * are set, and its low 20 bits are then the slot.
         */
        private static int getCacheIndex(String str) {

            int hash = getInt(str, STRING_HASH_OFFSET);
            if ((hash & MAGIC_32_BIT_MASK) != MAGIC_32_BIT_MASK) {
                return -1;
            }

            return hash & ~MAGIC_32_BIT_MASK;

        }

        /**
         * Returns -1 when the array has no room past the used bytes for a trailer, or when the
         * first trailer byte is not 0xFF.
         */
        private static int getCacheIndex(Object str, boolean utf16, long valueOffset, long countOffset) {

            byte[] chars = (byte[]) getObject(str, valueOffset);

            int index;

            int count = getInt(str, countOffset);
            if (utf16) {
                count <<= 1;
            }

            if ((index = chars.length - 4) < count) { // no space in array for index store
                return -1;
            }

            // The byte is sign-extended to int, so the test masks with 0xFF; only this first byte
            // is compared with the marker.
            int combinedIndex = chars[index];
            if ((combinedIndex & MAGIC_8_BIT_MASK) != MAGIC_8_BIT_MASK) { // no marker bit for index store
                return -1;
            }

            // Joins bytes 0 and 1, clears the marker bits with ~0xFFF0 (the & applies after the +
            // because of precedence), shifts the remaining 4 bits to bits 16-19 and adds bytes 2
            // and 3. FF F1 23 45 gives 0x10000 + 0x2345 = 0x12345.
            int variableBitMask = ~MAGIC_16_BIT_MASK;
            return ((((combinedIndex & 0xFF) << 8) +
                    (chars[index + 1] & 0xFF) & variableBitMask) << 16)
                        + ((chars[index + 2] & 0xFF) << 8) +
                           (chars[index + 3] & 0xFF);

        }

        @Override
        final TaintData[] getTaintData(String str) {
            int index = getCacheIndex(str);
            if (index < 0) {
                return null;
            }
            TaintCache entry = TaintCache.get(str, index);
            if (entry != null) {
                return entry.metadata;
            }
            return null;
        }

        @Override
        final TaintData[] getTaintData(StringBuilder str) {
            return NoMetadataByteFieldImpl.getTaintData(str, isUtf16Coded(str), STRING_BUILDER_VALUE_OFFSET, STRING_BUILDER_COUNT_OFFSET);
        }

        @Override
        final TaintData[] getTaintData(StringBuffer str) {
            return NoMetadataByteFieldImpl.getTaintData(str, isUtf16Coded(str), STRING_BUFFER_VALUE_OFFSET, STRING_BUFFER_COUNT_OFFSET);
        }

        /**
         * Shared lookup for builders and buffers; a missing trailer and a missing cache entry both
         * yield null.
         */
        private static TaintData[] getTaintData(Object str, boolean utf16, long valueOffset, long countOffset) {
            int index = getCacheIndex(str, utf16, valueOffset, countOffset);
            if (index < 0) {
                return null;
            }
            TaintCache entry = TaintCache.get(str, index);
            if (entry != null) {
                return entry.metadata;
            }
            return null;
        }

    }

    /**
     * The same scheme as the byte variant, for char[]-based content: String uses its hash field in
     * the same way, and builders keep marker|slot in their last two chars, high half first.
     */
    static final class NoMetadataCharFieldImpl extends TaintStore {

        @Override
        final boolean isHashcodeTainted() {
            return true;
        }

        @SuppressWarnings("unused")
        @Override
        final int hashCode(String str, int hash) {

            // The low 20 bits select the slot; on a cache miss the real hash is recomputed and
            // written back.
            TaintCache entry = TaintCache.get(str, hash & ~MAGIC_32_BIT_MASK);
            if (entry != null) {
                return entry.getHashCode();
            }

            return resetHashCode(str, hash);

        }

        private static int resetHashCode(String str, int hash) {
            int recomputedHash = computeHashCode(str);
            if (recomputedHash != hash) {
                writeHashCode(str, recomputedHash, true);
            }
            return recomputedHash;
        }

        @Override
        final boolean isTainted(String str) {
            int index = getCacheIndex(str);
            if (index < 0) {
                return false;
            }
            TaintCache entry = TaintCache.get(str, index);
            return entry != null;
        }

        @Override
        final boolean isTainted(StringBuilder str) {
            return isTainted(str, STRING_BUILDER_VALUE_OFFSET, STRING_BUILDER_COUNT_OFFSET);
        }

        @Override
        final boolean isTainted(StringBuffer str) {
            return isTainted(str, STRING_BUFFER_VALUE_OFFSET, STRING_BUFFER_COUNT_OFFSET);
        }

        private static boolean isTainted(Object str, long valueOffset, long countOffset) {
            int index = getCacheIndex(str, valueOffset, countOffset);
            if (index < 0) {
                return false;
            }
            TaintCache entry = TaintCache.get(str, index);
            return entry != null;
        }

        @Override
        final void setTaintData(String str, TaintData[] meta, boolean recompute) {

            if (meta != null) {
                int hash;
                // Tags the hash field with the marker and the slot that TaintCache returns; the
                // cache entry also keeps the real hash.
                hash = MAGIC_32_BIT_MASK | TaintCache.addWithHashCode(str, meta, computeHashCode(str));
                writeHashCode(str, hash, recompute);
            } else {
                clearTaintData(str);
            }

        }

        /**
         * The CAS path writes only over a hash of zero; recompute forces the write.
         */
        private static void writeHashCode(String str, int hash, boolean recompute) {
            if (recompute) {
                putIntVolatile(str, STRING_HASH_OFFSET, hash);
            } else {
                compareAndSwapInt(str, STRING_HASH_OFFSET, 0, hash);
            }
        }

        /**
         * Clears the entry if tagged, then always restores the real hash.
         */
        @SuppressWarnings("WeakerAccess")
        private static void clearTaintData(String str) {
            int index = getCacheIndex(str);
            if (index >= 0) {
                TaintCache entry = TaintCache.get(str, index);
                if (entry != null) {
                    entry.clear();
                }
            }
            writeHashCode(str, computeHashCode(str), true);
        }

        /**
         * If the array cannot be grown, the method returns before the self-test check.
         */
        private static void setTaintData(Object str, long valueOffset, long countOffset, TaintData[] meta) {
            if (meta != null) {
                if (!writeChars(str, valueOffset, countOffset, meta)) {
                    return;
                }
            } else {
                clearTaintData(str, valueOffset, countOffset);
            }
            if (TEST_TAINTING) {
                testSetTaintData(str, valueOffset, countOffset, meta);
            }
        }

        private static void testSetTaintData(Object str, long valueOffset, long countOffset, TaintData[] meta) {
            if (getTaintData(str, valueOffset, countOffset) != meta) {
                BuiltInSelfTest.TAINTING.fail("Index was not saved and/or restored correctly");
            }
        }

        /**
         * The count field is already in chars here, so no doubling is needed. The trailer takes
         * two chars: count 8 fits in a 10-char array, but a 9-char array forces a resize.
         */
        private static boolean writeChars(Object str, long valueOffset, long countOffset, TaintData[] taintData) {
            char[] chars = (char[]) getObject(str, valueOffset);
            int lastCharIndex = chars.length - 2;
            int count = getInt(str, countOffset);
            if (count > lastCharIndex) {
                chars = resizeForTaintData(chars, str, valueOffset);
                if (chars != null) {
                    lastCharIndex = chars.length - 2;
                } else {
                    return false;
                }
            }
            int taintIndex = TaintCache.add(str, taintData);
            int combinedIndex = MAGIC_32_BIT_MASK | taintIndex;
            // Slot 0x12345 is stored as 0xFFF1 followed by 0x2345.
            chars[lastCharIndex    ] = (char) (combinedIndex >>> 16);
            chars[lastCharIndex + 1] = (char) combinedIndex;
            return true;
        }

        /**
         * Clears only the cache entry; the two trailer chars remain in the array.
         */
        private static void clearTaintData(Object str, long valueOffset, long countOffset) {
            int index = getCacheIndex(str, valueOffset, countOffset);
            if (index >= 0) {
                TaintCache entry = TaintCache.get(str, index);
                if (entry != null) {
                    entry.clear();
                }
            }
        }

        /**
         * Adds min(length, 512) plus the 2 trailer chars, so 16 becomes 34. Overflow to a
         * non-positive length returns null, and the caller then stores nothing.
         */
        private static char[] resizeForTaintData(char[] chars, Object str, long valueOffset) {

            int oldLength = chars.length;
            int newLength = oldLength + min(oldLength, 512) + 2;

            if (newLength > 0) {

                char[] newChars = copyOf(chars, newLength);

                putObject(str, valueOffset, newChars);

                return newChars;

            } else {

                return null;

            }

        }

        @Override
        final void setTaintData(StringBuilder str, TaintData[] meta) {
            setTaintData(str, STRING_BUILDER_VALUE_OFFSET, STRING_BUILDER_COUNT_OFFSET, meta);
        }

        @Override
        final void setTaintData(StringBuffer str, TaintData[] meta) {
            setTaintData(str, STRING_BUFFER_VALUE_OFFSET, STRING_BUFFER_COUNT_OFFSET, meta);
        }

        /**
         * Slot extraction is the same as in the byte variant: the marker is tested in the top 12
         * bits and the slot is taken from the low 20.
         */
        private static int getCacheIndex(String str) {

            int hash = getInt(str, STRING_HASH_OFFSET);
            if ((hash & MAGIC_32_BIT_MASK) != MAGIC_32_BIT_MASK) {
                return -1;
            }

            return hash & ~MAGIC_32_BIT_MASK;

        }

        private static int getCacheIndex(Object str, long valueOffset, long countOffset) {

            char[] chars = (char[]) getObject(str, valueOffset);

            int index;
            char combinedIndex;

            int count = getInt(str, countOffset);

            if ((index = chars.length - 2) < count) { // no space in array for index store
                return -1;
            }

            if (((combinedIndex = chars[index]) & MAGIC_16_BIT_MASK) != MAGIC_16_BIT_MASK) { // no marker bit for index store
                return -1;
            }

            // Drops the 12 marker bits of the high char, moves its 4 remaining bits to bits 16-19,
            // and adds the low char, which as a char is never sign-extended: 0xFFF1 and 0x2345
            // give 0x12345.
            int variableBitMask = ~MAGIC_16_BIT_MASK;
            return ((combinedIndex & variableBitMask) << 16) + chars[index + 1];

        }

        @Override
        final TaintData[] getTaintData(String str) {
            int index = getCacheIndex(str);
            if (index < 0) {
                return null;
            }
            TaintCache entry = TaintCache.get(str, index);
            if (entry != null) {
                return entry.metadata;
            }
            return null;
        }

        @Override
        final TaintData[] getTaintData(StringBuilder str) {
            return NoMetadataCharFieldImpl.getTaintData(str, STRING_BUILDER_VALUE_OFFSET, STRING_BUILDER_COUNT_OFFSET);
        }

        @Override
        final TaintData[] getTaintData(StringBuffer str) {
            return NoMetadataCharFieldImpl.getTaintData(str, STRING_BUFFER_VALUE_OFFSET, STRING_BUFFER_COUNT_OFFSET);
        }

        /**
         * A missing trailer and a missing cache entry both yield null.
         */
        private static TaintData[] getTaintData(Object str, long valueOffset, long countOffset) {
            int index = getCacheIndex(str, valueOffset, countOffset);
            if (index < 0) {
                return null;
            }
            TaintCache entry = TaintCache.get(str, index);
            if (entry != null) {
                return entry.metadata;
            }
            return null;
        }

    }

    /**
     * Decorator used in test mode: it forwards every call to the wrapped store and converts any
     * Throwable through testFailed. After each set it checks that get returns the very same array.
     * The set methods are synchronized on the wrapper, so two sets through it do not interleave
     * with each other's checks.
     */
    static final class TestImpl extends TaintStore {

        final TaintStore taintImpl;

        TestImpl(TaintStore taintImpl) {
            this.taintImpl = taintImpl;
        }

        @Override
        final boolean isHashcodeTainted() {
            try {
                return taintImpl.isHashcodeTainted();
            } catch (Throwable t) {
                throw testFailed(t);
            }
        }

        @Override
        final int hashCode(String x, int hash) {
            try {
                return taintImpl.hashCode(x, hash);
            } catch (Throwable t) {
                throw testFailed(t);
            }
        }

        @Override
        final boolean isTainted(String x) {
            try {
                return taintImpl.isTainted(x);
            } catch (Throwable t) {
                throw testFailed(t);
            }
        }

        @Override
        final boolean isTainted(StringBuilder x) {
            try {
                return taintImpl.isTainted(x);
            } catch (Throwable t) {
                throw testFailed(t);
            }
        }

        @Override
        final boolean isTainted(StringBuffer x) {
            try {
                return taintImpl.isTainted(x);
            } catch (Throwable t) {
                throw testFailed(t);
            }
        }

        @Override
        final synchronized void setTaintData(String str, TaintData[] meta, boolean recompute) {

            try {

                taintImpl.setTaintData(str, meta, recompute);

                // The check runs only when recompute is true, since with false the hash-based
                // stores leave an already computed hash untouched and record no taint.
                if (recompute && taintImpl.getTaintData(str) != meta) {
                    testFailed("get after set does not match");
                }

            } catch (Throwable t) {
                throw testFailed(t);
            }

        }

        @Override
        final synchronized void setTaintData(StringBuilder str, TaintData[] meta) {

            try {

                taintImpl.setTaintData(str, meta);

                // Checks by identity that the builder's stored array is the one just set, or null
                // after a clear.
                if (taintImpl.getTaintData(str) != meta) {
                    testFailed("get after set does not match");
                }

            } catch (Throwable t) {
                throw testFailed(t);
            }

        }

        @Override
        final synchronized void setTaintData(StringBuffer str, TaintData[] meta) {

            try {

                taintImpl.setTaintData(str, meta);

                if (taintImpl.getTaintData(str) != meta) {
                    testFailed("get after set does not match");
                }

            } catch (Throwable t) {
                throw testFailed(t);
            }

        }

        @Override
        final TaintData[] getTaintData(String x) {
            try {
                return taintImpl.getTaintData(x);
            } catch (Throwable t) {
                throw testFailed(t);
            }
        }

        @Override
        final TaintData[] getTaintData(StringBuilder x) {
            try {
                return taintImpl.getTaintData(x);
            } catch (Throwable t) {
                throw testFailed(t);
            }
        }

        @Override
        final TaintData[] getTaintData(StringBuffer x) {
            try {
                return taintImpl.getTaintData(x);
            } catch (Throwable t) {
                throw testFailed(t);
            }
        }

    }

}
