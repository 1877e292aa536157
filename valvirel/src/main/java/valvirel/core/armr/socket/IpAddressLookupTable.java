/*
 * Maps IPv4 addresses held as byte arrays to values, matching keys by content instead of by array
 * identity.
 */
package valvirel.core.armr.socket;

import java.util.Comparator;
import java.util.TreeMap;

class IpAddressLookupTable<T> {
    private static final int IP4_BYTES_ARRAY_LENGTH = 4;

    /**
     * A TreeMap with a content comparator is used because byte[] equality is by identity; every
     * key must have at least four bytes.
     */
    private final TreeMap<byte[], T> values = new TreeMap<byte[], T>(new ExactIp4AddressComparator());

    private class ExactIp4AddressComparator implements Comparator<byte[]> {

        @Override
        public int compare(byte[] leftValue, byte[] rightValue) {
            for (int i = 0; i < IP4_BYTES_ARRAY_LENGTH; i ++) {
                int result = leftValue[i] - rightValue[i];
                if (result != 0) return result;
            }

            return 0;
        }
    }

    T get(byte[] ip4Address) {
        return values.get(ip4Address);
    }

    void put(byte[] ip4Address, T value) {
        values.put(ip4Address, value);
    }
}
