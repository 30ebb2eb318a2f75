// Replacement of the app's backend (its real server can't be had here): a small HTTP server (JDK HttpServer +
// Gson) on loopback, keeping everything in memory. It serves every endpoint the app's Retrofit services declare,
// the APK download and the web pages the app opens. Users log in by phone and a 4-digit SMS code (read from
// the outbox, there is no SMS gateway); every later request is known by its token and userId headers, an unknown
// token gets status -2. The order page is a billing stand-in that always answers unpaid, and no gift code is
// valid: VIP days come only from invite rewards. Lock keys come from a maker's list that the host provisions.
// Run: java backend.PlanBServer [port]   (default port 8080, bound to 127.0.0.1)
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Executors;

public class PlanBServer {

    static final long DAY = 86400000L;
    static final Set<String> PUBLIC = Set.of("/api/sys-manage/lastet-apk-info", "/api/sms-server/sendSms",
            "/api/user-manage/login", "/api/user-manage/register");

    static final class User {
        String userId, userCode, phone, countryCode, userName, role = "1", inviteCode, invitedBy;
        long vipUntil, vipStartDate, createDate, lastLoginDate;
        int propNum;
        double balance;
        int[] reward = new int[6];
    }

    static final class Lock {
        String id, mac, name, type, ownerId, planCode;
        long bindDate;
        Integer frozenNum;
        Long frozenStartDate;
    }

