/*
 * An Environment for the rule tests, installed once per JVM together with ArmrCapabilities that
 * report 2.8 as the latest language version and accept every version. Most overrides are inert:
 * they return false, null or an empty array, or do nothing, so no agent jar, instrumentation,
 * hooks, tainting or thread state is involved. Rules come from SecureAgentRuleFactory, and every
 * ARMR rule counts as supported. ArmrRulesFileTest calls install() in its @BeforeAll method,
 * before Environment.getEnvironment() is used.
 */
package renlera;

import renlera.api.core.ArmrRule;
import renlera.api.core.ArmrVersion;
import renlera.java.ArmrPrimitives;

import java.io.File;
import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.util.EnumSet;
import java.util.Map;

import valvirel.core.agent.secure.SecureAgentRuleFactory;
import valvirel.core.armr.ArmrCapabilities;
import valvirel.core.armr.ArmrSupport;
import valvirel.core.armr.patch.ARMRClassLoader;
import valvirel.core.armr.patch.JavacFileManager;
import valvirel.core.cache.ThreadState;
import valvirel.core.env.ClassLoaderReference;
import valvirel.core.env.Environment;
import valvirel.core.jaf.Category;
import valvirel.core.jaf.JavaApplicationFirewall;
import valvirel.core.jaf.RuleFactory;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.tainting.TaintSource;

/**
 * The environment the rule tests run in: the secure agent's legacy rule factory, every ARMR rule
 * and language version supported, no instrumentation.
 */
public final class ArmrTestEnvironment extends Environment {

    /**
     * Installs the environment and the ARMR capabilities once per test run.
     */
    public static synchronized void install() throws Exception {
        // Thanks to synchronized, concurrent or repeated calls install at most once. If an
        // environment is already installed, it is kept and no capabilities are installed either.
        if (Environment.isInstalled()) {
            return;
        }
        Environment.install(new ArmrTestEnvironment());
        // Every version passes isSupportedVersion here, while 2.8 is the version reported as the
        // latest.
        ArmrSupport.install(new ArmrCapabilities() {
            @Override
            public ArmrVersion getLatestSupportedVersion() {
                return ArmrPrimitives.newArmrVersion(2, 8);
            }

            @Override
            public boolean isSupportedVersion(ArmrVersion version) {
                return true;
            }
        });
    }

    @Override
    protected RuleFactory createRuleFactory() {
        // Returns a new factory on each call.
        return new SecureAgentRuleFactory();
    }

    @Override
    public boolean supportsArmrRule(ArmrRule rule) {
        // No ARMR rule is turned away by the environment.
        return true;
    }

    @Override
    public JREInfo getApplicationJRE() {
        // Reports the JRE that the tests themselves run on.
        return JREInfo.getHostInfo();
    }

    @Override
    public String getAgentLabel() {
        return "ARMR test";
    }

    @Override
    public boolean isBooted() {
        return false;
    }

    @Override
    public void setTaintingEnabled(EnumSet<TaintSource> sources) {
    }

    @Override
    public void setTaintingDisabled(EnumSet<TaintSource> sources) {
    }

    @Override
    public boolean isObnonexClass(ClassLoader loader, String name) {
        return false;
    }

    @Override
    public boolean isObnonexClass(Class clazz) {
        return false;
    }

    @Override
    public boolean isObnonexLoader(ClassLoader loader) {
        return false;
    }

    @Override
    public ARMRClassLoader newARMRClassLoader(ClassLoaderReference parent,
                                              Map<String, JavacFileManager.GeneratedClassBuffer> classes) {
        // Class generation for patch code is not available here; any test that reaches it fails
        // with UnsupportedOperationException.
        throw new UnsupportedOperationException();
    }

    @Override
    public Class loadObnonexClass(String className) throws ClassNotFoundException {
        // Class.forName with only a name uses the defining loader of this class, since the tests
        // have no separate class loader.
        return Class.forName(className);
    }

    @Override
    public URL[] getBootstrapURLs() {
        return new URL[0];
    }

    @Override
    public JavaApplicationFirewall getJaf() {
        // No firewall is held by the environment, so tests build their own JavaApplicationFirewall
        // and pass it on explicitly, as the updater test does.
        return null;
    }

    @Override
    public boolean shouldCompileHooks(Category... categories) {
        // No hooks are compiled for any category.
        return false;
    }

    @Override
    public File getAgentJarFile() {
        // Neither an agent jar nor a guest jar exists here, so both getters return null.
        return null;
    }

    @Override
    public File getGuestJarFile() {
        return null;
    }

    @Override
    public Instrumentation getInstrumentation() {
        return null;
    }

    @Override
    public boolean isVirtualized() {
        return false;
    }

    @Override
    public boolean isValvirelThread(Thread thread) {
        return false;
    }

    @Override
    public ThreadState getThreadState(Thread thread) {
        return null;
    }

    /**
     * State is neither stored nor looked up, so getThreadState returns null for every thread even
     * after a set.
     */
    @Override
    public void setThreadState(Thread thread, ThreadState state) {
    }
}
