/*
 * Builds one app object from the parse tree of a single app. visitApp fails at once if the parser
 * reported syntax errors for this app. Otherwise it checks the opening and closing keywords, reads
 * the name and the optional version, and removes the requires and metadata declarations from the
 * header map. Each rule declaration then becomes a symbol table, which a validator chosen by the
 * required version turns into a rule added to the app. The lower visitors convert parameters,
 * lists, dictionaries and values into Armr objects from the leaves up. App and rule errors go
 * through appError, which prefixes the source name and the start line.
 */
package renlera.java.parser;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrConstant;
import renlera.api.ArmrInteger;
import renlera.api.ArmrList;
import renlera.api.ArmrNamedValue;
import renlera.api.ArmrObject;
import renlera.api.ArmrString;
import renlera.api.constants.ArmrGeneralConstants;
import renlera.api.constants.ArmrPatchConstants;
import renlera.api.core.ArmrApp;
import renlera.api.core.ArmrMetadata;
import renlera.api.core.ArmrObjectIterator;
import renlera.api.core.ArmrRuleType;
import renlera.api.core.ArmrVersion;
import renlera.api.grammar.ArmrBaseVisitor;
import renlera.api.grammar.ArmrParser;
import renlera.impl.core.ArmrAppImpl;
import renlera.impl.core.ArmrRuleImpl;
import renlera.impl.core.InvalidArmrRuleException;
import renlera.impl.core.Validatable;
import renlera.impl.core.ValidationError;
import renlera.impl.core.validators.v2.ArmrMetadataValidator;
import renlera.impl.factory.ArmrRuleValidatorFactory;
import renlera.impl.interpreter.ArmrInterpreterUtils;
import renlera.java.ArmrPrimitives;
import renlera.java.InvalidArmrAppException;
import renlera.java.InvalidArmrSyntaxError;
import renlera.java.builder.ArmrRuleBuilder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.tree.ParseTree;
import org.antlr.v4.runtime.tree.TerminalNode;

/**
 * Turns the parse tree of one app into an {@link ArmrApp}:
 * <pre>
 * app("Demo protections", version: 1):
 *     requires(version: 2.6)
 *     metadata(description: "...")
 *     filesystem("Deny shadow reads", os: [linux]):
 *         read("/etc/shadow")
 *         protect(message: "shadow access blocked", severity: 7)
 *     end filesystem
 * end app
 * </pre>
 * Each rule becomes a symbol table: its keyword maps to the parameters of the rule declaration,
 * and each declaration name to its parameters (a code declaration also holds its source under
 * {@code source}). The validator of the rule type and the app's language version checks the table
 * and fills the builder of the rule.
 * <p>
 * A syntax error raises {@link InvalidArmrSyntaxError}; an invalid app or rule raises
 * {@link InvalidArmrAppException} with the validator's message, the rule and its line.
 */
public class ArmrSingleAppVisitor extends ArmrBaseVisitor<Object> {

    /**
     * Only used as the first part of each appError message.
     */
    private final String sourceName;
    /**
     * A non-empty list makes visitApp throw before it reads any node of the tree.
     */
    private final List<String> syntaxErrors;

    /**
     * @param sourceName   names the rules file in the messages
     * @param syntaxErrors the syntax errors the parser reported inside the app
     */
    public ArmrSingleAppVisitor(String sourceName, List<String> syntaxErrors) {
        this.sourceName = sourceName;
        this.syntaxErrors = syntaxErrors;
    }

    /**
     * Returns the rule keyword of a symbol table, which is its first key.
     */
    public static ArmrConstant getArmrRuleName(Map<String, ArmrList> visitorSymbolTable) {
        // Depends on the insertion order of the LinkedHashMap built by visitRuleDeclaration, where
        // the keyword is put first. An empty table gives null.
        return visitorSymbolTable.isEmpty() ? null
                : ArmrPrimitives.newArmrConstant(visitorSymbolTable.keySet().iterator().next());
    }

