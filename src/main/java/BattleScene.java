import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public class BattleScene extends GameScreen {
    private boolean hasSavedGame = false;
    private boolean saveLoaded = false;
    private int savedLevel = 0;
    private int soundSetting = 1;
    private List levelList = null;
    private Command backCommand;
    private Command selectCommand;
    private int levelTimer;
    private int menuIndex;
    private int snowCount;
    private int screenState;
    private int targetScreen;
    private int pendingAction;
    private boolean screenReady = false;
    private int currentMode;
    private int requestedMode;
    private int modeDelay;
    private int fadeTimer;
    private int bonusCount;
    private int coinCount;
    private int killCount;
    private Image tilesImage = null;
    private Image playerImage = null;
    private Image playerSlideImage = null;
    private Image arrowsImage = null;
    private Image monkeyImage = null;
    private Image giantJetiImage = null;
    private Image owlImage = null;
    private Image penguinImage = null;
    private Image jetiImage = null;
    private Image iceBeetleImage = null;
    private Image numbersImage = null;
    private int scrollOffset = 0;
    private int animFrame = 0;
    private boolean levelComplete;
    private int mapWidth;
    private int mapHeight;
    private int cameraX;
    private int cameraY;
    private int lastCameraX;
    private int lastCameraY;
    private int playerScreenX;
    private int playerScreenY;
    private int spawnOffsetX;
    private int spawnOffsetY;
    private int playerWidth;
    private int playerHeight;
    private int playerX;
    private int playerY;
    private int playerVelX;
    private int playerVelY;
    private int jumpTimer;
    private int velocityX;
    private int landingTimer;
    private int velocityY;
    private int playerState;
    private int stateTimer;
    private int playerFrame;
    private int frameDelay;
    private boolean facingLeft;
    private int direction;
    private int slideTimer;
    private int hurtTimer;
    private int invincibleTimer;
    private int lives;
    private int pushTimer;
    private int climbTimer;
    private int holdTimer;
    private int keysCollected;
    private int lineColor;
    private int bonusScore;
    private int fillColor;
    private boolean shaking;
    private int shakeX;
    private int shakeY;
    private boolean onPlatform;
    private int platformIndex;
    private int platformDx;
    private int platformDy;
    private boolean onIce;
    private int comboTimer;
    private int comboCount;
    private boolean isFirstLevel;
    private int pauseTimer = 0;
    private int[] particleX;
    private int[] particleY;
    private int[] particleVelX;
    private int[] particleVelY;
    private int[] particleLife;
    private int[] floatTextX = new int[5];
    private int[] floatTextY = new int[5];
    private int[] floatTextValue = new int[5];
    private int[] floatTextTimer = new int[5];
    private int floatTextIndex = 0;
    private int checkpointX;
    private int checkpointY;
    private int grabbedEnemy;
    private int scrollSpeed;
    private int shakeTimer;
    private int lastTileX;
    private int lastTileY;
    private static Random rng;
    private int frameCount;
    private boolean paused;
    private Font smallFont;
    private int[] textLineStarts = new int[100];
    private int textScroll;
    private int textLineCount;
    private int textWidth;
    private int textHeight;
    private int textIndex = 0;
    private String[] textLines = new String[100];
    private int textX;
    private int textY;
    private int menuCursor;
    private boolean showingText = false;
    private Font largeFont;
    private int[] sineTable;
    private int cloudOffset = 0;
    private int bgOffset = 0;
    private int bgFrame = 0;
    private int[] cloudX = new int[3];
    private int[] cloudY = new int[3];
    private int[] cloudSpeed = {0, 0, 0};
    private int messageTimer = 0;
    private boolean[] keyHeld;
    private boolean[] keyPressed;
    private boolean vibrationOn;
    private int vibrationTimer;
    private GameMidlet midlet;
    private boolean soundOn = false;
    private int soundId = 0;
    private boolean musicPlaying = false;
    private boolean continueEnabled;
    private int currentLevel = 0;
    private int selectedLevel;
    private int menuOffset = 0;
    private int menuScroll = 0;
    private boolean[] effectActive;
    private int[] effectX;
    private int[] effectY;
    private int[] effectFrame;
    private int[] effectType;
    private int[] itemX;
    private int[] itemY;
    private int[] itemType;
    private int[] itemState;
    private int[] itemFrame;
    private int[] itemTimer;
    private int[] spawnX;
    private int[] spawnY;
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
    private int[] gateHeight;
    private boolean[] gateOpen;
    private boolean[] gateMoving;
    private int[] gateTimer;
    private int[][] pathXs;
    private int[][] pathYs;
    private int pathCount;
    private int[] pathLength;
    private int[] pathIndex;
    private int[] blockTileX;
    private int[] blockTileY;
    private int[] blockWidth;
    private int[][] blockTiles;
    private boolean[] blockTriggered;
    private int[] blockHeight;
    private boolean[] blockHidden;
    private int[] blockTrigger;
    private boolean blocksChanged;
    private int[] crumbleTileX;
    private int[] crumbleTileY;
    private int[] crumbleWidth;
    private int[] crumbleHeight;
    private int[][] crumbleTimers;
    private int[][] crumbleTiles;
    private int[] liftX;
    private int[] liftY;
    private int[] liftMinY;
    private int[] liftMaxY;
    private int[] liftSpeed;
    private int[] springX;
    private int[] springY;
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
    private int giantJetiCount;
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
    private int owlCount;
    private int[] owlState;
    private int[][] owlPathX;
    private int[][] owlPathY;
    private int[] owlX;
    private int[] owlY;
    private int[] owlPathIndex;
    private int[] owlStartX;
    private int[] owlStartY;
    private int[] owlRangeX;
    private int[] owlRangeY;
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
    private int[] jetiLeft;
    private int[] jetiX;
    private int[] jetiRight;
    private int[] jetiY;
    private int[] jetiDir;
    private int[] jetiFrame;
    private int[] jetiState;
    private int[] jetiTimer;
    private int[] jetiVelY;
    private int[] jetiAnim;
    private int[] jetiHitTimer;
    private int[] penguinX;
    private int[] penguinY;
    private int[] penguinMinX;
    private int[] penguinMaxX;
    private int[] penguinDir;
    private int[] penguinState;
    private int[][] penguinPathX;
    private int[][] penguinPathY;
    private int[] penguinFrame;
    private int slideCount;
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
    private int iceSlopeCount;
    private int[] iceSlopeStart;
    private int[] iceSlopeType;
    private int[] iceSlopePoints;
    private int[][] iceSlopeX;
    private int[][] iceSlopeY;
    private int[] decorX;
    private int[] decorY;
    private int[] decorType;
    private int decorCount;
    private static final int MAX_POPUPS = 10;
    private int popupIndex;
    private int[] popupX;
    private int[] popupY;
    private int[] popupValue;
    private int[] popupTimer;
    private int worldCount = 6;
    private int[] worldStartLevel = {0, 3, 6, 9, 11, 14};
    private int[] levelScores;
    private int[] levelTimes;
    private int[] levelStars;
    private static final int MAX_OBJECTS = 66;
    int itemCount;
    int spawnCount;
    int exitCount;
    int spikeCount;
    int leverCount;
    int crumbleCount;
    int liftCount;
    int blockCount;
    int slideZoneCount;
    int springCount;
    int iceBlockCount;
    int penguinCount;
    int jetiCount;
    int iceBeetleCount;
    private static final int MAX_SNOW = 36;
    int monkeyCount;
    int crumbleDelay;
    int fallingCount;
    private int loadStep = 0;
    private Image[] backgroundImages;
    private int bufferWidth;
    private int bufferHeight;
    private Graphics bufferGraphics;
    private byte[] levelData;
    // Per-tile attribute: 1 marks tiles on which snowflakes are drawn
    private static final int[] TILE_FLAGS = {3, 3, 3, 3, 2, 2, 2, 2, 3, 3, 3, 3, 3, 3, 1, 3, 1, 1, 1, 3, 3, 1, 1, 1, 3, 3, 1, 1,
            1, 1, 1, 3, 1, 1, 1, 1, 3, 3, 3, 1, 1, 1, 1, 1, 1, 1, 1, 1, 3, 1, 1, 1, 1, 1, 1, 1, 3, 3, 3, 3, 3, 1, 1, 1,
            1, 1, 1, 1, 1, 1, 1, 1};
    private int menuTimer = 0;
    private boolean firstFrame = true;
    private boolean needsRepaint = true;
    private int blinkTimer = 0;

    public void init(Object o) throws Exception {
        super.init(o);
        midlet = (GameMidlet) o;
        screenState = 0;
        rng = new Random(System.currentTimeMillis());
        keyHeld = new boolean[9];
        keyPressed = new boolean[9];
        backCommand = new Command(Strings.getString(5), 2, 2);
        selectCommand = new Command(Strings.getString(19), 4, 1);
        // Sine table in 8.8 fixed point, built by incremental rotation
        int amplitude = 32768;
        int shift = 15;
        int steps = 360;
        sineTable = new int[steps];
        int sine = 0;
        int cosine = amplitude;
        // Angle step per entry is 2*pi*amplitude/360 in the same 15-bit scale:
        // 2*32768*31415/360/10000 = 571, about one degree.
        int step = 2 * amplitude * 31415 / steps / 10000;
        for (int angle = 0; angle < 360; angle++) {
            // Shifting the 15-bit value right by 7 leaves 8 fractional bits, so entries span about
            // -256..256.
            sineTable[angle] = sine >> 7;
            // Cosine is updated first and the new value feeds the sine update; this ordering keeps
            // the rotation from spiralling outward over 360 steps.
            cosine -= sine * step >> shift;
            sine += cosine * step >> shift;
        }
        popupX = new int[10];
        popupY = new int[10];
        popupValue = new int[10];
        popupTimer = new int[10];
        effectActive = new boolean[5];
        effectX = new int[5];
        effectY = new int[5];
        effectFrame = new int[5];
        effectType = new int[5];
        particleX = new int[8];
        particleY = new int[8];
        particleVelX = new int[8];
        particleVelY = new int[8];
        particleLife = new int[8];
        try {
            loadSave("save");
        } catch (Exception e) {}
        // A save only offers Continue when its level lies in 1..worldStartLevel[5]; level 0 or a
        // larger value is treated as no save. Any exception while loading is swallowed, leaving
        // saveLoaded as it was.
        if (saveLoaded && savedLevel > 0 && savedLevel <= worldStartLevel[5]) {
            continueEnabled = true;
            hasSavedGame = true;
        } else {
            continueEnabled = false;
            hasSavedGame = false;
        }
        loadImage(4);
    }

    public int sin(int angle) {
        // Adding 720 keeps the dividend non-negative for angles down to -720, since Java's % keeps
        // the sign of the dividend; anything below -720 would give a negative index.
        int index = (angle + 720) % 360;
        return sineTable[index];
    }

    public int cos(int angle) {
        // Cosine is the sine shifted back by 90 degrees; the same 720 bias keeps the index
        // non-negative for angles down to -630.
        int index = (angle + 720 - 90) % 360;
        return sineTable[index];
    }

    public void pressKey(int key) {
        keyHeld[key] = true;
        keyPressed[key] = true;
    }

    public synchronized void keyDown(int keyCode, int gameAction) {
        // Each key matches either a numeric keypad code or a game action; both paths set the same
        // slot, so a key satisfying both is only recorded once.
        if (keyCode == 50 || gameAction == 1) {
            menuCursor--;
            pressKey(0);
        }
        if (keyCode == 56 || gameAction == 6) {
            menuCursor++;
            pressKey(2);
        }
        if (keyCode == 52 || gameAction == 2) {
            pressKey(3);
        }
        if (keyCode == 54 || gameAction == 5) {
            pressKey(1);
        }
        if (keyCode == 49) {
            pressKey(6);
        }
        if (keyCode == 51) {
            pressKey(5);
        }
        if (keyCode == 55) {
            pressKey(8);
        }
        if (keyCode == 57) {
            pressKey(7);
        }
        if (keyCode == 53 || gameAction == 8) {
            // The fire key also advances menuCursor, the same as down.
            menuCursor++;
            pressKey(4);
        }
    }

    public synchronized void keyUp(int keyCode, int gameAction) {
        // keyUp clears only keyHeld; keyPressed stays set until consumed elsewhere.
        if (keyCode == 56 || gameAction == 6) {
            keyHeld[2] = false;
        }
        if (keyCode == 50 || gameAction == 1) {
            keyHeld[0] = false;
        }
        if (keyCode == 52 || gameAction == 2) {
            keyHeld[3] = false;
        }
        if (keyCode == 54 || gameAction == 5) {
            keyHeld[1] = false;
        }
        if (keyCode == 49) {
            keyHeld[6] = false;
        }
        if (keyCode == 51) {
            keyHeld[5] = false;
        }
        if (keyCode == 55) {
            keyHeld[8] = false;
        }
        if (keyCode == 57) {
            keyHeld[7] = false;
        }
        if (keyCode == 53 || gameAction == 8) {
            keyHeld[4] = false;
        }
    }

    public int random(int bound) {
        if (bound <= 0) {
            return 0;
        }
        // The remainder keeps the sign of nextInt(), so the result lies in -(bound-1)..bound-1,
        // not 0..bound-1.
        return rng.nextInt() % bound;
    }

    public int randomPositive(int bound) {
        if (bound <= 0) {
            return 0;
        }
        int value;
        // Redraws until the remainder is non-negative, giving 0..bound-1; roughly half the draws
        // are rejected.
        for (value = -1; value < 0; value = rng.nextInt() % bound) {}
        return value;
    }

    public void setPlayerState(int playerState) {
        if (playerState != this.playerState) {
            this.playerState = playerState;
            // States 5, 7 and 10 clear every held and pressed key except index 4, so movement
            // input does not carry into those states; key 8 is never cleared here. Re-setting the
            // current state does nothing.
            if (this.playerState == 5 || this.playerState == 7 || this.playerState == 10) {
                for (int i = 0; i < 8; i++) {
                    if (i != 4) {
                        keyPressed[i] = false;
                        keyHeld[i] = false;
                    }
                }
                return;
            }
        }
    }

    public void releaseScreen(int screen) {
        switch (screen) {
            case 2:
                releaseGameImages();
                clearLevel();
                break;
            case 3:
                releaseMenuImages();
                clearMenu();
                break;
            default:
                break;
        }
    }

    private void readLevel(int level) {
        clearLevel();
        loadLevelData(new DataInputStream(getClass().getResourceAsStream("/level.bin")), level);
        setupLevel();
    }

    public void loadImage(int id) {
        try {
            switch (id) {
                case 0:
                    // Enemy images are loaded only when the level contains that enemy, and only
                    // once; load failures are swallowed and leave the image null.
                    if (giantJetiImage == null && giantJetiCount > 0) {
                        giantJetiImage = Image.createImage("/enemygiantjeti.png");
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
                    if (numbersImage == null) {
                        numbersImage = Image.createImage("/numbers.png");
                    }
                    break;
                case 6:
                    if (playerImage == null) {
                        playerImage = Image.createImage("/player.png");
                    }
                    break;
                case 7:
                    if (playerSlideImage == null && (slideZoneCount > 0 || iceSlopeCount > 0 || owlCount > 0 || slideCount > 0)) {
                        playerSlideImage = Image.createImage("/player_slide.png");
                    }
                    break;
                case 8:
                    if (tilesImage == null) {
                        tilesImage = Image.createImage("/tiles.png");
                    }
                    break;
                case 9:
                    if (iceBeetleImage == null && iceBeetleCount > 0) {
                        iceBeetleImage = Image.createImage("/enemyicebeetle.png");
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

    public void showScreen(int targetScreen) {
        // The old state is captured before being overwritten so its resources can be released
        // after the switch to state 1.
        int screenState = this.screenState;
        this.screenState = 1;
        screenReady = false;
        showingText = false;
        pendingAction = 0;
        this.targetScreen = targetScreen;
        // State 0 is the initial state before any screen was shown, so nothing is released.
        if (screenState != 0) {
            releaseScreen(screenState);
        }
    }

    public void loadLevel(int level) {
        spawnOffsetX = 0;
        spawnOffsetY = 0;
        readLevel(level);
    }

    public void resetPlayer() {
        direction = 1;
        playerFrame = 0;
        frameDelay = 0;
        comboTimer = 0;
        showingText = false;
        keysCollected = 0;
        for (int i = 0; i < 5; i++) {
            floatTextValue[i] = -1;
        }
        onPlatform = false;
        platformDx = 0;
        platformDy = 0;
        // Positions are kept in fixed point with 7 fractional bits
        setPlayerX(spawnX[0] << 7);
        // 20 - 31 lifts the spawn by 11 pixels, and the shift is applied to the whole sum because
        // + and - bind tighter than <<.
        setPlayerY(spawnY[0] + 20 - 31 << 7);
        updateCamera();
        // Matching the last camera to the new one makes the first snow update see zero scroll
        // instead of a jump.
        lastCameraX = cameraX;
        lastCameraY = cameraY;
        jumpTimer = 0;
        velocityY = 0;
        velocityX = 0;
        checkpointX = -1;
        checkpointY = -1;
        holdTimer = 0;
        lastTileX = -1;
        lastTileY = -1;
        pushTimer = 0;
        climbTimer = 0;
        // Lives are topped up to 3 but never lowered, so a higher count survives a reset.
        if (lives < 3) {
            lives = 3;
        }
        resetInput();
        resetPopups();
        setPlayerState(1);
    }

    public void requestMode(int requestedMode, int modeDelay) {
        // A request is ignored while another is still counting down or if it names the current
        // mode.
        if (this.modeDelay == 0 && requestedMode != currentMode) {
            if (requestedMode == 1) {
                selectedLevel = currentLevel;
            }
            this.modeDelay = modeDelay;
            this.requestedMode = requestedMode;
        }
    }

    public void loadPhase(int phase, int step) {
        if (phase == 3) {
            if (pendingAction == 1) {
                applyPendingAction();
            }
        } else if (phase == 2) {
            // Loading is spread over three steps; step 1 must run first because the level counts
            // it reads decide which enemy images steps 2 and 3 load.
            switch (step) {
                case 1:
                    isFirstLevel = selectedLevel == 0;
                    loadImage(8);
                    currentLevel = selectedLevel;
                    loadLevel(currentLevel);
                    fadeTimer = 0;
                    modeDelay = 0;
                    currentMode = 0;
                    if (snowEnabled) {
                        initSnow();
                    }
                    levelTimer = 0;
                    loadImage(0);
                    popupIndex = 0;
                    loadImage(6);
                    loadImage(7);
                    bonusCount = 0;
                    coinCount = 0;
                    killCount = 0;
                    break;
                case 2:
                    loadImage(2);
                    loadImage(10);
                    grabbedEnemy = -1;
                    initPenguins();
                    initJetis();
                    initLifts();
                    initCrumbles();
                    break;
                case 3:
                    loadImage(5);
                    loadImage(1);
                    loadImage(3);
                    loadImage(9);
                    // Ice slopes must be offset before resetPlayer so the player's first collision
                    // checks use the shifted points.
                    offsetIceSlopes();
                    resetPlayer();
                    initBlocks();
                    initOwls();
                    initMonkeys();
                    break;
                default:
                    break;
            }
        }
    }

    public void initOwls() {
        for (int i = 0; i < owlCount; i++) {
            owlPathX[i] = new int[13];
            owlPathY[i] = new int[13];
            // 37 and 25 are subtracted from the raw range before building the path.
            int rangeX = owlRangeX[i] - 37;
            int rangeY = owlRangeY[i] - 25;
            int halfSteps = 7;
            // Outward arc along a parabola, then the same points in reverse
            for (int step = 0; step < halfSteps; step++) {
                // With 7 half-steps, offset runs 3,2,1,0,1,2,3, so y rises from start to
                // start+rangeY at the middle step and back; e.g. offset 3 gives rangeY -
                // 9*rangeY/3/3 = 0.
                int offset = absValue(step - halfSteps / 2);
                owlPathY[i][step] = owlStartY[i] + rangeY - offset * offset * rangeY / (halfSteps / 2) / (halfSteps / 2);
                // x runs linearly from start to start+rangeX across the 7 points.
                owlPathX[i][step] = owlStartX[i] + step * rangeX / (halfSteps - 1);
            }
            // Points 7..12 mirror points 6..1, so the 13-point path returns to its start without
            // repeating the turning point.
            for (int step = halfSteps; step < 13; step++) {
                owlPathY[i][step] = owlPathY[i][halfSteps - 1 - (step - halfSteps)];
                owlPathX[i][step] = owlPathX[i][halfSteps - 1 - (step - halfSteps)];
            }
            owlX[i] = owlPathX[i][0];
            owlY[i] = owlPathY[i][0];
            owlPathIndex[i] = 0;
        }
    }

    public void initSnow() {
        snowX = null;
        snowY = null;
        snowFixedX = null;
        snowFixedY = null;
        snowPhase = null;
        snowFixedX = new int[36];
        snowFixedY = new int[36];
        snowX = new int[36];
        snowY = new int[36];
        snowPhase = new int[36];
        // Levels 9 and 10 get the full 36 flakes, others 18; arrays are always sized 36 so
        // snowCount never overruns them.
        if (currentLevel != 9 && currentLevel != 10) {
            snowCount = 18;
        } else {
            snowCount = 36;
        }
        for (int i = 0; i < snowCount; i++) {
            snowX[i] = randomPositive(176);
            snowY[i] = randomPositive(182);
            snowFixedX[i] = snowX[i] << 7;
            snowFixedY[i] = snowY[i] << 7;
            snowPhase[i] = randomPositive(160);
        }
    }

    public void drawSnow(Graphics graphics) {
        if (snowEnabled) {
            // The clip confines flakes to the 176x182 play area used for their coordinates.
            graphics.setClip(0, 0, 176, 182);
            for (int i = 0; i < snowCount; i++) {
                int x = snowX[i];
                int y = snowY[i];
                // Flakes are only drawn over tiles whose flag is 1, so they are hidden behind
                // other tiles.
                if (TILE_FLAGS[tileAtPixel(cameraX + x, cameraY + y)] == 1) {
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
            int scrollX = lastCameraX - cameraX << 7;
            int scrollY = lastCameraY - cameraY << 7;
            int speed = 100;
            int baseAngle = -30;
            if (currentLevel == 9 || currentLevel == 10) {
                speed = 170;
                baseAngle = -60;
            }
            for (int i = 0; i < snowCount; i++) {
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
                // Drift is speed*sin/1200 scaled by 20 on the 8.8 sine table, in 7-bit fixed
                // point; the camera movement since the last frame is added so flakes stay fixed on
                // screen rather than in the world.
                snowFixedX[i] += 20 * speed * sin(sway + baseAngle) / 1200 + scrollX;
                snowFixedY[i] += -20 * speed * cos(sway + baseAngle) / 1200 + scrollY;
                snowX[i] = snowFixedX[i] >> 7;
                snowY[i] = snowFixedY[i] >> 7;
                // The check uses > rather than >=, so a flake exactly on 176 or 182 stays in for
                // one more frame.
                if (snowX[i] < 0 || snowY[i] < 0 || snowX[i] > 176 || snowY[i] > 182) {
                    // A product of two uniform draws divided by the range biases the respawn: x
                    // clusters toward the right edge (176) and y toward the top (0).
                    snowX[i] = 176 - randomPositive(176) * randomPositive(176) / 176;
                    snowY[i] = randomPositive(182) * randomPositive(182) / 182;
                    snowFixedX[i] = snowX[i] << 7;
                    snowFixedY[i] = snowY[i] << 7;
                    snowPhase[i] = randomPositive(80);
                }
            }
            // lastCameraX/Y must be updated here after use; updateSnow relies on them holding the
            // previous frame's camera.
            lastCameraX = cameraX;
            lastCameraY = cameraY;
            return;
        }
    }

    public void initBlocks() {
        for (int i = 0; i < blockCount; i++) {
            int index = 0;
            // Original tiles are captured before refreshBlock may overwrite them with the hidden
            // tile 102.
            blockTiles[i] = new int[blockWidth[i] * blockHeight[i]];
            for (int y = blockTileY[i]; y < blockTileY[i] + blockHeight[i]; y++) {
                for (int x = blockTileX[i]; x < blockTileX[i] + blockWidth[i]; x++) {
                    blockTiles[i][index] = getTile(x, y);
                    index++;
                }
            }
            refreshBlock(i);
        }
    }

    public void refreshBlock(int block) {
        boolean hidden = blockHidden[block];
        int index = 0;
        for (int y = 0; y < blockHeight[block]; y++) {
            for (int x = 0; x < blockWidth[block]; x++) {
                if (hidden) {
                    setTile(blockTileX[block] + x, blockTileY[block] + y, 102);
                } else {
                    setTile(blockTileX[block] + x, blockTileY[block] + y, blockTiles[block][index]);
                    // index only advances on the visible branch; when hidden, every cell gets 102
                    // and the stored tiles are untouched.
                    index++;
                }
            }
        }
    }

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
            // Only the top row of each crumble area is reset to tile 100 and given a timer, so
            // crumbleTimers must hold at least crumbleWidth entries per area.
            for (int x = 0; x < crumbleWidth[i]; x++) {
                crumbleTimers[i][x] = crumbleDelay;
                setTile(crumbleTileX[i] + x, crumbleTileY[i], 100);
            }
        }
    }

    public void updateCrumble(int crumble) {
        for (int x = 0; x < crumbleWidth[crumble]; x++) {
            // A timer equal to crumbleDelay means untouched; only started tiles count down by 70
            // per update.
            if (crumbleTimers[crumble][x] < crumbleDelay) {
                tileAtPixel((crumbleTileX[crumble] + x) * 20, crumbleTileY[crumble] * 20);
                int blankTile = 100;
                crumbleTimers[crumble][x] -= 70;
                // Below -2500 the tile resets to its full delay and its area is redrawn,
                // restarting the cycle.
                if (crumbleTimers[crumble][x] < -2500) {
                    int pixelX = (crumbleTileX[crumble] + x) * 20;
                    int pixelY = crumbleTileY[crumble] * 20;
                    crumbleTimers[crumble][x] = crumbleDelay;
                    redrawArea(pixelX, pixelY, 20, 20);
                }
                int tile;
                // Only the top row of the stored tiles is used, so index x addresses row 0.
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

    public void offsetIceSlopes() {
        for (int i = 0; i < iceSlopeCount; i++) {
            for (int point = 0; point < iceSlopePoints[i]; point++) {
                // The offset must be applied exactly once per level load; a second call would
                // shift slopes again.
                iceSlopeY[i][point] += 12;
                iceSlopeX[i][point] += 10;
            }
            // iceSlopeStart holds an x,y pair per slope, so it needs 2*iceSlopeCount entries.
            iceSlopeStart[i << 1] = iceSlopeX[i][0];
            iceSlopeStart[(i << 1) + 1] = iceSlopeY[i][0];
        }
    }

    public int[] boundingBox(int[] xs, int[] ys, int width, int height) {
        int[] box = new int[4];
        int length = xs.length;
        // Starting bounds of ±10000 assume coordinates lie inside that range; an empty array
        // returns a box with a negative-size extent.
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
        int right = maxX + width;
        int bottom = maxY + height;
        box[0] = minX;
        box[1] = minY;
        // Width and height include one object's size beyond the furthest point.
        box[2] = right - minX;
        box[3] = bottom - minY;
        return box;
    }

    public void initJetis() {
        for (int i = 0; i < jetiCount; i++) {
            // Patrol bounds widen by one on each side's value and y moves up 25; this runs once
            // per level load and would accumulate if called twice.
            jetiLeft[i]++;
            jetiRight[i]++;
            jetiY[i] -= 25;
            jetiAnim[i] = 0;
            jetiHitTimer[i] = 0;
            jetiVelY[i] = 0;
        }
    }
}
