/*
 * Parses the DOCTYPE declaration of a document into its name, source, value and entity
 * declarations, and measures how far each entity expands. create cuts the declaration out of the
 * document. The constructor then derives name, source and value in that order, since value needs
 * the other two. The entities parsed from the value go to a nested helper. That helper flags
 * entities whose references lead back to themselves and precomputes, for each entity, the expanded
 * reference count and expanded text length that the public getters report.
 */
package valvirel.core.security.xml;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import valvirel.core.utils.StringUtils;

public class DTD extends XMLComponent implements Externable
{
    static final DTD EMPTY = new DTD();

    /**
     * Passed to the helper. When off, no entity is reported circular, and references resolve only
     * against entities already measured.
     */
    private static final boolean TRACK_CIRCULAR_REFS = true;
    private static final boolean IGNORE_CIRCULAR_REFS = false;

    private final String dtdStr;
    private final String name;
    private final Source source;
    private final String value;

    private final EntityReferenceStack entityReferenceStack;

    static DTD create(final String dtdStr)
    {
        return create(dtdStr, TRACK_CIRCULAR_REFS);
    }

    private static DTD create(final String dtdStr, final boolean shouldTrackCircularReferences)
    {
        // A null input, a document with no DOCTYPE, or one whose declarations are not closed all
        // end as the shared empty instance.
        if(dtdStr == null) return EMPTY;

        final String trimmed = getDTDString(dtdStr);
        if(StringUtils.isBlank(trimmed)) return EMPTY;

        return new DTD(trimmed, shouldTrackCircularReferences);
    }

    // EMPTY DTD
    private DTD()
    {
        this.dtdStr = EMPTY_STRING;
        this.name = EMPTY_STRING;
        this.source = Source.EMPTY;
        this.value = EMPTY_STRING;

        this.entityReferenceStack = EntityReferenceStack.EMPTY;
    }

    private DTD(final String dtdStr, final boolean shouldTrackCircularReferences)
    {
        this.dtdStr = dtdStr.trim();
        this.name = name(this.dtdStr);
        // Source is built before value, because an external value starts after the SYSTEM or
        // PUBLIC keyword.
        this.source = Source.create(DTD.class, this.dtdStr);
        this.value = value(this.name, this.source, this.dtdStr);

        // Entities
        this.entityReferenceStack = new EntityReferenceStack(entities(this.value), shouldTrackCircularReferences);
    }

    public List<Entity> getEntities(){ return entityReferenceStack.getEntities(); }

    public boolean isCircularEntity(final Entity entity) { return entityReferenceStack.isCircular(entity); }

    /**
     * Looked up by the entity's name, so an unknown name gives 0. Circular entities report
     * Integer.MAX_VALUE.
     */
    public long getActualEntityReferenceCount(final Entity entity)
    {
        return entityReferenceStack.getActualEntityReferenceCount(entity.getName());
    }

    public long getActualEntityStringLength(final Entity entity)
    {
        return entityReferenceStack.getActualEntityValueLength(entity.getName());
    }

    public String getName() { return name; }

    public String getType() { return "DTD"; }

    public Source getSource(){ return source; }

    public String getValue(){ return value; }

    public boolean isExternal() { return source.isExternal(); }

    @Override
    public String toString() { return dtdStr; }

    private static String name(final String dtd)
    {
        if(!dtd.startsWith(OPEN_DOCTYPE)) return EMPTY_STRING;

        final int start = OPEN_DOCTYPE.length() + 1;
        // The name runs from one character past "<!DOCTYPE" to the next space, so "<!DOCTYPE note
        // [" gives "note"; a DOCTYPE with no later space ends the name at the last '>'.
        final int end = dtd.indexOf(SPACE, start);
        return dtd.substring(start, end == NOT_FOUND ? dtd.lastIndexOf(CLOSE_TAG_CHAR) : end).trim();
    }

