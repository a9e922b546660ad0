/*
 * Keeps one shared manager that turns a library file name and a location code into a cached class
 * container, and then into a class instance or resource URLs. Construction reads the settings from
 * XML or from a key map, then builds a local file provider and a remote provider whose class is
 * named in those settings. Each lookup first checks containerList under its own lock, builds a
 * container through RuntimeClassLoader on a miss, and stores it for later calls. refreshLibrary
 * rebuilds a cached entry and replaces it.
 */
package PrireDex.PeakPerformance.ClassLoader;

import PrireDex.PeakPerformance.ClassLoader.Exception.NotSupportTypeException;
import PrireDex.PeakPerformance.Utility.Logger.LogExecuter;
import PrireDex.PeakPerformance.Utility.StringHandler;
import PrireDex.PeakPerformance.Utility.Xml.XmlReader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URL;
import java.text.ParseException;
import java.util.Enumeration;
import java.util.HashMap;

import org.w3c.dom.Node;

public class RuntimeLibraryManager
{   
    /**
     * Location codes for p_location. The code is also appended to the file name to form the cache
     * key, so "lib.jar" at FILE is stored under "lib.jar0" and at DATABASE under "lib.jar1".
     */
    public static final short                   FILE                = 0;
    public static final short                   DATABASE            = 1;
    
    /**
     * Set by the first successful getInstance call. Both overloads fill and return this same
     * field.
     */
    private static RuntimeLibraryManager        runtimeLibraryManager = null;
    /**
     * Created in initialize and guarded by synchronizing on the map itself. Each get and put takes
     * the lock separately, so loading happens outside it.
     */
    private HashMap<String, ClassContainer>     containerList       = null;
    /**
     * When true, getInstance loads the class with Class.forName and ignores the file, location and
     * cache.
     */
    private boolean                             debug               = false;
    
    private IRuntimeCodeProvider                remoteCodeProvider  = null;
    private IRuntimeCodeProvider                localCodeProvider   = null;
    
    /**
     * Fully qualified class name of the remote provider, instantiated reflectively in initialize.
     */
    private String                              remoteCodeProviderType  = "";
    /**
     * Either empty or ending in File.separator, so FILE names can be appended to it directly.
     */
    private String                              defaultDirectory        = "";
    
    
    /**
     * Only the first call builds the manager, and later config arguments are ignored. If
     * construction throws, the field stays null and the next call tries again.
     */
    public static synchronized RuntimeLibraryManager getInstance(String p_config) throws Exception
    {
        
        if(runtimeLibraryManager == null)
        {
            runtimeLibraryManager = new RuntimeLibraryManager(p_config);
        }
        
        return runtimeLibraryManager;
    }
    
    /**
     * Shares the instance with the XML overload, so whichever overload runs first decides the
     * settings.
     */
    public static synchronized RuntimeLibraryManager getInstance(HashMap<String, String> p_loaderList) throws Exception
    {
        
        if(runtimeLibraryManager == null)
        {
            runtimeLibraryManager = new RuntimeLibraryManager(p_loaderList);
        }
        
        return runtimeLibraryManager;
    }
    
    /**
     * parse must run before initialize, because initialize reads remoteCodeProviderType.
     */
    private RuntimeLibraryManager(String p_config) throws Exception
    {
        this.parse(p_config);
        this.initialize();
    }
    
    private RuntimeLibraryManager(HashMap<String, String> p_loaderList) throws Exception
    {
        this.parse(p_loaderList);
        this.initialize();
    }
    
    private void parse(String p_config) throws ParseException
    {
        XmlReader l_reader  = new XmlReader(p_config);
        Node l_node         = null;
        Node l_snode        = null;
        String l_debug      = "";
        // The config element is looked up at /CustomConfig/ClassLoader/config, then
        // /ClassLoader/config, then /config. If none exists, every field keeps its default and
        // initialize receives an empty provider class name.
        l_node = l_reader.getNode("/CustomConfig");
        if (l_node != null)
            l_node = l_reader.getNode(l_node, "ClassLoader/config");
        else
        {
            l_node = l_reader.getNode("/ClassLoader");
            if (l_node == null)
                l_node = l_reader.getNode("/config");
            else
                l_node = l_reader.getNode(l_node, "config");
        }
        
        if(l_node != null)
        {
            // Case-sensitive here: only the exact text "true" turns debug on.
            l_debug = XmlReader.selectAttribute(l_node, "debug");
            if (l_debug != null && l_debug.equals("true"))
            {
                debug = true;
            }
            else
            {
                debug = false;
            }
            
            // A source element is required inside config; without it parsing fails with a
            // ParseException at offset 0.
            l_snode = l_reader.getNode(l_node, "source");
            if(l_snode == null)
            {
                throw new ParseException("source", 0);
            }
            remoteCodeProviderType = l_reader.getAttribute(l_snode, "type");


            l_snode = l_reader.getNode(l_node, "directory");
            if(l_snode != null)
            {
                defaultDirectory = l_reader.getAttribute(l_snode, "name");
                // A name such as "/opt/libs" becomes "/opt/libs/" on a system whose separator is
                // '/'.
                if(!defaultDirectory.endsWith(File.separator))
                    defaultDirectory = defaultDirectory + File.separatorChar;
            }else
                defaultDirectory = "";

        }
    }
    
