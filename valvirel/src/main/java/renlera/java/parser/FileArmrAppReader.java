package renlera.java.parser;

import renlera.api.core.ArmrApp;
import renlera.api.grammar.ArmrLexer;
import renlera.api.grammar.ArmrParser;
import renlera.java.InvalidArmrAppException;
import renlera.java.InvalidArmrSyntaxError;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;

import org.antlr.v4.runtime.BaseErrorListener;
import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.Recognizer;
import org.antlr.v4.runtime.Token;

/**
 * Reads the apps of rules files, file after file and app after app.
 * <p>
 * An app with a syntax error raises {@link InvalidArmrSyntaxError}, an invalid app or rule
 * {@link InvalidArmrAppException}. The reader has then already moved past that app and keeps the
 * apps read so far, so calling {@link #readApps()} again goes on with the next app; the call that
 * reaches the end returns all the apps read.
 */
public class FileArmrAppReader {

    /**
     * apps collects every app read so far across calls and files; readApps returns a copy of it,
     * so later calls do not change an earlier result.
     */
    private final List<File> files;
    private final List<ArmrApp> apps = new ArrayList<>();

    /**
     * nextFile, fileApps and nextApp are the resume point: after an exception the next readApps
     * call goes on from here.
     */
    private int nextFile;
    /**
     * The apps of the file being read and their syntax errors; null before the file is parsed.
     */
    private List<ArmrParser.AppContext> fileApps;
    private List<List<String>> fileAppErrors;
    private int nextApp;

    public FileArmrAppReader(List<File> files) {
        this.files = files;
    }

    public Collection<ArmrApp> readApps() {
        while (nextFile < files.size()) {
            File file = files.get(nextFile);
            if (fileApps == null) {
                parse(file);
            }
            while (nextApp < fileApps.size()) {
                // nextApp is advanced before the visit, so an app whose visit throws is passed
                // over on the next call, not retried.
                int app = nextApp++;
                apps.add(new ArmrSingleAppVisitor(file.getPath(), fileAppErrors.get(app)).visitApp(fileApps.get(app)));
            }
            nextFile();
        }
        return Collections.unmodifiableList(new ArrayList<>(apps));
    }

    private void nextFile() {
        nextFile++;
        fileApps = null;
        nextApp = 0;
    }

    /**
     * Parses a file into its apps and hands each syntax error to the app it lies in.
     */
    private void parse(File file) {
        ArmrParser parser;
        try {
            parser = new ArmrParser(new CommonTokenStream(new ArmrLexer(CharStreams.fromPath(file.toPath(), StandardCharsets.UTF_8))));
        } catch (IOException e) {
            // Moving to the next file before throwing lets a retry go on with the next file
            // instead of failing on this one again.
            nextFile();
            throw new InvalidArmrAppException("cannot read ARMR rules file " + file.getPath() + ": " + e, e);
        }
        final TreeMap<Integer, String> errors = new TreeMap<>();
        // Drops the default console listener so the parser's syntax errors are only collected,
        // keyed by token index in file order.
        parser.removeErrorListeners();
        parser.addErrorListener(new BaseErrorListener() {
            @Override
            public void syntaxError(Recognizer<?, ?> recognizer, Object offendingSymbol, int line,
                                    int charPositionInLine, String msg, RecognitionException e) {
                // The parser reports a Token as the offending symbol; a second error at the same
                // token index replaces the first.
                errors.put(((Token) offendingSymbol).getTokenIndex(),
                        file.getPath() + ":" + line + ":" + charPositionInLine + ": syntax error: " + msg);
            }
        });
        fileApps = parser.apps().app();
        // With no app to attach them to, all errors of the file are thrown together.
        if (fileApps.isEmpty() && !errors.isEmpty()) {
            nextFile();
            throw new InvalidArmrSyntaxError(String.join(System.lineSeparator(), errors.values()));
        }
        // An error belongs to the last app starting at or before it, or to the first app.
        fileAppErrors = new ArrayList<>();
        for (int i = 0; i < fileApps.size(); i++) {
            // Apps starting at tokens 0, 40 and 90 get the errors in [MIN, 40), [40, 90) and [90,
            // MAX); errors before the first app go to the first app.
            int from = i == 0 ? Integer.MIN_VALUE : fileApps.get(i).getStart().getTokenIndex();
            int to = i == fileApps.size() - 1 ? Integer.MAX_VALUE : fileApps.get(i + 1).getStart().getTokenIndex();
            fileAppErrors.add(new ArrayList<>(errors.subMap(from, to).values()));
        }
    }
}
