/*
 * Runs the whole game as one state machine. run() loops forever: it calls stepState() to advance
 * the state held in GameCanvas.gameVars[0], then repaints, and drawState() renders that state.
 * Most states use gameVars[7] as a handshake. stepState sets it to 0 to prepare and to 1 to ask
 * for a frame; drawState turns 1 into 2 and sets screenDrawn, and the next step sees 2 and moves
 * on. During play, updateGame() runs spawning, scrolling, player, collision, bonus and sound
 * updates in a fixed order, and drawGame() builds each frame from a scrolled background kept in
 * two offscreen buffers plus a 16-pixel strip. Settings, the saved run and the high-score table go
 * through GameCanvas record helpers at fixed indices.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements Runnable, and run() below is the endless game loop. Nearly all game state is static
 * in GameCanvas, so this class and the painting path read and write the same fields.
 */
final class GameCanvas2 extends GameCanvas implements Runnable {
   /**
    * Reads /main.tmr in a fixed order: header ints, language names, backdrop bytes, then logo
    * bytes. It then picks the first state: 30 normally, or the language menu 31 when several
    * languages exist and none is saved.
    */
   GameCanvas2(SonSon midlet) {
      super.midlet = midlet;
      // The sizes match the loops below. Sprites uses slots 0..10, since state 5 loads eleven.
      // Images holds the 19 images read in state 24 plus one more at index 19.
      super.sprites = new Image[11];
      super.images = new Image[20];
      // Stays -1 on a fresh save, and that is what sends a build with several languages to the
      // language menu.
      int language = -1;
      // Full-screen mode is set before getWidth/getHeight, so the stored size is the whole display
      // rather than the area left beside a title or soft-key bar.
      this.setFullScreenMode(true);
      super.screenWidth = this.getWidth();
      super.screenHeight = this.getHeight();
      this.initSpriteTable();
      GameCanvas.sfxChannels[0] = 0;
      GameCanvas.sfxChannels[1] = 0;
      GameCanvas.gameVars[8] = 0;
      // State 30 runs first unless the language menu is needed. It shows the logo, creates the
      // scroll buffers and hands over to state 24, which loads /data.tmr.
      GameCanvas.gameVars[0] = 30;
      // The reads must follow the file's layout. Swapping any two would hand the wrong block to
      // the next call.
      super.resources.open("/main.tmr");
      super.headerInts = super.resources.readInts();
      super.languageCount = super.headerInts[0];
      GameCanvas.languageNames = super.resources.readStrings();
      byte[] backBytes = super.resources.readBytes();
      super.backImage = Image.createImage(backBytes, 0, backBytes.length);
      byte[] logoBytes = super.resources.readBytes();
      super.logoImage = Image.createImage(logoBytes, 0, logoBytes.length);
      this.loadResources();
      // On a first run the language index is reset. If resetSaveData reports failure, the screen
      // handshake is rewound and sfxChannels[0] is set to 4.
      if (GameCanvas.isFreshSave()) {
         super.languageIndex = -1;
         if (!this.resetSaveData()) {
            GameCanvas.gameVars[7] = 0;
            GameCanvas.screenDrawn = 0;
            GameCanvas.sfxChannels[0] = 4;
         }
      } else {
         // Record 13 holds the language index chosen earlier.
         language = GameCanvas.readRecordInt(13);
      }

      // several languages and none chosen yet: show the language menu first
      if (super.languageCount > 1 && language < 0) {
         // The first language row starts highlighted. The return skips setLanguage until state 31
         // confirms a choice.
         GameCanvas.gameVars[7] = 1;
         GameCanvas.gameVars[0] = 31;
         GameCanvas.gameVars[1] = 0;
         return;
      }

      // Reached with a saved language, or with a single language, where language may still be -1.
      this.setLanguage(language);
   }

   /**
    * Does per-state catch-up drawing and music requeueing, then clears every input latch and waits
    * 100 ms. Setting musicStarted to 1 stops updateTimers from starting the stage track by itself,
    * and playingEffect 0 drops any effect lock.
    */
   public final void drawResumeScreen(Graphics g) {
      switch (GameCanvas.gameVars[0]) {
         case 1:
            if (GameCanvas.gameVars[7] == 0) {
               this.drawBackdrop(g, 0);
               GameCanvas.setRgbColor(g, 16777215);
               this.drawTextAt(g, GameCanvas.getString(40), 0 + this.centerOffsetX(GameCanvas.getString(40)), 108);
            }
            break;
         case 2:
         case 21:
         case 23:
            // States 2, 21 and 23 are menu screens, so only the menu track is queued again, and
            // only when sound is on.
            if (GameCanvas.soundMode != 0) {
               this.queueMidi(GameCanvas.trackIds[0]);
            }
            break;
         case 6:
            // During play with no prize active and the special item not taken, the state switches
            // to 11, which opens the pause menu on the next step. Returning here skips the input
            // reset below; otherwise control falls into the drawing of states 9 and 11.
            if (GameCanvas.gameVars[3] == 0 && GameCanvas.stageFlags[0] != 3) {
               GameCanvas.gameVars[0] = 11;
               return;
            }
            // falls through
         case 9:
         case 11:
            this.drawGame(g);
            if (GameCanvas.gameVars[0] != 23) {
               GameCanvas.sessionCounter = -99;
            }

            // Once the prize has been collected (gameVars[3] == 2), the input latches are left as
            // they are.
            if (GameCanvas.gameVars[3] == 2) {
               return;
            }
            break;
         case 15:
         case 18:
            this.drawGame(g);
            break;
         case 30:
         case 31:
            this.drawBackdrop(g, 0);
            GameCanvas.setRgbColor(g, 16777215);
            break;
         default:
            break;
      }

      // Clearing both the held-key bits and the edge value keeps a key pressed before the
      // interruption from acting after it.
      super.inputBits = 0;
      super.keyDown = false;
      GameCanvas.keyPressed = 0;
      GameCanvas.musicStarted = 1;
      GameCanvas.playingEffect = 0;
      GameCanvas.sleepMs(100);
   }

   /**
    * Drops input and stops all four MIDI channels. It sends play into the pause menu only when
    * play was running, its frame had been drawn (gameVars[7] == 2), and no prize or special item
    * was pending. The 200 ms sleep follows in every case.
    */
   public final void onPause() {
      super.inputBits = 0;
      super.keyDown = false;

      for(int channel = 0; channel < 4; ++channel) {
         this.stopMidi(channel);
      }

      switch (GameCanvas.gameVars[0]) {
         case 6:
            if (GameCanvas.gameVars[3] == 0 && GameCanvas.gameVars[7] == 2 && GameCanvas.stageFlags[0] != 3) {
               GameCanvas.gameVars[0] = 11;
            }
            break;
         default:
            break;
      }

      GameCanvas.sleepMs(200);
   }

   protected final void showNotify() {
      // Only flags a repaint. run() then paints once without stepping the state, so showing the
      // canvas never advances the game.
      super.midlet.needsRepaint = true;
   }

   protected final void hideNotify() {
      // Losing visibility is handled exactly like a pause.
      this.onPause();
   }

   /**
    * Each pass either serves a pending repaint or does one game step, then paces itself toward one
    * frame per 100 ms. Any exception leaves the inner loop and the outer loop starts it again, so
    * a failing step is skipped rather than ending the thread.
    */
   public final void run() {
      while(true) {
         try {
            while(true) {
               // A repaint request from showNotify is served alone, so no input is read and no
               // state step happens on that pass.
               if (super.midlet.needsRepaint) {
                  this.repaint();
                  this.serviceRepaints();
                  Thread.yield();
                  super.midlet.needsRepaint = false;
               } else {
                  // Key edges are computed before stepping, so stepState sees this frame's presses
                  // in keyPressed.
                  this.updateKeyEdges();
                  // a slow frame during play runs an extra game step
                  if (GameCanvas.gameVars[0] == 6 && GameCanvas.frameTime > 400L) {
                     this.stepState();
                  }

                  this.stepState();
                  // Pending MIDI is serviced after the step that may have queued it and before the
                  // frame is drawn.
                  this.updatePendingMidi();
                  this.repaint();
                  this.serviceRepaints();
                  Thread.yield();
               }

               // lastFrameTime is stamped before the sleep, so frameTime covers the previous sleep
               // plus this pass's work. With 30 ms of work: pass A measures 30 and sleeps 70, pass
               // B measures 100 and sleeps only 5, and pass C measures 35 and sleeps 65.
               GameCanvas.frameTime = System.currentTimeMillis() - GameCanvas.lastFrameTime;
               GameCanvas.lastFrameTime = System.currentTimeMillis();
               // Outside 1..94 ms, including a zero reading, the loop only sleeps 5 ms.
               if (GameCanvas.frameTime > 0L && GameCanvas.frameTime < 95L) {
                  Thread.sleep(100L - GameCanvas.frameTime);
               } else {
                  Thread.sleep(5L);
               }
            }
         } catch (Exception e) {
         }
      }
   }

