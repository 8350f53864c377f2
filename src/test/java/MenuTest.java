import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

/** The title screen and its menu, through the real GameMIDlet. */
public class MenuTest {
    /**
     * The menu with sound on; every test that turns sound off turns it back on, since the store
     * outlives each test.
     */
    static final String MENU = "New game|Sound: On|Help|About|Exit";

    /** Presplash, splash and title picture, then the menu list by itself. */
    @Test
    public void startShowsSplashesThenTitleThenMenu() throws Exception {
        Phone.start();
        // The screen is 176x182, so (88, 91) is its centre; each screen is told apart by that
        // pixel's colour.
        Phone.waitFor("the presplash", 3000, () -> Phone.pixel(88, 91) == 0x1e3c78);
        Phone.waitFor("the splash", 4000, () -> Phone.pixel(88, 91) == 0x286ea0);
        Phone.waitFor("the title picture", 4000, () -> Phone.pixel(88, 91) == 0xc8e6fa);
        long titleShown = System.currentTimeMillis();
        Phone.waitFor("the menu", 8000, () -> Phone.listRows() != null);
        long waited = System.currentTimeMillis() - titleShown;
        // The title picture stands over 3 s before the menu appears by itself.
        assertTrue("menu after " + waited + " ms", waited > 3000);
        assertEquals(MENU, Phone.listRows());
        exit();
    }

    /** Help shows the help text; Back returns to the menu. */
    @Test
    public void helpShowsTextAndBackReturns() throws Exception {
        openMenu();
        Phone.choose("Help");
        Phone.waitFor("the help page", 3000, () -> "Help".equals(Phone.title()));
        assertTrue(text().startsWith("Cross the glacier"));
        Phone.press("SOFT1");
        Phone.waitFor("the menu again", 3000, () -> MENU.equals(Phone.listRows()));
        exit();
    }

    /** About shows the about text; Back returns to the menu. */
    @Test
    public void aboutShowsTextAndBackReturns() throws Exception {
        openMenu();
        Phone.choose("About");
        Phone.waitFor("the about page", 3000, () -> "About".equals(Phone.title()));
        assertTrue(text().contains("v1.0.2"));
        Phone.press("SOFT1");
        Phone.waitFor("the menu again", 3000, () -> MENU.equals(Phone.listRows()));
        exit();
    }

    /** The sound entry toggles, and the choice outlives a restart of the MIDlet. */
    @Test
    public void soundSettingTogglesAndIsKept() throws Exception {
        openMenu();
        Phone.choose("Sound: On");
        Phone.waitFor("Sound: Off", 3000, () -> Phone.listRows().contains("Sound: Off"));
        // Exit, then a new start, to check the setting was stored.
        exit();
        openMenu();
        assertEquals("New game|Sound: Off|Help|About|Exit", Phone.listRows());
        Phone.choose("Sound: Off");
        // Back to Sound: On for the tests that follow.
        Phone.waitFor("Sound: On", 3000, () -> MENU.equals(Phone.listRows()));
        exit();
        openMenu();
        assertEquals(MENU, Phone.listRows());
        exit();
    }

    /** Exit ends the MIDlet. */
    @Test
    public void exitEndsTheMidlet() throws Exception {
        openMenu();
        exit();
        assertFalse(Phone.gameRunning());
    }

    /** Starts the MIDlet and opens the menu with a key, as a player who does not wait. */
    static void openMenu() throws Exception {
        Phone.start();
        // A 300 ms wait, then 5 skips the splashes.
        Thread.sleep(300);
        Phone.press("5");
        Phone.waitFor("the menu", 3000, () -> Phone.listRows() != null);
    }

    static void exit() throws Exception {
        Phone.choose("Exit");
        Phone.waitFor("the MIDlet to end", 5000, () -> !Phone.gameRunning());
    }

    static String text() {
        // The page's first item holds its text.
        return ((StringItem) ((Form) Phone.current()).get(0)).getText();
    }
}
