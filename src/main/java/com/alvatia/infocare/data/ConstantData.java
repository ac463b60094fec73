/*
 * Holds the app's shared constants and a few process-wide globals, plus two small helpers for
 * hiding the soft keyboard and reading the installed version name. Most fields are string keys for
 * request parameters, database columns and SharedPreferences entries, so changing a value changes
 * the name under which data is sent or stored. Several constants share one value: the call_type,
 * call_status, location, customer_name, item_id, imei and assign_by strings each appear more than
 * once. The three non-final statics at the top are mutable globals that stay null until other code
 * assigns them.
 */
package com.alvatia.infocare.data;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;

import com.alvatia.infocare.database.GPS_DBAdapter;

public class ConstantData {

	/**
	 * Static and mutable, so any code in the process can read or overwrite it; it is null until
	 * assigned.
	 */
	public static String Device_FCM_Token;
	public static GPSLAB_SharedPreference gps_sharedPreference;
	public static GPS_DBAdapter dbAdapter;
	/**
	 * Phone-state plus fine and coarse location, in a String array, which is the form Android's
	 * runtime permission request takes.
	 */
	public static String[] PERMISSIONS = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_COARSE_LOCATION};

	/**
	 * Plain static strings with no initializer, so they read as null until some caller stores an
	 * address or city here.
	 */
	public static String  str_Address;
	public static String  str_City;
	public static final String ATTENDANCE_CITY = "city";
	public static final String DATEFORMATE = "yyyy-MM-dd HH:mm:ss";
	// Action for internet broadcast receiver
	public static final String ACTION_INTERNET = "android.net.conn.CONNECTIVITY_CHANGE";

	// Action for GPS broadcast receiver
	public static final String ACTION_GPS = "android.location.PROVIDERS_CHANGED";

	/**
	 * Holds the same pattern as DATEFORMATE: four-digit year, then zero-padded month, day, 24-hour
	 * hour, minutes and seconds.
	 */
	public static final String DATEFORMATE_PRIMARY = "yyyy-MM-dd HH:mm:ss";
	public static final String PARAM_STATUS = "status";
	public static final String PARAM_DATE = "date";
	public static final String PARAM_ID = "eid";
	public static final String PARAM_EMAIL = "uname";
	public static final String PARAM_PASSWORD = "upass";
	public static final String PARAM_NEWPASSWORD = "newpwd";
	public static final String PARAM_MAKE = "make";
	public static final String PARAM_MODEL = "model";
	public static final String PARAM_CENTERCODE = "center_code";
	public static final String PARAM_TYPE = "convtypeid";
	public static final String PARAM_TOKEN = "devicetoken";
	public static final String PARAM_MODE = "mode";

	public static final String PARAM_LOGDATA = "logdata";
	public static final String PARAM_INOUT = "inout";
	public static final String PARAM_LOGTYPE="logtype";

	public static final String PARAM_LOCATION = "location";

	public static final String PARAM_LOGTYPE_STATUS = "logtypestatus";


	// Add Conveyance
	public static final String PARAM_TYPE_ADDCONV = "call_type";
	/**
	 * Same value as PARAM_TYPE_ADDCONV, so either constant produces the identical key.
	 */
	public static final String PARAM_CALLTYPE = "call_type";
	public static final String PARAM_CALLSTATUS_ADDCONV = "call_status";
	public static final String PARAM_LOCATION_ADDCONV = "location";

	/*
	 * Get Report
	 */
	public static final String PARAM_DATE_VALUE = "date_val";
	public static final String PARAM_APP_VERSION = "app_version";
	public static final String PARAM_FROMDATE = "sdate";
	public static final String PARAM_TODATE = "edate";

	/*
	 * Add Conveyance
	 */
	public static final String PARAM_CALLNUMBER = "call_no";
	public static final String PARAM_LOCATIONFROM = "lfrom";
	public static final String PARAM_LOCATIONTO = "lto";
	public static final String PARAM_DISTANCE = "distance";
	public static final String PARAM_POINT = "points";
	public static final String PARAM_STARTTIME = "stime";
	public static final String PARAM_FINISHTIME = "ftime";
	public static final String PARAM_REMARK = "remarks";
	public static final String PARAM_ATTACHMENT = "imgupload";
	public static final String PARAM_SUPPORTING = "supporting";
	/**
	 * Identical to PARAM_CALLSTATUS_ADDCONV; both send the key call_status.
	 */
	public static final String PARAM_CALLSTATUS = "call_status";

	/*
	 * emp list
	 */
	public static final String PARAM_CUSTOMERNAME = "customer_name";

	/*
	 * Start & stop
	 */
	public static final String PARAM_REASON = "reason";

	/*
	 * Assign Job To
	 */
	public static final String PARAM_DEVICE_TOKEN = "device_token";
	public static final String PARAM_DEVICE_TYPE = "device_type";
	public static final String PARAM_ASSIGN_BY = "assign_by";

	public static final String PARAM_RETURN_TYPE = "return_type";
	public static final String PARAM_INDENT_AGAINST = "indent_against";
	/**
	 * Same text as PARAM_CUSTOMERNAME and DB_CUSTOMER_NAME, so the request parameter and the
	 * column share one name.
	 */
	public static final String PARAM_CUSTOMER_NAME = "customer_name";
	public static final String PARAM_PART_NUMBER = "part_number";
	public static final String PARAM_FAULTY_SPARE_NUMBER = "faulty_spare_number";

	public static final String PARAM_CALL_NUMBER = "call_number";
	public static final String PARAM_QUANTITY = "quantity";

	public static final String PARAM_ITEM_ID = "item_id";
	public static final String DB_ITEM_ID = "item_id";

	/*
	 * Jfrit Composite Upload Data
	 */

	public static final String PARAM_ENTRYDATE = "entry_date";
	public static final String PARAM_CREATEDAT ="created_at";
	public static final String PARAM_INADDRESS  ="in_address";
	public static final String PARAM_OUTADDRESS ="out_address";



	public static final String PARAM_CLM_AMT ="camt";
	public static final String PARAM_EMAIL_STORE="uname_store";
	public static final String PARAM_PASSWORD_STORE="upass_store";
	public static final String PARAM_IMEI ="imei";
	/**
	 * Same value as PARAM_IMEI.
	 */
	public static final String IMEI = "imei";



	public static final String GPS_sharedPreference_LOGIN = "login";
	public static final String GPS_sharedPreference_LOGOUT = "logout";
	/**
	 * Differs from PARAM_CENTERCODE, so the stored preference key and the request parameter are
	 * separate names.
	 */
	public static final String GPS_sharedPreference_CENTERCODE = "center_code_sharedPreference";
	public static final String GPS_sharedPreference_STORE_ADDRESS = "storeaddress";

	public static final String DB_ID = "id";
	public static final String DB_ASSIGN_BY = "assign_by";
	public static final String DB_COURIER_NAME = "courier_name";
	public static final String DB_LOGTYPE = "logtype";
	public static final String DB_DESCRIPTION = "description";
	public static final String DB_DATEFORMATE="timedate";
	public static final String DB_CONDITIONS="conditions";
	public static final String DB_CUSTOMER_NAME = "customer_name";
	public static final String DB_PART_NUMBER= "part_number";
	public static final String DB_ONOFF = "onoff";
	public static final String DB_SERIAL_NUMBER = "serial_number";
	public static final String DB_PRODUCT_NAME = "product_name";
	public static final String DB_AGAINST_CALL = "against_call";
	public static final String DB_TRACKING_NUMBER = "tracking_number";
	public static final String GPS_sharedPreference_ID = "gpsid";
	public static final String GPS_sharedPreference_PUNCH_IN = "punch_in";
	public static final String GPS_sharedPreference_PUNCH_OUT = "punch_out";
	public static final String GPS_sharedPreference_PUNCHINOUT_TYPE = "punch_inout_type";
	public static final String GPS_sharedPreference_PUNCHINOUT_DATE = "punch_inout_date";
	public static final String GPS_sharedPreference_UNIQUE_ID="uniqueId";
	public static final String GPS_sharedPreference_ISFROM_NOTIFICATION="GPS_sharedPreference_ISFROM_NOTIFICATION";
	public static final String OFFICE_HOURS = "office_hour";
	public static final String OFFICE_HOURS_START= "office_hour_start ";
	public static final String OFFICE_HOURS_END = "office_hour_end";
	public static final String ATTENDANCE_TIMING = "attendance_timing";
	/**
	 * A preference key distinct from ATTENDANCE_CITY, which holds the plain value city.
	 */
	public static final String GPS_sharedPreference_ATTENDANCE_CITY = "attendance_city";
	public static final String GPS_sharedPreference_ATTENDANCE_SETTING = "attendance_setting";
	public static final String TRAKING_TIMING="tracking_timing";



	/*
	 * Hide Softkeyboard
	 */



	public static void hideSoftKeyboard(Activity activity) {
		// The try block also catches the case where no view has focus: getCurrentFocus then yields
		// null and getWindowToken throws, which is logged rather than propagated, so this method
		// never throws.
		try {
			IBinder fromwhere = activity.getCurrentFocus()
					.getWindowToken();
			// Guards only a null token; a null focused view has already thrown by this point.
			if (fromwhere != null) {
				InputMethodManager imm = (InputMethodManager) activity
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				// Flags 0 adds no extra conditions to the hide request.
				imm.hideSoftInputFromWindow(fromwhere, 0);
			}
		} catch (Exception e) {
			Log.e("hideSoftKeyboard", e.toString());
		}
	}

	/**
	 * Returns the installed package's versionName, falling back to "1.0" when the lookup fails.
	 * Trace: on NameNotFoundException pi becomes null, the next line's pi.versionName throws
	 * NullPointerException, the outer catch swallows it, and version keeps its initial value.
	 */
	public static String getCurrentVersion(Context context) {
		String version = "1.0";
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo pi;
			try {
				pi = pm.getPackageInfo(context.getPackageName(), 0);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
				pi = null;
			}
			 // Reached with pi possibly null; the outer catch is what turns that case into the
			 // default.
			 version = pi.versionName;
		} catch (Exception e) {

		}
		return version;
	}

}
