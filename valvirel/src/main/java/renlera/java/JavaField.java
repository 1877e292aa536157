package renlera.java;

import valvirel.core.armr.patch.CodeBlockTrampoline;
import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.env.Environment;
import valvirel.core.env.NSLRSupport;
import valvirel.core.utils.FieldAccess;
import valvirel.core.utils.ReflectionUtils;

/**
 * Provides access to Java fields for reading and writing.
 */
public final class JavaField {
    /**
     * Shared by every caller; entries are scoped to the executing code implementation and its
     * timestamp.
     */
    private static CachedMembers<JavaField> cachedFields = new CachedMembers<JavaField>();

    /**
     * Finds a field with the given name that is accessible via the classloader
     * of the current ArmrApp code implementation that is executing, or of the
     * calling class if there is none.
     *
     * This method will automatically cache the Field for future
     * lookups.
     *
     * @param fieldName
     *     The name of the field including its class, e.g.
     *     <code>java/lang/System.in</code>.
     *
     * @return
     *     Returns the field.
     */
    public static JavaField load(String fieldName) {
        // Two threads may both miss here and each build a field; the later save replaces the
        // earlier one, and both return usable objects.
        JavaField javaField = cachedFields.findMember(fieldName);
        if (javaField == null) {
        	JavaField newJavaField = new JavaField().initCachedJavaField(fieldName);
            javaField = cachedFields.saveMember(fieldName, newJavaField);
        }
        return javaField;
    }

    /**
     * Locates an instance of a field by name belonging to a particular class,
     * using the classloader of that class.
     *
     * @param clazz
     *      The class in which to search for the field, e.g. <code>System</code>.
     * @param fieldName
     *     The name of the field, e.g. <code>in</code>.
     */
    public static JavaField load(Class<?> clazz, String fieldName) {
        // A field that could not be found is cached too, so repeated failed lookups stay cheap and
        // keep returning an unsupported field.
        JavaField javaField = cachedFields.findMember(clazz, fieldName);
        if (javaField == null) {
            javaField = cachedFields.saveMember(clazz, fieldName, new JavaField(clazz, fieldName));
        }
        return javaField;
    }

    private FieldAccess fieldAccess;

    @Deprecated
    public JavaField(String fieldName) {
    	initCachedJavaField(fieldName);
    }

    /**
     * Leaves fieldAccess null for null names and names in runtime packages, so every read then
     * returns its default and every write returns false.
     */
    private JavaField initCachedJavaField(String fieldName) {
        // Short cut for attempts to reflect upon
        // runtime classes.
        if ((fieldName == null)
        || (fieldName.startsWith("valvirel/core/"))
        || (fieldName.startsWith("com/obnonex/"))
        || (fieldName.startsWith("renlera/"))
        || (fieldName.startsWith("armr/"))) {
            return this;
        }

        // Determine what class the call is being executed from.
        // and use this classloader as the relative classloader
        // in which to find the field.
        ClassLoader classLoader = CodeBlockTrampoline.currentCodeImplLoader();
        // With no executing code implementation, the class two frames up the stack supplies the
        // loader; adding or removing a call frame between the caller and here would change which
        // class that is.
        if (classLoader == null) {
            // Use the calling classloader
            final Class callerClass = ReflectionUtils.getCallerClass(2);
            if (callerClass != null) {
                classLoader = callerClass.getClassLoader();
            }
        }

        // We should have a ClassLoader to use by now.
        if (classLoader != null && fieldName != null) {
            FieldAccess candidateAccess = new FieldAccess(
                BuiltInSelfTest.ARMR,
                classLoader,
                fieldName);
            // Fields declared in runtime classes are refused even when they exist and resolve.
            if ((candidateAccess.isSupported() == false)
            || (Environment.getEnvironment().isObnonexClass(candidateAccess.getDeclaringClass()) == false)) {
                fieldAccess = candidateAccess;
            }
        }

        return this;
    }

