/*
 * Walks an argument's object graph during an HTTP request and runs every string it reaches through
 * StringSanitizer, throwing a shared SanitizerException when the result is SanitizerResult.ATTACK.
 * inspect is the entry point. inspectObject sends strings and byte or char arrays to the
 * sanitizer, maps to inspectMap, and everything else to inspectFields, which reads instance fields
 * by reflection up the superclass chain and recurses. Returned strings are tainted with the HTTP
 * servlet tainter and written back into their map entry or field, as are rebuilt unmodifiable
 * maps. The identity map of seen objects stops cycles and currentDepth caps field nesting; both
 * belong to the instance.
 */
package valvirel.core.security.sanitize;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.Flag;
import valvirel.core.config.LogCategory;
import valvirel.core.config.VMLog;
import valvirel.core.servlet.ServletServiceEvent;
import valvirel.core.tainting.TaintSource;
import valvirel.core.tainting.Tainter;
import valvirel.core.utils.ObjectAccess;

public class Inspector {
	
	public static final boolean DISABLE_XML_JSON_TAINTING = Flag.getBoolean("oceanic.DisableXmlJsonTainting");
	/**
	 * One preallocated exception instance is thrown on every match instead of creating a new one
	 * each time.
	 */
	private static final SanitizerException SANITIZER_EXCEPTION = new SanitizerException();
	private static final Tainter HTTP_SERVLET_TAINTER = new Tainter(TaintSource.HTTP_SERVLET);
	private static final Object DUMMY_VALUE = new Object();
	private static final Class<?> UNMODIFIABLE_MAP_CLASS = new ObjectAccess<>("java/util/Collections$UnmodifiableMap").getType();
	private static final int MAX_DEPTH = 3; // Limits how deep nested object fields are inspected
	
	// Per-instance state (inspectedObjects and currentDepth); an Inspector
	// is not meant to be shared between threads.
	private int currentDepth = 0;

	/**
	 * Keyed by identity, so equal but distinct objects are each inspected, while a cycle stops at
	 * its second visit. inspect never clears this map, so an object seen in an earlier call on the
	 * same instance is returned as it is.
	 */
	Map<Object, Object> inspectedObjects = new IdentityHashMap<Object, Object>();

	public Object inspect(Object arg) throws Exception {
		return inspect(arg, new LoggingDetails());
	}
	
	/**
	 * Outside a request, when getCurrentHttpRequestURI is null, the argument comes back untouched.
	 * The finally resets currentDepth even when a SanitizerException escapes, so the next call
	 * starts from zero.
	 */
	public Object inspect(Object arg, LoggingDetails loggingDetails) throws SanitizerException {
		try {
			if (arg == null) {
				return null;
			}
			
			if (ServletServiceEvent.getCurrentHttpRequestURI() == null) {
				return arg;
			}

			return inspectObject(arg, loggingDetails);
		} finally {
			currentDepth = 0;
		}
	}

	Object inspectObject(Object arg, LoggingDetails current) throws SanitizerException {
		// The object is marked before dispatch, so an object that refers to itself returns at once
		// when it is reached again.
		if (inspectedObjects.containsKey(arg)) {
			return arg;
		}

		addInspectedObject(arg);
		Class<?> cls = arg.getClass();
		if (shouldIgnoreClass(cls)) {
			return arg;
		}

		// byte[] is decoded with the platform default charset and the text is trimmed before
		// checking. Byte and char arrays are only checked; they are never tainted or replaced.
		if (cls == String.class || cls == byte[].class || cls == char[].class) { 
			if (StringSanitizer.isSanitizationEnabled()) {
				String stringValue = determineString(arg).trim();
				String currentHttpRequestURI = ServletServiceEvent.getCurrentHttpRequestURI();

				if (SanitizerResult.ATTACK.equals(StringSanitizer.logAndSanitize(stringValue, current, currentHttpRequestURI))) {
					throw SANITIZER_EXCEPTION;
				}
			}
		} else if (Map.class.isAssignableFrom(cls)) {
			boolean isUnmodifiableMap = isUnmodifiableMap(arg);
			Map<Object, Object> map = (Map<Object, Object>) arg;
			// Entries of an unmodifiable map can't be set in place, so inspectMap works on a
			// LinkedHashMap copy that keeps the entry order.
			if (isUnmodifiableMap) {
				map = new LinkedHashMap<Object, Object>(map);
			}
			inspectMap(map, current);
			
			// An unmodifiable map is copied so its entries can be replaced, then wrapped again.
			if (isUnmodifiableMap) {
				arg = Collections.unmodifiableMap(map);
			}
		} else {
			inspectFields(arg, current);
		}
		
		if (cls == String.class) {
			arg = HTTP_SERVLET_TAINTER.taintString((String) arg);
		}

		return arg;
	}

