package com.alvatia.infocare;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import com.alvatia.infocare.HttpConnection.NetworkUtility;
import com.alvatia.infocare.HttpConnection.WebServicesURLs;

import org.json.JSONObject;
import org.junit.Test;

public class NetworkUtilityTest extends AppTestBase {

    @Test
    public void postsTheBundleAsMultipartFormDataAndReturnsTheServersAnswer() throws Exception {
        Bundle params = new Bundle();
        params.putString("eid", "103");
        params.putString("logdata", "[{\"created_at\":\"2024-05-02_10:15:00\",\"logtype\":\"GPS\",\"logtypestatus\":\"On\"}]");
        params.putByteArray("file", new byte[]{(byte) 0x89, 'P', 'N', 'G'});

        JSONObject answer = new JSONObject(NetworkUtility.openConnection(WebServicesURLs.URL_LOGDATA, params, false));

        assertEquals(1, answer.getInt("status"));
        assertEquals("1 log entries saved", answer.getString("message"));
    }
}
