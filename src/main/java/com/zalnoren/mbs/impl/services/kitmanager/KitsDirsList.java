package com.zalnoren.mbs.impl.services.kitmanager;

import com.zalnoren.util.propertiesfile.NLS;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * If set in "mbs.kitlist.dirs" property, scans for kit scripts in the directories
 * specified by this property.
 * 
 * The names of the directories are separated by ";". 
 *   Some example of values: "/demo/usa;/demo/germany/sit;"
 * If "mbs.script.base" is set to "c:\\titan", "/demo" is "c:\\titan\\demo", "/demo/germany/sit" is "c:\\titan\\demo\\germany\\sit".
 * 
 * The ".txt" files in the directories (and their subdirectories) are checked for "#Kit-Name" in their first line.
 */
class KitsDirsList {
    protected static Class fileClazz;
    protected static Constructor cons;
    protected static Class fileReader;
    protected static Constructor fileRCons;
    protected static Class fileInputStream;
    protected static Constructor fileISCons;
    protected static Class fileWriter;
    protected static Constructor fileWCons;
    protected static Method listM;
    protected static Method isDirM;
    protected static Method deleteF;
    protected static Method renameToF;
    protected static String separator;
    
    protected static boolean hasJavaIO = true;
    
    protected static Hashtable repairingScripts;
    protected static Hashtable repairingScriptsFullLocs;

    static {
	try {
	    repairingScripts = new Hashtable(4);
	    repairingScriptsFullLocs = new Hashtable(4);
	    fileClazz =  Class.forName("java.io.File");
	    cons = fileClazz.getConstructor(new Class[]{String.class}); 
	    fileReader =  Class.forName("java.io.FileReader");
	    fileRCons = fileReader.getConstructor(new Class[]{fileClazz});
	    fileInputStream =  Class.forName("java.io.FileInputStream");
	    fileISCons = fileInputStream.getConstructor(new Class[]{fileClazz});
	    fileWriter =  Class.forName("java.io.FileWriter");
	    fileWCons = fileWriter.getConstructor(new Class[]{fileClazz});
	    separator = (String) fileClazz.getDeclaredField("separator").get(null);
	    listM = fileClazz.getDeclaredMethod("list", null);
	    deleteF = fileClazz.getDeclaredMethod("delete", null);
	    renameToF = fileClazz.getDeclaredMethod("renameTo", new Class[] {fileClazz});
	    isDirM = fileClazz.getDeclaredMethod("isDirectory", null);
	} catch (Exception ex) {
	    hasJavaIO = false;
	}
    }
    
    /**
     * Uses the system properties "mbs.kitlist.dirs" and "mbs.script.base".
     * @param list receives a {kit name, file name} pair for each kit found
     */
    public final static void listDirs(Vector list) {
	try {
	    String scriptBase = System.getProperty("mbs.script.base");
	    if (scriptBase == null || (scriptBase.indexOf(':') > 1 && scriptBase.toLowerCase().indexOf("file:") != 0)) {
	        //the script base is not a local file location
	        return;
	    }
	    if (scriptBase.length() > 0) {
	        if (scriptBase.toLowerCase().startsWith("file:")) {
	            scriptBase = scriptBase.substring(5);
	        }
	        scriptBase = scriptBase.trim();
	        // Drops one trailing slash so the base can be joined with the separator without
	        // doubling it, e.g. "file:/c:/titan/" becomes "/c:/titan".
	        if (scriptBase.charAt(scriptBase.length() - 1) == '/' || scriptBase.charAt(scriptBase.length() - 1) == '\\') {
	            scriptBase = scriptBase.substring(0, scriptBase.length() - 1);
	        }
	    }
	    String[] dirs = extractLocations();
	    if (dirs != null) {
	        for (int i = 0; i < dirs.length; i++) {
	           processDir(dirs[i], scriptBase, list);
	        }
	    } 
	} catch (Exception ex) {
	    
	}
    }

    private final static String[] extractLocations() {
        try {
            String allLocs = System.getProperty("mbs.kitlist.dirs");
            if (allLocs == null || allLocs.length() == 0) {
                return new String[0];
            }
            // StringTokenizer skips empty tokens, so "/demo/usa;/demo/germany/sit;" yields two
            // entries and ";;" yields none.
            StringTokenizer st = new StringTokenizer(allLocs, ";");
            String[] answer = new String[st.countTokens()];
            for (int i = 0; i < answer.length; i++) {
                answer[i] = st.nextToken();
            }
            return answer;
        } catch (Exception ex) {
            return new String[0];
        }
    }
    
