import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BattleScene extends GameScreen {

    // ---------------------------
    // Core state
    // ---------------------------
    private int state;
    private int stateTimer;
    private int damageTimer;

    // Screen offsets added to the drawn unit and blocks
    private int comboCount;
    private int bonusCount;

    // ---------------------------
    // Images / atlases
    // ---------------------------
    private Image playerImage   = null;
    private Image iconSheet     = null;
    private Image markerSheet   = null;
    private Image numberSheet   = null;

    private int animTick = 0;

    private int fadeLevel = 0;
    private boolean dirty2;
    private int bonusTimer;

    private int cameraX2;
    private int cameraY4;

    /**
     * Returns true if an (x,y,w,h) rect overlaps the 176x182 viewport.
     */
    public boolean inViewport(int x, int y, int w, int h) {
        // Edges that only touch the viewport count as outside, so a rect ending at x = 0 is
        // rejected.
        if (x + w <= 0) return false;   // left of screen
        if (x >= 176) return false;   // right of screen
        if (y + h <= 0) return false;   // above top
        if (y >= 182) return false;   // below bottom
        return true;
    }

    /** Return absolute value */
    public int abs(int v) { return v < 0 ? -v : v; }

    private int fireCooldown;
    private int fireDelay;
    private int facing;

    private int action;
    private boolean airborne;

    private int hitCount;
    private int clearedCount;
    private int cooldown2;
    private int actionFrame;

    private int cursorIndex;

    private boolean blocked;
    private boolean extraFlag;
    private int cooldownA;
    private int charge;
    private int activeIndex;

    /** Movement of the active node in the last step, in 1/128 px */
    private int focusOffset;
    private int focusDelta;

    private boolean paused = false;

    private int animTicks = 0;
    private int frame     = 0;

    private boolean[] blockedFlags;
    private int[]     baseTop, baseBottom, platformSpanPx, amplitude, direction;
    private int[]     columnsPerRow, blockX, blockY, blockW, blockH;

    private int[]     baseY, blockX2, blockY2, blockPrevY;
    private int[]     areaW, areaH;
    private boolean[] blockActive;

    private int[][] blockCurveA, blockCurveB;

    private int headerTime;
    private int[] bodyStart, enemyOriginX, rodY, enemyTargetX, rodEndY, segmentCount;

    private int bossCount;
    private int blockRectCount;
    private int[] blockRectActive, blockRectSpeed, blockRectDir, blockRectKind, blockRectPhase;

    private int cannonCount;
    private int[] cannonX, cannonShift, cannonRate, cannonTimer, cannonBottom;

    private int elevatorBase;
    private int blockCount3;

    /** Checkpoint flags */
    private int[] blockPositions;
    private int[] flagStatus;
    private int[] flagHidden;

    int blockerCount;
    int curveCount;
    int blockCount2;
    int buffCount;
    int bombCount;
    int beetleCount;
    int enemyCount;

    private int cycleTime = 0;

    // ---------------------------
    // Update nodes
    // ---------------------------

    /**
     * Steps a moving node and records its movement when it is the active one.
     */
public void updateNode(int idx) {
    if (blockActive[idx]) {
        // The step scales headerTime by 130 * 10 / 100, which is 13, with integer math. For
        // example, headerTime 50 gives dt 650.
        int dt = 130 * headerTime * 10 / 100;

        // store old world pos
        int oldWorldX = blockX2[idx];
        int oldWorldY = blockY2[idx];

        int[] c = computeBounds(dt, bodyStart[idx], blockCurveA[idx], blockCurveB[idx]);
        bodyStart[idx] = c[0];
        blockX2[idx] = c[1];
        blockY2[idx] = c[2];
        // blockPrevY keeps the Y from before this step, so it and blockY2 always span exactly one
        // step.
        blockPrevY[idx] = oldWorldY;

        // only update focusDelta/focusOffset for the active node
        if (activeIndex == idx) {
            // Shifting left by 7 turns a whole-pixel move into 1/128 px units. For example, a move
            // of 3 px is stored as 384.
            focusOffset = (blockX2[idx] - oldWorldX) << 7;
            focusDelta  = (blockY2[idx] - oldWorldY) << 7;
        }
    } else {
        // An inactive active node reports zero movement, so the previous step's delta is never
        // carried forward.
        if (activeIndex == idx) {
            focusOffset = 0;
            focusDelta = 0;
        }
    }
}

    /**
     * Runs one update step over all world objects.
     */
    public void updateAll() {
        updateSparks();

        {
            for (int i = 0; i < blockerCount; i++)  updateNode(i);

            for (int i = 0; i < blockCount2; i++)  updatePlatforms(i);
            for (int i = 0; i < curveCount; i++)  updatePath2(i);

            for (int i = 0; i < buffCount; i++) updateFlyer(i);
            for (int i = 0; i < bombCount; i++)
               updateWalker(i);

            for (int i = 0; i < beetleCount; i++)  updateChaser(i);
            for (int i = 0; i < enemyCount; i++)   updateShooter(i);

            if (bossCount > 0)                      updateBosses();
            for (int i = 0; i < blockCount3; i++)  updatePath(i);
            for (int i = 0; i < cannonCount; i++)  updateHopper(i);
            for (int i = 0; i < blockRectCount; i++) updateCrawler(i);
        }

    }

    // ---------------------------
    // Paint / UI / World helpers
    // ---------------------------
    /**
     * Paints the current state.
     */
public synchronized void paintScene(Graphics g) {
    switch (state) {
        case 1:
            drawStatusPage(g, stateTimer);
            break;

        case 2:
            // The screen repaints when the fade reaches 66, or when paused with no damage timer
            // running. The fade is then held at 66.
            if ((dirty2 && fadeLevel >= 66) || (paused && damageTimer == 0)) {
                paintScreen(g);
                dirty2 = false;
                if (fadeLevel > 66) {
                    fadeLevel = 66;
                }
            }
            break;

        default:
            break;
    }

    // This is set on every paint, whichever state was drawn.
    airborne = true;
}

    /**
     * Draws a number right-aligned with at least minDigits digits.
     */
    public void drawNumber(Graphics g, int value, int x, int y, int minDigits) {
        final int glyphW = 10;
        final int glyphH = 13;

        // Count digits to right-align
        int digits = 0;
        // This counts the digits of value but never fewer than minDigits. Value 1234 gives 4, and
        // value 0 with minDigits 1 gives 1, so zero still draws one glyph.
        for (int t = value; t > 0 || minDigits > digits; t /= 10) digits++;

        // Draw starting at rightmost digit
        int draw_x = x + (glyphW + 1) * (digits - 1);

        // The loop keeps emitting zeros while minDigits is positive, which pads short values on
        // the left.
        while (value > 0 || (minDigits > 0)) {
            int digit = value % 10;
            value /= 10;
            {
                g.setClip(draw_x, y, glyphW, glyphH);
                // Glyphs sit side by side, 10 px apart in digit order. Shifting the sheet left by
                // digit * 10 under a one-glyph clip shows just that digit.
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
        // The width is 10 px per digit plus 1. For example, 123 gives 31 and 0 gives 11.
        return digits * 10 + 1;
    }

    /**
     * Draws an icon by id, optionally centered on (x, y).
     */
    public void drawIcon(Graphics g, int iconId, int x, int y, boolean centered) {
        int sx, sy = 0, w, h;
        switch (iconId) {

            case 1:  sx = 150; w = 9;  h = 9;  break;     // 0x96,0x9,0x9
            case 20: sx =  38; w = 31; h = 31; break;     // 0x26,0x1f,0x1f
            // animTicks % 500 / 250 is 0 or 1, so the icon alternates between the frames at 38 and
            // 69 every 250 ticks.
            case 8:  sx =  38 + (animTicks % 500 / 250) * 31; w = 31; h = 31; break; // 0x26..., 0x1f,0x1f
            case 6:  sx = 254; w = 26; h = 26; break;     // 0xfe,0x1a,0x1a
            case 7:  sx = 228; w = 26; h = 26; break;     // 0xe4,0x1a,0x1a

            // y -= h/2 lifts these icons by 6 px because integer halving of 13 truncates.
            case 17: sx = 100; w = 13; h = 13; y -= h/2; break;                // 0x64,0xd,0xd
            case 18: sx = 113; w = 13; h = 13; y -= h/2; break;                // 0x71,0xd,0xd
            case 19: sx = 126; w = 13; h = 13; y -= h/2; break;                // 0x7e,0xd,0xd
            case 14: sx = 232; w = 13; h = 13; break;                          // 0xe8,0xd,0xd
            case 13: sx = 219; w = 13; h = 13; break;                          // 0xdb,0xd,0xd

            case 9:  // charge meter, sprite from x=159,w=30,h=13
                // 2*w/9 with w = 30 is 6, so the meter moves 6 px left and icon 10 moves 6 px
                // right.
                sx = 159; w = 30; h = 13; y += 6; x -= 2*w/9; break;

            case 10: /* charge meter (uses 189.. strip) */
                sx = 189; w = 30; h = 13; x += 2*w/9; y += 6; break;

            case 11: sx = 139; w = 11; h = 11; break;       // 0x8b,0xb,0xb

            case 12: sx = 245; w = 13; h = 13; break;                          // 0xf5,0xd,0xd

            default: sx = 0;   w = 0;  h = 0;  break;
        }
        if (centered){
            x -= w >> 1;
            y -= h >> 1;
        }


        // Above a charge of 250 the bar shrinks back toward 1 px. For example, charge 400 gives
        // current 100 and w 16, so x and sx both move by 14.
        if (iconId == 9 && charge > 250) {
            int current = 250 - (charge - 250);
            w = current / 6;
            if (w > 30) w = 30;
            if (w < 1) w = 1;
            // keep the right edge fixed as it shrinks
            x += 30 - w;
            sx += 30 - w;
        } else if (iconId == 10 && charge > 250) {
            // This uses the same shrink as icon 9, but x stays put, so the bar empties toward its
            // left end.
            int current = 250 - (charge - 250);
            w = current / 6;
            if (w < 1) w = 1;
            if (w > 30) w = 30;
            // keep the left anchoring
        }

        if (iconId == 7 || iconId == 6) {
            // --- icons 6 and 7 are from playerImage ---
            g.setClip(x, y, w, h);
            g.drawImage(playerImage, x - sx, y - sy, Graphics.TOP | Graphics.LEFT);
        } else if (iconId == 8 || iconId ==20) {
            // --- icons 8 and 20 come from iconSheet (31x31 frames) ---
            if (inViewport(x, y, 31, 31)) {
                // The clip is always 31x31 here, whatever w and h the switch set.
                g.setClip(x, y, 31, 31);
                g.drawImage(iconSheet, x - sx, y, Graphics.TOP | Graphics.LEFT);
            }
        } else {
            // --- the rest come from numberSheet ---
            if (inViewport(x, y, w, h)) {
                g.setClip(x, y, w, h);
                g.drawImage(numberSheet, x - sx, y - sy, Graphics.TOP | Graphics.LEFT);
            }
        }
    }


    /**
     * Draws a label glyph followed by its value.
     */
    public void drawLabeledValue(Graphics g, int labelType, int x, int y) {
        int glyphX, glyphW, glyphH, glyphYoff = 0;
        switch (labelType) {
            case 2:  glyphX = 100; glyphW = 13; glyphH = 13; break; // 0x64,0xd,0xd
            // This centres label 3 by shifting left half of glyph plus number width. Label 4
            // shifts by the full width instead, so it ends at x.
            case 3:  glyphX = 126; glyphW = 13; glyphH = 13; x -= (glyphW + digitWidth(clearedCount)) >> 1; break; // 0x7e
            case 4:  glyphX = 113; glyphW = 13; glyphH = 13; x -= (glyphW + digitWidth(cooldown2));     break; // 0x71
            default: glyphX = 0;   glyphW = 0;  glyphH = 0;  break;
        }

        {
            g.setClip(x, y, glyphW, glyphH);
            g.drawImage(numberSheet, x - glyphX, y - glyphYoff, Graphics.TOP | Graphics.LEFT);
        }
        x += (glyphW + 1);

        if (labelType == 2) {
            drawNumber(g, hitCount, x, y, 1);
        } else if (labelType == 3) {
            drawNumber(g, clearedCount, x, y, 1);
        } else if (labelType == 4) {
            drawNumber(g, cooldown2, x, y, 1);
        }
    }

    /**
     * Draws the unit at (sourceX, sourceY) relative to (spriteX, spriteY).
     */
    public void drawUnit(Graphics g, int spriteX, int spriteY, int sourceX, int sourceY) {
        // ---- scroll to screen coords
        int dx = (sourceX - spriteX) + comboCount;
        int dy = (sourceY - spriteY) + bonusCount;

        // ---- horizontal offsets for some actions
        if (action == 7) {
            if (facing == 1) dx -= 10;
            else if (facing == 0) dx += 10;
            dy -= 6;
        } else if (action == 5 || action == 3) {
            if (facing == 1) dx -= 4;
            else if (facing == 0) dx += 4;
        }

        if (action == 10) {
            int curFrame = facing + getAnimationIndex();
            dx += 0;
            if (facing == 0) {
                dx += 4;
            } else {
                dx -= 4;
            }
            dy += 6;
            g.setClip(dx, dy, 19, 32);
            g.drawImage(iconSheet, dx - 19 * curFrame, dy, Graphics.TOP | Graphics.LEFT);

        } else if (isLedgeEnd(cameraX2, cameraY4, 19, 31, fireDelay, fireCooldown)) {
            int curFrame, clipH;
            // Each facing owns 6 frames of 19 px in playerImage.
            curFrame = facing * 6 + getAnimationIndex(); // 6 frames per facing
            clipH = getGroundOffset();
            if ((action != 9) && (action != 3) && landsOnFloor(cameraX2, cameraY4, 19, 31, fireDelay, fireCooldown)){
                // lift follows a triangle wave of animTicks
                int t = animTicks;
                // This folds animTicks into a 0..500..0 triangle, assuming it stays within
                // 0..1000.
                if (t > 500) t = 1000 - t; // fold 500..1000 into 0..500
                // The lift ranges from -1 to 2 px. t = 0 gives -1 and t = 500 gives 2. The clip
                // grows by the same amount that dy rises, so the feet stay put.
                int dyLift = (t * 3) / 500 - 1;
                clipH += dyLift;
                dy -= dyLift;
            }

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
            // The frame is facing * 2, plus 1 for action 3. That gives 0-3 in a 15 px strip at x =
            // 404 of playerImage.
            int frame = facing * 2;
            if (action == 3) frame +=1;


                int trailDx, trailDy;
                // Frames 0-1 trail on the left at -7 and frames 2-3 on the right at +11.
                if (frame <= 1) { trailDx = -7; trailDy = -4;}
                else           { trailDx = 9+2 ; trailDy = -4;}
                if ((action == 3) &&
                        (blockedFlags[0] || blockedFlags[5] || blockedFlags[6] || blockedFlags[2] || blockedFlags[7] || blockedFlags[8])) {
                    frame -= getFrame();
                }

                g.setClip(dx + trailDx, dy + trailDy, 15, 21);
                g.drawImage(playerImage, dx + trailDx - 324 - 80 - 15*frame, dy + trailDy, Graphics.TOP | Graphics.LEFT);
            }

    }

    /**
     * Draws the status overlays on the unit at (x, y).
     */
    public void drawStatus(Graphics g, int x, int y) {
        if ((cooldownA > 0) || extraFlag) {
            x -= 2;
            y += 4;
            int frame = getFrame();

            g.setClip(x, y, 22, 22);
            // Status frames are 22 px wide, starting at x = 19*14 + 14 = 280 in playerImage.
            g.drawImage(playerImage, x - 22 * frame - 19*14 - 14, y, Graphics.TOP | Graphics.LEFT);
        }
        if (charge > 0) {
            // The meter sits 9 px right and 15 px down from the unit's corner, and facing picks
            // the meter variant.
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
     * Interpolates curveTop at a 1/128 fixed-point column.
     */
    public int interpolateTop(int block_i, int y) {
        int row = y >> 7;
        int rel_y = y - (row << 7);

        // Neighbour column values
        int a_top = curveTop(block_i, row);
        int b_top = curveTop(block_i, row + 1);

        // Inverse weights that sum to 128
        int w_a = (128 * (row + 1) - y);
        int w_b = rel_y;

        int div = w_a + w_b;
        if (div < 1) div = 1; // safety
        return (w_a * a_top + w_b * b_top) / div;
    }

    /**
     * Interpolates curveBottom at a 1/128 fixed-point column.
     */
    public int interpolateBottom(int block_i, int y) {
        int row = y >> 7;
        int rel_y = y - (row << 7);

        int a_bot = curveBottom(block_i, row);
        int b_bot = curveBottom(block_i, row + 1);

        // Weights of the two neighbours, summing to 128
        int w_a = (128 * (row + 1) - y);
        int w_b = rel_y;

        int div = w_a + w_b;
        if (div < 1) div = 1; // safety
        return (w_a * a_bot + w_b * b_bot) / div;
    }

    /**
     * Interpolates pointX at a 1/128 fixed-point segment index.
     */
    public int interpolateX(int blockIndex, int worldX) {
        int col = worldX >> 7;
        int frac = worldX - (col << 7);

        int x1 = pointX(blockIndex, col);
        int x2 = pointX(blockIndex, col + 1);

        // Weights of the two neighbours, summing to 128
        int a_dr = (128 * (col + 1) - worldX);
        int b_dr = frac;

        int div = a_dr + b_dr;
        if (div < 1) div = 1; // safety
        return (a_dr * x1 + b_dr * x2) / div;
    }


    /**
     * Interpolates pointY at a 1/128 fixed-point segment index.
     */
    public int interpolateY(int blockIndex, int worldX) {
        int col = worldX >> 7;
        int frac = worldX - (col << 7);

        int y1 = pointY(blockIndex, col);
        int y2 = pointY(blockIndex, col + 1);

        // Weights of the two neighbours, summing to 128
        int a_dr = (128 * (col + 1) - worldX);
        int b_dr = frac;

        int div = a_dr + b_dr;
        if (div < 1) div = 1; // safety
        return (a_dr * y1 + b_dr * y2) / div;

    }

    /**
     * X of a curve point, swinging with cycleTime.
     */
    public int curveTop(int i, int column) {
        int y0 = baseTop[i];
        // This folds cycleTime into a triangle wave: 0..1500 rises and 1500..3000 falls back,
        // assuming cycleTime stays within 0..3000.
        int frac = (cycleTime > 1500) ? (3000 - cycleTime) : cycleTime;
        if (direction[i] == 0) frac = 1500 - frac;      // invert when dir==0
        // Centring gives frac in -750..750, so the swing goes both ways about baseTop.
        frac = frac - 1500 / 2;
        int svalAdj = column + 2;
        int sfac = (columnsPerRow[i] + 1);
        // The amplitude is divided by 1500 before the square is applied. For example, amplitude 40
        // with frac 750 gives 20, and then (column+2)^2/(columnsPerRow+1)^2 scales it.
        int num = svalAdj * svalAdj * (amplitude[i] * frac / 1500);
        int den = sfac * sfac;
        return y0 + num / den;
    }

    /**
     * Y of a curve point, sagging with cycleTime.
     */
    public int curveBottom(int i, int column) {
        int ye = baseBottom[i];
        int frac = (cycleTime > 1500) ? (3000 - cycleTime) : cycleTime;
        if (direction[i] == 0) frac = 1500 - frac;
        frac = frac - 1500 / 2;

        // Integer quadratic bulge
        int fb = abs(amplitude[i] * frac / 1500) / 2;

        int sval2 = column * column;
        // columnsPerRow must be at least 2, or this divisor and the one in the return are zero.
        int sfac = (columnsPerRow[i] - 1);
        int bulge = (sval2 * fb) / (sfac*sfac);

        // The line runs from baseBottom at column 0 to baseBottom + platformSpanPx at the last
        // column, minus the quadratic bulge.
        return ye + (column * platformSpanPx[i]) / (columnsPerRow[i] - 1) - bulge;
    }

    /**
     * Draws the curve of block blockIndex relative to (x, y).
     */
    public void drawTopCurve(Graphics g, int blockIndex, int x, int y) {
        if (!hitsPathRelative(blockIndex)) return;

        // Start at column 0
        int last_x = curveTop(blockIndex, 0) - x;
        int last_y = curveBottom(blockIndex, 0) - y;

        {
            g.setClip(0, 0, 176, 182);

            for (int i = 0; i < (columnsPerRow[blockIndex] - 1); i++) {
                // t runs 0..47 along the curve, so the colour channels stay at most 207, inside
                // 0..255.
                int t = (i * 48) / (columnsPerRow[blockIndex] - 1);

                int cur_x = curveTop(blockIndex, i + 1) - x;
                int cur_y = curveBottom(blockIndex, i + 1) - y;

                // RGB gradient
                g.setColor(t + 0, 70 + t, 100 + t);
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
     * X of point j on the straight line from enemyOriginX to enemyTargetX.
     */
    public int pointX(int block_j, int j) {
        int dx = enemyTargetX[block_j] - enemyOriginX[block_j];
        // Integer division still lands exactly on enemyTargetX at j = segmentCount - 1.
        // segmentCount must be at least 2.
        return enemyOriginX[block_j] + (j * dx) / (segmentCount[block_j] - 1);
    }

    /**
     * Y of point j, with a sag that is largest in the middle and pulses with animTicks.
     */
    public int pointY(int block_j, int j) {
        int baseDy = rodEndY[block_j] - rodY[block_j];

        final int sag = 20;
        // mid is a divisor below, so segmentCount must be at least 2.
        int mid = segmentCount[block_j] / 2;

        int di = abs(mid - j) * 20;
        // t is 0 at the middle point and about 20 at the ends, so sagFrac2 goes from 20 in the
        // middle down toward 0 at the ends.
        int t = (di) / mid;

        int sagFrac2 = 20 - ((t * t) / sag);

        int tri = animTicks;
        if (tri > 500) tri = 1000 - tri; // fold [500..1000] -> [0..500]
        // tri + 500 ranges over 500..1000. The middle lift therefore pulses between 20/3 = 6 and
        // 40/3 = 13 px.
        int lift = (((tri + 500) * sagFrac2) / 500) / 3;

        // Final Y
        int yoff = (j * baseDy) / (segmentCount[block_j] - 1);
        return rodY[block_j] + yoff + lift;
    }

    /**
     * Draws the rod of block block_j relative to (x, y).
     */
    public void drawBottomCurve(Graphics g, int block_j, int x, int y) {
        if (!hitsSlopeRelative(block_j)) return;
        int last_x = pointX(block_j, 0) - x;
        int last_y = pointY(block_j, 0) - y;

        {
            g.setClip(0, 0, 176, 182);

            for (int k = 0; k < segmentCount[block_j] - 1; k++) {
                // brightness ramp 0..47 for a subtle gradient
                int t = (k * 48) / (segmentCount[block_j] - 1);

                int cur_x = pointX(block_j, k + 1) - x;
                int cur_y = pointY(block_j, k + 1) - y;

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
     * Draws a moving area as 20x20 tiles.
     */
    public void drawSolidTiles(Graphics g, int block_j, int x, int y) {
        int left = blockX2[block_j] - x;
        int top = blockY2[block_j] - y;
        int width = areaW[block_j];
        int height = areaH[block_j];

        if (!inViewport(left, top, width, height)) return;

        // Tile 20x20
        int tiles_x = left;
        int tiles_y = top;
        int tileSize = 20;


        for (int j = 0; j < height; j += tileSize) {
            for (int i = 0; i < width; i += tileSize) {
                // Draw only if the tile rect is at least partially in the viewport
                int draw_x = tiles_x + i;
                int draw_y = tiles_y + j;
                if (!inViewport(draw_x, draw_y, 20, 20)) continue;

                {
                    g.setClip(draw_x, draw_y, 20, 20);
                    // Tiles come from playerImage at x = 324.
                    g.drawImage(playerImage, draw_x - 324, draw_y, Graphics.TOP | Graphics.LEFT);
                }
            }

        }

    }

    /**
     * Draws a block as tiles clipped to the height left above baseY.
     */
    public void drawClippedTiles(Graphics g, int block_j, int x, int y) {
        int dst = blockX[block_j] - x;
        int dsts = blockY[block_j] - y;
        int width = blockW[block_j];
        int height = blockH[block_j];
        // This is the number of rows left visible above baseY. For example, blockY - baseY = 5
        // shows 14 px, and 19 or more draws nothing.
        int clip = 19 - (blockY[block_j] - baseY[block_j]);


        if (!inViewport(dst, dsts, width, height) || clip <= 0) return;
            int tiles_x = dst;
            int tiles_y = dsts;
            int tileSize = 20;


            for (int j = 0; j < height; j += tileSize) {
                for (int i = 0; i < width; i += tileSize) {
                    // Draw only if the tile rect is at least partially in the viewport
                    int draw_x = tiles_x + i;
                    int draw_y = tiles_y + j;
                    // The viewport test uses the clipped height, so tiles whose visible part is
                    // off screen are skipped.
                    if (!inViewport(draw_x, draw_y, tileSize, clip)) continue;

                    {
                        g.setClip(draw_x, draw_y, tileSize, clip);
                        g.drawImage(playerImage, draw_x - 324, draw_y, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }

    }


    /**
     * Draws a marker with its optional icons.
     */
    public void drawMarker(Graphics g, int block_j, int x, int y) {
        if (blockRectKind[block_j] <= 0) return;
        int left = blockRectSpeed[block_j] - x;
        int top = blockRectDir[block_j] - y;

        if (inViewport(left, top, 37, 25)) {
            // The active state picks frames 0-1 and the other state picks frames 2-3. animTick /
            // 500 adds 1 once animTick reaches 500.
            int frame = ((blockRectActive[block_j] == 1) ? 0 : 1) * 2 + (animTick / 500);

            g.setClip(left, top, 37, 25);
            g.drawImage(markerSheet, left - 37 * frame, top, Graphics.TOP | Graphics.LEFT);

            if (cursorIndex == 16 && actionFrame == block_j) {
                if (blocked) drawIcon(g, 7, left + 18, top + 12, true);
                else drawIcon(g, 6, left + 18, top + 12, true);
            }
        }
        // ---- optional: event flag icon --------------------------------------------------
        int size = 31;
        int fx = left + 18;  int fy = top + 25;
        // The flag shows only for a phase in 0..999. It is pushed 7 px toward the side set by
        // blockRectActive.
        if (blockRectPhase[block_j] >= 0 && blockRectPhase[block_j] < 1000 && inViewport(left, top, size, size)) {
            if (blockRectActive[block_j] == 1){
                fx += 7;
            }else{
                fx -= 7;
            }

            drawIcon(g, 20, fx, fy, true);

        }
    }

    /**
     * Draws a cannon block, shortened or shifted by its state.
     */
    public void drawBlock(Graphics g, int block_j, int x, int y) {
        int drawX = (cannonX[block_j] - x) + comboCount;
        // cannonShift is in 1/128 px, so >> 7 gives pixels. For example, 2560 gives 20.
        int drawY = (cannonShift[block_j] >> 7) - y + bonusCount;
        int w, h;
        w = 15;
        h = cannonRate[block_j];

        // The test starts one column in, and the block is hidden whenever cannonTimer is not zero.
        if (!inViewport(drawX + 1, drawY, w - 1, h) || cannonTimer[block_j] != 0) return;

        if (cannonBottom[block_j] > 0 && cannonBottom[block_j] < elevatorBase) {
            drawX += getFrame();
        } else if (cannonBottom[block_j] < 0) {
            // A negative cannonBottom halves the drawn height.
            h >>= 1;
        } else {
            int wx = (cannonX[block_j] + (w >> 1));
            int wy = (cannonShift[block_j] >> 7) + h - 7;

            int i = pixelToTile(wx, wy);

            // On tile type 3, h is trimmed so the bottom edge stops at the 20 px tile boundary.
            // For example, a bottom at 47 loses 7 px.
            if (tileTypes[i] == 3) h -= ((cannonShift[block_j] >> 7) + h - 7) % 20;

        }
        g.setClip(drawX, drawY, w, h);
        // The sprite is 32 px tall. Offsetting by 32 - cannonRate lines its bottom up with drawY +
        // cannonRate.
        g.drawImage(iconSheet, drawX - 100, drawY - (32 - cannonRate[block_j]), Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws the flag icon when flagStatus >= 0 and flagHidden == 0.
     */
    public void drawFlag(Graphics g, int block_j, int x, int y) {
        if (flagStatus[block_j] < 0 || flagHidden[block_j] != 0) return;

        // blockPositions holds interleaved x,y pairs, two ints per flag.
        drawIcon(g,  8, blockPositions[block_j*2] - x, blockPositions[block_j*2 + 1] - y, true);

    }

}
