package PrireDex.PeakPerformance.Utility.Assembly;

import java.io.IOException;

/**
 * Loads every class and resource of a jar file.
 */
public class JarClassLoader extends ByteClassLoader {

	public JarClassLoader(byte[] p_jar) throws IOException {
		addArchive(p_jar);
	}
}