   /**
    * Performs one step of the state in gameVars[0]. Each case sets itself up (gameVars[7] == 0),
    * waits for drawState, or advances once gameVars[7] reaches 2. Unknown states do nothing.
    */
   private void stepState() {
      switch (GameCanvas.gameVars[0]) {
         // State 0 resets the run. With gameVars[8] set (state 7 toggles it), it goes straight to
         // level loading in state 5 instead of the title menu in state 1.
         case 0:
            if (GameCanvas.gameVars[7] == 0) {
               this.resetGame();
               this.stopTrack(GameCanvas.trackIds[1]);
               this.stopTrack(GameCanvas.trackIds[0]);
               // Track 1 starts on channel 0 only when going straight into a level; the menu path
               // leaves music to state 1.
               if (GameCanvas.gameVars[8] != 0) {
                  this.playMidi(1, 0);
               }

               GameCanvas.gameVars[7] = 1;
               return;
            }

            if (GameCanvas.gameVars[7] == 2) {
               GameCanvas.gameVars[7] = 0;
               GameCanvas.screenDrawn = 0;
               GameCanvas.gameVars[0] = GameCanvas.gameVars[8] == 0 ? 1 : 5;
            }
            return;
         // State 1 loads the title-menu sprites while the loading bar steps from 20 to 100.
         case 1:
            if (GameCanvas.gameVars[7] == 0) {
               // Drops every sprite reference first, so the previous set can be garbage-collected
               // before the new images are created.
               for(int index = 0; index < 11; ++index) {
                  if (super.sprites[index] != null) {
                     super.sprites[index] = null;
                  }
               }

               int barColor = 2068479;
               this.showLoadingBar(70, 180, 20, barColor);
               super.sprites[0] = this.getImage(0);
               super.sprites[1] = this.getImage(16);
               this.showLoadingBar(70, 180, 40, barColor);
               super.sprites[2] = this.getImage(17);
               super.sprites[3] = this.getImage(3);
               super.sprites[4] = this.getImage(19);
               this.showLoadingBar(70, 180, 60, barColor);
               super.sprites[6] = this.getImage(6);
               super.sprites[7] = this.getImage(7);
               GameCanvas.menuSelection = 0;
               GameCanvas.stageUnlocks[10] = 0;
               GameCanvas.stageUnlocks[11] = 0;
               GameCanvas.musicStarted = 0;
               this.showLoadingBar(70, 180, 80, barColor);
               // Stage 1 makes row 1 unreachable (see the row movement in state 2), so the cursor
               // starts on row 0. Any other stage read back from record 0 starts it on row 1.
               GameCanvas.gameVars[1] = GameCanvas.stage == 1 ? 0 : 1;
               GameCanvas.stageUnlocks[0] = 0;
               GameCanvas.stageUnlocks[1] = 0;
               GameCanvas.gameVars[7] = 1;
               // soundMode is forced to 2 around playMidi(11, 0) and then restored, after which
               // record 11 overwrites it, so the stored setting is what state 2 uses.
               int savedMode = GameCanvas.soundMode;
               GameCanvas.soundMode = 2;
               this.playMidi(11, 0);
               GameCanvas.soundMode = savedMode;
               GameCanvas.soundMode = GameCanvas.readRecordInt(11);
               this.showLoadingBar(70, 180, 100, barColor);
               return;
            }

            if (GameCanvas.gameVars[7] == 2) {
               GameCanvas.gameVars[7] = 0;
               GameCanvas.screenDrawn = 0;
               this.setSoftKeys(5, 1);
               GameCanvas.gameVars[0] = 2;
               this.queueMidi(GameCanvas.trackIds[0]);
            }
            return;
         // State 2 is the title menu. gameVars[7] is set to 1 every step, so the menu is redrawn
         // every frame. Nothing is processed until drawState has reported a frame through
         // screenDrawn.
         case 2:
            GameCanvas.gameVars[7] = 1;
            if (GameCanvas.screenDrawn != 1) {
               return;
            }

            // While inputDelay counts down after a sound change, only the animation advances and
            // keys are ignored. A value of 4 makes the next four steps skip input.
            if (super.inputDelay > 0) {
               ++super.statusFlag;
               // menuSelection counts steps. Every third step flips stageUnlocks[10] between 0 and
               // 1, the sprite column drawn beside the title. stageUnlocks[11] cycles 0..4 and is
               // the arrow offset used in drawState.
               ++GameCanvas.menuSelection;
               ++GameCanvas.stageUnlocks[11];
               GameCanvas.stageUnlocks[11] %= 5;
               if (GameCanvas.menuSelection % 3 == 0) {
                  GameCanvas.menuSelection = 0;
                  ++GameCanvas.stageUnlocks[10];
                  GameCanvas.stageUnlocks[10] %= 2;
               }

               --super.inputDelay;
               return;
            }

            // stageUnlocks[0] stays 0 while the menu takes input. Starting a new game sets it to
            // 1, after which only the countdown at the end of this case runs.
            if (GameCanvas.stageUnlocks[0] == 0) {
               ++super.statusFlag;
               ++GameCanvas.menuSelection;
               ++GameCanvas.stageUnlocks[11];
               GameCanvas.stageUnlocks[11] %= 5;
               if (GameCanvas.menuSelection % 3 == 0) {
                  GameCanvas.menuSelection = 0;
                  ++GameCanvas.stageUnlocks[10];
                  GameCanvas.stageUnlocks[10] %= 2;
               }

               // Row 0 cycles the character in playerVars[0] through 0..2 in either direction. Row
               // 1 shows the character saved with the run, which resetGame reads from record 3.
               if (GameCanvas.gameVars[1] == 0) {
                  if ((GameCanvas.keyPressed & 65536) == 0 && (GameCanvas.keyPressed & 16) == 0) {
                     if ((GameCanvas.keyPressed & 262144) != 0 || (GameCanvas.keyPressed & 64) != 0) {
                        ++GameCanvas.playerVars[0];
                        GameCanvas.playerVars[0] %= 3;
                        GameCanvas.eventFlags[3] = true;
                     }
                  } else {
                     --GameCanvas.playerVars[0];
                     if (GameCanvas.playerVars[0] < 0) {
                        GameCanvas.playerVars[0] = 2;
                     }

                     GameCanvas.eventFlags[3] = true;
                  }
               } else if (GameCanvas.gameVars[1] == 1) {
                  GameCanvas.playerVars[0] = GameCanvas.playerVars[1];
               }

               // One horizontal key pair: on row 4 it steps soundMode down with wrap and stores it
               // in record 11, and on row 5 it steps the language back. Any such press zeroes
               // gameVars[7] and screenDrawn, so the next step waits for a fresh frame.
               if ((GameCanvas.keyPressed & 16) != 0 || (GameCanvas.keyPressed & 65536) != 0) {
                  if (GameCanvas.gameVars[1] == 4) {
                     if (GameCanvas.soundMode != 0) {
                        GameCanvas.eventFlags[3] = true;
                     }

                     // From 0 this wraps to 3; from 2 it gives 1.
                     GameCanvas.soundMode = GameCanvas.soundMode != 0 ? GameCanvas.soundMode - 1 : 3;
                     super.inputDelay = 4;
                     this.applySoundMode(GameCanvas.soundMode);
                     GameCanvas.writeRecordInt(11, GameCanvas.soundMode);
                  }

                  if (GameCanvas.gameVars[1] == 5) {
                     // Stepping back from index 0, or from -1, wraps to the last language: with
                     // languageCount 3 and index 0 the result is 2.
                     this.setLanguage((super.languageIndex <= 0 ? super.languageCount : super.languageIndex) - 1);
                  }

                  GameCanvas.gameVars[7] = 0;
                  GameCanvas.screenDrawn = 0;
               }

               // The other horizontal key pair: it steps soundMode up with wrap (3 becomes 0) or
               // moves to the next language. It too forces a fresh frame before input is read
               // again.
               if ((GameCanvas.keyPressed & 64) != 0 || (GameCanvas.keyPressed & 262144) != 0) {
                  if (GameCanvas.gameVars[1] == 4) {
                     if (GameCanvas.soundMode != 0) {
                        GameCanvas.eventFlags[3] = true;
                     }

                     GameCanvas.soundMode = GameCanvas.soundMode >= 3 ? 0 : GameCanvas.soundMode + 1;
                     this.applySoundMode(GameCanvas.soundMode);
                     super.inputDelay = 4;
                     GameCanvas.writeRecordInt(11, GameCanvas.soundMode);
                  }

                  if (GameCanvas.gameVars[1] == 5) {
                     // From the last index this wraps to 0.
                     this.setLanguage(super.languageIndex >= super.languageCount - 1 ? 0 : super.languageIndex + 1);
                  }

                  GameCanvas.gameVars[7] = 0;
                  GameCanvas.screenDrawn = 0;
               }

               // The vertical keys move among rows 0..6 with wrap, skipping row 1 when stage is 1.
               // Going forward from row 0 lands on 2, going back from 2 lands on 0, and going back
               // from 0 wraps to 6. statusFlag is zeroed, so the long-description scroll in
               // drawState restarts.
               if ((GameCanvas.keyPressed & 524288) == 0 && (GameCanvas.keyPressed & 256) == 0) {
                  if ((GameCanvas.keyPressed & 131072) != 0 || (GameCanvas.keyPressed & 4) != 0) {
                     super.statusFlag = 0;
                     --GameCanvas.gameVars[1];
                     if (GameCanvas.gameVars[1] == 1 && GameCanvas.stage == 1) {
                        --GameCanvas.gameVars[1];
                     }

                     if (GameCanvas.gameVars[1] < 0) {
                        GameCanvas.gameVars[1] = 6;
                     }

                     GameCanvas.eventFlags[3] = true;
                  }
               } else {
                  super.statusFlag = 0;
                  ++GameCanvas.gameVars[1];
                  if (GameCanvas.gameVars[1] == 1 && GameCanvas.stage == 1) {
                     ++GameCanvas.gameVars[1];
                  }

                  GameCanvas.gameVars[1] %= 7;
                  GameCanvas.eventFlags[3] = true;
               }

               // sessionCounter holds the id of the effect that playEffect last started. Zeroing
               // it lets the next menu sound play from the start.
               if (GameCanvas.soundMode != 0 && GameCanvas.eventFlags[3]) {
                  if (GameCanvas.sessionCounter != 0) {
                     GameCanvas.sessionCounter = 0;
                  }

                  GameCanvas.eventFlags[3] = false;
               }

               // A selection needs both a select key bit in keyPressed and keyDown.
               if (((GameCanvas.keyPressed & 1048576) != 0 || (GameCanvas.keyPressed & 32) != 0 || (GameCanvas.keyPressed & 2097152) != 0) && super.keyDown) {
                  GameCanvas.gameVars[7] = 0;
                  GameCanvas.screenDrawn = 0;
                  if (GameCanvas.gameVars[1] == 1) {
                     // Continue: loadGame restores stage, score, lives and character from the
                     // bytes of record 0, then state 12 leads through 13 into level loading.
                     loadGame();
                     GameCanvas.gameVars[0] = 12;
                     this.stopEffect();
                     GameCanvas.invulnTimers[0] = 0;
                     GameCanvas.writeRecordInt(0, 1);
                  } else if (GameCanvas.gameVars[1] == 0) {
                     // New game: stageUnlocks[0] = 1 stops menu input and, after the countdown
                     // below, opens the intro in state 3. writeRecordInt(0, 1) is made here as in
                     // the continue branch.
                     GameCanvas.stage = 1;
                     GameCanvas.stageUnlocks[0] = 1;
                     this.stopEffect();
                     GameCanvas.invulnTimers[0] = 0;
                     GameCanvas.writeRecordInt(0, 1);
                     GameCanvas.sleepMs(100);
                  } else if (GameCanvas.gameVars[1] == 2) {
                     GameCanvas.gameVars[0] = 20;
                  } else if (GameCanvas.gameVars[1] == 3) {
                     GameCanvas.gameVars[0] = 22;
                     this.stopEffect();
                     GameCanvas.sessionCounter = 1;
                  } else if (GameCanvas.gameVars[1] == 6) {
                     this.stopTrack(GameCanvas.trackIds[0]);
                     this.stopTrack(GameCanvas.trackIds[1]);
                     this.stopTrack(GameCanvas.trackIds[2]);
                     this.stopTrack(GameCanvas.trackIds[3]);
                     super.midlet.exit();
                  }
               }

               // This key toggles between the exit row and row 0.
               if ((GameCanvas.keyPressed & 4194304) != 0) {
                  if (GameCanvas.gameVars[1] == 6) {
                     GameCanvas.gameVars[1] = 0;
                     return;
                  }

                  GameCanvas.gameVars[1] = 6;
               }
               return;
            }

            // Counts eleven steps (stageUnlocks[1] from 0 to 10) before the intro. Meanwhile
            // drawState blinks the row-0 title on even counts.
            if (GameCanvas.stageUnlocks[1] > 10) {
               GameCanvas.gameVars[7] = 0;
               GameCanvas.screenDrawn = 0;
               GameCanvas.gameVars[0] = 3;
               return;
            }

            ++GameCanvas.stageUnlocks[1];
            return;
         // State 3 lays out the intro. Five sprites start at negative x, left of the screen, on a
         // shared baseline. Actor 54 starts at (-150, 100) in 16.16 fixed point, with a vertical
         // speed of 9 pixels (589824 = 9 << 16).
         case 3:
            if (GameCanvas.gameVars[7] == 0) {
               GameCanvas.stageUnlocks[0] = -128;
               GameCanvas.stageUnlocks[1] = 213 - this.scaleHeight(6);
               GameCanvas.stageUnlocks[2] = -24;
               GameCanvas.stageUnlocks[3] = 213 - this.scaleHeight(6);
               GameCanvas.stageUnlocks[4] = -102;
               GameCanvas.stageUnlocks[5] = 213 - this.scaleHeight(6);
               GameCanvas.stageUnlocks[6] = -76;
               GameCanvas.stageUnlocks[7] = 213 - this.scaleHeight(6);
               GameCanvas.stageUnlocks[8] = -50;
               GameCanvas.stageUnlocks[9] = 213 - this.scaleHeight(6);
               GameCanvas.stageUnlocks[10] = 0;
               GameCanvas.stageUnlocks[11] = 0;
               GameCanvas.menuSelection = 0;
               GameCanvas.stageUnlocks[16] = 0;
               GameCanvas.stageUnlocks[12] = 589824;
               super.actors[54][0] = -9830400;
               super.actors[54][1] = 6553600;
               this.setSoftKeys(6, 3);
               GameCanvas.gameVars[7] = 1;
               return;
            }

            if (GameCanvas.gameVars[7] == 2) {
               GameCanvas.gameVars[7] = 0;
               GameCanvas.screenDrawn = 0;
               GameCanvas.gameVars[0] = 4;
               // The intro music plays only with sound on.
               if (GameCanvas.soundMode != 0) {
                  this.playMidi(6, 1);
                  this.queueMidi(GameCanvas.trackIds[1]);
               }
            }
            return;
         // State 4 runs the intro animation until updateIntro moves to state 12 or the skip key
         // does.
         case 4:
            GameCanvas.gameVars[7] = 1;
            this.updateIntro();
            if ((GameCanvas.keyPressed & 4194304) != 0) {
               GameCanvas.gameVars[0] = 12;
               this.stopTrack(GameCanvas.trackIds[1]);
            }
            return;
         // State 5 loads the level data, all eleven sprites and the starting map, then enters
         // play.
         case 5:
            if (GameCanvas.gameVars[7] == 0) {
               GameCanvas.sleepMs(200);
               this.stopTrack(GameCanvas.trackIds[1]);
               if (GameCanvas.soundMode != 0) {
                  GameCanvas.sessionCounter = -99;
                  this.stopTrack(GameCanvas.trackIds[1]);
                  this.playMidi(0, 1);
               }

               this.setSoftKeys(6, 6);
               int barColor = 2068479;
               this.loadLevel();
               // Each sprite load is followed by a 200 ms sleep, so this step takes more than two
               // seconds. The bar moves 10, 14 ... 50 and then jumps to 100.
               this.showLoadingBar(70, 180, 10, barColor);

               for(int index = 0; index < 11; ++index) {
                  super.sprites[index] = this.getImage(index);
                  GameCanvas.sleepMs(200);
                  this.showLoadingBar(70, 180, 10 + index * 4, barColor);
               }

               // The player sprite is swapped for the chosen character: 0 keeps image 0, 1 uses
               // image 16, 2 uses image 17.
               switch (GameCanvas.playerVars[0]) {
                  case 1:
                     super.sprites[0] = this.getImage(16);
                     break;
                  case 2:
                     super.sprites[0] = this.getImage(17);
                     break;
                  default:
                     break;
               }

               this.showLoadingBar(70, 180, 100, barColor);
               // After stage 1, block 0 of the row table is placed now and setupLevel reloads the
               // rest when this state ends. Stage 1 instead starts from the current preview block
               // and sets mapColumn to 16. Each copy takes 32 entries per row: the tile half
               // (0..15) and the item half (16..31) of tileMapA.
               if (GameCanvas.stage != 1) {
                  loadRow(0);

                  for(int row = 0; row < 6; ++row) {
                     System.arraycopy(GameCanvas.tileMapB[row], 0, GameCanvas.tileMapA[row], 0, 32);
                  }
               } else {
                  loadPreviewRow(GameCanvas.previewBlock);
                  ++GameCanvas.previewBlock;

                  for(int row = 0; row < 6; ++row) {
                     System.arraycopy(GameCanvas.tileMapB[row], 0, GameCanvas.tileMapA[row], 0, 32);
                  }

                  for(int row = 0; row < 6; ++row) {
                     GameCanvas.tileMapA[row][15] = GameCanvas.tileMapB[row][0];
                  }

                  GameCanvas.mapColumn = 16;
               }

               // soundStep 0 starts playEffect's two-call cycle fresh for the new level.
               GameCanvas.soundStep = 0;
               GameCanvas.gameVars[7] = 1;
               return;
            }

            if (GameCanvas.gameVars[7] == 2) {
               // Stage 1 skips setupLevel, so the preview map loaded above stays in place.
               if (GameCanvas.stage != 1) {
                  this.setupLevel();
               }

               GameCanvas.gameVars[7] = 0;
               GameCanvas.screenDrawn = 0;
               GameCanvas.gameVars[0] = 6;

               try {
                  if (GameCanvas.soundMode != 0) {
                     this.queueMidi(GameCanvas.trackIds[1]);
                     GameCanvas.musicStarted = 0;
                     // eventTimes[0] marks when the intro tune started. With musicStarted 0,
                     // updateTimers starts the stage music once eventDurations[0] has passed.
                     GameCanvas.eventTimes[0] = System.currentTimeMillis();
                  }

                  this.setSoftKeys(6, 4);
               } catch (Exception e) {
               }
            }
            return;
         case 6:
            this.updateGame();
            return;
         // State 7 follows a taken special item. It frees sprites 1..10, loads two result images,
         // stamps the display time and flips gameVars[8] between 0 and 1.
         case 7:
            if (GameCanvas.gameVars[7] == 0) {
               this.setSoftKeys(6, 6);
               this.stopTrack(GameCanvas.trackIds[1]);
               this.stopTrack(GameCanvas.trackIds[0]);

               for(int index = 1; index < 11; ++index) {
                  if (super.sprites[index] != null) {
                     super.sprites[index] = null;
                  }
               }

               super.sprites[1] = this.getImage(18);
               super.sprites[4] = this.getImage(19);
               GameCanvas.screenShownTime = System.currentTimeMillis();
               this.setSoftKeys(6, 6);
               GameCanvas.gameVars[8] = 1 - GameCanvas.gameVars[8];
               GameCanvas.gameVars[7] = 1;
               return;
            }

            if (GameCanvas.gameVars[7] == 2) {
               GameCanvas.gameVars[7] = 0;
               GameCanvas.screenDrawn = 0;
               GameCanvas.gameVars[0] = 8;
            }
            return;
         // State 8 shows the bonus screen. Every third step flips recordSlots[0], the animation
         // frame used in drawHighScores.
         case 8:
            GameCanvas.gameVars[7] = 1;
            ++GameCanvas.recordSlots[1];
            if (GameCanvas.recordSlots[1] % 3 == 0) {
               GameCanvas.recordSlots[1] = 0;
               ++GameCanvas.recordSlots[0];
               GameCanvas.recordSlots[0] %= 2;
            }

            // the screen stays for ten seconds unless skipped
            if (GameCanvas.screenShownTime + 10000L >= System.currentTimeMillis() && (GameCanvas.keyPressed & 1048576) == 0 && (GameCanvas.keyPressed & 32) == 0) {
               return;
            }

            // gameVars[8] was flipped in state 7. Entering with 0 leaves 1: the score gains 10000
            // and the run goes to state 0, then straight to state 5 without clearing the score.
            // Entering with 1 leaves 0: the score gains 50000 and the run goes to the result
            // screen in state 25.
            GameCanvas.gameVars[7] = 0;
            GameCanvas.screenDrawn = 0;
            GameCanvas.gameVars[6] += GameCanvas.gameVars[8] == 1 ? 10000 : 50000;
            GameCanvas.gameVars[0] = GameCanvas.gameVars[8] == 1 ? 0 : 25;
            return;
         case 9:
            GameCanvas.gameVars[7] = 1;
            this.updateOptions();
            return;
         // State 11 opens the pause menu: row 0 selected, both music channels stopped, then state
         // 9.
         case 11:
            this.setSoftKeys(6, 2);
            GameCanvas.gameVars[1] = 0;
            this.stopTrack(GameCanvas.trackIds[0]);
            this.stopTrack(GameCanvas.trackIds[1]);
            GameCanvas.gameVars[0] = 9;
            return;
         // States 12 and 13 each take one handshake round. State 12 draws nothing and state 13
         // shows a loading panel before state 5 starts its slow loading.
         case 12:
            if (GameCanvas.gameVars[7] == 0) {
               GameCanvas.gameVars[1] = 0;
               GameCanvas.gameVars[7] = 1;
               return;
            }

            if (GameCanvas.gameVars[7] == 2) {
               GameCanvas.gameVars[7] = 0;
               GameCanvas.screenDrawn = 0;
               GameCanvas.gameVars[0] = 13;
            }
            return;
         case 13:
            if (GameCanvas.gameVars[7] == 0) {
               GameCanvas.gameVars[1] = 0;
               GameCanvas.gameVars[7] = 1;
               return;
            }

            if (GameCanvas.gameVars[7] == 2) {
               GameCanvas.gameVars[7] = 0;
               GameCanvas.screenDrawn = 0;
               GameCanvas.gameVars[0] = 5;
            }
            return;
         // State 14 starts the game-over sequence. gameVars[4] is the bar-width counter, and
         // gameVars[5] becomes 1 once the choice is offered.
         case 14:
            this.setSoftKeys(6, 6);
            GameCanvas.gameVars[4] = 0;
            GameCanvas.gameVars[5] = 0;
            GameCanvas.gameVars[1] = 0;
            GameCanvas.gameVars[0] = 15;
            this.stopTrack(GameCanvas.trackIds[0]);
            if (GameCanvas.soundMode != 0) {
               GameCanvas.sessionCounter = -99;
               this.stopTrack(GameCanvas.trackIds[0]);
               this.stopTrack(GameCanvas.trackIds[1]);
               GameCanvas.sleepMs(100);
               this.playMidi(8, 1);
               this.queueMidi(GameCanvas.trackIds[1]);
            }
            return;
         // Grows the bar one step per frame up to 40 (drawn at 4 pixels per step, so 160 wide),
         // pauses 500 ms, then offers the two choices in gameVars[1].
         case 15:
            GameCanvas.gameVars[7] = 1;
            this.stopTrack(GameCanvas.trackIds[0]);
            if (GameCanvas.gameVars[5] != 1) {
               if (GameCanvas.gameVars[4] >= 40) {
                  GameCanvas.sleepMs(500);
                  GameCanvas.gameVars[5] = 1;
               } else {
                  GameCanvas.gameVars[4] += 1;
               }
            }

            if (GameCanvas.gameVars[5] == 1) {
               if ((GameCanvas.keyPressed & 256) != 0 || (GameCanvas.keyPressed & 4) != 0 || (GameCanvas.keyPressed & 131072) != 0 || (GameCanvas.keyPressed & 524288) != 0) {
                  GameCanvas.gameVars[1] += 1;
                  GameCanvas.gameVars[1] %= 2;
                  this.stopEffectAndReset();
                  return;
               }

               if ((GameCanvas.keyPressed & 1048576) == 0 && (GameCanvas.keyPressed & 32) == 0 || !super.keyDown) {
                  return;
               }

               // Continue: four lives, the extra-life counter reset so the next extra life comes
               // at 20000 again, the score cleared, and play resumes in state 6 on the same map.
               if (GameCanvas.gameVars[1] == 0) {
                  if (GameCanvas.soundMode != 0) {
                     this.stopTrack(GameCanvas.trackIds[0]);
                     GameCanvas.sleepMs(100);
                     this.queueMidi(GameCanvas.trackIds[0]);
                  }

                  GameCanvas.playerVars[5] = 4;
                  GameCanvas.playerVars[2] = 0;
                  this.setSoftKeys(6, 4);
                  GameCanvas.gameVars[6] = 0;
                  GameCanvas.gameVars[0] = 6;
                  GameCanvas.screenDrawn = 0;
                  GameCanvas.gameVars[7] = 0;
               } else if (GameCanvas.gameVars[1] == 1) {
                  this.stopTrack(GameCanvas.trackIds[1]);
                  // Record 46 is the fifth high score, since loadRecords reads ranks 0..4 from
                  // 42..46. A score above it goes to name entry in state 29; otherwise the run
                  // returns to state 0 with gameVars[8] cleared.
                  if (GameCanvas.gameVars[6] > GameCanvas.readRecordInt(46)) {
                     this.clearName();
                     GameCanvas.gameVars[0] = 29;
                     return;
                  }

                  GameCanvas.gameVars[0] = 0;
                  GameCanvas.gameVars[8] = 0;
                  GameCanvas.gameVars[7] = 0;
                  GameCanvas.screenDrawn = 0;
               }
            }
            return;
         // State 17 enters the next-level prompt in state 18 with row 0 selected.
         case 17:
            GameCanvas.gameVars[7] = 1;
            GameCanvas.gameVars[0] = 18;
            GameCanvas.gameVars[2] = 0;
            GameCanvas.sessionCounter = -99;
            GameCanvas.gameVars[1] = 0;
            return;
         case 18:
            GameCanvas.gameVars[7] = 1;
            this.updateMenu();
            return;
         // States 20 and 21 page through four help texts (strings 28..31) with wrap. The back key
         // returns to the title menu.
         case 20:
            GameCanvas.gameVars[1] = 0;
            this.setSoftKeys(6, 2);
            GameCanvas.gameVars[0] = 21;
            return;
         case 21:
            GameCanvas.gameVars[7] = 1;
            if ((GameCanvas.keyPressed & 65536) != 0 || (GameCanvas.keyPressed & 16) != 0) {
               GameCanvas.gameVars[1] -= 1;
               if (GameCanvas.gameVars[1] < 0) {
                  GameCanvas.gameVars[1] = 3;
               }

               this.stopEffectAndReset();
               return;
            }

            if ((GameCanvas.keyPressed & 262144) != 0 || (GameCanvas.keyPressed & 64) != 0) {
               GameCanvas.gameVars[1] += 1;
               GameCanvas.gameVars[1] %= 4;
               this.stopEffectAndReset();
               return;
            }

            if ((GameCanvas.keyPressed & 4194304) != 0) {
               GameCanvas.gameVars[0] = 2;
               GameCanvas.gameVars[1] = 0;
               this.setSoftKeys(5, 1);
            }
            return;
         // State 22 loads the high-score table and switches to the menu track when trackIds[0]
         // holds another one. sfxChannels[2] = 1 selects the table page drawn in state 23, and
         // inputDelay 2 ignores keys for two steps.
         case 22:
            GameCanvas.gameVars[1] = 0;
            this.loadRecords();
            GameCanvas.stageUnlocks[4] = GameCanvas.readRecordInt(42);
            GameCanvas.stageUnlocks[5] = GameCanvas.readRecordInt(14);
            if (GameCanvas.trackIds[0] != 11) {
               this.stopTrack(GameCanvas.trackIds[0]);
               GameCanvas.sleepMs(1100);
               this.playMidi(11, 0);
               if (GameCanvas.soundMode != 0) {
                  this.queueMidi(GameCanvas.trackIds[0]);
               }
            }

            this.setSoftKeys(6, 2);
            GameCanvas.gameVars[0] = 23;
            super.inputDelay = 2;
            GameCanvas.sfxChannels[2] = 1;
            return;
         // Select keys are ignored here. Only the back key leaves, resetting to state 0 and
         // clearing gameVars[8].
         case 23:
            GameCanvas.gameVars[7] = 1;
            ++GameCanvas.menuSelection;
            if (GameCanvas.menuSelection % 3 == 0) {
               GameCanvas.menuSelection = 0;
               ++GameCanvas.stageUnlocks[10];
               GameCanvas.stageUnlocks[10] %= 2;
            }

            if (super.inputDelay > 0) {
               --super.inputDelay;
               return;
            }

            switch (GameCanvas.sfxChannels[2]) {
               case 1:
                  if (((GameCanvas.keyPressed & 1048576) != 0 || (GameCanvas.keyPressed & 32) != 0 || (GameCanvas.keyPressed & 2097152) != 0) && super.keyDown) {
                     return;
                  }

                  if ((GameCanvas.keyPressed & 4194304) != 0) {
                     GameCanvas.gameVars[0] = 0;
                     GameCanvas.gameVars[8] = 0;
                     GameCanvas.gameVars[7] = 0;
                     GameCanvas.screenDrawn = 0;
                     GameCanvas.sfxChannels[2] = 0;
                     GameCanvas.gameVars[1] = 0;
                     GameCanvas.sleepMs(100);
                  }
                  break;
               default:
                  break;
            }
            return;
         // State 24 loads /data.tmr: 19 MIDI blocks (the bar runs 5..95), then 19 images and a
         // last one at index 19. Any failure skips the rest of the loading but still goes to state
         // 0.
         case 24:
            int barColor = 2068479;

            try {
               // Clears the logo; drawState draws it in state 30 only while it is non-null.
               super.logoImage = null;
               super.resources.open("/data.tmr");
               int savedMode = GameCanvas.soundMode;

               for(int index = 0; index < 19; ++index) {
                  GameCanvas.midiData[index] = super.resources.readBytes();
                  this.showLoadingBar(70, 180, 5 + index * 5, barColor);
               }

               for(int index = 0; index < 4; ++index) {
                  GameCanvas.trackIds[index] = -1;
               }

               this.playMidi(11, 0);
               GameCanvas.soundMode = savedMode;
               this.showLoadingBar(70, 180, 100, barColor);

               for(int index = 0; index < 19; ++index) {
                  byte[] imageBytes = super.resources.readBytes();
                  super.images[index] = Image.createImage(imageBytes, 0, imageBytes.length);
               }

               byte[] lastBytes = super.resources.readBytes();
               super.resources.close();
               super.images[19] = Image.createImage(lastBytes, 0, lastBytes.length);
            } catch (Exception e) {
            }

            GameCanvas.gameVars[0] = 0;
            GameCanvas.gameVars[7] = 0;
            return;
         // State 25 prepares the result screen. stageUnlocks[5] = 1 when the score beats the top
         // score in record 42. scoreText is the score followed by string 49, and its x starts 50
         // pixels past its own width to the left of the screen.
         case 25:
            GameCanvas.stageUnlocks[5] = 0;
            GameCanvas.stageUnlocks[4] = GameCanvas.readRecordInt(42);
            if (GameCanvas.stageUnlocks[4] < GameCanvas.gameVars[6]) {
               GameCanvas.stageUnlocks[5] = 1;
            }

            GameCanvas.stageUnlocks[0] = 0;
            super.scoreText = (new StringBuffer()).append(GameCanvas.gameVars[6]).append(GameCanvas.getString(49)).toString();
            GameCanvas.stageUnlocks[1] = -(50 + this.fromScreenX(this.textWidth(super.scoreText, -1, -1)));
            GameCanvas.stageUnlocks[2] = 120;
            GameCanvas.stageUnlocks[3] = 0;
            GameCanvas.gameVars[0] = 26;
            this.stopTrack(GameCanvas.trackIds[0]);
            this.stopTrack(GameCanvas.trackIds[1]);
            return;
         // Slides the score right 2 pixels per step until it reaches its centred x, flipping the
         // sprite frame every third step. After that, a select key leads to name entry if the
         // score beats the fifth high score, else to state 0.
         case 26:
            GameCanvas.gameVars[7] = 1;
            GameCanvas.stageUnlocks[1] += 2;
            ++GameCanvas.stageUnlocks[0];
            if (GameCanvas.stageUnlocks[0] % 3 == 0) {
               GameCanvas.stageUnlocks[0] = 0;
               GameCanvas.stageUnlocks[3] = 1 - GameCanvas.stageUnlocks[3];
            }

            if (GameCanvas.stageUnlocks[1] > this.centerOffsetX(super.scoreText)) {
               GameCanvas.stageUnlocks[1] = this.centerOffsetX(super.scoreText);
               if ((GameCanvas.keyPressed & 1048576) == 0 && (GameCanvas.keyPressed & 32) == 0) {
                  return;
               }

               if (GameCanvas.gameVars[6] > GameCanvas.readRecordInt(46)) {
                  this.clearName();
                  GameCanvas.gameVars[0] = 29;
                  return;
               }

               GameCanvas.gameVars[0] = 0;
               GameCanvas.gameVars[8] = 0;
               GameCanvas.gameVars[7] = 0;
            }
            return;
         // State 29 is name entry: six characters kept in scratchInts and scratchChars.
         // cursorShown toggles every sixth step to blink the current character. keyPressed is
         // compared for equality, so a press counts only when that key bit is set alone.
         case 29:
            String movedName = "";
            int movedScore = 0;
            int movedRole = 0;
            byte[] recordBytes = new byte[120];
            GameCanvas.gameVars[7] = 1;
            ++super.blinkTicks;
            if (super.blinkTicks > 5) {
               super.cursorShown = !super.cursorShown;
               super.blinkTicks = 0;
            }

            if (GameCanvas.keyPressed == 4 || GameCanvas.keyPressed == 131072) {
               this.adjustNameChar(1);
            }

            if (GameCanvas.keyPressed == 256 || GameCanvas.keyPressed == 524288) {
               this.adjustNameChar(-1);
            }

            if (GameCanvas.keyPressed == 16 || GameCanvas.keyPressed == 65536) {
               super.nameCursor = super.nameCursor > 0 ? super.nameCursor - 1 : 5;
            }

            if (GameCanvas.keyPressed == 64 || GameCanvas.keyPressed == 262144) {
               super.nameCursor = super.nameCursor < 5 ? super.nameCursor + 1 : 0;
            }

            if (GameCanvas.keyPressed != 1048576 && GameCanvas.keyPressed != 32 && GameCanvas.keyPressed != 2097152) {
               return;
            }

            // On confirm, the table is reloaded from the records so the insertion works on the
            // stored ranks.
            this.loadRecords();
            // insert the new score and push the lower ones down
            int rank = 0;

            // Stops at the first rank whose score is lower. Example: scores 900, 700, 500, 300,
            // 100 and a new 600 stop at rank 2; the new entry takes it, 500 moves to rank 3, 300
            // to rank 4 and 100 drops out. An equal score ranks below the existing one. When no
            // rank is beaten, rank ends at 5 and nothing moves.
            while(rank < 5) {
               if (GameCanvas.recordData[rank][0] >= GameCanvas.gameVars[6]) {
                  ++rank;
                  continue;
               }

               movedName = GameCanvas.choiceLabels[rank];
               movedScore = GameCanvas.recordData[rank][0];
               movedRole = GameCanvas.recordData[rank][1];
               GameCanvas.choiceLabels[rank] = new String(super.scratchChars);
               GameCanvas.recordData[rank][0] = GameCanvas.gameVars[6];
               GameCanvas.recordData[rank][1] = GameCanvas.playerVars[0];
               break;
            }

            ++rank;

            for(int index = rank; index < 5; ++index) {
               String nextName = GameCanvas.choiceLabels[index];
               int nextScore = GameCanvas.recordData[index][0];
               int nextRole = GameCanvas.recordData[index][1];
               GameCanvas.choiceLabels[index] = movedName;
               GameCanvas.recordData[index][0] = movedScore;
               GameCanvas.recordData[index][1] = movedRole;
               movedName = nextName;
               movedScore = nextScore;
               movedRole = nextRole;
            }

            // Packs the table into 120 bytes: five 16-byte names at 0..79, then scores as
            // little-endian ints at 80..99 and characters at 100..119. Example: score 600 at rank
            // 2 writes 88 (0x58) to byte 88 and 2 to byte 89.
            for(int index = 0; index < 5; ++index) {
               byte[] nameBytes = GameCanvas.choiceLabels[index].getBytes();

               for(int offset = 0; offset < nameBytes.length; ++offset) {
                  recordBytes[16 * index + offset] = nameBytes[offset];
               }

               recordBytes[80 + index * 4 + 3] = (byte)(GameCanvas.recordData[index][0] >> 24 & 255);
               recordBytes[80 + index * 4 + 2] = (byte)(GameCanvas.recordData[index][0] >> 16 & 255);
               recordBytes[80 + index * 4 + 1] = (byte)(GameCanvas.recordData[index][0] >> 8 & 255);
               recordBytes[80 + index * 4 + 0] = (byte)(GameCanvas.recordData[index][0] >> 0 & 255);
               recordBytes[100 + index * 4 + 3] = (byte)(GameCanvas.recordData[index][1] >> 24 & 255);
               recordBytes[100 + index * 4 + 2] = (byte)(GameCanvas.recordData[index][1] >> 16 & 255);
               recordBytes[100 + index * 4 + 1] = (byte)(GameCanvas.recordData[index][1] >> 8 & 255);
               recordBytes[100 + index * 4 + 0] = (byte)(GameCanvas.recordData[index][1] >> 0 & 255);
            }

            GameCanvas.writeRecordBytes(22, recordBytes);
            GameCanvas.gameVars[0] = 22;
            this.clearName();
            GameCanvas.gameVars[7] = 1;
            return;
         // State 30 waits for one drawn frame showing the logo and message. It then creates two
         // 240-wide, screen-high back buffers and a 16-wide strip for drawBackground, and moves to
         // loading in state 24.
         case 30:
            if (GameCanvas.gameVars[7] == 2) {
               super.tmpImages[0] = Image.createImage(240, super.screenHeight);
               super.bufferGraphics[0] = super.tmpImages[0].getGraphics();
               super.tmpImages[1] = Image.createImage(240, super.screenHeight);
               super.bufferGraphics[1] = super.tmpImages[1].getGraphics();
               super.tmpImages[2] = Image.createImage(16, super.screenHeight);
               super.bufferGraphics[2] = super.tmpImages[2].getGraphics();
               GameCanvas.setRgbColor(super.bufferGraphics[2], 0);
               GameCanvas.gameVars[0] = 24;
            }

            GameCanvas.gameVars[7] = 1;
            return;
         // Language menu: the next and previous keys wrap within languageCount, and select applies
         // the language and continues to state 30.
         case 31:
            if ((GameCanvas.keyPressed & 524288) != 0 || (GameCanvas.keyPressed & 256) != 0) {
               GameCanvas.gameVars[7] = 1;
               GameCanvas.gameVars[1] += 1;
               if (GameCanvas.gameVars[1] >= super.languageCount) {
                  GameCanvas.gameVars[1] = 0;
               }
            } else if ((GameCanvas.keyPressed & 131072) != 0 || (GameCanvas.keyPressed & 4) != 0) {
               GameCanvas.gameVars[7] = 1;
               GameCanvas.gameVars[1] -= 1;
               if (GameCanvas.gameVars[1] < 0) {
                  GameCanvas.gameVars[1] = super.languageCount - 1;
               }
            } else if ((GameCanvas.keyPressed & 1048576) != 0 || (GameCanvas.keyPressed & 32) != 0 || (GameCanvas.keyPressed & 2097152) != 0) {
               GameCanvas.gameVars[7] = 1;
               this.setLanguage(GameCanvas.gameVars[1]);
               GameCanvas.gameVars[1] = 0;
               GameCanvas.gameVars[0] = 30;
            }
            return;
         default:
            return;
      }
   }

