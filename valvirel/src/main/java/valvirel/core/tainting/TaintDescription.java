package valvirel.core.tainting;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import valvirel.core.cache.ThreadEvent;
import valvirel.core.servlet.ServletServiceEvent;

/**
 * Metadata about a taint event, exposed as a set of extensions.
 */
public abstract class TaintDescription {
  /**
   * The TaintDescription that is assigned whenever taint-tracking is disabled.
   */
  public static final TaintDescription DISABLED_DESCRIPTION = TaintDescription.fromLabel("Request metadata is disabled");

  /**
   * The TaintDescription that is assigned whenever the sources that
   * create taint cannot be determined.
   */
  public static final TaintDescription UNAVAILABLE_REQUEST_DESCIPTION = TaintDescription.fromLabel("Request metadata is unavailable");


  /**
   * Creates a TaintDescription from a String label. This label is returned
   * as the "taintData" extension.
   */
  public static TaintDescription fromLabel(String taintDescription) {
    return new TaintDescriptionFromLabel(taintDescription);
  }

  /**
   * Returns the shared unavailable description when there is no current event, so callers never
   * get a per-request object in that case.
   */
  public static TaintDescription fromServletThreadEvent(ThreadEvent currentEvent) {
    if(currentEvent == null) {
      return UNAVAILABLE_REQUEST_DESCIPTION;
    }
    // The request fields are read from ServletServiceEvent at construction, so the description
    // holds the values from that moment and does not reflect later changes.
    return new TaintDescriptionOfServletRequest();
  }

  /**
   * Neither argument is checked for null, unlike fromLabel; the values go into the map exactly as
   * passed.
   */
  public static TaintDescription fromKeyValuePair(String ext, String taintDescription) {
    return new TaintDescriptionFromKeyValuePair(ext, taintDescription);
  }
  /**
   * Returns the extensions that should be present in the event.
   */
  public abstract Map<String,String> getExtensions();

  /**
   * A description made of a single label.
   */
  private static class TaintDescriptionFromLabel
      extends TaintDescription
  {
    private TaintDescriptionFromLabel(String taintDescription) {
      // A null label becomes the empty string, so the "taintData" extension always has a non-null
      // value.
      this.taintDescription =  taintDescription == null ? "" : taintDescription;
    }

    private final String taintDescription;

    @Override
    public Map<String, String> getExtensions() {
      // The singleton map cannot be modified, so callers cannot change a shared description such
      // as DISABLED_DESCRIPTION.
      return Collections.singletonMap("taintData", taintDescription);
    }
  }


  /**
   * A description built from the metadata of the current servlet request.
   */
  private static class TaintDescriptionOfServletRequest
      extends TaintDescription
  {
    /**
     * Each extension is added only when its value is non-null, so the map can hold anywhere from
     * zero to six entries.
     */
    private TaintDescriptionOfServletRequest() {
      String httpRequestURI = ServletServiceEvent.getHttpRequestURI();
      if (httpRequestURI != null)
        result.put("httpRequestUri", httpRequestURI);
      String currentHttpRequestURI = ServletServiceEvent.getCurrentHttpRequestURI();
      if (currentHttpRequestURI != null)
        result.put("internalHttpRequestUri", currentHttpRequestURI);
      String currentHttpSessionID = ServletServiceEvent.getCurrentHttpSessionID();
      if (currentHttpSessionID != null)
        result.put("httpSessionId", currentHttpSessionID);
      String currentRequestRemoteUser = ServletServiceEvent.getCurrentRequestRemoteUser();
      if (currentRequestRemoteUser != null)
        result.put("httpRemoteUser", currentRequestRemoteUser);
      String httpCookiesCsv = ServletServiceEvent.getHttpCookiesCsv();
      if (httpCookiesCsv != null)
        result.put("httpCookies", httpCookiesCsv);
      String currentRequestRemoteIpAddress = ServletServiceEvent.getCurrentRequestRemoteIpAddress();
      if (currentRequestRemoteIpAddress != null)
        result.put("remoteIpAddress", currentRequestRemoteIpAddress);
    }

    /**
     * The initial capacity of 6 matches the number of extensions that can be added.
     */
    private final HashMap<String,String> result = new HashMap<String, String>(6);

    @Override
    public Map<String, String> getExtensions() {
      // This returns the internal map itself and not a copy, so a caller that changes it changes
      // this description too.
      return result;
    }
  }



  /**
   * A description made of a single extension name and value.
   */
  private static class TaintDescriptionFromKeyValuePair
      extends TaintDescription
  {
    private final String extensionName;
    private final String extensionValue;

    public TaintDescriptionFromKeyValuePair(String ext, String taintDescription) {
      this.extensionName = ext;
      this.extensionValue = taintDescription;
    }

    @Override
    public Map<String, String> getExtensions() {
      // A null name or value is stored in the singleton map as given.
      return Collections.singletonMap(extensionName, extensionValue);
    }
  }
}
