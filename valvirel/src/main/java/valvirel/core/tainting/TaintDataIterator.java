/*
 * Walks a per-character taint array for a string or builder and reports each run of consecutive
 * positions that hold the same TaintData object whose source is in the requested set. The static
 * factories fetch the array from TaintBackend, and hasNext and next drive findNext, which advances
 * startIndex and endIndex over the array. After each run is found, getSubsequence, getStartIndex
 * and getEndIndex describe that run's bounds.
 */
package valvirel.core.tainting;

import java.util.EnumSet;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterates over non-null values in {@link #taintData}, skipping over {@code null} ranges.
 */
public class TaintDataIterator implements Iterator<TaintData> {

    /**
     * Has a null taint array, so findNext returns false at once and hasNext is false; it is shared
     * by every caller whose text has no taint data.
     */
    private static final TaintDataIterator NO_TAINT_ITERATOR = new TaintDataIterator(null, null, null);

    /**
     * TaintBackend returns null for text without taint, which maps to the shared empty iterator.
     */
    public static TaintDataIterator iterator(String taintedString, EnumSet<TaintSource> sources) {
        TaintData[] taints = TaintBackend.getTaintData(taintedString);
        return taints == null ? NO_TAINT_ITERATOR : new TaintDataIterator(taints, taintedString, sources);
    }

    public static TaintDataIterator iterator(StringBuilder taintedStringBuilder, EnumSet<TaintSource> sources) {
        TaintData[] taints = TaintBackend.getTaintData(taintedStringBuilder);
        return taints == null ? NO_TAINT_ITERATOR : new TaintDataIterator(taints, taintedStringBuilder, sources);
    }

    private TaintData[] taintData;
    private CharSequence charSequence;
    private TaintData nextData;
    private int length;
    private int startIndex = 0;
    private int endIndex = 0;
    private EnumSet<TaintSource> sources;

    private TaintDataIterator() {
        this.taintData = new TaintData[0];
        this.charSequence = null;
    }

    private TaintDataIterator(TaintData[] taintData,
                              CharSequence charSequence,
                              EnumSet<TaintSource> sources) {
        this.taintData = taintData;
        this.charSequence = charSequence;
        this.sources = sources;
        if (taintData != null) {
            // Only iterate as far as both the taint array and the text reach
            int strLen = this.charSequence.length();
            this.length = taintData.length < strLen ? taintData.length : strLen;
        }
    }

    @Override public boolean hasNext() {
        if (nextData != null) return true;
        return findNext();
    }

    /**
     * Scans from the end of the previous run. For example, with taints [null, A, A, null, B] and
     * both sources accepted, the first call sets start 1 and end 3. The second sets start 4 and
     * end 5, then exhausts the array.
     */
    private boolean findNext() {
        if (taintData == null) return false;

        TaintData lastTaintData = null;
        int i = endIndex;
        for (; i < length; i++) {
            TaintData td = taintData[i];
            // Entries are compared by identity. While no run is open, lastTaintData is null, so
            // null entries are skipped here.
            if (td == lastTaintData) continue;
            // Entries whose source is not in sources are skipped and never start a run.
            if (td != null && !sources.contains(td.source)) continue;
            if (lastTaintData != null) {
                endIndex = i;
                return true;
            } else {
                // Found beginning
                lastTaintData = td;
                startIndex = i;
                nextData = lastTaintData;
            }
        }
        // At the end of the array endIndex becomes length. Nulling taintData makes later calls
        // return false and makes getTaintData return null.
        endIndex = i;
        taintData = null;
        return lastTaintData != null;
    }

    @Override public TaintData next() {
        TaintData nextData = this.nextData;
        if (nextData == null) {
            if (!findNext()) {
                throw new NoSuchElementException();
            }
            nextData = this.nextData;
        }
        // Clearing the field makes the next hasNext search again from endIndex.
        this.nextData = null;
        return nextData;
    }

    public final void remove() {
        throw new UnsupportedOperationException();
    }

    /**
     * Bounds are set once hasNext or next has found a run. Before that, endIndex is still 0, which
     * raises IllegalStateException.
     */
    public CharSequence getSubsequence() {
        if (endIndex > length) {
            throw new NoSuchElementException("Taint error");
        } else if (endIndex > 0) {
            return charSequence.subSequence(startIndex, endIndex);
        } else {
            throw new IllegalStateException("Taint error");
        }
    }

    public int getStartIndex() {
        if (endIndex > length) {
            throw new NoSuchElementException("Taint error");
        } else if (endIndex > 0) {
            return startIndex;
        } else {
            throw new IllegalStateException("Taint error");
        }
    }

    public int getEndIndex() {
        if (endIndex > length) {
            throw new NoSuchElementException("Taint error");
        } else if (endIndex > 0) {
            return endIndex;
        } else {
            throw new IllegalStateException("Taint error");
        }
    }

    public TaintData[] getTaintData() {
        return taintData;
    }
}
