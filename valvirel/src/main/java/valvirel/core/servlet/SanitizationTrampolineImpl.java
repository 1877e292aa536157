/*
 * Hooks for framework calls: one records the request's local port, and the others take an already
 * parsed or unmarshalled value and pass it through an Inspector before returning it. Inspection
 * runs only when the global disable flag is off and sanitization or tainting is enabled; otherwise
 * the value comes back unchanged, and null always comes back as null. A SanitizerException from
 * the inspector becomes a failure with a fixed message. The JSON map hook raises an IOException,
 * the parameter hooks raise a plain Exception, and the unmarshal hooks raise a JAXBException built
 * reflectively by getJaxbException.
 */
package valvirel.core.servlet;

import java.io.IOException;
import java.lang.reflect.Constructor;

import valvirel.core.access.ServletRequestAccess;
import valvirel.core.cache.ThreadEvent;
import valvirel.core.config.LogCategory;
import valvirel.core.config.VMLog;
import valvirel.core.recompiler.Action;
import valvirel.core.security.sanitize.Inspector;
import valvirel.core.security.sanitize.LoggingDetails;
import valvirel.core.security.sanitize.SanitizerException;
import valvirel.core.security.sanitize.StringSanitizer;
import valvirel.core.tainting.TaintBackend;
import valvirel.core.trampolines.SanitizationTrampoline;

public class SanitizationTrampolineImpl extends SanitizationTrampoline {

	/**
	 * String constructor of JAXBException, filled by the first successful lookup in
	 * getJaxbException and shared across instances. Later calls reuse it whatever class loader
	 * their unmarshaller came from.
	 */
	private static Constructor<?> jaxbConstructor;

	@Override protected Object frameworkServlet_service_impl(
			final Object FrameworkServlet_this,
			final Object HttpServletRequest_request,
			final Object HttpServletResponse_response
	) {

		final ThreadEvent event = ServletServiceEvent.getCurrentEvent();

		// With no current event nothing is stored; the port is kept as a decimal string. The
		// method always returns Action.NOP.
		if (event != null) {
			ServletServiceEvent.setRequestLocalPort(
					event,
					Integer.toString(ServletRequestAccess.get().getLocalPort(HttpServletRequest_request))
			);
		}

		return Action.NOP;
	}

	@Override protected Object objectMapper_readMapAndClose_impl(
			final Object ObjectMapper_this,
			final Object JsonParser_jp,
			final Object JavaType_valueType,
			final Object map
	) throws Exception {

		if (map == null) {
			return null;
		}

		// && binds before ||, so inspection is skipped when the disable flag is set or when both
		// sanitization and tainting are off. With sanitization off but tainting on, inspection
		// still runs.
		if (Inspector.DISABLE_XML_JSON_TAINTING ||
				!StringSanitizer.isSanitizationEnabled() && !TaintBackend.isTaintingEnabled()) {
			return map;
		}

		Inspector inspector = new Inspector();

		try {

			// The inspector's return value, not map itself, is what this hook returns.
			return inspector.inspect(map);

		} catch (SanitizerException e) {
			// The SanitizerException is not chained; the IOException carries only the fixed
			// message.
			throw new IOException("A payload has been classified as malicious");
		}
	}

	@Override protected Object requestParamMethodArgumentResolver_resolveName(
			final Object RequestParamMethodArgumentResolver_this,
			final String name,
			final Object MethodParameter_parameter,
			final Object NativeWebRequest_request,
			final Object value
	) throws Exception {

		if (value == null) {
			return null;
		}

		if (Inspector.DISABLE_XML_JSON_TAINTING ||
				!StringSanitizer.isSanitizationEnabled() && !TaintBackend.isTaintingEnabled()) {
			return value;
		}

		// A null parameter name becomes the empty string before the logging context label is
		// built.
		final String ctx = LoggingDetails.requestParameter(name != null ? name : "");

		Inspector inspector = new Inspector();

		try {

			// Unlike the map and unmarshal hooks, the parameter hooks pass a LoggingDetails naming
			// the parameter.
			return inspector.inspect(value, new LoggingDetails(ctx));

		} catch (SanitizerException e) {
			throw new Exception("A payload has been classified as malicious");
		}
	}

