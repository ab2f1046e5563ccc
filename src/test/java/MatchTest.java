/*
 * Plays whole matches from the first bout on, pressing keys and waiting on fields read by
 * reflection. One match is lost to a computer that attacks at once. The other is won against all
 * four opponents, and its result is then read back through a second launch on the same phone.
 */
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class MatchTest {

    @Test
    public void lostMatchLeadsBackToTheTitle() throws Exception {
        Phone phone = FightTest.fight(0, 0); // a draw of 0: the computer attacks at once, every time
        // The computer reaching two round wins ends the match as a loss, shown on scene 8 with
        // end_state 3.
        phone.await("win_count", 1, 2);
        phone.await("end_state", 3);
        assertEquals(8, phone.get("scene"));
        assertEquals(Boolean.TRUE, phone.get("player_lost"));
        phone.press(Phone.SELECT, "scene", 1);
    }

    @Test
    public void beatingAllFourAwardsTitleAndSavesRecord() throws Exception {
        Phone.wipe();
        final Phone phone = FightTest.fight(0, 7); // the boar; a draw of 7 leaves every computer standing still
        int[] order = (int[]) phone.get("opponent_order");
        // Each opponent needs two round wins, and the computer side must hold order[opponent];
        // after the fourth match, scene 8 gives way to the titles in scene 9 instead of the next
        // bout.
        for (int opponent = 0; opponent < 4; opponent++) {
            assertEquals(opponent, phone.get("opponent_idx"));
            assertEquals(order[opponent], phone.get("chara_sel", 1));
            for (int round = 1; round <= 2; round++) {
                phone.await("phase", 1);
                phone.await("phase", 3);
                phone.press(Phone.SELECT);
                phone.await("win_count", 0, round);
            }
            phone.await("scene", 8);
            phone.await("end_state", 2);
            phone.press(Phone.SELECT);
            phone.await("the next bout or the titles", () -> !Integer.valueOf(8).equals(phone.get("scene")));
        }
        assertEquals(9, phone.get("scene"));
        long total = (Long) phone.get("total_time");
        // Under 30000 ms without a lost round is rank 0.
        assertTrue("eight quick rounds", total <= 30000);
        assertEquals(0, phone.get("rank_idx"));
        assertEquals(0, phone.get("best_rank"));
        assertTrue(((boolean[]) phone.get("titles_owned"))[0]);
        int[][] records = (int[][]) phone.get("records");
        assertArrayEquals(new int[] {0, (int) total}, records[0]);
        assertEquals(0, total % 10);
        // The new best goes in at records[0], and the older entries each shift down one slot.
        assertEquals("the slower ones move down", 200000, records[1][1]);
        assertEquals(280000, records[9][1]);
        phone.press(Phone.SELECT, "scene", 1);

        Phone next = Phone.paid();
        assertArrayEquals(records, (int[][]) next.get("records"));
        assertEquals(0, next.get("best_rank"));
        assertArrayEquals(new boolean[] {true, false, false, false}, (boolean[]) next.get("titles_owned"));
        Phone.wipe(); // the record keeps the sound off: a new phone for the tests that follow
    }
}
