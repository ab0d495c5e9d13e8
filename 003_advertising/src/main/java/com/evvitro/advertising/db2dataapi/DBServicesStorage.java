/*
 * Stores, reads, updates and deletes services, and each service is tied to one restriction row.
 * addObject inserts the restriction first and uses its generated key in the service insert, so the
 * two inserts can't be swapped. updateObject rewrites both rows, and deleteObject(int) runs eight
 * keyed statements in a fixed order. Each of these write paths uses one connection with
 * auto-commit off and rolls back on SQLException. Reads, counts and paging go through
 * DBObjectStorage with statements looked up in sqlbase, and getFromResultSet turns rows into
 * Service objects.
 */
package com.evvitro.advertising.db2dataapi;

import com.evvitro.advertising.dataapi.IDataObject;
import com.evvitro.advertising.dataobjects.Restriction;
import com.evvitro.advertising.dataobjects.Service;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.List;

/**
 * Реализация DAO интерфейса для Service 
 *
 */
public class DBServicesStorage extends DBObjectStorage
{
    /**
     * All sixteen statement keys this storage reports through getSQLNames; every key used below,
     * including those in delservsql, is in this list.
     */
    private String[] sqlnames = { "servicesGetObjectByName", "servicesGetObject", "servicesGetObjectsCount", "servicesGetObjectsList",
            "servicesInsRestriction", "servicesInsService", "servicesUpdService", "servicesUpdRestriction", "servicesMoveServToARCH",
            "servicesMoveRestrToARCH", "servicesMoveBanToARCH", "servicesMoveBanRestrToARCH", "servicesDelRestriction", "servicesDelService",
            "servicesDelServBanner", "servicesDelServBannerRestriction" };
    /**
     * Statements run by deleteObject(int) in array order, each given the service id as its only
     * parameter; the four Move keys come before the four Del keys.
     */
    String[] delservsql = { "servicesMoveServToARCH", "servicesMoveRestrToARCH", "servicesMoveBanToARCH", "servicesMoveBanRestrToARCH",
            "servicesDelRestriction", "servicesDelService", "servicesDelServBanner",
            "servicesDelServBannerRestriction" };

    public IDataObject getFromResultSet(ResultSet rs)
    {
        return Service.setFromResultSet(rs, ASqlIndexBase.IDX_SERVICE_SCHEMA1);
    }

    public String[] getSQLNames()
    {
        return sqlnames;
    }
    
    /** 
     * добавление объекта в базу
     * @param dobject объект
     * @return IDataObject объект с ИД и расписанием по умолчанию
     */
    public IDataObject addObject(IDataObject dobject)
    {
        // Ids are set on the object returned by clone(), not on the argument, and that object is
        // what the caller gets back.
        Service task = (Service) ((Service) dobject).clone();
        Connection con = null;
        PreparedStatement ps = null;
        try
        {
            // A service without a restriction gets a default Restriction, so a restriction row and
            // its key exist before the service insert needs them.
            if (task.getRestriction() == null)
                task.setRestriction(new Restriction());
            Restriction restriction = task.getRestriction();
            con = this.dataSource.getConnection();
            con.setAutoCommit(false);
            String savsql = (String) sqlbase.get("servicesInsRestriction");
            // RETURN_GENERATED_KEYS is needed to read back the new restriction id after the
            // insert.
            ps = con.prepareStatement(savsql, Statement.RETURN_GENERATED_KEYS);
            // создание нового расписания
            ps.setTime(1, new Time(restriction.getBeginTime()));
            ps.setTime(2, new Time(restriction.getEndTime()));
            ps.setInt(3, restriction.getMaxCountForPeriod());
            ps.setInt(4, restriction.getPeriod());
            ps.setTime(5, new Time(restriction.getPeriodBetween()));
            ps.setInt(6, restriction.getMaxCount());
            ps.setInt(7, restriction.getCurrentCount());
            ps.setTimestamp(8, new Timestamp(restriction.getLastClickTime()));
            ps.setInt(9, restriction.getCountForPeriod());
            ps.setInt(10, getBooleanInt(restriction.isPeriodRestriction()));
            ps.setInt(11, getBooleanInt(restriction.isCountersRestriction()));
            ps.executeUpdate();
            // Only the first column of the first generated-key row is read; it becomes the
            // restriction id and then parameter 3 of the service insert.
            ResultSet rs = ps.getGeneratedKeys();
            rs.next();
            int keyvalue = rs.getInt(1);
            task.getRestriction().setRestrictionId(keyvalue);
            closeStatement(ps);

            savsql = (String) sqlbase.get("servicesInsService");
            ps = con.prepareStatement(savsql, Statement.RETURN_GENERATED_KEYS);
            ps.setString(1, task.getName());
            ps.setInt(2, task.getState());
            ps.setInt(3, task.getRestriction().getRestrictionId());
            // Parameter 4 is a fixed literal rather than a value taken from the service.
            ps.setString(4, "BY WEB_DB2_DATA_API");
            ps.setString(5, task.getShortName());
            ps.executeUpdate();
            rs = ps.getGeneratedKeys();
            rs.next();
            keyvalue = rs.getInt(1);
            // The new service id comes from the second insert's generated key, read the same way
            // as the restriction id.
            task.setServiceId(keyvalue);
            closeStatement(ps);

            con.commit();
        }
        catch (SQLException e)
        {
            logger.error("cannot execute query", e);
            // An SQLException in either insert rolls back both, so no restriction row is kept
            // without its service, and the method then returns null.
            rollback(con);
            task = null;
        }
        finally
        {
            closeStatement(ps);
            closeConnection(con);
        }
        return task;
    }
    
