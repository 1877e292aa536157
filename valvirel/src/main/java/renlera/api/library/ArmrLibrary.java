package renlera.api.library;

import renlera.api.ArmrList;
import renlera.api.core.ArmrActionableRule;

/**
 * Represents a {@code library} rule.
 */
public interface ArmrLibrary extends ArmrActionableRule {
    /**
     * Returns the paths of the {@code load} declaration.
     */
    ArmrList getLibraryList();
}
