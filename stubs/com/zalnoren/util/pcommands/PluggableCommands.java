/*
 * Stand-in for the platform's PluggableCommands (com.zalnoren.util.pcommands), written from
 * its implementation in the kit manager: a group of console commands, registered as a service
 * with the property "group"; the console (ParserService) runs them.
 */
package com.zalnoren.util.pcommands;

import java.io.PrintStream;

public interface PluggableCommands {

	public CommandInfo[] getCommandsInfo();

	public String getGroupName();

	public void executeCommand(String command, String[] params, PrintStream writer);

	public String getGroupHelpMessage();
}
