/*
 * Turns a rule's input list into taint sources and writes rule-execution events that carry
 * extensions taken from related taint data. createTaintSources expands each ARMR input into one or
 * more TaintSource values and rejects unknown inputs and empty lists. logEvent skips rules whose
 * action turns logging off, builds an event through the shared logger, writes the caller's
 * extensions, then the taint extensions, then commits. buildExtensionsFrom groups taint values per
 * key in first-seen order; at write time it escapes them, joins them with commas and renames a key
 * that would clash with a different value already on the event.
 */
package valvirel.core.armr;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrList;
import renlera.api.ArmrObject;
import renlera.api.core.ArmrActionableRule;
import renlera.api.core.ArmrObjectIterator;
import renlera.api.sql.ArmrInput;
import renlera.java.ArmrPrimitives;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

import valvirel.core.logging.CefEvent;
import valvirel.core.logging.CefEventLimits;
import valvirel.core.logging.CefLogUtils;
import valvirel.core.logging.ExtensionContainer;
import valvirel.core.tainting.TaintData;
import valvirel.core.tainting.TaintDescription;
import valvirel.core.tainting.TaintSource;
import valvirel.core.utils.StringUtils;

/**
 * The bound on T lets logEvent read each rule's action and hand the rule to the logger and to
 * CefEventLimits.
 */
public abstract class ArmrTaintedRuleStorage<T extends ArmrActionableRule> extends ArmrBoundedRuleStorage<T> {

    /**
     * Taint sources configured for this storage.
     */
    protected final EnumSet<TaintSource> configuredTaintSources = EnumSet.noneOf(TaintSource.class);

    /**
     * @param logger the logger.
     */
    protected ArmrTaintedRuleStorage(ArmrLogger logger) {
        super(logger);
    }

    /**
     * @param ruleInputs rule inputs.
     *
     * @return set of taint sources.
     */
    public EnumSet<TaintSource> createTaintSources(ArmrList ruleInputs) {
        // The EnumSet keeps sources unique, so a repeated input such as HTTP twice adds nothing
        // new.
        EnumSet<TaintSource> taintSources = EnumSet.noneOf(TaintSource.class);

        ArmrObjectIterator inputsIterator = ruleInputs.getObjectIterator();
        while (ArmrPrimitives.toJavaBoolean(inputsIterator.hasNext())) {
            ArmrObject next = inputsIterator.next();

            // Inputs are compared by identity, so only the ArmrInput constants themselves match;
            // for example, [HTTP, DATABASE] yields four sources.
            if (ArmrInput.HTTP == next) {
                taintSources.add(TaintSource.SERVLET);
                taintSources.add(TaintSource.HTTP_SERVLET);
                taintSources.add(TaintSource.HTTP_COOKIE);
            } else if (ArmrInput.DATABASE == next) {
                taintSources.add(TaintSource.DATABASE);
            } else if (ArmrInput.DESERIALIZATION == next) {
                taintSources.add(TaintSource.JAVA_DESERIALIZATION);
                taintSources.add(TaintSource.XML_DESERIALIZATION);
            } else {
                // One unknown input aborts the whole conversion, and the sources gathered so far
                // are discarded.
                throw new IllegalArgumentException("unsupported taint source \"" + next + "\"");
            }
        }

        // This is reached with an empty set only when the input list itself was empty, since every
        // branch above either adds or throws.
        if (taintSources.isEmpty()) {
            throw new IllegalArgumentException("at least one taint source must be specified");
        }

        return taintSources;
    }

    /**
     * Writes to the event.
     *
     * @param rule          rule.
     * @param message       message.
     * @param extensions    extensions.
     * @param relatedTaints related taints.
     */
    public final void logEvent(T rule, String message, ExtensionContainer extensions, TaintData[] relatedTaints) {
        // The check is a reference comparison with ArmrBoolean.FALSE, so any other value,
        // including null, lets logging go ahead.
        if (rule.getAction().shouldLog() == ArmrBoolean.FALSE) {
            return;
        }
        CefEvent event = logger.buildRuleExecutionEvent(
            rule,
            message,
            CefEventLimits.isAboveLimit(rule)
        );
        // Caller extensions go first, so a taint key whose value differs from one written here
        // gets the taintData prefix instead of replacing it.
        extensions.writeTo(event);
        buildExtensionsFrom(relatedTaints)
            .writeTo(event);
        // Commit comes last, after both sets of extensions are on the event.
        event.commit();
    }

