/*
 * Wraps the JDK's sun.misc.Unsafe singleton, read reflectively when the class initializes, in
 * static methods for field offsets, instance allocation, typed reads and writes on objects and raw
 * addresses, compare-and-swap, volatile access, native memory, and thread parking. Most methods
 * pass straight through to UNSAFE. Those named in MethodAccess fields are reached through handles
 * built from an internal method descriptor string on first call and cached in that field. Field
 * lookups share one sentinel, INVALID_FIELD_OFFSET, so callers choose between probing with
 * getFieldOffset and requiring a field with getFieldOffsetOrFail.
 */
package valvirel.core.utils;

import drlvm.unsafe.Inaccessible;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.security.ProtectionDomain;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.VMLog;

import sun.misc.Unsafe;

/**
 * Utility layer on top of the Unsafe API.
 *
 */
@Inaccessible
public class UnsafeUtils
{
    /**
     * Lazily created handles, null until the matching method's first call. Nothing synchronizes
     * their creation, so threads racing on a first call may each build a handle, and the one
     * stored last is kept.
     */
    private static MethodAccess<Object> allocateDBBMemory;
    private static MethodAccess<Object> reallocateDBBMemory;
    private static MethodAccess<Object> freeDBBMemory;
    private static MethodAccess<Object> shouldBeInitialized;
    private static MethodAccess<Object> getLoadAverage;
    private static MethodAccess<Class<?>> defineClass;
    private static MethodAccess<Object> monitorEnter;
    private static MethodAccess<Object> monitorExit;

    public static final long INVALID_FIELD_OFFSET = Long.MIN_VALUE;
    /**
     * Protected, so subclasses can use the instance directly.
     */
    protected static final Unsafe UNSAFE;
    static {
        try {
            // theUnsafe is a static field, hence get(null) with no receiver object.
            UNSAFE = (Unsafe) ReflectionUtils.getDeclaredFieldUnsafe(Unsafe.class, "theUnsafe").get(null);

            // Turns a null read into an exception so that the catch below reports it the same way
            // as a reflection failure.
            if(UNSAFE == null) {
                throw new UnsupportedOperationException("Unsafe API is null");
            }
        } catch(Throwable t) {
            // InternalError is an Error, so the static initializer rethrows it as is instead of
            // wrapping it. The class then fails to initialize, and later uses of it fail too.
            InternalError error = new InternalError("Unsafe API error");
            error.initCause(t);
            throw error;
        }
    }

    public static void ensureClassInitialized(Class<?> type) {
        UNSAFE.ensureClassInitialized(type);
    }

    /**
     * Initializes the outer class first, then each class from getDeclaredClasses, which returns
     * member classes only. Anonymous and local classes, and classes nested more than one level
     * down, are left alone.
     */
    public static void ensureClassesInitialized(Class<?> type) {
        UNSAFE.ensureClassInitialized(type);
        for(Class<?> innerType: type.getDeclaredClasses()) {
            UNSAFE.ensureClassInitialized(innerType);
        }
    }

    /**
     * The descriptor (J)J means one long argument and a long result, which invokeLong returns
     * unchanged.
     */
    public static long allocateDBBMemory(long length) {
        if(allocateDBBMemory == null) {
            allocateDBBMemory = new MethodAccess<Object>("sun/misc/Unsafe.allocateDBBMemory(J)J");
        }
        return allocateDBBMemory.invokeLong(UNSAFE, length);
    }

    /**
     * The descriptor (JJ)J takes the address and the new length and returns a long address.
     */
    public static long reallocateDBBMemory(long address, long length) {
        if(reallocateDBBMemory == null) {
            reallocateDBBMemory = new MethodAccess<Object>("sun/misc/Unsafe.reallocateDBBMemory(JJ)J");
        }
        return reallocateDBBMemory.invokeLong(UNSAFE, address, length);
    }

    /**
     * The descriptor (J)V takes an address and returns nothing.
     */
    public static void freeDBBMemory(long address) {
        if(freeDBBMemory == null) {
            freeDBBMemory = new MethodAccess<Object>("sun/misc/Unsafe.freeDBBMemory(J)V");
        }
        freeDBBMemory.invoke(UNSAFE, address);
    }

