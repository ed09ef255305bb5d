/*
 * Maps CPU and operating-system names to alias lists. Each canonical key in CPU_MAPPINGS or
 * OS_MAPPINGS matches the row of CPU_NAMES or OS_NAMES at the same index, and the static block
 * builds lookup tables from those pairs. Each lookup method first tries the upper-cased name as a
 * key, then scans every alias row ignoring case.
 */
package com.zalnoren.mbs.services.kitmanager;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.Map;

final public class EnvironmentMappings
{
	/**
	 * Row i holds the names that share the key CPU_MAPPINGS[i], so both arrays must keep the same
	 * order and length (20 each).
	 */
	private static final String[][] CPU_NAMES =
	{ 
		{ "68k" }, 
		{ "arm" }, 
		{ "arm_le", "armv4l", "armv5le" }, 
		{ "arm_be", "armv5be" }, 
		{ "alpha" }, 
		{ "ia64n" },
		{ "ia64w" },
		{ "ignite", "psc1k" },
		{ "mips" },
		{ "mips_le", "mipsle" },
		{ "mips_be", "mipsbe" },
		{ "parisc" },
		{ "powerpc", "power", "ppc" },
		{ "sh4" },
		{ "sparc" },
		{ "s390" },
		{ "s390x" },
		{ "v850e" },
		{ "x86", "pentium", "i386", "i486", "i586", "i686" }, 
		{ "x86_64", "amd64", "em64t", "x86-64" }
	};

	private static final String[] CPU_MAPPINGS =
	{
		"_68K", 
		"ARM", 
		"ARM_LE", 
		"ARM_BE", 
		"ALPHA", 
		"IA64N",
		"IA64W",
		"IGNITE",
		"MIPS",
		"MIPS_LE",
		"MIPS_BE",
		"PARISC",
		"POWERPC",
		"SH4",
		"SPARC",
		"S390",
		"S390X",
		"V850E",
		"X86", 
		"X86_64" 
	};

	/**
	 * Row i pairs with OS_MAPPINGS[i]; the 22 rows and 22 keys must stay aligned.
	 */
	private static final String[][] OS_NAMES =
	{ 
		{ "AIX", "UNIX" }, 
		{ "Android" },
		{ "DigitalUnix", "UNIX" }, 
		{ "Embos", "Embos" }, 
		{ "Epoc32", "Symbian", "SymbianOS" }, 
		{ "FreeBSD", "BSD" },
		{ "HPUX", "UNIX", "hp-ux" }, 
		{ "IRIX", "UNIX" }, 
		{ "Linux" }, 
		{ "MacOS", "Mac OS" }, 
		{ "MacOSX", "Mac OS X", "Mac OS X" }, 
		{ "NetBSD", "BSD" }, 
		{ "Netware" }, 
		{ "OpenBSD", "BSD" }, 
		{ "OS2", "OS2", "OS/2" }, 
		{ "QNX", "procnto" }, 
		{ "Solaris" }, 
		{ "SunOS" }, 
		{ "VxWorks" }, 
		{ "Windows95", "Windows", "Win95", "Windows 95", "Win32", "Windows98", "Win98", "Windows 98", "WindowsNT", "WinNT", "Windows NT", 
				"Windows2000", "Win2000", "Windows 2000", "Windows2003", "Win2003", "Windows 2003", "Windows Server 2003", "WindowsXP", "WinXP", "Windows XP", 
				"WindowsVista", "WinVista", "Windows Vista", "Windows7", "Windows 7", "Win7", "Windows8", "Windows 8", "Win8"},
		{ "WindowsCE", "WindowsCE", "WinCE", "Windows CE" }, 
		{ "Windows Mobile", "Windows Mobile" }
	};

	private static final String[] OS_MAPPINGS =
	{
		"AIX", 
		"ANDROID", 
		"DUNIX", 
		"EMBOS", 
		"SYMBIAN", 
		"FREEBSD", 
		"HPUX",
		"IRIX", 
		"LINUX", 
		"MACOS", 
		"MACOSX", 
		"NETBSD", 
		"NETWARE", 
		"OPENBSD", 
		"OS2", 
		"QNX", 
		"SOLARIS", 
		"SUNOS", 
		"VXWORKS", 
		"WIN32", 
		"WINCE",
		"WINMOBILE" 
	};

	/**
	 * Values are the alias rows wrapped by Arrays.asList, keyed by the upper-case canonical key.
	 */
	private static Map cpuMap = new Hashtable(CPU_NAMES.length); // key:String ->
																	// value:List
	private static Map osMap =  new Hashtable(OS_NAMES.length); // key:String ->
																	// value:List
	
	static
	{
		for (int i = 0; i < CPU_MAPPINGS.length; i++)
		{
			cpuMap.put(CPU_MAPPINGS[i], Arrays.asList(CPU_NAMES[i]));
		}

		// Bounded by OS_NAMES.length, so OS_MAPPINGS must be at least as long.
		for (int i = 0; i < OS_NAMES.length; i++)
		{
			osMap.put(OS_MAPPINGS[i], Arrays.asList(OS_NAMES[i]));
		}
	}

	/**
	 * Returns the alias List of the matching row, or null for a null or unknown name.
	 */
	public static Object getCPUAliases(String name)
	{
		if ( name == null)
		{
			return null;
		}
		// Upper-casing lets "x86_64" hit the key "X86_64", but "68k" becomes "68K", which is not
		// the key "_68K".
		Object aliases = cpuMap.get(name.toUpperCase());
		if (aliases != null)
		{
			return aliases;
		}
		
		// Fallback for aliases and non-key names: "amd64" or "68k" is found here, and the whole
		// row is returned.
		for (int i = 0; i < EnvironmentMappings.CPU_NAMES.length; i++)
		{
			for (int j = 0; j < EnvironmentMappings.CPU_NAMES[i].length; j++)
			{
				if (EnvironmentMappings.CPU_NAMES[i][j].equalsIgnoreCase(name))
				{
					return Arrays.asList(CPU_NAMES[i]);
				}
			}
		}
		return null;
	}

	public static Object getOSAliases(String name)
	{
		if ( name == null)
		{
			return null;
		}
		Object aliases = osMap.get(name.toUpperCase());
		if (aliases != null)
		{
			return aliases;
		}
		
		// A name listed in several rows, such as "UNIX" or "BSD", resolves to the first row
		// containing it, e.g. "unix" gives the AIX row.
		for (int i = 0; i < OS_NAMES.length; i++)
		{
			for (int j = 0; j < OS_NAMES[i].length; j++)
			{
				if (OS_NAMES[i][j].equalsIgnoreCase(name))
				{
					return Arrays.asList(OS_NAMES[i]);
				}
			}
		}
		return null;
	}
}
