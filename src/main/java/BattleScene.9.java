import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

public class BattleScene extends GameScreen {
    private boolean hasSave = false;
    private int savedLevel = 0;
    private int maxLevel = 1;
    private List levelList = null;
    private Command okCommand;
    private Command backCommand;
    private int cameraY2;
    private int state;
    private int subState;
    private Image tileImage = null;
    private Image playerImage = null;
    private int mapWidth;
    private int mapHeight;
    private boolean hasSwept = false;
    private boolean continueFlag;
    private int[] frameA;
    private int cannonCount;
    private int frameCount = 6;
    private int[] hazardX;
    int cursorCount;
    private Image[] bufferImages;
    private int cachedTileX;
    private int cachedTileY;
    private Graphics bufferGraphics;
    private byte[] tiles;
    private boolean vibrate = true;
    private boolean soundOn = true;
    private int frameCounter2 = 0;

    public boolean isPaused() {
        return continueFlag;
    }

    public boolean isExitRequested() {
        return hasSwept;
    }

    /**
     * Writes the save into record 1, so loadFromStore must already have created that record.
     */
    public void saveToStore(String rs) throws Exception {
        RecordStore store = RecordStore.openRecordStore(rs, true);
        byte[] data = toRecordBytes();
        store.setRecord(1, data, 0, data.length);
        store.closeRecordStore();
    }

    /**
     * Record layout: savedLevel, cameraY2, maxLevel as three big-endian ints, 12 bytes.
     * loadFromStore reads them in the same order.
     */
    private byte[] toRecordBytes() throws Exception {
        ByteArrayOutputStream baos = null;
        try {
            baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeInt(savedLevel);
            dos.writeInt(cameraY2);
            dos.writeInt(maxLevel);
            byte[] result = baos.toByteArray();
            return result;
        } catch (Exception e) {
            throw e;
        } finally {
            if (baos != null) {
                baos.close();
            }
        }
    }

    /**
     * A store that cannot be opened, cannot be read, or holds savedLevel below 0 or maxLevel below
     * 1 is deleted and recreated. In every such case, and for an empty store, one default record
     * is written, so record 1 exists afterwards.
     */
    public void loadFromStore(String rs) throws Exception {
        RecordStore store;
        DataInputStream dataStream = null;
        boolean corrupted = false;
        try {
            store = RecordStore.openRecordStore(rs, true);
        } catch (Exception e0) {
            RecordStore.deleteRecordStore(rs);
            store = RecordStore.openRecordStore(rs, true);
            corrupted = true;
        }
        if (store.getNumRecords() != 0) {
            byte[] data = store.getRecord(1);
            try {
                dataStream = new DataInputStream(new ByteArrayInputStream(data));
                savedLevel = dataStream.readInt();
                cameraY2 = dataStream.readInt();
                maxLevel = dataStream.readInt();
                if (savedLevel < 0 || maxLevel < 1) {
                    dataStream.close();
                    dataStream = null;
                    store.closeRecordStore();
                    RecordStore.deleteRecordStore(rs);
                    store = RecordStore.openRecordStore(rs, true);
                    corrupted = true;
                } else {
                    dataStream.close();
                    dataStream = null;
                }
            } catch (Exception e2) {
                store.closeRecordStore();
                RecordStore.deleteRecordStore(rs);
                store = RecordStore.openRecordStore(rs, true);
                corrupted = true;
            } finally {
                if (dataStream != null) {
                    dataStream.close();
                    dataStream = null;
                }
            }
        }
        // hasSave is set only when a valid record was read.
        if (store.getNumRecords() != 0 && !corrupted) {
            hasSave = true;
        } else {
            hasSave = false;
            maxLevel = 1;
            savedLevel = 0;
            cameraY2 = 0;
            byte[] defaultData = toRecordBytes();
            store.addRecord(defaultData, 0, defaultData.length);
        }
        store.closeRecordStore();
    }

    public void clearLevelList() {
        if (levelList != null) {
            while (levelList.size() > 0) {
                levelList.delete(0);
            }
        }
        levelList = null;
    }

    public void buildLevelList() {
        levelList = new List(GameMIDlet.getText(29), Choice.IMPLICIT);
        try {
            // One entry per unlocked level, up to six; maxLevel 3 lists text ids 20, 21 and 22.
            for (int i = 0; i < 6; i++) {
                if (maxLevel > i) {
                    List list = levelList;
                    list.append(GameMIDlet.getText(20 + i), null);
                }
            }
            levelList.addCommand(okCommand);
            levelList.addCommand(backCommand);
        } catch (Exception e0) {
        }
    }

