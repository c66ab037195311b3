// A plain stand-in for the game's save server (/Mambo451/mo_up_check.php, mo_up.php,
// mo_down.php), written from what AccountForm sends and reads, for running and testing here.
// It keeps the uploaded accounts in memory. AccountForm's URLs stay as they are: start the
// emulator's JVM with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT, and the requests
// arrive here with absolute URIs, which HttpServer routes by their path.
package saveserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Hashtable;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public final class SaveServer implements HttpHandler {

    // Id -> { Pass, Datas }
    private static final Hashtable<String, String[]> accounts = new Hashtable<String, String[]>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        start(port);
        System.out.println("save server listening on port " + port);
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/Mambo451/", new SaveServer());
        server.start();
        return server;
    }

    /** The data last uploaded for the account, or null if it has none. */
    public static String storedData(String id) {
        String[] account = accounts.get(id);
        return account == null ? null : account[1];
    }

    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String answer;
        if (path.equals("/Mambo451/mo_up_check.php")) {
            // 'a': a new account, 'b': the account exists
            Hashtable<String, String> params = parse(exchange.getRequestURI().getRawQuery());
            answer = accounts.containsKey(value(params, "Id")) ? "b" : "a";
        } else if (path.equals("/Mambo451/mo_up.php")) {
            // 'a': stored, 'b': no Id or Pass, or the account exists with another password,
            // 'c': no Datas
            Hashtable<String, String> params = parse(readBody(exchange.getRequestBody()));
            String id = value(params, "Id");
            String pass = value(params, "Pass");
            String datas = value(params, "Datas");
            synchronized (accounts) {
                String[] account = accounts.get(id);
                if (id.length() == 0 || pass.length() == 0
                        || (account != null && !account[0].equals(pass))) {
                    answer = "b";
                } else if (datas.length() == 0) {
                    answer = "c";
                } else {
                    accounts.put(id, new String[] { pass, datas });
                    answer = "a";
                }
            }
        } else if (path.equals("/Mambo451/mo_down.php")) {
            // 'a' and the stored data, or 'b': no such account or a wrong password
            Hashtable<String, String> params = parse(exchange.getRequestURI().getRawQuery());
            String[] account = accounts.get(value(params, "Id"));
            answer = account != null && account[0].equals(value(params, "Pass")) ? "a" + account[1] : "b";
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        // One byte a character, with its length: AccountForm reads the answer byte by byte and
        // checks the data against Content-Length less the status byte.
        byte[] body = answer.getBytes("ISO-8859-1");
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int count;
        while ((count = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, count);
        }
        in.close();
        return bytes.toString("ISO-8859-1");
    }

    // Form fields "k=v&k=v" as a query string or an x-www-form-urlencoded body.
    private static Hashtable<String, String> parse(String form) throws IOException {
        Hashtable<String, String> params = new Hashtable<String, String>();
        if (form == null) {
            return params;
        }
        String[] pairs = form.split("&");
        for (int i = 0; i < pairs.length; i++) {
            int eq = pairs[i].indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pairs[i].substring(0, eq), "ISO-8859-1"),
                        URLDecoder.decode(pairs[i].substring(eq + 1), "ISO-8859-1"));
            }
        }
        return params;
    }

    private static String value(Hashtable<String, String> params, String name) {
        String value = params.get(name);
        return value == null ? "" : value;
    }
}
