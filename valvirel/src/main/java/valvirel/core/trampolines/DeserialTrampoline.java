/*
 * Routes hooked JDK calls to one subclass instance kept in a static field. The deserialization
 * forwarders take either just the stream, or a Throwable and a result from a read together with
 * the stream, so that the subclass can return a value or throw. The one-argument resolveClass
 * pauses detection for the ClassLoader.<init> event, and the four-argument one resumes it. The
 * other methods name a JDK method in EnterHookFor or InvokeHookFor and report a fixed event name
 * to checkAccess or hashCodeInvoked. Invoke hooks then make the original call themselves; enter
 * hooks return null.
 */
package valvirel.core.trampolines;

import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.Authenticator;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLStreamHandlerFactory;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.EnumMap;
import java.util.Hashtable;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import valvirel.core.env.KeepClassMember;
import valvirel.core.recompiler.EnterHookFor;
import valvirel.core.recompiler.InvokeHookFor;

public abstract class DeserialTrampoline extends BootstrapTrampoline {
	/**
	 * Null until the first subclass construction; getImpl exposes it, and every forwarder
	 * dereferences it.
	 */
	static DeserialTrampoline impl;
	
	protected DeserialTrampoline() {
		super();
		// Keeps the first instance; later constructions pass the base check but leave impl
		// unchanged.
		if (impl == null) {
			impl = this;
		}
	}

	/**
	 * Returns null if no subclass has been constructed yet.
	 */
	public static DeserialTrampoline getImpl() {
		return impl;
	}

	abstract protected void pauseDetection(String event);
	abstract protected void resumeDetection(String event);
	abstract protected InputStream java_io_ObjectInputStreamImpl(InputStream is);
	abstract protected Object readObjectImpl(ObjectInputStream ois);
	abstract protected Object readUnsharedImpl(ObjectInputStream ois);
	abstract protected Object readObjectImpl(Throwable x,
			Object ret, ObjectInputStream ois) throws Throwable;
	abstract protected Object readUnsharedImpl(Throwable x,
			Object ret, ObjectInputStream ois) throws Throwable;
	abstract protected String readLongUTFImpl(Throwable x,
			String ret, ObjectInputStream ois) throws Throwable;
	abstract protected String readLineImpl(Throwable x,
			String ret, ObjectInputStream ois) throws Throwable;
	abstract protected String readStringImpl(Throwable x,
			String ret, ObjectInputStream ois, boolean mayBeNull) throws Throwable;
	abstract protected String readTypeStringImpl(Throwable x,
			String ret, ObjectInputStream ois) throws Throwable;
	abstract protected String readUTFImpl(Throwable x,
			String ret, ObjectInputStream ois) throws Throwable;
	abstract protected void hashCodeInvoked(String clsName);
	abstract protected void checkAccess(String clsName);
	abstract protected void sleepImpl(long timeout, int nanos);
	
	@KeepClassMember
	public static Object readObject(Object ois) {
		// Any argument that is not an ObjectInputStream, including null, yields null without
		// touching impl.
		if (ois instanceof ObjectInputStream)
			return impl.readObjectImpl((ObjectInputStream) ois);
		else
			return null;
	}

	@KeepClassMember
	public static Object readUnshared(Object ois) {
		if (ois instanceof ObjectInputStream)
			return impl.readUnsharedImpl((ObjectInputStream) ois);
		else
			return null;
	}

	@KeepClassMember
	public static Object resolveClass(Object ois, ObjectStreamClass osc) {
		// A non-stream argument skips the pause, and the result is null either way; osc is not
		// read.
		if (ois instanceof ObjectInputStream)
			impl.pauseDetection("java.lang.ClassLoader.<init>");
		return null;
	}

	@KeepClassMember
	public static InputStream java_io_ObjectInputStream(InputStream is) {
		return impl.java_io_ObjectInputStreamImpl(is);
	}

