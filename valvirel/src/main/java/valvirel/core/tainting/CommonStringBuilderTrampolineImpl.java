/*
 * Keeps per-character taint records in step with each StringBuilder operation by first running the
 * real StringBuilder call and then adjusting the TaintData array that TaintBackend associates with
 * the builder. Characters brought in from a String, StringBuilder or StringBuffer get the source's
 * taint entries at their new positions. Content with no taint lookup here (primitives, char
 * arrays, arbitrary CharSequences) only resizes or shifts the destination array, so the new slots
 * hold no taint. The static helpers at the bottom do the array work, installing a returned array
 * with setTaintData or else emitting a trace when tracing is on. Read operations such as toString
 * and substring copy a slice of the builder's taint array onto the String they return.
 */
package valvirel.core.tainting;

import valvirel.core.trampolines.FastStringBuilderTrampoline;
import valvirel.core.utils.StringUtils;

public final class CommonStringBuilderTrampolineImpl extends FastStringBuilderTrampoline
{

    public CommonStringBuilderTrampolineImpl()
    {
        // When the implementation returned by getImpl is a TestStringBuilderTrampolineImpl, that
        // object is handed this new instance through its test method.
        if (getImpl() instanceof TestStringBuilderTrampolineImpl) {
            ((TestStringBuilderTrampolineImpl) getImpl()).test(this);
        }
    }

    @Override
    protected StringBuilder append_StringImpl(StringBuilder sb, String str)
    {
        // The length is read before appending, so it is the first destination index of the new
        // characters; e.g. "ab" plus "xyz" gives count 2, and taint from str[0..3) lands at
        // sb[2..5).
        int count = sb.length();
        sb.append(str);
        int length = str.length();
        // An empty source adds no characters, so the taint array is left as is.
        if (length > 0) {
            append(str, 0, sb, count, length);
        }
        return sb;
    }

    @Override
    protected StringBuilder append_StringBufferImpl(StringBuilder sb, StringBuffer sbuf)
    {
        int count = sb.length();
        sb.append(sbuf);
        int length = sbuf.length();
        if (length > 0) {
            append(sbuf, 0, sb, count, length);
        }
        return sb;
    }

    @Override
    protected StringBuilder append_CharSequenceImpl(StringBuilder sb, CharSequence s)
    {
        // No taint is looked up for a general CharSequence, so only the array's size is matched to
        // the builder's possibly grown capacity and the added positions stay untainted.
        sb.append(s);
        resize(sb);
        return sb;
    }

    @Override
    protected StringBuilder append_StringBuilderImpl(StringBuilder sb, StringBuilder str)
    {
        int count = sb.length();
        sb.append(str);
        int length = str.length();
        if (length > 0) {
            append(str, 0, sb, count, length);
        }
        return sb;
    }

    @Override
    protected StringBuilder append_CharSequenceImpl(StringBuilder sb, CharSequence s, int start, int end)
    {
        sb.append(s, start, end);
        int length = end - start;
        if (length > 0) {
            resize(sb);
        }
        return sb;
    }

    @Override
    public StringBuilder append_StringImpl(StringBuilder sb, String str, int offset, int len)
    {
        int count = sb.length();
        sb.append(str, offset, len);
        // The String overload of StringBuilder.append takes its third argument as an end index, so
        // len - offset is the number of characters added; e.g. offset 2 and len 5 append three
        // characters, with taint taken from str[2..5).
        int length = len - offset;
        if (length > 0) {
            append(str, offset, sb, count, length);
        }
        return sb;
    }

    @Override
    public StringBuilder append_StringBuilderImpl(StringBuilder sb, StringBuilder str, int start, int end)
    {
        int count = sb.length();
        sb.append(str, start, end);
        int length = end - start;
        if (length > 0) {
            append(str, start, sb, count, length);
        }
        return sb;
    }

    @Override
    protected StringBuilder append_StringBufferImpl(StringBuilder sb, StringBuffer sbuf, int start, int end)
    {
        int count = sb.length();
        sb.append(sbuf, start, end);
        int length = end - start;
        if (length > 0) {
            append(sbuf, start, sb, count, length);
        }
        return sb;
    }

    @Override
    protected StringBuilder append_charArrayImpl(StringBuilder sb, char[] str)
    {
        sb.append(str);
        int length = str.length;
        if (length > 0) {
            resize(sb);
        }
        return sb;
    }