   /**
    * Paints only when a step asked for a frame (gameVars[7] == 1). It acknowledges by setting 2
    * and screenDrawn = 1, which the waiting cases in stepState poll. States 4, 6 and 29 break and
    * end with drawHudLabels; the others return on their own.
    */
   public final void drawState(Graphics g) {
      if (GameCanvas.gameVars[7] == 1) {
         GameCanvas.gameVars[7] = 2;
         GameCanvas.screenDrawn = 1;
         switch (GameCanvas.gameVars[0]) {
            case 0:
               this.drawBackdrop(g, 0);
               GameCanvas.setRgbColor(g, 16777215);
               this.drawTextAt(g, GameCanvas.getString(40), 0 + this.centerOffsetX(GameCanvas.getString(40)), 108);
               return;
            // Title menu: the current row's title centred, two copies of the character sprite
            // drawn with flags 0 and 2, and row-specific details below.
            case 2: {
               this.drawBackdrop(g, 0);
               this.drawPausePanel(g, 15, 138, 210, 84, 16763920, -1);
               this.drawImageAt(g, 293, 60, 20, 0);
               this.drawImageAt(g, 294, 108, 80, 0);
               this.drawImageAt(g, 295, 108, 116, 0);
               this.drawImageAt(g, 298, 60, 227, 0);
               GameCanvas.setRgbColor(g, 16777215);
               this.drawImageRegion(g, super.sprites[GameCanvas.playerVars[0]], 185, 97, 24 * GameCanvas.stageUnlocks[10], 0, 24, 20, 2);
               this.drawImageRegion(g, super.sprites[GameCanvas.playerVars[0]], 31, 97, 24 * GameCanvas.stageUnlocks[10], 0, 24, 20, 0);
               int titleColor = 16711680;
               // Entry 4 names the sound mode: string 4 when off, otherwise strings 7, 8 and 9 for
               // modes 1..3.
               String[] titles = new String[]{GameCanvas.getString(0), GameCanvas.getString(1), GameCanvas.getString(2), GameCanvas.getString(3), GameCanvas.getString(GameCanvas.soundMode != 0 ? 7 + GameCanvas.soundMode - 1 : 4), GameCanvas.languageNames[super.languageIndex], GameCanvas.getString(6)};
               String[] descriptions = new String[]{GameCanvas.getString(13), GameCanvas.getString(14), GameCanvas.getString(15), GameCanvas.getString(16), GameCanvas.getString(17), GameCanvas.getString(18), GameCanvas.getString(19)};
               // Character c uses ratings[c] on the first rating row and ratings[c + 3] on the
               // second, so character 1 shows 3 marks and then 1.
               int[] ratings = new int[]{2, 3, 1, 2, 1, 3};
               // After a new game is chosen, the row-0 title switches colour on even values of the
               // countdown in stageUnlocks[1].
               if (GameCanvas.gameVars[1] == 0 && GameCanvas.stageUnlocks[0] != 0 && GameCanvas.stageUnlocks[1] % 2 == 0) {
                  titleColor = 0;
               }

               this.drawColoredText(g, 0 + this.centerOffsetX(titles[GameCanvas.gameVars[1]]), 106 + (this.toScreenY(super.lineHeight) >> 1), titles[GameCanvas.gameVars[1]], titleColor);
               if (GameCanvas.gameVars[1] == 0) {
                  GameCanvas.setRgbColor(g, 16777215);
                  this.drawTextAt(g, descriptions[0], 30, 167);
                  this.drawImageAt(g, 253 + GameCanvas.playerVars[0], 148, 154, 0);
                  GameCanvas.setRgbColor(g, 16777215);

                  // two rating rows of three marks for the chosen character
                  for(int row = 1; row < 3; ++row) {
                     GameCanvas.setRgbColor(g, 16777215);
                     this.drawTextAt(g, GameCanvas.getString(row == 1 ? 20 : 21), 30, 0 + (167 + 20 * row));

                     for(int mark = 0; mark < 3; ++mark) {
                        GameCanvas.setRgbColor(g, 16711680);
                        if (ratings[GameCanvas.playerVars[0] + (row - 1) * 3] > mark) {
                           this.drawTextAt(g, GameCanvas.getString(55), 140 + mark * 20, 0 + (167 + 20 * row));
                        } else {
                           this.drawTextAt(g, GameCanvas.getString(56), 140 + mark * 20, 0 + (167 + 20 * row));
                        }
                     }
                  }
               } else {
                  int lines = this.lineCount(descriptions[GameCanvas.gameVars[1]], this.toFixed(210));
                  int shown = Math.min(lines, 4);
                  int top = 10 * (5 - shown);

                  for(int line = 0; line < shown; ++line) {
                     this.drawWrappedText(descriptions[GameCanvas.gameVars[1]], line + (lines > 4 && (super.statusFlag / 50 & 1) != 0 ? lines - 4 : 0), 4, 0 + this.toFixed(120), 0 + this.toScreenX(140 + top + 20 * line) - (super.lineHeight >> 1), g);
                  }
               }

               // Arrows appear only on rows with horizontal choices (0, 4 and 5), drifting outward
               // by stageUnlocks[11].
               if (GameCanvas.gameVars[1] != 1 && GameCanvas.gameVars[1] != 2 && GameCanvas.gameVars[1] != 3 && GameCanvas.gameVars[1] != 6) {
                  this.drawImageAt(g, 296, 10 - GameCanvas.stageUnlocks[11], 98, 0);
                  this.drawImageAt(g, 297, 205 + GameCanvas.stageUnlocks[11], 98, 0);
               }

               this.drawHudLabels(g);
               GameCanvas.setRgbColor(g, 0);
               return;
            }
            // The intro background is drawn once into buffer 0: backdrop, title image, and a
            // ground row of fifteen 16-pixel tiles (240 pixels) following the groundTiles pattern.
            case 3: {
               this.drawBackdrop(super.bufferGraphics[0], 0);
               int[] groundTiles = new int[]{0, 1, 2, 3, 1, 2, 3, 1, 2, 3, 1, 2, 3, 1, 4};
               this.drawImageAt(super.bufferGraphics[0], 293, 60, 30, 0);

               for(int col = 0; col < 15; ++col) {
                  this.drawSpriteRaw(super.bufferGraphics[0], groundTiles[col] + 259, col * 16, 224, 0);
               }
               return;
            }
            // Intro frames: the buffered background, actor 54, and five sprites at the positions
            // updateIntro keeps in stageUnlocks[0..9]. One of them is drawn with flag 2 during the
            // landing phase (stageUnlocks[16] == 1).
            case 4:
               this.drawImage(g, super.tmpImages[0], 0, 0);
               this.drawSprite(g, 54, 2);
               this.drawImageRegion(g, super.sprites[0], 0 + GameCanvas.stageUnlocks[0], 0 + GameCanvas.stageUnlocks[1], GameCanvas.stageUnlocks[10] * 24, 0, 24, 20, 0);
               if (GameCanvas.stageUnlocks[16] == 1) {
                  this.drawImageRegion(g, super.sprites[1], 0 + GameCanvas.stageUnlocks[2], 0 + GameCanvas.stageUnlocks[3], GameCanvas.stageUnlocks[10] * 24, 0, 24, 20, 2);
               } else {
                  this.drawImageRegion(g, super.sprites[1], 0 + GameCanvas.stageUnlocks[2], 0 + GameCanvas.stageUnlocks[3], GameCanvas.stageUnlocks[10] * 24, 0, 24, 20, 0);
               }

               this.drawImageRegion(g, super.sprites[2], 0 + GameCanvas.stageUnlocks[4], 0 + GameCanvas.stageUnlocks[5], GameCanvas.stageUnlocks[10] * 24, 0, 24, 20, 0);
               this.drawImageRegion(g, super.sprites[4], 0 + GameCanvas.stageUnlocks[6], 0 + GameCanvas.stageUnlocks[7], GameCanvas.stageUnlocks[11] * 24 + 120, 0, 24, 20, 0);
               this.drawImageRegion(g, super.sprites[4], 0 + GameCanvas.stageUnlocks[8], 0 + GameCanvas.stageUnlocks[9], GameCanvas.stageUnlocks[11] * 24 + 120, 20, 24, 20, 0);
               break;
            // Builds a level's first screen into buffer 0 and its first strip column into buffer
            // 2. By low byte: 1..63 and 64..127 pick two tile ranges, 129 draws image 282, 128 and
            // 200 and up draw 281, and 130..199 draw nothing.
            case 5: {
               this.drawBackdrop(super.bufferGraphics[0], 0);
               this.clearStrip(super.bufferGraphics[2], 0, 16, 0);
               // Starts true, so row 0 lays a ground tile under every column. After each row it is
               // false until a 128, 129 or 200+ tile in row 5 sets it again for the rest of that
               // row.
               boolean drawGround = true;

               for(int row = 0; row < 6; ++row) {
                  for(int col = 0; col < 15; ++col) {
                     if (GameCanvas.tileMapA[row][col] != 0) {
                        if ((GameCanvas.tileMapA[row][col] & 255) < 64) {
                           this.drawSpriteRaw(super.bufferGraphics[0], (GameCanvas.tileMapA[row][col] & 255) + 259 - 1, col * 16 + GameCanvas.scrollPhase, 38 + 35 * row, 0);
                        } else if ((GameCanvas.tileMapA[row][col] & 255) < 128) {
                           this.drawSpriteRaw(super.bufferGraphics[0], (GameCanvas.tileMapA[row][col] & 255) + 266 - 64, col * 16 + GameCanvas.scrollPhase, 38 + 35 * row, 0);
                        } else if ((GameCanvas.tileMapA[row][col] & 255) != 128 && (GameCanvas.tileMapA[row][col] & 255) < 200) {
                           if ((GameCanvas.tileMapA[row][col] & 255) == 129) {
                              this.drawSpriteRaw(super.bufferGraphics[0], 282, col * 16 + GameCanvas.scrollPhase, 38 + 35 * row, 0);
                              if (row == 5) {
                                 drawGround = true;
                              }
                           }
                        } else {
                           this.drawSpriteRaw(super.bufferGraphics[0], 281, col * 16 + GameCanvas.scrollPhase, 38 + 35 * row, 0);
                           if (row == 5) {
                              drawGround = true;
                           }
                        }
                     }

                     if (drawGround) {
                        // Picks one of seven ground tiles (241..247). The >>> 1 keeps nextInt
                        // non-negative before the modulo.
                        int groundTile = (super.random.nextInt() >>> 1) % 7;
                        this.drawSpriteRaw(super.bufferGraphics[0], 241 + groundTile, col * 16, 240 - this.toScreenY(16), 0);
                     }
                  }

                  if (GameCanvas.tileMapA[row][15] != 0) {
                     if ((GameCanvas.tileMapA[row][15] & 255) < 64) {
                        this.drawImageAt(super.bufferGraphics[2], (GameCanvas.tileMapA[row][15] & 255) + 259 - 1, GameCanvas.scrollPhase, 38 + 35 * row, 0);
                     } else if ((GameCanvas.tileMapA[row][15] & 255) < 128) {
                        this.drawImageAt(super.bufferGraphics[2], (GameCanvas.tileMapA[row][15] & 255) + 266 - 64, GameCanvas.scrollPhase, 38 + 35 * row, 0);
                     }
                  }

                  if (drawGround) {
                     this.drawSpriteRaw(super.bufferGraphics[2], 241, 0, 240 - this.toScreenY(16), 0);
                  }

                  drawGround = false;
               }

               // On stage 1 the parts listed in palette are placed up front. Each entry packs a
               // column in its low 16 bits and a row in its high 16, and part p's entries start at
               // p * 10. Entries in columns 0..15 are drawn now and marked in the item half; a
               // zero entry or one past column 15 stops that part, leaving partTable[part][1] at
               // the next entry for scrollWorld.
               if (GameCanvas.stage == 1) {
                  for(int part = 0; part < 21; ++part) {
                     while(true) {
                        int entry = GameCanvas.palette[GameCanvas.partTable[part][1] + part * 10];
                        GameCanvas.partTable[part][0] = entry & 65535;
                        GameCanvas.partTable[part][2] = entry >> 16 & 65535;
                        if (entry == 0 || GameCanvas.partTable[part][0] > 15) {
                           break;
                        }

                        ++GameCanvas.partTable[part][1];
                        GameCanvas.tileMapA[GameCanvas.partTable[part][2]][GameCanvas.partTable[part][0] + 16] |= part + 1;
                        this.drawSpriteRaw(super.bufferGraphics[0], 44 + part + 1, GameCanvas.partTable[part][0] * 16, 38 + 35 * GameCanvas.partTable[part][2] - this.scaleHeight(16), 0);
                     }
                  }
               }

               // frameTick 15 makes scrollWorld's next column 16, after the parts placed above.
               GameCanvas.frameTick = 15;
               return;
            }
            case 6:
               this.drawGame(g);
               break;
            case 7: {
               this.drawBackdrop(g, 0);
               GameCanvas.setRgbColor(g, 16777215);
               String message = GameCanvas.getString(38);
               this.drawTextAt(g, message, 0 + this.centerOffsetX(message), 108);
               return;
            }
            case 8:
               this.drawHighScores(g);
               return;
            case 9:
               this.drawGame(g);
               this.drawOptions(g);
               return;
            // Nothing is drawn in state 12; the handshake alone moves it on.
            case 12:
               return;
            case 13:
               this.drawBackdrop(g, 3419783);
               GameCanvas.setRgbColor(g, 8355711);
               this.fillRectScaled(g, 20, 50, 200, 180);
               GameCanvas.setRgbColor(g, 0);
               this.drawRectScaled(g, 20, 50, 200, 180);
               this.drawImageAt(g, 299, 40, 6, 0);
               this.drawTextAt(g, GameCanvas.getString(40), 0 + this.centerOffsetX(GameCanvas.getString(40)), 100);
               this.drawTextAt(g, GameCanvas.getString(41), 0 + this.centerOffsetX(GameCanvas.getString(41)), 140);
               return;
            // Game over: the bar image from sprites[7] is cut to 4 pixels per step of gameVars[4].
            // The choice panel appears once gameVars[5] is 1.
            case 15:
               this.drawGame(g);
               this.drawImageRegion(g, super.sprites[7], 40, 60, 0, 52, GameCanvas.gameVars[4] * 4, 36, 0);
               if (GameCanvas.gameVars[5] == 1) {
                  this.drawChoice(g);
               }
               return;
            case 18:
               this.drawPrompt(g);
               return;
            // Help page: a header built from string 51, the page number counted from 1 and string
            // 52, then the page text wrapped at 180.
            case 21: {
               this.drawBackdrop(g, 3419783);
               GameCanvas.setRgbColor(g, 8355711);
               this.fillRectScaled(g, 20, 30, 200, 200);
               GameCanvas.setRgbColor(g, 0);
               this.drawTextAt(g, (new StringBuffer()).append(GameCanvas.getString(51)).append(GameCanvas.gameVars[1] + 1).append(GameCanvas.getString(52)).toString(), 196, 28);
               this.drawTextAt(g, GameCanvas.getString(53), 28, 225);
               this.drawTextAt(g, GameCanvas.getString(54), 200, 225);
               int lines = this.lineCount(GameCanvas.getString(28 + GameCanvas.gameVars[1]), this.toFixed(180));
               this.drawWrappedText(GameCanvas.getString(28 + GameCanvas.gameVars[1]), 0, 4, this.toFixed(120), this.toScreenX(28) - super.lineHeight, g);

               for(int line = 1; line < lines; ++line) {
                  this.drawWrappedText(GameCanvas.getString(28 + GameCanvas.gameVars[1]), line, 4, this.toFixed(120), this.toScreenX(30 + 20 * line) - super.lineHeight, g);
               }

               this.drawHudLabels(g);
               GameCanvas.setRgbColor(g, 0);
               return;
            }
            // High-score table: each row sets sprites[0] to its entry's character image before
            // drawing it, so sprites[0] ends up holding the last row's image.
            case 23:
               this.drawBackdrop(g, 0);
               switch (GameCanvas.sfxChannels[2]) {
                  case 1:
                     String[] lines = new String[3];
                     lines[0] = (new StringBuffer()).append(GameCanvas.getString(54)).append(" ").append(GameCanvas.getString(3)).append(" ").append(GameCanvas.getString(53)).toString();
                     GameCanvas.setRgbColor(g, 16777215);
                     this.drawTextAt(g, lines[0], 0 + this.centerOffsetX(lines[0]), 60);

                     for(int place = 1; place < 6; ++place) {
                        this.drawTextAt(g, this.formatPlace(place), 16, 0 + (place - 1) * 24 + 80);
                        this.drawTextAt(g, GameCanvas.choiceLabels[place - 1], 32, 0 + (place - 1) * 24 + 80);
                        String score = String.valueOf(GameCanvas.recordData[place - 1][0]);
                        this.drawTextAt(g, score, 180 - this.fromScreenX(this.textWidth(score, -1, -1) + 1), 0 + (place - 1) * 24 + 80);
                        switch (GameCanvas.recordData[place - 1][1]) {
                           case 0:
                              super.sprites[0] = this.getImage(0);
                              break;
                           case 1:
                              super.sprites[0] = this.getImage(16);
                              break;
                           case 2:
                              super.sprites[0] = this.getImage(17);
                              break;
                           default:
                              break;
                        }

                        this.drawImageRegion(g, super.sprites[0], 190, 0 + (place - 1) * 24 + 32 + 30, 0, 0, 24, 20, 2);
                     }

                     GameCanvas.setRgbColor(g, 0);
                     break;
                  default:
                     break;
               }

               this.drawHudLabels(g);
               GameCanvas.setRgbColor(g, 0);
               return;
            case 26:
               this.drawResult(g);
               return;
            case 29: {
               String scoreLabel = GameCanvas.getString(45);
               this.drawBackdrop(g, 0);
               GameCanvas.setRgbColor(g, 16777215);
               super.sprites[4] = this.getImage(19);
               // The two cursor images sit over character nameCursor, 20 pixels apart per
               // character.
               this.drawImageAt(g, 294, 60 + super.nameCursor * 20 - 5, 82, 0);
               this.drawImageAt(g, 295, 60 + super.nameCursor * 20 - 5, 110, 0);
               String scoreLine = (new StringBuffer()).append(scoreLabel).append(Integer.toString(GameCanvas.gameVars[6])).toString();
               String title = (new StringBuffer()).append(GameCanvas.getString(54)).append(" ").append(GameCanvas.getString(3)).append(" ").append(GameCanvas.getString(53)).toString();
               this.drawTextAt(g, title, 0 + this.centerOffsetX(title), 40);
               this.drawTextAt(g, scoreLine, 0 + this.centerOffsetX(scoreLine), 60);
               String prompt = GameCanvas.getString(46);
               this.drawTextAt(g, prompt, 0 + this.centerOffsetX(prompt), 80);
               String hint = GameCanvas.getString(47);
               this.drawTextAt(g, hint, 0 + this.centerOffsetX(hint), 145);
               this.drawImageRegion(g, super.sprites[0], 26, 95, 0, 0, 24, 20, 0);
               this.drawImageRegion(g, super.sprites[0], 191, 95, 0, 0, 24, 20, 2);
               String name = new String(super.scratchChars);

               // the character under the cursor blinks
               for(int index = 0; index < 6; ++index) {
                  String letter = name.substring(index, index + 1);
                  int width = this.fromScreenX(this.textWidth(letter, -1, -1));
                  if (super.cursorShown || super.nameCursor != index) {
                     // Each letter is centred in its 20-pixel cell: a letter 8 wide gets a 6-pixel
                     // left margin.
                     this.drawTextAt(g, letter, 60 + 20 * index - 3 + (20 - width >> 1), 114 - (19 - this.toScreenY(super.lineHeight) >> 1));
                  }
               }
               break;
            }
            // The logo is drawn once, then released.
            case 30:
               this.drawBackdrop(g, 0);
               GameCanvas.setRgbColor(g, 16777215);
               this.drawTextAt(g, GameCanvas.getString(39), 0 + this.centerOffsetX(GameCanvas.getString(39)), 108);
               if (super.logoImage != null) {
                  this.drawImage(g, super.logoImage, this.fromScreenX(super.screenWidth - super.logoImage.getWidth() >> 1), 0);
                  super.logoImage = null;
               }
               return;
            case 31:
               this.drawBackdrop(g, 0);

               for(int language = 0; language < super.languageCount; ++language) {
                  // Rows are evenly spaced: with three languages the spacing is 60 and the names
                  // sit at y 60, 120 and 180.
                  int spacing = 240 / (super.languageCount + 1);
                  if (GameCanvas.gameVars[1] == language) {
                     GameCanvas.setRgbColor(g, 16711680);
                     this.drawRectScaled(g, 4, 0 + (language + 1) * spacing - 20, 232, 24);
                  }

                  // each language name is drawn in its own language's font
                  super.languageIndex = language;
                  this.drawTextAt(g, GameCanvas.languageNames[language], 0 + this.centerOffsetX(GameCanvas.languageNames[language]), 0 + (language + 1) * spacing);
                  super.languageIndex = -1;
               }
               return;
            default:
               return;
         }

         // Reached only from the states that break out of the switch.
         this.drawHudLabels(g);
      }
   }