    /**
     * For example, a missing field "bar" in a class named pkg.Foo gives the message "Invalid field
     * 'bar' in class 'pkg.Foo'". The self-test hook sees the message first, and if it returns, the
     * exception is thrown anyway, so a sentinel never reaches the caller.
     */
    public static long getFieldOffsetOrFail(Class<?> type, String name) {
        long fieldOffset = getFieldOffset(type, name);
        if(fieldOffset != INVALID_FIELD_OFFSET) {
            return fieldOffset;
        } else {
            String errorMessage = "Invalid field '" + name + "' in class '" + type.getName() + "'";
            BuiltInSelfTest.ENVIRONMENT.failIfEnabled(errorMessage);
            throw new UnsupportedOperationException(errorMessage);
        }
    }

    public static long getFieldOffset(Class<?> type, String name) {
        return getFieldOffset(type, name, null);
    }

    /**
     * A null expectedType accepts any field type. Otherwise the types must be exactly equal:
     * expecting Integer.class for an int field yields the sentinel, because int.class is a
     * different Class. Static fields get staticFieldOffset, which is only valid together with the
     * base from staticFieldBase. Instance fields get objectFieldOffset.
     */
    public static <T> long getFieldOffset(Class<T> type, String name, Class<?> expectedType) {
        Field field = ReflectionUtils.getDeclaringField(type, name);
        if(field != null && (expectedType == null || field.getType().equals(expectedType))) {
            if(Modifier.isStatic(field.getModifiers())) {
                return UNSAFE.staticFieldOffset(field);
            } else {
                return UNSAFE.objectFieldOffset(field);
            }
        }
        return Long.MIN_VALUE;
    }

    /**
     * Unsafe.throwException rethrows cause unwrapped, even a checked exception, so the next line
     * never runs. The declared return type lets callers write "throw throwException(e)" so the
     * compiler sees the path end.
     */
    public static RuntimeException throwException(Throwable cause) {
        UNSAFE.throwException(cause);
        throw new RuntimeException(cause);
    }

    /**
     * Creates the object without running any constructor, so every field holds its default value.
     * An InstantiationException, for example for an interface or abstract class, goes to
     * VMLog.__assert and is then turned into an unchecked InternalError.
     */
    public static Object allocateInstance(Class<?> type) {
        try {
            return UNSAFE.allocateInstance(type);
        } catch(InstantiationException e) {
            VMLog.__assert(false, e);
            throw new InternalError("Allocation error");
        }
    }

    /**
     * The same allocation, but the checked exception reaches the caller, who decides how to handle
     * it.
     */
    public static Object allocateInstanceThrowsException(Class<?> type)
        throws InstantiationException
    {
        return UNSAFE.allocateInstance(type);
    }

    public static Object staticFieldBase(Field f) {
        return UNSAFE.staticFieldBase(f);
    }

    /**
     * Returns true only if the reference at target+offset was oldValue, in which case newValue was
     * stored atomically.
     */
    public static <T> boolean compareAndSwapObject(T target, long offset, T oldValue, T newValue) {
        return UNSAFE.compareAndSwapObject(target, offset, oldValue, newValue);
    }

    public static boolean compareAndSwapLong(Object target, long offset, long oldValue, long newValue) {
        return UNSAFE.compareAndSwapLong(target, offset, oldValue, newValue);
    }

    public static boolean compareAndSwapInt(Object target, long offset, int oldValue, int newValue) {
        return UNSAFE.compareAndSwapInt(target, offset, oldValue, newValue);
    }

    /**
     * The int-offset overloads widen offset to long before calling Unsafe. Offsets above
     * Integer.MAX_VALUE need the long overloads below.
     */
    public static <T> int getInt(Object target, int offset) {
        return UNSAFE.getInt(target, offset);
    }

    public static <T> void putInt(Object target, int offset, int value) {
        UNSAFE.putInt(target, offset, value);
    }

    public static <T> Object getObject(Object target, int offset) {
        return UNSAFE.getObject(target, offset);
    }

    public static <T> void putObject(Object target, int offset, Object value) {
        UNSAFE.putObject(target, offset, value);
    }

    public static <T> boolean getBoolean(Object target, int offset) {
        return UNSAFE.getBoolean(target, offset);
    }

    public static <T> void putBoolean(Object target, int offset, boolean value) {
        UNSAFE.putBoolean(target, offset, value);
    }

    public static <T> byte getByte(Object target, int offset) {
        return UNSAFE.getByte(target, offset);
    }

