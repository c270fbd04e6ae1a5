/*
 * Exposes shell commands that manage e-mail and SMS senders, queue messages, and print ASCII
 * tables of stored senders and messages. All storage and sending is delegated to two server
 * services. The services are injected and withdrawn at runtime through the bound/unbound
 * callbacks, which keep them in synchronized fields. Each command reads its service once through
 * the getter and makes a single call on it. Optional parameters arrive as a non-breaking-space
 * marker and become null or defaults before that call. Address arguments are split, parsed and
 * validated into DTO lists first, and listing commands size their columns from the returned rows
 * before printing a border, header, rows and a count.
 */
package org.evdevia.fancymail.cmd;

import java.io.PrintStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.evdevia.fancymail.server.api.EMailAddressDTO;
import org.evdevia.fancymail.server.api.EMailDTO;
import org.evdevia.fancymail.server.api.EMailReportDTO;
import org.evdevia.fancymail.server.api.EMailSenderDTO;
import org.evdevia.fancymail.server.api.FancyMailServerSMSService;
import org.evdevia.fancymail.server.api.FancyMailServerService;
import org.evdevia.fancymail.server.api.SMSDTO;
import org.evdevia.fancymail.server.api.SMSDestinationDTO;
import org.evdevia.fancymail.server.api.SMSReportDTO;
import org.evdevia.fancymail.server.api.SMSSenderDTO;
import org.evdevia.svc.api.cmd.Argument;
import org.evdevia.svc.api.cmd.CommandSet;
import org.evdevia.svc.api.cmd.Descriptor;
import org.evdevia.svc.api.cmd.Parameter;
import org.evdevia.util.datetime.ISO8601Format;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Command set whose getCommands list names the public methods callable as commands; each of them
 * takes the output stream first and its annotated options and arguments after it.
 */
public class FancymailCommands implements CommandSet {
	private static final Logger log = LoggerFactory.getLogger(FancymailCommands.class);

	
	/**
	 * Names returned by getCommands; each entry matches a public method of this class by name, so
	 * renaming a command method needs the same change here.
	 */
	private static final List<String>FUNCTIONS=List.of("listMailSenders", "insertMailSender", "sendMail", "listMails", "listSMSSenders", "insertSMSSender", "sendSMS", "listSMSs");

	// Marker value for optional parameters that were not given.
	private static final String NULL_STRING = "\u00A0";

	/**
	 * Accepts a plus sign followed by 8 to 14 digits and nothing else, since callers use matches()
	 * over the whole string; for example +12345678 passes, while 12345678 and +1234567 fail.
	 */
	public static final Pattern PHONE_NR_REGEX = Pattern.compile("\\+[0-9]{8,14}");
	
	/**
	 * Shared format used both to parse the since/until options and to print row dates, built with
	 * the JVM default time zone, so stored instants are read and shown as local time.
	 */
	private static final ISO8601Format DF = new ISO8601Format(ISO8601Format.DATETIME_FORMAT_NO_TZ, TimeZone.getDefault()); 
	
	
	/**
	 * Set and cleared only through the synchronized bind and unbind callbacks; it is null before
	 * the first bind and after each unbind.
	 */
	private FancyMailServerService fancyMailServerService;
	private FancyMailServerSMSService fancyMailServerSMSService;
	

	@Override
	public List<String> getCommands() {
		return FUNCTIONS;
	}
	
	/**
	 * Synchronized so a command thread sees the service last set by the bind callbacks; callers
	 * dereference the result directly, so commands run while it is unbound fail at that point.
	 */
	public synchronized FancyMailServerService getFancyMailServerService() {
		return this.fancyMailServerService;
	}

	/**
	 * Called when the mail service appears; commands pick up the new reference on their next
	 * getter call.
	 */
	public synchronized void fancyMailServerServiceBound(FancyMailServerService fancyMailServerService) {
		log.info("fancymail service became available, fancymail:* GoGO commands for email services will be activated.");
		this.fancyMailServerService = fancyMailServerService;
	}

