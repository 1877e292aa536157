/*
 * Routes intercepted calls from Spring MVC request handling, Jackson's ObjectMapper and the JAXB
 * reference unmarshaller to a single registered subclass instance. Each public static method
 * carries an enter or exit hook annotation that names its target by JVM internal class name and
 * method descriptor. Each one forwards a subset of its own parameters to the matching abstract
 * method. The static field impl is the shared dispatch target, set by the first subclass
 * constructor. Every hook dereferences impl, so some subclass must be instantiated before any hook
 * is reached.
 */
package valvirel.core.trampolines;

import valvirel.core.recompiler.EnterHookFor;
import valvirel.core.recompiler.ExitHookFor;

/**
 * Subclasses supply all behaviour; this class only holds the dispatch target and the static hook
 * entry points.
 */
public abstract class SanitizationTrampoline extends BootstrapTrampoline {
  /**
   * Holds the first instance constructed in this class's loader; later instances never replace it.
   * While it is null, every static hook below throws NullPointerException.
   */
  private static SanitizationTrampoline impl = null;


  protected SanitizationTrampoline() {
    // Registration is a side effect of construction, so constructing a second subclass instance
    // leaves the first one as the dispatch target.
    if (impl == null) {
      impl = this;
    }
  }


  /**
   * Receives, in order, the second, third and fourth arguments of the FrameworkServlet.service
   * hook; the hook's first argument is never passed here.
   */
  protected abstract Object frameworkServlet_service_impl(Object request, Object response, Object taintedBody);

  /**
   * Any checked Exception thrown by these exit-hook implementations propagates unchanged out of
   * the static hook that called them, since no hook catches anything.
   */
  protected abstract Object objectMapper_readMapAndClose_impl(Object parser, Object valueType, Object tloRef, Object cachedReferences) throws Exception;
  /**
   * Both resolver variants take one argument typed String among the Object parameters, so a
   * subclass can use it without a cast.
   */
  protected abstract Object requestParamMethodArgumentResolver_resolveName(Object parser, String taintedInput, Object isDb, Object param, Object request) throws Exception;
  protected abstract Object pathVariableMethodArgumentResolver_resolveName(Object parser, String taintedInput, Object isDb, Object param, Object request) throws Exception;
  /**
   * Six unmarshal0 implementations, one per overload of the target method: XMLReader with
   * InputSource, Source, Node, XMLStreamReader, XMLEventReader and InputStream.
   */
  protected abstract Object unmarshallerImpl_unmarshal0_xmlReader_inputSource_impl(Object o, Object is, Object expectedType, Object propName, Object tloInputSource) throws Exception;
  protected abstract Object unmarshallerImpl_unmarshal0_source_impl(Object ss, Object expectedType, Object propName, Object tloInputSource) throws Exception;
  protected abstract Object unmarshallerImpl_unmarshal0_node_impl(Object Object, Object expectedType, Object propName, Object tloRef) throws Exception;
  protected abstract Object unmarshallerImpl_unmarshal0_xmlStreamReader_impl(Object Object, Object expectedType, Object propName, Object tloRef) throws Exception;
  protected abstract Object unmarshallerImpl_unmarshal0_xmlEventReader_impl(Object Object, Object expectedType, Object propName, Object tloRef) throws Exception;
  protected abstract Object unmarshallerImpl_unmarshal0_inputStream_impl(Object Object, Object expectedType, Object propName, Object tloRef) throws Exception;


  @EnterHookFor(
    override = true,
    method = "org/springframework/web/servlet/FrameworkServlet.service(Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;)V"
  )
  public static Object frameworkServlet_service(Object frameworkServlet, Object taintedInput, Object tloRequest, Object tloResponse) {
    // The frameworkServlet receiver is not forwarded; only the three remaining arguments reach the
    // subclass, positionally in the order written here.
    return impl.frameworkServlet_service_impl(taintedInput, tloRequest, tloResponse);
  }

  @ExitHookFor(
    override = true,
    method = "com/fasterxml/jackson/databind/ObjectMapper._readMapAndClose(Lcom/fasterxml/jackson/core/JsonParser;Lcom/fasterxml/jackson/databind/JavaType;)Ljava/lang/Object;"
  )
  public static Object objectMapper_readMapAndClose(Object thiz, Object parser, Object valueType, Object tloRef, Object cachedReferences) throws Exception {
    // thiz is dropped; parser and valueType line up with the descriptor's JsonParser and JavaType,
    // followed by tloRef and cachedReferences exactly as received.
    return impl.objectMapper_readMapAndClose_impl(parser, valueType, tloRef, cachedReferences);
  }

  @ExitHookFor(
    override = true,
    method = "org/springframework/web/method/annotation/RequestParamMethodArgumentResolver.resolveName(Ljava/lang/String;Lorg/springframework/core/MethodParameter;Lorg/springframework/web/context/request/NativeWebRequest;)Ljava/lang/Object;"
  )
  public static Object requestParamMethodArgumentResolver_resolveName(Object requestParamMethodArgumentResolver, Object arg0, String taintedInput, Object isDb, Object tloParam, Object tloRequest) throws Exception {
    // Calls the abstract method of the same name, which has no _impl suffix; the resolver receiver
    // is dropped and the other five arguments pass through in order.
    return impl.requestParamMethodArgumentResolver_resolveName(arg0, taintedInput, isDb, tloParam, tloRequest);
  }

