import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * ゲーム画面クラス
 * ステージ・HUD・ロード画面・メッセージウィンドウの描画を担当
 */
public class BattleScene extends GameScreen {

    // ゲームのモード・ステート
    private int playMode;
    private int sceneType;
    private int loadProgress;
    private boolean loadingShown = false;
    private int gameState;
    private int subState;
    private int stateTimer;

    // 画面振動
    private int shakeTimer;
    private int shakeX;
    private int shakeY;

    // 画像
    private Image t_walkerDown = null;              // 倒れた敵の画像
    private Image t_arrow = null;                   // スクロール矢印の画像
    private Image t_rabbit = null;                  // 敵の画像
    private Image t_king = null;                    // ボスの画像
    private Image t_hopper = null;                  // 敵の画像
    private Image t_walker = null;                  // 歩く敵の画像
    private Image t_beetle = null;                  // 敵の画像

    // カメラのステータス
    private int camposx;
    private int camposy;

    // プレーヤーステータス
    private int playerX;
    private int playerY;
    private int playerLives;
    private int invincibleTimer;
    private int hudWarning;
    private int retryStep;
    private int retryTimer;

    // ターゲットマーカー
    private int targetIndex;
    private boolean targetLocked;
    private int targetX;
    private int targetY;

    // プレーヤー上に出るポップアップ
    private int popupTimer;
    private int popupEffect;

    // パーティクル（座標は 7 ビットの固定小数点）
    private int[] particleX;
    private int[] particleY;
    private int[] particleType;

    // エフェクト
    private int[] effectX = new int[5];
    private int[] effectY = new int[5];
    private int[] effectType = new int[5];
    private int[] effectTimer = new int[5];

    // メッセージウィンドウ
    private int wrapWidth;
    private boolean windowFramed;
    private Font textFont;
    private int[] lineStyles = new int[100];
    private int windowWidth;
    private int windowHeight;
    private int windowX;
    private int windowY;
    private int lineCount = 0;
    private String[] textLines = new String[100];
    private int linesPerPage;
    private int topLine;
    private int scrollInput;
    private boolean textVisible = false;

    // 現在のフォント
    private Font currentFont;

    private int gameTimer = 0;

    // キー状態
    private boolean[] keyPressed;
    private boolean[] keyRepeated;

    private boolean gameOverDone = false;
    private boolean playing;

    // ロードの段階
    private int loadStep;

    // 白フラッシュ
    private int flashIndex = 0;
    private boolean[] flashActive;
    private int[] flashX;
    private int[] flashY;
    private int[] flashWidth;
    private int[] flashHeight;

    private int[] pendingValues;
    private int[] storedValues;

    // 敵
    private boolean[] enemyOnScreen;
    private int[] enemyX;
    private int[] enemyY;
    private int[] enemyTimer;
    private int[] enemyHp;

    // ボス
    private int bossCount;
    private int[] bossX;
    private int[] bossY;
    private int[] bossSpeedX;
    private int[] bossState;
    private int[] bossPose;
    private int[] bossHp;
    private int bossMaxHp;

    private int itemCount;

    // 敵
    private int[] hopperX;
    private int[] hopperDir;
    private int[] hopperY;
    private int[] hopperHp;

    // 歩く敵
    private int[] walkerX;
    private int[] walkerY;
    private int[] walkerFrame;
    private int[] walkerDownTimer;
    private int[] walkerHp;
    private int[] walkerMoveTimer;
    private int[] walkerAttack;

    // 敵
    private int[] jumperX;
    private int[] jumperDir;
    private int[] jumperState;
    private int[] jumperY;

    private int debrisCount;
    private int explosionCount;

    // ロード段階の区切り
    private int[] loadStepBounds = {0, 3, 6, 9, 11, 14};

    // 各オブジェクトの数
    int projectileCount;
    int decorationCount;
    int platformCount;
    int enemyShotCount;
    int hopperCount;
    int walkerCount;
    int jumperCount;
    int enemyCount;

