/*
 * Runs the game screen of a tile-based platformer on a 176x182 MIDP view: it loads a level from
 * /level.bin, steps the hero, enemies and moving objects in fixed 70 ms ticks, and paints the map
 * through a wrap-around tile buffer. update drives a small state machine: enterState switches to a
 * transition state, loadPhase loads images and level data step by step while the loading screen
 * shows, and then play or the world list takes over. In play, tick runs updateAll, updateFrame,
 * updateCamera and updateProjectiles in that order, and paintContent draws the map, objects, hero,
 * HUD and text window from the same shared fields. Most moving positions are fixed point with 7
 * fraction bits, and per-level objects live in parallel arrays sized by counts that load reads.
 * Level, score and unlocked worlds persist in a RecordStore named "save".
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

/**
 * Level objects are held in parallel arrays indexed per object. allocateArrays creates them from
 * the counts that load reads, and clearArrays drops them again when a level is left.
 */
public class BattleScene extends GameScreen {
    /**
     * Level index read from and written to the save record. init offers Continue only when it lies
     * in 1..worldStartLevels[5], and resumeGame starts play at it.
     */
    private int savedLevel = 0;
    private Command selectCommand;
    /**
     * Milliseconds of play in the current level. updateFrame adds 70 per logic step, and the
     * result score loses one point per full 1000.
     */
    private int levelTimer;
    private int menuIndex;
    private int snowCount;
    private Image playerImage = null;
    private Image owlImage = null;
    private Image penguinImage = null;
    private Image jetiImage = null;
    private int scrollOffset = 0;
    private int animFrame = 0;
    private boolean levelComplete;
    private int lastCameraX;
    private int lastCameraY;
    private int playerScreenX;
    private int playerScreenY;
    private int spawnOffsetX;
    private int spawnOffsetY;
    private int playerWidth;
    private int playerHeight;
    private int playerVelX;
    private int playerVelY;
    private int jumpTimer;
    private int velocityX;
    private int landingTimer;
    private int velocityY;
    private int playerFrame;
    private int frameDelay;
    private boolean facingLeft;
    private int slideTimer;
    private int hurtTimer;
    private int health;
    private int pushTimer;
    private int climbTimer;
    private int holdTimer;
    private int keysCollected;
    private int lineColor;
    private int bonusScore;
    private int fillColor;
    private boolean shaking;
    private boolean onPlatform;
    private int platformIndex;
    private int platformDx;
    private int platformDy;
    private boolean onIce;
    private int comboTimer;
    private int comboCount;
    private int pauseTimer = 0;
    private int[] floatTextX = new int[5];
    private int[] floatTextY = new int[5];
    private int[] floatTextTimer = new int[5];
    private int floatTextIndex = 0;
    private int scrollSpeed;
    /**
     * Shared by randomInt and randomPositive. init reseeds it from the clock each time the screen
     * is initialised.
     */
    private static Random rng;
    private int frameCount;
    private Font smallFont;
    private int[] textLineStarts = new int[100];
    private int textScroll;
    private int textLineCount;
    private int textWidth;
    private int textHeight;
    private int textIndex = 0;
    private int textX;
    private int textY;
    private Font largeFont;
    private int[] sineTable;
    private int cloudOffset = 0;
    private int bgOffset = 0;
    private int bgFrame = 0;
    private int[] cloudX = new int[3];
    private int[] cloudY = new int[3];
    private int[] cloudSpeed = {0, 0, 0};
    private int messageTimer = 0;
    /**
     * Held state of the nine logical keys that onKeyPress maps. A key stays true from its press
     * until onKeyUp, or until code such as clearMoveKeys, setAction or handleInput clears it.
     */
    private boolean[] keyHeld;
    private boolean vibrationOn;
    private int vibrationTimer;
    private int soundId = 0;
    private boolean musicPlaying = false;
    private int currentLevel = 0;
    private int menuOffset = 0;
    private int menuScroll = 0;
    private int[] itemX;
    private int[] itemY;
    private int[] itemType;
    private int[] itemState;
    private int[] itemFrame;
    private int[] itemTimer;
    private int[] exitX;
    private int[] exitY;
    private int[] doorX;
    private int[] doorY;
    private int[] doorState;
    private int[] spikeX;
    private int[] spikeY;
    private int[] spikeWidth;
    private int[] spikeHeight;
    private int[] spikeType;
    private int[] leverX;
    private int[] leverY;
    private int[] leverTarget;
    private int[] leverState;
    private int[] gateX;
    private int[] gateY;
    private boolean[] gateMoving;
    private int[] gateTimer;
    private int[][] pathXs;
    private int[][] pathYs;
    private int pathCount;
    private int[] pathLength;
    private int[] pathIndex;
    private boolean[] blockTriggered;
    private int[] blockTrigger;
    private boolean blocksChanged;
    private int[] crumbleTileX;
    private int[] crumbleTileY;
    private int[] crumbleWidth;
    private int[][] crumbleTimers;
    private int[][] crumbleTiles;
    private int[] liftMinY;
    private int[] liftMaxY;
    private int[] liftSpeed;
    private int[] springPower;
    private int[] springFrame;
    private int[] springTimer;
    private int[] iceBlockX;
    private int[] iceBlockY;
    private int[] iceBlockVelX;
    private int[] iceBlockVelY;
    private int[] iceBlockState;
    private int[] iceBlockTimer;
    private boolean[] iceBlockAlive;
    private int[] fallingX;
    private int[] fallingY;
    private int[] fallingSpeed;
    private int[] fallingState;
    private boolean snowEnabled;
    private int[] snowX;
    private int[] snowY;
    private int[] snowFixedX;
    private int[] snowFixedY;
    private int[] snowPhase;
    private int[] giantJetiX;
    private int[] giantJetiY;
    private int[] giantJetiMinX;
    private int[] giantJetiMaxX;
    private int[] giantJetiDir;
    private int[] giantJetiFrame;
    private int[] giantJetiState;
    private int[] giantJetiTimer;
    private int[] giantJetiVelY;
    private int[] giantJetiHealth;
    private int[] giantJetiThrowTimer;
    private int[] giantJetiBallX;
    private int[] giantJetiBallY;
    private int[] giantJetiBallTimer;
    private int owlTimer;
    private int[] owlState;
    private int[][] owlPathX;
    private int[][] owlPathY;
    private int[] monkeyX;
    private int[] monkeyY;
    private int[] monkeyMinX;
    private int[] monkeyMaxX;
    private int[] monkeyDir;
    private int[] monkeyFrame;
    private int[] monkeyState;
    private int[][] coconutX;
    private int[][] coconutY;
    private int[] coconutTimer;
    private int[] coconutState;
    private int[] monkeyTimer;
    private int[] monkeyThrowTimer;
    private int[] jetiX;
    private int[] jetiDir;
    private int[] jetiFrame;
    private int[] jetiState;
    private int[] jetiTimer;
    private int[] penguinX;
    private int[] penguinY;
    private int[] penguinMinX;
    private int[] penguinMaxX;
    private int[] penguinDir;
    private int[] penguinState;
    private int[][] penguinPathX;
    private int[][] penguinPathY;
    private int[] penguinFrame;
    private int[] slideX;
    private int[] slideY;
    private int[] slideWidth;
    private int[] slideHeight;
    private int[] slideDir;
    private int[] slideTiles;
    private int[] slideState;
    private int bridgeCount;
    private int[] bridgeTiles;
    private int ladderCount;
    private int[] ladderTiles;
    private int[] iceSlopeType;
    private int[] decorX;
    private int[] decorY;
    private int[] decorType;
    private int decorCount;
    private static final int MAX_POPUPS = 10;
    private int worldCount = 6;
    private int[] levelScores;
    private int[] levelTimes;
    private int[] levelStars;
    private static final int MAX_OBJECTS = 66;
    int spawnCount;
    int exitCount;
    int spikeCount;
    int leverCount;
    int springCount;
    int iceBlockCount;
    /**
     * Capacity of the flake arrays. initSnow fills all 36 only on levels 9 and 10 and half of them
     * elsewhere.
     */
    private static final int MAX_SNOW = 36;
    /**
     * Idle value of a crumble column's timer, read from the level header. updateCrumble advances
     * only columns whose timer is below it, and crumbleUnderFeet starts a column by setting it one
     * lower.
     */
    int crumbleDelay;
    private Image[] backgroundImages;
    private int bufferWidth;
    private int bufferHeight;
    private byte[] levelData;
    // Per-tile attribute: 1 marks tiles on which snowflakes are drawn
    private static final int[] tileTypes = {3, 3, 3, 3, 2, 2, 2, 2, 3, 3, 3, 3, 3, 3, 1, 3, 1, 1, 1, 3, 3, 1, 1, 1, 3, 3, 1, 1,
            1, 1, 1, 3, 1, 1, 1, 1, 3, 3, 3, 1, 1, 1, 1, 1, 1, 1, 1, 1, 3, 1, 1, 1, 1, 1, 1, 1, 3, 3, 3, 3, 3, 1, 1, 1,
            1, 1, 1, 1, 1, 1, 1, 1};
    private int menuTimer = 0;
    private boolean firstFrame = true;
    private boolean needsRepaint = true;

    /**
     * Must run before any other method. It builds the sine table, allocates the spark, flash and
     * projectile arrays, and creates the two nine-entry key arrays that every input handler
     * indexes.
     */
    public void init(Object params) throws Exception {
        super.init(params);
        midlet = (GameMIDlet) params;
        state = 0;
        rng = new Random(System.currentTimeMillis());
        keyHeld = new boolean[9];
        buttonPressed = new boolean[9];
        worldListBackCommand = new Command(midlet.getString(5), Command.BACK, 2);
        selectCommand = new Command(midlet.getString(19), Command.OK, 1);
        // Sine table in 8.8 fixed point, built by incremental rotation
        int amplitude = 32768;
        int shift = 15;
        int steps = 360;
        sineTable = new int[steps];
        int sine = 0;
        int cosine = amplitude;
        // One degree in units of 1/32768 of a turn radius: 2 * 32768 * 31415 / 360 / 10000 gives
        // 571, about 0.01743 of 32768.
        int step = 2 * amplitude * 31415 / steps / 10000;
        for (int angle = 0; angle < 360; angle++) {
            // sine runs in 1/32768 units, and the shift by 7 stores it in 1/256 units, so entry 90
            // holds about 256 and entry 270 about -256.
            sineTable[angle] = sine >> 7;
            // Cosine is updated first and sine then uses the new cosine. This keeps the rotation
            // from spiralling outward, so the amplitude stays near 32768 over the whole turn.
            cosine -= sine * step >> shift;
            sine += cosine * step >> shift;
        }
        sparkX = new int[SPARK_COUNT];
        sparkY = new int[SPARK_COUNT];
        sparkVelX = new int[SPARK_COUNT];
        sparkVelY = new int[SPARK_COUNT];
        flashActive = new boolean[5];
        flashX = new int[5];
        flashY = new int[5];
        flashWidth = new int[5];
        flashHeight = new int[5];
        projectileX = new int[8];
        projectileY = new int[8];
        projectileTypes = new int[8];
        projectileVelX = new int[8];
        projectileVelY = new int[8];
        try {
            loadFromStore("save");
        } catch (Exception e) {}
        // A save only offers Continue when its level lies in 1..worldStartLevels[5]; level 0 or a
        // larger value is treated as no save. Any exception while loading is swallowed, leaving
        // hasSave as it was.
        if (hasSave && savedLevel > 0 && savedLevel <= worldStartLevels[5]) {
            // resumable lets the base screen offer to continue. resumeFromSave makes resumeGame
            // load savedLevel instead of continuing the current level.
            resumable = true;
            resumeFromSave = true;
        } else {
            resumable = false;
            resumeFromSave = false;
        }
        // Only the arrows are loaded here, because the text window draws them and
        // releaseGameImages never drops them.
        loadImage(4);
    }

    /**
     * Adding 720 keeps the index non-negative for angles from -720 upward, since Java's % keeps
     * the sign of the dividend. For example, sin(-30) reads entry 330, about -128.
     */
    public int sin(int angle) {
        int index = (angle + 720) % 360;
        return sineTable[index];
    }

    /**
     * Reads the table at angle - 90, which is sin(angle - 90), the negative of the cosine: cos(0)
     * reads entry 270, about -256, and cos(180) about +256. updateSnow and spawnSparks use the
     * value with this sign.
     */
    public int cos(int angle) {
        int index = (angle + 720 - 90) % 360;
        return sineTable[index];
    }

    /**
     * Sets the held flag, which onKeyUp clears, and the pressed flag, which stays set until
     * handleInput clears it at the end of a logic step. A tap shorter than one step is therefore
     * still seen once.
     */
    public void pressKey(int key) {
        keyHeld[key] = true;
        buttonPressed[key] = true;
    }

    /**
     * Key index map: 0 up, 1 right, 2 down, 3 left, 4 fire, 5 up-right on key 3, 6 up-left on key
     * 1, 7 down-right on key 9, 8 down-left on key 7. readDirectionKeys folds 5..8 into the four
     * directions.
     */
    public synchronized void onKeyPress(int keyCode, int gameAction) {
        if (keyCode == KEY_NUM2 || gameAction == UP) {
            // scrollInput counts up and down presses between window updates. updateTextWindow
            // consumes it to page the text, so a press reaches both the window and the hero input.
            scrollInput--;
            pressKey(0);
        }
        if (keyCode == KEY_NUM8 || gameAction == DOWN) {
            scrollInput++;
            pressKey(2);
        }
        if (keyCode == KEY_NUM4 || gameAction == LEFT) {
            pressKey(3);
        }
        if (keyCode == KEY_NUM6 || gameAction == RIGHT) {
            pressKey(1);
        }
        if (keyCode == KEY_NUM1) {
            pressKey(6);
        }
        if (keyCode == KEY_NUM3) {
            pressKey(5);
        }
        if (keyCode == KEY_NUM7) {
            pressKey(8);
        }
        if (keyCode == KEY_NUM9) {
            pressKey(7);
        }
        if (keyCode == KEY_NUM5 || gameAction == FIRE) {
            // The fire key also advances scrollInput, the same as down.
            scrollInput++;
            pressKey(4);
        }
    }

    public synchronized void onKeyUp(int keyCode, int gameAction) {
        // onKeyUp clears only keyHeld; buttonPressed stays set until consumed elsewhere.
        if (keyCode == KEY_NUM8 || gameAction == DOWN) {
            keyHeld[2] = false;
        }
        if (keyCode == KEY_NUM2 || gameAction == UP) {
            keyHeld[0] = false;
        }
        if (keyCode == KEY_NUM4 || gameAction == LEFT) {
            keyHeld[3] = false;
        }
        if (keyCode == KEY_NUM6 || gameAction == RIGHT) {
            keyHeld[1] = false;
        }
        if (keyCode == KEY_NUM1) {
            keyHeld[6] = false;
        }
        if (keyCode == KEY_NUM3) {
            keyHeld[5] = false;
        }
        if (keyCode == KEY_NUM7) {
            keyHeld[8] = false;
        }
        if (keyCode == KEY_NUM9) {
            keyHeld[7] = false;
        }
        if (keyCode == KEY_NUM5 || gameAction == FIRE) {
            keyHeld[4] = false;
        }
    }

    /**
     * rng.nextInt() may be negative and Java's % keeps its sign, so the result lies in
     * -(bound-1)..bound-1. spawnSparks relies on that spread around zero. A bound of 0 or less
     * returns 0.
     */
    public int randomInt(int bound) {
        if (bound <= 0) {
            return 0;
        }
        return rng.nextInt() % bound;
    }

    public int randomPositive(int bound) {
        if (bound <= 0) {
            return 0;
        }
        int value;
        // Draws again until the remainder is not negative, which gives 0..bound-1. About half of
        // the draws are rejected.
        for (value = -1; value < 0; value = rng.nextInt() % bound) {}
        return value;
    }

    /**
     * Action codes as this class uses them: 0 standing, 1 airborne, 2 dropping through, 3 on a
     * climbable wall, 5 on a rope, 6 just left a rope, 7 hanging from a ledge, 8 just left a
     * ledge, 9 on a platform, 10 on a zip line, 12 just left a zip line.
     */
    public void setAction(int action) {
        if (action != this.action) {
            this.action = action;
            // Actions 5, 7 and 10 clear every held and pressed key except index 4, so movement
            // input does not carry into those actions. Re-setting the current action does nothing.
            if (this.action == 5 || this.action == 7 || this.action == 10) {
                for (int i = 0; i < 9; i++) {
                    if (i != 4) {
                        buttonPressed[i] = false;
                        keyHeld[i] = false;
                    }
                }
                return;
            }
        }
    }

    /**
     * enterState calls this with the state being left, and pauseGame calls it for both screens.
     * Leaving play drops the level images and object arrays, so loadPhase must reload them before
     * the next play tick.
     */
    public void releaseScreen(int screen) {
        switch (screen) {
            case ST_PLAYING:
                releaseGameImages();
                clearArrays();
                break;
            case ST_WORLD_SELECT:
                releaseMenuImages();
                clearWorldList();
                break;
            default:
                break;
        }
    }

    /**
     * Drops the level images so that loadImage loads them again for the next level. The arrows
     * stay: only init loads them.
     */
    private void releaseGameImages() {
        tileImage = null;
        playerImage = null;
        iconSheet = null;
        monkeyImage = null;
        bossImage = null;
        owlImage = null;
        penguinImage = null;
        jetiImage = null;
        beetleImage = null;
        numberSheet = null;
    }

    /**
     * The world list is a List without images: nothing to drop.
     */
    private void releaseMenuImages() {
    }

    /**
     * clearArrays runs before load, which clears and reallocates the arrays itself. createBuffer
     * then resets the tile cache, so the next paintMap redraws the whole buffer for the new map.
     */
    private void readLevel(int level) {
        clearArrays();
        // The resource is opened afresh for each level, because load skips forward from the start
        // of the file to reach the level's offset.
        load(new DataInputStream(getClass().getResourceAsStream("/level.bin")), level);
        createBuffer();
    }

    /**
     * Each id loads one image at most once, and only when the current level's counts need it. Ids
     * 0..3, 7, 9 and 10 must therefore be requested after load has set the counts. A failure is
     * swallowed and leaves the field null.
     */
    public void loadImage(int id) {
        try {
            switch (id) {
                case 0:
                    if (bossImage == null && bossCount > 0) {
                        bossImage = Image.createImage("/enemygiantjeti.png");
                    }
                    break;
                case 1:
                    if (monkeyImage == null && monkeyCount > 0) {
                        monkeyImage = Image.createImage("/enemymonkey.png");
                    }
                    break;
                case 2:
                    if (penguinImage == null && penguinCount > 0) {
                        penguinImage = Image.createImage("/enemypenquin.png");
                    }
                    break;
                case 3:
                    if (owlImage == null && owlCount > 0) {
                        owlImage = Image.createImage("/enemyowl.png");
                    }
                    break;
                case 4:
                    if (arrowsImage == null) {
                        arrowsImage = Image.createImage("/arrows.png");
                    }
                    break;
                case 5:
                    if (numberSheet == null) {
                        numberSheet = Image.createImage("/numbers.png");
                    }
                    break;
                case 6:
                    if (playerImage == null) {
                        playerImage = Image.createImage("/player.png");
                    }
                    break;
                case 7:
                    // player_slide.png serves zip-line riding, snowballs, owl eggs, icicles,
                    // buried jetis and the boss's rolling form, so it loads when any of these is
                    // present.
                    if (iconSheet == null && (zipLineCount > 0 || snowballCount > 0 || owlCount > 0 || icicleCount > 0 || jetiCount > 0 || bossCount > 0)) {
                        iconSheet = Image.createImage("/player_slide.png");
                    }
                    break;
                case 8:
                    if (tileImage == null) {
                        tileImage = Image.createImage("/tiles.png");
                    }
                    break;
                case 9:
                    if (beetleImage == null && beetleCount > 0) {
                        beetleImage = Image.createImage("/enemyicebeetle.png");
                    }
                    break;
                case 10:
                    if (jetiCount > 0 && jetiImage == null) {
                        jetiImage = Image.createImage("/enemyjeti.png");
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {}
    }

    /**
     * Only records the target. update performs the switch after loadPhase has run its steps while
     * the loading screen shows. The previous state's resources are released at once, except when
     * leaving state 0 at start-up.
     */
    public void enterState(int nextState) {
        int previousState = this.state;
        this.state = ST_TRANSITION;
        loadingShown = false;
        textVisible = false;
        transitionStep = 0;
        this.nextState = nextState;
        if (previousState != 0) {
            releaseScreen(previousState);
        }
    }

    public void loadLevel(int level) {
        spawnOffsetX = 0;
        spawnOffsetY = 0;
        readLevel(level);
    }

    /**
     * Places the hero at the first start point, snaps the camera and clears all movement, grab and
     * input state. Health is raised to 3 only when it is lower, so a retry or a new level never
     * reduces it.
     */
    public void resetPlayer() {
        facing = 1;
        playerFrame = 0;
        frameDelay = 0;
        comboTimer = 0;
        textVisible = false;
        keysCollected = 0;
        // -1 hides an effect slot, and drawEffects skips it.
        for (int i = 0; i < 5; i++) {
            effectType[i] = -1;
        }
        onPlatform = false;
        platformDx = 0;
        platformDy = 0;
        // Positions are kept in fixed point with 7 fractional bits
        setHeroX(startPointX[0] << 7);
        // Start y is the start tile's top plus 20 minus 31, so the bottom of the 31-high box sits
        // on the tile's bottom edge.
        setHeroY(startPointY[0] + SIZE_TILE - 31 << 7);
        // Copying the camera into lastCameraX and lastCameraY keeps updateSnow from shifting every
        // flake by the jump to the new position.
        updateCamera();
        lastCameraX = cameraX;
        lastCameraY = cameraY;
        jumpTimer = 0;
        velocityY = 0;
        velocityX = 0;
        grabTileX = -1;
        grabTileY = -1;
        holdTimer = 0;
        lastGrabTileX = -1;
        lastGrabTileY = -1;
        pushTimer = 0;
        climbTimer = 0;
        // Health above 3, from heart pickups, is kept into the next level.
        if (health < 3) {
            health = 3;
        }
        clearMoveKeys();
        clearFireKey();
        setAction(1);
    }

    /**
     * Only the first request counts. While resultTimer runs, or when the outcome already equals
     * gameState, the call is ignored. update opens the result window when resultTimer counts down
     * to 0.
     */
    public void requestOutcome(int outcome, int resultTimer) {
        if (this.resultTimer == 0 && outcome != gameState) {
            if (outcome == GAME_OVER) {
                // Game over reloads the same level, and any other outcome the next one. The value
                // is also what the save stores.
                levelToLoad = currentLevel;
            } else
                levelToLoad = currentLevel + 1;
            this.resultTimer = resultTimer;
            this.outcome = outcome;
        }
    }

    /**
     * update calls this once per transitionStep, 0..4, after drawLoading has run. For play, step 1
     * must come first, since loadImage's count checks and every init routine read the arrays that
     * load fills.
     */
    public void loadPhase(int targetState, int step) {
        if (targetState == ST_WORLD_SELECT) {
            if (transitionStep == 1) {
                buildWorldList();
            }
        } else if (targetState == ST_PLAYING) {
            switch (step) {
                case 1:
                    // Set only for level 0. handleInput then opens sign 0 as soon as it becomes
                    // the target.
                    firstSignPending = levelToLoad == 0;
                    loadImage(8);
                    currentLevel = levelToLoad;
                    loadLevel(currentLevel);
                    resultElapsed = 0;
                    resultTimer = 0;
                    gameState = 0;
                    // initSnow reads currentLevel, set just above, to choose the flake count.
                    if (snowEnabled) {
                        initSnow();
                    }
                    levelTimer = 0;
                    loadImage(0);
                    sparkTimer = 0;
                    loadImage(6);
                    loadImage(7);
                    shakeTimer = 0;
                    shakeX = 0;
                    shakeY = 0;
                    break;
                case 2:
                    loadImage(2);
                    loadImage(10);
                    platformUnderfoot = -1;
                    // These adjust values that load produced. Each runs once per load, since they
                    // change positions in place.
                    initPenguinRoutes();
                    initJetis();
                    initRopes();
                    initCrumbles();
                    break;
                case 3:
                    loadImage(5);
                    loadImage(1);
                    loadImage(3);
                    loadImage(9);
                    // Snowball paths must be offset before resetPlayer so the player's first collision
                    // checks use the shifted points.
                    offsetSnowballPaths();
                    resetPlayer();
                    // Runs after load and before the first tick, so closed gates already show tile
                    // 102 when play begins.
                    initGates();
                    initOwls();
                    initBeetlePaths();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Builds a 13-point path for each owl. Points 0..6 cross the area from left to right along a
     * parabola whose deepest point is the middle, and points 7..12 retrace points 6..1. For rangeX
     * 60 and rangeY 20 the x offsets are 0, 10, ..., 60 and the y offsets 0, 12, 18, 20, 18, 12,
     * 0.
     */
    public void initOwls() {
        for (int i = 0; i < owlCount; i++) {
            owlPathX[i] = new int[13];
            owlPathY[i] = new int[13];
            // 37x25 is the owl sprite size, so the path keeps the whole owl inside its area.
            int rangeX = owlAreaWidth[i] - 37;
            int rangeY = owlAreaHeight[i] - 25;
            int halfSteps = 7;
            // Outward arc along a parabola, then the same points in reverse
            for (int step = 0; step < halfSteps; step++) {
                // offset runs 3, 2, 1, 0, 1, 2, 3, so y is lowest in the middle and at the area
                // top at both ends.
                int offset = abs(step - halfSteps / 2);
                owlPathY[i][step] = owlAreaY[i] + rangeY - offset * offset * rangeY / (halfSteps / 2) / (halfSteps / 2);
                owlPathX[i][step] = owlAreaX[i] + step * rangeX / (halfSteps - 1);
            }
            // Step 7 copies point 6, and step 12 copies point 1. stepAlongPath then wraps from
            // point 12 back to point 0.
            for (int step = halfSteps; step < 13; step++) {
                owlPathY[i][step] = owlPathY[i][halfSteps - 1 - (step - halfSteps)];
                owlPathX[i][step] = owlPathX[i][halfSteps - 1 - (step - halfSteps)];
            }
            owlX[i] = owlPathX[i][0];
            owlY[i] = owlPathY[i][0];
            owlPathPos[i] = 0;
        }
    }

    /**
     * Flakes live in screen coordinates, 0..176 by 0..182, with fixed-point copies at 7 fraction
     * bits. Old arrays are replaced on every level start.
     */
    public void initSnow() {
        snowX = null;
        snowY = null;
        snowFixedX = null;
        snowFixedY = null;
        snowPhase = null;
        snowFixedX = new int[MAX_SNOW];
        snowFixedY = new int[MAX_SNOW];
        snowX = new int[MAX_SNOW];
        snowY = new int[MAX_SNOW];
        snowPhase = new int[MAX_SNOW];
        if (currentLevel != 9 && currentLevel != 10) {
            snowCount = 18;
        } else {
            snowCount = MAX_SNOW;
        }
        for (int i = 0; i < snowCount; i++) {
            snowX[i] = randomPositive(176);
            snowY[i] = randomPositive(182);
            snowFixedX[i] = snowX[i] << 7;
            snowFixedY[i] = snowY[i] << 7;
            // Phases start in 0..159, and the first updateSnow step folds any value above 80 back
            // by 80.
            snowPhase[i] = randomPositive(160);
        }
    }

    public void drawSnow(Graphics graphics) {
        if (snowEnabled) {
            graphics.setClip(0, 0, 176, 182);
            for (int i = 0; i < snowCount; i++) {
                int x = snowX[i];
                int y = snowY[i];
                // Flake positions are screen pixels, so cameraX and cameraY are added to find the
                // world tile behind each flake. pixelToTile clamps positions beyond the map edge
                // to the edge tile.
                if (tileTypes[pixelToTile(cameraX + x, cameraY + y)] == 1) {
                    graphics.setColor(64, 192, 255);
                    graphics.fillRect(x - 1, y, 3, 3);
                    graphics.setColor(255, 255, 255);
                    graphics.fillRect(x, y, 2, 2);
                }
            }
            return;
        }
    }

    public void updateSnow() {
        if (snowEnabled) {
            // The camera's movement since the last step is taken away from each flake, so flakes
            // stay fixed to the world while they drift rather than scrolling with the view.
            int scrollX = lastCameraX - cameraX << 7;
            int scrollY = lastCameraY - cameraY << 7;
            int speed = 100;
            int baseAngle = -30;
            // Levels 9 and 10 blow harder and at a steeper angle.
            if (currentLevel == 9 || currentLevel == 10) {
                speed = 170;
                baseAngle = -60;
            }
            for (int i = 0; i < snowCount; i++) {
                // Phase steps by 4 and wraps at 80, so one sway cycle takes 20 steps.
                snowPhase[i] += 4;
                if (snowPhase[i] > 80) {
                    snowPhase[i] -= 80;
                }
                // Triangle wave in -20..20 makes the flakes sway
                int sway = snowPhase[i];
                if (sway > 40) {
                    sway = 80 - sway;
                }
                sway -= 20;
                // With speed 100 and sway 0 the angle is -30. sin gives about -128 and this
                // class's cos about -222, so x changes by about -213 units (1.7 px left) and y by
                // about +370 units (2.9 px down) per step.
                snowFixedX[i] += 20 * speed * sin(sway + baseAngle) / 1200 + scrollX;
                snowFixedY[i] += -20 * speed * cos(sway + baseAngle) / 1200 + scrollY;
                snowX[i] = snowFixedX[i] >> 7;
                snowY[i] = snowFixedY[i] >> 7;
                // A flake that leaves the screen is respawned. Multiplying two random values skews
                // x toward the right edge and y toward the top, which are the sides the drift
                // brings flakes in from.
                if (snowX[i] < 0 || snowY[i] < 0 || snowX[i] > 176 || snowY[i] > 182) {
                    snowX[i] = 176 - randomPositive(176) * randomPositive(176) / 176;
                    snowY[i] = randomPositive(182) * randomPositive(182) / 182;
                    snowFixedX[i] = snowX[i] << 7;
                    snowFixedY[i] = snowY[i] << 7;
                    snowPhase[i] = randomPositive(80);
                }
            }
            // The stored camera is updated here. tick calls updateSnow before updateCamera, so
            // each step applies the camera movement of the previous step.
            lastCameraX = cameraX;
            lastCameraY = cameraY;
            return;
        }
    }

    public void initGates() {
        for (int i = 0; i < gateCount; i++) {
            int index = 0;
            // Original tiles are captured before refreshGate may overwrite them with the gate-block
            // tile 102.
            gateTiles[i] = new int[gateWidth[i] * gateHeight[i]];
            // Rows are captured top to bottom and columns left to right, the same order
            // refreshGate reads them back in.
            for (int y = gateRow[i]; y < gateRow[i] + gateHeight[i]; y++) {
                for (int x = gateCol[i]; x < gateCol[i] + gateWidth[i]; x++) {
                    gateTiles[i][index] = getTile(x, y);
                    index++;
                }
            }
            // Closed gates get tile 102 at once. Open gates are rewritten with their own captured
            // tiles.
            refreshGate(i);
        }
    }

    /**
     * Ropes are computed from their data each frame: nothing to set up.
     */
    public void initRopes() {
    }

    /**
     * Writes through setTile, so drawCell also updates cells of the cached screen buffer that are
     * in view.
     */
    public void refreshGate(int gate) {
        boolean closed = gateClosed[gate];
        int index = 0;
        for (int y = 0; y < gateHeight[gate]; y++) {
            for (int x = 0; x < gateWidth[gate]; x++) {
                if (closed) {
                    setTile(gateCol[gate] + x, gateRow[gate] + y, 102);
                } else {
                    setTile(gateCol[gate] + x, gateRow[gate] + y, gateTiles[gate][index]);
                    // index only advances on the open branch; when closed, every cell gets 102
                    // and the stored tiles are untouched.
                    index++;
                }
            }
        }
    }

    /**
     * Captures the area's original tiles row by row. Then only the top row becomes tile 100, and
     * each column's timer is set to crumbleDelay, the idle value. Only the first crumbleWidth
     * entries of crumbleTiles, the top row, are read back later.
     */
    public void initCrumbles() {
        for (int i = 0; i < crumbleCount; i++) {
            crumbleTiles[i] = new int[crumbleWidth[i] * crumbleHeight[i]];
            int index = 0;
            for (int y = crumbleTileY[i]; y < crumbleTileY[i] + crumbleHeight[i]; y++) {
                for (int x = crumbleTileX[i]; x < crumbleTileX[i] + crumbleWidth[i]; x++) {
                    crumbleTiles[i][index] = getTile(x, y);
                    index++;
                }
            }
            // One timer per column of the top row, sized by the width that load read.
            for (int x = 0; x < crumbleWidth[i]; x++) {
                crumbleTimers[i][x] = crumbleDelay;
                setTile(crumbleTileX[i] + x, crumbleTileY[i], 100);
            }
        }
    }

    /**
     * A column runs once crumbleUnderFeet sets its timer below crumbleDelay. For example, with
     * crumbleDelay 1500 a touched column shows tile 100 for seven steps (1429 down to 1009), tile
     * 101 from 939 to 29, and the original tile from -41 until it passes -2500.
     */
    public void updateCrumble(int crumble) {
        for (int x = 0; x < crumbleWidth[crumble]; x++) {
            if (crumbleTimers[crumble][x] < crumbleDelay) {
                tileAtPixel((crumbleTileX[crumble] + x) * SIZE_TILE, crumbleTileY[crumble] * SIZE_TILE);
                crumbleTimers[crumble][x] -= 70;
                // After about 36 steps below zero, the column resets to crumbleDelay with a white
                // flash, and in the same pass it shows tile 100 again.
                if (crumbleTimers[crumble][x] < -2500) {
                    int pixelX = (crumbleTileX[crumble] + x) * SIZE_TILE;
                    int pixelY = crumbleTileY[crumble] * SIZE_TILE;
                    crumbleTimers[crumble][x] = crumbleDelay;
                    queueFlash(pixelX, pixelY, SIZE_TILE, SIZE_TILE);
                }
                int tile;
                // Tiles 100 and 101 read as id 6 in getEffectiveTile, a one-way floor, while the
                // restored tile keeps its own type.
                if (crumbleTimers[crumble][x] <= 0) {
                    tile = crumbleTiles[crumble][x];
                } else if (crumbleTimers[crumble][x] <= 1000 && crumbleTimers[crumble][x] != crumbleDelay) {
                    tile = 101;
                } else {
                    tile = 100;
                }
                setTile(crumbleTileX[crumble] + x, crumbleTileY[crumble], tile);
            }
        }
    }

    public void offsetSnowballPaths() {
        for (int i = 0; i < snowballCount; i++) {
            for (int point = 0; point < snowballPathLength[i]; point++) {
                // The offset must be applied exactly once per level load; a second call would
                // shift the paths again.
                snowballPathY[i][point] += 12;
                snowballPathX[i][point] += 10;
            }
            // snowballPos holds an x,y pair per snowball, so it needs 2*snowballCount entries.
            snowballPos[i << 1] = snowballPathX[i][0];
            snowballPos[(i << 1) + 1] = snowballPathY[i][0];
        }
    }

    /**
     * Returns {left, top, width, height} of all points, widened by the object size so the box
     * covers the object at every point. For x values 40..100 and width 20 it gives left 40 and
     * width 80. An empty list leaves left at 10000 and gives a negative width.
     */
    public int[] boundingBox(int[] xs, int[] ys, int width, int height) {
        int[] box = new int[4];
        int length = xs.length;
        int minX = 10000;
        int minY = 10000;
        int maxX = -10000;
        int maxY = -10000;
        for (int i = 0; i < length; i++) {
            int x = xs[i];
            int y = ys[i];
            if (x < minX) {
                minX = x;
            }
            if (x > maxX) {
                maxX = x;
            }
            if (y < minY) {
                minY = y;
            }
            if (y > maxY) {
                maxY = y;
            }
        }
        // right and bottom extend past the last point by the object's size, because the points are
        // top-left corners.
        int right = maxX + width;
        int bottom = maxY + height;
        box[0] = minX;
        box[1] = minY;
        box[2] = right - minX;
        box[3] = bottom - minY;
        return box;
    }

    public void initJetis() {
        for (int i = 0; i < jetiCount; i++) {
            // jetiPosY and jetiGroundY move down 1 and jetiRange shrinks by 25; this runs once
            // per level load and would accumulate if called twice.
            jetiPosY[i]++;
            jetiGroundY[i]++;
            jetiRange[i] -= 25;
            jetiJumpHeight[i] = 0;
            jetiVelY[i] = 0;
            jetiJumpTimer[i] = 0;
        }
    }



    // ─── Game state ──────────────────────────────────────────────────
    private static final int ST_TRANSITION = 1;
    private static final int ST_PLAYING = 2;
    private static final int ST_WORLD_SELECT = 3;

    // ─── Target / projectile types ───────────────────────────────────
    private static final int TARGET_SIGN = 3;
    private static final int TARGET_SWITCH_BLOCK = 10;
    private static final int TARGET_JETI = 14;

    // ─── Hero action states ──────────────────────────────────────────
    private static final int A_LEFT_ROPE = 6;
    private static final int A_LEFT_ZIP_LINE = 12;

    // ─── Level outcome ───────────────────────────────────────────────
    private static final int GAME_WON = 2;
    private static final int LEVEL_CLEARED = 3;
    private static final int GAME_OVER = 1;

    // ─── Switch actions ──────────────────────────────────────────────
    private static final int SWITCH_TOGGLE = 2;

    /**
     * Set by init when a valid save exists, and cleared by startWorld and by resumeGame once used.
     */
    private boolean resumeFromSave = false;
    /**
     * Counts unlocked worlds, 1..6. buildWorldList lists this many entries, and start skips the
     * list while it is 1.
     */
    private int unlockedWorlds = 1;
    private int totalScore;
    /**
     * 0 before the first transition, then ST_TRANSITION, ST_PLAYING or ST_WORLD_SELECT. update and
     * paintContent switch on it.
     */
    private int state;
    private int nextState;
    private int transitionStep;
    /**
     * Outcome requested by requestOutcome, copied into gameState when the result window opens.
     */
    private int outcome;
    /**
     * Counts down the delay between requestOutcome and the result window. While it is nonzero,
     * further outcome requests and exits are refused.
     */
    private int resultTimer;
    /**
     * Milliseconds since the level or the result window began, capped near 50000. updateTextWindow
     * uses it to ignore early key presses.
     */
    private int resultElapsed;
    private Image cachedImage = null;
    private int mapWidth;
    private int mapHeight;
    /**
     * Top-left corner of the view in world pixels. updateCamera keeps it inside the map.
     */
    private int cameraX;
    private int cameraY;
    /**
     * cameraGoal and cameraOffset are in pixels shifted left by 9, which is the hero's fixed-point
     * value shifted left by 2 more.
     */
    private int cameraGoalX;
    private int cameraGoalY;
    private int cameraOffsetX;
    private int cameraOffsetY;
    /**
     * Rate at which the offset eases back to zero, in the same 1/512-pixel units.
     */
    private int cameraVelY;
    private int cameraVelX;
    /**
     * Horizontal speed requested by input or by leaving a rope. updateFrame moves heroSpeedX
     * toward it, slowly on ice.
     */
    private int heroVelX;
    /**
     * Current action code; setAction is the only shown writer.
     */
    private int action;
    /**
     * 0 faces left, 1 faces right. Sprite rows, strike icons and target search use it.
     */
    private int facing;
    /**
     * Stars collected in this level. They multiply the level score by starCount + 1.
     */
    private int starCount;
    /**
     * Special shots. Pickups cap them at 10, a far target can be aimed at only while this is
     * positive, and each throw takes one.
     */
    private int ammo;
    /**
     * Whether the current target fails isFar's closeness test. If so, fire charges a throw instead
     * of striking.
     */
    private boolean targetFar;
    /**
     * Centre of the current target in world pixels, set by findNearest and used for throws and the
     * target marker.
     */
    private int aimX;
    private int aimY;
    /**
     * Next slot of the eight-entry projectile ring.
     */
    private int projectileSlot = 0;
    private int[] projectileX;
    private int[] projectileY;
    private int[] projectileTypes;
    private int[] projectileVelX;
    private int[] projectileVelY;
    private int auxCounter;
    /**
     * Runs 0..999 ms for sprite, sag and bob animation. update advances it once per frame, not per
     * logic step.
     */
    private int animTicks = 0;
    /**
     * Runs 0..1599 ms. getPhase turns it into a 0/1 phase that flips every 800 ms.
     */
    private int phaseClock = 0;
    private boolean[] buttonPressed;// [0]=up, [1]=right, [2]=down, [3]=left, [4]=fire
    /**
     * True when a horizontal and a vertical direction are both active. handleZipLineKeys needs it
     * for a sideways leave.
     */
    private boolean diagonalInput;
    /**
     * Set when the game is won or the world list is left. isReady reports it, and hideNotify stops
     * suspending while it holds.
     */
    private boolean returnToTitle = false;
    /**
     * Score at game over, kept after totalScore is reset for the save.
     */
    private int finalScore = 0;
    private boolean gameOver = false;
    /**
     * Reported by isResumable, so the base screen can offer to continue.
     */
    private boolean resumable;
    private int[] tileValues;
    // is block currently active/hittable
    private int[] objectValues;
    // switch id that drives each gate
    private int[] gateSwitchId;
    private int[] switchBlockAction;
    private int[] switchBlockTargetId;
    private int[] penguinBounds;
    private int[][] penguinRouteY;
    private int[] beetleBounds;
    private int[][] beetlePathX;
    private int[][] beetlePathY;

    public void initPenguinRoutes() {
        // Each penguin route is moved down by a net 1 pixel. Its first point becomes the penguin's
        // position, and its box is stored as four ints per penguin at i*4.
        for (int i = 0; i < penguinCount; i++) {
            for (int j = 0; j < penguinRouteLength[i]; j++) {
                penguinRouteY[i][j] -= 25;
                penguinRouteY[i][j] += 26;
            }
            penguinPosX[i] = penguinRouteX[i][0];
            penguinPosY[i] = penguinRouteY[i][0];
            // Penguin boxes use the 20x25 sprite size.
            int[] bounds = boundingBox(penguinRouteX[i], penguinRouteY[i], 20, 25);
            penguinBounds[i << 2] = bounds[0];
            penguinBounds[(i << 2) + 1] = bounds[1];
            penguinBounds[(i << 2) + 2] = bounds[2];
            penguinBounds[(i << 2) + 3] = bounds[3];
        }
    }

    /**
     * Shifts each path down, checks for solid tiles beside it and stores its
     * bounding box.
     */
    public void initBeetlePaths() {
        // Each path is moved down by a net 5 pixels, -21 then +26, before the wall probes look one
        // tile to each side of every point.
        for (int i = 0; i < beetleCount; i++) {
            int leftSolid = 1;
            int rightSolid = 1;
            for (int j = 0; j < beetlePathLength[i]; j++) {
                beetlePathY[i][j] -= 21;
                beetlePathY[i][j] += 26;
                if (tileTypes[pixelToTile(beetlePathX[i][j] - SIZE_TILE, beetlePathY[i][j])] != 3) {
                    leftSolid = 0;
                }
                if (tileTypes[pixelToTile(beetlePathX[i][j] + SIZE_TILE, beetlePathY[i][j])] != 3) {
                    rightSolid = 0;
                }
            }
            // beetleWallSide becomes 1 when at least one point lacks a type-3 tile one tile to its
            // left, and 0 otherwise. drawIceBeetle picks its sprite column and part offset from
            // it.
            if (leftSolid == 0) {
                beetleWallSide[i] = 1;
                for (int j = 0; j < beetlePathLength[i]; j++) {
                    beetlePathX[i][j] += 0;
                }
            } else {
                beetleWallSide[i] = 0;
            }
            updateSnowball(i);
            int[] bounds = boundingBox(beetlePathX[i], beetlePathY[i], 20, 21);
            // Bounds are stored as four ints per entry at i*4, in the order boundingBox returns
            // them.
            beetleBounds[i << 2] = bounds[0];
            beetleBounds[(i << 2) + 1] = bounds[1];
            beetleBounds[(i << 2) + 2] = bounds[2];
            beetleBounds[(i << 2) + 3] = bounds[3];
        }
    }

    public void clearProjectiles() {
        // Freeing all eight ring slots. The size 8 must match spawnProjectile's modulus and updateProjectiles'
        // loop.
        for (int i = 0; i < 8; i++) {
            projectileTypes[i] = 0;
        }
    }

    /**
     * Moves the projectiles, applies gravity and removes those that hit a
     * solid tile, a target or leave the map.
     */
    public void updateProjectiles() {
        // Slot types: 0 free, 1 the hero's thrown shot, 11 a monkey shot, 20 an owl egg.
        // drawProjectiles also uses the type as the icon id.
        for (int i = 0; i < 8; i++) {
            if (projectileTypes[i] == 1) {
                // Velocity is scaled by 2600 / 100 / 12, about 2.17. A velX of 605 moves 1310
                // units, about 10 px, per step.
                projectileX[i] += 2600 * projectileVelX[i] / 100 / 12;
                projectileY[i] += 2600 * projectileVelY[i] / 100 / 12;
                int x = projectileX[i] >> 7;
                int y = projectileY[i] >> 7;
                // Only the bottom edge removes a shot. Positions past the other edges read the
                // clamped edge tile through pixelToTile.
                if (y >= SIZE_TILE * mapHeight) {
                    projectileTypes[i] = 0;
                } else {
                    // The hero's shot damages enemies and switch blocks and never the hero.
                    // checkSwitchBlockHit and checkEnemyHit apply their effects themselves.
                    boolean solid = tileTypes[pixelToTile(x, y)] == 3;
                    boolean switchBlockHit = checkSwitchBlockHit(x - 1, y - 1, 3, 3);
                    boolean enemyHit = checkEnemyHit(x - 1, y - 1, 3, 3);
                    // The impact effect appears only on a plain wall hit, not when the projectile
                    // struck a switch block or an enemy.
                    if (!enemyHit && !switchBlockHit && solid) {
                        addEffect(12, projectileX[i] >> 7, projectileY[i] >> 7);
                    }
                    if (enemyHit || switchBlockHit || solid) {
                        projectileTypes[i] = 0;
                    }
                    // Gravity adds 66 per step up to 600, so a level shot arcs down within a few
                    // steps.
                    projectileVelY[i] += 66;
                    if (projectileVelY[i] > 600) {
                        projectileVelY[i] = 600;
                    }
                }
            } else if (projectileTypes[i] != 0) {
                // Enemy shots move at half this scale and hurt the hero instead of enemies.
                projectileX[i] += 2600 * projectileVelX[i] / 2 / 100 / 12;
                projectileY[i] += 2600 * projectileVelY[i] / 2 / 100 / 12;
                int x = projectileX[i] >> 7;
                int y = projectileY[i] >> 7;
                if (y >= SIZE_TILE * mapHeight) {
                    projectileTypes[i] = 0;
                } else {
                    boolean solid = tileTypes[pixelToTile(x, y)] == 3;
                    // The egg uses a 15x15 box centred on its position and bursts into sparks.
                    // Other enemy shots use a 3x3 box.
                    if (projectileTypes[i] == 20) {
                        if (hitsPlayerRect(x - 7, y - 7, 15, 15) || solid) {
                            projectileTypes[i] = 0;
                            spawnSparks(x, y);
                        }
                    } else if (hitsPlayerRect(x - 1, y - 1, 3, 3) || solid) {
                        projectileTypes[i] = 0;
                    }
                    // Monkey shots fall with gravity 20 capped at 600. Eggs fall with 25 capped at
                    // 800.
                    if (projectileTypes[i] == 11) {
                        projectileVelY[i] += 20;
                        if (projectileVelY[i] > 600) {
                            projectileVelY[i] = 600;
                        }
                    } else {
                        projectileVelY[i] += 25;
                        if (projectileVelY[i] > 800) {
                            projectileVelY[i] = 800;
                        }
                    }
                }
            }
        }
    }

    // ─── Public API ──────────────────────────────────────────────────

    public void startWorld(int world) {
        // The index must be 0..5. Run totals are reset, and enterState loads the world's first
        // level on later update calls.
        levelToLoad = worldStartLevels[world];
        health = 3;
        ammo = 0;
        totalScore = 0;
        returnToTitle = false;
        finalScore = 0;
        accum = 0;
        resumable = true;
        resumeFromSave = false;
        enterState(ST_PLAYING);
    }

    // ═════════════════════════════════════════════════════════════════
    //  GameScreen overrides
    // ═════════════════════════════════════════════════════════════════

    public void start() {
        redrawPending = true;
        returnToTitle = false;
        // With nothing beyond world 1 unlocked, play starts straight away instead of showing the
        // world list.
        if (unlockedWorlds <= 1) {
            startWorld(0);
        } else {
            enterState(ST_WORLD_SELECT);
        }
        // The base class is started only after the first transition has been requested.
        super.start();
    }

    public void suspend() {
        GameManager.stopMusic();
        resumable = true;
        super.suspend();
    }

    public void resumeGame() {
        returnToTitle = false;
        clearMoveKeys();
        clearFireKey();
        redrawPending = true;
        // A pending save load takes priority. It restarts play at savedLevel with fresh health,
        // ammo and stars, then clears the flag so it happens only once.
        if (resumeFromSave) {
            levelToLoad = savedLevel;
            enterState(ST_PLAYING);
            returnToTitle = false;
            resumeFromSave = false;
            finalScore = 0;
            accum = 0;
            resumable = true;
            health = 3;
            ammo = 0;
            starCount = 0;
        } else if (state == ST_PLAYING) {
            int worldIndex = 1;
            // This scans the world starts from the highest down and takes the first one not above
            // levelToLoad. Setting i = -1 ends the loop. For example, level 7 is at or past start
            // 6, which gives world 3.
            for (int i = 5; i >= 0; i--) {
                if (levelToLoad >= worldStartLevels[i]) {
                    worldIndex = i + 1;
                    i = -1;
                }
            }
            // World music tracks are numbered 100..105 for worlds 1..6. The second argument is
            // passed through to GameManager as given.
            GameManager.playTrack(100 + worldIndex - 1, 50);
        }
        super.resumeGame();
    }

    public void pauseGame() {
        // Both screens' resources are released. Level images and arrays must then be rebuilt by a
        // new transition to play.
        GameManager.stopMusic();
        super.pauseGame();
        releaseScreen(ST_PLAYING);
        releaseScreen(ST_WORLD_SELECT);
    }

    public void onStop() {
    }

    /**
     * The collision box lies inside the 19x31 sprite. Its bottom is 7 px above the sprite bottom,
     * and its top is 18 px above that. For y 100 and h 31 the box spans rows 106..124.
     */
    public int hitBoxBottom(int y, int height) {
        return y + height - 7;
    }

    public int hitBoxTop(int y, int height) {
        return y + height - 20 - 7 + 2;
    }

    /**
     * Horizontally the probes use columns x + 7 and x + 11 of a 19-wide sprite. For x 40 they are
     * columns 47 and 51.
     */
    public int hitBoxLeft(int x, int width) {
        return x + 7;
    }

    public int hitBoxRight(int x, int width) {
        return x + width - 1 - 7;
    }

    public synchronized void update(int deltaTime, int elapsedTime) {
        // getPhase reads phaseClock, so tile animation keeps its timing even while logic steps are
        // held back.
        phaseClock = (phaseClock + deltaTime) % 1600;

        switch (state) {
            case ST_TRANSITION:
                // The transition runs five steps, each only while loadingShown. After that the
                // new state takes effect, the world list or the world music is set up, and the
                // transition ends.
                if (transitionStep < 5) {
                    if (loadingShown) {
                        loadPhase(nextState, transitionStep);
                        transitionStep++;
                    }
                    break;
                }
                // After the five load steps the new state is shown. The world list replaces the
                // canvas on the display, and play starts its world's music.
                if (nextState == ST_WORLD_SELECT) {
                    showWorldList();
                }
                if (nextState == ST_PLAYING) {
                    int worldIndex = 1;
                    for (int i = 5; i >= 0; i--) {
                        if (levelToLoad >= worldStartLevels[i]) {
                            worldIndex = i + 1;
                            i = -1;
                        }
                    }
                    GameManager.playTrack(100 + worldIndex - 1, 50);
                }
                // The state changes only here, so paintContent keeps drawing the loading screen
                // until every step has run.
                state = nextState;
                break;

            case ST_PLAYING:
                // Time since the level or window began. The cap keeps it from growing without
                // limit while a window waits.
                if (resultElapsed < 50000) {
                    resultElapsed += deltaTime;
                }
                // While a text window is up the level is frozen. Only the window handles input,
                // and neither tick nor the result countdown runs.
                if (textVisible) {
                    updateTextWindow();
                    break;
                }
                if (resultTimer > 0) {
                    resultTimer -= deltaTime;
                    if (resultTimer <= 0) {
                        int score = 0;
                        if (outcome == GAME_WON || outcome == LEVEL_CLEARED) {
                            // The base score per level index comes from the table, less one point
                            // per second of levelTimer, and never goes below zero. For example,
                            // index 2 after 40000 ms scores 240 - 40 = 200. The table has 15
                            // entries, so currentLevel must stay between 0 and 14.
                            score = new int[]{
                                    120, 240, 240, 200, 260, 280, 230, 290, 420,
                                    280, 280, 350, 350, 420, 180
                            }
                                    [currentLevel]
                                    - levelTimer / 1000;
                            if (score < 0) {
                                score = 0;
                            }
                            // The level score is multiplied by starCount + 1. For example, 200
                            // with 2 stars adds 600.
                            int multiplier = starCount + 1;
                            totalScore += multiplier * score;

                            try {
                                int prevMax = unlockedWorlds;
                                // unlockedWorlds holds an unlocked world number from 1 to 6, worked out
                                // from levelToLoad. An earlier value within that range that is
                                // higher is kept, so progress never goes down.
                                for (int i = 5; i >= 0; i--) {
                                    if (levelToLoad >= worldStartLevels[i]) {
                                        unlockedWorlds = i + 1;
                                        i = -1;
                                    }
                                }
                                if (prevMax >= 1 && prevMax <= 6 && prevMax > unlockedWorlds) {
                                    unlockedWorlds = prevMax;
                                }
                                // The save stores the level to load next, so after a clear it
                                // holds the following level.
                                savedLevel = levelToLoad;
                                saveToStore("save");
                            } catch (Exception e) {
                            }
                        }
                        // Style values 3 and 1 given to wrapText are the color models that
                        // applyColor maps to yellow and white.
                        if (outcome == GAME_WON) {
                            GameManager.playCue(4);
                            initTextWindow(
                                    Font.getFont(Font.FACE_PROPORTIONAL,
                                            Font.STYLE_BOLD, Font.SIZE_SMALL),
                                    2, 30, 172, 121, true);
                            wrapText(
                                    new StringBuffer().append(GameMIDlet.getText(15))
                                            .append("\n\n").toString(),
                                    3);
                            wrapText(
                                    new StringBuffer().append(GameMIDlet.getText(19))
                                            .append(" ").append(score)
                                            .toString(),
                                    1);
                            // The star-count line is left out for the first and last level
                            // indexes.
                            if (currentLevel != 0 && currentLevel != 14) {
                                wrapText(new StringBuffer()
                                                .append(GameMIDlet.getText(26))
                                                .append(" ").append(starCount)
                                                .toString(),
                                        1);
                            }
                            wrapText(new StringBuffer()
                                            .append(GameMIDlet.getText(27)).append(" ")
                                            .append((starCount + 1) * score)
                                            .toString(),
                                    1);
                            wrapText(new StringBuffer()
                                            .append(GameMIDlet.getText(28)).append(" ")
                                            .append(totalScore).toString(),
                                    3);
                        } else if (outcome == LEVEL_CLEARED) {
                            // The clear window shows the same score lines as the win window under
                            // a different heading.
                            GameManager.playCue(8);
                            initTextWindow(
                                    Font.getFont(Font.FACE_PROPORTIONAL,
                                            Font.STYLE_BOLD, Font.SIZE_SMALL),
                                    2, 30, 172, 121, true);
                            wrapText(
                                    new StringBuffer().append(GameMIDlet.getText(30))
                                            .append("\n").toString(),
                                    3);
                            wrapText(
                                    new StringBuffer().append(GameMIDlet.getText(19))
                                            .append(" ").append(score)
                                            .toString(),
                                    1);
                            if (currentLevel != 0 && currentLevel != 14) {
                                wrapText(new StringBuffer()
                                                .append(GameMIDlet.getText(26))
                                                .append(" ").append(starCount)
                                                .toString(),
                                        1);
                            }
                            wrapText(new StringBuffer()
                                            .append(GameMIDlet.getText(27)).append(" ")
                                            .append((starCount + 1) * score)
                                            .toString(),
                                    1);
                            wrapText(new StringBuffer()
                                            .append(GameMIDlet.getText(28)).append(" ")
                                            .append(totalScore).toString(),
                                    3);
                        } else if (outcome == GAME_OVER) {
                            initTextWindow(
                                    Font.getFont(Font.FACE_PROPORTIONAL,
                                            Font.STYLE_BOLD, Font.SIZE_SMALL),
                                    2, 30, 172, 121, true);
                            wrapText(GameMIDlet.getText(16), 3);
                            wrapText(GameMIDlet.getText(17), 1);
                            // finalScore keeps the run's total, and the saved record then gets a
                            // score of 0 while keeping savedLevel and unlockedWorlds.
                            finalScore = totalScore;
                            gameOver = true;
                            try {
                                totalScore = 0;
                                saveToStore("save");
                            } catch (Exception e2) {
                            }
                            GameManager.playCue(6);
                        }
                        // gameState takes the outcome only now, so drawTextWindow's dark theme and
                        // updateTextWindow's closing rules begin with the window.
                        resultElapsed = 0;
                        resultTimer = 0;
                        gameState = outcome;
                    }
                }

                // animTicks advances once per frame, while tick may run one logic step or none.
                animTicks = (animTicks + deltaTime) % 1000;
                tick(deltaTime);
                break;

            default:
                break;
        }
    }

    private void setHeroX(int newX) {
        this.heroFixedX = newX;
        // heroFixedX and heroFixedY are fixed-point values (<< 7). The pixel copies are kept in step on
        // every set.
        heroX = this.heroFixedX >> 7;
    }

    private void setHeroY(int newY) {
        this.heroFixedY = newY;
        heroY = this.heroFixedY >> 7;
    }

    /**
     * Follows the hero; a jump of the hero is absorbed into an offset
     * that eases back to zero, and the view is clamped to the map.
     */
    private void updateCamera() {
        // The goal is the hero's fixed-point position times 4 plus a screen offset. 4864 - 45056 =
        // -40192 is about -78.5 px, which puts the hero's centre near column 88 of the view. For
        // y, -38656 is about -75.5 px.
        int goalX = (heroFixedX << 2) + 4864 - 45056;
        int goalY = (heroFixedY << 2) + 7936 - 46592;
        int prevGoalX = cameraGoalX;
        int prevGoalY = cameraGoalY;
        cameraGoalX = goalX;
        cameraGoalY = goalY;
        // The change in goal is subtracted from the offset, so a sudden hero move first leaves the
        // view in place and is then eased in.
        cameraOffsetY -= cameraGoalY - prevGoalY;
        cameraOffsetX -= cameraGoalX - prevGoalX;
        int velTargetX;
        // The target velocity always points the offset back toward zero at 1028 units, about 2 px
        // per step.
        if (cameraOffsetX < 0) {
            velTargetX = 1028;
        } else if (cameraOffsetX > 0) {
            velTargetX = -1028;
        } else {
            velTargetX = 0;
        }
        int velTargetY;
        if (cameraOffsetY < 0) {
            velTargetY = 1028;
        } else if (cameraOffsetY > 0) {
            velTargetY = -1028;
        } else {
            velTargetY = 0;
        }
        // Velocity changes by 64 per step, so it takes about 16 steps to reach full easing speed
        // and as many to turn around.
        if (cameraVelX < velTargetX) {
            cameraVelX += 64;
            if (cameraVelX > velTargetX) {
                cameraVelX = velTargetX;
            }
        } else {
            cameraVelX -= 64;
            if (cameraVelX < velTargetX) {
                cameraVelX = velTargetX;
            }
        }
        if (cameraVelY < velTargetY) {
            cameraVelY += 64;
            if (cameraVelY > velTargetY) {
                cameraVelY = velTargetY;
            }
        } else {
            cameraVelY -= 64;
            if (cameraVelY < velTargetY) {
                cameraVelY = velTargetY;
            }
        }
        // The offset stops at zero instead of overshooting when velocity carries it past.
        if (cameraVelX < 0) {
            cameraOffsetX += cameraVelX;
            if (cameraOffsetX < 0) {
                cameraOffsetX = 0;
            }
        } else {
            cameraOffsetX += cameraVelX;
            if (cameraOffsetX > 0) {
                cameraOffsetX = 0;
            }
        }
        if (cameraVelY < 0) {
            cameraOffsetY += cameraVelY;
            if (cameraOffsetY < 0) {
                cameraOffsetY = 0;
            }
        } else {
            cameraOffsetY += cameraVelY;
            if (cameraOffsetY > 0) {
                cameraOffsetY = 0;
            }
        }
        // ±10240 units is 20 px, the most the view can lag behind the hero.
        if (cameraOffsetX > 10240) {
            cameraOffsetX = 10240;
        } else if (cameraOffsetX < -10240) {
            cameraOffsetX = -10240;
        }
        if (cameraOffsetY > 10240) {
            cameraOffsetY = 10240;
        } else if (cameraOffsetY < -10240) {
            cameraOffsetY = -10240;
        }
        // Java's + binds tighter than >>, so goal plus offset is summed first and then shifted to
        // pixels. The goal is the hero position shifted left by 2, so the >> 9 nets out to the
        // hero's fixed-point value >> 7 (a pixel) minus a constant screen offset.
        cameraX = cameraGoalX + cameraOffsetX >> 9;
        cameraY = cameraGoalY + cameraOffsetY >> 9;
        // Left and top are clamped first, then right and bottom. On a map narrower than the view
        // the right clamp wins.
        if (cameraX < 0) {
            cameraX = 0;
        }
        if (cameraY < 0) {
            cameraY = 0;
        }
        // The -1 keeps cameraX + 176 strictly inside the map width.
        if (cameraX + 176 >= mapWidth * SIZE_TILE) {
            cameraX = mapWidth * SIZE_TILE - 176 - 1;
        }
        if (cameraY + 182 >= mapHeight * SIZE_TILE) {
            cameraY = mapHeight * SIZE_TILE - 182 - 1;
        }
    }

    /**
     * Counts a timer down by speed and stops at 0. Zero or negative values are returned unchanged,
     * so callers can keep negative values as separate states.
     */
    private int decayToward(int value, int speed) {
        if (value <= 0) {
            return value;
        }
        if (value - speed > 0) {
            return value - speed;
        }
        return 0;
    }

    // ═════════════════════════════════════════════════════════════════
    //  Input
    // ═════════════════════════════════════════════════════════════════

    /**
     * Folds the raw key states (diagonal keys included) into the four
     * direction flags; opposite directions cancel each other.
     */
    private void readDirectionKeys() {
        this.diagonalInput = false;
        // Pressed flags are ORed in along with held ones, so a tap released before this step still
        // counts once.
        this.buttonPressed[0] = this.keyHeld[0] || this.keyHeld[6]
                || this.keyHeld[5] || this.buttonPressed[0]
                || this.buttonPressed[6] || this.buttonPressed[5];
        this.buttonPressed[2] = this.keyHeld[2] || this.keyHeld[8]
                || this.keyHeld[7] || this.buttonPressed[2]
                || this.buttonPressed[8] || this.buttonPressed[7];
        this.buttonPressed[1] = this.keyHeld[1] || this.keyHeld[5]
                || this.keyHeld[7] || this.buttonPressed[1]
                || this.buttonPressed[5] || this.buttonPressed[7];
        this.buttonPressed[3] = this.keyHeld[3] || this.keyHeld[6]
                || this.keyHeld[8] || this.buttonPressed[3]
                || this.buttonPressed[6] || this.buttonPressed[8];
        // The diagonal indexes are cleared once folded, so they never drive anything on their own.
        this.buttonPressed[5] = false;
        this.buttonPressed[7] = false;
        this.buttonPressed[6] = false;
        this.buttonPressed[8] = false;
        // Equal flags mean both or neither. Both are cleared, so up with down, or left with right,
        // does nothing.
        if (this.buttonPressed[0] == this.buttonPressed[2]) {
            this.buttonPressed[0] = false;
            this.buttonPressed[2] = false;
        }
        if (this.buttonPressed[1] == this.buttonPressed[3]) {
            this.buttonPressed[1] = false;
            this.buttonPressed[3] = false;
        }
        // Computed after cancelling, so pressing up, down and right together is not diagonal.
        this.diagonalInput = (this.buttonPressed[1] || this.buttonPressed[3])
                && (this.buttonPressed[0] || this.buttonPressed[2]);
        // Fire follows only the held state. Releasing fire is what lets handleInput throw a
        // charged shot.
        this.buttonPressed[4] = this.keyHeld[4];
    }

    /**
     * Up/down moves the rope position within its limits and leaves the rope
     * at either end; left/right turns the hero or leaves it sideways.
     */
    private void handleRopeKeys() {
        int extraSpeed = 92;
        if (buttonPressed[0]) {
            // ridePos is in 1/128 rope points. 128 is point 1, the highest reachable point, and
            // climbing stops there. Pressing up again at the top jumps off.
            if (ridePos > 128) {
                ridePos -= 15;
                if (ridePos <= 128) {
                    clearMoveKeys();
                    ridePos = 128;
                }
            } else {
                setAction(A_LEFT_ROPE);
                heroSpeedY = -1080;
                heroVelX = 0;
            }
        } else if (buttonPressed[2]) {
            // The lowest position is 10 units above the last point. Down at the bottom lets go
            // with no speed.
            if (ridePos < (ropePointCount[rideIndex] - 1 << 7) - 10) {
                ridePos += 15;
                if (ridePos >= (ropePointCount[rideIndex] - 1 << 7) - 10) {
                    clearMoveKeys();
                    ridePos = (ropePointCount[rideIndex] - 1 << 7) - 10;
                }
            } else {
                setAction(A_LEFT_ROPE);
                heroSpeedY = 0;
                heroVelX = 0;
            }
        }
        if (buttonPressed[1]) {
            // The first press toward the other side only turns the hero. A press in the facing
            // direction leaves the rope with a jump, unless down is held.
            if (facing != 1 && action != A_LEFT_ROPE) {
                clearMoveKeys();
                facing = 1;
            } else {
                if (!buttonPressed[2]) {
                    heroSpeedY = -1080;
                }
                // 370 + 92 gives a leave speed of 462, faster than the 370 walk speed.
                heroVelX = 370 + extraSpeed;
                setAction(A_LEFT_ROPE);
            }
            facing = 1;
        } else if (buttonPressed[3]) {
            // Pressing left while facing right clears the keys, and facing is then set to left
            // below, so the next press leaves the rope.
            if (facing != 0 && action != A_LEFT_ROPE) {
                clearMoveKeys();
            } else {
                if (!buttonPressed[2]) {
                    heroSpeedY = -1080;
                }
                heroVelX = -(370 + extraSpeed);
                setAction(A_LEFT_ROPE);
            }
            facing = 0;
        }
    }

    /**
     * Up/down leaves the zip line with the matching velocity; left/right only
     * takes effect together with a vertical key.
     */
    private void handleZipLineKeys() {
        // Up leaves with a jump of -1080, and down drops straight off. Both stop horizontal speed.
        if (buttonPressed[0]) {
            heroSpeedY = -1080;
            heroVelX = 0;
            setAction(A_LEFT_ZIP_LINE);
        } else if (buttonPressed[2]) {
            setAction(A_LEFT_ZIP_LINE);
            heroSpeedY = 0;
            heroVelX = 0;
        }

        // A sideways press adds horizontal speed only when it comes with a vertical key that has
        // already ended the ride.
        if (buttonPressed[1]) {
            if (diagonalInput) {
                heroVelX = 370;
                setAction(A_LEFT_ZIP_LINE);
            }
        } else if (buttonPressed[3]) {
            if (diagonalInput) {
                heroVelX = -370;
                setAction(A_LEFT_ZIP_LINE);
            }
        }
    }

    /**
     * Puts a projectile into the next of the eight ring-buffer slots.
     */
    private void spawnProjectile(int type, int velX, int velY, int startX, int startY) {
        projectileX[projectileSlot] = startX << 7;
        projectileY[projectileSlot] = startY << 7;
        projectileVelX[projectileSlot] = velX;
        projectileVelY[projectileSlot] = velY;
        projectileTypes[projectileSlot] = type;
        // When all eight slots are in use, the oldest shot is overwritten.
        projectileSlot = (projectileSlot + 1) % 8;
    }

    /**
     * Approximate distance: the longer axis plus 0.4 of the shorter one.
     */
    private int distance(int deltaX, int deltaY) {
        // For (30, 10) it gives 30 + 4 = 34, against a true distance of 31.6.
        int absX = abs(deltaX);
        int absY = abs(deltaY);
        if (absX > absY) {
            return absX + (absY << 2) / 10;
        }
        return absY + (absX << 2) / 10;
    }

    /**
     * Walks from the target back to the source in 20-pixel steps along the
     * longer axis and reports whether no solid tile lies on the way; with
     * isSwitchBlock tile 19 does not block.
     */
    private boolean isPathClear(int deltaX, int deltaY, int srcX, int srcY, boolean isSwitchBlock) {
        // tileTypes marks tile id 19 as solid. It is not counted as blocking when isSwitchBlock is
        // set.
        boolean clear = true;
        int passTile = 19;

        // A zero vector is nudged one pixel right, so the walk still tests the target's tile.
        if (deltaX == 0 && deltaY == 0) {
            deltaX = 1;
        }
        int stepX = deltaX;
        int stepY = deltaY;

        if (abs(deltaX) > abs(deltaY)) {
            // The first test is at the target itself, so a target inside a solid tile is never
            // clear.
            if (tileTypes[pixelToTile(srcX + stepX, srcY + stepY)] == 3
                    && (!isSwitchBlock || pixelToTile(srcX + stepX, srcY + stepY) != passTile)) {
                clear = false;
            }
            // Each step moves 20 px toward the source on the long axis and the matching share on
            // the short one. For (60, 30) the samples are (60, 30), (40, 20), (20, 10) and (0, 0),
            // which is the source tile itself.
            while (stepX != 0 && clear) {
                if (stepX > 0) {
                    stepX -= SIZE_TILE;
                    if (stepX < 0) {
                        stepX = 0;
                    }
                } else {
                    stepX += SIZE_TILE;
                    if (stepX > 0) {
                        stepX = 0;
                    }
                }
                // Short-axis steps use integer division, so a small short axis may stay unchanged
                // until the long one reaches zero.
                if (stepY > 0) {
                    stepY -= abs(deltaY) * SIZE_TILE / abs(deltaX);
                    if (stepY < 0) {
                        stepY = 0;
                    }
                } else if (stepY < 0) {
                    stepY += abs(deltaY) * SIZE_TILE / abs(deltaX);
                    if (stepY > 0) {
                        stepY = 0;
                    }
                }
                if (tileTypes[pixelToTile(srcX + stepX, srcY + stepY)] == 3
                        && (!isSwitchBlock || pixelToTile(srcX + stepX, srcY + stepY) != passTile)) {
                    clear = false;
                }
            }
        } else {
            // Y-dominant step — same walk with the axis roles swapped
            if (tileTypes[pixelToTile(srcX + stepX, srcY + stepY)] == 3
                    && (!isSwitchBlock || pixelToTile(srcX + stepX, srcY + stepY) != passTile)) {
                clear = false;
            }
            // The Y-dominant walk ends when stepY reaches zero, with stepX shrinking by the
            // matching share.
            while (stepY != 0 && clear) {
                if (stepY > 0) {
                    stepY -= SIZE_TILE;
                    if (stepY < 0) {
                        stepY = 0;
                    }
                } else {
                    stepY += SIZE_TILE;
                    if (stepY > 0) {
                        stepY = 0;
                    }
                }
                if (stepX > 0) {
                    stepX -= abs(deltaX) * SIZE_TILE / abs(deltaY);
                    if (stepX < 0) {
                        stepX = 0;
                    }
                } else if (stepX < 0) {
                    stepX += abs(deltaX) * SIZE_TILE / abs(deltaY);
                    if (stepX > 0) {
                        stepX = 0;
                    }
                }
                if (tileTypes[pixelToTile(srcX + stepX, srcY + stepY)] == 3
                        && (!isSwitchBlock || pixelToTile(srcX + stepX, srcY + stepY) != passTile)) {
                    clear = false;
                }
            }
        }
        return clear;
    }

    private boolean isFar(int deltaX, int deltaY) {
        // Far means more than 15 px vertically or 30 px horizontally from the hero's centre. Far
        // targets need a thrown shot.
        return abs(deltaY) > 15 || abs(deltaX) > 30;
    }

    /**
     * Reports whether the switch block toggles or its platform or gate is in the
     * opposite state to the block's own action.
     */
    private boolean switchWouldChange(int switchBlock) {
        // A toggle always counts. A block of action 0 counts when its platform or gate is
        // inactive, and any other action counts when it is active.
        if (switchBlockAction[switchBlock] == SWITCH_TOGGLE) {
            return true;
        }
        // Action 0 turns the target on: the platform moves and the gate closes.
        boolean turnsOn = switchBlockAction[switchBlock] == 0;
        int targetId = switchBlockTargetId[switchBlock];
        // The first bound platform or gate that would change makes the block worth targeting.
        for (int i = 0; i < platformCount; i++) {
            if (targetId == platformSwitchId[i] && turnsOn != platformMoving[i]) {
                return true;
            }
        }
        for (int i = 0; i < gateCount; i++) {
            if (targetId == gateSwitchId[i] && turnsOn != gateClosed[i]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Picks the nearest reachable target closer than bestDist in the facing
     * direction and stores it as the aim point.
     */
    private void findNearest(int px, int py, int[] targetLife, int[] targetsX, int[] targetsY, int targetWidth, int targetHeight, int direction, int bestDist, int candidateType) {
        // Each call may only lower bestDist, and updateFrame passes in the previous group's
        // result. A later group replaces an earlier pick only when it is strictly nearer.
        int length = targetsX.length;
        int halfWidth = targetWidth >> 1;
        int halfHeight = targetHeight >> 1;
        for (int i = 0; i < length; i++) {
            // A null targetLife treats every target as alive. TARGET_JETI skips targets whose jetiBuriedTimer
            // is positive.
            if ((targetLife == null || targetLife[i] > 0)
                    && (candidateType != TARGET_JETI || jetiBuriedTimer[i] <= 0)) {
                int deltaX = targetsX[i] + halfWidth - px;
                int deltaY = targetsY[i] + halfHeight - py;
                // Measured from the hero's centre to the target's centre with the approximate
                // distance.
                int dist = distance(deltaX, deltaY);
                if (dist < bestDist) {
                    boolean isSwitchBlock = candidateType == TARGET_SWITCH_BLOCK;
                    boolean anyDirection = candidateType == TARGET_SIGN;
                    // Direction 0 accepts targets to the left, 1 those to the right, and
                    // TARGET_SIGN accepts either.
                    if ((deltaX <= 0 && direction == 0
                            || deltaX >= 0 && direction == 1
                            || anyDirection)
                            && isPathClear(deltaX, deltaY, px, py, isSwitchBlock)) {
                        boolean far = isFar(deltaX, deltaY);
                        // Far targets are taken only while special shots remain, and never for
                        // TARGET_SIGN. A switch block also needs switchWouldChange. bestDist shrinks as
                        // matches are found, so the last one kept is the nearest.
                        if ((!far || ammo > 0 && !anyDirection)
                                && (!isSwitchBlock || switchWouldChange(i))) {
                            bestDist = dist;
                            targetFar = far;
                            targetIndex = i;
                            this.targetType = candidateType;
                            aimX = targetsX[i] + halfWidth;
                            aimY = targetsY[i] + halfHeight;
                        }
                    }
                }
            }
        }
        // Kept so the next group's call starts from the best distance so far.
        this.bestDistance = bestDist;
    }

    /**
     * Fires a projectile toward the aim point, or forward and slightly
     * upward when there is no target.
     */
    private void throwAtTarget(int type, int speed, int px, int py, int pw, int ph, int direction) {
        int deltaX = 0;
        int deltaY = 0;
        boolean noTarget = false;

        // targetType -1 means findNearest found nothing this step.
        if (targetType != -1) {
            deltaX = aimX - (px + pw / 2);
            deltaY = aimY - (py + ph / 5);
        } else {
            noTarget = true;
        }

        if (!noTarget) {
            // The aim is raised 6 px unless the target is at least 40 px below.
            if (deltaY < 40) {
                deltaY -= 6;
            }
            int velX;
            int velY;
            // The longer axis gets the full speed and the other its share. For deltaX 60 and an
            // adjusted deltaY of -26 at speed 605, velX is 605 and velY -262.
            if (abs(deltaX) > abs(deltaY)) {
                velX = deltaX * speed / abs(deltaX);
                velY = deltaY * speed / abs(deltaX);
            } else {
                velX = deltaX * speed / abs(deltaY);
                velY = deltaY * speed / abs(deltaY);
            }
            // A shot is spent on both branches, so ammo can go below zero.
            ammo--;
            spawnProjectile(type, velX, velY, px + pw / 2, py + ph / 4);
        } else {
            // With no target the shot leaves forward at full speed, rising at a quarter of it.
            int velX;
            if (direction == 0) {
                velX = -speed;
            } else {
                velX = speed;
            }
            int velY = -speed / 4;
            ammo--;
            spawnProjectile(type, velX, velY, px + pw / 2, py + ph / 4);
        }
    }



  // ==================================================================
  //                         STATE VARIABLES
  // ==================================================================

  private boolean auxFlag = false;
  private int auxValue;
  private int heroX;
  private int heroY;
  private int heroSpeedY;
  private int targetIndex;
  private int targetType;
  /**
   * True between a fire press on a far target and the release of fire. Meanwhile updateFrame
   * raises throwPower.
   */
  private boolean charging;
  /**
   * Whether the current strike has already been applied. A strike hits at most once per 500 ms.
   */
  private boolean strikeLanded;
  /** Flash timer, set by showPickupIcon. */
  private int pickupIconTimer;
  /**
   * Icon id shown above the hero by drawPickupIcon: 17 heart, 18 ammo, 19 star.
   */
  private int pickupIcon;
  /**
   * Set for level 0 so that the first sign opens by itself.
   */
  private boolean firstSignPending;
  /**
   * Tile column and row of the last ledge found by tryGrabLeft or tryGrabRight.
   */
  private int grabTileX;
  private int grabTileY;
  /**
   * When set, leaving a wall by jumping keeps the current horizontal velocity instead of the small
   * push.
   */
  private boolean keepMomentum;
  private int[] auxTable;
  int crumbleCount;

  // ==================================================================
  //                              INPUT
  // ==================================================================

  /**
   * Processes the keys pressed this frame.
   */
  private void handleInput() {
    // Runs once per logic step from updateFrame, before movement. It starts strikes and throws,
    // changes the action from the direction keys, and clears every pressed flag at the end.
    readDirectionKeys();
    // A queued use runs only when targetType is 3 and targetIndex is 0; firstSignPending stays
    // set until that holds.
    if (firstSignPending && targetType == TARGET_SIGN && targetIndex == 0) {
      firstSignPending = false;
      readSign(targetIndex);
    }
    if (buttonPressed[4]) {
      // A new press is ignored while action is 3, 7 or 10, during a charge, or while throwTimer
      // or strikeTimer is still running.
      if (action != 3 && action != 7 && action != 10 && !charging && throwTimer == 0 && strikeTimer == 0) {
        // A far target with shots left starts a charge. Releasing fire later throws with
        // throwPower, which updateFrame raises from 1100 to at most 1400.
        if (targetType != -1 && targetFar && ammo > 0) {
          throwPower = 1100;
          charging = true;
          throwTimer = 500;
        } else {
          // Otherwise fire starts a 500 ms close strike, or reads the sign when the target is one.
          if (targetType != TARGET_SIGN) {
            strikeTimer = 500;
            strikeLanded = false;
          } else {
            readSign(targetIndex);
          }
          // Clearing the held flag makes the next step see no fire, so holding the key does not
          // repeat the strike.
          keyHeld[4] = false;
        }
      }
    } else if (charging) {
      // Speed is throwPower * 0.55: 605 at the start of a charge and 770 at the cap.
      throwAtTarget(1, throwPower * 550 / 1000, heroX, heroY, 19, 31, facing);
      charging = false;
    }
    // Only one use per strikeTimer period: strikeLanded blocks repeats until key 4 resets it.
    if (strikeTimer > 0 && !strikeLanded && !targetFar) {
      // The strike takes effect on the first step that has a near target. A near switch block is
      // flipped, and a near enemy loses one health.
      if (targetType == TARGET_SWITCH_BLOCK) {
        hitSwitchBlock(targetIndex);
        strikeLanded = true;
      } else if (targetType != TARGET_SIGN && targetType != -1) {
        damageTarget(targetType, targetIndex);
        strikeLanded = true;
      }
    }
    // Rope and zip-line rides read keys through their own handlers and skip the walking rules
    // below.
    if (action == 5) {
      handleRopeKeys();
    } else if (action == 10) {
      handleZipLineKeys();
    } else {
      // Releasing down ends a drop-through and makes the hero airborne again.
      if (action == 2 && !buttonPressed[2]) {
        setAction(1);
      }
      if (buttonPressed[0]) {
        // The move runs if the action is not a climb-capable one, or if either of the two climbable-wall
        // probes (the current box, or the box 370 fixed units up, shifted down by 7) finds
        // nothing. The else branches run only when both find a climbable wall.
        if (action != A_LEFT_ZIP_LINE && action != 8 && action != 1 && action != A_LEFT_ROPE && action != 3
            || !besideClimbableWall(heroX, heroY, 19, 31, heroSpeedX, heroSpeedY)
            || !besideClimbableWall(heroX, heroFixedY - 370 >> 7, 19, 31, heroSpeedX, heroSpeedY)) {
          // From a ledge hang, up climbs over with -864 and marks the ledge as left.
          if (action == 7) {
            heroSpeedY = -864;
            setAction(8);
          } else if (action == 3) {
            if (!keepMomentum) {
              if (facing == 0) {
                heroVelX = -92;
              } else {
                heroVelX = 92;
              }
            }
            heroSpeedY = -1080;
            setAction(1);
          } else if (action == 0 || action == 9) {
            heroSpeedY = -1080;
            setAction(1);
          }
        } else if (action == 3) {
          heroSpeedY = -370;
          // It climbs 370 per step; if no climbable wall lies 740 ahead, up-related keys are dropped so
          // the climb stops at the end.
          if (!besideClimbableWall(heroX, heroFixedY - 740 >> 7, 19, 31, heroSpeedX, heroSpeedY)) {
            keyHeld[0] = false;
            keyHeld[6] = false;
            keyHeld[5] = false;
          }
        } else {
          // With walls on both probes, an airborne, rope-leaving, ledge-leaving or
          // zip-line-leaving hero starts climbing.
          setAction(3);
        }
      }
      if (buttonPressed[2]) {
        // Mirrors the up case, with action 2 (dropping) also able to grab a wall.
        if (action != 3 && action != 8 && action != 1 && action != A_LEFT_ROPE && action != A_LEFT_ZIP_LINE && action != 2
            || !besideClimbableWall(heroX, heroY, 19, 31, heroSpeedX, heroSpeedY)
            || !besideClimbableWall(heroX, heroFixedY + 370 >> 7, 19, 31, heroSpeedX, heroSpeedY)) {
          // Down from a ledge lets go.
          if (action == 7) {
            setAction(8);
          } else if (action != A_LEFT_ROPE && action != 8 && action != A_LEFT_ZIP_LINE) {
            // Otherwise down starts a drop-through, which makes landsOnFloor and overlapsPlatform
            // ignore one-way floors and moving platforms.
            setAction(2);
          }
        } else if (action == 3) {
          heroSpeedY = 370;
          // The same as the upward case, mirrored: it stops when no climbable wall lies 740 below.
          if (!besideClimbableWall(heroX, heroFixedY + 740 >> 7, 19, 31, heroSpeedX, heroSpeedY)) {
            keyHeld[2] = false;
            keyHeld[8] = false;
            keyHeld[7] = false;
          }
        } else {
          // Next to a wall on both probes, down also starts climbing.
          setAction(3);
        }
      }
      if (buttonPressed[1]) {
        // Walk speed is 370. Climbing, hanging and rides replace it later in updateFrame.
        heroVelX = 370;
        facing = 1;
        // With no climbable wall beside the box, climbing leaves it. Holding up at the same time turns
        // this into a jump.
        if (action == 3 && !besideClimbableWall(heroX, heroY, 19, 31, heroSpeedX, heroSpeedY)) {
          if (buttonPressed[0]) {
            heroSpeedY = -1080;
          }
          setAction(1);
        }
        // Moving sideways while hanging lets go, unless tryGrab still finds a ledge on that side.
        if (action == 7 && !tryGrab(heroX, heroY, 19, 31, heroSpeedX, heroSpeedY)) {
          setAction(8);
        }
      }
      if (buttonPressed[3]) {
        // Mirror of the right-hand case.
        heroVelX = -370;
        facing = 0;
        if (action == 3 && !besideClimbableWall(heroX, heroY, 19, 31, heroSpeedX, heroSpeedY)) {
          if (buttonPressed[0]) {
            heroSpeedY = -1080;
          }
          setAction(1);
        }
        if (action == 7 && !tryGrab(heroX, heroY, 19, 31, heroSpeedX, heroSpeedY)) {
          setAction(8);
        }
      }
    }
    for (int i = 0; i < 9; i++) {
      // Pressed flags are cleared every frame after the handlers run, so each press is seen once;
      // keyHeld is left as is.
      buttonPressed[i] = false;
    }
  }

  // ==================================================================
  //                    NAVIGATION AND COLLISION
  // ==================================================================

  /**
   * Checks whether (x, y) lies inside a closed gate.
   */
  public boolean isSolidAt(int x, int y) {
    for (int j = 0; j < gateCount; j++) {
      // Gate extents are stored in 20-pixel tile units and scaled to pixels here; the right and
      // bottom edges are exclusive.
      if (gateClosed[j] && x >= gateCol[j] * SIZE_TILE && x < (gateCol[j] + gateWidth[j]) * SIZE_TILE
          && y >= gateRow[j] * SIZE_TILE && y < (gateRow[j] + gateHeight[j]) * SIZE_TILE)
        return true;
    }
    return false;
  }

  /**
   * Checks for ceiling collision.
   */
  public boolean hitsCeiling(int x, int y, int w, int h, int vx, int vy) {
    // Only a rising box can hit a ceiling.
    if (vy >= 0) return false;
    // The probe row is one above the box top, at the box's left and right columns.
    int checkY = hitBoxTop(y, h) - 1;
    int checkX = hitBoxRight(x, w);
    int checkX2 = hitBoxLeft(x, w);
    // Tested only when the probe row is the last row of a tile, where the box top meets a tile
    // boundary. sweepVertical moves 1 px at a time, so that row is always visited.
    if (checkY % SIZE_TILE != 19) return false;
    if (tileTypes[pixelToTile(checkX, checkY)] == 3) return true;
    return tileTypes[pixelToTile(checkX2, checkY)] == 3;
  }

  /**
   * Checks for floor collision.
   */
  public boolean landsOnFloor(int x, int y, int w, int h, int vx, int vy) {
    // A rising box never lands, so a jump passes up through one-way tiles.
    if (vy < 0) return false;
    // The probe row is one pixel below the collision box, which is 7 px above the sprite bottom.
    int checkY = hitBoxBottom(y, h) + 1;
    int checkX = hitBoxRight(x, w);
    int checkX2 = hitBoxLeft(x, w);
    // The map bottom, one pixel above mapHeight tiles of 20, always counts as floor whatever lies
    // there.
    if (y + h + 1 >= mapHeight * SIZE_TILE - 1) return true;
    if (reachesPitBottom(x, y, w, h, vx, vy)) return true;
    // Tile checks run only when the row below the feet begins a tile; pit and map-bottom checks
    // come first and are not bound by this.
    if (checkY % SIZE_TILE != 0) return false;
    int tile1 = tileTypes[pixelToTile(checkX, checkY)];
    // Tiles of type 2 are passed through while action is 2
    boolean droppingThrough = (action == 2);
    if (tile1 == 3 || (!droppingThrough && tile1 == 2)) return true;
    int tile2 = tileTypes[pixelToTile(checkX2, checkY)];
    return tile2 == 3 || (!droppingThrough && tile2 == 2);
  }

  /**
   * Lowers the column entries of breakable tiles (100, 101) just below the feet.
   */
  public void crumbleUnderFeet(int x, int y, int w, int h, int vx, int vy) {
    // -1 in a column marks that foot as not on a crumble tile.
    int leftCol = -1, leftRow = -1, rightCol = -1, rightRow = -1;
    int checkY = hitBoxBottom(y, h) + 1;
    // Only a box resting exactly on a tile top, and not rising, can start crumbling.
    if (vy < 0 || checkY % SIZE_TILE != 0) return;
    int checkX = hitBoxRight(x, w);
    int checkX2 = hitBoxLeft(x, w);
    // Raw tile ids are read here, since getEffectiveTile would turn 100 and 101 into 6.
    int tile1 = tileAtPixel(checkX2, checkY);
    if (tile1 == 100 || tile1 == 101) { leftCol = checkX2 / SIZE_TILE; leftRow = checkY / SIZE_TILE; }
    int tile2 = tileAtPixel(checkX, checkY);
    if (tile2 == 100 || tile2 == 101) { rightCol = checkX / SIZE_TILE; rightRow = checkY / SIZE_TILE; }

    // Each foot is handled on its own. A column entry drops only when it is exactly
    // crumbleDelay, so a second contact in the same frame does not lower it twice.
    if (leftCol != -1) {
      for (int j = 0; j < crumbleCount; j++) {
        int colIdx = leftCol - crumbleTileX[j];
        if (crumbleTileY[j] == leftRow && colIdx >= 0 && colIdx < crumbleWidth[j]
            && crumbleTimers[j][colIdx] == crumbleDelay)
          crumbleTimers[j][colIdx] = crumbleDelay - 1;
      }
    }
    if (rightCol != -1) {
      for (int j = 0; j < crumbleCount; j++) {
        int colIdx = rightCol - crumbleTileX[j];
        if (crumbleTileY[j] == rightRow && colIdx >= 0 && colIdx < crumbleWidth[j]
            && crumbleTimers[j][colIdx] == crumbleDelay)
          crumbleTimers[j][colIdx] = crumbleDelay - 1;
      }
    }
  }

  /**
   * Checks whether a tile just below the feet is of type 3 or 7.
   */
  public boolean standsOnIce(int x, int y, int w, int h, int vx, int vy) {
    // The ids come straight from pixelToTile, without the tileTypes lookup the other probes use,
    // and are compared with 3 and 7.
    if (vy < 0) return false;
    int checkY = hitBoxBottom(y, h) + 1;
    int checkX = hitBoxRight(x, w);
    // The left probe is tested first, then the right.
    int tile1 = pixelToTile(hitBoxLeft(x, w), checkY);
    if (tile1 == 3 || tile1 == 7) return true;
    int tile2 = pixelToTile(checkX, checkY);
    return tile2 == 3 || tile2 == 7;
  }

  /**
   * Checks whether the vertical move from prevY to y crosses one of the platforms.
   * Stores the index of the last platform in range in platformUnderfoot.
   */
  public boolean overlapsPlatform(int x, int y, int w, int h, int velY, int prevY) {
    // Feet rows before and after the move, with probe columns widened by one pixel on each side.
    int newFeetRow = hitBoxBottom(y, h) + 1;
    int rightX = hitBoxRight(x, w) + 1;
    int leftX = hitBoxLeft(x, w) - 1;
    int oldFeetRow = hitBoxBottom(prevY, h) + 1;
    int minY, maxY;
    // The span covers every feet row passed between the two positions, so a fast fall cannot skip
    // a platform top.
    if (oldFeetRow > newFeetRow) { minY = newFeetRow; maxY = oldFeetRow; }
    else { minY = oldFeetRow; maxY = newFeetRow; }
    // platformUnderfoot keeps the last platform whose vertical span was crossed, even when the
    // horizontal test then fails. -1 means none.
    platformUnderfoot = -1; platformMoveX = 0; platformMoveY = 0;

    // Dropping through (action 2) ignores moving platforms but not floes.
    if (action != 2) {
      for (int j = 0; j < platformCount; j++) {
        // Rising movement (velY < 0) never lands on a platform.
        if (velY < 0) continue;
        // A platform also counts when it moved through the feet this step, judged from its
        // previous and current y.
        if (!((minY <= platformY[j] && maxY >= platformPrevY[j])
          || (minY <= platformPrevY[j] && maxY >= platformY[j]))) continue;
        platformUnderfoot = j;
        // The horizontal test comes after platformUnderfoot is set, so a platform crossed only in
        // height is still recorded.
        if (rightX <= platformX[j] || leftX >= platformX[j] + platformWidth[j]) continue;
        return true;
      }
    }
    for (int j = 0; j < floeCount; j++) {
      if (velY < 0) continue;
      if (!((minY <= floeY[j] && maxY >= floePrevY[j])
        || (minY <= floePrevY[j] && maxY >= floeY[j]))) continue;
      // The floe index is offset by platformCount, so both groups share one numbering.
      platformUnderfoot = j + platformCount;
      if (rightX <= floeX[j] || leftX >= floeX[j] + floeWidth[j]) continue;
      return true;
    }
    return false;
  }

  // ==================================================================
  //                         TILE INTERACTION
  // ==================================================================

  public void showPickupIcon(int icon) {
    // 800 ms of popup. drawPickupIcon raises the icon as this counts down.
    pickupIconTimer = 800;
    this.pickupIcon = icon;
  }

  /**
   * Checks whether the tile at (x, y) is of type 2.
   */
  public boolean isSpikeAt(int x, int y) { return pixelToTile(x, y) == 2; }

  /**
   * Collects pickup tiles at two heights inside the given box.
   */
  public void collectTiles(int x, int y, int w, int h) {
    // Probes the centre column at y + h/2 and y + h - 1 after two half steps: rows 15 and 30 for
    // the 31-high hero.
    int cx = x + (w >> 1);
    for (int i = 0; i < 2; i++) {
      y += h / 2;
      int tile = pixelToTile(cx, y);
      boolean isStar = (tile == 21 || tile == 32);
      boolean isHeart = tile == 20;
      boolean isAmmo = tile == 1;
      if (isStar) {
        starCount++;
        showPickupIcon(19);
        // The star tile is turned into tile 23, not cleared, so the same cell cannot be collected
        // twice.
        setTileAtPixel(cx, y, 23);
      } else if (isHeart && health < 6) {
        // Hearts are taken only below 6 health, and ammo only below 10. At the cap the tile stays
        // for later.
        health++;
        showPickupIcon(17);
        setTileAtPixel(cx, y, 0);
      } else if (isAmmo && ammo < 10) {
        // Ammo adds 5, capped at 10; at 10 the ammo tile stays.
        ammo += 5;
        if (ammo > 10) ammo = 10;
        showPickupIcon(18);
        setTileAtPixel(cx, y, 0);
      }
    }
  }

  /**
   * Checks whether the bottom row of the box is a type-14 tile and the tile just below the box is not.
   */
  public boolean reachesPitBottom(int x, int y, int w, int h, int vx, int vy) {
    // Ids are compared with 14. landsOnFloor treats this case as ground, so the hero stands on the
    // lowest pit tile.
    int cx = x + (w >> 1);
    return (pixelToTile(cx, hitBoxBottom(y, h)) == 14
        && pixelToTile(cx, y + h + 1) != 14);
  }

  /**
   * Checks whether the box stands in a type-14 tile that ends in the next row or at the map bottom.
   */
  public boolean standsInPit(int x, int y, int w, int h, int vx, int vy) {
    // The probe is the centre column at the sprite's bottom row plus one.
    int cx = x + (w >> 1);
    int cy = y + h;
    // updateFrame loses a life when this holds, and drawHero clips the sprite to heightAbovePit.
    if (pixelToTile(cx, cy) == 14)
      return (pixelToTile(cx, cy + SIZE_TILE) != 14
        || cy + SIZE_TILE >= SIZE_TILE * mapHeight);
    return false;
  }

  /**
   * Checks whether the hero overlaps the bounding box of the given rope.
   */
  public boolean touchesRope(int rope) {
    // The box spans the first and last points. A swinging rope's box therefore moves with
    // ropeSwingTime.
    int x1 = ropePointX(rope, 0), y1 = ropePointY(rope, 0);
    int x2 = ropePointX(rope, ropePointCount[rope] - 1), y2 = ropePointY(rope, ropePointCount[rope] - 1);
    int ox = (x1 < x2 ? x1 : x2), ow = (x1 < x2 ? x2 - x1 : x1 - x2);
    int oh = y2 - y1;
    // The hero is tested with its full 19x31 sprite, not the smaller collision box.
    return overlaps(ox, y1, ow, oh, heroX, heroY, 19, 31);
  }

  /**
   * Checks whether the hero overlaps the bounding box of the given zip line.
   */
  public boolean touchesZipLine(int zipLine) {
    int x1 = zipLinePointX(zipLine, 0), y1 = zipLinePointY(zipLine, 0);
    int x2 = zipLinePointX(zipLine, zipLinePointCount[zipLine] - 1), y2 = zipLinePointY(zipLine, zipLinePointCount[zipLine] - 1);
    int ox = (x1 < x2 ? x1 : x2), ow = (x1 < x2 ? x2 - x1 : x1 - x2);
    int oh = y2 - y1;
    return overlaps(ox, y1, ow, oh, heroX, heroY, 19, 31);
  }

  /**
   * Checks whether the bounding box of the given rope is on-screen.
   */
  public boolean isRopeOnScreen(int rope) {
    // Screen coordinates come from subtracting the camera before the viewport test.
    int x1 = ropePointX(rope, 0) - cameraX, y1 = ropePointY(rope, 0) - cameraY;
    int x2 = ropePointX(rope, ropePointCount[rope] - 1) - cameraX, y2 = ropePointY(rope, ropePointCount[rope] - 1) - cameraY;
    return inViewport(x1 < x2 ? x1 : x2, y1, x1 < x2 ? x2 - x1 : x1 - x2, y2 - y1);
  }

  /**
   * Checks whether the bounding box of the given zip line is on-screen.
   */
  public boolean isZipLineOnScreen(int zipLine) {
    int x1 = zipLinePointX(zipLine, 0) - cameraX, y1 = zipLinePointY(zipLine, 0) - cameraY;
    int x2 = zipLinePointX(zipLine, zipLinePointCount[zipLine] - 1) - cameraX, y2 = zipLinePointY(zipLine, zipLinePointCount[zipLine] - 1) - cameraY;
    return inViewport(x1 < x2 ? x1 : x2, y1, x1 < x2 ? x2 - x1 : x1 - x2, y2 - y1);
  }

  /**
   * Returns 31 minus the offset of the hero's bottom within its tile row.
   */
  public int heightAbovePit() {
    // For the 31-high hero box: with heroY = 9, (9 + 31) % 20 = 0, giving 31.
    return 31 - (heroY + 31) % SIZE_TILE;
  }

  /**
   * Finds a rope point near (x, y).
   * Returns {rope index, position in 1/128 steps}, or {-1, -1} if none is near.
   */
  public int[] findNearbyRope(int x, int y) {
    // -1 in both entries means no rope was found. The loops stop at the first match.
    int[] out = {-1, -1};
    // The position is moved to the hero's centre, (9, 15) in from the corner.
    x += 9;
    y += 15;
    for (int i = 0; i < ropeCount && out[0] == -1; i++) {
      // The rope at index rideIndex is skipped while action is 6, so the current rope is
      // not picked up again.
      if (rideIndex == i && action == A_LEFT_ROPE) continue;
      if (!touchesRope(i)) continue;
      // Point 0, the anchor, is never caught.
      for (int s = 1; s < ropePointCount[i] && out[0] == -1; s++) {
        int px = ropePointX(i, s), py = ropePointY(i, s);
        int dx = px - x, dy = py - y;
        if (abs(dx) < 9 && abs(dy) < 15) {
          abs(ropePointY(i, s + 1) - y);
          // Position = s * 128 minus dy scaled by 128 / 20. For s 3 and dy 5 it gives 384 - 32 =
          // 352, clamped to 128..(points - 1) * 128.
          out[1] = (s << 7) - 128 * dy / 20;
          if (out[1] < 128) out[1] = 128;
          else if (out[1] > (ropePointCount[i] - 1) * 128) out[1] = (ropePointCount[i] - 1) * 128;
          out[0] = i;
        }
      }
    }
    return out;
  }

  /**
   * Finds a zip line point near (x, y).
   * Returns {zip line index, position in 1/128 steps}, or {-1, -1} if none is near.
   */
  public int[] findNearbyZipLine(int x, int y) {
    // Same search as findNearbyRope but with a 12x12 catch box and a start at point 0.
    int[] out = {-1, -1};
    x += 9;
    y += 15;
    for (int i = 0; i < zipLineCount && out[0] == -1; i++) {
      if (rideIndex == i && action == A_LEFT_ZIP_LINE) continue;
      if (!touchesZipLine(i)) continue;
      for (int s = 0; s < zipLinePointCount[i] - 1 && out[0] == -1; s++) {
        // Unless action is 12, the last three segments of a zip line cannot be caught.
        if (s >= zipLinePointCount[i] - 4 && action != A_LEFT_ZIP_LINE) continue;
        int px = zipLinePointX(i, s), py = zipLinePointY(i, s);
        int dx = px - x, dy = py - y;
        // Both thresholds are 12 px from the hero's centre.
        int dxThreshold = 12;
        int dyThreshold = 12;
        if (abs(dx) < dxThreshold && abs(dy) < dyThreshold) {
          abs(zipLinePointY(i, s + 1) - y);
          // The dx correction's sign follows the line's direction, so the position moves toward
          // the hero along the line.
          if (zipLineEndX[i] < zipLineX[i])
            out[1] = (s << 7) + 128 * dx / 20;
          else
            out[1] = (s << 7) - 128 * dx / 20;
          // Unlike ropes, which clamp at 128, zip lines clamp at 0.
          if (out[1] < 0) out[1] = 0;
          else if (out[1] > (zipLinePointCount[i] - 1) * 128) out[1] = (zipLinePointCount[i] - 1) * 128;
          out[0] = i;
        }
      }
    }
    return out;
  }

  // ==================================================================
  //                       CLIMBABLE WALL SYSTEM
  // ==================================================================

  /**
   * Checks whether a tile is of type 11.
   */
  public boolean isClimbableWall(int tile) { return tile == 11; }

  /**
   * Checks for a type-11 tile just left of the box while facing and moving left.
   */
  public boolean climbableWallOnLeft(int x, int y, int w, int h, int vx, int vy) {
    // The probe is at the box top, one pixel left of the collision box.
    int checkX = hitBoxLeft(x, w) - 1;
    int checkY = hitBoxTop(y, h);
    // Needs the hero to face left and not move right; climbableWallOnRight is the mirror image.
    if (facing == 1 || vx > 0) return false;
    int tile = pixelToTile(checkX, checkY);
    return isClimbableWall(tile);
  }

  /**
   * Checks for a type-11 tile just right of the box while facing and moving right.
   */
  public boolean climbableWallOnRight(int x, int y, int w, int h, int vx, int vy) {
    int checkX = hitBoxRight(x, w) + 1;
    int checkY = hitBoxTop(y, h);
    if (facing == 0 || vx < 0) return false;
    int tile = pixelToTile(checkX, checkY);
    return isClimbableWall(tile);
  }

  /**
   * Checks for a type-11 tile on either side of the box.
   */
  public boolean besideClimbableWall(int x, int y, int w, int h, int vx, int vy) {
    return (climbableWallOnLeft(x, y, w, h, vx, vy)
      || climbableWallOnRight(x, y, w, h, vx, vy));
  }

  // ==================================================================
  //                        LEDGE GRAB SYSTEM
  // ==================================================================

  /**
   * Checks whether a tile can be grabbed in the facing direction (5 right, 4 left) while not moving up.
   */
  public boolean canGrabLedge(int tile) {
    // Grabbing needs heroSpeedY >= 0, so a hero still moving up cannot grab.
    return facing == 1 && tile == 5 && heroSpeedY >= 0 || facing == 0 && tile == 4 && heroSpeedY >= 0;
  }

  /**
   * Checks for a grab tile left of the box; stores its tile position in grabTileX/grabTileY.
   */
  public boolean tryGrabLeft(int x, int y, int w, int h, int vx, int vy) {
    // The probe is the collision box's left column, 5 px below the sprite top.
    int cx = hitBoxLeft(x, w), cy = y + 5;
    if (facing == 1 || vx > 0) return false;
    // The probe must fall in the upper half, rows 0..9, of a tile. A falling hero therefore grabs
    // near a ledge tile's top.
    if (cy % SIZE_TILE < 10 && canGrabLedge(pixelToTile(cx, cy)))
      { grabTileX = cx / SIZE_TILE; grabTileY = cy / SIZE_TILE; return true; }
    return false;
  }

  /**
   * Checks for a grab tile right of the box; stores its tile position in grabTileX/grabTileY.
   */
  public boolean tryGrabRight(int x, int y, int w, int h, int vx, int vy) {
    int cx = hitBoxRight(x, w), cy = y + 5;
    if (facing == 0 || vx < 0) return false;
    if (cy % SIZE_TILE < 10 && canGrabLedge(pixelToTile(cx, cy)))
      { grabTileX = cx / SIZE_TILE; grabTileY = cy / SIZE_TILE; return true; }
    return false;
  }

  /**
   * Checks for a grab tile on either side of the box.
   */
  public boolean tryGrab(int x, int y, int w, int h, int vx, int vy) {
    return (tryGrabLeft(x, y, w, h, vx, vy) || tryGrabRight(x, y, w, h, vx, vy));
  }

  // ==================================================================
  //                        WALL COLLISION
  // ==================================================================

  /**
   * Checks for a solid tile at the left edge while moving left.
   */
  public boolean hitsWallLeft(int x, int y, int w, int h, int vx, int vy) {
    // Only a leftward move can hit a left wall.
    if (vx >= 0) return false;
    int r1 = hitBoxTop(y, h), r2 = hitBoxBottom(y, h);
    int cx = hitBoxLeft(x, w) - 1;
    // Tested only when the column left of the box is a tile's last column (x % 20 == 19).
    // sweepHorizontal moves 1 px at a time, so that column is always met. The bottom and top probe
    // rows are both tested.
    if (cx % SIZE_TILE != 19) return false;
    if (tileTypes[pixelToTile(cx, r2)] == 3) return true;
    return tileTypes[pixelToTile(cx, r1)] == 3;
  }

  /**
   * Checks for a solid tile at the right edge while moving right.
   */
  public boolean hitsWallRight(int x, int y, int w, int h, int vx, int vy) {
    // Only a rightward move can hit a right wall.
    if (vx <= 0) return false;
    int r1 = hitBoxTop(y, h), r2 = hitBoxBottom(y, h);
    int cx = hitBoxRight(x, w) + 1;
    // Mirror of the left test: the column right of the box must begin a tile.
    if (cx % SIZE_TILE != 0) return false;
    if (tileTypes[pixelToTile(cx, r2)] == 3) return true;
    return tileTypes[pixelToTile(cx, r1)] == 3;
  }

  /**
   * Vertical solid collision (ceiling or floor).
   */
  public boolean collidesSolid(int x, int y, int w, int h, int vx, int vy) {
    // With zero vertical velocity neither check fires, since hitsCeiling needs a rise and
    // landsOnFloor needs vy >= 0.
    return hitsCeiling(x, y, w, h, vx, vy) || landsOnFloor(x, y, w, h, vx, vy);
  }

  /**
   * Horizontal wall collision (left or right).
   */
  public boolean hitsWall(int x, int y, int w, int h, int vx, int vy) {
    // The sign of vx picks which side can report a wall.
    return hitsWallRight(x, y, w, h, vx, vy) || hitsWallLeft(x, y, w, h, vx, vy);
  }

  // ==================================================================
  //                        OBJECT CONTACT
  // ==================================================================

  /**
   * Checks for a type-2 tile under the hero's feet, then contact with other objects.
   */
  public boolean hitsSpikeOrEnemy(int x, int y, int w, int h) {
    // The probe row lies one pixel below the collision box.
    int feetY = hitBoxBottom(y, h) + 1;
    // A type-2 tile under the hero's centre counts as a hit before any object is checked. Note it
    // uses heroX/heroY rather than the x/y arguments for the objects.
    if (isSpikeAt(heroX + 9, feetY)) return true;
    return hitsAnyEnemy(heroX, heroY, w, h);
  }

  /**
   * Checks the box against all active objects; the box shrinks between groups.
   */
  public boolean hitsAnyEnemy(int x, int y, int w, int h) {
    // The checks return at the first hit, so a contact costs at most one life per step.
    int penguinHitHeight = 12;
    // Only the first boss slot is tested, and only while its bossHealth is above 0.
    if (bossCount > 0 && bossHealth[0] > 0) {
      int bossSize;
      // Outside states 0 and 3 the boss uses a 42-px box, and in those states a 23-px box. The box
      // is centred horizontally in the 40x56 frame and rests on its bottom.
      if (bossState[0] != 0 && bossState[0] != 3) {
        bossSize = 42;
      } else {
        bossSize = 23;
      }
      if (overlaps(bossX[0] + (40 - bossSize) / 2,
        bossY[0] + (56 - bossSize),
        bossSize, bossSize, x, y, w, h)) return true;
    }
    // The hero box shrinks by 2 on each side before owls, and by 4 more before the rest. For 19x31
    // it becomes 15x27, then 7x19, so those hits need deeper contact.
    x += 2; y += 2; w -= 4; h -= 4;
    if (owlCount > 0) {
      int owlHitOffsetX = 9;
      int owlHitWidth = 18;
      int owlHitOffsetY = 6;
      int owlHitHeight = 12;
      for (int i = 0; i < owlCount; i++) {
        if (owlHealth[i] > 0 && overlaps(owlX[i] + owlHitOffsetX,
          owlY[i] + owlHitOffsetY,
          owlHitWidth, owlHitHeight, x, y, w, h)) return true;
      }
    }
    x += 4; y += 4; w -= 8; h -= 8;
    for (int i = 0; i < monkeyCount; i++) {
      if (monkeyHealth[i] > 0 && overlaps(monkeyPosX[i], monkeyPosY[i], 22, 27, x, y, w, h)) return true;
    }
    for (int i = 0; i < jetiCount; i++) {
      // Jetis hurt only while jetiBuriedTimer is not above 0.
      if (jetiHealth[i] > 0 && jetiBuriedTimer[i] <= 0
        && overlaps(jetiPosX[i], jetiPosY[i], 25, 26, x, y, w, h)) return true;
    }
    for (int i = 0; i < penguinCount; i++) {
      if (penguinHealth[i] > 0 && overlaps(penguinPosX[i], penguinPosY[i], 20, penguinHitHeight, x, y, w, h)) return true;
    }
    for (int i = 0; i < beetleCount; i++) {
      if (overlaps(beetleX[i], beetleY[i], 20, 21, x, y, w, h)) return true;
    }
    for (int i = 0; i < snowballCount; i++) {
      // Skipped while the snowball is waiting to return (snowballWaitTimer not 0) or idle (snowballProgress -1).
      if (snowballWaitTimer[i] != 0 || snowballProgress[i] == -1) continue;
      // snowballPos is the ball's centre. The 20x20 box spans 10 px on each side of it.
      int bx = snowballPos[i << 1] - 15;
      int by = snowballPos[(i << 1) + 1] - 15;
      int bw = 20;
      int bh = 20;
      if (overlaps(bx + (31 - bw) / 2,
        by + (31 - bh) / 2,
        bw, bh, x, y, w, h)) {
        // Consumed on contact: reset to its start point and wait at least 3000 before it returns
        spawnSparks(snowballPos[i << 1], snowballPos[(i << 1) + 1]);
        snowballPos[i << 1] = snowballPathX[i][0];
        snowballPos[(i << 1) + 1] = snowballPathY[i][0];
        snowballProgress[i] = -1;
        // A snowballRespawnDelay of 0 leaves snowballWaitTimer at -1, so the snowball never returns; any other delay is
        // raised to at least 3000.
        if (snowballRespawnDelay[i] == 0) snowballWaitTimer[i] = -1;
        else {
          snowballWaitTimer[i] = snowballRespawnDelay[i];
          if (snowballWaitTimer[i] < 3000) snowballWaitTimer[i] = 3000;
        }
        return true;
      }
    }
    for (int i = 0; i < icicleCount; i++) {
      // Only an icicle waiting or falling, with no regrow timer and a fall timer not negative, can
      // hurt. It uses a strip 5 px wide, 5 px in from its left, from the top down to 10 px above
      // its length.
      if (icicleRegrowTimer[i] == 0 && icicleFallTimer[i] >= 0
        && overlaps(icicleX[i] + 5, icicleFixedY[i] >> 7, 5, icicleLength[i] - 10, x, y, w, h)) return true;
    }
    return false;
  }


    /**
     * Charge strength, 1100 at the start of a charge and capped at 1400 by updateFrame.
     */
    private int throwPower;
    /**
     * Set to 500 when a charge starts and counted down by 70 per step. Fire is refused while it
     * runs, and drawStatus shows the charge sprite.
     */
    private int throwTimer;
    /**
     * 500 ms strike window. Fire is refused while it runs, and drawIcon shrinks the strike sprite
     * in its first half.
     */
    private int strikeTimer;
    /**
     * Raw tile ids, row by row with mapWidth per row. setTile writes here and refreshes the screen
     * buffer.
     */
    private byte[] tiles;
    /**
     * Five-slot ring of hit effects. addEffect overwrites the oldest slot, and drawEffects shows
     * slots with time left.
     */
    private int[] effectX = new int[5];
    private int[] effectY = new int[5];
    private int[] effectType = new int[5];
    private int[] effectTimer = new int[5];
    private int effectIndex = 0;
    /**
     * Index of the last platform crossed: 0..platformCount-1 are moving platforms, and higher
     * values are floes offset by platformCount. -1 means none.
     */
    private int platformUnderfoot;
    /**
     * Horizontal movement of the platform underfoot this step, with 7 fraction bits. updateFrame
     * adds it while the hero rides.
     */
    private int platformMoveX;
    /**
     * Ledge last grabbed. updateFrame refuses to grab the same ledge again straight after letting
     * go of it.
     */
    private int lastGrabTileX;
    private int lastGrabTileY;
    /**
     * Id of the exit zone last entered. Only checkExitZones writes it.
     */
    private int lastExitId;
    private int[] platformX;
    private int[] platformY;
    private boolean[] platformMoving;
    private int[] platformSwitchId;
    private boolean[] gateClosed;
    private int[] switchBlockX;
    private int[] switchBlockY;
    private int[] monkeyPosX;
    private int[] monkeyPosY;
    private int[] monkeyHealth;
    private int[] bossX;
    private int[] bossY;
    private int[] bossHealth;
    private int[] penguinPosY;
    private int[] penguinHealth;
    private int[] jetiHealth;
    private int[] icicleSwitchId;
    private int[] icicleRegrowTimer;
    private int[] icicleFallDelay;
    private int[] signX;
    private int heroFixedY;
    private int heroFixedX;
    /**
     * Index of the rope while action is 5, or of the zip line while action is 10.
     */
    private int rideIndex;
    /**
     * Share of the planned vertical move actually covered, out of 1024. It scales the horizontal
     * step after a landing.
     */
    private int moveShare;
    /**
     * Zip-line speed in 1/128 points per step. It grows by 8 up to 48.
     */
    private int zipSpeed;
    /**
     * Position along the current rope or zip line in 1/128 points.
     */
    private int ridePos;
    private Image imgBuff = null;
    /**
     * Grace period after a hit. Contact damage and loseLife ignore hits while it runs, and
     * drawGame blinks the hero.
     */
    private int invincibleTimer;
    /**
     * Runs for 3000 ms after a hit, making the health HUD item blink.
     */
    private int healthBlinkTimer;
    /**
     * Best target distance from the last findNearest call. updateFrame resets it to 80 px each
     * step.
     */
    private int bestDistance;
    /**
     * Actual horizontal speed in 1/12 of 1/20 pixel units per step. It eases toward heroVelX.
     */
    private int heroSpeedX;

    int monkeyCount;

    /**
     * Clamps the hero to a one-pixel margin at the left, top and right map edges and zeroes the
     * matching speed so it does not push on into the edge. Positions handed to setHeroX/Y are
     * pixels shifted left by 7, so 1 * 128 is pixel 1.
     */
    public void stopHeroAtMapEdges(int x, int y) {
        // The bottom edge is not clamped here. clampToMap covers it after movement.
        if (heroX < 1) {
            setHeroX(1 * 128);
            heroSpeedX = 0;
        }
        // heroY(最小値制限)
        if (heroY < 1) {
            setHeroY(1 * 128);
            heroSpeedY = 0;
        }
        // heroX + 19(最大値制限)
        if (heroX + 19 > (mapWidth * SIZE_TILE) - 2) {
            setHeroX(((mapWidth * SIZE_TILE) - 2 - 19) << 7);
            heroSpeedX = 0;
        }
    }

    /**
     * Returns a frame within the hero's six frames per facing. getBlinkFrame alternates 0 and 1 so
     * that walking and climbing switch between two frames.
     */
    private int getAnimationIndex() {
        if (strikeTimer > 0) {
            return 5;
        }
        // A zip-line ride draws from iconSheet, and this value is added to facing there.
        if (action == 10) {
            return 0;
        }
        // Standing on a floor in a ground-like action, or riding a platform, shows frame 2 when no
        // sideways key is held and the two walk frames otherwise.
        if ((landsOnFloor(heroX, heroY, 19, 31, heroSpeedX, heroSpeedY)
                && (action == 0 || action == 2 || action == A_LEFT_ROPE || action == A_LEFT_ZIP_LINE || action == 8))
                || action == 9) {

            // Every sideways key counts, including the diagonals.
            if (!keyHeld[3] && !keyHeld[5] && !keyHeld[6] && !keyHeld[1] && !keyHeld[8] && !keyHeld[7]) {
                return 2;
            } else {
                return getBlinkFrame();
            }
        }
        if (action == 10) {
            return 3;
        }
        // On a rope only the up and down keys animate the sprite, and a still rope shows frame 4.
        if (action == 5) {
            if (!keyHeld[0] && !keyHeld[2]) {
                return 4;
            } else {
                return 3 + getBlinkFrame();
            }
        }
        if (action == 3) {
            if (!keyHeld[0] && !keyHeld[5] && !keyHeld[6] && !keyHeld[2] && !keyHeld[7] && !keyHeld[8]) {
                return 4;
            } else {
                return 3 + getBlinkFrame();
            }
        }
        // Hanging from a ledge uses frame 3.
        if (action == 7) {
            return 3;
        }
        // Any other case, including being airborne, uses frame 0.
        return 0;
    }

    /**
     * Moves x by dist fixed-point units in steps of at most 128 (1 px). hitsWall is tested before
     * each step, so the sweep stops at the first position touching a wall. dist goes in as the
     * velocity, so only the wall ahead counts.
     */
    private int sweepHorizontal(int x, int y, int dist) {
        int moved = 0;
        int pixelY = y >> 7;
        // The current position is tested first, so dist 0 or a hero already at a wall returns x
        // unchanged.
        while (moved != dist
                && !hitsWall(((x + moved) >> 7), pixelY, 19, 31, dist, 0)) {
            // Whole pixels are taken first and then any remainder under 128, so the total equals
            // dist exactly when nothing blocks.
            if (moved < dist) {
                if (dist - moved < 128) {
                    moved += (dist - moved);
                } else {
                    moved += 128;
                }
            } else if (moved - dist < 128) {
                moved -= (moved - dist);
            } else {
                moved -= 128;
            }
        }
        return x + moved;
    }

    /**
     * Vertical counterpart of sweepHorizontal. It also sets moveShare, a 1024-based fraction
     * that updateFrame uses afterwards to scale horizontal movement.
     */
    private int sweepVertical(int x, int y, int dist) {
        // Sweeps y by dist in steps of 1 px and stops at a floor or ceiling. It also sets the
        // action for landing or falling off and returns the new fixed y.
        int moved = 0;
        int originalDist = dist;
        int startHeroY = this.heroY;
        int pixelX = x >> 7;
        // A floor or ceiling already touching at the start stops the sweep before it moves.
        boolean ceiling = hitsCeiling(pixelX, y >> 7, 19, 31, 0, dist);
        boolean floor = landsOnFloor(pixelX, y >> 7, 19, 31, 0, dist);
        moveShare = 1024;
        boolean landedOnPlatform = false;

        // Landing on a moving platform snaps dist so the box bottom ends one pixel above the
        // platform top. Indices below platformCount address moving platforms; the rest address floes at
        // platformUnderfoot - platformCount.
        if (action != 9 && action != 5 && action != 7 && action != 10
                && overlapsPlatform(heroX, (y + dist) >> 7, 19, 31, heroSpeedY, startHeroY)) {
            landedOnPlatform = true;
            // dist is replaced so the feet end one pixel above the platform top. If the platform
            // has risen above the feet, the value is negative and the hero is lifted.
            if (platformUnderfoot < platformCount) {
                dist = ((platformY[platformUnderfoot] - (hitBoxBottom(this.heroY, 31) + 1)) << 7);
            } else {
                dist = ((floeY[platformUnderfoot - platformCount] - (hitBoxBottom(this.heroY, 31) + 1)) << 7);
            }
        }
        // Moves one pixel at a time toward dist while no floor or ceiling has been met.
        while (moved != dist && !floor && !ceiling) {
            if (moved < dist) {
                if (dist - moved < 128) {
                    moved += (dist - moved);
                } else {
                    moved += 128;
                }
            } else if (moved - dist < 128) {
                moved -= (moved - dist);
            } else {
                moved -= 128;
            }
            // dist carries the direction for both probes, so only floors stop a downward move and
            // only ceilings an upward one.
            if (landsOnFloor(pixelX, (y + moved) >> 7, 19, 31, 0, dist)) {
                floor = true;
                heroSpeedY = 0;
            } else if (hitsCeiling(pixelX, (y + moved) >> 7, 19, 31, 0, dist)) {
                ceiling = true;
                heroSpeedY = 0;
            }
        }
        if (landedOnPlatform && dist == moved) {
            setAction(9);
            heroSpeedY = 0;
            // When the platform snap shortened a downward move, horizontal speed is dropped and
            // scaled by the covered share. For example, 256 of 512 units gives moveShare 512,
            // which halves the step.
            if (originalDist > 0 && moved != originalDist) {
                heroSpeedX = 0;
                heroVelX = 0;
                moveShare = abs(1024 * moved / originalDist);
            }
        }
        // Walking off a ledge: a standing hero with no floor starts to fall.
        if (!floor) {
            if (action == 0) {
                setAction(1);
            }
        } else {
            // The same scaling applies on a floor hit during a fall, unless standsOnIce
            // reports contact.
            if (dist > 0
                    && (action == 1 || action == 8 || action == A_LEFT_ROPE || action == A_LEFT_ZIP_LINE)
                    && !standsOnIce(pixelX, (y + moved) >> 7, 19, 31, 0, dist)) {
                heroSpeedX = 0;
                heroVelX = 0;
                moveShare = abs(1024 * moved / dist);
            }
            // Landing makes the hero stand, unless the hero is dropping, on a rope, on a zip line,
            // hanging or climbing.
            if (!(action == 2 || action == 5 || action == 10 || action == 7 || action == 3)) {
                setAction(0);
                heroSpeedY = 0;
            }
        }
        return y + moved;
    }

    /**
     * Like stopHeroAtMapEdges but for both axes, and without touching speeds. The bottom limit uses
     * the 31-pixel box height.
     */
    private void clampToMap() {
        if (heroX + 19 >= SIZE_TILE * mapWidth - 1) {
            setHeroX(((SIZE_TILE * mapWidth - 2 - 19)) << 7);
        }
        if (heroX < 1) {
            setHeroX(1 * 128);
        }
        if (heroY + 31 >= SIZE_TILE * mapHeight - 1) {
            setHeroY(((SIZE_TILE * mapHeight - 2 - 31)) << 7);
        }
        if (heroY < 1) {
            setHeroY(1 * 128);
        }
    }

    /**
     * One 70 ms logic step for the hero: timers, input, speed easing and gravity, contact damage,
     * movement by action, wall and ledge checks, crumbling, rope and zip-line catches, pickups,
     * exits, switches, target search and pit deaths, in that order.
     */
    private void updateFrame() {
        int startHeroY = this.heroY;
        int iMovedX;
        int iMovedY;
        // Each call stands for one 70 ms step, however long the frame was.
        levelTimer += 70;
        // The popup, strike and throw timers count down by the fixed step.
        pickupIconTimer = decayToward(pickupIconTimer, 70);
        strikeTimer = decayToward(strikeTimer, 70);
        // Charging raises the throw power by 70 per step, from 1100 to at most 1400 after about 5
        // steps.
        if (charging) {
            throwPower += 70;
            if (throwPower > 1400) {
                throwPower = 1400;
            }
        }
        throwTimer = decayToward(throwTimer, 70);
        // Input runs before the move amounts are computed, so this step's jump or climb speed is
        // used at once.
        handleInput();

        // Speeds are stored scaled: 20/12 turns them into fixed-point units. For example,
        // heroSpeedY 600 moves 1000 units, about 7.8 pixels.
        iMovedX = 20 * heroSpeedX / 12;
        iMovedY = 20 * heroSpeedY / 12;

        // The ice test uses the position from before this step's move.
        boolean onIce = standsOnIce(this.heroX, this.heroY, 19, 31, 0, iMovedY);

        // heroSpeedX follows heroVelX. On ice it eases by 28 per tick; elsewhere it
        // snaps at once.
        if (heroSpeedX < heroVelX) {
            if (onIce) {
                heroSpeedX += 28;
                if (heroSpeedX > heroVelX) {
                    heroSpeedX = heroVelX;
                }
            } else {
                heroSpeedX = heroVelX;
            }
        } else {
            if (heroSpeedX > heroVelX) {
                if (onIce) {
                    heroSpeedX -= 28;
                    if (heroSpeedX < heroVelX) {
                        heroSpeedX = heroVelX;
                    }
                } else {
                    heroSpeedX = heroVelX;
                }
            }
        }

        // Gravity adds 200 per step up to 600 for falling actions. At the cap, sideways velocity
        // bleeds 16 per step toward 0.
        if (action == 1 || action == 2 || action == A_LEFT_ROPE || action == A_LEFT_ZIP_LINE || action == 8) {
            heroSpeedY += 200;
            if (heroSpeedY > 600) {
                heroSpeedY = 600;
                if (heroVelX > 0) {
                    heroVelX -= 16;
                    if (heroVelX < 0) {
                        heroVelX = 0;
                    }
                } else {
                    heroVelX += 16;
                    if (heroVelX > 0) {
                        heroVelX = 0;
                    }
                }
            }
        }

        invincibleTimer = decayToward(invincibleTimer, 70);
        // Contact damage is checked only while invincibleTimer is zero. This gives the grace period
        // that loseLife starts.
        if (invincibleTimer == 0 && hitsSpikeOrEnemy(this.heroX, this.heroY, 19, 31)) {
            loseLife();
        }
        {
            // Climbing drops sideways motion. Its vertical speed comes from handleInput and is
            // zeroed again at the end of the step.
            if (action == 3) {
                heroSpeedX = 0;
                heroVelX = 0;
                iMovedX = 0;
            } else if (action == 7) {
                heroSpeedX = 0;
                heroVelX = 0;
                heroSpeedY = 0;
                iMovedX = 0;
                iMovedY = 0;
            } else if (action == 10) {
                // On a zip line, speed grows by 8 up to 48 per tick. Passing the last segment
                // (128 units per segment) ends the ride in action 12.
                ridePos += zipSpeed;
                zipSpeed += 8;
                if (zipSpeed > 48) {
                    zipSpeed = 48;
                }
                // Past the last point the ride ends with no speed. The position is still
                // interpolated this step.
                if (ridePos > 128 * (zipLinePointCount[rideIndex] - 1)) {
                    heroVelX = 0;
                    heroSpeedY = 0;
                    setAction(A_LEFT_ZIP_LINE);
                }
                // Places the hero's centre column on the line and its top 7 px above the line
                // point.
                setHeroX(((interpolateZipLineX(rideIndex, ridePos) - 9) << 7));
                setHeroY(((interpolateZipLineY(rideIndex, ridePos) - 7) << 7));
            } else if (action == 5) {
                // Rope riders hang with the line through their middle, 15 px below the sprite top.
                setHeroX(((interpolateRopeX(rideIndex, ridePos) - 9) << 7));
                setHeroY(((interpolateRopeY(rideIndex, ridePos) - 15) << 7));
            } else if (action == 9) {
                // On a platform the hero takes the platform's horizontal move and is pulled
                // vertically to one pixel above its top.
                iMovedX += platformMoveX;
                if (platformUnderfoot < platformCount) {
                    // The vertical move is the distance to the platform top, not heroSpeedY.
                    iMovedY = ((platformY[platformUnderfoot] - (hitBoxBottom(this.heroY, 31) + 1)) << 7);
                } else {
                    iMovedY = ((floeY[platformUnderfoot - platformCount] - (hitBoxBottom(this.heroY, 31) + 1)) << 7);
                }
            }
            // Path-bound actions 10 and 5 place the hero directly. All others sweep vertically
            // first, so moveShare is known before the horizontal step is scaled.
            if (action == 10 || action == 5) {
            } else {
                setHeroY(((sweepVertical(heroFixedX, heroFixedY, iMovedY))));
                // Scaling by moveShare cuts the horizontal step to the share of the fall actually
                // covered.
                iMovedX = moveShare * iMovedX / 1024;
                // The horizontal sweep runs after the vertical one, from the updated y.
                setHeroX(((sweepHorizontal(heroFixedX, heroFixedY, iMovedX))));
                // Keeps the result inside the map before the wall and ledge probes run.
                clampToMap();
            }
        }
        {
            // Climbable walls on the left are checked before those on the right, and both before ledge grabs. Only
            // the first match in this chain can change the action.
            if (climbableWallOnLeft(this.heroX, this.heroY, 19, 31, iMovedX, 0)) {
                if (action == 1 || action == A_LEFT_ROPE || action == A_LEFT_ZIP_LINE || action == 8) {
                    setAction(3);
                }
            } else {
                if (climbableWallOnRight(this.heroX, this.heroY, 19, 31, iMovedX, 0)) {
                    if (action == 1 || action == A_LEFT_ROPE || action == A_LEFT_ZIP_LINE || action == 8) {
                        setAction(3);
                    }
                } else {
                    if (tryGrabLeft(this.heroX, this.heroY, 19, 31, iMovedX, 0)) {
                        // lastGrabTileX/lastGrabTileY stop a hero already in action 8 from grabbing the same
                        // tile again at once.
                        if ((action != 8 || lastGrabTileX != grabTileX || lastGrabTileY != grabTileY)
                                && (action == 1 || action == A_LEFT_ROPE || action == A_LEFT_ZIP_LINE || action == 8)) {
                            setAction(7);
                            clearMoveKeys();
                            // The hero is placed 6 px left of the grab tile's column and 5 px
                            // below its top, then moved 10 px right (1280 units) and 4 px up
                            // (512). That nets 4 px right of the column and 1 px below the tile
                            // top.
                            setHeroX((grabTileX * SIZE_TILE - 6) << 7);
                            setHeroY((grabTileY * SIZE_TILE + 5) << 7);
                            lastGrabTileX = grabTileX;
                            lastGrabTileY = grabTileY;
                            setHeroX((heroFixedX + (1 * 1280)));
                            setHeroY(heroFixedY - (512));
                        }
                    } else {
                        if (tryGrabRight(this.heroX, this.heroY, 19, 31, iMovedX, 0)) {
                            if ((action != 8 || lastGrabTileX != grabTileX || lastGrabTileY != grabTileY)
                                    && (action == 1 || action == A_LEFT_ROPE || action == A_LEFT_ZIP_LINE || action == 8)) {
                                setAction(7);
                                clearMoveKeys();
                                setHeroX((grabTileX * SIZE_TILE + 6) << 7);
                                setHeroY(((grabTileY * SIZE_TILE + 5)) << 7);
                                lastGrabTileX = grabTileX;
                                lastGrabTileY = grabTileY;
                                setHeroX((heroFixedX + (-1 * 1280)));
                                setHeroY(heroFixedY - (512));
                            }
                        }
                    }
                }
            }
        }
        // Crumbling is checked at the final position of the step.
        crumbleUnderFeet(this.heroX, this.heroY, 19, 31, heroSpeedX, heroSpeedY);

        {
            if (action == A_LEFT_ROPE || action == 1 || action == 2 || action == A_LEFT_ZIP_LINE || action == 8) {
                int[] ropeSpot = findNearbyRope(this.heroX, this.heroY);
                // ropeSpot[0] is -1 when no rope is near. An existing action 6 on the same rope is
                // left alone, so the ride is not restarted every tick.
                if (ropeSpot[0] != -1) {
                    if (action != A_LEFT_ROPE || ropeSpot[0] != rideIndex) {
                        if (action == A_LEFT_ROPE) {
                            clearMoveKeys();
                        }
                        // Catching a rope stops all motion, so the ride starts from rest.
                        heroVelX = 0;
                        heroSpeedX = 0;
                        heroSpeedY = 0;
                        setAction(5);
                        rideIndex = ropeSpot[0];
                        // The hero is placed on the rope at once, at the point findNearbyRope
                        // worked out.
                        ridePos = ropeSpot[1];
                        setHeroX(((interpolateRopeX(rideIndex, ridePos) - 9) << 7));
                        setHeroY(((interpolateRopeY(rideIndex, ridePos) - 15) << 7));
                    }
                } else {
                    int[] zipLineSpot = findNearbyZipLine(this.heroX, this.heroY);
                    if (zipLineSpot[0] != -1) {
                        if (action != A_LEFT_ZIP_LINE || zipLineSpot[0] != this.rideIndex) {
                            if (action == A_LEFT_ZIP_LINE) {
                                clearMoveKeys();
                            }
                            heroVelX = 0;
                            heroSpeedX = 0;
                            heroSpeedY = 0;
                            zipSpeed = 0;
                            setAction(10);
                            rideIndex = zipLineSpot[0];
                            ridePos = zipLineSpot[1];
                            // Facing follows the zip line direction: 1 when the target end lies to
                            // the right of the origin.
                            if (zipLineEndX[rideIndex] > zipLineX[rideIndex]) {
                                facing = 1;
                            } else {
                                facing = 0;
                            }

                            setHeroX(((interpolateZipLineX(rideIndex, ridePos) - 9) << 7));
                            setHeroY(((interpolateZipLineY(rideIndex, ridePos) - 7) << 7));
                        }
                    }

                }
            }
        }
        // Climbing zeroes the vertical speed at the end of each step, so the hero moves only on
        // steps where a key sets it.
        if (action == 3) {
            if (heroSpeedY > 0) {
                heroSpeedY = 0;
            } else if (heroSpeedY < 0) {
                heroSpeedY = 0;
            }
        } else {
            // On the ground or a platform the sideways velocity resets each step, so the hero
            // moves only while a direction key sets it again.
            if (action == 0 || action == 9 || landsOnFloor(this.heroX, this.heroY, 19, 31, heroSpeedX, heroSpeedY)) {
                heroVelX = 0;
            }
        }
        // Leaving the platform's span makes the hero airborne again.
        if (action == 9) {
            if (!overlapsPlatform(this.heroX, this.heroY, 19, 31, heroSpeedY, startHeroY)) {
                setAction(1);
            }
        }
        // Pickups, exits and floor switches use the final position of this step.
        collectTiles(this.heroX, this.heroY, 19, 31);
        checkExitZones(this.heroX, this.heroY, 19, 31);
        checkFloorSwitches(this.heroX, this.heroY, 19, 31);

        // 80 pixels is the search radius. findNearest leaves targetType at -1 when nothing
        // qualifies. Switch blocks and signs are only considered when no enemy was found.
        bestDistance = 8 * 10;
        targetType = -1;
        if (!(action == 7 || action == 3)) {
            int centerX = this.heroX + 9;
            int centerY = this.heroY + 15;

            // Enemy groups are searched first, in this order. Since bestDistance only shrinks, a
            // later group wins only when it is strictly nearer.
            findNearest(centerX, centerY, monkeyHealth, monkeyPosX, monkeyPosY, 22, 27, facing, bestDistance, OBJECT_MONKEY);
            findNearest(centerX, centerY, penguinHealth, penguinPosX, penguinPosY, 20, 25, facing, bestDistance, OBJECT_PENGUIN);
            findNearest(centerX, centerY, owlHealth, owlX, owlY, 37, 25, facing, bestDistance, OBJECT_OWL);
            findNearest(centerX, centerY, jetiHealth, jetiPosX, jetiPosY, 25, 26, facing, bestDistance, TARGET_JETI);

            // The boss is targetable only while paused or outside states 0 and 3.
            if (bossCount > 0 && (bossPauseTimer[0] > 0 || (bossState[0] != 0 && bossState[0] != 3))) {
                findNearest(centerX, centerY, bossHealth, bossX, bossY, 40, 56, facing, bestDistance, OBJECT_BOSS);
            }

            // Switch blocks and signs pass null as the life array, so every entry counts as
            // present.
            if (targetType == -1) {
                findNearest(centerX, centerY, null, switchBlockX, switchBlockY, SIZE_TILE, SIZE_TILE, facing, bestDistance, TARGET_SWITCH_BLOCK);
                if (targetType == -1) {
                    findNearest(centerX, centerY, null, signX, signY, SIZE_TILE, SIZE_TILE, facing, bestDistance, TARGET_SIGN);
                }
            }
        }
        if (action != 3) {
            if (standsInPit(this.heroX, this.heroY, 19, 31, iMovedX, iMovedY)) {
                // Standing on a floe, the pit counts as fatal only when the floe
                // has sunk more than 19 below its base.
                if (action == 9 && platformUnderfoot >= platformCount) {
                    int sinkMargin = 19 - (floeY[platformUnderfoot - platformCount] - floeBaseY[platformUnderfoot - platformCount]);
                    if (sinkMargin < 0) {
                        loseLife();
                    }
                } else {
                    loseLife();
                }
            }
        }
    }

    /**
     * Only the first overlapping switch block fires, and the method returns at once.
     */
    public boolean checkSwitchBlockHit(int x, int y, int w, int h) {
        for (int index = 0; index < switchBlockCount; index++) {
            if (overlaps(x, y, w, h, switchBlockX[index], switchBlockY[index], SIZE_TILE, SIZE_TILE)) {
                hitSwitchBlock(index);
                return true;
            }
        }
        return false;
    }

    /**
     * Calls loseLife on contact. loseLife ignores hits during invincibility, but the return is
     * true either way, so the shot is still removed.
     */
    public boolean hitsPlayerRect(int x, int y, int w, int h) {
        boolean hit = false;
        if (overlaps(x, y, w, h, heroX, heroY, 19, 31)) {
            loseLife();
            hit = true;
        }
        return hit;
    }

    public void loseLife() {
        // One health per hit, then 1500 ms of invincibility and 3000 ms of HUD blink.
        if (health > 0) {
            if (invincibleTimer == 0) {
                health--;
                invincibleTimer = 1500;
                healthBlinkTimer = 3000;
            }
        }
        if (health <= 0) {
            requestOutcome(GAME_OVER, 100);
        }
    }

    public void readSign(int sign) {
        // Font 64, 1, 8 is FACE_PROPORTIONAL, STYLE_BOLD, SIZE_SMALL, the same font the result
        // windows use.
        initTextWindow(Font.getFont(64, 1, 8), 2, 30, 172, 121, true);
        wrapText(GameMIDlet.getText(signTextId[sign]), 1);
        clearMoveKeys();
        clearFireKey();
    }

    public void setGateClosed(int gate, boolean closed) {
        // Changing state flashes the gate area white for one frame. refreshGate, called afterwards
        // by triggerSwitch, rewrites the tiles.
        if (closed != gateClosed[gate]) {
            int left = gateCol[gate] * SIZE_TILE;
            int top = gateRow[gate] * SIZE_TILE;
            int width = gateWidth[gate] * SIZE_TILE;
            int height = gateHeight[gate] * SIZE_TILE;
            gateClosed[gate] = closed;
            // The flash area is in world pixels, from the gate's tile extents.
            queueFlash(left, top, width, height);
        }
    }

    public void setPlatformMoving(int platform, boolean moving) {
        // A state change flashes the platform's area for one frame.
        if (moving != platformMoving[platform]) {
            int x = platformX[platform];
            int y = platformY[platform];
            int w = platformWidth[platform];
            int h = platformHeight[platform];
            platformMoving[platform] = moving;
            queueFlash(x, y, w, h);
        }
    }

    /**
     * Every moving platform, gate, icicle and snowball bound to id reacts. Icicles and snowballs respond only
     * to switch action 0, and only from their resting values.
     */
    public void triggerSwitch(int id, int switchAction) {
        for (int index = 0; index < platformCount; ++index) {
            if (platformSwitchId[index] == id) {
                // Switch action: 2 = toggle, 0 = on (platform moves, gate closes), 1 = off
                if (switchAction == 2) {
                    setPlatformMoving(index, !platformMoving[index]);
                } else {
                    setPlatformMoving(index, switchAction == 0);
                }
            }
        }

        for (int index = 0; index < gateCount; ++index) {
            if (gateSwitchId[index] == id) {
                boolean wasClosed = gateClosed[index];
                if (switchAction == 2) {
                    setGateClosed(index, !gateClosed[index]);
                } else {
                    setGateClosed(index, switchAction == 0);
                }

                // Rebuild if changed
                if (gateClosed[index] != wasClosed) {
                    refreshGate(index);
                }
            }
        }

        for (int index = 0; index < icicleCount; ++index) {
            if (icicleSwitchId[index] == id && icicleRegrowTimer[index] == 0
                    && icicleFallTimer[index] == icicleShakeTime + icicleFallDelay[index]
                    && switchAction == 0) {
                // Setting icicleFallTimer one below its rest value leaves the value that this check
                // requires, so a second trigger is ignored until the icicle resets.
                icicleFallTimer[index] = icicleShakeTime + icicleFallDelay[index] - 1;
            }
        }

        for (int index = 0; index < snowballCount; ++index) {
            // A snowball waiting at its start with progress -1 begins its run from progress 0.
            if (snowballSwitchId[index] == id && snowballProgress[index] == -1 && switchAction == 0) {
                snowballProgress[index] = 0;
            }
        }
    }

    /**
     * Every switch block at the same coordinates as the struck one fires its own switch, including
     * the struck one. This lets stacked blocks drive several targets.
     */
    public void hitSwitchBlock(int index) {
        int x = switchBlockX[index];
        int y = switchBlockY[index];
        // Effect 13 appears at the block's centre, 10 px in on each axis.
        addEffect(13, x + 10, y + 10);

        // Blocks stacked on the same tile all fire, each with its own target and action.
        for (int j = 0; j < switchBlockCount; j++) {
            if (switchBlockX[j] == x && switchBlockY[j] == y) {
                triggerSwitch(switchBlockTargetId[j], switchBlockAction[j]);
            }
        }
    }

    public void updateEffects() {
        // Effects count down by the fixed 70 ms step.
        for (int index = 0; index < 5; index++) {
            if (effectTimer[index] > 0) {
                effectTimer[index] -= 70;
                if (effectType[index] <= 0) {
                    effectType[index] = 0;
                }
                // Effect 13 turns into 14 for its last 400 ms.
                if (effectType[index] == 13) {
                    if (effectTimer[index] <= 400) {
                        effectType[index] = 14;
                    }
                }
            }
        }
    }

    public void addEffect(int type, int x, int y) {
        // Durations are 500 ms for type 12, 400 for type 14 and 800 otherwise. The five slots are
        // reused round-robin.
        effectType[effectIndex] = type;
        effectX[effectIndex] = x;
        effectY[effectIndex] = y;
        if (type == 12) {
            effectTimer[effectIndex] = 500;
        } else if (type == 14) {
            effectTimer[effectIndex] = 400;
        } else {
            effectTimer[effectIndex] = 800;
        }
        effectIndex = (effectIndex + 1) % 5;
    }

    /**
     * Lowers one health and queues effect 13 on a kill, or 14 on a hit, at the target's centre.
     */
    public void damageTarget(int type, int index) {
        int x = 0;
        int y = 0;
        int nextType = -1;

        // Types other than these four do nothing.
        switch (type) {
            case OBJECT_OWL:
                owlHealth[index]--;
                x = owlX[index] + 18;
                y = owlY[index] + 12;
                if (owlHealth[index] <= 0) {
                    nextType = 13;

                    // A destroyed owl drops its egg (projectile 20) only when owlEggTimer lies in 0..999. The
                    // spawn offset is 100 and is mirrored when owlFacing is 0.
                    if (owlEggTimer[index] >= 0 && owlEggTimer[index] < 1000) {
                        int offset = 100;
                        if (owlFacing[index] == 0) {
                            offset = -offset;
                        }
                        // A shot-down egg owl drops its egg with the same speed the owl itself
                        // uses.
                        spawnProjectile(20, offset, 200, owlX[index] + 18, owlY[index] + 25);
                    }
                } else {
                    nextType = 14;
                }
                break;

            case OBJECT_MONKEY:
                monkeyHealth[index]--;
                x = monkeyPosX[index] + 11;
                y = monkeyPosY[index] + 13;
                if (monkeyHealth[index] <= 0) {
                    nextType = 13;
                } else {
                    nextType = 14;
                }
                break;

            case OBJECT_PENGUIN:
                penguinHealth[index]--;
                x = penguinPosX[index] + 10;
                y = penguinPosY[index] + 12;

                if (penguinHealth[index] <= 0) {
                    nextType = 13;
                } else {
                    nextType = 14;
                }
                break;

            case TARGET_JETI:
                // Horizontal distance from the jeti's centre to the hero's centre.
                int dirX = heroX + 9 - jetiPosX[index] - 12;

                x = jetiPosX[index] + 12;
                y = jetiPosY[index] + 13;

                jetiHealth[index]--;
                if (jetiHealth[index] <= 0) {
                    nextType = 13;
                } else {
                    nextType = 14;
                    // Turn toward the player
                    if (jetiJumpHeight[index] == 0) {
                        if (dirX < 0) {
                            jetiFacing[index] = 0;
                        } else if (dirX > 0) {
                            jetiFacing[index] = 1;
                        }
                    }
                }
                break;

            case OBJECT_BOSS:
                // The boss is always slot 0.
                bossHealth[0]--;
                if (bossHealth[0] <= 0) {
                    x = bossX[0] + 20;
                    y = bossY[0] + 28;
                    // Five type-13 effects scatter around the boss's centre on its defeat.
                    addEffect(13, x, y);
                    addEffect(13, x + 13, y + 9);
                    addEffect(13, x + 10, y - 18);
                    addEffect(13, x - 8, y + 11);
                    addEffect(13, x - 10, y + 8);
                } else {
                    addEffect(14, bossX[0] + 20, bossY[0] + 28);
                }
                break;
        }
        if (nextType != -1) {
            addEffect(nextType, x, y);
        }
    }

    public boolean checkEnemyHit(int x, int y, int w, int h) {
        // Damages every live enemy the rectangle touches, not just the first, and reports whether
        // any was hit.
        boolean hit = false;

        // Penguins, jetis, monkeys, the boss and owls are tested in that order.
        for (int index = 0; index < penguinCount; ++index) {
            if (penguinHealth[index] > 0 && overlaps(x, y, w, h, penguinPosX[index], penguinPosY[index], 20, 25)) {
                damageTarget(OBJECT_PENGUIN, index);
                hit = true;
            }
        }

        for (int index = 0; index < jetiCount; ++index) {
            if (jetiHealth[index] > 0 && overlaps(x, y, w, h, jetiPosX[index], jetiPosY[index], 25, 26)) {
                damageTarget(TARGET_JETI, index);
                hit = true;
            }
        }

        for (int index = 0; index < monkeyCount; ++index) {
            if (monkeyHealth[index] > 0 && overlaps(x, y, w, h, monkeyPosX[index], monkeyPosY[index], 22, 27)) {
                damageTarget(OBJECT_MONKEY, index);

                hit = true;
            }
        }

        // The boss test uses its full 40x56 frame.
        if (bossCount > 0 && bossHealth[0] > 0) {
            if (overlaps(x, y, w, h, bossX[0], bossY[0], 40, 56)) {
                damageTarget(OBJECT_BOSS, 0);
                hit = true;
            }
        }

        for (int index = 0; index < owlCount; ++index) {
            if (owlHealth[index] > 0 && overlaps(x, y, w, h, owlX[index], owlY[index], 37, 25)) {
                damageTarget(OBJECT_OWL, index);

                hit = true;
            }
        }

        return hit;
    }

    /**
     * Exits cannot fire while gameState is set or while a boss is still alive. Reaching the level
     * at worldStartLevels[5] (14) selects GAME_WON instead of LEVEL_CLEARED.
     */
    public void checkExitZones(int x, int y, int w, int h) {
        // Once an outcome has taken effect, exits are ignored.
        if (gameState != 0) {
            return;
        }
        if (bossCount != 0 && bossHealth[0] > 0) {
            return;
        }

        // Every exit the box overlaps is checked, and requestOutcome keeps only the first request.
        for (int index = 0; index < exitZoneCount; ++index) {
            if (overlaps(x, y, w, h, exitZoneX[index], exitZoneY[index], exitZoneWidth[index], exitZoneHeight[index])
                    && resultTimer == 0 && gameState == 0) {
                lastExitId = exitZoneId[index];
                // Levels from worldStartLevels[5] onward end the game with a win after a 2000 ms
                // delay.
                if (currentLevel >= worldStartLevels[5]) {
                    requestOutcome(GAME_WON, 2000);
                } else {
                    requestOutcome(LEVEL_CLEARED, 100);
                }
            }
        }
    }

    /**
     * A 1x1 probe at the box centre is used, so a floor switch fires only when the centre is inside it.
     * It fires again on every tick the centre stays there.
     */
    public void checkFloorSwitches(int x, int y, int w, int h) {
        // The centre of the box is the probe point.
        int centerX = x + (w >> 1);
        int centerY = y + (h >> 1);
        int probeW = 1;
        int probeH = 1;

        for (int index = 0; index < floorSwitchCount; ++index) {
            if (overlaps(centerX, centerY, probeW, probeH, floorSwitchX[index], floorSwitchY[index], floorSwitchWidth[index], floorSwitchHeight[index])) {
                triggerSwitch(floorSwitchTargetId[index], floorSwitchAction[index]);
            }
        }
    }

    public boolean overlaps(int x, int y, int w, int h, int x2, int y2, int w2, int h2) {
        // Strict on one side and inclusive on the other: boxes meeting at x + w == x2 count as
        // overlapping, while x == x2 + w2 does not.
        return x < x2 + w2 && x + w >= x2 && y < y2 + h2 && y + h >= y2;
    }

    public int getEffectiveTile(int x, int y) {
        // Tile coordinates are clamped to the map, so positions beyond any edge read the nearest
        // edge tile.
        if (x < 0) {
            x = 0;
        }
        if (y < 0) {
            y = 0;
        }
        if (x >= mapWidth) {
            x = mapWidth - 1;
        }
        if (y >= mapHeight) {
            y = mapHeight - 1;
        }
        byte tile = tiles[y * mapWidth + x];
        // A closed gate's tile 102 reads as id 0, which tileTypes marks solid.
        if (tile == 102) {
            return 0;
        }
        // Crumble tiles 100 and 101 read as id 6, which tileTypes marks as a one-way floor.
        if (tile == 100 || tile == 101) {
            return 6;
        }
        return tile;
    }


    /**
     * Set to 1000 by each boss landing. drawGame jitters the view by -2..2 px while it runs.
     */
    private int shakeTimer;
    /**
     * Runs 0..999 ms. drawOwl uses it to pick the wing frame.
     */
    private int animTick = 0;
    /**
     * Milliseconds since the last draw. paintContent redraws once it reaches 66.
     */
    private int paintTimer = 0;
    /**
     * Set after each logic step and cleared when drawn.
     */
    private boolean redrawPending;
    /**
     * Collects time toward the next 200 ms blink toggle.
     */
    private int blinkTimer;
    /**
     * 0 or 1. It alternates walk, rope and climb frames and blinks the hero and HUD.
     */
    private int blinkFrame;
    /**
     * Set by paintContent, so blinkFrame never changes more than once between paints.
     */
    private boolean paintedSinceBlink;
    private int platformMoveY;
    /**
     * Phase used by the last updateVisibleTiles, so tiles are rewritten only when the phase flips.
     */
    private int lastTilePhase = 0;
    /**
     * Three slots of sparkling tiles that updateTwinkles turns back after 400 ms.
     */
    private int[] twinkleX = new int[3];
    private int[] twinkleY = new int[3];
    private int[] twinkleTimers = {0, 0, 0};
    private int twinkleIndex = 0;
    /**
     * Milliseconds not yet spent on logic steps. tick caps it at 70.
     */
    private int accum;
    /**
     * Current y of each floe. updateFloe moves it up to 26 px below floeBaseY.
     */
    private int[] floeY;
    private int[] floeBaseY;
    /**
     * Positive is the rest after a throw, 0 is ready, and negative is a wind-up toward -800 before
     * throwing.
     */
    private int[] monkeyCooldown;
    private int[] bossFixedX;
    private int[] bossFixedY;
    private int[] bossVelY;
    /**
     * Boss phase 0..5: walk right, leap up, drop down, walk left, leap up, drop down.
     */
    private int[] bossState;
    /**
     * Positive is a pause counting down, 0 is active, and -1 waits for the hero to enter the
     * arena.
     */
    private int[] bossPauseTimer;
    private int[] owlFacing;
    private int[] owlX;
    private int[] owlY;
    private int[] owlPathPos;
    private int[] owlHealth;
    /**
     * -1 means no egg, 0 ready to drop, and a positive value the cooldown after a drop.
     */
    private int[] owlEggTimer;
    private int[] jetiPosX;
    private int[] jetiFixedX;
    private int[] jetiPosY;
    private int[] jetiFacing;
    /**
     * 1000 means buried and waiting, lower values count down to emerging, 0 is out, and -1 was
     * never buried.
     */
    private int[] jetiBuriedTimer;
    /**
     * Positive is a pause before a jump, and negative the cooldown after landing that counts up to
     * 0.
     */
    private int[] jetiJumpTimer;
    /**
     * Height above jetiGroundY with 7 fraction bits, 0 on the ground.
     */
    private int[] jetiJumpHeight;
    private int[] jetiVelY;
    private int[] beetleX;
    private int[] beetleY;
    private int[] icicleVelY;
    /**
     * Icicle top y with 7 fraction bits.
     */
    private int[] icicleFixedY;
    private int[] icicleLength;
    /**
     * Delay before a landed icicle returns, from the level header. 0 means it never returns.
     */
    private int icicleRegrowDelay;
    /**
     * At icicleShakeTime + icicleFallDelay it is resting, counts down to 0 and then falls, and is
     * negative for a 400 ms pause after landing.
     */
    private int[] icicleFallTimer;
    /**
     * Length of the shake before a fall, from the level header. drawIcicle shakes the icicle while
     * the fall timer is below it.
     */
    private int icicleShakeTime;
    /**
     * Interleaved x, y pairs, with the ball's centre at 2*i and 2*i+1.
     */
    private int[] snowballPos;
    /**
     * -1 is idle. Otherwise it holds the segment in the bits above 10 and the fraction in the low
     * 10 bits.
     */
    private int[] snowballProgress;
    /**
     * Countdown before an idle snowball may run again. -1 parks it for good.
     */
    private int[] snowballWaitTimer;
    /**
     * Rest time after each monkey throw, from the level header.
     */
    private int monkeyThrowDelay;
    private static final int SPARK_COUNT = 10;
    /**
     * Sparks animate and draw while this is positive. spawnSparks sets it to 600 ms.
     */
    private int sparkTimer;
    private int[] sparkX;
    private int[] sparkY;
    private int[] sparkVelX;
    private int[] sparkVelY;
    /**
     * Floe bob period in ms, from the level header.
     */
    int floePeriod;
    /**
     * Rope swing clock, 0..2999. ropePointX and ropePointY fold it into a triangle wave.
     */
    private int ropeSwingTime = 0;

    public int pixelToTile(int x, int y) {
        // Returns the effective tile id, not its tileTypes value. Division truncates toward zero,
        // so -19..-1 map to column 0 as 0..19 do.
        return getEffectiveTile(x / SIZE_TILE, y / SIZE_TILE);
    }

    public int tileAtPixel(int x, int y) {
        // Returns the raw id, without the mapping that getEffectiveTile applies.
        int tx = x / SIZE_TILE;
        int ty = y / SIZE_TILE;

        if (tx < 0)
            tx = 0;
        if (ty < 0)
            ty = 0;
        if (tx >= mapWidth)
            tx = mapWidth - 1;
        if (ty >= mapHeight)
            ty = mapHeight - 1;

        // The raw byte is signed, so ids above 127 come back negative.
        return tiles[ty * mapWidth + tx];
    }

    /**
     * The raw tile id at tile column x, row y, clamped to the map.
     */
    public int getTile(int x, int y) {
        return tileAtPixel(x * SIZE_TILE, y * SIZE_TILE);
    }

    public void setTile(int x, int y, int type) {
        // Ids above 127 wrap when cast to a byte.
        byte value = (byte) type;

        if (x < 0)
            x = 0;
        if (y < 0)
            y = 0;
        if (x >= mapWidth)
            x = mapWidth - 1;
        if (y >= mapHeight)
            y = mapHeight - 1;

        // The screen buffer is redrawn before the map changes. drawCell ignores cells outside the
        // cached window.
        drawCell(x, y, value);

        tiles[y * mapWidth + x] = value;
    }

    public void setTileAtPixel(int x, int y, int type) {
        setTile(x / SIZE_TILE, y / SIZE_TILE, type);
    }

    public int computeSpeed(int t) {
        // Returns 53 at the ends of 0..1500 and 106 at 750, and mirrors for 1500..3000.
        // ropeSwingTime therefore advances 68 per step near the ends and 137 midway.
        int limit = 1500;

        if (t > limit) {
            // Folds 1500..3000 back onto 0..1500.
            t = 3000 - t;
        }

        return 1 + (70 * (limit - abs(t - limit / 2) + 1)) / 1000;
    }

    public int getBlinkFrame() {
        // 0 or 1, toggled by tick about every 200 ms after a paint.
        return blinkFrame;
    }

    public int bobOffset() {
        // 0 for the first 500 ms of each second and 1 for the rest. It bobs parts of sprites by a
        // pixel.
        return animTicks / 500;
    }

    public int getPhase() {
        // 0 or 1, flipping every 800 ms of phaseClock.
        return phaseClock / 800;
    }

    // Accumulates elapsed time and runs the game logic in fixed 70 ms steps.
    private void tick(int elapsed) {
        // These two timers count in real frame time, not in logic steps.
        healthBlinkTimer = decayToward(healthBlinkTimer, elapsed);
        shakeTimer = decayToward(shakeTimer, elapsed);
        {
            // The blink clock always advances, but it toggles only after a paint.
            blinkTimer += elapsed;

            // blinkFrame only toggles when paintedSinceBlink was set, at most once per 200 ms. The remainder is
            // capped so a long pause cannot cause a burst of toggles.
            if (paintedSinceBlink && blinkTimer > 200) {
                blinkFrame = (blinkFrame + 1) % 2;
                blinkTimer -= 200;
                if (blinkTimer > 200)
                    blinkTimer = 200;
                paintedSinceBlink = false;
            }

            // animTick runs on frame time, so owl wings flap even while logic steps are held back.
            animTick = (animTick + elapsed) % 1000;

            accum += elapsed;
            paintTimer += elapsed;

            // Below 70 ms nothing in the world moves this frame.
            if (accum < 70)
                return;
        }
        {
            // Effects and snow step before the world objects.
            updateEffects();
            updateSnow();

            // ropeSwingTime moves faster in mid-cycle and slower near its ends, then wraps at 3000.
            ropeSwingTime = (ropeSwingTime + (130 * computeSpeed(ropeSwingTime)) / 100) % 3000;

            // updateAll moves platforms before updateFrame, so platformMoveX and platformMoveY
            // describe this step when the hero rides one.
            updateAll();
            // The hero moves after the world objects, so contact tests see the enemies' new
            // positions.
            updateFrame();
            updateCamera();
            updateTwinkles();

            // Animated tiles are rewritten only when getPhase flips, every 800 ms.
            if (lastTilePhase != getPhase())
                updateVisibleTiles();
            // Projectiles move after the hero, so a shot fired this step first moves on the next
            // call.
            updateProjectiles();

            accum -= 70;

            // At most one logic step runs per call, and the leftover is capped at one step.
            if (accum > 70)
                accum = 70;

            // Tells paintContent that a new world state is ready to draw.
            redrawPending = true;
        }
    }

    public void updateTwinkles() {
        // Each sparkle lasts 400 ms, counted in logic steps.
        for (int i = 0; i < 3; i++) {
            if (twinkleTimers[i] > 0) {
                twinkleTimers[i] -= 70;

                // The cell's tile is read again, in case something else rewrote it meanwhile.
                if (twinkleTimers[i] <= 0) {
                    int x = twinkleX[i];
                    int y = twinkleY[i];
                    int index = y * mapWidth + x;
                    byte tile = tiles[index];

                    // Tiles 49..51 go back to 43..45, and 52 goes back to 16, undoing the sparkle.
                    if (tile == 49 || tile == 50 || tile == 51) {
                        setTile(x, y, tile - 6);
                    } else if (tile == 52) {
                        setTile(x, y, 16);
                    }

                    twinkleTimers[i] = 0;
                }
            }
        }
    }

    public void updateVisibleTiles() {
        // Only the 10x11 tiles around the view are animated.
        int startX = cameraX / SIZE_TILE;
        int startY = cameraY / SIZE_TILE;
        // 10 columns and 11 rows cover the 176x182 view at any tile offset.
        int viewW = 10;
        int viewH = 11;
        int index = startY * mapWidth + startX;
        int phase = getPhase();
        int otherPhase = (phase + 1) % 2;

        // Near the right or bottom edge the block is trimmed to what the map has.
        if (startX + viewW > mapWidth - 1)
            viewW = mapWidth - startX;
        if (startY + viewH > mapHeight - 1)
            viewH = mapHeight - startY;

        lastTilePhase = phase;

        for (int row = startY; row < startY + viewH; row++) {
            for (int col = startX; col < startX + viewW; col++) {
                byte tile = tiles[index];

                // Tiles 15 and 48 swap with the phase: 15 in phase 0 and 48 in phase 1.
                if (tile == 15 || tile == 48) {
                    setTile(col, row, 15 + 33 * phase);
                } else if (twinkleTimers[twinkleIndex] == 0) {
                    if (tile == 16) {
                        // Tile 16 sparkles one time in 20 and tiles 43..45 one time in 40 per
                        // visit. Each becomes its sparkle tile for 400 ms.
                        if (randomPositive(20) == 0) {
                            twinkleX[twinkleIndex] = col;
                            twinkleY[twinkleIndex] = row;
                            twinkleTimers[twinkleIndex] = 400;
                            twinkleIndex = (twinkleIndex + 1) % 3;
                            setTile(col, row, 52);
                        }
                    } else if ((tile == 43 || tile == 44 || tile == 45) && randomPositive(40) == 0) {
                        setTile(col, row, tile + 6);
                        twinkleX[twinkleIndex] = col;
                        twinkleY[twinkleIndex] = row;
                        twinkleTimers[twinkleIndex] = 400;
                        twinkleIndex = (twinkleIndex + 1) % 3;
                    }
                }

                // Tiles 21/32 and 22/33 alternate in a checkerboard, so neighbouring cells are out
                // of step.
                if (tile == 21 || tile == 32) {
                    if ((col + row) % 2 == 0) {
                        setTile(col, row, 21 + 11 * phase);
                    } else {
                        setTile(col, row, 21 + 11 * otherPhase);
                    }
                } else if (tile == 22 || tile == 33) {
                    if ((col + row) % 2 == 0) {
                        setTile(col, row, 22 + 11 * phase);
                    } else {
                        setTile(col, row, 22 + 11 * otherPhase);
                    }
                }

                index++;
            }

            // Moves the index from the end of this row's block to the start of the next.
            index += mapWidth - viewW;
        }
    }

    public void updateMonkey(int i) {
        // Exceptions from bad indexes are swallowed, and the monkey then does nothing this step.
        try {
            // Only on-screen monkeys act. drawMonkey sets monkeyOnScreen while painting.
            if (monkeyHealth[i] <= 0 || !monkeyOnScreen[i])
                return;
            int dx;
            int dy;
            {
                // Vector from the monkey's centre, (11, 13) in, to the hero's centre.
                dx = heroX + 9 - (monkeyPosX[i] + 11);
                dy = heroY + 15 - (monkeyPosY[i] + 13);
            }
            // Throw speed is 440, spread over the two axes below.
            int speed = 440,
                    vx,
                    vy;
            // While resting after a throw the monkey only counts down.
            if (monkeyCooldown[i] > 0) {
                {
                    monkeyCooldown[i] = decayToward(monkeyCooldown[i], 70);

                    return;
                }
            }
            // Out of range, or the player is well above: the monkey stays idle unless a wind-up
            // has already begun (cooldown negative).
            if (dy <= -20 || distance(dx, dy) >= 100)
                if (monkeyCooldown[i] >= 0) {
                    return;
                }
            // The wind-up subtracts 70 per step. The throw comes on the step it reaches -800 or
            // below, after 12 steps from 0.
            if (monkeyCooldown[i] > -800) {
                monkeyCooldown[i] -= 70;

                if (monkeyCooldown[i] > -800)
                    return;
            }

            // The aim is nudged: 4 px lower for a target above, and 8 px higher for one below.
            if (dy < 0) {
                dy += 4;
            } else if (dy > 0) {
                dy -= 8;
            }

            // The longer axis gets the full 440 and the other its share.
            if (abs(dx) > abs(dy)) {
                vx = dx * speed / abs(dx);
                vy = dy * speed / abs(dx);
            } else {
                vx = dx * speed / abs(dy);
                vy = dy * speed / abs(dy);
            }

            // Type 11 falls with lighter gravity than other enemy shots in updateProjectiles.
            spawnProjectile(11, vx, vy, monkeyPosX[i] + 11, monkeyPosY[i] + 13);

            // After firing, cooldown restarts from monkeyThrowDelay.
            monkeyCooldown[i] = monkeyThrowDelay;
        } catch (Exception _ex) {
            return;
        }
    }

    public void updateBoss() {
        // Walk speed 280 moves 466 units, about 3.6 px, per step. A leap starts at -1536, and 1250
        // ms is the pause after each phase.
        int speedStep = 280;
        int launchSpeed = 768;
        int pauseTime = 1250;

        if (bossHealth[0] > 0) {
            // While paused the boss does not move. drawBoss shows its crouched form.
            if (bossPauseTimer[0] > 0) {
                bossPauseTimer[0] = decayToward(bossPauseTimer[0], 70);
            } else if (bossPauseTimer[0] < 0) {
                if (overlaps(
                        bossMinX[0],
                        bossMinY[0],
                        bossSpanX[0] + 40,
                        bossSpanY[0] + 56,
                        heroX,
                        heroY,
                        19,
                        31)) {
                    bossVelY[0] = -2 * launchSpeed;
                    bossPauseTimer[0] = pauseTime;
                }
            } else {
                // States 0 and 3 walk toward the right or left end of the arena.
                if (bossState[0] == 0 || bossState[0] == 3) {
                    int step = (20 * speedStep) / 12;

                    if (bossState[0] == 0) {
                        bossFixedX[0] += step;
                    } else {
                        bossFixedX[0] -= step;
                    }

                    // Reaching the end snaps the boss to the exact end.
                    if ((bossFixedX[0] >> 7) >= bossMinX[0] + bossSpanX[0] && bossState[0] == 0 ||
                            (bossFixedX[0] >> 7) <= bossMinX[0] && bossState[0] == 3) {
                        if (bossState[0] == 0) {
                            bossFixedX[0] = (bossMinX[0] + bossSpanX[0]) << 7;
                        } else {
                            bossFixedX[0] = bossMinX[0] << 7;
                        }

                        // At an end, one time in four the boss turns and walks back (0 and 3 swap)
                        // without leaping. Otherwise it goes to the leap state, 1 or 4.
                        if (randomPositive(4) == 0) {
                            bossState[0] = (bossState[0] + 3) % 6;
                        } else {
                            bossState[0]++;
                        }

                        bossX[0] = bossFixedX[0] >> 7;

                        // The leap speed is armed here and used once the pause ends.
                        bossVelY[0] = -2 * launchSpeed;
                        bossPauseTimer[0] = pauseTime;
                    } else {
                        bossX[0] = bossFixedX[0] >> 7;
                    }
                } else if (bossState[0] == 1 || bossState[0] == 4) {
                    // Leaps rise at the launch speed and fall with gravity 200 per step, capped at
                    // 800.
                    bossFixedY[0] += (20 * bossVelY[0]) / 12;
                    bossVelY[0] += 200;

                    if (bossVelY[0] > 800)
                        bossVelY[0] = 800;

                    // A leap ends on the first falling step at or below bossMinY, the higher of
                    // the two rest heights, where it snaps.
                    if (bossVelY[0] > 0 && (bossFixedY[0] >> 7) >= bossMinY[0]) {
                        int target;
                        // State 1 lands on switch id 2's icicles and state 4 on id 1's.
                        if (bossState[0] == 1) {
                            target = bossSwitchId2[0];
                        } else {
                            target = bossSwitchId1[0];
                        }

                        bossFixedY[0] = bossMinY[0] << 7;
                        bossState[0]++;
                        bossPauseTimer[0] = pauseTime;
                        // A small hop of -768 starts the drop phase once the pause ends.
                        bossVelY[0] = -launchSpeed;

                        // Each landing shakes the view for 1000 ms.
                        shakeTimer = 1000;

                        // Icicles bound to the landing target that are idle and at rest are set
                        // one below rest, which wakes them in updateIcicle.
                        for (int j = 0; j < icicleCount; j++) {
                            if (icicleSwitchId[j] == target &&
                                    icicleRegrowTimer[j] == 0 &&
                                    icicleFallTimer[j] == icicleShakeTime + icicleFallDelay[j]) {
                                icicleFallTimer[j] = icicleShakeTime + icicleFallDelay[j] - 1;
                            }
                        }
                    }

                    bossY[0] = bossFixedY[0] >> 7;
                } else if (bossState[0] == 2 || bossState[0] == 5) {
                    // The drop phase falls to the lower rest height, bossMinY + bossSpanY.
                    bossFixedY[0] += (20 * bossVelY[0]) / 12;
                    bossVelY[0] += 200;

                    if (bossVelY[0] > 800)
                        bossVelY[0] = 800;

                    if (bossVelY[0] > 0 && (bossFixedY[0] >> 7) >= bossMinY[0] + bossSpanY[0]) {
                        int target;
                        // On the way down, state 5 wakes id 2's icicles and state 2 id 1's.
                        if (bossState[0] == 5) {
                            target = bossSwitchId2[0];
                        } else {
                            target = bossSwitchId1[0];
                        }

                        for (int j = 0; j < icicleCount; j++) {
                            if (icicleSwitchId[j] == target &&
                                    icicleRegrowTimer[j] == 0 &&
                                    icicleFallTimer[j] == icicleShakeTime + icicleFallDelay[j]) {
                                icicleFallTimer[j] = icicleShakeTime + icicleFallDelay[j] - 1;
                            }
                        }

                        shakeTimer = 1000;

                        bossFixedY[0] = (bossMinY[0] + bossSpanY[0]) << 7;

                        // 2 goes on to 3, walking left, and 5 to 0, walking right.
                        bossState[0] = (bossState[0] + 1) % 6;

                        bossPauseTimer[0] = pauseTime;
                    }

                    bossY[0] = bossFixedY[0] >> 7;
                }
            }
        }
    }

    public void updateIceBeetle(int i) {
        try {
            // Four box values per beetle, stored at 4 * i.
            int boxBase = i << 2;

            // A beetle moves only while its whole path box is at least partly in view.
            if (inViewport(beetleBounds[boxBase] - cameraX, beetleBounds[boxBase + 1] - cameraY, beetleBounds[boxBase + 2], beetleBounds[boxBase + 3])) {
                int oldY = beetleY[i];

                // Speed 650 along a looped path. For a 20-px segment, a segment takes about 20
                // steps.
                int[] stepped = stepAlongPath(650, beetlePathPos[i], beetlePathX[i], beetlePathY[i]);

                beetlePathPos[i] = stepped[0];
                beetleX[i] = stepped[1];
                beetleY[i] = stepped[2];

                // beetleVerticalDir becomes 3 when moving down and 2 when moving up, and stays as
                // it was on level ground.
                if (oldY < beetleY[i]) {
                    beetleVerticalDir[i] = 3;
                } else if (oldY > beetleY[i]) {
                    beetleVerticalDir[i] = 2;
                }
            }
        } catch (Exception _ex) {
            return;
        }
    }

    public void updateJeti(int i) {
        // Defeated jetis do nothing.
        if (jetiHealth[i] <= 0)
            return;

        // A positive jump timer is a pause before the jump, and the jeti stands still until it
        // runs out.
        if (jetiJumpTimer[i] > 0) {
            if (jetiJumpTimer[i] > 0)
                jetiJumpTimer[i] = decayToward(jetiJumpTimer[i], 70);
        } else if (jetiBuriedTimer[i] > 0) {
            // Vector from the jeti's centre, (12, 13) in, to the hero's centre.
            int dx = heroX + 9 - (jetiPosX[i] + 12);
            int dy = heroY + 15 - (jetiPosY[i] + 13);

            // 1000 means buried and waiting for the hero to come within 60 px across and 20 px up
            // or down. 999 then starts the countdown.
            if (jetiBuriedTimer[i] == 1000) {
                if (abs(dx) < 60 && abs(dy) < 20)
                    jetiBuriedTimer[i] = 999;
            } else {
                // It emerges after 15 steps, jumping with velocity 1000 toward the hero and
                // throwing sparks at ground level.
                jetiBuriedTimer[i] -= 70;

                if (jetiBuriedTimer[i] <= 0) {
                    jetiBuriedTimer[i] = 0;
                    // An upward speed of 1000 lifts it by 1666 units, 13 px, on the first step.
                    jetiVelY[i] = 1000;

                    if (dx > 0) {
                        jetiFacing[i] = 1;
                    } else if (dx < 0) {
                        jetiFacing[i] = 0;
                    }

                    spawnSparks(jetiPosX[i] + 12, jetiGroundY[i]);
                }
            }
        } else {
            int dx = heroX + 9 - (jetiPosX[i] + 12);
            int dy = heroY + 15 - (jetiPosY[i] + 13);

            // A jump is in progress while the jeti rises or is above the ground.
            if (jetiVelY[i] > 0 || jetiJumpHeight[i] > 0) {
                // jetiJumpHeight is the height above jetiGroundY with 7 fraction bits. Upward speed falls by
                // 200 each step down to a floor of -600.
                jetiJumpHeight[i] += (20 * jetiVelY[i]) / 12;
                jetiVelY[i] -= 200;

                if (jetiVelY[i] < -600)
                    jetiVelY[i] = -600;

                if (jetiJumpHeight[i] <= 0) {
                    jetiJumpHeight[i] = 0;
                    jetiVelY[i] = 0;
                    // Landing starts a 2000 ms cooldown, counted up below, during which it does
                    // not jump again.
                    jetiJumpTimer[i] = -2000;
                }

                // Screen y is the ground less the height in whole pixels.
                jetiPosY[i] = jetiGroundY[i] - (jetiJumpHeight[i] >> 7);
            } else if (jetiJumpTimer[i] == 0 &&
                    abs(dx) < 60 &&
                    abs(dy) < 20 &&
                    (dx > 0 && jetiFacing[i] == 1 && jetiPosX[i] < jetiMinX[i] + jetiRange[i] - 40 ||
                            dx <= 0 && jetiFacing[i] == 0 && jetiPosX[i] > jetiMinX[i] + 40)) {
                // It jumps when the hero is within 60 px across and 20 px up or down on the facing
                // side, and the jeti is at least 40 px from the end of its range it is heading
                // toward.
                jetiVelY[i] = 1000;
                jetiJumpTimer[i] = 500;
            }

            // The cooldown counts up by 70 and stops at 0.
            if (jetiJumpTimer[i] < 0) {
                jetiJumpTimer[i] += 70;

                if (jetiJumpTimer[i] > 0)
                    jetiJumpTimer[i] = 0;
            }

            // Walk speed 128 moves 213 units, about 1.7 px, per step. It is doubled in the air.
            int speed = 128;

            if (jetiJumpHeight[i] != 0)
                speed = 256;

            // Same 20/12 scaling as the hero's speeds.
            int step = (20 * speed) / 12;

            if (jetiFacing[i] == 1) {
                jetiFixedX[i] += step;
                jetiPosX[i] = jetiFixedX[i] >> 7;

                // Turning happens only on the ground, at either end of the range.
                if (jetiJumpHeight[i] == 0 && jetiVelY[i] == 0 && jetiPosX[i] > jetiMinX[i] + jetiRange[i])
                    jetiFacing[i] = 0;
            } else {
                jetiFixedX[i] -= step;
                jetiPosX[i] = jetiFixedX[i] >> 7;

                if (jetiJumpHeight[i] == 0 && jetiVelY[i] == 0 && jetiPosX[i] < jetiMinX[i])
                    jetiFacing[i] = 1;
            }
        }
    }

    public void updatePenguin(int i) {
        try {
            // Four box values per penguin, stored at 4 * i.
            int boxBase = i << 2;

            // Only live penguins whose path box is in view move.
            if (inViewport(penguinBounds[boxBase] - cameraX, penguinBounds[boxBase + 1] - cameraY, penguinBounds[boxBase + 2], penguinBounds[boxBase + 3]) && penguinHealth[i] > 0) {
                // Speed 1300 is twice a beetle's.
                int[] stepped = stepAlongPath(1300, penguinRoutePos[i], penguinRouteX[i], penguinRouteY[i]);

                penguinRoutePos[i] = stepped[0];
                penguinPosX[i] = stepped[1];
                penguinPosY[i] = stepped[2];
                penguinFacing[i] = stepped[3];
            }
        } catch (Exception _ex) {
            return;
        }
    }

    public void updateIcicle(int i) {
        // A resting icicle holds icicleShakeTime + icicleFallDelay and is skipped. A trigger sets
        // it one lower to start the sequence.
        if (icicleFallTimer[i] < icicleShakeTime + icicleFallDelay[i]) {
            // A regrowing icicle counts down and then returns to its start, at rest.
            if (icicleRegrowTimer[i] > 0) {
                icicleRegrowTimer[i] -= 70;

                if (icicleRegrowTimer[i] <= 0) {
                    icicleFixedY[i] = icicleY[i] << 7;
                    icicleVelY[i] = 0;
                    icicleRegrowTimer[i] = 0;
                    icicleFallTimer[i] = icicleShakeTime + icicleFallDelay[i];
                }
            } else if (icicleRegrowTimer[i] == 0) {
                // Negative icicleFallTimer is a 400 ms pause after a hit. Then it waits icicleRegrowDelay,
                // or stops for good if that is 0.
                if (icicleFallTimer[i] < 0) {
                    icicleFallTimer[i] += 70;

                    if (icicleFallTimer[i] >= 0) {
                        if (icicleRegrowDelay == 0)
                            icicleRegrowTimer[i] = -1;
                        else
                            icicleRegrowTimer[i] = icicleRegrowDelay;

                        icicleFallTimer[i] = 0;
                    }
                } else if (icicleFallTimer[i] > 0) {
                    // Counting down: drawIcicle shakes it once it is below icicleShakeTime, and at
                    // 0 it falls.
                    icicleFallTimer[i] = decayToward(icicleFallTimer[i], 70);
                } else {
                    // Falls with acceleration. A icicleLength of 32 uses a higher cap.
                    icicleFixedY[i] += (20 * icicleVelY[i]) >> 7;

                    // A stored length byte of 1 gives length 32, the longer icicle.
                    if (icicleLength[i] == 32) {
                        icicleVelY[i] += 600;

                        if (icicleVelY[i] > 6000)
                            icicleVelY[i] = 6000;
                    } else {
                        icicleVelY[i] += 500;

                        if (icicleVelY[i] > 5000)
                            icicleVelY[i] = 5000;
                    }

                    // The probe sits 7 px in from the left and at half the length minus 7 from the
                    // top.
                    int tx = icicleX[i] + 7;
                    int ty = (icicleFixedY[i] >> 7) + (icicleLength[i] >> 1) - 7;

                    int tileIndex = pixelToTile(tx, ty);

                    // On meeting a solid tile, the icicle is moved up by how far the probe reached
                    // into the tile, so the probe rests on the tile top.
                    if (tileTypes[tileIndex] == 3) {
                        icicleFallTimer[i] = -400;
                        icicleFixedY[i] -= (ty % SIZE_TILE) << 7;
                    }
                }
            }
        }
    }

    public void updateSnowball(int i) {
        try {
            // Speed 2000 is doubled on segments with any vertical change.
            int speed;
            // A negative snowballWaitTimer parks the snowball for good; it is set to -1 when snowballSwitchId is
            // 0.
            if (snowballWaitTimer[i] < 0)
                return;

            // While the delay counts down the snowball sits at the first point and snowballProgress stays
            // -1.
            if (snowballWaitTimer[i] > 0) {
                snowballProgress[i] = -1;

                snowballPos[i << 1] = snowballPathX[i][0];
                snowballPos[(i << 1) + 1] = snowballPathY[i][0];

                snowballWaitTimer[i] = decayToward(snowballWaitTimer[i], 70);
                return;
            }

            // -1 means the run has finished or is reset and is waiting on snowballWaitTimer, so nothing
            // moves.
            if (snowballProgress[i] == -1)
                return;

            // A 20-px level segment takes 1024 / 166, so about 7 steps.
            speed = 2000;

            int x = snowballPos[i << 1];
            int y = snowballPos[(i << 1) + 1];

            // snowballProgress packs the segment in the bits above 10 and the fraction in the low 10
            // bits, as in stepAlongPath, but this path is not looped: passing the last segment
            // ends the run.
            int seg = snowballProgress[i] >> 10;
            int nextSeg = (seg + 1) % snowballPathLength[i];
            int frac = snowballProgress[i] - (seg << 10);
            int remain = 1024 - frac;

            int x0 = snowballPathX[i][seg];
            int y0 = snowballPathY[i][seg];
            int dxSeg = snowballPathX[i][nextSeg] - x0;
            int dySeg = snowballPathY[i][nextSeg] - y0;

            // Any vertical change in the segment doubles the speed.
            if (dySeg != 0)
                speed = 2 * speed;

            // scaledDelta turns the speed into a share of 1024 for this segment's length.
            int step = scaledDelta(speed, dxSeg, dySeg);

            if (step >= remain)
                step = remain;

            snowballProgress[i] += step;

            // After the last point the snowball jumps back to the start, sparks appear at the last
            // drawn spot and the delay starts again.
            if (snowballProgress[i] > ((snowballPathLength[i] - 1) << 10)) {
                snowballPos[i << 1] = snowballPathX[i][0];
                snowballPos[(i << 1) + 1] = snowballPathY[i][0];

                snowballProgress[i] = -1;

                if (snowballRespawnDelay[i] == 0)
                    snowballWaitTimer[i] = -1;
                else
                    snowballWaitTimer[i] = snowballRespawnDelay[i];

                spawnSparks(x, y);
                return;
            }

            // These use the fraction from before the step, so the drawn spot is one step behind
            // snowballProgress.
            snowballPos[i << 1] = x0 + ((frac * dxSeg) >> 10);
            snowballPos[(i << 1) + 1] = y0 + ((frac * dySeg) >> 10);
        } catch (Exception _ex) {
            return;
        }
    }

    public void drawSparks(Graphics graphics, int x, int y) {
        // Sparks draw only during their 600 ms life.
        if (sparkTimer <= 0)
            return;

        graphics.setClip(0, 0, 176, 182);

        for (int i = 0; i < SPARK_COUNT; i++) {
            // Spark positions are fixed point. The 4x4 square is centred by the -1.
            int spx = (sparkX[i] >> 7) - x - 1;
            int spy = (sparkY[i] >> 7) - y - 1;

            if (inViewport(spx, spy, 4, 4)) {
                // A light blue 4x4 square lies under a white 3x3 one.
                graphics.setColor(64, 192, 255);
                graphics.fillRect(spx, spy, 4, 4);
                graphics.setColor(255, 255, 255);
                graphics.fillRect(spx, spy, 3, 3);
            }
        }
    }

    public void updateSparks() {
        // Sparks stop moving once their time runs out.
        if (sparkTimer <= 0)
            return;

        for (int i = 0; i < SPARK_COUNT; i++) {
            // sparkVelY is the vertical speed, and gravity adds 54 to it each step.
            sparkX[i] += sparkVelX[i];
            sparkY[i] += sparkVelY[i];
            sparkVelY[i] += 54;
        }

        // All ten sparks share one timer.
        sparkTimer = decayToward(sparkTimer, 70);
    }

    public void spawnSparks(int x, int y) {
        // Every call restarts all ten sparks, replacing any burst still in flight.
        sparkTimer = 600;

        for (int i = 0; i < SPARK_COUNT; i++) {
            // Angles fan from -45 to 45 in steps of 10, plus -19..19 of randomInt noise.
            int angleValue = (90 * i) / 9 - 45 + randomInt(20);

            // Start points scatter by -4..4 px around the given point.
            sparkX[i] = (x + randomInt(5)) << 7;
            sparkY[i] = (y + randomInt(5)) << 7;
            // With the table's cos being the negative cosine, angle 0 gives velX about -213 and
            // velY 0. Angles below 0 add upward speed, and angles above 0 downward speed.
            sparkVelX[i] = (20 * cos(angleValue)) / 24;
            sparkVelY[i] = (20 * sin(angleValue)) / 24;
        }
    }

    public void updateOwl(int i) {
        try {
            // An owl moves only while its area is in view and it is alive.
            if (inViewport(
                    owlAreaX[i] - cameraX,
                    owlAreaY[i] - cameraY,
                    owlAreaWidth[i],
                    owlAreaHeight[i]) &&
                    owlHealth[i] > 0) {
                // Positions run 0..13311 over 13 points. The second half mirrors the first, so it
                // is folded onto 0..6656 before the speed is worked out.
                int foldedPos = owlPathPos[i];

                if (foldedPos > 6656)
                    foldedPos -= 6656;

                // Speed runs from 1300 at the ends of the 6656 path-position range to 3250 in the middle.
                // Example: foldedPos 3328 gives 130*25.
                int speed = 130 * (25 - (15 * abs(foldedPos - 3328)) / 3328);

                // An owl still carrying its egg moves at two thirds speed.
                if (owlEggTimer[i] >= 0)
                    speed = 2 * speed / 3;

                // Owls loop over their 13-point out-and-back path.
                int[] stepped = stepAlongPath(speed, owlPathPos[i], owlPathX[i], owlPathY[i]);

                owlPathPos[i] = stepped[0];
                owlX[i] = stepped[1];
                owlY[i] = stepped[2];
                owlFacing[i] = stepped[3];

                int dx = owlX[i] - cameraX;
                int dy = owlY[i] - cameraY;

                // Egg logic runs only while the owl itself is on screen.
                if (owlEggTimer[i] >= 0 && inViewport(dx, dy, 37, 25)) {
                    if (owlEggTimer[i] > 0) {
                        // Cooldown stops just above 1000 until the path is at position 0 or 7168, so
                        // the next attack starts at that point.
                        if (owlEggTimer[i] < 1000 ||
                                owlEggTimer[i] - 70 >= 1000 ||
                                owlPathPos[i] == 0 ||
                                7168 == owlPathPos[i]) {
                            owlEggTimer[i] = decayToward(owlEggTimer[i], 70);
                        }
                    } else {
                        int py;
                        int px = heroX + 9 - (owlX[i] + 18);
                        py = heroY + 15 - (owlY[i] + 25);

                        // It drops the egg when the hero is within 20 px across and 1..99 px below
                        // the egg point.
                        if (abs(px) < 20 && py > 0 && py < 100) {
                            int vx = 100;

                            if (owlFacing[i] == 0)
                                vx = -vx;

                            // After a drop the owl waits 3000 ms before another egg can drop.
                            owlEggTimer[i] = 3000;

                            spawnProjectile(20, vx, 200, owlX[i] + 18, owlY[i] + 25);
                        }
                    }
                }
            }
        } catch (Exception _ex) {
            return;
        }
    }

    public int scaledDelta(int base, int dx, int dy) {
        // Turns a speed into a step along a segment, out of 1024, as base / (0.6 * length). For a
        // 20-px segment and speed 1300 it is 108, so the segment takes about 10 steps.
        int divisor = (12 * distance(dx, dy)) / 20;

        if (divisor < 1)
            divisor = 1;

        int result = base / divisor;

        // A very long segment or low speed still moves at least 1 per step.
        if (result < 1)
            return 1;

        return result;
    }

    public void updateFloe(int i) {
        // The previous y is kept so overlapsPlatform can tell that the floe moved through the
        // feet.
        floePrevY[i] = floeY[i];
        // A triangle wave over floePeriod moves floeY up to 26 pixels below floeBaseY and back.
        floeTimer[i] = (floeTimer[i] + 70) % floePeriod;

        int phase = floeTimer[i];

        if (phase > floePeriod >> 1)
            phase = floePeriod - phase;

        // For floePeriod 2000, a phase of 500 puts the floe 13 px below its base.
        floeY[i] = floeBaseY[i] + (26 * phase) / (floePeriod >> 1);

        // When platformUnderfoot is this platform, platformMoveY holds its movement this step, with 7
        // fraction bits.
        if (platformUnderfoot - platformCount == i) {
            platformMoveX = 0;
            platformMoveY = (floeY[i] - floePrevY[i]) << 7;
        }
    }

    /**
     * Puts bobbing platform i where its phase timer says, as updateFloe does, without a step.
     */
    public void resetFloe(int i) {
        // Same curve as updateFloe, without advancing the timer.
        int half = floePeriod >> 1;
        int phase = floeTimer[i] % floePeriod;
        if (phase > half)
            phase = floePeriod - phase;
        // A negative starting phase, from an odd phase byte, yields a y above the base.
        floeY[i] = floeBaseY[i] + 26 * phase / half;
        floePrevY[i] = floeY[i];
    }

    // Advances a position along a closed path; pos holds the segment index in its
    // upper bits and the progress within the segment in its lower 10 bits.
    // Returns {new pos, x, y, 1 if moving right else 0}.
    public int[] stepAlongPath(int speed, int pos, int[] xs, int[] ys) {
        int[] result = new int[4];
        int length = xs.length;

        // The segment index sits in the bits above 10 and the fraction in the low 10 bits.
        int seg = pos >> 10;
        int next = (seg + 1) % length;
        int frac = pos - (seg << 10);
        int remain = 1024 - frac;

        int x0 = xs[seg];
        int y0 = ys[seg];
        int dx = xs[next] - x0;
        int dy = ys[next] - y0;

        // The step never passes the end of the segment, so each segment's end point is reached
        // exactly.
        int step = scaledDelta(speed, dx, dy);

        if (step >= remain)
            step = remain;

        // Wraps to segment 0 after the last point, closing the path.
        result[0] = (pos + step) % (length << 10);
        // The returned position uses the fraction from before the step, so drawing lags one step
        // behind pos.
        result[1] = x0 + ((frac * dx) >> 10);
        result[2] = y0 + ((frac * dy) >> 10);

        // Facing is 1 only for segments moving right. Vertical and leftward segments give 0.
        if (dx > 0)
            result[3] = 1;
        else
            result[3] = 0;

        return result;
    }



    // ---------------------------
    // Core state
    // ---------------------------

    // ---------------------------
    // Images / atlases
    // ---------------------------
    private Image iconSheet     = null;
    private Image numberSheet   = null;

    private int bonusTimer;

    /**
     * Returns true if an (x,y,w,h) rect overlaps the 176x182 viewport.
     */
    public boolean inViewport(int x, int y, int w, int h) {
        if (x + w <= 0) return false;   // left of screen
        if (x >= 176) return false;   // right of screen
        if (y + h <= 0) return false;   // above top
        if (y >= 182) return false;   // below bottom
        return true;
    }

    /** Return absolute value */
    public int abs(int v) { return v < 0 ? -v : v; }

    /** Moving-platform speed from the level header */

    private int platformSpeed;

    // ---------------------------
    // Update objects
    // ---------------------------

    /**
     * Steps a moving platform and records its movement when it is the one underfoot.
     */
public void updatePlatform(int idx) {
    if (platformMoving[idx]) {
        // The step scales platformSpeed by 130 * 10 / 100, which is 13, with integer math. For
        // example, platformSpeed 50 gives dt 650.
        int speed = 130 * platformSpeed * 10 / 100;

        // store old world pos
        int oldWorldX = platformX[idx];
        int oldWorldY = platformY[idx];

        // The platform follows its looped path at the header's speed.
        int[] stepped = stepAlongPath(speed, platformPathPos[idx], platformPathX[idx], platformPathY[idx]);
        platformPathPos[idx] = stepped[0];
        platformX[idx] = stepped[1];
        platformY[idx] = stepped[2];
        // platformPrevY keeps the Y from before this step, so it and platformY always span exactly one
        // step.
        platformPrevY[idx] = oldWorldY;

        // only update platformMoveY/platformMoveX for the platform underfoot
        if (platformUnderfoot == idx) {
            platformMoveX = (platformX[idx] - oldWorldX) << 7;
            platformMoveY  = (platformY[idx] - oldWorldY) << 7;
        }
    } else {
        // A stopped platform underfoot reports zero movement, so the previous step's delta is never
        // carried forward.
        if (platformUnderfoot == idx) {
            platformMoveX = 0;
            platformMoveY = 0;
        }
    }
}

    /**
     * Runs one update step over all world objects.
     */
    public void updateAll() {
        // Sparks move first, then every object group in a fixed order.
        updateSparks();

        {
            // Platforms move before floes, and both before the enemies, so crumbles and enemies
            // see this step's platform positions.
            for (int i = 0; i < platformCount; i++)  updatePlatform(i);

            for (int i = 0; i < floeCount; i++)  updateFloe(i);
            for (int i = 0; i < crumbleCount; i++)  updateCrumble(i);

            for (int i = 0; i < penguinCount; i++) updatePenguin(i);
            for (int i = 0; i < jetiCount; i++)
               updateJeti(i);

            for (int i = 0; i < beetleCount; i++)  updateIceBeetle(i);
            for (int i = 0; i < monkeyCount; i++)   updateMonkey(i);

            // Only one boss is supported, in slot 0.
            if (bossCount > 0)                      updateBoss();
            for (int i = 0; i < snowballCount; i++)  updateSnowball(i);
            for (int i = 0; i < icicleCount; i++)  updateIcicle(i);
            for (int i = 0; i < owlCount; i++) updateOwl(i);
        }

    }

    // ---------------------------
    // Paint / UI / World helpers
    // ---------------------------
    /**
     * Paints the current state.
     */
public synchronized void paintContent(Graphics g) {
    // Nothing is drawn in state 0 or in the world list state.
    switch (state) {
        case ST_TRANSITION:
            // drawLoading sets loadingShown, which lets update run the next load step.
            drawLoading(g, transitionStep);
            break;

        case ST_PLAYING:
            // The screen repaints when paintTimer reaches 66, or when the text window is shown with
            // no resultTimer running. paintTimer is then held at 66.
            if ((redrawPending && paintTimer >= 66) || (textVisible && resultTimer == 0)) {
                drawGame(g);
                redrawPending = false;
                if (paintTimer > 66) {
                    paintTimer = 66;
                }
            }
            break;

        default:
            break;
    }

    // Marks a paint, so the blink frame may toggle again.
    paintedSinceBlink = true;
}

    /**
     * Draws a number right-aligned with at least minDigits digits.
     */
    public void drawNumber(Graphics g, int value, int x, int y, int minDigits) {
        // Digits are 10x13 glyphs from the left of numberSheet, with digit d at x = 10 * d.
        final int glyphW = 10;
        final int glyphH = 13;

        // Count digits to right-align
        int digits = 0;
        // Counts digits with padding to minDigits. A value of 0 with minDigits 0 draws nothing.
        for (int t = value; t > 0 || minDigits > digits; t /= 10) digits++;

        // Draw starting at rightmost digit
        int draw_x = x + (glyphW + 1) * (digits - 1);

        // Digits are drawn right to left, so the leading zeros from minDigits appear on the left.
        while (value > 0 || (minDigits > 0)) {
            int digit = value % 10;
            value /= 10;
            {
                g.setClip(draw_x, y, glyphW, glyphH);
                // Each glyph is clipped and the sheet shifted so digit d lands in the clip.
                g.drawImage(numberSheet, draw_x - digit * glyphW, y, Graphics.TOP | Graphics.LEFT);
            }
            draw_x -= (glyphW + 1);
            minDigits--;
        }
    }

    /**
     * Pixel width of a number drawn by drawNumber.
     */
    public int digitWidth(int value) {
        int digits = 1;
        for (int t = value / 10; t != 0; t /= 10) digits++;
        // drawNumber steps 11 px per digit, the glyph and a 1 px gap. For example, 123 gives 33
        // and 0 gives 11.
        return digits * 11;
    }

    /**
     * Draws an icon by id, optionally centered on (x, y).
     */
    public void drawIcon(Graphics g, int iconId, int x, int y, boolean centered) {
        int sx, w, h;
        // Icons come from three sheets: ids 6 and 7 from playerImage, 8 and 20 from iconSheet, and
        // the rest from numberSheet. sx is the frame's x within its sheet.
        switch (iconId) {

            case 1:  sx = 150; w = 9;  h = 9;  break;     // 0x96,0x9,0x9
            case 20: sx =  38; w = 31; h = 31; break;     // 0x26,0x1f,0x1f
            // Icon 8 alternates between two 31-px frames every 250 ms.
            case 8:  sx =  38 + (animTicks % 500 / 250) * 31; w = 31; h = 31; break; // 0x26..., 0x1f,0x1f
            case 6:  sx = 254; w = 26; h = 26; break;     // 0xfe,0x1a,0x1a
            case 7:  sx = 228; w = 26; h = 26; break;     // 0xe4,0x1a,0x1a

            // The pickup icons are raised by half their height.
            case 17: sx = 100; w = 13; h = 13; y -= h/2; break;                // 0x64,0xd,0xd
            case 18: sx = 113; w = 13; h = 13; y -= h/2; break;                // 0x71,0xd,0xd
            case 19: sx = 126; w = 13; h = 13; y -= h/2; break;                // 0x7e,0xd,0xd
            case 14: sx = 232; w = 13; h = 13; break;                          // 0xe8,0xd,0xd
            case 13: sx = 219; w = 13; h = 13; break;                          // 0xdb,0xd,0xd

            case 9:  // strike sprite, from x=159,w=30,h=13
                // 2*w/9 with w = 30 is 6, so the strike sprite moves 6 px left and icon 10 moves 6 px
                // right.
                sx = 159; w = 30; h = 13; y += 6; x -= 2*w/9; break;

            case 10: /* strike sprite (uses 189.. strip) */
                sx = 189; w = 30; h = 13; x += 2*w/9; y += 6; break;

            case 11: sx = 139; w = 11; h = 11; break;       // 0x8b,0xb,0xb

            case 12: sx = 245; w = 13; h = 13; break;                          // 0xf5,0xd,0xd

            default: sx = 0;   w = 0;  h = 0;  break;
        }
        // Centring uses the final width and height of the chosen frame.
        if (centered){
            x -= w >> 1;
            y -= h >> 1;
        }


        // Once strikeTimer passes 250 the sprite shrinks back toward 1 px. For example, strikeTimer 400 gives
        // current 100 and w 16, so x and sx both move by 14.
        if (iconId == 9 && strikeTimer > 250) {
            int current = 250 - (strikeTimer - 250);
            w = current / 6;
            if (w > 30) w = 30;
            if (w < 1) w = 1;
            // keep the right edge fixed as it shrinks
            x += 30 - w;
            sx += 30 - w;
        } else if (iconId == 10 && strikeTimer > 250) {
            int current = 250 - (strikeTimer - 250);
            w = current / 6;
            if (w < 1) w = 1;
            if (w > 30) w = 30;
            // keep the left anchoring
        }

        // Each branch clips to the frame and shifts the sheet left by sx.
        if (iconId == 7 || iconId == 6) {
            // --- icons 6 and 7 are from playerImage ---
            g.setClip(x, y, w, h);
            g.drawImage(playerImage, x - sx, y, Graphics.TOP | Graphics.LEFT);
        } else if (iconId == 8 || iconId ==20) {
            // --- icons 8 and 20 come from iconSheet (31x31 frames) ---
            if (inViewport(x, y, 31, 31)) {
                g.setClip(x, y, 31, 31);
                g.drawImage(iconSheet, x - sx, y, Graphics.TOP | Graphics.LEFT);
            }
        } else {
            // --- the rest come from numberSheet ---
            if (inViewport(x, y, w, h)) {
                // Icons wholly outside the view are skipped.
                g.setClip(x, y, w, h);
                g.drawImage(numberSheet, x - sx, y, Graphics.TOP | Graphics.LEFT);
            }
        }
    }


    /**
     * Draws a label glyph followed by its value.
     */
    public void drawHudItem(Graphics g, int labelType, int x, int y) {
        int glyphX, glyphW, glyphH;
        // Health is drawn starting at x, stars centred on x, and ammo ending at x.
        switch (labelType) {
            case 2:  glyphX = 100; glyphW = 13; glyphH = 13; break; // 0x64,0xd,0xd
            // The star item is centred: half of the glyph plus digits is moved left.
            case 3:  glyphX = 126; glyphW = 13; glyphH = 13; x -= (glyphW + digitWidth(starCount)) >> 1; break; // 0x7e
            // The ammo item is right-aligned at x.
            case 4:  glyphX = 113; glyphW = 13; glyphH = 13; x -= (glyphW + digitWidth(ammo));     break; // 0x71
            default: glyphX = 0;   glyphW = 0;  glyphH = 0;  break;
        }

        {
            g.setClip(x, y, glyphW, glyphH);
            g.drawImage(numberSheet, x - glyphX, y, Graphics.TOP | Graphics.LEFT);
        }
        // The number starts one pixel after the 13-px glyph.
        x += (glyphW + 1);

        // Each number is drawn with at least one digit, so 0 shows as 0.
        if (labelType == 2) {
            drawNumber(g, health, x, y, 1);
        } else if (labelType == 3) {
            drawNumber(g, starCount, x, y, 1);
        } else if (labelType == 4) {
            drawNumber(g, ammo, x, y, 1);
        }
    }

    /**
     * Draws the hero at (x, y) relative to (viewX, viewY).
     */
    public void drawHero(Graphics g, int viewX, int viewY, int x, int y) {
        // ---- scroll to screen coords
        int dx = (x - viewX) + shakeX;
        // The view shake is applied to the hero as to other shaken sprites.
        int dy = (y - viewY) + shakeY;

        // ---- horizontal offsets for some actions
        if (action == 7) {
            // Hanging from a ledge shifts the sprite 10 px toward the wall and 6 px up.
            if (facing == 1) dx -= 10;
            else if (facing == 0) dx += 10;
            dy -= 6;
        } else if (action == 5 || action == 3) {
            if (facing == 1) dx -= 4;
            else if (facing == 0) dx += 4;
        }

        // A zip-line ride draws from iconSheet with 19x32 frames, shifted 4 px against the facing
        // and 6 px down.
        if (action == 10) {
            int curFrame = facing + getAnimationIndex();
            dx += 0;
            if (facing == 0) {
                dx += 4;
            } else {
                dx -= 4;
            }
            dy += 6;
            // The 19x32 clip frames one zip-line sprite.
            g.setClip(dx, dy, 19, 32);
            g.drawImage(iconSheet, dx - 19 * curFrame, dy, Graphics.TOP | Graphics.LEFT);

        } else if (standsInPit(heroX, heroY, 19, 31, heroSpeedX, heroSpeedY)) {
            int curFrame, clipH;
            curFrame = facing * 6 + getAnimationIndex(); // 6 frames per facing
            // In a pit the clip height is the part of the hero above the pit tile's floor.
            clipH = heightAbovePit();
            // Walking in a pit bobs the visible height by -1..2 px with animTicks.
            if ((action != 9) && (action != 3) && landsOnFloor(heroX, heroY, 19, 31, heroSpeedX, heroSpeedY)){
                // lift follows a triangle wave of animTicks
                int t = animTicks;
                if (t > 500) t = 1000 - t; // fold 500..1000 into 0..500
                int dyLift = (t * 3) / 500 - 1;
                clipH += dyLift;
                dy -= dyLift;
            }

            // The clip hides the part of the hero below the pit surface.
            g.setClip(dx, dy, 19, clipH);
            g.drawImage(playerImage, dx - 19 * curFrame, dy, Graphics.TOP | Graphics.LEFT);
            drawStatus(g, dx, dy);


        } else {
            // ---- animation row selection

                int curFrame = facing * 6 + getAnimationIndex(); // 6 frames per facing
                g.setClip(dx, dy, 19, 31);
                g.drawImage(playerImage, dx - 19 * curFrame, dy, Graphics.TOP | Graphics.LEFT);
                drawStatus(g, dx, dy);


        }
        // ---- overlay sprite for actions 7 and 3 ----
        if ((action == 7) ||  (action == 3)) {
            // Hanging and climbing add a 15x21 overlay. The frame is picked by facing, and by
            // climbing versus hanging.
            int frame = facing * 2;
            if (action == 3) frame +=1;


                int trailDx, trailDy;
                // Frames 0 and 1 sit 7 px left, and frames 2 and 3 11 px right, both 4 px up.
                if (frame <= 1) { trailDx = -7; trailDy = -4;}
                else           { trailDx = 9+2 ; trailDy = -4;}
                if ((action == 3) &&
                        (keyHeld[0] || keyHeld[5] || keyHeld[6] || keyHeld[2] || keyHeld[7] || keyHeld[8])) {
                    // While a climbing key is held the overlay alternates with the blink frame.
                    frame -= getBlinkFrame();
                }

                g.setClip(dx + trailDx, dy + trailDy, 15, 21);
                // Overlay frames lie at x 404 + 15 * frame in playerImage.
                g.drawImage(playerImage, dx + trailDx - 324 - 80 - 15*frame, dy + trailDy, Graphics.TOP | Graphics.LEFT);
            }

    }

    /**
     * Draws the status overlays on the hero at (x, y).
     */
    public void drawStatus(Graphics g, int x, int y) {
        // During a charge or its 500 ms throw timer, a 22x22 sprite from playerImage x 280 blinks
        // over the hero.
        if ((throwTimer > 0) || charging) {
            x -= 2;
            y += 4;
            int frame = getBlinkFrame();

            g.setClip(x, y, 22, 22);
            // The charge frame is 280 + 22 * frame in playerImage.
            g.drawImage(playerImage, x - 22 * frame - 19*14 - 14, y, Graphics.TOP | Graphics.LEFT);
        }
        if (strikeTimer > 0) {
            // The strike sprite sits 9 px right and 15 px down from the hero's corner, and facing
            // picks the sprite variant.
            x += 9;
            y += 15;
            if (facing == 0) {
                drawIcon(g, 9, x, y, true);
            } else {
                drawIcon(g, 10, x, y, true);
            }
        }
    }

    /**
     * Interpolates ropePointX at a rope position in 1/128 points.
     */
    public int interpolateRopeX(int rope, int pos) {
        // Blends points pos >> 7 and the next one linearly. The weights sum to 128: pos 320 gives
        // row 2 with weights 64 and 64.
        int row = pos >> 7;

        // Neighbour point values
        int xA = ropePointX(rope, row);
        int xB = ropePointX(rope, row + 1);

        // Inverse weights that sum to 128
        int w_a = (128 * (row + 1) - pos);
        int w_b = pos - (row << 7);

        int div = w_a + w_b;
        if (div < 1) div = 1; // safety
        // div is always 128, since the two weights sum to it.
        return (w_a * xA + w_b * xB) / div;
    }

    /**
     * Interpolates ropePointY at a rope position in 1/128 points.
     */
    public int interpolateRopeY(int rope, int pos) {
        int row = pos >> 7;

        int yA = ropePointY(rope, row);
        int yB = ropePointY(rope, row + 1);

        // Weights of the two neighbours, summing to 128
        int w_a = (128 * (row + 1) - pos);
        int w_b = pos - (row << 7);

        int div = w_a + w_b;
        if (div < 1) div = 1; // safety
        return (w_a * yA + w_b * yB) / div;
    }

    /**
     * Interpolates zipLinePointX at a 1/128 fixed-point segment index.
     */
    public int interpolateZipLineX(int zipLine, int pos) {
        // Same blend as interpolateRopeX, over zip-line points.
        int col = pos >> 7;

        int x1 = zipLinePointX(zipLine, col);
        int x2 = zipLinePointX(zipLine, col + 1);

        // Weights of the two neighbours, summing to 128
        int a_dr = (128 * (col + 1) - pos);
        int b_dr = pos - (col << 7);

        int div = a_dr + b_dr;
        if (div < 1) div = 1; // safety
        // At pos 128 * col exactly the result is point col.
        return (a_dr * x1 + b_dr * x2) / div;
    }


    /**
     * Interpolates zipLinePointY at a 1/128 fixed-point segment index.
     */
    public int interpolateZipLineY(int zipLine, int pos) {
        int col = pos >> 7;

        int y1 = zipLinePointY(zipLine, col);
        int y2 = zipLinePointY(zipLine, col + 1);

        // Weights of the two neighbours, summing to 128
        int a_dr = (128 * (col + 1) - pos);
        int b_dr = pos - (col << 7);

        int div = a_dr + b_dr;
        if (div < 1) div = 1; // safety
        return (a_dr * y1 + b_dr * y2) / div;

    }

    /**
     * X of a rope point, swinging with ropeSwingTime.
     */
    public int ropePointX(int rope, int point) {
        int baseX = ropeX[rope];
        // This folds ropeSwingTime into a triangle wave: 0..1500 rises and 1500..3000 falls back,
        // assuming ropeSwingTime stays within 0..3000.
        int swing = (ropeSwingTime > 1500) ? (3000 - ropeSwingTime) : ropeSwingTime;
        if (ropeSwingPhase[rope] == 0) swing = 1500 - swing;      // invert when ropeSwingPhase==0
        // Centring gives swing in -750..750, so the swing goes both ways about baseX.
        swing = swing - 1500 / 2;
        // point + 2 makes even point 0 swing a little.
        int svalAdj = point + 2;
        // The divisor uses the point count plus 1, so the last point swings by ((count + 1)/(count
        // + 1))^2, the full amount.
        int sfac = (ropePointCount[rope] + 1);
        // The amplitude is divided by 1500 before the square is applied. For example, amplitude 40
        // with swing 750 gives 20, and then (point+2)^2/(ropePointCount+1)^2 scales it.
        int num = svalAdj * svalAdj * (ropeSwingWidth[rope] * swing / 1500);
        int den = sfac * sfac;
        return baseX + num / den;
    }

    /**
     * Y of a rope point, sagging with ropeSwingTime.
     */
    public int ropePointY(int rope, int point) {
        int topY = ropeY[rope];
        int swing = (ropeSwingTime > 1500) ? (3000 - ropeSwingTime) : ropeSwingTime;
        if (ropeSwingPhase[rope] == 0) swing = 1500 - swing;
        swing = swing - 1500 / 2;

        // Integer quadratic bulge
        int fb = abs(ropeSwingWidth[rope] * swing / 1500) / 2;

        int sval2 = point * point;
        // ropePointCount must be at least 2, or this divisor and the one in the return are zero.
        int sfac = (ropePointCount[rope] - 1);
        int bulge = (sval2 * fb) / (sfac*sfac);

        // The line runs from topY at point 0 to topY + ropeLength at the last
        // point, minus the quadratic bulge.
        return topY + (point * ropeLength[rope]) / (ropePointCount[rope] - 1) - bulge;
    }

    /**
     * Draws the curve of the given rope relative to (x, y).
     */
    public void drawRope(Graphics g, int rope, int x, int y) {
        // Ropes out of view are skipped entirely.
        if (!isRopeOnScreen(rope)) return;

        // Start at point 0
        int last_x = ropePointX(rope, 0) - x;
        int last_y = ropePointY(rope, 0) - y;

        {
            g.setClip(0, 0, 176, 182);

            for (int i = 0; i < (ropePointCount[rope] - 1); i++) {
                // t runs 0..47 along the rope for a colour gradient.
                int t = (i * 48) / (ropePointCount[rope] - 1);

                int cur_x = ropePointX(rope, i + 1) - x;
                int cur_y = ropePointY(rope, i + 1) - y;

                // RGB gradient
                g.setColor(t + 0, 70 + t, 100 + t);
                // A dark line with two lighter lines to its right makes the rope 3 px wide.
                g.drawLine(last_x, last_y, cur_x, cur_y);
                g.setColor(t + 0, 110 + t, 160 + t);
                g.drawLine(last_x + 1, last_y, cur_x + 1, cur_y);
                g.drawLine(last_x + 2, last_y, cur_x + 2, cur_y);

                last_x = cur_x;
                last_y = cur_y;
            }
        }

    }

    /**
     * X of point j on the straight line from zipLineX to zipLineEndX.
     */
    public int zipLinePointX(int zipLine, int j) {
        int dx = zipLineEndX[zipLine] - zipLineX[zipLine];
        // Integer division still lands exactly on zipLineEndX at j = zipLinePointCount - 1.
        // zipLinePointCount must be at least 2.
        return zipLineX[zipLine] + (j * dx) / (zipLinePointCount[zipLine] - 1);
    }

    /**
     * Y of point j, with a sag that is largest in the middle and pulses with animTicks.
     */
    public int zipLinePointY(int zipLine, int j) {
        // The sag and its pulse come on top of the straight line from start to end.
        int baseDy = zipLineEndY[zipLine] - zipLineY[zipLine];

        final int sag = 20;
        // mid is a divisor below, so zipLinePointCount must be at least 2.
        int mid = zipLinePointCount[zipLine] / 2;

        // di runs from 20 * mid at the ends to 0 in the middle, scaled so that t is 20 at the ends
        // and 0 in the middle.
        int di = abs(mid - j) * 20;
        int t = (di) / mid;

        // sagFrac2 is 20 in the middle and 0 at the ends: 20 - t^2 / 20.
        int sagFrac2 = 20 - ((t * t) / sag);

        int tri = animTicks;
        if (tri > 500) tri = 1000 - tri; // fold [500..1000] -> [0..500]
        // With 8 points the middle droops 6 to 13 px as animTicks folds 0..500, and the ends stay
        // at 0.
        int droop = (((tri + 500) * sagFrac2) / 500) / 3;

        // Final Y
        int yoff = (j * baseDy) / (zipLinePointCount[zipLine] - 1);
        // Sag is added downward on top of the straight line.
        return zipLineY[zipLine] + yoff + droop;
    }

    /**
     * Draws the given zip line relative to (x, y).
     */
    public void drawZipLine(Graphics g, int zipLine, int x, int y) {
        // Zip lines out of view are skipped entirely.
        if (!isZipLineOnScreen(zipLine)) return;
        int last_x = zipLinePointX(zipLine, 0) - x;
        int last_y = zipLinePointY(zipLine, 0) - y;

        {
            g.setClip(0, 0, 176, 182);

            for (int k = 0; k < zipLinePointCount[zipLine] - 1; k++) {
                // brightness ramp 0..47 for a subtle gradient
                int t = (k * 48) / (zipLinePointCount[zipLine] - 1);

                int cur_x = zipLinePointX(zipLine, k + 1) - x;
                int cur_y = zipLinePointY(zipLine, k + 1) - y;

                // Brown shades brighten along the line, and three adjacent lines make it 3 px
                // wide.
                g.setColor(64 + t, 32 + (t >> 1), 8 + (t >> 3));
                g.drawLine(last_x, last_y, cur_x, cur_y);
                g.drawLine(last_x + 1, last_y, cur_x + 1, cur_y);
                g.drawLine(last_x + 2, last_y, cur_x + 2, cur_y);

                last_x = cur_x;
                last_y = cur_y;
            }
        }

    }

    /**
     * Draws a moving platform as 20x20 tiles.
     */
    public void drawPlatform(Graphics g, int platform, int x, int y) {
        // Platform positions are world pixels, turned to screen coordinates here.
        int left = platformX[platform] - x;
        int top = platformY[platform] - y;
        int width = platformWidth[platform];
        int height = platformHeight[platform];

        // The whole platform is tested first, then each tile.
        if (!inViewport(left, top, width, height)) return;

        // Tile 20x20


        for (int j = 0; j < height; j += SIZE_TILE) {
            for (int i = 0; i < width; i += SIZE_TILE) {
                // Draw only if the tile rect is at least partially in the viewport
                int draw_x = left + i;
                int draw_y = top + j;
                if (!inViewport(draw_x, draw_y, SIZE_TILE, SIZE_TILE)) continue;

                {
                    g.setClip(draw_x, draw_y, SIZE_TILE, SIZE_TILE);
                    // Platform tiles come from playerImage at x 324.
                    g.drawImage(playerImage, draw_x - 324, draw_y, Graphics.TOP | Graphics.LEFT);
                }
            }

        }

    }

    /**
     * Draws a floe as tiles clipped to the height left above floeBaseY.
     */
    public void drawFloe(Graphics g, int floe, int x, int y) {
        // Floes use the same playerImage tile as moving platforms.
        int left = floeX[floe] - x;
        int top = floeY[floe] - y;
        int width = floeWidth[floe];
        int height = floeHeight[floe];
        // This is the number of rows left visible above floeBaseY. For example, floeY - floeBaseY = 5
        // shows 14 px, and 19 or more draws nothing.
        int clip = 19 - (floeY[floe] - floeBaseY[floe]);


        // A floe sunk 19 px or more below its base is not drawn.
        if (!inViewport(left, top, width, height) || clip <= 0) return;


            for (int j = 0; j < height; j += SIZE_TILE) {
                for (int i = 0; i < width; i += SIZE_TILE) {
                    // Draw only if the tile rect is at least partially in the viewport
                    int draw_x = left + i;
                    int draw_y = top + j;
                    if (!inViewport(draw_x, draw_y, SIZE_TILE, clip)) continue;

                    {
                        g.setClip(draw_x, draw_y, SIZE_TILE, clip);
                        // The clip shows only the top rows still above the base.
                        g.drawImage(playerImage, draw_x - 324, draw_y, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }

    }


    /**
     * Draws an owl with its optional icons.
     */
    public void drawOwl(Graphics g, int owl, int x, int y) {
        // Defeated owls are not drawn, and neither is their egg.
        if (owlHealth[owl] <= 0) return;
        int left = owlX[owl] - x;
        int top = owlY[owl] - y;

        if (inViewport(left, top, 37, 25)) {
            // Facing right (owlFacing 1) picks frames 0-1 and facing left picks frames 2-3. animTick /
            // 500 adds 1 once animTick reaches 500.
            int frame = ((owlFacing[owl] == 1) ? 0 : 1) * 2 + (animTick / 500);

            // Owl frames are 37x25 in owlImage.
            g.setClip(left, top, 37, 25);
            g.drawImage(owlImage, left - 37 * frame, top, Graphics.TOP | Graphics.LEFT);

            // The target marker is drawn over the owl when it is the current target: icon 7 when
            // far, 6 when near.
            if (targetType == OBJECT_OWL && targetIndex == owl) {
                if (targetFar) drawIcon(g, 7, left + 18, top + 12, true);
                else drawIcon(g, 6, left + 18, top + 12, true);
            }
        }
        // ---- optional: egg icon --------------------------------------------------------
        int size = 31;
        int fx = left + 18;  int fy = top + 25;
        // The egg shows only for an owlEggTimer in 0..999. It is pushed 7 px toward the side set by
        // owlFacing.
        if (owlEggTimer[owl] >= 0 && owlEggTimer[owl] < 1000 && inViewport(left, top, size, size)) {
            if (owlFacing[owl] == 1){
                fx += 7;
            }else{
                fx -= 7;
            }

            // Icon 20, the egg, comes from iconSheet.
            drawIcon(g, 20, fx, fy, true);

        }
    }

    /**
     * Draws an icicle, shortened or shifted by its state.
     */
    public void drawIcicle(Graphics g, int icicle, int x, int y) {
        // The view shake moves icicles with the map.
        int drawX = (icicleX[icicle] - x) + shakeX;
        // icicleFixedY is in 1/128 px, so >> 7 gives pixels. For example, 2560 gives 20.
        int drawY = (icicleFixedY[icicle] >> 7) - y + shakeY;
        int w, h;
        w = 15;
        h = icicleLength[icicle];

        // The test starts one column in, and the icicle is hidden whenever icicleRegrowTimer is not zero.
        if (!inViewport(drawX + 1, drawY, w - 1, h) || icicleRegrowTimer[icicle] != 0) return;

        // During the shake phase the icicle jiggles by the blink frame.
        if (icicleFallTimer[icicle] > 0 && icicleFallTimer[icicle] < icicleShakeTime) {
            drawX += getBlinkFrame();
        } else if (icicleFallTimer[icicle] < 0) {
            // A negative icicleFallTimer halves the drawn height.
            h >>= 1;
        } else {
            // At rest or falling, the part that has entered a solid tile is cut off.
            int wx = (icicleX[icicle] + (w >> 1));
            int wy = (icicleFixedY[icicle] >> 7) + h - 7;

            int tileId = pixelToTile(wx, wy);

            // The cut is how far the probe point has gone into the tile.
            if (tileTypes[tileId] == 3) h -= ((icicleFixedY[icicle] >> 7) + h - 7) % SIZE_TILE;

        }
        g.setClip(drawX, drawY, w, h);
        // The sprite is 32 px tall. Offsetting by 32 - icicleLength lines its bottom up with drawY +
        // icicleLength.
        g.drawImage(iconSheet, drawX - 100, drawY - (32 - icicleLength[icicle]), Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws the snowball icon when snowballProgress >= 0 and snowballWaitTimer == 0.
     */
    public void drawSnowball(Graphics g, int snowball, int x, int y) {
        // Only running snowballs are drawn.
        if (snowballProgress[snowball] < 0 || snowballWaitTimer[snowball] != 0) return;

        // snowballPos holds interleaved x,y pairs, two ints per snowball.
        drawIcon(g,  8, snowballPos[snowball*2] - x, snowballPos[snowball*2 + 1] - y, true);

    }


    /**
     * ゲーム画面クラス
     * ステージ・HUD・ロード画面・メッセージウィンドウの描画を担当
     */


    // ゲームのモード・ステート
    private boolean loadingShown = false;
    /**
     * 0 while playing, then the outcome constant once the result window opens.
     */
    private int gameState;

    // 画面振動
    private int shakeX;
    /**
     * Current view jitter, -2..2 px, chosen by drawGame while shakeTimer runs.
     */
    private int shakeY;

    // 画像
                  // 倒れた敵の画像
    private Image arrowsImage = null;                   // スクロール矢印の画像
    private Image monkeyImage = null;                  // 敵の画像
    private Image bossImage = null;                    // ボスの画像
                      // 敵の画像
                      // 歩く敵の画像
    private Image beetleImage = null;                  // 敵の画像

    // カメラのステータス

    // プレーヤーステータス
    private int retryStep;
    /**
     * Reset with retryStep when the hero retries after game over.
     */
    private int retryTimer;

    // ターゲットマーカー

    // プレーヤー上に出るポップアップ

    // パーティクル（座標は 7 ビットの固定小数点）

    // エフェクト

    // メッセージウィンドウ
    private int wrapWidth;
    /**
     * Only framed windows draw their box and arrows and react to keys.
     */
    private boolean windowFramed;
    private Font textFont;
    private int[] lineStyles = new int[100];
    /**
     * Window size and position in screen pixels, set by initTextWindow.
     */
    private int windowWidth;
    private int windowHeight;
    private int windowX;
    private int windowY;
    /**
     * Lines added since initTextWindow. wrapText and addLine append.
     */
    private int lineCount = 0;
    private String[] textLines = new String[100];
    /**
     * Lines shown at once. Paging moves topLine by this many.
     */
    private int linesPerPage;
    /**
     * First line shown. Paging keeps it at 0 or above.
     */
    private int topLine;
    /**
     * Net up or down presses since the last window update: positive pages forward and negative
     * back.
     */
    private int scrollInput;
    /**
     * While true, update freezes play and paints the window.
     */
    private boolean textVisible = false;

    // 現在のフォント
    private Font currentFont;

    // キー状態

    // ロードするレベル
    private int levelToLoad;

    // 白フラッシュ
    private int flashIndex = 0;
    /**
     * Five-slot ring of one-frame white flashes, filled by queueFlash.
     */
    private boolean[] flashActive;
    private int[] flashX;
    private int[] flashY;
    private int[] flashWidth;
    private int[] flashHeight;

    private int[] pendingValues;
    private int[] storedValues;

    // 敵

    // ボス

    // 敵

    // 歩く敵

    // 敵

    // 各ワールドの開始レベル
    private int[] worldStartLevels = {0, 3, 6, 9, 11, 14};

    // 各オブジェクトの数

    // ---------------------------------------
    // ボスの描画とHPバー
    // ---------------------------------------
    public void drawBoss(Graphics graphics, int x, int y) {
        // Nothing is drawn once the boss is defeated.
        if (bossHealth[0] > 0) {
            int dx = bossX[0] - x + shakeX;
            int dy = bossY[0] - y + shakeY;
            int face = 0;
            if (inViewport(dx, dy, 40, 56)) {
                // Any nonzero pause timer, including the -1 wait, shows the crouched form: a 43x32
                // body from x 40 and a face above it.
                if (bossPauseTimer[0] != 0) {
                    dy += 24;
                    graphics.setClip(dx, dy, 43, 32);
                    // Every sprite call in this class first clips to one frame, then shifts the
                    // whole sheet left or up so that frame lands in the clip.
                    graphics.drawImage(bossImage, dx - 40, dy, Graphics.TOP | Graphics.LEFT);
                    // The face sits 11 px right of the body and 3 px higher.
                    dy -= 3;
                    dx += 11;
                    // In the leap and drop states the face bobs and uses its second frame.
                    if (bossState[0] == 1 || bossState[0] == 2 || bossState[0] == 4 || bossState[0] == 5) {
                        dy += bobOffset();
                        face = 1;
                    }
                    if (inViewport(dx, dy, 21, 24)) {
                        graphics.setClip(dx, dy, 21, 24);
                        // Face frames are 21x24 at x 40 + 21 * face and y 32 of bossImage.
                        graphics.drawImage(bossImage, dx - 40 - 21 * face, dy - 32, Graphics.TOP | Graphics.LEFT);
                    }
                } else if (bossState[0] != 0 && bossState[0] != 3) {
                    // Mid-leap the full 40x56 body is drawn, with the face 9 px in and 10 px down.
                    graphics.setClip(dx, dy, 40, 56);
                    graphics.drawImage(bossImage, dx, dy, Graphics.TOP | Graphics.LEFT);
                    dy += 10;
                    dx += 9;
                    int faceFrame;
                    // 進行方向で顔の向きを変える
                    if (bossVelY[0] < 0) {
                        faceFrame = 1;
                    } else {
                        faceFrame = 0;
                    }
                    if (inViewport(dx, dy, 21, 24)) {
                        graphics.setClip(dx, dy, 21, 24);
                        graphics.drawImage(bossImage, dx - 40 - 21 * faceFrame, dy - 32, Graphics.TOP | Graphics.LEFT);
                    }
                } else {
                    // In states 0 and 3 the boss body is replaced by icon 8 (the rolling snowball), offset to sit
                    // roughly where the body would be.
                    dx += 4;
                    dy += 25;
                    if (inViewport(dx, dy, 31, 31)) {
                        drawIcon(graphics, 8, dx, dy, false);
                    }
                }
                // HPバー
                if (bossPauseTimer[0] >= 0) {
                    // Fill is 88 px times the health share. For 5 of 10 health it is 44.
                    int barFill = 176 * bossHealth[0] / bossMaxHealth / 2;
                    int barWidth = 88;
                    int barHeight = 4;
                    if (barHeight < 3) {
                        barHeight = 3;
                    }
                    // The bar is centred near the bottom of the view, and drawn only once the
                    // fight has started.
                    int barX = (176 - barWidth) / 2;
                    int barY = 176 - barHeight;
                    if (barFill <= 0) {
                        barFill = 1;
                    }
                    graphics.setClip(0, 0, 176, 182);
                    graphics.setColor(80, 70, 65);
                    graphics.drawRect(barX - 2, barY - 2, barWidth + 3, barHeight + 3);
                    graphics.setColor(255, 235, 220);
                    graphics.drawRect(barX - 1, barY - 1, barWidth + 1, barHeight + 1);
                    graphics.setColor(210, 0, 0);
                    graphics.fillRect(barX, barY, barFill, barHeight);
                    graphics.setColor(165, 155, 150);
                    graphics.fillRect(barX + barFill, barY, barWidth - barFill, barHeight);
                }
            }
        }
    }

    // ---------------------------------------
    // 敵 アニメーション系
    // ---------------------------------------
    public void drawMonkey(Graphics graphics, int i, int x, int y) {
        // Defeated monkeys are skipped and keep their last visibility flag.
        if (monkeyHealth[i] > 0) {
            int dx = monkeyPosX[i] - x;
            int dy = monkeyPosY[i] - y;
            int width = 22;
            int height = 27;
            // Monkeys alternate frames every 500 ms, with neighbours out of step by index.
            int animPhase = (i + animTicks / 500) % 2;
            int partWidth = 7;
            int partHeight = 9;
            // A 7x9 part is drawn above the head, 2 px in and 4 px higher.
            int partY = dy - partHeight / 2;
            int partX = dx + partWidth / 3;
            if (inViewport(dx, dy, width, height)) {
                monkeyOnScreen[i] = true;
                // Visibility set here is what updateMonkey uses to decide whether the monkey acts.
                if (inViewport(partX, partY, partWidth, partHeight)) {
                    int partSrcX = 66;
                    int partSrcY = partHeight * animPhase;
                    graphics.setClip(partX, partY, partWidth, partHeight);
                    graphics.drawImage(monkeyImage, partX - partSrcX, partY - partSrcY, Graphics.TOP | Graphics.LEFT);
                }
                // In phase 0 the body shifts 2 px right.
                if (animPhase == 0) {
                    dx += partWidth / 3;
                }
                // タイマーで表情を切り替える
                int face = 2;
                // Face 1 during the wind-up, face 0 at or below 1000 of rest, and face 2 while
                // resting longer.
                if (monkeyCooldown[i] < 0) {
                    face = 1;
                } else if (monkeyCooldown[i] <= 1000) {
                    face = 0;
                }
                // Body frames are 22 px wide in monkeyImage.
                int srcX = face * width;
                graphics.setClip(dx, dy, width, height);
                graphics.drawImage(monkeyImage, dx - srcX, dy, Graphics.TOP | Graphics.LEFT);
            } else {
                monkeyOnScreen[i] = false;
            }
        }
    }

    // ---------------------------------------
    // 敵の描画（本体と上下に動く部品）
    // ---------------------------------------
    public void drawIceBeetle(Graphics graphics, int i, int x, int y) {
        // Ice beetles are drawn even when their path box is off screen, as long as the sprite is
        // in view.
        int dx = beetleX[i] - x;
        int dy = beetleY[i] - y;
        if (inViewport(dx, dy, 20, 21)) {
            int dirFrame;
            // Side 1 uses frame 0, side 0 frame 1.
            if (beetleWallSide[i] == 1) {
                dirFrame = 0;
            } else {
                dirFrame = 1;
            }
            graphics.setClip(dx, dy, 20, 21);
            // Body frames are 20x21 in beetleImage.
            graphics.drawImage(beetleImage, dx - dirFrame * 20, dy, Graphics.TOP | Graphics.LEFT);
            if (beetleWallSide[i] == 1) {
                dx += 14;
            }
            int partFrame = dirFrame * 2;
            int partY;
            // While moving up (beetleVerticalDir 2) the part bobs above the body. Otherwise it hangs below it, using the
            // second row.
            if (beetleVerticalDir[i] == 2) {
                partY = dy - (2 + bobOffset());
            } else {
                partY = dy + (13 - bobOffset());
                partFrame++;
            }
            if (inViewport(dx, partY, 6, 10)) {
                graphics.setClip(dx, partY, 6, 10);
                // Part frames are 6x10 from x 40: the column comes from partFrame / 2 and the row
                // from partFrame % 2.
                graphics.drawImage(beetleImage, dx - 40 - partFrame / 2 * 6, partY - partFrame % 2 * 10, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    // ---------------------------------------
    // ジェティの描画（埋まり中は埋まり画像）
    // ---------------------------------------
    public void drawJeti(Graphics graphics, int i, int x, int y) {
        // Defeated jetis are not drawn.
        if (jetiHealth[i] > 0) {
            if (jetiBuriedTimer[i] > 0) {
                int width = 31;
                int height = 7;
                // Centres the 31-pixel-wide buried image under the 25x26 standing box and aligns it
                // to the box's bottom. The x offset is (25 - 31) / 2 = -3.
                int dx = jetiPosX[i] + (25 - width) / 2 - x;
                int dy = jetiPosY[i] + 26 - height - y;
                if (inViewport(dx, dy, width, height)) {
                    // The last 1000 units of the buried time jiggle the image sideways as a warning.
                    if (jetiBuriedTimer[i] < 1000) {
                        dx += getBlinkFrame();
                    }
                    graphics.setClip(dx, dy, width, height);
                    graphics.drawImage(iconSheet, dx - 38, dy, Graphics.TOP | Graphics.LEFT);
                }
            } else {
                // jetiImage frames are 25 px wide. Walking uses 2 * facing + 1 less the blink, and
                // jumping 4 + facing.
                int frame = jetiFacing[i];
                int dx = jetiPosX[i] - x;
                int dy = jetiPosY[i] - y;
                if (inViewport(dx, dy, 25, 26)) {
                    // Mid-jump frames are 4 and 5.
                    if (jetiJumpHeight[i] != 0) {
                        frame += 4;
                    } else {
                        // During the pause before a jump the standing frame holds still.
                        frame = frame * 2 + 1;
                        if (jetiJumpTimer[i] <= 0) {
                            frame -= getBlinkFrame();
                        }
                    }
                    graphics.setClip(dx, dy, 25, 26);
                    graphics.drawImage(jetiImage, dx - frame * 25, dy, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    // ---------------------------------------
    // 敵の描画
    // ---------------------------------------
    public void drawPenguin(Graphics graphics, int i, int x, int y) {
        // Defeated penguins are not drawn.
        if (penguinHealth[i] > 0) {
            int dx = penguinPosX[i] - x;
            int dy = penguinPosY[i] - y;
            if (inViewport(dx, dy, 20, 25)) {
                int dirFrame;
                // Facing right uses frames 2 and 3, and facing left 0 and 1, alternating with the
                // blink.
                if (penguinFacing[i] == 1) {
                    dirFrame = 2;
                } else {
                    dirFrame = 0;
                }
                // Frames are 20 px wide in penguinImage.
                int frame = dirFrame + getBlinkFrame();
                graphics.setClip(dx, dy, 20, 25);
                graphics.drawImage(penguinImage, dx - frame * 20, dy, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    // ---------------------------------------
    // 白フラッシュの登録（5個のリングバッファ）
    // ---------------------------------------
    public void queueFlash(int x, int y, int width, int height) {
        // When five flashes are pending, the oldest is overwritten.
        flashActive[flashIndex] = true;
        flashX[flashIndex] = x;
        flashY[flashIndex] = y;
        flashWidth[flashIndex] = width;
        flashHeight[flashIndex] = height;
        // Slots are reused round-robin.
        flashIndex = (flashIndex + 1) % 5;
    }

    // ---------------------------------------
    // 白フラッシュの描画（1回描いたら消える）
    // ---------------------------------------
    public void drawFlashes(Graphics graphics, int x, int y) {
        // Each flash is drawn on the next paint and then cleared, whether or not it was in view.
        for (int i = 0; i < 5; i++) {
            if (flashActive[i]) {
                int dx = flashX[i] - x;
                int dy = flashY[i] - y;
                int width = flashWidth[i];
                int height = flashHeight[i];
                if (inViewport(dx, dy, width, height)) {
                    graphics.setClip(0, 0, 176, 182);
                    graphics.setColor(255, 255, 255);
                    graphics.fillRect(dx, dy, width, height);
                }
                // Cleared even when off screen, so a flash never waits for the view.
                flashActive[i] = false;
            }
        }
    }

    // ---------------------------------------
    // ステージ画面描画
    // ---------------------------------------
    public void stageDraw(Graphics graphics, int x, int y) {
        // Draw order sets layering: platforms and floes at the back, then enemies, ropes,
        // snowballs and icicles, with projectiles on top.
        for (int i = 0; i < platformCount; i++) {
            drawPlatform(graphics, i, x, y);
        }
        for (int i = 0; i < floeCount; i++) {
            drawFloe(graphics, i, x, y);
        }
        // Flashes draw after platforms, so a platform that changes state flashes over itself.
        drawFlashes(graphics, x, y);
        if (bossCount > 0) {
            drawBoss(graphics, x, y);
        }
        for (int i = 0; i < penguinCount; i++) {
            drawPenguin(graphics, i, x, y);
        }
        for (int i = 0; i < jetiCount; i++) {
            drawJeti(graphics, i, x, y);
        }
        for (int i = 0; i < beetleCount; i++) {
            drawIceBeetle(graphics, i, x, y);
        }
        for (int i = 0; i < monkeyCount; i++) {
            drawMonkey(graphics, i, x, y);
        }
        for (int i = 0; i < owlCount; i++) {
            drawOwl(graphics, i, x, y);
        }
        for (int i = 0; i < ropeCount; i++) {
            drawRope(graphics, i, x, y);
        }
        for (int i = 0; i < zipLineCount; i++) {
            drawZipLine(graphics, i, x, y);
        }
        for (int i = 0; i < snowballCount; i++) {
            drawSnowball(graphics, i, x, y);
        }
        for (int i = 0; i < icicleCount; i++) {
            drawIcicle(graphics, i, x, y);
        }
        // Projectiles are drawn last, above every object.
        drawProjectiles(graphics, x, y);
    }

    // ---------------------------------------
    // 弾の描画
    // ---------------------------------------
    public void drawProjectiles(Graphics graphics, int x, int y) {
        // All eight ring slots are checked.
        for (int i = 0; i < 8; i++) {
            if (projectileTypes[i] != 0) {
                int dx = (projectileX[i] >> 7) - x;
                int dy = (projectileY[i] >> 7) - y;
                // The type is also the icon id: 1 for the hero's shot, 11 a monkey's and 20 an
                // egg.
                drawIcon(graphics, projectileTypes[i], dx, dy, true);
            }
        }
    }

    // ---------------------------------------
    // ターゲットマーカーの描画
    // ---------------------------------------
    public void drawTargetMarker(Graphics graphics, int x, int y) {
        // No marker is shown when no target was found this step.
        if (targetType != -1) {
            if (targetFar) {
                drawIcon(graphics, 7, aimX - x, aimY - y, true);
            } else {
                drawIcon(graphics, 6, aimX - x, aimY - y, true);
            }
        }
    }

    // ---------------------------------------
    // エフェクトの描画
    // ---------------------------------------
    public void drawEffects(Graphics graphics, int x, int y) {
        // Slots with type -1 or no time left are skipped.
        for (int i = 0; i < 5; i++) {
            if (effectType[i] != -1 && effectTimer[i] > 0) {
                drawIcon(graphics, effectType[i], effectX[i] - x, effectY[i] - y, true);
            }
        }
    }

    // ---------------------------------------
    // プレーヤー上のポップアップ（時間とともに浮き上がる）
    // ---------------------------------------
    public void drawPickupIcon(Graphics graphics, int x, int y) {
        if (pickupIconTimer > 0) {
            // The popup rises 0 to 5 pixels as pickupIconTimer counts down from 800. For example, 800
            // gives 0, 400 gives 3 and 1 gives 5.
            int rise = 5 - 5 * pickupIconTimer / 800;
            int dx = heroX + 9 - x;
            int dy = heroY - 1 - y - rise;
            drawIcon(graphics, pickupIcon, dx, dy, true);
        }
    }

    // ---------------------------------------
    // ゲーム画面全体の描画
    // ---------------------------------------
    public void drawGame(Graphics graphics) {
        // A new jitter is picked on every paint while the shake lasts.
        if (shakeTimer > 0) {
            shakeX = randomPositive(5) - 2;
            shakeY = randomPositive(5) - 2;
        } else {
            shakeX = 0;
            shakeY = 0;
        }
        // Layers, back to front: map, snow, sparks, objects, effects, hero, pickup icon, target
        // marker, HUD and text window.
        graphics.setClip(0, 0, 176, 182);
        // The jitter is passed as the drawing origin, so the whole map shakes.
        paintMap(graphics, shakeX, shakeY, 176, 182, cameraX, cameraY);
        // Snow draws over the map but under every object.
        drawSnow(graphics);
        drawSparks(graphics, cameraX, cameraY);
        stageDraw(graphics, cameraX, cameraY);
        drawEffects(graphics, cameraX, cameraY);
        // 無敵中は点滅
        if ((gameState != GAME_OVER || resultTimer > 0) && (invincibleTimer <= 0 || getBlinkFrame() == 0)) {
            drawHero(graphics, cameraX, cameraY, heroX, heroY);
        }
        // The pickup icon and the target marker draw over the hero.
        drawPickupIcon(graphics, cameraX, cameraY);
        drawTargetMarker(graphics, cameraX, cameraY);
        // The HUD draws after the world, so it stays on top.
        drawHud(graphics);
        // In state 2 the text window is shown only while resultTimer is 0.
        if (textVisible && (state != ST_PLAYING || resultTimer == 0)) {
            drawTextWindow(graphics);
        }
    }

    // ---------------------------------------
    // HUDの描画
    // ---------------------------------------
    public void drawHud(Graphics graphics) {
        // Health is drawn at the top left, stars centred on column 88, and ammo ending at column
        // 172.
        int left = 4;
        int top = 3;
        // HUD item 2 blinks while healthBlinkTimer runs, except in non-zero states with resultTimer 0,
        // where it is always shown.
        if (gameState != 0 && resultTimer == 0 || healthBlinkTimer == 0 || getBlinkFrame() == 1) {
            drawHudItem(graphics, 2, left, top);
        }
        // Stars are centred on the middle of the 176-px view.
        drawHudItem(graphics, 3, 88, top);
        // Ammo ends at the right edge, less 4 px.
        drawHudItem(graphics, 4, 172, top);
    }

    // ---------------------------------------
    // ロードのゲージ
    // ---------------------------------------
    public void drawLoadingBar(Graphics graphics, int y) {
        int barWidth = 88;
        // With an 88-pixel bar the height is 7. The fill assumes transitionStep runs from 0 to 5:
        // for example, 3 gives 52 pixels.
        int barHeight = barWidth / 12;
        int fill = barWidth * transitionStep / 5;
        int barX = (176 - barWidth) / 2;
        // The bar sits 14 px above the given y, which drawLoading passes as 89.
        int barY = y - barHeight - 14;
        graphics.setColor(230, 20, 0);
        graphics.fillRect(barX, barY, fill, barHeight);
        graphics.setColor(90, 90, 90);
        graphics.fillRect(barX + fill, barY, barWidth - fill, barHeight);
        graphics.setColor(255, 255, 255);
        graphics.drawRect(barX - 1, barY - 1, barWidth + 1, barHeight + 1);
        applyColor(graphics, 0);
        graphics.drawRect(barX - 2, barY - 2, barWidth + 3, barHeight + 3);
    }

    // ---------------------------------------
    // ロード画面
    // ---------------------------------------
    public void drawLoading(Graphics graphics, int i) {
        // The loading screen clears the whole view to black first.
        graphics.setClip(0, 0, 176, 182);
        applyColor(graphics, 2);
        graphics.fillRect(0, 0, 176, 182);
        // Font 64, 1, 8 is proportional, bold, small, and setFont stores it for stringWidth and
        // fontHeight.
        setFont(graphics, Font.getFont(64, 1, 8));
        // The bar shows transitionStep out of 5.
        drawLoadingBar(graphics, 89);
        // worldStartLevels splits the levels into 6 worlds. Each section has its own title
        // text, from 20 to 25, and a count within the section.
        if (nextState == ST_PLAYING && levelToLoad >= 0 && levelToLoad <= worldStartLevels[5]) {
            // ワールドごとの見出しとレベル番号
            int levelInWorld;
            int titleId;
            int levelsInWorld;
            // The last section is open-ended and always counts as a total of 1. Level 14 or higher
            // shows text 31 instead of "n / total".
            if (levelToLoad >= worldStartLevels[5]) {
                levelInWorld = levelToLoad + 1 - worldStartLevels[5];
                titleId = 25;
                levelsInWorld = 1;
            } else if (levelToLoad >= worldStartLevels[4]) {
                // For example, levelToLoad 7 falls in the section starting at worldStartLevels[2] = 6. That
                // shows title 22 and "2 / 3".
                levelInWorld = levelToLoad + 1 - worldStartLevels[4];
                titleId = 24;
                levelsInWorld = worldStartLevels[5] - worldStartLevels[4];
            } else if (levelToLoad >= worldStartLevels[3]) {
                levelInWorld = levelToLoad + 1 - worldStartLevels[3];
                titleId = 23;
                levelsInWorld = worldStartLevels[4] - worldStartLevels[3];
            } else if (levelToLoad >= worldStartLevels[2]) {
                levelInWorld = levelToLoad + 1 - worldStartLevels[2];
                titleId = 22;
                levelsInWorld = worldStartLevels[3] - worldStartLevels[2];
            } else if (levelToLoad >= worldStartLevels[1]) {
                levelInWorld = levelToLoad + 1 - worldStartLevels[1];
                titleId = 21;
                levelsInWorld = worldStartLevels[2] - worldStartLevels[1];
            } else {
                titleId = 20;
                levelInWorld = levelToLoad + 1;
                levelsInWorld = worldStartLevels[1] - worldStartLevels[0];
            }
            applyColor(graphics, 0);
            String title = GameMIDlet.getText(titleId);
            // Titles are centred with the current font's width.
            graphics.drawString(title, (176 - stringWidth(title)) / 2, 91, Graphics.TOP | Graphics.LEFT);
            String progress;
            // Worlds with more than one level show "n / total", and the last world shows text 31.
            if (levelsInWorld > 1) {
                progress = new StringBuffer().append("").append(levelInWorld).append(" / ").append(levelsInWorld).toString();
            } else {
                progress = GameMIDlet.getText(31);
            }
            // The progress line goes 2 px below the title's height.
            graphics.drawString(progress, (176 - stringWidth(progress)) / 2, 93 + fontHeight(), Graphics.TOP | Graphics.LEFT);
        }
        // Setting this flag lets update run the next load step, so each step runs only after a
        // paint.
        loadingShown = true;
    }

    public void setFont(Graphics graphics, Font font) {
        // stringWidth and fontHeight read currentFont, so setFont must run before them.
        graphics.setFont(font);
        this.currentFont = font;
    }

    public int stringWidth(String s) {
        // Measures with the font last passed to setFont, not with the Graphics font.
        return currentFont.stringWidth(s);
    }

    public int fontHeight() {
        return currentFont.getHeight();
    }

    // ---------------------------------------
    // キー状態のクリア
    // ---------------------------------------
    public void clearFireKey() {
        // Held and pressed flags are both cleared, so neither a press nor a hold survives.
        keyHeld[4] = false;
        buttonPressed[4] = false;
    }

    public void clearMoveKeys() {
        // Fire, index 4, is kept, so a charge in progress goes on.
        for (int i = 0; i < 9; i++) {
            if (i != 4) {
                keyHeld[i] = false;
                buttonPressed[i] = false;
            }
        }
    }

    // ---------------------------------------
    // メッセージウィンドウの初期化
    // ---------------------------------------
    public void initTextWindow(Font textFont, int windowX, int windowY, int windowWidth, int windowHeight, boolean windowFramed) {
        // The window stays hidden until wrapText adds text.
        this.windowFramed = windowFramed;
        // Hidden until wrapText shows it.
        textVisible = false;
        this.textFont = textFont;
        this.windowWidth = windowWidth;
        wrapWidth = windowWidth - 8;
        this.windowHeight = windowHeight;
        this.windowX = windowX;
        this.windowY = windowY;
        // 26 px are kept for the frame and arrows. For a 121-px window and a 13-px font that gives
        // 7 lines.
        linesPerPage = (this.windowHeight - 24 - 2) / this.textFont.getHeight();
        lineCount = 0;
        scrollInput = 0;
        topLine = 0;
        for (int i = 0; i < 100; i++) {
            textLines[i] = null;
        }
    }

    // ---------------------------------------
    // テキストを改行と幅で行に分けて登録
    // ---------------------------------------
    public void wrapText(String text, int style) {
        // Splits on newlines into paragraphs, then breaks each at the last space that fits
        // wrapWidth, or inside a word too long for a line. Lines are appended, so several calls
        // build one window, and empty paragraphs add no line.
        String separator = "\n";
        int lineEnd;
        // The next paragraph starts after the separator. A trailing newline therefore adds
        // nothing.
        for (int start = 0; start < text.length(); start = lineEnd + separator.length()) {
            lineEnd = text.indexOf(separator, start);
            if (lineEnd < 0) {
                lineEnd = text.length();
            }
            String paragraph = text.substring(start, lineEnd);
            int lineStart = 0;
            int searchFrom = 0;
            int lastBreak = -1;
            while (lineStart < paragraph.length()) {
                // 32 is the space character.
                int wordEnd = paragraph.indexOf(32, searchFrom);
                // 行頭の空白は飛ばす
                if (wordEnd == searchFrom && searchFrom == lineStart) {
                    searchFrom++;
                    lineStart++;
                    wordEnd = paragraph.indexOf(32, searchFrom);
                }
                if (wordEnd < 0) {
                    wordEnd = paragraph.length();
                }
                // When the line through this word is too wide, it breaks at the previous space if
                // there is one on this line.
                if (textFont.stringWidth(paragraph.substring(lineStart, wordEnd)) > wrapWidth) {
                    // The break space itself starts the next line, and the skip below removes it.
                    if (lastBreak >= lineStart) {
                        addLine(paragraph.substring(lineStart, lastBreak), style);
                        lineStart = lastBreak;
                        searchFrom = lastBreak;
                        continue;
                    }
                    // 区切りが無いときは文字単位で切る
                    int cut;
                    // cut backs off one character at a time until the piece fits.
                    for (cut = wordEnd - 1; textFont.stringWidth(paragraph.substring(lineStart, cut)) > wrapWidth; cut--) {}
                    addLine(paragraph.substring(lineStart, cut), style);
                    lineStart = cut;
                    searchFrom = cut;
                    continue;
                }
                // The last word of the paragraph fits, so the rest becomes one line.
                if (wordEnd == paragraph.length()) {
                    lastBreak = -1;
                    addLine(paragraph.substring(lineStart, wordEnd), style);
                    lineStart = wordEnd;
                    searchFrom = wordEnd;
                    continue;
                }
                // The space is remembered as a possible break, and the search moves past it.
                lastBreak = wordEnd;
                searchFrom = wordEnd + 1;
            }
        }
        // Entries past the last line are cleared.
        for (int index = this.lineCount; index < textLines.length; index++) {
            textLines[index] = null;
        }
        // Showing the window freezes play in update until it closes.
        textVisible = true;
    }

    public void addLine(String line, int style) {
        // Each line keeps its own color model.
        lineStyles[lineCount] = style;
        textLines[lineCount] = line;
        lineCount++;
    }

    // ---------------------------------------
    // メッセージウィンドウの描画
    // ---------------------------------------
    public void drawTextWindow(Graphics graphics) {
        // Lines are spaced by the window font's height.
        int height = textFont.getHeight();
        // The dark theme is used for result windows, once gameState holds an outcome.
        int darkTheme = gameState != GAME_WON && gameState != GAME_OVER && gameState != LEVEL_CLEARED ? 0 : 1;
        graphics.setClip(this.windowX, this.windowY, windowWidth, windowHeight);
        graphics.setFont(textFont);
        // Unframed windows draw only their text.
        if (windowFramed) {
            int red = 140;
            int green = 120;
            int blue = 90;
            if (darkTheme != 0) {
                red = 70;
                green = 80;
                blue = 85;
            }
            graphics.setColor(red, green, blue);
            graphics.fillRect(windowX + 2, windowY + 2, windowWidth - 4, windowHeight - 4);
            if (darkTheme != 0) {
                graphics.setColor(35, 45, 50);
            } else {
                graphics.setColor(60, 55, 55);
            }
            graphics.drawRect(windowX, windowY, windowWidth - 1, windowHeight - 1);
            if (darkTheme != 0) {
                graphics.setColor(200, 210, 220);
            } else {
                graphics.setColor(200, 180, 155);
            }
            graphics.drawRect(windowX + 1, windowY + 1, windowWidth - 3, windowHeight - 3);
            // 上スクロール矢印
            if (canScrollUp()) {
                int arrowX = this.windowX + (windowWidth - 12) / 2;
                int arrowY = this.windowY;
                graphics.setClip(this.windowX, this.windowY, windowWidth, windowHeight);
                graphics.setClip(arrowX, arrowY, 12, 7);
                graphics.drawImage(arrowsImage, arrowX, arrowY, Graphics.TOP | Graphics.LEFT);
            }
            // 下スクロール矢印、または送りマーク
            int markX = this.windowX + (windowWidth - 12) / 2;
            // Below the text, a down arrow shows when more lines follow; otherwise a 12x12 end
            // mark from row 14 of the arrows image is shown.
            if (canScrollDown()) {
                int markFrame = 1;
                int markY = this.windowY + windowHeight - 7 - 2;
                graphics.setClip(this.windowX, this.windowY, windowWidth, windowHeight);
                graphics.setClip(markX, markY, 12, 7);
                graphics.drawImage(arrowsImage, markX, markY - markFrame * 7, Graphics.TOP | Graphics.LEFT);
            } else {
                // The end mark's frame sits at y 14 in the arrows image.
                int markFrame = 2;
                int markY = this.windowY + windowHeight - 12;
                graphics.setClip(this.windowX, this.windowY, windowWidth, windowHeight);
                graphics.setClip(markX, markY, 12, 12);
                graphics.drawImage(arrowsImage, markX, markY - markFrame * 7, Graphics.TOP | Graphics.LEFT);
            }
        }
        graphics.setClip(this.windowX, this.windowY, windowWidth, windowHeight);
        // The page's lines are centred vertically in the window.
        int lineY = this.windowY + (windowHeight - height * linesPerPage) / 2;
        for (int row = 0; row < linesPerPage; row++) {
            int index = row + topLine;
            if (index < lineCount) {
                // Each line is centred horizontally with the current Graphics font.
                int lineWidth = graphics.getFont().stringWidth(textLines[index]);
                drawText(graphics, textLines[index], windowX + (windowWidth - lineWidth) / 2, lineY, lineStyles[index]);
            }
            lineY += height;
        }
    }

    public boolean canScrollDown() {
        // True while lines remain below the page.
        return topLine + linesPerPage < lineCount;
    }

    public boolean canScrollUp() {
        return topLine > 0;
    }

    // ---------------------------------------
    // メッセージウィンドウの入力処理（ページ送り・閉じる）
    // ---------------------------------------
    public void updateTextWindow() {
        // Unframed windows ignore keys.
        if (windowFramed) {
            // Down or fire pages forward, and at the last page they close or act on the result.
            if (scrollInput > 0) {
                scrollInput = 0;
                if (canScrollDown()) {
                    // Paging adds a whole page. topLine may then run past the last line, which
                    // drawTextWindow tolerates.
                    topLine += linesPerPage;
                } else if (gameState == LEVEL_CLEARED) {
                    // In states 3 and 1 the window closes only after resultElapsed passes 1000, and
                    // in state 2 after 3000. Earlier presses are ignored.
                    if (resultElapsed > 1000) {
                        textVisible = false;
                        enterState(ST_PLAYING);
                    }
                } else if (gameState == GAME_OVER) {
                    if (resultElapsed > 1000) {
                        resultElapsed = 0;
                        retryTimer = 0;
                        // Retrying from state 1 restores 3 lives and resets the retry counters
                        // before reloading through enterState(ST_PLAYING).
                        health = 3;
                        retryStep = 0;
                        textVisible = false;
                        enterState(ST_PLAYING);
                    }
                } else if (gameState == GAME_WON) {
                    if (resultElapsed > 3000) {
                        returnToTitle = true;
                        resumable = false;
                        textVisible = false;
                    }
                } else {
                    // Any other window, a sign for example, closes at once and drops the keys that
                    // closed it.
                    clearMoveKeys();
                    clearFireKey();
                    textVisible = false;
                }
            } else if (scrollInput < 0) {
                scrollInput = 0;
                if (canScrollUp()) {
                    // After paging back, topLine is clamped to 0.
                    topLine -= linesPerPage;
                }
                if (topLine < 0) {
                    topLine = 0;
                }
            }
        }
    }



    /**
     * Tiles are 20x20 pixels. Every tile-to-pixel conversion uses this.
     */
    private final int SIZE_TILE = 20;

    /**
     * Record type codes in level.bin. load's switch handles each of them.
     */
    private final int OBJECT_HEAD = 0;
    private final int OBJECT_START_POINT = 1;
    private final int OBJECT_CHANGE_MAP = 2;
    private final int OBJECT_SIGN = 3;
    private final int OBJECT_ROPE = 4;
    private final int OBJECT_MOVING_PLATFORM = 5;
    private final int OBJECT_CRUMBLE = 6;
    private final int OBJECT_FLOE = 7;
    private final int OBJECT_GATE = 8;
    private final int OBJECT_ZIP_LINE = 9;
    private final int OBJECT_SWITCH_BLOCK = 10;
    private final int OBJECT_FLOOR_SWITCH = 11;
    private final int OBJECT_ICICLE = 12;
    private final int OBJECT_PENGUIN = 13;
    private final int OBJECT_JETI = 14;
    private final int OBJECT_ICE_BEETLE = 15;
    private final int OBJECT_OWL = 16;
    private final int OBJECT_EGG_OWL = 17;
    private final int OBJECT_MONKEY = 18;
    private final int OBJECT_SNOWBALL = 19;
    private final int OBJECT_BOSS = 20;

    private int levelStep = 0;
    private int ropeX[];
    private int ropeY[];
    private int ropeLength[];
    private int ropeSwingWidth[];
    private int ropeSwingPhase[];
    /**
     * Points per rope. ropePointY divides by this less 1, so it must be at least 2.
     */
    private int ropePointCount[];
    private int startPointX[];
    private int startPointY[];
    private int exitZoneWidth[];
    private int exitZoneHeight[];
    private int exitZoneX[];
    private int exitZoneY[];
    private int exitZoneId[];
    private int floeX[];
    private int floePrevY[];
    private int floeWidth[];
    private int floeHeight[];
    private int floeTimer[];
    private int platformPrevY[];
    private int platformWidth[];
    private int platformHeight[];
    /**
     * Starting state of each platform as loaded.
     */
    private boolean platformMovingInitial[];
    private int platformPathLength[];
    private int platformPathX[][];
    private int platformPathY[][];
    private int platformPathPos[];
    private int gateCol[];
    private int gateRow[];
    private int gateWidth[];
    private int gateTiles[][];
    /**
     * Starting state of each gate as loaded.
     */
    private boolean gateClosedInitial[];
    private int gateHeight[];
    private int crumbleHeight[];
    private int floorSwitchX[];
    private int floorSwitchY[];
    private int floorSwitchWidth[];
    private int floorSwitchHeight[];
    private int floorSwitchAction[];
    private int floorSwitchTargetId[];
    private int zipLineX[];
    private int zipLineY[];
    private int zipLineEndX[];
    private int zipLineEndY[];
    private int zipLinePointCount[];
    /**
     * Horizontal span of each zip line. load derives the point count from it.
     */
    private int zipLineSpanX[];
    private boolean monkeyOnScreen[];
    private int bossCount;
    private int bossSwitchId2[];
    private int bossSwitchId1[];
    private int bossMinX[];
    private int bossMinY[];
    private int bossSpanX[];
    private int bossSpanY[];
    private int bossMaxHealth;
    private int owlCount;
    private int owlAreaX[];
    private int owlAreaY[];
    private int owlAreaWidth[];
    private int owlAreaHeight[];
    private int penguinPosX[];
    private int penguinFacing[];
    private int penguinRouteLength[];
    private int penguinRouteX[][];
    private int penguinRoutePos[];
    private int jetiMinX[];
    private int jetiGroundY[];
    private int jetiRange[];
    private int snakeLength[];
    private int beetleWallSide[];
    private int beetleVerticalDir[];
    private int beetlePathLength[];
    private int beetlePathPos[];
    private int icicleCount;
    private int icicleX[];
    private int icicleY[];
    private int snowballCount;
    private int snowballSwitchId[];
    private int snowballPathLength[];
    private int snowballPathX[][];
    private int snowballPathY[][];
    private int snowballRespawnDelay[];
    private int signY[];
    private int signTextId[];
    int startPointCount;
    int exitZoneCount;
    int signCount;
    int ropeCount;
    int platformCount;
    int floeCount;
    int gateCount;
    int zipLineCount;
    int switchBlockCount;
    int floorSwitchCount;
    int penguinCount;
    int jetiCount;
    int beetleCount;

    private void applyColor(Graphics g, int colorModel) {
        // Model 0 is light blue, 1 white, 2 black and 3 yellow. Other values leave the colour as
        // it was.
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
    private void drawText(Graphics g, String s, int x, int y, int colorModel)
    {
        // The line's color model is set before drawing.
        applyColor(g,colorModel);
        g.drawString(s,x,y,Graphics.TOP | Graphics.LEFT);
    }

    public void clearArrays() {
        // Every per-level array is dropped, while the counts are kept. load sets new counts and
        // reallocates before anything reads them.
        startPointX = null;
        startPointY = null;
        exitZoneX = null;
        exitZoneY = null;
        exitZoneWidth = null;
        exitZoneHeight = null;
        exitZoneId = null;
        signX = null;
        signY = null;
        signTextId = null;
        ropeX = null;
        ropeY = null;
        ropeSwingWidth = null;
        ropePointCount = null;
        ropeLength = null;
        ropeSwingPhase = null;
        platformX = null;
        platformY = null;
        platformWidth = null;
        platformHeight = null;
        platformPrevY = null;
        platformMovingInitial = null;
        platformMoving = null;
        platformPathX = null;
        platformPathY = null;
        platformPathLength = null;
        platformSwitchId = null;
        platformPathPos = null;
        crumbleTileX = null;
        crumbleTileY = null;
        crumbleWidth = null;
        crumbleHeight = null;
        crumbleTimers = null;
        crumbleTiles = null;
        gateWidth = null;
        gateHeight = null;
        gateCol = null;
        gateRow = null;
        gateClosedInitial = null;
        gateClosed = null;
        gateSwitchId = null;
        gateTiles = null;
        monkeyPosX = null;
        monkeyPosY = null;
        monkeyCooldown = null;
        monkeyOnScreen = null;
        monkeyHealth = null;
        floorSwitchX = null;
        floorSwitchY = null;
        floorSwitchWidth = null;
        floorSwitchHeight = null;
        floorSwitchAction = null;
        floorSwitchTargetId = null;
        switchBlockX = null;
        switchBlockY = null;
        switchBlockAction = null;
        switchBlockTargetId = null;
        snowballPos = null;
        snowballRespawnDelay = null;
        snowballWaitTimer = null;
        snowballPathX = null;
        snowballPathY = null;
        snowballPathLength = null;
        snowballProgress = null;
        snowballSwitchId = null;
        floeX = null;
        floeY = null;
        floeWidth = null;
        floeHeight = null;
        floePrevY = null;
        floeBaseY = null;
        floeTimer = null;
        zipLineX = null;
        zipLineY = null;
        zipLineEndX = null;
        zipLineEndY = null;
        zipLinePointCount = null;
        zipLineSpanX = null;
        icicleX = null;
        icicleY = null;
        icicleVelY = null;
        icicleFixedY = null;
        icicleLength = null;
        icicleSwitchId = null;
        icicleRegrowTimer = null;
        icicleFallDelay = null;
        icicleFallTimer = null;
        icicleVelY = null;
        penguinPosX = null;
        penguinPosY = null;
        penguinFacing = null;
        penguinRouteX = null;
        penguinRouteY = null;
        penguinRouteLength = null;
        penguinRoutePos = null;
        penguinHealth = null;
        penguinBounds = null;
        beetleX = null;
        beetleY = null;
        beetleWallSide = null;
        beetlePathX = null;
        beetlePathY = null;
        beetlePathLength = null;
        beetlePathPos = null;
        beetleVerticalDir = null;
        beetleBounds = null;
        owlAreaX = null;
        owlAreaY = null;
        owlAreaWidth = null;
        owlAreaHeight = null;
        owlPathX = null;
        owlPathY = null;
        owlFacing = null;
        owlX = null;
        owlY = null;
        owlPathPos = null;
        owlHealth = null;
        owlEggTimer = null;
        jetiFixedX = null;
        jetiPosX = null;
        jetiPosY = null;
        jetiRange = null;
        snakeLength = null;
        jetiMinX = null;
        jetiGroundY = null;
        jetiFacing = null;
        jetiBuriedTimer = null;
        jetiHealth = null;
        jetiJumpTimer = null;
        jetiVelY = null;
        bossX = null;
        bossY = null;
        bossFixedX = null;
        bossFixedY = null;
        bossSwitchId2 = null;
        bossSwitchId1 = null;
        bossVelY = null;
        bossMinX = null;
        bossMinY = null;
        bossSpanX = null;
        bossSpanY = null;
        bossState = null;
        bossPauseTimer = null;
        bossHealth = null;
    }

    public void allocateArrays()
    {
        // Sizes come from the counts that load has just read. Nested path arrays are created per
        // record.
        startPointX = new int[startPointCount];
        startPointY = new int[startPointCount];
        exitZoneX = new int[exitZoneCount];
        exitZoneY = new int[exitZoneCount];
        exitZoneWidth = new int[exitZoneCount];
        exitZoneHeight = new int[exitZoneCount];
        exitZoneId = new int[exitZoneCount];
        signX = new int[signCount];
        signY = new int[signCount];
        signTextId = new int[signCount];
        ropeX = new int[ropeCount];
        ropeY = new int[ropeCount];
        ropeSwingWidth = new int[ropeCount];
        ropePointCount = new int[ropeCount];
        ropeLength = new int[ropeCount];
        ropeSwingPhase = new int[ropeCount];
        platformX = new int[platformCount];
        platformY = new int[platformCount];
        platformWidth = new int[platformCount];
        platformHeight = new int[platformCount];
        platformPrevY = new int[platformCount];
        platformMovingInitial = new boolean[platformCount];
        platformMoving = new boolean[platformCount];
        platformPathX = new int[platformCount][];
        platformPathY = new int[platformCount][];
        platformPathLength = new int[platformCount];
        platformSwitchId = new int[platformCount];
        platformPathPos = new int[platformCount];
        crumbleTileX = new int[crumbleCount];
        crumbleTileY = new int[crumbleCount];
        crumbleWidth = new int[crumbleCount];
        crumbleHeight = new int[crumbleCount];
        crumbleTimers = new int[crumbleCount][];
        crumbleTiles = new int[crumbleCount][];
        floeX = new int[floeCount];
        floeY = new int[floeCount];
        floePrevY = new int[floeCount];
        floeWidth = new int[floeCount];
        floeHeight = new int[floeCount];
        floeBaseY = new int[floeCount];
        floeTimer = new int[floeCount];
        gateWidth = new int[gateCount];
        gateHeight = new int[gateCount];
        gateCol = new int[gateCount];
        gateRow = new int[gateCount];
        gateClosedInitial = new boolean[gateCount];
        gateClosed = new boolean[gateCount];
        gateSwitchId = new int[gateCount];
        gateTiles = new int[gateCount][];
        floorSwitchX = new int[floorSwitchCount];
        floorSwitchY = new int[floorSwitchCount];
        floorSwitchWidth = new int[floorSwitchCount];
        floorSwitchHeight = new int[floorSwitchCount];
        floorSwitchAction = new int[floorSwitchCount];
        floorSwitchTargetId = new int[floorSwitchCount];
        switchBlockX = new int[switchBlockCount];
        switchBlockY = new int[switchBlockCount];
        switchBlockAction = new int[switchBlockCount];
        switchBlockTargetId = new int[switchBlockCount];
        zipLineX = new int[zipLineCount];
        zipLineY = new int[zipLineCount];
        zipLineEndX = new int[zipLineCount];
        zipLineEndY = new int[zipLineCount];
        zipLinePointCount = new int[zipLineCount];
        zipLineSpanX = new int[zipLineCount];
        // Two slots per snowball: x at 2*i and y at 2*i+1.
        snowballPos = new int[snowballCount * 2];
        snowballRespawnDelay = new int[snowballCount];
        snowballWaitTimer = new int[snowballCount];
        snowballPathX = new int[snowballCount][];
        snowballPathY = new int[snowballCount][];
        snowballPathLength = new int[snowballCount];
        snowballProgress = new int[snowballCount];
        snowballSwitchId = new int[snowballCount];
        icicleX = new int[icicleCount];
        icicleY = new int[icicleCount];
        icicleVelY = new int[icicleCount];
        icicleFixedY = new int[icicleCount];
        icicleLength = new int[icicleCount];
        icicleSwitchId = new int[icicleCount];
        icicleRegrowTimer = new int[icicleCount];
        icicleFallDelay = new int[icicleCount];
        icicleFallTimer = new int[icicleCount];
        icicleVelY = new int[icicleCount];
        beetleX = new int[beetleCount];
        beetleY = new int[beetleCount];
        beetleWallSide = new int[beetleCount];
        beetlePathX = new int[beetleCount][];
        beetlePathY = new int[beetleCount][];
        beetlePathLength = new int[beetleCount];
        beetlePathPos = new int[beetleCount];
        beetleVerticalDir = new int[beetleCount];
        // Four slots per beetle.
        beetleBounds = new int[beetleCount * 4];
        penguinPosX = new int[penguinCount];
        penguinPosY = new int[penguinCount];
        penguinFacing = new int[penguinCount];
        penguinRouteX = new int[penguinCount][];
        penguinRouteY = new int[penguinCount][];
        penguinRouteLength = new int[penguinCount];
        penguinRoutePos = new int[penguinCount];
        penguinHealth = new int[penguinCount];
        // Four slots per penguin.
        penguinBounds = new int[penguinCount * 4];
        monkeyPosX = new int[monkeyCount];
        monkeyPosY = new int[monkeyCount];
        monkeyCooldown = new int[monkeyCount];
        monkeyOnScreen = new boolean[monkeyCount];
        monkeyHealth = new int[monkeyCount];
        owlAreaX = new int[owlCount];
        owlAreaY = new int[owlCount];
        owlAreaWidth = new int[owlCount];
        owlAreaHeight = new int[owlCount];
        owlPathX = new int[owlCount][];
        owlPathY = new int[owlCount][];
        owlFacing = new int[owlCount];
        owlX = new int[owlCount];
        owlY = new int[owlCount];
        owlPathPos = new int[owlCount];
        owlHealth = new int[owlCount];
        owlEggTimer = new int[owlCount];
        jetiFixedX = new int[jetiCount];
        jetiPosX = new int[jetiCount];
        jetiPosY = new int[jetiCount];
        jetiRange = new int[jetiCount];
        snakeLength = new int[jetiCount];
        jetiMinX = new int[jetiCount];
        jetiGroundY = new int[jetiCount];
        jetiFacing = new int[jetiCount];
        jetiBuriedTimer = new int[jetiCount];
        jetiHealth = new int[jetiCount];
        jetiJumpTimer = new int[jetiCount];
        jetiJumpHeight = new int[jetiCount];
        jetiVelY = new int[jetiCount];
        bossX = new int[bossCount];
        bossY = new int[bossCount];
        bossFixedX = new int[bossCount];
        bossFixedY = new int[bossCount];
        bossSwitchId2 = new int[bossCount];
        bossSwitchId1 = new int[bossCount];
        bossVelY = new int[bossCount];
        bossMinX = new int[bossCount];
        bossMinY = new int[bossCount];
        bossSpanX = new int[bossCount];
        bossSpanY = new int[bossCount];
        bossState = new int[bossCount];
        bossPauseTimer = new int[bossCount];
        bossHealth = new int[bossCount];
    }

    public void load(DataInputStream dataInputStream,int curLevelID)
    {
        try
        {
            // Format: one byte, then a table of 4-byte offsets, one per level. Each offset counts
            // from the end of its own entry.
            levelStep = dataInputStream.readByte();
            // skip the level offset table, then jump to this level's data
            dataInputStream.skip(curLevelID*4);
            // Skipping curLevelID entries reaches this level's offset.
            int offset = dataInputStream.readInt();
            dataInputStream.skip(offset);
            // Map width and height in tiles, each a short, followed by width * height tile bytes.
            mapWidth = dataInputStream.readShort();
            mapHeight = dataInputStream.readShort();
            tiles = null;
            tiles = new byte[mapWidth * mapHeight];
            // Tiles are read row by row.
            for(int i = 0; i < mapWidth * mapHeight; i ++)
                tiles[i] = dataInputStream.readByte();

            // 20 count bytes follow in this order: start points, exits, signs, ropes, platforms,
            // crumbles, floes, gates, zip lines, switch blocks, floor switches, icicles, penguins,
            // jetis, beetles, owls, egg owls, monkeys, snowballs and bosses.
            startPointCount = dataInputStream.readByte();
            exitZoneCount = dataInputStream.readByte();
            signCount = dataInputStream.readByte();
            ropeCount = dataInputStream.readByte();
            platformCount = dataInputStream.readByte();
            crumbleCount = dataInputStream.readByte();
            floeCount = dataInputStream.readByte();
            gateCount = dataInputStream.readByte();
            zipLineCount = dataInputStream.readByte();
            switchBlockCount = dataInputStream.readByte();
            floorSwitchCount = dataInputStream.readByte();
            icicleCount = dataInputStream.readByte();
            penguinCount = dataInputStream.readByte();
            jetiCount = dataInputStream.readByte();
            beetleCount = dataInputStream.readByte();
            // owls with and without eggs share the same arrays
            owlCount = dataInputStream.readByte();
            // Owl and egg-owl records both fill the owl arrays, so their two counts are summed.
            owlCount += dataInputStream.readByte();
            monkeyCount = dataInputStream.readByte();
            snowballCount = dataInputStream.readByte();
            bossCount = dataInputStream.readByte();

            int startPointIndex = 0;
            int exitZoneIndex = 0;
            int signIndex = 0;
            int ropeIndex = 0;
            int movingPlatformIndex = 0;
            int crumbleIndex = 0;
            int floeIndex = 0;
            int gateIndex = 0;
            int zipLineIndex = 0;
            int switchBlockIndex = 0;
            int floorSwitchIndex = 0;
            int icicleIndex = 0;
            int penguinIndex = 0;
            int jetiIndex = 0;
            int beetleIndex = 0;
            int owlIndex = 0;
            int monkeyIndex = 0;
            int snowballIndex = 0;
            int bossIndex = 0;

            // Arrays are rebuilt with the new counts before any record is stored.
            clearArrays();
            allocateArrays();
            // Every record starts with a short giving its length and a type byte. The length sizes
            // objectProps[obj], whose slot 0 stores the type.
            short sceneObjectCount = dataInputStream.readShort();
            int objectProps[][] = new int[sceneObjectCount][];
            for(int obj = 0; obj < sceneObjectCount; obj++)
            {
                // Each record starts with a length short, which sizes objectProps. Its slot 0
                // stores the type.
                objectProps[obj] = new int[dataInputStream.readShort()];
                int propIndex = 0;
                byte objectType = dataInputStream.readByte();
                objectProps[obj][propIndex++] = objectType;
                // Each type reads a fixed field layout, so the counts and records must agree.
                switch(objectType)
                {
                    // The header sets floePeriod and icicleShakeTime. Floe and icicle records
                    // read those fields, so the header must come before them in the data, or those
                    // records see the values from the previous level.
                    case OBJECT_HEAD:
                    {
                        monkeyThrowDelay = dataInputStream.readShort();
                        floePeriod = dataInputStream.readShort();
                        crumbleDelay = dataInputStream.readShort();
                        icicleRegrowDelay = dataInputStream.readShort();
                        icicleShakeTime = dataInputStream.readShort();
                        // 0 and 1 are fixed, any other value picks at random
                        byte snowMode = dataInputStream.readByte();
                        // A snow mode of 2 or more picks snow at random for this load.
                        if(snowMode == 0){
                            snowEnabled = false;
                        }
                        else if(snowMode == 1){
                            snowEnabled = true;
                        }
                        else{
                            snowEnabled = randomPositive(2) == 0;
                        }
                        // Moving-platform speed, scaled by 13 in updatePlatform.
                        platformSpeed = dataInputStream.readShort();
                        break;
                    }
                    case OBJECT_START_POINT:
                        // Start points are tile coordinates. resetPlayer uses only the first.
                        startPointX[startPointIndex] = dataInputStream.readByte() * SIZE_TILE;
                        startPointY[startPointIndex] = dataInputStream.readByte() * SIZE_TILE;
                        startPointIndex++;
                        break;
                    case OBJECT_CHANGE_MAP:
                        // Exit zones are tile rectangles plus an id byte.
                        exitZoneX[exitZoneIndex] = dataInputStream.readByte() * SIZE_TILE;
                        exitZoneY[exitZoneIndex] = dataInputStream.readByte() * SIZE_TILE;
                        exitZoneWidth[exitZoneIndex] = dataInputStream.readByte() * SIZE_TILE;
                        exitZoneHeight[exitZoneIndex] = dataInputStream.readByte() * SIZE_TILE;
                        // The id is stored in lastExitId when the hero enters.
                        exitZoneId[exitZoneIndex] = dataInputStream.readByte();
                        exitZoneIndex++;
                        break;
                    case OBJECT_SIGN:
                        signX[signIndex] = dataInputStream.readByte() * SIZE_TILE;
                        signY[signIndex] = dataInputStream.readByte() * SIZE_TILE;
                        // Text ids are shorts passed to GameMIDlet.getText by readSign.
                        signTextId[signIndex] = dataInputStream.readShort();
                        signIndex++;
                        break;
                    case OBJECT_ROPE:
                    {
                        // Each rope is inset 3 pixels from both tile edges. For example,
                        // column 2 with a 3-tile width gives x = 43 and width 54; adding half the
                        // width moves x to the centre, 70.
                        int ropeInset = 3;
                        ropeX[ropeIndex] = dataInputStream.readByte() * SIZE_TILE + ropeInset;
                        ropeY[ropeIndex] = dataInputStream.readByte() * SIZE_TILE;
                        ropeSwingWidth[ropeIndex] = dataInputStream.readByte() * SIZE_TILE - ropeInset * 2;
                        ropeX[ropeIndex] += ropeSwingWidth[ropeIndex] / 2;
                        // The rope is ropePointCount tiles long, one tile per point.
                        ropePointCount[ropeIndex] = dataInputStream.readByte();
                        ropeLength[ropeIndex] = ropePointCount[ropeIndex] * SIZE_TILE;
                        // Phase 0 inverts the swing, so two ropes can swing opposite ways.
                        ropeSwingPhase[ropeIndex] = dataInputStream.readByte() % 2;
                        ropeIndex++;
                        break;
                    }
                    case OBJECT_MOVING_PLATFORM:
                        // A platform is one tile high and the given number of tiles wide.
                        platformWidth[movingPlatformIndex] = SIZE_TILE * dataInputStream.readByte();
                        platformHeight[movingPlatformIndex] = SIZE_TILE;
                        // A stored 0 means active. The initial value is kept separately so the
                        // platform can return to it later.
                        platformMoving[movingPlatformIndex] = dataInputStream.readByte() == 0;
                        platformMovingInitial[movingPlatformIndex] = platformMoving[movingPlatformIndex];
                        // Path points are tile coordinates. The platform starts at point 0.
                        platformPathLength[movingPlatformIndex] = dataInputStream.readByte();
                        platformPathX[movingPlatformIndex] = new int[platformPathLength[movingPlatformIndex]];
                        platformPathY[movingPlatformIndex] = new int[platformPathLength[movingPlatformIndex]];
                        for(int p = 0; p < platformPathLength[movingPlatformIndex]; p++)
                        {
                            platformPathX[movingPlatformIndex][p] = SIZE_TILE * dataInputStream.readByte();
                            platformPathY[movingPlatformIndex][p] = SIZE_TILE * dataInputStream.readByte();
                        }
                        // The previous y starts equal to the current y, so nothing counts as
                        // crossed at first.
                        platformX[movingPlatformIndex] = platformPathX[movingPlatformIndex][0];
                        platformY[movingPlatformIndex] = platformPathY[movingPlatformIndex][0];
                        platformPrevY[movingPlatformIndex] = platformY[movingPlatformIndex];
                        // Switches drive the platform by this id.
                        platformSwitchId[movingPlatformIndex] = dataInputStream.readShort();
                        platformPathPos[movingPlatformIndex] = 0;
                        movingPlatformIndex++;
                        break;
                    case OBJECT_CRUMBLE:
                    {
                        // Crumble areas are given in tile units, not pixels.
                        crumbleTileX[crumbleIndex] = dataInputStream.readByte();
                        crumbleTileY[crumbleIndex] = dataInputStream.readByte();
                        byte length = dataInputStream.readByte();
                        crumbleWidth[crumbleIndex] = length;
                        crumbleHeight[crumbleIndex] = dataInputStream.readByte();
                        // One timer per column. initCrumbles fills them.
                        crumbleTimers[crumbleIndex] = new int[length];
                        crumbleIndex++;
                        break;
                    }
                    case OBJECT_FLOE:
                    {
                        // Floes are tile rectangles. Their base y is where they start.
                        floeX[floeIndex] = dataInputStream.readByte() * SIZE_TILE;
                        floeY[floeIndex] = dataInputStream.readByte() * SIZE_TILE;
                        floeWidth[floeIndex] = dataInputStream.readByte() * SIZE_TILE;
                        floeHeight[floeIndex] = dataInputStream.readByte() * SIZE_TILE;
                        floeBaseY[floeIndex] = floeY[floeIndex];
                        // For example, with floePeriod 100, phase 1 starts the timer at 0 and
                        // phase 0 starts it at 50. Any other phase gives values outside that
                        // range; phase 2 gives -50.
                        byte phase = dataInputStream.readByte();
                        // phase 1 starts at 0, phase 0 starts half a period in
                        floeTimer[floeIndex] = floePeriod * (1 - phase) / 2;
                        // Called only after the position, base y and timer are set, because
                        // resetFloe runs with those values in place.
                        resetFloe(floeIndex);
                        floeIndex++;
                        break;
                    }
                    case OBJECT_GATE:
                        // Gates are tile rectangles: column, row, width and height.
                        gateCol[gateIndex] = dataInputStream.readByte();
                        gateRow[gateIndex] = dataInputStream.readByte();
                        gateWidth[gateIndex] = dataInputStream.readByte();
                        gateHeight[gateIndex] = dataInputStream.readByte();
                        // A stored 0 means solid; as with platforms, the initial state is copied.
                        gateClosedInitial[gateIndex] = dataInputStream.readByte() == 0;
                        gateClosed[gateIndex] = gateClosedInitial[gateIndex];
                        // Switches drive the gate by this id.
                        gateSwitchId[gateIndex] = dataInputStream.readShort();
                        gateTiles[gateIndex] = new int[gateWidth[gateIndex] * gateHeight[gateIndex]];
                        gateIndex++;
                        break;
                    case OBJECT_ZIP_LINE:
                        // Ends are placed at the tile's x + 10, the column centre, and 3 px below
                        // the tile top.
                        zipLineX[zipLineIndex] = dataInputStream.readByte() * SIZE_TILE + 10;
                        zipLineY[zipLineIndex] = dataInputStream.readByte() * SIZE_TILE + 3;
                        zipLineEndX[zipLineIndex] = dataInputStream.readByte() * SIZE_TILE + 10;
                        zipLineEndY[zipLineIndex] = dataInputStream.readByte() * SIZE_TILE + 3;
                        zipLineSpanX[zipLineIndex] = abs(zipLineX[zipLineIndex] - zipLineEndX[zipLineIndex]);
                        // The point count is the horizontal span in tiles: columns 2 to 7 give a
                        // 100-px span and 5 points.
                        zipLinePointCount[zipLineIndex] = zipLineSpanX[zipLineIndex] / SIZE_TILE;
                        zipLineIndex++;
                        break;
                    case OBJECT_SWITCH_BLOCK:
                        // Switch blocks are single tiles at tile coordinates.
                        switchBlockX[switchBlockIndex] = dataInputStream.readByte() * SIZE_TILE;
                        switchBlockY[switchBlockIndex] = dataInputStream.readByte() * SIZE_TILE;
                        switchBlockTargetId[switchBlockIndex] = dataInputStream.readShort();
                        // Action 0 turns on, 1 off and 2 toggles, as triggerSwitch reads them.
                        switchBlockAction[switchBlockIndex] = dataInputStream.readByte();
                        switchBlockIndex++;
                        break;
                    case OBJECT_FLOOR_SWITCH:
                        // Floor switch areas are tile rectangles.
                        floorSwitchX[floorSwitchIndex] = dataInputStream.readByte() * SIZE_TILE;
                        floorSwitchY[floorSwitchIndex] = dataInputStream.readByte() * SIZE_TILE;
                        floorSwitchWidth[floorSwitchIndex] = dataInputStream.readByte() * SIZE_TILE;
                        floorSwitchHeight[floorSwitchIndex] = dataInputStream.readByte() * SIZE_TILE;
                        floorSwitchTargetId[floorSwitchIndex] = dataInputStream.readShort();
                        floorSwitchAction[floorSwitchIndex] = dataInputStream.readByte();
                        floorSwitchIndex++;
                        break;
                    case OBJECT_ICICLE:
                        // Icicles hang from tile coordinates. The y is the top of the icicle.
                        icicleX[icicleIndex] = dataInputStream.readByte() * SIZE_TILE;
                        icicleY[icicleIndex] = dataInputStream.readByte() * SIZE_TILE;
                        // fixed point, 7 fraction bits
                        icicleFixedY[icicleIndex] = icicleY[icicleIndex] << 7;
                        icicleLength[icicleIndex] = dataInputStream.readByte();
                        // Maps the stored byte to a length: 1 gives 32, and 0 gives 64/3 = 21
                        // because of integer division.
                        icicleLength[icicleIndex] = (icicleLength[icicleIndex] + 2) * 32 / 3;
                        // Switches and boss landings wake the icicle by this id.
                        icicleSwitchId[icicleIndex] = dataInputStream.readShort();
                        icicleFallDelay[icicleIndex] = dataInputStream.readShort();
                        icicleRegrowTimer[icicleIndex] = 0;
                        // The first fall is due at the header's icicleShakeTime plus this icicle's
                        // icicleFallDelay.
                        icicleFallTimer[icicleIndex] = icicleShakeTime + icicleFallDelay[icicleIndex];
                        icicleVelY[icicleIndex] = 0;
                        icicleIndex++;
                        break;
                    case OBJECT_PENGUIN:
                    {
                        // The route length is a signed byte, so up to 127 points.
                        byte length = dataInputStream.readByte();
                        penguinRouteLength[penguinIndex] = length;
                        penguinRouteX[penguinIndex] = new int[penguinRouteLength[penguinIndex]];
                        penguinRouteY[penguinIndex] = new int[penguinRouteLength[penguinIndex]];
                        for(int p = 0; p < penguinRouteLength[penguinIndex]; p++)
                        {
                            penguinRouteX[penguinIndex][p] = SIZE_TILE * dataInputStream.readByte();
                            penguinRouteY[penguinIndex][p] = SIZE_TILE * dataInputStream.readByte();
                        }
                        // The penguin starts at route point 0, facing right, with one health.
                        penguinPosX[penguinIndex] = penguinRouteX[penguinIndex][0];
                        penguinPosY[penguinIndex] = penguinRouteY[penguinIndex][0];
                        penguinFacing[penguinIndex] = 1;
                        // One hit defeats a penguin.
                        penguinHealth[penguinIndex] = 1;
                        penguinRoutePos[penguinIndex] = 0;
                        penguinIndex++;
                        break;
                    }
                    case OBJECT_JETI:
                    {
                        // The walk range is taken from the x of all listed points. groundY keeps
                        // the y of the last point read.
                        int left = 100000;
                        int right = -100000;
                        int top = 0;
                        int groundY = 0;
                        int bottom = 0;
                        int pointCount = dataInputStream.readByte();
                        objectProps[obj][propIndex++] = pointCount;
                        for(; pointCount > 0; pointCount--)
                        {
                            // Each point is a column and row in tiles.
                            int tx = dataInputStream.readByte() * SIZE_TILE;
                            groundY = dataInputStream.readByte() * SIZE_TILE;
                            if(tx < left)
                                left = tx;
                            if(tx > right)
                                right = tx;
                        }
                        // right is widened by a tile to cover the last column.
                        right += SIZE_TILE;
                        // The start position follows the point list as two tile bytes.
                        jetiPosX[jetiIndex] = dataInputStream.readByte() * SIZE_TILE;
                        // fixed point, 7 fraction bits
                        jetiFixedX[jetiIndex] = jetiPosX[jetiIndex] << 7;
                        // jetiPosY is the start row in pixels, and initJetis moves it down by 1.
                        jetiPosY[jetiIndex] = dataInputStream.readByte() * SIZE_TILE;
                        jetiMinX[jetiIndex] = left;
                        jetiGroundY[jetiIndex] = groundY;
                        jetiRange[jetiIndex] = right - left;
                        snakeLength[jetiIndex] = 30;
                        // Mode 0 starts buried, waiting for the hero. Any other mode starts above
                        // ground.
                        byte jetiMode = dataInputStream.readByte();
                        jetiFacing[jetiIndex] = 1;
                        if(jetiMode == 0){
                            jetiBuriedTimer[jetiIndex] = 1000;
                        }
                        else{
                            jetiBuriedTimer[jetiIndex] = -1;
                        }
                        // Jetis start with 2 health, like owls.
                        jetiHealth[jetiIndex] = 2;
                        jetiIndex++;
                        break;
                    }
                    case OBJECT_ICE_BEETLE:
                    {
                        byte length = dataInputStream.readByte();
                        // Beetle paths are tile points, the same as penguin routes.
                        beetlePathLength[beetleIndex] = length;
                        beetlePathX[beetleIndex] = new int[beetlePathLength[beetleIndex]];
                        beetlePathY[beetleIndex] = new int[beetlePathLength[beetleIndex]];
                        for(int p = 0; p < beetlePathLength[beetleIndex]; p++)
                        {
                            beetlePathX[beetleIndex][p] = SIZE_TILE * dataInputStream.readByte();
                            beetlePathY[beetleIndex][p] = SIZE_TILE * dataInputStream.readByte();
                        }
                        beetleX[beetleIndex] = beetlePathX[beetleIndex][0];
                        beetleY[beetleIndex] = beetlePathY[beetleIndex][0];
                        // Side 1 is a default. initBeetlePaths sets it again from the tiles.
                        beetleWallSide[beetleIndex] = 1;
                        beetlePathPos[beetleIndex] = dataInputStream.readByte();
                        // Shifts the start segment up by 10 bits; for example, a stored 3 becomes 3072.
                        beetlePathPos[beetleIndex] = beetlePathPos[beetleIndex] << 10;
                        beetleIndex++;
                        break;
                    }
                    case OBJECT_OWL:
                        // Owl areas are tile rectangles. initOwls builds the flight path inside
                        // each.
                        owlAreaX[owlIndex] = SIZE_TILE * dataInputStream.readByte();
                        owlAreaY[owlIndex] = SIZE_TILE * dataInputStream.readByte();
                        owlAreaWidth[owlIndex] = SIZE_TILE * dataInputStream.readByte();
                        owlAreaHeight[owlIndex] = SIZE_TILE * dataInputStream.readByte();
                        owlFacing[owlIndex] = 1;
                        // owlEggTimer -1 marks an owl without an egg and 0 one with an egg; this is the only difference
                        // between the two records.
                        owlEggTimer[owlIndex] = -1;
                        // Two hits defeat an owl.
                        owlHealth[owlIndex] = 2;
                        owlIndex++;
                        break;
                    case OBJECT_EGG_OWL:
                        owlAreaX[owlIndex] = SIZE_TILE * dataInputStream.readByte();
                        owlAreaY[owlIndex] = SIZE_TILE * dataInputStream.readByte();
                        owlAreaWidth[owlIndex] = SIZE_TILE * dataInputStream.readByte();
                        owlAreaHeight[owlIndex] = SIZE_TILE * dataInputStream.readByte();
                        owlFacing[owlIndex] = 1;
                        owlEggTimer[owlIndex] = 0;
                        owlHealth[owlIndex] = 2;
                        owlIndex++;
                        break;
                    case OBJECT_MONKEY:
                        // One hit defeats a monkey.
                        monkeyHealth[monkeyIndex] = 1;
                        // + 10 - 11 centres the 22-wide monkey on the tile's centre column.
                        monkeyPosX[monkeyIndex] = dataInputStream.readByte() * SIZE_TILE + 10 - 11;
                        // The monkey sits 4 px below the tile top.
                        monkeyPosY[monkeyIndex] = dataInputStream.readByte() * SIZE_TILE + 4;
                        monkeyCooldown[monkeyIndex] = 0;
                        // Monkeys start visible, so they may act before their first paint.
                        monkeyOnScreen[monkeyIndex] = true;
                        monkeyIndex++;
                        break;
                    case OBJECT_SNOWBALL:
                        // Snowball paths are tile points. The ball starts idle at point 0.
                        snowballPathLength[snowballIndex] = dataInputStream.readByte();
                        snowballPathX[snowballIndex] = new int[snowballPathLength[snowballIndex]];
                        snowballPathY[snowballIndex] = new int[snowballPathLength[snowballIndex]];
                        for(int p = 0; p < snowballPathLength[snowballIndex]; p++)
                        {
                            snowballPathX[snowballIndex][p] = SIZE_TILE * dataInputStream.readByte();
                            snowballPathY[snowballIndex][p] = SIZE_TILE * dataInputStream.readByte();
                        }
                        // x and y are stored side by side
                        snowballPos[snowballIndex << 1] = snowballPathX[snowballIndex][0];
                        snowballPos[(snowballIndex << 1) + 1] = snowballPathY[snowballIndex][0];
                        // Switch action 0 on this id starts a run.
                        snowballSwitchId[snowballIndex] = dataInputStream.readShort();
                        // -1 keeps the ball idle until its switch fires.
                        snowballProgress[snowballIndex] = -1;
                        snowballRespawnDelay[snowballIndex] = dataInputStream.readShort();
                        // No wait is pending at start.
                        snowballWaitTimer[snowballIndex] = 0;
                        snowballIndex++;
                        break;
                    case OBJECT_BOSS:
                        // The arena's left edge is 10 px into its start column.
                        bossMinX[0] = dataInputStream.readByte() * SIZE_TILE + 10;
                        bossMinY[0] = dataInputStream.readByte() * SIZE_TILE;
                        // The span shrinks by 20 here and 40 below, 60 in all, and the top moves
                        // up by 29.
                        bossSpanX[0] = dataInputStream.readByte() * SIZE_TILE - 20;
                        bossSpanY[0] = dataInputStream.readByte() * SIZE_TILE;
                        bossSpanX[0] -= 40;
                        bossMinY[0] -= 29;
                        bossSpanY[0] -= 20;
                        bossSwitchId1[0] = dataInputStream.readShort();
                        bossSwitchId2[0] = dataInputStream.readShort();
                        // The health bar in drawBoss compares bossHealth with this.
                        bossMaxHealth = dataInputStream.readShort();
                        bossHealth[0] = bossMaxHealth;
                        // The boss starts in state 1, ready to leap once the hero arrives.
                        bossState[0] = 1;
                        // -1 makes updateBoss wait for the hero to enter the arena.
                        bossPauseTimer[0] = -1;
                        // The boss starts at the far corner of its area; with min x 50 and span
                        // 140 it starts at x 190. The fixed copies use 7 fraction bits, like the
                        // jeti and icicle values.
                        bossX[0] = bossMinX[0] + bossSpanX[0];
                        bossFixedX[0] = bossX[0] << 7;
                        bossY[0] = bossMinY[0] + bossSpanY[0];
                        bossFixedY[0] = bossY[0] << 7;
                        break;
                    default:
                        // An unknown type throws, and the catch below swallows it, so loading
                        // stops at that record.
                        throw new IllegalArgumentException("objectType == " + objectType + " not supported");
                }
            }
        }
        catch(Exception exception) { }
    }


    /**
     * True when loadFromStore found a valid record. init uses it for Continue.
     */
    private boolean hasSave = false;
    /**
     * Built by buildWorldList in load step 1 and dropped by clearWorldList.
     */
    private List worldList = null;
    private Command worldListBackCommand;
    /**
     * Tile sheet, read in rows of tileImage.getWidth() / 20 tiles.
     */
    private Image tileImage = null;
    /**
     * One 200x220 image used as a ring of 10x11 tiles.
     */
    private Image[] bufferImages;
    /**
     * Map tile at the top-left of the cached window, or -1 to force a full redraw.
     */
    private int cachedTileX;
    private int cachedTileY;
    private Graphics bufferGraphics;
    /**
     * When true, scrolling clamps at the map edges instead of wrapping.
     */
    private boolean clampScrollX = true;
    private boolean clampScrollY = true;
    /**
     * Counts showNotify calls and wraps at 12000.
     */
    private int showNotifyCount = 0;
    private GameEvents gameListener;

    public boolean isResumable() {
        // Set when play has begun or been suspended, and cleared when the game ends or the list is
        // left.
        return resumable;
    }

    public void setGameListener(GameEvents gameListener) {
        this.gameListener = gameListener;
    }

    public boolean isReady() {
        // True once the run is over or the world list's back command was chosen.
        return returnToTitle;
    }

    public void saveToStore(String storeName) throws Exception {
        // The store is created if missing. The finally block closes it even when writing fails.
        RecordStore store = RecordStore.openRecordStore(storeName, true);
        try {
            byte[] data = toRecordBytes();
            // Overwrites record 1, which loadFromStore always leaves in place.
            store.setRecord(1, data, 0, data.length);
        } finally {
            store.closeRecordStore();
        }
    }

    /**
     * Record layout: savedLevel, totalScore, unlockedWorlds as three big-endian ints, 12 bytes.
     * loadFromStore reads them in the same order.
     */
    private byte[] toRecordBytes() throws Exception {
        ByteArrayOutputStream baos = null;
        try {
            baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeInt(savedLevel);
            dos.writeInt(totalScore);
            dos.writeInt(unlockedWorlds);
            return baos.toByteArray();
        } catch (Exception e) {
            throw e;
        } finally {
            if (baos != null) {
                baos.close();
            }
        }
    }

    /**
     * A store that cannot be opened, cannot be read, or holds savedLevel below 0 or unlockedWorlds below
     * 1 is deleted and recreated. In every such case, and for an empty store, one default record
     * is written, so record 1 exists afterwards.
     */
    public void loadFromStore(String storeName) throws Exception {
        // corrupted marks a store that had to be recreated, so defaults are written.
        RecordStore store;
        DataInputStream dataStream = null;
        boolean corrupted = false;
        try {
            store = RecordStore.openRecordStore(storeName, true);
        } catch (Exception e0) {
            RecordStore.deleteRecordStore(storeName);
            store = RecordStore.openRecordStore(storeName, true);
            corrupted = true;
        }
        // An existing store is read from record 1 only.
        if (store.getNumRecords() != 0) {
            byte[] data = store.getRecord(1);
            try {
                dataStream = new DataInputStream(new ByteArrayInputStream(data));
                savedLevel = dataStream.readInt();
                totalScore = dataStream.readInt();
                unlockedWorlds = dataStream.readInt();
                // A negative level or fewer than one unlocked world counts as a bad record.
                if (savedLevel < 0 || unlockedWorlds < 1) {
                    dataStream.close();
                    dataStream = null;
                    store.closeRecordStore();
                    RecordStore.deleteRecordStore(storeName);
                    store = RecordStore.openRecordStore(storeName, true);
                    corrupted = true;
                } else {
                    dataStream.close();
                    dataStream = null;
                }
            } catch (Exception e2) {
                store.closeRecordStore();
                RecordStore.deleteRecordStore(storeName);
                store = RecordStore.openRecordStore(storeName, true);
                corrupted = true;
            } finally {
                if (dataStream != null) {
                    dataStream.close();
                    dataStream = null;
                }
            }
        }
        // A good record sets hasSave. Otherwise the defaults are level 0, score 0 and world 1.
        if (store.getNumRecords() != 0 && !corrupted) {
            hasSave = true;
        } else {
            hasSave = false;
            unlockedWorlds = 1;
            savedLevel = 0;
            totalScore = 0;
            byte[] defaultData = toRecordBytes();
            store.addRecord(defaultData, 0, defaultData.length);
        }
        store.closeRecordStore();
    }

    public void clearWorldList() {
        // Entries are removed one by one before the reference is dropped.
        if (worldList != null) {
            while (worldList.size() > 0) {
                worldList.delete(0);
            }
        }
        worldList = null;
    }

    public void buildWorldList() {
        // The list is implicit, so a selection fires the select command at once.
        worldList = new List(GameMIDlet.getText(29), Choice.IMPLICIT);
        try {
            // One entry per unlocked world, up to six; unlockedWorlds 3 lists text ids 20, 21 and 22.
            for (int i = 0; i < 6; i++) {
                if (unlockedWorlds > i) {
                    worldList.append(GameMIDlet.getText(20 + i), null);
                }
            }
            // Back goes to the title and select starts the world, both handled in commandAction.
            worldList.addCommand(worldListBackCommand);
            worldList.addCommand(selectCommand);
        } catch (Exception e0) {
        }
    }

    public void show() {
        // Shows this canvas again after the world list.
        Display.getDisplay(midlet).setCurrent(this);
    }

    public void showWorldList() {
        // The list must have been built by loadPhase step 1 before this runs.
        Display.getDisplay(midlet).setCurrent(worldList);
        worldList.setCommandListener(this);
    }

    public synchronized void commandAction(Command c, Displayable d) {
        // State 3 is the world list: worldListBackCommand sets the exit flags, and any other command starts
        // the selected world.
        if (state == ST_WORLD_SELECT) {
            // The current displayable is the world list while the state is ST_WORLD_SELECT.
            List list = (List) Display.getDisplay(midlet).getCurrent();
            if (c == worldListBackCommand) {
                returnToTitle = true;
                resumable = false;
            } else {
                startWorld(list.getSelectedIndex());
                show();
            }
        }
        super.commandAction(c, d);
    }

    public void onStart() {
    }

    public void createBuffer() {
        // The cache is reset, so the next paintMap redraws the whole buffer.
        resetCache();
        int bufW = 200;
        int bufH = 220;
        // The 200x220 buffer is 10x11 tiles, enough to cover the 176x182 view at any tile offset.
        // An existing buffer is reused.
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
        // Only cells inside the cached 10x11 window are redrawn.
        if (tileX < cachedTileX || tileX >= cachedTileX + 10 || tileY < cachedTileY || tileY >= cachedTileY + 11) {
            return;
        }
        Graphics g = bufferGraphics;
        // Tile ids 100..102 are taken from playerImage instead of tileImage
        if (gid == 100 || gid == 101 || gid == 102) {
            int dx = tileX % 10 * SIZE_TILE;
            int dy = tileY % 11 * SIZE_TILE;
            g.setClip(dx, dy, SIZE_TILE, SIZE_TILE);
            // The cell goes to its ring slot, column % 10 and row % 11.
            g.drawImage(playerImage, dx - 324 - (gid - 100 + 1) * SIZE_TILE, dy, Graphics.LEFT | Graphics.TOP);
        } else {
            int dx = tileX % 10 * SIZE_TILE;
            int dy = tileY % 11 * SIZE_TILE;
            g.setClip(dx, dy, SIZE_TILE, SIZE_TILE);
            int offset = gid * SIZE_TILE;
            // The tile sheet is read in rows: id * 20 gives x modulo the sheet width, and the row
            // from the quotient. For a 200-px sheet, id 13 is at x 60 of row 1.
            int srcX = dx - offset % tileImage.getWidth();
            int srcY = dy - offset / tileImage.getWidth() * SIZE_TILE;
            g.drawImage(tileImage, srcX, srcY, Graphics.LEFT | Graphics.TOP);
        }
    }

    public void setClampScrollX(boolean clamp) {
        clampScrollX = clamp;
    }

    public void setClampScrollY(boolean clamp) {
        clampScrollY = clamp;
    }

    public void paintMap(Graphics g, int x, int y, int width, int height, int scrollX, int scrollY) {
        // With clampScrollX set, the X scroll is clamped to the map; otherwise a negative scroll is
        // folded back into the map, e.g. -30 on a 10-tile map becomes 170.
        if (clampScrollX) {
            if (scrollX < 0) {
                scrollX = 0;
            } else if (scrollX >= mapWidth * SIZE_TILE - width) {
                scrollX = mapWidth * SIZE_TILE - width;
            }
        } else if (scrollX < 0) {
            scrollX = scrollX % (mapWidth * SIZE_TILE) + mapWidth * SIZE_TILE;
        }
        // Same rule for Y, driven by clampScrollY.
        if (clampScrollY) {
            if (scrollY < 0) {
                scrollY = 0;
            } else if (scrollY >= mapHeight * SIZE_TILE - height) {
                scrollY = mapHeight * SIZE_TILE - height;
            }
        } else if (scrollY < 0) {
            scrollY = scrollY % (mapHeight * SIZE_TILE) + mapHeight * SIZE_TILE;
        }
        // tileX and tileY are the view's first tile, and offsetX and offsetY how far into it the
        // view starts.
        int tileX = scrollX / SIZE_TILE;
        int tileY = scrollY / SIZE_TILE;
        int offsetX = scrollX % SIZE_TILE;
        int offsetY = scrollY % SIZE_TILE;
        // The difference from the cached tile decides between a full redraw and drawing one new
        // column or row.
        int dx = tileX - cachedTileX;
        int dy = tileY - cachedTileY;
        // Redraw the whole wrap-around buffer on a large jump, otherwise only the newly exposed row/column
        if (cachedTileX == -1 || dx > 1 || dx < -1 || dy > 1 || dy < -1) {
            Graphics bg = bufferGraphics;
            int alignedScrollX = scrollX - offsetX;
            int alignedScrollY = scrollY - offsetY;
            // The first tile's slot in the ring: the column modulo 10 times 20.
            int bufOffsetX = alignedScrollX % bufferImages[0].getWidth();
            int bufOffsetY = alignedScrollY % bufferImages[0].getHeight();
            int useTileX = tileX % 10;
            int useTileY = tileY % 11;
            int startX = 10 - useTileX;
            int startY = 11 - useTileY;
            // The four drawTiles calls fill the ring's quadrants: from the first tile's slot to
            // the buffer's right and bottom edges, then the wrapped remainder starting at slot 0.
            drawTiles(bg, bufOffsetX, bufOffsetY, tileX, tileY, startX, startY);
            drawTiles(bg, bufOffsetX, bufOffsetY - useTileY * SIZE_TILE, tileX, tileY + startY, startX, useTileY);
            drawTiles(bg, bufOffsetX - useTileX * SIZE_TILE, bufOffsetY, tileX + startX, tileY, useTileX, startY);
            drawTiles(bg, bufOffsetX - useTileX * SIZE_TILE, bufOffsetY - useTileY * SIZE_TILE, tileX + startX, tileY + startY, useTileX, useTileY);
        } else if (dx != 0 || dy != 0) {
            Graphics bg = bufferGraphics;
            int startX = 0;
            int startY = 0;
            int exposedCol = -1;
            int exposedRow = -1;
            // Scrolling left exposes column 0 of the view, and scrolling right column 9.
            if (tileX < cachedTileX) {
                startX = SIZE_TILE;
                exposedCol = 0;
            } else if (tileX > cachedTileX) {
                startX = -SIZE_TILE;
                exposedCol = 9;
            }
            // Scrolling up exposes row 0, and scrolling down row 10.
            if (tileY < cachedTileY) {
                startY = SIZE_TILE;
                exposedRow = 0;
            } else if (tileY > cachedTileY) {
                startY = -SIZE_TILE;
                exposedRow = 10;
            }
            // The exposed column is drawn cell by cell down the ring.
            if (exposedCol != -1) {
                int useTileX = (tileX + exposedCol) % mapWidth;
                int alignedScrollX = scrollX - offsetX + exposedCol * SIZE_TILE;
                int alignedScrollY = scrollY - offsetY;
                int bufOffsetX = alignedScrollX % bufferImages[0].getWidth();
                int bufOffsetY = alignedScrollY % bufferImages[0].getHeight();
                int index = useTileX + tileY * mapWidth;
                int tilesToCopy = 11;
                int toPaint = 0;
                // Past the map's last row, the column index wraps to the top row.
                if (tileY + tilesToCopy > mapHeight) {
                    tilesToCopy = mapHeight - tileY;
                    toPaint = (tileY + 11) - mapHeight;
                }
                // All 11 cells are drawn, wrapping in the buffer at its bottom edge.
                for (int i = 0; i < 11; i++) {
                    if (!clampScrollY) {
                        index %= tiles.length;
                    }
                    int tile = tiles[index];
                    bg.setClip(bufOffsetX, bufOffsetY, SIZE_TILE, SIZE_TILE);
                    if (tile == 100 || tile == 101 || tile == 102) {
                        bg.drawImage(playerImage, bufOffsetX - 324 - (tile - 100 + 1) * SIZE_TILE, bufOffsetY, Graphics.LEFT | Graphics.TOP);
                    } else {
                        int offset = tile * SIZE_TILE;
                        int srcX = bufOffsetX - offset % tileImage.getWidth();
                        int srcY = bufOffsetY - offset / tileImage.getWidth() * SIZE_TILE;
                        bg.drawImage(tileImage, srcX, srcY, Graphics.LEFT | Graphics.TOP);
                    }
                    index += mapWidth;
                    bufOffsetY += SIZE_TILE;
                    // The slot wraps to 0 at the buffer's bottom edge.
                    if (bufOffsetY >= bufferImages[0].getHeight()) {
                        bufOffsetY = 0;
                    }
                    // After the last map row the index goes back to row 0 of the same column.
                    if (i == tilesToCopy - 1) {
                        index %= mapWidth;
                    }
                }
            }
            // The exposed row is drawn cell by cell across the ring.
            if (exposedRow != -1) {
                int useTileY = (tileY + exposedRow) % mapHeight;
                int alignedScrollX = scrollX - offsetX;
                int alignedScrollY = scrollY - offsetY + exposedRow * SIZE_TILE;
                int bufOffsetX = alignedScrollX % bufferImages[0].getWidth();
                int bufOffsetY = alignedScrollY % bufferImages[0].getHeight();
                int index = tileX + useTileY * mapWidth;
                int tilesToCopy = 10;
                int toPaint = 0;
                // Past the map's right edge, the row index goes back one row's worth to wrap.
                if (tileX + tilesToCopy > mapWidth) {
                    tilesToCopy = mapWidth - tileX;
                    toPaint = (tileX + 10) - mapWidth;
                }
                for (int i = 0; i < 10; i++) {
                    if (!clampScrollX) {
                        index %= tiles.length;
                    }
                    int tile = tiles[index];
                    if (tile == 100 || tile == 101 || tile == 102) {
                        bg.setClip(bufOffsetX, bufOffsetY, SIZE_TILE, SIZE_TILE);
                        bg.drawImage(playerImage, bufOffsetX - 324 - (tile - 100 + 1) * SIZE_TILE, bufOffsetY, Graphics.LEFT | Graphics.TOP);
                    } else {
                        int offset = tile * SIZE_TILE;
                        bg.setClip(bufOffsetX, bufOffsetY, SIZE_TILE, SIZE_TILE);
                        int srcX = bufOffsetX - offset % tileImage.getWidth();
                        int srcY = bufOffsetY - offset / tileImage.getWidth() * SIZE_TILE;
                        bg.drawImage(tileImage, srcX, srcY, Graphics.LEFT | Graphics.TOP);
                    }
                    index++;
                    bufOffsetX += SIZE_TILE;
                    if (bufOffsetX >= bufferImages[0].getWidth()) {
                        bufOffsetX = 0;
                    }
                    // After the last map column the index steps back to the start of the same row.
                    if (i == tilesToCopy - 1) {
                        index -= mapWidth;
                    }
                }
            }
        }
        // The cache now matches this view, so the next small move draws only what is new.
        cachedTileX = tileX;
        cachedTileY = tileY;
        int alignedScrollX = scrollX - offsetX;
        int alignedScrollY = scrollY - offsetY;
        int bufOffsetX = alignedScrollX % bufferImages[0].getWidth();
        int bufOffsetY = alignedScrollY % bufferImages[0].getHeight();
        // The buffer is drawn four times, shifted by its width and height. The slots that wrapped
        // past the ring's right or bottom edge then appear after the others.
        g.drawImage(bufferImages[0], x - offsetX - bufOffsetX, y - offsetY - bufOffsetY, Graphics.LEFT | Graphics.TOP);
        g.drawImage(bufferImages[0], x - offsetX - bufOffsetX, y - offsetY - bufOffsetY + bufferImages[0].getHeight(), Graphics.LEFT | Graphics.TOP);
        g.drawImage(bufferImages[0], x - offsetX - bufOffsetX + bufferImages[0].getWidth(), y - offsetY - bufOffsetY, Graphics.LEFT | Graphics.TOP);
        g.drawImage(bufferImages[0], x - offsetX - bufOffsetX + bufferImages[0].getWidth(), y - offsetY - bufOffsetY + bufferImages[0].getHeight(), Graphics.LEFT | Graphics.TOP);
    }

    private void drawTiles(Graphics g, int x, int y, int tileX, int tileY, int tileCols, int tileRows) {
        // Draws a block of tiles into the buffer from the given map tile.
        int useWidth = tileCols;
        int useHeight = tileRows;
        // A block running past the map's right or bottom edge loses one column or row. For a 10x11
        // block starting at column mapWidth - 9, useWidth becomes 9.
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
                    g.setClip(bufOffsetX, bufOffsetY, SIZE_TILE, SIZE_TILE);
                    g.drawImage(playerImage, bufOffsetX - 324 - (tile - 100 + 1) * SIZE_TILE, bufOffsetY, Graphics.LEFT | Graphics.TOP);
                } else {
                    int offset = tile * SIZE_TILE;
                    g.setClip(bufOffsetX, bufOffsetY, SIZE_TILE, SIZE_TILE);
                    int srcX = bufOffsetX - offset % tileImage.getWidth();
                    int srcY = bufOffsetY - offset / tileImage.getWidth() * SIZE_TILE;
                    g.drawImage(tileImage, srcX, srcY, Graphics.LEFT | Graphics.TOP);
                }
                bufOffsetX += SIZE_TILE;
                localIndex++;
            }
            bufOffsetY += SIZE_TILE;
            index += mapWidth;
        }
    }

    /**
     * A finished game is not marked resumable again when the screen is hidden.
     */
    private boolean isLocked() {
        return returnToTitle;
    }

    public void hideNotify() {
        // Hiding the screen suspends only during play and before the game is over.
        if (state == ST_PLAYING && !isLocked()) {
            resumable = true;
            super.suspend();
            super.hideNotify();
        }
    }

    public void showNotify() {
        // The count wraps at 12000.
        showNotifyCount++;
        if (showNotifyCount >= 12000) {
            showNotifyCount = 0;
        }
    }
}
