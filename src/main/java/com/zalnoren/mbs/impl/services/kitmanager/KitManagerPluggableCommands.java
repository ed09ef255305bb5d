/*
 * Gives the kit manager service a console command group, "kitman", with five commands: list, info,
 * install, uninstall and dependencies. executeCommand sends each command name or alias to a
 * handler, and every handler fetches the kit list from the service. A kit is chosen either by its
 * 1-based position in that list or by its quoted name, and convertToNumbers turns those arguments
 * into positions. The handlers then pass the second element of each kit entry to the service and
 * print what comes back, using print to turn HTML-like descriptions into plain text. Option flags
 * are removed from the caller's params array by setting them to null before conversion.
 */
package com.zalnoren.mbs.impl.services.kitmanager;

import com.zalnoren.mbs.services.kitmanager.DependencyList;
import com.zalnoren.mbs.services.kitmanager.InstallStatus;
import com.zalnoren.mbs.services.kitmanager.KitManagerService;
import com.zalnoren.mbs.services.kitmanager.KitStatus;
import com.zalnoren.util.pcommands.CommandInfo;
import com.zalnoren.util.pcommands.PCommandsUtils;
import com.zalnoren.util.pcommands.PluggableCommands;
import com.zalnoren.util.propertiesfile.NLS;

import java.io.PrintStream;
import java.util.Vector;

/**
 *    Kit Manager Pluggable commands
 */
public class KitManagerPluggableCommands implements PluggableCommands {
	
	/**
	 * Supplies the kit list and carries out the install, uninstall and analyse operations; every
	 * handler depends on it.
	 */
	private KitManagerService kitMan;
	
    KitManagerPluggableCommands(KitManagerService kitMan) {
		this.kitMan = kitMan;      
    }
	

    /**
     * Each entry gives the aliases, a description, and then option and explanation strings in
     * alternating pairs.
     */
    public CommandInfo[] getCommandsInfo() {
            CommandInfo[] commands = new CommandInfo[5];         
            commands[0] = new CommandInfo(new String[]{"list", "ls"},
                                      "Lists all available kits", 
                                      new String[]{"[-f], [-F]", 
                                                   "Filters the list of kits which are displayed"  });
           
            commands[1] = new CommandInfo(new String[]{"info"},
                                      "Lists the kit state(installed/not installed/bad script)", 
                                      new String[]{"[-i], [-I]", "Lists all installed kits",
                                                   "[-e], [-E]", "Lists installed with errors kits",
                                                   "[-n], [-N]", "Lists all not installed kits",                                                           
                                                   "[-b], [-B]", "Lists bad script kits",                                                                                                                                                      
                                                   "[-p], [-P]", "Lists not present kits", 
                                                   "[-d], [-D]", "Lists detailed info for the state of the kits' bundles",
                                                   "KITID { KITID}", "Specifies the IDs of the kits whose information will"
                                                   					  + " be listed",
                                                   "KIT_NAME { KIT_NAME}", "Specifies the kits which will be listed. The"
                                                   						    + " names must be quoted",
                                                   "missing", "Lists all available kits" }); 
            
            commands[2] = new CommandInfo(new String[]{"install", "i" },
                                      "Installs the specified kit/kits", 
                                      new String[]{"KITID { KITID}", "Specifies the IDs of the kits that will be installed",
                                                   "KIT_NAME { KIT_NAME}", "Specifies the kits which will be installed. "
                                                                                                + "The names must be quoted",                                           
                                                   "[-r], [-R]", "Repair script - synchronize Bundle-Name, Bundle-Version "
                                                        				 + "and Bundle-Vendor info with the manifests of the installed"
                                                   						 + " bundles" });
         
            commands[3] = new CommandInfo(new String[]{"uninstall", "un"},
                                      "Uninstalls the specified kit/kits", 
                                       new String[]{"[-a], [-A]", "Uninstall all bundles of the kit",
                                                    "[-i], [-I]", "Uninstall only the independent bundles (no outside "
                                                    				  + "bundles depend on them)",
                                                    "missing", "Default is -a(uninstall all)",                                             
                                                    "KITID { KITID}", "Specifies the IDs of the kits that will be uninstalled",
                                                    "KIT_NAME { KIT_NAME}", "Specifies the kits which will be uninstalled."
                                                    					  + " The names must be quoted" });
           
            commands[4] = new CommandInfo(new String[]{"dependencies", "dep"},                                  
                                      "Lists bundles that are dependent on the specified kit/kits", 
                                      new String[]{"KITID { KITID}", "Specifies the IDs of the kits whose dependencies will be listed" });
           
            return commands;
    }

