/*
 * Sets up the web-side data API over the file base: init initializes the AdvFileBase instance and
 * passes it to each of six storages under the key "base", and nametoStorage routes a type name to
 * one of them.
 */
package com.evvitro.advertising.hashfile.dataapi;

import com.evvitro.advertising.dataapi.AbstractWebDataAPI;
import com.evvitro.advertising.dataapi.IDataObjectStorage;

import java.util.Properties;

public class WebFileDataAPI  extends AbstractWebDataAPI
{
	private AdvFileBase base = null;
	/**
	 * Order matters: nametoStorage picks storages by index (0 banners, 1 deleted banners, 2
	 * services, 3 deleted services, 4 operators, 5 regions).
	 */
	private IDataObjectStorage[] ObjectStorages =
	{
		new FileBannersStorage(),
		new FileDelBanners(),
    	new FileServicesStorage(),
		new FileDelServices(),

		new FileOperatorsStorage(),
		new FileRegionsStorage()
 	};


	public boolean init( Properties prop )
	{
		base = AdvFileBase.getInstance();
		boolean b1 = base.initBase( prop );
		Properties p = new Properties();
		p.put( "base",base );
		for( int i=0;i<ObjectStorages.length; i++ )
			ObjectStorages[i].init( p );

		// Storages are initialized even when initBase returns false, and only that result is
		// reported.
		return b1;
	}
	// maps the object type code from objtoint to its storage
	protected IDataObjectStorage nametoStorage(String type)
	{
		IDataObjectStorage oss = null;
		int itype = objtoint(type);
		switch( itype )
		{
			case BANNERS: oss = ObjectStorages[0];break;
			case BANNER: oss = ObjectStorages[0];break;
			case SERVICES: oss = ObjectStorages[2];break;
			case SERVICE: oss = ObjectStorages[2];break;
			case DELSERVICES: oss = ObjectStorages[3];break;
			case DELBANNERS: oss = ObjectStorages[1];break;
			case OPERATORS: oss = ObjectStorages[4];break;
			case REGIONS: oss = ObjectStorages[5];break;
			default: return null;
		}

		return 	oss;
	}

}
