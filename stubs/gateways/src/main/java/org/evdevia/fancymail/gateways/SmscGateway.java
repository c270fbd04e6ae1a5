package org.evdevia.fancymail.gateways;

import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;

import org.jsmpp.SMPPConstant;
import org.jsmpp.bean.Alphabet;
import org.jsmpp.bean.BindType;
import org.jsmpp.bean.CancelSm;
import org.jsmpp.bean.DataCoding;
import org.jsmpp.bean.DataCodings;
import org.jsmpp.bean.DataSm;
import org.jsmpp.bean.GeneralDataCoding;
import org.jsmpp.bean.QuerySm;
import org.jsmpp.bean.ReplaceSm;
import org.jsmpp.bean.SubmitMulti;
import org.jsmpp.bean.SubmitMultiResult;
import org.jsmpp.bean.SubmitSm;
import org.jsmpp.extra.ProcessRequestException;
import org.jsmpp.session.BindRequest;
import org.jsmpp.session.DataSmResult;
import org.jsmpp.session.QuerySmResult;
import org.jsmpp.session.SMPPServerSession;
import org.jsmpp.session.SMPPServerSessionListener;
import org.jsmpp.session.ServerMessageReceiverListener;
import org.jsmpp.session.Session;
import org.jsmpp.session.connection.ServerConnection;
import org.jsmpp.session.connection.ServerConnectionFactory;
import org.jsmpp.session.connection.socket.ServerSocketConnection;
import org.jsmpp.util.RandomMessageIDGenerator;

/**
 * Stand-in for an SMPP SMSC, on jsmpp's server classes: accepts a transmitter bind with its system
 * id and password, prints each submitted short message and answers a fresh message id.
 */
public class SmscGateway implements ServerMessageReceiverListener {
	private final String systemId;
	private final String password;
	private final PrintStream out;
	private final SMPPServerSessionListener listener;
	private final RandomMessageIDGenerator messageIds = new RandomMessageIDGenerator();

	public SmscGateway(int port, String systemId, String password, PrintStream out) throws IOException {
		this.systemId = systemId;
		this.password = password;
		this.out = out;
		listener = new SMPPServerSessionListener(port, new LoopbackConnectionFactory());
		listener.setMessageReceiverListener(this);
		final Thread acceptor = new Thread(this::accept, "SmscGateway");
		acceptor.setDaemon(true);
		acceptor.start();
	}

	private void accept() {
		try {
			while (true) {
				final SMPPServerSession session = listener.accept();
				final Thread binder = new Thread(() -> bind(session), "SmscGateway-bind");
				binder.setDaemon(true);
				binder.start();
			}
		} catch (SocketException e) {
			// closed by stop()
		} catch (IOException e) {
			out.println("--- SMSC stopped: " + e);
		}
	}

	private void bind(SMPPServerSession session) {
		try {
			final BindRequest request = session.waitForBind(5000);
			// SMPP 3.4 also defines bind_receiver and bind_transceiver. This stub accepts only
			// bind_transmitter and rejects any other bind with ESME_RINVBNDSTS.
			if (request.getBindType() != BindType.BIND_TX) {
				request.reject(SMPPConstant.STAT_ESME_RINVBNDSTS);
			} else if (systemId.equals(request.getSystemId()) && password.equals(request.getPassword())) {
				request.accept("smsc");
			} else {
				request.reject(SMPPConstant.STAT_ESME_RINVPASWD);
			}
		} catch (Exception e) {
			out.println("--- SMPP bind failed: " + e);
			session.close();
		}
	}

	/**
	 * The message goes no further than the printout. Under SMPP 3.4, registered_delivery asks the
	 * SMSC for a delivery receipt, but this stub never sends one, whatever that field holds.
	 */
	@Override
	public org.jsmpp.util.MessageId onAcceptSubmitSm(SubmitSm submitSm, SMPPServerSession source) {
		final DataCoding coding = DataCodings.newInstance(submitSm.getDataCoding());
		final boolean ucs2 = coding instanceof GeneralDataCoding && ((GeneralDataCoding) coding).getAlphabet() == Alphabet.ALPHA_UCS2;
		final String text = new String(submitSm.getShortMessage(), ucs2 ? StandardCharsets.UTF_16BE : StandardCharsets.ISO_8859_1);
		out.println("--- SMS received over SMPP\nFrom: " + submitSm.getSourceAddr() + "\nTo: "
				+ submitSm.getDestAddress() + "\nText: " + text + "\n");
		return messageIds.newMessageId();
	}

	/**
	 * SMPP 3.4 defines submit_multi, query_sm, replace_sm, cancel_sm and data_sm as requests an
	 * SMSC answers. This stub refuses each of them with ESME_RINVCMDID.
	 */
	@Override
	public SubmitMultiResult onAcceptSubmitMulti(SubmitMulti submitMulti, SMPPServerSession source) throws ProcessRequestException {
		throw new ProcessRequestException("submit_multi not supported", SMPPConstant.STAT_ESME_RINVCMDID);
	}

	@Override
	public QuerySmResult onAcceptQuerySm(QuerySm querySm, SMPPServerSession source) throws ProcessRequestException {
		throw new ProcessRequestException("query_sm not supported", SMPPConstant.STAT_ESME_RINVCMDID);
	}

	@Override
	public void onAcceptReplaceSm(ReplaceSm replaceSm, SMPPServerSession source) throws ProcessRequestException {
		throw new ProcessRequestException("replace_sm not supported", SMPPConstant.STAT_ESME_RINVCMDID);
	}

	@Override
	public void onAcceptCancelSm(CancelSm cancelSm, SMPPServerSession source) throws ProcessRequestException {
		throw new ProcessRequestException("cancel_sm not supported", SMPPConstant.STAT_ESME_RINVCMDID);
	}

	@Override
	public DataSmResult onAcceptDataSm(DataSm dataSm, Session source) throws ProcessRequestException {
		throw new ProcessRequestException("data_sm not supported", SMPPConstant.STAT_ESME_RINVCMDID);
	}

	public void stop() throws IOException {
		listener.close();
	}

	/**
	 * Listens on the loopback address only.
	 */
	private static class LoopbackConnectionFactory implements ServerConnectionFactory {
		@Override
		public ServerConnection listen(int port) throws IOException {
			return listen(port, 0, 50);
		}

		@Override
		public ServerConnection listen(int port, int timeout) throws IOException {
			return listen(port, timeout, 50);
		}

		@Override
		public ServerConnection listen(int port, int timeout, int backlog) throws IOException {
			final ServerSocket socket = new ServerSocket(port, backlog, InetAddress.getLoopbackAddress());
			socket.setSoTimeout(timeout);
			return new ServerSocketConnection(socket);
		}
	}
}
