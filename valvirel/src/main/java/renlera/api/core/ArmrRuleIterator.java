/*
 * Walks the rules of an app, as ArmrApp.getRuleIterator returns.
 */
package renlera.api.core;

import renlera.api.ArmrBoolean;

public interface ArmrRuleIterator {
    ArmrBoolean hasNext();

    ArmrRule next();
}
