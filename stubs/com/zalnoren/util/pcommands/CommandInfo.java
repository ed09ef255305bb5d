/*
 * Stand-in for the platform's CommandInfo (com.zalnoren.util.pcommands), written from its
 * callers: the names of a console command, its description, and its options as pairs of an
 * option and its description.
 */
package com.zalnoren.util.pcommands;

public class CommandInfo {

	public String[] names;
	public String description;
	public String[] params;

	public CommandInfo(String[] names, String description, String[] params) {
		this.names = names;
		this.description = description;
		this.params = params;
	}
}
