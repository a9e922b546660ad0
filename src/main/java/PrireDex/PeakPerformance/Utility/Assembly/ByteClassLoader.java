package PrireDex.PeakPerformance.Utility.Assembly;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * A class loader for code held as bytes: classes and resources by their entry name, e.g.
 * "a/b/C.class". A class that neither the parent nor the bytes hold is looked up in the sub
 * class loaders.
 */
public class ByteClassLoader extends ClassLoader {

	private final HashMap<String, byte[]> entryList = new HashMap<String, byte[]>();
	private final ArrayList<ClassLoader> subClassLoaderList = new ArrayList<ClassLoader>();

	// Opens a resource URL from the bytes held here.
	private final URLStreamHandler handler = new URLStreamHandler() {
		@Override
		protected URLConnection openConnection(URL p_url) {
			return new URLConnection(p_url) {
				@Override
				public void connect() {
				}

				@Override
				public InputStream getInputStream() throws IOException {
					byte[] l_bytes = entryList.get(getURL().getPath().substring(1));
					if (l_bytes == null)
						throw new IOException("No such resource : " + getURL());
					return new ByteArrayInputStream(l_bytes);
				}
			};
		}
	};

	protected void addEntry(String p_name, byte[] p_bytes) {
		entryList.put(p_name, p_bytes);
	}

	/**
	 * Adds every file entry of a jar or zip archive.
	 */
	protected void addArchive(byte[] p_archive) throws IOException {
		try (ZipInputStream l_in = new ZipInputStream(new ByteArrayInputStream(p_archive))) {
			ZipEntry l_entry;
			while ((l_entry = l_in.getNextEntry()) != null) {
				if (!l_entry.isDirectory())
					addEntry(l_entry.getName(), l_in.readAllBytes());
			}
		}
	}

	public void addSubClassLoader(ClassLoader p_classLoader) {
		subClassLoaderList.add(p_classLoader);
	}

	@Override
	protected Class<?> findClass(String p_className) throws ClassNotFoundException {
		byte[] l_code = entryList.get(p_className.replace('.', '/') + ".class");
		if (l_code != null)
			return defineClass(p_className, l_code, 0, l_code.length);

		for (ClassLoader l_loader : subClassLoaderList) {
			try {
				return l_loader.loadClass(p_className);
			} catch (ClassNotFoundException e) {
				// try the next one
			}
		}
		throw new ClassNotFoundException(p_className);
	}

	/**
	 * Returns null when the bytes hold no such resource.
	 */
	@Override
	public URL findResource(String p_name) {
		if (!entryList.containsKey(p_name))
			return null;
		try {
			return new URL("bytes", "", -1, "/" + p_name, handler);
		} catch (MalformedURLException e) {
			return null;
		}
	}

	@Override
	public Enumeration<URL> findResources(String p_name) {
		URL l_url = findResource(p_name);
		if (l_url == null)
			return Collections.emptyEnumeration();
		return Collections.enumeration(Collections.singletonList(l_url));
	}
}