    public static <T> void putByte(Object target, int offset, byte value) {
        UNSAFE.putByte(target, offset, value);
    }

    public static <T> short getShort(Object target, int offset) {
        return UNSAFE.getShort(target, offset);
    }

    public static <T> void putShort(Object target, int offset, short value) {
        UNSAFE.putShort(target, offset, value);
    }

    public static <T> char getChar(Object target, int offset) {
        return UNSAFE.getChar(target, offset);
    }

    public static <T> void putChar(Object target, int offset, char value) {
        UNSAFE.putChar(target, offset, value);
    }

    public static <T> long getLong(Object target, int offset) {
        return UNSAFE.getLong(target, offset);
    }

    public static <T> void putLong(Object target, int offset, long value) {
        UNSAFE.putLong(target, offset, value);
    }

    public static float getFloat(Object target, int offset) {
        return UNSAFE.getFloat(target, offset);
    }

    public static void putFloat(Object target, int offset, float value) {
        UNSAFE.putFloat(target, offset, value);
    }

    public static double getDouble(Object target, int offset) {
        return UNSAFE.getDouble(target, offset);
    }

    public static void putDouble(Object target, int offset, double value) {
        UNSAFE.putDouble(target, offset, value);
    }

    /**
     * Writes value into each of length bytes starting at the raw address startAddress.
     */
    public static void setMemory(long startAddress, long length, byte value) {
        UNSAFE.setMemory(startAddress, length, value);
    }

    /**
     * The target-relative long-offset forms. With a null target, Unsafe treats offset as an
     * absolute address.
     */
    public static <T> int getInt(T target, long offset) {
        return UNSAFE.getInt(target, offset);
    }

    public static <T> void putInt(T target, long offset, int value) {
        UNSAFE.putInt(target, offset, value);
    }

    public static <T> Object getObject(T target, long offset) {
        return UNSAFE.getObject(target, offset);
    }

    public static <T> void putObject(T target, long offset, Object value) {
        UNSAFE.putObject(target, offset, value);
    }

    public static <T> boolean getBoolean(T target, long offset) {
        return UNSAFE.getBoolean(target, offset);
    }

    public static <T> void putBoolean(T target, long offset, boolean value) {
        UNSAFE.putBoolean(target, offset, value);
    }

    public static <T> byte getByte(T target, long offset) {
        return UNSAFE.getByte(target, offset);
    }

    public static <T> void putByte(T target, long offset, byte value) {
        UNSAFE.putByte(target, offset, value);
    }

    public static <T> short getShort(T target, long offset) {
        return UNSAFE.getShort(target, offset);
    }

    public static <T> void putShort(T target, long offset, short value) {
        UNSAFE.putShort(target, offset, value);
    }

    public static <T> char getChar(T target, long offset) {
        return UNSAFE.getChar(target, offset);
    }

    public static <T> void putChar(T target, long offset, char value) {
        UNSAFE.putChar(target, offset, value);
    }

    public static <T> long getLong(T target, long offset) {
        return UNSAFE.getLong(target, offset);
    }

    public static <T> void putLong(T target, long offset, long value) {
        UNSAFE.putLong(target, offset, value);
    }

    public static <T> float getFloat(T target, long offset) {
        return UNSAFE.getFloat(target, offset);
    }

    public static <T> void putFloat(T target, long offset, float value) {
        UNSAFE.putFloat(target, offset, value);
    }

    public static <T> double getDouble(T target, long offset) {
        return UNSAFE.getDouble(target, offset);
    }

    public static <T> void putDouble(T target, long offset, double value) {
        UNSAFE.putDouble(target, offset, value);
    }

    /**
     * Absolute-address accessors. The address must point into live native memory, such as a block
     * from allocateMemory that has not been freed.
     */
    public static byte getByte(long address) {
        return UNSAFE.getByte(address);
    }

    public static void putByte(long address, byte value) {
        UNSAFE.putByte(address, value);
    }

    public static short getShort(long address) {
        return UNSAFE.getShort(address);
    }

    public static void putShort(long address, short value) {
        UNSAFE.putShort(address, value);
    }

    public static char getChar(long address) {
        return UNSAFE.getChar(address);
    }

    public static void putChar(long address, char value) {
        UNSAFE.putChar(address, value);
    }

