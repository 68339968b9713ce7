/*
 * Opens a JDBC connection from settings in a fixed properties file, with auto-commit off so
 * callers must commit or roll back. On any failure it returns null and keeps the exception message
 * in a static field that getMessage exposes.
 */
package welterio.kony.mw;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Properties;

public class DBConnection {

	private static String message;

	public static String getMessage() {
		return message;
	}

	public static Connection getDBConnection(String environment) {

		Connection con = null;

		Properties props = new Properties();

		try {
			FileInputStream fis = new FileInputStream("C:\\KonyConfig\\mw.properties");
			InputStreamReader reader = new InputStreamReader(fis, "UTF8");
			try {
				props.load(reader);
			} finally {
				fis.close();
			}

			Class.forName(props.getProperty("mw.driverClass"));

			// For environment "test" the keys become mw.url_test, mw.user_test and
			// mw.password_test.
			String keyBasis = "_" + environment;

			String urlKey = "mw.url" + keyBasis;
			String userKey = "mw.user" + keyBasis;
			String pwdKey = "mw.password" + keyBasis;

			Debug.log(props.getProperty(urlKey));
			con = DriverManager.getConnection(props.getProperty(urlKey), props.getProperty(userKey),
					props.getProperty(pwdKey));

			con.setAutoCommit(false);

		} catch (Exception e) {
			message = e.getMessage();
			e.printStackTrace();
		}

		return con;
	}


}
