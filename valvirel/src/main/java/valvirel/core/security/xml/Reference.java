/*
 * Holds one entity reference such as "&a;" or "%p;", the number of times it occurred in the text
 * it was parsed from, and the entity name without its marks. The DTD's expansion measures multiply
 * by that count.
 */
package valvirel.core.security.xml;

import valvirel.core.utils.StringUtils;

public class Reference extends XMLComponent
{

    private static final Reference EMPTY = new Reference();

    private final String name;
    private final String entityName;
    private final int count;

    static Reference create(final String referenceString, final int count)
    {
        // A zero count, or null or blank text, gives the shared empty instance, whose name and
        // entity name are empty.
        if(referenceString == null || count == 0 || StringUtils.isBlank(referenceString)) return EMPTY;

        return new Reference(referenceString.trim(), count);
    }

    // Empty Reference
    private Reference()
    {
        this(EMPTY_STRING, 0);
    }

    private Reference(final String name, final int count)
    {
        // name keeps the marks, as in "&a;". entityName is derived from it.
        this.name = name;
        this.entityName = entityName(this.name);
        this.count = count;
    }

    public String getName(){ return name; }

    public String getEntityName(){ return entityName; }

    public int getCount(){ return count; }

    @Override
    public String toString()
    {
        return "Reference{" +
                "name='" + name + '\'' +
                ", entityName='" + entityName + '\'' +
                ", count=" + count +
                '}';
    }

    /**
     * Equality and hash use only the full reference text, so the same reference with different
     * counts compares equal.
     */
    @Override
    public boolean equals(final Object o)
    {
        if(this == o) return true;
        if(o == null || getClass() != o.getClass()) return false;

        final Reference reference = (Reference)o;

        return name.equals(reference.name);
    }

    @Override
    public int hashCode()
    {
        return name.hashCode();
    }

    private static String entityName(final String refStr)
    {
        return stripRefTokens(refStr);
    }

    /**
     * Drops the leading '%' or '&' and trailing ';', so "&amp;" gives "amp"; other text is
     * returned unchanged.
     */
    private static String stripRefTokens(final String refStr)
    {
        if(refStr.startsWith(OPEN_INTERN_REF) && refStr.endsWith(CLOSE_REF))
        { return refStr.substring(1, refStr.length() - 1); }

        if(refStr.startsWith(OPEN_EXTERN_REF) && refStr.endsWith(CLOSE_REF))
        { return refStr.substring(1, refStr.length() - 1); }

        return refStr;
    }

}