    @Override
    protected StringBuilder append_charArrayImpl(StringBuilder sb, char[] str, int offset, int len)
    {
        // Here len is a true count, as in StringBuilder.append(char[], int, int), so it is tested
        // directly.
        sb.append(str, offset, len);
        if (len > 0) {
            resize(sb);
        }
        return sb;
    }

    @Override
    protected StringBuilder append_booleanImpl(StringBuilder sb, boolean b)
    {
        sb.append(b);
        resize(sb);
        return sb;
    }

    @Override
    protected StringBuilder append_charImpl(StringBuilder sb, char c)
    {
        sb.append(c);
        resize(sb);
        return sb;
    }

    @Override
    protected StringBuilder append_intImpl(StringBuilder sb, int i)
    {
        sb.append(i);
        resize(sb);
        return sb;
    }

    @Override
    protected StringBuilder append_longImpl(StringBuilder sb, long l)
    {
        sb.append(l);
        resize(sb);
        return sb;
    }

    @Override
    protected StringBuilder append_floatImpl(StringBuilder sb, float f)
    {
        sb.append(f);
        resize(sb);
        return sb;
    }

    @Override
    protected StringBuilder append_doubleImpl(StringBuilder sb, double d)
    {
        sb.append(d);
        resize(sb);
        return sb;
    }

    @Override
    protected StringBuilder appendCodePointImpl(StringBuilder sb, int cp)
    {
        sb.appendCodePoint(cp);
        resize(sb);
        return sb;
    }

    @Override
    protected StringBuilder deleteImpl(StringBuilder sb, int start, int end)
    {
        // The length is taken before deleting because StringBuilder.delete clamps end to the
        // length; the same clamp keeps taint removal to characters that existed, e.g. length 5
        // with delete(3, 10) removes two entries from index 3.
        int count = sb.length();
        sb.delete(start, end);
        if (end > count) {
            end = count;
        }
        int length = end - start;
        if (length > 0) {
            deleteTaintData(sb, start, length);
        }
        return sb;
    }

    @Override
    protected StringBuilder deleteCharAtImpl(StringBuilder sb, int index)
    {
        // An invalid index makes deleteCharAt throw before any taint entry is removed.
        sb.deleteCharAt(index);
        deleteTaintData(sb, index, 1);
        return sb;
    }

    @Override
    protected StringBuilder replace_StringImpl(StringBuilder sb, int start, int end, String str)
    {
        // The old length is needed to know how many characters follow the replaced range once end
        // is clamped to it.
        int count = sb.length();
        sb.replace(start, end, str);
        if (end > count) {
            end = count;
        }
        TaintData[] td = TaintBackend.getTaintData(sb);
        TaintData[] std = TaintBackend.getTaintData(str);
        // Work is done only when the builder or the replacement string carries taint; otherwise
        // there is nothing to move or copy.
        if (td != null || std != null) {
            int capacity = sb.capacity();

            // end2 is where the replacement now ends and left is how many characters followed the
            // old range; e.g. "abcdef".replace(1, 3, "X") gives len 1, end2 2, left 3.
            int len = str.length();
            int end2 = start + len;
            int left = count - end;

            // The trailing entries are moved first, from the old end to end2, before the
            // replacement's entries overwrite the start of the range; in the example, the entries
            // for d, e, f move from 3..5 to 2..4.
            TaintData[] newTd = TaintBackend.copy(td, end, td, end2, left, capacity);

            if (newTd != null) {
                td = newTd;
            }
            // When the replacement is shorter than the removed range, the old tail entries beyond
            // the new content remain; they are cleared from end2 + left up to capacity, which is
            // from index 5 onward in the example.
            if (end2 < end) {
                int start2 = end2 + left;
                TaintBackend.fill(td, start2, capacity - start2, null);
            }
            // The replacement string's entries are copied into start..start+len, so in the example
            // X's entry goes to index 1.
            TaintData[] copiedTd = TaintBackend.copy(std, 0, td, start, len, capacity);
            if (copiedTd != null) {
                newTd = copiedTd;
            }

            // Only a non-null array from either copy is installed; when both return null nothing
            // is installed.
            if (newTd != null) {
                TaintBackend.setTaintData(sb, newTd);
            }
        }
        return sb;
    }

    @Override
    protected StringBuilder insert_charArrayImpl(StringBuilder sb, int index, char[] str, int offset, int len)
    {
        sb.insert(index, str, offset, len);
        // Char arrays carry no taint lookup, so the existing entries are only shifted right by len
        // to open an untainted gap at index.
        if (len > 0) {
            insert(sb, index, len);
        }
        return sb;
    }

