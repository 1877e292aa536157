/*
 * Builds the full secure agent, where the modules switched on in SecureModules decide which
 * tainting engine, recompiler method consumers and trampolines are installed. init first brings up
 * the tainting engine when TAINT is enabled and then runs the base initialization. The consumer
 * getters and addTrampolines override base-class hooks, and each one contributes only the pieces
 * of enabled modules. The taint trampoline created during init is kept in a field, so that
 * addTaintingTrampolines can register that same object and isObnonexClass can exclude its classes
 * from patching. Rules are built by SecureAgentRuleFactory, and socket rules asking for TLS
 * upgrade or secure attributes are refused.
 */
package valvirel.core.agent.secure;

import renlera.api.core.ArmrActionAttribute;
import renlera.api.core.ArmrActionWithAttribute;
import renlera.api.core.ArmrRule;
import renlera.api.socket.ArmrSocket;

import java.lang.instrument.Instrumentation;
import java.util.EnumSet;

import valvirel.core.agent.AgentEnvironment;
import valvirel.core.agent.ReflectConsumer;
import valvirel.core.agent.ReflectTrampolineImpl;
import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.Flag;
import valvirel.core.deserial.DeserialConsumer;
import valvirel.core.deserial.DeserialTrampolineImpl;
import valvirel.core.deserial.XmlDecoderTrampolineImpl;
import valvirel.core.dns.CommonDNSLookupTrampolineImpl;
import valvirel.core.env.TrampolineLoader;
import valvirel.core.file.FileConstructorConsumer;
import valvirel.core.file.FileTrampolineImpl;
import valvirel.core.jaf.RuleFactory;
import valvirel.core.network.NetworkTrampolineImpl;
import valvirel.core.recompiler.ClassConsumer;
import valvirel.core.recompiler.Consumer;
import valvirel.core.recompiler.FieldConsumer;
import valvirel.core.recompiler.InvokeHookConsumer;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodConsumer;
import valvirel.core.recompiler.MethodHookConsumer;
import valvirel.core.recompiler.StringConcatFactoryConsumer;
import valvirel.core.recompiler.UncatchableThrowablesConsumer;
import valvirel.core.servlet.CommonServletTrampolineImpl;
import valvirel.core.servlet.SanitizationTrampolineImpl;
import valvirel.core.servlet.WeblogicJspWriterTrampolineImpl;
import valvirel.core.servlet.WeblogicServletOutputStreamTrampolineImpl;
import valvirel.core.sql.CommonSQLTrampolineImpl;
import valvirel.core.tainting.CommonStringBufferTrampolineImpl;
import valvirel.core.tainting.CommonStringBuilderTrampolineImpl;
import valvirel.core.tainting.CommonStringConcatFactoryTrampoline;
import valvirel.core.tainting.CommonStringConstructorTrampolineImpl;
import valvirel.core.tainting.CommonStringTrampolineImpl;
import valvirel.core.tainting.CommonURLCoderTrampolineImpl;
import valvirel.core.tainting.JDKTaintPropagationTrampolineImpl;
import valvirel.core.tainting.StringConstructorConsumer;
import valvirel.core.tainting.TaintBackend;
import valvirel.core.tainting.TaintDebugger;
import valvirel.core.tainting.TaintSource;
import valvirel.core.tainting.TaintTrampolineImpl;
import valvirel.core.tainting.TestStringBufferTrampolineImpl;
import valvirel.core.tainting.TestStringBuilderTrampolineImpl;
import valvirel.core.tainting.TestStringConcatFactoryTrampolineImpl;
import valvirel.core.tainting.TestStringTrampolineImpl;
import valvirel.core.xml.XmlParserTrampolineImpl;

public class SecureAgentEnvironment extends AgentEnvironment
{
    /**
     * Read once when the class loads; while it is true, SecureModules.isEnabled reports TAINT as
     * disabled whatever the module flags say, which skips tainting set-up, its consumers and its
     * trampolines.
     */
    static final boolean ENABLE_RENSERVER_TEMP_WORKAROUND =
            Flag.getBoolean("oceanic.EnableParallelStartupForRENServer");

