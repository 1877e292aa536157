/*
 * Keeps the SQL injection rules of one rule set: at most one rule that reacts to successful
 * injection attempts and one that reacts to failed attempts, where a single rule may fill both
 * roles. addRule validates each incoming rule and refuses one whose attempt kind overlaps a rule
 * already held. commit then links the held rules, collects their taint sources and the vendor's
 * syntax verifier, builds the SQLIBackend and enables tainting for those sources. clear undoes
 * this by unlinking the rules and disabling tainting. The log methods report detected attempts
 * against whichever rule covers that kind.
 */
package valvirel.core.armr.sqli;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrNamedValue;
import renlera.api.core.ArmrNamedValueIterator;
import renlera.api.core.ArmrRuleType;
import renlera.api.sql.ArmrSql;

import java.util.EnumMap;

import valvirel.core.armr.ArmrLogger;
import valvirel.core.armr.ArmrRuleReader;
import valvirel.core.armr.ArmrTaintedRuleStorage;
import valvirel.core.env.Environment;
import valvirel.core.jaf.sql.DatabaseVendor;
import valvirel.core.jaf.sql.SQLIBackend;
import valvirel.core.jaf.sql.SQLSyntaxVerifier;
import valvirel.core.jaf.sql.TaintedParamInfo;
import valvirel.core.logging.CefEvent;
import valvirel.core.logging.CefEventLimits;
import valvirel.core.logging.CefSeverity;
import valvirel.core.logging.ExtensionContainer;
import valvirel.core.tainting.TaintBackend;
import valvirel.core.utils.ObjectsUtils;

public class SqlRuleStorage extends ArmrTaintedRuleStorage<ArmrSql>
{
  /**
   * The only configuration parameter isValid accepts on the injection directive, and it is
   * accepted only on a rule that flags successful attempts.
   */
  public static final String PERMIT = "permit";
  
  /**
   * Built by commit from the vendor-to-verifier map; it stays null until a commit keeps at least
   * one rule, and clear does not reset it.
   */
  private SQLIBackend sqliBackend;

  /**
   * Set by processRule, together with configuredVendor, from a successful-attempt rule whose
   * vendor is recognised; read by commit and reset by clear.
   */
  private SQLSyntaxVerifier<?> configuredVerifier;

  private DatabaseVendor configuredVendor;
  
  /**
   * May hold the same object as failedAttemptRule when one rule flags both kinds; commit and clear
   * compare the two by reference so that such a rule is handled once.
   */
  private ArmrSql successfulAttemptRule;
  private ArmrSql failedAttemptRule;

  public SqlRuleStorage(ArmrLogger logger)
  {
    super(logger);
  }

  public SQLIBackend getBackend()
  {
    return sqliBackend;
  }

  /**
   * True when both rules flag failed attempts, or both flag successful attempts. For example, a
   * held rule flagging both kinds overlaps a new failed-only rule, so the new rule is refused.
   */
  private static boolean hasSameInjectionType(ArmrSql rule, ArmrSql rule2)
  {
    return (rule.getSqlInjectionType().onFailedAttempt() == ArmrBoolean.TRUE &&
              rule2.getSqlInjectionType().onFailedAttempt() == ArmrBoolean.TRUE) ||
              (rule.getSqlInjectionType().onSuccessfulAttempt() == ArmrBoolean.TRUE &&
                rule2.getSqlInjectionType().onSuccessfulAttempt() == ArmrBoolean.TRUE);
  }

  /**
   * A rule that reacts only to failed attempts must name the vendor "any"; any other vendor name
   * makes this true.
   */
  private static boolean hasIncompatibleVendor(ArmrSql rule)
  {
    return rule.getSqlInjectionType().onSuccessfulAttempt() == ArmrBoolean.FALSE &&
              rule.getSqlInjectionType().onFailedAttempt() == ArmrBoolean.TRUE &&
              !"any".equals(rule.getVendor().getName().toString());
  }

