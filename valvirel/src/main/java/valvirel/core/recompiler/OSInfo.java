/*
 * Classifies the host operating system and supplies the host name and process id, each worked out
 * on first use and normally cached in a static field. getHostInfo maps the platform's OS name onto
 * an enum value, isCompatible compares values with ANY as a wildcard, and getHostName tries
 * several sources in turn, using getHostInfo to pick an environment variable.
 */
package valvirel.core.recompiler;

import drlvm.unsafe.Inaccessible;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.RuntimeMXBean;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.Enumeration;

import valvirel.core.config.Flag;
import valvirel.core.config.LogCategory;
import valvirel.core.config.VMLog;
import valvirel.core.env.JVMBugs;

@Inaccessible
public enum OSInfo
{
	ANY, LINUX, SOLARIS, AIX, WINDOWS;

	private static OSInfo hostInfo;
	private static String hostName;
	private static String processID;
	/**
	 * Fallback process id: the class-initialization time in milliseconds, as a string.
	 */
	private static final String FAKE_PID = Long.toString(System.currentTimeMillis());

	public static boolean isUnknownHostName()
	{
		// Compares with the UNKNOWN_HOST sentinel, resolving the name first if it is not cached.
		return OSInfo.UNKNOWN_HOST.equals(getHostName());
	}

	public boolean isCompatible(final String os)
	{
		// valueOf is case-sensitive, so 'linux' throws IllegalArgumentException.
		return isCompatible(OSInfo.valueOf(os));
	}

	public static boolean isWindows()
	{
		return getHostInfo().isCompatible(WINDOWS);
	}

	public boolean isCompatible(final OSInfo os)
	{
		// Symmetric: LINUX and AIX match each other, otherwise only equal values match, so SOLARIS
		// against LINUX is false.
		if (this == ANY || os == ANY)
			return true;
		else if ((this == AIX && os == LINUX) || (os == AIX && this == LINUX))
			return true;
		return this == os;
	}

	public static OSInfo getHostInfo()
	{
		// An unknown name throws before hostInfo is set, so each later call detects again.
		if (hostInfo == null)
		{
			String os;
			try
			{
                final OperatingSystemMXBean operatingSystemMXBean = ManagementFactory.getOperatingSystemMXBean();
                os = operatingSystemMXBean.getName();
			}
			catch (Throwable t)
			{
				VMLog.info(LogCategory.NATIVE, "Exception thrown by ManagementFactory.getOperatingSystemMXBean(), applying workaround for OS name");
				os = JVMBugs.getOsName();
			}
			// A null name becomes '<unknown>', which matches no branch and throws; 'Windows 10'
			// lowercases to a WINDOWS match.
			final String osl = os != null ? os.toLowerCase() : "<unknown>";

			if (osl.contains("linux"))
				hostInfo = LINUX;
			else if (osl.contains("solaris") || osl.contains("sunos"))
				hostInfo = SOLARIS;
			else if (osl.contains("aix"))
				hostInfo = AIX;
			else if (osl.contains("windows") || osl.contains("winnt"))
				hostInfo = WINDOWS;
			else
				throw new UnsupportedOperationException("Unknown OS '" + osl + "'");
		}
		return hostInfo;
	}

	private static final String UNKNOWN_HOST = "<UNKNOWN-HOST>";

	public static String getHostName()
	{
		if (hostName == null)
		{
			final String domainNameHost = Flag.getValue("oceanic.log.DomainNameHost");
			if (domainNameHost != null)
			{
				try
				{
					// Connecting a UDP socket sends nothing; it makes the OS choose the local
					// address used to reach domainNameHost, whose reverse-resolved name is taken.
					// Failures are logged and the next source is tried.
					final DatagramSocket datagramSocket = new DatagramSocket();
					datagramSocket.connect(new InetSocketAddress(domainNameHost, 0));
					final InetAddress address = datagramSocket.getLocalAddress();
					hostName = address.getHostName();
					return hostName;
				}
				catch (Throwable t)
				{
					VMLog.info(LogCategory.LOGGING, "unable to resolve hostname from domainNameHost="+domainNameHost);
					VMLog.info(LogCategory.LOGGING, t);
				}
			}
			try
			{
				hostName = InetAddress.getLocalHost().getHostName();
				return hostName;
			}
			catch (UnknownHostException e)
			{
				try
				{
					// Reached only when getLocalHost throws UnknownHostException: the first
					// non-loopback address with a name wins.
					final Enumeration<NetworkInterface> nets = NetworkInterface.getNetworkInterfaces();
					while (nets.hasMoreElements())
					{
						NetworkInterface net = nets.nextElement();
						final Enumeration<InetAddress> addresses = net.getInetAddresses();
						while (addresses.hasMoreElements())
						{
							final InetAddress address = addresses.nextElement();
							if (!address.isLoopbackAddress())
							{
								final String host = address.getHostName();
								if (host != null)
								{
									hostName = host;
									return hostName;
								}
							}
						}
					}
				}
				catch (Exception e1)
				{
					VMLog.info(LogCategory.LOGGING, "unable to resolve hostname from a network interface");
					VMLog.info(LogCategory.LOGGING, e1);
				}
				if (hostName == null)
				{
					VMLog.warn(LogCategory.LOGGING, "Hostname could not be determined from DNS and local configuration - falling back to" +
							"environment variables");
					// A missing variable leaves hostName null, so the next call repeats the whole
					// lookup.
					if (getHostInfo() == LINUX || getHostInfo() == AIX || getHostInfo() == SOLARIS)
					{
						hostName = System.getenv("HOSTNAME");
						return hostName;
					} else if (getHostInfo() == WINDOWS)
					{
						hostName = System.getenv("COMPUTERNAME");
						return hostName;
					}
					VMLog.warn(LogCategory.LOGGING, "could not find hostname from environment variables, assigning unknown host");
					hostName = UNKNOWN_HOST;
					return hostName;
				}
			}
		}
		return hostName;
	}

	public static String getProcessID()
	{
		if (processID == null)
		{
			try
			{
				processID = Integer.toString(getPidFromManagementBean());
			}
			catch (Exception e)
			{
				VMLog.info(LogCategory.LOGGING, "Could not determine Process ID, returning a random number...");
				VMLog.info(LogCategory.LOGGING, e);
				processID = FAKE_PID;
			}
		}
		return processID;
	}

	private static int getPidFromManagementBean()
			throws Exception
	{
		final RuntimeMXBean mxBean = ManagementFactory.getRuntimeMXBean();

		final String namePart = mxBean.getName();

		// Expects the runtime name as pid@host, e.g. '4242@box' gives 4242; any other form makes
		// parsing throw, and getProcessID then uses FAKE_PID.
		final int pid = Integer.parseInt(namePart.split("@")[0]);
		return pid;
	}
}
