package PrireDex.PeakPerformance.Utility.Assembly;

import java.io.IOException;

/**
 * Loads every class and resource of a zip file.
 */
public class ZipClassLoader extends ByteClassLoader {

	public ZipClassLoader(byte[] p_zip) throws IOException {
		addArchive(p_zip);
	}
}
