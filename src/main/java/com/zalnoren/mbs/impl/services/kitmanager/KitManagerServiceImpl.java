/*
 * Installs, analyses and uninstalls "kits", which are text scripts of bundle install commands read
 * from a script base given by the mbs.script.base system property. Kit names and script locations
 * come from an XML-like list, and each script's records are kept in two Hashtables that a
 * DataStore loads in the constructor and saves after changes. installKit and analyseKit share one
 * flow: resolve the script location, read it from disk or by URL, collect "#" header lines into a
 * four-slot block, then hand each command line to processInstallLine. processInstallLine either
 * installs bundles or only records their status in a HashObjIntS. While a script runs, the
 * mbs.bundles.base system property is temporarily set and then restored.
 */
package com.zalnoren.mbs.impl.services.kitmanager;

import com.zalnoren.mbs.framework.access.FrameworkAccess;
import com.zalnoren.mbs.services.kitmanager.DependencyList;
import com.zalnoren.mbs.services.kitmanager.EnvironmentMappings;
import com.zalnoren.mbs.services.kitmanager.InstallStatus;
import com.zalnoren.mbs.services.kitmanager.KitManagerService;
import com.zalnoren.mbs.services.kitmanager.KitStatus;
import com.zalnoren.util.hash.HashObjIntS;
import com.zalnoren.util.parser.ParserService;
import com.zalnoren.util.propertiesfile.NLS;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Filter;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.service.packageadmin.PackageAdmin;

/**
 * Kit Manager service implementation.
 */
class KitManagerServiceImpl implements KitManagerService {
    
    /**
     * Injected parser service; it may be cleared by unsetParserService, so install and startup
     * paths check it for null.
     */
    private ParserService ps;
    /**
     * Parser instance taken from ps on first need and reused; non-install script commands are
     * executed through it, and it is released on uninstall failure and in stopService.
     */
    private ParserService psInst;
    private FrameworkAccess fwAccess;
    private BundleContext bc;
    /**
     * Written into element 0 of a kit's bundle vector at the start of every installKit call.
     */
    public static String INSTALLATION_OK = "ok";
    /**
     * Compared against element 0 by createKitStatus to report INSTALLED_WITH_ERRORS.
     */
    public static String INSTALLATION_WITH_ERRORS = "errors";
    /**
     * Bit flags combined by getopts; OPT_FROM_FILE turns a bundle URL into a file path before
     * install.
     */
    static final int OPT_START = 1;
    static final int OPT_FROM_FILE = 2;
    static final int OPT_LAZY = 4;
    
    /**
     * Maps a relative script location to a Vector whose element 0 is an install status string and
     * whose later elements are bundle records; loaded from the data store in the constructor.
     */
    private Hashtable scripts = null;
    /**
     * Maps a script location to a Vector of the kit locations it installed through kitman.install
     * lines; uninstallKit walks it, and the constructor replaces this initial table with stored
     * data.
     */
    private Hashtable childrenScripts = new Hashtable(1);
    
    /**
     * Snapshot of system properties built once in the constructor, with comma-separated values
     * split into lists; checkFilter matches Bundle-Target filters against it.
     */
    private Dictionary parsedProperties;
    /**
     * Null when no PackageAdmin service was registered at construction, in which case uninstallKit
     * skips the package refresh.
     */
    private ServiceReference pAdminRef;
    private PackageAdmin pAdmin;
    private DataStore dataStore;
    
    /**
     * Needs the DataStore initialised with the bundle context before loadData, whose array
     * supplies the scripts table at index 0 and the children table at index 1.
     */
    public KitManagerServiceImpl(ParserService ps, FrameworkAccess fwAccess, BundleContext bc)
            throws IOException {
        this.ps = ps;
        this.fwAccess = fwAccess;
        this.bc = bc;
        this.dataStore = new DataStoreDB();
        this.pAdminRef = bc.getServiceReference(PackageAdmin.class.getName());
        if( pAdminRef != null ){
            this.pAdmin = (PackageAdmin)bc.getService(pAdminRef);
        }
        
        dataStore.init(bc);
        Hashtable[] data = dataStore.loadData();
        scripts = data[0];
        childrenScripts = data[1];
        initSystemProps();
    }

    /**
     * Copies every system property into parsedProperties, keeping non-strings and comma-free
     * strings as they are and splitting the rest; for example "a, b,,c" becomes the list [a, b,
     * c], because StringTokenizer drops empty tokens and each item is trimmed.
     */
    private void initSystemProps() {
        parsedProperties = new Hashtable();
        
        for(Iterator it = System.getProperties().entrySet().iterator();
            it.hasNext();)
        {
            Map.Entry entry = (Map.Entry)(it.next());
            Object propValue = entry.getValue();
            if(!(propValue instanceof String)){
                parsedProperties.put(entry.getKey(),
                                     propValue);
                continue;
            }
            String value = (String)propValue;
            if(value.indexOf(',')==-1){
                parsedProperties.put(entry.getKey(),
                                     value);
                continue;
            }
            StringTokenizer tokenizer = new StringTokenizer(value,
                                                            ",",
                                                            false);
            List valueItems = new ArrayList(3);
            while(tokenizer.hasMoreTokens()){
                valueItems.add(tokenizer.nextToken().trim());
            }
            parsedProperties.put(entry.getKey(),
                                 valueItems);
        }
        // OS and CPU alias lists are added only if no property of that name exists, and only when
        // EnvironmentMappings returns a value for the current os.name or os.arch.
        if(parsedProperties.get("os.aliases")==null){
            Object aliases
                = EnvironmentMappings.getOSAliases(System.getProperty("os.name"));
            if(aliases!=null){
                parsedProperties.put("os.aliases",
                                     aliases);
            }
        }
        if(parsedProperties.get("cpu.aliases")==null){
            Object aliases
                = EnvironmentMappings.getCPUAliases(System.getProperty("os.arch"));
            if(aliases!=null){
                parsedProperties.put("cpu.aliases",
                                     aliases);
            }
        }
    }
    
