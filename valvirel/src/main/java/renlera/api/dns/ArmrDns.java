/*
 * Exposes a dns rule's lookup target and whether the rule applies on all targets.
 */
package renlera.api.dns;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrString;
import renlera.api.core.ArmrActionableRule;

/**
 * Represents {@code dns(lookup_target, on_all_targets)} rule operations
 */
public interface ArmrDns extends ArmrActionableRule {
    ArmrString getLookupTarget();
    ArmrBoolean onAllTargets();
}
