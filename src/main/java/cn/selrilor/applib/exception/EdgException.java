/*
 * Checked exception whose message is the user-facing text ErrorHandler builds.
 */
package cn.selrilor.applib.exception;

public class EdgException extends Exception {
	private static final long serialVersionUID = 1L;

	public EdgException(String message) {
		super(message);
	}
}
