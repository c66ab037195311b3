package testkit;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import saveserver.SaveServer;

/**
 * Drives the screens MicroEmulator draws itself (lists, forms, text boxes, alerts) as the phone
 * does on a user's soft key, and talks to the save server stand-in.
 */
public final class Screens {

    /** The command of the given type that the screen shows on a soft key. */
    public static Command command(Displayable screen, int type) {
        try {
            Method getCommandsMethod = Displayable.class.getDeclaredMethod("getCommands");
            getCommandsMethod.setAccessible(true);
            Vector<?> all = (Vector<?>) getCommandsMethod.invoke(screen);
            for (int i = 0; i < all.size(); i++) {
                Command command = (Command) all.elementAt(i);
                if (command.getCommandType() == type) {
                    return command;
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        throw new AssertionError(screen.getClass().getName() + " shows no command of type " + type);
    }

    /** Fires the screen's command of the given type, as the phone does on its soft key. */
    public static void fire(Displayable screen, int type) {
        Phone.display().commandAction(command(screen, type), screen);
    }

    /** Waits until the phone shows a screen of the given class, and returns it. */
    public static <T> T waitForScreen(final Class<T> type) {
        Phone.waitFor("a " + type.getSimpleName() + " on the screen", new Phone.Condition() {
            public boolean holds() {
                return type.isInstance(Phone.current());
            }
        });
        return type.cast(Phone.current());
    }

    /**
     * Presses the key whenever {@code pressing} holds, until {@code done} holds; fails after the
     * given time.
     */
    public static void pressUntil(String what, int keyCode, Phone.Condition pressing,
            Phone.Condition done, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!Phone.holds(done)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            if (Phone.holds(pressing)) {
                Phone.press(keyCode);
            } else {
                Phone.sleep(20);
            }
        }
    }

    /**
     * Holds the key down until the condition holds, as a player walking to a spot; a hold the
     * game let go of (a key that came while it was still busy) is started again each second.
     */
    public static void holdUntil(String what, int keyCode, Phone.Condition done) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            Phone.display().keyPressed(keyCode);
            long again = System.currentTimeMillis() + 1000;
            while (!Phone.holds(done) && System.currentTimeMillis() < again) {
                Phone.sleep(10);
            }
            Phone.display().keyReleased(keyCode);
            if (Phone.holds(done)) {
                break;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Phone.sleep(100);
        }
        Phone.sleep(150);
    }

    /** Sets a field of the game object, private ones included. */
    public static void set(Object target, String name, Object value) {
        try {
            Field field = target.getClass().getDeclaredField(name);
            field.setAccessible(true);
            field.set(target, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Starts the save server stand-in on the port the test JVM's http.proxyPort names, where the
     * games' requests go. If another run holds that port, or no proxy is set, it takes a free one
     * and points the proxy setting there, so no request leaves this machine.
     */
    public static HttpServer startSaveServer() throws IOException {
        String port = System.getProperty("http.proxyPort");
        if (port != null && "127.0.0.1".equals(System.getProperty("http.proxyHost"))) {
            try {
                return SaveServer.start(Integer.parseInt(port));
            } catch (BindException e) {
                // taken by another run: use a free port below
            }
        }
        HttpServer server = SaveServer.start(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        return server;
    }

    /** Makes the server answer uploads (mo_up.php) with no reply at all; returns that context. */
    public static HttpContext answerUploadsWithNothing(HttpServer server) {
        return server.createContext("/Mambo451/mo_up.php", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                InputStream in = exchange.getRequestBody();
                while (in.read() != -1) {
                }
                exchange.sendResponseHeaders(200, -1);
                exchange.close();
            }
        });
    }

    /** Asks the stand-in for a path such as "/Mambo451/mo_down.php?Id=..."; returns its answer. */
    public static String ask(HttpServer server, String path, String postBody) throws IOException {
        URL url = new URL("http://127.0.0.1:" + server.getAddress().getPort() + path);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection(java.net.Proxy.NO_PROXY);
        if (postBody != null) {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            OutputStream out = connection.getOutputStream();
            out.write(postBody.getBytes("ISO-8859-1"));
            out.close();
        }
        InputStream in = connection.getInputStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1) {
            bytes.write(b);
        }
        in.close();
        return bytes.toString("ISO-8859-1");
    }
}
