/*
 * Closes JDBC resources quietly: null arguments are ignored, and an SQLException is logged through
 * the logger set by init.
 */
package com.evvitro.advertising.util;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

public class JDBCUtils {
	/**
	 * Stays null until init runs, so a failing close before init throws NullPointerException from
	 * the catch.
	 */
	private static Logger logger = null;

	public static void init(Logger l){
		logger = l;
	}

	public static void closeConnection(Connection con){
		try { con.close(); } catch(SQLException ex) {
			logger.error("cannot close connection", ex);
		} catch(NullPointerException ex){}
	}
	
	public static void closeStatement(Statement preparedStatement){
		try { preparedStatement.getResultSet().close(); } catch(NullPointerException | SQLException ex) {
		}
		
		try { preparedStatement.close(); } catch(SQLException ex) {
			logger.error("cannot close preparedStatement", ex);
		} catch(NullPointerException ex){}
	}
}
