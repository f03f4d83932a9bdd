/*
 * Runs a two-board sea battle on a 132×176 MIDP screen, with all state in static fields. startGame
 * loads images, text records and position tables once. render is then called every frame and, by
 * screenState, reads keys from GameView.keyState and draws menus, fleet setup or the board. On the
 * board, turnMode decides whether the player aims a cursor or the opponent shoots: the computer,
 * or, online, queued packets. fireAt, fireSalvo, dropAtomBomb and strikeAir are frame-by-frame
 * animations that render keeps calling with lastX/lastY until animTick is back to 0. registerHit
 * and markCell update cellState, both fleets, the scores and the computer's chase state, and stamp
 * results into two off-screen grid images.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class BattleshipGame {
    public BattleshipGame() {}
    
    /**
     * Records decoded while BitmapFont frame 0 is active: the two opponent choices for screen 128
     * (record 1 is drawn on top and highlighted while vsComputer is set), the online waiting
     * lines, the join lines, and the lines shown by message kind 3.
     */
    private static byte[][] newGameLines;
    /**
     * Single line drawn on the panel that slides in on the board while the online opponent is
     * expected to move.
     */
    private static byte[] waitingText;
    /**
     * drawMenu rotates the third-to-last record of this array in place every four frames, so the
     * rotation carries over between visits.
     */
    private static byte[][] opponentWaitLines;
    private static byte[][] joinLines;
    private static byte[][] leftLines;
    /**
     * Picks between the computer opponent (true) and the online path through LoginForm on screen
     * 128. Keys 1 and 4 can only set it to true, and keys 2 and 8 can only clear it.
     */
    private static boolean vsComputer = true;
    /**
     * Set while the online opponent is to move. It drives the waiting panel on the board and lets
     * the back key abort on screen 128. fireAt sets it from turnMode after hits and bonus steps.
     * It is cleared when the packet queue empties, and when the player's turn takes input.
     */
    static boolean waitingForOpponent = false;
    /**
     * When false, drawFleetSprites draws nothing, so the player's intact ships are hidden. Sunk
     * ships are stamped into the grid images and stay visible either way.
     */
    static boolean showFleet = true;

    /**
     * Loads every resource the screens use and leaves the game on screen 1, with the main menu
     * sliding in. It must run before render, because render and the draw methods read these fields
     * without null checks. Any exception stops loading at that step and returns quietly, so every
     * field after the failing step stays unset.
     */
    static void startGame() {
        try {
            BitmapFont.setFrame(0);
            BattleshipGame.newGameLines = BitmapFont.splitRecords("new_game");
            BattleshipGame.waitingText = BitmapFont.decodeResource("waiting");
            BattleshipGame.opponentWaitLines = BitmapFont.splitRecords("w_opponent");
            BattleshipGame.joinLines = BitmapFont.splitRecords("join");
            BattleshipGame.leftLines = BitmapFont.splitRecords("left");
            // Starts with the short menu. While this flag is set, render uses menuIndex + 1 as the
            // selection value.
            BattleshipGame.skipFirstMenuItem = true;
            BattleshipGame.newGameStep = 0;
            // Seeded from the clock, so fleet layouts, computer shots and the weapon pattern
            // differ from run to run.
            BattleshipGame.rng = new Random(System.currentTimeMillis());
            BattleshipGame.screenState = 1;
            // Must run before scrollStep is computed below, because resetBoard reads gridW from
            // back_grid.png.
            resetBoard();
            System.gc();
            BattleshipGame.tipsImage = ResourceLoader.loadImage("tips.png");
            BattleshipGame.tipsImageW = BattleshipGame.tipsImage.getWidth();
            BattleshipGame.tipsImageH = BattleshipGame.tipsImage.getHeight();
            BattleshipGame.gameOverImage = ResourceLoader.loadImage("game_over.png");
            BattleshipGame.gameOverW = BattleshipGame.gameOverImage.getWidth();
            // The game-over sheet holds two pictures stacked vertically. drawMenu clips to half
            // its height and shows the upper picture on screen 12 and the lower one on screen 13.
            BattleshipGame.gameOverHalfH = BattleshipGame.gameOverImage.getHeight() >> 1;
            BattleshipGame.backgroundImage = ResourceLoader.loadImage("background.png");
            BattleshipGame.scrolling = false;
            BattleshipGame.scrollPos = 0;
            // The grid image is revealed or hidden in 16 steps of this width. For a 112-pixel grid
            // that is 7 pixels per frame; drawBackground clamps the last step.
            BattleshipGame.scrollStep = BattleshipGame.gridW >> 4;
            // back.h is a table of big-endian 16-bit values that give scrollX for each step of the
            // board scroll. Its entry count is ResourceLoader.lastSize / 2, which relies on
            // lastSize holding the byte count of the loadBytes call just made.
            ByteArrayInputStream stream = new ByteArrayInputStream(ResourceLoader.loadBytes("back.h"));
            DataInputStream stream1 = new DataInputStream(stream);
            BattleshipGame.backScroll = new short[ResourceLoader.lastSize >> 1];
            BattleshipGame.backScrollMax = BattleshipGame.backScroll.length - 1;
            BattleshipGame.backScrollPos = 0;
            int idx = 0;
            do {
                BattleshipGame.backScroll[idx++] = stream1.readShort();
            } while (idx < BattleshipGame.backScroll.length);
            stream1.close();
            // Loads ship1.png to ship5.png into indexes 0 to 4, so a ship of length L uses index
            // L-1. The draw code treats each sheet as two pictures wide and two high, so the half
            // sizes are the size of one quarter.
            int shipIdx = 5;
            BattleshipGame.shipImages = new Image[5];
            BattleshipGame.shipHalfW = new int[5];
            BattleshipGame.shipHalfH = new int[5];
            while (--shipIdx >= 0) {
                BattleshipGame.shipImages[shipIdx] = ResourceLoader.loadImage(new StringBuffer("ship").append(shipIdx + 1).append(".png").toString());
                BattleshipGame.shipHalfW[shipIdx] = BattleshipGame.shipImages[shipIdx].getWidth() / 2;
                BattleshipGame.shipHalfH[shipIdx] = BattleshipGame.shipImages[shipIdx].getHeight() >> 1;
            }
            BattleshipGame.menuImage = ResourceLoader.loadImage("menu.png");
            BattleshipGame.menuImageW = BattleshipGame.menuImage.getWidth();
            BitmapFont.setFrame(3);
            BattleshipGame.pleaseWaitText = BitmapFont.decodeResource("please_wait");
            BitmapFont.setFrame(0);
            BattleshipGame.menuLines = BitmapFont.splitRecords("menu");
            BattleshipGame.soundLines = BitmapFont.splitRecords("sound");
            BattleshipGame.helpLines = BitmapFont.splitRecords("help");
            BattleshipGame.aboutLines = BitmapFont.splitRecords("about");
            BattleshipGame.exitLines = BitmapFont.splitRecords("exit");
            BattleshipGame.exitYesNoLines = BitmapFont.splitRecords("exit_yesno");
            BattleshipGame.scoreLines = BitmapFont.splitRecords("score");
            BattleshipGame.pressLines = BitmapFont.splitRecords("press");
            BattleshipGame.tipsMineLines = BitmapFont.splitRecords("tips_mine");
            BattleshipGame.tipsDoubleLines = BitmapFont.splitRecords("tips_double");
            BattleshipGame.menuIndex = 0;
            // menu.h gives the y position of the main-menu panel for each slide step.
            // menuSlideTick indexes it, and slideMenuIn counts that tick up from 0 to
            // menuSlideMax.
            ByteArrayInputStream stream2 = new ByteArrayInputStream(ResourceLoader.loadBytes("menu.h"));
            DataInputStream stream3 = new DataInputStream(stream2);
            BattleshipGame.menuYs = new short[ResourceLoader.lastSize >> 1];
            BattleshipGame.menuSlideMax = BattleshipGame.menuYs.length - 1;
            BattleshipGame.menuSlideTick = 0;
            int menuIdx = 0;
            do {
                BattleshipGame.menuYs[menuIdx++] = stream3.readShort();
            } while (menuIdx < BattleshipGame.menuYs.length);
            stream3.close();
            BattleshipGame.subMenuLines = BitmapFont.splitRecords("sub_menu");
            BattleshipGame.menuSubImage = ResourceLoader.loadImage("menu_sub.png");
            BattleshipGame.menuSubW = BattleshipGame.menuSubImage.getWidth();
            // menu_sub.h gives the y positions of the fleet-setup panel. The online waiting panel
            // on the board uses the same table.
            ByteArrayInputStream stream4 = new ByteArrayInputStream(ResourceLoader.loadBytes("menu_sub.h"));
            DataInputStream stream5 = new DataInputStream(stream4);
            BattleshipGame.menuScrollYs = new short[ResourceLoader.lastSize >> 1];
            // Adds four steps past the end of the table, because lookups clamp to index
            // menuScrollMax - 4. With a 20-entry table the maximum is 23, and positions 19 to 23
            // all use entry 19. The panel therefore holds still for four frames before screen 5
            // hands over to screen 7.
            BattleshipGame.menuScrollMax = BattleshipGame.menuScrollYs.length - 1 + 4;
            int subIdx = 0;
            do {
                BattleshipGame.menuScrollYs[subIdx++] = stream5.readShort();
            } while (subIdx < BattleshipGame.menuScrollYs.length);
            stream5.close();
            BattleshipGame.subMenuCursor = 0;
            // Highest fleet-setup cursor value. Screen 7 only acts on cursor values 0 and 1.
            BattleshipGame.subMenuMax = BattleshipGame.subMenuLines.length - 1;
            BattleshipGame.scrollX = 0;
            // Starts the scene shifted down by the full slide length. slideMenuIn lowers scrollY
            // by one per step, so it reaches 0 exactly as the menu finishes sliding in.
            BattleshipGame.scrollY = BattleshipGame.menuSlideMax;
            // 1 means the player is to shoot, 2 means the opponent is. updateScroll moves
            // backScrollPos toward the last table entry while it is 1 and toward entry 0
            // otherwise.
            BattleshipGame.turnMode = 1;
            BattleshipGame.cursorImage = ResourceLoader.loadImage("cursor.png");
            // cursor.png holds 8 frames side by side, and render steps through them with
            // frameCounter & 7.
            BattleshipGame.cursorW = BattleshipGame.cursorImage.getWidth() >> 3;
            BattleshipGame.cursorH = BattleshipGame.cursorImage.getHeight();
            BattleshipGame.fireImage = ResourceLoader.loadImage("fire.png");
            BattleshipGame.fireFrameW = BattleshipGame.fireImage.getWidth() / 8;
            BattleshipGame.fireFrameH = BattleshipGame.fireImage.getHeight();
            // fireX and fireY start as a centre point and are turned into the top-left corner of
            // one frame here. The adjustment is made in place, so it assumes startGame runs once
            // per class load.
            BattleshipGame.fireX -= BattleshipGame.fireFrameW >> 1;
            BattleshipGame.fireY -= BattleshipGame.fireFrameH >> 1;
            BattleshipGame.fireBlowImage = ResourceLoader.loadImage("fire_blow.png");
            BattleshipGame.fireBlowW = BattleshipGame.fireBlowImage.getWidth() >> 3;
            BattleshipGame.fireBlowH = BattleshipGame.fireBlowImage.getHeight();
            BattleshipGame.fireMissImage = ResourceLoader.loadImage("fire_miss.png");
            BattleshipGame.fireMissW = BattleshipGame.fireMissImage.getWidth() >> 3;
            BattleshipGame.fireMissH = BattleshipGame.fireMissImage.getHeight();
            BattleshipGame.markImage = ResourceLoader.loadImage("mark.png");
            // mark.png has four frames, one for each distance level 0 to 3 chosen by markCell.
            BattleshipGame.markW = BattleshipGame.markImage.getWidth() >> 2;
            BattleshipGame.markH = BattleshipGame.markImage.getHeight();
            BattleshipGame.starImage = ResourceLoader.loadImage("star.png");
            BattleshipGame.starHalfW = BattleshipGame.starImage.getWidth() >> 1;
            BattleshipGame.starH = BattleshipGame.starImage.getHeight();
            BattleshipGame.flightActive = false;
            // Puts the score text fully above the top edge. drawBackground slides it down to y 2
            // while flightActive is set and back up otherwise, and moves the star row at the
            // bottom in step with it.
            BattleshipGame.scoreTextY = -BattleshipGame.starH;
            BattleshipGame.choosingWeapon = false;
            BattleshipGame.fireSelectImage = ResourceLoader.loadImage("menu_select.png");
            BattleshipGame.fireSelectW = BattleshipGame.fireSelectImage.getWidth();
            BattleshipGame.fireSelectH = BattleshipGame.fireSelectImage.getHeight();
            BitmapFont.setFrame(3);
            // drawRender lists these records bottom-up: on-screen row r shows record length-1-r
            // and stands for weapon r. Row 0 calls fireAt, row 1 fireSalvo, row 2 dropAtomBomb and
            // row 3 strikeAir.
            BattleshipGame.fireSelectLines = BitmapFont.splitRecords("fire_select");
            BattleshipGame.fireSelectIdx = 0;
            BattleshipGame.airImage = ResourceLoader.loadImage("air.png");
            BattleshipGame.airW = BattleshipGame.airImage.getWidth() >> 2;
            BattleshipGame.airH = BattleshipGame.airImage.getHeight();
            BattleshipGame.airImage2 = ResourceLoader.loadImage("air2.png");
            BattleshipGame.airImage2W = BattleshipGame.airImage2.getWidth() >> 2;
            BattleshipGame.airImage2H = BattleshipGame.airImage2.getHeight();
            BattleshipGame.airStrikeImage = ResourceLoader.loadImage("air_strike.png");
            BattleshipGame.airStrikeW = BattleshipGame.airStrikeImage.getWidth();
            BattleshipGame.airStrikeH = BattleshipGame.airStrikeImage.getHeight();
            // Same centre-to-corner conversion as for fireX/fireY, for the idle plane icon.
            BattleshipGame.airX -= BattleshipGame.airW >> 1;
            BattleshipGame.airY -= BattleshipGame.airH >> 1;
            BattleshipGame.atomBombImage = ResourceLoader.loadImage("atom_bomb.png");
            BattleshipGame.atomBombW = BattleshipGame.atomBombImage.getWidth() >> 3;
            BattleshipGame.atomBombH = BattleshipGame.atomBombImage.getHeight();
            BattleshipGame.atomBlowImage = ResourceLoader.loadImage("atom_blow.png");
            // atom_blow.png has 9 frames, shown for atomStage 0 to 8.
            BattleshipGame.atomBlowW = BattleshipGame.atomBlowImage.getWidth() / 9;
            BattleshipGame.atomBlowH = BattleshipGame.atomBlowImage.getHeight();
            // Same centre-to-corner conversion, for the idle bomb icon.
            BattleshipGame.atomX -= BattleshipGame.atomBombW >> 1;
            BattleshipGame.atomY -= BattleshipGame.atomBombH >> 1;
            BattleshipGame.catImage = ResourceLoader.loadImage("cat.png");
            BattleshipGame.catW = BattleshipGame.catImage.getWidth();
            BattleshipGame.catH = BattleshipGame.catImage.getHeight();
            BattleshipGame.catHandsImage = ResourceLoader.loadImage("cat_hands.png");
            BattleshipGame.catHandsW = BattleshipGame.catHandsImage.getWidth();
            BattleshipGame.catHandsH = BattleshipGame.catHandsImage.getHeight();
            // Keeps the cat off-screen until drawBackground picks a random position at the start
            // of its next cycle.
            BattleshipGame.catX = -132;
            BattleshipGame.weaponIndex = 0;
            // Sixteen computer weapon choices, each 0 to 3; masking to 16 bits before % keeps
            // every value non-negative. The computer walks through them with weaponIndex, which
            // wraps with & 15. A value v is used only once hitsCpu reaches v, since v is also what
            // that weapon spends.
            BattleshipGame.weaponPattern = new int[16];
            int patternIdx = BattleshipGame.weaponPattern.length;
            while (--patternIdx >= 0) {
                BattleshipGame.weaponPattern[patternIdx] = (BattleshipGame.rng.nextInt() & 0xFFFF) % 4;
            }
            BattleshipGame.aboutImage = ResourceLoader.loadImage("about.png");
            BattleshipGame.aboutW = BattleshipGame.aboutImage.getWidth();
            System.gc();
            return;
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Rebuilds the board for a new round. It reads the cell map, redraws both grid images from
     * scratch, and zeroes scores, counters, chase state and animation state. It does not create
     * fleets: callers follow it with layoutFleet for each side. Failures are swallowed as in
     * startGame.
     */
    private static void resetBoard() {
        try {
            System.gc();
            BattleshipGame.waitingForOpponent = false;
            // a.map holds one byte of width, one byte of height, then width*height pairs of signed
            // 16-bit screen coordinates, one pair per cell. An x of -1 marks a cell that is not
            // part of the sea.
            ByteArrayInputStream stream = new ByteArrayInputStream(ResourceLoader.loadBytes("a.map"));
            DataInputStream stream1 = new DataInputStream(stream);
            BattleshipGame.mapWidth = stream1.readUnsignedByte();
            BattleshipGame.mapHeight = stream1.readUnsignedByte();
            BattleshipGame.cellX = new int[BattleshipGame.mapWidth * BattleshipGame.mapHeight];
            BattleshipGame.cellY = new int[BattleshipGame.cellX.length];
            BattleshipGame.cellState = new int[BattleshipGame.cellX.length];
            // Cells are filled from the last index down. The first pair in the file therefore
            // belongs to the highest index: last row, last column.
            int cellIdx = BattleshipGame.cellX.length;
            while (--cellIdx >= 0) {
                BattleshipGame.cellX[cellIdx] = stream1.readShort();
                BattleshipGame.cellY[cellIdx] = stream1.readShort();
                // Non-sea cells get -1, which has every flag bit set. isCellEmpty and
                // isCellShootable therefore reject them, and the cursor cannot enter them.
                BattleshipGame.cellState[cellIdx] = BattleshipGame.cellX[cellIdx] == -1 ? -1 : 0;
            }
            stream1.close();
            BattleshipGame.backImage = ResourceLoader.loadImage("back.png");
            BattleshipGame.backH = BattleshipGame.backImage.getHeight();
            BattleshipGame.backW = BattleshipGame.backImage.getWidth();
            // Bottom-aligns the back image on the 176-pixel-high screen.
            BattleshipGame.backOffsetY = 176 - BattleshipGame.backH;
            Image image = ResourceLoader.loadImage("back_grid.png");
            BattleshipGame.gridH = image.getHeight();
            // Both grid images have the size of back_grid.png. The grid sits at (11, 61) in board
            // coordinates, and markCell and registerHit draw into these images at the cell
            // position minus (11, 61).
            BattleshipGame.playerGridImage = Image.createImage(BattleshipGame.gridW = image.getWidth(), BattleshipGame.gridH);
            BattleshipGame.cpuGridImage = Image.createImage(BattleshipGame.gridW, BattleshipGame.gridH);
            BattleshipGame.playerGridGfx = BattleshipGame.playerGridImage.getGraphics();
            BattleshipGame.cpuGridGfx = BattleshipGame.cpuGridImage.getGraphics();
            // playerGridImage starts as a copy of the part of back.png under the grid, shifted by
            // the grid origin and the back image's vertical offset. cpuGridImage starts as
            // back_grid.png. Marks and sunk ships are then stamped into each.
            BattleshipGame.playerGridGfx.drawImage(BattleshipGame.backImage, -11, -(61 - BattleshipGame.backOffsetY), 0);
            BattleshipGame.cpuGridGfx.drawImage(image, 0, 0, 0);
            // With revealCount at 0 no ship is drawn until drawSubMenu reveals them, one slot per
            // frame.
            BattleshipGame.revealCount = 0;
            BattleshipGame.turnPhase = 0;
            BattleshipGame.trailPending = 0;
            // The cursor starts at the middle cell; for a 10×10 map that is column 5, row 5.
            BattleshipGame.centerX = BattleshipGame.mapWidth >> 1;
            BattleshipGame.centerY = BattleshipGame.mapHeight >> 1;
            BattleshipGame.bonusTurnStep = 0;
            BattleshipGame.airActive = false;
            BattleshipGame.isHighScore = false;
            BattleshipGame.pendingScreen = 0;
            BattleshipGame.atomStage = 0;
            BattleshipGame.salvoLeft = 0;
            BattleshipGame.scoreMine = 0;
            BattleshipGame.displayScore = 0;
            BattleshipGame.scoreCpu = 0;
            BattleshipGame.comboCount = 0;
            BattleshipGame.hitsMine = 0;
            BattleshipGame.hitsCpu = 0;
            BattleshipGame.animTick = 0;
            BattleshipGame.flightTick = 0;
            BattleshipGame.messageKind = 0;
            // Each message stays up for 30 frames, and render resets this to 30 whenever one
            // expires.
            BattleshipGame.messageTimer = 30;
            // Default high-score name. nameCurChar 32 (a space) tells screen 13 that the blinking
            // character has not been captured yet.
            BattleshipGame.nameBuffer = new StringBuffer("AAA");
            BattleshipGame.nameCharIndex = 0;
            BattleshipGame.nameCurChar = 32;
            BattleshipGame.newGameStep = 0;
            GameView.resetKeys();
            return;
        } catch (Exception ex) {
            return;
        }
    }
    
    /**
     * Advances the main-menu slide by one step per call and draws it. Once menuSlideTick has
     * reached menuSlideMax it returns true without drawing, and the caller switches screen. It
     * also clears scrolling and flightActive, so the grid reveal and the score text retract while
     * the menu is shown.
     */
    private static boolean slideMenuIn(Graphics graphics) {
        if (BattleshipGame.menuSlideTick == BattleshipGame.menuSlideMax) {
            return true;
        }
        BattleshipGame.menuSlideTick++;
        if (BattleshipGame.scrollY > 0) {
            BattleshipGame.scrollY--;
        }
        // Rebuilds the menu records only if activeMenuLines has been cleared.
        BattleshipGame.buildMenuLines();
        BattleshipGame.scrolling = false;
        BattleshipGame.flightActive = false;
        drawMenu(graphics);
        return false;
    }
    
    /**
     * Draws everything behind menus and the board: a background layer, the board image twice side
     * by side (left board at scrollX, right board at scrollX + backW), the cat, the idle weapon
     * icons, the two grid images, the score and the hit stars. It also advances per-frame state
     * (grid reveal width, score slide, displayed score), so it must be called exactly once per
     * frame.
     */
    private static void drawBackground(Graphics graphics) {
        graphics.setClip(0, 0, 132, 176);
        // Moves at half the scroll offset and sits 16 pixels higher, giving a parallax effect
        // against the board layer.
        graphics.drawImage(BattleshipGame.backgroundImage, BattleshipGame.scrollX >> 1, (BattleshipGame.scrollY >> 1) - 16, 0);
        int backY = BattleshipGame.backOffsetY + BattleshipGame.scrollY;
        graphics.drawImage(BattleshipGame.backImage, BattleshipGame.scrollX, backY, 0);
        graphics.drawImage(BattleshipGame.backImage, BattleshipGame.scrollX + BattleshipGame.backW, backY, 0);
        int catPhase;
        // The cat cycle is 512 frames long. catPhase runs over the even values 0 to 1022, and the
        // cat is shown only while it is below 4*catH. For catH 20, phases 0 to 20 rise to 20
        // pixels and 22 to 38 hold at 20. From 40 the height falls as 3*catH - phase, reaching -18
        // at phase 78.
        if ((catPhase = (frameCounter & 511) << 1) < BattleshipGame.catH << 2) {
            if (catPhase == 0) {
                // Chosen once per cycle, between catW and 2*backW - catW - 1, so it spans both
                // boards.
                BattleshipGame.catX = (BattleshipGame.rng.nextInt() & 65535) % ((BattleshipGame.backW << 1) - (BattleshipGame.catW << 1)) + BattleshipGame.catW;
            }
            if (catPhase > BattleshipGame.catH && catPhase < BattleshipGame.catH << 1) {
                catPhase = BattleshipGame.catH;
            }
            if (catPhase >= BattleshipGame.catH << 1) {
                catPhase = BattleshipGame.catH * 3 - catPhase;
            }
            // Clipped at the top edge of the back image so only the part of the cat above it
            // shows. The hands are drawn afterwards without that clip.
            graphics.setClip(0, 0, 132, backY);
            graphics.drawImage(BattleshipGame.catImage, BattleshipGame.catX - (BattleshipGame.catW >> 1) + BattleshipGame.scrollX, backY - catPhase, 0);
            graphics.setClip(0, 0, 132, 176);
            graphics.drawImage(BattleshipGame.catHandsImage, BattleshipGame.catX - (BattleshipGame.catHandsW >> 1) + BattleshipGame.scrollX, backY - (BattleshipGame.catHandsH >> 2), 0);
        }
        // While no air strike is flying, the idle plane icon is drawn once per board. The clip
        // shows only the first of its four frames.
        if (!BattleshipGame.airActive) {
            graphics.setClip(BattleshipGame.airX + BattleshipGame.scrollX, BattleshipGame.airY + BattleshipGame.scrollY, BattleshipGame.airW, BattleshipGame.airH);
            graphics.drawImage(BattleshipGame.airImage, BattleshipGame.airX + BattleshipGame.scrollX, BattleshipGame.airY + BattleshipGame.scrollY, 0);
            graphics.setClip(BattleshipGame.airX + BattleshipGame.scrollX + BattleshipGame.backW, BattleshipGame.airY + BattleshipGame.scrollY, BattleshipGame.airW, BattleshipGame.airH);
            graphics.drawImage(BattleshipGame.airImage, BattleshipGame.airX + BattleshipGame.scrollX + BattleshipGame.backW, BattleshipGame.airY + BattleshipGame.scrollY, 0);
        }
        // The idle bomb icon is clipped to the top half of one frame.
        if (!BattleshipGame.atomActive) {
            graphics.setClip(BattleshipGame.atomX + BattleshipGame.scrollX, BattleshipGame.atomY + BattleshipGame.scrollY, BattleshipGame.atomBombW, BattleshipGame.atomBombH >> 1);
            graphics.drawImage(BattleshipGame.atomBombImage, BattleshipGame.atomX + BattleshipGame.scrollX, BattleshipGame.atomY + BattleshipGame.scrollY, 0);
            graphics.setClip(BattleshipGame.atomX + BattleshipGame.scrollX + BattleshipGame.backW, BattleshipGame.atomY + BattleshipGame.scrollY, BattleshipGame.atomBombW, BattleshipGame.atomBombH >> 1);
            graphics.drawImage(BattleshipGame.atomBombImage, BattleshipGame.atomX + BattleshipGame.scrollX + BattleshipGame.backW, BattleshipGame.atomY + BattleshipGame.scrollY, 0);
        }
        // The grid reveal grows by scrollStep each frame while scrolling is set and shrinks
        // otherwise, clamped to 0..gridW.
        if (!BattleshipGame.scrolling && (BattleshipGame.scrollPos -= BattleshipGame.scrollStep) <= 0) {
            BattleshipGame.scrollPos = 0;
        } else if (BattleshipGame.scrolling && (BattleshipGame.scrollPos += BattleshipGame.scrollStep) >= BattleshipGame.gridW) {
            BattleshipGame.scrollPos = BattleshipGame.gridW;
        }
        // On the board screen the left board always shows playerGridImage at full width. On other
        // screens it shows cpuGridImage revealed up to scrollPos. The right board always shows
        // cpuGridImage.
        int gridWidth = BattleshipGame.screenState == 4 ? BattleshipGame.gridW : BattleshipGame.scrollPos;
        int gridX = 11 + BattleshipGame.scrollX;
        int gridYPos = 61 + BattleshipGame.scrollY;
        graphics.setClip(gridX, gridYPos, gridWidth, BattleshipGame.gridH);
        graphics.drawImage(BattleshipGame.screenState == 4 ? BattleshipGame.playerGridImage : BattleshipGame.cpuGridImage, gridX, gridYPos, 0);
        int gridX2 = gridX + BattleshipGame.backW;
        graphics.setClip(gridX2, gridYPos, gridWidth, BattleshipGame.gridH);
        graphics.drawImage(BattleshipGame.cpuGridImage, gridX2, gridYPos, 0);
        Graphics radarGfx = graphics;
        if (BattleshipGame.flightActive) {
            if (BattleshipGame.scoreTextY < 2) {
                BattleshipGame.scoreTextY++;
            }
        } else if (BattleshipGame.scoreTextY > -BattleshipGame.starH) {
            BattleshipGame.scoreTextY--;
        }
        // The displayed score chases the real one by 1/16 of the gap plus 1, so it never
        // overshoots. From 0 toward 400 it goes 26, then 50, and so on. A lower real score, after
        // a mine refund, is taken at once.
        if (BattleshipGame.displayScore < BattleshipGame.scoreMine) {
            BattleshipGame.displayScore += (BattleshipGame.scoreMine - BattleshipGame.displayScore >> 4) + 1;
        } else {
            BattleshipGame.displayScore = BattleshipGame.scoreMine;
        }
        StringBuffer buffer = new StringBuffer().append(BattleshipGame.displayScore);
        BitmapFont.setFrame(2);
        // Right-aligned with one glyph width of margin, and shifted by half of scrollX + backW so
        // it follows the board scroll at half speed.
        BitmapFont.drawBufferAdvance(buffer, 132 - (buffer.length() + 1) * BitmapFont.glyphWidth + (BattleshipGame.scrollX + BattleshipGame.backW >> 1), BattleshipGame.scoreTextY, radarGfx);
        int starsLeft = BattleshipGame.hitsMine;
        int starPhase = frameCounter & 127;
        // One star per hit credit (hitsMine), drawn right to left along the bottom edge. The row
        // moves opposite to scoreTextY, so the score and the stars slide together.
        while (--starsLeft >= 0) {
            int starX = 132 - (starsLeft + 1) * BattleshipGame.starHalfW + (BattleshipGame.scrollX + BattleshipGame.backW >> 1);
            int starY = 176 - BattleshipGame.scoreTextY - BattleshipGame.starH;
            radarGfx.setClip(starX, starY, BattleshipGame.starHalfW, BattleshipGame.starH);
            // star.png has two frames. The star whose index equals frameCounter & 127 shows the
            // second frame, so a glint runs along the row once every 128 frames.
            radarGfx.drawImage(BattleshipGame.starImage, starX - (starPhase == starsLeft ? BattleshipGame.starHalfW : 0), starY, 0);
        }
    }

    /**
     * Per-frame entry point: it advances frameCounter, then handles keys and drawing for
     * screenState. The states are 1 main menu sliding in, 2 menu sliding out then acting on the
     * selection, 3 main menu input, 4 board, 5/6/7 fleet-setup panel in, out and input, 8
     * helpLines, 9 aboutLines, 10 score table, 11 exitLines, 12 and 13 game over, and 128 opponent
     * choice and online wait. Many branches change screenState for the next frame.
     */
    static void render(Graphics graphics) {
        ++BattleshipGame.frameCounter;
        switch (BattleshipGame.screenState) {
            case 1:
                if (slideMenuIn(graphics)) {
                    BattleshipGame.screenState = 3;
                }
                return;
            // Slides the menu out. menuSlideTick counts down each frame, and when it drops below 0
            // the selection value picks the next screen. For selection 1 the scene also moves down
            // by one per frame, up to menuSlideMax.
            case 2:
                BattleshipGame.menuScrollPos = 0;
                // While skipFirstMenuItem is set, the selection value is menuIndex shifted by one,
                // so with the short menu menuIndex 0 means selection 1.
                int selected = BattleshipGame.skipFirstMenuItem ? BattleshipGame.menuIndex + 1 : BattleshipGame.menuIndex;
                if (BattleshipGame.scrollY < BattleshipGame.menuSlideMax && selected == 1) {
                    BattleshipGame.scrollY++;
                }
                if (--BattleshipGame.menuSlideTick < 0) {
                    switch (selected) {
                        case 0:
                            BattleshipGame.screenState = 4;
                            return;
                        // Selection 1 against the computer starts fleet setup (screen 5). For
                        // online play it restores the short menu, then goes to setup only if
                        // GameView.online is still set, and otherwise slides the menu back in.
                        case 1:
                            if (BattleshipGame.vsComputer) {
                                BattleshipGame.skipFirstMenuItem = false;
                                BattleshipGame.screenState = 5;
                                return;
                            }
                            BattleshipGame.skipFirstMenuItem = true;
                            BattleshipGame.activeMenuLines = null;
                            BattleshipGame.buildMenuLines();
                            if (GameView.online) {
                                BattleshipGame.skipFirstMenuItem = false;
                                BattleshipGame.screenState = 5;
                                return;
                            }
                            BattleshipGame.screenState = 1;
                            return;
                        // Selection 6 ends the game loop by setting GameView.exitRequested and
                        // screen 0, which matches no case in render.
                        case 6:
                            BattleshipGame.screenState = 0;
                            GameView.exitRequested = true;
                            return;
                    }
                }
                // For other selections, and on every frame before the countdown ends, the sliding
                // menu is just redrawn.
                BattleshipGame.drawMenu(graphics);
                return;
            // Main menu input. The switch tests the whole key value, so combined keys do nothing.
            // Keys 1 and 4 move to the previous entry, 2 and 8 to the next, and 16 selects. Each
            // action runs only when AudioPlayer.playClip(0) returns true. Otherwise the key stays
            // set and the action is retried next frame.
            case 3:
                switch (GameView.keyState) {
                    case 1:
                    case 4:
                        if (BattleshipGame.menuIndex > 0 && AudioPlayer.playClip(0)) {
                            GameView.resetKeys();
                            BattleshipGame.menuIndex--;
                        }
                        break;
                    case 2:
                    case 8:
                        if (BattleshipGame.menuIndex < BattleshipGame.activeMenuLines.length - 1 && AudioPlayer.playClip(0)) {
                            GameView.resetKeys();
                            BattleshipGame.menuIndex++;
                        }
                        break;
                    case 16:
                        if (AudioPlayer.playClip(0)) {
                            GameView.resetKeys();
                            switch (BattleshipGame.skipFirstMenuItem ? BattleshipGame.menuIndex + 1 : BattleshipGame.menuIndex) {
                                case 0:
                                    BattleshipGame.screenState = 2;
                                    break;
                                case 1:
                                    // Selection 1 opens the opponent chooser (screen 128) and sets
                                    // newGameStep to 2. The next menu-list draw then shows
                                    // pleaseWaitText, and the one after resets the board and lays
                                    // out both fleets.
                                    BattleshipGame.screenState = 128;
                                    BattleshipGame.newGameStep = 2;
                                    // Leaving an online game while the full menu is active reports
                                    // a result only if chooseEndScreen finds a decisive fleet
                                    // count. The connection is always shut down.
                                    if (GameView.online) {
                                        if (!BattleshipGame.skipFirstMenuItem && BattleshipGame.chooseEndScreen()) {
                                            if (BattleshipGame.pendingScreen == 13) {
                                                LoginForm.reportWin();
                                            } else {
                                                LoginForm.reportLoss();
                                            }
                                        }
                                        LoginForm.shutdown();
                                        break;
                                    }
                                    break;
                                case 2:
                                    BattleshipGame.screenState = 10;
                                    break;
                                case 3:
                                    // Toggles sound, stores the setting, and forces the menu
                                    // records to be rebuilt so the sound entry shows the new
                                    // state.
                                    ScoreStore.setSoundEnabled(GameView.soundOn = !GameView.soundOn);
                                    BattleshipGame.activeMenuLines = null;
                                    BattleshipGame.buildMenuLines();
                                    break;
                                case 4:
                                    BattleshipGame.screenState = 8;
                                    break;
                                case 5:
                                    BattleshipGame.screenState = 9;
                                    break;
                                case 6:
                                    BattleshipGame.exitConfirmed = false;
                                    BattleshipGame.screenState = 11;
                            }
                        }
                }
                BattleshipGame.drawMenu(graphics);
                return;
            // Board screen. The opponent's move starts only when it is their turn, the view has
            // scrolled fully back (backScrollPos 0) and no shot animation is running. The scene is
            // then drawn and any running animation advanced. On the player's turn the cursor or
            // the weapon list takes input, and last any message is drawn.
            case 4:
                if (BattleshipGame.turnMode == 2 && BattleshipGame.backScrollPos == 0 && BattleshipGame.animTick == 0) {
                    Graphics shotGfx = graphics;
                    shot:
                    {
                        // Online, one queued opponent packet is applied per frame: byte 0 is the
                        // column, byte 1 the row, byte 2 the weapon code 0 to 3. A packet outside
                        // the map or on a non-sea cell is dropped without a shot.
                        if (GameView.online) {
                            if (!LoginForm.pendingReplies.empty()) {
                                byte[] shotBytes = (byte[])LoginForm.pendingReplies.elementAt(0);
                                LoginForm.pendingReplies.removeElementAt(0);
                                int col = shotBytes[0] & 255;
                                int row = shotBytes[1] & 255;
                                if (BattleshipGame.isInBounds(col, row) && BattleshipGame.cellState[row * BattleshipGame.mapWidth + col] >= 0) {
                                    switch (shotBytes[2]) {
                                        case 0:
                                            BattleshipGame.fireAt(col, row, false, shotGfx);
                                            break;
                                        case 1:
                                            BattleshipGame.fireSalvo(col, row, false, shotGfx);
                                            break;
                                        case 2:
                                            BattleshipGame.dropAtomBomb(col, row, false, shotGfx);
                                            break;
                                        case 3:
                                            BattleshipGame.strikeAir(col, row, false, shotGfx);
                                    }
                                }
                                // The waiting panel retracts only once every queued packet has
                                // been used.
                                if (LoginForm.pendingReplies.empty()) {
                                    BattleshipGame.waitingForOpponent = false;
                                }
                            }
                        } else {
                            // Computer opponent, in priority order. It first follows a distance-1
                            // mark left by markCell (trailPending). Failing that, it hunts at
                            // random in turnPhase 0, or chases a known hit through turnPhase 1 to
                            // 4.
                            try {
                                int nextCol = 0;
                                int nextRow = 0;
                                int trailIdx = BattleshipGame.trailY * BattleshipGame.mapWidth + BattleshipGame.trailX;
                                // trailPending means the last mark, at trailX/trailY, was at
                                // distance 1, so a ship cell touches it. Each neighbour's computer
                                // mark nibble is read. A value of 1 (distance 0, an already hit
                                // ship cell) drops the trail and ends this frame without a shot; 0
                                // (unmarked) makes the neighbour a candidate. Checks run column-1,
                                // column+1, row-1, row+1, and the last candidate wins.
                                if (BattleshipGame.trailPending != 0) {
                                    if (BattleshipGame.isInBounds(BattleshipGame.trailX - 1, BattleshipGame.trailY)) {
                                        int cell;
                                        if ((cell = BattleshipGame.cellState[trailIdx - 1] >> 4 & 15) == 1) {
                                            BattleshipGame.trailPending = 0;
                                            break shot;
                                        }
                                        if (cell == 0) {
                                            nextCol = BattleshipGame.trailX - 1;
                                            nextRow = BattleshipGame.trailY;
                                        }
                                    }
                                    if (BattleshipGame.isInBounds(BattleshipGame.trailX + 1, BattleshipGame.trailY)) {
                                        int cell;
                                        if ((cell = BattleshipGame.cellState[trailIdx + 1] >> 4 & 15) == 1) {
                                            BattleshipGame.trailPending = 0;
                                            break shot;
                                        }
                                        if (cell == 0) {
                                            nextCol = BattleshipGame.trailX + 1;
                                            nextRow = BattleshipGame.trailY;
                                        }
                                    }
                                    if (BattleshipGame.isInBounds(BattleshipGame.trailX, BattleshipGame.trailY - 1)) {
                                        int cell;
                                        if ((cell = BattleshipGame.cellState[trailIdx - BattleshipGame.mapWidth] >> 4 & 15) == 1) {
                                            BattleshipGame.trailPending = 0;
                                            break shot;
                                        }
                                        if (cell == 0) {
                                            nextCol = BattleshipGame.trailX;
                                            nextRow = BattleshipGame.trailY - 1;
                                        }
                                    }
                                    if (BattleshipGame.isInBounds(BattleshipGame.trailX, BattleshipGame.trailY + 1)) {
                                        int cell;
                                        if ((cell = BattleshipGame.cellState[trailIdx + BattleshipGame.mapWidth] >> 4 & 15) == 1) {
                                            BattleshipGame.trailPending = 0;
                                            break shot;
                                        }
                                        if (cell == 0) {
                                            nextCol = BattleshipGame.trailX;
                                            nextRow = BattleshipGame.trailY + 1;
                                        }
                                    }
                                    // If the chosen neighbour cannot be shot, a random shot is
                                    // taken instead, which also clears the trail.
                                    if (BattleshipGame.isCellShootable(nextCol, nextRow, false)) {
                                        BattleshipGame.fireAt(nextCol, nextRow, false, shotGfx);
                                    } else {
                                        BattleshipGame.fireRandomShot(shotGfx);
                                    }
                                } else if (BattleshipGame.turnPhase == 0) {
                                    // Hunting makes up to 16 random picks for an unmarked, unshot
                                    // sea cell whose eight neighbours are also unmarked and inside
                                    // the map. This keeps shots away from marked areas and off the
                                    // map edge.
                                    int tries = 16;
                                    while (--tries >= 0) {
                                        nextCol = (BattleshipGame.rng.nextInt() & 0xFFFF) % BattleshipGame.mapWidth;
                                        nextRow = (BattleshipGame.rng.nextInt() & 0xFFFF) % BattleshipGame.mapHeight;
                                        if (BattleshipGame.isCellEmpty(nextCol, nextRow) && BattleshipGame.isCellEmpty(nextCol - 1, nextRow) && BattleshipGame.isCellEmpty(nextCol + 1, nextRow) && BattleshipGame.isCellEmpty(nextCol, nextRow - 1) && BattleshipGame.isCellEmpty(nextCol, nextRow + 1) && BattleshipGame.isCellEmpty(nextCol - 1, nextRow - 1) && BattleshipGame.isCellEmpty(nextCol + 1, nextRow - 1) && BattleshipGame.isCellEmpty(nextCol - 1, nextRow + 1) && BattleshipGame.isCellEmpty(nextCol + 1, nextRow + 1)) {
                                            break;
                                        }
                                    }
                                    // If all 16 picks fail, up to width*height more picks accept
                                    // any empty cell. tries ends below 0 only if this search fails
                                    // too.
                                    if (tries < 0) {
                                        tries = BattleshipGame.mapWidth * BattleshipGame.mapHeight;
                                        do {
                                            if (--tries < 0) {
                                                break;
                                            }
                                            nextCol = (BattleshipGame.rng.nextInt() & 0xFFFF) % BattleshipGame.mapWidth;
                                            nextRow = (BattleshipGame.rng.nextInt() & 0xFFFF) % BattleshipGame.mapHeight;
                                        } while (!BattleshipGame.isCellEmpty(nextCol, nextRow));
                                    }
                                    // Weapons follow weaponPattern: a value v is used once hitsCpu
                                    // >= v, and each weapon spends v credits (1 salvo, 2 atom
                                    // bomb, 3 air strike). A value of 0 matches no case, so no
                                    // shot is started this frame and only the index advances.
                                    if (BattleshipGame.hitsCpu >= BattleshipGame.weaponPattern[BattleshipGame.weaponIndex] && tries >= 0) {
                                        switch (BattleshipGame.weaponPattern[BattleshipGame.weaponIndex]) {
                                            case 1:
                                                BattleshipGame.fireSalvo(nextCol, nextRow, false, shotGfx);
                                                break;
                                            case 2:
                                                BattleshipGame.dropAtomBomb(nextCol, nextRow, false, shotGfx);
                                                break;
                                            case 3:
                                                BattleshipGame.strikeAir(nextCol, nextRow, false, shotGfx);
                                        }
                                        BattleshipGame.weaponIndex = BattleshipGame.weaponIndex + 1 & 15;
                                    } else if (++BattleshipGame.missCount >= 8 + (BattleshipGame.rng.nextInt() & 3) || tries < 0) {
                                        BattleshipGame.missCount = 0;
                                        int fleetIdx = 0;
                                        do {
                                            scan: {
                                                // Slots are scanned from 0 up, and slots 0 to 15
                                                // hold the single-cell ships after layoutFleet. Each
                                                // ship's cells are scanned from last to first. The
                                                // unlabeled break after firing leaves the slot loop,
                                                // so only one shot is fired.
                                                if (BattleshipGame.playerFleet[fleetIdx] != null) {
                                                    int pos = (BattleshipGame.playerFleet[fleetIdx][0] & 255) << 1;
                                                    int sx;
                                                    int sy;
                                                    do {
                                                        pos -= 2;
                                                        if (pos < 0) {
                                                            break scan;
                                                        }
                                                    } while(!BattleshipGame.isCellShootable(sx = BattleshipGame.playerFleet[fleetIdx][1 + pos], sy = BattleshipGame.playerFleet[fleetIdx][2 + pos], false));

                                                    BattleshipGame.fireAt(sx, sy, false, shotGfx);
                                                    break;
                                                }
                                            }
                                            ++fleetIdx;
                                        } while(fleetIdx < BattleshipGame.slotCount);
                                    } else {
                                        BattleshipGame.fireAt(nextCol, nextRow, false, shotGfx);
                                    }
                                } else {
                                    // A chase is under way, so the forced-shot counter starts
                                    // again from 0.
                                    BattleshipGame.missCount = 0;
                                    // turnPhase 1 means one hit is known, at firstHitX/firstHitY.
                                    // Random directions are tried until a neighbour can be shot.
                                    // dirMask records the failed directions as bits 1, 2, 4 and 8,
                                    // and once all four have failed a random shot is taken.
                                    if (BattleshipGame.turnPhase == 1) {
                                        int dirMask = 0;
                                        while (true) {
                                            if (dirMask == 15) {
                                                BattleshipGame.fireRandomShot(shotGfx);
                                                break;
                                            }
                                            switch (BattleshipGame.rng.nextInt() & 3) {
                                                case 0:
                                                    if (BattleshipGame.isCellShootable(BattleshipGame.firstHitX, BattleshipGame.firstHitY - 1, false)) {
                                                        BattleshipGame.fireAt(BattleshipGame.firstHitX, BattleshipGame.firstHitY - 1, false, shotGfx);
                                                        break;
                                                    }
                                                    dirMask |= 1;
                                                    continue;
                                                case 1:
                                                    if (BattleshipGame.isCellShootable(BattleshipGame.firstHitX, BattleshipGame.firstHitY + 1, false)) {
                                                        BattleshipGame.fireAt(BattleshipGame.firstHitX, BattleshipGame.firstHitY + 1, false, shotGfx);
                                                        break;
                                                    }
                                                    dirMask |= 2;
                                                    continue;
                                                case 2:
                                                    if (BattleshipGame.isCellShootable(BattleshipGame.firstHitX - 1, BattleshipGame.firstHitY, false)) {
                                                        BattleshipGame.fireAt(BattleshipGame.firstHitX - 1, BattleshipGame.firstHitY, false, shotGfx);
                                                        break;
                                                    }
                                                    dirMask |= 4;
                                                    continue;
                                                case 3:
                                                    if (BattleshipGame.isCellShootable(BattleshipGame.firstHitX + 1, BattleshipGame.firstHitY, false)) {
                                                        BattleshipGame.fireAt(BattleshipGame.firstHitX + 1, BattleshipGame.firstHitY, false, shotGfx);
                                                        break;
                                                    }
                                                    dirMask |= 8;
                                                    continue;
                                            }
                                            break;
                                        }
                                    } else {
                                        if (BattleshipGame.turnPhase == 2) {
                                            // turnPhase 2 is set by registerHit on the second hit.
                                            // The line direction is fixed from the two hits: 0
                                            // when the second hit has the smaller row, 1 the
                                            // larger row, 2 the smaller column, 3 the larger
                                            // column. The chase then goes on at phase 3 in the
                                            // same frame.
                                            BattleshipGame.hitDirection = BattleshipGame.secondHitY != BattleshipGame.firstHitY ? (BattleshipGame.firstHitY > BattleshipGame.secondHitY ? 0 : 1) : (BattleshipGame.firstHitX > BattleshipGame.secondHitX ? 2 : 3);
                                            ++BattleshipGame.turnPhase;
                                        }
                                        // Phase 3 extends past the second hit, one cell per shot.
                                        // The pre-increment moves secondHitX/secondHitY even when
                                        // that cell cannot be shot, and phase 4 then starts in the
                                        // same frame. A miss in phase 3 also moves to phase 4,
                                        // inside registerHit.
                                        if (BattleshipGame.turnPhase == 3) {
                                            switch (BattleshipGame.hitDirection) {
                                                case 0:
                                                    if (BattleshipGame.isCellShootable(BattleshipGame.secondHitX, --BattleshipGame.secondHitY, false)) {
                                                        BattleshipGame.fireAt(BattleshipGame.secondHitX, BattleshipGame.secondHitY, false, shotGfx);
                                                        break shot;
                                                    }
                                                    ++BattleshipGame.turnPhase;
                                                    break;
                                                case 1:
                                                    if (BattleshipGame.isCellShootable(BattleshipGame.secondHitX, ++BattleshipGame.secondHitY, false)) {
                                                        BattleshipGame.fireAt(BattleshipGame.secondHitX, BattleshipGame.secondHitY, false, shotGfx);
                                                        break shot;
                                                    }
                                                    ++BattleshipGame.turnPhase;
                                                    break;
                                                case 2:
                                                    if (BattleshipGame.isCellShootable(--BattleshipGame.secondHitX, BattleshipGame.secondHitY, false)) {
                                                        BattleshipGame.fireAt(BattleshipGame.secondHitX, BattleshipGame.secondHitY, false, shotGfx);
                                                        break shot;
                                                    }
                                                    ++BattleshipGame.turnPhase;
                                                    break;
                                                case 3:
                                                    if (BattleshipGame.isCellShootable(++BattleshipGame.secondHitX, BattleshipGame.secondHitY, false)) {
                                                        BattleshipGame.fireAt(BattleshipGame.secondHitX, BattleshipGame.secondHitY, false, shotGfx);
                                                        break shot;
                                                    }
                                                    ++BattleshipGame.turnPhase;
                                            }
                                        }
                                        // Phase 4 walks the other way from the first hit. Once a
                                        // cell cannot be shot, hunting resumes at phase 0 with no
                                        // shot this frame. Sinking the ship resets the phase to 0
                                        // in registerHit.
                                        if (BattleshipGame.turnPhase == 4) {
                                            switch (BattleshipGame.hitDirection) {
                                                case 0:
                                                    if (BattleshipGame.isCellShootable(BattleshipGame.firstHitX, ++BattleshipGame.firstHitY, false)) {
                                                        BattleshipGame.fireAt(BattleshipGame.firstHitX, BattleshipGame.firstHitY, false, shotGfx);
                                                    } else {
                                                        BattleshipGame.turnPhase = 0;
                                                    }
                                                    break;
                                                case 1:
                                                    if (BattleshipGame.isCellShootable(BattleshipGame.firstHitX, --BattleshipGame.firstHitY, false)) {
                                                        BattleshipGame.fireAt(BattleshipGame.firstHitX, BattleshipGame.firstHitY, false, shotGfx);
                                                    } else {
                                                        BattleshipGame.turnPhase = 0;
                                                    }
                                                    break;
                                                case 2:
                                                    if (BattleshipGame.isCellShootable(++BattleshipGame.firstHitX, BattleshipGame.firstHitY, false)) {
                                                        BattleshipGame.fireAt(BattleshipGame.firstHitX, BattleshipGame.firstHitY, false, shotGfx);
                                                    } else {
                                                        BattleshipGame.turnPhase = 0;
                                                    }
                                                    break;
                                                case 3:
                                                    if (BattleshipGame.isCellShootable(--BattleshipGame.firstHitX, BattleshipGame.firstHitY, false)) {
                                                        BattleshipGame.fireAt(BattleshipGame.firstHitX, BattleshipGame.firstHitY, false, shotGfx);
                                                    } else {
                                                        BattleshipGame.turnPhase = 0;
                                                    }
                                            }
                                        }
                                    }
                                }
                            } catch (Exception ex) {
                                // Exceptions from the computer's move are only printed, and the
                                // frame goes on drawing.
                                ex.printStackTrace();
                            }
                        }
                    }
                    // While the opponent's move is being started, the back key (value 32) also
                    // leaves for the main menu.
                    BattleshipGame.returnToMenu(false);
                }
                // Keeps the score text and the star row slid in while the board is shown.
                BattleshipGame.flightActive = true;
                updateScroll();
                drawBackground(graphics);
                MainMidlet.canvas.flushGraphics();
                drawFleetSprites(graphics);
                scroll:
                {
                    // Online only. The panel with waitingText slides in along menuScrollYs while
                    // waitingForOpponent is set and slides out otherwise. While it slides out,
                    // scrollY also eases back to 0. Once it is fully out, scrollY is pinned at 0
                    // and nothing is drawn.
                    if (GameView.online) {
                        Graphics menuGfx = graphics;
                        if (BattleshipGame.waitingForOpponent) {
                            if (BattleshipGame.menuScrollPos < BattleshipGame.menuScrollMax) {
                                BattleshipGame.menuScrollPos++;
                            }
                        } else {
                            if (BattleshipGame.menuScrollPos <= 0) {
                                BattleshipGame.scrollY = 0;
                                break scroll;
                            }

                            BattleshipGame.menuScrollPos--;
                            if (BattleshipGame.scrollY > 0) {
                                BattleshipGame.scrollY--;
                            }
                        }

                        short menuY;
                        if (BattleshipGame.menuScrollPos < BattleshipGame.menuScrollMax - 4) {
                            menuY = BattleshipGame.menuScrollYs[BattleshipGame.menuScrollPos];
                        } else {
                            menuY = BattleshipGame.menuScrollYs[BattleshipGame.menuScrollMax - 4];
                        }

                        menuGfx.setClip(0, 0, 132, 176);
                        BitmapFont.setFrame(1);
                        BitmapFont.drawBytes(BattleshipGame.waitingText, 66, menuY + 34, menuGfx);
                    }
                }

                MainMidlet.canvas.flushGraphics();
                // A running animation (animTick not 0, including -1 during a weapon's flight) is
                // continued each frame at lastX/lastY. The shooter is taken from turnMode, which
                // fireAt changes only on the frame its animation ends.
                if (BattleshipGame.animTick != 0) {
                    boolean playerSide = BattleshipGame.turnMode == 1;
                    if (BattleshipGame.airActive) {
                        BattleshipGame.strikeAir(BattleshipGame.lastX, BattleshipGame.lastY, playerSide, graphics);
                    } else if (BattleshipGame.atomActive) {
                        BattleshipGame.dropAtomBomb(BattleshipGame.lastX, BattleshipGame.lastY, playerSide, graphics);
                    } else {
                        // fireAt advances the current shot. fireSalvo acts only once animTick is
                        // back to 0, so it starts the next salvo shot on the frame the previous
                        // one ends.
                        BattleshipGame.fireAt(BattleshipGame.lastX, BattleshipGame.lastY, playerSide, graphics);
                        if (BattleshipGame.salvoLeft != 0) {
                            BattleshipGame.fireSalvo(BattleshipGame.lastX, BattleshipGame.lastY, playerSide, graphics);
                        }
                    }
                } else if (BattleshipGame.turnMode == 1) {
                    // Weapon list input. Keys 1/4 and 2/8 move the selection between 0 and the
                    // smaller of hitsMine and the last row. Key 16 fires the chosen weapon at the
                    // cursor, sending the packet first when online, and falls through to 32. Key
                    // 32 closes the list without firing. Other keys, and moves past either end,
                    // are ignored and the key is not cleared.
                    if (BattleshipGame.choosingWeapon) {
                        Graphics menuGfx = graphics;
                        int handled = 0;
                        select:
                        {
                            switch (GameView.keyState) {
                                case 1:
                                case 4:
                                    if (BattleshipGame.fireSelectIdx > 0) {
                                        BattleshipGame.fireSelectIdx--;
                                        handled = 1;
                                    }
                                    break select;
                                case 2:
                                case 8:
                                    if (BattleshipGame.fireSelectIdx < (BattleshipGame.hitsMine < BattleshipGame.fireSelectLines.length - 1 ? BattleshipGame.hitsMine : BattleshipGame.fireSelectLines.length - 1)) {
                                        BattleshipGame.fireSelectIdx++;
                                        handled = 1;
                                    }
                                    break select;
                                case 16:
                                    switch (BattleshipGame.fireSelectIdx) {
                                        case 0:
                                            if (GameView.online) {
                                                LoginForm.sendPacket(BattleshipGame.centerX, BattleshipGame.centerY, 0);
                                            }
                                            BattleshipGame.fireAt(BattleshipGame.centerX, BattleshipGame.centerY, true, menuGfx);
                                            break;
                                        case 1:
                                            if (GameView.online) {
                                                LoginForm.sendPacket(BattleshipGame.centerX, BattleshipGame.centerY, 1);
                                            }
                                            BattleshipGame.fireSalvo(BattleshipGame.centerX, BattleshipGame.centerY, true, menuGfx);
                                            break;
                                        case 2:
                                            if (GameView.online) {
                                                LoginForm.sendPacket(BattleshipGame.centerX, BattleshipGame.centerY, 2);
                                            }
                                            BattleshipGame.dropAtomBomb(BattleshipGame.centerX, BattleshipGame.centerY, true, menuGfx);
                                            break;
                                        case 3:
                                            if (GameView.online) {
                                                LoginForm.sendPacket(BattleshipGame.centerX, BattleshipGame.centerY, 3);
                                            }
                                            BattleshipGame.strikeAir(BattleshipGame.centerX, BattleshipGame.centerY, true, menuGfx);
                                    }
                                case 32:
                                    break;
                                default:
                                    break select;
                            }
                            BattleshipGame.fireSelectIdx = 0;
                            BattleshipGame.choosingWeapon = false;
                            handled = 1;
                        }
                        if (handled != 0) {
                            GameView.resetKeys();
                        }
                        Graphics selGfx = graphics;
                        BitmapFont.setFrame(3);
                        // The list is anchored at the cursor cell on the right board and pulled
                        // left so it does not run past the screen's right edge.
                        int cellIdx = BattleshipGame.centerY * BattleshipGame.mapWidth + BattleshipGame.centerX;
                        int selX = BattleshipGame.cellX[cellIdx] - (BattleshipGame.cursorW >> 1) + BattleshipGame.scrollX + BattleshipGame.backW;
                        int selY = BattleshipGame.cellY[cellIdx] - (BattleshipGame.cursorH >> 1);
                        if (selX > 132 - BattleshipGame.fireSelectW) {
                            selX = 132 - BattleshipGame.fireSelectW;
                        }
                        // Vertical padding that centres one glyph line inside a fireSelectImage
                        // row.
                        int lineGap = BattleshipGame.fireSelectH - BitmapFont.glyphHeight >> 1;
                        int lineCount;
                        int lineIdx = (lineCount = BattleshipGame.fireSelectLines.length) - 1;
                        while (--lineCount >= 0) {
                            selGfx.setClip(0, 0, 132, 176);
                            selGfx.drawImage(BattleshipGame.fireSelectImage, selX, selY, 0);
                            // Frame 4 marks the selected row, frame 3 rows the player can afford
                            // (row r <= hitsMine), and frame 5 the rest. With 4 records and
                            // fireSelectIdx 1, lineCount 2 is drawn highlighted on row 1.
                            BitmapFont.setFrame(lineIdx - BattleshipGame.fireSelectIdx == lineCount ? 4 : (lineIdx - lineCount <= BattleshipGame.hitsMine ? 3 : 5));
                            BitmapFont.drawBytesAdvance(BattleshipGame.fireSelectLines[lineCount], selX + 2, selY + lineGap, selGfx);
                            selY += BattleshipGame.fireSelectH;
                        }
                    } else {
                        // On the player's turn the back key returns to the menu. Board input is
                        // taken only offline or once LoginForm has a connection.
                        returnToMenu(false);
                        if (LoginForm.connection != null || !GameView.online) {
                            BattleshipGame.waitingForOpponent = false;
                            Graphics curGfx = graphics;
                            // Key repeat. menuHoldTicks counts frames with any key held. A move
                            // happens on the first frame (count 1), pauses for counts 2 and 3,
                            // then repeats every frame from 4 on.
                            if ((BattleshipGame.menuHoldTicks = GameView.keyState != 0 ? BattleshipGame.menuHoldTicks + 1 : 0) < 2 || BattleshipGame.menuHoldTicks >= 4) {
                                // Each direction bit moves the cursor one cell, and the move is
                                // undone if it leaves the map or lands on a non-sea cell
                                // (cellState < 0). Several bits can act in the same frame.
                                if ((GameView.keyState & 1) != 0 && (++BattleshipGame.centerY >= BattleshipGame.mapHeight || BattleshipGame.cellState[BattleshipGame.centerY * BattleshipGame.mapWidth + BattleshipGame.centerX] < 0)) {
                                    --BattleshipGame.centerY;
                                }
                                if ((GameView.keyState & 2) != 0 && (--BattleshipGame.centerY < 0 || BattleshipGame.cellState[BattleshipGame.centerY * BattleshipGame.mapWidth + BattleshipGame.centerX] < 0)) {
                                    ++BattleshipGame.centerY;
                                }
                                if ((GameView.keyState & 4) != 0 && (--BattleshipGame.centerX < 0 || BattleshipGame.cellState[BattleshipGame.centerY * BattleshipGame.mapWidth + BattleshipGame.centerX] < 0)) {
                                    ++BattleshipGame.centerX;
                                }
                                if ((GameView.keyState & 8) != 0 && (++BattleshipGame.centerX >= BattleshipGame.mapWidth || BattleshipGame.cellState[BattleshipGame.centerY * BattleshipGame.mapWidth + BattleshipGame.centerX] < 0)) {
                                    --BattleshipGame.centerX;
                                }
                                if ((GameView.keyState & 16) != 0) {
                                    GameView.resetKeys();
                                    // Cells the player has already shot (bits 8-9) are ignored.
                                    // With no hit credits a plain shot is fired at once; otherwise
                                    // the weapon list opens.
                                    if (BattleshipGame.isCellShootable(BattleshipGame.centerX, BattleshipGame.centerY, true)) {
                                        if (BattleshipGame.hitsMine == 0) {
                                            BattleshipGame.fireAt(BattleshipGame.centerX, BattleshipGame.centerY, true, curGfx);
                                            if (GameView.online) {
                                                LoginForm.sendPacket(BattleshipGame.centerX, BattleshipGame.centerY, 0);
                                            }
                                        } else {
                                            BattleshipGame.choosingWeapon = true;
                                        }
                                    }
                                }
                            }

                            Graphics cursorGfx = graphics;
                            int cIdx = BattleshipGame.centerY * BattleshipGame.mapWidth + BattleshipGame.centerX;
                            int cursorX = BattleshipGame.cellX[cIdx] - (BattleshipGame.cursorW >> 1) + BattleshipGame.scrollX + BattleshipGame.backW;
                            int cursorY = BattleshipGame.cellY[cIdx] - (BattleshipGame.cursorH >> 1);
                            cursorGfx.setClip(cursorX, cursorY, BattleshipGame.cursorW, BattleshipGame.cursorH);
                            // Eight-frame cursor animation, advancing one frame per render call.
                            cursorGfx.drawImage(BattleshipGame.cursorImage, cursorX - (BattleshipGame.frameCounter & 7) * BattleshipGame.cursorW, cursorY, 0);
                        }
                    }
                }
                Graphics msgGfx = graphics;
                // Messages stay up for messageTimer frames. When kind 3 expires, chooseEndScreen
                // picks between returning to the menu (no clear result) and going straight to the
                // chosen game-over screen with the result reported. Either way the connection is
                // closed.
                if (BattleshipGame.messageKind != 0) {
                    if (--BattleshipGame.messageTimer == 0) {
                        BattleshipGame.messageTimer = 30;
                        if (BattleshipGame.messageKind == 3) {
                            if (!BattleshipGame.chooseEndScreen()) {
                                returnToMenu(true);
                            } else {
                                BattleshipGame.activeMenuLines = null;
                                BattleshipGame.screenState = BattleshipGame.pendingScreen;
                                if (BattleshipGame.pendingScreen == 13) {
                                    LoginForm.reportWin();
                                } else {
                                    LoginForm.reportLoss();
                                }
                            }

                            BattleshipGame.skipFirstMenuItem = true;
                            LoginForm.shutdown();
                        }

                        BattleshipGame.messageKind = 0;
                        return;
                    }

                    byte[][] msgLines = null;
                    switch (BattleshipGame.messageKind) {
                        case 1:
                            msgLines = BattleshipGame.tipsMineLines;
                            break;
                        case 2:
                            msgLines = BattleshipGame.tipsDoubleLines;
                            break;
                        case 3:
                            msgLines = BattleshipGame.leftLines;
                    }

                    msgGfx.setClip(0, 0, 132, 176);
                    int lineNo = msgLines.length;
                    while (--lineNo >= 0) {
                        // One tips strip per line, stacked from y 88 and centred horizontally. The
                        // text starts 1 pixel lower with lineSpacing 2, which is set back to 0
                        // afterwards.
                        msgGfx.drawImage(BattleshipGame.tipsImage, 132 - BattleshipGame.tipsImageW >> 1, 88 + BattleshipGame.tipsImageH * lineNo, 0);
                    }

                    BitmapFont.setFrame(0);
                    BitmapFont.lineSpacing = 2;
                    BitmapFont.drawLines(msgLines, 66, 89, msgGfx);
                    BitmapFont.lineSpacing = 0;
                    return;
                }

                return;
            // Fleet-setup panel slides in. menuScrollPos rises to menuScrollMax, and then screen 7
            // takes input. The grid reveal grows (scrolling), and turnMode 2 makes updateScroll
            // move the view toward backScroll entry 0.
            case 5:
                if (++BattleshipGame.menuScrollPos == BattleshipGame.menuScrollMax) {
                    BattleshipGame.screenState = 7;
                }

                BattleshipGame.scrolling = true;
                BattleshipGame.flightActive = false;
                BattleshipGame.subMenuCursor = 0;
                BattleshipGame.turnMode = 2;
                updateScroll();
                drawSubMenu(graphics);
                return;
            // Panel slides out. When menuScrollPos drops below 0 the match starts on screen 4 with
            // the player to shoot, and online the player's fleet is sent to the opponent.
            case 6:
                if (BattleshipGame.scrollY > 0) {
                    BattleshipGame.scrollY--;
                }

                if (--BattleshipGame.menuScrollPos < 0) {
                    GameView.resetKeys();
                    BattleshipGame.scrollY = 0;
                    BattleshipGame.screenState = 4;
                    BattleshipGame.turnMode = 1;
                    if (GameView.online) {
                        LoginForm.sendFleet(BattleshipGame.playerFleet);
                    }

                    return;
                } else {
                    BattleshipGame.scrolling = false;
                    drawSubMenu(graphics);
                    return;
                }
            // Setup input; keys 16 and 32 both act as select here. Cursor 0 lays out the player's
            // fleet again and restarts its reveal from 0. Cursor 1 accepts the layout and shows
            // every ship at once while the panel slides out.
            case 7:
                switch (GameView.keyState) {
                    case 1:
                    case 4:
                        if (BattleshipGame.subMenuCursor > 0 && AudioPlayer.playClip(0)) {
                            BattleshipGame.subMenuCursor--;
                            GameView.resetKeys();
                        }
                        break;
                    case 2:
                    case 8:
                        if (BattleshipGame.subMenuCursor < BattleshipGame.subMenuMax && AudioPlayer.playClip(0)) {
                            BattleshipGame.subMenuCursor++;
                            GameView.resetKeys();
                        }
                        break;
                    case 16:
                    case 32:
                        if (AudioPlayer.playClip(0)) {
                            GameView.resetKeys();
                            switch (BattleshipGame.subMenuCursor) {
                                case 0:
                                    // Loops until a layout succeeds; each attempt starts with a
                                    // fresh fleet array.
                                    while(!layoutFleet(16, 8, 4, 2, 1, true)) {}

                                    BattleshipGame.revealCount = 0;
                                    break;
                                case 1:
                                    BattleshipGame.screenState = 6;
                                    BattleshipGame.revealCount = BattleshipGame.slotCount;
                            }
                        }
                }

                drawSubMenu(graphics);
                return;
            // helpLines scrolls one line per press with 9 lines visible, so the top line ranges
            // from 0 to length-9.
            case 8:
                switch (GameView.keyState) {
                    case 1:
                    case 4:
                        if (BattleshipGame.helpScroll > 0) {
                            GameView.resetKeys();
                            BattleshipGame.helpScroll--;
                        }
                        break;
                    case 2:
                    case 8:
                        if (BattleshipGame.helpScroll < BattleshipGame.helpLines.length - 9) {
                            GameView.resetKeys();
                            BattleshipGame.helpScroll++;
                        }
                        break;
                    case 16:
                    case 32:
                        if (AudioPlayer.playClip(0)) {
                            GameView.resetKeys();
                            BattleshipGame.screenState = 3;
                        }
                }

                drawMenu(graphics);
                return;
            case 9:
                openMainMenu();
                drawMenu(graphics);
                return;
            case 10:
                openMainMenu();
                drawMenu(graphics);
                return;
            // Exit confirmation. Keys 1/4 can only set exitConfirmed and 2/8 can only clear it.
            // Select with it set shuts down any online game, reporting a result when
            // chooseEndScreen finds one, and moves to screen 2; the selection there is still 6,
            // which ends the game. Select without it returns to screen 3.
            case 11:
                switch (GameView.keyState) {
                    case 1:
                    case 4:
                        if (!BattleshipGame.exitConfirmed && AudioPlayer.playClip(0)) {
                            GameView.resetKeys();
                            BattleshipGame.exitConfirmed = !BattleshipGame.exitConfirmed;
                        }
                        break;
                    case 2:
                    case 8:
                        if (BattleshipGame.exitConfirmed && AudioPlayer.playClip(0)) {
                            GameView.resetKeys();
                            BattleshipGame.exitConfirmed = !BattleshipGame.exitConfirmed;
                        }
                        break;
                    case 16:
                    case 32:
                        if (AudioPlayer.playClip(0)) {
                            GameView.resetKeys();
                            if (BattleshipGame.exitConfirmed) {
                                if (GameView.online) {
                                    if (BattleshipGame.chooseEndScreen()) {
                                        if (BattleshipGame.pendingScreen == 13) {
                                            LoginForm.reportWin();
                                        } else {
                                            LoginForm.reportLoss();
                                        }
                                    }

                                    LoginForm.shutdown();
                                }

                                BattleshipGame.screenState = 2;
                            } else {
                                BattleshipGame.screenState = 3;
                            }
                        }
                }

                drawMenu(graphics);
                return;
            // Game over, reported as a loss. The menu slides in, then select or back goes to the
            // main menu.
            case 12:
                if (!slideMenuIn(graphics)) {
                    return;
                }

                openMainMenu();
                return;
            // Game over, reported as a win. A non-zero pendingScreen serves as an entry flag: on
            // the first frame it is cleared and the score is checked against the table, once.
            case 13:
                if (BattleshipGame.pendingScreen != 0) {
                    BattleshipGame.pendingScreen = 0;
                    GameView.resetKeys();
                    BattleshipGame.isHighScore = ScoreStore.isHighScore(BattleshipGame.scoreMine);
                }

                if (!slideMenuIn(graphics)) {
                    return;
                }

                if (BattleshipGame.isHighScore) {
                    // Blinking edit character. Every 16 frames, or when nameCurChar is the 32
                    // sentinel, the current character is saved in nameCurChar and replaced by a
                    // space. During frame phases 9 to 15 it is written back.
                    if (BattleshipGame.nameCurChar == 32 || (BattleshipGame.frameCounter & 15) == 0) {
                        BattleshipGame.nameCurChar = BattleshipGame.nameBuffer.charAt(BattleshipGame.nameCharIndex);
                        BattleshipGame.nameBuffer.setCharAt(BattleshipGame.nameCharIndex, ' ');
                    }

                    if ((BattleshipGame.frameCounter & 15) > 8) {
                        BattleshipGame.nameBuffer.setCharAt(BattleshipGame.nameCharIndex, BattleshipGame.nameCurChar);
                    }

                    switch (GameView.keyState) {
                        case 1:
                            GameView.resetKeys();
                            // Key 1 steps backward and key 2 forward through the letters, wrapping
                            // between 65 ('A') and 90 ('Z').
                            BattleshipGame.nameBuffer.setCharAt(BattleshipGame.nameCharIndex, BattleshipGame.nameCurChar == 65 ? 90 : (char)(BattleshipGame.nameCurChar - 1));
                            BattleshipGame.nameCurChar = BattleshipGame.nameBuffer.charAt(BattleshipGame.nameCharIndex);
                            break;
                        case 2:
                            GameView.resetKeys();
                            BattleshipGame.nameBuffer.setCharAt(BattleshipGame.nameCharIndex, BattleshipGame.nameCurChar == 90 ? 65 : (char)(BattleshipGame.nameCurChar + 1));
                            BattleshipGame.nameCurChar = BattleshipGame.nameBuffer.charAt(BattleshipGame.nameCharIndex);
                            break;
                        case 4:
                            if (BattleshipGame.nameCharIndex > 0 && AudioPlayer.playClip(0)) {
                                GameView.resetKeys();
                                // Moving writes the saved character back before changing position,
                                // so the blink never leaves a space behind.
                                BattleshipGame.nameBuffer.setCharAt(BattleshipGame.nameCharIndex--, BattleshipGame.nameCurChar);
                                BattleshipGame.nameCurChar = BattleshipGame.nameBuffer.charAt(BattleshipGame.nameCharIndex);
                            }
                            break;
                        case 8:
                            if (BattleshipGame.nameCharIndex < BattleshipGame.nameBuffer.length() - 1 && AudioPlayer.playClip(0)) {
                                GameView.resetKeys();
                                BattleshipGame.nameBuffer.setCharAt(BattleshipGame.nameCharIndex++, BattleshipGame.nameCurChar);
                                BattleshipGame.nameCurChar = BattleshipGame.nameBuffer.charAt(BattleshipGame.nameCharIndex);
                            }
                            break;
                        case 16:
                        case 32:
                            if (AudioPlayer.playClip(0)) {
                                GameView.resetKeys();
                                // Select moves to the next character. On the last character it
                                // saves the name with scoreMine, restores the short menu and shows
                                // the score table (screen 10).
                                if (BattleshipGame.nameCharIndex < BattleshipGame.nameBuffer.length() - 1) {
                                    BattleshipGame.nameBuffer.setCharAt(BattleshipGame.nameCharIndex++, BattleshipGame.nameCurChar);
                                    BattleshipGame.nameCurChar = BattleshipGame.nameBuffer.charAt(BattleshipGame.nameCharIndex);
                                } else {
                                    BattleshipGame.nameBuffer.setCharAt(BattleshipGame.nameCharIndex, BattleshipGame.nameCurChar);
                                    ScoreStore.addScore(BattleshipGame.nameBuffer.toString(), BattleshipGame.scoreMine);
                                    BattleshipGame.skipFirstMenuItem = true;
                                    BattleshipGame.activeMenuLines = null;
                                    BattleshipGame.buildMenuLines();
                                    BattleshipGame.screenState = 10;
                                }
                            }
                    }
                } else {
                    openMainMenu();
                }

                drawMenu(graphics);
                return;
            // Opponent chooser and online wait. While waiting, only the back key acts: it cancels
            // online play and goes to screen 2. Otherwise keys 1/4 pick the computer and 2/8
            // online play. Key 16 confirms: online opens LoginForm.showLogin, while the computer
            // goes to screen 2 to start setup. Key 32 returns to the main menu.
            case 128:
                if (BattleshipGame.waitingForOpponent) {
                    if ((GameView.keyState & 32) != 0) {
                        GameView.online = false;
                        LoginForm.shutdown();
                        BattleshipGame.screenState = 2;
                    }
                } else {
                    switch (GameView.keyState) {
                        case 1:
                        case 4:
                            if (!BattleshipGame.vsComputer && AudioPlayer.playClip(0)) {
                                GameView.resetKeys();
                                BattleshipGame.vsComputer = !BattleshipGame.vsComputer;
                            }
                            break;
                        case 2:
                        case 8:
                            if (BattleshipGame.vsComputer && AudioPlayer.playClip(0)) {
                                GameView.resetKeys();
                                BattleshipGame.vsComputer = !BattleshipGame.vsComputer;
                            }
                            break;
                        case 16:
                            if (AudioPlayer.playClip(0)) {
                                GameView.resetKeys();
                                GameView.online = false;
                                if (!BattleshipGame.vsComputer) {
                                    LoginForm.connection = null;
                                    GameView.online = true;
                                    BattleshipGame.waitingForOpponent = false;
                                    LoginForm.showLogin();
                                } else {
                                    BattleshipGame.screenState = 2;
                                }
                            }
                            break;
                        case 32:
                            BattleshipGame.screenState = 3;
                    }
                }

                drawMenu(graphics);
                return;
        }
    }

    /**
     * Shared exit for screens 9, 10, 12 and a screen 13 without a high score. Select or back
     * returns to the main menu, and scoreRows is dropped so the table is reloaded on the next
     * visit.
     */
    private static void openMainMenu() {
        switch (GameView.keyState) {
            case 16:
            case 32:
                if (AudioPlayer.playClip(0)) {
                    GameView.resetKeys();
                    BattleshipGame.screenState = 3;
                    scoreRows = null;
                }
        }
    }

    /**
     * Draws the scene, then the menu panel at menuYs[menuSlideTick], then the content for
     * screenState, starting 44 pixels below the panel top in a 9-line area centred on x 66. The
     * default branch draws the menu list and also runs the two-step new-game preparation driven by
     * newGameStep.
     */
    private static void drawMenu(Graphics graphics) {
        drawBackground(graphics);
        drawFleetSprites(graphics);
        int menuY0 = BattleshipGame.menuYs[BattleshipGame.menuSlideTick];
        graphics.setClip(0, 0, 132, 176);
        graphics.drawImage(BattleshipGame.menuImage, 132 - BattleshipGame.menuImageW >> 1, menuY0, 0);
        menuY0 += 44;
        switch (BattleshipGame.screenState) {
            case 8:
                BitmapFont.setFrame(0);
                BitmapFont.drawLinesFrom(BattleshipGame.helpLines, 66, menuY0, BattleshipGame.helpScroll, 9, graphics);
                return;
            case 9:
                graphics.drawImage(BattleshipGame.aboutImage, 132 - BattleshipGame.aboutW >> 1, menuY0, 0);
                BitmapFont.setFrame(0);
                // The version line sits directly above the aboutLines block, which is aligned to
                // the bottom of the 9-line area.
                BitmapFont.drawString("VERSION " + MainMidlet.version, 66, menuY0 + (9 - BattleshipGame.aboutLines.length - 1) * BitmapFont.lineHeight, graphics);
                BitmapFont.drawLines(BattleshipGame.aboutLines, 66, menuY0 + (9 - BattleshipGame.aboutLines.length) * BitmapFont.lineHeight, graphics);
                return;
            case 10:
                // Loaded on first use and kept until openMainMenu clears it. The table must hold
                // at least 9 rows of name and score strings.
                if (BattleshipGame.scoreRows == null) {
                    BattleshipGame.scoreRows = ScoreStore.loadScores();
                }

                BitmapFont.setFrame(0);
                int rowIdx = 9;
                while (--rowIdx >= 0) {
                    // Names start four glyph widths left of centre, and scores one glyph width
                    // right of it.
                    BitmapFont.drawStringAdvance(BattleshipGame.scoreRows[rowIdx][0], 66 - (BitmapFont.glyphWidth << 2), menuY0 + rowIdx * BitmapFont.lineHeight, graphics);
                    BitmapFont.drawStringAdvance(BattleshipGame.scoreRows[rowIdx][1], 66 + BitmapFont.glyphWidth, menuY0 + rowIdx * BitmapFont.lineHeight, graphics);
                }
                return;
            case 11:
                BitmapFont.setFrame(0);
                // Centres exitLines plus two more lines. For 3 lines, (9 - 5) >> 1 gives 2 lines
                // of top padding.
                int exitY = menuY0 + (9 - (BattleshipGame.exitLines.length + 2) >> 1) * BitmapFont.lineHeight;
                BitmapFont.drawLines(BattleshipGame.exitLines, 66, exitY, graphics);
                int yesNoY = exitY + BattleshipGame.exitLines.length * BitmapFont.lineHeight;
                BitmapFont.setFrame(BattleshipGame.exitConfirmed ? 1 : 0);
                // Record 1 ends one glyph left of centre and is highlighted while exitConfirmed is
                // set. Record 0 starts one glyph right of centre and is highlighted otherwise.
                BitmapFont.drawBytesAdvance(BattleshipGame.exitYesNoLines[1], 66 - (BattleshipGame.exitYesNoLines[1].length + 1) * BitmapFont.glyphWidth, yesNoY, graphics);
                BitmapFont.setFrame(!BattleshipGame.exitConfirmed ? 1 : 0);
                BitmapFont.drawBytesAdvance(BattleshipGame.exitYesNoLines[0], 66 + BitmapFont.glyphWidth, yesNoY, graphics);
                return;
            case 12:
                // A clip of half the sheet's height shows the upper picture. Screen 13 shifts the
                // image up by that half to show the lower one.
                graphics.setClip(0, menuY0, 132, BattleshipGame.gameOverHalfH);
                graphics.drawImage(BattleshipGame.gameOverImage, 132 - BattleshipGame.gameOverW >> 1, menuY0, 0);
                BitmapFont.setFrame(0);
                BitmapFont.drawLines(BattleshipGame.pressLines, 66, menuY0 + 7 * BitmapFont.lineHeight, graphics);
                return;
            case 13:
                graphics.setClip(0, menuY0, 132, BattleshipGame.gameOverHalfH);
                graphics.drawImage(BattleshipGame.gameOverImage, 132 - BattleshipGame.gameOverW >> 1, menuY0 - BattleshipGame.gameOverHalfH, 0);
                BitmapFont.setFrame(0);
                if (BattleshipGame.isHighScore) {
                    BitmapFont.drawLines(BattleshipGame.scoreLines, 66, menuY0 + (9 - BattleshipGame.aboutLines.length) * BitmapFont.lineHeight, graphics);
                    BitmapFont.drawString(BattleshipGame.nameBuffer.toString(), 66, menuY0 + 8 * BitmapFont.lineHeight, graphics);
                } else {
                    BitmapFont.drawLines(BattleshipGame.pressLines, 66, menuY0 + 7 * BitmapFont.lineHeight, graphics);
                }

                return;
            case 128:
                // While LoginForm.selectedName is null, this shows either the two opponent choices
                // or the waiting animation with any server message.
                if (LoginForm.selectedName == null) {
                    if (!BattleshipGame.waitingForOpponent) {
                        int soundY = menuY0 + (9 - (BattleshipGame.newGameLines.length + 2) >> 1) * BitmapFont.lineHeight;
                        BitmapFont.setFrame(BattleshipGame.vsComputer ? 1 : 0);
                        BitmapFont.drawBytes(BattleshipGame.newGameLines[1], 66, soundY, graphics);
                        BitmapFont.setFrame(!BattleshipGame.vsComputer ? 1 : 0);
                        BitmapFont.drawBytes(BattleshipGame.newGameLines[0], 66, soundY + BitmapFont.lineHeight, graphics);
                        return;
                    }

                    // Refilled on every waiting frame; the selected-name branch below counts it
                    // down.
                    BattleshipGame.waitFrames = 50L;
                    BitmapFont.setFrame(0);
                    int waitY = menuY0 + BitmapFont.lineHeight;
                    if ((BattleshipGame.frameCounter & 3) == 0) {
                        // rotate the animated line of the waiting text by one glyph
                        int rowLast = BattleshipGame.opponentWaitLines.length - 3;
                        int lineLen = BattleshipGame.opponentWaitLines[rowLast].length;
                        byte lastByte = BattleshipGame.opponentWaitLines[rowLast][--lineLen];
                        while (--lineLen >= 0) {
                            BattleshipGame.opponentWaitLines[rowLast][lineLen + 1] = BattleshipGame.opponentWaitLines[rowLast][lineLen];
                        }
                        BattleshipGame.opponentWaitLines[rowLast][0] = lastByte;
                    }
                    BitmapFont.drawLines(BattleshipGame.opponentWaitLines, 66, waitY, graphics);
                    if (LoginForm.serverMessage != null) {
                        BitmapFont.drawString(LoginForm.serverMessage, 66, waitY + BattleshipGame.opponentWaitLines.length * BitmapFont.lineHeight, graphics);
                        return;
                    }
                    return;
                }

                // Once a name is selected, it is shown upper-cased above joinLines.
                BitmapFont.setFrame(0);
                int nameY = menuY0 + BitmapFont.lineHeight;
                BitmapFont.drawString(LoginForm.selectedName.toUpperCase(), 66, nameY, graphics);
                int joinY = nameY + BitmapFont.lineHeight;
                BitmapFont.drawLines(BattleshipGame.joinLines, 66, joinY, graphics);
                // While LoginForm.serverMessage is set, waitFrames drops by one per frame. From
                // 50, the menu slides out through screen 2 after 50 frames.
                if (LoginForm.serverMessage != null) {
                    BitmapFont.drawString(LoginForm.serverMessage, 66, joinY + BattleshipGame.joinLines.length * BitmapFont.lineHeight, graphics);
                    if ((BattleshipGame.waitFrames -= 1L) <= 0L) {
                        BattleshipGame.screenState = 2;
                    }
                }
                return;
            default:
                // Menu list, vertically centred: it starts (9 - length) >> 1 lines below the
                // content top, which is 1 line for 6 entries. The selected entry is drawn again in
                // frame 1 over the plain list.
                int listY = menuY0 + ((9 - BattleshipGame.activeMenuLines.length >> 1) - 1) * BitmapFont.lineHeight;
                BitmapFont.setFrame(0);
                BitmapFont.drawLines(BattleshipGame.activeMenuLines, 66, listY + BitmapFont.lineHeight, graphics);
                BitmapFont.setFrame(1);
                BitmapFont.drawLinesFrom(BattleshipGame.activeMenuLines, 66, listY + BitmapFont.lineHeight + BattleshipGame.menuIndex * BitmapFont.lineHeight, BattleshipGame.menuIndex, 1, graphics);
                // newGameStep 2 first draws pleaseWaitText and drops to 1. The next menu-list draw
                // resets the board and lays out both fleets, and resetBoard sets the step back to
                // 0. The extra frame puts the wait text on screen before the layout loops run.
                if (BattleshipGame.newGameStep == 1) {
                    BattleshipGame.resetBoard();

                    // Lays out the player's fleet first, then the computer's; each loop retries on
                    // a fresh array until it succeeds.
                    while (!BattleshipGame.layoutFleet(16, 8, 4, 2, 1, true)) {}
                    while (!BattleshipGame.layoutFleet(16, 8, 4, 2, 1, false)) {}
                }
                if (BattleshipGame.newGameStep == 2) {
                    BattleshipGame.newGameStep--;
                    BitmapFont.setFrame(0);
                    int waitLineY = listY + 8 * BitmapFont.lineHeight;
                    BitmapFont.setFrame(3);
                    BitmapFont.drawBytes(BattleshipGame.pleaseWaitText, 66, waitLineY, graphics);
                    return;
                }
        }
    }

    /**
     * Draws the fleet-setup panel over the scene and reveals one more ship slot per call until
     * revealCount reaches slotCount. Record 1 is the upper line, highlighted for cursor 0 (lay out
     * again). Record 0 is the lower line, for cursor 1 (accept).
     */
    private static void drawSubMenu(Graphics graphics) {
        drawBackground(graphics);
        drawFleetSprites(graphics);
        if (BattleshipGame.revealCount < BattleshipGame.slotCount) {
            BattleshipGame.revealCount++;
        }

        short menuY;
        if (BattleshipGame.menuScrollPos < BattleshipGame.menuScrollMax - 4) {
            menuY = BattleshipGame.menuScrollYs[BattleshipGame.menuScrollPos];
        } else {
            menuY = BattleshipGame.menuScrollYs[BattleshipGame.menuScrollMax - 4];
        }
        graphics.setClip(0, 0, 132, 176);
        graphics.drawImage(BattleshipGame.menuSubImage, 132 - BattleshipGame.menuSubW >> 1, menuY, 0);
        BitmapFont.setFrame(BattleshipGame.subMenuCursor != 0 ? 0 : 1);
        BitmapFont.drawBytes(BattleshipGame.subMenuLines[1], 66, menuY + 34, graphics);
        BitmapFont.setFrame(BattleshipGame.subMenuCursor == 0 ? 0 : 1);
        BitmapFont.drawBytes(BattleshipGame.subMenuLines[0], 66, menuY + 34 + BitmapFont.lineHeight, graphics);
    }

    /**
     * Leaves for the main menu when the back key (bit 32) is held or force is set. The menu
     * restarts at its first entry, is rebuilt, and slides in again through screen 1. The board
     * state is left as it is.
     */
    private static void returnToMenu(boolean force) {
        if ((GameView.keyState & 32) != 0 || force) {
            GameView.resetKeys();
            BattleshipGame.menuIndex = 0;
            BattleshipGame.activeMenuLines = null;
            BattleshipGame.screenState = 1;
        }
    }

    /**
     * Draws the player's intact ships on the left board for slots 0 to revealCount-1, so every one
     * of those slots must be filled. Each sprite is anchored at its first cell minus the
     * per-length offset tables: shipOffset* for horizontal ships, flippedOffset* for vertical
     * ones. The halfW×halfH clip selects the left column of the sheet, upper row for vertical
     * ships and lower row otherwise. Sunk ships are skipped; registerHit has stamped them into the
     * grid image.
     */
    private static void drawFleetSprites(Graphics graphics) {
        if (!BattleshipGame.showFleet) {
            return;
        }

        int originX = 0;
        int originY = 0;
        int[][] fleet = BattleshipGame.playerFleet;
        int n = BattleshipGame.revealCount;
        while (--n >= 0) {
            int meta;
            if (((meta = fleet[n][0]) & 512) == 0) {
                int type = (meta & 255) - 1;
                int halfW = BattleshipGame.shipHalfW[type];
                int halfH = BattleshipGame.shipHalfH[type];
                int dx;
                int dy;
                if ((meta & 256) != 0) {
                    int idx = fleet[n][2] * BattleshipGame.mapWidth + fleet[n][1];
                    dx = BattleshipGame.cellX[idx] - BattleshipGame.flippedOffsetX[type] + BattleshipGame.scrollX;
                    dy = BattleshipGame.cellY[idx] - BattleshipGame.flippedOffsetY[type] + BattleshipGame.scrollY;
                } else {
                    int idx = fleet[n][2] * BattleshipGame.mapWidth + fleet[n][1];
                    dx = BattleshipGame.cellX[idx] - BattleshipGame.shipOffsetX[type] + BattleshipGame.scrollX;
                    dy = BattleshipGame.cellY[idx] - BattleshipGame.shipOffsetY[type] + BattleshipGame.scrollY;
                }

                graphics.setClip(dx, dy, halfW, halfH);
                graphics.drawImage(BattleshipGame.shipImages[type], dx, dy - ((meta & 256) != 0 ? 0 : halfH), 0);
            }
        }
    }

    /**
     * Randomly places a full fleet for one side into a fresh 31-slot array. First come 1 ship of
     * length 5, 2 of 4, 4 of 3 and 8 of 2, each kept at Manhattan distance of at least 2 from
     * every earlier cell. Then 16 single cells that only must not overlap. Returns false as soon
     * as a group runs out of tries; success fills every slot (1+2+4+8+16 = 31). isCellEmpty must
     * see an unshot board, so this runs right after resetBoard.
     */
    private static boolean layoutFleet(int unused1, int unused2, int unused3, int unused4, int unused5, boolean playerSide) {
        BattleshipGame.slotCount = 31;
        if (playerSide) {
            BattleshipGame.playerFleet = new int[BattleshipGame.slotCount][];
        } else {
            BattleshipGame.cpuFleet = new int[BattleshipGame.slotCount][];
        }

        if (!tryPlaceShips(1, 5, 2, playerSide)) {
            return false;
        }
        if (!tryPlaceShips(2, 4, 2, playerSide)) {
            return false;
        }
        if (!tryPlaceShips(4, 3, 2, playerSide)) {
            return false;
        }
        if (!tryPlaceShips(8, 2, 2, playerSide)) {
            return false;
        }
        if (!tryPlaceShips(16, 1, 1, playerSide)) {
            return false;
        }
        return true;
    }
    
    /**
     * Places shipCount ships of shipLength using at most 48 random tries for the whole group; a
     * failed try re-queues the ship by raising remaining. Each try picks a start cell and an
     * orientation, then checks cells from the far end back to the start. Every cell must be empty
     * sea and at Manhattan distance of at least gap from all cells already placed on this side.
     * Passing ships are stored in the highest free slot, so slots fill from slotCount-1 downward.
     */
    private static boolean tryPlaceShips(int shipCount, int shipLength, int gap, boolean playerSide) {
        int remaining = shipCount;
        int attempts = 48;
        while (--remaining >= 0) {
            if (--attempts < 0) {
                return false;
            }

            int startX = (BattleshipGame.rng.nextInt() & 0xFFFF) % BattleshipGame.mapWidth;
            int startY = (BattleshipGame.rng.nextInt() & 0xFFFF) % BattleshipGame.mapHeight;
            int stepX;
            int stepY;
            if ((BattleshipGame.rng.nextInt() & 1) == 0) {
                stepX = 1;
                stepY = 0;
            } else {
                stepX = 0;
                stepY = 1;
            }

            int seg = shipLength;
            while (--seg >= 0) {
                // Cells past the map edge fail isCellEmpty, so a ship never wraps around or leaves
                // the map.
                int cx = startX + stepX * seg;
                int cy = startY + stepY * seg;
                int result;
                if (BattleshipGame.isCellEmpty(cx, cy)) {
                    int[][] fleetArr = playerSide ? BattleshipGame.playerFleet : BattleshipGame.cpuFleet;
                    int slot = BattleshipGame.slotCount;
                    search:
                    while (true) {
                        if (--slot < 0) {
                            result = 1;
                            break;
                        }

                        if (fleetArr[slot] != null) {
                            int pos = (fleetArr[slot][0] & 255) << 1;
                            int dxs;
                            int dys;
                            do {
                                pos -= 2;
                                if (pos < 0) {
                                    continue search;
                                }

                                dxs = fleetArr[slot][1 + pos] - cx;
                                dys = fleetArr[slot][2 + pos] - cy;
                            } while ((dxs < 0 ? -dxs : dxs) + (dys < 0 ? -dys : dys) >= gap);

                            result = 0;
                            break;
                        }
                    }
                } else {
                    result = 0;
                }

                if (result == 0) {
                    remaining++;
                    break;
                }

                if (seg == 0) {
                    int fy = startY;
                    int fxStart = startX;
                    // Flag 256 marks a vertical ship, one that steps along rows. The length in the
                    // low byte sizes the record: length 3 gives 7 ints, [flags, x0, y0, x1, y1,
                    // x2, y2].
                    int flags = shipLength | (stepY == 0 ? 0 : 256);
                    int slot = BattleshipGame.slotCount;
                    int[][] fleetArr = playerSide ? BattleshipGame.playerFleet : BattleshipGame.cpuFleet;
                    while (--slot >= 0) {
                        if (fleetArr[slot] == null) {
                            fleetArr[slot] = new int[((flags & 255) << 1) + 1];
                            fleetArr[slot][0] = flags;
                            int dxStep;
                            int dyStep;
                            if ((flags & 256) == 0) {
                                dxStep = 1;
                                dyStep = 0;
                            } else {
                                dxStep = 0;
                                dyStep = 1;
                            }

                            int k = 0;
                            int last = fleetArr[slot].length - 1;
                            do {
                                fleetArr[slot][1 + k] = fxStart;
                                fleetArr[slot][2 + k] = fy;
                                fxStart += dxStep;
                                fy += dyStep;
                                k += 2;
                            } while (k < last);
                            break;
                        }
                    }
                }
            }
        }

        return true;
    }

    /**
     * True for an in-map cell whose low byte is 0, meaning no computer shot and no computer mark.
     * Non-sea cells (-1) and cells outside the map are never empty. During layout, before any
     * shot, this simply means a sea cell.
     */
    private static boolean isCellEmpty(int col, int row) {
        if (col >= 0 && col <= BattleshipGame.mapWidth - 1 && row >= 0 && row <= BattleshipGame.mapHeight - 1) {
            if ((BattleshipGame.cellState[row * BattleshipGame.mapWidth + col] & 255) != 0) {
                return false;
            }

            return true;
        }

        return false;
    }

    /**
     * Checks the map bounds only; unlike the two checks around it, non-sea cells count as inside.
     */
    private static boolean isInBounds(int col, int row) {
        if (col >= 0 && col <= BattleshipGame.mapWidth - 1 && row >= 0 && row <= BattleshipGame.mapHeight - 1) {
            return true;
        }

        return false;
    }
    
    /**
     * True when the cell is in the map and the shooter has not shot it yet: bits 8-9 (768) for the
     * player, bits 0-1 (3) for the computer. Non-sea cells (-1) have every bit set, so neither
     * side can ever shoot them.
     */
    private static boolean isCellShootable(int col, int row, boolean playerSide) {
        if (col >= 0 && col <= BattleshipGame.mapWidth - 1 && row >= 0 && row <= BattleshipGame.mapHeight - 1) {
            if ((BattleshipGame.cellState[row * BattleshipGame.mapWidth + col] & (playerSide ? 768 : 3)) != 0) {
                return false;
            }

            return true;
        }
        
        return false;
    }

    /**
     * Moves one step through backScroll per frame and takes scrollX from that table. It steps
     * toward the last entry on the player's turn and toward entry 0 otherwise. The opponent's move
     * in render waits for entry 0.
     */
    private static void updateScroll() {
        if (BattleshipGame.turnMode == 1) {
            if (BattleshipGame.backScrollPos < BattleshipGame.backScrollMax) {
                BattleshipGame.backScrollPos++;
            }
        } else if (BattleshipGame.backScrollPos > 0) {
            BattleshipGame.backScrollPos--;
        }

        BattleshipGame.scrollX = BattleshipGame.backScroll[BattleshipGame.backScrollPos];
    }

    /**
     * Fallback computer shot. It drops the trail and any chase and counts toward the forced shot.
     * It then fires at the first empty cell found in up to width*height random picks; if none is
     * found, no shot is started.
     */
    private static void fireRandomShot(Graphics graphics) {
        ++BattleshipGame.missCount;
        BattleshipGame.trailPending = 0;
        BattleshipGame.turnPhase = 0;
        int n = BattleshipGame.mapWidth * BattleshipGame.mapHeight;
        while (--n >= 0) {
            int col = (BattleshipGame.rng.nextInt() & 0xFFFF) % BattleshipGame.mapWidth;
            int row = (BattleshipGame.rng.nextInt() & 0xFFFF) % BattleshipGame.mapHeight;
            if (BattleshipGame.isCellEmpty(col, row)) {
                BattleshipGame.fireAt(col, row, false, graphics);
                return;
            }
        }
    }

    /**
     * Air strike, called once per frame until it ends. During the flight, flightTick grows by 1
     * plus a quarter of itself (1, 2, 3, 5, 7, 10, 13 ...) while the plane moves right and up from
     * airX/airY, until it reaches 528. animTick stays -1 meanwhile, so fireAt does nothing. Then a
     * second plane crosses from the right edge and drops five bombs. On impact the target and the
     * cells (+1,0), (-1,0), (+1,-1) and (-1,+1) are resolved, and the blast is drawn on each
     * in-map cell through fireAt.
     */
    private static void strikeAir(int tx, int ty, boolean playerSide, Graphics graphics) {
        BattleshipGame.airActive = true;
        BattleshipGame.lastX = tx;
        BattleshipGame.lastY = ty;
        int offset = playerSide ? BattleshipGame.backW : 0;
        if (++BattleshipGame.flightTick < 528) {
            if (BattleshipGame.flightTick == 1) {
                while (!AudioPlayer.playClip(4)) {}
            }

            BattleshipGame.animTick = -1;
            BattleshipGame.lastShotHit = false;
            // flightTickBase keeps the last flight value, so the second stage can measure the
            // distance flown from it.
            BattleshipGame.flightTickBase = BattleshipGame.flightTick += BattleshipGame.flightTick >> 2;
            int ax = BattleshipGame.airX + BattleshipGame.scrollX + BattleshipGame.flightTick + offset;
            int ay = BattleshipGame.airY + BattleshipGame.scrollY - (BattleshipGame.flightTick >> 2);
            graphics.setClip(ax, ay, BattleshipGame.airW, BattleshipGame.airH);
            graphics.drawImage(BattleshipGame.airImage, ax - (BattleshipGame.frameCounter & 3) * BattleshipGame.airW, ay, 0);
            return;
        } else {
            // The second plane enters at the right edge of the shooter's target board, 132 from
            // its origin, and moves left 8 pixels per frame at y 2.
            int sx = BattleshipGame.scrollX + offset + 132 - ((BattleshipGame.flightTick += 8) - BattleshipGame.flightTickBase);
            graphics.setClip(sx, 2, BattleshipGame.airImage2W, BattleshipGame.airImage2H);
            graphics.drawImage(BattleshipGame.airImage2, sx - (BattleshipGame.frameCounter & 3) * BattleshipGame.airImage2W, 2, 0);
            int cellIdx = ty * BattleshipGame.mapWidth + tx;
            int cellTop = BattleshipGame.cellY[cellIdx] + BattleshipGame.scrollY;
            int targetX;
            int dist;
            // targetX is the cell's x plus a quarter of the drop height, and dist is how far the
            // plane has passed that point. While the bombs, at y airImage2H + dist, are still
            // above cellTop, they fall one pixel per pixel flown and shift left a quarter as much.
            // At impact the quarter terms cancel, so the bombs land on the cell's x.
            if ((dist = (targetX = BattleshipGame.cellX[cellIdx] + BattleshipGame.scrollX + offset + (cellTop - BattleshipGame.airImage2H >> 2)) - sx) >= 0) {
                if (cellTop > BattleshipGame.airImage2H + dist) {
                    int sxBase = targetX - (dist >> 2);
                    int k = 5;
                    while (--k >= 0) {
                        graphics.setClip(sxBase + k * BattleshipGame.airStrikeW, BattleshipGame.airImage2H + dist, BattleshipGame.airStrikeW, BattleshipGame.airStrikeH);
                        graphics.drawImage(BattleshipGame.airStrikeImage, sxBase + k * BattleshipGame.airStrikeW, BattleshipGame.airImage2H + dist, 0);
                    }
                } else {
                    // animTick goes from -1 to 0 only on the first impact frame, so hits are
                    // registered once. Neighbours count only if the shooter has not shot them yet.
                    // Misses during the strike do not break the combo (see registerHit).
                    if (++BattleshipGame.animTick == 0) {
                        if (BattleshipGame.registerHit(tx, ty, playerSide)) {
                            BattleshipGame.lastShotHit = true;
                        }
                        if (BattleshipGame.isCellShootable(tx + 1, ty, playerSide) && BattleshipGame.registerHit(tx + 1, ty, playerSide)) {
                            BattleshipGame.lastShotHit = true;
                        }
                        if (BattleshipGame.isCellShootable(tx - 1, ty, playerSide) && BattleshipGame.registerHit(tx - 1, ty, playerSide)) {
                            BattleshipGame.lastShotHit = true;
                        }
                        if (BattleshipGame.isCellShootable(tx + 1, ty - 1, playerSide) && BattleshipGame.registerHit(tx + 1, ty - 1, playerSide)) {
                            BattleshipGame.lastShotHit = true;
                        }
                        if (BattleshipGame.isCellShootable(tx - 1, ty + 1, playerSide) && BattleshipGame.registerHit(tx - 1, ty + 1, playerSide)) {
                            BattleshipGame.lastShotHit = true;
                        }

                        // 7 makes the fireAt call below jump straight to its hit/miss frames at
                        // animTick 8.
                        BattleshipGame.animTick = 7;
                        if (BattleshipGame.lastShotHit) {
                            // Plays sound 3 when any cell was hit and 2 otherwise. fireAt skips
                            // its own sound at animTick 8 while airActive is set.
                            while (!AudioPlayer.playClip(3)) {}
                        } else {
                            while (!AudioPlayer.playClip(2)) {}
                        }
                    }

                    BattleshipGame.fireAt(tx, ty, playerSide, graphics);
                    // Shakes the view for explosion frames 0 to 3. The four offsets sum to zero,
                    // so scrollY ends where it started.
                    if (BattleshipGame.animTick - 8 >= 0 && BattleshipGame.animTick - 8 < BattleshipGame.bobCount) {
                        BattleshipGame.scrollY += BattleshipGame.bobOffsets[BattleshipGame.animTick - 8];
                    }

                    // fireAt resets animTick to 0 on its final frame, after 9 explosion frames.
                    // The strike then ends, spends 3 hit credits and marks the in-map neighbours;
                    // fireAt has already marked the target and decided the turn.
                    if (BattleshipGame.animTick == 0) {
                        BattleshipGame.flightTick = 0;
                        BattleshipGame.airActive = false;
                        BattleshipGame.comboCount = 0;
                        if (playerSide) {
                            BattleshipGame.hitsMine -= 3;
                        } else {
                            BattleshipGame.hitsCpu -= 3;
                        }
                        if (BattleshipGame.isInBounds(tx + 1, ty)) {
                            BattleshipGame.markCell(BattleshipGame.lastX + 1, BattleshipGame.lastY, playerSide);
                        }
                        if (BattleshipGame.isInBounds(tx - 1, ty)) {
                            BattleshipGame.markCell(BattleshipGame.lastX - 1, BattleshipGame.lastY, playerSide);
                        }
                        if (BattleshipGame.isInBounds(tx + 1, ty - 1)) {
                            BattleshipGame.markCell(BattleshipGame.lastX + 1, BattleshipGame.lastY - 1, playerSide);
                        }
                        if (BattleshipGame.isInBounds(tx - 1, ty + 1)) {
                            BattleshipGame.markCell(BattleshipGame.lastX - 1, BattleshipGame.lastY + 1, playerSide);
                        }
                    } else {
                        // Otherwise every in-map neighbour draws the same explosion frame. Each
                        // fireAt raises animTick by one and the decrement after it undoes that, so
                        // animTick advances only once per frame. lastX/lastY are restored because
                        // each fireAt overwrote them.
                        --BattleshipGame.animTick;
                        if (BattleshipGame.isInBounds(tx + 1, ty)) {
                            BattleshipGame.fireAt(tx + 1, ty, playerSide, graphics);
                            --BattleshipGame.animTick;
                        }
                        if (BattleshipGame.isInBounds(tx - 1, ty)) {
                            BattleshipGame.fireAt(tx - 1, ty, playerSide, graphics);
                            --BattleshipGame.animTick;
                        }
                        if (BattleshipGame.isInBounds(tx + 1, ty - 1)) {
                            BattleshipGame.fireAt(tx + 1, ty - 1, playerSide, graphics);
                            --BattleshipGame.animTick;
                        }
                        if (BattleshipGame.isInBounds(tx - 1, ty + 1)) {
                            BattleshipGame.fireAt(tx - 1, ty + 1, playerSide, graphics);
                            --BattleshipGame.animTick;
                        }

                        BattleshipGame.lastX = tx;
                        BattleshipGame.lastY = ty;
                    }
                }
            }
        }
    }

    /**
     * One shot as a frame-by-frame animation on animTick. Tick 1 resolves the hit through
     * registerHit, 2 to 7 show the cannon fire, 8 to 16 show the hit or miss sprite on the target
     * cell, and 17 ends the shot, marks the cell and decides who moves next. A negative animTick,
     * set while a weapon is in flight, makes the call do nothing. playerSide shifts drawing onto
     * the right board by backW.
     */
    private static void fireAt(int tx, int ty, boolean playerSide, Graphics graphics) {
        BattleshipGame.lastX = tx;
        BattleshipGame.lastY = ty;
        int offset = playerSide ? BattleshipGame.backW : 0;
        if (BattleshipGame.animTick < 0) {
            return;
        } else {
            if (++BattleshipGame.animTick == 1) {
                BattleshipGame.lastShotHit = BattleshipGame.registerHit(tx, ty, playerSide);
                return;
            }

            if (BattleshipGame.animTick < 8) {
                // If the sound clip cannot start, the tick is rolled back and the same step is
                // retried next frame. The same happens at animTick 8.
                if (BattleshipGame.animTick == 2 && !AudioPlayer.playClip(1)) {
                    --BattleshipGame.animTick;
                    return;
                }

                // The view shakes only for ticks 2 to 5, one per bobOffsets entry.
                if (BattleshipGame.animTick <= BattleshipGame.bobCount + 1) {
                    BattleshipGame.scrollY += BattleshipGame.bobOffsets[BattleshipGame.animTick - 2];
                }

                int fx = BattleshipGame.fireX + BattleshipGame.scrollX + offset;
                int fy = BattleshipGame.fireY - BattleshipGame.scrollY;
                graphics.setClip(fx, fy, BattleshipGame.fireFrameW, BattleshipGame.fireFrameH);
                graphics.drawImage(BattleshipGame.fireImage, fx - (BattleshipGame.animTick - 2) * BattleshipGame.fireFrameW, fy, 0);
                return;
            }

            if (BattleshipGame.animTick <= 16) {
                int idx = ty * BattleshipGame.mapWidth + tx;
                if (BattleshipGame.lastShotHit) {
                    if (BattleshipGame.animTick == 8 && !BattleshipGame.airActive && !AudioPlayer.playClip(3)) {
                        --BattleshipGame.animTick;
                        return;
                    }

                    int bx = BattleshipGame.cellX[idx] - (BattleshipGame.fireBlowW >> 1) + BattleshipGame.scrollX + offset;
                    int by = BattleshipGame.cellY[idx] - BattleshipGame.fireBlowH + 2 - BattleshipGame.scrollY;
                    graphics.setClip(bx, by, BattleshipGame.fireBlowW, BattleshipGame.fireBlowH);
                    graphics.drawImage(BattleshipGame.fireBlowImage, bx - (BattleshipGame.animTick - 8) * BattleshipGame.fireBlowW, by, 0);
                    return;
                } else {
                    if (BattleshipGame.animTick == 8 && !BattleshipGame.airActive && !AudioPlayer.playClip(2)) {
                        --BattleshipGame.animTick;
                        return;
                    }

                    int mx = BattleshipGame.cellX[idx] - (BattleshipGame.fireMissW >> 1) + BattleshipGame.scrollX + offset;
                    int my = BattleshipGame.cellY[idx] - BattleshipGame.fireMissH + 2 - BattleshipGame.scrollY;
                    graphics.setClip(mx, my, BattleshipGame.fireMissW, BattleshipGame.fireMissH);
                    graphics.drawImage(BattleshipGame.fireMissImage, mx - (BattleshipGame.animTick - 8) * BattleshipGame.fireMissW, my, 0);
                    return;
                }
            } else {
                // Final step, reached by any value above 16; dropAtomBomb uses this by setting
                // animTick to 65535.
                BattleshipGame.animTick = 0;
                BattleshipGame.markCell(BattleshipGame.lastX, BattleshipGame.lastY, playerSide);
                // A decided game switches to a game-over screen and reports the result:
                // pendingScreen 1 (player's fleet gone) leads to screen 12, pendingScreen 2
                // (computer's fleet gone) to screen 13.
                if (BattleshipGame.pendingScreen != 0) {
                    BattleshipGame.activeMenuLines = null;
                    BattleshipGame.skipFirstMenuItem = true;
                    if ((BattleshipGame.screenState = BattleshipGame.pendingScreen == 1 ? 12 : 13) == 12) {
                        LoginForm.reportLoss();
                    } else {
                        LoginForm.reportWin();
                    }
                }

                // Shots in the middle of a salvo skip the turn decision, so only the salvo's last
                // shot decides.
                if (BattleshipGame.salvoLeft == 0) {
                    // Normal rule: a hit keeps the turn for the shooter and a miss passes it.
                    // Online, the waiting flag is updated only after hits.
                    if (BattleshipGame.bonusTurnStep == 0) {
                        int next;
                        if (playerSide) {
                            if (!BattleshipGame.lastShotHit) {
                                next = 2;
                            } else {
                                next = 1;
                            }
                        } else if (BattleshipGame.lastShotHit) {
                            next = 2;
                        } else {
                            next = 1;
                        }

                        BattleshipGame.turnMode = next;
                        if (GameView.online && BattleshipGame.lastShotHit) {
                            if (BattleshipGame.turnMode == 1) {
                                BattleshipGame.waitingForOpponent = false;
                            } else {
                                BattleshipGame.waitingForOpponent = true;
                            }
                        }
                    } else {
                        // After a single-cell ship is hit, registerHit sets bonusTurnStep to 1 and
                        // the turn passes to the other side whatever the result. On that side's
                        // next completed shot (step 2) turnMode is left unchanged, so it shoots
                        // again. The counter then returns to 0.
                        if (BattleshipGame.bonusTurnStep == 1) {
                            BattleshipGame.turnMode = playerSide ? 2 : 1;
                        }
                        if (BattleshipGame.bonusTurnStep == 2) {
                            if (BattleshipGame.turnMode == 2) {
                                BattleshipGame.waitingForOpponent = true;
                            } else {
                                BattleshipGame.waitingForOpponent = false;
                            }
                        }
                        if (++BattleshipGame.bonusTurnStep == 3) {
                            BattleshipGame.bonusTurnStep = 0;
                        }
                    }
                }
            }
        }
    }

    /**
     * Resolves a shot at one cell against the fleet being shot (the computer's when playerSide is
     * true) and returns whether it hit. A hit sets the shooter's hit bit, adds 25 × combo to the
     * score (three hits in a row: 25 + 50 + 75 = 150) and a hit credit, updates the computer's
     * chase, and checks whether the ship sank. A miss sets the miss bit and breaks the combo
     * unless an air strike is running.
     */
    private static boolean registerHit(int hitX, int hitY, boolean playerSide) {
        int[][] fleet = playerSide ? BattleshipGame.cpuFleet : BattleshipGame.playerFleet;
        int idx = hitY * BattleshipGame.mapWidth + hitX;
        int slot = BattleshipGame.slotCount;
        while (--slot >= 0) {
            if (fleet[slot] != null) {
                int pos = (fleet[slot][0] & 255) << 1;
                while (true) {
                    pos -= 2;
                    if (pos < 0) {
                        break;
                    }
                    if (hitX == fleet[slot][1 + pos] && hitY == fleet[slot][2 + pos]) {
                        if (playerSide) {
                            BattleshipGame.cellState[idx] |= 512;
                            BattleshipGame.scoreMine += 25 * ++BattleshipGame.comboCount;
                            ++BattleshipGame.hitsMine;
                        } else {
                            BattleshipGame.cellState[idx] |= 2;
                            BattleshipGame.scoreCpu += 25 * ++BattleshipGame.comboCount;
                            ++BattleshipGame.hitsCpu;
                            // Phase 1 is tested before phase 0 so one hit cannot advance the chase
                            // twice. The first hit moves 0 to 1 and records firstHit; only a later
                            // hit records secondHit and moves to 2.
                            if (BattleshipGame.turnPhase == 1) {
                                ++BattleshipGame.turnPhase;
                                BattleshipGame.secondHitX = hitX;
                                BattleshipGame.secondHitY = hitY;
                            }
                            if (BattleshipGame.turnPhase == 0) {
                                ++BattleshipGame.turnPhase;
                                BattleshipGame.firstHitX = hitX;
                                BattleshipGame.firstHitY = hitY;
                            }
                        }
                        // Sets the hit bit for segment pos/2 at bit 16 + segment; the third cell
                        // sets bit 18.
                        fleet[slot][0] |= (1 << (pos >> 1) << 16);
                        // The ship is sunk when the hit mask covers every cell: length 3 needs
                        // mask (1 << 3) - 1 = 7.
                        if ((1 << (fleet[slot][0] & 255)) - 1 == (fleet[slot][0] >> 16 & 255)) {
                            // whole ship is hit: single-cell ships act as mines
                            if (((fleet[slot][0] |= 512) & 255) == 1) {
                                // A hit on a single-cell ship takes back the score and credit just
                                // added, starts the bonus-turn sequence in fireAt, and shows
                                // message 1 (player) or 2 (computer).
                                BattleshipGame.bonusTurnStep = 1;
                                if (playerSide) {
                                    BattleshipGame.scoreMine -= BattleshipGame.comboCount * 25;
                                    --BattleshipGame.hitsMine;
                                    BattleshipGame.messageKind = 1;
                                } else {
                                    BattleshipGame.scoreCpu -= BattleshipGame.comboCount * 25;
                                    --BattleshipGame.hitsCpu;
                                    BattleshipGame.messageKind = 2;
                                }
                            }
                            // Sinking a ship ends the computer's chase.
                            BattleshipGame.turnPhase = 0;
                            BattleshipGame.markCell(hitX, hitY, playerSide);
                            int[] ship = fleet[slot];
                            // The sunk sprite, the right column of the sheet, is stamped into the
                            // grid image of the board that was shot. Its position is converted
                            // from screen coordinates using the grid origin (11, 61) and the
                            // current scroll.
                            Graphics shipGfx = BattleshipGame.playerGridGfx;
                            int offX = 0;
                            if (playerSide) {
                                shipGfx = BattleshipGame.cpuGridGfx;
                                offX = BattleshipGame.backW;
                            }
                            int shipType;
                            int typeIdx = ((shipType = ship[0]) & 255) - 1;
                            int halfW = BattleshipGame.shipHalfW[typeIdx];
                            int halfH = BattleshipGame.shipHalfH[typeIdx];
                            int shipCell = ship[2] * BattleshipGame.mapWidth + ship[1];
                            int drawX;
                            int drawY;
                            if ((shipType & 256) != 0) {
                                drawX = BattleshipGame.cellX[shipCell] - BattleshipGame.flippedOffsetX[typeIdx] + BattleshipGame.scrollX + offX - 11;
                                drawY = BattleshipGame.cellY[shipCell] - BattleshipGame.flippedOffsetY[typeIdx] + BattleshipGame.scrollY - 61;
                            } else {
                                drawX = BattleshipGame.cellX[shipCell] - BattleshipGame.shipOffsetX[typeIdx] + BattleshipGame.scrollX + offX - 11;
                                drawY = BattleshipGame.cellY[shipCell] - BattleshipGame.shipOffsetY[typeIdx] + BattleshipGame.scrollY - 61;
                            }
                            shipGfx.setClip(drawX, drawY, halfW, halfH);
                            shipGfx.drawImage(BattleshipGame.shipImages[typeIdx], drawX - halfW, drawY - ((shipType & 256) != 0 ? 0 : halfH), 0);
                            // End-of-game check. Slots that are empty, single-cell or sunk are
                            // skipped, and if nothing else is left, pendingScreen records the
                            // winner for fireAt: 2 for the player, 1 for the computer.
                            int[][] otherFleet = playerSide ? BattleshipGame.cpuFleet : BattleshipGame.playerFleet;
                            int other = BattleshipGame.slotCount;
                            do {
                                if (--other < 0) {
                                    BattleshipGame.pendingScreen = playerSide ? 2 : 1;
                                    return true;
                                }
                            } while (otherFleet[other] == null || (otherFleet[other][0] & 255) == 1 || (otherFleet[other][0] & 512) != 0);
                        }
                        return true;
                    }
                }
            }
        }
        // Records a miss: 256 for the player's shot, 1 for the computer's.
        BattleshipGame.cellState[idx] |= playerSide ? 256 : 1;
        if (!BattleshipGame.airActive) {
            BattleshipGame.comboCount = 0;
        }
        // A miss while extending past the second hit turns the chase toward the other side of the
        // first hit.
        if (BattleshipGame.turnPhase == 3) {
            ++BattleshipGame.turnPhase;
        }

        return false;
    }

    /**
     * Marks a shot cell with its Manhattan distance to the nearest cell of the fleet being shot,
     * capped at 3. It stamps the matching mark frame into that board's grid image and stores level
     * + 1 in the shooter's nibble: bits 4-7 for the computer, 12-15 for the player. Every fleet
     * slot must be filled. A shot at (3,4) with the nearest ship cell at (5,4) gives distance 2,
     * frame 2 and nibble 3.
     */
    private static void markCell(int col, int row, boolean playerSide) {
        Graphics markGfx;
        int[][] fleet;
        if (playerSide) {
            markGfx = BattleshipGame.cpuGridGfx;
            fleet = BattleshipGame.cpuFleet;
        } else {
            markGfx = BattleshipGame.playerGridGfx;
            fleet = BattleshipGame.playerFleet;
        }
        int slot = BattleshipGame.slotCount;
        // Start value above any distance possible on the map.
        int bestDist = 65535;
        while (--slot >= 0) {
            int pos = (fleet[slot][0] & 255) << 1;
            while (true) {
                pos -= 2;
                if (pos < 0) {
                    break;
                }
                int dx = fleet[slot][1 + pos] - col;
                int dy = fleet[slot][2 + pos] - row;
                int dist;
                if ((dist = (dx < 0 ? -dx : dx) + (dy < 0 ? -dy : dy)) < bestDist) {
                    bestDist = dist;
                }
            }
        }
        int level = bestDist > 3 ? 3 : bestDist;
        int idx = row * BattleshipGame.mapWidth + col;
        int mx = BattleshipGame.cellX[idx] - (BattleshipGame.markW >> 1) - 11;
        int my = BattleshipGame.cellY[idx] - (BattleshipGame.markH >> 1) - 61;
        markGfx.setClip(mx, my, BattleshipGame.markW, BattleshipGame.markH);
        markGfx.drawImage(BattleshipGame.markImage, mx - level * BattleshipGame.markW, my, 0);
        // For the computer, a distance-1 mark while no trail is active starts a trail at this cell
        // for its next move. The trail is dropped again whenever a chase (turnPhase not 0) is
        // running.
        if (!playerSide && BattleshipGame.trailPending == 0 && level == 1) {
            BattleshipGame.trailPending = level;
            BattleshipGame.trailX = col;
            BattleshipGame.trailY = row;
        }
        if (BattleshipGame.turnPhase != 0) {
            BattleshipGame.trailPending = 0;
        }

        // render's trail logic reads this nibble: 1 means distance 0 (a ship cell) and 0 means
        // never marked.
        BattleshipGame.cellState[idx] |= (level + 1) << (playerSide ? 12 : 4);
    }

    /**
     * Salvo: the chosen cell plus two random cells the shooter has not shot yet, fired one after
     * another. The first call (salvoLeft 0 → -1) sets two follow-ups, spends one hit credit and
     * fires at the chosen cell. render calls this again after each fireAt, and it acts only once
     * animTick is back to 0, picking the next target. fireAt leaves the turn decision to the last
     * shot while salvoLeft is non-zero.
     */
    private static void fireSalvo(int col, int row, boolean playerSide, Graphics graphics) {
        if (BattleshipGame.animTick == 0) {
            if (--BattleshipGame.salvoLeft == -1) {
                BattleshipGame.salvoLeft = 2;
                if (playerSide) {
                    BattleshipGame.hitsMine--;
                } else {
                    BattleshipGame.hitsCpu--;
                }
                BattleshipGame.fireAt(col, row, playerSide, graphics);
                return;
            }
            int tries = 0;
            do {
                int pick;
                // Random cell over the whole map: on a 10-wide map, pick 37 gives row 3, column 7.
                // The target goes into lastX/lastY, which render uses on the following frames.
                BattleshipGame.lastY = (pick = (BattleshipGame.rng.nextInt() & 0x7FFFFFFF) % (BattleshipGame.mapWidth * BattleshipGame.mapHeight)) / BattleshipGame.mapWidth;
                BattleshipGame.lastX = pick % BattleshipGame.mapWidth;
                // After 4096 failed picks, the map is scanned from the last row and column down
                // for any cell the shooter can still shoot.
                if (tries++ > 4096) {
                    int rowScan = BattleshipGame.mapHeight;
                    while (--rowScan >= 0) {
                        int colScan = BattleshipGame.mapWidth;
                        while (--colScan >= 0) {
                            if (BattleshipGame.isCellShootable(colScan, rowScan, playerSide)) {
                                BattleshipGame.fireAt(colScan, rowScan, playerSide, graphics);
                                return;
                            }
                        }
                    }
                }
            } while (!BattleshipGame.isCellShootable(BattleshipGame.lastX, BattleshipGame.lastY, playerSide));
            BattleshipGame.fireAt(BattleshipGame.lastX, BattleshipGame.lastY, playerSide, graphics);
        }
    }

    /**
     * Atom bomb, called once per frame. The bomb rises from atomX/atomY on the same accelerating
     * flightTick as strikeAir until 704, then falls at 8 pixels per frame onto the target cell. A
     * 9-frame blast follows, and finally the target and its four side neighbours are resolved at
     * once. animTick stays -1 throughout, so fireAt is idle until the end.
     */
    private static void dropAtomBomb(int tx, int ty, boolean playerSide, Graphics graphics) {
        BattleshipGame.atomActive = true;
        BattleshipGame.lastX = tx;
        BattleshipGame.lastY = ty;
        int offset = playerSide ? BattleshipGame.backW : 0;
        if (++BattleshipGame.flightTick < 704) {
            if (BattleshipGame.flightTick == 1) {
                while (!AudioPlayer.playClip(4)) {}
            }

            BattleshipGame.animTick = -1;
            BattleshipGame.lastShotHit = false;
            BattleshipGame.flightTick += BattleshipGame.flightTick >> 2;
            int ax = BattleshipGame.atomX + BattleshipGame.scrollX + offset;
            int ay = BattleshipGame.atomY + BattleshipGame.scrollY - (BattleshipGame.flightTick >> 2);
            graphics.setClip(ax, ay, BattleshipGame.atomBombW, BattleshipGame.atomBombH);
            graphics.drawImage(BattleshipGame.atomBombImage, ax - (BattleshipGame.frameCounter & 3) * BattleshipGame.atomBombW, ay, 0);
            return;
        } else {
            int cellIdx = ty * BattleshipGame.mapWidth + tx;
            int baseY = BattleshipGame.cellY[cellIdx] + BattleshipGame.scrollY + 4;
            int cellX = BattleshipGame.cellX[cellIdx] + BattleshipGame.scrollX + offset;
            int bombX = cellX - (BattleshipGame.atomBombW >> 1);
            int bombY;
            // bombY = flightTick - 880 starts above the screen, and the sprite frame follows the
            // height. With baseY 100, bombY -100 uses frame 0, 0 uses frame 4 and 50 uses frame 6.
            if ((bombY = (BattleshipGame.flightTick += 8) - 880) < baseY - (BattleshipGame.atomBombH >> 1)) {
                graphics.setClip(bombX, bombY, BattleshipGame.atomBombW, BattleshipGame.atomBombH);
                graphics.drawImage(BattleshipGame.atomBombImage, bombX - (bombY / (baseY >> 2) + 4) * BattleshipGame.atomBombW, bombY, 0);
                return;
            } else {
                // Blast frames for atomStage 0 to 8, one per frame, with the view shaking during
                // the first four.
                if (BattleshipGame.atomStage < 9) {
                    if (BattleshipGame.atomStage == 0) {
                        while (!AudioPlayer.playClip(3)) {}
                    }
                    if (BattleshipGame.atomStage < BattleshipGame.bobCount) {
                        BattleshipGame.scrollY += BattleshipGame.bobOffsets[BattleshipGame.atomStage];
                    }
                    graphics.setClip(cellX - (BattleshipGame.atomBlowW >> 1), baseY - BattleshipGame.atomBlowH, BattleshipGame.atomBlowW, BattleshipGame.atomBlowH);
                    graphics.drawImage(BattleshipGame.atomBlowImage, cellX - (BattleshipGame.atomBlowW >> 1) - BattleshipGame.atomStage++ * BattleshipGame.atomBlowW, baseY - BattleshipGame.atomBlowH, 0);
                    return;
                } else {
                    if (BattleshipGame.registerHit(tx, ty, playerSide)) {
                        BattleshipGame.lastShotHit = true;
                    }
                    // Only side neighbours the shooter has not shot are marked and resolved; the
                    // target itself is resolved with no check.
                    if (BattleshipGame.isCellShootable(tx + 1, ty, playerSide)) {
                        BattleshipGame.markCell(tx + 1, ty, playerSide);
                        if (BattleshipGame.registerHit(tx + 1, ty, playerSide)) {
                            BattleshipGame.lastShotHit = true;
                        }
                    }
                    if (BattleshipGame.isCellShootable(tx - 1, ty, playerSide)) {
                        BattleshipGame.markCell(tx - 1, ty, playerSide);
                        if (BattleshipGame.registerHit(tx - 1, ty, playerSide)) {
                            BattleshipGame.lastShotHit = true;
                        }
                    }
                    if (BattleshipGame.isCellShootable(tx, ty - 1, playerSide)) {
                        BattleshipGame.markCell(tx, ty - 1, playerSide);
                        if (BattleshipGame.registerHit(tx, ty - 1, playerSide)) {
                            BattleshipGame.lastShotHit = true;
                        }
                    }
                    if (BattleshipGame.isCellShootable(tx, ty + 1, playerSide)) {
                        BattleshipGame.markCell(tx, ty + 1, playerSide);
                        if (BattleshipGame.registerHit(tx, ty + 1, playerSide)) {
                            BattleshipGame.lastShotHit = true;
                        }
                    }
                    // Spends 2 hit credits, after any hits just scored were added.
                    if (playerSide) {
                        BattleshipGame.hitsMine -= 2;
                    } else {
                        BattleshipGame.hitsCpu -= 2;
                    }

                    // Any animTick above 16 makes fireAt run only its final step: mark the target,
                    // check for the end of the game and decide the turn.
                    BattleshipGame.animTick = 65535;
                    BattleshipGame.fireAt(tx, ty, playerSide, graphics);
                    BattleshipGame.flightTick = 0;
                    BattleshipGame.airActive = false;
                    BattleshipGame.atomActive = false;
                    BattleshipGame.comboCount = 0;
                    BattleshipGame.atomStage = 0;
                    return;
                }
            }
        }
    }
    
    /**
     * Builds activeMenuLines only when it is null, so callers null it to force a rebuild. It
     * copies the leading entries of menuLines, one fewer when skipFirstMenuItem is set. It then
     * puts the sound record matching GameView.soundOn at position 3.
     */
    private static void buildMenuLines() {
        if (BattleshipGame.activeMenuLines == null) {
            int skip = BattleshipGame.skipFirstMenuItem ? 1 : 0;
            int length = (BattleshipGame.activeMenuLines = new byte[BattleshipGame.menuLines.length - skip][]).length;
            while (--length >= 0) {
                BattleshipGame.activeMenuLines[length] = BattleshipGame.menuLines[length];
            }

            BattleshipGame.activeMenuLines[3] = BattleshipGame.soundLines[GameView.soundOn ? 1 : 0];
        }
    }

    /**
     * Decides a result when a game stops early. It counts each side's unsunk ships longer than one
     * cell, 15 per side after layoutFleet. If both sides still have more than (31 - 16) >> 1 = 7,
     * it returns false with no result. Otherwise pendingScreen becomes 13 when the computer has
     * fewer left and 12 otherwise, ties included, and it returns true.
     */
    private static boolean chooseEndScreen() {
        int cpuShipsLeft = 0;
        int slot = BattleshipGame.slotCount;
        while (--slot >= 0) {
            if (BattleshipGame.cpuFleet[slot] != null && (BattleshipGame.cpuFleet[slot][0] & 255) != 1 && (BattleshipGame.cpuFleet[slot][0] & 512) == 0) {
                ++cpuShipsLeft;
            }
        }
        int playerShipsLeft = 0;
        int slot2 = BattleshipGame.slotCount;
        while (--slot2 >= 0) {
            if (BattleshipGame.playerFleet[slot2] != null && (BattleshipGame.playerFleet[slot2][0] & 255) != 1 && (BattleshipGame.playerFleet[slot2][0] & 512) == 0) {
                ++playerShipsLeft;
            }
        }

        if (cpuShipsLeft > BattleshipGame.slotCount - 16 >> 1 && playerShipsLeft > BattleshipGame.slotCount - 16 >> 1) {
            return false;
        }

        if (cpuShipsLeft < playerShipsLeft) {
            BattleshipGame.pendingScreen = 13;
        } else {
            BattleshipGame.pendingScreen = 12;
        }
        return true;
    }
    
    /**
     * Sprite anchors per ship length (index = length - 1), subtracted from the first cell's screen
     * position. shipOffset* are used for horizontal ships and flippedOffset* for vertical ones.
     */
    private static int[] shipOffsetX = { 7, 13, 12, 11, 15 };
    private static int[] shipOffsetY = { 4, 14, 18, 21, 26 };
    private static int[] flippedOffsetX = { 11, 17, 18, 21, 27 };
    private static int[] flippedOffsetY = { 3, 15, 19, 20, 25 };
    
    /**
     * render switches on this value; 0 matches no case there.
     */
    static int screenState;

    /**
     * Set on the board, so the score and stars slide in; cleared by the menus and fleet setup, so
     * they slide out.
     */
    private static boolean flightActive;
    private static int scoreTextY;
    private static int scoreMine;
    /**
     * Lags behind scoreMine to give the counting effect in drawBackground.
     */
    private static int displayScore;
    private static int scoreCpu;
    /**
     * Consecutive hits by the current shooter; it multiplies the 25-point value of a hit.
     */
    private static int comboCount;
    /**
     * Player's hit credits: +1 per hit and spent by weapons (1, 2 or 3). The weapon list and the
     * star row both read it.
     */
    private static int hitsMine;
    /**
     * Computer's hit credits, compared with weaponPattern values before a weapon is used.
     */
    private static int hitsCpu;
    /**
     * Counts the computer's ordinary shots since the last forced shot or chase.
     */
    private static int missCount;
    private static boolean isHighScore;
    private static String[][] scoreRows;
    private static boolean exitConfirmed;
    /**
     * 2 shows the wait text, 1 resets the board and lays out both fleets on the next menu-list
     * draw, and 0 is idle.
     */
    private static int newGameStep;

    private static Image gameOverImage;
    private static int gameOverW;
    private static int gameOverHalfH;

    private static Image starImage;
    private static int starHalfW;
    private static int starH;
    
    /**
     * Size of both fleet arrays: 31 after layoutFleet.
     */
    private static int slotCount;
    /**
     * Number of player fleet slots drawn, counting up from slot 0.
     */
    private static int revealCount;
    /**
     * Screen position of each cell on the left board, indexed row * mapWidth + col; sprites and
     * the cursor are centred on it.
     */
    private static int[] cellX;
    private static int[] cellY;
    // bits 0-1: computer's shots (miss, hit), bits 4-7: its distance marks,
    // bits 8-9: player's shots (miss, hit), bits 12-15: the player's marks; -1 marks a cell outside the sea
    private static int[] cellState;
    private static int mapWidth;
    private static int mapHeight;

    // each ship: [0] = length | 0x100 vertical | 0x200 sunk | hit mask << 16, then x,y pairs
    private static int[][] playerFleet;
    static int[][] cpuFleet;
    
    /**
     * Cursor cell on the right board.
     */
    private static int centerX;
    private static int centerY;
    
    private static Image cursorImage;
    private static int cursorW;
    private static int cursorH;

    /**
     * Target of the animation in progress; render passes it back in each frame.
     */
    private static int lastX;
    private static int lastY;
    /**
     * Centre of the idle plane icon on each board, turned into its top-left corner by startGame.
     */
    private static int airX = 46;
    private static int airY = 42;
    private static Image airImage;
    private static int airW;
    private static int airH;
    private static Image airImage2;
    private static int airImage2W;
    private static int airImage2H;
    private static Image airStrikeImage;
    private static int airStrikeW;
    private static int airStrikeH;
    private static int atomX = 111;
    private static int atomY = 41;
    private static Image atomBombImage;
    private static int atomBombW;
    private static int atomBombH;
    private static Image atomBlowImage;
    private static int atomBlowW;
    private static int atomBlowH;

    private static int turnMode;
    /**
     * Computer chase state: 0 hunting, 1 one hit known, 2 two hits, 3 extending past the second
     * hit, 4 extending back from the first.
     */
    private static int turnPhase;
    /**
     * Mine penalty sequence, counting 0 to 2 (see fireAt).
     */
    private static int bonusTurnStep;
    private static boolean lastShotHit;
    /**
     * Non-zero while the computer has a distance-1 mark at trailX/trailY to follow.
     */
    private static int trailPending;
    private static int trailX;
    private static int trailY;
    private static int weaponIndex;
    private static int[] weaponPattern;

    private static Image catImage;
    private static int catW;
    private static int catH;
    private static Image catHandsImage;
    private static int catHandsW;
    private static int catHandsH;
    private static int catX;

    private static Image backgroundImage;
    private static Image backImage;
    private static int backH;
    private static int backW;
    private static int backOffsetY;
    private static Image playerGridImage;
    private static Graphics playerGridGfx;
    private static Image cpuGridImage;
    private static Graphics cpuGridGfx;
    private static int gridH;
    private static int gridW;

    private static Image fireImage;
    private static int fireFrameW;
    private static int fireFrameH;
    private static Image fireBlowImage;
    private static int fireBlowW;
    private static int fireBlowH;
    private static Image fireMissImage;
    private static int fireMissW;
    private static int fireMissH;
    /**
     * Shot animation clock: -1 while a weapon is in flight, 0 when idle, 1 to 17 inside fireAt.
     */
    private static int animTick;
    /**
     * Flight clock shared by strikeAir and dropAtomBomb; reset to 0 when either one ends.
     */
    private static int flightTick;
    private static int flightTickBase;
    private static boolean airActive;
    private static int fireX = 29;
    private static int fireY = 41;
    /**
     * Screen shake steps. They sum to zero, so scrollY returns to its value from before the shake.
     */
    private static byte[] bobOffsets = {3, -5, 3, -1};
    private static int bobCount = BattleshipGame.bobOffsets.length;

    private static Image markImage;
    private static int markW;
    private static int markH;

    /**
     * Direction of the grid reveal in drawBackground.
     */
    private static boolean scrolling;
    private static int scrollPos;
    private static int scrollStep;

    private static Image[] shipImages;
    private static int[] shipHalfW;
    private static int[] shipHalfH;
    /**
     * Horizontal view offset, taken from backScroll. scrollY is the vertical offset used by slides
     * and shakes.
     */
    private static int scrollX;
    private static int scrollY;
    private static short[] backScroll;
    private static int backScrollMax;
    private static int backScrollPos;

    private static Image menuSubImage;
    private static int menuSubW;
    private static short[] menuScrollYs;
    /**
     * Slide step of the fleet-setup and online waiting panels, 0 to menuScrollMax.
     */
    private static int menuScrollPos;
    private static int menuScrollMax;
    
    private static Image menuImage;
    private static int menuImageW;
    private static byte[][] subMenuLines;
    private static short[] menuYs;
    private static int menuSlideTick;
    private static int menuSlideMax;
    private static int subMenuCursor;
    private static int subMenuMax;
    /**
     * Highlighted index into activeMenuLines.
     */
    private static int menuIndex;
    private static byte[][] menuLines;
    private static byte[][] activeMenuLines;
    private static byte[][] soundLines;
    private static byte[][] helpLines;
    /**
     * Top help line, 0 to helpLines.length-9; kept between visits.
     */
    private static int helpScroll = 0;
    private static byte[][] aboutLines;
    private static byte[][] exitLines;
    private static byte[][] exitYesNoLines;
    private static byte[][] scoreLines;
    private static byte[][] pressLines;

    private static StringBuffer nameBuffer;
    /**
     * Character saved at the edit position while it blinks; 32 means it has not been captured yet.
     */
    private static char nameCurChar;
    private static int nameCharIndex;

    private static Image aboutImage;
    private static int aboutW;

    private static int firstHitX;
    private static int firstHitY;
    private static int secondHitX;
    private static int secondHitY;
    private static int hitDirection;
    private static boolean choosingWeapon;

    private static Image fireSelectImage;
    private static int fireSelectW;
    private static int fireSelectH;
    private static int fireSelectIdx;
    private static byte[][] fireSelectLines;

    /**
     * Follow-up salvo shots still to fire. While non-zero, fireAt holds back its turn decision.
     */
    private static int salvoLeft;

    private static byte[] pleaseWaitText;
    /**
     * Set after a game ends and on start; it drives buildMenuLines and render's selection value.
     */
    private static boolean skipFirstMenuItem;
    /**
     * Set to 1 or 2 by registerHit when a fleet is gone and to 12 or 13 by chooseEndScreen,
     * otherwise 0. Screen 13 also uses it as an entry flag.
     */
    private static int pendingScreen;

    private static Image tipsImage;
    private static int tipsImageW;
    private static int tipsImageH;

    /**
     * Message shown on the board: 0 none, 1 tipsMineLines, 2 tipsDoubleLines, 3 leftLines.
     */
    static int messageKind;
    private static int messageTimer;
    private static byte[][] tipsMineLines;
    private static byte[][] tipsDoubleLines;

    private static int frameCounter;
    /**
     * Frames a key has been held on the board, used for cursor repeat.
     */
    private static int menuHoldTicks;
    private static Random rng;

    /**
     * Frames left before the join screen gives up and slides out through screen 2.
     */
    private static long waitFrames;
    private static boolean atomActive;
    /**
     * Blast frame of the atom bomb, 0 to 9.
     */
    private static int atomStage;
}
