/*
 * A parameterized test that wraps each rule from the table in a one-app rules file at the row's
 * language version and reads it with FileArmrAppReader. It expects an InvalidArmrAppException
 * whose message contains the row's text. Rows use '|' as the delimiter so the rule text can hold
 * commas. Single quotes in both the rule and the expected text are turned into double quotes
 * before writing and before the check, so the table needs no escaped double quotes.
 */
package renlera.impl;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import renlera.java.InvalidArmrAppException;
import renlera.java.parser.FileArmrAppReader;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * The checks of the validators, one rule per check, each in an app of the given language version.
 */
class ArmrValidatorsTest {

    /**
     * Each invocation counts as its own test, so every row gets a fresh folder and its own
     * rules.armr.
     */
    @TempDir
    File dir;

    /**
     * The display name shows the version and the expected text, for example "2.6: unsupported
     * declaration 'delete'".
     */
    @ParameterizedTest(name = "{0}: {2}")
    @CsvSource(delimiter = '|', value = {
        // unknown declaration
        "2.6|filesystem('f'): read('/a') delete('/b') protect() end filesystem|unsupported declaration 'delete'",
        // missing declaration
        "2.6|sql('s'): input(http) protect() end sql|missing 'injection' declaration for ARMR sql rule",
        "2.6|library('l'): protect() end library|missing 'load' declaration",
        // values of the wrong kind
        "2.6|filesystem('f', os: [linux, beos]): read('/a') protect() end filesystem|unsupported entry in 'os': 'beos'",
        "2.6|filesystem('f'): read('etc/passwd') protect() end filesystem|path 'etc/passwd' must be absolute",
        "2.6|dns('d'): lookup('a.com', 'b.com') protect() end dns|must hold exactly one host name",
        "2.6|process('p'): execute('/bin/sh') protect() metadata(cvss: 11) end process|'cvss' key must be a score",
        "2.6|patch('p'): function('a/B') location(entry) code(language: java): <% %> end patch|'function' must start with the function",
        "2.6|marshal('m'): deserialize(java) protect() end marshal|'deserialize' must turn on rce or dos",
        // actions
        "2.6|process('p'): execute('/bin/sh') allow() protect() end process|must declare only one action",
        "2.6|process('p'): execute('/bin/sh') protect(severity: 11) end process|'severity' must be an integer from 0 to 10",
        "2.6|socket('s'): connect(client: {port: 25}) protect(connection: secure) end socket|only supported with 'accept' on the server side",
        "2.2|http('h'): header-injection(headers) protect(stacktrace: full) end http|unsupported parameter 'stacktrace' for action 'protect'",
        // what a language version has
        "2.0|http('h'): open-redirect('a.com') input(http) protect() end http|unsupported declaration 'open-redirect'",
        "2.7|http('h'): csrf(same-origin, token-name: 'x') protect() end http|unsupported option 'token-name' of 'csrf'",
        "2.0|socket('s'): accept(server: {}) protect() end socket|ARMR socket rules are not part of ARMR 2.0",
        "1.5|http('h'): request() validate(cookies: 'id', regex: '^[0-9]+$') end http|must contain both 'action' and 'validate'"
    })
    void invalidRuleIsRefused(String version, String rule, String message) throws Exception {
        File file = new File(dir, "rules.armr");
        // For version 2.6 this gives four lines: app('t'):, then requires(version: 2.6), then the
        // whole rule on one line, then end app.
        String rules = "app('t'):\n    requires(version: " + version + ")\n    " + rule + "\nend app\n";
        // The quote swap covers the whole content, including the app name and the version line.
        Files.write(file.toPath(), rules.replace('\'', '"').getBytes(StandardCharsets.UTF_8));

        // assertThrows fails if readApps() returns normally, meaning the rule was accepted, or if
        // it throws anything other than InvalidArmrAppException or a subtype of it.
        InvalidArmrAppException error = assertThrows(InvalidArmrAppException.class,
                () -> new FileArmrAppReader(Collections.singletonList(file)).readApps());
        // Only containment is checked, so the expected text can be a fragment; on failure the full
        // message is shown.
        assertTrue(error.getMessage().contains(message.replace('\'', '"')), error.getMessage());
    }
}
