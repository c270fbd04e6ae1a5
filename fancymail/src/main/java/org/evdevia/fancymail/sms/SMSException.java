package org.evdevia.fancymail.sms;

/**
 * Class SMSException
 * Description: A library related Exception
 * 
 */
public class SMSException extends Exception {
    /**
     * Keep unchanged so serialized instances stay compatible between builds.
     */
    private static final long serialVersionUID = 7235034804338437228L;

	// ------------------------------------------------------- Constructors ---

    /**
     * Creates a new SMSException
     */
    public SMSException() {
        super();
    } // end ++ SMSException(1) ++

	public SMSException(String s) {
	    super(s);
	}

    /**
     * Keeps the cause, e.g. the MalformedURLException wrapped by the channel's init().
     */
    public SMSException(String s, Throwable t) {
        super(s, t);
    }

} // end -- Class SMSException --
