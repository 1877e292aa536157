/*
 * Reads a filesystem rule's path list as a plain string array through ArmrRuleReader.
 */
package valvirel.core.armr.file;

import renlera.api.filesystem.ArmrFileSystem;

import valvirel.core.armr.ArmrRuleReader;

final class FileArmrRuleReader {

    static String[] getFilePaths(ArmrFileSystem rule) {
        return ArmrRuleReader.toStringArray(rule.getPaths());
    }
}
