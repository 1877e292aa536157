/*
 * Tracks, per thread, whether object deserialization is in progress, and decides whether guarded
 * operations may go on during it. boundaryEntered and boundaryExited must be called in pairs. The
 * first entry starts a ThreadEvent holding a nesting counter under DESERIAL_EVENT_KEY, and that
 * event ends when the counter falls back to zero. While the event is live, checkSystemAccess and
 * hashCodeInvoked consult the DESERIAL_HARDEN rule set, honour the privilege whitelist flag and
 * paused privileges, log through DeserialRule and mark ATTACK_FOUND. Each public instance method
 * returns early when DISABLED is set.
 */
package valvirel.core.jaf.deserial;

import drlvm.unsafe.Inaccessible;

import java.util.HashSet;
import java.util.concurrent.atomic.AtomicInteger;

import valvirel.core.agent.secure.SecureModules;
import valvirel.core.cache.ThreadEvent;
import valvirel.core.cache.ThreadEventCache;
import valvirel.core.config.BuildInfo;
import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.Flag;
import valvirel.core.config.LogCategory;
import valvirel.core.config.VMLog;
import valvirel.core.env.KeepClassMember;
import valvirel.core.jaf.Rule;
import valvirel.core.jaf.RuleSet;
import valvirel.core.jaf.RuleType;

@Inaccessible
public class DeserialBackend {

    /**
     * Keys into the current ThreadEvent's state. ATTACK_FOUND marks an attack and
     * DE_ESCALATION_PAUSED holds the set of paused privileges. HASH_CODE_INVOCATIONS and
     * DESERIAL_EVENT_KEY hold AtomicInteger counters.
     */
    static final String ATTACK_FOUND = "ATTACK_FOUND";
    private static final String DE_ESCALATION_PAUSED = "DE_ESCALATION_PAUSED";

    static final String HASH_CODE_INVOCATIONS = "HASH_CODE_INVOCATIONS";

    static final String DESERIAL_EVENT_KEY = "DESERIAL_EVENT_KEY";

    /** Whether the deserialization module is disabled. */
    @KeepClassMember
    public static boolean DISABLED = !SecureModules.DESERIAL.isEnabled();

    /**
     * Enables the state checks in boundaryExited and isObjectDeserializationActive when the
     * DE_ESCALATION self test is on or the build is a debug build.
     */
    private static final boolean SELF_TEST = BuiltInSelfTest.DE_ESCALATION.isEnabled() || BuildInfo.isDebugBuild();
    private static final boolean DEBUG = BuildInfo.isDebugBuild();

    /**
     * Substrings from the oceanic.AllowDeserialPrivileges flag; a method whose name contains any
     * non-empty entry skips the checks in checkAccess and checkSystemAccess.
     */
    private static final String[] ALLOWED_PRIVILEGES_SEQUENCES = Flag.getArrayValue("oceanic.AllowDeserialPrivileges");

    static DeserialBackend instance;

    /**
     * Created on first call and reused afterwards.
     */
    public static DeserialBackend getBackend() {
        if (instance == null) {
            instance = new DeserialBackend();
        }

        return instance;
    }

    /**
     * Source of the current ThreadEvent for all state below; a null current event is treated as no
     * deserialization in progress.
     */
    final ThreadEventCache EVENTS = new ThreadEventCache();

    protected DeserialBackend() { }

    private Rule getRule(String method) {
        return RuleSet.getRule(RuleType.DESERIAL_HARDEN, method);
    }

    private static DeserialRuleSet getDeserialRuleSet() {
        return (DeserialRuleSet)RuleSet.getRuleSet(RuleType.DESERIAL_HARDEN);
    }

    public boolean isRuleEnabled() {
        if (DISABLED) return false;

        return !getDeserialRuleSet().isEmpty();
    }

    public boolean isSystemRuleEnabled() {
        if (DISABLED) return false;

        return getDeserialRuleSet().isSystemProtectionEnabled();
    }

    public boolean isDoSRuleEnabled() {
        if (DISABLED) return false;

        return getDeserialRuleSet().isDosProtectionEnabled();
    }

    @SuppressWarnings("unchecked")
    private HashSet<String> getPausedPrivileges(ThreadEvent threadEvent) {
        return (HashSet<String>)threadEvent.getState(DE_ESCALATION_PAUSED);
    }

    private void setPausedPrivileges(ThreadEvent threadEvent, HashSet<String> privileges) {
        threadEvent.setState(DE_ESCALATION_PAUSED, privileges);
    }

