/*
 * Gives the Armr grammar a visitor in which every visit method delegates to ANTLR's visitChildren,
 * so a walk reaches every node unless a subclass overrides that node type. visitChildren starts
 * from defaultResult(), which is null unless overridden, and visits each child in order while
 * shouldVisitNextChild allows. It folds each child's result through aggregateResult, which by
 * default keeps only the last child's result. Subclasses override just the node types they handle.
 * Any override that does not call visitChildren itself stops the walk below that node.
 */
package renlera.api.grammar;

import org.antlr.v4.runtime.tree.AbstractParseTreeVisitor;

/**
 * A base visitor class used to traverse a parsed tree. The methods implemented here simply walk through the child
 * nodes in case some of the children are nodes that should not be ruled out. It is the implementor's responsibility
 * to override child visits.
 */
public class ArmrBaseVisitor<T> extends AbstractParseTreeVisitor<T> implements ArmrVisitor<T> {

    /**
     * The root node; it returns whatever the last visited child produced, or null when there are
     * no children.
     */
    @Override
    public T visitApps(ArmrParser.AppsContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitApp(ArmrParser.AppContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitParameterListDeclaration(ArmrParser.ParameterListDeclarationContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitParameterList(ArmrParser.ParameterListContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitParameter(ArmrParser.ParameterContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitAppDeclaration(ArmrParser.AppDeclarationContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitRuleDeclaration(ArmrParser.RuleDeclarationContext ctx) {
        return visitChildren(ctx);
    }

    /**
     * Passing through here lets a nested rule's own rule and expression nodes still reach subclass
     * overrides.
     */
    @Override
    public T visitNestedRuleDeclaration(ArmrParser.NestedRuleDeclarationContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitExpression(ArmrParser.ExpressionContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitList(ArmrParser.ListContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitExpressionList(ArmrParser.ExpressionListContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitDictionaryNVP(ArmrParser.DictionaryNVPContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitNvpName(ArmrParser.NvpNameContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitNvpValue(ArmrParser.NvpValueContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitDictionary(ArmrParser.DictionaryContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitDictionaryNVPList(ArmrParser.DictionaryNVPListContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitSourceCodeDeclaration(ArmrParser.SourceCodeDeclarationContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitValue(ArmrParser.ValueContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public T visitSourceCode(ArmrParser.SourceCodeContext ctx) {
        return visitChildren(ctx);
    }

    /**
     * A constant's children are normally tokens, and visitTerminal returns defaultResult(), so
     * this yields null unless overridden.
     */
    @Override
    public T visitConstant(ArmrParser.ConstantContext ctx) {
        return visitChildren(ctx);
    }
}
