package valvirel.core.armr.file;

import renlera.api.core.ArmrRule;
import renlera.api.filesystem.ArmrFileSystem;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import valvirel.core.armr.ArmrLogger;
import valvirel.core.armr.ArmrRuleTree;
import valvirel.core.logging.CefEventLimits;
import valvirel.core.recompiler.OSInfo;
import valvirel.core.utils.PathNormalizer;
import valvirel.core.utils.PathUtils;

class ArmrFileSystemRuleTree extends ArmrRuleTree<ArmrFileSystem> {

    /**
     * Rule comparator: by action type first, then by severity.
     */
    private static final Comparator<ArmrFileSystem> RULE_PRECEDENCE = new Comparator<ArmrFileSystem>() {
        public int compare(ArmrFileSystem a, ArmrFileSystem b) {
            // Rules sort by action type, then severity; the tree uses this order to pick which
            // rule on a node takes priority.
            int res = a.getAction().getActionType().compareTo(b.getAction().getActionType());
            if (res != 0) {
                return res;
            }
            return a.getAction().getSeverity().compareTo(b.getAction().getSeverity());
        }
    };

    private static final char FILE_EXTENSION_PREFIX = '.';

    private final ArmrLogger logger;

    ArmrFileSystemRuleTree(ArmrLogger logger) {
        super(RULE_PRECEDENCE);
        this.logger = logger;
    }

    @Override
    protected void addRule(ArmrFileSystem rule) {
        for (String path : FileArmrRuleReader.getFilePaths(rule)) {
            // On Windows hosts paths are stored upper-cased; lookups in FileSystemRuleStorage
            // upper-case the same way so matching ignores case.
            if (OSInfo.getHostInfo().isCompatible(OSInfo.WINDOWS)) {
                path = path.toUpperCase();
            }
            addRule(path, rule);
        }
    }

    @Override
    protected char getWildcardChar() {
        return '*';
    }

    /**
     * Matches wildcard.
     *
     * @param currentNode current node.
     * @param key         path to search in the tree index.
     * @param startIndex  start position of the wildcard in key.
     *
     * @return found node, otherwise the wildcard child node (may be null).
     */
    @Override
    protected ArmrRuleTree<ArmrFileSystem>.Node<ArmrFileSystem> matchWildcard(
        ArmrRuleTree<ArmrFileSystem>.Node<ArmrFileSystem> currentNode, String key, int startIndex) {
        Node wildcardNode = currentNode.getChildNode(getWildcardChar());

        Node result = null;
        // A wildcard with no children (a trailing "*") matches the rest of the segment, so the
        // node itself is returned below.
        if (wildcardNode != null && wildcardNode.hasChildNodes()) {
            // Scans forward from the wildcard for a character that continues the pattern, stopping
            // at a separator because "*" never spans directories.
            for (int i = startIndex; i < key.length(); i++) {
                char c = key.charAt(i);
                result = wildcardNode.getChildNode(c);
                if (result != null) {
                    // matching part of "/dir1/dir2/a*" with "/dir1/dir2/abc"
                    result = super.findNode(key, wildcardNode, i);
                    // A failed match on an ordinary character retries at the next position; a
                    // failed match on the separator ends the scan.
                    if (result == null && c != File.separatorChar) {
                        continue;
                    }
                    break;
                }
                if (c == File.separatorChar) {
                    break;
                }
            }
        }

        // Path rules take precedence; name and extension rules are tried only when no path rule
        // matched.
        if (!isRuleFound(result)) {
            // fall back to file name or file extension rules
            result = matchFileNameWildcard(currentNode, key);
        }

        return result == null ? wildcardNode : result;
    }

    private ArmrRuleTree<ArmrFileSystem>.Node<ArmrFileSystem> matchFileNameWildcard(
        ArmrRuleTree<ArmrFileSystem>.Node<ArmrFileSystem> node, String key) {
        // Only from the root and only for keys with a separator, so name rules are tried once per
        // lookup, not at every wildcard.
        if (node.equals(root) && key.contains(File.separator)) {
            String fileName = key.substring(key.lastIndexOf(File.separatorChar) + 1);

            // Tries the bare file name first, then its extension: for "/a/b/x.tar.gz" it tries
            // "x.tar.gz", then ".gz".
            Node result = super.findNode(fileName);
            if (!isRuleFound(result)) {
                // try to match file extension
                int i = fileName.lastIndexOf(ArmrFileSystemRuleTree.FILE_EXTENSION_PREFIX);
                if (i != -1) {
                    result = super.findNode(fileName.substring(i));
                }
            }
            return result;
        }
        return null;
    }

    /**
     * Checks if rule can be applied by comparing current node value with the symbol.
     *
     * @param currentNode current node.
     * @param value       value to search in node.
     *
     * @return true if rule is applicable, false otherwise
     */
    @Override
    protected boolean isNodeApplicable(ArmrRuleTree<ArmrFileSystem>.Node<ArmrFileSystem> currentNode, char value) {
        // A wildcard may only begin or end at a directory boundary.
        return value == File.separatorChar || currentNode.getNodeValue() == File.separatorChar;
    }

    /**
     * Searches the data tree for file permissions by the given key.
     *
     * @param path the path to the file.
     *
     * @return the matching node, or <code>null</code> if no match was found.
     */
    @Override
    protected ArmrRuleTree<ArmrFileSystem>.Node<ArmrFileSystem> findNode(String path) {
        // check rules in normalized path
        String normalizedPath = PathNormalizer.normalize(path);
        Node result = super.findNode(normalizedPath);

        // Off Windows file systems, a path that normalization changed is retried as given when the
        // normalized path finds no rule.
        if (!PathUtils.isWindowsFileSystem && !isRuleFound(result) && !normalizedPath.equals(path)) {
            // fall back to the path as given when normalization changed it
            result = super.findNode(path);
        }

        return result;
    }

    private List<Result<ArmrFileSystem>> getNonLinkedRules() {
        List allNodes = getAllNodesWithRules();
        if (allNodes.isEmpty()) {
            return Collections.emptyList();
        }

        List<Result<ArmrFileSystem>> results = new ArrayList<Result<ArmrFileSystem>>();
        for (Node node : (List<Node>) allNodes) {
            String path = getCharacterSequenceInTree(node);
            // Non-priority rules share a path with a rule that took precedence, so they were never
            // linked.
            for (ArmrFileSystem rule : (List<ArmrFileSystem>) node.getNonPriorityRules()) {
                results.add(new Result<ArmrFileSystem>(path, rule));
            }
        }
        return results;
    }

    public void logLoadedRules() {
        for (Node node : getAllNodesWithRules()) {
            logger.logRuleLink(node.getPriorityRule());
        }
    }

    public void logNeverLinkedRules() {
        for (Result<ArmrFileSystem> result : getNonLinkedRules()) {
            // The rule that won at that path is looked up again to name it in the skip message.
            logger.logRuleLinkSkipped((ArmrRule) result.getRule(), "rule \"" + getRule(result.getPath()).getRuleName() + "\" has precedence");
        }
    }

    public void clearRules() {
        for (Node node : getAllNodesWithRules()) {
            // Only the priority rule was linked, so only it is unlinked and has its event limits
            // cleared; the others are just unloaded.
            ArmrFileSystem rule = (ArmrFileSystem) node.getPriorityRule();
            CefEventLimits.clear(rule);
            logger.logRuleUnlink(rule);
            logger.logRuleUnload(rule);
        }
        for (Result<ArmrFileSystem> result : getNonLinkedRules()) {
            logger.logRuleUnload((ArmrRule) result.getRule());
        }
    }
}