   /**
    * Fills recordData from int records (scores from 42..46, characters from 47..51) and the names
    * from the 80-byte record 22 in 16-byte slots. An all-zero slot gets the placeholder string 48;
    * a read failure leaves the remaining names as they were.
    */
   private void loadRecords() {
      byte[] recordBytes = new byte[80];
      byte[] nameBytes = new byte[16];

      for(int rank = 0; rank < 5; ++rank) {
         GameCanvas.recordData[rank][0] = 0;
         GameCanvas.recordData[rank][0] = GameCanvas.readRecordInt(42 + rank);
         GameCanvas.recordData[rank][1] = 0;
         GameCanvas.recordData[rank][1] = GameCanvas.readRecordInt(47 + rank);
      }

      GameCanvas.readRecordBytes(22, recordBytes);

      try {
         for(int rank = 0; rank < 5; ++rank) {
            boolean empty = true;

            for(int offset = 0; offset < 16; ++offset) {
               nameBytes[offset] = recordBytes[offset + rank * 16];
               if (nameBytes[offset] != 0) {
                  empty = false;
               }
            }

            if (!empty) {
               GameCanvas.choiceLabels[rank] = new String(nameBytes, 0, 16);
            } else {
               GameCanvas.choiceLabels[rank] = GameCanvas.getString(48);
            }
         }
      } catch (Exception e) {
      }
   }

   /**
    * Clears everything that belongs to one run and reads settings back from records: stage (0),
    * sound mode (11), fire mode (21) and best score (42, kept in gameVars[9] for the HUD). Score,
    * lives, extra-life count and item counters are reset only when gameVars[8] is 0, so a run
    * continued through states 7 and 8 keeps them.
    */
   private void resetGame() {
      GameCanvas.gameVars[1] = 0;
      GameCanvas.gameVars[2] = 0;
      GameCanvas.gameVars[3] = 0;
      GameCanvas.previewBlock = 0;
      GameCanvas.finalCountdown = 0;
      GameCanvas.finalStage = 0;
      GameCanvas.stage = GameCanvas.readRecordInt(0);
      GameCanvas.soundMode = GameCanvas.readRecordInt(11);
      GameCanvas.readRecordInt(12);
      GameCanvas.manualFire = GameCanvas.readRecordInt(21);
      GameCanvas.gameVars[9] = GameCanvas.readRecordInt(42);
      GameCanvas.readRecordInt(16);
      GameCanvas.frameTick = 0;
      GameCanvas.scrollPhase = 0;
      GameCanvas.bufferSwapped = false;
      GameCanvas.activeBuffer = 0;
      GameCanvas.mapColumn = 0;
      GameCanvas.comboTimer = 0;
      GameCanvas.columnShifted = 0;
      GameCanvas.mapPart = 1;
      GameCanvas.screenStopped = 0;
      GameCanvas.playerVars[3] = 0;
      // Lane lines sit at y = 38 + 35 * row, so lane 3 is at 143. The player's top is placed a
      // scaled 19 pixels above it, in 16.16 fixed point.
      GameCanvas.playerVars[4] = 143 - this.scaleHeight(19) << 16;
      GameCanvas.laneRow = 3;
      GameCanvas.changingLane = false;
      GameCanvas.playerVars[6] = 0;
      GameCanvas.facingLeft = false;
      GameCanvas.playerDying = false;
      GameCanvas.playerVars[7] = 0;
      GameCanvas.playerVars[8] = 0;
      GameCanvas.invulnTimers[0] = 0;
      GameCanvas.invulnTimers[1] = 0;
      GameCanvas.invulnTimers[2] = 0;
      GameCanvas.shotCooldown = 0;
      GameCanvas.sessionCounter = 0;

      for(int index = 0; index < 21; ++index) {
         GameCanvas.partTable[index][1] = 0;
      }

      for(int index = 0; index < 4; ++index) {
         GameCanvas.prize[index] = 0;
      }

      for(int index = 0; index < 9; ++index) {
         GameCanvas.hudValues[index] = 0;
      }

      for(int index = 0; index < 5; ++index) {
         GameCanvas.bulletActive[index] = false;
      }

      for(int index = 0; index < 70; ++index) {
         // Each actor has eleven fields, all zeroed from zeroTable, the same width spawnGroup
         // clears.
         System.arraycopy(GameCanvas.zeroTable, 0, super.actors[index], 0, 11);
      }

      for(int index = 0; index < 19; ++index) {
         for(int field = 0; field < 7; ++field) {
            super.enemyShots[index][field] = 0;
         }
      }

      for(int index = 0; index < 6; ++index) {
         GameCanvas.bossStates2[0][index] = 0;
         GameCanvas.bossStates2[1][index] = 0;
         GameCanvas.bossStates2[2][index] = 0;
      }

      for(int index = 0; index < 12; ++index) {
         GameCanvas.eventFlags[index] = false;
         GameCanvas.eventTimes[index] = 0L;
      }

      GameCanvas.bonusPrize[0] = 0;
      GameCanvas.fruitsCaught = 0;
      if (GameCanvas.gameVars[8] == 0) {
         GameCanvas.gameVars[6] = 0;
         GameCanvas.playerVars[1] = GameCanvas.readRecordInt(3);
         GameCanvas.playerVars[5] = 3;
         GameCanvas.playerVars[2] = 0;
         GameCanvas.itemsPicked = 0;
         GameCanvas.itemPoints = 0;
      }
   }

   private String formatPlace(int place) {
      return (new StringBuffer()).append(place).append(GameCanvas.getString(50)).toString();
   }

   /**
    * Resets the six-character name to spaces and puts the cursor on the first character.
    */
   private void clearName() {
      for(int index = 0; index < 6; ++index) {
         super.scratchInts[index] = 0;
         super.scratchChars[index] = ' ';
      }

      super.nameCursor = 0;
      this.setSoftKeys(5, 6);
   }

   // cycles the character under the cursor through space, A-Z and 0-9
   private void adjustNameChar(int step) {
      // scratchInts holds a 0..36 index per character and wraps at both ends. Stepping back from 0
      // gives 36, shown as '9'; index 1 is 'A' and 27 is '0'.
      super.scratchInts[super.nameCursor] += step;
      if (super.scratchInts[super.nameCursor] < 0) {
         super.scratchInts[super.nameCursor] = 36;
      }

      if (super.scratchInts[super.nameCursor] >= 37) {
         super.scratchInts[super.nameCursor] = 0;
      }

      if (super.scratchInts[super.nameCursor] == 0) {
         super.scratchChars[super.nameCursor] = ' ';
      } else if (super.scratchInts[super.nameCursor] < 27) {
         super.scratchChars[super.nameCursor] = (char)(65 + super.scratchInts[super.nameCursor] - 1);
      } else {
         super.scratchChars[super.nameCursor] = (char)(48 + super.scratchInts[super.nameCursor] - 27);
      }
   }

   /**
    * Moves the three floating objects in bossStates2 once they leave the left edge. Fields: [0]
    * state, [1] x, [2] y, [3] image, [4] zero for a fresh object, [5] frame counter, [6] popup
    * time. A fresh state-1 object passing x -32 turns into state 3 and runs back right 5 pixels
    * per step with a two-frame animation. Past x 240 it re-enters from the right in state 1 with
    * [4] = 1, so the next time it leaves it is cleared.
    */
   private static void updateSprites() {
      for(int index = 0; index < 3; ++index) {
         if (GameCanvas.bossStates2[index][0] == 1 && GameCanvas.bossStates2[index][4] == 0 && GameCanvas.bossStates2[index][1] < -32) {
            GameCanvas.bossStates2[index][0] = 3;
            // The old image is kept in [4] while [3] holds the state-3 animation frames.
            GameCanvas.bossStates2[index][4] = GameCanvas.bossStates2[index][3];
         } else if (GameCanvas.bossStates2[index][0] == 2 && GameCanvas.bossStates2[index][1] < -32) {
            GameCanvas.bossStates2[index][0] = 0;
            GameCanvas.bossStates2[index][4] = 0;
         } else if (GameCanvas.bossStates2[index][0] == 1 && GameCanvas.bossStates2[index][4] != 0 && GameCanvas.bossStates2[index][1] < -32) {
            GameCanvas.bossStates2[index][0] = 0;
            GameCanvas.bossStates2[index][4] = 0;
         } else if (GameCanvas.bossStates2[index][0] == 3) {
            GameCanvas.bossStates2[index][1] += 5;
            ++GameCanvas.bossStates2[index][5];
            if (GameCanvas.bossStates2[index][5] % 3 == 0) {
               GameCanvas.bossStates2[index][5] = 0;
               // A stored image above 28 alternates 177/178; otherwise 175/176.
               if (GameCanvas.bossStates2[index][4] > 28) {
                  GameCanvas.bossStates2[index][3] = GameCanvas.bossStates2[index][3] == 177 ? 178 : 177;
               } else {
                  GameCanvas.bossStates2[index][3] = GameCanvas.bossStates2[index][3] == 175 ? 176 : 175;
               }
            }

            if (GameCanvas.bossStates2[index][1] > 240) {
               GameCanvas.bossStates2[index][1] = GameCanvas.scrollPhase + 256;
               GameCanvas.bossStates2[index][0] = 1;
               // A stored image of 25 gives (25 - 20 + 1) / 2 = 3, so the object returns with
               // image 23.
               int frame = (GameCanvas.bossStates2[index][4] - 20 + 1) / 2;
               GameCanvas.bossStates2[index][3] = 20 + frame;
               GameCanvas.bossStates2[index][4] = 1;
            }
         }
      }
   }

   /**
    * Stops channel 1 and waits 100 ms, only with sound on; failures are ignored.
    */
   private void stopEffect() {
      if (GameCanvas.soundMode != 0) {
         try {
            this.stopTrack(GameCanvas.trackIds[1]);
            GameCanvas.sleepMs(100);
         } catch (Exception e) {
         }
      }
   }

   /**
    * Same as stopEffect, and also zeroes sessionCounter, so the next effect is not taken as one
    * already playing.
    */
   private void stopEffectAndReset() {
      if (GameCanvas.soundMode != 0) {
         try {
            this.stopTrack(GameCanvas.trackIds[1]);
            GameCanvas.sleepMs(100);
            GameCanvas.sessionCounter = 0;
         } catch (Exception e) {
         }
      }
   }

   /**
    * Animates the intro in 16.16 fixed point. Actor 54 moves right 4 pixels per step (262144 = 4
    * << 16). Past x 65, its y changes by a speed that starts at 9 pixels and drops about 0.6 each
    * step (39321 / 65536), so it descends and then climbs, never above y 100. The sequence ends at
    * x 240 with a one-second pause and state 12.
    */
   private void updateIntro() {
      ++GameCanvas.menuSelection;
      if (GameCanvas.menuSelection % 2 == 0) {
         // Every second step, actors[54][3] swings between 0 and 4, with bossStates[1][1] as the
         // direction flag, and [9] becomes image 207 plus that value.
         if (GameCanvas.bossStates[1][1] != 0) {
            --super.actors[54][3];
         } else {
            ++super.actors[54][3];
         }

         super.actors[54][3] %= 5;
         if (super.actors[54][3] >= 4) {
            GameCanvas.bossStates[1][1] = 1;
         }

         if (super.actors[54][3] <= 0) {
            GameCanvas.bossStates[1][1] = 0;
         }

         super.actors[54][9] = 207 + super.actors[54][3];
      }

      super.actors[54][10] = 205;
      if (GameCanvas.bossStates[1][0] % 3 == 0) {
         ++GameCanvas.bossStates[1][2];
         GameCanvas.bossStates[1][2] %= 2;
      }

      super.actors[54][5] = 30 + GameCanvas.bossStates[1][2];
      super.actors[54][7] = 12 - GameCanvas.bossStates[1][2];
      super.actors[54][8] = 7;
      super.actors[54][6] = 2;
      super.actors[54][0] += 262144;
      if (super.actors[54][0] > 4259840) {
         super.actors[54][1] += GameCanvas.stageUnlocks[12];
         GameCanvas.stageUnlocks[12] -= 39321;
         if (super.actors[54][1] < 6553600) {
            super.actors[54][1] = 6553600;
         }

         // When the actor's bottom (y + 40) passes 204, the walkers enter the landing phase with
         // an upward speed of 3 and a 12-step settle count.
         if (13369344 < super.actors[54][1] + 2621440 && GameCanvas.stageUnlocks[16] == 0) {
            GameCanvas.stageUnlocks[16] = 1;
            GameCanvas.stageUnlocks[13] = -3;
            GameCanvas.stageUnlocks[12] = 0;
            GameCanvas.stageUnlocks[15] = 12;
         }
      }

      // Until the fourth walker reaches x 100, all five advance 3 pixels per step and their frames
      // flip every third step.
      if (GameCanvas.stageUnlocks[6] < 100 && GameCanvas.stageUnlocks[16] == 0) {
         GameCanvas.stageUnlocks[0] += 3;
         GameCanvas.stageUnlocks[2] += 3;
         GameCanvas.stageUnlocks[4] += 3;
         GameCanvas.stageUnlocks[6] += 3;
         GameCanvas.stageUnlocks[8] += 3;
         if (GameCanvas.menuSelection % 3 == 0) {
            ++GameCanvas.stageUnlocks[10];
            ++GameCanvas.stageUnlocks[11];
            GameCanvas.stageUnlocks[10] %= 2;
            GameCanvas.stageUnlocks[11] %= 2;
         }
      } else if (GameCanvas.stageUnlocks[16] == 2) {
         GameCanvas.stageUnlocks[0] += 3;
         GameCanvas.stageUnlocks[2] += 3;
         GameCanvas.stageUnlocks[4] += 3;
         if (GameCanvas.menuSelection % 2 == 0) {
            ++GameCanvas.stageUnlocks[10];
            GameCanvas.stageUnlocks[10] %= 2;
         }
      }

      // Landing phase: the three walkers move vertically by stageUnlocks[13]. While above the
      // baseline, two drift left and one right. At the baseline they are clamped, and
      // stageUnlocks[15] counts down 12 more steps before phase 2.
      if (GameCanvas.stageUnlocks[16] == 1) {
         GameCanvas.stageUnlocks[10] = 2;
         GameCanvas.stageUnlocks[1] += GameCanvas.stageUnlocks[13];
         GameCanvas.stageUnlocks[3] += GameCanvas.stageUnlocks[13];
         GameCanvas.stageUnlocks[5] += GameCanvas.stageUnlocks[13];
         ++GameCanvas.stageUnlocks[12];
         GameCanvas.stageUnlocks[13] -= GameCanvas.fixedToInt(GameCanvas.stageUnlocks[12] >> 16);
         if (GameCanvas.stageUnlocks[1] > 213 - this.scaleHeight(6)) {
            GameCanvas.stageUnlocks[1] = 213 - this.scaleHeight(6);
            GameCanvas.stageUnlocks[3] = 213 - this.scaleHeight(6);
            GameCanvas.stageUnlocks[5] = 213 - this.scaleHeight(6);
            --GameCanvas.stageUnlocks[15];
            if (GameCanvas.stageUnlocks[15] < 0) {
               GameCanvas.stageUnlocks[16] = 2;
            }
         } else {
            --GameCanvas.stageUnlocks[0];
            ++GameCanvas.stageUnlocks[2];
            --GameCanvas.stageUnlocks[4];
         }
      }

      // Once landing starts, the other two sprites follow actor 54 a scaled 34 pixels below it,
      // one at its x and one 24 to the right, using frame column 3.
      if (GameCanvas.stageUnlocks[16] != 0) {
         GameCanvas.stageUnlocks[7] = (super.actors[54][1] >> 16) + this.scaleHeight(34);
         GameCanvas.stageUnlocks[9] = (super.actors[54][1] >> 16) + this.scaleHeight(34);
         GameCanvas.stageUnlocks[6] = super.actors[54][0] >> 16;
         GameCanvas.stageUnlocks[8] = (super.actors[54][0] >> 16) + 24;
         GameCanvas.stageUnlocks[11] = 3;
      }

      // 15728640 is 240 << 16, the right edge of the screen.
      if (super.actors[54][0] > 15728640) {
         GameCanvas.sleepMs(1000);
         GameCanvas.gameVars[7] = 0;
         GameCanvas.gameVars[0] = 12;
      }
   }

   /**
    * Draws an actor by its [2] value. -1 draws one image at its position, and -2 draws the same
    * image offset by (8, 12). Anything else draws three images: a body chosen by slot (202 + slot
    * - 53), [10] offset by ([5], [7]), and [9] offset by ([6], [8]). Positions are 16.16, so >> 16
    * gives pixels.
    */
   private void drawSprite(Graphics g, int actor, int flags) {
      if (super.actors[actor][2] == -1) {
         this.drawImageAt(g, super.actors[actor][10], 0 + (super.actors[actor][0] >> 16), 0 + (super.actors[actor][1] >> 16), flags);
      } else if (super.actors[actor][2] == -2) {
         this.drawImageAt(g, super.actors[actor][10], 0 + (super.actors[actor][0] >> 16) + 8, 0 + (super.actors[actor][1] >> 16) + 12, flags);
      } else {
         this.drawImageAt(g, 202 + actor - 53, 0 + (super.actors[actor][0] >> 16), 0 + (super.actors[actor][1] >> 16), flags);
         this.drawImageAt(g, super.actors[actor][10], 0 + (super.actors[actor][0] >> 16) + super.actors[actor][5], 0 + (super.actors[actor][1] >> 16) + super.actors[actor][7], flags);
         this.drawImageAt(g, super.actors[actor][9], 0 + (super.actors[actor][0] >> 16) + super.actors[actor][6], 0 + (super.actors[actor][1] >> 16) + super.actors[actor][8], flags);
      }
   }

   /**
    * Reads /levels.tmr in file order. First come two map tables at 180 bytes per level, with
    * levels above 7 reusing level 7. Then one of two wave tables, chosen by gameVars[8], at 288
    * bytes per stage, and an event table of 210 four-byte entries per stage. Blocks that are not
    * used must still be read past to keep the order.
    */
   private void loadLevel() {
      int level = GameCanvas.stage;
      if (level >= 7) {
         level = 7;
      }

      // Level 3 starts at byte 360. 180 bytes are 6 rows of 30 columns, which loadRow reads as two
      // blocks of 15.
      int offset = 180 * (level - 1);
      super.resources.open("/levels.tmr");
      byte[] previewBytes = super.resources.readBytes();

      for(int index = 0; index < GameCanvas.levelDataA.length; ++index) {
         GameCanvas.levelDataA[index] = previewBytes[offset];
         ++offset;
      }

      int rowOffset = 180 * (level - 1);
      byte[] rowBytes = super.resources.readBytes();

      for(int index = 0; index < GameCanvas.levelDataB.length; ++index) {
         GameCanvas.levelDataB[index] = rowBytes[rowOffset];
         ++rowOffset;
      }

      // The wave and event offsets use stage itself, not the clamped level.
      int waveOffset = 288 * (GameCanvas.stage - 1);
      // two wave tables follow; the unused one is skipped
      if (GameCanvas.gameVars[8] != 0) {
         super.resources.readBytes();
      }

      byte[] waveBytes = super.resources.readBytes();

      for(int index = 0; index < GameCanvas.scratchBytes.length; ++index) {
         GameCanvas.scratchBytes[index] = waveBytes[waveOffset];
         ++waveOffset;
      }

      // With gameVars[8] 0 the first wave table was used, so the second is read past to reach the
      // events.
      if (GameCanvas.gameVars[8] == 0) {
         super.resources.readBytes();
      }

      int eventOffset = 840 * (GameCanvas.stage - 1);
      byte[] eventBytes = super.resources.readBytes();
      int[] parts = new int[4];

      for(int index = 0; index < 210; ++index) {
         parts[0] = eventBytes[eventOffset + index * 4];
         parts[1] = eventBytes[eventOffset + index * 4 + 1];
         parts[2] = eventBytes[eventOffset + index * 4 + 2];
         parts[3] = eventBytes[eventOffset + index * 4 + 3];
         GameCanvas.palette[index] = 0;
         // Each entry is little-endian. The masks drop the sign extension of Java bytes, so a byte
         // of -1 adds 255 instead of setting every higher bit.
         GameCanvas.palette[index] |= parts[0] << 0 & 255;
         GameCanvas.palette[index] |= parts[1] << 8 & 65280;
         GameCanvas.palette[index] |= parts[2] << 16 & 16711680;
         GameCanvas.palette[index] |= parts[3] << 24 & -16777216;
      }

      super.resources.close();
   }

   /**
    * Copies one 15-column block of the level's row table into tileMapB: block b starts at byte
    * 15b, and each row lies 30 bytes after the previous one. Column 15 of tileMapA takes the
    * block's first column. Bits 256 and 512 on row 0, columns 1 and 2, mark where drawBackground
    * draws its two-digit counter.
    */
   private static void loadRow(int block) {
      int base = block * 15;

      for(int col = 0; col < 15; ++col) {
         for(int row = 0; row < 6; ++row) {
            GameCanvas.tileMapB[row][col] = GameCanvas.levelDataB[base + col + row * 30] & 255;
         }
      }

      for(int row = 0; row < 6; ++row) {
         GameCanvas.tileMapA[row][15] = GameCanvas.tileMapB[row][0];
      }

      GameCanvas.tileMapB[0][1] |= 256;
      GameCanvas.tileMapB[0][2] |= 512;
   }

   /**
    * Same layout as loadRow, but read from levelDataA.
    */
   private static void loadPreviewRow(int block) {
      int base = block * 15;

      for(int col = 0; col < 15; ++col) {
         for(int row = 0; row < 6; ++row) {
            GameCanvas.tileMapB[row][col] = GameCanvas.levelDataA[base + col + row * 30] & 255;
         }
      }

      for(int row = 0; row < 6; ++row) {
         GameCanvas.tileMapA[row][15] = GameCanvas.tileMapB[row][0];
      }

      GameCanvas.tileMapB[0][1] |= 256;
      GameCanvas.tileMapB[0][2] |= 512;
   }