    private void parse(HashMap<String, String> p_loaderList) throws ParseException
    {
        // Keys DEBUG, TYPE and DIRECTORY mirror the XML settings, but DEBUG is compared here
        // without regard to case.
        String l_debug = p_loaderList.get("DEBUG");
        if (l_debug != null && l_debug.equalsIgnoreCase("true"))
            debug = true;
        else
            debug = false;

        remoteCodeProviderType = p_loaderList.get("TYPE");
        defaultDirectory = p_loaderList.get("DIRECTORY");
        // A missing or empty DIRECTORY leaves no prefix, so FILE names are used as given.
        if (defaultDirectory == null || defaultDirectory.equals(""))
            defaultDirectory = "";
        else if (!defaultDirectory.endsWith(File.separator))
            defaultDirectory = defaultDirectory + File.separatorChar;
    }
    
    private void initialize() throws ClassNotFoundException, InstantiationException, IllegalAccessException
    {
        // The local provider is always the file-based one. Both providers are initialized with
        // null.
        localCodeProvider   = new FileCodeProvider();
        localCodeProvider.initialize(null);
        containerList       = new HashMap<String, ClassContainer>();
        // The named class needs an accessible no-argument constructor and must implement
        // IRuntimeCodeProvider, or a ClassCastException follows.
        remoteCodeProvider  = (IRuntimeCodeProvider)Class.forName(remoteCodeProviderType).newInstance();
        remoteCodeProvider.initialize(null);        
    }
    
    /**
     * Returns a new instance of p_className from the container cached for p_fileName and
     * p_location, loading that container on the first request. Returns null when no class is found
     * or when the no-argument construction fails.
     */
    public Object getInstance(String p_className, String p_fileName, ClassLoader p_classLoader, short p_location) throws FileNotFoundException, ClassNotFoundException, NotSupportTypeException
    {
        Object l_object = null;
        Class<?> l_class = null;
        if (debug)
            l_class = Class.forName(p_className);
        else
        {
            ClassContainer l_container = null;
            synchronized (containerList)
            {
                try
                {
                    // Exceptions from the map lookup are discarded, and the call then proceeds as
                    // a cache miss.
                    l_container = containerList.get(p_fileName + p_location);
                }
                catch (Exception e)
                {
                    
                }
            }
            
            if(l_container == null)
            {
                // The single space is the deployed time passed for a first load. Two threads that
                // miss together may both load, and the later put replaces the earlier one.
                l_container = loadContainer(p_className, p_fileName, p_classLoader, p_location, " ");
                if(l_container != null)
                {
                    synchronized (containerList)
                    {
                        containerList.put(p_fileName + p_location, l_container);
                    }
                    l_class = l_container.getClass(p_className);
                }
            }
            else
            {
                l_class = l_container.getClass(p_className);
            }
        }
        if(l_class != null)
        {
            try
            {
                // IllegalAccessException and InstantiationException are swallowed, so the caller
                // only sees a null result.
                l_object = l_class.newInstance();
            }
            catch (IllegalAccessException iae)
            {
            }
            catch (InstantiationException ie)
            {
            }
        }
        
        return l_object;
    }
    
    
    /**
     * Reloads the library for p_fileName and p_location and replaces the cached container. Callers
     * that already hold instances or classes from the old container keep them.
     */
    public void refreshLibrary(String p_className, String p_fileName, ClassLoader p_classLoader, short p_location) throws FileNotFoundException, ClassNotFoundException, NotSupportTypeException 
    {
        ClassContainer l_container = null;
        String l_deployedTime = "";
        
        synchronized(containerList)
        {
            try
            {
                l_container = containerList.get(p_fileName + p_location);
            }
            catch (Exception e)
            {
            }
        }
        
        if(l_container != null)
        {
            // The previous container's deployed time is handed to the new loader. A library not
            // yet cached gets the same single space as a first load.
            l_deployedTime = l_container.getDeployedTime();
            l_container = loadContainer(p_className, p_fileName, p_classLoader, p_location, l_deployedTime);
        }
        else
        {
            l_container = loadContainer(p_className, p_fileName, p_classLoader, p_location, " ");
        }
        
        // A null container leaves the existing cache entry untouched.
        if(l_container != null)
        {
            synchronized(containerList)
            {
                containerList.put(p_fileName + p_location, l_container);
            }
        }
    }