    private static String value(final String name, final Source source, final String dtd)
    {
        // With a '[' ... ']' block the value is the text between the first '[' and the last ']'
        // (a ']' may stand in an entity value); otherwise it runs from after the name, or after
        // SYSTEM or PUBLIC, up to the last '>'.
        if(hasEntityDeclarations(dtd))
        { return dtd.substring(dtd.indexOf(OPEN_DEFINITION) + 1, dtd.lastIndexOf(CLOSE_DEFINITION)).trim(); }
        else
        {
            // Example: in <!DOCTYPE note SYSTEM "note.dtd"> the value starts after SYSTEM and
            // stops before the last '>', giving "note.dtd" with its quotes kept.
            final int end = dtd.lastIndexOf(CLOSE_TAG_CHAR);
            int start;
            if(source.isExternal()) { start = dtd.indexOf(source.getDomain()) + source.getDomain().length(); }
            else { start = dtd.indexOf(name) + name.length(); }
            return dtd.substring(start, end).trim();
        }
    }

    private static boolean hasEntityDeclarations(final String dtd)
    {
        return dtd.contains(OPEN_DEFINITION) && dtd.contains(CLOSE_DEFINITION);
    }

    /**
     * Each declaration runs from a "<!ENTITY" to the first '>' after it, and the search resumes
     * after that '>'. Declarations keep document order, which the helper's measuring order
     * follows.
     */
    private static List<Entity> entities(final String dtdValue)
    {
        if(!dtdValue.contains(OPEN_ENTITY)) return Collections.emptyList();

        final List<Entity> entities = new ArrayList<>();
        for(int i=dtdValue.indexOf(OPEN_ENTITY, 0); i!=NOT_FOUND; i=dtdValue.indexOf(OPEN_ENTITY, i))
        {
            final int index = dtdValue.indexOf(CLOSE_TAG, i) + 1;
            // an entity without its '>' ends the list
            if(index == 0) break;
            entities.add(Entity.create(dtdValue.substring(i, index)));
            i = index;
        }

        return entities;
    }

    /**
     * Finds the end of the DOCTYPE by counting consumed characters in totalCharsForParsing, which
     * starts at the DOCTYPE's index in withoutProlog. For <!DOCTYPE n [<!ENTITY a "x">]><n/>, the
     * loop consumes through the entity's '>', the ']' is consumed next, and then everything
     * through the following '>'. The result is the DOCTYPE alone.
     */
    private static String getDTDString(final String xmlString)
    {
        if(xmlString == null || StringUtils.isBlank(xmlString) || !containsDTD(xmlString)) return EMPTY_STRING;

        final String withoutProlog = removeProlog(xmlString);

        final int startIndex = withoutProlog.indexOf(OPEN_DOCTYPE);
        if(startIndex == NOT_FOUND) return EMPTY_STRING;

        int totalCharsForParsing = startIndex;

        String trimmed = withoutProlog.substring(startIndex);
        while(containsElementOrEntity(trimmed))
        {
            final int indexOfClose = trimmed.indexOf(CLOSE_TAG) + 1;
            // a declaration not closed yet: the DTD read so far is not complete
            if(indexOfClose == 0) return EMPTY_STRING;
            totalCharsForParsing += indexOfClose;
            trimmed = trimmed.substring(indexOfClose);
        }

        // Newlines around the closing ']' are counted one at a time so the offset stays aligned
        // with withoutProlog. Other whitespace is not skipped here.
        while(trimmed.startsWith("\n"))
        {
            ++totalCharsForParsing;
            trimmed = trimmed.substring(1);
        }

        if(trimmed.startsWith(CLOSE_DEFINITION))
        {
            ++totalCharsForParsing;
            trimmed = trimmed.substring(1);
        }

        while(trimmed.startsWith("\n"))
        {
            ++totalCharsForParsing;
            trimmed = trimmed.substring(1);
        }

        // For a DOCTYPE without declarations this is its own '>'. If no '>' remains, indexOf gives
        // -1 and nothing is added.
        final int indexOfClose = trimmed.indexOf(CLOSE_TAG) + 1;
        totalCharsForParsing += indexOfClose;

        return withoutProlog.substring(startIndex, totalCharsForParsing).trim();
    }

