/*
 * Holds the address of one socket side as one of two strings. fromString is the only way to build
 * one. It stores the text as an IP address when it has the dotted four-part numeric shape, and as
 * a hostname otherwise. The paired has and get methods report which of the two is set, and
 * equality compares both fields.
 */
package renlera.impl.socket;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrString;
import renlera.api.socket.ArmrAddress;

import valvirel.core.utils.ObjectsUtils;

/**
 * The {@code address} of a socket target: an IPv4 address, or else a hostname.
 */
public final class ArmrAddressImpl implements ArmrAddress {

    private final ArmrString ipAddress;
    private final ArmrString hostname;

    private ArmrAddressImpl(ArmrString ipAddress, ArmrString hostname) {
        this.ipAddress = ipAddress;
        this.hostname = hostname;
    }

    /**
     * Takes the address as an IP address when it has the dotted IPv4 form, else as a hostname.
     */
    public static ArmrAddressImpl fromString(ArmrString address) {
        return address.toString().matches("\\d{1,3}(\\.\\d{1,3}){3}")
                ? new ArmrAddressImpl(address, null)
                : new ArmrAddressImpl(null, address);
    }

    @Override
    public ArmrBoolean hasHostname() {
        return ArmrBoolean.valueOf(hostname != null);
    }

    @Override
    public ArmrString getHostname() {
        return hostname;
    }

    @Override
    public ArmrBoolean hasIpAddress() {
        return ArmrBoolean.valueOf(ipAddress != null);
    }

    @Override
    public ArmrString getIpAddress() {
        return ipAddress;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ArmrAddressImpl)) {
            return false;
        }
        ArmrAddressImpl that = (ArmrAddressImpl) obj;
        return ObjectsUtils.equals(ipAddress, that.ipAddress) && ObjectsUtils.equals(hostname, that.hostname);
    }

    @Override
    public int hashCode() {
        return ObjectsUtils.hash(ipAddress, hostname);
    }

    @Override
    public String toString() {
        // Prints whichever of the two strings fromString set.
        return String.valueOf(ipAddress != null ? ipAddress : hostname);
    }
}
