import javax.microedition.lcdui.Graphics;

public class BattleScene extends GameScreen {
    private int scoreDelta;
    private int animTick = 0;
    private int fadeLevel = 0;
    private boolean dirty2;
    private int mapWidth;
    private int mapHeight;
    private int cameraX3;
    private int cameraY3;
    private int cameraX2;
    private int cameraY4;
    private int beatCounter;
    private int frame2;
    private boolean airborne;
    private int bonusTimer2;
    private int activeIndex;
    private int focusOffset;
    private int focusDelta;
    private int animTicks = 0;
    private int frame = 0;
    private int keyUp = 0;
    private int[] timerX = new int[3];
    private int[] timerY = new int[3];
    private int[] timers = {0, 0, 0};
    private int timerIndex = 0;
    private int accum;
    private int[] blockY;
    private int[] platformRight;
    private int[] baseY;
    private int[] blockOffset;
    private boolean[] active;
    private int[] enemyX;
    private int[] enemyY;
    private int[] cooldown;
    private int[] alive;
    private int[] bossX;
    private int[] bossY;
    private int[] pos;
    private int[] pos2;
    private int[] frameA;
    private int[] frameB;
    private int[] unitVel;
    private int[] minX;
    private int[] minY;
    private int[] spanX;
    private int[] spanY;
    private int[] bossState;
    private int[] bossAttack;
    private int[] bossHealth;
    private int[] blockRectActive;
    private int[][] blockRectPathX;
    private int[][] blockRectPathY;
    private int[] blockRectSpeed;
    private int[] blockRectDir;
    private int[] angle;
    private int[] blockRectX;
    private int[] blockRectY;
    private int[] blockRectW;
    private int[] blockRectH;
    private int[] blockRectKind;
    private int[] blockRectPhase;
    private int[] box2;
    private int[] arrowSpeed;
    private int[] buffType;
    private int[] buffY;
    private int[][] pathX2;
    private int[][] pathY2;
    private int[] cur;
    private int[] active2;
    private int[] bombX;
    private int[] slopeXShift;
    private int[] bombY;
    private int[] rangeLo;
    private int[] homeY;
    private int[] rangeLen;
    private int[] bombFacing;
    private int[] fallTimer;
    private int[] alive2;
    private int[] fireTimers;
    private int[] bombMode;
    private int[] vyAccum;
    private int[] frameX;
    private int[] polyCurX;
    private int[] facing2;
    private int[] polyCurY;
    private int[][] pathA;
    private int[][] pathB;
    private int[] pathIdx;
    private int cannonCount;
    private int[] cannonX;
    private int[] baseX;
    private int[] accel;
    private int[] cannonShift;
    private int[] cannonRate;
    private int[] cannonDelay;
    private int[] cannonTimer;
    private int defaultDelay;
    private int[] cannonBottom;
    private int elevatorBase;
    private int[] cannonRange;
    private int[] blockPositions;
    private int[] pathwayLen;
    private int[][] pathwayXs;
    private int[][] pathwayYs;
    private int[] flagStatus;
    private int[] pathwayDelay;
    private int[] flagHidden;
    private int headerA;
    private static final int SPARK_COUNT = 10;
    private int pillarTimer;
    private int[] sparkX;
    private int[] sparkY;
    private int[] pathStepY;
    private int[] pathStepX;
    private int[] hazardX;
    int blockerCount;
    int enemyStep;
    private int cycleTime = 0;
    private byte[] tiles;

    public int pixelToTile(int x, int y) {
        return getTileType(x / 20, y / 20);
    }

    /**
     * Clamps to the map edge, so positions outside the map read the nearest border tile instead of
     * going out of range.
     */
    public int tileAtPixel(int x, int y) {
        int tx = x / 20;
        int ty = y / 20;

        if (tx < 0)
            tx = 0;
        if (ty < 0)
            ty = 0;
        if (tx >= mapWidth)
            tx = mapWidth - 1;
        if (ty >= mapHeight)
            ty = mapHeight - 1;

        return tiles[ty * mapWidth + tx];
    }

