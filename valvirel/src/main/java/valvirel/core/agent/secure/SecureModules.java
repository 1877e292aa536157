/*
 * Holds one switch per agent module, all on by default. A static block reads a comma-separated
 * list of module names from a flag, upper-cases it and turns each named module off, with ALL
 * turning every one off. It then logs the resulting table. isEnabled also forces TAINT off under
 * the start-up workaround flag.
 */
package valvirel.core.agent.secure;

import valvirel.core.Messages;
import valvirel.core.config.ConsoleLogger;
import valvirel.core.config.Flag;
import valvirel.core.config.FlagValueType;

public enum SecureModules
{
    TAINT, FILE, DESERIAL, DNS, REFLECT, SERVLET, SQL, NETWORK, METHOD_HOOKS, INVOKE_HOOKS,
    LATEST_USER_DEFINED_LOADER_HOOKS, LOAD_CLASS_HOOKS, PATCHING_HOOKS, UNCATCHABLETHROWABLE_HOOKS;

    static {
        String enableModulevalues = Flag.getValue("oceanic.DisableModules");
        if (enableModulevalues != null && enableModulevalues.length() > 0) {
            configure(enableModulevalues.toUpperCase());
        }
    }

    private boolean enabled = true;

    private static void configure(String enableModules)
    {
        String[] modules = enableModules.split(",");

        // Names are matched exactly after upper-casing, so "taint, file" disables TAINT, but the
        // entry " FILE", with its space, fails valueOf and is only logged as invalid.
        for (String module : modules) {
            if (module.equals("ALL")) {
                for (SecureModules mod : SecureModules.values()) {
                    mod.enabled = false;
                }
            } else {
                try {
                    SecureModules.valueOf(module).enabled = false;
                } catch (IllegalArgumentException e) {
                    ConsoleLogger.warning(Messages.invalidModule(module));
                }
            }
        }

        showSettings();
    }

    private final static void showSettings()
    {
        ConsoleLogger.startOptionTableInfo("oceanic.DisableModules Flags");
        for (SecureModules module : SecureModules.values()) {
            String moduleName = module.toString().toLowerCase();

            String val = String.valueOf(module.enabled);
            ConsoleLogger.addOptionTableInfo(FlagValueType.BOOLEAN, moduleName, val, "trampolines,hooks");
        }

        ConsoleLogger.endOptionTableInfo();
    }

    public boolean isEnabled()
    {
        if (this == TAINT && SecureAgentEnvironment.ENABLE_RENSERVER_TEMP_WORKAROUND) {
            return false;
        }
        return enabled;
    }
}
