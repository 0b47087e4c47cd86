import java.lang.reflect.Method;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

// Runs the game in MicroEmulator headless, in the test's own JVM (its classes come from the test's
// class path, so the test reads the same GameCanvas statics the game uses), and plays it by keys.
final class Game {
   static final int UP = -1;
   static final int DOWN = -2;
   static final int LEFT = -3;
   static final int RIGHT = -4;
   static final int FIRE = -5;
   static final int LEFT_SOFT = -6;
   static final int RIGHT_SOFT = -7;

   private static boolean booted;

   private Game() {
   }

   // the first start of the JVM boots MicroEmulator with a fresh record store
   static void boot() {
      // The flag is set before the thread starts, so a second call never boots a second emulator.
      if (!booted) {
         booted = true;
         // The emulator runs on its own thread; boot returns only once the game canvas shows.
         new Thread(new Runnable() {
            public void run() {
               Headless.main(new String[]{"--quiet", "--usesystemclassloader", "--resizableDevice", "240", "320", "SonSon"});
            }
         }).start();
         waitForStart();
      }
   }

   // until SonSon's startApp has shown the canvas
   private static void waitForStart() {
      waitFor("the game to start", new Condition() {
         boolean holds() {
            return MIDletBridge.getCurrentMIDlet() instanceof SonSon && MIDletBridge.getMIDletAccess().getDisplayAccess() != null && MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent() instanceof GameCanvas2;
         }
      });
   }

   // a new start of the program, as the launcher does it: the old MIDlet is destroyed, its game
   // thread ended (on a phone the VM ends with it), a new SonSon started on the same record store
   static void restart() throws Exception {
      // Eight spare places allow for threads started after activeCount; enumerate drops any that
      // do not fit.
      Thread[] threads = new Thread[Thread.activeCount() + 8];
      int count = Thread.enumerate(threads);

      for(int index = 0; index < count; ++index) {
         StackTraceElement[] stack = threads[index].getStackTrace();
         for(int frame = 0; frame < stack.length; ++frame) {
            // The game thread is the one running GameCanvas2.run. It is stopped so that only the
            // new start's thread drives the shared GameCanvas statics.
            if (stack[frame].getClassName().equals("GameCanvas2") && stack[frame].getMethodName().equals("run")) {
               threads[index].stop();
               // Waits at most two seconds for the stopped thread to end.
               threads[index].join(2000);
               break;
            }
         }
      }

      // startMidlet is private in Common, so it is reached by reflection and given the current
      // MIDletAccess.
      Method start = Common.class.getDeclaredMethod("startMidlet", Class.class, MIDletAccess.class);
      start.setAccessible(true);
      start.invoke(MIDletBridge.getMicroEmulator(), SonSon.class, MIDletBridge.getMIDletAccess());
      waitForStart();
   }

   // the main menu, after a new start if the game is elsewhere or has ended
   static void mainMenu() throws Exception {
      boot();
      // A new start is made when the MIDlet has ended or the game is in any state but 2.
      if (!(MIDletBridge.getCurrentMIDlet() instanceof SonSon) || GameCanvas.gameVars[0] != 2) {
         restart();
      }

      toMainMenu();
   }

   // waits for the main menu, choosing English first if the language menu shows
   static void toMainMenu() {
      waitFor("the language menu or the main menu", new Condition() {
         boolean holds() {
            // && binds tighter than ||, so gameVars[7] == 2 is required only for state 2, not for
            // state 31.
            return GameCanvas.gameVars[0] == 31 || GameCanvas.gameVars[0] == 2 && GameCanvas.gameVars[7] == 2;
         }
      });
      if (GameCanvas.gameVars[0] == 31) {
         press(FIRE);
      }

      waitForState(2);
   }

   static GameCanvas canvas() {
      return (GameCanvas)MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
   }

   // a new game from the main menu with the chosen hero, the intro skipped, until play
   static void startStage(int hero) {
      // hero must be 0 to 2, the values RIGHT cycles through, or this loop never ends.
      while(GameCanvas.playerVars[0] != hero) {
         press(RIGHT);
      }

      press(FIRE);
      waitForState(4);
      // The right soft key skips the intro (state 4). The two frames after state 6 let play run
      // before the test acts.
      press(RIGHT_SOFT);
      waitForState(6);
      frames(2);
   }

