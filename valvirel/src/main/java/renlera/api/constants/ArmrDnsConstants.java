/*
 * Shared ArmrConstant words for dns rules; each equals any parsed constant with the same text,
 * such as dns.
 */
package renlera.api.constants;

import renlera.api.ArmrConstant;
import renlera.java.ArmrPrimitives;

/**
 * Words of dns rules.
 */
public final class ArmrDnsConstants {
    public static final ArmrConstant DNS_KEY = ArmrPrimitives.newArmrConstant("dns");
    public static final ArmrConstant LOOKUP_KEY = ArmrPrimitives.newArmrConstant("lookup");

    private ArmrDnsConstants() {
    }
}