  @Override
  public boolean addRule(ArmrSql rule)
  {
    if (!isValid(rule))
      return false;

    // Each slot is checked on its own, and an empty slot is always compatible, so the first rule
    // of each kind is accepted.
    if (!areRulesCompatible(successfulAttemptRule, rule) || !areRulesCompatible(failedAttemptRule, rule))
    {
      logger.logRuleLinkFailure(rule,
        "Rule duplicate, duplicate failed-attempt or successful-attempt rule detected", CefSeverity.LOW);
      return false;
    }

    // A rule flagging both kinds is stored in both slots, which is how the two fields come to
    // share one object.
    if (rule.getSqlInjectionType().onSuccessfulAttempt() == ArmrBoolean.TRUE)
      successfulAttemptRule = rule;

    if (rule.getSqlInjectionType().onFailedAttempt() == ArmrBoolean.TRUE)
      failedAttemptRule = rule;

    return true;
  }

  
  private boolean areRulesCompatible(ArmrSql source, ArmrSql rule)
  {
    return source == null || !hasSameInjectionType(source, rule);
  }

  /**
   * Valid cases:
   * onSuccess:: permit - any vendor (vendor specified in the successful attempt case)
   * onFailure - any vendor (vendor specified in the successful attempt case)
   */
  private boolean isValid(ArmrSql rule)
  {
    if (hasIncompatibleVendor(rule))
    {
      logger.logRuleLinkFailure(rule, "vendor \"" + rule.getVendor().getName() + "\" is not supported for failed-attempt configuration",
        CefSeverity.LOW);
      return false;
    }

    // Every configuration entry must be named permit, and permit is allowed only when the rule
    // flags successful attempts; the first entry that breaks either rule ends validation with a
    // logged failure.
    for (ArmrNamedValueIterator nvi = rule.getSqlInjectionType().getConfigurationIterator(); nvi.hasNext() == ArmrBoolean.TRUE;)
    {
      ArmrNamedValue nv = nvi.next();
      if (!PERMIT.equals(nv.getName().toString()))
      {
        logger.logRuleLinkFailure(rule, "unsupported parameter to the \"injection\" directive - " + nv, CefSeverity.LOW);
        return false;
      }
      if (rule.getSqlInjectionType().onSuccessfulAttempt() == ArmrBoolean.FALSE)
      {
        logger.logRuleLinkFailure(rule, "permit paremeter is only supported in a \"successful-attempt\" injection case",
          CefSeverity.LOW);
        return false;
      }
    }
    return true;
  }


  @Override
  public boolean isEmpty()
  {
    return successfulAttemptRule == null && failedAttemptRule == null;
  }

  @Override
  public ArmrRuleType getRuleType()
  {
    return ArmrRuleType.SQL;
  }

  @Override
  public void clear()
  {
    // When one rule fills both slots, it is unlinked and unloaded once rather than twice.
    if (successfulAttemptRule != failedAttemptRule)
    {
      logRuleCleared(successfulAttemptRule);
      logRuleCleared(failedAttemptRule);
    }
    else
      logRuleCleared(successfulAttemptRule);

    successfulAttemptRule = null;
    failedAttemptRule = null;
    configuredVendor = null;
    configuredVerifier = null;
    
    // Tainting is switched off for the sources enabled at commit before the set is emptied, so a
    // later commit starts from no sources.
    Environment.getEnvironment().setTaintingDisabled(configuredTaintSources);
    configuredTaintSources.clear();
  }

  private void logRuleCleared(ArmrSql rule)
  {
    if (rule == null)
      return;

    logger.logRuleUnlink(rule);
    CefEventLimits.clear(rule);
    logger.logRuleUnload(rule);
  }


  @Override
  public boolean equals(Object o)
  {
    if (this == o)
      return true;
    if (!(o instanceof SqlRuleStorage))
      return false;

    final SqlRuleStorage that = (SqlRuleStorage) o;
    // Equality and hashCode look only at the two held rules, not at the backend or the configured
    // vendor.
    return ObjectsUtils.equals(this.successfulAttemptRule, that.successfulAttemptRule) &&
      ObjectsUtils.equals(this.failedAttemptRule, that.failedAttemptRule);
  }

  @Override
  public int hashCode()
  {
    return ObjectsUtils.hash(successfulAttemptRule, failedAttemptRule);
  }