    /**
     * Set only by initTaintingEngine, so it stays null when TAINT is disabled; isTrampolineClass
     * checks for null and then answers false, leaving the base class test alone in effect.
     */
    private TaintTrampolineImpl taintTrampolineImpl;

    public SecureAgentEnvironment(Instrumentation inst)
    {
        super(inst);
    }

    @Override
    protected void init() throws Exception
    {
        // The tainting engine is started before super.init() so that taintTrampolineImpl already
        // holds the trampoline when later steps read it, for example addTaintingTrampolines, which
        // passes the field to TrampolineLoader.
        if (SecureModules.TAINT.isEnabled()) {
            initTaintingEngine();
        }
        super.init();
    }

    private void initTaintingEngine() throws Exception
    {
        taintTrampolineImpl = TaintTrampolineImpl.initialize(getInstrumentation());
        // TaintTrampolineImpl is initialized even when the backend then turns out not to support
        // tainting; in that case this method throws what failIfEnabledWithThrow returns, unless
        // that call throws first.
        if (TaintBackend.isTaintingSupported()) {
            // The test trampolines are only constructed, never stored; the concat-factory one is
            // added only on Java 9 and later, where StringConcatFactory exists.
            if (TaintDebugger.TEST_TAINTING) {
                new TestStringTrampolineImpl();
                new TestStringBufferTrampolineImpl();
                new TestStringBuilderTrampolineImpl();
                if (JREInfo.getHostInfo().isJava9Plus()) {
                    new TestStringConcatFactoryTrampolineImpl();
                }
            }
        } else {
            throw BuiltInSelfTest.ENVIRONMENT.failIfEnabledWithThrow("Memory tracing is not supported");
        }
    }

    @Override
    protected ClassConsumer[] getClassConsumers()
    {
        return new ClassConsumer[0];
    }

    @Override
    protected FieldConsumer[] getFieldConsumers()
    {
        return new FieldConsumer[0];
    }

    @Override
    protected MethodConsumer[] getMethodConsumers()
    {
        // Each entry comes from a getter that yields null when its module is disabled, so the
        // array always has eleven slots but may hold nulls; for example, with only TAINT disabled
        // on Java 11, the first slot and the string-constructor slot are null.
        return new MethodConsumer[] {
            getStringConcatFactoryConsumer(),
            getLoadClassConsumer(),
            getLatestUserDefinedLoaderConsumer(),
            getPatchRuleConsumer(),
            getUncatchableThrowablesConsumer(),
            getMethodHookConsumer(),
            getInvokeHookConsumer(),
            getStringConstructorConsumer(),
            getFileConstructorConsumer(),
            getDeserialConsumer(),
            getReflectConsumer()
        };
    }

    /**
     * This override and the next two keep the base consumer only when the matching module is
     * enabled and otherwise return null; the patch agent uses the base versions directly, with no
     * such check.
     */
    @Override
    protected MethodConsumer getLoadClassConsumer()
    {
        if (SecureModules.LOAD_CLASS_HOOKS.isEnabled()) {
            return super.getLoadClassConsumer();
        } else {
            return null;
        }
    }

    @Override
    protected MethodConsumer getLatestUserDefinedLoaderConsumer()
    {
        if (SecureModules.LATEST_USER_DEFINED_LOADER_HOOKS.isEnabled()) {
            return super.getLatestUserDefinedLoaderConsumer();
        } else {
            return null;
        }
    }

    @Override
    protected MethodConsumer getPatchRuleConsumer()
    {
        if (SecureModules.PATCHING_HOOKS.isEnabled()) {
            return super.getPatchRuleConsumer();
        } else {
            return null;
        }
    }

    /**
     * Consumer.load takes the consumer class and the result is cast to MethodConsumer; the getters
     * below use the same load-and-cast pattern, each guarded by one module.
     */
    private MethodConsumer getUncatchableThrowablesConsumer()
    {
        if (SecureModules.UNCATCHABLETHROWABLE_HOOKS.isEnabled()) {
            return (MethodConsumer) Consumer.load(UncatchableThrowablesConsumer.class);
        } else {
            return null;
        }
    }

