package renlera.api.grammar;

import org.antlr.v4.runtime.tree.ParseTreeVisitor;

public interface ArmrVisitor<T> extends ParseTreeVisitor<T> {
	/**
	 * Visit a parse tree produced by {@link ArmrParser#apps}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitApps(ArmrParser.AppsContext ctx);
	/**
	 * Visit a parse tree produced by {@link ArmrParser#app}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitApp(ArmrParser.AppContext ctx);
	/**
	 * Visit a parse tree produced by {@link ArmrParser#parameterListDeclaration}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitParameterListDeclaration(ArmrParser.ParameterListDeclarationContext ctx);
	/**
	 * Visit a parse tree produced by {@link ArmrParser#parameterList}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitParameterList(ArmrParser.ParameterListContext ctx);
	/**
	 * Visit a parse tree produced by {@link ArmrParser#parameter}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitParameter(ArmrParser.ParameterContext ctx);
	/**
	 * Visit a parse tree produced by {@link ArmrParser#appDeclaration}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitAppDeclaration(ArmrParser.AppDeclarationContext ctx);
	/**
	 * Visit a parse tree produced by {@link ArmrParser#ruleDeclaration}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitRuleDeclaration(ArmrParser.RuleDeclarationContext ctx);
	/**
	 * Visit a parse tree produced by  {@link ArmrParser#nestedRuleDeclaration}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitNestedRuleDeclaration(ArmrParser.NestedRuleDeclarationContext ctx);
	/**
	 * Visit a parse tree produced by {@link ArmrParser#expression}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitExpression(ArmrParser.ExpressionContext ctx);
	/**
	 * Visit a parse tree produced by {@link ArmrParser#list}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitList(ArmrParser.ListContext ctx);
	/**
	 * Visit a parse tree produced by {@link ArmrParser#expressionList}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitExpressionList(ArmrParser.ExpressionListContext ctx);
	/**
	 * Visit a parse tree produced by {@link ArmrParser#dictionaryNVP}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitDictionaryNVP(ArmrParser.DictionaryNVPContext ctx);
	/**
	 * Visit a parse tree produced by {@link ArmrParser#nvpName}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitNvpName(ArmrParser.NvpNameContext ctx);
	/**
	 * Visit a parse tree produced by {@link ArmrParser#nvpValue}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitNvpValue(ArmrParser.NvpValueContext ctx);
	/**
	 * Visit a parse tree produced by {@link ArmrParser#dictionary}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitDictionary(ArmrParser.DictionaryContext ctx);
	/**
	 * Visit a parse tree produced by {@link ArmrParser#dictionaryNVPList}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitDictionaryNVPList(ArmrParser.DictionaryNVPListContext ctx);
	/**
	 * Visit a parse tree produced by {@link ArmrParser#sourceCodeDeclaration}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitSourceCodeDeclaration(ArmrParser.SourceCodeDeclarationContext ctx);
	/**
	 * Visit a parse tree produced by {@link ArmrParser#value}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitValue(ArmrParser.ValueContext ctx);
	/**
	 * Visit a parse tree produced by {@link ArmrParser#sourceCode}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitSourceCode(ArmrParser.SourceCodeContext ctx);
	/**
	 * Visit a parse tree produced by {@link ArmrParser#constant}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitConstant(ArmrParser.ConstantContext ctx);
}