    /**
     * Shortcut to {@link #logEvent(ArmrActionableRule, String, ExtensionContainer, valvirel.core.tainting.TaintData[])}
     * with {@link ExtensionContainer#EMPTY}.
     *
     * @param rule          rule.
     * @param message       message.
     * @param relatedTaints related taints.
     */
    public final void logEvent(T rule, String message, TaintData[] relatedTaints) {
        logEvent(rule, message, ExtensionContainer.EMPTY, relatedTaints);
    }

    /**
     * @param extensions extensions.
     * @param key        key.
     * @param value      value.
     */
    private static void addExtensionToMap(HashMap<String, LinkedHashSet<String>> extensions, String key, String value) {
        // Null values are dropped, so a key whose values are all null never appears in the map.
        if (value == null) {
            return;
        }
        LinkedHashSet<String> valuesForKey = extensions.get(key);
        if (valuesForKey == null) {
            // The LinkedHashSet drops duplicate values for a key and keeps first-seen order for
            // the later comma join.
            valuesForKey = new LinkedHashSet<String>(1);
            extensions.put(key, valuesForKey);
        }
        valuesForKey.add(value);
    }

    /**
     * Creates a ExtensionContainer from a list of TaintData.
     *
     * @param relatedTaints related taints.
     *
     * @return ExtensionContainer.
     */
    public static ExtensionContainer buildExtensionsFrom(TaintData[] relatedTaints) {
        // Null or empty input returns the shared EMPTY container, so no map is built.
        if (relatedTaints == null || relatedTaints.length == 0) {
            return ExtensionContainer.EMPTY;
        }
        final HashMap<String, LinkedHashSet<String>> cefExtensions = new HashMap<String, LinkedHashSet<String>>();
        for (TaintData taintData : relatedTaints) {
            // Null entries in the array are skipped without adding anything.
            if (taintData == null) {
                continue;
            }

            // Each taint adds its source's enum name under taintSource; for example, taints from
            // DATABASE and then SERVLET end up as "DATABASE,SERVLET".
            addExtensionToMap(cefExtensions, "taintSource", taintData.source.name());
            TaintDescription taintDescription = taintData.taintDescription;

            // taint data extensions
            for (String key : taintDescription.getExtensions().keySet()) {
                // Extension values are cast to String, so any value of another type throws
                // ClassCastException here.
                String value = (String) taintDescription.getExtensions().get(key);
                addExtensionToMap(cefExtensions, key, value);
            }
        }
        // The map is built once and read on every writeTo call, and HashMap gives no fixed key
        // order.
        return new ExtensionContainer() {
            @Override
            public void writeTo(CefEvent event) {
                Iterator<String> keys = cefExtensions.keySet().iterator();
                while (keys.hasNext()) {
                    String key = keys.next();
                    Collection<String> values = cefExtensions.get(key);

                    // Escaping works on a copy, so the stored sets keep their raw values and each
                    // call escapes them afresh.
                    List<String> escapedValues = new ArrayList<String>(values);
                    for (int i = 0; i < escapedValues.size(); i++) {
                        escapedValues.set(
                            i,
                            CefLogUtils.encodeSpecialCharacters(escapedValues.get(i))
                        );
                    }
                    String value = StringUtils.join(escapedValues, ",");

                    // prefix the key with "taintData" if the event already has a different value for it
                    if (event.getExtensions().containsKey(key) &&
                        !((String) event.getExtensions().get(key)).equals(value)) {
                        // For example, the key "path" becomes "taintDataPath" when the event
                        // already holds a different path.
                        StringBuilder keyBuilder = new StringBuilder(key);
                        keyBuilder.setCharAt(0, Character.toUpperCase(keyBuilder.charAt(0)));
                        key = keyBuilder.insert(0, "taintData").toString();
                    }

                    // When the key is unchanged and matches an equal existing value, the same
                    // value is simply added again.
                    event.addExtension(key, value);
                }
            }
        };
    }
}
