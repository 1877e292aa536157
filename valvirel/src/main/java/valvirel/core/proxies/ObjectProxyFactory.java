/*
 * Generates, caches and instantiates implementation classes for ObjectProxy subclasses. A request
 * is matched first against lastImpl, then against entry chains in a by-name or by-class map. Only
 * when nothing matches does it generate bytecode with ObjectProxyGenerator and define it, either
 * as a guest class in a virtualized environment or through a new LoaderForSecureAndPatch. Every
 * instance is allocated without running a constructor, and its proxy field is written at a cached
 * offset. Map creation and insertion happen under the class lock, while reads do not lock.
 */
package valvirel.core.proxies;

import java.lang.reflect.Field;
import java.util.concurrent.ConcurrentHashMap;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.env.ClassLoaderSupport;
import valvirel.core.env.Environment;
import valvirel.core.env.NSLRSupport;
import valvirel.core.env.ValvirelClassLoader;
import valvirel.core.utils.TypeAccess;
import valvirel.core.utils.UnsafeUtils;

final class ObjectProxyFactory {
	/**
	 * Holds one generated class together with the loader, super type and interface list it was
	 * made for, and the offset of its field that holds the ObjectProxy. next links entries that
	 * share a map key, because one type can have several loader and interface combinations.
	 */
	static final class ProxyImpl {
		final ClassLoader loader;
		final Class superType;
		final Class[] superInterfaces;
		final Class implType;
		final long proxyFieldOffset;
		ProxyImpl next;

		ProxyImpl(
			ClassLoader loader,
			Class superType,
			Class[] superInterfaces,
			Class implType,
			long proxyFieldOffset)
		{
			this.loader = loader;
			this.superType = superType;
			this.superInterfaces = superInterfaces;
			this.implType = implType;
			this.proxyFieldOffset = proxyFieldOffset;
		}

		/**
		 * Lets LoaderForSecureAndPatch resolve by name the types this proxy was built from;
		 * returns null when no name matches, so the caller delegates further.
		 */
		Class loadClass(String typeName) {
			if (typeName.equals(superType.getName())) {
				return superType;
			}
			if (typeName.equals(implType.getName())) {
				return implType;
			}
			if (superInterfaces != null) {
				for (Class superInterface: superInterfaces) {
					if (typeName.equals(superInterface.getName())) {
						return superInterface;
					}
				}
			}
			return null;
		}

		boolean equals(ClassLoader loader, Class superType, Class[] superInterfaces) {
			return this.loader == loader
				&& this.superType == superType
				&& equals(this.superInterfaces, superInterfaces);
		}

		/**
		 * Null and empty lists count as equal; otherwise order and identity matter, so {A, B} does
		 * not match {B, A}.
		 */
		private static boolean equals(Class[] interfaces, Class[] otherInterfaces) {
			if (interfaces == null) {
				return otherInterfaces == null || otherInterfaces.length == 0;
			}
			if (otherInterfaces == null || interfaces.length != otherInterfaces.length) {
				return false;
			}
			for (int index = 0; index < interfaces.length; ++index) {
				if (interfaces[index] != otherInterfaces[index]) {
					return false;
				}
			}
			return true;
		}

		private static boolean equals(Class[] interfaces, String[] otherInterfaceNames) {
			if (interfaces == null) {
				return otherInterfaceNames == null || otherInterfaceNames.length == 0;
			}
			if (otherInterfaceNames == null || interfaces.length != otherInterfaceNames.length) {
				return false;
			}
			for (int index = 0; index < interfaces.length; ++index) {
				if (!equalsFQCN(interfaces[index].getName(), otherInterfaceNames[index])) {
					return false;
				}
			}
			return true;
		}

		/**
		 * Treats '.' and '/' as the same separator, so "java.util.Map" matches "java/util/Map";
		 * any other difference, including in length, fails.
		 */
		private static boolean equalsFQCN(String lhs, String rhs) {
			int len = lhs.length();

			if (rhs.length() != len) {
				return false;
			}
			for (int index = 0; index < len; ++index) {
				char ltr = lhs.charAt(index);
				char rtr = rhs.charAt(index);

				if (ltr == rtr) {
					continue;
				}
				if ((ltr != '.' && ltr != '/') || (rtr != '.' && rtr != '/')) {
					return false;
				}
			}
			return true;
		}

