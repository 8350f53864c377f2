import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A level in play: the hero, the camera, pickups, hazards, switches and enemies, by keys. */
public class LevelTest {

    /** The job: level 0 started, the hero walks and jumps by keys, the camera follows to the edge. */
    @Test
    public void heroMovesAndCameraFollows() throws Exception {
        // Levels 0 and 1 are reached by New game and by a save respectively.
        FlowTest.startWith(null);
        Phone.choose("New game");
        FlowTest.waitForLevel(0);
        // The camera starts at the left edge.
        assertEquals(0, Phone.gameInt("cameraX"));
        walkTo(150);
        assertTrue(Phone.gameInt("cameraX") > 40);
        hold("6", () -> x() >= 250);
        // 16 tiles of 20 px, a view of 176: the camera stops at 320 - 176 - 1
        assertEquals(143, Phone.gameInt("cameraX"));
        // 2 jumps; standing on the ground his y is 135.
        Phone.press("2");
        Phone.waitFor("the jump", 2000, () -> y() < 100);
        // action 0 is standing.
        Phone.waitFor("the landing", 3000, () -> y() == 135 && action() == 0);
        Phone.quit();
    }

    /** One-way floors hold from above and let him up and down; walls stop him; ledges are grabbed. */
    @Test
    public void floorsWallsAndLedges() throws Exception {
        play(1);
        // Under the one-way floor.
        walkTo(113);
        Phone.press("2");
        // y 95 is 40 px, two tiles, above the ground.
        Phone.waitFor("landing on the one-way floor", 3000, () -> y() == 95 && action() == 0);
        // Holding 8 drops him through the floor he stands on.
        Phone.hold("8", 700);
        Phone.waitFor("dropping through it", 3000, () -> y() == 135 && action() == 0);
        hold("6", () -> x() >= 188);
        // Another half second against the wall must not move him past 188.
        Phone.hold("6", 500);
        assertEquals(188, x());
        Phone.press("2");
        // action 7 is hanging on the ledge.
        Phone.waitFor("hanging on the ledge", 3000, () -> action() == 7);
        Phone.press("2");
        // y 75 is 60 px, three tiles, above the ground.
        Phone.waitFor("standing on the ledge", 3000, () -> y() == 75 && action() == 0);
        Phone.quit();
    }

    /** Health (tile 20), ammo (tile 1) and a star (tile 21, which becomes 23) picked up. */
    @Test
    public void pickups() throws Exception {
        play(1);
        assertEquals(0, Phone.gameInt("ammo"));
        walkTo(150);
        // Health starts at 3, so one pickup gives 4.
        assertEquals(4, Phone.gameInt("health"));
        assertEquals(5, Phone.gameInt("ammo"));
        assertEquals(1, Phone.gameInt("starCount"));
        // Row 7, column 7 of a 26-tile-wide map: index 7 * 26 + 7 = 189.
        assertEquals(23, ((byte[]) Phone.game("tiles"))[7 * 26 + 7]);
        Phone.quit();
    }

    /** The pit costs one health, then 1.5 s without loss, then one more. */
    @Test
    public void damageThenInvincibilityThenDamage() throws Exception {
        play(2);
        // The first loss takes health from 3 to 2.
        hold("6", () -> health() < 3);
        long hit = System.currentTimeMillis();
        Phone.waitFor("the next loss", 3000, () -> health() < 2);
        long between = System.currentTimeMillis() - hit;
        // 1200 rather than 1500 leaves room for polling delay.
        assertTrue(between + " ms", between > 1200);
        Phone.quit();
    }

    /** Switch blocks and zones reach the platform, block area, icicle and snowball of their id. */
    @Test
    public void switchIdsReachTheirObjects() throws Exception {
        play(3);
        assertFalse(((boolean[]) Phone.game("platformMoving"))[0]);
        hold("6", () -> x() >= 105);
        // 5 works the switch he stands at.
        Phone.press("5");
        Phone.waitFor("the platform moving", 2000, () -> ((boolean[]) Phone.game("platformMoving"))[0]);
        int platform = ((int[]) Phone.game("platformX"))[0];
        // The platform must really move, not only be flagged as moving.
        Phone.waitFor("the platform moving", 2000, () -> ((int[]) Phone.game("platformX"))[0] != platform);

        play(11);
        // Level 11 is 24 tiles wide; row 5, column 10 is index 130, tile 102 while the gate is
        // closed.
        assertEquals(102, ((byte[]) Phone.game("tiles"))[5 * 24 + 10]);
        hold("6", () -> x() >= 125);
        Phone.press("5");
        Phone.waitFor("the gate open", 2000, () -> !((boolean[]) Phone.game("gateClosed"))[0]);
        assertEquals(17, ((byte[]) Phone.game("tiles"))[5 * 24 + 10]);

        play(7);
        // Entering the icicle's zone changes its fall timer from its resting value.
        int rest = ((int[]) Phone.game("icicleFallTimer"))[0];
        hold("6", () -> ((int[]) Phone.game("icicleFallTimer"))[0] != rest);

        play(8);
        // -1 means the snowball has not started rolling.
        assertEquals(-1, ((int[]) Phone.game("snowballProgress"))[0]);
        hold("6", () -> ((int[]) Phone.game("snowballProgress"))[0] >= 0);
        Phone.quit();
    }

