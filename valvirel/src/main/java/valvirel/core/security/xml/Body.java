/*
 * Cuts out the document content that follows the prolog and any DOCTYPE block, and records the
 * entity references found in that content. A null input, or a blank result after cutting, yields
 * the shared empty instance with no references. Otherwise the references are parsed once, at
 * construction.
 */
package valvirel.core.security.xml;

import valvirel.core.utils.StringUtils;

import java.util.Collections;
import java.util.List;

public class Body extends XMLComponent
{
    static final Body EMPTY = new Body();
    
    private final String bodyString;
    private final List<Reference> references;

    static Body create(String xmlString)
    {
        if(xmlString == null) return EMPTY;

        final String bodyString = getBodyString(xmlString);
        if(StringUtils.isBlank(bodyString)) return EMPTY;

        return new Body(bodyString);
    }

    // Empty Body
    private Body()
    {
        this.bodyString = EMPTY_STRING;
        this.references = Collections.emptyList();
    }

    private Body(final String bodyString)
    {
        this.bodyString = bodyString;
        this.references = getReferences(this.bodyString);
    }

    public List<Reference> getReferences() { return references; }

    @Override
    public String toString() { return bodyString; }

    private static String getBodyString(final String xmlString)
    {
        String trimmed = removeProlog(xmlString);

        final int doctypeIndex = trimmed.indexOf(OPEN_DOCTYPE);
        if(doctypeIndex > NOT_FOUND)
        {
            String internal = trimmed.substring(doctypeIndex + OPEN_DOCTYPE.length()).trim();
            // Each pass drops the text up to and including the next '>'. For "note [<!ENTITY a
            // "x">]><n>&a;</n>", one pass leaves "]><n>&a;</n>". The ']' and then the '>' after it
            // are removed next, leaving "<n>&a;</n>".
            while(containsElementOrEntity(internal))
            {
                final int indexOfClose = internal.indexOf(CLOSE_TAG);
                // a declaration not closed yet: no body has been read
                if(indexOfClose == NOT_FOUND) return EMPTY_STRING;
                internal = internal.substring(indexOfClose + 1).trim();
            }

            if(internal.startsWith(CLOSE_DEFINITION))
            { internal = internal.substring(1).trim(); }

            trimmed = internal.substring(internal.indexOf(CLOSE_TAG) + 1).trim();
        }

        return trimmed.trim();
    }

}