    @Override
    public ArmrApp visitApp(ArmrParser.AppContext ctx) {
        // The check comes first, so the later steps never read a tree the parser had to recover
        // from. The messages are joined one per line.
        if (!syntaxErrors.isEmpty()) {
            throw new InvalidArmrSyntaxError(String.join(System.lineSeparator(), syntaxErrors));
        }
        ArmrParser.AppDeclarationContext header = ctx.appDeclaration();
        ArmrObjectIterator parameters = visitParameterListDeclaration(header.parameterListDeclaration()).getObjectIterator();
        // The first header parameter is taken as the name. With no parameters the name stays null
        // and fails the string check below.
        ArmrObject appName = parameters.hasNext() == ArmrBoolean.TRUE ? parameters.next() : null;
        // Both keywords must be the app keyword, so a header like app("x"): closed by end
        // filesystem is rejected here.
        if (!ArmrGeneralConstants.APP_KEY.toString().equals(header.IDENTIFIER().getText())
                || !header.IDENTIFIER().getText().equals(ctx.IDENTIFIER().getText())) {
            throw appError(ctx, "ARMR app", "an app starts with " + ArmrGeneralConstants.APP_KEY
                    + "(\"name\"): and ends with end " + ArmrGeneralConstants.APP_KEY);
        }
        // Rejects a missing name, a non-string such as app(42), and an empty string such as
        // app("").
        if (!(appName instanceof ArmrString) || ((ArmrString) appName).isEmpty() == ArmrBoolean.TRUE) {
            throw appError(ctx, "ARMR app", "an app must start with a non-empty name string");
        }
        String appText = "ARMR app \"" + appName + "\"";
        // The app version is 1 unless the header gives another.
        ArmrObject appVersion = ArmrPrimitives.newArmrInteger(1);
        // A second parameter must be the named value version holding an integer, such as version:
        // 1. It is looked up in a one-element list. A non-integer result or a third parameter
        // fails.
        if (parameters.hasNext() == ArmrBoolean.TRUE) {
            ArmrObject parameter = parameters.next();
            appVersion = ArmrInterpreterUtils.findArmrNamedValue(ArmrGeneralConstants.VERSION_KEY,
                    ArmrPrimitives.newArmrList(parameter));
            if (!(appVersion instanceof ArmrInteger) || parameters.hasNext() == ArmrBoolean.TRUE) {
                throw appError(ctx, appText, "an app takes its name and " + ArmrGeneralConstants.VERSION_KEY + ": n");
            }
        }

        // Header declarations in source order. A name given twice already fails inside
        // declarations().
        Map<String, ArmrList> declarations = declarations(ctx, appText, header.nestedRuleDeclaration());
        // Removing requires from the map, rather than just reading it, leaves only unsupported
        // names for the emptiness check below. The value must be a version such as 2.6; a plain
        // integer such as 2 fails the instanceof check.
        ArmrObject requiredVersion = ArmrInterpreterUtils.findArmrNamedValue(
                ArmrGeneralConstants.VERSION_KEY, declarations.remove(ArmrGeneralConstants.REQUIRES_KEY.toString()));
        if (!(requiredVersion instanceof ArmrVersion)) {
            throw appError(ctx, appText, "missing " + ArmrGeneralConstants.REQUIRES_KEY + "("
                    + ArmrGeneralConstants.VERSION_KEY + ": major.minor) declaration");
        }
        ArmrMetadata metadata;
        try {
            // metadata is removed as well. remove hands the validator null when the header has no
            // metadata declaration.
            metadata = new ArmrMetadataValidator(declarations.remove(ArmrGeneralConstants.METADATA_KEY.toString()))
                    .validateMetadata();
        } catch (ValidationError e) {
            throw appError(ctx, appText, e.getMessage());
        }
        // Anything left after both removals is unsupported. Only the first leftover name, in
        // declaration order, is reported.
        if (!declarations.isEmpty()) {
            throw appError(ctx, appText, "unsupported app declaration \"" + declarations.keySet().iterator().next()
                    + "\". An app declares " + ArmrGeneralConstants.REQUIRES_KEY + " and " + ArmrGeneralConstants.METADATA_KEY);
        }

        // The three casts hold because of the instanceof checks above.
        ArmrAppImpl app = new ArmrAppImpl((ArmrString) appName, (ArmrInteger) appVersion, (ArmrVersion) requiredVersion, metadata);
        // Rules are built in source order after the app exists, because each rule needs its
        // required version and name. The first invalid rule throws, so no app is returned.
        for (ArmrParser.RuleDeclarationContext rule : ctx.ruleDeclaration()) {
            app.addRule(createRule(rule, app));
        }
        return app;
    }