    /** A penguin falls to one hit; the ice beetle hurts and cannot be aimed at. */
    @Test
    public void penguinTakesOneHitBeetleNone() throws Exception {
        play(1);
        hold("6", () -> x() >= 188);
        Phone.press("2");
        Phone.waitFor("hanging on the ledge", 3000, () -> action() == 7);
        Phone.press("2");
        Phone.waitFor("standing on the ledge", 3000, () -> y() == 75 && action() == 0);
        // On the ground past the ledge, where the penguin is.
        hold("6", () -> x() >= 296 && action() == 0 && y() == 135);
        strike(13, "penguinHealth", 1);

        play(11);
        hold("6", () -> x() >= 125);
        Phone.press("5");
        Phone.waitFor("the gate open", 2000, () -> !((boolean[]) Phone.game("gateClosed"))[0]);
        Thread.sleep(500);
        // A jump up and right, past the gate.
        Phone.hold("3", 300);
        hold("6", () -> health() < 3);
        // -1 means nothing is aimed at, though the beetle is close enough to hurt.
        assertEquals(-1, Phone.gameInt("targetType"));
        Phone.quit();
    }

    /** A jeti (out of the snow) and an owl each fall to two hits. */
    @Test
    public void jetiAndOwlTakeTwoHits() throws Exception {
        play(5);
        rideZipLine();
        // Waits until the jeti's buried timer falls below 1000.
        hold("6", () -> ((int[]) Phone.game("jetiBuriedTimer"))[0] < 1000);
        strike(14, "jetiHealth", 2);

        play(12);
        rideZipLine();
        walkTo(300);
        strike(16, "owlHealth", 2);
        Phone.quit();
    }

    /** A monkey falls to one hit. */
    @Test
    public void monkeyTakesOneHit() throws Exception {
        play(8);
        hold("6", () -> x() >= 412);
        strike(18, "monkeyHealth", 1);
        Phone.quit();
    }

    /**
     * Six worlds unlocked, so Resume can load any level directly.
     */
    static void play(int level) throws Exception {
        FlowTest.startWith(Phone.save(level, 0, 6));
        Phone.choose("Resume");
        FlowTest.waitForLevel(level);
    }

    static int x() throws Exception {
        return Phone.gameInt("heroX");
    }

    static int y() throws Exception {
        return Phone.gameInt("heroY");
    }

    static int action() throws Exception {
        return Phone.gameInt("action");
    }

    static int health() throws Exception {
        return Phone.gameInt("health");
    }

    /** Holds a key until the condition holds (at most 20 s), closing signs on the way. */
    static void hold(String key, Phone.Condition until) throws Exception {
        // Gives up after 20 s.
        long end = System.currentTimeMillis() + 20000;
        Phone.keyDown(key);
        try {
            while (!until.holds()) {
                assertTrue("timed out walking; hero at " + x() + "," + y(), System.currentTimeMillis() < end);
                if (closeSign()) {
                    // The key is let go while 5 closes the sign, then taken up again.
                    Phone.keyUp(key);
                    Phone.press("5");
                    Phone.keyDown(key);
                }
                Thread.sleep(10);
            }
        } finally {
            Phone.keyUp(key);
        }
    }

    /** Walks to within 5 px of x, with taps at the end, closing signs on the way. */
    static void walkTo(int target) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (Math.abs(x() - target) > 5) {
            assertTrue("timed out walking; hero at " + x(), System.currentTimeMillis() < end);
            // Steps of 150 ms while more than 30 px away, 30 ms taps nearer, so he stops within 5
            // px instead of overshooting.
            Phone.hold(closeSign() ? "5" : x() < target ? "6" : "4", Math.abs(x() - target) > 30 ? 150 : 30);
            // Lets the movement settle before x is read again.
            Thread.sleep(80);
        }
    }

    /**
     * Only tells whether a sign is open; the callers press 5 to close it.
     */
    static boolean closeSign() throws Exception {
        return Boolean.TRUE.equals(Phone.game("textVisible"));
    }

    /** From the cliff of levels 5 and 12, a jump at the zip line, the slide, the drop at its end. */
    static void rideZipLine() throws Exception {
        walkTo(55);
        Phone.press("2");
        Phone.waitFor("the zip line", 3000, () -> action() == 10);
        Phone.waitFor("the drop at its end", 5000, () -> action() == 0);
    }

    /** Strikes the enemy of this aim type whenever it is close: it takes hits (field[0]) hits. */
    static void strike(int type, String hitPoints, int hits) throws Exception {
        // The enemy must start with exactly the expected hit points.
        assertEquals(hits, ((int[]) Phone.game(hitPoints))[0]);
        long end = System.currentTimeMillis() + 30000;
        while (((int[]) Phone.game(hitPoints))[0] > 0) {
            assertTrue("timed out fighting", System.currentTimeMillis() < end);
            int before = ((int[]) Phone.game(hitPoints))[0];
            // Strikes only while this enemy type is aimed at and near.
            if (Phone.gameInt("targetType") == type && !((Boolean) Phone.game("targetFar")).booleanValue()) {
                Phone.press("5");
                // Gives the strike 450 ms to land.
                Thread.sleep(450);
                // One press may take at most one hit point.
                assertTrue(before - ((int[]) Phone.game(hitPoints))[0] <= 1);
            }
            Thread.sleep(20);
        }
    }
}
