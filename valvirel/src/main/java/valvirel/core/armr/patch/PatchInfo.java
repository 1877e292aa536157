/*
 * Holds one ARMR patch rule in a form the runtime can query. The constructor reads checksums,
 * sorted occurrence numbers and the location target, and splits the target into class, member and
 * descriptor, or into an offset, depending on the location type. Only a Java code block is kept,
 * and without one the patch cannot compile. Each matching overload accepts only its own family of
 * location types, the occurrence queries rely on the sorted array, and compile turns the Java
 * block into code reached through a trampoline under a fresh patch key.
 */
package valvirel.core.armr.patch;

import renlera.api.ArmrInteger;
import renlera.api.ArmrList;
import renlera.api.constants.ArmrGeneralConstants;
import renlera.api.core.ArmrApp;
import renlera.api.core.ArmrCode;
import renlera.api.core.ArmrObjectIterator;
import renlera.api.patch.ArmrLocation;
import renlera.api.patch.ArmrPatch;
import renlera.api.patch.ArmrPatchType;
import renlera.impl.interpreter.ArmrInterpreterUtils;
import renlera.java.ArmrPrimitives;

import drlvm.unsafe.Inaccessible;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import valvirel.core.armr.ArmrLogger;
import valvirel.core.config.LogCategory;
import valvirel.core.config.VMLog;
import valvirel.core.env.ClassLoaderReference;
import valvirel.core.utils.ObjectsUtils;

@Inaccessible
public final class PatchInfo implements Patch {
    private final ArmrPatch patchRule;
    private final String ruleName;

    private final ArmrPatchType type;
    private CodeBlock javaCodeBlock;
    private String className;
    private String methodName;
    private String desc;
    /**
     * Stays -1 except for INSTRUCTION and LINE locations.
     */
    private int offset = -1;

    private final List<String> checksums;
    /**
     * Kept sorted ascending; an empty array means the patch is not limited to particular
     * occurrences.
     */
    private final int [] occurrences;
    /**
     * Computed once in the constructor from the rule's app name and the rule itself.
     */
    private final int hashCode;

    private final ArmrLogger logger;

    public PatchInfo(ArmrLogger armrLogger, ArmrPatch _patchRule) {
        logger = armrLogger;
        patchRule = _patchRule;
        ruleName = _patchRule.getRuleName().toString();
        checksums = fetchChecksums(_patchRule);

        final ArmrLocation location = _patchRule.getLocation();

        occurrences = fetchSortedOccurences(location);

        type = location.getType();
        switch(type) {
            case READSITE:
            case READ:
            case READRETURN:
            case WRITESITE:
            case WRITE:
            case WRITERETURN: {
                // For field locations the target is split at its first dot, so "pkg/Foo.count"
                // yields class "pkg/Foo" and member "count"; a target without a dot makes
                // substring throw StringIndexOutOfBoundsException.
                final String location2 =
                        ArmrInterpreterUtils.findFirstArmrString(location.getTarget()).toString();
                final int dotPosition = location2.indexOf('.');
                className = location2.substring(0, dotPosition);
                methodName = location2.substring(dotPosition + 1);
                break;
            }
            case CALLSITE:
            case CALL:
            case CALLRETURN: {
                // Call locations also carry a descriptor: "pkg/Foo.bar(I)V" yields class
                // "pkg/Foo", method "bar" and desc "(I)V". A missing dot or parenthesis makes
                // substring throw.
                final String location3 =
                        ArmrInterpreterUtils.findFirstArmrString(location.getTarget()).toString();
                final int dotPosition = location3.indexOf('.');
                className = location3.substring(0, dotPosition);
                final int tagPosition = location3.indexOf('(');
                methodName = location3.substring(dotPosition + 1, tagPosition);
                desc = location3.substring(tagPosition);
                break;
            }
            case ERROR: {
                // Error locations keep only the target, as the class name.
                className = ArmrInterpreterUtils.findFirstArmrString(location.getTarget()).toString();
                // methodName unused
                break;
            }
            case INSTRUCTION:
            case LINE: {
                // The first integer in the target is the offset that the int overload of matches
                // compares against.
                offset = ArmrPrimitives.toJavaInt(
                        ArmrInterpreterUtils.findFirstArmrInteger(location.getTarget()));
                break;
            }
            // ENTRY and EXIT take no data from the target.
            case ENTRY:
            case EXIT:
                break;
            default:
                // Any other location type rejects the whole rule.
                throw new IllegalArgumentException("Invalid event type for ARMR patch rule: " + _patchRule);
        }
        // Runs after the switch; a block in any language other than Java leaves javaCodeBlock
        // null.
        saveJavaCodeBlock(fetchCodeBlock(_patchRule.getCode()));
        hashCode = ObjectsUtils.hash(patchRule.getApp().getAppName(), _patchRule);
    }

