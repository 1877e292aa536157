/*
 * Checks the lookup declaration of a dns rule and returns its single target string. validateTarget
 * first rejects a missing declaration. It then hands the list and entry checks to
 * validateIsArmrListOfNonEmptyEntries, with validateListEntry overridden to require strings, and
 * finally requires exactly one entry. The cast of that entry to ArmrString relies on the string
 * check. allowedKeys reports lookup as the only declaration this validator reads.
 */
package renlera.impl.dns.validators.v2;

import renlera.api.ArmrConstant;
import renlera.api.ArmrList;
import renlera.api.ArmrObject;
import renlera.api.ArmrString;
import renlera.api.constants.ArmrDnsConstants;
import renlera.impl.core.InvalidArmrRuleException;
import renlera.impl.core.validators.ArmrValidatorBase;
import renlera.impl.core.validators.FirstClassRuleObjectValidator;
import renlera.java.ArmrPrimitives;

import java.util.Collections;
import java.util.List;

/**
 * Validates the {@code lookup("host")} declaration of a dns rule: exactly one host name, or
 * {@code "*"} for every lookup.
 */
public class DnsLookupValidator extends ArmrValidatorBase implements FirstClassRuleObjectValidator {

    public DnsLookupValidator(ArmrObject lookupList) {
        super(lookupList);
    }

    public ArmrString validateTarget() throws InvalidArmrRuleException {
        if (validatableObject == null) {
            throw new InvalidArmrRuleException("missing \"" + ArmrDnsConstants.LOOKUP_KEY + "\" declaration");
        }
        ArmrList targets = validateIsArmrListOfNonEmptyEntries("\"" + ArmrDnsConstants.LOOKUP_KEY + "\" declaration");
        // A declaration such as lookup("a", "b") has two entries and fails here; "*" counts as one
        // entry like any host name.
        if (ArmrPrimitives.toJavaInt(targets.size()) != 1) {
            throw new InvalidArmrRuleException("\"" + ArmrDnsConstants.LOOKUP_KEY
                    + "\" declaration must hold exactly one host name, or \"*\" for every lookup");
        }
        return (ArmrString) targets.getObjectIterator().next();
    }

    @Override
    protected void validateListEntry(ArmrObject entry, String entryContext) throws InvalidArmrRuleException {
        if (!(entry instanceof ArmrString)) {
            throw new InvalidArmrRuleException(entryContext + " list entries must be strings");
        }
    }

    @Override
    public List<ArmrConstant> allowedKeys() {
        return Collections.singletonList(ArmrDnsConstants.LOOKUP_KEY);
    }
}
