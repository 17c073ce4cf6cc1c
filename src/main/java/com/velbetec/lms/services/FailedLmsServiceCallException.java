/*
 * Reports a failed LMS call with the LMS result code and a biller code, which defaults to 0.
 * LmsResponseBase throws it with the parsed code, or -1 when parsing failed.
 */
package com.velbetec.lms.services;

public class FailedLmsServiceCallException extends Exception
{
	private static final long serialVersionUID = 2229816605546110628L;
	private final int mErrorCode;
	public final int billerErrorCode;

	public FailedLmsServiceCallException(int errorCode)
	{
		this(errorCode, 0);
	}

	public FailedLmsServiceCallException(int errorCode, int billerErrorCode)
	{
		mErrorCode = errorCode;
		this.billerErrorCode = billerErrorCode;
	}

	public int getLmsErrorCode()
	{
		return mErrorCode;
	}
	
	/** (non-Javadoc)
	 * @see java.lang.Throwable#getMessage()
	 */
	@Override
	public String getMessage() {
		// For example, code 3 gives "LMS error number: 3".
		return "LMS error number: " + mErrorCode;
	}
}