    public String getGroupName() {
		    return "kitman";        
    }

    /**
     * Any exception a handler throws is caught here, printed with its message and logged, so a
     * command error never reaches the caller. "dependencies" uses the uninstall handler with
     * doUninstall set to false.
     */
    public void executeCommand(String command, String[] params, PrintStream writer) {
            try {
                    if (command.equals("list") || command.equals("ls")) {
                            listPerformed(writer, params);
                    } else if (command.equals("install") || command.equals("i")) {
                            installPerformed(params, writer);
                    } else if (command.equals("uninstall") || command.equals("un")) {
                            uninstallPerformed(params, writer, true);
                    } else if (command.equals("dependencies") || command.equals("dep")) {
                            uninstallPerformed(params, writer, false) ;
                    } else if (command.equals("info")) {
                            infoPerformed(params, writer);                                
                    } else {
                            writer.println(NLS.fmt("No such command: {0}", command));
                            return;
                    }
            } catch (Exception ex) {        	      
                    writer.println(NLS.fmt("An error occurred. Details {0}", ex.getMessage()));
                    ManagerActivator.log.error("[Kitman][Commands] An error occurred.", ex);
            }    
    }

    
    /**
     * A filter applies only when there are exactly two params and the first is "-f" in any case;
     * otherwise all params are ignored.
     */
    private void listPerformed(PrintStream writer, String[] params) throws Exception {
	    String filter = null;
	    if ((params.length==2) && ("-f".equals(params[0].toLowerCase()))) {
	            filter = params[1];
	    }
	
	    Vector allKits = kitMan.listKits();
	    if (allKits!=null && allKits.size() > 0) {
	            writer.println("ID    Kit Name------------------");
	        
	            for (int i = 0; i < allKits.size(); i++) {
	                    // Element 0 of each kit entry is its display name, which is what the
	                    // filter matches against without regard to case.
	                    String currentKit = ((String[]) allKits.elementAt(i))[0];
	                    if ((filter == null) || (currentKit.toLowerCase().indexOf(filter.toLowerCase()) != -1)) {
	                            // The ID shown is the position in the full list, even when rows
	                            // are filtered out, so it stays a valid argument for install,
	                            // uninstall and info.
	                            String tmp =  " " + (i + 1);
	                            writer.print(tmp);                      
	                            PCommandsUtils.printSpaces(writer, 4, tmp.length());
	                            writer.println(((String[]) allKits.elementAt(i))[0]);
	                    }          
	            }                 
	    } else {
	            writer.println("The location contains no valid kit installation scripts.");
	            return;
	    }
	}


