/*
 * Stand-in for the BodyDiary server (NetUtil.ROOT, https://server.example:8443/bodydiary), which
 * can't be had here. It keeps accounts, verification codes, sessions, uploaded records and usage
 * counts in memory. Mail can't be sent from this machine, so a verification code is printed on
 * the console, as is each usage count. TLS uses the key in stubs/server.p12, whose certificate
 * the app ships as assets/zjsq.cer; stubs/hosts points server.example at this machine.
 */
package stubserver;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {
    public static final int PORT = 8443;
    private static final char[] KEY_PASSWORD = "bodydiary".toCharArray();
    private static HttpsServer server;

    private final Map<String, String[]> users = new HashMap<>(); // email -> {user_id, password}
    private final Map<String, String> codes = new HashMap<>(); // email -> last code sent
    private final Map<String, String> sessions = new HashMap<>(); // session id -> user_id or null
    private final Map<String, Map<String, List<JSONObject>>> records = new HashMap<>();
    private final Map<String, Integer> counts = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    /** Starts the server once per JVM; a server already listening on the port is kept. */
    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        HttpsServer s;
        try {
            s = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        } catch (BindException e) {
            return;
        }
        s.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        final StubServer stub = new StubServer();
        s.createContext("/bodydiary/", exchange -> stub.handle(exchange));
        s.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        }));
        s.start();
        server = s;
        System.out.println("服务器替身已启动: https://server.example:" + PORT + "/bodydiary");
    }

    /*
     * The JDK's own TLS (SunJSSE) serves, while Robolectric puts Conscrypt first among the
     * providers; the first engine is made with Conscrypt out of the list, or the handshake fails.
     */
    private static SSLContext sslContext() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/server.p12")) {
            ks.load(in, KEY_PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(ks, KEY_PASSWORD);
        SSLContext ctx = SSLContext.getInstance("TLS", "SunJSSE");
        ctx.init(kmf.getKeyManagers(), null, null);
        Provider[] providers = Security.getProviders();
        List<Integer> positions = new ArrayList<>();
        for (int i = 0; i < providers.length; i++) {
            if (providers[i].getName().contains("Conscrypt")) {
                Security.removeProvider(providers[i].getName());
                positions.add(i);
            }
        }
        try {
            ctx.createSSLEngine();
        } finally {
            for (int i : positions) {
                Security.insertProviderAt(providers[i], i + 1);
            }
        }
        return ctx;
    }

    private void handle(HttpExchange exchange) throws IOException {
        JSONObject reply;
        try (InputStream in = exchange.getRequestBody()) {
            String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            String path = exchange.getRequestURI().getPath().substring("/bodydiary/".length());
            synchronized (this) {
                reply = answer(path, body, exchange);
            }
        } catch (RuntimeException e) {
            reply = error("请求格式错误");
        }
        byte[] out = reply.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private JSONObject answer(String path, String body, HttpExchange exchange) {
        String user = sessions.get(sessionId(exchange));
        switch (path) {
            case "user/login.do": {
                String session = Long.toHexString(random.nextLong()).toUpperCase();
                exchange.getResponseHeaders().add("Set-Cookie",
                        "JSESSIONID=" + session + "; Path=/bodydiary; HttpOnly");
                JSONObject req = JSON.parseObject(body);
                String[] account = users.get(req.getString("email"));
                if (account == null || !account[1].equals(req.getString("password"))) {
                    sessions.put(session, null);
                    return error("邮箱或密码错误");
                }
                sessions.put(session, account[0]);
                return ok(new JSONObject().fluentPut("user_id", account[0]));
            }
            case "user/getLoginStatus.do":
                return user == null ? error("未登录或登录已过期") : ok(new JSONObject().fluentPut("user_id", user));
            case "register/sendCode.do": {
                String email = JSON.parseObject(body).getString("email");
                if (email == null || email.isEmpty()) {
                    return error("请输入邮箱");
                }
                String code = String.format("%04d", random.nextInt(10000));
                codes.put(email, code);
                System.out.println("验证码 " + email + " : " + code);
                return ok(new JSONObject());
            }
            case "register/registerUser.do":
            case "user/changePassword.do": {
                JSONObject req = JSON.parseObject(body);
                String email = req.getString("email");
                String code = codes.get(email);
                if (code == null || !code.equals(req.getString("verification_code"))) {
                    return error("验证码错误");
                }
                boolean register = path.startsWith("register");
                if (register && users.containsKey(email)) {
                    return error("该邮箱已注册");
                }
                if (!register && !users.containsKey(email)) {
                    return error("该邮箱尚未注册");
                }
                codes.remove(email);
                String id = register ? String.valueOf(users.size() + 1) : users.get(email)[0];
                users.put(email, new String[]{id, req.getString("password")});
                return ok(new JSONObject());
            }
            case "count/add.do": {
                String type = JSON.parseObject(body).getString("type");
                System.out.println("使用计数 " + type + " : " + counts.merge(type, 1, Integer::sum));
                return ok(new JSONObject());
            }
            default:
                return path.startsWith("sync/") ? sync(path.substring(5), body, user) : error("未知请求");
        }
    }

    private JSONObject sync(String action, String body, String user) {
        if (user == null) {
            return error("未登录或登录已过期");
        }
        Map<String, List<JSONObject>> mine = records.computeIfAbsent(user, k -> new HashMap<>());
        switch (action) {
            case "startUpload.do":
            case "startDownload.do": {
                String flag = JSON.parseObject(body).getString("sync_flag");
                String kind = flag == null ? "" : flag.substring(flag.indexOf('_') + 1);
                if (!kindOf(kind)) {
                    return error("同步类型错误");
                }
                if (flag.startsWith("uploading_")) {
                    mine.put(kind, new ArrayList<>());
                    return ok(new JSONObject());
                }
                String name = kind.replace("2", "") + "_count";
                return ok(new JSONObject().fluentPut(name, mine.getOrDefault(kind, new ArrayList<>()).size()));
            }
            case "endSync.do":
                return ok(new JSONObject());
            default:
                boolean upload = action.startsWith("upload");
                String kind = action.replace(upload ? "upload" : "download", "").replace(".do", "").toLowerCase();
                if (!kindOf(kind)) {
                    return error("未知请求");
                }
                List<JSONObject> list = mine.computeIfAbsent(kind, k -> new ArrayList<>());
                if (upload) {
                    JSONArray items = JSON.parseArray(body);
                    for (int i = 0; i < items.size(); i++) {
                        JSONObject item = items.getJSONObject(i);
                        item.remove("noused");
                        list.add(item);
                    }
                    return ok(new JSONObject());
                }
                JSONObject req = JSON.parseObject(body);
                int start = Math.max(0, Integer.parseInt(req.getString("start")));
                int end = Math.min(list.size(), start + Integer.parseInt(req.getString("count")));
                JSONArray items = new JSONArray();
                items.addAll(list.subList(Math.min(start, end), end));
                return ok(new JSONObject().fluentPut("items", items));
        }
    }

    private static boolean kindOf(String kind) {
        return kind.equals("tizhong") || kind.equals("xueya") || kind.equals("xuetang2") || kind.equals("xuezhi");
    }

    private static String sessionId(HttpExchange exchange) {
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        return cookie != null && cookie.startsWith("JSESSIONID=") ? cookie.substring(11) : "";
    }

    private static JSONObject ok(JSONObject ret) {
        return new JSONObject().fluentPut("code", "0").fluentPut("msg", "").fluentPut("ret", ret);
    }

    private static JSONObject error(String msg) {
        return new JSONObject().fluentPut("code", "1").fluentPut("msg", msg);
    }
}
