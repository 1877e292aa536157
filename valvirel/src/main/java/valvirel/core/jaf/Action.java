/*
 * Maps rule outcomes to four actions, each flagged as letting the operation proceed (ALLOW,
 * DETECT) or not (DENY, PROTECT), and converts ARMR actions to them.
 */
package valvirel.core.jaf;

import renlera.api.core.ArmrAction;
import renlera.api.core.ArmrActionType;

import drlvm.unsafe.Inaccessible;

@Inaccessible
public enum Action
{
    /**
     * Declaration order matters: BaseRule.getMoreRestrictiveRule compares ordinals, so an earlier
     * constant counts as more restrictive.
     */
    DENY(false),
    PROTECT(false),
    ALLOW(true),
    DETECT(true),
    ;

    
    private final boolean isAllowed;
    
    
    Action(boolean isAllowed)
    {
        this.isAllowed = isAllowed;
    }
    
    
    public boolean isAllowed()
    {
        return isAllowed;
    }

    
    public static Action fromArmrAction(final ArmrAction armrAction)
    {
        final ArmrActionType armrActionType = armrAction.getActionType();
        switch (armrActionType) {
            case ALLOW:
                return ALLOW;
                
            case DETECT:
                return DETECT;
                
            // An ARMR PROTECT maps to DENY, not PROTECT, so fromArmrAction never returns PROTECT.
            case PROTECT:
                return DENY;
                
            default:
                // Any other action type ends the whole rule translation with this unchecked
                // exception.
                throw new IllegalArgumentException(
                    "Unsupported ArmrActionType " + armrActionType.toString());
        }
    }

}
