import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public class BattleScene extends GameScreen {
    private int cameraX;
    int rows;
    private int cameraX2;
    private int cameraY4;
    private int bestScore;
    private int damageTimer;
    private boolean extraFlag;
    private int scrollStep;
    private int cooldownA;
    private int charge;
    private byte[] tiles;
    private int idleTicks;
    private int blinkTimer;
    private int[] bulletX = new int[5];
    private int[] bulletY = new int[5];
    private int[] bulletType = new int[5];
    private int[] bulletTtl = new int[5];
    private int effectIndex = 0;
    private int hitTileX;
    private int hitTileY;
    private int activeIndex;
    private int focusOffset;
    private int savedCol;
    private int savedRow;
    private boolean[] blockedFlags;
    private int currentLevel = 0;
    private int lastTriggerId;
    private int[] triggerWidth;
    private int[] triggerHeight;
    private int[] triggerX;
    private int[] triggerY;
    private int[] triggerId;
    private int[] blockY;
    private int[] baseY;
    private int[] blockX2;
    private int[] blockY2;
    private int[] areaW;
    private int[] areaH;
    private boolean[] blockActive;
    private int[] blockerIds;
    private int[] gateLeft;
    private int[] gateTop;
    private int[] gateRight;
    private int[] gateBottom;
    private boolean[] gateOpen;
    private int[] gateSwitchId;
    private int[] pickupX;
    private int[] pickupY;
    private int[] pickupWidth;
    private int[] pickupHeight;
    private int[] pickupValue;
    private int[] pickupType;
    private int[] springX;
    private int[] springY;
    private int[] cellTypes;
    private int[] cellIds;
    private int[] enemyOriginX;
    private int[] enemyTargetX;
    private int[] segmentCount;
    private int[] enemyX;
    private int[] enemyY;
    private int[] alive;
    private int bossCount;
    private int[] bossX;
    private int[] bossY;
    private int[] bossState;
    private int[] bossAttack;
    private int[] bossHealth;
    private int blockRectCount;
    private int[] blockRectActive;
    private int[] blockRectSpeed;
    private int[] blockRectDir;
    private int[] blockRectKind;
    private int[] blockRectPhase;
    private int[] arrowSpeed;
    private int[] buffY;
    private int[] active2;
    private int[] bombX;
    private int[] bombY;
    private int[] bombFacing;
    private int[] alive2;
    private int[] bombMode;
    private int cannonCount;
    private int[] cannonDelay;
    private int[] cannonTimer;
    private int[] cannonBottom;
    private int elevatorBase;
    private int[] cannonRange;
    private int blockCount3;
    private int[] pathwayWait;
    private int[] flagStatus;
    private boolean airborne;
    private int facing;
    private int[] killThresholds = {0, 3, 6, 9, 11, 14};
    private int[] hazardX;
    private int[] hazardY;
    private int[] sceneOrder;
    int blockerCount;
    private int heroVelX;
    private int action;
    int blockCount;
    private int fireCooldown;
    private int gravityStep;
    private int heroPixelX;
    int playerY;
    private int ammoCount;
    private int mapWidth;
    private int mapHeight;
    private int attackTimer;
    private int healthValue;
    private int areaOffset;
    private Image imgBuff = null;
    private int hitCount;
    private int respawnTimer;
    private int bonusTimer2;
    private int bestDistance;
    private int fireDelay;
    private int cursorIndex;
    int pickupCount;

    int buffCount;

    int bombCount;

    int enemyCount;

    /**
     * Clamps the hero to a one-pixel margin at the left, top and right map edges and zeroes the
     * matching speed so it does not push on into the edge. Positions handed to setTargetX/Y are
     * pixels shifted left by 7, so 1 * 128 is pixel 1.
     */
    public void keepPlayerInView(int x, int y) {
        if (cameraX2 < 1) {
            setTargetX(1 * 128);
            fireDelay = 0;
        }
        // cameraY4(最小値制限)
        if (cameraY4 < 1) {
            setTargetY(1 * 128);
            fireCooldown = 0;
        }
        // x + len(最大値制限)
        if (cameraX2 + 19 > (mapWidth * 20) - 2) {
            setTargetX(((mapWidth * 20) - 2 - 19) << 7);
            fireDelay = 0;
        }
    }

    private int getAnimationIndex() {
        if (charge > 0) {
            return 5;
        }
        if (action == 10) {
            return 0;
        }
        if ((landsOnFloor(cameraX2, cameraY4, 19, 31, fireDelay, fireCooldown)
                && (action == 0 || action == 2 || action == 6 || action == 12 || action == 8))
                || action == 9) {

            if (!blockedFlags[3] && !blockedFlags[5] && !blockedFlags[6] && !blockedFlags[1] && !blockedFlags[8] && !blockedFlags[7]) {
                return 2;
            } else {
                return getFrame();
            }
        }
        if (action == 10) {
            return 3;
        }
        if (action == 5) {
            if (!blockedFlags[0] && !blockedFlags[2]) {
                return 4;
            } else {
                return 3 + getFrame();
            }
        }
        if (action == 3) {
            if (!blockedFlags[0] && !blockedFlags[5] && !blockedFlags[6] && !blockedFlags[2] && !blockedFlags[7] && !blockedFlags[8]) {
                return 4;
            } else {
                return 3 + getFrame();
            }
        }
        if (action == 7) {
            return 3;
        }
        return 0;
    }

    /**
     * Moves x by dist in steps of at most one pixel (128 units) and stops at the first step whose
     * tile collides. The result is x plus the distance covered before that, so a blocked move
     * returns a shorter distance instead of overlapping the wall.
     */
    private int sweepHorizontal(int x, int y, int dist) {
        int moved = 0;
        int tileY = y >> 7;
        // The loop ends as soon as moved equals dist, so a zero dist returns x unchanged. The last
        // step is trimmed so moved never overshoots dist in either direction.
        while (moved != dist
                && !collidesEitherBlock(((x + moved) >> 7), tileY, 19, 31, dist, 0)) {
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
     * Vertical counterpart of sweepHorizontal. It also sets attackTimer, a 1024-based fraction
     * that updateFrame uses afterwards to scale horizontal movement.
     */
    private int sweepVertical(int x, int y, int dist) {
        int moved = 0;
        int originalDist = dist;
        int px = x;
        int py = y;
        int cameraY4 = this.cameraY4;
        int tileX = px >> 7;
        boolean ceiling = hitsCeiling(tileX, py >> 7, 19, 31, 0, dist);
        boolean floor = landsOnFloor(tileX, py >> 7, 19, 31, 0, dist);
        // 1024 means full horizontal movement. It is lowered below only when vertical travel is
        // cut short.
        attackTimer = 1024;
        boolean hasTarget = false;

        // Landing on a moving platform snaps dist so the box bottom ends one pixel above the
        // platform top. Indices below blockerCount address door blocks; the rest address blocks at
        // activeIndex - blockerCount.
        if (action != 9 && action != 5 && action != 7 && action != 10
                && overlapsPlatform(cameraX2, (py + dist) >> 7, 19, 31, fireCooldown, cameraY4)) {
            hasTarget = true;
            if (activeIndex < blockerCount) {
                dist = ((blockY2[activeIndex] - (columnIndex(this.cameraY4, 31) + 1)) << 7);
            } else {
                dist = ((blockY[activeIndex - blockerCount] - (columnIndex(this.cameraY4, 31) + 1)) << 7);
            }
        }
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
            if (landsOnFloor(tileX, (py + moved) >> 7, 19, 31, 0, dist)) {
                floor = true;
                fireCooldown = 0;
            } else if (hitsCeiling(tileX, (py + moved) >> 7, 19, 31, 0, dist)) {
                ceiling = true;
                fireCooldown = 0;
            }
        }
        if (hasTarget && dist == moved) {
            setGameMode(9);
            fireCooldown = 0;
            // When the platform snap shortened a downward move, horizontal speed is dropped and
            // scaled by the covered share. For example, 256 of 512 units gives attackTimer 512,
            // which halves the step.
            if (originalDist > 0 && moved != originalDist) {
                fireDelay = 0;
                heroVelX = 0;
                attackTimer = abs(1024 * moved / originalDist);
            }
        }
        if (!floor) {
            if (action == 0) {
                setGameMode(1);
            }
        } else {
            // The same scaling applies on a floor hit during a fall, unless touchesSpecialAbove
            // reports contact.
            if (dist > 0
                    && (action == 1 || action == 8 || action == 6 || action == 12)
                    && !touchesSpecialAbove(tileX, (py + moved) >> 7, 19, 31, 0, dist)) {
                fireDelay = 0;
                heroVelX = 0;
                attackTimer = abs(1024 * moved / dist);
            }
            if (!(action == 2 || action == 5 || action == 10 || action == 7 || action == 3)) {
                setGameMode(0);
                fireCooldown = 0;
            }
        }
        return py + moved;
    }

    /**
     * Like keepPlayerInView but for both axes, and without touching speeds. The bottom limit uses
     * the 31-pixel box height.
     */
    private void clampToMap() {
        if (cameraX2 + 19 >= 20 * mapWidth - 1) {
            setTargetX(((20 * mapWidth - 2 - 19)) << 7);
        }
        if (cameraX2 < 1) {
            setTargetX(1 * 128);
        }
        if (cameraY4 + 31 >= 20 * mapHeight - 1) {
            setTargetY(((20 * mapHeight - 2 - 31)) << 7);
        }
        if (cameraY4 < 1) {
            setTargetY(1 * 128);
        }
    }

    /**
     * One game tick. Timers advance or decay by 70 per call, so all durations below, such as 1500
     * and 3000, count in the same unit.
     */
    private void updateFrame() {
        int cameraY4 = this.cameraY4;
        int cameraX2 = this.cameraX2;
        int iMovedX;
        int iMovedY;
        cameraX += 70;
        blinkTimer = decayToward(blinkTimer, 70);
        charge = decayToward(charge, 70);
        if (extraFlag) {
            scrollStep += 70;
            if (scrollStep > 1400) {
                scrollStep = 1400;
            }
        }
        cooldownA = decayToward(cooldownA, 70);
        updateHero();

        // Speeds are stored scaled: 20/12 turns them into fixed-point units. For example,
        // fireCooldown 600 moves 1000 units, about 7.8 pixels.
        iMovedX = 20 * fireDelay / 12;
        iMovedY = 20 * fireCooldown / 12;

        boolean inSpecial = touchesSpecialAbove(this.cameraX2, this.cameraY4, 19, 31, 0, iMovedY);

        // fireDelay follows heroVelX. Inside a special area it eases by 28 per tick; elsewhere it
        // snaps at once.
        if (fireDelay < heroVelX) {
            if (inSpecial) {
                fireDelay += 28;
                if (fireDelay > heroVelX) {
                    fireDelay = heroVelX;
                }
            } else {
                fireDelay = heroVelX;
            }
        } else {
            if (fireDelay > heroVelX) {
                if (inSpecial) {
                    fireDelay -= 28;
                    if (fireDelay < heroVelX) {
                        fireDelay = heroVelX;
                    }
                } else {
                    fireDelay = heroVelX;
                }
            }
        }

        // In airborne actions, falling speed grows by 200 per tick up to 600. Only once at that
        // cap does horizontal speed bleed off by 16 toward zero.
        if (action == 1 || action == 2 || action == 6 || action == 12 || action == 8) {
            fireCooldown += 200;
            if (fireCooldown > 600) {
                fireCooldown = 600;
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

        respawnTimer = decayToward(respawnTimer, 70);
        // Contact damage is checked only while respawnTimer is zero. This gives the grace period
        // that loseLife starts.
        if (respawnTimer == 0 && hitsEnemy(this.cameraX2, this.cameraY4, 19, 31)) {
            loseLife();
        }
        {
            if (action == 3) {
                fireDelay = 0;
                heroVelX = 0;
                iMovedX = 0;
            } else if (action == 7) {
                fireDelay = 0;
                heroVelX = 0;
                fireCooldown = 0;
                iMovedX = 0;
                iMovedY = 0;
            } else if (action == 10) {
                // On a slide path, speed grows by 8 up to 48 per tick. Passing the last segment
                // (128 units per segment) ends the slide in action 12.
                areaOffset += healthValue;
                healthValue += 8;
                if (healthValue > 48) {
                    healthValue = 48;
                }
                if (areaOffset > 128 * (segmentCount[ammoCount] - 1)) {
                    heroVelX = 0;
                    fireCooldown = 0;
                    setGameMode(12);
                }
                setTargetX(((interpolateX(ammoCount, areaOffset) - 9) << 7));
                setTargetY(((interpolateY(ammoCount, areaOffset) - 7) << 7));
            } else if (action == 5) {
                setTargetX(((interpolateTop(ammoCount, areaOffset) - 9) << 7));
                setTargetY(((interpolateBottom2(ammoCount, areaOffset) - 15) << 7));
            } else if (action == 9) {
                iMovedX += focusOffset;
                if (activeIndex < blockerCount) {
                    iMovedY = ((blockY2[activeIndex] - (columnIndex(this.cameraY4, 31) + 1)) << 7);
                } else {
                    iMovedY = ((blockY[activeIndex - blockerCount] - (columnIndex(this.cameraY4, 31) + 1)) << 7);
                }
            }
            // Path-bound actions 10 and 5 place the hero directly. All others sweep vertically
            // first, so attackTimer is known before the horizontal step is scaled.
            if (action == 10 || action == 5) {
            } else {
                setTargetY(((sweepVertical(heroPixelX, gravityStep, iMovedY))));
                iMovedX = attackTimer * iMovedX / 1024;
                setTargetX(((sweepHorizontal(heroPixelX, gravityStep, iMovedX))));
                clampToMap();
            }
        }
        {
            // Springs below are checked before springs above, and both before ledge grabs. Only
            // the first match in this chain can change the action.
            if (checkSpringBelow(this.cameraX2, this.cameraY4, 19, 31, iMovedX, 0)) {
                if (action == 1 || action == 6 || action == 12 || action == 8) {
                    setGameMode(3);
                }
            } else {
                if (checkSpringAbove(this.cameraX2, this.cameraY4, 19, 31, iMovedX, 0)) {
                    if (action == 1 || action == 6 || action == 12 || action == 8) {
                        setGameMode(3);
                    }
                } else {
                    if (tryGrabAbove(this.cameraX2, this.cameraY4, 19, 31, iMovedX, 0)) {
                        // savedCol/savedRow stop a hero already in action 8 from grabbing the same
                        // tile again at once.
                        if ((action != 8 || savedCol != hitTileX || savedRow != hitTileY)
                                && (action == 1 || action == 6 || action == 12 || action == 8)) {
                            setGameMode(7);
                            clearAllFlags();
                            setTargetX((hitTileX * 20 - 6) << 7);
                            setTargetY((hitTileY * 20 + 5) << 7);
                            savedCol = hitTileX;
                            savedRow = hitTileY;
                            setTargetX((heroPixelX + (1 * 1280)));
                            setTargetY(gravityStep - (512));
                        }
                    } else {
                        if (tryGrabBelow(this.cameraX2, this.cameraY4, 19, 31, iMovedX, 0)) {
                            if ((action != 8 || savedCol != hitTileX || savedRow != hitTileY)
                                    && (action == 1 || action == 6 || action == 12 || action == 8)) {
                                setGameMode(7);
                                clearAllFlags();
                                setTargetX((hitTileX * 20 + 6) << 7);
                                setTargetY(((hitTileY * 20 + 5)) << 7);
                                savedCol = hitTileX;
                                savedRow = hitTileY;
                                setTargetX((heroPixelX + (-1 * 1280)));
                                setTargetY(gravityStep - (512));
                            }
                        }
                    }
                }
            }
        }
        collectTiles(this.cameraX2, this.cameraY4, 19, 31, fireDelay, fireCooldown);

        {
            if (action == 6 || action == 1 || action == 2 || action == 12 || action == 8) {
                int[] path = findNearestPath(this.cameraX2, this.cameraY4);
                boolean active = true;
                // path[0] is -1 when no path is near. An existing action 6 on the same path is
                // left alone, so the ride is not restarted every tick.
                if (path[0] != -1) {
                    active = true;
                } else {
                    active = false;
                }
                if (active) {
                    if (action != 6 || path[0] != ammoCount) {
                        if (action == 6) {
                            clearAllFlags();
                        }
                        heroVelX = 0;
                        fireDelay = 0;
                        fireCooldown = 0;
                        setGameMode(5);
                        ammoCount = path[0];
                        areaOffset = path[1];
                        setTargetX(((interpolateTop(ammoCount, areaOffset) - 9) << 7));
                        setTargetY(((interpolateBottom2(ammoCount, areaOffset) - 15) << 7));
                    }
                } else {
                    int[] path2 = findNearestSlope(this.cameraX2, this.cameraY4);
                    boolean active2 = true;
                    if (path2[0] != -1) {
                        active2 = true;
                    } else {
                        active2 = false;
                    }
                    if (active2) {
                        if (action != 12 || path2[0] != this.ammoCount) {
                            if (action == 12) {
                                clearAllFlags();
                            }
                            heroVelX = 0;
                            fireDelay = 0;
                            fireCooldown = 0;
                            healthValue = 0;
                            setGameMode(10);
                            ammoCount = path2[0];
                            areaOffset = path2[1];
                            // Facing follows the slope direction: 1 when the target end lies to
                            // the right of the origin.
                            if (enemyTargetX[ammoCount] > enemyOriginX[ammoCount]) {
                                facing = 1;
                            } else {
                                facing = 0;
                            }

                            setTargetX(((interpolateX(ammoCount, areaOffset) - 9) << 7));
                            setTargetY(((interpolateY(ammoCount, areaOffset) - 7) << 7));
                        }
                    }

                }
            }
        }
        if (action == 3) {
            if (fireCooldown > 0) {
                fireCooldown = 0;
            } else if (fireCooldown < 0) {
                fireCooldown = 0;
            }
        } else {
            if (action == 0 || action == 9 || landsOnFloor(this.cameraX2, this.cameraY4, 19, 31, fireDelay, fireCooldown)) {
                heroVelX = 0;
            }
        }
        if (action == 9) {
            if (!overlapsPlatform(this.cameraX2, this.cameraY4, 19, 31, fireCooldown, cameraY4)) {
                setGameMode(1);
            }
        }
        checkTileContacts(this.cameraX2, this.cameraY4, 19, 31);
        checkTriggerZones(this.cameraX2, this.cameraY4, 19, 31);
        checkPickupZones(this.cameraX2, this.cameraY4, 19, 31);

        // 80 pixels is the search radius. findNearest leaves cursorIndex at -1 when nothing
        // qualifies. Springs and hazards are only considered when no enemy was found.
        bestDistance = 8 * 10;
        cursorIndex = -1;
        if (!(action == 7 || action == 3)) {
            int centerX = this.cameraX2 + 9;
            int centerY = this.cameraY4 + 15;
            int boxH = 31;
            int boxW = 19;
            int facing = this.facing;

            findNearest(centerX, centerY, alive, enemyX, enemyY, 22, 27, facing, bestDistance, 18);
            findNearest(centerX, centerY, active2, arrowSpeed, buffY, 20, 25, facing, bestDistance, 13);
            findNearest(centerX, centerY, blockRectKind, blockRectSpeed, blockRectDir, 37, 25, facing, bestDistance, 16);
            findNearest(centerX, centerY, alive2, bombX, bombY, 25, 26, facing, bestDistance, 14);

            if (bossCount > 0 && (bossState[0] > 0 || (bossAttack[0] != 0 && bossAttack[0] != 3))) {
                findNearest(centerX, centerY, bossHealth, bossX, bossY, 40, 56, facing, bestDistance, 20);
            }

            if (cursorIndex == -1) {
                findNearest(centerX, centerY, null, springX, springY, 20, 20, facing, bestDistance, 10);
                if (cursorIndex == -1) {
                    findNearest(centerX, centerY, null, hazardX, hazardY, 20, 20, facing, bestDistance, 3);
                }
            }
        }
        if (action != 3) {
            if (isLedgeEnd(this.cameraX2, this.cameraY4, 19, 31, iMovedX, iMovedY)) {
                // Standing on a non-door platform, the ledge counts as fatal only when the block
                // has risen more than 19 above its base.
                if (action == 9 && activeIndex >= blockerCount) {
                    int h1 = 19 - (blockY[activeIndex - blockerCount] - baseY[activeIndex - blockerCount]);
                    if (h1 < 0) {
                        loseLife();
                    }
                } else {
                    loseLife();
                }
            }
        }
    }

    /**
     * Only the first overlapping trap fires, and the method returns at once.
     */
    public boolean checkTrapHit(int x, int y, int w, int h) {
        for (int index = 0; index < playerY; index++) {
            if (overlaps(x, y, w, h, springX[index], springY[index], 20, 20)) {
                triggerTrap(index);
                return true;
            }
        }
        return false;
    }

    public boolean hitsPlayerRect(int x, int y, int w, int h) {
        boolean hit = false;
        if (overlaps(x, y, w, h, cameraX2, cameraY4, 19, 31)) {
            loseLife();
            hit = true;
        }
        return hit;
    }

    /**
     * A hit costs a life only outside the 1500 grace period. Once no lives remain, the state
     * request is repeated on every call.
     */
    public void loseLife() {
        if (hitCount > 0) {
            if (respawnTimer == 0) {
                hitCount--;
                respawnTimer = 1500;
                bonusTimer2 = 3000;
            }
        }
        if (hitCount <= 0) {
            requestState(1, 100);
        }
    }

    public void showLevelScreen(int level) {
        initTextBox(Font.getFont(64, 1, 8), 2, 30, 172, 121, true);
        wrapText(GameMIDlet.getText(sceneOrder[level]), 1);
        clearAllFlags();
        clearPrimaryFlags();
    }

    /**
     * Nothing happens when the gate is already in the requested state, so the flash is queued only
     * on a real change.
     */
    public void setGateOpen(int gate, boolean open) {
        if (open != gateOpen[gate]) {
            int left = gateLeft[gate] * 20;
            int top = gateTop[gate] * 20;
            int right = gateRight[gate] * 20;
            int bottom = gateBottom[gate] * 20;
            gateOpen[gate] = open;
            queueFlash(left, top, right, bottom);
        }
    }

    public void setDoorOpen(int door, boolean open) {
        if (open != blockActive[door]) {
            int x = blockX2[door];
            int y = blockY2[door];
            int w = areaW[door];
            int h = areaH[door];
            blockActive[door] = open;
            queueFlash(x, y, w, h);
        }
    }

    /**
     * Every door, gate, cannon and pathway bound to id reacts. Cannons and pathways respond only
     * to state 0, and only from their resting values.
     */
    public void triggerSwitch(int id, int state) {
        for (int index = 0; index < blockerCount; ++index) {
            if (blockerIds[index] == id) {
                // Toggle logic: 2 = Toggle, 0 = Open, 1 = Close
                if (state == 2) {
                    setDoorOpen(index, !blockActive[index]);
                } else {
                    setDoorOpen(index, state == 0);
                }
            }
        }

        for (int index = 0; index < blockCount; ++index) {
            if (gateSwitchId[index] == id) {
                boolean wasOpen = gateOpen[index];
                if (state == 2) {
                    setGateOpen(index, !gateOpen[index]);
                } else {
                    setGateOpen(index, state == 0);
                }

                // Rebuild if changed
                if (gateOpen[index] != wasOpen) {
                    buildBlock(index);
                }
            }
        }

        for (int index = 0; index < cannonCount; ++index) {
            if (cannonDelay[index] == id && cannonTimer[index] == 0
                    && cannonBottom[index] == elevatorBase + cannonRange[index]
                    && state == 0) {
                // Moving the bottom one below its rest position leaves the value that this check
                // requires, so a second trigger is ignored until the cannon resets.
                cannonBottom[index] = elevatorBase + cannonRange[index] - 1;
            }
        }

        for (int index = 0; index < blockCount3; ++index) {
            if (pathwayWait[index] == id && flagStatus[index] == -1 && state == 0) {
                flagStatus[index] = 0;
            }
        }
    }

    /**
     * Every cell at the same coordinates as the trap fires its own switch, including the trap's
     * own entry. This lets stacked cells drive several targets.
     */
    public void triggerTrap(int index) {
        int x = springX[index];
        int y = springY[index];
        addEffect(13, x + 10, y + 10);

        for (int j = 0; j < playerY; j++) {
            if (springX[j] == x && springY[j] == y) {
                triggerSwitch(cellIds[j], cellTypes[j]);
            }
        }
    }

    /**
     * Type 13 effects turn into type 14 once 400 or less remains, so the second phase plays for
     * the remaining time.
     */
    public void updateEffects() {
        for (int index = 0; index < 5; index++) {
            if (bulletTtl[index] > 0) {
                bulletTtl[index] -= 70;
                if (bulletType[index] <= 0) {
                    bulletType[index] = 0;
                }
                if (bulletType[index] == 13) {
                    if (bulletTtl[index] <= 400) {
                        bulletType[index] = 14;
                    }
                }
            }
        }
    }

    /**
     * Effects live in a ring of 5 slots; a sixth effect overwrites the oldest.
     */
    public void addEffect(int type, int x, int y) {
        bulletType[effectIndex] = type;
        bulletX[effectIndex] = x;
        bulletY[effectIndex] = y;
        if (type == 12) {
            bulletTtl[effectIndex] = 500;
        } else if (type == 14) {
            bulletTtl[effectIndex] = 400;
        } else {
            bulletTtl[effectIndex] = 800;
        }
        effectIndex = (effectIndex + 1) % 5;
    }

    /**
     * Each call takes one point of health. At zero it shows effect 13, otherwise 14. The hit point
     * is offset to the sprite centre.
     */
    public void updateEntity(int type, int index) {
        int x = 0;
        int y = 0;
        int nextType = -1;

        switch (type) {
            case 16:
                blockRectKind[index]--;
                x = blockRectSpeed[index] + 18;
                y = blockRectDir[index] + 12;
                if (blockRectKind[index] <= 0) {
                    nextType = 13;

                    // A destroyed block spawns unit 20 only when its phase lies in 0..999. The
                    // spawn offset is 100 and is mirrored when blockRectActive is 0.
                    if (blockRectPhase[index] >= 0 && blockRectPhase[index] < 1000) {
                        int offset = 100;
                        if (blockRectActive[index] == 0) {
                            offset = -offset;
                        }
                        spawnUnit(20, offset, 200, blockRectSpeed[index] + 18, blockRectDir[index] + 25);
                    }
                } else {
                    nextType = 14;
                }
                break;

            case 18:
                alive[index]--;
                x = enemyX[index] + 11;
                y = enemyY[index] + 13;
                if (alive[index] <= 0) {
                    nextType = 13;
                } else {
                    nextType = 14;
                }
                break;

            case 13:
                active2[index]--;
                x = arrowSpeed[index] + 10;
                y = buffY[index] + 12;

                if (active2[index] <= 0) {
                    nextType = 13;
                } else {
                    nextType = 14;
                }
                break;

            case 14:
                int dirX = cameraX2 + 9 - bombX[index] - 12;

                x = bombX[index] + 12;
                y = bombY[index] + 13;

                alive2[index]--;
                if (alive2[index] <= 0) {
                    nextType = 13;
                } else {
                    nextType = 14;
                    // Turn toward the player
                    if (bombMode[index] == 0) {
                        if (dirX < 0) {
                            bombFacing[index] = 0;
                        } else if (dirX > 0) {
                            bombFacing[index] = 1;
                        }
                    }
                }
                break;

            // Boss defeat gives a five-effect burst. Because the ring holds 5 slots, it replaces
            // every effect still playing.
            case 20:
                bossHealth[0]--;
                if (bossHealth[0] <= 0) {
                    x = bossX[0] + 20;
                    y = bossY[0] + 28;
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

    /**
     * All entity groups are tested, so one attack box can damage several targets in the same call.
     */
    public boolean checkEnemyHit(int x, int y, int w, int h) {
        boolean hit = false;

        for (int index = 0; index < buffCount; ++index) {
            if (active2[index] > 0 && overlaps(x, y, w, h, arrowSpeed[index], buffY[index], 20, 25)) {
                updateEntity(13, index);
                hit = true;
            }
        }

        for (int index = 0; index < bombCount; ++index) {
            if (alive2[index] > 0 && overlaps(x, y, w, h, bombX[index], bombY[index], 25, 26)) {
                updateEntity(14, index);
                hit = true;
            }
        }

        for (int index = 0; index < enemyCount; ++index) {
            if (alive[index] > 0 && overlaps(x, y, w, h, enemyX[index], enemyY[index], 22, 27)) {
                updateEntity(18, index);

                hit = true;
            }
        }

        if (bossCount > 0 && bossHealth[0] > 0) {
            if (overlaps(x, y, w, h, bossX[0], bossY[0], 40, 56)) {
                updateEntity(20, 0);
                hit = true;
            }
        }

        for (int index = 0; index < blockRectCount; ++index) {
            if (blockRectKind[index] > 0 && overlaps(x, y, w, h, blockRectSpeed[index], blockRectDir[index], 37, 25)) {
                updateEntity(16, index);

                hit = true;
            }
        }

        return hit;
    }

    /**
     * Exits cannot fire while bestScore is set or while a boss is still alive. Reaching the level
     * at killThresholds[5] (14) selects state 2 instead of 3.
     */
    public void checkTriggerZones(int x, int y, int w, int h) {
        if (bestScore != 0) {
            return;
        }
        if (bossCount != 0 && bossHealth[0] > 0) {
            return;
        }

        for (int index = 0; index < rows; ++index) {
            if (overlaps(x, y, w, h, triggerX[index], triggerY[index], triggerWidth[index], triggerHeight[index])
                    && damageTimer == 0 && bestScore == 0) {
                lastTriggerId = triggerId[index];
                if (currentLevel >= killThresholds[5]) {
                    requestState(2, 2000);
                } else {
                    requestState(3, 100);
                }
            }
        }
    }

    /**
     * A 1x1 probe at the box centre is used, so a pickup fires only when the centre is inside it.
     * It fires again on every tick the centre stays there.
     */
    public void checkPickupZones(int x, int y, int w, int h) {
        int centerX = x + (w >> 1);
        int centerY = y + (h >> 1);
        int probeW = 1;
        int probeH = 1;

        for (int index = 0; index < pickupCount; ++index) {
            if (overlaps(centerX, centerY, probeW, probeH, pickupX[index], pickupY[index], pickupWidth[index], pickupHeight[index])) {
                triggerSwitch(pickupType[index], pickupValue[index]);
            }
        }
    }

    /**
     * The right and bottom tests use >=, so boxes that only touch count as overlapping. For
     * example, x 0 with w 10 overlaps x2 10.
     */
    public boolean overlaps(int x, int y, int w, int h, int x2, int y2, int w2, int h2) {
        return x < x2 + w2 && x + w >= x2 && y < y2 + h2 && y + h >= y2;
    }

    /**
     * Out-of-range coordinates are clamped to the nearest edge tile, so lookups never leave the
     * array. Tile 102 reads as 0, and tiles 100 and 101 read as 6.
     */
    public int getTileType(int x, int y) {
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
        if (tile == (byte) 102) {
            return 0;
        }
        if (tile == (byte) 100 || tile == (byte) 101) {
            return 6;
        }
        return tile;
    }

}
