/*
 * Gives lexers direct access to a wrapped string's backing storage. wrap records bounds and the
 * taint array, then caches either a char array or a byte array plus a Latin-1 flag. Each read,
 * match, search, hash and equality method dispatches on those cached fields, testing charData
 * first. matchIgnoreCase, hashCode and equals fold ASCII case; match does not. equals reads the
 * other wrapper through charAt, so any DataWrapper can be compared. replace reloads the cache so
 * it follows the new wrapped string.
 */
package valvirel.core.lexer;

import valvirel.core.tainting.TaintData;
import valvirel.core.utils.StringUtils;

public final class FastStringDataWrapper extends StringDataWrapper {
    // String data
    private char[] charData;
    private byte[] byteData;
    /**
     * For byte storage, true means one byte per char and false means two bytes per char, as read
     * by getUtf16Char. The flag is ignored when charData is set.
     */
    private boolean isLatin1Coded;


    @Override
    public final DataWrapper wrap(String data, int start, int end, TaintData[] taintData) {
        this.start = start;
        this.offset = start;
        this.end = end;
        this.modified = false;
        this.setTaintData(taintData);

        this.data = data;
        resetContentFields(data);
        return this;
    }

    private final void resetContentFields(String data) {
        // StringUtils.CHAR_CODED_STRING decides which representation the running String uses. The
        // other representation's fields are cleared so the dispatch tests choose the right path.
        if(StringUtils.CHAR_CODED_STRING) {
            charData = StringUtils.getCharValue(data);
            byteData = null;
            isLatin1Coded = false;
        } else {
            charData = null;
            byteData = StringUtils.getByteValue(data);
            isLatin1Coded = StringUtils.isLatin1Coded(data);
        }
    }

    @Override
    public final int match(int start, String target) {
        int end2, targetEnd;
        targetEnd = target.length();

        end2 = end - start;
        // Limits the comparison to the chars left before end. The result is the count of equal
        // leading chars, but a mismatch returns 0 when the target ends before end. Example with
        // "abc" left: target "abcd" is clamped and returns 3, and "abd" returns 2. With "abcde"
        // left, "abd" returns 0.
        if(targetEnd > end2) targetEnd = end2;

        if(charData != null) return matchChar(start, target, targetEnd);
        else if(isLatin1Coded) return matchLatin1(start, target, targetEnd);
        else return matchUtf16(start, target, targetEnd);
    }

    private final int matchLatin1(int start, String target, int targetEnd) {
        byte[] byteVal = byteData;

        int i = start, j = 0;
        for(; j < targetEnd; i++, j++) {
            if(getLatin1Char(byteVal, i) != target.charAt(j)) return targetEnd < end-start ? 0 : j;
        }
        return j;
    }

    private static char getLatin1Char(byte[] byteValue, int i) {
        return (char) (byteValue[i] & 0xff);
    }

    private final int matchUtf16(int start, String target, int targetEnd) {
        byte[] byteVal = byteData;

        int i = start, j = 0;
        for(; j < targetEnd; i++, j++) {
            if(getUtf16Char(byteVal, i) != target.charAt(j)) return targetEnd < end-start ? 0 : j;
        }
        return j;
    }

    private static char getUtf16Char(byte[] byteValue, int i) {
        // Each char occupies the bytes at i*2 and i*2+1. The StringUtils shift constants place
        // them in the high and low halves, so byte order follows StringUtils.
        return (char) ((((int)byteValue[i<<1]) & 0xFF) << StringUtils.HI_BYTE_SHIFT
                |(((int)byteValue[(i<<1)+1]) & 0xFF) << StringUtils.LO_BYTE_SHIFT);
    }

    private final int matchChar(int start, String target, int targetEnd) {
        char[] charVal = charData;

        int i = start, j = 0;
        for(; j < targetEnd; i++, j++) {
            if(charVal[i] != target.charAt(j)) return targetEnd < end-start ? 0 : j;
        }
        return j;
    }

    @Override
    public final int matchIgnoreCase(int start, String target) {
        int end2, targetEnd;
        targetEnd = target.length();

        end2 = end - start;
        if(targetEnd > end2) targetEnd = end2;

        if(charData != null) return matchIgnoreCaseChar(start, target, targetEnd);
        else if(isLatin1Coded) return matchIgnoreCaseLatin1(start, target, targetEnd);
        else return matchIgnoreCaseUtf16(start, target, targetEnd);
    }

    private final int matchIgnoreCaseChar(int start, String target, int targetEnd) {
        char[] charVal = charData;

        int i = start, j = 0;
        for(; j < targetEnd; i++, j++) {
            // toLowerCase folds only A–Z, so every other char, including non-ASCII letters, must
            // match exactly.
            if(toLowerCase(charVal[i]) != toLowerCase(target.charAt(j))) return targetEnd < end-start ? 0 : j;
        }
        return j;
    }

