/*
 * Stores each banner together with its restriction, using the pooled data source and the SQL text
 * inherited from DBObjectStorage. addObject inserts the restriction first and binds its generated
 * id into the banner insert. updateObject updates both rows, keyed by banner id. deleteObject runs
 * two archive statements and then two deletes. Each of these runs as one transaction that is
 * rolled back on SQLException. Reads go through the inherited query helpers, which call back into
 * getFromResultSet to build each Banner.
 */
package com.evvitro.advertising.db2dataapi;

import com.evvitro.advertising.dataapi.IDataObject;
import com.evvitro.advertising.dataobjects.Banner;
import com.evvitro.advertising.dataobjects.Restriction;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.List;

public class DBBannersStorage extends DBObjectStorage {
	
			/**SQL keys**/
			private String[] sqlnames = new String[]{
				"bannersGetObject","bannersGetObjectsCount","bannersGetObjectsList",
				"bannersInsRestriction", "bannersInsBanner",
				"bannersMoveBannToARCH",
				"bannersMoveRestrToARCH",
				"bannersDelRestriction","bannersDelBanner",
				"bannersUpdBanner", "bannersUpdRestriction"};	
    
	  public IDataObject addObject(IDataObject obj)
	  {
	    // Works on the copy returned by Banner.clone, and that copy, with its new ids set, is what
	    // gets returned. A missing restriction is replaced by a default Restriction, so a
	    // restriction row is inserted even when the caller gave none.
	    Banner banner = (Banner)((Banner)obj).clone();
	    Connection connection =  null;
	    PreparedStatement preparedStatement = null;
		try {
			if (banner.getRestriction() == null)
				banner.setRestriction(new Restriction());

			Restriction restriction = banner.getRestriction();

			connection = dataSource.getConnection();
			connection.setAutoCommit(false);
			// The second argument, 1, is Statement.RETURN_GENERATED_KEYS, which makes
			// getGeneratedKeys below return the id of the new row.
			preparedStatement = connection.prepareStatement((String)sqlbase.get("bannersInsRestriction"), 1);
			preparedStatement.setTime(1, new Time(restriction.getBeginTime()));
			preparedStatement.setTime(2, new Time(restriction.getEndTime()));
			preparedStatement.setInt(3, restriction.getMaxCountForPeriod());
			preparedStatement.setInt(4, restriction.getPeriod());
			preparedStatement.setTime(5, new Time(restriction.getPeriodBetween()));
			preparedStatement.setInt(6, restriction.getMaxCount());
			preparedStatement.setInt(7, restriction.getCurrentCount());
			preparedStatement.setTimestamp(8, new Timestamp(restriction.getLastClickTime()));
			preparedStatement.setInt(9, restriction.getCountForPeriod());
			preparedStatement.setInt(10, getBooleanInt(restriction.isPeriodRestriction()));// periodRestriction
			preparedStatement.setInt(11, getBooleanInt(restriction.isCountersRestriction()));// counterRestriction
			preparedStatement.executeUpdate();
			// The first column of the generated-keys row is the new restriction id. It has to be
			// read before the banner insert, because parameter 5 of that insert needs it.
			ResultSet rs = preparedStatement.getGeneratedKeys();
			rs.next();

			int restrictionId = rs.getInt(1);

			banner.getRestriction().setRestrictionId(restrictionId);

			closeStatement(preparedStatement);

			preparedStatement = connection.prepareStatement((String)sqlbase.get("bannersInsBanner"), 1);
			preparedStatement.setInt(1, banner.getPriority());
			preparedStatement.setFloat(2, banner.getTotalCost());
			preparedStatement.setFloat(3, banner.getPerClickCost());
			preparedStatement.setInt(4, banner.getServiceId());
			preparedStatement.setInt(5, banner.getRestriction().getRestrictionId());
			preparedStatement.setInt(6, banner.getCompanyId());
			// Parameters 7, 9, 10 and 11 all take the same banner text, with its GSM7 length at 8
			// and its UTF-16 length at 12. The banner SQL decides how each copy is used.
			preparedStatement.setString(7, banner.getText());
			preparedStatement.setInt(8, banner.getGSM7_LEN());
			preparedStatement.setString(9, banner.getText());
			preparedStatement.setString(10, banner.getText());
			preparedStatement.setString(11, banner.getText());
			preparedStatement.setInt(12, banner.getUTF16_LEN());
			preparedStatement.setInt(13, banner.getState());
			preparedStatement.setTimestamp(14, new Timestamp(banner.getActivationTime()));
			preparedStatement.setString(15, banner.getShortName());
			preparedStatement.executeUpdate();

			rs = preparedStatement.getGeneratedKeys();
			rs.next();
			banner.setBannerId(rs.getInt(1));

			closeStatement(preparedStatement);

			// Nothing is committed until both inserts succeed. On SQLException null is returned.
			connection.commit();
		} catch (SQLException e) {
			// On failure both inserts are rolled back and the caller gets null, so a null result
			// means nothing was committed.
			logger.error("cannot execute query", e);
			rollback(connection);
			return null;
		} finally {
			closeConnection(connection);
			closeStatement(preparedStatement);
		}
	    return banner;
	  }