    /**
     * A privilege counts as paused only when a current event exists and its paused set holds that
     * exact string.
     */
    private boolean isDeEscalationPaused(String privilege) {
        if (DISABLED) return false;

        ThreadEvent threadEvent = EVENTS.getCurrentEvent();
        if (threadEvent == null) return false;

        HashSet<String> pausedPrivileges = getPausedPrivileges(threadEvent);
        if (pausedPrivileges == null) return false;

        return pausedPrivileges.contains(privilege);
    }

    /**
     * A paused privilege lets checkAccess and checkSystemAccess pass that method even inside
     * deserialization. Without a current event the pause is dropped. The set is stored back each
     * time so that a newly created set is recorded.
     */
    public void pauseDeEscalation(String privilege) {
        if (DISABLED) return;

        ThreadEvent threadEvent = EVENTS.getCurrentEvent();
        if (threadEvent == null) return;

        HashSet<String> pausedPrivileges = getPausedPrivileges(threadEvent);
        if (pausedPrivileges == null) {
            pausedPrivileges = new HashSet<String>();
        }

        pausedPrivileges.add(privilege);

        setPausedPrivileges(threadEvent, pausedPrivileges);
    }

    /**
     * Removal is by name, not by count: pausing the same privilege twice and resuming once leaves
     * it unpaused. Resuming with no recorded set reports a self-test failure and changes nothing.
     */
    public void resumeDeEscalation(String privilege) {
        if (DISABLED) return;

        ThreadEvent threadEvent = EVENTS.getCurrentEvent();
        if (threadEvent == null) return;

        HashSet<String> pausedPrivileges = getPausedPrivileges(threadEvent);
        if (pausedPrivileges == null) {
            BuiltInSelfTest.DE_ESCALATION.failIfEnabled("Invalid state. " +
                    "Cannot resume privilege without having paused privileges");
            return;
        }

        pausedPrivileges.remove(privilege);

        setPausedPrivileges(threadEvent, pausedPrivileges);
    }

    /**
     * With no "dos" rule the read goes on; otherwise the byte count is logged and
     * DeserialRule.isAllowed decides.
     */
    public boolean logAndApplyActionForMaxBytesRead(long numBytes) {
        if (DISABLED) return true;

        DeserialRule rule = (DeserialRule)getRule("dos");
        if (rule == null) return true;

        rule.logMaxBytesReadEvent(numBytes);

        return rule.isAllowed();
    }

    /**
     * Counts only inside an active deserialization, with DoS protection on and no attack recorded
     * yet. The first call stores 1 without a check, and each later call checks the stored count
     * before incrementing. With a limit of 100000, the check first fails when the stored count is
     * 100001, which is on the 100002nd call. The counter lives in the current event, so it
     * restarts once the outermost boundary exits.
     */
    public void hashCodeInvoked(String method) {
        if (DISABLED) return;

        if (!isDoSRuleEnabled()) return;

        if (!isObjectDeserializationActive()) return;

        if (hasAttackBeenFound()) return; // no need to keep counting

        AtomicInteger numInvocations = getEventStateValue(HASH_CODE_INVOCATIONS);
        if (numInvocations == null) {
            createMethodInvokedCounter(HASH_CODE_INVOCATIONS);
        } else {
            checkAccess(numInvocations.get(), method);
            numInvocations.incrementAndGet();
        }
    }

    public boolean hasAttackBeenFound() {
        if (DISABLED) return false;

        ThreadEvent threadEvent = EVENTS.getCurrentEvent();
        if (threadEvent == null) return false;

        return threadEvent.getState(ATTACK_FOUND) != null;
    }

    /**
     * Stops further counting in hashCodeInvoked for this event; does nothing without a current
     * event.
     */
    void attackFound() {
        ThreadEvent threadEvent = EVENTS.getCurrentEvent();
        if (threadEvent != null) threadEvent.setState(ATTACK_FOUND, ATTACK_FOUND);
    }

    /**
     * Whitelisted names pass first, then paused privileges or counts within
     * DeserialAccessController's limit. Only past the limit is the "dos" rule fetched, logged and
     * asked. With no such rule the call is allowed, and the attack is marked only when the rule
     * returns true.
     */
    boolean checkAccess(int numInvocations, String method) {
        if (isWhiteListedPrivilege(ALLOWED_PRIVILEGES_SEQUENCES, method)) {
            return true;
        }

        if (!isDeEscalationPaused(method) &&
            !DeserialAccessController.isMethodInvocationAllowed(numInvocations)) {

            final DeserialRule rule = (DeserialRule)getRule("dos");
            if (rule == null) return true;

            rule.logInvocationsLimitEvent(method);

            boolean allowed = rule.isAllowed();

            // mark the attack so that counting stops for this event
            if (allowed) attackFound();

            return allowed;
        }

        return true;
    }

