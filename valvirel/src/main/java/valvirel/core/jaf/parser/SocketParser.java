/*
 * Static helpers for socket rule parameters. A parameter is normalized by removing all whitespace
 * and lowercasing it, then either parsed whole as a port number or split to take the value after
 * the first "=" of a key=value pair.
 */
package valvirel.core.jaf.parser;

import valvirel.core.jaf.InvalidRuleException;
import valvirel.core.jaf.InvalidRuleParameterException;

/**
 * Abstract class that contains all the necessary fields/constants for parsing socket rules.
 */
public abstract class SocketParser {

    public static final int ALL_PORTS = 0;

    public static final String PARAMETER_SEPARATOR = ";";
    public static final String KEYVALUE_SEPARATOR = "=";

    public static final String SOCKET_TYPE_SERVER = "server";
    public static final String SOURCE_PORT = "sourceport";

    private static final String WHITESPACE = "\\s+";
    private static final String NOSPACE = "";

    public static Integer getSourcePortNumber(String parameter) {
        // The whole normalized parameter must be an integer, so " 80 " gives 80 while
        // "sourceport=80" throws NumberFormatException.
        return Integer.parseInt(enforceStringFormat(parameter));
    }

    /**
     * Extract source port value from parameter.
     *
     * @return extracted port value
     */
    public static String getSourcePortValueFromParameter(String parameter) throws InvalidRuleException {
        final String purifiedParameter = enforceStringFormat(parameter);

        // A limit of 2 splits only at the first "=": "sourcePort = 8080" becomes "sourceport=8080"
        // and then ["sourceport", "8080"]. Without any "=" the length is 1 and the parameter is
        // rejected.
        final String[] sourcePortParams = purifiedParameter.split(KEYVALUE_SEPARATOR, 2);
        if (sourcePortParams.length != 2) {
            throwInvalidRuleParameterException(purifiedParameter);
        }

        final String portValue = sourcePortParams[1];
        // An input like "sourceport=" splits into a key and an empty value, which is rejected
        // here.
        if (portValue.length() == 0 || !Character.isDigit(portValue.charAt(0))) {
            throwInvalidRuleParameterException(purifiedParameter);
        }
        return portValue;
    }

    private static String enforceStringFormat(String parameter) {
        // Removes whitespace everywhere, not just at the ends, so "source port" becomes
        // "sourceport".
        return parameter
                .replaceAll(WHITESPACE, NOSPACE)
                .toLowerCase();
    }

    private static void throwInvalidRuleParameterException(String parameter) throws InvalidRuleException {
        throw new InvalidRuleParameterException(parameter);
    }
}
