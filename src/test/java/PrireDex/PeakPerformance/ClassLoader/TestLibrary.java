package PrireDex.PeakPerformance.ClassLoader;

import static org.junit.Assert.assertEquals;

import PrireDex.PeakPerformance.Utility.Logger.LogExecuter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarOutputStream;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.tools.ToolProvider;

/**
 * Makes the tests' libraries at run time, so that no test class path holds them.
 */
class TestLibrary {

	static final String FILE_PROVIDER = "PrireDex.PeakPerformance.ClassLoader.FileCodeProvider";
	private static final Logger logger = Logger.getLogger(LogExecuter.getInstance().getDefaultLoggerName());

	/**
	 * Compiles one source into a new folder under p_dir and returns that folder.
	 */
	static File compile(File p_dir, String p_className, String p_source, String p_classPath) throws IOException {
		File l_out = Files.createTempDirectory(p_dir.toPath(), "classes").toFile();
		File l_source = new File(p_dir, p_className.substring(p_className.lastIndexOf('.') + 1) + ".java");
		Files.writeString(l_source.toPath(), p_source);
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", l_out.getPath(), "-cp", p_classPath, l_source.getPath()));
		return l_out;
	}

	/**
	 * Classes of lib.Greeter, whose toString gives p_text.
	 */
	static File greeter(File p_dir, String p_text) throws IOException {
		return compile(p_dir, "lib.Greeter", "package lib; public class Greeter { public String toString() { return \"" + p_text + "\"; } }", "");
	}

	/**
	 * Packs every file under p_classes, and a resource "res/hello.txt" holding p_resource when it
	 * is given, into a jar or a zip by the name's extension.
	 */
	static File pack(File p_archive, File p_classes, String p_resource) throws IOException {
		FileOutputStream l_file = new FileOutputStream(p_archive);
		try (ZipOutputStream l_out = p_archive.getName().endsWith(".jar") ? new JarOutputStream(l_file) : new ZipOutputStream(l_file);
				Stream<Path> l_paths = Files.walk(p_classes.toPath())) {
			for (Path l_path : (Iterable<Path>) l_paths.filter(Files::isRegularFile)::iterator) {
				l_out.putNextEntry(new ZipEntry(p_classes.toPath().relativize(l_path).toString().replace(File.separatorChar, '/')));
				l_out.write(Files.readAllBytes(l_path));
			}
			if (p_resource != null) {
				l_out.putNextEntry(new ZipEntry("res/hello.txt"));
				l_out.write(p_resource.getBytes(StandardCharsets.UTF_8));
			}
		}
		return p_archive;
	}

	/**
	 * Drops the process-wide manager, so that the next getInstance configures a new one.
	 */
	static void resetManager() throws Exception {
		Field l_field = RuntimeLibraryManager.class.getDeclaredField("runtimeLibraryManager");
		l_field.setAccessible(true);
		l_field.set(null, null);
	}

	/**
	 * Collects the messages written through LogExecuter from now on.
	 */
	static List<String> captureLog() {
		List<String> l_messages = new ArrayList<String>();
		logger.addHandler(new Handler() {
			public void publish(LogRecord p_record) {
				l_messages.add(p_record.getMessage());
			}

			public void flush() {
			}

			public void close() {
			}
		});
		return l_messages;
	}
}