	/**
	 * Clears the field regardless of which instance is passed in.
	 */
	public synchronized void fancyMailServerServiceUnbound(FancyMailServerService fancyMailServerService) {
		log.info("fancymail service disappeared, fancymail:* GoGO commands will fail for email services.");
		this.fancyMailServerService = null;
	}

	public synchronized FancyMailServerSMSService getFancyMailServerSMSService() {
		return this.fancyMailServerSMSService;
	}

	/**
	 * Called when the SMS service appears; SMS commands read it through the synchronized getter
	 * below.
	 */
	public synchronized void fancyMailServerSMSServiceBound(FancyMailServerSMSService fancyMailServerSMSService) {
		log.info("fancymail sms service became available, fancymail:* GoGO commands for sms services will be activated.");
		this.fancyMailServerSMSService = fancyMailServerSMSService;
	}

	public synchronized void fancyMailServerSMSServiceUnbound(FancyMailServerSMSService fancyMailServerSMSService) {
		log.info("fancymail sms service disappeared, fancymail:* GoGO commands will fail for SMS services.");
		this.fancyMailServerSMSService = null;
	}

	/**
	 * Appends c n times; an n of zero or less appends nothing.
	 */
	private static void replicate(StringBuffer sb, char c, int n) {
		for (int i = 0; i < n; ++i) {
			sb.append(c);
		}
	}

	/**
	 * Writes s left-aligned in exactly width characters: shorter text is followed by spaces,
	 * longer text keeps its first width-1 characters plus an ellipsis, and null yields width
	 * spaces. For width 5, "abc" gives "abc  " and "abcdefg" gives "abcd…".
	 */
	private static void padLeft(StringBuffer sb, String s, int width) {
		if (s != null) {
			if (s.length() > width) {
				sb.append(s.substring(0, width - 1));
				sb.append("\u2026");
			} else {
				sb.append(s);
				replicate(sb, ' ', width - s.length());
			}
		} else {
			replicate(sb, ' ', width);
		}
	}

	/**
	 * Same width and truncation rules as padLeft, but the spaces go before the text so it ends at
	 * the right edge; for width 5, "abc" gives "  abc". Truncated text is still cut at its end,
	 * not its start.
	 */
	private static void padRight(StringBuffer sb, String s, int width) {
		if (s != null) {
			if (s.length() > width) {
				sb.append(s.substring(0, width - 1));
				sb.append("\u2026");
			} else {
				replicate(sb, ' ', width - s.length());
				sb.append(s);
			}
		} else {
			replicate(sb, ' ', width);
		}
	}

	
	/**
	 * Prints all stored e-mail senders as a bordered three-column table followed by a count.
	 */
	@Descriptor("List mail senders.")
	public void listMailSenders(
			final PrintStream out) throws Exception {
		
		// Read once so the whole table comes from one service reference even if the service is
		// rebound meanwhile.
		final FancyMailServerService svc = this.getFancyMailServerService();
		final List<EMailSenderDTO> senders = svc.getAllSenders();
		
		// Each column starts 20 wide and only grows to its longest non-null value, so nothing in
		// this table is ever truncated.
		int mailWidth = 20;
		int prettyWidth = 20;
		int replyToWidth = 20;

		for (EMailSenderDTO sender : senders) {
			if (sender.getAddress() != null) {
				if (sender.getAddress().length() > mailWidth) {
					mailWidth = sender.getAddress().length();
				}
			}
			if (sender.getPersonalName() != null) {
				if (sender.getPersonalName().length() > prettyWidth) {
					prettyWidth = sender.getPersonalName().length();
				}
			}
			if (sender.getReplyTo() != null) {
				if (sender.getReplyTo().length() > replyToWidth) {
					replyToWidth = sender.getReplyTo().length();
				}
			}
		}
		final StringBuffer sb = new StringBuffer();
		// Border line: each column is its width plus 2 for the single space on both sides that row
		// lines put around a cell, so the '+' corners line up with the '|' separators.
		sb.append('+');
		replicate(sb, '-', mailWidth+2);
		sb.append('+');
		replicate(sb, '-', prettyWidth+2);
		sb.append('+');
		replicate(sb, '-', replyToWidth+2);
		sb.append('+');
		final String headLine = sb.toString();
		
		out.println(headLine);
		
		// The buffer is reused for each line; the header goes through the same padding helpers as
		// the rows so the columns align.
		sb.setLength(0);
		sb.append("| ");
		padRight(sb, "E-Mail", mailWidth);
		sb.append(" | ");
		padLeft(sb, "Pretty Name", prettyWidth);
		sb.append(" | ");
		padRight(sb, "Reply To", replyToWidth);
		sb.append(" |");
		out.println(sb.toString());

		out.println(headLine);

		for (EMailSenderDTO sender : senders) {
			sb.setLength(0);
			sb.append("| ");
			padRight(sb, sender.getAddress(), mailWidth);
			sb.append(" | ");
			padLeft(sb, sender.getPersonalName(), prettyWidth);
			sb.append(" | ");
			padRight(sb, sender.getReplyTo(), replyToWidth);
			sb.append(" |");
			out.println(sb.toString());
		}
		out.println(headLine);
		out.println(String.format("Found [%d] e-mail senders.", senders.size()));
	}

