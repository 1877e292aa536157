/*
 * Identifies a field, method or constructor by name and JVM descriptor. The descriptor is built
 * from reflection objects or classes with ASM's Type and passed through
 * NSLRSupport.decodeDescriptor. Instances also form a singly linked chain through nextMember,
 * which getMember and hasMember walk from the current node to find a name and descriptor pair.
 * Equality and hashing use only name and descriptor, so the chain link plays no part in them.
 */
package valvirel.core.recompiler;

import drlvm.unsafe.Inaccessible;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.objectweb.asm.Type;

import valvirel.core.env.NSLRSupport;

@Inaccessible
public final class MemberInfo
{
	private String name;
	private String descriptor;
	private MemberInfo nextMember;

	/**
	 * Leaves name and descriptor null; a set call must come before hashCode, equals or toString,
	 * which dereference both.
	 */
	public MemberInfo()
	{

	}

	public MemberInfo(final String newName, final String newDescriptor)
	{
		set(newName, newDescriptor);
	}

	public MemberInfo(final Field field)
	{
		set(field);
	}

	public MemberInfo(final Constructor constructor)
	{
		set(constructor);
	}

	public MemberInfo(final Method method)
	{
		set(method);
	}

	public MemberInfo(final String newName, final Class clazz)
	{
		set(newName, clazz);
	}

	public MemberInfo(final String newName, final Class[] params, final Class ret)
	{
		set(newName, params, ret);
	}

	public MemberInfo(final Class[] params)
	{
		set(params);
	}

	public MemberInfo set(final String newName, final String newDescriptor)
	{
		name = newName;
		descriptor = newDescriptor;

		return this;
	}

	public MemberInfo set(final Field field)
	{
		// The declaring class's loader goes to decodeDescriptor here and in the method and
		// constructor variants; the Class-based variants call it without one.
		return set(field.getName(), NSLRSupport.decodeDescriptor(field.getDeclaringClass().getClassLoader(), Type.getDescriptor(field.getType())));
	}

	public MemberInfo set(final Method method)
	{
		return set(method.getName(), NSLRSupport.decodeDescriptor(method.getDeclaringClass().getClassLoader(), Type.getMethodDescriptor(method)));
	}

	public MemberInfo set(final Constructor constructor)
	{
		return set("<init>", NSLRSupport.decodeDescriptor(constructor.getDeclaringClass().getClassLoader(), Type.getConstructorDescriptor(constructor)));
	}

	public MemberInfo set(final String newName, final Class clazz)
	{
		return set(newName, NSLRSupport.decodeDescriptor(Type.getDescriptor(clazz)));
	}

	/**
	 * Builds a method descriptor by hand; e.g. params {int.class, String.class} with void.class
	 * give (ILjava/lang/String;)V before decoding.
	 */
	public MemberInfo set(final String newName, final Class[] params, final Class ret)
	{
		final StringBuilder fieldDescBuilder = new StringBuilder();
		fieldDescBuilder.append('(');
		for(final Class param : params)
		{
			fieldDescBuilder.append(Type.getDescriptor(param));
		}
		fieldDescBuilder.append(')');
		fieldDescBuilder.append(Type.getDescriptor(ret));

		return set(newName, NSLRSupport.decodeDescriptor(fieldDescBuilder.toString()));
	}

	public MemberInfo set(final Class[] params)
	{
		// Describes a constructor by its parameter types alone, with the name <init> and a void
		// return.
		return set("<init>", params, void.class);
	}

	public String getName()
	{
		return name;
	}

	public String getDescriptor()
	{
		return descriptor;
	}

	@Override
	public int hashCode()
	{
		return name.hashCode() + descriptor.hashCode();
	}

	@Override
	public boolean equals(final Object that)
	{
		if(that instanceof MemberInfo)
		{
			final MemberInfo _that = (MemberInfo)that;
			return name.equals(_that.name) && descriptor.equals(_that.descriptor);
		}

		return false;
	}

	public boolean equals(final String thatName, final String thatDescriptor)
	{
		return thatName.equals(name) && thatDescriptor.equals(descriptor);
	}

	@Override
	public String toString()
	{
		final StringBuilder fieldDescriptionBuilder = new StringBuilder(name.length() + descriptor.length() + 1);

		fieldDescriptionBuilder.append(name);
		// Field descriptors get a ':' between name and descriptor, while method descriptors start
		// with '(' and follow the name directly.
		if(descriptor.charAt(0) != '(')
		{
			fieldDescriptionBuilder.append(':');
		}
		fieldDescriptionBuilder.append(descriptor);

		return fieldDescriptionBuilder.toString();
	}

	@Override
	public MemberInfo clone()
	{
		// Copies only name and descriptor; the copy starts with no next member.
		return new MemberInfo(name, descriptor);
	}

	public MemberInfo getNextMember()
	{
		return nextMember;
	}

	public MemberInfo setNextMember(final MemberInfo newNextMember)
	{
		nextMember = newNextMember;

		return this;
	}

	public MemberInfo getMember(final MemberInfo thatMemberInfo)
	{
		return getMember(thatMemberInfo.getName(), thatMemberInfo.getDescriptor());
	}

	public boolean hasMember(final MemberInfo thatMemberInfo)
	{
		return getMember(thatMemberInfo) != null;
	}

	public MemberInfo getMember(final String thatName, final String thatDescriptor)
	{
		// Returns the first match from this node onward, or null after the last node; nodes before
		// this one are not searched.
		for(MemberInfo thisMemberInfo = this; thisMemberInfo != null; thisMemberInfo = thisMemberInfo.nextMember)
		{
			if(thisMemberInfo.equals(thatName, thatDescriptor))
			{
				return thisMemberInfo;
			}
		}

		return null;
	}

	public boolean hasMember(final String thatName, final String thatDescriptor)
	{
		return getMember(thatName, thatDescriptor) != null;
	}
}