		/**
		 * Lets a name-based request match an entry created from a Class by comparing the super
		 * type by name.
		 */
		boolean equals(ClassLoader loader, String enclosingTypeName, Class[] exposedTypes) {
			return this.loader == loader
				&& equalsFQCN(superType.getName(), enclosingTypeName)
				&& equals(superInterfaces, exposedTypes);
		}

		boolean equals(ClassLoader loader, String enclosingTypeName, String[] exposedTypeNames) {
			return this.loader == loader
				&& equalsFQCN(superType.getName(), enclosingTypeName)
				&& equals(superInterfaces, exposedTypeNames);
		}
	}

	/**
	 * Both maps hold singly linked chains through next; the by-name map keeps its own copies of
	 * the nodes.
	 */
	private static ConcurrentHashMap<Class, ProxyImpl> PREV_PROXIES_BY_CLASS;
	private static ConcurrentHashMap<String, ProxyImpl> PREV_PROXIES_BY_NAME;
	/**
	 * Most recent match, checked before any map so that repeated construction of the same proxy
	 * skips the lookups.
	 */
	private static ProxyImpl lastImpl;

	private static String encodeName(String name) {
		if (name != null) {
			name = NSLRSupport.encodeName(name);
		}
		return name;
	}

	/**
	 * Encodes in place, so the caller's array is modified; an entry is only replaced when encoding
	 * returns a different object.
	 */
	private static String[] encodeNames(String[] names) {
		if (names != null) {
			for (int index = 0; index < names.length; ++index) {
				String name = names[index];
				String encodedName = encodeName(name);
				if (encodedName != name) {
					names[index] = encodedName;
				}
			}
		}
		return names;
	}

	static Object newProxy(ObjectProxy proxy, Class type, Class[] interfaces) {
		ProxyImpl impl = lastImpl;
		ClassLoader loader = type.getClassLoader();

		// Misses lastImpl when the loader, the type or the interface list differs, e.g. the same
		// type with an extra interface.
		if (impl == null || !impl.equals(loader, type, interfaces)) {
			impl = lookupProxy(proxy, loader, type, interfaces);
		}
		return newProxyInstance(proxy, impl);
	}

	static Object newProxy(ObjectProxy proxy, Object namespace, String type, Class[] interfaces)
	{
		// Names are encoded before any comparison, so keys in the by-name map are always encoded
		// names.
		type = encodeName(type);

		ClassLoader loader = TypeAccess.getClassLoaderForNamespace(namespace);
		ProxyImpl impl = lastImpl;

		if (impl != null && impl.equals(loader, type, interfaces)) {
			return newProxyInstance(proxy, impl);
		}
		if (PREV_PROXIES_BY_NAME != null) {
			for (impl = PREV_PROXIES_BY_NAME.get(type); impl != null; impl = impl.next) {
				if (impl.equals(loader, type, interfaces)) {
					lastImpl = impl;
					return newProxyInstance(proxy, impl);
				}
			}
		}
		return newProxyByLookup(proxy, loader, type, interfaces);
	}

	private static Object newProxyByLookup(
		ObjectProxy proxy,
		ClassLoader loader,
		String type,
		Class[] interfaces)
	{
		try {
			// Class.forName expects dots, so slash-separated names are converted; false leaves the
			// class uninitialised.
			Class clazz = Class.forName(type.replace('/', '.'), false, loader);
			ProxyImpl impl = lookupProxy(proxy, loader, clazz, interfaces);

			// Recording the entry under the requested name lets later name lookups skip
			// Class.forName.
			addProxyByLookup(type, impl);
			return newProxyInstance(proxy, impl);
		} catch (ClassNotFoundException ex) {
			BuiltInSelfTest.REFLECTION.failIfEnabled(ex);
		}
		// Reached after a ClassNotFoundException whenever the self-test report returns normally.
		throw new UnsupportedOperationException("Unable to load object proxy for " + type);
	}

