/*
 * Keeps a per-character TaintData array, held by TaintBackend, in step with each StringBuffer
 * operation. Each override first runs the real StringBuffer call, then shifts, copies, clears or
 * resizes the taint array so that slot i still describes char i. The static helpers at the end
 * read the arrays, call one TaintBackend primitive, and store any new array it returns with
 * setTaintData; otherwise they trace the update when TaintDebugger.TRACE_TAINTING is on. The
 * buffer is changed before its taint, so the helpers see the buffer's new capacity(), which is the
 * size they pass when growing the taint array.
 */
package valvirel.core.tainting;

import valvirel.core.trampolines.FastStringBufferTrampoline;
import valvirel.core.utils.StringUtils;

public final class CommonStringBufferTrampolineImpl extends FastStringBufferTrampoline {

    /**
     * When getImpl() returns a TestStringBufferTrampolineImpl, this new instance is handed to its
     * test method as soon as it is built.
     */
    public CommonStringBufferTrampolineImpl() {
        if (getImpl() instanceof TestStringBufferTrampolineImpl)
            ((TestStringBufferTrampolineImpl) getImpl()).test(this);
    }

    @Override
    protected StringBuffer append_StringImpl(StringBuffer self, String str) {
        // The length before appending is where the first appended char lands. For example, "abc"
        // plus "de" gives count 3, so the taint of "de" slots 0..1 is copied into slots 3..4.
        int count = self.length();
        self.append(str);
        int strCount = str.length();
        if (strCount > 0)
            append(str, 0, self, count, strCount);
        return self;
    }

    @Override
    protected StringBuffer append_StringBufferImpl(StringBuffer self, StringBuffer sb) {
        int count = self.length();
        self.append(sb);
        int strCount = sb.length();
        if (strCount > 0)
            append(sb, 0, self, count, strCount);
        return self;
    }

    @Override
    protected StringBuffer append_CharSequenceImpl(StringBuffer self, CharSequence s) {
        // A generic CharSequence has no source taint read here, so the taint array is only resized
        // to follow the buffer's capacity.
        self.append(s);
        resize(self);
        return self;
    }

    @Override
    protected StringBuffer append_StringBuilderImpl(StringBuffer self, StringBuilder sb) {
        int count = self.length();
        self.append(sb);
        int strCount = sb.length();
        if (strCount > 0)
            append(sb, 0, self, count, strCount);
        return self;
    }

    @Override
    protected StringBuffer append_CharSequenceImpl(StringBuffer self, CharSequence s, int start, int end) {
        self.append(s, start, end);
        if (end - start > 0)
            resize(self);
        return self;
    }

    @Override
    protected StringBuffer append_StringImpl(StringBuffer self, String str, int offset, int len) {
        int count = self.length();
        self.append(str, offset, len);
        // strCount is the number of source slots passed to append. When it is zero or negative, no
        // taint is copied.
        int strCount = len - offset;
        if (strCount > 0)
            append(str, offset, self, count, strCount);
        return self;
    }

    @Override
    protected StringBuffer append_StringBuilderImpl(StringBuffer self, StringBuilder sb, int start, int end) {
        int count = self.length();
        self.append(sb, start, end);
        int strCount = end - start;
        if (strCount > 0)
            append(sb, start, self, count, strCount);
        return self;
    }

    @Override
    protected StringBuffer append_StringBufferImpl(StringBuffer self, StringBuffer sb, int start, int end) {
        int count = self.length();
        self.append(sb, start, end);
        int strCount = end - start;
        if (strCount > 0)
            append(sb, start, self, count, strCount);
        return self;
    }

    @Override
    protected StringBuffer append_charArrayImpl(StringBuffer self, char[] str) {
        // A char[] has no taint of its own, so a non-empty append only resizes the taint array.
        self.append(str);
        if (str.length > 0)
            resize(self);
        return self;
    }