  @Override
  public boolean commit()
  {
    // Distinct rules are linked one by one, and each is dropped if linking fails. A shared rule is
    // linked once, so its link is logged and its taint sources are added only once, and both slots
    // get the same outcome.
    if (successfulAttemptRule != failedAttemptRule)
    {
      successfulAttemptRule = processRule(successfulAttemptRule) ? successfulAttemptRule : null; 
      failedAttemptRule = processRule(failedAttemptRule) ? failedAttemptRule : null;
    }
    else
    {
      successfulAttemptRule = processRule(successfulAttemptRule) ? successfulAttemptRule : null;
      failedAttemptRule = successfulAttemptRule;
    }
    
    // With both rules dropped, no backend is built and tainting is not enabled.
    if (isEmpty())
      return false;

    // The map has at most one entry, the vendor from the last successful-attempt rule processed;
    // without such a rule the backend gets an empty map.
    EnumMap<DatabaseVendor, SQLSyntaxVerifier<?>> em = new EnumMap<DatabaseVendor, SQLSyntaxVerifier<?>>(DatabaseVendor.class);
    if (configuredVendor != null)
      em.put(configuredVendor, configuredVerifier);

    sqliBackend = new SQLIBackend(em, this);

    Environment.getEnvironment().setTaintingEnabled(configuredTaintSources);
    
    return true;
  }
  

  private boolean processRule(ArmrSql rule)
  {
    if (rule == null)
      return false;
    
    String[] options = ArmrRuleReader.toStringArray(rule.getVendor().getOptions());
    DatabaseVendor vendor = DatabaseVendor.fromParameter(rule.getVendor().getName().toString());
    try
    {
      // Only a successful-attempt rule whose vendor fromParameter recognises sets the verifier; a
      // failed-only rule contributes just its taint sources.
      if (vendor != null && rule.getSqlInjectionType().onSuccessfulAttempt() == ArmrBoolean.TRUE)
      {
        configuredVendor = vendor;
        configuredVerifier = SQLSyntaxVerifier.SyntaxVerifierFactory.getSyntaxVerifier(vendor, options);
      }
      
      configuredTaintSources.addAll(ArmrRuleReader.createTaintSources(rule.getDataInputs()));
    }
    catch (IllegalArgumentException e)
    {
      // An IllegalArgumentException from building the verifier or the taint sources drops this
      // rule, which commit then clears from its slot.
      logger.logRuleLinkFailure(rule, e.getMessage(), CefSeverity.LOW);
      return false;
    }

    logger.logRuleLink(rule);
    return true;
  }


  /**
   * For example, error code 1064 gives "Error Code: 1064 in '...'", with the statement passed
   * through maskSensitiveInformation first.
   */
  private static String getAttemptLogMessage(String sql, int errorCode)
  {
    return "Error Code: " + errorCode + " in '" + TaintBackend.maskSensitiveInformation(sql) + "'";
  }

  
  public ArmrSql getSuccessfulAttemptRule()
  {
    return successfulAttemptRule;
  }

  public ArmrSql getFailedAttemptRule()
  {
    return failedAttemptRule;
  }

  
  /**
   * Does nothing without a successful-attempt rule; otherwise it logs the tainted parameter
   * against that rule and adds the database vendor as an extension.
   */
  public void logSuccessfulAttemptEvent(final TaintedParamInfo taintedParamInfo, final DatabaseVendor databaseVendor)
  {
    if (successfulAttemptRule == null)
      return;
    
    logEvent(successfulAttemptRule, taintedParamInfo.getTaintedParam(), new ExtensionContainer()
    {
      @Override
      public void writeTo(CefEvent event)
      {
        event.addExtension("databaseVendor", databaseVendor.toString());
      }
    },
      taintedParamInfo.getTaintData());
  }

  /**
   * Does nothing without a failed-attempt rule; the message carries the error code and the masked
   * SQL, and the taint data is looked up from the SQL string itself.
   */
  public void logFailedAttemptEvent(String sql, int errorCode)
  {
    if (failedAttemptRule == null)
      return;

    logEvent(failedAttemptRule, getAttemptLogMessage(sql, errorCode), TaintBackend.getTaintData(sql));
  }
}
