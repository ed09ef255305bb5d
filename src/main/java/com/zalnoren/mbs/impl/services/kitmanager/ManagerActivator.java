/*
 * Starts and stops the kit manager inside an OSGi framework. On start it fills in default system
 * properties and builds the kit service from the parser and framework-access services, if present.
 * It then registers the kit service, and registers itself as a service factory for the pluggable
 * commands. It follows parser services as they come and go, handing the current one to the kit
 * service. An optional startup script runs right away if the framework is already active;
 * otherwise it runs when the framework reports STARTED. Stop undoes these steps, keeping the
 * shared fields (kitService, parserServiceRef, fl_registered) consistent.
 */
package com.zalnoren.mbs.impl.services.kitmanager;

import com.zalnoren.mbs.framework.access.FrameworkAccess;
import com.zalnoren.mbs.services.kitmanager.KitManagerService;
import com.zalnoren.util.parser.ParserService;
import com.zalnoren.util.pcommands.PluggableCommands;
import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.ref.Log;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;
import java.util.Properties;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.FrameworkListener;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceFactory;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;

public class ManagerActivator implements BundleActivator, ServiceListener, FrameworkListener, ServiceFactory {
	
	/**
	 * Static and null until start builds it; stop closes it.
	 */
	static Log log;

	private BundleContext bc;
    private ServiceRegistration servReg;
    private KitManagerServiceImpl kitService;
    private ServiceReference parserServiceRef;
    private ServiceReference fwAccessRef;
    
    private ServiceRegistration kitManPluggableReg;
    private KitManagerPluggableCommands pluggServ;
    /**
     * True only while this object is a framework listener, so the listener is removed at most
     * once, whether by stop or by execStartupScript.
     */
    private boolean fl_registered = false;
    
    private String scriptName;

    /**
     * Read again on every start; static, so other code can reach it without an activator instance.
     */
    static boolean storeDBinDataRootDir;
    
    public void start(BundleContext bc) throws Exception{
       
        // Boolean.getBoolean is true only when the property exists and equals "true", ignoring
        // case.
        storeDBinDataRootDir = Boolean.getBoolean("mbs.kitman.storeDBinDataRootDir");
        
    	try{
            this.bc = bc;
            // These defaults go into the system properties before the kit service is built, so
            // they are in place when it is created.
            setScriptBase();
            setLocalScriptDirs();
            
            log = new Log(bc, false);
            log.setDebug(Boolean.getBoolean("mbs.kitman.debug"));
            log.setPrintOnConsole(Boolean.getBoolean("mbs.kitman.console"));

            // Either service may be missing here; the kit service then gets null, and a parser can
            // be supplied later through serviceChanged.
            parserServiceRef = bc.getServiceReference(ParserService.class.getName());
            ParserService ps = null;
            if (parserServiceRef != null) {
                ps = (ParserService)bc.getService(parserServiceRef);
            }
            
            fwAccessRef = bc.getServiceReference(FrameworkAccess.class.getName());
            FrameworkAccess fa = null;
            if(fwAccessRef != null) {
                fa = (FrameworkAccess)bc.getService(fwAccessRef);
            }            

            kitService = new KitManagerServiceImpl(ps, fa, bc);
            servReg = bc.registerService(KitManagerService.class.getName(), kitService, null);
            pluggServ = new KitManagerPluggableCommands(kitService);
            Hashtable props = new Hashtable(3, 1.0f);
            props.put("group", "kitman");
            props.put("description", "Holds the Kit Manager commands");
            // Registers this activator rather than pluggServ, so every lookup goes through
            // getService below.
            kitManPluggableReg = bc.registerService(PluggableCommands.class.getName(), this, props);
            try {
                // The filter looks like "(objectClass=com.zalnoren.util.parser.ParserService)", so
                // only parser registration events reach serviceChanged.
                bc.addServiceListener(this, "(objectClass=" + ParserService.class.getName() + ')');
            } catch (InvalidSyntaxException ise) {
                //the filter is constant
            }
       	}catch(Exception ex){
            // Any failure during setup is rethrown as a BundleException and keeps the original
            // cause.
            throw new BundleException(ex.getMessage(), ex);
        }

        scriptName = System.getProperty("mbs.kitman.startup", null);
    
        if (scriptName != null && !scriptName.equals("")) {
            //execute it no matter if there is a parser yet or not
            if (bc.getBundle(0).getState() == Bundle.ACTIVE) {
                execStartupScript();
            } else {
		//only when the framework is really started
		bc.addFrameworkListener(this);
		fl_registered = true;
	    }
        }
    }
    
    public void stop(BundleContext bc) throws BundleException{
    	  
        try {
            if(kitManPluggableReg != null) {
                kitManPluggableReg.unregister();
            }
            pluggServ = null;
            // removeServiceListener throws IllegalStateException once the context is no longer
            // valid, and stop ignores that case.
            try { /* Handle a possible IllegalStateException */
                bc.removeServiceListener(this);
            } catch (IllegalStateException ise) {
            }
            servReg.unregister();
            // Clears the parser before stopping the service, which matches the order used when a
            // parser goes away in serviceChanged.
            kitService.unsetParserService();
            kitService.stopService();
            if (parserServiceRef != null) {
                bc.ungetService(parserServiceRef);
            }
            parserServiceRef = null;
            if (fwAccessRef != null) {
                bc.ungetService(fwAccessRef);
            }
            kitService = null;
            log.close();
		    if (fl_registered) {
		    	bc.removeFrameworkListener(this);
		    }
		    fl_registered = false;
        } catch (Exception ex) {
            throw new BundleException(ex.getMessage(), ex);
        }
    }