	@Descriptor("Insert a mail sender.")
	public void insertMailSender(
			final PrintStream out, 
			@Descriptor("Reply-To Address")
			@Parameter(names = {"-r", "--reply"}, absentValue = NULL_STRING)
			final String replyTo,
			@Descriptor("e-mail Address")
			@Argument("email")
			final String address,
			@Descriptor("Pretty Name")
			@Argument("gecos")
			final String pretty) {
		
		final EMailSenderDTO sender = new EMailSenderDTO();
		sender.setAddress(address);
		sender.setPersonalName(pretty);
		// The absent-value marker means no -r option was given, and the reply-to then stays unset
		// on the DTO.
		if (!NULL_STRING.equals(replyTo)) {
			sender.setReplyTo(replyTo);
		}
		
		final FancyMailServerService svc = this.getFancyMailServerService();
		
		svc.insertSender(sender);
		
		out.println("Successfully inserted e-mail sender for [" + address + "]");
	}
	
	/**
	 * Parses one address in bare form or in 'Name <addr>' form. The first '<' separates the name
	 * from the address, and '>' must be the last non-blank character; for "Desk <d@h>" the name is
	 * "Desk" and the address "d@h". A string with '<' but no trailing '>' is kept whole as the
	 * address. Either way the address must contain '@' or an IllegalArgumentException is raised.
	 */
	private static EMailAddressDTO parseEMailAddress(String addr) {
		final String trimmed = addr.trim();
		final EMailAddressDTO ret = new EMailAddressDTO();
		if (trimmed.endsWith(">")) {
			final int idx = trimmed.indexOf("<", 0);
			if (idx < 0) {
				throw new IllegalArgumentException("EMail Address [" + addr + "] ends with '>'' but does not contain '<'");
			}
			ret.setAddress(trimmed.substring(idx + 1, trimmed.length() - 1).trim());
			ret.setPersonalName(trimmed.substring(0, idx).trim());
		} else {
			ret.setAddress(trimmed);
		}
		if (!ret.getAddress().contains("@")) {
			throw new IllegalArgumentException("EMail Address [" + addr + "] does not contain '@'");
		}
		return ret;
	}
	
	/**
	 * Splits on commas together with surrounding whitespace, so a personal name cannot itself
	 * contain a comma. Empty pieces, as from a leading comma or ",,", are skipped, and " a@b , c@d
	 * " gives two entries. Blank or comma-only input leaves the list empty and throws, and any bad
	 * piece throws from parseEMailAddress, so a list is returned whole or not at all.
	 */
	private static List<EMailAddressDTO> parseEMailAddressList(String addr) {
		final String [] parts = addr.trim().split("\\s*,\\s*");
		final List<EMailAddressDTO> ret = new ArrayList<>(parts.length);
		for (String part: parts) {
			if (part.length() > 0) {
				ret.add(parseEMailAddress(part));
			}
		}
		if (ret.size() == 0) {
			throw new IllegalArgumentException("EMail Address list [" + addr + "] does not contain any e-mail.");
		}
		return ret;
	}
	
