package com.zalnoren.mbs.services.kitmanager;

import com.zalnoren.util.hash.HashObjIntS;

/**
 * Overall status of a kit plus the status of each bundle in it. The status constants are distinct
 * powers of two.
 */
public class KitStatus
{
	/**
	 * Constant comprising the status of an existing and installed kit.
	 */
	public static final int	INSTALLED				= 1;
	/**
	 * Constant comprising the status of an existing, installed kit, comprising
	 * Bundles, which are not in ACTIVE state.
	 */
	public static final int	INSTALLED_WITH_ERRORS	= 2;
	/**
	 * Constant comprising the status of an existing, but not installed kit.
	 */
	public static final int	NOT_INSTALLED			= 4;
	/**
	 * Constant comprising the status of an existing, not installed kit, which
	 * has some bundles present in the bundle store, but not all of them.
	 */
	public static final int	PRESENT					= 8;
	/**
	 * Constant comprising the status of a kit with an invalid script.
	 */
	public static final int	BAD_SCRIPT				= 16;
	/**
	 * Constant comprising the status of a kit whose content is not present.
	 */
	public static final int	NOT_PRESENT				= 32;

	/**
	 * The kit status.
	 */
	private int				generalStatus			= NOT_INSTALLED;
	
	/**
	 * The status of each bundle, existing in the given kit, keyed by the bundle's name.
	 */
	private HashObjIntS 			bundlesStatus;

	/**
	 * Creates an object that contains both a General Status and the bundle statuses of a
	 * given Kit.
	 * @param generalStatus	the general kit status.
	 * @param bundlesStatus the status of each bundle. 
	 */
	public KitStatus(final int generalStatus, final HashObjIntS bundlesStatus)
	{
		this.generalStatus = generalStatus;
		this.bundlesStatus = bundlesStatus;
	}

	public String getDescription()
	{
		if (bundlesStatus != null)
		{
			StringBuffer buff = new StringBuffer("");
			// Slots of the keys array that hold null are skipped.
			Object[] keys = bundlesStatus.keys;
			for (int i = 0; i < keys.length; i++)
			{
				if (keys[i] != null)
				{
					// Each entry ends in an HTML line break, so the text is meant for HTML
					// display.
					buff.append("    ");
					buff.append(keys[i]);
					// Pads each name to 20 columns so the statuses line up. For example, "core"
					// gets 16 spaces; names of 20 or more characters get none.
					int trailingSpaces = 20 - keys[i].toString().length();
					for (int j = 0; j < trailingSpaces; j++)
					{
						buff.append(" ");
					}
					// Only the four bundle-level codes have text. Any other value, including
					// BAD_SCRIPT and NOT_PRESENT, prints "unknown".
					switch (bundlesStatus.get(keys[i]))
					{
						case INSTALLED:
							buff.append("installed<br>");
							break;
						case INSTALLED_WITH_ERRORS:
							buff.append("installed with errors<br>");
							break;
						case NOT_INSTALLED:
							buff.append("not installed<br>");
							break;
						case PRESENT:
							buff.append("present<br>");
							break;
						default:
							buff.append("unknown<br>");
							break;
					}
				}
			}
			return buff.toString();
		}
		// Without bundle statuses the description is empty, never null.
		return "";
	}

	/**
	 * Returns the general status of a given Kit.
	 */
	public int getGeneralStatus()
	{
		return generalStatus;
	}

	public HashObjIntS getBundlesStatus()
	{
		return bundlesStatus;
	}
}
