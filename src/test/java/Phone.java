import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;

import javax.microedition.media.Player;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * The game running in MicroEmulator's headless mode, on the device of emulator/phone, played
 * through the phone's buttons. One emulator per test JVM: the first start boots it, a later
 * start launches the MIDlet again (the record stores stay, as on a phone).
 */
public class Phone {
    /**
     * Headless.main may run only once per JVM; later starts relaunch the MIDlet inside it.
     */
    private static boolean booted;

    public static void start() throws Exception {
        if (!booted) {
            booted = true;
            Headless.main(new String[] {"--quiet", "--device", "phone/device.xml", "--classpath", "target/classes", "GameMIDlet"});
            if (!DeviceFactory.getDevice().getName().equals("Phone 176x182"))   // the emulator falls back silently
                throw new IllegalStateException("not on emulator/phone/device.xml: " + DeviceFactory.getDevice().getName());
        } else
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        // Both paths wait until GameMIDlet is the current MIDlet.
        waitFor("the MIDlet", 5000, () -> gameRunning());
    }

    public static boolean gameRunning() {
        Object midlet = MIDletBridge.getCurrentMIDlet();
        // Only GameMIDlet counts as the game running.
        return midlet != null && midlet.getClass().getName().equals("GameMIDlet");
    }

    private static J2SEButton button(String name) {
        for (Object b : DeviceFactory.getDevice().getButtons())
            if (((J2SEButton) b).getName().equals(name))
                return (J2SEButton) b;
        // Names come from the device file; an unknown name is a mistake in the test.
        throw new IllegalArgumentException(name);
    }

    /** Presses and releases a button: SOFT1, SOFT2, UP, DOWN, LEFT, RIGHT, SELECT, 0-9. */
    public static void press(String name) throws Exception {
        hold(name, 60);
    }

    public static void hold(String name, int ms) throws Exception {
        keyDown(name);
        Thread.sleep(ms);
        keyUp(name);
    }

    public static void keyDown(String name) {
        ((J2SEInputMethod) DeviceFactory.getDevice().getInputMethod()).buttonPressed(button(name), '\0');
    }

    /** The emulator passes a release on 50 ms later; waiting that long lets the next press count. */
    public static void keyUp(String name) throws Exception {
        ((J2SEInputMethod) DeviceFactory.getDevice().getInputMethod()).buttonReleased(button(name), '\0');
        Thread.sleep(70);
    }

    /** Ends the MIDlet through its menu: the Menu soft key, then Exit. */
    public static void quit() throws Exception {
        // In play no list shows, so SOFT2 opens the menu first; on the title the menu is already
        // up.
        if (listRows() == null)
            press("SOFT2");
        choose("Exit");
        waitFor("the MIDlet to end", 5000, () -> !gameRunning());
    }

    /** A field of the game screen (the MIDlet's BattleScene), as the player would see it drawn. */
    public static Object game(String name) throws Exception {
        return field(field(MIDletBridge.getCurrentMIDlet(), "gameView"), name);
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField sees only fields declared on that class itself, not inherited ones.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /** True while the MIDlet shows its title screen (or that screen's menu). */
    public static boolean onTitle() throws Exception {
        return gameRunning() && field(MIDletBridge.getCurrentMIDlet(), "state").equals(Integer.valueOf(0));
    }

    public static int gameInt(String name) throws Exception {
        // Fails if the field is not an Integer.
        return ((Integer) game(name)).intValue();
    }

    /** The lines of the game's text window, joined by '|'. */
    public static String gameText() throws Exception {
        String[] lines = (String[]) game("textLines");
        StringBuffer text = new StringBuffer();
        // Only the first lineCount entries are shown; later array slots are ignored.
        for (int i = 0; i < gameInt("lineCount"); i++)
            text.append(i == 0 ? "" : "|").append(lines[i]);
        return text.toString();
    }

    /** Writes the record store "save" the way the phone keeps it, or removes it for null. */
    public static void writeSave(byte[] record) throws Exception {
        try {
            // Throws when there is no store; that is the state wanted, so it is ignored.
            RecordStore.deleteRecordStore("save");
        } catch (RecordStoreException e) {
        }
        if (record != null) {
            RecordStore store = RecordStore.openRecordStore("save", true);
            // The first record of a newly created store gets id 1, the id readSave reads.
            store.addRecord(record, 0, record.length);
            store.closeRecordStore();
        }
    }

    /**
     * Three big-endian 4-byte ints, e.g. save(1, 0, 1) is 00000001 00000000 00000001.
     */
    public static byte[] save(int level, int total, int worlds) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(level);
        out.writeInt(total);
        out.writeInt(worlds);
        return bytes.toByteArray();
    }

