/*
 * Part of the content API stand-in (see ContentServer): the site account's login server, at
 * /api/login/<account id>/<call>, answering the app's form POSTs (meridian.login.Session):
 *   token        grant_type=password (client_id, username, password, device_id) or
 *                grant_type=refresh_token (refresh_token, device_id) -> {access_token, token_type,
 *                refresh_token, expires_in}; a wrong password or token -> 400 {error, error_description}
 *   user_info    Bearer access token (app_id, device_id) -> {name, info, badge, image, links[]}
 *   inbox_count  Bearer access token -> {inbox_count}
 *   inbox        GET with the access token as "token" (the app's browser adds it) -> an HTML page
 *                listing the user's messages
 *   logout       token, device_id, app_id -> the token is revoked
 * Users and salted password hashes come from data/accounts.json
 * ({"accounts":[{"id","users":[{username, salt, password_sha256, name, info, badge, image, links, inbox}]}]}).
 * Tokens are computed: "<kind>.<account>.<username>.<device>.<expiry>" signed with an HMAC-SHA256
 * key made when the server starts, so they are checked without being stored.
 */
package server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

class LoginHandler implements ContentServer.Endpoint {
    /** Lifetime of an access token in seconds; refresh tokens last 30 days. */
    static final long ACCESS_SECONDS = 3600;
    static final long REFRESH_SECONDS = 30L * 24 * 3600;

    private final SiteData data;
    private final byte[] key = new byte[32];
    private final Set<String> revoked = Collections.synchronizedSet(new HashSet<String>());

    LoginHandler(SiteData data) {
        this.data = data;
        new SecureRandom().nextBytes(key);
    }

    @Override
    public void handle(ContentServer.Call call) throws Exception {
        String[] parts = call.path.substring("/api/login/".length()).split("/");
        if (parts.length != 2) {
            throw new ContentServer.NotFound(call.path);
        }
        JSONObject account = account(parts[0], call.base);
        Map<String, String> form = form(call);
        String op = parts[1];
        if (op.equals("token")) {
            token(call, account, form);
        } else if (op.equals("logout")) {
            revoked.add(form.containsKey("token") ? form.get("token") : "");
            call.sendJson(new JSONObject().put("status", "ok"));
        } else if (op.equals("inbox")) {
            JSONObject user = check(account, value(form, "token"), "access", null);
            if (user == null) {
                error(call, 400, "invalid_token", "Your session has expired.");
                return;
            }
            StringBuilder html = new StringBuilder("<html><body><h1>Inbox</h1><ul>");
            JSONArray inbox = user.optJSONArray("inbox");
            for (int i = 0; inbox != null && i < inbox.length(); i++) {
                html.append("<li>").append(inbox.getString(i).replace("&", "&amp;").replace("<", "&lt;")).append("</li>");
            }
            call.send(200, "text/html; charset=utf-8", html.append("</ul></body></html>").toString().getBytes(StandardCharsets.UTF_8));
        } else if (op.equals("user_info") || op.equals("inbox_count")) {
            JSONObject user = bearerUser(call, account);
            if (user == null) {
                error(call, 400, "invalid_token", "Your session has expired.");
            } else if (op.equals("user_info")) {
                call.sendJson(new JSONObject().put("name", user.optString("name")).put("info", user.optString("info"))
                        .put("badge", user.optString("badge")).put("image", user.has("image") ? user.get("image") : JSONObject.NULL)
                        .put("links", user.optJSONArray("links") != null ? user.getJSONArray("links") : new JSONArray()));
            } else {
                JSONArray inbox = user.optJSONArray("inbox");
                call.sendJson(new JSONObject().put("inbox_count", inbox != null ? inbox.length() : 0));
            }
        } else {
            throw new ContentServer.NotFound(call.path);
        }
    }

