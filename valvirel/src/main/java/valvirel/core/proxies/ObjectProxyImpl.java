package valvirel.core.proxies;

/**
 * Implemented by every class that ObjectProxyGenerator generates; gives the proxy an instance
 * forwards to.
 */
public interface ObjectProxyImpl {
	/**
	 * Returns the proxy the factory stored in the generated class's field.
	 */
	ObjectProxy getProxy();
}
