import java.io.ByteArrayInputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

// The base of the game's canvas: state shared by the screens, input, drawing in the 240-wide
// design space, text, resources and languages, the record store, sound and the stage rules.
abstract class GameCanvas extends Canvas {
   static int activeBuffer;
   static int columnShifted;
   static int finalStage;
   static int finalCountdown;
   static int previewBlock;
   static int comboTimer;
   static int shotCooldown;
   static int mapPart;
   static int frameTick;
   static int mapColumn;
   static int screenStopped;
   static int keyPressed;
   static int laneRow;
   static int playingEffect;
   static int menuSelection;
   static int musicStarted;
   static int manualFire;
   static int scrollPhase;
   static int sessionCounter;
   static int soundMode;
   static int soundStep;
   static int itemPoints;
   static int itemsPicked;
   static int fruitsCaught;
   static int screenDrawn;
   static int stage;
   static long fanfareTime;
   static long screenShownTime;
   static long frameTime;
   static long lastFrameTime;
   static boolean bufferSwapped;
   static boolean facingLeft;
   static boolean playerDying;
   static boolean changingLane;
   static int[] gameVars = new int[10];
   static int[] playerVars = new int[9];
   static int[] stageUnlocks = new int[17];
   static int[] stageFlags = new int[4];
   static int[] prize = new int[4];
   static int[] bonusPrize = new int[3];
   static int[] invulnTimers = new int[3];
   static int[] hudValues = new int[9];
   static int[] itemFlags = new int[5];
   static int[] recordSlots = new int[2];
   static int[] sfxChannels = new int[3];
   static int[] trackIds = new int[4];
   static boolean[] eventFlags = new boolean[12];
   static long[] eventTimes = new long[12];
   static boolean[] bulletActive = new boolean[5];
   static boolean[] bulletLeft = new boolean[5];
   static int[] bulletX = new int[5];
   static int[] bulletY = new int[5];
   static int[] bulletBaseX = new int[5];
   static int[] bulletFrame = new int[5];
   static int[][] bossStates = new int[3][7];
   static int[][] bossStates2 = new int[3][7];
   static int[][] enemyStates2 = new int[2][7];
   static int[][] partTable = new int[21][3];
   static int[] palette = new int[210];
   static int[][] tileMapA = new int[6][32];
   // 32 wide, not 15: GameCanvas2 copies whole rows of 32 from it into tileMapA
   static int[][] tileMapB = new int[6][32];
   static byte[] levelDataA = new byte[180];
   static byte[] levelDataB = new byte[180];
   static byte[] scratchBytes = new byte[288];
   static int[][] recordData = new int[5][2];
   static String[] choiceLabels = new String[5];
   static String[] languageNames;
   static byte[][] midiData = new byte[19][];
   static int[] zeroTable = new int[11];
   // per hero: speed, shot delay, jump-up speed, drop speed, gravity (16.16), shot speed, shot range,
   // shots at once; the menu rates the heroes' speed 2, 3, 1 and their power 2, 1, 3
   static final int[][] stageParams = new int[][]{{3, 4, -12, -3, 131072, 8, 120, 2}, {4, 6, -13, -3, 144179, 6, 90, 1}, {2, 3, -11, -3, 117965, 10, 160, 3}};
   // points of the growing fruit (0), the items 2-21 (1-20) and the bonus fruits (21-30)
   static final int[] enemyScores = new int[]{100, 10, 20, 30, 40, 50, 60, 70, 80, 90, 100, 10, 20, 30, 40, 50, 60, 70, 80, 90, 100, 200, 500, 1000, 2000, 3000, 4000, 5000, 6000, 8000, 10000};
   // the pop-up (frame 19 + n) that shows each of those scores: n 0-9 show 10-100, 10 shows 200,
   // 11 shows 500 and 12-21 show 1000-10000
   static final int[] enemyAnimFrames = new int[]{9, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 19, 21};
   // where the six walkers of slots 10-15 start, per pattern; mirrored patterns come from the left
   static final int[][] laneOffsets = new int[][]{{240, 264, 288, 312, 336, 360}, {360, 336, 312, 288, 264, 240}, {240, 300, 240, 300, 240, 300}};
   // the groups that keep coming in the last phase of stages 1-7; 512 is the big enemy
   static final int[] stageSpawnMasks = new int[]{513, 772, 560, 641, 548, 784, 549};
   // how long (ms) each sound that eventTimes times lasts; 0 is the stage-start jingle
   static final int[] eventDurations = new int[]{2000, 200, 200, 0, 200, 200, 200, 200, 200, 2000, 2000, 0};

   int[][] actors = new int[70][11];
   int[][] enemyShots = new int[19][7];
   Image[] sprites;
   Image[] images;
   Image[] tmpImages = new Image[3];
   Graphics[] bufferGraphics = new Graphics[3];
   Image backImage;
   Image logoImage;
   int[] headerInts;
   ResourceReader resources = new ResourceReader();
   Random random = new Random();
   char[] scratchChars = new char[6];
   int[] scratchInts = new int[6];
   String scoreText;
   SonSon midlet;
   int screenWidth;
   int screenHeight;
   int languageCount;
   int languageIndex;
   int lineHeight;
   int inputDelay;
   int statusFlag;
   int nameCursor;
   int blinkTicks;
   int inputBits;
   int keyState;
   boolean keyDown;
   boolean cursorShown;

