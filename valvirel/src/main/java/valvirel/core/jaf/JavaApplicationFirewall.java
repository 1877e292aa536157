/*
 * Builds the active rule policy from a local rules file and an optional rules directory, adding
 * every rule of their ARMR apps into one pending array of rule sets indexed by rule type.
 * initRules runs once and refreshRules runs afterwards; both are synchronized and follow the same
 * order: prepare ArmrRules, read the local file, read the directory, install the pending sets,
 * commit ArmrRules, log a summary. A parse failure logs an event, clears pending ArmrRules and is
 * rethrown, so that call's commit steps are skipped.
 */
package valvirel.core.jaf;

import renlera.api.ArmrBoolean;
import renlera.api.core.ArmrApp;
import renlera.api.core.ArmrRuleIterator;
import renlera.java.InvalidArmrAppException;
import renlera.java.InvalidArmrSyntaxError;
import renlera.java.parser.FileArmrAppReader;

import drlvm.unsafe.Inaccessible;

import java.io.File;
import java.util.Collection;
import java.util.Collections;

import valvirel.core.Messages;
import valvirel.core.armr.ArmrLogger;
import valvirel.core.armr.ArmrRules;
import valvirel.core.config.ConsoleLogger;
import valvirel.core.config.Flag;
import valvirel.core.env.Environment;
import valvirel.core.logging.CefEvent;
import valvirel.core.logging.CefEventType;
import valvirel.core.logging.CefSeverity;

@Inaccessible
public class JavaApplicationFirewall {
  
    /**
     * Set by loadArmrApps once any ArmrRules.addRule call returns true, reset before each load,
     * and read only to pick the summary message.
     */
    private boolean isRulesLoaded = false;
    private boolean isInitialized = false;

    private static final String DEFAULT_RULES_FILENAME = "rules.armr";
    
    private final File rulesFile;
    /**
     * True after the local file was readable at a load; onRulesFileDeleted warns only when it is
     * set, then clears it so a repeated deletion warns once.
     */
    private boolean rulesFileExisted;
    
    private final RulesDir rulesDir;

    private final Environment environment;

    /**
     * Volatile so getRulesReloadCounter sees increments made inside the synchronized load methods
     * from any thread.
     */
    private volatile int rulesReloadCounter = 0;
    /**
     * Slot i holds the pending set for the rule type whose ordinal is i; refreshRules replaces it
     * with a fresh array so earlier rules do not carry over.
     */
    private RuleSet[] pendingLegacyRuleSets = RuleSet.newRuleSetArray();

    private static final String NO_RULES_MESSAGE = "No ARMR policy is in effect";
    private static final String NEW_RULES_MESSAGE = "New ARMR policy has been applied";
	private final ArmrLogger logger;

    public File getRulesFile() {
        return rulesFile;
    }
    
    public RulesDir getRulesDir() {
        return rulesDir;
    }
    
    private boolean noRulesWereLoaded() {
      return !isRulesLoaded;
    }

    public JavaApplicationFirewall(Environment environment) {
        // createfromPath returns null when the directory flag is unset or fails validation, which
        // turns off directory loading here and directory watching in RulesUpdaterService.
        this(environment, resolveRulesFile(environment.getUserDir()), RulesDir.createfromPath(Flag.getValue("oceanic.rules.dir")));
    }

    JavaApplicationFirewall(Environment environment, File rulesFile, RulesDir rulesDir) {
        this.environment = environment;
        this.rulesFile = rulesFile;
        this.rulesDir = rulesDir;
        this.logger = new ArmrLogger();
    }
    
    /**
     * The flag value is used as given; with no flag and user directory D the result is
     * D/rules.armr.
     */
    private static File resolveRulesFile(File userDir) {
      String flagRulesFile = Flag.getValue("oceanic.rules.local");
      
      if(flagRulesFile != null) {
        return new File( flagRulesFile );
      }

      return new File(userDir, DEFAULT_RULES_FILENAME);
    }

	private static void logPolicySummary(String msg) {
		CefEvent ev = ArmrLogger.newEngineEvent(CefEventType.RELOAD_RULES, CefSeverity.LOW);
		ArmrLogger.outcomeSuccess(ev);
		ev.addExtension("msg", msg);
		ev.commit();
	}
    
    public synchronized void initRules() throws InvalidRuleException {

      // isInitialized is set before loading, so even a failed first load leaves later calls to use
      // refreshRules.
      if(isInitialized())
        throw new IllegalStateException("Rules can only be initialized once. Refresh rules instead.");
      isInitialized = true;

      ArmrRules.prepareForNewRules();
      onNewRulesFile();
      // Directory rules go into the same pending array after the local file's, so both sources
      // form one policy.
      refreshRulesFromRulesDir();
      commitLegacyRules();
      ArmrRules.commitRules(this);
      reportOnRulesPolicy();
    }