    @Override
    protected StringBuilder insert_CharSequenceImpl(StringBuilder sb, int index, CharSequence s)
    {
        // The inserted length is measured from the builder's growth, so it matches what
        // StringBuilder actually inserted, e.g. four characters when s is null and "null" is
        // inserted.
        int l1 = sb.length();
        sb.insert(index, s);
        int length = sb.length() - l1;
        if (length > 0) {
            insert(sb, index, length);
        }
        return sb;
    }

    @Override
    protected StringBuilder insert_StringImpl(StringBuilder sb, int index, String str)
    {
        sb.insert(index, str);
        int length = str.length();
        if (length > 0) {
            // Taint entries from str[0..length) are placed at index after the builder's existing
            // entries from index onward are shifted right.
            insert(str, 0, sb, index, length);
        }
        return sb;
    }

    @Override
    protected StringBuilder insert_StringBuilderImpl(StringBuilder sb, int index, StringBuilder str)
    {
        sb.insert(index, str);
        int length = str.length();
        if (length > 0) {
            insert(str, 0, sb, index, length);
        }
        return sb;
    }

    @Override
    protected StringBuilder insert_StringBufferImpl(StringBuilder sb, int index, StringBuffer str)
    {
        sb.insert(index, str);
        int length = str.length();
        if (length > 0) {
            insert(str, 0, sb, index, length);
        }
        return sb;
    }

    @Override
    protected StringBuilder insert_charArrayImpl(StringBuilder sb, int index, char[] str)
    {
        sb.insert(index, str);
        int length = str.length;
        if (length > 0) {
            insert(sb, index, length);
        }
        return sb;
    }

    @Override
    protected StringBuilder insert_CharSequenceImpl(StringBuilder sb, int index, CharSequence s, int start, int end)
    {
        sb.insert(index, s, start, end);
        int length = end - start;
        if (length > 0) {
            insert(sb, index, length);
        }
        return sb;
    }

    @Override
    protected StringBuilder insert_StringImpl(StringBuilder sb, int index, String str, int offset, int len)
    {
        sb.insert(index, str, offset, len);
        // As with append, the CharSequence form of insert takes its last argument as an end index,
        // so len - offset is the count inserted.
        int length = len - offset;
        if (length > 0) {
            insert(str, offset, sb, index, length);
        }
        return sb;
    }

    @Override
    protected StringBuilder insert_StringBuilderImpl(StringBuilder sb, int index, StringBuilder str, int offset, int len)
    {
        sb.insert(index, str, offset, len);
        int length = len - offset;
        if (length > 0) {
            insert(str, offset, sb, index, length);
        }
        return sb;
    }

    @Override
    protected StringBuilder insert_StringBufferImpl(StringBuilder sb, int index, StringBuffer str, int offset, int len)
    {
        sb.insert(index, str, offset, len);
        int length = len - offset;
        if (length > 0) {
            insert(str, offset, sb, index, length);
        }
        return sb;
    }

    @Override
    protected StringBuilder insert_booleanImpl(StringBuilder sb, int offset, boolean b)
    {
        // The textual form of a boolean varies in length ("true" adds 4, "false" adds 5), so it is
        // measured as the builder's growth.
        int l1 = sb.length();
        sb.insert(offset, b);
        int length = sb.length() - l1;
        insert(sb, offset, length);
        return sb;
    }

    @Override
    protected StringBuilder insert_charImpl(StringBuilder sb, int offset, char c)
    {
        sb.insert(offset, c);
        // A char always inserts exactly one character, so one empty slot is opened at offset.
        insert(sb, offset, 1);
        return sb;
    }

    @Override
    protected StringBuilder insert_intImpl(StringBuilder sb, int offset, int i)
    {
        // Number text length depends on the value, e.g. -123 adds four characters, so the growth
        // is measured rather than assumed.
        int l1 = sb.length();
        sb.insert(offset, i);
        int length = sb.length() - l1;
        insert(sb, offset, length);
        return sb;
    }

    @Override
    protected StringBuilder insert_longImpl(StringBuilder sb, int offset, long l)
    {
        int l1 = sb.length();
        sb.insert(offset, l);
        int length = sb.length() - l1;
        insert(sb, offset, length);
        return sb;
    }

    @Override
    protected StringBuilder insert_floatImpl(StringBuilder sb, int offset, float f)
    {
        int l1 = sb.length();
        sb.insert(offset, f);
        int length = sb.length() - l1;
        insert(sb, offset, length);
        return sb;
    }

