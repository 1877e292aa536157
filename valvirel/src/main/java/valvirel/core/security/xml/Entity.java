/*
 * Parses one "<!ENTITY ...>" declaration into its name, source and value. It then finds the
 * references inside the value and keeps the value with those references and its surrounding quotes
 * removed. Derivation runs name, source, value, references and formatted value, each step using
 * the ones before it. Blank input gives the shared empty instance.
 */
package valvirel.core.security.xml;

import java.util.Collections;
import java.util.List;

import valvirel.core.utils.StringUtils;

public class Entity extends XMLComponent implements Externable
{
    private static final Entity EMPTY = new Entity();

    private final String entityStr;
    private final String name;
    private final Source source;
    private final String value;

    private final List<Reference> references;
    private final String formattedValue;

    static Entity create(final String entityStr)
    {
        if(StringUtils.isBlank(entityStr)) return EMPTY;
        return new Entity(entityStr.trim());
    }

    // Empty Entity
    private Entity()
    {
        this.entityStr = EMPTY_STRING;
        this.name = EMPTY_STRING;
        this.source = Source.EMPTY;
        this.value = EMPTY_STRING;

        this.references = Collections.emptyList();
        this.formattedValue = EMPTY_STRING;
    }

    private Entity(final String entityStr)
    {
        this.entityStr = entityStr.trim();
        this.name = name(this.entityStr);
        this.source = Source.create(Entity.class, this.entityStr);
        this.value = value(this.name, this.source, this.entityStr);

        this.references = getReferences(this.value);
        this.formattedValue = formattedValue(this.value, this.references);
    }

    public String getName() { return name; }

    public String getType() { return "ENTITY"; }

    public Source getSource() { return source; }

    String getValue() { return value; }

    public List<Reference> getReferences() { return references; }

    String getFormattedValue(){ return formattedValue; }

    public boolean isExternal() { return source.isExternal(); }

    @Override
    public String toString() { return entityStr; }

    private static String name(final String entityStr)
    {
        if(!entityStr.startsWith(OPEN_ENTITY)) return EMPTY_STRING;

        // A parameter entity puts '%' and a space before its name, as in <!ENTITY % p "x">, so
        // start moves two more characters and the name is p.
        int start = OPEN_ENTITY.length() + 1;

        if(OPEN_INTERN_REF.charAt(0) == entityStr.charAt(start) && SPACE_CHAR == entityStr.charAt(start + 1))
        { start += OPEN_INTERN_REF.length() + 1; }

        return entityStr.substring(start, entityStr.indexOf(SPACE, start)).trim();
    }

    /**
     * The value starts after the first occurrence of the name text, or of SYSTEM or PUBLIC for an
     * external entity, and ends before the last '>'. So <!ENTITY a SYSTEM "f.txt"> gives "f.txt"
     * with its quotes.
     */
    private static String value(final String name, final Source source, final String entityStr)
    {
        final int end = entityStr.lastIndexOf(CLOSE_TAG);
        int start;
        if(source.isExternal()) { start = entityStr.indexOf(source.getDomain()) + source.getDomain().length(); }
        else { start = entityStr.indexOf(name) + name.length(); }

        return entityStr.substring(start, end).trim();
    }

    /**
     * Each reference's text is removed with replaceAll, which reads it as a regular expression. A
     * value of "x&b;" in quotes thus becomes x.
     */
    private static String formattedValue(final String value, final List<Reference> refs)
    {
        String formatted = value;
        if(!refs.isEmpty())
        {
            for(Reference ref : refs)
            { formatted = formatted.replaceAll(ref.getName(), ""); }
        }

        return trimQuotes(formatted);
    }

}