	/**
	 * Joins only the bare addresses with commas and no spaces, dropping personal names; listMails
	 * sizes its To column from this same shape.
	 */
	private static String formatEmailListShort(List<EMailAddressDTO> addrs) {
		final StringBuffer sb = new StringBuffer();
		for (EMailAddressDTO addr: addrs) {
			if (sb.length() > 0) {
				sb.append(",");
			}
			sb.append(addr.getAddress());
		}
		return sb.toString();
	}

	/**
	 * Builds an EMailDTO from the parsed recipient lists and raw sender, subject and body, and
	 * hands it to the service queue.
	 */
	@Descriptor("Send a mail, some fields may be a comma-separated list of e-mail adresses.")
	public void sendMail(
			final PrintStream out, 
			@Descriptor("CC Address(es)")
			@Parameter(names = {"-c", "--cc"}, absentValue = NULL_STRING)
			final String cc,
			@Descriptor("BCC Address(es)")
			@Parameter(names = {"-C", "--bcc"}, absentValue = NULL_STRING)
			final String bcc,
			@Descriptor("Sender e-mail Address")
			@Argument("from")
			final String from,
			@Descriptor("Recipient e-mail Address(es)")
			@Argument("to")
			final String to,
			@Descriptor("Subject")
			@Argument("subject")
			final String subject,
			@Descriptor("Message Body")
			@Argument("body")
			final String body) {
		
		// All recipient lists are parsed before the service is fetched, so a malformed to, cc or
		// bcc throws with nothing queued.
		final EMailDTO email = new EMailDTO();
		
		email.setTo(parseEMailAddressList(to));
		if (!NULL_STRING.equals(cc)) {
			email.setCc(parseEMailAddressList(cc));
		}
		if (!NULL_STRING.equals(bcc)) {
			email.setBcc(parseEMailAddressList(bcc));
		}
		// The sender is passed through unparsed, unlike the recipients.
		email.setSender(from);
		email.setSubject(subject);
		email.setBody(body);

		final FancyMailServerService svc = this.getFancyMailServerService();
		
		svc.queueMail(email);
		// Echoes the raw to argument as typed, not the parsed list.
		out.println("Sucessfully queued mail to [" + to + "]");
	}


	/**
	 * Parses with the shared format into a Calendar and converts it to a Date; malformed text
	 * throws ParseException out of the listing command.
	 */
	private Date parseDate(String s) throws ParseException {
		final Calendar c = (Calendar) DF.parseObject(s);
		return new Date(c.getTimeInMillis());
	}
	
	/**
	 * A null date, such as a message not yet sent, becomes an empty string, which the padding then
	 * fills with spaces.
	 */
	private String formatDate(final Date d) {
		if (d == null) {
			return "";
		}
		final Calendar c = new GregorianCalendar();
		c.setTimeInMillis(d.getTime());
		return DF.format(c);
	}
	
	/**
	 * Start of the local day 14 days back: the time fields are zeroed first and then the date is
	 * moved, so running at 15:30 on the 20th yields 00:00:00.000 on the 6th. The value is printed
	 * so the user sees the implicit filter.
	 */
	private Date defaultDate(PrintStream out) {
		final Calendar c = new GregorianCalendar();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		c.add(Calendar.DATE, -14);
		
		out.println("Using default start date [" + DF.format(c) + "].");
		return new Date(c.getTimeInMillis());
	}
	
