/*
 * Lets javac see classes inside Java runtime modules, alongside the class and boot paths handled
 * by the superclass. Every module API call goes through reflective MethodAccess handles, so
 * nothing here names java.lang.module types directly. listLocationsForModules wraps each system
 * module reference in a ModuleLocation. list and getJavaFileForInput send those locations to
 * listModule and getModuleClass, which open a ModuleReader, scan or look up entries and close it
 * again. Each ModuleClass later opens its own reader to fetch its bytes.
 */
package valvirel.core.armr.patch;

import drlvm.unsafe.Inaccessible;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.tools.JavaFileManager;
import javax.tools.JavaFileObject;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.env.ClassLoaderReference;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.utils.Java9Access;
import valvirel.core.utils.MethodAccess;

@Inaccessible
class Javac9FileManager
extends JavacFileManager
{
	/**
	 * Handles to the module API, each named by internal class name plus JVM method descriptor and
	 * shared by the manager and both nested classes.
	 */
	static final MethodAccess ModuleReference_open = new MethodAccess<>(BuiltInSelfTest.RECOMPILER,
		"java/lang/module/ModuleReference.open()Ljava/lang/module/ModuleReader;");
	static final MethodAccess ModuleReader_list = new MethodAccess<>(BuiltInSelfTest.RECOMPILER,
		"java/lang/module/ModuleReader.list()Ljava/util/stream/Stream;");
	static final MethodAccess<Iterator> Stream_iterator = new MethodAccess<>(BuiltInSelfTest.RECOMPILER,
		"java/util/stream/BaseStream.iterator()Ljava/util/Iterator;");
	static final MethodAccess ModuleReader_close = new MethodAccess<>(BuiltInSelfTest.RECOMPILER,
		"java/lang/module/ModuleReader.close()V");
	static final MethodAccess ModuleReference_descriptor = new MethodAccess<>(BuiltInSelfTest.RECOMPILER,
		"java/lang/module/ModuleReference.descriptor()Ljava/lang/module/ModuleDescriptor;");
	static final MethodAccess ModuleDescriptor_name = new MethodAccess<>(BuiltInSelfTest.RECOMPILER,
		"java/lang/module/ModuleDescriptor.name()Ljava/lang/String;");
	static final MethodAccess ModuleReader_find = new MethodAccess<>(BuiltInSelfTest.RECOMPILER,
		"java/lang/module/ModuleReader.find(Ljava/lang/String;)Ljava/util/Optional;");
	static final MethodAccess ModuleReader_open = new MethodAccess<>(BuiltInSelfTest.RECOMPILER,
		"java/lang/module/ModuleReader.open(Ljava/lang/String;)Ljava/util/Optional;");

	protected Javac9FileManager(ClassLoaderReference clr,
		String[] bootpath,
		String cp,
		byte[] ctoc)
	{
		super(clr, bootpath, cp, ctoc);
	}

	@Override
	protected void addGuestBootstrapClasses(HashMap<String, AbstractClassFile> jfos, String jpath)
	{
		// With any non-null loader the jfos map is left untouched here.
		if(Javac9FileManager.class.getClassLoader() == null) // only when loaded by the bootstrap loader
			super.addGuestBootstrapClasses(jfos, jpath);
	}

	public Iterable<Set<Location>> listLocationsForModules(Location l)
	throws IOException
	{
		// Only a location whose string form is SYSTEM_MODULES yields anything: one set holding a
		// ModuleLocation for each element of the system module set. Any other location gets an
		// empty iterable.
		if(l.toString().equals("SYSTEM_MODULES"))
		{
			Set mnames = Java9Access.findAllSystemModules();
			HashSet<Location> locs = new HashSet<>(mnames.size());
			// Each element is kept as the module reference; ModuleLocation.getName later calls
			// descriptor() on it.
			for(Object mname: mnames)
				locs.add(new ModuleLocation(l, mname));
			ArrayList<Set<Location>> res = new ArrayList<>(1);
			res.add(locs);
			return res;
		}
		return new ArrayList<>(0);
	}

	@Override
	public String inferBinaryName(Location l, JavaFileObject fileobj)
	{
		// For a module class the binary name is its dotted class name, for example
		// java.lang.String.
		return fileobj instanceof ModuleClass ? ((ModuleClass)fileobj).getDotName() : super.inferBinaryName(l, fileobj);
	}

	public String inferModuleName(Location l)
	throws IOException
	{
		// For a ModuleLocation this is the descriptor's module name; other locations return
		// whatever their getName gives.
		return l.getName();
	}

	@Override
	public Iterable list(Location l,
		String pkg,
		Set kinds,
		boolean recurse)
	throws IOException
	{
		return l instanceof ModuleLocation ? listModule((ModuleLocation)l, pkg, kinds, recurse) : super.list(l, pkg, kinds, recurse);
	}

	@Override
	public JavaFileObject getJavaFileForInput(Location l,
		String className,
		JavaFileObject.Kind kind)
	throws IOException
	{
		return l instanceof ModuleLocation ? getModuleClass((ModuleLocation)l, className, kind) : super.getJavaFileForInput(l, className, kind);
	}

	public ModuleClass getModuleClass(ModuleLocation l,
		String className,
		JavaFileObject.Kind kind)
	{
		Object mr;
		mr = l.getModuleReference();
		Object mreader = null;
		Object o;
		try
		{
			mreader = ModuleReference_open.invoke(mr);
			// The dotted name becomes a resource path, so java.util.List is looked up as
			// java/util/List.class. If the returned Optional is present, a ModuleClass is built,
			// and it opens its own reader when read. Any throwable is reported and ends at the
			// null return below.
			o = ModuleReader_find.invoke(mreader, className.replace('.', '/') + ".class");
			if(Java9Access.Optional_isPresent.invokeBoolean(o))
				return new ModuleClass(l, mr, className);
			else
				return null;
		}
		catch(Throwable t)
		{
			BuiltInSelfTest.RECOMPILER.failIfEnabled(t);
		}
		finally
		{
			// The reader is closed on every path, including the early returns; a failed close is
			// ignored.
			if(mreader != null)
			try
			{ ModuleReader_close.invoke(mreader); }
			catch(Throwable t)
			{ /* close is not critical here */ }
		}
		return null;
	}

	@Override
	public boolean hasLocation(Location l)
	{
		// Module locations are always reported as present, without checking the module.
		return l instanceof ModuleLocation ? true : super.hasLocation(l);
	}

	private Iterable listModule(ModuleLocation l,
		String pkg,
		Set kinds,
		boolean recurse)
	throws IOException
	{
		// Callers are expected to pass a named package and no recursion; if the check does not
		// fail, listing continues anyway.
		if(pkg.length() == 0 || recurse)
			BuiltInSelfTest.RECOMPILER.failIfEnabled("not expected");
		final String prefix = pkg.replace('.', '/') + '/';
		ArrayList res = new ArrayList();
		Object mrf = l.getModuleReference();
		Object mreader = null, streamo;
		try
		{
			mreader = ModuleReference_open.invoke(mrf);
			streamo = ModuleReader_list.invoke(mreader);
			Iterator it = Stream_iterator.invoke(streamo);
			while(it.hasNext())
			{
				String en = it.next().toString();
				// With prefix java/util/, java/util/List.class is kept, while
				// java/util/concurrent/Future.class is skipped because a slash follows the prefix.
				// Entries not ending in .class, such as directories, are skipped too.
				if(!en.startsWith(prefix) || !en.endsWith(".class") || en.indexOf('/', prefix.length()) >= 0)
					continue;
				// Strips the suffix and converts slashes: java/util/List.class becomes
				// java.util.List.
				String className = en.substring(0, en.indexOf(".class")).replace('/', '.');
				res.add(new ModuleClass(l, mrf, className));
			}
		}
		catch(Throwable t)
		{ BuiltInSelfTest.RECOMPILER.failIfEnabled(t); }
		finally
		{
			if(mreader != null)
			try
			{ ModuleReader_close.invoke(mreader); }
			catch(Throwable t)
			{ /* close is not critical here */ }
		}
		// After a failure this holds whatever was collected before it, possibly nothing.
		return res;
	}

	/**
	 * Class file entry in a module, holding only its location and module reference; bytes are read
	 * on demand through openInputStream.
	 */
	public static final class ModuleClass
	extends JavacFileManager.AbstractClassFile
	{
		private ModuleLocation moduleLocation;
		private Object moduleReference;

		ModuleClass(ModuleLocation moduleLocation,
			Object moduleReference,
			String className)
		{
			super(null, className, JavaFileObject.Kind.CLASS);
			// On a pre-Java 9 host construction reports and throws, so no instance exists there.
			if(!JREInfo.getHostInfo().isJava9Plus())
			{
				BuiltInSelfTest.RECOMPILER.failIfEnabled("For Java9+");
				throw new UnsupportedOperationException("For Java9+");
			}
			this.moduleLocation = moduleLocation;
			this.moduleReference = moduleReference;
		}

		public String getDotName()
		{ return className; }

		public String getSlashName()
		{
			return getDotName().replace('.', '/');
		}

		@Override
		public String getName()
		{
			// For example /modules/java.base/java/lang/String.class, with the module name taken
			// from the location's descriptor.
			return "/modules/" + moduleLocation.getName() + "/" + getSlashName() + ".class";
		}

		@Override
		public InputStream openInputStream()
		throws IOException
		{
			InputStream in;
			Object mreader = null;
			Object o;
			try
			{
				mreader = ModuleReference_open.invoke(moduleReference);
				// The stream comes from ModuleReader.open. The reader is closed in the finally
				// block before the stream is returned. Null is returned when the entry is absent
				// or a call fails. Unlike the manager's methods, close failures are reported here.
				o = ModuleReader_open.invoke(mreader, className.replace('.', '/') + ".class");
				if(Java9Access.Optional_isPresent.invokeBoolean(o))
					in = (InputStream)Java9Access.Optional_get.invoke(o);
				else
					return null;
			}
			catch(Throwable t)
			{
				BuiltInSelfTest.RECOMPILER.failIfEnabled(t);
				return null;
			}
			finally
			{
				if(mreader != null)
				try
				{ ModuleReader_close.invoke(mreader); }
				catch(Throwable t)
				{ BuiltInSelfTest.RECOMPILER.failIfEnabled(t); }
			}
			return in;
		}

		@Override
		public String toString()
		{
			return "ModuleClass[" + className + "@" + moduleReference + "]";
		}
	}

	/**
	 * Pairs the parent location with one module reference; the name is re-read from the descriptor
	 * on every getName call.
	 */
	public static class ModuleLocation
	implements Location
	{
		private javax.tools.JavaFileManager.Location location;
		private Object moduleReference;

		ModuleLocation(Location location, Object moduleReference)
		{
			this.location = location;
			this.moduleReference = moduleReference;
		}

		public Object getModuleReference()
		{
			return moduleReference;
		}

		@Override
		public String getName()
		{
			Object mdescriptor = ModuleReference_descriptor.invoke(moduleReference);
			return ModuleDescriptor_name.invokeString(mdescriptor);
		}

		@Override
		public boolean isOutputLocation()
		{
			return false;
		}

		public boolean isModuleOrientedLocation()
		{
			return true;
		}

		@Override
		public String toString()
		{
			StringBuilder sb = new StringBuilder();
			// Renders as the parent plus module name, for example SYSTEM_MODULES[java.base].
			sb.append(location.toString()).append("[");
			sb.append(getName());
			sb.append("]");
			return sb.toString();
		}
	}
}