    @Override
    protected StringBuilder insert_doubleImpl(StringBuilder sb, int offset, double d)
    {
        int l1 = sb.length();
        sb.insert(offset, d);
        int length = sb.length() - l1;
        insert(sb, offset, length);
        return sb;
    }

    @Override
    protected StringBuilder reverseImpl(StringBuilder sb)
    {
        // Without taint data the plain StringBuilder.reverse is used; otherwise the internal
        // storage is reversed here so every character swap is mirrored on the taint array.
        TaintData[] data = TaintBackend.getTaintData(sb);
        if (data == null) {
            return sb.reverse();
        }
        // The variant is picked by the builder's storage layout: a char array when
        // CHAR_CODED_STRING is set, else a byte array coded as Latin-1 or UTF-16.
        if (StringUtils.CHAR_CODED_STRING) {
            return reverseImplChar(sb, data);
        } else if (StringUtils.isLatin1Coded(sb)) {
            return reverseImplLatin1(sb, data);
        } else {
            return reverseImplUtf16(sb, data);
        }
    }

    private static StringBuilder reverseImplUtf16(StringBuilder sb, TaintData[] data)
    {
        int count = StringUtils.getCount(sb);

        byte[] value = StringUtils.getByteValue(sb);
        int n = count - 1;
        boolean hasSurrogates = false;
        // j starts at the last index of the first half and walks down to 0, swapping j with n - j;
        // e.g. count 5 gives n 4 and swaps 1↔3 then 0↔4, leaving index 2; count 1 or 0 gives j of
        // -1, so the loop does not run.
        int j = (n - 1) >> 1;
        while (j >= 0) {
            char ca = StringUtils.getUtf16Char(value, j);
            char cb = StringUtils.getUtf16Char(value, n - j);
            if (!hasSurrogates) {
                // Surrogates are only noted during the pass; the repair pass below runs only when
                // one was seen.
                hasSurrogates = isSurrogate(ca) || isSurrogate(cb);
            }
            StringUtils.putUtf16Char(value, j, cb);
            StringUtils.putUtf16Char(value, n - j, ca);
            // tainting
            {
                TaintData da = data[j];
                data[j] = data[n - j];
                data[n - j] = da;
            }
            j--;
        }
        if (hasSurrogates) {
            // swap reversed surrogate pairs back into high/low order
            for (int i = 0; i < count - 1; i++) {
                // Reversal leaves each surrogate pair in low-then-high order, so such a pair is
                // swapped back and its two taint entries are swapped too, keeping each entry with
                // its character; i is advanced past the repaired pair.
                char c2 = StringUtils.getUtf16Char(value, i);
                if (Character.isLowSurrogate(c2)) {
                    char c3 = StringUtils.getUtf16Char(value, i + 1);
                    if (Character.isHighSurrogate(c3)) {
                        int start = i;
                        StringUtils.putUtf16Char(value, i++, c3);
                        StringUtils.putUtf16Char(value, i, c2);
                        // tainting
                        {
                            TaintData da = data[start];
                            data[start] = data[i];
                            data[i] = da;
                        }
                    }
                }
            }
        }
        return sb;
    }

    private static StringBuilder reverseImplLatin1(StringBuilder sb, TaintData[] data)
    {
        int count = StringUtils.getCount(sb);

        byte[] value = StringUtils.getByteValue(sb);
        int n = count - 1;
        // Latin-1 storage cannot hold surrogates, so a single swap pass suffices, with the same
        // index scheme as the UTF-16 variant.
        int j = (n - 1) >> 1;
        while (j >= 0) {
            char ca = StringUtils.getLatin1Char(value, j);
            StringUtils.putLatin1Char(value, j, StringUtils.getLatin1Char(value, n - j));
            StringUtils.putLatin1Char(value, n - j, ca);
            // tainting
            {
                TaintData da = data[j];
                data[j] = data[n - j];
                data[n - j] = da;
            }
            j--;
        }
        return sb;
    }