    /**
     * Builds a fresh RuntimeClassLoader for one library and returns the container it produces. The
     * result is not cached here; callers store it under fileName plus location.
     */
    private ClassContainer loadContainer(String p_className, String p_fileName, ClassLoader p_classLoader, short p_location, String p_deployedTime) 
                                            throws FileNotFoundException, NotSupportTypeException
    {
        ClassContainer l_container = null;
        RuntimeClassLoader l_loader = null;
       
        // FILE resolves the name against defaultDirectory and reads through the local provider.
        // DATABASE passes the name unchanged to the remote provider.
        if(p_location == FILE)
        {
            l_loader = new RuntimeClassLoader(p_className, defaultDirectory + p_fileName, localCodeProvider, p_deployedTime);
        }
        else if(p_location == DATABASE)
        {
            l_loader = new RuntimeClassLoader(p_className, p_fileName, remoteCodeProvider, p_deployedTime);
        }
        
        // The caller's class loader is attached before init runs, so it is in place while the
        // container is built.
        l_loader.setSubClassLoader(p_classLoader);
        l_loader.init();
        l_container = l_loader.getClassContainer();
        
        return l_container;
    }
    
    
    /**
     * Returns the URL of resourceName inside the library's container, loading and caching the
     * container on a miss. Lookup exceptions are logged and treated as a miss.
     */
    public URL findResource(String resourceName, String libraryFileName, ClassLoader subClassLoader, short location) 
            throws FileNotFoundException, NotSupportTypeException 
    {
        URL urlResult = null;
        ClassContainer classContainer = null;
        synchronized (containerList)
        {
            try
            {
                classContainer = containerList.get(libraryFileName + location);
            }
            catch (Exception e)
            {
                LogExecuter executer = LogExecuter.getInstance();
                executer.write(executer.getDefaultLoggerName(), "RuntimeLibraryManager\t findResource. Exception : " + StringHandler.getStackTrace(e), LogExecuter.ERROR);
            }
        }
        
        if(classContainer == null)
        {
            // On a miss, resourceName is what loadContainer receives as the class name for the new
            // loader.
            classContainer = loadContainer(resourceName, libraryFileName, subClassLoader, location, " ");
            if (classContainer != null)
            {
                synchronized (containerList)
                {
                    containerList.put(libraryFileName + location, classContainer);
                }
                urlResult = classContainer.findResource(resourceName);
            }
        }
        else
        {
            urlResult = classContainer.findResource(resourceName);
        }

        return urlResult;
    }

    /**
     * Reads the whole resource found by findResource into a byte array. Returns null when there is
     * no URL or any read error occurs (which is logged).
     */
    public byte[] findResourceByte(String resourceName, String libraryFileName, ClassLoader subClassLoader, short location) 
            throws FileNotFoundException, NotSupportTypeException
    {
        byte[] byteResult = null;

        URL urlResult = this.findResource(resourceName, libraryFileName, subClassLoader, location);

        if (urlResult != null)
        {
            InputStream urlStream = null;
            try
            {
                urlStream = urlResult.openStream();
                // A stream that reports zero bytes available leaves the result null rather than an
                // empty array.
                if (urlStream != null && urlStream.available() > 0)
                {
                    // Read to the end, as available() may be less than the whole resource.
                    byteResult = urlStream.readAllBytes();
                }
            }
            catch (Exception e)
            {
                LogExecuter executer = LogExecuter.getInstance();
                executer.write(executer.getDefaultLoggerName(), "RuntimeLibraryManager\t findResourceByte. Exception : " + StringHandler.getStackTrace(e), LogExecuter.ERROR);
            }
            finally
            {
                // The stream is closed whether or not reading succeeded, and failures while
                // closing are ignored.
                if (urlStream != null)
                {
                    try
                    {
                        urlStream.close();
                    }
                    catch (Exception exception)
                    {
                    }
                }
            }
        }
        return byteResult;
    }

    /**
     * Same cache-then-load path as findResource, but returns every match for resourceName as an
     * enumeration, or null when no container is produced.
     */
    public Enumeration<URL> findResources(String resourceName, String libraryFileName, ClassLoader subClassLoader, short location) 
            throws FileNotFoundException, NotSupportTypeException 
    {
        Enumeration<URL> urlEnumResult = null;
        ClassContainer classContainer = null;

        synchronized (containerList)
        {
            try
            {
                classContainer = containerList.get(libraryFileName + location);
            }
            catch (Exception e)
            {
                LogExecuter executer = LogExecuter.getInstance();
                executer.write(executer.getDefaultLoggerName(), "RuntimeLibraryManager\t findResources. Exception : " + StringHandler.getStackTrace(e), LogExecuter.ERROR);
            }
        }

        if(classContainer == null)
        {
            // As in findResource, resourceName is passed where loadContainer expects a class name.
            classContainer = loadContainer(resourceName, libraryFileName, subClassLoader, location, " ");
            if (classContainer != null)
            {
                synchronized (containerList)
                {
                    containerList.put(libraryFileName + location, classContainer);
                }
                urlEnumResult = classContainer.findResources(resourceName);
            }
        }
        else
        {
            urlEnumResult = classContainer.findResources(resourceName);
        }

        return urlEnumResult;
    }
}
