package valvirel.core.security.xml;

import java.util.List;

import valvirel.core.utils.StringUtils;

/**
 * Whole document split into its DTD and the remaining body; a blank input maps to a shared empty
 * instance.
 */
public class XML extends XMLComponent
{

    private static final XML EMPTY = new XML();

    /**
     * Create an {@link XML} instance for representing the text of a XML document.
     * @param xmlString The text of the XML document.
     * @return An {@link XML} instance for representing the text of a XML document.
     */
    public static XML create(final String xmlString)
    {
        if(StringUtils.isBlank(xmlString)) return EMPTY;

        return new XML(xmlString.trim());
    }

    private final String xmlString;
    private final DTD dtd;
    private final Body body;

    // EMPTY XML
    private XML()
    {
        this.xmlString = EMPTY_STRING;

        this.dtd = DTD.EMPTY;
        this.body = Body.EMPTY;
    }

    private XML(final String xmlString)
    {
        this.xmlString = xmlString;

        // DTD and body are each parsed from the full text independently, so both remove the prolog
        // and DOCTYPE on their own.
        this.dtd = DTD.create(this.xmlString);
        this.body = Body.create(this.xmlString);
    }

    /**
     * True when the DOCTYPE itself or any of its declared entities names a SYSTEM or PUBLIC
     * source.
     */
    public boolean isExternal()
    {
        if(dtd.isExternal()) return true;

        // An internal dtd could still have an entity that's external
        // so we must check them as well
        final List<Entity> entities = dtd.getEntities();
        for(Entity entity : entities)
        {
            if(entity.isExternal()) return true;
        }

        return false;
    }

    public DTD getDTD() { return dtd; }

    public Body getBody() { return body; }

    @Override
    public String toString(){ return xmlString; }

}