    /**
     * удаление объекта
     * @param dobject объект
     * @return IDataObject объект
     */
    public IDataObject deleteObject(IDataObject dobject)
    {
        // The argument is returned whether or not the delete succeeded, because deleteObject(int)
        // reports failure only through the log.
        deleteObject(dobject.getObjectId());
        return dobject;
    }

    /**
     * удаление объекта по ИД
     * @param objectId ИД объекта
     */
    public void deleteObject(int objectId)
    {
        Connection con = null;
        PreparedStatement ps = null;
        try
        {
            con = this.dataSource.getConnection();
            con.setAutoCommit(false);
            // Example: for id 42 the eight statements run in delservsql order with 42 bound as
            // parameter 1 each time, and a failure at any step rolls back the earlier ones.
            for (int i = 0; i < delservsql.length; i++)
            {
                ps = con.prepareStatement((String) sqlbase.get(delservsql[i]));
                ps.setInt(1, objectId);
                ps.executeUpdate();
                closeStatement(ps);
            }
            con.commit();
        }
        catch (SQLException e)
        {
            logger.error("cannot execute query", e);
            // Errors are logged and rolled back but not rethrown, so callers of this void method
            // see no failure.
            rollback(con);
        }
        finally
        {
            closeStatement(ps);
            closeConnection(con);
        }
    }

    /**
     * удаление объекта по имени
     * @param objectName имя объекта
     */
    public void deleteObject(String objectName)
    {
        // Resolves the name through the by-name query and then deletes by the id found.
        IDataObject sobj = getObject(objectName);
        deleteObject(sobj.getObjectId());
    }

    /** получить данные объекта
     * @param objectId ИД объекта
     * @return IDataObject объект
     */
    public IDataObject getObject(int objectId)
    {
        return super.getObject((String) sqlbase.get("servicesGetObject"), objectId, null, false);
    }

    /** получить данные объекта
     * @param objectName имя объекта
     * @return IDataObject объект
     */
    public IDataObject getObject(String objectName)
    {
        // Here a string is treated as a name: the by-name query gets -1 and the name where
        // getObject(int) passes the id and null, with the flag set to true.
        return super.getObject((String) sqlbase.get("servicesGetObjectByName"), -1, objectName, true);
    }
    public int getObjectCount()
    {
        return super.getObjectCount((String) sqlbase.get("servicesGetObjectsCount"));
    }

    /** получить список объектов
     * @param start позиция начало списка 
     * @param end позиция окончания списка
     * @return List список объектов
     */
    public List getObjectList(int start, int end)
    {
        return super.getObjectList((String) sqlbase.get("servicesGetObjectsList"), start, end);
    }

    /** обновить данные объекта
     * @param dobject объект
     * @return IDataObject объект
     */
    public IDataObject updateObject(IDataObject dobject)
    {
        Service service = (Service) dobject;
        Connection con = null;
        PreparedStatement prepStmt = null;
        try
        {
            con = this.dataSource.getConnection();
            // Auto-commit is off so the service and restriction updates commit together.
            con.setAutoCommit(false);
            
            String sql = (String) sqlbase.get("servicesUpdService");
            prepStmt = con.prepareStatement(sql);
            prepStmt.setString(1, service.getName());
            prepStmt.setInt(2, service.getState());
            prepStmt.setString(3, service.getShortName());
            prepStmt.setInt(4, service.getServiceId());
            prepStmt.executeUpdate();
            closeStatement(prepStmt);
            
            sql = (String) sqlbase.get("servicesUpdRestriction");
            // The restriction comes from the service; its parameters follow the insert order in
            // addObject, and the service id is added as parameter 12.
            Restriction restr = service.getRestriction();
            prepStmt = con.prepareStatement(sql);
            prepStmt.setTime(1, new Time(restr.getBeginTime()));
            prepStmt.setTime(2, new Time(restr.getEndTime()));
            prepStmt.setInt(3, restr.getMaxCountForPeriod());
            prepStmt.setInt(4, restr.getPeriod());
            prepStmt.setTime(5, new Time(restr.getPeriodBetween()));
            prepStmt.setInt(6, restr.getMaxCount());
            prepStmt.setInt(7, restr.getCurrentCount());
            prepStmt.setTimestamp(8, new Timestamp(restr.getLastClickTime()));
            prepStmt.setInt(9, restr.getCountForPeriod());
            prepStmt.setInt(10, getBooleanInt(restr.isPeriodRestriction()));
            prepStmt.setInt(11, getBooleanInt(restr.isCountersRestriction()));
            prepStmt.setInt(12, service.getServiceId());
            prepStmt.executeUpdate();
            closeStatement(prepStmt);
            
            con.commit();
        }
        catch (SQLException e)
        {
            logger.error("cannot execute query", e);
            rollback(con);
            // A null result signals failure; on success the argument itself is returned.
            return null;
        }
        finally
        {
            closeStatement(prepStmt);
            closeConnection(con);
        }
        return service;
    }
}
