/*
 * Runs a query through a file-backed row cache when the cache classes can be loaded by reflection,
 * and otherwise directly against the statement. getInstance calls the factory's static getInstance
 * for a directory name. Each doQuery overload then invokes the matching getCachedRowSet on that
 * cache. Any failure falls back to executing the query itself, whether a class is missing, a
 * reflective call fails or the cache returns null.
 */
package nili.jdbc.cache;

import java.lang.reflect.Method;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

public final class DBReflectUtils {
	
	private static final Logger log = Logger.getLogger(DBReflectUtils.class);

	public static final String CACHE_CLASS_NAME = "nili.jdbc.cache.SQLCache";
	public static final String CACHE_FACTORY_CLASS_NAME = "nili.jdbc.cache.SQLCacheFactory";

	

	/**
	 * The method is static, so invoke gets a null receiver; a null or empty cobDate becomes
	 * "common", so all such calls share one cache directory.
	 */
	private static Object getInstance(String cobDate) throws Exception {
		Class<?> sqlCacheFactoryClass = Class.forName(CACHE_FACTORY_CLASS_NAME);
		Method getInsMethod = sqlCacheFactoryClass.getMethod("getInstance", String.class);
		if(cobDate == null || cobDate.isEmpty())
			cobDate = "common";
		return getInsMethod.invoke(null, cobDate);
	}
	
	public static ResultSet doQuery(String topicName,Statement statement, String sql, String cobDate) throws SQLException {
		ResultSet resultSet = null;
		try {
			Object obj = getInstance(cobDate);
			Class<?> sqlCacheClass = Class.forName(CACHE_CLASS_NAME);
			Method getCachedRowSetMethod = sqlCacheClass.getMethod("getCachedRowSet", String.class,Statement.class, String.class);
			resultSet = (ResultSet) getCachedRowSetMethod.invoke(obj,topicName, statement, sql);
			// Turning a null result into an exception sends it down the same fallback path as a
			// missing class.
			if (resultSet == null)
				throw new SQLException("SQLCache gave no rows");
		} catch (Exception e) {
			// Logged for any caught exception, whatever its cause.
			log.info("========No SQLCache is found in CLASSPATH===========");
			resultSet = statement.executeQuery(sql);
		}
		return resultSet;
	}
	
	public static ResultSet doQuery(String topicName,PreparedStatement statement, String sql, Integer hashCode, String cobDate)
			throws SQLException {
		ResultSet resultSet = null;
		try {
			Object obj = getInstance(cobDate);
			Class<?> sqlCacheClass = Class.forName(CACHE_CLASS_NAME);
			Method getCachedRowSetMethod = sqlCacheClass.getMethod("getCachedRowSet", String.class,PreparedStatement.class,
					String.class, Integer.class);
			// hashCode becomes part of the cache key; 0 keys on sql alone.
			resultSet = (ResultSet) getCachedRowSetMethod.invoke(obj, topicName,statement, sql, hashCode);
			if (resultSet == null)
				throw new SQLException("SQLCache gave no rows");
		} catch (Exception e) {
			log.info("========No SQLCache is found in CLASSPATH===========");
			// Runs the prepared statement with its already-bound parameters; sql is not used on
			// this path.
			resultSet = statement.executeQuery();
		}
		return resultSet;
	}
	
}
