package valvirel.core.tainting;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.StringConcatException;
import java.lang.invoke.StringConcatFactory;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.trampolines.FastStringBuilderTrampoline;
import valvirel.core.trampolines.FastStringTrampoline;
import valvirel.core.trampolines.StringConcatFactoryTrampoline;

public class CommonStringConcatFactoryTrampoline extends StringConcatFactoryTrampoline
{
    public CommonStringConcatFactoryTrampoline ()
    {
        if (getImpl () instanceof TestStringConcatFactoryTrampolineImpl)
        {
            ((TestStringConcatFactoryTrampolineImpl) getImpl ()).test (this);
        }
    }

    @Override
    protected String concatWithConstantsImpl (MethodHandle concatMethodHandle, String recipe, Object[] constants,
                                              MethodType primordialType, Object[] primordialParams)
            throws
            Throwable
    {
        int len = recipe.length ();
        var sb = new StringBuilder (Math.min (len * 2, 1024));
        int constantPos = 0;
        int primordialPos = 0;
        int lastSectionPos = 0;
        int i = 0;
        while (i < len)
        {
            var c = recipe.charAt (i);
            // tag 1 marks an argument slot, tag 2 a constant slot
            if (c <= '\u0002' && c != '\0')
            {
                FastStringBuilderTrampoline.append_String (sb, recipe, lastSectionPos, i);

                if (c == '\u0001')
                {
                    FastStringBuilderTrampoline.append_String
                            (sb, FastStringTrampoline.valueOf (primordialParams[primordialPos++]));
                }
                else // constant tag
                {
                    FastStringBuilderTrampoline.append_String
                            (sb, FastStringTrampoline.valueOf (constants[constantPos++]));
                }

                lastSectionPos = i + 1;
            }

            i++;
        }

        if (lastSectionPos < len)
        {
            FastStringBuilderTrampoline.append_String (sb, recipe, lastSectionPos, len);
        }

        return FastStringBuilderTrampoline.toString (sb);
    }

    @Override
    protected CallSite makeConcatWithConstantsImpl (MethodHandles.Lookup caller, String name, MethodType concatType,
                                                    String recipe, Object[] constants)
            throws StringConcatException
    {
        var site = StringConcatFactory.makeConcatWithConstants (caller, name, concatType, recipe, constants);

        try
        {
            var mh = site.getTarget ()
                         .asSpreader (Object[].class, concatType.parameterCount ());

            mh = MethodHandles.publicLookup ().findStatic
                                        (StringConcatFactoryTrampoline.class, "concatWithConstants",
                                         MethodType.methodType (String.class, MethodHandle.class, String.class,
                                                                Object[].class, MethodType.class, Object[].class))

                                .bindTo (mh)
                                .bindTo (recipe)
                                .bindTo (constants)
                                .bindTo (concatType)
                                .asCollector (Object[].class, concatType.parameterCount ())
                                .asType (concatType);
            return new ConstantCallSite (mh);
        }
        catch (Throwable e)
        {
            throw BuiltInSelfTest.TAINTING.failWithThrow (e);
        }
    }

    @Override
    protected String concatImpl (MethodHandle concatMethodHandle, MethodType primordialType, Object[] primordialParams)
            throws Throwable
    {
        var sb = new StringBuilder ();

        for (int i = 0; i < primordialParams.length; i++)
        {
            FastStringBuilderTrampoline.append_String (sb, FastStringTrampoline.valueOf (primordialParams[i]));
        }

        return FastStringBuilderTrampoline.toString (sb);
    }

    @Override
    protected CallSite makeConcatImpl (MethodHandles.Lookup caller, String name, MethodType concatType)
            throws
            StringConcatException
    {
        var site = StringConcatFactory.makeConcat (caller, name, concatType);

        try
        {
            var mh = site.getTarget ()
                         .asSpreader (Object[].class, concatType.parameterCount ());

            mh = MethodHandles.publicLookup ().findStatic
                                        (StringConcatFactoryTrampoline.class, "concat",
                                         MethodType.methodType (String.class, MethodHandle.class, MethodType.class,
                                                                Object[].class))
                                .bindTo (mh)
                                .bindTo (concatType)
                                .asCollector (Object[].class, concatType.parameterCount ())
                                .asType (concatType);
            return new ConstantCallSite (mh);
        }
        catch (Throwable e)
        {
            throw BuiltInSelfTest.TAINTING.failWithThrow (e);
        }
    }
}
