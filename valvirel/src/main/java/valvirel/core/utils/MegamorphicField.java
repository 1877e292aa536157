/*
 * Field accessor whose cached field follows the class loader of each target, so one symbol can be
 * read and written on instances of same-named classes loaded by different loaders. Every typed get
 * and set override first goes through checkField. checkField keeps the cached FieldInfo while its
 * declaring class is assignable from the target's class; otherwise reloadField resolves the symbol
 * again against the target's loader. The result replaces the inherited fieldInfo, so later calls
 * reuse it until a target from another loader arrives.
 */
package valvirel.core.utils;

import valvirel.core.config.BuiltInSelfTest;

public final class MegamorphicField<V> extends FieldAccess<V> {

    /**
     * Holds the loader whose last lookup of the symbol failed, so further targets from that loader
     * return null at once instead of searching again. It starts as void.class, a Class object that
     * no ClassLoader reference can be identical to.
     */
    private Object lastFailedLoaderRef = void.class;

    public MegamorphicField(String symbol) {
        super(BuiltInSelfTest.REFLECTION, symbol);
        initialized = true;
    }

    public MegamorphicField(Object target, String symbol) {
        super(target, symbol);
        initialized = true;
    }

    public MegamorphicField(BuiltInSelfTest testCase, String symbol) {
        super(testCase, symbol);
        initialized = true;
    }

    public MegamorphicField(BuiltInSelfTest testCase, Object target, String symbol) {
        super(testCase, target, symbol);
        initialized = true;
    }

    /**
     * The same guard appears in every override below. A non-null fieldInfo reaches checkField only
     * together with a non-null target, so the target.getClass() call there never sees null. A null
     * target with a cached field skips the check and uses the field as it is.
     */
    @Override boolean isInstanceOfExact(FieldAccess.FieldInfo fieldInfo, Object target) {
        if (fieldInfo == null || target != null) {
            fieldInfo = checkField(target, fieldInfo);
        }
        return super.isInstanceOfExact(fieldInfo, target);
    }

    /**
     * Always returns null; the loader for each lookup here comes instead from the target's class
     * in reloadField.
     */
    @Override ClassLoader getCallerClassLoader() {
        return null;
    }

    @Override boolean getBooleanExact(FieldAccess.FieldInfo fieldInfo, Object target) {
        if (fieldInfo == null || target != null) {
            fieldInfo = checkField(target, fieldInfo);
        }
        return super.getBooleanExact(fieldInfo, target);
    }

    @Override byte getByteExact(FieldAccess.FieldInfo fieldInfo, Object target) {
        if (fieldInfo == null || target != null) {
            fieldInfo = checkField(target, fieldInfo);
        }
        return super.getByteExact(fieldInfo, target);
    }

    @Override char getCharExact(FieldAccess.FieldInfo fieldInfo, Object target) {
        if (fieldInfo == null || target != null) {
            fieldInfo = checkField(target, fieldInfo);
        }
        return super.getCharExact(fieldInfo, target);
    }

    @Override short getShortExact(FieldAccess.FieldInfo fieldInfo, Object target) {
        if (fieldInfo == null || target != null) {
            fieldInfo = checkField(target, fieldInfo);
        }
        return super.getShortExact(fieldInfo, target);
    }

    @Override float getFloatExact(FieldAccess.FieldInfo fieldInfo, Object target) {
        if (fieldInfo == null || target != null) {
            fieldInfo = checkField(target, fieldInfo);
        }
        return super.getFloatExact(fieldInfo, target);
    }

    @Override int getIntExact(FieldAccess.FieldInfo fieldInfo, Object target) {
        if (fieldInfo == null || target != null) {
            fieldInfo = checkField(target, fieldInfo);
        }
        return super.getIntExact(fieldInfo, target);
    }

    @Override long getLongExact(FieldAccess.FieldInfo fieldInfo, Object target) {
        if (fieldInfo == null || target != null) {
            fieldInfo = checkField(target, fieldInfo);
        }
        return super.getLongExact(fieldInfo, target);
    }

    @Override double getDoubleExact(FieldAccess.FieldInfo fieldInfo, Object target) {
        if (fieldInfo == null || target != null) {
            fieldInfo = checkField(target, fieldInfo);
        }
        return super.getDoubleExact(fieldInfo, target);
    }

    @Override String getStringExact(FieldAccess.FieldInfo fieldInfo, Object target) {
        if (fieldInfo == null || target != null) {
            fieldInfo = checkField(target, fieldInfo);
        }
        return super.getStringExact(fieldInfo, target);
    }

