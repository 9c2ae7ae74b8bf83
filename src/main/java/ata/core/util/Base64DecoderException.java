/*
 * Checked, so every Base64.decode call site must catch or declare it; it carries only a message.
 */
package ata.core.util;

/**
 * The text given to Base64.decode is not valid Base64.
 */
public class Base64DecoderException extends Exception {
	private static final long serialVersionUID = 1L;

	public Base64DecoderException(String message) {
		super(message);
	}
}
