package valvirel.core.armr.file;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrList;
import renlera.api.ArmrString;
import renlera.api.core.ArmrAction;
import renlera.api.core.ArmrActionType;
import renlera.api.core.ArmrApp;
import renlera.api.core.ArmrCode;
import renlera.api.core.ArmrMetadata;
import renlera.api.core.ArmrRuleType;
import renlera.api.core.ArmrSeverity;
import renlera.api.filesystem.ArmrFileSystem;
import renlera.api.filesystem.ArmrFileSystemOperation;
import renlera.impl.core.ArmrActionImpl;
import renlera.java.ArmrPrimitives;

import java.io.File;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import valvirel.core.armr.ArmrBoundedRuleStorage;
import valvirel.core.armr.ArmrLogger;
import valvirel.core.armr.ArmrRuleReader;
import valvirel.core.armr.ArmrSupport;
import valvirel.core.jaf.JavaApplicationFirewall;
import valvirel.core.logging.CefEvent;
import valvirel.core.logging.CefEventLimits;
import valvirel.core.recompiler.OSInfo;

public class FileSystemRuleStorage extends ArmrBoundedRuleStorage<ArmrFileSystem> {

    private ArmrFileSystemRuleTree fileReadRules;
    private ArmrFileSystemRuleTree fileWriteRules;

    /**
     * Rules in the storage, for equality check.
     */
    private final Set<ArmrFileSystem> rulesInStorage = new HashSet<ArmrFileSystem>();

    /**
     * @param logger the logger.
     */
    public FileSystemRuleStorage(ArmrLogger logger) {
        super(logger);
    }

    @Override
    public boolean addRule(ArmrFileSystem rule) {
        final ArmrFileSystemRuleTree ruleTree;

        // READ and WRITE rules live in separate trees made on first use; a null tree means no
        // rules for that operation.
        switch (rule.getOperation()) {
            case READ:
                if (fileReadRules == null) {
                    fileReadRules = new ArmrFileSystemRuleTree(logger);
                }
                ruleTree = fileReadRules;
                break;
            case WRITE:
                if (fileWriteRules == null) {
                    fileWriteRules = new ArmrFileSystemRuleTree(logger);
                }
                ruleTree = fileWriteRules;
                break;
            case NOOP:
                // NOOP rules are accepted but not stored, so they do not count toward isEmpty or
                // equality.
                return true;
            default:
                throw new IllegalArgumentException("Unrecognized rule type " + rule.getOperation());
        }

        ruleTree.addRule(rule);
        rulesInStorage.add(rule);
        return true;
    }

    @Override
    public boolean isEmpty() {
        // Tracked apart from the trees because clear empties the trees but leaves the tree fields
        // in place.
        return rulesInStorage.isEmpty();
    }

    @Override
    public ArmrRuleType getRuleType() {
        return ArmrRuleType.FILESYSTEM;
    }

    @Override
    public boolean commit() {
        // Loaded rules are logged before skipped ones, for reads then writes.
        logRules(fileReadRules);
        logRules(fileWriteRules);
        return true;
    }

    private static void logRules(ArmrFileSystemRuleTree ruleTree) {
        if (ruleTree == null || ruleTree.isEmpty()) {
            return;
        }

        ruleTree.logLoadedRules();
        ruleTree.logNeverLinkedRules();
    }

    @Override
    public void clear() {
        if (fileReadRules != null) {
            fileReadRules.clearRules();
        }
        if (fileWriteRules != null) {
            fileWriteRules.clearRules();
        }
        rulesInStorage.clear();
    }

    /**
     * @param path file path.
     *
     * @return true if can read.
     */
    public boolean canReadTo(String path) {
        return hasPermissions(path, ArmrFileSystemOperation.READ);
    }

    /**
     * @param path file path.
     *
     * @return true if can write.
     */
    public boolean canWriteTo(String path) {
        return hasPermissions(path, ArmrFileSystemOperation.WRITE);
    }

    /**
     * Checks if a file system operation is allowed or not.
     *
     * @param path      path.
     * @param operation operation.
     *
     * @return true if has permissions.
     */
    private boolean hasPermissions(String path, ArmrFileSystemOperation operation) {
        ArmrFileSystem rule = getFileAccessRule(path, operation);
        if (rule == null) {
            // No matching rule means the operation is allowed.
            return true;
        }

        if (rule.getAction().shouldLog() == ArmrBoolean.TRUE) {
            CefEvent ev = logger.buildRuleExecutionEvent(
                rule,
                rule.getOperation() + " operation",
                CefEventLimits.isAboveLimit(rule)
            );
            ev.addExtension("path", path);
            ev.commit();
        }

        // Detect rules are logged above but still allow the operation.
        return ArmrRuleReader.isAllowedOrDetect(rule);
    }