   /**
    * Prepares a stage for play. It reloads the level and picks the stage sprite: image level + 9,
    * or 18 for stage 8, which also sets finalStage. It rewinds the part, prize and wave cursors,
    * starts at mapColumn 30 with block 1 loaded, and begins stage 7 at mapPart 2.
    */
   private void setupLevel() {
      int level = GameCanvas.stage;
      if (level >= 7) {
         level = 7;
      }

      this.loadLevel();
      GameCanvas.gameVars[7] = 1;
      super.sprites[3] = this.getImage(level + 9);
      GameCanvas.previewBlock = 0;
      // -1 makes the first column shift set frameTick to 0, the value that palette entries and
      // wave times are compared with.
      GameCanvas.frameTick = -1;
      if (GameCanvas.stage == 8) {
         GameCanvas.finalStage = 1;
         super.sprites[3] = this.getImage(18);
      }

      GameCanvas.mapPart = GameCanvas.stage == 7 ? 2 : 0;

      for(int index = 0; index < 21; ++index) {
         GameCanvas.partTable[index][1] = 0;
      }

      for(int index = 0; index < 4; ++index) {
         GameCanvas.prize[index] = 0;
      }

      for(int index = 0; index < 9; ++index) {
         GameCanvas.hudValues[index] = 0;
      }

      GameCanvas.mapColumn = 30;
      GameCanvas.screenStopped = 0;
      GameCanvas.gameVars[3] = 0;
      loadRow(1);

      for(int row = 0; row < 6; ++row) {
         GameCanvas.tileMapA[row][15] = GameCanvas.tileMapB[row][0];
      }

      // Column 15 is drawn into the strip buffer now, because drawBackground redraws it only after
      // the next shift.
      for(int row = 0; row < 6; ++row) {
         if (GameCanvas.tileMapA[row][15] != 0) {
            if ((GameCanvas.tileMapA[row][15] & 255) < 64) {
               this.drawImageAt(super.bufferGraphics[2], (GameCanvas.tileMapA[row][15] & 255) + 259 - 1, GameCanvas.scrollPhase, 38 + 35 * row, 0);
            } else if ((GameCanvas.tileMapA[row][15] & 255) < 128) {
               this.drawImageAt(super.bufferGraphics[2], (GameCanvas.tileMapA[row][15] & 255) + 266 - 64, GameCanvas.scrollPhase, 38 + 35 * row, 0);
            }
         }
      }
   }

   // spawns the next scripted wave of a group once its slots are free
   private void spawnWave(int count, int group, int firstSlot) {
      // Each group owns 32 bytes of the wave table: eight 4-byte entries of variant, flag, state
      // and time / 2. hudValues[group] is the group's entry cursor.
      int offset = GameCanvas.hudValues[group] * 4 + group * 32;
      int time = (GameCanvas.scratchBytes[offset + 3] & 255) * 2;
      // A zero time ends the group's list.
      if (time == 0) {
         return;
      }

      // The entry spawns while time - 9 <= frameTick <= time, and only if all its slots are free
      // (state 0 or -5). It is dropped once frameTick passes time + 10. Example: byte 12 gives
      // time 24, so spawning is tried at ticks 15..24 and the entry is dropped from 35 on.
      if (time >= GameCanvas.frameTick && time < GameCanvas.frameTick + 10) {
         int free = 0;

         // Counting stops at the first busy slot, so free equals count only when every slot is
         // free.
         for(int slot = firstSlot; slot < count + firstSlot && (super.actors[slot][2] == 0 || super.actors[slot][2] == -5); ++slot) {
            ++free;
         }

         if (free == count) {
            ++GameCanvas.hudValues[group];
            this.spawnGroup(count, GameCanvas.scratchBytes[offset] & 255, GameCanvas.scratchBytes[offset + 2] & 255, firstSlot, GameCanvas.scratchBytes[offset + 1] & 255);
         }
      }

      if (time + 10 < GameCanvas.frameTick) {
         ++GameCanvas.hudValues[group];
      }
   }

   /**
    * Initialises the actors of one group, chosen by its first slot (10, 16, 25, 29, 33, 53, 56, 58
    * or 64). Most branches zero each actor's eleven fields first, then set [0] and [1] to x and y
    * in 16.16 and [2] to the starting state. Lanes follow y = 38 + 35 * lane, lifted by the scaled
    * sprite height.
    */
   private void spawnGroup(int count, int variant, int state, int firstSlot, int flag) {
      switch (firstSlot) {
         case 10:
            GameCanvas.itemFlags[0] = flag;

            for(int slot = firstSlot; slot < count + firstSlot; ++slot) {
               System.arraycopy(GameCanvas.zeroTable, 0, super.actors[slot], 0, 11);
               int pattern = variant;
               boolean mirrored = false;
               // Variants 3..5 reuse patterns 0..2 mirrored: x becomes 240 - x - 24, so an actor
               // at x 0 appears at 216.
               if (variant >= 3) {
                  mirrored = true;
                  pattern %= 3;
               }

               int x = GameCanvas.laneOffsets[pattern][slot - firstSlot];
               if (mirrored) {
                  super.actors[slot][0] = GameCanvas.intToFixed(240 - x - 24);
               } else {
                  super.actors[slot][0] = GameCanvas.intToFixed(x);
               }

               super.actors[slot][1] = GameCanvas.intToFixed(38 + 35 * (slot - firstSlot) - this.scaleHeight(19));
               super.actors[slot][2] = state;
               super.actors[slot][3] = slot - firstSlot;
               super.actors[slot][10] = 78;
            }
            return;
         case 16:
            for(int slot = firstSlot; slot < count + firstSlot; ++slot) {
               System.arraycopy(GameCanvas.zeroTable, 0, super.actors[slot], 0, 11);
               variant &= 255;
               // Variants 0..5 enter from the right on that lane. Variant 6 and above enter from
               // the left at x -30 on lane variant - 6 with [4] = 1, which drawSprites turns into
               // flag 2. Slots 16 and 18 sit a scaled 50 pixels lower.
               if (variant < 6) {
                  super.actors[slot][0] = GameCanvas.intToFixed(240);
                  super.actors[slot][1] = GameCanvas.intToFixed(38 + 35 * variant);
               } else {
                  super.actors[slot][4] = 1;
                  super.actors[slot][0] = GameCanvas.intToFixed(-30);
                  super.actors[slot][1] = GameCanvas.intToFixed(38 + 35 * (variant - 6));
                  if (slot == 16 || slot == 18) {
                     super.actors[slot][1] = GameCanvas.intToFixed(38 + 35 * (variant - 6) + this.scaleHeight(50));
                  }
               }

               super.actors[slot][2] = state;
            }
            return;
         case 25:
            for(int slot = firstSlot; slot < count + firstSlot; ++slot) {
               System.arraycopy(GameCanvas.zeroTable, 0, super.actors[slot], 0, 11);
               super.actors[slot][0] = GameCanvas.intToFixed(240);
               super.actors[slot][1] = GameCanvas.intToFixed(110);
               super.actors[slot][2] = state;
            }
            return;
         case 29:
            GameCanvas.itemFlags[2] = flag;

            for(int slot = firstSlot; slot < count + firstSlot; ++slot) {
               System.arraycopy(GameCanvas.zeroTable, 0, super.actors[slot], 0, 11);
               super.actors[slot][0] = GameCanvas.intToFixed(240);
               int y;
               // Variants 6 and 7 split the four actors between a top and a bottom lane (slots 29
               // and 30 above, 31 and 32 below). Variant 8 picks a random lane for each, 9 puts
               // slot 29 + k on lane k + 1, and other values use the variant as the lane.
               switch (variant) {
                  case 6:
                     y = slot < 31 ? 38 : 213;
                     break;
                  case 7:
                     y = slot < 31 ? 73 : 178;
                     break;
                  case 8:
                     int lane = (super.random.nextInt() >>> 1) % 6;
                     y = 38 + 35 * lane;
                     break;
                  case 9:
                     y = 38 + 35 * (slot - 29 + 1);
                     break;
                  default:
                     y = 38 + 35 * variant;
                     break;
               }

               super.actors[slot][1] = GameCanvas.intToFixed(y - this.scaleHeight(20));
               super.actors[slot][2] = state;
            }
            return;
         case 33:
            GameCanvas.itemFlags[3] = flag;

            for(int slot = firstSlot; slot < count + firstSlot; ++slot) {
               int lane = (super.random.nextInt() >>> 1) % 6;
               // A random lane, and x from 240 to 639, so the actors arrive one after another past
               // the right edge.
               int x = (super.random.nextInt() >>> 1) % 400 + 240;
               System.arraycopy(GameCanvas.zeroTable, 0, super.actors[slot], 0, 11);
               super.actors[slot][0] = GameCanvas.intToFixed(x);
               super.actors[slot][1] = GameCanvas.intToFixed(38 + 35 * lane - this.scaleHeight(19));
               super.actors[slot][2] = state;
            }
            return;
         case 53:
            // The three-part actor 53..55 gets fixed positions 48 pixels apart, and its bossStates
            // rows are cleared. Only [2] is set in the loop, so the other fields of these slots
            // are not zeroed here.
            super.actors[53][0] = GameCanvas.intToFixed(240);
            super.actors[53][1] = 0;
            super.actors[54][0] = GameCanvas.intToFixed(250);
            super.actors[54][1] = GameCanvas.intToFixed(48);
            super.actors[55][0] = GameCanvas.intToFixed(260);
            super.actors[55][1] = GameCanvas.intToFixed(96);

            for(int slot = firstSlot; slot < count + firstSlot; ++slot) {
               System.arraycopy(GameCanvas.zeroTable, 0, GameCanvas.bossStates[slot - firstSlot], 0, 7);
               super.actors[slot][2] = state;
            }
            return;
         case 56:
            for(int slot = firstSlot; slot < count + firstSlot; ++slot) {
               System.arraycopy(GameCanvas.zeroTable, 0, super.actors[slot], 0, 11);
               super.actors[slot][0] = GameCanvas.intToFixed(264);
               super.actors[slot][2] = state;
            }

            super.actors[firstSlot][1] = GameCanvas.intToFixed(34);
            super.actors[firstSlot + 1][1] = GameCanvas.intToFixed(181);
            break;
         case 58:
            for(int slot = firstSlot; slot < count + firstSlot; ++slot) {
               System.arraycopy(GameCanvas.zeroTable, 0, super.actors[slot], 0, 11);
               super.actors[slot][0] = GameCanvas.intToFixed(240);
               super.actors[slot][1] = GameCanvas.intToFixed(38 + 35 * variant - this.scaleHeight(20));
               super.actors[slot][2] = state;
            }
            return;
         case 64:
            GameCanvas.itemFlags[4] = flag;

            for(int slot = firstSlot; slot < count + firstSlot; ++slot) {
               System.arraycopy(GameCanvas.zeroTable, 0, super.actors[slot], 0, 11);
               variant &= 255;
               int x = variant == 0 ? 240 : -24;
               super.actors[slot][0] = GameCanvas.intToFixed(x);
               super.actors[slot][1] = GameCanvas.intToFixed(38 + 35 * (slot - firstSlot) - this.scaleHeight(19));
               super.actors[slot][2] = state;
               super.actors[slot][3] = slot - firstSlot;
               super.actors[slot][10] = 83;
            }

            // Shots 10..15 are cleared together with this group.
            for(int shot = 10; shot < 16; ++shot) {
               super.enemyShots[shot][0] = 0;
            }
            return;
         default:
            break;
      }
   }

   /**
    * Used once the scripted map is used up (mapPart 3): spawns follow free slots instead of wave
    * timing. Nothing happens while a prize is active. scrollWorld sets finalCountdown to 1200;
    * once it goes negative, every live actor is switched to state -1 on each call.
    */
   private void checkSpawns(int groupMask) {
      if (GameCanvas.gameVars[3] != 0) {
         return;
      }

      if (GameCanvas.finalCountdown < 0) {
         for(int slot = 0; slot < 70; ++slot) {
            if (super.actors[slot][2] > 0) {
               super.actors[slot][2] = -1;
               super.actors[slot][7] = 0;
               super.actors[slot][8] = 0;
               super.actors[slot][9] = -1;
            }
         }
         return;
      }

      --GameCanvas.finalCountdown;
      // While the screen is stopped, slots 20..24 are refilled beside active slots 0..4 at x 167,
      // on lanes 1..5.
      if (GameCanvas.screenStopped == 1) {
         for(int slot = 20; slot < 25; ++slot) {
            if ((super.actors[slot][2] == 0 || super.actors[slot][2] == -5) && super.actors[slot - 20 + 0][2] > 0) {
               System.arraycopy(GameCanvas.zeroTable, 0, super.actors[slot], 0, 11);
               super.actors[slot][0] = GameCanvas.intToFixed(167);
               super.actors[slot][1] = GameCanvas.intToFixed(38 + 35 * (slot - 20 + 1) - this.scaleHeight(19));
               super.actors[slot][2] = 1;
               super.actors[slot][3] = slot - 20 + 1;
            }
         }
      }

      // Each mask bit names a group, and a group is armed only when all of its slots are free.
      // Bits 1, 4, 16, 32, 128, 512 and 256 map to groups 0..6 in that order.
      if ((groupMask & 1) != 0) {
         int free = 0;

         for(int slot = 10; slot < 16 && (super.actors[slot][2] == 0 || super.actors[slot][2] == -5); ++slot) {
            ++free;
         }

         if (free == 6) {
            this.triggerSpawn(0, 30);
         }
      }

      if ((groupMask & 4) != 0) {
         int free = 0;

         for(int slot = 16; slot < 20 && (super.actors[slot][2] == 0 || super.actors[slot][2] == -5); ++slot) {
            ++free;
         }

         if (free == 4) {
            this.triggerSpawn(1, 24);
         }
      }

      if ((groupMask & 16) != 0) {
         int free = 0;

         for(int slot = 25; slot < 29 && (super.actors[slot][2] == 0 || super.actors[slot][2] == -5); ++slot) {
            ++free;
         }

         if (free == 4) {
            this.triggerSpawn(2, 14);
         }
      }

      if ((groupMask & 32) != 0) {
         int free = 0;

         for(int slot = 64; slot < 70 && (super.actors[slot][2] == 0 || super.actors[slot][2] == -5); ++slot) {
            ++free;
         }

         if (free == 6) {
            this.triggerSpawn(3, 36);
         }
      }

      if ((groupMask & 128) != 0) {
         int free = 0;

         for(int slot = 56; slot < 58 && (super.actors[slot][2] == 0 || super.actors[slot][2] == -5); ++slot) {
            ++free;
         }

         if (free == 2) {
            this.triggerSpawn(4, 28);
         }
      }

      if ((groupMask & 512) != 0) {
         int free = 0;

         for(int slot = 53; slot < 56 && (super.actors[slot][2] == 0 || super.actors[slot][2] == -5); ++slot) {
            ++free;
         }

         if (free == 3) {
            this.triggerSpawn(5, 30);
         }
      }

      if ((groupMask & 256) != 0) {
         int free = 0;

         for(int slot = 29; slot < 33 && (super.actors[slot][2] == 0 || super.actors[slot][2] == -5); ++slot) {
            ++free;
         }

         if (free == 4) {
            this.triggerSpawn(6, 20);
         }
      }
   }

   // first call arms a countdown, later calls spawn the group when it runs out
   private void triggerSpawn(int group, int delay) {
      // enemyStates2[0] is the armed flag and enemyStates2[1] the countdown. With delay 30, the
      // first call arms, the next 30 count down to 0, and the 32nd spawns and disarms.
      if (GameCanvas.enemyStates2[0][group] == 0) {
         GameCanvas.enemyStates2[0][group] = 1;
         GameCanvas.enemyStates2[1][group] = delay;
         return;
      }

      if (GameCanvas.enemyStates2[0][group] != 1) {
         return;
      }

      if (GameCanvas.enemyStates2[1][group] > 0) {
         GameCanvas.enemyStates2[1][group] -= 1;
         return;
      }

      switch (group) {
         case 0: {
            // Patterns 0..5 cover both the plain and the mirrored layouts of spawnGroup's first
            // branch; the flag follows gameVars[8].
            int pattern = (super.random.nextInt() >>> 1) % 6;
            this.spawnGroup(6, pattern, 1, 10, GameCanvas.gameVars[8] == 0 ? 0 : 1);
            break;
         }
         case 1: {
            // Pattern 5 is replaced by 1, so variant 1 comes up about twice as often as any other
            // value in 0..10.
            int pattern = (super.random.nextInt() >>> 1) % 11;
            if (pattern == 5) {
               pattern = 1;
            }

            this.spawnGroup(4, pattern, 1, 16, 0);
            break;
         }
         case 2:
            this.spawnGroup(4, 0, 1, 25, 0);
            break;
         case 3: {
            int side = (super.random.nextInt() >>> 1) % 2;
            this.spawnGroup(6, side, 1, 64, 1);
            break;
         }
         case 4:
            this.spawnGroup(2, 0, 1, 56, 0);
            break;
         case 5:
            this.spawnGroup(3, 0, 5, 53, 0);
            break;
         case 6: {
            int pattern = (super.random.nextInt() >>> 1) % 9 + 1;
            this.spawnGroup(4, pattern, 1, 29, GameCanvas.gameVars[8] == 0 ? 0 : 1);
            break;
         }
         default:
            break;
      }

      GameCanvas.enemyStates2[0][group] = 0;
   }

   /**
    * Runs one play frame. The back key pauses only after the frame has been drawn and when no
    * prize or special item is pending. gameVars[7] = 1 asks for a redraw every frame. Scripted
    * waves run until mapPart 3; then checkSpawns uses the stage's mask, with stages above 7
    * wrapping onto the first seven. Movement runs before collisions, and updateSounds reads the
    * event flags the earlier updates raise.
    */
   private void updateGame() {
      if ((GameCanvas.keyPressed & 4194304) != 0 && GameCanvas.gameVars[3] == 0 && GameCanvas.gameVars[7] == 2 && GameCanvas.stageFlags[0] != 3) {
         GameCanvas.gameVars[0] = 11;
         return;
      }

      GameCanvas.gameVars[7] = 1;
      if (GameCanvas.mapPart != 3) {
         // The arguments are slot count, wave group and first slot; groups 0..8 each map to a
         // fixed slot range.
         this.spawnWave(6, 0, 10);
         this.spawnWave(4, 4, 16);
         this.spawnWave(4, 1, 25);
         this.spawnWave(4, 7, 29);
         this.spawnWave(20, 2, 33);
         this.spawnWave(3, 6, 53);
         this.spawnWave(6, 8, 58);
         this.spawnWave(6, 3, 64);
         this.spawnWave(2, 5, 56);
      } else {
         this.checkSpawns(GameCanvas.stageSpawnMasks[(GameCanvas.stage - 1) % 7]);
      }

      this.scrollWorld();
      this.updatePlayer();
      this.updateActors();
      this.updateBullets();
      this.updateEnemyShots();
      this.updateCollisions();
      this.updateEffects();
      checkExtraLife();
      this.updateBonus();
      updateSprites();
      this.updateSpecialItem();
      this.updatePrize();
      this.updateSounds();
      this.updateTimers();
   }

   /**
    * Scrolls 2 pixels per frame, and at each column boundary shifts the map one column.
    * scrollPhase runs 0, -2, ..., -16, so one column takes eight frames. columnShifted stays 1
    * until drawBackground has drawn the new column, and no scrolling happens meanwhile.
    */
   private void scrollWorld() {
      // The screen stops at column 16 of part 3, or of part 2 in the final stage.
      if (GameCanvas.finalStage != 0 && GameCanvas.mapPart == 2 && GameCanvas.mapColumn == 16 || GameCanvas.mapColumn == 16 && GameCanvas.mapPart == 3) {
         GameCanvas.screenStopped = 1;
      }

      if (GameCanvas.screenStopped == 0 && GameCanvas.columnShifted == 0) {
         GameCanvas.scrollPhase -= 2;

         for(int index = 0; index < 3; ++index) {
            if (GameCanvas.bossStates2[index][0] != 0) {
               GameCanvas.bossStates2[index][1] -= 2;
            }
         }
      }

      // a full tile has scrolled: shift the map by one column
      if (GameCanvas.scrollPhase <= -16 && GameCanvas.columnShifted == 0) {
         GameCanvas.scrollPhase = 0;
         ++GameCanvas.frameTick;
         GameCanvas.columnShifted = 1;
         // After 105 columns a map part is complete: mapColumn restarts and comboTimer counts the
         // part. Leaving part 2 loads block 0 of the row table, resets all spawn triggers, starts
         // the 1200-step finalCountdown and changes music. Other parts load the next preview
         // block; in the final stage, the first such wrap also switches to track 17.
         if (GameCanvas.mapColumn == 105) {
            ++GameCanvas.comboTimer;
            GameCanvas.mapColumn = 0;
            if (GameCanvas.mapPart == 2) {
               loadRow(0);

               for(int group = 0; group < 7; ++group) {
                  GameCanvas.enemyStates2[0][group] = 0;
               }

               GameCanvas.finalCountdown = 1200;
               this.stopTrack(GameCanvas.trackIds[0]);
               this.playMidi(2, 0);
               if (GameCanvas.soundMode != 0) {
                  this.queueMidi(GameCanvas.trackIds[0]);
               }
            } else {
               if (GameCanvas.finalStage == 1) {
                  GameCanvas.finalStage = 2;
                  this.stopTrack(GameCanvas.trackIds[0]);
                  this.playMidi(17, 0);
                  if (GameCanvas.soundMode != 0) {
                     this.queueMidi(GameCanvas.trackIds[0]);
                  }
               }

               loadPreviewRow(GameCanvas.previewBlock);
               ++GameCanvas.previewBlock;
            }

            ++GameCanvas.mapPart;
         }

         // Both halves shift left together: columns 0..15 hold the tiles and 16..31 the items and
         // parts on them.
         for(int col = 0; col < 15; ++col) {
            for(int row = 0; row < 6; ++row) {
               GameCanvas.tileMapA[row][col] = GameCanvas.tileMapA[row][col + 1];
               GameCanvas.tileMapA[row][col + 16] = GameCanvas.tileMapA[row][col + 1 + 16];
            }
         }

         for(int row = 0; row < 6; ++row) {
            // tileMapB holds 15 columns, so with the wrap at 105 the same block repeats seven
            // times per part.
            GameCanvas.tileMapA[row][15] = GameCanvas.tileMapB[row][GameCanvas.mapColumn % 15];
            GameCanvas.tileMapA[row][31] = 0;
         }

         // Each part reveals at most ten entries. An entry appears when its column equals
         // frameTick and is written to item column 31 on its row; part 0 writes code 100 and part
         // p writes p + 1. Example: entry 0x0002001E for part 4 places code 5 on row 2 when
         // frameTick reaches 30.
         for(int part = 0; part < 21; ++part) {
            if (GameCanvas.partTable[part][1] < 10) {
               int entry = GameCanvas.palette[GameCanvas.partTable[part][1] + part * 10];
               GameCanvas.partTable[part][0] = entry & 65535;
               GameCanvas.partTable[part][2] = entry >> 16 & 65535;
               if (entry != 0 && GameCanvas.partTable[part][0] == GameCanvas.frameTick) {
                  if (part == 0) {
                     GameCanvas.tileMapA[GameCanvas.partTable[part][2]][31] |= 100;
                  } else {
                     GameCanvas.tileMapA[GameCanvas.partTable[part][2]][31] |= part + 1;
                  }

                  ++GameCanvas.partTable[part][1];
               }
            }
         }

         // After six pickups, a reward object is launched from the right in the first idle
         // bossStates2 slot. itemPoints is clamped to 60..600 and picks the image 21 + (points -
         // 60) / 56, so 60 gives 21 and 600 gives 30. gameVars[8] adds 2, capped at 30. The
         // counters reset even when all three slots are busy.
         if (GameCanvas.itemsPicked >= 6) {
            if (GameCanvas.itemPoints > 590) {
               GameCanvas.itemPoints = 600;
            }

            if (GameCanvas.itemPoints < 60) {
               GameCanvas.itemPoints = 60;
            }

            int lane = (super.random.nextInt() >>> 1) % 6;
            // In the final stage the lane is limited to 2..5.
            if (GameCanvas.finalStage != 0) {
               lane = lane % 4 + 2;
            }

            for(int index = 0; index < 3; ++index) {
               if (GameCanvas.bossStates2[index][0] == 0) {
                  GameCanvas.bossStates2[index][0] = 1;
                  GameCanvas.bossStates2[index][1] = 240;
                  GameCanvas.bossStates2[index][2] = 38 + 35 * lane - this.scaleHeight(20);
                  GameCanvas.bossStates2[index][3] = 21 + (GameCanvas.itemPoints - 60) / 56;
                  if (GameCanvas.gameVars[8] != 0) {
                     GameCanvas.bossStates2[index][3] += 2;
                     if (GameCanvas.bossStates2[index][3] > 30) {
                        GameCanvas.bossStates2[index][3] = 30;
                     }
                  }
                  break;
               }
            }

            GameCanvas.itemsPicked = 0;
            GameCanvas.itemPoints = 0;
         }

         ++GameCanvas.mapColumn;
      }
   }

