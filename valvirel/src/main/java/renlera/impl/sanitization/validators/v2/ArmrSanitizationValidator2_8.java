/*
 * Builds the undetermined setting of a 2.8 or later sanitization rule by walking the entries of
 * the undetermined declaration. A named logging entry sets whether undetermined values are logged.
 * Every other entry goes to the inherited validateValues, which sets whether those values count as
 * safe.
 */
package renlera.impl.sanitization.validators.v2;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrList;
import renlera.api.ArmrNamedValue;
import renlera.api.ArmrObject;
import renlera.api.constants.ArmrSanitizationConstants;
import renlera.api.core.ArmrObjectIterator;
import renlera.api.sanitization.ArmrUndetermined;
import renlera.impl.core.InvalidArmrRuleException;
import renlera.impl.interpreter.ArmrInterpreterUtils;
import renlera.impl.sanitization.ArmrUndeterminedImpl2_8;

import java.util.Map;

/**
 * Validates a sanitization rule of the 2.8 language on, whose {@code undetermined} also turns the
 * logging of undetermined values on or off: {@code undetermined(values: safe, logging: off)}.
 * Logging is on when left out.
 */
public class ArmrSanitizationValidator2_8 extends ArmrSanitizationValidator2_6 {

    public ArmrSanitizationValidator2_8(Map<String, ArmrList> visitorSymbolTable) {
        super(visitorSymbolTable);
    }

    @Override
    protected ArmrUndetermined validateUndetermined() throws InvalidArmrRuleException {
        // When the declaration is absent, or an entry is left out, the defaults hold: values are
        // not safe and they are logged.
        ArmrBoolean isSafe = ArmrBoolean.FALSE;
        ArmrBoolean shouldLog = ArmrBoolean.TRUE;
        ArmrList undetermined = visitorSymbolTable.get(ArmrSanitizationConstants.UNDETERMINED_KEY.toString());
        if (undetermined != null) {
            // Entries are read in order and each one overwrites its flag, so if logging appears
            // twice the last entry decides.
            for (ArmrObjectIterator it = undetermined.getObjectIterator(); it.hasNext() == ArmrBoolean.TRUE; ) {
                ArmrObject entry = it.next();
                if (entry instanceof ArmrNamedValue
                        && ((ArmrNamedValue) entry).getName().equals(ArmrSanitizationConstants.LOGGING_KEY)) {
                    shouldLog = ArmrInterpreterUtils.validateOnOff(ArmrSanitizationConstants.LOGGING_KEY,
                            ((ArmrNamedValue) entry).getArmrObject());
                } else {
                    // Any entry that is not a named logging value lands here, whether it is
                    // positional or has another name.
                    isSafe = validateValues(entry);
                }
            }
        }
        return new ArmrUndeterminedImpl2_8(isSafe, shouldLog);
    }
}