    @Override
    protected StringBuffer append_charArrayImpl(StringBuffer self, char[] str, int offset, int len) {
        self.append(str, offset, len);
        if (len > 0)
            resize(self);
        return self;
    }

    @Override
    protected StringBuffer append_booleanImpl(StringBuffer self, boolean b) {
        // Primitive values carry no taint. Appending one only makes the taint array follow any
        // growth in capacity.
        self.append(b);
        resize(self);
        return self;
    }

    @Override
    protected StringBuffer append_charImpl(StringBuffer self, char c) {
        self.append(c);
        resize(self);
        return self;
    }

    @Override
    protected StringBuffer append_intImpl(StringBuffer self, int i) {
        self.append(i);
        resize(self);
        return self;
    }

    @Override
    protected StringBuffer append_longImpl(StringBuffer self, long l) {
        self.append(l);
        resize(self);
        return self;
    }

    @Override
    protected StringBuffer append_floatImpl(StringBuffer self, float f) {
        self.append(f);
        resize(self);
        return self;
    }

    @Override
    protected StringBuffer append_doubleImpl(StringBuffer self, double d) {
        self.append(d);
        resize(self);
        return self;
    }

    @Override
    protected StringBuffer appendCodePointImpl(StringBuffer self, int codePoint) {
        self.appendCodePoint(codePoint);
        resize(self);
        return self;
    }

    @Override
    protected StringBuffer deleteImpl(StringBuffer self, int start, int end) {
        // The old length is needed to clamp end, because StringBuffer.delete accepts an end past
        // the length. For example, length 5 and delete(2, 10) clamp end to 5, so 3 taint slots
        // starting at 2 are removed.
        int count = self.length();
        self.delete(start, end);
        if (end > count)
            end = count;
        count = end - start;
        if (count > 0) {
            deleteTaintData(self, start, count);
        }
        return self;
    }

    @Override
    protected StringBuffer deleteCharAtImpl(StringBuffer self, int index) {
        // Exactly one slot is removed at index, matching the single removed char.
        self.deleteCharAt(index);
        deleteTaintData(self, index, 1);
        return self;
    }

    @Override
    protected StringBuffer replace_StringImpl(StringBuffer self, int start, int end, String str) {
        // The pre-replace length is needed to size the tail that follows the replaced range.
        int count = self.length();
        self.replace(start, end, str);
        if (end > count)
            end = count;

        TaintData[] thisTaintData = TaintBackend.getTaintData(self);
        TaintData[] strTaintData = TaintBackend.getTaintData(str);

        // When neither side has taint, there is nothing to move.
        if (thisTaintData == null && strTaintData == null)
            return self;

        // Example: length 10 and replace(2, 6, "ab") give n 2, newEnd 4 and tailCount 4. Tail
        // slots 6..9 move to 4..7, and slots from 8 up to the capacity are cleared.
        int c = self.capacity();
        int n = str.length();
        int newEnd = start + n;
        int tailCount = count - end;
        // move the taint of the unreplaced tail behind the replacement
        TaintData[] newTaintData = TaintBackend.copy(
                thisTaintData, end,
                thisTaintData, newEnd, tailCount, c);
        // Later steps must work on the array returned here, or they would write into the discarded
        // one.
        if (newTaintData != null) {
            thisTaintData = newTaintData;
        }
        if (newEnd < end) { // str is shorter than replaced substring: clear the stale tail
            int tailEnd = newEnd + tailCount;
            TaintBackend.fill(thisTaintData, tailEnd, c - tailEnd, null);
        }

        // Copies the replacement string's taint into start..newEnd. A new array returned here is
        // kept and stored below.
        TaintData[] strNewTaintData = TaintBackend.copy(
                strTaintData, 0,
                thisTaintData, start, n, c);
        if (strNewTaintData != null) {
            newTaintData = strNewTaintData;
        }

        // newTaintData holds the latest new array from either copy. When neither copy returned
        // one, the existing array was updated in place.
        if (newTaintData != null) {
            TaintBackend.setTaintData(self, newTaintData);
        }

        return self;
    }

