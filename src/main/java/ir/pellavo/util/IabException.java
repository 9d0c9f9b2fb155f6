/*
 * Carries an IabResult as a checked exception and takes its message from that result; every
 * constructor ends in the (IabResult, Exception) one.
 */
package ir.pellavo.util;

public class IabException extends Exception {
	IabResult mResult;

	public IabException(IabResult r) {
		this(r, null);
	}
	public IabException(int response, String message) {
		this(new IabResult(response, message));
	}
	public IabException(IabResult r, Exception cause) {
		super(r.getMessage(), cause);
		mResult = r;
	}
	public IabException(int response, String message, Exception cause) {
		this(new IabResult(response, message), cause);
	}

	public IabResult getResult() { return mResult; }
};
