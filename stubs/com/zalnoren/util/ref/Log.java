/*
 * Stand-in for the platform's Log class (com.zalnoren.util.ref), written from its callers in
 * the kit manager: prints to the console when print-on-console is set, debug lines and stack
 * traces only in debug mode.
 */
package com.zalnoren.util.ref;

import org.osgi.framework.BundleContext;

public class Log {

	private boolean debug;
	private boolean printOnConsole;

	public Log(BundleContext bc, boolean debug) {
		this.debug = debug;
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	public boolean getDebug() {
		return debug;
	}

	public void setPrintOnConsole(boolean printOnConsole) {
		this.printOnConsole = printOnConsole;
	}

	public void debug(String message, Throwable t) {
		if (debug) {
			print("DEBUG", message, t);
		}
	}

	public void info(String message) {
		print("INFO", message, null);
	}

	public void warning(String message, Throwable t) {
		print("WARNING", message, t);
	}

	public void error(String message, Throwable t) {
		print("ERROR", message, t);
	}

	/** The console is the only output: nothing is held open. */
	public void close() {
	}

	private void print(String level, String message, Throwable t) {
		if (!printOnConsole) {
			return;
		}
		System.out.println(level + " " + message + (t == null ? "" : " " + t));
		if (t != null && debug) {
			t.printStackTrace(System.out);
		}
	}
}