    private final int matchIgnoreCaseLatin1(int start, String target, int targetEnd) {
        byte[] byteVal = byteData;

        int i = start, j = 0;
        for(; j < targetEnd; i++, j++) {
            if(toLowerCase(getLatin1Char(byteVal, i)) != toLowerCase(target.charAt(j))) return targetEnd < end-start ? 0 : j;
        }
        return j;
    }

    private final int matchIgnoreCaseUtf16(int start, String target, int targetEnd) {
        byte[] byteVal = byteData;

        int i = start, j = 0;
        for(; j < targetEnd; i++, j++) {
            if(toLowerCase(getUtf16Char(byteVal, i)) != toLowerCase(target.charAt(j))) return targetEnd < end-start ? 0 : j;
        }
        return j;
    }


    @Override
    public final char charAt(int index) {
        char[] charVal = charData;
        // The index is absolute in the whole string and is not checked against start or end.
        if(charVal != null) return charVal[index];
        else if(isLatin1Coded) return getLatin1Char(byteData, index);
        else return getUtf16Char(byteData, index);
    }

    @Override
    public final int indexOf(char ch, int fromIndex) {
        if(charData != null) return indexOfChar(ch, fromIndex);
        else if(isLatin1Coded) return indexOfLatin1(ch, fromIndex);
        else return indexOfUtf16(ch, fromIndex);
    }

    private final int indexOfChar(char ch, int i) {
        int end = this.end;
        char[] charVal = charData;

        // Scans from fromIndex up to end, not to the string length, and returns an absolute index
        // or -1. A fromIndex at or past end returns -1 at once.
        for(; i < end; i++) if(charVal[i] == ch) return i;
        return -1;
    }

    private final int indexOfLatin1(char ch, int i) {
        int end = this.end;
        byte[] byteVal = byteData;

        for(; i < end; i++) if(getLatin1Char(byteVal, i) == ch) return i;
        return -1;
    }

    private final int indexOfUtf16(char ch, int i) {
        int end = this.end;
        byte[] byteVal = byteData;

        for(; i < end; i++) if(getUtf16Char(byteVal, i) == ch) return i;
        return -1;
    }

    @Override
    public final int hashCode() {
        if(charData != null) return hashCodeChar();
        else if(isLatin1Coded) return hashCodeLatin1();
        else return hashCodeUtf16();
    }

    /**
     * Uses only the first char (lowercased) and the remaining length, which fits equals ignoring
     * case. Shift counts are taken mod 32, and an empty range hashes to 0.
     */
    private final int hashCodeChar() {
        int offset = this.offset;
        if(offset == end) return 0;
        int c = toLowerCase(charData[offset]);
        // Example: lowercased 'b' (98) with 3 chars left gives 98 << 3 = 784, then << 1 = 1568. A
        // char below 'a' gives a negative second shift count, which Java masks to its low five
        // bits.
        return c << end - offset << (c - 'a');
    }

    private final int hashCodeLatin1() {
        int offset = this.offset;
        if(offset == end) return 0;
        int c = toLowerCase(getLatin1Char(byteData, offset));
        return c << end - offset << (c - 'a');
    }

    private final int hashCodeUtf16() {
        int offset = this.offset;
        if(offset == end) return 0;
        int c = toLowerCase(getUtf16Char(byteData, offset));
        return c << end - offset << (c - 'a');
    }

    @Override
    public final boolean equals(Object other) {
        if(other == this) return true;
        if(other instanceof DataWrapper) {
            int start = this.offset;
            int end = this.end;
            DataWrapper that = (DataWrapper) other;
            int len = end - start;
            // Only the range from offset to end counts on either side. Checking lengths first
            // keeps the loops from reading past that.end.
            if (len != that.available()) return false;

            if(charData != null) return equalsChar(that, start, end);
            else if(isLatin1Coded) return equalsLatin1(that, start, end);
            else return equalsUtf16(that, start, end);
        }
        return false;
    }

    private final boolean equalsChar(DataWrapper that, int start, int end) {
        char[] charVal = charData;
        // Only this side's storage is read directly; the other wrapper is read through charAt,
        // which handles its own encoding.
        int i = start, j = that.offset;
        for(; i < end; i++,j++) {
            if(toLowerCase(charVal[i]) != toLowerCase(that.charAt(j))) return false;
        }
        return true;
    }

    private final boolean equalsLatin1(DataWrapper that, int start, int end) {
        byte[] byteVal = byteData;
        int i = start, j = that.offset;
        for(; i < end; i++,j++) {
            if(toLowerCase(getLatin1Char(byteVal, i)) != toLowerCase(that.charAt(j))) return false;
        }
        return true;
    }

    private final boolean equalsUtf16(DataWrapper that, int start, int end) {
        byte[] byteVal = byteData;
        int i = start, j = that.offset;
        for(; i < end; i++,j++) {
            if(toLowerCase(getUtf16Char(byteVal, i)) != toLowerCase(that.charAt(j))) return false;
        }
        return true;
    }
    
    @Override
    public void replace(int offset, String str) {
        // After the superclass replacement, the cached arrays and flag are re-read from data so
        // later reads use its current content.
        super.replace(offset, str);
        resetContentFields(data);
    }
}
