/*
 * Intercepts XML input-source getters and stream-reader factory calls so that readers and input
 * streams pass through SecureReaderProxy or SecureInputStreamProxy. The getter hooks replace a
 * returned reader with a proxy. The factory hooks wrap the incoming stream or reader and then
 * delegate to XMLParserAccess with the other arguments unchanged. Wrapping happens only when
 * MarshalRuleStorage reports external XML as enabled and the object is neither null nor already a
 * proxy.
 */
package valvirel.core.xml;

import valvirel.core.access.XMLParserAccess;
import valvirel.core.armr.marshal.MarshalRuleStorage;
import valvirel.core.security.io.SecureInputStreamProxy;
import valvirel.core.security.io.SecureReaderProxy;
import valvirel.core.trampolines.XmlParserTrampoline;

public class XmlParserTrampolineImpl extends XmlParserTrampoline
{
    @Override
    protected Object inputSource_getCharacterStream_impl(Object __coworker_instance, Object __coworker_result)
    {
        // The result passed in is returned unchanged unless it qualifies, in which case the object
        // from the proxy's getImpl takes its place.
        if (shouldUseSecureProxy(__coworker_result))
            return (new SecureReaderProxy(__coworker_result)).getImpl();

        return __coworker_result;
    }

    @Override
    protected Object streamSource_getReader_impl(Object __coworker_instance, Object __coworker_result)
    {
        // Same rule as the character-stream hook, applied to the reader returned for a stream
        // source.
        if (shouldUseSecureProxy(__coworker_result))
            return (new SecureReaderProxy(__coworker_result)).getImpl();

        return __coworker_result;
    }

    @Override
    protected Object xmlInputFactory_createXMLStreamReader_inputStream_impl(Object instance, Object stream)
    {
        // Wrapping comes before delegation, so the created stream reader reads through the proxy.
        if (shouldUseSecureProxy(stream))
            stream = new SecureInputStreamProxy(stream).getImpl();

        return XMLParserAccess.get().xmlInputFactory_createXMLStreamReader_inputStream(instance, stream);
    }

    @Override
    protected Object xmlInputFactory_createXMLStreamReader_inputStream_impl(Object instance, String systemId, Object stream)
    {
        if (shouldUseSecureProxy(stream))
            stream = new SecureInputStreamProxy(stream).getImpl();

        // Only the stream is replaced; systemId passes through untouched.
        return XMLParserAccess.get().xmlInputFactory_createXMLStreamReader_inputStream(instance, systemId, stream);
    }

    @Override
    protected Object xmlInputFactory_createXMLStreamReader_inputStream_impl(Object instance, Object stream, String encoding)
    {
        if (shouldUseSecureProxy(stream))
            stream = new SecureInputStreamProxy(stream).getImpl();

        // The encoding is forwarded as given; the proxy wraps only the stream.
        return XMLParserAccess.get().xmlInputFactory_createXMLStreamReader_inputStream(instance, stream, encoding);
    }

    @Override
    protected Object xmlInputFactory_createXMLStreamReader_reader_impl(Object instance, Object reader)
    {
        // Reader variants follow the stream rule but use SecureReaderProxy.
        if (shouldUseSecureProxy(reader))
            reader = new SecureReaderProxy(reader).getImpl();

        return XMLParserAccess.get().xmlInputFactory_createXMLStreamReader_reader(instance, reader);
    }

    @Override
    protected Object xmlInputFactory_createXMLStreamReader_reader_impl(Object instance, String systemId, Object reader)
    {
        if (shouldUseSecureProxy(reader))
            reader = new SecureReaderProxy(reader).getImpl();

        return XMLParserAccess.get().xmlInputFactory_createXMLStreamReader_reader(instance, systemId, reader);
    }

    @Override
    protected Object xmlInputFactory_createXMLStreamReader_reader_impl(Object instance, Object reader, String encoding)
    {
        if (shouldUseSecureProxy(reader))
            reader = new SecureReaderProxy(reader).getImpl();

        return XMLParserAccess.get().xmlInputFactory_createXMLStreamReader_reader(instance, reader, encoding);
    }

    private static boolean shouldUseSecureProxy(Object object)
    {
        // When external XML is disabled, nothing is wrapped, whatever the object.
        return MarshalRuleStorage.isExternalXmlEnabled() && !isNullOrIsSecureProxyClass(object);
    }

    private static boolean isNullOrIsSecureProxyClass(Object object)
    {
        // Null is excluded so no proxy is built around a missing source, and existing proxies are
        // excluded so one proxy is never nested inside another.
        return (object == null)
            || SecureInputStreamProxy.isInstanceOfSecureInputStreamProxy(object)
            || SecureReaderProxy.isInstanceOfSecureReaderProxy(object);
    }
}
