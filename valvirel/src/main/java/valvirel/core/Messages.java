/*
 * Holds the agent's user-facing texts: fixed strings as constants, and variable ones as static
 * builders that splice arguments into fixed wording. They are grouped by topic in nested classes
 * for protection, HTTP redirects, sanitization, XML entity checks and rule validation. Every
 * constant here is a compile-time constant expression, so javac copies its value into each class
 * that reads it; after editing a text, recompile those readers too. Builders use string
 * concatenation, so a null argument appears as the word "null" instead of failing.
 */
package valvirel.core;

import renlera.api.ArmrString;

public final class Messages {

  /**
   * Private because the class only holds static members and is never instantiated.
   */
  private Messages() {
  }

  /**
   * Package-private, unlike the other constants, so only classes in valvirel.core can read it.
   */
  static final String OPTIONS_TABLE_PREFIX = "AAMS";

  public static final String AGENT_NAME = "AAMS Agent";
  public static final String PLEASE_CONTACT = "Please contact the Bluefield Support team for assistance.";
  /**
   * Built by concatenation with PLEASE_CONTACT, so editing that sentence changes this message as
   * well.
   */
  public static final String JVM_DEFECT = "This Java VM is affected by a significant defect. "
          + PLEASE_CONTACT;
  public static final String RULES_AUTORELOAD_NOT_SUPPORTED =
      "Property \"oceanic.rules.autoreload=true\" is not supported in this configuration.";
  public static final String ERROR_INITIALIZING_COMPILER =
      "Unexpected error while initializing agent compiler. Agent compiler may not be available.";
  public static final String SYSTEM_COMPILER_NOT_FOUND =
      "System compiler not found. Using agent compiler.";
  public static final String COMPILER_RECOMENDATION =
      "Using system compiler. Agent compiler is recommended.";
  public static final String SUPPORT_BUT_DYNATRACE_NOT_DETECTED =
      "Property \"oceanic.SupportDynatrace=true\" but Dynatrace Agent is not detected.";
  public static final String ERROR_PARSING_LOG_PROPERTIES =
          "Error occurred while parsing log properties";
  /**
   * Composed from AGENT_NAME and PLEASE_CONTACT. It begins "AAMS Agent failed to verify the
   * current JVM configuration, " and ends with the contact sentence.
   */
  public static final String MODULE_SUPPORT_FAILURE =
      AGENT_NAME +" failed to verify the current JVM configuration, "
          + PLEASE_CONTACT;
  public static final String ELEVATE_JDK6_FAILURE =
      "invalid call, Elevate Agent is not supported on Java6 or lower";

  /**
   * For example, "1.5" yields: Unsupported Java version "1.5". followed by the contact sentence.
   */
  public static String unsupportedJavaVersion(final String javaVersion) {
    return "Unsupported Java version \"" + javaVersion + "\". " + PLEASE_CONTACT;
  }

  public static String invalidEnvironmentFlag(final String flag) {
    return "Invalid agent environment \"" + flag + "\".";
  }

  public static String invalidModule(final String message) {
    return "Invalid module \"" + message + "\" for property \"" + "oceanic.DisableModules" + ".";
  }

  /**
   * For example, ("Java", "21") yields "Java version 21 is unsupported by ARMR Engine. ARMR
   * compilation is DISABLED."
   */
  public static String unsupportedByArmr(final String name, final String version) {
    return name + " version " + version + " is unsupported by ARMR Engine. "
        + "ARMR compilation is DISABLED.";
  }

  public static String loggingPropertiesAreInvalid(final String properties) {
    return "Security events logging properties are invalid: " + properties;
  }

  public static String loggingXMLConfigInvalid(final String message) {
      return "LogFile Properties file contains invalid entries. No properties loaded: " + message;
  }

  public static String allocUtf16StringsIsNotSupported(final String property) {
    return "Property \"oceanic.AllocUTF16Strings=true\" is not supported. Unknown field \"" + property + "\".";
  }

