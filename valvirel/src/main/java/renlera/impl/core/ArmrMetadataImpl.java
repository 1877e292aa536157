/*
 * Keeps the entries keyed by constant plus a separate set of the keys allowed in logs. Both are
 * copied at construction, so later changes to the caller's collections do not reach this object.
 * Iteration yields the entry values, isLoggable checks the key set, and equality needs both the
 * maps and the sets to match.
 */
package renlera.impl.core;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrConstant;
import renlera.api.ArmrNamedValue;
import renlera.api.ArmrObject;
import renlera.api.core.ArmrMetadata;
import renlera.api.core.ArmrObjectIterator;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import valvirel.core.utils.ObjectsUtils;

/**
 * Validated metadata of a rule or app: every entry by key, and the keys of the loggable ones.
 */
public final class ArmrMetadataImpl implements ArmrMetadata {

    /**
     * Shared empty instance that ArmrRuleImpl substitutes when a rule has no metadata, so
     * getMetadata never returns null.
     */
    public static final ArmrMetadataImpl EMPTY =
            new ArmrMetadataImpl(new HashMap<ArmrConstant, ArmrNamedValue>(), Collections.<ArmrConstant>emptySet());

    private final Map<ArmrConstant, ArmrNamedValue> entries;
    private final Set<ArmrConstant> loggableKeys;

    public ArmrMetadataImpl(HashMap<ArmrConstant, ArmrNamedValue> entries, Set<ArmrConstant> loggableKeys) {
        this.entries = new HashMap<>(entries);
        this.loggableKeys = new HashSet<>(loggableKeys);
    }

    @Override
    public ArmrObjectIterator getObjectIterator() {
        // Walks a HashMap's values, so the order is unspecified and may differ between two equal
        // metadata objects.
        final Iterator<ArmrNamedValue> it = entries.values().iterator();
        return new ArmrObjectIterator() {
            @Override
            public ArmrBoolean hasNext() {
                return ArmrBoolean.valueOf(it.hasNext());
            }

            @Override
            public ArmrObject next() {
                return it.next();
            }
        };
    }

    @Override
    public ArmrBoolean isLoggable(ArmrConstant key) {
        // A key that has an entry but is absent from loggableKeys answers FALSE.
        return ArmrBoolean.valueOf(loggableKeys.contains(key));
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ArmrMetadataImpl)) {
            return false;
        }
        ArmrMetadataImpl that = (ArmrMetadataImpl) obj;
        return entries.equals(that.entries) && loggableKeys.equals(that.loggableKeys);
    }

    @Override
    public int hashCode() {
        return ObjectsUtils.hash(entries, loggableKeys);
    }

    @Override
    public String toString() {
        return entries.values().toString();
    }
}
