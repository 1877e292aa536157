package valvirel.core.utils;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * IPv4 address and host name helpers for the socket, DNS, CSRF and redirect rules.
 */
public final class NetworkUtils {

    private static final int IP4_ADDRESS_LENGTH = 4;
    /**
     * 253 characters is the longest textual DNS name, trailing dot excluded.
     */
    private static final int MAX_DOMAIN_NAME_LENGTH = 253;
    /**
     * 63 characters is the DNS limit for one label.
     */
    private static final int MAX_LABEL_LENGTH = 63;

    private NetworkUtils() {
    }

    /**
     * Returns "host:port".
     */
    public static String hostPortToString(String host, int port) {
        return host + ':' + port;
    }

    /**
     * Returns the dotted-decimal form of a 4-byte address, e.g. "127.0.0.1".
     */
    public static String ip4AddressToString(byte[] ip4Address) {
        final StringBuilder sb = new StringBuilder(15);
        for (int i = 0; i < ip4Address.length; i++) {
            if (i > 0) {
                sb.append('.');
            }
            // The mask turns the signed byte into 0-255: (byte) 200 is -56 and prints as 200.
            sb.append(ip4Address[i] & 0xff);
        }
        return sb.toString();
    }

    /**
     * Parses a dotted-decimal IPv4 address ("a.b.c.d", each part 0-255 in decimal digits).
     *
     * @return the 4 address bytes, or null if the text is not such an address.
     */
    public static byte[] parseIP4Address(String address) {
        if (address == null) {
            return null;
        }
        final byte[] result = new byte[IP4_ADDRESS_LENGTH];
        final int length = address.length();
        int part = 0;
        int value = 0;
        int digits = 0;
        // The position one past the end is read as a final '.', so the last part is stored like
        // the others.
        for (int i = 0; i <= length; i++) {
            final char c = i < length ? address.charAt(i) : '.';
            if (c == '.') {
                // Refuses an empty part ("1..2.3", ".1.2.3", "1.2.3.") and a fifth part
                // ("1.2.3.4.5").
                if (digits == 0 || part == IP4_ADDRESS_LENGTH) {
                    return null;
                }
                result[part++] = (byte) value;
                value = 0;
                digits = 0;
            } else if (c >= '0' && c <= '9' && digits < 3) {
                value = value * 10 + (c - '0');
                digits++;
                // With at most three digits, only 256-999 are refused here.
                if (value > 255) {
                    return null;
                }
            } else {
                return null;
            }
        }
        // Fewer than four parts, e.g. "1.2.3", give null.
        return part == IP4_ADDRESS_LENGTH ? result : null;
    }

    /**
     * Resolves a host name (or an IPv4 literal) to its first IPv4 address.
     *
     * @throws UnknownHostException if the host cannot be resolved or has no IPv4 address.
     */
    public static byte[] resolveIpAddressFromHost(String host) throws UnknownHostException {
        // An IPv4 literal is returned without a DNS lookup.
        final byte[] literal = parseIP4Address(host);
        if (literal != null) {
            return literal;
        }
        // getAllByName may list IPv6 addresses first; only the first IPv4 one is used.
        for (InetAddress address : InetAddress.getAllByName(host)) {
            if (address instanceof Inet4Address) {
                return address.getAddress();
            }
        }
        throw new UnknownHostException(host + ": no IPv4 address");
    }

    /**
     * Reverse-resolves an IPv4 address.
     *
     * @return the host name, or null when none is known for the address.
     */
    public static String resolveIpToHostname(byte[] ip4Address) {
        try {
            final InetAddress address = InetAddress.getByAddress(ip4Address);
            final String hostName = address.getCanonicalHostName();
            // The JDK answers with the literal address when the lookup fails.
            return hostName.equals(address.getHostAddress()) ? null : hostName;
        } catch (UnknownHostException e) {
            return null;
        }
    }

    /**
     * True for a host name made of dot-separated labels (letters, digits and inner hyphens, 1-63
     * characters each; 253 at most in all; one trailing dot allowed), e.g. "localhost" or
     * "www.example.com". A name whose last label is all digits is not a domain name.
     */
    public static boolean isValidDomainName(String name) {
        if (name == null) {
            return false;
        }
        // Only one trailing dot is removed, so "a.." keeps an empty last label and is refused.
        if (name.endsWith(".")) {
            name = name.substring(0, name.length() - 1);
        }
        if (name.length() == 0 || name.length() > MAX_DOMAIN_NAME_LENGTH) {
            return false;
        }
        int labelStart = 0;
        boolean lastLabelNumeric = true;
        for (int i = 0; i <= name.length(); i++) {
            if (i == name.length() || name.charAt(i) == '.') {
                final int labelLength = i - labelStart;
                if (labelLength == 0 || labelLength > MAX_LABEL_LENGTH
                        || name.charAt(labelStart) == '-' || name.charAt(i - 1) == '-') {
                    return false;
                }
                labelStart = i + 1;
                if (i < name.length()) {
                    lastLabelNumeric = true;
                }
            } else {
                final char c = name.charAt(i);
                if (c >= '0' && c <= '9') {
                    // Digits leave the flag as it is; a letter or hyphen clears it.
                    continue;
                }
                if (!((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || c == '-')) {
                    return false;
                }
                lastLabelNumeric = false;
            }
        }
        return !lastLabelNumeric;
    }

    /**
     * True for a dotted-decimal IPv4 address.
     */
    public static boolean isValidIPv4Address(String address) {
        return parseIP4Address(address) != null;
    }

    /**
     * True if both host names share the same root domain, i.e. the last two labels, compared
     * without case ("a.example.com" and "b.example.com"). IPv4 addresses must be equal.
     */
    public static boolean isSameRootDomain(String hostName1, String hostName2) {
        if (hostName1 == null || hostName2 == null) {
            return false;
        }
        if (isValidIPv4Address(hostName1) || isValidIPv4Address(hostName2)) {
            return hostName1.equals(hostName2);
        }
        return getRootDomain(hostName1).equalsIgnoreCase(getRootDomain(hostName2));
    }

    private static String getRootDomain(String hostName) {
        if (hostName.endsWith(".")) {
            hostName = hostName.substring(0, hostName.length() - 1);
        }
        final int lastDot = hostName.lastIndexOf('.');
        // No dot, or only a leading one, returns the whole name, e.g. "localhost".
        if (lastDot <= 0) {
            return hostName;
        }
        // With one dot this is -1 and the whole name is kept: "example.com" stays, while
        // "a.b.example.com" gives "example.com".
        final int secondLastDot = hostName.lastIndexOf('.', lastDot - 1);
        return hostName.substring(secondLastDot + 1);
    }
}
