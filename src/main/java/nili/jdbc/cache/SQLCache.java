/*
 * Stores query results as serialized CachedRowSet files, named by the MD5 of the query text plus
 * an optional parameter hash. getInstance keeps one instance per directory in a static map. The
 * getCachedRowSet overloads resolve a file through getFilePath, then either load that file or run
 * the query, copy its rows into a CachedRowSet and write them out. Errors are printed and yield
 * null rather than being thrown.
 */
package nili.jdbc.cache;

import com.sun.rowset.CachedRowSetImpl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import javax.sql.rowset.CachedRowSet;

public class SQLCache {

	/**
	 * Must be set before getFilePath runs; instances from getInstance always have it set.
	 */
	private volatile File sqlCacheDir;

	private SQLCache() {

	}

	public void setCacheDir(File sqlCacheDir) {
		this.sqlCacheDir = sqlCacheDir;
		checkAndMkdirs(this.sqlCacheDir);
	}

	/**
	 * The name is an optional prefix, with spaces turned into underscores and a hyphen appended,
	 * followed by 32 uppercase hex digits; for example, prefix "my topic" gives "my_topic-" plus
	 * the digest.
	 */
	public File getFilePath(String prefix, String key, int hashCode) {
		String md5Str = getFileName(key, hashCode);
		if (md5Str == null || md5Str.isEmpty())
			return null;
		if (prefix == null || prefix.isEmpty())
			prefix = "";
		else {
			prefix = prefix.replace(' ', '_');
			prefix += "-";
		}
		
		
		// keep the query text beside the cache file for reference
		File sqlFile = Paths.get(sqlCacheDir.getAbsolutePath(), prefix + md5Str + ".txt").toFile();
		// Written only when absent, so it keeps the first key seen for that name; write errors are
		// printed and ignored.
		if(!sqlFile.exists()){
			try {
				try(FileOutputStream fos = new FileOutputStream(sqlFile)){
					fos.write(key.getBytes());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		
		Path p = Paths.get(sqlCacheDir.getAbsolutePath(), prefix + md5Str);
		return p.toFile();
	}

	public ResultSet getCachedRowSet(String prefix, Statement statement, String sql) {
		File cacheFile = getFilePath(prefix, sql, 0);
		return getCachedRowSet(statement, sql, cacheFile);
	}

	public ResultSet getCachedRowSet(String topicName,PreparedStatement statement, String key, Integer parameterHashCode) {
		File cacheFile = getFilePath(topicName, key, parameterHashCode);
		// Passing null sql makes the shared method execute the prepared statement with its bound
		// parameters.
		return getCachedRowSet(statement, cacheFile);
	}

	public ResultSet getCachedRowSet(PreparedStatement statement, File cacheFile) {
		return getCachedRowSet(statement, null, cacheFile);
	}

	public ResultSet getCachedRowSet(Statement statement, String sql, File cacheFile) {
		if (cacheFile == null)
			return null;
		if (cacheFile.exists()) {
			System.out.println("load from " + cacheFile);
			CachedRowSet cachedRowSet = deserObj(cacheFile);
			// When the file cannot be read and is deleted, the recursive call takes the database
			// branch; if the delete fails, null is returned, so there is no loop.
			if (cachedRowSet == null && cacheFile.delete()) // unreadable file: load from db again
				return getCachedRowSet(statement, sql, cacheFile);
			return cachedRowSet;
		}

		else {
			System.out.println("load from db");
			try {
				if (statement == null)
					return null;
				ResultSet resultSet = null;
				if (statement instanceof PreparedStatement) {
					if (sql == null || sql.isEmpty())
						resultSet = ((PreparedStatement) statement).executeQuery();
				}

				// Non-empty sql is always executed as text, even on a PreparedStatement.
				if (sql != null && !sql.isEmpty()) {
					resultSet = statement.executeQuery(sql);
				}
				CachedRowSet cachedRowSet = new CachedRowSetImpl();
				try {
					cachedRowSet.populate(resultSet);
				} finally {
					resultSet.close();
				}
				// Rewinds the cursor so a caller reading with next() starts at the first row.
				cachedRowSet.beforeFirst();
				System.out.println("Save to " + cacheFile);
				// If writing fails, serObj deletes the file, but the rows are still returned.
				serObj(cacheFile, cachedRowSet);
				return cachedRowSet;
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Keyed by the directory baseDir/cobDate; only accessed under the SQLCache.class lock in
	 * getInstance.
	 */
	private static Map<File, SQLCache> map = new HashMap<>();

	public static SQLCache getInstance(String baseDir, String cobDate) {
		File file = Paths.get(baseDir, cobDate).toFile();
		SQLCache cache = null;
		synchronized (SQLCache.class) {
			cache = map.get(file);
			if (cache == null) {
				cache = new SQLCache();
				cache.setCacheDir(file);
				map.put(file, cache);
			}
		}
		return cache;
	}

	private static void checkAndMkdirs(File file) {
		if (!file.exists())
			file.mkdirs();
	}

	private final static char[] hexArray = "0123456789ABCDEF".toCharArray();

	/**
	 * Each byte becomes two uppercase hex digits, high nibble first; for example, byte -81 is
	 * masked to 175, which gives "A" then "F".
	 */
	public static String bytesToHex(byte[] bytes) {
		char[] hexChars = new char[bytes.length * 2];
		for (int j = 0; j < bytes.length; j++) {
			int v = bytes[j] & 0xFF;
			hexChars[j * 2] = hexArray[v >>> 4];
			hexChars[j * 2 + 1] = hexArray[v & 0x0F];
		}
		return new String(hexChars);
	}

	/**
	 * A non-zero hash is appended in hex, so 255 adds " -- ff" and a negative value adds eight
	 * digits; null is returned only if MD5 is unavailable.
	 */
	public static String getFileName(String prepSql, int hashCode) {
		String key = prepSql;
		if (hashCode != 0)
			key += " -- " + Integer.toHexString(hashCode);
		try {
			byte[] md5 = MessageDigest.getInstance("MD5").digest(key.getBytes());
			return bytesToHex(md5);

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return null;
	}

	public static void serObj(File output, Object obj) {
		try (FileOutputStream fout = new FileOutputStream(output);) {
			try (ObjectOutputStream oos = new ObjectOutputStream(fout);) {
				oos.writeObject(obj);
				oos.flush();
			}
		} catch (Exception e) {
			e.printStackTrace();
			output.delete(); // a partly written file would never load
		}

	}

	/**
	 * The cast is unchecked; any read or class error is printed and null is returned.
	 */
	public static <T> T deserObj(File input) {
		try (FileInputStream fis = new FileInputStream(input);) {
			try (ObjectInputStream ois = new ObjectInputStream(fis);) {
				return (T) ois.readObject();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
