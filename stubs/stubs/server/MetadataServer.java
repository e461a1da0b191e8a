// Stand-in for the metadata and licence server (server/MetadataServerAPI) on 127.0.0.1: holds a small data set; its licence endpoint always refuses.
package stubs.server;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the metadata server (server/MetadataServerAPI), which is also the licence server,
 * on 127.0.0.1 at a port chosen at start. It holds two companies and the service permissions,
 * accepts only the bearer token of the sign-in stand-in ("stub-token:" + user; 401 otherwise),
 * always refuses a licence (403) and so answers 403 to every other company resource. Error
 * bodies are {"message":"..."}. start() sets the system property playback.server to its URL.
 */
public final class MetadataServer implements HttpHandler {
    public static final String ACME = "5b0a1c2e-0000-4000-8000-00000000ac01";
    public static final String GLOBEX = "5b0a1c2e-0000-4000-8000-00000000ac02";

    private static final String[][] PERMISSIONS = {
            {"5fe10748-a6ca-4242-bde9-e17f897d7b50", "Project list"},
            {"653b20ad-48b7-4c56-a955-bea346b1823b", "Project create"},
            {"18194467-0a57-4a20-be72-a21ccb819e3c", "Project update"},
            {"34085314-484a-46ee-9ead-1977020a8c82", "Project delete"},
            {"193cc10d-da10-4668-8d9a-ab1ab267373a", "Upload scripts"},
            {"ee8f6cd5-5e31-4fb9-99e4-a4e8a6f29df2", "Update scripts"},
            {"c9a537d3-26d9-485d-ba57-1b6938f73611", "Delete scripts"},
            {"f97914e1-ed3d-404b-90fe-12744f42fdd1", "Download scripts"},
            {"3988b2a0-8e8c-42f2-8131-0407ec214e04", "List project scripts"},
            {"7f0301c1-e7ab-42f0-bb4a-617b9d59711e", "Get company"},
            {"ee6e5146-0b4d-4267-ad53-e84b3763db83", "Get project"},
            {"45f56f05-fe6b-44d5-ac6f-42840c843bea", "Get script"}};
    /** Globex grants only the read permissions (the app's minimum): the first, and the last four. */
    private static final int[] GLOBEX_PERMISSIONS = {0, 8, 9, 10, 11};

    private final Gson gson = new Gson();

    /** Starts the server once per JVM (the property is the mark) and points the app at it. */
    public static synchronized void start() throws IOException {
        if (System.getProperty("playback.server") != null) return;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new MetadataServer());
        server.start();
        System.setProperty("playback.server", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring(1);
        String method = ex.getRequestMethod();
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String user = (auth != null && auth.startsWith("Bearer stub-token:")) ? auth.substring(18) : "";
        String[] p = path.split("/");
        InputStream in = ex.getRequestBody();
        while (in.read(new byte[8192]) != -1) ;
        if (user.isEmpty()) {
            reply(ex, 401, message("Not signed in"));
        } else if (method.equals("GET") && path.equals("Service/Permissions")) {
            reply(ex, 200, permissions(null));
        } else if (method.equals("GET") && path.equals("Companies/")) {
            reply(ex, 200, new Object[]{company(ACME, "Acme QA"), company(GLOBEX, "Globex Labs")});
        } else if (method.equals("GET") && p.length == 3 && p[0].equals("Me") && p[2].equals("Permissions")) {
            if (p[1].equals(ACME)) reply(ex, 200, permissions(null));
            else if (p[1].equals(GLOBEX)) reply(ex, 200, permissions(GLOBEX_PERMISSIONS));
            else reply(ex, 404, message("No such company"));
        } else if (method.equals("GET") && path.equals("Me")) {
            reply(ex, 200, company(user, user));
        } else if (p.length == 3 && p[0].equals("Companies") && p[2].equals("Licenses") && method.equals("POST")) {
            reply(ex, 403, message("No licence available for this workspace"));
        } else if (p.length == 4 && p[0].equals("Companies") && p[2].equals("Licenses") && method.equals("DELETE")) {
            reply(ex, 404, message("No such licence"));
        } else if (p.length > 2 && p[0].equals("Companies")) {
            reply(ex, 403, message("No valid licence for this workspace"));
        } else {
            reply(ex, 404, message("Not found"));
        }
    }

    private List<Map<String, String>> permissions(int[] only) {
        List<Map<String, String>> list = new ArrayList<>();
        for (int i = 0; i < PERMISSIONS.length; i++) {
            boolean granted = only == null;
            for (int j = 0; only != null && j < only.length; j++) granted |= only[j] == i;
            if (!granted) continue;
            Map<String, String> m = new LinkedHashMap<>();
            m.put("id", PERMISSIONS[i][0]);
            m.put("caption", PERMISSIONS[i][1]);
            m.put("description", PERMISSIONS[i][1]);
            list.add(m);
        }
        return list;
    }

    private static Map<String, String> company(String id, String name) {
        Map<String, String> m = new LinkedHashMap<>();
        m.put("id", id);
        m.put("name", name);
        return m;
    }

    private static Map<String, String> message(String text) {
        Map<String, String> m = new LinkedHashMap<>();
        m.put("message", text);
        return m;
    }

    private void reply(HttpExchange ex, int code, Object body) throws IOException {
        byte[] bytes = gson.toJson(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }
}
