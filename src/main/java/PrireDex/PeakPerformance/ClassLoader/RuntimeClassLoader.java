/*
 * Loads the code for one named class from a binary supplied by an IRuntimeCodeProvider and wraps
 * the resulting loader in a ClassContainer. The constructor only records the names, the provider
 * and a baseline deployed time. init creates the inner RuntimeClassLoaderImpl, which asks the
 * provider for a binary newer than that baseline and picks a loader by file extension. A .class
 * binary gets its container built inline, while jar and zip containers are built by TLoadContainer
 * on a separate thread whose context class loader is the new loader, with init waiting on it. init
 * must run before getClassContainer, and the container stays null when nothing newer is found.
 */
package PrireDex.PeakPerformance.ClassLoader;

import PrireDex.PeakPerformance.ClassLoader.Exception.NotSupportTypeException;
import PrireDex.PeakPerformance.Utility.Assembly.ByteClassLoader;
import PrireDex.PeakPerformance.Utility.Assembly.JarClassLoader;
import PrireDex.PeakPerformance.Utility.Assembly.SingleClassLoader;
import PrireDex.PeakPerformance.Utility.Assembly.ZipClassLoader;
import PrireDex.PeakPerformance.Utility.Logger.LogExecuter;
import PrireDex.PeakPerformance.Utility.StringHandler;
import PrireDex.PeakPerformance.Utility.Thread.ThreadStart;

import java.io.FileNotFoundException;

public class RuntimeClassLoader {

	/**
	 * These are the code types returned by parseCodeType; NOTSUPPORT covers missing or unknown
	 * extensions.
	 */
	private static final short CLASSTYPE = 0;
	private static final short ZIPTYPE = 1;
	private static final short JARTYPE = 2;
	private static final short NOTSUPPORT = -1;
	
	private RuntimeClassLoaderImpl loader = null;

	private final String fileName; 
	private String className;
	/**
	 * Starts as the caller's baseline and is replaced with the provider's time once a newer binary
	 * is loaded.
	 */
	private String deployedTime;
	private ByteClassLoader classLoader = null;
	private IRuntimeCodeProvider codeProvider = null;
	private ClassLoader subClassLoader = null;
	private static LogExecuter logger = LogExecuter.getInstance();
	
	private static void writeLog(String p_sourceName, String p_functionName, String p_message, int p_mode) {
		String msg = p_sourceName + "\t" + p_functionName + "\t" + p_message;
	    logger.write(logger.getDefaultLoggerName(), msg, LogExecuter.ERROR);
	}
		
	public RuntimeClassLoader(String p_className, String p_fileName, IRuntimeCodeProvider p_codeProvider, String p_deployedTime ) {
		this.className = p_className;
		this.fileName = p_fileName;
		this.codeProvider = p_codeProvider;
		this.deployedTime = p_deployedTime;
	}

	public void init() throws FileNotFoundException, NotSupportTypeException {
		this.loader = new RuntimeClassLoaderImpl();
		this.loader.init(this.codeProvider, this.subClassLoader);
	}
	
	/**
	 * Must be called before init, since init passes this loader on to the implementation.
	 */
	public void setSubClassLoader( ClassLoader p_classLoader ) {
		this.subClassLoader = p_classLoader; 
	}
	
	/**
	 * Throws NullPointerException if init has not run, because loader is created there.
	 */
	public ClassContainer getClassContainer() {
		return this.loader.getClassContainer();
	}
		
	public class RuntimeClassLoaderImpl {

		private ClassContainer classContainer = null;
		
