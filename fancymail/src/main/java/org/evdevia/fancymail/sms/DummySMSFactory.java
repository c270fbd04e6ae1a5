/*
 * Factory that never supplies SMSes; SMSEngine treats its null result as nothing to add.
 */
package org.evdevia.fancymail.sms;

import java.util.Collection;

public class DummySMSFactory implements ISMSFactory{
    @Override
    public Collection<? extends ISMS> getSMSesToSend() throws SMSException {
        return null;
    }

}