	private static synchronized void addProxyByLookup(String name, ProxyImpl impl) {
		if (PREV_PROXIES_BY_NAME == null) {
			PREV_PROXIES_BY_NAME = new ConcurrentHashMap<>();
		}

		// The name map gets its own node so the class map chain's next links stay intact.
		ProxyImpl entry = new ProxyImpl(impl.loader, impl.superType, impl.superInterfaces,
			impl.implType, impl.proxyFieldOffset);
		// put returns the previous chain head; linking it behind the new node keeps older entries
		// reachable.
		ProxyImpl prevImpl = PREV_PROXIES_BY_NAME.put(name, entry);

		if (prevImpl != null) {
			entry.next = prevImpl;
		}
	}

	static Object newProxy(ObjectProxy proxy, Object namespace, String type, String[] interfaces)
	{
		type = encodeName(type);
		interfaces = encodeNames(interfaces);

		ClassLoader loader = TypeAccess.getClassLoaderForNamespace(namespace);
		ProxyImpl impl = lastImpl;

		if (impl != null && impl.equals(loader, type, interfaces)) {
			return newProxyInstance(proxy, impl);
		}
		if (PREV_PROXIES_BY_NAME != null) {
			for (impl = PREV_PROXIES_BY_NAME.get(type); impl != null; impl = impl.next) {
				if (impl.equals(loader, type, interfaces)) {
					lastImpl = impl;
					return newProxyInstance(proxy, impl);
				}
			}
		}
		return newProxyByLookup(proxy, loader, type, interfaces);
	}

	private static Object newProxyByLookup(
		ObjectProxy proxy,
		ClassLoader loader,
		String type,
		String[] interfaceNames)
	{
		try {
			Class superType = Class.forName(type.replace('/', '.'), false, loader);
			Class[] interfaces = null;

			if (interfaceNames != null) {
				interfaces = new Class[interfaceNames.length];
				for (int index=0; index < interfaceNames.length; ++index) {
					// Every interface is resolved through the same loader, and a single missing
					// name aborts the whole request.
					interfaces[index] = Class.forName(interfaceNames[index].replace('/', '.'),
						false, loader);
				}
			}

			ProxyImpl impl = lookupProxy(proxy, loader, superType, interfaces);

			addProxyByLookup(type, impl);
			return newProxyInstance(proxy, impl);
		} catch (ClassNotFoundException ex) {
			BuiltInSelfTest.REFLECTION.failIfEnabled(ex);
		}
		throw new UnsupportedOperationException("Unable to load object proxy for " + type);
	}

	private static Object newProxyInstance(ObjectProxy proxy, ProxyImpl impl) {
		// No constructor of the generated class runs; the proxy reference is stored directly at
		// the cached offset.
		Object implObject = UnsafeUtils.allocateInstance(impl.implType);
		UnsafeUtils.putObject(implObject, impl.proxyFieldOffset, proxy);
		return implObject;
	}

	private static ProxyImpl lookupProxy(
		ObjectProxy proxy,
		ClassLoader loader,
		Class type,
		Class[] interfaces)
	{
		// The first lookup takes no lock; makeProxy repeats it under the lock, so two threads
		// racing on the same key generate the class only once.
		ProxyImpl impl = getProxyImpl(loader, type, interfaces);
		if (impl == null) {
			impl = makeProxy(proxy, loader, type, interfaces);
		}
		// Updated on every path, including right after a fresh generation.
		lastImpl = impl;
		return impl;
	}

	private static ProxyImpl getProxyImpl(ClassLoader loader, Class type, Class[] interfaces) {
		if (PREV_PROXIES_BY_CLASS != null) {
			for (ProxyImpl impl = PREV_PROXIES_BY_CLASS.get(type); impl != null; impl = impl.next) {
				if (impl.equals(loader, type, interfaces)) {
					return impl;
				}
			}
		}
		return null;
	}

	private static synchronized ProxyImpl makeProxy(
		ObjectProxy proxy,
		ClassLoader loader,
		Class type,
		Class[] interfaces)
	{
		ProxyImpl impl = getProxyImpl(loader, type, interfaces);

		if (impl == null) {
			try {
				ObjectProxyGenerator generator =
					new ObjectProxyGenerator(loader, type, interfaces, proxy);
				return injectProxy(loader, type, interfaces, proxy, generator);
			} catch (Throwable ex) {
				BuiltInSelfTest.REFLECTION.failIfEnabled(ex);
				throw new UnsupportedOperationException(
					"Object proxy generator failed for type '" + type.getName() + "'");
			}
		}
		return impl;
	}