    /**
     * Assumes a current event exists; hashCodeInvoked reaches this only after
     * isObjectDeserializationActive found one.
     */
    void createMethodInvokedCounter(String methodName) {
        EVENTS.getCurrentEvent().setState(methodName, new AtomicInteger(1));
    }

    /**
     * The outermost entry starts a new event with a count of 0. Every entry, that one included,
     * then adds 1, so two nested entries leave the count at 2.
     */
    public void boundaryEntered() {
        if (DISABLED) return;

        AtomicInteger numInvocations;
        ThreadEvent threadEvent = EVENTS.getCurrentEvent();
        if (threadEvent == null) {
            threadEvent = EVENTS.startEvent();
            numInvocations = new AtomicInteger(0);
            threadEvent.setState(DESERIAL_EVENT_KEY, numInvocations);
        } else {
            numInvocations = getEventStateValue(DESERIAL_EVENT_KEY);
        }

        numInvocations.incrementAndGet();
    }

    /**
     * Each exit subtracts 1, and the event ends only at 0. For entries A then B, exiting B leaves
     * 1, and exiting A ends the event with all its state, including ATTACK_FOUND and paused
     * privileges.
     */
    public void boundaryExited() {
        if (DISABLED) return;

        if (SELF_TEST) checkInvalidState();

        AtomicInteger numInvocations = getEventStateValue(DESERIAL_EVENT_KEY);
        if (numInvocations == null) return;

        if (numInvocations.decrementAndGet() == 0) {
            terminateState();
        }
    }

    /**
     * Active means a current event that holds a DESERIAL_EVENT_KEY counter; the self test then
     * also requires that counter to be positive.
     */
    public boolean isObjectDeserializationActive() {
        if (DISABLED) return false;

        ThreadEvent threadEvent = EVENTS.getCurrentEvent();
        if (threadEvent == null) return false;

        AtomicInteger numInvocations = getEventStateValue(DESERIAL_EVENT_KEY);
        if (numInvocations == null) return false;


        if (SELF_TEST) checkInvalidState();

        return true;
    }

    /**
     * Returns null when there is no current event or the key is absent; both counter keys store
     * AtomicInteger values, which the cast expects.
     */
    AtomicInteger getEventStateValue(String key) {
        final ThreadEvent threadEvent = EVENTS.getCurrentEvent();
        if (threadEvent == null) return null;

        return (AtomicInteger)threadEvent.getState(key);
    }

    /**
     * Reports a missing or non-positive boundary counter through the self test and a VMLog
     * assertion without changing any state.
     */
    private void checkInvalidState(AtomicInteger numInvocations) {
        if (numInvocations == null || numInvocations.get() <= 0) {
            BuiltInSelfTest.DE_ESCALATION.failIfEnabled("invalid state");
            VMLog.__assert(false, "DESERIAL: isDeserializationActive() called with a ThreadEvent " +
                                  "but without an AtomicInteger (or zero boundaries).");
        }
    }

    void checkInvalidState() {
        checkInvalidState(getEventStateValue(DESERIAL_EVENT_KEY));
    }

    /**
     * Ends the current event and discards every state key set on it; reached only after the
     * counter drops to zero.
     */
    void terminateState() {
        EVENTS.getCurrentEvent().endEvent();
    }

    /**
     * A disabled module, a rule that is off, a paused privilege or a whitelisted name each allow
     * the call immediately. Inside deserialization, the attack is marked before the "system" rule
     * is fetched, so ATTACK_FOUND is set even when no rule exists and the call is allowed. Outside
     * deserialization the call is allowed.
     */
    public boolean checkSystemAccess(String method) {
        if (DISABLED) return true;

        if (!isSystemRuleEnabled()) return true;

        if (isDeEscalationPaused(method)) return true;

        if (isWhiteListedPrivilege(ALLOWED_PRIVILEGES_SEQUENCES, method)) {
            return true;
        }

        if (isObjectDeserializationActive()) {

            attackFound();

            final DeserialRule rule = (DeserialRule)getRule("system");
            if (rule == null) return true;

            rule.logMethodInvocationEvent(method);

            return rule.isAllowed();
        }

        return true;
    }

    /**
     * Matches by substring, not equality, so an entry "Foo.bar" whitelists any method name
     * containing it. Empty entries are skipped because String.contains("") is true for every name.
     */
    static boolean isWhiteListedPrivilege(String[] allowedPrivilegesSequences, String method) {
        if (allowedPrivilegesSequences.length == 0) return false;

        for (String privilege : allowedPrivilegesSequences) {

            if (privilege.length() > 0 && method.contains(privilege)) {
                if (DEBUG) {
                    VMLog.debug(LogCategory.DESERIAL, "Privilege whitelisted: " + method + "(whitelist: " + privilege + ")");
                }

                return true;
            }
        }
        return false;
    }

}