    // ---------------------------------------
    // ボスの描画とHPバー
    // ---------------------------------------
    public void drawEnergy(Graphics graphics, int x, int y) {
        if (bossHp[0] > 0) {
            int frameBase = 0;
            int dx = bossX[0] - x + shakeX;
            int dy = bossY[0] - y + shakeY;
            int iconID = 0;
            int frameExtra = 0;
            if (isOnScreen(dx, dy, 40, 56)) {
                if (bossPose[0] != 0) {
                    dy += 24;
                    graphics.setClip(dx, dy, 43, 32);
                    // Anchor 20 is TOP|LEFT. Every sprite call in this class first clips to one
                    // frame, then shifts the whole sheet left or up so that frame lands in the
                    // clip.
                    graphics.drawImage(t_king, dx - 40, dy, 20);
                    dy -= 3;
                    dx += 11;
                    if (bossState[0] == 1 || bossState[0] == 2 || bossState[0] == 4 || bossState[0] == 5) {
                        // Poses 1, 2, 4 and 5 bob the face and switch to the second face frame, 21
                        // pixels further right on the sheet.
                        dy += bobOffset();
                        iconID = 1;
                    }
                    if (isOnScreen(dx, dy, 21, 24)) {
                        graphics.setClip(dx, dy, 21, 24);
                        graphics.drawImage(t_king, dx - 40 - 21 * iconID, dy - 32, 20);
                    }
                } else if (bossState[0] != 0 && bossState[0] != 3) {
                    graphics.setClip(dx, dy, 40, 56);
                    graphics.drawImage(t_king, dx, dy, 20);
                    dy += 10;
                    dx += 9;
                    int faceFrame;
                    // 進行方向で顔の向きを変える
                    if (bossSpeedX[0] < 0) {
                        faceFrame = 1;
                    } else {
                        faceFrame = 0;
                    }
                    if (isOnScreen(dx, dy, 21, 24)) {
                        graphics.setClip(dx, dy, 21, 24);
                        graphics.drawImage(t_king, dx - 40 - 21 * faceFrame, dy - 32, 20);
                    }
                } else {
                    // In states 0 and 3 the boss body is replaced by effect 8, offset to sit
                    // roughly where the body would be.
                    int faceFrame = 1;
                    dx += 4;
                    dy += 25;
                    if (isOnScreen(dx, dy, 31, 31)) {
                        drawEffect(graphics, 8, dx, dy, false);
                    }
                }
                int bossScreenX = bossX[0] - x + shakeX;
                int bossScreenY = bossY[0] - y + shakeY;
                // HPバー
                if (bossPose[0] >= 0) {
                    // This works out to 88 * hp / max, the bar's full width. For example, 50 of
                    // 100 HP gives 44 pixels.
                    int barFill = 176 * bossHp[0] / bossMaxHp / 2;
                    int barWidth = 88;
                    int barHeight = 4;
                    if (barHeight < 3) {
                        barHeight = 3;
                    }
                    int barX = (176 - barWidth) / 2;
                    int barY = 176 - barHeight;
                    if (barFill <= 0) {
                        // At least one red pixel stays visible while the boss is alive, even when
                        // integer division rounds down to 0.
                        barFill = 1;
                    }
                    // The clip is reset to the full 176x182 screen because the sprite clips above
                    // would otherwise cut off the bar.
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
    public void enemyDraw(Graphics graphics, int i, int x, int y) {
        if (enemyHp[i] > 0) {
            int dx = enemyX[i] - x;
            int dy = enemyY[i] - y;
            int width = 22;
            int height = 27;
            // Switches frame every 500 timer units. Adding i makes neighbouring enemies alternate
            // instead of moving in step.
            int anime = (i + gameTimer / 500) % 2;
            int partWidth = 7;
            int partHeight = 9;
            int partY = dy - partHeight / 2;
            int partX = dx + partWidth / 3;
            if (isOnScreen(dx, dy, width, height)) {
                enemyOnScreen[i] = true;
                if (isOnScreen(partX, partY, partWidth, partHeight)) {
                    int partSrcX = 66;
                    int partSrcY = partHeight * anime;
                    graphics.setClip(partX, partY, partWidth, partHeight);
                    graphics.drawImage(t_rabbit, partX - partSrcX, partY - partSrcY, 20);
                }
                if (anime == 0) {
                    dx += partWidth / 3;
                }
                // タイマーで表情を切り替える
                int face = 2;
                if (enemyTimer[i] < 0) {
                    face = 1;
                } else if (enemyTimer[i] <= 1000) {
                    face = 0;
                }
                int srcX = face * width;
                graphics.setClip(dx, dy, width, height);
                graphics.drawImage(t_rabbit, dx - srcX, dy, 20);
            } else {
                enemyOnScreen[i] = false;
            }
        }
    }

    // ---------------------------------------
    // 敵の描画（本体と上下に動く部品）
    // ---------------------------------------
    public void drawJump(Graphics graphics, int i, int x, int y) {
        int dx = jumperX[i] - x;
        int dy = jumperY[i] - y;
        if (isOnScreen(dx, dy, 20, 21)) {
            int dirFrame;
            if (jumperDir[i] == 1) {
                dirFrame = 0;
            } else {
                dirFrame = 1;
            }
            graphics.setClip(dx, dy, 20, 21);
            graphics.drawImage(t_beetle, dx - dirFrame * 20, dy, 20);
            if (jumperDir[i] == 1) {
                dx += 14;
            }
            // partFrame packs the column in the high part and the row in the low bit. Column =
            // partFrame / 2 (6 pixels wide) and row = partFrame % 2 (10 pixels tall), starting at
            // x 40 on the sheet.
            int partFrame = dirFrame * 2;
            int partY;
            // In state 2 the part bobs above the body. Otherwise it hangs below it, using the
            // second row.
            if (jumperState[i] == 2) {
                partY = dy - (2 + bobOffset());
            } else {
                partY = dy + (13 - bobOffset());
                partFrame++;
            }
            if (isOnScreen(dx, partY, 6, 10)) {
                graphics.setClip(dx, partY, 6, 10);
                graphics.drawImage(t_beetle, dx - 40 - partFrame / 2 * 6, partY - partFrame % 2 * 10, 20);
            }
        }
    }

    // ---------------------------------------
    // 歩く敵の描画（倒れ中は倒れ画像）
    // ---------------------------------------
    public void drawWalker(Graphics graphics, int i, int x, int y) {
        if (walkerHp[i] > 0) {
            if (walkerDownTimer[i] > 0) {
                int width = 31;
                int height = 7;
                // Centres the 31-pixel-wide down image under the 25x26 standing box and aligns it
                // to the box's bottom. The x offset is (25 - 31) / 2 = -3.
                int dx = walkerX[i] + (25 - width) / 2 - x;
                int dy = walkerY[i] + 26 - height - y;
                if (isOnScreen(dx, dy, width, height)) {
                    // The last 1000 units of the down time jiggle the image sideways as a warning.
                    if (walkerDownTimer[i] < 1000) {
                        dx += blinkFrame();
                    }
                    graphics.setClip(dx, dy, width, height);
                    graphics.drawImage(t_walkerDown, dx - 38, dy, 20);
                }
            } else {
                int frame = walkerFrame[i];
                int dx = walkerX[i] - x;
                int dy = walkerY[i] - y;
                if (isOnScreen(dx, dy, 25, 26)) {
                    // Attack frames start at column 4. Walk frames use odd columns, and the idle
                    // blink steps back to the even column before them.
                    if (walkerAttack[i] != 0) {
                        frame += 4;
                    } else {
                        frame = frame * 2 + 1;
                        if (walkerMoveTimer[i] <= 0) {
                            frame -= blinkFrame();
                        }
                    }
                    graphics.setClip(dx, dy, 25, 26);
                    graphics.drawImage(t_walker, dx - frame * 25, dy, 20);
                }
            }
        }
    }

    // ---------------------------------------
    // 敵の描画
    // ---------------------------------------
    public void drawHopper(Graphics graphics, int i, int x, int y) {
        if (hopperHp[i] > 0) {
            int dx = hopperX[i] - x;
            int dy = hopperY[i] - y;
            if (isOnScreen(dx, dy, 20, 25)) {
                int dirFrame;
                // Direction 1 uses columns 2 and 3, and the other direction uses columns 0 and 1.
                // blinkFrame picks one within the pair.
                if (hopperDir[i] == 1) {
                    dirFrame = 2;
                } else {
                    dirFrame = 0;
                }
                int frame = dirFrame + blinkFrame();
                graphics.setClip(dx, dy, 20, 25);
                graphics.drawImage(t_hopper, dx - frame * 20, dy, 20);
            }
        }
    }

    // ---------------------------------------
    // 白フラッシュの登録（5個のリングバッファ）
    // ---------------------------------------
    public void addFlash(int x, int y, int width, int height) {
        flashActive[flashIndex] = true;
        flashX[flashIndex] = x;
        flashY[flashIndex] = y;
        flashWidth[flashIndex] = width;
        flashHeight[flashIndex] = height;
        flashIndex = (flashIndex + 1) % 5;
    }

    // ---------------------------------------
    // 白フラッシュの描画（1回描いたら消える）
    // ---------------------------------------
    public void drawFlashes(Graphics graphics, int x, int y) {
        for (int i = 0; i < 5; i++) {
            if (flashActive[i]) {
                int dx = flashX[i] - x;
                int dy = flashY[i] - y;
                int width = flashWidth[i];
                int height = flashHeight[i];
                if (isOnScreen(dx, dy, width, height)) {
                    graphics.setClip(0, 0, 176, 182);
                    graphics.setColor(255, 255, 255);
                    graphics.fillRect(dx, dy, width, height);
                }
                flashActive[i] = false;
            }
        }
    }

    // ---------------------------------------
    // ステージ画面描画
    // ---------------------------------------
    public void stageDraw(Graphics graphics, int x, int y) {
        for (int i = 0; i < decorationCount; i++) {
            drawDecoration(graphics, i, x, y);
        }
        for (int i = 0; i < platformCount; i++) {
            drawPlatform(graphics, i, x, y);
        }
        drawFlashes(graphics, x, y);
        if (bossCount > 0) {
            drawEnergy(graphics, x, y);
        }
        for (int i = 0; i < hopperCount; i++) {
            drawHopper(graphics, i, x, y);
        }
        for (int i = 0; i < walkerCount; i++) {
            drawWalker(graphics, i, x, y);
        }
        for (int i = 0; i < jumperCount; i++) {
            drawJump(graphics, i, x, y);
        }
        for (int i = 0; i < enemyCount; i++) {
            enemyDraw(graphics, i, x, y);
        }
        for (int i = 0; i < itemCount; i++) {
            drawItem(graphics, i, x, y);
        }
        for (int i = 0; i < projectileCount; i++) {
            drawProjectile(graphics, i, x, y);
        }
        for (int i = 0; i < enemyShotCount; i++) {
            drawEnemyShot(graphics, i, x, y);
        }
        for (int i = 0; i < explosionCount; i++) {
            drawExplosion(graphics, i, x, y);
        }
        for (int i = 0; i < debrisCount; i++) {
            drawDebris(graphics, i, x, y);
        }
        drawParticles(graphics, x, y);
    }

    // ---------------------------------------
    // パーティクルの描画
    // ---------------------------------------
    public void drawParticles(Graphics graphics, int x, int y) {
        for (int i = 0; i < 8; i++) {
            int offset = 5 * i;
            if (particleType[i] != 0) {
                // Shifting right by 7 divides by 128 to get pixels, so 1280 becomes pixel 10.
                int dx = (particleX[i] >> 7) - x;
                int dy = (particleY[i] >> 7) - y;
                drawEffect(graphics, particleType[i], dx, dy, true);
            }
        }
    }

    // ---------------------------------------
    // ターゲットマーカーの描画
    // ---------------------------------------
    public void drawTargetMarker(Graphics graphics, int x, int y) {
        if (targetIndex != -1) {
            if (targetLocked) {
                drawEffect(graphics, 7, targetX - x, targetY - y, true);
            } else {
                drawEffect(graphics, 6, targetX - x, targetY - y, true);
            }
        }
    }

    // ---------------------------------------
    // エフェクトの描画
    // ---------------------------------------
    public void drawEffects(Graphics graphics, int x, int y) {
        for (int i = 0; i < 5; i++) {
            // Slots with type -1 or an expired timer are skipped. There are 5 slots, the same size
            // as the effect arrays.
            if (effectType[i] != -1 && effectTimer[i] > 0) {
                drawEffect(graphics, effectType[i], effectX[i] - x, effectY[i] - y, true);
            }
        }
    }

    // ---------------------------------------
    // プレーヤー上のポップアップ（時間とともに浮き上がる）
    // ---------------------------------------
    public void drawPopup(Graphics graphics, int x, int y) {
        if (popupTimer > 0) {
            // The popup rises 0 to 5 pixels as popupTimer counts down from 800. For example, 800
            // gives 0, 400 gives 3 and 1 gives 5.
            int rise = 5 - 5 * popupTimer / 800;
            int dx = playerX + 9 - x;
            int dy = playerY - 1 - y - rise;
            drawEffect(graphics, popupEffect, dx, dy, true);
        }
    }

    // ---------------------------------------
    // ゲーム画面全体の描画
    // ---------------------------------------
    public void drawGame(Graphics graphics) {
        // The shake offset is picked once per frame, so the scenery and the boss move together. It
        // resets to 0 as soon as shakeTimer runs out.
        if (shakeTimer > 0) {
            shakeX = randomInt(5) - 2;
            shakeY = randomInt(5) - 2;
        } else {
            shakeX = 0;
            shakeY = 0;
        }
        graphics.setClip(0, 0, 176, 182);
        drawScenery(graphics, shakeX, shakeY, 176, 182, camposx, camposy);
        drawBackground(graphics);
        drawMap(graphics, camposx, camposy);
        stageDraw(graphics, camposx, camposy);
        drawEffects(graphics, camposx, camposy);
        // 無敵中は点滅
        if ((gameState != 1 || subState > 0) && (invincibleTimer <= 0 || blinkFrame() == 0)) {
            drawPlayer(graphics, camposx, camposy, playerX, playerY);
        }
        drawPopup(graphics, camposx, camposy);
        drawTargetMarker(graphics, camposx, camposy);
        drawHud(graphics);
        // In play mode 2 the text window is shown only while subState is 0.
        if (textVisible && (playMode != 2 || subState == 0)) {
            drawTextWindow(graphics);
        }
    }

    // ---------------------------------------
    // HUDの描画
    // ---------------------------------------
    public void drawHud(Graphics graphics) {
        int left = 4;
        int top = 3;
        // HUD item 2 blinks while hudWarning is set, except in non-zero states with subState 0,
        // where it is always shown.
        if (gameState != 0 && subState == 0 || hudWarning == 0 || blinkFrame() == 1) {
            drawHudItem(graphics, 2, left, top);
        }
        drawHudItem(graphics, 3, 88, top);
        drawHudItem(graphics, 4, 172, top);
    }

    // ---------------------------------------
    // ロードのゲージ
    // ---------------------------------------
    public void drawLoadingBar(Graphics graphics, int y) {
        int barWidth = 88;
        // With an 88-pixel bar the height is 7. The fill assumes loadProgress runs from 0 to 5:
        // for example, 3 gives 52 pixels.
        int barHeight = barWidth / 12;
        int fill = barWidth * loadProgress / 5;
        int barX = (176 - barWidth) / 2;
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
        graphics.setClip(0, 0, 176, 182);
        applyColor(graphics, 2);
        graphics.fillRect(0, 0, 176, 182);
        // The arguments are the MIDP font constants for a proportional, bold, small font. This
        // call also sets currentFont, which stringWidth and fontHeight rely on.
        setFont(graphics, Font.getFont(64, 1, 8));
        drawLoadingBar(graphics, 89);
        // loadStepBounds splits the load steps into 6 sections. Each section has its own title
        // text, from 20 to 25, and a count within the section.
        if (sceneType == 2 && loadStep >= 0 && loadStep <= loadStepBounds[5]) {
            // 段階ごとの見出しと進み具合
            int stepNumber;
            int titleId;
            int stepTotal;
            // The last section is open-ended and always counts as a total of 1. Step 14 or higher
            // shows text 31 instead of "n / total".
            if (loadStep >= loadStepBounds[5]) {
                stepNumber = loadStep + 1 - loadStepBounds[5];
                titleId = 25;
                stepTotal = 1;
            } else if (loadStep >= loadStepBounds[4]) {
                // For example, loadStep 7 falls in the section starting at bounds[2] = 6. That
                // shows title 22 and "2 / 3".
                stepNumber = loadStep + 1 - loadStepBounds[4];
                titleId = 24;
                stepTotal = loadStepBounds[5] - loadStepBounds[4];
            } else if (loadStep >= loadStepBounds[3]) {
                stepNumber = loadStep + 1 - loadStepBounds[3];
                titleId = 23;
                stepTotal = loadStepBounds[4] - loadStepBounds[3];
            } else if (loadStep >= loadStepBounds[2]) {
                stepNumber = loadStep + 1 - loadStepBounds[2];
                titleId = 22;
                stepTotal = loadStepBounds[3] - loadStepBounds[2];
            } else if (loadStep >= loadStepBounds[1]) {
                stepNumber = loadStep + 1 - loadStepBounds[1];
                titleId = 21;
                stepTotal = loadStepBounds[2] - loadStepBounds[1];
            } else {
                titleId = 20;
                stepNumber = loadStep + 1;
                stepTotal = loadStepBounds[1] - loadStepBounds[0];
            }
            applyColor(graphics, 0);
            String title = GameMIDlet.getText(titleId);
            graphics.drawString(title, (176 - stringWidth(title)) / 2, 91, 20);
            String progress;
            if (stepTotal > 1) {
                progress = new StringBuffer().append("").append(stepNumber).append(" / ").append(stepTotal).toString();
            } else {
                StringBuffer buffer = new StringBuffer().append("");
                progress = buffer.append(GameMIDlet.getText(31)).toString();
            }
            graphics.drawString(progress, (176 - stringWidth(progress)) / 2, 93 + fontHeight(), 20);
        }
        // Marks that at least one loading frame has been shown.
        loadingShown = true;
    }

    /**
     * Keeps the font so stringWidth and fontHeight can measure text without a Graphics object.
     * Both need this to have been called first.
     */
    public void setFont(Graphics graphics, Font font) {
        graphics.setFont(font);
        this.currentFont = font;
    }

    public int stringWidth(String s) {
        return currentFont.stringWidth(s);
    }

    public int fontHeight() {
        return currentFont.getHeight();
    }

    // ---------------------------------------
    // キー状態のクリア
    // ---------------------------------------
    public void clearFireKey() {
        keyPressed[4] = false;
        keyRepeated[4] = false;
    }

    public void clearKeys() {
        for (int i = 0; i < 9; i++) {
            if (i != 4) {
                keyPressed[i] = false;
                keyRepeated[i] = false;
            }
        }
    }

    // ---------------------------------------
    // メッセージウィンドウの初期化
    // ---------------------------------------
    public void initTextWindow(Font textFont, int windowX, int windowY, int windowWidth, int windowHeight, boolean windowFramed) {
        this.windowFramed = windowFramed;
        textVisible = false;
        this.textFont = textFont;
        this.windowWidth = windowWidth;
        wrapWidth = windowWidth - 8;
        this.windowHeight = windowHeight;
        this.windowX = windowX;
        this.windowY = windowY;
        // 26 pixels are kept for the frame and the scroll marks. For example, a height of 80 with
        // a 13-pixel font gives (80 - 26) / 13 = 4 lines per page.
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
    public void setText(String text, int style) {
        String separator = "\n";
        int lineEnd;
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
                // 32 is the space character. lastBreak remembers the last space that still fit, so
                // the line can be broken there.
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
                if (textFont.stringWidth(paragraph.substring(lineStart, wordEnd)) > wrapWidth) {
                    // When the text up to the current word is too wide, the line is cut at the
                    // last space that fitted, and the next line starts at that space.
                    if (lastBreak >= lineStart) {
                        addLine(paragraph.substring(lineStart, lastBreak), style);
                        lineStart = lastBreak;
                        searchFrom = lastBreak;
                        continue;
                    }
                    // 区切りが無いときは文字単位で切る
                    int cut;
                    // A single word wider than the window is cut one character at a time, stepping
                    // back until the piece fits.
                    for (cut = wordEnd - 1; textFont.stringWidth(paragraph.substring(lineStart, cut)) > wrapWidth; cut--) {}
                    addLine(paragraph.substring(lineStart, cut), style);
                    lineStart = cut;
                    searchFrom = cut;
                    continue;
                }
                if (wordEnd == paragraph.length()) {
                    lastBreak = -1;
                    addLine(paragraph.substring(lineStart, wordEnd), style);
                    lineStart = wordEnd;
                    searchFrom = wordEnd;
                    continue;
                }
                lastBreak = wordEnd;
                searchFrom = wordEnd + 1;
            }
        }
        // Clears the unused slots so that no text left over from a longer message remains after
        // lineCount.
        for (int index = this.lineCount; index < textLines.length; index++) {
            textLines[index] = null;
        }
        textVisible = true;
    }

    public void addLine(String line, int style) {
        lineStyles[lineCount] = style;
        textLines[lineCount] = line;
        lineCount++;
    }

    // ---------------------------------------
    // メッセージウィンドウの描画
    // ---------------------------------------
    public void drawTextWindow(Graphics graphics) {
        int windowX = this.windowX;
        int windowY = this.windowY;
        int height = textFont.getHeight();
        // Game states 1, 2 and 3 use the dark blue-grey colours. All other states use the brown
        // ones.
        int darkTheme = gameState != 2 && gameState != 1 && gameState != 3 ? 0 : 1;
        graphics.setClip(this.windowX, this.windowY, windowWidth, windowHeight);
        graphics.setFont(textFont);
        if (windowFramed) {
            int red = 140;
            int green = 120;
            int blue = 90;
            int frameX = windowX;
            int frameY = windowY;
            if (darkTheme != 0) {
                red = 70;
                green = 80;
                blue = 85;
            }
            graphics.setColor(red, green, blue);
            graphics.fillRect(frameX + 2, frameY + 2, windowWidth - 4, windowHeight - 4);
            if (darkTheme != 0) {
                graphics.setColor(35, 45, 50);
            } else {
                graphics.setColor(60, 55, 55);
            }
            graphics.drawRect(frameX, frameY, windowWidth - 1, windowHeight - 1);
            if (darkTheme != 0) {
                graphics.setColor(200, 210, 220);
            } else {
                graphics.setColor(200, 180, 155);
            }
            graphics.drawRect(frameX + 1, frameY + 1, windowWidth - 3, windowHeight - 3);
            // 上スクロール矢印
            if (canScrollUp()) {
                int arrowX = this.windowX + (windowWidth - 12) / 2;
                int arrowY = this.windowY;
                // Setting the clip twice is harmless here: the second setClip replaces the first,
                // so only the 12x7 arrow area is used.
                graphics.setClip(this.windowX, this.windowY, windowWidth, windowHeight);
                graphics.setClip(arrowX, arrowY, 12, 7);
                graphics.drawImage(t_arrow, arrowX, arrowY, 20);
            }
            // 下スクロール矢印、または送りマーク
            int markX = this.windowX + (windowWidth - 12) / 2;
            if (canScrollDown()) {
                int markFrame = 1;
                int markY = this.windowY + windowHeight - 7 - 2;
                graphics.setClip(this.windowX, this.windowY, windowWidth, windowHeight);
                graphics.setClip(markX, markY, 12, 7);
                graphics.drawImage(t_arrow, markX, markY - markFrame * 7, 20);
            } else {
                int markFrame = 2;
                int markY = this.windowY + windowHeight - 12;
                graphics.setClip(this.windowX, this.windowY, windowWidth, windowHeight);
                graphics.setClip(markX, markY, 12, 12);
                graphics.drawImage(t_arrow, markX, markY - markFrame * 7, 20);
            }
        }
        graphics.setClip(this.windowX, this.windowY, windowWidth, windowHeight);
        // The block of lines is centred vertically, and each line is centred horizontally within
        // the window width.
        int lineY = this.windowY + (windowHeight - height * linesPerPage) / 2;
        int lineX = this.windowX;
        for (int row = 0; row < linesPerPage; row++) {
            int index = row + topLine;
            if (index < lineCount) {
                int stringWidth = graphics.getFont().stringWidth(textLines[index]);
                drawText(graphics, textLines[index], lineX + (windowWidth - stringWidth) / 2, lineY, lineStyles[index]);
            }
            lineY += height;
        }
    }

    public boolean canScrollDown() {
        return topLine + linesPerPage < lineCount;
    }

    public boolean canScrollUp() {
        return topLine > 0;
    }

    // ---------------------------------------
    // メッセージウィンドウの入力処理（ページ送り・閉じる）
    // ---------------------------------------
    public void updateTextWindow() {
        if (windowFramed) {
            if (scrollInput > 0) {
                scrollInput = 0;
                if (canScrollDown()) {
                    topLine += linesPerPage;
                } else if (gameState == 3) {
                    // In states 3 and 1 the window closes only after stateTimer passes 1000, and
                    // in state 2 after 3000. Earlier presses are ignored.
                    if (stateTimer > 1000) {
                        textVisible = false;
                        changeScene(2);
                    }
                } else if (gameState == 1) {
                    if (stateTimer > 1000) {
                        stateTimer = 0;
                        retryTimer = 0;
                        // Retrying from state 1 restores 3 lives and resets the retry counters
                        // before reloading through changeScene(2).
                        playerLives = 3;
                        retryStep = 0;
                        textVisible = false;
                        changeScene(2);
                    }
                } else if (gameState == 2) {
                    if (stateTimer > 3000) {
                        gameOverDone = true;
                        playing = false;
                        textVisible = false;
                    }
                } else {
                    // Closing a plain message also clears held keys, so the press that closed it
                    // does not carry into play.
                    clearKeys();
                    clearFireKey();
                    textVisible = false;
                }
            } else if (scrollInput < 0) {
                scrollInput = 0;
                if (canScrollUp()) {
                    topLine -= linesPerPage;
                }
                // Going back a page never leaves topLine below the first line.
                if (topLine < 0) {
                    topLine = 0;
                }
            }
        }
    }
}