    private final static void processDir(
            String dir, 
            String scriptBase, 
            Vector list) throws Exception {
        try {
                // The dir is relative to scriptBase. Recursive calls pass the dir with the child
                // name joined to it, so every recorded file name stays relative to scriptBase.
                Object f = cons.newInstance(new String[] { getFullDirName("", dir, separator, scriptBase)});
                String[] children = (String[]) listM.invoke(f, null);
                if (children != null) {
                    for (int i = 0; i < children.length; i++) {
                        Object child = cons.newInstance(new String[] { getFullDirName(dir, children[i], separator, scriptBase)});
                        if (((Boolean) isDirM.invoke(child, null)).booleanValue()) {
                            processDir(putParent(dir, children[i], separator), scriptBase, list);
                        } else {
                            try {
                                // A failure on one file is logged and the scan goes on with its
                                // siblings.
                                readFirstLine(putParent(dir, children[i], separator), child, fileRCons, list);
                            } catch (Exception ex) {
                                ManagerActivator.log.debug(NLS.fmt("[Kitman] Cannot read {0}", children[i]), ex);
                            }
                        }
                    }
                }
        } catch (Exception ex) {
            // Any failure for this directory ends the scan of this directory only; listDirs goes
            // on with the next configured entry.
            ManagerActivator.log.debug("[Kitman] This error appears normally on systems without local file system", ex);
        }

    }
    
    /**
     * Only names ending in ".txt" (any case) are read. The marker may stand anywhere in the first
     * line; later lines are never read.
     */
    private final static void readFirstLine(String filename, Object file, Constructor fileRCons, Vector list) throws Exception {
        if (filename == null || !endsWith(filename, ".txt")) {
            return;
        }
        BufferedReader br = new BufferedReader((Reader) fileRCons.newInstance(new Object[] {file}));
        try {
            String firstLine = br.readLine();
            if (firstLine != null && firstLine.length() > 0) {
                int ind = firstLine.indexOf("#Kit-Name:");
                if (ind != -1) {
                    // 10 is the length of "#Kit-Name:"; "#Kit-Name: Demo Kit" records {"Demo Kit",
                    // filename}.
                    list.addElement(new String[] {firstLine.substring(ind + 10).trim(), filename});
                } 
            }
        } finally {
            br.close();
        }
    }