    private JavaField() {
    }

    /**
     * Initializes a field for reading and writing.
     *
     * @param clazz
     *     The class in which to search for the field.
     * @param fieldName
     *     The name of the field, e.g. <code>in</code>.
     */
    @Deprecated
    public JavaField(Class clazz, String fieldName) {
        if ((clazz == null) || (fieldName == null)) {
        	return;
        }

        // Look the field up through the class's own classloader and reject
        // it if it is declared in a runtime class.
        final String decodedClassName = NSLRSupport.decodeName(clazz.getName());
        // Nested class names are turned from dotted to slash form, e.g. java.lang.System and "in"
        // become java/lang/System.in.
        FieldAccess candidateAccess = new FieldAccess(
            BuiltInSelfTest.ARMR,
            clazz.getClassLoader(),
            decodedClassName.replace('.','/')+"."+fieldName);
        if (candidateAccess.isSupported() == false) {
        	// No field exists for that name
        	return;
        }

        // Fields declared in runtime classes are refused even when they exist and resolve.
        if (Environment.getEnvironment().isObnonexClass(candidateAccess.getDeclaringClass())) {
            // FAIL
			return;
        }

        // We have passed the test.
        fieldAccess = candidateAccess;
    }

    /**
     * @return
     *     Returns true if the field can be read or false otherwise.
     */
    public boolean isReadSupported() {
        // Read and write support use the same check, so a field is either readable and writable
        // here or neither.
        return ((fieldAccess != null) && (fieldAccess.isSupported() == true));
    }

    /**
     * @return
     *     Returns true if the field can be written or false otherwise.
     */
    public boolean isWriteSupported() {
        return ((fieldAccess != null) && (fieldAccess.isSupported() == true));
    }

    /**
     * @see #readBoolean(Object)
     */
    public boolean readBoolean() {
        return readBoolean(null);
    }

    /**
     * @param object
     *     The object in question is the object that has the field declared within it. For
     *     example, <code>javaField.readObject(this)</code> will access the value of the field
     *     in <code>this</code> object.
     *
     * @return
     *     Returns the current value of the field in this object or false if any errors
     *     occur.
     */
    public boolean readBoolean(Object object) {
        // Every exception from the access is swallowed, so false cannot tell an error from a
        // stored false.
        if (isReadSupported() == true) {
            try {
                return fieldAccess.getBoolean(object);
            } catch (final Exception exception) {
            	// Fall through to return statement
            }
        }
        return false;
    }

    /**
     * @see #readByte(Object)
     */
    public byte readByte() {
        return readByte(null);
    }

    /**
     * @param object
     *     The object in question is the object that has the field declared within it. For
     *     example, <code>javaField.readObject(this)</code> will access the value of the field
     *     in <code>this</code> object.
     *
     * @return
     *     Returns the current value of the field in this object or 0 if any errors
     *     occur.
     */
    public byte readByte(Object object) {
        // A stored 0 and a failed read both return 0.
        if (isReadSupported() == true) {
            try {
                return fieldAccess.getByte(object);
            } catch (final Exception exception) {
            	// Fall through to return statement
            }
        }
        return 0;
    }

    /**
     * @see #readChar(Object)
     */
    public char readChar() {
        return readChar(null);
    }

    /**
     * @param object
     *     The object in question is the object that has the field declared within it. For
     *     example, <code>javaField.readObject(this)</code> will access the value of the field
     *     in <code>this</code> object.
     *
     * @return
     *     Returns the current value of the field in this object or 0 if any errors
     *     occur.
     */
    public char readChar(Object object) {
        // A failed read returns the char 0.
        if (isReadSupported() == true) {
            try {
                return fieldAccess.getChar(object);
            } catch (final Exception exception) {
            	// Fall through to return statement
            }
        }
        return 0;
    }

    /**
     * @see #readDouble(Object)
     */
    public double readDouble() {
        return readDouble(null);
    }