    private void installPerformed(String[] params, PrintStream writer) throws Exception {
	    writer.println();
	    if(params == null || params.length == 0) {
	            writer.println("No kit number selected for install.");
	            return;
	    }
	    writer.println("Installing, please wait...");
	
	    Vector allKits = kitMan.listKits();
	    if (allKits == null || allKits.size() == 0){
	            writer.println("The location contains no valid kit installation scripts.");
	            return;
	    }
	
	    // One-element array that serves as an out-parameter; convertToNumbers sets it to true when
	    // it meets "-r" or "-R".
	    boolean[] repairOption = new boolean[]{false};
	    int[] kitsToInstall = convertToNumbers(params, allKits, writer, repairOption);   
	    
	    if (kitsToInstall.length == 0){
	            writer.println();
	            writer.println("Nothing installed.");
	            return;
	    }
	    
	    String[] defKit = new String[]{"unknown", ""};
	    String[] kit = defKit;          
	    for(int i = 0; i < kitsToInstall.length; i++) {
	            try {		            
	                    // Resetting to the default first means that an exception thrown before the
	                    // next assignment reports "unknown" instead of the previous kit's name.
	                    kit = defKit; //error while loading the kit info
	                    kit = (String[]) allKits.elementAt(kitsToInstall[i] - 1);         
	                    // Element 1 of the entry is the value the service takes; the kit's
	                    // position was already range-checked by convertToNumbers.
	                    InstallStatus installStatus = kitMan.installKit(kit[1], repairOption[0]);
	                    
	                    if (installStatus != null) {
	                            print(installStatus.getDescription(), writer);
	                    }             
	                    writer.print(NLS.fmt("Kit {0} installed.", kit[0]));        
	            } catch (Exception ex) {	            	
	                    writer.print(NLS.fmt("An error occurred while installing the kit {0}. Details: {1}", kit[0], ex.getMessage()));
	                    ManagerActivator.log.error(NLS.fmt("[Kitman][Commands] An error occurred while installing the kit {0}", kit[0]), ex);
	            }
	            writer.println();
	    }

	}
  

    /**
     * Serves both uninstall (doUninstall true) and dependency analysis (false), and passes the
     * flag on to uninstallKit.
     */
    private void uninstallPerformed(String[] params, PrintStream writer, boolean doUninstall) throws Exception {
	    writer.println();
	    if(params == null || params.length == 0) {
	            writer.print(doUninstall? "No kit number selected for uninstall." : "No kit number selected for analysis.");
	            return;
	    }
	    if (doUninstall) {
	            writer.println("Uninstalling, please wait...");
	    }
	    // When both -a and -i appear, the last one wins; the default is to uninstall every bundle.
	    boolean all = true; //uninstall only the independent OSGi bundles if the option -i is found
	
	    Vector allKits = kitMan.listKits();
	    if (allKits == null || allKits.size() == 0){
	            writer.println("The location contains no valid kit installation scripts.");
	            return;
	    }
	
	    // Options are parsed only in uninstall mode, so for "dependencies" an argument such as
	    // "-i" goes on to convertToNumbers and is reported as an illegal parameter.
	    if (doUninstall) {
	    	if (params.length > 0) {
	    		for (int i = 0; i < params.length; i++) {
	    			if (params[i].toLowerCase().equals("-a")) {
	    				all = true;
	    				// Nulling an option makes convertToNumbers drop it silently; this changes
	    				// the caller's array.
	    				params[i] = null;
	    			} else if (params[i].toLowerCase().equals("-i")) {
	    				all = false;
	    				params[i] = null;
	    			} else if (params[i].startsWith("-")) {
	    	            writer.print("Unsupported option: ");
	    	            writer.println(params[i]);
	    	            params[i] = null;
	    	    	}
	    		} //for
	    	} //params.length > 0
	    } //doUninstall
	    
	    int[] kitsToUninstall = convertToNumbers(params, allKits, writer, null);
	    if (kitsToUninstall.length == 0){
	            writer.println();
	            writer.print(doUninstall? "Nothing selected for uninstall." : "Nothing selected for analysis.");
	            return;
	    }
	
	    String[] defKit = new String[]{"unknown", ""};
	    String[] kit = defKit;
	    for(int i = 0; i < kitsToUninstall.length; i++) {
	            try {
	                    kit = defKit; // error while loading the kit info
	                    kit = (String[]) allKits.elementAt(kitsToUninstall[i] - 1);
	                    DependencyList depList = kitMan.uninstallKit(kit[1], doUninstall);
	                    // A null list is reported as a kit that is not installed, and the loop
	                    // moves on to the next kit.
	                    if (depList == null) {
	                            writer.print(doUninstall ? NLS.fmt("Kit {0} is not installed. Nothing for uninstall.", kit[0]) 
	                            		: NLS.fmt("Kit {0} is not installed. Nothing for analysis.", kit[0]));
	                            continue;
	                    }
	                    if ( !doUninstall && (depList.getDescription() == null || depList.getDescription().trim().length() == 0) ) { 
	                            writer.println("No dependencies found.");
	                    } else {
	                            print(depList.getDescription(),writer);
	                    }
	                    if (doUninstall) { //we are really in uninstall mode
		                    // uninstallList is called here only when some bundles are not
		                    // independent; in that case -a passes every bundle and -i passes only
		                    // the independent ones.
		                    if (depList.getIndependentBundles().length != depList.getAllBundles().length) {
		                    	//some bundles are used from other bundles
		                    	if (all) {
		                            writer.println("The dependent bundles may not work after the uninstallation of the kit.");
		                            print(kitMan.uninstallList(depList.getAllBundles()) + "\r\n",writer); //additional new line	                    		
		                    	} else {
		                            writer.println("Only the independent bundles will be uninstalled.");		                    		
		                        	print(kitMan.uninstallList(depList.getIndependentBundles()) + "\r\n",writer); //additional new line	                    		
		                    	}
		                    }
		                    
		                    if (depList.getAllBundles().length == 0) {
		                    	writer.println("No bundles to uninstall.");
		                    }	                            
	                            
	                    	// The "uninstalled" message is printed in uninstall mode even when
	                    	// there were no bundles to uninstall.
	                    	writer.print(NLS.fmt("Kit {0} uninstalled.", kit[0]));
	                    }
	            } catch (Exception ex) {
	                writer.print(doUninstall ? NLS.fmt("An error occurred during uninstall of the kit {0}, Details: {1}.", kit[0], ex.getMessage())
	                			: NLS.fmt("An error occurred during analysis of the kit {0}, Details: {1}.", kit[0], ex.getMessage()));
	                ManagerActivator.log.error(NLS.fmt("[Kitman][Commands] An error occurred while uninstalling or analysis of the kit {0} ", kit[0]), ex);             
	            }
	            writer.println();
	    }
	  
	}


