import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;

/**
 * Holds one loaded level: the tile layer plus parallel per-object arrays, where index i across
 * arrays of the same prefix describes one object. Counts are read from the level data before the
 * arrays are sized from them.
 */
public class BattleScene extends GameScreen
{
    /**
     * Pixel size of one tile. Level data stores positions and sizes in tiles, and load multiplies
     * them by this value; for example, tile column 3 becomes pixel 60.
     */
    private final int SIZE_TILE = 20;

    /**
     * Object type ids as they appear in the level data. Each id picks the record layout that load
     * reads, so changing a value breaks existing data.
     */
    private final int OBJECT_HEAD = 0;
    private final int OBJECT_TELE_IN = 1;
    private final int OBJECT_CHANGE_MAP = 2;
    private final int OBJECT_EQUIP = 3;
    private final int OBJECT_LIFT_V = 4;
    private final int OBJECT_MOVE_H = 5;
    private final int OBJECT_FALLING = 6;
    private final int OBJECT_POPUP = 7;
    private final int OBJECT_BREAKABLE = 8;
    private final int OBJECT_MOVING_FIRE = 9;
    private final int OBJECT_NOT_GRAVITY = 10;
    private final int OBJECT_RING = 11;
    private final int OBJECT_CANNON = 12;
    private final int OBJECT_ROLLER = 13;
    private final int OBJECT_SNAKE = 14;
    private final int OBJECT_ARROW = 15;
    private final int OBJECT_MINE = 16;
    private final int OBJECT_EGG = 17;
    private final int OBJECT_CRAB = 18;
    private final int OBJECT_CRASH_PLATFORM = 19;
    private final int OBJECT_BOSS = 20;

    private int layerLevelWidth;
    private int layerLevelHeight;
    private int levelStep = 0;
    private int liftX[];
    private int liftY[];
    private int liftRange[];
    private int liftWidth[];
    private int liftDirection[];
    private int liftTiles[];
    private int markerX[];
    private int markerY[];
    private int triggerWidth[];
    private int triggerHeight[];
    private int triggerX[];
    private int triggerY[];
    private int triggerId[];
    private int popupX[];
    private int popupY[];
    private int popupState[];
    private int popupWidth[];
    private int popupHeight[];
    private int popupBaseY[];
    private int popupTimer[];
    private int blockerX[];
    private int blockerY[];
    private int blockerBaseY[];
    private int blockerWidth[];
    private int blockerHeight[];
    private boolean blockerActive[];
    private boolean blockerActiveInitial[];
    private int blockerPathLength[];
    private int blockerPathX[][];
    private int blockerPathY[][];
    private int levelBonus;
    private int blockerDelay[];
    private int blockerPathIndex[];
    private int gateCol[];
    private int gateRow[];
    private int gateWidth[];
    private int gateTiles[][];
    private boolean gateSolid[];
    private int gateHeight[];
    private boolean gateSolidInitial[];
    private int gateSwitchId[];
    private int fallingCol[];
    private int fallingRow[];
    private int fallingLength[];
    private int fallingType[];
    private int fallingTiles[][];
    private int fallingOffsets[][];
    private int pickupX[];
    private int pickupY[];
    private int pickupWidth[];
    private int pickupHeight[];
    private int pickupType[];
    private int pickupValue[];
    private int cellX[];
    private int cellY[];
    private int cellType[];
    private int cellValue[];
    private int rodX[];
    private int rodY[];
    private int rodEndX[];
    private int rodEndY[];
    private int segmentCount[];
    private int rodLength[];
    private boolean crabAlive[];
    private int crabX[];
    private int crabY[];
    private int crabTimer[];
    private int crabDirection[];
    private boolean mirrored;
    private int bossCount;
    private int bossX[];
    private int bossY[];
    private int bossXFixed[];
    private int bossYFixed[];
    private int bossPower[];
    private int bossSpeed[];
    private int bossTimer[];
    private int bossMinX[];
    private int bossMinY[];
    private int bossSpanX[];
    private int bossSpanY[];
    private int bossDirection[];
    private int bossState[];
    private int bossHealth[];
    private int bossMaxHealth;
    private int mineCount;
    private int mineDirection[];
    private int minePathX[][];
    private int minePathY[][];
    private int mineVelocityX[];
    private int mineVelocityY[];
    private int mineTimer[];
    private int mineX[];
    private int mineY[];
    private int mineWidth[];
    private int mineHeight[];
    private int mineState[];
    private int mineKind[];
    private int rollerBounds[];
    private int rollerX[];
    private int rollerDirection[];
    private int rollerY[];
    private int rollerPathLength[];
    private int rollerPathX[][];
    private int rollerPathY[][];
    private int rollerPathIndex[];
    private int rollerStep[];
    private int snakeX[];
    private int snakeXFixed[];
    private int snakeY[];
    private int snakeMinX[];
    private int snakeGroundY[];
    private int snakeRange[];
    private int snakeLength[];
    private int snakeDirection[];
    private int snakeTimer[];
    private int snakeState[];
    private int snakeFrame[];
    private int snakeVelocity[];
    private int snakeCounter[];
    private int arrowBounds[];
    private int arrowX[];
    private int arrowDirection[];
    private int arrowPathIndex[];
    private int arrowY[];
    private int arrowPathLength[];
    private int arrowPathX[][];
    private int arrowPathY[][];
    private int arrowSpeed[];
    private int cannonCount;
    private int cannonX[];
    private int cannonY[];
    private int cannonState[];
    private int cannonYFixed[];
    private int cannonSpeed[];
    private int cannonDelay[];
    private int cannonTimer[];
    private int cannonReloadTime;
    private int cannonNextFire[];
    private int cannonStartTime;
    private int cannonRange[];
    private int pathwayCount;
    private int pathwayPos[];
    private int pathwayDelay[];
    private int pathwayLen[];
    private int pathwayXs[][];
    private int pathwayYs[][];
    private int pathwayTarget[];
    private int pathwayWait[];
    private int pathwayTimer[];
    private int levelTime;
    private int hazardX[];
    private int hazardY[];
    private int hazardId[];
    int cols;
    int rows;
    int tilesX;
    int liftCount;
    int blockerCount;
    int fallingCount;
    int popupCount;
    int gateCount;
    int rodCount;
    int cellCount;
    int pickupCount;
    int rollerCount;
    int snakeCount;
    int arrowCount;
    int crabCount;
    int startDelay;
    int popupPeriod;
    private byte tiles[];

