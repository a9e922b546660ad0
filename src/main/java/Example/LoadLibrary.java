package Example;

import PrireDex.PeakPerformance.ClassLoader.RuntimeLibraryManager;

import java.util.HashMap;

/**
 * Loads a class from a library and prints a new instance of it.
 * Arguments: provider class, directory, library file name, class name, FILE or DATABASE.
 */
public class LoadLibrary {

	public static void main(String[] p_args) throws Exception {
		HashMap<String, String> l_config = new HashMap<String, String>();
		l_config.put("DEBUG", "false");
		l_config.put("TYPE", p_args[0]);
		l_config.put("DIRECTORY", p_args[1]);

		RuntimeLibraryManager l_manager = RuntimeLibraryManager.getInstance(l_config);
		short l_location = "DATABASE".equals(p_args[4]) ? RuntimeLibraryManager.DATABASE : RuntimeLibraryManager.FILE;
		System.out.println(l_manager.getInstance(p_args[3], p_args[2], LoadLibrary.class.getClassLoader(), l_location));
	}
}