   // the string tables of every language and the one in use
   private static String[][] languageStrings;
   private static String[] strings;
   // frame id -> {sprites[] slot, x, y, width, height} in that sheet
   private final int[][] frameTable = new int[307][];
   private final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
   // the lines lineCount() last wrapped, for drawWrappedText()
   private String[] wrappedLines = new String[0];
   private int leftSoftKey = 6;
   private int rightSoftKey = 6;
   // keys pressed since the last updateKeyEdges()
   private int pendingKeys;
   // the loading bar that showLoadingBar() asked for, drawn over the next paint
   private int barX;
   private int barY;
   private int barPercent;
   private int barColor;
   private static final String STORE_NAME = "SonSon";
   // one little-endian int array: 52 ints, the last ones the heroes of the high scores (47-51)
   private static byte[] saveBytes;

   GameCanvas() {
      this.lineHeight = this.font.getHeight();
   }

   public abstract void drawState(Graphics g);

   public abstract void drawResumeScreen(Graphics g);

   public abstract void onPause();

   protected void paint(Graphics g) {
      if (this.midlet.needsRepaint) {
         this.drawResumeScreen(g);
      } else {
         this.drawState(g);
      }

      if (this.barPercent > 0) {
         g.setColor(this.barColor);
         // percent is the filled width in design pixels, inside a frame 100 wide.
         this.fillRectScaled(g, this.barX, this.barY, this.barPercent, 8);
         g.setColor(16777215);
         this.drawRectScaled(g, this.barX, this.barY, 100, 8);
         // The bar shows on one paint only; showLoadingBar must be called again for the next.
         this.barPercent = 0;
      }
   }

   // ---- input ----

   protected void keyPressed(int keyCode) {
      int bit = this.keyBit(keyCode);
      this.inputBits |= bit;
      // pendingKeys keeps a press even if the key is released before the next frame.
      this.pendingKeys |= bit;
      this.keyDown = true;
   }

   protected void keyReleased(int keyCode) {
      this.inputBits &= ~this.keyBit(keyCode);
   }

   // digits 0-9 are bits 0-9; left, up, right, down, fire 16-20; the left and right soft keys 21, 22
   private int keyBit(int keyCode) {
      // Digits are tested before getGameAction, so the number keys never also give direction bits.
      if (keyCode >= 48 && keyCode <= 57) {
         return 1 << keyCode - 48;
      } else if (keyCode == -6) {
         return 2097152;
      } else if (keyCode == -7) {
         return 4194304;
      }

      switch (this.getGameAction(keyCode)) {
         case Canvas.LEFT:
            return 65536;
         case Canvas.UP:
            return 131072;
         case Canvas.RIGHT:
            return 262144;
         case Canvas.DOWN:
            return 524288;
         case Canvas.FIRE:
            return 1048576;
         default:
            return 0;
      }
   }

   // once a frame: the keys pressed since the last frame, and those held or tapped
   void updateKeyEdges() {
      int pressed = this.pendingKeys;
      this.pendingKeys = 0;
      keyPressed = pressed;
      // A key pressed and released within one frame still counts as down for that frame.
      this.keyState = this.inputBits | pressed;
   }

   // ---- small helpers ----

   static void sleepMs(int ms) {
      try {
         Thread.sleep((long)ms);
      } catch (InterruptedException e) {
      }
   }

   static int intToFixed(int value) {
      // 16.16 fixed point: 3 becomes 196608, and values past ±32767 overflow.
      return value << 16;
   }

   static int fixedToInt(int value) {
      // The shift rounds down, so -1.5 (-98304) gives -2.
      return value >> 16;
   }

   static void setRgbColor(Graphics g, int rgb) {
      g.setColor(rgb);
   }

   static String getString(int index) {
      return strings[index];
   }

   // ---- the 240-wide design space and the screen ----

   int toScreenX(int x) {
      return x * this.screenWidth / 240;
   }

   int toScreenY(int y) {
      // Scaled by the width too, so the 240 x 240 play area stays square: on a 176-wide screen 240
      // maps to 176 on both axes.
      return y * this.screenWidth / 240;
   }

   int fromScreenX(int x) {
      // Integer division truncates both ways, so a round trip can drift: on 176 wide, 7 maps to 5
      // and 5 maps back to 6.
      return x * 240 / this.screenWidth;
   }

   int toFixed(int x) {
      return this.toScreenX(x);
   }

   int scaleHeight(int height) {
      return this.toScreenY(height);
   }

   // x of something that moves with the map, scaled around the scroll offset
   int offsetX(int x, int scroll) {
      // Only the distance from the scroll offset is scaled; the offset itself is added unscaled.
      // On 120 wide, x 100 and scroll 40 give 30 + 40 = 70.
      return this.toScreenX(x - scroll) + scroll;
   }

   // ---- drawing ----

   void drawImage(Graphics g, Image image, int x, int y) {
      // 20 is TOP | LEFT. Only the position is scaled; the image keeps its own size.
      g.drawImage(image, this.toScreenX(x), this.toScreenY(y), 20);
   }

