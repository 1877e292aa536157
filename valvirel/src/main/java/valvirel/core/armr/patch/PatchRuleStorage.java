/*
 * Collects ARMR patch rules into per-class accessors keyed by class name, then commits them by
 * redefining every loaded class that has patches. addRule stages rules in patchesToCommit, and
 * commit makes that map live as patches. Once the VM has booted, commit also locks the accessors,
 * sets the trampoline timestamp from the patch total and reloads the affected classes, and it
 * falls back to an empty live map if reloading fails. clear redefines the patched classes without
 * patches, and lookups read only the live map.
 */
package valvirel.core.armr.patch;

import renlera.api.core.ArmrRuleType;
import renlera.api.patch.ArmrPatch;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import valvirel.core.armr.ArmrBoundedRuleStorage;
import valvirel.core.armr.ArmrLogger;
import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.env.Environment;
import valvirel.core.env.NSLRSupport;
import valvirel.core.logging.CefSeverity;
import valvirel.core.recompiler.MemberInfo;
import valvirel.core.recompiler.Recompiler;

public class PatchRuleStorage extends ArmrBoundedRuleStorage<ArmrPatch> {
    /**
     * Shared empty accessor returned for classes that have no patches.
     */
    private final static ClassPatchAccessor EMPTY_STORAGE = new ClassPatchAccessor();
    private final Map<String, ClassPatchAccessor> patchesToCommit = new HashMap<String, ClassPatchAccessor>();
    private Map<String, ClassPatchAccessor> patches = Collections.emptyMap();

    public PatchRuleStorage(ArmrLogger logger) {
        super(logger);
    }

    public boolean addRule(ArmrPatch loadedRule) {
        Patch pi = new PatchInfo(logger, loadedRule);
        // Rules without a Java code block are logged as link failures, unloaded and rejected with
        // false.
        if (!pi.hasJavaCodeBlock()) {
            logger.logRuleLinkFailure(pi.getArmrPatchRef(), "patch does not have a Java code block", CefSeverity.LOW);
            logger.logRuleUnload(loadedRule);
            return false;
        }

        // The function name is split like a call target: "pkg/Foo.bar(I)V" gives class "pkg/Foo",
        // method "bar" and desc "(I)V". A name lacking a dot or parenthesis is rejected with an
        // exception.
        final String fun = loadedRule.getFunction().getFunctionName().toString();
        final int dotPos = fun.indexOf('.');
        final int parenPos = fun.indexOf('(');
        if (dotPos < 0 || parenPos < 0)
            throw new IllegalArgumentException("Invalid function '" + fun + '\'');
        final String className = fun.substring(0, dotPos);

        // Each class gets one accessor, created on first use and reused for later rules of that
        // class.
        ClassPatchAccessor pStorage = patchesToCommit.get(className);
        if (pStorage == null) {
            pStorage = new ClassPatchAccessor(className);
            patchesToCommit.put(className, pStorage);
        }

        final String methodName = fun.substring(dotPos+1, parenPos);
        final String desc = fun.substring(parenPos);

        pStorage.putPatch(new MemberInfo(methodName, desc), pi);
        return true;
    }

    public boolean isEmpty() {
        // Staged rules count too, so the storage is not empty after addRule even before commit.
        return patches.isEmpty() && patchesToCommit.isEmpty();
    }

    public ArmrRuleType getRuleType() {
        return ArmrRuleType.PATCH;
    }

    /**
     * Decode ARMR compatible name of a class
     */
    private static String decodeName(final Class<?> targetClass) {
        // Class.getName returns dotted names, so dots become slashes before decoding, for
        // comparison with the map keys.
        return NSLRSupport.decodeName(targetClass.getName().replace('.', '/'));
    }