    private static CodeBlock fetchCodeBlock(ArmrCode code) {
        // Imports may be absent, which gives an empty imports array.
        final List<String> imports = new ArrayList<String>();
        if (code.getImports() != null) {
            final ArmrObjectIterator i = code.getImports().getObjectIterator();
            while(ArmrPrimitives.toJavaBoolean(i.hasNext())) {
                final String imp = i.next().toString();
                imports.add(imp);
            }
        }
        // get the code block
        return new CodeBlock(code.getLanguage().toString(),
                imports.toArray(new String[imports.size()]), code.getSourceCode().toString());
    }

    /**
     * Copies the location's occurrence numbers into an array and sorts it, so occurrences 5 and 2
     * become [2, 5]. Exactly size() elements are read from the iterator. A null location or an
     * empty list gives an empty array.
     */
    private int[] fetchSortedOccurences(final ArmrLocation location) {
        // pre-fetch occurrence data
        if (location != null && !ArmrPrimitives.toJavaBoolean(location.getOccurrences().isEmpty())) {
            // instantiate the array
            final int[] occurrences1 = new int[ArmrPrimitives.toJavaInt(location.getOccurrences().size())];

            final ArmrObjectIterator oI = location.getOccurrences().getObjectIterator();
            for (int i = 0; i < occurrences1.length; i++)
                occurrences1[i] = ArmrPrimitives.toJavaInt((ArmrInteger) oI.next());

            Arrays.sort(occurrences1);
            return occurrences1;
        }
        return new int[0];
    }

    /**
     * Takes the first string found in each checksum entry, or returns an immutable empty list when
     * the function has no checksums.
     */
    private static List<String> fetchChecksums(final ArmrPatch _patchRule) {
        // Pre-fetch checksum data
        final ArmrList armrChecksums = _patchRule.getFunction().getChecksums();
        if (armrChecksums != null && !ArmrPrimitives.toJavaBoolean(armrChecksums.isEmpty())) {
            final List<String> checksumList = new ArrayList<String>();
            final ArmrObjectIterator cI = armrChecksums.getObjectIterator();
            while(ArmrPrimitives.toJavaBoolean(cI.hasNext())) {
                checksumList.add(
                        ArmrInterpreterUtils.findFirstArmrString(cI.next()).toString());
            }

            return checksumList;
        }
        return Collections.emptyList();
    }

    private void saveJavaCodeBlock(CodeBlock newCode) {
        if (newCode == null)
            return;
        // The language is compared with the Java key ignoring case, so only Java blocks are kept;
        // this decides hasJavaCodeBlock.
        if (newCode.getLanguage().equalsIgnoreCase(ArmrGeneralConstants.JAVA_KEY.toString()))
            javaCodeBlock = newCode;
    }

    public String toString() {
        return "PatchInfo[" + locationToString() + '@' +
                patchRule.getFunction().getFunctionName() + ']';
    }

    /**
     * Produces for example "CALL:pkg/Foo.bar(I)V", "READ:pkg/Foo.count", "ERROR:pkg/Foo",
     * "LINE:12" or just "ENTRY".
     */
    private String locationToString() {
        StringBuilder sb = new StringBuilder();
        sb.append(type);
        if (className != null) {
            sb.append(':').append(className);
            if (methodName != null)
                sb.append('.').append(methodName);
            if (desc != null)
                sb.append(desc);
        } else if (type == ArmrPatchType.INSTRUCTION || type == ArmrPatchType.LINE) {
            sb.append(':').append(offset);
        }
        return sb.toString();
    }

    public boolean hasJavaCodeBlock() {
        return javaCodeBlock != null;
    }

