/*
 * Runs a vertically scrolling shooter and all of its menus on one full-screen MIDP canvas, kept as
 * a single shared instance. A worker thread started by startLoop measures frame time in 4 ms
 * units, turns queued held-key events into ship movement, then repaints and waits for paint to
 * finish. paint switches on screenState: each screen animates by advancing screenTimer and hands
 * over by calling setScreen. Key callbacks either drive the menu, queue movement events or switch
 * screens. Most state is static and shared by all screens, and state 31 must load the labels,
 * fonts and sprites before any later screen draws.
 */
package com.talvatec.akatis;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Implements Runnable so the same object is the body of the frame-loop thread; the constructor is
 * private and the one instance is built in the static initializer.
 */
final class Game extends Canvas implements Runnable {
   /**
    * Pixel advance of each digit in the large number strip; digitOffsets holds their running sum,
    * which is each digit's x position in numberImage.
    */
   private static int[] digitAdvance;
   /**
    * Pixel advance of each glyph, indexed like charMap. Text drawing steps by the advance minus
    * one, so neighbouring glyphs overlap by one pixel.
    */
   private static int[] glyphAdvance;
   private static int[] smallDigitAdvance;
   /**
    * HUD layout offsets in pixels, used by drawButtons and by the in-game HUD drawing in paint.
    */
   private static int hudBarY;
   private static int hudBarX;
   private static int hudIconX;
   private static int scoreX;
   private static int scoreY;
   private static int livesX;
   private static int livesY;
   /**
    * Extra upward offset of the drone for each drone type, in fixed point with 8 fraction bits
    * (512 is 2 pixels); it is subtracted when the drone's target y is worked out.
    */
   private static int[] laneOffset;
   private static int menuTop;
   private static int infoTextY;
   private static int infoPriceY;
   private static int infoLevelY;
   /**
    * Fixed-point offsets that boss pattern 29 adds to or subtracts from its muzzle to fire from
    * its sides; 7680 is 30 pixels.
    */
   private static int scrollLimitX;
   private static int scrollLimitY;
   private static int chapterTop;
   /**
    * Starts at 31, the loading screen in paint, which loads labels, fonts and sprites before any
    * other screen runs.
    */
   private int screenState = 31;
   /**
    * Screen that states 5 and 105 switch to when they finish; it is set before either is entered.
    */
   private int nextScreen;
   /**
    * Screen that was current before the last setScreen call. Several draw paths test it, and some
    * states overwrite it directly to change how later states draw.
    */
   private int previousScreen;
   private final int screenWidth;
   private final int screenHeight;
   private final int canvasWidth;
   private final int canvasHeight;
   static int cameraX;
   static int viewWidth;
   static int hudTop;
   private static int hudBand;
   static int playBottom;
   /**
    * Ship position inside the play area, in fixed point with 8 fraction bits; moveCamera keeps it
    * within 0..maxCameraX and 0..maxCameraY.
    */
   private static int cameraOffsetX;
   private static int cameraOffsetY;
   private static int maxCameraX;
   private static int maxCameraY;
   /**
    * Current ship health. resetLevelState sets healthMax per difficulty; lastHealth is the value
    * last drawn in the HUD, and -1 forces a redraw.
    */
   private static int health;
   private static int lastHealth;
   private static int healthMax;
   /**
    * Bank amount from 0 to 64, resting at 32. The ship frame drawn is (shakeAmount + 16) >> 5, so
    * 0..15 gives frame 0, 16..47 frame 1 and 48..64 frame 2.
    */
   private static int shakeAmount;
   /**
    * -1 while the ship is alive. Otherwise it is the time since the ship exploded, counting up by
    * frameDelta until 192 ends the explosion.
    */
   private static int deathTimer;
   /**
    * The ship cannot be steered while this is not negative; run counts it down by frameDelta.
    */
   private static int stunTimer;
   /**
    * Equipped items, -1 for none. Weapons are pattern and price indices 0..11 and side guns
    * 12..15; orbitals are 0..1 and drones 0..2, with their prices at scoreValues 16 + n and 18 +
    * n.
    */
   private int equippedWeapon = -1;
   private int equippedSideGun = -1;
   private int equippedOrbitals = -1;
   private int equippedDrone = -1;
   /**
    * Drone position, in the same fixed-point space as the ship; it is only used while a drone is
    * equipped.
    */
   private static int droneXFixed;
   private static int droneYFixed;
   /**
    * Time gathered towards the next shot of the weapon, the side gun and the drone. Each fires
    * once for every shotCooldowns interval the total passes.
    */
   private static int weaponCooldown;
   private static int sideGunCooldown;
   private static int droneCooldown;
   /**
    * Toggled by patterns 1 and 4 so that consecutive shots alternate left and right of the muzzle.
    */
   private static boolean alternateSide;
   private static boolean flipState;
   /**
    * Side of the ship the drone follows; flipped once per FIRE press during play.
    */
   private static boolean droneOnLeft;
   private static boolean unusedFlag;
   private static boolean introDone;
   private static boolean autoStart;
   static int viewScale;
   static int viewHeight;
   static int screenWidthScaled;
   private static int screenWidthFixed;
   static int halfWidth;
   static int startOffset;
   static int cameraLimit;
   /**
    * 2^20 divided by the tallest layer height; it is the full sideways range of cameraLimit.
    */
   private static int pixelScale;
   static int maxTileHeight;
   static int tileScale;
   /**
    * Sideways view scroll that moveCamera derives from the ship's x, in fixed point and in whole
    * pixels; drawing subtracts it from world x.
    */
   private static int cameraXFixed;
   static int cameraXPixels;
   static int scaleSum;
   static int scrollTile;
   static int rowCount;
   /**
    * Clock base for elapsedTime and for key event times; reset when a level loads so that both
    * start near zero.
    */
   private static long startTime;
   /**
    * Time since the previous frame in 4 ms units, clamped to 1..32. Every timer and movement in
    * the class advances by it.
    */
   private int frameDelta;
   /**
    * Scroll time since the level start or the last checkpoint. levelTime holds the checkpoint, and
    * their sum is the level position passed to the layers.
    */
   private int scrollAcc;
   private int prevTime;
   private int elapsedTime;
   private int levelTime;
   static Image[] tileImages;
   static int[] tileWidths;
   static int[] tileHeights;
   static Layer[] layers;
   /**
    * Level entries, both sprites and events, in file order. The scans that use it stop at the
    * first entry not yet reached, so entries are expected in ascending level order.
    */
   private static Walker[] enemies;
   private static Image[] enemyImages;
   private static final int[] enemyWidths;
   static final int[] enemyHeights;
   private static final int[] enemyWidthFixed;
   private static final int[] enemyHeightFixed;
   /**
    * For each enemy type, which of the explosion images its death uses.
    */
   private static final int[] explosionIndex;
   private static int spriteSize;
   private static int spriteFixed;
   /**
    * First index of enemies still worth scanning; drawGame moves it past null entries at the front
    * of the array.
    */
   private static int enemyCursor;
   private static Image[] bulletImages;
   private static final int[] bulletHeights;
   private static final int[] bulletWidths;
   private static final int[] bulletHeightFixed;
   protected static final int[] bulletWidthFixed;
   /**
    * 64 shared slots for player shots, enemy shots, orbitals and pickups. projectileCount is one
    * past the highest slot the loops look at, and it shrinks after each draw pass.
    */
   private static Projectile[] projectiles;
   private static int projectileCount;
   /**
    * 1 makes the next paint redraw static chrome such as the banner and HUD; the drawing code then
    * resets it to 0.
    */
   public static int fullRedraw;
   /**
    * Set to 1 to ask run to pause a level in progress; run moves state 4 to state 32 and clears
    * it.
    */
   public static int pendingAction;
   /**
    * Fire interval of each pattern in frameDelta units. Weapons use entries 0..11, side guns
    * 12..15 and drones the pattern equippedDrone * 3. Weapon 2 fires every 160 units, about every
    * 640 ms.
    */
   private final int[] shotCooldowns = {95, 80, 160, 95, 100, 120, 150, 180, 240, 160, 160, 160, 256, 190, 460, 300};
   /**
    * Prices, which are also added back to score when an item is refunded. Weapons and side guns
    * use their item index, orbitals 16 + n and drones 18 + n.
    */
   private static final int[] scoreValues;
   /**
    * Animation frames in each bullet image; bullet frame width is the image width divided by this.
    */
   protected static final int[] animFrames;
   private static Image[] explosionImages;
   private static Image player;
   private static int playerWidth;
   private static int playerHeight;
   private static int playerWidthFixed;
   private static int playerHeightFixed;
   static Path[] paths;
   /**
    * Characters in the order their glyphs appear in the font strip. Index 0 is the space, which
    * charIndex returns for unknown characters.
    */
   private static char[] charMap;
   /**
    * x position of each glyph in fontImage, filled in by state 31 as a running sum of
    * glyphAdvance.
    */
   private static final int[] glyphOffsets;
   private static final int[] digitOffsets;
   private static final int[] smallDigitOffsets;
   private static int fontHeight;
   private static int numberHeight;
   private static int smallFontHeight;
   private static Image smallFontImage;
   private static Image numberImage;
   private static Image fontImage;
   private static Image topBarImage;
   private static Image livesIcon;
   private static Image scoreIcon;
   private static Image menuIcon;
   private static int scoreBarY;
   private static int liveBarY;
   private static int topBarOffset;
   private static int hudBottomFixed;
   private Image leftBottomImage;
   private Image rightBottomImage;
   private Image midBottomImage;
   private int bottomTop;
   private static int bottomXFixed;
   private static int bottomX2Fixed;
   private static int bottomYFixed;
   private static Image nextButtonImage;
   private static Image backButtonImage;
   private static Image currentButton;
   private static Image hpBarImage;
   private static Image askButtonImage;
   private static int leftButtonOffset;
   private static int rightButtonOffset;
   private static int topBarHeight;
   private static int scoreIconWidth;
   private static int livesIconWidth;
   private static int scoreIconHeight;
   private static int menuIconHeight;
   private static int menuIconWidth;
   private static int bottomMidHeight;
   private static int leftBottomWidth;
   private static int rightBottomWidth;
   private static int backWidth;
   private static int nextWidth;
   private static int nextHeight;
   private static int doorWidth;
   private static int menuWidth;
   private static int winHeight;
   private static int menuHeight;
   private static int screenTimer;
   private Image menuImage;
   private Image menuSelImage;
   private Image menuSelDimImage;
   private Image rightDoorImage;
   private Image leftDoorImage;
   private static int leftDoorOffsetFixed;
   private static int rightDoorOffsetFixed;
   private static int winOffset;
   private Image winImage;
   private Image winImageNew;
   private Image arrowImage;
   private static Image[] levelImages;
   private static Image[] chapterImages;
   private static Image[] chapterFontImages;
   private static int swipeOffset;
   private static int swipeDir;
   private int selectedPage;
   private static int lastAction;
   private int menuIndex;
   private int menuOffset;
   /**
    * Menu pages hold five entries each, addressed as menuOffset + menuIndex. menuLabels gives the
    * label shown for an entry, or -1 to hide it; menuTarget gives the page offset that selecting
    * it opens, or -1; menuHelp gives the help text offset used by the -203 key, or -1.
    */
   private static final int[] menuLabels;
   private static final int[] menuTarget;
   private static final int[] menuHelp;
   private String[] labels;
   private static SpriteTemplate[] enemyTemplates;
   /**
    * flashTimer is set by level events and counted down. invulnerableTimer is not negative while
    * hits are ignored and the ship blinks.
    */
   private static int flashTimer;
   private static int invulnerableTimer;
   private static Random random;
   /**
    * Damage flash: flashTime counts down from 64 while side bars are drawn. flashType picks red
    * for hits, cyan for stuns and white for the repair pickup.
    */
   private static int flashTime;
   private static int flashType;
   /**
    * Upper limit on the number of flash bars, screenWidth >> 5, which is 5 at 176 pixels.
    */
   private static int hudSlotCount;
   private static int flashHeight;
   /**
    * Score, which is also the money spent in the shop.
    */
   private int score = 0;
   /**
    * Points gathered since the last repair pickup. Reaching comboThreshold drops a pickup and
    * restarts the count at 20.
    */
   private int comboCount = 0;
   private int levelIndex = 0;
   private int comboThreshold = 0;
   /**
    * Level index before the last resetProgress; state 29 uses it to look up the outro of the level
    * just finished.
    */
   private int prevLevelIndex = 0;
   /**
    * Shop items being previewed; they become the equipped items only when bought.
    */
   private int shopWeapon;
   private int shopSideGun;
   private int shopOrbitals;
   private int shopDrone;
   /**
    * Projectile slots that hold the two orbitals, -1 when a slot has none.
    */
   private static final int[] projectileSlots;
   /**
    * Character index where each page of the scrolling text starts; drawScrollText stores the next
    * page's start when a page fills up.
    */
   private static int[] textLineStarts;
   /**
    * Selects the text for the text screens, drawn from labels[43 + messageIndex]. scrollPos is the
    * page shown, scrollPrev the one before it, and scrollMax the last page once it is known.
    */
   private static int messageIndex;
   private static int scrollPos;
   private static int scrollPrev;
   private static int scrollMax;
   private static int margin;
   private static int textWidth;
   private static int lastBossHealthDrawn;
   /**
    * Enemy of type 20 or above that has entered the view; it drives the boss health bar, pattern
    * 29 and the boss blasts.
    */
   private static Walker bossEnemy;
   private static boolean scrolling;
   /**
    * Timers and offsets for the blasts on a dying boss; allocated on first use and cleared when a
    * new boss enters.
    */
   private static int[] blastTimers;
   private static int[] blastOffsetsX;
   private static int[] blastOffsetsY;
   /**
    * State for pattern 29's alternating and sweeping side shots.
    */
   private static boolean flipToggle;
   private static int flipIndex;
   /**
    * Lives remaining; a death that leaves it negative ends the game.
    */
   private static int livesLeft;
   /**
    * Story message shown before and after each level, -1 for none.
    */
   private static final int[] levelIntroMessage;
   private static final int[] levelOutroMessage;
   private boolean pendingNewScore = false;
   private static boolean playerVisible;
   /**
    * Values last drawn in the HUD, so state 4 redraws a number only when it changes; -1 forces a
    * redraw.
    */
   private static int lastLivesDrawn;
   private static int lastScoreDrawn;
   public static int scaleConst;
   private static Player musicPlayer;
   private static String currentTrack;
   private boolean storyPlayed = false;
   /**
    * Score and loadout captured when play starts; they are restored when the player abandons or
    * restarts the level.
    */
   private int savedScore;
   private int savedWeapon;
   private int savedSideGun;
   private int savedOrbitals;
   private int savedDrone;
   private static final Game instance;
   private Thread thread;
   /**
    * Controls the frame loop. It is static so that stopLoop, startLoop and setSoundEnabled all see
    * the same flag.
    */
   private static boolean running;
   /**
    * Slot where addProjectile starts its search. spawnPattern resets it to 0 and afterwards uses
    * it to raise projectileCount.
    */
   private static int enemySlot;
   private boolean continuedGame = false;
   private boolean arcadeMode = false;
   /**
    * Story loadout and score, kept aside while arcade mode is active.
    */
   private int storyWeapon;
   private int storySideGun;
   private int storyOrbitals;
   private int storyDrone;
   private int storyScore;
   /**
    * 0, 1 or 2; selects the health maximum, the last level and the saveBuffer entry.
    */
   private int difficulty = 0;
   /**
    * Highest unlocked level for each difficulty, one byte each, stored by saveLevels.
    */
   private byte[] saveBuffer = {0, 0, 0};
   /**
    * Shop lists for each group. moveSelection walks positions in these lists, not item numbers.
    */
   private static final int[] weaponItems;
   private static final int[] sideGunItems;
   private static final int[] orbitalItems;
   private static final int[] droneItems;
   private static final int[][] shopItems;
   /**
    * For each group and level, the last usable position in that group's shop list, or -1 when the
    * group is locked. For weapons at level 2 the value 3 allows positions 0..3, which are items 0,
    * 1, 3 and 4.
    */
   private static final int[][] lastItemByLevel;
   /**
    * Arcade score handed out at the start of each level, used in place of an earned score.
    */
   private static final int[] arcadeScoreThresholds;
   /**
    * For each level, the items first offered at that level; isNewItem and drawMenu use them to
    * highlight upgrades.
    */
   private static final int[][] newWeapons;
   private static final int[][] newSideGuns;
   private static final int[][] newOrbitals;
   private static final int[][] newDrones;
   private static final int[][][] newItemsByLevel;
   /**
    * Row of the high-score entry being named (-1 for none), the cursor position in the name, and
    * the name being edited.
    */
   private static int lastSelected;
   private static int selectedScroll;
   private static char[] nameBuffer;
   private static int frameCounter;
   /**
    * Read from the record store at construction; setSoundEnabled writes it back while the loop
    * runs.
    */
   private boolean soundOn = RecordStorage.getInstance().readString("Akatis_sound", "true").equals("true");
   /**
    * Overlap rectangle from the last intersects call that found an overlap.
    */
   private static int clipLeft;
   private static int clipX2;
   private static int clipTop;
   private static int clipY2;
   /**
    * Ring buffer of 16 key events. eventHead and eventTail only count up and are masked with 0xf,
    * and their difference is the number queued.
    */
   private final InputEvent[] eventQueue = new InputEvent[16];
   private int eventHead = 0;
   private int eventTail = 0;
   /**
    * Set by the first showError call so that later errors do not replace the alert.
    */
   private boolean errorShown;

