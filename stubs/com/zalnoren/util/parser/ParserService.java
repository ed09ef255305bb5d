/*
 * Stand-in for the platform's ParserService (com.zalnoren.util.parser), the console's command
 * parser, written from its callers in the kit manager and the stand-in server. A line
 * "GROUP.COMMAND PARAMS..." runs the command on the PluggableCommands service of that group;
 * "help GROUP" prints the group's commands; "exec FILE" runs the lines of FILE, with a
 * trailing "&" in a thread of its own.
 */
package com.zalnoren.util.parser;

import com.zalnoren.util.pcommands.CommandInfo;
import com.zalnoren.util.pcommands.PCommandsUtils;
import com.zalnoren.util.pcommands.PluggableCommands;
import com.zalnoren.util.propertiesfile.NLS;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Vector;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

public class ParserService {

	/** The threads of the "exec FILE &" commands. */
	private static Vector jobs = new Vector();

	private BundleContext bc;

	public ParserService(BundleContext bc) {
		this.bc = bc;
	}

	/** Returns a parser of its own for the caller. */
	public ParserService getInstance() {
		return new ParserService(bc);
	}

	/** A parser holds nothing to give back. */
	public void release() {
	}

	public void parseCommand(String line) {
		PrintStream out = System.out;
		line = line.trim();
		if (line.length() == 0) {
			return;
		}
		int space = line.indexOf(' ');
		String first = space == -1 ? line : line.substring(0, space);
		String rest = space == -1 ? "" : line.substring(space + 1).trim();
		if (first.equals("exec")) {
			exec(rest);
			return;
		}
		int dot = first.indexOf('.');
		String group = first.equals("help") ? rest : dot == -1 ? first : first.substring(0, dot);
		ServiceReference[] refs = null;
		try {
			refs = bc.getServiceReferences(PluggableCommands.class.getName(), "(group=" + group + ")");
		} catch (InvalidSyntaxException e) {
		}
		if (refs == null) {
			out.println(NLS.fmt("Unknown command group: {0}", group));
			return;
		}
		PluggableCommands commands = (PluggableCommands) bc.getService(refs[0]);
		try {
			if (first.equals("help")) {
				help(commands, out);
			} else {
				commands.executeCommand(first.substring(dot + 1), split(rest), out);
			}
		} finally {
			bc.ungetService(refs[0]);
		}
	}

	private void help(PluggableCommands commands, PrintStream out) {
		out.println(commands.getGroupName() + " - " + commands.getGroupHelpMessage());
		CommandInfo[] infos = commands.getCommandsInfo();
		for (int i = 0; i < infos.length; i++) {
			String names = "  " + infos[i].names[0];
			for (int j = 1; j < infos[i].names.length; j++) {
				names += ", " + infos[i].names[j];
			}
			out.print(names);
			PCommandsUtils.printSpaces(out, 24, names.length());
			out.println(infos[i].description);
			for (int j = 0; j + 1 < infos[i].params.length; j += 2) {
				out.print("      " + infos[i].params[j]);
				PCommandsUtils.printSpaces(out, 30, infos[i].params[j].length() + 6);
				out.println(infos[i].params[j + 1]);
			}
		}
	}

	/** Splits the parameters at spaces; a quoted parameter stays one, quotes included. */
	private static String[] split(String params) {
		Vector words = new Vector();
		StringBuffer word = new StringBuffer();
		boolean quoted = false;
		for (int i = 0; i < params.length(); i++) {
			char c = params.charAt(i);
			if (c == ' ' && !quoted) {
				if (word.length() > 0) {
					words.addElement(word.toString());
					word.setLength(0);
				}
			} else {
				quoted ^= c == '"';
				word.append(c);
			}
		}
		if (word.length() > 0) {
			words.addElement(word.toString());
		}
		String[] answer = new String[words.size()];
		words.copyInto(answer);
		return answer;
	}

	private void exec(String file) {
		if (!file.endsWith("&")) {
			execFile(file);
			return;
		}
		final String name = file.substring(0, file.length() - 1).trim();
		Thread job = new Thread("exec " + name) {
			public void run() {
				execFile(name);
			}
		};
		jobs.addElement(job);
		job.start();
	}

	private void execFile(String file) {
		try {
			BufferedReader in = new BufferedReader(new FileReader(file));
			try {
				for (String line = in.readLine(); line != null; line = in.readLine()) {
					parseCommand(line);
				}
			} finally {
				in.close();
			}
		} catch (IOException e) {
			System.out.println(NLS.fmt("Cannot exec {0}: {1}", file, e));
		}
	}

	/** Waits for the "exec FILE &" commands to end. */
	public static void joinJobs() throws InterruptedException {
		while (!jobs.isEmpty()) {
			((Thread) jobs.remove(0)).join();
		}
	}
}