	/**
	 * Lists stored mails filtered by a date range and optional sender and recipient, in a
	 * six-column table.
	 */
	@Descriptor("List E-Mails from database.")
	public void listMails(
			final PrintStream out, 
			@Descriptor("Start date to search for, default is two weeks before today")
			@Parameter(names = {"-s", "--since"}, absentValue = NULL_STRING)
			final String since,
			@Descriptor("End date to search for, default is no upper date limit")
			@Parameter(names = {"-u", "--until"}, absentValue = NULL_STRING)
			final String until,
			@Descriptor("Sender e-mail Address to search for")
			@Parameter(names = {"-f", "--from"}, absentValue = NULL_STRING)
			final String from,
			@Descriptor("Recipient e-mail Address to search for")
			@Parameter(names = {"-t", "--to"}, absentValue = NULL_STRING)
			final String to,
			@Descriptor("Maximal width of output columns")
			@Parameter(names = {"-w", "--width"}, absentValue = "40")
			final int maxWidth) throws ParseException {
		// The marker means the option was not given: since falls back to the default start, until
		// to null for no upper limit, and from and to to null so the service does not filter on
		// them.
		final Date sinceDate = NULL_STRING.equals(since) ? defaultDate(out) : parseDate(since);
		final Date untilDate = NULL_STRING.equals(until) ? null : parseDate(until);
		
		final FancyMailServerService svc = this.getFancyMailServerService();
		final List<EMailReportDTO> mails = svc.getAllEMails(sinceDate, untilDate, 
				NULL_STRING.equals(from) ? null : from,
				NULL_STRING.equals(to) ? null : to);
		
		// Date and Sent stay fixed at 19; the other columns start at 20 and grow to the longest
		// value, capped at maxWidth. The guards stop growth once a column reaches maxWidth, so a
		// maxWidth below 20 leaves From, Subject and Status at 20.
		int fromWidth = 20;
		int toWidth = 20;
		int dateWidth = 19;
		int sentWidth = 19;
		int subjectWidth = 20;
		int statusWidth = 20;

		for (EMailReportDTO mail : mails) {
			if (fromWidth < maxWidth && mail.getSender().length() > fromWidth) {
				fromWidth = Math.min(mail.getSender().length(), maxWidth);
			}
			// Starts at -1 so that adding 1 plus the length of each address gives the length of
			// the comma-joined list printed by formatEmailListShort; two 5-character addresses
			// give -1 + 6 + 6 = 11. An empty list keeps -1 and leaves the width unchanged.
			int w = -1;
			for (EMailAddressDTO toAddr: mail.getTo()) {
				w += 1 + toAddr.getAddress().length();
			}
			if (w > toWidth) {
				toWidth = Math.min(w, maxWidth);
			}
			if (subjectWidth < maxWidth && mail.getSubject().length() > subjectWidth) {
				subjectWidth = Math.min(mail.getSubject().length(), maxWidth);
			}
			if (statusWidth < maxWidth && mail.getStatus().length() > statusWidth) {
				statusWidth = Math.min(mail.getStatus().length(), maxWidth);
			}
		}
		final StringBuffer sb = new StringBuffer();
		sb.append('+');
		replicate(sb, '-', fromWidth+2);
		sb.append('+');
		replicate(sb, '-', toWidth+2);
		sb.append('+');
		replicate(sb, '-', dateWidth+2);
		sb.append('+');
		replicate(sb, '-', subjectWidth+2);
		sb.append('+');
		replicate(sb, '-', sentWidth+2);
		sb.append('+');
		replicate(sb, '-', statusWidth+2);
		sb.append('+');
		final String headLine = sb.toString();
		
		out.println(headLine);
		
		sb.setLength(0);
		sb.append("| ");
		padRight(sb, "From", fromWidth);
		sb.append(" | ");
		padRight(sb, "To", toWidth);
		sb.append(" | ");
		padLeft(sb, "Date", dateWidth);
		sb.append(" | ");
		padLeft(sb, "Subject", subjectWidth);
		sb.append(" | ");
		padLeft(sb, "Sent", sentWidth);
		sb.append(" | ");
		padLeft(sb, "Status", statusWidth);
		sb.append(" |");
		out.println(sb.toString());

		out.println(headLine);

		// Cells wider than their column are cut with an ellipsis by the padding helpers, so every
		// row is as long as the border.
		for (EMailReportDTO mail : mails) {
			sb.setLength(0);
			sb.append("| ");
			padRight(sb, mail.getSender(), fromWidth);
			sb.append(" | ");
			padRight(sb, formatEmailListShort(mail.getTo()), toWidth);
			sb.append(" | ");
			// Created and sent instants are shown in local time through the shared format; a
			// missing sent time prints as blanks.
			padLeft(sb, formatDate(mail.getCreated()), dateWidth);
			sb.append(" | ");
			padLeft(sb, mail.getSubject(), subjectWidth);
			sb.append(" | ");
			padLeft(sb, formatDate(mail.getSentAt()), sentWidth);
			sb.append(" | ");
			padLeft(sb, mail.getStatus(), statusWidth);
			sb.append(" |");
			out.println(sb.toString());
		}
		out.println(headLine);
		out.println(String.format("Found [%d] E-Mails.", mails.size()));
	}


