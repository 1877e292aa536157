/*
 * Reads a Java class file held in a byte array, in place, and answers questions about its constant
 * pool, header, fields, methods and attributes. All positions are absolute offsets into that
 * array. The constant pool is scanned once on first use into a table of entry offsets. The offsets
 * of the field, method and class-attribute sections are computed lazily, each from the one before
 * it. Decoded strings and member lists are cached and cleared by reset, so one instance can be
 * reused for another class file. isCompatible compares the parsed file with a loaded Class through
 * reflection: name, superclass, modifiers, interfaces, fields, methods and constructors.
 */
package valvirel.core.recompiler;

import drlvm.unsafe.Inaccessible;

import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.env.Environment;
import valvirel.core.env.NSLRSupport;
import valvirel.core.utils.ArraysUtils;
import valvirel.core.utils.ReflectionUtils;
import valvirel.core.utils.UnsafeUtils;

/**
 * The <code>ClassFileInfo</code> class parses a class file for interesting data.
 */
@Inaccessible
public final class ClassFileInfo implements Opcodes, AdditionalOpcodes, Cloneable {
    /**
     * Returned by getConstantPoolIndex and getConstantPoolType when the index is outside
     * 1..count-1, or when it names the unused second slot of a long or double entry.
     */
    public static final int INVALID_VALUE = -1;

    /**
     * Tag bytes that open each constant pool entry in the class file format; loadConstantPool
     * switches on them to size each entry.
     */
    public static final int
            CONSTANT_Class = 7,
            CONSTANT_Fieldref = 9,
            CONSTANT_Methodref = 10,
            CONSTANT_InterfaceMethodref = 11,
            CONSTANT_String = 8,
            CONSTANT_Integer = 3,
            CONSTANT_Float = 4,
            CONSTANT_Long = 5,
            CONSTANT_Double = 6,
            CONSTANT_NameAndType = 12,
            CONSTANT_Utf8 = 1,
            CONSTANT_MethodHandle = 15,
            CONSTANT_MethodType = 16,
            CONSTANT_InvokeDynamic = 18;

    /**
     * ACC_SYNTHETIC access flag bit of the class file format.
     */
    public static final int SYNTHETIC = 0x1000;

    public static boolean isSynthetic( int modifiers )
    {
        return (modifiers & SYNTHETIC) != 0;
    }

    /**
     * Takes the part before the first dot, e.g. "a/B.run()V" gives "a/B"; a string with no dot is
     * returned unchanged.
     */
    public static String getClassName( String signature )
    {
        int dotIndex = signature.indexOf( '.' );

        if ( dotIndex >= 0 )
        {
            signature = signature.substring( 0, dotIndex );
        }
        return signature;
    }

    /**
     * Takes the text between the first dot (or the start if there is none) and the next '(' after
     * it, e.g. "a/B.run(I)V" gives "run" and "run()V" gives "run"; with no '(' it throws
     * IllegalArgumentException.
     */
    public static String getMethodName( String signature )
    {
        int dotIndex = signature.indexOf( '.' );
        int start = (dotIndex < 0) ? 0 : dotIndex + 1;
        int parenIndex = signature.indexOf( '(', start );

        if ( parenIndex >= 0 )
        {
            signature = signature.substring( start, parenIndex );
        }
        else
        {
            throw new IllegalArgumentException();
        }
        return signature;
    }

    /**
     * Keeps everything from the first '(' to the end, e.g. "a/B.run(I)V" gives "(I)V"; throws
     * IllegalArgumentException when there is no '('.
     */
    public static String getMethodDescriptor( String signature )
    {
        int parenIndex = signature.indexOf( '(' );

        if ( parenIndex >= 0 )
        {
            signature = signature.substring( parenIndex, signature.length() );
        }
        else
        {
            throw new IllegalArgumentException();
        }
        return signature;
    }

    /**
     * Skips leading array brackets and, for an object type, returns the bare internal name:
     * "[[Ljava/lang/String;" gives "java/lang/String". A primitive array such as "[I" is returned
     * whole, brackets included.
     */
    public static String getRootClassConstant( String descriptor )
    {
        int i = 0;

        // regionMatches returns false past the end of the string, so an all-bracket string also
        // ends the loop.
        while ( descriptor.regionMatches( i, "[", 0, 1 ) )
        {
            i++;
        }
        if ( (descriptor.regionMatches( i, "L", 0, 1 ) && (descriptor.endsWith( ";" ))) )
        {
            return descriptor.substring( i + 1, descriptor.length() - 1 );
        }
        return descriptor;
    }

    public static String getRootClassConstant( Type type )
    {
        return getRootClassConstant( type.getDescriptor() );
    }

    /**
     * Held by reference, not copied; all offsets stored below are absolute indexes into this
     * array, and startIndex..endIndex bounds the class file within it.
     */
    private byte[] classFile;
    private int startIndex, endIndex;
    /**
     * Set on both copies by clone, since they then share the arrays and member lists; reset reads
     * it to drop the shared data before reuse.
     */
    private volatile boolean cloned;
    /**
     * Zero means the constant pool has not been scanned yet; loadConstantPool fills it from the
     * file's constant_pool_count.
     */
    private int constantPoolCount;
    /**
     * For each constant pool index, the offset one past that entry's tag byte; the second slot of
     * a long or double holds -1. It is reused across resets and may be longer than the current
     * count.
     */
    private int[] items;
    /**
     * This offset and the next three start at 0 for not yet computed, then cache a section start;
     * a real offset is never 0 because the header comes first.
     */
    private int accessFlagsIndex;
    private int fieldsIndex;
    private int methodsIndex;
    private int classAttributesIndex;
    /**
     * Lazily allocated cache indexed by constant pool index, holding the decoded text of Utf8
     * entries and the class name for Class entries.
     */
    private String[] stringConstants;
    /**
     * Heads of the linked MemberInfo lists built on demand by getFieldInfo and getMethodInfo.
     */
    private MemberInfo firstFieldInfo, firstMethodInfo;

