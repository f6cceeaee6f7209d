/*
 * Stand-in for the SDK's server: the game platform's HTTP API that com.dranoto.sdk.network talks to.
 * A small HTTP server on 127.0.0.1 (JDK com.sun.net.httpserver, free port) serving every path of
 * network/Constants.URL under /api/11/<package> in the shape the requests map:
 * {"result": 1 on success, "message": ..., "data": {...}}. It checks the X-API-KEY header, keeps
 * accounts, user tokens, billing orders and every request body in memory, and reads the game
 * information, the expected API key and the blocked ids from stubs/server/game_info.json (the system
 * property dranoto.server.settings names another file; "${server}" in it becomes this server's
 * address). The RSA key pair for receipts is made at start; only its public half is served
 * (sdk_publickey). Billing answers unpaid: only a test's own call (markPaid) makes an order paid.
 */
package com.dranoto.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SdkServer {
    /** The system property Constants.URL reads as the host. */
    public static final String PROPERTY = "dranoto.server";
    private static final String BASE = "/api/11/";
    /** Paths whose requests carry a user_token that must belong to a known account. */
    private static final List<String> TOKEN_PATHS = Arrays.asList("/Recover", "/withdraw", "/UpdatePushFlag",
            "/Tracking/UserData", "/Tracking/ADID", "/Tracking/InTheChannel", "/Tracking/LeaveChannel",
            "/BillingPayload", "/IamPort/Consume", "/IamPort/QueryConsume");
    private static SdkServer shared;

    private final String settingsPath;
    private final String address;
    private final KeyPair keys;
    private JSONObject settings;
    private final Map<String, List<JSONObject>> requests = new HashMap<>();
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Account> tokens = new HashMap<>();
    private final Map<String, Order> orders = new LinkedHashMap<>();
    private final Map<String, Object[]> refusals = new HashMap<>();
    private String lastBillingToken;
    private int accountCount;

    private static final class Account {
        String id;
        String state = "normal";
        long withdrawnAt;
    }

    private static final class Order {
        String token;
        String productId;
        Account account;
        boolean paid;
        boolean consumed;
    }

    /** Starts the server once per JVM and points the SDK's host (system property dranoto.server) at it. */
    public static synchronized SdkServer shared() {
        if (shared == null) {
            try {
                shared = new SdkServer(System.getProperty("dranoto.server.settings", "stubs/server/game_info.json"));
            } catch (Exception e) {
                throw new IllegalStateException("SdkServer did not start", e);
            }
        }
        System.setProperty(PROPERTY, shared.address);
        return shared;
    }

    public SdkServer(String settingsPath) throws Exception {
        this.settingsPath = settingsPath;
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keys = generator.generateKeyPair();
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        address = "http://127.0.0.1:" + http.getAddress().getPort();
        clear();
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "SdkServer");
            t.setDaemon(true);
            return t;
        }));
        http.start();
    }

    /** "http://127.0.0.1:<port>", the value of the dranoto.server property. */
    public String address() {
        return address;
    }

    // ---- test-only calls

    /** Forgets requests, accounts, tokens, orders and refusals, and reloads the settings file. */
    public synchronized void clear() {
        try {
            settings = new JSONObject(new String(Files.readAllBytes(Paths.get(settingsPath)), StandardCharsets.UTF_8)
                    .replace("${server}", address));
        } catch (Exception e) {
            throw new IllegalStateException("cannot read " + settingsPath, e);
        }
        requests.clear();
        accounts.clear();
        tokens.clear();
        orders.clear();
        refusals.clear();
        lastBillingToken = null;
    }

    /** The live settings (game_info, blocked, channel_nextsec, withdraw_returnable_days, api_key); changes apply at once. */
    public synchronized JSONObject settings() {
        return settings;
    }

    /**
     * The bodies received on a path such as "/Login" ("" is the game information; GET requests
     * give their query parameters), oldest first.
     */
    public synchronized List<JSONObject> requests(String path) {
        List<JSONObject> list = requests.get(path);
        return list == null ? new ArrayList<>() : new ArrayList<>(list);
    }

    /** Answers every later request on the path with this result and message, until clear(). */
    public synchronized void refuse(String path, int result, String message) {
        refusals.put(path, new Object[]{result, message});
    }

    /** The billing token /BillingPayload handed out last, or null. */
    public synchronized String lastBillingToken() {
        return lastBillingToken;
    }

    /** Marks the order of a billing token paid; false when no such order exists. */
    public synchronized boolean markPaid(String billingToken) {
        Order order = orders.get(billingToken);
        if (order == null) return false;
        order.paid = true;
        return true;
    }

    /**
     * Reads an envelope made by the SDK's BillingPayloads.encrypt ({"key": RSA-OAEP wrapped
     * {"iv","key"}, "data": AES-CBC cipher text}) with the server's private key.
     */
    public String decryptReceipt(String envelope) throws Exception {
        JSONObject json = new JSONObject(envelope);
        Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA1AndMGF1Padding");
        rsa.init(Cipher.DECRYPT_MODE, keys.getPrivate());
        JSONObject wrapped = new JSONObject(new String(rsa.doFinal(Base64.getDecoder().decode(json.getString("key"))), StandardCharsets.UTF_8));
        String ivHex = wrapped.getString("iv");
        byte[] iv = new byte[ivHex.length() / 2];
        for (int i = 0; i < iv.length; i++) {
            iv[i] = (byte) Integer.parseInt(ivHex.substring(2 * i, 2 * i + 2), 16);
        }
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(wrapped.getString("key").getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(iv));
        return new String(aes.doFinal(Base64.getDecoder().decode(json.getString("data"))), StandardCharsets.UTF_8);
    }

    // ---- HTTP

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String type = "application/json; charset=utf-8";
        int status = 200;
        String out;
        try {
            if (path.startsWith("/pages/")) {
                // terms, privacy and customer service pages named in the settings
                type = "text/html; charset=utf-8";
                out = "<html><body><h1>" + path.substring(7) + "</h1></body></html>";
            } else if (!path.startsWith(BASE)) {
                status = 404;
                out = fail(404, "Unknown path " + path);
            } else {
                int slash = path.indexOf('/', BASE.length());
                String api = slash < 0 ? "" : path.substring(slash);
                String body = read(exchange.getRequestBody());
                JSONObject in = body.isEmpty() ? query(exchange.getRequestURI().getRawQuery()) : new JSONObject(body);
                if ("/IamPort/Billing".equals(api)) type = "text/html; charset=utf-8";
                out = answer(api, in, exchange.getRequestHeaders().getFirst("X-API-KEY"));
                if (out == null) {
                    status = 404;
                    out = fail(404, "Unknown path " + api);
                }
            }
        } catch (JSONException e) {
            out = fail(1000, "Body is not JSON: " + e.getMessage());
        }
        byte[] bytes = out.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private synchronized String answer(String api, JSONObject in, String apiKey) throws JSONException {
        List<JSONObject> list = requests.get(api);
        if (list == null) requests.put(api, list = new ArrayList<>());
        list.add(in);
        // the payment page is opened by the WebView, which sends no API key
        if ("/IamPort/Billing".equals(api)) return billingPage(in.optString("billing_token"));
        if (!settings.optString("api_key").equals(apiKey)) return fail(1401, "Invalid X-API-KEY");
        Object[] refusal = refusals.get(api);
        if (refusal != null) return fail((Integer) refusal[0], (String) refusal[1]);

        Account account = null;
        if (TOKEN_PATHS.contains(api)) {
            account = tokens.get(in.optString("user_token"));
            if (account == null) return fail(1221, in.optString("user_token").isEmpty() ? "Missing user_token" : "Unknown user_token");
            if (!"normal".equals(account.state) && !"/Recover".equals(api)) return fail(1222, "Account is " + account.state);
        }
        JSONObject data = new JSONObject();
        switch (api) {
            case "":
                data = new JSONObject(settings.getJSONObject("game_info").toString())
                        .put("sdk_publickey", Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()));
                break;
            case "/Login": {
                String platform = in.optString("platform");
                String id = in.optString("platformID");
                if (platform.isEmpty() || id.isEmpty()) return fail(1100, "platform and platformID are required");
                account = accounts.get(platform + "/" + id);
                if (account == null) {
                    account = new Account();
                    account.id = String.valueOf(10000 + ++accountCount);
                    accounts.put(platform + "/" + id, account);
                }
                data.put("account_id", account.id);
                String reason = settings.getJSONObject("blocked").optString(id, null);
                if (reason != null) return ok(data.put("state", "blocked").put("reason", reason));
                data.put("state", account.state).put("user_token", newToken(account));
                if ("withdraw".equals(account.state)) data.put("returnable", returnable(account));
                break;
            }
            case "/Recover":
                if (!"withdraw".equals(account.state)) return fail(1301, "Account is not withdrawn");
                if (!returnable(account)) return fail(1302, "The return period is over");
                account.state = "normal";
                data.put("account_id", account.id).put("state", account.state).put("user_token", newToken(account));
                break;
            case "/withdraw":
                account.state = "withdraw";
                account.withdrawnAt = System.currentTimeMillis();
                while (tokens.values().remove(account)) {
                    // every token of the account stops working
                }
                return ok(null);
            case "/Tracking/InTheChannel":
                data.put("nextsec", settings.optInt("channel_nextsec"));
                break;
            case "/BillingPayload": {
                if (in.optString("productID").isEmpty()) return fail(1100, "productID is required");
                Order order = new Order();
                order.token = "BT:" + UUID.randomUUID();
                order.productId = in.optString("productID");
                order.account = account;
                orders.put(order.token, order);
                lastBillingToken = order.token;
                data.put("billing_token", order.token);
                break;
            }
            case "/IamPort/Consume": {
                JSONArray receipt = in.optJSONArray("receipt");
                int count = 0;
                for (int i = 0; receipt != null && i < receipt.length(); i++) {
                    JSONObject item = receipt.optJSONObject(i);
                    Order order = item == null ? null : orders.get(item.optString("orderId"));
                    if (order != null && order.paid && !order.consumed && order.account == account
                            && order.productId.equals(item.optString("productId"))) {
                        order.consumed = true;
                        count++;
                    }
                }
                return okJson(null).put("success_count", count).toString();
            }
            case "/IamPort/QueryConsume": {
                JSONArray receipt = new JSONArray();
                for (Order order : orders.values()) {
                    if (order.paid && !order.consumed && order.account == account) {
                        receipt.put(new JSONObject().put("productId", order.productId).put("orderId", order.token));
                    }
                }
                return okJson(null).put("receipt", receipt).toString();
            }
            case "/UpdatePushFlag":
            case "/Tracking/UserData":
            case "/Tracking/ADID":
            case "/Tracking/LeaveChannel":
            case "/Tracking/PushClicked":
            case "/Tracking/InstallReferrer":
            case "/SDKLog":
                return ok(null);
            default:
                return null;
        }
        return ok(data);
    }

    /** The payment page: its script reports the order's state through the IamPort bridge. */
    private String billingPage(String billingToken) throws JSONException {
        Order order = orders.get(billingToken);
        String call = order == null ? "false, " + JSONObject.quote("Unknown billing token")
                : order.paid ? "true, " + JSONObject.quote(new JSONObject().put("productId", order.productId).put("orderId", order.token).toString())
                : "false, " + JSONObject.quote("Payment was not completed");
        return "<!DOCTYPE html><html><head><title>Payment</title></head><body>"
                + "<p>" + (order == null ? "Unknown order" : "Order for " + order.productId + (order.paid ? ": paid" : ": unpaid")) + "</p>"
                + "<script>IamPort.onResult(" + call + ");</script></body></html>";
    }

    private boolean returnable(Account account) {
        return System.currentTimeMillis() - account.withdrawnAt < settings.optInt("withdraw_returnable_days") * 86400000L;
    }

    private String newToken(Account account) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, account);
        return token;
    }

    private static String ok(JSONObject data) throws JSONException {
        return okJson(data).toString();
    }

    private static JSONObject okJson(JSONObject data) throws JSONException {
        JSONObject out = new JSONObject().put("result", 1).put("message", "OK");
        return data == null ? out : out.put("data", data);
    }

    private static String fail(int result, String message) {
        try {
            return new JSONObject().put("result", result).put("message", message).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject query(String raw) throws JSONException {
        JSONObject out = new JSONObject();
        if (raw == null) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                out.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return out;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toString(StandardCharsets.UTF_8);
    }
}
