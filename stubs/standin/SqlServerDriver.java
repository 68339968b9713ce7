// Stand-in for the SQL Server JDBC driver, which can't be had here: a driver for URLs
// "jdbc:standin:<database>" that opens an H2 database in SQL Server mode and rewrites the
// two T-SQL forms of the project's queries that H2 lacks.
package standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

public class SqlServerDriver implements Driver {
	private static final String PREFIX = "jdbc:standin:";
	private static final String MODE = ";MODE=MSSQLServer;DATABASE_TO_UPPER=FALSE"
			+ ";CASE_INSENSITIVE_IDENTIFIERS=TRUE;IGNORECASE=TRUE";

	static {
		try {
			DriverManager.registerDriver(new SqlServerDriver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	// STUFF((SELECT ',' + col FROM ... FOR XML PATH ('')), 1, 1, '') joins the values with commas
	static String rewrite(String sql) {
		// SQL Server runs both forms as written, but this stub rewrites them for H2, and only in
		// text passed to prepareStatement.
		return sql.replaceAll("STUFF\\(\\(SELECT ',' \\+ (\\w+) (FROM .*?) FOR XML PATH \\(''\\)\\), 1, 1, ''\\)",
				"(SELECT LISTAGG($1, ',') $2)")
				.replaceAll("(?i)select distinct \\?", "select distinct CAST(? AS VARCHAR(50))");
	}

	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url))
			return null;
		Connection h2 = new org.h2.Driver().connect("jdbc:h2:" + url.substring(PREFIX.length()) + MODE, info);
		return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(),
				new Class<?>[] { Connection.class }, (proxy, method, args) -> {
					if (method.getName().equals("prepareStatement"))
						args[0] = rewrite((String) args[0]);
					try {
						return method.invoke(h2, args);
					} catch (InvocationTargetException e) {
						throw e.getCause();
					}
				});
	}

	public boolean acceptsURL(String url) {
		return url != null && url.startsWith(PREFIX);
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	public int getMajorVersion() {
		return 1;
	}

	public int getMinorVersion() {
		return 0;
	}

	public boolean jdbcCompliant() {
		return false;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
