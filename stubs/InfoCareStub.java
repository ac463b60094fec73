// A stand-in for the app's InfoCare web server (also its tracking server and reverse geocoder): JDK only, state in memory.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Answers what the app calls under /infocare/ws2/, /addressupdatejson/, /tracking and /maps/api/geocode/json,
 * from employees, items, points and places seeded from stubs/seed.json plus what the app has sent since.
 * Run: {@code java stubs/InfoCareStub.java [port] [seed-file]} (port 8090, seed stubs/seed.json by default);
 * tests: {@code InfoCareStub.start(0)}, then {@code port()} and {@code stop()}. Listens on 127.0.0.1 only.
 */
public class InfoCareStub implements HttpHandler {

    static final String NEW_PHONE = "Please contact your admin as you are login in a new phone";

    private HttpServer server;
    private boolean verbose;
    private final Map<String, Object> seed;
    private final List<Map<String, Object>> employees, items, places;
    private final List<Map<String, Object>> attendance = new ArrayList<>(), positions = new ArrayList<>(),
            conveyances = new ArrayList<>(), indents = new ArrayList<>(), logs = new ArrayList<>();
    private final List<byte[]> photos = new ArrayList<>();
    private int devices, lastPosition;

    private InfoCareStub(Map<String, Object> seed) {
        this.seed = seed;
        employees = cast(seed.get("employees"));
        items = cast(seed.get("items"));
        places = cast(seed.get("places"));
    }