    /**
     * Reads the kit list named by mbs.kitlist.url, or "kits.txt" when that is unset or empty, and
     * parses it into String[]{name, script} entries. Any read or parse failure leaves an empty
     * vector, which is still passed to KitsDirsList.listDirs; errors there are only logged.
     */
    public Vector listKits()
            throws MalformedURLException, IOException {
        String extKitsXML = System.getProperty("mbs.kitlist.url");
        Vector result;
        try{
            String listOfDemos;
            if(extKitsXML!=null && extKitsXML.length()!=0){
                listOfDemos = readTextFile(extKitsXML);
            }
            else{
                extKitsXML = "kits.txt";
                listOfDemos = readTextFile(extKitsXML);
            }
            result = parseList(listOfDemos);
        }
        catch(Exception ex){
            result = new Vector(5);
        }
        try{
            KitsDirsList.listDirs(result);
        }
        catch(Exception ex){
            ManagerActivator.log.error("[Kitman] An error occurred while listing the kits", ex);
        }
        return result;
    }
    
    /**
     * Scans for each "<name>" tag and takes the text up to the next "</name>" and between the next
     * "<script>" and "</script>"; "<name>Demo</name><script>demo.txt</script>" yields {"Demo",
     * "demo.txt"}. Any exception, such as a missing closing tag, is logged and all entries are
     * dropped, returning an empty vector.
     */
    protected static Vector parseList(String list){
        
        try{
            Vector answer = new Vector(2);
            int indexOfNameTag = list.indexOf("<name>");
            while(indexOfNameTag!=-1){
                String name = list.substring(indexOfNameTag+6,
                                             list.indexOf("</name>",
                                                          indexOfNameTag));
                String script = list.substring(list.indexOf("<script>",
                                                           indexOfNameTag)+8,
                                             list.indexOf("</script>",
                                                          indexOfNameTag));
                answer.addElement(new String[]{name, script});
                // The next search starts one character after the current tag so the same tag is
                // not found again.
                indexOfNameTag = list.indexOf("<name>",
                                              indexOfNameTag+1);
            }
            return answer;
        }
        catch(Exception ex){
            ManagerActivator.log.error("[Kitman] Error while parsing the ", ex);
            return new Vector(1);
        }
        
    }
    