    @Override
    protected StringBuffer insert_charArrayImpl(StringBuffer self, int index, char[] str,
            int offset, int len) {
        self.insert(index, str, offset, len);
        // Inserting a char[] brings no taint, so len empty slots are opened at index to keep later
        // taint aligned with shifted chars.
        if (len > 0)
            insert(self, index, len);
        return self;
    }

    @Override
    protected StringBuffer insert_CharSequenceImpl(StringBuffer self, int index, CharSequence s) {
        // A generic CharSequence may change length in ways its own length() call does not show, so
        // the inserted count is measured on the buffer instead.
        int count = self.length();
        self.insert(index, s);
        int sequenceCount = self.length() - count;
        if (sequenceCount > 0)
            insert(self, index, sequenceCount);
        return self;
    }

    @Override
    protected StringBuffer insert_StringImpl(StringBuffer self, int index, String str) {
        // The String is inserted first, so the taint copy below sees the buffer at its new
        // capacity.
        self.insert(index, str);
        int strCount = str.length();
        if (strCount > 0)
            insert(str, 0, self, index, strCount);
        return self;
    }

    @Override
    protected StringBuffer insert_StringBuilderImpl(StringBuffer self, int index, StringBuilder sb) {
        self.insert(index, sb);
        int strCount = sb.length();
        if (strCount > 0)
            insert(sb, 0, self, index, strCount);
        return self;
    }

    @Override
    protected StringBuffer insert_StringBufferImpl(StringBuffer self, int index, StringBuffer sb) {
        self.insert(index, sb);
        int sbCount = sb.length();
        if (sbCount > 0)
            insert(sb, 0, self, index, sbCount);
        return self;
    }

    @Override
    protected StringBuffer insert_charArrayImpl(StringBuffer self, int offset, char[] str) {
        self.insert(offset, str);
        if (str.length > 0)
            insert(self, offset, str.length);
        return self;
    }

    @Override
    protected StringBuffer insert_CharSequenceImpl(StringBuffer self, int dstOffset,
            CharSequence s, int start, int end) {
        // No taint is read from the CharSequence, so end - start empty slots are opened at
        // dstOffset.
        self.insert(dstOffset, s, start, end);
        int count = end - start;
        if (count > 0)
            insert(self, dstOffset, count);
        return self;
    }

    @Override
    protected StringBuffer insert_StringImpl(StringBuffer self, int offset, String s, int start, int end) {
        self.insert(offset, s, start, end);
        int count = end - start;
        if (count > 0)
            insert(s, start, self, offset, count);
        return self;
    }

    @Override
    protected StringBuffer insert_StringBuilderImpl(StringBuffer self, int dstOffset, StringBuilder sb,
            int start, int end) {
        self.insert(dstOffset, sb, start, end);
        int sbCount = end - start;
        if (sbCount > 0)
            insert(sb, start, self, dstOffset, sbCount);
        return self;
    }

    @Override
    protected StringBuffer insert_StringBufferImpl(StringBuffer self, int dstOffset, StringBuffer sb,
            int start, int end) {
        self.insert(dstOffset, sb, start, end);
        int sbCount = end - start;
        if (sbCount > 0)
            insert(sb, start, self, dstOffset, sbCount);
        return self;
    }

    @Override
    protected StringBuffer insert_booleanImpl(StringBuffer self, int index, boolean b) {
        // The number of chars a primitive turns into is found from the change in length. For
        // example, inserting -42 adds 3 chars, so 3 untainted slots open at index.
        int count = self.length();
        self.insert(index, b);
        int strCount = self.length() - count;
        insert(self, index, strCount);
        return self;
    }

    @Override
    protected StringBuffer insert_charImpl(StringBuffer self, int index, char c) {
        // A char always adds exactly one slot.
        self.insert(index, c);
        insert(self, index, 1);
        return self;
    }