    /**
     * Returns 1-based positions in input order, with nulls, repair flags, out-of-range numbers and
     * unknown names removed. For example, with kits [A,B,C] the params {"2","-r","\"c\"","9"} give
     * {2,-1,3,-1} with two errors counted, so the result is {2,3}. Duplicates are kept, so a kit
     * named twice is processed twice.
     */
    private int[] convertToNumbers(String[] params, Vector listOfKits, PrintStream writer, boolean[] repairOption) {
	    int[] answer = new int[params.length]; 
	    int numOfErrors  = 0;
	    int numOfKits = listOfKits.size();
	
	    //check for invalid numbers and names
	    for(int i = 0; i < answer.length;i++) {    
	            // A null marks an option that the caller already consumed; it is counted only so
	            // that the compaction below drops it, and nothing is printed for it.
	            if (params[i] == null) { // option
	            	answer[i] = -1;
	                numOfErrors++;
	            } else if ((repairOption != null) && ("-r".equals(params[i]) || "-R".equals(params[i]))) { 
	            	//check for option
	            	repairOption[0] = true;
	            	answer[i] = -1;
	                numOfErrors++;    	
	            } else {
		            try {//try to convert to number
		                    answer[i] = Integer.parseInt(params[i]);
		                    // Numbers must fall between 1 and the kit count, matching the IDs that
		                    // list and info print.
		                    if (answer[i] < 1 || answer[i] > numOfKits) {
		                            writer.print(NLS.fmt("Illegal parameter: {0}. Ignoring it.", params[i]));
		                            numOfErrors++;
		                            answer[i] = -1; //invalid number                                              
		                    }
		            } catch (NumberFormatException nfe) { //not a number so...supposed to be a name
		                    answer[i] = -1;
		                    
		                    // Surrounding quotes are stripped only when the string is longer than
		                    // two characters and both ends are quotes; the stripped name is
		                    // written back into params.
		                    if (params[i] != null && params[i].length() > 2
		                    		&& params[i].charAt(0) == '"' 
								    && params[i].charAt(params[i].length() - 1) == '"') {  //the name should be quoted        
		                    	//remove the quotes
		                        params[i] = params[i].substring(1, params[i].length() - 1);
		                    }               
		
		                    for(int j = 0; j < numOfKits; j++) {
		                            // Names match the kit's display name without regard to case,
		                            // and the first match wins.
		                            if (params[i].equalsIgnoreCase(((String[]) listOfKits.elementAt(j))[0])) {
		                                    answer[i] = j + 1;
		                                    break;
		                            }
		                    }
		                    if (answer[i] == -1) {
		                            writer.print(NLS.fmt("Illegal parameter: {0}. Ignoring it.", params[i]));
		                            numOfErrors++;                                                          
		                    }
		            }
	            }
	    }
	    //remove invalid numbers
	    if (numOfErrors > 0) {
	            // The compacted length depends on every -1 having been counted in numOfErrors.
	            int[] newAnswer = new int[params.length - numOfErrors];
	            
	            int j = 0;
	            for (int i = 0; i < answer.length; i++) {
	                    if (answer[i] != -1) {
	                            newAnswer[j++] = answer[i];
	                    }
	            }         
	            answer = newAnswer;
	    }    
	    return answer;
	}
    