	  /**
	   * Returns the argument whether or not the delete succeeded, because deleteObject(int)
	   * reports errors only to the log.
	   */
	  public IDataObject deleteObject(IDataObject obj)
	  {
	    deleteObject(obj.getObjectId());
	    return obj;
	  }

	  /**
	   * Four statements run in one transaction, and each takes the banner id as its only
	   * parameter. Both ...ToARCH statements run before either delete, so a failure at any step
	   * rolls back the whole set.
	   */
	  public void deleteObject(int id)
	  {
	    PreparedStatement preparedStatement = null;
	    Connection connection = null;
		try {
			connection = dataSource.getConnection();
			connection.setAutoCommit(false);
			
			preparedStatement = connection.prepareStatement((String)sqlbase.get("bannersMoveBannToARCH"));
			preparedStatement.setInt(1, id);
			preparedStatement.executeUpdate();
			closeStatement(preparedStatement);
			
			preparedStatement = connection.prepareStatement((String)sqlbase.get("bannersMoveRestrToARCH"));
			preparedStatement.setInt(1, id);
			preparedStatement.executeUpdate();
			closeStatement(preparedStatement);
			
			// The restriction delete runs before the banner delete, and it is also keyed by the
			// banner id, not the restriction id.
			preparedStatement = connection.prepareStatement((String)sqlbase.get("bannersDelRestriction"));
			preparedStatement.setInt(1, id);
			preparedStatement.executeUpdate();
			closeStatement(preparedStatement);

			preparedStatement = connection.prepareStatement((String)sqlbase.get("bannersDelBanner"));
			preparedStatement.setInt(1, id);
			preparedStatement.executeUpdate();
			closeStatement(preparedStatement);

			connection.commit();
		} catch (SQLException e) {
			// The error is only logged, so callers see a normal return.
			logger.error("cannot execute query", e);
			rollback(connection);
			return;
		} finally {
			closeStatement(preparedStatement);
			closeConnection(connection);
		}
	    return;
	  }
	  /**
	   * A non-numeric id throws NumberFormatException from Integer.parseInt before any database
	   * work is done.
	   */
	  public void deleteObject(String id)
	  {
		  deleteObject(Integer.parseInt(id));
	  }
	  /**
	   * Looks up by id: byName is false, so the id is bound to the first parameter. A null result
	   * means there was no row or a SQL error was logged.
	   */
	  public IDataObject getObject(int id)
	  {

	    return super.getObject((String)sqlbase.get("bannersGetObject"), id, null, false);
	  }

	  public IDataObject getObject(String id)
	  {
	    return getObject(Integer.parseInt(id));
	  }
	  
	  public int getObjectCount(){
		  return super.getObjectCount((String)sqlbase.get("bannersGetObjectsCount"));
	  }
	  
	  /**
	   * from is a zero-based row offset and count is the largest page size; the paging itself is
	   * done in DBObjectStorage.getObjectList.
	   */
	  public List getObjectList(int from, int count){
		  return super.getObjectList((String)sqlbase.get("bannersGetObjectsList"), from, count);
	  }
	  

