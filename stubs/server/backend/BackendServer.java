/*
 * Stand-in for the app's backend (the hosts GKApi names) and for Qiniu's upload server, neither of
 * which can be had here: one small HTTP server on 127.0.0.1, no part of the app. Tests and the
 * start command start it and point the app at it with the system property gk.server. It answers
 * from stubs/server/backend.json (the field data, which a test may change) and keeps what was
 * posted and uploaded: in one piece, or in blocks as Qiniu's SDK sends a larger file. Upload
 * answers carry the header X-Reqid spelled so, which Qiniu's SDK requires. It also takes requests
 * sent to it as an HTTP proxy.
 */
package backend;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.CRC32;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Imitates Qiniu's upload API only loosely: each request is read, answered and closed on its own
 * thread, and every answer says Connection: close, while Qiniu's servers also keep connections
 * open.
 */
public class BackendServer {
    private static final String API = "/api/v1/";

    public final JSONObject data;
    private final ServerSocket serverSocket;
    private final Map<String, List<JSONObject>> posts = new HashMap<String, List<JSONObject>>();
    private final Map<String, byte[]> uploads = new HashMap<String, byte[]>();
    private final Set<String> tokens = Collections.synchronizedSet(new HashSet<String>());
    /** The blocks of uploads in pieces, by the ctx that names each, as they have grown so far. */
    private final Map<String, ByteArrayOutputStream> blocks = new HashMap<String, ByteArrayOutputStream>();