    public void setTile(int x, int y, int type) {
        byte value = (byte) type;

        if (x < 0)
            x = 0;
        if (y < 0)
            y = 0;
        if (x >= mapWidth)
            x = mapWidth - 1;
        if (y >= mapHeight)
            y = mapHeight - 1;

        // Redraws the cell before the array is written.
        drawCell(x, y, value);

        tiles[y * mapWidth + x] = value;
    }

    public void setTileAtPixel(int x, int y, int type) {
        setTile(x / 20, y / 20, type);
    }

    public int computeSpeed(int t) {
        int limit = 1500;
        int unused = 0;

        if (t > limit) {
            t = 3000 - t;
        }

        // Gives a speed of roughly 1 at the edges and up to about 36 in the middle of a 3000-unit
        // cycle, mirrored past 1500. Example: t=750 gives 1 + 70*1501/1000 = 106... the integer
        // result is 106.
        return 1 + (70 * (limit - abs(t - limit / 2) + 1)) / 1000;
    }

    public int getFrame() {
        return frame2;
    }

    public int getTimer() {
        return animTicks / 500;
    }

    public int getPhase() {
        return frame / 800;
    }

    // Accumulates elapsed time and runs the game logic in fixed 70 ms steps.
    private void tick(int elapsed) {
        bonusTimer2 = decayToward(bonusTimer2, elapsed);
        scoreDelta = decayToward(scoreDelta, elapsed);
        {
            beatCounter += elapsed;

            // frame2 only toggles when airborne was set, at most once per 200 ms. The remainder is
            // capped so a long pause cannot cause a burst of toggles.
            if (airborne && beatCounter > 200) {
                frame2 = (frame2 + 1) % 2;
                beatCounter -= 200;
                if (beatCounter > 200)
                    beatCounter = 200;
                airborne = false;
            }

            animTick = (animTick + elapsed) % 1000;

            accum += elapsed;
            fadeLevel += elapsed;

            // Logic runs only after 70 ms have built up; everything below counts in 70 ms steps.
            if (accum < 70)
                return;
        }
        {
            updateEffects();
            updateStars();

            // cycleTime moves faster in mid-cycle and slower near its ends, then wraps at 3000.
            cycleTime = (cycleTime + (130 * computeSpeed(cycleTime)) / 100) % 3000;

            updateAll();
            updateFrame();
            updateCamera();
            updateTimers();

            // Tiles are re-phased only when the 800 ms phase flips, not on every step.
            if (keyUp != getPhase())
                updateVisibleTiles();
            updateUnits();

            // At most one logic step runs per call. The leftover is capped at 70 so a slow frame
            // is not caught up with a backlog of steps.
            accum -= 70;

            if (accum > 70)
                accum = 70;

            dirty2 = true;
        }
    }

    public void updateTimers() {
        for (int i = 0; i < 3; i++) {
            if (timers[i] > 0) {
                timers[i] -= 70;

                if (timers[i] <= 0) {
                    int x = timerX[i];
                    int y = timerY[i];
                    int index = y * mapWidth + x;
                    byte tile = tiles[index];

                    // When a timer ends, tiles 49–51 go back to 43–45 (−6) and tile 52 goes back
                    // to 16. This undoes the changes made in updateVisibleTiles.
                    if (tile == 49 || tile == 50 || tile == 51) {
                        setTile(x, y, tile - 6);
                    } else if (tile == 52) {
                        setTile(x, y, 16);
                    }

                    // The slot is zeroed so updateVisibleTiles may reuse it.
                    timers[i] = 0;
                }
            }
        }
    }