    @Override
    protected StringBuffer insert_intImpl(StringBuffer self, int index, int i) {
        int count = self.length();
        // The printed width of the int is taken from the length change, the same way as for
        // boolean.
        self.insert(index, i);
        int strCount = self.length() - count;
        insert(self, index, strCount);
        return self;
    }

    @Override
    protected StringBuffer insert_longImpl(StringBuffer self, int index, long l) {
        int count = self.length();
        self.insert(index, l);
        int strCount = self.length() - count;
        insert(self, index, strCount);
        return self;
    }

    @Override
    protected StringBuffer insert_floatImpl(StringBuffer self, int index, float f) {
        int count = self.length();
        self.insert(index, f);
        int strCount = self.length() - count;
        insert(self, index, strCount);
        return self;
    }

    @Override
    protected StringBuffer insert_doubleImpl(StringBuffer self, int index, double d) {
        int count = self.length();
        self.insert(index, d);
        int strCount = self.length() - count;
        insert(self, index, strCount);
        return self;
    }

    @Override
    protected StringBuffer reverseImpl(StringBuffer self) {
        // Without taint, the plain library reverse is enough and no slots need to move.
        TaintData[] taintData = TaintBackend.getTaintData(self);
        if (taintData == null)
            return self.reverse();

        // Picks the routine that matches how the buffer's chars are stored: a char array, one byte
        // per char, or two bytes per char. Each routine reverses the chars in place and moves
        // taint with them.
        return StringUtils.CHAR_CODED_STRING
                ? reverseImplChar(self, taintData)
                : StringUtils.isLatin1Coded(self)
                        ? reverseImplLatin1(self, taintData)
                        : reverseImplUtf16(self, taintData);
    }

    private static StringBuffer reverseImplUtf16(StringBuffer self, TaintData[] taintData) {
        // Reads the backing bytes directly so that each char swap can be paired with the matching
        // taint swap.
        int count = StringUtils.getCount(self);
        byte[] values = StringUtils.getByteValue(self);

        // calculate surrogates
        boolean hasSurrogates = false;
        int n = count - 1;
        // Swaps ends toward the middle. For count 5, n is 4 and j runs 1 then 0, swapping (1,3)
        // then (0,4) and leaving 2 in place. For counts 0 and 1, j starts at -1 and nothing
        // happens.
        for (int j = (n-1) >> 1; j >= 0; j--) {
            char c1 = StringUtils.getUtf16Char(values, j);
            char c2 = StringUtils.getUtf16Char(values, n - j);

            // This check runs only until the first surrogate is found. The second pass is needed
            // only when one was seen.
            if ( ! hasSurrogates) {
                if (c1 >= Character.MIN_SURROGATE && c1 <= Character.MAX_SURROGATE
                        || c2 >= Character.MIN_SURROGATE && c2 <= Character.MAX_SURROGATE) {
                    hasSurrogates = true;
                }
            }

            StringUtils.putUtf16Char(values, j, c2);
            StringUtils.putUtf16Char(values, n - j, c1);

            // The taint at j and n - j is swapped in step with the chars, so each slot follows its
            // char.
            TaintData tdi = taintData[j];
            taintData[j] = taintData[n - j];
            taintData[n - j] = tdi;
        }

        // Reversing turns each high,low surrogate pair into low,high. This pass finds each low
        // unit directly followed by a high unit and swaps them back, moving their taint too. For
        // example, a,H,L reverses to L,H,a, which this pass restores to H,L,a.
        if (hasSurrogates) {
            for (int i0 = 0; i0 < count - 1; i0++) {
                char c2 = StringUtils.getUtf16Char(values, i0);

                if (Character.isLowSurrogate(c2)) {
                    char c3 = StringUtils.getUtf16Char(values, i0 + 1);

                    if (Character.isHighSurrogate(c3)) {
                        // The post-increment makes i0 point at the second unit, so the pair is not
                        // seen again on the next iteration.
                        StringUtils.putUtf16Char(values, i0++, c3);
                        StringUtils.putUtf16Char(values, i0, c2);

                        // After the increment, i0 - 1 and i0 are the two swapped units, and their
                        // taint moves with them.
                        TaintData tdi = taintData[i0 - 1];
                        taintData[i0 - 1] = taintData[i0];
                        taintData[i0] = tdi;
                    }
                }
            }
        }

        return self;
    }

