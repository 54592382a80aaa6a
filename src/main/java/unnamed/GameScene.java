/*
 * Runs one shooting game screen across eight stages, plus its title card, menus, between-stage
 * cards and score entry. Six target positions in two rows of three hold goons, which shoot back,
 * and hostages, which cost a life when shot. Each call to paint draws the screen chosen by
 * MainDisplay.state and then calls runGameLoop, which advances the game one tick and sleeps, so
 * game speed is tied to painting. keyPressed and handleGameKey turn keys into shots, menu moves
 * and state changes, setting flags that the next paint and tick read. Per-stage state lives in
 * fields such as stage, timer, lives, armor, slotAmmo, units and the frame busy tables; resetLevel
 * or the stage advance in runGameLoop restores it, filling positions with initLanePositions before
 * units are placed. Images load lazily in loadImages on every frame and are released before stage
 * changes and screen switches.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import main.GameMIDlet;

public final class GameScene
extends GameCanvas {
    private Resources resources;
    /**
     * Shared menu model. onShown(false) creates it and onHidden(false) drops it. paint and
     * keyPressed read it in state 2, so it must exist whenever that state is shown.
     */
    private static MenuState menuState;
    private MainDisplay display;
    /**
     * Current menu page handed to menuState: 0 is the main list, 2 the scrolling help text and 3
     * the confirmation box. openMenu maps -1 back to 0 with a reset.
     */
    private static int menuIndex;
    /**
     * Written by paint each time it draws a list page: the index of the item selected on that
     * page.
     */
    public static int nextState;
    private boolean finished;
    private Dialog dialog;
    private short screenWidth;
    private short screenHeight;
    /**
     * Set to 1 after the one-time image load in the bottom-row shake branch of runGameLoop, so
     * that load happens at most once per scene.
     */
    private byte stripLoaded = 0;
    /**
     * Current stage, 1 to 8. It picks backgrounds, sprite style, usable weapon slots, goon
     * toughness, wave length and the stage clock limits. runGameLoop clamps it at 8 when
     * advancing.
     */
    private byte stage;
    /**
     * Copied from Soldier.count. initLanePositions supplies six positions, so every loop over
     * units relies on this being at most six.
     */
    private byte unitCount;
    /**
     * Allows spawning while true. runGameLoop clears it 20 ticks before a stage ends, so no new
     * unit appears in the closing stretch.
     */
    private boolean levelActive;
    /**
     * Incremented by spawnUnit, decremented when a unit finishes dying or when it expires.
     */
    private byte liveUnits;
    /**
     * One unit per position, indexed 3 * row + column: units 0-2 form the top row and 3-5 the
     * bottom row, matching laneX and laneY.
     */
    private Soldier[] units;
    /**
     * Only its selected flag is used here: true while the centre gun is aimed. Keys 18 and 21 and
     * resetLevel set it; the left and right fire keys clear it.
     */
    private Soldier cursor;
    /**
     * Set when lives run out or when stage 8's clock ends. It blocks firing, spawning and unit
     * updates.
     */
    private boolean gameOver;
    /**
     * Treated like stageCleared at the top of runGameLoop; it is set once the stage number is past
     * 8.
     */
    private boolean stopped;
    /**
     * Requests the full-screen tile flash for a single frame; paintFrame clears it after drawing.
     */
    private boolean needsRedraw;
    /**
     * Ticks spawnUnit waits between spawns, measured by tickCounter: 9 from resetLevel and on
     * stages 3-4, 8 on stages 5-6 and 12 on stages 7-8.
     */
    private short waveLength;
    /**
     * Ticks since the last spawn. runGameLoop adds one on every tick, shake ticks included, and
     * spawnUnit sets it back to 0.
     */
    private short tickCounter;
    private int spawnTimer;
    private Image[] overlayImages;
    private Image tileImage;
    private Image laneImage;
    private Image labelImage;
    private Image bannerImage;
    private Image barImage;
    private Image arrowImage;
    private Image pointerImage;
    /**
     * Alternates between even and odd on successive frames so drawScene draws the bonus pointer
     * every other frame. The armor and health icons share it.
     */
    private int blinkCounter;
    private Image centreImage;
    private Image leftImage;
    private Image rightImage;
    private Image leftFlashImage;
    private Image rightFlashImage;
    private Image centreFlashImage;
    private Image bannerScreen;
    /**
     * The aim flags together with cursor.selected: each fire key sets one of the three and clears
     * the other two, and drawHintOverlay draws the matching gun.
     */
    private boolean aimingLeft = false;
    private boolean aimingRight = false;
    /**
     * Set by spawnUnit. While it is set, runGameLoop counts spawnCooldown down from 5 to 0.
     */
    private boolean waitingSpawn;
    private byte spawnCooldown;
    /**
     * Set by fireLane when a shot reaches an active unit; runGameLoop clears it on the next tick.
     */
    private boolean hitFlag;
    /**
     * Set true by the constructor and not cleared anywhere in this class. runGameLoop and the play
     * keys check it.
     */
    private boolean playing;
    /**
     * Set when the stage clock runs out or by key 10. runGameLoop then pauses, runs the
     * between-stage card and advances the stage, and firing is blocked while it is set.
     */
    private boolean stageCleared;
    /**
     * Index of the most recently spawned unit. drawScene draws bonus icons and the about-to-fire
     * marker only for this unit, so it must always name a valid unit.
     */
    private int spawnLane;
    /**
     * Column (0-2) and row (0-1) of the last spawn; spawnLane = 3 * laneB + laneA.
     */
    private short laneA;
    private short laneB;
    /**
     * Counts ticks on stage 1 only. Once it passes 50, the next spawn comes out not alive and the
     * count restarts.
     */
    private short bonusTick;
    private short goonsShot;
    private short hostagesShot;
    /**
     * Set when a shot kills a unit or takes a bonus. paintFrame then draws the marker at lastX,
     * lastY once and clears it.
     */
    private boolean redrawLane;
    private boolean unitFlagA;
    /**
     * True from a shot until the key is released or the kill marker is drawn. From stage 3,
     * drawHintOverlay draws the muzzle flash images while it is set.
     */
    private boolean firing = false;
    /**
     * Milliseconds slept on a normal tick. resetLevel sets 200 and each stage advance subtracts
     * 15, so stages 1 to 8 run at 200, 185 and so on down to 95.
     */
    private short tickDelay;
    /**
     * Top-left of the position last fired at, copied from laneX and laneY; paintFrame draws the
     * kill marker there.
     */
    private int lastX;
    private int lastY;
    /**
     * Set by every shot and consumed by paintFrame on the next frame.
     */
    private boolean needsLaneRedraw;
    /**
     * Reload prompt. While flashing is set, paintFrame alternates red and yellow text by the
     * parity of flashFrame, adding one to it on each frame.
     */
    private boolean flashing;
    private short flashFrame;
    private short maxSlots;
    /**
     * Ammo added per fill, by slot. Slot 0 refills to 6; an ammo bonus adds 5 to slot 1 or 1 to
     * slot 2.
     */
    private byte[] ammoPerSlot = {6, 5, 1};
    /**
     * Shots left in each slot. Slot 0 starts at 6 and is refilled by key 24 and at each new stage.
     * Slots 1 and 2 grow only through ammo bonuses and are not reset by resetLevel.
     */
    private short[] slotAmmo;
    /**
     * Highest slot the player may fire on this stage, 0 to 2. A shot with a higher or empty slot
     * does not fire and falls back to slot 0.
     */
    private byte maxSlotIndex;
    private int selectedSlot;
    private Image upImage;
    private Image downImage;
    private Image headImage;
    private Image lanePlateA;
    private Image lanePlateB;
    private Image aimImage;
    private Image altImage;
    private Image bannerA;
    private Image bannerB;
    private Image bannerBCopy;
    /**
     * Set when the run ends with a score and lives left. On its first frame in state 20, paint
     * frees the images and then clears the flag.
     */
    private boolean fadeOut;
    /**
     * Between-stage card: while set, paintFrame shows drawTitleCard's text instead of the game.
     * cutsceneFrame counts passes through the stage-end branch, and the stage advances once it
     * exceeds maxCutsceneFrames.
     */
    private boolean cutscene;
    private int cutsceneFrame;
    private static int maxCutsceneFrames = 1;
    private Image goonStrip;
    private Image hostageStrip;
    /**
     * Caps for lives (5) and armor (4). The status bars scale their fill by these, and
     * applyPowerUps clamps to them.
     */
    private byte maxLives;
    private byte lives;
    private byte armor;
    private byte maxArmor;
    /**
     * Busy flags for hostage frames 0-2, so two active hostages never share a frame. spawnUnit
     * sets an entry; kills and expiry clear it.
     */
    private byte[] laneBusy;
    /**
     * Busy flags for goon frames. spawnUnit uses frames 0-2, or 0-3 on stages 7-8; the frame also
     * fixes the goon's health.
     */
    private byte[] slotBusy;
    private boolean redrawRequired;
    /**
     * Points for a goon kill: bonusSmall if it dies before its age reaches fireDelay, otherwise
     * bonusLarge.
     */
    private short bonusSmall;
    private short bonusLarge;
    /**
     * Static, so other code can read the final score. resetLevel sets it to 0, but stage advances
     * keep it. Shooting a hostage subtracts 500 only when at least 500 remain.
     */
    public static int score;
    /**
     * Each bonus kind has three fields. Pending means the next spawn should carry it, active means
     * a carrier is on the field, and the count scales the goonsShot threshold that makes it
     * pending.
     */
    private boolean pendingUpgradeA;
    private boolean upgradeAActive;
    private short upgradeACount;
    private boolean pendingUpgradeB;
    private boolean upgradeBActive;
    private short upgradeBCount;
    private boolean pendingUpgradeC;
    private boolean upgradeCActive;
    private short upgradeCCount;
    /**
     * Slot the ammo bonus refills, chosen by spawnUnit when it creates the carrier.
     */
    private short powerSlot;
    private boolean gameOverShown;
    /**
     * Game-over step, 0 to 2, advanced one second apart by runGameLoop. paintFrame shows the
     * result text once it is past 1.
     */
    private short phase;
    /**
     * Set when stage 8's clock ends. paintFrame and key 21 treat it like a game over.
     */
    private boolean gameComplete;
    /**
     * Stage 4 heavy-weapon sequence. shakeActive runs three 250 ms ticks. shakeFlag then counts
     * shakeCount up to 4 and clears a whole row at 3. shakeKind is the lane index, 0-5, of the key
     * that started it.
     */
    private boolean shakeActive;
    private short shakeStep;
    private boolean shakeFlag;
    private byte shakeCount;
    private byte shakeKind;
    private Random random;
    /**
     * Top-left pixel of each unit position, filled by initLanePositions.
     */
    private int[] laneX;
    private int[] laneY;
    /**
     * Stage clock in ticks, back to 0 at each stage start. It governs the intro text (below 15),
     * play keys (above 15), spawning (above 25) and the stage end.
     */
    private short timer;
    private int bonusTotal;
    /**
     * Loading bar fill, 0 to 100.
     */
    private int percentFull;
    /**
     * Selects the starting stage in the constructor and resetLevel (1 gives stage 1, 2 gives 3, 3
     * gives 5, 4 gives 7) and the overlay paint preloads. resetLevel sets it back to 1 and key 10
     * increments it.
     */
    private int difficulty;

    /**
     * Starts the scene in state 5, the title card, at stage 1. laneX and laneY are still all zero
     * when the units are created here, and resetLevel at the end fills them and places every unit.
     */
    public GameScene() {
        this.slotAmmo = new short[]{6, 0, 0};
        this.fadeOut = false;
        this.laneBusy = new byte[3];
        this.slotBusy = new byte[8];
        this.random = new Random();
        this.laneX = new int[Soldier.count];
        this.laneY = new int[Soldier.count];
        this.bonusTotal = 0;
        this.difficulty = 1;
        // Drawing goes through the display held in GameCanvas.current, so that object has to be a
        // MainDisplay for this cast.
        this.display = (MainDisplay)GameCanvas.current;
        // enabled is set true just above, so the difficulty switch below always runs in this
        // constructor.
        MainDisplay.enabled = true;
        MainDisplay.state = 5;
        this.resources = Resources.instance;
        this.dialog = new Dialog(this.display);
        GameScene.resetCounters();
        new GameThread(this);
        this.unitCount = Soldier.count;
        this.playing = true;
        // Replaced by 200 when resetLevel runs at the end of the constructor.
        this.tickDelay = 500;
        this.maxLives = 5;
        this.maxArmor = 4;
        this.upgradeACount = 1;
        this.upgradeBCount = 1;
        this.upgradeCCount = 1;
        this.maxSlots = 3;
        if (MainDisplay.enabled) {
            switch (this.difficulty) {
                case 1: {
                    this.stage = 1;
                    break;
                }
                case 2: {
                    this.stage = 3;
                    break;
                }
                case 3: {
                    this.stage = 5;
                    break;
                }
                case 4: {
                    this.stage = 7;
                    break;
                }
                default: {
                    break;
                }
            }
        } else {
            this.stage = 1;
        }
        this.timer = 0;
        this.cursor = new Soldier(this);
        this.screenWidth = MainDisplay.width;
        this.screenHeight = MainDisplay.height;
        this.overlayImages = new Image[2];
        this.units = new Soldier[this.unitCount];
        // Every unit gets (0, 0) here; resetLevel repeats this placement after initLanePositions
        // has filled the arrays.
        for (byte i = 0; i < this.unitCount; i++) {
            this.units[i] = new Soldier(i);
            this.units[i].posX = this.laneX[i];
            this.units[i].posY = this.laneY[i];
        }
        this.resetLevel();
    }

    /**
     * Zeroes both shared timestamps. Called on construction and before a restart from state 15.
     */
    public static void resetCounters() {
        MainDisplay.startTime = 0L;
        MainDisplay.lastTime = 0L;
    }

    /**
     * Zeroes lastTime only, keeping startTime; used when leaving from state 17.
     */
    private static void resetTimer() {
        MainDisplay.lastTime = 0L;
    }

    private static void routeInput(int key, int state) {
        switch (state) {
            case 2: {
                break;
            }
            case 4: {
                switch (key) {
                    case 1: {
                        return;
                    }
                    case 3: {
                        return;
                    }
                    default: {
                        return;
                    }
                }
            }
            default: {
                break;
            }
        }
    }

    /**
     * Loads each gameplay image only while its field is null. Calling it on every paint therefore
     * costs only null checks once everything is loaded, and it restores whatever freeImages
     * released. If one load throws, the exception is printed and the images after it stay null
     * until the next call.
     */
    private void loadImages() {
        try {
            if (this.goonStrip == null) {
                this.goonStrip = ImageLoader.loadImage(12288);
            }
            if (this.hostageStrip == null) {
                this.hostageStrip = ImageLoader.loadImage(14337);
            }
            if (this.laneImage == null) {
                this.laneImage = ImageLoader.loadImage(13315);
            }
            if (this.tileImage == null) {
                this.tileImage = ImageLoader.loadImage(10242);
            }
            if (this.upImage == null) {
                this.upImage = ImageLoader.loadImage(20482);
            }
            if (this.downImage == null) {
                this.downImage = ImageLoader.loadImage(16384);
            }
            if (this.headImage == null) {
                this.headImage = ImageLoader.loadImage(12289);
            }
            if (this.lanePlateA == null) {
                this.lanePlateA = ImageLoader.loadImage(12291);
            }
            if (this.lanePlateB == null) {
                this.lanePlateB = ImageLoader.loadImage(12290);
            }
            if (this.aimImage == null) {
                this.aimImage = ImageLoader.loadImage(14336);
            }
            if (this.altImage == null) {
                this.altImage = ImageLoader.loadImage(11264);
            }
            if (this.bannerImage == null) {
                this.bannerImage = ImageLoader.loadImage(13313);
            }
            if (this.arrowImage == null) {
                this.arrowImage = ImageLoader.loadImage(13312);
            }
            if (this.pointerImage == null) {
                this.pointerImage = ImageLoader.loadImage(14338);
            }
            if (this.labelImage == null) {
                this.labelImage = ImageLoader.loadImage(13316);
            }
            if (this.barImage == null) {
                this.barImage = ImageLoader.loadImage(11264);
            }
            if (this.centreImage == null) {
                this.centreImage = ImageLoader.loadImage(21504);
            }
            if (this.leftImage == null) {
                this.leftImage = ImageLoader.loadImage(21505);
            }
            if (this.leftFlashImage == null) {
                this.leftFlashImage = ImageLoader.loadImage(21506);
            }
            if (this.centreFlashImage == null) {
                this.centreFlashImage = ImageLoader.loadImage(21507);
            }
            if (this.bannerA == null) {
                this.bannerA = ImageLoader.loadImage(14341);
            }
            // freeImages never clears bannerA or bannerB, so these two load once per scene.
            if (this.bannerB != null) return;
            this.bannerB = ImageLoader.loadImage(14342);
            return;
        }
        catch (Exception e) {
            System.out.println(e);
            return;
        }
    }

    /**
     * Drops the gameplay image references so they can be garbage-collected; the next loadImages
     * call reloads them. bannerA, bannerB, bannerScreen and the mirrored copies from
     * drawHintOverlay are kept, and the two overlays have their own release methods.
     */
    private void freeImages() {
        try {
            if (this.goonStrip != null) {
                this.goonStrip = null;
            }
            if (this.hostageStrip != null) {
                this.hostageStrip = null;
            }
            if (this.laneImage != null) {
                this.laneImage = null;
            }
            if (this.tileImage != null) {
                this.tileImage = null;
            }
            if (this.upImage != null) {
                this.upImage = null;
            }
            if (this.downImage != null) {
                this.downImage = null;
            }
            if (this.headImage != null) {
                this.headImage = null;
            }
            if (this.lanePlateB != null) {
                this.lanePlateB = null;
            }
            if (this.lanePlateA != null) {
                this.lanePlateA = null;
            }
            if (this.aimImage != null) {
                this.aimImage = null;
            }
            if (this.altImage != null) {
                this.altImage = null;
            }
            if (this.bannerImage != null) {
                this.bannerImage = null;
            }
            if (this.arrowImage != null) {
                this.arrowImage = null;
            }
            if (this.pointerImage != null) {
                this.pointerImage = null;
            }
            if (this.labelImage != null) {
                this.labelImage = null;
            }
            if (this.barImage != null) {
                this.barImage = null;
            }
            if (this.centreImage != null) {
                this.centreImage = null;
            }
            if (this.leftImage != null) {
                this.leftImage = null;
            }
            if (this.leftFlashImage != null) {
                this.leftFlashImage = null;
            }
            if (this.centreFlashImage == null) return;
            this.centreFlashImage = null;
            return;
        }
        catch (Exception e) {
            System.out.println(e);
            return;
        }
    }

    /**
     * Loads overlay 0 only while its slot is empty, so repeated calls are cheap.
     * reloadPauseBackground behaves the same, and drawHintOverlay calls this because it reads the
     * overlay's height.
     */
    private void loadPauseBackground() {
        try {
            if (this.overlayImages[0] != null) {
                return;
            }
            this.overlayImages[0] = ImageLoader.loadImage(14339);
            return;
        }
        catch (Exception e) {
            System.out.println(e);
            return;
        }
    }

    /**
     * Clears overlay 0; releasePauseBackground does the same. The next load or reload call brings
     * the image back.
     */
    private void freePauseBackground() {
        try {
            this.overlayImages[0] = null;
            return;
        }
        catch (Exception e) {
            System.out.println(e);
            return;
        }
    }

    private void reloadPauseBackground() {
        try {
            if (this.overlayImages[0] != null) {
                return;
            }
            this.overlayImages[0] = ImageLoader.loadImage(14339);
            return;
        }
        catch (Exception e) {
            System.out.println(e);
            return;
        }
    }

    private void releasePauseBackground() {
        try {
            this.overlayImages[0] = null;
            return;
        }
        catch (Exception e) {
            System.out.println(e);
            return;
        }
    }

    /**
     * Loads overlay 1, the background of stages 5-8, only while its slot is empty;
     * reloadOverlayTwo behaves the same.
     */
    private void loadOverlayTwo() {
        try {
            if (this.overlayImages[1] != null) {
                return;
            }
            this.overlayImages[1] = ImageLoader.loadImage(14340);
            return;
        }
        catch (Exception e) {
            System.out.println(e);
            return;
        }
    }

    /**
     * Clears overlay 1; releaseOverlayTwo does the same.
     */
    private void freeOverlayTwo() {
        try {
            this.overlayImages[1] = null;
            return;
        }
        catch (Exception e) {
            System.out.println(e);
            return;
        }
    }

    private void reloadOverlayTwo() {
        try {
            if (this.overlayImages[1] != null) {
                return;
            }
            this.overlayImages[1] = ImageLoader.loadImage(14340);
            return;
        }
        catch (Exception e) {
            System.out.println(e);
            return;
        }
    }

    private void releaseOverlayTwo() {
        try {
            this.overlayImages[1] = null;
            return;
        }
        catch (Exception e) {
            System.out.println(e);
            return;
        }
    }

    /**
     * Fills laneX and laneY for stages below 10, with columns at x 16, 55 and 94 and rows at y 9
     * and 57. Unit i gets column i % 3 and row i / 3, so unit 4 lands at (55, 57). The method also
     * loads overlay 0.
     */
    private void initLanePositions(byte level) {
        this.loadPauseBackground();
        if (level < 10) {
            int[] xs = new int[]{16, 55, 94, 16, 55, 94};
            int[] ys = new int[]{9, 9, 9, 57, 57, 57};
            // xs and ys hold six entries, so unitCount above six would run past them.
            for (byte i = 0; i < this.unitCount; i++) {
                this.laneX[i] = xs[i];
                this.laneY[i] = ys[i];
            }
            return;
        }
    }

    /**
     * Returns a value from 0 to bound - 1. The unsigned shift clears the sign bit, so the
     * remainder is never negative: nextInt() = -1 becomes 2147483647, and 2147483647 % 3 = 1.
     * bound must be between 1 and 128 for the result to fit the byte.
     */
    private byte randomBelow(int bound) {
        return (byte)((this.random.nextInt() >>> 1) % bound);
    }

    /**
     * Restores a fresh game: stage 1, full lives and armor, score 0, tickDelay 200, all frame
     * flags free and slot 0 full. Overlays are dropped first, and initLanePositions reloads
     * overlay 0 before the units are placed.
     */
    private void resetLevel() {
        this.releasePauseBackground();
        this.freeOverlayTwo();
        this.releaseOverlayTwo();
        this.difficulty = 1;
        this.cursor.selected = true;
        this.aimingLeft = false;
        this.aimingRight = false;
        this.cutscene = false;
        this.cutsceneFrame = 0;
        this.lives = this.maxLives;
        this.phase = 0;
        // With difficulty forced to 1 just above, both paths end at stage 1.
        if (MainDisplay.enabled) {
            switch (this.difficulty) {
                case 1: {
                    this.stage = 1;
                    break;
                }
                case 2: {
                    this.stage = 3;
                    break;
                }
                case 3: {
                    this.stage = 5;
                    break;
                }
                case 4: {
                    this.stage = 7;
                    break;
                }
                default: {
                    break;
                }
            }
        } else {
            this.stage = 1;
        }
        this.gameOverShown = false;
        this.redrawRequired = true;
        this.gameComplete = false;
        this.tickDelay = 200;
        this.timer = 0;
        // Positions must be in place before the loop below copies them into the units.
        this.initLanePositions(this.stage);
        for (byte i = 0; i < this.unitCount; i++) {
            this.units[i].reset();
            this.units[i].posX = this.laneX[i];
            this.units[i].posY = this.laneY[i];
        }
        for (byte i = 0; i < this.laneBusy.length; i++) {
            this.laneBusy[i] = 0;
        }
        for (byte i = 0; i < this.slotBusy.length; i++) {
            this.slotBusy[i] = 0;
        }
        this.slotAmmo[0] = this.ammoPerSlot[0];
        this.selectedSlot = 0;
        // drawScene reads units[spawnLane] on every frame, so it needs a valid index even before
        // the first spawn.
        this.spawnLane = this.randomBelow(3);
        this.laneA = 0;
        this.laneB = 0;
        // The highest usable weapon slot grows with the stage: stages 1-2 allow slot 0 only, 3 and
        // 5-6 allow up to slot 1, and 4 and 7-8 up to slot 2 (on stage 4 the heavy weapon).
        switch (this.stage) {
            case 1: 
            case 2: {
                this.maxSlotIndex = 0;
                break;
            }
            case 3: 
            case 5: 
            case 6: {
                this.maxSlotIndex = 1;
                break;
            }
            case 4: 
            case 7: 
            case 8: {
                this.maxSlotIndex = 2;
                break;
            }
            default: {
                break;
            }
        }
        this.goonsShot = 0;
        this.hostagesShot = 0;
        score = 0;
        this.waitingSpawn = false;
        this.tickCounter = 0;
        // tickCounter counts from this reset, so the first spawn comes on the first tick after the
        // clock passes 25. Later spawns follow at least waveLength ticks apart.
        this.waveLength = 9;
        this.levelActive = true;
        this.gameOver = false;
        this.stageCleared = false;
        this.stopped = false;
        this.selectedSlot = 0;
        this.armor = this.maxArmor;
        this.upgradeAActive = false;
        this.upgradeBActive = false;
        this.upgradeCActive = false;
        this.bonusSmall = 1000;
        this.bonusLarge = 500;
        this.flashing = false;
        this.flashFrame = 0;
        this.goonsShot = 0;
        this.needsRedraw = false;
        this.shakeActive = false;
        this.shakeFlag = false;
        this.upgradeCCount = 1;
        this.upgradeACount = 1;
        this.upgradeBCount = 1;
        this.pendingUpgradeA = false;
        this.pendingUpgradeB = false;
        this.pendingUpgradeC = false;
    }

    /**
     * Draws the stage background, the gun overlay, every live active unit and the markers for the
     * latest spawn. On stages 1-2 a unit is a plate image centred over the lane image's width.
     * From stage 3 it is one frame cut from a sprite strip with a clip rectangle.
     */
    private void drawScene(int level, Graphics graphics) {
        // Stages 1-2 draw overlay 0 only if it is loaded. The other stage pairs load their overlay
        // on demand before drawing it.
        switch (level) {
            case 1: 
            case 2: {
                if (this.overlayImages[0] != null) {
                    Painter.drawImage(graphics, this.overlayImages[0], 0, 0, 20);
                }
                break;
            }
            case 3: 
            case 4: {
                this.reloadPauseBackground();
                Painter.drawImage(graphics, this.overlayImages[0], 0, 0, 20);
                break;
            }
            case 5: 
            case 6: {
                this.loadOverlayTwo();
                Painter.drawImage(graphics, this.overlayImages[1], 0, 0, 20);
                break;
            }
            case 7: 
            case 8: {
                this.reloadOverlayTwo();
                Painter.drawImage(graphics, this.overlayImages[1], 0, 0, 20);
                break;
            }
            default: {
                break;
            }
        }
        this.drawHintOverlay(graphics, level);
        for (byte i = 0; i < this.unitCount; i++) {
            Soldier soldier = this.units[i];
            // Inactive units are skipped, and an active unit that is not alive is not drawn; it
            // keeps its position until it expires.
            if (soldier.active) {
                if (soldier.alive) {
                    if (soldier.kind == 1) {
                        // Strip example: with goonFrame 2 the strip is shifted left by 2 ×
                        // goonWidth + goonOffset, and the clip goonWidth pixels wide at posX
                        // exposes only the third frame.
                        if (i <= Soldier.count / 2 - 1) {
                            if (level < 3) {
                                Painter.drawImage(graphics, this.lanePlateB, soldier.posX + (this.laneImage.getWidth() >> 1) - (this.lanePlateB.getWidth() >> 1), soldier.posY, 20);
                            } else {
                                graphics.setClip(soldier.posX, soldier.posY, Soldier.goonWidth, Soldier.frameHeight);
                                Painter.drawImage(graphics, this.goonStrip, soldier.posX - Soldier.goonWidth * soldier.goonFrame - Soldier.goonOffset, soldier.posY, 20);
                            }
                        } else if (i == Soldier.count / 2 - 1) {
                            if (level < 3) {
                                Painter.drawImage(graphics, this.lanePlateB, soldier.posX + (this.laneImage.getWidth() >> 1) - (this.lanePlateB.getWidth() >> 1), soldier.posY, 20);
                            } else {
                                graphics.setClip(soldier.posX, soldier.posY, Soldier.goonWidth, Soldier.frameHeight);
                                Painter.drawImage(graphics, this.goonStrip, soldier.posX - Soldier.goonWidth * soldier.goonFrame - Soldier.goonOffset - Soldier.goonWidth, soldier.posY, 20);
                            }
                        } else if (level < 3) {
                            Painter.drawImage(graphics, this.lanePlateB, soldier.posX + (this.laneImage.getWidth() >> 1) - (this.lanePlateB.getWidth() >> 1), soldier.posY, 20);
                        } else {
                            graphics.setClip(soldier.posX, soldier.posY, Soldier.goonWidth, Soldier.frameHeight);
                            Painter.drawImage(graphics, this.goonStrip, soldier.posX - Soldier.goonWidth * soldier.goonFrame - Soldier.goonOffset, soldier.posY, 20);
                        }
                    }
                    // Restores the full-screen clip so the next drawing is not cut to this unit's
                    // frame.
                    graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                }
                // Hostages follow the same pattern as goons, with lanePlateA on stages 1-2 and
                // hostageStrip cut by hostageFrame from stage 3.
                if (soldier.alive && soldier.kind == 0) {
                    if (i <= Soldier.count / 2 - 1) {
                        if (level < 3) {
                            Painter.drawImage(graphics, this.lanePlateA, soldier.posX + (this.laneImage.getWidth() >> 1) - (this.lanePlateA.getWidth() >> 1), soldier.posY, 20);
                        } else {
                            graphics.setClip(soldier.posX, soldier.posY, Soldier.hostageWidth, Soldier.frameHeight);
                            Painter.drawImage(graphics, this.hostageStrip, soldier.posX - Soldier.hostageWidth * soldier.hostageFrame - Soldier.hostageOffset, soldier.posY, 20);
                        }
                    } else if (i == Soldier.count / 2 - 1) {
                        if (level < 3) {
                            Painter.drawImage(graphics, this.lanePlateA, soldier.posX + (this.laneImage.getWidth() >> 1) - (this.lanePlateA.getWidth() >> 1), soldier.posY, 20);
                        } else {
                            graphics.setClip(soldier.posX, soldier.posY, Soldier.hostageWidth, Soldier.frameHeight);
                            Painter.drawImage(graphics, this.hostageStrip, soldier.posX - Soldier.hostageWidth * soldier.hostageFrame - Soldier.hostageOffset - Soldier.hostageWidth, soldier.posY, 20);
                        }
                    } else if (level < 3) {
                        Painter.drawImage(graphics, this.lanePlateA, soldier.posX + (this.laneImage.getWidth() >> 1) - (this.lanePlateA.getWidth() >> 1), soldier.posY, 20);
                    } else {
                        graphics.setClip(soldier.posX, soldier.posY, Soldier.hostageWidth, Soldier.frameHeight);
                        Painter.drawImage(graphics, this.hostageStrip, soldier.posX - Soldier.hostageWidth * soldier.hostageFrame - Soldier.hostageOffset, soldier.posY, 20);
                    }
                    graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                }
                // A pending kill-marker frame cancels the muzzle flash.
                if (this.needsLaneRedraw) {
                    this.firing = false;
                }
            }
        }
        // Bonus icons appear only while the carrier is the latest spawn. On an even blinkCounter
        // the pointer is drawn and the count becomes odd; on an odd count it drops back, so the
        // pointer shows every other frame. The value 3 is HCENTER | VCENTER in Graphics terms.
        if (this.units[this.spawnLane].armorBonus && this.upgradeAActive) {
            if (this.blinkCounter % 2 == 0) {
                Painter.drawImage(graphics, this.pointerImage, this.units[this.spawnLane].posX + 18, this.units[this.spawnLane].posY + 12, 3);
                ++this.blinkCounter;
            } else if (this.blinkCounter % 2 != 0) {
                --this.blinkCounter;
            }
            Painter.drawImage(graphics, this.upImage, this.units[this.spawnLane].posX + 17, this.units[this.spawnLane].posY + 12, 3);
        }
        // The health bonus blinks the same way, with the arrow image 6 pixels higher than the
        // armor icon.
        if (this.units[this.spawnLane].healthBonus && this.upgradeBActive) {
            if (this.blinkCounter % 2 == 0) {
                Painter.drawImage(graphics, this.pointerImage, this.units[this.spawnLane].posX + 18, this.units[this.spawnLane].posY + 6, 3);
                ++this.blinkCounter;
            } else if (this.blinkCounter % 2 != 0) {
                --this.blinkCounter;
            }
            Painter.drawImage(graphics, this.arrowImage, this.units[this.spawnLane].posX + 17, this.units[this.spawnLane].posY + 6, 3);
        }
        // Warns that the latest spawn is about to fire: it must be a live goon that has not fired,
        // with aimTime at least fireDelay - 1. Each branch draws the same marker and returns, so
        // it is drawn once.
        if (this.units[this.spawnLane].aiming && this.units[this.spawnLane].aimTime >= this.units[this.spawnLane].fireDelay - 1 && this.units[this.spawnLane].kind == 1 && this.units[this.spawnLane].shots <= 0 && this.units[this.spawnLane].alive) {
            if (this.spawnLane <= Soldier.count / 2 - 1) {
                if (level < 3) {
                    Painter.drawImage(graphics, this.laneImage, this.units[this.spawnLane].posX + 2, this.units[this.spawnLane].posY, 20);
                    return;
                }
                Painter.drawImage(graphics, this.headImage, this.units[this.spawnLane].posX + (this.laneImage.getWidth() >> 1) - (this.headImage.getWidth() >> 1), this.units[this.spawnLane].posY + (this.laneImage.getHeight() >> 1) - (this.headImage.getHeight() >> 1), 20);
                return;
            }
            if (this.spawnLane != Soldier.count - 1) {
                if (level < 3) {
                    Painter.drawImage(graphics, this.laneImage, this.units[this.spawnLane].posX + 2, this.units[this.spawnLane].posY, 20);
                    return;
                }
                Painter.drawImage(graphics, this.headImage, this.units[this.spawnLane].posX + (this.laneImage.getWidth() >> 1) - (this.headImage.getWidth() >> 1), this.units[this.spawnLane].posY + (this.laneImage.getHeight() >> 1) - (this.headImage.getHeight() >> 1), 20);
                return;
            }
            if (level < 3) {
                Painter.drawImage(graphics, this.laneImage, this.units[this.spawnLane].posX + 2, this.units[this.spawnLane].posY, 20);
                return;
            }
            Painter.drawImage(graphics, this.headImage, this.units[this.spawnLane].posX + (this.laneImage.getWidth() >> 1) - (this.headImage.getWidth() >> 1), this.units[this.spawnLane].posY + (this.laneImage.getHeight() >> 1) - (this.headImage.getHeight() >> 1), 20);
        }
    }

    /**
     * Fires the selected weapon at position lane, counted 1-6, so lane - 1 is the unit index. It
     * records the target for the kill marker, collects a bonus or applies damage, runs one extra
     * updateUnits pass when the unit is active, and spends one shot. Callers fire only when the
     * slot is within maxSlotIndex and has ammo.
     */
    private void fireLane(int lane) {
        this.resources.playSound((byte)2);
        this.firing = true;
        // Damage by slot: slot 0 deals 1, slot 1 deals 2 and slot 2 deals 9.
        byte[] damage = {1, 2, 9};
        this.needsLaneRedraw = true;
        // Both branches store the same target. A top-row shot on stages 1-2 also requests the tile
        // flash when any unit's kind is 0.
        if (this.stage < 10) {
            if (lane - 1 <= Soldier.count / 2 - 1) {
                this.lastX = this.laneX[lane - 1];
                this.lastY = this.laneY[lane - 1];
                for (byte i = 0; i < this.unitCount; i++) {
                    if (this.units[i].kind == 0 && this.stage < 3) {
                        this.needsRedraw = true;
                    }
                }
            } else {
                this.lastX = this.laneX[lane - 1];
                this.lastY = this.laneY[lane - 1];
            }
        }
        this.redrawRequired = false;
        // The one-update hit flash is set only while the slot still has ammo.
        if (this.slotAmmo[this.selectedSlot] <= 0) {
            this.selectedSlot = 0;
        } else if (this.slotAmmo[this.selectedSlot] > 0) {
            this.units[lane - 1].flashing = true;
            this.units[lane - 1].flashTicks = 0;
        }
        // Carriers are spawned not alive, so a shot at one collects its bonus instead of dealing
        // damage. The armor carrier is checked before the health carrier.
        if (this.units[lane - 1].armorBonus && this.upgradeAActive) {
            this.redrawLane = true;
            this.units[lane - 1].alive = false;
            this.applyPowerUps((byte)(lane - 1));
            this.units[lane - 1].armorBonus = false;
            this.upgradeAActive = false;
        } else if (this.units[lane - 1].healthBonus && this.upgradeBActive) {
            this.redrawLane = true;
            this.units[lane - 1].alive = false;
            this.applyPowerUps((byte)(lane - 1));
            this.units[lane - 1].healthBonus = false;
            this.upgradeBActive = false;
        } else if (this.units[lane - 1].active) {
            // Goon example: a frame-2 goon has health 2. One slot 0 shot leaves 1 and restarts its
            // aimTime, delaying its shot; a second shot, or a single slot 1 shot, brings it to 0,
            // marks it hit and frees its goon frame.
            if (this.selectedSlot != 3 && this.units[lane - 1].kind == 1) {
                this.units[lane - 1].health -= damage[this.selectedSlot];
                this.units[lane - 1].aimTime = 0;
                if (this.units[lane - 1].health <= 0 && this.units[lane - 1].alive) {
                    this.units[lane - 1].hit = true;
                    this.slotBusy[this.units[lane - 1].goonFrame] = 0;
                }
                if (this.units[lane - 1].hit) {
                    this.redrawLane = true;
                    this.unitFlagA = false;
                    this.units[lane - 1].alive = false;
                }
            } else if (this.selectedSlot != 3 && this.units[lane - 1].kind == 0 && this.units[lane - 1].alive) {
                // Shooting a live hostage always costs a life and the hostage's frame. It costs
                // 500 points only when the score is at least 500, so this never makes the score
                // negative.
                this.units[lane - 1].health--;
                this.units[lane - 1].hit = true;
                this.hostagesShot++;
                this.laneBusy[this.units[lane - 1].hostageFrame] = 0;
                this.units[lane - 1].alive = false;
                this.unitFlagA = false;
                this.lives--;
                if (score >= 500) {
                    score -= 500;
                }
            }
            // An ammo carrier reaches this point: it is active but not alive, so its bonus is
            // collected here.
            if (this.selectedSlot != 3 && this.units[lane - 1].active && !this.units[lane - 1].alive) {
                this.applyPowerUps((byte)(lane - 1));
            }
            this.hitFlag = true;
            // This extra update turns a hit unit into a dying one within the same key press, but
            // it also ages every active unit by one more tick.
            this.updateUnits();
        }
        // The shot is spent even if nothing was hit. Reaching zero starts the reload prompt; for
        // example, slot 0 starts at 6, so the sixth shot leaves 0 and sets flashing.
        this.slotAmmo[this.selectedSlot]--;
        if (this.slotAmmo[this.selectedSlot] == 0) {
            this.flashing = true;
        }
    }

    /**
     * The hint images are read against overlayImages[0], so overlay 0 is loaded first. The mirrored
     * copies (transform 2) are built once and then reused.
     */
    private void drawHintOverlay(Graphics graphics, int level) {
        this.loadPauseBackground();
        // How far overlay 0 reaches below the screen; on stages 1-2 the gun images are pushed down
        // by that amount.
        int offset = this.overlayImages[0].getHeight() - MainDisplay.height;
        if (level < 3) {
            if (this.bannerBCopy == null) {
                this.bannerBCopy = Image.createImage(this.bannerB, 0, 0, this.bannerB.getWidth(), this.bannerB.getHeight(), 2);
            }
            if (this.cursor.selected) {
                Painter.drawImage(graphics, this.bannerA, this.screenWidth / 2 - this.bannerA.getWidth() / 2, this.screenHeight - this.bannerA.getHeight() - 28 + offset, 20);
            }
            if (this.aimingLeft) {
                Painter.drawImage(graphics, this.bannerB, this.screenWidth / 2 - this.bannerA.getWidth() / 2, this.screenHeight - this.bannerB.getHeight() - 28 + offset, 20);
            }
            if (this.aimingRight) {
                Painter.drawImage(graphics, this.bannerBCopy, this.screenWidth / 2 - this.bannerA.getWidth() / 2, this.screenHeight - this.bannerB.getHeight() - 28 + offset, 20);
                return;
            }
        } else {
            if (this.rightImage == null) {
                this.rightImage = Image.createImage(this.leftImage, 0, 0, this.leftImage.getWidth(), this.leftImage.getHeight(), 2);
            }
            if (this.rightFlashImage == null) {
                this.rightFlashImage = Image.createImage(this.leftFlashImage, 0, 0, this.leftFlashImage.getWidth(), this.leftFlashImage.getHeight(), 2);
            }
            // From stage 3 the centre gun sits a third of its height below the bottom edge. The
            // muzzle flashes use 36, BOTTOM | LEFT in Graphics terms, so they rise from just above
            // the gun.
            if (this.cursor.selected) {
                Painter.drawImage(graphics, this.centreImage, this.screenWidth / 2 - this.centreImage.getWidth() / 2, this.screenHeight - this.centreImage.getHeight() + this.centreImage.getHeight() / 3, 20);
                if (this.firing) {
                    Painter.drawImage(graphics, this.centreFlashImage, this.screenWidth / 2 - this.centreFlashImage.getWidth() / 2, this.screenHeight - this.centreImage.getHeight() - 1 + this.centreImage.getHeight() / 3, 36);
                }
            }
            if (this.aimingLeft) {
                if (this.firing) {
                    Painter.drawImage(graphics, this.leftFlashImage, this.screenWidth / 2 - this.centreImage.getWidth() - this.leftFlashImage.getWidth() / 2, this.screenHeight - this.leftImage.getWidth() - 1, 36);
                }
                Painter.drawImage(graphics, this.leftImage, this.screenWidth / 2 - this.centreImage.getWidth() / 2, this.screenHeight - this.leftImage.getWidth(), 20);
            }
            if (this.aimingRight) {
                if (this.firing) {
                    Painter.drawImage(graphics, this.rightFlashImage, this.screenWidth / 2 + this.centreImage.getWidth() - this.leftFlashImage.getWidth() / 2, this.screenHeight - this.leftImage.getWidth() - 1, 36);
                }
                // The value 24 is TOP | RIGHT, so the right gun image ends half the centre image's
                // width to the right of the screen centre.
                Painter.drawImage(graphics, this.rightImage, this.screenWidth / 2 + this.centreImage.getWidth() / 2, this.screenHeight - this.leftImage.getWidth(), 24);
            }
        }
    }

    /**
     * Frees every gameplay image and overlay first, then draws one of two cards. With cutscene set
     * it draws string 96 in a panel on black. Otherwise it draws bannerScreen full-screen with
     * string 94 in a box at the bottom, so bannerScreen must already be loaded, as paint's state 5
     * does.
     */
    private void drawTitleCard(Graphics graphics) {
        this.freePauseBackground();
        this.releasePauseBackground();
        this.freeOverlayTwo();
        this.freeImages();
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        graphics.setColor(0);
        if (this.cutscene) {
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
            Resources.wrapper.wrap(Resources.font, Resources.strings.get(96), MainDisplay.width - (MenuState.padding << 2));
            Resources.font.setStyle(Resources.defaultStyle);
            // Box example: with a line height of 12, two wrapped lines and padding 4, boxHeight is
            // 24 × 2 + 8 = 56. On a 208-pixel screen boxTop is (208 - 56) >> 1 = 76, since
            // subtraction binds before the shift.
            MenuState.boxHeight = (Resources.font.lineHeight("A") * Resources.wrapper.lineCount() << 1) + (MenuState.padding << 1);
            MenuState.boxTop = MainDisplay.height - MenuState.boxHeight >> 1;
            MainDisplay.drawPanel(graphics, (MainDisplay.width >> 2) - 10, MenuState.boxTop - 6, (MainDisplay.width >> 1) + 20, MenuState.boxHeight);
            Resources.wrapper.draw(graphics, (MainDisplay.width >> 1) - 18, (MainDisplay.height >> 1) - 3 * Resources.font.lineHeight("A") / 2 + 2, 20);
            return;
        }
        Painter.drawImage(graphics, this.bannerScreen, 0, 0, 20);
        Resources.wrapper.wrap(Resources.font, Resources.strings.get(94), MainDisplay.width - (MenuState.padding << 2));
        Resources.font.setStyle(Resources.defaultStyle);
        // Here the padding is subtracted and the box hugs the bottom edge: boxTop = height -
        // boxHeight.
        MenuState.boxHeight = (Resources.font.lineHeight("A") * Resources.wrapper.lineCount() << 1) - (MenuState.padding << 1);
        MenuState.boxTop = MainDisplay.height - MenuState.boxHeight;
        // The fill uses colour 0 set at the top, giving a black band behind the text.
        graphics.fillRect(0, MenuState.boxTop, this.screenWidth, this.screenHeight);
        Resources.wrapper.draw(graphics, MenuState.padding + 8, MenuState.boxTop + 10, 20);
        MainDisplay.drawSoftKeys(-1, 39, graphics);
    }

    /**
     * Draws a gameplay frame in layers. It draws the scene, the one-frame effects (tile flash and
     * kill marker) and the reload prompt. Then come the game-over or stage-clear texts, the status
     * bar with the lives and armor bars, and the stage intro text during the first 15 ticks. It
     * reads flags set by runGameLoop and the key handlers and clears the one-frame flags itself.
     */
    private void paintFrame(Graphics graphics) {
        int tileX = 0;
        int tileY = 0;
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        if (this.cutscene) {
            System.out.println("bcut_Scene is tureeeeeeeeeeee");
            this.freeImages();
            this.drawTitleCard(graphics);
        } else {
            this.drawScene(this.stage, graphics);
            // The tile flash is a 7 × 7 grid of tileImage from the top-left, shown for this frame
            // only.
            if (this.needsRedraw) {
                for (byte row = 0; row < 7; row++) {
                    for (byte column = 0; column < 7; column++) {
                        Painter.drawImage(graphics, this.tileImage, tileX, tileY, 20);
                        tileX += this.tileImage.getWidth();
                    }
                    tileY += this.tileImage.getHeight();
                    tileX = 0;
                }
                this.needsRedraw = false;
            }
            // The kill marker is drawn once per kill at the target's top-left, but not while a
            // stage 4 shake is running. needsLaneRedraw is cleared either way.
            if (this.needsLaneRedraw) {
                graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                if (this.redrawLane && !this.shakeActive) {
                    if (this.stage < 3) {
                        Painter.drawImage(graphics, this.laneImage, this.lastX, this.lastY, 20);
                    } else {
                        Painter.drawImage(graphics, this.headImage, this.lastX + (this.laneImage.getWidth() >> 1) - (this.headImage.getHeight() >> 1), this.lastY + (this.laneImage.getHeight() >> 1) - (this.headImage.getHeight() >> 1), 20);
                    }
                    this.redrawLane = false;
                    this.firing = false;
                }
                this.needsLaneRedraw = false;
            }
            // Even flashFrame values draw red and odd ones yellow, so the prompt blinks frame by
            // frame. Stages 1-2 use string 78 and later stages string 79.
            if (this.flashing) {
                if (this.flashFrame % 2 == 0) {
                    graphics.setColor(255, 0, 0);
                } else {
                    graphics.setColor(253, 252, 122);
                }
                if (this.stage < 3) {
                    Resources.wrapper.wrap(Resources.font, Resources.strings.get(78), MainDisplay.width - (MenuState.padding << 2));
                } else {
                    Resources.wrapper.wrap(Resources.font, Resources.strings.get(79), MainDisplay.width - (MenuState.padding << 2));
                }
                Resources.font.setStyle(Resources.defaultStyle);
                MenuState.boxHeight = (Resources.font.lineHeight("A") * Resources.wrapper.lineCount() << 1) + (MenuState.padding << 1);
                MenuState.boxTop = MainDisplay.height - MenuState.boxHeight >> 1;
                MainDisplay.drawPanel(graphics, 0, MenuState.boxTop - MenuState.padding, MainDisplay.width, MenuState.boxHeight);
                // Using the box example above, the text starts at 76 + ((56 - 24) >> 2) - 4 = 80.
                Resources.wrapper.draw(graphics, MenuState.padding, MenuState.boxTop + (MenuState.boxHeight - Resources.font.lineHeight("A") * Resources.wrapper.lineCount() >> 2) - 4, 17);
                graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                this.flashFrame++;
            }
            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
            // Game over clears the pause flag, and while phase is still 0 of an unfinished run, a
            // 5 × 5 tile grid is drawn first.
            if (this.gameOver) {
                MainDisplay.paused = false;
                graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                if (this.phase == 0 && !this.gameComplete) {
                    for (byte row = 0; row < 5; row++) {
                        for (byte column = 0; column < 5; column++) {
                            Painter.drawImage(graphics, this.tileImage, tileX, tileY, 20);
                            tileX += this.tileImage.getWidth();
                        }
                        tileY += this.tileImage.getHeight();
                        tileX = 0;
                    }
                }
                graphics.setColor(0, 0, 0);
                graphics.setColor(253, 252, 122);
                // With a positive score and a finished run (phase past 1, or stage 8 complete),
                // remaining lives switch to the end screen in state 20 with fadeOut set, and no
                // lives shows string 69. Without a score, the text after phase 1 depends on the
                // stage.
                if (score > 0 && this.phase > 1 || score > 0 && this.gameComplete) {
                    if (this.lives > 0) {
                        MainDisplay.state = 20;
                        this.fadeOut = true;
                    } else {
                        Resources.wrapper.wrap(Resources.font, Resources.strings.get(69), MainDisplay.width - (MenuState.padding << 2));
                        Resources.font.setStyle(Resources.defaultStyle);
                        MenuState.boxHeight = (Resources.font.lineHeight("A") * Resources.wrapper.lineCount() << 1) + (MenuState.padding << 1);
                        MenuState.boxTop = MainDisplay.height - MenuState.boxHeight >> 1;
                        MainDisplay.drawPanel(graphics, 0, MenuState.boxTop - MenuState.padding, MainDisplay.width, MenuState.boxHeight);
                        Resources.wrapper.draw(graphics, MenuState.padding, MenuState.boxTop + (MenuState.boxHeight - Resources.font.lineHeight("A") * Resources.wrapper.lineCount() >> 2), 17);
                    }
                } else if (this.phase > 1) {
                    if (this.stage == 1) {
                        Resources.wrapper.wrap(Resources.font, Resources.strings.get(70), MainDisplay.width - (MenuState.padding << 2));
                    }
                    if (this.stage == 8) {
                        Resources.wrapper.wrap(Resources.font, Resources.strings.get(95), MainDisplay.width - (MenuState.padding << 2));
                    }
                    if (this.stage < 8 && this.stage > 1) {
                        // Stages 2-7 map to strings 84-89: stage 4 uses 84 + 4 - 2 = 86.
                        Resources.wrapper.wrap(Resources.font, Resources.strings.get(84 + this.stage - 2), MainDisplay.width - (MenuState.padding << 2));
                    }
                    Resources.font.setStyle(Resources.defaultStyle);
                    MenuState.boxHeight = (Resources.font.lineHeight("A") * Resources.wrapper.lineCount() << 1) + (MenuState.padding << 1);
                    MenuState.boxTop = MainDisplay.height - MenuState.boxHeight >> 1;
                    MainDisplay.drawPanel(graphics, 0, MenuState.boxTop - MenuState.padding, MainDisplay.width, MenuState.boxHeight);
                    Resources.wrapper.draw(graphics, MenuState.padding, MenuState.boxTop + (MenuState.boxHeight - Resources.font.lineHeight("A") * Resources.wrapper.lineCount() >> 2), 17);
                }
            }
            // Stage-clear card: each stage pair drops one overlay, picks a message, and lists
            // goons and hostages shot. Only the vertical offsets of the two count lines differ by
            // stage.
            if (this.stageCleared) {
                if (this.stage == 1 || this.stage == 2) {
                    this.releasePauseBackground();
                    if (this.stage == 1) {
                        Resources.wrapper.wrap(Resources.font, Resources.strings.get(71), MainDisplay.width - (MenuState.padding << 2));
                    } else {
                        Resources.wrapper.wrap(Resources.font, Resources.strings.get(73), MainDisplay.width - (MenuState.padding << 2));
                    }
                } else if (this.stage == 3 || this.stage == 4) {
                    this.freeOverlayTwo();
                    if (this.stage == 3) {
                        Resources.wrapper.wrap(Resources.font, Resources.strings.get(74), MainDisplay.width - (MenuState.padding << 2));
                    } else {
                        Resources.wrapper.wrap(Resources.font, Resources.strings.get(80), MainDisplay.width - (MenuState.padding << 2));
                    }
                } else if (this.stage == 5 || this.stage == 6) {
                    this.releaseOverlayTwo();
                    if (this.stage == 5) {
                        Resources.wrapper.wrap(Resources.font, Resources.strings.get(81), MainDisplay.width - (MenuState.padding << 2));
                    } else {
                        Resources.wrapper.wrap(Resources.font, Resources.strings.get(82), MainDisplay.width - (MenuState.padding << 2));
                    }
                } else if (this.stage == 7) {
                    Resources.wrapper.wrap(Resources.font, Resources.strings.get(83), MainDisplay.width - (MenuState.padding << 2));
                }
                Resources.font.setStyle(Resources.defaultStyle);
                // This box is 10 pixels taller than the usual text box and its panel a further 32,
                // which leaves room for the two count lines.
                MenuState.boxHeight = (Resources.font.lineHeight("A") * Resources.wrapper.lineCount() << 1) + (MenuState.padding << 1) + 10;
                MenuState.boxTop = MainDisplay.height - MenuState.boxHeight >> 1;
                MainDisplay.drawPanel(graphics, 0, MenuState.boxTop - MenuState.padding, MainDisplay.width, MenuState.boxHeight + 32);
                Resources.wrapper.draw(graphics, MenuState.padding, MenuState.boxTop + (MenuState.boxHeight - Resources.font.lineHeight("A") * Resources.wrapper.lineCount() >> 2), 17);
                if (this.stage == 2) {
                    Resources.font.drawString(graphics, new StringBuffer().append("GOONS SHOT : ").append(this.goonsShot).toString(), MainDisplay.width >> 1, MenuState.boxTop + (MenuState.boxHeight - Resources.font.lineHeight("A") * Resources.wrapper.lineCount() >> 2) + 14 + 9 + 5, 17);
                    Resources.font.drawString(graphics, new StringBuffer().append("HOSTAGES SHOT : ").append(this.hostagesShot).toString(), MainDisplay.width >> 1, MenuState.boxTop + (MenuState.boxHeight - Resources.font.lineHeight("A") * Resources.wrapper.lineCount() >> 2) + 28 + 9 + 5, 17);
                } else if (this.stage == 3 || this.stage == 4 || this.stage == 6) {
                    Resources.font.drawString(graphics, new StringBuffer().append("GOONS SHOT : ").append(this.goonsShot).toString(), MainDisplay.width >> 1, MenuState.boxTop + (MenuState.boxHeight - Resources.font.lineHeight("A") * Resources.wrapper.lineCount() >> 2) + 14 + 4, 17);
                    Resources.font.drawString(graphics, new StringBuffer().append("HOSTAGES SHOT : ").append(this.hostagesShot).toString(), MainDisplay.width >> 1, MenuState.boxTop + (MenuState.boxHeight - Resources.font.lineHeight("A") * Resources.wrapper.lineCount() >> 2) + 28 + 4, 17);
                } else if (this.stage == 5) {
                    Resources.font.drawString(graphics, new StringBuffer().append("GOONS SHOT : ").append(this.goonsShot).toString(), MainDisplay.width >> 1, MenuState.boxTop + (MenuState.boxHeight - Resources.font.lineHeight("A") * Resources.wrapper.lineCount() >> 2) + 14 + 9 + 5, 17);
                    Resources.font.drawString(graphics, new StringBuffer().append("HOSTAGES SHOT : ").append(this.hostagesShot).toString(), MainDisplay.width >> 1, MenuState.boxTop + (MenuState.boxHeight - Resources.font.lineHeight("A") * Resources.wrapper.lineCount() >> 2) + 28 + 9 + 5, 17);
                } else if (this.stage == 7) {
                    Resources.font.drawString(graphics, new StringBuffer().append("GOONS SHOT : ").append(this.goonsShot).toString(), MainDisplay.width >> 1, MenuState.boxTop + (MenuState.boxHeight - Resources.font.lineHeight("A") * Resources.wrapper.lineCount() >> 2) + 14 + 9 + 15, 17);
                    Resources.font.drawString(graphics, new StringBuffer().append("HOSTAGES SHOT : ").append(this.hostagesShot).toString(), MainDisplay.width >> 1, MenuState.boxTop + (MenuState.boxHeight - Resources.font.lineHeight("A") * Resources.wrapper.lineCount() >> 2) + 28 + 9 + 15, 17);
                } else {
                    Resources.font.drawString(graphics, new StringBuffer().append("GOONS SHOT : ").append(this.goonsShot).toString(), MainDisplay.width >> 1, MenuState.boxTop + (MenuState.boxHeight - Resources.font.lineHeight("A") * Resources.wrapper.lineCount() >> 2) + 14 + 4 + 13, 17);
                    Resources.font.drawString(graphics, new StringBuffer().append("HOSTAGES SHOT : ").append(this.hostagesShot).toString(), MainDisplay.width >> 1, MenuState.boxTop + (MenuState.boxHeight - Resources.font.lineHeight("A") * Resources.wrapper.lineCount() >> 2) + 28 + 4 + 13, 17);
                }
                Resources.font.setStyle(Resources.defaultStyle);
            }
            this.drawStatusBar(graphics);
            graphics.setColor(255, 255, 255);
            // The lives and armor bars sit right of bannerImage, each half of barImage's height.
            // Each is a white frame, a black inner area one pixel in on each side, and the
            // coloured fill.
            graphics.fillRect(this.bannerImage.getWidth() + 3, 1, this.screenWidth * 18 / 100 - 5, this.barImage.getHeight() >> 1);
            graphics.setColor(0);
            graphics.fillRect(this.bannerImage.getWidth() + 4, 2, this.screenWidth * 18 / 100 - 7, (this.barImage.getHeight() >> 1) - 2);
            graphics.setColor(255, 0, 0);
            // The lives bar is scaled by maxLives (5). At width 176, the inner width is 176*18/100
            // - 7 = 24, so 3 lives fill 3*24/5 = 14 pixels.
            graphics.fillRect(this.bannerImage.getWidth() + 4, 2, this.lives * (this.screenWidth * 18 / 100 - 5 - 2) / this.maxLives, (this.barImage.getHeight() >> 1) - 2);
            graphics.setColor(255, 255, 255);
            graphics.fillRect(this.bannerImage.getWidth() + 3, 1 + (this.barImage.getHeight() >> 1) + 1, this.screenWidth * 18 / 100 - 5, this.barImage.getHeight() >> 1);
            graphics.setColor(0);
            graphics.fillRect(this.bannerImage.getWidth() + 4, 1 + (this.barImage.getHeight() >> 1) + 1 + 1, this.screenWidth * 18 / 100 - 7, (this.barImage.getHeight() >> 1) - 2);
            graphics.setColor(0, 255, 0);
            // The armor bar is scaled by maxArmor (4) in the same way as the lives bar above.
            graphics.fillRect(this.bannerImage.getWidth() + 4, 1 + (this.barImage.getHeight() >> 1) + 1 + 1, this.armor * (this.screenWidth * 18 / 100 - 5 - 2) / this.maxArmor, (this.barImage.getHeight() >> 1) - 2);
            graphics.clipRect(85, 2, 13, 13);
            graphics.setClip(85, 2, 13, 13);
            // During the first 15 ticks of a stage the intro text is shown and the muzzle flash is
            // cleared; handleGameKey ignores play keys until the clock passes 15. At exactly 15,
            // neither the text nor the play keys are active.
            if (this.timer < 15 && this.playing) {
                this.firing = false;
                graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                if (this.stage == 1) {
                    Resources.wrapper.wrap(Resources.font, Resources.strings.get(67), MainDisplay.width - (MenuState.padding << 2));
                } else if (this.stage == 2) {
                    Resources.wrapper.wrap(Resources.font, Resources.strings.get(72), MainDisplay.width - (MenuState.padding << 2));
                } else if (this.stage == 3) {
                    Resources.wrapper.wrap(Resources.font, Resources.strings.get(75), MainDisplay.width - (MenuState.padding << 2));
                } else if (this.stage == 4) {
                    Resources.wrapper.wrap(Resources.font, Resources.strings.get(76), MainDisplay.width - (MenuState.padding << 2));
                } else if (this.stage > 4) {
                    // Stages 5-8 map to strings 90-93: stage 6 uses 90 + 6 - 5 = 91.
                    Resources.wrapper.wrap(Resources.font, Resources.strings.get(90 + this.stage - 5), MainDisplay.width - (MenuState.padding << 2));
                }
                Resources.font.setStyle(Resources.defaultStyle);
                MenuState.boxHeight = (Resources.font.lineHeight("A") * Resources.wrapper.lineCount() << 1) + (MenuState.padding << 1);
                MenuState.boxTop = MainDisplay.height - MenuState.boxHeight >> 1;
                MainDisplay.drawPanel(graphics, 0, MenuState.boxTop - MenuState.padding, MainDisplay.width, MenuState.boxHeight);
                Resources.wrapper.draw(graphics, MenuState.padding, MenuState.boxTop + (MenuState.boxHeight - Resources.font.lineHeight("A") * Resources.wrapper.lineCount() >> 2), 17);
            }
        }
        graphics.setColor(0);
    }

    /**
     * Advances every active unit by one tick. Age and aimTime grow, a ready goon shoots the
     * player, a hit unit becomes dying, a dying unit is settled and scored, an expired unit is
     * freed, and the hit flash counts down. runGameLoop calls it once per tick, and fireLane calls
     * it once more after a shot at an active unit.
     */
    private void updateUnits() {
        for (byte i = 0; i < this.unitCount; i++) {
            if (this.units[i].active) {
                this.units[i].age++;
                this.units[i].aimTime++;
                // A goon fires once its aimTime reaches fireDelay, and only while it has not fired
                // since its last reset (shots <= 0). Each shot drains armor first and then lives;
                // for example, with armor 0 every goon shot costs one life.
                if (this.units[i].aiming && this.units[i].aimTime >= this.units[i].fireDelay && this.units[i].kind == 1 && this.units[i].shots <= 0) {
                    if (this.units[i].alive) {
                        if (this.stage > 2) {
                            this.needsRedraw = true;
                        }
                        this.units[i].shots++;
                        if (this.armor <= 0) {
                            this.lives--;
                        } else {
                            this.armor--;
                        }
                    }
                } else if (this.units[i].shots > 0) {
                    this.needsRedraw = false;
                    this.units[i].aimTime = 0;
                    this.units[i].shots = 0;
                }
                // A kill takes two updates: the first turns hit into dying and the next settles
                // it. Because this chain checks hit and dying before expiry, a unit is settled
                // before it can expire.
                if (this.units[i].hit) {
                    this.units[i].hit = false;
                    this.units[i].dying = true;
                } else if (this.units[i].dying) {
                    // Goon kill score example: with fireDelay 8, a goon killed at age 5 adds
                    // bonusSmall (1000), and one killed at age 8 or later adds bonusLarge (500).
                    // Hostages score nothing here.
                    if (this.units[i].kind > 0) {
                        if (this.units[i].age < this.units[i].fireDelay) {
                            score += this.bonusSmall;
                        } else {
                            score += this.bonusLarge;
                        }
                        this.goonsShot++;
                        this.slotBusy[this.units[i].goonFrame] = 0;
                    }
                    this.units[i].alive = false;
                    this.units[i].dying = false;
                    this.units[i].hit = false;
                    this.liveUnits--;
                } else if (this.units[i].age >= this.units[i].lifetime) {
                    this.units[i].active = false;
                    // On expiry, units 0-2 are flagged resting and units 3-5 are not.
                    if (i <= 2) {
                        this.units[i].resting = true;
                    } else {
                        this.units[i].resting = false;
                    }
                    // -1 marks a unit that holds no frame of that kind; any frame it does hold is
                    // freed here.
                    if (this.units[i].goonFrame != -1) {
                        this.slotBusy[this.units[i].goonFrame] = 0;
                    }
                    if (this.units[i].hostageFrame != -1) {
                        this.laneBusy[this.units[i].hostageFrame] = 0;
                    }
                    // An expiring carrier cancels its bonus, so an uncollected bonus is lost. Its
                    // pending flag was cleared at spawn, so it returns only when goonsShot passes
                    // the next, higher threshold.
                    if (this.units[i].armorBonus) {
                        this.upgradeAActive = false;
                    }
                    if (this.units[i].healthBonus) {
                        this.upgradeBActive = false;
                    }
                    if (this.units[i].ammoBonus) {
                        this.upgradeCActive = false;
                    }
                    this.units[i].reset();
                    this.liveUnits--;
                }
                // The hit flash lasts two updates: flashTicks goes from 0 to 1, then the following
                // update clears it.
                if (this.units[i].flashing) {
                    if (this.units[i].flashTicks > 0) {
                        this.units[i].flashing = false;
                        this.units[i].flashTicks = 0;
                    } else {
                        this.units[i].flashTicks++;
                    }
                }
            }
        }
    }

    /**
     * Draws the top bar: bannerImage with labelImage under it at the left, and the ammo image at
     * the right (barImage on stages 1-2, altImage later). A 62-pixel red-framed box centred at the
     * top holds the score, and the selected slot's ammo count sits at the right edge.
     */
    private void drawStatusBar(Graphics graphics) {
        Painter.drawImage(graphics, this.bannerImage, 2, 0, 20);
        Painter.drawImage(graphics, this.labelImage, 2 + (this.bannerImage.getWidth() >> 1) - (this.labelImage.getWidth() >> 1), this.bannerImage.getHeight(), 20);
        if (this.stage < 3) {
            Painter.drawImage(graphics, this.barImage, this.screenWidth - this.barImage.getWidth() - 1, 0, 20);
        } else {
            Painter.drawImage(graphics, this.altImage, this.screenWidth - this.altImage.getWidth() - 1, 0, 20);
        }
        graphics.setColor(255, 0, 0);
        graphics.fillRect(this.screenWidth / 2 - 31, 1, 62, this.barImage.getHeight());
        graphics.setColor(0);
        graphics.fillRect(this.screenWidth / 2 - 29, 2, 58, this.barImage.getHeight() - 2);
        graphics.setClip(this.screenWidth / 2 - 21, 3, 38, 10);
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        Resources.font.setStyle(Resources.defaultStyle);
        Resources.font.drawString(graphics, new StringBuffer().append(this.slotAmmo[this.selectedSlot]).toString(), this.screenWidth - 5, -2, 17);
        Resources.font.drawString(graphics, new StringBuffer().append(score).toString(), this.screenWidth / 2 - 31 + 30, -1, 17);
    }

    /**
     * Clears a whole row for the stage 4 heavy weapon: group 0 is units 0-2, group 1 is units 3 to
     * Soldier.count - 1. Every live unit is marked dead and dying, so the next updateUnits settles
     * it. Active units that are already dead have their bonuses collected.
     */
    private void hitLaneGroup(byte group) {
        if (group == 0) {
            for (byte i = 0; i < 3; i++) {
                if (this.units[i].active && this.units[i].alive) {
                    // On stages 1-2 a hostage in the row only triggers the tile flash. From stage
                    // 3 it costs a life, its frame, and 500 points when at least 500 remain.
                    if (this.units[i].kind == 0) {
                        if (this.stage < 3) {
                            this.needsRedraw = true;
                        } else {
                            this.hostagesShot++;
                            this.laneBusy[this.units[i].hostageFrame] = 0;
                            this.lives--;
                            if (score >= 500) {
                                score -= 500;
                            }
                        }
                    } else if (this.units[i].kind == 1) {
                        // Goons are counted and their frame freed here; updateUnits adds their
                        // score on the next update.
                        this.goonsShot++;
                        this.slotBusy[this.units[i].goonFrame] = 0;
                    }
                    this.units[i].alive = false;
                    this.units[i].dying = true;
                } else if (this.units[i].active && !this.units[i].alive) {
                    this.applyPowerUps(i);
                }
            }
            return;
        }
        if (group == 1) {
            for (byte i = 3; i < Soldier.count; i++) {
                if (this.units[i].active && this.units[i].alive) {
                    if (this.units[i].kind == 0) {
                        if (this.stage < 3) {
                            this.needsRedraw = true;
                        } else {
                            this.hostagesShot++;
                            this.laneBusy[this.units[i].hostageFrame] = 0;
                            this.lives--;
                            if (score >= 500) {
                                score -= 500;
                            }
                        }
                    } else if (this.units[i].kind == 1) {
                        this.goonsShot++;
                        this.slotBusy[this.units[i].goonFrame] = 0;
                    }
                    this.units[i].alive = false;
                    this.units[i].dying = true;
                } else if (this.units[i].active && !this.units[i].alive) {
                    this.applyPowerUps(i);
                }
            }
            return;
        }
    }

    /**
     * Pays out whichever bonuses the unit carries, clearing each flag so it pays only once. A
     * raises armor by 2, capped at maxArmor (4). B raises lives by 1, capped at maxLives (5). C
     * adds ammoPerSlot[powerSlot] to that slot with no cap, so slot 1 gains 5 and slot 2 gains 1.
     */
    private void applyPowerUps(byte index) {
        if (this.units[index].armorBonus && this.upgradeAActive) {
            this.armor += 2;
            if (this.armor > this.maxArmor) {
                this.armor = this.maxArmor;
            }
            this.upgradeAActive = false;
            this.units[index].armorBonus = false;
        }
        if (this.units[index].healthBonus && this.upgradeBActive) {
            this.lives++;
            if (this.lives > this.maxLives) {
                this.lives = this.maxLives;
            }
            this.upgradeBActive = false;
            this.units[index].healthBonus = false;
        }
        if (this.units[index].ammoBonus && this.upgradeCActive) {
            this.slotAmmo[this.powerSlot] += this.ammoPerSlot[this.powerSlot];
            this.upgradeCActive = false;
            this.units[index].ammoBonus = false;
        }
    }

    /**
     * Spawns one unit once tickCounter has reached waveLength. It picks a column whose top and
     * bottom units are both inactive, then a row, so each column holds at most one active unit.
     * The unit becomes a hostage or a goon, gets a free sprite frame, and may be turned into a
     * bonus carrier.
     */
    private void spawnUnit() {
        if (this.tickCounter >= this.waveLength) {
            // The loop ends only when it draws a column whose two units are both inactive.
            do {
                this.laneA = this.randomBelow(3);
            } while (this.units[this.laneA].active || this.units[3 + this.laneA].active);
            this.laneB = this.randomBelow(2);
            // Example: column 2 and row 1 give unit 3 × 1 + 2 = 5, the bottom-right position.
            this.spawnLane = 3 * this.laneB + this.laneA;
            this.units[this.spawnLane].active = true;
            this.units[this.spawnLane].age = 0;
            // Rolls 0-3 make a hostage and 4-8 a goon, a 4-in-9 chance of a hostage.
            byte roll = this.randomBelow(9);
            if (roll < 4) {
                this.units[this.spawnLane].kind = 0;
            } else {
                this.units[this.spawnLane].kind = 1;
            }
            if (this.units[this.spawnLane].kind == 1) {
                this.units[this.spawnLane].health = 1;
                // Stages up to 6 draw goon frames 0-2; stages 7-8 draw 0-3, so frame 3 appears
                // only there.
                if (this.stage < 5) {
                    this.units[this.spawnLane].goonFrame = this.randomBelow(3);
                } else if (this.stage != 5 && this.stage != 6) {
                    if (this.stage == 7 || this.stage == 8) {
                        this.units[this.spawnLane].goonFrame = this.randomBelow(4);
                    }
                } else {
                    this.units[this.spawnLane].goonFrame = this.randomBelow(3);
                }
                // Draws again until the frame is free in slotBusy, so two active goons never share
                // a frame.
                while (this.slotBusy[this.units[this.spawnLane].goonFrame] != 0) {
                    if (this.stage < 5) {
                        this.units[this.spawnLane].goonFrame = this.randomBelow(3);
                        continue;
                    }
                    if (this.stage != 5 && this.stage != 6) {
                        if (this.stage != 7 && this.stage != 8) {
                            continue;
                        }
                        this.units[this.spawnLane].goonFrame = this.randomBelow(4);
                        continue;
                    }
                    this.units[this.spawnLane].goonFrame = this.randomBelow(3);
                }
                // The frame sets toughness: frames 0 and 1 have health 1, frame 2 health 2 and
                // frame 3 health 3.
                if (this.units[this.spawnLane].goonFrame < 2) {
                    this.units[this.spawnLane].health = 1;
                } else if (this.units[this.spawnLane].goonFrame == 2) {
                    this.units[this.spawnLane].health = 2;
                }
                if (this.units[this.spawnLane].goonFrame == 3) {
                    this.units[this.spawnLane].health = 3;
                }
                this.slotBusy[this.units[this.spawnLane].goonFrame] = 1;
            } else {
                this.units[this.spawnLane].health = 1;
                // Hostage frames come from 0-2 and are redrawn until one is free in laneBusy.
                do {
                    this.units[this.spawnLane].hostageFrame = this.randomBelow(3);
                } while (this.laneBusy[this.units[this.spawnLane].hostageFrame] != 0);
                this.laneBusy[this.units[this.spawnLane].hostageFrame] = 1;
            }
            this.liveUnits++;
            this.spawnTimer = this.laneY[this.spawnLane];
            this.tickCounter = 0;
            this.waitingSpawn = true;
            // tickCounter restarts the wait for the next wave, and the new unit starts aiming at
            // once.
            this.spawnCooldown = 5;
            this.units[this.spawnLane].aiming = true;
            this.units[this.spawnLane].resting = false;
            // On stage 1, once bonusTick passes 50, the new unit is spawned not alive: it is not
            // drawn, does not fire and scores nothing when shot.
            if (this.bonusTick > 50) {
                this.units[this.spawnLane].alive = false;
                this.bonusTick = 0;
            }
            // A pending bonus turns the new unit into a carrier that is not alive. Armor is
            // offered before health, and each returns, so a spawn carries at most one of the two.
            if (this.pendingUpgradeA && !this.upgradeAActive) {
                this.units[this.spawnLane].alive = false;
                this.units[this.spawnLane].armorBonus = true;
                this.pendingUpgradeA = false;
                this.upgradeAActive = true;
                return;
            }
            if (this.pendingUpgradeB && !this.upgradeBActive) {
                this.units[this.spawnLane].alive = false;
                this.units[this.spawnLane].healthBonus = true;
                this.pendingUpgradeB = false;
                this.upgradeBActive = true;
                return;
            }
            // The ammo bonus exists only from stage 2 on. Stage 3 always refills slot 1. Stages
            // 7-8 and 4-6 refill slot 1 with chance 3/9 and slot 2 otherwise. On stage 2 powerSlot
            // keeps its previous value, initially 0.
            if (this.stage > 1 && this.pendingUpgradeC && !this.upgradeCActive) {
                this.units[this.spawnLane].alive = false;
                this.units[this.spawnLane].ammoBonus = true;
                this.pendingUpgradeC = false;
                if (this.stage != 3) {
                    if (this.stage != 4 && this.stage != 5 && this.stage != 6) {
                        if (this.stage == 7 || this.stage == 8) {
                            if (this.randomBelow(9) < 3) {
                                this.powerSlot = 1;
                            } else {
                                this.powerSlot = 2;
                            }
                        }
                    } else {
                        if (this.randomBelow(9) < 3) {
                            this.powerSlot = 1;
                        } else {
                            this.powerSlot = 2;
                        }
                    }
                } else {
                    this.powerSlot = 1;
                }
                this.upgradeCActive = true;
            }
        }
    }

    /**
     * Only command 5 has an effect here, dropping bannerScreen; 2, 4 and 20 return without doing
     * anything.
     */
    private void dispatchCommand(int command) {
        switch (command) {
            case 2: {
                break;
            }
            case 4: {
                return;
            }
            case 5: {
                this.releaseBanner();
                return;
            }
            case 20: {
                return;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Outside a load transition, paint loads any missing images, makes sure the difficulty's
     * overlay is present, draws the screen for MainDisplay.state, and then calls runGameLoop,
     * which advances one tick and sleeps. During a transition it draws the loading bar instead,
     * and prepares sounds once, when loading reaches step 10.
     */
    public final void paint(Graphics graphics) {
        if (!MainDisplay.transition) {
            MainDisplay.loader.reset();
            this.loadImages();
            // Difficulty 1-2 preload overlay 0 and 3-4 overlay 1.
            if (MainDisplay.enabled) {
                switch (this.difficulty) {
                    case 1: {
                        this.loadPauseBackground();
                        break;
                    }
                    case 2: {
                        this.reloadPauseBackground();
                        break;
                    }
                    case 3: {
                        this.loadOverlayTwo();
                        break;
                    }
                    case 4: {
                        this.reloadOverlayTwo();
                        break;
                    }
                    default: {
                        break;
                    }
                }
            } else {
                this.loadPauseBackground();
            }
            switch (MainDisplay.state) {
                case 1: {
                    this.paintScene(graphics);
                    break;
                }
                case 2: {
                    // Pages 1 and 3 draw the game behind the menu before drawing the page.
                    if (menuIndex == 1 || menuIndex == 3) {
                        this.paintScene(graphics);
                    }
                    MenuState current = menuState;
                    int page = menuIndex;
                    // Menu content starts 48 pixels down; openMenu sizes the help text for the
                    // same 48-pixel top.
                    current.layout.top = 48;
                    if (page != -1) {
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, MainDisplay.width, MainDisplay.height);
                        graphics.setClip(0, 0, MainDisplay.width, MainDisplay.height);
                        if (page == 2) {
                            if (current.pages[page].titleId != -1) {
                                Resources.font.setStyle(Resources.defaultStyle);
                                Resources.font.drawString(graphics, Resources.strings.get(current.pages[page].titleId), MainDisplay.width >> 1, 8, 17);
                            }
                            current.resources.scroller.paint(graphics, current.layout.top, true);
                            graphics.setClip(0, 0, MainDisplay.width, MainDisplay.height);
                        } else if (page == 3) {
                            Resources.wrapper.wrap(Resources.font, Resources.strings.get(45), MainDisplay.width - (MenuState.padding << 2));
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, MainDisplay.width, MainDisplay.height);
                            graphics.setClip(0, 0, MainDisplay.width, MainDisplay.height);
                            Resources.font.setStyle(Resources.defaultStyle);
                            MainDisplay.drawPanel(graphics, 0, MenuState.boxTop - MenuState.padding, MainDisplay.width, MenuState.boxHeight);
                            Resources.wrapper.draw(graphics, MenuState.padding, MenuState.boxTop + (MenuState.boxHeight - Resources.font.lineHeight("A") * Resources.wrapper.lineCount() >> 2), 17);
                        } else {
                            Resources.font.setStyle(Resources.defaultStyle);
                            graphics.fillRect(0, 0, MainDisplay.width, MainDisplay.height);
                            nextState = current.pages[page].selected;
                            int count = current.itemCount;
                            // A first item with textId -2 marks an empty page, so no rows are
                            // drawn. Otherwise rows stop at the first -1 entry in visibleItems or
                            // the first -1 text id.
                            if (current.items[0].textId == -2) {
                                count = 0;
                            }
                            for (int row = 0; row < count && current.visibleItems[row] != -1 && current.items[current.visibleItems[row]].textId != -1; row++) {
                                int item = current.visibleItems[row];
                                Resources.font.setStyle(Resources.defaultStyle);
                                if (current.items[item].textId != -1 && current.items[item].textId != -2) {
                                    String text = Resources.strings.get(current.items[item].textId).toUpperCase();
                                    Resources.font.setStyle(Resources.defaultStyle);
                                    // The selected item gets a white 72 × 12 rounded box with a
                                    // black 70 × 10 one inside it, leaving a one-pixel white
                                    // outline 18 pixels above the item's position.
                                    if (current.pages[page].selected == item) {
                                        graphics.setColor(255, 255, 255);
                                        graphics.fillRoundRect(current.itemPositions[row].x - 36, current.itemPositions[row].y - 18, 72, 12, 20, 20);
                                        graphics.setColor(0, 0, 0);
                                        graphics.fillRoundRect(current.itemPositions[row].x - 35, current.itemPositions[row].y - 18 + 1, 70, 10, 20, 20);
                                        Resources.font.setStyle(Resources.defaultStyle);
                                    }
                                    Resources.font.drawString(graphics, text, MainDisplay.width >> 1, current.itemPositions[row].y - 18, 17);
                                }
                            }
                        }
                        if (page == 2) {
                            MainDisplay.drawSoftKeys(current.pages[page].leftKey, current.pages[page].rightKey, graphics);
                        } else {
                            MainDisplay.drawSoftKeys(current.pages[page].leftKey, current.pages[page].rightKey, graphics);
                        }
                        graphics.setClip(0, 0, MainDisplay.width, MainDisplay.height);
                    }
                    // The scroll arrows show half of overlayIcon through a clip half its width
                    // wide. The up arrow is drawn centred on the first item's x (17 is TOP |
                    // HCENTER), which exposes the left half. The down arrow is drawn half a width
                    // further left, which exposes the right half.
                    if (current.hasUp) {
                        int arrowY = current.itemPositions[0].y - (current.itemHeight >> 1) - MainDisplay.overlayIcon.getHeight();
                        graphics.setClip(current.itemPositions[0].x - (MainDisplay.overlayIcon.getWidth() >> 1), arrowY, MainDisplay.overlayIcon.getWidth() >> 1, MainDisplay.overlayIcon.getHeight());
                        Painter.drawImage(graphics, MainDisplay.overlayIcon, current.itemPositions[0].x, arrowY, 17);
                    }
                    if (current.hasDown) {
                        int arrowY = current.itemPositions[0].y + (current.itemHeight << 3);
                        graphics.setClip(current.itemPositions[0].x - (MainDisplay.overlayIcon.getWidth() >> 1), arrowY, MainDisplay.overlayIcon.getWidth() >> 1, MainDisplay.overlayIcon.getHeight());
                        Painter.drawImage(graphics, MainDisplay.overlayIcon, current.itemPositions[0].x - (MainDisplay.overlayIcon.getWidth() >> 1), arrowY, 17);
                    }
                    break;
                }
                case 3: {
                    this.drawMessageScreen(graphics);
                    break;
                }
                case 4: {
                    // Play: bannerScreen is dropped, the frame is painted, and half of overlayIcon
                    // appears in a bottom corner chosen by GameMIDlet.rightSoftKeys. On the left
                    // the image is drawn from x = 2 - w/2 with a clip starting at 2, exposing its
                    // right half. On the right, anchored BOTTOM | RIGHT (40) at width - 2, it
                    // exposes its right half too. The left icon is skipped during a cutscene.
                    this.releaseBanner();
                    this.paintScene(graphics);
                    if (!GameMIDlet.rightSoftKeys) {
                        if (!this.cutscene) {
                            graphics.setClip(2, MainDisplay.height - MainDisplay.overlayIcon.getHeight() - 2, MainDisplay.overlayIcon.getWidth() >> 1, MainDisplay.overlayIcon.getHeight());
                            Painter.drawImage(graphics, MainDisplay.overlayIcon, -(MainDisplay.overlayIcon.getWidth() >> 1) + 2, MainDisplay.height - 2, 36);
                        }
                        break;
                    }
                    graphics.setClip(MainDisplay.width - (MainDisplay.overlayIcon.getWidth() >> 1) - 2, MainDisplay.height - MainDisplay.overlayIcon.getHeight() - 2, MainDisplay.overlayIcon.getWidth() >> 1, MainDisplay.overlayIcon.getHeight());
                    Painter.drawImage(graphics, MainDisplay.overlayIcon, MainDisplay.width - 2, MainDisplay.height - 2, 40);
                    break;
                }
                case 5: {
                    // Title card: bannerScreen is loaded here on each frame and overlay 0 is
                    // dropped before drawTitleCard, which also frees the gameplay images.
                    this.loadBanner();
                    this.freePauseBackground();
                    this.drawTitleCard(graphics);
                    break;
                }
                case 7: {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, MainDisplay.width, MainDisplay.height);
                    MainDisplay.sound.update();
                    MainDisplay.sound.paint(graphics);
                    break;
                }
                case 9: {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, MainDisplay.width, MainDisplay.height);
                    MainDisplay.sound.paint(graphics, MainDisplay.state);
                    break;
                }
                case 11: {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, MainDisplay.width, MainDisplay.height);
                    this.drawIntroScreen(graphics);
                    break;
                }
                case 12: {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, MainDisplay.width, MainDisplay.height);
                    this.dialog.paint(graphics);
                    break;
                }
                case 15: {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, MainDisplay.width, MainDisplay.height);
                    this.drawTextCard(graphics, Resources.strings.get(12));
                    break;
                }
                case 16: {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, MainDisplay.width, MainDisplay.height);
                    Resources.font.setStyle(Resources.defaultStyle);
                    Resources.wrapper.wrap(Resources.font, Resources.strings.get(62), MainDisplay.width);
                    // The panel is two line heights tall and centred vertically, and the text is
                    // centred horizontally by its wrapped width.
                    int panelHeight = Resources.font.lineHeight("A") << 1;
                    int panelTop = (MainDisplay.height >> 1) - (panelHeight >> 1);
                    MainDisplay.drawPanel(graphics, 0, panelTop, MainDisplay.width, panelHeight);
                    Resources.wrapper.draw(graphics, MainDisplay.width - Resources.wrapper.width() >> 1, panelTop + (Resources.font.lineHeight('R') >> 1), 17);
                    MainDisplay.drawSoftKeys(64, -1, graphics);
                    break;
                }
                case 17: {
                    this.paintScene(graphics);
                    this.drawTextCard(graphics, Resources.strings.get(58));
                    break;
                }
                case 18: {
                    this.paintScene(graphics);
                    MainDisplay.drawSoftKeys(39, -1, graphics);
                    break;
                }
                case 20: {
                    // Images are freed only on the first frame that sees fadeOut; it is cleared at
                    // the end of this case.
                    if (this.fadeOut) {
                        this.freeImages();
                        this.releaseOverlayTwo();
                    }
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, MainDisplay.width, MainDisplay.height);
                    Resources.wrapper.wrap(Resources.font, Resources.strings.get(97), MainDisplay.width - (MenuState.padding << 2));
                    Resources.font.setStyle(Resources.defaultStyle);
                    MenuState.boxHeight = (Resources.font.lineHeight("A") * Resources.wrapper.lineCount() << 1) + (MenuState.padding << 1);
                    MenuState.boxTop = MainDisplay.height - MenuState.boxHeight >> 1;
                    MainDisplay.drawPanel(graphics, (MainDisplay.width >> 2) - 10, MenuState.boxTop - 6, (MainDisplay.width >> 1) + 20, MenuState.boxHeight);
                    Resources.wrapper.draw(graphics, (MainDisplay.width >> 1) - 18, (MainDisplay.height >> 1) - 3 * Resources.font.lineHeight("A") / 2 + 2, 20);
                    MainDisplay.drawSoftKeys(39, -1, graphics);
                    this.fadeOut = false;
                    break;
                }
                case 21: {
                    Resources.wrapper.wrap(Resources.font, Resources.strings.get(77), MainDisplay.width - (MenuState.padding << 2));
                    Resources.font.setStyle(Resources.defaultStyle);
                    MenuState.boxHeight = (Resources.font.lineHeight("A") * Resources.wrapper.lineCount() << 1) + (MenuState.padding << 1);
                    MenuState.boxTop = MainDisplay.height - MenuState.boxHeight >> 1;
                    MainDisplay.drawPanel(graphics, 0, MenuState.boxTop - MenuState.padding, MainDisplay.width, MenuState.boxHeight);
                    Resources.wrapper.draw(graphics, MenuState.padding, MenuState.boxTop + (MenuState.boxHeight - Resources.font.lineHeight("A") * Resources.wrapper.lineCount() >> 2), 17);
                    break;
                }
                default: {
                    break;
                }
            }
            // The game tick runs here after drawing. In any state other than 4, runGameLoop does
            // nothing.
            this.runGameLoop();
            return;
        }
        // The transition path draws the loading bar, which also advances the loading step.
        this.drawLoadingBar(graphics);
        GameScene.routeInput(MainDisplay.loadProgress, 4);
        // finished limits sound setup to once per load; the restart from state 15 clears it.
        if (MainDisplay.loadProgress == 10 && !this.finished) {
            SoundManager.prepare();
            MainDisplay.sound.load();
            this.finished = true;
        }
    }

    /**
     * Advances loading one step per call and draws the bar. Percent is step × 5, so 20 calls fill
     * the bar, and step 10 shows 50%. At 100% it switches to the title card (state 5), or to play
     * (state 4) when the game was paused, and ends the transition.
     */
    private void drawLoadingBar(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, MainDisplay.width, MainDisplay.height);
        this.percentFull = MainDisplay.loadProgress * 100 / 20;
        if (this.percentFull >= 100) {
            this.percentFull = 100;
        }
        graphics.setColor(0xFFFFFF);
        // Integer division truncates: on a 176-pixel screen, 176 / 100 × 100 + 4 = 104, and the
        // fill is percent × (104 / 100) = percent pixels, so 50% fills 50.
        int barWidth = MainDisplay.width / 100 * 100 + 4;
        int barHeight = MainDisplay.height / 15;
        int barY = MainDisplay.height - 2 * barHeight - 10;
        int barX = MainDisplay.width - barWidth >> 1;
        graphics.setColor(0x414141);
        Painter.drawBar(graphics, barX, barY, barWidth, barHeight, barHeight, barHeight);
        graphics.setColor(0xFFFFFF);
        Painter.drawBar(graphics, barX + 1, barY + 1, barWidth - 2, barHeight - 2, barHeight - 2, barHeight - 2);
        graphics.setColor(0);
        Painter.drawBar(graphics, barX + 2, barY + 2, this.percentFull * (barWidth / 100), barHeight - 4, barHeight - 4, barHeight - 4);
        if (this.percentFull < 100) {
            MainDisplay.loadProgress++;
            return;
        }
        if (!MainDisplay.paused) {
            MainDisplay.state = 5;
        } else {
            MainDisplay.state = 4;
        }
        MainDisplay.transition = false;
        MainDisplay.loadProgress = 0;
    }

    /**
     * When first shown (resumed false) it builds a new menu model, opens main page 0, restarts
     * loading progress and stops sound. When resumed during play (state 4) it switches to the menu
     * in state 2, so the game returns paused.
     */
    public final void onShown(boolean resumed) {
        if (!resumed) {
            (menuState = new MenuState(this.display)).init(8, 4);
            this.openMenu(0, true);
            MainDisplay.loadProgress = 0;
            this.resources.stopSound();
            return;
        }
        if (MainDisplay.state == 4) {
            MainDisplay.state = 2;
        }
    }

    /**
     * Drops the menu model when called with false; onShown(false) builds a new one.
     */
    public final void onHidden(boolean hidden) {
        if (!hidden && menuState != null) {
            menuState = null;
        }
    }

    /**
     * Sets up a page on the shared menuState, resetting the page's selection when resetPage is
     * true; page -1 means the main page with a reset. Page 0 lists text ids 21, the current sound
     * toggle id, 16 and 22, with targets -1, 0, 2 and 3. keyPressed handles item 21 itself, not
     * through a target.
     */
    private void openMenu(int page, boolean resetPage) {
        Resources.font.setStyle(Resources.defaultStyle);
        if (page == -1) {
            page = 0;
            menuIndex = 0;
            resetPage = true;
        }
        menuIndex = page;
        menuState.spacing = 8;
        menuState.scrollTop = 0;
        if (resetPage) {
            menuState.pages[page].reset();
        }
        menuState.setMode(5);
        switch (page) {
            case 0: {
                int[] items = new int[]{21, MainDisplay.soundItem, 16, 22};
                int[] targets = new int[4];
                targets[0] = -1;
                targets[2] = 2;
                targets[3] = 3;
                menuState.setPage(page, items, targets, -1, -1, items.length, -1, -1, 0, -1);
                menuState.setItems(page, items, items.length);
                return;
            }
            case 2: {
                // Number of help lines that fit below the 48-pixel top, each line taking
                // lineHeight plus a quarter. With lineHeight 12 on a 208-pixel screen, that is
                // (208 - 48) / 15 = 10 lines.
                int lines = (MainDisplay.height - 48) / (MainDisplay.lineHeight + (MainDisplay.lineHeight >> 2));
                // The help text appends string 27 or 28, depending on GameMIDlet.rightSoftKeys.
                String text = new StringBuffer().append(Resources.strings.get(26)).append("\n\n").append(GameMIDlet.rightSoftKeys ? Resources.strings.get(28) : Resources.strings.get(27)).toString();
                this.resources.scroller.setText(text, lines, false);
                menuState.setPage(page, null, null, 16, -1, 0, -1, 0, -1, 1);
                break;
            }
            case 3: {
                // Page 3's box is sized here, and paint reuses boxTop and boxHeight when it draws
                // the page.
                Resources.wrapper.wrap(Resources.font, Resources.strings.get(45), MainDisplay.width - (MenuState.padding << 2));
                Resources.font.setStyle(Resources.defaultStyle);
                MenuState.boxHeight = (Resources.font.lineHeight("A") * Resources.wrapper.lineCount() << 1) + (MenuState.padding << 1);
                MenuState.boxTop = MainDisplay.height - MenuState.boxHeight >> 1;
                menuState.setPage(page, null, null, -1, -1, 0, -1, 0, 2, 3);
                return;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Drops the title-card image. Called when play starts from the title, on every play frame, and
     * by dispatchCommand(5).
     */
    private void releaseBanner() {
        if (this.bannerScreen != null) {
            this.bannerScreen = null;
        }
    }

    /**
     * Routes a key by screen. Keys are ignored during a load transition, the menu (state 2) and
     * title card (state 5) are handled here, and every other state goes to handleGameKey.
     */
    public final void keyPressed(int key) {
        if (MainDisplay.transition) {
            return;
        }
        switch (MainDisplay.state) {
            case 2: {
                switch (key) {
                    // Codes 1 and 18 move up and 6 and 24 move down; on the help page they scroll
                    // the text instead.
                    case 1: 
                    case 18: {
                        if (menuIndex == 2) {
                            this.resources.scroller.scroll(true);
                            return;
                        }
                        menuState.moveUp(menuIndex);
                        return;
                    }
                    case 6: 
                    case 24: {
                        if (menuIndex == 2) {
                            this.resources.scroller.scroll(false);
                            return;
                        }
                        menuState.moveDown(menuIndex);
                        return;
                    }
                    // Codes 21 and 27 select the highlighted item.
                    case 21: 
                    case 27: {
                        boolean started = false;
                        switch (menuIndex) {
                            case 0: {
                                // On the main page, text id 10 turns sound off, and the item
                                // becomes 11. Id 11 turns it on and plays a test sound, and id 21
                                // starts loading and switches to play. started keeps the generic
                                // selection below from also acting.
                                if (menuState.items[menuState.pages[menuIndex].selected].textId != -1 && menuState.items[menuState.pages[menuIndex].selected].textId != -2) {
                                    switch (menuState.items[menuState.pages[menuIndex].selected].textId) {
                                        case 10: {
                                            MainDisplay.soundItem = 11;
                                            Resources.soundOn = false;
                                            this.resources.stopSound();
                                            break;
                                        }
                                        case 11: {
                                            MainDisplay.soundItem = 10;
                                            Resources.soundOn = true;
                                            this.resources.stopSound();
                                            this.resources.playSound((byte)3);
                                            break;
                                        }
                                        case 21: {
                                            started = true;
                                            MainDisplay.loader.start();
                                            MainDisplay.state = 4;
                                            break;
                                        }
                                        default: {
                                            break;
                                        }
                                    }
                                }
                                break;
                            }
                            case 3: {
                                // Confirmation page: only code 27 gets past this check, since this
                                // case is entered with 21 or 27. It pauses, frees every image and
                                // overlay, resets Progress.level and subState, and shows scene 1.
                                if (key != 8 && key != 21) {
                                    MainDisplay.paused = true;
                                    this.freePauseBackground();
                                    this.releasePauseBackground();
                                    this.freeOverlayTwo();
                                    this.releaseOverlayTwo();
                                    this.freeImages();
                                    Progress.level = 0;
                                    MainDisplay.subState = 0;
                                    GameCanvas.showScene(1, true);
                                    this.dispatchCommand(4);
                                    this.dispatchCommand(2);
                                    return;
                                }
                                return;
                            }
                            default: {
                                break;
                            }
                        }
                        // Other items follow their page's target; the target page is reset only
                        // when it differs from the current one.
                        if (!started && menuState.canSelect(menuIndex)) {
                            int target = menuState.select(menuIndex);
                            this.openMenu(target, target != menuIndex);
                        }
                        return;
                    }
                    // Code 29 goes back one page when the model allows it.
                    case 29: {
                        if (menuState.canGoBack(menuIndex)) {
                            this.openMenu(menuState.back(menuIndex), false);
                        }
                        return;
                    }
                    default: {
                        break;
                    }
                }
                return;
            }
            case 5: {
                switch (key) {
                    // On the title card only code 29 acts: it drops the banner, loads overlay 0
                    // and starts play in state 4.
                    case 29: {
                        this.resources.playSound((byte)0);
                        this.releaseBanner();
                        this.loadPauseBackground();
                        MainDisplay.state = 4;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                return;
            }
            default: {
                this.handleGameKey(key);
                break;
            }
        }
    }

    /**
     * Handles keys outside the menu and title card. It covers score entry (state 7), play keys in
     * state 4 once the stage clock passes 15, and then navigation keys for every state. Play keys
     * also reach the navigation switch, where in state 4 only code 27 acts, opening the pause
     * menu.
     */
    private void handleGameKey(int key) {
        if (MainDisplay.state == 7) {
            switch (key) {
                case 27: {
                    // With score submission configured (scoreEnabled is "true" and scoreServer is
                    // set and non-empty), code 27 moves on to state 11; otherwise it returns to
                    // scene 1. Both paths then pass the key on and reset the game.
                    if (GameMIDlet.scoreEnabled.equals("true") && GameMIDlet.scoreServer != null && !GameMIDlet.scoreServer.equals("")) {
                        MainDisplay.state = 11;
                    } else {
                        Progress.level = 0;
                        MainDisplay.subState = 0;
                        this.dispatchCommand(4);
                        this.freeImages();
                        GameCanvas.showScene(1, true);
                    }
                    MainDisplay.sound.keyPressed(key);
                    MainDisplay.sound.update();
                    this.loadPauseBackground();
                    this.resetLevel();
                    break;
                }
                // Code 29 leaves score entry without submitting.
                case 29: {
                    this.loadPauseBackground();
                    this.resetLevel();
                    Progress.level = 0;
                    MainDisplay.subState = 0;
                    this.dispatchCommand(4);
                    this.freeImages();
                    GameCanvas.showScene(1, true);
                    return;
                }
                default: {
                    break;
                }
            }
            // Map game action codes to the keypad characters the score entry expects.
            if (key == 16) {
                key = 48;
            }
            if (key == 17) {
                key = 49;
            }
            if (key == 18) {
                key = 50;
            }
            if (key == 19) {
                key = 51;
            }
            if (key == 20) {
                key = 52;
            }
            if (key == 21) {
                key = 53;
            }
            if (key == 22) {
                key = 54;
            }
            if (key == 23) {
                key = 55;
            }
            if (key == 24) {
                key = 56;
            }
            if (key == 25) {
                key = 57;
            }
            if (key == 10) {
                key = 42;
            }
            // Code 3 becomes '#' (35) and also sets hashPressed; by the same table, code 21
            // becomes '5' (53).
            if (key == 3) {
                key = 35;
                MainDisplay.sound.hashPressed = true;
            }
            MainDisplay.sound.keyPressed(key);
            return;
        }
        // Play keys need the stage clock past 15, the end of the intro text.
        if (this.timer > 15 && this.playing) {
            switch (MainDisplay.state) {
                case 4: {
                    switch (key) {
                        // Code 10 ends the stage at once and raises difficulty, but only while
                        // MainDisplay.enabled is set.
                        case 10: {
                            if (MainDisplay.enabled) {
                                this.stageCleared = true;
                                this.difficulty++;
                                break;
                            }
                            return;
                        }
                        // Codes 17-22 fire at lanes 1-6. Codes 17 and 20 aim left, 18 and 21
                        // centre, and 19 and 22 right, matching column (lane - 1) % 3; 17-19
                        // target the top row and 20-22 the bottom row.
                        case 17: {
                            this.aimingLeft = true;
                            this.aimingRight = false;
                            this.cursor.selected = false;
                            if (!this.stageCleared && !this.gameOver) {
                                // On stage 4, a shot with slot 2 stocked also starts the
                                // row-clearing sequence in runGameLoop; shakeKind records the lane
                                // index, here 0.
                                if (this.stage == 4 && this.selectedSlot == 2 && this.slotAmmo[this.selectedSlot] > 0) {
                                    this.shakeActive = true;
                                    this.shakeStep = 0;
                                    this.shakeKind = 0;
                                }
                                // A slot above maxSlotIndex, or an empty one, does not fire and
                                // falls back to slot 0.
                                if (this.selectedSlot <= this.maxSlotIndex && this.slotAmmo[this.selectedSlot] > 0) {
                                    this.fireLane(1);
                                } else {
                                    this.selectedSlot = 0;
                                }
                            }
                            break;
                        }
                        case 18: {
                            this.cursor.selected = true;
                            this.aimingLeft = false;
                            this.aimingRight = false;
                            if (!this.stageCleared && !this.gameOver) {
                                if (this.stage == 4 && this.selectedSlot == 2 && this.slotAmmo[this.selectedSlot] > 0) {
                                    this.shakeActive = true;
                                    this.shakeStep = 0;
                                    this.shakeKind = 1;
                                }
                                if (this.selectedSlot <= this.maxSlotIndex && this.slotAmmo[this.selectedSlot] > 0) {
                                    this.fireLane(2);
                                } else {
                                    this.selectedSlot = 0;
                                }
                            }
                            break;
                        }
                        case 19: {
                            this.aimingRight = true;
                            this.cursor.selected = false;
                            this.aimingLeft = false;
                            if (!this.stageCleared && !this.gameOver) {
                                if (this.stage == 4 && this.selectedSlot == 2 && this.slotAmmo[this.selectedSlot] > 0) {
                                    this.shakeActive = true;
                                    this.shakeStep = 0;
                                    this.shakeKind = 2;
                                }
                                if (this.selectedSlot <= this.maxSlotIndex && this.slotAmmo[this.selectedSlot] > 0) {
                                    this.fireLane(3);
                                } else {
                                    this.selectedSlot = 0;
                                }
                            }
                            break;
                        }
                        case 20: {
                            this.aimingLeft = true;
                            this.aimingRight = false;
                            this.cursor.selected = false;
                            if (this.stage == 4 && this.selectedSlot == 2 && this.slotAmmo[this.selectedSlot] > 0) {
                                this.shakeActive = true;
                                this.shakeStep = 0;
                                this.shakeKind = 3;
                            }
                            if (!this.stageCleared && !this.gameOver) {
                                if (this.selectedSlot <= this.maxSlotIndex && this.slotAmmo[this.selectedSlot] > 0) {
                                    this.fireLane(4);
                                } else {
                                    this.selectedSlot = 0;
                                }
                            }
                            break;
                        }
                        case 21: {
                            this.cursor.selected = true;
                            this.aimingLeft = false;
                            this.aimingRight = false;
                            if (!this.stageCleared && !this.gameOver) {
                                if (this.stage == 4 && this.selectedSlot == 2 && this.slotAmmo[this.selectedSlot] > 0) {
                                    this.shakeActive = true;
                                    this.shakeStep = 0;
                                    this.shakeKind = 4;
                                }
                                if (!this.gameOver) {
                                    if (this.selectedSlot <= this.maxSlotIndex && this.slotAmmo[this.selectedSlot] > 0) {
                                        this.fireLane(5);
                                    } else {
                                        this.selectedSlot = 0;
                                    }
                                }
                            }
                            // After a game over or completion, code 21 also stops sound and ends
                            // the run. With a score it opens score entry in state 7; otherwise it
                            // resets the game and returns to scene 1.
                            if (!this.gameOver && !this.gameComplete) {
                                break;
                            }
                            this.resources.stopSound();
                            if (score > 0) {
                                MainDisplay.sound.setScore(MainDisplay.startTime);
                                MainDisplay.state = 7;
                                break;
                            }
                            Progress.level = 0;
                            MainDisplay.subState = 0;
                            this.resetLevel();
                            this.freeImages();
                            GameCanvas.showScene(1, true);
                            break;
                        }
                        case 22: {
                            this.aimingRight = true;
                            this.cursor.selected = false;
                            this.aimingLeft = false;
                            if (!this.stageCleared && !this.gameOver) {
                                if (this.stage == 4 && this.selectedSlot == 2 && this.slotAmmo[this.selectedSlot] > 0) {
                                    this.shakeActive = true;
                                    this.shakeStep = 0;
                                    this.shakeKind = 5;
                                }
                                if (this.selectedSlot <= this.maxSlotIndex && this.slotAmmo[this.selectedSlot] > 0) {
                                    this.fireLane(6);
                                } else {
                                    this.selectedSlot = 0;
                                }
                            }
                            break;
                        }
                        // Cycles down through weapon slots, skipping empty ones. From slot 0 it
                        // wraps to the highest stocked slot up to maxSlotIndex.
                        case 23: {
                            if (!this.stageCleared && !this.gameOver) {
                                if (this.selectedSlot == 0) {
                                    this.selectedSlot = this.maxSlotIndex + 1;
                                }
                                if (this.selectedSlot > 0) {
                                    do {
                                        --this.selectedSlot;
                                    } while (this.selectedSlot > 0 && this.slotAmmo[this.selectedSlot] == 0);
                                } else if (this.stage == 4) {
                                    this.selectedSlot = this.maxSlots - 1;
                                }
                            }
                            break;
                        }
                        // Code 24 reloads, but only slot 0 and only while it is selected: the slot
                        // refills to 6 and the prompt stops.
                        case 24: {
                            if (!this.stageCleared && !this.gameOver && this.selectedSlot == 0) {
                                this.slotAmmo[this.selectedSlot] = this.ammoPerSlot[this.selectedSlot];
                                this.flashing = false;
                                this.flashFrame = 0;
                            }
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    break;
                }
                default: {
                    break;
                }
            }
        }
        // Navigation keys, checked in every state after the play keys.
        switch (key) {
            case 1: 
            case 18: {
                // In state 3, the help screen, codes 1 and 18 scroll up and 6 and 24 scroll down.
                if (MainDisplay.state == 3) {
                    this.resources.scroller.scroll(true);
                    return;
                }
                break;
            }
            case 6: 
            case 24: {
                if (MainDisplay.state == 3) {
                    this.resources.scroller.scroll(false);
                }
                break;
            }
            case 8: 
            case 21: 
            case 27: {
                switch (MainDisplay.state) {
                    // Leaves the help screen back to play.
                    case 3: {
                        MainDisplay.state = 4;
                        return;
                    }
                    case 4: {
                        // In play only code 27 acts here, opening the main menu page as a pause
                        // menu.
                        if (key == 27) {
                            this.openMenu(0, true);
                            MainDisplay.state = 2;
                            GameScene.routeInput(0, MainDisplay.state);
                            return;
                        }
                        return;
                    }
                    case 8: {
                        return;
                    }
                    case 9: {
                        // Submits once: skipped when Config.submitted is "YES", and the score is
                        // attached only when a player id is set.
                        if (!Config.submitted.equals("YES")) {
                            this.display.submitter.open();
                            if (Config.playerId != null && Config.playerId.length() > 0) {
                                this.display.submitter.put(SoundManager.scoreKey, new StringBuffer().append(MainDisplay.sound.score).toString());
                            }
                            this.display.submitter.send();
                            return;
                        }
                        return;
                    }
                    case 11: {
                        // On the intro screen only code 27 acts, starting the dialog in state 12.
                        if (key != 8 && key != 21) {
                            MainDisplay.state = 12;
                            Dialog.nextState = 12;
                            this.dialog.start();
                            return;
                        }
                        return;
                    }
                    case 12: {
                        return;
                    }
                    case 15: {
                        // Code 27 restarts: counters, the finished flag and the game are reset and
                        // a load transition begins. Since paused is cleared, loading ends on the
                        // title card.
                        if (key != 21 && key != 8) {
                            this.dispatchCommand(4);
                            MainDisplay.paused = false;
                            GameScene.resetCounters();
                            this.finished = false;
                            this.resetLevel();
                            this.loadPauseBackground();
                            MainDisplay.transition = true;
                            MainDisplay.loadProgress = 0;
                            return;
                        }
                        return;
                    }
                    case 17: {
                        if (key != 21 && key != 8) {
                            return;
                        }
                        return;
                    }
                    case 18: {
                        return;
                    }
                    case 20: {
                        // Leaving the end screen opens score entry when there is a score;
                        // otherwise the state stays 20. Images are freed either way.
                        if (score > 0) {
                            MainDisplay.sound.setScore(MainDisplay.startTime);
                            MainDisplay.state = 7;
                        }
                        this.fadeOut = false;
                        this.freeImages();
                        this.releaseOverlayTwo();
                        this.dispatchCommand(20);
                        return;
                    }
                    case 21: {
                        // State 21 opens the main menu; with no score the stage also goes back to
                        // 1.
                        this.openMenu(0, true);
                        if (score > 0) {
                            return;
                        }
                        this.stage = 1;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                return;
            }
            case 29: {
                // Code 29 backs out. From the submission screens it also hides the dialog and
                // marks submission done; most paths reset Progress.level and subState and show
                // scene 1.
                switch (MainDisplay.state) {
                    case 3: {
                        return;
                    }
                    case 8: {
                        return;
                    }
                    case 9: {
                        MainDisplay.submitStep = 0;
                        this.dialog.visible = false;
                        this.dialog.pending = null;
                        MainDisplay.submitDone = true;
                        Progress.level = 0;
                        MainDisplay.subState = 0;
                        this.resetLevel();
                        this.dispatchCommand(4);
                        this.freeImages();
                        GameCanvas.showScene(1, true);
                        break;
                    }
                    case 11: {
                        Progress.level = 0;
                        MainDisplay.subState = 0;
                        this.dispatchCommand(4);
                        this.freeImages();
                        GameCanvas.showScene(1, true);
                        return;
                    }
                    case 12: {
                        MainDisplay.submitStep = 0;
                        this.dialog.visible = false;
                        this.dialog.pending = null;
                        MainDisplay.submitDone = true;
                        Progress.level = 0;
                        MainDisplay.subState = 0;
                        this.dispatchCommand(4);
                        this.freeImages();
                        GameCanvas.showScene(1, true);
                        return;
                    }
                    case 15: {
                        GameCanvas.showScene(1, true);
                        return;
                    }
                    case 17: {
                        Progress.level = 0;
                        MainDisplay.subState = 0;
                        GameScene.resetTimer();
                        this.dispatchCommand(4);
                        this.freeImages();
                        GameCanvas.showScene(1, true);
                        return;
                    }
                    default: {
                        break;
                    }
                }
                return;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Releasing any key during play ends the muzzle flash.
     */
    public final void onKeyReleased() {
        switch (MainDisplay.state) {
            case 4: {
                this.firing = false;
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Draws text 6, read through Painter.text on the resources object, centred just above the
     * middle of a black screen, with soft keys 2 and 3.
     */
    private void drawIntroScreen(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, MainDisplay.width, MainDisplay.height);
        Resources.font.drawString(graphics, ((Painter)this.resources).text(6), MainDisplay.width >> 1, (MainDisplay.height >> 1) - 10, 17);
        graphics.setClip(0, 0, MainDisplay.width, MainDisplay.height);
        MainDisplay.drawSoftKeys(2, 3, graphics);
    }

    /**
     * Help screen for state 3: title string 16 at the top, the scroller's text below the title
     * height, and soft key 57.
     */
    private void drawMessageScreen(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, MainDisplay.width, MainDisplay.height);
        String title = Resources.strings.get(16);
        Resources.font.setStyle(Resources.defaultStyle);
        Resources.font.drawString(graphics, title, MainDisplay.width >> 1, 8, 17);
        this.resources.scroller.paint(graphics, 12 + MainDisplay.titleHeight + 8, true);
        graphics.setClip(0, 0, MainDisplay.width, MainDisplay.height);
        MainDisplay.drawSoftKeys(57, -1, graphics);
    }

    /**
     * Loads the title-card image that drawTitleCard draws. paint calls it in state 5 before
     * drawing, and releaseBanner drops it.
     */
    private void loadBanner() {
        this.bannerScreen = ImageLoader.loadImage(20480);
    }

    /**
     * Draws text wrapped to the screen width less two paddings, in a vertically centred panel with
     * the same box arithmetic as the other cards, plus soft keys 2 and 3.
     */
    private void drawTextCard(Graphics graphics, String text) {
        Resources.wrapper.wrap(Resources.font, text, MainDisplay.width - (MenuState.padding << 1));
        Resources.font.setStyle(Resources.defaultStyle);
        MenuState.boxHeight = (Resources.font.lineHeight("A") * Resources.wrapper.lineCount() << 1) + (MenuState.padding << 1);
        MenuState.boxTop = MainDisplay.height - MenuState.boxHeight >> 1;
        MainDisplay.drawPanel(graphics, 0, MenuState.boxTop - MenuState.padding, MainDisplay.width, MenuState.boxHeight);
        Resources.wrapper.draw(graphics, MenuState.padding, MenuState.boxTop + (MenuState.boxHeight - Resources.font.lineHeight("A") * Resources.wrapper.lineCount() >> 2), 17);
        MainDisplay.drawSoftKeys(2, 3, graphics);
    }

    /**
     * Advances the game one tick, in state 4 only. It first handles a finished stage (pause,
     * between-stage card, next stage). Then comes either a 250 ms shake step or a normal tickDelay
     * tick that moves the stage clock, followed by spawning, unit updates and bonus thresholds. It
     * ends with the game-over and ammo checks. Every sleep runs on the thread that called paint.
     */
    private void runGameLoop() {
        switch (MainDisplay.state) {
            case 4: {
                if (this.playing) {
                    try {
                        // A finished stage first waits two seconds on every pass through this
                        // branch.
                        if (this.stageCleared || this.stopped) {
                            this.flashing = false;
                            this.flashFrame = 0;
                            try {
                                Thread.sleep(2000L);
                            }
                            catch (Exception e) {}
                            if (this.playing) {
                                // Stages 1-7 enter the between-stage card on the first pass; stage
                                // 8 does not.
                                if (this.stage != 1 && this.stage != 2 || this.cutscene) {
                                    if (this.stage != 3 && this.stage != 4 || this.cutscene) {
                                        if (this.stage != 5 && this.stage != 6 || this.cutscene) {
                                            if (this.stage == 7 && !this.cutscene) {
                                                this.randomBelow(3);
                                                this.cutscene = true;
                                            }
                                        } else {
                                            this.randomBelow(3);
                                            this.cutscene = true;
                                        }
                                    } else {
                                        this.randomBelow(3);
                                        this.cutscene = true;
                                    }
                                } else {
                                    this.randomBelow(3);
                                    this.cutscene = true;
                                }
                                // Past stage 8 the run stops as a game over.
                                if (this.stage > 8) {
                                    this.stopped = true;
                                    this.stageCleared = false;
                                    this.gameOver = true;
                                } else {
                                    // cutsceneFrame counts passes. The first pass sets it to 1,
                                    // which does not exceed maxCutsceneFrames, so the card stays
                                    // up; the second pass reaches 2 and advances the stage. With a
                                    // two-second wait on each pass, the card lasts about four
                                    // seconds.
                                    this.cutsceneFrame++;
                                    if (this.cutsceneFrame > maxCutsceneFrames) {
                                        // Advance to the next stage.
                                        this.cutscene = false;
                                        this.cutsceneFrame = 0;
                                        // Each advance speeds the tick by 15 ms and keeps the
                                        // score. Lives, armor, counters, pending bonuses and frame
                                        // flags are all reset.
                                        this.stage++;
                                        if (this.stage > 8) {
                                            this.stage = 8;
                                        }
                                        byte level = this.stage;
                                        this.timer = 0;
                                        this.tickDelay -= 15;
                                        this.initLanePositions(level);
                                        this.levelActive = true;
                                        this.needsRedraw = false;
                                        for (byte i = 0; i < this.unitCount; i++) {
                                            this.units[i].reset();
                                            this.units[i].posX = this.laneX[i];
                                            this.units[i].posY = this.laneY[i];
                                        }
                                        for (byte i = 0; i < this.laneBusy.length; i++) {
                                            this.laneBusy[i] = 0;
                                        }
                                        for (byte i = 0; i < this.slotBusy.length; i++) {
                                            this.slotBusy[i] = 0;
                                        }
                                        this.slotAmmo[0] = this.ammoPerSlot[0];
                                        // Stages 3-4 switch to overlay 0 and stages 5-8 to overlay
                                        // 1. All images and overlays are released and System.gc()
                                        // is requested before the needed overlay loads. Waves are
                                        // 9 ticks on stages 3-4, 8 on 5-6 and 12 on 7-8; stage 2
                                        // keeps the earlier value.
                                        if (level == 3 || level == 4) {
                                            this.freeImages();
                                            this.releasePauseBackground();
                                            this.freeOverlayTwo();
                                            this.freePauseBackground();
                                            this.releaseOverlayTwo();
                                            System.gc();
                                            this.reloadPauseBackground();
                                            this.waveLength = 9;
                                        }
                                        if (level != 5 && level != 6) {
                                            if (level == 7 || level == 8) {
                                                this.freeImages();
                                                this.releaseOverlayTwo();
                                                this.releasePauseBackground();
                                                this.freePauseBackground();
                                                this.freeOverlayTwo();
                                                System.gc();
                                                this.reloadOverlayTwo();
                                                this.waveLength = 12;
                                            }
                                        } else {
                                            this.freeImages();
                                            this.freeOverlayTwo();
                                            this.releasePauseBackground();
                                            this.freePauseBackground();
                                            this.releaseOverlayTwo();
                                            System.gc();
                                            this.loadOverlayTwo();
                                            this.waveLength = 8;
                                        }
                                        this.selectedSlot = 0;
                                        this.spawnLane = this.randomBelow(3);
                                        this.laneA = 0;
                                        this.laneB = 0;
                                        // Stage 2 keeps maxSlotIndex 0 from stage 1; stages 3, 5
                                        // and 6 allow slot 1, and 4, 7 and 8 allow slot 2.
                                        if (level != 3 && level != 5 && level != 6) {
                                            if (level == 4 || level == 7 || level == 8) {
                                                this.maxSlotIndex = 2;
                                            }
                                        } else {
                                            this.maxSlotIndex = 1;
                                        }
                                        this.goonsShot = 0;
                                        this.hostagesShot = 0;
                                        this.tickCounter = 0;
                                        this.levelActive = true;
                                        this.gameOver = false;
                                        this.lives = this.maxLives;
                                        this.armor = this.maxArmor;
                                        this.shakeActive = false;
                                        this.shakeFlag = false;
                                        this.upgradeCCount = 1;
                                        this.upgradeACount = 1;
                                        this.upgradeBCount = 1;
                                        this.pendingUpgradeA = false;
                                        this.pendingUpgradeB = false;
                                        this.pendingUpgradeC = false;
                                        this.upgradeAActive = false;
                                        this.upgradeBActive = false;
                                        this.upgradeCActive = false;
                                        this.waitingSpawn = false;
                                    }
                                }
                                // While the card is up, stageCleared stays set, so the next tick
                                // comes back through this branch.
                                if (!this.cutscene) {
                                    this.stageCleared = false;
                                }
                            }
                        }
                        if (this.playing) {
                            // tickCounter counts every tick, shake ticks included, while the stage
                            // clock moves only on normal ticks.
                            this.tickCounter++;
                            if (this.hitFlag) {
                                this.hitFlag = false;
                            }
                            if (this.waitingSpawn && this.spawnCooldown > 0) {
                                this.spawnCooldown--;
                            }
                            // Shake timeline after the key: three 250 ms ticks with shakeActive
                            // (step 0 to 1, 1 to 2, then end), then shakeCount 1 to 4 with the row
                            // cleared at 3, and one more tick to drop shakeFlag. The row is hit on
                            // the sixth tick, about 1.5 s after the key.
                            if (this.shakeActive) {
                                if (this.shakeStep < 2) {
                                    this.shakeStep++;
                                } else {
                                    this.shakeActive = false;
                                    this.shakeFlag = true;
                                    this.shakeCount = 0;
                                    this.shakeStep = 0;
                                }
                                Thread.sleep(250L);
                            } else if (this.shakeFlag) {
                                if (this.shakeCount < 4) {
                                    this.shakeCount++;
                                    if (this.shakeCount == 3) {
                                        // shakeKind 0-2 came from a top-row key and 3-5 from a
                                        // bottom-row key.
                                        if (this.shakeKind < 3) {
                                            this.hitLaneGroup((byte)0);
                                        } else if (this.shakeKind >= 3) {
                                            this.hitLaneGroup((byte)1);
                                            if (this.shakeFlag && this.shakeKind >= 3 && this.stripLoaded == 0) {
                                                Image.createImage("/car_strip1.png");
                                                this.stripLoaded = 1;
                                            }
                                        }
                                    }
                                } else {
                                    this.shakeFlag = false;
                                    this.shakeCount = 0;
                                }
                                Thread.sleep(250L);
                            } else {
                                // Stage clock: stages 1-6 stop spawning after 180 ticks and end
                                // after 200, and stage 7 uses 280 and 300. Stage 8 ends the whole
                                // run after 300 as a completed game. Example: stage 1 at 200 ms
                                // per tick spends at least 40 s in these sleeps.
                                Thread.sleep(this.tickDelay);
                                this.timer++;
                                if (!this.gameOver) {
                                    if (this.stage != 1 && this.stage != 2) {
                                        if (this.stage != 3 && this.stage != 4) {
                                            if (this.stage != 5 && this.stage != 6) {
                                                if (this.stage == 7) {
                                                    if (this.timer > 300) {
                                                        this.stageCleared = true;
                                                    } else if (this.timer > 280) {
                                                        this.levelActive = false;
                                                    }
                                                } else if (this.stage == 8) {
                                                    if (this.timer > 300) {
                                                        this.gameOver = true;
                                                        this.redrawRequired = true;
                                                        this.gameComplete = true;
                                                    } else if (this.timer > 280) {
                                                        this.levelActive = false;
                                                    }
                                                }
                                            } else if (this.timer > 200) {
                                                this.stageCleared = true;
                                            } else if (this.timer > 180) {
                                                this.levelActive = false;
                                            }
                                        } else if (this.timer > 200) {
                                            this.stageCleared = true;
                                        } else if (this.timer > 180) {
                                            this.levelActive = false;
                                        }
                                    } else if (this.timer > 200) {
                                        this.stageCleared = true;
                                    } else if (this.timer > 180) {
                                        this.levelActive = false;
                                    }
                                }
                            }
                            // Spawning needs the stage still active, no game over, and the clock
                            // past 25.
                            if (this.levelActive && !this.gameOver && this.timer > 25) {
                                this.spawnUnit();
                            }
                            if (!this.gameOver) {
                                this.updateUnits();
                            }
                            if (this.stage == 1) {
                                this.bonusTick++;
                            }
                            // At most one upgrade becomes pending per tick, checked in the order
                            // A, C, B. A needs more than 15 × count goons shot and armor < 3. C
                            // needs stage > 1 and more than 7 × count goons. B needs more than 20
                            // × count goons and lives < 4. Each count rises after it fires, so the
                            // next threshold moves up: C comes at 8, then at 15.
                            if (!this.pendingUpgradeA && this.goonsShot > this.upgradeACount * 15 && this.armor < 3) {
                                this.pendingUpgradeA = true;
                                this.upgradeACount++;
                            } else if (this.stage > 1 && !this.pendingUpgradeC && this.goonsShot > this.upgradeCCount * 7) {
                                this.pendingUpgradeC = true;
                                this.upgradeCCount++;
                            } else if (!this.pendingUpgradeB && this.goonsShot > this.upgradeBCount * 20 && this.lives < 4) {
                                this.pendingUpgradeB = true;
                                this.upgradeBCount++;
                            }
                        }
                    }
                    catch (Exception e) {}
                    // Runs even when the tick body threw, since the exception above is caught and
                    // ignored.
                    if (this.playing) {
                        // Losing the last life runs phases 0, 1 and 2, one second apart, which
                        // paintFrame uses to pick the game-over text. gameOverShown keeps this
                        // sequence from running more than once. A stage end due on the same
                        // tick is dropped, so the game over stands.
                        if (this.lives <= 0 && !this.gameOverShown) {
                            this.gameOver = true;
                            this.stageCleared = false;
                            this.flashing = false;
                            this.flashFrame = 0;
                            this.phase = 0;
                            try {
                                Thread.sleep(1000L);
                            }
                            catch (Exception e) {}
                            this.phase = 1;
                            try {
                                Thread.sleep(1000L);
                            }
                            catch (Exception e) {}
                            this.phase = 2;
                            try {
                                Thread.sleep(1000L);
                            }
                            catch (Exception e) {}
                            this.redrawRequired = true;
                            this.gameOverShown = true;
                        }
                        // An empty selected slot falls back to slot 0 with the reload prompt. If
                        // slot 0 still has ammo, the prompt clears on the next tick, so emptying
                        // slot 1 or 2 shows it for a single tick.
                        if (this.slotAmmo[this.selectedSlot] <= 0) {
                            this.selectedSlot = 0;
                            this.flashing = true;
                        } else {
                            this.flashing = false;
                            this.flashFrame = 0;
                        }
                        if (!this.gameOver && !this.redrawRequired) {
                            this.redrawRequired = true;
                        }
                    }
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Draws the gameplay frame; paint calls it for states 1, 4, 17 and 18, and for menu pages 1
     * and 3.
     */
    private void paintScene(Graphics graphics) {
        this.paintFrame(graphics);
    }
}
