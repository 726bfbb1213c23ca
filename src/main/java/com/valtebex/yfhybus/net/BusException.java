package com.valtebex.yfhybus.net;

/**
 * Checked exception for network calls. The status code is optional.
 */
public class BusException extends Exception {
	
	private static final long serialVersionUID = 475022994858770424L;
	
	/**
	 * -1 means no status code; constructors without a code argument leave it at -1.
	 */
	private int statusCode = -1;
	
	private int msgId = -1;

    /**
     * Create a new BusException with the specified status code
     *
     * @param statusCode status code returned by the backend server
     */
    public BusException(int statusCode) {
        this.statusCode = statusCode;
    }
    
    public BusException() {
    	super();	
    }
    
    public BusException(String msg, int statusCode) {
        super(msg);
        this.statusCode = statusCode;
    }
    
    public BusException(String msg) {
        super(msg);
    }
    
    public BusException(Exception cause) {
        super(cause);
    }

    public BusException(String msg, Exception cause) {
        super(msg, cause);
    }
    
    public BusException(String msg, Exception cause, int statusCode) {
        super(msg, cause);
        this.statusCode = statusCode;
    }

	/**
	 * The Throwable overloads take causes that are not Exceptions. Passing an Exception picks the
	 * more specific Exception overload instead.
	 */
	public BusException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public BusException(Throwable throwable) {
		super(throwable);
	}

    /**
     * Get the status code returned back by the server.
     * Returns -1 if no status code was returned.
     *
     * @return Status code, or -1 if no status code received
     */
    public int getStatusCode() {
        return statusCode;
    }

    /**
     * Set the status code for this BusException
     *
     * @param statusCode the status code to set
     */
    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }
    
}
