package renlera.api.http;

/**
 * The side of the exchange an http rule of the 1.x languages checks; only requests are checked.
 */
@Deprecated
public enum ArmrHttpIOType {
    /**
     * The sole value, so a switch over this type has only one case.
     */
    REQUEST
}
