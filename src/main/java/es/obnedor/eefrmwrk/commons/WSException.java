/*
 * Checked exception carrying no message or fields of its own.
 */
package es.obnedor.eefrmwrk.commons;

public class WSException extends Exception {

	private static final long serialVersionUID = 1L;
}
