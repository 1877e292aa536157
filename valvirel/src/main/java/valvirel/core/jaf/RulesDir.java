/*
 * Wraps the configured rules directory. createfromPath validates the path and, depending on which
 * check fails, returns the directory or null; getArmrFiles supplies the readable .armr files to
 * the firewall's loader, and problems are logged as RELOAD_RULES engine events.
 */
package valvirel.core.jaf;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import valvirel.core.armr.ArmrLogger;
import valvirel.core.config.ConsoleLogger;
import valvirel.core.config.LogCategory;
import valvirel.core.config.VMLog;
import valvirel.core.logging.CefEventType;
import valvirel.core.logging.CefSeverity;

public class RulesDir {

    private static final String ARMR_FILE_EXTENSION = ".armr";

	private final File dir;
    private final ArmrLogger logger;

    public static boolean isValidArmrFile(File file) {
    	
        // The length check rejects a file named just ".armr"; the suffix test ignores case, so
        // "A.ARMR" passes.
        return file != null &&
        	   file.isFile() &&
        	   file.canRead() &&
        	   file.getName().length() > ARMR_FILE_EXTENSION.length() && 
        	   file.getName().toLowerCase().endsWith(ARMR_FILE_EXTENSION);
    }
    
	public static RulesDir createfromPath(String path) {

		VMLog.debug(LogCategory.RULES_UPDATER_SERVICE, "RulesDir configured to " + path);

		// A null path yields null without logging a problem.
		if (path != null) {
			RulesDir rulesDir = new RulesDir(path);

			try {

				rulesDir.checkInvalidSetup();
                return rulesDir;
                
			} catch (InvalidRulesConfigurationException e) {

				rulesDir.logProblem(e);
				ConsoleLogger.warning(e.getMessage());
				
				// Missing, non-directory or unreadable paths still return the object, so its files
				// are read and watched later; empty, hidden or non-absolute paths return null.
				if(e instanceof AllowedRulesConfigurationException)
				    return rulesDir;
                
                return null;
			}
			
		}

		return null;
	}

	RulesDir(String path) {
	    dir = new File(path);
	    logger = new ArmrLogger();
	}

    public List<File> getArmrFiles() {
        File[] files = dir.listFiles();
        
        // listFiles returns null when the path is not a readable directory, which becomes an empty
        // list.
        if (files == null || files.length == 0)
            return Collections.emptyList();
        
        List<File> ret = new ArrayList<File>();
        
        for (File f : files) {
            if (isValidArmrFile(f)) {
                ret.add(f);
            }
        }
        
        return ret;
    }
    
    public File getDir() {
        return dir;
    }

    /**
     * Checks run in this order and the first failure decides the exception type; e.g. a relative
     * path that does not exist fails the existence check first and so raises the allowed kind.
     */
    private void validateConfiguration() throws InvalidRulesConfigurationException {
        if(dir.getPath().trim().length() == 0) {
            throw new InvalidRulesConfigurationException("Configured rules directory name should not be an empty string");
        }

        if(!dir.exists()) {
            throw new AllowedRulesConfigurationException("Configured rules directory \"" + dir.getPath() + "\" does not exist");
        }

		if(!dir.isDirectory()) {
			throw new AllowedRulesConfigurationException("Configured rules directory \"" + dir.getPath() + "\" must point to a valid directory on the file system");
		}

		if(!dir.canRead()) {
			throw new AllowedRulesConfigurationException("Configured rules directory \"" + dir.getPath() + "\" is not accessible");
		}

        if(dir.isHidden()) {
            throw new InvalidRulesConfigurationException("Configured rules directory \"" + dir.getPath() + "\" should not be hidden");
        }

        // Any ".." in the path is rejected, even inside a name such as "a..b".
        if(!dir.isAbsolute() || dir.getPath().contains("..")) {
            throw new InvalidRulesConfigurationException("Configured rules directory \"" + dir.getPath() + "\" is not absolute");
        }
    }

	/**
	 * Runs only after validation passed, so the directory existed and was readable; unexpected
	 * entries such as subdirectories are logged at low severity and do not fail the setup.
	 */
	public void checkInvalidSetup() throws InvalidRulesConfigurationException {
		validateConfiguration();

		for(File f: dir.listFiles()) {
			if(!isValidArmrFile(f)) {
				logInfo("Configured rules directory contains unexpected file: " + f.getName());
			}
		}
	}

	private void log(String message, CefSeverity severity) {
        logger.logEngineEvent(CefEventType.RELOAD_RULES, severity, message);
	}

	private void logProblem(Exception e) {
	    log(e.getMessage(), CefSeverity.HIGH);
	}

	public void logInfo(String message) {
		log(message, CefSeverity.LOW);
	}
}
