package renlera.api.core;

import renlera.api.ArmrConstant;
import renlera.api.ArmrList;
import renlera.api.ArmrObject;
import renlera.api.ArmrString;

/**
 * A code block: {@code code(language: java, import: ["java.util.*"]): <% ... %>}.
 */
public interface ArmrCode extends ArmrObject {
    /**
     * Returns the imports of the code, or null when none is declared.
     */
    ArmrList getImports();

    /**
     * A bare word such as java, not a quoted string.
     */
    ArmrConstant getLanguage();

    ArmrString getSourceCode();
}
