/*
 * Resolves the rules file and the properties file, each from an explicit path or a default under
 * the home folder, and rejects either if it names a directory. It then picks a per-instance
 * properties file next to the properties file and loads it into Configuration.OBNONEX_PROPERTIES.
 * With SharedProperties on, processes sharing one properties file claim distinct instance files.
 * Each takes a non-blocking lock on a companion .lock file and moves to the next number while the
 * lock is refused. The winning lock is kept in a public field; the channel and file behind each
 * attempt sit in static fields.
 */
package obnonex.localfs;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.security.InvalidParameterException;

import obnonex.controller.ControllerException;
import obnonex.safezone.Configuration;
import obnonex.safezone.Logger;

public class ConfigurationFiles {

    private static final Logger logger = Logger.getInstance();

    private static final int FIRST_INSTANCE_NUMBER = 1;

    private static final int SHARED_INSTANCE_NUMBER_LIMIT = 128;

    private static final String DEFAULT_RULES_FILE_NAME = "rules.armr";

    private final File rulesFile;
    private final File obnonexPropertiesFile;

    private File instanceObnonexPropertiesFile;   // instance.<name> or instanceN.<name> next to the properties file
    /**
     * Non-null only after a successful claim in shared mode; without SharedProperties it stays
     * null.
     */
    public FileLock instanceObnonexPropertiesFileLock;

    /**
     * Static, so every instance and every lock attempt overwrites them; they refer to the last
     * .lock file tried.
     */
    private static FileChannel lockedFileChannel;
    private static RandomAccessFile raf;

    public ConfigurationFiles(File oceanicHome, String obnonexPropertiesFilePath, String rulesFilePath) throws ControllerException {
        // Signals a bad home folder with an unchecked exception rather than ControllerException.
        if (oceanicHome==null || !oceanicHome.exists() || !oceanicHome.isDirectory()) {
            throw new InvalidParameterException("OceanicHome folder does not exist");
        }

        if (rulesFilePath!=null && rulesFilePath.length()!=0) {
            rulesFile = new File(rulesFilePath);
        }
        else {
            rulesFile = new File(oceanicHome.getPath(), DEFAULT_RULES_FILE_NAME);
        }
        // Only a directory fails here; a path that does not exist yet passes.
        FileOperations.verifyNotDirectory(rulesFile);

        if (obnonexPropertiesFilePath!=null && obnonexPropertiesFilePath.length()!=0) {
            obnonexPropertiesFile = new File(obnonexPropertiesFilePath);
        }
        else {
            obnonexPropertiesFile = new File(oceanicHome.getPath(), "oceanic.properties");
        }
        FileOperations.verifyNotDirectory(obnonexPropertiesFile);

        resolveInstanceObnonexPropertiesFile();
    }

    public File getObnonexPropertiesFile() {
        return obnonexPropertiesFile;
    }

    public File getInstanceObnonexPropertiesFile() {
        return instanceObnonexPropertiesFile;
    }

    public File getRulesFile() {
        return rulesFile;
    }

    public String rulesFileCanonicalPath() throws ControllerException {
        String rulesFilePath;
        try {
            rulesFilePath = getRulesFile().getCanonicalPath();
        } catch (IOException e) {
            throw new ControllerException("Unable to establish canonical path to rules file.", e);
        }
        return rulesFilePath;
    }

    private void resolveInstanceObnonexPropertiesFile() throws ControllerException {
        // Number 1 carries no digit: oceanic.properties gives instance.oceanic.properties.
        instanceObnonexPropertiesFile = createInstanceObnonexPropertiesFile(FIRST_INSTANCE_NUMBER);
        if (Configuration.OBNONEX_PROPERTIES.getObnonexBooleanOrFalse("SharedProperties")) {
        	
            try {
                instanceObnonexPropertiesFileLock = lockInstanceObnonexPropertiesFile(instanceObnonexPropertiesFile);
                int instanceNumber = FIRST_INSTANCE_NUMBER;
                while (instanceObnonexPropertiesFileLock == null) {
                    // The test uses the value before the increment. After the first file is
                    // refused, instance2 up to instance129 are tried, and the throw comes once
                    // instance129 is refused too.
                    if (instanceNumber++ > SHARED_INSTANCE_NUMBER_LIMIT) {
                        throw new ControllerException("Number of instances that share obnonex.properties exceeds a limit of " + SHARED_INSTANCE_NUMBER_LIMIT);
                    }
                    instanceObnonexPropertiesFile = createInstanceObnonexPropertiesFile(instanceNumber);
                    instanceObnonexPropertiesFileLock = lockInstanceObnonexPropertiesFile(instanceObnonexPropertiesFile);
                }
            } catch (IOException e) {
                // An IOException here can only come from creating the instance file, because lock
                // failures are caught inside lockInstanceObnonexPropertiesFile and turned into
                // null.
                throw new ControllerException("Failed to create instance properties file named " + instanceObnonexPropertiesFile.getPath() +
                                              ". Caused by: " + e.getMessage());
            }
        }

        // Runs in both modes; without SharedProperties the unnumbered instance file is loaded,
        // whether or not it exists.
        Configuration.OBNONEX_PROPERTIES.loadPropertiesFromFile(instanceObnonexPropertiesFile);
        String nodeId = Configuration.OBNONEX_PROPERTIES.getObnonexProperty("NodeId");
        if (nodeId != null) {
            Configuration.OBNONEX_PROPERTIES.setObnonexProperty("NodeId", nodeId);
        }
    }

    private File createInstanceObnonexPropertiesFile(int instanceNumber) {
    	
        String prefix = "instance";
        if (instanceNumber > FIRST_INSTANCE_NUMBER) prefix += instanceNumber;
        prefix += '.';
        return new File(obnonexPropertiesFile.getParentFile(), prefix + obnonexPropertiesFile.getName());
    }

    /**
     * Returns null, which the caller treats as "try the next number", in two cases: tryLock
     * reports the lock held by another program, or opening or locking throws. Creates the instance
     * file and its .lock file if they are missing.
     */
    static FileLock lockInstanceObnonexPropertiesFile(File obnonexPropertiesFile) throws IOException {
        if (obnonexPropertiesFile==null) return null;
        if (!obnonexPropertiesFile.exists()) obnonexPropertiesFile.createNewFile();

        FileLock lock;
        try {
            File lockFile = new File(obnonexPropertiesFile.getAbsolutePath()+".lock");
            if (!lockFile.exists()) lockFile.createNewFile();
            raf = new RandomAccessFile(lockFile,"rw");
            lockedFileChannel = raf.getChannel();
            lock = lockedFileChannel.tryLock();
        } catch (IOException e) {
            lock = null;
            logger.debug("unable to obtain a lock on " + obnonexPropertiesFile.getPath()+". Caused by: " + e.getMessage());
        } catch (OverlappingFileLockException e) {
            lock = null;
            logger.debug("unable to obtain a lock on " + obnonexPropertiesFile.getPath()+". Caused by OverlappingFileLockException: " + e.getMessage());
        }
        return lock;
    }
}
