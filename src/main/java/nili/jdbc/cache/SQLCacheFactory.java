/*
 * Supplies SQLCache instances rooted at the relative directory jdbc_cache; both OS branches pick
 * it, and it is computed and printed once under the class lock.
 */
package nili.jdbc.cache;

public class SQLCacheFactory {
	public static final String BASE_DIR = "jdbc_cache";
	private static String baseDir;

	public synchronized static String getBaseDir() {
		if (baseDir == null) {
			String os = System.getProperty("os.name");
			if (os.toLowerCase().startsWith("windows")) {
				baseDir = BASE_DIR;
			} else {
				baseDir = BASE_DIR;
			}
			System.out.println(baseDir);
		}
		return baseDir;
	}

	public static SQLCache getInstance(String cobDate) {
		return SQLCache.getInstance(getBaseDir(), cobDate);
	}

}
