/*
 * Classifies a rule parameter string: text without '=' is SINGLE_VALUE; otherwise the part before
 * the first '=', trimmed and lower-cased, selects TAINT_SOURCE when it equals "source" and
 * CONFIG_MAP for any other name.
 */
package valvirel.core.jaf;

import drlvm.unsafe.Inaccessible;

@Inaccessible
public enum ParameterType {
    SINGLE_VALUE,
    TAINT_SOURCE,
    CONFIG_MAP;
    
    public static final String TAINT_SOURCE_PARAMETER_NAME = "source";

    static ParameterType getParameterType(String parameter) {
        if (parameter.contains("=")) {
            String paramName = parameter.split("=")[0];

            // Example: " Source =x" gives name "source" and TAINT_SOURCE, while "level=3" gives
            // CONFIG_MAP.
            if (TAINT_SOURCE_PARAMETER_NAME.equals(paramName.trim()
                                                            .toLowerCase())) {
                return TAINT_SOURCE;
            } else {
                return CONFIG_MAP;
            }
        } else {
            return SINGLE_VALUE;
        }
    }

    boolean hasListData() {
        return this == TAINT_SOURCE;
    }

    boolean hasMapData() {
        return this == CONFIG_MAP;
    }
}
