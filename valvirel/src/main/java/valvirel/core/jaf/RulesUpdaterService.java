/*
 * Keeps the rule policy current while running: watchers on the local rules file and, when
 * configured, the rules directory call fileChanged, which triggers a firewall refresh. start
 * builds and starts the watchers and stop stops and forgets them. Any failure of the refresh is
 * caught and logged so it does not reach the watcher.
 */
package valvirel.core.jaf;

import drlvm.unsafe.Inaccessible;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import valvirel.core.config.LogCategory;
import valvirel.core.config.VMLog;
import valvirel.core.jaf.util.DirWatcher;
import valvirel.core.jaf.util.FileEventListener;
import valvirel.core.jaf.util.SingleFileWatcher;
import valvirel.core.jaf.util.WatchedFileEvent;
import valvirel.core.jaf.util.Watcher;

@Inaccessible
public class RulesUpdaterService implements FileEventListener {    

    private static final LogCategory LOG_CATEGORY = LogCategory.RULES_UPDATER_SERVICE;

    private final JavaApplicationFirewall jaf;

    private final Set<Watcher> watchers = new HashSet<Watcher>();
    
    public RulesUpdaterService(JavaApplicationFirewall jaf) {
        this.jaf = jaf;
    }
    
    @Override
    public void fileChanged(File file, WatchedFileEvent event) {
        // Other event kinds are ignored.
        if (event == WatchedFileEvent.CREATED || event == WatchedFileEvent.MODIFIED || event == WatchedFileEvent.DELETED) {
            refreshRulesSilently();
        }
    }

	public void start() {
		// The local file is watched even when it does not exist, so creating it later triggers a
		// load.
		Watcher w1 = new SingleFileWatcher(
			new HashSet<FileEventListener>(Arrays.asList(this)),
			jaf.getRulesFile()
			);

		watchers.add(w1);

		RulesDir rulesDir = jaf.getRulesDir();
		
		// Directory watching is added only when a RulesDir was accepted, limited by the same
		// valid-file filter.
		if(rulesDir != null) {
		    watchers.add(new DirWatcher(
	            new HashSet<FileEventListener>(Arrays.asList(this)),
	            rulesDir.getDir(),
	            DirWatcher.VALID_ARMR_FILES_FILTER
	            ));
		}

		for(Watcher w : watchers) {
			w.startWatching();
		}
	}

    public void stop() {
        cleanUpWatchers();
    }

    private void cleanUpWatchers() {
        for(Watcher w : watchers) {
            w.stopWatching();
        }

        // Clearing lets a later start begin with only the watchers it creates.
        watchers.clear();
    }
    
    private void refreshRulesSilently() {
        // Also catches the IllegalStateException thrown when initRules has not run yet, along with
        // parse failures.
        try {
            jaf.refreshRules();
        } catch (Throwable e) {
			// swallow
			VMLog.info(LOG_CATEGORY, "Unexpected exception:");
			VMLog.info(LOG_CATEGORY, e);
        }
    }
}
