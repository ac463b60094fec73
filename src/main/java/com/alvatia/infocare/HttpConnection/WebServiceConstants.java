/*
 * Shared constants: the MM/dd/yyyy format for web-service dates and the GET and POST request-type
 * strings.
 */
package com.alvatia.infocare.HttpConnection;

import java.text.SimpleDateFormat;

public class WebServiceConstants {

    public static final SimpleDateFormat simpleDateFormatWS = new SimpleDateFormat("MM/dd/yyyy");

    public static final String REQUEST_TYPE_GET = "GET";
    public static final String REQUEST_TYPE_POST = "POST";
}