    /**
     * Returns the stored vector for a script, inserting an empty one when the key is absent, so
     * callers that must not create records check scriptExistsInArchive first.
     */
    private Vector getBundles(String key){
        Vector v = (Vector)scripts.get(key);
        if( v==null ){
            v = new Vector(5);
            scripts.put(key, v);
        }
        return v;
    }
    private boolean scriptExistsInArchive(String key){
        return scripts.containsKey(key);
    }
    /**
     * Runs a kit script and installs its bundles, returning the accumulated HTML message and any
     * postlet alias and group found in the header. With repairOption, comment and command lines
     * are also passed to KitsDirsList to build a repaired script, and finishRepair closes that
     * work. Errors are logged and rethrown as IOException.
     */
    public InstallStatus installKit(String relativeScriptLoc, 
                                    boolean repairOption) throws IOException {
        Vector bundles = getBundles(relativeScriptLoc);
        // Element 0 holds the status, so an existing record has it reset to ok while a new record
        // gets it appended ahead of any bundle entries.
        if( bundles.size()>0 ){
            bundles.setElementAt(INSTALLATION_OK, 0);
        }
        else{
            bundles.addElement(INSTALLATION_OK);
        }
        String oldBase = null;
        String scriptBase = null;
        String mess = "";
        String[] postletInfo = new String[2];
        try{
            // Fails before any system property is changed when no parser service is bound.
            if( ps==null )throw new IOException("[Kitman] ParserService not available");
            if( psInst==null )psInst = ps.getInstance();
            oldBase = System.getProperty("mbs.bundles.base");
            scriptBase = System.getProperty("mbs.script.base");
            // scriptBase is assigned before this check, and the error handler restores
            // mbs.bundles.base only when it is non-null, which is only after this point.
            if( scriptBase==null ){
                throw new IOException("Property mbs.script.base not set");
            }
            // A trailing separator is added so addScriptBasePrefix can append relative paths
            // directly; an empty base is left as it is.
            if( scriptBase.length()>0 && 
                scriptBase.charAt(scriptBase.length() - 1)!='/' &&
                scriptBase.charAt(scriptBase.length() - 1)!='\\' ){
                scriptBase += '/';
            }
            String newMbsBundlesBase = scriptBase;
            if( oldBase!=null ){
                newMbsBundlesBase = addScriptBasePrefix(scriptBase, oldBase);
            }
            setSystemProperty("mbs.bundles.base", newMbsBundlesBase);
            String installScriptLoc =
                addScriptBasePrefix(scriptBase, relativeScriptLoc);

            URL installURL;
            // The URL is built early both to validate the location and to serve as the fallback
            // source if the local file read fails.
            try{
                installURL = new URL(installScriptLoc);
                mess += NLS.fmt("Reading the install script from the location {0} <br>", installURL.toString());
            }
            catch(Exception ex){
                mess += NLS.fmt("Reading the install script from the location {0} <br>", installScriptLoc);
                throw new Exception(
                    NLS.fmt("The location of the install script is invalid. Details: {0}",
                            ex.getMessage()));
            }

            // a local ("file:" or plain path) script base is read from the
            // file system; anything else falls back to reading the URL
            String oldScriptBase = scriptBase;
            String scriptText;
            try{
                try{
                    // A base that has a scheme other than "file:" throws here on purpose, so
                    // control jumps to the catch block and the script is read through the URL
                    // instead of the file system.
                    if( scriptBase.indexOf(':')!=-1
                        && scriptBase.toLowerCase().indexOf("file:")!=0 ){
                        throw new Exception("not a real exception");
                    }
                    // The "file:" prefix is stripped so the base can be used as a plain path for
                    // the local read; it is restored afterwards so later bundle locations keep the
                    // URL form.
                    if( scriptBase.length()>0
                        && scriptBase.toLowerCase().startsWith("file:") ){
                        scriptBase = 
                            scriptBase.substring("file:".length());
                    }
                    scriptText =
                        readTextFile(KitsDirsList
                                     .readTextFileAsFile(addScriptBasePrefix(scriptBase,
                                                                             relativeScriptLoc),
                                                         relativeScriptLoc,
                                                         repairOption));
                    scriptBase = oldScriptBase;
                }
                catch(Throwable t){
                    // A failed local read ends any repair in progress as unsuccessful before
                    // falling back to the URL.
                    if( repairOption ){
                        KitsDirsList.finishRepair(relativeScriptLoc, false);
                    }
                    scriptBase = oldScriptBase;
                    scriptText = readTextFile(installURL);
                }
            }
            catch(FileNotFoundException fnf){
                throw new IOException("Kit not present");
            }
            
            // The block holds Bundle-Name, Vendor, Version and Target headers in slots 0 to 3 for
            // the next command line only; it is replaced after each non-comment line.
            String[] block = new String[4];
            StringTokenizer st = new StringTokenizer(scriptText,"\r\n");
            while( st.hasMoreTokens() ) {
                String line = st.nextToken();
                if( line != null && line.length() > 0 ) {
                    // Any line containing "#" is treated as a header or comment and is never
                    // executed; only the first matching key on a line is read because each branch
                    // continues.
                    if( line.indexOf('#')!=-1 ){
                        int pos = line.indexOf("#Bundle-Name:");
                        if( pos != -1 ){
                            block[0] = line.substring( pos + 13 ).trim();
                            continue;
                        }
                        else if( (pos = line.indexOf("#Bundle-Vendor:")) != -1 ){
                            block[1] = line.substring( pos + 15 ).trim();
                            continue;
                        }
                        else if( (pos = line.indexOf("#Bundle-Version:")) != -1 ){
                            block[2] = line.substring( pos + 16 ).trim();
                            continue;
                        }
                        else if( (pos = line.indexOf("#Bundle-Target:")) != -1 ){
                            block[3] = line.substring( pos + 15 ).trim();
                            continue;
                        }
                        else if( (pos = line.indexOf("#Postlet-Alias:")) != -1 ){
                            // Postlet headers are reported in the InstallStatus; in repair mode
                            // these and unrecognised comment lines are copied as they are, while
                            // Bundle-* headers are not copied here but passed on through the
                            // block.
                            postletInfo[0] = line.substring( pos + 15 ).trim();
                            if( repairOption ){
                                KitsDirsList.addLineToRepairedScript(relativeScriptLoc, line);
                            }
                            continue;
                        }
                        else if( (pos = line.indexOf("#Postlet-Group:")) != -1 ){
                            postletInfo[1] = line.substring( pos + 15 ).trim();
                            if( repairOption ){
                                KitsDirsList.addLineToRepairedScript(relativeScriptLoc, line);
                            }
                            continue;
                        }
                        else{
                            if( repairOption ){
                                KitsDirsList.addLineToRepairedScript(relativeScriptLoc, line);
                            }
                            continue;
                        }
                    }
                    else{
                        mess += processInstallLine(line,
                                                   block,
                                                   scriptBase, 
                                                   true, 
                                                   null, 
                                                   bundles,
                                                   relativeScriptLoc,
                                                   repairOption);
                        block = new String[4];
                    }
                }
            }
            // Restores the bundles base after a successful run; a null oldBase removes the
            // property because of setSystemProperty.
            setSystemProperty("mbs.bundles.base", oldBase);
        }
        catch(Throwable ex){
            ManagerActivator.log.error("[Kitman] An error occurred while installing a kit.", ex);
            if( scriptBase!=null ){
                setSystemProperty("mbs.bundles.base", oldBase);
            }
            if(ex instanceof IOException)throw (IOException)ex;
            throw new IOException(ex.getMessage());
        }
        
        InstallStatus instStatus =
            new InstallStatus(mess, postletInfo[0], postletInfo[1]);
        // The archive is saved only after the script ran without an exception reaching the handler
        // above.
        dataStore.saveData(scripts, childrenScripts);
        KitsDirsList.finishRepair(relativeScriptLoc, true);
        return instStatus;
    }
    