    /**
     * Returns FAILED when there is no Java block, when compiling yields null, or when installing
     * the trampoline reports an error; otherwise the result carries the new patch key.
     */
    public CompileResult compile(ClassLoaderReference loader, byte[] checksum) {
        if (!hasJavaCodeBlock())
            return CompileResult.FAILED;

        final CodeImpl code = javaCodeBlock.compile(logger, patchRule, loader, patchRule.getFunction().getFunctionName().toString(), checksum);
        if (code == null)
            return CompileResult.FAILED;
        // The rule and logger are set on the compiled code before it is handed to the trampoline.
        code.patchRule = patchRule;
        code.logger = logger;

        // Install trampoline, since the code compiled fine
        final long patchKey = CodeBlockTrampoline.nextPatchKey();

        Throwable error = CodeBlockTrampoline.installTrampoline(patchKey, code);
        if (error != null) {
            VMLog.error(LogCategory.RECOMPILER, "Compilation failed or failed to install trampoline", error);
            return CompileResult.FAILED;
        }
        return new CompileResult(patchKey);
    }

    public ArmrApp getApp() {
        return patchRule.getApp();
    }

    public ArmrPatch getArmrPatchRef() {
        return patchRule;
    }

    public String getRuleName() {
        return ruleName;
    }

    public ArmrPatchType getType() {
        return type;
    }

    public String getClassNameOfLocation() {
        return className;
    }

    public boolean matches(ArmrPatchType expectedType) {
        // Only ENTRY and EXIT patches answer this overload; any other type returns false even when
        // it equals expectedType.
        if (this.type != ArmrPatchType.ENTRY && this.type != ArmrPatchType.EXIT)
            return false;
        return this.type == expectedType;
    }

    public boolean matches(ArmrPatchType expectedType, String owner, String name) {
        // For field location types only. Such patches never set desc, so desc is compared with
        // null.
        if (this.type != ArmrPatchType.READSITE && this.type != ArmrPatchType.READ && this.type != ArmrPatchType.READRETURN &&
                this.type != ArmrPatchType.WRITESITE && this.type != ArmrPatchType.WRITE && this.type != ArmrPatchType.WRITERETURN)
            return false;
        return matchSignature(expectedType, owner, name, null);
    }

    public boolean matches(ArmrPatchType expectedType, String owner, String name, String desc) {
        // For call location types only; class, method and descriptor must all match.
        if (this.type != ArmrPatchType.CALLSITE && this.type != ArmrPatchType.CALL && this.type != ArmrPatchType.CALLRETURN)
            return false;
        return matchSignature(expectedType, owner, name, desc);
    }

    private boolean matchSignature(ArmrPatchType expectedType, String owner, String name, String signature) {
        return this.type == expectedType &&
                ObjectsUtils.equals(className, owner) &&
                ObjectsUtils.equals(methodName, name) &&
                ObjectsUtils.equals(desc, signature);
    }

    public boolean matches(ArmrPatchType expectedType, int offsetNumber) {
        // For INSTRUCTION and LINE patches only, and the offset must also be equal.
        if (this.type != ArmrPatchType.INSTRUCTION && this.type != ArmrPatchType.LINE)
            return false;
        return this.type == expectedType && this.offset == offsetNumber;
    }

    public List<String> getChecksums() {
        return checksums;
    }

    public int[] getOccurrences() {
        return occurrences;
    }

    public int hashCode() {
        return hashCode;
    }

    public boolean equals(Object o) {
        if (!(o instanceof PatchInfo))
            return false;
        final PatchInfo pO = (PatchInfo) o;
        // Equality depends only on the wrapped rule.
        return ObjectsUtils.equals(patchRule, pO.patchRule);
    }

    public boolean containsOccurrence(int i) {
        final int occurrenceLength = occurrences.length;
        // An empty occurrence array matches every count. Otherwise a binary search over the sorted
        // array decides: with [2, 5], a count of 5 matches and a count of 3 does not.
        if (occurrenceLength == 0)
            return true;
        // (i2 >= 0) when the number was contained in the array
        final int i2 = Arrays.binarySearch(occurrences, i);

        return i2 >= 0;
    }

    public boolean containsOccurrencesLessThanOrEqualTo(int i) {
        final int occurrenceLength = occurrences.length;
        // Checks whether the smallest listed occurrence is at most i: with [2, 5], 1 gives false
        // and 2 gives true. An empty array gives false.
        if (occurrenceLength == 0)
            return false;
        // occurrences are sorted, so the first one is the smallest
        return occurrences[0] <= i;
    }
}
