/*
 * Checks the function, location and code declarations of one patch rule and fills an
 * ArmrPatchBuilder with them. The structure validator is fed only this object, since these rules
 * have no action. validate() checks the rule name and the allowed declarations first, then the
 * three required declarations in order, each through required(). The location kind sets decide
 * what target shape isTarget accepts, and isMember checks the class.member strings of both
 * functions and targets.
 */
package renlera.impl.patch.validators.v2;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrConstant;
import renlera.api.ArmrInteger;
import renlera.api.ArmrList;
import renlera.api.ArmrNamedValue;
import renlera.api.ArmrObject;
import renlera.api.ArmrString;
import renlera.api.constants.ArmrGeneralConstants;
import renlera.api.constants.ArmrPatchConstants;
import renlera.api.core.ArmrCode;
import renlera.api.core.ArmrObjectIterator;
import renlera.api.core.ArmrRuleType;
import renlera.api.patch.ArmrFunction;
import renlera.api.patch.ArmrLocation;
import renlera.api.patch.ArmrPatchType;
import renlera.impl.core.ArmrCodeImpl;
import renlera.impl.core.InvalidArmrRuleException;
import renlera.impl.core.Validatable;
import renlera.impl.core.validators.FirstClassRuleObjectValidator;
import renlera.impl.core.validators.RuleNameValidator;
import renlera.impl.core.validators.TargetOSValidator;
import renlera.impl.core.validators.v2.ArmrRuleStructureValidator2_0Plus;
import renlera.impl.interpreter.ArmrInterpreterUtils;
import renlera.impl.patch.ArmrFunctionImpl;
import renlera.impl.patch.ArmrLocationImpl;
import renlera.java.ArmrPrimitives;
import renlera.java.builder.ArmrPatchBuilder;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

/**
 * Validates a patch rule of the 2.0 to 2.5 languages:
 * <pre>
 * patch("Log exec calls"):
 *     function("com/acme/Shell.run(Ljava/lang/String;)V", checksums: ["..."])
 *     location(call: "java/lang/Runtime.exec(Ljava/lang/String;)Ljava/lang/Process;", occurrences: [1])
 *     code(language: java, import: ["java.util.*"]): <% ... %>
 * end patch
 * </pre>
 * The function is {@code class.method(descriptor)} in internal names. The location names its kind:
 * read, write and call kinds ({@code readsite}, {@code read}, {@code readreturn}, ...) take a
 * member {@code class.name} (calls with their descriptor), {@code error} a class, {@code line}
 * and {@code instruction} a number, and {@code entry} and {@code exit} stand alone. The code is
 * the body of a class extending the agent's patch code class.
 */
