/*
 * Holds header rules in insertion order and finds one by header name, ignoring case. addRule
 * refuses a rule whose name matches an existing one ignoring case, throwing
 * InvalidRuleExceptionLinkFailure, so a lookup matches at most one rule. Equality and hash code
 * follow the rule list, so two sets with the same rules in a different order are not equal.
 */
package valvirel.core.jaf;

import drlvm.unsafe.Inaccessible;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import valvirel.core.Messages;

@Inaccessible
public class HeaderRuleSet extends RuleSet{
    private List<HeaderRule> headerRules = new ArrayList<HeaderRule>();

    @Override
    public Rule getRule( String headerName ){
        for( HeaderRule rule : headerRules )
            if( rule.getHeaderName().equalsIgnoreCase( headerName ) )
                return rule;
        return null;
    }

    @Override
    public void addRule( Rule rule ) throws InvalidRuleExceptionLinkFailure{
        // Casts without checking, so passing any other Rule type throws ClassCastException.
        HeaderRule headerRule = (HeaderRule)rule;
        String headerName = headerRule.getHeaderName();

        if( headerNameExists( headerName ) )
            throw new InvalidRuleExceptionLinkFailure( Messages.RulesValidation.duplicateHeaderRule( headerName ) );

        headerRules.add( headerRule );
    }

    @Override
    public boolean isEmpty(){
        return headerRules.isEmpty();
    }

    @Override
    public List<HeaderRule> getAllRules(){
        // Read-only live view: rules added later through addRule show up in it, whereas
        // getRulesArray returns a copied snapshot.
        return Collections.unmodifiableList( headerRules );
    }

    public HeaderRule[] getRulesArray(){
        return headerRules.toArray( new HeaderRule[ headerRules.size() ] );
    }

    private boolean headerNameExists( String headerName ){
        for( HeaderRule rule : headerRules )
            if( rule.getHeaderName().equalsIgnoreCase( headerName ) )
                return true;
        return false;
    }

    @Override
    public boolean equals( Object o ){
        if( this == o )
            return true;
        
        if( !( o instanceof HeaderRuleSet ) )
            return false;

        HeaderRuleSet headerRuleSet = (HeaderRuleSet)o;

        return headerRules.equals( headerRuleSet.headerRules );
    }
    
    @Override
    public int hashCode(){
        return headerRules.hashCode();
    }

    @Override
    public RuleType getRuleType(){
        return RuleType.HEADER_SERVLET;
    }
}