    private void addClassesToRedefineGroup(final Map<String, ClassPatchAccessor> patchMap, final HashSet<Class> redefinitionGroup, final Class[] allLoadedClasses) {
        for(final Class targetClass: allLoadedClasses) {
            // Null entries in the loaded-class array are skipped.
            if(targetClass == null)
                continue;
            final String name = decodeName(targetClass);
            if(patchMap != null && patchMap.containsKey(name)) {
                redefinitionGroup.add(targetClass);
            }
        }
    }

    public boolean commit() {
        // Before boot no class is redefined; the staged map simply becomes live.
        if(!Environment.getEnvironment().isBooted()) {
            // delay redefinition until the VM has booted
            patches = patchesToCommit;
            return true;
        }

        // lock all patches from future modification
        int totalPatches = 0;
        // Accessors are locked before the live map switches, and the total patch count is passed
        // to the trampoline timestamp.
        for(ClassPatchAccessor pStoragePostProcessor: patchesToCommit.values()) {
            totalPatches += pStoragePostProcessor.totalPatches();
            pStoragePostProcessor.lockForModification();
        }

        CodeBlockTrampoline.updateTimestamp(totalPatches);

        // Create a container for storing the classes that will participate in
        // the redefinition process
        final HashSet<Class> redefinitionGroup = Recompiler.makeContainerForClasses(
                (patchesToCommit != null ? patchesToCommit.size() : 0) + 10);

        final Class[] allLoadedClasses = Recompiler.getRecompiler().getAllLoadedClasses();
        addClassesToRedefineGroup(patchesToCommit, redefinitionGroup, allLoadedClasses);

        // use the newly loaded patches
        patches = patchesToCommit;
        if(reloadAll(redefinitionGroup))
            return true;
        // revert state
        patches = Collections.emptyMap();
        return false;
    }

    public void clear() {
        CodeBlockTrampoline.updateTimestamp(0);

        // remove all patches
        final HashSet<Class> redefinitionGroup = Recompiler.makeContainerForClasses(
                patches.size() + 10);
        final Class[] allLoadedClasses = Recompiler.getRecompiler().getAllLoadedClasses();

        // Classes are gathered before the live map is emptied, since afterwards no class would
        // match.
        addClassesToRedefineGroup(patches, redefinitionGroup, allLoadedClasses);

        // log the unload of every known patch
        for(final ClassPatchAccessor pStorage: patches.values()) {
            for (Patch patch : pStorage.getAllPatches())
                logger.logRuleUnload(patch.getArmrPatchRef());
        }
        patches = Collections.emptyMap();
        reloadAll(redefinitionGroup);
    }

    /**
     * Any Throwable from reloading is handed to the ARMR self-test and turned into false.
     */
    private static boolean reloadAll(final Set<Class> redefinitionGroup) {
        try {
            Recompiler.getRecompiler().reloadAll(redefinitionGroup);
        } catch(final Throwable t) {
            BuiltInSelfTest.ARMR.failIfEnabled(t);
            return false;
        }
        return true;
    }

    /**
     * Retrieves the patches registered for a class
     *
     * @param className the class name of the patches
     * @return the class's patches, or an empty storage if there are none
     */
    public ClassPatchAccessor getPatchesForClass(final String className) {
        // run in checked mode
        if(BuiltInSelfTest.ARMR.isEnabled() && (className.indexOf('.') >= 0 || NSLRSupport.decodeName(className) != className)) {
            // With self-test on, a name that holds a dot, or one for which decodeName returns a
            // different string instance, is reported as invalid.
            BuiltInSelfTest.ARMR.fail("Invalid class name '" + className + "' for patch lookup");
        }
        ClassPatchAccessor retVal;
        // Only the live map is consulted, so staged rules stay invisible until commit.
        if((retVal = patches.get(className)) == null)
            return EMPTY_STORAGE;
        return retVal;
    }

    /**
     * Equality and hash use only the staged map.
     */
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PatchRuleStorage)) return false;

        PatchRuleStorage that = (PatchRuleStorage) o;

        if (!patchesToCommit.equals(that.patchesToCommit)) return false;

        return true;
    }

    public int hashCode() {
        return patchesToCommit.hashCode();
    }
}
