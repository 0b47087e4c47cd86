/*
 * Checks through the running game which track plays on which sound channel: the menu music, the
 * start jingle and stage music, and the item and life-loss effects. It also checks that nothing
 * plays with the sound off. A track counts as playing only when trackIds names it on that channel
 * and the channel's Player is STARTED.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;
import org.junit.Before;
import org.junit.Test;

// Which player plays on which channel, through the running game.
public class SoundTest {
   @Before
   public void mainMenu() throws Exception {
      Game.mainMenu();
   }

   static boolean playing(int channel, int track) {
      return GameCanvas.trackIds[channel] == track && GameCanvas.players[channel] != null && GameCanvas.players[channel].getState() == Player.STARTED;
   }

   static void waitPlaying(final int channel, final int track) {
      Game.waitFor("track " + track + " on channel " + channel, new Game.Condition() {
         boolean holds() {
            return playing(channel, track);
         }
      });
   }

   @Test
   public void menuMusicPlaysWhileTheSoundIsOnAndStopsWhenItIsSetOff() {
      // Track 11 on channel 0 is the menu music. On item 4, LEFT lowers the sound mode to 0,
      // waiting four frames after each change until the menu takes keys again.
      waitPlaying(0, 11);
      while(GameCanvas.gameVars[1] != 4) {
         Game.press(Game.DOWN);
      }

      while(GameCanvas.soundMode != 0) {
         Game.press(Game.LEFT);
         Game.frames(4);
      }

      assertFalse(playing(0, 11));
      // Mode 1 does not start the menu music at once. It plays only after the menu is entered
      // again, here through the high scores.
      Game.press(Game.RIGHT);
      Game.frames(4);
      assertEquals(1, GameCanvas.soundMode);
      assertFalse(playing(0, 11));

      // back into the menu through the high scores
      Game.press(Game.UP);
      Game.press(Game.FIRE);
      Game.waitForState(23);
      Game.frames(3);
      Game.press(Game.RIGHT_SOFT);
      Game.waitForState(2);
      Game.frames(2);
      assertTrue(playing(0, 11));
   }

   @Test
   public void aNewGamePlaysTheStartJingleThenTheStageMusic() {
      Game.startStage(0);
      // A new game plays track 0 on channel 1 first, and the stage music, track 1 on channel 0,
      // may only follow it.
      waitPlaying(1, 0);
      assertFalse(playing(0, 1));
      waitPlaying(0, 1);
   }

   @Test
   public void pickingUpAnItemAndLosingALifePlayTheirEffects() {
      Game.calmStage(0);
      waitPlaying(0, 1);
      Game.itemUnderHero(5);
      waitPlaying(1, 4);
      // The item plays track 4 on channel 1. An enemy in actor slot 10, placed on the hero, then
      // costs a life, which plays track 13.
      int[] enemy = Game.canvas().actors[10];
      enemy[0] = GameCanvas.playerVars[3];
      enemy[1] = GameCanvas.playerVars[4];
      enemy[2] = 1;
      waitPlaying(1, 13);
   }

   @Test
   public void withTheSoundOffAGameStartsAndPlaysSilently() throws Exception {
      // Record 11 holds the sound mode and 0 is off. The restart reads it, and the end writes 2
      // back for later tests.
      GameCanvas.writeRecordInt(11, 0);
      Game.restart();
      Game.toMainMenu();
      Game.calmStage(0);
      Game.frames(25);
      Game.itemUnderHero(5);
      Game.frames(5);

      // After play and an item pickup, no channel may have a started Player.
      for(int channel = 0; channel < 4; ++channel) {
         assertFalse(GameCanvas.players[channel] != null && GameCanvas.players[channel].getState() == Player.STARTED);
      }

      GameCanvas.writeRecordInt(11, 2);
   }
}
