package com.zalnoren.mbs.services.kitmanager;

/**
 * Result of an install attempt: a user-facing description plus the postlet alias and group taken
 * from the kit's script.
 */
public class InstallStatus
{
	/**
	 * User specific text containing the result from the attempt to install a kit.
	 */
	private String statusDescr = "";
	
	/**
	 * The postlet default alias specified in kit's script.
	 */
	private String postletDefAlias;
	
	/**
	 * The postlet group specified in kit's script.
	 */
	private String postletGroup;
	
	/**
	 * Creates a container with a user description of the result from the attempt to install a kit.
	 * @param descr the result description.
	 * @param postletDefaultAlias the postlet default alias.
	 * @param postletGroup the postlet group.
	 */
	public InstallStatus(final String descr, String postletDefaultAlias, String postletGroup)
	{
		this.statusDescr = descr;
		// Both postlet values are stored exactly as given and stay null when the caller passes
		// null.
		this.postletDefAlias = postletDefaultAlias;
		this.postletGroup = postletGroup;
	}

	public String getDescription()
	{
		return statusDescr;
	}
	
	/**
	 * Returns the default postlet alias specified in the kit's script.
	 */
	public String getPostletDefaultAlias()
	{
		return postletDefAlias;
	}
	
	/**
	 * Returns the group specified in the kit's script.
	 */
	public String getPostletGroup()
	{
		return postletGroup;
	}
}
