/*
 * Supplies the file-path hooks for normalizing Unix and Windows paths and resolving Windows paths.
 * Each hook returns Action.NOP, leaving the JDK's own code to run, when no input string is
 * tainted. Otherwise it returns a ReturnAction that carries the result of the platform helper's
 * taint-propagating normalize or resolve.
 */
package valvirel.core.tainting;

import valvirel.core.java.io.UnixFileSystemWithTaintPropagation;
import valvirel.core.java.io.WinNTFileSystemWithTaintPropagation;
import valvirel.core.recompiler.Action;
import valvirel.core.recompiler.ReturnAction;
import valvirel.core.trampolines.JDKTaintPropagationTrampoline;

public final class JDKTaintPropagationTrampolineImpl extends JDKTaintPropagationTrampoline {
    @Override
    public Object normalizeUnixPath(String path) {
        if(TaintBackend.isNotTainted(path))
            return Action.NOP;
        else
            return new ReturnAction(UnixFileSystemWithTaintPropagation.normalize(path));
    }

    @Override
    public Object normalizeWinNTPath(String path) {
        if(TaintBackend.isNotTainted(path))
            return Action.NOP;
        else
            return new ReturnAction(WinNTFileSystemWithTaintPropagation.normalize(path));
    }

    @Override
    protected Object resolveWinNTPath(String s1, String s2) {
        // The taint-aware resolve is used if either string carries taint.
        if(TaintBackend.isNotTainted(s1) && TaintBackend.isNotTainted(s2))
            return Action.NOP;
        else
            return new ReturnAction(WinNTFileSystemWithTaintPropagation.resolve(s1, s2));
    }
}
