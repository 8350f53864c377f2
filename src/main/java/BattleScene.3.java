public class BattleScene extends BaseScene {

  // ==================================================================
  //                         STATE VARIABLES
  // ==================================================================

  private boolean auxFlag = false;
  private int hBattleL;
  private int cameraX3;
  private int cameraY3;
  private int auxValue;
  private int heroYFixed;
  private int cameraX2;
  private int cameraY4;
  private int heroVelX;
  private int fireCooldown;
  private int walkSpeed;
  private int action;
  private int facing;
  private int prizeTriggered;
  private int coinsCollected;
  private int starsCollected;
  private int hitCount;
  private int heldItemIndex;
  private int heldItemType;
  private boolean canThrow;
  private boolean charging;
  private int throwPower;
  private int chargeDelay;
  private int useTimer;
  private boolean itemUsed;
  /** Flash timer, set by startFlash. */
  private int flashTimer;
  private int bounceCount;
  private boolean pendingItemUse;
  private int hitTileX;
  private int hitTileY;
  private int bonusItemType;
  private int bonusItemX;
  private int bonusItemY;
  private int auxCounter;
  private boolean[] keysHeld;
  private boolean[] keysPressed;
  private boolean keepMomentum;
  private int[] bossNPascalRow;
  private int[] arrowSpeed;
  private int[] buffY;
  private int[] coinCounter;
  private int[] buffCollidedWithEnemy;
  private int[] coinDY;
  private int[] coinPrevY;
  private int[] coinX;
  private int[] coinAreas;
  private int[] auxTable;
  private int[] bossX;
  private int[] bossPrevY;
  private int[] bossY;
  private int[] flagColor;
  private boolean[] bossStates;
  private int[] bossColumnAreas;
  private int[] bossPascalRow;
  private int[] bossColumnH;
  private int[][] bossColumns;
  private int[] enemySeg;
  private int[] enemyX;
  private int[] bossVertices;
  private int[] platformPascalX;
  private int[] platformPascalRow;
  private int[] cursorStates;
  private int bossCount;
  private int[] bossHorizontalPascalRow;
  private int[] bossRow;
  private int[] cursorState;
  private int[] trapHp;
  private int escalatorCount;
  private int[] escalatorX;
  private int[] escalatorY;
  private int[] enemyAttackCharge;
  private int[] fireBallX;
  private int[] fireBallY;
  private int[] eductingY;
  private int[] buffX;
  private int[] bombY;
  private int[] eductingDirection;
  private int[] bombActive;
  private int[] polyCurX;
  private int[] polyCurY;
  private int bombTimer;
  private int[] slopeX;
  private int[] slopeXEnd;
  private int[] slopePrevY;
  private int[] slopeOrientation;
  private int[] floorConnectionRow;
  private int blockCount;
  private int[] pathwayXs;
  private int[][] escalatorEndX;
  private int[][] escalatorEndY;
  private int[] trapArmed;
  private int[] slopeY;
  private int[] tileAlive;
  int curveCount;
  int beetleCount;
  int columnCount;
  int buffCount;
  int solidBlockCount;
  int cursorCount;
  int fireBallCount;
  int projectileCount;
  int polyCount;
  int platformCount;
  int blockYverticalScroll;

  // ==================================================================
  //                              INPUT
  // ==================================================================

  /**
   * Processes the keys pressed this frame.
   */
  private void handleInput() {
    prepareInput();
    // A queued use runs only when heldItemType is 3 and heldItemIndex is 0; pendingItemUse stays
    // set until that holds.
    if (pendingItemUse && heldItemType == 3 && heldItemIndex == 0) {
      pendingItemUse = false;
      useItem(heldItemIndex);
    }
    if (keysPressed[4]) {
      // A new press is ignored while action is 3, 7 or 10, during a charge, or while chargeDelay
      // or useTimer is still running.
      if (action != 3 && action != 7 && action != 10 && !charging && chargeDelay == 0 && useTimer == 0) {
        if (heldItemType != -1 && canThrow && hitCount > 0) {
          throwPower = 1100;
          charging = true;
          chargeDelay = 500;
        } else {
          if (heldItemType != 3) {
            useTimer = 500;
            itemUsed = false;
          } else {
            useItem(heldItemIndex);
          }
          // Clears the held flag so the use needs a new press.
          keysHeld[4] = false;
        }
      }
    } else if (charging) {
      // The throw fires on the first frame key 4 is not pressed after a charge began. 550/1000
      // scales power 1100 to 605; integer division truncates.
      throwItem(1, throwPower * 550 / 1000, cameraX2, cameraY4, 19, 31, facing);
      charging = false;
    }
    // Only one use per useTimer period: itemUsed blocks repeats until key 4 resets it.
    if (useTimer > 0 && !itemUsed && !canThrow) {
      if (heldItemType == 10) {
        useSpecialItem(heldItemIndex);
        itemUsed = true;
      } else if (heldItemType != 3 && heldItemType != -1) {
        useItemOfType(heldItemType, heldItemIndex);
        itemUsed = true;
      }
    }
    if (action == 5) {
      handleMode5Input();
    } else if (action == 10) {
      handleMode10Input();
    } else {
      // Releasing key 2 ends action 2 and returns to 1.
      if (action == 2 && !keysPressed[2]) {
        setAction(1);
      }
      if (keysPressed[0]) {
        // The move runs if the action is not a spring-capable one, or if either of the two spring
        // probes (the current box, or the box 370 fixed units up, shifted down by 7) finds
        // nothing. The else branches run only when both find a spring.
        if (action != 12 && action != 8 && action != 1 && action != 6 && action != 3
            || !checkSpringAt(cameraX2, cameraY4, 19, 31, heroVelX, fireCooldown)
            || !checkSpringAt(cameraX2, heroYFixed - 370 >> 7, 19, 31, heroVelX, fireCooldown)) {
          if (action == 7) {
            fireCooldown = -864;
            setAction(8);
          } else if (action == 3) {
            if (!keepMomentum) {
              if (facing == 0) {
                walkSpeed = -92;
              } else {
                walkSpeed = 92;
              }
            }
            fireCooldown = -1080;
            setAction(1);
          } else if (action == 0 || action == 9) {
            fireCooldown = -1080;
            setAction(1);
          }
        } else if (action == 3) {
          fireCooldown = -370;
          // It climbs 370 per step; if no spring lies 740 ahead, up-related keys are dropped so
          // the climb stops at the end.
          if (!checkSpringAt(cameraX2, heroYFixed - 740 >> 7, 19, 31, heroVelX, fireCooldown)) {
            keysHeld[0] = false;
            keysHeld[6] = false;
            keysHeld[5] = false;
          }
        } else {
          setAction(3);
        }
      }
      if (keysPressed[2]) {
        if (action != 3 && action != 8 && action != 1 && action != 6 && action != 12 && action != 2
            || !checkSpringAt(cameraX2, cameraY4, 19, 31, heroVelX, fireCooldown)
            || !checkSpringAt(cameraX2, heroYFixed + 370 >> 7, 19, 31, heroVelX, fireCooldown)) {
          if (action == 7) {
            setAction(8);
          } else if (action != 6 && action != 8 && action != 12) {
            setAction(2);
          }
        } else if (action == 3) {
          fireCooldown = 370;
          // The same as the upward case, mirrored: it stops when no spring lies 740 below.
          if (!checkSpringAt(cameraX2, heroYFixed + 740 >> 7, 19, 31, heroVelX, fireCooldown)) {
            keysHeld[2] = false;
            keysHeld[8] = false;
            keysHeld[7] = false;
          }
        } else {
          setAction(3);
        }
      }
      if (keysPressed[1]) {
        walkSpeed = 370;
        facing = 1;
        // With no spring beside the box, climbing leaves it. Holding up at the same time turns
        // this into a jump.
        if (action == 3 && !checkSpringAt(cameraX2, cameraY4, 19, 31, heroVelX, fireCooldown)) {
          if (keysPressed[0]) {
            fireCooldown = -1080;
          }
          setAction(1);
        }
        // A wall grab that loses its grip tile falls into action 8.
        if (action == 7 && !tryGrab(cameraX2, cameraY4, 19, 31, heroVelX, fireCooldown)) {
          setAction(8);
        }
      }
      if (keysPressed[3]) {
        walkSpeed = -370;
        facing = 0;
        if (action == 3 && !checkSpringAt(cameraX2, cameraY4, 19, 31, heroVelX, fireCooldown)) {
          if (keysPressed[0]) {
            fireCooldown = -1080;
          }
          setAction(1);
        }
        if (action == 7 && !tryGrab(cameraX2, cameraY4, 19, 31, heroVelX, fireCooldown)) {
          setAction(8);
        }
      }
    }
    for (int i = 0; i < 9; i++) {
      // Pressed flags are cleared every frame after the handlers run, so each press is seen once;
      // keysHeld is left as is.
      keysPressed[i] = false;
    }
  }

  // ==================================================================
  //                    NAVIGATION AND COLLISION
  // ==================================================================

  /**
   * Checks whether (x, y) lies inside an active solid block.
   */
  public boolean isSolidAt(int x, int y) {
    for (int j = 0; j < solidBlockCount; j++) {
      // Block extents are stored in 20-pixel tile units and scaled to pixels here; the right and
      // bottom edges are exclusive.
      if (bossStates[j] && x >= bossX[j] * 20 && x < (bossX[j] + bossY[j]) * 20
          && y >= bossPrevY[j] * 20 && y < (bossPrevY[j] + flagColor[j]) * 20)
        return true;
    }
    return false;
  }

  /**
   * Checks for ceiling collision.
   */
  public boolean hitsCeiling(int x, int y, int w, int h, int vx, int vy) {
    if (vy >= 0) return false;
    int checkY = rowIndex(y, h) - 1;
    int checkX = linearIndex(x, w);
    int checkX2 = paddedX(x, w);
    // Only tested when the row above the head is the last pixel row of a tile (y % 20 == 19), so a
    // collision fires once at the tile boundary.
    if (checkY % 20 != 19) return false;
    if (tileTypes[pixelToTile(checkX, checkY)] == 3) return true;
    return tileTypes[pixelToTile(checkX2, checkY)] == 3;
  }

  /**
   * Checks for floor collision.
   */
  public boolean landsOnFloor(int x, int y, int w, int h, int vx, int vy) {
    if (vy < 0) return false;
    int checkY = columnIndex(y, h) + 1;
    int checkX = linearIndex(x, w);
    int checkX2 = paddedX(x, w);
    // The map bottom, one pixel above hBattleL tiles of 20, always counts as floor whatever lies
    // there.
    if (y + h + 1 >= hBattleL * 20 - 1) return true;
    if (isLedgeStart(x, y, w, h, vx, vy)) return true;
    // Tile checks run only when the row below the feet begins a tile; ledge and map-bottom checks
    // come first and are not bound by this.
    if (checkY % 20 != 0) return false;
    int tile1 = tileTypes[pixelToTile(checkX, checkY)];
    // Tiles of type 2 are passed through while action is 2
    boolean ladderMode = (action == 2);
    // Type-3 tiles are solid from every side. Type 2 holds from above only when action is not 2,
    // so dropping through needs action 2.
    if (tile1 == 3 || (!ladderMode && tile1 == 2)) return true;
    int tile2 = tileTypes[pixelToTile(checkX2, checkY)];
    return tile2 == 3 || (!ladderMode && tile2 == 2);
  }

  /**
   * Lowers the column entries of breakable tiles (100, 101) just below the feet.
   */
  public void breakColumnBlocks(int x, int y, int w, int h, int vx, int vy) {
    int blockX1 = -1, blockY1 = -1, blockX2 = -1, blockY2 = -1;
    int checkY = columnIndex(y, h) + 1;
    // Only while falling or at rest, and only on a tile's top pixel row.
    if (vy < 0 || checkY % 20 != 0) return;
    int checkX = linearIndex(x, w);
    int checkX2 = paddedX(x, w);
    int tile1 = tileAtPixel(checkX2, checkY);
    if (tile1 == 100 || tile1 == 101) { blockX1 = checkX2 / 20; blockY1 = checkY / 20; }
    int tile2 = tileAtPixel(checkX, checkY);
    if (tile2 == 100 || tile2 == 101) { blockX2 = checkX / 20; blockY2 = checkY / 20; }

    // Each foot is handled on its own. A column entry drops only when it is exactly
    // blockYverticalScroll, so a second contact in the same frame does not lower it twice.
    if (blockX1 != -1) {
      for (int j = 0; j < columnCount; j++) {
        int colIdx = blockX1 - bossColumnAreas[j];
        if (bossPascalRow[j] == blockY1 && colIdx >= 0 && colIdx < bossColumnH[j]
            && bossColumns[j][colIdx] == blockYverticalScroll)
          bossColumns[j][colIdx] = blockYverticalScroll - 1;
      }
    }
    if (blockX2 != -1) {
      for (int j = 0; j < columnCount; j++) {
        int colIdx = blockX2 - bossColumnAreas[j];
        if (bossPascalRow[j] == blockY2 && colIdx >= 0 && colIdx < bossColumnH[j]
            && bossColumns[j][colIdx] == blockYverticalScroll)
          bossColumns[j][colIdx] = blockYverticalScroll - 1;
      }
    }
  }

  /**
   * Checks whether a tile just below the feet is of type 3 or 7.
   */
  public boolean touchesSpecialAbove(int x, int y, int w, int h, int vx, int vy) {
    if (vy < 0) return false;
    int checkY = columnIndex(y, h) + 1;
    int checkX = linearIndex(x, w);
    int tile1 = pixelToTile(paddedX(x, w), checkY);
    // These compare the raw pixelToTile result, not tileTypes of it as the collision checks do.
    if (tile1 == 3 || tile1 == 7) return true;
    int tile2 = pixelToTile(checkX, checkY);
    return tile2 == 3 || tile2 == 7;
  }

  /**
   * Checks whether the vertical move from vy to y crosses one of the platforms.
   * Stores the index of the last platform in range in bonusItemType.
   */
  public boolean overlapsPlatform(int x, int y, int w, int h, int vx, int vy) {
    int startY = columnIndex(y, h) + 1;
    int startX = linearIndex(x, w) + 1;
    int endX = paddedX(x, w) - 1;
    int endY = columnIndex(vy, h) + 1;
    int minY, maxY;
    if (endY > startY) { minY = startY; maxY = endY; }
    else { minY = endY; maxY = startY; }
    // bonusItemType keeps the last platform whose vertical span was crossed, even when the
    // horizontal test then fails. -1 means none.
    bonusItemType = -1; bonusItemX = 0; bonusItemY = 0;

    if (action != 2) {
      for (int j = 0; j < beetleCount; j++) {
        // Rising movement (vx < 0) never lands on a platform; vx here is used as the vertical
        // direction.
        if (vx < 0) continue;
        if (!((minY <= coinPrevY[j] && maxY >= coinX[j])
          || (minY <= coinX[j] && maxY >= coinPrevY[j]))) continue;
        bonusItemType = j;
        // Lands only if the inner span lies strictly inside the platform's horizontal range.
        if (startX <= coinDY[j] || endX >= coinDY[j] + coinAreas[j]) continue;
        return true;
      }
    }
    for (int j = 0; j < buffCount; j++) {
      if (vx < 0) continue;
      if (!((minY <= buffY[j] && maxY >= coinCounter[j])
        || (minY <= coinCounter[j] && maxY >= buffY[j]))) continue;
      // The buff index is offset by beetleCount, so both groups share one numbering.
      bonusItemType = j + beetleCount;
      if (startX <= arrowSpeed[j] || endX >= arrowSpeed[j] + buffCollidedWithEnemy[j]) continue;
      return true;
    }
    return false;
  }

  // ==================================================================
  //                         TILE INTERACTION
  // ==================================================================

  public void startFlash(int bounceCount) {
    flashTimer = 800;
    this.bounceCount = bounceCount;
  }

  /**
   * Checks whether the tile at (x, y) is of type 2.
   */
  public boolean isLadderAt(int x, int y) { return pixelToTile(x, y) == 2; }

  /**
   * Collects pickup tiles at two heights inside the given box.
   */
  public void collectTiles(int x, int y, int w, int h) {
    int cx = x + (w >> 1);
    for (int i = 0; i < 2; i++) {
      // Adds half the height before each probe, so it checks at y + h/2 and y + h, not at the top.
      y += h / 2;
      int tile = pixelToTile(cx, y);
      boolean isBonus = (tile == 21 || tile == 32);
      boolean isCoin = tile == 20;
      boolean isHeart = tile == 1;
      if (isBonus) {
        starsCollected++;
        startFlash(19);
        // The bonus tile is turned into tile 23, not cleared, so the same cell cannot be collected
        // twice.
        setTileAtPixel(cx, y, 23);
      } else if (isCoin && coinsCollected < 6) {
        coinsCollected++;
        startFlash(17);
        setTileAtPixel(cx, y, 0);
      } else if (isHeart && hitCount < 10) {
        // Hearts add 5, capped at 10; at 10 the heart stays.
        hitCount += 5;
        if (hitCount > 10) hitCount = 10;
        startFlash(18);
        setTileAtPixel(cx, y, 0);
      }
    }
  }

  /**
   * Checks whether the bottom row of the box is a type-14 tile and the tile just below the box is not.
   */
  public boolean isLedgeStart(int x, int y, int w, int h, int vx, int vy) {
    int cx = x + (w >> 1);
    return (pixelToTile(cx, columnIndex(y, h)) == 14
        && pixelToTile(cx, y + h + 1) != 14);
  }

  /**
   * Checks whether the box stands in a type-14 tile that ends in the next row or at the map bottom.
   */
  public boolean isLedgeEnd(int x, int y, int w, int h, int vx, int vy) {
    int cx = x + (w >> 1);
    int cy = y + h;
    if (pixelToTile(cx, cy) == 14)
      return (pixelToTile(cx, cy + 20) != 14
        || cy + 20 >= 20 * hBattleL);
    return false;
  }

  /**
   * Checks whether the hero overlaps the bounding box of curve seg.
   */
  public boolean hitsPathSegment(int seg) {
    int x1 = curveTop(seg, 0), y1 = curveBottom(seg, 0);
    int x2 = curveTop(seg, bossNPascalRow[seg] - 1), y2 = curveBottom(seg, bossNPascalRow[seg] - 1);
    // The box spans the first and last points only; points between them that lie outside it are
    // not covered.
    int ox = (x1 < x2 ? x1 : x2), ow = (x1 < x2 ? x2 - x1 : x1 - x2);
    int oy = y1;
    int oh = y2 - y1;
    return overlaps(ox, oy, ow, oh, cameraX2, cameraY4, 19, 31);
  }

  /**
   * Checks whether the hero overlaps the bounding box of slope ch.
   */
  public boolean hitsSlopeSegment(int ch) {
    int x1 = pointX(ch, 0), y1 = pointY(ch, 0);
    int x2 = pointX(ch, bossVertices[ch] - 1), y2 = pointY(ch, bossVertices[ch] - 1);
    int ox = (x1 < x2 ? x1 : x2), ow = (x1 < x2 ? x2 - x1 : x1 - x2);
    int oy = y1;
    int oh = y2 - y1;
    return overlaps(ox, oy, ow, oh, cameraX2, cameraY4, 19, 31);
  }

  /**
   * Checks whether the bounding box of curve seg is on-screen.
   */
  public boolean hitsPathRelative(int seg) {
    int x1 = curveTop(seg, 0) - cameraX3, y1 = curveBottom(seg, 0) - cameraY3;
    int x2 = curveTop(seg, bossNPascalRow[seg] - 1) - cameraX3, y2 = curveBottom(seg, bossNPascalRow[seg] - 1) - cameraY3;
    return inViewport(x1 < x2 ? x1 : x2, y1, x1 < x2 ? x2 - x1 : x1 - x2, y2 - y1);
  }

  /**
   * Checks whether the bounding box of slope ch is on-screen.
   */
  public boolean hitsSlopeRelative(int ch) {
    int x1 = pointX(ch, 0) - cameraX3, y1 = pointY(ch, 0) - cameraY3;
    int x2 = pointX(ch, bossVertices[ch] - 1) - cameraX3, y2 = pointY(ch, bossVertices[ch] - 1) - cameraY3;
    return inViewport(x1 < x2 ? x1 : x2, y1, x1 < x2 ? x2 - x1 : x1 - x2, y2 - y1);
  }

  /**
   * Returns 31 minus the offset of the hero's bottom within its tile row.
   */
  public int getGroundOffset() {
    // For the 31-high hero box: with cameraY4 = 9, (9 + 31) % 20 = 0, giving 31.
    return 31 - (cameraY4 + 31) % 20;
  }

  /**
   * Finds a curve point near (x, y).
   * Returns {curve index, position in 1/128 steps}, or {-1, -1} if none is near.
   */
  public int[] findNearestPath(int x, int y) {
    int[] out = {-1, -1};
    // The offsets 9 and 15 move the point from the corner to about the centre of a 19x31 box.
    x += 9;
    y += 15;
    for (int i = 0; i < curveCount && out[0] == -1; i++) {
      // The curve at index prizeTriggered is skipped while action is 6, so the current curve is
      // not picked up again.
      if (prizeTriggered == i && action == 6) continue;
      if (!hitsPathSegment(i)) continue;
      for (int s = 1; s < bossNPascalRow[i] && out[0] == -1; s++) {
        int px = curveTop(i, s), py = curveBottom(i, s);
        int dx = px - x, dy = py - y;
        if (abs(dx) < 9 && abs(dy) < 15) {
          // This result is discarded.
          abs(curveBottom(i, s + 1) - y);
          // The position is the point index times 128, less dy as a fraction of a 20-pixel tile.
          // With s = 3 and dy = 10 it is 384 - 64 = 320, then clamped to 128 .. (points - 1) *
          // 128.
          out[1] = (s << 7) - 128 * dy / 20;
          if (out[1] < 128) out[1] = 128;
          else if (out[1] > (bossNPascalRow[i] - 1) * 128) out[1] = (bossNPascalRow[i] - 1) * 128;
          out[0] = i;
        }
      }
    }
    return out;
  }

  /**
   * Finds a slope point near (x, y).
   * Returns {slope index, position in 1/128 steps}, or {-1, -1} if none is near.
   */
  public int[] findNearestSlope(int x, int y) {
    int[] out = {-1, -1};
    x += 9;
    y += 15;
    for (int i = 0; i < cursorCount && out[0] == -1; i++) {
      if (prizeTriggered == i && action == 12) continue;
      if (!hitsSlopeSegment(i)) continue;
      for (int s = 0; s < bossVertices[i] - 1 && out[0] == -1; s++) {
        // Unless action is 12, the last three segments of a slope cannot be caught.
        if (s >= bossVertices[i] - 4 && action != 12) continue;
        int px = pointX(i, s), py = pointY(i, s);
        int dx = px - x, dy = py - y;
        int dxThreshold = 12;
        int dyThreshold = 12;
        int direction = enemyX[i] - enemySeg[i];
        if (abs(dx) < dxThreshold && abs(dy) < dyThreshold) {
          // This result is discarded.
          abs(pointY(i, s + 1) - y);
          // The sign of the dx term follows the slope direction, so the position grows as the hero
          // moves along the slope either way.
          if (enemyX[i] < enemySeg[i])
            out[1] = (s << 7) + 128 * dx / 20;
          else
            out[1] = (s << 7) - 128 * dx / 20;
          // Unlike paths, which clamp at 128, slopes clamp at 0.
          if (out[1] < 0) out[1] = 0;
          else if (out[1] > (bossVertices[i] - 1) * 128) out[1] = (bossVertices[i] - 1) * 128;
          out[0] = i;
        }
      }
    }
    return out;
  }

  // ==================================================================
  //                       SPRING SYSTEM
  // ==================================================================

  /**
   * Checks whether a tile is of type 11.
   */
  public boolean isSpringTile(int tile) { return tile == 11; }

  /**
   * Checks for a type-11 tile just left of the box while facing and moving left.
   */
  public boolean checkSpringBelow(int x, int y, int w, int h, int vx, int vy) {
    int checkX = paddedX(x, w) - 1;
    int checkY = rowIndex(y, h);
    // Needs the hero to face left and not move right; checkSpringAbove is the mirror image.
    if (facing == 1 || vx > 0) return false;
    int tile = pixelToTile(checkX, checkY);
    return isSpringTile(tile);
  }

  /**
   * Checks for a type-11 tile just right of the box while facing and moving right.
   */
  public boolean checkSpringAbove(int x, int y, int w, int h, int vx, int vy) {
    int checkX = linearIndex(x, w) + 1;
    int checkY = rowIndex(y, h);
    if (facing == 0 || vx < 0) return false;
    int tile = pixelToTile(checkX, checkY);
    return isSpringTile(tile);
  }

  /**
   * Checks for a type-11 tile on either side of the box.
   */
  public boolean checkSpringAt(int x, int y, int w, int h, int vx, int vy) {
    return (checkSpringBelow(x, y, w, h, vx, vy)
      || checkSpringAbove(x, y, w, h, vx, vy));
  }

  // ==================================================================
  //                        CLIMBING SYSTEM
  // ==================================================================

  /**
   * Checks whether a tile can be grabbed in the facing direction (5 right, 4 left) while not moving up.
   */
  public boolean isClimbingPose(int tile) {
    // Grabbing needs fireCooldown >= 0, so a hero still moving up cannot grab.
    return facing == 1 && tile == 5 && fireCooldown >= 0 || facing == 0 && tile == 4 && fireCooldown >= 0;
  }

  /**
   * Checks for a grab tile left of the box; stores its tile position in hitTileX/hitTileY.
   */
  public boolean tryGrabAbove(int x, int y, int w, int h, int vx, int vy) {
    int cx = paddedX(x, w), cy = y + 5;
    if (facing == 1 || vx > 0) return false;
    // Only the top half of a tile (y % 20 < 10) at 5 pixels below the box top can be grabbed.
    if (cy % 20 < 10 && isClimbingPose(pixelToTile(cx, cy)))
      { hitTileX = cx / 20; hitTileY = cy / 20; return true; }
    return false;
  }

  /**
   * Checks for a grab tile right of the box; stores its tile position in hitTileX/hitTileY.
   */
  public boolean tryGrabBelow(int x, int y, int w, int h, int vx, int vy) {
    int cx = linearIndex(x, w), cy = y + 5;
    if (facing == 0 || vx < 0) return false;
    if (cy % 20 < 10 && isClimbingPose(pixelToTile(cx, cy)))
      { hitTileX = cx / 20; hitTileY = cy / 20; return true; }
    return false;
  }

  /**
   * Checks for a grab tile on either side of the box.
   */
  public boolean tryGrab(int x, int y, int w, int h, int vx, int vy) {
    return (tryGrabAbove(x, y, w, h, vx, vy) || tryGrabBelow(x, y, w, h, vx, vy));
  }

  // ==================================================================
  //                        BLOCK COLLISION
  // ==================================================================

  /**
   * Checks for a solid tile at the left edge while moving left.
   */
  public boolean hitsCeilingBlock(int x, int y, int w, int h, int vx, int vy) {
    if (vx >= 0) return false;
    int r1 = rowIndex(y, h), r2 = columnIndex(y, h);
    int cx = paddedX(x, w) - 1;
    // Fires only at the last pixel column of a tile, so the blocking test is made once per
    // boundary.
    if (cx % 20 != 19) return false;
    if (tileTypes[pixelToTile(cx, r2)] == 3) return true;
    return tileTypes[pixelToTile(cx, r1)] == 3;
  }

  /**
   * Checks for a solid tile at the right edge while moving right.
   */
  public boolean hitsFloorBlock(int x, int y, int w, int h, int vx, int vy) {
    if (vx <= 0) return false;
    int r1 = rowIndex(y, h), r2 = columnIndex(y, h);
    int cx = linearIndex(x, w) + 1;
    // The mirror of the left check, at the first pixel column of the next tile.
    if (cx % 20 != 0) return false;
    if (tileTypes[pixelToTile(cx, r2)] == 3) return true;
    return tileTypes[pixelToTile(cx, r1)] == 3;
  }

  /**
   * Vertical solid collision (ceiling or floor).
   */
  public boolean collidesSolid(int x, int y, int w, int h, int vx, int vy) {
    return hitsCeiling(x, y, w, h, vx, vy) || landsOnFloor(x, y, w, h, vx, vy);
  }

  /**
   * Horizontal block collision (left or right).
   */
  public boolean collidesEitherBlock(int x, int y, int w, int h, int vx, int vy) {
    return hitsFloorBlock(x, y, w, h, vx, vy) || hitsCeilingBlock(x, y, w, h, vx, vy);
  }

  // ==================================================================
  //                        OBJECT CONTACT
  // ==================================================================

  /**
   * Checks for a type-2 tile under the hero's feet, then contact with other objects.
   */
  public boolean hitsEnemy(int x, int y, int w, int h) {
    int blockY = columnIndex(y, h) + 1;
    // A type-2 tile under the hero's centre counts as a hit before any object is checked. Note it
    // uses cameraX2/cameraY4 rather than the x/y arguments for the objects.
    if (isLadderAt(cameraX2 + 9, blockY)) return true;
    return hitsAnyEnemy(cameraX2, cameraY4, w, h);
  }

  /**
   * Checks the box against all active objects; the box shrinks between groups.
   */
  public boolean hitsAnyEnemy(int x, int y, int w, int h) {
    int fireBallHeight = 12;
    // Only the first boss slot is tested, and only while its trapHp is above 0.
    if (bossCount > 0 && trapHp[0] > 0) {
      int bossSize;
      if (cursorState[0] != 0 && cursorState[0] != 3) {
        bossSize = 42;
      } else {
        bossSize = 23;
      }
      // The square is centred across a 40-wide area and rests on the bottom of a 56-high one: 42
      // gives x offset -1 and y offset 14, 23 gives 8 and 33.
      if (overlaps(bossHorizontalPascalRow[0] + (40 - bossSize) / 2,
        bossRow[0] + (56 - bossSize),
        bossSize, bossSize, x, y, w, h)) return true;
    }
    // After the large object, the box shrinks by 2 on every side, so a w or h under 4 goes
    // negative; 6 more is taken off below, 12 in all.
    x += 2; y += 2; w -= 4; h -= 4;
    if (escalatorCount > 0) {
      int minionSize = 9;
      int minionColor = 18;
      int minionPascalRow = 6;
      int minionTypeTag = 12;
      for (int i = 0; i < escalatorCount; i++) {
        if (enemyAttackCharge[i] > 0 && overlaps(escalatorX[i] + minionSize,
          escalatorY[i] + minionPascalRow,
          minionColor, minionTypeTag, x, y, w, h)) return true;
      }
    }
    // Shrinks by a further 4 per side; a 19x31 hero box is then 7x19 for every group that follows.
    x += 4; y += 4; w -= 8; h -= 8;
    for (int i = 0; i < platformCount; i++) {
      if (cursorStates[i] > 0 && overlaps(platformPascalX[i], platformPascalRow[i], 22, 27, x, y, w, h)) return true;
    }
    for (int i = 0; i < projectileCount; i++) {
      // Bombs hurt only while eductingDirection is not above 0.
      if (bombActive[i] > 0 && eductingDirection[i] <= 0
        && overlaps(buffX[i], bombY[i], 25, 26, x, y, w, h)) return true;
    }
    for (int i = 0; i < fireBallCount; i++) {
      if (eductingY[i] > 0 && overlaps(fireBallX[i], fireBallY[i], 20, fireBallHeight, x, y, w, h)) return true;
    }
    for (int i = 0; i < polyCount; i++) {
      if (overlaps(polyCurX[i], polyCurY[i], 20, 21, x, y, w, h)) return true;
    }
    for (int i = 0; i < blockCount; i++) {
      // Skipped while the block is waiting to return (tileAlive not 0) or disarmed (trapArmed -1).
      if (tileAlive[i] != 0 || trapArmed[i] == -1) continue;
      int bx = pathwayXs[i << 1] - 15;
      int by = pathwayXs[(i << 1) + 1] - 15;
      int bw = 20;
      int bh = 20;
      if (overlaps(bx + (31 - bw) / 2,
        by + (31 - bh) / 2,
        bw, bh, x, y, w, h)) {
        // Consumed on contact: reset to its start point and wait at least 3000 before it returns
        startBlastAnim(pathwayXs[i << 1], pathwayXs[(i << 1) + 1]);
        pathwayXs[i << 1] = escalatorEndX[i][0];
        pathwayXs[(i << 1) + 1] = escalatorEndY[i][0];
        trapArmed[i] = -1;
        // A slopeY of 0 leaves tileAlive at -1, so the block never returns; any other delay is
        // raised to at least 3000.
        if (slopeY[i] == 0) tileAlive[i] = -1;
        else {
          tileAlive[i] = slopeY[i];
          if (tileAlive[i] < 3000) tileAlive[i] = 3000;
        }
        return true;
      }
    }
    for (int i = 0; i < bombTimer; i++) {
      if (slopeOrientation[i] == 0 && floorConnectionRow[i] >= 0
        && overlaps(slopeX[i] + 5, slopeXEnd[i] >> 7, 5, slopePrevY[i] - 10, x, y, w, h)) return true;
    }
    return false;
  }
}