    final Gson gson = new Gson();
    final Random random = new SecureRandom();
    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, String> tokens = new HashMap<>();
    /** The SMS outbox: the last code sent to each phone. */
    final Map<String, String> smsOutbox = new HashMap<>();
    final Map<String, String> smsType = new HashMap<>();
    /** The lock maker's list: MAC to 32-hex key. */
    final Map<String, String> lockKeys = new HashMap<>();
    final Map<String, Lock> locks = new LinkedHashMap<>();
    final Map<String, byte[]> images = new HashMap<>();
    final List<String[]> orders = new ArrayList<>();
    final Plans plans = new Plans(this);
    public String notice = "欢迎使用planB";
    public int versionCode = 4001002;
    public byte[] apk = "planB apk 4.1.2".getBytes(StandardCharsets.UTF_8);
    public String apkMd5 = md5(apk);
    private HttpServer http;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("planb.port", 8080);
        PlanBServer server = new PlanBServer().start(port);
        System.out.println("planB backend on http://127.0.0.1:" + server.port());
    }

    public PlanBServer start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newFixedThreadPool(4));
        http.start();
        return this;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** A new release: its version code and file, whose MD5 the update check reports. */
    public synchronized void setRelease(int versionCode, byte[] apk) {
        this.versionCode = versionCode;
        this.apk = apk;
        this.apkMd5 = md5(apk);
    }

    /** The host puts a lock maker's entry in: the lock's MAC and its key. */
    public synchronized void provisionLock(String mac, String keyHex) {
        lockKeys.put(mac, keyHex);
    }

    public synchronized String lastSmsCode(String phone) {
        return smsOutbox.get(phone);
    }

    static String md5(byte[] data) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    String newId() {
        return Long.toHexString(random.nextLong() & Long.MAX_VALUE) + Long.toHexString(System.nanoTime());
    }

    String code(int length, String alphabet) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < length; i++) {
            builder.append(alphabet.charAt(random.nextInt(alphabet.length())));
        }
        return builder.toString();
    }

    int vipDays(User user) {
        long left = user.vipUntil - System.currentTimeMillis();
        return left <= 0 ? 0 : (int) ((left + DAY - 1) / DAY);
    }

    int inviteNum(User user) {
        int count = 0;
        for (User other : users.values()) {
            if (user.userId.equals(other.invitedBy)) count++;
        }
        return count;
    }

    JsonObject userJson(User user) {
        JsonObject json = new JsonObject();
        json.addProperty("phone", user.phone);
        json.addProperty("userId", user.userId);
        json.addProperty("userCode", user.userCode);
        json.addProperty("userName", user.userName);
        json.addProperty("balance", user.balance);
        json.addProperty("role", user.role);
        json.addProperty("vipDays", vipDays(user));
        json.addProperty("propNum", user.propNum);
        json.addProperty("inviteCode", user.inviteCode);
        json.addProperty("inviteNum", inviteNum(user));
        return json;
    }

    static JsonObject ok(Object data) {
        JsonObject json = new JsonObject();
        json.addProperty("status", 0);
        json.addProperty("message", "ok");
        if (data instanceof JsonElement) json.add("data", (JsonElement) data);
        else if (data instanceof Number) json.addProperty("data", (Number) data);
        else if (data != null) json.addProperty("data", data.toString());
        return json;
    }

    static JsonObject fail(int status, String message) {
        JsonObject json = new JsonObject();
        json.addProperty("status", status);
        json.addProperty("message", message);
        return json;
    }

    static String str(JsonObject body, String name) {
        JsonElement e = body.get(name);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static int num(JsonObject body, String name, int fallback) {
        JsonElement e = body.get(name);
        return e == null || e.isJsonNull() ? fallback : e.getAsInt();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            byte[] raw = exchange.getRequestBody().readAllBytes();
            if ("GET".equals(exchange.getRequestMethod())) {
                page(exchange, path);
                return;
            }
            JsonObject answer;
            synchronized (this) {
                answer = api(exchange, path, raw);
            }
            send(exchange, 200, "application/json; charset=utf-8", gson.toJson(answer).getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private JsonObject api(HttpExchange exchange, String path, byte[] raw) {
        if (path.equals("/api/plan-manage/upload-plan-img")) {
            User user = session(exchange);
            if (user == null) return fail(-2, "登录已失效，请重新登录");
            byte[] file = filePart(exchange.getRequestHeaders().getFirst("Content-Type"), raw);
            if (file == null) return fail(1, "缺少图片");
            String name = "/img/" + newId() + ".jpg";
            images.put(name, file);
            return ok(name);
        }
        String text = new String(raw, StandardCharsets.UTF_8);
        JsonObject body = text.isBlank() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
        if (PUBLIC.contains(path)) return publicApi(path, body);
        User user = session(exchange);
        String bodyUser = str(body, "userId");
        if (user == null || (bodyUser != null && !bodyUser.isEmpty() && !bodyUser.equals(user.userId))) {
            return fail(-2, "登录已失效，请重新登录");
        }
        if (path.startsWith("/api/plan-manage/")) return plans.api(user, path.substring(17), body);
        if (path.startsWith("/api/blt-manage/")) return lockApi(user, path.substring(16), body);
        return userApi(user, path, body);
    }

    /** The bytes of the "file" part of a multipart form, as the app's photo upload sends it; null without one. */
    static byte[] filePart(String contentType, byte[] raw) {
        int at = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (at < 0) return null;
        String boundary = "--" + contentType.substring(at + 9).replace("\"", "");
        String form = new String(raw, StandardCharsets.ISO_8859_1);
        for (String part : form.split(java.util.regex.Pattern.quote(boundary))) {
            int head = part.indexOf("\r\n\r\n");
            if (head >= 0 && part.substring(0, head).contains("name=\"file\"")) {
                // The part's bytes end with the line break before the next boundary.
                return part.substring(head + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
            }
        }
        return null;
    }

    private User session(HttpExchange exchange) {
        String token = exchange.getRequestHeaders().getFirst("token");
        String userId = tokens.get(token == null ? "" : token);
        return userId != null && userId.equals(exchange.getRequestHeaders().getFirst("userId")) ? users.get(userId) : null;
    }

    User byPhone(String phone) {
        for (User user : users.values()) {
            if (user.phone.equals(phone)) return user;
        }
        return null;
    }

    private JsonObject publicApi(String path, JsonObject body) {
        switch (path) {
            case "/api/sys-manage/lastet-apk-info": {
                JsonObject data = new JsonObject();
                data.addProperty("versionCode", versionCode);
                data.addProperty("url", "/apk/planB.apk");
                data.addProperty("md5", apkMd5);
                return ok(data);
            }
            case "/api/sms-server/sendSms": {
                String phone = str(body, "phone");
                String type = str(body, "smsType");
                if (phone == null || phone.isEmpty()) return fail(1, "请输入手机号");
                boolean known = byPhone(phone) != null;
                if ("1".equals(type) && known) return fail(1, "该手机号已注册");
                if ("2".equals(type) && !known) return fail(2, "该手机号未注册");
                smsOutbox.put(phone, code(4, "0123456789"));
                smsType.put(phone, type);
                return ok(null);
            }
            default: {
                boolean register = path.endsWith("register");
                String phone = str(body, "phone");
                String code = smsOutbox.get(phone);
                if (code == null || !code.equals(str(body, "smsCode")) || !(register ? "1" : "2").equals(smsType.get(phone))) {
                    return fail(1, "验证码错误");
                }
                User user = byPhone(phone);
                if (register) {
                    if (user != null) return fail(1, "该手机号已注册");
                    user = new User();
                    user.userId = newId();
                    user.userCode = String.valueOf(100000 + users.size());
                    user.phone = phone;
                    user.userName = "用户" + user.userCode;
                    user.inviteCode = code(8, "ABCDEFGHJKLMNPQRSTUVWXYZ23456789");
                    user.createDate = System.currentTimeMillis();
                    String inviteCode = str(body, "inviteCode");
                    for (User inviter : users.values()) {
                        if (inviter.inviteCode.equals(inviteCode)) user.invitedBy = inviter.userId;
                    }
                    users.put(user.userId, user);
                }
                smsOutbox.remove(phone);
                user.lastLoginDate = System.currentTimeMillis();
                String token = newId() + newId();
                tokens.put(token, user.userId);
                JsonObject data = new JsonObject();
                data.addProperty("token", token);
                data.add("userInfo", userJson(user));
                return ok(data);
            }
        }
    }

    private JsonObject userApi(User user, String path, JsonObject body) {
        switch (path) {
            case "/api/user-manage/user-info": {
                JsonObject data = userJson(user);
                data.addProperty("vipStartDate", user.vipStartDate);
                data.addProperty("createDate", user.createDate);
                data.addProperty("notice", notice);
                return ok(data);
            }
            case "/api/user-manage/user-last-login-date":
                user.lastLoginDate = System.currentTimeMillis();
                return ok(null);
            case "/api/user-manage/user-modify": {
                String name = str(body, "userName");
                if (name == null || name.isBlank()) return fail(1, "请输入用户昵称");
                user.userName = name;
                return ok(null);
            }
            case "/api/user-manage/logout":
                tokens.remove(str(body, "token"));
                return ok(null);
            case "/api/user-manage/user-change-role": {
                String role = str(body, "userRole");
                if (!"1".equals(role) && !"2".equals(role)) return fail(1, "角色错误");
                user.role = role;
                return ok(null);
            }
            case "/api/user-manage/user-invite-reward-page": {
                JsonObject data = new JsonObject();
                data.addProperty("userId", user.userId);
                data.addProperty("inviteNum", inviteNum(user));
                for (int i = 1; i <= 5; i++) data.addProperty("reward" + i, user.reward[i]);
                return ok(data);
            }
            case "/api/user-manage/user-get-invite-reward": {
                int type = num(body, "rewardType", 0);
                int invites = inviteNum(user);
                int days;
                if (type == 1) {
                    days = 7 * (invites - user.reward[1]);
                    if (days <= 0) return fail(4, "暂无可领取的奖励");
                    user.reward[1] = invites;
                } else if (type >= 2 && type <= 5) {
                    if (invites < 25 * (type - 1)) return fail(4, "邀请人数不足");
                    if (user.reward[type] > 0) return fail(4, "奖励已领取");
                    user.reward[type] = 1;
                    days = new int[]{0, 0, 30, 60, 90, 180}[type];
                } else {
                    return fail(1, "奖励类型错误");
                }
                long now = System.currentTimeMillis();
                if (user.vipUntil < now) {
                    user.vipUntil = now;
                    user.vipStartDate = now;
                }
                user.vipUntil += days * DAY;
                return ok(null);
            }
            case "/api/activity-manage/exchange-gift-code":
                return fail(2, "兑换码无效");
            default:
                return fail(404, "未知接口 " + path);
        }
    }

    Lock lockByMac(String mac) {
        return mac == null ? null : locks.get(mac);
    }

    boolean frozen(Lock lock) {
        return lock.frozenStartDate != null && lock.frozenStartDate + lock.frozenNum * DAY > System.currentTimeMillis();
    }

    JsonObject lockJson(Lock lock) {
        JsonObject json = new JsonObject();
        json.addProperty("bltName", lock.name);
        json.addProperty("bltAddress", lock.mac);
        json.addProperty("bltDate", lock.bindDate);
        json.addProperty("bltType", lock.type);
        json.addProperty("id", lock.id);
        if (lock.planCode == null && !frozen(lock)) json.addProperty("bltToken", lockKeys.get(lock.mac));
        json.addProperty("status", "0");
        json.addProperty("planCode", lock.planCode);
        if (lock.frozenNum != null) {
            json.addProperty("frozenNum", lock.frozenNum);
            json.addProperty("frozenStartDate", lock.frozenStartDate);
        }
        return json;
    }

    private JsonObject lockApi(User user, String path, JsonObject body) {
        String mac = str(body, "bltAddress");
        Lock lock = lockByMac(mac);
        switch (path) {
            case "user-blt-token":
                if (!lockKeys.containsKey(mac)) return fail(2, "设备未登记");
                if (lock != null && lock.ownerId != null && !lock.ownerId.equals(user.userId)) return fail(3, "设备已被他人绑定");
                if (lock != null && (lock.planCode != null || frozen(lock))) return fail(3, "设备正在使用中");
                return ok(lockKeys.get(mac));
            case "user-blts": {
                JsonArray list = new JsonArray();
                for (Lock each : locks.values()) {
                    if (user.userId.equals(each.ownerId)) list.add(lockJson(each));
                }
                return ok(list);
            }
            case "user-add-blt":
                if (!lockKeys.containsKey(mac)) return fail(2, "设备未登记");
                if (lock != null && lock.ownerId != null && !lock.ownerId.equals(user.userId)) return fail(3, "设备已被他人绑定");
                if (lock == null) {
                    lock = new Lock();
                    lock.id = newId();
                    lock.mac = mac;
                    locks.put(mac, lock);
                }
                lock.ownerId = user.userId;
                lock.name = str(body, "bltName");
                lock.type = str(body, "bltType");
                lock.bindDate = System.currentTimeMillis();
                return ok(null);
            case "change-blt-name":
                if (lock == null || !user.userId.equals(lock.ownerId)) return fail(3, "不是您的设备");
                lock.name = str(body, "bltName");
                return ok(null);
            case "user-move-blt":
                for (Lock each : locks.values()) {
                    if (each.id.equals(str(body, "bltId")) && user.userId.equals(each.ownerId)) {
                        if (each.planCode != null) return fail(3, "该设备正在计划中，如需解绑请先结束计划");
                        each.ownerId = null;
                        return ok(null);
                    }
                }
                return fail(2, "设备不存在");
            default:
                return fail(404, "未知接口 " + path);
        }
    }

    private void page(HttpExchange exchange, String path) throws IOException {
        Map<String, String> query = new HashMap<>();
        String q = exchange.getRequestURI().getRawQuery();
        if (q != null) {
            for (String pair : q.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        String html;
        synchronized (this) {
            if (path.equals("/apk/planB.apk")) {
                exchange.getResponseHeaders().add("Content-Disposition", "attachment; filename=planB.apk");
                send(exchange, 200, "application/vnd.android.package-archive", apk);
                return;
            }
            if (images.containsKey(path)) {
                send(exchange, 200, "image/jpeg", images.get(path));
                return;
            }
            switch (path) {
                case "/api/sys-manage/user-agreement":
                    html = "<h1>用户协议</h1><p>使用planB即表示您同意本协议。</p>";
                    break;
                case "/api/sys-manage/privacy-policy":
                    html = "<h1>隐私政策</h1><p>我们只收集提供服务所需的信息。</p>";
                    break;
                case "/api/sys-manage/apk-download-page":
                    html = "<h1>下载planB</h1><p>邀请码：" + query.getOrDefault("inviteCode", "")
                            + "</p><a href=\"/apk/planB.apk\">下载</a>";
                    break;
                case "/api/order-manage/good": {
                    String userId = query.get("userId");
                    if (userId == null || !users.containsKey(userId)) {
                        html = "<h1>用户无效</h1>";
                        break;
                    }
                    String orderId = newId();
                    orders.add(new String[]{orderId, userId, query.get("goodId"), "unpaid"});
                    html = "<h1>订单 " + orderId + "</h1><p>状态：未支付</p>";
                    break;
                }
                default:
                    send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                    return;
            }
        }
        send(exchange, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] data) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(code, data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }
}