	@Override protected Object pathVariableMethodArgumentResolver_resolveName(
			final Object PathVariableMethodArgumentResolver_this,
			final String name,
			final Object MethodParameter_parameter,
			final Object NativeWebRequest_request,
			final Object value
	) throws Exception {

		if (value == null) {
			return null;
		}

		if (Inspector.DISABLE_XML_JSON_TAINTING ||
				!StringSanitizer.isSanitizationEnabled() && !TaintBackend.isTaintingEnabled()) {
			return value;
		}

		// Same steps as the request parameter hook, but the context label is built for a path
		// variable.
		final String ctx = LoggingDetails.requestPathVariable(name != null ? name : "");

		Inspector inspector = new Inspector();

		try {

			return inspector.inspect(value, new LoggingDetails(ctx));

		} catch (SanitizerException e) {
			throw new Exception("A payload has been classified as malicious");
		}
	}

	/**
	 * Each unmarshal0 variant follows the same steps: null passes through, the enablement check
	 * may return the object untouched, and otherwise the inspector's result is returned and a
	 * rejection becomes getJaxbException.
	 */
	@Override protected Object unmarshallerImpl_unmarshal0_xmlReader_inputSource_impl(
			final Object UnmarshallerImpl_this,
			final Object XMLReader_reader,
			final Object InputSource_source,
			final Object UnmarshallingContext_context,
			final Object unmarshalledObject
	) throws Exception {

		if (unmarshalledObject == null) {
			return null;
		}

		if (Inspector.DISABLE_XML_JSON_TAINTING ||
				!StringSanitizer.isSanitizationEnabled() && !TaintBackend.isTaintingEnabled()) {
			return unmarshalledObject;
		}

		Inspector inspector = new Inspector();

		try {

			return inspector.inspect(unmarshalledObject);

		} catch (SanitizerException e) {
			// The unmarshaller instance is passed so that JAXBException can be loaded through that
			// object's class loader.
			throw getJaxbException(UnmarshallerImpl_this);
		}
	}

	@Override protected Object unmarshallerImpl_unmarshal0_source_impl(
			final Object UnmarshallerImpl_this,
			final Object s,
			final Object UnmarshallingContext_context,
			final Object unmarshalledObject
	) throws Exception {

		if (unmarshalledObject == null) {
			return null;
		}

		if (Inspector.DISABLE_XML_JSON_TAINTING ||
				!StringSanitizer.isSanitizationEnabled() && !TaintBackend.isTaintingEnabled()) {
			return unmarshalledObject;
		}

		Inspector inspector = new Inspector();

		try {

			return inspector.inspect(unmarshalledObject);

		} catch (SanitizerException e) {
			throw getJaxbException(UnmarshallerImpl_this);
		}
	}

	@Override protected Object unmarshallerImpl_unmarshal0_node_impl(
			final Object UnmarshallerImpl_this,
			final Object _node,
			final Object UnmarshallingContext_context,
			final Object unmarshalledObject
	) throws Exception {

		if (unmarshalledObject == null) {
			return null;
		}

		if (Inspector.DISABLE_XML_JSON_TAINTING ||
				!StringSanitizer.isSanitizationEnabled() && !TaintBackend.isTaintingEnabled()) {
			return unmarshalledObject;
		}

		Inspector inspector = new Inspector();

		try {

			return inspector.inspect(unmarshalledObject);

		} catch (SanitizerException e) {
			throw getJaxbException(UnmarshallerImpl_this);
		}
	}