    /**
     * Validates one rule with the validator of its type and language version and builds it.
     */
    private ArmrRuleImpl createRule(ArmrParser.RuleDeclarationContext ctx, ArmrApp app) {
        // Visiting first also checks that the closing keyword matches and that no declaration is
        // given twice.
        Map<String, ArmrList> symbolTable = visitRuleDeclaration(ctx);
        String keyword = ctx.IDENTIFIER(0).getText();
        String ruleText = ruleText(keyword, symbolTable.get(keyword));
        // Used only as a membership check; the result is discarded. An unknown keyword turns the
        // IllegalArgumentException into an app error naming the rule.
        try {
            ArmrRuleType.fromConstant(ArmrPrimitives.newArmrConstant(keyword));
        } catch (IllegalArgumentException e) {
            throw appError(ctx, ruleText, "unknown rule type \"" + keyword + "\"");
        }
        Validatable<? extends ArmrRuleBuilder, InvalidArmrRuleException> validator =
                ArmrRuleValidatorFactory.createRuleValidator(app.getRequiredVersion(), symbolTable);
        if (validator == null) {
            throw appError(ctx, ruleText, "ARMR " + keyword + " rules are not part of ARMR " + app.getRequiredVersion());
        }
        try {
            // The validator's builder creates the rule under the app's name. Its rule errors are
            // rethrown with the rule and its line.
            return (ArmrRuleImpl) validator.validate().createArmrRule(app.getAppName());
        } catch (InvalidArmrRuleException e) {
            throw appError(ctx, ruleText, e.getMessage());
        }
    }

    @Override
    public Map<String, ArmrList> visitRuleDeclaration(ArmrParser.RuleDeclarationContext ctx) {
        String keyword = ctx.IDENTIFIER(0).getText();
        ArmrList parameters = visitParameterListDeclaration(ctx.parameterListDeclaration());
        String ruleText = ruleText(keyword, parameters);
        // The rule must close with its own keyword. For example, filesystem(...): closed by end
        // network fails.
        if (!keyword.equals(ctx.IDENTIFIER(1).getText())) {
            throw appError(ctx, ruleText, "the rule ends with \"end " + ctx.IDENTIFIER(1).getText()
                    + "\" instead of \"end " + keyword + "\"");
        }
        List<ParserRuleContext> declarations = new ArrayList<>();
        // Walking the children, instead of calling two typed getters, keeps nested and source-code
        // declarations interleaved in source order.
        for (ParseTree child : ctx.children) {
            if (child instanceof ArmrParser.NestedRuleDeclarationContext
                    || child instanceof ArmrParser.SourceCodeDeclarationContext) {
                declarations.add((ParserRuleContext) child);
            }
        }
        Map<String, ArmrList> symbolTable = new LinkedHashMap<>();
        symbolTable.put(keyword, parameters);
        symbolTable.putAll(declarations(ctx, ruleText, declarations));
        // declarations() already rejects repeats among the declarations. This catches a
        // declaration named like the rule keyword, which putAll overwrites. For example,
        // filesystem containing one filesystem(...) declaration gives a map of 1 entry against 1 +
        // 1 expected.
        if (symbolTable.size() != declarations.size() + 1) {
            throw appError(ctx, ruleText, "declaration \"" + keyword + "\" is given twice");
        }
        return symbolTable;
    }

    /**
     * Names a rule in the messages: {@code ARMR filesystem rule "name"}.
     */
    private static String ruleText(String keyword, ArmrList parameters) {
        // The first parameter counts as the name, but it is quoted into the text only when it is a
        // string.
        ArmrObject name = parameters.isEmpty() == ArmrBoolean.TRUE ? null : parameters.getObjectIterator().next();
        return "ARMR " + keyword + " rule" + (name instanceof ArmrString ? " \"" + name + "\"" : "");
    }

