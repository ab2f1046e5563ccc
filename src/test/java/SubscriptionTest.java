/*
 * Checks the subscription check at launch against three answers: a server saying N, a closed port,
 * and the Y server in Phone. Every test starts from wiped record stores. The helpers read and
 * write record p: four big-endian bytes of credits, then eight of a time in milliseconds.
 */
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class SubscriptionTest {

    @Before
    public void newPhone() throws Exception {
        Phone.wipe();
    }

    private static int credits() throws Exception {
        byte[] p = Phone.record("p");
        // The masks keep a byte of 0x80 or more from spreading sign bits into the higher ones.
        return ((p[0] & 0xff) << 24) | ((p[1] & 0xff) << 16) | ((p[2] & 0xff) << 8) | (p[3] & 0xff);
    }

    private static long time() throws Exception {
        byte[] p = Phone.record("p");
        long t = 0;
        for (int i = 4; i < 12; i++) {
            t = (t << 8) | (p[i] & 0xff);
        }
        return t;
    }

    private static void store(int credits, long time) throws Exception {
        byte[] p = new byte[12];
        for (int i = 0; i < 4; i++) {
            p[i] = (byte) (credits >> (24 - 8 * i));
        }
        for (int i = 0; i < 8; i++) {
            p[4 + i] = (byte) (time >> (56 - 8 * i));
        }
        // On wiped stores this is the first record, the one Phone.record reads.
        Phone.setRecord("p", p);
    }

    @Test
    public void unpaidStaysOnTheCheck() throws Exception {
        HttpServer server = SubscriptionServer.start(0);
        try {
            Phone.proxy(server.getAddress().getPort());
            Phone phone = Phone.launch();
            phone.await("spi_state", 3); // "Please check your subscription."
            // The game stays on the check: gr_flag stays 0, run_flag is 0 and scene is 0.
            phone.assertStays("gr_flag", 0, 1000);
            assertEquals(0, phone.get("run_flag"));
            assertEquals(0, phone.get("scene"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void noServerShowsErrorAndKeyOneRetries() throws Exception {
        Phone.proxy(Phone.closedPort());
        Phone phone = Phone.launch();
        phone.await("spi_state", 4); // "Connection Error." "Retry ..... 1"
        phone.assertStays("gr_flag", 0, 500);
        // Key 1 retries once the proxy points at the Y server, and that costs exactly one request.
        int before = Phone.paidRequests.get();
        Phone.proxyToPayingServer();
        phone.press('1');
        phone.await("scene", 1);
        assertEquals(before + 1, Phone.paidRequests.get());
    }

    @Test
    public void paidPassesAndStoredCreditsCountDown() throws Exception {
        int before = Phone.paidRequests.get();
        Phone.paid();
        assertEquals(before + 1, Phone.paidRequests.get());
        int granted = Phone.appInt("AGES-CREDIT");
        // A request grants AGES-CREDIT credits and the launch spends one, so granted - 1 stays
        // stored; the next launch spends a stored credit without asking.
        assertEquals(granted - 1, credits());

        Phone.paid();
        assertEquals("a stored credit passes without a request", before + 1, Phone.paidRequests.get());
        assertEquals(granted - 2, credits());

        Phone.wipe();
        // With a single stored credit, the launch spends it without asking; with none left, the
        // next launch asks again and stores granted - 1.
        store(1, System.currentTimeMillis() + 60000);
        Phone.paid();
        assertEquals(0, credits());
        assertEquals(before + 1, Phone.paidRequests.get());
        Phone.paid();
        assertEquals("no credit left asks again", before + 2, Phone.paidRequests.get());
        assertEquals(granted - 1, credits());
    }

    @Test
    public void clockCheckClearsAnExpiredOrFutureTime() throws Exception {
        long month = Long.parseLong(org.microemu.MIDletBridge.getAppProperty("AGES-TIME"));
        // A time within AGES-TIME of now is kept, and a credit is spent, 5 to 4.
        long valid = System.currentTimeMillis() + month / 2;
        store(5, valid);
        Phone.paid();
        assertEquals(4, credits());
        assertEquals(valid, time());

        Phone.wipe();
        store(5, System.currentTimeMillis() - 1000);
        Phone.paid();
        assertEquals(0, time());

        Phone.wipe();
        // A time more than AGES-TIME ahead is cleared to 0 as a past one is, while the stored
        // credits still count down.
        store(5, System.currentTimeMillis() + month + 60000); // the clock was set back
        Phone.paid();
        assertEquals(0, time());
        assertEquals(4, credits());
    }
}