    private static StringBuffer reverseImplLatin1(StringBuffer self, TaintData[] taintData) {
        int count = StringUtils.getCount(self);
        byte[] values = StringUtils.getByteValue(self);

        // One-byte chars cannot be surrogates, so a single mirrored pass suffices. The middle char
        // of an odd count keeps its slot.
        int n = count - 1;
        for (int j = (n-1) >> 1; j >= 0; j--) {
            char cj = StringUtils.getLatin1Char(values, j);
            char cnmj = StringUtils.getLatin1Char(values, n - j);

            StringUtils.putLatin1Char(values, j, cnmj);
            StringUtils.putLatin1Char(values, n - j, cj);

            TaintData tdj = taintData[j];
            taintData[j] = taintData[n - j];
            taintData[n - j] = tdj;
        }

        return self;
    }

    private static StringBuffer reverseImplChar(
            StringBuffer self,
            TaintData[] taintData) {
        // This routine works like the two-byte routine, but on a char array, so chars are read and
        // written without a helper.
        int count = StringUtils.getCount(self);
        char[] values = StringUtils.getCharValue(self);

        // calculate surrogates
        boolean hasSurrogates = false;
        int n = count - 1;
        for (int j = (n-1) >> 1; j >= 0; j--) {
            char c1 = values[j];
            char c2 = values[n - j];

            if ( ! hasSurrogates) {
                if (c1 >= Character.MIN_SURROGATE && c1 <= Character.MAX_SURROGATE
                        || c2 >= Character.MIN_SURROGATE && c2 <= Character.MAX_SURROGATE) {
                    hasSurrogates = true;
                }
            }

            values[j] = c2;
            values[n - j] = c1;

            TaintData tdi = taintData[j];
            taintData[j] = taintData[n - j];
            taintData[n - j] = tdi;
        }

        // Restores surrogate pair order after the mirror pass, using the same low-then-high test
        // as the two-byte routine.
        if (hasSurrogates) {
            for (int i0 = 0; i0 < count - 1; i0++) {
                char c2 = values[i0];

                if (Character.isLowSurrogate(c2)) {
                    char c3 = values[i0 + 1];

                    if (Character.isHighSurrogate(c3)) {
                        values[i0++] = c3;
                        values[i0] = c2;

                        TaintData tdi = taintData[i0 - 1];
                        taintData[i0 - 1] = taintData[i0];
                        taintData[i0] = tdi;
                    }
                }
            }
        }

        return self;
    }

    @Override
    protected String toStringImpl(StringBuffer self) {
        // The new String gets a copy of the buffer's taint for every char. An empty result is left
        // without taint.
        String str = self.toString();
        int count = str.length();
        if (count > 0)
            copy(self, 0, count, str);
        return str;
    }

    @Override
    protected String substringImpl(StringBuffer self, int start, int end) {
        // Taint slots start..end-1 of the buffer are copied onto the new String, so the String's
        // slot 0 matches buffer slot start.
        String str = self.substring(start, end);
        int strCount = end - start;
        if (strCount > 0)
            copy(self, start, strCount, str);
        return str;
    }

    @Override
    protected CharSequence subSequenceImpl(StringBuffer self, int start, int end) {
        // The cast relies on subSequence returning a String. Taint is then attached the same way
        // as in substring.
        String str = (String) self.subSequence(start, end);
        int strCount = end - start;
        if (strCount > 0)
            copy(self, start, strCount, str);
        return str;
    }

    @Override
    protected String substringImpl(StringBuffer self, int start) {
        // Delegates with end set to the current length, so taint is copied by the two-bound path.
        return substring(self, start, self.length());
    }