	@Descriptor("List SMS senders.")
	public void listSMSSenders(
			final PrintStream out) throws Exception {
		
		// Same table layout as the e-mail sender list, with two columns that start at 20 and grow
		// without truncation.
		final FancyMailServerSMSService svc = this.getFancyMailServerSMSService();
		final List<SMSSenderDTO> senders = svc.getAllSenders();
		
		int phoneWidth = 20;
		int prettyWidth = 20;

		for (SMSSenderDTO sender : senders) {
			if (sender.getSourceNumber() != null) {
				if (sender.getSourceNumber().length() > phoneWidth) {
					phoneWidth = sender.getSourceNumber().length();
				}
			}
			if (sender.getPersonalName() != null) {
				if (sender.getPersonalName().length() > prettyWidth) {
					prettyWidth = sender.getPersonalName().length();
				}
			}
		}
		final StringBuffer sb = new StringBuffer();
		sb.append('+');
		replicate(sb, '-', phoneWidth+2);
		sb.append('+');
		replicate(sb, '-', prettyWidth+2);
		sb.append('+');
		final String headLine = sb.toString();
		
		out.println(headLine);
		
		sb.setLength(0);
		sb.append("| ");
		padLeft(sb, "Phone", phoneWidth);
		sb.append(" | ");
		padLeft(sb, "Pretty Name", prettyWidth);
		sb.append(" |");
		out.println(sb.toString());

		out.println(headLine);

		for (SMSSenderDTO sender : senders) {
			sb.setLength(0);
			sb.append("| ");
			padLeft(sb, sender.getSourceNumber(), phoneWidth);
			sb.append(" | ");
			padLeft(sb, sender.getPersonalName(), prettyWidth);
			sb.append(" |");
			out.println(sb.toString());
		}
		out.println(headLine);
		out.println(String.format("Found [%d] SMS senders.", senders.size()));
	}

	@Descriptor("Insert an SMS sender.")
	public void insertSMSSender(
			final PrintStream out, 
			@Descriptor("Phone Number")
			@Argument("phone")
			final String phone,
			@Descriptor("Pretty Name")
			@Argument("gecos")
			final String pretty) {
		
		// Neither the number nor the name is validated here, unlike destinations in sendSMS, which
		// must match PHONE_NR_REGEX.
		final SMSSenderDTO sender = new SMSSenderDTO();
		sender.setSourceNumber(phone);
		sender.setPersonalName(pretty);
		
		final FancyMailServerSMSService svc = this.getFancyMailServerSMSService();
		
		svc.insertSender(sender);
		
		out.println("Successfully inserted SMS sender for [" + phone + "]");
	}
	
