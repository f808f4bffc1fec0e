/*
 * Process-wide state shared between screens through public static fields: session values, the web
 * service base URL, demo-mode flag and credentials, the current user and server, and loaded
 * events. Nothing here is synchronized or saved, so values last only as long as the process.
 */
package com.belrinex.kantech2in1;

import com.belrinex.kantech2in1.objects.KTEvent;
import com.belrinex.kantech2in1.objects.KTServer;

import java.util.ArrayList;

public class StaticDatas {
	
	public static String SessionKey = null;
	public static String CardRight = null;	
	
	public static String WebServiceUrl = "http://192.168.0.218:8000/SmartService/";	
	/**
	 * When true, ServerDetailFragment ignores saves and greys its OK button, and
	 * ServerListFragment skips loading servers.
	 */
	public static boolean isDemoMode = false;
	public static final String demo_serverurl = "demo.server.example";
	public static final String demo_username = "demo_user";
	public static final String demo_password = "DEMO_PASSWORD_PLACEHOLDER";
	public static final CharSequence demo_port = "8801";
	public static final String demo_servername = "Demo";
	
	public static boolean useHttps = false;
	
	public static boolean extendableSchedule;
	
	/**
	 * When true and no server is being edited, ServerDetailFragment hides the default-server
	 * option; ServerListFragment clears it before add or select.
	 */
	public static boolean isSecondLogin = false;
	
	public static ArrayList<KTEvent> arrEvents;
	
	public static String curUser;	
	
	public static KTServer curServer;
	
	public static String[] cardinfoTitles;	
	public static boolean isTabletDevice = false;
}
