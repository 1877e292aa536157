/*
 * Checks the parsed declarations of one marshal rule and fills an ArmrMarshalBuilder with them.
 * The constructor reads the rule declaration from the symbol table and prepares the name, target
 * OS, structure and action validators. validate() feeds this object and the action validator to
 * the structure validator, checks the rule name and the allowed declarations, requires exactly one
 * of deserialize or xxe, validates that one, and then adds the name, action and target OS list.
 * Subclasses reuse the protected builder, symbol table and structure validator, and may replace
 * actionValidator in their constructor before validate() runs.
 */
package renlera.impl.marshal.validators.v2;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrConstant;
import renlera.api.ArmrInteger;
import renlera.api.ArmrList;
import renlera.api.ArmrNamedValue;
import renlera.api.ArmrObject;
import renlera.api.ArmrString;
import renlera.api.constants.ArmrGeneralConstants;
import renlera.api.constants.ArmrMarshalConstants;
import renlera.api.core.ArmrObjectIterator;
import renlera.api.core.ArmrRuleType;
import renlera.api.marshal.ExternalXmlEntityConfig;
import renlera.impl.core.InvalidArmrRuleException;
import renlera.impl.core.Validatable;
import renlera.impl.core.validators.ArmrActionValidator;
import renlera.impl.core.validators.FirstClassRuleObjectValidator;
import renlera.impl.core.validators.RuleNameValidator;
import renlera.impl.core.validators.TargetOSValidator;
import renlera.impl.core.validators.v2.ArmrRuleStructureValidator2_0Plus;
import renlera.impl.http.validators.v2.utils.ArmrHttpValidatorUtils;
import renlera.impl.interpreter.ArmrInterpreterUtils;
import renlera.impl.marshal.ExternalXmlEntityConfigImpl;
import renlera.java.ArmrPrimitives;
import renlera.java.builder.ArmrMarshalBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Validates a marshal rule of the 2.0 to 2.2 languages. It declares one of:
 * <ul>
 * <li>{@code deserialize(java, rce: on, dos: on)}: hardening of Java deserialization against
 * remote code execution and denial of service (at least one on);</li>
 * <li>{@code xxe(uri: ["http://host/x.dtd"], reference: {limit: 100, expansion-limit: 10000})}:
 * the external XML entities and entity references to watch.</li>
 * </ul>
 */