  /**
   * The quoted file name is followed by the property name oceanic.rules.local, so the message
   * shows which setting points at the missing file.
   */
  public static String localRulesFileInvalid(final String fileName) {
    return Messages.AGENT_NAME + " rules file \"" + fileName
        + "\" defined in property \"" + "oceanic.rules.local"
        + "\" does not exist or is inaccessible. No security rules were loaded.";
  }

  /**
   * The '=' is a char appended to a String, so it joins as the character and not its numeric code.
   * For example, ("x", "1") gives "Unrecognized AAMS Agent flag: x=1".
   */
  public static String unrecognizedObnonexFlag(final String flagName, final String flagValue) {
    return "Unrecognized " + Messages.AGENT_NAME + " flag: " + flagName + '=' + flagValue;
  }

  public static String deprecatedObnonexFlag(final String flagName, final String flagValue) {
    return "Deprecated " + Messages.AGENT_NAME + " flag: " + flagName + '=' + flagValue;
  }

  public static final class Protect {

    public static final String ACCESS_DENIED = "Access denied to the resource";
    public static final String CSRF_SAME_ORIGIN_MISMATCH = "Source origin does not match target origin";
    public static final String CSRF_SAME_ORIGIN_MISSING_SOURCE = "Missing source origin";
  }

  public static final class Http {

    public static String openRedirectTo(final String target) {
      return "redirect to " + target;
    }
  }

  public static class Sanitization {

    public static final String DEFAULT_SANITIZATION_MESSAGE = "A payload has been classified as malicious";
    public static final String UNDETERMINED_MESSAGE = "A payload could not be classified";
  }

  /**
   * Builders for XML entity findings. Counts arrive as long values while configured limits arrive
   * as strings, so each limit is printed in the form it was supplied.
   */
  public static class Xxe {

    public static String xmlIsUsingExternalSource(String uri) {
      return "The XML is using an external source: " + uri;
    }
    public static String xmlHasCircularReference(String references) {
      return "The XML has a circular reference: '" + references + "'";
    }

    /**
     * For example, ("a", 12, "10") yields "The XML entity 'a' is referenced: 12 time(s) in the XML
     * DTD. The rule is configured with a reference limit of: 10".
     */
    public static String referenceLimit(final String entityName, final long referenceCount, final String referenceLimit) {
      return "The XML entity '" + entityName + "' is referenced: " + referenceCount + " time(s) in the XML DTD."
              + " The rule is configured with a reference limit of: " + referenceLimit;
    }
    /**
     * Here the count is the length of the entity's expanded text, not a number of references. For
     * example, ("b", 5000, "1000") reports a string of length 5000 against a limit of 1000.
     */
    public static String referenceExpansionLimit(final String entityName, final long expansionReferenceCount, final String expansionReferenceLimit) {
      return "The XML entity '" + entityName + "' expands to a string of length: " + expansionReferenceCount
              + ". The rule is configured with an expansion limit of: " + expansionReferenceLimit;
    }
    public static String bodyReferenceLimit(final long referenceCount, final String referenceLimit) {
      return "The XML body is using entity references '" + referenceCount + " time(s)."
              + " The rule is configured with a reference limit of: " + referenceLimit;
    }
  }

  /**
   * Texts for rejected rule configurations. Every duplicate message, constant or built, starts
   * with the shared prefix "Rule duplicate, ", so all of them can be found by that prefix.
   */
  public static class RulesValidation {

    /**
     * Private, yet it feeds the public constants below at compile time, so their values carry the
     * prefix without exposing the field itself.
     */
    private static final String RULE_DUPLICATE_MSG_PREFIX = "Rule duplicate, ";

    public static final String DUPLICATE_OPEN_REDIRECT_RULE = RULE_DUPLICATE_MSG_PREFIX +
        "only one Redirect rule is allowed";
    public static final String DUPLICATE_TCP_TO_SSL_RULE = RULE_DUPLICATE_MSG_PREFIX +
        "only one socket tcptossl rule is allowed to be defined.";
    public static final String DUPLICATE_MARSHAL_RULE = RULE_DUPLICATE_MSG_PREFIX +
        "attempted to add another Marshal rule with an action of protect/detect";
    public static final String DUPLICATE_MARSHAL_ALLOW_RULE = RULE_DUPLICATE_MSG_PREFIX +
        "attempted to add another Marshal rule with an action of allow";

