/*
 * Serves as the shared base for the table storages. It holds a pooled data source and a Properties
 * of SQL text, runs count, paged-list and single-row queries, and calls the subclass's
 * getFromResultSet to turn each row into a data object. Each query opens its own connection and
 * closes it with the statement in finally. SQL errors are logged and turned into -1, null or an
 * empty result instead of being thrown.
 */
package com.evvitro.advertising.db2dataapi;

import com.evvitro.advertising.dataapi.IDataObject;
import com.evvitro.advertising.dataapi.IDataObjectStorage;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.dbcp.BasicDataSource;
import org.apache.log4j.Logger;

public abstract class DBObjectStorage implements IDataObjectStorage 
{
	public static Logger logger = Logger.getLogger(DBObjectStorage.class);

	protected BasicDataSource dataSource = null;
	
	private static int INT_TRUE=1;
	private static int INT_FALSE=0;

	protected Properties sqlbase = null;

	/**
	 * One Properties object serves both roles: its "dataSource" entry is the pool, and its other
	 * entries are the SQL strings that subclasses fetch with sqlbase.get. init must be called
	 * before any query, because dataSource stays null until then.
	 */
	public boolean init(Properties param){
		this.dataSource = ((BasicDataSource)param.get("dataSource"));
		this.sqlbase = param;
		return true;
	}

	public boolean release()
	{ 
		return true; 
	}

	/**
	 * The counter methods have empty bodies, so incrementing or decrementing through this storage
	 * has no effect.
	 */
	public void decObjectCounter(String recobjname, int id){}

	public void decObjectCounter(String recobjname, String id)
	{
	}

	public void decObjectCounter(String recobjname, IDataObject dobj)
	{
	}

	public void incObjectCounter(String recobjname, int id){}

	public void incObjectCounter(String recobjname, String id)
	{
	}

	public void incObjectCounter(String recobjname, IDataObject dobj)
	{
	}
	public abstract String[] getSQLNames();
	
	/**
	 * The argument is the SQL text itself, not a key. The method returns the int in the column
	 * labelled total from the first row, or -1 when there is no row or the query fails.
	 */
	public int getObjectCount(String sqlname){
		
        int total = -1;
        PreparedStatement preparedStatement = null;
        Connection connection = null;
        try {
          connection = dataSource.getConnection();
          preparedStatement = connection.prepareStatement(sqlname);
          ResultSet rs = preparedStatement.executeQuery();
          if(rs.next())
          total = rs.getInt("total");
        }
        catch (SQLException e)
        {
          logger.error("cannot execute query", e);
          return total;
        } finally {
          closeConnection(connection);
          closeStatement(preparedStatement);
        }
		return total;
	}
	public abstract IDataObject getFromResultSet(ResultSet rs);
	

	public List getObjectList(String sql, int from, int count){
		List result = new ArrayList();
        PreparedStatement preparedStatement = null;
        Connection connection = null;

        try
        {
          connection = dataSource.getConnection();
          preparedStatement = connection.prepareStatement(sql,
              ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY );

          ResultSet rs = preparedStatement.executeQuery();
          // JDBC rows start at 1, so the zero-based offset from maps to row from+1. For example,
          // with from=20 and count=10 the page is rows 21 to 30. An offset past the end gives an
          // empty list.
          if (!rs.absolute(from+1)){
        	  return result;
          }

          for (int i=0;i<count;i++){
        	  result.add(getFromResultSet(rs));
        	  // isLast stops the loop at the final row, so a page with only 3 rows left and
        	  // count=10 yields 3 objects. A count of 0 or less yields none.
        	  if (rs.isLast())
        			  break;
        	  rs.next();
          }
        }
        catch (SQLException e)
        {
          logger.error("cannot execute query", e);
          return null;
        } finally {
          closeConnection(connection);
          closeStatement(preparedStatement);
        }
        return result;
	}

	/**
	 * When byName is true the name is bound to the first parameter and id is ignored; otherwise
	 * the id is bound. Only the first row is used, and null means there was no row or an error was
	 * logged.
	 */
	public IDataObject getObject(String sql, int id, String name, boolean byName)
	{
		PreparedStatement preparedStatement = null;
        Connection connection = null;
        IDataObject object = null;

        try
        {
          connection = dataSource.getConnection();
          preparedStatement = connection.prepareStatement(
        			  sql,
					  ResultSet.TYPE_SCROLL_INSENSITIVE,
					  ResultSet.CONCUR_READ_ONLY);
					if (!byName) {
						preparedStatement.setInt(1, id);
					} else {
						preparedStatement.setString(1, name);
					}

          ResultSet rs = preparedStatement.executeQuery();
          if (rs.next()){
        	  object = getFromResultSet(rs);
          }
        }
        catch (SQLException e)
        {
          logger.error("cannot execute query", e);
          return object;
        } finally {
          closeConnection(connection);
          closeStatement(preparedStatement);
        }

		return object;
	}
	
	  /**
	   * The statement's current result set is closed first, and any failure there is ignored so
	   * that the statement close still runs.
	   */
	  protected void closeStatement(Statement ps)
	  {
	    if (ps != null) {
	        try {
	          if (ps.getResultSet() != null) {
	            ps.getResultSet().close();
	          }
	        } catch (SQLException e) {
	        }
	        try {
	        	ps.close();
	        } catch (SQLException e) {
	          logger.error("cannot close preparedStatement", e);
	        }
	    }
	  }

	  protected void rollback(Connection connection) {
	    if (connection != null)
	    {
	      try {
	        connection.rollback();
	      } catch (SQLException e) {
	        logger.error("cannot close connection", e);
	      }
	    }
	  }

	  protected void closeConnection(Connection connection) {
	    if (connection != null)
	    {
	      try {
	        connection.close();
	      }
	      catch (SQLException e) {
	        logger.error("cannot close connection", e);
	      }
	    }
	  }
	  
	  /**
	   * Turns a boolean into 1 or 0 for int flag columns, such as the two restriction flags bound
	   * by DBBannersStorage.
	   */
	  protected static int getBooleanInt(boolean param)
	  {  
		  if(param)
			  return INT_TRUE;
		  return INT_FALSE;
	  }

}