    public void show() {
        Display display = Display.getDisplay(midlet);
        display.setCurrent(this);
    }

    public void showLevelList() {
        Display display = Display.getDisplay(midlet);
        display.setCurrent(levelList);
        levelList.setCommandListener(this);
    }

    public synchronized void commandAction(Command c, Displayable d) {
        // State 3 is the level list: okCommand sets the exit flags, and any other command starts
        // the selected level.
        if (state == 3) {
            List list = (List) Display.getDisplay(midlet).getCurrent();
            if (c == okCommand) {
                hasSwept = true;
                continueFlag = false;
            } else {
                startLevel(list.getSelectedIndex());
            }
        }
        super.commandAction(c, d);
    }

    public void onStart() {
    }

    public void createBuffer() {
        resetCache();
        int bufW = 200;
        int bufH = 220;
        // The buffer is rebuilt only when missing or of another size; the tile cache is reset
        // every time, so the next paintMap repaints in full.
        if (bufferImages == null || bufferImages[0].getWidth() != bufW || bufferImages[0].getHeight() != bufH) {
            bufferImages = new Image[1];
            bufferImages[0] = Image.createImage(bufW, bufH);
            bufferGraphics = bufferImages[0].getGraphics();
        }
    }

    public void resetCache() {
        cachedTileX = -1;
        cachedTileY = -1;
    }

    public void drawCell(int tileX, int tileY, byte gid) {
        if (tileX < cachedTileX || tileX >= cachedTileX + 10 || tileY < cachedTileY || tileY >= cachedTileY + 11) {
            return;
        }
        Graphics g = bufferGraphics;
        // Tile ids 100..102 are taken from the second image instead of the tile sheet
        if (gid == 100 || gid == 101 || gid == 102) {
            int dx = tileX % 10 * 20;
            int dy = tileY % 11 * 20;
            g.setClip(dx, dy, 20, 20);
            // The source is shifted so that the 20x20 clip exposes one cell of playerImage; gid
            // 100 reads from x = 344, 101 from 364, 102 from 384.
            g.drawImage(playerImage, dx - 324 - (gid - 100 + 1) * 20, dy, Graphics.LEFT | Graphics.TOP);
        } else {
            int dx = tileX % 10 * 20;
            int dy = tileY % 11 * 20;
            g.setClip(dx, dy, 20, 20);
            int offset = gid * 20;
            // Tile ids index the sheet row by row in 20-pixel cells; with a 100-pixel-wide sheet,
            // gid 7 gives offset 140, so column 40 and row 20.
            int srcX = dx - offset % tileImage.getWidth();
            int srcY = dy - offset / tileImage.getWidth() * 20;
            g.drawImage(tileImage, srcX, srcY, Graphics.LEFT | Graphics.TOP);
        }
    }

    public void setWrapX(boolean wrap) {
        vibrate = wrap;
    }

    public void setWrapY(boolean wrap) {
        soundOn = wrap;
    }

