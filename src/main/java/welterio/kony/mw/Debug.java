package welterio.kony.mw;

public abstract class Debug {
	/**
	 * Constant false, so isOn always reports false.
	 */
	private static final boolean on = false;

	public static void log(String msg) {
	}
	
	public static Boolean isOn () {
		return on;
	}

	public static void test(JService service) {
	}
}