   // flags are MIDP's transforms: 0 none, 2 mirror, 3 rotated by 180 degrees
   void drawImageRegion(Graphics g, Image image, int x, int y, int srcX, int srcY, int width, int height, int flags) {
      g.drawRegion(image, srcX, srcY, width, height, flags, this.toScreenX(x), this.toScreenY(y), 20);
   }

   void drawImageAt(Graphics g, int frame, int x, int y, int flags) {
      int[] region = this.frameTable[frame];
      this.drawImageRegion(g, this.sprites[region[0]], x, y, region[1], region[2], region[3], region[4], flags);
   }

   void drawSpriteRaw(Graphics g, int frame, int x, int y, int flags) {
      this.drawImageAt(g, frame, x, y, flags);
   }

   void fillRectScaled(Graphics g, int x, int y, int width, int height) {
      g.fillRect(this.toScreenX(x), this.toScreenY(y), this.toScreenX(width), this.toScreenY(height));
   }

   void drawRectScaled(Graphics g, int x, int y, int width, int height) {
      g.drawRect(this.toScreenX(x), this.toScreenY(y), this.toScreenX(width), this.toScreenY(height));
   }

   // border -1: none
   void drawPausePanel(Graphics g, int x, int y, int width, int height, int color, int border) {
      g.setColor(color);
      this.fillRectScaled(g, x, y, width, height);
      if (border >= 0) {
         g.setColor(border);
         this.drawRectScaled(g, x, y, width, height);
      }
   }

   // the whole screen black, then the 240 x 240 play area: 0 the back image, else a plain colour
   void drawBackdrop(Graphics g, int color) {
      g.setColor(0);
      g.fillRect(0, 0, this.screenWidth, this.screenHeight);
      if (color == 0) {
         g.drawImage(this.backImage, 0, 0, 20);
      } else {
         g.setColor(color);
         this.fillRectScaled(g, 0, 0, 240, 240);
      }
   }

   // the back image repeats every 240 pixels of the world; worldX is the world column at x
   private void drawBackAt(Graphics g, int x, int y, int width, int height, int worldX) {
      // Java's % keeps the sign of worldX, hence the second + 240: worldX -10 gives offset 230.
      int offset = (worldX % 240 + 240) % 240;
      g.setClip(x, y, width, height);
      g.setColor(0);
      g.fillRect(x, y, width, height);
      // Two copies side by side cover any strip up to 240 wide that crosses the image's seam.
      g.drawImage(this.backImage, x - offset, 0, 20);
      g.drawImage(this.backImage, x - offset + 240, 0, 20);
      // The clip goes back to the whole screen for the draws that follow.
      g.setClip(0, 0, this.screenWidth, this.screenHeight);
   }

   // restores the backdrop of a strip that shows the world from worldX
   void clearStrip(Graphics g, int x, int width, int worldX) {
      this.drawBackAt(g, x, 0, width, this.screenHeight, worldX);
   }

   // restores the backdrop behind a tile of the back buffer, whose new strip shows worldX at 224
   void copyTile(Graphics g, int x, int y, int width, int height, int worldX) {
      // The new strip shows worldX at x 224, so x shows worldX - 224 + x; x 0 shows worldX - 224.
      this.drawBackAt(g, x, y, width, height, worldX - 224 + x);
   }

   // eight digits from the digit frames; the score line shows its leading zeros, the best score not
   void drawNumber(Graphics g, int x, int y, int value, int divisor, boolean score) {
      boolean leading = true;

      // divisor picks the digits (10000000 gives eight), and digit d is frame 9 + d.
      for(int place = 0; divisor > 0; divisor /= 10) {
         int digit = value / divisor % 10;
         // Only zeros before the last digit count as leading, so a value of 0 still shows one 0.
         leading = leading && digit == 0 && divisor > 1;
         if (score || !leading) {
            this.drawImageAt(g, 9 + digit, x + place * 8, y, 0);
         }

         // The place advances even for a skipped zero, so digits keep their columns: 450 with
         // divisor 1000 draws 4, 5 and 0 in places 1-3.
         ++place;
      }
   }

   // ---- text ----

   // y is the baseline
   void drawTextAt(Graphics g, String text, int x, int y) {
      g.setFont(this.font);
      // 68 is BASELINE | LEFT.
      g.drawString(text, this.toScreenX(x), this.toScreenY(y), 68);
   }

   void drawColoredText(Graphics g, int x, int y, String text, int rgb) {
      g.setColor(rgb);
      this.drawTextAt(g, text, x, y);
   }

   // start -1: the whole string
   int textWidth(String text, int start, int length) {
      return start < 0 ? this.font.stringWidth(text) : this.font.substringWidth(text, start, length);
   }

   int centerOffsetX(String text) {
      // >> binds looser than -, so this is (240 - width) / 2 in design pixels; a 100-wide string
      // gives 70.
      return 240 - this.fromScreenX(this.textWidth(text, -1, -1)) >> 1;
   }

