/*
 * Keeps a stack of active streaming lexers. loadLexer pushes a lexer and returns what its loaded
 * callback gives. unloadLexer pops and calls unloaded only when the popped entry is the expected
 * lexer; otherwise it asserts and returns Result.PASS. Loads and unloads must pair in last-in,
 * first-out order. getLoadedLexer peeks at the top and returns null when the stack is empty.
 */
package valvirel.core.lexer;

import valvirel.core.config.VMLog;
import valvirel.core.utils.ArraysUtils;

public class LexerStack {
    private static final int MIN_LEXER_STACK_SIZE = 10;


    private StreamingLexer loadedLexers[] = new StreamingLexer[MIN_LEXER_STACK_SIZE];
    private int loadedCount;


    /*
     * --------------
     * Lexers control
     * --------------
     */

    public Result loadLexer(StreamingLexer lexer, DataWrapper wrapper) {
        StreamingLexer[] stack = loadedLexers;
        int count = loadedCount;

        stack[count++] = lexer;
        loadedCount = count;

        // Doubling happens when count+1 reaches the length, so the next push always has room. With
        // 10 slots, the 9th push gives 10 >= 10 and grows the array to 20.
        if(count+1 >= stack.length) {
            loadedLexers = ArraysUtils.copyOf(stack, stack.length*2);
        }

        return lexer.loaded(this, wrapper);
    }

    public StreamingLexer getLoadedLexer(){
        int count = loadedCount;

        if(count == 0) return null;

        return loadedLexers[count-1];
    }

    public Result unloadLexer(StreamingLexer lexer, DataWrapper wrapper) {
        // The count is decremented before the check, so a mismatched lexer is still removed from
        // the top.
        StreamingLexer popped = loadedLexers[--loadedCount];

        if(popped == lexer) return lexer.unloaded(this, wrapper);

        VMLog.__assert(false, "popped unexpected lexer, popped="+popped+", expected="+lexer);

        return Result.PASS;
    }

}
