package org.evdevia.fancymail.server;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The server's one JDBC connection. Work runs in a transaction, one at a time; the schema is
 * applied on open and leaves existing tables alone.
 */
public class Database {
	private static final Logger log = LoggerFactory.getLogger(Database.class);

	public static final String QUEUED = "queued";
	private static final String SENT = "sent";
	private static final String FAILED = "failed: ";

	/**
	 * The status stored for a transmission attempt: sent, or failed with its report on one line.
	 */
	public static String status(boolean sent, String report) {
		return sent ? SENT : FAILED + String.valueOf(report).replaceAll("\\s+", " ").trim();
	}

	public interface Work<T> {
		T run(Connection c) throws SQLException;
	}

	public interface Row<T> {
		T map(ResultSet rs) throws SQLException;
	}

	private final Connection connection;

	public Database(String url, String user, String password) throws SQLException, IOException {
		log.info("Opening database [{}].", url);
		connection = DriverManager.getConnection(url, user, password);
		final String schema;
		try (InputStream in = Database.class.getResourceAsStream("schema.sql")) {
			schema = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		try (Statement st = connection.createStatement()) {
			for (String sql : schema.split(";")) {
				st.execute(sql);
			}
		}
		connection.setAutoCommit(false);
	}

	public synchronized <T> T inTransaction(Work<T> work) {
		try {
			try {
				final T ret = work.run(connection);
				connection.commit();
				return ret;
			} catch (SQLException | RuntimeException e) {
				connection.rollback();
				throw e;
			}
		} catch (SQLException e) {
			throw new IllegalStateException("Database error: " + e.getMessage(), e);
		}
	}

	public synchronized void close() throws SQLException {
		connection.close();
	}

	private static PreparedStatement prepare(Connection c, String sql, int keys, Object... params) throws SQLException {
		final PreparedStatement ps = c.prepareStatement(sql, keys);
		for (int i = 0; i < params.length; ++i) {
			ps.setObject(i + 1, params[i] instanceof Date ? new Timestamp(((Date) params[i]).getTime()) : params[i]);
		}
		return ps;
	}

	public static <T> List<T> query(Connection c, String sql, Row<T> row, Object... params) throws SQLException {
		final List<T> ret = new ArrayList<>();
		try (PreparedStatement ps = prepare(c, sql, Statement.NO_GENERATED_KEYS, params); ResultSet rs = ps.executeQuery()) {
			while (rs.next()) {
				ret.add(row.map(rs));
			}
		}
		return ret;
	}

	public static int update(Connection c, String sql, Object... params) throws SQLException {
		try (PreparedStatement ps = prepare(c, sql, Statement.NO_GENERATED_KEYS, params)) {
			return ps.executeUpdate();
		}
	}

	/**
	 * Inserts one row and gives its generated ID.
	 */
	public static long insert(Connection c, String sql, Object... params) throws SQLException {
		try (PreparedStatement ps = prepare(c, sql, Statement.RETURN_GENERATED_KEYS, params)) {
			ps.executeUpdate();
			try (ResultSet rs = ps.getGeneratedKeys()) {
				rs.next();
				return rs.getLong(1);
			}
		}
	}

	/**
	 * The report query over table: rows created from 'from' up to 'to' (either may be null for no
	 * bound), with the sender and any recipient matching their LIKE patterns (null matches all),
	 * oldest first. recipients names the table and columns of the recipients.
	 */
	public static <T> List<T> report(Connection c, String columns, String table, Date from, Date to, String senderPattern,
			String recipients, String recipientPattern, Row<T> row) throws SQLException {
		final StringBuilder sql = new StringBuilder("SELECT " + columns + " FROM " + table + " M WHERE 1 = 1");
		final List<Object> params = new ArrayList<>();
		if (from != null) {
			sql.append(" AND M.CREATED >= ?");
			params.add(from);
		}
		if (to != null) {
			sql.append(" AND M.CREATED <= ?");
			params.add(to);
		}
		if (senderPattern != null) {
			sql.append(" AND M.SENDER LIKE ?");
			params.add(senderPattern);
		}
		if (recipientPattern != null) {
			sql.append(" AND EXISTS (SELECT 1 FROM " + recipients + " LIKE ?)");
			params.add(recipientPattern);
		}
		sql.append(" ORDER BY M.CREATED, M.ID");
		return query(c, sql.toString(), row, params.toArray());
	}

	public static Date date(Timestamp ts) {
		return ts == null ? null : new Date(ts.getTime());
	}
}
