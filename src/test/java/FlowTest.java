import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** From New game to the levels and back, with the save. */
public class FlowTest {

    /** With a fresh store, New game loads level 0 through the loading screen. */
    @Test
    public void newGameLoadsTheFirstLevel() throws Exception {
        // No save at all, as on a phone where the game has never run.
        startWith(null);
        Phone.choose("New game");
        waitForLevel(0);
        assertEquals(Boolean.TRUE, Phone.game("loadingShown"));
        // New game writes the first save itself: level 0, total score 0, one world unlocked.
        assertArrayEquals(new int[] {0, 0, 1}, Phone.readSave());
        Phone.quit();
    }

    /** Two worlds unlocked: the world list offers them, Back returns, a pick loads the world. */
    @Test
    public void worldListOffersUnlockedWorlds() throws Exception {
        // With two worlds unlocked, New game shows a world list instead of going straight to a
        // level.
        startWith(Phone.save(0, 0, 2));
        Phone.choose("New game");
        Phone.waitFor("the world list", 5000, () -> "Select world".equals(Phone.title()));
        assertEquals("Frozen Lake|Mountainside", Phone.listRows());
        // On the world list SOFT1 is Back.
        Phone.press("SOFT1");
        Phone.waitFor("the title screen", 5000, () -> Phone.onTitle());
        Phone.choose("New game");
        Phone.choose("Mountainside");
        // Mountainside starts at level 3.
        waitForLevel(3);
        Phone.quit();
    }

    /** The Menu soft key pauses the level; Resume continues where it stood. */
    @Test
    public void menuPausesAndResumeContinues() throws Exception {
        startWith(null);
        Phone.choose("New game");
        waitForLevel(0);
        Phone.hold("6", 300);
        Thread.sleep(200);
        // A sign may have opened on the walk; 5 closes it so the Menu key meets the level in plain
        // play.
        if (Boolean.TRUE.equals(Phone.game("textVisible")))
            Phone.press("5");
        Phone.press("SOFT2");
        Phone.waitFor("the menu", 3000, () -> Phone.listRows() != null);
        assertTrue(Phone.listRows().startsWith("Resume|New game"));
        // The hero must not move while the menu shows: his x is read, then read again half a
        // second later.
        int x = Phone.gameInt("heroX");
        Thread.sleep(500);
        assertEquals(x, Phone.gameInt("heroX"));
        Phone.choose("Resume");
        Phone.waitFor("the game screen", 3000, () -> Phone.listRows() == null);
        // Resume keeps the position, and walking left afterwards proves the level runs again.
        assertEquals(x, Phone.gameInt("heroX"));
        assertEquals(0, Phone.gameInt("currentLevel"));
        Phone.hold("4", 300);
        assertTrue(Phone.gameInt("heroX") < x);
        Phone.quit();
    }

    /** The exit shows the result, the next level follows and is saved; Resume continues it. */
    @Test
    public void exitSavesTheNextLevelAndResumeContinuesIt() throws Exception {
        startWith(null);
        Phone.choose("New game");
        waitForLevel(0);
        finishLevel();
        String result = Phone.gameText();
        // The result window's lines, joined by '|'.
        assertTrue(result, result.matches("Level cleared!\\|Score: \\d+\\|Level total: \\d+\\|Total score: \\d+"));
        // The last number on the last line, e.g. "Total score: 120" gives 120.
        int total = Integer.parseInt(result.substring(result.lastIndexOf(' ') + 1));
        assertTrue(total > 0);
        // 5 is pressed only after the result has stood 1.1 s, the same wait used at game over.
        Thread.sleep(1100);
        Phone.press("5");
        waitForLevel(1);
        // The save moves to level 1 with the shown total and keeps one world.
        assertArrayEquals(new int[] {1, total, 1}, Phone.readSave());
        Phone.quit();
        // A plain start keeps the store, so the title menu offers Resume.
        Phone.start();
        Phone.press("5");
        Phone.choose("Resume");
        waitForLevel(1);
        Phone.quit();
    }

    /** Unlocked worlds never go down: clearing level 0 keeps three worlds, and the list shows them. */
    @Test
    public void unlockedWorldsNeverGoDown() throws Exception {
        // Three worlds unlocked, so the list must show exactly these three rows.
        startWith(Phone.save(0, 0, 3));
        Phone.choose("New game");
        Phone.waitFor("the world list", 5000, () -> "Frozen Lake|Mountainside|Ice Caves".equals(Phone.listRows()));
        Phone.choose("Frozen Lake");
        waitForLevel(0);
        finishLevel();
        // Level and worlds only; the total depends on how the level was played.
        assertArrayEquals(new int[] {1, 3}, new int[] {Phone.readSave()[0], Phone.readSave()[2]});
        Phone.quit();
    }

