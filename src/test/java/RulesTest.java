/*
 * Checks the game's rules by setting its fields and calling its private methods directly, without
 * playing: rank from time and loss, the time text, where a hit lands, and the saving and loading
 * of records. All tests share one launch, so each test sets the fields its method reads.
 */
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/** The rules the fights and the records rest on, called in a game waiting on its title. */
public class RulesTest {

    private static Phone phone;

    @BeforeClass
    public static void atTheTitle() throws Exception {
        phone = Phone.paid();
    }

    /**
     * Calls a one-argument private method of the game object.
     */
    private Object call(String method, Class<?> type, Object arg) throws Exception {
        return phone.call(method, new Class<?>[] {type}, arg);
    }

    @Test
    public void rankFollowsTotalTimeAndLoss() throws Exception {
        // Each rank holds the totals up to and including its bound: 30000 gives 0, 30001 gives 2,
        // and a lost round adds one, so 40001 with a loss gives 5.
        long[] times = {0, 30000, 30001, 40000, 40001, 50000, 50001, 60000, 60001, 1000000};
        int[] ranks = {0, 0, 2, 2, 4, 4, 6, 6, 8, 8};
        for (int i = 0; i < times.length; i++) {
            phone.set("total_time", times[i]);
            phone.set("player_lost", false);
            assertEquals("won in " + times[i], ranks[i], phone.call("rankIndex", new Class<?>[0]));
            phone.set("player_lost", true);
            assertEquals("lost a round in " + times[i], ranks[i] + 1, phone.call("rankIndex", new Class<?>[0]));
        }
    }

    @Test
    public void timeShowsSecondsAndHundredths() throws Exception {
        assertEquals("0.00 s", call("formatTime", long.class, 0L));
        // Hundredths are cut, not rounded: 1059 ms shows as 1.05 s.
        assertEquals("1.05 s", call("formatTime", long.class, 1059L));
        assertEquals("12.34 s", call("formatTime", long.class, 12340L));
        assertEquals("200.00 s", call("formatTime", long.class, 200000L));
    }

    @Test
    public void hitZonesFromBalanceToFall() throws Exception {
        phone.random(0);
        int[] chara = (int[]) phone.get("chara_sel");
        int[] pos = (int[]) phone.get("pos");
        chara[1] = 0; // the boar: 3 and 2 more steps of balance past its place
        // With pos[1] at 5, a push of 5 lands in zone 0, 6 or 8 in zone 1, 9 or 10 in zone 2, and
        // 11 gives -1, the fall; every call leaves pos[1] at 3.
        int[] push = {5, 6, 8, 9, 10, 11};
        int[] zone = {0, 1, 1, 2, 2, -1};
        for (int i = 0; i < push.length; i++) {
            pos[1] = 5;
            assertEquals("pushed by " + push[i], zone[i],
                phone.call("rollHitZone", new Class<?>[] {int.class, int.class}, push[i], 1));
            assertEquals("each hit moves it back", 3, pos[1]);
        }
    }

    @Test
    public void recordsRoundTripThroughTheRecordStore() throws Exception {
        int[][] records = (int[][]) phone.get("records");
        // The values set different bytes of each int, so the round trip checks each byte position.
        int[][] saved = {{3, 0x7f01ff02}, {1, 65535}, {2, 256}};
        for (int i = 0; i < saved.length; i++) {
            records[i] = saved[i].clone();
        }
        phone.set("record_count", saved.length);
        phone.set("best_rank", 7);
        phone.set("titles_owned", new boolean[] {false, true, false, true});
        phone.set("sound", true);
        phone.call("saveRecords", new Class<?>[0]);

        // Every field to be restored is cleared in place first, so only loadRecords can bring the
        // values back.
        phone.set("record_count", 0);
        phone.set("best_rank", 0);
        phone.set("titles_owned", new boolean[4]);
        for (int[] record : records) {
            record[0] = record[1] = 0;
        }
        phone.call("loadRecords", new Class<?>[0]);
        assertEquals(saved.length, phone.get("record_count"));
        for (int i = 0; i < saved.length; i++) {
            assertArrayEquals(saved[i], records[i]);
        }
        assertEquals(7, phone.get("best_rank"));
        assertArrayEquals(new boolean[] {false, true, false, true}, (boolean[]) phone.get("titles_owned"));
    }
}