    /**
     * Only the tiles around the camera are scanned, 10 by 11 at most, cut off at the map's right
     * and bottom edges.
     */
    public void updateVisibleTiles() {
        int startX = cameraX3 / 20;
        int startY = cameraY3 / 20;
        int viewW = 10;
        int viewH = 11;
        int index = startY * mapWidth + startX;
        int phase = getPhase();
        int otherPhase = (phase + 1) % 2;

        if (startX + viewW > mapWidth - 1)
            viewW = mapWidth - startX;
        if (startY + viewH > mapHeight - 1)
            viewH = mapHeight - startY;

        keyUp = phase;

        for (int row = startY; row < startY + viewH; row++) {
            for (int col = startX; col < startX + viewW; col++) {
                byte tile = tiles[index];

                if (tile == 15 || tile == 48) {
                    setTile(col, row, 15 + 33 * phase);
                } else if (timers[timerIndex] == 0) {
                    if (tile == 16) {
                        if (randomNonNegative(20) == 0) {
                            timerX[timerIndex] = col;
                            timerY[timerIndex] = row;
                            timers[timerIndex] = 400;
                            timerIndex = (timerIndex + 1) % 3;
                            setTile(col, row, 52);
                        }
                    } else if ((tile == 43 || tile == 44 || tile == 45) && randomNonNegative(40) == 0) {
                        setTile(col, row, tile + 6);
                        timerX[timerIndex] = col;
                        timerY[timerIndex] = row;
                        timers[timerIndex] = 400;
                        timerIndex = (timerIndex + 1) % 3;
                    }
                }

                // Checkerboard: neighboring cells take opposite phases, and each phase flip swaps
                // them.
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

            // Skips to the start of the same columns on the next row.
            index += mapWidth - viewW;
        }
    }

    public void updateShooter(int i) {
        try {
            if (alive[i] <= 0 || !active[i])
                return;
            int cooldownv2;
            int dx;
            int dy;
            {
                dx = cameraX2 + 9 - (enemyX[i] + 11);
                dy = cameraY4 + 15 - (enemyY[i] + 13);
                cooldownv2 = cooldown[i];
            }
            int speed = 440,
                    vx,
                    vy;
            if (cooldownv2 > 0) {
                {
                    cooldown[i] = decayToward(cooldown[i], 70);

                    return;
                }
            }
            // Out of range, or the player is well above: the shooter stays idle unless a wind-up
            // has already begun (cooldown negative).
            if (dy <= -20 || distance(dx, dy) >= 100)
                if (cooldown[i] >= 0) {
                    return;
                }
            // Wind-up counts from 0 down to -800 before firing, so there is about an 800 ms
            // warning.
            if (cooldown[i] > -800) {
                cooldown[i] -= 70;

                if (cooldown[i] > -800)
                    return;
            }

            if (dy < 0) {
                dy += 4;
            } else if (dy > 0) {
                dy -= 8;
            }

            // The larger axis is scaled to 440, so the shot moves at 440 along its main axis
            // whatever the distance. If dx and dy are both 0 the else branch divides by zero, and
            // the catch below ends the call.
            if (abs(dx) > abs(dy)) {
                vx = dx * speed / abs(dx);
                vy = dy * speed / abs(dx);
            } else {
                vx = dx * speed / abs(dy);
                vy = dy * speed / abs(dy);
            }

            spawnUnit(11, vx, vy, enemyX[i] + 11, enemyY[i] + 13);

            // After firing, cooldown restarts from headerA.
            cooldown[i] = headerA;
        } catch (Exception _ex) {
            return;
        }
    }

    public void updatePlatforms() {
        int speedStep = 280;
        int launchSpeed = 768;
        int pauseTime = 1250;
        int unused = 0;

        if (bossHealth[0] > 0) {
            if (bossAttack[0] > 0) {
                bossAttack[0] = decayToward(bossAttack[0], 70);
            } else if (bossAttack[0] < 0) {
                if (overlaps(
                        minX[0],
                        minY[0],
                        spanX[0] + 40,
                        spanY[0] + 56,
                        cameraX2,
                        cameraY4,
                        19,
                        31)) {
                    unitVel[0] = -2 * launchSpeed;
                    bossAttack[0] = pauseTime;
                }
            } else {
                // States 0 to 5 form a cycle: slide right, rise, fall, then slide left, rise,
                // fall. Positions use 7 fraction bits (<<7).
                if (bossState[0] == 0 || bossState[0] == 3) {
                    int step = (20 * speedStep) / 12;

                    if (bossState[0] == 0) {
                        pos[0] += step;
                    } else {
                        pos[0] -= step;
                    }

                    if ((pos[0] >> 7) >= minX[0] + spanX[0] && bossState[0] == 0 ||
                            (pos[0] >> 7) <= minX[0] && bossState[0] == 3) {
                        if (bossState[0] == 0) {
                            pos[0] = (minX[0] + spanX[0]) << 7;
                        } else {
                            pos[0] = minX[0] << 7;
                        }

                        if (randomNonNegative(4) == 0) {
                            // A 1 in 4 chance to add 3, which jumps to the mirror half of the
                            // cycle and reverses direction.
                            bossState[0] = (bossState[0] + 3) % 6;
                        } else {
                            bossState[0]++;
                        }

                        bossX[0] = pos[0] >> 7;

                        unitVel[0] = -2 * launchSpeed;
                        bossAttack[0] = pauseTime;
                    } else {
                        bossX[0] = pos[0] >> 7;
                    }
                } else if (bossState[0] == 1 || bossState[0] == 4) {
                    pos2[0] += (20 * unitVel[0]) / 12;
                    unitVel[0] += 200;

                    if (unitVel[0] > 800)
                        unitVel[0] = 800;

                    // Landing is checked only while falling (velocity positive), so the launch
                    // upward is not caught at once.
                    if (unitVel[0] > 0 && (pos2[0] >> 7) >= minY[0]) {
                        int target;
                        if (bossState[0] == 1) {
                            target = frameA[0];
                        } else {
                            target = frameB[0];
                        }

                        pos2[0] = minY[0] << 7;
                        bossState[0]++;
                        bossAttack[0] = pauseTime;
                        unitVel[0] = -launchSpeed;

                        scoreDelta = 1000;

                        // Cannons bound to the landing target that are idle and at rest are set
                        // one below rest, which wakes them in updateHopper.
                        for (int j = 0; j < cannonCount; j++) {
                            if (cannonDelay[j] == target &&
                                    cannonTimer[j] == 0 &&
                                    cannonBottom[j] == elevatorBase + cannonRange[j]) {
                                cannonBottom[j] = elevatorBase + cannonRange[j] - 1;
                            }
                        }
                    }

                    bossY[0] = pos2[0] >> 7;
                } else if (bossState[0] == 2 || bossState[0] == 5) {
                    pos2[0] += (20 * unitVel[0]) / 12;
                    unitVel[0] += 200;

                    if (unitVel[0] > 800)
                        unitVel[0] = 800;

                    if (unitVel[0] > 0 && (pos2[0] >> 7) >= minY[0] + spanY[0]) {
                        int target;
                        if (bossState[0] == 5) {
                            target = frameA[0];
                        } else {
                            target = frameB[0];
                        }

                        for (int j = 0; j < cannonCount; j++) {
                            if (cannonDelay[j] == target &&
                                    cannonTimer[j] == 0 &&
                                    cannonBottom[j] == elevatorBase + cannonRange[j]) {
                                cannonBottom[j] = elevatorBase + cannonRange[j] - 1;
                            }
                        }

                        scoreDelta = 1000;

                        pos2[0] = (minY[0] + spanY[0]) << 7;

                        bossState[0] = (bossState[0] + 1) % 6;

                        bossAttack[0] = pauseTime;
                    }

                    bossY[0] = pos2[0] >> 7;
                }
            }
        }
    }

    public void updateChaser(int i) {
        try {
            int k = i << 2;

            if (inViewport(frameX[k] - cameraX3, frameX[k + 1] - cameraY3, frameX[k + 2], frameX[k + 3])) {
                int oldY = polyCurY[i];

                int[] state = stepAlongPath(650, pathIdx[i], pathA[i], pathB[i]);

                pathIdx[i] = state[0];
                polyCurX[i] = state[1];
                polyCurY[i] = state[2];

                if (oldY < polyCurY[i]) {
                    facing2[i] = 3;
                } else if (oldY > polyCurY[i]) {
                    facing2[i] = 2;
                }
            }
        } catch (Exception _ex) {
            return;
        }
    }

    public void updateWalker(int i) {
        if (alive2[i] <= 0)
            return;

        if (fireTimers[i] > 0) {
            if (fireTimers[i] > 0)
                fireTimers[i] = decayToward(fireTimers[i], 70);
        } else if (fallTimer[i] > 0) {
            int dx = cameraX2 + 9 - (bombX[i] + 12);
            int dy = cameraY4 + 15 - (bombY[i] + 13);

            // 1000 means armed and waiting. The first time the player comes near it drops to 999,
            // which starts the countdown.
            if (fallTimer[i] == 1000) {
                if (abs(dx) < 60 && abs(dy) < 20)
                    fallTimer[i] = 999;
            } else {
                fallTimer[i] -= 70;

                if (fallTimer[i] <= 0) {
                    fallTimer[i] = 0;
                    vyAccum[i] = 1000;

                    if (dx > 0) {
                        bombFacing[i] = 1;
                    } else if (dx < 0) {
                        bombFacing[i] = 0;
                    }

                    spawnSparks(bombX[i] + 12, homeY[i]);
                }
            }
        } else {
            int dx = cameraX2 + 9 - (bombX[i] + 12);
            int dy = cameraY4 + 15 - (bombY[i] + 13);

            if (vyAccum[i] > 0 || bombMode[i] > 0) {
                // bombMode is the height above homeY with 7 fraction bits. Upward speed falls by
                // 200 each step down to a floor of -600.
                bombMode[i] += (20 * vyAccum[i]) / 12;
                vyAccum[i] -= 200;

                if (vyAccum[i] < -600)
                    vyAccum[i] = -600;

                if (bombMode[i] <= 0) {
                    bombMode[i] = 0;
                    vyAccum[i] = 0;
                    // On landing the negative timer sets a 2000 ms rest before another jump.
                    fireTimers[i] = -2000;
                }

                bombY[i] = homeY[i] - (bombMode[i] >> 7);
            } else if (fireTimers[i] == 0 &&
                    abs(dx) < 60 &&
                    abs(dy) < 20 &&
                    (dx > 0 && bombFacing[i] == 1 && bombX[i] < rangeLo[i] + rangeLen[i] - 40 ||
                            dx <= 0 && bombFacing[i] == 0 && bombX[i] > rangeLo[i] + 40)) {
                vyAccum[i] = 1000;
                fireTimers[i] = 500;
            }

            if (fireTimers[i] < 0) {
                fireTimers[i] += 70;

                if (fireTimers[i] > 0)
                    fireTimers[i] = 0;
            }

            int speed = 128;

            if (bombMode[i] != 0)
                speed = 256;

            int step = (20 * speed) / 12;

            if (bombFacing[i] == 1) {
                slopeXShift[i] += step;
                bombX[i] = slopeXShift[i] >> 7;

                // Turns around at the range edges only while on the ground.
                if (bombMode[i] == 0 && vyAccum[i] == 0 && bombX[i] > rangeLo[i] + rangeLen[i])
                    bombFacing[i] = 0;
            } else {
                slopeXShift[i] -= step;
                bombX[i] = slopeXShift[i] >> 7;

                if (bombMode[i] == 0 && vyAccum[i] == 0 && bombX[i] < rangeLo[i])
                    bombFacing[i] = 1;
            }
        }
    }

    public void updateFlyer(int i) {
        try {
            int k = i << 2;

            if (inViewport(box2[k] - cameraX3, box2[k + 1] - cameraY3, box2[k + 2], box2[k + 3]) && active2[i] > 0) {
                int[] state = stepAlongPath(1300, cur[i], pathX2[i], pathY2[i]);

                cur[i] = state[0];
                arrowSpeed[i] = state[1];
                buffY[i] = state[2];
                buffType[i] = state[3];
            }
        } catch (Exception _ex) {
            return;
        }
    }

    public void updateHopper(int i) {
        // Below rest: a positive timer counts down to a reset, 0 means active, and -1 means
        // stopped for good.
        if (cannonBottom[i] < elevatorBase + cannonRange[i]) {
            if (cannonTimer[i] > 0) {
                cannonTimer[i] -= 70;

                if (cannonTimer[i] <= 0) {
                    cannonShift[i] = baseX[i] << 7;
                    accel[i] = 0;
                    cannonTimer[i] = 0;
                    cannonBottom[i] = elevatorBase + cannonRange[i];
                }
            } else if (cannonTimer[i] == 0) {
                // Negative cannonBottom is a 400 ms pause after a hit. Then it waits defaultDelay,
                // or stops for good if that is 0.
                if (cannonBottom[i] < 0) {
                    cannonBottom[i] += 70;

                    if (cannonBottom[i] >= 0) {
                        if (defaultDelay == 0)
                            cannonTimer[i] = -1;
                        else
                            cannonTimer[i] = defaultDelay;

                        cannonBottom[i] = 0;
                    }
                } else if (cannonBottom[i] > 0) {
                    cannonBottom[i] = decayToward(cannonBottom[i], 70);
                } else {
                    // Falls with acceleration. A cannonRate of 32 uses a higher cap.
                    cannonShift[i] += (20 * accel[i]) >> 7;

                    if (cannonRate[i] == 32) {
                        accel[i] += 600;

                        if (accel[i] > 6000)
                            accel[i] = 6000;
                    } else {
                        accel[i] += 500;

                        if (accel[i] > 5000)
                            accel[i] = 5000;
                    }

                    int tx = cannonX[i] + 7;
                    int ty = (cannonShift[i] >> 7) + (cannonRate[i] >> 1) - 7;

                    int tileIndex = pixelToTile(tx, ty);

                    if (tileTypes[tileIndex] == 3) {
                        cannonBottom[i] = -400;
                        // Snaps down to the top of the tile that was hit.
                        cannonShift[i] -= (ty % 20) << 7;
                    }
                }
            }
        }
    }

    public void updatePath(int i) {
        try {
            int speed;
            // A negative flagHidden parks the path for good; it is set to -1 when pathwayDelay is
            // 0.
            if (flagHidden[i] < 0)
                return;

            // While the delay counts down the block sits at the first point and flagStatus stays
            // -1.
            if (flagHidden[i] > 0) {
                flagStatus[i] = -1;

                blockPositions[i << 1] = pathwayXs[i][0];
                blockPositions[(i << 1) + 1] = pathwayYs[i][0];

                flagHidden[i] = decayToward(flagHidden[i], 70);
                return;
            }

            // -1 means the run has finished or is reset and is waiting on flagHidden, so nothing
            // moves.
            if (flagStatus[i] == -1)
                return;

            speed = 2000;

            int x = blockPositions[i << 1];
            int y = blockPositions[(i << 1) + 1];

            // flagStatus packs the segment in the bits above 10 and the fraction in the low 10
            // bits, as in stepAlongPath, but this path is not looped: passing the last segment
            // ends the run.
            int seg = flagStatus[i] >> 10;
            int nextSeg = (seg + 1) % pathwayLen[i];
            int frac = flagStatus[i] - (seg << 10);
            int remain = 1024 - frac;

            int progress = flagStatus[i];
            int x0 = pathwayXs[i][seg];
            int y0 = pathwayYs[i][seg];
            int dxSeg = pathwayXs[i][nextSeg] - x0;
            int dySeg = pathwayYs[i][nextSeg] - y0;

            // Vertical segments move twice as fast as flat ones.
            if (dySeg != 0)
                speed = 2 * speed;

            int step = scaledDelta(speed, dxSeg, dySeg);

            if (step >= remain)
                step = remain;

            flagStatus[i] += step;

            // After the last point the block jumps back to the start, sparks appear at the last
            // drawn spot and the delay starts again.
            if (flagStatus[i] > ((pathwayLen[i] - 1) << 10)) {
                blockPositions[i << 1] = pathwayXs[i][0];
                blockPositions[(i << 1) + 1] = pathwayYs[i][0];

                flagStatus[i] = -1;

                if (pathwayDelay[i] == 0)
                    flagHidden[i] = -1;
                else
                    flagHidden[i] = pathwayDelay[i];

                spawnSparks(x, y);
            }

            // These use the fraction from before the step, so the drawn spot is one step behind
            // flagStatus.
            blockPositions[i << 1] = x0 + ((frac * dxSeg) >> 10);
            blockPositions[(i << 1) + 1] = y0 + ((frac * dySeg) >> 10);
        } catch (Exception _ex) {
            return;
        }
    }

    public void drawSparks(Graphics graphics, int x, int y) {
        if (pillarTimer <= 0)
            return;

        graphics.setClip(0, 0, 176, 182);

        for (int i = 0; i < 10; i++) {
            int spx = (sparkX[i] >> 7) - x - 1;
            int spy = (sparkY[i] >> 7) - y - 1;

            if (inViewport(spx, spy, 4, 4)) {
                graphics.setColor(64, 192, 255);
                graphics.fillRect(spx, spy, 4, 4);
                graphics.setColor(255, 255, 255);
                graphics.fillRect(spx, spy, 3, 3);
            }
        }
    }

    public void updateSparks() {
        if (pillarTimer <= 0)
            return;

        for (int i = 0; i < 10; i++) {
            // The X and Y step arrays are used crossed over: pathStepY moves X. pathStepX is the
            // vertical speed, and gravity adds 54 to it each step.
            sparkX[i] += pathStepY[i];
            sparkY[i] += pathStepX[i];
            pathStepX[i] += 54;
        }

        pillarTimer = decayToward(pillarTimer, 70);
    }

    public void spawnSparks(int x, int y) {
        pillarTimer = 600;

        for (int i = 0; i < 10; i++) {
            // Ten sparks are spread from about -45 to 55 by angle, plus random jitter.
            int angleValue = (90 * i) / 9 - 45 + randomInt(20);

            sparkX[i] = (x + randomInt(5)) << 7;
            sparkY[i] = (y + randomInt(5)) << 7;
            pathStepY[i] = (20 * angleCos(angleValue)) / 24;
            pathStepX[i] = (20 * angleSin(angleValue)) / 24;
        }
    }

    public void updateCrawler(int i) {
        try {
            if (inViewport(
                    blockRectX[i] - cameraX3,
                    blockRectY[i] - cameraY3,
                    blockRectW[i],
                    blockRectH[i]) &&
                    blockRectKind[i] > 0) {
                int angleVal = angle[i];

                if (angleVal > 6656)
                    angleVal -= 6656;

                // Speed runs from 1300 at the ends of the 6656 angle range to 3250 in the middle.
                // Example: angleVal 3328 gives 130*25.
                int speed = 130 * (25 - (15 * abs(angleVal - 3328)) / 3328);

                if (blockRectPhase[i] >= 0)
                    speed = 2 * speed / 3;

                int[] state = stepAlongPath(speed, angle[i], blockRectPathX[i], blockRectPathY[i]);

                angle[i] = state[0];
                blockRectSpeed[i] = state[1];
                blockRectDir[i] = state[2];
                blockRectActive[i] = state[3];

                int dx = blockRectSpeed[i] - cameraX3;
                int dy = blockRectDir[i] - cameraY3;

                if (blockRectPhase[i] >= 0 && inViewport(dx, dy, 37, 25)) {
                    if (blockRectPhase[i] > 0) {
                        // Cooldown stops just above 1000 until the path is at angle 0 or 7168, so
                        // the next attack starts at that point.
                        if (blockRectPhase[i] < 1000 ||
                                blockRectPhase[i] - 70 >= 1000 ||
                                angle[i] == 0 ||
                                7168 == angle[i]) {
                            blockRectPhase[i] = decayToward(blockRectPhase[i], 70);
                        }
                    } else {
                        int py;
                        int px = cameraX2 + 9 - (blockRectSpeed[i] + 18);
                        py = cameraY4 + 15 - (blockRectDir[i] + 25);

                        if (abs(px) < 20 && py > 0 && py < 100) {
                            int vx = 100;

                            if (blockRectActive[i] == 0)
                                vx = -vx;

                            blockRectPhase[i] = 3000;

                            spawnUnit(20, vx, 200, blockRectSpeed[i] + 18, blockRectDir[i] + 25);
                        }
                    }
                }
            }
        } catch (Exception _ex) {
            return;
        }
    }

    public int scaledDelta(int base, int dx, int dy) {
        // The divisor grows with segment length, so long segments advance in smaller fractional
        // steps and on-screen speed stays roughly even. Example: base 650 on a 100-pixel segment
        // gives divisor 60 and a step of 10 per 1024.
        int divisor = (12 * distance(dx, dy)) / 20;

        // Guards zero-length segments (two equal points) against division by zero.
        if (divisor < 1)
            divisor = 1;

        int result = base / divisor;

        // At least 1 so a position always moves forward and can never stall on a very long
        // segment.
        if (result < 1)
            return 1;

        return result;
    }

    public void updateSwing(int i) {
        platformRight[i] = blockY[i];
        // A triangle wave over enemyStep moves blockY up to 26 pixels below baseY and back.
        blockOffset[i] = (blockOffset[i] + 70) % enemyStep;

        int phase = blockOffset[i];

        if (phase > enemyStep >> 1)
            phase = enemyStep - phase;

        blockY[i] = baseY[i] + (26 * phase) / (enemyStep >> 1);

        // When the focused index is this block, focusDelta holds its movement this step, with 7
        // fraction bits.
        if (activeIndex - blockerCount == i) {
            focusOffset = 0;
            focusDelta = (blockY[i] - platformRight[i]) << 7;
        }
    }

    // Advances a position along a closed path; pos holds the segment index in its
    // upper bits and the progress within the segment in its lower 10 bits.
    // Returns {new pos, x, y, 1 if moving right else 0}.
    public int[] stepAlongPath(int speed, int pos, int[] xs, int[] ys) {
        // Returns a fresh array each call. Position and x/y use the fraction from before the step,
        // so the returned point lags one step behind the returned pos. Example: pos 2560 is
        // segment 2 at 512/1024, halfway from point 2 to point 3.
        int[] result = new int[4];
        int length = xs.length;

        int seg = pos >> 10;
        int next = (seg + 1) % length;
        int frac = pos - (seg << 10);
        int remain = 1024 - frac;

        int x0 = xs[seg];
        int y0 = ys[seg];
        int dx = xs[next] - x0;
        int dy = ys[next] - y0;

        int step = scaledDelta(speed, dx, dy);

        // Clamping to the rest of the segment makes the position land exactly on the next segment
        // start instead of skipping past a vertex.
        if (step >= remain)
            step = remain;

        // Wraps past the last segment back to segment 0, so the path is treated as a closed loop
        // from the last point to the first.
        result[0] = (pos + step) % (length << 10);
        result[1] = x0 + ((frac * dx) >> 10);
        result[2] = y0 + ((frac * dy) >> 10);

        // A purely vertical or leftward segment reports 0, so callers keep "not right" for those.
        if (dx > 0)
            result[3] = 1;
        else
            result[3] = 0;

        return result;
    }

}
