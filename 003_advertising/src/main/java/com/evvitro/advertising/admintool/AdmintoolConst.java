/*
 * Defines the admin command names and gives each one a number, so a received command string can be
 * turned into an index through commadnames.
 */
package com.evvitro.advertising.admintool;

import java.util.HashMap;

public class AdmintoolConst {

	public static final String GET_STAT_COUNT="get_stat_system";
	public static final String GET_STAT_COUNT_ONE="statone";
	public static final String GET_STAT_UNUSUAL_OBJECT="get_stat_objects";
	public static final String GET_STAT_UNUSUAL_OBJECT_ONE="unobone";
	public static final String RESET_SERVER="reset";
	public static final String STOP_SERVER="stop";
	public static final String STOP_BANNER_DELIVERY="stop_banner_del";
	public static final String RESUME_BANNER_DELIVERY="resume_banner_del";
	public static final String ADD_BANNER="addb";
	public static final String REMOVE_BANNER="remove_banner";
	public static final String CHANGE_BANNER="change_banner";
	public static final String GET_ALL_BANNERS="get_all_banners";
	public static final String GET_BANNER="get_banner";
	
	/**
	 * The order of this array fixes each command's number. GET_STAT_COUNT is 0 and GET_BANNER is
	 * 12, so inserting or reordering entries renumbers every later command.
	 */
	public static String[] cmd=
		{
			GET_STAT_COUNT, GET_STAT_COUNT_ONE, GET_STAT_UNUSUAL_OBJECT, GET_STAT_UNUSUAL_OBJECT_ONE, RESET_SERVER, 
			STOP_SERVER, STOP_BANNER_DELIVERY, RESUME_BANNER_DELIVERY, ADD_BANNER, REMOVE_BANNER, 
			CHANGE_BANNER, GET_ALL_BANNERS, GET_BANNER
		};
	
	public static HashMap commadnames=new HashMap();
	
	static
	{
		for (int i=0;i<cmd.length;i++)
		{
			// Each name maps to its boxed array index. If a name appeared twice, only its last
			// index would be kept.
			commadnames.put(cmd[i], new Integer(i));
		}	
	}
}