    /**
     * Finds the framework bundles recorded for a kit and, when doUninstall is set and every one of
     * them is independent of other bundles, uninstalls them. With doUninstall the kit record is
     * removed and saved; records of nested kits are walked with doUninstall false and removed from
     * the table. Returns null for a kit with no records.
     */
    public DependencyList uninstallKit(String relativeScriptLoc,
                                       boolean doUninstall) 
            throws IOException {
        if( ps!=null && psInst==null )psInst = ps.getInstance();
        Vector bundles = getBundles(relativeScriptLoc);
        // Unless the framework property already says lazy, mbs.update is switched to lazy for the
        // duration and set back to eager in the finally block, where a full PackageAdmin refresh
        // follows.
        boolean isEager = !"lazy".equalsIgnoreCase(bc.getProperty("mbs.update"));
        if(isEager ){
            System.getProperties().put("mbs.update", "lazy");
        }
        try{
            if( bundles==null || bundles.size()==0 ) return null;
            long[] ids = PackagesManager.getIDs(bundles, bc);
            DependencyList depList = PackagesManager.analysePackages(ids, bc);
            // Uninstalling happens only if the independent set equals the full set; otherwise the
            // returned list just reports the dependencies.
            if(   (depList.getIndependentBundles().length
                   ==depList.getAllBundles().length)
                && doUninstall){
                String listOfUninstBundles
                    = PackagesManager.uninstallAllBundles(depList.getIndependentBundles(), bc);
                depList = new DependencyList(listOfUninstBundles,
                                             depList.getIndependentBundles(),
                                             depList.getAllBundles());
            }
            if( doUninstall ){
                scripts.remove(relativeScriptLoc);
                dataStore.saveData(scripts, childrenScripts);
            }
            Vector cs = (Vector)childrenScripts.get(relativeScriptLoc);
            // Nested kits are analysed recursively with doUninstall false, so this call never
            // saves their removal itself; their records are removed from the in-memory table here.
            for(int i=0;cs!=null && i<cs.size(); i++){
                uninstallKit((String)cs.get(i),
                             false);
                scripts.remove(cs.get(i));
            }
            childrenScripts.remove(relativeScriptLoc);
            return depList;
        }
        catch(Exception ex){
            ManagerActivator.log.error("[Kitman] An error occurred while uninstalling a kit.", ex);
            if(psInst!=null){
                psInst.release();
                psInst = null;
            }
            if(ex instanceof IOException)throw (IOException)ex;
            throw new IOException(ex.getMessage());
        }
        finally{
            if(isEager ){
                System.getProperties().put("mbs.update", "eager");
                if( pAdmin!=null )pAdmin.refreshPackages(null);
            }
        }
    }
    /**
     * Reports a kit's status by re-reading its script and checking each bundle line against the
     * framework without installing anything. An unrecorded or empty kit skips the script entirely
     * and gets NOT_INSTALLED from createKitStatus. An invalid URL or unreadable script returns
     * BAD_SCRIPT, and a missing script returns NOT_PRESENT.
     */
    public KitStatus analyseKit(String relativeScriptLoc) 
             throws IOException {
        if( ManagerActivator.log.getDebug() ){
            ManagerActivator.log.debug(NLS.fmt("[Kitman] Scripts=", scripts), null);
        }
        Vector bundles = null;
        // Checked first because getBundles would insert an empty record for an unknown script; an
        // unknown kit gets a throwaway vector instead.
        if( scriptExistsInArchive(relativeScriptLoc) ){
            bundles = getBundles(relativeScriptLoc);
        }
        else{
            bundles = new Vector(1);
        }
        String oldBase = null;
        HashObjIntS bundlesStatus = new HashObjIntS(8);
        // A kit recorded but with an empty vector skips the script and falls through to
        // createKitStatus.
        if(   scriptExistsInArchive(relativeScriptLoc)
              && bundles!=null && bundles.size()>0 ){
            try{
                oldBase = System.getProperty("mbs.bundles.base");
                String scriptBase = System.getProperty("mbs.script.base");
                if( scriptBase==null ){
                    throw new IOException("Property mbs.script.base not set");
                }
                if( scriptBase.length()>0 && 
                    scriptBase.charAt(scriptBase.length() - 1)!='/' &&
                    scriptBase.charAt(scriptBase.length() - 1)!='\\' ){
                    scriptBase += '/';
                }
                String newMbsBundlesBase = scriptBase;
                if( oldBase!=null ){
                    newMbsBundlesBase = addScriptBasePrefix(scriptBase, oldBase);
                }
                setSystemProperty("mbs.bundles.base", newMbsBundlesBase);
                String installScriptLoc =
                    addScriptBasePrefix(scriptBase, relativeScriptLoc);
                URL installURL;
                try{
                    installURL = new URL(installScriptLoc);
                }
                catch(Exception ex){
                    return new KitStatus(KitStatus.BAD_SCRIPT, null);
                }
                
                // a local ("file:" or plain path) script base is read from the
                // file system; anything else falls back to reading the URL
                String scriptText;
                try{
                    String oldScriptBase = scriptBase;
                    try{
                        // Same control-flow throw as in installKit: a non-file scheme goes
                        // straight to the URL read in the catch block.
                        if( scriptBase.indexOf(':')!=-1
                            && scriptBase.toLowerCase().indexOf("file:")!=0 ){
                            throw new IOException("not a real exception");
                        }
                        if( scriptBase.length()>0
                            && scriptBase.toLowerCase().startsWith("file:") ){
                            scriptBase = 
                                scriptBase.substring("file:".length());
                        }
                        scriptText =
                            readTextFile(KitsDirsList
                                         .readTextFileAsFile(addScriptBasePrefix(scriptBase,
                                                                                 relativeScriptLoc),
                                                             relativeScriptLoc,
                                                             false));
                        scriptBase = oldScriptBase;
                    }
                    catch(Throwable t){
                        scriptBase = oldScriptBase;
                        scriptText = readTextFile(installURL);
                    }
                }
                catch(FileNotFoundException fnf){
                    return new KitStatus(KitStatus.NOT_PRESENT, null);
                }
                catch(IOException ioex){
                    return new KitStatus(KitStatus.BAD_SCRIPT, null);
                }
                
                String[] block = new String[4];
                StringTokenizer st = new StringTokenizer(scriptText,"\r\n");
                while( st.hasMoreTokens() ) {
                    String line = st.nextToken();
                    if( line != null && line.length() > 0 ) {
                        // Unlike installKit, one line may set several slots here; Bundle-Target is
                        // read only when the line has no Bundle-Version key.
                        if( line.indexOf('#')!=-1 ){
                            int pos = line.indexOf("#Bundle-Name:");
                            if( pos != -1 ) block[0] = line.substring( pos + 13 ).trim();
                            pos = line.indexOf("#Bundle-Vendor:");
                            if( pos != -1 ) block[1] = line.substring( pos + 15 ).trim();
                            pos = line.indexOf("#Bundle-Version:");
                            if( pos != -1 ) block[2] = line.substring( pos + 16 ).trim();
                            else if( (pos = line.indexOf("#Bundle-Target:")) != -1 ){
                                block[3] = line.substring( pos + 15 ).trim();
                            }
                        }
                        else{
                            // Called with doInstall false, so lines record their status in
                            // bundlesStatus and commands other than install and set are ignored.
                            processInstallLine(line,
                                               block, 
                                               scriptBase, 
                                               false, 
                                               bundlesStatus, 
                                               bundles, 
                                               relativeScriptLoc,
                                               false);
                            block = new String[4];
                        }
                    }
                }
            }catch(Exception ex){
                ManagerActivator.log.error("[Kitman] An error occurred while analysing a kit.", ex);
                if(ex instanceof IOException)throw (IOException)ex;
                throw new IOException(ex.getMessage());
            }finally{
                // Restores the bundles base even when the method returns early with BAD_SCRIPT or
                // NOT_PRESENT from inside the try block.
                setSystemProperty("mbs.bundles.base", oldBase);
            }
        }
        return createKitStatus(relativeScriptLoc, bundlesStatus);
    }
    /**
     * Parses an LDAP filter with the bundle context and returns true if it matches either the raw
     * system properties or the split snapshot; a filter with invalid syntax yields false, so the
     * guarded line is skipped.
     */
    boolean checkFilter(String filter){
        try {
            Filter f = bc.createFilter(filter);
            return f.match(System.getProperties())
                   || f.match(parsedProperties);
        } catch ( InvalidSyntaxException e ) {
        }
        return false;
    }
    /**
     * Handles one non-comment script line and returns an HTML message fragment. Install commands
     * (i, install, fw.i, fw.install, in any case) are resolved and either installed or, when
     * doInstall is false, entered in bundlesStatus. "set mbs.bundles.base=" lines update that
     * property. In install mode any other line is executed through psInst, and kitman.install
     * lines also merge the nested kit's bundle records.
     */
    protected String processInstallLine(String line,
                                        String[] block, 
                                        String scriptBase, 
                                        boolean doInstall, 
                                        HashObjIntS bundlesStatus,
                                        Vector bundles,
                                        String relativeScriptLoc,
                                        boolean repairOption){
        String mess = "";
        // Receives name, vendor and version reported by PackagesManager checks; in repair mode
        // these replace the script headers when filled.
        String[] newInfo = new String[]{null, null, null};
        
        String l = line.toLowerCase().trim();
        if( l.startsWith("i ") ||
            l.startsWith("install ") ||
            l.startsWith("fw.i ") ||
            l.startsWith("fw.install ") ){
            // newStr is the lowercased text after the command word, from which the option flags
            // before the first location are extracted.
            String newStr = l.substring(l.indexOf(' ')+1).trim();
            // A Bundle-Target header restricts the line to environments whose properties match its
            // filter; no header means the line always applies.
            if( block[3]==null || checkFilter(block[3]) ) {
                // With all three identity headers present, only the first location is used and the
                // bundle is matched by name, vendor and version; otherwise every location is
                // matched by location alone.
                if( block[0]!=null && block[1]!=null && block[2]!=null ){
                    String   bundleLoc = getLocationsFromInstallLine(line)[0];
                    // When the location begins newStr there are no options; otherwise the text
                    // before it, for example "-s" in "-s bundles/a.jar", is kept for getopts.
                    int indexFound = newStr.indexOf(bundleLoc);
                    newStr =
                        ( indexFound == 0 ) ?
                        "" :
                        newStr.substring(
                            0,
                            newStr.indexOf(bundleLoc.toLowerCase())).trim();
                    int opts = getopts(newStr);
                    // Only locations containing a path separator and no scheme are resolved
                    // against the script base; a bare file name is left for KitsDirsList.makeURL.
                    if( bundleLoc.indexOf('/') != -1 || bundleLoc.indexOf('\\') != -1 ){
                        if( bundleLoc.indexOf("://")==-1 ){
                            bundleLoc = addScriptBasePrefix(scriptBase, bundleLoc);
                        }
                    }
                    bundleLoc = KitsDirsList.makeURL(bundleLoc);
    
                    if( (opts & OPT_FROM_FILE) == OPT_FROM_FILE ){
                        try{
                            bundleLoc = new URL(bundleLoc).getFile();
                        }
                        catch(MalformedURLException e1){
                        }
                    }
                                        
                    // res 0 means no matching bundle is installed; in analyse mode 1 is reported
                    // as PRESENT and any other non-zero value as INSTALLED.
                    int res = PackagesManager.checkByNameVendorVersion(
                                                  block,
                                                  bundleLoc, 
                                                  bc, 
                                                  bundles,
                                                  newInfo);
                    if( res == 0 ){
                        if(doInstall){
                            mess += PackagesManager.
                                  installBundle(bundleLoc,
                                                line,
                                                opts,
                                                this.fwAccess,
                                                bc,
                                                bundles,
                                                newInfo);
                        }
                        else{
                            bundlesStatus.put(
                                getBundleName(bundleLoc),
                                KitStatus.NOT_INSTALLED);
                        }
                    }
                    else{
                        if( !doInstall ){
                            bundlesStatus.put(
                                getBundleName(bundleLoc),
                                (res == 1) ? KitStatus.PRESENT : KitStatus.INSTALLED);
                        }
                        mess += NLS.fmt("<br>Bundle {0}  matches a bundle already installed in the Framework. " +
                                        "<br>Bundle installation skipped.",
                                        PackagesManager.cleanLoc(bundleLoc));
                    }
                }
                else{
                    // locs holds the non-option arguments in order, padded with nulls, so the loop
                    // below stops at the first null.
                    String[] locs =
                        getLocationsFromInstallLine(
                            line);
                    int indexFound;
                    if( locs[0]!=null ){
                        indexFound = newStr.indexOf(locs[0]);
                        newStr =
                            ( indexFound == 0 ) ?
                            "" :
                            newStr.substring(
                                0,
                                newStr.indexOf(locs[0].toLowerCase())).trim();
                    }
                    else{
                        newStr = "";
                    }
                    int opts = getopts(newStr);
                    // Each listed location is handled independently with the same option flags
                    // taken from the text before the first location.
                    for(int i=0; i<locs.length && locs[i]!=null; i++){
                        String   bundleLoc = locs[i];
                        if( bundleLoc.indexOf('/') != -1 || bundleLoc.indexOf('\\') != -1 ){
                            if( bundleLoc.indexOf("://")==-1 ){
                                bundleLoc = addScriptBasePrefix(scriptBase, bundleLoc);
                            }
                        }
                        bundleLoc = KitsDirsList.makeURL(bundleLoc);
                        if( (opts & OPT_FROM_FILE) == OPT_FROM_FILE ){
                            try{
                                bundleLoc = new URL(bundleLoc).getFile();
                            }
                            catch(MalformedURLException e2){
                            }
                        }
                        if( !PackagesManager.checkByLocation(bundleLoc, bc, newInfo) ){
                            if(doInstall){
                                mess += PackagesManager.installBundle(bundleLoc,
                                                                      line,
                                                                      opts,
                                                                      this.fwAccess,
                                                                      bc,
                                                                      bundles,
                                                                      newInfo);
                            }
                            else{
                                bundlesStatus.put(getBundleName(bundleLoc),
                                                  KitStatus.NOT_INSTALLED);
                            }
                        }
                        else{
                            if( !doInstall ){
                                bundlesStatus.put(getBundleName(bundleLoc),
                                                  KitStatus.INSTALLED);
                            }
                            mess += NLS.fmt("<br>Bundle {0}  matches a bundle already installed in the Framework. " +
                                        "<br>Bundle installation skipped.",
                                        PackagesManager.cleanLoc(bundleLoc));
                        }
                    }
                }
            }
            else {
                if(ManagerActivator.log.getDebug()){
                    ManagerActivator.log.debug(NLS.fmt("No match for {0}", block[3]), null);
                }
                // A line excluded by its target filter contributes no message and, in repair mode,
                // is not passed to the repaired script.
                return "";
            }
            if( repairOption ){
                // If the framework checks supplied no identity data, the script's own headers are
                // recorded with the line instead.
                if(    newInfo[0]==null
                    && newInfo[1]==null
                    && newInfo[2]==null ){
                    newInfo = block;
                }
                KitsDirsList
                    .processInstallLine(relativeScriptLoc,
                                        line,
                                        newInfo[0],
                                        newInfo[1],
                                        newInfo[2]);
            }
        }
        else{
            // The "set" prefix is matched case-insensitively, and the new base is resolved against
            // the script base; the caller restores the original value when the script ends.
            if( l.startsWith("set mbs.bundles.base=") ){
                String lineBundlesBase =
                    line.substring("set mbs.bundles.base=".length()).trim();
                lineBundlesBase = addScriptBasePrefix(scriptBase, lineBundlesBase);
                setSystemProperty("mbs.bundles.base", lineBundlesBase);
                if( doInstall && repairOption ){
                    KitsDirsList.addLineToRepairedScript(relativeScriptLoc, line);
                }
            }
            else{
                if(doInstall){
                    // Here the line is only trimmed, so the kitman.install and kitman.i prefixes
                    // are matched case-sensitively.
                    l = line.trim();
                    String relLocInner = null;
                    String rli = null;
                    if( l.startsWith("kitman.install ") ){
                        rli = l.substring("kitman.install".length()).trim();
                    }
                    else if( l.startsWith("kitman.i ") ){
                        rli = l.substring("kitman.i".length()).trim();
                    }
                    if( rli != null ){
                        // The argument is resolved to a {name, script} pair, and index 1 gives the
                        // nested kit's script location for recording.
                        String[] info = getRelativeLocation(rli);
                        if( info!=null ) relLocInner = info[1];
                    }
                    // The command runs first, so the nested kit's records exist before they are
                    // copied below.
                    psInst.parseCommand(line);
                    if( relLocInner!=null ){
                        // the first element of a bundles vector is the install status
                        Vector innerBundles = (Vector)getBundles(relLocInner).clone();
                        for(int i=1; i<innerBundles.size(); i++){
                            bundles.add(innerBundles.get(i));
                        }
                        // Records the nested kit under this script so uninstallKit can visit it
                        // later.
                        Vector cs = (Vector)childrenScripts.get(relativeScriptLoc);
                        if( cs == null )cs = new Vector(1);
                        cs.add(relLocInner);
                        childrenScripts.put(relativeScriptLoc, cs);
                    }
                    if( repairOption ){
                        KitsDirsList.addLineToRepairedScript(relativeScriptLoc, line);
                    }
                }
            }
        }
        return mess;
    }
    /**
     * Resolves a kitman.install argument against listKits: a number is a 1-based index, so "2"
     * gives the second entry, and anything else, including an out-of-range number, is matched
     * case-insensitively against kit names after one leading and one trailing double quote are
     * removed. Returns null if the list cannot be read or nothing matches.
     */
    private String[] getRelativeLocation(String param){
        Vector allKits = null;
        try{
            allKits = listKits();
        }
        catch(IOException e){
            return null;
        }
        try{
            int num = Integer.parseInt(param);
            if( num>0 && num<=allKits.size() ){
                return(String[])allKits.get(num-1);
            }
        }
        catch(Exception e){  // number expected
        }
        if( param.length()>1 && param.charAt(0)=='\"' ){
            param = param.substring(1);
        }
        if( param.length()>1 && param.charAt(param.length()-1)=='\"' ){
            param = param.substring(0, param.length()-1);
        }
        for(int i=0; allKits!=null && i<allKits.size(); i++){
            String[] info = (String[])allKits.get(i);
            if( info.length>1 &&
                param.equalsIgnoreCase(info[0]) ){
                return info;
            }
        }
        return null;
    }
    /**
     * Opens the URL and reads it fully through readTextFile(InputStream).
     */
    protected static String readTextFile(URL url) throws IOException {
        if( url==null ){
            throw new IOException(
                    NLS.fmt("The location of the install script is invalid. Details:The URL {0}  is not accessible or doesn't exist.", 
                            url));
        }
        InputStream inputstream = url.openStream();
        return readTextFile(inputstream);
    }