   /**
    * Normal play handles animation, horizontal movement, firing, lane changes and falls, pickups
    * and death. Once the special item is taken or the prize collected, and no lane change is under
    * way, it runs the end-of-stage countdown in gameVars[2] instead. Positions are 16.16:
    * playerVars[3] is x, [4] is y and [6] the vertical speed. laneRow is the lane stood on or
    * headed for.
    */
   private void updatePlayer() {
      if (GameCanvas.stageFlags[0] != 3 && GameCanvas.gameVars[3] != 2 || GameCanvas.changingLane) {
         // invulnTimers[1] is the walk frame, advanced every third frame: it cycles 0..1, or 0..3
         // while dying.
         ++GameCanvas.invulnTimers[0];
         if (GameCanvas.invulnTimers[0] % 3 == 0) {
            GameCanvas.invulnTimers[0] = 0;
            ++GameCanvas.invulnTimers[1];
            if (GameCanvas.playerDying) {
               GameCanvas.invulnTimers[1] %= 4;
            } else {
               GameCanvas.invulnTimers[1] %= 2;
            }
         }

         // keyState holds the keys currently down, so movement continues while a key is held.
         // Moving left while the screen scrolls adds 2 pixels, the amount scrollWorld scrolls per
         // frame.
         if ((super.keyState & 262144) == 0 && (super.keyState & 64) == 0) {
            if ((super.keyState & 65536) != 0 || (super.keyState & 16) != 0) {
               if (!GameCanvas.changingLane && !GameCanvas.playerDying) {
                  if (GameCanvas.screenStopped != 0) {
                     GameCanvas.playerVars[3] -= GameCanvas.intToFixed(GameCanvas.stageParams[GameCanvas.playerVars[0]][0]);
                  } else {
                     GameCanvas.playerVars[3] -= GameCanvas.intToFixed(GameCanvas.stageParams[GameCanvas.playerVars[0]][0] + 2);
                  }
               }

               GameCanvas.facingLeft = true;
               // Any horizontal key ends the respawn sequence by zeroing playerVars[7].
               GameCanvas.playerVars[7] = 0;
            }
         } else {
            if (!GameCanvas.changingLane && !GameCanvas.playerDying) {
               GameCanvas.playerVars[3] += GameCanvas.intToFixed(GameCanvas.stageParams[GameCanvas.playerVars[0]][0]);
            }

            GameCanvas.facingLeft = false;
            GameCanvas.playerVars[7] = 0;
         }

         GameCanvas.playerVars[8] = GameCanvas.invulnTimers[1];
         if (GameCanvas.playerVars[7] != 0) {
            --GameCanvas.playerVars[7];
            GameCanvas.playerVars[8] = 4;
         }

         if (GameCanvas.playerDying) {
            GameCanvas.playerVars[8] = GameCanvas.invulnTimers[1] + 2;
         }

         if (GameCanvas.invulnTimers[2] > 0 && GameCanvas.playerDying) {
            --GameCanvas.invulnTimers[2];
            return;
         }

         // Respawn sequence from 380, set on losing a life and counted down twice per frame
         // together with the decrement above. Above 210 the player walks in from the left, from
         // 101 to 210 back left, from 51 to 100 right again, and below that it blinks on multiples
         // of 4.
         if (GameCanvas.playerVars[7] > 0) {
            --GameCanvas.playerVars[7];
            GameCanvas.playerVars[8] = 6;
            GameCanvas.changingLane = false;
            if (GameCanvas.playerVars[7] > 210) {
               GameCanvas.playerVars[3] += GameCanvas.intToFixed(3);
            } else if (GameCanvas.playerVars[7] > 100) {
               GameCanvas.playerVars[3] -= GameCanvas.intToFixed(3);
            } else if (GameCanvas.playerVars[7] > 50) {
               GameCanvas.playerVars[3] += GameCanvas.intToFixed(3);
            } else if (GameCanvas.playerVars[7] % 4 == 0) {
               GameCanvas.playerVars[8] = 1;
            } else if (GameCanvas.playerVars[7] == 0) {
               GameCanvas.playerVars[8] = 0;
            }
         }

         if (GameCanvas.shotCooldown != 0) {
            --GameCanvas.shotCooldown;
         }

         // Fires when a select key is pressed, or automatically when manualFire is 0, once
         // shotCooldown reaches 0. The first inactive bullet among the character's
         // stageParams[c][7] slots starts at the player's x and facing, and the cooldown comes
         // from stageParams[c][1].
         if (((GameCanvas.keyPressed & 1048576) != 0 || (GameCanvas.keyPressed & 2097152) != 0 || (GameCanvas.keyPressed & 32) != 0 || GameCanvas.manualFire == 0) && GameCanvas.shotCooldown == 0 && !GameCanvas.playerDying) {
            for(int bullet = 0; bullet < GameCanvas.stageParams[GameCanvas.playerVars[0]][7]; ++bullet) {
               if (!GameCanvas.bulletActive[bullet]) {
                  GameCanvas.bulletX[bullet] = GameCanvas.playerVars[3];
                  GameCanvas.bulletBaseX[bullet] = GameCanvas.bulletX[bullet];
                  GameCanvas.bulletY[bullet] = GameCanvas.playerVars[4] + GameCanvas.intToFixed(this.scaleHeight(4));
                  GameCanvas.bulletActive[bullet] = true;
                  GameCanvas.bulletLeft[bullet] = GameCanvas.facingLeft;
                  GameCanvas.shotCooldown = GameCanvas.stageParams[GameCanvas.playerVars[0]][1];
                  GameCanvas.bulletFrame[bullet] = 225 + GameCanvas.playerVars[0] * 2;
                  GameCanvas.eventFlags[0] = true;
                  break;
               }
            }
         }

         // One key pair starts a drop to the lane below with speed stageParams[c][3]; the other
         // starts a jump to the lane above with stageParams[c][2]. laneRow is clamped to 0..5, and
         // a new change starts only when none is under way.
         if ((super.keyState & 131072) == 0 && (super.keyState & 4) == 0) {
            if (((super.keyState & 524288) != 0 || (super.keyState & 256) != 0) && !GameCanvas.changingLane && GameCanvas.laneRow != 5) {
               GameCanvas.playerVars[7] = 0;
               GameCanvas.changingLane = true;
               ++GameCanvas.laneRow;
               GameCanvas.playerVars[6] = GameCanvas.intToFixed(GameCanvas.stageParams[GameCanvas.playerVars[0]][3]);
               if (GameCanvas.laneRow >= 5) {
                  GameCanvas.laneRow = 5;
               }
            }
         } else if (!GameCanvas.changingLane) {
            GameCanvas.playerVars[7] = 0;
            GameCanvas.changingLane = true;
            --GameCanvas.laneRow;
            GameCanvas.playerVars[6] = GameCanvas.intToFixed(GameCanvas.stageParams[GameCanvas.playerVars[0]][2]);
            if (GameCanvas.laneRow < 0) {
               GameCanvas.laneRow = 0;
            }
         }

         // Holding only the drop key on the bottom lane while the screen scrolls moves the player
         // back 2 pixels per frame.
         if ((super.keyState == 524288 || super.keyState == 256) && GameCanvas.laneRow == 5 && !GameCanvas.changingLane && GameCanvas.screenStopped == 0) {
            GameCanvas.playerVars[8] = 0;
            GameCanvas.playerVars[3] -= GameCanvas.intToFixed(2);
         }

         // x stays within 0..186 pixels.
         if (GameCanvas.playerVars[3] > GameCanvas.intToFixed(186)) {
            GameCanvas.playerVars[3] = GameCanvas.intToFixed(186);
         }

         if (GameCanvas.playerVars[3] < 0) {
            GameCanvas.playerVars[3] = 0;
         }

         int tileSize = GameCanvas.intToFixed(16);
         // Finds the columns under the front and back of the player, shifted by scrollPhase. x 110
         // with scrollPhase -6 gives (110 + 14) / 16 = 7 and (110 + 22) / 16 = 8.
         int frontCol = (GameCanvas.playerVars[3] + GameCanvas.intToFixed(8 - GameCanvas.scrollPhase)) / tileSize % tileSize;
         int backCol = (GameCanvas.playerVars[3] + GameCanvas.intToFixed(16 - GameCanvas.scrollPhase)) / tileSize % tileSize;
         if (frontCol < 0) {
            frontCol = 0;
         }

         if (backCol < 0) {
            backCol = 0;
         }

         int itemCol = 0;
         if ((GameCanvas.tileMapA[GameCanvas.laneRow][frontCol + 16] & 255) != 0) {
            itemCol = frontCol;
         } else if ((GameCanvas.tileMapA[GameCanvas.laneRow][backCol + 16] & 255) != 0) {
            itemCol = backCol;
         }

         // A pickup needs the item lane's top (lane line minus a scaled 10) to be above the
         // player's feet (y plus a scaled 20), so it happens when standing on or landing at that
         // lane.
         if (itemCol != 0 && GameCanvas.intToFixed(GameCanvas.laneRow * 35 + 38 - this.scaleHeight(10)) < GameCanvas.playerVars[4] + GameCanvas.intToFixed(this.scaleHeight(20))) {
            int item = GameCanvas.tileMapA[GameCanvas.laneRow][itemCol + 16] & 255;
            // Code 100 becomes 101 and starts growing in drawBackground, through 112 to 113, and
            // 113 is scored with enemyScores[0]. Codes 1..99 score enemyScores[code - 1], count
            // toward the reward in scrollWorld, and are replaced by a popup whose frame is stored
            // in bits 8..15.
            if (item >= 100) {
               if (item == 100) {
                  GameCanvas.eventFlags[6] = true;
                  GameCanvas.tileMapA[GameCanvas.laneRow][itemCol + 16] = 101;
               } else if (item == 113) {
                  GameCanvas.eventFlags[7] = true;
                  int animation = GameCanvas.enemyAnimFrames[0] + 1 << 8;
                  GameCanvas.tileMapA[GameCanvas.laneRow][itemCol + 16] = 0;
                  GameCanvas.gameVars[6] += GameCanvas.enemyScores[0];
                  GameCanvas.tileMapA[GameCanvas.laneRow][itemCol + 16] = animation;
               }
            } else if (!GameCanvas.playerDying) {
               GameCanvas.eventFlags[1] = true;
               // (frame + 1) << 8 keeps the popup frame out of the low byte, which drawBackground
               // tests separately.
               int animation = GameCanvas.enemyAnimFrames[item - 1] + 1 << 8;
               GameCanvas.tileMapA[GameCanvas.laneRow][itemCol + 16] = 0;
               GameCanvas.gameVars[6] += GameCanvas.enemyScores[item - 1];
               GameCanvas.tileMapA[GameCanvas.laneRow][itemCol + 16] = animation;
               ++GameCanvas.itemsPicked;
               GameCanvas.itemPoints += GameCanvas.enemyScores[item - 1];
            }
         }

         for(int index = 0; index < 3; ++index) {
            // Catching a floating object (24 wide and a scaled 16 high, against the player's 24 by
            // 20 box) switches it to state 2 with a 10-step popup. It is scored and counted toward
            // the bonus in updateBonus.
            if (GameCanvas.bossStates2[index][0] == 1 && GameCanvas.fixedToInt(GameCanvas.playerVars[3]) < GameCanvas.bossStates2[index][1] + 24 && GameCanvas.fixedToInt(GameCanvas.playerVars[3]) + 24 > GameCanvas.bossStates2[index][1] && GameCanvas.fixedToInt(GameCanvas.playerVars[4]) < GameCanvas.bossStates2[index][2] + this.scaleHeight(16) && GameCanvas.fixedToInt(GameCanvas.playerVars[4]) + this.scaleHeight(20) > GameCanvas.bossStates2[index][2]) {
               GameCanvas.bossStates2[index][0] = 2;
               GameCanvas.bossStates2[index][6] = 10;
               GameCanvas.gameVars[6] += GameCanvas.enemyScores[GameCanvas.bossStates2[index][3]];
               GameCanvas.bossStates2[index][3] = GameCanvas.enemyAnimFrames[GameCanvas.bossStates2[index][3]];
               ++GameCanvas.fruitsCaught;
               GameCanvas.eventFlags[8] = true;
            }
         }

         int frontTile = GameCanvas.tileMapA[GameCanvas.laneRow][frontCol] & 255;
         int backTile = GameCanvas.tileMapA[GameCanvas.laneRow][backCol] & 255;
         // no floor under the player: start falling
         if (GameCanvas.tileMapA[GameCanvas.laneRow][frontCol] == 0 && GameCanvas.tileMapA[GameCanvas.laneRow][backCol] == 0 && GameCanvas.playerVars[7] == 0 || frontTile >= 100 && frontTile <= 108 && backTile >= 100 && backTile <= 108) {
            // Outside the respawn sequence, a fall starts with a small upward speed of -2 pixels.
            // The target lane moves down one row every frame the floor stays missing; codes
            // 100..108 count as no floor.
            if (!GameCanvas.changingLane) {
               GameCanvas.changingLane = true;
               GameCanvas.playerVars[6] = GameCanvas.intToFixed(-2);
               if (GameCanvas.laneRow >= 5) {
                  GameCanvas.laneRow = 5;
               }
            }

            ++GameCanvas.laneRow;
         }

         if (GameCanvas.changingLane) {
            // Gravity adds stageParams[c][4] each frame, capped at 6 pixels per frame. Landing
            // snaps the feet to the target lane's line and ends the change.
            GameCanvas.playerVars[6] += GameCanvas.stageParams[GameCanvas.playerVars[0]][4];
            if (GameCanvas.playerVars[6] > GameCanvas.intToFixed(6)) {
               GameCanvas.playerVars[6] = GameCanvas.intToFixed(6);
            }

            GameCanvas.playerVars[4] += GameCanvas.playerVars[6];
            if (GameCanvas.playerVars[4] + GameCanvas.intToFixed(this.scaleHeight(20)) > GameCanvas.intToFixed(38 + 35 * GameCanvas.laneRow) && GameCanvas.playerVars[6] > 0 && !GameCanvas.playerDying) {
               GameCanvas.playerVars[4] = GameCanvas.intToFixed(38 + 35 * GameCanvas.laneRow - this.scaleHeight(19));
               GameCanvas.changingLane = false;
               return;
            }

            // A dying player that falls below y 245 loses a life. With lives left, the player
            // restarts at x -24 on lane 3 with the 380-step respawn sequence. eventTimes[0] is
            // back-dated by 9/10 of eventDurations[0], so updateTimers restarts the music after a
            // tenth of it: 500 ms for a 5000 ms duration. With no lives left, state 14 starts game
            // over.
            if (GameCanvas.playerDying && GameCanvas.playerVars[4] > GameCanvas.intToFixed(245)) {
               --GameCanvas.playerVars[5];
               if (GameCanvas.playerVars[5] > 0) {
                  GameCanvas.playerVars[7] = 380;
                  GameCanvas.playerVars[3] = GameCanvas.intToFixed(-24);
                  GameCanvas.playerVars[4] = GameCanvas.intToFixed(143 - this.scaleHeight(19));
                  GameCanvas.laneRow = 3;
                  GameCanvas.playerVars[8] = 4;
                  GameCanvas.changingLane = false;
                  GameCanvas.playerDying = false;
                  GameCanvas.facingLeft = false;
                  this.playMidi(GameCanvas.trackIds[0], 0);
                  GameCanvas.musicStarted = 0;
                  GameCanvas.eventTimes[0] = System.currentTimeMillis() - GameCanvas.eventDurations[0] * 2 / 5 - (GameCanvas.eventDurations[0] >> 1);
                  return;
               }

               GameCanvas.gameVars[0] = 14;
            }
         }
         return;
      }

      // End-of-stage countdown: the player alternates images 7 and 8 every five frames. At zero, a
      // taken special item leads to state 7; otherwise the next-level prompt in state 17 follows.
      if (GameCanvas.gameVars[2] > 0) {
         --GameCanvas.gameVars[2];
         if (GameCanvas.gameVars[2] % 5 == 0) {
            GameCanvas.playerVars[8] = GameCanvas.playerVars[8] == 7 ? 8 : 7;
         }
      } else if (GameCanvas.stageFlags[0] == 3) {
         GameCanvas.stageFlags[0] = 0;
         GameCanvas.gameVars[0] = 7;
         GameCanvas.gameVars[7] = 0;
      } else {
         GameCanvas.gameVars[0] = 17;
      }
   }

   // extra life at 20000 points, then every 100000 from 80000
   private static void checkExtraLife() {
      // playerVars[2] counts the extra lives already given, so 0 needs 20000, 1 needs 80000 and 2
      // needs 180000. Each award adds a life and raises eventFlags[4], the top-priority sound.
      if (GameCanvas.playerVars[2] == 0) {
         if (GameCanvas.gameVars[6] < 20000) {
            return;
         }
      } else {
         int level = GameCanvas.playerVars[2] - 1;
         if (level < 0) {
            level = 0;
         }

         if (GameCanvas.gameVars[6] < level * 100000 + 80000) {
            return;
         }
      }

      ++GameCanvas.playerVars[5];
      ++GameCanvas.playerVars[2];
      GameCanvas.eventFlags[4] = true;
   }

   /**
    * Moves the bonus object with the scroll and removes it past x -32. Touching it in state 1 sets
    * state 2 and turns every live on-screen actor, except the group in slots 53..55, into a popup
    * (state -4).
    */
   private void updateBonus() {
      if (GameCanvas.bonusPrize[0] != 0) {
         if (GameCanvas.screenStopped == 0) {
            GameCanvas.bonusPrize[1] -= 2;
         }

         if (GameCanvas.bonusPrize[1] < -32) {
            GameCanvas.bonusPrize[0] = 0;
         }
      }

      if (GameCanvas.bonusPrize[0] == 1 && GameCanvas.fixedToInt(GameCanvas.playerVars[3]) + 20 > GameCanvas.bonusPrize[1] && GameCanvas.fixedToInt(GameCanvas.playerVars[3]) + 4 < GameCanvas.bonusPrize[1] + 24 && GameCanvas.fixedToInt(GameCanvas.playerVars[4]) + this.scaleHeight(16) > GameCanvas.bonusPrize[2] && GameCanvas.fixedToInt(GameCanvas.playerVars[4]) + this.scaleHeight(4) < GameCanvas.bonusPrize[2] + 10) {
         GameCanvas.bonusPrize[0] = 2;
         // collecting the bonus clears the visible enemies, each group scoring more per kill
         int[] groupHits = new int[8];

         for(int group = 0; group < 8; ++group) {
            groupHits[group] = 1;
         }

         // Within each group, the n-th actor removed gets (stage + 2) * n points, which only picks
         // its popup image: below 20 gives 65, 20..29 gives 66, 30..39 gives 67, and 40 and up
         // gives 68. On stage 3 the third kill gives 15; on stage 8 the fourth gives 40.
         for(int slot = 0; slot < 70; ++slot) {
            if (super.actors[slot][2] > 0 && super.actors[slot][0] <= GameCanvas.intToFixed(240) && (slot < 53 || slot >= 56)) {
               super.actors[slot][2] = -4;
               super.actors[slot][7] = 0;
               super.actors[slot][9] = 0;
               super.actors[slot][8] = 21;
               int points = 0;
               if (slot >= 10 && slot < 16) {
                  points = (GameCanvas.stage + 2) * groupHits[0];
                  ++groupHits[0];
               } else if (slot >= 16 && slot < 20) {
                  points = (GameCanvas.stage + 2) * groupHits[1];
                  ++groupHits[1];
               } else if (slot >= 25 && slot < 29) {
                  points = (GameCanvas.stage + 2) * groupHits[2];
                  ++groupHits[2];
               } else if (slot >= 29 && slot < 33) {
                  points = (GameCanvas.stage + 2) * groupHits[3];
                  ++groupHits[3];
               } else if (slot >= 33 && slot < 53) {
                  points = (GameCanvas.stage + 2) * groupHits[4];
                  ++groupHits[4];
               } else if (slot >= 56 && slot < 58) {
                  points = (GameCanvas.stage + 2) * groupHits[5];
                  ++groupHits[5];
               } else if (slot >= 58 && slot < 64) {
                  points = (GameCanvas.stage + 2) * groupHits[6];
                  ++groupHits[6];
               } else if (slot >= 64 && slot < 70) {
                  points = (GameCanvas.stage + 2) * groupHits[7];
                  ++groupHits[7];
               }

               if (points >= 0 && points < 20) {
                  super.actors[slot][8] = 21;
               } else if (points >= 20 && points < 30) {
                  super.actors[slot][8] = 22;
               } else if (points >= 30 && points < 40) {
                  super.actors[slot][8] = 23;
               } else {
                  super.actors[slot][8] = 24;
               }

               super.actors[slot][10] = 44 + super.actors[slot][8];
            }
         }
      }

      // A new bonus appears after eight catches, when none is out, and only before the last part
      // of the map: any part below 2, or part 2 before column 60.
      if (GameCanvas.fruitsCaught >= 8 && GameCanvas.bonusPrize[0] == 0 && (GameCanvas.mapPart < 2 || GameCanvas.mapColumn < 60 && GameCanvas.mapPart == 2)) {
         GameCanvas.fruitsCaught = 0;
         int lane = (super.random.nextInt() >>> 1) % 6;
         if (GameCanvas.finalStage != 0) {
            lane = lane % 4 + 2;
         }

         GameCanvas.bonusPrize[0] = 1;
         GameCanvas.bonusPrize[1] = GameCanvas.scrollPhase + 256;
         GameCanvas.bonusPrize[2] = 38 + 35 * lane - this.scaleHeight(20);
      }
   }