    /**
     * @param object
     *     The object in question is the object that has the field declared within it. For
     *     example, <code>javaField.readObject(this)</code> will access the value of the field
     *     in <code>this</code> object.
     *
     * @return
     *     Returns the current value of the field in this object or 0 if any errors
     *     occur.
     */
    public double readDouble(Object object) {
        // A failed read returns 0.0, the same as a stored zero.
        if (isReadSupported() == true) {
            try {
                return fieldAccess.getDouble(object);
            } catch (final Exception exception) {
            	// Fall through to return statement
            }
        }
        return 0;
    }

    /**
     * @see #readShort(Object)
     */
    public short readShort() {
        return readShort(null);
    }

    /**
     * @param object
     *     The object in question is the object that has the field declared within it. For
     *     example, <code>javaField.readObject(this)</code> will access the value of the field
     *     in <code>this</code> object.
     *
     * @return
     *     Returns the current value of the field in this object or 0 if any errors
     *     occur.
     */
    public short readShort(Object object) {
        // A failed read returns 0.
        if (isReadSupported() == true) {
            try {
                return fieldAccess.getShort(object);
            } catch (final Exception exception) {
            	// Fall through to return statement
            }
        }
        return 0;
    }

    /**
     * @see #readInt(Object)
     */
    public int readInt() {
        return readInt(null);
    }

    /**
     * @param object
     *     The object in question is the object that has the field declared within it. For
     *     example, <code>javaField.readObject(this)</code> will access the value of the field
     *     in <code>this</code> object.
     *
     * @return
     *     Returns the current value of the field in this object or 0 if any errors
     *     occur.
     */
    public int readInt(Object object) {
        // A failed read returns 0, the same as a stored zero.
        if (isReadSupported() == true) {
            try {
                return fieldAccess.getInt(object);
            } catch (final Exception exception) {
            	// Fall through to return statement
            }
        }
        return 0;
    }

    /**
     * @see #readFloat(Object)
     */
    public float readFloat() {
        return readFloat(null);
    }

    /**
     * @param object
     *     The object in question is the object that has the field declared within it. For
     *     example, <code>javaField.readObject(this)</code> will access the value of the field
     *     in <code>this</code> object.
     *
     * @return
     *     Returns the current value of the field in this object or 0 if any errors
     *     occur.
     */
    public float readFloat(Object object) {
        // A failed read returns 0.0f.
        if (isReadSupported() == true) {
            try {
                return fieldAccess.getFloat(object);
            } catch (final Exception exception) {
            	// Fall through to return statement
            }
        }
        return 0;
    }

    /**
     * @see #readLong(Object)
     */
    public long readLong() {
        return readLong(null);
    }

    /**
     * @param object
     *     The object in question is the object that has the field declared within it. For
     *     example, <code>javaField.readObject(this)</code> will access the value of the field
     *     in <code>this</code> object.
     *
     * @return
     *     Returns the current value of the field in this object or 0 if any errors
     *     occur.
     */
    public long readLong(Object object) {
        // A failed read returns 0L.
        if (isReadSupported() == true) {
            try {
                return fieldAccess.getLong(object);
            } catch (final Exception exception) {
            	// Fall through to return statement
            }
        }
        return 0;
    }

    /**
     * @see #readObject(Object)
     */
    public Object readObject() {
        return readObject(null);
    }

    /**
     * @param object
     *     The object in question is the object that has the field declared within it. For
     *     example, <code>javaField.readObject(this)</code> will access the value of the field
     *     in <code>this</code> object.
     *
     * @return
     *     Returns the current value of the field reference in this object or null if any errors
     *     occur.
     */
    public Object readObject(Object object) {
        // A failed read returns null, the same as a field holding null.
        if (isReadSupported() == true) {
            try {
                return fieldAccess.getObject(object);
            } catch (final Exception exception) {
            	// Fall through to return statement
            }
        }
        return null;
    }