    public BackendServer() throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(new File("stubs/server/backend.json").toPath()),
                StandardCharsets.UTF_8));
        serverSocket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    try {
                        final Socket socket = serverSocket.accept();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                serve(socket);
                            }
                        }).start();
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        }, "BackendServer");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** The value for the gk.server setting. */
    public String url() {
        return "http://127.0.0.1:" + serverSocket.getLocalPort();
    }

    /** The JSON bodies posted to an API path such as "recruit/im/notification/", oldest first. */
    public synchronized List<JSONObject> posted(String path) {
        List<JSONObject> list = posts.get(path);
        return list == null ? new ArrayList<JSONObject>() : new ArrayList<JSONObject>(list);
    }

    public synchronized byte[] uploaded(String key) {
        return uploads.get(key);
    }

    private void serve(Socket accepted) {
        try (Socket socket = accepted) {
            InputStream in = socket.getInputStream();
            String[] head = readHead(in).split("\r\n");
            String[] requestLine = head[0].split(" ");
            Map<String, String> headers = new HashMap<String, String>();
            for (int i = 1; i < head.length; i++) {
                int colon = head[i].indexOf(':');
                headers.put(head[i].substring(0, colon).trim().toLowerCase(), head[i].substring(colon + 1).trim());
            }
            String length = headers.get("content-length");
            byte[] body = new byte[length == null ? 0 : Integer.parseInt(length)];
            for (int read = 0, count; read < body.length; read += count) {
                if ((count = in.read(body, read, body.length - read)) < 0) {
                    return;
                }
            }
            // A request through this server as a proxy names the whole URL.
            String target = URLDecoder.decode(requestLine[1].replaceFirst("^http://[^/]*", ""), "UTF-8");
            int query = target.indexOf('?');
            String path = query < 0 ? target : target.substring(0, query);
            Map<String, String> params = new HashMap<String, String>();
            if (query >= 0) {
                for (String pair : target.substring(query + 1).split("&")) {
                    int eq = pair.indexOf('=');
                    params.put(pair.substring(0, eq), pair.substring(eq + 1));
                }
            }
            Object[] answer = answer(requestLine[0], path, params, headers, body);
            byte[] out = answer[1].toString().getBytes(StandardCharsets.UTF_8);
            OutputStream os = socket.getOutputStream();
            os.write(("HTTP/1.1 " + answer[0] + " X\r\nContent-Type: application/json\r\nContent-Length: " + out.length
                    + "\r\nX-Reqid: " + UUID.randomUUID() + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            os.write(out);
            os.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Gives {status, JSON body}. */
    private Object[] answer(String method, String path, Map<String, String> params, Map<String, String> headers,
            byte[] body) throws Exception {
        if (method.equals("POST") && path.equals("/")) {
            return upload(headers.get("content-type"), body);
        }
        if (method.equals("POST") && path.matches("/(mkblk|bput|mkfile)/.*")) {
            return uploadInPieces(path.substring(1).split("/"), headers.get("authorization"), body);
        }
        if (!path.startsWith(API)) {
            return new Object[] {404, new JSONObject()};
        }
        String api = path.substring(API.length());
        JSONObject applications = data.getJSONObject("applications");
        if (method.equals("POST")) {
            JSONObject posted = new JSONObject(new String(body, StandardCharsets.UTF_8));
            synchronized (this) {
                if (!posts.containsKey(api)) {
                    posts.put(api, new ArrayList<JSONObject>());
                }
                posts.get(api).add(posted);
            }
            if (api.equals("yuntongxun/callback/")) {
                int permission = permission(posted.optString("application"));
                return new Object[] {200, new JSONObject().put("code", permission == 2000 || permission == 2010 ? 0 : 4003)};
            }
            return new Object[] {200, new JSONObject().put("code", 200)};
        }
        if (api.equals("recruit/im/applications/")) {
            JSONArray ids = new JSONArray(params.get("app_ids"));
            JSONObject results = new JSONObject();
            for (int i = 0; i < ids.length(); i++) {
                JSONObject application = applications.optJSONObject(ids.getString(i));
                if (application != null) {
                    results.put(ids.getString(i), application);
                }
            }
            return new Object[] {200, new JSONObject().put("code", 200).put("results", results)};
        }
        if (api.equals("util/uptoken/")) {
            JSONObject detail = new JSONObject();
            if (data.getBoolean("issue_upload_tokens")) {
                String policy = new JSONObject().put("scope", "uploads").put("deadline", 2000000000).toString();
                String token = "stub-ak:" + UUID.randomUUID() + ":"
                        + Base64.getUrlEncoder().encodeToString(policy.getBytes(StandardCharsets.UTF_8));
                tokens.add(token);
                detail.put("token", token);
            }
            return new Object[] {200, new JSONObject().put("detail", detail)};
        }
        if (api.equals("bb/chat_history/new/")) {
            JSONArray history = data.getJSONObject("robot_history").optJSONArray(params.get("application_id"));
            return new Object[] {200, new JSONObject().put("detail", history == null ? new JSONArray() : history)};
        }
        if (api.equals("yuntongxun/freecall/check/")) {
            return new Object[] {200, new JSONObject().put("code", permission(params.get("application")))};
        }
        return new Object[] {404, new JSONObject()};
    }

    private int permission(String application) throws Exception {
        JSONObject app = data.getJSONObject("applications").optJSONObject(application);
        return app == null ? 4000 : app.getInt("freecall");
    }

    /** A form upload: multipart fields token, key and file. */
    private Object[] upload(String contentType, byte[] body) throws Exception {
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "");
        String text = new String(body, StandardCharsets.ISO_8859_1);
        Map<String, String> fields = new HashMap<String, String>();
        for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            int name = part.indexOf("name=\"");
            if (split < 0 || name < 0) {
                continue;
            }
            String value = part.substring(split + 4);
            fields.put(part.substring(name + 6, part.indexOf('"', name + 6)),
                    value.endsWith("\r\n") ? value.substring(0, value.length() - 2) : value);
        }
        // Qiniu verifies an upload token by its HMAC-SHA1 signature and by the policy's deadline
        // and scope; this stub only checks that the exact string is one it issued, and the random
        // middle part of its tokens is no signature.
        if (!tokens.contains(fields.get("token"))) {
            return new Object[] {401, new JSONObject().put("error", "bad token")};
        }
        return store(fields.get("key"), fields.get("file").getBytes(StandardCharsets.ISO_8859_1));
    }

    /**
     * An upload in pieces, as Qiniu's SDK sends a file over its put threshold: mkblk/SIZE starts a
     * block with its first chunk, bput/CTX/OFFSET adds a chunk at the block's end, and
     * mkfile/SIZE/mimeType/M/key/KEY joins the blocks whose ctx the body lists, in order.
     */
    private synchronized Object[] uploadInPieces(String[] path, String authorization, byte[] body) throws Exception {
        if (authorization == null || !tokens.contains(authorization.replaceFirst("^UpToken ", ""))) {
            return new Object[] {401, new JSONObject().put("error", "bad token")};
        }
        if (path[0].equals("mkfile")) {
            ByteArrayOutputStream file = new ByteArrayOutputStream();
            for (String ctx : new String(body, StandardCharsets.UTF_8).split(",")) {
                ByteArrayOutputStream block = blocks.remove(ctx);
                if (block == null) {
                    return new Object[] {400, new JSONObject().put("error", "unknown ctx")};
                }
                block.writeTo(file);
            }
            if (file.size() != Integer.parseInt(path[1])) {
                return new Object[] {400, new JSONObject().put("error", "size mismatch")};
            }
            // Of the mkfile path only SIZE (index 1) and the URL-safe Base64 key (index 5) are
            // read; the mimeType and any further segments are ignored here, while Qiniu stores the
            // given mimeType with the file.
            return store(new String(Base64.getUrlDecoder().decode(path[5]), StandardCharsets.UTF_8), file.toByteArray());
        }
        String ctx = path[0].equals("mkblk") ? UUID.randomUUID().toString() : path[1];
        if (path[0].equals("mkblk")) {
            blocks.put(ctx, new ByteArrayOutputStream());
        }
        ByteArrayOutputStream block = blocks.get(ctx);
        if (block == null || path[0].equals("bput") && block.size() != Integer.parseInt(path[2])) {
            return new Object[] {701, new JSONObject().put("error", "unknown ctx or wrong offset")};
        }
        block.write(body);
        CRC32 crc = new CRC32();
        crc.update(body);
        return new Object[] {200, new JSONObject().put("ctx", ctx).put("crc32", crc.getValue()).put("offset", block.size())};
    }

    /** Keeps an uploaded file under its key; answers as Qiniu does, with its key and hash. */
    private Object[] store(String key, byte[] file) throws Exception {
        // The hash in the answer is plain lowercase hex SHA-1 of the whole file, unlike Qiniu,
        // whose hash is its URL-safe Base64 etag built from a prefix byte and SHA-1 digests of 4
        // MB blocks.
        StringBuilder hash = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(file)) {
            hash.append(String.format("%02x", b & 0xff));
        }
        synchronized (this) {
            uploads.put(key, file);
        }
        return new Object[] {200, new JSONObject().put("key", key).put("hash", hash.toString())};
    }

    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int c;
        int lastFour = 0;
        while ((c = in.read()) >= 0) {
            head.write(c);
            lastFour = (lastFour << 8) | c;
            if (lastFour == 0x0D0A0D0A) {
                break;
            }
        }
        return head.toString("UTF-8").trim();
    }
}