   // word-wraps text to width, also breaking at '\n', and keeps the lines for drawWrappedText
   int lineCount(String text, int width) {
      // Every line ends at a space or a '\n', so there are at most length + 1 lines.
      String[] lines = new String[text.length() + 1];
      int count = 0;
      int start = 0;
      int end = 0;

      for(int index = 0; index <= text.length(); ++index) {
         // A '\n' past the end flushes the last line, so empty text gives one empty line.
         char c = index < text.length() ? text.charAt(index) : '\n';
         if (c == ' ' || c == '\n') {
            // Greedy wrap: once the text from start to this gap is too wide, the line breaks at
            // the previous gap. A single word wider than width is not split and gets a line of its
            // own.
            if (end > start && this.font.substringWidth(text, start, index - start) > width) {
               lines[count++] = text.substring(start, end);
               start = end + 1;
            }

            end = index;
            if (c == '\n') {
               lines[count++] = text.substring(start, end);
               start = end + 1;
            }
         }
      }

      this.wrappedLines = new String[count];
      System.arraycopy(lines, 0, this.wrappedLines, 0, count);
      return count;
   }

   // draws kept line `line` of the text lineCount() wrapped last, centred on centreX;
   // every caller passes 4 as the third argument
   void drawWrappedText(String text, int line, int unused, int centreX, int y, Graphics g) {
      g.setFont(this.font);
      // 17 is TOP | HCENTER, and centreX and y are screen pixels, not design ones.
      g.drawString(this.wrappedLines[line], centreX, y, 17);
   }

   // ---- soft keys and the loading bar ----

   // label ids: 1 exit, 2 back, 3 skip, 4 pause, 5 select, 6 none
   void setSoftKeys(int left, int right) {
      this.leftSoftKey = left;
      this.rightSoftKey = right;
   }

   void drawHudLabels(Graphics g) {
      int y = this.screenHeight - this.lineHeight - 2;
      g.setColor(0);
      // Clears everything below the play area before the labels are drawn.
      g.fillRect(0, this.toScreenY(240), this.screenWidth, this.screenHeight - this.toScreenY(240));
      g.setColor(16777215);
      g.setFont(this.font);
      if (this.leftSoftKey != 6) {
         // Label ids 1-5 are strings 57-61.
         g.drawString(getString(56 + this.leftSoftKey), 4, y, 20);
      }

      if (this.rightSoftKey != 6) {
         g.drawString(getString(56 + this.rightSoftKey), this.screenWidth - 4, y, 24);
      }
   }

   // shows a loading bar at once, 100 wide and percent filled, while the game thread loads
   void showLoadingBar(int x, int y, int percent, int rgb) {
      this.barX = x;
      this.barY = y;
      this.barPercent = percent;
      this.barColor = rgb;
      this.repaint();
      // Blocks until the paint is done, so the bar appears while this thread goes on loading.
      this.serviceRepaints();
   }

   // ---- resources and languages ----

   // the rest of /main.tmr: the string table of each language
   void loadResources() {
      languageStrings = new String[this.languageCount][];

      for(int index = 0; index < this.languageCount; ++index) {
         languageStrings[index] = this.resources.readStrings();
      }

      this.resources.close();
   }

   void setLanguage(int language) {
      // A negative language shows the first table, but the raw value is saved, so -1 (no language
      // chosen) stays recorded.
      this.languageIndex = language < 0 ? 0 : language;
      strings = languageStrings[this.languageIndex];
      writeRecordInt(13, language);
   }

   Image getImage(int index) {
      return this.images[index];
   }

   // lays count frames of one size out in a row of a sheet
   private void defineFrames(int first, int count, int slot, int x, int y, int width, int height) {
      for(int index = 0; index < count; ++index) {
         this.frameTable[first + index] = new int[]{slot, x + index * width, y, width, height};
      }
   }

   // Each frame comes from a sprites[] slot loaded wherever it is drawn: a stage loads slots 0-10
   // (0 the hero, 3 the level's tiles), the menus 0-4, 6 and 7 (4 is then sheet 19, the menu art).
   void initSpriteTable() {
      this.defineFrames(0, 9, 0, 0, 0, 24, 20);
      this.defineFrames(9, 10, 1, 0, 0, 8, 10);
      this.defineFrames(19, 15, 1, 0, 10, 16, 8);
      this.defineFrames(34, 10, 1, 0, 18, 16, 8);
      this.defineFrames(44, 15, 2, 0, 0, 16, 16);
      this.defineFrames(59, 15, 2, 0, 16, 16, 16);
      this.defineFrames(74, 3, 2, 0, 32, 16, 16);
      this.defineFrames(77, 1, 2, 0, 48, 24, 20);
      this.defineFrames(78, 10, 8, 0, 0, 24, 20);
      this.defineFrames(88, 10, 8, 0, 20, 24, 20);
      this.defineFrames(98, 2, 8, 0, 40, 8, 4);
      this.defineFrames(175, 6, 8, 0, 60, 24, 20);
      this.defineFrames(202, 3, 6, 0, 0, 48, 48);
      this.defineFrames(205, 2, 6, 0, 48, 16, 16);
      this.defineFrames(207, 5, 6, 0, 64, 16, 16);
      this.defineFrames(225, 6, 9, 0, 0, 12, 4);
      this.defineFrames(241, 7, 4, 0, 0, 16, 16);
      this.defineFrames(248, 3, 4, 0, 16, 16, 16);
      this.defineFrames(251, 2, 4, 0, 32, 16, 16);
      this.defineFrames(253, 3, 7, 0, 0, 24, 24);
      // 258: a cell with no tile that carries the distance sign of row 0, which counts as floor
      this.defineFrames(258, 16, 3, 0, 0, 16, 8);
      this.defineFrames(274, 9, 3, 0, 8, 16, 8);
      this.defineFrames(283, 7, 3, 0, 16, 16, 18);
      this.defineFrames(290, 2, 3, 0, 34, 16, 8);
      this.defineFrames(293, 1, 4, 0, 40, 120, 40);
      this.defineFrames(294, 2, 4, 120, 40, 24, 10);
      this.defineFrames(296, 2, 4, 168, 40, 24, 16);
      this.defineFrames(298, 1, 4, 0, 80, 120, 10);
      this.defineFrames(299, 1, 4, 0, 90, 160, 40);
      this.defineFrames(300, 1, 4, 160, 80, 80, 70);
      this.defineFrames(301, 3, 10, 0, 0, 16, 16);
      this.defineFrames(304, 3, 10, 0, 16, 16, 16);
   }