    @Override
    protected void setCharAtImpl(StringBuffer self, int index, char ch) {
        // The new char comes from a plain char with no taint, so the slot's old taint is cleared.
        self.setCharAt(index, ch);
        clear(self, index, 1);
    }

    @Override
    protected void setLengthImpl(StringBuffer self, int newLength) {
        int count = self.length();
        self.setLength(newLength);
        // Taint is cleared only when the buffer shrinks. Growth pads with zero chars whose entries
        // stay as they are; the taint array is resized to the new capacity.
        if (newLength < count) {
            clear(self, newLength, count - newLength);
        } else {
            resize(self);
        }
    }

    @Override
    protected void trimToSizeImpl(StringBuffer self) {
        // Capacity is read before and after the trim. The taint array is resized only when
        // trimToSize actually shrank the buffer.
        int capacity0 = self.capacity();
        self.trimToSize();
        int capacity = self.capacity();
        if (capacity != capacity0) {
            resize(self);
        }
    }

    ///////////////////////////////////////////////////////////////////////////

    static void clear(StringBuffer sb, int start, int length) {
        // Sets length slots from start to null, leaving other slots alone, then traces the change
        // when tracing is on.
        TaintData[] taintData = TaintBackend.getTaintData(sb);
        TaintBackend.fill(taintData, start, length, null);

        if (TaintDebugger.TRACE_TAINTING)
            TaintDebugger.traceUpdate(sb);
    }

    /**
     * Gives str a new array holding taint slots start..start+length-1 of the buffer. When the
     * buffer has no taint, str is not touched.
     */
    static void copy(StringBuffer sb, int start, int length, String str) {
        TaintData[] taintData = TaintBackend.getTaintData(sb);
        if (taintData != null) {
            TaintBackend.setTaintDataDeprecated(str,
                    TaintBackend.copyOf(taintData, start, length));
        }
    }

    /**
     * The work is skipped only when neither the source nor the buffer has taint. Otherwise len
     * slots from srcPos are inserted at pos, and the slots after pos move right.
     */
    static void insert(String str, int srcPos, StringBuffer x, int pos, int len) {
        TaintData srcTaintData[] = TaintBackend.getTaintData(str);
        TaintData dstTaintData[] = TaintBackend.getTaintData(x);
        if (srcTaintData != null || dstTaintData != null) {
            insertCommon(
                    srcTaintData, srcPos,
                    dstTaintData, pos, len, x.capacity(), x);
        }
    }

    static void insert(StringBuilder sb, int srcPos, StringBuffer x, int pos, int len) {
        TaintData srcTaintData[] = TaintBackend.getTaintData(sb);
        TaintData dstTaintData[] = TaintBackend.getTaintData(x);
        if (srcTaintData != null || dstTaintData != null) {
            insertCommon(
                    srcTaintData, srcPos,
                    dstTaintData, pos, len, x.capacity(), x);
        }
    }

    static void insert(StringBuffer sb, int srcPos, StringBuffer x, int pos, int len) {
        TaintData srcTaintData[] = TaintBackend.getTaintData(sb);
        TaintData dstTaintData[] = TaintBackend.getTaintData(x);
        if (srcTaintData != null || dstTaintData != null) {
            insertCommon(
                    srcTaintData, srcPos,
                    dstTaintData, pos, len, x.capacity(), x);
        }
    }

    /**
     * Opens len slots at pos with a null source, so the inserted chars carry no taint. It does
     * nothing when the buffer has no taint.
     */
    static void insert(StringBuffer x, int pos, int len) {
        TaintData[] taintData = TaintBackend.getTaintData(x);
        if (taintData != null) {
            insertCommon(
                    null, 0,
                    taintData, pos, len, x.capacity(), x);
        }
    }

