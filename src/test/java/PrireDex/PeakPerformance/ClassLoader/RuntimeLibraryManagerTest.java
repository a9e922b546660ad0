/*
 * Tests RuntimeLibraryManager with the file provider in a temporary folder. The cases cover map
 * and XML configuration, loading lib.Greeter from a .class, jar or zip file, debug mode, refresh
 * by deployed time, resources inside archives, the caller's loader resolving dependencies, and
 * logged failures. setUp drops the process-wide manager so each test builds its own, and libraries
 * are compiled at run time so none of them is on the test class path.
 */
package PrireDex.PeakPerformance.ClassLoader;

import static PrireDex.PeakPerformance.ClassLoader.TestLibrary.*;
import static org.junit.Assert.*;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RuntimeLibraryManagerTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private File dir;
	private ClassLoader caller = getClass().getClassLoader();
	private List<String> log;

	@Before
	public void setUp() throws Exception {
		resetManager();
		dir = folder.getRoot();
		log = captureLog();
	}

	/**
	 * The DEBUG text is passed exactly as given, so both "false" and "TRUE" reach the manager.
	 */
	private RuntimeLibraryManager mapManager(String p_debug) throws Exception {
		HashMap<String, String> l_config = new HashMap<String, String>();
		l_config.put("DEBUG", p_debug);
		l_config.put("TYPE", FILE_PROVIDER);
		l_config.put("DIRECTORY", dir.getPath());
		return RuntimeLibraryManager.getInstance(l_config);
	}

	/**
	 * Writes the configuration, wrapped in the prefix and suffix, to config.xml and builds the
	 * manager from that file's path.
	 */
	private RuntimeLibraryManager xmlManager(String p_prefix, String p_config, String p_suffix) throws Exception {
		File l_file = new File(dir, "config.xml");
		Files.writeString(l_file.toPath(), p_prefix + p_config + p_suffix);
		return RuntimeLibraryManager.getInstance(l_file.getPath());
	}

	private String config(String p_debug) {
		return "<config debug=\"" + p_debug + "\"><source type=\"" + FILE_PROVIDER + "\"/><directory name=\"" + dir + "\"/></config>";
	}

	private Object greeter(RuntimeLibraryManager p_manager, String p_fileName) throws Exception {
		return p_manager.getInstance("lib.Greeter", p_fileName, caller, RuntimeLibraryManager.FILE);
	}

	@Test
	public void xmlConfigInEachLayout() throws Exception {
		pack(new File(dir, "greeter.jar"), TestLibrary.greeter(dir, "v1"), null);
		// The same config element must work inside CustomConfig and ClassLoader, inside
		// ClassLoader alone, or with no wrapper. Each layout resets the manager so that
		// getInstance reads the new file.
		String[][] l_layouts = { { "<CustomConfig><ClassLoader>", "</ClassLoader></CustomConfig>" }, { "<ClassLoader>", "</ClassLoader>" }, { "", "" } };
		for (String[] l_layout : l_layouts) {
			resetManager();
			assertEquals("v1", greeter(xmlManager(l_layout[0], config("false"), l_layout[1]), "greeter.jar").toString());
		}
	}

	@Test(expected = ParseException.class)
	public void xmlConfigWithoutSourceIsParseException() throws Exception {
		xmlManager("", "<config><directory name=\"" + dir + "\"/></config>", "");
	}

	@Test
	public void mapConfigLoadsClassFile() throws Exception {
		// The class file is copied flat into the folder, outside its lib package path, and
		// lib.Greeter must still load from it.
		Files.copy(new File(TestLibrary.greeter(dir, "v1"), "lib/Greeter.class").toPath(), new File(dir, "Greeter.class").toPath());
		Object l_object = greeter(mapManager("false"), "Greeter.class");
		assertEquals("v1", l_object.toString());
		// The class must come from a new loader, not from the caller's loader.
		assertNotSame(caller, l_object.getClass().getClassLoader());
	}

	@Test
	public void loadsJar() throws Exception {
		pack(new File(dir, "greeter.jar"), TestLibrary.greeter(dir, "jar"), null);
		assertEquals("jar", greeter(mapManager("false"), "greeter.jar").toString());
	}

	@Test
	public void loadsZip() throws Exception {
		pack(new File(dir, "greeter.zip"), TestLibrary.greeter(dir, "zip"), null);
		assertEquals("zip", greeter(mapManager("false"), "greeter.zip").toString());
	}

	@Test
	public void debugTakesClassFromClasspath() throws Exception {
		String l_className = getClass().getName();
		// With debug on, the class comes from the caller's class path even though none.jar does
		// not exist; both "TRUE" and "true" turn debug on.
		assertSame(getClass(), mapManager("TRUE").getInstance(l_className, "none.jar", caller, RuntimeLibraryManager.FILE).getClass());
		resetManager();
		assertSame(getClass(), xmlManager("", config("true"), "").getInstance(l_className, "none.jar", caller, RuntimeLibraryManager.FILE).getClass());
	}

	@Test
	public void refreshReplacesOnlyWithNewerDeployment() throws Exception {
		RuntimeLibraryManager l_manager = mapManager("false");
		File l_jar = pack(new File(dir, "greeter.jar"), TestLibrary.greeter(dir, "v1"), null);
		// Fixing the last-modified time fixes the deployed time, because the file provider reports
		// that time in milliseconds.
		l_jar.setLastModified(1700000000000L);
		assertEquals("v1", greeter(l_manager, "greeter.jar").toString());

		// The jar is repacked with the same time, so refreshLibrary must keep v1; only the later
		// time set below brings in v2.
		pack(l_jar, TestLibrary.greeter(dir, "v2"), null);
		l_jar.setLastModified(1700000000000L);
		l_manager.refreshLibrary("lib.Greeter", "greeter.jar", caller, RuntimeLibraryManager.FILE);
		assertEquals("v1", greeter(l_manager, "greeter.jar").toString());

		l_jar.setLastModified(1700000100000L);
		l_manager.refreshLibrary("lib.Greeter", "greeter.jar", caller, RuntimeLibraryManager.FILE);
		assertEquals("v2", greeter(l_manager, "greeter.jar").toString());
	}

	@Test
	public void readsResourcesPackedInJarAndZip() throws Exception {
		RuntimeLibraryManager l_manager = mapManager("false");
		for (String l_name : new String[] { "res.jar", "res.zip" }) {
			pack(new File(dir, l_name), TestLibrary.greeter(dir, "v1"), "hello " + l_name);
			// Each archive holds res/hello.txt only once, so findResources gives exactly one URL,
			// and a name that is not in the archive gives null.
			assertNotNull(l_manager.findResource("res/hello.txt", l_name, caller, RuntimeLibraryManager.FILE));
			assertEquals("hello " + l_name, new String(l_manager.findResourceByte("res/hello.txt", l_name, caller, RuntimeLibraryManager.FILE), StandardCharsets.UTF_8));
			assertEquals(1, Collections.list(l_manager.findResources("res/hello.txt", l_name, caller, RuntimeLibraryManager.FILE)).size());
			assertNull(l_manager.findResource("res/none.txt", l_name, caller, RuntimeLibraryManager.FILE));
		}
	}

	@Test
	public void callerLoaderBacksLibrary() throws Exception {
		File l_dep = compile(dir, "dep.Dep", "package dep; public class Dep { public static String name() { return \"dep\"; } }", "");
		File l_user = compile(dir, "lib.User", "package lib; public class User { public String toString() { return dep.Dep.name(); } }", l_dep.getPath());
		// The jar must not contain dep.Dep, so lib.User can only resolve it through the caller's
		// URLClassLoader, which points at the dep classes.
		new File(l_user, "dep/Dep.class").delete();
		pack(new File(dir, "user.jar"), l_user, null);
		try (URLClassLoader l_caller = new URLClassLoader(new URL[] { l_dep.toURI().toURL() })) {
			assertEquals("dep", mapManager("false").getInstance("lib.User", "user.jar", l_caller, RuntimeLibraryManager.FILE).toString());
		}
	}

	@Test
	public void failuresAreLoggedAndGiveNull() throws Exception {
		RuntimeLibraryManager l_manager = mapManager("false");
		Files.writeString(new File(dir, "greeter.txt").toPath(), "text");
		// A .txt file is refused with "Not supported file type" and a missing jar gives "Can't
		// find the new file"; both calls return null.
		assertNull(greeter(l_manager, "greeter.txt"));
		assertTrue(log.get(0).contains("Not supported file type"));
		log.clear();
		assertNull(greeter(l_manager, "none.jar"));
		assertTrue(log.get(0).contains("Can't find the new file"));
	}

	@Test
	public void classLoaderTakesOnlyNewerCode() throws Exception {
		FileCodeProvider l_provider = new FileCodeProvider();
		// Here the provider receives file paths directly; getDeployedTime gives the last-modified
		// milliseconds as text, or "" when the file is missing.
		l_provider.initialize(null);
		File l_class = new File(TestLibrary.greeter(dir, "v1"), "lib/Greeter.class");
		l_class.setLastModified(1700000000000L);
		assertEquals("1700000000000", l_provider.getDeployedTime(l_class.getPath()));
		assertEquals("", l_provider.getDeployedTime(new File(dir, "none.class").getPath()));

		// The last argument is the deployed time already held. A time 1000 ms older than the file
		// loads the class, an equal time leaves no container, and null loads the class.
		RuntimeClassLoader l_loader = new RuntimeClassLoader("lib.Greeter", l_class.getPath(), l_provider, "1699999999000");
		l_loader.init();
		assertEquals("1700000000000", l_loader.getClassContainer().getDeployedTime());
		assertEquals("v1", l_loader.getClassContainer().getClass("lib.Greeter").getDeclaredConstructor().newInstance().toString());

		l_loader = new RuntimeClassLoader("lib.Greeter", l_class.getPath(), l_provider, "1700000000000");
		l_loader.init();
		assertNull(l_loader.getClassContainer());

		l_loader = new RuntimeClassLoader("lib.Greeter", l_class.getPath(), l_provider, null);
		l_loader.init();
		assertEquals("1700000000000", l_loader.getClassContainer().getDeployedTime());
	}
}