    @Override Object getExact(FieldAccess.FieldInfo fieldInfo, Object target) {
        if (fieldInfo == null || target != null) {
            fieldInfo = checkField(target, fieldInfo);
        }
        return super.getExact(fieldInfo, target);
    }

    @Override void setBooleanExact(FieldAccess.FieldInfo fieldInfo, Object target, boolean value) {
        if (fieldInfo == null || target != null) {
            fieldInfo = checkField(target, fieldInfo);
        }
        super.setBooleanExact(fieldInfo, target, value);
    }

    @Override void setByteExact(FieldAccess.FieldInfo fieldInfo, Object target, byte value) {
        if (fieldInfo == null || target != null) {
            fieldInfo = checkField(target, fieldInfo);
        }
        super.setByteExact(fieldInfo, target, value);
    }

    @Override void setCharExact(FieldAccess.FieldInfo fieldInfo, Object target, char value) {
        if (fieldInfo == null || target != null) {
            fieldInfo = checkField(target, fieldInfo);
        }
        super.setCharExact(fieldInfo, target, value);
    }

    @Override void setShortExact(FieldAccess.FieldInfo fieldInfo, Object target, short value) {
        if (fieldInfo == null || target != null) {
            fieldInfo = checkField(target, fieldInfo);
        }
        super.setShortExact(fieldInfo, target, value);
    }

    @Override void setFloatExact(FieldAccess.FieldInfo fieldInfo, Object target, float value) {
        if (fieldInfo == null || target != null) {
            fieldInfo = checkField(target, fieldInfo);
        }
        super.setFloatExact(fieldInfo, target, value);
    }

    @Override void setIntExact(FieldAccess.FieldInfo fieldInfo, Object target, int value) {
        if (fieldInfo == null || target != null) {
            fieldInfo = checkField(target, fieldInfo);
        }
        super.setIntExact(fieldInfo, target, value);
    }

    @Override void setLongExact(FieldAccess.FieldInfo fieldInfo, Object target, long value) {
        if (fieldInfo == null || target != null) {
            fieldInfo = checkField(target, fieldInfo);
        }
        super.setLongExact(fieldInfo, target, value);
    }

    @Override void setDoubleExact(FieldAccess.FieldInfo fieldInfo, Object target, double value) {
        if (fieldInfo == null || target != null) {
            fieldInfo = checkField(target, fieldInfo);
        }
        super.setDoubleExact(fieldInfo, target, value);
    }

    @Override void setStringExact(FieldAccess.FieldInfo fieldInfo, Object target, String value) {
        if (fieldInfo == null || target != null) {
            fieldInfo = checkField(target, fieldInfo);
        }
        super.setStringExact(fieldInfo, target, value);
    }

    @Override void setExact(FieldAccess.FieldInfo fieldInfo, Object target, V value) {
        if (fieldInfo == null || target != null) {
            fieldInfo = checkField(target, fieldInfo);
        }
        super.setExact(fieldInfo, target, value);
    }

    /**
     * Example: fieldInfo was resolved for a class from loader A, and the target's class, with the
     * same name, comes from loader B. A's class is not assignable from B's, so the field is
     * reloaded for B. When fieldInfo is null the right-hand test is not evaluated, which matters
     * when the target is null.
     */
    private FieldAccess.FieldInfo checkField(Object target, FieldAccess.FieldInfo fieldInfo) {
        if (fieldInfo == null || !fieldInfo.field.getDeclaringClass().isAssignableFrom(target.getClass())) {
            return reloadField(target);
        }
        return fieldInfo;
    }

    private FieldAccess.FieldInfo reloadField(Object target) {
        // With no target the lookup uses a null loader, and the failed-loader shortcut is skipped.
        ClassLoader loader = null;
        if (target != null) {
            loader = target.getClass().getClassLoader();
            // The comparison is by identity. A target whose class has the null bootstrap loader
            // also matches here after a lookup made with a null loader has failed.
            if (loader == lastFailedLoaderRef) {
                return null;
            }
        }
        // A hit resets the sentinel so that no loader counts as failed; a miss records this
        // loader. Either way the result, possibly null, overwrites the shared cached fieldInfo and
        // is passed on to the superclass call.
        FieldAccess.FieldInfo result = getFieldInfo(loader, symbol);
        lastFailedLoaderRef = result != null ? void.class : loader;
        this.fieldInfo = result;
        return result;
    }
}