   // ---- the record store ----

   static boolean isFreshSave() {
      String[] names = RecordStore.listRecordStores();

      for(int index = 0; names != null && index < names.length; ++index) {
         if (names[index].equals(STORE_NAME)) {
            return false;
         }
      }

      return true;
   }

   // the defaults: nothing to continue (stage 1), sound on, no language chosen, auto-fire off
   boolean resetSaveData() {
      // Replaces whatever was loaded without reading the store, so every int not set here is zero.
      saveBytes = new byte[208];
      setInt(0, 1);
      setInt(11, 2);
      setInt(13, -1);
      setInt(21, 1);
      return writeStore();
   }

   static int readRecordInt(int index) {
      loadStore();
      int offset = index * 4;
      // Little-endian. The top byte is left unmasked so its sign carries, and a stored -1 reads
      // back as -1.
      return saveBytes[offset] & 255 | (saveBytes[offset + 1] & 255) << 8 | (saveBytes[offset + 2] & 255) << 16 | saveBytes[offset + 3] << 24;
   }

   static void writeRecordInt(int index, int value) {
      loadStore();
      setInt(index, value);
      writeStore();
   }

   static void readRecordBytes(int index, byte[] buffer) {
      loadStore();
      // index counts ints and buffer.length counts bytes; index * 4 + buffer.length must not pass
      // 208.
      System.arraycopy(saveBytes, index * 4, buffer, 0, buffer.length);
   }

   static void writeRecordBytes(int index, byte[] buffer) {
      loadStore();
      System.arraycopy(buffer, 0, saveBytes, index * 4, buffer.length);
      writeStore();
   }

   private static void setInt(int index, int value) {
      for(int shift = 0; shift < 4; ++shift) {
         saveBytes[index * 4 + shift] = (byte)(value >> 8 * shift);
      }
   }

   private static void loadStore() {
      // Read once and then kept in memory. A missing store or record leaves all zeros; a longer
      // record is cut to 208 bytes and a shorter one is padded with zeros.
      if (saveBytes == null) {
         saveBytes = new byte[208];

         try {
            RecordStore store = RecordStore.openRecordStore(STORE_NAME, false);
            byte[] stored = store.getRecord(1);
            store.closeRecordStore();
            System.arraycopy(stored, 0, saveBytes, 0, Math.min(stored.length, saveBytes.length));
         } catch (Exception e) {
         }
      }
   }

   private static boolean writeStore() {
      try {
         RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
         // The first record added to a store gets id 1, which loadStore and setRecord rely on.
         // Every write stores all 208 bytes.
         if (store.getNumRecords() == 0) {
            store.addRecord(saveBytes, 0, saveBytes.length);
         } else {
            store.setRecord(1, saveBytes, 0, saveBytes.length);
         }

         store.closeRecordStore();
         return true;
      } catch (Exception e) {
         return false;
      }
   }

   // ---- sound ----

   // one player a channel (0 music, 1 jingles and effects, 2 shot, 3 extra effect), loaded with
   // midiData[trackIds[channel]]; queueMidi marks a channel to start, updatePendingMidi starts it
   static Player[] players = new Player[4];
   private static boolean[] pendingStarts = new boolean[4];

   void playMidi(int track, int channel) {
      // Changing a channel's track closes its old player.
      if (trackIds[channel] != track) {
         this.stopMidi(channel);
         trackIds[channel] = track;
      }

      if (soundMode != 0 && players[channel] == null) {
         // Loads the track but does not start it; queueMidi and updatePendingMidi do that.
         players[channel] = loadPlayer(channel);
      }
   }

   void queueMidi(int track) {
      for(int channel = 0; channel < 4; ++channel) {
         // A track of -1 queues nothing.
         if (trackIds[channel] == track && track >= 0) {
            pendingStarts[channel] = true;
         }
      }
   }

