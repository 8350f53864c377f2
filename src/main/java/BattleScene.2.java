import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public class BattleScene extends GameScreen {

    // ─── Game state ──────────────────────────────────────────────────
    private static final int ST_TRANSITION = 1;
    private static final int ST_PLAYING = 2;
    private static final int ST_LEVEL_SELECT = 3;

    // ─── Target / projectile types ───────────────────────────────────
    private static final int FIRE_RAPID = 3;
    private static final int FIRE_BUFF_BOMB = 10;
    private static final int FIRE_DODGE = 14;

    // ─── Hero action states ──────────────────────────────────────────
    private static final int A_FIRE = 6;
    private static final int A_HURT = 12;

    // ─── Level outcome ───────────────────────────────────────────────
    private static final int WIN = 2;
    private static final int LOSE = 3;
    private static final int RESULT = 1;

    // ─── Cell type constants ─────────────────────────────────────────
    private static final int CELL_EMPTY = 2;

    private boolean pendingSave = false;
    private int savedLevel = 0;
    private int maxLevel = 1;
    private int levelTime;
    private int totalScore;
    private int state;
    private int nextState;
    private int stateTimer;
    private boolean transitionActive = false;
    private int shownOutcome;
    private int outcome;
    private int resultTimer;
    private int idleTicks;
    private Image cachedImage = null;
    private boolean repaintAll;
    private int mapWidth;
    private int mapHeight;
    private int cameraX;
    private int cameraY;
    private int cameraGoalX;
    private int cameraGoalY;
    private int cameraOffsetX;
    private int cameraOffsetY;
    private int cameraVelY;
    private int cameraVelX;
    private int targetX;
    private int targetY;
    private int targetPixelX;
    private int targetPixelY;
    private int heroVelY;
    private int heroVelX;
    private int action;
    private int facing;
    private int climbIndex;
    private int climbPosition;
    private int lives;
    private int clearedCount;
    private int specialShots;
    private int bestDistance;
    private int targetIndex;
    private int targetType;
    private boolean targetFar;
    private int aimX;
    private int aimY;
    private int projectileSlot = 0;
    private int[] projectileX;
    private int[] projectileY;
    private int[] projectileTypes;
    private int[] projectileVelX;
    private int[] projectileVelY;
    private int auxCounter;
    private boolean paused = false;
    private int animTicks = 0;
    private int frame = 0;
    private boolean[] keyStates;
    private boolean[] buttonPressed;// [0]=up, [1]=right, [2]=down, [3]=left, [4]=fire
    private boolean diagonalInput;
    private int accum;
    private boolean dirty = false;
    private int finalScore = 0;
    private boolean gameOver = false;
    private boolean continueFlag;
    private int levelIndex = 0;
    private int currentLevel;
    private int[] climbLengths;
    private int[] tileValues;
    private boolean[] blockActive;// is block currently active/hittable
    private int[] objectValues;
    private int[] blockerIds;
    private boolean[] gateOpen;// valve open/active state
    private int[] gateSwitchId;
    private int[] cellTypes;
    private int[] cellIds;
    private int[] box2;
    private int[] buffX;
    private int[] buffY;
    private int[] pathLen;
    private int[][] pathX2;
    private int[][] pathY2;
    private int[] targetStates;
    private int[] frameX;
    private int[] flipFlags;
    private int[] polyLen;
    private int[][] pathA;
    private int[][] pathB;
    private int worldCount = 6;
    private int[] worldStartLevels = {0, 3, 6, 9, 11, 14};
    int blockerCount;
    int gateCount;
    int buffCount;
    int beetleCount;

    public void updateFrames() {
        // Each buff path is moved down by a net 1 pixel. Its first point becomes the buff
        // position, and its box is stored as four ints per buff at i*4.
        for (int i = 0; i < buffCount; i++) {
            for (int j = 0; j < pathLen[i]; j++) {
                pathY2[i][j] -= 25;
                pathY2[i][j] += 26;
            }
            buffX[i] = pathX2[i][0];
            buffY[i] = pathY2[i][0];
            int[] minMax = computeBounds(pathX2[i], pathY2[i], 20, 25);
            box2[i << 2] = minMax[0];
            box2[(i << 2) + 1] = minMax[1];
            box2[(i << 2) + 2] = minMax[2];
            box2[(i << 2) + 3] = minMax[3];
        }
    }

    /**
     * Shifts each path down, checks for solid tiles beside it and stores its
     * bounding box.
     */
    public void updateBlocks() {
        for (int i = 0; i < beetleCount; i++) {
            int leftSolid = 1;
            int rightSolid = 1;
            for (int j = 0; j < polyLen[i]; j++) {
                // The net shift is +5 pixels. Every point must have tile type 3 at 20 pixels to
                // the left for leftSolid to stay 1, and likewise on the right.
                pathB[i][j] -= 21;
                pathB[i][j] += 26;
                if (tileTypes[pixelToTile(pathA[i][j] - 20, pathB[i][j])] != 3) {
                    leftSolid = 0;
                }
                if (tileTypes[pixelToTile(pathA[i][j] + 20, pathB[i][j])] != 3) {
                    rightSolid = 0;
                }
            }
            if (leftSolid == 0) {
                flipFlags[i] = 1;
                for (int j = 0; j < polyLen[i]; j++) {
                    pathA[i][j] += 0;
                }
            } else {
                flipFlags[i] = 0;
            }
            updatePath(i);
            int[] minMax = computeBounds(pathA[i], pathB[i], 20, 21);
            // Bounds are stored as four ints per entry at i*4, in the order computeBounds returns
            // them.
            frameX[i << 2] = minMax[0];
            frameX[(i << 2) + 1] = minMax[1];
            frameX[(i << 2) + 2] = minMax[2];
            frameX[(i << 2) + 3] = minMax[3];
        }
    }

    public void clearUnitStates() {
        // Freeing all eight ring slots. The size 8 must match spawnUnit's modulus and updateUnits'
        // loop.
        for (int i = 0; i < 8; i++) {
            projectileTypes[i] = 0;
        }
    }

    /**
     * Moves the projectiles, applies gravity and removes those that hit a
     * solid tile, a target or leave the map.
     */
    public void updateUnits() {
        for (int i = 0; i < 8; i++) {
            if (projectileTypes[i] == 1) {
                // Positions hold pixels << 7. The velocity is scaled by 2600/1200, so a velocity
                // of 600 moves 1300 units per tick, which is about 10 pixels. The multiply comes
                // first to keep precision in integer division.
                projectileX[i] += 2600 * projectileVelX[i] / 100 / 12;
                projectileY[i] += 2600 * projectileVelY[i] / 100 / 12;
                // This converts from fixed point to pixels for the tile and hit tests.
                int x = projectileX[i] >> 7;
                int y = projectileY[i] >> 7;
                // A projectile that falls below the bottom row of the map is dropped before
                // pixelToTile sees a row past the map.
                if (y > 20 * mapHeight) {
                    projectileTypes[i] = 0;
                } else {
                    boolean solid = tileTypes[pixelToTile(x, y)] == 3;
                    boolean trapHit = checkTrapHit(x - 1, y - 1, 3, 3);
                    boolean enemyHit = checkEnemyHit(x - 1, y - 1, 3, 3);
                    // The impact effect appears only on a plain wall hit, not when the projectile
                    // struck a trap or an enemy.
                    if (!enemyHit && !trapHit && solid) {
                        spawnEffect(12, projectileX[i] >> 7, projectileY[i] >> 7);
                    }
                    if (enemyHit || trapHit || solid) {
                        projectileTypes[i] = 0;
                    }
                    // Gravity is added even on the tick the slot is freed. This is harmless
                    // because a type of 0 is skipped from then on.
                    projectileVelY[i] += 66;
                    if (projectileVelY[i] > 600) {
                        projectileVelY[i] = 600;
                    }
                }
            } else if (projectileTypes[i] != 0) {
                // Every type other than 0 and 1 moves at half the speed of type 1.
                projectileX[i] += 2600 * projectileVelX[i] / 2 / 100 / 12;
                projectileY[i] += 2600 * projectileVelY[i] / 2 / 100 / 12;
                int x = projectileX[i] >> 7;
                int y = projectileY[i] >> 7;
                if (y > 20 * mapHeight) {
                    projectileTypes[i] = 0;
                } else {
                    boolean solid = tileTypes[pixelToTile(x, y)] == 3;
                    // Type 20 uses a 15 by 15 hit box around its centre and leaves sparks. The
                    // other types use a 3 by 3 box.
                    if (projectileTypes[i] == 20) {
                        if (hitsPlayerRect(x - 7, y - 7, 15, 15) || solid) {
                            projectileTypes[i] = 0;
                            spawnSparks(x, y);
                        }
                    } else if (hitsPlayerRect(x - 1, y - 1, 3, 3) || solid) {
                        projectileTypes[i] = 0;
                    }
                    // Type 11 falls more slowly and has a lower terminal speed (600) than the
                    // other types (800).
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

    public void startLevel(int i) {
        // The argument is a world index from 0 to 5, not a level. It is mapped to the first level
        // of that world.
        currentLevel = worldStartLevels[i];
        lives = 3;
        specialShots = 0;
        totalScore = 0;
        dirty = false;
        finalScore = 0;
        accum = 0;
        continueFlag = true;
        pendingSave = false;
        enterState(ST_PLAYING);
    }

    // ═════════════════════════════════════════════════════════════════
    //  GameScreen overrides
    // ═════════════════════════════════════════════════════════════════

    public void onResume() {
        repaintAll = true;
        dirty = false;
        // With nothing beyond world 1 unlocked, play starts straight away instead of showing the
        // level list.
        if (maxLevel <= 1) {
            startLevel(0);
        } else {
            enterState(ST_LEVEL_SELECT);
        }
        super.onResume();
    }

    public void onPause() {
        gameManager.stopSound();
        continueFlag = true;
        super.onPause();
    }

    public void onStop() {
        dirty = false;
        clearAllFlags();
        resetScene();
        repaintAll = true;
        // A pending save resumes at the saved level with fresh lives, shots and multiplier.
        // Otherwise a level in play only restarts its world's music.
        if (pendingSave) {
            currentLevel = savedLevel;
            enterState(ST_PLAYING);
            dirty = false;
            pendingSave = false;
            finalScore = 0;
            accum = 0;
            continueFlag = true;
            lives = 3;
            specialShots = 0;
            clearedCount = 0;
        } else if (state == ST_PLAYING) {
            int worldIndex = 1;
            // This scans the world starts from the highest down and takes the first one not above
            // currentLevel. Setting i = -1 ends the loop. For example, level 7 is at or past start
            // 6, which gives world 3.
            for (int i = 5; i >= 0; i--) {
                if (currentLevel >= worldStartLevels[i]) {
                    worldIndex = i + 1;
                    i = -1;
                }
            }
            // Music ids are 100 to 105, one per world.
            gameManager.playMusic(100 + worldIndex - 1, 50);
        }
        super.onStop();
    }

    public void onStart2() {
        gameManager.stopSound();
        super.onStart2();
        onStateChanged(2);
        onStateChanged(3);
    }

    public void reset() {
    }

    public int columnIndex(int x0, int y0) {
        return x0 + y0 - 7;
    }

    public int rowIndex(int x0, int y0) {
        return x0 + y0 - 20 - 7 + 2;
    }

    public int paddedX(int x0, int y0) {
        return x0 + 7;
    }

    public int linearIndex(int x0, int y0) {
        return x0 + y0 - 1 - 7;
    }

    public synchronized void tick(int t, int mode) {
        // The frame counter wraps at 1600 so it stays within a fixed animation period.
        frame = (frame + t) % 1600;

        switch (state) {
            case ST_TRANSITION:
                // The transition runs five steps, each only while transitionActive. After that the
                // new state takes effect, the level list or the world music is set up, and the
                // transition ends.
                if (stateTimer < 5) {
                    if (transitionActive) {
                        handleAction(nextState, stateTimer);
                        stateTimer++;
                    }
                    break;
                }
                if (nextState == ST_LEVEL_SELECT) {
                    showLevelList();
                }
                if (nextState == ST_PLAYING) {
                    int worldIndex = 1;
                    for (int i = 5; i >= 0; i--) {
                        if (currentLevel >= worldStartLevels[i]) {
                            worldIndex = i + 1;
                            i = -1;
                        }
                    }
                    gameManager.playMusic(100 + worldIndex - 1, 50);
                }
                state = nextState;
                break;

            case ST_PLAYING:
                // Idle time is capped near 50000 so the counter cannot overflow.
                if (idleTicks < 50000) {
                    idleTicks += t;
                }
                if (paused) {
                    updateScroll();
                    break;
                }
                if (resultTimer > 0) {
                    resultTimer -= t;
                    if (resultTimer <= 0) {
                        int score = 0;
                        if (outcome == WIN || outcome == LOSE) {
                            // The base score per level index comes from the table, less one point
                            // per second of levelTime, and never goes below zero. For example,
                            // index 2 after 40000 ms scores 240 - 40 = 200. The table has 15
                            // entries, so levelIndex must stay between 0 and 14.
                            score = new int[]{
                                    120, 240, 240, 200, 260, 280, 230, 290, 420,
                                    280, 280, 350, 350, 420, 180
                            }
                                    [levelIndex]
                                    - levelTime / 1000;
                            if (score < 0) {
                                score = 0;
                            }
                            // The level score is multiplied by clearedCount + 1. For example, 200
                            // with 2 cleared adds 600.
                            int multiplier = clearedCount + 1;
                            totalScore += multiplier * score;

                            try {
                                int prevMax = maxLevel;
                                // maxLevel holds an unlocked world number from 1 to 6, worked out
                                // from currentLevel. An earlier value within that range that is
                                // higher is kept, so progress never goes down.
                                for (int i = 5; i >= 0; i--) {
                                    if (currentLevel >= worldStartLevels[i]) {
                                        maxLevel = i + 1;
                                        i = -1;
                                    }
                                }
                                if (prevMax >= 1 && prevMax <= 6 && prevMax > maxLevel) {
                                    maxLevel = prevMax;
                                }
                                savedLevel = currentLevel;
                                // Any failure to save is ignored, so the result screen still
                                // shows.
                                saveToStore("save");
                            } catch (Exception e) {
                            }
                        }
                        if (outcome == WIN) {
                            gameManager.playSound(4);
                            initTextBox(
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
                            // The cleared-count line is left out for the first and last level
                            // indexes.
                            if (levelIndex != 0 && levelIndex != 14) {
                                wrapText(new StringBuffer()
                                                .append(GameMIDlet.getText(26))
                                                .append(" ").append(clearedCount)
                                                .toString(),
                                        1);
                            }
                            wrapText(new StringBuffer()
                                            .append(GameMIDlet.getText(27)).append(" ")
                                            .append((clearedCount + 1) * score)
                                            .toString(),
                                    1);
                            wrapText(new StringBuffer()
                                            .append(GameMIDlet.getText(28)).append(" ")
                                            .append(totalScore).toString(),
                                    3);
                        } else if (outcome == LOSE) {
                            gameManager.playSound(8);
                            initTextBox(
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
                            if (levelIndex != 0 && levelIndex != 14) {
                                wrapText(new StringBuffer()
                                                .append(GameMIDlet.getText(26))
                                                .append(" ").append(clearedCount)
                                                .toString(),
                                        1);
                            }
                            wrapText(new StringBuffer()
                                            .append(GameMIDlet.getText(27)).append(" ")
                                            .append((clearedCount + 1) * score)
                                            .toString(),
                                    1);
                            wrapText(new StringBuffer()
                                            .append(GameMIDlet.getText(28)).append(" ")
                                            .append(totalScore).toString(),
                                    3);
                        } else if (outcome == RESULT) {
                            initTextBox(
                                    Font.getFont(Font.FACE_PROPORTIONAL,
                                            Font.STYLE_BOLD, Font.SIZE_SMALL),
                                    2, 30, 172, 121, true);
                            wrapText(GameMIDlet.getText(16), 3);
                            wrapText(GameMIDlet.getText(17), 1);
                            // The total is kept for display and then cleared before saving, so a
                            // finished run does not carry its score forward.
                            finalScore = totalScore;
                            gameOver = true;
                            try {
                                totalScore = 0;
                                saveToStore("save");
                            } catch (Exception e2) {
                            }
                            gameManager.playSound(6);
                        }
                        // Resetting resultTimer to zero makes this block run only once for each
                        // outcome.
                        idleTicks = 0;
                        resultTimer = 0;
                        shownOutcome = outcome;
                    }
                }

                animTicks = (animTicks + t) % 1000;
                updateGame(t);
                break;

            default:
                break;
        }
    }

    private void setTargetX(int newX) {
        this.targetX = newX;
        // targetX and targetY are fixed-point values (<< 7). The pixel copies are kept in step on
        // every set.
        targetPixelX = this.targetX >> 7;
    }

    private void setTargetY(int newY) {
        this.targetY = newY;
        targetPixelY = this.targetY >> 7;
    }

    /**
     * Follows the target; a jump of the target is absorbed into an offset
     * that eases back to zero, and the view is clamped to the map.
     */
    private void updateCamera() {
        int goalX = (targetX << 2) + 4864 - 45056;
        int goalY = (targetY << 2) + 7936 - 46592;
        int prevGoalX = cameraGoalX;
        int prevGoalY = cameraGoalY;
        cameraGoalX = goalX;
        cameraGoalY = goalY;
        // A jump of the goal is taken back into the offset, so the view stays put for that frame
        // and then eases toward the new goal.
        cameraOffsetY -= cameraGoalY - prevGoalY;
        cameraOffsetX -= cameraGoalX - prevGoalX;
        int velTargetX;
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
        // The velocity eases toward plus or minus 1028 in steps of 64, so it takes about 16 ticks
        // to reach full speed.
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
        // The offset only moves toward zero and is clamped there, so it never overshoots past the
        // goal.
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
        // This caps the lag behind the goal at 10240 units, which is 20 pixels after the >> 9.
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
        // pixels. The goal is the target position shifted left by 2, so the >> 9 nets out to the
        // target's fixed-point value >> 7 (a pixel) minus a constant screen offset.
        cameraX = cameraGoalX + cameraOffsetX >> 9;
        cameraY = cameraGoalY + cameraOffsetY >> 9;
        if (cameraX < 0) {
            cameraX = 0;
        }
        if (cameraY < 0) {
            cameraY = 0;
        }
        // The view is 176 by 182 pixels over 20-pixel tiles. On a 30-tile-wide map the view starts
        // at 600 - 176 - 1 = 423 at most. This clamp runs after the zero clamp, so on a map
        // smaller than the view it wins and can give a negative camera.
        if (cameraX + 176 >= mapWidth * 20) {
            cameraX = mapWidth * 20 - 176 - 1;
        }
        if (cameraY + 182 >= mapHeight * 20) {
            cameraY = mapHeight * 20 - 182 - 1;
        }
    }

    /**
     * This moves a positive value toward zero by speed without crossing it. Zero and negative
     * values are returned as they are.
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
    private void updateWallInput() {
        this.diagonalInput = false;
        // Each direction also takes in the two diagonal keys that contain it, for example up from
        // 5 and 6. Flags already set stay set.
        this.buttonPressed[0] = this.keyStates[0] || this.keyStates[6]
                || this.keyStates[5] || this.buttonPressed[0]
                || this.buttonPressed[6] || this.buttonPressed[5];
        this.buttonPressed[2] = this.keyStates[2] || this.keyStates[8]
                || this.keyStates[7] || this.buttonPressed[2]
                || this.buttonPressed[8] || this.buttonPressed[7];
        this.buttonPressed[1] = this.keyStates[1] || this.keyStates[5]
                || this.keyStates[7] || this.buttonPressed[1]
                || this.buttonPressed[5] || this.buttonPressed[7];
        this.buttonPressed[3] = this.keyStates[3] || this.keyStates[6]
                || this.keyStates[8] || this.buttonPressed[3]
                || this.buttonPressed[6] || this.buttonPressed[8];
        // The diagonal flags are consumed here so that they count only once.
        this.buttonPressed[5] = false;
        this.buttonPressed[7] = false;
        this.buttonPressed[6] = false;
        this.buttonPressed[8] = false;
        // Opposite directions pressed together, or neither pressed, both come out false.
        if (this.buttonPressed[0] == this.buttonPressed[2]) {
            this.buttonPressed[0] = false;
            this.buttonPressed[2] = false;
        }
        if (this.buttonPressed[1] == this.buttonPressed[3]) {
            this.buttonPressed[1] = false;
            this.buttonPressed[3] = false;
        }
        this.diagonalInput = (this.buttonPressed[1] || this.buttonPressed[3])
                && (this.buttonPressed[0] || this.buttonPressed[2]);
        // Fire follows the raw key and does not latch.
        this.buttonPressed[4] = this.keyStates[4];
    }

    /**
     * Up/down moves the climb position within its limits and leaves the climb
     * at either end; left/right turns the hero or leaves it sideways.
     */
    private void updateVertical() {
        int extraSpeed = 92;
        if (buttonPressed[0]) {
            // Positions are also << 7. Climbing up stops at 128, which is one tile unit. Pressing
            // up again from the top starts a jump.
            if (climbPosition > 128) {
                climbPosition -= 15;
                if (climbPosition <= 128) {
                    clearAllFlags();
                    climbPosition = 128;
                }
            } else {
                setGameMode(A_FIRE);
                heroVelY = -1080;
                heroVelX = 0;
            }
        } else if (buttonPressed[2]) {
            // The lowest position is (length - 1) << 7, less 10. For a length of 4 that is 374.
            // Pressing down again at the end drops off with no speed.
            if (climbPosition < (climbLengths[climbIndex] - 1 << 7) - 10) {
                climbPosition += 15;
                if (climbPosition >= (climbLengths[climbIndex] - 1 << 7) - 10) {
                    clearAllFlags();
                    climbPosition = (climbLengths[climbIndex] - 1 << 7) - 10;
                }
            } else {
                setGameMode(A_FIRE);
                heroVelY = 0;
                heroVelX = 0;
            }
        }
        if (buttonPressed[1]) {
            // The first press in a new direction only turns the hero. A second press, or one
            // during the action, jumps off sideways at 462.
            if (facing != 1 && action != A_FIRE) {
                clearAllFlags();
                facing = 1;
            } else {
                // Holding down while pressing sideways leaves without the upward kick.
                if (!buttonPressed[2]) {
                    heroVelY = -1080;
                }
                heroVelX = 370 + extraSpeed;
                setGameMode(A_FIRE);
            }
            facing = 1;
        } else if (buttonPressed[3]) {
            if (facing != 0 && action != A_FIRE) {
                clearAllFlags();
            } else {
                if (!buttonPressed[2]) {
                    heroVelY = -1080;
                }
                heroVelX = -(370 + extraSpeed);
                setGameMode(A_FIRE);
            }
            facing = 0;
        }
    }

    /**
     * Up/down starts the action with the matching velocity; left/right only
     * takes effect together with a vertical key.
     */
    private void updateHorizontal() {
        if (buttonPressed[0]) {
            heroVelY = -1080;
            heroVelX = 0;
            setGameMode(A_HURT);
        } else if (buttonPressed[2]) {
            setGameMode(A_HURT);
            heroVelY = 0;
            heroVelX = 0;
        }

        // Sideways speed is given only on a diagonal, so a plain left or right press does nothing
        // here.
        if (buttonPressed[1]) {
            if (diagonalInput) {
                heroVelX = 370;
                setGameMode(A_HURT);
            }
        } else if (buttonPressed[3]) {
            if (diagonalInput) {
                heroVelX = -370;
                setGameMode(A_HURT);
            }
        }
    }

    /**
     * Puts a projectile into the next of the eight ring-buffer slots.
     */
    private void spawnUnit(int unitState, int velX, int velY, int startX, int startY) {
        projectileX[projectileSlot] = startX << 7;
        projectileY[projectileSlot] = startY << 7;
        projectileVelX[projectileSlot] = velX;
        projectileVelY[projectileSlot] = velY;
        projectileTypes[projectileSlot] = unitState;
        // Slots are reused in a ring, so a ninth shot overwrites the oldest one whether it is
        // active or not.
        projectileSlot = (projectileSlot + 1) % 8;
    }

    /**
     * Approximate distance: the longer axis plus 0.4 of the shorter one.
     */
    private int distance(int deltaX, int deltaY) {
        int absX = abs(deltaX);
        int absY = abs(deltaY);
        if (absX > absY) {
            // For example, a delta of (30, 10) gives 30 + 4 = 34, against a true distance of about
            // 31.6.
            return absX + (absY << 2) / 10;
        }
        return absY + (absX << 2) / 10;
    }

    /**
     * Walks from the target back to the source in 20-pixel steps along the
     * longer axis and reports whether no solid tile lies on the way; with
     * isController tile 19 does not block.
     */
    private boolean isPathClear(int velX, int velY, int srcX, int srcY, boolean isController) {
        boolean clear = true;
        int passTile = 19;

        // A zero vector is given a step of 1 so the walk still has a direction and the per-step
        // division below has a divisor that is not zero.
        if (velX == 0 && velY == 0) {
            velX = 1;
        }
        int stepX = velX;
        int stepY = velY;

        if (abs(velX) > abs(velY)) {
            if (tileTypes[pixelToTile(srcX + stepX, srcY + stepY)] == 3
                    && (!isController || pixelToTile(srcX + stepX, srcY + stepY) != passTile)) {
                clear = false;
            }
            // The offset shrinks from the target end toward the source by 20 pixels on the major
            // axis. The minor axis shrinks in proportion, and each coordinate stops at zero. The
            // source tile itself is tested last.
            while (stepX != 0 && clear) {
                if (stepX > 0) {
                    stepX -= 20;
                    if (stepX < 0) {
                        stepX = 0;
                    }
                } else {
                    stepX += 20;
                    if (stepX > 0) {
                        stepX = 0;
                    }
                }
                if (stepY > 0) {
                    stepY -= abs(velY) * 20 / abs(velX);
                    if (stepY < 0) {
                        stepY = 0;
                    }
                } else if (stepY < 0) {
                    stepY += abs(velY) * 20 / abs(velX);
                    if (stepY > 0) {
                        stepY = 0;
                    }
                }
                if (tileTypes[pixelToTile(srcX + stepX, srcY + stepY)] == 3
                        && (!isController || pixelToTile(srcX + stepX, srcY + stepY) != passTile)) {
                    clear = false;
                }
            }
        } else {
            // Y-dominant step — same walk with the axis roles swapped
            if (tileTypes[pixelToTile(srcX + stepX, srcY + stepY)] == 3
                    && (!isController || pixelToTile(srcX + stepX, srcY + stepY) != passTile)) {
                clear = false;
            }
            while (stepY != 0 && clear) {
                if (stepY > 0) {
                    stepY -= 20;
                    if (stepY < 0) {
                        stepY = 0;
                    }
                } else {
                    stepY += 20;
                    if (stepY > 0) {
                        stepY = 0;
                    }
                }
                if (stepX > 0) {
                    stepX -= abs(velX) * 20 / abs(velY);
                    if (stepX < 0) {
                        stepX = 0;
                    }
                } else if (stepX < 0) {
                    stepX += abs(velX) * 20 / abs(velY);
                    if (stepX > 0) {
                        stepX = 0;
                    }
                }
                if (tileTypes[pixelToTile(srcX + stepX, srcY + stepY)] == 3
                        && (!isController || pixelToTile(srcX + stepX, srcY + stepY) != passTile)) {
                    clear = false;
                }
            }
        }
        return clear;
    }

    private boolean isFar(int deltaX, int deltaY) {
        return abs(deltaY) > 15 || abs(deltaX) > 30;
    }

    /**
     * Reports whether the cell is empty or its blocker or gate is in the
     * opposite state to the cell's own type.
     */
    private boolean isBlocked(int gridIndex) {
        // An empty cell always counts as blocked. A cell of type 0 counts when its blocker or gate
        // is inactive, and any other type counts when it is active.
        if (cellTypes[gridIndex] == CELL_EMPTY) {
            return true;
        }
        boolean isPowerBlock = cellTypes[gridIndex] == 0;
        int code = cellIds[gridIndex];
        for (int i = 0; i < blockerCount; i++) {
            if (code == blockerIds[i] && isPowerBlock != blockActive[i]) {
                return true;
            }
        }
        for (int i = 0; i < gateCount; i++) {
            if (code == gateSwitchId[i] && isPowerBlock != gateOpen[i]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Picks the nearest reachable target closer than bestDist in the facing
     * direction and stores it as the aim point.
     */
    private void findNearest(int px, int py, int[] targetLife, int[] targetsX, int[] targetsY, int pw, int ph, int direction, int bestDist, int velocityType) {
        int length = targetsX.length;
        int halfWidth = pw >> 1;
        int halfHeight = ph >> 1;
        for (int i = 0; i < length; i++) {
            // A null targetLife treats every target as alive. FIRE_DODGE skips targets whose state
            // is positive.
            if ((targetLife == null || targetLife[i] > 0)
                    && (velocityType != FIRE_DODGE || targetStates[i] <= 0)) {
                int deltaX = targetsX[i] + halfWidth - px;
                int deltaY = targetsY[i] + halfHeight - py;
                int dist = distance(deltaX, deltaY);
                if (dist < bestDist) {
                    boolean isController = velocityType == FIRE_BUFF_BOMB;
                    boolean anyDirection = velocityType == FIRE_RAPID;
                    // Direction 0 accepts targets to the left, 1 those to the right, and
                    // FIRE_RAPID accepts either.
                    if ((deltaX <= 0 && direction == 0
                            || deltaX >= 0 && direction == 1
                            || anyDirection)
                            && isPathClear(deltaX, deltaY, px, py, isController)) {
                        targetFar = isFar(deltaX, deltaY);
                        // Far targets are taken only while special shots remain, and never for
                        // FIRE_RAPID. Controller fire also needs isBlocked. bestDist shrinks as
                        // matches are found, so the last one kept is the nearest.
                        if ((!targetFar || specialShots > 0 && !anyDirection)
                                && (!isController || isBlocked(i))) {
                            bestDist = dist;
                            targetIndex = i;
                            this.targetType = velocityType;
                            aimX = targetsX[i] + halfWidth;
                            aimY = targetsY[i] + halfHeight;
                        }
                    }
                }
            }
        }
        // This is written back even when nothing qualified, in which case it is the bestDist that
        // was passed in.
        this.bestDistance = bestDist;
    }

    /**
     * Fires a projectile toward the aim point, or forward and slightly
     * upward when there is no target.
     */
    private void moveTowardTarget(int type, int speed, int px, int py, int pw, int ph, int direction) {
        int deltaX = 0;
        int deltaY = 0;
        boolean noTarget = false;

        // A targetType of -1 means nothing is aimed at.
        if (targetType != -1) {
            deltaX = aimX - (px + pw / 2);
            deltaY = aimY - (py + ph / 5);
        } else {
            noTarget = true;
        }

        if (!noTarget) {
            // Targets less than 40 pixels below the shot point are aimed 6 pixels higher.
            if (deltaY < 40) {
                deltaY -= 6;
            }
            int velX;
            int velY;
            // The major axis gets the full speed and the other axis is scaled by the ratio. For a
            // delta of (80, -20) at speed 400 this gives (400, -100). Both deltas being zero would
            // divide by zero.
            if (abs(deltaX) > abs(deltaY)) {
                velX = deltaX * speed / abs(deltaX);
                velY = deltaY * speed / abs(deltaX);
            } else {
                velX = deltaX * speed / abs(deltaY);
                velY = deltaY * speed / abs(deltaY);
            }
            // A shot is spent on both branches, so specialShots can go below zero.
            specialShots--;
            spawnUnit(type, velX, velY, px + pw / 2, py + ph / 4);
        } else {
            int velX;
            if (direction == 0) {
                velX = -speed;
            } else {
                velX = speed;
            }
            // With no target the shot flies forward and upward at a quarter of the speed.
            int velY = -speed / 4;
            specialShots--;
            spawnUnit(type, velX, velY, px + pw / 2, py + ph / 4);
        }
    }
}
