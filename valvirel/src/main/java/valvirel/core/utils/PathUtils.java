package valvirel.core.utils;

import java.io.File;

/**
 * File system facts of the host.
 */
public final class PathUtils {

    /**
     * True on a Windows file system ('\' separator), where paths are case-insensitive and the
     * normalized path is the only one tried.
     */
    public static final boolean isWindowsFileSystem = File.separatorChar == '\\';

    /**
     * Holds only a constant, so it cannot be instantiated.
     */
    private PathUtils() {
    }
}
