/*
 * Recognizes HTML tag names in a character range of a DataWrapper without building a string.
 * getHtmlTagToken picks a helper by the range length, and each helper dispatches on the first
 * character, sometimes the second, then confirms the rest with matchIgnoreCase. Letters are
 * compared without regard to case, so "TABLE", "table" and "TaBlE" all give TABLE. Any name not in
 * the list, or of a length with no helper, yields null, which callers must handle.
 */
package valvirel.core.lexer.html.token;

import drlvm.unsafe.Inaccessible;

import valvirel.core.lexer.DataWrapper;

/**
 * An enumeration of the HTML tags recognized by the lexer.
 *
 */
@Inaccessible
public enum HtmlTagToken {
	/**
	 * Constant order does not affect lookup here: the helpers dispatch on length and characters,
	 * never on ordinal.
	 */
	A,
	B,
	I,
	P,
	Q,
	S,
	U,
	BR,
	DD, // lists
	DL, 
	DT, 
	EM, 
	H1, //headlines
	H2, 
	H3, 
	H4, 
	H5, 
	H6,
    HR, //others
    LI, //lists
    OL,
    RB, //others
    RP,
    RT,
    TD, //tables
    TH,
    TR,
    UL, //lists
    BDI, //others
    BDO,
    COL, //tables
    DFN, //others
    DIV,
    KBD,
    PRE,
    RTC,
    SUB,
    SUP,
    VAR,
    WBR,
    ABBR, //others
    CITE,
    CODE,
    DATA,
    FORM, //others
    MAIN, //others
    MARK,
    RUBY,
    SAMP,
    SPAN,
    TIME,
    FRAME, //frames
    SMALL, //others
    TABLE, //tables
    TBODY,
    TFOOT,
    THEAD,
    FIGURE, //others
    IFRAME, //frames
    STRONG, //others
    ADDRESS, //others
    CAPTION, //tables
    COLGROUP,
    BLOCKQUOTE, //others
    FIGCAPTION, //others
    /**
     * The lone semicolon ends the constant list so static methods can follow.
     */
    ;
    
    /**
     * The range runs from start up to end, not including end; for "<table>" with start 1 and end 6
     * the length is 5, so the five-letter helper runs.
     */
    public static HtmlTagToken getHtmlTagToken(DataWrapper wrap, int start, int end) {
        switch (end - start) {
            case 1:
                return getHtmlTagTokenOfLength1(wrap, start);
                
            case 2:
                return getHtmlTagTokenOfLength2(wrap, start);
                
            case 3:
                return getHtmlTagTokenOfLength3(wrap, start);
                
            case 4:
                return getHtmlTagTokenOfLength4(wrap, start);
                
            case 5:
                return getHtmlTagTokenOfLength5(wrap, start);
            
            case 6:
                return getHtmlTagTokenOfLength6(wrap, start);
                
            case 7:
                return getHtmlTagTokenOfLength7(wrap, start);
                
            case 8:
                return getHtmlTagTokenOfLength8(wrap, start);
                
            case 10:
                return getHtmlTagTokenOfLength10(wrap, start);
            
            // Length 9 and anything above 10 have no listed tag and fall here, as do zero and
            // negative lengths; e.g. "optgroup" is 8 long but fails the COLGROUP check instead.
            default:
                return null;
        }
    }
    
    /**
     * Each letter is listed in both cases because a switch on a char compares exactly.
     */
    private static HtmlTagToken getHtmlTagTokenOfLength1(DataWrapper wrap, int start) {
        char first = wrap.charAt(start);
        switch (first) {
            case 'A':
            case 'a':
                return A;
                
            case 'B':
            case 'b':
                return B;
                
            case 'I':
            case 'i':
                return I;
                
            case 'P':
            case 'p':
                return P;
                
            case 'Q':
            case 'q':
                return Q;
                
            case 'S':
            case 's':
                return S;
                
            case 'U':
            case 'u':
                return U;
                
            default:
                return null;
        }
    }
    