    /**
     * Maps each declaration name to its parameters; a name given twice is an error.
     */
    private Map<String, ArmrList> declarations(ParserRuleContext owner, String ownerText,
                                               List<? extends ParserRuleContext> declarations) {
        // Insertion order is kept so error messages and the validators see declarations as
        // written.
        Map<String, ArmrList> result = new LinkedHashMap<>();
        for (ParserRuleContext declaration : declarations) {
            // The declaration's name is its first identifier token.
            String name = declaration.getToken(ArmrParser.IDENTIFIER, 0).getText();
            // visit dispatches to visitNestedRuleDeclaration or visitSourceCodeDeclaration, which
            // both return an ArmrList.
            ArmrList parameters = (ArmrList) visit(declaration);
            // put returns the earlier value for a repeated name, so the error points at the line
            // of the second occurrence.
            if (result.put(name, parameters) != null) {
                throw appError(declaration, ownerText, "declaration \"" + name + "\" is given twice");
            }
        }
        return result;
    }

    @Override
    public ArmrList visitNestedRuleDeclaration(ArmrParser.NestedRuleDeclarationContext ctx) {
        return visitParameterListDeclaration(ctx.parameterListDeclaration());
    }

    /**
     * Returns the parameters followed by {@code source: "the code"}.
     */
    @Override
    public ArmrList visitSourceCodeDeclaration(ArmrParser.SourceCodeDeclarationContext ctx) {
        // Copied into a Java list so that the source entry can be appended after the parameters.
        List<ArmrObject> parameters = toJavaList(visitParameterListDeclaration(ctx.parameterListDeclaration()));
        parameters.add(ArmrPrimitives.newArmrNamedValue(ArmrPatchConstants.SOURCE_KEY, visitSourceCode(ctx.sourceCode())));
        return ArmrPrimitives.newArmrList(parameters.toArray(new ArmrObject[0]));
    }

    @Override
    public ArmrList visitParameterListDeclaration(ArmrParser.ParameterListDeclarationContext ctx) {
        // Both a missing list and an empty list yield the shared EMPTY list.
        return ctx.parameterList() == null ? ArmrList.EMPTY : visitParameterList(ctx.parameterList());
    }

    @Override
    public ArmrList visitParameterList(ArmrParser.ParameterListContext ctx) {
        List<ArmrObject> parameters = new ArrayList<>();
        for (ArmrParser.ParameterContext parameter : ctx.parameter()) {
            parameters.add(visitParameter(parameter));
        }
        return ArmrPrimitives.newArmrList(parameters.toArray(new ArmrObject[0]));
    }

    @Override
    public ArmrObject visitParameter(ArmrParser.ParameterContext ctx) {
        // A parameter is either a name: value pair or a bare expression.
        return ctx.dictionaryNVP() != null ? visitDictionaryNVP(ctx.dictionaryNVP()) : visitExpression(ctx.expression());
    }

    @Override
    public ArmrObject visitExpression(ArmrParser.ExpressionContext ctx) {
        // Delegates to the visitor of the expression's first child, so the result type depends on
        // that node.
        return (ArmrObject) visit(ctx.getChild(0));
    }

    @Override
    public ArmrList visitList(ArmrParser.ListContext ctx) {
        return ctx.expressionList() == null ? ArmrList.EMPTY : visitExpressionList(ctx.expressionList());
    }

    @Override
    public ArmrList visitExpressionList(ArmrParser.ExpressionListContext ctx) {
        List<ArmrObject> entries = new ArrayList<>();
        for (ArmrParser.ExpressionContext expression : ctx.expression()) {
            entries.add(visitExpression(expression));
        }
        return ArmrPrimitives.newArmrList(entries.toArray(new ArmrObject[0]));
    }

    @Override
    public ArmrNamedValue visitDictionaryNVP(ArmrParser.DictionaryNVPContext ctx) {
        return ArmrPrimitives.newArmrNamedValue(visitNvpName(ctx.nvpName()), visitNvpValue(ctx.nvpValue()));
    }

    @Override
    public ArmrConstant visitNvpName(ArmrParser.NvpNameContext ctx) {
        // A name may be an identifier or a quoted string. A string is unquoted, so "max age": 3
        // gives the constant max age.
        TerminalNode name = ctx.IDENTIFIER() != null ? ctx.IDENTIFIER() : ctx.STRING();
        return ArmrPrimitives.newArmrConstant(ctx.IDENTIFIER() != null ? name.getText() : unquote(name.getText()));
    }

