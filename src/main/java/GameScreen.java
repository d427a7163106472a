/*
 * Runs a 128×128 MIDP canvas game on its own thread. run() measures each frame, handles pause and
 * resume, and advances whichever numbered state is held in state2; render() draws the matching
 * screen. At startup, loadResources() takes one step per frame behind splash screens, and then
 * menus built by buildMenu() send choices through onAction() and onSoftKey(). A stage begins in
 * startStage() and follows a spawn schedule from buildEvents(), while updateRace() moves units,
 * effects and two crosshair actors that key presses attach to numbered targets. Between stages,
 * setScreen() animates a sliding label bar and panel, counts bonuses and opens a shop, and
 * finishStage() and writeSave() keep high scores and progress in save record 0.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class GameScreen extends BaseCanvas implements ThemeTables, Runnable {

   /**
    * Filled once from the MIDlet-Version application property in loadTexts and kept across later
    * text reloads, then substituted for %version% in menu text 3.
    */
   private static String appVersion = null;
   /**
    * Indexed by splashIndex. Entry 1 stays null because splash 1 is read from /anim.bin as two
    * images instead of a PNG file.
    */
   private static final String[] splashFiles = {"/logo_pub.png", null, "/title_128x128.png"};
   private static final String[] monsterFiles = {"/frank.bin", "/bones.bin", "/fang.bin", "/lycan.bin", "/mummy.bin", "/devil.bin", "/ghost.bin", "/zombie.bin", "/girl.bin"};
   private static final String[] bgFiles = {"/cave-128.png", "/aztec-128.png", "/grave-128.png", "/lab-128.png", "/town-128.png"};
   /**
    * Milliseconds each splash stays up, copied into timerMs when the splash loads; state 90 waits
    * for timerMs to run out before taking the next loading step.
    */
   private static final int[] splashDelays = {2000, 4000, 4000};
   private static final int[] splashColors = {0xff000000, 0xff000000, 0xff141626};
   /**
    * Pixel width of each digit 0–9 for the combo counter, which places digits from right to left;
    * the width of digit 1 is one less than the others.
    */
   private static final int[] digitWidths = {5, 4, 5, 5, 5, 5, 5, 5, 5, 5};
   /**
    * Vertical curve offset per lane, used for projectiles thrown in onUnitEvent event 3; the
    * offset grows in size with the lane number.
    */
   private static final int[] launchOffsets = {-40, -55, -70};
   /**
    * Muzzle-flash offsets from the weapon image, indexed by the crosshair's animOffset together
    * with iconDy.
    */
   private static final int[] iconDx = {5, 9, 5};
   private static final int[] iconDy = {-5, -5, -10};
   /**
    * Vertical step after each stats row, parallel to statRowIds; the fourth row is followed by
    * extra space.
    */
   private static final int[] statRowSteps = {12, 12, 12, 18, 12, 0};
   /**
    * Column centres of the three high-score columns, parallel to gearTextIds.
    */
   private static final int[] headerX = new int[]{16, 56, 98};
   /**
    * Icon frame for each soft-key action value 0–4 given to setButtons; values 0 and 1 share frame
    * 0.
    */
   private static final int[] buttonIconFrames = new int[]{0, 0, 2, 1, 3};
   /**
    * Text ids of the seven stage bonuses, indexed like bonusValues and bonusCash.
    */
   private static final int[] bonusTextIds = {13, 14, 15, 16, 17, 18, 19};
   private static final int[] gearTextIds = {39, 40, 41};
   /**
    * Text ids of the six stats rows; render fills the value column for ids 20 and 24–28.
    */
   private static final int[] statRowIds = {24, 25, 26, 27, 20, 28};
   private static final int[] menuIds = {8, 9};
   /**
    * Label ids of each menu id passed to buildMenu. Menus 3, 4 and 6 share the two-entry menuIds
    * list. Menu 7 uses only the length, five, because its entries are generated numbered labels.
    */
   private static final int[][] menuLayouts = new int[][]{
      {0, 1, 2, 7, 3, 22, 20, 4}, {27, 28, 29, 30}, {19, 38, 41, 16, 17, 15}, menuIds, menuIds, {5, 6}, menuIds, new int[5], new int[]{32, 31, 24, 33}, {34, 35, 36}, {39, 40},};
   /**
    * Header label per menu id, used by states 70 and 71; -1 leaves menu 11, the language list,
    * without a header.
    */
   private static final int[] stateIcons = {12, 2, 3, 11, 10, 13, 18, 20, 22, 37, 38, -1};
   /**
    * Hint text ids, indexed by the id passed to showHint.
    */
   private static final int[] infoTextIds = {29, 30, 31, 32, 3};
   /**
    * Menu label ids paired with the same hint ids. State 72 takes its header from this table, and
    * onAction 6 reselects the matching menu entry when a hint closes.
    */
   private static final int[] stateSprites = {27, 28, 29, 30, 7};
   private static final int[] barColors = {0xff3fa10e, 0xff9dcf0a, 0xffffd400, 0xffff6a00, 0xffff0000};
   /**
    * Its length of seven fixes how many sounds loading step 3 reads, one per frame.
    */
   private static final int[] soundFormats = new int[7];
   public static final int[] GUN_SOUNDS = {4};
   public static final int[] SHOTGUN_SOUNDS = {5};
   /**
    * The three empty lists make the playRandomSound calls in setScreen play nothing. slotGroupA is
    * the frame gap between scheduled events for each round. laneMultipliers is how many
    * consecutive events one group choice fills in buildEvents, and laneIndexes maps that choice to
    * the side stored per event.
    */
   private static final int[] noIdsA = new int[0], noIdsB = new int[0], noIdsC = new int[0], slotGroupA = {6, 5, 4},
          laneMultipliers = {1, 2, 3},
          laneIndexes = {0, 1, 2};
   /**
    * Number of worlds to clear in each round; when worldIndex reaches this value, gameWon is set.
    */
   public static final int[] STAGE_INDEX = {3, 4, 5};
   /**
    * Event slots scheduled for a normal stage of each world; buildEvents fills every slot with
    * either a spawn or a gap.
    */
   private static final int[] roundTargets = {100, 150, 200, 220, 240};
   /**
    * Group weights for normal stages, one row per worldIndex*3+stageIndex. Entry i is how many
    * runs of laneMultipliers[i] events the group gets. Example: {12, 4, 0} gives 16 runs that fill
    * 12·1 + 4·2 = 20 spawn slots.
    */
   private static final int[][] carStats = new int[][]{{16, 0, 0}, {12, 4, 0}, {10, 3, 2}, {14, 6, 4}, {14, 7, 5}, {14, 8, 6}, {24, 9, 8}, {24, 10, 8}, {28, 10, 8}, {30, 10, 10}, {45, 20, 0}, {32, 14, 10}, {40, 10, 8}, {44, 12, 8}, {48, 14, 8},};
   /**
    * Weights of the nine unit kinds per stage row, parallel to carStats; buildEvents hands out
    * kinds in proportion to them.
    */
   private static final int[][] laneBonuses = new int[][]{{0, 0, 1, 0, 0, 0, 0, 0, 0}, {0, 0, 3, 0, 1, 0, 0, 0, 0}, {0, 0, 1, 0, 1, 0, 0, 0, 0}, {1, 0, 2, 0, 2, 0, 0, 0, 0}, {4, 0, 2, 0, 2, 0, 0, 0, 1}, {4, 0, 1, 2, 1, 0, 0, 0, 1}, {1, 4, 0, 2, 1, 0, 0, 0, 1}, {1, 3, 0, 3, 1, 0, 0, 2, 0}, {1, 2, 0, 2, 1, 0, 0, 3, 1}, {2, 1, 0, 0, 0, 0, 1, 1, 0}, {0, 0, 0, 0, 0, 0, 1, 1, 0}, {2, 2, 1, 0, 1, 0, 3, 2, 0}, {0, 0, 2, 0, 2, 3, 0, 0, 0}, {0, 1, 2, 0, 2, 4, 0, 1, 0}, {1, 1, 1, 1, 1, 3, 0, 1, 0},};
   /**
    * Boss unit type spawned at the start of the boss stage (stage 3) of each world.
    */
   private static final int[] stageKinds = {0, 1, 2, 3, 6};
   /**
    * For each world's boss stage: the unit kind of every scheduled event, and how many of the 100
    * event slots are spawns rather than gaps.
    */
   private static final int[] bossLanes = {2, 0, 7, 8, 6}, bossCounts = {12, 16, 24, 10, 0};
   /**
    * Boss lives indexed [roundIndex][worldIndex], passed to Unit.setBossLives only in stage 3.
    */
   private static final int[][] bossLifeCounts = new int[][]{{8, 10, 15, 26, 30}, {9, 14, 18, 26, 30}, {10, 15, 20, 30, 30}};
   /**
    * Boss stage time limit in seconds per world; bossClockMs starts at this value times 1000.
    */
   private static final int[] bossTimes = {50, 70, 80, 90, 175};
   /**
    * Group and kind weights used instead of the tables while forcedLevel chooses the level: 45
    * single-event runs, all of kind 0.
    */
   private static final int[] defaultTimers = {45, 0, 0};
   private static final int defaultLaneStats[] = {1, 0, 0, 0, 0, 0, 0, 0, 0};
   /**
    * Maps worldIndex to levelSet, which picks the backdrop image and the ThemeTables rows.
    */
   public static final int[] LEVEL_ORDER = {0, 3, 2, 4, 1};
   /**
    * Placement hint passed to Unit.pickLane for kind 7, one per levelSet.
    */
   private static final int[] lookupOffsets = {-1, -1, -1, 1, -1};
   /**
    * The 0–1200 depth axis is split into four segments of these lengths, summing to 1200.
    * segmentStarts holds the start of segments 1–3 and also serves as the depth at which a unit
    * spawns on lanes 0–2.
    */
   private static final int segmentLengths[] = {250, 250, 250, 450},
          segmentStarts[] = {250, 500, 750};
   /**
    * Weapon tables indexed 0–3. Only weapon 2 is dual and drives both crosshairs, and weapons 0
    * and 3 are owned from the start.
    */
   private static final boolean[] dualWeapon = {false, false, true, false};
   private static final boolean[] ownedAtStart = {true, false, false, true};
   /**
    * weaponRank orders the choice in pickBestWeapon. Weapon 0 starts with ammo -1, which
    * consumeAmmo never decrements, so its ammo never reaches zero. ammoMax caps purchases,
    * ammoPerBuy is what one purchase adds, and ammoWithWeapon is set when the weapon itself is
    * bought. bitMasks and attackIds are parallel: a key mask found at index i targets attack id
    * attackIds[i]. itemPrices is per shop item 0–8.
    */
   private static final int[] weaponRank = {1, 2, 3, 0},
          ammoAtStart = {-1, 0, 0, 0},
          ammoMax = {0, 200, 200, 10},
          ammoPerBuy = {0, 50, 50, 1},
          ammoWithWeapon = {0, 50, 50, 0},
          bitMasks = new int[]{2, 4, 8, 16, 64, 128, 256, 512},
          attackIds = new int[]{1, 2, 3, 4, 6, 7, 8, 9},
          itemPrices = new int[]{0, 50, 500, 1500, 3000, 400, 150, 200, 0};
   /**
    * Copied into itemBought after each purchase, so only items 3 and 4 stay marked as bought; the
    * rest can be bought again.
    */
   private static final boolean[] buyUnlocks = {false, false, false, true, true, false, false, false, false};
   /**
    * Per shop item, itemAmmo is the ammo slot a purchase refills and itemWeapon is the weapon
    * shown while browsing. bonusValues are the base amounts of the seven bonuses. scrollSteps is
    * the bounce applied once the label reaches its centre; the steps sum to zero, so the text ends
    * where it stopped.
    */
   private static final int[] itemAmmo = {-1, -1, -1, -1, -1, 3, 1, 2, -1},
          itemWeapon = {-1, -1, -1, 1, 2, 3, 1, 2, -1},
          bonusValues = new int[]{100, 250, 50, 100, 50, 50, 25},
          scrollSteps = new int[]{4, 2, -2, -4};
   /**
    * Offset sequences played by ByteSequencePlayer: sway for the shop arrows, combo bar bounce,
    * crosshair marker pulse, and a single fixed frame for number markers.
    */
   private static final byte[] arrowSway = new byte[]{0, 0, 1, 2, 2, 1},
           comboBounce = {4, 2, 1, 0},
           crosshairPulse = {0, 1, 2, 3},
           markerFrames = {0};
   /**
    * Frame offset into the second set of number markers, used when drawNumber's clip flag is set.
    */
   private static final int markerFrameCount = markerFrames.length;
   /**
    * Per-row horizontal pixel offsets for the wavy row effects: bandShifts for the highlighted
    * menu or score row, bandShifts2 for the animated splash, and bandShifts3 for the dissolve
    * after a menu choice.
    */
   private static final int[] bandShifts = {0, 0, 1, 1, 1, 1, 1, 0, 0, -1, -1, -1, -1, -1},
           bandShifts2 = {0, 0, 1, 1, 1, 2, 2, 2, 2, 2, 1, 1, 1, 0, 0, -1, -1, -1, -2, -2, -2, -2, -2, -1, -1, -1},
           bandShifts3 = {5, 8, 9, 7, 3, -2, -10};
   /**
    * Per-round end-of-game points: each stage reached is worth SCORE_STEPS, and finishing the
    * round adds DIST_STEPS.
    */
   public static final int[] SCORE_STEPS = {0, 250, 500},
           DIST_STEPS = new int[]{0, 1000, 5000};
   /**
    * High-score table restored by the constructor and by choice 8 in menu 6.
    */
   private static final int[] defaultScores = new int[]{500, 250, 100, 50, 10},
           defaultLevels = new int[]{0, 0, 0, 0, 0};
   private static final char[] digitChars = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9'};
   /**
    * Order in which the nine unit types parade in the ending.
    */
   private static final int[] endingOrder = {2, 4, 0, 3, 1, 7, 6, 5, 8};

   private Main midlet;
   private int state2;          //	actual render state
   private int loadStep;              //	loading step index
   private int saved;                 //	state to return to after pause
   /**
    * Milliseconds since the last setPhase, which resets it to zero; state 11 waits on it.
    */
   private int elapsedMs;
   /**
    * Measured length of the last frame in milliseconds, set by updateTimer.
    */
   private int frameMs;
   /**
    * While positive, run skips all state logic and input for the frame, only counting it down.
    */
   public int shakeMs;
   /**
    * While positive, keyPressed drops keys and render hides the soft-key icons.
    */
   public int flashMs;
   public int timerMs;
   private Thread thread;
   private boolean running;
   /**
    * Frames left in which the backdrop and static panel text get redrawn; setPhase adds two,
    * onAction 4 and 5 set two, and render counts it down.
    */
   private int hintTicks;
   /**
    * Same role as hintTicks for menu panels after the highlighted entry moves.
    */
   private int bannerTicks;
   /**
    * Set when the save record can be neither read nor written at startup; writeSave then does
    * nothing.
    */
   private boolean saveDisabled = false;
   /**
    * Set from onHide and handled on the game thread at the top of the next frame.
    */
   private boolean pauseRequested;
   private boolean selectPending;
   /**
    * Frames until play jumps to the next forced level; startStage clears it, and nothing here sets
    * it positive.
    */
   private int nextLevelTimer = 0;
   private boolean introDone = true;
   private int introTimer;
   private int splashIndex = -1;
   private boolean splashReady;
   private boolean gameReady = false;
   /**
    * Next sound to load in step 3, also counted into the loading bar.
    */
   private int loadIndex;               //	sound loading index
   private int loadBonus;
   private int monsterIndex;              //	monster data index
   private String localeName;             //	locale (abbreviation)
   private String[] localeCodes;            //	abbreviations of locales
   private String[] localeNames;            //	language names
   private String[] labelTexts;
   private String[] menuTexts;
   private String[] creditsTexts;             //	credits texts
   private String[] bossNames;
   private String[] monsterNames;             //	name of monster
   private String[] shopTexts;
   private String[] infoTexts;
   /**
    * Output of layoutText. Render reads index 1 as the height of the laid-out text block.
    */
   private int[] textWidths = new int[512];
   private int headerIndex;
   private boolean hasHeaderIcon;
   private String subtitle;
   /**
    * -1 until a menu choice has played its dissolve animation; it then holds the chosen row, so
    * the second onAction call carries the choice out.
    */
   private int pendingRow;
   /**
    * panelHeight and slideY move toward their targets each frame in run, by 4 and 8 pixels.
    */
   private int panelHeight;
   private int panelHeightTarget;
   private int slideY;
   private int slideTarget;
   /**
    * Left edge of the label buffer on screen, the resting position that centres the text, and the
    * x beyond which a leaving label lets the panel close.
    */
   private int textX2;
   private int textCenter;
   private int textEndX;
   private int speedStep;
   private int holdTimer;        //	do not scroll time
   private boolean scrollDone;
   private boolean scrollOut;
   private boolean transitionDone;        //	moving off text finished
   /**
    * Which transition setScreen started; run's second switch decides what follows once it
    * finishes.
    */
   private int screenPhase;
   /**
    * Credits page 0–3, with two creditsTexts lines per page; it is also the frame counter for
    * state 30.
    */
   private int cursorFrame;
   private boolean actionLocked;           //	acknowledge the action
   /**
    * lifeSlots is the number of life pips shown (3 at start, up to 9 through purchases); lives is
    * how many of them are full.
    */
   private int lives, lifeSlots;
   private int totalScore;
   /**
    * Bonus still to be counted up on the tally screen. totalScore already includes it, so the
    * screen shows totalScore - roundScore.
    */
   private int roundScore;
   /**
    * Progress points added by the last game-ending finishStage, shown on the stats screen.
    */
   private int stageScore;
   private int[] ammo = new int[4];
   private boolean[] weaponOwned = new boolean[4];
   private boolean gameWon;
   private int shotCount;
   private int hitCount;
   private int monstersKilled;
   private int monstersEscaped;
   private int girlsSaved;
   /**
    * Milliseconds updateRace waits before play resumes, set to 800 on resume from pause or menu.
    */
   public int blockTimer;
   public boolean paused;
   /**
    * Set once the schedule is used up or a boss dies; the stage then ends when timeLeft runs out
    * with the field empty.
    */
   private boolean finishing;
   private boolean gameActive;
   private boolean timeUp;
   private boolean inShop;
   private int timeLeft;
   /**
    * Stage bonus conditions, all reset to true in startStage and cleared by loseLife, shootMiss
    * and a lost girl.
    */
   private boolean noLifeLost;
   private boolean noMiss;
   private boolean noGirlLost;
   private int maxCombo;
   private int bestStreak;
   private boolean girlReachedEnd;
   private boolean bossSpawned;
   /**
    * Frames during which another loseLife call has no effect.
    */
   private int lifeLossCooldown;
   private int blinkTicks;
   private boolean blink;
   /**
    * Boss stage limit in seconds (0 outside boss stages, which also switches the HUD to the money
    * counter); bossClockMs is the time remaining.
    */
   private int bossTime;
   private int bossClockMs;
   private int weapon;
   private int comboCount;
   private int comboTimer;
   private int bonusTimer;
   /**
    * Amount earned by each of the seven bonuses, filled when a stage is cleared.
    */
   private int[] bonusCash = new int[7];
   /**
    * Bonus currently shown on the tally screen; entries with zero cash are skipped.
    */
   private int phaseIndex;
   /**
    * Set once the current bonus has been subtracted from roundScore, so returning to state 12 does
    * not subtract it again.
    */
   private boolean phaseWait;
   /**
    * Which of the eight attack ids are held by live units. slotOrder is a shuffled visiting order,
    * slotCursor the last position visited, and slotCount how many are taken.
    */
   private boolean[] slotUsed = new boolean[8];
   private int slotCount;
   private int[] slotOrder = new int[8];
   private int slotCursor;
   /**
    * crosshairA is kept as the one further left, and updateRace swaps the references when the two
    * cross. crosshairDefault always refers to the same actor as crosshairB and breaks ties when
    * choosing between them.
    */
   private MovingActor crosshairA,
           crosshairB,
           crosshairDefault;
   /**
    * topLevels stores worldIndex*4+stageIndex for each score.
    */
   private int[] topScores = new int[5];
   private int[] topLevels = new int[5];
   /**
    * Row of the newest high score, or 5 when the last game made no entry.
    */
   private int bestSlot = 5;
   private int itemIndex;
   /**
    * Whether each shop item can be bought now, and whether it is marked as already bought.
    */
   private boolean[] itemEnabled = new boolean[9];
   private boolean[] itemBought = new boolean[9];
   /**
    * False after startStage; state 10 loads the level on one frame and moves on the next.
    */
   private boolean levelLoaded;
   /**
    * Index into ThemeTables rows and bgFiles for the current level.
    */
   private int levelSet;
   private int[] bandTop = new int[5];     //	Y-offsets for landscape layers
   /**
    * Band heights matching bandTop, both filled by loadLevel.
    */
   private int[] bandHeight = new int[5];
   /**
    * Screen y at which units on each of the three lanes are drawn.
    */
   private int[] laneTops = new int[3];
   private SpriteSheet backdropSheet = new SpriteSheet(),
           hudSheet = new SpriteSheet();
   public int worldIndex,
           stageIndex,
           roundIndex,
           eventCount;              //	number of events
   /**
    * Spawn schedule from buildEvents: the kind for each slot (-1 means a gap) and the side passed
    * to Unit.pickLane. The 300 entries cover the largest eventCount, 240.
    */
   private int[] eventKinds = new int[300],
           eventSides = new int[300];
   /**
    * Frames between events, frames until the next event, and the next schedule slot.
    */
   private int eventStep,
           eventCountdown,
           eventCursor;
   /**
    * Level set chosen from menu 7, or -1 for normal play. While set, lives are not lost and the
    * schedule repeats without end.
    */
   private int forcedLevel = -1;
   private boolean cheatsShown = false,
           invincible = false;
   private int selectedSound,              //	sound picked in the sound test
           selectedStage,              //	currently selected stage
           selectedWorld,              //	currently selected world
           endingIndex;
   /**
    * The single unit shown in the ending parade, retyped for each entry.
    */
   private Unit endingUnit = new Unit();
   /**
    * Row index into the wavy offset tables, advanced each frame in states 31, 70, 71 and splash 1.
    */
   private int scrollIndex;
   private DigitCounter hudPanel;
   private ByteSequencePlayer crosshairAnim,
           comboAnim,
           markerAnim,
           arrowAnim;
   /**
    * Table read by sqrt, loaded from /preload.bin.
    */
   private int[] lookupTable;
   private Image imgMenuBg,
           imgSplash,
           imgSplashAnim,
           imgMsgBuf;
   private Graphics msgGraphics;
   private Image imgBarEdge,
           imgHudBg,
           imgMoneyOff,
           imgClock,
           imgLifeIcon,
           imgComboBar,
           imgFlag;
   private Image[] weaponImages = new Image[4];
   private Image[] muzzleFlashes = new Image[3];
   private SpriteSheet iconSheet,
           markerSheet,
           numberMarkSheet,
           numberSheet,
           lifeSheet,
           shopSheet,
           timerDigits;

   /**
    * Fills a dark band from destY-2 to destY+destH+2 with edge images above and below, then leaves
    * the clip set to the band's inner area so text drawn next cannot spill out.
    */
   private void drawBar(final Graphics g, final int destY, final int destH) {
      g.setClip(0, 0, 128, 128);
      g.setColor(0xff1a1a1a);
      g.fillRect(0, destY - 2, 128, destH + 4);
      g.drawImage(imgBarEdge, 0, destY - 1, Graphics.TOP | Graphics.LEFT);
      g.drawImage(imgBarEdge, 0, destY + destH, Graphics.TOP | Graphics.LEFT);
      g.setColor(0xff000000);
      g.fillRect(0, destY + destH + 2, 128, 1);
      g.setClip(0, destY, 128, destH);
   }

   public final void playOnce(final int s) {
      playSound(s, 1);
   }

   /**
    * Plays one random id from lids; an empty list plays nothing.
    */
   public final void playRandomSound(final int[] lids) {
      if (lids.length > 0) {
         playSound(lids[randomInt(lids.length)], 1);
      }
   }

   /**
    * Maps world x 0–1200 to screen x from -30 to 158. Example: 600 gives 600*188/1200 - 30 = 64,
    * the screen centre.
    */
   public static int toScreenX(final int x) {
      return x * 188 / 1200 - 30;
   }

   /**
    * Inverse of toScreenX up to integer rounding: 64 gives 94*1200/188 = 600.
    */
   public static int fromScreenX(final int sx) {
      return (sx + 30) * 1200 / 188;
   }

   /**
    * Walks the four depth segments until p falls inside one, then interpolates between that
    * segment's screen bounds from boundsB; the last segment ends at 116. The loop's only exit is
    * finding the segment, so p must be below 1200. Example: p = 300 skips 250 and lands in segment
    * 1 at 50/250 of the way.
    */
   public final int toScreenY(int p) {
      int i = 0;
      while (true) {
         final int len = segmentLengths[i];
         if (p < len) {
            final int from = i == 0 ? 0 : boundsB[levelSet][i - 1];
            return from + ((i == 3 ? 116 : boundsB[levelSet][i]) - from) * p / len;
         }
         p -= len;
         i++;
      }
   }

   /**
    * Inverse of toScreenY. It finds the first bound above val; once val passes every bound, i ends
    * past the last one and the range runs to 116. Example: val between bounds[0] and bounds[1]
    * gives 250 + (val - bounds[0]) * 250 / (bounds[1] - bounds[0]).
    */
   public final int fromScreenY(final int val) {
      final int[] bounds = boundsB[levelSet];
      int i = 0;
      int from = 0;
      int to = 0;
      for (; i < bounds.length; i++) {
         to = bounds[i];
         if (val < to) {
            break;
         }
         from = to;
         to = 116;
      }
      return (i == 0 ? 0 : segmentStarts[i - 1]) + (val - from) * segmentLengths[i] / (to - from);
   }

   private void loadLevel() {
      // buildEvents runs first; it reads worldIndex, stageIndex, roundIndex and forcedLevel, not
      // levelSet.
      buildEvents();
      if (forcedLevel >= 0) {
         levelSet = forcedLevel;
      } else {
         levelSet = LEVEL_ORDER[worldIndex];
      }
      // Both sheets are released and garbage collected before the new background is created, so
      // only one backdrop is held at a time. A load failure is ignored.
      try {
         backdropSheet.release();
         hudSheet.release();
         BaseCanvas.collectGarbage();
         Image roadImg = Image.createImage(bgFiles[levelSet]);
         backdropSheet.setFrameWidths(roadImg, 128, baseA[levelSet]);
      } catch (Exception ex) {
      }
      // a is the bottom of the band being placed, starting at the playfield height 116.
      int a = 116,
              b;
      final int[] roadSpots = boundsA[levelSet],
              extentA = baseA[levelSet],
              extentB = baseB[levelSet],
              extentC = baseC[levelSet];
      int band;
      // Visits bands 3 down to -1, filling bandTop and bandHeight from index 4 down to 0. Each
      // band runs from a top computed from the ThemeTables rows down to the previous band's
      // anchor; band -1 starts at 0, covering the sky down to the last anchor.
      band = 4;
      while (--band > -2) {
         if (band >= 0) {
            b = roadSpots[band] + extentA[band] - extentC[band];
         } else {
            b = 0;
         }
         this.bandTop[band + 1] = b;
         this.bandHeight[band + 1] = a - b;
         if (band < 0) {
            break;
         }
         a = roadSpots[band] + extentB[band];
      }
      // Fills lanes 2, 1 and 0 from the table rows one above each lane index.
      for (band = 3; --band >= 0;) {
         this.laneTops[band] = boundsA[levelSet][band + 1] + baseB[levelSet][band + 1];
      }
   }

   /**
    * Registers this screen as the static back-reference for Unit and EffectSprite, starts from the
    * default high scores, and then enters splash and loading state 90.
    */
   public GameScreen(final Main m, final Display display) {
      super(m);
      this.midlet = m;
      Unit.world = this;
      EffectSprite.renderer = this;
      System.arraycopy(defaultScores, 0, this.topScores, 0, 5);
      System.arraycopy(defaultLevels, 0, this.topLevels, 0, 5);
      // A missing or unreadable record is replaced by writing the current state. Saving is
      // disabled only if that write also fails.
      if (!this.loadSave() && !this.writeSave()) {
         this.saveDisabled = true;
      }
      this.setPhase(90);
   }

   /**
    * Creates the game thread only once; a second call does nothing while thread is set.
    */
   public final void start() {
      if (this.thread == null) {
         this.thread = new Thread(this);
         this.thread.start();
      }
   }

   /**
    * Clearing running ends run's loop after the current frame; run then saves and destroys the
    * MIDlet.
    */
   public final void stop() {
      this.releaseSound();
      this.running = false;
      this.thread = null;
   }

   /**
    * Restarting the frame clock here keeps time spent hidden from counting as one long frame.
    */
   public final void onShow() {
      this.timestamp = System.currentTimeMillis();
   }

   public final void onHide() {
      this.pauseRequested = true;
   }

   /**
    * One iteration per frame: timing, pause and resume, then the current state's logic, with the
    * shared label bar and panel animation after the first switch. The loop ends only through
    * stop() or an exception; either way the state is saved and the MIDlet is destroyed.
    */
   public final void run() {   // Looping thread
      this.running = true;
      try {
         while (this.running) {
            this.flush();
            this.updateTimer();
            // Pausing is ignored before loading has finished and in states 80 and 90; otherwise
            // the current state is kept in saved and the pause screen is shown.
            if (this.pauseRequested) {
               this.pauseRequested = false;
               this.releaseSound();
               if (this.gameReady && this.state2 < 80) {
                  this.saved = this.state2;
                  this.resetState();
                  this.setPhase(80);
               }
            }
            if (this.selectPending) {
               this.selectPending = false;
               // States 70 and 72 set the inherited state field before being re-entered. Resuming
               // play (state 0) adds an 800 ms block, so updateRace does not restart on the same
               // key press.
               if (this.saved == 70) {
                  this.state = 1;
                  this.setPhase(70);
               } else if (this.saved == 72) {
                  this.state = 2;
                  this.setPhase(72);
               } else {
                  this.setPhase(this.saved);
                  if (this.state2 == 0) {
                     this.blockTimer = 800;
                  }
               }
            }
            // A shake freezes everything but the countdown: no update, input or state logic runs
            // until shakeMs drops to zero or below.
            if (this.shakeMs > 0) {
               this.shakeMs -= this.frameMs;
               continue;
            }
            if (this.shakeMs < 0) {
               this.shakeMs = 0;
            }
            if (this.flashMs > 0) {
               this.flashMs -= this.frameMs;
            }
            this.update(this.frameMs);
            this.handleInput();

            if (this.gameReady) {
               this.hudPanel.step();
               this.arrowAnim.advance();
            }
            switch (this.state2) {
               case 0:
                  this.updateRace();
                  continue;
               case 10:
                  // The level loads on one frame and the next frame moves on. A normal game's
                  // first stage first slides the pending label out and shows text 44 (screen 0,
                  // then screen 12 and state 32); every other stage goes straight to screen 1.
                  if (this.levelLoaded) {
                     if (this.worldIndex == 0 && this.stageIndex == 0 && this.forcedLevel < 0) {
                        this.scrollDone = true;
                        this.scrollOut = true;
                        this.speedStep = 0;
                        this.transitionDone = false;
                        this.setPhase(20);
                        continue;
                     }
                     this.setScreen(1);
                     continue;
                  }
                  this.loadLevel();
                  this.levelLoaded = true;
                  continue;
               case 11:
                  // Waits one second on the tally screen. Then it shows the next bonus if
                  // phaseIndex is still below 7, otherwise it moves to the end-of-stage screen 14.
                  if (this.elapsedMs >= 1000) {
                     if (this.phaseIndex < 7) {
                        this.setScreen(6);
                        continue;
                     }
                     this.setPhase(14);
                  }
                  continue;
               case 12:
               case 30:
               case 51:
                  break;
               case 13:
                  // Holds while the HUD counter is still rolling toward its target, unless the
                  // player pressed key 1 to skip.
                  if (this.hudPanel.changed && !this.actionLocked) {
                     continue;
                  }
                  this.phaseWait = true;
                  this.setPhase(12);
                  continue;
               case 20:
                  // Only some screen phases animate the crosshair, combo and marker players; every
                  // phase then falls through to the shared bar logic below.
                  if (this.screenPhase == 1 || this.screenPhase == 12
                          || this.screenPhase == 2 || this.screenPhase == 3) {
                     this.advanceAnims();
                  }
                  break;
               case 70:
                  // introTimer counts down only when positive, and the menu music starts on the
                  // frame it crosses zero.
                  if (this.introTimer > 0 && (this.introTimer -= this.frameMs) <= 0) {
                     this.playSound(0, 0);
                  }
                  // falls through
               case 31:
                  if (++this.scrollIndex >= bandShifts.length) {
                     this.scrollIndex = 0;
                  }
                  continue;
               case 71:
                  // Dissolve of a confirmed menu row: two rows per frame, finishing when every row
                  // index is past bandShifts3. The buffer is 12 rows high, so that takes 19 steps,
                  // about ten frames. The choice is then carried out through onAction with
                  // pendingRow set.
                  this.scrollIndex += 2;
                  if (this.scrollIndex >= this.imgMsgBuf.getHeight() + bandShifts3.length) {
                     this.onAction(2, this.pendingRow);
                  }
                  continue;
               case 90:
                  // scrollIndex animates only the second splash. Each loading step waits until the
                  // splash delay in timerMs has run out.
                  if (this.splashIndex == 1) {
                     this.scrollIndex++;
                     if (this.scrollIndex >= bandShifts2.length) {
                        this.scrollIndex = 0;
                     }
                  }
                  if (this.timerMs > 0) {
                     this.timerMs -= this.frameMs;
                  }
                  if (this.timerMs > 0) {
                     continue;
                  }
                  this.advanceLoading();
                  continue;
               default:
                  continue;
            }
            // scrolling label bar shared by states 12, 20, 30 and 51
            if (this.state2 == 51) {
               endingUnit.tick(this);
            }
            // Label motion: slide in 18 pixels per frame to textCenter, bounce through
            // scrollSteps, hold for holdTimer ms, bounce back, then slide right 18 pixels per
            // frame until the left edge reaches 128, which sets transitionDone.
            if (!this.transitionDone) {
               if (!this.scrollOut) {
                  if (this.scrollDone) {
                     if (this.speedStep < scrollSteps.length) {
                        textX2 = textX2 + scrollSteps[speedStep++];
                     } else if (this.state2 == 51) {
                        if (endingUnit.isFriendly) {
                           if (endingUnit.dead) {
                              this.holdTimer = 0;
                           }
                        } else if (endingUnit.type == 7) {
                           if (endingUnit.state == 4) {
                              endingUnit.hit(null);
                              this.holdTimer = 0;
                           }
                        } else if (endingUnit.posX >= 64) {
                           endingUnit.hit(null);
                           this.holdTimer = 0;
                        }
                     } else {
                        this.holdTimer -= this.frameMs;
                     }
                  }
                  // Sliding in lands exactly on textCenter because setLabel started the text a
                  // whole number of 18-pixel steps to its left.
                  if (!scrollDone) {
                     textX2 = textX2 + 18;
                     if (textX2 >= textCenter) {
                        textX2 = textCenter;
                        scrollDone = true;
                     }
                  }
                  // A skip on a bonus label zeroes the hold and clears scrollDone, so the leave
                  // branch starts directly with the 18-pixel slide and no bounce.
                  if (this.screenPhase == 6 && this.actionLocked) {
                     this.holdTimer = 0;
                     this.scrollDone = false;
                  }
                  if (this.holdTimer <= 0) {
                     this.speedStep = 0;
                     this.scrollOut = true;
                  }
               } else {
                  if (this.scrollDone) {
                     if (this.speedStep < scrollSteps.length) {
                        textX2 = textX2 - scrollSteps[speedStep++];
                     } else {
                        scrollDone = false;
                     }
                  }
                  if (!scrollDone) {
                     textX2 = textX2 + 18;
                     // Once a leaving label passes textEndX, the panel starts closing, except on
                     // screen 0, which keeps its bar for screen 12.
                     if (textX2 >= textEndX && screenPhase != 0) {
                        panelHeightTarget = 0;
                     }
                     this.transitionDone = textX2 >= 128;
                  }
               }
            }
            // Panel height moves 4 pixels per frame and clamps at the target. Example: 14 toward
            // 97 takes 21 frames.
            if (panelHeight < panelHeightTarget) {
               panelHeight = panelHeight + 4;
               if (panelHeight > panelHeightTarget) {
                  panelHeight = panelHeightTarget;
               }
            }
            if (panelHeight > panelHeightTarget) {
               panelHeight = panelHeight - 4;
               if (panelHeight < panelHeightTarget) {
                  panelHeight = panelHeightTarget;
               }
            }
            final boolean panelDone = panelHeight == panelHeightTarget;
            // The backdrop window moves 8 pixels per frame toward slideTarget; 116 to 0 takes 15
            // frames.
            if (this.slideY < this.slideTarget) {
               this.slideY += 8;
               if (this.slideY > this.slideTarget) {
                  this.slideY = this.slideTarget;
               }
            }
            if (this.slideY > this.slideTarget) {
               this.slideY -= 8;
               if (this.slideY < this.slideTarget) {
                  this.slideY = this.slideTarget;
               }
            }
            final boolean slideDone = this.slideY == this.slideTarget;
            // allDone needs the label gone, the panel at its height and the window at its target,
            // all in the same frame.
            final boolean allDone = this.transitionDone && panelDone && slideDone;
            switch (this.screenPhase) {
               case 0:
                  // Screen 0 moves on once its label has left.
                  if (this.transitionDone) {
                     this.setScreen(12);
                  }
                  break;
               case 1:
                  // Screen 1 finishes when the backdrop window has closed over the playfield and
                  // then shows the stage title; screen 2 starts play with a short flash once that
                  // title has left.
                  if (slideDone) {
                     this.setScreen(2);
                  }
                  break;
               case 2:
                  if (this.transitionDone) {
                     this.flashMs = 600;
                     this.setPhase(0);
                  }
                  break;
               case 3:
                  // Screens 3 and 4 react as soon as their label begins leaving: the stage clear
                  // opens the tally panel, and game over goes to state 15 behind a one-second
                  // flash.
                  if (this.scrollOut) {
                     this.setScreen(5);
                  }
                  break;
               case 4:
                  if (this.scrollOut) {
                     this.flashMs = 1000;
                     this.setPhase(15);
                  }
                  break;
               case 5:
                  if (allDone) {
                     this.actionLocked = false;
                     this.setPhase(11);
                  }
                  break;
               case 6:
                  // When a bonus label has left, the tally moves to the next non-zero bonus or
                  // ends. When it first starts leaving, its cash is taken off roundScore and the
                  // counter target is raised, which rolls the HUD total up while state 13 waits.
                  if (this.transitionDone) {
                     this.phaseIndex++;
                     this.phaseWait = false;
                     while (this.phaseIndex < 7 && this.bonusCash[this.phaseIndex] == 0) {
                        this.phaseIndex++;
                     }
                     if (this.phaseIndex >= 7) {
                        this.setPhase(14);
                     } else {
                        this.setScreen(6);
                     }
                  } else if (scrollOut && !phaseWait) {
                     this.roundScore -= bonusCash[phaseIndex];
                     this.hudPanel.setTarget(totalScore - roundScore);
                     this.setPhase(13);
                  }
                  break;
               case 7:
               case 8:
                  // Once the panel has grown, the shop opens on item 0; once it has shrunk (screen
                  // 9), the next stage starts.
                  if (panelDone) {
                     this.updateShopItems();
                     this.showShopItem(0);
                  }
                  break;
               case 9:
                  if (panelDone) {
                     this.startStage();
                  }
                  break;
               case 10:
                  // Credits loop through pages 0–3 without end, loading the next page's label each
                  // time the last one leaves.
                  if (this.transitionDone) {
                     cursorFrame++;
                     if (cursorFrame >= 4) {
                        cursorFrame = 0;
                     }
                     this.setLabel(-1, false);
                  }
                  break;
               case 11:
                  // The parade shows all nine endingOrder entries, then goes to state 52 with a
                  // flash.
                  if (this.transitionDone && endingUnit.dead) {
                     if (++this.endingIndex >= 9) {
                        if (this.roundIndex == 2) {
                           this.playOnce(-1);
                        }
                        this.setPhase(52);
                        this.flashMs = 800;
                     } else {
                        this.setScreen(11);
                     }
                  }
                  break;
               case 12:
                  if (allDone) {
                     this.setPhase(32);
                  }
                  break;
               default:
                  break;
            }
         }
      } catch (Exception ex) {
         ex.printStackTrace();
      }
      this.writeSave();
      this.midlet.notifyDestroyed();
   }

   /**
    * Aims for about 75 ms of measured time per frame. It sleeps 75 minus the time already spent
    * since the last call and then measures again. Example: 30 ms of work gives a 45 ms sleep and
    * frameMs near 75. The first frame after a clock reset counts as 100 ms.
    */
   private void updateTimer() {
      long t = System.currentTimeMillis();
      if (this.timestamp == 0L) {
         this.frameMs = 100;
      } else {
         this.frameMs = (int) (t - this.timestamp);
      }
      final int sleep = 100 - this.frameMs - 25;
      if (sleep > 0) {
         try {
            Thread.sleep(sleep);
         } catch (Exception e) {
         }
         t = System.currentTimeMillis();
         if (this.timestamp > 0L) {
            this.frameMs = (int) (t - this.timestamp);
         }
      }
      this.elapsedMs += this.frameMs;
      this.timestamp = t;
   }

   /**
    * Takes one loading step; once the last step has set gameReady, the main menu replaces the
    * splash state.
    */
   private void advanceLoading() {
      this.loadResources();
      if (this.gameReady) {
         this.buildMenu(0);
      }
   }

   /**
    * One frame of play, in frame counts rather than milliseconds for most timers. It handles
    * penalties, the boss clock, spawning, moving actors, keeping the two weapon images apart, and
    * the end-of-stage bonus calculation.
    */
   private void updateRace() {
      if (this.paused) {
         return;
      }
      if (this.blockTimer > 0) {
         this.blockTimer -= this.frameMs;
         return;
      }
      boolean flash = false;
      // Forced-level cycling: when the timer expires, the next of the five level sets starts,
      // wrapping from 4 to 0.
      if (this.nextLevelTimer > 0 && --this.nextLevelTimer <= 0) {
         if (++this.forcedLevel >= 5) {
            this.forcedLevel = 0;
         }
         this.newGame(true, 1);
      }
      // A life loss blinks for 20 frames. Game over is only declared after the blinking stops with
      // no lives left.
      if (this.blinkTicks > 0) {
         this.blink = !this.blink;
         this.blinkTicks--;
         flash = true;
      } else {
         this.blink = false;
         if (this.lives <= 0) {
            this.gameActive = false;
         }
      }
      if (this.lifeLossCooldown > 0) {
         this.lifeLossCooldown--;
      }
      // Combo and combo-bar timers count frames; when the combo timer lapses, the combo count
      // drops to zero.
      if (--this.comboTimer <= 0) {
         this.comboTimer = 0;
         this.comboCount = 0;
      }
      if (this.bonusTimer > 0) {
         this.bonusTimer--;
      }
      if (this.bossTime > 0 && !this.finishing && !this.invincible) {
         // The boss clock loses a fixed 100 per frame whatever the real frame time, so a 50-second
         // limit lasts 500 frames. Reaching zero ends the stage as a time-out.
         this.bossClockMs -= 100;
         if (this.bossClockMs < 0) {
            this.bossClockMs = 0;
            this.gameActive = false;
            this.timeUp = true;
         }
      }
      if (!this.gameActive) {
         // A lost stage saves the score into the high-score table and shows the game-over label.
         this.finishStage(true, false);
         this.setScreen(4);
         return;
      }
      // The end-of-stage countdown pauses while a life blink or counter roll is in progress.
      final boolean collision = flash || this.hudPanel.changed;
      this.spawnEvents();
      Unit.updateAll(this.finishing);
      EffectSprite.updateAll();
      this.crosshairA.update();
      this.crosshairB.update();

      final boolean cars = this.crosshairA.mode != -1 && this.crosshairB.mode != -1;
      int dx;
      // When both crosshairs are live and their weapon images are less than 35 pixels apart, the
      // moving one gives way. If both or neither move, they split the overlap. Example: progress
      // 50 and 70 gives dx = -15; A moves by -9 to 41 and B by +9 to 79, leaving 38.
      if (cars && (dx = this.crosshairB.progress - this.crosshairA.progress - 35) < 0) {
         final int vA = this.crosshairA.velocity,
                 vB = this.crosshairB.velocity,
                 sA = this.crosshairA.x,
                 sB = 1200 - this.crosshairB.x;
         if (vA > 0 && (vB == 0 || sA > sB)) {
            this.crosshairA.progress += dx;
         } else if (vB > 0 && (vA == 0 || sA < sB)) {
            this.crosshairB.progress -= dx;
         } else {
            this.crosshairA.progress += (dx >> 1) - 1;
            this.crosshairB.progress += 1 - (dx >> 1);
         }
      }
      // If A passes to the right of B, the sides swap. Since crosshairDefault equals crosshairB,
      // it serves as the temporary, and afterwards A is again the left one and crosshairDefault
      // again equals B.
      if (cars && this.crosshairA.x > this.crosshairB.x) {
         final MovingActor l = this.crosshairA;
         final int np = this.crosshairA.progress;
         final int op = this.crosshairB.progress;
         this.crosshairA.toggleSide(op);
         this.crosshairB.toggleSide(np);
         this.crosshairB = l;
         this.crosshairA = this.crosshairDefault;
         this.crosshairDefault = this.crosshairB;
      }
      this.advanceAnims();
      // timeLeft (1000 ms) drains only after spawning has finished and no units or effects remain.
      if (this.finishing && Unit.unitCount == 0 && EffectSprite.count == 0 && !collision) {
         this.timeLeft -= this.frameMs;
      }
      if (this.timeLeft <= 0) {
         int k;
         // Bonus rules by index: 0 no life lost; 1 no life lost with at most one life left; 2 no
         // missed shot; 3 a girl reached the end and none was lost; 4 the best combo times 50,
         // except on boss stages; 5 the best streak times 50; 6 25 per whole second left on the
         // boss clock (12400 ms gives 300).
         for (k = bonusValues.length; --k >= 0;) {
            int cost = bonusValues[k];
            switch (k) {
               case 0:
                  if (!this.noLifeLost) {
                     cost = 0;
                  }
                  break;
               case 1:
                  cost = (this.noLifeLost && this.lives <= 1 ? cost : 0);
                  break;
               case 2:
                  if (!this.noMiss) {
                     cost = 0;
                  }
                  break;
               case 3:
                  cost = (this.noGirlLost && this.girlReachedEnd ? cost : 0);
                  break;
               case 4:
                  cost = (this.maxCombo > 1 && this.stageIndex != 3 ? cost * this.maxCombo : 0);
                  break;
               case 5:
                  cost = (this.bestStreak > 1 ? cost * this.bestStreak : 0);
                  break;
               case 6:
                  cost *= (this.bossClockMs / 1000);
                  break;
            }
            this.bonusCash[k] = cost;
         }
         this.phaseIndex = 0;
         this.phaseWait = false;
         // Starts the tally at the first bonus that earned anything; 7 means none did.
         while (this.phaseIndex < 7 && this.bonusCash[this.phaseIndex] == 0) {
            this.phaseIndex++;
         }
         this.bossTime = 0;
         // Four stages per world. A worldIndex that reaches the round's world count marks the game
         // as won.
         this.stageIndex++;
         if (this.stageIndex > 3) {
            this.stageIndex = 0;
            this.worldIndex++;
         }
         if (this.worldIndex >= STAGE_INDEX[this.roundIndex]) {
            this.gameWon = true;
         }
         // roundScore starts as the sum of all bonuses and is counted down on the tally screen
         // while totalScore already holds the whole amount.
         this.roundScore = 0;
         for (k = 7; --k >= 0;) {
            this.roundScore += this.bonusCash[k];
         }
         this.totalScore += this.roundScore;
         // Only a won game records a high score here. Shop purchases are unmarked so that every
         // shop visit starts fresh.
         this.finishStage(gameWon, gameWon);
         for (k = 9; --k >= 0;) {
            this.itemBought[k] = false;
         }
         this.setScreen(3);
      }
   }

   /**
    * Adds the stage's unit counters to the game totals and always writes the save. With save set,
    * it also adds progress points, inserts the score into the table and resets progress to world
    * 0, stage 0.
    */
   private void finishStage(final boolean save, final boolean world) {
      this.gameActive = false;
      this.monstersKilled += Unit.killedCount;
      this.monstersEscaped += Unit.escapedCount;
      this.girlsSaved += Unit.savedCount;
      if (save) {
         // Progress points are stages reached times the round's step. Example: world 2, stage 1,
         // round 1 gives 9 * 250 = 2250, plus 1000 more if the round was finished.
         this.stageScore = (this.worldIndex * 4 + this.stageIndex) * SCORE_STEPS[this.roundIndex];
         if (world) {
            this.stageScore += DIST_STEPS[this.roundIndex];
         }
         this.totalScore += this.stageScore;
         // A finished round is recorded as the last stage it cleared: world 3, stage 0 becomes
         // world 2, stage 3, level 11. World 5 is kept as is, and the score table shows its own
         // text for it.
         if (world && this.worldIndex != 5) {
            this.stageIndex = 3;
            this.worldIndex--;
         }
         // Finds the first row whose score is not above totalScore, so a tie ranks above the older
         // entry. Lower rows shift down one and the last is dropped; 5 means no entry.
         this.bestSlot = 0;
         while (this.bestSlot < 5 && this.totalScore < topScores[bestSlot]) {
            this.bestSlot++;
         }
         if (this.bestSlot < 5) {
            for (int i = 5; --i > this.bestSlot;) {
               this.topScores[i] = this.topScores[i - 1];
               this.topLevels[i] = this.topLevels[i - 1];
            }
            this.topScores[this.bestSlot] = this.totalScore;
            this.topLevels[this.bestSlot] = this.worldIndex * 4 + this.stageIndex;
         }
         this.stageIndex = 0;
         this.worldIndex = 0;
      }
      this.writeSave();
   }

   private void advanceAnims() {
      this.crosshairAnim.advance();
      this.comboAnim.advance();
      this.markerAnim.advance();
   }

   /**
    * Gives the unit a free attack id. It takes the (j+1)-th free slot reached after the cursor in
    * shuffled order, with j random in 0..k-2 when more than two are free and 1 otherwise; with a
    * single free slot the cursor circles back to that slot. With no free slot the unit's
    * attackIndex is left unchanged.
    */
   public final boolean assignSlot(final Unit ld) {
      final int k = 8 - this.slotCount;
      if (k > 0) {
         int j = (k > 2 ? randomInt(k - 1) : 1);
         int i;
         do {
            if (++this.slotCursor >= 8) {
               this.slotCursor = 0;
            }
            i = this.slotOrder[this.slotCursor];
         } while (this.slotUsed[i] || --j >= 0);
         ld.attackIndex = attackIds[i];
         this.slotUsed[i] = true;
         this.slotCount++;
      }
      return false;
   }

   /**
    * Frees the slot of attack id id. With a crosshair given, awarded 1 counts a hit and feeds the
    * combo (13-frame window, 18-frame bar), and any non-zero value counts a shot.
    */
   public final void releaseSlot(final MovingActor li, final int id, final int awarded) {
      if (id < 0) {
         return;
      }
      for (int i = 8; --i >= 0;) {
         if (id == attackIds[i]) {
            this.slotUsed[i] = false;
         }
      }
      this.slotCount--;
      if (li != null) {
         if (awarded == 1) {
            this.comboCount++;
            this.comboTimer = 13;
            if (this.comboCount > this.maxCombo) {
               this.maxCombo = this.comboCount;
            }
            this.bonusTimer = 18;
            this.comboAnim.startWith(comboBounce, 1, 1);
            this.hitCount++;
         }
         if (awarded != 0) {
            this.shotCount++;
         }
         li.clearTargets();
      }
   }

   /**
    * Resets lives, ammo, owned weapons, score and totals for roundIndex de. With reset false, the
    * caller sets the position itself before opening the shop.
    */
   private void newGame(final boolean reset, final int de) {
      this.releaseSound();
      this.stageIndex = 0;
      this.worldIndex = 0;
      this.roundIndex = de;
      this.lifeSlots = 3;
      this.lives = 3;
      System.arraycopy(ammoAtStart, 0, this.ammo, 0, 4);
      System.arraycopy(ownedAtStart, 0, this.weaponOwned, 0, 4);
      this.totalScore = 0;
      this.hitCount = 0;
      this.shotCount = 0;
      this.girlsSaved = 0;
      this.monstersEscaped = 0;
      this.monstersKilled = 0;
      if (reset) {
         this.startStage();
      }
   }

   /**
    * Resets the per-stage state and targeting, then starts screen 0 with levelLoaded false, so
    * state 10 loads the level.
    */
   private void startStage() {
      this.finishing = false;
      this.timeLeft = 1000;
      this.noLifeLost = this.noMiss = this.noGirlLost = true;
      this.bestStreak = 0;
      this.bossSpawned = this.girlReachedEnd = false;
      this.bonusTimer = this.comboTimer = this.comboCount = this.maxCombo = 0;
      Unit.resetWorld(this.roundIndex);
      Unit.setBossLives(this.stageIndex == 3 ? bossLifeCounts[this.roundIndex][this.worldIndex] : 0);
      EffectSprite.resetPool();
      // Slot visiting order starts as 0–7 and is shuffled, so attack ids come out in a new order
      // each stage.
      for (int i = 8; --i >= 0;) {
         this.slotOrder[i] = i;
      }
      shuffle(this.slotOrder, 64);
      this.slotCursor = 0;
      for (int i = 8; --i >= 0;) {
         this.slotUsed[i] = false;
         this.slotCount = 0;
      }
      this.crosshairA.deactivate();
      this.crosshairA.clearTargets();
      this.crosshairA.variant = 1;
      this.crosshairB.deactivate();
      this.crosshairB.clearTargets();
      this.crosshairB.variant = 0;
      // weapon -1 makes pickBestWeapon always call selectWeapon and tells selectWeapon there was
      // no previous weapon.
      this.weapon = -1;
      this.pickBestWeapon();
      this.hudPanel.reset(this.totalScore);
      this.blinkTicks = 0;
      this.blink = false;
      this.bossTime = this.stageIndex == 3 ? bossTimes[this.worldIndex] : 0;
      this.bossClockMs = this.bossTime * 1000;
      this.nextLevelTimer = 0;
      this.lifeLossCooldown = 0;
      this.blockTimer = 0;
      this.gameActive = true;
      this.timeUp = false;
      this.levelLoaded = false;
      this.setScreen(0);
   }

   /**
    * Sets the targets of one transition step and its label, then enters the state that animates
    * it: 20 by default, 10 for loading, 12 for bonuses, 30 for credits, 51 for the ending.
    * transitionDone starts true and stays true unless setLabel slides a label.
    */
   private void setScreen(final int phase) {
      this.screenPhase = phase;
      int newState = 20;
      this.transitionDone = true;
      switch (phase) {
         case 0:
            panelHeightTarget = 14;
            panelHeight = 14;
            this.slideTarget = 116;
            this.slideY = 116;
            this.setLabel(6, true);
            newState = 10;
            break;
         case 1:
            panelHeightTarget = 14;
            this.slideTarget = 0;
            break;
         case 2:
            this.setLabel(0, false);
            this.playRandomSound(noIdsA);
            break;
         case 3:
            panelHeight = 0;
            panelHeightTarget = 14;
            this.setLabel(1, false);
            this.playRandomSound(noIdsB);
            break;
         case 4:
            panelHeight = 0;
            panelHeightTarget = 14;
            this.setLabel(this.timeUp ? 22 : 2, false);
            this.playRandomSound(noIdsC);
            break;
         case 5:
            panelHeightTarget = 49;
            this.slideTarget = 116;
            break;
         case 6:
            this.setLabel(-2, false);
            newState = 12;
            break;
         case 7:
            this.startSound(1, 0);
            this.hudPanel.reset(this.totalScore);
            this.setLabel(9, true);
            panelHeight = 14;
            panelHeightTarget = 97;
            this.slideTarget = 116;
            this.slideY = 116;
            break;
         case 8:
            this.startSound(1, 0);
            this.setLabel(9, true);
            panelHeight = 49;
            panelHeightTarget = 97;
            break;
         case 9:
            this.drawCenteredText(null, 4);
            panelHeight = 97;
            panelHeightTarget = 14;
            this.slideTarget = 116;
            this.slideY = 116;
            break;
         case 10:
            this.cursorFrame = 0;
            this.setLabel(-1, false);
            newState = 30;
            break;
         case 11:
            this.endingUnit.setType(endingOrder[this.endingIndex]);
            this.endingUnit.placeOnLane(2, 95);
            this.setLabel(-3, false);
            newState = 51;
            break;
         case 12:
            this.layoutText(menuTexts[44], 122, this.textWidths);
            panelHeightTarget = slideTarget = textWidths[1] + 6;
            break;
      }
      this.setPhase(newState);
   }

   /**
    * Renders the label text into imgMsgBuf, left aligned, and places it. Negative ids are
    * generated texts: -3 the current parade monster, -2 the current bonus with counters filled in
    * and held for one frame, -1 the credits page's second line, and 0 the stage title or the boss
    * name.
    */
   private void setLabel(final int id, final boolean immediate) {
      String text = (id >= 0 ? this.menuTexts[id] : null);
      this.holdTimer = 800;
      int color = 0xff1a1a1a;
      switch (id) {
         case -3:
            text = this.monsterNames[endingOrder[this.endingIndex]];
            color = 0xff000000;
            break;
         case -2:
            // Drops the last six characters of the bonus text before filling %b%, %c% and %t%.
            text = (this.menuTexts[bonusTextIds[this.phaseIndex]]).substring(0, (this.menuTexts[bonusTextIds[this.phaseIndex]]).length() - 6);
            text = replaceInt(text, "%b%", this.bestStreak);
            text = replaceInt(text, "%c%", this.maxCombo);
            text = replaceInt(text, "%t%", this.bossClockMs / 1000);
            this.holdTimer = 1;
            break;
         case -1:
            final int t = this.cursorFrame << 1;
            text = creditsTexts[t + 1];
            break;
         case 0:
            text = (this.stageIndex == 3
                    ? this.bossNames[this.worldIndex]
                    : replaceAll(this.menuTexts[0],
                            new String[]{"%level%", "%stage%"},
                            new int[]{worldIndex + 1, stageIndex + 1}));
            break;
      }
      final int textW = font.stringWidth(text);
      // Example: a 40-pixel text centres at 44. Not immediate, it starts at 44 - 5*18 = -46, the
      // first 18-pixel step back past -40, and arrives at 44 after five frames.
      this.textCenter = 64 - (textW >> 1);
      this.textEndX = 65;
      this.textX2 = this.textCenter;
      if (!immediate) {
         for (; this.textX2 > -textW; this.textX2 = this.textX2 - 18) {
            ;
         }
      }
      this.drawTextBar(text, 4, color);
      this.speedStep = 0;
      this.scrollOut = (this.scrollDone = false);
      // An immediate label sits still at its centre, because transitionDone is true.
      this.transitionDone = immediate;
   }

   /**
    * Switches to state value. It sets the soft-key actions, the header label and the music for the
    * state, clears pending input, zeroes elapsedMs and schedules two full redraws.
    */
   private void setPhase(final int value) {
      this.state2 = value;
      // Two soft-key action values, -1 for none. They are the values onSoftKey switches on: 0 buy,
      // 1 continue, 2 back, 3 main menu, 4 item info.
      final int[] keys = {-1, -1};
      int slot = 0;
      this.headerIndex = -1;
      this.hintTicks += 2;
      switch (this.state2) {
         case 0:
            keys[0] = 3;
            break;
         case 14:
         case 15:
         case 32:
         case 50:
         case 52:
            keys[0] = 1;
            break;
         case 30:
            this.headerIndex = 15;
            keys[0] = 2;
            break;
         case 31:
            this.headerIndex = 16;
            if (this.bestSlot < 5) {
               keys[0] = 1;
            } else {
               keys[0] = 2;
            }
            break;
         case 35:
            // Buy is offered only for an affordable, enabled item. Info goes in the next free
            // position for every item except 0 and 8, so an unaffordable item shows {4, -1}.
            if (itemPrices[this.itemIndex] <= this.totalScore && this.itemEnabled[this.itemIndex]) {
               slot++;
               keys[0] = 0;
            }
            if (this.itemIndex != 8 && this.itemIndex != 0) {
               keys[slot] = 4;
            }
            break;
         case 36:
            this.layoutText(this.infoTexts[this.itemIndex], 122, this.textWidths);
            keys[0] = 2;
            break;
         case 40:
            this.headerIndex = (this.gameWon ? 33 : 26);
            keys[0] = 1;
            break;
         case 70:
            // Menu 11, the language list, offers no soft keys; other menus offer a back action
            // only when they have a parent.
            if (this.menuPosition != 11) {
               keys[0] = 0;
               if (this.hasHeaderIcon) {
                  keys[1] = 2;
               }
            }
            // falls through
         case 71:
            this.headerIndex = stateIcons[this.menuPosition];
            if (this.menuPosition == 0 && this.gameActive) {
               this.headerIndex = 14;
            }
            break;
         case 72:
            this.headerIndex = stateSprites[this.textX];
            keys[0] = 2;
            break;
      }
      switch (this.state2) {
         case 30:
         case 31:
         case 72:
            this.playSound(0, 0);
            break;
         case 35:
         case 36:
            this.playSound(1, 0);
            break;
         case 40:
            if (this.gameWon) {
               this.playSound(2, 0);
            } else {
               this.playSound(3, 1);
            }
            break;
         case 50:
         case 51:
         case 52:
            this.playSound(2, 0);
            break;
         case 70:
            if (this.menuPosition == 8) {
               break;
            }
            // The first main-menu entry with introDone false plays sound -1 once, and introTimer
            // later starts the regular music in state 70.
            if (!this.introDone && this.menuPosition == 0) {
               this.playSound(-1, 1);
               this.introDone = true;
               this.introTimer = 2200;
            } else {
               this.playSound(0, 0);
            }
            break;
      }
      this.setButtons(keys);
      this.clearInput();
      this.elapsedMs = 0;
   }

   /**
    * One loading step per call, chosen by loadStep. Steps 1, 3 and 5 repeat across several calls,
    * through an early return or by decrementing loadStep. An exception skips the increment, so the
    * same step runs again next frame. Step 4 has no work.
    */
   private void loadResources() {
      try {
         switch (this.loadStep) {
            case 0:
               this.font = new BitmapFont("/font_12x12.cf");
               this.localeCodes = super.readStrings("/locales.bin");
               this.localeNames = super.readStrings("/langs.bin");
               if (this.localeCodes == null || this.localeNames == null) {
                  this.localeName = null;
               }
               openResource("/preload.bin");
               // The first int of the preload resource is read and discarded. lookupTable follows,
               // and sqrt depends on it.
               reader.readInt();
               this.lookupTable = readIntArray();
               this.imgMenuBg = loadImage();
               this.iconSheet = this.loadSheet(13, 13, 3);
               this.imgBarEdge = loadImage();
               this.closeResource();
               this.imgMsgBuf = Image.createImage(128, 12);
               this.msgGraphics = this.imgMsgBuf.getGraphics();
               // Locale order: the saved one, the locale application property, then the language
               // menu when there are several names, otherwise the first code. The menu leaves
               // state 90 until a choice returns there.
               if (this.localeName == null) {
                  this.localeName = midlet.getAppProperty("locale");
               }
               if (this.localeName == null && this.localeNames != null) {
                  if (this.localeNames.length > 1) {
                     this.buildMenu(11);
                     break;
                  }
                  this.localeName = this.localeCodes[0];
               }
               break;
            case 1:
               this.splashReady = false;
               // Each call shows the next of three splashes and returns early, so the step
               // repeats; after the third, loadStep moves on. The early return skips the final
               // timestamp reset.
               this.splashIndex++;
               this.imgSplash = null;
               this.imgSplashAnim = null;
               BaseCanvas.collectGarbage();
               if (this.splashIndex >= 3) {
                  this.loadStep++;
               } else {
                  if (this.splashIndex == 1) {
                     openResource("/anim.bin");
                     this.imgSplash = loadImage();
                     this.imgSplashAnim = loadImage();
                     this.closeResource();
                  } else {
                     this.imgSplash = Image.createImage(splashFiles[this.splashIndex]);
                  }
                  this.timerMs = splashDelays[this.splashIndex];
               }
               // Tell the drawing procedure the splash is ready for displaying
               this.splashReady = true;
               return;
            case 2:
               // Text loads, then the sound menu pauses loading until onAction case 5 returns to
               // state 90.
               this.loadTexts();
               this.buildMenu(5);
               break;
            case 3:
               // Opens /s.bin once and loads one sound per call, stepping loadStep back until all
               // seven are in.
               if (this.loadIndex < soundFormats.length) {
                  if (this.reader == null) {
                     this.reader = openResource("/s.bin");
                  }
                  this.loadSounds(soundFormats, this.loadIndex, 1);
                  if (++this.loadIndex < soundFormats.length) {
                     this.loadStep--;
                     break;
                  }
                  this.closeResource();
               }
               break;
            case 5:
               // One monster file per call. Lanes with initial facing 1 use the image as drawn and
               // the rest use a mirrored copy; monster 7 uses the unmirrored image for all three.
               this.openResource(monsterFiles[this.monsterIndex]);
               Image full = loadImage();
               Image flipped;
               for (int i = 3; --i >= 0;) {
                  if (Unit.initialFacing[i] == 1 || this.monsterIndex == 7) {
                     Unit.loadFrames(full, this.monsterIndex, i);
                  }
               }
               if (this.monsterIndex != 7) {
                  flipped = GameScreen.flipImage(full);
                  for (int i = 3; --i >= 0;) {
                     if (Unit.initialFacing[i] == 0) {
                        Unit.loadFrames(flipped, this.monsterIndex, i);
                     }
                  }
               }
               this.closeResource();
               if (++this.monsterIndex < monsterFiles.length) {
                  this.loadStep--;
               }
               break;
            case 6:
               this.openResource("/wep.bin");
               for (int i = 0;
                       i < 4; this.weaponImages[i] = loadImage(), i++) {
               }
               for (int i = 0;
                       i < 3; this.muzzleFlashes[i] = loadImage(), i++) {
               }
               closeResource();
               break;
            case 7:
               // /res.bin stays open after this step. Steps 9 and 10 read further images from it
               // in order, and it is closed only at the end of step 10, so these steps cannot be
               // reordered.
               this.openResource("/res.bin");
               Image hb = loadImage();
               for (int i = 3; --i >= 0;) {
                  Unit.loadHealthBar(hb, i);
               }
               break;
            case 8:
               EffectSprite.loadImages(this);
               break;
            case 9:
               this.numberMarkSheet = this.loadSheet(9, 7, 1);
               this.numberMarkSheet.offsetX = -4;
               this.numberMarkSheet.offsetY = -4;
               this.imgFlag = loadImage();
               // The number sheet and, in step 10, the timer digits are cut from imgFlag and
               // imgComboBar; the same images also supply the flag and combo bar drawn at fixed
               // offsets.
               this.numberSheet = new SpriteSheet(this.imgFlag, 5, 7, 0);
               this.numberSheet.offsetX = -2;
               this.numberSheet.offsetY = -7;
               this.markerSheet = this.loadSheet(13, 13, 2);
               this.markerSheet.offsetX = -6;
               this.markerSheet.offsetY = -6;
               break;
            case 10:
               this.shopSheet = this.loadSheet(32, 32, 4);
               this.imgHudBg = loadImage();
               this.imgMoneyOff = loadImage();
               this.imgClock = loadImage();
               this.lifeSheet = this.loadSheet(4, 6, 0);
               this.imgLifeIcon = loadImage();
               this.imgComboBar = loadImage();
               this.timerDigits = new SpriteSheet(this.imgComboBar, 5, 7, 0);
               this.closeResource();
               break;
            case 11:
               // Creates the pools, both crosshair actors, the HUD counter and the animation
               // players. Setting gameReady here ends the loading sequence.
               Unit.initPool();
               EffectSprite.initPool();
               this.crosshairA = new MovingActor(this, 150, 0, 900, 1200);
               this.crosshairB = new MovingActor(this, 150, 0, 900, 1200);
               this.crosshairDefault = this.crosshairB;
               this.hudPanel = new DigitCounter(this.font, digitChars, 5, 10);
               this.hudPanel.height = 9;
               this.crosshairAnim = new ByteSequencePlayer();
               this.crosshairAnim.start(crosshairPulse);
               this.arrowAnim = new ByteSequencePlayer(arrowSway);
               this.markerAnim = new ByteSequencePlayer(markerFrames);
               this.comboAnim = new ByteSequencePlayer();
               this.gameReady = true;
               break;
         }
         this.loadStep++;
      } catch (Exception ex) {
      }
      BaseCanvas.collectGarbage();
      this.timestamp = System.currentTimeMillis();
   }

   private static Image flipImage(final Image src) {
      // Returns a horizontally mirrored copy of the whole image.
      return Image.createImage(src, 0, 0, src.getWidth(), src.getHeight(), Sprite.TRANS_MIRROR);
   }

   /**
    * Drops all text arrays before reading the new locale's files so that both sets are not held at
    * once. A failed read leaves the remaining arrays null.
    */
   private void loadTexts() {
      this.bossNames = null;
      this.monsterNames = null;
      this.infoTexts = null;
      this.shopTexts = null;
      this.creditsTexts = null;
      this.menuTexts = null;
      this.labelTexts = null;
      BaseCanvas.collectGarbage();
      try {
         this.labelTexts = this.readStrings("/menu.bin");
         this.menuTexts = this.readStrings("/misc.bin");
         this.creditsTexts = this.readStrings("/credits.bin");
         this.shopTexts = this.readStrings("/shop.bin");
         this.infoTexts = this.readStrings("/info.bin");
         this.monsterNames = this.readStrings("/monsters.bin");
         this.bossNames = this.readStrings("/bosses.bin");
      } catch (IOException ex) {
      }
      if (appVersion == null) {
         appVersion = this.midlet.getAppProperty("MIDlet-Version");
      }
      this.menuTexts[3] = replace(this.menuTexts[3], "%version%", appVersion);
   }

   /**
    * Reads the next image from the open resource and cuts it into count cells of cellW by cellH.
    */
   private SpriteSheet loadSheet(final int cellW, final int cellH, final int count) throws IOException {
      final Image image = loadImage();
      return new SpriteSheet(image, cellW, cellH, count);
   }

   /**
    * Draws img one pixel row at a time from the bottom up, shifting each row by shifts[shiftIdx]
    * and decrementing the index per row. Rows whose index is past the table end are not drawn and
    * negative ones are drawn unshifted, so as the caller raises shiftIdx the image disappears from
    * the bottom row upward.
    */
   private static void drawRowsUp(final Graphics g, final Image img, final int startX, final int startY, final int[] shifts, int shiftIdx) {
      final int w = img.getWidth(), h = img.getHeight();
      for (int y = h; --y >= 0;) {
         int x = startX;
         if (shiftIdx < shifts.length) {
            if (shiftIdx >= 0) {
               x += shifts[shiftIdx];
            }
            g.setClip(x, startY + y, w, 1);
            g.drawImage(img, x, startY, Graphics.TOP | Graphics.LEFT);
         }
         shiftIdx--;
      }
   }

   /**
    * Draws img row by row from the top, shifting each row by the next entry of shifts and wrapping
    * the index, which gives a repeating wave when shiftIdx advances each frame.
    */
   private static void drawRowsDown(final Graphics g, final Image img, final int startX, final int startY, final int[] shifts, int shiftIdx) {
      final int w = img.getWidth(), h = img.getHeight();
      for (int y = 0; y < h; y++) {
         if (shiftIdx >= shifts.length) {
            shiftIdx = 0;
         }
         final int x = shifts[shiftIdx] + startX;
         g.setClip(x, startY + y, w, 1);
         g.drawImage(img, x, startY, Graphics.TOP | Graphics.LEFT);
         shiftIdx++;
      }
   }

   public final void render(final Graphics g) {
      g.setClip(0, 0, 128, 128);
      // Static content of menus and the shop is drawn only in frames right after a state change or
      // selection move.
      final boolean blockMsg = this.hintTicks > 0 || this.bannerTicks > 0;
      switch (this.state2) {
         case 0:
            drawHud(g);
            drawPlayfield(g, true);
            break;

         case 10:
         case 15:
         case 20:
         case 32: {
            drawHud(g);
            if (slideY < 116) {
               drawPlayfield(g, false);
            }
            // The backdrop is clipped to a window slideY pixels tall centred in the play area, so
            // shrinking slideY shows the playfield drawn under it. Example: slideY 58 clips to y
            // 41, 58 rows high.
            g.setClip(0, 12 + ((116 - slideY) >> 1), 128, slideY);
            drawBackdrop(g, true);
            final int y = 70 - (panelHeight >> 1);
            drawBar(g, y, panelHeight);
            if (this.state2 == 32) {
               drawText(g, this.menuTexts[44], this.textWidths, 64, y + 4, 1);
               break;
            }
            g.drawImage(this.imgMsgBuf, this.textX2, y + 2, Graphics.TOP | Graphics.LEFT);
            break;
         }

         case 11:
         case 12:
         case 13:
         case 14: {
            drawBackdrop(g, false);
            drawHud(g);
            drawBar(g, 46, 49);
            this.font.drawString(g, this.menuTexts[1], 64, 48, Graphics.TOP | Graphics.HCENTER);
            if (this.state2 == 12 || this.state2 == 13) {
               g.drawImage(this.imgMsgBuf, this.textX2, 68, Graphics.TOP | Graphics.LEFT);
               if (!actionLocked) {
                  g.setClip(0, 0, 128, 128);
                  this.font.drawString(g, this.menuTexts[38], 64, 105, Graphics.TOP | Graphics.HCENTER);
               }
            }
            // The money line shows the total without the bonus still to count, so the number rises
            // as roundScore falls.
            final String total = replaceInt(this.menuTexts[8], "%n%", this.totalScore - this.roundScore);
            this.font.drawString(g, this.menuTexts[7], 3, 83, Graphics.TOP | Graphics.LEFT);
            this.font.drawString(g, total, 125, 83, Graphics.TOP | Graphics.RIGHT);
            break;
         }

         case 30:
            drawBackdrop(g, false);
            drawBar(g, 53, 34);
            this.font.drawString(g, this.creditsTexts[(cursorFrame << 1)], 64, 55, Graphics.TOP | Graphics.HCENTER);
            g.drawImage(this.imgMsgBuf, this.textX2, 75, Graphics.TOP | Graphics.LEFT);
            break;

         case 31:
            drawBackdrop(g, false);
            if (this.hintTicks > 0) {
               drawBar(g, 33, 81);
            }
            if (this.hintTicks > 0) {
               // The highlighted row is drawn into the cleared buffer instead of the screen, so
               // the wave below can redraw it every frame.
               drawCenteredText(null, 20);
               for (int c = 0; c < headerX.length; c++) {
                  final int id = gearTextIds[c];
                  final int x = headerX[c];
                  final String header = this.menuTexts[id];
                  this.font.drawString(g, header, x, 35, Graphics.TOP | Graphics.HCENTER);
                  for (int i = 0, yc = 50; i < 5; i++, yc += 13) {
                     String line = "";
                     switch (id) {
                        case 39:
                           line = Integer.toString(i + 1);
                           break;
                        case 40:
                           // Stored level 9 is world 2, stage 1, shown with 3 and 2 filled in;
                           // world 5 uses text 42.
                           final int level = this.topLevels[i], world = level / 4;
                           line = (world == 5 ? this.menuTexts[42] : replaceAll(this.menuTexts[43], new String[]{"%level%", "%stage%"}, new int[]{world + 1, level - world * 4 + 1}));
                           break;
                        case 41:
                           line = replaceInt(this.menuTexts[8], "%n%", this.topScores[i]);
                           break;
                     }
                     // the highlighted row is drawn into the scrolling buffer
                     if (i == this.bestSlot) {
                        this.font.drawString(this.msgGraphics, line, x, 0, Graphics.TOP | Graphics.HCENTER);
                     } else {
                        this.font.drawString(g, line, x, yc, Graphics.TOP | Graphics.HCENTER);
                     }
                  }
               }
            }
            if (this.bestSlot < 5) {
               drawRowsDown(g, this.imgMsgBuf, 0, 50 + 13 * this.bestSlot, bandShifts, this.scrollIndex);
            }
            break;

         // The shop header and item text depend on blockMsg, while the item picture and the
         // swaying arrows are drawn every frame.
         case 35:
         case 36:
            drawBackdrop(g, false);
            drawHud(g);
            if (blockMsg) {
               drawBar(g, 22, 97);
               this.font.drawString(g, state2 == 35 ? this.menuTexts[9] : this.menuTexts[12], 64, 24, Graphics.TOP | Graphics.HCENTER);
               this.font.drawString(g, this.shopTexts[this.itemIndex], 64, 94, Graphics.TOP | Graphics.HCENTER);
               if (this.itemIndex != 0 && this.itemIndex != 8) {
                  String txt = replaceInt(this.menuTexts[8], "%n%", itemPrices[this.itemIndex]);
                  if (this.itemBought[this.itemIndex]) {
                     txt = this.menuTexts[10];
                  } else if (!this.itemEnabled[this.itemIndex]) {
                     txt = this.menuTexts[11];
                  }
                  this.font.drawString(g, txt, 64, 107, Graphics.TOP | Graphics.HCENTER);
               }
               if (this.state2 == 36) {
                  final int w = this.textWidths[1], py = 65 - (w >> 1);
                  g.setColor(0xff000000);
                  g.fillRect(0, py - 2, 128, w + 2);
                  g.setColor(0xffa0a0a0);
                  g.drawRect(-1, py - 3, 130, w + 2 + 1);
                  this.drawText(g, this.infoTexts[this.itemIndex], this.textWidths, 64, py, 1);
               }
            }
            g.setClip(0, 0, 128, 128);
            if (this.state2 == 35) {
               g.setColor(0xff1a1a1a);
               g.fillRect(0, 59, 128, 13);
               this.shopSheet.draw(g, 48, 49, this.itemIndex);
               this.iconSheet.draw(g, 10 - this.arrowAnim.current, 59, 10);
               this.iconSheet.draw(g, 105 + this.arrowAnim.current, 59, 11);
            }
            break;

         case 40: {
            drawBackdrop(g, false);
            if (this.hintTicks == 0) {
               break;
            }
            drawBar(g, 33, 81);
            int statY = 37;
            for (int i = 0; i < 6; i++) {
               final int id = statRowIds[i];
               int si = 0;
               String lineE = null;
               switch (id) {
                  case 20:
                     lineE = replaceInt(this.menuTexts[8], "%n%", this.stageScore);
                     break;
                  case 24:
                     si = this.monstersKilled;
                     break;
                  case 25:
                     si = this.monstersEscaped;
                     break;
                  case 26:
                     si = this.girlsSaved;
                     break;
                  case 27:
                     // Accuracy in percent, 0 when no shot was counted. Example: 45 hits out of 60
                     // shots gives 75.
                     si = shotCount > 0 ? hitCount * 100 / shotCount : 0;
                     lineE = replaceInt(this.menuTexts[23], "%pc%", si);
                     break;
                  case 28:
                     lineE = replaceInt(this.menuTexts[8], "%n%", this.totalScore);
                     break;
               }
               if (lineE == null) {
                  lineE = Integer.toString(si);
               }
               this.font.drawString(g, this.menuTexts[id], 3, statY, Graphics.TOP | Graphics.LEFT);
               this.font.drawString(g, lineE, 125, statY, Graphics.TOP | Graphics.RIGHT);
               statY += statRowSteps[i];
            }
            break;
         }

         case 50:
         case 52: {
            if (this.hintTicks == 0) {
               break;
            }
            g.setColor(0xff000000);
            g.fillRect(0, 0, 128, 128);
            // State 52 picks text 36 for round 2 and text 37 otherwise; state 50 uses text 34.
            final int h = (this.state2 == 52 ? (this.roundIndex == 2 ? 36 : 37) : 34);
            final String hint = this.menuTexts[h];
            this.layoutText(hint, 122, this.textWidths);
            final int hy = 64 - (textWidths[1] >> 1);
            this.drawText(g, hint, textWidths, 64, hy, 1);
            break;
         }

         case 51:
            g.setColor(0xff000000);
            g.fillRect(0, 0, 128, 128);
            this.font.drawString(g, this.menuTexts[35], 64, 10, Graphics.TOP | Graphics.HCENTER);
            g.drawImage(this.imgMsgBuf, this.textX2, 105, Graphics.TOP | Graphics.LEFT);
            if (endingUnit.state != 0) {
               g.setClip(0, 0, 128, 95);
            }
            endingUnit.draw(g, endingUnit.posX);
            break;

         case 70:
         case 71: {
            drawBackdrop(g, false);
            // The panel fits the menu items plus an optional subtitle. Menu 9's subtitle shows the
            // world count of the highlighted round.
            panelHeight = totalHeight + 6;
            if (this.menuPosition == 9) {
               this.subtitle = replaceInt(this.menuTexts[45], "%n%", STAGE_INDEX[this.selectedIndex]);
            }
            if (subtitle != null) {
               this.layoutText(subtitle, 122, this.textWidths);
               final int w = this.textWidths[1];
               panelHeight += w + 8;
            }
            final int ty = 73 - (panelHeight >> 1);
            final int sy = ty + 4;
            if (blockMsg) {
               drawBar(g, ty, panelHeight);
               if (subtitle != null) {
                  this.drawText(g, subtitle, this.textWidths, 64, sy + totalHeight + 8, 1);
               }
               this.drawItems(g, 64, sy);
            }
            // y of the highlighted row, each item taking one font height plus one pixel.
            final int oy = sy + this.selectedIndex * (1 + this.font.height);
            if (this.state2 == 70) {
               drawRowsDown(g, this.imgMsgBuf, 0, oy, bandShifts, this.scrollIndex);
               break;
            }
            // The dissolve draws over a blank row, so rows already finished stay erased.
            g.setColor(0xff1a1a1a);
            g.fillRect(0, oy, 128, 12);
            drawRowsUp(g, this.imgMsgBuf, 0, oy, bandShifts3, this.scrollIndex);
            break;
         }

         case 72: {
            drawBackdrop(g, false);
            if (!blockMsg) {
               break;
            }
            this.panelHeight = textHeight + 6;
            final int py = 73 - (panelHeight >> 1);
            drawBar(g, py, panelHeight);
            this.drawTextBlock(g, 3, py + 4, 1);
            final int ay = py - 16, by = py + panelHeight + 3;
            // Bit 1 of scrollFlags shows the upper arrow and bit 2 the lower one.
            final int f = scrollFlags();
            if ((f & 1) > 0) {
               this.iconSheet.draw(g, 58, ay, 8);
            }
            if ((f & 2) > 0) {
               this.iconSheet.draw(g, 58, by, 9);
            }
            break;
         }

         case 80:
            g.setColor(0xff000000);
            g.fillRect(0, 0, 128, 128);
            this.font.drawString(g, this.menuTexts[33], 64, 64, Graphics.HCENTER | Graphics.VCENTER);
            break;

         case 90:
            if (this.splashIndex >= 0 && this.splashReady) {
               if (this.loadStep == 1) {
                  g.setColor(splashColors[this.splashIndex]);
                  g.fillRect(0, 0, 128, 128);
                  final int ix = (128 - this.imgSplash.getWidth()) >> 1, iy = (128 - this.imgSplash.getHeight()) >> 1;
                  if (this.splashIndex == 1) {
                     g.drawImage(this.imgSplash, 0, 18, Graphics.TOP | Graphics.LEFT);
                     drawRowsDown(g, imgSplashAnim, 39, 79, bandShifts2, scrollIndex);
                     break;
                  }
                  g.drawImage(this.imgSplash, ix, iy, Graphics.TOP | Graphics.LEFT);
                  break;
               }
               if (this.loadStep >= 3) {
                  this.drawBackdrop(g, true);
                  g.setColor(0xffffffff);
                  g.drawRect(21, 88, 84, 11);
                  // Loading progress counts steps, sounds and monsters past step 3 and reaches 24
                  // just before the last step, when the bar is 81 pixels wide. The colour index
                  // starts at the last entry and falls from 4 to 0 as done goes from 20 to 24.
                  // Example: done 22 uses entry 2.
                  final int done = this.loadStep + this.loadIndex + this.loadBonus + this.monsterIndex - 3;
                  final int barW = done * 81 / 24;
                  int j = 24 - done;
                  if (j >= barColors.length) {
                     j = barColors.length - 1;
                  }
                  g.setColor(barColors[j]);
                  g.fillRect(23, 90, barW, 8);
                  this.font.drawString(g, menuTexts[6], 64, 108, Graphics.TOP | Graphics.HCENTER);
                  break;
               }
               if (this.loadStep > 1) {
                  this.drawBackdrop(g, true);
               }
            }
            break;
      }
      g.setClip(0, 0, 128, 128);
      // Soft-key icons are hidden during a flash, when keys are ignored as well.
      if (this.flashMs <= 0) {
         final int h = this.findButton(0);
         final int k = this.findButton(1);
         if (h >= 0) {
            this.iconSheet.drawClipped(g, 1, 114, buttonIconFrames[h], false);
         }
         if (k >= 0) {
            this.iconSheet.drawClipped(g, 114, 114, buttonIconFrames[k], false);
         }
      }
      if (this.hintTicks > 0) {
         this.hintTicks--;
      }
      if (this.bannerTicks > 0) {
         this.bannerTicks--;
      }
   }

   /**
    * Skips all drawing in frames without a scheduled redraw unless z forces it; the header bar is
    * drawn only when the state has one.
    */
   private void drawBackdrop(final Graphics g, final boolean z) {
      if (!z && this.hintTicks == 0) {
         return;
      }
      g.drawImage(this.imgMenuBg, 0, 0, Graphics.TOP | Graphics.LEFT);
      if (this.headerIndex >= 0) {
         this.drawBar(g, 4, 14);
         this.font.drawString(g, this.labelTexts[this.headerIndex], 64, 6, Graphics.TOP | Graphics.HCENTER);
      }
   }

   /**
    * Draws the play area shifted 12 pixels down below the HUD. Each band gets its fill colour and
    * image, with the lane's units drawn after their band and markers after the next one, so nearer
    * bands cover farther units. Back effects go under the crosshairs and front effects over them.
    */
   private void drawPlayfield(final Graphics g, final boolean y) {
      g.translate(0, 12);
      final int[] colorSet = colors[levelSet], roadSpots = boundsA[levelSet];
      for (int i = 0; i <= 4; i++) {
         g.setClip(0, 0, 128, 116);
         int t;
         if ((t = colorSet[i]) != 0) {
            g.setColor(t);
            g.fillRect(0, this.bandTop[i], 128, this.bandHeight[i]);
         }
         if (i == 0) {
            continue;
         }
         final int band = i - 1, y2 = roadSpots[band];
         this.backdropSheet.draw(g, 0, y2, band);
         if (band < 3) {
            Unit.drawAll(g, band, this.laneTops[band]);
         }
         if ((i - 2) >= 0) {
            Unit.drawMarkers(g, i - 2);
         }
      }
      EffectSprite.paintAll(g, false);
      if (y) {
         this.drawCrosshair(g, this.crosshairA);
         this.drawCrosshair(g, this.crosshairB);
      }
      EffectSprite.paintAll(g, true);
      g.translate(0, -12);
      g.setClip(0, 0, 128, 128);
      if (this.state2 != 0) {
         return;
      }
      // On boss stages the lower left shows one life icon per remaining boss life, 2 pixels apart;
      // otherwise it shows the combo bar while it is active and the combo is at least 2.
      if (this.stageIndex == 3) {
         this.iconSheet.draw(g, 1, 114, 4);
         this.iconSheet.draw(g, 54, 114, 4);
         g.setClip(0, 0, 128, 128);
         g.setColor(0xff8f8f8f);
         g.fillRect(2, 114, 63, 1);
         g.setColor(0xff616161);
         g.fillRect(2, 125, 63, 1);
         g.setColor(0xff000000);
         g.fillRect(2, 126, 63, 1);
         g.setColor(0xff000000);
         g.fillRect(2, 115, 63, 10);
         int i2 = 3,
                 j = Unit.bossLives;
         while (--j >= 0) {
            g.drawImage(this.imgLifeIcon, i2, 116, Graphics.TOP | Graphics.LEFT);
            i2 += 2;
         }
      } else {
         if (this.bonusTimer > 0 && this.comboCount >= 2) {
            final int by = 118 + this.comboAnim.current;
            g.setClip(10, by, 41, 7);
            g.drawImage(this.imgComboBar, -40, by, Graphics.TOP | Graphics.LEFT);
            // Digits are peeled off from the lowest, each placed left of the last by its own
            // width. Example: combo 12 puts 2 at 10 - 5 = 5 and 1 at 5 - 4 = 1.
            int ic = this.comboCount, iEnd = 10;
            while (ic > 0) {
               int digit = ic / 10;
               int rd = ic - digit * 10;
               iEnd -= digitWidths[rd];
               this.timerDigits.draw(g, iEnd, by, rd);
               ic = digit;
            }
         }
      }
   }

   /**
    * Draws nothing for an inactive crosshair (mode -1). Marker frames use the pulse frame, plus 4
    * when it has a target and 8 while jumping.
    */
   private void drawCrosshair(final Graphics g, final MovingActor li) {
      if (li.mode == -1) {
         return;
      }
      final int tx = li.getX(), ty = li.getY();
      if (li.mode == 0 || li.mode == 1) {
         int i = this.crosshairAnim.current;
         if (li.jumpTimer > 0) {
            i += 8;
         } else if (li.hasTarget()) {
            i += 4;
         }
         this.markerSheet.draw(g, tx, ty, i);
      }
      g.setClip(0, 0, 128, 116);
      final Image icon = this.weaponImages[li.animIndex];
      final int w = icon.getWidth(), h = icon.getHeight();
      // The weapon image is centred on progress + frame and bottom-aligned at 116 + drawY. Below y
      // 58 it sinks in proportion to the aim, by h - 20 pixels at the depth of toScreenY(1050).
      int x = (li.progress + li.frame) - (w >> 1),
              y = 116 + li.drawY - icon.getHeight(),
              speed;
      if ((speed = li.getY()) > 58) {
         y += ((h - 20) * (speed - 58)) / (toScreenY(1050) - 58);
      }
      if (li.cooldown > 0) {
         g.drawImage(this.muzzleFlashes[li.animOffset], x + iconDx[li.animOffset], y + iconDy[li.animOffset], Graphics.TOP | Graphics.LEFT);
      }
      g.drawImage(icon, x, y, Graphics.TOP | Graphics.LEFT);
   }

   /**
    * Draws the ammo count unless the weapon's ammo is negative, then the boss clock or the money
    * counter, then the life pips 3 pixels apart; lost pips alternate while blink is on.
    */
   private void drawHud(final Graphics g) {
      g.drawImage(this.imgHudBg, 0, 0, Graphics.TOP | Graphics.LEFT);
      if (this.ammo[this.weapon] >= 0) {
         g.setColor(0xff1f1d1b);
         g.fillRect(103, 2, 20, 8);
         this.font.drawInt(g, this.ammo[this.weapon], 122, 1, Graphics.TOP | Graphics.RIGHT);
      }
      g.setClip(0, 0, 128, 12);
      if (this.bossTime > 0) {
         g.drawImage(this.imgClock, 55, 1, Graphics.TOP | Graphics.LEFT);
         this.font.setHighlight(digitChars);
         this.font.style = 2;
         // Three digits of whole seconds from the millisecond clock, dividing by 100000, 10000 and
         // 1000. Example: 50000 shows 050 and 12400 shows 012.
         int digitX = 65;
         int num = this.bossClockMs,
                 d = 0, k = 100000;
         for (; k >= 1000; k /= 10) {
            d = num / k;
            num -= k * d;
            g.setClip(0, 0, 128, 12);
            this.font.drawChar(g, digitChars[d], digitX, 1);
            digitX += this.font.width + 1;
         }
         this.font.style = 0;
      } else {
         g.drawImage(this.imgMoneyOff, 49, 1, Graphics.TOP | Graphics.LEFT);
         this.hudPanel.paint(g, 55, 1);
      }
      int x = 16;
      for (int i = 0; i < this.lifeSlots; i++) {
         if (i < this.lives) {
            this.lifeSheet.draw(g, x, 3, 0);
         } else if (this.blink) {
            this.lifeSheet.draw(g, x, 3, 2);
         } else {
            this.lifeSheet.draw(g, x, 3, 1);
         }
         x += 3;
      }
   }

   /**
    * Draws a marker, the digit c - 1, and with flag set a 17×7 part of imgFlag under it.
    */
   public final void drawNumber(final Graphics g, final int c, final int tx, final int ty, final boolean clip, final boolean flag) {
      int h = this.markerAnim.current;
      if (clip) {
         h += markerFrameCount;
      }
      this.numberMarkSheet.draw(g, tx, ty, h);
      this.numberSheet.draw(g, tx, ty, c - 1);
      if (flag) {
         g.setClip(tx - 8, ty + 16, 17, 7);
         g.drawImage(this.imgFlag, tx - 8 - 45, ty + 16, Graphics.TOP | Graphics.LEFT);
      }
   }

   /**
    * Lays out hint text infoTextIds[id] 122 pixels wide and opens the hint state 72.
    */
   private void showHint(final int id) {
      this.setText(id, this.menuTexts[infoTextIds[id]], this.textWidths, 122, 5);
      this.setPhase(72);
   }

   private void drawCenteredText(final String text, final int align) {
      this.drawTextBar(text, align, 0xff1a1a1a);
   }

   /**
    * Clears the 128×12 buffer to color. Align 4 draws text from x 0, so the screen position of the
    * buffer is the text's left edge; any other value centres it. Null text just clears.
    */
   private void drawTextBar(final String text, final int align, final int color) {
      this.msgGraphics.setClip(0, 0, 128, 12);
      this.msgGraphics.setColor(color);
      this.msgGraphics.fillRect(0, 0, 128, 12);
      int x = 64;
      int anchor = Graphics.TOP | Graphics.HCENTER;
      if (align == 4) {
         anchor = Graphics.TOP | Graphics.LEFT;
         x = 0;
      }
      if (text != null) {
         this.font.drawString(this.msgGraphics, text, x, 0, anchor);
      }
   }

   /**
    * Builds menu id from its label list, leaving out entries that don't apply and formatting the
    * numbered ones. It sets the back action and subtitle, preselects the current setting in some
    * menus, and enters state 70 with the first highlight drawn into the buffer.
    */
   private void buildMenu(final int id) {
      this.hasHeaderIcon = false;
      this.subtitle = null;
      int count = 0;
      String[] entries;
      if (id == 11) {
         count = this.localeNames.length;
         entries = this.localeNames;
      } else {
         final int[] layout = menuLayouts[id];
         entries = new String[layout.length];
         for (int i = 0; i < layout.length; i++) {
            if (id == 7) {
               // Menu 7 entries are label 21 numbered from 0 to 4, which onAction takes directly
               // as the forced level.
               entries[count++] = replaceInt(this.labelTexts[21], "%n%", i);
            } else {
               int textId = layout[i];
               String text = null;
               switch (textId) {
                  // Label 0 appears only while a game is active or progress has been made. Labels
                  // 15 and 20 never appear from this loop, label 22 appears once cheats are
                  // revealed, and label 24 becomes 25 while invincibility is off.
                  case 0:
                     if (!this.gameActive && this.worldIndex <= 0 && this.stageIndex <= 0) {
                        continue;
                     }
                     break;
                  case 15:
                  case 20:
                     continue;
                  case 22:
                     if (!this.cheatsShown) {
                        continue;
                     }
                     break;
                  case 24:
                     if (!this.invincible) {
                        textId = 25;
                     }
                     break;
                  case 31:
                     text = replaceInt(this.labelTexts[31], "%n%", this.selectedSound);
                     break;
                  case 32:
                     text = replaceAll(this.labelTexts[32], new String[]{"%level%", "%stage%"}, new int[]{this.selectedWorld + 1, this.selectedStage + 1});
                     break;
                  case 41:
                     // The language entry appears only when there is more than one language.
                     if (this.localeNames != null && this.localeNames.length > 1) {
                        break;
                     }
                     continue;
               }
               if (text == null) {
                  text = this.labelTexts[textId];
               }
               entries[count++] = text;
            }
         }
      }
      final String[] shown = new String[count];
      System.arraycopy(entries, 0, shown, 0, count);
      switch (id) {
         case 1:
         case 2:
         case 8:
            this.hasHeaderIcon = true;
            break;
         case 3:
            if (this.worldIndex <= 0 && this.stageIndex <= 0) {
               break;
            }
            this.subtitle = replaceAll(this.menuTexts[5], new String[]{"%level%", "%stage%"}, new int[]{this.worldIndex + 1, this.stageIndex + 1});
            break;
         case 4:
            this.subtitle = this.menuTexts[4];
            break;
         case 11:
            this.hasHeaderIcon = this.gameReady;
            break;
      }
      this.setMenu(id, shown);
      // Preselects the current setting: the second sound option when the volume is 0, the second
      // vibration option when vibration is off, and label 35 in the round menu.
      if (id == 5 && volume == 0) {
         this.showMenu(6);
      } else if (id == 10 && !vibrationEnabled) {
         this.showMenu(40);
      } else if (id == 9) {
         this.showMenu(35);
      }
      this.setPhase(70);
      this.drawCenteredText(this.items[this.selectedIndex], 1);
      this.pendingRow = -1;
   }

   private void startEnding() {
      this.endingIndex = 0;
      this.flashMs = 800;
      this.setPhase(50);
   }

   /**
    * Handles menu events: 0 and 1 the highlight moved, 2 a row was chosen, 3 back, 4 and 5 a
    * redraw request, 6 a hint closed, 7 cheats revealed.
    */
   public final void onAction(final int action, final int item) {
      switch (action) {
         case 0:
         case 1:
            this.drawCenteredText(this.items[this.selectedIndex], 1);
            this.bannerTicks = 2;
            return;
         case 2: {
            // In the cheat menu the sound-test row plays the selected sound without leaving the
            // menu.
            if (this.menuPosition == 8 && this.selectedIndex == 1) {
               this.playSound(this.selectedSound, 1);
               return;
            }
            this.resetState();
            // A first choice starts the dissolve in state 71, which calls here again with
            // pendingRow set. Before loading has finished, and for row 0 of menu 3, the choice
            // runs at once.
            if (!this.gameReady || (this.menuPosition == 3 && this.selectedIndex == 0)) {
               this.pendingRow = item;
            }
            if (this.pendingRow < 0) {
               this.pendingRow = item;
               this.scrollIndex = 0;
               this.setPhase(71);
               return;
            }
            // Choosing a language reloads texts and returns to the options menu once loaded;
            // during loading it resumes state 90.
            if (this.menuPosition == 11) {
               this.localeName = this.localeCodes[item];
               if (this.gameReady) {
                  this.loadTexts();
                  this.buildMenu(2);
                  return;
               }
               this.setPhase(90);
               return;
            }
            final String s = this.items[item];
            // The search compares references, so only entries taken unchanged from labelTexts are
            // found. Formatted entries leave j at -1, which is why menus 7 and 8 switch on item
            // instead.
            int j = this.labelTexts.length;
            // menu entries are the label strings themselves
            while (--j >= 0 && (s != this.labelTexts[j])) {
            }

            switch (this.menuPosition) {
               case 0:
                  switch (j) {
                     case 0:
                        // Label 0 returns to a running stage after an 800 ms block, to the shop
                        // when it was open, or otherwise opens the shop for the saved progress
                        // through screen 7.
                        this.forcedLevel = -1;
                        this.releaseSound();
                        if (this.gameActive) {
                           this.blockTimer = 800;
                           this.setPhase(0);
                        } else if (this.inShop) {
                           this.showShopItem(0);
                        } else {
                           this.setScreen(7);
                        }
                        break;
                     case 1:
                        this.forcedLevel = -1;
                        // With no game in progress, a new game goes straight to the round menu;
                        // otherwise menu 4 asks first.
                        if (!this.gameActive && this.worldIndex <= 0 && this.stageIndex <= 0) {
                           this.buildMenu(9);
                        } else {
                           this.buildMenu(4);
                        }
                        break;
                     case 2:
                        this.buildMenu(1);
                        break;
                     case 3:
                        this.buildMenu(2);
                        break;
                     case 4:
                        this.buildMenu(3);
                        this.showMenu(9);
                        return;
                     case 7:
                        this.showHint(4);
                        break;
                     case 20:
                        this.buildMenu(7);
                        break;
                     case 22:
                        this.buildMenu(8);
                        break;
                     default:
                        return;
                  }
                  break;

               case 1:
                  // Help menu rows map directly to hint ids 0–3.
                  this.showHint(item);
                  return;

               case 2:
                  switch (j) {
                     case 15:
                        this.cursorFrame = 0;
                        this.setScreen(10);
                        return;
                     case 16:
                        this.setPhase(31);
                        break;
                     case 17:
                        this.buildMenu(6);
                        this.showMenu(9);
                        break;
                     case 19:
                        this.buildMenu(5);
                        break;
                     case 38:
                        this.buildMenu(10);
                        break;
                     case 41:
                        this.buildMenu(11);
                        break;
                     default:
                        return;
                  }
                  break;

               case 3:
                  switch (j) {
                     case 8:
                        // stop() ends the loop, which saves and exits.
                        this.stop();
                        break;
                     case 9:
                        this.buildMenu(0);
                        this.showMenu(4);
                        return;
                     default:
                        return;
                  }
                  break;

               case 4:
                  switch (j) {
                     case 8:
                        this.forcedLevel = -1;
                        this.buildMenu(9);
                        break;
                     case 9:
                        this.buildMenu(0);
                        this.showMenu(1);
                        return;
                     default:
                        return;
                  }
                  break;

               case 5:
                  switch (j) {
                     case 5:
                        // Label 5 sets volume to 100 and label 6 sets 0 and releases sound. During
                        // loading the choice resumes state 90 instead of returning to the options
                        // menu.
                        volume = 100;
                        break;
                     case 6:
                        volume = 0;
                        this.releaseSound();
                        break;
                     default:
                        break;
                  }
                  if (this.gameReady) {
                     this.buildMenu(2);
                     this.showMenu(19);
                     return;
                  }
                  this.setPhase(90);
                  return;

               case 6:
                  switch (j) {
                     case 8:
                        System.arraycopy(defaultScores, 0, topScores, 0, 5);
                        System.arraycopy(defaultLevels, 0, topLevels, 0, 5);
                        break;
                     case 9:
                        break;
                     default:
                        return;
                  }
                  this.buildMenu(2);
                  this.showMenu(17);
                  return;

               case 7:
                  // Starts a round-1 game on level set item, which stays fixed with its endless
                  // schedule until the menu clears forcedLevel.
                  this.forcedLevel = item;
                  this.newGame(true, 1);
                  return;

               case 8:
                  switch (item) {
                     case 0:
                        this.forcedLevel = -1;
                        // Stage select: a fresh game with 10000 money placed at the chosen world
                        // and stage, opening the shop, so Continue starts there.
                        newGame(false, 1);
                        this.worldIndex = this.selectedWorld;
                        this.stageIndex = this.selectedStage;
                        this.totalScore = 10000;
                        this.inShop = false;
                        updateShopItems();
                        showShopItem(0);
                        return;
                     case 2:
                        invincible = !invincible;
                        break;
                     case 3:
                        this.startEnding();
                        return;
                     default:
                        break;
                  }
                  this.buildMenu(8);
                  break;

               case 9:
                  // Rows of the round menu are round indexes 0–2.
                  this.newGame(true, item);
                  return;

               case 10:
                  switch (j) {
                     case 39:
                        vibrationEnabled = true;
                        vibrate(300);
                        break;
                     case 40:
                        vibrationEnabled = false;
                        break;
                     default:
                        break;
                  }
                  this.buildMenu(2);
                  this.showMenu(38);
                  return;

               default:
                  break;
            }
            return;
         }
         case 3: {
            // Back works only in menus with a parent: each returns to its parent and reselects the
            // entry that opened it, and menu 11 goes to the options menu.
            if (!this.hasHeaderIcon) {
               return;
            }
            int target = -1,
                    menu = 0;
            switch (this.menuPosition) {
               case 1:
                  target = 2;
                  break;
               case 2:
                  target = 3;
                  break;
               case 8:
                  target = 22;
                  break;
               case 11:
                  target = 41;
                  menu = 2;
                  break;
            }
            this.buildMenu(menu);
            if (target >= 0) {
               this.showMenu(target);
            }
            return;
         }
         case 4:
         case 5:
            this.hintTicks = 2;
            return;
         case 6:
            // Label 7 of the main menu opens hint 4 and the entries of menu 1 open hints 0–3;
            // closing returns to the entry matching textX.
            this.resetState();
            if (this.textX == 4) {
               this.buildMenu(0);
               this.showMenu(7);
            } else {
               this.buildMenu(1);
               this.showMenu(stateSprites[textX]);
            }
            return;
         case 7:
            if (this.state2 == 70 && this.menuPosition == 0) {
               this.cheatsShown = true;
               this.buildMenu(0);
            }
            return;
      }
   }

   private void showMenu(final int id) {
      super.selectItem(this.labelTexts[id]);
      this.drawCenteredText(this.items[this.selectedIndex], 1);
   }

   private void selectIndex(final int i) {
      this.selectedIndex = i;
      this.drawCenteredText(this.items[this.selectedIndex], 1);
   }

   /**
    * Drains all key presses queued since the last frame and handles each for the current state.
    */
   private void handleInput() {
      for (int k;
              (k = this.nextPressed()) != 0;) {
         switch (this.state2) {
            case 0:
               // During play a target key attacks the unit holding that attack id, or else the
               // effect with that id, or else counts as a miss. Weapon 3 blocks target keys.
               int i = GameScreen.indexOf(GameScreen.bitMasks, k);
               if (i >= 0 && this.weapon != 3) {
                  final Unit ld = Unit.findByAttackIndex(GameScreen.attackIds[i]);
                  if (ld != null) {
                     this.assignUnit(ld);
                  } else {
                     final EffectSprite lk = EffectSprite.findById(GameScreen.attackIds[i]);
                     if (lk != null) {
                        this.assignEffect(lk);
                     } else {
                        this.shootMiss();
                     }
                  }
                  break;
               }
               // Key 32 recentres both crosshairs. Key 1 switches to weapon 3 while it has ammo
               // and starts the chosen crosshair's jump.
               if (k == 32) {
                  centreCrosshair(crosshairA);
                  centreCrosshair(crosshairB);
               } else if (k == 1 && this.weapon != 3 && ammo[3] > 0) {
                  this.selectWeapon(3);
                  this.pickCrosshair(null, null).startJump();
               }
               break;

            case 12:
            case 13:
               if (k == 1 && !this.actionLocked) {
                  this.actionLocked = true;
               }
               break;

            case 35:
               // In the shop, keys 4096 and 8192 step through items, wrapping in showShopItem, and
               // key 16384 buys when buying is allowed.
               if (k == 4096) {
                  showShopItem(--itemIndex);
               } else if (k == 8192) {
                  showShopItem(++itemIndex);
               } else if (k == 16384 && itemPrices[itemIndex] <= totalScore && this.itemEnabled[itemIndex]) {
                  buyItem();
               }
               break;

            case 70:
               // Cheat menu row 0 steps through stages from world 0 stage 0 to world 4 stage 3,
               // carrying between worlds and clamping at both ends. Example: world 1 stage 0 goes
               // back to world 0 stage 3. Row 1 cycles sounds 0–6 and reselects itself after the
               // rebuild.
               if (this.menuPosition == 8) {
                  if (this.selectedIndex == 0) {
                     if (k == 4096) {
                        selectedStage--;
                        if (selectedStage < 0) {
                           selectedStage = 3;
                           selectedWorld--;
                           if (selectedWorld < 0) {
                              selectedStage = 0;
                              selectedWorld = 0;
                           }
                        }
                        this.buildMenu(8);
                     } else if (k == 8192) {
                        selectedStage++;
                        if (selectedStage > 3) {
                           selectedStage = 0;
                           selectedWorld++;
                           if (selectedWorld >= 5) {
                              selectedStage = 3;
                              selectedWorld = 4;
                           }
                        }
                        this.buildMenu(8);
                     }
                  } else if (this.selectedIndex == 1) {
                     if (k == 4096) {
                        if (--selectedSound < 0) {
                           selectedSound = 6;
                        }
                        this.buildMenu(8);
                        this.selectIndex(1);
                     } else if (k == 8192) {
                        if (++selectedSound >= 7) {
                           selectedSound = 0;
                        }
                        this.buildMenu(8);
                        this.selectIndex(1);
                     }
                  }
               }
               break;

            // On the pause screen, key 1 asks run to restore the saved state.
            case 80:
               if (k == 1) {
                  this.selectPending = true;
               }
               break;

            case 90:
               this.releaseSound();
               break;
         }
      }
   }

   /**
    * Items 0 and 8 are actions: 0 leaves the shop for the next stage and 8 opens the main menu,
    * both only after the money counter has stopped. Other items subtract their price and apply
    * their effect; updateShopItems then refreshes availability.
    */
   private void buyItem() {
      if (this.itemIndex == 0 || this.itemIndex == 8) {
         if (this.hudPanel.changed) {
            return;
         }
         releaseSound();
      }
      switch (this.itemIndex) {
         case 0:
            this.setScreen(9);
            return;
         case 8:
            this.buildMenu(0);
            return;
      }
      this.totalScore -= itemPrices[this.itemIndex];
      this.hudPanel.setTarget(this.totalScore);

      final int id = itemAmmo[this.itemIndex];
      if (id >= 0) {
         // Ammo purchases add ammoPerBuy and are capped below. Example: 180 rounds in slot 1 plus
         // 50 is capped at 200, which disables item 6 until ammo is used.
         this.ammo[id] += ammoPerBuy[id];
      }
      switch (this.itemIndex) {
         case 1:
            this.lives++;
            break;
         case 2:
            this.lifeSlots++;
            // A new life slot also refills every life.
            this.lives = this.lifeSlots;
            break;
         case 3:
            this.weaponOwned[1] = true;
            this.ammo[1] = ammoWithWeapon[1];
            break;
         case 4:
            this.weaponOwned[2] = true;
            this.ammo[2] = ammoWithWeapon[2];
            break;
      }
      if (id >= 0 && this.ammo[id] > ammoMax[id]) {
         this.ammo[id] = ammoMax[id];
      }

      this.itemBought[itemIndex] = buyUnlocks[itemIndex];
      this.updateShopItems();
      this.showShopItem(this.itemIndex);
   }

   /**
    * Shows shop item id, wrapping -1 to 8 and 9 to 0. It switches to the item's weapon or back to
    * the best one and puts the HUD in money mode by clearing bossTime. The counter restarts only
    * when entering the shop.
    */
   private void showShopItem(int id) {
      this.bossTime = 0;
      itemIndex = id;
      if (itemIndex < 0) {
         itemIndex = 8;
      }
      if (itemIndex >= 9) {
         itemIndex = 0;
      }
      if ((id = itemWeapon[itemIndex]) >= 0) {
         selectWeapon(id);
      } else {
         pickBestWeapon();
      }
      if (!this.inShop) {
         this.hudPanel.reset(this.totalScore);
      }
      this.inShop = true;
      this.setPhase(35);
   }

   /**
    * Everything starts enabled, then the rules apply: an extra life only while a pip is empty, a
    * new pip while fewer than 9, and ammo for weapons 1 and 2 only once owned. A full ammo slot or
    * a bought mark disables the item.
    */
   private void updateShopItems() {
      for (int i = 0; i < 9; i++) {
         this.itemEnabled[i] = true;
      }
      this.itemEnabled[1] = (this.lives < this.lifeSlots);
      this.itemEnabled[2] = (this.lifeSlots < 9);
      // Owning weapon 1 or 2 also marks its purchase item as bought, which disables it.
      this.itemEnabled[6] = (this.itemBought[3] = this.weaponOwned[1]);
      this.itemEnabled[7] = (this.itemBought[4] = this.weaponOwned[2]);
      for (int a = 0; a < 9; a++) {
         final int s = itemAmmo[a];
         if (s >= 0 && this.ammo[s] >= ammoMax[s]) {
            this.itemEnabled[a] = false;
         }
         this.itemEnabled[a] = this.itemEnabled[a] && !this.itemBought[a];
      }
   }

   /**
    * Picks the highest-ranked weapon whose ammo is not zero; the -1 of weapon 0 counts as
    * available. Example: ammo {-1, 0, 30, 2} gives weapon 2. The switch happens only on a change.
    */
   private void pickBestWeapon() {
      int best = -1;
      for (int i = 0; i < 4; i++) {
         if (this.ammo[i] != 0 && (best < 0
                 || weaponRank[i] > weaponRank[best])) {
            best = i;
         }
      }
      if (this.weapon != best) {
         this.selectWeapon(best);
      }
   }

   /**
    * Arms the crosshairs for weapon. The dual weapon arms and centres both. Otherwise a single
    * crosshair is kept: when leaving the dual weapon, the one with a target, or when both have one
    * the one with the smaller remaining time (crosshairDefault on a tie); the other is retired
    * with setDone.
    */
   private void selectWeapon(final int weapon) {
      final boolean wasDual = (this.weapon < 0 ? false : dualWeapon[this.weapon]), isDual = dualWeapon[weapon];
      this.weapon = weapon;
      MovingActor newCar;
      if (isDual) {
         // When A is idle and B sits on the left half (x below 600), A copies B before both are
         // armed; the mirror case is for B with A on the right half.
         if (!this.crosshairA.isActive() && this.crosshairB.x < 600) {
            this.crosshairA.copyFrom(this.crosshairB);
         } else if (!this.crosshairB.isActive() && this.crosshairA.x > 600) {
            this.crosshairB.copyFrom(this.crosshairA);
         }
         this.crosshairA.setWeapon(weapon);
         this.crosshairB.setWeapon(weapon);
         this.centreCrosshair(this.crosshairA);
         newCar = this.crosshairB;
      } else {
         if (wasDual) {
            if (this.crosshairA.hasTarget() || this.crosshairB.hasTarget()) {
               if (this.crosshairA.hasTarget() && !this.crosshairB.hasTarget()) {
                  newCar = this.crosshairA;
               } else if (!this.crosshairA.hasTarget() && this.crosshairB.hasTarget()) {
                  newCar = this.crosshairB;
               } else {
                  final int tA = this.crosshairA.remainingTime(),
                          tB = this.crosshairB.remainingTime();
                  if (tA < tB) {
                     newCar = this.crosshairA;
                  } else if (tB < tA) {
                     newCar = this.crosshairB;
                  } else {
                     newCar = this.crosshairDefault;
                  }
               }
            } else {
               newCar = this.crosshairDefault;
            }
            if (newCar != this.crosshairA) {
               this.crosshairA.setDone(weapon == 3);
            } else {
               this.crosshairB.setDone(weapon == 3);
            }
         } else if (this.crosshairA.isActive()) {
            newCar = this.crosshairA;
         } else {
            newCar = this.crosshairB;
         }
         if (weapon == 3) {
            // The kept crosshair stops moving for weapon 3.
            newCar.moving = false;
         }
         newCar.setWeapon(weapon);
      }
      this.centreCrosshair(newCar);
   }

   /**
    * A crosshair alone moves to the centre at 600; with both live, A goes to 375 and B to 825, a
    * quarter in from the centre each way.
    */
   private void centreCrosshair(final MovingActor li) {
      int dst;
      if (li == this.crosshairA) {
         if (!this.crosshairB.isActive()) {
            dst = 600;
         } else {
            dst = 375;
         }
      } else if (!this.crosshairA.isActive()) {
         dst = 600;
      } else {
         dst = 825;
      }
      li.moveTo(dst, 500);
   }

   /**
    * Searches from the end and returns the index of key, or -1 when it is absent.
    */
   private static int indexOf(final int[] a, final int key) {
      int i;
      for (i = a.length; --i >= 0 && key != a[i];) {
      }
      return i;
   }

   /**
    * Chooses the crosshair for a new shot. If only one is live, that one is used. If both are
    * free, the one with the smaller hit time for a unit, or smaller distance for an effect, wins,
    * with crosshairDefault on a tie. If only one has a target, the other is used; if both do, the
    * choice depends on remaining times.
    */
   private MovingActor pickCrosshair(final Unit unit, final EffectSprite effect) {
      MovingActor car;
      if (!this.crosshairA.isActive()) {
         car = this.crosshairB;
      } else if (this.crosshairB.isActive()) {
         if (!this.crosshairA.hasTarget() && !this.crosshairB.hasTarget()) {
            int rateA = 0;
            int rateB = 0;
            if (unit != null) {
               rateA = unit.timeToHit(this, this.crosshairA);
               rateB = unit.timeToHit(this, this.crosshairB);
            } else if (effect != null) {
               rateA = effect.distanceTo(this.crosshairA);
               rateB = effect.distanceTo(this.crosshairB);
            }
            if (rateA >= rateB) {
               car = rateB < rateA ? this.crosshairB : this.crosshairDefault;
            } else {
               car = this.crosshairA;
            }
         } else if (this.crosshairA.hasTarget()) {
            if (!this.crosshairB.hasTarget()) {
               car = this.crosshairB;
            } else if (this.crosshairA.remainingTime() < this.crosshairB.remainingTime()) {
               car = this.crosshairB;
            } else {
               car = this.crosshairA;
            }
         } else {
            car = this.crosshairA;
         }
      } else {
         car = this.crosshairA;
      }
      return car;
   }

   private void assignUnit(final Unit unit) {
      // A unit already targeted by a crosshair is ignored. Otherwise the crosshair aims where the
      // unit will be after its hit time.
      if (unit.crosshair != null) {
         return;
      }
      final MovingActor car;
      if ((car = this.pickCrosshair(unit, null)) != null) {
         final int rating = unit.timeToHit(this, car);
         car.attachTo(unit, unit.posAfter(rating), unit.posY, rating);
      }
   }

   private void assignEffect(final EffectSprite effect) {
      if (effect.owner != null) {
         return;
      }
      final MovingActor car;
      if ((car = this.pickCrosshair(null, effect)) != null) {
         car.attachRider(effect);
      }
   }

   private void shootMiss() {
      MovingActor li;
      if ((li = this.pickCrosshair(null, null)) != null) {
         // A miss spends the shot, costs the no-miss bonus and counts toward accuracy.
         this.noMiss = false;
         li.land(true);
         this.shotCount++;
      }
   }

   /**
    * Callback from units. Event 1 a unit reached the end, 2 a friendly unit was lost, 3 a unit
    * threw a projectile, 4 a unit was killed.
    */
   public final void onUnitEvent(final int event, final Unit unit) {
      switch (event) {
         case 1:
            // A boss that reaches the end comes back: type 3 on a lane picked at spawn, types 2
            // and 6 on a lane from pickLane, and others on the next lane, wrapping 2 to 0.
            if (unit.isBoss) {
               int lane;
               if (unit.type != 2 && unit.type != 6) {
                  if (unit.type == 3) {
                     lane = -1;
                  } else {
                     lane = ++unit.lane;
                     if (lane >= 3) {
                        lane = 0;
                     }
                  }
               } else {
                  lane = Unit.pickLane(2, 0, unit.lane, true);
               }
               this.spawnUnit(unit, unit.type, lane, 0, true);
               return;
            }
            if (unit.isFriendly) {
               this.girlReachedEnd = true;
               return;
            }
            if (unit.canEngage) {
               this.loseLife();
               return;
            }
            break;
         case 2:
            this.noGirlLost = false;
            this.loseLife();
            return;
         case 3: {
            // The projectile carries the thrower's attack id, so the same key shoots it down, and
            // it joins the thrower's crosshair if any.
            final EffectSprite shot = EffectSprite.spawn(unit.lane, 3);
            shot.targetId = unit.attackIndex;
            if (unit.crosshair != null) {
               unit.crosshair.attachRider(shot);
            }
            final int x = unit.getMarkX();
            final int y = unit.getMarkY();
            // Aims 225 units toward the centre, kept within 250–950. Example: x 800 lands at 575
            // and x 100 at 325, both at depth 1050.
            int targetX = x < 600 ? x + 225 : x - 225;
            if (targetX > 950) {
               targetX = 950;
            } else if (targetX < 250) {
               targetX = 250;
            }
            shot.setPath(x, y, targetX, 1050);
            shot.setCurve(0, launchOffsets[unit.lane]);
            return;
         }
         case 4:
            // A boss kill ends spawning by moving the cursor to the end and starts the finishing
            // countdown. Ordinary rewards are added, except on boss stages.
            if (unit.isBoss) {
               this.finishing = true;
               this.eventCursor = this.eventCount;
               return;
            }
            if (this.stageIndex != 3 && unit.reward > 0) {
               this.hudPanel.setTarget(this.totalScore += unit.reward);
            }
            break;
         default:
            break;
      }
   }

   /**
    * An effect ending at position 3 costs a life. Any other ending undoes the slowdown from
    * throwGrenade, collects unit rewards into the score and updates the streak, shots and hits.
    */
   public final void onEffectDone(final EffectSprite effect) {
      if (effect.endPos == 3) {
         this.loseLife();
         return;
      }
      Unit.slowMode--;
      final int score = Unit.collectRewards(-1);
      this.totalScore += score;
      if (Unit.removedCount > this.bestStreak) {
         this.bestStreak = Unit.removedCount;
      }
      this.shotCount++;
      if (score > 0) {
         this.hitCount++;
      }
      this.hudPanel.setTarget(this.totalScore);
      this.pickBestWeapon();
   }

   /**
    * Ignored when there are no lives, during the 10-frame cooldown or with invincibility. It
    * starts a 20-frame blink, resets the combo and vibrates; forced levels keep the count.
    */
   private void loseLife() {
      if (this.lives > 0 && this.lifeLossCooldown <= 0 && !this.invincible) {
         this.blinkTicks = 20;
         this.blink = true;
         this.lifeLossCooldown = 10;
         if (this.forcedLevel < 0) {
            this.lives--;
         }
         this.comboTimer = (this.comboCount = 0);
         this.noLifeLost = false;
         vibrate(800);
      }
   }

   /**
    * Launches an effect from depth 1199 toward depth 500 at x 600, spends ammo and slows units
    * until onEffectDone reverses it.
    */
   public final void throwGrenade(final MovingActor car) {
      final EffectSprite shot = EffectSprite.spawn(3, 1);
      shot.setPath(800, 1199, 600, segmentStarts[1]);
      shot.setCurve(0, -70);
      this.consumeAmmo(car);
      Unit.slowMode++;
   }

   /**
    * Negative ammo is never reduced. When ammo hits zero on an active crosshair, the best
    * remaining weapon is chosen.
    */
   public final void consumeAmmo(final MovingActor car) {
      if (this.ammo[this.weapon] > 0) {
         this.ammo[this.weapon]--;
      }
      if (this.ammo[this.weapon] == 0 && car.isActive()) {
         this.pickBestWeapon();
      }
   }

   /**
    * Keys are dropped while a flash is showing.
    */
   public final void keyPressed(final int keyCode) {
      if (this.flashMs <= 0) {
         super.keyPressed(keyCode);
      }
   }

   /**
    * Soft-key actions as set in setPhase: 0 buys, 1 continues from the current screen, 2 goes
    * back, 3 opens the main menu, 4 shows item info.
    */
   public final void onSoftKey(final int key) {
      switch (key) {
         case 0:
            if (this.state2 == 35) {
               this.buyItem();
            }
            return;
         case 1:
            // After the tally, a won game goes to stats and any other to the shop.
            if (this.state2 == 14) {
               if (this.gameWon) {
                  this.setPhase(40);
                  return;
               }
               this.setScreen(8);
               return;
            }
            if (this.state2 == 15) {
               this.setPhase(40);
               return;
            }
            // Leaving the high scores clears the highlight row.
            if (this.state2 == 31) {
               this.bestSlot = 5;
               this.buildMenu(0);
               return;
            }
            if (this.state2 == 40 && this.gameWon) {
               this.startEnding();
               this.gameWon = false;
               return;
            }
            // From stats (40) or the last ending text (52), a new high score is shown first, then
            // the main menu.
            if (this.state2 != 40 && this.state2 != 52) {
               if (this.state2 == 50) {
                  this.setScreen(11);
                  return;
               }
               if (this.state2 == 32) {
                  this.setScreen(1);
               }
               return;
            }
            if (this.bestSlot < 5) {
               this.setPhase(31);
               return;
            }
            this.buildMenu(0);
            return;
         case 2:
            if (this.state2 == 30) {
               this.buildMenu(2);
               this.showMenu(15);
               return;
            }
            if (this.state2 == 31) {
               this.buildMenu(2);
               this.showMenu(16);
               return;
            }
            if (this.state2 == 36) {
               this.setPhase(35);
            }
            return;
         case 3:
            this.buildMenu(0);
            return;
         case 4:
            this.setPhase(36);
            return;
         default:
            return;
      }
   }

   // Approximate distance between two points.
   public static int distance(final int x1, final int y1, final int x2, final int y2) {
      // Sorts the absolute differences so dy is the larger and adds 5/16 of the smaller. Example:
      // (0,0) to (30,40) gives 40 + (150 >> 4) = 49, against an exact 50.
      int dx = x2 - x1;
      int dy = y2 - y1;
      if (dx < 0) {
         dx = -dx;
      }
      if (dy < 0) {
         dy = -dy;
      }
      if (dy < dx) {
         final int t = dx;
         dx = dy;
         dy = t;
      }
      return dy + (5 * dx >> 4);
   }

   /**
    * Integer square root by table. Each range shifts x right by an even number of bits to get the
    * index and rescales the entry, since sqrt(x) = sqrt(x / 4^m) * 2^m. Example: 65536 reads
    * lookupTable[64] >> 3 and 4194304 reads lookupTable[64], eight times as much, matching 256 and
    * 2048. Negative input returns -1.
    */
   public final int sqrt(final int arg) {
      int x = arg;
      if (x >= 65536) {
         if (x >= 16777216) {
            if (x >= 268435456) {
               if (x >= 1073741824) {
                  return this.lookupTable[x >> 24] << 4;
               }
               return this.lookupTable[x >> 22] << 3;
            }
            if (x >= 67108864) {
               return this.lookupTable[x >> 20] << 2;
            }
            return this.lookupTable[x >> 18] << 1;
         }
         if (x >= 1048576) {
            if (x >= 4194304) {
               return this.lookupTable[x >> 16];
            }
            return this.lookupTable[x >> 14] >> 1;
         }
         if (x >= 262144) {
            return this.lookupTable[x >> 12] >> 2;
         }
         return this.lookupTable[x >> 10] >> 3;
      }
      if (x >= 256) {
         if (x >= 4096) {
            if (x >= 16384) {
               return this.lookupTable[x >> 8] >> 4;
            }
            return this.lookupTable[x >> 6] >> 5;
         }
         if (x >= 1024) {
            return this.lookupTable[x >> 4] >> 6;
         }
         return this.lookupTable[x >> 2] >> 7;
      }
      if (x >= 0) {
         return this.lookupTable[x] >> 8;
      }
      return -1;
   }

   /**
    * Reads record 0 in the field order writeSave writes, with both loops counting down the same
    * way. Any read error returns false and leaves the fields read so far set; an empty locale
    * string means none.
    */
   private boolean loadSave() {
      boolean result = false;
      final byte[] record = this.loadRecord(0);
      if (record != null) {
         final ByteArrayInputStream bis = new ByteArrayInputStream(record);
         final DataInputStream dis = new DataInputStream(bis);
         try {
            this.localeName = dis.readUTF();
            if (this.localeName.equals("")) {
               this.localeName = null;
            }
            volume = dis.readInt();
            vibrationEnabled = dis.readBoolean();
            this.worldIndex = dis.readInt();
            this.stageIndex = dis.readInt();
            this.roundIndex = dis.readInt();
            this.totalScore = dis.readInt();
            this.lives = dis.readInt();
            this.lifeSlots = dis.readInt();
            for (int i = 4; --i >= 0;) {
               this.ammo[i] = dis.readInt();
               this.weaponOwned[i] = dis.readBoolean();
            }
            this.monstersKilled = dis.readInt();
            this.monstersEscaped = dis.readInt();
            this.girlsSaved = dis.readInt();
            for (int i = 5; --i >= 0;) {
               this.topScores[i] = dis.readInt();
               this.topLevels[i] = dis.readInt();
            }
            result = true;
         } catch (Exception ex) {
         }
      }
      return result;
   }

   /**
    * Writes settings, progress, totals and high scores to record 0; a null locale is stored as an
    * empty string.
    */
   private boolean writeSave() {
      if (this.saveDisabled) {
         return false;
      }
      byte[] record = null;
      final ByteArrayOutputStream bos = new ByteArrayOutputStream();
      final DataOutputStream dos = new DataOutputStream(bos);
      try {
         dos.writeUTF(this.localeName == null ? "" : this.localeName);
         dos.writeInt(volume);
         dos.writeBoolean(vibrationEnabled);
         dos.writeInt(this.worldIndex);
         dos.writeInt(this.stageIndex);
         dos.writeInt(this.roundIndex);
         dos.writeInt(this.totalScore);
         dos.writeInt(this.lives);
         dos.writeInt(this.lifeSlots);
         for (int i = 4; --i >= 0;) {
            dos.writeInt(this.ammo[i]);
            dos.writeBoolean(this.weaponOwned[i]);
         }
         dos.writeInt(this.monstersKilled);
         dos.writeInt(this.monstersEscaped);
         dos.writeInt(this.girlsSaved);
         for (int i = 5; --i >= 0;) {
            dos.writeInt(this.topScores[i]);
            dos.writeInt(this.topLevels[i]);
         }
         record = bos.toByteArray();
         dos.close();
      } catch (Exception ex) {
      }
      return this.saveRecord(0, record);
   }

   /**
    * Spawns unit, or a pooled one of type, on lane or on a lane from pickLane when lane is
    * negative. Type 3 bosses bring a second boss once per stage. Type 6 bosses bring a delayed
    * type 6 on the next lane, on two thirds of spawns another on the lane after, and a type 5 on
    * every lane.
    */
   private Unit spawnUnit(Unit unit, final int type, int lane, final int side, final boolean boss) {
      if (lane < 0) {
         lane = Unit.pickLane(type, side, -1, true);
      }
      if (unit == null) {
         unit = Unit.obtain(type);
      }
      if (boss) {
         unit.isBoss = true;
      }
      unit.spawn(lane, segmentStarts[lane], this.laneTops[lane], deltas[this.levelSet][lane], side);
      if (boss) {
         // bossSpawned is set before the recursive call, so the second boss does not spawn a
         // third.
         if (type == 3 && !this.bossSpawned) {
            this.bossSpawned = true;
            this.spawnUnit(null, type, -1, side, true);
         }
         if (type == 6) {
            unit.delay = 30;
            this.spawnUnit(null, 6, (lane + 1) % 3, 0, false).delay = 30;
            if (randomInt(3) != 0) {
               this.spawnUnit(null, 6, (lane + 2) % 3, 0, false).delay = 30;
            }
            for (int i = 3; --i >= 0;) {
               this.spawnUnit(null, 5, i, 1, false).delay = 0;
            }
         }
         this.bossSpawned = true;
      }
      return unit;
   }

   /**
    * Once per frame: when the countdown runs out, it spawns the next scheduled unit, skipping gaps
    * and slots where pickLane finds no lane. Boss stages spawn their boss on the first event.
    */
   private void spawnEvents() {
      this.eventCountdown--;
      if (this.eventCountdown <= 0 && this.eventCursor < this.eventCount) {
         if (this.stageIndex == 3 && !this.bossSpawned) {
            final int kind = stageKinds[this.worldIndex];
            this.spawnUnit(null, kind, kind == 3 ? -1 : 0, 0, true);
         }
         final int kind;
         if ((kind = this.eventKinds[this.eventCursor]) >= 0) {
            int hint = -1;
            if (kind == 7) {
               hint = lookupOffsets[this.levelSet];
            }
            final int side = this.eventSides[this.eventCursor];
            final int lane;
            if ((lane = Unit.pickLane(kind, side, hint, false)) >= 0) {
               this.spawnUnit(null, kind, lane, side, false);
            }
         }
         this.eventCursor++;
         this.eventCountdown += this.eventStep;
         if (this.eventCursor >= this.eventCount) {
            // Forced levels and boss stages replay the schedule from the start, while a normal
            // stage stops spawning and begins finishing.
            if (this.forcedLevel >= 0 || this.stageIndex == 3) {
               this.eventCursor = 0;
               return;
            }
            this.finishing = true;
         }
      }
   }

   /**
    * Precomputes the spawn schedule. Normal stages choose groups and kinds by weighted round-robin
    * from the tables; boss stages fill 100 slots with their boss kind. Empty slots are spread
    * evenly between group runs.
    */
   private void buildEvents() {
      this.eventCountdown = 15;
      this.eventStep = slotGroupA[this.roundIndex];
      this.eventCursor = 0;
      int[] laneWeights = null;
      int[] kindWeights = null;
      int weighted = 0;
      int total = 0;
      final int[] laneAcc = new int[3];
      final int[] kindAcc = new int[9];
      int kindTotal = 0;
      if (this.stageIndex == 3) {
         // Boss stages have one single-event run per spawn, so runs and filled slots are both
         // bossCounts.
         this.eventCount = 100;
         weighted = total = bossCounts[this.worldIndex];
      } else {
         this.eventCount = roundTargets[this.worldIndex];
         if (this.forcedLevel >= 0) {
            laneWeights = defaultTimers;
            kindWeights = defaultLaneStats;
         } else {
            laneWeights = carStats[this.worldIndex * 3 + this.stageIndex];
            kindWeights = laneBonuses[this.worldIndex * 3 + this.stageIndex];
         }
         // total counts runs and weighted counts filled slots, since choosing group i fills
         // laneMultipliers[i] slots in a row.
         for (int i = 3; --i >= 0;) {
            total += laneWeights[i];
            weighted += laneWeights[i] * laneMultipliers[i];
         }
         for (int i = 3; --i >= 0;) {
            // Random starting credit varies the order between plays.
            laneAcc[i] = randomInt(laneWeights[i]);
         }
         for (int i = 9; --i >= 0;) {
            kindTotal += kindWeights[i];
         }
      }
      int remaining = weighted;
      // gaps empty slots are spread across gaps + total decision points by adding gaps per
      // decision and emitting a gap whenever the sum reaches the period. Example: weights {16, 0,
      // 0} in world 0 give 84 gaps in a period of 100: slot 0 spawns, slots 1–5 are gaps, slot 6
      // spawns.
      final int gaps = this.eventCount - weighted;
      final int period = gaps + total;
      int acc = 0;
      int bestKind = 0;
      int bestLane = 0;
      int lane = 0;
      int run = 0;
      for (int e = 0; e < this.eventCount; e++) {
         if (run == 0) {
            // spread empty slots evenly between spawns
            if ((acc += gaps) >= period) {
               this.eventKinds[e] = -1;
               acc -= period;
               continue;
            }
            lane = -1;
            if (this.stageIndex == 3) {
               lane = 0;
            } else {
               // Each group gains its weight, the largest credit wins (ties go to the lower index)
               // and pays the total, so over time groups win in proportion to their weights.
               for (int i = 3; --i >= 0;) {
                  final int v = laneAcc[i] += laneWeights[i];
                  if (lane >= 0 && v < bestLane) {
                     continue;
                  }
                  lane = i;
                  bestLane = v;
               }
               laneAcc[lane] -= total;
            }
            run = laneMultipliers[lane];
         }
         int kind = -1;
         if (this.stageIndex == 3) {
            kind = bossLanes[this.worldIndex];
         } else {
            // Kinds use the same weighted scheme, skipping zero weights, special kinds outside
            // group 0, and airborne kinds in the last spawn slot.
            for (int i = 9; --i >= 0;) {
               if (kindWeights[i] == 0) {
                  continue;
               }
               final int v = kindAcc[i] += kindWeights[i];
               if (Unit.special[i] && lane != 0 || remaining <= 1 && Unit.airborne[i] || kind >= 0 && v < bestKind) {
                  continue;
               }
               kind = i;
               bestKind = v;
            }
            kindAcc[kind] -= kindTotal;
         }
         this.eventKinds[e] = kind;
         this.eventSides[e] = laneIndexes[lane];
         remaining--;
         run--;
      }
   }

   // Text files are looked up with the current locale prefix.
   public final String[] readStrings(String s) throws IOException {
      // The locale code is inserted after the leading slash: with locale en, /menu.bin becomes
      // /en_menu.bin.
      if (this.localeName != null) {
         s = new StringBuffer().append("/").append(this.localeName).append("_").append(s.substring(1)).toString();
      }
      return super.readStrings(s);
   }
}
