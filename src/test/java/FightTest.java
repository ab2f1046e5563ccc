import javax.microedition.lcdui.Form;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class FightTest {

    /** From the title, with the sound off, to the first bout with the animal at that place. */
    static Phone fight(int animal, int random) throws Exception {
        Phone phone = Phone.paid();
        phone.press('1', "sound", false); // the results then wait two seconds, not five
        phone.press(Phone.SELECT, "scene", 5);
        phone.press(Phone.SELECT, "scene", 6);
        for (int i = 0; i < animal; i++) {
            phone.press(Phone.RIGHT, "chara_sel", 0, i + 1);
        }
        phone.random(random);
        phone.press(Phone.SELECT, "scene", 7);
        return phone;
    }

    @Test
    public void fightRoundsAreWonByFalls() throws Exception {
        Phone phone = fight(1, 7); // the fox; a draw of 7 leaves the computer standing still
        long start = System.currentTimeMillis();
        assertEquals(1, phone.get("phase"));
        phone.await("phase", 3);
        assertTrue("the countdown takes three seconds", System.currentTimeMillis() - start >= 2900);

        phone.press(Phone.UP);
        Thread.sleep(400);
        assertEquals("no special before the gauge is full", 0, phone.get("fighter_state", 0));
        phone.press('8', "fighter_state", 0, 3); // dodge: the digits work as the arrows and select
        phone.await("fighter_state", 0, 0);

        phone.random(0); // the computer attacks and throws the fox off balance
        phone.await("fighter_state", 0, 5);
        phone.random(7);
        phone.press(Phone.RIGHT);
        phone.press('6');
        phone.await("fighter_state", 0, 0);
        phone.await("phase", 3);

        phone.press('5'); // the hit throws the computer off balance, and it falls
        phone.await("fighter_state", 1, 5);
        phone.await("fighter_state", 1, 7);
        phone.await("phase", 2);
        assertEquals(0, phone.get("winner"));
        assertEquals(1, phone.get("win_count", 0));

        phone.await("phase", 1);
        phone.await("phase", 3);
        phone.await("the full gauge", () -> phone.get("gauge", 0) >= 32);
        phone.press('2', "fighter_state", 0, 11); // the fox's special: it takes another's looks
        phone.await("the fox's looks to change", () -> phone.get("chara_sel", 0) != 1);
        phone.await("fighter_state", 0, 0);
        phone.press(Phone.SELECT);
        phone.await("scene", 8);
        assertEquals(2, phone.get("win_count", 0));
        assertEquals("the fox is itself again", 1, phone.get("chara_sel", 0));
    }

    @Test
    public void pauseStopsAndResumesTheFight() throws Exception {
        Phone phone = fight(0, 7);
        phone.await("phase", 3);
        phone.press(Phone.SOFT_LEFT, "phase", 4);
        assertEquals(1, phone.get("soft_flag"));
        long elapsed = (Long) phone.get("elapsed");
        Thread.sleep(500);
        phone.press('0', "phase", 3);
        Thread.sleep(100);
        assertTrue("paused time does not count", (Long) phone.get("elapsed") < elapsed + 400);

        phone.animal.getClass().getMethod("pauseApp").invoke(phone.animal); // the host pauses the MIDlet
        phone.await("phase", 4);
        phone.press(Phone.SOFT_LEFT, "soft_flag", 1);
        phone.press(Phone.SOFT_LEFT, "phase", 3);

        javax.microedition.lcdui.Display display = javax.microedition.lcdui.Display.getDisplay(phone.animal);
        display.setCurrent(new Form("call")); // the host hides the game
        phone.await("soft_flag", 1);
        phone.await("phase", 4);
        display.setCurrent((javax.microedition.lcdui.Displayable) phone.main);
        phone.press('9', "scene", 1);
    }
}