    /** The record of "save" as level, total score and unlocked worlds. */
    public static int[] readSave() throws Exception {
        // Throws when the store does not exist.
        RecordStore store = RecordStore.openRecordStore("save", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        // getRecord returns a copy, so the store can be closed before the bytes are read.
        store.closeRecordStore();
        return new int[] {in.readInt(), in.readInt(), in.readInt()};
    }

    /** The players the emulator holds open (it registers every player the MIDlet creates). */
    public static java.util.List<Player> players() throws Exception {
        Field f = MIDletBridge.class.getDeclaredField("players");
        f.setAccessible(true);
        // A copy, so later changes by the emulator do not affect the caller's list.
        return new ArrayList<Player>((java.util.List<Player>) f.get(null));
    }

    /** The resource name of the MIDI file that a started player plays, or null when none plays. */
    public static String track() throws Exception {
        for (Player p : players()) {
            // Only a started player counts; a stopped one is open but silent.
            if (p.getState() != Player.STARTED)
                continue;
            Field f = p.getClass().getDeclaredField("sequence");
            f.setAccessible(true);
            String notes = notes((Sequence) f.get(p));
            // The track is found by comparing its note sequence with each .mid file's.
            for (File mid : new File("target/classes").listFiles())
                if (mid.getName().endsWith(".mid") && notes.equals(notes(MidiSystem.getSequence(mid))))
                    return mid.getName();
        }
        return null;
    }

    /**
     * Data byte 1 of each short message in the first track, joined by commas, as a fingerprint of
     * the file.
     */
    private static String notes(Sequence sequence) {
        StringBuffer notes = new StringBuffer();
        Track track = sequence.getTracks()[0];
        for (int i = 0; i < track.size(); i++) {
            MidiMessage m = track.get(i).getMessage();
            notes.append(m instanceof ShortMessage ? ((ShortMessage) m).getData1() + "," : "");
        }
        return notes.toString();
    }

    public static Displayable current() {
        MIDletAccess access = MIDletBridge.getMIDletAccess();
        return access == null ? null : access.getDisplayAccess().getCurrent();
    }

    public static String title() {
        Displayable d = current();
        return d == null ? null : d.getTitle();
    }

    /** The rows of the list on screen, joined by '|', or null when no list shows. */
    public static String listRows() {
        if (!(current() instanceof List))
            return null;
        List list = (List) current();
        StringBuffer rows = new StringBuffer();
        for (int i = 0; i < list.size(); i++)
            rows.append(i == 0 ? "" : "|").append(list.getString(i));
        return rows.toString();
    }

    /** Moves the list's cursor to the row with this label and selects it. */
    public static void choose(String row) throws Exception {
        // Wrapping in '|' matches whole rows only, so "Resume" never matches inside a longer row.
        waitFor("a list with " + row, 10000, () -> listRows() != null && ("|" + listRows() + "|").contains("|" + row + "|"));
        List list = (List) current();
        int target = 0;
        while (!list.getString(target).equals(row))
            target++;
        for (int presses = 0; list.getSelectedIndex() != target; presses++) {
            // More than 20 presses means the row cannot be reached.
            if (presses > 20)
                throw new AssertionError("cannot reach " + row + " in " + listRows());
            press(list.getSelectedIndex() < target ? "DOWN" : "UP");
        }
        press("SELECT");
    }

    /** The screen's colour at a point of the canvas (0xRRGGBB), -1 before the first paint. */
    public static int pixel(int x, int y) throws Exception {
        // The display image is reached through Common's private field.
        Field f = Common.class.getDeclaredField("emulatorContext");
        f.setAccessible(true);
        EmulatorContext context = (EmulatorContext) f.get(MIDletBridge.getMicroEmulator());
        J2SEMutableImage screen = (J2SEMutableImage) context.getDisplayComponent().getDisplayImage();
        if (screen == null)
            return -1;
        // Canvas y is 22 px lower in the display image; the mask drops the alpha byte.
        return ((BufferedImage) screen.getImage()).getRGB(x, y + 22) & 0xffffff;
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    public static void waitFor(String what, long ms, Condition c) throws Exception {
        long end = System.currentTimeMillis() + ms;
        // The condition is checked once more before a timeout; the message shows what was on
        // screen.
        while (!c.holds()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what + "; on screen: " + current() + " " + listRows());
            Thread.sleep(20);
        }
    }
}