	@KeepClassMember
	public static Object readObject(Throwable th, Object ret, Object ois)
	throws Throwable {
		// For a stream, the subclass decides what to return or throw. Otherwise the read's own
		// outcome is restored: a non-null th is rethrown and ret is ignored; with th null, ret is
		// returned unchanged. The forwarders up to readUTF repeat this dispatch.
		if (ois instanceof ObjectInputStream)
			return impl.readObjectImpl(th, ret, (ObjectInputStream) ois);
		else if (th != null)
			throw th;
		else
			return ret;
	}

	@KeepClassMember
	public static Object readUnshared(Throwable th, Object ret, Object ois)
	throws Throwable {
		if (ois instanceof ObjectInputStream)
			return impl.readUnsharedImpl(th, ret, (ObjectInputStream) ois);
		else if (th != null)
			throw th;
		else
			return ret;
	}

	@KeepClassMember
	public static String readLongUTF(Throwable th, String ret, Object ois)
	throws Throwable {
		if (ois instanceof ObjectInputStream)
			return impl.readLongUTFImpl(th, ret, (ObjectInputStream) ois);
		else if (th != null)
			throw th;
		else
			return ret;
	}

	@KeepClassMember
	public static String readLine(Throwable th, String ret, Object ois)
	throws Throwable {
		if (ois instanceof ObjectInputStream)
			return impl.readLineImpl(th, ret, (ObjectInputStream) ois);
		else if (th != null)
			throw th;
		else
			return ret;
	}

	@KeepClassMember
	public static String readString(Throwable th,
			String ret, Object ois, boolean mayBeNull) throws Throwable {
		// mayBeNull reaches the subclass only on the stream path; the fallback ignores it.
		if (ois instanceof ObjectInputStream)
			return impl.readStringImpl(th, ret, (ObjectInputStream) ois, mayBeNull);
		else if (th != null)
			throw th;
		else
			return ret;
	}

	@KeepClassMember
	public static String readTypeString(Throwable th, String ret, Object ois)
	throws Throwable {
		if (ois instanceof ObjectInputStream)
			return impl.readTypeStringImpl(th, ret, (ObjectInputStream) ois);
		else if (th != null)
			throw th;
		else
			return ret;
	}

	@KeepClassMember
	public static String readUTF(Throwable th, String ret, Object ois)
	throws Throwable {
		if (ois instanceof ObjectInputStream)
			return impl.readUTFImpl(th, ret, (ObjectInputStream) ois);
		else if (th != null)
			throw th;
		else
			return ret;
	}

	@KeepClassMember
	public static Class<?> resolveClass(Throwable th, Class<?> ret,
			Object ois, ObjectStreamClass osc)
	throws Throwable {
		// For a stream, resume runs before the th check, so detection is resumed even when class
		// resolution failed. The th/ret fallback below then applies to streams too, unlike in the
		// read forwarders.
		if (ois instanceof ObjectInputStream)
			impl.resumeDetection("java.lang.ClassLoader.<init>");
		if (th != null)
			throw th;
		else
			return ret;
	}

	/**
	 * Each hashCode enter hook reports a name fixed by the collection class it is declared for,
	 * then returns null. The result and arg parameters are not read.
	 */
	@EnterHookFor(method = "java/util/Hashtable.hashCode()I")
	public static Object hashCode(Object result, Hashtable arg) {
		impl.hashCodeInvoked("java.util.Hashtable.hashCode()");
		return null;
	}

	@EnterHookFor(method = "java/util/AbstractMap.hashCode()I")
	public static Object hashCode(Object result, AbstractMap arg) {
		impl.hashCodeInvoked("java.util.AbstractMap.hashCode()");
		return null;
	}

	@EnterHookFor(method = "java/util/AbstractSet.hashCode()I")
	public static Object hashCode(Object result, AbstractSet arg) {
		impl.hashCodeInvoked("java.util.AbstractSet.hashCode()");
		return null;
	}

