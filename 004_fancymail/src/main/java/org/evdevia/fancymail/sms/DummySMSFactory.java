package org.evdevia.fancymail.sms;

import java.util.Collection;

/**
 * A very dummy SMSFactory - does nothing.
 *
 */
public class DummySMSFactory implements ISMSFactory {
    public Collection<? extends ISMS> getSMSesToSend() throws SMSException {
        // Returning null means nothing to add; getSMSToSend() skips a null collection.
        return null;
    }
}
