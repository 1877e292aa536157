/*
 * Base class that, while being constructed, asks ObjectProxyFactory for a generated implementation
 * object bound to this instance and keeps it as impl. The target type is given either as a Class
 * or as a name resolved within a namespace, optionally with exposed interfaces. getProxy maps an
 * implementation object back to its ObjectProxy.
 */
package valvirel.core.proxies;

public abstract class ObjectProxy {
	private final Object impl;

	protected ObjectProxy(Class type) {
		this(type, (Class[]) null);
	}

	protected ObjectProxy(Class type, Class[] exposedTypes) {
		this.impl = ObjectProxyFactory.newProxy(this, type, exposedTypes);
	}

	protected ObjectProxy(Object namespace, String type) {
		this(namespace, type, (String[]) null);
	}

	protected ObjectProxy(Object namespace, String type, String[] exposedTypes) {
		this.impl = ObjectProxyFactory.newProxy(this, namespace, type, exposedTypes);
	}

	protected ObjectProxy(Object namespace, String type, Class[] exposedTypes) {
		this.impl = ObjectProxyFactory.newProxy(this, namespace, type, exposedTypes);
	}

	public final Object getImpl() {
		return this.impl;
	}

	/**
	 * Returns null for null and for any object that is not an ObjectProxyImpl.
	 */
	public static ObjectProxy getProxy(Object impl) {
		if (impl instanceof ObjectProxyImpl) {
			return ((ObjectProxyImpl) impl).getProxy();
		}
		return null;
	}
}