    /**
     * Searches for any rules relating to the provided path.
     *
     * @param path      Path to the file.
     * @param operation The operation to search for.
     *
     * @return the matching rule, or <code>null</code> if no match was found.
     */
    public ArmrFileSystem getFileAccessRule(String path, ArmrFileSystemOperation operation) {
        // Upper-cased on Windows to match how paths were added to the tree.
        if (OSInfo.getHostInfo().isCompatible(OSInfo.WINDOWS)) {
            path = path.toUpperCase();
        }

        final ArmrFileSystemRuleTree ruleSet;
        switch (operation) {
            case READ:
                ruleSet = fileReadRules;
                break;
            case WRITE:
                ruleSet = fileWriteRules;
                break;
            // Operations other than READ and WRITE, such as NOOP, never match a rule.
            default:
                return null;
        }

        return ruleSet == null ? null : ruleSet.getRule(path);
    }

    /**
     * For internal file paths, like rules, etc...
     * <p/>
     * Adds a firewall generated rule that allows access to the firewall's rules file and
     * rules directory files, for each path not already allowed.
     *
     * @param jaf java application firewall.
     */
    public void createInternalRules(JavaApplicationFirewall jaf) {
        // Runs for READ and WRITE separately, so each gets its own allow rule, and only for paths
        // the user rules would block.
        for (ArmrFileSystemOperation op : EnumSet.of(ArmrFileSystemOperation.READ, ArmrFileSystemOperation.WRITE)) {
            List<String> paths = new ArrayList<String>();
            if (jaf.getRulesFile() != null) {
                String path = jaf.getRulesFile().getPath();
                if (!fileAccessIsAllowed(path, op)) {
                    paths.add(path);
                }
            }
            if (jaf.getRulesDir() != null) {
                // Absolute paths are used so they match the paths checked at runtime.
                for (File armrFile : jaf.getRulesDir().getArmrFiles()) {
                    String path = armrFile.getAbsolutePath();
                    if (!fileAccessIsAllowed(path, op)) {
                        paths.add(path);
                    }
                }
            }
            createInternalRules(paths, op);
        }
    }

    /**
     * @param path  path.
     * @param op    operation.
     *
     * @return true if is allowed.
     */
    private boolean fileAccessIsAllowed(String path, ArmrFileSystemOperation op) {
        ArmrFileSystem rule = getFileAccessRule(path, op);
        // no rule? then must be allow
        // has rule? could be allowed or detect
        return rule == null || ArmrRuleReader.isAllowedOrDetect(rule);
    }

    /**
     * Creates a generic rule for internal rules being allowed, if the
     * path list is not empty.
     *
     * @param paths     paths.
     * @param operation operation.
     */
    private void createInternalRules(List<String> paths, ArmrFileSystemOperation operation) {
        if (paths.isEmpty()) {
            return;
        }

        String appname = "internal ALLOW mod for " + operation;
        ArmrFileSystem allowRule = createInternalArmrFileSystemRule(
            "internal ALLOW rule for " + operation, operation, paths, appname
        );
        // Added after user rules so the tree's precedence order decides between them.
        addRule(allowRule);
    }

    private static ArmrFileSystem createInternalArmrFileSystemRule(
        final String ruleName,
        final ArmrFileSystemOperation operation,
        final List<String> paths,
        final String appname
    ) {
        return new ArmrFileSystem() {
            public ArmrList getDataInputs() {
                return null;
            }

            public ArmrList getTargetOSList() {
                return null;
            }

            public ArmrRuleType getRuleType() {
                return ArmrRuleType.FILESYSTEM;
            }

            public ArmrString getRuleName() {
                return ArmrPrimitives.newArmrString(ruleName);
            }

            public ArmrCode getCode() {
                return null;
            }

            public ArmrApp getApp() {
                return ArmrSupport.makeInternalArmrApp(appname);
            }

            public ArmrAction getAction() {
                // Severity UNKNOWN and logging turned off keep firewall access to its own rule
                // files out of the event log.
                return new ArmrActionImpl(
                    ArmrActionType.ALLOW,
                    ArmrPrimitives.newArmrString(""),
                    ArmrSeverity.UNKNOWN,
                    ArmrBoolean.FALSE,
                    null
                );
            }

            public ArmrBoolean onPathTraversalRelative() {
                return ArmrBoolean.FALSE;
            }

            public ArmrBoolean onPathTraversalAbsolute() {
                return ArmrBoolean.FALSE;
            }

            public ArmrList getPaths() {
                // Converted on each call from the list captured when the rule was made.
                return ArmrSupport.listOfStringsToArmrListOfArmrStrings(paths);
            }

            public ArmrFileSystemOperation getOperation() {
                return operation;
            }

            public ArmrMetadata getMetadata() {
                return ArmrSupport.EMPTY_METADATA;
            }
        };
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof FileSystemRuleStorage)) {
            return false;
        }
        FileSystemRuleStorage ruleSet = (FileSystemRuleStorage) obj;
        return rulesInStorage.equals(ruleSet.rulesInStorage);
    }

    @Override
    public int hashCode() {
        return rulesInStorage.hashCode();
    }
}