    /**
     * Locations are resolved by getExecInputStream, so plain names are read relative to the exec
     * base.
     */
    protected static String readTextFile(String externalFileLoc) throws IOException {
        return readTextFile(getExecInputStream(externalFileLoc));
    }

    /**
     * Reads the whole stream into memory in 1024-byte chunks, closes it on success and on a read
     * error, and decodes the bytes with the platform default charset. A null stream is reported as
     * an invalid location.
     */
    protected static String readTextFile(InputStream inputstream) throws IOException {
        if(inputstream==null){
            throw new IOException(
                "The location of the install script is invalid. Details:The location is not accessible or doesn't exist.");
        }
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        int i;
        byte[] buffer = new byte[1024];
        try{
            do{
                i = inputstream.read(buffer);
                if(i != -1){
                    byteStream.write(buffer, 0, i);
                }
            }
            while(i != -1);
            inputstream.close();
        }
        catch(IOException ex){
           try{
              inputstream.close();  
           }
           catch(IOException e){
           }
           throw ex;
        }
        return new String(byteStream.toByteArray());
    }
    
    protected void setParserService(ParserService ps){
        this.ps = ps;
    }
    
    protected void unsetParserService(){
        this.ps = null;
    }
    
    protected String addScriptBasePrefix(String prefix, String locString)
            throws IllegalArgumentException {
        if(   locString == null
           || locString.length() == 0 ){
            return locString;
        }
        if( locString.indexOf(':')!=-1 ){
            return locString;
        }
        int indOfCleanLoc = 0, numOfLevelsBack = 0;
        StringBuffer loc = new StringBuffer(locString);
        int locLength = loc.length();
        for(int i=0; i<locLength; i++){
            if( loc.charAt(i)=='\\' )loc.setCharAt(i, '/');
        }
        // The first nine characters are cut by reversing, truncating and reversing back, so this
        // prefix never climbs the base.
        if( startsWith(loc, "../../../") ){
            loc.reverse();
            loc.setLength(locLength-9);
            loc.reverse();
            locLength = loc.length();
        }
        // Stops at the first character that is not the start of "./" or "../", so a name such as
        // ".hidden" is kept intact.
        while(indOfCleanLoc<locLength && loc.charAt(indOfCleanLoc)=='.' ){
            if(   indOfCleanLoc+1<locLength
               && loc.charAt(indOfCleanLoc)=='.'
               && loc.charAt(indOfCleanLoc+1)=='/' ){
                indOfCleanLoc+=2;
            }
            else if(    indOfCleanLoc+2<locLength
                     && loc.charAt(indOfCleanLoc)=='.'
                     && loc.charAt(indOfCleanLoc+1)=='.'
                     && loc.charAt(indOfCleanLoc+2)=='/' ){
                indOfCleanLoc+=3;
                numOfLevelsBack++;
            }
            else{
                break;
            }
        }
        if(indOfCleanLoc != 0){
            loc.reverse();
            loc.setLength(locLength - indOfCleanLoc);
            loc.reverse();
        }
        // The base is split after its first "//"; with no "//" the split happens after the first
        // character, and the two halves still join back into the whole base.
        String intPrefix = prefix.substring(prefix.indexOf("//")+2);
        if( numOfLevelsBack > 0 ){
            // Starts at the base's trailing slash and moves back one slash per level; with
            // "a/b/c/" and one level, the search from index 4 finds 3 and keeps "a/b/".
            int indOfSlash = intPrefix.length() - 1;
            for(;numOfLevelsBack>0; numOfLevelsBack--){
                int sl = intPrefix.lastIndexOf('/', indOfSlash - 1);
                if( sl == -1 ){
                    throw new IllegalArgumentException(
                       NLS.fmt("Illegal value of the mbs.script.base system property : not enough levels available to go back while parsing the location ",
                               locString));
                }
                indOfSlash = sl;
            }
            intPrefix = intPrefix.substring(0, indOfSlash + 1);
        }
        return prefix.substring(0, prefix.indexOf("//")+2)
               + intPrefix + loc.toString();
    }
    
