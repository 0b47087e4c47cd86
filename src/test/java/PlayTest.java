/*
 * Plays a new game through Game's helpers and checks running, lane jumps, falling, shots, items,
 * scoring, extra lives, the pause menu and the three heroes. It does so by reading the game's
 * statics, the canvas and its drawn buffer. Most tests begin with Game.calmStage, which clears
 * waves, actors and enemy shots and lays floor on every lane, so only the test's own keys and
 * edits move the hero. Tests that change the fire setting write it back to the record store, which
 * every later test shares.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

// A new game: the intro, loading stage 1, running, jumping, firing, items and the pause menu.
public class PlayTest {
   @Before
   public void mainMenu() throws Exception {
      Game.mainMenu();
   }

   /**
    * Counts the hero's shots in flight among the five bullet slots.
    */
   private static int activeShots() {
      int count = 0;

      for(int bullet = 0; bullet < 5; ++bullet) {
         if (GameCanvas.bulletActive[bullet]) {
            ++count;
         }
      }

      return count;
   }

   @Test
   public void newGameRunsTheIntroThenLoadsStageOneAndScrollsIt() {
      Game.press(Game.FIRE);
      Game.waitForState(4);
      // Actor slot 54 moves right during the intro, so a larger x after three frames shows the
      // intro is animating.
      int x = Game.canvas().actors[54][0];
      Game.frames(3);
      assertTrue(Game.canvas().actors[54][0] > x);
      // RIGHT_SOFT skips the intro. The game then passes through loading (state 5) to play (state
      // 6) on stage 1.
      Game.press(Game.RIGHT_SOFT);
      Game.waitForState(5);
      Game.waitForState(6);
      assertEquals(1, GameCanvas.stage);

      for(int col = 0; col < 16; ++col) {
         assertTrue(GameCanvas.tileMapA[5][col] != 0);
      }

      // frameTick must grow over 20 frames, which shows the stage keeps running.
      int column = GameCanvas.frameTick;
      Game.frames(20);
      assertTrue(GameCanvas.frameTick > column);
   }

   @Test
   public void leftAndRightRunUpAndDownJumpBetweenLanesAndLand() {
      Game.calmStage(0);
      // Positions are fixed point, so only their order is compared here.
      int x = GameCanvas.playerVars[3];
      Game.hold(Game.RIGHT, 3);
      assertTrue(GameCanvas.playerVars[3] > x);
      x = GameCanvas.playerVars[3];
      Game.hold(Game.LEFT, 2);
      assertTrue(GameCanvas.playerVars[3] < x);
      Game.press(Game.UP);
      // UP jumps to lane 2 and DOWN back to lane 3. waitStanding also needs the landed y, 38 + 35
      // * lane - 19, which is 89 on lane 2 and 124 on lane 3.
      Game.waitStanding(2);
      Game.press(Game.DOWN);
      Game.waitStanding(3);
   }

   @Test
   public void aGapMakesTheHeroFallToTheNextFloor() {
      Game.calmStage(0);

      // Clearing row 3 in both map arrays takes the floor from under the hero's lane, so he must
      // fall and stand on lane 4.
      for(int col = 0; col < 16; ++col) {
         GameCanvas.tileMapA[3][col] = 0;
         GameCanvas.tileMapB[3][col] = 0;
      }

      Game.waitStanding(4);
   }

   @Test
   public void fireThrowsAtMostTheHerosShotsTheWayHeFaces() {
      Game.calmStage(0);
      int most = 0;

      // Eight FIRE presses while facing right. The most shots at once must equal stageParams[0][7]
      // for hero 0, and no shot may fly left.
      for(int press = 0; press < 8; ++press) {
         Game.press(Game.FIRE);
         most = Math.max(most, activeShots());

         for(int bullet = 0; bullet < 5; ++bullet) {
            assertFalse(GameCanvas.bulletActive[bullet] && GameCanvas.bulletLeft[bullet]);
         }
      }

      assertEquals(GameCanvas.stageParams[0][7], most);
      // One frame of LEFT turns the hero. Once the earlier shots end at their range, a new shot
      // takes slot 0 and lands left of its start, bulletBaseX.
      Game.hold(Game.LEFT, 1);
      Game.waitFor("the shots to end at their range", new Game.Condition() {
         boolean holds() {
            return activeShots() == 0;
         }
      });
      Game.press(Game.FIRE);
      assertEquals(1, activeShots());
      assertTrue(GameCanvas.bulletLeft[0] && GameCanvas.bulletX[0] < GameCanvas.bulletBaseX[0]);
   }

   @Test
   public void autoFireSetInThePauseMenuFiresWithoutAKey() {
      Game.calmStage(0);
      Game.press(Game.RIGHT_SOFT);
      Game.waitForState(9);
      // The pause menu (state 9) opens on item 0. RIGHT there turns manualFire from 1 to 0 and
      // saves it in record 21 at once, and two DOWNs then reach the item that resumes play.
      assertEquals(0, GameCanvas.gameVars[1]);
      assertEquals(1, GameCanvas.manualFire);
      Game.press(Game.RIGHT);
      assertEquals(0, GameCanvas.manualFire);
      assertEquals(0, GameCanvas.readRecordInt(21));
      Game.press(Game.DOWN);
      Game.press(Game.DOWN);
      Game.press(Game.FIRE);
      Game.waitForState(6);
      Game.waitFor("a shot without a key", new Game.Condition() {
         boolean holds() {
            return activeShots() > 0;
         }
      });
      // Restores manual fire in the record store for the games of later tests.
      GameCanvas.writeRecordInt(21, 1);
   }

   @Test
   public void itemsAndBonusFruitScoreAndShowTheirPopUps() {
      Game.calmStage(0);
      int lane = GameCanvas.laneRow;
      int score = GameCanvas.gameVars[6];
      Game.itemUnderHero(5);
      Game.frames(2);
      // The item under the hero must add enemyScores[4] within two frames.
      assertEquals(score + GameCanvas.enemyScores[4], GameCanvas.gameVars[6]);
      Image buffer = Game.canvas().tmpImages[GameCanvas.activeBuffer];
      int[] band = new int[240 * 8];
      // The pop-up counts as found if any pixel is pure white, comparing the low 24 bits only. The
      // check reads an 8-row band starting at 38 + 35 * lane - 12, which is y 131 on lane 3.
      buffer.getRGB(band, 0, 240, 0, 38 + 35 * lane - 12, 240, 8);
      boolean popUp = false;

      for(int index = 0; index < band.length; ++index) {
         popUp |= (band[index] & 16777215) == 16777215;
      }

      assertTrue(popUp);

      score = GameCanvas.gameVars[6];
      GameCanvas.bossStates2[0][1] = GameCanvas.fixedToInt(GameCanvas.playerVars[3]);
      GameCanvas.bossStates2[0][2] = GameCanvas.fixedToInt(GameCanvas.playerVars[4]);
      GameCanvas.bossStates2[0][3] = 21;
      GameCanvas.bossStates2[0][4] = 0;
      // A fruit in bossStates2 slot 0 is put at the hero's position in whole pixels with field 3
      // set to 21. Setting field 0 to 1 last makes it active only once the rest is filled in.
      GameCanvas.bossStates2[0][0] = 1;
      Game.frames(2);
      assertEquals(score + GameCanvas.enemyScores[21], GameCanvas.gameVars[6]);
      assertEquals(2, GameCanvas.bossStates2[0][0]);
      // On contact it must score enemyScores[21], go to 2 in field 0 and take enemyAnimFrames[21]
      // in field 3.
      assertEquals(GameCanvas.enemyAnimFrames[21], GameCanvas.bossStates2[0][3]);
   }

   @Test
   public void twentyThousandPointsGiveAnExtraLife() {
      Game.calmStage(0);
      int lives = GameCanvas.playerVars[5];
      // Adding the item's score to 19990 passes 20000, which must add one life to playerVars[5].
      GameCanvas.gameVars[6] = 19990;
      Game.itemUnderHero(5);
      Game.frames(2);
      assertEquals(lives + 1, GameCanvas.playerVars[5]);
   }

   @Test
   public void pauseMenuSetsTheSoundResumesAndQuitsAfterAskingOnceMore() {
      Game.calmStage(0);
      Game.press(Game.RIGHT_SOFT);
      Game.waitForState(9);
      Game.press(Game.DOWN);
      int mode = GameCanvas.soundMode;
      Game.press(Game.RIGHT);
      // Pause item 1 is the sound. RIGHT steps the mode, wrapping 3 to 0, stores it in record 11
      // at once, and item 2 resumes play.
      assertEquals(mode >= 3 ? 0 : mode + 1, GameCanvas.soundMode);
      assertEquals(GameCanvas.soundMode, GameCanvas.readRecordInt(11));
      Game.press(Game.DOWN);
      Game.press(Game.FIRE);
      Game.waitForState(6);

      Game.press(Game.RIGHT_SOFT);
      Game.waitForState(9);
      // The cursor is back on item 0, so UP wraps to item 3, quit. The first FIRE only moves to
      // item 4, a second question still in state 9, and the second FIRE ends in the main menu.
      Game.press(Game.UP);
      assertEquals(3, GameCanvas.gameVars[1]);
      Game.press(Game.FIRE);
      assertEquals(4, GameCanvas.gameVars[1]);
      assertEquals(9, GameCanvas.gameVars[0]);
      Game.press(Game.FIRE);
      Game.waitForState(2);
   }

   @Test
   public void aPauseOfThePhoneDuringPlayComesBackInThePauseMenu() throws Exception {
      Game.calmStage(0);
      GameCanvas2 canvas = (GameCanvas2)Game.canvas();
      // Mimics the phone pausing and resuming the program. startApp sets needsRepaint, and the
      // game must come back in the pause menu with the flag cleared.
      MIDletBridge.getMIDletAccess().pauseApp();
      canvas.hideNotify();
      Game.frames(3);
      MIDletBridge.getMIDletAccess().startApp();
      canvas.showNotify();
      Game.waitForState(9);
      Game.frames(3);
      assertFalse(Game.canvas().midlet.needsRepaint);
      assertEquals(9, GameCanvas.gameVars[0]);
   }

   @Test
   public void theThreeHeroesDifferInSpeedAndShotsAsRated() {
      Game.calmStage(0);
      // 99 is a starting minimum above any step that is measured.
      int[] speed = new int[]{99, 99, 99};
      int[] shots = new int[3];

      for(int hero = 0; hero < 3; ++hero) {
         // manualFire 1 stops auto fire, so earlier shots can end and each hero is counted from
         // zero.
         GameCanvas.manualFire = 1;
         Game.waitFor("the shots to end", new Game.Condition() {
            boolean holds() {
               return activeShots() == 0;
            }
         });
         GameCanvas.playerVars[0] = hero;
         GameCanvas.playerVars[3] = GameCanvas.intToFixed(20);
         // Only the key-down is sent, so RIGHT stays held through the measured frames.
         MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(Game.RIGHT);
         Game.frames(2);

         // a slow frame may run two steps: the least step of three is the speed
         for(int frame = 0; frame < 3; ++frame) {
            int x = GameCanvas.playerVars[3];
            Game.frames(1);
            speed[hero] = Math.min(speed[hero], GameCanvas.fixedToInt(GameCanvas.playerVars[3] - x));
         }

         MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(Game.RIGHT);
         // Auto fire for 30 frames gives each hero's most shots at once.
         GameCanvas.manualFire = 0;

         for(int frame = 0; frame < 30; ++frame) {
            Game.frames(1);
            shots[hero] = Math.max(shots[hero], activeShots());
         }
      }

      // Hero 1 runs fastest and hero 2 slowest, while hero 2 has the most shots and hero 1 the
      // fewest.
      assertTrue(speed[1] > speed[0] && speed[0] > speed[2]);
      assertTrue(shots[2] > shots[0] && shots[0] > shots[1]);
   }
}
