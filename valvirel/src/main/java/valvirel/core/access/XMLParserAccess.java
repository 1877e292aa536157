package valvirel.core.access;

import java.io.InputStream;
import java.io.Reader;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;

import valvirel.core.env.KeepClassMember;
import valvirel.core.utils.UnsafeUtils;

/**
 * This class holds the {@link XMLInputFactory} reader factories that the XML parser trampoline
 * replaces. Agent classes are not instrumented, so calls made here reach the original factory
 * methods. An XMLStreamException reaches the caller unwrapped, though it is not declared.
 */
@SuppressWarnings("UnusedDeclaration")
public class XMLParserAccess extends Access {

  /**
   * Holds the single instance passed to install; get returns null until install has run.
   */
  @KeepClassMember
  private static XMLParserAccess access;

  /**
   * The new instance is stored only after checkInstall returns normally.
   */
  public static void install(XMLParserAccess access) {
    Access.checkInstall(XMLParserAccess.access, access);
    XMLParserAccess.access = access;
  }

  public static XMLParserAccess get() {
    return access;
  }

  /**
   * Each argument is cast before the call, so a factory or stream of another type fails with
   * ClassCastException and the factory is never reached.
   */
  public Object xmlInputFactory_createXMLStreamReader_inputStream(Object factory, Object stream) {
    try {
      return ((XMLInputFactory) factory).createXMLStreamReader((InputStream) stream);
    } catch (XMLStreamException e) {
      // The leading throw lets the catch block end without a return value; the XMLStreamException
      // itself is rethrown unchanged.
      throw UnsafeUtils.throwException(e);
    }
  }

  public Object xmlInputFactory_createXMLStreamReader_inputStream(Object factory, String systemId, Object stream) {
    try {
      return ((XMLInputFactory) factory).createXMLStreamReader(systemId, (InputStream) stream);
    } catch (XMLStreamException e) {
      throw UnsafeUtils.throwException(e);
    }
  }

  public Object xmlInputFactory_createXMLStreamReader_inputStream(Object factory, Object stream, String encoding) {
    try {
      return ((XMLInputFactory) factory).createXMLStreamReader((InputStream) stream, encoding);
    } catch (XMLStreamException e) {
      throw UnsafeUtils.throwException(e);
    }
  }

  public Object xmlInputFactory_createXMLStreamReader_reader(Object factory, Object reader) {
    try {
      return ((XMLInputFactory) factory).createXMLStreamReader((Reader) reader);
    } catch (XMLStreamException e) {
      throw UnsafeUtils.throwException(e);
    }
  }

  public Object xmlInputFactory_createXMLStreamReader_reader(Object factory, String systemId, Object reader) {
    try {
      return ((XMLInputFactory) factory).createXMLStreamReader(systemId, (Reader) reader);
    } catch (XMLStreamException e) {
      throw UnsafeUtils.throwException(e);
    }
  }

  /**
   * XMLInputFactory has no reader overload taking an encoding: the characters of a Reader are
   * already decoded, so the encoding is not used.
   */
  public Object xmlInputFactory_createXMLStreamReader_reader(Object factory, Object reader, String encoding) {
    try {
      return ((XMLInputFactory) factory).createXMLStreamReader((Reader) reader);
    } catch (XMLStreamException e) {
      throw UnsafeUtils.throwException(e);
    }
  }
}