    public void serviceChanged(ServiceEvent event) {
        switch (event.getType()) {
        case ServiceEvent.REGISTERED:
            ServiceReference servRef = event.getServiceReference();
            // Only the first parser seen is adopted. Others are ignored while one is held, and
            // after it unregisters the next REGISTERED event takes its place.
            if (parserServiceRef == null) {
                parserServiceRef = servRef;
                kitService.setParserService(
                    (ParserService)bc.getService(parserServiceRef));
            }
            break;
        case ServiceEvent.UNREGISTERING:
            servRef = event.getServiceReference();
            if (servRef.equals(parserServiceRef)) {
                kitService.unsetParserService();
                // Releases the service before dropping the reference, so the usage count taken in
                // start or on REGISTERED is balanced.
                bc.ungetService(parserServiceRef);
                parserServiceRef = null;
            }
        }
    }

    
    /**
     * This method makes an initial setting of the mbs.script.base property. The property 
     * is set only in the case that through the system properties no value for this property 
     * is provided.
     */
    private void setScriptBase() {
        String oldValue = System.getProperty("mbs.script.base");
        if (oldValue == null || oldValue.length() == 0) {
            Properties p = System.getProperties();
            String userDir = getServerBase();
            if (userDir != null && userDir.length() > 0) {
                try {
                    // An empty host with a file path gives a URL such as "file:/opt/" (no "//").
                    // An empty server base skips this step.
                    URL url = new URL("file", "", userDir);
                    p.put("mbs.script.base", url.toString());
                    System.setProperties(p);
                } catch (MalformedURLException ex) {}
            }
        }
    }
    
    /**
     * This method makes an initial setting of the mbs.kitlist.dirs property. The property 
     * is set only in the case that through the system properties no value for this property 
     * is provided.
     */
    private void setLocalScriptDirs() {
        String oldValue = System.getProperty("mbs.kitlist.dirs");
        if (oldValue == null || oldValue.length() == 0) {
            Properties p = System.getProperties();
            //set some demo locations
            p.put("mbs.kitlist.dirs","/bin/pscripts;/demo");
            System.setProperties(p);
        }
    }
    
    /**
     * This method tries to determine what is the server home directory.
     * @return {@code String} with the home directory for the server
     */
    static String getServerBase() {
        Properties p = System.getProperties();
        String userDir = (String) p.get("user.dir"); 
        try {
            if (userDir == null) {
                userDir = new File("").getAbsolutePath();
            }
        } catch (Throwable t) {}
        // Worked example: "/opt/mbs/bin/run/x/" loses its trailing slash, then three trailing
        // elements, giving "/opt/mbs", and gets "/" appended, so the result is "/opt/mbs/". With
        // "/a" every element is stripped and "" is returned.
        if (userDir != null && userDir.length() > 0) {
            userDir = userDir.trim();
            if (userDir.charAt(userDir.length() - 1) == '/' || userDir.charAt(userDir.length() - 1) == '\\') {
                userDir = userDir.substring(0, userDir.length() - 1);
            }
            try {
                //strip the last three elements of the user dir path
                int ind1 = -1, ind2 = -1;
                for (int i = 0; i < 3; i++) {
                   ind1 = userDir.lastIndexOf('/');
                   ind2 = userDir.lastIndexOf('\\');
                   // When neither separator is present the substring is the whole string, so no
                   // characters are removed.
                   userDir = userDir.substring(0, ind1 < 0 && ind2 < 0 ? userDir.length() :
                       (ind1 > ind2 ? ind1 : ind2)); 
                }
                // ind1 and ind2 come from the last pass. The separator found further to the right
                // in that pass decides whether "/" or "\\" is appended.
                if (ind1 >= 0 || ind2 >= 0) {
                    userDir += (ind1 > ind2 ? "/" : "\\");
                }
            } catch (Exception ex) {
                //just don't use it
            }
        }
        return userDir;
    }

    public void frameworkEvent(FrameworkEvent fe) {
    	// Other framework events, such as errors or refreshes, are ignored.
    	if(fe.getType() != FrameworkEvent.STARTED) {
    		return;
    	}
        execStartupScript();
    }
    
    private void execStartupScript() {
    	// The listener is removed first, so a later STARTED event cannot run the script a second
    	// time.
    	if (fl_registered) {
	    bc.removeFrameworkListener(this);
        }
        fl_registered = false;
	// kitService is null when start failed before creating it, or after stop.
	if (kitService == null) {
	    log.error("[Kitman] Kit Manager Not Started Properly!", new BundleException("No KitManager"));
	} else {
	    log.info(NLS.fmt("[Kitman] Starup Script is: {0}", scriptName));
            try {
                kitService.execStartupScript(scriptName);
            } catch (IOException e) {
                log.error("[Kitman] ParserService not available", e);
            }
        }
    }
    
    public Object getService(Bundle bundle, ServiceRegistration registration) {
        // Returns null for any other registration. While kitManPluggableReg is still unassigned
        // the check lets the call through.
        if(registration != kitManPluggableReg && kitManPluggableReg != null) {
            return null;
        }
        // Rebuilt on demand after stop has cleared it. Every requesting bundle gets the same
        // instance.
        if (pluggServ == null) {
            pluggServ = new KitManagerPluggableCommands(kitService);
        }
        return pluggServ;
    }

    /**
     * Nothing is released, because the single shared instance stays in use for other callers.
     */
    public void ungetService(Bundle bundle, ServiceRegistration registration, Object service) {
        //ignore 
    }

}