   // once a frame: starts the channels queueMidi asked for, from the beginning; silent in mode 0
   void updatePendingMidi() {
      for(int channel = 0; channel < 4; ++channel) {
         if (pendingStarts[channel]) {
            pendingStarts[channel] = false;

            try {
               if (soundMode != 0) {
                  // a track that is not looped closes itself at its end
                  if (players[channel] == null || players[channel].getState() == Player.CLOSED) {
                     players[channel] = loadPlayer(channel);
                  }

                  // Rewound so a queued sound always plays from its start. Any failure, a player
                  // that failed to load among them, just leaves the channel silent.
                  players[channel].setMediaTime(0L);
                  players[channel].start();
               }
            } catch (Exception e) {
            }
         }
      }
   }

   void stopTrack(int track) {
      for(int channel = 0; channel < 4; ++channel) {
         if (trackIds[channel] == track) {
            stopChannel(channel);
         }
      }
   }

   private static void stopChannel(int channel) {
      pendingStarts[channel] = false;

      try {
         if (players[channel] != null) {
            // stop keeps the player loaded, unlike stopMidi, which closes it.
            players[channel].stop();
         }
      } catch (Exception e) {
      }
   }

   // stops and frees a channel; it keeps its track, to be loaded again when queued
   void stopMidi(int channel) {
      pendingStarts[channel] = false;
      if (players[channel] != null) {
         players[channel].close();
         players[channel] = null;
      }
   }

   // a new sound mode: 0 stops everything, 1-3 set the volume
   void applySoundMode(int mode) {
      for(int channel = 0; channel < 4; ++channel) {
         if (mode == 0) {
            // Mode 0 stops the players but keeps them, so a later mode can set their volume.
            stopChannel(channel);
         } else if (players[channel] != null) {
            setVolume(players[channel]);
         }
      }
   }

   private static Player loadPlayer(int channel) {
      try {
         Player player = Manager.createPlayer(new ByteArrayInputStream(midiData[trackIds[channel]]), "audio/midi");
         player.realize();
         player.prefetch();
         // The music loops forever (-1); the other channels play once.
         player.setLoopCount(channel == 0 ? -1 : 1);
         setVolume(player);
         return player;
      } catch (Exception e) {
         return null;
      }
   }

   private static void setVolume(Player player) {
      VolumeControl volume = (VolumeControl)player.getControl("VolumeControl");
      if (volume != null) {
         // Modes 1-3 give the levels 34, 67 and 100.
         volume.setLevel(soundMode * 33 + 1);
      }
   }

   // ---- the stage ----
   // An actor: 0 x and 1 y (16.16), 2 state (> 0 alive, its speed; -1 leaving, -2 destroyed and
   // -4 cleared by the bonus, both showing a pop-up; 0 and -5 free), 3 lane or index, 4 facing
   // (1 right, drawn mirrored), 5 age in frames, 6 fire timer, 7 pop-up timer, 8 vertical
   // direction, 9 and 10 frames (the big enemy's parts: 5-8 the offsets of their two overlays).
   // The walkers of 10-15, 29-32 and 64-69 fire while their wave's flag is set, each with shots of
   // its own (0-5, 6-9, 10-15); the big enemy's parts 53-55 use 16-18.

   void updateActors() {
      // The map moves 2 pixels a frame unless the screen has stopped.
      int scroll = screenStopped == 0 ? 2 : 0;
      boolean onStage = false;

      for(int slot = 0; slot < 70; ++slot) {
         int[] actor = this.actors[slot];
         if (actor[2] == -1) {
            // leaving: off the nearer side
            actor[0] += intToFixed(actor[0] < intToFixed(120) ? -4 : 4);
            freeOffScreen(actor, 0);
            // Leaving actors count as on stage, so the stage ends only once they are all gone.
            onStage = true;
         } else if (actor[2] > 0) {
            onStage = true;
            if (slot >= 53 && slot < 56) {
               this.moveBigEnemy(slot, actor);
            } else {
               this.moveActor(slot, actor, scroll);
            }
         }
      }

      // the last phase ends when everything has left after the count ran out
      if (mapPart == 3 && finalCountdown < 0 && gameVars[3] == 0 && !onStage) {
         this.endStage();
      }
   }