    private static StringBuilder reverseImplChar(StringBuilder sb, TaintData[] data)
    {
        int count = StringUtils.getCount(sb);

        char[] value = StringUtils.getCharValue(sb);
        int n = count - 1;
        boolean hasSurrogates = false;
        // Same two-pass scheme as the UTF-16 variant, working on the char array directly.
        int j = (n - 1) >> 1;
        while (j >= 0) {
            char ca = value[j];
            char cb = value[n - j];
            if (!hasSurrogates) {
                hasSurrogates = isSurrogate(ca) || isSurrogate(cb);
            }
            value[j] = cb;
            value[n - j] = ca;
            // tainting
            {
                TaintData da = data[j];
                data[j] = data[n - j];
                data[n - j] = da;
            }
            j--;
        }
        if (hasSurrogates) {
            // swap reversed surrogate pairs back into high/low order
            for (int i = 0; i < count - 1; i++) {
                char c2 = value[i];
                if (Character.isLowSurrogate(c2)) {
                    char c3 = value[i + 1];
                    if (Character.isHighSurrogate(c3)) {
                        int start = i;
                        value[i++] = c3;
                        value[i] = c2;
                        // tainting
                        {
                            TaintData da = data[start];
                            data[start] = data[i];
                            data[i] = da;
                        }
                    }
                }
            }
        }
        return sb;
    }

    private static boolean isSurrogate(char ch)
    {
        // True for both high and low surrogates, since the range covers both.
        return ch >= Character.MIN_SURROGATE && ch <= Character.MAX_SURROGATE;
    }

    @Override
    public String toStringImpl(StringBuilder sb)
    {
        String str = sb.toString();
        // The resulting String receives a copy of every taint entry of the builder; an empty
        // result gets none.
        int end = str.length();
        if (end > 0) {
            copy(sb, 0, end, str);
        }
        return str;
    }

    @Override
    protected String substringImpl(StringBuilder sb, int start, int end)
    {
        String str = sb.substring(start, end);
        // The String gets the builder's taint entries from start for end - start positions, so its
        // index 0 carries the entry from builder index start.
        int length = end - start;
        if (length > 0) {
            copy(sb, start, length, str);
        }
        return str;
    }

    @Override
    protected CharSequence subSequenceImpl(StringBuilder sb, int start, int end)
    {
        // StringBuilder.subSequence returns a String
        String str = (String) sb.subSequence(start, end);
        int length = end - start;
        if (length > 0) {
            copy(sb, start, length, str);
        }
        return str;
    }

    @Override
    protected String substringImpl(StringBuilder sb, int start)
    {
        // Delegates to substring with the builder's current length as the end index.
        return substring(sb, start, sb.length());
    }

    @Override
    protected void setCharAtImpl(StringBuilder sb, int index, char ch)
    {
        sb.setCharAt(index, ch);
        // The new character comes from a plain char, so any taint at that index is cleared.
        clear(sb, index, 1);
    }

    @Override
    protected void setLengthImpl(StringBuilder sb, int newLength)
    {
        int count = sb.length();
        sb.setLength(newLength);
        // Shrinking clears the entries of the removed characters, e.g. length 10 set to 4 clears
        // six entries from index 4; growing pads with '\0' characters, so the array is only
        // resized to the new capacity.
        if (newLength < count) {
            clear(sb, newLength, count - newLength);
        } else if (newLength > count) {
            resize(sb);
        }
    }

    @Override
    protected void trimToSizeImpl(StringBuilder sb)
    {
        int capacity = sb.capacity();
        sb.trimToSize();
        // The taint array is resized only when trimming really changed the capacity.
        if (sb.capacity() != capacity) {
            resize(sb);
        }
    }

    // --- ---
    // Common
    // --- ---

    static void clear(StringBuilder dst, int dstStart, int len)
    {
        // Entries are set to null rather than removed, so positions after the range keep their
        // indexes.
        TaintBackend.fill(TaintBackend.getTaintData(dst), dstStart, len, null);
        if (TaintDebugger.TRACE_TAINTING) {
            TaintDebugger.traceUpdate(dst);
        }
    }

    static void copy(StringBuilder src, int srcStart, int len, String dst)
    {
        TaintData[] taintData = TaintBackend.getTaintData(src);
        if (taintData != null) {
            // The String receives its own copy of len entries starting at srcStart, so later
            // changes to the builder's array do not reach it.
            TaintBackend.setTaintDataDeprecated(dst, TaintBackend.copyOf(taintData, srcStart, len));
        }
    }

    static void insert(String src, int srcStart, StringBuilder dst, int dstStart, int len)
    {
        TaintData[] sb = TaintBackend.getTaintData(src);
        TaintData[] std = TaintBackend.getTaintData(dst);
        // Work is also needed when only the destination is tainted, because its entries from
        // dstStart onward must shift right by len.
        if (sb != null || std != null) {
            insertCommon(sb, srcStart, std, dstStart, len, dst.capacity(), dst);
        }
    }