    /**
     * Only the file side is lower-cased, so the suffix must be given in lower case; "A.TXT"
     * matches ".txt".
     */
    private final static boolean endsWith(String file, String suffix) {
        int last = file.length() - suffix.length();
        if (last < 0) {
            return false;
        }
        for (int p = file.length() - 1, s = suffix.length() - 1; p >= last; p--, s--) {
            char ch = file.charAt(p);
            ch = ch >= 'A' && ch <= 'Z' ? (char) (ch + ('a' - 'A')) : ch;
            if (ch != suffix.charAt(s)) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * With scriptBase "c:\\titan", parent "/demo" and dir "sit", the result is
     * "c:\\titan\\demo\\sit" on a '\\' system.
     */
    private final static String getFullDirName(String parent, String dir, String separator, String scriptBase) {
        return
                scriptBase != null && scriptBase.length() > 0 ?
                        replaceSlashes(scriptBase + separator + putParent(parent, dir, separator))
                        : replaceSlashes(putParent(parent, dir, separator));
    }

    private final static String putParent(String parent, String dir, String separator) {
        if (dir.charAt(0) == '/' || dir.charAt(0) == '\\') {
            dir = dir.substring(1, dir.length());
        }
        if (parent != null && parent.length() > 0) {
            if (parent.charAt(parent.length() - 1) == '/' || parent.charAt(parent.length() - 1) == '\\') {
                parent = parent.substring(0, parent.length() - 1);
            }
            if (parent.charAt(0) == '/' || parent.charAt(0) == '\\') {
                parent = parent.substring(1, parent.length());
            }
            return parent + separator + dir;
        }
        return dir;
    }
    
    
    /**
     * Opens the script file. When repairOption is set, a "loc.new" file is opened
     * as well, to write the repaired script into.
     * @param loc - the location of the script file
     * @return FileInputStream on the script, or null if it cannot be opened
     */
    public final static InputStream readTextFileAsFile(String loc, String relativeLoc, boolean repairOption) {
	// The script base may hold '/' paths; they are converted before the file is opened.
	loc = replaceSlashes(loc);
	try {
	    Object f = cons.newInstance(new Object[] {loc});
	    InputStream is = (InputStream) fileISCons.newInstance(new Object[] {f});
	    if (repairOption) {
		try {
		    // The repaired copy goes to loc + ".new". If it cannot be opened, the script is still
		    // returned and simply not repaired.
		    Object newf = cons.newInstance(new Object[] {loc + ".new"});
		    Writer writer = (Writer) fileWCons.newInstance(new Object[] {newf});
		    // Both maps are keyed by relativeLoc; finishRepair later looks up the writer and the
		    // full path by the same key.
		    repairingScripts.put(relativeLoc, writer);
		    repairingScriptsFullLocs.put(relativeLoc, loc);
		} catch (Exception ex) {
		}
	    }
	    return is;
	} catch (Throwable t) {
	    return null;
	}
    }

    /**
     * Lines are written with CRLF endings. A write failure ends the repair and leaves the original
     * script in place.
     */
    public final static void addLineToRepairedScript(String scriptLoc, String line) {
	try {
	    Writer writer = (Writer) repairingScripts.get(scriptLoc);
	    if (writer != null) {
		writer.write(line);
		writer.write("\r\n");
	    }
	} catch (Exception ex) {
	    finishRepair(scriptLoc, false);
	}
    }

    /**
     * Writes a blank line, then a header line for each non-null name, vendor and version, then the
     * install line.
     */
    public final static void processInstallLine(String scriptLoc, String installLine, String name, String vendor, String version) {
	try {
	    Writer writer = (Writer) repairingScripts.get(scriptLoc);
	    if (writer != null) {
		writer.write("\r\n");
		if (name != null) {
		    writer.write("#Bundle-Name: ");
		    writer.write(name);
		    writer.write("\r\n");
		}
		if (vendor != null) {
		    writer.write("#Bundle-Vendor: ");
		    writer.write(vendor);
		    writer.write("\r\n");
		}
		if (version != null) {
		    writer.write("#Bundle-Version: ");
		    writer.write(version);
		    writer.write("\r\n");
		}
		writer.write(installLine);
		writer.write("\r\n");
	    }
	} catch (Exception ex) {
	    finishRepair(scriptLoc, false);
	}
    }
    
    /**
     * The entries for scriptLoc are removed in every case, so later calls for that key do nothing.
     */
    public final static void finishRepair(String scriptLoc, boolean replaceTheOldScript) {
	try {
	    Writer writer = (Writer) repairingScripts.get(scriptLoc);
	    if (writer != null) {
		try {
		    writer.flush();
		} catch (IOException ioex) {}
		writer.close();
	    }
	    if (replaceTheOldScript) {
		try {
		    String loc = (String) repairingScriptsFullLocs.get(scriptLoc);
		    if (loc != null) {
			Object f = cons.newInstance(new Object[] {loc});
			// The original is deleted before the rename so the target name is free. The results of
			// delete and renameTo are not checked.
			deleteF.invoke(f, null);
			Object newf = cons.newInstance(new Object[] {loc + ".new"});
			renameToF.invoke(newf, new Object[] {f});
		    }
		} catch (Exception exc) {}
	    }
	} catch (Throwable ex) {
	} finally {
	    repairingScripts.remove(scriptLoc);
	    repairingScriptsFullLocs.remove(scriptLoc);
	}
    }
    
    /**
     * Only '/' is converted; backslashes are left as they are. On a '/' system the string is
     * unchanged.
     */
    protected final static String replaceSlashes(String s) {
	if (s == null || s.length() == 0) {
	    return s;
	}
        try {
	    return s.replace('/', separator.charAt(0));
        } catch (Exception ex) {
            return s;
        }
    }
    
    /**
     * Closes all writers of scripts that are still being repaired.
     */
    public final static void destroy() {
        // Writers are closed without replacing the originals, so any ".new" files stay on disk.
        try {
            if (repairingScripts != null) {
                for (Enumeration keys = repairingScripts.keys(); keys.hasMoreElements();) {
                    try {
                        Writer writer = (Writer) repairingScripts.get(keys.nextElement());
                        if (writer != null) {
                            try {
                                writer.flush();
                            } catch (IOException ioex) {}
                            writer.close();
                        }
                    } catch (Throwable t) {
                        //ignore
                    }
                }
                repairingScripts.clear();
                repairingScriptsFullLocs.clear();
            }
        } catch (Throwable t) {
            //ignore
        }
    }

    /**
     * @param source - the location of the bundle, or its bare name
     * @return the source as URL; a bare name is prefixed with the "mbs.bundles.base" property
     */
    public final static String makeURL(String source) {
        // A bare name has no slash of either kind. The base is prepended without a separator, so
        // it must end with one: "file:/bundles/" + "a.jar".
        boolean useBase = source.indexOf('/') == -1 && source.indexOf('\\') == -1;
        if (useBase) {
            String base = System.getProperty("mbs.bundles.base");
            source = base + source;
        }
        try {
            // The parse is only a check; the string is returned unchanged if it is already a URL.
            new URL(source);
        } catch (MalformedURLException mue) {
            //it is possible that this is a local file
            if (separator.charAt(0) != '/') {
                //we assume that this is a windows path
                source = source.replace(separator.charAt(0), '/');
                try {
                    // "c:\\b\\x.jar" becomes "c:/b/x.jar" and then "file:c:/b/x.jar". On a '/'
                    // system a non-URL source is returned as it is.
                    URL tmp = new URL("file", "", source);
                    source = tmp.toString();
                } catch (MalformedURLException mfe) {}
            }
        }
        return source;
    }

}
