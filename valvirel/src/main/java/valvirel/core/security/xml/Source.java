/*
 * Classifies where a DTD or entity declaration takes its content from (internal, SYSTEM or
 * PUBLIC), and for the external cases pulls out the quoted URI. create picks the case from the
 * text and hands the text to the parsers below, which scan for the quoted literal after the
 * keyword. Any other type, or blank text, gives an empty source of unknown domain.
 */
package valvirel.core.security.xml;

import valvirel.core.utils.StringUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Source extends XMLComponent
{

    static final Source EMPTY = new Source();

    private static final String NO_LINK = EMPTY_STRING;

    private static final Source INTERNAL = new Source(Domain.INTERNAL, NO_LINK);

    /**
     * Matches a quoted public identifier starting with '-' or '+', so it can be stepped over and
     * the following literal taken as the URI.
     */
    private static final Pattern FPI_PTRN = Pattern.compile("(['\"][-+][a-zA-Z0-9\\s,./]+['\"])");

    private final Domain domain;
    private final String uri;

    static Source create(final Class<?> type, final String xmlString)
    {
        if(!type.equals(DTD.class) && !type.equals(Entity.class)) return Source.EMPTY;

        if(xmlString == null || StringUtils.isBlank(xmlString)) return Source.EMPTY;

        // Text with neither keyword is internal. Whitespace is collapsed to single spaces only for
        // the external cases, before any offsets are computed.
        if(!xmlString.contains(EXTERNAL_PUBLIC) && !xmlString.contains(EXTERNAL_SYSTEM)) return INTERNAL;

        final String formatted = removeExtraWhiteSpace(xmlString);

        if(type.equals(DTD.class)) return getDTDSource(formatted);

        return getSource(formatted);
    }

    private Source()
    {
        this.domain = Domain.UNKNOWN;
        this.uri = EMPTY_STRING;
    }

    private Source(final Domain domain, final String uri)
    {
        this.domain = domain;
        this.uri = uri;
    }

    public boolean isExternal() { return domain.isExternal; }

    public String getDomain() { return domain.name; }

    public String getUri() { return uri; }

    public String getFullSource(){ return domain.name + " " + uri; }

    @Override
    public String toString()
    {
        return "Source{" +
                "domain=" + domain +
                ", uri='" + uri + '\'' +
                '}';
    }

    private static Source getDTDSource(final String xmlString)
    {
        String trimmed = xmlString;
        // Only the part before '[' is inspected, so keywords inside an internal subset do not
        // decide the DTD's source.
        if(xmlString.contains(OPEN_DEFINITION)) trimmed = xmlString.substring(0, xmlString.indexOf(OPEN_DEFINITION));
        return getSource(trimmed);
    }

    private static Source getSource(final String xmlString)
    {
        if(xmlString.contains(EXTERNAL_PUBLIC)) return getPublicSource(xmlString);
        else if(xmlString.contains(EXTERNAL_SYSTEM)) return getSystemSource(xmlString);
        return INTERNAL;
    }

    private static Source getPublicSource(final String xmlString)
    {
        return getSource(Domain.PUBLIC, xmlString);
    }

    private static Source getSystemSource(final String xmlString)
    {
        return getSource(Domain.SYSTEM, xmlString);
    }

    /**
     * start and end advance together until the first quote after the keyword. end begins at -1, so
     * it trails start by one. At a quote, a public identifier found from start is skipped, which
     * lands start on the next literal's opening quote. end then becomes the closing quote of the
     * literal at start. For SYSTEM "note.dtd" this yields note.dtd after trimQuotes. With no quote
     * at all, the loop ends with start past end and the URI is empty.
     */
    private static Source getSource(final Domain domain, final String xmlString)
    {
        int start = xmlString.indexOf(domain.name()) + domain.name().length();
        int end = NOT_FOUND;

        for(int i=start; i<xmlString.length(); ++i)
        {
            final char c = xmlString.charAt(i);
            if(c == SINGLE_QUOTE_CHAR)
            {
                final Matcher matcher = FPI_PTRN.matcher(xmlString);
                if(matcher.find(start))
                {
                    final String group = matcher.group();
                    start = xmlString.indexOf(group) + group.length() + 1;
                }

                end = xmlString.indexOf(SINGLE_QUOTE_CHAR, start);
                // indexOf returns start itself when start rests on the opening quote, so the
                // search repeats one character further on to find the closing quote.
                if(start == end) end = xmlString.indexOf(SINGLE_QUOTE_CHAR, start + 1);

                break;
            }
            else if(c == DOUBLE_QUOTE_CHAR)
            {
                final Matcher matcher = FPI_PTRN.matcher(xmlString);
                if(matcher.find(start))
                {
                    final String group = matcher.group();
                    start = xmlString.indexOf(group) + group.length() + 1;
                }

                end = xmlString.indexOf(DOUBLE_QUOTE_CHAR, start);
                if(start == end) end = xmlString.indexOf(DOUBLE_QUOTE_CHAR, start + 1);

                break;
            }

            ++start;
            ++end;
        }

        if(areInvalidIndexes(start, end)) return new Source(domain, NO_LINK);

        final String uri = trimQuotes(xmlString.substring(start, end));

        return new Source(domain, uri);
    }

    /**
     * isExternal is true only for SYSTEM and PUBLIC. name holds the keyword text that DTD and
     * Entity search for when cutting out a value.
     */
    private enum Domain
    {
        UNKNOWN(false, EMPTY_STRING),
        INTERNAL(false, EMPTY_STRING),
        SYSTEM(true, EXTERNAL_SYSTEM),
        PUBLIC(true, EXTERNAL_PUBLIC);

        private final boolean isExternal;
        private final String name;

        Domain(final boolean isExternal, String name)
        {
            this.isExternal = isExternal;
            this.name = name;
        }
    }

}