    /**
     * Returns false instead of throwing: a class that cannot be initialized is rejected at once,
     * and any failure during the comparison is passed to the self test, if enabled, before false
     * is returned.
     */
    public boolean isCompatible( Class clazz )
    {
        try
        {
            UnsafeUtils.ensureClassInitialized( clazz );
        }
        catch ( Throwable e )
        {
            return false;
        }
        try
        {
            return isCompatibleImpl( clazz );
        }
        catch ( Throwable e )
        {
            BuiltInSelfTest.RECOMPILER.failIfEnabled( e );
            return false;
        }
    }

    /**
     * Checks, in order, name, superclass, modifiers, the ordered interface list, then fields, then
     * methods and constructors, returning false at the first mismatch. Reflection can report
     * members that the file lacks, namely those marked Inaccessible and those the Recompiler
     * reports as injected, so those are left out of every count and lookup.
     */
    private boolean isCompatibleImpl( Class clazz ) throws Exception
    {
        if ( (clazz == null) || Environment.getEnvironment().isObnonexClass( clazz ) )
        {
            return false;
        }
        if ( (!isName( clazz )) || (!isSuperclass( clazz.getSuperclass() )) )
        {
            return false;
        }
        if ( !isModifiers( clazz.getModifiers() ) )
        {
            return false;
        }
        if ( !hasInterfaces( clazz.getInterfaces() ) )
        {
            return false;
        }

        Field[] declaredFields = clazz.getDeclaredFields();

        // Fast path: when the raw counts agree, no recount is needed. Otherwise, e.g. the file has
        // 3 fields and reflection reports 4, one of them injected, the recount gives 3 and the
        // check passes.
        if ( getFieldCount() != declaredFields.length )
        {
            int count = 0;

            for ( Field field : declaredFields )
            {
                if ( (!isInaccessible( field )) && (!isInjected( field )) )
                {
                    count++;
                }
            }
            if ( getFieldCount() != count )
            {
                return false;
            }
        }

        // One MemberInfo is refilled with set for each member and checked against the list from
        // getFieldInfo or getMethodInfo, instead of allocating one per member.
        MemberInfo info = new MemberInfo();
        MemberInfo fieldInfo = getFieldInfo();

        for ( Field field : declaredFields )
        {
            if ( (!isInaccessible( field )) && (!isInjected( field )) )
            {
                info.set( field.getName(), field.getType() );
                if ( (fieldInfo == null) || (!fieldInfo.hasMember( info )) )
                {
                    return false;
                }
                if ( !isFieldModifiers( info, field.getModifiers() ) )
                {
                    return false;
                }
            }
        }

        Method[] declaredMethods = clazz.getDeclaredMethods();
        Constructor[] declaredConstructors = clazz.getDeclaredConstructors();
        // The file lists <clinit> as a method, but reflection reports it neither as a method nor
        // as a constructor, so it is added to the expected count when the file has one.
        int expectedMethodCount = declaredMethods.length + declaredConstructors.length;
        MemberInfo methodInfo = getMethodInfo();

        if ( (methodInfo != null) && (methodInfo.hasMember( "<clinit>", "()V" )) )
        {
            expectedMethodCount++;
        }
        if ( getMethodCount() != expectedMethodCount )
        {
            int count = 0;

            if ( (methodInfo != null) && (methodInfo.hasMember( "<clinit>", "()V" )) )
            {
                count++;
            }
            for ( Method method : declaredMethods )
            {
                if ( (!isInaccessible( method )) && (!isInjected( method )) )
                {
                    count++;
                }
            }
            // Constructors are excluded only for the Inaccessible annotation; no injection check
            // applies to them.
            for ( Constructor constructor : declaredConstructors )
            {
                if ( !isInaccessible( constructor ) )
                {
                    count++;
                }
            }
            if ( getMethodCount() != count )
            {
                return false;
            }
        }

        for ( Method method : declaredMethods )
        {
            if ( (!isInaccessible( method )) && (!isInjected( method )) )
            {
                info.set( method.getName(), method.getParameterTypes(), method.getReturnType() );
                if ( (methodInfo == null) || (!methodInfo.hasMember( info )) )
                {
                    return false;
                }
                // Method modifiers come from the Recompiler rather than straight from
                // Method.getModifiers, while constructor modifiers below are read directly.
                if ( !isMethodModifiers( info, getModifiers( method ) ) )
                {
                    return false;
                }
            }
        }
        for ( Constructor constructor : declaredConstructors )
        {
            if ( !isInaccessible( constructor ) )
            {
                info.set( constructor.getParameterTypes() );
                if ( (methodInfo == null) || (!methodInfo.hasMember( info )) )
                {
                    return false;
                }
                if ( !isMethodModifiers( info, constructor.getModifiers() ) )
                {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * An IllegalAccessError raised while reading the annotation is treated as the annotation being
     * absent.
     */
    private static boolean isInaccessible( AnnotatedElement element )
    {
        try
        {
            if ( element.getAnnotation( Inaccessible.class ) == null )
            {
                return false;
            }
            else
            {
                return true;
            }
        }
        catch ( IllegalAccessError e )
        {
            return false;
        }
    }

    private static boolean isInjected( Field field )
    {
        return Recompiler.getRecompiler().isInjectedField( field );
    }

    private static boolean isInjected( Method method )
    {
        return Recompiler.getRecompiler().isInjectedMethod( method );
    }

    private static int getModifiers( Method method )
    {
        return Recompiler.getRecompiler().getModifiers( method );
    }

    /**
     * access_flags, this_class and super_class are 2 bytes each, so interfaces_count sits 6 bytes
     * after the access flags, followed by one 2-byte index per interface. E.g. access flags at 200
     * with 2 interfaces puts the fields section at 200+6+2+4=212.
     */
    private int getFieldsIndex()
    {
        if ( fieldsIndex == 0 )
        {
            int offset = getAccessFlagsIndex() + 6;

            fieldsIndex = offset + 2 + (readShort( offset ) * 2);
        }
        return fieldsIndex;
    }

    /**
     * Walks every field, a 6-byte header of flags, name and descriptor followed by its attributes,
     * to find where the methods section starts.
     */
    private int getMethodsIndex()
    {
        if ( methodsIndex == 0 )
        {
            int index = getFieldsIndex();
            int count = readShort( index );

            index += 2;
            for ( int i = 0; i < count; i++ )
            {
                index = skipAttributes( index + 6 );
            }
            methodsIndex = index;
        }
        return methodsIndex;
    }

    /**
     * Same walk over the methods to find the class-level attributes_count that follows them.
     */
    private int getClassAttributesIndex()
    {
        if ( classAttributesIndex == 0 )
        {
            int index = getMethodsIndex();
            int count = readShort( index );

            index += 2;
            for ( int i = 0; i < count; i++ )
            {
                index = skipAttributes( index + 6 );
            }
            classAttributesIndex = index;
        }
        return classAttributesIndex;
    }

    /**
     * Given the offset of an attributes_count, returns the offset just past the last attribute.
     * Each attribute is a 2-byte name index, a 4-byte length and that many bytes of body.
     */
    private int skipAttributes( int index )
    {
        int result = index;
        int count = readShort( index );

        result += 2;
        for ( int i = 0; i < count; i++ )
        {
            result += 6 + readInt( result + 2 );
        }
        return result;
    }

    public ClassFileInfo( byte[] classFile )
    {
        this( classFile, 0, classFile.length );
    }

    /**
     * Only stores the range; nothing is parsed until a getter needs it.
     */
    public ClassFileInfo( byte[] classFile, int startIndex, int length )
    {
        this.classFile = classFile;
        this.startIndex = startIndex;
        this.endIndex = startIndex + length;
    }

    /**
     * The flag is set before super.clone, so both the original and the copy see it and each drops
     * the shared arrays on its next reset.
     */
    @Override
    public ClassFileInfo clone()
    {
        try
        {
            cloned = true;
            return (ClassFileInfo) super.clone();
        }
        catch ( CloneNotSupportedException e )
        {
            // Cloneable is implemented, so super.clone does not throw here; this fallback builds
            // an unparsed instance over the same bytes.
            return new ClassFileInfo( classFile, startIndex, endIndex - startIndex );
        }
    }

    public ClassFileInfo reset( byte[] classFile )
    {
        return reset( classFile, 0, classFile.length );
    }

    /**
     * The items array is kept so a later constant pool scan can reuse it when it is large enough.
     * The zeroed offsets and cleared caches make every getter parse the new bytes afresh.
     */
    public ClassFileInfo reset( byte[] classFile, int startIndex, int length )
    {
        if ( cloned )
        {
            // After a clone the items and string arrays are shared, and loadConstantPool writes
            // into items in place, so they are discarded here to keep this reuse from changing the
            // other copy.
            resetClone();
        }
        this.classFile = classFile;
        this.startIndex = startIndex;
        this.endIndex = startIndex + length;
        constantPoolCount = accessFlagsIndex = fieldsIndex = methodsIndex = classAttributesIndex = 0;
        stringConstants = null;
        firstFieldInfo = firstMethodInfo = null;
        return this;
    }

    private void resetClone()
    {
        classFile = null;
        items = null;
        stringConstants = null;
        firstFieldInfo = firstMethodInfo = null;
        cloned = false;
        if ( BuiltInSelfTest.RECOMPILER.isEnabled() )
        {
            testResetClone();
        }
    }

    /**
     * Self check that every non-static reference field was cleared by resetClone, using reflection
     * over this class's declared fields.
     */
    private void testResetClone()
    {
        for ( Field field : getClass().getDeclaredFields() )
        {
            if ( (!Modifier.isStatic( field.getModifiers() ))
                    && (!field.getType().isPrimitive()) )
            {
                try
                {
                    field.setAccessible( true );
                    if ( field.get( this ) != null )
                    {
                        BuiltInSelfTest.REFLECTION.fail( "reset of clone ClassFileInfo failed; "
                                + "field '" + field + "' was not cleared" );
                    }
                }
                catch ( Throwable e )
                {
                    BuiltInSelfTest.RECOMPILER.fail( e );
                }
            }
        }
    }

    /**
     * Skips the 4-byte magic and the 2-byte minor version.
     */
    public int getMajorVersion()
    {
        return readShort( startIndex + 6 );
    }

    /**
     * Scans the pool once. count is the file's constant_pool_count, and index 0 is not used, so
     * the loop runs over 1..count-1. The offset after the last entry is where the access flags
     * start. Any read past the array end is rethrown as ClassFormatError with the original as its
     * cause.
     */
    private void loadConstantPool()
    {
        if ( constantPoolCount > 0 )
        {
            return;
        }
        try
        {
            int[] items = this.items;
            byte[] classFile = this.classFile;
            int offset = startIndex + 8;
            int count = readShort( offset );

            constantPoolCount = count;
            // The table is grown only when too small, so reuse after reset avoids reallocating.
            if ( (items == null) || (count > items.length) )
            {
                this.items = items = new int[count];
            }

            int length;

            offset += 2;
            for ( int i = 1; i < count; i++ )
            {
                items[i] = offset + 1;
                switch ( classFile[offset] )
                {
                case CONSTANT_Utf8:
                    // Tag byte, 2-byte length, then that many bytes, e.g. a 6-byte string takes 9
                    // bytes.
                    length = 3 + readShort( offset + 1 );
                    break;

                // Tag, 1-byte reference kind and 2-byte index.
                case CONSTANT_MethodHandle:
                    length = 4;
                    break;

                case CONSTANT_Integer:
                case CONSTANT_Float:
                case CONSTANT_Fieldref:
                case CONSTANT_Methodref:
                case CONSTANT_InterfaceMethodref:
                case CONSTANT_NameAndType:
                case CONSTANT_InvokeDynamic:
                    length = 5;
                    break;

                case CONSTANT_Long:
                case CONSTANT_Double:
                    length = 9;
                    // Long and double entries occupy two pool indexes; the second is marked -1 so
                    // getConstantPoolType reports it as invalid.
                    i++;
                    items[i] = -1;
                    break;

                default:
                    // Covers Class, String and MethodType, each a tag byte plus one 2-byte index.
                    length = 3;
                    break;
                }
                offset += length;
            }
            accessFlagsIndex = offset;
        }
        catch ( Exception e )
        {
            ClassFormatError e1 = new ClassFormatError( e.toString() );

            e1.initCause( e );
            throw e1;
        }
    }

    /**
     * Unsigned big-endian u2, e.g. bytes 0x01 0x2C give 300. The index is absolute, not relative
     * to startIndex.
     */
    public int readShort( int index )
    {
        byte[] classFile = this.classFile;
        return ((classFile[index] & 0xFF) << 8) | (classFile[index + 1] & 0xFF);
    }

    /**
     * Big-endian u4; a high byte of 0x80 or more gives a negative int.
     */
    public int readInt( int index )
    {
        byte[] classFile = this.classFile;
        return ((classFile[index] & 0xFF) << 24)
                | ((classFile[index + 1] & 0xFF) << 16)
                | ((classFile[index + 2] & 0xFF) << 8)
                | (classFile[index + 3] & 0xFF);
    }

    /**
     * Returns the whole backing array, including any bytes outside startIndex..endIndex.
     */
    public byte[] getBytes()
    {
        return classFile;
    }

    /**
     * Copies only when the range does not cover the whole array, e.g. start 16 and length 100 copy
     * bytes 16..115.
     */
    public byte[] getBytesTrimmed()
    {
        if ( (startIndex == 0) && (endIndex == classFile.length) )
        {
            return classFile;
        }
        else
        {
            return ArraysUtils.copyOfRange( classFile, startIndex, endIndex );
        }
    }

    public int getStartIndex()
    {
        return startIndex;
    }

    public int getEndIndex()
    {
        return endIndex;
    }

    public int getLength()
    {
        return endIndex - startIndex;
    }

    public int getMagicIndex()
    {
        return startIndex;
    }

    /**
     * Triggers the constant pool scan on first use.
     */
    public int getConstantPoolCount()
    {
        if ( constantPoolCount > 0 )
        {
            return constantPoolCount;
        }
        loadConstantPool();
        return constantPoolCount;
    }

    /**
     * Valid pool indexes run from 1 to count-1, because slot 0 is never used.
     */
    private boolean isValidConstantPoolItem( int cpIndex )
    {
        if ( cpIndex > 0 )
        {
            return cpIndex < getConstantPoolCount();
        }
        else
        {
            return false;
        }
    }

    /**
     * Gives the offset of the entry's tag byte, one less than the stored offset.
     */
    public int getConstantPoolIndex( int cpIndex )
    {
        if ( isValidConstantPoolItem( cpIndex ) )
        {
            return items[cpIndex] - 1;
        }
        else
        {
            return INVALID_VALUE;
        }
    }

    /**
     * The stored offset points past the tag, so the tag is at index-1. The second slot of a long
     * or double stores -1 and fails the index > 0 test.
     */
    public int getConstantPoolType( int cpIndex )
    {
        if ( isValidConstantPoolItem( cpIndex ) )
        {
            int index = items[cpIndex];

            if ( index > 0 )
            {
                return classFile[index - 1];
            }
        }
        return INVALID_VALUE;
    }

    /**
     * Returns null for anything but a Utf8 entry. A decoded string is cached under its pool index,
     * so each entry is decoded once.
     */
    public String getUTF8Constant( int cpIndex )
    {
        if ( getConstantPoolType( cpIndex ) != CONSTANT_Utf8 )
        {
            return null;
        }

        // Besides looking up the cache, this call allocates the cache on first use, so the store
        // into stringConstants below has an array to write to.
        String s = getStringConstant( cpIndex );

        if ( s != null )
        {
            return s;
        }

        int offset = items[cpIndex];
        int length = readShort( offset );

        s = new String( classFile, offset + 2, length );
        stringConstants[cpIndex] = s;
        return s;
    }

    /**
     * Returns null on a miss. When the cache does not exist yet it creates it, sized to the pool
     * count, which the earlier getConstantPoolType call has already loaded.
     */
    private String getStringConstant( int cpIndex )
    {
        String[] stringConstants = this.stringConstants;

        if ( stringConstants != null )
        {
            String s = stringConstants[cpIndex];

            if ( s != null )
            {
                return s;
            }
        }
        else
        {
            this.stringConstants = new String[constantPoolCount];
        }
        return null;
    }

    /**
     * A Class entry holds one 2-byte index to a Utf8 entry with the internal name; the name is
     * cached under the Class entry's own index as well.
     */
    public String getClassConstant( int cpIndex )
    {
        if ( getConstantPoolType( cpIndex ) != CONSTANT_Class )
        {
            return null;
        }

        String s = getStringConstant( cpIndex );

        if ( s != null )
        {
            return s;
        }

        int index = items[cpIndex];

        index = readShort( index );
        s = getUTF8Constant( index );
        stringConstants[cpIndex] = s;
        return s;
    }

    /**
     * Methodref and InterfaceMethodref hold a 2-byte class index followed by a 2-byte NameAndType
     * index.
     */
    public String getMethodrefClass( int index )
    {
        int type = getConstantPoolType( index );

        if ( (type != CONSTANT_Methodref) && (type != CONSTANT_InterfaceMethodref) )
        {
            return null;
        }
        return getClassConstant( readShort( items[index] ) );
    }

    public String getMethodrefName( int index )
    {
        int type = getConstantPoolType( index );

        if ( (type != CONSTANT_Methodref) && (type != CONSTANT_InterfaceMethodref) )
        {
            return null;
        }

        // NameAndType holds a 2-byte name index followed by a 2-byte descriptor index.
        int nameAndTypeIndex = readShort( items[index] + 2 );

        return getUTF8Constant( readShort( items[nameAndTypeIndex] ) );
    }

    public String getMethodrefDescriptor( int index )
    {
        int type = getConstantPoolType( index );

        if ( (type != CONSTANT_Methodref) && (type != CONSTANT_InterfaceMethodref) )
        {
            return null;
        }

        int nameAndTypeIndex = readShort( items[index] + 2 );

        return getUTF8Constant( readShort( items[nameAndTypeIndex] + 2 ) );
    }

    /**
     * Compares stored bytes with characters one for one, without decoding, so it matches only
     * where each character equals one stored byte. With compareLength false it is a prefix test:
     * the stored "java/lang/Object" matches "java/lang".
     */
    public boolean isUTF8Constant( int cpIndex, String s, boolean compareLength )
    {
        if ( getConstantPoolType( cpIndex ) != CONSTANT_Utf8 )
        {
            return false;
        }

        int offset = items[cpIndex];
        int length = readShort( offset );
        int sLength = s.length();

        if ( (length < sLength)
                || (compareLength && (length != sLength)) )
        {
            return false;
        }

        offset += 2;
        for ( int i = 0; i < sLength; i++ )
        {
            if ( classFile[offset + i] != s.charAt( i ) )
            {
                return false;
            }
        }
        return true;
    }

    public boolean isClassConstant( int cpIndex, String s, boolean compareLength )
    {
        if ( getConstantPoolType( cpIndex ) == CONSTANT_Class )
        {
            return isUTF8Constant( readShort( items[cpIndex] ), s, compareLength );
        }
        else
        {
            return false;
        }
    }

    /**
     * Compares with the Java binary name after passing it through NSLRSupport.decodeName,
     * accepting a stored '/' where that name has '.', so "java.lang.String" matches the stored
     * "java/lang/String". Lengths must be equal.
     */
    public boolean isClassConstant( int cpIndex, Class clazz )
    {
        if ( getConstantPoolType( cpIndex ) != CONSTANT_Class )
        {
            return false;
        }

        cpIndex = readShort( items[cpIndex] );
        if ( getConstantPoolType( cpIndex ) != CONSTANT_Utf8 )
        {
            return false;
        }

        String s = NSLRSupport.decodeName( clazz.getName() );
        int offset = items[cpIndex];
        int length = readShort( offset );

        if ( length != s.length() )
        {
            return false;
        }

        offset += 2;
        for ( int i = 0; i < length; i++ )
        {
            byte b = classFile[offset + i];

            if ( (b != s.charAt( i )) && ((b != '/') || (s.charAt( i ) != '.')) )
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Searches the pool from max(startIndex, 1), so passing the previous hit plus one continues a
     * search; returns -1 when nothing matches.
     */
    public int findMatchingUTF8Constant( int startIndex, String s, boolean compareLength )
    {
        int count = getConstantPoolCount();

        for ( int i = Math.max( startIndex, 1 ); i < count; i++ )
        {
            if ( isUTF8Constant( i, s, compareLength ) )
            {
                return i;
            }
        }
        return -1;
    }

    public int findMatchingClassConstant( int startIndex, String s, boolean compareLength )
    {
        int count = getConstantPoolCount();

        for ( int i = Math.max( startIndex, 1 ); i < count; i++ )
        {
            if ( isClassConstant( i, s, compareLength ) )
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * The access flags follow the constant pool directly, so their offset is only known after the
     * scan.
     */
    public int getAccessFlagsIndex()
    {
        int accessFlagsIndex = this.accessFlagsIndex;

        if ( accessFlagsIndex > 0 )
        {
            return accessFlagsIndex;
        }
        loadConstantPool();
        return this.accessFlagsIndex;
    }

    public int getAccessFlags()
    {
        return readShort( getAccessFlagsIndex() );
    }

    /**
     * If the InnerClasses attribute has an entry whose inner class is this class, that entry's
     * flags replace the header flags, as nested classes record flags such as private or static
     * only there. Each entry is 8 bytes with its flags at +6; the attribute's class count is at +6
     * from its start and entries begin at +8. The result is masked with the union of the class and
     * interface masks from ReflectionUtils.
     */
    public int getModifiers()
    {
        int index = getClassAttributesIndex();
        int count = readShort( index );
        int classModifiers = getAccessFlags();

        index += 2;
        for ( int i = 0; i < count; i++ )
        {
            if ( isUTF8Constant( readShort( index ), "InnerClasses", true ) )
            {
                count = readShort( index + 6 );
                index += 8;
                String name = getName();

                // The outer loop variable is reused here; both loops end with break once the
                // InnerClasses attribute is handled.
                for ( i = 0; i < count; i++ )
                {
                    if ( isClassConstant( readShort( index ), name, true ) )
                    {
                        classModifiers = readShort( index + 6 );
                        break;
                    }
                    index += 8;
                }
                break;
            }
            index += 6 + readInt( index + 2 );
        }
        return classModifiers & (ReflectionUtils.classModifiers() | ReflectionUtils.interfaceModifiers());
    }

    /**
     * Applies the same mask to the given value, so bits outside it do not cause a mismatch.
     */
    public boolean isModifiers( int modifiers )
    {
        modifiers = modifiers & (ReflectionUtils.classModifiers() | ReflectionUtils.interfaceModifiers());
        return getModifiers() == modifiers;
    }

    public boolean isInterface()
    {
        return (getAccessFlags() & ACC_INTERFACE) != 0;
    }

    /**
     * this_class follows the 2-byte access flags.
     */
    public String getName()
    {
        return getClassConstant( readShort( getAccessFlagsIndex() + 2 ) );
    }

    public boolean isName( String name )
    {
        return isClassConstant( readShort( getAccessFlagsIndex() + 2 ), name, true );
    }

    public boolean isName( Class clazz )
    {
        return isClassConstant( readShort( getAccessFlagsIndex() + 2 ), clazz );
    }

    /**
     * super_class is 0 only when no superclass is named. Interfaces return null even though their
     * file names a superclass, so the result lines up with Class.getSuperclass.
     */
    public String getSuperclass()
    {
        int index = readShort( getAccessFlagsIndex() + 4 );

        if ( index != 0 )
        {
            if ( !isInterface() )
            {
                return getClassConstant( index );
            }
        }
        return null;
    }

    /**
     * With no superclass, or for an interface, a match means name is null, so isSuperclass(null)
     * is true in those cases.
     */
    public boolean isSuperclass( String name )
    {
        int index = readShort( getAccessFlagsIndex() + 4 );

        if ( index != 0 )
        {
            if ( !isInterface() )
            {
                return isClassConstant( index, name, true );
            }
        }
        return name == null;
    }

    public boolean isSuperclass( Class clazz )
    {
        int index = readShort( getAccessFlagsIndex() + 4 );

        if ( index != 0 )
        {
            if ( !isInterface() )
            {
                return isClassConstant( index, clazz );
            }
        }
        return clazz == null;
    }

    public int getInterfaceCount()
    {
        return readShort( getAccessFlagsIndex() + 6 );
    }

    /**
     * interfaces_count sits 6 bytes after the access flags, followed by one 2-byte Class index per
     * interface, in declaration order.
     */
    public String[] getInterfaces()
    {
        int offset = getAccessFlagsIndex() + 6;
        int count = readShort( offset );
        String[] interfaces = new String[count];

        offset += 2;
        for ( int i = 0; i < count; i++ )
        {
            interfaces[i] = getClassConstant( readShort( offset + (i * 2) ) );
        }
        return interfaces;
    }

    /**
     * The Java name is turned into internal form ('.' becomes '/') and passed through
     * NSLRSupport.decodeName before comparing with each listed name.
     */
    public boolean hasInterface( Class clazz )
    {
        String[] interfaces = getInterfaces();
        String name = NSLRSupport.decodeName( clazz.getName().replace( '.', '/' ) );

        for ( String interfaceName : interfaces )
        {
            if ( name.equals( interfaceName ) )
            {
                return true;
            }
        }
        return false;
    }

    /**
     * The check depends on order: the i-th class must match the i-th name in the file, and the
     * counts must be equal.
     */
    public boolean hasInterfaces( Class[] clazzes )
    {
        if ( getInterfaceCount() != clazzes.length )
        {
            return false;
        }

        String[] interfaces = getInterfaces();

        for ( int i = 0; i < clazzes.length; i++ )
        {
            String name = NSLRSupport.decodeName( clazzes[i].getName().replace( '.', '/' ) );

            if ( !name.equals( interfaces[i] ) )
            {
                return false;
            }
        }
        return true;
    }

    public int getFieldCount()
    {
        return readShort( getFieldsIndex() );
    }

    /**
     * Builds a linked MemberInfo list from each field's name and descriptor, in file order, and
     * caches the head; with no fields it returns null and nothing is cached, so the walk repeats
     * on each call.
     */
    public MemberInfo getFieldInfo()
    {
        MemberInfo firstFieldInfo = this.firstFieldInfo;

        if ( firstFieldInfo != null )
        {
            return firstFieldInfo;
        }

        int index = getFieldsIndex();
        int count = readShort( index );
        MemberInfo lastInfo = null;

        index += 2;
        for ( int i = 0; i < count; i++ )
        {
            MemberInfo info = new MemberInfo( getUTF8Constant( readShort( index + 2 ) ),
                    getUTF8Constant( readShort( index + 4 ) ) );

            if ( firstFieldInfo == null )
            {
                firstFieldInfo = info;
            }
            else
            {
                lastInfo.setNextMember( info );
            }
            lastInfo = info;
            index = skipAttributes( index + 6 );
        }
        this.firstFieldInfo = firstFieldInfo;
        return firstFieldInfo;
    }

    public MemberInfo[] getFields()
    {
        return toArray( getFieldInfo(), getFieldCount() );
    }

    // does not initialize fieldInfos
    public int getFieldIndex( MemberInfo memberInfo )
    {
        return getFieldIndex( memberInfo.getName(), memberInfo.getDescriptor() );
    }

    // does not initialize fieldInfos
    public int getFieldIndex( String name, String descriptor )
    {
        return getMemberIndex( name, descriptor, getFieldsIndex() );
    }

    /**
     * Compares raw bytes of name and descriptor and returns the offset of the matching member's
     * access_flags, or -1. index must point at a fields_count or methods_count.
     */
    private int getMemberIndex( String name, String descriptor, int index )
    {
        int count = readShort( index );

        index += 2;
        for ( int i = 0; i < count; i++ )
        {
            int nameIndex = readShort( index + 2 );
            int descriptorIndex = readShort( index + 4 );

            if ( isUTF8Constant( nameIndex, name, true )
                    && isUTF8Constant( descriptorIndex, descriptor, true ) )
            {
                return index;
            }
            index = skipAttributes( index + 6 );
        }
        return -1;
    }

    public boolean hasField( MemberInfo memberInfo )
    {
        return hasField( memberInfo.getName(), memberInfo.getDescriptor() );
    }

    public boolean hasField( String name, String descriptor )
    {
        // A member offset always lies after the header, so any hit is above 0.
        return getFieldIndex( name, descriptor ) > 0;
    }

    /**
     * Unlike getMemberIndex this decodes every name and descriptor and compares them through
     * MemberInfo.equals; it returns the raw access flags, or -1 when no member matches.
     */
    public int getFieldAccessFlags( MemberInfo memberInfo )
    {
        int index = getFieldsIndex();
        int count = readShort( index );

        index += 2;
        for ( int i = 0; i < count; i++ )
        {
            if ( memberInfo.equals( getUTF8Constant( readShort( index + 2 ) ),
                    getUTF8Constant( readShort( index + 4 ) ) ) )
            {
                return readShort( index );
            }
            index = skipAttributes( index + 6 );
        }
        return -1;
    }

    /**
     * Keeps -1 for a missing field, otherwise masks the flags with ReflectionUtils.fieldModifiers.
     */
    public int getFieldModifiers( MemberInfo memberInfo )
    {
        int modifiers = getFieldAccessFlags( memberInfo );

        if ( modifiers != -1 )
        {
            modifiers = modifiers & ReflectionUtils.fieldModifiers();
        }
        return modifiers;
    }

    public boolean isFieldModifiers( MemberInfo memberInfo, int modifiers )
    {
        modifiers = modifiers & ReflectionUtils.fieldModifiers();
        return getFieldModifiers( memberInfo ) == modifiers;
    }

    public int getMethodCount()
    {
        return readShort( getMethodsIndex() );
    }

    /**
     * Same list building and caching as getFieldInfo, over the methods section, including <init>
     * and <clinit> entries.
     */
    public MemberInfo getMethodInfo()
    {
        MemberInfo firstMethodInfo = this.firstMethodInfo;
        if ( firstMethodInfo != null )
        {
            return firstMethodInfo;
        }

        int index = getMethodsIndex();
        int count = readShort( index );
        MemberInfo lastInfo = null;

        index += 2;
        for ( int i = 0; i < count; i++ )
        {
            MemberInfo info = new MemberInfo( getUTF8Constant( readShort( index + 2 ) ),
                    getUTF8Constant( readShort( index + 4 ) ) );

            if ( firstMethodInfo == null )
            {
                firstMethodInfo = info;
            }
            else
            {
                lastInfo.setNextMember( info );
            }
            lastInfo = info;
            index = skipAttributes( index + 6 );
        }
        this.firstMethodInfo = firstMethodInfo;
        return firstMethodInfo;
    }

    // does not initialize methodInfos
    public int getMethodIndex( MemberInfo memberInfo )
    {
        return getMethodIndex( memberInfo.getName(), memberInfo.getDescriptor() );
    }

    // does not initialize methodInfos
    public int getMethodIndex( String name, String descriptor )
    {
        return getMemberIndex( name, descriptor, getMethodsIndex() );
    }

    public boolean hasMethod( MemberInfo memberInfo )
    {
        return hasMethod( memberInfo.getName(), memberInfo.getDescriptor() );
    }

    public boolean hasMethod( String name, String descriptor )
    {
        return getMethodIndex( name, descriptor ) > 0;
    }

    public boolean hasMethodAttribute( String name, String descriptor,
            String attributeName )
    {
        return getMethodAttributeIndex( name, descriptor, attributeName ) > 0;
    }

    /**
     * index+6 skips the method's flags, name and descriptor to reach its attributes_count; the
     * result is the offset of the attribute's name index, or -1.
     */
    public int getMethodAttributeIndex( String name, String descriptor,
            String attributeName )
    {
        int index = getMethodIndex( name, descriptor );

        if ( index > 0 )
        {
            return getAttributeIndex( index + 6, attributeName );
        }
        else
        {
            return -1;
        }
    }

    public boolean hasStackMapTableAttribute( String name, String descriptor )
    {
        return getStackMapTableAttributeIndex( name, descriptor ) > 0;
    }

    /**
     * In a Code attribute, max_stack and max_locals come after the 6-byte header and code_length
     * is at +10, with the code from +14. Past the code come the exception table length and its
     * 8-byte entries, then the nested attributes. E.g. a Code attribute at 500 with code_length 20
     * and one handler gives attributes at 534+2+8=544.
     */
    public int getStackMapTableAttributeIndex( String name, String descriptor )
    {
        int index = getMethodAttributeIndex( name, descriptor, "Code" );

        if ( index > 0 )
        {
            index = index + 14 + readInt( index + 10 );
            return getAttributeIndex( index + 2 + (readShort( index ) * 8),
                    "StackMapTable" );
        }
        else
        {
            return -1;
        }
    }

    /**
     * index must point at an attributes_count; returns the offset of the first attribute whose
     * name equals attributeName exactly, or -1.
     */
    private int getAttributeIndex( int index, String attributeName )
    {
        int count = readShort( index );

        index += 2;
        for ( int i = 0; i < count; i++ )
        {
            if ( isUTF8Constant( readShort( index ), attributeName, true ) )
            {
                return index;
            }
            index += 6 + readInt( index + 2 );
        }
        return -1;
    }

    private boolean hasAttribute( int index, String attributeName )
    {
        return getAttributeIndex( index, attributeName ) > 0;
    }

    public MemberInfo[] getMethods()
    {
        return toArray( getMethodInfo(), getMethodCount() );
    }

    /**
     * Same decoded search as getFieldAccessFlags, over the methods section.
     */
    public int getMethodAccessFlags( MemberInfo memberInfo )
    {
        int index = getMethodsIndex();
        int count = readShort( index );

        index += 2;
        for ( int i = 0; i < count; i++ )
        {
            if ( memberInfo.equals( getUTF8Constant( readShort( index + 2 ) ),
                    getUTF8Constant( readShort( index + 4 ) ) ) )
            {
                return readShort( index );
            }
            index = skipAttributes( index + 6 );
        }
        return -1;
    }

    /**
     * Constructors, named <init>, are masked with the constructor mask; all other methods use the
     * method mask. A missing method keeps -1.
     */
    public int getMethodModifiers( MemberInfo memberInfo )
    {
        int modifiers = getMethodAccessFlags( memberInfo );

        if ( modifiers != -1 )
        {
            if ( memberInfo.getName().equals( "<init>" ) )
            {
                modifiers = modifiers & ReflectionUtils.constructorModifiers();
            }
            else
            {
                modifiers = modifiers & ReflectionUtils.methodModifiers();
            }
        }
        return modifiers;
    }

    /**
     * The same mask choice is applied to the given value before comparing, so only bits that
     * reflection can report are checked.
     */
    public boolean isMethodModifiers( MemberInfo memberInfo, int modifiers )
    {
        if ( memberInfo.getName().equals( "<init>" ) )
        {
            modifiers = modifiers & ReflectionUtils.constructorModifiers();
        }
        else
        {
            modifiers = modifiers & ReflectionUtils.methodModifiers();
        }
        return getMethodModifiers( memberInfo ) == modifiers;
    }

    /**
     * Copies the cached list into the array. For example, with 3 entries each element ends up
     * standalone. The cached list is left intact, so a later getFieldInfo or getMethodInfo still
     * returns the whole list.
     */
    private static MemberInfo[] toArray( MemberInfo info, int count )
    {
        // count is the member count from the file, which is the number of nodes getFieldInfo and
        // getMethodInfo link, so the walk ends on the last node. With no members the head is null
        // and the loop never runs.
        MemberInfo[] array = new MemberInfo[count];

        if ( count > 0 )
        {
            for ( int i = 0; i < count; i++ )
            {
                MemberInfo next = info.getNextMember();

                array[i] = new MemberInfo( info.getName(), info.getDescriptor() );
                info = next;
            }
        }
        return array;
    }
}