    /**
     * Compares the buffer's first characters with start one by one, without building a String.
     */
    protected static final boolean startsWith(StringBuffer s, String start){
        int l = start.length();
        for(int i=0; i<l; i++){
            if( s.charAt(i)!=start.charAt(i) )return false;
        }
        return true;
    }
    
    /**
     * Uninstalls the given bundle ids directly and returns PackagesManager's description of the
     * result.
     */
    public String uninstallList(long[] ids) throws IOException {
        return PackagesManager.uninstallAllBundles(ids, bc);
    }
    
    /**
     * Takes the text from the last slash or backslash, separator included, so "file:/k/b/a.jar"
     * gives "/a.jar" and a name without separators is returned whole; any exception yields
     * "unknown".
     */
    private static final String getBundleName(String loc){
        try{
            int ind1 = loc.lastIndexOf('/');
            int ind2 = loc.lastIndexOf('\\');
            return loc
                   .substring((ind1>-1) ? ((ind1>ind2)?ind1:ind2):0);
        }
        catch(Exception ex){}
        return "unknown";
    }
    
    /**
     * Calls getBundles, so an unknown kit gains an empty record here; a kit with no records is
     * reported NOT_INSTALLED, and otherwise element 0 selects INSTALLED_WITH_ERRORS or INSTALLED.
     */
    private KitStatus createKitStatus(String relativeScriptLoc, HashObjIntS bundlesStatus){
        Vector bundlesArchive = getBundles(relativeScriptLoc);
        if( scriptExistsInArchive(relativeScriptLoc)
            && bundlesArchive!=null
            && bundlesArchive.size() > 0 ){
            int status;
            status = INSTALLATION_WITH_ERRORS.equals(bundlesArchive.elementAt(0)) ?
                    KitStatus.INSTALLED_WITH_ERRORS : KitStatus.INSTALLED;
            return new KitStatus(status, bundlesStatus);
        }
        return new KitStatus(KitStatus.NOT_INSTALLED, null);
    }
    
