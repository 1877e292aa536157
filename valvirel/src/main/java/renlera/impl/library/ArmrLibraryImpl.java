/*
 * Holds a validated library rule: the common rule parts go to the actionable-rule parent with the
 * LIBRARY type, and the library list is stored as given and returned by its getter unchanged.
 */
package renlera.impl.library;

import renlera.api.ArmrList;
import renlera.api.ArmrString;
import renlera.api.core.ArmrAction;
import renlera.api.core.ArmrMetadata;
import renlera.api.core.ArmrRuleType;
import renlera.api.library.ArmrLibrary;
import renlera.impl.core.ArmrActionableRuleImpl;

/**
 * A {@code library} rule: the native libraries of its {@code load(...)} declaration.
 */
public final class ArmrLibraryImpl extends ArmrActionableRuleImpl implements ArmrLibrary {

    private final ArmrList libraryList;

    public ArmrLibraryImpl(ArmrString appName, ArmrString ruleName, ArmrList libraryList, ArmrAction action, ArmrList targetOSList, ArmrMetadata metadata) {
        super(ArmrRuleType.LIBRARY, appName, ruleName, action, targetOSList, metadata);
        this.libraryList = libraryList;
    }

    @Override
    public ArmrList getLibraryList() {
        return libraryList;
    }

    @Override
    protected Object[] ownValues() {
        // The single value this rule type adds to the common ones.
        return new Object[]{libraryList};
    }
}
