/*
 * Stand-in for the device's local web service (127.0.0.1:8080), the device's own core, which
 * can't be had here. It is not that service: it keeps plain state in memory and serves only the
 * paths that this project calls, so tests, the start launcher and the example run against it.
 * Events that come from outside the device go in through queue(...) / incomingCall(...), or
 * through POST /stub/event/?service=S&e=E (body: the event's "v") and POST /stub/call/incoming/?url=U.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeviceStandIn {

    public static final int PORT = 8080;
    /** Events kept for the event queue; older ones answer event_lost. */
    public static final int CAPACITY = 64;

    static final int SUCCESS = 0, NOT_FOUND = 1, FORBIDDEN = 3, INVALID_PARAM = 4;
    static final int MAX_GAIN = 15;

    private static DeviceStandIn instance;

    /** Settings groups, by the part of the path before get/set/reset, with their first values. */
    private static final String[][] DEFAULTS = {
            {"preferences/audioin", "input-gain", "8", "input-source", "\"mic\""},
            {"preferences/audioout", "output-gain", "8", "output-port", "\"hdmi\""},
            {"preferences/aec", "aec-enable", "true"},
            {"preferences/usbaudio", "usb-audio-enable", "false"},
            {"preferences/audiopos", "audio-position", "\"stereo\""},
            {"loop/audio/io", "audio-loop", "false"},
            {"preferences/sipenable", "enable-sip", "true"},
            {"preferences/h323enable", "enable-h323", "true"},
            {"account/sip/register/mode", "sip-mode", "\"auto\""},
            {"account/gk/register/mode", "gk-mode", "\"auto\""},
            {"preferences/call", "call-rate", "2048", "auto-answer", "false"},
            {"preferences/record", "record-enable", "false", "rtmp-url", "\"\""},
            {"preferences/upgrade", "upgrade-server", "\"\"", "auto-upgrade", "false"},
            {"camera/control/mode", "camera-control-mode", "\"default\""},
            {"camera/controlmode", "remote-control-role", "\"near\""},
            {"camera/zoom", "zoom-control-cmd", "\"set_zoom_stop\""},
            {"camera/ptz", "pzt", "\"set_pantilt_stop\""},
    };
    private static final String CODECS = "preferences/codecs/audio";
    private static final String CODEC_DEFAULTS =
            "[{\"name\":\"G.722\",\"enabled\":true},{\"name\":\"G.711A\",\"enabled\":true},{\"name\":\"OPUS\",\"enabled\":false}]";
    private static final Pattern SETTING = Pattern.compile("/api/v1/(.+?)/(get|set|reset)(/0)?/?");

    private final HttpServer server;

    // Event queue: every qid reads the same queue.
    private final List<JsonObject> events = new ArrayList<>();
    private int firstSeq = 0;
    private int nextSeq = 0;
    private final Set<String> qids = new HashSet<>();
    private int qidsIssued = 0;
    private int keepAlives = 0;
    private final Map<String, String> nextAnswers = new ConcurrentHashMap<>();

    private final Map<String, JsonArray> settings = new HashMap<>();
    private final boolean[] muted = new boolean[2];
    private final int[] gainBeforeMute = new int[2];
    private int presetMask = 0;
    private boolean firstRun = true;
    private boolean rtmpRunning = false;

    private final Map<String, JsonObject> calls = new LinkedHashMap<>();
    private final List<JsonObject> history = new ArrayList<>();
    private final List<JsonObject> contacts = new ArrayList<>();
    private final List<JsonObject> accounts = new ArrayList<>();
    private final Map<String, String> registration = new HashMap<>();
    private int nextId = 1;

    /** Starts the stand-in once for this JVM and returns it. */
    public static synchronized DeviceStandIn start() throws IOException {
        if (instance == null) {
            instance = new DeviceStandIn();
        }
        return instance;
    }

    private DeviceStandIn() throws IOException {
        for (String[] group : DEFAULTS) {
            settings.put(group[0], defaults(group[0]));
        }
        settings.put(CODECS, defaults(CODECS));
        registration.put("SIP", registrationStatus("sip", "enable-sip"));
        registration.put("GK", registrationStatus("h323", "enable-h323"));
        registration.put("CloudVideo", registrationStatus("cloudvideo", null));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "DeviceStandIn");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", this::handle);
        server.start();
    }

    // ---------------------------------------------------------------------------------------
    // Ways in for events from outside the device, and what tests read back.

    /** Queues one event and returns its seq. */
    public synchronized int queue(String service, String event, JsonElement v) {
        JsonObject e = ok();
        e.addProperty("seq", nextSeq);
        e.addProperty("service", service);
        e.addProperty("e", event);
        e.add("v", v == null ? new JsonObject() : v);
        events.add(e);
        nextSeq++;
        while (events.size() > CAPACITY) {
            events.remove(0);
            firstSeq++;
        }
        notifyAll();
        return nextSeq - 1;
    }

    /** A call comes in from a far end: it rings until answered, rejected or hung up. */
    public synchronized String incomingCall(String url) {
        return addCall(url, "in", "ringing", "setup_call_called");
    }

    /** The device's event service restarts: every qid it gave out is unknown from now on. */
    public synchronized void forgetQids() {
        qids.clear();
        notifyAll();
    }

    public synchronized int qidsIssued() {
        return qidsIssued;
    }

    public synchronized int keepAlives() {
        return keepAlives;
    }

    /** The next request for path is answered with this text alone, as by a service still starting. */
    public void answerNext(String path, String text) {
        nextAnswers.put(path, text);
    }

    // ---------------------------------------------------------------------------------------
    // HTTP

    private void handle(HttpExchange exchange) throws IOException {
        String next = nextAnswers.remove(exchange.getRequestURI().getPath());
        if (next != null) {
            reply(exchange, 200, next);
            return;
        }
        int status = 200;
        JsonObject answer;
        try {
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JsonElement body = text.isEmpty() ? JsonNull.INSTANCE : JsonParser.parseString(text);
            answer = route(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                    query(exchange.getRequestURI().getRawQuery()), body);
            if (answer == null) {
                status = 404;
                answer = fail(NOT_FOUND);
            }
        } catch (RuntimeException e) {
            answer = fail(INVALID_PARAM);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return;
        }
        reply(exchange, status, answer.toString());
    }

    private static void reply(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int i = pair.indexOf('=');
                if (i > 0) {
                    map.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return map;
    }

    private JsonObject route(String method, String path, Map<String, String> q, JsonElement body)
            throws InterruptedException {
        boolean post = method.equals("POST");
        switch (path) {
            case "/api/v1/event/resetqid/":
                return resetQid();
            case "/api/v1/event/clear/":
                return clear(q.get("qid"));
            case "/api/v1/event/get/":
                return nextEvent(q.get("qid"), Integer.parseInt(q.get("expect_seq")));
            case "/stub/event/":
                JsonObject queued = ok();
                queued.addProperty("seq", queue(q.get("service"), q.get("e"), body.isJsonNull() ? null : body));
                return queued;
            case "/stub/call/incoming/":
                return ok(id(incomingCall(q.get("url"))));
            case "/api/v1/keepalive/":
                return keepAlive();
            case "/api/v1/isfirstrun/":
            case "/api/v1/clearfirstrun/":
            case "/api/v1/gui/init/completed":
                return setup(path);
        }
        synchronized (this) {
            if (path.startsWith("/api/v1/account/")) {
                JsonObject answer = account(post, path, body);
                if (answer != null) {
                    return answer;
                }
            } else if (path.startsWith("/api/v1/call/")) {
                return call(path, body);
            } else if (path.startsWith("/api/v1/history/")) {
                return history(post, path, body);
            } else if (path.startsWith("/api/v1/simplebook/")) {
                return contact(post, path, body);
            } else if (path.startsWith("/api/v1/camera/preset/")) {
                return preset(post, path, body);
            } else if (path.startsWith("/api/v1/rtmp/")) {
                // A stream starts only when none runs, and stops only when one does.
                boolean start = path.endsWith("/startrtmp/");
                if (start == rtmpRunning) {
                    return fail(FORBIDDEN);
                }
                rtmpRunning = start;
                return ok();
            } else if (path.matches("/api/v1/preferences/audio(in|out)/(volume/(increase|decrease)|mute)/")) {
                return volume(path);
            } else if (path.equals("/api/v1/preferences/realtimevolume/get/")) {
                JsonObject v = new JsonObject();
                v.addProperty("volume", gain(0));
                return ok(v);
            }
            Matcher m = SETTING.matcher(path);
            if (m.matches() && settings.containsKey(m.group(1))) {
                return setting(m.group(1), m.group(2), body);
            }
        }
        return null;
    }

    // ---------------------------------------------------------------------------------------
    // Event queue

    private synchronized JsonObject resetQid() {
        String qid = "qid-" + (++qidsIssued);
        qids.add(qid);
        JsonObject v = new JsonObject();
        v.addProperty("qid", qid);
        v.addProperty("next_seq", nextSeq);
        return ok(v);
    }

    private synchronized JsonObject clear(String qid) {
        JsonObject answer = ok();
        if (!qids.contains(qid)) {
            answer.addProperty("v", "qid_invalid");
        }
        return answer;
    }

    /** Holds the request until event seq exists, the qid is forgotten or seq is lost. */
    private synchronized JsonObject nextEvent(String qid, int seq) throws InterruptedException {
        while (true) {
            if (!qids.contains(qid)) {
                JsonObject answer = ok();
                answer.addProperty("e", "qid_invalid");
                return answer;
            }
            if (seq < firstSeq) {
                JsonObject answer = ok();
                answer.addProperty("seq", seq);
                answer.addProperty("service", "");
                answer.addProperty("e", "event_lost");
                JsonObject v = new JsonObject();
                v.addProperty("next_seq", firstSeq);
                answer.add("v", v);
                return answer;
            }
            if (seq < nextSeq) {
                return events.get(seq - firstSeq);
            }
            wait();
        }
    }

    private synchronized JsonObject keepAlive() {
        keepAlives++;
        return ok();
    }

    private synchronized JsonObject setup(String path) {
        if (path.equals("/api/v1/isfirstrun/")) {
            JsonObject v = new JsonObject();
            v.addProperty("first-run", firstRun);
            return ok(v);
        }
        if (path.equals("/api/v1/clearfirstrun/")) {
            firstRun = false;
        }
        return ok();
    }

    // ---------------------------------------------------------------------------------------
    // Settings: lists of {"k","v"} (codecs: {"name","enabled"}) that set replaces by key and
    // reset brings back to their first values.

    private static JsonArray defaults(String group) {
        if (group.equals(CODECS)) {
            return JsonParser.parseString(CODEC_DEFAULTS).getAsJsonArray();
        }
        JsonArray list = new JsonArray();
        for (String[] row : DEFAULTS) {
            if (row[0].equals(group)) {
                for (int i = 1; i < row.length; i += 2) {
                    JsonObject kv = new JsonObject();
                    kv.addProperty("k", row[i]);
                    kv.add("v", JsonParser.parseString(row[i + 1]));
                    list.add(kv);
                }
            }
        }
        return list;
    }

    private JsonObject setting(String group, String action, JsonElement body) {
        if (action.equals("set")) {
            String key = group.equals(CODECS) ? "name" : "k";
            JsonArray items = new JsonArray();
            if (body.isJsonObject()) {
                // {"enable-sip": true} stands for [{"k":"enable-sip","v":true}].
                for (Map.Entry<String, JsonElement> entry : body.getAsJsonObject().entrySet()) {
                    JsonObject kv = new JsonObject();
                    kv.addProperty("k", entry.getKey());
                    kv.add("v", entry.getValue());
                    items.add(kv);
                }
            } else {
                items = body.getAsJsonArray();
            }
            JsonArray list = settings.get(group);
            for (JsonElement item : items) {
                String k = item.getAsJsonObject().get(key).getAsString();
                int i = indexOf(list, key, k);
                if (i < 0) {
                    list.add(item);
                } else {
                    list.set(i, item);
                }
            }
        } else if (action.equals("reset")) {
            settings.put(group, defaults(group));
        }
        updateRegistration();
        if (group.equals(CODECS)) {
            JsonObject v = new JsonObject();
            v.add("v", settings.get(group).deepCopy());
            return ok(v);
        }
        return ok(settings.get(group).deepCopy());
    }

    private static int indexOf(JsonArray list, String key, String value) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getAsJsonObject().get(key).getAsString().equals(value)) {
                return i;
            }
        }
        return -1;
    }

    private JsonElement settingValue(String group, String k) {
        JsonArray list = settings.get(group);
        return list.get(indexOf(list, "k", k)).getAsJsonObject().get("v");
    }

    private void setSettingValue(String group, String k, int v) {
        JsonArray list = settings.get(group);
        list.get(indexOf(list, "k", k)).getAsJsonObject().addProperty("v", v);
    }

    private int gain(int io) {
        return io == 0 ? settingValue("preferences/audioin", "input-gain").getAsInt()
                : settingValue("preferences/audioout", "output-gain").getAsInt();
    }

    /** Volume steps change the gain and mute toggles it to 0 and back; each raises its event. */
    private JsonObject volume(String path) {
        int io = path.contains("/audioin/") ? 0 : 1;
        String group = io == 0 ? "preferences/audioin" : "preferences/audioout";
        String k = io == 0 ? "input-gain" : "output-gain";
        String suffix = io == 0 ? "In" : "Out";
        if (path.endsWith("/mute/")) {
            muted[io] = !muted[io];
            if (muted[io]) {
                gainBeforeMute[io] = gain(io);
            }
            setSettingValue(group, k, muted[io] ? 0 : gainBeforeMute[io]);
            queue("Audio" + suffix, muted[io] ? "MuteOn" : "MuteOff", null);
        } else {
            int step = path.endsWith("/increase/") ? 1 : -1;
            muted[io] = false;
            setSettingValue(group, k, Math.max(0, Math.min(MAX_GAIN, gain(io) + step)));
            JsonObject v = new JsonObject();
            v.addProperty("volume", gain(io));
            queue("Volume" + suffix, "Value", v);
        }
        return ok();
    }

    // ---------------------------------------------------------------------------------------
    // Accounts and registration

    private JsonObject account(boolean post, String path, JsonElement body) {
        switch (path) {
            case "/api/v1/account/get/":
                String type = post ? body.getAsJsonObject().get("acc_type").getAsString() : null;
                JsonArray list = new JsonArray();
                for (JsonObject account : accounts) {
                    if (type == null || type.equals(string(account, "acc_type"))) {
                        list.add(account.deepCopy());
                    }
                }
                return ok(list);
            case "/api/v1/account/add/":
            case "/api/v1/account/edit/":
                JsonObject account = body.getAsJsonObject();
                boolean add = path.endsWith("/add/");
                int i = add ? -1 : indexOf(accounts, "oid", string(account, "oid"));
                if (add) {
                    account.addProperty("oid", "account-" + nextId++);
                    accounts.add(account);
                } else if (i < 0) {
                    return fail(NOT_FOUND);
                } else {
                    accounts.set(i, account);
                }
                updateRegistration();
                return ok();
            case "/api/v1/account/sip/status/get/":
                return status(registration.get("SIP"));
            case "/api/v1/account/gk/status/get/":
                return status(registration.get("GK"));
            case "/api/v1/account/cloudvideo/status/get/":
                return status(registration.get("CloudVideo"));
        }
        return null;
    }

    /** Registered while an enabled account of that type exists and its protocol is enabled. */
    private String registrationStatus(String accType, String enableKey) {
        if (enableKey != null && !settingValue(enableKey.equals("enable-sip") ? "preferences/sipenable"
                : "preferences/h323enable", enableKey).getAsBoolean()) {
            return "unregistered";
        }
        for (JsonObject account : accounts) {
            if (accType.equals(string(account, "acc_type")) && account.has("enabled")
                    && account.get("enabled").getAsBoolean()) {
                return "registered";
            }
        }
        return "unregistered";
    }

    /** Raises SIP/, GK/ and CloudVideo/status when a change of accounts or settings changes them. */
    private void updateRegistration() {
        String[][] services = {{"SIP", "sip", "enable-sip"}, {"GK", "h323", "enable-h323"},
                {"CloudVideo", "cloudvideo", null}};
        for (String[] s : services) {
            String status = registrationStatus(s[1], s[2]);
            if (!status.equals(registration.put(s[0], status))) {
                queue(s[0], "status", status(status).get("v"));
            }
        }
    }

    private static JsonObject status(String status) {
        JsonObject v = new JsonObject();
        v.addProperty("status", status);
        return ok(v);
    }

    // ---------------------------------------------------------------------------------------
    // Calls and call history

    private String addCall(String url, String direction, String state, String event) {
        String id = "call-" + nextId++;
        JsonObject call = new JsonObject();
        call.addProperty("id", id);
        call.addProperty("url", url);
        call.addProperty("direction", direction);
        call.addProperty("state", state);
        calls.put(id, call);
        JsonObject entry = new JsonObject();
        entry.addProperty("oid", "history-" + nextId++);
        entry.addProperty("url", url);
        entry.addProperty("direction", direction);
        entry.addProperty("time", System.currentTimeMillis());
        history.add(entry);
        queueCallEvent(event, call, null);
        return id;
    }

    private void queueCallEvent(String event, JsonObject call, String reason) {
        JsonObject v = id(string(call, "id"));
        v.addProperty("url", string(call, "url"));
        if (reason != null) {
            v.addProperty("reason", reason);
        }
        queue("CallCore", event, v);
    }

    private JsonObject call(String path, JsonElement body) {
        if (path.startsWith("/api/v1/call/list/get/")) {
            JsonArray list = new JsonArray();
            calls.values().forEach(call -> list.add(call.deepCopy()));
            return ok(list);
        }
        if (path.equals("/api/v1/call/hangupall/")) {
            for (JsonObject call : calls.values()) {
                queueCallEvent("cleared_call", call, "local");
            }
            calls.clear();
            return ok();
        }
        JsonObject args = body.getAsJsonObject();
        if (path.equals("/api/v1/call/dial/")) {
            String url = string(args, "url");
            if (url == null || url.isEmpty()) {
                return fail(INVALID_PARAM);
            }
            return ok(id(addCall(url, "out", "calling", "setup_call_calling")));
        }
        if (path.equals("/api/v1/call/senddtmf/")) {
            for (JsonObject call : calls.values()) {
                if (string(call, "state").equals("established")) {
                    call.addProperty("dtmf", (call.has("dtmf") ? string(call, "dtmf") : "") + string(args, "key"));
                    return ok();
                }
            }
            return fail(FORBIDDEN);
        }
        JsonObject call = calls.get(string(args, "id"));
        if (call == null) {
            return fail(NOT_FOUND);
        }
        boolean ringing = string(call, "state").equals("ringing");
        switch (path) {
            case "/api/v1/call/answer/":
                if (!ringing) {
                    return fail(FORBIDDEN);
                }
                call.addProperty("state", "established");
                call.addProperty("video", args.has("video") ? string(args, "video") : "sendrecv");
                queueCallEvent("established_call", call, null);
                return ok();
            case "/api/v1/call/reject/":
                if (!ringing) {
                    return fail(FORBIDDEN);
                }
                calls.remove(string(call, "id"));
                queueCallEvent("cleared_call", call, "rejected");
                return ok();
            case "/api/v1/call/hangup/":
                calls.remove(string(call, "id"));
                queueCallEvent("cleared_call", call, "local");
                return ok();
        }
        return null;
    }

    private JsonObject history(boolean post, String path, JsonElement body) {
        switch (path) {
            case "/api/v1/history/contacts/get/":
                if (!post) {
                    return ok(copy(history));
                }
                JsonObject args = body.getAsJsonObject();
                List<JsonObject> found = search(history, string(args, "searchText"));
                int page = args.get("page").getAsInt();
                int size = args.get("pageSize").getAsInt();
                if (page >= 0 && size > 0) {
                    found = found.subList(Math.min(found.size(), page * size), Math.min(found.size(), (page + 1) * size));
                }
                return ok(copy(found));
            case "/api/v1/history/contact/remove/":
                return remove(history, body);
            case "/api/v1/history/clear/":
                history.clear();
                return ok();
        }
        return null;
    }

    // ---------------------------------------------------------------------------------------
    // Address book

    private JsonObject contact(boolean post, String path, JsonElement body) {
        switch (path) {
            case "/api/v1/simplebook/contacts/get/":
                return ok(copy(post ? search(contacts, string(body.getAsJsonObject(), "searchText")) : contacts));
            case "/api/v1/simplebook/contact/add/":
            case "/api/v1/simplebook/contact/update/":
                JsonObject contact = body.getAsJsonObject();
                if (string(contact, "name") == null || string(contact, "url") == null) {
                    return fail(INVALID_PARAM);
                }
                if (path.endsWith("/add/")) {
                    contact.addProperty("oid", "contact-" + nextId++);
                    contacts.add(contact);
                    return ok();
                }
                int i = indexOf(contacts, "oid", string(contact, "oid"));
                if (i < 0) {
                    return fail(NOT_FOUND);
                }
                contacts.set(i, contact);
                return ok();
            case "/api/v1/simplebook/contact/remove/":
                return remove(contacts, body);
            case "/api/v1/simplebook/contact/clear/":
                contacts.clear();
                return ok();
        }
        return null;
    }

    private static List<JsonObject> search(List<JsonObject> list, String text) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject item : list) {
            if (text == null || text.isEmpty() || String.valueOf(string(item, "name")).contains(text)
                    || String.valueOf(string(item, "url")).contains(text)) {
                found.add(item);
            }
        }
        return found;
    }

    private static JsonObject remove(List<JsonObject> list, JsonElement body) {
        String oid = string(body.getAsJsonObject(), "oid");
        for (Iterator<JsonObject> it = list.iterator(); it.hasNext(); ) {
            if (String.valueOf(oid).equals(string(it.next(), "oid"))) {
                it.remove();
                return ok();
            }
        }
        return fail(NOT_FOUND);
    }

    private static int indexOf(List<JsonObject> list, String key, String value) {
        for (int i = 0; i < list.size(); i++) {
            if (String.valueOf(value).equals(string(list.get(i), key))) {
                return i;
            }
        }
        return -1;
    }

    // ---------------------------------------------------------------------------------------
    // Camera presets: one bit a stored preset.

    private JsonObject preset(boolean post, String path, JsonElement body) {
        if (path.equals("/api/v1/camera/preset/get/") && !post) {
            JsonObject v = new JsonObject();
            v.addProperty("k", "preset");
            v.addProperty("v", presetMask);
            return ok(v);
        }
        String cmd = null;
        int idx = -1;
        for (JsonElement item : body.getAsJsonArray()) {
            JsonObject kv = item.getAsJsonObject();
            if (string(kv, "k").equals("preset-control-cmd")) {
                cmd = string(kv, "v");
            } else if (string(kv, "k").equals("preset-no")) {
                idx = kv.get("v").getAsInt();
            }
        }
        if (cmd == null || idx < 0 || idx >= 10) {
            return fail(INVALID_PARAM);
        }
        switch (cmd) {
            case "memory_set":
                presetMask |= 1 << idx;
                return ok();
            case "memory_reset":
                presetMask &= ~(1 << idx);
                return ok();
            case "memory_recall":
                return (presetMask & (1 << idx)) == 0 ? fail(NOT_FOUND) : ok();
        }
        return fail(INVALID_PARAM);
    }

    // ---------------------------------------------------------------------------------------

    private static String string(JsonObject obj, String key) {
        JsonElement e = obj.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static JsonArray copy(List<JsonObject> list) {
        JsonArray array = new JsonArray();
        list.forEach(item -> array.add(item.deepCopy()));
        return array;
    }

    private static JsonObject id(String id) {
        JsonObject obj = new JsonObject();
        obj.addProperty("id", id);
        return obj;
    }

    private static JsonObject ok() {
        return fail(SUCCESS);
    }

    private static JsonObject ok(JsonElement v) {
        JsonObject answer = ok();
        answer.add("v", v);
        return answer;
    }

    private static JsonObject fail(int code) {
        JsonObject answer = new JsonObject();
        answer.addProperty("code", code);
        return answer;
    }
}