	/**
	 * Same 'Name <value>' parsing as parseEMailAddress, but the value is a destination number that
	 * must fully match PHONE_NR_REGEX; "Desk <+12345678>" gives name "Desk" and number +12345678,
	 * while a bare "12345678" throws.
	 */
	private static SMSDestinationDTO parseSMSAddress(String addr) {
		final String trimmed = addr.trim();
		final SMSDestinationDTO ret = new SMSDestinationDTO();
		if (trimmed.endsWith(">")) {
			final int idx = trimmed.indexOf("<", 0);
			if (idx < 0) {
				throw new IllegalArgumentException("EMail Address [" + addr + "] ends with '>'' but does not contain '<'");
			}
			ret.setDestNumber(trimmed.substring(idx + 1, trimmed.length() - 1).trim());
			ret.setPersonalName(trimmed.substring(0, idx).trim());
		} else {
			ret.setDestNumber(trimmed);
		}
		if (!PHONE_NR_REGEX.matcher(ret.getDestNumber()).matches()) {
			throw new IllegalArgumentException("Specified a non-phone-nr [" + addr + "] as phone number (must match [" + PHONE_NR_REGEX + "]).");
		}
		return ret;
	}
	
	/**
	 * Same comma splitting and all-or-nothing rule as parseEMailAddressList, building validated
	 * SMS destinations instead; blank input throws.
	 */
	private static List<SMSDestinationDTO> parseSMSAddressList(String addr) {
		final String [] parts = addr.trim().split("\\s*,\\s*");
		final List<SMSDestinationDTO> ret = new ArrayList<>(parts.length);
		for (String part: parts) {
			if (part.length() > 0) {
				ret.add(parseSMSAddress(part));
			}
		}
		if (ret.size() == 0) {
			throw new IllegalArgumentException("EMail Address list [" + addr + "] does not contain any e-mail.");
		}
		return ret;
	}
	
	/**
	 * Joins destination numbers with commas and no spaces; the width loop in listSMSs measures
	 * this same shape.
	 */
	private static String formatSMSListShort(List<SMSDestinationDTO> addrs) {
		final StringBuffer sb = new StringBuffer();
		for (SMSDestinationDTO addr: addrs) {
			if (sb.length() > 0) {
				sb.append(",");
			}
			sb.append(addr.getDestNumber());
		}
		return sb.toString();
	}
	
	@Descriptor("Send an SMS, some fields may be a comma-separated list of phone numbers.")
	public void sendSMS(
			final PrintStream out, 
			@Descriptor("Sender Phone Number")
			@Argument("from")
			final String from,
			@Descriptor("Recipient Phone Number(s)")
			@Argument("to")
			final String to,
			@Descriptor("Message Body")
			@Argument("body")
			final String body) {
		
		// Destinations are parsed and checked first, so an invalid number throws before anything
		// is queued; the sender number is passed through unchecked.
		final SMSDTO sms = new SMSDTO();		
		sms.setDestinations(parseSMSAddressList(to));
		sms.setSender(from);
		sms.setText(body);

		final FancyMailServerSMSService svc = this.getFancyMailServerSMSService();

		svc.queueSMS(sms);
		out.println("Sucessfully queued SMS to [" + to + "].");
	}

	

