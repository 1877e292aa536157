package valvirel.core.tainting;

import valvirel.core.servlet.ServletServiceEvent;
import valvirel.core.servlet.TaintDataFactory;

/**
 * A class to track tainting of data received from a particular TaintSource.
 */
public class Tainter {

  public Tainter(TaintSource taintSource) {
    this.taintSource = taintSource;
  }

  public TaintSource getSource() {
    return taintSource;
  }

  /**
   * Taints a string.
   *
   * @return The string that needs to be assigned to the original variable.
   */
  public String setTainted(String string) {
    // The same checks run again inside taintString, so calling taintString directly is guarded in
    // the same way.
    if (isTaintingEnableForTaintSource() && !skipTainting(string)) {
      return taintString(string);
    } else {
      return string;
    }
  }

  public String taintString(String string) {
    if(isTaintingEnableForTaintSource() && !skipTainting(string)) {
        // The taint description is taken from the current servlet thread event. With no event, it
        // falls back to the unavailable description.
        return TaintBackend.newTaintedString(string,
            new TaintData(
                taintSource,
                TaintDescription.fromServletThreadEvent(ServletServiceEvent.getCurrentEvent())));
      } else {
        return string;
      }
  }

  public Object setTainted(Object parameter) {
    // Objects that are neither String nor String[] are returned unchanged. The source-enabled
    // check happens later, inside setTainted(String).
    if (parameter == null || !isTaintingEnabled()) {
      return parameter;
    } else if(parameter instanceof String) {
      return setTainted((String) parameter);
    } else if(parameter instanceof String[]) {
      String[] stringArray = (String[]) parameter;
      for(int i = 0; i<stringArray.length; i++) {
        // The array is changed in place, so the caller's array ends up holding the tainted
        // strings.
        stringArray[i] = setTainted(stringArray[i]);
      }
    }
    return parameter;
  }

  public boolean isStringTainted(String string) {
    return TaintBackend.isTainted(string);
  }

  public boolean isTaintingEnabled() {
    return TaintBackend.isTaintingEnabled();
  }

  /**
   * Adds taint data for the current servlet request to the parameter.
   */
  public String taintParameter(String parameter) {
    if (isTaintingEnableForTaintSource() && !skipTainting(parameter)) {
      // Unlike taintString, this uses TaintDataFactory data for the current request and ignores
      // this Tainter's TaintSource.
      return TaintBackend.newTaintedString(parameter, TaintDataFactory.createTaintDataForCurrentServletRequest());
    } else {
      return parameter;
    }
  }

  /**
   * Adds taint data for the current servlet request to the whole buffer.
   */
  public StringBuffer taintParameter(StringBuffer parameter) {
    if (isTaintingEnableForTaintSource() && !skipTainting(parameter)) {
      // The whole buffer is marked in place, from index 0 up to its current length.
      TaintBackend.setTainted(parameter,0, parameter.length(), TaintDataFactory.createTaintDataForCurrentServletRequest());
    }
    return parameter;
  }

  public String[] taintParameters(String[] parameters) {
    if (!isTaintingEnabled()) {
      return parameters;
    }

    if (parameters != null) {
      for (int i = 0; i < parameters.length; ++i) {
        // Null elements are left as null, because skipTainting skips null.
        parameters[i] = taintParameter(parameters[i]);
      }
    }
    return parameters;
  }

  /**
   * Determines whether we should taint data from this TaintSource.
   */
  private boolean isTaintingEnableForTaintSource() {
    return TaintBackend.isTaintingEnabled() && TaintBackend.isTaintSourceEnabled(taintSource);
  }

  /**
   * Returns TRUE if the data should not be tainted.
   *
   * Data is skipped if it is null, or if it is already tainted and
   * debugging is not enabled.
   */
  private boolean skipTainting(String string){
    // When debugging is on, strings that are already tainted are tainted again, which replaces
    // their taint data.
    return string == null ||  (isStringTainted(string) && ! TaintDebugger.isDebuggingEnabled());
  }

  /**
   * Returns TRUE if the data should not be tainted.
   *
   * Data is skipped if it is null, or if it is already tainted and
   * debugging is not enabled.
   */
  private boolean skipTainting(StringBuffer string){
    return string == null || (TaintBackend.isTainted(string) && ! TaintDebugger.isDebuggingEnabled());
  }

  private final TaintSource taintSource;
}
