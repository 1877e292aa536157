/*
 * Intercepts string concatenation at two levels. The bootstrap methods makeConcat and
 * makeConcatWithConstants delegate call-site creation to the registered subclass. The concat and
 * concatWithConstants entry points first scan their arguments and hand off to the subclass only
 * when a String, StringBuilder or StringBuffer argument is tainted. Untainted calls run the
 * supplied target handle directly, so the subclass sees only tainted concatenations. The static
 * impl field follows the first-constructed-instance rule.
 */
package valvirel.core.trampolines;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.StringConcatException;

import valvirel.core.env.KeepClass;
import valvirel.core.env.KeepClassMember;

@KeepClass
public abstract class StringConcatFactoryTrampoline extends BootstrapTrampoline {
  private static StringConcatFactoryTrampoline impl = null;

  protected StringConcatFactoryTrampoline() {
    if(impl == null) {
      impl = this;
    }
  }

  /**
   * Gives subclasses access to the registered instance, which need not be the instance calling it.
   */
  protected final StringConcatFactoryTrampoline getImpl() {
    return impl;
  }

  protected abstract String concatWithConstantsImpl(
    MethodHandle target, String recipeStr, Object[] constants,
    MethodType pMethodType, Object[] args) throws Throwable;
  protected abstract CallSite makeConcatWithConstantsImpl(final MethodHandles.Lookup lookup,
                                                          final String name, final MethodType methodType,
                                                          final String s, final Object[] objects) throws StringConcatException;
  protected abstract String concatImpl(MethodHandle target, MethodType pMethodType, Object[] args) throws Throwable;
  protected abstract CallSite makeConcatImpl(MethodHandles.Lookup lookup,
                                             String name, MethodType methodType) throws StringConcatException;

  @KeepClassMember
  public static CallSite makeConcatWithConstants(final MethodHandles.Lookup lookup, final String name, final MethodType methodType, final String s, final Object[] objects) throws StringConcatException {
    return impl.makeConcatWithConstantsImpl(lookup, name, methodType, s, objects);
  }

  @KeepClassMember
  public static String concatWithConstants(MethodHandle target, String recipeStr, Object[] constants,
                                           MethodType pMethodType, Object[] args) throws Throwable {
    if(!isTainted(pMethodType, args)) {
      // Fast path. Because invokeExact is used with a String cast, target must have exactly the
      // type (Object[])String, otherwise WrongMethodTypeException is thrown.
      return (String)target.invokeExact(args);
    } else {
      return impl.concatWithConstantsImpl(target, recipeStr, constants, pMethodType, args);
    }
  }

  /**
   * Determines if any of the arguments are tainted.
   *
   * @param pMethodType the MethodType for concatWithConstants, for argument types
   *                    and count
   * @param args        the actual incoming args
   * @return true if any of the Strings are tainted, false otherwise.
   */
  private static boolean isTainted(MethodType pMethodType, Object[] args) {
    boolean isTainted = false;
    final int paramCount = pMethodType.parameterCount();
    final TaintTrampoline tt = TaintTrampoline.impl;
    // Only parameters declared exactly as String, StringBuilder or StringBuffer are checked, and
    // args must hold at least paramCount elements. Example: with (String, int, StringBuilder) and
    // a clean String, i=1 is skipped and the StringBuilder at i=2 decides the result.
    for(int i = 0; i < paramCount; i++) {
      final Class<?> pmtype = pMethodType.parameterType(i);
      if(pmtype == TaintTrampoline.STRING_CLASS) {
        String s = (String)args[i];
        isTainted = tt.isTainted(s);
      } else if(pmtype == TaintTrampoline.STRING_BUILDER_CLASS) {
        isTainted = tt.isTainted((StringBuilder)args[i]);
      } else if(pmtype == TaintTrampoline.STRING_BUFFER_CLASS) {
        isTainted = tt.isTainted((StringBuffer)args[i]);
      }

      // The break is required: each checked parameter overwrites isTainted, so continuing past a
      // tainted value would let a later clean one reset it to false.
      if(isTainted) {
        break;
      }
    }
    return isTainted;
  }

  @KeepClassMember
  public static CallSite makeConcat(final MethodHandles.Lookup lookup, final String name,
                                    final MethodType methodType) throws StringConcatException {
    return impl.makeConcatImpl(lookup, name, methodType);
  }

  @KeepClassMember
  public static String concat(MethodHandle target, MethodType pMethodType, Object[] args) throws Throwable  {
    if(!isTainted(pMethodType, args)) {
      // Same exact-type rule as concatWithConstants; only calls that are found tainted reach
      // concatImpl.
      return (String)target.invokeExact(args);
    } else {
      return impl.concatImpl(target, pMethodType, args);
    }
  }
}