	@EnterHookFor(method = "java/util/EnumMap.hashCode()I")
	public static Object hashCode(Object result, EnumMap arg) {
		impl.hashCodeInvoked("java.util.EnumMap.hashCode()");
		return null;
	}

	@EnterHookFor(method = "java/util/IdentityHashMap.hashCode()I")
	public static Object hashCode(Object result, IdentityHashMap arg) {
		impl.hashCodeInvoked("java.util.IdentityHashMap.hashCode()");
		return null;
	}

	@InvokeHookFor(method = "java/lang/Thread.sleep(JI)V")
	public static void sleep(long timeout, int nanos) throws Exception {
		// sleepImpl sees the requested duration before the real sleep. For example, sleep(500)
		// calls sleepImpl(500, 0) and then Thread.sleep(500).
		impl.sleepImpl(timeout, nanos);
		Thread.sleep(timeout, nanos);
	}

	@InvokeHookFor(method = "java/lang/Thread.sleep(J)V")
	public static void sleep(long timeout) throws Exception {
		impl.sleepImpl(timeout, 0);
		Thread.sleep(timeout);
	}
	
	@InvokeHookFor(method = "java/lang/Thread.join()V")
	public static void join(Thread caller) throws Exception {
		// checkAccess runs before the real call, so if it throws, the join never happens. All
		// three join overloads report the same event name whatever the timeout.
		impl.checkAccess("java.lang.Thread.join()");
		caller.join();
	}

	@InvokeHookFor(method = "java/lang/Thread.join(J)V")
	public static void join(Thread caller, long timeout) throws Exception {
		impl.checkAccess("java.lang.Thread.join()");
		caller.join(timeout);
	}

	@InvokeHookFor(method = "java/lang/Thread.join(JI)V")
	public static void join(Thread caller, long timeout, int nanos) throws Exception {
		impl.checkAccess("java.lang.Thread.join()");
		caller.join(timeout, nanos);
	}

	@InvokeHookFor(method = "java/lang/Thread.resume()V")
	public static void resume(Thread thread) throws Exception {
		impl.checkAccess("java.lang.Thread.resume()");
		thread.resume();
	}

	/**
	 * Looked up on the first stop(Thread, Throwable) call and reused afterwards.
	 */
	private static Method stopThrowableMethod;
	
	@InvokeHookFor(method = "java/lang/Thread.stop()V")
	public static void stop(Thread thread) {
		impl.checkAccess("java.lang.Thread.stop()");
		thread.stop();
	}

	@InvokeHookFor(method = "java/lang/Thread.stop(Ljava/lang/Throwable;)V")
	public static void stop(Thread thread, Throwable t) {
		impl.checkAccess("java.lang.Thread.stop()");
		// Any failure in the lookup or the reflective call, including an exception from the
		// invoked stop, is caught and dropped. Only checkAccess, which sits outside the try, can
		// make this hook throw.
		try {
			if (stopThrowableMethod == null) 
				stopThrowableMethod =
					Thread.class.getDeclaredMethod("stop", Throwable.class);
			stopThrowableMethod.invoke(thread, t);
		} catch(Throwable th) {
		}
	}

	@InvokeHookFor(method = "java/lang/Thread.suspend()V")
	public static void suspend(Thread thread) {
		impl.checkAccess("java.lang.Thread.suspend()");
		thread.suspend();
	}
	
	@InvokeHookFor(method = "java/lang/Runtime.exit(I)V")
	public static void exit(Runtime thiz, int value) {
		// Reports the same event name as the System.exit hook, so both exit paths are checked
		// under one name.
		impl.checkAccess("java.lang.Runtime.exit()");
		thiz.exit(value);
	}

	@InvokeHookFor(method = "java/lang/Runtime.removeShutdownHook(Ljava/lang/Thread;)Z")
	public static boolean removeShutdownHook(Runtime thiz, Thread hook) {
		impl.checkAccess("java.lang.Runtime.removeShutdownHook()");
		return thiz.removeShutdownHook(hook);
	}