    protected synchronized void refreshRules( ) throws InvalidRuleException {

      if(!isInitialized())
        throw new IllegalStateException("Rules can only refreshed once they have been initialized.");

      ArmrRules.prepareForNewRules();
      pendingLegacyRuleSets = RuleSet.newRuleSetArray();
      isRulesLoaded = false;

      // A file that exists but cannot be read reaches onNewRulesFile, which returns without rules;
      // a missing file installs empty rule sets at once, before directory rules are committed.
      if (getRulesFile().exists()) {
        onNewRulesFile();
      }
      else {
        onRulesFileDeleted();
      }

      refreshRulesFromRulesDir();
      commitLegacyRules();
      ArmrRules.commitRules(this);
      reportOnRulesPolicy();
    }

    protected void reportOnRulesPolicy() {
		logPolicySummary(noRulesWereLoaded() ? NO_RULES_MESSAGE : NEW_RULES_MESSAGE);
    }

    private void onNewRulesFile() throws InvalidRuleException {

        // Early return skips the reload counter; the warning is only shown when the path came from
        // the user flag.
        if (!getRulesFile().canRead()) {
            if(isLocalRulesFilePathSpecifiedByUser())
                printWarningForInaccessibleRulesFile();
            
            return;
        }
        rulesFileExisted = true;
        isRulesLoaded = false;

        try {
          FileArmrAppReader fileAppReader = new FileArmrAppReader(Collections.singletonList(rulesFile));

          Collection<ArmrApp> apps = readArmrApps(fileAppReader);
          loadArmrApps(pendingLegacyRuleSets, apps);
        } catch (InvalidRuleException e) {
          // pendingLegacyRuleSets may already hold rules added before the failure, but the rethrow
          // keeps them from being committed in this call.
          logObnonexInternalError();
          ArmrRules.clearPendingRules();
          throw e;
        }
        finally {
          // Runs on success and on failure, so each read attempt of a readable file counts.
          rulesReloadCounter++;
        }

    }

    private void refreshRulesFromRulesDir() throws InvalidRuleException {
      if (rulesDir != null) {
        try {

          FileArmrAppReader fileAppReader = new FileArmrAppReader(rulesDir.getArmrFiles());
          Collection<ArmrApp> apps = readArmrApps(fileAppReader);
          loadArmrApps(pendingLegacyRuleSets, apps);

        } catch (InvalidRuleException e) {
          logObnonexInternalError();
          ArmrRules.clearPendingRules();
          throw e;
        }

      }
    }

    private void logObnonexInternalError() {
      logger.logEngineEvent(CefEventType.RELOAD_RULES, CefSeverity.VERY_HIGH, "Unexpected exception while parsing rule app. Check Agent internal logging");
    }

    private void commitLegacyRules() {
      RuleSet.setNewRules(environment, pendingLegacyRuleSets);
    }
    
    protected boolean isLocalRulesFilePathSpecifiedByUser() {
        return Flag.isSpecifiedByUser("oceanic.rules.local");
    }

    private void onRulesFileDeleted() {
      RuleSet.setNewRules(environment, RuleSet.newRuleSetArray());
      isRulesLoaded = false;
      rulesReloadCounter++;
      if(rulesFileExisted)
          printWarningForInaccessibleRulesFile();
      rulesFileExisted = false;
  }
    
    protected void printWarningForInaccessibleRulesFile() {
        logWarningMessage(Messages.localRulesFileInvalid(rulesFile.getAbsolutePath()));
    }

    protected void logWarningMessage(String message) {
		ConsoleLogger.warning(message);
        logger.logEngineEvent(CefEventType.RELOAD_RULES, CefSeverity.LOW, message);
    }

    public int getRulesReloadCounter() {
        return rulesReloadCounter;
    }

    public boolean isInitialized() {
      return isInitialized;
    }

    /**
     * hasNext returns an ArmrBoolean, so it is compared with TRUE; the OR keeps the flag set, e.g.
     * addRule results false, true, false leave it true.
     */
    private void loadArmrApps(RuleSet[] rs, Collection<ArmrApp> apps) throws InvalidRuleException {
        for (ArmrApp app : apps) {
            ArmrRuleIterator ruleIter = app.getRuleIterator();
            while (ruleIter.hasNext() == ArmrBoolean.TRUE) {
                isRulesLoaded |= ArmrRules.addRule(ruleIter.next(), rs);
            }
        }
    }


  /**
   * An app or syntax error is logged and readApps is called again in the loop; any other Throwable
   * is wrapped in InvalidRuleException and ends the call.
   */
  private static Collection<ArmrApp> readArmrApps(FileArmrAppReader fileAppReader) throws InvalidRuleException {
    while (true) {
      try {

        return fileAppReader.readApps();
        
      } catch (Throwable e) {
        if (e instanceof InvalidArmrAppException || e instanceof InvalidArmrSyntaxError)
          ArmrLogger.syntaxErrorEngineEvent(e.getMessage(), "error loading ARMR mod").commit();
        else
          throw new InvalidRuleException(e);
      }
    }
  }

}
