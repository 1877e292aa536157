package renlera.impl.core.validators.v2;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrConstant;
import renlera.api.ArmrList;
import renlera.api.ArmrObject;
import renlera.api.ArmrString;
import renlera.api.constants.ArmrGeneralConstants;
import renlera.api.core.ArmrObjectIterator;
import renlera.impl.core.InvalidArmrRuleException;

import java.util.Map;

/**
 * Validates a declaration that lists file paths, such as {@code read("/etc/shadow")}: it must list
 * at least one path, every path a string that is absolute on the rule's operating systems (a Unix
 * path starts with {@code /}, a Windows one with a drive such as {@code C:} or with {@code \\}). A
 * path may also start with the wildcard {@code *}.
 */
public class ArmrPathValidator {

    private final Map<String, ArmrList> visitorSymbolTable;

    public ArmrPathValidator(Map<String, ArmrList> visitorSymbolTable) {
        this.visitorSymbolTable = visitorSymbolTable;
    }

    public ArmrList validatePaths(ArmrConstant key, ArmrList targetOSList) throws InvalidArmrRuleException {
        ArmrList paths = visitorSymbolTable.get(key.toString());
        if (paths == null) {
            throw new InvalidArmrRuleException("missing \"" + key + "\" declaration");
        }
        if (paths.isEmpty() == ArmrBoolean.TRUE) {
            throw new InvalidArmrRuleException("\"" + key + "\" declaration must list at least one path");
        }
        // any accepts both Unix and Windows paths.
        boolean anyOS = targetOSList.contains(ArmrGeneralConstants.ANY_KEY) == ArmrBoolean.TRUE;
        boolean windows = anyOS || targetOSList.contains(ArmrGeneralConstants.WINDOWS_KEY) == ArmrBoolean.TRUE;
        // Without windows in the list only Unix paths are accepted. With windows, Unix paths are
        // accepted only if another OS is also listed.
        boolean unix = anyOS || !windows;
        // [windows] accepts only Windows paths; [windows, linux] accepts both.
        for (ArmrObjectIterator os = targetOSList.getObjectIterator(); !unix && os.hasNext() == ArmrBoolean.TRUE; ) {
            unix = !ArmrGeneralConstants.WINDOWS_KEY.equals(os.next());
        }
        for (ArmrObjectIterator it = paths.getObjectIterator(); it.hasNext() == ArmrBoolean.TRUE; ) {
            ArmrObject path = it.next();
            if (!(path instanceof ArmrString) || ((ArmrString) path).isEmpty() == ArmrBoolean.TRUE) {
                throw new InvalidArmrRuleException("\"" + key + "\" paths must be non-empty strings, found \"" + path + "\"");
            }
            String text = path.toString();
            // A leading * is accepted on every OS, and the rest of the path is not checked.
            boolean absolute = text.startsWith("*")
                    || (unix && text.startsWith("/"))
                    || (windows && (text.startsWith("\\\\") || text.matches("^[a-zA-Z]:[\\\\/].*")));
            if (!absolute) {
                throw new InvalidArmrRuleException("\"" + key + "\" path \"" + text
                        + "\" must be absolute on " + targetOSList);
            }
        }
        // Returns the declared list itself, unchanged.
        return paths;
    }
}
