/*
 * ARMR rule language.
 *
 * A rules file holds apps; an app holds rules; a rule holds one declaration per line:
 *
 *   app("Demo protections", version: 1):
 *       requires(version: 2.6)
 *       filesystem("Deny shadow reads", os: [linux]):
 *           read("/etc/shadow")
 *           protect(message: "shadow access blocked", severity: 7)
 *       end filesystem
 *   end app
 *
 * The parser rules are the ones ArmrVisitor visits, in its order and without labels.
 */
grammar Armr;

apps
    : app* EOF
    ;

app
    : appDeclaration ruleDeclaration* END IDENTIFIER
    ;

parameterListDeclaration
    : '(' parameterList? ')'
    ;

parameterList
    : parameter (',' parameter)*
    ;

parameter
    : dictionaryNVP
    | expression
    ;

appDeclaration
    : IDENTIFIER parameterListDeclaration ':' nestedRuleDeclaration*
    ;

ruleDeclaration
    : IDENTIFIER parameterListDeclaration ':' (nestedRuleDeclaration | sourceCodeDeclaration)* END IDENTIFIER
    ;

nestedRuleDeclaration
    : IDENTIFIER parameterListDeclaration
    ;

expression
    : value
    | list
    | dictionary
    ;

list
    : '[' expressionList? ']'
    ;

expressionList
    : expression (',' expression)*
    ;

dictionaryNVP
    : nvpName ':' nvpValue
    ;

nvpName
    : IDENTIFIER
    | STRING
    ;

nvpValue
    : expression
    ;

dictionary
    : '{' dictionaryNVPList? '}'
    ;

dictionaryNVPList
    : dictionaryNVP (',' dictionaryNVP)*
    ;

sourceCodeDeclaration
    : IDENTIFIER parameterListDeclaration ':' sourceCode
    ;

value
    : STRING
    | INTEGER
    | VERSION
    | constant
    ;

sourceCode
    : SOURCE_CODE
    ;

constant
    : IDENTIFIER
    ;

END
    : 'end'
    ;

// Patch source code, taken as written between <% and %>.
SOURCE_CODE
    : '<%' .*? '%>'
    ;

VERSION
    : [0-9]+ '.' [0-9]+
    ;

INTEGER
    : '-'? [0-9]+
    ;

STRING
    : '"' ( '\\' . | ~["\\\r\n] )* '"'
    ;

IDENTIFIER
    : [a-zA-Z_] [a-zA-Z0-9_-]*
    ;

COMMENT
    : '#' ~[\r\n]* -> skip
    ;

WS
    : [ \t\r\n\f]+ -> skip
    ;

// Any other character; it matches no parser rule, so the parser reports it as a syntax error.
UNEXPECTED_CHARACTER
    : .
    ;