		/**
		 * Maps the text after the last dot, ignoring case: "lib.JAR" gives JARTYPE and "Foo.class"
		 * gives CLASSTYPE, while ".jar" (dot at index 0), "Foo." (empty extension) or "Foo.txt"
		 * give NOTSUPPORT.
		 */
		private short parseCodeType(String p_fileName)  {
			short l_codeType = NOTSUPPORT;
			String l_ext = null;
			
			if ( p_fileName == null || p_fileName.equals("") )
				return NOTSUPPORT;
			
			int l_idx = p_fileName.lastIndexOf('.');
			
			if ( l_idx > 0 && l_idx < p_fileName.length() ) {
				l_ext = p_fileName.substring(l_idx+1);
				
				if ( l_ext.equalsIgnoreCase("JAR") )
					l_codeType = JARTYPE;
				else if ( l_ext.equalsIgnoreCase("ZIP") )
					l_codeType = ZIPTYPE;
				else if ( l_ext.equalsIgnoreCase("CLASS") )
					l_codeType = CLASSTYPE;
			}			
			return l_codeType;
		}
		
		private void init(IRuntimeCodeProvider p_codeProvider, ClassLoader p_subClassLoader) throws FileNotFoundException, NotSupportTypeException {
			try {
				byte[] l_binaryCode ;
				short l_codeType;
				boolean l_neededThreadJob = false;
				
				// we only support jar, zip and class with one class typed.
				if ( p_codeProvider != null ) {
					// Each provider here returns null unless its copy is newer than deployedTime,
					// so a repeated init with the updated time loads nothing.
					l_binaryCode = p_codeProvider.getBinaryCode(fileName, deployedTime);
					l_codeType = parseCodeType(fileName);
				} else 
					return;
				
				if ( l_binaryCode != null ) {
					switch ( l_codeType ) {
											
						case CLASSTYPE : 
							classLoader = new SingleClassLoader(className, l_binaryCode);
							classContainer = new ClassContainer();
							classContainer.setClassLoader(classLoader);

							// The time is read back from the provider so the container records the
							// deployed version just loaded.
							deployedTime = p_codeProvider.getDeployedTime(fileName);
							classContainer.setDeployedTime(deployedTime);
							break;							
						case JARTYPE : 
							classLoader = new JarClassLoader(l_binaryCode);
							deployedTime = p_codeProvider.getDeployedTime(fileName);
							l_neededThreadJob = true;
							break;						
						case ZIPTYPE : 
							classLoader = new ZipClassLoader(l_binaryCode);
							deployedTime = p_codeProvider.getDeployedTime(fileName);
							l_neededThreadJob = true;
							break;
					default :
						writeLog("RuntimeClassLoaderImpl", "init", "Not supported file type. The requested file name is " + fileName, LogExecuter.ERROR);
						break;
					}
				
					if (subClassLoader != null) {
						classLoader.addSubClassLoader(p_subClassLoader);
					}
					
					/*
					 * load container(Thread)
					 * */
					if ( l_neededThreadJob ) { 
						Thread t = new Thread(new ThreadStart(this, "TLoadContainer"));
						t.setName("RuntimeClassLoader : " + "TLoadContainer");
												
						// TLoadContainer takes its loader from the current thread's context class
						// loader, so it is set here before start.
						t.setContextClassLoader(classLoader);
						t.start();
						// join makes init wait until the thread finishes, so the container is in
						// place when init returns.
						t.join();						
					}
				} else {
					// Reached when the provider has no binary newer than deployedTime or could not
					// read it.
					writeLog("RuntimeClassLoaderImpl", "init", "Can't find the new file or the new deployed file. The requested file name is " + fileName, LogExecuter.ERROR);
				}
				
			} catch (Exception e) {
				writeLog("RuntimeClassLoaderImpl", "init", StringHandler.getStackTrace(e), LogExecuter.ERROR);
			}
		}
		
		private ClassContainer getClassContainer() {
			return this.classContainer;
		}
				
		public void TLoadContainer() {
			try {
				this.classContainer = new ClassContainer();
				this.classContainer.setClassLoader(Thread.currentThread().getContextClassLoader());
				// Uses the deployedTime that init already replaced with the provider's time.
				this.classContainer.setDeployedTime(deployedTime);
			} catch (Exception e) {
				writeLog("RuntimeClassLoaderImpl", "TLoadContainer", StringHandler.getStackTrace(e), LogExecuter.ERROR);
			}
		}
	}
}
