/*
 * Contract for a cache fed by a data API and a web data API, filled by loadData and emptied by
 * freeResources.
 */
package com.evvitro.advertising.cache;

import com.evvitro.advertising.dataapi.IDataAPI;
import com.evvitro.advertising.dataapi.IWebDataAPI;

public interface ICache  {
    public IDataAPI getDataAPI ();
    public IWebDataAPI getWebDataAPI ();
    public void setDataAPI (IDataAPI api);
    public void setWebDataAPI (IWebDataAPI api);
    public boolean loadData ();
    public int freeResources ();
}