    private void token(ContentServer.Call call, JSONObject account, Map<String, String> form) throws Exception {
        String grant = value(form, "grant_type");
        String device = value(form, "device_id");
        JSONObject user;
        if (grant.equals("password")) {
            user = user(account, value(form, "username"));
            if (user == null || !passwordHash(user.getString("salt"), value(form, "password")).equals(user.getString("password_sha256"))) {
                error(call, 400, "invalid_grant", "Wrong user name or password.");
                return;
            }
        } else if (grant.equals("refresh_token")) {
            user = check(account, value(form, "refresh_token"), "refresh", device);
            if (user == null) {
                error(call, 400, "invalid_grant", "Your session has expired.");
                return;
            }
        } else {
            error(call, 400, "unsupported_grant_type", "Unsupported grant type.");
            return;
        }
        String name = user.getString("username");
        call.sendJson(new JSONObject()
                .put("access_token", sign("access", account.getString("id"), name, device, ACCESS_SECONDS))
                .put("refresh_token", sign("refresh", account.getString("id"), name, device, REFRESH_SECONDS))
                .put("token_type", "bearer")
                .put("expires_in", ACCESS_SECONDS));
    }

    private JSONObject bearerUser(ContentServer.Call call, JSONObject account) throws Exception {
        String auth = call.exchange.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.regionMatches(true, 0, "Bearer ", 0, 7)) {
            return null;
        }
        return check(account, auth.substring(7).trim(), "access", null);
    }

    /** The user a token of this kind stands for, or null when it is forged, expired, revoked or for another device. */
    private JSONObject check(JSONObject account, String token, String kind, String device) throws Exception {
        int dot = token.lastIndexOf('.');
        if (dot < 0 || revoked.contains(token)) {
            return null;
        }
        String payload = token.substring(0, dot);
        if (!MessageDigest.isEqual(mac(payload).getBytes(StandardCharsets.UTF_8), token.substring(dot + 1).getBytes(StandardCharsets.UTF_8))) {
            return null;
        }
        String[] fields = new String(Base64.getUrlDecoder().decode(payload), StandardCharsets.UTF_8).split("\n", -1);
        if (fields.length != 5 || !fields[0].equals(kind) || !fields[1].equals(account.getString("id"))
                || Long.parseLong(fields[4]) < System.currentTimeMillis() / 1000
                || (device != null && !device.isEmpty() && !device.equals(fields[3]))) {
            return null;
        }
        return user(account, fields[2]);
    }

    private String sign(String kind, String accountId, String username, String device, long seconds) throws Exception {
        String fields = kind + "\n" + accountId + "\n" + username + "\n" + device + "\n" + (System.currentTimeMillis() / 1000 + seconds);
        String payload = Base64.getUrlEncoder().withoutPadding().encodeToString(fields.getBytes(StandardCharsets.UTF_8));
        return payload + "." + mac(payload);
    }

    private String mac(String payload) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal(payload.getBytes(StandardCharsets.UTF_8)));
    }

    static String passwordHash(String salt, String password) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest((salt + password).getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private JSONObject account(String id, String base) throws Exception {
        JSONArray accounts = SiteData.object(new File(data.root, "accounts.json"), base).getJSONArray("accounts");
        for (int i = 0; i < accounts.length(); i++) {
            if (accounts.getJSONObject(i).getString("id").equals(id)) {
                return accounts.getJSONObject(i);
            }
        }
        throw new ContentServer.NotFound("account " + id);
    }

    private static JSONObject user(JSONObject account, String username) throws Exception {
        JSONArray users = account.optJSONArray("users");
        for (int i = 0; users != null && i < users.length(); i++) {
            if (users.getJSONObject(i).getString("username").equalsIgnoreCase(username)) {
                return users.getJSONObject(i);
            }
        }
        return null;
    }

    private static void error(ContentServer.Call call, int status, String error, String description) throws Exception {
        call.send(status, "application/json; charset=utf-8", new JSONObject().put("error", error)
                .put("error_description", description).toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String value(Map<String, String> form, String name) {
        String v = form.get(name);
        return v == null ? "" : v;
    }

    /** The url-encoded form of a POST body. */
    private static Map<String, String> form(ContentServer.Call call) throws Exception {
        Map<String, String> form = new LinkedHashMap<String, String>(call.query);
        InputStream in = call.exchange.getRequestBody();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            body.write(buffer, 0, n);
        }
        for (String pair : body.toString("UTF-8").split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            // The refresh grant sends its token unencoded; a "+" there is a "+".
            form.put(URLDecoder.decode(name, "UTF-8"), name.equals("refresh_token") ? value : URLDecoder.decode(value, "UTF-8"));
        }
        return form;
    }
}