	@InvokeHookFor(method = "java/lang/Runtime.halt(I)V")
	public static void halt(Runtime thiz, int status) {
		impl.checkAccess("java.lang.Runtime.halt()");
		thiz.halt(status);
	}

	@InvokeHookFor(method = "java/lang/System.exit(I)V")
	public static void exit(int value) {
		impl.checkAccess("java.lang.Runtime.exit()");
		System.exit(value);
	}

	@InvokeHookFor(method = "java/lang/System.getenv(Ljava/lang/String;)Ljava/lang/String;")
	public static String getenv(String name) {
		impl.checkAccess("java.lang.System.getenv()");
		return System.getenv(name);
	}

	@InvokeHookFor(method = "java/lang/System.getenv()Ljava/util/Map;")
	public static Map getenv() {
		impl.checkAccess("java.lang.System.getenv()");
		return System.getenv();
	}

	@InvokeHookFor(method = "java/lang/System.clearProperty(Ljava/lang/String;)Ljava/lang/String;")
	public static String clearProperty(String key) {
		impl.checkAccess("java.lang.System.clearProperty()");
		return System.clearProperty(key);
	}

	@InvokeHookFor(method = "java/lang/System.setErr(Ljava/io/PrintStream;)V")
	public static void setErr(PrintStream err) {
		impl.checkAccess("java.lang.System.setErr()");
		System.setErr(err);
	}

	@InvokeHookFor(method = "java/lang/System.setOut(Ljava/io/PrintStream;)V")
	public static void setOut(PrintStream out) {
		impl.checkAccess("java.lang.System.setOut()");
		System.setOut(out);
	}

	@InvokeHookFor(method = "java/lang/System.setIn(Ljava/io/InputStream;)V")
	public static void setIn(InputStream in) {
		impl.checkAccess("java.lang.System.setIn()");
		System.setIn(in);
	}

	@InvokeHookFor(method = "java/lang/System.setProperties(Ljava/util/Properties;)V")
	public static void setProperties(Properties props) {
		impl.checkAccess("java.lang.System.setProperties()");
		System.setProperties(props);
	}

	@InvokeHookFor(method = "java/lang/System.setProperty(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;")
	public static String setProperty(String key, String value) {
		impl.checkAccess("java.lang.System.setProperty()");
		return System.setProperty(key, value);
	}

	@InvokeHookFor(method = "java/lang/System.setSecurityManager(Ljava/lang/SecurityManager;)V")
	public static void setSecurityManager(SecurityManager sm) {
		impl.checkAccess("java.lang.System.setSecurityManager()");
		System.setSecurityManager(sm);
	}

	/**
	 * The constructor enter hooks only report to checkAccess and return null. Arguments such as
	 * the ProcessBuilder command are not read.
	 */
	@EnterHookFor(method = "java/lang/SecurityManager.<init>()V")
	public static Object init(Object thiz, SecurityManager arg0)
	{
		impl.checkAccess("java.lang.SecurityManager.<init>()");
		return null;
	}

	/**
	 * Both ProcessBuilder constructors report one event name.
	 */
	@EnterHookFor(method = "java/lang/ProcessBuilder.<init>([Ljava/lang/String;)V")
	public static Object init(Object thiz, ProcessBuilder arg0, String... arg1)
	{
		impl.checkAccess("java.lang.ProcessBuilder.<init>()");
		return null;
	}

	@EnterHookFor(method = "java/lang/ProcessBuilder.<init>(Ljava/util/List;)V")
	public static Object init(Object thiz, ProcessBuilder arg0, List arg1)
	{
		impl.checkAccess("java.lang.ProcessBuilder.<init>()");
		return null;
	}

	/**
	 * thiz is typed Object, so this class does not reference sun.misc.URLClassPath at compile
	 * time.
	 */
	@EnterHookFor(method = "sun/misc/URLClassPath.addURL(Ljava/net/URL;)V")
	public static Object addURL(Object result, Object thiz, java.net.URL url)
	{
		impl.checkAccess("sun.misc.URLClassPath.addURL()");
		return null;
	}

