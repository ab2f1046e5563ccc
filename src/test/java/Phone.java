import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/**
 * The game started as the phone starts it: the MIDlet Animal in a headless MicroEmulator, worked
 * through the device's key codes, its state read by reflection. All launches share one phone, so
 * its record stores stay from one launch to the next until {@link #wipe()}.
 */
class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /** Requests that the tests' own subscription server has answered. */
    static final AtomicInteger paidRequests = new AtomicInteger();
    private static int paidPort;
    private static Phone current;

    final MIDlet animal;
    final Object main;

    private Phone(MIDlet animal) throws Exception {
        this.animal = animal;
        this.main = animal.getClass().getField("main").get(animal);
    }

    /** A new launch of the MIDlet; the one before it is ended first. */
    static Phone launch() throws Exception {
        if (current == null) {
            Headless.main(new String[] {
                "--appclassloader", "relaxed", "Animal", "--propertiesjad", "target/classes/META-INF/MANIFEST.MF"});
        } else {
            current.set("gr_flag", 1); // frees a thread still waiting on the subscription check
            current.set("loop", false);
            Field instance = Common.class.getDeclaredField("instance");
            instance.setAccessible(true);
            ((Common) instance.get(null)).initMIDlet(true);
        }
        current = new Phone(MIDletBridge.getCurrentMIDlet());
        return current;
    }

    /** A launch behind the tests' own subscription server; waits for the title. */
    static Phone paid() throws Exception {
        proxyToPayingServer();
        Phone phone = launch();
        phone.await("scene", 1);
        return phone;
    }

    /** Points the phone at the tests' own subscription server, which answers Y. */
    static void proxyToPayingServer() throws IOException {
        if (paidPort == 0) {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", new HttpHandler() {
                public void handle(HttpExchange exchange) throws IOException {
                    paidRequests.incrementAndGet();
                    exchange.sendResponseHeaders(200, 1);
                    OutputStream out = exchange.getResponseBody();
                    out.write('Y');
                    out.close();
                }
            });
            server.start();
            paidPort = server.getAddress().getPort();
        }
        proxy(paidPort);
    }

    /** Points the phone's HTTP connections at this machine's port. */
    static void proxy(int port) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    static int closedPort() throws IOException {
        ServerSocket socket = new ServerSocket(0);
        socket.close();
        return socket.getLocalPort();
    }

    /** Deletes the phone's record stores, as on a new phone; switches the phone on first. */
    static void wipe() throws Exception {
        if (current == null) {
            proxy(closedPort());
            launch();
        }
        MIDletBridge.getRecordStoreManager().deleteStores();
    }

    static byte[] record(String store) throws Exception {
        return MIDletBridge.getRecordStoreManager().openRecordStore(store, false).getRecord(1);
    }

    static void setRecord(String store, byte[] data) throws Exception {
        MIDletBridge.getRecordStoreManager().openRecordStore(store, true).addRecord(data, 0, data.length);
    }

    static int appInt(String key) {
        return Integer.parseInt(MIDletBridge.getAppProperty(key));
    }

    /** Presses a key as the emulator does: through the display's event queue. */
    void press(int key) {
        MIDletBridge.getMIDletAccess(animal).getDisplayAccess().keyPressed(key);
    }

    /** Presses a key and waits until the field holds the value. */
    void press(int key, String field, Object value) throws Exception {
        press(key);
        await(field, value);
    }

    void press(int key, String field, int index, int value) throws Exception {
        press(key);
        await(field, index, value);
    }

    /** Makes the game's every random draw give this number. */
    void random(final int value) throws Exception {
        set("r", new Random() {
            public int nextInt() {
                return value;
            }
        });
    }

    Object get(String field) throws Exception {
        Field f = main.getClass().getDeclaredField(field);
        f.setAccessible(true);
        return f.get(main);
    }

    int get(String field, int index) throws Exception {
        return java.lang.reflect.Array.getInt(get(field), index);
    }

    void set(String field, Object value) throws Exception {
        Field f = main.getClass().getDeclaredField(field);
        f.setAccessible(true);
        f.set(main, value);
    }

    Object call(String method, Class<?>[] types, Object... args) throws Exception {
        Method m = main.getClass().getDeclaredMethod(method, types);
        m.setAccessible(true);
        return m.invoke(main, args);
    }

    void await(final String field, final Object value) throws Exception {
        await(field + " = " + value, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return value.equals(get(field));
            }
        });
    }

    void await(final String field, final int index, final int value) throws Exception {
        await(field + "[" + index + "] = " + value, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return get(field, index) == value;
            }
        });
    }

    static void await(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("waited in vain for " + what);
            }
            Thread.sleep(5);
        }
    }

    void assertStays(String field, Object value, long millis) throws Exception {
        Thread.sleep(millis);
        assertEquals(field, value, get(field));
    }
}
