/*
 * Walks the screens before a fight by key presses, each followed by a wait until a reflected field
 * such as scene, rule_page, record_page or menu_sel holds the expected value; the digit keys 2, 4,
 * 6, 8 and 5 act as the arrows and select, so the paths mix both.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

/** The pages around the title, the menu and the character select. */
public class MenuTest {

    @Test
    public void loadingReachesTheTitle() throws Exception {
        Phone phone = Phone.paid();
        // load_progress stands at 112 once the title shows.
        assertEquals(112, phone.get("load_progress"));
        assertEquals(Boolean.TRUE, phone.get("sound"));
    }

    @Test
    public void titlePagesWalkAndScroll() throws Exception {
        Phone phone = Phone.paid();
        int pages = ((Object[]) phone.get("rules")).length;
        // From the title, RIGHT walks the rule pages, then the records in scene 3 and scene 4, and
        // wraps back to the title; LEFT goes round the same ring the other way.
        phone.press(Phone.RIGHT, "scene", 2);
        for (int page = 1; page < pages; page++) {
            phone.press(Phone.RIGHT, "rule_page", page);
        }
        phone.press('6', "scene", 3);
        phone.press(Phone.RIGHT, "scene", 4);
        phone.press(Phone.RIGHT, "scene", 1);
        phone.press(Phone.LEFT, "scene", 4);
        phone.press('4', "scene", 3);

        int records = (Integer) phone.get("record_count");
        // The record list scrolls one step per DOWN until record_page is record_count - 2, and a
        // further DOWN leaves it there, so UP then lands on record_count - 3: with ten records, 8
        // and then 7.
        for (int page = 1; page <= records - 2; page++) {
            phone.press(Phone.DOWN, "record_page", page);
        }
        phone.press(Phone.DOWN);
        phone.press(Phone.UP, "record_page", records - 3);

        phone.press(Phone.LEFT, "scene", 2);
        // The rules come back at the page they were left on.
        assertEquals(pages - 1, phone.get("rule_page"));
        phone.press(Phone.LEFT, "rule_page", pages - 2);
        phone.press(Phone.LEFT, "rule_page", pages - 3); // the character profiles, longer than a page
        int lines = ((String[]) ((Object[]) phone.get("rules"))[pages - 3]).length;
        // rule_line stops at lines - 6, which the extra DOWN and the following up key show.
        for (int line = 1; line <= lines - 6; line++) {
            phone.press(Phone.DOWN, "rule_line", line);
        }
        phone.press(Phone.DOWN);
        phone.press('2', "rule_line", lines - 7);
        for (int page = pages - 4; page >= 0; page--) {
            phone.press(Phone.LEFT, "rule_page", page);
        }
        // Turning the page sets rule_line back to 0.
        assertEquals(0, phone.get("rule_line"));
        phone.press(Phone.LEFT, "scene", 1);
    }

    @Test
    public void menuStartsSoundsTitlesAndExits() throws Exception {
        Phone phone = Phone.paid();
        phone.press('1', "sound", false);
        phone.press('1', "sound", true);
        phone.press('5', "scene", 5);
        phone.press('8', "menu_sel", 1);
        // Menu item 1 toggles the sound as key 1 does on the title; item 2 returns to the title,
        // and reopening the menu starts again at item 0.
        phone.press(Phone.SELECT, "sound", false);
        phone.press(Phone.SELECT, "sound", true);
        phone.press(Phone.DOWN, "menu_sel", 2);
        phone.press(Phone.SELECT, "scene", 1);
        phone.press(Phone.SELECT, "scene", 5);
        assertEquals(0, phone.get("menu_sel"));
        phone.press(Phone.SELECT, "scene", 6);
        phone.press(Phone.SOFT_RIGHT, "scene", 1);

        phone.press(Phone.SELECT, "scene", 5);
        for (int item = 1; item <= 3; item++) {
            phone.press(Phone.DOWN, "menu_sel", item);
        }
        // menu_sel stops at 3, the last of four items.
        phone.press(Phone.DOWN);
        phone.press(Phone.UP, "menu_sel", 2);
        phone.press(Phone.DOWN, "menu_sel", 3);
        final Thread game = (Thread) phone.get("thread");
        // Item 3 ends the game loop and its thread, after which this MIDlet is no longer the
        // emulator's current one.
        phone.press(Phone.SELECT, "loop", false);
        Phone.await("the game's thread to end", () -> !game.isAlive());
        assertNotSame(phone.animal, org.microemu.MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void characterSelectCyclesAndStartsTheFirstBout() throws Exception {
        Phone phone = Phone.paid();
        phone.press(Phone.SELECT, "scene", 5);
        phone.press(Phone.SELECT, "scene", 6);
        // The selection wraps both ways over the four animals: left from 0 gives 3, and right from
        // 3 gives 0.
        phone.press('4', "chara_sel", 0, 3);
        phone.press('6', "chara_sel", 0, 0);
        for (int animal = 1; animal < 4; animal++) {
            phone.press(Phone.RIGHT, "chara_sel", 0, animal);
        }
        phone.press(Phone.RIGHT, "chara_sel", 0, 0);
        phone.press(Phone.RIGHT, "chara_sel", 0, 1);
        phone.press('5', "scene", 7);
        assertEquals(1, phone.get("phase"));
        assertEquals(0, phone.get("opponent_idx"));
        int[] order = (int[]) phone.get("opponent_order");
        // opponent_order lists each animal once, ends with the player's own and starts with
        // another.
        assertEquals("the player meets the own animal last", 1, order[3]);
        assertEquals(order[0], phone.get("chara_sel", 1));
        boolean[] met = new boolean[4];
        for (int animal : order) {
            met[animal] = true;
        }
        assertTrue(met[0] && met[1] && met[2] && met[3]);
        assertFalse(1 == order[0]);
    }
}
