package valvirel.core.utils;

import drlvm.unsafe.Inaccessible;

import java.util.ArrayList;
import java.util.List;

/**
 * Looks up values by URI path, where each key is a path with zero or one wildcard.
 * The wildcard position is encoded in {@link UriPathWithWildcard#wildcardLocation}.
 *
 * @param <T> The value type associated with each (key,value).
 */
@Inaccessible
public class UriPathWithWildcardLookupTable<T> {

    /**
     * Marker object, compared by identity, for a value that stands for exclusion.
     */
    public static final Object IS_EXCUDED = new Object();

    private final ArrayList<Entry<T>> entries;

    public UriPathWithWildcardLookupTable() {
        this.entries = new ArrayList<>();
    }

    /**
     * @return the value of the first entry matching the given path, or null if none matches.
     */
    public T match(final String keyUriPath) {
        // Entries are scanned in insertion order and the first match wins, so the order of add
        // calls sets the precedence between overlapping patterns.
        for (Entry<T> entry : this.entries) {
            if (entry.match(keyUriPath)) {
                return entry.getValue();
            }
        }

        return null;
    }

    /**
     * Adds a value for the given path and wildcard location.
     *
     * @return true if the value was added,
     * false if an entry with the same path and wildcard location already exists.
     */
    public boolean add(final String uriPath, UriWildcardLocation wildcardLocation, final T value) {
        UriPathWithWildcard uriWithWildcard = new UriPathWithWildcard(uriPath, wildcardLocation);
        return this.add(uriWithWildcard, value);
    }

    private boolean add(final UriPathWithWildcard uriWithWildcard, final T value) {

        // Duplicates are found by key alone; a second value for the same path and location is
        // refused and the first one kept.
        if(this.containsEntry(uriWithWildcard)) {
                return false;
        }

        // The linear scan makes adding and matching cost grow with the number of entries.
        return this.entries.add(new Entry<T>(uriWithWildcard, value));
    }

    private boolean containsEntry(final UriPathWithWildcard uriWithWildcard) {
        for (Entry<T> entry : this.entries) {
            if (entry.uriWithWildcard.equals(uriWithWildcard)) {
                return true;
            }
        }

        return false;
    }

    /**
     * @return a new list of the values stored in the table.
     */
    public List<T> getAllValues() {
        List<T> valueList = new ArrayList<>(this.entries.size());
        for (Entry<T> entry : this.entries) {
            valueList.add(entry.getValue());
        }

        return valueList;
    }

    /**
     * @return true if the internal collection of (Key,Value) pairs is empty.
     */
    public boolean isEmpty() {
        return this.entries.isEmpty();
    }

    /**
     * Clears all (Key,Value) pairs registered in the current table.
     */
    public void clear() {
        this.entries.clear();
    }

    @Override
    public boolean equals(final Object otherObject) {
        if (this == otherObject) {
            return true;
        }

        if (!(otherObject instanceof UriPathWithWildcardLookupTable<?>)) {
            return false;
        }

        final UriPathWithWildcardLookupTable<?> other = (UriPathWithWildcardLookupTable<?>) otherObject;

        // Compares entries regardless of order, even though match depends on that order; two
        // tables can be equal yet resolve a path differently.
        return ObjectsUtils.equalInAnyOrder(this.entries, other.entries);
    }

    @Override
    public int hashCode() {
        // Order-independent hash, consistent with equals.
        return ObjectsUtils.hashInAnyOrder(this.entries);
    }

    /**
     * An internal (key,value) pair.
     *
     * @param <T> the value type.
     */
    private static class Entry<T> {
        /**
         * the key.
         */
        private final UriPathWithWildcard uriWithWildcard;

        /**
         * The value
         */
        private final T value;

        /**
         * The hash code of this Entry.
         */
        private final int hashCode;

        /**
         * Creates a Entry in order to add (Key,Value) type in the internal pool.
         *
         * @param uriWithWildcard the Key of the entry.
         * @param value           the Value of the entry.
         */
        Entry(final UriPathWithWildcard uriWithWildcard, final T value) {

            if (uriWithWildcard == null) {
                throw new NullPointerException("UriPathWithWildcard should never be null");
            }

            // A null value is refused because match uses null to mean no entry matched.
            if (value == null) {
                throw new NullPointerException("value should never be null");
            }

            this.uriWithWildcard = uriWithWildcard;
            this.value = value;
            // Key and value are final, so the hash is cached once.
            this.hashCode = ObjectsUtils.hash(uriWithWildcard, value);
        }

        /**
         * Checks if the given path matches the key of this entry.
         */
        public boolean match(final String keyUriPath) {
            return this.uriWithWildcard.match(keyUriPath);
        }

        public T getValue() {
            return this.value;
        }

        @Override
        public int hashCode() {
            return this.hashCode;
        }

        /**
         * @return true if the other object is of class Entry<T>,
         * if the value field is equal and if the key field is equal.
         */
        @Override
        public boolean equals(Object otherObject) {

            if (this == otherObject) {
                return true;
            }

            if (!(otherObject instanceof Entry<?>)) {
                return false;
            }

            Entry<?> otherEntry = (Entry<?>) otherObject;
            // Unlike containsEntry, equality here also compares the value.
            return this.uriWithWildcard.equals(otherEntry.uriWithWildcard) && this.value.equals(otherEntry.value);
        }

    }

}