   /**
    * Runs while the special item is in stageFlags state 1, which drawBackground sets with x 250
    * when code 106 scrolls in. It moves the item with the scroll and cycles its frame 0..2 every
    * third step. On contact it sets state 3, the end-of-stage soft keys, and a 40-frame countdown
    * for updatePlayer.
    */
   private void updateSpecialItem() {
      if (GameCanvas.stageFlags[0] == 0 || GameCanvas.stageFlags[0] == 3) {
         return;
      }

      if (GameCanvas.screenStopped == 0) {
         GameCanvas.stageFlags[1] -= 2;
      }

      ++GameCanvas.stageFlags[2];
      if (GameCanvas.stageFlags[2] % 3 == 0) {
         GameCanvas.stageFlags[2] = 0;
         ++GameCanvas.stageFlags[3];
         GameCanvas.stageFlags[3] %= 3;
      }

      if (GameCanvas.playerVars[3] + GameCanvas.intToFixed(20) > GameCanvas.intToFixed(GameCanvas.stageFlags[1]) && GameCanvas.playerVars[3] + GameCanvas.intToFixed(4) < GameCanvas.intToFixed(GameCanvas.stageFlags[1] + 16) && GameCanvas.playerVars[4] + GameCanvas.intToFixed(16) > GameCanvas.intToFixed(48) && GameCanvas.playerVars[4] < GameCanvas.intToFixed(64)) {
         GameCanvas.stageFlags[0] = 3;
         this.setSoftKeys(6, 6);
         GameCanvas.gameVars[2] = 40;
      }
   }

   /**
    * Active once gameVars[3] is nonzero. The prize starts at (112, -16), falls with its speed
    * growing by about 0.6 pixel per frame, and rests a scaled 16 above lane 3's line at 143.
    * Collecting it sets gameVars[3] = 2, which updatePlayer turns into the end-of-stage countdown.
    * Below stage 9 it scores (stage + 2) * 1000, or * 10 once finalCountdown has run out; stage 3
    * gives 5000.
    */
   private void updatePrize() {
      if (GameCanvas.gameVars[3] == 0) {
         return;
      }

      if (GameCanvas.prize[3] == 0) {
         GameCanvas.prize[0] = GameCanvas.intToFixed(112);
         GameCanvas.prize[1] = GameCanvas.intToFixed(-16);
         GameCanvas.prize[2] = 0;
         GameCanvas.prize[3] = 1;
         return;
      }

      if (GameCanvas.prize[3] == 1) {
         GameCanvas.prize[2] += 39321;
         GameCanvas.prize[1] += GameCanvas.prize[2];
         if (GameCanvas.prize[1] > GameCanvas.intToFixed(143 - this.scaleHeight(16))) {
            GameCanvas.prize[1] = GameCanvas.intToFixed(143 - this.scaleHeight(16));
            GameCanvas.prize[3] = 2;
         }
      } else if (GameCanvas.prize[3] == 2 && !GameCanvas.playerDying && GameCanvas.playerVars[3] + GameCanvas.intToFixed(20) > GameCanvas.prize[0] && GameCanvas.playerVars[3] + GameCanvas.intToFixed(4) < GameCanvas.prize[0] + GameCanvas.intToFixed(GameCanvas.finalCountdown < 0 ? 16 : 24) && GameCanvas.playerVars[4] + GameCanvas.intToFixed(this.scaleHeight(16)) > GameCanvas.prize[1] && GameCanvas.playerVars[4] + GameCanvas.intToFixed(this.scaleHeight(4)) < GameCanvas.prize[1] + GameCanvas.intToFixed(10)) {
         GameCanvas.prize[3] = 3;
         GameCanvas.gameVars[3] = 2;
         if (GameCanvas.stage < 9) {
            GameCanvas.gameVars[6] += (GameCanvas.stage + 2) * (GameCanvas.finalCountdown < 0 ? 10 : 1000);
         }

         // With sound on, pending effect flags are dropped and the prize tune plays on channel 1.
         // sessionCounter 255 matches none of the effect ids used in updateSounds, and fanfareTime
         // lets updateMenu avoid cutting the tune for six seconds.
         if (GameCanvas.soundMode != 0) {
            for(int index = 0; index < 12; ++index) {
               GameCanvas.eventFlags[index] = false;
            }

            this.stopTrack(GameCanvas.trackIds[0]);
            this.stopTrack(GameCanvas.trackIds[1]);
            GameCanvas.sleepMs(100);
            this.playMidi(12, 1);
            GameCanvas.sessionCounter = 255;
            GameCanvas.sleepMs(200);
            this.queueMidi(GameCanvas.trackIds[1]);
            this.stopTrack(GameCanvas.trackIds[0]);
            GameCanvas.playerVars[7] = 0;
            GameCanvas.fanfareTime = System.currentTimeMillis();
         }
      }
   }

   // plays the most important pending sound effect
   private void updateSounds() {
      // Checks from the highest priority down and handles one effect per frame. While an effect
      // with timer 10 runs (only the extra-life sound sets it), most lower ones wait until
      // updateTimers clears playingEffect. With sound off, the prize collected or the music not
      // started, every flag is cleared instead.
      try {
         if (GameCanvas.soundMode == 0 || GameCanvas.gameVars[3] == 2 || GameCanvas.musicStarted != 1) {
            this.playEffect(-1, 0, 2047, 10);
            return;
         }

         if (GameCanvas.eventFlags[4]) {
            this.playEffect(7, 4, 2047, 10);
            return;
         }

         if (GameCanvas.eventFlags[5]) {
            if (GameCanvas.playingEffect >= 10) {
               return;
            }

            this.playEffect(13, 5, 2039, 9);
            return;
         }

         if (GameCanvas.eventFlags[10]) {
            if (GameCanvas.playingEffect >= 10) {
               return;
            }

            this.playEffect(9, 11, 2023, 8);
            return;
         }

         if (GameCanvas.eventFlags[11]) {
            if (GameCanvas.playingEffect >= 10) {
               return;
            }

            this.playEffect(18, 9, 1511, 8);
            return;
         }

         if (GameCanvas.eventFlags[2]) {
            if (GameCanvas.playingEffect >= 10) {
               return;
            }

            this.playEffect(5, 16, 487, 7);
            return;
         }

         if (GameCanvas.eventFlags[6]) {
            if (GameCanvas.playingEffect >= 10) {
               return;
            }

            this.playEffect(15, 7, 483, 5);
            return;
         }

         if (GameCanvas.eventFlags[7]) {
            if (GameCanvas.playingEffect >= 10) {
               return;
            }

            this.playEffect(16, 2, 451, 6);
            return;
         }

         if (GameCanvas.eventFlags[8]) {
            if (GameCanvas.playingEffect >= 10) {
               return;
            }

            this.playEffect(10, 8, 387, 4);
            return;
         }

         if (GameCanvas.eventFlags[1]) {
            if (GameCanvas.playingEffect >= 10) {
               return;
            }

            this.playEffect(4, 3, 259, 1);
            return;
         }

         if (GameCanvas.eventFlags[9]) {
            this.playEffect(14, 10, 257, 2);
            return;
         }

         if (GameCanvas.eventFlags[0]) {
            this.playEffect(3, 1, 1, -1);
         }
      } catch (Exception e) {
      }
   }

   /**
    * Works over two calls per effect, tracked by soundStep. The first call stops the effect's
    * channel and returns without clearing flags. The second starts the sound unless sessionCounter
    * already holds soundId, queues the channel, stamps eventTimes[timer] and clears the flags in
    * clearMask. Sound 14 uses channel 3, sound 3 only stops channel 2, others use channel 1; while
    * dying, only sound 13 plays.
    */
   private void playEffect(int sound, int soundId, int clearMask, int timer) {
      try {
         if (sound != -1) {
            // first pass only stops the channel, the sound starts on the next call
            if (GameCanvas.soundStep == 0) {
               if (!GameCanvas.playerDying) {
                  if (sound == 3) {
                     this.stopTrack(GameCanvas.trackIds[2]);
                  } else if (sound == 14) {
                     this.stopTrack(GameCanvas.trackIds[3]);
                  } else {
                     this.stopTrack(GameCanvas.trackIds[1]);
                  }
               } else if (sound == 13) {
                  this.stopTrack(GameCanvas.trackIds[1]);
               }

               GameCanvas.soundStep = 1;
               return;
            }

            if (GameCanvas.sessionCounter != soundId) {
               if (!GameCanvas.playerDying) {
                  if (sound != 3) {
                     if (sound == 14) {
                        this.stopTrack(GameCanvas.trackIds[3]);
                        this.playMidi(14, 3);
                     } else {
                        this.stopTrack(GameCanvas.trackIds[1]);
                        this.playMidi(sound, 1);
                     }
                  }
               } else if (sound == 13) {
                  this.stopTrack(GameCanvas.trackIds[1]);
                  this.playMidi(13, 1);
               }

               GameCanvas.sessionCounter = soundId;
            } else if (sound == 3) {
               this.stopTrack(GameCanvas.trackIds[2]);
            } else if (sound == 14) {
               this.stopTrack(GameCanvas.trackIds[3]);
            } else {
               this.stopTrack(GameCanvas.trackIds[1]);
            }

            if (!GameCanvas.playerDying) {
               if (sound != 3) {
                  if (sound == 14) {
                     this.queueMidi(GameCanvas.trackIds[3]);
                  } else {
                     this.queueMidi(GameCanvas.trackIds[1]);
                  }
               }
            } else if (sound == 13) {
               this.queueMidi(GameCanvas.trackIds[1]);
               GameCanvas.eventFlags[5] = false;
            }

            if (timer != -1) {
               GameCanvas.eventTimes[timer] = System.currentTimeMillis();
               GameCanvas.playingEffect = timer;
            }
         }

         // clearMask bits map to flags: 1 to 0, 2 to 1, 4 to 2, 8 to 4, 16 to 5, 32 to 6, 64 to 7,
         // 128 to 8, 256 to 9, 512 to 10 and 1024 to 11. So 2047 clears all eleven, and 487 clears
         // flags 0, 1, 2, 6, 7, 8 and 9.
         if ((clearMask & 1) != 0) {
            GameCanvas.eventFlags[0] = false;
         }

         if ((clearMask & 4) != 0) {
            GameCanvas.eventFlags[2] = false;
         }

         if ((clearMask & 8) != 0) {
            GameCanvas.eventFlags[4] = false;
         }

         if ((clearMask & 16) != 0) {
            GameCanvas.eventFlags[5] = false;
         }

         if ((clearMask & 32) != 0) {
            GameCanvas.eventFlags[6] = false;
         }

         if ((clearMask & 64) != 0) {
            GameCanvas.eventFlags[7] = false;
         }

         if ((clearMask & 2) != 0) {
            GameCanvas.eventFlags[1] = false;
         }

         if ((clearMask & 128) != 0) {
            GameCanvas.eventFlags[8] = false;
         }

         if ((clearMask & 256) != 0) {
            GameCanvas.eventFlags[9] = false;
         }

         if ((clearMask & 512) != 0) {
            GameCanvas.eventFlags[10] = false;
         }

         if ((clearMask & 1024) != 0) {
            GameCanvas.eventFlags[11] = false;
         }

         GameCanvas.soundStep = 0;
      } catch (Exception e) {
         // On failure, sessionCounter -99 matches no id, so the next effect plays from scratch,
         // and the two-call cycle restarts.
         GameCanvas.sessionCounter = -99;
         GameCanvas.soundStep = 0;
      }
   }

   /**
    * Starts the stage music once eventDurations[0] has passed since eventTimes[0]: track 17 in the
    * final stage, 2 in the final part, otherwise 1. musicStarted is set even with sound off, so
    * this runs once until it is cleared again. It then releases the effect lock after that
    * effect's own duration.
    */
   private void updateTimers() {
      if (GameCanvas.musicStarted == 0 && GameCanvas.eventTimes[0] + GameCanvas.eventDurations[0] < System.currentTimeMillis()) {
         if (GameCanvas.soundMode != 0) {
            if (GameCanvas.finalStage != 0) {
               this.playMidi(17, 0);
            } else if (GameCanvas.mapPart > 2) {
               this.playMidi(2, 0);
            } else {
               this.playMidi(1, 0);
            }

            this.stopTrack(GameCanvas.trackIds[1]);
            this.stopTrack(GameCanvas.trackIds[0]);
            this.queueMidi(GameCanvas.trackIds[0]);
         }

         GameCanvas.musicStarted = 1;
      }

      if (GameCanvas.playingEffect != 0 && GameCanvas.eventTimes[GameCanvas.playingEffect] + GameCanvas.eventDurations[GameCanvas.playingEffect] < System.currentTimeMillis()) {
         GameCanvas.playingEffect = 0;
      }
   }

   /**
    * Paints one play frame back to front: scrolled background, floating objects, score and best
    * score, character icon and spare lives, bullets, returning objects, special item, prize,
    * actors, enemy shots, and last the player.
    */
   private void drawGame(Graphics g) {
      this.drawBackground(g);
      this.drawEnemies(g);
      this.drawNumber(g, 164, 0, GameCanvas.gameVars[6], 10000000, true);
      // The best-score line shows the current score once it passes the stored best.
      if (GameCanvas.gameVars[9] < GameCanvas.gameVars[6]) {
         this.drawNumber(g, 164, 10, GameCanvas.gameVars[6], 10000000, false);
      } else {
         this.drawNumber(g, 164, 10, GameCanvas.gameVars[9], 10000000, false);
      }

      this.drawImageAt(g, 253 + GameCanvas.playerVars[0], 100, 0, 0);
      if (GameCanvas.playerVars[5] > 0) {
         // Spare-life icons number lives - 1, capped at four because lives over 5 count as 5.
         int lives = GameCanvas.playerVars[5] > 5 ? 5 : GameCanvas.playerVars[5];

         for(int life = 0; life < lives - 1; ++life) {
            this.drawImageAt(g, 248 + GameCanvas.playerVars[0], 0 + life * 16, 0, 0);
         }
      }

      for(int bullet = 0; bullet < 5; ++bullet) {
         if (GameCanvas.bulletActive[bullet]) {
            this.drawImageAt(g, GameCanvas.bulletFrame[bullet], 0 + GameCanvas.fixedToInt(GameCanvas.bulletX[bullet]), 0 + GameCanvas.fixedToInt(GameCanvas.bulletY[bullet]), 0);
         }
      }

      // Objects in state 3 are drawn here in plain screen x; states 1 and 2 are drawn in
      // drawEnemies relative to the scroll.
      for(int index = 0; index < 3; ++index) {
         if (GameCanvas.bossStates2[index][0] == 3) {
            this.drawImageAt(g, GameCanvas.bossStates2[index][3], 0 + GameCanvas.bossStates2[index][1], 0 + GameCanvas.bossStates2[index][2], 0);
         }
      }

      this.drawSpecialItem(g);
      this.drawPrize(g);
      this.drawSprites(g);
      this.drawEnemyShots(g);
      if (GameCanvas.facingLeft) {
         this.drawImageAt(g, GameCanvas.playerVars[8], 0 + GameCanvas.fixedToInt(GameCanvas.playerVars[3]), 0 + GameCanvas.fixedToInt(GameCanvas.playerVars[4]), 2);
      } else {
         this.drawImageAt(g, GameCanvas.playerVars[8], 0 + GameCanvas.fixedToInt(GameCanvas.playerVars[3]), 0 + GameCanvas.fixedToInt(GameCanvas.playerVars[4]), 0);
      }
   }

   /**
    * The level picture lives in two 240-wide buffers plus a 16-wide strip. The visible frame is
    * the active buffer at x scrollPhase with the strip right after it: with scrollPhase -6 the
    * buffer covers -6..233 and the strip 234..249.
    */
   private void drawBackground(Graphics g) {
      // after each scrolled tile the two back buffers swap and the new column is drawn
      if (GameCanvas.columnShifted == 1) {
         // On a shift, the inactive buffer receives the active one moved left by 16 (its pixels
         // 16..239 go to 0..223) and the strip at 224. The strip is then cleared and the new
         // column 15 drawn into it, and the buffers swap roles.
         int previous = GameCanvas.bufferSwapped ? 1 : 0;
         GameCanvas.activeBuffer = GameCanvas.bufferSwapped ? 0 : 1;
         this.drawImageRegion(super.bufferGraphics[GameCanvas.activeBuffer], super.tmpImages[previous], 0, 0, 16, 0, 224, super.screenHeight, 0);
         this.drawImage(super.bufferGraphics[GameCanvas.activeBuffer], super.tmpImages[2], this.fromScreenX(224), 0);
         this.clearStrip(super.bufferGraphics[2], 0, 16, (GameCanvas.mapColumn - 1) * 16);

         for(int row = 0; row < 6; ++row) {
            if (GameCanvas.tileMapA[row][15] != 0) {
               if ((GameCanvas.tileMapA[row][15] & 255) < 64) {
                  this.drawImageAt(super.bufferGraphics[2], (GameCanvas.tileMapA[row][15] & 255) + 259 - 1, 0, 38 + 35 * row, 0);
               } else if ((GameCanvas.tileMapA[row][15] & 255) < 100) {
                  this.drawImageAt(super.bufferGraphics[2], (GameCanvas.tileMapA[row][15] & 255) + 266 - 64, 0, 38 + 35 * row, 0);
               } else if ((GameCanvas.tileMapA[row][15] & 255) < 128) {
                  // Codes 100..127 are one-time decorations. Codes 102..108 draw images 283..289
                  // raised 18 pixels, and 106 also launches the special item at x 250; 100 and 101
                  // have their own images. The map entry is then cleared, because the picture now
                  // holds it.
                  int item = GameCanvas.tileMapA[row][15] & 255;
                  if (item >= 102 && item < 109) {
                     this.drawImageAt(super.bufferGraphics[2], item - 102 + 283, 0, 20 + 35 * row, 0);
                     if (item == 106) {
                        GameCanvas.stageFlags[0] = 1;
                        GameCanvas.stageFlags[1] = 250;
                     }
                  }

                  switch (item) {
                     case 100:
                        this.drawImageAt(super.bufferGraphics[2], 290, 0, 38 + 35 * row, 0);
                        break;
                     case 101:
                        this.drawImageAt(super.bufferGraphics[2], 291, 0, 38 + 35 * row, 0);
                        break;
                     default:
                        break;
                  }

                  GameCanvas.tileMapA[row][15] = 0;
               } else if ((GameCanvas.tileMapA[row][15] & 255) != 128) {
                  if ((GameCanvas.tileMapA[row][15] & 255) == 129) {
                     this.drawImageAt(super.bufferGraphics[2], 282, 0, 38 + 35 * row, 0);
                  } else if ((GameCanvas.tileMapA[row][15] & 255) >= 200) {
                     // Codes 200 and up spawn actor slot code - 200 at the right edge on this
                     // lane, in state 5.
                     int slot = (GameCanvas.tileMapA[row][15] & 255) - 200 + 0;
                     super.actors[slot][0] = GameCanvas.intToFixed(240);
                     super.actors[slot][1] = GameCanvas.intToFixed(38 + 35 * row - this.scaleHeight(20));
                     super.actors[slot][2] = 5;
                     super.actors[slot][3] = row + 1;
                     this.drawImageAt(super.bufferGraphics[2], 281, 0, 38 + 35 * row, 0);
                  }
               } else {
                  this.drawImageAt(super.bufferGraphics[2], 281, 0, 38 + 35 * row, 0);
               }
            }

            // Parts placed by scrollWorld in column 31 use image 43 + code; code 100 from part 0
            // is excluded here.
            if ((GameCanvas.tileMapA[row][31] & 255) != 0 && (GameCanvas.tileMapA[row][31] & 255) < 100) {
               int part = GameCanvas.tileMapA[row][31] & 255;
               this.drawImageAt(super.bufferGraphics[2], 43 + part, 0, 38 + 35 * row - this.scaleHeight(16), 0);
            }

            // Bits 256 and 512, set by loadRow, draw the tens and units digits of 19 - comboTimer:
            // comboTimer 4 shows 1 and 5.
            if (GameCanvas.finalStage == 0 || GameCanvas.mapPart != 2) {
               if ((GameCanvas.tileMapA[row][15] & 256) != 0) {
                  this.drawImageAt(super.bufferGraphics[2], 251, 0, 38 + 35 * row - this.scaleHeight(16), 0);
                  int remaining = 19 - GameCanvas.comboTimer;
                  this.drawImageAt(super.bufferGraphics[2], 9 + remaining / 10, 8, 38 - this.scaleHeight(12), 0);
               }

               if ((GameCanvas.tileMapA[row][15] & 512) != 0) {
                  this.drawImageAt(super.bufferGraphics[2], 252, 0, 38 + 35 * row - this.scaleHeight(16), 0);
                  int remaining = 19 - GameCanvas.comboTimer;
                  this.drawImageAt(super.bufferGraphics[2], 9 + remaining % 10, 0, 38 - this.scaleHeight(12), 0);
               }
            }
         }

         // Each new strip gets a random ground tile from 241..247.
         int groundTile = (super.random.nextInt() >>> 1) % 7;
         this.drawSpriteRaw(super.bufferGraphics[2], 241 + groundTile, 0, 240 - this.toScreenY(16), 0);
         GameCanvas.bufferSwapped = !GameCanvas.bufferSwapped;
         GameCanvas.columnShifted = 0;
      }

      // Each frame, item cells are updated inside the active buffer. A popup in bits 8..15
      // restores the cell with copyTile, draws image 18 + frame, and clears the cell. Codes
      // 101..112 draw a rising sprite (code - 100) * 3 / 2 high, capped at 16, and step up by one,
      // ending at 113; code 104 shows 6 pixels and 111 reaches 16.
      for(int row = 0; row < 6; ++row) {
         for(int col = 0; col < 15; ++col) {
            if ((GameCanvas.tileMapA[row][col + 16] & 65280) != 0) {
               int animation = (GameCanvas.tileMapA[row][col + 16] & 65280) >> 8;
               GameCanvas.tileMapA[row][col + 16] = 0;
               this.copyTile(super.bufferGraphics[GameCanvas.activeBuffer], this.fromScreenX(col * 16), 38 + 35 * row - this.scaleHeight(16), this.fromScreenX(16), this.scaleHeight(16), (GameCanvas.mapColumn - 1) * 16);
               this.drawImageAt(super.bufferGraphics[GameCanvas.activeBuffer], 18 + animation, this.fromScreenX(col * 16), 38 + 35 * row - this.scaleHeight(12), 0);
            }

            if ((GameCanvas.tileMapA[row][col + 16] & 255) >= 101 && (GameCanvas.tileMapA[row][col + 16] & 255) <= 112) {
               int height = ((GameCanvas.tileMapA[row][col + 16] & 255) - 100) * 3 / 2;
               if (height > 16) {
                  height = 16;
               }

               this.drawImageRegion(super.bufferGraphics[GameCanvas.activeBuffer], super.sprites[5], this.fromScreenX(col * 16), 38 + 35 * row - this.toScreenY(height), 0, 0, 16, height, 0);
               ++GameCanvas.tileMapA[row][col + 16];
            }
         }
      }

      this.drawImage(g, super.tmpImages[GameCanvas.activeBuffer], 0 + GameCanvas.scrollPhase, 0);
      this.drawImage(g, super.tmpImages[2], 0 + this.fromScreenX(240) + GameCanvas.scrollPhase, 0);
   }

