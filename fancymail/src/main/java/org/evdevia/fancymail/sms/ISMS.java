package org.evdevia.fancymail.sms;

import java.util.List;

/**
 * An SMS to be send
 */
public interface ISMS {
	
    /**
     * Should return the body/text of the SMS
     * @return Body text of this SMS
     */
    String getText();
    
    /**
     * Should return the sending telephone number as a String
     * @return sending telephone number
     */ 
    String getSenderNumber();
    
    /**
     * Should return a list of SMS receivers
     * @return list with at least one receiver number as String
     */
    List<String> getRecipientNumbers();
    
    /**
     * Set status of SMS to "sent" with the given descriptive report
     */
    void setSent(String report);
    
    /**
     * Set status of SMS to "unsent" with the given error-description
     */
    void setUnsent(String report);
    
    /**
     * if sent() is true then getReport contains a descriptive string of where the SMS has been sent to
     * if sent() is false then getReport contains the string why the SMS was unsent
     */
    boolean isSent();
    
    /**
     * if sent() is true then getReport contains a descriptive string of where the SMS has been sent to
     * if sent() is false then getReport contains the string why the SMS wasn't sent
     */
    String getTransmissionReport();
    
}
