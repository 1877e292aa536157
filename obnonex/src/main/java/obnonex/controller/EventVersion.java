/*
 * Event format versions: LEGACY without an OrgId, V1 in Portal mode.
 */
package obnonex.controller;

public enum EventVersion {
    LEGACY,
    V1;

    public static final Long VERSION_1 = 1L;
}
