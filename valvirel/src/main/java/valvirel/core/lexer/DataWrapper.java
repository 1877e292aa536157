package valvirel.core.lexer;

import java.util.Set;

import valvirel.core.tainting.TaintData;
import valvirel.core.tainting.TaintSource;

/*
 * When Lexers deal with input data they need to index it in multiple ways,
 * this class encapsulates the index data plus the possibility to match data
 * directly on the wrapped input representation.
 */
public abstract class DataWrapper implements Cloneable {

    /**
     * Expected order is start <= offset <= end; available() and the taint shift both rely on it.
     */
    public int start;   // valid data is from here,
    public int offset;  //  to here,
    public int end;     //    to here.

    // tainted data
    private TaintData[] taintData;

    /**
     * Package-private; debugString reports it.
     */
    boolean modified;

    // skip matched data to next part
    public final void moveOffset(int length) {
        offset += length;
    }

    // remaining data
    public final int available() {
        return end - offset;
    }

    // setter
    final void setBounds(int start, int end, int offset) {
        this.start    = start;
        this.offset   = offset;
        this.end      = end;
    }

    // tainting
    public final TaintData[] getTaintData() {
        return taintData;
    }

    public final void setTaintData(TaintData[] taintData) {
        this.taintData = taintData;
    }

    public boolean isTainted(int index, Set<TaintSource> sinks) {
        return TaintData.isTainted(taintData, index, sinks);
    }

    // used when data is inserted or removed from the stream, taint data needs to be relocated
    final void shiftTaintData(int replaceLen, int insertLen, int newLen) {
        // Untainted data stays untainted, no array is created.
        if(taintData == null) return;

        TaintData[] newTaintData = new TaintData[newLen];

        int len = offset - start;
        System.arraycopy(taintData, start, newTaintData, 0, len);

        int eLen = end - offset - replaceLen;
        System.arraycopy(taintData, offset + replaceLen, newTaintData, len + insertLen, eLen);

        setTaintData(newTaintData);
    }

    public int match(String target) {
        return match(offset, target);
    }

    // match at the current offset ignoring case
    public int matchIgnoreCase(String target) {
        return matchIgnoreCase(offset, target);
    }


    // match target in wrapped data at given index
    public abstract int match(int index, String target);


    // match target in lower case in wrapped data at given index
    public abstract int matchIgnoreCase(int index, String target);


    public abstract char charAt(int index);


    public abstract int indexOf(char ch, int fromIndex);


    public abstract int lastIndexOf(String str, int fromIndex);


    public abstract boolean startsWith(String other, int start);


    @Override
    public abstract int hashCode();


    @Override
    public abstract boolean equals(Object other);


    /**
     * Lowers only ASCII 'A' to 'Z'; the char cast turns chars below 'A' into large values, so one
     * compare covers both bounds. Other chars, including non-ASCII letters, are unchanged.
     */
    final int toLowerCase(char c) {
        if(c < 'a') {
            if ((char) (c-'A') < 26) c += 32;
        }
        return c;
    }


    // shallow copy: wrapped data and taint data are shared
    @Override
    public DataWrapper clone() {
        DataWrapper clone;
        try {
            clone = (DataWrapper) super.clone();
        }
        catch (CloneNotSupportedException e) {
            // this can't happen, since we are Cloneable
            throw new InternalError("Error copying data wrapper");
        }
        
        return clone;
    }

    
    // this can modifies wrapped data, previously wrapped data became invalid
    public abstract void replace(int len, String str);
    
    
    // this can modifies wrapped data, previously wrapped data became invalid
    public void insert(String str) {
        replace(0, str);
    }
    
    // get normalized data casting the wrapped representation to string
    public abstract String toString(int start, int end);


    public String getLexedData() {
        return toString(start, end);
    }
    
    /**
     * True where taint changes between the two indices, meaning a boundary cuts across them.
     */
    public final boolean checkTaintedBounds(int start, int end, Set<TaintSource> source) {
        return isTainted(start, source) != isTainted(end, source);
    }
    public final boolean checkAtLeastOneTainted(int start, int end, Set<TaintSource> source) {
        return TaintData.checkAtLeastOneTainted(taintData, start, end, source);
    }
    public final boolean checkFullyTainted(int start, int end, Set<TaintSource> source) {
        return TaintData.checkFullyTainted(taintData, start, end, source);
    }

    public String debugString() {
        StringBuilder sb = new StringBuilder();
        sb.append(getClass().getSimpleName());sb.append("=");
        sb.append("{");
            sb.append("modified:");sb.append(modified);
            sb.append(", start:");sb.append(start);
            sb.append(", offset:");sb.append(offset);
            sb.append(", end:");sb.append(end);
            sb.append(", data_start_end:");sb.append(toString(start, end));
        sb.append("}");

        return sb.toString();
    }
}