  @ExitHookFor(
    override = true,
    method = "org/springframework/web/servlet/mvc/method/annotation/PathVariableMethodArgumentResolver.resolveName(Ljava/lang/String;Lorg/springframework/core/MethodParameter;Lorg/springframework/web/context/request/NativeWebRequest;)Ljava/lang/Object;"
  )
  public static Object pathVariableMethodArgumentResolver_resolveName(Object pathVariableMethodArgumentResolver, Object arg0, String taintedInput, Object isDb, Object tloParam, Object tloRequest) throws Exception {
    // Same forwarding shape as the request-parameter resolver hook: receiver dropped, five
    // arguments passed through positionally.
    return impl.pathVariableMethodArgumentResolver_resolveName(arg0, taintedInput, isDb, tloParam, tloRequest);
  }

  @ExitHookFor(
    override = true,
    method = "com/sun/xml/bind/v2/runtime/unmarshaller/UnmarshallerImpl.unmarshal0(Lorg/xml/sax/XMLReader;Lorg/xml/sax/InputSource;Lcom/sun/xml/bind/v2/runtime/JaxBeanInfo;)Ljava/lang/Object;"
  )
  public static Object unmarshallerImpl_unmarshal0_inputSource(Object thiz, Object taintedInput, Object xmlReader, Object inputSource, Object expectedType, Object propName) throws Exception {
    // The five arguments after thiz are forwarded purely by position, so any change to the order
    // here or in the abstract signature must be made in both places.
    return impl.unmarshallerImpl_unmarshal0_xmlReader_inputSource_impl(taintedInput, xmlReader, inputSource, expectedType, propName);
  }

  @ExitHookFor(
    override = true,
    method = "com/sun/xml/bind/v2/runtime/unmarshaller/UnmarshallerImpl.unmarshal0(Ljavax/xml/transform/Source;Lcom/sun/xml/bind/v2/runtime/JaxBeanInfo;)Ljava/lang/Object;"
  )
  public static Object unmarshallerImpl_unmarshal0_source(Object thiz, Object taintedInput, Object source, Object expectedType, Object propName) throws Exception {
    // Source overload: thiz dropped, the four remaining arguments forwarded positionally.
    return impl.unmarshallerImpl_unmarshal0_source_impl(taintedInput, source, expectedType, propName);
  }

  @ExitHookFor(
    override = true,
    method = "com/sun/xml/bind/v2/runtime/unmarshaller/UnmarshallerImpl.unmarshal0(Lorg/w3c/dom/Node;Lcom/sun/xml/bind/v2/runtime/JaxBeanInfo;)Ljava/lang/Object;"
  )
  public static Object unmarshallerImpl_unmarshal0_node(Object thiz, Object taintedInput, Object node, Object expectedType, Object propName) throws Exception {
    // Node overload: thiz dropped, the four remaining arguments forwarded positionally.
    return impl.unmarshallerImpl_unmarshal0_node_impl(taintedInput, node, expectedType, propName);
  }

  @ExitHookFor(
    override = true,
    method = "com/sun/xml/bind/v2/runtime/unmarshaller/UnmarshallerImpl.unmarshal0(Ljavax/xml/stream/XMLStreamReader;Lcom/sun/xml/bind/v2/runtime/JaxBeanInfo;)Ljava/lang/Object;"
  )
  public static Object unmarshallerImpl_unmarshal0_xmlStreamReader(Object thiz, Object taintedInput, Object xmlStreamReader, Object expectedType, Object propName) throws Exception {
    // XMLStreamReader overload: thiz dropped, the four remaining arguments forwarded positionally.
    return impl.unmarshallerImpl_unmarshal0_xmlStreamReader_impl(taintedInput, xmlStreamReader, expectedType, propName);
  }

  @ExitHookFor(
    override = true,
    method = "com/sun/xml/bind/v2/runtime/unmarshaller/UnmarshallerImpl.unmarshal0(Ljavax/xml/stream/XMLEventReader;Lcom/sun/xml/bind/v2/runtime/JaxBeanInfo;)Ljava/lang/Object;"
  )
  public static Object unmarshallerImpl_unmarshal0_xmlEventReader(Object thiz, Object taintedInput, Object xmlEventReader, Object expectedType, Object propName) throws Exception {
    // XMLEventReader overload: thiz dropped, the four remaining arguments forwarded positionally.
    return impl.unmarshallerImpl_unmarshal0_xmlEventReader_impl(taintedInput, xmlEventReader, expectedType, propName);
  }

  @ExitHookFor(
    override = true,
    method = "com/sun/xml/bind/v2/runtime/unmarshaller/UnmarshallerImpl.unmarshal0(Ljava/io/InputStream;Lcom/sun/xml/bind/v2/runtime/JaxBeanInfo;)Ljava/lang/Object;"
  )
  public static Object unmarshallerImpl_unmarshal0_inputStream(Object thiz, Object taintedInput, Object inputStream, Object expectedType, Object propName) throws Exception {
    // InputStream overload: thiz dropped, the four remaining arguments forwarded positionally; a
    // checked exception from the implementation propagates to the caller.
    return impl.unmarshallerImpl_unmarshal0_inputStream_impl(taintedInput, inputStream, expectedType, propName);
  }
}