public class ArmrMarshalValidator2_0
        implements Validatable<ArmrMarshalBuilder, InvalidArmrRuleException>, FirstClassRuleObjectValidator {

    private static final List<ArmrConstant> DESERIALIZE_TYPES = Arrays.asList(ArmrGeneralConstants.JAVA_KEY);

    /**
     * Shared with subclasses, which add more parts to this same builder after super.validate()
     * returns it.
     */
    protected final ArmrMarshalBuilder builder = new ArmrMarshalBuilder();
    /**
     * Maps each declaration name, as the string form of its constant, to that declaration's
     * parameter list. A declaration the rule leaves out has no entry, so lookups return null.
     */
    protected final Map<String, ArmrList> visitorSymbolTable;
    protected final ArmrRuleStructureValidator2_0Plus structureValidator;
    private final RuleNameValidator ruleNameValidator;
    private final TargetOSValidator targetOSValidator;
    /**
     * Not final so that later versions can swap in their own action validator.
     */
    protected ArmrActionValidator actionValidator;

    /**
     * The rule declaration under the marshal key supplies both the rule name and the optional os
     * named value.
     */
    public ArmrMarshalValidator2_0(Map<String, ArmrList> visitorSymbolTable) {
        this.visitorSymbolTable = visitorSymbolTable;
        ArmrList ruleDeclaration = visitorSymbolTable.get(ArmrMarshalConstants.MARSHAL_KEY.toString());
        this.structureValidator = new ArmrRuleStructureValidator2_0Plus(visitorSymbolTable, ArmrRuleType.MARSHAL);
        this.ruleNameValidator = new RuleNameValidator(ruleDeclaration);
        this.targetOSValidator = new TargetOSValidator(
                ArmrInterpreterUtils.findArmrNamedValue(ArmrGeneralConstants.OS_KEY, ruleDeclaration));
        // Set here as the default; ArmrMarshalValidator2_3 overwrites it right after this
        // constructor returns.
        this.actionValidator = new ArmrMarshalActionValidator2_0(visitorSymbolTable);
    }

    @Override
    public ArmrMarshalBuilder validate() throws InvalidArmrRuleException {
        // Must run before validateAllowedDeclarations, so the structure check knows the keys that
        // this validator and the action validator accept.
        structureValidator.feedValidators(this, actionValidator);
        ArmrString ruleName = ruleNameValidator.validateRuleName();
        structureValidator.validateAllowedDeclarations(ruleName);

        ArmrList deserialize = visitorSymbolTable.get(ArmrMarshalConstants.DESERIALIZE_KEY.toString());
        ArmrList xxe = visitorSymbolTable.get(ArmrMarshalConstants.XXE_KEY.toString());
        // Compares the two null tests, so it throws when both are missing or both are present. For
        // example, deserialize present and xxe absent gives false == true, which passes.
        if ((deserialize == null) == (xxe == null)) {
            throw new InvalidArmrRuleException("ARMR marshal rules must declare exactly one of: " + allowedKeys());
        }
        if (deserialize != null) {
            validateDeserialize(deserialize);
        } else {
            builder.addExternalXmlEntityConfig(validateXxe(xxe));
        }
        // The action and target OS list are validated only after the deserialize or xxe part has
        // passed, so an error there is reported first.
        return builder.addRuleName(ruleName)
                .addAction(actionValidator.validateArmrAction())
                .addTargetOSList(targetOSValidator.validateTargetOSList());
    }

    /**
     * Sorts each parameter into a type, an rce switch or a dos switch, and throws on anything
     * else. A repeated rce or dos keeps its last value, and a repeated java is added twice to the
     * type list.
     */
    private void validateDeserialize(ArmrList deserialize) throws InvalidArmrRuleException {
        List<ArmrObject> types = new ArrayList<>();
        ArmrBoolean rce = ArmrBoolean.FALSE;
        ArmrBoolean dos = ArmrBoolean.FALSE;
        for (ArmrObjectIterator it = deserialize.getObjectIterator(); it.hasNext() == ArmrBoolean.TRUE; ) {
            ArmrObject parameter = it.next();
            // Bare parameters such as java get a null name and value, so the rce and dos equality
            // checks below never match them.
            ArmrConstant name = parameter instanceof ArmrNamedValue ? ((ArmrNamedValue) parameter).getName() : null;
            ArmrObject value = parameter instanceof ArmrNamedValue ? ((ArmrNamedValue) parameter).getArmrObject() : null;
            if (DESERIALIZE_TYPES.contains(parameter)) {
                types.add(parameter);
            } else if (ArmrMarshalConstants.RCE_KEY.equals(name)) {
                rce = ArmrInterpreterUtils.validateOnOff(name, value);
            } else if (ArmrMarshalConstants.DOS_KEY.equals(name)) {
                dos = ArmrInterpreterUtils.validateOnOff(name, value);
            } else {
                throw new InvalidArmrRuleException("unsupported parameter \"" + parameter + "\" of \""
                        + ArmrMarshalConstants.DESERIALIZE_KEY + "\". It takes the types " + DESERIALIZE_TYPES + ", "
                        + ArmrMarshalConstants.RCE_KEY + ": on/off and " + ArmrMarshalConstants.DOS_KEY + ": on/off");
            }
        }
        // deserialize(rce: on) with no type fails here.
        if (types.isEmpty()) {
            throw new InvalidArmrRuleException("\"" + ArmrMarshalConstants.DESERIALIZE_KEY + "\" must name one of: " + DESERIALIZE_TYPES);
        }
        // Both switches start off. deserialize(java, dos: on) passes with rce left FALSE, while
        // deserialize(java, rce: off, dos: off) throws.
        if (rce == ArmrBoolean.FALSE && dos == ArmrBoolean.FALSE) {
            throw new InvalidArmrRuleException("\"" + ArmrMarshalConstants.DESERIALIZE_KEY + "\" must turn on "
                    + ArmrMarshalConstants.RCE_KEY + " or " + ArmrMarshalConstants.DOS_KEY);
        }
        builder.addDeserializeTypes(ArmrPrimitives.newArmrList(types.toArray(new ArmrObject[0])))
                .addRemoteCodeExecution(rce)
                .addDenialOfService(dos);
    }

    /**
     * Accepts a uri entry and a reference entry, each at most once; any other parameter throws.
     * Each of the three results stays null when its part is left out, so an empty xxe() yields a
     * config with all three null.
     */
    private static ExternalXmlEntityConfig validateXxe(ArmrList xxe) throws InvalidArmrRuleException {
        ArmrList uris = null;
        ArmrInteger limit = null;
        ArmrInteger expansionLimit = null;
        for (ArmrObjectIterator it = xxe.getObjectIterator(); it.hasNext() == ArmrBoolean.TRUE; ) {
            ArmrObject parameter = it.next();
            ArmrConstant name = parameter instanceof ArmrNamedValue ? ((ArmrNamedValue) parameter).getName() : null;
            ArmrObject value = parameter instanceof ArmrNamedValue ? ((ArmrNamedValue) parameter).getArmrObject() : null;
            // Wraps a single URI string in a one-element list, so uri: "a" and uri: ["a"] take the
            // same check and cast.
            ArmrObject uriList = value instanceof ArmrString ? ArmrPrimitives.newArmrList(value) : value;
            // The uris == null guard sends a second uri entry to the error branch.
            if (ArmrMarshalConstants.URI_KEY.equals(name) && uris == null
                    && ArmrHttpValidatorUtils.isValidListOfNonEmptyUris(uriList)) {
                uris = (ArmrList) uriList;
            } else if (ArmrMarshalConstants.REFERENCE_KEY.equals(name) && limit == null && expansionLimit == null
                    && value instanceof ArmrList) {
                // Both limits are looked up in the same reference list; validateLimit returns null
                // for a key that is absent.
                limit = validateLimit(ArmrMarshalConstants.REFERENCE_LIMIT_KEY, (ArmrList) value);
                expansionLimit = validateLimit(ArmrMarshalConstants.REFERENCE_EXPANSION_LIMIT_KEY, (ArmrList) value);
                // The list size must equal the number of limits found, which rejects unknown keys.
                // {limit: 100, expansion-limit: 10000} gives 2 == 2, while {limit: 100, depth: 3}
                // gives 2 != 1 and throws.
                if (ArmrPrimitives.toJavaInt(((ArmrList) value).size()) != (limit == null ? 0 : 1) + (expansionLimit == null ? 0 : 1)) {
                    throw new InvalidArmrRuleException("\"" + ArmrMarshalConstants.REFERENCE_KEY + "\" takes only "
                            + ArmrMarshalConstants.REFERENCE_LIMIT_KEY + " and " + ArmrMarshalConstants.REFERENCE_EXPANSION_LIMIT_KEY);
                }
            } else {
                throw new InvalidArmrRuleException("unsupported parameter \"" + parameter + "\" of \""
                        + ArmrMarshalConstants.XXE_KEY + "\". It takes " + ArmrMarshalConstants.URI_KEY + ": \"uri\" or [\"uri\", ...] and "
                        + ArmrMarshalConstants.REFERENCE_KEY + ": {" + ArmrMarshalConstants.REFERENCE_LIMIT_KEY + ": n, "
                        + ArmrMarshalConstants.REFERENCE_EXPANSION_LIMIT_KEY + ": n}");
            }
        }
        return new ExternalXmlEntityConfigImpl(uris, limit, expansionLimit);
    }

    /**
     * Returns the positive limit given under the key, or null when there is none.
     */
    private static ArmrInteger validateLimit(ArmrConstant key, ArmrList reference) throws InvalidArmrRuleException {
        // A missing key returns null, and the cast at the end passes that null through unchanged.
        ArmrObject limit = ArmrInterpreterUtils.findArmrNamedValue(key, reference);
        // Zero, negative values and non-integers all throw. For example, limit: 0 fails the <= 0
        // test.
        if (limit != null && (!(limit instanceof ArmrInteger) || ArmrPrimitives.toJavaInt((ArmrInteger) limit) <= 0)) {
            throw new InvalidArmrRuleException("\"" + key + "\" must be a positive integer");
        }
        return (ArmrInteger) limit;
    }

    /**
     * The declarations this rule type adds beyond the rule and action declarations; the structure
     * validator reads them once this object has been fed to it.
     */
    @Override
    public List<ArmrConstant> allowedKeys() {
        return Arrays.asList(ArmrMarshalConstants.DESERIALIZE_KEY, ArmrMarshalConstants.XXE_KEY);
    }
}
