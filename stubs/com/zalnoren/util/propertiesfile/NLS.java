/*
 * Stand-in for the platform's NLS class (com.zalnoren.util.propertiesfile), written from
 * its callers in the kit manager: fills the {0}, {1}... of a message with the arguments.
 */
package com.zalnoren.util.propertiesfile;

public class NLS {

	public static String fmt(String text, Object arg) {
		return fmt(text, new Object[] {arg});
	}

	public static String fmt(String text, Object arg0, Object arg1) {
		return fmt(text, new Object[] {arg0, arg1});
	}

	public static String fmt(String text, Object[] args) {
		for (int i = 0; i < args.length; i++) {
			text = text.replace("{" + i + "}", String.valueOf(args[i]));
		}
		return text;
	}
}