    public void paintMap(Graphics g, int x, int y, int width, int height, int scrollX, int scrollY) {
        // With vibrate set, the X scroll is clamped to the map; otherwise a negative scroll is
        // folded back into the map, e.g. -30 on a 10-tile map becomes 170.
        if (vibrate) {
            if (scrollX < 0) {
                scrollX = 0;
            } else if (scrollX >= mapWidth * 20 - width) {
                scrollX = mapWidth * 20 - width;
            }
        } else if (scrollX < 0) {
            scrollX = scrollX % (mapWidth * 20) + mapWidth * 20;
        }
        // Same rule for Y, driven by soundOn.
        if (soundOn) {
            if (scrollY < 0) {
                scrollY = 0;
            } else if (scrollY >= mapHeight * 20 - height) {
                scrollY = mapHeight * 20 - height;
            }
        } else if (scrollY < 0) {
            scrollY = scrollY % (mapHeight * 20) + mapHeight * 20;
        }
        int tileX = scrollX / 20;
        int tileY = scrollY / 20;
        int offsetX = scrollX % 20;
        int offsetY = scrollY % 20;
        int dx = tileX - cachedTileX;
        int dy = tileY - cachedTileY;
        // Redraw the whole wrap-around buffer on a large jump, otherwise only the newly exposed row/column
        if (cachedTileX == -1 && vibrate || dx > 1 || dx < -1 || dy > 1 || dy < -1) {
            Graphics bg = bufferGraphics;
            int alignedScrollX = scrollX - offsetX;
            int alignedScrollY = scrollY - offsetY;
            int bufOffsetX = alignedScrollX % bufferImages[0].getWidth();
            int bufOffsetY = alignedScrollY % bufferImages[0].getHeight();
            int useTileX = tileX % 10;
            int useTileY = tileY % 11;
            // The buffer is split where the view wraps: startX/startY cells fill up to the buffer
            // edge and useTileX/useTileY cells continue at its start.
            int startX = 10 - useTileX;
            int startY = 11 - useTileY;
            drawTiles(bg, bufOffsetX, bufOffsetY, tileX, tileY, startX, startY);
            drawTiles(bg, bufOffsetX, bufOffsetY - useTileY * 20, tileX, tileY + startY, startX, useTileY);
            drawTiles(bg, bufOffsetX - useTileX * 20, bufOffsetY, tileX + startX, tileY, useTileX, startY);
            drawTiles(bg, bufOffsetX - useTileX * 20, bufOffsetY - useTileY * 20, tileX + startX, tileY + startY, useTileX, useTileY);
        } else if (dx != 0 || dy != 0) {
            Graphics bg = bufferGraphics;
            int startX = 0;
            int startY = 0;
            int moveWristX = -1;
            int moveWristY = -1;
            // Scrolling left exposes view column 0 and shifts the buffer right; scrolling right
            // exposes column 9. Rows work the same way with 0 and 10.
            if (tileX < cachedTileX) {
                startX = 20;
                moveWristX = 0;
            } else if (tileX > cachedTileX) {
                startX = -20;
                moveWristX = 9;
            }
            if (tileY < cachedTileY) {
                startY = 20;
                moveWristY = 0;
            } else if (tileY > cachedTileY) {
                startY = -20;
                moveWristY = 10;
            }
            if (moveWristX != -1) {
                int useTileX = (tileX + moveWristX) % mapWidth;
                int alignedScrollX = scrollX - offsetX + moveWristX * 20;
                int alignedScrollY = scrollY - offsetY;
                int bufOffsetX = alignedScrollX % bufferImages[0].getWidth();
                int bufOffsetY = alignedScrollY % bufferImages[0].getHeight();
                int index = useTileX + tileY * mapWidth;
                int tilesToCopy = 11;
                int toPaint = 0;
                // Near the bottom edge, only the rows left in the map are read in sequence; after
                // the last of them, the index jumps back to row 0 of the same column.
                if (tileY + tilesToCopy > mapHeight) {
                    tilesToCopy = mapHeight - tileY;
                    toPaint = (tileY + 11) - mapHeight;
                }
                for (int i = 0; i < 11; i++) {
                    // When Y is not clamped, the index wraps over the whole tile array so the
                    // column continues from the top of the map.
                    if (!soundOn) {
                        index %= tiles.length;
                    }
                    int tile = tiles[index];
                    bg.setClip(bufOffsetX, bufOffsetY, 20, 20);
                    if (tile == 100 || tile == 101 || tile == 102) {
                        bg.drawImage(playerImage, bufOffsetX - 324 - (tile - 100 + 1) * 20, bufOffsetY, Graphics.LEFT | Graphics.TOP);
                    } else {
                        int offset = tile * 20;
                        int srcX = bufOffsetX - offset % tileImage.getWidth();
                        int srcY = bufOffsetY - offset / tileImage.getWidth() * 20;
                        bg.drawImage(tileImage, srcX, srcY, Graphics.LEFT | Graphics.TOP);
                    }
                    index += mapWidth;
                    bufOffsetY += 20;
                    if (bufOffsetY >= bufferImages[0].getHeight()) {
                        bufOffsetY = 0;
                    }
                    if (i == tilesToCopy - 1) {
                        index %= mapWidth;
                    }
                }
            }
            if (moveWristY != -1) {
                int useTileY = (tileY + moveWristY) % mapHeight;
                int alignedScrollX = scrollX - offsetX;
                int alignedScrollY = scrollY - offsetY + moveWristY * 20;
                int bufOffsetX = alignedScrollX % bufferImages[0].getWidth();
                int bufOffsetY = alignedScrollY % bufferImages[0].getHeight();
                int index = tileX + useTileY * mapWidth;
                int tilesToCopy = 10;
                int toPaint = 0;
                // Near the right edge, only the columns left in the map are read; after the last
                // of them, the index steps back one map row, to the start of the same row.
                if (tileX + tilesToCopy > mapWidth) {
                    tilesToCopy = mapWidth - tileX;
                    toPaint = (tileX + 10) - mapWidth;
                }
                for (int i = 0; i < 10; i++) {
                    if (!vibrate) {
                        index %= tiles.length;
                    }
                    int tile = tiles[index];
                    if (tile == 100 || tile == 101 || tile == 102) {
                        bg.setClip(bufOffsetX, bufOffsetY, 20, 20);
                        bg.drawImage(playerImage, bufOffsetX - 324 - (tile - 100 + 1) * 20, bufOffsetY, Graphics.LEFT | Graphics.TOP);
                    } else {
                        int offset = tile * 20;
                        bg.setClip(bufOffsetX, bufOffsetY, 20, 20);
                        int srcX = bufOffsetX - offset % tileImage.getWidth();
                        int srcY = bufOffsetY - offset / tileImage.getWidth() * 20;
                        bg.drawImage(tileImage, srcX, srcY, Graphics.LEFT | Graphics.TOP);
                    }
                    index++;
                    bufOffsetX += 20;
                    if (bufOffsetX >= bufferImages[0].getWidth()) {
                        bufOffsetX = 0;
                    }
                    if (i == tilesToCopy - 1) {
                        index -= mapWidth;
                    }
                }
            }
        }
        // The cache must be updated before the blit so the next frame measures its move from this
        // position.
        cachedTileX = tileX;
        cachedTileY = tileY;
        int alignedScrollX = scrollX - offsetX;
        int alignedScrollY = scrollY - offsetY;
        int bufOffsetX = alignedScrollX % bufferImages[0].getWidth();
        int bufOffsetY = alignedScrollY % bufferImages[0].getHeight();
        // The buffer is drawn four times, offset by its width and height, so the wrapped content
        // fills the whole view whatever the buffer offset.
        g.drawImage(bufferImages[0], x - offsetX - bufOffsetX, y - offsetY - bufOffsetY, Graphics.LEFT | Graphics.TOP);
        g.drawImage(bufferImages[0], x - offsetX - bufOffsetX, y - offsetY - bufOffsetY + bufferImages[0].getHeight(), Graphics.LEFT | Graphics.TOP);
        g.drawImage(bufferImages[0], x - offsetX - bufOffsetX + bufferImages[0].getWidth(), y - offsetY - bufOffsetY, Graphics.LEFT | Graphics.TOP);
        g.drawImage(bufferImages[0], x - offsetX - bufOffsetX + bufferImages[0].getWidth(), y - offsetY - bufOffsetY + bufferImages[0].getHeight(), Graphics.LEFT | Graphics.TOP);
    }

