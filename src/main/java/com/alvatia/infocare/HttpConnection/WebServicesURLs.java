/*
 * Builds each web-service address from one server base that is read from a system property with a
 * built-in default. Most endpoints are PHP scripts under MAIN_URL; the two address-update scripts
 * sit directly under the base, and the geocoder address has its own property override.
 */
package com.alvatia.infocare.HttpConnection;

public class WebServicesURLs {
	// The server's base address; a run or a test points it elsewhere with -Dinfocare.server=http://host:port
	public static final String SERVER_URL = System.getProperty("infocare.server", "http://203.0.113.10:8090");
	/**
	 * These are static finals computed when the class is first loaded, so the property must be set
	 * before then; with base B, URL_LOGIN becomes B followed by /infocare/ws2/login.php.
	 */
	public static final String MAIN_URL = SERVER_URL + "/infocare/ws2/";

	/**
	 * Each constant is MAIN_URL plus a script file name with no query string; WebRequest adds any
	 * parameters.
	 */
	public static final String URL_CHANGEPASSWORD = MAIN_URL+"change_password.php";
	
	public static final String URL_LOGIN = MAIN_URL+"login.php";
	
	public static final String URL_GET_UNIQUE_ID = MAIN_URL+"get_uniqueid.php";
	
	public static final String URL_PUNCH_INOUT = MAIN_URL+"punch_in_out.php";

	public static final String URL_GET_ATTENDANCE = MAIN_URL+"get_attendance.php";

	public static final String URL_UPDATE_DEVICE_TOKEN = MAIN_URL+"update_device_token.php";
	public static final String URL_START_END_TIME = MAIN_URL+"get_start_end_time.php";

	public static final String URL_ADD_INTENT = MAIN_URL+"add_indent.php";

	public static final String URL_VIEW = MAIN_URL+"get_conveyance.php";
	public static final String URL_ADD = MAIN_URL+"add_conveyance.php";
	public static final String URL_GET_PENDING_ITEMS = MAIN_URL+"get_pending_items.php";
	public static final String URL_GET_ACTIVE_ITEMS = MAIN_URL+"get_active_items.php";
	public static final String URL_RETURN_ITEM = MAIN_URL+"return_item.php";
	public static final String URL_ACCEPT_REJECT_ITEMS = MAIN_URL+"accept_reject_items.php";
	public static final String URL_LOGDATA = MAIN_URL+"add_logdata.php";

	public static final String URL_GET_DISTANCE = MAIN_URL+"get_distance.php";
	public static final String URL_GET_FROMLOCATION = MAIN_URL+"get_fromlocation.php";
	public static final String URL_GET_TOLOCATION = MAIN_URL+"get_tolocation.php";
	public static final String URL_GET_POINT = MAIN_URL+"get_point.php";

	/**
	 * These skip the /infocare/ws2/ path and resolve against SERVER_URL alone.
	 */
	public static final String ADDRESSUPDATEJSON_INDEX = SERVER_URL + "/addressupdatejson/index.php";
	public static final String ADDRESSUPDATEJSON_UPDATE = SERVER_URL + "/addressupdatejson/update.php";

	// Reverse geocoder used where the phone has no Geocoder; -Dinfocare.geocoder=... points it elsewhere
	public static final String GEOCODER_URL = System.getProperty("infocare.geocoder", SERVER_URL + "/maps/api/geocode/json");
}