	private static synchronized ProxyImpl injectProxy(
		ClassLoader loader,
		Class type,
		Class[] interfaces,
		ObjectProxy proxy,
		ObjectProxyGenerator generator) throws Exception
	{
		String name = generator.getProxyName();
		byte[] code = generator.getProxyCode();
		ProxyImpl impl;

		// Virtualized environments define the class directly in the target loader; otherwise a
		// fresh child loader of the target loader defines it.
		if (Environment.getEnvironment().isVirtualized()) {
			impl = defineProxyForUpgrade(loader, name, code, type, interfaces,
				generator.getProxyField());
		} else {
			impl = new LoaderForSecureAndPatch(loader, proxy).defineProxyForSecureAndPatch(name,
				code, type, interfaces, generator.getProxyField());
		}
		if (PREV_PROXIES_BY_CLASS == null) {
			PREV_PROXIES_BY_CLASS = new ConcurrentHashMap<>();
		}

		// The new entry becomes the chain head for its type, and any previous entries stay linked
		// behind it.
		ProxyImpl prevImpl = PREV_PROXIES_BY_CLASS.put(type, impl);

		if (prevImpl != null) {
			impl.next = prevImpl;
		}
		return impl;
	}

	private static ProxyImpl defineProxyForUpgrade(
		ClassLoader loader,
		String name,
		byte[] code,
		Class type,
		Class[] interfaces,
		String proxyField) throws Exception
	{
		Class implType = ClassLoaderSupport.asClassLoaderReference(loader)
			.defineProcessedGuestClass(name.replace('/', '.'), code, 0, code.length, null);
		Field proxyFieldRef = implType.getDeclaredField(proxyField);
		// The offset is computed once per generated class and reused for every instance.
		long proxyFieldOffset = UnsafeUtils.objectFieldOffset(proxyFieldRef);
		return new ProxyImpl(loader, type, interfaces, implType, proxyFieldOffset);
	}

	/**
	 * Single-use child loader that defines exactly one generated class. It resolves ObjectProxy,
	 * ObjectProxyImpl, the concrete proxy class and the entry's own types itself before delegating
	 * to the parent, so the generated code links against the same Class objects as the caller.
	 */
	static final class LoaderForSecureAndPatch extends ClassLoader implements ValvirelClassLoader {
		private final ObjectProxy proxy;
		private ProxyImpl proxyImpl;

		LoaderForSecureAndPatch(ClassLoader superLoader, ObjectProxy proxy) {
			super(superLoader);
			this.proxy = proxy;
		}

		@Override
		public Class loadClass(String name) throws ClassNotFoundException {
			return loadClass(name, false);
		}

		@Override
		public Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
			if (name.equals(ObjectProxy.class.getName())) {
				return ObjectProxy.class;
			}
			if (name.equals(ObjectProxyImpl.class.getName())) {
				return ObjectProxyImpl.class;
			}
			if (name.equals(proxy.getClass().getName())) {
				return proxy.getClass();
			}
			if (proxyImpl != null) {
				Class type = proxyImpl.loadClass(name);

				if (type != null) {
					return type;
				}
			}
			return super.loadClass(name, resolve);
		}

		ProxyImpl defineProxyForSecureAndPatch(
			String name,
			byte[] code,
			Class type,
			Class[] interfaces,
			String proxyField) throws Exception
		{
			// A second definition on the same loader is rejected, which keeps proxyImpl bound to
			// one class.
			if (this.proxyImpl != null) {
				throw new UnsupportedOperationException();
			}

			Class implType = super.defineClass(name.replace('/', '.'), code, 0, code.length);
			Field proxyFieldRef = implType.getDeclaredField(proxyField);
			long proxyFieldOffset = UnsafeUtils.objectFieldOffset(proxyFieldRef);

			// Records the parent rather than this loader, so cache matches compare against the
			// loader that callers pass in.
			proxyImpl = new ProxyImpl(this.getParent(), type, interfaces, implType,
				proxyFieldOffset);
			return proxyImpl;
		}
	}
}