    static void insertCommon(
            TaintData[] srcTaintData,
            int srcPos,
            TaintData[] dstTaintData,
            int pos, int len, int capacity,
            StringBuffer x) {
        // The capacity passed in is the buffer's capacity after the insert, which is the size the
        // backend uses for the result.
        TaintData[] newTaintData = TaintBackend.insert(
                srcTaintData, srcPos,
                dstTaintData, pos, len, capacity);

        if (newTaintData != null) {
            TaintBackend.setTaintData(x, newTaintData);
        }
        else if (TaintDebugger.TRACE_TAINTING)
            TaintDebugger.traceUpdate(x);
    }

    /**
     * It does nothing when the buffer has no taint. Otherwise len slots at start are removed, and
     * later slots move left to match the shorter text.
     */
    static void deleteTaintData(StringBuffer sb, int start, int len) {
        TaintData[] taintData = TaintBackend.getTaintData(sb);
        if (taintData != null) {
            TaintData[] newTaintData = TaintBackend.delete(
                    taintData, start, len, sb.capacity());

            if (newTaintData != null) {
                TaintBackend.setTaintData(sb, newTaintData);
            }
            else if (TaintDebugger.TRACE_TAINTING)
                TaintDebugger.traceUpdate(sb);
        }
    }

    /**
     * The taint array's size follows the buffer's capacity, not its length. Any growth or trim
     * must come through here.
     */
    static void resize(StringBuffer sb) {
        TaintData[] taintData = TaintBackend.getTaintData(sb);
        if (taintData != null) {
            TaintData[] newTaintData = TaintBackend.resize(taintData, sb.capacity());
            // Compared by identity: only a different array returned by the backend is stored on
            // the buffer.
            if (newTaintData != taintData)
                TaintBackend.setTaintData(sb, newTaintData);
            else if (TaintDebugger.TRACE_TAINTING)
                TaintDebugger.traceUpdate(sb);
        }
    }

    /**
     * Copies len slots of the String's taint from srcPos into the buffer at pos. It does nothing
     * when both sides lack taint.
     */
    static void append(String str, int srcPos, StringBuffer x, int pos, int len) {
        TaintData srcTaintData[] = TaintBackend.getTaintData(str);
        TaintData dstTaintData[] = TaintBackend.getTaintData(x);
        if (srcTaintData != null || dstTaintData != null) {
            appendCommon(
                    srcTaintData, srcPos,
                    dstTaintData, pos, len, x.capacity(), x);
        }
    }

    static void append(StringBuffer sb, int srcPos, StringBuffer x, int pos, int len) {
        TaintData srcTaintData[] = TaintBackend.getTaintData(sb);
        TaintData dstTaintData[] = TaintBackend.getTaintData(x);
        if (srcTaintData != null || dstTaintData != null) {
            appendCommon(
                    srcTaintData, srcPos,
                    dstTaintData, pos, len, x.capacity(), x);
        }
    }

    static void append(StringBuilder sb, int srcPos, StringBuffer x, int pos, int len) {
        TaintData srcTaintData[] = TaintBackend.getTaintData(sb);
        TaintData dstTaintData[] = TaintBackend.getTaintData(x);
        if (srcTaintData != null || dstTaintData != null) {
            appendCommon(
                    srcTaintData, srcPos,
                    dstTaintData, pos, len, x.capacity(), x);
        }
    }

    static void appendCommon(
            TaintData[] srcTaintData,
            int srcPos,
            TaintData[] dstTaintData,
            int pos, int len, int capacity,
            StringBuffer x) {
        // The backend copy may return a new array when the destination was null or too small. That
        // array replaces the buffer's array, and otherwise the update is only traced.
        TaintData[] newTaintData = TaintBackend.copy(
                srcTaintData, srcPos,
                dstTaintData, pos, len, x.capacity());

        if (newTaintData != null) {
            TaintBackend.setTaintData(x, newTaintData);
        }
        else if (TaintDebugger.TRACE_TAINTING)
            TaintDebugger.traceUpdate(x);
    }
}