    private MethodConsumer getStringConcatFactoryConsumer()
    {
        // String concatenation goes through StringConcatFactory only on Java 9 and later, so there
        // is nothing to hook before that. Its trampoline is registered with the TAINT module only.
        if (SecureModules.TAINT.isEnabled() && JREInfo.getHostInfo().isJava9Plus()) {
            return (MethodConsumer) Consumer.load(StringConcatFactoryConsumer.class);
        } else {
            return null;
        }
    }

    private MethodConsumer getMethodHookConsumer()
    {
        if (SecureModules.METHOD_HOOKS.isEnabled()) {
            return (MethodConsumer) Consumer.load(MethodHookConsumer.class);
        } else {
            return null;
        }
    }

    private MethodConsumer getInvokeHookConsumer()
    {
        if (SecureModules.INVOKE_HOOKS.isEnabled()) {
            return (MethodConsumer) Consumer.load(InvokeHookConsumer.class);
        } else {
            return null;
        }
    }

    /**
     * Tied to TAINT rather than a module of its own, so disabling TAINT drops string-constructor
     * hooking together with the tainting trampolines.
     */
    private MethodConsumer getStringConstructorConsumer()
    {
        if (SecureModules.TAINT.isEnabled()) {
            return (MethodConsumer) Consumer.load(StringConstructorConsumer.class);
        } else {
            return null;
        }
    }

    private MethodConsumer getFileConstructorConsumer()
    {
        if (SecureModules.FILE.isEnabled()) {
            return (MethodConsumer) Consumer.load(FileConstructorConsumer.class);
        } else {
            return null;
        }
    }

    private MethodConsumer getDeserialConsumer()
    {
        if (SecureModules.DESERIAL.isEnabled()) {
            return (MethodConsumer) Consumer.load(DeserialConsumer.class);
        } else {
            return null;
        }
    }

    private MethodConsumer getReflectConsumer()
    {
        if (SecureModules.REFLECT.isEnabled()) {
            return (MethodConsumer) Consumer.load(ReflectConsumer.class);
        } else {
            return null;
        }
    }

    /*
     * don't patch ourselves
     */
    @Override
    public boolean isObnonexClass(ClassLoader loader, String className)
    {
        return super.isObnonexClass(loader, className) || isTrampolineClass(loader, className);
    }

    /**
     * Returns taintTrampolineImpl.isTaintedClass for the loader and name; before init, or with
     * TAINT disabled, the field is null and the answer is false, leaving only the base check in
     * isObnonexClass.
     */
    private boolean isTrampolineClass(ClassLoader loader, String className)
    {
        return (taintTrampolineImpl != null && taintTrampolineImpl.isTaintedClass(loader, className));
    }

    @Override
    public boolean isObnonexClass(Class clazz)
    {
        return super.isObnonexClass(clazz) || isTrampolineClass(clazz);
    }

    /**
     * Same test as the loader-and-name overload, applied to an already loaded Class.
     */
    private boolean isTrampolineClass(Class clazz)
    {
        return (taintTrampolineImpl != null && taintTrampolineImpl.isTaintedClass(clazz));
    }

    @Override
    protected void addTrampolines()
    {
        // The base trampolines are registered first, then one group per enabled module; each group
        // is independent, so disabling SQL, say, removes only the CommonSQLTrampolineImpl
        // registration.
        super.addTrampolines();

        if (SecureModules.TAINT.isEnabled()) {
            addTaintingTrampolines();
        }
        if (SecureModules.REFLECT.isEnabled()) {
            addReflectTrampolines();
        }

        if (SecureModules.SERVLET.isEnabled()) {
            addServletTrampolines();
        }
        if (SecureModules.SQL.isEnabled()) {
            addSQLTrampolines();
        }
        if (SecureModules.FILE.isEnabled()) {
            addFileTrampolines();
        }
        if (SecureModules.DESERIAL.isEnabled()) {
            addDeserialTrampolines();
        }
        if (SecureModules.NETWORK.isEnabled()) {
            addNetworkTrampolines();
        }
        if (SecureModules.DNS.isEnabled()) {
            addDNSTrampolines();
        }
    }

    private void addReflectTrampolines()
    {
        TrampolineLoader.addRecompilerHooks(new ReflectTrampolineImpl());
    }

