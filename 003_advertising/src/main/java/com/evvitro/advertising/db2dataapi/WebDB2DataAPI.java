/*
 * Sets up the database layer. init builds the path to the query file, loads it into an AdvSQLBase,
 * creates a DBCP connection pool, puts the pool into the shared query map and then initialises
 * every storage with that map. nametoStorage picks one of the five storage instances by the code
 * from objtoint, and deInit closes the pool.
 */
package com.evvitro.advertising.db2dataapi;

import com.evvitro.advertising.dataapi.AbstractWebDataAPI;
import com.evvitro.advertising.dataapi.IDataObjectStorage;

import java.util.Properties;

import org.apache.commons.dbcp.BasicDataSource;

/** 
 * Class com.evvitro.advertising.db2dataapi.WebDB2DataAPI 
 * Реализация интерфейса взаимодействия с DB
 * с использованием пула соединений BasicDataSource
 * для получения JDBC-соединения
 * */
public class WebDB2DataAPI extends AbstractWebDataAPI
{

    private AdvSQLBase sqls = null;
    /**
     * Storage instances used by nametoStorage; the case labels there select by index into this
     * array, so its order must not change.
     */
    private IDataObjectStorage[] ObjectStorages = 
        { 
            new DBBannersStorage(), 
            new DBDelBanners(), 
            new DBServicesStorage(),
            new DBDelServices(),
            new DBOperatorsStorage()
        };
    private BasicDataSource dataSource = null;

    protected IDataObjectStorage nametoStorage(String objName)
    {
        // Codes 0 and 1 share DBBannersStorage and codes 2 and 3 share DBServicesStorage; 4, 5 and
        // 7 each select one storage, and any other code returns null.
        switch (objtoint(objName))
        {
        case 0:
            return ObjectStorages[0];
        case 1:
            return ObjectStorages[0];
        case 2:
            return ObjectStorages[2];
        case 3:
            return ObjectStorages[2];
        case 4:
            return ObjectStorages[3];
        case 5:
            return ObjectStorages[1];
        case 7:
            return ObjectStorages[4];
        }
        return null;
    }

    public boolean init(Properties props) throws Exception
    {
        String elementSQLPath = props.getProperty("configPath");
        if (elementSQLPath == null)
            elementSQLPath = "./";
        else
            elementSQLPath = elementSQLPath + "/";
        // Example: configPath conf and WebDataAPIQueries q.xml give conf/q.xml; without configPath
        // the path becomes ./q.xml.
        elementSQLPath = elementSQLPath + props.getProperty("WebDataAPIQueries");
        if (elementSQLPath != null && elementSQLPath.length() != 0)
        {
            sqls = new AdvSQLBase(elementSQLPath.trim());
            // The pool must exist before it is put into the map, and the map must hold it before
            // any storage's init runs, so these three steps keep this order.
            OpenBase(props);
            sqls.getSQLbase().put("dataSource", dataSource);
            for (int i = 0; i < this.ObjectStorages.length; i++)
            {
                this.ObjectStorages[i].init(sqls.getSQLbase());
            }
            return true;
        }
        return false;
    }
    
    protected void OpenBase(Properties props)
    {
        dataSource = new BasicDataSource();
        dataSource.setDriverClassName(props.getProperty("driverClassName"));
        dataSource.setUsername(props.getProperty("user"));
        dataSource.setPassword(props.getProperty("password"));
        dataSource.setUrl(props.getProperty("urlDB2"));
        dataSource.setValidationQuery(props.getProperty("validationQuery"));
        // Two connections are opened up front, a borrower waits at most 100 ms for a free one, and
        // prepared statements are not pooled.
        dataSource.setInitialSize(2);
        dataSource.setMaxWait(100L);
        dataSource.setPoolPreparedStatements(false);
    }

    /**
     * Closes the connection pool created in init and always returns false.
     */
    public boolean deInit() throws Exception
    {
        if (dataSource != null)
            dataSource.close();
        return false;
    }

}