	@Override protected Object unmarshallerImpl_unmarshal0_xmlStreamReader_impl(
			final Object UnmarshallerImpl_this,
			final Object in,
			final Object UnmarshallingContext_context,
			final Object unmarshalledObject
	) throws Exception {

		if (unmarshalledObject == null) {
			return null;
		}

		if (Inspector.DISABLE_XML_JSON_TAINTING ||
				!StringSanitizer.isSanitizationEnabled() && !TaintBackend.isTaintingEnabled()) {
			return unmarshalledObject;
		}

		Inspector inspector = new Inspector();

		try {

			return inspector.inspect(unmarshalledObject);

		} catch (SanitizerException e) {
			throw getJaxbException(UnmarshallerImpl_this);
		}
	}

	@Override protected Object unmarshallerImpl_unmarshal0_xmlEventReader_impl(
			final Object UnmarshallerImpl_this,
			final Object in,
			final Object UnmarshallingContext_context,
			final Object unmarshalledObject
	) throws Exception {

		if (unmarshalledObject == null) {
			return null;
		}

		if (Inspector.DISABLE_XML_JSON_TAINTING ||
				!StringSanitizer.isSanitizationEnabled() && !TaintBackend.isTaintingEnabled()) {
			return unmarshalledObject;
		}

		Inspector inspector = new Inspector();

		try {

			return inspector.inspect(unmarshalledObject);

		} catch (SanitizerException e) {
			throw getJaxbException(UnmarshallerImpl_this);
		}
	}

	@Override protected Object unmarshallerImpl_unmarshal0_inputStream_impl(
			final Object UnmarshallerImpl_this,
			final Object is,
			final Object UnmarshallingContext_context,
			final Object unmarshalledObject
	) throws Exception {

		if (unmarshalledObject == null) {
			return null;
		}

		if (Inspector.DISABLE_XML_JSON_TAINTING ||
				!StringSanitizer.isSanitizationEnabled() && !TaintBackend.isTaintingEnabled()) {
			return unmarshalledObject;
		}

		Inspector inspector = new Inspector();

		try {

			return inspector.inspect(unmarshalledObject);

		} catch (SanitizerException e) {
			throw getJaxbException(UnmarshallerImpl_this);
		}
	}

	/**
	 * Returns a JAXBException with the fixed message when one can be built, otherwise a plain
	 * Exception with the same message; callers throw whatever comes back.
	 */
	private static Exception getJaxbException(final Object someObject) {

		// Reuses the cached constructor. If instantiation fails, the failure is logged and a plain
		// Exception is returned, while the cache is kept.
		if (jaxbConstructor != null) {
			try {

				return (Exception) jaxbConstructor.newInstance("A payload has been classified as malicious");

			} catch (Throwable jaxbException) {
				VMLog.error(LogCategory.SERVLET, jaxbException.getMessage());

				return new Exception("A payload has been classified as malicious");
			}
		}

		// Without an object there is no class loader to load JAXBException from.
		if (someObject == null) {
			VMLog.error(LogCategory.SERVLET, "A null object arg passed. Using default exception.");
			return new Exception("A payload has been classified as malicious");
		}

		try {

			// Loads and initialises JAXBException through the given object's class loader, so the
			// class matches the one visible to the unmarshalling code.
			final Class<?> jaxbExceptionClass = Class.forName(
					"javax.xml.bind.JAXBException",
					true,
					someObject.getClass().getClassLoader()
			);

			final Constructor ctor = jaxbExceptionClass.getConstructor(String.class);
			ctor.setAccessible(true);
			// The constructor is cached only after getConstructor and setAccessible succeed. Any
			// Throwable before this point leaves the cache empty, so the next call tries again.
			jaxbConstructor = ctor;

			return (Exception) ctor.newInstance("A payload has been classified as malicious");

		} catch (Throwable jaxbReflectionException) {
			VMLog.error(LogCategory.SERVLET, jaxbReflectionException.getMessage());

			return new Exception("A payload has been classified as malicious");
		}
	}

}