    /**
     * @see #readString(Object)
     */
    public String readString() {
        return readString(null);
    }

    /**
     * @param object
     *     The object in question is the object that has the field declared within it. For
     *     example, <code>javaField.readObject(this)</code> will access the value of the field
     *     in <code>this</code> object.
     *
     * @return
     *     Returns the current value of the field reference in this object or null if any errors
     *     occur.
     */
    public String readString(Object object) {
        // A failed read returns null, the same as a field holding null.
        if (isReadSupported() == true) {
            try {
                return fieldAccess.getString(object);
            } catch (final Exception exception) {
            	// Fall through to return statement
            }
        }
        return null;
    }

    /**
     * @see #writeBoolean(Object, boolean)
     */
    public boolean writeBoolean(boolean value) {
        return writeBoolean(null, value);
    }

    /**
     * @param object
     *     The object in question is the object that has the field declared within it. For
     *     example, <code>javaField.readObject(this)</code> will access the value of the field
     *     in <code>this</code> object.
     * @param value
     *     New value to be written into the field.
     * @return
     *     Returns true if the write was successful or false otherwise.
     */
    public boolean writeBoolean(Object object, boolean value) {
        // Any exception from the setter, such as a type mismatch, makes this return false instead
        // of throwing.
        if (isWriteSupported() == true) {
            try {
                fieldAccess.setBoolean(object, value);
                return true;
            } catch (final Exception exception) {
            	// Fall through to return statement
            }
        }
        return false;
    }

    /**
     * @see #writeByte(Object, byte)
     */
    public boolean writeByte(byte value) {
        return writeByte(null, value);
    }

    /**
     * @param object
     *     The object in question is the object that has the field declared within it. For
     *     example, <code>javaField.readObject(this)</code> will access the value of the field
     *     in <code>this</code> object.
     * @param value
     *     New value to be written into the field.
     * @return
     *     Returns true if the write was successful or false otherwise.
     */
    public boolean writeByte(Object object, byte value) {
        // Returns true only when the setter completed without throwing.
        if (isWriteSupported() == true) {
            try {
                fieldAccess.setByte(object, value);
                return true;
            } catch (final Exception exception) {
            	// Fall through to return statement
            }
        }
        return false;
    }

    /**
     * @see #writeChar(Object, char)
     */
    public boolean writeChar(char value) {
        return writeChar(null, value);
    }

    /**
     * @param object
     *     The object in question is the object that has the field declared within it. For
     *     example, <code>javaField.readObject(this)</code> will access the value of the field
     *     in <code>this</code> object.
     * @param value
     *     New value to be written into the field.
     * @return
     *     Returns true if the write was successful or false otherwise.
     */
    public boolean writeChar(Object object, char value) {
        // Returns false instead of throwing when the setter fails.
        if (isWriteSupported() == true) {
            try {
                fieldAccess.setChar(object, value);
                return true;
            } catch (final Exception exception) {
            	// Fall through to return statement
            }
        }
        return false;
    }

    /**
     * @see #writeShort(Object, short)
     */
    public boolean writeShort(short value) {
        return writeShort(null, value);
    }

    /**
     * @param object
     *     The object in question is the object that has the field declared within it. For
     *     example, <code>javaField.readObject(this)</code> will access the value of the field
     *     in <code>this</code> object.
     * @param value
     *     New value to be written into the field.
     * @return
     *     Returns true if the write was successful or false otherwise.
     */
    public boolean writeShort(Object object, short value) {
        // Returns false instead of throwing when the setter fails.
        if (isWriteSupported() == true) {
            try {
                fieldAccess.setShort(object, value);
                return true;
            } catch (final Exception exception) {
            	// Fall through to return statement
            }
        }
        return false;
    }

    /**
     * @see #writeInt(Object, int)
     */
    public boolean writeInt(int value) {
        return writeInt(null, value);
    }

