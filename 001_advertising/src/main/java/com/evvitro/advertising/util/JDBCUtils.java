package com.evvitro.advertising.util;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

/**
 * init must run before a close can fail, because the error branches call logger.
 */
public class JDBCUtils {
	private static Logger logger = null;

	public static void init(Logger lg) {
		logger = lg;
	}

	/**
	 * Closes the connection given
	 * 
	 * @param conn
	 *            the connection
	 */
	static public void closeConnection(Connection conn) {
		try {
			// A null conn is ignored through the NullPointerException catch.
			conn.close();
		} catch (SQLException e) {
			logger.error("cannot close connection", e);
		} catch (NullPointerException e) {
			/* OK, ignore */
		}
	}

	/**
	 * Closes the statement given, including the ResultSet, if available.
	 * 
	 * @param stmt
	 *            the statement
	 */
	static public void closeStatement(Statement stmt) {
		try {
			// getResultSet gives null when there is no current result; that is ignored, and the
			// statement is closed regardless.
			stmt.getResultSet().close();
		} catch (SQLException e) {
			/* OK, ignore */
		} catch (NullPointerException e) {
			/* OK, ignore */
		}

		try {
			stmt.close();
		} catch (SQLException e) {
			logger.error("cannot close preparedStatement", e);
		} catch (NullPointerException e) {
			/* OK, ignore */
		}
	}

}
