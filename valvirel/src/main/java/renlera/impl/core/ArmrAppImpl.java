/*
 * Holds one app from a rules file: its name, version, required language version, metadata, and the
 * rules added to it in order. addRule links each rule back to the app, and getRuleIterator walks
 * the live rule list. saveValue and restoreValue give patches a concurrent key-value store that
 * lasts as long as the app.
 */
package renlera.impl.core;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrInteger;
import renlera.api.ArmrString;
import renlera.api.core.ArmrApp;
import renlera.api.core.ArmrMetadata;
import renlera.api.core.ArmrRule;
import renlera.api.core.ArmrRuleIterator;
import renlera.api.core.ArmrVersion;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An app read from a rules file. Besides its rules it keeps the values its patches save with
 * {@code saveValue}.
 */
public final class ArmrAppImpl implements ArmrApp {

    private final ArmrString appName;
    private final ArmrInteger appVersion;
    private final ArmrVersion requiredVersion;
    private final ArmrMetadata metadata;
    /**
     * Plain ArrayList filled through addRule; iterators read it directly rather than a snapshot.
     */
    private final List<ArmrRule> rules = new ArrayList<>();
    /**
     * ConcurrentHashMap rejects null keys and values, which is why saveValue turns a null value
     * into a removal.
     */
    private final ConcurrentHashMap<String, Object> savedValues = new ConcurrentHashMap<>();

    public ArmrAppImpl(ArmrString appName, ArmrInteger appVersion, ArmrVersion requiredVersion, ArmrMetadata metadata) {
        this.appName = appName;
        this.appVersion = appVersion;
        this.requiredVersion = requiredVersion;
        this.metadata = metadata;
    }

    /**
     * Adds a rule built for this app; the rule's getApp() returns this app from then on.
     */
    public void addRule(ArmrRuleImpl rule) {
        // The back-reference is set first, so getApp() on any rule reached through the iterator
        // returns this app.
        rule.setApp(this);
        rules.add(rule);
    }

    @Override
    public ArmrRuleIterator getRuleIterator() {
        return new ArmrRuleIterator() {
            private int next;

            @Override
            public ArmrBoolean hasNext() {
                // Reads the current size on each call, so rules added after the iterator was
                // created are still visited. Calling next() past the end throws
                // IndexOutOfBoundsException.
                return ArmrBoolean.valueOf(next < rules.size());
            }

            @Override
            public ArmrRule next() {
                return rules.get(next++);
            }
        };
    }

    @Override
    public ArmrVersion getRequiredVersion() {
        return requiredVersion;
    }

    @Override
    public ArmrString getAppName() {
        return appName;
    }

    @Override
    public ArmrInteger getAppVersion() {
        return appVersion;
    }

    @Override
    public ArmrMetadata getMetadata() {
        return metadata;
    }

    /**
     * A null value removes the key.
     */
    public void saveValue(String key, Object value) {
        if (value == null) {
            savedValues.remove(key);
        } else {
            savedValues.put(key, value);
        }
    }

    /**
     * Returns null for a key that was never saved or has since been removed. A null key throws
     * NullPointerException.
     */
    public Object restoreValue(String key) {
        return savedValues.get(key);
    }

    @Override
    public String toString() {
        return "app(\"" + appName + "\", version: " + appVersion + ")";
    }
}
