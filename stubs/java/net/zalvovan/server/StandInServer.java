package net.zalvovan.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the constants server and the crash report server (neither can be reached here),
 * on 127.0.0.1 at a free port.
 * - Any path ending in "getKey" answers the constants it was given, with report_url added
 *   (pointing at this server's /report), as {"resCode":0,"result":[..],"geoLocation":..}, or
 *   resCode 2 when the posted checksum equals that of its result text. Each request's form
 *   parameters, with "path", are queued.
 * - /report keeps each posted body and answers {"success":true} for a JSON report,
 *   {"success":false} otherwise.
 */
public class StandInServer {
    private final HttpServer server;
    private final String resultText;
    private final String geoLocation;
    private volatile int getKeyStatus = 200;

    public final BlockingQueue<Map<String, String>> keyRequests = new LinkedBlockingQueue<Map<String, String>>();
    public final BlockingQueue<String> reports = new LinkedBlockingQueue<String>();

    public StandInServer(Map<String, String> constants, String geoLocation) throws IOException, JSONException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        this.geoLocation = geoLocation;

        JSONArray result = new JSONArray();
        for (Map.Entry<String, String> constant : constants.entrySet()) {
            result.put(new JSONObject().put("key", constant.getKey()).put("value", constant.getValue()));
        }
        result.put(new JSONObject().put("key", "report_url").put("value", url("/report")));
        resultText = result.toString();

        server.createContext("/", this::handle);
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * The HTTP status getKey answers with; 200 unless set.
     */
    public void setGetKeyStatus(int status) {
        getKeyStatus = status;
    }

    public String checksum() {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest((resultText + "CheckSumGenerate").getBytes("UTF-8"))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The next report posted, waiting up to the given seconds; null if none came.
     */
    public JSONObject takeReport(int seconds) throws InterruptedException, JSONException {
        String report = reports.poll(seconds, TimeUnit.SECONDS);
        return report != null ? new JSONObject(report) : null;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = read(exchange.getRequestBody());
        int status = 200;
        String answer;

        if (path.endsWith("getKey")) {
            Map<String, String> params = new HashMap<String, String>();
            for (String pair : body.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
            params.put("path", path);
            keyRequests.add(params);

            status = getKeyStatus;
            if (checksum().equals(params.get("checksum"))) {
                answer = "{\"resCode\":2}";
            } else {
                answer = "{\"resCode\":0,\"result\":" + resultText + ",\"geoLocation\":" + JSONObject.quote(geoLocation) + "}";
            }
        } else if (path.equals("/report")) {
            reports.add(body);
            boolean isJson;
            try {
                new JSONObject(body);
                isJson = true;
            } catch (JSONException e) {
                isJson = false;
            }
            answer = "{\"success\":" + isJson + "}";
        } else {
            status = 404;
            answer = "{}";
        }

        byte[] bytes = answer.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) >= 0) {
            out.write(buffer, 0, read);
        }
        return out.toString("UTF-8");
    }
}
