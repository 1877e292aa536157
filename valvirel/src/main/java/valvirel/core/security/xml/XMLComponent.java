package valvirel.core.security.xml;

import valvirel.core.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Abstract parent class of all XML parsable components. The purpose of the class is to hold the datatype
 * constants of the various XML components as well as provide utility functions for use by all subclasses
 * in their initialization.
 */
abstract class XMLComponent
{
    protected static final String OPEN_PROLOG = "<?";

    protected static final String OPEN_DOCTYPE = "<!DOCTYPE";
    protected static final String OPEN_DEFINITION = "[";
    protected static final String CLOSE_DEFINITION = "]";
    protected static final String OPEN_ELEMENT = "<!ELEMENT";
    protected static final String OPEN_ENTITY = "<!ENTITY";

    protected static final String OPEN_START_TAG = "<";
    protected static final char OPEN_START_TAG_CHAR = OPEN_START_TAG.charAt(0);
    protected static final String OPEN_END_TAG = "</";
    protected static final String CLOSE_TAG = ">";
    protected static final char CLOSE_TAG_CHAR = CLOSE_TAG.charAt(0);

    protected static final String OPEN_INTERN_REF = "%";
    protected static final String OPEN_EXTERN_REF = "&";
    protected static final String CLOSE_REF = ";";

    protected static final String EQUALS_SIGN = "=";

    protected static final String SINGLE_QUOTE = "'";
    protected static final char SINGLE_QUOTE_CHAR = SINGLE_QUOTE.charAt(0);
    protected static final String DOUBLE_QUOTE = "\"";
    protected static final char DOUBLE_QUOTE_CHAR = DOUBLE_QUOTE.charAt(0);

    protected static final String SPACE = " ";
    protected static final char SPACE_CHAR = SPACE.charAt(0);

    protected static final String EXTERNAL_SYSTEM = "SYSTEM";
    protected static final String EXTERNAL_PUBLIC = "PUBLIC";

    protected static final String EMPTY_STRING = "";

    protected static final int NOT_FOUND = -1;

    /**
     * Util function that removes XML prolog if it exists
     * @param xmlString The input XML string.
     * @return The XML string without the XML prolog.
     */
    public static String removeProlog(final String xmlString)
    {
        String trimmed = xmlString.trim();

        if(trimmed.startsWith(OPEN_PROLOG))
        {
            final int closeProlog = trimmed.indexOf(CLOSE_TAG);
            trimmed = trimmed.substring(closeProlog + 1).trim();
        }

        return trimmed;
    }

    /**
     * Util function that extracts {@link Reference}'s found in the text of the XML document.
     * @param str The text to be evaluated for {@link Reference}'s.
     * @return A {@link List} of {@link Reference}'s found in the text.
     */
    public static List<Reference> getReferences(final String str)
    {
        if(!containsReference(str)) return Collections.emptyList();

        final Map<String, Integer> refMap = new HashMap<>();

        int startIdx = 0;
        // Both '%' and '&' references are scanned, whichever comes first.
        int beginIdx = nextRefIndex(str, startIdx);

        while(beginIdx != NOT_FOUND && str.length() >= beginIdx)
        {
            // Each token runs from the last opening mark before the next ';' through that ';'.
            final int endIdx = str.indexOf(CLOSE_REF, beginIdx) + 1;
            if(endIdx == 0) break;
            if(areInvalidIndexes(beginIdx, endIdx)) break;
            final int laterIdx = nextRefIndex(str, beginIdx + 1);
            if(laterIdx != NOT_FOUND && laterIdx < endIdx) { beginIdx = laterIdx; continue; }

            final String refName = str.substring(beginIdx, endIdx);
            if(refMap.containsKey(refName))
            {
                final int count = refMap.get(refName);
                refMap.put(refName, count + 1);
            }
            else
            { refMap.put(refName, 1); }

            beginIdx = nextRefIndex(str, endIdx);
        }

        if(refMap.isEmpty()) return new ArrayList<>();
        else
        {
            final List<Reference> references = new ArrayList<>();
            for(Map.Entry<String, Integer> entry : refMap.entrySet())
            { references.add(Reference.create(entry.getKey(), entry.getValue())); }

            return references;
        }
    }

    public static boolean containsElementOrEntity(final String xmlString)
    {
        return xmlString.contains(OPEN_ELEMENT) || xmlString.contains(OPEN_ENTITY);
    }

    private static boolean containsReference(final String str)
    {
        return (str.contains(OPEN_INTERN_REF) || str.contains(OPEN_EXTERN_REF)) && str.contains(CLOSE_REF);
    }

    private static boolean isInvalidIndex(final int idx)
    {
        return idx <= NOT_FOUND;
    }

    private static int nextRefIndex(final String str, final int fromIdx)
    {
        final int internIdx = str.indexOf(OPEN_INTERN_REF, fromIdx);
        final int externIdx = str.indexOf(OPEN_EXTERN_REF, fromIdx);
        if(isInvalidIndex(internIdx)) return externIdx;
        if(isInvalidIndex(externIdx)) return internIdx;
        return Math.min(internIdx, externIdx);
    }

    /**
     * True when either index is negative or the first exceeds the second.
     */
    public static boolean areInvalidIndexes(final int idx1, final int idx2)
    {
        return isInvalidIndex(idx1) || isInvalidIndex(idx2) || idx1 > idx2;
    }

    public static String removeExtraWhiteSpace(final String xmlString)
    {
        return xmlString.replaceAll("[\\t\\n\\r\\s]+", SPACE);
    }

    /**
     * Drops one quote from each end independently, so a mismatched pair such as "'a\"" still loses
     * both; blank or null input gives the empty string.
     */
    public static String trimQuotes(final String str)
    {
        if(str == null) return EMPTY_STRING;
        final String trimmed = str.trim();
        if(StringUtils.isBlank(trimmed)) return EMPTY_STRING;

        if((trimmed.startsWith("\"") || trimmed.startsWith("'"))
        && (trimmed.endsWith("\"") || trimmed.endsWith("'")))
        { return trimmed.substring(1, trimmed.length() - 1); }
        else if(trimmed.startsWith("\"") || trimmed.startsWith("'")) { return trimmed.substring(1); }
        else if(trimmed.endsWith("\"") || trimmed.endsWith("'")) { return trimmed.substring(0, trimmed.length() - 1); }
        else { return trimmed; }
    }

}
