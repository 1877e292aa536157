/*
 * Handles String, StringBuilder and StringBuffer constructors that take another character
 * sequence, one override for each pair of target and source type. Each override reads the source
 * length once and passes the whole range, from 0 to that length, to a helper chosen by the target
 * type: the String helper for String targets, the builder or buffer append helper otherwise. The
 * source is never modified here.
 */
package valvirel.core.tainting;

import valvirel.core.trampolines.StringConstructorTrampoline;

public class CommonStringConstructorTrampolineImpl extends StringConstructorTrampoline
{
    @Override
    protected final void initImpl (String _this, String original)
    {
        var originalLen = original.length ();

        // An empty source skips the helper, so it never receives a zero-length range; for example,
        // new StringBuilder("") has originalLen 0 and makes no call.
        if (originalLen > 0)
        {
            CommonStringTrampolineImpl.copy (original, 0, originalLen, _this);
        }
    }

    @Override
    protected final void initImpl (String _this, StringBuilder original)
    {
        var originalLen = original.length ();

        if (originalLen > 0)
        {
            CommonStringTrampolineImpl.copy (original, 0, originalLen, _this);
        }
    }

    @Override
    protected final void initImpl (String _this, StringBuffer original)
    {
        var originalLen = original.length ();

        if (originalLen > 0)
        {
            CommonStringTrampolineImpl.copy (original, 0, originalLen, _this);
        }
    }

    @Override
    protected final void initImpl (StringBuilder _this, String original)
    {
        var originalLen = original.length ();

        if (originalLen > 0)
        {
            // The destination offset is 0, so source index k maps to target index k; copying "abc"
            // covers target indices 0 to 2.
            CommonStringBuilderTrampolineImpl.append (original, 0, _this, 0, originalLen);
        }
    }

    @Override
    protected final void initImpl (StringBuilder _this, StringBuilder original)
    {
        var originalLen = original.length ();

        if (originalLen > 0)
        {
            CommonStringBuilderTrampolineImpl.append (original, 0, _this, 0, originalLen);
        }
    }

    @Override
    protected final void initImpl (StringBuilder _this, StringBuffer original)
    {
        var originalLen = original.length ();

        if (originalLen > 0)
        {
            CommonStringBuilderTrampolineImpl.append (original, 0, _this, 0, originalLen);
        }
    }

    @Override
    protected final void initImpl (StringBuffer _this, String original)
    {
        var originalLen = original.length ();

        if (originalLen > 0)
        {
            // StringBuffer targets use the buffer helper, with the same full range and offset 0 as
            // the builder overloads.
            CommonStringBufferTrampolineImpl.append (original, 0, _this, 0, originalLen);
        }
    }

    @Override
    protected final void initImpl (StringBuffer _this, StringBuilder original)
    {
        var originalLen = original.length ();

        if (originalLen > 0)
        {
            CommonStringBufferTrampolineImpl.append (original, 0, _this, 0, originalLen);
        }
    }

    @Override
    protected final void initImpl (StringBuffer _this, StringBuffer original)
    {
        var originalLen = original.length ();

        if (originalLen > 0)
        {
            CommonStringBufferTrampolineImpl.append (original, 0, _this, 0, originalLen);
        }
    }
}