   // no waves, actors nor enemy shots: nothing that could kill the hero while a test plays
   static void calm() {
      for(int index = 0; index < GameCanvas.scratchBytes.length; ++index) {
         GameCanvas.scratchBytes[index] = 0;
      }

      // All 70 actor slots get state 0 in field 2, the same field StageTest waits on.
      for(int slot = 0; slot < 70; ++slot) {
         canvas().actors[slot][2] = 0;
      }

      for(int shot = 0; shot < 19; ++shot) {
         canvas().enemyShots[shot][0] = 0;
      }
   }

   // floor everywhere on every lane, no items, no map actors
   static void floorEverywhere() {
      for(int row = 0; row < 6; ++row) {
         for(int col = 0; col < 32; ++col) {
            GameCanvas.tileMapA[row][col] = col < 16 ? 1 : 0;
            GameCanvas.tileMapB[row][col] = col < 15 ? 1 : 0;
         }
      }
   }

   // a calm stage with floor everywhere, the hero standing at x 60 on lane 3
   static void calmStage(int hero) {
      startStage(hero);
      calm();
      floorEverywhere();
      waitStanding(3);
      // x is set only after the hero stands, so the landing cannot move him off 60.
      GameCanvas.playerVars[3] = GameCanvas.intToFixed(60);
      frames(1);
   }

   static void waitStanding(final int lane) {
      waitFor("the hero on lane " + lane, new Condition() {
         boolean holds() {
            // The hero's y on a lane is 38 + 35 * lane - 19; lane 3 gives 124.
            return !GameCanvas.changingLane && GameCanvas.laneRow == lane && GameCanvas.playerVars[4] == GameCanvas.intToFixed(38 + 35 * lane - 19);
         }
      });
   }

   // an item where the hero stands, just after the map has shifted a column (it shifts every 8
   // frames; the frame of the shift sets the phase to 0 before it moves the columns)
   static void itemUnderHero(int item) {
      waitFor("a column shift", new Condition() {
         boolean holds() {
            // Phases -4 to -1 are seen only in the first frames after a shift, which leaves time
            // to place the item before the next one.
            return GameCanvas.scrollPhase < 0 && GameCanvas.scrollPhase >= -4;
         }
      });
      // + binds before >>, so the whole sum is shifted. A phase of -2 adds 10 pixels to the hero's
      // x.
      int col = GameCanvas.playerVars[3] + GameCanvas.intToFixed(8 - GameCanvas.scrollPhase) >> 20;
      GameCanvas.tileMapA[GameCanvas.laneRow][col + 16] = item;
   }

   static void press(int keyCode) {
      MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
      // The key is held for one frame, then released for two, so the game sees the release before
      // the next key.
      frames(1);
      MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
      frames(2);
   }

   static void hold(int keyCode, int frames) {
      MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
      frames(frames);
      MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
      frames(1);
   }

   // waits until the game thread has run that many more frames
   static void frames(int frames) {
      for(int frame = 0; frame < frames; ++frame) {
         // A frame counts once lastFrameTime has changed; each pass waits for one change.
         final long tick = GameCanvas.lastFrameTime;
         waitFor("a frame", new Condition() {
            boolean holds() {
               return GameCanvas.lastFrameTime != tick;
            }
         });
      }
   }

   static void waitForState(final int state) {
      waitFor("state " + state, new Condition() {
         boolean holds() {
            // A state counts only once gameVars[7] is nonzero, not on the frame it is entered.
            return GameCanvas.gameVars[0] == state && GameCanvas.gameVars[7] != 0;
         }
      });
   }

   static void waitFor(String what, Condition condition) {
      // Every wait fails after 30 seconds, naming what it waited for and the state the game was
      // in.
      long end = System.currentTimeMillis() + 30000L;

      while(!condition.holds()) {
         if (System.currentTimeMillis() > end) {
            throw new AssertionError("timed out waiting for " + what + " (state " + GameCanvas.gameVars[0] + ")");
         }

         // Polls every 2 ms between checks.
         GameCanvas.sleepMs(2);
      }
   }

   abstract static class Condition {
      abstract boolean holds();
   }
}