    /** A damaged save is dropped: no Resume, New game starts at level 0, the store is reset. */
    @Test
    public void damagedSaveIsReset() throws Exception {
        // Three bytes, too short for the three 4-byte ints of a save.
        startWith(new byte[] {1, 2, 3});
        assertFalse(Phone.listRows().contains("Resume"));
        // The store is rewritten to the fresh-game record before New game is chosen.
        assertArrayEquals(new int[] {0, 0, 1}, Phone.readSave());
        Phone.choose("New game");
        waitForLevel(0);
        Phone.quit();
    }

    /** Out of health: the game-over text, and 5 retries the level with full health. */
    @Test
    public void gameOverRetriesTheLevel() throws Exception {
        startWith(Phone.save(2, 0, 1));
        Phone.choose("Resume");
        waitForLevel(2);
        // Walking right on level 2 runs into the pit until health is gone.
        Phone.hold("6", 1500);
        // gameState 1 with the text window open is the game-over screen.
        Phone.waitFor("game over", 10000, () -> Phone.gameInt("gameState") == 1 && Boolean.TRUE.equals(Phone.game("textVisible")));
        assertEquals("Game over|Press 5 to try again", Phone.gameText());
        assertEquals("gameover.mid", Phone.track());
        Thread.sleep(1100);
        Phone.press("5");
        // gameState 0 and state 2 mean the level is in play again.
        Phone.waitFor("the level again", 5000, () -> Phone.gameInt("gameState") == 0 && Phone.gameInt("state") == 2);
        assertEquals(2, Phone.gameInt("currentLevel"));
        // Full health is 3.
        assertEquals(3, Phone.gameInt("health"));
        Phone.quit();
    }

    /** The giant jeti beaten, the last exit ends the game; the title no longer offers Resume. */
    @Test
    public void beatingTheBossFinishesTheGame() throws Exception {
        // The last level, with a score and all six worlds.
        startWith(Phone.save(14, 500, 6));
        Phone.choose("Resume");
        waitForLevel(14);
        Phone.hold("6", 1800);
        Phone.hold("4", 1300);
        Phone.press("6");
        // Strikes with 5 only while the boss pauses, for at most 90 s; on a timeout the next
        // assert fails.
        long end = System.currentTimeMillis() + 90000;
        while (((int[]) Phone.game("bossHealth"))[0] > 0 && System.currentTimeMillis() < end) {
            if (((int[]) Phone.game("bossPauseTimer"))[0] > 0)
                Phone.hold("5", 300);
            Thread.sleep(50);
        }
        assertEquals(0, ((int[]) Phone.game("bossHealth"))[0]);
        Phone.hold("6", 6000);
        // gameState 2 with text open is the closing screen.
        Phone.waitFor("the closing text", 5000, () -> Phone.gameInt("gameState") == 2 && Boolean.TRUE.equals(Phone.game("textVisible")));
        assertTrue(Phone.gameText().startsWith("Congratulations!"));
        assertEquals("endtheme.mid", Phone.track());
        // The closing text needs 3.1 s before 5 moves on.
        Thread.sleep(3100);
        Phone.press("5");
        Phone.waitFor("the title's menu", 5000, () -> Phone.onTitle() && Phone.listRows() != null);
        assertFalse(Phone.listRows().contains("Resume"));
        Phone.quit();
    }

    /** Restarts the MIDlet on a store holding this save (none for null) and opens its menu. */
    static void startWith(byte[] save) throws Exception {
        // A 300 ms wait, then 5 skips the splashes, as a player who does not wait.
        restart(save);
        Thread.sleep(300);
        Phone.press("5");
        Phone.waitFor("the menu", 3000, () -> Phone.listRows() != null);
    }

    /**
     * The save is written while no MIDlet runs, so the next start reads it from the store.
     */
    static void restart(byte[] save) throws Exception {
        // quit goes through the MIDlet's own menu, so it needs one running.
        if (!Phone.gameRunning())
            Phone.start();
        Phone.quit();
        Phone.writeSave(save);
        Phone.start();
    }

    static void waitForLevel(int level) throws Exception {
        // No list over the screen and state 2 mean the level is in play; 10 s covers the loading
        // screen.
        Phone.waitFor("level " + level, 10000, () -> Phone.listRows() == null && Phone.gameInt("state") == 2 && Phone.gameInt("currentLevel") == level);
    }

    /** Walks right to the exit of level 0, closing the sign, until the result shows. */
    static void finishLevel() throws Exception {
        // Gives up after 20 s.
        long end = System.currentTimeMillis() + 20000;
        // gameState 3 with text open is the result window.
        while (!(Phone.gameInt("gameState") == 3 && Boolean.TRUE.equals(Phone.game("textVisible")))) {
            assertTrue("the exit is reached", System.currentTimeMillis() < end);
            if (Boolean.TRUE.equals(Phone.game("textVisible")))
                Phone.press("5");
            else
                Phone.hold("6", 200);
        }
    }
}
