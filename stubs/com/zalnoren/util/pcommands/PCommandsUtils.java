/*
 * Stand-in for the platform's PCommandsUtils (com.zalnoren.util.pcommands), written from its
 * callers in the kit manager.
 */
package com.zalnoren.util.pcommands;

import java.io.PrintStream;

public class PCommandsUtils {

	/** Pads with spaces from the column used up to column. */
	public static void printSpaces(PrintStream writer, int column, int used) {
		for (int i = used; i < column; i++) {
			writer.print(' ');
		}
	}
}
