/*
 * Exercises a file-backed cache for JDBC query results against an in-memory H2 table t, whose two
 * rows are rebuilt before every test. Each test queries through the cache, changes the table and
 * queries again: unchanged rows show the answer came from a cache file, and changed rows show the
 * database was hit. Expected file paths are rebuilt here with the md5 helper, so the tests fix the
 * on-disk scheme of base folder, cob-date folder, topic prefix and digest.
 */
package nili.jdbc.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class JdbcCacheTest {

	private static final String SQL = "SELECT id, name FROM t ORDER BY id";
	private static final List<String> ORIGINAL = List.of("1:a", "2:b");
	private static final List<String> CHANGED = List.of("1:changed", "2:changed");
	/**
	 * A second cache root, used only by tests that choose their own folder.
	 */
	private static final String BASE_DIR = Paths.get("target", "cache-test").toString();

	private Connection conn;

	/**
	 * Runs once per class, so files left by a previous run cannot serve stale rows; within a run,
	 * each test uses its own cob date or topic to keep cache files apart.
	 */
	@BeforeClass
	public static void dropCachesOfEarlierRuns() throws IOException {
		delete(Paths.get(SQLCacheFactory.BASE_DIR));
		delete(Paths.get(BASE_DIR));
	}

	@Before
	public void openDatabase() throws SQLException {
		// A named in-memory H2 database lives only while a connection is open, so closing it in
		// closeDatabase drops table t and the next test can create it again.
		conn = DriverManager.getConnection("jdbc:h2:mem:jobs");
		update("CREATE TABLE t(id INT, name VARCHAR(20))");
		update("INSERT INTO t VALUES (1, 'a'), (2, 'b')");
	}

	@After
	public void closeDatabase() throws SQLException {
		conn.close();
	}

	@Test
	public void plainQueryIsSavedThenLoadedFromFile() throws Exception {
		assertEquals(ORIGINAL, rows(DBReflectUtils.doQuery("plain", conn.createStatement(), SQL, "20261201")));
		Path file = Paths.get(SQLCacheFactory.BASE_DIR, "20261201", "plain-" + md5(SQL));
		assertTrue(Files.isRegularFile(file));
		assertEquals(SQL, Files.readString(Paths.get(file + ".txt")));
		// After this update, only a cached read can still return ORIGINAL.
		update("UPDATE t SET name = 'changed'");
		assertEquals(ORIGINAL, rows(DBReflectUtils.doQuery("plain", conn.createStatement(), SQL, "20261201")));
		// A failing query must surface its SQLException rather than be hidden by the cache.
		assertThrows(SQLException.class, () -> DBReflectUtils.doQuery("plain", conn.createStatement(), "SELECT missing FROM t", "20261201"));
	}

	@Test
	public void preparedQueryIsKeyedBySqlAndParameterHash() throws Exception {
		String sql = "SELECT id, name FROM t WHERE id >= ? ORDER BY id";
		PreparedStatement ps = conn.prepareStatement(sql);
		ps.setInt(1, 1);
		// Parameter hash 1 is appended as " -- 1" before hashing; hash 2 below yields a new key,
		// so that query reaches the database and sees the changed row.
		assertEquals(ORIGINAL, rows(DBReflectUtils.doQuery("prepared", ps, sql, 1, "20261202")));
		update("UPDATE t SET name = 'changed'");
		assertEquals(ORIGINAL, rows(DBReflectUtils.doQuery("prepared", ps, sql, 1, "20261202")));
		ps.setInt(1, 2);
		assertEquals(List.of("2:changed"), rows(DBReflectUtils.doQuery("prepared", ps, sql, 2, "20261202")));
		assertTrue(Files.isRegularFile(Paths.get(SQLCacheFactory.BASE_DIR, "20261202", "prepared-" + md5(sql + " -- 2"))));
	}

	@Test
	public void nullParameterHashFallsBackToTheStatement() throws Exception {
		PreparedStatement ps = conn.prepareStatement(SQL);
		// A null parameter hash disables caching, so the second call reads CHANGED.
		assertEquals(ORIGINAL, rows(DBReflectUtils.doQuery("fallback", ps, SQL, null, "20261203")));
		update("UPDATE t SET name = 'changed'");
		assertEquals(CHANGED, rows(DBReflectUtils.doQuery("fallback", ps, SQL, null, "20261203")));
	}

	@Test
	public void eachCobDateKeepsItsOwnCacheAndNoDateSharesCommon() throws Exception {
		assertEquals(ORIGINAL, rows(DBReflectUtils.doQuery("dates", conn.createStatement(), SQL, "20261204")));
		// Null and empty cob dates both map to the common folder, so the empty-date call below
		// returns the ORIGINAL rows cached here.
		assertEquals(ORIGINAL, rows(DBReflectUtils.doQuery("dates", conn.createStatement(), SQL, null)));
		update("UPDATE t SET name = 'changed'");
		assertEquals(CHANGED, rows(DBReflectUtils.doQuery("dates", conn.createStatement(), SQL, "20261205")));
		assertEquals(ORIGINAL, rows(DBReflectUtils.doQuery("dates", conn.createStatement(), SQL, "")));
		assertTrue(Files.isRegularFile(Paths.get(SQLCacheFactory.BASE_DIR, "common", "dates-" + md5(SQL))));
	}

	@Test
	public void cacheOnAFolderOfTheCallersChoosing() throws Exception {
		SQLCache cache = SQLCache.getInstance(BASE_DIR, "20261206");
		assertSame(cache, SQLCache.getInstance(BASE_DIR, "20261206"));
		assertEquals(md5(SQL), SQLCache.getFileName(SQL, 0));
		// Hash 31 is written in lowercase hex as 1f, while hash 0 adds no suffix at all.
		assertEquals(md5(SQL + " -- 1f"), SQLCache.getFileName(SQL, 31));
		File file = cache.getFilePath("my topic", SQL, 31);
		// Spaces in the topic become underscores, and the path is absolute.
		assertEquals(Paths.get(BASE_DIR, "20261206", "my_topic-" + md5(SQL + " -- 1f")).toAbsolutePath().toFile(), file);
		// getFilePath alone writes the SQL text beside the cache file.
		assertEquals(SQL, Files.readString(Paths.get(file + ".txt")));
		assertEquals(ORIGINAL, rows(cache.getCachedRowSet("my topic", conn.createStatement(), SQL)));
		assertTrue(cache.getFilePath("my topic", SQL, 0).isFile());
		// Truncating the cache file checks that an empty file still yields the rows.
		Files.write(cache.getFilePath("my topic", SQL, 0).toPath(), new byte[0]);
		assertEquals(ORIGINAL, rows(cache.getCachedRowSet("my topic", conn.createStatement(), SQL)));
	}

	@Test
	public void noTopicGivesTheBareNameAndNoStatementGivesNoRows() throws Exception {
		SQLCache cache = SQLCache.getInstance(BASE_DIR, "20261207");
		assertEquals(md5(SQL), cache.getFilePath(null, SQL, 0).getName());
		assertNull(cache.getCachedRowSet("none", null, SQL));
	}

	private void update(String sql) throws SQLException {
		conn.createStatement().executeUpdate(sql);
	}

	private static List<String> rows(ResultSet resultSet) throws SQLException {
		List<String> rows = new ArrayList<>();
		while (resultSet.next())
			rows.add(resultSet.getInt(1) + ":" + resultSet.getString(2));
		return rows;
	}

	private static String md5(String key) throws Exception {
		// Sign 1 keeps the digest positive; %032X left-pads with zeros to 32 uppercase hex digits.
		return String.format("%032X", new BigInteger(1, MessageDigest.getInstance("MD5").digest(key.getBytes())));
	}

	private static void delete(Path dir) throws IOException {
		if (Files.exists(dir))
			try (Stream<Path> paths = Files.walk(dir)) {
				// Reverse order puts each path before its parent, so folders are empty when
				// deleted.
				paths.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
			}
	}
}