    static void insert(StringBuilder src, int srcStart, StringBuilder dst, int dstStart, int len)
    {
        TaintData[] sb = TaintBackend.getTaintData(src);
        TaintData[] std = TaintBackend.getTaintData(dst);
        if (sb != null || std != null) {
            insertCommon(sb, srcStart, std, dstStart, len, dst.capacity(), dst);
        }
    }

    static void insert(StringBuffer src, int srcStart, StringBuilder dst, int dstStart, int len)
    {
        TaintData[] sb = TaintBackend.getTaintData(src);
        TaintData[] std = TaintBackend.getTaintData(dst);
        if (sb != null || std != null) {
            insertCommon(sb, srcStart, std, dstStart, len, dst.capacity(), dst);
        }
    }

    static void insert(StringBuilder dst, int dstStart, int len)
    {
        // With no source taint, nothing needs doing unless the destination already has entries to
        // shift.
        TaintData[] std = TaintBackend.getTaintData(dst);
        if (std != null) {
            insertCommon(null, 0, std, dstStart, len, dst.capacity(), dst);
        }
    }

    static void insertCommon(
            TaintData[] sb, int srcStart, TaintData[] std, int dstStart, int len, int capacity, StringBuilder dst)
    {
        // TaintBackend.insert returns the array to install; a null result means no new array is
        // installed and, with tracing on, a trace is emitted.
        std = TaintBackend.insert(sb, srcStart, std, dstStart, len, capacity);
        if (std != null) {
            TaintBackend.setTaintData(dst, std);
        } else {
            if (TaintDebugger.TRACE_TAINTING) {
                TaintDebugger.traceUpdate(dst);
            }
        }
    }

    static void deleteTaintData(StringBuilder dst, int dstStart, int len)
    {
        TaintData[] std = TaintBackend.getTaintData(dst);
        if (std != null) {
            // Entries after the deleted range move left by len; a non-null result is installed in
            // place of the old array.
            std = TaintBackend.delete(std, dstStart, len, dst.capacity());
            if (std != null) {
                TaintBackend.setTaintData(dst, std);
            } else {
                if (TaintDebugger.TRACE_TAINTING) {
                    TaintDebugger.traceUpdate(dst);
                }
            }
        }
    }

    static void resize(StringBuilder dst)
    {
        TaintData[] std = TaintBackend.getTaintData(dst);
        if (std != null) {
            TaintData[] newStd = TaintBackend.resize(std, dst.capacity());
            // A different array means the backend reallocated for the new capacity and must be
            // installed; the same one needs only a trace.
            if (newStd != std) {
                TaintBackend.setTaintData(dst, newStd);
            } else {
                if (TaintDebugger.TRACE_TAINTING) {
                    TaintDebugger.traceUpdate(dst);
                }
            }
        }
    }

    static void append(String src, int srcStart, StringBuilder dst, int dstStart, int len)
    {
        TaintData[] sb = TaintBackend.getTaintData(src);
        TaintData[] std = TaintBackend.getTaintData(dst);
        // Copying proceeds when only the source is tainted too, since the destination then needs
        // an array to receive the entries.
        if (sb != null || std != null) {
            appendCommon(sb, srcStart, std, dstStart, len, dst.capacity(), dst);
        }
    }

    static void append(StringBuffer src, int srcStart, StringBuilder dst, int dstStart, int len)
    {
        TaintData[] sb = TaintBackend.getTaintData(src);
        TaintData[] std = TaintBackend.getTaintData(dst);
        if (sb != null || std != null) {
            appendCommon(sb, srcStart, std, dstStart, len, dst.capacity(), dst);
        }
    }

    static void append(StringBuilder src, int srcStart, StringBuilder dst, int dstStart, int len)
    {
        TaintData[] sb = TaintBackend.getTaintData(src);
        TaintData[] std = TaintBackend.getTaintData(dst);
        if (sb != null || std != null) {
            appendCommon(sb, srcStart, std, dstStart, len, dst.capacity(), dst);
        }
    }

    static void appendCommon(TaintData[] sb, int srcStart, TaintData[] std, int dstStart, int len, int capacity,
            StringBuilder dst)
    {
        // The array is sized against the builder's current capacity after the append, so every
        // newly added index fits.
        std = TaintBackend.copy(sb, srcStart, std, dstStart, len, dst.capacity());
        if (std != null) {
            TaintBackend.setTaintData(dst, std);
        } else {
            if (TaintDebugger.TRACE_TAINTING) {
                TaintDebugger.traceUpdate(dst);
            }
        }
    }

}
