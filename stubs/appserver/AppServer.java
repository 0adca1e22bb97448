package appserver;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Stand-in for the app's server, which can't be had here. On localhost it keeps the audio
 * courses' comments in memory, answers them a page at a time, newest first, and serves the files
 * that downloads fetch from one folder (the system property "appserver.files", by default
 * target/appserver/files), from a "Range: bytes=N-" offset when asked.
 */
public class AppServer {
    public static final File FILES = new File(System.getProperty("appserver.files", "target/appserver/files"));
    private static final int PAGE_SIZE = 10;
    private static AppServer running;
    private final Map<String, List<JSONObject>> comments = new HashMap<String, List<JSONObject>>();

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args.length > 0 ? args[0] : "8086"));
    }

    /** Starts the server on the port once; later calls return the running one. */
    public static synchronized AppServer start(int port) throws IOException {
        if (running == null) {
            AppServer app = new AppServer();
            HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
            server.createContext("/course/assess/list", app::list);
            server.createContext("/course/assess/add", app::add);
            server.createContext("/files/", app::file);
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
            running = app;
        }
        return running;
    }

    public synchronized void addComment(String courseId, int userId, int kpointId, String content) {
        JSONObject comment = new JSONObject();
        comment.put("userId", userId);
        comment.put("kpointId", kpointId);
        comment.put("content", content);
        comment.put("createTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        comments.computeIfAbsent(courseId, id -> new ArrayList<JSONObject>()).add(0, comment);
    }

    private synchronized List<JSONObject> page(String courseId, int page) {
        List<JSONObject> all = comments.getOrDefault(courseId, new ArrayList<JSONObject>());
        int from = Math.min(all.size(), (page - 1) * PAGE_SIZE);
        return new ArrayList<JSONObject>(all.subList(from, Math.min(all.size(), from + PAGE_SIZE)));
    }

    private void list(HttpExchange exchange) throws IOException {
        Map<String, String> form = form(exchange);
        if (missing(form.get("courseId"))) {
            answer(exchange, result(false, "缺少课程ID"));
            return;
        }
        int page = Math.max(1, Integer.parseInt(form.getOrDefault("page.currentPage", "1")));
        JSONObject entity = new JSONObject();
        entity.put("assessList", page(form.get("courseId"), page));
        JSONObject answer = result(true, "");
        answer.put("entity", entity);
        answer(exchange, answer);
    }

    private void add(HttpExchange exchange) throws IOException {
        Map<String, String> form = form(exchange);
        for (String field : new String[]{"userId", "courseAssess.courseId", "courseAssess.kpointId", "courseAssess.content"}) {
            if (missing(form.get(field))) {
                answer(exchange, result(false, "评论信息不完整：缺少" + field));
                return;
            }
        }
        addComment(form.get("courseAssess.courseId"), Integer.parseInt(form.get("userId")),
                Integer.parseInt(form.get("courseAssess.kpointId")), form.get("courseAssess.content"));
        answer(exchange, result(true, "评论成功"));
    }

    private void file(HttpExchange exchange) throws IOException {
        File file = new File(FILES, exchange.getRequestURI().getPath().substring("/files/".length()));
        String range = exchange.getRequestHeaders().getFirst("Range");
        long from = range == null ? 0 : Long.parseLong(range.substring("bytes=".length(), range.indexOf('-')));
        if (!file.isFile() || from > file.length()) {
            exchange.sendResponseHeaders(file.isFile() ? 416 : 404, -1);
            exchange.close();
            return;
        }
        long length = file.length() - from;
        exchange.sendResponseHeaders(from > 0 ? 206 : 200, length == 0 ? -1 : length);
        InputStream in = new FileInputStream(file);
        OutputStream out = exchange.getResponseBody();
        in.skip(from);
        in.transferTo(out);
        in.close();
        out.close();
    }

    private static boolean missing(String value) {
        return value == null || value.isEmpty() || value.equals("0");
    }

    private static JSONObject result(boolean success, String message) {
        JSONObject result = new JSONObject();
        result.put("success", success);
        result.put("message", message);
        return result;
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<String, String>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                form.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static void answer(HttpExchange exchange, JSONObject body) throws IOException {
        byte[] bytes = body.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