   /**
    * Draws floating objects in states 1 and 2 and the bonus object, converting their world x with
    * offsetX against scrollPhase. Base sprite 77 is drawn only for objects whose [4] is still 0.
    * The state-2 popup timer in [6] counts down only while the screen is stopped.
    */
   private void drawEnemies(Graphics g) {
      for(int index = 0; index < 3; ++index) {
         if (GameCanvas.bossStates2[index][0] == 1) {
            if (GameCanvas.bossStates2[index][4] == 0) {
               this.drawSpriteRaw(g, 77, 0 + this.offsetX(GameCanvas.bossStates2[index][1], GameCanvas.scrollPhase), 0 + GameCanvas.bossStates2[index][2], 0);
            }

            this.drawSpriteRaw(g, 44 + GameCanvas.bossStates2[index][3], 0 + this.offsetX(GameCanvas.bossStates2[index][1], GameCanvas.scrollPhase) + this.toFixed(5), 0 + GameCanvas.bossStates2[index][2], 0);
         } else if (GameCanvas.bossStates2[index][0] == 2) {
            if (GameCanvas.bossStates2[index][4] == 0) {
               this.drawSpriteRaw(g, 77, 0 + this.offsetX(GameCanvas.bossStates2[index][1], GameCanvas.scrollPhase), 0 + GameCanvas.bossStates2[index][2], 0);
            }

            if (GameCanvas.bossStates2[index][6] > 0 && GameCanvas.screenStopped != 0) {
               --GameCanvas.bossStates2[index][6];
            }

            if (GameCanvas.bossStates2[index][6] > 0) {
               this.drawSpriteRaw(g, 19 + GameCanvas.bossStates2[index][3], 0 + this.offsetX(GameCanvas.bossStates2[index][1], GameCanvas.scrollPhase) + this.toFixed(8), 0 + GameCanvas.bossStates2[index][2] + 4, 0);
            }
         }
      }

      if (GameCanvas.bonusPrize[0] == 1) {
         this.drawSpriteRaw(g, 77, 0 + this.offsetX(GameCanvas.bonusPrize[1], GameCanvas.scrollPhase), 0 + GameCanvas.bonusPrize[2], 0);
         this.drawSpriteRaw(g, 75, 0 + this.offsetX(GameCanvas.bonusPrize[1], GameCanvas.scrollPhase) + this.toFixed(5), 0 + GameCanvas.bonusPrize[2], 0);
      } else if (GameCanvas.bonusPrize[0] == 2) {
         this.drawSpriteRaw(g, 77, 0 + this.offsetX(GameCanvas.bonusPrize[1], GameCanvas.scrollPhase), 0 + GameCanvas.bonusPrize[2], 0);
      }
   }

   /**
    * The special item has two images: frame stageFlags[3] at y 48, and a second one 16 pixels
    * right at y 32.
    */
   private void drawSpecialItem(Graphics g) {
      if (GameCanvas.stageFlags[0] != 0 && GameCanvas.stageFlags[0] != 3) {
         this.drawImageAt(g, 301 + GameCanvas.stageFlags[3], 0 + GameCanvas.stageFlags[1], 48, 0);
         this.drawImageAt(g, 304 + GameCanvas.stageFlags[3], 0 + GameCanvas.stageFlags[1] + 16, 32, 0);
      }
   }

   /**
    * While falling or resting, the prize uses image 44 + 32, or 44 + (stage + 1) * 2 + 1 once
    * finalCountdown has run out. Once collected, it is painted 10 pixels higher into the
    * background buffer, so it becomes part of the scrolled picture.
    */
   private void drawPrize(Graphics g) {
      if (GameCanvas.gameVars[3] == 0) {
         return;
      }

      if (GameCanvas.prize[3] != 0 && GameCanvas.prize[3] != 3) {
         this.drawImageAt(g, 44 + (GameCanvas.finalCountdown < 0 ? (GameCanvas.stage + 1) * 2 + 1 : 32), 0 + GameCanvas.fixedToInt(GameCanvas.prize[0]), 0 + GameCanvas.fixedToInt(GameCanvas.prize[1]), 0);
      } else if (GameCanvas.prize[3] == 3) {
         this.drawImageAt(super.bufferGraphics[GameCanvas.activeBuffer], 19 + (GameCanvas.stage + (GameCanvas.finalCountdown < 0 ? 1 : 13)), 0 + GameCanvas.fixedToInt(GameCanvas.prize[0]), 0 + GameCanvas.fixedToInt(GameCanvas.prize[1]) - 10, 0);
      }
   }

   /**
    * Draws every actor that is not empty (0) or parked (-5). [4] = 1 becomes flag 2 and 2 becomes
    * flag 3, except for popups (states -2 and -4). flags is reset after each actor, and slots
    * 53..55 use the multi-part drawSprite.
    */
   private void drawSprites(Graphics g) {
      int flags = 0;

      for(int slot = 0; slot < 70; ++slot) {
         if (super.actors[slot][2] != -5 && super.actors[slot][2] != 0) {
            if (super.actors[slot][2] != -2 && super.actors[slot][2] != -4) {
               switch (super.actors[slot][4]) {
                  case 1:
                     flags = 2;
                     break;
                  case 2:
                     flags = 3;
                     break;
                  default:
                     break;
               }
            }

            if (slot >= 53 && slot < 56) {
               this.drawSprite(g, slot, flags);
            } else {
               this.drawImageAt(g, super.actors[slot][10], 0 + GameCanvas.fixedToInt(super.actors[slot][0]), 0 + GameCanvas.fixedToInt(super.actors[slot][1]), flags);
            }

            flags = 0;
         }
      }
   }

   /**
    * Skips shots in states 0, -1 and 100. [1] == 1 selects flag 2; [2] and [3] are x and y in
    * 16.16, and [4] is the image.
    */
   private void drawEnemyShots(Graphics g) {
      for(int shot = 0; shot < 19; ++shot) {
         if (super.enemyShots[shot][0] != 100 && super.enemyShots[shot][0] != -1 && super.enemyShots[shot][0] != 0) {
            if (super.enemyShots[shot][1] == 1) {
               this.drawImageAt(g, super.enemyShots[shot][4], 0 + GameCanvas.fixedToInt(super.enemyShots[shot][2]), 0 + GameCanvas.fixedToInt(super.enemyShots[shot][3]), 2);
            } else {
               this.drawImageAt(g, super.enemyShots[shot][4], 0 + GameCanvas.fixedToInt(super.enemyShots[shot][2]), 0 + GameCanvas.fixedToInt(super.enemyShots[shot][3]), 0);
            }
         }
      }
   }

   /**
    * Next-level prompt (state 18): the four listed key values toggle row 0 and 1, stopping the
    * effect only once the prize tune has had six seconds. Select on row 0 sets up the next stage
    * and resumes play. On row 1 the run is saved and the game returns to state 0 with gameVars[8]
    * cleared.
    */
   private void updateMenu() {
      switch (GameCanvas.keyPressed) {
         case 4:
         case 256:
         case 131072:
         case 524288:
            GameCanvas.gameVars[1] += 1;
            GameCanvas.gameVars[1] %= 2;
            if (GameCanvas.fanfareTime + 6000L < System.currentTimeMillis()) {
               this.stopEffectAndReset();
            }
            break;
         default:
            break;
      }

      if (((GameCanvas.keyPressed & 1048576) != 0 || (GameCanvas.keyPressed & 32) != 0) && super.keyDown) {
         GameCanvas.gameVars[7] = 0;
         if (GameCanvas.gameVars[1] == 0) {
            this.setupLevel();
            this.stopTrack(GameCanvas.trackIds[0]);
            this.playMidi(1, 0);
            if (GameCanvas.soundMode != 0) {
               this.queueMidi(GameCanvas.trackIds[0]);
            }

            this.setSoftKeys(6, 4);
            GameCanvas.gameVars[0] = 6;
            GameCanvas.sleepMs(100);
            return;
         }

         saveGame();
         GameCanvas.gameVars[8] = 0;
         this.stopTrack(GameCanvas.trackIds[0]);
         GameCanvas.gameVars[0] = 0;
         GameCanvas.gameVars[7] = 0;
      }
   }

   /**
    * Stores the run in record 0 as ten little-endian ints (40 bytes): stage, score, lives,
    * character, item count, item points, catches, comboTimer, extra-life count and gameVars[8].
    * loadGame reads them back in the same order.
    */
   private static void saveGame() {
      int[] values = new int[10];
      byte[] recordBytes = new byte[40];
      values[0] = GameCanvas.stage;
      values[1] = GameCanvas.gameVars[6];
      values[2] = GameCanvas.playerVars[5];
      values[3] = GameCanvas.playerVars[0];
      values[4] = GameCanvas.itemsPicked;
      values[5] = GameCanvas.itemPoints;
      values[6] = GameCanvas.fruitsCaught;
      values[7] = GameCanvas.comboTimer;
      values[8] = GameCanvas.playerVars[2];
      values[9] = GameCanvas.gameVars[8];

      for(int index = 0; index < 10; ++index) {
         int value = values[index];
         recordBytes[index * 4] = (byte)(value >> 0 & 255);
         recordBytes[index * 4 + 1] = (byte)(value >> 8 & 255);
         recordBytes[index * 4 + 2] = (byte)(value >> 16 & 255);
         recordBytes[index * 4 + 3] = (byte)(value >> 24 & 255);
      }

      GameCanvas.writeRecordBytes(0, recordBytes);
   }

   /**
    * Pause menu rows: 0 fire mode, 1 sound mode, 2 resume, 3 quit, 4 quit confirmation. Select on
    * row 3 moves to row 4, select on row 4 returns to state 0, and any other key on row 4 goes
    * back to row 3. Resume and the back key restart the matching music after 375 ms. If the stage
    * music had not started yet, eventTimes[0] = 0 makes updateTimers start it on the next frame.
    */
   private void updateOptions() {
      if (((GameCanvas.keyPressed & 1048576) != 0 || (GameCanvas.keyPressed & 32) != 0 || (GameCanvas.keyPressed & 2097152) != 0) && super.keyDown) {
         switch (GameCanvas.gameVars[1]) {
            case 0:
            case 1:
               return;
            case 2:
               // Modes 1..3 count as sound on.
               if (GameCanvas.soundMode <= 3 && GameCanvas.soundMode > 0) {
                  if (GameCanvas.finalStage != 0) {
                     this.playMidi(17, 0);
                  } else if (GameCanvas.mapPart > 2) {
                     this.playMidi(2, 0);
                  } else {
                     this.playMidi(1, 0);
                  }
               }

               GameCanvas.sleepMs(375);
               this.setSoftKeys(6, 4);
               if (GameCanvas.musicStarted == 0) {
                  GameCanvas.eventTimes[0] = 0L;
               } else if (GameCanvas.soundMode != 0) {
                  this.queueMidi(GameCanvas.trackIds[0]);
               }

               GameCanvas.gameVars[0] = 6;
               return;
            case 3:
               GameCanvas.gameVars[1] += 1;
               this.setSoftKeys(5, 1);
               return;
            case 4:
               GameCanvas.gameVars[0] = 0;
               this.setSoftKeys(6, 6);
               GameCanvas.gameVars[8] = 0;
               GameCanvas.gameVars[7] = 0;
               return;
            default:
               return;
         }
      }

      if (GameCanvas.gameVars[1] == 4 && GameCanvas.keyPressed != 0) {
         GameCanvas.gameVars[1] = 3;
         this.setSoftKeys(6, 2);
         return;
      }

      // Row moves wrap within 0..3, so the confirmation row is reached only through select on row
      // 3.
      if ((GameCanvas.keyPressed & 131072) != 0 || (GameCanvas.keyPressed & 4) != 0) {
         GameCanvas.gameVars[1] -= 1;
         if (GameCanvas.gameVars[1] < 0) {
            GameCanvas.gameVars[1] = 3;
         }

         this.stopEffectAndReset();
         return;
      }

      if ((GameCanvas.keyPressed & 256) != 0 || (GameCanvas.keyPressed & 524288) != 0) {
         GameCanvas.gameVars[1] += 1;
         GameCanvas.gameVars[1] %= 4;
         this.stopEffectAndReset();
         return;
      }

      if ((GameCanvas.keyPressed & 4194304) != 0) {
         if (GameCanvas.soundMode <= 3 && GameCanvas.soundMode > 0) {
            if (GameCanvas.finalStage != 0) {
               this.playMidi(17, 0);
            } else if (GameCanvas.mapPart > 2) {
               this.playMidi(2, 0);
            } else {
               this.playMidi(1, 0);
            }
         }

         GameCanvas.sleepMs(375);
         this.setSoftKeys(6, 4);
         if (GameCanvas.musicStarted == 0) {
            GameCanvas.eventTimes[0] = 0L;
         } else if (GameCanvas.soundMode != 0) {
            this.queueMidi(GameCanvas.trackIds[0]);
         }

         GameCanvas.gameVars[0] = 6;
         return;
      }

      // Both horizontal directions toggle fire mode, while the sound mode steps down or up with
      // wrap. Each change is stored at once (records 21 and 11), followed by a 150 ms pause.
      if ((GameCanvas.keyPressed & 65536) != 0 || (GameCanvas.keyPressed & 16) != 0) {
         switch (GameCanvas.gameVars[1]) {
            case 0:
               ++GameCanvas.manualFire;
               GameCanvas.manualFire %= 2;
               GameCanvas.writeRecordInt(21, GameCanvas.manualFire);
               break;
            case 1:
               GameCanvas.soundMode = GameCanvas.soundMode != 0 ? GameCanvas.soundMode - 1 : 3;
               GameCanvas.writeRecordInt(11, GameCanvas.soundMode);
               if (GameCanvas.soundMode != 0 && GameCanvas.sessionCounter != 0) {
                  GameCanvas.sessionCounter = 0;
               }
               break;
            default:
               return;
         }

         GameCanvas.sleepMs(150);
         return;
      }

      if ((GameCanvas.keyPressed & 262144) != 0 || (GameCanvas.keyPressed & 64) != 0) {
         switch (GameCanvas.gameVars[1]) {
            case 0:
               ++GameCanvas.manualFire;
               GameCanvas.manualFire %= 2;
               GameCanvas.writeRecordInt(21, GameCanvas.manualFire);
               break;
            case 1:
               GameCanvas.soundMode = GameCanvas.soundMode >= 3 ? 0 : GameCanvas.soundMode + 1;
               GameCanvas.writeRecordInt(11, GameCanvas.soundMode);
               if (GameCanvas.soundMode != 0 && GameCanvas.sessionCounter != 0) {
                  GameCanvas.sessionCounter = 0;
               }
               break;
            default:
               return;
         }

         GameCanvas.sleepMs(150);
      }
   }

   /**
    * Bonus screen for state 8: the texts depend on gameVars[8] (strings 32, 33 and 36 when it is
    * 1, otherwise 34, 35 and 37), with two sprite halves animated by recordSlots[0].
    */
   private void drawHighScores(Graphics g) {
      this.drawBackdrop(g, 0);
      String firstLine = GameCanvas.getString(GameCanvas.gameVars[8] == 1 ? 32 : 34);
      String secondLine = GameCanvas.getString(GameCanvas.gameVars[8] == 1 ? 33 : 35);
      this.drawColoredText(g, 0 + this.centerOffsetX(firstLine), 40, firstLine, 255);
      this.drawColoredText(g, 0 + this.centerOffsetX(secondLine), 60, secondLine, 255);
      this.drawColoredText(g, 0 + this.centerOffsetX(GameCanvas.getString(GameCanvas.gameVars[8] == 1 ? 36 : 37)), 200, GameCanvas.getString(GameCanvas.gameVars[8] == 1 ? 36 : 37), 255);
      this.drawImageAt(g, 300, 80, 80, 0);
      this.drawImageRegion(g, super.sprites[4], 80, 156, (2 + GameCanvas.recordSlots[0]) * 24 + 120, 0, 24, 20, 0);
      this.drawImageRegion(g, super.sprites[4], 136, 156, (2 + GameCanvas.recordSlots[0]) * 24 + 120, 20, 24, 20, 0);
   }

   /**
    * Result screen: string 44 on top, the sliding scoreText with the player sprite just after it,
    * and at the bottom string 42 for a new best or string 43 followed by the stored best.
    */
   private void drawResult(Graphics g) {
      this.drawBackdrop(g, 0);
      int color = 16711680;
      String[] lines = new String[2];
      lines[0] = GameCanvas.stageUnlocks[5] == 1 ? GameCanvas.getString(42) : (new StringBuffer()).append(GameCanvas.getString(43)).append(" ").append(GameCanvas.stageUnlocks[4]).toString();
      lines[1] = GameCanvas.getString(44);
      this.drawColoredText(g, 0 + this.centerOffsetX(lines[1]), 40, lines[1], color);
      this.drawColoredText(g, 0 + GameCanvas.stageUnlocks[1], 0 + GameCanvas.stageUnlocks[2], super.scoreText, color);
      this.drawColoredText(g, 0 + this.centerOffsetX(lines[0]), 200, lines[0], color);
      this.drawImageRegion(g, super.sprites[0], 0 + GameCanvas.stageUnlocks[1] + this.fromScreenX(this.textWidth(super.scoreText, -1, -1)) + 2, 0 + GameCanvas.stageUnlocks[2] - 16, GameCanvas.stageUnlocks[3] * 24, 0, 24, 20, 0);
      this.drawImageRegion(g, super.sprites[4], 80, 156, (2 + GameCanvas.stageUnlocks[3]) * 24 + 120, 0, 24, 20, 0);
      this.drawImageRegion(g, super.sprites[4], 136, 156, (2 + GameCanvas.stageUnlocks[3]) * 24 + 120, 20, 24, 20, 0);
   }

   /**
    * The selected line is framed by strings 54 and 53. Only the framing moves with the selection;
    * each line's colour is fixed.
    */
   private void drawPrompt(Graphics g) {
      this.drawPausePanel(g, 30, 160, 180, 50, 16763920, 0);
      String topLine;
      String bottomLine;
      if (GameCanvas.gameVars[1] == 0) {
         topLine = (new StringBuffer()).append(GameCanvas.getString(54)).append(" ").append(GameCanvas.getString(24)).append(" ").append(GameCanvas.getString(53)).toString();
         bottomLine = GameCanvas.getString(25);
      } else {
         topLine = GameCanvas.getString(24);
         bottomLine = (new StringBuffer()).append(GameCanvas.getString(54)).append(" ").append(GameCanvas.getString(25)).append(" ").append(GameCanvas.getString(53)).toString();
      }

      this.drawColoredText(g, 0 + this.centerOffsetX(topLine), 180, topLine, 6710886);
      this.drawColoredText(g, 0 + this.centerOffsetX(bottomLine), 200, bottomLine, 16711680);
   }

   /**
    * Same layout as drawPrompt, using strings 26 and 27.
    */
   private void drawChoice(Graphics g) {
      this.drawPausePanel(g, 30, 160, 180, 50, 16763920, 0);
      String topLine;
      String bottomLine;
      if (GameCanvas.gameVars[1] == 0) {
         topLine = (new StringBuffer()).append(GameCanvas.getString(54)).append(" ").append(GameCanvas.getString(26)).append(" ").append(GameCanvas.getString(53)).toString();
         bottomLine = GameCanvas.getString(27);
      } else {
         topLine = GameCanvas.getString(26);
         bottomLine = (new StringBuffer()).append(GameCanvas.getString(54)).append(" ").append(GameCanvas.getString(27)).append(" ").append(GameCanvas.getString(53)).toString();
      }

      this.drawColoredText(g, 0 + this.centerOffsetX(topLine), 180, topLine, 6710886);
      this.drawColoredText(g, 0 + this.centerOffsetX(bottomLine), 200, bottomLine, 16711680);
   }

   /**
    * When selected, rows 0 and 1 are framed by strings 53 then 54, and rows 2 and 3 by 54 then 53.
    * Row 4 draws only the quit line with " ?" appended, in the middle of the panel.
    */
   private void drawOptions(Graphics g) {
      this.drawPausePanel(g, 20, 115, 202, 90, 16763920, 0);
      String fireLine = (new StringBuffer()).append(GameCanvas.gameVars[1] == 0 ? (new StringBuffer()).append(GameCanvas.getString(53)).append(" ").toString() : "").append(GameCanvas.getString(GameCanvas.manualFire != 0 ? 23 : 22)).append(GameCanvas.gameVars[1] == 0 ? (new StringBuffer()).append(" ").append(GameCanvas.getString(54)).toString() : "").toString();
      String soundLine = (new StringBuffer()).append(GameCanvas.gameVars[1] == 1 ? (new StringBuffer()).append(GameCanvas.getString(53)).append(" ").toString() : "").append(GameCanvas.getString(GameCanvas.soundMode != 0 ? 7 + GameCanvas.soundMode - 1 : 4)).append(GameCanvas.gameVars[1] == 1 ? (new StringBuffer()).append(" ").append(GameCanvas.getString(54)).toString() : "").toString();
      String resumeLine = (new StringBuffer()).append(GameCanvas.gameVars[1] == 2 ? (new StringBuffer()).append(GameCanvas.getString(54)).append(" ").toString() : "").append(GameCanvas.getString(26)).append(GameCanvas.gameVars[1] == 2 ? (new StringBuffer()).append(" ").append(GameCanvas.getString(53)).toString() : "").toString();
      String quitLine = (new StringBuffer()).append(GameCanvas.gameVars[1] == 3 ? (new StringBuffer()).append(GameCanvas.getString(54)).append(" ").toString() : "").append(GameCanvas.getString(27)).append(GameCanvas.gameVars[1] == 3 ? (new StringBuffer()).append(" ").append(GameCanvas.getString(53)).toString() : "").append(GameCanvas.gameVars[1] == 4 ? " ?" : "").toString();
      if (GameCanvas.gameVars[1] != 4) {
         this.drawColoredText(g, 0 + this.centerOffsetX(fireLine), 135, fireLine, 6710886);
         this.drawColoredText(g, 0 + this.centerOffsetX(soundLine), 155, soundLine, 6710886);
         this.drawColoredText(g, 0 + this.centerOffsetX(resumeLine), 175, resumeLine, 6710886);
         this.drawColoredText(g, 0 + this.centerOffsetX(quitLine), 195, quitLine, 6710886);
      } else {
         this.drawColoredText(g, 0 + this.centerOffsetX(quitLine), 168, quitLine, 6710886);
      }

      GameCanvas.setRgbColor(g, 0);
      this.drawHudLabels(g);
   }

   /**
    * Rebuilds ten ints from the 40 bytes of record 0, little-endian, masking each byte so sign
    * extension cannot spread. Bytes C8 01 00 00 give 456.
    */
   private static void loadGame() {
      int[] values = new int[10];
      byte[] recordBytes = new byte[40];
      GameCanvas.readRecordBytes(0, recordBytes);

      for(int index = 0; index < 10; ++index) {
         values[index] |= recordBytes[index * 4] << 0 & 255;
         values[index] |= recordBytes[index * 4 + 1] << 8 & 65280;
         values[index] |= recordBytes[index * 4 + 2] << 16 & 16711680;
         values[index] |= recordBytes[index * 4 + 3] << 24 & -16777216;
      }

      GameCanvas.stage = values[0];
      GameCanvas.gameVars[6] = values[1];
      GameCanvas.playerVars[5] = values[2];
      GameCanvas.playerVars[0] = values[3];
      GameCanvas.itemsPicked = values[4];
      GameCanvas.itemPoints = values[5];
      GameCanvas.fruitsCaught = values[6];
      GameCanvas.comboTimer = values[7];
      GameCanvas.playerVars[2] = values[8];
      GameCanvas.gameVars[8] = values[9];
   }
}