    public static int getInt(long address) {
        return UNSAFE.getInt(address);
    }

    public static void putInt(long address, int value) {
        UNSAFE.putInt(address, value);
    }

    public static long getLong(long address) {
        return UNSAFE.getLong(address);
    }

    public static void putLong(long address, long value) {
        UNSAFE.putLong(address, value);
    }

    public static float getFloat(long address) {
        return UNSAFE.getFloat(address);
    }

    public static void putFloat(long address, float value) {
        UNSAFE.putFloat(address, value);
    }

    public static double getDouble(long address) {
        return UNSAFE.getDouble(address);
    }

    public static void putDouble(long address, double value) {
        UNSAFE.putDouble(address, value);
    }

    /**
     * Reads or writes a native pointer whose width is addressSize() bytes.
     */
    public static long getAddress(long address) {
        return UNSAFE.getAddress(address);
    }

    public static void putAddress(long address, long value) {
        UNSAFE.putAddress(address, value);
    }

    /**
     * The returned block is not zeroed, and it stays allocated until freeMemory is called with its
     * address.
     */
    public static long allocateMemory(long length) {
        return UNSAFE.allocateMemory(length);
    }

    /**
     * The result may differ from address. After the call, only the returned address is valid.
     */
    public static long reallocateMemory(long address, long length) {
        return UNSAFE.reallocateMemory(address, length);
    }

    public static void freeMemory(long address) {
        UNSAFE.freeMemory(address);
    }

    public static long staticFieldOffset(Field f) {
        return UNSAFE.staticFieldOffset(f);
    }

    public static long objectFieldOffset(Field f) {
        return UNSAFE.objectFieldOffset(f);
    }

    /**
     * Unlike the other handles, this one is checked with isSupported before invoking, and false is
     * returned when the handle reports it is unsupported.
     */
    public static boolean shouldBeInitialized(Class<?> type) {
        if(shouldBeInitialized == null) {
            shouldBeInitialized = new MethodAccess<Object>("sun/misc/Unsafe.shouldBeInitialized(Ljava/lang/Class;)Z");
        }
        if(shouldBeInitialized.isSupported()) {
            return shouldBeInitialized.invokeBoolean(UNSAFE, type);
        } else {
            return false;
        }
    }

    /**
     * Together with arrayIndexScale, this gives element i at base + i * scale. For example, a base
     * of 16 and a scale of 4 put index 3 at offset 28.
     */
    public static int arrayBaseOffset(Class<?> arrayClass) {
        return UNSAFE.arrayBaseOffset(arrayClass);
    }

    public static int arrayIndexScale(Class<?> arrayClass) {
        return UNSAFE.arrayIndexScale(arrayClass);
    }

    public static int addressSize() {
        return UNSAFE.addressSize();
    }

    public static int pageSize() {
        return UNSAFE.pageSize();
    }

    /**
     * Defines a class from bytes[offset .. offset+length) in the given loader and protection
     * domain, through the cached handle.
     */
    public static Class<?> defineClass(String name, byte[] bytes, int offset, int length, ClassLoader loader, ProtectionDomain domain) {
        if(defineClass == null) {
            defineClass = new MethodAccess<Class<?>>("sun/misc/Unsafe.defineClass(Ljava/lang/String;[BIILjava/lang/ClassLoader;Ljava/security/ProtectionDomain;)Ljava/lang/Class;");
        }
        return defineClass.invoke(UNSAFE, name, bytes, offset, length, loader, domain);
    }

    /**
     * Each monitorEnter must be matched by a monitorExit on the same object from the same thread,
     * just as with a synchronized block.
     */
    public static void monitorEnter(Object obj) {
        if(monitorEnter == null) {
            monitorEnter = new MethodAccess<Object>("sun/misc/Unsafe.monitorEnter(Ljava/lang/Object;)V");
        }
        monitorEnter.invoke(UNSAFE, obj);
    }

    public static void monitorExit(Object obj) {
        if(monitorExit == null) {
            monitorExit = new MethodAccess<Object>("sun/misc/Unsafe.monitorExit(Ljava/lang/Object;)V");
        }
        monitorExit.invoke(UNSAFE, obj);
    }

    public static boolean tryMonitorEnter(Object obj) {
        if(BuiltInSelfTest.CLASSLOADING.isEnabled()) {
            BuiltInSelfTest.CLASSLOADING.fail("Unsafe.tryMonitorEnter() not implemented");
        }
        return false;
    }