    private static boolean containsDTD(final String xmlString)
    {
        return xmlString.contains(OPEN_DOCTYPE);
    }


    /**
     * Holds the parsed entities along with results computed once in init: the circular set, the
     * expanded reference counts and the expanded value lengths. The maps are keyed by Entity
     * instances, while the public lookups go through names and resolve to the first declared
     * entity with that name.
     */
    private static class EntityReferenceStack
    {

        /**
         * Has no entities, so init returns at once and every lookup gives 0.
         */
        public static final EntityReferenceStack EMPTY = new EntityReferenceStack();

        private final Map<Entity, Long> entityReferenceCounts = new HashMap<>();
        private final Map<Entity, Long> entityValueExpansionSizes = new HashMap<>();

        private final boolean shouldTrackCircularReferences;
        private final Set<Entity> circularEntities;
        private final List<Entity> entities;

        private EntityReferenceStack() { this(new ArrayList<Entity>(), TRACK_CIRCULAR_REFS); }

        private EntityReferenceStack(final List<Entity> entities, final boolean shouldTrackCircularReferences)
        {
            this.shouldTrackCircularReferences = shouldTrackCircularReferences;
            this.circularEntities = new HashSet<>();

            this.entities = entities;

            init();
        }

        private List<Entity> getEntities() { return entities; }

        private boolean isCircular(final Entity entity)
        {
            if(!this.shouldTrackCircularReferences) return false;

            return circularEntities.contains(entity);
        }

        private long getActualEntityReferenceCount(final String entityName)
        {
            final Entity entity = forName(entityName);
            if(entity == null) return 0;

            final Long count = entityReferenceCounts.get(entity);
            return  count == null ? 0l : count;
        }

        private long getActualEntityValueLength(final String entityName)
        {
            final Entity entity = forName(entityName);
            if(entity == null) return 0;

            final Long size = entityValueExpansionSizes.get(entity);
            return size == null ? 0l : size;
        }

        /**
         * Linear search in declaration order. The first match wins, and null means no such entity.
         */
        private Entity forName(final String name)
        {
            for(Entity entity : entities)
            {
                if(name .equals(entity.getName())) return entity;
            }
            return null;
        }

        /**
         * Circularity is scanned first because the expansion sums rely on it. Entities are
         * measured in declaration order; a reference to an entity not yet measured measures it
         * first, unless circular tracking is off, in which case it adds nothing.
         */
        private void init()
        {
            if(entities.isEmpty()) return;

            scanForCircularReference();

            for(Entity entity : entities)
            {
                if(isCircular(entity))
                {
                    entityReferenceCounts.put(entity, (long)Integer.MAX_VALUE);
                    entityValueExpansionSizes.put(entity, (long)Integer.MAX_VALUE);
                }
                else
                {
                    final long count = expandEntityReferenceCount(entity);
                    entityReferenceCounts.put(entity, count);

                    final long expandEntityValueLength = expandEntityValueLength(entity);
                    entityValueExpansionSizes.put(entity, expandEntityValueLength);
                }
            }
        }

        /**
         * Counts how many entity occurrences one use of this entity stands for. An entity with no
         * references counts 1. Otherwise each reference adds the referenced entity's count times
         * the number of times it appears. Example: a = "x" counts 1, b = "&a;&a;" gives 0 + 1*2 =
         * 2, and c = "&b;&b;&b;" gives 0 + 2*3 = 6. References to undeclared names add nothing, so
         * an entity that refers only to such names counts 0.
         */
        private long expandEntityReferenceCount(final Entity entity)
        {
            long total = 0l;

            final List<Reference> refs = entity.getReferences();
            if(refs.isEmpty()) return 1l;

            for(Reference ref : refs)
            {
                final Entity refEntity = forName(ref.getEntityName());
                if(refEntity == null) continue;

                // A circular target overwrites the running total with Integer.MAX_VALUE. Later
                // references still add onto that value.
                if(isCircular(refEntity)) total = Integer.MAX_VALUE;
                else
                {
                    if(shouldTrackCircularReferences && !entityReferenceCounts.containsKey(refEntity))
                    { entityReferenceCounts.put(refEntity, expandEntityReferenceCount(refEntity)); }
                    if(entityReferenceCounts.containsKey(refEntity))
                    {
                        total = addTimes(total, entityReferenceCounts.get(refEntity), ref.getCount());
                    }
                }
            }

            return total;
        }

