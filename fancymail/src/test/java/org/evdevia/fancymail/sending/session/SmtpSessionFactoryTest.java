/*
 * Checks the configuration rules that each SMTP session factory enforces in init, and that
 * sessions built by separate factories keep separate properties.
 */
package org.evdevia.fancymail.sending.session;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Properties;

import org.junit.jupiter.api.Test;

class SmtpSessionFactoryTest {

	@Test
	void gmailNeedsAUsername() {
		final GmailSmtpSessionFactory configured = new GmailSmtpSessionFactory();
		configured.setUsername("ops@example.org");
		configured.setPassword("secret");
		assertDoesNotThrow(configured::init);

		// The message is compared exactly, so changing its text breaks this test.
		final IllegalConfigurationException e = assertThrows(IllegalConfigurationException.class,
				new GmailSmtpSessionFactory()::init);
		assertEquals("autentication is required, but no username defined", e.getMessage());
	}

	@Test
	void factoryNeedsMailProperties() {
		// With neither host nor port set, init throws; setting both is enough to pass.
		assertThrows(IllegalConfigurationException.class, new SimpleSmtpSessionFactory()::init);

		final SimpleSmtpSessionFactory simple = new SimpleSmtpSessionFactory();
		simple.setHost("localhost");
		simple.setPort(2525);
		assertDoesNotThrow(simple::init);
	}

	@Test
	void propertyFactoryChecksAuthAgainstUsername() {
		final Properties props = new Properties();
		props.setProperty("mail.smtp.host", "localhost");
		props.setProperty("mail.smtp.auth", "true");
		final PropertySmtpSessionFactory factory = new PropertySmtpSessionFactory();
		factory.setMailProperties(props);
		// mail.smtp.auth set to true without a username is rejected; adding a username makes the
		// same properties pass.
		assertThrows(IllegalConfigurationException.class, factory::init);

		factory.setUsername("ops");
		assertDoesNotThrow(factory::init);
	}

	@Test
	void eachFactoryGetsASessionWithItsOwnProperties() {
		final SimpleSmtpSessionFactory first = new SimpleSmtpSessionFactory();
		first.setHost("first.example.org");
		final SimpleSmtpSessionFactory second = new SimpleSmtpSessionFactory();
		second.setHost("second.example.org");

		// getSession is called without init; each factory must answer with its own host, so they
		// cannot share one properties object.
		assertEquals("first.example.org", first.getSession().getProperty("mail.smtp.host"));
		assertEquals("second.example.org", second.getSession().getProperty("mail.smtp.host"));
	}
}
