package es.obnedor.eefrmwrk.commons;

public class BaseException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * @param code error code, e.g. DBManager_SAVEVR1
	 * @param message description of the error
	 */
	public BaseException(String code, String message) {
		super(code + ": " + message);
	}
}
