package renlera.api.patch;

import renlera.api.ArmrList;
import renlera.api.ArmrObject;
import renlera.api.ArmrString;

/**
 * The {@code function("pkg/Class.method(desc)", checksums: [...])} declaration of a patch rule.
 */
public interface ArmrFunction extends ArmrObject {
    /**
     * The name as written in the rule, in the form pkg/Class.method(desc).
     */
    ArmrString getFunctionName();

    /**
     * Returns the checksums of the class versions the patch applies to, or null for any version.
     */
    ArmrList getChecksums();
}
