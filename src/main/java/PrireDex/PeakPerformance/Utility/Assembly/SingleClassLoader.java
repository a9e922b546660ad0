package PrireDex.PeakPerformance.Utility.Assembly;

/**
 * Loads the one class of a .class file.
 */
public class SingleClassLoader extends ByteClassLoader {

	public SingleClassLoader(String p_className, byte[] p_code) {
		addEntry(p_className.replace('.', '/') + ".class", p_code);
	}
}