    /**
     * The second character is read only after the first one selects a branch, so a first character
     * with no branch returns null without reading further.
     */
    private static HtmlTagToken getHtmlTagTokenOfLength2(DataWrapper wrap, int start) {
        char first = wrap.charAt(start);
        switch (first) {
            case 'B':
            case 'b':
                char second = wrap.charAt(start + 1);
                switch (second) {
                    case 'R':
                    case 'r':
                        return BR;
                }
                
                // The inner switch for 'B' has no default, so a second character other than R
                // falls through to this null.
                return null;
                
            case 'D':
            case 'd':
                second = wrap.charAt(start + 1);
                switch (second) {
                    case 'D':
                    case 'd':
                        return DD;
                        
                    case 'L':
                    case 'l':
                        return DL;
                        
                    case 'T':
                    case 't':
                        return DT;
                        
                    default:
                        return null;        
                }

            case 'E':
            case 'e':
                second = wrap.charAt(start + 1);
                switch (second) {
                    case 'M':
                    case 'm':
                        return EM;
                    default:
                        return null;
                }
                
            case 'H':
            case 'h':
                second = wrap.charAt(start + 1);
                switch (second) {
                    // Heading digits have no case variants, so each needs one label; "h7" reaches
                    // the default and gives null.
                    case '1':
                        return H1;
                    case '2':
                        return H2;
                    case '3':
                        return H3;
                    case '4':
                        return H4;
                    case '5':
                        return H5;
                    case '6':
                        return H6;
                    case 'R':
                    case 'r':
                        return HR;
                        
                    default:
                        return null;        
                }
                
            case 'L':
            case 'l':
                second = wrap.charAt(start + 1);
                switch (second) {
                    case 'I':
                    case 'i':
                        return LI;
                        
                    default:
                        return null;        
                }
                
            case 'O':
            case 'o':
                second = wrap.charAt(start + 1);
                switch (second) {
                    case 'L':
                    case 'l':
                        return OL;
                        
                    default:
                        return null;        
                }
                
            case 'R':
            case 'r':
                second = wrap.charAt(start + 1);
                switch (second) {
                    case 'B':
                    case 'b':
                        return RB;
                        
                    case 'P':
                    case 'p':
                        return RP;
                        
                    case 'T':
                    case 't':
                        return RT;
                        
                    default:
                        return null;      
                }
                
            case 'T':
            case 't':
                second = wrap.charAt(start + 1);
                switch (second) {
                    case 'D':
                    case 'd':
                        return TD;
                        
                    case 'H':
                    case 'h':
                        return TH;
                        
                    case 'R':
                    case 'r':
                        return TR;
                        
                    default:
                        return null;      
                }

            case 'U':
            case 'u':
                second = wrap.charAt(start + 1);
                switch (second) {
                    case 'L':
                    case 'l':
                        return UL;
                        
                    default:
                        return null;        
                }
                
            default:
                return null;
        }
    }
    
