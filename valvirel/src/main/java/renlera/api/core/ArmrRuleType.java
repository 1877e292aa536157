package renlera.api.core;

import renlera.api.ArmrConstant;
import renlera.api.constants.ArmrDnsConstants;
import renlera.api.constants.ArmrFileSystemConstants;
import renlera.api.constants.ArmrGeneralConstants;
import renlera.api.constants.ArmrLibraryConstants;
import renlera.api.constants.ArmrMarshalConstants;
import renlera.api.constants.ArmrPatchConstants;
import renlera.api.constants.ArmrProcessConstants;
import renlera.api.constants.ArmrSanitizationConstants;
import renlera.api.constants.ArmrSocketConstants;
import renlera.api.constants.ArmrSqlConstants;

/**
 * The rule types, named by the keyword that opens a rule.
 * <p>
 * PROCESS comes last: ArmrRules keeps one storage per type in a list indexed by ordinal that has
 * one slot fewer than there are types, and process rules go to the legacy rule sets, never to a
 * storage.
 */
public enum ArmrRuleType {
    DNS(ArmrDnsConstants.DNS_KEY),
    FILESYSTEM(ArmrFileSystemConstants.FILESYSTEM_KEY),
    /**
     * Uses the general http word. ArmrHttpConstants.HTTP_KEY has the same text and compares equal.
     */
    HTTP(ArmrGeneralConstants.HTTP_KEY),
    LIBRARY(ArmrLibraryConstants.LIBRARY_KEY),
    MARSHAL(ArmrMarshalConstants.MARSHAL_KEY),
    PATCH(ArmrPatchConstants.PATCH_KEY),
    SANITIZATION(ArmrSanitizationConstants.SANITIZATION_KEY),
    SOCKET(ArmrSocketConstants.SOCKET_KEY),
    SQL(ArmrSqlConstants.SQL_KEY),
    /**
     * Ten types give nine storage slots, ordinals 0 to 8. New types go above this line so that
     * PROCESS keeps the last ordinal.
     */
    PROCESS(ArmrProcessConstants.PROCESS_KEY);

    private final ArmrConstant name;

    ArmrRuleType(ArmrConstant name) {
        this.name = name;
    }

    public ArmrConstant getName() {
        return name;
    }

    /**
     * @throws IllegalArgumentException when no rule type has the given name
     */
    public static ArmrRuleType fromConstant(ArmrConstant name) {
        for (ArmrRuleType type : values()) {
            if (type.name.equals(name)) {
                return type;
            }
        }
        // Unlike the other fromConstant lookups, this one throws. A null name also ends up here,
        // and its message shows "null".
        throw new IllegalArgumentException("unknown ARMR rule type \"" + name + "\"");
    }
}