    private void addNetworkTrampolines()
    {
        TrampolineLoader.addRecompilerHooks(new NetworkTrampolineImpl());
    }

    private void addDeserialTrampolines()
    {
        TrampolineLoader.addRecompilerHooks(new DeserialTrampolineImpl());
        TrampolineLoader.addRecompilerHooks(new XmlDecoderTrampolineImpl());
    }

    private void addFileTrampolines()
    {
        TrampolineLoader.addRecompilerHooks(new FileTrampolineImpl());
    }

    private void addSQLTrampolines()
    {
        TrampolineLoader.addRecompilerHooks(new CommonSQLTrampolineImpl());
    }

    /**
     * The servlet module also carries the sanitization and XML parser trampolines, so disabling
     * SERVLET removes all five registrations at once.
     */
    private void addServletTrampolines()
    {
        TrampolineLoader.addRecompilerHooks(new CommonServletTrampolineImpl());
        TrampolineLoader.addRecompilerHooks(new WeblogicServletOutputStreamTrampolineImpl());
        TrampolineLoader.addRecompilerHooks(new WeblogicJspWriterTrampolineImpl());
        TrampolineLoader.addRecompilerHooks(new SanitizationTrampolineImpl());
        TrampolineLoader.addRecompilerHooks(new XmlParserTrampolineImpl());
    }

    private void addDNSTrampolines()
    {
        TrampolineLoader.addRecompilerHooks(new CommonDNSLookupTrampolineImpl());
    }

    private void addTaintingTrampolines()
    {
        // Registers the instance built in initTaintingEngine rather than a new one, so the same
        // object answers isTrampolineClass; init must therefore have set it before this runs.
        TrampolineLoader.addRecompilerHooks(taintTrampolineImpl);

        TrampolineLoader.addRecompilerHooks(new CommonStringTrampolineImpl());
        TrampolineLoader.addRecompilerHooks(new CommonStringBufferTrampolineImpl());
        TrampolineLoader.addRecompilerHooks(new CommonStringBuilderTrampolineImpl());
        TrampolineLoader.addRecompilerHooks(new CommonStringConstructorTrampolineImpl());
        TrampolineLoader.addRecompilerHooks(new JDKTaintPropagationTrampolineImpl());
        TrampolineLoader.addRecompilerHooks(new CommonURLCoderTrampolineImpl());
        // Java 9 and later only, the same condition getStringConcatFactoryConsumer uses.
        if (JREInfo.getHostInfo().isJava9Plus()) {
            TrampolineLoader.addRecompilerHooks(new CommonStringConcatFactoryTrampoline());
        }
    }

    @Override
    protected RuleFactory createRuleFactory()
    {
        return new SecureAgentRuleFactory();
    }

    /**
     * Both tainting switches forward to TaintBackend only when TAINT is enabled; otherwise the
     * requested sources are ignored without error.
     */
    @Override
    public void setTaintingEnabled(EnumSet<TaintSource> sources)
    {
        if (SecureModules.TAINT.isEnabled()) {
            TaintBackend.setTaintingEnabled(sources);
        }
    }

    @Override
    public void setTaintingDisabled(EnumSet<TaintSource> sources)
    {
        if (SecureModules.TAINT.isEnabled()) {
            TaintBackend.setTaintingDisabled(sources);
        }
    }

    @Override
    public boolean supportsArmrRule(ArmrRule rule)
    {
        // Only socket rules whose action carries an attribute are inspected: UPGRADE_TLS or SECURE
        // makes the rule unsupported, and any other attribute is accepted. Every other rule,
        // including a socket rule with a plain action, returns true.
        if (rule instanceof ArmrSocket &&
                ((ArmrSocket) rule).getAction() instanceof ArmrActionWithAttribute) {
            ArmrActionWithAttribute action =
                    (ArmrActionWithAttribute) ((ArmrSocket) rule).getAction();
            return action.getAttribute() != ArmrActionAttribute.UPGRADE_TLS &&
                    action.getAttribute() != ArmrActionAttribute.SECURE;
        }
        return true;
    }

    @Override
    public String getAgentLabel()
    {
        return "Secure Agent";
    }

    @Override
    public String toString()
    {
        return "AAMS Agent Secure Agent";
    }
}