    /**
     * From here on the remaining characters are checked with matchIgnoreCase, and only a result
     * equal to the pattern length counts as a match.
     */
    private static HtmlTagToken getHtmlTagTokenOfLength3(DataWrapper wrap, int start) {
        char first = wrap.charAt(start);
        switch (first) {
            case 'B':
            case 'b':
                // Candidates that share a first letter are tried in turn; "bdo" fails the "DI"
                // check and then matches "DO".
                if (2 == wrap.matchIgnoreCase(start + 1, "DI")) {
                    return BDI;
                }
                if (2 == wrap.matchIgnoreCase(start + 1, "DO")) {
                    return BDO;
                }
                
                return null;
                
            case 'C':
            case 'c':
                if (2 == wrap.matchIgnoreCase(start + 1, "OL")) {
                    return COL;
                }
                
                return null;
                
            case 'D':
            case 'd':
                if (2 == wrap.matchIgnoreCase(start + 1, "IV")) {
                    return DIV;
                }
                
                if (2 == wrap.matchIgnoreCase(start + 1, "FN")) {
                    return DFN;
                }
                
                return null;
                
            case 'K':
            case 'k':
                if (2 == wrap.matchIgnoreCase(start + 1, "BD")) {
                    return KBD;
                }
                
                return null;
                
            case 'P':
            case 'p':
                if (2 == wrap.matchIgnoreCase(start + 1, "RE")) {
                    return PRE;
                }
                
                return null;
                
            case 'R':
            case 'r':
                if (2 == wrap.matchIgnoreCase(start + 1, "TC")) {
                    return RTC;
                }
                
                return null;
                
            case 'S':
            case 's':
                if (2 == wrap.matchIgnoreCase(start + 1, "UB")) {
                    return SUB;
                }
                
                if (2 == wrap.matchIgnoreCase(start + 1, "UP")) {
                    return SUP;
                }
                
                return null;
                
            case 'V':
            case 'v':
                if (2 == wrap.matchIgnoreCase(start + 1, "AR")) {
                    return VAR;
                }
                
                return null;
                
            case 'W':
            case 'w':
                if (2 == wrap.matchIgnoreCase(start + 1, "BR")) {
                    return WBR;
                }
                
                return null;
                
            default:
                return null;
        }
    }
    
    /**
     * Four-letter names follow the same pattern: first character, then the three remaining
     * letters.
     */
    private static HtmlTagToken getHtmlTagTokenOfLength4(DataWrapper wrap, int start) {
        char first = wrap.charAt(start);
        switch (first) {
            case 'A':
            case 'a':
                if (3 == wrap.matchIgnoreCase(start + 1, "BBR")) {
                    return ABBR;
                }
                
                return null;
                
            case 'C':
            case 'c':
                if (3 == wrap.matchIgnoreCase(start + 1, "ITE")) {
                    return CITE;
                }
                
                if (3 == wrap.matchIgnoreCase(start + 1, "ODE")) {
                    return CODE;
                }
                
                return null;
                
            case 'D':
            case 'd':
                if (3 == wrap.matchIgnoreCase(start + 1, "ATA")) {
                    return DATA;
                }
                
                return null;
                
            case 'F':
            case 'f':
                if (3 == wrap.matchIgnoreCase(start + 1, "ORM")) {
                    return FORM;
                }
                
                return null;
                
            case 'M':
            case 'm':
                if (3 == wrap.matchIgnoreCase(start + 1, "AIN")) {
                    return MAIN;
                }
                
                if (3 == wrap.matchIgnoreCase(start + 1, "ARK")) {
                    return MARK;
                }
                
                return null;
                
            case 'R':
            case 'r':
                if (3 == wrap.matchIgnoreCase(start + 1, "UBY")) {
                    return RUBY;
                }
                
                return null;
                
            // SPAN and SAMP share the first letter, so both tails are tried before giving up.
            case 'S':
            case 's':
                if (3 == wrap.matchIgnoreCase(start + 1, "PAN")) {
                    return SPAN;
                }
                
                if (3 == wrap.matchIgnoreCase(start + 1, "AMP")) {
                    return SAMP;
                }
                
                return null;
                
            case 'T':
            case 't':
                if (3 == wrap.matchIgnoreCase(start + 1, "IME")) {
                    return TIME;
                }
                
               return null;
                
            default:
                return null;
        }
    }
    
