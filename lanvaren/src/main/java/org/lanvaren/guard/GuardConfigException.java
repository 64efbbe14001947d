/*
 * Says what is wrong with a line of guard-rules.conf. The engine skips the line and reports the
 * message with its line number.
 */
package org.lanvaren.guard;

/**
 * A guard rule line that cannot load.
 */
public class GuardConfigException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public GuardConfigException(String message) {
		super(message);
	}
}