   private void moveActor(int slot, int[] actor, int scroll) {
      // On its first frame an actor that starts left of the screen turns to face right. The age
      // counts on every call, including during the waits below.
      if (actor[5]++ == 0 && actor[0] < 0) {
         actor[4] = 1;
      }

      int step = actor[4] == 1 ? actor[2] : -actor[2];
      int frame;
      int shot = -1;
      int flag = 0;
      if (slot < 10) {
         // placed by the map: stands on its tile and scrolls with it
         step = -scroll;
         frame = 95;
      } else if (slot < 16) {
         frame = 78;
         shot = slot - 10;
         flag = itemFlags[0];
      } else if (slot < 20) {
         // flyers: one after another, in a zigzag
         if (actor[5] < (slot - 16) * 6) {
            return;
         }

         step += step;
         // Up a pixel for 8 frames, then down for 8.
         actor[1] += intToFixed((actor[5] >> 3 & 1) == 0 ? 1 : -1);
         frame = 85;
      } else if (slot < 25) {
         frame = 179;
      } else if (slot < 29) {
         // bouncers: one after another, up and down between the top and bottom lanes
         if (actor[5] < (slot - 25) * 8) {
            return;
         }

         // Turns back at y 30 and y 200, moving 2 pixels a frame.
         if (actor[1] < intToFixed(30) || actor[1] > intToFixed(200)) {
            actor[8] = actor[1] < intToFixed(30) ? 0 : 1;
         }

         actor[1] += intToFixed(actor[8] == 0 ? 2 : -2);
         frame = 80;
      } else if (slot < 33) {
         if (actor[5] < (slot - 29) * 8) {
            return;
         }

         frame = 87;
         shot = slot - 23;
         flag = itemFlags[2];
      } else if (slot < 53) {
         // runners: faster while their wave's flag is set
         if (itemFlags[3] != 0) {
            step += step;
         }

         frame = 89;
      } else if (slot < 58) {
         frame = 91;
      } else if (slot < 64) {
         if (actor[5] < (slot - 58) * 16) {
            return;
         }

         frame = 93;
      } else {
         frame = 83;
         shot = slot - 54;
         flag = itemFlags[4];
      }

      actor[0] += intToFixed(step);
      // The two frames alternate every 4 frames.
      actor[10] = frame + (actor[5] >> 2 & 1);
      // Fires every 40 frames while the flag is set, 4 pixels a frame towards the hero's side.
      if (flag != 0 && ++actor[6] % 40 == 0) {
         this.fireEnemyShot(shot, actor, intToFixed(actor[0] > playerVars[3] ? -4 : 4), 0);
      }

      // Freed only once off the side it walks to.
      freeOffScreen(actor, actor[4] == 1 ? 1 : -1);
   }

   // the three parts walk in, then bob up and down together, animate and fire at the hero;
   // bossStates[part] holds 0 the part's age and 3 the hits it took
   private void moveBigEnemy(int slot, int[] actor) {
      int part = slot - 53;
      int age = ++bossStates[part][0];
      // Each part walks in a pixel a frame and stops at its own column: 168, 178 and 188.
      if (actor[0] > intToFixed(168 + 10 * part)) {
         actor[0] -= intToFixed(1);
      }

      int bob = age % 128;
      // The bob is a triangle wave. Over 128 frames y goes down to 64 below the part's row (48 per
      // part) and back up; age 100 gives 28.
      actor[1] = intToFixed(48 * part + (bob < 64 ? bob : 128 - bob));
      // the overlays that drawSprite draws: 10 at (5, 7), 9 at (6, 8) from the body
      actor[5] = 30 + (age / 3 & 1);
      actor[6] = 2;
      actor[7] = 12 - (age / 3 & 1);
      actor[8] = 7;
      actor[9] = 207 + (age >> 1) % 5;
      actor[10] = 205;
      // A shot every 30 frames, with each part's timing offset by 10 frames.
      if ((age + 10 * part) % 30 == 0) {
         // Flight time at 4 pixels a frame over the horizontal gap, plus one so that a hero
         // straight above or below does not divide by zero. 80 pixels apart gives 21 frames, and
         // the vertical gap is spread over them.
         int frames = Math.abs(fixedToInt(playerVars[3] - actor[0])) / 4 + 1;
         // The shot starts 16 below the part (see fireEnemyShot), so those 16 are taken off the
         // gap it must close.
         this.fireEnemyShot(16 + part, actor, intToFixed(playerVars[3] < actor[0] ? -4 : 4), (playerVars[4] - actor[1] - intToFixed(16)) / frames);
      }
   }

   private void fireEnemyShot(int shot, int[] actor, int speedX, int speedY) {
      int[] state = this.enemyShots[shot];
      // One shot per slot at a time, and only from an actor between x 0 and 216. The shot starts 8
      // right of it and 16 below.
      if (state[0] == 0 && actor[0] > 0 && actor[0] < intToFixed(216)) {
         state[0] = 1;
         state[1] = speedX > 0 ? 1 : 0;
         state[2] = actor[0] + intToFixed(8);
         state[3] = actor[1] + intToFixed(16);
         state[4] = 98;
         state[5] = speedX;
         state[6] = speedY;
         eventFlags[9] = true;
      }
   }

   // frees an actor once it is off the screen on the side it goes to (1 right, -1 left, 0 either)
   private static void freeOffScreen(int[] actor, int side) {
      // The margins, 48 on the left and 40 past 240 on the right, let an actor leave the screen
      // completely first.
      if (actor[0] < intToFixed(-48) && side <= 0 || actor[0] > intToFixed(280) && side >= 0) {
         actor[2] = 0;
      }
   }

   // the stage is won: updatePrize drops the prize for the next one
   private void endStage() {
      gameVars[3] = 1;
      // gameVars[3] marks the stage as won; both callers test it first, so this runs once a stage.
      ++stage;

      for(int slot = 0; slot < 70; ++slot) {
         if (this.actors[slot][2] > 0) {
            // Collisions skip state -1, so leaving actors can no longer hurt or be hit.
            this.actors[slot][2] = -1;
         }
      }
   }