    /**
     * Colour models 0 to 3 set a fixed RGB colour. Any other value leaves the current colour of g
     * unchanged.
     */
    private void applyColor(Graphics g, int colorModel) {
        switch(colorModel) {
            case 0:
                g.setColor(100,185,225);
                break;
            case 1:
                g.setColor(255,255,255);
                break;
            case 2:
                g.setColor(0,0,0);
                break;
            case 3:
                g.setColor(255,255,0);
                break;
        }
    }
    /**
     * The position is the top-left corner of the text, because the anchor is TOP | LEFT.
     */
    private void drawText(Graphics g, String s, int x, int y, int colorModel)
    {
        applyColor(g,colorModel);
        g.drawString(s,x,y,Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Drops every per-object array so the previous level's arrays can be collected before
     * allocateArrays creates the new ones. It does not touch tiles or the count fields.
     */
    public void clearArrays() {
        markerX = null;
        markerY = null;
        triggerX = null;
        triggerY = null;
        triggerWidth = null;
        triggerHeight = null;
        triggerId = null;
        hazardX = null;
        hazardY = null;
        hazardId = null;
        liftX = null;
        liftY = null;
        liftWidth = null;
        liftTiles = null;
        liftRange = null;
        liftDirection = null;
        blockerX = null;
        blockerY = null;
        blockerWidth = null;
        blockerHeight = null;
        blockerBaseY = null;
        blockerActiveInitial = null;
        blockerActive = null;
        blockerPathX = null;
        blockerPathY = null;
        blockerPathLength = null;
        blockerDelay = null;
        blockerPathIndex = null;
        fallingCol = null;
        fallingRow = null;
        fallingLength = null;
        fallingType = null;
        fallingTiles = null;
        fallingOffsets = null;
        gateWidth = null;
        gateHeight = null;
        gateCol = null;
        gateRow = null;
        gateSolid = null;
        gateSolidInitial = null;
        gateSwitchId = null;
        gateTiles = null;
        crabX = null;
        crabY = null;
        crabTimer = null;
        crabAlive = null;
        crabDirection = null;
        pickupX = null;
        pickupY = null;
        pickupWidth = null;
        pickupHeight = null;
        pickupType = null;
        pickupValue = null;
        cellX = null;
        cellY = null;
        cellType = null;
        cellValue = null;
        pathwayPos = null;
        pathwayWait = null;
        pathwayTimer = null;
        pathwayXs = null;
        pathwayYs = null;
        pathwayLen = null;
        pathwayTarget = null;
        pathwayDelay = null;
        popupX = null;
        popupY = null;
        popupWidth = null;
        popupHeight = null;
        popupState = null;
        popupBaseY = null;
        popupTimer = null;
        rodX = null;
        rodY = null;
        rodEndX = null;
        rodEndY = null;
        segmentCount = null;
        rodLength = null;
        cannonX = null;
        cannonY = null;
        cannonState = null;
        cannonYFixed = null;
        cannonSpeed = null;
        cannonDelay = null;
        cannonTimer = null;
        cannonRange = null;
        cannonNextFire = null;
        cannonState = null;
        rollerX = null;
        rollerY = null;
        rollerDirection = null;
        rollerPathX = null;
        rollerPathY = null;
        rollerPathLength = null;
        rollerPathIndex = null;
        rollerStep = null;
        rollerBounds = null;
        arrowX = null;
        arrowY = null;
        arrowDirection = null;
        arrowPathX = null;
        arrowPathY = null;
        arrowPathLength = null;
        arrowSpeed = null;
        arrowPathIndex = null;
        arrowBounds = null;
        mineX = null;
        mineY = null;
        mineWidth = null;
        mineHeight = null;
        minePathX = null;
        minePathY = null;
        mineDirection = null;
        mineVelocityX = null;
        mineVelocityY = null;
        mineTimer = null;
        mineState = null;
        mineKind = null;
        snakeXFixed = null;
        snakeX = null;
        snakeY = null;
        snakeRange = null;
        snakeLength = null;
        snakeMinX = null;
        snakeGroundY = null;
        snakeDirection = null;
        snakeTimer = null;
        snakeState = null;
        snakeFrame = null;
        snakeCounter = null;
        bossX = null;
        bossY = null;
        bossXFixed = null;
        bossYFixed = null;
        bossPower = null;
        bossSpeed = null;
        bossTimer = null;
        bossMinX = null;
        bossMinY = null;
        bossSpanX = null;
        bossSpanY = null;
        bossDirection = null;
        bossState = null;
        bossHealth = null;
    }

    /**
     * The count fields must already hold the values read for the new level. Every array is sized
     * from them, so a negative count throws NegativeArraySizeException here. Jagged path and tile
     * arrays get only their outer dimension; load fills in the inner ones per object.
     */
    public void allocateArrays()
    {
        markerX = new int[cols];
        markerY = new int[cols];
        triggerX = new int[rows];
        triggerY = new int[rows];
        triggerWidth = new int[rows];
        triggerHeight = new int[rows];
        triggerId = new int[rows];
        hazardX = new int[tilesX];
        hazardY = new int[tilesX];
        hazardId = new int[tilesX];
        liftX = new int[liftCount];
        liftY = new int[liftCount];
        liftWidth = new int[liftCount];
        liftTiles = new int[liftCount];
        liftRange = new int[liftCount];
        liftDirection = new int[liftCount];
        blockerX = new int[blockerCount];
        blockerY = new int[blockerCount];
        blockerWidth = new int[blockerCount];
        blockerHeight = new int[blockerCount];
        blockerBaseY = new int[blockerCount];
        blockerActiveInitial = new boolean[blockerCount];
        blockerActive = new boolean[blockerCount];
        blockerPathX = new int[blockerCount][];
        blockerPathY = new int[blockerCount][];
        blockerPathLength = new int[blockerCount];
        blockerDelay = new int[blockerCount];
        blockerPathIndex = new int[blockerCount];
        fallingCol = new int[fallingCount];
        fallingRow = new int[fallingCount];
        fallingLength = new int[fallingCount];
        fallingType = new int[fallingCount];
        fallingTiles = new int[fallingCount][];
        fallingOffsets = new int[fallingCount][];
        popupX = new int[popupCount];
        popupY = new int[popupCount];
        popupState = new int[popupCount];
        popupWidth = new int[popupCount];
        popupHeight = new int[popupCount];
        popupBaseY = new int[popupCount];
        popupTimer = new int[popupCount];
        gateWidth = new int[gateCount];
        gateHeight = new int[gateCount];
        gateCol = new int[gateCount];
        gateRow = new int[gateCount];
        gateSolid = new boolean[gateCount];
        gateSolidInitial = new boolean[gateCount];
        gateSwitchId = new int[gateCount];
        gateTiles = new int[gateCount][];
        pickupX = new int[pickupCount];
        pickupY = new int[pickupCount];
        pickupWidth = new int[pickupCount];
        pickupHeight = new int[pickupCount];
        pickupType = new int[pickupCount];
        pickupValue = new int[pickupCount];
        cellX = new int[cellCount];
        cellY = new int[cellCount];
        cellType = new int[cellCount];
        cellValue = new int[cellCount];
        rodX = new int[rodCount];
        rodY = new int[rodCount];
        rodEndX = new int[rodCount];
        rodEndY = new int[rodCount];
        segmentCount = new int[rodCount];
        rodLength = new int[rodCount];
        // Two slots per pathway: x at 2*i and y at 2*i+1.
        pathwayPos = new int[pathwayCount * 2];
        pathwayWait = new int[pathwayCount];
        pathwayTimer = new int[pathwayCount];
        pathwayXs = new int[pathwayCount][];
        pathwayYs = new int[pathwayCount][];
        pathwayLen = new int[pathwayCount];
        pathwayTarget = new int[pathwayCount];
        pathwayDelay = new int[pathwayCount];
        cannonX = new int[cannonCount];
        cannonY = new int[cannonCount];
        cannonState = new int[cannonCount];
        cannonYFixed = new int[cannonCount];
        cannonSpeed = new int[cannonCount];
        cannonDelay = new int[cannonCount];
        cannonTimer = new int[cannonCount];
        cannonRange = new int[cannonCount];
        cannonNextFire = new int[cannonCount];
        cannonState = new int[cannonCount];
        arrowX = new int[arrowCount];
        arrowY = new int[arrowCount];
        arrowDirection = new int[arrowCount];
        arrowPathX = new int[arrowCount][];
        arrowPathY = new int[arrowCount][];
        arrowPathLength = new int[arrowCount];
        arrowSpeed = new int[arrowCount];
        arrowPathIndex = new int[arrowCount];
        // Four slots per arrow.
        arrowBounds = new int[arrowCount * 4];
        rollerX = new int[rollerCount];
        rollerY = new int[rollerCount];
        rollerDirection = new int[rollerCount];
        rollerPathX = new int[rollerCount][];
        rollerPathY = new int[rollerCount][];
        rollerPathLength = new int[rollerCount];
        rollerPathIndex = new int[rollerCount];
        rollerStep = new int[rollerCount];
        // Four slots per roller.
        rollerBounds = new int[rollerCount * 4];
        crabX = new int[crabCount];
        crabY = new int[crabCount];
        crabTimer = new int[crabCount];
        crabAlive = new boolean[crabCount];
        crabDirection = new int[crabCount];
        mineX = new int[mineCount];
        mineY = new int[mineCount];
        mineWidth = new int[mineCount];
        mineHeight = new int[mineCount];
        minePathX = new int[mineCount][];
        minePathY = new int[mineCount][];
        mineDirection = new int[mineCount];
        mineVelocityX = new int[mineCount];
        mineVelocityY = new int[mineCount];
        mineTimer = new int[mineCount];
        mineState = new int[mineCount];
        mineKind = new int[mineCount];
        snakeXFixed = new int[snakeCount];
        snakeX = new int[snakeCount];
        snakeY = new int[snakeCount];
        snakeRange = new int[snakeCount];
        snakeLength = new int[snakeCount];
        snakeMinX = new int[snakeCount];
        snakeGroundY = new int[snakeCount];
        snakeDirection = new int[snakeCount];
        snakeTimer = new int[snakeCount];
        snakeState = new int[snakeCount];
        snakeFrame = new int[snakeCount];
        snakeVelocity = new int[snakeCount];
        snakeCounter = new int[snakeCount];
        bossX = new int[bossCount];
        bossY = new int[bossCount];
        bossXFixed = new int[bossCount];
        bossYFixed = new int[bossCount];
        bossPower = new int[bossCount];
        bossSpeed = new int[bossCount];
        bossTimer = new int[bossCount];
        bossMinX = new int[bossCount];
        bossMinY = new int[bossCount];
        bossSpanX = new int[bossCount];
        bossSpanY = new int[bossCount];
        bossDirection = new int[bossCount];
        bossState = new int[bossCount];
        bossHealth = new int[bossCount];
    }

    /**
     * Reads the level curLevelID from the stream. The layout is: one byte, a table of 4-byte
     * offsets, the tile layer, 19 count bytes, then object records. Any exception, including the
     * IllegalArgumentException for an unknown type, is absorbed by the catch at the end. Loading
     * then stops with whatever was filled in so far.
     */
    public void load(DataInputStream dataInputStream,int curLevelID)
    {
        try
        {
            // The first byte of the stream comes before the offset table.
            levelStep = dataInputStream.readByte();
            // skip the level offset table, then jump to this level's data
            dataInputStream.skip(curLevelID*4);
            // skip moves forward from the current position, so this offset counts from the byte
            // after this int, not from the start of the stream.
            int offset = dataInputStream.readInt();
            dataInputStream.skip(offset);
            layerLevelWidth = dataInputStream.readShort();
            layerLevelHeight = dataInputStream.readShort();
            tiles = null;
            // One byte per tile, width * height in total. For example, a 50 x 12 layer reads 600
            // bytes.
            tiles = new byte[layerLevelWidth * layerLevelHeight];
            for(int i = 0; i < layerLevelWidth * layerLevelHeight; i ++)
                tiles[i] = dataInputStream.readByte();

            // All counts are signed bytes, so they range from -128 to 127. Only 0 and up can size
            // an array.
            cols = dataInputStream.readByte();
            rows = dataInputStream.readByte();
            tilesX = dataInputStream.readByte();
            liftCount = dataInputStream.readByte();
            blockerCount = dataInputStream.readByte();
            fallingCount = dataInputStream.readByte();
            popupCount = dataInputStream.readByte();
            gateCount = dataInputStream.readByte();
            rodCount = dataInputStream.readByte();
            cellCount = dataInputStream.readByte();
            pickupCount = dataInputStream.readByte();
            cannonCount = dataInputStream.readByte();
            rollerCount = dataInputStream.readByte();
            snakeCount = dataInputStream.readByte();
            arrowCount = dataInputStream.readByte();
            // mines and eggs share the same arrays
            mineCount = dataInputStream.readByte();
            // Mine and egg records both fill the mine arrays, so their two counts are summed.
            mineCount += dataInputStream.readByte();
            crabCount = dataInputStream.readByte();
            pathwayCount = dataInputStream.readByte();
            bossCount = dataInputStream.readByte();

            int markerIndex = 0;
            int triggerIndex = 0;
            int hazardIndex = 0;
            int liftIndex = 0;
            int blockerIndex = 0;
            int fallingIndex = 0;
            int popupIndex = 0;
            int gateIndex = 0;
            int rodIndex = 0;
            int cellIndex = 0;
            int pickupIndex = 0;
            int cannonIndex = 0;
            int rollerIndex = 0;
            int snakeIndex = 0;
            int arrowIndex = 0;
            int mineIndex = 0;
            int crabIndex = 0;
            int pathwayIndex = 0;
            int bossIndex = 0;

            // Counts must be read before this point, because allocateArrays sizes everything from
            // them.
            clearArrays();
            allocateArrays();
            // Every record starts with a short giving its length and a type byte. The length sizes
            // sceneObjectsProp[obj], whose slot 0 stores the type.
            short sceneObjectCount = dataInputStream.readShort();
            int sceneObjectsProp[][] = new int[sceneObjectCount][];
            for(int obj = 0; obj < sceneObjectCount; obj++)
            {
                sceneObjectsProp[obj] = new int[dataInputStream.readShort()];
                int cIdx = 0;
                byte objId = dataInputStream.readByte();
                sceneObjectsProp[obj][cIdx++] = objId;
                switch(objId)
                {
                    // The header sets popupPeriod and cannonStartTime. Popup and cannon records
                    // read those fields, so the header must come before them in the data, or those
                    // records see the values from the previous level.
                    case OBJECT_HEAD:
                    {
                        levelTime = dataInputStream.readShort();
                        popupPeriod = dataInputStream.readShort();
                        startDelay = dataInputStream.readShort();
                        cannonReloadTime = dataInputStream.readShort();
                        cannonStartTime = dataInputStream.readShort();
                        // 0 and 1 are fixed, any other value picks at random
                        byte mirrorMode = dataInputStream.readByte();
                        if(mirrorMode == 0){
                            mirrored = false;
                        }
                        else if(mirrorMode == 1){
                            mirrored = true;
                        }
                        else{
                            mirrored = randomNonNegative(2) == 0;
                        }
                        levelBonus = dataInputStream.readShort();
                        break;
                    }
                    case OBJECT_TELE_IN:
                        markerX[markerIndex] = dataInputStream.readByte() * SIZE_TILE;
                        markerY[markerIndex] = dataInputStream.readByte() * SIZE_TILE;
                        markerIndex++;
                        break;
                    case OBJECT_CHANGE_MAP:
                        triggerX[triggerIndex] = dataInputStream.readByte() * SIZE_TILE;
                        triggerY[triggerIndex] = dataInputStream.readByte() * SIZE_TILE;
                        triggerWidth[triggerIndex] = dataInputStream.readByte() * SIZE_TILE;
                        triggerHeight[triggerIndex] = dataInputStream.readByte() * SIZE_TILE;
                        triggerId[triggerIndex] = dataInputStream.readByte();
                        triggerIndex++;
                        break;
                    case OBJECT_EQUIP:
                        hazardX[hazardIndex] = dataInputStream.readByte() * SIZE_TILE;
                        hazardY[hazardIndex] = dataInputStream.readByte() * SIZE_TILE;
                        hazardId[hazardIndex] = dataInputStream.readShort();
                        hazardIndex++;
                        break;
                    case OBJECT_LIFT_V:
                    {
                        // Each platform is inset 3 pixels from both tile edges. For example,
                        // column 2 with a 3-tile width gives x = 43 and width 54; adding half the
                        // width moves x to the centre, 70.
                        int spaceBetweenPlatform = 3;
                        liftX[liftIndex] = dataInputStream.readByte() * SIZE_TILE + spaceBetweenPlatform;
                        liftY[liftIndex] = dataInputStream.readByte() * SIZE_TILE;
                        liftWidth[liftIndex] = dataInputStream.readByte() * SIZE_TILE - spaceBetweenPlatform * 2;
                        liftX[liftIndex] += liftWidth[liftIndex] / 2;
                        liftTiles[liftIndex] = dataInputStream.readByte();
                        liftRange[liftIndex] = liftTiles[liftIndex] * SIZE_TILE;
                        // Gives 0 or 1 for a non-negative byte. A negative byte gives -1, because
                        // Java's % keeps the sign.
                        liftDirection[liftIndex] = dataInputStream.readByte() % 2;
                        liftIndex++;
                        break;
                    }
                    case OBJECT_MOVE_H:
                        blockerWidth[blockerIndex] = SIZE_TILE * dataInputStream.readByte();
                        blockerHeight[blockerIndex] = 20;
                        // A stored 0 means active. The initial value is kept separately so the
                        // blocker can return to it later.
                        blockerActive[blockerIndex] = dataInputStream.readByte() == 0;
                        blockerActiveInitial[blockerIndex] = blockerActive[blockerIndex];
                        // The path needs at least one point: the start position is taken from
                        // point 0, and an empty path throws on that read.
                        blockerPathLength[blockerIndex] = dataInputStream.readByte();
                        blockerPathX[blockerIndex] = new int[blockerPathLength[blockerIndex]];
                        blockerPathY[blockerIndex] = new int[blockerPathLength[blockerIndex]];
                        for(int p = 0; p < blockerPathLength[blockerIndex]; p++)
                        {
                            blockerPathX[blockerIndex][p] = SIZE_TILE * dataInputStream.readByte();
                            blockerPathY[blockerIndex][p] = SIZE_TILE * dataInputStream.readByte();
                        }
                        blockerX[blockerIndex] = blockerPathX[blockerIndex][0];
                        blockerY[blockerIndex] = blockerPathY[blockerIndex][0];
                        blockerBaseY[blockerIndex] = blockerY[blockerIndex];
                        blockerDelay[blockerIndex] = dataInputStream.readShort();
                        blockerPathIndex[blockerIndex] = 0;
                        blockerIndex++;
                        break;
                    case OBJECT_FALLING:
                    {
                        fallingCol[fallingIndex] = dataInputStream.readByte();
                        fallingRow[fallingIndex] = dataInputStream.readByte();
                        // Only the length is read here. The tile array is allocated with that
                        // length but is not filled from the data.
                        byte length = dataInputStream.readByte();
                        fallingLength[fallingIndex] = length;
                        fallingType[fallingIndex] = dataInputStream.readByte();
                        fallingTiles[fallingIndex] = new int[length];
                        fallingIndex++;
                        break;
                    }
                    case OBJECT_POPUP:
                    {
                        popupX[popupIndex] = dataInputStream.readByte() * SIZE_TILE;
                        popupY[popupIndex] = dataInputStream.readByte() * SIZE_TILE;
                        popupWidth[popupIndex] = dataInputStream.readByte() * SIZE_TILE;
                        popupHeight[popupIndex] = dataInputStream.readByte() * SIZE_TILE;
                        popupBaseY[popupIndex] = popupY[popupIndex];
                        // For example, with popupPeriod 100, phase 1 starts the timer at 0 and
                        // phase 0 starts it at 50. Any other phase gives values outside that
                        // range; phase 2 gives -50.
                        byte phase = dataInputStream.readByte();
                        // phase 1 starts at 0, phase 0 starts half a period in
                        popupTimer[popupIndex] = popupPeriod * (1 - phase) / 2;
                        // Called only after the position, base y and timer are set, because
                        // resetPopup runs with those values in place.
                        resetPopup(popupIndex);
                        popupIndex++;
                        break;
                    }
                    case OBJECT_BREAKABLE:
                        gateCol[gateIndex] = dataInputStream.readByte();
                        gateRow[gateIndex] = dataInputStream.readByte();
                        gateWidth[gateIndex] = dataInputStream.readByte();
                        gateHeight[gateIndex] = dataInputStream.readByte();
                        // A stored 0 means solid; as with blockers, the initial state is copied.
                        gateSolid[gateIndex] = dataInputStream.readByte() == 0;
                        gateSolidInitial[gateIndex] = gateSolid[gateIndex];
                        gateSwitchId[gateIndex] = dataInputStream.readShort();
                        // One slot per covered tile, width * height. This array is not filled from
                        // the data.
                        gateTiles[gateIndex] = new int[gateWidth[gateIndex] * gateHeight[gateIndex]];
                        gateIndex++;
                        break;
                    case OBJECT_MOVING_FIRE:
                        // The ends are offset by 10 pixels in x and 3 in y from the tile corner.
                        rodX[rodIndex] = dataInputStream.readByte() * SIZE_TILE + 10;
                        rodY[rodIndex] = dataInputStream.readByte() * SIZE_TILE + 3;
                        rodEndX[rodIndex] = dataInputStream.readByte() * SIZE_TILE + 10;
                        rodEndY[rodIndex] = dataInputStream.readByte() * SIZE_TILE + 3;
                        // Only the horizontal distance counts. For example, columns 1 and 5 give x
                        // values 30 and 110, a length of 80 and 4 segments; integer division drops
                        // any part-tile.
                        rodLength[rodIndex] = abs(rodX[rodIndex] - rodEndX[rodIndex]);
                        segmentCount[rodIndex] = rodLength[rodIndex] / SIZE_TILE;
                        rodIndex++;
                        break;
                    case OBJECT_NOT_GRAVITY:
                        cellX[cellIndex] = dataInputStream.readByte() * SIZE_TILE;
                        cellY[cellIndex] = dataInputStream.readByte() * SIZE_TILE;
                        cellValue[cellIndex] = dataInputStream.readShort();
                        cellType[cellIndex] = dataInputStream.readByte();
                        cellIndex++;
                        break;
                    case OBJECT_RING:
                        pickupX[pickupIndex] = dataInputStream.readByte() * SIZE_TILE;
                        pickupY[pickupIndex] = dataInputStream.readByte() * SIZE_TILE;
                        pickupWidth[pickupIndex] = dataInputStream.readByte() * SIZE_TILE;
                        pickupHeight[pickupIndex] = dataInputStream.readByte() * SIZE_TILE;
                        pickupValue[pickupIndex] = dataInputStream.readShort();
                        pickupType[pickupIndex] = dataInputStream.readByte();
                        pickupIndex++;
                        break;
                    case OBJECT_CANNON:
                        cannonX[cannonIndex] = dataInputStream.readByte() * SIZE_TILE;
                        cannonY[cannonIndex] = dataInputStream.readByte() * SIZE_TILE;
                        // fixed point, 7 fraction bits
                        cannonYFixed[cannonIndex] = cannonY[cannonIndex] << 7;
                        cannonSpeed[cannonIndex] = dataInputStream.readByte();
                        // Maps the stored byte to a speed: 1 gives 32, and 0 gives 64/3 = 21
                        // because of integer division.
                        cannonSpeed[cannonIndex] = (cannonSpeed[cannonIndex] + 2) * 32 / 3;
                        cannonDelay[cannonIndex] = dataInputStream.readShort();
                        cannonRange[cannonIndex] = dataInputStream.readShort();
                        cannonTimer[cannonIndex] = 0;
                        // The first shot is due at the header's cannonStartTime plus this cannon's
                        // range value.
                        cannonNextFire[cannonIndex] = cannonStartTime + cannonRange[cannonIndex];
                        cannonState[cannonIndex] = 0;
                        cannonIndex++;
                        break;
                    case OBJECT_ROLLER:
                    {
                        byte length = dataInputStream.readByte();
                        rollerPathLength[rollerIndex] = length;
                        rollerPathX[rollerIndex] = new int[rollerPathLength[rollerIndex]];
                        rollerPathY[rollerIndex] = new int[rollerPathLength[rollerIndex]];
                        for(int p = 0; p < rollerPathLength[rollerIndex]; p++)
                        {
                            rollerPathX[rollerIndex][p] = SIZE_TILE * dataInputStream.readByte();
                            rollerPathY[rollerIndex][p] = SIZE_TILE * dataInputStream.readByte();
                        }
                        rollerX[rollerIndex] = rollerPathX[rollerIndex][0];
                        rollerY[rollerIndex] = rollerPathY[rollerIndex][0];
                        rollerDirection[rollerIndex] = 1;
                        rollerStep[rollerIndex] = 1;
                        rollerPathIndex[rollerIndex] = 0;
                        rollerIndex++;
                        break;
                    }
                    case OBJECT_SNAKE:
                    {
                        // The sentinels are replaced by the smallest and largest point x, so at
                        // least one point is needed. With none, the range would be computed from
                        // the sentinels.
                        int left = 100000;
                        int right = -100000;
                        int top = 0;
                        int horizon = 0;
                        int bottom = 0;
                        int pointCount = dataInputStream.readByte();
                        sceneObjectsProp[obj][cIdx++] = pointCount;
                        for(; pointCount > 0; pointCount--)
                        {
                            int tx = dataInputStream.readByte() * SIZE_TILE;
                            // Only the last point's y survives the loop and becomes the ground
                            // line.
                            horizon = dataInputStream.readByte() * SIZE_TILE;
                            if(tx < left)
                                left = tx;
                            if(tx > right)
                                right = tx;
                        }
                        // Widens right by one tile so the range covers the rightmost tile. For
                        // example, points at columns 2 and 5 give left 40, right 120 and range 80.
                        right += SIZE_TILE;
                        int leftSide = left;
                        int w = right - left;
                        snakeX[snakeIndex] = dataInputStream.readByte() * SIZE_TILE;
                        // fixed point, 7 fraction bits
                        snakeXFixed[snakeIndex] = snakeX[snakeIndex] << 7;
                        snakeY[snakeIndex] = dataInputStream.readByte() * SIZE_TILE;
                        snakeMinX[snakeIndex] = leftSide;
                        snakeGroundY[snakeIndex] = horizon;
                        snakeRange[snakeIndex] = w;
                        snakeLength[snakeIndex] = 30;
                        byte snakeMode = dataInputStream.readByte();
                        snakeDirection[snakeIndex] = 1;
                        // Mode 0 starts the timer at 1000; any other mode uses -1.
                        if(snakeMode == 0){
                            snakeTimer[snakeIndex] = 1000;
                        }
                        else{
                            snakeTimer[snakeIndex] = -1;
                        }
                        // Snakes, mines and eggs all start in state 2.
                        snakeState[snakeIndex] = 2;
                        snakeIndex++;
                        break;
                    }
                    case OBJECT_ARROW:
                    {
                        byte length = dataInputStream.readByte();
                        arrowPathLength[arrowIndex] = length;
                        arrowPathX[arrowIndex] = new int[arrowPathLength[arrowIndex]];
                        arrowPathY[arrowIndex] = new int[arrowPathLength[arrowIndex]];
                        for(int p = 0; p < arrowPathLength[arrowIndex]; p++)
                        {
                            arrowPathX[arrowIndex][p] = SIZE_TILE * dataInputStream.readByte();
                            arrowPathY[arrowIndex][p] = SIZE_TILE * dataInputStream.readByte();
                        }
                        arrowX[arrowIndex] = arrowPathX[arrowIndex][0];
                        arrowY[arrowIndex] = arrowPathY[arrowIndex][0];
                        arrowDirection[arrowIndex] = 1;
                        arrowSpeed[arrowIndex] = dataInputStream.readByte();
                        // Shifts the speed up by 10 bits; for example, a stored 3 becomes 3072.
                        arrowSpeed[arrowIndex] = arrowSpeed[arrowIndex] << 10;
                        arrowIndex++;
                        break;
                    }
                    case OBJECT_MINE:
                        mineX[mineIndex] = SIZE_TILE * dataInputStream.readByte();
                        mineY[mineIndex] = SIZE_TILE * dataInputStream.readByte();
                        mineWidth[mineIndex] = SIZE_TILE * dataInputStream.readByte();
                        mineHeight[mineIndex] = SIZE_TILE * dataInputStream.readByte();
                        mineDirection[mineIndex] = 1;
                        // Kind -1 marks a mine and kind 0 an egg; this is the only difference
                        // between the two records.
                        mineKind[mineIndex] = -1;
                        mineState[mineIndex] = 2;
                        mineIndex++;
                        break;
                    case OBJECT_EGG:
                        mineX[mineIndex] = SIZE_TILE * dataInputStream.readByte();
                        mineY[mineIndex] = SIZE_TILE * dataInputStream.readByte();
                        mineWidth[mineIndex] = SIZE_TILE * dataInputStream.readByte();
                        mineHeight[mineIndex] = SIZE_TILE * dataInputStream.readByte();
                        mineDirection[mineIndex] = 1;
                        mineKind[mineIndex] = 0;
                        mineState[mineIndex] = 2;
                        mineIndex++;
                        break;
                    case OBJECT_CRAB:
                        crabDirection[crabIndex] = 1;
                        // The net effect of +10 - 11 is one pixel left of the tile edge; for
                        // example, column 4 gives 79.
                        crabX[crabIndex] = dataInputStream.readByte() * SIZE_TILE + 10 - 11;
                        crabY[crabIndex] = dataInputStream.readByte() * SIZE_TILE + 4;
                        crabTimer[crabIndex] = 0;
                        crabAlive[crabIndex] = true;
                        crabIndex++;
                        break;
                    case OBJECT_CRASH_PLATFORM:
                        pathwayLen[pathwayIndex] = dataInputStream.readByte();
                        pathwayXs[pathwayIndex] = new int[pathwayLen[pathwayIndex]];
                        pathwayYs[pathwayIndex] = new int[pathwayLen[pathwayIndex]];
                        for(int p = 0; p < pathwayLen[pathwayIndex]; p++)
                        {
                            pathwayXs[pathwayIndex][p] = SIZE_TILE * dataInputStream.readByte();
                            pathwayYs[pathwayIndex][p] = SIZE_TILE * dataInputStream.readByte();
                        }
                        // x and y are stored side by side
                        pathwayPos[pathwayIndex << 1] = pathwayXs[pathwayIndex][0];
                        pathwayPos[(pathwayIndex << 1) + 1] = pathwayYs[pathwayIndex][0];
                        pathwayDelay[pathwayIndex] = dataInputStream.readShort();
                        pathwayTarget[pathwayIndex] = -1;
                        pathwayWait[pathwayIndex] = dataInputStream.readShort();
                        pathwayTimer[pathwayIndex] = 0;
                        pathwayIndex++;
                        break;
                    case OBJECT_BOSS:
                        // Every boss record writes slot 0, so a later record overwrites an earlier
                        // one. This needs bossCount of at least 1, or the write throws.
                        bossMinX[0] = dataInputStream.readByte() * SIZE_TILE + 10;
                        bossMinY[0] = dataInputStream.readByte() * SIZE_TILE;
                        // For example, a stored 10 gives 200 - 20, and after the further
                        // subtraction of 40 below the span is 140.
                        bossSpanX[0] = dataInputStream.readByte() * SIZE_TILE - 20;
                        bossSpanY[0] = dataInputStream.readByte() * SIZE_TILE;
                        bossSpanX[0] -= 40;
                        bossMinY[0] -= 29;
                        bossSpanY[0] -= 20;
                        bossSpeed[0] = dataInputStream.readShort();
                        bossPower[0] = dataInputStream.readShort();
                        bossMaxHealth = dataInputStream.readShort();
                        bossHealth[0] = bossMaxHealth;
                        bossDirection[0] = 1;
                        bossState[0] = -1;
                        // The boss starts at the far corner of its area; with min x 50 and span
                        // 140 it starts at x 190. The fixed copies use 7 fraction bits, like the
                        // snake and cannon values.
                        bossX[0] = bossMinX[0] + bossSpanX[0];
                        bossXFixed[0] = bossX[0] << 7;
                        bossY[0] = bossMinY[0] + bossSpanY[0];
                        bossYFixed[0] = bossY[0] << 7;
                        break;
                    default:
                        // Unknown types end the load here through the catch below; any records
                        // after it are not read.
                        throw new IllegalArgumentException("objectType == " + objId + " not supported");
                }
            }
        }
        catch(Exception exception) { }
    }
}
