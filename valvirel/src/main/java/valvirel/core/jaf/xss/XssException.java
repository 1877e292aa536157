/*
 * Checked exception that hands a lexer Result to whoever catches it.
 */
package valvirel.core.jaf.xss;

import drlvm.unsafe.Inaccessible;

import valvirel.core.lexer.Result;
import valvirel.core.utils.ObjectsUtils;

@Inaccessible
public class XssException extends Exception {
    private final Result result;

    /**
     * Package-private: only code in the xss package, such as XssBackend, can construct it.
     */
    XssException(final Result result) {
        this.result = ObjectsUtils.requireNonNull(result);
    }

    public Result getResult() {
        return result;
    }
}
