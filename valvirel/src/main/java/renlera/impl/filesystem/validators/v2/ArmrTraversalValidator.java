/*
 * Reads the traversal declaration from the parser's symbol table and turns it into a list of
 * option constants. A missing declaration yields an empty list, while a declared but empty one is
 * an error. Each entry must equal relative or absolute. Entries are returned in declaration order,
 * and a repeated option is kept twice. allowedKeys names traversal, so feeding this validator to
 * the rule structure check lets the declaration through.
 */
package renlera.impl.filesystem.validators.v2;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrConstant;
import renlera.api.ArmrList;
import renlera.api.ArmrObject;
import renlera.api.constants.ArmrFileSystemConstants;
import renlera.api.core.ArmrObjectIterator;
import renlera.impl.core.InvalidArmrRuleException;
import renlera.impl.core.validators.FirstClassRuleObjectValidator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Validates the {@code traversal(relative, absolute)} declaration of a filesystem rule.
 */
public class ArmrTraversalValidator implements FirstClassRuleObjectValidator {

    /**
     * The fixed set of accepted options, which is also printed in both error messages.
     */
    private static final List<ArmrConstant> TRAVERSAL_OPTIONS =
            Arrays.asList(ArmrFileSystemConstants.RELATIVE_KEY, ArmrFileSystemConstants.ABSOLUTE_KEY);

    private final Map<String, ArmrList> visitorSymbolTable;

    public ArmrTraversalValidator(Map<String, ArmrList> visitorSymbolTable) {
        this.visitorSymbolTable = visitorSymbolTable;
    }

    /**
     * Returns the declared options; empty when the rule has no traversal declaration.
     */
    public List<ArmrConstant> validateTraversalOptions() throws InvalidArmrRuleException {
        ArmrList options = visitorSymbolTable.get(ArmrFileSystemConstants.TRAVERSAL_KEY.toString());
        if (options == null) {
            return Collections.emptyList();
        }
        if (options.isEmpty() == ArmrBoolean.TRUE) {
            throw new InvalidArmrRuleException("\"" + ArmrFileSystemConstants.TRAVERSAL_KEY
                    + "\" declaration must list at least one of: " + TRAVERSAL_OPTIONS);
        }
        List<ArmrConstant> result = new ArrayList<>();
        for (ArmrObjectIterator it = options.getObjectIterator(); it.hasNext() == ArmrBoolean.TRUE; ) {
            ArmrObject option = it.next();
            // Membership is tested with equals against the two constants, and only an entry that
            // passes reaches the cast to ArmrConstant below; traversal(relative, up) fails on up.
            if (!TRAVERSAL_OPTIONS.contains(option)) {
                throw new InvalidArmrRuleException("unsupported \"" + ArmrFileSystemConstants.TRAVERSAL_KEY
                        + "\" option \"" + option + "\". Must be one of: " + TRAVERSAL_OPTIONS);
            }
            result.add((ArmrConstant) option);
        }
        return result;
    }

    @Override
    public List<ArmrConstant> allowedKeys() {
        return Collections.singletonList(ArmrFileSystemConstants.TRAVERSAL_KEY);
    }
}