    public static void main(String[] args) throws IOException {
        InfoCareStub stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 8090, args.length > 1 ? args[1] : null);
        stub.verbose = true;
        System.out.println("InfoCare stub listening on http://127.0.0.1:" + stub.port() + " (Ctrl-C stops it)");
    }

    /** Starts on the port (0: a free one) with stubs/seed.json, or the class path's stubs/seed.json. */
    public static InfoCareStub start(int port) throws IOException {
        return start(port, null);
    }

    public static InfoCareStub start(int port, String seedFile) throws IOException {
        InfoCareStub stub = new InfoCareStub(cast(Json.parse(readSeed(seedFile))));
        stub.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        stub.server.createContext("/", stub);
        stub.server.start();
        return stub;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static String readSeed(String file) throws IOException {
        Path path = Paths.get(file == null ? "stubs/seed.json" : file);
        if (file == null && !Files.exists(path)) {
            InputStream in = InfoCareStub.class.getResourceAsStream("seed.json");
            if (in != null) return new String(readAll(in), StandardCharsets.UTF_8);
        }
        return new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
    }

    // ------------------------------------------------------------------ HTTP

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        int code = 200;
        String type = "application/json; charset=utf-8";
        byte[] out;
        try {
            Map<String, String> p = new HashMap<>();
            Map<String, byte[]> parts = new HashMap<>();
            form(ex.getRequestURI().getRawQuery(), p);
            byte[] body = readAll(ex.getRequestBody());
            String ct = ex.getRequestHeaders().getFirst("Content-Type");
            if (ct != null && ct.toLowerCase(Locale.ROOT).startsWith("multipart/")) multipart(body, ct, p, parts);
            else form(new String(body, StandardCharsets.ISO_8859_1), p);
            String host = ex.getRequestHeaders().getFirst("Host");
            String base = "http://" + (host != null ? host : "127.0.0.1:" + port());
            Object answer;
            synchronized (this) {
                answer = path.startsWith("/infocare/uploads/") ? photo(path) : route(path, p, parts, base);
            }
            if (answer instanceof byte[]) {
                out = (byte[]) answer;
                type = "image/jpeg";
            } else {
                if (answer == null) {
                    code = 404;
                    answer = refuse("Not found: " + path);
                } else if (path.equals("/tracking") && refused(answer)) {
                    code = 400;
                }
                out = Json.write(answer).getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            out = Json.write(refuse("Bad request: " + e)).getBytes(StandardCharsets.UTF_8);
            if (path.equals("/tracking")) code = 400;
        }
        if (verbose) System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + code);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, out.length);
        OutputStream os = ex.getResponseBody();
        os.write(out);
        os.close();
    }

    private Object route(String path, Map<String, String> p, Map<String, byte[]> parts, String base) {
        switch (path) {
            case "/addressupdatejson/index.php": return unaddressed();
            case "/addressupdatejson/update.php": return updateAddresses(p.get("data"));
            case "/tracking": return track(p);
            case "/maps/api/geocode/json": return geocode(p.get("latlng"));
        }
        if (!path.startsWith("/infocare/ws2/")) return null;
        String name = path.substring("/infocare/ws2/".length());
        if (name.equals("login.php")) return login(p);
        if (name.equals("get_point.php")) {
            Map<String, Object> points = cast(seed.get("points"));
            Object point = points.get(p.get("location") + "-" + p.get("call_type") + "-" + p.get("call_status"));
            return point == null ? refuse("No point for this selection") : ok("Point found", "point", str(point));
        }
        Map<String, Object> e = employee(p.get("eid"));
        if (e == null) return refuse("Invalid employee id");
        String eid = s(e, "eid");
        switch (name) {
            case "get_uniqueid.php":
                return e.get("uniqueId") == null ? refuse("No device is registered for this employee")
                        : ok("Unique id found", "uniqueId", e.get("uniqueId"));
            case "punch_in_out.php": return punch(eid, p);
            case "get_attendance.php": return attendances(eid);
            case "get_start_end_time.php": {
                Map<String, Object> a = attendanceOf(eid, p.get("date"));
                if (a == null) return refuse("No punch in on this date");
                return ok("Start time found", "start_end_time", String.valueOf(LocalTime.parse(s(a, "punchin")).getHour()));
            }
            case "get_fromlocation.php":
            case "get_tolocation.php": {
                Map<String, Object> pos = nearest(eid, p.get("date"), p.get("date_val"));
                if (pos == null) return refuse("No location found for this time");
                String pre = name.startsWith("get_from") ? "from" : "to";
                return ok("Location found", pre + "lat", str(pos.get("lat")), pre + "long", str(pos.get("lon")));
            }
            case "get_distance.php": return distance(eid, p);
            case "add_conveyance.php": return addConveyance(eid, p, parts, base);
            case "get_conveyance.php": return conveyanceList(eid, p);
            case "change_password.php":
                e.put("upass", p.get("newpwd"));
                return ok("Password changed successfully");
            case "update_device_token.php":
                for (String k : new String[]{"device_token", "device_type", "app_version"}) e.put(k, p.get(k));
                return ok("Device token updated");
            case "get_pending_items.php": return ok("Pending items", "pending_items", itemsOf(eid, "pending"));
            case "get_active_items.php": return ok("Active items", "active_items", itemsOf(eid, "active"));
            case "accept_reject_items.php": {
                Map<String, Object> it = item(eid, p.get("item_id"), "pending");
                String status = String.valueOf(p.get("status"));
                if (it == null) return refuse("Item not found");
                if (!status.equals("1") && !status.equals("2")) return refuse("Invalid status");
                it.put("state", status.equals("1") ? "active" : "rejected");
                return ok(status.equals("1") ? "Item accepted" : "Item rejected");
            }
            case "return_item.php": {
                Map<String, Object> it = item(eid, p.get("item_id"), "active");
                if (it == null) return refuse("Item not found");
                it.put("state", "returned");
                it.put("return_type", p.get("return_type"));
                return ok("Item returned");
            }
            case "add_indent.php":
                indents.add(new LinkedHashMap<String, Object>(p));
                return ok("Indent added successfully");
            case "add_logdata.php": {
                Object data = Json.parse(String.valueOf(p.get("logdata")));
                if (!(data instanceof List)) return refuse("Invalid log data");
                for (Object o : (List<?>) data) {
                    Map<String, Object> log = new LinkedHashMap<>(Json.<Map<String, Object>>cast(o));
                    log.put("eid", eid);
                    logs.add(log);
                }
                return ok(((List<?>) data).size() + " log entries saved");
            }
        }
        return null;
    }

    // ------------------------------------------------------------------ employees, attendance

    private Map<String, Object> login(Map<String, String> p) {
        Map<String, Object> e = null;
        for (Map<String, Object> emp : employees) if (s(emp, "uname").equals(p.get("uname"))) e = emp;
        if (e == null || !s(e, "upass").equals(p.get("upass"))) return refuse("Invalid user name or password");
        String imei = String.valueOf(p.get("imei"));
        if (e.get("imei") == null) {
            e.put("imei", imei);
            e.put("uniqueId", String.valueOf(100000 + ++devices));
        } else if (!s(e, "imei").equals(imei)) {
            return refuse(NEW_PHONE);
        }
        if (p.containsKey("device_token")) e.put("device_token", p.get("device_token"));
        String today = today();
        Map<String, Object> a = attendanceOf(s(e, "eid"), today);
        String in = a == null ? "" : s(a, "punchin"), out = a == null ? "" : s(a, "punchout");
        Map<String, Object> setting = e.get("attendance_setting") == null ? null : obj("setting", e.get("attendance_setting"));
        Map<String, Object> timing = e.get("tracking_timing") == null ? null : obj("tracking_timing", e.get("tracking_timing"),
                "office_hour_start", e.get("office_hour_start"), "office_hour_end", e.get("office_hour_end"));
        return ok("Login successfully", "uniqueId", e.get("uniqueId"), "eid", s(e, "eid"), "center_code", s(e, "center_code"),
                "punchtype", !in.isEmpty() && out.isEmpty() ? 1 : 0, "date", today, "punchin", in, "punchout", out,
                "attendance_settings", setting, "attendance_city", e.get("attendance_city"), "timing", timing);
    }

    private Map<String, Object> punch(String eid, Map<String, String> p) {
        String today = today(), now = LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss"));
        Map<String, Object> a = attendanceOf(eid, today);
        String message;
        if (a == null) {
            a = obj("eid", eid, "date", today, "punchin", now, "punchout", "", "in_address", p.get("in_address"), "out_address", "");
            attendance.add(a);
            message = "Punch in successfully";
        } else if (s(a, "punchout").isEmpty()) {
            a.put("punchout", now);
            a.put("out_address", p.get("out_address"));
            message = "Punch out successfully";
        } else {
            return refuse("You have already punched in and out today");
        }
        return ok(message, "date", today, "punchin", a.get("punchin"), "punchout", a.get("punchout"));
    }

    private Map<String, Object> attendances(String eid) {
        List<String> dates = new ArrayList<>();
        for (Map<String, Object> a : attendance) if (s(a, "eid").equals(eid)) dates.add(s(a, "date"));
        dates.sort(null);
        return dates.isEmpty() ? refuse("No attendance found") : ok("Attendance found", "attendances", dates);
    }

    private Map<String, Object> attendanceOf(String eid, String date) {
        for (Map<String, Object> a : attendance) if (s(a, "eid").equals(eid) && s(a, "date").equals(date)) return a;
        return null;
    }

    private Map<String, Object> employee(String eid) {
        for (Map<String, Object> e : employees) if (s(e, "eid").equals(eid)) return e;
        return null;
    }

    // ------------------------------------------------------------------ tracked positions

    private Map<String, Object> track(Map<String, String> p) {
        String id = p.get("id");
        Map<String, Object> e = null;
        for (Map<String, Object> emp : employees) if (id != null && id.equals(emp.get("uniqueId"))) e = emp;
        if (e == null) return refuse("Unknown device");
        long time = p.containsKey("timestamp") ? (long) Double.parseDouble(p.get("timestamp")) : Instant.now().getEpochSecond();
        Map<String, Object> pos = obj("id", ++lastPosition, "eid", s(e, "eid"), "time", time,
                "lat", Double.parseDouble(p.get("lat")), "lon", Double.parseDouble(p.get("lon")), "address", null);
        positions.add(pos);
        return ok("Position stored", "id", pos.get("id"));
    }

    /** The employee's positions of that day (yyyy-MM-dd), oldest first. */
    private List<Map<String, Object>> positionsOn(String eid, String date) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> pos : positions) {
            LocalDate day = Instant.ofEpochSecond((Long) pos.get("time")).atZone(ZoneId.systemDefault()).toLocalDate();
            if (s(pos, "eid").equals(eid) && day.toString().equals(date)) list.add(pos);
        }
        list.sort((a, b) -> Long.compare((Long) a.get("time"), (Long) b.get("time")));
        return list;
    }

    private Map<String, Object> nearest(String eid, String date, String hhmm) {
        long at = epoch(date, hhmm);
        Map<String, Object> best = null;
        for (Map<String, Object> pos : positionsOn(eid, date))
            if (best == null || Math.abs((Long) pos.get("time") - at) < Math.abs((Long) best.get("time") - at)) best = pos;
        return best;
    }

    private Map<String, Object> distance(String eid, Map<String, String> p) {
        String date = p.get("date");
        long from = epoch(date, p.get("stime")), to = epoch(date, p.get("ftime")) + 59;
        double km = 0;
        Map<String, Object> last = null;
        for (Map<String, Object> pos : positionsOn(eid, date)) {
            long t = (Long) pos.get("time");
            if (t < from || t > to) continue;
            if (last != null) km += km((Double) last.get("lat"), (Double) last.get("lon"), (Double) pos.get("lat"), (Double) pos.get("lon"));
            last = pos;
        }
        double rate = ((Number) seed.get("rate_per_km")).doubleValue();
        return ok("Distance found", "distance", String.format(Locale.US, "%.2f", km), "camt", String.format(Locale.US, "%.2f", km * rate));
    }

    private List<Map<String, Object>> unaddressed() {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> pos : positions)
            if (pos.get("address") == null) list.add(obj("id", str(pos.get("id")), "latitude", str(pos.get("lat")), "longitude", str(pos.get("lon"))));
        return list;
    }

    private Object updateAddresses(String data) {
        Map<String, Object> json = cast(Json.parse(String.valueOf(data)));
        List<String> updated = new ArrayList<>();
        for (Object o : Json.<List<Object>>cast(json.get("likes"))) {
            Map<String, Object> like = cast(o);
            for (Map<String, Object> pos : positions)
                if (str(pos.get("id")).equals(s(like, "id"))) {
                    pos.put("address", s(like, "address"));
                    updated.add(str(pos.get("id")));
                }
        }
        return updated;
    }

    /**
     * Answers with at most one result, built from the nearest seeded place within 20 km, and with
     * ZERO_RESULTS for anything farther; this differs from the Google Geocoding API, which draws
     * on its own map data, often returns several results, and answers REQUEST_DENIED when no valid
     * key is sent, a parameter this stub never reads.
     */
    private Map<String, Object> geocode(String latlng) {
        String[] ll = latlng.split(",");
        double lat = Double.parseDouble(ll[0].trim()), lng = Double.parseDouble(ll[1].trim());
        Map<String, Object> best = null;
        double bestKm = 20; // nothing farther than this counts as found
        for (Map<String, Object> pl : places) {
            double d = km(lat, lng, ((Number) pl.get("lat")).doubleValue(), ((Number) pl.get("lng")).doubleValue());
            if (d <= bestKm) {
                bestKm = d;
                best = pl;
            }
        }
        List<Object> results = new ArrayList<>();
        if (best != null) {
            List<Object> parts = new ArrayList<>();
            parts.add(component(s(best, "street"), s(best, "street"), "route"));
            parts.add(component(s(best, "sublocality"), s(best, "sublocality"), "sublocality", "political"));
            parts.add(component(s(best, "city"), s(best, "city"), "locality", "political"));
            parts.add(component(s(best, "state"), s(best, "state"), "administrative_area_level_1", "political"));
            parts.add(component(s(best, "country"), s(best, "country_code"), "country", "political"));
            parts.add(component(s(best, "postal_code"), s(best, "postal_code"), "postal_code"));
            String formatted = s(best, "street") + ", " + s(best, "sublocality") + ", " + s(best, "city") + ", "
                    + s(best, "state") + " " + s(best, "postal_code") + ", " + s(best, "country");
            results.add(obj("formatted_address", formatted, "address_components", parts));
        }
        return obj("results", results, "status", best == null ? "ZERO_RESULTS" : "OK");
    }

    private static Map<String, Object> component(String longName, String shortName, String... types) {
        return obj("long_name", longName, "short_name", shortName, "types", Arrays.asList(types));
    }

    // ------------------------------------------------------------------ conveyance

    private Map<String, Object> addConveyance(String eid, Map<String, String> p, Map<String, byte[]> parts, String base) {
        Map<String, Object> c = new LinkedHashMap<String, Object>(p);
        byte[] img = parts.get("imgupload");
        String document = "";
        if (img != null && img.length > 0) {
            photos.add(img);
            document = base + "/infocare/uploads/" + photos.size() + ".jpg";
        }
        c.put("eid", eid);
        c.put("document_upload", document);
        conveyances.add(c);
        return ok("Conveyance added successfully");
    }

    private Map<String, Object> conveyanceList(String eid, Map<String, String> p) {
        String from = String.valueOf(p.get("sdate")), to = String.valueOf(p.get("edate"));
        List<Object> list = new ArrayList<>();
        for (Map<String, Object> c : conveyances) {
            String date = s(c, "entry_date");
            if (!s(c, "eid").equals(eid) || date.compareTo(from) < 0 || date.compareTo(to) > 0) continue;
            list.add(obj("entry_date", date, "type_name", name("conveyance_types", c.get("convtypeid")),
                    "call_number", s(c, "call_no"), "customer_name", s(c, "customer_name"),
                    "start_time", s(c, "stime"), "end_time", s(c, "ftime"),
                    "location_from", s(c, "lfrom"), "location_to", s(c, "lto"), "mode_name", name("modes", c.get("mode")),
                    "point", number(c.get("points")), "distance", number(c.get("distance")), "camt", number(c.get("camt")),
                    "rtype", name("call_types", c.get("call_type")), "commenst", "", "supporting", s(c, "supporting"),
                    "remarks", s(c, "remarks"), "document_upload", s(c, "document_upload")));
        }
        return list.isEmpty() ? refuse("No conveyance found") : ok("Conveyance found", "conveyance_list", list);
    }

    private Object photo(String path) {
        Matcher m = Pattern.compile("/infocare/uploads/(\\d+)\\.jpg").matcher(path);
        if (!m.matches() || Integer.parseInt(m.group(1)) < 1 || Integer.parseInt(m.group(1)) > photos.size()) return null;
        return photos.get(Integer.parseInt(m.group(1)) - 1);
    }

    private String name(String table, Object id) {
        Map<String, Object> names = cast(seed.get(table));
        Object name = names.get(String.valueOf(id));
        return name == null ? "" : name.toString();
    }

    private static String number(Object value) {
        try {
            Double.parseDouble(String.valueOf(value));
            return String.valueOf(value);
        } catch (NumberFormatException e) {
            return "0";
        }
    }

    // ------------------------------------------------------------------ items

    private List<Object> itemsOf(String eid, String state) {
        List<Object> list = new ArrayList<>();
        for (Map<String, Object> it : items) {
            if (!s(it, "eid").equals(eid) || !s(it, "state").equals(state)) continue;
            Map<String, Object> row = new LinkedHashMap<>(it);
            row.remove("eid");
            row.remove("state");
            list.add(row);
        }
        return list;
    }

    private Map<String, Object> item(String eid, String itemId, String state) {
        for (Map<String, Object> it : items)
            if (s(it, "item_id").equals(itemId) && s(it, "eid").equals(eid) && s(it, "state").equals(state)) return it;
        return null;
    }

    // ------------------------------------------------------------------ helpers

    private static String today() {
        return LocalDate.now().toString();
    }

    private static long epoch(String date, String hhmm) {
        return LocalDateTime.of(LocalDate.parse(date), LocalTime.parse(hhmm)).atZone(ZoneId.systemDefault()).toEpochSecond();
    }

    private static double km(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 12742 * Math.asin(Math.sqrt(a));
    }

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static Map<String, Object> ok(String message, Object... kv) {
        Map<String, Object> m = obj("status", 1, "message", message);
        m.putAll(obj(kv));
        return m;
    }

    static Map<String, Object> refuse(String message) {
        return obj("status", 0, "message", message);
    }

    private static boolean refused(Object answer) {
        return answer instanceof Map && Integer.valueOf(0).equals(((Map<?, ?>) answer).get("status"));
    }

    private static String s(Map<String, ?> m, String key) {
        Object v = m.get(key);
        return v == null ? "" : str(v);
    }

    /** A value as text; whole numbers without ".0". */
    private static String str(Object v) {
        if (v instanceof Double && (Double) v == Math.rint((Double) v) && !((Double) v).isInfinite()) return String.valueOf(((Double) v).longValue());
        return String.valueOf(v);
    }

    @SuppressWarnings("unchecked")
    private static <T> T cast(Object o) {
        return (T) o;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        in.close();
        return out.toByteArray();
    }

    /** Adds the pairs of an urlencoded string (a query or a form body). */
    private static void form(String s, Map<String, String> p) throws UnsupportedEncodingException {
        if (s == null || s.isEmpty()) return;
        for (String kv : s.split("&")) {
            if (kv.isEmpty()) continue;
            int i = kv.indexOf('=');
            p.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), "UTF-8"), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
        }
    }

    private static final Pattern PART_NAME = Pattern.compile("(?i)(?:^|[;\\s])name=\"([^\"]*)\"");

    /** Adds the parts of a multipart body: text to p, bytes to parts. Tolerates a missing closing delimiter. */
    private static void multipart(byte[] body, String ct, Map<String, String> p, Map<String, byte[]> parts) {
        String boundary = ct.substring(ct.indexOf("boundary=") + 9).split(";")[0].trim().replace("\"", "");
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] crlf = {'\r', '\n'}, blank = {'\r', '\n', '\r', '\n'};
        for (int i = indexOf(body, delim, 0); i >= 0; ) {
            int start = i + delim.length, next = indexOf(body, delim, start), end = next < 0 ? body.length : next;
            i = next;
            if (start + 1 < end && body[start] == '-' && body[start + 1] == '-') continue;
            if (start + 1 < end && body[start] == '\r' && body[start + 1] == '\n') start += 2;
            if (end - 2 >= start && body[end - 2] == '\r' && body[end - 1] == '\n') end -= 2;
            int head = indexOf(body, blank, start), data = head + 4;
            if (head < 0 || head > end) {
                head = indexOf(body, crlf, start);
                data = head + 2;
            }
            if (head < 0 || data > end) continue;
            Matcher m = PART_NAME.matcher(new String(body, start, head - start, StandardCharsets.ISO_8859_1));
            if (!m.find()) continue;
            byte[] bytes = Arrays.copyOfRange(body, data, end);
            parts.put(m.group(1), bytes);
            p.put(m.group(1), new String(bytes, StandardCharsets.UTF_8));
        }
    }

    private static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
            return i;
        }
        return -1;
    }

    // ------------------------------------------------------------------ JSON

    /** A small JSON reader (objects to LinkedHashMap, arrays to ArrayList, integers to Long, others to Double) and writer. */
    static final class Json {
        private final String s;
        private int i;

        private Json(String s) {
            this.s = s;
        }

        static Object parse(String text) {
            Json j = new Json(text);
            Object v = j.value();
            j.ws();
            if (j.i != text.length()) throw new IllegalArgumentException("JSON: trailing text at " + j.i);
            return v;
        }

        @SuppressWarnings("unchecked")
        static <T> T cast(Object o) {
            return (T) o;
        }

        private void ws() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }

        private boolean eat(char c) {
            ws();
            if (i < s.length() && s.charAt(i) == c) {
                i++;
                return true;
            }
            return false;
        }

        private void expect(char c) {
            if (!eat(c)) throw new IllegalArgumentException("JSON: '" + c + "' expected at " + i);
        }

        private Object value() {
            ws();
            if (eat('{')) {
                Map<String, Object> m = new LinkedHashMap<>();
                if (eat('}')) return m;
                do {
                    ws();
                    String key = string();
                    expect(':');
                    m.put(key, value());
                } while (eat(','));
                expect('}');
                return m;
            }
            if (eat('[')) {
                List<Object> l = new ArrayList<>();
                if (eat(']')) return l;
                do l.add(value()); while (eat(','));
                expect(']');
                return l;
            }
            if (i < s.length() && s.charAt(i) == '"') return string();
            for (String word : new String[]{"true", "false", "null"})
                if (s.startsWith(word, i)) {
                    i += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String n = s.substring(start, i);
            if (n.isEmpty()) throw new IllegalArgumentException("JSON: value expected at " + start);
            return n.matches("-?\\d{1,18}") ? (Object) Long.valueOf(n) : Double.valueOf(n);
        }

        private String string() {
            expect('"');
            StringBuilder b = new StringBuilder();
            for (char c; (c = s.charAt(i++)) != '"'; ) {
                if (c != '\\') {
                    b.append(c);
                    continue;
                }
                char e = s.charAt(i++);
                switch (e) {
                    case 'n': b.append('\n'); break;
                    case 't': b.append('\t'); break;
                    case 'r': b.append('\r'); break;
                    case 'b': b.append('\b'); break;
                    case 'f': b.append('\f'); break;
                    case 'u': b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                    default: b.append(e);
                }
            }
            return b.toString();
        }

        static String write(Object v) {
            StringBuilder b = new StringBuilder();
            write(b, v);
            return b.toString();
        }

        private static void write(StringBuilder b, Object v) {
            if (v == null || v instanceof Boolean || v instanceof Number) {
                b.append(v instanceof Double ? str(v) : String.valueOf(v));
            } else if (v instanceof Map) {
                b.append('{');
                String sep = "";
                for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                    b.append(sep);
                    quote(b, String.valueOf(e.getKey()));
                    b.append(':');
                    write(b, e.getValue());
                    sep = ",";
                }
                b.append('}');
            } else if (v instanceof List) {
                b.append('[');
                String sep = "";
                for (Object o : (List<?>) v) {
                    b.append(sep);
                    write(b, o);
                    sep = ",";
                }
                b.append(']');
            } else {
                quote(b, v.toString());
            }
        }

        private static void quote(StringBuilder b, String s) {
            b.append('"');
            for (char c : s.toCharArray()) {
                if (c == '"' || c == '\\') b.append('\\').append(c);
                else if (c == '\n') b.append("\\n");
                else if (c == '\r') b.append("\\r");
                else if (c == '\t') b.append("\\t");
                else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                else b.append(c);
            }
            b.append('"');
        }
    }
}
