/*
 * Plays the game through the Game harness and checks enemies, lost lives, stage endings, saved
 * games, the last stage and the high-score table. Every test starts at the main menu. It sets
 * GameCanvas static fields directly to build a scene, advances frames or presses keys, and waits
 * for numbered game states. It then asserts on the score in gameVars[6], the lives in
 * playerVars[5] and the actor arrays. The private helpers each build one recurring scene: an enemy
 * in front of the hero, the last life lost, the final phase, the big enemy shot down, the hero
 * placed on a lane.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

// Enemies, losing lives, the end of a stage, saved games, the last stage and the high scores.
public class StageTest {
   /**
    * Resets to the main menu before each test, so no test depends on where another one left the
    * game.
    */
   @Before
   public void mainMenu() throws Exception {
      Game.mainMenu();
   }

   private static int[] actor(int slot) {
      return Game.canvas().actors[slot];
   }

   private static void waitForActorState(final int slot, final int state) {
      Game.waitFor("actor " + slot + " in state " + state, new Game.Condition() {
         boolean holds() {
            // In an actor array, index 0 is x, index 1 is y and index 2 is the state; the tests
            // treat a state above 0 as alive.
            return actor(slot)[2] == state;
         }
      });
   }

   // a walker of slots 10-15 right in front of the hero, facing him
   private static int[] enemyAhead(int slot, int distance) {
      int[] enemy = actor(slot);
      // Puts the enemy on the hero's y, distance pixels to his right in fixed point, so a distance
      // of 0 overlaps him. The state is written last, which turns the slot on only once the
      // position and motion fields are set.
      enemy[0] = GameCanvas.playerVars[3] + GameCanvas.intToFixed(distance);
      enemy[1] = GameCanvas.playerVars[4];
      enemy[4] = 0;
      enemy[5] = 1;
      enemy[6] = 0;
      enemy[2] = 1;
      return enemy;
   }

   // the last life lost with that score, until the game-over screen offers its choice
   private static void loseTheLastLife(int score) {
      // Leaves one life and zeroes playerVars[7], the grace counter that the second test shows
      // protects a respawned hero, so the touching enemy is sure to kill.
      GameCanvas.playerVars[5] = 1;
      GameCanvas.playerVars[7] = 0;
      GameCanvas.gameVars[6] = score;
      // The single frame moves the hero to x 60 before the enemy is placed relative to his
      // position.
      GameCanvas.playerVars[3] = GameCanvas.intToFixed(60);
      Game.frames(1);
      enemyAhead(10, 0);
      Game.waitForState(15);
      Game.waitFor("the choice", new Game.Condition() {
         boolean holds() {
            return GameCanvas.gameVars[5] == 1;
         }
      });
   }

   // the next column starts the last phase of the stage; the big enemy comes and walks in
   private static void toLastPhase() {
      GameCanvas.mapPart = 2;
      GameCanvas.mapColumn = 105;
      // The test that uses this asserts that mapPart has moved from 2 to 3 once this wait
      // succeeds.
      waitForActorState(54, 5);
      Game.waitFor("the big enemy to walk in", new Game.Condition() {
         boolean holds() {
            return actor(55)[0] <= GameCanvas.intToFixed(188);
         }
      });
   }

   // throws a shot into each part of the big enemy until it falls
   private static void destroyBigEnemy() {
      for(int slot = 53; slot < 56; ++slot) {
         while(actor(slot)[2] > 0) {
            // bossStates rows 0 to 2 belong to slots 53 to 55, and index 3 reaches 4 when a part
            // falls. A part that is still alive must never show 4.
            assertTrue(GameCanvas.bossStates[slot - 53][3] < 4);
            // Only bullet 0 is used, and it is refilled only when free; the offsets of 16 and 20
            // pixels aim it into the part's body.
            if (!GameCanvas.bulletActive[0]) {
               GameCanvas.bulletX[0] = actor(slot)[0] + GameCanvas.intToFixed(16);
               GameCanvas.bulletBaseX[0] = GameCanvas.bulletX[0];
               GameCanvas.bulletY[0] = actor(slot)[1] + GameCanvas.intToFixed(20);
               GameCanvas.bulletActive[0] = true;
            }

            Game.frames(1);
         }

         assertEquals(4, GameCanvas.bossStates[slot - 53][3]);
      }
   }

   private static void heroAt(int x, int lane) {
      GameCanvas.playerVars[3] = GameCanvas.intToFixed(x);
      GameCanvas.laneRow = lane;
      // Lane y is 38 + 35 × lane − 19, so lane 1 gives 54 and lane 3 gives 124.
      GameCanvas.playerVars[4] = GameCanvas.intToFixed(38 + 35 * lane - 19);
   }

   @Test
   public void enemiesComeInWavesMoveFireAndDieWhenShot() {
      Game.startStage(0);
      Game.waitFor("a wave", new Game.Condition() {
         boolean holds() {
            for(int slot = 10; slot < 70; ++slot) {
               // This scans slots 10 to 69 for any live actor left of x 240.
               if (actor(slot)[2] > 0 && actor(slot)[0] < GameCanvas.intToFixed(240)) {
                  return true;
               }
            }

            return false;
         }
      });

      Game.calm();
      Game.floorEverywhere();
      GameCanvas.itemFlags[0] = 1;
      int[] enemy = enemyAhead(10, 100);
      int x = enemy[0];
      Game.frames(3);
      // Three frames must lower x, which shows the walker is heading toward the hero on its left.
      assertTrue(enemy[0] < x);
      Game.waitFor("the enemy to fire", new Game.Condition() {
         boolean holds() {
            return Game.canvas().enemyShots[0][0] == 1;
         }
      });
      // In an enemy shot, index 0 is the active flag, 2 and 3 are x and y, and 5 and 6 are the
      // velocities; the shot must move left as well.
      int shotX = Game.canvas().enemyShots[0][2];
      Game.frames(2);
      assertTrue(Game.canvas().enemyShots[0][2] < shotX);

      // The shot is removed so it cannot kill the hero while his own shot flies, which would spoil
      // the 100-point check.
      Game.canvas().enemyShots[0][0] = 0;
      int score = GameCanvas.gameVars[6];
      Game.press(Game.FIRE);
      waitForActorState(10, -2);
      assertEquals(score + 100, GameCanvas.gameVars[6]);
      waitForActorState(10, 0);

      // an enemy of slots 20-24 animates without showing the enemy shot's frames 98 and 99
      enemy = enemyAhead(20, 100);
      for(int frame = 0; frame < 8; ++frame) {
         Game.frames(1);
         // Index 10 is the animation frame.
         assertTrue(enemy[10] < 98 || enemy[10] > 99);
      }
   }

   @Test
   public void touchingAnEnemyOrAShotCostsALifeAndTheHeroComesBackWithGrace() {
      Game.startStage(0);
      Game.calm();
      Game.floorEverywhere();
      int lives = GameCanvas.playerVars[5];
      enemyAhead(10, 0);
      Game.frames(2);
      assertTrue(GameCanvas.playerDying);
      Game.waitFor("the hero to come back", new Game.Condition() {
         boolean holds() {
            return !GameCanvas.playerDying;
         }
      });
      assertEquals(lives - 1, GameCanvas.playerVars[5]);
      // A positive playerVars[7] after the respawn is the grace period, so the second touch within
      // 3 frames leaves the hero alive.
      assertTrue(GameCanvas.playerVars[7] > 0);
      Game.calm();
      GameCanvas.playerVars[3] = GameCanvas.intToFixed(60);
      Game.frames(1);
      enemyAhead(11, 0);
      Game.frames(3);
      assertFalse(GameCanvas.playerDying);

      Game.calm();
      GameCanvas.playerVars[7] = 0;
      int[] shot = Game.canvas().enemyShots[0];
      // The shot starts 30 pixels right of and 8 pixels below the hero and moves at −4 pixels per
      // frame toward him; the active flag is set last.
      shot[2] = GameCanvas.playerVars[3] + GameCanvas.intToFixed(30);
      shot[3] = GameCanvas.playerVars[4] + GameCanvas.intToFixed(8);
      shot[5] = GameCanvas.intToFixed(-4);
      shot[6] = 0;
      shot[0] = 1;
      Game.waitFor("the shot to kill the hero", new Game.Condition() {
         boolean holds() {
            return GameCanvas.playerDying;
         }
      });
   }

   @Test
   public void withNoLivesLeftTheGameOverScreenOffersContinueOrQuit() {
      Game.calmStage(0);
      loseTheLastLife(500);
      // FIRE on the default choice continues: state 6, the score back to 0, and lives again above
      // 0.
      Game.press(Game.FIRE);
      Game.waitForState(6);
      assertEquals(0, GameCanvas.gameVars[6]);
      Game.waitFor("the hero to come back", new Game.Condition() {
         boolean holds() {
            return !GameCanvas.playerDying;
         }
      });
      assertTrue(GameCanvas.playerVars[5] > 0);

      Game.calm();
      loseTheLastLife(0);
      // DOWN moves the choice to 1, and FIRE then goes to state 2.
      Game.press(Game.DOWN);
      assertEquals(1, GameCanvas.gameVars[1]);
      Game.press(Game.FIRE);
      Game.waitForState(2);
   }

   @Test
   public void aStageEndsWithItsPrizeAndASavedGameContinuesWithTheNextStage() {
      Game.startStage(2);
      Game.calm();
      Game.floorEverywhere();
      toLastPhase();
      assertEquals(3, GameCanvas.mapPart);
      destroyBigEnemy();
      // After the fall, gameVars[3] is 1 and the stage is still 2 until the prize, whose index 3
      // reaches 2 on landing, is collected.
      assertEquals(1, GameCanvas.gameVars[3]);
      assertEquals(2, GameCanvas.stage);
      Game.waitFor("the prize to land", new Game.Condition() {
         boolean holds() {
            return GameCanvas.prize[3] == 2;
         }
      });
      int score = GameCanvas.gameVars[6];
      // Putting the hero on the prize's x in lane 3 reaches state 18 with 4000 points added.
      heroAt(GameCanvas.fixedToInt(GameCanvas.prize[0]), 3);
      Game.waitForState(18);
      assertEquals(score + 4000, GameCanvas.gameVars[6]);
      score = GameCanvas.gameVars[6];
      int lives = GameCanvas.playerVars[5];
      Game.press(Game.DOWN);
      Game.press(Game.FIRE);
      Game.waitForState(2);
      assertEquals(1, GameCanvas.gameVars[1]);

      // Zeroing playerVars[0] and the score shows that continuing restores them: stage 2,
      // playerVars[0] at 2, and the same score and lives.
      GameCanvas.playerVars[0] = 0;
      GameCanvas.gameVars[6] = 0;
      Game.press(Game.FIRE);
      Game.waitForState(6);
      assertEquals(2, GameCanvas.stage);
      assertEquals(2, GameCanvas.playerVars[0]);
      assertEquals(score, GameCanvas.gameVars[6]);
      assertEquals(lives, GameCanvas.playerVars[5]);
   }

   @Test
   public void theLastStageEndsAtTheSpecialItemThenTheSecondRoundThenTheResults() {
      Game.startStage(0);

      for(int round = 1; round <= 2; ++round) {
         // through the prompt after a stage into stage 8, its last block, where the screen stops
         GameCanvas.stage = 8;
         // gameVars[3] set to 2 with stage 8 leads to the state-18 prompt, and FIRE there enters
         // the final stage.
         GameCanvas.gameVars[3] = 2;
         Game.waitForState(18);
         Game.press(Game.FIRE);
         Game.waitForState(6);
         assertEquals(1, GameCanvas.finalStage);
         Game.calm();
         GameCanvas.previewBlock = 1;
         GameCanvas.mapPart = 1;
         GameCanvas.mapColumn = 105;
         Game.waitFor("the special item", new Game.Condition() {
            boolean holds() {
               // stageFlags[1] holds the special item's x; the hero is set 8 pixels to its left.
               return GameCanvas.screenStopped == 1 && GameCanvas.stageFlags[0] == 1;
            }
         });
         assertEquals(2, GameCanvas.mapPart);
         Game.calm();
         heroAt(GameCanvas.stageFlags[1] - 8, 1);
         Game.waitForState(8);
         // At state 8, gameVars[8] is 1 in round 1 and 0 in round 2. Only round 1 goes back to
         // state 6 with 10000 points, and the loop repeats for round 2.
         assertEquals(round == 1 ? 1 : 0, GameCanvas.gameVars[8]);
         int score = GameCanvas.gameVars[6];
         Game.press(Game.FIRE);
         if (round == 1) {
            Game.waitForState(6);
            assertEquals(score + 10000, GameCanvas.gameVars[6]);
            assertEquals(1, GameCanvas.gameVars[8]);
         }
      }

      // FIRE after round 2 leads to state 26.
      Game.waitForState(26);
   }

   @Test
   public void aScoreAboveTheFifthPlaceAsksForANameThatTheHighScoresShow() {
      Game.calmStage(1);
      loseTheLastLife(1234);
      Game.press(Game.DOWN);
      Game.press(Game.FIRE);
      // A score of 1234 leads to name entry in state 29. The keys UP, RIGHT, UP, UP make the name
      // begin "AB ".
      Game.waitForState(29);
      Game.press(Game.UP);
      Game.press(Game.RIGHT);
      Game.press(Game.UP);
      Game.press(Game.UP);
      Game.press(Game.FIRE);
      Game.waitForState(23);
      assertTrue(GameCanvas.choiceLabels[0].startsWith("AB "));
      // The new entry takes row 0 with 1234 and a 1 equal to the stage played, and row 1 holds 0.
      assertEquals(1234, GameCanvas.recordData[0][0]);
      assertEquals(1, GameCanvas.recordData[0][1]);
      assertEquals(0, GameCanvas.recordData[1][0]);
   }
}
