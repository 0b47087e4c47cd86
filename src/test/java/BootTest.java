/*
 * Drives the main menu of the running game with Game's key presses, and checks the cursor, the
 * choice of hero, the help and high-score screens, and the settings kept in the record store
 * across restarts. Every test starts at the main menu with the cursor on the first item. The
 * emulator, the GameCanvas statics and the record store are shared by all tests in the JVM, so
 * tests that change the language set it back to index 0 at their end.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

// The start of the program and its main menu.
public class BootTest {
   @Before
   public void mainMenu() throws Exception {
      Game.mainMenu();
      // gameVars[1] is the menu cursor, and UP wraps from the first item to the last (the exit
      // test sees 6). The loop therefore ends on item 0 whatever item an earlier test left.
      while(GameCanvas.gameVars[1] != 0) {
         Game.press(Game.UP);
      }
   }

   @Test
   public void languageChosenOnTheFirstStartIsRememberedByTheNext() throws Exception {
      // With -1 in record 13, the restart shows the language menu (state 31) as on a first start.
      GameCanvas.writeRecordInt(13, -1);
      Game.restart();
      Game.waitForState(31);
      assertEquals(2, Game.canvas().languageCount);
      // Two languages are offered. DOWN picks index 1, whose menu text is German.
      Game.press(Game.DOWN);
      assertEquals(1, GameCanvas.gameVars[1]);
      Game.press(Game.FIRE);
      Game.waitForState(2);
      assertEquals("Neues Spiel", GameCanvas.getString(0));

      Game.restart();
      Game.waitFor("the main menu", new Game.Condition() {
         boolean holds() {
            // This fails at once if the language menu appears, so passing shows the second start
            // went straight to the main menu with the stored language.
            assertFalse(GameCanvas.gameVars[0] == 31);
            return GameCanvas.gameVars[0] == 2;
         }
      });
      assertEquals(1, Game.canvas().languageIndex);
      assertEquals("Neues Spiel", GameCanvas.getString(0));
      Game.canvas().setLanguage(0);
   }

   @Test
   public void upAndDownWalkTheItemsSkippingContinueWhileNothingIsSaved() {
      // Item 1 is skipped: DOWN from item 0 goes to 2, then 3 to 6, and wraps to 0.
      int[] expected = new int[]{2, 3, 4, 5, 6, 0};

      for(int index = 0; index < expected.length; ++index) {
         Game.press(Game.DOWN);
         assertEquals(expected[index], GameCanvas.gameVars[1]);
      }

      Game.press(Game.UP);
      assertEquals(6, GameCanvas.gameVars[1]);
   }

   @Test
   public void leftAndRightOnTheFirstItemSwitchTheHero() {
      int first = GameCanvas.playerVars[0];
      Game.press(Game.RIGHT);
      // The three heroes cycle modulo 3. From hero 0, RIGHT gives 1, and two LEFTs then give 2.
      assertEquals((first + 1) % 3, GameCanvas.playerVars[0]);
      Game.press(Game.LEFT);
      Game.press(Game.LEFT);
      assertEquals((first + 2) % 3, GameCanvas.playerVars[0]);
   }

   @Test
   public void soundModeAndLanguageSetInTheMenuAreRememberedByTheNextStart() throws Exception {
      Game.press(Game.DOWN);
      Game.press(Game.DOWN);
      Game.press(Game.DOWN);
      // Three DOWNs from item 0 land on item 4 because item 1 is skipped. Sound modes run 0 to 3,
      // and RIGHT wraps 3 to 0.
      assertEquals(4, GameCanvas.gameVars[1]);
      int mode = GameCanvas.soundMode;
      Game.press(Game.RIGHT);
      assertEquals(mode >= 3 ? 0 : mode + 1, GameCanvas.soundMode);
      mode = GameCanvas.soundMode;
      // the menu takes no keys for four frames after a sound change
      Game.frames(4);
      Game.press(Game.DOWN);
      // Item 5 is the language, and RIGHT switches it to index 1 at once.
      Game.press(Game.RIGHT);
      assertEquals(1, Game.canvas().languageIndex);
      assertEquals("Neues Spiel", GameCanvas.getString(0));

      // RIGHT never sets -1, so finding the old mode after the restart shows it was read back from
      // the record store.
      GameCanvas.soundMode = -1;
      Game.restart();
      Game.waitForState(2);
      assertEquals(mode, GameCanvas.soundMode);
      assertEquals(1, Game.canvas().languageIndex);
      Game.canvas().setLanguage(0);
   }

   @Test
   public void highScoresShowFiveEmptyPlacesAndTheRightSoftKeyGoesBack() {
      Game.press(Game.DOWN);
      Game.press(Game.DOWN);
      Game.press(Game.FIRE);
      // Two DOWNs reach item 3, the high scores (state 23). With no score saved, each of the five
      // places shows "---" and 0.
      Game.waitForState(23);

      for(int place = 0; place < 5; ++place) {
         assertEquals("---", GameCanvas.choiceLabels[place]);
         assertEquals(0, GameCanvas.recordData[place][0]);
      }

      Game.frames(3);
      Game.press(Game.RIGHT_SOFT);
      Game.waitForState(2);
   }

   @Test
   public void helpShowsFourPagesThatLeftAndRightTurn() {
      Game.press(Game.DOWN);
      Game.press(Game.FIRE);
      Game.waitForState(21);
      assertEquals(0, GameCanvas.gameVars[1]);

      for(int page = 1; page <= 4; ++page) {
         Game.press(Game.RIGHT);
         // Help pages live in gameVars[1]: RIGHT goes 1, 2, 3, then wraps to 0, and LEFT from 0
         // goes to 3.
         assertEquals(page % 4, GameCanvas.gameVars[1]);
      }

      Game.press(Game.LEFT);
      assertEquals(3, GameCanvas.gameVars[1]);
      Game.press(Game.RIGHT_SOFT);
      Game.waitForState(2);
   }

   @Test
   public void exitEndsTheProgram() {
      Game.press(Game.UP);
      assertEquals(6, GameCanvas.gameVars[1]);
      // the game thread ends in exit(): no frames follow the key
      MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(Game.FIRE);
      // Game.press would wait for frames that never come, so the test polls until the current
      // MIDlet is no longer a SonSon. The next @Before then restarts the game.
      Game.waitFor("the MIDlet to end", new Game.Condition() {
         boolean holds() {
            return !(MIDletBridge.getCurrentMIDlet() instanceof SonSon);
         }
      });
   }
}