   static {
      digitAdvance = new int[]{10, 8, 10, 10, 10, 10, 10, 10, 10, 10};
      glyphAdvance = new int[]{5, 9, 9, 10, 11, 9, 8, 10, 10, 5, 7, 8, 8, 11, 10, 11, 9, 11, 9, 9, 10, 10, 9, 15, 9, 9, 9, 3, 4,
            3, 8, 3, 4, 6, 7, 7, 4, 9, 7, 8, 8, 9, 8, 9, 8, 9, 9, 9, 9, 5, 11, 11, 11, 9, 9, 9, 7, 8, 0};
      smallDigitAdvance = new int[]{9, 7, 8, 8, 9, 8, 9, 8, 9, 9};
      hudBarY = 10;
      hudBarX = 8;
      hudIconX = 5;
      scoreX = 8;
      scoreY = 2;
      livesX = 27;
      livesY = 2;
      laneOffset = new int[]{768, 1024, 1024};
      menuTop = 14;
      infoTextY = 6;
      infoPriceY = 32;
      infoLevelY = 9;
      scrollLimitX = 9984;
      scrollLimitY = 6144;
      chapterTop = 24;
      digitAdvance = new int[]{10, 8, 10, 10, 10, 10, 10, 10, 10, 10};
      glyphAdvance = new int[]{5, 9, 9, 10, 11, 9, 8, 10, 10, 5, 7, 8, 8, 11, 10, 11, 9, 11, 9, 9, 10, 10, 9, 15, 9, 9, 9, 3, 4,
            3, 8, 3, 4, 6, 7, 7, 4, 9, 7, 8, 8, 9, 8, 9, 8, 9, 9, 9, 9, 5, 11, 11, 11, 9, 9, 9, 9, 9, 11, 9, 10, 9,
            9, 5, 11, 9, 9, 7, 8, 0};
      smallDigitAdvance = new int[]{9, 7, 8, 8, 9, 8, 9, 8, 9, 9};
      hudBarY = 0;
      hudBarX = 0;
      hudIconX = 0;
      scoreX = 6;
      scoreY = 1;
      livesX = 20;
      livesY = 1;
      laneOffset = new int[]{512, 768, 768};
      menuTop = 9;
      infoTextY = 6;
      infoPriceY = 32;
      infoLevelY = 8;
      scrollLimitX = 7680;
      scrollLimitY = 5632;
      chapterTop = 8;
      healthMax = 100;
      droneOnLeft = false;
      unusedFlag = false;
      introDone = false;
      autoStart = false;
      enemyImages = new Image[32];
      enemyWidths = new int[32];
      enemyHeights = new int[32];
      enemyWidthFixed = new int[32];
      enemyHeightFixed = new int[32];
      explosionIndex = new int[]{2, 2, 0, 0, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
      enemyCursor = 0;
      bulletImages = new Image[38];
      bulletHeights = new int[38];
      bulletWidths = new int[38];
      bulletHeightFixed = new int[38];
      bulletWidthFixed = new int[38];
      projectiles = new Projectile[64];
      projectileCount = 0;
      fullRedraw = 0;
      pendingAction = 0;
      scoreValues = new int[]{1000, 1800, 5000, 1500, 3000, 7000, 5000, 8000, 12000, 7500, 10000, 0, 1000, 1500, 2500, 5000,
            6000, 9500, 4800, 7000, 10500};
      animFrames = new int[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
            1, 1, 1, 1, 1, 1, 1, 1};
      charMap = new char[]{' ', 'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n', 'o',
            'p', 'q', 'r', 's', 't', 'u', 'v', 'w', 'x', 'y', 'z', '.', ',', '!', '?', ':', ';', '-', '/', '"',
            '\'', '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '\u00e1', '\u00e9', '\u00ed', '\u00f3',
            '\u00f6', '\u00f4', '\u00fa', '\u00fc', '_', '@', '\u00a7', '=', '~', '#', '$', '%', '^', '&', '+', '*',
            'A', 'B', '\\'};
      // Offset tables sized to match their sources; they are filled in when the images load.
      glyphOffsets = new int[charMap.length];
      digitOffsets = new int[10];
      smallDigitOffsets = new int[10];
      // Entries 0..4 form the first page, 5..9 the second, and so on. Some entries are relabelled
      // at run time, such as entry 24, which setArcadeMode switches between labels 8 and 9.
      menuLabels = new int[]{0, 1, 2, 3, 4, 5, 6, 52, 7, 8, 9, 11, -1, 8, -1, 13, 14, 15, 16, 8, 17, 18, 19, 20, 8, 21, 22,
            23, 24, 8, 25, 8, -1, -1, -1, 13, 14, 15, 8, -1, -1};
      menuTarget = new int[]{5, 30, -1, -1, -1, 35, 10, 35, -1, 0, -1, 20, -1, 5, -1, -1, -1, -1, -1, 10, 25, 25, 25, 25, 10,
            -1, -1, -1, -1, 20, 0, 0, -1, -1, -1, 10, 10, 10, 5, -1};
      menuHelp = new int[]{-1, -1, -1, -1, -1, 1, 2, 3, -1, -1, 5, 7, 8, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
            -1, -1, -1, -1, -1, -1, -1, -1, -1, 4, -1, -1, -1, -1};
      enemyTemplates = null;
      flashTimer = -1;
      invulnerableTimer = -1;
      random = new Random();
      flashTime = -1;
      flashType = -1;
      projectileSlots = new int[2];
      textLineStarts = new int[32];
      messageIndex = 43;
      scrollPos = 0;
      scrollPrev = 0;
      // No last page is known until drawScrollText reaches the end of the text.
      scrollMax = Integer.MAX_VALUE;
      lastBossHealthDrawn = -1;
      bossEnemy = null;
      scrolling = true;
      blastTimers = null;
      blastOffsetsX = null;
      blastOffsetsY = null;
      flipToggle = false;
      flipIndex = 0;
      livesLeft = 2;
      levelIntroMessage = new int[]{0, -1, -1, -1, -1, -1, -1, -1, -1, -1};
      levelOutroMessage = new int[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
      playerVisible = true;
      // Created here, after projectileSlots exists, because the constructor writes to it.
      instance = new Game();
      running = false;
      weaponItems = new int[]{0, 1, 3, 4, 2, 5, 6, 7, 9, 10, 8};
      sideGunItems = new int[]{12, 13, 14, 15};
      orbitalItems = new int[]{0, 1};
      droneItems = new int[]{0, 1, 2};
      shopItems = new int[][]{weaponItems, sideGunItems, orbitalItems, droneItems};
      lastItemByLevel = new int[][]{{0, 1, 3, 3, 4, 6, 8, 9, 10}, {-1, 0, 1, 1, 2, 2, 2, 3, 3}, {-1, -1, -1, -1, -1, 0, 0, 0, 1},
            {-1, -1, -1, 1, 1, 1, 1, 2}};
      arcadeScoreThresholds = new int[]{0, 2000, 4500, 7500, 10500, 14500, 19000, 24000, 29000, 34000};
      newWeapons = new int[][]{new int[0], {1}, {3, 4}, new int[0], {2}, {5, 6}, {7, 9}, {10}, {8}};
      newSideGuns = new int[][]{new int[0], {12}, {13}, new int[0], {14}, new int[0], new int[0], {15}};
      newOrbitals = new int[][]{new int[0], new int[0], new int[0], new int[0], new int[0], {0}, new int[0], new int[0], {1}};
      newDrones = new int[][]{new int[0], new int[0], new int[0], {0, 1}, new int[0], new int[0], new int[0], {2},
            new int[0]};
      newItemsByLevel = new int[][][]{newWeapons, newSideGuns, newOrbitals, newDrones};
      lastSelected = -1;
      selectedScroll = 0;
   }

   protected static Game getInstance() {
      return instance;
   }

   /**
    * Uses a fixed 176 by 220 layout rather than the canvas size.
    */
   private Game() {
      setFullScreenMode(true);
      this.screenWidth = 176;
      screenHeight = 220;
      canvasWidth = this.screenWidth;
      canvasHeight = screenHeight;
      cameraX = 0;
      int width = this.screenWidth;
      viewWidth = width;
      viewScale = width;
      // (176 >> 1) - 96 = -8.
      startOffset = (width >> 1) - 96;
      projectileSlots[1] = -1;
      projectileSlots[0] = -1;
      // margin is 176 >> 5 = 5 pixels, which leaves textWidth 166 for wrapped text.
      margin = this.screenWidth >> 5;
      textWidth = this.screenWidth - 2 * margin;
      hudSlotCount = this.screenWidth >> 5;
      // (220 << 8) / 128 = 440.
      scaleConst = (screenHeight << 8) / 128;
   }

   /**
    * Loads the images the menus need, skipping those already present. full adds the menu strip
    * with its highlight images, the info windows and the small digits; doors, buttons and
    * level-select images load whenever they are missing. Any failure is swallowed and leaves the
    * remaining images of that call unloaded.
    */
   private void loadMenuImages(boolean full) {
      try {
         if (full && menuImage == null) {
            menuImage = Image.createImage("/m.png");
            menuSelImage = Image.createImage("/mact.png");
            menuSelDimImage = Image.createImage("/mactz.png");
            menuWidth = menuImage.getWidth();
            menuHeight = menuSelImage.getHeight();
         }

         if (leftDoorImage == null) {
            leftDoorImage = Image.createImage("/door.png");
            doorWidth = leftDoorImage.getWidth();
         }

         if (rightDoorImage == null) {
            rightDoorImage = Image.createImage("/door.png");
            doorWidth = leftDoorImage.getWidth();
         }

         if (nextButtonImage == null) {
            nextButtonImage = Image.createImage("/bottom_3_next.png");
            backButtonImage = Image.createImage("/bottom_1_back.png");
            askButtonImage = Image.createImage("/bottom_3_ask.png");
            backWidth = backButtonImage.getWidth();
            nextWidth = nextButtonImage.getWidth();
            nextHeight = nextButtonImage.getHeight();
            currentButton = nextButtonImage;
         }

         if (full) {
            winImage = Image.createImage("/winf.png");
            winImageNew = winImage;
            winImageNew = Image.createImage("/winfnew.png");
            smallFontImage = Image.createImage("/wfont.png");
            // The small digits lie side by side, so each digit's offset is the sum of the advances
            // before it: digit 2 starts at 9 + 7 = 16.
            int offset = 0;
            for (int digit = 0; digit < 10; digit++) {
               smallDigitOffsets[digit] = offset;
               offset += smallDigitAdvance[digit];
            }

            smallFontHeight = smallFontImage.getHeight();
            winHeight = winImage.getHeight();
         }

         if (chapterImages == null) {
            levelImages = new Image[2];
            levelImages[1] = Image.createImage("/level_no.png");
            levelImages[0] = Image.createImage("/level_ok.png");
            chapterImages = new Image[2];
            chapterImages[0] = Image.createImage("/chapter1.png");
            chapterImages[1] = Image.createImage("/chapter2.png");
            chapterFontImages = new Image[2];
            chapterFontImages[0] = Image.createImage("/c1font.png");
            chapterFontImages[1] = Image.createImage("/c1font.png");
         }
      } catch (Exception e) {
      }
   }

   /**
    * Drops menu image references so they can be reclaimed before a level loads; all also drops the
    * doors and buttons. loadMenuImages loads them again.
    */
   private void releaseMenuImages(boolean all) {
      menuSelDimImage = null;
      menuSelImage = null;
      menuImage = null;
      if (all) {
         currentButton = null;
         askButtonImage = null;
         backButtonImage = null;
         nextButtonImage = null;
         rightDoorImage = null;
         leftDoorImage = null;
      }

      smallFontImage = null;
      winImageNew = null;
      winImage = null;
   }

   /**
    * Prepares timing and sound. The thread is created here, but only startLoop starts it.
    */
   public final void init() {
      startTime = System.currentTimeMillis();
      elapsedTime = 0;
      screenTimer = 0;
      setSoundEnabled(soundOn);
      thread = new Thread(this);
   }

   /**
    * A Thread can only be started once, so a finished one is replaced. One that is still alive,
    * for example asleep between frames, sees running set again and carries on.
    */
   public final void startLoop() {
      if (!running) {
         running = true;
         if (!thread.isAlive()) {
            thread = new Thread(this);
            thread.start();
         }
      }
   }

   /**
    * Unlocked level for the current difficulty, capped by clampLevel.
    */
   private int unlockedLevel() {
      return clampLevel(saveBuffer[difficulty]);
   }

   private void setUnlockedLevel(int level) {
      saveBuffer[difficulty] = (byte) clampLevel(level);
   }

   /**
    * Caps a level at the last level of the difficulty: on difficulty 0 a stored 4 reads as 2.
    */
   private int clampLevel(int level) {
      int max = maxLevelForDifficulty();
      if (level > max) {
         level = max;
      }

      return level;
   }

   /**
    * Last level index: 2 on difficulty 0, otherwise 5.
    */
   private int maxLevelForDifficulty() {
      int max = 5;
      if (difficulty == 0) {
         max = 2;
      }

      return max;
   }

   /**
    * Story mode only. Deletes and recreates the save store so that its single record has id 1.
    * Layout: difficulty, score (16 bits, big-endian), the four selections as signed bytes, then
    * lives. When a checkpoint is set, a 32-bit big-endian levelTime, health and a 16-bit combo
    * follow, making 15 bytes instead of 8. A storage error is shown.
    */
   private void saveProgress() {
      if (arcadeMode) {
         return;
      }

      try {
         deleteSave();
         // Also writes the unlock bytes, which saveLevels merges into the arcade unlocks.
         saveLevels("Akatis_story_levels");
         RecordStore store = RecordStore.openRecordStore("Akatis_game_1", true);
         // A level checkpoint exists only when levelTime is positive, and only then are the extra
         // seven bytes written.
         byte[] data = levelTime > 0 ? new byte[15] : new byte[8];
         data[0] = (byte) difficulty;
         data[1] = (byte) (score >> 8);
         data[2] = (byte) score;
         data[3] = (byte) equippedWeapon;
         data[4] = (byte) equippedSideGun;
         data[5] = (byte) equippedOrbitals;
         data[6] = (byte) equippedDrone;
         data[7] = (byte) livesLeft;
         if (levelTime > 0) {
            // Unsigned shift for the top byte; the loader rebuilds the value from data[8] << 24
            // and the three lower bytes masked to 0..255.
            data[8] = (byte) (levelTime >>> 24);
            data[9] = (byte) (levelTime >> 16);
            data[10] = (byte) (levelTime >> 8);
            data[11] = (byte) levelTime;
            // Health fits in one byte; the loader reads it back masked with 0xff, which covers
            // healthMax up to 200.
            data[12] = (byte) health;
            data[13] = (byte) (comboCount >> 8);
            data[14] = (byte) comboCount;
         }

         try {
            store.addRecord(data, 0, data.length);
         } finally {
            store.closeRecordStore();
         }
      } catch (RecordStoreException e) {
         showError("Unable to save game!", e);
      }
   }

   /**
    * Removes the saved game. A failed delete is detected afterwards by checking whether the store
    * still opens. Arcade play has no saved game to remove.
    */
   private void deleteSave() {
      if (arcadeMode) {
         return;
      }

      try {
         RecordStore.deleteRecordStore("Akatis_game_1");
      } catch (RecordStoreException e) {
      }

      if (saveExists()) {
         showError("Unable to delete game!", null);
      }
   }

   /**
    * Opening without create fails when the store is absent, so an exception means no saved game.
    */
   private static boolean saveExists() {
      try {
         RecordStore.openRecordStore("Akatis_game_1", false).closeRecordStore();
         return true;
      } catch (RecordStoreException e) {
         return false;
      }
   }

   /**
    * Starts a fresh run: level 0, the base weapon only, three lives and no score.
    */
   private void resetProgress() {
      resetLevelState();
      // Kept so state 29 can still find the outro of the level just played.
      prevLevelIndex = levelIndex;
      levelIndex = 0;
      equippedWeapon = 0;
      equippedSideGun = -1;
      equippedOrbitals = -1;
      equippedDrone = -1;
      livesLeft = 3;
      score = 0;
   }

   /**
    * Clears per-level state: all projectiles, the checkpoint time, health set to the difficulty's
    * maximum (200, 100 or 50), the combo and the HUD caches.
    */
   private void resetLevelState() {
      pendingAction = 0;
      for (int i = 0; i < projectiles.length; i++) {
         projectiles[i] = null;
      }

      projectileCount = 0;
      levelTime = 0;
      switch (difficulty) {
         case 0:
            healthMax = 200;
            break;
         case 1:
            healthMax = 100;
            break;
         case 2:
            healthMax = 50;
            break;
         default:
            break;
      }

      health = healthMax;
      comboCount = 0;
      playerVisible = true;
      lastScoreDrawn = -1;
      lastLivesDrawn = -1;
      // Drops every queued key event.
      eventTail = eventHead;
   }

   /**
    * Loads level levelIndex: music, enemy types, tile images, paths (once), layers and the enemy
    * list. Then it places the ship and drone and resets combat state. Any exception while reading
    * stops loading silently and keeps whatever was loaded before it.
    */
   private void loadLevel() {
      if (levelIndex == 0 || levelIndex == 1 || levelIndex == 2 || levelIndex == 9) {
         playTrack("/ingame.mid");
      }

      if (levelIndex == 3 || levelIndex == 4 || levelIndex == 5) {
         playTrack("/ingame2.mid");
      }

      if (levelIndex == 6 || levelIndex == 7 || levelIndex == 8) {
         playTrack("/ingame3.mid");
      }

      // A continued game keeps the checkpoint time, health and combo it has just restored.
      int resumedTime = levelTime;
      int resumedHealth = health;
      int resumedCombo = comboCount;
      resetLevelState();
      if (resumedTime > 0) {
         levelTime = resumedTime;
         health = resumedHealth;
         comboCount = resumedCombo;
      }

      // Combo points needed before a repair pickup drops.
      comboThreshold = 200;
      int level = levelIndex;

      try {
         if (enemyTemplates == null) {
            enemyTemplates = new SpriteTemplate[64];
         }

         // Each line of the types file holds six comma-separated integers for one SpriteTemplate;
         // reading stops at the first empty line.
         InputStream typeStream = getClass().getResourceAsStream("/entypes");
         String line = Util.readLine(typeStream);
         int typeIndex = 0;
         while (line.length() > 0) {
            if (line.startsWith("#")) {
               // A line starting with # undoes the increment below, so it does not use up a
               // template index.
               typeIndex--;
            } else {
               String[] parts = new String[6];
               int pos = 0;
               int part = 0;
               StringBuffer buffer = new StringBuffer();
               while (part < 6) {
                  // Past the end of the line a comma is assumed, which closes the last field; the
                  // loop ends once six fields are collected.
                  char c = pos < line.length() ? line.charAt(pos) : ',';
                  if (c == ',') {
                     parts[part++] = buffer.toString();
                     buffer.setLength(0);
                  } else {
                     buffer.append(c);
                  }

                  pos++;
               }

               int[] values = new int[parts.length];
               for (int i = 0; i < parts.length; i++) {
                  values[i] = Integer.parseInt(parts[i].trim());
               }

               enemyTemplates[typeIndex] = new SpriteTemplate(values[0], values[1], values[2], values[3], values[4], values[5]);
            }

            line = Util.readLine(typeStream);
            typeIndex++;
         }

         typeStream.close();
         Vector tiles = new Vector(20, 10);
         // One image resource name per line; a line of length 0 or 1 ends the list.
         InputStream tileStream = getClass().getResourceAsStream("/l" + level + "trl");
         String tileName;
         while ((tileName = Util.readLine(tileStream)).length() > 1) {
            tiles.addElement(Image.createImage(tileName));
         }

         tileStream.close();
         tileImages = new Image[tiles.size()];
         tiles.copyInto(tileImages);
         tileWidths = new int[tileImages.length];
         tileHeights = new int[tileImages.length];
         for (int i = 0; i < tileImages.length; i++) {
            tileWidths[i] = tileImages[i].getWidth();
            tileHeights[i] = tileImages[i].getHeight();
         }

         // Paths are shared by all levels and read once. Each has a point count, then for each
         // point x, y, a 16-bit speed and a 16-bit pause, both low byte first.
         if (paths == null) {
            InputStream pathStream = getClass().getResourceAsStream("/p");
            int pathCount = pathStream.read();
            paths = new Path[pathCount];
            for (int i = 0; i < pathCount; i++) {
               int points = pathStream.read();
               Path path = new Path(points);
               paths[i] = path;
               for (int point = 0; point < points; point++) {
                  path.xs[point] = pathStream.read();
                  path.ys[point] = pathStream.read();
                  path.speeds[point] = pathStream.read();
                  path.speeds[point] += pathStream.read() << 8;
                  path.pauses[point] = pathStream.read();
                  path.pauses[point] += pathStream.read() << 8;
               }

               // computeSegments runs only after all points of the path are read.
               path.computeSegments();
            }

            pathStream.close();
         }

         // Smallest value allowed for the tallest layer height.
         maxTileHeight = 5;
         InputStream levelStream = getClass().getResourceAsStream("/l" + level);
         // Each layer record has a 16-bit data size and a 16-bit height, both low byte first, a
         // kind byte, and the data bytes. Kind 0, 1 or 2 chooses the layer class; any other kind
         // leaves the entry null.
         int layerCount = levelStream.read();
         layers = new Layer[layerCount];
         int low;
         for (int i = 0; i < layerCount && (low = levelStream.read()) != -1; i++) {
            int size = low + (levelStream.read() << 8);
            int height = levelStream.read() + (levelStream.read() << 8);
            if (height > maxTileHeight) {
               maxTileHeight = height;
            }

            // Overwritten for each layer, so tileScale ends as the height of the last layer read.
            tileScale = height;
            int kind = levelStream.read();
            byte[] data = new byte[size];
            new DataInputStream(levelStream).readFully(data);
            switch (kind) {
               case 0:
                  layers[i] = new TileLayer(data, height);
                  break;
               case 1:
                  layers[i] = new RowTileLayer(data, height);
                  break;
               case 2:
                  layers[i] = new SplitTileLayer(data, height);
                  break;
               default:
                  break;
            }
         }

         // With a tallest height of 256 this is 4096.
         pixelScale = 1048576 / maxTileHeight;
         // Play width including the sideways scroll margin. When tileScale equals maxTileHeight
         // the inner ratio is 256, and 16 * 256 >> 7 adds 32, giving 208 for a 176-pixel view.
         screenWidthScaled = viewScale + (16 * ((tileScale << 8) / maxTileHeight) >> 7);
         screenWidthFixed = screenWidthScaled << 8;
         halfWidth = screenWidthScaled >> 1;
         // Rounded pixelScale * tileScale >> 16; it is 16 when the two heights are equal, since
         // 2^20 / 2^16 = 16.
         scaleSum = pixelScale * tileScale + 32768 >> 16;
         for (int i = 0; i < layers.length; i++) {
            if (layers[i] instanceof SplitTileLayer) {
               ((SplitTileLayer) layers[i]).computeRows();
            }
         }

         // setFlat is applied to the last layer, the one drawn after all the others.
         layers[layers.length - 1].setFlat();
         // Enemy records hold a type id byte and a 16-bit level position, low byte first, followed
         // by data that depends on the id.
         int enemyCount = levelStream.read();
         int rowPhase = 0;
         enemies = new Walker[enemyCount];
         for (int i = 0; i < enemyCount; i++) {
            int typeId = levelStream.read();
            int position = levelStream.read() + (levelStream.read() << 8);
            // Ids below 64 index enemyTemplates and carry three argument bytes; the template's
            // type picks the sprite.
            if (typeId < 64) {
               SpriteTemplate template = enemyTemplates[typeId];
               int type = template.type;
               int arg1 = levelStream.read();
               int arg2 = levelStream.read();
               int arg3 = levelStream.read();
               enemies[i] = new Walker(type, position, arg1, arg2, arg3, template);
               // Consecutive type 19 rows get phases 0, 1, 2, 0, ... in pauseRemaining; drawGame
               // leaves a row inactive while its phase equals the running rowPhase.
               if (type == 19) {
                  enemies[i].pauseRemaining = rowPhase;
                  if (++rowPhase >= 3) {
                     rowPhase -= 3;
                  }
               }

               // Each type's image loads once per level. Types 20 and 16 use the images of 23 and
               // 17, and the file name uses two digits, as in e07.
               if (enemyImages[type] == null) {
                  int imageId = type;
                  if (type == 20) {
                     imageId = 23;
                  }

                  if (type == 16) {
                     imageId = 17;
                  }

                  String name = "/en/e" + (imageId / 10) + (imageId % 10) + ".png";
                  enemyImages[type] = Image.createImage(name);
                  enemyHeights[type] = enemyImages[type].getHeight();
                  enemyWidths[type] = enemyImages[type].getWidth();
                  // Frame width: types 9 and 10 are strips of five frames, other types below 20
                  // have two frames, and bosses one. Type 19 is a row the width of the screen plus
                  // 32, 24 pixels high, and also needs image 18 for its ends.
                  if (type != 9 && type != 10) {
                     if (type == 19) {
                        enemyWidths[type] = screenWidth + 32;
                        enemyHeights[type] = 24;
                        enemyImages[18] = Image.createImage("/en/e18.png");
                     } else if (type < 20) {
                        enemyWidths[type] >>= 1;
                     }
                  } else {
                     enemyWidths[type] /= 5;
                  }

                  enemyHeightFixed[type] = enemyHeights[type] << 8;
                  enemyWidthFixed[type] = enemyWidths[type] << 8;
               }
            } else {
               // Event ids: 64 carries two data bytes, 66 two bytes per layer, and the others
               // none.
               switch (typeId) {
                  case 64: {
                     byte[] data = new byte[2];
                     data[0] = (byte) levelStream.read();
                     data[1] = (byte) levelStream.read();
                     enemies[i] = new Walker(typeId, position, data);
                     break;
                  }
                  case 66: {
                     byte[] data = new byte[layerCount << 1];
                     for (int b = 0; b < data.length; b++) {
                        data[b] = (byte) levelStream.read();
                     }

                     enemies[i] = new Walker(typeId, position, data);
                     break;
                  }
                  default:
                     enemies[i] = new Walker(typeId, position, null);
                     break;
               }
            }
         }

         levelStream.close();
         // Explosion strips load once and are reused across levels; spriteSize, their frame size,
         // is taken from the image height.
         if (explosionImages == null) {
            explosionImages = new Image[3];
            for (int i = 0; i < 3; i++) {
               explosionImages[i] = Image.createImage("/ex0.png");
            }

            spriteSize = explosionImages[0].getHeight();
            spriteFixed = spriteSize << 8;
         }

         if (hpBarImage == null) {
            hpBarImage = Image.createImage("/bottom_3_hp.png");
         }
      } catch (Exception e) {
      }

      // skip the enemies that lie behind a resumed level position
      int startRow = levelTime * tileScale >> 16;
      // Converts the checkpoint time to a level row the same way scrollTile does; entries before
      // that row are skipped.
      enemyCursor = 0;
      while (enemyCursor < enemies.length && startRow > enemies[enemyCursor].level) {
         enemyCursor++;
      }

      scrollAcc = 0;
      // Subtraction binds before the shift, giving (screenWidthScaled - playerWidth) << 8, the
      // largest ship x. The ship starts centred at the bottom.
      maxCameraX = screenWidthScaled - playerWidth << 8;
      maxCameraY = viewHeight - playerHeight << 8;
      cameraOffsetX = maxCameraX >> 1;
      cameraOffsetY = maxCameraY;
      if (equippedDrone >= 0) {
         // The drone starts at the ship's right edge, raised by its laneOffset.
         droneXFixed = cameraOffsetX + playerWidthFixed;
         droneYFixed = cameraOffsetY + playerHeightFixed - bulletHeightFixed[15 + equippedDrone] - laneOffset[equippedDrone];
      }

      lastHealth = -1;
      bossEnemy = null;
      blastOffsetsY = null;
      blastOffsetsX = null;
      blastTimers = null;
      lastBossHealthDrawn = -1;
      scrolling = true;
      sideGunCooldown = 0;
      weaponCooldown = 0;
      cameraLimit = 0;
      // 32 selects the level, unbanked ship frame.
      shakeAmount = 32;
      deathTimer = -1;
      stunTimer = -1;
      for (int i = 0; i < projectiles.length; i++) {
         projectiles[i] = null;
      }

      spawnOrbitals(equippedOrbitals);
      // The clock restarts so the first frame of the level does not include loading time, and the
      // ship gets 400 units of invulnerability.
      startTime = System.currentTimeMillis();
      elapsedTime = 0;
      invulnerableTimer = 400;
      // Zero steps moves nothing but recomputes the sideways scroll values for the new ship
      // position.
      moveCamera(1, 1, 0);
   }

   /**
    * Makes slots 0..last hold an orbital and removes the rest, so last = -1 removes both and last
    * = 0 keeps one. A new orbital takes the first free projectile slot and is parked far outside
    * the view; the per-frame orbit code gives it its real position.
    */
   private static void spawnOrbitals(int last) {
      for (int slot = 0; slot <= last; slot++) {
         if (projectileSlots[slot] < 0 || projectiles[projectileSlots[slot]] == null) {
            int index;
            for (index = 0; projectiles[index] != null; index++) {
            }

            projectileSlots[slot] = index;
            // Slot 0 starts at angle 0. Slot 1 starts 180 degrees from slot 0's current angle,
            // wrapped below 360, so two orbitals stay opposite each other.
            int angle = slot * 180;
            if (slot != 0 && (angle = projectiles[projectileSlots[slot - 1]].angle + 180) >= 360) {
               angle -= 360;
            }

            projectiles[index] = new Projectile(false, -10000, -10000, angle, 0, 14, 30);
            index++;
            if (projectileCount < index) {
               projectileCount = index;
            }
         }
      }

      last++;
      for (int slot = last; slot < 2; slot++) {
         if (projectileSlots[slot] >= 0) {
            projectiles[projectileSlots[slot]] = null;
            projectileSlots[slot] = -1;
         }
      }
   }

   /**
    * Selects a text and returns to its first page, with no last page known yet.
    */
   private static void setMessageIndex(int index) {
      messageIndex = index;
      scrollPos = 0;
      scrollPrev = 0;
      scrollMax = Integer.MAX_VALUE;
   }

   /**
    * Changes screen and records the old one in previousScreen. Entering the main menu shows the
    * continue entry only when a saved game exists, and entry 12 only after story play. Entering
    * play captures the loadout; the score is not captured again when resuming from pause, so it
    * still holds the score from before the level.
    */
   private void setScreen(int screen) {
      if (screen == 2) {
         if (saveExists()) {
            menuLabels[6] = 6;
         } else {
            menuLabels[6] = -1;
         }

         if (!arcadeMode && storyPlayed) {
            menuLabels[12] = 56;
         } else {
            menuLabels[12] = -1;
         }
      } else if (screen == 4) {
         storyPlayed = !arcadeMode;
         if (storyPlayed) {
            if (previousScreen != 32) {
               savedScore = score;
            }

            savedWeapon = equippedWeapon;
            savedSideGun = equippedSideGun;
            savedOrbitals = equippedOrbitals;
            savedDrone = equippedDrone;
         }
      }

      previousScreen = screenState;
      screenState = screen;
   }

   /**
    * Frame loop, run on the thread started by startLoop until running is cleared.
    */
   public final void run() {
      while (running) {
         long frameStart = System.currentTimeMillis();
         // A pause requested from outside takes effect here, on the loop thread.
         if (screenState == 4 && pendingAction == 1) {
            setScreen(32);
            pendingAction = 0;
         }

         if (screenState != 32) {
            prevTime = elapsedTime;
            elapsedTime = (int) (System.currentTimeMillis() - startTime);
            // Milliseconds since the last frame in 4 ms units, rounded: 10 ms gives (10 + 2) >> 2
            // = 3. Under 2 ms rounds to 0 and is replaced by a nominal 16 ms, which gives 4.
            frameDelta = elapsedTime - prevTime + 2 >> 2;
            if (frameDelta == 0) {
               prevTime = elapsedTime - 16;
               frameDelta = elapsedTime - prevTime + 2 >> 2;
            }

            // A long gap is capped at 32 units so nothing moves too far in one frame.
            if (frameDelta > 32) {
               frameDelta = 32;
            } else if (frameDelta < 1) {
               frameDelta = 1;
            }

            // scrollAcc only advances while scrolling is set. drawGame clears the flag when a
            // type 22 boss reaches the view, which stops the scroll.
            if (scrolling) {
               scrollAcc += frameDelta;
            }
         } else {
            // The clock fields are not updated while paused, so the first frame after resuming
            // sees the whole pause and is capped at 32.
            frameDelta = 1;
         }

         // Held keys steer only on the screens that show the level.
         if (screenState == 4 || screenState == 12 || screenState == 3) {
            int lastTime = prevTime;
            // The count is taken before processing, so events queued again below wait for the next
            // frame.
            int pending = pendingEventCount();
            for (int i = 0; i < pending; i++) {
               InputEvent event;
               // Slots emptied by removeEvents come out as null; the pending count is then read
               // again.
               if (eventHead == eventTail) {
                  event = null;
               } else {
                  event = eventQueue[eventHead & 0xf];
                  eventQueue[eventHead & 0xf] = null;
                  eventHead++;
               }

               if (event == null) {
                  pending = pendingEventCount();
               } else {
                  int duration = event.duration;
                  // The time between the end of the previous key span and this event had no
                  // steering, so the bank eases back towards level for that long.
                  if (lastTime < elapsedTime) {
                     int idle;
                     if ((idle = event.time - lastTime >> 2) > 0) {
                        decayShake(idle);
                     }

                     if (duration < 0) {
                        lastTime = elapsedTime;
                     } else {
                        lastTime = event.time + event.duration;
                     }
                  }

                  // a key still held is re-queued so it keeps acting next frame
                  if (duration < 0) {
                     duration = elapsedTime - event.time;
                     event.time = elapsedTime;
                     queueEvent(event);
                  }

                  // Duration in the same 4 ms units as frameDelta: a key held for 40 ms gives 10
                  // steps, which is 960 fixed units or 3.75 pixels.
                  int steps = duration >> 2;
                  // No steering while stunned by stunTimer or during the death explosion, though
                  // the events are still used up.
                  if (stunTimer < 0 && deathTimer < 0) {
                     // Canvas game actions: UP and DOWN move along y, LEFT and RIGHT along x.
                     switch (event.action) {
                        case 1:
                           moveCamera(0, -1, steps);
                           break;
                        case 2:
                           moveCamera(-1, 0, steps);
                           break;
                        case 5:
                           moveCamera(1, 0, steps);
                           break;
                        case 6:
                           moveCamera(0, 1, steps);
                           break;
                        case 8:
                           // handled is set after the first pass, so a held FIRE key flips the
                           // drone side only once.
                           if (!event.handled) {
                              droneOnLeft = !droneOnLeft;
                           }
                           break;
                        default:
                           break;
                     }
                  }

                  event.handled = true;
               }
            }

            // The rest of the frame after the last event also counts as idle time for the bank.
            if (lastTime < elapsedTime) {
               decayShake(elapsedTime - lastTime >> 2);
            }

            if (stunTimer >= 0) {
               stunTimer -= frameDelta;
            }
         }

         // serviceRepaints makes paint finish before the sleep, so each pass of the loop is one
         // frame.
         repaint();
         serviceRepaints();
         long sleep;
         // Aims for about 10 ms per frame, sleeping at least 1 ms.
         if ((sleep = 10L - (System.currentTimeMillis() - frameStart)) < 1L) {
            sleep = 1L;
         }

         try {
            Thread.sleep(sleep);
         } catch (InterruptedException e) {
            showError("Interrupted", e);
         }
      }

      // State 28 is the quit screen; the application exits once the loop has stopped.
      if (screenState == 28) {
         Main.getInstance().exit();
      }
   }

   /**
    * running is cleared before setSoundEnabled, so stopping the music does not store sound as
    * switched off.
    */
   private void stopLoop() {
      running = false;
      fullRedraw = 1;
      setSoundEnabled(false);
   }

   /**
    * Moves the ship by 96 fixed units per step along one or both axes and keeps it in range;
    * reaching an edge drops queued events for that direction. A horizontal call also updates the
    * sideways scroll and the bank amount.
    */
   private void moveCamera(int dx, int dy, int steps) {
      if (dx != 0) {
         if ((cameraOffsetX += dx * 96 * steps) < 0) {
            removeEvents(2);
            cameraOffsetX = 0;
         } else if (cameraOffsetX > maxCameraX) {
            removeEvents(5);
            cameraOffsetX = maxCameraX;
         }

         // Maps the ship's x onto 0..pixelScale. At the right edge cameraLimit equals pixelScale,
         // and when tileScale equals maxTileHeight cameraXPixels becomes 2^20 >> 15 = 32, the
         // extra width added in screenWidthScaled.
         cameraLimit = cameraOffsetX * ((pixelScale << 16) / maxCameraX) + 32768 >> 16;
         cameraXFixed = cameraLimit * tileScale + 127 >> 7;
         cameraXPixels = cameraLimit * tileScale + 32767 >> 15;
         // cameraLimit is then reused as a signed value from -pixelScale to +pixelScale, zero at
         // the centre.
         cameraLimit = (cameraLimit << 1) - pixelScale;
         // Moving right raises the bank and moving left lowers it, within 0..64.
         if ((shakeAmount += dx * steps) > 64) {
            shakeAmount = 64;
         }

         if (shakeAmount < 0) {
            shakeAmount = 0;
         }
      }

      if (dy != 0) {
         if ((cameraOffsetY += dy * 96 * steps) < 0) {
            removeEvents(1);
            cameraOffsetY = 0;
            // At the top edge nothing else is left to do, so the method returns.
            return;
         }

         if (cameraOffsetY > maxCameraY) {
            removeEvents(6);
            cameraOffsetY = maxCameraY;
         }
      }
   }

   /**
    * Moves shakeAmount towards 32 by amount without passing it: 50 with amount 10 becomes 40, and
    * 30 with amount 10 becomes 32.
    */
   private static void decayShake(int amount) {
      if (shakeAmount > 32) {
         if ((shakeAmount -= amount) < 32) {
            shakeAmount = 32;
         }
      } else if ((shakeAmount += amount) > 32) {
         shakeAmount = 32;
      }
   }

   /**
    * Puts a shot in the first free slot at or after enemySlot and leaves enemySlot on that slot,
    * so the shots of one pattern fill slots in order.
    */
   private static void addProjectile(boolean hostile, int x, int y, int angle, int speed, int type, int damage) {
      while (projectiles[enemySlot] != null) {
         enemySlot++;
      }

      projectiles[enemySlot] = new Projectile(hostile, x, y, angle, speed, type, damage);
   }

   /**
    * Fires pattern number pattern from (x, y) in fixed point. Player weapons use patterns 0..11,
    * side guns 12..15, drones 0, 3 and 6, and enemies the firePattern of their template. Angles
    * are in degrees; main weapons fire at 90 and most enemy patterns at 270. Afterwards
    * projectileCount is raised to cover the last slot used.
    */
   private void spawnPattern(boolean hostile, int x, int y, int pattern) {
      // The free-slot search restarts from slot 0 for every pattern.
      enemySlot = 0;
      switch (pattern) {
         case 0:
            addProjectile(hostile, x, y, 90, 96, 0, 10);
            break;
         case 1:
            if (alternateSide) {
               // 1024 is 4 pixels to either side of the muzzle.
               addProjectile(hostile, x - 1024, y + 768, 90, 96, 0, 10);
            } else {
               addProjectile(hostile, x + 1024, y + 768, 90, 96, 0, 10);
            }

            alternateSide = !alternateSide;
            break;
         case 2:
            addProjectile(hostile, x - 1024, y, 110, 85, 0, 10);
            addProjectile(hostile, x, y, 90, 96, 0, 10);
            addProjectile(hostile, x + 1024, y, 70, 85, 0, 10);
            break;
         case 3:
            addProjectile(hostile, x, y, 90, 60, 5, 15);
            break;
         case 4:
            if (alternateSide) {
               addProjectile(hostile, x - 1536, y, 90, 65, 5, 15);
            } else {
               addProjectile(hostile, x + 1536, y, 90, 65, 5, 15);
            }

            alternateSide = !alternateSide;
            break;
         case 5:
            addProjectile(hostile, x - 1024, y, 180, 80, 7, 30);
            addProjectile(hostile, x, y, 90, 70, 8, 20);
            addProjectile(hostile, x + 1024, y, 0, 80, 6, 20);
            break;
         case 6:
            addProjectile(hostile, x, y, 90, 70, 1, 40);
            break;
         case 7:
            addProjectile(hostile, x - 1536, y, 90, 70, 1, 25);
            addProjectile(hostile, x + 1536, y, 90, 70, 1, 25);
            break;
         case 8:
            addProjectile(hostile, x - 1024, y, 135, 45, 3, 30);
            addProjectile(hostile, x, y, 90, 55, 4, 25);
            addProjectile(hostile, x + 1024, y, 45, 55, 2, 25);
            break;
         case 9:
            addProjectile(hostile, x, y, 90, 85, 9, 30);
            break;
         case 10:
            addProjectile(hostile, x, y, 90, 85, 10, 40);
            break;
         case 11:
            addProjectile(hostile, x, y, 90, 85, 11, 75);
            break;
         case 12:
            addProjectile(hostile, x, y + (playerHeight << 8), 270, 40, 12, 20);
            break;
         case 13:
            if (flipState) {
               addProjectile(hostile, x, y + (playerHeight - 3 << 8), 300, 45, 12, 10);
            } else {
               addProjectile(hostile, x, y + (playerHeight - 3 << 8), 240, 45, 12, 10);
            }

            flipState = !flipState;
            break;
         case 14:
            addProjectile(hostile, x, y + (playerHeight << 8), 270, 50, 13, 20);
            break;
         case 15:
            addProjectile(hostile, x, y + (playerHeight << 8), 270, 50, 13, 20);
            break;
         case 16:
            addProjectile(hostile, x - 768, y, 225, 60, 20, 2);
            addProjectile(hostile, x - 256, y, 255, 60, 18, 2);
            addProjectile(hostile, x + 256, y, 285, 60, 18, 2);
            addProjectile(hostile, x + 768, y, 315, 60, 23, 2);
            break;
         case 17:
            addProjectile(hostile, x, y, 270, 60, 19, 16);
            break;
         case 18:
            addProjectile(hostile, x - 768, y, 225, 60, 20, 6);
            addProjectile(hostile, x - 256, y, 255, 60, 18, 6);
            addProjectile(hostile, x + 256, y, 285, 60, 18, 6);
            addProjectile(hostile, x + 768, y, 315, 60, 23, 6);
            // The second pair fires from 8 pixels higher on the screen.
            y -= 2048;
            addProjectile(hostile, x - 768, y, 135, 50, 21, 6);
            addProjectile(hostile, x + 768, y, 45, 50, 22, 6);
            break;
         case 19:
            y -= 1536;
            addProjectile(hostile, x - 1280, y, 270, 50, 24, 10);
            // The pair starts with different phase values, 0 and 23040.
            projectiles[enemySlot].phase = 0;
            addProjectile(hostile, x + 1280, y, 270, 50, 24, 10);
            projectiles[enemySlot].phase = 23040;
            break;
         case 20:
            y -= 512;
            // random & 0x3f is 0..63, so the angle falls between 244 and 307 degrees.
            addProjectile(hostile, x, y, 244 + (random.nextInt() & 0x3f), 50, 24, 6);
            break;
         case 21:
            addProjectile(hostile, x, y, 270, 65, 18, 2);
            y -= 1536;
            addProjectile(hostile, x + 1280, y, 285, 50, 24, 14);
            addProjectile(hostile, x - 1280, y, 255, 50, 24, 14);
            break;
         case 22:
            addProjectile(hostile, x, y, 270, 60, 28, 4);
            break;
         case 23:
            addProjectile(hostile, x - 1024, y, 270, 60, 25, 8);
            addProjectile(hostile, x + 1024, y, 270, 60, 25, 8);
            break;
         case 24:
            addProjectile(hostile, x - 768, y, 240, 50, 28, 4);
            addProjectile(hostile, x, y, 270, 30, 28, 4);
            addProjectile(hostile, x + 768, y, 300, 50, 28, 4);
            addProjectile(hostile, x, y, 180, 30, 26, 12);
            addProjectile(hostile, x, y, 0, 30, 27, 12);
            break;
         case 25:
            addProjectile(hostile, x, y, 270, 50, 29, 130);
            break;
         case 26:
            addProjectile(hostile, x, y, 270, 50, 31, 200);
            break;
         case 27:
            addProjectile(hostile, x, y, 270, 30, 30, 128);
            addProjectile(hostile, x - 768, y, 225, 80, 32, 64);
            addProjectile(hostile, x + 768, y, 315, 80, 33, 64);
            break;
         case 28: {
            // aimed shot towards the player's centre
            int dx = cameraOffsetX + (playerWidthFixed >> 1) - x;
            int dy = cameraOffsetY + (playerHeightFixed >> 1) - y;
            // Both components are halved together while either is above 32768 (128 pixels); this
            // keeps the squares small without changing the direction.
            for (; dx > 32768 || dy > 32768; dx >>= 1, dy >>= 1) {
            }

            int distance;
            // A zero distance fires nothing. Otherwise angle -1 is used together with targetDx,
            // targetDy and targetDist, as the homing code in drawGame also does.
            if ((distance = Util.sqrt(dx * dx + dy * dy)) > 0) {
               addProjectile(hostile, x, y, -1, 40, 35, 12);
               projectiles[enemySlot].targetDy = dy;
               projectiles[enemySlot].targetDx = dx;
               projectiles[enemySlot].targetDist = distance;
            }
            break;
         }
         case 29: {
            // boss attack cycle
            int phase;
            // Needs bossEnemy to be set. phase runs 0..5119 in 4 ms units over each 20480 ms of
            // boss time. The aimed stream fires in the windows 0..511, 1280..2047, 2560..3071 and
            // 3840..4607, only while bit 0x40 of phase is set, so in bursts of 64 units on and 64
            // off.
            if (((phase = (elapsedTime - bossEnemy.cycleLength) % 20480 >> 2) >= 0 && phase < 512 || phase >= 1280 && phase < 2048
                  || phase >= 2560 && phase < 3072 || phase >= 3840 && phase < 4608) && (phase & 0x40) == 64) {
               addProjectile(hostile, x, y, 270, 50, 19, 4);
            }

            // 2560..3071 fires the pair angled at 225 degrees and 3072..3583 the pair at 315.
            if (phase >= 2560 && phase < 3072) {
               addProjectile(hostile, x - scrollLimitX, y - scrollLimitY, 225, 72, 37, 3);
            }

            if (phase >= 2560 && phase < 3072) {
               addProjectile(hostile, x, y, 225, 72, 37, 3);
            }

            if (phase >= 3072 && phase < 3584) {
               addProjectile(hostile, x, y, 315, 72, 36, 3);
            }

            if (phase > 3072 && phase < 3584) {
               addProjectile(hostile, x + scrollLimitX, y - scrollLimitY, 315, 72, 36, 3);
            }

            // In 512..1279 and 2048..2559 single shots alternate between the two side muzzles.
            if (phase >= 2048 && phase < 2560 || phase >= 512 && phase < 1280) {
               if (flipToggle) {
                  addProjectile(hostile, x - scrollLimitX, y - scrollLimitY, 270, 60, 18, 3);
               } else {
                  addProjectile(hostile, x + scrollLimitX, y - scrollLimitY, 270, 60, 18, 3);
               }

               flipToggle = !flipToggle;
            }

            // In 3584..5119 the four muzzles fire in a sweep: flipIndex goes 0, 1, 2, 3, 2, 1, 0,
            // 1, ... and flipToggle marks the way back.
            if (phase >= 3584 && phase < 5120) {
               switch (flipIndex) {
                  case 0:
                     addProjectile(hostile, x - scrollLimitX, y - scrollLimitY, 225, 72, 37, 3);
                     break;
                  case 1:
                     addProjectile(hostile, x, y, 225, 72, 37, 3);
                     break;
                  case 2:
                     addProjectile(hostile, x, y, 315, 72, 36, 3);
                     break;
                  case 3:
                     addProjectile(hostile, x + scrollLimitX, y - scrollLimitY, 315, 72, 36, 3);
                     break;
                  default:
                     break;
               }

               if (flipToggle) {
                  if (flipIndex > 0) {
                     flipIndex--;
                  } else {
                     flipToggle = false;
                     flipIndex = 1;
                  }
               } else if (flipIndex < 3) {
                  flipIndex++;
               } else {
                  flipToggle = true;
                  flipIndex = 2;
               }
            }
            break;
         }
         case 32:
            addProjectile(hostile, x - 256, y, 270, 40, 18, 2);
            break;
         case 33:
            addProjectile(hostile, x - 1536, y, 270, 60, 18, 2);
            addProjectile(hostile, x + 1536, y, 270, 60, 18, 2);
            break;
         case 34:
            addProjectile(hostile, x, y, 270, 60, 25, 8);
            break;
         default:
            break;
      }

      // enemySlot is on the last slot filled, so one past it bounds the slots in use.
      enemySlot++;
      if (projectileCount < enemySlot) {
         projectileCount = enemySlot;
      }
   }

   /**
    * Switches between story and arcade. Entering arcade puts the story loadout and score aside,
    * starts from weapon 0 with no score, relabels menu entry 24 and loads the arcade unlocks;
    * leaving restores what was put aside.
    */
   private void setArcadeMode(boolean arcade) {
      if (this.arcadeMode == arcade) {
         return;
      }

      this.arcadeMode = arcade;
      if (arcade) {
         storyWeapon = equippedWeapon;
         storySideGun = equippedSideGun;
         storyOrbitals = equippedOrbitals;
         storyDrone = equippedDrone;
         storyScore = score;
         equippedWeapon = 0;
         equippedSideGun = -1;
         equippedOrbitals = -1;
         equippedDrone = -1;
         score = 0;
         menuLabels[24] = 9;
         loadLevels("Akatis_arcade_levels");
         return;
      }

      equippedWeapon = storyWeapon;
      equippedSideGun = storySideGun;
      equippedOrbitals = storyOrbitals;
      equippedDrone = storyDrone;
      score = storyScore;
      menuLabels[24] = 8;
   }

   /**
    * Handles one action on the menu screens. Select acts on the entry at menuOffset + menuIndex
    * and then opens its menuTarget page, back returns to the parent page, and UP and DOWN move the
    * highlight past hidden entries.
    */
   private void handleMenuAction(int action) {
      switch (action) {
         // The -203 key opens the entry's help text; when the entry has none, it falls through and
         // acts as select.
         case -203:
            if (menuHelp[menuIndex + menuOffset] >= 0) {
               setMessageIndex(34 + menuHelp[menuIndex + menuOffset]);
               setScreen(37);
               return;
            }
         case 8: {
            switch (menuIndex + menuOffset) {
               case 2:
                  setMessageIndex(8);
                  setScreen(37);
                  break;
               case 3:
                  setMessageIndex(7);
                  setScreen(37);
                  break;
               // Quit: state 28 stops the loop, after which run exits the application.
               case 4:
                  setScreen(28);
                  break;
               // New game: with a saved game present, state 36 asks for confirmation; otherwise
               // states 105 and 104 reset progress directly.
               case 5:
                  if (menuLabels[6] > 0) {
                     setScreen(36);
                     break;
                  }

                  setScreen(105);
                  nextScreen = 104;
                  break;
               // Continue: reads the saved record, in the layout written by saveProgress, over a
               // fresh progress state. A missing record leaves progress as it was.
               case 6: {
                  setArcadeMode(false);
                  continuedGame = true;
                  loadLevels("Akatis_story_levels");
                  byte[] data = null;
                  try {
                     RecordStore store = RecordStore.openRecordStore("Akatis_game_1", false);
                     data = store.getRecord(1);
                     store.closeRecordStore();
                  } catch (RecordStoreException e) {
                  }

                  if (data != null) {
                     resetProgress();
                     difficulty = data[0];
                     score = ((data[1] & 0xff) << 8) + (data[2] & 0xff);
                     equippedWeapon = data[3];
                     equippedSideGun = data[4];
                     equippedOrbitals = data[5];
                     equippedDrone = data[6];
                     livesLeft = data[7];
                     if (data.length > 8) {
                        // data[8] is not masked, so its sign becomes the sign of the 32-bit value;
                        // the three lower bytes are masked to 0..255.
                        levelTime = (data[8] << 24) + ((data[9] & 0xff) << 16) + ((data[10] & 0xff) << 8) + (data[11] & 0xff);
                        health = data[12] & 0xff;
                        comboCount = ((data[13] & 0xff) << 8) + (data[14] & 0xff);
                     }
                  }
                  break;
               }
               // Arcade: a fresh run with the arcade unlocks, followed by the page this entry
               // targets.
               case 7:
                  resetProgress();
                  setArcadeMode(true);
                  continuedGame = false;
                  selectedPage = 0;
                  swipeOffset = 0;
                  screenTimer = 0;
                  break;
               case 8:
                  setScreen(38);
                  break;
               // Level select: story play marks the game as continued, so pageIndex allows only
               // the unlocked level, and the list opens on that level.
               case 10:
                  if (!arcadeMode) {
                     continuedGame = true;
                  }

                  setScreen(33);
                  selectedPage = unlockedLevel();
                  swipeOffset = 0;
                  screenTimer = 0;
                  break;
               case 11:
                  enterShop();
                  break;
               case 12:
                  setScreen(102);
                  break;
               // Opening a shop category starts the preview from the equipped items; lastAction,
               // set below from this entry, records which category it is.
               case 20:
               case 21:
               case 22:
               case 23:
                  shopWeapon = equippedWeapon;
                  shopSideGun = equippedSideGun;
                  shopOrbitals = equippedOrbitals;
                  shopDrone = equippedDrone;
                  setScreen(14);
                  break;
               case 24:
                  setScreen(10);
                  break;
               // Next item in the category held in lastAction. The buy entry 27 is shown only when
               // the preview differs from what is equipped.
               case 25:
                  switch (lastAction) {
                     case 20:
                        shopWeapon = moveSelection(0, shopWeapon, 1);
                        if (shopWeapon == equippedWeapon) {
                           menuLabels[27] = -1;
                           break;
                        }

                        menuLabels[27] = 23;
                        break;
                     case 21:
                        shopSideGun = moveSelection(1, shopSideGun, 1);
                        if (shopSideGun == equippedSideGun) {
                           menuLabels[27] = -1;
                           break;
                        }

                        menuLabels[27] = 23;
                        break;
                     case 22:
                        shopOrbitals = moveSelection(2, shopOrbitals, 1);
                        if (shopOrbitals == equippedOrbitals) {
                           menuLabels[27] = -1;
                        } else {
                           menuLabels[27] = 23;
                        }

                        // Orbitals in the preview are real projectiles, so they are added or
                        // removed at once.
                        spawnOrbitals(shopOrbitals);
                        break;
                     case 23:
                        shopDrone = moveSelection(3, shopDrone, 1);
                        if (shopDrone == equippedDrone) {
                           menuLabels[27] = -1;
                           break;
                        }

                        menuLabels[27] = 23;
                        break;
                     default:
                        break;
                  }
                  break;
               case 26:
                  switch (lastAction) {
                     case 20:
                        shopWeapon = moveSelection(0, shopWeapon, -1);
                        if (shopWeapon == equippedWeapon) {
                           menuLabels[27] = -1;
                           break;
                        }

                        menuLabels[27] = 23;
                        break;
                     case 21:
                        shopSideGun = moveSelection(1, shopSideGun, -1);
                        if (shopSideGun == equippedSideGun) {
                           menuLabels[27] = -1;
                           break;
                        }

                        menuLabels[27] = 23;
                        break;
                     case 22:
                        shopOrbitals = moveSelection(2, shopOrbitals, -1);
                        if (shopOrbitals == equippedOrbitals) {
                           menuLabels[27] = -1;
                        } else {
                           menuLabels[27] = 23;
                        }

                        spawnOrbitals(shopOrbitals);
                        break;
                     case 23:
                        shopDrone = moveSelection(3, shopDrone, -1);
                        if (shopDrone == equippedDrone) {
                           menuLabels[27] = -1;
                           break;
                        }

                        menuLabels[27] = 23;
                        break;
                     default:
                        break;
                  }
                  break;
               // Buy: allowed when score covers the price, or when score plus the refund of the
               // equipped item does. With 900 points, weapon 0 (1000) equipped and weapon 1 (1800)
               // chosen, 1900 >= 1800, so score becomes 900 - 1800 + 1000 = 100. Otherwise state
               // 16 reports the refusal.
               case 27:
                  switch (lastAction) {
                     case 20: {
                        if (shopWeapon >= 0 && score >= scoreValues[shopWeapon]
                              || equippedWeapon >= 0 && score + scoreValues[equippedWeapon] >= scoreValues[shopWeapon]) {
                           score -= scoreValues[shopWeapon];
                           // refundEquipped clears the selection, so the new choice is kept aside
                           // first.
                           int item = shopWeapon;
                           if (equippedWeapon >= 0) {
                              refundEquipped(lastAction);
                           }

                           shopWeapon = item;
                           equippedWeapon = item;
                           break;
                        }

                        setScreen(16);
                        break;
                     }
                     case 21: {
                        if (shopSideGun >= 0 && score >= scoreValues[shopSideGun]
                              || equippedSideGun >= 0 && score + scoreValues[equippedSideGun] >= scoreValues[shopSideGun]) {
                           score -= scoreValues[shopSideGun];
                           int item = shopSideGun;
                           if (equippedSideGun >= 0) {
                              refundEquipped(lastAction);
                           }

                           shopSideGun = item;
                           equippedSideGun = item;
                           break;
                        }

                        setScreen(16);
                        break;
                     }
                     case 22: {
                        if (shopOrbitals >= 0 && score >= scoreValues[shopOrbitals + 16]
                              || equippedOrbitals >= 0 && score + scoreValues[equippedOrbitals + 16] >= scoreValues[shopOrbitals + 16]) {
                           score -= scoreValues[shopOrbitals + 16];
                           int item = shopOrbitals;
                           if (equippedOrbitals >= 0) {
                              refundEquipped(lastAction);
                           }

                           shopOrbitals = item;
                           equippedOrbitals = item;
                           spawnOrbitals(shopOrbitals);
                           break;
                        }

                        setScreen(16);
                        break;
                     }
                     case 23: {
                        if (shopDrone >= 0 && score >= scoreValues[shopDrone + 18]
                              || equippedDrone >= 0 && score + scoreValues[equippedDrone + 18] >= scoreValues[shopDrone + 18]) {
                           score -= scoreValues[shopDrone + 18];
                           int item = shopDrone;
                           if (equippedDrone >= 0) {
                              refundEquipped(lastAction);
                           }

                           shopDrone = item;
                           equippedDrone = item;
                           break;
                        }

                        setScreen(16);
                        break;
                     }
                     default:
                        break;
                  }
                  break;
               // Sell: the equipped item of the category is refunded and removed.
               case 28:
                  refundEquipped(lastAction);
                  break;
               // Leaving the category resets the preview to the equipped items.
               case 29:
                  shopWeapon = equippedWeapon;
                  shopSideGun = equippedSideGun;
                  shopOrbitals = equippedOrbitals;
                  shopDrone = equippedDrone;
                  spawnOrbitals(shopOrbitals);
                  setScreen(15);
                  break;
               // Toggles music and the stored preference.
               case 30:
                  setSoundEnabled(!soundOn);
                  break;
               // Difficulty choice; in arcade mode it goes straight on to level select.
               case 35:
                  difficulty = 0;
                  if (arcadeMode) {
                     setScreen(33);
                  }
                  break;
               case 36:
                  difficulty = 1;
                  if (arcadeMode) {
                     setScreen(33);
                  }
                  break;
               case 37:
                  difficulty = 2;
                  if (arcadeMode) {
                     setScreen(33);
                  }
                  break;
               default:
                  break;
            }

            // An entry with a target opens that page, and lastAction remembers the entry so that
            // back can return the cursor to it.
            int item = menuIndex + menuOffset;
            int target;
            if ((target = menuTarget[item]) >= 0) {
               lastAction = item;
               setMenuOffset(target);
            }
            break;
         }
         // Back: looks on this page for an entry whose target is an earlier page and goes there,
         // putting the cursor on the row of the entry that opened this page. Going back through
         // entry 24 closes the shop, and in arcade mode also returns to story mode.
         case -202:
            for (int i = 0; i < 5; i++) {
               if (menuTarget[i + menuOffset] >= 0 && menuTarget[i + menuOffset] < menuOffset) {
                  if (lastAction >= 0) {
                     menuIndex = lastAction % 5;
                  } else {
                     menuIndex = 0;
                  }

                  if (i + menuOffset == 24 && !arcadeMode) {
                     setScreen(10);
                  } else if (i + menuOffset == 24 && arcadeMode) {
                     arcadeMode = false;
                     menuLabels[24] = 8;
                     setScreen(10);
                     setMenuOffset(5);
                     return;
                  }

                  if (i + menuOffset == 29) {
                     setScreen(15);
                  }

                  // On the page at offset 35 the target of its fourth entry is used.
                  if (menuOffset == 35) {
                     i = 3;
                  }

                  lastAction = -1;
                  setMenuOffset(menuTarget[i + menuOffset]);
                  return;
               }
            }
            return;
         // UP moves the highlight back, wrapping within the page's five rows and skipping hidden
         // entries; a page needs at least one visible entry for this loop to end.
         case 1:
            menuIndex--;
            if (menuIndex < 0) {
               menuIndex += 5;
            }

            while (menuLabels[menuIndex + menuOffset] < 0) {
               menuIndex--;
               if (menuIndex < 0) {
                  menuIndex += 5;
               }
            }
            break;
         // DOWN works the same way, moving forwards.
         case 6:
            menuIndex++;
            if (menuIndex >= 5) {
               menuIndex -= 5;
            }

            while (menuLabels[menuIndex + menuOffset] < 0) {
               menuIndex++;
               if (menuIndex >= 5) {
                  menuIndex -= 5;
               }
            }
            break;
         default:
            break;
      }
   }

   /**
    * Name of a difficulty rank as stored in high-score entries; any other value gives "?".
    */
   public final String getLabel(int rank) {
      switch (rank) {
         case 0:
            return labels[53];
         case 1:
            return labels[54];
         case 2:
            return labels[55];
         default:
            return "?";
      }
   }

   /**
    * Writes the unlock bytes under key. Story unlocks also raise the arcade unlocks, taking the
    * larger value for each difficulty: story {2, 1, 0} and arcade {1, 3, 0} give arcade {2, 3, 0}.
    */
   private void saveLevels(String key) {
      RecordStorage.writeRecord(key, saveBuffer);
      if (key.equals("Akatis_story_levels")) {
         byte[] arcadeLevels;
         if ((arcadeLevels = RecordStorage.readRecord("Akatis_arcade_levels")) == null) {
            arcadeLevels = saveBuffer;
         } else {
            for (int i = 0; i < saveBuffer.length; i++) {
               if (saveBuffer[i] > arcadeLevels[i]) {
                  arcadeLevels[i] = saveBuffer[i];
               }
            }
         }

         RecordStorage.writeRecord("Akatis_arcade_levels", arcadeLevels);
      }
   }

   /**
    * A missing record means nothing is unlocked on any difficulty.
    */
   private void loadLevels(String key) {
      saveBuffer = RecordStorage.readRecord(key);
      if (saveBuffer == null) {
         saveBuffer = new byte[]{0, 0, 0};
      }
   }

   /**
    * Opens the shop with the preview set to the equipped items. In arcade the score is replaced by
    * the level's fixed budget, so shopping starts from arcadeScoreThresholds rather than from
    * earned points.
    */
   private void enterShop() {
      shopWeapon = equippedWeapon;
      shopSideGun = equippedSideGun;
      shopOrbitals = equippedOrbitals;
      shopDrone = equippedDrone;
      spawnOrbitals(shopOrbitals);
      if (arcadeMode) {
         score = arcadeScore();
      }

      // The buy entry stays hidden until a different item is chosen.
      menuLabels[27] = -1;
      setScreen(9);
   }

   private void setMenuOffset(int offset) {
      this.menuOffset = offset;
      menuIndex = 0;
   }

   /**
    * Fixed arcade score for levelIndex, with later levels using the last entry: level 4 gives
    * 10500.
    */
   private int arcadeScore() {
      int level;
      if ((level = this.levelIndex) >= arcadeScoreThresholds.length) {
         level = arcadeScoreThresholds.length - 1;
      }

      return arcadeScoreThresholds[level];
   }

   /**
    * Steps through shopItems[group] within the items unlocked at the current level. The level is
    * the unlocked level in story mode and levelIndex in arcade mode, capped at the last table
    * column. lastItemByLevel gives the last usable position; -1 means the group is locked, and then -1
    * is returned. The selection wraps at both ends. An item not in the list counts as position -1,
    * so +1 gives the first item and -1 the last usable one.
    */
   private int moveSelection(int group, int current, int step) {
      int level = unlockedLevel();
      if (arcadeMode) {
         level = levelIndex;
      }

      if (level >= lastItemByLevel[group].length) {
         level = lastItemByLevel[group].length - 1;
      }

      int limit;
      if ((limit = lastItemByLevel[group][level]) == -1) {
         return -1;
      }

      int[] items = shopItems[group];
      int index = -1;
      for (int i = 0; i < items.length; i++) {
         if (items[i] == current) {
            index = i;
            break;
         }
      }

      // With weapons at level 2 the limit is 3: stepping +1 from item 4 (position 3) wraps to
      // position 0, item 0, and stepping -1 from item 0 goes to position 3, item 4.
      int next;
      if ((next = index + step) > limit) {
         next = 0;
      } else if (next < 0) {
         next = limit;
      }

      return shopItems[group][next];
   }

   /**
    * True when item is listed for the current level in newItemsByLevel[group]; levels past the end
    * of the table list nothing.
    */
   private boolean isNewItem(int group, int item) {
      int[][] table = newItemsByLevel[group];
      int level = unlockedLevel();
      if (arcadeMode) {
         level = levelIndex;
      }

      if (level >= table.length) {
         return false;
      }

      int[] items = table[level];
      for (int i = 0; i < items.length; i++) {
         if (items[i] == item) {
            return true;
         }
      }

      return false;
   }

   /**
    * Sells the equipped item of the category given by a shop entry number (20..23). Its price goes
    * back into score, and both the equipped and the previewed choice become -1; an empty category
    * changes nothing.
    */
   private void refundEquipped(int slot) {
      switch (slot) {
         case 20:
            if (equippedWeapon >= 0) {
               score += scoreValues[equippedWeapon];
               shopWeapon = -1;
               equippedWeapon = -1;
               return;
            }
            break;
         case 21:
            if (equippedSideGun >= 0) {
               score += scoreValues[equippedSideGun];
               shopSideGun = -1;
               equippedSideGun = -1;
               return;
            }
            break;
         case 22:
            if (equippedOrbitals >= 0) {
               score += scoreValues[16 + equippedOrbitals];
               shopOrbitals = -1;
               equippedOrbitals = -1;
               spawnOrbitals(shopOrbitals);
               return;
            }
            break;
         case 23:
            if (equippedDrone >= 0) {
               score += scoreValues[18 + equippedDrone];
               shopDrone = -1;
               equippedDrone = -1;
            }
            break;
         default:
            break;
      }
   }

   /**
    * Draws a menu page: the chrome, the page title (labels 58 onwards, one per page), the menu
    * strip with its highlighted row, and the five entry labels. The right button becomes the help
    * button when the highlighted entry has help text.
    */
   private void drawMenu(Graphics g) {
      drawBanner(g, 256);
      int page = 0;
      if (menuOffset > 0) {
         page = menuOffset / 5;
      }

      drawPageHeader(g, 256, 1);
      drawTextCentered(g, screenWidth >> 1, fontHeight / 2 - 1, labels[page + 58]);
      if (labels[62] == "") {
         drawTextCentered(g, screenWidth >> 1, fontHeight / 2 - 1, labels[menuIndex]);
      }

      drawFadeLeft(g, 256);
      if (menuHelp[menuIndex + menuOffset] >= 0) {
         currentButton = askButtonImage;
      } else {
         currentButton = nextButtonImage;
      }

      drawButtons(g, 256, backButtonImage, currentButton);
      // Entry 10's label depends on whether any score has been earned.
      if (score > 0) {
         menuLabels[10] = 70;
      } else {
         menuLabels[10] = 9;
      }

      int x = screenWidth - menuWidth;
      // The menu images hold five rows, so each row is a fifth of their height; the highlight is
      // drawn by clipping the highlight image to the current row.
      int itemHeight = menuHeight / 5;
      int top = topBarHeight + menuTop;
      g.setClip(0, 0, screenWidth, screenHeight);
      g.drawImage(menuImage, x, topBarHeight, 20);
      g.setClip(x, top + itemHeight * menuIndex, menuWidth, itemHeight);
      g.drawImage(menuSelImage, x, top, 20);
      // Coming from one of these screens the left door is drawn again; previousScreen is cleared
      // so this happens only once.
      if (previousScreen == 36 || previousScreen == 102 || previousScreen == 104) {
         previousScreen = -1;
         drawFadeLeft(g, 256);
      }

      for (int i = 0; i < 5; i++) {
         int label;
         if ((label = menuLabels[menuOffset + i]) >= 0) {
            if (i != menuIndex) {
               int group = -1;
               // Labels 17..20 are the four shop categories, groups 0..3.
               switch (label) {
                  case 17:
                     group = 0;
                     break;
                  case 18:
                     group = 1;
                     break;
                  case 19:
                     group = 2;
                     break;
                  case 20:
                     group = 3;
                     break;
                  default:
                     break;
               }

               if (group != -1) {
                  int level = unlockedLevel();
                  if (arcadeMode) {
                     level = levelIndex;
                  }

                  // dim items that have new upgrades at this level
                  if (level < newItemsByLevel[group].length && newItemsByLevel[group][level].length > 0) {
                     g.setClip(x, top + itemHeight * i, menuWidth, itemHeight);
                     g.drawImage(menuSelDimImage, x, top, 20);
                  }
               }
            }

            // (x + screenWidth) >> 1 is the middle of the menu strip.
            drawTextCentered(g, x + screenWidth >> 1, top + (itemHeight - fontHeight >> 1) + i * itemHeight, labels[label]);
         }
      }

      drawFooter(g, 256);
      drawButtons(g, 256, backButtonImage, currentButton);
   }

   /**
    * Draws the shop's left panel: the ship with its previewed loadout firing inside the panel and,
    * while winOffset is positive, the info window rising from the bottom with the chosen item's
    * name, price and level. It moves and culls the projectiles itself, because drawGame is not
    * running.
    */
   private void drawShopPreview(Graphics g) {
      g.setColor(0);
      g.fillRect(0, topBarHeight, doorWidth, leftDoorImage.getHeight());
      int top = topBarHeight;
      // The score is shown only while the score bar is fully out.
      if (scoreBarY == scoreIconHeight) {
         drawPageHeader(g, 256, 1);
         drawTopBar(g, 256);
         drawNumber(g, (screenWidth >> 1) + (menuIconWidth >> 1) - 10, fontHeight / 2, score);
         top = Math.max(topBarHeight, scoreIconHeight);
      }

      int bottom = playBottom - winOffset;
      if (winOffset > 0) {
         g.setClip(0, hudTop, screenWidth, viewHeight);
         Image panel = this.winImage;
         switch (lastAction) {
            case 20:
               if (isNewItem(0, shopWeapon)) {
                  panel = winImageNew;
               }
               break;
            case 21:
               if (isNewItem(1, shopSideGun)) {
                  panel = winImageNew;
               }
               break;
            case 22:
               if (isNewItem(2, shopOrbitals)) {
                  panel = winImageNew;
               }
               break;
            case 23:
               if (isNewItem(3, shopDrone)) {
                  panel = winImageNew;
               }
               break;
            default:
               break;
         }

         g.drawImage(panel, 0, bottom, 20);
         // Text is drawn only once the window is fully open.
         if (winOffset == winHeight) {
            switch (lastAction) {
               case 20:
                  if (shopWeapon >= 0) {
                     // Each weapon name covers three levels: weapon 4 uses labels[31] and shows
                     // level 4 % 3 + 1 = 2.
                     drawText(g, margin >> 1, bottom + infoTextY, labels[30 + shopWeapon / 3]);
                     drawSmallNumber(g, doorWidth, bottom + infoPriceY, scoreValues[shopWeapon]);
                     drawSmallNumber(g, doorWidth + 13, bottom + infoLevelY, shopWeapon % 3 + 1);
                     break;
                  }

                  drawText(g, margin >> 1, bottom + infoTextY, labels[29]);
                  break;
               case 21:
                  if (shopSideGun >= 12) {
                     // Side guns come in pairs: item 13 uses labels[34] and shows level (13 & 1) +
                     // 1 = 2.
                     drawText(g, margin >> 1, bottom + infoTextY, labels[34 + (shopSideGun - 12 >> 1)]);
                     drawSmallNumber(g, doorWidth, bottom + infoPriceY, scoreValues[shopSideGun]);
                     drawSmallNumber(g, doorWidth + 13, bottom + infoLevelY, (shopSideGun & 1) + 1);
                     break;
                  }

                  drawText(g, margin >> 1, bottom + infoTextY, labels[29]);
                  break;
               case 22:
                  if (shopOrbitals >= 0) {
                     drawText(g, margin >> 1, bottom + infoTextY, labels[36]);
                     drawSmallNumber(g, doorWidth, bottom + infoPriceY, scoreValues[shopOrbitals + 16]);
                     drawSmallNumber(g, doorWidth + 13, bottom + infoLevelY, shopOrbitals + 1);
                     break;
                  }

                  drawText(g, margin >> 1, bottom + infoTextY, labels[29]);
                  break;
               case 23:
                  if (shopDrone >= 0) {
                     drawText(g, margin >> 1, bottom + infoTextY, labels[37]);
                     drawSmallNumber(g, doorWidth, bottom + infoPriceY, scoreValues[shopDrone + 18]);
                     drawSmallNumber(g, doorWidth + 13, bottom + infoLevelY, shopDrone + 1);
                     break;
                  }

                  drawText(g, margin >> 1, bottom + infoTextY, labels[29]);
                  break;
               default:
                  break;
            }
         }
      }

      // The ship is centred across the panel and sits halfway between the top bar and the window's
      // top edge.
      int shipX = doorWidth / 2 - playerWidth / 2 << 8;
      int shipY = (topBarHeight << 8) + (bottom - topBarHeight << 7);
      int centerX = shipX + (playerWidthFixed >> 1);
      int centerY = shipY + (playerHeightFixed >> 1);
      if (shopOrbitals >= 0) {
         // Orbit speed is 90 degrees per 256 units, rounded each frame; at frameDelta 4 that is
         // (360 + 128) >> 8 = 1 degree.
         int turn = frameDelta * 90 + 128 >> 8;
         for (int i = 0; i <= shopOrbitals; i++) {
            Projectile orbital = projectiles[projectileSlots[i]];
            orbital.angle += turn;
            while (orbital.angle >= 360) {
               orbital.angle -= 360;
            }

            orbital.x = centerX + (Util.cos(orbital.angle) * playerWidthFixed >> 16) - (bulletWidthFixed[14] >> 1);
            orbital.y = centerY + (Util.sin(orbital.angle) * playerHeightFixed >> 16) - (bulletHeightFixed[14] >> 1);
         }
      }

      int last = 0;
      for (int i = 0; i < projectileCount; i++) {
         Projectile shot;
         if ((shot = projectiles[i]) != null) {
            shot.update(frameDelta);
            int x = shot.x >> 8;
            int y = shot.y >> 8;
            int type = shot.type;
            // Shots are clipped to the panel. Any that leave it are removed, except orbitals,
            // which are placed again every frame.
            if (x + bulletWidths[type] > 0 && x < doorWidth && y + bulletHeights[type] > top && y < bottom) {
               g.setClip(x, y, bulletWidths[type], bulletHeights[type]);
               g.clipRect(0, top, doorWidth, bottom - top);
               g.drawImage(bulletImages[type], x - shot.frame * bulletWidths[type], y, 20);
               last = i;
            } else if (shot.type != 14) {
               projectiles[i] = null;
            }
         }
      }

      // projectileCount shrinks to one past the last shot drawn.
      projectileCount = last + 1;
      if (shopWeapon >= 0 && shopWeapon < 12) {
         weaponCooldown += frameDelta;
         while (weaponCooldown > shotCooldowns[shopWeapon]) {
            weaponCooldown -= shotCooldowns[shopWeapon];
            spawnPattern(false, centerX, shipY, shopWeapon);
         }
      }

      if (shopSideGun >= 12 && shopSideGun < 16) {
         sideGunCooldown += frameDelta;
         while (sideGunCooldown > shotCooldowns[shopSideGun]) {
            sideGunCooldown -= shotCooldowns[shopSideGun];
            spawnPattern(false, centerX, shipY - 1024, shopSideGun);
         }
      }

      if (shopDrone >= 0) {
         int sprite = 15 + shopDrone;
         int pattern = shopDrone * 3;
         droneXFixed = shipX + playerWidthFixed;
         droneYFixed = shipY + playerHeightFixed - bulletHeightFixed[sprite] - laneOffset[shopDrone];
         g.setClip(0, 0, screenWidth, screenHeight);
         g.drawImage(bulletImages[sprite], droneXFixed >> 8, droneYFixed >> 8, 20);
         droneCooldown += frameDelta;
         while (droneCooldown > shotCooldowns[pattern]) {
            droneCooldown -= shotCooldowns[pattern];
            spawnPattern(false, droneXFixed + (bulletWidthFixed[sprite] >> 1), droneYFixed, pattern);
         }
      }

      int playerX = shipX >> 8;
      int playerY = shipY >> 8;
      g.setClip(playerX, playerY, playerWidth, playerHeight);
      // x - playerWidth selects the middle of the three ship frames, the level one.
      g.drawImage(player, playerX - playerWidth, playerY, 20);
   }

   /**
    * Draws the high-score list. When pendingNewScore is set and the score beats an entry, a new
    * entry is inserted there for naming and progress is reset; if no entry is beaten, the pending
    * score is dropped with the same reset. The entry being named blinks a gap at the cursor.
    */
   private void drawScoreTable(Graphics g, int blink) {
      g.setClip(0, hudTop, screenWidth, playBottom);
      drawTextCentered(g, screenWidth >> 1, hudTop + margin, labels[38]);
      int y = hudTop + margin + (fontHeight + margin << 1);
      int count = HighScoreTable.getInstance().getCount();
      // Unless the screen is 160 pixels tall, the last stored entry is not shown.
      if (screenHeight != 160) {
         count--;
      }

      for (int i = 0; i < count; i++) {
         HighScoreEntry entry = HighScoreTable.getInstance().getEntry(i);
         if (pendingNewScore && entry.getScore() < score) {
            pendingNewScore = false;
            lastSelected = i;
            selectedScroll = 0;
            entry = new HighScoreEntry();
            HighScoreTable.getInstance().insertEntry(entry, i);
            count = HighScoreTable.getInstance().getCount();
            if (screenHeight != 160) {
               count--;
            }

            entry.setScore(score);
            entry.setRank(difficulty);
            // New names start as one letter and seven spaces, matching the cursor range 0..7.
            nameBuffer = "a       ".toCharArray();
            resetProgress();
         }

         if (lastSelected == i) {
            String name = new String(nameBuffer);
            // blink comes from screenTimer, so the gap appears while bit 0x40 is set, 64 units on
            // and 64 off.
            if ((blink & 0x40) > 0) {
               // leave a gap at the cursor position
               int cursorX = measureText(name.substring(0, selectedScroll + 1));
               drawText(g, margin, y, name.substring(0, selectedScroll));
               drawText(g, margin + cursorX, y, name.substring(selectedScroll + 1));
            } else {
               drawText(g, margin, y, name);
            }
         } else {
            drawText(g, margin, y, entry.getName());
         }

         drawTextCentered(g, screenWidth / 2, y, getLabel(entry.getRank()));
         int right = screenWidth - margin;
         String points = Integer.toString(entry.getScore());
         drawText(g, right - measureText(points), y, points);
         y += fontHeight + (margin >> 1);
      }

      if (pendingNewScore) {
         resetProgress();
         pendingNewScore = false;
      }
   }

   /**
    * Draws one page of labels[43 + messageIndex], wrapped to textWidth. The page starts at
    * textLineStarts[scrollPos]. When the text ends, scrollMax records this page as the last; when
    * the page fills, the start of the next page is stored for the next key press.
    */
   private void drawScrollText(Graphics g) {
      g.setClip(0, hudTop, screenWidth, viewHeight);
      int page = scrollPos;
      String text = labels[43 + messageIndex];
      int length = text.length();
      int y = hudTop + margin;
      int start = textLineStarts[page];
      int end = lineBreak(text, start, textWidth);
      while (true) {
         drawText(g, margin, y, text.substring(start, end).trim());
         if (end >= length) {
            scrollMax = Math.max(scrollPos, scrollPrev);
            return;
         }

         if ((y += fontHeight + margin) > playBottom - margin - fontHeight) {
            textLineStarts[scrollPos + 1] = end + 1;
            return;
         }

         start = end;
         // The search for the next break starts one past the previous break, which is the space or
         // marker that ended the line.
         end = lineBreak(text, start + 1, textWidth);
      }
   }

   /**
    * Draws the title plate sliding down when direction is 1, and up otherwise, as progress runs
    * 0..256; fixed-point bottom values above 5900 are snapped to 6244.
    */
   private void drawPageHeader(Graphics g, int progress, int direction) {
      if (direction == 1) {
         hudBottomFixed = progress * menuIconHeight;
      } else {
         hudBottomFixed = 6048 - progress * menuIconHeight;
      }

      if (hudBottomFixed > 5900) {
         hudBottomFixed = 6244;
      }

      g.drawImage(menuIcon, (screenWidth >> 1) - (menuIconWidth >> 1), (hudBottomFixed + 128 >> 8) - menuIconHeight, 20);
   }

   /**
    * Slides the top bar down from above the screen: at progress 128 half of it shows, at 256 all
    * of it.
    */
   private void drawBanner(Graphics g, int progress) {
      topBarOffset = progress * topBarHeight;
      g.setClip(0, 0, screenWidth, screenHeight);
      g.drawImage(topBarImage, 0, (topBarOffset + 128 >> 8) - topBarHeight, 20);
   }

   /**
    * Slides the right door in from the right with quadratic easing plus a small fixed start,
    * capped at 79 pixels. It also draws the buttons, except when the last screen was 1.
    */
   private void drawFadeRight(Graphics g, int progress) {
      if ((rightDoorOffsetFixed = (progress * progress * menuWidth >> 8) + 800) > 20224) {
         rightDoorOffsetFixed = 20224;
      }

      g.setClip(0, 0, screenWidth, screenHeight);
      g.drawImage(rightDoorImage, screenWidth - (rightDoorOffsetFixed + 128 >> 8), topBarHeight, 20);
      if (previousScreen != 1) {
         drawButtons(g, 256, backButtonImage, nextButtonImage);
      }
   }

   /**
    * Slides the left door in from the left. The visible width is progress^2 * doorWidth >> 16 plus
    * about 3 pixels, capped at 97 pixels, so at progress 128 about a quarter of the door shows.
    */
   private void drawFadeLeft(Graphics g, int progress) {
      if ((leftDoorOffsetFixed = (progress * progress * doorWidth >> 8) + 800) > 24832) {
         leftDoorOffsetFixed = 24832;
      }

      g.setClip(0, 0, screenWidth, screenHeight);
      g.drawImage(leftDoorImage, (leftDoorOffsetFixed + 128 >> 8) - doorWidth, topBarHeight, 20);
   }

   /**
    * Slides the lives panel in at the top right; liveBarY is its visible height.
    */
   private void drawBottomBar(Graphics g, int progress) {
      liveBarY = progress * scoreIconHeight + 128 >> 8;
      g.setClip(0, 0, screenWidth, screenHeight);
      g.drawImage(livesIcon, screenWidth - livesIconWidth, liveBarY - scoreIconHeight, 20);
   }

   /**
    * Slides the score panel in at the top left. scoreBarY is its visible height, which
    * drawShopPreview checks; the shop states move the bar without drawing it.
    */
   private void drawTopBar(Graphics g, int progress) {
      scoreBarY = progress * scoreIconHeight + 128 >> 8;
      g.setClip(0, 0, screenWidth, screenHeight);
      if (screenState != 15 && screenState != 11 && screenState != 14 && screenState != 16) {
         g.drawImage(scoreIcon, 0, scoreBarY - scoreIconHeight, 20);
      }
   }

   /**
    * Slides the three bottom panels in as progress goes 0..256: the middle one rises, and the left
    * and right pieces come in from the sides.
    */
   private void drawFooter(Graphics g, int progress) {
      bottomYFixed = progress * bottomMidHeight;
      bottomXFixed = progress * leftBottomWidth;
      bottomX2Fixed = progress * rightBottomWidth;
      g.setClip(0, 0, screenWidth, screenHeight);
      g.drawImage(midBottomImage, leftBottomWidth, screenHeight - (bottomYFixed + 128 >> 8), 20);
      g.drawImage(leftBottomImage, (bottomXFixed + 128 >> 8) - leftBottomWidth, screenHeight - bottomMidHeight, 20);
      g.drawImage(rightBottomImage, screenWidth - (bottomX2Fixed + 128 >> 8), screenHeight - bottomMidHeight, 20);
   }

   /**
    * Draws the left and right soft-key images, easing them in with progress^2. The left one
    * appears only on screen 22 or on menu pages past the first. When the right image is
    * hpBarImage, it is clipped to a width proportional to health.
    */
   private void drawButtons(Graphics g, int progress, Image left, Image right) {
      g.setClip(0, 0, screenWidth, screenHeight);
      if ((screenState == 22 || screenState != 22 && menuOffset != 0) && left != null) {
         leftButtonOffset = progress * progress * leftBottomWidth >> 7;
         g.drawImage(left, (leftButtonOffset + 128 >> 8) - ((leftBottomWidth << 1) - hudBarX), screenHeight - bottomMidHeight + hudBarY, 20);
      }

      if (right != null) {
         rightButtonOffset = progress * progress * rightBottomWidth >> 7;
         int x = screenWidth + rightBottomWidth - (rightButtonOffset + 128 >> 8) + hudIconX;
         if (right == hpBarImage) {
            int width;
            // For a bar 40 pixels wide with healthMax 100 and health 50: 40 * 256 / 100 = 102, and
            // (50 * 102 + 128) >> 8 = 20 pixels. A width of 0 draws nothing.
            if ((width = health * ((nextWidth << 8) / healthMax) + 128 >> 8) == 0) {
               return;
            }

            g.setClip(x, screenHeight - bottomMidHeight + hudBarY, width, hpBarImage.getHeight());
         }

         g.drawImage(right, x, screenHeight - bottomMidHeight + hudBarY, 20);
      }
   }

   /**
    * Quadratic ease for the info window: progress 256 gives winHeight, and 128 gives a quarter of
    * it.
    */
   private static void computeEase(int progress) {
      winOffset = progress * progress * winHeight + 32768 >> 16;
   }

   /**
    * Shared background of the text and score screens: on a full redraw the banner and title, then
    * the title that matches the screen, then the text area cleared to black, the footer and both
    * buttons.
    */
   private void drawPageBackground(Graphics g, int delta) {
      if (fullRedraw == 1) {
         drawBanner(g, 256);
         drawPageHeader(g, 256, 1);
         drawTextCentered(g, screenWidth >> 1, fontHeight / 2 - 1, labels[messageIndex + 59]);
         fullRedraw = 0;
      }

      if (screenState == 21 && (messageIndex == 7 || messageIndex == 8)) {
         drawPageHeader(g, 256, 1);
         drawTextCentered(g, screenWidth >> 1, fontHeight / 2 - 1, labels[messageIndex + 59]);
      } else if (screenState == 18 || screenState == 19 || screenState == 30) {
         drawPageHeader(g, 256, 1);
         drawTextCentered(g, screenWidth >> 1, fontHeight / 2 - 1, labels[68]);
      }

      if (messageIndex >= 35 && messageIndex <= 42 && screenState != 18 && screenState != 38 && screenState != 19
            && screenState != 20) {
         drawPageHeader(g, 256, 1);
         drawTextCentered(g, screenWidth >> 1, fontHeight / 2 - 1, labels[67]);
      }

      frameCounter += delta;
      g.setClip(0, hudTop, screenWidth, viewHeight);
      g.setColor(0, 0, 0);
      g.fillRect(0, hudTop, screenWidth, viewHeight);
      drawFooter(g, 256);
      drawButtons(g, 256, backButtonImage, nextButtonImage);
   }

   /**
    * Clears an area larger than the canvas by 64 and 128 pixels.
    */
   private void clearScreen(Graphics g) {
      g.setClip(0, 0, canvasWidth + 64, canvasHeight + 128);
      g.setColor(0, 0, 0);
      g.fillRect(0, 0, canvasWidth + 64, canvasHeight + 128);
   }

   /**
    * Clears the screen and draws a centred image; if the image fails to load, the screen stays
    * cleared.
    */
   private void drawSplash(Graphics g, String path) {
      try {
         clearScreen(g);
         Image image = Image.createImage(path);
         g.drawImage(image, screenWidth - image.getWidth() >> 1, screenHeight - image.getHeight() >> 1, 20);
      } catch (Exception e) {
      }
   }

   /**
    * Stops and releases the player. Errors while stopping are ignored, and the reference is
    * dropped either way.
    */
   private static void stopMusic() {
      if (musicPlayer == null) {
         return;
      }

      try {
         musicPlayer.stop();
         musicPlayer.close();
      } catch (Exception e) {
      }

      musicPlayer = null;
   }

   /**
    * Turns music on or off and updates the label of menu entry 30. The preference is stored only
    * while the loop runs, so calls made while it is stopped leave it alone.
    */
   private void setSoundEnabled(boolean enabled) {
      if (running) {
         this.soundOn = enabled;
         RecordStorage.getInstance().writeString("Akatis_sound", "" + enabled);
      }

      stopMusic();
      if (enabled) {
         menuLabels[30] = 26;
         startMusic();
         return;
      }

      menuLabels[30] = 25;
   }

   /**
    * Creates a looping MIDI player for currentTrack when none exists; it starts playing only if
    * sound is on. A failure leaves no player.
    */
   private void startMusic() {
      if (currentTrack != null && musicPlayer == null) {
         try {
            musicPlayer = Manager.createPlayer(getClass().getResourceAsStream(currentTrack), "audio/midi");
            musicPlayer.setLoopCount(-1);
            if (soundOn) {
               musicPlayer.start();
            }
         } catch (Exception e) {
         }
      }
   }

   /**
    * Switches music only when the track changes, so calling it for every level does not restart a
    * track already playing.
    */
   private void playTrack(String track) {
      if (track.equals(currentTrack)) {
         return;
      }

      currentTrack = track;
      stopMusic();
      startMusic();
   }

   /**
    * Draws one frame of the current screen and advances its screenTimer by frameDelta; when a
    * transition ends, the state calls setScreen. Several states set screenTimer to
    * Integer.MIN_VALUE after drawing their last frame, so on the next call it is still negative
    * after adding frameDelta, and their one-time work runs one frame after the final image was
    * shown.
    */
   public final void paint(Graphics g) {
      switch (screenState) {
         // Startup: the first frame shows the splash, loads menu images and starts the menu music;
         // after 256 units state 1 takes over.
         case 0:
            if (screenTimer == 0) {
               drawSplash(g, "/start.png");
               loadMenuImages(true);
               playTrack("/menu.mid");
            }

            if ((screenTimer += frameDelta) > 256) {
               // Set to minus this frame's delta so the next state starts near zero after its
               // first increment.
               screenTimer = -frameDelta;
               setScreen(1);
               return;
            }
            break;
         // The chrome slides in over 256 units, then state 7 opens the menu. previousScreen is set
         // to 1 so that drawFadeRight leaves the buttons to this state's own easing call.
         case 1:
            screenTimer += frameDelta;
            previousScreen = screenState;
            if (screenTimer < 256) {
               drawFadeLeft(g, screenTimer);
               drawFadeRight(g, screenTimer);
               drawFooter(g, screenTimer);
               drawButtons(g, screenTimer, backButtonImage, currentButton);
               drawBanner(g, screenTimer);
               drawPageHeader(g, screenTimer, 1);
               return;
            }

            drawFadeLeft(g, 256);
            drawFadeRight(g, 256);
            drawFooter(g, 256);
            drawButtons(g, 256, backButtonImage, currentButton);
            drawBanner(g, 256);
            drawPageHeader(g, 256, 1);
            screenTimer = 0;
            setScreen(7);
            return;
         case 2:
            if (screenTimer != 0) {
               screenTimer = 1;
            }

            if (!introDone) {
               drawMenu(g);
               return;
            }
            break;
         // Level start: the doors open over the level as the timer runs, then state 12 brings in
         // the HUD and the menu images are released.
         case 3:
            drawGame(g);
            if ((screenTimer += frameDelta) < 256) {
               drawFadeLeft(g, 256 - screenTimer);
               drawFadeRight(g, 256 - screenTimer);
               drawFooter(g, 256);
               if (previousScreen == 102) {
                  drawBanner(g, 256);
                  drawPageHeader(g, screenTimer, 0);
                  return;
               }
               break;
            }

            drawFooter(g, 256);
            screenTimer = 0;
            setScreen(12);
            releaseMenuImages(true);
            return;
         // Playing: drawGame draws and moves the level; lives, score, health and the boss bar are
         // redrawn only when their values change.
         case 4:
            drawGame(g);
            if (lastLivesDrawn != livesLeft) {
               g.setClip(0, 0, screenWidth, screenHeight);
               g.drawImage(livesIcon, screenWidth - livesIcon.getWidth(), 0, 20);
               drawNumberLeft(g, screenWidth - livesX, livesY, livesLeft);
               lastLivesDrawn = livesLeft;
            }

            if (lastScoreDrawn != score) {
               g.setClip(0, 0, screenWidth, screenHeight);
               g.drawImage(scoreIcon, 0, 0, 20);
               drawNumber(g, scoreIconWidth - scoreX, scoreY, score);
               lastScoreDrawn = score;
            }

            if (lastHealth != health) {
               g.setClip(0, 0, screenWidth, screenHeight);
               g.drawImage(rightBottomImage, screenWidth - rightBottomWidth, screenHeight - bottomMidHeight, 20);
               lastHealth = health;
               int width;
               // Same scaling as the hpBarImage case in drawButtons.
               if ((width = health * ((nextWidth << 8) / healthMax) + 128 >> 8) > 0) {
                  int x = screenWidth - rightBottomWidth + hudIconX;
                  int y = screenHeight - bottomMidHeight + hudBarY;
                  g.setClip(x, y, width, bottomMidHeight);
                  g.drawImage(hpBarImage, x, y, 20);
               }
            }

            if (bossEnemy != null && lastBossHealthDrawn != bossEnemy.health) {
               g.setClip(0, 0, screenWidth, screenHeight);
               g.drawImage(leftBottomImage, 0, screenHeight - bottomMidHeight, 20);
               lastBossHealthDrawn = bossEnemy.health;
               int width;
               // The boss health bar scales the boss's remaining health to backWidth.
               if ((width = bossEnemy.health * ((backWidth << 8) / bossEnemy.template.maxHealth) + 128 >> 8) > 0) {
                  g.setColor(255, 0, 0);
                  g.fillRect(hudBarX, screenHeight - bottomMidHeight + hudBarY, width, nextHeight);
               }
               return;
            }
            break;
         // Leaving a level: the doors close over 256 units, then the timer is parked at
         // Integer.MIN_VALUE. On the next frame the level data is released and the menu reloaded.
         // Coming from state 27 the next level is unlocked, or past the last level the save is
         // deleted; otherwise, with lives left, progress is saved before moving to nextScreen.
         case 5:
            if ((screenTimer += frameDelta) < 0) {
               layers = null;
               tileImages = null;
               tileWidths = null;
               tileHeights = null;
               enemies = null;
               enemyImages = new Image[32];
               paths = null;
               explosionImages = null;
               hpBarImage = null;
               enemyTemplates = null;
               System.gc();
               playTrack("/menu.mid");
               loadMenuImages(true);
               screenTimer = 0;
               resetLevelState();
               boolean finished = false;
               if (previousScreen == 27) {
                  int next;
                  if ((next = levelIndex + 1) > maxLevelForDifficulty()) {
                     finished = true;
                  } else if (unlockedLevel() < next && !arcadeMode) {
                     setUnlockedLevel(next);
                  }
               }

               if (finished) {
                  deleteSave();
               } else if (livesLeft >= 0) {
                  saveProgress();
               }

               if (arcadeMode) {
                  setMenuOffset(5);
               }

               setScreen(nextScreen);
               return;
            }

            if (screenTimer < 256) {
               drawFadeLeft(g, screenTimer);
               drawFadeRight(g, screenTimer);
               drawFooter(g, 256);
               if (levelOutroMessage[levelIndex] == -1) {
                  drawPageHeader(g, screenTimer, 1);
               }

               drawTitle(g, 72);
               return;
            }

            drawFadeLeft(g, 256);
            drawFadeRight(g, 256);
            drawFooter(g, 256);
            drawButtons(g, 256, backButtonImage, nextButtonImage);
            screenTimer = Integer.MIN_VALUE;
            drawTitle(g, 72);
            return;
         // Menu entry: a pause of 96 units, then the menu strip shows while the right door opens
         // until 224, then the main menu. After a story level with messages 0..3 and autoStart
         // set, the shop opens instead.
         case 7:
            if ((screenTimer += frameDelta) < 96) {
               return;
            }

            if (screenTimer < 224) {
               rightDoorOffsetFixed = (256 << 8) * menuWidth >> 8;
               g.setClip(0, 0, screenWidth, screenHeight);
               g.drawImage(menuImage, screenWidth - (rightDoorOffsetFixed + 128 >> 8), topBarHeight, 20);
               drawFadeLeft(g, 256);
               drawFadeRight(g, 224 - screenTimer << 1);
               if (levelOutroMessage[levelIndex] != -1 && previousScreen != 101 && previousScreen != 26
                     && previousScreen != 20) {
                  drawPageHeader(g, screenTimer, 1);
                  return;
               }
               break;
            }

            screenTimer = 0;
            if (!arcadeMode && autoStart && (previousScreen == 5 || previousScreen == 26)
                  && (messageIndex == 0 || messageIndex == 1 || messageIndex == 2 || messageIndex == 3)) {
               setMenuOffset(20);
               enterShop();
               autoStart = false;
               return;
            }

            setScreen(2);
            return;
         // Before a level: the right door closes over 128 units. Then arcade goes to the shop,
         // while story frees the menu images, loads the level and starts state 3.
         case 8:
            if ((screenTimer += frameDelta) < 0) {
               screenTimer = 0;
               if (arcadeMode) {
                  setMenuOffset(20);
                  enterShop();
                  return;
               }

               releaseMenuImages(false);
               System.gc();
               loadLevel();
               setScreen(3);
               return;
            }

            if (screenTimer < 128) {
               drawFadeRight(g, screenTimer << 1);
               return;
            }

            screenTimer = Integer.MIN_VALUE;
            drawFadeRight(g, 256);
            return;
         // Shop opening: the left door opens over 256 units, then state 11 takes over.
         case 9:
            if (!arcadeMode) {
               drawShopPreview(g);
            }

            if ((screenTimer += frameDelta) < 256) {
               drawFadeLeft(g, 256 - screenTimer);
               if (arcadeMode) {
                  drawMenu(g);
                  drawFadeRight(g, 256 - screenTimer);
                  drawShopPreview(g);
                  drawFadeLeft(g, 256 - screenTimer);
                  return;
               }
               break;
            }

            screenTimer = 0;
            setScreen(11);
            return;
         // Shop closing: the left door closes. Arcade then loads and starts the level, and story
         // returns to the main menu.
         case 10:
            drawShopPreview(g);
            if ((screenTimer += frameDelta) < 262) {
               drawFadeLeft(g, screenTimer);
               if (arcadeMode) {
                  drawFadeRight(g, screenTimer);
                  drawBanner(g, 256);
                  drawPageHeader(g, screenTimer, 0);
               }

               if (arcadeMode && screenTimer >= 250) {
                  drawTitle(g, 72);
                  return;
               }
               break;
            }

            drawFadeLeft(g, 256);
            screenTimer = 0;
            if (arcadeMode) {
               drawFadeRight(g, 256);
               loadLevel();
               screenTimer = 0;
               setScreen(3);
               return;
            }

            setScreen(2);
            return;
         case 11:
            drawMenu(g);
            drawShopPreview(g);
            return;
         // The HUD slides in over 128 units, then play begins in state 4.
         case 12:
            drawGame(g);
            if ((screenTimer += frameDelta) < 128) {
               drawBottomBar(g, screenTimer << 1);
               drawTopBar(g, screenTimer << 1);
               drawFooter(g, 256);
               drawButtons(g, 256, null, hpBarImage);
               return;
            }

            drawBottomBar(g, 256);
            drawTopBar(g, 256);
            drawFooter(g, 256);
            drawButtons(g, 256, null, hpBarImage);
            screenTimer = 0;
            setScreen(4);
            return;
         // The HUD slides out after the game ends or the level is left; then the menu images are
         // reloaded and state 5 closes the level.
         case 13:
            previousScreen = screenState;
            drawTitle(g, 72);
            if ((screenTimer += frameDelta) < 0) {
               screenTimer = 0;
               loadMenuImages(false);
               setScreen(5);
               return;
            }

            if (screenTimer < 128) {
               int progress = 256 - (screenTimer << 1);
               drawBanner(g, 256);
               drawBottomBar(g, progress);
               drawTopBar(g, progress);
               drawFooter(g, 256);
               return;
            }

            drawBanner(g, 256);
            drawBottomBar(g, 0);
            drawTopBar(g, 0);
            drawFooter(g, 256);
            drawButtons(g, 0, null, hpBarImage);
            screenTimer = Integer.MIN_VALUE;
            return;
         // Info window opening; entry 27 is shown only when all four previews are set.
         case 14:
            if (shopWeapon != -1 && shopSideGun != -1 && shopOrbitals != -1 && shopDrone != -1) {
               menuLabels[27] = 23;
            } else {
               menuLabels[27] = -1;
            }

            drawShopPreview(g);
            if ((screenTimer += frameDelta) < 128) {
               computeEase(screenTimer << 1);
               drawTopBar(g, screenTimer << 1);
               return;
            }

            computeEase(256);
            drawTopBar(g, 256);
            screenTimer = 0;
            setScreen(11);
            return;
         case 15:
            drawShopPreview(g);
            if ((screenTimer += frameDelta) < 128) {
               computeEase(256 - (screenTimer << 1));
               drawTopBar(g, 256 - (screenTimer << 1));
               return;
            }

            computeEase(0);
            screenTimer = 0;
            scoreBarY = 0;
            setScreen(11);
            return;
         // Shows label 71 over the shop for 192 units after a purchase is refused.
         case 16:
            if ((screenTimer += frameDelta) < 192) {
               scoreBarY = 0;
               drawShopPreview(g);
               drawTopBar(g, 256);
               drawPageHeader(g, 256, 1);
               drawTextCentered(g, screenWidth >> 1, fontHeight / 2 - 1, labels[71]);
               return;
            }

            scoreBarY = scoreIconHeight;
            screenTimer = 0;
            setScreen(11);
            return;
         // High-score screen opening. frameDelta is raised to at least 10, so the transition takes
         // at most 26 frames at any frame rate.
         case 18:
            drawPageBackground(g, frameDelta);
            drawScoreTable(g, screenTimer);
            if (frameDelta < 10) {
               frameDelta = 10;
            }

            if ((screenTimer += frameDelta) < 256) {
               drawFadeLeft(g, 256 - screenTimer);
               drawFadeRight(g, 256 - screenTimer);
               return;
            }

            screenTimer = 0;
            setScreen(19);
            return;
         // High-score idle; keyPressed handles name entry and leaving.
         case 19:
            drawPageBackground(g, frameDelta);
            drawScoreTable(g, screenTimer);
            screenTimer += frameDelta;
            return;
         // High-score closing, then back to the menu through state 7.
         case 20:
            drawPageBackground(g, frameDelta);
            drawScoreTable(g, screenTimer);
            if (frameDelta < 10) {
               frameDelta = 10;
            }

            if ((screenTimer += frameDelta) < 256) {
               drawFadeLeft(g, screenTimer);
               drawFadeRight(g, screenTimer);
               return;
            }

            drawFadeLeft(g, 256);
            drawFadeRight(g, 256);
            screenTimer = 0;
            lastSelected = -1;
            setScreen(7);
            return;
         // Text screen opening, then state 22.
         case 21:
            if (screenTimer <= 0) {
               g.setColor(0);
            }

            drawPageBackground(g, frameDelta);
            drawScrollText(g);
            if (frameDelta < 10) {
               frameDelta = 10;
            }

            if ((screenTimer += frameDelta) < 256) {
               drawFadeLeft(g, 256 - screenTimer);
               drawFadeRight(g, 256 - screenTimer);
               return;
            }

            drawButtons(g, 256, backButtonImage, nextButtonImage);
            setScreen(22);
            return;
         // Text idle; keyPressed pages through the text or leaves.
         case 22:
            drawPageBackground(g, frameDelta);
            drawScrollText(g);
            screenTimer += frameDelta;
            return;
         // Text closing before a level: at the end the level loads and starts.
         case 24:
            if (screenTimer < 0) {
               loadLevel();
               screenTimer = 0;
               setScreen(3);
               return;
            }

            drawPageBackground(g, frameDelta);
            drawScrollText(g);
            if (frameDelta < 10) {
               frameDelta = 10;
            }

            if ((screenTimer += frameDelta) < 256) {
               drawFadeLeft(g, screenTimer);
               drawFadeRight(g, screenTimer);
               drawBanner(g, 256);
               return;
            }

            drawFadeLeft(g, 256);
            drawFadeRight(g, 256);
            screenTimer = Integer.MIN_VALUE;
            drawTitle(g, 72);
            return;
         // Text opening for a level outro, then state 22.
         case 25:
            if (screenTimer <= 0) {
               g.setColor(0);
            }

            drawPageBackground(g, frameDelta);
            drawScrollText(g);
            if (frameDelta < 10) {
               frameDelta = 10;
            }

            if ((screenTimer += frameDelta) < 256) {
               drawFadeLeft(g, 256 - screenTimer);
               drawFadeRight(g, 256 - screenTimer);
               return;
            }

            setScreen(22);
            return;
         // Text closing back to the menu; the title plate follows only for messages below 5.
         case 26:
            drawPageBackground(g, frameDelta);
            drawScrollText(g);
            if (frameDelta < 10) {
               frameDelta = 10;
            }

            if ((screenTimer += frameDelta) < 256) {
               drawFadeLeft(g, screenTimer);
               drawFadeRight(g, screenTimer);
               if (messageIndex < 5) {
                  drawPageHeader(g, screenTimer, 1);
                  return;
               }
               break;
            }

            drawFadeLeft(g, 256);
            drawFadeRight(g, 256);
            screenTimer = 0;
            setScreen(7);
            return;
         // Level finished: the ship flies off with health at 2000, so hits taken on the way cannot
         // kill it, and with playerVisible off, which stops firing and normal ship drawing.
         // Afterwards the next screen is the outro text, the final high-score screen after the
         // last story level, or the menu, always through state 5.
         case 27:
            health = 2000;
            playerVisible = false;
            autoStart = true;
            drawGame(g);
            if ((screenTimer += frameDelta) < 0) {
               loadMenuImages(false);
               playTrack("/menu.mid");
               if (!arcadeMode && levelOutroMessage[levelIndex] >= 0) {
                  setMessageIndex(levelOutroMessage[levelIndex]);
                  nextScreen = 25;
               } else if (!arcadeMode && levelIndex == maxLevelForDifficulty()) {
                  deleteSave();
                  nextScreen = 29;
                  pendingNewScore = true;
               } else {
                  nextScreen = 7;
               }

               screenTimer = 0;
               setScreen(5);
               return;
            }

            if (screenTimer < 128) {
               // the ship flies off the top of the screen
               int x = cameraOffsetX - cameraXFixed + 128 >> 8;
               // Quadratic lift: at screenTimer 128 it is 128 * 128 * viewHeight * 4 >> 8 = 256 *
               // viewHeight, which is viewHeight pixels, enough to leave the view.
               int lift = screenTimer * screenTimer * viewHeight << 2 >> 8;
               int y = (cameraOffsetY - lift + 128 >> 8) + hudTop;
               if (equippedDrone >= 0) {
                  int droneX = droneXFixed - cameraXFixed + 128 >> 8;
                  int droneY = (droneYFixed - lift >> 8) + hudTop;
                  g.setClip(0, hudTop, screenWidth, viewHeight);
                  g.drawImage(bulletImages[15 + equippedDrone], droneX, droneY, 20);
               }

               if (equippedOrbitals >= 0) {
                  for (int i = 0; i <= equippedOrbitals; i++) {
                     Projectile orbital = projectiles[projectileSlots[i]];
                     // Orbitals are parked out of view during the fly-off.
                     orbital.x = -5000;
                     orbital.y = -5000;
                  }
               }

               g.setClip(x, y, playerWidth, playerHeight);
               g.drawImage(player, x - (shakeAmount + 16 >> 5) * playerWidth, y, 20);
               int progress = 256 - (screenTimer << 1);
               drawBottomBar(g, progress);
               drawTopBar(g, progress);
               drawFooter(g, 256);
               drawBanner(g, 256);
               return;
            }

            drawBottomBar(g, 0);
            drawTopBar(g, 0);
            drawFooter(g, 256);
            drawBanner(g, 256);
            screenTimer = Integer.MIN_VALUE;
            return;
         // Quit: stopping the loop lets run exit the application.
         case 28:
            stopLoop();
            break;
         // Game over or story complete: on the first frame the equipped items are refunded into
         // score, so the recorded score includes them, and level state is reset. Then the table
         // opens and state 19 follows.
         case 29:
            if (screenTimer == 0) {
               if (equippedWeapon != -1) {
                  score += scoreValues[equippedWeapon];
               }

               if (equippedOrbitals != -1) {
                  score += scoreValues[equippedOrbitals + 16];
               }

               if (equippedSideGun != -1) {
                  score += scoreValues[equippedSideGun];
               }

               if (equippedDrone != -1) {
                  score += scoreValues[equippedDrone + 18];
               }
            }

            if (screenTimer <= 0) {
               resetLevelState();
            }

            drawPageBackground(g, frameDelta);
            drawScoreTable(g, screenTimer);
            if (frameDelta < 10) {
               frameDelta = 10;
            }

            if ((screenTimer += frameDelta) < 256) {
               drawFadeLeft(g, 256 - screenTimer);
               drawFadeRight(g, 256 - screenTimer);
               if (previousScreen == 5 && levelOutroMessage[prevLevelIndex] < 0) {
                  break;
               }

               drawPageHeader(g, screenTimer, 1);
               return;
            }

            screenTimer = 0;
            setScreen(19);
            return;
         // The same as state 29, reached through state 103; the title plate is skipped when coming
         // from state 5 or 103.
         case 30:
            if (screenTimer == 0) {
               if (equippedWeapon != -1) {
                  score += scoreValues[equippedWeapon];
               }

               if (equippedOrbitals != -1) {
                  score += scoreValues[equippedOrbitals + 16];
               }

               if (equippedSideGun != -1) {
                  score += scoreValues[equippedSideGun];
               }

               if (equippedDrone != -1) {
                  score += scoreValues[equippedDrone + 18];
               }
            }

            if (screenTimer <= 0) {
               resetLevelState();
            }

            drawPageBackground(g, frameDelta);
            drawScoreTable(g, screenTimer);
            if (frameDelta < 10) {
               frameDelta = 10;
            }

            if ((screenTimer += frameDelta) < 256) {
               drawFadeLeft(g, 256 - screenTimer);
               drawFadeRight(g, 256 - screenTimer);
               if (previousScreen != 5 && previousScreen != 103) {
                  drawPageHeader(g, screenTimer, 1);
                  return;
               }
               break;
            }

            screenTimer = 0;
            setScreen(19);
            return;
         // Boot: the first frame shows a splash. The second loads labels, player and bullet
         // images, fonts, HUD images and high scores, and derives the screen layout; stage names
         // the step that showError reports if loading fails. After 320 units state 0 follows.
         case 31:
            if (screenTimer == 0) {
               drawSplash(g, "/ge.png");
               screenTimer++;
            } else if (labels == null) {
               String stage = "debug 1";
               try {
                  labels = LineReader.readLines(getClass().getResourceAsStream("/intlm"), true);
                  stage = "debug 3";
                  arrowImage = Image.createImage("/nyil.png");
                  stage = "debug 3.1";
                  player = Image.createImage("/pl.png");
                  stage = "debug 3.2";
                  // The ship image holds three frames side by side.
                  playerWidth = player.getWidth() / 3;
                  stage = "debug 3.3";
                  playerHeight = player.getHeight();
                  stage = "debug 3.4";
                  playerWidthFixed = playerWidth << 8;
                  stage = "debug 3.5";
                  playerHeightFixed = playerHeight << 8;
                  stage = "debug 4";
                  for (int i = 0; i < bulletImages.length; i++) {
                     int image = i;
                     // Bullet images 11, 30, 32 and 33 are not loaded; the drone sprites 15 and 16
                     // share image 17.
                     if (i != 30 && i != 32 && i != 33 && i != 11) {
                        if (i == 15 || i == 16) {
                           image = 17;
                        }

                        stage = "debug 4.1";
                        bulletImages[i] = Image.createImage("/en/b" + (image / 10) + (image % 10) + ".png");
                        stage = "debug 4.2";
                        bulletWidths[i] = bulletImages[i].getWidth() / animFrames[image];
                        stage = "debug 4.3";
                        bulletHeights[i] = bulletImages[i].getHeight();
                        bulletWidthFixed[i] = bulletWidths[i] << 8;
                        bulletHeightFixed[i] = bulletHeights[i] << 8;
                     }
                  }

                  stage = "debug 5";
                  fontImage = Image.createImage("/font.png");
                  numberImage = Image.createImage("/num.png");
                  stage = "debug 6";
                  int offset = 0;
                  int index = 0;
                  // Glyph offsets are the running sum of glyphAdvance over charMap; the inner
                  // catch ends the sum if glyphAdvance is shorter than charMap.
                  while (true) {
                     if (index >= charMap.length) {
                        stage = "debug 7";
                        int digitOffset = 0;
                        for (int digit = 0; digit < 10; digit++) {
                           digitOffsets[digit] = digitOffset;
                           digitOffset += digitAdvance[digit];
                        }

                        stage = "debug 8";
                        fontHeight = fontImage.getHeight();
                        numberHeight = numberImage.getHeight();
                        stage = "debug 8.1";
                        leftBottomImage = Image.createImage("/bottom_1.png");
                        bottomTop = screenHeight - leftBottomImage.getHeight();
                        midBottomImage = Image.createImage("/bottom_2.png");
                        rightBottomImage = Image.createImage("/bottom_3.png");
                        stage = "debug 8.2";
                        topBarImage = Image.createImage("/top.png");
                        menuIcon = Image.createImage("/menuk.png");
                        livesIcon = Image.createImage("/top_live.png");
                        scoreIcon = Image.createImage("/top_score.png");
                        stage = "debug 8.3";
                        topBarHeight = topBarImage.getHeight();
                        scoreIconWidth = scoreIcon.getWidth();
                        scoreIconHeight = scoreIcon.getHeight();
                        livesIconWidth = livesIcon.getWidth();
                        menuIconHeight = menuIcon.getHeight();
                        menuIconWidth = menuIcon.getWidth();
                        stage = "debug 8.4";
                        bottomMidHeight = midBottomImage.getHeight();
                        leftBottomWidth = leftBottomImage.getWidth();
                        rightBottomWidth = rightBottomImage.getWidth();
                        // Height of the flash bars: the space between the top panels and the
                        // footer.
                        flashHeight = screenHeight - bottomMidHeight - Math.max(scoreIconHeight, livesIcon.getHeight());
                        stage = "debug 8.5";
                        HighScoreTable.getInstance().loadEntries();
                        // The play area runs from under the top bar to the top of the footer.
                        hudTop = topBarHeight;
                        hudBand = Math.max(topBarHeight, scoreIconHeight);
                        playBottom = screenHeight - bottomMidHeight;
                        viewHeight = playBottom - hudTop;
                        // Rows of 32 pixels needed to cover the view, with one more for a partial
                        // row: a viewHeight of 160 gives (160 + 128) >> 5 = 9.
                        rowCount = viewHeight + 128 >> 5;
                        if ((viewHeight & 0x1f) > 0) {
                           rowCount++;
                        }
                        break;
                     }

                     try {
                        glyphOffsets[index] = offset;
                        offset += glyphAdvance[index];
                        index++;
                     } catch (ArrayIndexOutOfBoundsException e) {
                        break;
                     }
                  }
               } catch (Exception e) {
                  showError("loadStatic: " + stage, e);
               }
            }

            if ((screenTimer += frameDelta) > 320) {
               clearScreen(g);
               screenTimer = 0;
               setScreen(0);
               return;
            }
            break;
         // Pause: label 41 over the frozen level; keyPressed resumes or abandons it.
         case 32:
            drawTitle(g, 41);
            previousScreen = screenState;
            return;
         // Level select opening, then state 34 with no swipe in progress.
         case 33:
            drawPlayfield(g);
            if ((screenTimer += frameDelta) < 256) {
               drawFadeLeft(g, 256 - screenTimer);
               drawFadeRight(g, screenTimer);
            } else {
               drawFadeRight(g, 256);
               setScreen(34);
               swipeDir = 0;
            }

            drawPageHeader(g, 256, 1);
            drawTextCentered(g, screenWidth >> 1, fontHeight / 2 - 1, labels[69]);
            return;
         // Level select. An active swipe moves swipeOffset by 2 * frameDelta; reaching -256 moves
         // to the next page and 256 to the previous one. A swipe that reverses while the offset is
         // within one step of zero on the other side stops at zero without changing page.
         case 34: {
            int step = frameDelta << 1;
            if (swipeDir < 0) {
               if (swipeOffset > 0 && swipeOffset <= step) {
                  swipeOffset = 0;
                  swipeDir = 0;
               } else if ((swipeOffset -= step) <= -256) {
                  swipeOffset = 0;
                  swipeDir = 0;
                  selectedPage++;
               }
            } else if (swipeDir > 0) {
               if (swipeOffset < 0 && swipeOffset >= -step) {
                  swipeOffset = 0;
                  swipeDir = 0;
               } else if ((swipeOffset += step) >= 256) {
                  swipeOffset = 0;
                  swipeDir = 0;
                  selectedPage--;
               }
            }

            drawPlayfield(g);
            return;
         }
         // Leaving level select for a level: the timer counts down from where state 33 left it
         // while the left door closes. Arcade then goes to state 8; story shows the intro text in
         // state 21 if the level has one, otherwise goes to state 8.
         case 35:
            drawPlayfield(g);
            if ((screenTimer -= frameDelta) > 0) {
               drawFadeLeft(g, 256 - screenTimer);
               if (!arcadeMode) {
                  drawBanner(g, 256);
                  drawPageHeader(g, screenTimer, 1);
                  return;
               }
               break;
            }

            drawFadeLeft(g, 256);
            if (arcadeMode) {
               screenTimer = Integer.MIN_VALUE;
               setMessageIndex(levelIntroMessage[levelIndex]);
               setScreen(8);
               return;
            }

            if (levelIntroMessage[levelIndex] >= 0) {
               setMessageIndex(levelIntroMessage[levelIndex]);
               screenTimer = 0;
               setScreen(21);
               return;
            }

            screenTimer = Integer.MIN_VALUE;
            drawTitle(g, 72);
            setScreen(8);
            return;
         // Confirmation of a new game while a saved game exists.
         case 36:
            drawTitle(g, 42);
            return;
         // Help text opening: the right door closes, then the text screen follows.
         case 37:
            if ((screenTimer += frameDelta) < 256) {
               drawFadeRight(g, screenTimer);
               return;
            }

            screenTimer = 0;
            setScreen(21);
            return;
         // Opens the high-score table through state 18.
         case 38:
            if ((screenTimer += frameDelta) < 256) {
               drawFadeRight(g, screenTimer);
               return;
            }

            screenTimer = 0;
            setScreen(18);
            return;
         // Leaving level select back to the menu.
         case 101:
            drawPlayfield(g);
            if ((screenTimer += frameDelta) < 256) {
               drawFadeLeft(g, screenTimer);
               return;
            }

            drawFadeLeft(g, 256);
            screenTimer = 0;
            previousScreen = screenState;
            setScreen(7);
            return;
         // Restart prompt during play.
         case 102:
            drawTitle(g, 57);
            previousScreen = screenState;
            return;
         // The doors and title close, then state 30 follows.
         case 103:
            if ((screenTimer += frameDelta) < 258) {
               drawFadeLeft(g, screenTimer);
               drawFadeRight(g, screenTimer);
               drawPageHeader(g, screenTimer, 1);
               return;
            }

            screenTimer = 0;
            setScreen(30);
            return;
         // New game reset: story mode, no saved game, fresh progress and all unlocks cleared and
         // written, then the main menu.
         case 104:
            setArcadeMode(false);
            continuedGame = false;
            deleteSave();
            resetProgress();
            setUnlockedLevel(0);
            saveBuffer = new byte[]{0, 0, 0};
            saveLevels("Akatis_story_levels");
            storyPlayed = false;
            previousScreen = screenState;
            setScreen(2);
            return;
         // Shows label 72 for one frame, then nextScreen.
         case 105:
            drawTitle(g, 72);
            setScreen(nextScreen);
            return;
         // Restart from the prompt: the menu slides away over 256 units, then the level, already
         // loaded, starts in state 3.
         case 106:
            if ((screenTimer += frameDelta) < 256) {
               drawMenu(g);
               drawFadeRight(g, screenTimer);
               drawBanner(g, 256);
               drawPageHeader(g, screenTimer, 0);
               return;
            }

            screenTimer = 0;
            setScreen(3);
            return;
         default:
            break;
      }
   }

   /**
    * Draws a centred label on a black band across the middle of the screen, plus both buttons.
    */
   private void drawTitle(Graphics g, int label) {
      g.setColor(0);
      g.fillRect(0, (screenHeight >> 1) - fontHeight, screenWidth, fontHeight << 1);
      drawTextCentered(g, screenWidth >> 1, (screenHeight >> 1) - fontHeight / 2, labels[label]);
      drawButtons(g, 256, backButtonImage, nextButtonImage);
   }

   /**
    * Tests two rectangles given as left, top, right, bottom, with right and bottom exclusive, so
    * [0, 10) and [10, 20) do not touch. On overlap the overlap rectangle is left in clipLeft,
    * clipTop, clipX2 and clipY2.
    */
   private static boolean intersects(int left1, int top1, int right1, int bottom1, int left2, int top2, int right2, int bottom2) {
      clipLeft = left1 < left2 ? left2 : left1;
      clipX2 = right1 > right2 ? right2 : right1;
      if (clipLeft < clipX2) {
         clipTop = top1 < top2 ? top2 : top1;
         clipY2 = bottom1 > bottom2 ? bottom2 : bottom1;
         if (clipTop < clipY2) {
            return true;
         }
      }

      return false;
   }

   /**
    * Draws the level-select page shifted by swipeOffset scaled to the panel width, plus the
    * neighbouring page sliding in: the previous page while the offset is positive, the next one
    * while it is negative.
    */
   private void drawPlayfield(Graphics g) {
      int offset = swipeOffset * doorWidth >> 8;
      g.setClip(0, chapterTop, doorWidth, bottomTop);
      drawSlideTile(g, 0, offset, chapterTop, bottomTop);
      if (offset > 0) {
         drawSlideTile(g, -1, offset, chapterTop, bottomTop);
         // The current page is drawn again after its neighbour so it stays on top.
         drawSlideTile(g, 0, offset, chapterTop, bottomTop);
         return;
      }

      if (offset < 0) {
         drawSlideTile(g, 1, offset, chapterTop, bottomTop);
      }
   }

   /**
    * Draws one chapter page, shift pages away from the selected one: its picture, the chapter
    * digit and the locked or unlocked level mark, with images chosen by pageIndex.
    */
   private void drawSlideTile(Graphics g, int shift, int offset, int top, int bottom) {
      int state = pageIndex(selectedPage + shift);
      g.drawImage(chapterImages[state], offset + doorWidth * shift, top + 16, 20);
      int visible = doorWidth - offset - 74 - doorWidth * shift;
      int page = selectedPage + shift;
      int shiftX = doorWidth * shift - 3;
      int left = offset + 3;
      // chapter number digit
      if (visible > 0) {
         // The digit strip has 15-pixel cells, so page 2 is shown by moving the strip 30 pixels
         // left; visible limits the clip while the page slides off.
         if (visible > 15) {
            visible = 15;
         }

         g.setClip(left + 74 + shiftX, 30, visible, 11);
         g.drawImage(chapterFontImages[state], left + 74 - page * 15 + shiftX, 30, 20);
         g.setClip(0, top, doorWidth, bottom - top);
      }

      g.setColor(0);
      g.fillRect(0, topBarHeight + chapterImages[0].getHeight(), doorWidth, leftDoorImage.getHeight() - chapterImages[0].getHeight());
      g.drawImage(levelImages[state], 32, topBarHeight + (leftDoorImage.getHeight() >> 1) - (levelImages[state].getHeight() >> 1), 20);
      // A full redraw also restores the surrounding chrome.
      if (fullRedraw == 1) {
         fullRedraw = 0;
         g.setClip(0, 0, screenWidth, screenHeight);
         if (screenTimer >= 256) {
            drawFadeRight(g, 256);
         }

         drawFooter(g, 256);
         drawButtons(g, 256, backButtonImage, nextButtonImage);
         drawBanner(g, 256);
         drawPageHeader(g, 256, 1);
         drawTextCentered(g, screenWidth >> 1, fontHeight / 2 - 1, labels[69]);
      }
   }

   /**
    * 0 when the page can be played, 1 when it is locked. A continued game allows only the unlocked
    * level itself; otherwise every level up to it is allowed.
    */
   private int pageIndex(int page) {
      if (continuedGame) {
         if (page == unlockedLevel()) {
            return 0;
         }

         return 1;
      }

      if (page <= unlockedLevel()) {
         return 0;
      }

      return 1;
   }

   /**
    * Draws one frame of play and moves it on: layers, projectiles with homing, player weapons and
    * drone, enemies and level events with their activation, firing, collisions and deaths, hostile
    * hits on the ship, the ship itself and the damage flash. Projectiles move before collisions
    * are tested, and the ship's hits are tested after the enemy pass, so enemy shots fired this
    * frame can already hit.
    */
   private void drawGame(Graphics g) {
      int delta = this.frameDelta;
      // Level position passed to every layer.
      int position = this.scrollAcc + this.levelTime;
      for (int i = 0; i < layers.length; i++) {
         layers[i].draw(g, position);
      }

      g.setClip(0, 0, screenWidth, screenHeight);
      g.drawImage(arrowImage, 2, bottomTop - 5, 20);
      if (fullRedraw == 1) {
         drawBanner(g, 256);
         drawBottomBar(g, 256);
         drawTopBar(g, 256);
         drawFooter(g, 256);
         drawButtons(g, 256, null, hpBarImage);
         drawNumber(g, scoreIconWidth - scoreX, scoreY, score);
         drawNumberLeft(g, screenWidth - livesX, livesY, livesLeft);
         fullRedraw = 0;
      }

      int last = 0;
      for (int i = 0; i < projectileCount; i++) {
         Projectile shot;
         if ((shot = projectiles[i]) != null) {
            if (shot.type == 13) {
               // homing shot: steer towards the nearest active enemy
               int best = Integer.MAX_VALUE;
               int bestDx = 0;
               int bestDy = 0;
               int index = enemyCursor;
               while (true) {
                  // The scan starts at enemyCursor, passes over empty and dying entries, and ends
                  // at the first entry that is not yet active.
                  if (index < enemies.length) {
                     Walker enemy;
                     if (enemies[index] == null || (enemy = enemies[index]).dyingTimer >= 0) {
                        index++;
                        continue;
                     }

                     if (enemy.pathIndex >= 0) {
                        int dx = enemy.x + (enemyWidthFixed[enemy.type] >> 1) - shot.x;
                        int dy = enemy.y + (enemyHeightFixed[enemy.type] >> 1) - shot.y;
                        int distance;
                        if ((distance = dx * dx + dy * dy) < best) {
                           best = distance;
                           bestDx = dx;
                           bestDy = dy;
                        }

                        index++;
                        continue;
                     }
                  }

                  if (best < Integer.MAX_VALUE) {
                     int length = Util.sqrt(best);
                     shot.angle = -1;
                     shot.targetDx = bestDx;
                     shot.targetDy = bestDy;
                     shot.targetDist = length;
                     int travel;
                     // travel is this frame's distance. A target closer than that is reached
                     // exactly; otherwise the shot moves the fraction travel / length of the way,
                     // in 8-bit fixed point.
                     if ((travel = delta * shot.speed) >= length) {
                        shot.x += bestDx;
                        shot.y += bestDy;
                        break;
                     }

                     int ratio = (travel << 8) / length;
                     shot.x += ratio * bestDx >> 8;
                     shot.y += ratio * bestDy >> 8;
                     break;
                  }

                  // With no target the shot moves normally.
                  shot.update(delta);
                  break;
               }
            } else {
               shot.update(delta);
            }

            last = i;
         }
      }

      projectileCount = last + 1;
      // Level rows scrolled so far plus viewHeight: the level row at the top edge of the view,
      // which an entry's level is compared against.
      scrollTile = ((this.scrollAcc + this.levelTime) * tileScale >> 16) + viewHeight;
      int left = cameraOffsetX;
      int right = left + playerWidthFixed;
      int top = cameraOffsetY;
      int bottom = cameraOffsetY + playerHeightFixed;
      int centerX = left + (playerWidthFixed >> 1);
      int centerY = cameraOffsetY + (playerHeightFixed >> 1);
      // Cycles 0, 1, 2 every 170 units of scroll; type 19 rows whose phase matches are inactive:
      // their strip is not drawn, and they neither fire nor collide.
      int rowPhase = this.scrollAcc / 170 % 3;
      // A type 22 boss halts the scroll once it reaches the view, and run then stops advancing
      // scrollAcc.
      if (bossEnemy != null && bossEnemy.type == 22 && scrolling && bossEnemy.level <= scrollTile) {
         scrolling = false;
      }

      if (deathTimer < 0 && playerVisible) {
         if (equippedWeapon >= 0 && equippedWeapon < 12) {
            weaponCooldown += delta;
            // A long frame can fire several shots, one for each interval passed.
            while (weaponCooldown > shotCooldowns[equippedWeapon]) {
               weaponCooldown -= shotCooldowns[equippedWeapon];
               spawnPattern(false, centerX, cameraOffsetY, equippedWeapon);
            }
         }

         if (equippedSideGun >= 12 && equippedSideGun < 16) {
            sideGunCooldown += delta;
            while (sideGunCooldown > shotCooldowns[equippedSideGun]) {
               sideGunCooldown -= shotCooldowns[equippedSideGun];
               spawnPattern(false, centerX, cameraOffsetY - 1024, equippedSideGun);
            }
         }

         if (equippedOrbitals >= 0) {
            // 90 degrees per 256 units, as in the shop preview.
            int turn = delta * 90 + 128 >> 8;
            for (int i = 0; i <= equippedOrbitals; i++) {
               Projectile orbital = projectiles[projectileSlots[i]];
               orbital.angle += turn;
               while (orbital.angle >= 360) {
                  orbital.angle -= 360;
               }

               orbital.x = centerX + (Util.cos(orbital.angle) * playerWidthFixed >> 16) - (bulletWidthFixed[14] >> 1);
               orbital.y = centerY + (Util.sin(orbital.angle) * playerHeightFixed >> 16) - (bulletHeightFixed[14] >> 1);
            }
         }

         if (equippedDrone >= 0) {
            // the drone follows the ship on the side chosen by droneOnLeft
            int sprite = 15 + equippedDrone;
            int pattern = equippedDrone * 3;
            // The drone moves at most 64 fixed units per frame unit towards its place beside the
            // ship. From 1000 units away with maxStep 256 the ratio is 65536 / 1000 = 65, so it
            // covers about a quarter of the distance.
            int maxStep = delta * 64;
            int targetX;
            if (droneOnLeft) {
               targetX = cameraOffsetX - bulletWidthFixed[sprite];
            } else {
               targetX = cameraOffsetX + playerWidthFixed;
            }

            int dx = targetX - droneXFixed;
            int dy = cameraOffsetY + playerHeightFixed - bulletHeightFixed[sprite] - laneOffset[equippedDrone] - droneYFixed;
            int distance;
            if ((distance = Util.sqrt(dx * dx + dy * dy)) <= maxStep) {
               droneXFixed += dx;
               droneYFixed += dy;
            } else {
               int ratio = (maxStep << 8) / distance;
               droneXFixed += dx * ratio + 128 >> 8;
               droneYFixed += dy * ratio + 128 >> 8;
            }

            droneCooldown += delta;
            while (droneCooldown > shotCooldowns[pattern]) {
               droneCooldown -= shotCooldowns[pattern];
               spawnPattern(false, droneXFixed + (bulletWidthFixed[sprite] >> 1), droneYFixed, pattern);
            }
         }
      }

      for (int index = enemyCursor; index < enemies.length; index++) {
         if (enemies[index] == null) {
            // Empty entries at the front move the cursor on.
            if (index == enemyCursor) {
               enemyCursor++;
            }
         } else {
            Walker enemy;
            if ((enemy = enemies[index]).type >= 64) {
               // level events
               if (enemy.level <= scrollTile) {
                  // 64 starts a flash timer from its second data byte. 65 is a checkpoint, taken
                  // only when more than 768 units have scrolled: levelTime takes scrollAcc's
                  // value, scrollAcc restarts and progress is saved. 67 ends the level. The entry
                  // is then cleared so it fires only once.
                  switch (enemy.type) {
                     case 64:
                        flashTimer = enemy.data[1] << 8;
                        break;
                     case 65:
                        if (this.scrollAcc > 768) {
                           flashTimer = 768;
                           this.levelTime = this.scrollAcc;
                           this.scrollAcc = 0;
                           saveProgress();
                        }
                        break;
                     case 67:
                        setScreen(27);
                        break;
                     default:
                        break;
                  }

                  enemies[index] = null;
               }
            } else {
               if (enemy.pathIndex >= 0) {
                  if (enemy.dyingTimer < 0) {
                     enemy.update(delta, screenWidthScaled, viewHeight);
                  } else {
                     if (enemy.path == null) {
                        enemy.update(delta, screenWidthScaled, viewHeight);
                        if (enemy.type < 16) {
                           enemy.y += enemyHeightFixed[enemy.type] - spriteFixed >> 1;
                        }
                     }

                     enemy.dyingTimer += delta;
                     // Small types explode for 192 units and are then removed. Types 16..19 leave
                     // a wreck, with pauseRemaining 0 for the first phase and 1 after 192 units.
                     // Bosses are removed after 1280 units and end the level.
                     if (enemy.type < 16) {
                        if (enemy.dyingTimer >= 192) {
                           enemies[index] = null;
                           continue;
                        }
                     } else if (enemy.type < 20) {
                        if (enemy.pauseRemaining == 0) {
                           if (enemy.dyingTimer < 192) {
                              enemy.y += enemyHeightFixed[enemy.type] - spriteFixed >> 1;
                           } else {
                              enemy.x -= enemyWidthFixed[enemy.type] - spriteFixed >> 1;
                              enemy.pauseRemaining = 1;
                           }
                        }
                     } else if (enemy.dyingTimer >= 1280) {
                        enemies[index] = null;
                        setScreen(27);
                        continue;
                     }
                  }
               } else {
                  // Not yet in view; entries are in level order, so the scan stops here.
                  if (enemy.level > scrollTile + enemyHeights[enemy.type]) {
                     break;
                  }

                  // activate the enemy as it scrolls into view
                  if (enemy.path == null) {
                     if (enemy.type == 17) {
                        // Entries without a path take x from a layer's mapX (the last layer for
                        // type 17, the one before it otherwise) and y from how far the view has
                        // passed their level.
                        enemy.x = layers[layers.length - 1].mapX(enemy.dx) << 8;
                        enemy.y = scrollTile - enemy.level << 8;
                     } else {
                        enemy.x = layers[layers.length - 2].mapX(enemy.dx) << 8;
                        enemy.y = scrollTile - enemy.level << 8;
                     }

                     enemy.pathIndex = 0;
                  } else {
                     if (enemy.type == 10) {
                        // Type 10 starts far outside the view with ghostPhase 0; it is drawn at
                        // the position given by fxGhost and fyGhost.
                        enemy.baseY = -32768;
                        enemy.baseX = -32768;
                        enemy.y = -32768;
                        enemy.x = -32768;
                        enemy.ghostPhase = 0;
                        enemy.fxGhost = (enemy.dx << 8) / 192;
                        enemy.fyGhost = enemy.dy + enemy.path.ys[0];
                        System.out.println("Activating; fxGhost: " + enemy.fxGhost + ", fyGhost: " + enemy.fyGhost + ", dx: "
                              + enemy.dx + ", dy: " + enemy.dy + " bgPos: " + enemy.level + ", p.x[0]: " + enemy.path.xs[0]
                              + ", p.y[0]:" + enemy.path.ys[0] + ", p.dx[0]: " + enemy.path.dxs[0] + ", p.dy[0]: "
                              + enemy.path.dys[0]);
                     } else {
                        enemy.x = enemy.baseX = (enemy.dx << 8) / 192;
                        enemy.y = enemy.baseY = (enemy.dy - enemyHeights[enemy.type] << 16) / viewHeight >> 8;
                     }

                     enemy.pathIndex = 0;
                     enemy.pauseRemaining = enemy.path.pauses[0];
                     if (enemy.type == 9) {
                        // Type 9's three children start at the parent's position and are held back
                        // by pauses of 32, 64 and 96 units, so they trail along the same path.
                        for (int i = 0; i < 3; i++) {
                           enemy.children[i].baseX = enemy.baseX;
                           enemy.children[i].baseY = enemy.baseY;
                           enemy.children[i].x = enemy.x;
                           enemy.children[i].y = enemy.y;
                           enemy.children[i].pathIndex = enemy.pathIndex;
                           enemy.children[i].pauseRemaining = 32 * (i + 1);
                        }
                     }

                     // Catch-up: the level row is turned back into scroll time with << 16 /
                     // tileScale, the inverse of scrollTile's conversion, so an entry activated
                     // late is advanced by the time it has been due and starts where it would have
                     // been.
                     enemy.update(this.scrollAcc - (int) (((long) (enemy.level - enemyHeights[enemy.type] - viewHeight
                           - (this.levelTime * tileScale >> 16)) << 16) / tileScale), screenWidthScaled, viewHeight);
                  }

                  // Types 20 and above are bosses; a new one resets the boss bar and the blasts.
                  if (enemy.type >= 20) {
                     bossEnemy = enemy;
                     lastBossHealthDrawn = -1;
                     blastOffsetsY = null;
                     blastOffsetsX = null;
                     blastTimers = null;
                     flipIndex = 0;
                  }
               }

               int enemyX = enemy.x;
               int enemyY = enemy.y;
               int enemyRight;
               int enemyBottom;
               collision: {
                  exploded: {
                     // Only live entries outside their ghost phase fire and collide. A type 19 row
                     // also sits out the phase equal to rowPhase, and its hit box is 8 pixels
                     // shorter.
                     if (enemy.dyingTimer < 0 && enemy.ghostPhase < 0 && (enemy.type != 19 || rowPhase != enemy.pauseRemaining)) {
                        enemyRight = enemyX + enemyWidthFixed[enemy.type];
                        enemyBottom = enemyY + enemyHeightFixed[enemy.type];
                        if (enemy.type == 19) {
                           enemyBottom -= 2048;
                        }

                        // Entries whose cycleLength is not negative fire their template's pattern
                        // from their centre once per fireInterval.
                        if (enemy.cycleLength >= 0) {
                           enemy.cycleLength += delta;
                           while (enemy.cycleLength > enemy.fireInterval) {
                              enemy.cycleLength -= enemy.fireInterval;
                              spawnPattern(true, enemyX + (enemyWidthFixed[enemy.type] >> 1), enemyY + (enemyHeightFixed[enemy.type] >> 1),
                                    enemy.template.firePattern);
                           }
                        }

                        // collision with the player ship
                        if (invulnerableTimer < 0 && deathTimer < 0 && intersects(enemyX, enemyY, enemyRight, enemyBottom, left, top, right, bottom)) {
                           // A ramming hit takes the same amount
                           // from both, at most the ship's remaining health.
                           int damage = Math.min(health, enemy.health);
                           // Ship at 100 and enemy at 30: both lose 30, the enemy dies and the
                           // ship keeps 70.
                           health -= damage;
                           enemy.health -= damage;
                           flashTime = 64;
                           flashType = 1;
                           int halfW = enemyWidthFixed[enemy.type] >> 1;
                           int halfH = enemyHeightFixed[enemy.type] >> 1;
                           // Below type 20 the entry is shifted so the explosion sprite is centred
                           // where the enemy was.
                           if (enemy.health <= 0) {
                              enemy.dyingTimer = 0;
                              if (enemy.type < 20) {
                                 int shiftX = halfW - (spriteFixed >> 1);
                                 int shiftY = halfH - (spriteFixed >> 1);
                                 enemy.x += shiftX;
                                 enemy.y += shiftY;
                                 enemyX += shiftX;
                                 enemyY += shiftY;
                                 enemyRight = enemyX + spriteFixed;
                                 enemyBottom = enemyY + spriteFixed;
                              }
                           }

                           if (health <= 0) {
                              livesLeft--;
                              deathTimer = 0;
                              // Shifts by half the size difference, (a - b) << 7, so the explosion
                              // is centred on the ship.
                              cameraOffsetX += playerWidth - spriteSize << 7;
                              cameraOffsetY += playerHeight - spriteSize << 7;
                              break collision;
                           }

                           // Every ram the ship survives scores the enemy's points.
                           score += enemy.template.points;
                           comboCount += enemy.template.points;
                           // The repair pickup, type 34, is created hostile so that the ship's hit
                           // loop collects it; collecting it restores full health.
                           if (comboCount >= comboThreshold) {
                              comboCount = 20;
                              int slot;
                              for (slot = 0; projectiles[slot] != null; slot++) {
                              }

                              projectiles[slot] = new Projectile(true, enemy.x + (halfW - 1024), enemy.y + (halfH - 1024), 270, tileScale >> 8, 34, 0);
                           }
                           break collision;
                        }

                        // collision with the player's shots
                        if (enemy.type != 19) {
                           for (int i = 0; i < projectileCount; i++) {
                              Projectile shot;
                              if ((shot = projectiles[i]) != null && !shot.hostile) {
                                 int shotX = shot.x;
                                 int shotRight = shotX + bulletWidthFixed[shot.type];
                                 int shotY = shot.y;
                                 int shotBottom = shotY + bulletHeightFixed[shot.type];
                                 if (intersects(enemyX, enemyY, enemyRight, enemyBottom, shotX, shotY, shotRight, shotBottom)) {
                                    // Shots of types 9, 10 and 11 pass through: if the enemy ends
                                    // below zero, the shot carries on with the surplus as its
                                    // damage, otherwise it is used up. A shot of 30 on 10 health
                                    // carries on with 20. Orbitals (type 14) are never removed;
                                    // other shots are.
                                    enemy.health -= shot.damage;
                                    if (shot.type != 9 && shot.type != 10 && shot.type != 11) {
                                       if (shot.type != 14) {
                                          projectiles[i] = null;
                                       }
                                    } else if (enemy.health < 0) {
                                       shot.damage = -enemy.health;
                                    } else {
                                       projectiles[i] = null;
                                    }

                                    if (enemy.health <= 0) {
                                       enemy.dyingTimer = 0;
                                       score += enemy.template.points;
                                       comboCount += enemy.template.points;
                                       int halfW = enemyWidthFixed[enemy.type] >> 1;
                                       int halfH = enemyHeightFixed[enemy.type] >> 1;
                                       // Kills by shots drop the repair pickup only for path
                                       // enemies.
                                       if (enemy.path != null && comboCount >= comboThreshold) {
                                          comboCount = 20;
                                          int slot;
                                          for (slot = 0; projectiles[slot] != null; slot++) {
                                          }

                                          projectiles[slot] = new Projectile(true, enemy.x + (halfW - 1024),
                                                enemy.y + (halfH - 1024), 270, tileScale >> 8, 34, 0);
                                       }

                                       if (enemy.type < 20) {
                                          int shiftX = halfW - (spriteFixed >> 1);
                                          int shiftY = halfH - (spriteFixed >> 1);
                                          enemy.x += shiftX;
                                          enemy.y += shiftY;
                                          enemyX += shiftX;
                                          enemyY += shiftY;
                                          // Jumps past the labelled block to the lines that make
                                          // the hit box the explosion sprite's size; bosses keep
                                          // their own size and just leave the shot loop.
                                          break exploded;
                                       }
                                       break;
                                    }

                                    if (enemy.type < 16) {
                                       // Small types show their hit frame for 32 units.
                                       enemy.hitFlash = 32;
                                    }
                                 }
                              }
                           }
                        }
                        break collision;
                     }
                  }

                  // Dying entries use the explosion sprite's bounds.
                  enemyRight = enemyX + spriteFixed;
                  enemyBottom = enemyY + spriteFixed;
               }

               // Ghost entries are drawn from the type 10 strip at their fxGhost, fyGhost
               // position, with the frame chosen by ghostPhase >> 5.
               if (enemy.ghostPhase >= 0 && enemy.dyingTimer < 0) {
                  int ghostX = enemy.fxGhost * screenWidthScaled - cameraXFixed + 128 >> 8;
                  int ghostY = (enemy.fyGhost * viewHeight + 128 >> 8) + hudTop;
                  if (ghostX < viewWidth && ghostY < playBottom && ghostX + enemyWidths[10] > 0 && ghostY + enemyHeights[10] > hudTop) {
                     g.setClip(ghostX, Math.max(ghostY, hudTop), enemyWidths[10], Math.min(enemyHeights[10], playBottom - ghostY));
                     g.drawImage(enemyImages[10], ghostX - (4 - (enemy.ghostPhase >> 5)) * enemyWidths[10], ghostY, 20);
                  }
               }

               if (enemy.type == 9 && enemy.dyingTimer < 0) {
                  for (int i = 2; i >= 0; i--) {
                     int childX = enemy.children[i].x - cameraXFixed + 128 >> 8;
                     int childY = (enemy.children[i].y + 128 >> 8) + hudTop;
                     if (childX < viewWidth && childY < playBottom && childX + enemyWidths[9] > 0 && childY + enemyHeights[9] > hudTop) {
                        g.setClip(childX, Math.max(childY, hudTop), enemyWidths[9], Math.min(enemyHeights[9], playBottom - childY));
                        g.drawImage(enemyImages[9], childX - (i + 2) * enemyWidths[9], childY, 20);
                     }
                  }
               }

               // Entry positions are rounded to pixels and shifted by the sideways scroll; y is
               // offset by hudTop.
               int screenX = (enemyX + 128 >> 8) - cameraXPixels;
               int screenY = (enemyY + 128 >> 8) + hudTop;
               int screenRight = (enemyRight + 128 >> 8) - cameraXPixels;
               int screenBottom = (enemyBottom + 128 >> 8) + hudTop;
               // A type 19 row is removed once its top bar passes the play area. While active, its
               // strip is tiled every 104 pixels from a random start that changes every 16 units,
               // counted in data[0]; the end pieces are drawn at both sides in every phase.
               if (enemy.type == 19) {
                  int barY;
                  if ((barY = screenY - 8) >= playBottom) {
                     enemies[index] = null;
                  } else {
                     g.setClip(0, hudTop, screenWidth, viewHeight);
                     if (rowPhase != enemy.pauseRemaining) {
                        byte[] data = enemy.data;
                        data[0] += delta;
                        if (data[0] >= 16) {
                           data[0] = 0;
                           data[1] = (byte) (Math.abs(random.nextInt()) % 104);
                        }

                        for (int x = -data[1]; x <= screenWidth; x += 104) {
                           g.drawImage(enemyImages[19], x, screenY, 20);
                        }
                     }

                     g.drawImage(enemyImages[18], 16 - (cameraXFixed + 128 >> 8), barY, 20);
                     g.drawImage(enemyImages[18], screenWidthScaled - 48 - (cameraXFixed + 128 >> 8), barY, 20);
                  }
               } else if (screenRight > 0 && screenX < viewWidth && screenBottom > hudTop && screenY < playBottom) {
                  // Dying small types show their explosion for 192 units at 32 units per frame,
                  // six frames; types 16 and 17 also keep their wreck frame behind it.
                  if (enemy.dyingTimer >= 0 && enemy.type < 18) {
                     if (enemy.type >= 16) {
                        int wreckX;
                        int wreckY;
                        if (enemy.dyingTimer < 192) {
                           int shiftX = enemyWidthFixed[enemy.type] - spriteFixed >> 1;
                           int shiftY = enemyHeightFixed[enemy.type] - spriteFixed >> 1;
                           wreckX = enemyX - cameraXFixed - shiftX >> 8;
                           wreckY = (enemyY - shiftY + 128 >> 8) + hudTop;
                        } else {
                           wreckX = screenX;
                           wreckY = screenY;
                        }

                        g.setClip(wreckX, Math.max(hudTop, wreckY), enemyWidths[enemy.type], Math.min(enemyHeights[enemy.type], playBottom - wreckY));
                        g.drawImage(enemyImages[enemy.type], wreckX - enemyWidths[enemy.type], wreckY, 20);
                     }

                     g.setClip(screenX, Math.max(hudTop, screenY), spriteSize, Math.min(spriteSize, playBottom - screenY));
                     g.drawImage(explosionImages[explosionIndex[enemy.type]], screenX - (enemy.dyingTimer >> 5) * spriteSize, screenY, 20);
                  } else {
                     g.setClip(screenX, Math.max(hudTop, screenY), enemyWidths[enemy.type], Math.min(enemyHeights[enemy.type], playBottom - screenY));
                     // hitFlash shows the second frame; bosses are drawn whole until 1024 units
                     // into their death.
                     if (enemy.hitFlash > 0) {
                        g.drawImage(enemyImages[enemy.type], screenX - enemyWidths[enemy.type], screenY, 20);
                        enemy.hitFlash -= delta;
                     } else if (enemy.ghostPhase >= 0) {
                        g.drawImage(enemyImages[enemy.type], screenX - (2 + (enemy.ghostPhase >> 5)) * enemyWidths[10], screenY, 20);
                     } else if (enemy.type < 20) {
                        g.drawImage(enemyImages[enemy.type], screenX, screenY, 20);
                     } else {
                        if (enemy.dyingTimer < 1024) {
                           g.drawImage(enemyImages[enemy.type], screenX, screenY, 20);
                        }

                        // boss explosions
                        if (enemy.dyingTimer >= 0) {
                           if (blastTimers == null) {
                              // Blast timers start at Integer.MAX_VALUE, so every slot is due, but
                              // at most one slot restarts per frame, which staggers the
                              // explosions. Each restarts at a random point on the boss, and the
                              // image alternates between 0 and 2 by slot.
                              int count = 5;
                              if (enemy.type == 22) {
                                 count = 8;
                              }

                              blastTimers = new int[count];
                              blastOffsetsX = new int[count];
                              blastOffsetsY = new int[count];
                              for (int i = 0; i < count; i++) {
                                 blastTimers[i] = Integer.MAX_VALUE;
                              }
                           }

                           boolean spawned = false;
                           for (int i = 0; i < blastTimers.length; i++) {
                              if (blastTimers[i] >= 192) {
                                 if (spawned) {
                                    continue;
                                 }

                                 spawned = true;
                                 blastTimers[i] = 0;
                                 int roll = Math.abs(random.nextInt());
                                 blastOffsetsX[i] = roll % enemyWidths[enemy.type] - (spriteSize >> 1);
                                 blastOffsetsY[i] = roll % enemyHeights[enemy.type] - (spriteSize >> 1);
                              }

                              int blastX = screenX + blastOffsetsX[i];
                              int blastY = screenY + blastOffsetsY[i];
                              g.setClip(blastX, Math.max(hudTop, blastY), spriteSize, Math.min(spriteSize, playBottom - blastY));
                              g.drawImage(explosionImages[(i & 1) << 1], blastX - (blastTimers[i] >> 5) * spriteSize, blastY, 20);
                              blastTimers[i] += delta;
                           }
                        }
                     }
                  }
               } else if (enemy.path != null) {
                  // Off-view path entries are removed once they reach their path's last point, and
                  // entries without a path once they pass the bottom.
                  if (enemy.pathIndex == enemy.path.lastIndex) {
                     enemies[index] = null;
                  }
               } else if (screenY >= playBottom) {
                  enemies[index] = null;
               }
            }
         }
      }

      if (deathTimer < 0) {
         // hostile shots and pickups hitting the player
         for (int i = 0; i < projectileCount; i++) {
            Projectile shot;
            if ((shot = projectiles[i]) != null && shot.hostile) {
               int shotX = shot.x;
               int shotRight = shotX + bulletWidthFixed[shot.type];
               int shotY = shot.y;
               int shotBottom = shotY + bulletHeightFixed[shot.type];
               if (intersects(left, top, right, bottom, shotX, shotY, shotRight, shotBottom)) {
                  boolean consumed = true;
                  // Shot types 29..33 stun: movement freezes for shot.damage units via stunTimer,
                  // and health is set 5 below lastHealth.
                  if (shot.type >= 29 && shot.type <= 33) {
                     health = lastHealth - 5;
                     // The longest stun wins.
                     if (stunTimer < shot.damage) {
                        stunTimer = shot.damage;
                     }

                     flashTime = 64;
                     flashType = 2;
                  } else if (shot.type == 34) {
                     health = healthMax;
                     flashTime = 64;
                     flashType = 3;
                  } else if (invulnerableTimer < 0) {
                     health -= shot.damage;
                     flashTime = 64;
                     flashType = 1;
                     if (health <= 0) {
                        livesLeft--;
                        deathTimer = 0;
                        cameraOffsetX += playerWidth - spriteSize << 7;
                        cameraOffsetY += playerHeight - spriteSize << 7;
                        // A death ends the hit loop for this frame.
                        break;
                     }
                  } else {
                     consumed = false;
                  }

                  if (consumed) {
                     projectiles[i] = null;
                  }
               }
            }
         }
      } else {
         // The save is deleted at the start of the final explosion, so a game that is over cannot
         // be continued.
         if (deathTimer == 0 && livesLeft < 0) {
            deleteSave();
         }

         if (deathTimer >= 192 && screenState == 4) {
            if (livesLeft >= 0) {
               // Respawn: deathTimer is set to -1 - delta, so the increment below leaves it at -1,
               // the alive value; the ship returns to the bottom centre with 512 units of
               // invulnerability.
               invulnerableTimer = 512;
               deathTimer = -1 - delta;
               health = healthMax;
               cameraOffsetX = maxCameraX >> 1;
               cameraOffsetY = maxCameraY;
            } else {
               // Out of lives: story goes on to high-score entry and arcade to the menu, both
               // after state 13.
               if (!arcadeMode) {
                  nextScreen = 29;
                  pendingNewScore = true;
               } else {
                  nextScreen = 7;
               }

               setScreen(13);
            }
         }

         deathTimer += delta;
      }

      for (int i = 0; i < projectileCount; i++) {
         Projectile shot;
         if ((shot = projectiles[i]) != null) {
            int x = shot.x - cameraXFixed + 128 >> 8;
            int y = (shot.y + 128 >> 8) + hudTop;
            int type = shot.type;
            // Shots outside the play area are removed, except orbitals.
            if (shot.x > -4096 && shot.x < screenWidthFixed && y + bulletHeights[type] > hudTop && y < playBottom) {
               g.setClip(x, Math.max(y, hudTop), bulletWidths[type], Math.min(bulletHeights[type], playBottom - y));
               g.drawImage(bulletImages[type], x - shot.frame * bulletWidths[type], y, 20);
            } else if (shot.type != 14) {
               projectiles[i] = null;
            }
         }
      }

      if (playerVisible) {
         if (equippedDrone >= 0) {
            int droneX = droneXFixed - cameraXFixed + 128 >> 8;
            int droneY = (droneYFixed >> 8) + hudTop;
            g.setClip(0, hudTop, screenWidth, viewHeight);
            g.drawImage(bulletImages[15 + equippedDrone], droneX, droneY, 20);
         }

         int shipX = cameraOffsetX - cameraXFixed + 128 >> 8;
         int shipY = (cameraOffsetY + 128 >> 8) + hudTop;
         if (deathTimer >= 0) {
            if (deathTimer < 192) {
               g.setClip(shipX, Math.max(hudTop, shipY), spriteSize, Math.min(spriteSize, playBottom - shipY));
               g.drawImage(explosionImages[0], shipX - (deathTimer >> 5) * spriteSize, shipY, 20);
            }
         } else {
            // blink while invulnerable after a respawn
            if (invulnerableTimer < 0 || (invulnerableTimer & 0x20) == 32) {
               // Drawn when bit 0x20 of the timer is set, so the ship toggles every 32 units.
               g.setClip(shipX, shipY, playerWidth, playerHeight);
               g.drawImage(player, shipX - (shakeAmount + 16 >> 5) * playerWidth, shipY, 20);
            }

            if (invulnerableTimer >= 0) {
               invulnerableTimer -= delta;
               // The respawn set the ship position directly, so the sideways scroll values are
               // recomputed every frame meanwhile.
               moveCamera(1, 1, 0);
            }
         }
      }

      if (flashTime > 0) {
         g.setClip(0, 0, screenWidth, screenHeight);
         // The number of bars is flashTime / 8 + 1, capped at hudSlotCount: 64 gives 5 of a
         // possible 9, and 16 gives 3. Each bar is 6 pixels wide and placed one pixel further in,
         // so more bars make a wider band.
         for (int i = 0; i < hudSlotCount && (flashTime << 1) - i * 16 >= 0; i++) {
            switch (flashType) {
               case 1:
                  g.setColor(255, 0, 0);
                  break;
               case 2:
                  g.setColor(0, 255, 255);
                  break;
               case 3:
                  g.setColor(255, 255, 255);
                  break;
               default:
                  break;
            }

            g.fillRect(i, hudBand, 6, flashHeight - 9);
            g.fillRect(screenWidth - i - 6, hudBand, 6, flashHeight - 9);
         }

         flashTime -= delta;
      }

      if (flashTimer > 0) {
         flashTimer -= delta;
      }
   }

   /**
    * Draws value right-aligned so that it ends at x, last digit first. Negative values draw
    * nothing; 0 draws a single 0.
    */
   private static void drawNumber(Graphics g, int x, int y, int value) {
      if (value < 0) {
         return;
      }

      do {
         int digit = value % 10;
         value /= 10;
         x -= digitAdvance[digit];
         g.setClip(x, y, digitAdvance[digit], numberHeight);
         g.drawImage(numberImage, x - digitOffsets[digit], y, 20);
      } while (value > 0);
   }

   /**
    * Same as drawNumber with the small digits, drawn 15 pixels left of x.
    */
   private static void drawSmallNumber(Graphics g, int x, int y, int value) {
      if (value < 0) {
         return;
      }

      do {
         int digit = value % 10;
         value /= 10;
         x -= smallDigitAdvance[digit];
         g.setClip(x - 15, y - 1, smallDigitAdvance[digit], smallFontHeight);
         g.drawImage(smallFontImage, x - smallDigitOffsets[digit] - 15, y, 20);
      } while (value > 0);
   }

   /**
    * Draws value starting at x: the digits are collected last first, at most ten for any int, then
    * drawn from the first digit.
    */
   private static void drawNumberLeft(Graphics g, int x, int y, int value) {
      if (value < 0) {
         return;
      }

      byte[] digits = new byte[10];
      int last = -1;
      do {
         last++;
         digits[last] = (byte) (value % 10);
      } while ((value /= 10) > 0);

      for (; last >= 0; last--) {
         byte digit = digits[last];
         g.setClip(x, y, digitAdvance[digit], numberHeight);
         g.drawImage(numberImage, x - digitOffsets[digit], y, 20);
         x += digitAdvance[digit];
      }
   }

   /**
    * Position of c in charMap, found by linear search; an unknown character reports an error and
    * maps to the space.
    */
   private int charIndex(char c) {
      for (int i = 0; i < charMap.length; i++) {
         if (charMap[i] == c) {
            return i;
         }
      }

      showError("UNKNOWN CHAR AT GETCHARINDEX: " + c + "(" + (byte) c + ")", null);
      return 0;
   }

   /**
    * Width of text with glyphs overlapping by one pixel: "ab" is (9 - 1) + (9 - 1) = 16.
    */
   private int measureText(String text) {
      int length = text.length();
      int width = 0;
      for (int i = 0; i < length; i++) {
         int index = charIndex(text.charAt(i));
         width += glyphAdvance[index] - 1;
      }

      return width;
   }

   /**
    * End of the line that starts at start, within maxWidth: just past a backslash, which forces a
    * break; the last space seen once the width is exceeded, or start if there was none; or the
    * text length when the rest fits.
    */
   private int lineBreak(String text, int start, int maxWidth) {
      int length = text.length();
      int width = 0;
      int lastSpace = start;
      for (int i = start; i < length; i++) {
         char c;
         if ((c = text.charAt(i)) == '\\') {
            return i + 1;
         }

         if (c == ' ') {
            lastSpace = i;
         }

         int index = charIndex(c);
         if ((width += glyphAdvance[index] - 1) > maxWidth) {
            return lastSpace;
         }
      }

      return length;
   }

   /**
    * Draws glyphs one at a time, each clipped to its cell, skipping those that start past the
    * right edge or end left of zero.
    */
   private void drawText(Graphics g, int x, int y, String text) {
      g.setClip(0, 0, screenWidth, screenHeight);
      int length = text.length();
      for (int i = 0; i < length; i++) {
         int index = charIndex(text.charAt(i));
         int advance;
         if ((advance = glyphAdvance[index]) + x >= 0 && x < screenWidth) {
            g.setClip(x, y, advance, fontHeight);
            g.drawImage(fontImage, x - glyphOffsets[index], y, 20);
         }

         x += advance - 1;
      }
   }

   private void drawTextCentered(Graphics g, int x, int y, String text) {
      drawText(g, x - (measureText(text) >> 1), y, text);
   }

   private int pendingEventCount() {
      return eventTail - eventHead;
   }

   /**
    * Stores at the tail. Once both counters have passed 16 they are folded back together, which
    * keeps their difference and their masked slots.
    */
   private void queueEvent(InputEvent event) {
      if (eventTail >= 16 && eventHead >= 16) {
         eventTail &= 0xf;
         eventHead &= 0xf;
      }

      eventQueue[eventTail & 0xf] = event;
      eventTail++;
   }

   /**
    * Empties queued events of one action in place; run skips the empty slots.
    */
   private void removeEvents(int action) {
      for (int index = this.eventHead; index < eventTail; index++) {
         int slot = index & 0xf;
         if (eventQueue[slot] != null && eventQueue[slot].action == action) {
            eventQueue[slot] = null;
         }
      }
   }

   /**
    * Maps a key to an action and handles it per screen. Number keys 2, 4, 6, 8 and 5 (codes 50,
    * 52, 54, 56, 53) give UP, LEFT, RIGHT, DOWN and FIRE. Star (42) and -202 give the action -202,
    * pound (35) and -203 the action -203, and other keys use getGameAction.
    */
   public final void keyPressed(int keyCode) {
      int time = (int) (System.currentTimeMillis() - startTime);
      int action;
      if (keyCode != -202 && keyCode != 42) {
         if (keyCode == 52) {
            action = 2;
         } else if (keyCode == 53) {
            action = 8;
         } else if (keyCode != -203 && keyCode != 35) {
            if (keyCode == 54) {
               action = 5;
            } else if (keyCode == 50) {
               action = 1;
            } else if (keyCode == 56) {
               action = 6;
            } else {
               action = getGameAction(keyCode);
            }
         } else {
            action = -203;
         }
      } else {
         action = -202;
      }

      // Menus take the mapped action, or the raw code when the key has no game action.
      switch (screenState) {
         case 2:
         case 11:
            if (action != 0) {
               handleMenuAction(action);
               return;
            }

            handleMenuAction(keyCode);
            return;
         // Play: -202 empties the queue and pauses. Movement keys become queued events timed from
         // startTime, which keyReleased later completes with a duration.
         case 4: {
            if (action == -203) {
               return;
            }

            if (action == -202 && screenState == 4) {
               eventHead = eventTail;
               setScreen(32);
               return;
            }

            InputEvent event = new InputEvent();
            event.time = time;
            event.action = action;
            queueEvent(event);
            return;
         }
         // High-score naming: the confirming actions store the name and leave. UP moves the cursor
         // one place right and DOWN one place left within 0..7; LEFT and RIGHT cycle the letter
         // through charMap, wrapping at both ends.
         case 19:
            switch (action) {
               case -203:
               case -202:
               case 8:
               case 53:
                  if (lastSelected >= 0) {
                     HighScoreEntry entry = HighScoreTable.getInstance().getEntry(lastSelected);
                     entry.setName(new String(nameBuffer));
                     HighScoreTable.getInstance().saveEntries();
                  }

                  setMenuOffset(5);
                  setScreen(20);
                  screenTimer = 0;
                  return;
               default:
                  if (lastSelected >= 0) {
                     switch (action) {
                        case 1:
                           if (selectedScroll < 7) {
                              selectedScroll++;
                           }
                           break;
                        case 2: {
                           int index;
                           if ((index = charIndex(nameBuffer[selectedScroll])) == 0) {
                              index = charMap.length - 1;
                           } else {
                              index--;
                           }

                           nameBuffer[selectedScroll] = charMap[index];
                           return;
                        }
                        case 5: {
                           int index = charIndex(nameBuffer[selectedScroll]);
                           index++;
                           if (index >= charMap.length) {
                              index -= charMap.length;
                           }

                           nameBuffer[selectedScroll] = charMap[index];
                           return;
                        }
                        case 6:
                           if (selectedScroll > 0) {
                              selectedScroll--;
                              return;
                           }
                           break;
                        default:
                           break;
                     }
                     return;
                  }
                  return;
            }
         // Text page: LEFT and -202 page back, RIGHT and -203 page forward while pages remain, and
         // FIRE leaves. After the last story level, leaving goes to the final score; after an
         // intro text it goes into the level; otherwise it goes back to the menu.
         case 22:
            if (action != 2 && action != -202) {
               if (action != 5 && action != -203) {
                  if (action != 8 && action != -203) {
                     break;
                  }

                  if (levelIndex == maxLevelForDifficulty() && !arcadeMode) {
                     deleteSave();
                     setScreen(103);
                     pendingNewScore = true;
                  } else if (messageIndex == levelIntroMessage[levelIndex]) {
                     setScreen(24);
                  } else {
                     setScreen(26);
                  }

                  screenTimer = 0;
                  break;
               }

               if (scrollPos < scrollMax) {
                  scrollPrev = scrollPos;
                  scrollPos++;
                  screenTimer = 0;
                  return;
               }
               break;
            }

            if (scrollPos > 0) {
               scrollPrev = scrollPos;
               scrollPos--;
               screenTimer = 0;
               return;
            }
            break;
         case 28:
            switch (action) {
               case -203:
               case -202:
               case 8:
               case 53:
                  screenTimer = 2000;
                  break;
               default:
                  break;
            }
            return;
         // Pause: -202 abandons the level, restoring in story mode the loadout and score captured
         // when it started, and returns to the menu through state 13; -203 resumes.
         case 32:
            if (action == -202) {
               if (!arcadeMode) {
                  score = savedScore;
                  equippedWeapon = savedWeapon;
                  equippedSideGun = savedSideGun;
                  equippedOrbitals = savedOrbitals;
                  equippedDrone = savedDrone;
               }

               setScreen(13);
               nextScreen = 7;
            }

            if (action == -203) {
               setScreen(4);
               return;
            }
            break;
         // Level select: -202 goes back. LEFT and RIGHT start a swipe unless already at the first
         // or sixth page. Select starts the chosen level if it is playable, with the arcade budget
         // as score in arcade mode.
         case 34: {
            if (action == -202) {
               screenTimer = 0;
               if (arcadeMode) {
                  setMenuOffset(5);
               }

               setScreen(101);
               return;
            }

            if (action != -203 && action != 8 || swipeDir != 0) {
               if (action == 2 && (selectedPage > 0 || swipeOffset < 0)) {
                  swipeDir = 1;
                  return;
               }

               // selectedPage stops at 5, the last level index.
               if (action == 5 && (selectedPage < 5 || swipeOffset > 0)) {
                  swipeDir = -1;
                  return;
               }
               break;
            }

            if (pageIndex(selectedPage) == 0) {
               levelIndex = selectedPage;
               if (arcadeMode) {
                  score = arcadeScore();
               }

               setScreen(35);
            }
            return;
         }
         // New-game confirmation: -202 resets through states 105 and 104, and -203 returns to the
         // menu.
         case 36:
            if (action == -202) {
               setScreen(105);
               nextScreen = 104;
               return;
            }

            if (action == -203) {
               lastAction = 0;
               setMenuOffset(5);
               setScreen(2);
               return;
            }
            break;
         // Restart prompt: -202 reloads the level with the loadout captured at its start, and -203
         // returns to the menu.
         case 102:
            if (action == -202) {
               score = savedScore;
               equippedWeapon = savedWeapon;
               equippedSideGun = savedSideGun;
               equippedOrbitals = savedOrbitals;
               equippedDrone = savedDrone;
               loadLevel();
               setScreen(106);
               return;
            }

            if (action == -203) {
               setScreen(2);
               return;
            }
            break;
         default:
            break;
      }
   }

   /**
    * Keys held on a menu repeat the highlight movement.
    */
   public final void keyRepeated(int keyCode) {
      if (screenState == 2 || screenState == 11) {
         handleMenuAction(getGameAction(keyCode));
      }
   }

   /**
    * On the play screens, ends the hold of the first queued event with the same action whose
    * duration is still negative, so run moves the ship for exactly the time the key was held.
    */
   public final void keyReleased(int keyCode) {
      if (screenState == 4 || screenState == 12 || screenState == 3) {
         int time = (int) (System.currentTimeMillis() - startTime);
         int action;
         if (keyCode != -202 && keyCode != 42) {
            if (keyCode == 52) {
               action = 2;
            } else if (keyCode == 53) {
               action = 8;
            } else if (keyCode != -203 && keyCode != 35) {
               if (keyCode == 54) {
                  action = 5;
               } else if (keyCode == 50) {
                  action = 1;
               } else if (keyCode == 56) {
                  action = 6;
               } else {
                  action = getGameAction(keyCode);
               }
            } else {
               action = -203;
            }
         } else {
            action = -202;
         }

         // close the matching held-key event with its duration
         InputEvent found = null;
         for (int index = this.eventHead; index < eventTail; index++) {
            int slot = index & 0xf;
            if (eventQueue[slot] != null && eventQueue[slot].action == action && eventQueue[slot].duration < 0) {
               found = eventQueue[slot];
               break;
            }
         }

         if (found != null) {
            found.duration = time - found.time;
         }
      }
   }

   /**
    * When the canvas is hidden, the loop and music stop and a level in progress is paused.
    */
   protected final void hideNotify() {
      super.hideNotify();
      stopLoop();
      if (screenState == 4) {
         setScreen(32);
      }
   }

   /**
    * Restores music as the stored preference says and restarts the loop.
    */
   protected final void showNotify() {
      super.showNotify();
      setSoundEnabled(soundOn);
      startLoop();
   }

   /**
    * Reports only the first error: stops the loop and shows an alert that stays until it is
    * dismissed (-2 is Alert.FOREVER).
    */
   protected final void showError(String message, Throwable error) {
      if (errorShown) {
         return;
      }

      errorShown = true;
      stopLoop();
      System.err.println("Error: " + message);
      Alert alert = new Alert("Error", message + ":\n" + error, null, AlertType.ERROR);
      alert.setTimeout(-2);
      Display.getDisplay(Main.getInstance()).setCurrent(alert);
   }
}