    private void drawTiles(Graphics g, int x, int y, int tileX, int tileY, int wrist, int lastTile) {
        int useWidth = wrist;
        int useHeight = lastTile;
        // A block that runs past the map edge is cut by one cell only, so the caller must keep the
        // overshoot at most one tile.
        if (tileX + useWidth > mapWidth) {
            useWidth--;
        }
        if (tileY + useHeight > mapHeight) {
            useHeight--;
        }
        int bufOffsetY = y;
        int index = tileX + tileY * mapWidth;
        for (int iY = 0; iY < useHeight; iY++) {
            int bufOffsetX = x;
            int localIndex = index;
            for (int iX = 0; iX < useWidth; iX++) {
                int tile = tiles[localIndex];
                if (tile == 100 || tile == 101 || tile == 102) {
                    g.setClip(bufOffsetX, bufOffsetY, 20, 20);
                    g.drawImage(playerImage, bufOffsetX - 324 - (tile - 100 + 1) * 20, bufOffsetY, Graphics.LEFT | Graphics.TOP);
                } else {
                    int offset = tile * 20;
                    g.setClip(bufOffsetX, bufOffsetY, 20, 20);
                    int srcX = bufOffsetX - offset % tileImage.getWidth();
                    int srcY = bufOffsetY - offset / tileImage.getWidth() * 20;
                    g.drawImage(tileImage, srcX, srcY, Graphics.LEFT | Graphics.TOP);
                }
                bufOffsetX += 20;
                localIndex++;
            }
            bufOffsetY += 20;
            index += mapWidth;
        }
    }

    public void hideNotify() {
        // Pauses only while in state 2 and not locked; hideNotify in other states has no effect
        // here.
        if (state == 2 && !isLocked()) {
            continueFlag = true;
            super.onPause();
            super.hideNotify();
        }
    }

    public void showNotify() {
        frameCounter2++;
        // The counter wraps at 12000 so it stays within a fixed range.
        if (frameCounter2 >= 12000) {
            frameCounter2 = 0;
        }
    }
}
