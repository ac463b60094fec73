/*
 * Checks NetworkUtility.openConnection, which posts a Bundle as multipart/form-data. Against the
 * server's log endpoint, it must return the JSON answer the server sends, and once the server is
 * stopped it must return an empty string. A second test points it at a local HttpServer that
 * captures the Content-Type header and the raw body. The body helper then cuts the parts out,
 * using the boundary from that header.
 */
package com.alvatia.infocare;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import com.alvatia.infocare.HttpConnection.NetworkUtility;
import com.alvatia.infocare.HttpConnection.WebServicesURLs;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

public class NetworkUtilityTest extends AppTestBase {

    @Test
    public void postsTheBundleAsMultipartFormDataAndReturnsTheServersAnswer() throws Exception {
        Bundle params = new Bundle();
        params.putString("eid", "103");
        // logdata is a JSON array with one entry, which is why the expected answer reports one
        // saved entry.
        params.putString("logdata", "[{\"created_at\":\"2024-05-02_10:15:00\",\"logtype\":\"GPS\",\"logtypestatus\":\"On\"}]");
        // The first byte, 0x89, is outside ASCII, so the check would fail for a byte-array part
        // that was passed through a text encoding.
        params.putByteArray("file", new byte[]{(byte) 0x89, 'P', 'N', 'G'});

        JSONObject answer = new JSONObject(NetworkUtility.openConnection(WebServicesURLs.URL_LOGDATA, params, false));

        assertEquals(1, answer.getInt("status"));
        assertEquals("1 log entries saved", answer.getString("message"));

        // A request that fails answers nothing, not the last answer
        stub.stop();
        assertEquals("", NetworkUtility.openConnection(WebServicesURLs.URL_LOGDATA, params, false));
    }

    @Test
    public void eachByteArrayPartsBytesFollowItsHeaderLinesAndTheBlankLine() throws Exception {
        String[] received = new String[2];
        // Port 0 lets the system choose a free port, which is read back when the URL is built.
        HttpServer receiver = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        receiver.createContext("/", exchange -> {
            received[0] = exchange.getRequestHeaders().getFirst("Content-Type");
            received[1] = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
            // A length of -1 sends an empty response; the return value of openConnection is not
            // checked in this test.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        receiver.start();
        Bundle params = new Bundle();
        params.putString("eid", "102");
        params.putByteArray("file", new byte[]{(byte) 0x89, 'P', 'N', 'G'});
        params.putByteArray("signature", new byte[]{'s', 'i', 'g'});
        try {
            NetworkUtility.openConnection("http://127.0.0.1:" + receiver.getAddress().getPort() + "/add_logdata.php", params, false);
        } finally {
            // The receiver is stopped even if openConnection throws.
            receiver.stop(0);
        }

        // The boundary is everything after "boundary=", nine characters past where it starts.
        String boundary = received[0].substring(received[0].indexOf("boundary=") + 9);
        assertEquals("\u0089PNG", body(received[1], boundary, "file"));
        assertEquals("sig", body(received[1], boundary, "signature"));
    }

    /** The body of the named part: what follows its header lines and the blank line, up to the next delimiter. */
    private static String body(String multipart, String boundary, String name) {
        // Splitting on "--boundary" plus CRLF, with the CRLF before it as part of the delimiter,
        // leaves each part as header lines, a blank line and the body. For example,
        // "--B\r\nContent-Disposition: form-data; name=\"eid\"\r\n\r\n102\r\n--B\r\n..." yields ""
        // and then the eid part, whose body is "102".
        for (String part : multipart.split("(\r\n)?--" + Pattern.quote(boundary) + "\r\n")) {
            int blank = part.indexOf("\r\n\r\n");
            // blank >= 0 skips the empty text before the first delimiter, and the name is matched
            // only in the header lines and with its quotes, so text in a body is not mistaken for
            // a name.
            if (blank >= 0 && part.substring(0, blank).contains("name=\"" + name + "\"")) {
                return part.substring(blank + 4);
            }
        }
        // null for a name with no part, which then fails the caller's assertEquals.
        return null;
    }
}