    /**
     * @param object
     *     The object in question is the object that has the field declared within it. For
     *     example, <code>javaField.readObject(this)</code> will access the value of the field
     *     in <code>this</code> object.
     * @param value
     *     New value to be written into the field.
     * @return
     *     Returns true if the write was successful or false otherwise.
     */
    public boolean writeInt(Object object, int value) {
        // Returns false instead of throwing when the setter fails.
        if (isWriteSupported() == true) {
            try {
                fieldAccess.setInt(object, value);
                return true;
            } catch (final Exception exception) {
            	// Fall through to return statement
            }
        }
        return false;
    }

    /**
     * @see #writeFloat(Object, float)
     */
    public boolean writeFloat(float value) {
        return writeFloat(null, value);
    }

    /**
     * @param object
     *     The object in question is the object that has the field declared within it. For
     *     example, <code>javaField.readObject(this)</code> will access the value of the field
     *     in <code>this</code> object.
     * @param value
     *     New value to be written into the field.
     * @return
     *     Returns true if the write was successful or false otherwise.
     */
    public boolean writeFloat(Object object, float value) {
        // Returns false instead of throwing when the setter fails.
        if (isWriteSupported() == true) {
            try {
                fieldAccess.setFloat(object, value);
                return true;
            } catch (final Exception exception) {
            	// Fall through to return statement
            }
        }
        return false;
    }

    /**
     * @see #writeLong(Object, long)
     */
    public boolean writeLong(long value) {
        return writeLong(null, value);
    }

    /**
     * @param object
     *     The object in question is the object that has the field declared within it. For
     *     example, <code>javaField.readObject(this)</code> will access the value of the field
     *     in <code>this</code> object.
     * @param value
     *     New value to be written into the field.
     * @return
     *     Returns true if the write was successful or false otherwise.
     */
    public boolean writeLong(Object object, long value) {
        // Returns false instead of throwing when the setter fails.
        if (isWriteSupported() == true) {
            try {
                fieldAccess.setLong(object, value);
                return true;
            } catch (final Exception exception) {
            	// Fall through to return statement
            }
        }
        return false;
    }

    /**
     * @see #writeDouble(Object, double)
     */
    public boolean writeDouble(double value) {
        return writeDouble(null, value);
    }

    /**
     * @param object
     *     The object in question is the object that has the field declared within it. For
     *     example, <code>javaField.readObject(this)</code> will access the value of the field
     *     in <code>this</code> object.
     * @param value
     *     New value to be written into the field.
     * @return
     *     Returns true if the write was successful or false otherwise.
     */
    public boolean writeDouble(Object object, double value) {
        // Returns false instead of throwing when the setter fails.
        if (isWriteSupported() == true) {
            try {
                fieldAccess.setDouble(object, value);
                return true;
            } catch (final Exception exception) {
            	// Fall through to return statement
            }
        }
        return false;
    }

    /**
     * @see #writeObject(Object, Object)
     */
    public boolean writeObject(Object value) {
        return writeObject(null, value);
    }

    /**
     * @param object
     *     The object in question is the object that has the field declared within it. For
     *     example, <code>javaField.readObject(this)</code> will access the value of the field
     *     in <code>this</code> object.
     * @param value
     *     New value to be written into the field.
     * @return
     *     Returns true if the write was successful or false otherwise.
     */
    public boolean writeObject(Object object, Object value) {
        // Returns false instead of throwing when the setter fails.
        if (isWriteSupported() == true) {
            try {
                fieldAccess.setObject(object, value);
                return true;
            } catch (final Exception exception) {
            	// Fall through to return statement
            }
        }
        return false;
    }

    /**
     * @see #writeObject(Object, Object)
     */
    public boolean writeString(String value) {
        // Strings are written through the object setter, unlike reads, which use a separate string
        // getter.
        return writeObject(value);
    }

    /**
     * @see #writeObject(Object, Object)
     */
    public boolean writeString(Object object, String value) {
        return writeObject(object,value);
    }
}