    /**
     * A null value removes the property, which is how a base that was unset before a script ran is
     * cleared again.
     */
    private static void setSystemProperty(String prop, String value){
        if( prop == null )return;
        Properties p = System.getProperties();
        if( value == null )p.remove(prop);
        else p.put(prop, value);
        System.setProperties(p);
    }
    
    /**
     * URLs with http, ftp or file schemes are opened directly; other locations are prefixed with
     * mbs.exec.base, defaulting to "../../pscripts/", so "kits.txt" becomes
     * "../../pscripts/kits.txt". A base that itself makes a URL is opened as one; otherwise a
     * FileInputStream is created by reflection.
     */
    private static InputStream getExecInputStream(String location)
        throws IOException {
        try{
            if( location.startsWith("http://") ||
                location.startsWith("ftp://") ||
                location.startsWith("file:/") ){
                return new URL(location).openStream();
            }
            String execBase = System.getProperty("mbs.exec.base",
                                                 "../../pscripts/");
            String fileLocation = location;
            if(execBase!=null){
                fileLocation = execBase + fileLocation;
            }
            // The prefixed location is tested again because mbs.exec.base may itself be a URL.
            if( fileLocation.startsWith("http://") ||
                fileLocation.startsWith("ftp://") ||
                fileLocation.startsWith("file:/") ){
                return new URL(fileLocation).openStream();
            }
            Class fisClass = Class.forName("java.io.FileInputStream");
            Class[] argTypes = new Class[]{String.class};
            Constructor fisConstructor =
                fisClass.getConstructor(argTypes);
            return (InputStream)fisConstructor.newInstance(new Object[]{fileLocation});
        }
        catch(IOException e){
            throw e;
        }
        catch(Throwable ex){
            throw new IOException(NLS.fmt("Could not read the list of kits. Details:{0}",
                                          ex));
        }
    }
    /**
     * Releases what the service holds: KitsDirsList state, the parser instance, the PackageAdmin
     * reference and the data store.
     */
    public void stopService(){
        KitsDirsList.destroy();
        if(psInst!=null){
            psInst.release();
            psInst = null;
        }
        if( pAdminRef != null ){
            bc.ungetService(pAdminRef);
        }
        if(dataStore!=null)dataStore.close();
    }
    /**
     * Returns the non-option arguments of a command line: the first word is skipped, and tokens
     * starting with '-' are skipped along with their trailing spaces. The array is sized by the
     * space count, so "install -s a.jar b.jar" gives {"a.jar", "b.jar", null}. A line without
     * spaces gives an empty array, and any exception also gives an empty array.
     */
    private static final String[] getLocationsFromInstallLine(String line){
        try{
            int length = line.length();
            int count = 0;
            for(int i=0;i<length; i++){
                if( line.charAt(i)==' ' )count++;
            }
            String[] answer = new String[count];
            if( line.indexOf(' ')==-1 ) return new String[0]; //there is no argument
            int pos = 0;
            int indexInAnswer = 0;
            while(line.charAt(pos)==' ') pos++;
            while(line.charAt(pos)!=' ') pos++;
            while(line.charAt(pos)==' ') pos++;
            while(pos<length){
                if( line.charAt(pos)=='-' ){
                    while(pos<length && line.charAt(pos)!=' ')pos++;
                    while(pos<length && line.charAt(pos)==' ')pos++;
                }
                else{
                    int beginFound = pos;
                    while(pos<length && line.charAt(pos)!=' ')pos++;
                    answer[indexInAnswer++] = line.substring(beginFound, pos);
                    while(pos<length && line.charAt(pos)==' ')pos++;
                }
            }
            return answer;
        }catch(Exception ex){
            return new String[0];
        }
    }
    /**
     * Sets flags from option text by substring search in either case: "-s" sets OPT_START, "-f"
     * OPT_FROM_FILE, and "-l" sets both OPT_LAZY and OPT_START, so "-s -f" gives 3 and "-l" gives
     * 5.
     */
    private int getopts(String paramString){
        int i = 0;
           if( paramString.indexOf("-s")!=-1 || paramString.indexOf("-S")!=-1 )
            i |= OPT_START;
        if( paramString.indexOf("-f")!=-1 || paramString.indexOf("-F")!=-1 ){
                i |= OPT_FROM_FILE;       
        }
        if(   paramString.indexOf("-l")!=-1 || paramString.indexOf("-L")!=-1 ){
            i |=   OPT_LAZY | OPT_START;
        }
        return i;
    }
    
    /**
     * Takes a new parser instance and runs "exec <script>", appending "&" unless the boolean
     * system property mbs.kitman.startup.nobkgrd is true; it fails with IOException when no parser
     * service is bound.
     */
    public void execStartupScript(String script) throws IOException {
        if( ps==null )throw new IOException("[Kitman] ParserService not available");
        psInst = ps.getInstance();
        psInst.parseCommand("exec "+script+
            ( Boolean.getBoolean("mbs.kitman.startup.nobkgrd") ? "" : "&" ) );
    }
}
