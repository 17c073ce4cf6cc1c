package com.velbetec.speechtrainer;

/**
 * Unchecked exception carrying a specific message as well as an inner exception.
 */
public class VelbeTecReportException extends RuntimeException {
	private static final long serialVersionUID = 1707566882544817491L;

	public VelbeTecReportException(String detailMessage, Throwable innerException) {
        super(detailMessage, innerException);
    }
}
