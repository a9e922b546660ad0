/*
 * Contract for sources of class binaries and their deployment timestamp strings.
 */
package PrireDex.PeakPerformance.ClassLoader;

public interface IRuntimeCodeProvider {
	void initialize(String p_config);
	byte[] getBinaryCode(String p_fileName,String p_deployedTime);
	String getDeployedTime(String p_fileName);
}
