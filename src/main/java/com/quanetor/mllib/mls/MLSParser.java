/*
 * Recognizes MLS source from a token stream by recursive descent, checking syntax without building
 * any tree or value. prog repeatedly calls statFuncDec, which hands off to stat or funcDec; these
 * descend through loops, conditionals, calls, declarations and the expression rules down to atom
 * and bool. Each rule picks its alternative from one to four tokens of lookahead (input.LA) and
 * takes tokens with match or input.consume, so the only results are consumed input and reported
 * errors. The shared state is the inherited token stream, the follow-set stack driven by
 * pushFollow and _fsp--, and the errorRecovery flag. Every rule catches its own
 * RecognitionException, reports it and resynchronizes, so a syntax error does not propagate and
 * parsing carries on after it.
 */
package com.quanetor.mllib.mls;

import org.antlr.runtime.BitSet;
import org.antlr.runtime.EarlyExitException;
import org.antlr.runtime.MismatchedSetException;
import org.antlr.runtime.NoViableAltException;
import org.antlr.runtime.Parser;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.TokenStream;

/**
 * A parser for MLS language using Antlr.
 * 
 */

public class MLSParser extends Parser {
    /**
     * Indexed by token type, so tokenNames[t] is the display name of type t: index 4 is NEWLINE,
     * 11 is "';'", 12 is "'='", 17 is "'end'", 44 is "'false'". The bare numbers compared against
     * input.LA in the rules below are these same indexes, so this array is the key to reading
     * every decision. Indexes 0 to 3 are reserved entries and real tokens start at 4; reordering
     * the array would mislabel tokens in error messages.
     */
    public static final String[] tokenNames = 
    {
	"<invalid>", "<EOR>", "<DOWN>", "<UP>", "NEWLINE", "ID", "INT", "NUM", "STR", "EscapeSeq", "WS", 
	"';'", "'='", "'break'", "'continue'", "'for'", "':'", "'end'", "'while'", 
	"'('", "')'", "'if'", "','", "'else'", "'#'", "'['", "']'", "'function'", 
	"'return'", "'+'", "'-'", "'||'", "'or'", "'&&'", "'and'", "'=='", "'>'", "'<'", "'!='", "'>='", "'<='", 
	"'*'", "'/'", "'true'","'false'"
    };
    /**
     * Named token types; each value equals that token's index in tokenNames (STR is 8, and "STR"
     * sits at index 8). Literal tokens such as ';' have no constant and appear as bare numbers,
     * e.g. 11, in the rules below. Range tests like LA >= ID && LA <= NUM rely on ID, INT and NUM
     * being consecutive (5, 6, 7), with STR just past them.
     */
    public static final int STR = 8;
    public static final int WS = 10;
    public static final int EscapeSeq = 9;
    public static final int NEWLINE = 4;
    public static final int INT = 6;
    public static final int ID = 5;
    /**
     * LA returns -1 once the stream is exhausted. No lookahead test in the rules accepts -1, so at
     * end of input every optional or repeated part stops, and a rule that still needs a token
     * reports an error.
     */
    public static final int EOF = -1;
    public static final int NUM = 7;

    /**
     * Takes the token stream that supplies all lookahead and consumption; parsing starts with a
     * call to prog.
     */
    public MLSParser(TokenStream input) {
        super(input);
        
    }
    

    /**
     * Lets the inherited error reporting print names such as "';'" instead of bare type numbers.
     */
    public String[] getTokenNames() { return tokenNames; }
    /**
     * Returns a fixed path string used only as a label; nothing in this class reads that file.
     */
    public String getGrammarFileName() { return "/home/devuser/dev/java/mllib/src/com/quanetor/mllib/mls/MLS.g"; }



    // $ANTLR start prog
    // prog : ( statFuncDec )+ ;
    public final void prog() throws RecognitionException {
        try {
            {
                // Counts the statFuncDec items parsed so far, so that the loop can demand at least
                // one.
                int cnt1 = 0;
                loop1: do {
                    int alt1 = 2;
                    int LA1_0 = input.LA(1);
                    // Keeps looping while the next token can begin a statement or a function:
                    // NEWLINE, ID, INT, NUM (4 to 7), 'break', 'continue', 'for' (13 to 15),
                    // 'while', '(' (18, 19), 'if' (21), '#', '[' (24, 25) or 'function' (27).
                    if ( ((LA1_0 >= NEWLINE && LA1_0 <= NUM) || (LA1_0 >= 13 && LA1_0 <= 15) || (LA1_0 >= 18 && LA1_0 <= 19) || LA1_0 == 21 || (LA1_0 >= 24 && LA1_0 <= 25) || LA1_0 == 27) ) {
                        alt1 = 1;
                    }
                    switch (alt1) {
                        case 1:
                        {
                            // Pushing the follow set before a rule call and popping it with _fsp--
                            // right after keeps the stack balanced; recovery inside nested rules
                            // reads this stack to choose where to resume, so every call below is
                            // bracketed the same way.
                            pushFollow(FOLLOW_statFuncDec_in_prog24);
                            statFuncDec();
                            _fsp--;
                            
                        }
                            break;
                        
                        default :
                            // Any other token, including end of input (-1), ends the loop. If
                            // nothing was parsed yet, e.g. an empty stream, EarlyExitException for
                            // decision 1 is thrown and then caught below.
                            if ( cnt1 >= 1 ) break loop1;
                            EarlyExitException eee =
                            new EarlyExitException(1, input);
                            throw eee;
                    }
                    cnt1++;
                } while (true);
                
            }
            
        }
        catch (RecognitionException re) {
            // Reports the error, then recover skips tokens until one in the follow sets on the
            // stack, so the rule returns normally; callers never see the exception. The same
            // pattern closes every rule in this class.
            reportError(re);
            recover(input,re);
        }
        finally {
        }
        return ;
    }
    // $ANTLR end prog