	/**
	 * Lists stored SMS messages with the same filters and table layout as listMails, showing
	 * message text in place of a subject.
	 */
	@Descriptor("List SMSs from database.")
	public void listSMSs(
			final PrintStream out, 
			@Descriptor("Start date to search for, default is two weeks before today")
			@Parameter(names = {"-s", "--since"}, absentValue = NULL_STRING)
			final String since,
			@Descriptor("End date to search for, default is no upper date limit")
			@Parameter(names = {"-u", "--until"}, absentValue = NULL_STRING)
			final String until,
			@Descriptor("Sender phone number to search for")
			@Parameter(names = {"-f", "--from"}, absentValue = NULL_STRING)
			final String from,
			@Descriptor("Recipient phone number to search for")
			@Parameter(names = {"-t", "--to"}, absentValue = NULL_STRING)
			final String to,
			@Descriptor("Maximal width of output columns")
			@Parameter(names = {"-w", "--width"}, absentValue = "40")
			final int maxWidth) throws ParseException {
		// Options are resolved as in listMails: the default start is 14 days back at local
		// midnight, and an absent until, from or to becomes null.
		final Date sinceDate = NULL_STRING.equals(since) ? defaultDate(out) : parseDate(since);
		final Date untilDate = NULL_STRING.equals(until) ? null : parseDate(until);
		
		final FancyMailServerSMSService svc = this.getFancyMailServerSMSService();
		final List<SMSReportDTO> smss = svc.getAllSMS(sinceDate, untilDate, 
				NULL_STRING.equals(from) ? null : from,
				NULL_STRING.equals(to) ? null : to);
		
		// Same sizing rules as listMails; subjectWidth here sizes the message text column.
		int fromWidth = 20;
		int toWidth = 20;
		int dateWidth = 19;
		int sentWidth = 19;
		int subjectWidth = 20;
		int statusWidth = 20;

		for (SMSReportDTO sms : smss) {
			if (fromWidth < maxWidth && sms.getSender().length() > fromWidth) {
				fromWidth = Math.min(sms.getSender().length(), maxWidth);
			}
			// Measures the comma-joined destination list as -1 plus 1 plus the length of each
			// number, so two 9-character numbers give 19 and leave the 20 default untouched.
			int w = -1;
			for (SMSDestinationDTO toAddr: sms.getDestinations()) {
				w += 1 + toAddr.getDestNumber().length();
			}
			if (w > toWidth) {
				toWidth = Math.min(w, maxWidth);
			}
			if (subjectWidth < maxWidth && sms.getText().length() > subjectWidth) {
				subjectWidth = Math.min(sms.getText().length(), maxWidth);
			}
			if (statusWidth < maxWidth && sms.getStatus().length() > statusWidth) {
				statusWidth = Math.min(sms.getStatus().length(), maxWidth);
			}
		}
		final StringBuffer sb = new StringBuffer();
		sb.append('+');
		replicate(sb, '-', fromWidth+2);
		sb.append('+');
		replicate(sb, '-', toWidth+2);
		sb.append('+');
		replicate(sb, '-', dateWidth+2);
		sb.append('+');
		replicate(sb, '-', subjectWidth+2);
		sb.append('+');
		replicate(sb, '-', sentWidth+2);
		sb.append('+');
		replicate(sb, '-', statusWidth+2);
		sb.append('+');
		final String headLine = sb.toString();
		
		out.println(headLine);
		
		sb.setLength(0);
		sb.append("| ");
		padRight(sb, "From", fromWidth);
		sb.append(" | ");
		padRight(sb, "To", toWidth);
		sb.append(" | ");
		padLeft(sb, "Date", dateWidth);
		sb.append(" | ");
		padLeft(sb, "Text", subjectWidth);
		sb.append(" | ");
		padLeft(sb, "Sent", sentWidth);
		sb.append(" | ");
		padLeft(sb, "Status", statusWidth);
		sb.append(" |");
		out.println(sb.toString());

		out.println(headLine);

		for (SMSReportDTO sms : smss) {
			sb.setLength(0);
			sb.append("| ");
			padRight(sb, sms.getSender(), fromWidth);
			sb.append(" | ");
			padRight(sb, formatSMSListShort(sms.getDestinations()), toWidth);
			sb.append(" | ");
			padLeft(sb, formatDate(sms.getCreated()), dateWidth);
			sb.append(" | ");
			// Long message text is cut to the column width with an ellipsis, so the table shows
			// only its start.
			padLeft(sb, sms.getText(), subjectWidth);
			sb.append(" | ");
			padLeft(sb, formatDate(sms.getSentAt()), sentWidth);
			sb.append(" | ");
			padLeft(sb, sms.getStatus(), statusWidth);
			sb.append(" |");
			out.println(sb.toString());
		}
		out.println(headLine);
		out.println(String.format("Found [%d] SMSs.", smss.size()));
	}

}
