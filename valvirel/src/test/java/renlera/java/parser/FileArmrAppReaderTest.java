/*
 * Tests how FileArmrAppReader reports a bad app and then goes on: each failing readApps() call
 * throws for one app, and a later call returns the apps that were read without error. write() puts
 * each rules text into a fresh file in the per-test folder. appNames() reduces the result to app
 * names in the collection's iteration order, so the assertions also fix that order.
 */
package renlera.java.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import renlera.api.core.ArmrApp;
import renlera.java.InvalidArmrAppException;
import renlera.java.InvalidArmrSyntaxError;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileArmrAppReaderTest {

    /**
     * One valid app at version 2.6 with a single process rule. Tests derive other apps with
     * replace(); for example replace("good", "last") renames only the app, because "good" appears
     * nowhere else in the text.
     */
    private static final String GOOD_APP = "app(\"good\"):\n"
            + "    requires(version: 2.6)\n"
            + "    process(\"no shells\"):\n"
            + "        execute(\"/bin/sh\")\n"
            + "        protect()\n"
            + "    end process\n"
            + "end app\n";

    @TempDir
    File dir;

    /**
     * The firewall calls readApps() again after each failure; the reader goes on after the bad app
     * and keeps the apps it read.
     */
    @Test
    void badRuleIsRefusedWithTheValidatorsMessageAndTheOtherAppsStayRead() throws Exception {
        // One file holding three apps: good in the first seven lines, then bad, then last. A
        // filesystem rule with both read and write is refused.
        FileArmrAppReader reader = new FileArmrAppReader(Collections.singletonList(write(GOOD_APP
                + "app(\"bad\"):\n"
                + "    requires(version: 2.6)\n"
                + "    filesystem(\"shadow\"):\n"
                + "        read(\"/etc/shadow\")\n"
                + "        write(\"/etc/shadow\")\n"
                + "        protect()\n"
                + "    end filesystem\n"
                + "end app\n"
                + GOOD_APP.replace("good", "last"))));

        InvalidArmrAppException error = assertThrows(InvalidArmrAppException.class, reader::readApps);
        // The expected ":10" is where filesystem("shadow") opens in the written file, not the line
        // of the write declaration.
        assertTrue(error.getMessage().endsWith(":10: ARMR filesystem rule \"shadow\": "
                + "ARMR filesystem rules must contain only one of \"read\" or \"write\""), error.getMessage());
        // The second call does not throw again: the bad app is skipped, and good and last, from
        // before and after it, come back in file order.
        assertEquals(List.of("good", "last"), appNames(reader.readApps()));
    }

    /**
     * Errors of the parse tree itself: the reader names the place, and the apps around stay read.
     */
    @Test
    void parseErrorsRefuseOnlyTheirApp() throws Exception {
        // The ')' after execute("/bin/sh" is missing, so the parser stops at protect, which starts
        // at column 8 of the next line.
        String syntaxError = "app(\"syntax\"):\n"
                + "    requires(version: 2.6)\n"
                + "    process(\"no shells\"):\n"
                + "        execute(\"/bin/sh\"\n"
                + "        protect()\n"
                + "    end process\n"
                + "end app\n";
        // Inserts detect() and a second protect() after the first protect(), so protect is
        // declared twice in the app "twice".
        String twice = GOOD_APP.replace("good", "twice").replace("        protect()\n", "        protect()\n        detect()\n        protect()\n");
        String endMismatch = GOOD_APP.replace("good", "mismatch").replace("end process", "end library");
        String noRequires = GOOD_APP.replace("good", "old").replace("    requires(version: 2.6)\n", "");
        // The first file holds syntaxError, good and twice; the second holds endMismatch and
        // noRequires. The expected ":21", ":3" and ":8" count lines within each file.
        FileArmrAppReader reader = new FileArmrAppReader(List.of(write(syntaxError + GOOD_APP + twice), write(endMismatch + noRequires)));

        List<String> messages = new ArrayList<>();
        Collection<ArmrApp> apps = null;
        // readApps() is called again after each exception until it returns; here that means four
        // failures, one per bad app in file order, and then a successful call.
        while (apps == null) {
            try {
                apps = reader.readApps();
            } catch (InvalidArmrSyntaxError | InvalidArmrAppException e) {
                // The class name tells the two exception types apart, and the message is kept from
                // its first colon onward, for example ":5:8: syntax error...".
                messages.add(e.getClass().getSimpleName() + " " + e.getMessage().substring(e.getMessage().indexOf(':')));
            }
        }

        assertEquals(List.of(
                "InvalidArmrSyntaxError :5:8: syntax error: mismatched input 'protect' expecting {')', ','}",
                "InvalidArmrAppException :21: ARMR process rule \"no shells\": declaration \"protect\" is given twice",
                "InvalidArmrAppException :3: ARMR process rule \"no shells\": the rule ends with \"end library\" instead of \"end process\"",
                "InvalidArmrAppException :8: ARMR app \"old\": missing requires(version: major.minor) declaration"),
                messages);
        // Only good remains; the other four apps across both files were refused.
        assertEquals(List.of("good"), appNames(apps));
    }

    private File write(String rules) throws Exception {
        // createTempFile gives each call a distinct name, so one test can write several files.
        File file = File.createTempFile("rules", ".armr", dir);
        Files.write(file.toPath(), rules.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static List<String> appNames(Collection<ArmrApp> apps) {
        List<String> names = new ArrayList<>();
        for (ArmrApp app : apps) {
            names.add(app.getAppName().toString());
        }
        return names;
    }
}
