package valvirel.core.utils;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import valvirel.core.config.LogCategory;
import valvirel.core.config.VMLog;

public class HttpUtils {
  private static final String MULTIPART = "multipart/" ;

  /**
   * Checks if an http request contains multipart content
   *
   * @param method the request method
   * @param contentType the content-type header value
   * @return true if the method is POST and the content-type starts with "multipart/"
   */
  public static final boolean isMultipartContent(String method, String contentType) {
    if(method != null && contentType != null && "POST".equalsIgnoreCase(method)){
      // Matching ignores case, so "Multipart/Form-Data" counts as multipart.
      return contentType.toLowerCase().startsWith(MULTIPART) ? true : false ;
    }
    return false;
  }

  /**
   * Parses an url query string into a key->Collection<values> map
   * @param query the query string
   * @return a map or null in case string is null or empty or parsing fails for any reason
   */
  public static Map<String, List<String>> getParameters(String query) {
    if (query == null || query.length() == 0) return null;
    Map<String, List<String>> map = new HashMap<String, List<String>>();
    try {
      for (String param: query.split("&")) {
        int p = param.indexOf("=");
        // A parameter with no '=' or with '=' first is kept whole as an undecoded key, so "=x"
        // becomes key "=x".
        String key = p > 0 ? URLDecoder.decode(param.substring(0, p), "UTF-8") : param;
        // Repeated keys collect every value in order, so "a=1&a=2" gives a -> [1, 2].
        if (!map.containsKey(key)) map.put(key, new ArrayList<String>());
        // A missing value, as in "a=", is stored as an empty string.
        String val = p > 0 && param.length() > p + 1 ? URLDecoder.decode(param.substring(p + 1), "UTF-8") : "";
        map.get(key).add(val);
      }
    } catch (Throwable t) {
      VMLog.debugWithTrace(LogCategory.HTTP, t) ;
      map = null;
    }
    return map;
  }
}
