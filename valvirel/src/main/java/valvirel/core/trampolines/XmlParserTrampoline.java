/*
 * Sends XML input through the implementation at two kinds of point. Exit hooks on the reader
 * getters of InputSource and StreamSource receive the reader that the getter returned and give
 * back the one the caller will see, cast to Reader. Invoke hooks on
 * XMLInputFactory.createXMLStreamReader take the factory and the call's arguments and return
 * whatever the implementation builds. Every hook goes through impl, the first subclass
 * constructed, which must exist before any hooked call.
 */
package valvirel.core.trampolines;

import java.io.InputStream;
import java.io.Reader;

import valvirel.core.recompiler.ExitHookFor;
import valvirel.core.recompiler.InvokeHookFor;

/**
 * Hooks where XML parsers get their input: the readers of SAX input sources and of stream
 * sources, and the streams and readers given to XMLInputFactory.createXMLStreamReader, so that
 * the input can be read through the secure proxies. The parser types are passed as Object.
 */
public abstract class XmlParserTrampoline extends BootstrapTrampoline {
    /**
     * Set by the first subclass constructed.
     */
    private static XmlParserTrampoline impl;

    protected XmlParserTrampoline() {
        // Only the first subclass instance registers; later ones are never reached.
        if (impl == null) {
            impl = this;
        }
    }

    /**
     * result is the reader that the getter returned, possibly null. The hook casts whatever comes
     * back to Reader, so it must be a Reader or null, or the cast throws ClassCastException.
     */
    protected abstract Object inputSource_getCharacterStream_impl(Object instance, Object result);

    protected abstract Object streamSource_getReader_impl(Object instance, Object result);

    protected abstract Object xmlInputFactory_createXMLStreamReader_inputStream_impl(Object instance, Object stream);

    /**
     * The two three-argument overloads differ only in where the String sits: systemId comes before
     * the stream here, and the encoding comes after it in the next one.
     */
    protected abstract Object xmlInputFactory_createXMLStreamReader_inputStream_impl(Object instance, String systemId, Object stream);

    protected abstract Object xmlInputFactory_createXMLStreamReader_inputStream_impl(Object instance, Object stream, String encoding);

    protected abstract Object xmlInputFactory_createXMLStreamReader_reader_impl(Object instance, Object reader);

    protected abstract Object xmlInputFactory_createXMLStreamReader_reader_impl(Object instance, String systemId, Object reader);

    protected abstract Object xmlInputFactory_createXMLStreamReader_reader_impl(Object instance, Object reader, String encoding);

    // must remain public
    @ExitHookFor(method = "org/xml/sax/InputSource.getCharacterStream()Ljava/io/Reader;")
    public static Reader inputSource_getCharacterStream(Object tag, Object instance, Reader result) {
        // The exit-hook tag is dropped here; only the instance and the getter's result reach the
        // implementation.
        return (Reader) impl.inputSource_getCharacterStream_impl(instance, result);
    }

    @ExitHookFor(method = "javax/xml/transform/stream/StreamSource.getReader()Ljava/io/Reader;")
    public static Reader streamSource_getReader(Object tag, Object instance, Reader result) {
        return (Reader) impl.streamSource_getReader_impl(instance, result);
    }

    @InvokeHookFor(method = "javax/xml/stream/XMLInputFactory.createXMLStreamReader(Ljava/io/InputStream;)Ljavax/xml/stream/XMLStreamReader;")
    public static Object xmlInputFactory_createXMLStreamReader(Object instance, InputStream stream) {
        return impl.xmlInputFactory_createXMLStreamReader_inputStream_impl(instance, stream);
    }

    @InvokeHookFor(method = "javax/xml/stream/XMLInputFactory.createXMLStreamReader(Ljava/lang/String;Ljava/io/InputStream;)Ljavax/xml/stream/XMLStreamReader;")
    public static Object xmlInputFactory_createXMLStreamReader(Object instance, String systemId, InputStream stream) {
        // Java picks the (Object, String, Object) overload, since an InputStream cannot match a
        // String parameter, and this keeps systemId apart from an encoding.
        return impl.xmlInputFactory_createXMLStreamReader_inputStream_impl(instance, systemId, stream);
    }

    @InvokeHookFor(method = "javax/xml/stream/XMLInputFactory.createXMLStreamReader(Ljava/io/InputStream;Ljava/lang/String;)Ljavax/xml/stream/XMLStreamReader;")
    public static Object xmlInputFactory_createXMLStreamReader(Object instance, InputStream stream, String encoding) {
        // Here the String comes second, so the call resolves to the overload that takes the
        // encoding last.
        return impl.xmlInputFactory_createXMLStreamReader_inputStream_impl(instance, stream, encoding);
    }

    /**
     * Reader arguments go to the reader variants, so an implementation can treat character input
     * apart from byte input.
     */
    @InvokeHookFor(method = "javax/xml/stream/XMLInputFactory.createXMLStreamReader(Ljava/io/Reader;)Ljavax/xml/stream/XMLStreamReader;")
    public static Object xmlInputFactory_createXMLStreamReader(Object instance, Reader reader) {
        return impl.xmlInputFactory_createXMLStreamReader_reader_impl(instance, reader);
    }

    @InvokeHookFor(method = "javax/xml/stream/XMLInputFactory.createXMLStreamReader(Ljava/lang/String;Ljava/io/Reader;)Ljavax/xml/stream/XMLStreamReader;")
    public static Object xmlInputFactory_createXMLStreamReader(Object instance, String systemId, Reader reader) {
        return impl.xmlInputFactory_createXMLStreamReader_reader_impl(instance, systemId, reader);
    }
}