	/**
	 * Only values are inspected, not keys; null values and ignored classes are skipped. Depth is
	 * not counted here, so maps nested in maps are followed at any level, with cycles stopped by
	 * inspectedObjects.
	 */
	private void inspectMap(Map<Object, Object> arg, LoggingDetails current) throws SanitizerException {
		for (Map.Entry<Object, Object> entry : arg.entrySet()) {
			Object fieldObj = entry.getValue();
			if (fieldObj == null) {
				continue;
			}

			if (shouldIgnoreClass(fieldObj.getClass())) {
				continue;
			}

			Object key = entry.getKey();
			if (StringSanitizer.isSanitizationEnabled()) {
				// Records the map's class and a MAP_KEY label before recursing, so a sanitizer log
				// names the key that held the value.
				current.update(arg, LoggingDetails.mapKey(key == null ? "null" : key.toString()));
			}

			Object inspectedField = inspectObject(fieldObj, current);
			if (inspectedField == fieldObj) {
				continue;
			}

			// If the write-back fails, the failure is logged and the entry keeps its original
			// value.
			try {
				entry.setValue(inspectedField);
			} catch (Throwable t) {
				VMLog.error(LogCategory.SERVLET, t);
			}
		}
	}

	private void inspectFields(Object arg, LoggingDetails current) throws SanitizerException {
		try {
			// The counter rises on entry and falls in finally. With MAX_DEPTH 3, the argument's
			// fields are read at depth 1, those of its field objects at 2 and theirs at 3, and a
			// fourth-level object returns at once. Strings held by third-level objects are still
			// checked, since strings never pass through here.
			if (++currentDepth > MAX_DEPTH) {
				return;
			}
			
			Class<?> cls = arg.getClass();

			while (cls != null && cls != Object.class) {
				for (Field field : cls.getDeclaredFields()) {
					// Skipping goes by the declared type, so primitive fields and Class or
					// ClassLoader fields are never read, while a field declared as Object is read
					// and dispatched by its runtime class.
					if (Modifier.isStatic(field.getModifiers()) 
							|| shouldIgnoreClass(field.getType())) {
						continue;
					}
					
					try {
						// setAccessible can be refused, for example across module boundaries; the
						// field is then logged and skipped.
						field.setAccessible(true);
					} catch (Throwable t) {
						VMLog.error(LogCategory.SERVLET, t);
						continue;
					}
					
					Object fieldObj = field.get(arg);
					if (fieldObj == null) {
						continue;
					}
					
					if (StringSanitizer.isSanitizationEnabled()) {
						current.update(arg, LoggingDetails.objectField(field.getName()));
					}
				
					Object inspectedField = inspectObject(fieldObj, current);
					if (inspectedField == fieldObj) {
						continue;
					}

					
					// Only String fields and unmodifiable map fields are set back, matching the
					// two cases where inspectObject returns a different object.
					if (fieldObj.getClass() == String.class || isUnmodifiableMap(fieldObj)) {
						try {
							field.set(arg, inspectedField);
						} catch (Throwable t) {
							VMLog.error(LogCategory.SERVLET, t);
						}
					}
				}
				cls = cls.getSuperclass();
			}
		} catch(SanitizerException se) {
			throw se;
		} catch (Throwable t) {
			VMLog.error(LogCategory.SERVLET, t);
			BuiltInSelfTest.SERVLET.failIfEnabled(t);
		} finally {
			--currentDepth;
		}
	}

	private void addInspectedObject(Object obj) {
		inspectedObjects.put(obj, DUMMY_VALUE);
	}

	private static String determineString(Object arg) {
		Class<?> cls = arg.getClass();
		if (cls == String.class) {
			return (String) arg;
		} else if (cls == byte[].class) {
			return new String((byte[]) arg);
		} else if (cls == char[].class) {
			return new String((char[]) arg);
		}
		// Any other class yields an empty string.
		return "";
	}

	private static boolean shouldIgnoreClass(Class<?> cls) {
		if (String.class.isAssignableFrom(cls) || Map.class.isAssignableFrom(cls)) {
			// Strings and maps are always inspected.
			return false;
		}

		if (cls.isPrimitive()) {
			return true;
		}

		if (ClassLoader.class.isAssignableFrom(cls) || Class.class.isAssignableFrom(cls)) {
			return true;
		}

		// Classes in these internal JDK packages are never walked.
		String className = cls.getName();

		if (className.startsWith("sun.misc") || 
			className.startsWith("jdk.internal") ||
			className.startsWith("jdk.management") ||
			className.startsWith("java.lang.module") ||
			className.startsWith("com.sun.management.internal")) {
			return true;
		}

		return false;
	}
	
	private boolean isUnmodifiableMap(Object object) {
		return UNMODIFIABLE_MAP_CLASS.isInstance(object);
	}
}