    /**
     * Four names begin with T, so that branch switches on the second character and matches only
     * the last three letters from start + 2.
     */
    private static HtmlTagToken getHtmlTagTokenOfLength5(DataWrapper wrap, int start) {
    	char first = wrap.charAt(start);
        switch (first) {
            case 'F':
            case 'f':
                if (4 == wrap.matchIgnoreCase(start + 1, "RAME")) {
                    return FRAME;
                }
                
                return null;
                
            case 'S':
            case 's':
                if (4 == wrap.matchIgnoreCase(start + 1, "MALL")) {
                    return SMALL;
                }
                
                return null;
                
            case 'T':
            case 't':
                // For "tbody", the second character b selects the branch and "ODY" is matched at
                // start + 2.
                char second = wrap.charAt(start + 1);
                switch (second) {
                case 'A':
                case 'a':
                	if (3 == wrap.matchIgnoreCase(start + 2, "BLE")) {
                        return TABLE;
                    }
                    
                    return null;
                case 'B':
                case 'b':
                	if (3 == wrap.matchIgnoreCase(start + 2, "ODY")) {
                        return TBODY;
                    }
                    
                    return null;                    
                case 'F':
                case 'f':
                	if (3 == wrap.matchIgnoreCase(start + 2, "OOT")) {
                        return TFOOT;
                    }
                    
                    return null;                    
                case 'H':
                case 'h':
                	if (3 == wrap.matchIgnoreCase(start + 2, "EAD")) {
                        return THEAD;
                    }
                    
                    return null;                    
                }
               
               // A second character other than A, B, F or H, as in "title", ends here with null.
               return null;
                              
            default:
                return null;
        }
    }
    
    /**
     * Six-letter names are dispatched on their first character alone.
     */
    private static HtmlTagToken getHtmlTagTokenOfLength6(DataWrapper wrap, int start) {
        char first = wrap.charAt(start);
        switch (first) {
            case 'F':
            case 'f':
                if (5 == wrap.matchIgnoreCase(start + 1, "IGURE")) {
                    return FIGURE;
                }
                
                return null;
                
            case 'I':
            case 'i':
                if (5 == wrap.matchIgnoreCase(start + 1, "FRAME")) {
                    return IFRAME;
                }
                
                return null;
                
            // If STRONG does not match, control runs on into the default, which returns null the
            // same as the other branches.
            case 'S':
            case 's':
                if (5 == wrap.matchIgnoreCase(start + 1, "TRONG")) {
                    return STRONG;
                }
                
            default:
                return null;
        }
    }
    
    /**
     * Seven-letter names such as "section" find no branch for their first letter and return null.
     */
    private static HtmlTagToken getHtmlTagTokenOfLength7(DataWrapper wrap, int start) {
    	char first = wrap.charAt(start);
        switch (first) {
            case 'A':
            case 'a':
                if (6 == wrap.matchIgnoreCase(start + 1, "DDRESS")) {
                    return ADDRESS;
                }
                
                return null;
                
            case 'C':
            case 'c':
                if (6 == wrap.matchIgnoreCase(start + 1, "APTION")) {
                    return CAPTION;
                }
                
                return null;
                
            default:
                return null;
        }
    }
    
    /**
     * With a single eight-letter candidate, the whole range is matched against the constant's
     * name, which is upper case but compared ignoring case.
     */
    private static HtmlTagToken getHtmlTagTokenOfLength8(DataWrapper wrap, int start) {
    	// The full length 8 must match, so "colgroups" never gets here and "colgrouX" fails at the
    	// last letter.
    	if (8 == wrap.matchIgnoreCase(start, HtmlTagToken.COLGROUP.name())) {
    		return COLGROUP;
    	}
    	
    	return null;
    }
    
    /**
     * Both ten-letter candidates are compared over the whole range, one after the other.
     */
    private static HtmlTagToken getHtmlTagTokenOfLength10(DataWrapper wrap, int start) {
    	if (10 == wrap.matchIgnoreCase(start, HtmlTagToken.BLOCKQUOTE.name())) {
    		return BLOCKQUOTE;
    	}
    	
    	// Reached only when BLOCKQUOTE failed, e.g. for "figcaption" or "FigCaption".
    	if (10 == wrap.matchIgnoreCase(start, HtmlTagToken.FIGCAPTION.name())) {
    		return FIGCAPTION;
    	}
    	
    	// Any other ten-letter name, such as "blockquote" with one wrong letter, gives null.
    	return null;
    }
}