   // the hero's shots fly the way they were thrown, animate, and end off screen or at their range
   void updateBullets() {
      int[] params = stageParams[playerVars[0]];
      int frame = 225 + playerVars[0] * 2;

      for(int bullet = 0; bullet < 5; ++bullet) {
         if (bulletActive[bullet]) {
            bulletX[bullet] += intToFixed(bulletLeft[bullet] ? -params[5] : params[5]);
            // Alternates between the hero's two shot frames, 225 + 2 x hero and the next one.
            bulletFrame[bullet] = bulletFrame[bullet] == frame ? frame + 1 : frame;
            // A shot ends past its range from where it was thrown: hero 0, at 8 pixels a frame
            // with range 120, ends after 15 frames.
            if (Math.abs(bulletX[bullet] - bulletBaseX[bullet]) > intToFixed(params[6]) || bulletX[bullet] < intToFixed(-12) || bulletX[bullet] > intToFixed(240)) {
               bulletActive[bullet] = false;
            }
         }
      }
   }

   // enemy shots: 0 state (1 flying), 1 facing, 2 x, 3 y (16.16), 4 frame, 5 and 6 speed
   void updateEnemyShots() {
      for(int shot = 0; shot < 19; ++shot) {
         int[] state = this.enemyShots[shot];
         if (state[0] == 1) {
            state[2] += state[5];
            state[3] += state[6];
            // Toggles between frames 98 and 99.
            state[4] = 98 + (state[4] == 98 ? 1 : 0);
            if (state[2] < intToFixed(-8) || state[2] > intToFixed(240) || state[3] < 0 || state[3] > intToFixed(240)) {
               state[0] = 0;
            }
         }
      }
   }

   void updateCollisions() {
      int heroX = playerVars[3] + intToFixed(4);
      int heroY = playerVars[4] + intToFixed(2);
      // the hero is safe in his respawn grace, while dying and once the stage is won
      boolean safe = playerVars[7] > 0 || playerDying || gameVars[3] != 0;

      for(int slot = 0; slot < 70; ++slot) {
         int[] actor = this.actors[slot];
         // The big enemy's parts are hit in a 48-pixel box, everything else in a 20-pixel one.
         int size = intToFixed(slot >= 53 && slot < 56 ? 48 : 20);

         // The loop stops once the actor is dead, so one hit takes one bullet and the other
         // bullets fly on.
         for(int bullet = 0; bullet < 5 && actor[2] > 0; ++bullet) {
            if (bulletActive[bullet] && overlap(bulletX[bullet], bulletY[bullet], intToFixed(12), intToFixed(4), actor[0], actor[1], size, size)) {
               bulletActive[bullet] = false;
               this.hitActor(slot, actor);
            }
         }

         if (actor[2] > 0 && !safe && overlap(heroX, heroY, intToFixed(16), intToFixed(18), actor[0], actor[1], size, size)) {
            killHero();
            // At most one death a frame.
            safe = true;
         }
      }

      for(int shot = 0; shot < 19; ++shot) {
         int[] state = this.enemyShots[shot];
         if (state[0] == 1 && !safe && overlap(heroX, heroY, intToFixed(16), intToFixed(18), state[2], state[3], intToFixed(8), intToFixed(4))) {
            state[0] = 0;
            killHero();
            safe = true;
         }
      }
   }

   private static boolean overlap(int x, int y, int width, int height, int otherX, int otherY, int otherWidth, int otherHeight) {
      // Strict comparisons: boxes that only touch at an edge do not overlap.
      return x < otherX + otherWidth && otherX < x + width && y < otherY + otherHeight && otherY < y + height;
   }

   // an enemy dies at the first hit for 100 points; a part of the big enemy at the fourth for 1000
   private void hitActor(int slot, int[] actor) {
      boolean big = slot >= 53 && slot < 56;
      int popUp = 9;
      int points = 100;
      if (big) {
         eventFlags[10] = true;
         // The first three hits on a part only play a sound.
         if (++bossStates[slot - 53][3] < 4) {
            return;
         }

         popUp = 12;
         points = 1000;
      } else {
         eventFlags[2] = true;
      }

      gameVars[6] += points;
      actor[2] = -2;
      // Restarts the pop-up timer that updateEffects counts.
      actor[7] = 0;
      // Pop-up frame 19 + n: 9 shows 100 and 12 shows 1000, as in enemyAnimFrames.
      actor[10] = 19 + popUp;
      if (big && this.actors[53][2] <= 0 && this.actors[54][2] <= 0 && this.actors[55][2] <= 0) {
         eventFlags[11] = true;
         // Destroying the whole big enemy wins the stage only in the last phase, and only once.
         if (mapPart == 3 && gameVars[3] == 0) {
            this.endStage();
         }
      }
   }

   // the hero is thrown up, pauses and falls off the screen; updatePlayer then takes a life
   private static void killHero() {
      playerDying = true;
      changingLane = true;
      playerVars[6] = intToFixed(-8);
      invulnTimers[2] = 8;
      eventFlags[5] = true;
   }

   // pop-ups show for ten frames, then free their slots
   void updateEffects() {
      for(int slot = 0; slot < 70; ++slot) {
         if ((this.actors[slot][2] == -2 || this.actors[slot][2] == -4) && ++this.actors[slot][7] > 10) {
            this.actors[slot][2] = 0;
         }
      }
   }
}