    /**
     * The volatile accessors give these reads and writes volatile ordering, even on fields not
     * declared volatile.
     */
    public static Object getObjectVolatile(Object target, long offset) {
        return UNSAFE.getObjectVolatile(target, offset);
    }

    public static void putObjectVolatile(Object target, long offset, Object value) {
        UNSAFE.putObjectVolatile(target, offset, value);
    }

    public static int getIntVolatile(Object target, long offset) {
        return UNSAFE.getIntVolatile(target, offset);
    }

    public static void putIntVolatile(Object target, long offset, int value) {
        UNSAFE.putIntVolatile(target, offset, value);
    }

    public static boolean getBooleanVolatile(Object target, long offset) {
        return UNSAFE.getBooleanVolatile(target, offset);
    }

    public static void putBooleanVolatile(Object target, long offset, boolean value) {
        UNSAFE.putBooleanVolatile(target, offset, value);
    }

    public static byte getByteVolatile(Object target, long offset) {
        return UNSAFE.getByteVolatile(target, offset);
    }

    public static void putByteVolatile(Object target, long offset, byte value) {
        UNSAFE.putByteVolatile(target, offset, value);
    }

    public static short getShortVolatile(Object target, long offset) {
        return UNSAFE.getShortVolatile(target, offset);
    }

    public static void putShortVolatile(Object target, long offset, short value) {
        UNSAFE.putShortVolatile(target, offset, value);
    }

    public static char getCharVolatile(Object target, long offset) {
        return UNSAFE.getCharVolatile(target, offset);
    }

    public static void putCharVolatile(Object target, long offset, char value) {
        UNSAFE.putCharVolatile(target, offset, value);
    }

    public static long getLongVolatile(Object target, long offset) {
        return UNSAFE.getLongVolatile(target, offset);
    }

    public static void putLongVolatile(Object target, long offset, long value) {
        UNSAFE.putLongVolatile(target, offset, value);
    }

    public static float getFloatVolatile(Object target, long offset) {
        return UNSAFE.getFloatVolatile(target, offset);
    }

    public static void putFloatVolatile(Object target, long offset, float value) {
        UNSAFE.putFloatVolatile(target, offset, value);
    }

    public static double getDoubleVolatile(Object target, long offset) {
        return UNSAFE.getDoubleVolatile(target, offset);
    }

    public static void putDoubleVolatile(Object target, long offset, double value) {
        UNSAFE.putDoubleVolatile(target, offset, value);
    }

    public static void putOrderedObject(Object target, long offset, Object value) {
        if(BuiltInSelfTest.CLASSLOADING.isEnabled()) {
            BuiltInSelfTest.CLASSLOADING.fail("Unsafe.putOrderedObject() not implemented");
        }
    }

    public static void putOrderedInt(Object target, long offset, int value) {
        if(BuiltInSelfTest.CLASSLOADING.isEnabled()) {
            BuiltInSelfTest.CLASSLOADING.fail("Unsafe.putOrderedInt() not implemented");
        }
    }

    public static void putOrderedLong(Object target, long offset, long value) {
        if(BuiltInSelfTest.CLASSLOADING.isEnabled()) {
            BuiltInSelfTest.CLASSLOADING.fail("Unsafe.putOrderedLong() not implemented");
        }
    }

    /**
     * Takes the thread to wake as an Object. A wake-up issued before the thread parks makes its
     * next park return at once.
     */
    public static void unpark(Object thread) {
        UNSAFE.unpark(thread);
    }

    /**
     * With isAbsolute true, time is a deadline in epoch milliseconds. With it false, time is a
     * relative timeout in nanoseconds, and 0 waits until an unpark or an interrupt.
     */
    public static void park(boolean isAbsolute, long time) {
        UNSAFE.park(isAbsolute, time);
    }

    /**
     * Fills up to nelems entries of loadAvg, at most three, and returns how many were written, or
     * -1 if none are available.
     */
    public static int getLoadAverage(double[] loadAvg, int nelems) {
        if(getLoadAverage == null) {
            getLoadAverage = new MethodAccess<Object>("sun/misc/Unsafe.getLoadAverage([DI)I");
        }
        return getLoadAverage.invokeInt(UNSAFE, loadAvg, nelems);
    }
}
