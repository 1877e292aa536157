/*
 * Splits a rule's raw parameter into ';'-separated segments and keys each trimmed segment by the
 * ParameterType it is classified as. A segment can then be read as a plain string, as a list taken
 * from the text after its single '=', or as a map of key=value entries. List and map reads reject
 * a parameter type that doesn't support them with IllegalArgumentException, and a bad layout with
 * MalformedDataException, which getSettings turns into an InvalidRuleException.
 */
package valvirel.core.jaf;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import valvirel.core.utils.StringUtils;

public class TaintedRuleParameterParser {

    public static class MalformedDataException extends Exception {
        private static final long serialVersionUID = -4531049100711216615L;
    }

    private final EnumMap<ParameterType, String> data;

    /**
     * @param rawRuleParameter
     *            The complete string of parameter as it appears in the rule.
     */
    public TaintedRuleParameterParser(final String rawRuleParameter) {
        data = new EnumMap<ParameterType, String>(ParameterType.class);
        final String[] parameters = rawRuleParameter.split(";");
        for (String parameter : parameters) {
            parameter = parameter.trim();
            final ParameterType dataType = ParameterType.getParameterType(parameter);
            // Each type keeps only one segment: a later segment classified as the same type
            // replaces the earlier one.
            data.put(dataType, parameter);
        }
    }

    public String getValue(final ParameterType paramType) {
        return data.get(paramType);
    }

    Map<String, String> getMap(final ParameterType paramType) throws MalformedDataException {
        if (!paramType.hasMapData()) {
            throw new IllegalArgumentException("Parameter Type " + paramType + " does not support map data");
        }

        Map<String, String> mapData = new HashMap<String, String>();
        String rawRuleParameter = data.get(paramType);

        if (rawRuleParameter == null) {
            return mapData;
        } else {
            List<String> keyValuePairs = StringUtils.csvToList(rawRuleParameter);
            for (String kv : keyValuePairs) {
                // String.split drops trailing empty strings, so an entry like "key=" yields one
                // part and is rejected, as are "key" and "a=b=c"; a repeated key keeps its last
                // value.
                String[] splitKv = kv.split("=");
                if (splitKv.length != 2) {
                    throw new MalformedDataException();
                }
                mapData.put(splitKv[0], splitKv[1]);
            }
            return mapData;
        }
    }

    List<String> getList(final ParameterType paramType) throws MalformedDataException {
        if (!paramType.hasListData()) {
            throw new IllegalArgumentException("Parameter Type " + paramType + " does not support list data");
        }

        final String parameterData = data.get(paramType);

        // A missing segment gives an empty, mutable list rather than an error, which TaintedRule
        // turns into its default sources.
        if (parameterData == null) {
            return new ArrayList<String>();
        } else {
            // The whole segment, key included, is stored, so a segment such as "k=a,b" splits into
            // two parts and only "a,b" reaches csvToList; "k=" or "k=a=b" throws.
            final String[] splitData = parameterData.split("=");

            if (splitData.length != 2) {
                throw new MalformedDataException();
            }

            return StringUtils.csvToList(splitData[1]);
        }
    }

    public Map<String, String> getSettings() throws InvalidRuleException {
        try {
            return getMap(ParameterType.CONFIG_MAP);
        } catch (final MalformedDataException e) {
            throw new InvalidRuleException("An invalid format was provided. Rule must be of the format "
                    + "\"rulename=setting\"");
        }
    }
}
