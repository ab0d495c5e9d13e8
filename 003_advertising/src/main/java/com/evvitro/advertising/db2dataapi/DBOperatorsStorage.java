/*
 * Maps operator records between the database and Operator objects. Reads, counts and paging hand
 * the query for the matching key in sqlbase to DBObjectStorage, and getFromResultSet turns rows
 * into objects. updateObject writes the operator row and then its restriction row on one
 * connection with auto-commit off, and commits only after both statements succeed. Every key this
 * class looks up in sqlbase is one of those listed in sqlnames.
 */
package com.evvitro.advertising.db2dataapi;

import com.evvitro.advertising.dataapi.IDataObject;
import com.evvitro.advertising.dataobjects.Operator;
import com.evvitro.advertising.dataobjects.Restriction;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.List;

/**
 * Реализация DAO интерфейса для Operator 
 *
 */
public class DBOperatorsStorage extends DBObjectStorage
{
    /**
     * Statement keys reported through getSQLNames; each key looked up in sqlbase below is one of
     * these five.
     */
    private String[] sqlnames = { "operatorsGetObject", "operatorsUpdOperator", "operatorsUpdRestriction", "operatorsGetObjectsCount",
            "operatorsGetObjectsList" };

    public IDataObject getFromResultSet(ResultSet rs)
    {
        // Converts the current row using the operator column layout constant from ASqlIndexBase.
        return Operator.setFromResultSet(rs, ASqlIndexBase.IDX_OPERATOR_SCHEMA1);
    }

    public String[] getSQLNames()
    {
        return sqlnames;
    }
    
    public IDataObject addObject(IDataObject dobject)
    {
        return null;
    }
    public IDataObject deleteObject(IDataObject dobject)
    {
        return null;
    }
    public void deleteObject(int objectId)
    {
    }
    public void deleteObject(String objectName)
    {
    }
    

    /** получить данные объекта
     * @param objectId ИД объекта
     * @return IDataObject объект
     */
    public IDataObject getObject(int objectId)
    {
        // Passes the id with null and false; the by-name form in the service storage passes these
        // arguments differently.
        return super.getObject((String) sqlbase.get("operatorsGetObject"), objectId, null, false);
    }

    /** получить данные объекта
     * @param objectName ИД объекта в виде строки
     * @return IDataObject объект
     */
    public IDataObject getObject(String objectName)
    {
        // The string is parsed as a numeric id, not matched as a name, so a non-numeric value ends
        // in NumberFormatException from Integer.parseInt.
        return getObject(Integer.parseInt(objectName));
    }
    public int getObjectCount()
    {
        return super.getObjectCount((String) sqlbase.get("operatorsGetObjectsCount"));
    }

    /** получить список объектов
     * @param start позиция начало списка 
     * @param end позиция окончания списка
     * @return List список объектов
     */
    public List getObjectList(int start, int end)
    {
        return super.getObjectList((String) sqlbase.get("operatorsGetObjectsList"), start, end);
    }

    /** обновить данные объекта
     * @param dobject объект
     * @return IDataObject объект
     */
    public IDataObject updateObject(IDataObject dobject)
    {
        Operator task = (Operator) dobject;
        Connection con = null;
        PreparedStatement prepStmt = null;
        try
        {
            con = this.dataSource.getConnection();
            // Auto-commit is off so the operator update and the restriction update below are
            // committed together or rolled back together.
            con.setAutoCommit(false);

            String sql = (String) sqlbase.get("operatorsUpdOperator");
            prepStmt = con.prepareStatement(sql);
            // Parameter order must match the operatorsUpdOperator text: the name is bound first
            // and the operator id second.
            prepStmt.setString(1, task.getOperatorName());
            prepStmt.setInt(2, task.getOperatorId());
            prepStmt.executeUpdate();
            closeStatement(prepStmt);
            
            sql = (String) sqlbase.get("operatorsUpdRestriction");
            Restriction restr = task.getRestriction();
            prepStmt = con.prepareStatement(sql);
            // The restriction's times are millisecond values wrapped in java.sql.Time and
            // Timestamp; parameter 12 is the operator id, not a restriction id, so this update is
            // keyed by operator.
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
            prepStmt.setInt(12, task.getOperatorId());
            prepStmt.executeUpdate();
            closeStatement(prepStmt);
            
            con.commit();
        }
        catch (SQLException e)
        {
            logger.error("cannot execute query", e);
            if (con != null)
            {
                try
                {
                    // A rollback failure is only logged, so the original SQLException still
                    // decides the result.
                    con.rollback();
                }
                catch (SQLException re)
                {
                    logger.error("cannot rollback", re);
                }
            }
            // Failure reaches the caller only as a null result; the finally block still closes the
            // statement and the connection.
            return null;
        }
        finally
        {
            closeStatement(prepStmt);
            closeConnection(con);
        }
        // On success the same instance that was passed in is returned.
        return task;
    }
}