    @Override
    public ArmrObject visitNvpValue(ArmrParser.NvpValueContext ctx) {
        return visitExpression(ctx.expression());
    }

    /**
     * A dictionary is the list of its named values.
     */
    @Override
    public ArmrList visitDictionary(ArmrParser.DictionaryContext ctx) {
        return ctx.dictionaryNVPList() == null ? ArmrList.EMPTY : visitDictionaryNVPList(ctx.dictionaryNVPList());
    }

    @Override
    public ArmrList visitDictionaryNVPList(ArmrParser.DictionaryNVPListContext ctx) {
        List<ArmrObject> entries = new ArrayList<>();
        for (ArmrParser.DictionaryNVPContext entry : ctx.dictionaryNVP()) {
            entries.add(visitDictionaryNVP(entry));
        }
        return ArmrPrimitives.newArmrList(entries.toArray(new ArmrObject[0]));
    }

    @Override
    public ArmrObject visitValue(ArmrParser.ValueContext ctx) {
        // Tried in this order: constant, string, then the numeric text of a version or an integer.
        if (ctx.constant() != null) {
            return visitConstant(ctx.constant());
        }
        if (ctx.STRING() != null) {
            return ArmrPrimitives.newArmrString(unquote(ctx.STRING().getText()));
        }
        String text = ctx.getText();
        try {
            // Splits at the first dot and parses both sides, so "2.6" gives major 2 and minor 6,
            // and "2.06" gives the same 2 and 6.
            if (ctx.VERSION() != null) {
                int dot = text.indexOf('.');
                return ArmrPrimitives.newArmrVersion(Integer.parseInt(text.substring(0, dot)),
                        Integer.parseInt(text.substring(dot + 1)));
            }
            // Text beyond the int range, such as 3000000000, throws NumberFormatException and is
            // reported as out of range.
            return ArmrPrimitives.newArmrInteger(Integer.parseInt(text));
        } catch (NumberFormatException e) {
            throw appError(ctx, "ARMR value", "number \"" + text + "\" is out of range");
        }
    }

    /**
     * Returns the code between {@code <%} and {@code %>}.
     */
    @Override
    public ArmrString visitSourceCode(ArmrParser.SourceCodeContext ctx) {
        String text = ctx.SOURCE_CODE().getText();
        // Drops two characters at each end, so <%x%> gives x.
        return ArmrPrimitives.newArmrString(text.substring(2, text.length() - 2));
    }

    @Override
    public ArmrConstant visitConstant(ArmrParser.ConstantContext ctx) {
        return ArmrPrimitives.newArmrConstant(ctx.IDENTIFIER().getText());
    }

    /**
     * Strips the quotes of a string and resolves its escapes: {@code \n}, {@code \t}, {@code \r}
     * and a backslash before any other character standing for that character.
     */
    private static String unquote(String quoted) {
        StringBuilder text = new StringBuilder();
        // The index skips the opening and closing quotes. For example, "a\tb" gives a, a tab and
        // b, and \" gives a bare quote.
        for (int i = 1; i < quoted.length() - 1; i++) {
            char c = quoted.charAt(i);
            if (c == '\\') {
                c = quoted.charAt(++i);
                c = c == 'n' ? '\n' : c == 't' ? '\t' : c == 'r' ? '\r' : c;
            }
            text.append(c);
        }
        return text.toString();
    }

    /**
     * Drains the Armr iterator into a new, mutable ArrayList.
     */
    private static List<ArmrObject> toJavaList(ArmrList list) {
        List<ArmrObject> result = new ArrayList<>();
        for (ArmrObjectIterator it = list.getObjectIterator(); it.hasNext() == ArmrBoolean.TRUE; ) {
            result.add(it.next());
        }
        return result;
    }

    private InvalidArmrAppException appError(ParserRuleContext ctx, String what, String message) {
        // Produces messages such as rules.armr:12: ARMR filesystem rule "x": message, where 12 is
        // the line at which ctx starts.
        return new InvalidArmrAppException(sourceName + ":" + ctx.getStart().getLine() + ": " + what + ": " + message);
    }
}
