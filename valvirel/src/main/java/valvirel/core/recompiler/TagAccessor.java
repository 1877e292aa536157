/*
 * Finds, or lazily creates, the Tag stored in a field of an object whose class or a superclass was
 * registered through tagClass. Registered names live in a copy-on-write set that readers use
 * without locking. The field offset is cached per runtime class in TAG_CACHE. Only the first
 * lookup for a class walks the hierarchy and uses reflection. Later calls read and write the field
 * through UnsafeUtils at the cached offset.
 */
package valvirel.core.recompiler;

import drlvm.unsafe.Inaccessible;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.concurrent.ConcurrentHashMap;

import valvirel.core.config.VMLog;
import valvirel.core.env.KeepClassMember;
import valvirel.core.env.ModuleSupport;
import valvirel.core.env.NSLRSupport;
import valvirel.core.utils.UnsafeUtils;

@Inaccessible
public final class TagAccessor {

    private static final ConcurrentHashMap<Class, Long> TAG_CACHE =
        new ConcurrentHashMap<>(64);

    /**
     * The whole set is replaced on each addition, so lookupTag reads one complete snapshot without
     * holding the lock.
     */
    private static volatile HashSet<String> TAGGED_CLASSES = new HashSet<>();

    static synchronized void tagClass(final String name) {

        // lookupTag compares against Class.getName(), so the internal slash form is converted to
        // dotted form, for example a/b/C becomes a.b.C.
        final String className = NSLRSupport.encodeName(name).replace('/', '.');

        if (!TAGGED_CLASSES.contains(className)) {
            final HashSet<String> copy = new HashSet<>(TAGGED_CLASSES);
            copy.add(className);
            TAGGED_CLASSES = copy;
        }
        
    }

    @KeepClassMember
    public static Tag getTag(final Object obj) {

        if (obj == null) {
            return null;
        }
        
        // A cache hit skips reflection; a miss (including classes never tagged) falls to the
        // hierarchy walk, which returns null when nothing matches.
        Long offset = TAG_CACHE.get(obj.getClass());

        if (offset != null) {
            return getTag(obj, offset);
        } else {
            return lookupTag(obj);
        }
    }

    private static Tag getTag(final Object obj, final long offset) {

        Tag tag = (Tag) UnsafeUtils.getObject(obj, offset);

        if (tag != null) {
            return tag;
        } else {
            // A null field means this object has no Tag yet, so one is created and stored on first
            // request.
            return initTag(obj, offset);
        }

    }

    private static Tag initTag(final Object obj, final long offset) {

        Tag tag = new Tag();
        UnsafeUtils.putObject(obj, offset, tag);
        return tag;
    }
    
    private static Tag lookupTag(final Object obj) {

        try {

            final HashSet<String> taggedClasses = TAGGED_CLASSES;

            // The walk stops before Object, so the nearest registered ancestor wins.
            for (Class clazz = obj.getClass() ; clazz != Object.class ; clazz = clazz.getSuperclass()) {

                if (taggedClasses.contains(clazz.getName())) {
                    return cacheTaggedClass(obj, clazz);
                }
            }

        } catch (NoSuchFieldException e) {
            // Reaching here means a registered class lacks the tag field.
            VMLog.__assert(false, e);
            throw new InternalError("Tag error");
        }

        return null;
    }
    
    private static Tag cacheTaggedClass(final Object obj, final Class clazz) throws NoSuchFieldException {

        final Field tagField =
                clazz.getDeclaredField(MethodHookConsumer.TAG_FIELD.getName());

        // A tagged class of the JRE (java.net.ServerSocket) is in a named module.
        ModuleSupport.addOpensForClass(clazz);
        tagField.setAccessible(true);

        final long offset = UnsafeUtils.objectFieldOffset(tagField);
        // The key is the object's own class, not the ancestor found, so each subclass gets its own
        // entry holding the ancestor's field offset.
        TAG_CACHE.put(obj.getClass(), new Long(offset));

        return getTag(obj, offset);
        
    }


}
