/*
 * Collects the patches of one guest class, grouped by patched member, and keeps two flags
 * recording whether any patch carries checksums or occurrences. Patches are added with putPatch
 * while the accessor is built; lockForModification then wraps every list, the map and the set as
 * unmodifiable. filter builds a fresh accessor from the matching patches and locks it before
 * returning it. Equality and hashing use only the class name and the set of all patches.
 */
package valvirel.core.armr.patch;

import drlvm.unsafe.Inaccessible;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import valvirel.core.recompiler.MemberInfo;
import valvirel.core.utils.ObjectsUtils;

/**
 * Groups together all the {@link Patch patches} of a guest class, indexed by the
 * patched member. A new set can be {@link #filter(PatchMatcher) filtered} from it.
 *
 * @see Patch
 */
@Inaccessible
public final class ClassPatchAccessor {

    /**
     * Stored in slash form, so "a.b.C" becomes "a/b/C".
     */
    private final String className;

    /**
     * Per-member lists keep arrival order and may repeat a patch; allPatches holds each patch
     * once.
     */
    private Map<MemberInfo, List<Patch>> memberPatches;
    private Set<Patch> allPatches;
    /**
     * These flags are set by putPatch and never cleared; a filtered accessor recomputes them from
     * the patches it keeps.
     */
    private boolean hasChecksum = false;
    private boolean hasOccurrences = false;

    public ClassPatchAccessor() {
        // The no-argument form gives an empty accessor with an immutable empty set and no member
        // map.
        this.className = "";
        this.allPatches = Collections.emptySet();
    }

    ClassPatchAccessor(String className) {
        this.className = className.replace('.', '/');
        this.memberPatches = new HashMap<MemberInfo, List<Patch>>();
        this.allPatches = new HashSet<Patch>();
    }

    void putPatch(MemberInfo member, Patch patch) {
        // Creates the member's list on first use, so patches for the same member accumulate in
        // arrival order.
        List<Patch> patches = memberPatches.get(member);
        if (patches == null) {
            patches = new ArrayList<Patch>();
            memberPatches.put(member, patches);
        }

        patches.add(patch);
        allPatches.add(patch);
        // A single patch with checksums or occurrences is enough to raise the flag for the whole
        // class.
        if (!patch.getChecksums().isEmpty()) hasChecksum = true;
        if (patch.getOccurrences().length != 0) hasOccurrences = true;
    }

    int totalPatches() {
        return allPatches.size();
    }

    public Set<Patch> getAllPatches() {
        // Before locking, the set is a HashSet and is wrapped read-only; after locking, or for the
        // empty accessor, it is already unmodifiable and is returned directly.
        return allPatches instanceof HashSet
                ? Collections.unmodifiableSet(allPatches)
                : allPatches;
    }

    public boolean isEmpty() {
        return allPatches.isEmpty();
    }

    /**
     * Returns null when the member has no patch.
     */
    List<Patch> getPatchesForMember(MemberInfo memberInfo) {
        return memberPatches.get(memberInfo);
    }

    boolean hasChecksum() {
        return hasChecksum;
    }

    boolean hasOccurrences() {
        return hasOccurrences;
    }

    void lockForModification() {
        // Putting back an existing key is not a structural change, so HashMap permits replacing
        // the lists while the key set is being iterated.
        for (MemberInfo member : memberPatches.keySet()) {
            List<Patch> patches = memberPatches.get(member);
            patches = Collections.unmodifiableList(patches);
            memberPatches.put(member, patches);
        }
        // From here on putPatch would throw, so every patch must be added before this call.
        memberPatches = Collections.unmodifiableMap(memberPatches);
        allPatches = Collections.unmodifiableSet(allPatches);
    }

    /**
     * Filters a new patch-set corresponding to the specified criteria.
     *
     * @param matcher the {@link PatchMatcher} object used to filter the patches
     *
     * @return the new <code>ClassPatchAccessor</code> containing only the matched
     * {@link Patch} objects
     */
    ClassPatchAccessor filter(PatchMatcher<?> matcher) {
        // Matches are copied member by member, so a patch listed under two members stays under
        // both.
        ClassPatchAccessor newPatchAccessor = new ClassPatchAccessor(className);
        for (MemberInfo member : memberPatches.keySet()) {
            List<Patch> patches = memberPatches.get(member);
            for (Patch patch : patches) {
                if (matcher.matches(patch)) {
                    newPatchAccessor.putPatch(member, patch);
                }
            }
        }
        // The result is read-only at once, unlike an accessor that is still being built.
        newPatchAccessor.lockForModification();
        return newPatchAccessor;
    }

    @Override
    public String toString() {
        return "ClassPatchInfo[" + className + ':' + memberPatches + ']';
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof ClassPatchAccessor)) return false;

        ClassPatchAccessor that = (ClassPatchAccessor) other;
        // The member map is not compared, so two accessors with the same class and the same
        // patches are equal however those patches are grouped.
        return ObjectsUtils.equals(this.className, that.className)
                && this.allPatches.equals(that.allPatches);
    }

    @Override
    public int hashCode() {
        return ObjectsUtils.hash(className, allPatches);
    }

}
