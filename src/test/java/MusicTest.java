import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

/** The title track, the world tracks and the jingles, through the emulator's MIDI players. */
public class MusicTest {

    /** Title track, world track, level-cleared jingle, world track again; one player at a time. */
    @Test
    public void tracksPlayAtTheirMoments() throws Exception {
        // No key is pressed until the title track plays, so the splashes run their full course.
        FlowTest.restart(null);
        waitForTrack("title.mid", 10000);
        Phone.press("5");
        Phone.choose("New game");
        waitForTrack("frozenlake.mid", 10000);
        long end = System.currentTimeMillis() + 20000;
        while (!"phasesolved.mid".equals(Phone.track())) {
            assertTrue("the level-cleared jingle", System.currentTimeMillis() < end);
            // Neither the level track nor the jingle may overlap another player.
            assertTrue("one player at a time", Phone.players().size() <= 1);
            if (Boolean.TRUE.equals(Phone.game("textVisible")))
                Phone.press("5");
            else
                Phone.hold("6", 100);
        }
        // The result needs 1.1 s before 5 moves on.
        Thread.sleep(1100);
        Phone.press("5");
        waitForTrack("frozenlake.mid", 10000);
        // The jingle's player is gone once the world track is back.
        assertEquals(1, Phone.players().size());
        Phone.quit();
    }

    /** A world track (2 s long) is restarted by its player at its end, and keeps playing. */
    @Test
    public void worldTrackLoops() throws Exception {
        // Level 3 is in Mountainside, the second world.
        FlowTest.startWith(Phone.save(3, 0, 2));
        Phone.choose("Resume");
        waitForTrack("mountainside.mid", 10000);
        Player player = Phone.players().get(0);
        long start = System.currentTimeMillis();
        long time = player.getMediaTime();
        // The media time falling back marks the restart; 4 s allows two lengths of the 2 s track.
        while (player.getMediaTime() >= time) {
            time = player.getMediaTime();
            assertTrue("back to the start", System.currentTimeMillis() - start < 4000);
            Thread.sleep(50);
        }
        Thread.sleep(200);
        // The same player object: the loop is done by the player, not by a new one.
        assertSame(player, Phone.players().get(0));
        assertEquals("mountainside.mid", Phone.track());
        Phone.quit();
    }

    /** Sound off stops the track that plays, and nothing plays while it is off. */
    @Test
    public void soundOffPlaysNothing() throws Exception {
        FlowTest.restart(null);
        waitForTrack("title.mid", 10000);
        Phone.press("5");
        Phone.choose("Sound: On");
        // Sound off closes every player.
        Phone.waitFor("silence", 2000, () -> Phone.players().isEmpty());
        Phone.choose("New game");
        FlowTest.waitForLevel(0);
        Thread.sleep(1000);
        assertTrue(Phone.players().isEmpty());
        Phone.press("SOFT2");
        // Turned back on for later tests; the pause menu offers the setting as well.
        Phone.choose("Sound: Off");
        Phone.quit();
    }

    /** Pausing stops the world track; Resume starts it again. */
    @Test
    public void pauseStopsTheWorldTrackAndResumeRestartsIt() throws Exception {
        FlowTest.startWith(null);
        Phone.choose("New game");
        waitForTrack("frozenlake.mid", 10000);
        Phone.press("SOFT2");
        Phone.waitFor("silence", 2000, () -> Phone.players().isEmpty());
        Phone.choose("Resume");
        waitForTrack("frozenlake.mid", 5000);
        Phone.quit();
        // After the MIDlet ends nothing plays.
        assertNull(Phone.track());
    }

    static void waitForTrack(String name, long ms) throws Exception {
        Phone.waitFor(name, ms, () -> name.equals(Phone.track()));
    }
}