	  /**
	   * Updates the given object in place and returns it, or returns null after a rollback on
	   * SQLException. The banner must carry a restriction, because getRestriction() is
	   * dereferenced without a null check and a NullPointerException from it is not caught here.
	   */
	  public IDataObject updateObject(IDataObject obj)
	  {
	    Banner banner = (Banner)obj;
	    PreparedStatement preparedStatement = null;

	    Connection connection = null;
		try {
			connection = dataSource.getConnection();
			connection.setAutoCommit(false);
			preparedStatement = connection.prepareStatement((String)sqlbase.get("bannersUpdBanner"));
			preparedStatement.setInt(1, banner.getPriority());
			preparedStatement.setFloat(2, banner.getTotalCost());
			preparedStatement.setFloat(3, banner.getPerClickCost());
			preparedStatement.setInt(4, banner.getServiceId());
			
			preparedStatement.setInt(5, banner.getCompanyId());
			// Uses the same text and length layout as the insert, shifted down by one because no
			// restriction id is bound: the text goes at 6, 8, 9 and 10, the GSM7 length at 7 and
			// the UTF-16 length at 11.
			preparedStatement.setString(6, banner.getText());
			preparedStatement.setInt(7, banner.getGSM7_LEN());
			preparedStatement.setString(8, banner.getText());
			preparedStatement.setString(9, banner.getText());
			preparedStatement.setString(10, banner.getText());
			preparedStatement.setInt(11, banner.getUTF16_LEN());
			preparedStatement.setInt(12, banner.getState());
			preparedStatement.setTimestamp(13, new Timestamp(banner.getActivationTime()));
			preparedStatement.setString(14, banner.getShortName());
			
			// The banner id is bound last and selects the row to change.
			preparedStatement.setInt(15, banner.getBannerId());
			
			preparedStatement.executeUpdate();
			closeStatement(preparedStatement);
			
		      String query = null;
		      query = (String)sqlbase.get("bannersUpdRestriction");
		      Restriction restriction = banner.getRestriction();
		      preparedStatement = connection.prepareStatement(query);
		      preparedStatement.setTime( 1, new Time( restriction.getBeginTime() ) );
		      preparedStatement.setTime( 2, new Time( restriction.getEndTime() ) );
		      preparedStatement.setInt( 3, restriction.getMaxCountForPeriod() );
		      preparedStatement.setInt( 4, restriction.getPeriod() );
		      preparedStatement.setTime( 5, new Time( restriction.getPeriodBetween() ) );
		      preparedStatement.setInt( 6, restriction.getMaxCount() );
		      preparedStatement.setInt( 7, restriction.getCurrentCount() );
		      preparedStatement.setTimestamp( 8, new Timestamp( restriction.getLastClickTime() ) );
		      preparedStatement.setInt( 9, restriction.getCountForPeriod() );
		      preparedStatement.setInt( 10, getBooleanInt( restriction.isPeriodRestriction() ) );
		      preparedStatement.setInt( 11, getBooleanInt( restriction.isCountersRestriction() ) );

		      // The restriction row is selected by the banner id, so the restriction's own id is
		      // never read during an update.
		      preparedStatement.setInt( 12, banner.getBannerId() );
		      preparedStatement.executeUpdate();
		      closeStatement( preparedStatement );

			connection.commit();
		} catch (SQLException e) {
			logger.error("cannot execute query", e);
			rollback(connection);
			return null;
		} finally {
			closeStatement(preparedStatement);
			closeConnection(connection);
		}
	    return banner;
	  }

	public String[] getSQLNames() {
		return sqlnames;
	}

	/**
	 * Maps the current row with IDX_BANNER_SCHEMA1, the same layout that DBDelBanners uses for
	 * deleted banners.
	 */
	public IDataObject getFromResultSet(ResultSet rs) {
		return Banner.setFromResultSet(rs, ASqlIndexBase.IDX_BANNER_SCHEMA1);
	}
}
