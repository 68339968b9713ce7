package welterio.kony.mw;

import java.util.HashMap;
import java.util.Properties;

public abstract class Debug {
	/**
	 * Constant false, so isOn always reports false.
	 */
	private static final boolean on = false;

	public static void log(String msg) {
		if (on)
			System.out.println(msg);
	}
	
	public static Boolean isOn () {
		return on;
	}

	// reads one request as key=value lines from standard input: "method" names the service
	// method, every other key is an input parameter
	public static void test(JService service) {
		try {
			Properties request = new Properties();
			request.load(System.in);
			String method = (String) request.remove("method");
			HashMap<Object, Object> params = new HashMap<Object, Object>(request);
			System.out.println(service.invoke(method, new Object[] { null, params }));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
