package PrireDex.PeakPerformance.ClassLoader;

import PrireDex.PeakPerformance.Utility.Assembly.ByteClassLoader;

import java.net.URL;
import java.util.Enumeration;

/**
 * Holds the class loader of one loaded library together with the deployment time it was loaded at.
 */
public class ClassContainer {

	private ClassLoader clsLoader = null;
	private String deployedTime = "";
	
	public void setClassLoader(ClassLoader p_clsLoader) {
		clsLoader = p_clsLoader;
	}

	/**
	 * Returns null instead of throwing when no loader has been set.
	 */
	public Class getClass(String p_className) throws ClassNotFoundException {
		if ( clsLoader != null )
			return clsLoader.loadClass(p_className);
		return null;
	}

	/**
	 * 라이브러리 내 리소스에 대한 URL 정보를 반환. ByteClassLoader가 아니면 null을 반환한다.
	 */
	protected URL findResource(String resourceName) {
		// Resource lookup works only through a ByteClassLoader; any other loader type yields null.
		if ( clsLoader instanceof ByteClassLoader )
			return ((ByteClassLoader)clsLoader).findResource(resourceName);
		return null;
	}

	/**
	 * 라이브러리 내 리소스들에 대한 URL 정보를 반환. ByteClassLoader가 아니면 null을 반환한다.
	 */
	protected Enumeration<URL> findResources(String resourceName) {
		if ( clsLoader instanceof ByteClassLoader )
			return ((ByteClassLoader)clsLoader).findResources(resourceName);
		return null;
	}
	
	public String getDeployedTime() {
		return deployedTime;
	}
	
	public void setDeployedTime( String p_deployedTime ) {
		deployedTime = p_deployedTime;
	}	
}
