package valvirel.core.armr.patch;

import renlera.api.core.ArmrApp;
import renlera.api.patch.ArmrPatch;
import renlera.api.patch.ArmrPatchType;

import java.util.List;

import valvirel.core.env.ClassLoaderReference;

/**
 * All the methods needed to represent a Patch object
 */
public interface Patch {

    /**
     * @return the rule name of this patch
     */
    public String getRuleName();

    /**
     * @return a list of checksums to decide whether or not this patch can be applied to the current target class
     */
    public List<String> getChecksums();

    /**
     * @return a list of occurrences to control the method hooking process
     */
    public int[] getOccurrences();

    /**
     * @return true if there is valid java code for compiling
     */
    public boolean hasJavaCodeBlock();

    /**
     * Compile this patch as a Java class.
     *
     * @param targetClassLoader the classloader which this patch belongs to, which also maps to the method being hooked
     * @param classBytes the bytes to compile
     * @return the results from compiling the code block
     */
    public CompileResult compile(ClassLoaderReference targetClassLoader, byte[] classBytes);

    /**
     * @return the type information for this patch object
     */
    public ArmrPatchType getType();

    /**
     * @return the app associated with this patch
     */
    public ArmrApp getApp();

    /**
     * Whether or not this type is compatible with the supplied type.
     *
     * @param type the type to check against
     * @return true if the two types are compatible or match to the same location
     */
    public boolean matches(ArmrPatchType type);

    /**
     * Whether or not this type is compatible with the supplied type, for a particular occurrence.
     *
     * @param type the type to check against
     * @return true if the two types are compatible or match to the same location
     */
    public boolean matches(ArmrPatchType type, int occurrence);

    /**
     * Whether or not this type matches the supplied parameters.
     *
     * @param type the type to check against
     * @param packageName the name of the package the class belongs to
     * @param methodName the name of the method to patch
     * @return true if the supplied parameters match the values in this object
     */
    public boolean matches(ArmrPatchType type, String packageName, String methodName);

    /**
     * Whether or not this type matches the supplied parameters.
     *
     * @param type the type to check against
     * @param packageName the name of the package the class belongs to
     * @param methodName the name of the method to patch
     * @param methodSignature the method signature to patch
     * @return true if the supplied parameters match the values in this object
     */
    public boolean matches(ArmrPatchType type, String packageName, String methodName, String methodSignature);

    /**
     * @return full className for the class containing the user java code
     */
    public String getClassNameOfLocation();

    /**
     * @return whether or not the occurrences set for this patch contains the supplied occurrence
     */
    public boolean containsOccurrence(int occurrence);

    /**
     * @return whether or not the occurrences set for this patch contains a value less than or equal to the supplied occurrence
     */
    public boolean containsOccurrencesLessThanOrEqualTo(int occurrence);

    /**
     * @return the armr patch reference in the Renlera API
     */
    ArmrPatch getArmrPatchRef();
}