    // $ANTLR start statFuncDec
    // statFuncDec : ( stat | funcDec );
    public final void statFuncDec() throws RecognitionException {
        try {
            int alt2=2;
            int LA2_0 = input.LA(1);
            // The same start set as prog's loop without 27; 'function' (27) alone selects funcDec,
            // so the two alternatives never overlap.
            if ( ((LA2_0 >= NEWLINE && LA2_0 <= NUM) || (LA2_0 >= 13 && LA2_0 <= 15) || (LA2_0 >= 18 && LA2_0 <= 19) || LA2_0 == 21 || (LA2_0 >= 24 && LA2_0 <= 25)) ) {
                alt2=1;
            }
            else if ( (LA2_0 == 27) ) {
                alt2=2;
            }
            else {
                // When reached through prog this branch cannot trigger, because prog only calls
                // here on a token from one of the two sets above. The message string and numbers
                // (decision 2, state 0) only feed the error report.
                NoViableAltException nvae =
                new NoViableAltException("13:1: statFuncDec : ( stat | funcDec );", 2, 0, input);
                
                throw nvae;
            }
            switch (alt2) {
                case 1:
                {
                    pushFollow(FOLLOW_stat_in_statFuncDec38);
                    stat();
                    _fsp--;
                    
                }
                    break;
                case 2:
                {
                    pushFollow(FOLLOW_funcDec_in_statFuncDec46);
                    funcDec();
                    _fsp--;
                    
                }
                    break;
                
            }
        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        finally {
        }
        return ;
    }
    // $ANTLR end statFuncDec


    // $ANTLR start stat
    // stat : ( declaration ( ';' | NEWLINE ) | comment | expr ( ';' | NEWLINE ) | retVal '=' funcCall ';' | funcCall ( ';' | NEWLINE ) | forLoop | whileLoop | ifstat | NEWLINE | 'break' ( ';' | NEWLINE ) | 'continue' ( ';' | NEWLINE ) );
    public final void stat() throws RecognitionException {
        try {
            // Starts at 11, but every path below that does not throw overwrites it, so the initial
            // value is only a placeholder.
            int alt3=11;
            // Chooses among eleven alternatives on the first token. Only ID needs more lookahead,
            // because an identifier can start a declaration, a bare expression, a call, or an
            // assignment from a call.
            switch ( input.LA(1) ) {
                case 5:
                {
                    // After ID, a second token of NEWLINE, ';', '[', '+', '-', '*' or '/' means
                    // the identifier begins a plain expression (alternative 3), e.g. "x * 2;" or
                    // "m[1, 2]" on its own line.
                    switch ( input.LA(2) ) {
                        case NEWLINE:
                        case 11:
                        case 25:
                        case 29:
                        case 30:
                        case 41:
                        case 42:
                        {
                            alt3=3;
                        }
                        break;
                        // ID '(' is a call statement (alternative 5), e.g. "f(x);".
                        case 19:
                        {
                            alt3=5;
                        }
                        break;
                        // ID '=' can be a declaration or an assignment from a call; the third
                        // token decides, and a fourth token is read when the third is another ID.
                        case 12:
                        {
                            int LA3_12 = input.LA(3);
                            // A number, '(' or '[' after '=' can only be the right side of a
                            // declaration, e.g. "a = 3;" or "a = [1 2];".
                            if ( ((LA3_12 >= INT && LA3_12 <= NUM) || LA3_12 == 19 || LA3_12 == 25) ) {
                                alt3=1;
                            }
                            else if ( (LA3_12 == ID) ) {
                                // For ID '=' ID, a fourth token that is an operator, '[' or a
                                // terminator makes it a declaration ("a = b + 1;"), while '('
                                // makes the right side a call, parsed by alternative 4 ("a =
                                // f(b);").
                                int LA3_14 = input.LA(4);
                                if ( (LA3_14 == NEWLINE || LA3_14 == 11 || LA3_14 == 25 || (LA3_14 >= 29 && LA3_14 <= 30) || (LA3_14 >= 41 && LA3_14 <= 42)) ) {
                                    alt3=1;
                                }
                                else if ( (LA3_14 == 19) ) {
                                    alt3=4;
                                }
                                else {
                                    // ID '=' ID followed by anything else, e.g. ')' or end of
                                    // input, matches no alternative; the numbers (3, 14) identify
                                    // the decision and state in the report only.
                                    NoViableAltException nvae =
                                    new NoViableAltException("17:1: stat : ( declaration ( ';' | NEWLINE ) | comment | expr ( ';' | NEWLINE ) | retVal '=' funcCall ';' | funcCall ( ';' | NEWLINE ) | forLoop | whileLoop | ifstat | NEWLINE | 'break' ( ';' | NEWLINE ) | 'continue' ( ';' | NEWLINE ) );", 3, 14, input);
                                    
                                    throw nvae;
                                }
                            }
                            else {
                                // ID '=' followed by a token that cannot start a right side, such
                                // as STR (8) or 'if', is rejected here.
                                NoViableAltException nvae =
                                new NoViableAltException("17:1: stat : ( declaration ( ';' | NEWLINE ) | comment | expr ( ';' | NEWLINE ) | retVal '=' funcCall ';' | funcCall ( ';' | NEWLINE ) | forLoop | whileLoop | ifstat | NEWLINE | 'break' ( ';' | NEWLINE ) | 'continue' ( ';' | NEWLINE ) );", 3, 12, input);
                                
                                throw nvae;
                            }
                        }
                        break;
                        default:
                            // ID followed by a token outside the lists above, e.g. ',' or ')',
                            // cannot start a statement.
                            NoViableAltException nvae =
                            new NoViableAltException("17:1: stat : ( declaration ( ';' | NEWLINE ) | comment | expr ( ';' | NEWLINE ) | retVal '=' funcCall ';' | funcCall ( ';' | NEWLINE ) | forLoop | whileLoop | ifstat | NEWLINE | 'break' ( ';' | NEWLINE ) | 'continue' ( ';' | NEWLINE ) );", 3, 1, input);
                            
                            throw nvae;
                    }
                    
                }
                break;
                // A leading number or '(' can only begin a bare expression.
                case INT:
                case NUM:
                case 19:
                {
                    alt3=3;
                }
                break;
                // '#' starts a comment that runs to the next NEWLINE.
                case 24:
                {
                    alt3=2;
                }
                break;
                // A leading '[' is a multi-name target such as "[a, b] = f(x);", handled by
                // alternative 4.
                case 25:
                {
                    alt3=4;
                }
                break;
                // The remaining keywords map one to one: 'for' to 6, 'while' to 7, 'if' to 8, a
                // lone NEWLINE to 9 (an empty statement), 'break' to 10, 'continue' to 11.
                case 15:
                {
                    alt3=6;
                }
                break;
                case 18:
                {
                    alt3=7;
                }
                break;
                case 21:
                {
                    alt3=8;
                }
                break;
                case NEWLINE:
                {
                    alt3=9;
                }
                break;
                case 13:
                {
                    alt3=10;
                }
                break;
                case 14:
                {
                    alt3=11;
                }
                break;
                // Loops that call stat check the same start set first, so this mainly fires for
                // the single statement that ifstat parses after 'else' without a check, e.g. "else
                // end".
                default:
                    NoViableAltException nvae =
                    new NoViableAltException("17:1: stat : ( declaration ( ';' | NEWLINE ) | comment | expr ( ';' | NEWLINE ) | retVal '=' funcCall ';' | funcCall ( ';' | NEWLINE ) | forLoop | whileLoop | ifstat | NEWLINE | 'break' ( ';' | NEWLINE ) | 'continue' ( ';' | NEWLINE ) );", 3, 0, input);
                    
                    throw nvae;
            }
            
            // Runs the chosen alternative, consuming tokens in the order the lookahead above
            // predicted.
            switch (alt3) {
                case 1:
                {
                    pushFollow(FOLLOW_declaration_in_stat57);
                    declaration();
                    _fsp--;
                    
                    // Accepts either terminator, NEWLINE (4) or ';' (11), in one test. Consuming
                    // directly bypasses match, so errorRecovery is cleared by hand to re-enable
                    // error reports after a successful token.
                    if ( input.LA(1)==NEWLINE||input.LA(1)==11 ) {
                        input.consume();
                        errorRecovery=false;
                    }
                    else {
                        MismatchedSetException mse =
                        new MismatchedSetException(null,input);
                        // Attempts recovery against the given follow set and then throws, handing
                        // the error to this method's catch block, which reports and
                        // resynchronizes.
                        recoverFromMismatchedSet(input,mse,FOLLOW_set_in_stat59);    throw mse;
                    }
                    
                    
                }
                    break;
                case 2:
                {
                    pushFollow(FOLLOW_comment_in_stat71);
                    comment();
                    _fsp--;
                    
                }
                    break;
                case 3:
                {
                    // A bare expression such as "x + 1;" counts as a statement; expr consumes up
                    // to the first token that cannot continue it, which must then be a terminator.
                    pushFollow(FOLLOW_expr_in_stat79);
                    expr();
                    _fsp--;
                    
                    if ( input.LA(1)==NEWLINE||input.LA(1)==11 ) {
                        input.consume();
                        errorRecovery=false;
                    }
                    else {
                        MismatchedSetException mse =
                        new MismatchedSetException(null,input);
                        recoverFromMismatchedSet(input,mse,FOLLOW_set_in_stat81);    throw mse;
                    }
                    
                    
                }
                    break;
                case 4:
                {
                    // Target of the assignment, either one name or a bracketed list of names.
                    pushFollow(FOLLOW_retVal_in_stat94);
                    retVal();
                    _fsp--;
                    
                    match(input,12,FOLLOW_12_in_stat96);
                    pushFollow(FOLLOW_funcCall_in_stat98);
                    funcCall();
                    _fsp--;
                    
                    // Unlike the other statement forms, this one accepts only ';' as its end, not
                    // NEWLINE.
                    match(input,11,FOLLOW_11_in_stat100);
                    
                }
                    break;
                case 5:
                {
                    pushFollow(FOLLOW_funcCall_in_stat108);
                    funcCall();
                    _fsp--;
                    
                    if ( input.LA(1)==NEWLINE||input.LA(1)==11 ) {
                        input.consume();
                        errorRecovery=false;
                    }
                    else {
                        MismatchedSetException mse =
                        new MismatchedSetException(null,input);
                        recoverFromMismatchedSet(input,mse,FOLLOW_set_in_stat110);    throw mse;
                    }
                    
                    
                }
                    break;
                case 6:
                {
                    pushFollow(FOLLOW_forLoop_in_stat123);
                    forLoop();
                    _fsp--;
                    
                }
                    break;
                case 7:
                {
                    pushFollow(FOLLOW_whileLoop_in_stat131);
                    whileLoop();
                    _fsp--;
                    
                }
                    break;
                case 8:
                {
                    pushFollow(FOLLOW_ifstat_in_stat139);
                    ifstat();
                    _fsp--;
                    
                }
                    break;
                case 9:
                {
                    // A blank line is a statement of its own; this is how line breaks inside loop
                    // and function bodies are absorbed.
                    match(input,NEWLINE,FOLLOW_NEWLINE_in_stat147);
                    
                }
                    break;
                case 10:
                {
                    // 'break' and 'continue' take no operand and must be followed directly by ';'
                    // or NEWLINE.
                    match(input,13,FOLLOW_13_in_stat155);
                    if ( input.LA(1)==NEWLINE||input.LA(1)==11 ) {
                        input.consume();
                        errorRecovery=false;
                    }
                    else {
                        MismatchedSetException mse =
                        new MismatchedSetException(null,input);
                        recoverFromMismatchedSet(input,mse,FOLLOW_set_in_stat157);    throw mse;
                    }
                    
                    
                }
                    break;
                case 11:
                {
                    match(input,14,FOLLOW_14_in_stat170);
                    if ( input.LA(1)==NEWLINE||input.LA(1)==11 ) {
                        input.consume();
                        errorRecovery=false;
                    }
                    else {
                        MismatchedSetException mse =
                        new MismatchedSetException(null,input);
                        recoverFromMismatchedSet(input,mse,FOLLOW_set_in_stat172);    throw mse;
                    }
                    
                    
                }
                    break;
                
            }
        }
        catch (RecognitionException re) {
            // After recovery stat returns to its caller's loop, which re-checks the start set, so
            // one bad statement does not end the enclosing body.
            reportError(re);
            recover(input,re);
        }
        finally {
        }
        return ;
    }
    // $ANTLR end stat


    // $ANTLR start forLoop
    // forLoop : 'for' ID '=' ( ID | INT | NUM ) ':' ( ID | INT | NUM ) ( stat )+ 'end' NEWLINE ;
    public final void forLoop() throws RecognitionException {
        try {
            {
                // Fixed header start: 'for', the loop variable and '=', as in "for i = 1:n".
                match(input,15,FOLLOW_15_in_forLoop195);
                match(input,ID,FOLLOW_ID_in_forLoop197);
                match(input,12,FOLLOW_12_in_forLoop199);
                // The start bound is a single token of type ID, INT or NUM (5 to 7); an expression
                // such as "n+1" is not accepted, and STR (8) falls outside the range.
                if ( (input.LA(1)>=ID && input.LA(1)<=NUM) ) {
                    input.consume();
                    errorRecovery=false;
                }
                else {
                    MismatchedSetException mse =
                    new MismatchedSetException(null,input);
                    recoverFromMismatchedSet(input,mse,FOLLOW_set_in_forLoop201);    throw mse;
                }
                
                // ':' (16) separates the two bounds; there is no step value.
                match(input,16,FOLLOW_16_in_forLoop209);
                // The end bound follows the same one-token rule as the start.
                if ( (input.LA(1)>=ID && input.LA(1)<=NUM) ) {
                    input.consume();
                    errorRecovery=false;
                }
                else {
                    MismatchedSetException mse =
                    new MismatchedSetException(null,input);
                    recoverFromMismatchedSet(input,mse,FOLLOW_set_in_forLoop211);    throw mse;
                }
                
                // The body needs at least one statement. For "for i = 1:3", NEWLINE, "f(i);",
                // NEWLINE, "end", NEWLINE the loop runs three times: the first NEWLINE is an empty
                // statement, then the call, then the second NEWLINE, leaving cnt4 at 3 when 'end'
                // appears.
                int cnt4=0;
                loop4: do {
                    int alt4=2;
                    int LA4_0 = input.LA(1);
                    // The stat start set; 'end' (17) is not in it, so the loop stops at 'end'
                    // without an error once cnt4 is at least 1.
                    if ( ((LA4_0 >= NEWLINE && LA4_0 <= NUM) || (LA4_0 >= 13 && LA4_0 <= 15) || (LA4_0 >= 18 && LA4_0 <= 19) || LA4_0 == 21 || (LA4_0 >= 24 && LA4_0 <= 25)) ) {
                        alt4=1;
                    }
                    
                    switch (alt4) {
                        case 1:
                        {
                            pushFollow(FOLLOW_stat_in_forLoop219);
                            stat();
                            _fsp--;
                            
                        }
                            break;
                        
                        default :
                            // A header followed directly by 'end', with not even a NEWLINE
                            // between, leaves cnt4 at 0 and raises EarlyExitException for decision
                            // 4.
                            if ( cnt4 >= 1 ) break loop4;
                            EarlyExitException eee =
                            new EarlyExitException(4, input);
                            throw eee;
                    }
                    cnt4++;
                } while (true);
                
                // 'end' must be followed by NEWLINE, so a loop on the last line of input needs a
                // trailing line break.
                match(input,17,FOLLOW_17_in_forLoop222);
                match(input,NEWLINE,FOLLOW_NEWLINE_in_forLoop224);
                
            }
            
        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        finally {
        }
        return ;
    }
    // $ANTLR end forLoop


    // $ANTLR start whileLoop
    // whileLoop : 'while' '(' condExpr ')' ( stat )+ 'end' NEWLINE ;
    public final void whileLoop() throws RecognitionException {
        try {
            {
                // 'while' must be followed by '(' (19); the parentheses belong to the loop syntax,
                // as in "while (i < 10)".
                match(input,18,FOLLOW_18_in_whileLoop236);
                match(input,19,FOLLOW_19_in_whileLoop238);
                // condExpr parses comparisons joined by and/or and stops at ')', which is matched
                // next.
                pushFollow(FOLLOW_condExpr_in_whileLoop240);
                condExpr();
                _fsp--;
                
                match(input,20,FOLLOW_20_in_whileLoop242);
                // The same one-or-more body loop as in forLoop, ending at 'end'.
                int cnt5=0;
                loop5: do {
                    int alt5=2;
                    int LA5_0 = input.LA(1);
                    if ( ((LA5_0 >= NEWLINE && LA5_0 <= NUM) || (LA5_0 >= 13 && LA5_0 <= 15) || (LA5_0 >= 18 && LA5_0 <= 19) || LA5_0 == 21 || (LA5_0 >= 24 && LA5_0 <= 25)) ) {
                        alt5=1;
                    }
                    
                    switch (alt5) {
                        case 1:
                        {
                            pushFollow(FOLLOW_stat_in_whileLoop244);
                            stat();
                            _fsp--;
                            
                        }
                            break;
                        
                        default :
                            if ( cnt5 >= 1 ) break loop5;
                            EarlyExitException eee =
                            new EarlyExitException(5, input);
                            throw eee;
                    }
                    cnt5++;
                } while (true);
                
                // As in forLoop, NEWLINE is required after 'end'.
                match(input,17,FOLLOW_17_in_whileLoop247);
                match(input,NEWLINE,FOLLOW_NEWLINE_in_whileLoop249);
                
            }
            
        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        finally {
        }
        return ;
    }
    // $ANTLR end whileLoop


    // $ANTLR start ifstat
    // ifstat : 'if' condExpr ',' ( stat )+ ( 'else' stat )? 'end' ;
    public final void ifstat() throws RecognitionException {
        try {
            {
                // The condition comes right after 'if' without parentheses and ends at ',', as in
                // "if x > 0, ...".
                match(input,21,FOLLOW_21_in_ifstat264);
                pushFollow(FOLLOW_condExpr_in_ifstat266);
                condExpr();
                _fsp--;
                
                // ',' (22) separates the condition from the body.
                match(input,22,FOLLOW_22_in_ifstat268);
                int cnt6=0;
                loop6: do {
                    int alt6=2;
                    int LA6_0 = input.LA(1);
                    // The body start set again; 'else' (23) and 'end' (17) are both outside it, so
                    // the loop stops at either.
                    if ( ((LA6_0 >= NEWLINE && LA6_0 <= NUM) || (LA6_0 >= 13 && LA6_0 <= 15) || (LA6_0 >= 18 && LA6_0 <= 19) || LA6_0 == 21 || (LA6_0 >= 24 && LA6_0 <= 25)) ) {
                        alt6=1;
                    }
                    
                    switch (alt6) {
                        case 1:
                        {
                            pushFollow(FOLLOW_stat_in_ifstat271);
                            stat();
                            _fsp--;
                            
                        }
                            break;
                        
                        default :
                            if ( cnt6 >= 1 ) break loop6;
                            EarlyExitException eee =
                            new EarlyExitException(6, input);
                            throw eee;
                    }
                    cnt6++;
                } while (true);
                
                // optional 'else' branch
                int alt7=2;
                int LA7_0 = input.LA(1);
                // Only the very next token is checked; without 'else' the rule goes straight to
                // matching 'end'.
                if ( (LA7_0 == 23) ) {
                    alt7=1;
                }
                switch (alt7) {
                    case 1:
                    {
                        match(input,23,FOLLOW_23_in_ifstat275);
                        // Exactly one stat is parsed after 'else', not a list. A NEWLINE right
                        // after 'else' is itself that one statement, so "else", NEWLINE, "x = 1;"
                        // leaves the ID where 'end' is expected and the match reports it.
                        pushFollow(FOLLOW_stat_in_ifstat277);
                        stat();
                        _fsp--;
                        
                    }
                        break;
                    
                }
                
                // Unlike the loops, no NEWLINE is matched after 'end'; a following line break
                // becomes the next empty statement in the enclosing body or in prog.
                match(input,17,FOLLOW_17_in_ifstat281);
                
            }
            
        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        finally {
        }
        return ;
    }
    // $ANTLR end ifstat


    // $ANTLR start comment
    // comment : '#' ( ~ NEWLINE )* NEWLINE ;
    public final void comment() throws RecognitionException {
        try {
            {
                // Matches '#' (24), which stat already saw as the first token.
                match(input,24,FOLLOW_24_in_comment293);
                loop8:
                do {
                    int alt8=2;
                    int LA8_0 = input.LA(1);
                    // The range ID (5) to 44 covers every type in tokenNames except the reserved 0
                    // to 3 and NEWLINE (4), so anything on the line, keywords included, is
                    // swallowed.
                    if ( ((LA8_0 >= ID && LA8_0 <= 44)) ) {
                        alt8=1;
                    }
                    
                    
                    switch (alt8) {
                        case 1:
                        {
                            if ( (input.LA(1)>=ID && input.LA(1)<=44) ) {
                                input.consume();
                                errorRecovery=false;
                            }
                            else {
                                MismatchedSetException mse =
                                new MismatchedSetException(null,input);
                                recoverFromMismatchedSet(input,mse,FOLLOW_set_in_comment295);    throw mse;
                            }
                            
                            
                        }
                            break;
                        
                        default :
                            // NEWLINE or end of input stops the loop.
                            break loop8;
                    }
                } while (true);
                
                // The comment must end with NEWLINE; a comment on the last line with no line break
                // fails this match and is reported.
                match(input,NEWLINE,FOLLOW_NEWLINE_in_comment301);
                
            }
            
        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        finally {
        }
        return ;
    }
    // $ANTLR end comment


    // $ANTLR start retVal
    // retVal : ( ID | '[' ID ( ',' ID )* ']' );
    public final void retVal() throws RecognitionException {
        try {
            int alt10=2;
            int LA10_0 = input.LA(1);
            // One ID selects the single-name form; '[' (25) selects the list form such as "[lo,
            // hi]".
            if ( (LA10_0 == ID) ) {
                alt10=1;
            }
            else if ( (LA10_0 == 25) ) {
                alt10=2;
            }
            else {
                // Any other token cannot be an assignment target.
                NoViableAltException nvae =
                new NoViableAltException("43:1: retVal : ( ID | '[' ID ( ',' ID )* ']' );", 10, 0, input);
                
                throw nvae;
            }
            switch (alt10) {
                case 1:
                {
                    match(input,ID,FOLLOW_ID_in_retVal310);
                    
                }
                    break;
                case 2:
                {
                    match(input,25,FOLLOW_25_in_retVal321);
                    match(input,ID,FOLLOW_ID_in_retVal323);
                    loop9:
                    do {
                        int alt9=2;
                        int LA9_0 = input.LA(1);
                        // Each ',' must be followed by another ID; the first non-comma token ends
                        // the loop and must be ']' (26).
                        if ( (LA9_0 == 22) ) {
                            alt9=1;
                        }
                        
                        
                        switch (alt9) {
                            case 1:
                            {
                                match(input,22,FOLLOW_22_in_retVal326);
                                match(input,ID,FOLLOW_ID_in_retVal328);
                                
                            }
                                break;
                            
                            default :
                                break loop9;
                        }
                    } while (true);
                    
                    match(input,26,FOLLOW_26_in_retVal332);
                    
                }
                    break;
                
            }
        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        finally {
        }
        return ;
    }
    // $ANTLR end retVal


    // $ANTLR start funcCall
    // funcCall : ID '(' argList ')' ;
    public final void funcCall() throws RecognitionException {
        try {
            {
                // Expects ID then '('; in stat's call alternative and in condPredicate this pair
                // was already confirmed by lookahead, elsewhere a mismatch is reported by match.
                match(input,ID,FOLLOW_ID_in_funcCall348);
                match(input,19,FOLLOW_19_in_funcCall350);
                // argList needs at least one argument, so an empty call "f()" is rejected inside
                // arg, whose first-token switch has no case for ')'.
                pushFollow(FOLLOW_argList_in_funcCall352);
                argList();
                _fsp--;
                
                match(input,20,FOLLOW_20_in_funcCall354);
                
            }
            
        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        finally {
        }
        return ;
    }
    // $ANTLR end funcCall


    // $ANTLR start argList
    // argList : arg ( ',' arg )* ;
    public final void argList() throws RecognitionException {
        try {
            {
                // The first argument is mandatory.
                pushFollow(FOLLOW_arg_in_argList370);
                arg();
                _fsp--;
                
                loop11:
                do {
                    int alt11=2;
                    int LA11_0 = input.LA(1);
                    // ',' (22) introduces each further argument; any other token ends the list and
                    // is left for funcCall's ')' match.
                    if ( (LA11_0 == 22) ) {
                        alt11=1;
                    }
                    
                    
                    switch (alt11) {
                        case 1:
                        {
                            match(input,22,FOLLOW_22_in_argList373);
                            pushFollow(FOLLOW_arg_in_argList375);
                            arg();
                            _fsp--;
                            
                        }
                            break;
                        
                        default :
                            break loop11;
                    }
                } while (true);
                
            }
            
        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        finally {
        }
        return ;
    }
    // $ANTLR end argList


    // $ANTLR start arg
    // arg : ( STR | ID '=' ID | ID '=' STR | atom );
    public final void arg() throws RecognitionException {
        try {
            int alt12=4;
            // The first token picks the form: STR alone, ID needing more lookahead, or a number or
            // '(' handed to atom.
            switch ( input.LA(1) ) {
                case STR:
                {
                    alt12=1;
                }
                break;
                case ID:
                {
                    // ID followed by ')', ',' or '[' is an ordinary operand, plain or indexed,
                    // parsed by atom, e.g. the two arguments of "f(a, m[1])".
                    switch ( input.LA(2) ) {
                        case 20:
                        case 22:
                        case 25:
                        {
                            alt12=4;
                        }
                        break;
                        // ID '=' is a named argument whose value is either another ID or a STR,
                        // e.g. "f(mode = fast)"; the third token chooses between alternatives 2
                        // and 3.
                        case 12:
                        {
                            int LA12_4 = input.LA(3);
                            if ( (LA12_4 == ID) ) {
                                alt12=2;
                            }
                            else if ( (LA12_4 == STR) ) {
                                alt12=3;
                            }
                            else {
                                NoViableAltException nvae =
                                new NoViableAltException("53:1: arg : ( STR | ID '=' ID | ID '=' STR | atom );", 12, 4, input);
                                
                                throw nvae;
                            }
                        }
                        break;
                        // Any other token after ID, such as '+', is rejected, so an argument that
                        // starts with a name cannot be an arithmetic expression.
                        default:
                            NoViableAltException nvae =
                            new NoViableAltException("53:1: arg : ( STR | ID '=' ID | ID '=' STR | atom );", 12, 2, input);
                            
                            throw nvae;
                    }
                    
                }
                break;
                // A number or '(' goes to atom, which parses one operand, so "1 + 2" is not a
                // whole argument unless wrapped as "(1 + 2)".
                case INT:
                case NUM:
                case 19:
                {
                    alt12=4;
                }
                break;
                // Tokens such as ')' (an empty list) or ';' cannot start an argument.
                default:
                    NoViableAltException nvae =
                    new NoViableAltException("53:1: arg : ( STR | ID '=' ID | ID '=' STR | atom );", 12, 0, input);
                    
                    throw nvae;
            }
            
            switch (alt12) {
                case 1:
                {
                    match(input,STR,FOLLOW_STR_in_arg401);
                    
                }
                    break;
                case 2:
                {
                    match(input,ID,FOLLOW_ID_in_arg411);
                    match(input,12,FOLLOW_12_in_arg413);
                    match(input,ID,FOLLOW_ID_in_arg415);
                    
                }
                    break;
                case 3:
                {
                    match(input,ID,FOLLOW_ID_in_arg424);
                    match(input,12,FOLLOW_12_in_arg426);
                    match(input,STR,FOLLOW_STR_in_arg428);
                    
                }
                    break;
                case 4:
                {
                    pushFollow(FOLLOW_atom_in_arg437);
                    atom();
                    _fsp--;
                    
                }
                    break;
                
            }
        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        finally {
        }
        return ;
    }
    // $ANTLR end arg


    // $ANTLR start funcDec
    // funcDec : 'function' retVal '=' ID '(' argDecList ')' ( stat )+ returnStat ( NEWLINE )? 'end' ;
    public final void funcDec() throws RecognitionException {
        try {
            {
                // Header form: 'function', outputs, '=', name, '(' parameters ')', e.g. "function
                // [s, d] = calc(a, b)".
                match(input,27,FOLLOW_27_in_funcDec453);
                pushFollow(FOLLOW_retVal_in_funcDec455);
                retVal();
                _fsp--;
                
                match(input,12,FOLLOW_12_in_funcDec457);
                // The function name is a single ID.
                match(input,ID,FOLLOW_ID_in_funcDec459);
                match(input,19,FOLLOW_19_in_funcDec461);
                pushFollow(FOLLOW_argDecList_in_funcDec463);
                // argDecList needs at least one parameter name.
                argDecList();
                _fsp--;
                
                match(input,20,FOLLOW_20_in_funcDec465);
                int cnt13=0;
                loop13: do {
                    int alt13=2;
                    int LA13_0 = input.LA(1);
                    // The body uses the stat start set; 'return' (28) is not in it, so the loop
                    // ends at 'return', and at least one statement must come first; the NEWLINE
                    // after the header usually serves as that statement.
                    if ( ((LA13_0 >= NEWLINE && LA13_0 <= NUM) || (LA13_0 >= 13 && LA13_0 <= 15) || (LA13_0 >= 18 && LA13_0 <= 19) || LA13_0 == 21 || (LA13_0 >= 24 && LA13_0 <= 25)) ) {
                        alt13=1;
                    }
                    
                    switch (alt13) {
                        case 1:
                        {
                            pushFollow(FOLLOW_stat_in_funcDec467);
                            stat();
                            _fsp--;
                            
                        }
                            break;
                        
                        default :
                            if ( cnt13 >= 1 ) break loop13;
                            EarlyExitException eee =
                            new EarlyExitException(13, input);
                            throw eee;
                    }
                    cnt13++;
                } while (true);
                
                pushFollow(FOLLOW_returnStat_in_funcDec470);
                // Each function ends with exactly one returnStat after its body; 'return' cannot
                // start a stat, so it cannot appear earlier in the body.
                returnStat();
                _fsp--;
                
                // optional NEWLINE before 'end'
                int alt14=2;
                int LA14_0 = input.LA(1);
                // returnStat already consumed one terminator, so "return(s);" or "return(s)"
                // followed by one line break and 'end' both parse, while two blank lines before
                // 'end' leave a NEWLINE where 'end' is expected.
                if ( (LA14_0 == NEWLINE) ) {
                    alt14=1;
                }
                switch (alt14) {
                    case 1:
                    {
                        match(input,NEWLINE,FOLLOW_NEWLINE_in_funcDec472);
                        
                    }
                        break;
                    
                }
                
                // No NEWLINE is required after 'end'; one that follows is read by prog as an empty
                // statement.
                match(input,17,FOLLOW_17_in_funcDec475);
                
            }
            
        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        finally {
        }
        return ;
    }
    // $ANTLR end funcDec


    // $ANTLR start returnStat
    // returnStat : 'return' '(' ID ( ',' ID )* ')' ( NEWLINE | ';' ) ;
    public final void returnStat() throws RecognitionException {
        try {
            {
                // Form "return(a, b)": names only, so literals or expressions cannot be returned.
                match(input,28,FOLLOW_28_in_returnStat488);
                match(input,19,FOLLOW_19_in_returnStat490);
                match(input,ID,FOLLOW_ID_in_returnStat492);
                loop15:
                do {
                    int alt15=2;
                    int LA15_0 = input.LA(1);
                    if ( (LA15_0 == 22) ) {
                        alt15=1;
                    }
                    
                    
                    switch (alt15) {
                        case 1:
                        {
                            match(input,22,FOLLOW_22_in_returnStat495);
                            match(input,ID,FOLLOW_ID_in_returnStat497);
                            
                        }
                            break;
                        
                        default :
                            break loop15;
                    }
                } while (true);
                
                match(input,20,FOLLOW_20_in_returnStat501);
                // The return must end with NEWLINE or ';', consumed here rather than left for
                // funcDec.
                if ( input.LA(1)==NEWLINE||input.LA(1)==11 ) {
                    input.consume();
                    errorRecovery=false;
                }
                else {
                    MismatchedSetException mse =
                    new MismatchedSetException(null,input);
                    recoverFromMismatchedSet(input,mse,FOLLOW_set_in_returnStat503);    throw mse;
                }
                
                
            }
            
        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        finally {
        }
        return ;
    }
    // $ANTLR end returnStat


    // $ANTLR start argDecList
    // argDecList : ID ( ',' ID )* ;
    public final void argDecList() throws RecognitionException {
        try {
            {
                // Parameters are bare names separated by ','; literals or defaults are not
                // accepted.
                match(input,ID,FOLLOW_ID_in_argDecList520);
                loop16:
                do {
                    int alt16=2;
                    int LA16_0 = input.LA(1);
                    if ( (LA16_0 == 22) ) {
                        alt16=1;
                    }
                    
                    
                    switch (alt16) {
                        case 1:
                        {
                            match(input,22,FOLLOW_22_in_argDecList523);
                            match(input,ID,FOLLOW_ID_in_argDecList525);
                            
                        }
                            break;
                        
                        default :
                            break loop16;
                    }
                } while (true);
                
            }
            
        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        finally {
        }
        return ;
    }
    // $ANTLR end argDecList


    // $ANTLR start declaration
    // declaration : ( ID '=' expr ( ';' | NEWLINE ) | ID '=' mdec );
    public final void declaration() throws RecognitionException {
        try {
            int alt17=2;
            int LA17_0 = input.LA(1);
            // Needs three tokens: ID, then '=' (12), then the token that decides between
            // expression and matrix.
            if ( (LA17_0 == ID) ) {
                int LA17_1 = input.LA(2);
                if ( (LA17_1 == 12) ) {
                    int LA17_2 = input.LA(3);
                    // ID, INT, NUM (5 to 7) or '(' start an arithmetic right side; STR (8) is
                    // outside the range and is rejected.
                    if ( ((LA17_2 >= ID && LA17_2 <= NUM) || LA17_2 == 19) ) {
                        alt17=1;
                    }
                    else if ( (LA17_2 == 25) ) {
                        alt17=2;
                    }
                    else {
                        // Through stat none of these error branches can trigger, because stat only
                        // selects declaration after confirming ID '=' and a third token from the
                        // sets tested here.
                        NoViableAltException nvae =
                        new NoViableAltException("70:1: declaration : ( ID '=' expr ( ';' | NEWLINE ) | ID '=' mdec );", 17, 2, input);
                        
                        throw nvae;
                    }
                }
                else {
                    NoViableAltException nvae =
                    new NoViableAltException("70:1: declaration : ( ID '=' expr ( ';' | NEWLINE ) | ID '=' mdec );", 17, 1, input);
                    
                    throw nvae;
                }
            }
            else {
                NoViableAltException nvae =
                new NoViableAltException("70:1: declaration : ( ID '=' expr ( ';' | NEWLINE ) | ID '=' mdec );", 17, 0, input);
                
                throw nvae;
            }
            switch (alt17) {
                case 1:
                {
                    match(input,ID,FOLLOW_ID_in_declaration549);
                    match(input,12,FOLLOW_12_in_declaration551);
                    pushFollow(FOLLOW_expr_in_declaration553);
                    expr();
                    _fsp--;
                    
                    // After the expression comes ';' or NEWLINE.
                    if ( input.LA(1)==NEWLINE||input.LA(1)==11 ) {
                        input.consume();
                        errorRecovery=false;
                    }
                    else {
                        MismatchedSetException mse =
                        new MismatchedSetException(null,input);
                        recoverFromMismatchedSet(input,mse,FOLLOW_set_in_declaration555);    throw mse;
                    }
                    
                    
                }
                    break;
                case 2:
                {
                    match(input,ID,FOLLOW_ID_in_declaration568);
                    match(input,12,FOLLOW_12_in_declaration570);
                    // mdec matches its own closing ']' and ';', so this alternative adds no
                    // terminator check.
                    pushFollow(FOLLOW_mdec_in_declaration572);
                    mdec();
                    _fsp--;
                    
                }
                    break;
                
            }
        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        finally {
        }
        return ;
    }
    // $ANTLR end declaration


    // $ANTLR start mdec
    // mdec : '[' ( INT | NUM )+ ( ( NEWLINE | ';' ) ( INT | NUM )+ )* ']' ';' ;
    public final void mdec() throws RecognitionException {
        try {
            {
                match(input,25,FOLLOW_25_in_mdec588);
                // The first row needs one or more numbers, INT or NUM (6, 7); identifiers and
                // expressions are not allowed inside a matrix.
                int cnt18=0;
                loop18:
                do {
                    int alt18=2;
                    int LA18_0 = input.LA(1);
                    if ( ((LA18_0 >= INT && LA18_0 <= NUM)) ) {
                        alt18=1;
                    }
                    
                    
                    switch (alt18) {
                        case 1:
                        {
                            if ( (input.LA(1)>=INT && input.LA(1)<=NUM) ) {
                                input.consume();
                                errorRecovery=false;
                            }
                            else {
                                MismatchedSetException mse =
                                new MismatchedSetException(null,input);
                                recoverFromMismatchedSet(input,mse,FOLLOW_set_in_mdec590);    throw mse;
                            }
                            
                            
                        }
                            break;
                        
                        default :
                            // '[' followed directly by ']' or a separator leaves cnt18 at 0 and
                            // raises EarlyExitException for decision 18, so an empty matrix is
                            // rejected.
                            if ( cnt18 >= 1 ) break loop18;
                            EarlyExitException eee =
                            new EarlyExitException(18, input);
                            throw eee;
                    }
                    cnt18++;
                } while (true);
                
                // further matrix rows, each introduced by NEWLINE or ';'
                loop20:
                do {
                    int alt20=2;
                    int LA20_0 = input.LA(1);
                    // Each NEWLINE or ';' must open a new non-empty row. For "[1 2; 3 4];" the
                    // first loop takes 1 and 2, this loop takes ';' then 3 and 4, and then ']' and
                    // ';' are matched.
                    if ( (LA20_0 == NEWLINE||LA20_0 == 11) ) {
                        alt20=1;
                    }
                    
                    
                    switch (alt20) {
                        case 1:
                        {
                            if ( input.LA(1)==NEWLINE||input.LA(1)==11 ) {
                                input.consume();
                                errorRecovery=false;
                            }
                            else {
                                MismatchedSetException mse =
                                new MismatchedSetException(null,input);
                                recoverFromMismatchedSet(input,mse,FOLLOW_set_in_mdec598);    throw mse;
                            }
                            
                            int cnt19=0;
                            loop19:
                            do {
                                int alt19=2;
                                int LA19_0 = input.LA(1);
                                if ( ((LA19_0 >= INT && LA19_0 <= NUM)) ) {
                                    alt19=1;
                                }
                                
                                
                                switch (alt19) {
                                    case 1:
                                    {
                                        if ( (input.LA(1)>=INT && input.LA(1)<=NUM) ) {
                                            input.consume();
                                            errorRecovery=false;
                                        }
                                        else {
                                            MismatchedSetException mse =
                                            new MismatchedSetException(null,input);
                                            recoverFromMismatchedSet(input,mse,FOLLOW_set_in_mdec604);    throw mse;
                                        }
                                        
                                        
                                    }
                                        break;
                                    
                                    default :
                                        // A separator right before ']', as in "[1 2;];", leaves
                                        // cnt19 at 0 and raises EarlyExitException for decision
                                        // 19.
                                        if ( cnt19 >= 1 ) break loop19;
                                        EarlyExitException eee =
                                        new EarlyExitException(19, input);
                                        throw eee;
                                }
                                cnt19++;
                            } while (true);
                            
                            
                        }
                            break;
                        
                        default :
                            break loop20;
                    }
                } while (true);
                
                // After the last row comes ']' and then a required ';'; a NEWLINE does not close a
                // matrix declaration.
                match(input,26,FOLLOW_26_in_mdec613);
                match(input,11,FOLLOW_11_in_mdec615);
                
            }
            
        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        finally {
        }
        return ;
    }
    // $ANTLR end mdec


    // $ANTLR start expr
    // expr : multExpr ( ( '+' | '-' ) multExpr )* ;
    public final void expr() throws RecognitionException {
        try {
            {
                // A sum is parsed as a flat chain: one multExpr, then any number of '+' or '-'
                // (29, 30), each followed by another multExpr. Because '*' and '/' are taken
                // inside multExpr, "a + b * c" is read as a, '+', then the product b * c.
                pushFollow(FOLLOW_multExpr_in_expr636);
                multExpr();
                _fsp--;
                
                loop21:
                do {
                    int alt21=2;
                    int LA21_0 = input.LA(1);
                    // The loop ends at the first token that is not '+' or '-', leaving it for the
                    // caller: a terminator, ')', a comparison operator and so on.
                    if ( ((LA21_0 >= 29 && LA21_0 <= 30)) ) {
                        alt21=1;
                    }
                    
                    
                    switch (alt21) {
                        case 1:
                        {
                            if ( (input.LA(1)>=29 && input.LA(1)<=30) ) {
                                input.consume();
                                errorRecovery=false;
                            }
                            else {
                                MismatchedSetException mse =
                                new MismatchedSetException(null,input);
                                recoverFromMismatchedSet(input,mse,FOLLOW_set_in_expr640);    throw mse;
                            }
                            
                            pushFollow(FOLLOW_multExpr_in_expr646);
                            multExpr();
                            _fsp--;
                            
                            
                        }
                            break;
                        
                        default :
                            break loop21;
                    }
                } while (true);
                
                
            }
            
        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        finally {
        }
        return ;
    }
    // $ANTLR end expr


    // $ANTLR start condExpr
    // condExpr : andExpr ( ( '||' | 'or' ) andExpr )* ;
    public final void condExpr() throws RecognitionException {
        try {
            {
                // Disjunction: andExpr operands joined by '||' or 'or' (31, 32). Because 'and' is
                // handled inside andExpr, "a > 1 or b < 2 and c == 3" groups the 'and' pair as one
                // operand.
                pushFollow(FOLLOW_andExpr_in_condExpr661);
                andExpr();
                _fsp--;
                
                loop22:
                do {
                    int alt22=2;
                    int LA22_0 = input.LA(1);
                    if ( ((LA22_0 >= 31 && LA22_0 <= 32)) ) {
                        alt22=1;
                    }
                    
                    
                    switch (alt22) {
                        case 1:
                        {
                            if ( (input.LA(1)>=31 && input.LA(1)<=32) ) {
                                input.consume();
                                errorRecovery=false;
                            }
                            else {
                                MismatchedSetException mse =
                                new MismatchedSetException(null,input);
                                recoverFromMismatchedSet(input,mse,FOLLOW_set_in_condExpr665);    throw mse;
                            }
                            
                            pushFollow(FOLLOW_andExpr_in_condExpr671);
                            andExpr();
                            _fsp--;
                            
                            
                        }
                            break;
                        
                        default :
                            break loop22;
                    }
                } while (true);
                
                
            }
            
        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        finally {
        }
        return ;
    }
    // $ANTLR end condExpr


    // $ANTLR start andExpr
    // andExpr : condPredicate ( ( '&&' | 'and' ) condPredicate )* ;
    public final void andExpr() throws RecognitionException {
        try {
            {
                // Conjunction: condPredicate operands joined by '&&' or 'and' (33, 34).
                pushFollow(FOLLOW_condPredicate_in_andExpr690);
                condPredicate();
                _fsp--;
                
                loop23:
                do {
                    int alt23=2;
                    int LA23_0 = input.LA(1);
                    if ( ((LA23_0 >= 33 && LA23_0 <= 34)) ) {
                        alt23=1;
                    }
                    
                    
                    switch (alt23) {
                        case 1:
                        {
                            if ( (input.LA(1)>=33 && input.LA(1)<=34) ) {
                                input.consume();
                                errorRecovery=false;
                            }
                            else {
                                MismatchedSetException mse =
                                new MismatchedSetException(null,input);
                                recoverFromMismatchedSet(input,mse,FOLLOW_set_in_andExpr694);    throw mse;
                            }
                            
                            pushFollow(FOLLOW_condPredicate_in_andExpr702);
                            condPredicate();
                            _fsp--;
                            
                            
                        }
                            break;
                        
                        default :
                            break loop23;
                    }
                } while (true);
                
                
            }
            
        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        finally {
        }
        return ;
    }
    // $ANTLR end andExpr


    // $ANTLR start condPredicate
    // condPredicate : ( expr ( '==' | '>' | '<' | '!=' | '>=' | '<=' ) expr | funcCall ( '==' | '>' | '<' | '!=' | '>=' | '<=' ) expr | bool );
    public final void condPredicate() throws RecognitionException {
        try {
            int alt24=3;
            // Three forms: an arithmetic comparison, a call compared with an expression, or a bare
            // true/false.
            switch ( input.LA(1) ) {
                case ID:
                {
                    // After ID, an arithmetic operator, a comparison operator or '[' means the ID
                    // opens an expression (alternative 1), e.g. "x >= 2" or "m[i] < 0"; '(' means
                    // a call (alternative 2).
                    switch ( input.LA(2) ) {
                        case 29:
                        case 30:
                        case 35:
                        case 36:
                        case 37:
                        case 38:
                        case 39:
                        case 40:
                        case 41:
                        case 42:
                        case 25:
                        {
                            alt24=1;
                        }
                        break;
                        case 19:
                        {
                            alt24=2;
                        }
                        break;
                        // ID followed by anything else, e.g. ')' or ',', is not a complete
                        // comparison, so a lone variable is not accepted as a condition.
                        default:
                            NoViableAltException nvae =
                            new NoViableAltException("87:1: condPredicate : ( expr ( '==' | '>' | '<' | '!=' | '>=' | '<=' ) expr | funcCall ( '==' | '>' | '<' | '!=' | '>=' | '<=' ) expr | bool );", 24, 2, input);
                            
                            throw nvae;
                    }
                    
                }
                break;
                // A number or '(' always starts an arithmetic left side.
                case INT:
                case NUM:
                case 19:
                {
                    alt24=1;
                }
                break;
                // 'true' or 'false' (43, 44) stand alone and take no comparison.
                case 43:
                case 44:
                {
                    alt24=3;
                }
                break;
                default:
                    NoViableAltException nvae =
                    new NoViableAltException("87:1: condPredicate : ( expr ( '==' | '>' | '<' | '!=' | '>=' | '<=' ) expr | funcCall ( '==' | '>' | '<' | '!=' | '>=' | '<=' ) expr | bool );", 24, 0, input);
                    
                    throw nvae;
            }
            
            switch (alt24) {
                case 1:
                {
                    pushFollow(FOLLOW_expr_in_condPredicate719);
                    expr();
                    _fsp--;
                    
                    // Exactly one comparison operator, types 35 to 40 ('==' through '<='), must
                    // follow; in "a < b < c" the second '<' is left unconsumed for an enclosing
                    // rule to reject.
                    if ( (input.LA(1)>=35 && input.LA(1)<=40) ) {
                        input.consume();
                        errorRecovery=false;
                    }
                    else {
                        MismatchedSetException mse =
                        new MismatchedSetException(null,input);
                        recoverFromMismatchedSet(input,mse,FOLLOW_set_in_condPredicate722);    throw mse;
                    }
                    
                    // The right side is always an arithmetic expr; a call is not accepted there,
                    // because atom rejects an ID followed by '('.
                    pushFollow(FOLLOW_expr_in_condPredicate736);
                    expr();
                    _fsp--;
                    
                    
                }
                    break;
                case 2:
                {
                    pushFollow(FOLLOW_funcCall_in_condPredicate745);
                    funcCall();
                    _fsp--;
                    
                    // Call form, e.g. "f(x) > 0", using the same operator range as above.
                    if ( (input.LA(1)>=35 && input.LA(1)<=40) ) {
                        input.consume();
                        errorRecovery=false;
                    }
                    else {
                        MismatchedSetException mse =
                        new MismatchedSetException(null,input);
                        recoverFromMismatchedSet(input,mse,FOLLOW_set_in_condPredicate748);    throw mse;
                    }
                    
                    pushFollow(FOLLOW_expr_in_condPredicate763);
                    expr();
                    _fsp--;
                    
                    
                }
                    break;
                case 3:
                {
                    // Only reached when the first token is 43 or 44.
                    pushFollow(FOLLOW_bool_in_condPredicate772);
                    bool();
                    _fsp--;
                    
                    
                }
                    break;
                
            }
        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        finally {
        }
        return ;
    }
    // $ANTLR end condPredicate


    // $ANTLR start multExpr
    // multExpr : atom ( ( '*' | '/' ) atom )* ;
    public final void multExpr() throws RecognitionException {
        try {
            {
                // Product chain: atom operands joined by '*' or '/' (41, 42), ending at the first
                // other token.
                pushFollow(FOLLOW_atom_in_multExpr797);
                atom();
                _fsp--;
                
                loop25:
                do {
                    int alt25=2;
                    int LA25_0 = input.LA(1);
                    if ( ((LA25_0 >= 41 && LA25_0 <= 42)) ) {
                        alt25=1;
                    }
                    
                    
                    switch (alt25) {
                        case 1:
                        {
                            if ( (input.LA(1)>=41 && input.LA(1)<=42) ) {
                                input.consume();
                                errorRecovery=false;
                            }
                            else {
                                MismatchedSetException mse =
                                new MismatchedSetException(null,input);
                                recoverFromMismatchedSet(input,mse,FOLLOW_set_in_multExpr800);    throw mse;
                            }
                            
                            pushFollow(FOLLOW_atom_in_multExpr806);
                            atom();
                            _fsp--;
                            
                            
                        }
                            break;
                        
                        default :
                            break loop25;
                    }
                } while (true);
                
                
            }
            
        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        finally {
        }
        return ;
    }
    // $ANTLR end multExpr


    // $ANTLR start atom
    // atom : ( INT | NUM | ID | ID '[' ( ID | INT ) ( ',' ( ID | INT ) )* ']' | '(' expr ')' );
    public final void atom() throws RecognitionException {
        try {
            int alt27=5;
            // INT and NUM are single-token operands, ID needs one more token, and '(' opens a
            // nested expression.
            switch ( input.LA(1) ) {
                case INT:
                {
                    alt27=1;
                }
                break;
                case NUM:
                {
                    alt27=2;
                }
                break;
                case ID:
                {
                    int LA27_3 = input.LA(2);
                    // ID '[' is an indexed element such as "m[i, 2]".
                    if ( (LA27_3 == 25) ) {
                        alt27=4;
                    }
                    else if ( (LA27_3 == NEWLINE||LA27_3 == 11||LA27_3 == 20||LA27_3 == 22||(LA27_3 >= 29 && LA27_3 <= 42)) ) {
                        alt27=3;
                    }
                    else {
                        // Any other follower is rejected, including '(' (so calls cannot appear
                        // inside arithmetic) and ']'.
                        NoViableAltException nvae =
                        new NoViableAltException("95:1: atom : ( INT | NUM | ID | ID '[' ( ID | INT ) ( ',' ( ID | INT ) )* ']' | '(' expr ')' );", 27, 3, input);
                        
                        throw nvae;
                    }
                }
                break;
                case 19:
                {
                    alt27=5;
                }
                break;
                default:
                    // STR, keywords and operators cannot start an operand.
                    NoViableAltException nvae =
                    new NoViableAltException("95:1: atom : ( INT | NUM | ID | ID '[' ( ID | INT ) ( ',' ( ID | INT ) )* ']' | '(' expr ')' );", 27, 0, input);
                    
                    throw nvae;
            }
            
            switch (alt27) {
                case 1:
                {
                    match(input,INT,FOLLOW_INT_in_atom822);
                    
                }
                    break;
                case 2:
                {
                    match(input,NUM,FOLLOW_NUM_in_atom829);
                    
                }
                    break;
                case 3:
                {
                    match(input,ID,FOLLOW_ID_in_atom836);
                    
                }
                    break;
                case 4:
                {
                    match(input,ID,FOLLOW_ID_in_atom843);
                    match(input,25,FOLLOW_25_in_atom845);
                    // Each index is a single token of type ID or INT (5, 6); NUM (7) and
                    // expressions such as "i+1" are not accepted as indices.
                    if ( (input.LA(1)>=ID && input.LA(1)<=INT) ) {
                        input.consume();
                        errorRecovery=false;
                    }
                    else {
                        MismatchedSetException mse =
                        new MismatchedSetException(null,input);
                        recoverFromMismatchedSet(input,mse,FOLLOW_set_in_atom847);    throw mse;
                    }
                    
                    loop26:
                    do {
                        int alt26=2;
                        int LA26_0 = input.LA(1);
                        // ',' separates further indices, each again a single ID or INT.
                        if ( (LA26_0 == 22) ) {
                            alt26=1;
                        }
                        
                        
                        switch (alt26) {
                            case 1:
                            {
                                match(input,22,FOLLOW_22_in_atom854);
                                if ( (input.LA(1)>=ID && input.LA(1)<=INT) ) {
                                    input.consume();
                                    errorRecovery=false;
                                }
                                else {
                                    MismatchedSetException mse =
                                    new MismatchedSetException(null,input);
                                    recoverFromMismatchedSet(input,mse,FOLLOW_set_in_atom856);    throw mse;
                                }
                                
                                
                            }
                                break;
                            
                            default :
                                break loop26;
                        }
                    } while (true);
                    
                    // The index list must close with ']' (26).
                    match(input,26,FOLLOW_26_in_atom864);
                    
                }
                    break;
                case 5:
                {
                    // A parenthesized sub-expression; the inner expr is a full sum, so in "(a + b)
                    // * c" the sum acts as one factor.
                    match(input,19,FOLLOW_19_in_atom871);
                    pushFollow(FOLLOW_expr_in_atom873);
                    expr();
                    _fsp--;
                    
                    match(input,20,FOLLOW_20_in_atom875);
                    
                }
                    break;
                
            }
        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        finally {
        }
        return ;
    }
    // $ANTLR end atom


    // $ANTLR start bool
    // bool : ( 'true' | 'false' );
    public final void bool() throws RecognitionException {
        try {
            {
                // Accepts type 43 or 44, 'true' or 'false', as one set match; condPredicate
                // already checked this token, so the error branch runs only if bool is called on
                // some other token.
                if ( (input.LA(1)>=43 && input.LA(1)<=44) ) {
                    input.consume();
                    errorRecovery=false;
                }
                else {
                    MismatchedSetException mse =
                    new MismatchedSetException(null,input);
                    recoverFromMismatchedSet(input,mse,FOLLOW_set_in_bool0);    throw mse;
                }
                
                
            }
            
        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        finally {
        }
        return ;
    }
    // $ANTLR end bool



    public static final BitSet FOLLOW_statFuncDec_in_prog24 = new BitSet(new long[]{0x000000000B2CE0F2L});
    /**
     * Each FOLLOW_x_in_ruleN set holds the token types that may come after element x at that spot
     * in the rule. pushFollow pushes it before a rule call and match receives it for a single
     * token; the inherited recovery consults these sets to decide which tokens to skip after an
     * error. The trailing number only keeps the names distinct.
     */
    public static final BitSet FOLLOW_stat_in_statFuncDec38 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_funcDec_in_statFuncDec46 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_declaration_in_stat57 = new BitSet(new long[]{0x0000000000000810L});
    /**
     * The set_in sets belong to the inline two-way tests such as ';' or NEWLINE and are passed to
     * recoverFromMismatchedSet rather than to match.
     */
    public static final BitSet FOLLOW_set_in_stat59 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_comment_in_stat71 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_expr_in_stat79 = new BitSet(new long[]{0x0000000000000810L});
    public static final BitSet FOLLOW_set_in_stat81 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_retVal_in_stat94 = new BitSet(new long[]{0x0000000000001000L});
    public static final BitSet FOLLOW_12_in_stat96 = new BitSet(new long[]{0x0000000000000020L});
    public static final BitSet FOLLOW_funcCall_in_stat98 = new BitSet(new long[]{0x0000000000000800L});
    public static final BitSet FOLLOW_11_in_stat100 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_funcCall_in_stat108 = new BitSet(new long[]{0x0000000000000810L});
    public static final BitSet FOLLOW_set_in_stat110 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_forLoop_in_stat123 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_whileLoop_in_stat131 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_ifstat_in_stat139 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_NEWLINE_in_stat147 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_13_in_stat155 = new BitSet(new long[]{0x0000000000000810L});
    public static final BitSet FOLLOW_set_in_stat157 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_14_in_stat170 = new BitSet(new long[]{0x0000000000000810L});
    public static final BitSet FOLLOW_set_in_stat172 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_15_in_forLoop195 = new BitSet(new long[]{0x0000000000000020L});
    public static final BitSet FOLLOW_ID_in_forLoop197 = new BitSet(new long[]{0x0000000000001000L});
    public static final BitSet FOLLOW_12_in_forLoop199 = new BitSet(new long[]{0x00000000000000E0L});
    public static final BitSet FOLLOW_set_in_forLoop201 = new BitSet(new long[]{0x0000000000010000L});
    public static final BitSet FOLLOW_16_in_forLoop209 = new BitSet(new long[]{0x00000000000000E0L});
    public static final BitSet FOLLOW_set_in_forLoop211 = new BitSet(new long[]{0x00000000032CE0F0L});
    public static final BitSet FOLLOW_stat_in_forLoop219 = new BitSet(new long[]{0x00000000032EE0F0L});
    public static final BitSet FOLLOW_17_in_forLoop222 = new BitSet(new long[]{0x0000000000000010L});
    public static final BitSet FOLLOW_NEWLINE_in_forLoop224 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_18_in_whileLoop236 = new BitSet(new long[]{0x0000000000080000L});
    public static final BitSet FOLLOW_19_in_whileLoop238 = new BitSet(new long[]{0x00001800000800E0L});
    public static final BitSet FOLLOW_condExpr_in_whileLoop240 = new BitSet(new long[]{0x0000000000100000L});
    public static final BitSet FOLLOW_20_in_whileLoop242 = new BitSet(new long[]{0x00000000032CE0F0L});
    public static final BitSet FOLLOW_stat_in_whileLoop244 = new BitSet(new long[]{0x00000000032EE0F0L});
    public static final BitSet FOLLOW_17_in_whileLoop247 = new BitSet(new long[]{0x0000000000000010L});
    public static final BitSet FOLLOW_NEWLINE_in_whileLoop249 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_21_in_ifstat264 = new BitSet(new long[]{0x00001800000800E0L});
    public static final BitSet FOLLOW_condExpr_in_ifstat266 = new BitSet(new long[]{0x0000000000400000L});
    public static final BitSet FOLLOW_22_in_ifstat268 = new BitSet(new long[]{0x00000000032CE0F0L});
    public static final BitSet FOLLOW_stat_in_ifstat271 = new BitSet(new long[]{0x0000000003AEE0F0L});
    public static final BitSet FOLLOW_23_in_ifstat275 = new BitSet(new long[]{0x00000000032CE0F0L});
    public static final BitSet FOLLOW_stat_in_ifstat277 = new BitSet(new long[]{0x0000000000020000L});
    public static final BitSet FOLLOW_17_in_ifstat281 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_24_in_comment293 = new BitSet(new long[]{0x00001FFFFFFFFFF0L});
    public static final BitSet FOLLOW_set_in_comment295 = new BitSet(new long[]{0x00001FFFFFFFFFF0L});
    public static final BitSet FOLLOW_NEWLINE_in_comment301 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_ID_in_retVal310 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_25_in_retVal321 = new BitSet(new long[]{0x0000000000000020L});
    public static final BitSet FOLLOW_ID_in_retVal323 = new BitSet(new long[]{0x0000000004400000L});
    public static final BitSet FOLLOW_22_in_retVal326 = new BitSet(new long[]{0x0000000000000020L});
    public static final BitSet FOLLOW_ID_in_retVal328 = new BitSet(new long[]{0x0000000004400000L});
    public static final BitSet FOLLOW_26_in_retVal332 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_ID_in_funcCall348 = new BitSet(new long[]{0x0000000000080000L});
    public static final BitSet FOLLOW_19_in_funcCall350 = new BitSet(new long[]{0x00000000000801E0L});
    public static final BitSet FOLLOW_argList_in_funcCall352 = new BitSet(new long[]{0x0000000000100000L});
    public static final BitSet FOLLOW_20_in_funcCall354 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_arg_in_argList370 = new BitSet(new long[]{0x0000000000400002L});
    public static final BitSet FOLLOW_22_in_argList373 = new BitSet(new long[]{0x00000000000801E0L});
    public static final BitSet FOLLOW_arg_in_argList375 = new BitSet(new long[]{0x0000000000400002L});
    public static final BitSet FOLLOW_STR_in_arg401 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_ID_in_arg411 = new BitSet(new long[]{0x0000000000001000L});
    public static final BitSet FOLLOW_12_in_arg413 = new BitSet(new long[]{0x0000000000000020L});
    public static final BitSet FOLLOW_ID_in_arg415 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_ID_in_arg424 = new BitSet(new long[]{0x0000000000001000L});
    public static final BitSet FOLLOW_12_in_arg426 = new BitSet(new long[]{0x0000000000000100L});
    public static final BitSet FOLLOW_STR_in_arg428 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_atom_in_arg437 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_27_in_funcDec453 = new BitSet(new long[]{0x0000000002000020L});
    public static final BitSet FOLLOW_retVal_in_funcDec455 = new BitSet(new long[]{0x0000000000001000L});
    public static final BitSet FOLLOW_12_in_funcDec457 = new BitSet(new long[]{0x0000000000000020L});
    public static final BitSet FOLLOW_ID_in_funcDec459 = new BitSet(new long[]{0x0000000000080000L});
    public static final BitSet FOLLOW_19_in_funcDec461 = new BitSet(new long[]{0x0000000000000020L});
    public static final BitSet FOLLOW_argDecList_in_funcDec463 = new BitSet(new long[]{0x0000000000100000L});
    public static final BitSet FOLLOW_20_in_funcDec465 = new BitSet(new long[]{0x00000000032CE0F0L});
    public static final BitSet FOLLOW_stat_in_funcDec467 = new BitSet(new long[]{0x00000000132CE0F0L});
    public static final BitSet FOLLOW_returnStat_in_funcDec470 = new BitSet(new long[]{0x0000000000020010L});
    public static final BitSet FOLLOW_NEWLINE_in_funcDec472 = new BitSet(new long[]{0x0000000000020000L});
    public static final BitSet FOLLOW_17_in_funcDec475 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_28_in_returnStat488 = new BitSet(new long[]{0x0000000000080000L});
    public static final BitSet FOLLOW_19_in_returnStat490 = new BitSet(new long[]{0x0000000000000020L});
    public static final BitSet FOLLOW_ID_in_returnStat492 = new BitSet(new long[]{0x0000000000500000L});
    public static final BitSet FOLLOW_22_in_returnStat495 = new BitSet(new long[]{0x0000000000000020L});
    public static final BitSet FOLLOW_ID_in_returnStat497 = new BitSet(new long[]{0x0000000000500000L});
    public static final BitSet FOLLOW_20_in_returnStat501 = new BitSet(new long[]{0x0000000000000810L});
    public static final BitSet FOLLOW_set_in_returnStat503 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_ID_in_argDecList520 = new BitSet(new long[]{0x0000000000400002L});
    public static final BitSet FOLLOW_22_in_argDecList523 = new BitSet(new long[]{0x0000000000000020L});
    public static final BitSet FOLLOW_ID_in_argDecList525 = new BitSet(new long[]{0x0000000000400002L});
    public static final BitSet FOLLOW_ID_in_declaration549 = new BitSet(new long[]{0x0000000000001000L});
    public static final BitSet FOLLOW_12_in_declaration551 = new BitSet(new long[]{0x00000000000800E0L});
    public static final BitSet FOLLOW_expr_in_declaration553 = new BitSet(new long[]{0x0000000000000810L});
    public static final BitSet FOLLOW_set_in_declaration555 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_ID_in_declaration568 = new BitSet(new long[]{0x0000000000001000L});
    public static final BitSet FOLLOW_12_in_declaration570 = new BitSet(new long[]{0x0000000002000000L});
    public static final BitSet FOLLOW_mdec_in_declaration572 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_25_in_mdec588 = new BitSet(new long[]{0x00000000000000C0L});
    public static final BitSet FOLLOW_set_in_mdec590 = new BitSet(new long[]{0x00000000040008D0L});
    public static final BitSet FOLLOW_set_in_mdec598 = new BitSet(new long[]{0x00000000000000C0L});
    public static final BitSet FOLLOW_set_in_mdec604 = new BitSet(new long[]{0x00000000040008D0L});
    public static final BitSet FOLLOW_26_in_mdec613 = new BitSet(new long[]{0x0000000000000800L});
    public static final BitSet FOLLOW_11_in_mdec615 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_multExpr_in_expr636 = new BitSet(new long[]{0x0000000060000002L});
    public static final BitSet FOLLOW_set_in_expr640 = new BitSet(new long[]{0x00000000000800E0L});
    public static final BitSet FOLLOW_multExpr_in_expr646 = new BitSet(new long[]{0x0000000060000002L});
    public static final BitSet FOLLOW_andExpr_in_condExpr661 = new BitSet(new long[]{0x0000000180000002L});
    public static final BitSet FOLLOW_set_in_condExpr665 = new BitSet(new long[]{0x00001800000800E0L});
    public static final BitSet FOLLOW_andExpr_in_condExpr671 = new BitSet(new long[]{0x0000000180000002L});
    public static final BitSet FOLLOW_condPredicate_in_andExpr690 = new BitSet(new long[]{0x0000000600000002L});
    public static final BitSet FOLLOW_set_in_andExpr694 = new BitSet(new long[]{0x00001800000800E0L});
    public static final BitSet FOLLOW_condPredicate_in_andExpr702 = new BitSet(new long[]{0x0000000600000002L});
    public static final BitSet FOLLOW_expr_in_condPredicate719 = new BitSet(new long[]{0x000001F800000000L});
    public static final BitSet FOLLOW_set_in_condPredicate722 = new BitSet(new long[]{0x00000000000800E0L});
    public static final BitSet FOLLOW_expr_in_condPredicate736 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_funcCall_in_condPredicate745 = new BitSet(new long[]{0x000001F800000000L});
    public static final BitSet FOLLOW_set_in_condPredicate748 = new BitSet(new long[]{0x00000000000800E0L});
    public static final BitSet FOLLOW_expr_in_condPredicate763 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_bool_in_condPredicate772 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_atom_in_multExpr797 = new BitSet(new long[]{0x0000060000000002L});
    public static final BitSet FOLLOW_set_in_multExpr800 = new BitSet(new long[]{0x00000000000800E0L});
    public static final BitSet FOLLOW_atom_in_multExpr806 = new BitSet(new long[]{0x0000060000000002L});
    public static final BitSet FOLLOW_INT_in_atom822 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_NUM_in_atom829 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_ID_in_atom836 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_ID_in_atom843 = new BitSet(new long[]{0x0000000002000000L});
    public static final BitSet FOLLOW_25_in_atom845 = new BitSet(new long[]{0x0000000000000060L});
    public static final BitSet FOLLOW_set_in_atom847 = new BitSet(new long[]{0x0000000004400000L});
    public static final BitSet FOLLOW_22_in_atom854 = new BitSet(new long[]{0x0000000000000060L});
    public static final BitSet FOLLOW_set_in_atom856 = new BitSet(new long[]{0x0000000004400000L});
    public static final BitSet FOLLOW_26_in_atom864 = new BitSet(new long[]{0x0000000000000002L});
    public static final BitSet FOLLOW_19_in_atom871 = new BitSet(new long[]{0x00000000000800E0L});
    public static final BitSet FOLLOW_expr_in_atom873 = new BitSet(new long[]{0x0000000000100000L});
    public static final BitSet FOLLOW_20_in_atom875 = new BitSet(new long[]{0x0000000000000002L});
    /**
     * Follow set for bool's single set match. Changing a rule's alternatives without updating its
     * sets here would make error recovery skip to the wrong tokens.
     */
    public static final BitSet FOLLOW_set_in_bool0 = new BitSet(new long[]{0x0000000000000002L});

}
