/*
 * Concrete FileRule with no added behaviour; its constructor hands every argument to FileRule,
 * which parses the parameter.
 */
package valvirel.core.jaf;

import renlera.api.core.ArmrActionableRule;

import drlvm.unsafe.Inaccessible;

@Inaccessible
public class FileNativeRule extends FileRule{

    public FileNativeRule( String pattern, Action action, Rule prev, ArmrActionableRule armrRule ) throws InvalidRuleException{
        super( pattern, action, prev, armrRule );
    }
}