    public static final String MISCONFIGURED_MARSHAL_RULE = "Rule misconfiguration, do not add 'uri' configuration to Marshal rule with an action of protect/detect";
    public static final String INCOMPLETE_XXE_ALLOW_RULE = "Rule misconfiguration, rule should define at least one 'uri' which is allowed";
    public static final String MISCONFIGURED_LIMITS_MARSHAL_RULE = "Rule misconfiguration, do not add 'reference-limit' or 'reference-expansion-limit' configuration to Marshal rule with an action of allow";
    public static final String DUPLICATE_HTTP_SESSION = RULE_DUPLICATE_MSG_PREFIX +
        "only one http-session rule is allowed";
    public static final String DUPLICATE_HTTP_CSRF = RULE_DUPLICATE_MSG_PREFIX +
        "attempt to add an HTTP CSRF source origin validation rule";
    public static final String DUPLICATE_HTTP_CSRF_STP = RULE_DUPLICATE_MSG_PREFIX +
        "only one http rule configuring CSRF STP is allowed";

    public static final String DUPLICATE_SANITIZATION_RULE = RULE_DUPLICATE_MSG_PREFIX +
        "attempt to add second Sanitization rule";
    public static final String DUPLICATE_SQLI_RULE = RULE_DUPLICATE_MSG_PREFIX +
        "duplicate failed-attempt or successful-attempt rule detected";


    /**
     * Unlike DUPLICATE_OPEN_REDIRECT_RULE, this variant names the host the duplicate applies to,
     * for example "example.org".
     */
    public static String duplicateOpenRedirectRule(String host) {
      return RULE_DUPLICATE_MSG_PREFIX + "only one Redirect rule for host '" + host + "' is allowed";
    }

    public static String httpCsrfInvalidHost(String host) {
      return "invalid host in the HTTP CSRF source origin validation rule: " + host;
    }

    public static String httpCsrfInvalidPath(String path) {
      return "invalid path in the HTTP CSRF Same Origin validation rule: " + path;
    }

    public static String duplicatePathTraversal(String operation) {
      return RULE_DUPLICATE_MSG_PREFIX + "only one '" + operation + "' PathTraversal rule is allowed";
    }

    /**
     * The attack vector is joined through its toString(), so the text shown depends on
     * ArmrString's string form.
     */
    public static String duplicateInjectionRule(ArmrString attackVector, String resourceName) {
      return RULE_DUPLICATE_MSG_PREFIX + "HTTP injection rule (" + attackVector + ") with URI: " + resourceName;
    }

    public static String duplicateHeaderRule(String name) {
      return RULE_DUPLICATE_MSG_PREFIX + "only one HEADER rule is allowed for the header name: '" + name + "'";
    }

    /**
     * The second argument names where the same path was defined before, and it is appended after
     * the parameter.
     */
    public static String duplicateXssHtmlRule(String parameter, String currentXSSHTMLParameter_Path) {
      return RULE_DUPLICATE_MSG_PREFIX + "only one XSS rule is allowed with the parameter: " + parameter + ". The same path was already defined in " + currentXSSHTMLParameter_Path;
    }

    public static String duplicateDeserialRule(String methodName) {
      return RULE_DUPLICATE_MSG_PREFIX + "only one Deserial rule is allowed with the parameter: " + methodName;
    }

    public static String duplicateDnsLookupRule(String methodBodySignature) {
      return RULE_DUPLICATE_MSG_PREFIX + "duplicated parameter: '" + methodBodySignature + "'";
    }

    /**
     * Takes a boxed Integer, so a null port prints as "(null)". Port 443 gives "...same port
     * number (443) is allowed to be defined."
     */
    public static String duplicateTlsUpgrade(Integer port) {
      return RULE_DUPLICATE_MSG_PREFIX + "Only one TLS upgrade rule with the same port number (" + port + ") is allowed to be defined.";
    }
  }
}
