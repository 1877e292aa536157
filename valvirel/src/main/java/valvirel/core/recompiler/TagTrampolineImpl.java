package valvirel.core.recompiler;

import valvirel.core.trampolines.TagTrampoline;

/**
 * Implementation of TagTrampoline: hooked code without an injected tag field gets the tag of the
 * object from {@link TagAccessor}.
 */
public final class TagTrampolineImpl extends TagTrampoline {

    @Override
    protected Object getTagImpl(Object target) {
        // A null target yields null. Otherwise the tag is created on the first request.
        return TagAccessor.getTag(target);
    }
}
