package valvirel.core.jaf.parser;

import drlvm.unsafe.Inaccessible;

/**
 * Deserialization protection parser that contains all the necessary
 * constants for parsing deserialization rules.
 */
@Inaccessible
public class DeserialParser {

    /**
     * Rule parameter values recognised by DeserialRuleSet; any other value is ignored there.
     */
    public static final String PARAMETER_DOS = "dos";
    public static final String PARAMETER_SYSTEM = "system";
}