        /**
         * The entity's own text with references removed, plus each referenced entity's expanded
         * length times its count. With a = "x" and b = "&a;&a;", b's own formatted text is empty,
         * so b gives 0 + 1*2 = 2.
         */
        private long expandEntityValueLength(final Entity entity)
        {
            long total = entity.getFormattedValue().length();

            final List<Reference> refs = entity.getReferences();
            if(refs.isEmpty()) return total;

            for(Reference ref : refs)
            {
                final String entityName = ref.getEntityName();
                final Entity refEntity = forName(entityName);
                if(refEntity == null) continue;

                if(isCircular(refEntity)) total = Integer.MAX_VALUE;
                else
                {
                    if(shouldTrackCircularReferences && !entityValueExpansionSizes.containsKey(refEntity))
                    { entityValueExpansionSizes.put(refEntity, expandEntityValueLength(refEntity)); }
                    if(entityValueExpansionSizes.containsKey(refEntity))
                    { total = addTimes(total, entityValueExpansionSizes.get(refEntity), ref.getCount()); }
                }
            }

            return total;
        }

        // Adds value times count to total, holding at Long.MAX_VALUE instead of wrapping
        private static long addTimes(final long total, final long value, final long count)
        {
            // Compares value with the room left divided by count. Total 10, value 3, count 4 gives
            // 22, while a product that would pass Long.MAX_VALUE returns Long.MAX_VALUE. A count
            // of 0 or less skips the check.
            if(count > 0 && value > (Long.MAX_VALUE - total) / count) return Long.MAX_VALUE;
            return total + value * count;
        }

        /**
         * Marks an entity circular if one of its references leads back to it, in which case the
         * directly referenced entity is marked too. An entity is also marked if it refers to an
         * entity already marked. The scan stops once every entity is marked.
         */
        private void scanForCircularReference()
        {
            if(!this.shouldTrackCircularReferences) return;

            for(Entity entity : entities)
            {
                if(circularEntities.size() == entities.size()) break;

                if(circularEntities.contains(entity)) continue;

                final List<Reference> refs = entity.getReferences();
                for(Reference ref : refs)
                {
                    if(circularEntities.size() == entities.size()) break;

                    final Entity refEntity = forName(ref.getEntityName());
                    // refEntity is null for an undeclared name. The set lookup then finds nothing,
                    // and the depth-first check below returns false.
                    if(circularEntities.contains(refEntity))
                    {
                        circularEntities.add(entity);
                        continue;
                    }

                    final boolean isCircular = checkForCircularReference(entity, ref);
                    if(isCircular)
                    {
                        circularEntities.add(entity);
                        // Only the starting entity and its direct target are added here. Other
                        // members of the cycle are marked on their own turn, or through the
                        // already-marked check above.
                        circularEntities.add(refEntity);
                    }
                }
            }
        }

        // Follows every reference of each referenced entity, visiting each entity once
        private boolean checkForCircularReference(final Entity entity, final Reference ref)
        {
            return checkForCircularReference(entity, ref, new HashSet<String>());
        }

        /**
         * Depth-first walk by names. Returns true as soon as a reference names the starting
         * entity, including a direct self reference such as a = "&a;". visited blocks repeated
         * names, so the walk ends even inside a cycle that excludes the starting entity.
         */
        private boolean checkForCircularReference(final Entity entity, final Reference ref, final Set<String> visited)
        {
            final String name = ref.getEntityName();
            if(entity.getName().equals(name)) return true;

            if(!visited.add(name)) return false;

            final Entity refEntity = forName(name);
            if(refEntity == null) return false;

            for(Reference r : refEntity.getReferences())
            {
                if(checkForCircularReference(entity, r, visited)) return true;
            }

            return false;
        }

    }

}