public class ArmrPatchValidator2_0
        implements Validatable<ArmrPatchBuilder, InvalidArmrRuleException>, FirstClassRuleObjectValidator {

    /**
     * Field access kinds; their target is class.name with no descriptor.
     */
    private static final EnumSet<ArmrPatchType> MEMBER_LOCATIONS = EnumSet.of(
            ArmrPatchType.READSITE, ArmrPatchType.READ, ArmrPatchType.READRETURN,
            ArmrPatchType.WRITESITE, ArmrPatchType.WRITE, ArmrPatchType.WRITERETURN);
    /**
     * Method call kinds; their target is class.name followed by a (descriptor).
     */
    private static final EnumSet<ArmrPatchType> CALL_LOCATIONS = EnumSet.of(
            ArmrPatchType.CALLSITE, ArmrPatchType.CALL, ArmrPatchType.CALLRETURN);
    /**
     * Kinds whose target is an ArmrInteger.
     */
    private static final EnumSet<ArmrPatchType> OFFSET_LOCATIONS = EnumSet.of(
            ArmrPatchType.INSTRUCTION, ArmrPatchType.LINE);
    /**
     * Kinds written bare, with no target.
     */
    private static final EnumSet<ArmrPatchType> PLAIN_LOCATIONS = EnumSet.of(
            ArmrPatchType.ENTRY, ArmrPatchType.EXIT);

    protected final ArmrPatchBuilder builder = new ArmrPatchBuilder();
    protected final Map<String, ArmrList> visitorSymbolTable;
    protected final ArmrRuleStructureValidator2_0Plus structureValidator;
    private final RuleNameValidator ruleNameValidator;
    private final TargetOSValidator targetOSValidator;

    public ArmrPatchValidator2_0(Map<String, ArmrList> visitorSymbolTable) {
        this.visitorSymbolTable = visitorSymbolTable;
        ArmrList ruleDeclaration = visitorSymbolTable.get(ArmrPatchConstants.PATCH_KEY.toString());
        this.structureValidator = new ArmrRuleStructureValidator2_0Plus(visitorSymbolTable, ArmrRuleType.PATCH);
        this.ruleNameValidator = new RuleNameValidator(ruleDeclaration);
        this.targetOSValidator = new TargetOSValidator(
                ArmrInterpreterUtils.findArmrNamedValue(ArmrGeneralConstants.OS_KEY, ruleDeclaration));
    }

    @Override
    public ArmrPatchBuilder validate() throws InvalidArmrRuleException {
        // Only this object is fed, unlike the actionable rule validators, which also feed an
        // action validator.
        structureValidator.feedValidators(this);
        ArmrString ruleName = ruleNameValidator.validateRuleName();
        structureValidator.validateAllowedDeclarations(ruleName);
        // The chain is evaluated left to right, so a faulty function is reported before a faulty
        // location, and that before the code.
        return builder.addRuleName(ruleName)
                .addFunction(validateFunction())
                .addLocation(validateLocation())
                .addCode(validateCode())
                .addTargetOSList(targetOSValidator.validateTargetOSList());
    }

    /**
     * The first parameter must be the method string; after it, only one checksums entry holding a
     * list of strings is accepted.
     */
    private ArmrFunction validateFunction() throws InvalidArmrRuleException {
        ArmrList function = required(ArmrPatchConstants.FUNCTION_KEY);
        ArmrObjectIterator it = function.getObjectIterator();
        // An empty function declaration gives a null name, which isMember rejects because it is
        // not a string.
        ArmrObject name = it.hasNext() == ArmrBoolean.TRUE ? it.next() : null;
        // The method flag requires a descriptor. "com/acme/Shell.run(Ljava/lang/String;)V" passes
        // because '(' comes more than one character after the '.'.
        if (!isMember(name, true)) {
            throw new InvalidArmrRuleException("\"" + ArmrPatchConstants.FUNCTION_KEY
                    + "\" must start with the function as \"pkg/Class.method(descriptor)\"");
        }
        ArmrList checksums = null;
        while (it.hasNext() == ArmrBoolean.TRUE) {
            ArmrObject parameter = it.next();
            // Anything other than the first checksums entry, including a second checksums entry,
            // leaves value null before the list check.
            ArmrObject value = parameter instanceof ArmrNamedValue
                    && ((ArmrNamedValue) parameter).getName().equals(ArmrPatchConstants.CHECKSUMS_KEY) && checksums == null
                    ? ((ArmrNamedValue) parameter).getArmrObject() : null;
            if (!ArmrInterpreterUtils.isListOf(value, ArmrString.class)) {
                throw new InvalidArmrRuleException("\"" + ArmrPatchConstants.FUNCTION_KEY + "\" takes after the function only "
                        + ArmrPatchConstants.CHECKSUMS_KEY + ": [\"checksum\", ...]");
            }
            checksums = (ArmrList) value;
        }
        // The cast is sound because isMember only accepts an ArmrString.
        return new ArmrFunctionImpl((ArmrString) name, checksums);
    }

    /**
     * Takes exactly one kind, given either bare or as kind: target, plus an optional occurrences
     * list of integers. Once a kind is set, the type == null guards send any further kind to the
     * error branch. A repeated occurrences entry keeps the last one.
     */
    private ArmrLocation validateLocation() throws InvalidArmrRuleException {
        ArmrList location = required(ArmrPatchConstants.LOCATION_KEY);
        ArmrPatchType type = null;
        ArmrObject target = null;
        // The empty list is the default when no occurrences are given.
        ArmrList occurrences = ArmrList.EMPTY;
        for (ArmrObjectIterator it = location.getObjectIterator(); it.hasNext() == ArmrBoolean.TRUE; ) {
            ArmrObject parameter = it.next();
            ArmrConstant name = parameter instanceof ArmrNamedValue ? ((ArmrNamedValue) parameter).getName() : null;
            ArmrObject value = parameter instanceof ArmrNamedValue ? ((ArmrNamedValue) parameter).getArmrObject() : null;
            // Only a bare constant can name a plain kind such as entry.
            ArmrPatchType plainType = parameter instanceof ArmrConstant ? ArmrPatchType.fromConstant((ArmrConstant) parameter) : null;
            // Only a named value can name a kind that takes a target, such as call: "...".
            ArmrPatchType namedType = name == null ? null : ArmrPatchType.fromConstant(name);
            // A bare kind that needs a target, such as call, falls through to the error branch.
            if (type == null && plainType != null && PLAIN_LOCATIONS.contains(plainType)) {
                type = plainType;
            } else if (type == null && namedType != null && isTarget(namedType, value)) {
                type = namedType;
                target = value;
            } else if (ArmrPatchConstants.OCCURRENCES_KEY.equals(name) && ArmrInterpreterUtils.isListOf(value, ArmrInteger.class)) {
                occurrences = (ArmrList) value;
            } else {
                throw new InvalidArmrRuleException("unsupported parameter \"" + parameter + "\" of \""
                        + ArmrPatchConstants.LOCATION_KEY + "\"");
            }
        }
        // location(occurrences: [1]) with no kind ends here.
        if (type == null) {
            throw new InvalidArmrRuleException("\"" + ArmrPatchConstants.LOCATION_KEY + "\" must name one of: "
                    + Arrays.asList(ArmrPatchType.values()).toString().toLowerCase());
        }
        // target stays null for entry and exit.
        return new ArmrLocationImpl(type, target, occurrences);
    }

    /**
     * Needs a language constant and a source string; imports are optional but must be a list of
     * strings. The size check rejects any extra entry.
     */
    private ArmrCode validateCode() throws InvalidArmrRuleException {
        ArmrList code = required(ArmrGeneralConstants.CODE_KEY);
        ArmrObject language = ArmrInterpreterUtils.findArmrNamedValue(ArmrPatchConstants.LANGUAGE_KEY, code);
        ArmrObject imports = ArmrInterpreterUtils.findArmrNamedValue(ArmrPatchConstants.IMPORT_KEY, code);
        ArmrObject source = ArmrInterpreterUtils.findArmrNamedValue(ArmrPatchConstants.SOURCE_KEY, code);
        // The leading 1 counts the source. code(language: java) with its source gives 1 + 1 + 0 =
        // 2 entries; adding an import list gives 3.
        int expectedSize = 1 + (language == null ? 0 : 1) + (imports == null ? 0 : 1);
        // A missing language is not an ArmrConstant, so it throws here as well.
        if (!(language instanceof ArmrConstant) || (imports != null && !ArmrInterpreterUtils.isListOf(imports, ArmrString.class))
                || !(source instanceof ArmrString) || expectedSize != ArmrPrimitives.toJavaInt(code.size())) {
            throw new InvalidArmrRuleException("\"" + ArmrGeneralConstants.CODE_KEY + "\" takes "
                    + ArmrPatchConstants.LANGUAGE_KEY + ": java and " + ArmrPatchConstants.IMPORT_KEY
                    + ": [\"package.*\", ...], followed by its source code in <% %>");
        }
        return new ArmrCodeImpl((ArmrConstant) language, (ArmrList) imports, (ArmrString) source);
    }

    /**
     * Returns the parameter list of a declaration the rule must have, or throws naming the missing
     * key.
     */
    private ArmrList required(ArmrConstant key) throws InvalidArmrRuleException {
        ArmrList declaration = visitorSymbolTable.get(key.toString());
        if (declaration == null) {
            throw new InvalidArmrRuleException("missing \"" + key + "\" declaration for ARMR patch rule");
        }
        return declaration;
    }

    /**
     * Checks the target shape for a named kind. A named kind outside these sets, such as entry: x,
     * returns false and is reported as unsupported.
     */
    private static boolean isTarget(ArmrPatchType type, ArmrObject value) {
        if (MEMBER_LOCATIONS.contains(type) || CALL_LOCATIONS.contains(type)) {
            return isMember(value, CALL_LOCATIONS.contains(type));
        }
        if (type == ArmrPatchType.ERROR) {
            // An error target is a non-empty string.
            return value instanceof ArmrString && ((ArmrString) value).isEmpty() == ArmrBoolean.FALSE;
        }
        // An offset target only has to be an integer; its sign is not checked here.
        return OFFSET_LOCATIONS.contains(type) && value instanceof ArmrInteger;
    }

    /**
     * True for a string {@code class.name}, which has a descriptor {@code (...)} after the name
     * when it is a method.
     */
    private static boolean isMember(ArmrObject value, boolean method) {
        // Any non-string target or function fails at once.
        if (!(value instanceof ArmrString)) {
            return false;
        }
        // The first '.' splits class from member, and the first '(' starts a descriptor.
        String member = value.toString();
        int dot = member.indexOf('.');
        int paren = member.indexOf('(');
        // dot > 0 needs a class name before the dot. Methods need a non-empty name before '(', so
        // "A.(V)" fails. Fields need no '(' and something after the dot: "java/lang/System.out"
        // passes, while "A." fails.
        return dot > 0 && (method ? paren > dot + 1 : paren < 0 && dot < member.length() - 1);
    }

    /**
     * The three declarations a patch rule takes beyond the rule declaration.
     */
    @Override
    public List<ArmrConstant> allowedKeys() {
        return Arrays.asList(ArmrPatchConstants.FUNCTION_KEY, ArmrPatchConstants.LOCATION_KEY, ArmrGeneralConstants.CODE_KEY);
    }
}
