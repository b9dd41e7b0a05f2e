// 远程生成服务器的替身（stand-in）：JDK自带的HTTP服务器，提供插件调用的六个接口，
// 生成交给Debian的thrift编译器（thrift --gen java -out /tmp/hbthriftout/<key> <file>）。
// 用法：ThriftGenServer <端口>
package genserver;

import com.sankuai.hotel.xiaomi.thriftgen.enums.ToolTypeEnums;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

public class ThriftGenServer {

    private static final String INPUT_DIR = "/tmp/hbthriftin/";
    private static final String OUTPUT_DIR = "/tmp/hbthriftout/";
    private static final Charset LATIN1 = Charset.forName("ISO-8859-1");

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]));
        System.out.println("ThriftGenServer listening on port " + server.getAddress().getPort());
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/tools/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    route(exchange);
                } catch (Exception e) {
                    respond(exchange, 1, e.toString(), null);
                }
            }
        });
        server.start();
        return server;
    }

    private static void route(HttpExchange exchange) throws Exception {
        String method = exchange.getRequestMethod();
        String[] parts = exchange.getRequestURI().getPath().split("/");
        // parts: "", "tools", "keys"|"files", key|"download", "files"|"command"
        if (parts.length == 4 && parts[2].equals("files") && parts[3].equals("download")) {
            File file = new File(exchange.getRequestURI().getQuery().substring("filePath=".length()));
            if (!file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                byte[] bytes = Files.readAllBytes(file.toPath());
                exchange.sendResponseHeaders(200, bytes.length);
                exchange.getResponseBody().write(bytes);
            }
            exchange.close();
            return;
        }
        if (!parts[2].equals("keys")) {
            throw new IllegalArgumentException("未知的接口: " + exchange.getRequestURI());
        }
        if (parts.length == 3 && method.equals("POST")) {
            String username = readForm(exchange).get("username");
            respond(exchange, 0, "success", new JSONObject().put("key", username + "-" + UUID.randomUUID()));
            return;
        }
        String key = parts[3];
        File inputDir = new File(INPUT_DIR + key);
        File outputDir = new File(OUTPUT_DIR + key);
        if (parts.length == 4 && method.equals("DELETE")) {
            delete(inputDir);
            delete(outputDir);
            respond(exchange, 0, "success", null);
        } else if (parts.length == 5 && parts[4].equals("files") && method.equals("POST")) {
            Map<String, byte[]> form = readMultipart(exchange);
            File target = new File(inputDir, new String(form.get("filePath"), "UTF-8"));
            target.getParentFile().mkdirs();
            Files.write(target.toPath(), form.get("file"));
            respond(exchange, 0, "success", null);
        } else if (parts.length == 5 && parts[4].equals("files")) {
            JSONArray files = new JSONArray();
            for (String path : listFiles(outputDir, OUTPUT_DIR + key)) {
                files.put(new JSONObject().put("filePath", path));
            }
            respond(exchange, 0, "success", files);
        } else if (parts.length == 5 && parts[4].equals("command")) {
            String toolsType = readForm(exchange).get("toolsType");
            if (!ToolTypeEnums.HB_THRIFT.getType().equals(toolsType)) {
                throw new IllegalArgumentException("不支持的工具类型: " + toolsType);
            }
            outputDir.mkdirs();
            for (String thriftFile : listFiles(inputDir, inputDir.getPath())) {
                Process process = new ProcessBuilder("thrift", "--gen", "java", "-out", outputDir.getPath(), thriftFile)
                        .redirectErrorStream(true).start();
                String output = new String(readAll(process.getInputStream()), "UTF-8");
                if (process.waitFor() != 0) {
                    respond(exchange, 1, output, null);
                    return;
                }
            }
            respond(exchange, 0, "success", null);
        } else {
            throw new IllegalArgumentException("未知的接口: " + method + " " + exchange.getRequestURI());
        }
    }

    private static void respond(HttpExchange exchange, int status, String message, Object data) throws IOException {
        try {
            JSONObject result = new JSONObject().put("status", status).put("message", message).put("data", data);
            byte[] bytes = result.toString().getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            exchange.sendResponseHeaders(200, bytes.length);
            OutputStream out = exchange.getResponseBody();
            out.write(bytes);
            out.close();
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : new String(readAll(exchange.getRequestBody()), "UTF-8").split("&")) {
            int ix = pair.indexOf('=');
            if (ix != -1) {
                form.put(URLDecoder.decode(pair.substring(0, ix), "UTF-8"), URLDecoder.decode(pair.substring(ix + 1), "UTF-8"));
            }
        }
        return form;
    }

    /**
     * 解析multipart/form-data：每一段的name对应其内容的原始字节
     */
    private static Map<String, byte[]> readMultipart(HttpExchange exchange) throws IOException {
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + "boundary=".length());
        String body = new String(readAll(exchange.getRequestBody()), LATIN1);
        Map<String, byte[]> form = new HashMap<String, byte[]>();
        for (String part : body.split(Pattern.quote(boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            int nameIx = part.indexOf("name=\"");
            if (headerEnd == -1 || nameIx == -1 || nameIx > headerEnd) {
                continue;
            }
            String name = part.substring(nameIx + 6, part.indexOf('"', nameIx + 6));
            String content = part.substring(headerEnd + 4, part.length() - 2);
            form.put(name, content.getBytes(LATIN1));
        }
        return form;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static List<String> listFiles(File dir, String path) {
        List<String> files = new ArrayList<String>();
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                String childPath = path + "/" + child.getName();
                if (child.isDirectory()) {
                    files.addAll(listFiles(child, childPath));
                } else {
                    files.add(childPath);
                }
            }
        }
        return files;
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
