/*
 * Tests that put ARMR rules files in a per-test temporary folder, name them through the
 * "oceanic.rules.local" and "oceanic.rules.dir" system properties, build a JavaApplicationFirewall
 * on the installed environment and call initRules(). They check the outcome through the static
 * lookups of ArmrRules and RuleSet. The environment is installed once for the class, and both
 * properties are cleared after each test. The second test also changes a file and passes the
 * MODIFIED event to a RulesUpdaterService bound to the same firewall.
 */
package renlera;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import renlera.api.core.ArmrRuleType;
import renlera.api.filesystem.ArmrFileSystemOperation;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import valvirel.core.armr.ArmrRules;
import valvirel.core.armr.file.FileSystemRuleStorage;
import valvirel.core.armr.sqli.SqlRuleStorage;
import valvirel.core.env.Environment;
import valvirel.core.jaf.JavaApplicationFirewall;
import valvirel.core.jaf.RuleSet;
import valvirel.core.jaf.RuleType;
import valvirel.core.jaf.RulesUpdaterService;
import valvirel.core.jaf.util.WatchedFileEvent;

/**
 * Rules files read by the firewall the way the agent starts it: the local rules file, the rules
 * folder, and a reload after a change.
 */
class ArmrRulesFileTest {

    /**
     * JUnit creates a fresh folder for each test and deletes it afterwards, so no rules file
     * outlives its test.
     */
    @TempDir
    Path dir;

    @BeforeAll
    static void installEnvironment() throws Exception {
        // Runs once for the class; install() returns early if an environment is already installed,
        // so test classes sharing the JVM use the same one.
        ArmrTestEnvironment.install();
    }

    /**
     * System properties are JVM-wide, so a property left set would make a later test read this
     * test's rules files.
     */
    @AfterEach
    void clearFlags() {
        System.clearProperty("oceanic.rules.local");
        System.clearProperty("oceanic.rules.dir");
    }

    @Test
    void ruleOfEachFamilyReachesItsStorage() throws Exception {
        Path rules = dir.resolve("rules.armr");
        // The resource is looked up relative to this class's package; if it is missing the stream
        // is null and Files.copy fails with a NullPointerException.
        try (InputStream in = getClass().getResourceAsStream("all-families.armr")) {
            Files.copy(in, rules);
        }
        System.setProperty("oceanic.rules.local", rules.toString());

        new JavaApplicationFirewall(Environment.getEnvironment()).initRules();

        // One check per family: the SQL storage's successful-attempt rule names the vendor
        // "mysql", the filesystem storage finds its rule by path and READ, and the XSS_HTML rule
        // set is no longer empty.
        SqlRuleStorage sql = ArmrRules.getRulesFor(ArmrRuleType.SQL);
        assertEquals("mysql", sql.getSuccessfulAttemptRule().getVendor().getName().toString());
        FileSystemRuleStorage fileSystem = ArmrRules.getRulesFor(ArmrRuleType.FILESYSTEM);
        assertEquals("Deny shadow reads",
                fileSystem.getFileAccessRule("/etc/shadow", ArmrFileSystemOperation.READ).getRuleName().toString());
        assertFalse(RuleSet.isEmpty(RuleType.XSS_HTML));
    }

    @Test
    void everyFileOfTheRulesFolderIsReadAndReadAgainWhenChanged() throws Exception {
        Path rulesDir = Files.createDirectory(dir.resolve("rules"));
        Path first = write(rulesDir.resolve("first.armr"), "first", "/bin/sh");
        write(rulesDir.resolve("second.armr"), "second", "/bin/csh");
        // The local rules file is empty, so only the two files in the folder supply FILE_EXEC
        // rules.
        System.setProperty("oceanic.rules.local", Files.createFile(dir.resolve("empty.armr")).toString());
        System.setProperty("oceanic.rules.dir", rulesDir.toString());
        // Kept in a variable because the updater below has to work on this same firewall.
        JavaApplicationFirewall jaf = new JavaApplicationFirewall(Environment.getEnvironment());
        jaf.initRules();
        assertNotNull(RuleSet.getRule(RuleType.FILE_EXEC, "/bin/sh"));
        assertNotNull(RuleSet.getRule(RuleType.FILE_EXEC, "/bin/csh"));

        write(first, "first", "/bin/zsh");
        // The assertions that follow expect "/bin/sh" to be gone and "/bin/zsh" to be present, so
        // the changed file's rules replace its old ones rather than adding to them.
        new RulesUpdaterService(jaf).fileChanged(first.toFile(), WatchedFileEvent.MODIFIED);

        assertNotNull(RuleSet.getRule(RuleType.FILE_EXEC, "/bin/zsh"));
        assertNull(RuleSet.getRule(RuleType.FILE_EXEC, "/bin/sh"));
    }

    private static Path write(Path file, String appName, String program) throws Exception {
        // Builds one app at version 2.6 with one protecting process rule; for example ("first",
        // "/bin/sh") gives the rule "no /bin/sh". Files.write truncates an existing file, so
        // writing the same path again replaces its rules.
        String rules = "app(\"" + appName + "\"):\n"
                + "    requires(version: 2.6)\n"
                + "    process(\"no " + program + "\"):\n"
                + "        execute(\"" + program + "\")\n"
                + "        protect()\n"
                + "    end process\n"
                + "end app\n";
        return Files.write(file, rules.getBytes(StandardCharsets.UTF_8));
    }
}