    /**
     * These values act as bit flags for the info filter, and each one is also compared exactly
     * against the kit's general status.
     */
    private static final int INSTALLED = 1;
    private static final int INSTALLED_WITH_ERRORS = 2;
    private static final int NOT_INSTALLED = 4;
    private static final int NOT_PRESENT = 32;
    private static final int BAD_SCRIPT = 16;    

    private void infoPerformed(String[] params, PrintStream writer) throws Exception {
    	boolean details = false;
    	int statusFilter = 0; // all by default
    	
	    Vector allKits = kitMan.listKits();
	    if (allKits == null || allKits.size() == 0){
	            writer.println("The location contains no valid kit installation scripts.");
	            return;
	    }
	    
	    if (params != null && params.length > 0) {    	
	    	for (int i = 0; i < params.length; i++) {
	    		// Each status flag ORs a bit into statusFilter, so "-i -e" gives 3 and shows only
	    		// kits whose status shares a bit with 3.
	    		if (params[i].toLowerCase().equals("-d")) {
	    				details = true;
	    				params[i] = null;
	    		} else if (params[i].toLowerCase().equals("-i")) {
	    				statusFilter |= INSTALLED;
	    				params[i] = null;		    				
	    		} else if (params[i].toLowerCase().equals("-e")) {
	    				statusFilter |= INSTALLED_WITH_ERRORS;
	    				params[i] = null;
	    		} else if (params[i].toLowerCase().equals("-n")) {
	    				statusFilter |= NOT_INSTALLED;
	    				params[i] = null;
	    		} else if (params[i].toLowerCase().equals("-b")) {
	    				statusFilter |= BAD_SCRIPT;
	    				params[i] = null;    				
	    		} else if (params[i].toLowerCase().equals("-p")) {
	    				statusFilter |= NOT_PRESENT;
	    				params[i] = null;    				
    	    	} else if (params[i].startsWith("-")) {
    	            writer.print(NLS.fmt("Unsupported option: {0}", params[i]));
    	            params[i] = null;
    	    	}	    		    		    			    				    			    			
	    	} //for
	    } // params.length
	    
    	// With no status flag given, all five bits are set and every status passes.
    	if (statusFilter == 0) {
    		statusFilter |= INSTALLED | INSTALLED_WITH_ERRORS | NOT_INSTALLED | BAD_SCRIPT | NOT_PRESENT;
    	}

	    // When no kit arguments remain, including when only flags were given, every kit is
	    // reported.
	    int[] kitsTogetInfoFor =  convertToNumbers(params, allKits, writer, null);
	    if (kitsTogetInfoFor.length == 0){
	    	//get the info for all kits in this case
	    	kitsTogetInfoFor = new int[allKits.size()];
	    	for(int j = 0; j < kitsTogetInfoFor.length; j++) {
	    		kitsTogetInfoFor[j] = j + 1;
	    	}
	    }
	    
	    String kitStats;
	    boolean atLeastOneKitListed = false;
	    
	    String[] defKit = new String[]{"unknown", ""};
	    String[] kit = defKit;
	    
	    writer.println(" ID  Kit Name                                State---------------------------------------------------------");
	    for(int i = 0; i < kitsTogetInfoFor.length; i++) {
	            try {
	                    kit = defKit; //error while loading the kit info
	                    kit = (String[]) allKits.elementAt(kitsTogetInfoFor[i] - 1);            
	                    KitStatus kitStatus = kitMan.analyseKit(kit[1]);       
	                    // A kit is listed only when its status ANDed with the filter is non-zero;
	                    // for example, status 4 with filter 3 gives 0, so the kit is skipped.
	                    if (kitStatus != null && (kitStatus.getGeneralStatus() & statusFilter) != 0) {
	                    	switch (kitStatus.getGeneralStatus()) {
		                            case INSTALLED: kitStats = "installed";
		                                            break;
		                            case INSTALLED_WITH_ERRORS: kitStats = "installed with errors";
		                            						    break;
		                            case NOT_INSTALLED: kitStats = "not installed";
		                                                break;
		                            case BAD_SCRIPT: kitStats = "bad script";
		                                             break;
		                            case NOT_PRESENT: kitStats = "not present";
		                                              break;
		                            // A status that is not exactly one of the five constants, such
		                            // as a combination of bits, is printed as "unknown".
		                            default: kitStats = "unknown";
		                     }			            
	                    	atLeastOneKitListed = true;
		                    String tmp = " " + kitsTogetInfoFor[i];
		                    writer.print(tmp);
		                    PCommandsUtils.printSpaces(writer, 4, tmp.length());
		                    writer.print(kit[0]);
		                    // Pads the name to 40 columns, which lines up with the State column in
		                    // the header.
		                    PCommandsUtils.printSpaces(writer, 40, kit[0].length());
		                    writer.println(kitStats);
		                    if (details) {
		                    	print(kitStatus.getDescription(), writer);
		                    }
	                    }
	            } catch (Exception ex) {
	            		writer.println(NLS.fmt("An error occurred while analysing the kit {0}. Details: {1}", kit[0], ex.getMessage()));
	                    ManagerActivator.log.error(NLS.fmt("[Kitman][Commands] An error occurred while analysing the kit {0}",kit[0]), ex);
	            }
	    }             
	    // This message also appears when every requested kit was filtered out or failed.
	    if (!atLeastOneKitListed) {
	    	writer.println("No kits.");
	    }
	    writer.println();
    }


