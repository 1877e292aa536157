/*
 * Static helpers that read ARMR rule and list values and turn them into Java types. They cover
 * action flags (logging, full stack trace, allow or detect), string arrays from signature lists,
 * taint source sets from input lists, and comparisons of ARMR integers and list sizes against
 * zero. The class keeps no state beyond two constants, and every conversion of an ARMR boolean or
 * integer goes through ArmrPrimitives.
 */
package valvirel.core.armr;

import renlera.api.ArmrInteger;
import renlera.api.ArmrList;
import renlera.api.ArmrObject;
import renlera.api.core.ArmrActionType;
import renlera.api.core.ArmrActionableRule;
import renlera.api.core.ArmrObjectIterator;
import renlera.api.sql.ArmrInput;
import renlera.java.ArmrPrimitives;

import java.util.EnumSet;

import valvirel.core.tainting.TaintSource;

public final class ArmrRuleReader {

    /**
     * Compared case-insensitively, so "FULL" and "Full" also count as a full stack trace.
     */
    static final String ACTION_STACKTRACE_FULL = "full";

    /**
     * Built once and reused as the right-hand side of every zero comparison below.
     */
    private static final ArmrInteger ZERO_ARMR_INTEGER = ArmrPrimitives.newArmrInteger(0);

    public static boolean shouldLog(ArmrActionableRule rule) {
        return ArmrPrimitives.toJavaBoolean(rule.getAction().shouldLog());
    }

    /**
     * hasStacktrace is checked first, so getStacktrace is read only when the attribute is present.
     */
    public static boolean isStacktraceFull(ArmrActionableRule rule) {
        if (!ArmrPrimitives.toJavaBoolean(rule.getAction().hasStacktrace())) {
            return false;
        }
        return ACTION_STACKTRACE_FULL.equalsIgnoreCase(rule.getAction().getStacktrace().toString());
    }

    /**
     * A null list yields an empty array. Otherwise the size is read once and the iterator advanced
     * exactly that many times, and String.valueOf turns a null element into "null".
     */
    public static String[] toStringArray(final ArmrList methodSigs) {
        if (methodSigs == null) {
            return new String[0];
        }
        final String[] sigs = new String[ArmrPrimitives.toJavaInt(methodSigs.size())];
        final ArmrObjectIterator iterator = methodSigs.getObjectIterator();
        for(int i = 0; i < sigs.length; ++i) {
            sigs[i] = String.valueOf(iterator.next());
        }
        return sigs;
    }

    public static ArmrActionType getArmrActionType(ArmrActionableRule rule) {
        return rule.getAction().getActionType();
    }

    public static boolean isAllowedOrDetect(ArmrActionableRule rule) {
        return isAllowedOrDetect(getArmrActionType(rule));
    }

    /**
     * ALLOW.equals and DETECT.equals are called on the constants, so a null action type gives
     * false rather than an exception.
     */
    public static boolean isAllowedOrDetect(ArmrActionType actionType) {
        return ArmrActionType.ALLOW.equals(actionType) || ArmrActionType.DETECT.equals(actionType);
    }

    public static boolean isAllowed(ArmrActionableRule rule) {
        return isAllowed(getArmrActionType(rule));
    }

    public static boolean isAllowed(ArmrActionType actionType) {
        return ArmrActionType.ALLOW.equals(actionType);
    }

    /**
     * Elements are matched by identity against the ArmrInput constants. For example, [HTTP,
     * DATABASE] gives {SERVLET, HTTP_SERVLET, HTTP_COOKIE, DATABASE}, and a repeated input adds
     * nothing new to the EnumSet. Any other element throws at once. An empty list throws after the
     * loop, so the result always holds at least one source.
     */
    public static EnumSet<TaintSource> createTaintSources(final ArmrList taintSources) {
        final EnumSet<TaintSource> sources = EnumSet.noneOf(TaintSource.class);

        final ArmrObjectIterator iterator = taintSources.getObjectIterator();
        while (ArmrPrimitives.toJavaBoolean(iterator.hasNext())) {
            final ArmrObject taintSource = iterator.next();

            if (ArmrInput.HTTP == taintSource) {
                sources.add(TaintSource.SERVLET);
                sources.add(TaintSource.HTTP_SERVLET);
                sources.add(TaintSource.HTTP_COOKIE);
            } else if (ArmrInput.DATABASE == taintSource) {
                sources.add(TaintSource.DATABASE);
            } else if (ArmrInput.DESERIALIZATION == taintSource) {
                sources.add(TaintSource.JAVA_DESERIALIZATION);
                sources.add(TaintSource.XML_DESERIALIZATION);
            } else {
                throw new IllegalArgumentException("unsupported taint source \"" + taintSource + "\"");
            }
        }

        if (sources.isEmpty()) {
            throw new IllegalArgumentException("at least one taint source must be specified");
        }

        return sources;
    }


    /**
     * ARMR integers give isGreaterThan and equals but no greater-or-equal test here, so both
     * checks are combined; with a size of 0 the second check supplies true.
     */
    public static boolean armrListSizeGreaterThanOrEqualToZero(ArmrList armrList) {
        return ArmrPrimitives.toJavaBoolean(armrList.size().isGreaterThan(ZERO_ARMR_INTEGER)) || armrList.size().equals(ZERO_ARMR_INTEGER);
    }

    public static boolean armrListSizeGreaterThanZero(ArmrList armrList) {
        return ArmrPrimitives.toJavaBoolean(armrList.size().isGreaterThan(ZERO_ARMR_INTEGER));
    }

    public static boolean armrListSizeIsZero(ArmrList armrList) {
        return armrList.size().equals(ZERO_ARMR_INTEGER);
    }

    /**
     * Same two-step test as for list sizes: 5 passes through isGreaterThan, 0 through equals, and
     * -1 fails both.
     */
    public static boolean armrIntegerGreaterThanOrEqualToZero(ArmrInteger javaInt) {
        return ArmrPrimitives.toJavaBoolean(javaInt.isGreaterThan(ZERO_ARMR_INTEGER)) || javaInt.equals(ZERO_ARMR_INTEGER);
    }

    public static boolean armrIntegerGreaterThanZero(ArmrInteger javaInt) {
        return ArmrPrimitives.toJavaBoolean(javaInt.isGreaterThan(ZERO_ARMR_INTEGER));
    }


}
