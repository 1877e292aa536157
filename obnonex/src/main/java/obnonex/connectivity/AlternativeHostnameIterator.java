/*
 * Produces up to nine alternative versions of a configured host name by inserting a numbered
 * suffix before its first dot.
 */
package obnonex.connectivity;

import java.util.Iterator;

public class AlternativeHostnameIterator implements Iterator<String> {
    private final String configuredName;
    private int index = 0;
    private static final int MAX_INDEX = 9;

    public AlternativeHostnameIterator(String configuredName) {
        this.configuredName = configuredName;
    }

    public boolean hasNext() {
        return index < MAX_INDEX;
    }

    public String next() {
        if (!hasNext()) {
            throw new IllegalStateException();
        }
        index++;
        // Index runs from 1 to 9, so "a.b" gives "a-1.b" first and "a-9.b" last; a name without a
        // dot comes back unchanged.
        return configuredName.replaceFirst("\\.", "-" + Integer.toString(index) + ".");
    }

    public void remove() {
        throw new UnsupportedOperationException();
    }
}