	@EnterHookFor(method = "sun/misc/URLClassPath.closeLoaders()Ljava/util/List;")
	public static Object closeLoaders(Object result, Object thiz)
	{
		impl.checkAccess("sun.misc.URLClassPath.closeLoaders()");
		return null;
	}

	/**
	 * The hooked method is static; thiz is typed Class here, and cl and closeables are not read.
	 */
	@EnterHookFor(method = "sun/misc/ClassLoaderUtil.releaseLoader(Ljava/net/URLClassLoader;Ljava/util/List;)Ljava/util/List;")
	public static Object releaseLoader(Object result,
			Class<?> thiz, java.net.URLClassLoader cl, List closeables)
	{
		impl.checkAccess("sun.misc.ClassLoaderUtil.releaseLoader()");
		return null;
	}

	@EnterHookFor(method = "java/net/URL.setURLStreamHandlerFactory(Ljava/net/URLStreamHandlerFactory;)V")
	public static Object setURLStreamHandlerFactory(Object result,
			Class thiz, URLStreamHandlerFactory factory)
	{
		impl.checkAccess("java.net.URL.setURLStreamHandlerFactory()");
		return null;
	}

	@EnterHookFor(method = "java/net/URLClassLoader.addURL(Ljava/net/URL;)V")
	public static Object addURL(Object result, URLClassLoader thiz, java.net.URL url)
	{
		impl.checkAccess("java.net.URLClassLoader.addURL()");
		return null;
	}

	@EnterHookFor(method = "java/net/URLClassLoader.close()V")
	public static Object close(Object result, URLClassLoader thiz)
	{
		impl.checkAccess("java.net.URLClassLoader.close()");
		return null;
	}

	@EnterHookFor(method = "java/net/Authenticator.setDefault(Ljava/net/Authenticator;)V")
	public static Object setDefault(Object result, Class thiz, Authenticator a)
	{
		impl.checkAccess("java.net.Authenticator.setDefault()");
		return null;
	}

	/**
	 * The three overloads follow the three JDK signatures and all report one event name; none of
	 * the request details are passed on.
	 */
	@EnterHookFor(method = "java/net/Authenticator.requestPasswordAuthentication(Ljava/net/InetAddress;ILjava/lang/String;Ljava/lang/String;Ljava/lang/String;)Ljava/net/PasswordAuthentication;")
	public static Object requestPasswordAuthentication(Object result, Class thiz,
			InetAddress addr, int port, String proto, String prompt, String scheme)
	{
		impl.checkAccess("java.net.Authenticator.requestPasswordAuthentication()");
		return null;
	}

	@EnterHookFor(method = "java/net/Authenticator.requestPasswordAuthentication(Ljava/lang/String;Ljava/net/InetAddress;ILjava/lang/String;Ljava/lang/String;Ljava/lang/String;)Ljava/net/PasswordAuthentication;")
	public static Object requestPasswordAuthentication(Object result, Class thiz,
			String host, InetAddress addr, int port,
			String proto, String prompt, String scheme)
	{
		impl.checkAccess("java.net.Authenticator.requestPasswordAuthentication()");
		return null;
	}

	@EnterHookFor(method = "java/net/Authenticator.requestPasswordAuthentication(Ljava/lang/String;Ljava/net/InetAddress;ILjava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/net/URL;Ljava/net/Authenticator$RequestorType;)Ljava/net/PasswordAuthentication;")
	public static Object requestPasswordAuthentication(Object result, Class thiz,
			String host, InetAddress addr, int port,
			String proto, String prompt, String scheme,
			java.net.URL url, Authenticator.RequestorType rt)
	{
		impl.checkAccess("java.net.Authenticator.requestPasswordAuthentication()");
		return null;
	}
}