    public String getGroupHelpMessage() {
            return "Holds the Kit Manager commands";
    }


    /**
     * Turns markup into console text. Each "<br>" becomes two spaces followed by CRLF, and any
     * remaining span from '<' to the next '>' is blanked, so the length never changes. For
     * example, "a<br>b<i>c</i>" becomes "a  \r\nb   c    ".
     */
    private void print(String mess, PrintStream writer) {
		char[] chars = new char[mess.length()];
		mess.getChars(0,mess.length(), chars, 0);
		int ind;
		// replace <br> with ' ', ' ', '\r', '\n'
		for (ind = mess.indexOf("<br>"); ind != -1; ind = mess.indexOf("<br>", ind+4)) {
			chars[ind] = ' ';
			chars[ind+1] = ' ';
			chars[ind+2] = '\r';
			chars[ind+3] = '\n';
		}
		// replace every thing between < > with ' '
		int i;
		int begin = -1;
		for (i=0; i<chars.length; i++) {
			// The most recent '<' seen becomes the start, so for "<a<b>" only "<b>" is blanked.
			begin = (chars[i] == '<')? i : begin;
			if (chars[i] == '>' && begin != -1) {
				for (int j=begin; j <= i; j++) {
					chars[j] = ' ';
					begin = -1;
				}
			}
		}
		writer.println(chars);
    }

}
