/*
 * Tests OracleCodeProvider and MSSqlCodeProvider against an H2 in-memory database. Each test
 * rebuilds the schema, stores the same jar as the active greeter.jar ("Y") and the inactive
 * off.jar ("N"), and then loads lib.Greeter through the manager or queries a provider directly.
 * Resetting the manager lets each test choose its own provider type, and failures are checked
 * through the captured log messages.
 */
package PrireDex.PeakPerformance.ClassLoader;

import static PrireDex.PeakPerformance.ClassLoader.TestLibrary.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The database providers against the in-memory H2 database that the test das2.properties names.
 */
public class DatabaseTest {

	/**
	 * Milliseconds stored as last_update_dtts in every history row; the tests compare deployed
	 * times with this value as text.
	 */
	private static final long DEPLOYED = 1700000000000L;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private Connection connection;
	private List<String> log;

	@Before
	public void setUp() throws Exception {
		resetManager();
		log = captureLog();
		// An H2 in-memory database lasts only while a connection to it is open, so this connection
		// keeps the tables available to the providers.
		connection = DriverManager.getConnection("jdbc:h2:mem:library", "sa", "");
		try (Statement l_statement = connection.createStatement()) {
			// Removes the tables an earlier test left in the same in-memory database, so the
			// schema can be created again.
			l_statement.execute("drop all objects");
			String l_schema = new String(getClass().getResourceAsStream("/schema.sql").readAllBytes(), StandardCharsets.UTF_8);
			// execute runs one statement at a time, so the schema is split on semicolons, and
			// blank pieces, such as the one after the last semicolon, are skipped.
			for (String l_sql : l_schema.split(";"))
				if (!l_sql.isBlank())
					l_statement.execute(l_sql);
		}
		File l_jar = pack(folder.newFile("greeter.jar"), TestLibrary.greeter(folder.getRoot(), "db"), null);
		store(1, "greeter.jar", Files.readAllBytes(l_jar.toPath()), "Y");
		store(2, "off.jar", Files.readAllBytes(l_jar.toPath()), "N");
	}

	private void store(int p_rawid, String p_fileName, byte[] p_code, String p_useYn) throws Exception {
		// The master row names the file, and the history row holds the code, its active flag and
		// its deployed time, linked to the master row by rawid.
		try (PreparedStatement l_master = connection.prepareStatement("insert into filelibrary_mst_pp (rawid, file_name) values (?, ?)");
				PreparedStatement l_history = connection.prepareStatement("insert into filelibrary_hst_pp (filelibrary_rawid, binary_code, code_type, use_yn, last_update_dtts) values (?, ?, 'JAR', ?, ?)")) {
			l_master.setInt(1, p_rawid);
			l_master.setString(2, p_fileName);
			l_master.execute();
			l_history.setInt(1, p_rawid);
			l_history.setBytes(2, p_code);
			l_history.setString(3, p_useYn);
			l_history.setTimestamp(4, new Timestamp(DEPLOYED));
			l_history.execute();
		}
	}

	private Object loadThrough(String p_provider) throws Exception {
		HashMap<String, String> l_config = new HashMap<String, String>();
		l_config.put("TYPE", "PrireDex.PeakPerformance.ClassLoader." + p_provider);
		return RuntimeLibraryManager.getInstance(l_config).getInstance("lib.Greeter", "greeter.jar", getClass().getClassLoader(), RuntimeLibraryManager.DATABASE);
	}

	@Test
	public void oracleProviderLoadsJar() throws Exception {
		assertEquals("db", loadThrough("OracleCodeProvider").toString());
	}

	@Test
	public void msSqlProviderLoadsJar() throws Exception {
		assertEquals("db", loadThrough("MSSqlCodeProvider").toString());
	}

	@Test
	public void providersGiveOnlyNewerActiveCode() {
		for (IRuntimeCodeProvider l_provider : new IRuntimeCodeProvider[] { new OracleCodeProvider(), new MSSqlCodeProvider() }) {
			l_provider.initialize(null);
			assertEquals(DEPLOYED + "", l_provider.getDeployedTime("greeter.jar"));
			assertEquals("", l_provider.getDeployedTime("none.jar"));
			// getBinaryCode is expected to return code only when the stored time is newer than the
			// given one: one second earlier gives bytes, the same time gives null, and an inactive
			// file gives null even with "" as the time.
			assertNotNull(l_provider.getBinaryCode("greeter.jar", (DEPLOYED - 1000) + ""));
			assertNull(l_provider.getBinaryCode("greeter.jar", DEPLOYED + ""));
			assertNull(l_provider.getBinaryCode("off.jar", ""));
		}
	}

	@Test
	public void failedQueryIsLoggedAndGivesNull() throws Exception {
		try (Statement l_statement = connection.createStatement()) {
			l_statement.execute("drop table filelibrary_hst_pp");
		}
		assertNull(loadThrough("OracleCodeProvider"));
		// Log messages are expected to start with the provider class and the method name,
		// separated by a tab.
		assertTrue(log.get(0).startsWith("OracleCodeProvider\tgetBinaryCode"));
		for (IRuntimeCodeProvider l_provider : new IRuntimeCodeProvider[] { new OracleCodeProvider(), new MSSqlCodeProvider() }) {
			l_provider.initialize(null);
			// Clearing the log first makes log.get(0) this provider's own message.
			log.clear();
			assertEquals("", l_provider.getDeployedTime("greeter.jar"));
			assertTrue(log.get(0).contains("getDeployedTime"));
		}
	}
}
