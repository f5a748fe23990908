/*
 * Paints the main menu, the dialogs, the level list, the high score table and the title and
 * soft-key bars for whatever integer state the canvas reports, and turns pointer input into state
 * changes on that canvas. handlePointer only records what lies under the finger (soft key, menu
 * row, tab, level row, scrollbar thumb, Prev/Next), and onPointerReleased acts on that record, so
 * a release does nothing useful without the matching press. Starting a level queues camera moves
 * and face rotations on two CubeView animators, and the listener ids they were given steer
 * onAnimationDone from scrambling to the ready screen. The solve timer, score table, animators and
 * title buffer are static, so the static helpers can use them once the constructor has run.
 */
package rubik;

import com.nokia.mid.ui.DirectUtils;

import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.m3g.Transform;

import unnamed.TextBlock;
import unnamed.TextInputListener;

/**
 * Serves as the listener for name entry through textEntered and for animations queued on both cube
 * views; the id given to addListener is the value onAnimationDone switches on.
 */
public final class MainScreen implements TextInputListener, Interactive {
   /**
    * Only the constructor assigns these, so getCubeView returns null and the animators are missing
    * until a MainScreen has been built.
    */
   private static RubikCanvas gameDisplay;
   private static CubeView cubeView;
   private static CubeView cameraView;
   /**
    * Non-null from startTimer until onSolved reads the elapsed time; getElapsed reports -2 while
    * it is null.
    */
   private static SolveTimer timer = null;
   private static ScoreTable scores = null;
   /**
    * Shared title-bar text for states 4 and 6; setTitle, showTime and showFps write into it, and
    * the visible slice starts at titleOffset and runs titleLength chars.
    */
   private static char[] title = new char[20];
   private static int titleOffset = 0;
   private static int titleLength = 10;
   private int width;
   private int height;
   private int lineHeight;
   private int textHeight;
   /**
    * What the last press hit on the level list or high score screen: 1 to 4 a cube-size tab (size
    * is pressed + 1), 5 Prev, 6 Next, 7 the scrollbar thumb, 0 nothing; plain releases reset it at
    * the end of onPointerReleased.
    */
   private int pressed = 0;
   private final Rubik midlet;
   private Font titleFont;
   private Font largeFont;
   private Font textFont;
   private Font smallFont;
   private FittedText helpText;
   private FittedText firstTimeHelpText;
   private FittedText dragModeText;
   private FittedText swipeModeText;
   private Image dialogImage;
   private Image dialogClickedImage;
   private Image dialogConcaveImage;
   private Image iconImage;
   private Image buttonClickedImage;
   private Image buttonImage;
   private Image flatButtonImage;
   private Image scrollbarImage = null;
   private Image scrollImage = null;
   private Image scrollClickedImage = null;
   /**
    * One slot per high score row; drawHighScores caps the rows at nine.
    */
   private Image[] flags = new Image[9];
   private String fpsVerdict = "";
   /**
    * 1-based main menu row under the finger (1 Play through 6 About), -1 for none; values outside
    * 1..6 are ignored both on release and when painting.
    */
   private int menuSelection;
   /**
    * Per cube size, indexed by size - 2: the 1-based row of the level list under the finger, -1
    * for none.
    */
   private int[] levelSelection = new int[4];
   /**
    * Per cube size: the number printed on the top row of the level list, 0 to 13, so row six
    * reaches at most 18.
    */
   private int[] firstLevel = new int[4];
   /**
    * Per cube size: the thumb's pixel offset inside the scrollbar track, from 0 to the track's
    * travel range.
    */
   private int[] scrollOffset = new int[4];
   private boolean levelPressed;
   /**
    * Scratch transform for building camera matrices; identityMatrix holds its identity for view
    * resets, and targetMatrix is rewritten before each camera move is queued.
    */
   private Transform transform = new Transform();
   private float[] identityMatrix = new float[16];
   private float[] targetMatrix = new float[16];
   /**
    * Camera distance for the reset view, cube size times RubikCanvas.unitSize; it is recomputed
    * when a level on another size is started.
    */
   private float viewDistance;
   /**
    * Size of the level last started, kept in step with Settings once setCubeSize succeeds;
    * currentCubeSize is only the tab shown on the level list or high score screen.
    */
   private int chosenCubeSize;
   private int rotationMode;
   private String userName;
   private int dialogWidth;
   private int dialogHeight;
   private int margin;
   private int scoreMargin;
   private Random random = new Random();
   /**
    * Set by onSolved from the timer; it is painted as seconds and tenths (157 gives 15.7 sec) and
    * stored with scrambleMoves.
    */
   private int solveTime;
   private int scrambleMoves;
   private static String statusText = "";
   private TextBlock nameInput = null;
   private int currentCubeSize;
   /**
    * High score level on screen, kept in 1..18 by the Prev/Next wrap.
    */
   private int scoreLevel;
   /**
    * State that Ok returns to from the error screens 18 and 22; it starts as the main menu state
    * 1.
    */
   private int returnState = 1;
   // soft key under the finger: 0 none, 1 left, 2 right
   private int softKey = 0;
   /**
    * Whether the training cube is solved; while true the Solve label is greyed and Solve does
    * nothing.
    */
   private boolean solved = true;
   /**
    * Set by scramble and cleared when the scramble rotations report done (id 2); while it is set,
    * the end of the first camera move (id 1) calls setDelay(10).
    */
   private boolean cameraPending = true;
   /**
    * Set when the name box opens from state 17 or 21, so that textEntered submits once and then
    * clears it.
    */
   private boolean submitAfterName = false;
   /**
    * Level being started: 1 is the unscrambled training cube, and any larger value scrambles level
    * - 1 moves.
    */
   private int level = 0;

   /**
    * Loads cube size, rotation mode and name from Settings, picks the fonts, and scrolls each
    * size's level list so the highest reached level is near the top; it also creates both
    * animators and the ScoreTable held in the static fields.
    */
   public MainScreen(RubikCanvas display, Rubik midlet) {
      gameDisplay = display;
      this.midlet = midlet;
      this.chosenCubeSize = this.currentCubeSize = Settings.getCubeSize();
      this.rotationMode = Settings.getRotationMode();
      this.userName = Settings.getUserName();
      this.menuSelection = -1;
      this.width = gameDisplay.getWidth();
      this.height = gameDisplay.getHeight();
      this.titleFont = DirectUtils.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, 40);
      this.largeFont = DirectUtils.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, 60);
      this.textFont = DirectUtils.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, 40);
      this.smallFont = DirectUtils.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, 32);
      // All layout below derives from these two heights: lineHeight for the title and soft-key
      // bars, textHeight for rows and dialogs.
      this.lineHeight = this.titleFont.getHeight();
      this.textHeight = this.textFont.getHeight();
      // Scrollbar geometry, using the same formula as handlePointer: with textHeight 40 the track
      // is 300 px, the thumb 6*310/13 = 143 px, and the travel range is 300 - 143 - 20 = 137 px.
      int barHeight = 6 * (this.textHeight + 10);
      int range = barHeight - 6 * (barHeight + 10) / 13 - 20;

      for(int size = 0; size < 4; ++size) {
         this.levelSelection[size] = -1;
         // Rounds the highest reached level down to a multiple of six (14 gives 12) and scales it
         // to a thumb offset: 12*137/13 = 126.
         this.firstLevel[size] = Settings.getMaxLevel(size + 2) / 6 * 6;
         this.scrollOffset[size] = this.firstLevel[size] * range / 13;
         // Past the end of travel (max level 18 gives 18*137/13 = 189, above 137) the thumb is
         // pinned to the bottom and the list starts at 13, showing levels 13 to 18.
         if(this.scrollOffset[size] > range) {
            this.scrollOffset[size] = range;
            this.firstLevel[size] = 13;
         }
      }

      // If any image fails to load, the exception is swallowed and that image and every one after
      // it in this block stay null.
      try {
         this.dialogImage = Image.createImage("dialog.png");
         this.dialogClickedImage = Image.createImage("dialog_clicked.png");
         this.dialogConcaveImage = Image.createImage("dialog_concave.png");
         this.iconImage = Image.createImage("icon.png");
         this.buttonClickedImage = Image.createImage("btn_clicked.png");
         this.buttonImage = Image.createImage("btn_unclicked.png");
         this.flatButtonImage = Image.createImage("btn_flat.png");
      } catch (Exception e) {
         ;
      }

      this.margin = 30;
      this.scoreMargin = 30;
      this.dialogWidth = 340;
      // Seven text lines plus padding; with textHeight 40 this comes to 330.
      this.dialogHeight = 7 * this.textHeight + 50;
      this.transform.setIdentity();
      // Captured once so the identity matrix can be handed to setView whenever a screen resets the
      // camera.
      this.transform.get(this.identityMatrix);
      // The default camera distance scales with the stored cube size.
      this.viewDistance = Settings.getCubeSize() * RubikCanvas.unitSize;
      cubeView = new CubeView(gameDisplay);
      cameraView = new CubeView(gameDisplay);
      scores = new ScoreTable(gameDisplay, this.midlet);
      this.levelPressed = false;
   }

   /**
    * Portrait means at least as tall as wide, plus the single 640x480 case; the main menu and the
    * title and soft-key bars are drawn only when this holds.
    */
   private boolean isPortrait() {
      return this.width <= this.height || this.width == 640 && this.height == 480;
   }

   public final void setSolved(boolean solved) {
      this.solved = solved;
   }

   public final void setSize(int width, int height) {
      this.width = width;
      this.height = height;
   }

   /**
    * With pressedNow true it also tests the soft keys; otherwise it only refreshes the per-state
    * record that onPointerReleased later acts on.
    */
   public final void handlePointer(int state, int x, int y, boolean pressedNow) {
      if(pressedNow) {
         // A touch in the bottom strip, raised by lineHeight times the intro progress while the
         // bar slides in, selects the right key (2) past mid-width and the left key (1) before it;
         // a touch above the strip clears the soft key.
         this.softKey = y >= this.height - this.lineHeight - 10 - this.lineHeight * gameDisplay.getIntroProgress()?(x > this.width / 2?2:1):0;
      }

      switch(state) {
      case 1:
         if(this.isPortrait()) {
            if(x >= this.width / 2 - this.dialogWidth / 2 + this.margin && x <= this.width / 2 + this.dialogWidth / 2 - this.margin) {
               // Inverts the menu layout, where item k is drawn at height/2 +
               // (k-4)*(textHeight+10): with textHeight 40 and height 640, y = 170 gives (340 +
               // 400 - 640 + 10) / 100 = 1 (Play) and y = 220 gives 2 (Settings), so each row's
               // band begins 5 px above its text.
               this.menuSelection = (y * 2 + 8 * (this.textHeight + 10) - this.height + 10) / (2 * (this.textHeight + 10));
               break;
            }

            this.menuSelection = -1;
         }
         break;
      case 2:
         if(x >= (this.width - this.dialogWidth) / 2 && x <= (this.width + this.dialogWidth) / 2) {
            // The two bands are fixed offsets from (height+330)/2; with textHeight 40 the dialog
            // is 330 tall and the bands fall over the two option boxes painted in state 2.
            int center = (this.height + 330) / 2;
            if(y >= center - 25 - 200 && y < center - 15 - 100) {
               this.rotationMode = 1;
            }

            if(y >= center - 15 - 100 && y < center - 5) {
               this.rotationMode = 2;
            }
         }
         break;
      case 14:
         // The tab strip sits textHeight+4 above the dialog, and inside it the x position splits
         // the dialog width into four equal tabs for sizes 2 to 5.
         if(y >= (this.height - this.dialogHeight) / 2 - (this.textHeight + 4) && y <= (this.height - this.dialogHeight + this.textHeight + 4) / 2) {
            // cube size tabs
            double tab = (double)(x - (this.width - this.dialogWidth) / 2) / (this.dialogWidth / 4);
            // With dialogWidth 340 each tab is 85 px, so a touch 100 px right of the dialog's left
            // edge gives 1.17 and selects the 3x3x3 tab (pressed 2); touches beside the dialog
            // leave pressed as it was.
            if(tab >= 0.0D && tab < 1.0D) {
               this.pressed = 1;
               this.levelPressed = false;
            } else if(tab >= 1.0D && tab < 2.0D) {
               this.pressed = 2;
               this.levelPressed = false;
            } else if(tab >= 2.0D && tab < 3.0D) {
               this.pressed = 3;
               this.levelPressed = false;
            } else if(tab >= 3.0D && tab < 4.0D) {
               this.pressed = 4;
               this.levelPressed = false;
            }
         } else if(x >= this.width / 2 - this.dialogWidth / 2 + this.margin && x <= (this.width + this.dialogWidth) / 2 - 2 * this.margin - this.scoreMargin) {
            this.pressed = 0;
            // Same inversion as the main menu, shifted down by (textHeight+4)/2 like the drawn
            // list: row r of drawLevelList maps to r + 1, and values outside 1..6 mean a touch
            // beyond the six rows.
            this.levelSelection[this.currentCubeSize - 2] = (y * 2 + 8 * (this.textHeight + 10) - this.height + 10 - (this.textHeight + 4)) / (2 * (this.textHeight + 10));
            this.levelPressed = true;
         } else if(x < (this.width + this.dialogWidth) / 2 && y >= (this.height - this.dialogHeight) / 2 && y <= (this.height + this.dialogHeight) / 2) {
            // dragging the scrollbar
            this.pressed = 7;
            this.levelPressed = false;
            this.levelSelection[this.currentCubeSize - 2] = -1;
            // The drag puts the thumb's centre under the finger: the offset is clamped to 0..range
            // and scaled to a first level 0..13, so with range 137 an offset of 68 gives 68*13/137
            // = 6.
            int barHeight = 6 * (this.textHeight + 10);
            int thumbHeight = 6 * (barHeight + 10) / 13;
            int range = barHeight - thumbHeight - 20;
            int offset = y - (this.height / 2 - 3 * (this.textHeight + 10) + 10 + thumbHeight / 2);
            if(offset < 0) {
               offset = 0;
            }

            if(offset > range) {
               offset = range;
            }

            this.scrollOffset[this.currentCubeSize - 2] = offset;
            this.firstLevel[this.currentCubeSize - 2] = offset * 13 / range;
         } else {
            this.levelPressed = false;
            this.levelSelection[this.currentCubeSize - 2] = -1;
            this.pressed = 0;
         }
         break;
      case 16:
         // High score screen: the first band below the title is the tab row, splitting the full
         // width into four sizes; the next band holds Prev (left half, 5) and Next (right half,
         // 6); lower touches clear pressed.
         if(y <= this.lineHeight + 3 * this.textHeight / 2 + 20) {
            if(x <= this.width / 4) {
               this.pressed = 1;
            } else if(x <= 2 * this.width / 4) {
               this.pressed = 2;
            } else if(x <= 3 * this.width / 4) {
               this.pressed = 3;
            } else if(x <= 4 * this.width / 4) {
               this.pressed = 4;
            }
            break;
         }

         if(y <= this.lineHeight + 5 * this.textHeight / 2 + 70) {
            if(x < this.width / 2) {
               this.pressed = 5;
            } else {
               this.pressed = 6;
            }
            break;
         }

         this.pressed = 0;
         break;
      default:
         break;
      }

      RubikCanvas.refresh(false);
   }

   /**
    * A soft key press counts only if the release is also in the bottom strip; either way the key
    * is cleared and the method returns before the menu, level list and high score handling below,
    * so only those plain releases reach the pressed reset at the end.
    */
   public final void onPointerReleased(int state, int y) {
      if(this.softKey == 1) {
         if(y >= this.height - this.lineHeight - 10) {
            switch(state) {
            case 3:
               // Solve in training resets and rebuilds the cube only when it is scrambled, and
               // then marks it solved.
               if(!this.solved) {
                  gameDisplay.getCube().reset();
                  gameDisplay.getCube().rebuild();
                  this.solved = true;
               }
               break;
            case 10:
               setTitle("");
               // Play on the Ready screen clears the title and starts the timer from zero before
               // state 4, whose title bar then shows the title buffer.
               startTimer(0);
               gameDisplay.setState(4);
               break;
            case 12:
               gameDisplay.setState(14);
               break;
            case 13:
               // Yes on the new record dialog stores the result locally first; submit returning
               // true moves to Submitting (20), false to state 17, whose dialog asks for a name.
               Settings.storeResult(this.scrambleMoves, this.solveTime);
               if(scores.submit()) {
                  gameDisplay.setState(20);
               } else {
                  gameDisplay.setState(17);
               }
               break;
            case 14:
               // Submit on the level list acts only when Settings reports unsubmitted results, the
               // same test that greys its label.
               if(Settings.hasUnsubmitted()) {
                  gameDisplay.setState(24);
               }
               break;
            case 15:
               scores.download();
               gameDisplay.setState(19);
               break;
            case 17:
            case 21:
               // The name box is built once and reused; later visits only reload it with the
               // current userName.
               if(this.nameInput == null) {
                  this.nameInput = new TextBlock(this.width, this.height);
                  this.nameInput.setBackgroundColor(14736330);
                  this.nameInput.setTextColor(263287);
                  this.nameInput.setCursorColor(13260);
                  this.nameInput.setBorderColor(0);
                  this.nameInput.setListener(this);
                  this.nameInput.init();
                  this.nameInput.setMargin(10);
                  this.nameInput.setMaxLines(1);
               }

               this.nameInput.setText(this.userName);
               Display.getDisplay(this.midlet).setCurrent(this.nameInput);
               // Tells textEntered to submit once the name is confirmed; the canvas is put in
               // state 20 while the text box is on screen.
               this.submitAfterName = true;
               gameDisplay.setState(20);
               break;
            case 18:
            case 22:
               // Ok on an error screen returns to the state set through setReturnState.
               gameDisplay.setState(this.returnState);
               break;
            case 23:
               // Ok on the first-time help continues with the level picked before it: level 1
               // opens training (state 3), resetting the orientation only in rotation mode 2, and
               // higher levels reset the cube and scramble level - 1 moves, the same steps as the
               // level list release.
               if(this.level == 1) {
                  gameDisplay.setState(3);
                  this.solved = gameDisplay.getCube().isSolved();
                  if(this.rotationMode == 2) {
                     gameDisplay.resetOrientation();
                  }

                  gameDisplay.snapView(true);
               } else {
                  gameDisplay.setState(5);
                  gameDisplay.getCube().reset();
                  gameDisplay.getCube().rebuild();
                  this.scramble(this.level - 1);
               }
               break;
            case 24:
               if(scores.submit()) {
                  gameDisplay.setState(20);
               } else {
                  gameDisplay.setState(17);
               }
               break;
            default:
               break;
            }
         }

         // Cleared on every soft key release, even one that slid off the strip, so the button
         // stops drawing as pressed.
         this.softKey = 0;
         RubikCanvas.refresh(true);
         return;
      }

      if(this.softKey == 2) {
         if(y >= this.height - this.lineHeight - 10) {
            switch(state) {
            case 1:
               // Exit on the main menu ends the MIDlet through destroyApp and then
               // notifyDestroyed.
               this.midlet.destroyApp(true);
               this.midlet.notifyDestroyed();
               break;
            case 2:
               // Back from settings writes the rotation mode and the name only when they differ
               // from the stored values.
               if(this.rotationMode != Settings.getRotationMode()) {
                  Settings.setRotationMode(this.rotationMode);
               }

               // userName was loaded from Settings at the start and when the settings screen
               // opened; it is written back only if it changed.
               if(!this.userName.equals(Settings.getUserName())) {
                  Settings.setUserName(this.userName);
               }

               gameDisplay.setState(1);
               break;
            case 3:
               gameDisplay.setState(14);
               // Leaving training resets the camera to the identity at viewDistance before showing
               // the level list.
               gameDisplay.setView(this.identityMatrix, this.viewDistance, 10, true);
               break;
            case 4:
            case 5:
            case 10:
               if(state == 4 && timer != null) {
                  timer.getElapsed();
               }

               // Back during play, scrambling or the ready screen stops both animators before
               // returning to the level list.
               cubeView.stop();
               cameraView.stop();
               gameDisplay.setState(14);
               gameDisplay.setView(this.identityMatrix, this.viewDistance, 10, true);
               break;
            case 9:
               gameDisplay.setState(1);
               System.gc();
               break;
            case 11:
               // Back on the Solved screen, like No on the new record dialog, still stores the
               // result locally; it is just not submitted.
               Settings.storeResult(this.scrambleMoves, this.solveTime);
               gameDisplay.setState(14);
               break;
            case 12:
               gameDisplay.setState(14);
               break;
            case 13:
               Settings.storeResult(this.scrambleMoves, this.solveTime);
               gameDisplay.setState(14);
               break;
            case 18:
            case 21:
            case 22:
            case 23:
               break;
            case 19:
            case 20:
               gameDisplay.setState(1);
               // Abort during a transfer returns to the main menu and calls ScoreTable.abort.
               ScoreTable.abort();
               break;
            case 24:
               gameDisplay.setState(14);
               break;
            default:
               // The remaining states, such as 6, 7, 8, 14, 15 and 16, go to the main menu with
               // both animators stopped; leaving the speed test (6) early also stops FPS counting
               // and resets the view.
               cubeView.stop();
               cameraView.stop();
               gameDisplay.setState(1);
               if(state == 6) {
                  gameDisplay.setFpsCounting(false);
                  gameDisplay.setView(this.identityMatrix, this.viewDistance, 10, true);
               }
               break;
            }
         }

         this.softKey = 0;
         RubikCanvas.refresh(true);
         return;
      }

      // Plain releases: only the main menu, the level list and the high score screen react, using
      // menuSelection or pressed from the last press.
      switch(state) {
      case 1:
         if(this.isPortrait()) {
            switch(this.menuSelection) {
            case 1:
               gameDisplay.setState(14);
               break;
            case 2:
               gameDisplay.setState(2);
               this.chosenCubeSize = Settings.getCubeSize();
               this.rotationMode = Settings.getRotationMode();
               this.userName = Settings.getUserName();
               break;
            case 3:
               gameDisplay.setState(9);
               break;
            case 4:
               if(ScoreTable.needsDownload()) {
                  gameDisplay.setState(15);
               } else {
                  gameDisplay.setState(16);
               }
               break;
            case 5:
               // speed test: a fixed sequence of rotations while the camera moves
               gameDisplay.setState(6);
               int size = Settings.getCubeSize();
               gameDisplay.setFpsCounting(true);
               // Speed test camera target: 145 degrees about X, then about Y, approached at a
               // distance of size * 8.5. A 2x2x2 cube gets five queued rotations and larger cubes
               // seven, with only the last passing true; the listener lets onAnimationDone in
               // state 6 stop the camera and show the average FPS (state 7).
               this.transform.setIdentity();
               this.transform.postRotate(145.0F, 1.0F, 0.0F, 0.0F);
               this.transform.postRotate(145.0F, 0.0F, 1.0F, 0.0F);
               this.transform.get(this.targetMatrix);
               cameraView.addCameraMove(this.targetMatrix, size * 8.5F, 16, true);
               cameraView.init();
               if(size == 2) {
                  cubeView.addRotation(2, 3, 2, 12, false);
               }

               cubeView.addRotation(1, 5, 1, 15, false);
               if(size > 2) {
                  cubeView.addRotation(1, -10, 3, 20, false);
               }

               cubeView.addRotation(1, 3, 2, 10, false);
               if(size > 2) {
                  cubeView.addRotation(0, 3, 3, 15, false);
               }

               cubeView.addRotation(1, -3, 2, 15, false);
               if(size > 2) {
                  cubeView.addRotation(1, 4, size, 10, false);
               }

               cubeView.addRotation(1, 2, 1, 15, true);
               cubeView.addListener(this, 0);
               cubeView.start();
               cameraView.start();
               break;
            case 6:
               gameDisplay.setState(8);
               break;
            default:
               break;
            }

            // Passes true only after Play or High Scores were chosen; menuSelection is then
            // cleared so the highlight does not outlive the release.
            RubikCanvas.refresh(this.menuSelection == 4 || this.menuSelection == 1);
            this.menuSelection = -1;
         }
         break;
      case 14:
         // A tab release switches the list to that size (pressed + 1) without changing the stored
         // cube size.
         if(this.pressed == 1) {
            this.currentCubeSize = 2;
         } else if(this.pressed == 2) {
            this.currentCubeSize = 3;
         } else if(this.pressed == 3) {
            this.currentCubeSize = 4;
         } else if(this.pressed == 4) {
            this.currentCubeSize = 5;
         } else {
            // levelSelection is 1-based, so the level is one more than the number printed on its
            // row: the Training row gives 1 and the row printed Level 4 gives 5. The gate below
            // thus accepts rows printed up to maxLevel + 1, exactly the rows drawLevelList paints
            // in black.
            int index = this.currentCubeSize - 2;
            // A level opens only if it is at most two past the highest reached level and the row
            // is one of the six shown; row 0 is never accepted.
            if(this.firstLevel[index] + this.levelSelection[index] <= Settings.getMaxLevel(this.currentCubeSize) + 2 && this.levelSelection[index] > 0 && this.levelSelection[index] <= 6) {
               this.chosenCubeSize = this.currentCubeSize;
               if(this.chosenCubeSize != Settings.getCubeSize()) {
                  // A different size goes through gameDisplay.setCubeSize; if that returns false
                  // the level is not started and only the highlight is cleared.
                  if(!gameDisplay.setCubeSize(this.chosenCubeSize)) {
                     this.pressed = 0;
                     this.levelPressed = false;
                     RubikCanvas.refresh(true);
                     return;
                  }

                  this.viewDistance = this.chosenCubeSize * RubikCanvas.unitSize;
               }

               this.level = this.firstLevel[index] + this.levelSelection[index];
               // The play counter goes up on every start; the first two starts (counts 0 and 1)
               // pass through the first-time help (state 23), whose Ok runs the same start steps.
               int plays = Settings.getPlayCount();
               Settings.setPlayCount(plays + 1);
               if(plays < 2) {
                  gameDisplay.setState(23);
               } else if(this.level == 1) {
                  gameDisplay.setState(3);
                  this.solved = gameDisplay.getCube().isSolved();
                  if(this.rotationMode == 2) {
                     gameDisplay.resetOrientation();
                  }

                  gameDisplay.snapView(true);
               } else {
                  gameDisplay.setState(5);
                  gameDisplay.getCube().reset();
                  gameDisplay.getCube().rebuild();
                  this.scramble(this.level - 1);
               }
            }
         }

         this.levelPressed = false;
         RubikCanvas.refresh(true);
         break;
      case 16:
         if(this.pressed == 1) {
            this.currentCubeSize = 2;
         }

         if(this.pressed == 2) {
            this.currentCubeSize = 3;
         }

         if(this.pressed == 3) {
            this.currentCubeSize = 4;
         }

         if(this.pressed == 4) {
            this.currentCubeSize = 5;
         }

         // Prev and Next wrap the level within 1..18: Prev from 1 goes to 18, and Next from 18
         // goes to 1.
         if(this.pressed == 5) {
            --this.scoreLevel;
            if(this.scoreLevel <= 0) {
               this.scoreLevel = 18;
            }
         }

         if(this.pressed == 6) {
            ++this.scoreLevel;
            if(this.scoreLevel > 18) {
               this.scoreLevel = 1;
            }
         }

         RubikCanvas.refresh(false);
         break;
      default:
         break;
      }

      this.pressed = 0;
   }

   public final void setReturnState(int state) {
      this.returnState = state;
   }

   public static CubeView getCubeView() {
      return cubeView;
   }

   /**
    * Copies text into the shared title buffer and shows all of it; text longer than 20 chars is
    * ignored, leaving the previous title and skipping the repaint, and an empty string gives a
    * blank title.
    */
   public static void setTitle(String text) {
      int length = text.length();
      if(length <= 20) {
         text.getChars(0, length, title, 0);
         titleOffset = 0;
         titleLength = length;
         RubikCanvas.refresh(false);
      }
   }

   /**
    * Writes the value's lowest five decimal digits and two fixed characters, then hides leading
    * zeros but never the last digit: 42 gives digits 0,0,0,4,2, offset 3 and length 4, so the
    * title shows the two digits and the suffix, and 0 shows a single zero.
    */
   public static void showTime(long time) {
      int digit0 = (int)time % 10;
      int digit1 = (int)(time / 10L) % 10;
      int digit2 = (int)(time / 100L) % 10;
      int digit3 = (int)(time / 1000L) % 10;
      int digit4 = (int)(time / 10000L) % 10;
      title[0] = digit(digit4);
      title[1] = digit(digit3);
      title[2] = digit(digit2);
      title[3] = digit(digit1);
      title[4] = digit(digit0);
      title[5] = 32;
      title[6] = 115;
      titleOffset = 0;
      titleLength = 7;
      // skip leading zeros
      if(digit4 == 0) {
         ++titleOffset;
         --titleLength;
         if(digit3 == 0) {
            ++titleOffset;
            --titleLength;
            if(digit2 == 0) {
               ++titleOffset;
               --titleLength;
               if(digit1 == 0) {
                  ++titleOffset;
                  --titleLength;
               }
            }
         }
      }

      RubikCanvas.refresh(false);
   }

   /**
    * Writes a fixed five-character prefix and then one to three digits of fps; 27 fills title[5]
    * and title[6] for a length of 7, and values over 999 keep only their last three digits. Unlike
    * showTime it requests no repaint.
    */
   public static void showFps(int fps) {
      title[0] = 70;
      title[1] = 80;
      title[2] = 83;
      title[3] = 58;
      title[4] = 32;
      if(fps > 99) {
         title[5] = digit(fps / 100 % 10);
         title[6] = digit(fps / 10 % 10);
         title[7] = digit(fps % 10);
         titleLength = 8;
      } else if(fps > 9) {
         title[5] = digit(fps / 10);
         title[6] = digit(fps % 10);
         titleLength = 7;
      } else {
         title[5] = digit(fps);
         titleLength = 6;
      }

      titleOffset = 0;
   }

   /**
    * Maps 0 to 9 to the characters '0' to '9'; any other value gives a fallback mark.
    */
   private static char digit(int value) {
      switch(value) {
      case 0:
         return 48;
      case 1:
         return 49;
      case 2:
         return 50;
      case 3:
         return 51;
      case 4:
         return 52;
      case 5:
         return 53;
      case 6:
         return 54;
      case 7:
         return 55;
      case 8:
         return 56;
      case 9:
         return 57;
      default:
         return 63;
      }
   }

   /**
    * Builds the given number of random moves, queues them on cubeView between a camera move on
    * cameraView and a closing camera move on cubeView, and starts both. Listener ids 1, 2 and 3
    * follow the first camera move, the rotations and the closing move, and onAnimationDone uses
    * them to reach state 10.
    */
   private void scramble(int moves) {
      int[] axes = new int[moves];
      int[] turns = new int[moves];
      int[] layers = new int[moves];
      int[] speeds = new int[moves];
      this.cameraPending = true;
      int size = Settings.getCubeSize();

      for(int move = 0; move < moves; ++move) {
         // One random int feeds each field of a move through different bits: the axis from value %
         // 3, the turn from bits 2 and up, the layer (1..size) from bits 6 and up, and the speed
         // (10..19) from value % 10.
         int value = this.random.nextInt();
         if(value < 0) {
            value = -value;
         }

         axes[move] = value % 3;
         turns[move] = (value >> 2) % 14;
         layers[move] = (value >> 6) % size + 1;
         speeds[move] = value % 10 + 10;
         // Turns lean toward quarter turns: of the 14 indices, four each map to -1 and +1, two
         // each to -2 and +2, and one each to -3 and +3, so index 9 gives +1.
         switch(turns[move]) {
         case 0:
            turns[move] = -3;
            break;
         case 1:
         case 2:
            turns[move] = -2;
            break;
         case 3:
         case 4:
         case 5:
         case 6:
            turns[move] = -1;
            break;
         case 7:
         case 8:
         case 9:
         case 10:
            turns[move] = 1;
            break;
         case 11:
         case 12:
            turns[move] = 2;
            break;
         case 13:
            turns[move] = 3;
            break;
         default:
            break;
         }

         if(axes[move] == 0) {
            axes[move] = 0;
         } else if(axes[move] == 1) {
            axes[move] = 1;
         } else if(axes[move] == 2) {
            axes[move] = 2;
         }

         // avoid three moves around the same axis and moves that undo each other
         if(move > 0 && axes[move] == axes[move - 1]) {
            // Third move in a row on one axis: it moves on to the next axis, 0 to 1, 1 to 2 and 2
            // to 0.
            if(move > 1 && axes[move] == axes[move - 2]) {
               if(axes[move] == 0) {
                  axes[move] = 1;
               } else if(axes[move] == 1) {
                  axes[move] = 2;
               } else if(axes[move] == 2) {
                  axes[move] = 0;
               }
            } else {
               // Second move in a row on one axis: a repeated layer shifts to the next one,
               // wrapping past size back to 1.
               if(layers[move] == layers[move - 1]) {
                  ++layers[move];
                  if(layers[move] > size) {
                     layers[move] = 1;
                  }
               }

               // Turns equal modulo four (1 after 1, or 3 after -1) are stepped by one, with 0
               // becoming 1 and 4 wrapping to -3, so 1 becomes 2 and 3 becomes -3.
               if((turns[move] - turns[move - 1]) % 4 == 0) {
                  ++turns[move];
                  if(turns[move] == 0) {
                     turns[move] = 1;
                  }

                  if(turns[move] == 4) {
                     turns[move] = -3;
                  }
               }
            }
         }
      }

      // make sure every axis is used at least once
      if(moves > 3) {
         boolean hasX = false;
         boolean hasY = false;
         boolean hasZ = false;

         for(int move = 0; move < moves; ++move) {
            if(axes[move] == 0) {
               hasX = true;
            }

            if(axes[move] == 1) {
               hasY = true;
            }

            if(axes[move] == 2) {
               hasZ = true;
            }
         }

         // A missing axis is written into the first move; the tests run X, Y, Z in that order.
         if(!hasX) {
            axes[0] = 0;
         }

         if(!hasY) {
            axes[0] = 1;
         }

         if(!hasZ) {
            axes[0] = 2;
         }
      }

      // Camera angle for the scramble view; it is held in targetMatrix until the camera move is
      // queued.
      this.transform.setIdentity();
      this.transform.postRotate(-30.0F, 0.0F, 1.0F, 0.0F);
      this.transform.postRotate(30.0F, 1.0F, 0.0F, 0.0F);
      this.transform.postRotate(180.0F, 0.0F, 0.0F, 1.0F);
      this.transform.get(this.targetMatrix);
      // Both animators are stopped before the new moves are queued on them.
      if(cubeView.isRunning()) {
         cubeView.stop();
      }

      if(cameraView.isRunning()) {
         cameraView.stop();
      }

      // First the camera swings to the scramble angle at a distance of size * 8, and listener id 1
      // follows that move.
      cameraView.addCameraMove(this.targetMatrix, Settings.getCubeSize() * 8.0F, 20, true);
      cameraView.addListener(this, 1);

      for(int move = 0; move < moves; ++move) {
         // Only the final rotation passes true.
         cubeView.addRotation(axes[move], turns[move], layers[move], speeds[move], move == moves - 1);
      }

      cubeView.addListener(this, 2);
      this.transform.setIdentity();
      this.transform.postRotate(30.0F, 0.0F, 1.0F, 0.0F);
      this.transform.postRotate(-30.0F, 1.0F, 0.0F, 0.0F);
      this.transform.get(this.targetMatrix);
      // After the rotations, cubeView moves the camera to the play angle (30 degrees about Y, -30
      // about X) at size * RubikCanvas.spacing, followed by listener id 3.
      cubeView.addCameraMove(this.targetMatrix, Settings.getCubeSize() * RubikCanvas.spacing, 20, true);
      cubeView.addListener(this, 3);
      cubeView.start();
      cameraView.start();
      // Kept so the solve result can be stored, and the best time looked up, under this move
      // count.
      this.scrambleMoves = moves;
   }

   /**
    * Opens the high score table on the stored cube size at level 1.
    */
   public final void showHighScores() {
      this.currentCubeSize = Settings.getCubeSize();
      this.scoreLevel = 1;
      gameDisplay.setState(16);
      RubikCanvas.refresh(true);
   }

   /**
    * Takes the elapsed time and drops the timer, then queues turns of 4 and -4 about axis 1 on the
    * first and the last layer and a camera move back to the identity at the default distance, all
    * followed by listener id 0.
    */
   public final void onSolved() {
      this.solveTime = timer.getElapsed();
      timer = null;
      this.transform.setIdentity();
      this.transform.get(this.targetMatrix);
      cubeView.addRotation(1, 4, 1, 25, false);
      cubeView.addRotation(1, -4, Settings.getCubeSize(), 25, false);
      cubeView.addCameraMove(this.targetMatrix, Settings.getCubeSize() * RubikCanvas.unitSize, 10, true);
      cubeView.addListener(this, 0);
      cubeView.start();
   }

   /**
    * -2 stands for no running timer.
    */
   public static int getElapsed() {
      return timer != null?timer.getElapsed():-2;
   }

   /**
    * Takes the shared SolveTimer instance and starts it from the given value.
    */
   public static void startTimer(int start) {
      timer = SolveTimer.getInstance();
      timer.start(start);
   }

   /**
    * Branches on the canvas state first: scrambling (5) looks at the ids, the speed test (6) ends
    * on any id, and state 11 picks the result screen.
    */
   public final void onAnimationDone(int id) {
      switch(gameDisplay.getState()) {
      case 5:
         // If the rotations are still pending when the first camera move ends, the canvas delay is
         // set to 10.
         if(id == 1 && this.cameraPending) {
            gameDisplay.setDelay(10);
         }

         if(id == 2) {
            this.cameraPending = false;
         }

         // Closing camera move of the scramble: the drag rotator begins and play waits on the
         // Ready screen (10).
         if(id == 3) {
            cameraView.stop();
            gameDisplay.getDragRotator().begin();
            gameDisplay.setState(10);
            RubikCanvas.resetFace(1);
            RubikCanvas.refresh(false);
            return;
         }
         break;
      case 6:
         cameraView.stop();
         gameDisplay.setFpsCounting(false);
         gameDisplay.setState(7);
         gameDisplay.setView(this.identityMatrix, this.viewDistance, 10, true);
         RubikCanvas.refresh(false);
         return;
      case 11:
         // A stored best that is positive and no slower than this solve shows the plain time (12);
         // otherwise it is a new record (13), so best 200 with a solve of 180 gives 13.
         int best = Settings.getBestTime(Settings.getCubeSize(), this.scrambleMoves);
         gameDisplay.setState(best <= this.solveTime && best > 0?12:13);
         RubikCanvas.refresh(false);
         break;
      default:
         break;
      }
   }

   /**
    * Paints the state's dialog, then in portrait the title bar and both soft key buttons over it;
    * states missing from the first switch get only the bars.
    */
   public final void paintState(int state, Graphics g) {
      // Only state 0 slides the bars: the title moves down and the soft keys move up by lineHeight
      // times the intro progress.
      int barOffset = state != 0?0:(int)(this.lineHeight * gameDisplay.getIntroProgress());
      switch(state) {
      case 1:
         this.drawDialog((this.width - this.dialogWidth) / 2, (this.height - this.dialogHeight) / 2, (this.width + this.dialogWidth) / 2, (this.height + this.dialogHeight) / 2, false, g);
         g.setColor(0);
         g.setFont(this.textFont);
         if(this.isPortrait()) {
            // Highlight for the touched row, drawn 5 px above that row's text so it lines up with
            // the hit bands in handlePointer.
            if(this.menuSelection > 0 && this.menuSelection <= 6) {
               drawButton(this.width / 2 - this.dialogWidth / 2 + this.margin - 10, this.height / 2 + (2 * this.menuSelection - 8) * (this.textHeight + 10) / 2 - 5, this.dialogWidth - 2 * this.margin + 20, this.buttonClickedImage, g);
            }

            g.drawString("Play", this.width / 2, this.height / 2 - 3 * (this.textHeight + 10), Graphics.TOP | Graphics.HCENTER);
            g.drawString("Settings", this.width / 2, this.height / 2 - 2 * (this.textHeight + 10), Graphics.TOP | Graphics.HCENTER);
            g.drawString("Help", this.width / 2, this.height / 2 - (this.textHeight + 10), Graphics.TOP | Graphics.HCENTER);
            g.drawString("High Scores", this.width / 2, this.height / 2, Graphics.TOP | Graphics.HCENTER);
            g.drawString("Speedtest", this.width / 2, this.height / 2 + (this.textHeight + 10), Graphics.TOP | Graphics.HCENTER);
            g.drawString("About", this.width / 2, this.height / 2 + 2 * (this.textHeight + 10), Graphics.TOP | Graphics.HCENTER);
         } else {
            // Layouts that isPortrait rejects get only the unsupported-resolution message.
            g.drawString("Resolution " + this.width + "x" + this.height, this.width / 2, this.height / 2 - 2 * this.textHeight / 2, Graphics.TOP | Graphics.HCENTER);
            g.drawString("not supported.", this.width / 2, this.height / 2, Graphics.TOP | Graphics.HCENTER);
         }
         break;
      case 2:
         int left = (this.width - this.dialogWidth) / 2;
         int top = (this.height - this.dialogHeight) / 2;
         int inner = this.dialogWidth - 20;
         // Long texts are wrapped into FittedText on the first paint and kept for later paints.
         if(this.dragModeText == null) {
            this.dragModeText = new FittedText("Default: start dragging anywhere on the black background and the cube will follow your finger.", 80, inner - 20, 15);
         }

         if(this.swipeModeText == null) {
            this.swipeModeText = new FittedText("Probably better for advanced cubers: single, long swipes make the cube rotate by full 90 degrees.", 80, inner - 20, 15);
         }

         this.drawDialog(left, top, left + this.dialogWidth, top + this.dialogHeight, false, g);
         g.setColor(0);
         g.setFont(this.textFont);
         g.drawString("Adjust the way", this.width / 2, top + 10, Graphics.TOP | Graphics.HCENTER);
         g.drawString("the Cube rotates", this.width / 2, top + this.textHeight + 10, Graphics.TOP | Graphics.HCENTER);
         // Two option boxes; the one matching rotationMode is drawn in the clicked style.
         this.drawDialog((this.width - inner) / 2, top + 330 - 20 - 200, (this.width + inner) / 2, top + 330 - 20 - 100, this.rotationMode == 1, g);
         this.drawDialog((this.width - inner) / 2, top + 330 - 10 - 100, (this.width + inner) / 2, top + 330 - 10, this.rotationMode == 2, g);
         this.dragModeText.drawText(g, (this.width - (inner - 20)) / 2, top + 330 - 220 + 10, 0);
         this.swipeModeText.drawText(g, (this.width - (inner - 20)) / 2, top + 330 - 110 + 10, 0);
         break;
      case 7:
         // FPS is cut to one decimal, so 14.37 becomes 14.3, which lands in the above-12 band.
         float fps = (int)(gameDisplay.getAverageFps() * 10.0F) / 10.0F;
         this.drawDialog((this.width - this.dialogWidth) / 2, (this.height - this.dialogHeight) / 2, (this.width + this.dialogWidth) / 2, (this.height + this.dialogHeight) / 2, false, g);
         g.setColor(0);
         g.setFont(this.textFont);
         g.drawString("Average FPS:", this.width / 2, this.height / 2 - 3 * this.textHeight, Graphics.TOP | Graphics.HCENTER);
         // Verdict bands: above 18, above 12, above 8, and the rest; the two middle bands add a
         // second line below.
         if(fps > 18.0F) {
            this.fpsVerdict = "Kickass phone!";
         } else if(fps > 12.0F) {
            this.fpsVerdict = "Enough";
         } else if(fps > 8.0F) {
            this.fpsVerdict = "Upgrade";
         } else {
            this.fpsVerdict = "Hopeless";
         }

         g.drawString(this.fpsVerdict, this.width / 2, this.height / 2 + this.textHeight, Graphics.TOP | Graphics.HCENTER);
         if(fps <= 18.0F && fps > 12.0F) {
            g.drawString("for Rubik", this.width / 2, this.height / 2 + 2 * this.textHeight, Graphics.TOP | Graphics.HCENTER);
         }

         if(fps <= 12.0F && fps > 8.0F) {
            g.drawString("graphics card", this.width / 2, this.height / 2 + 2 * this.textHeight, Graphics.TOP | Graphics.HCENTER);
         }

         g.setFont(this.largeFont);
         g.drawString("" + fps, this.width / 2, this.height / 2 - this.textHeight, Graphics.TOP | Graphics.HCENTER);
         break;
      case 8:
         this.drawDialog((this.width - this.dialogWidth) / 2, (this.height - this.dialogHeight) / 2, (this.width + this.dialogWidth) / 2, (this.height + this.dialogHeight) / 2, false, g);
         g.setColor(0);
         g.setFont(this.textFont);
         g.drawString("Rubik v. " + this.midlet.getAppProperty("MIDlet-Version"), this.width / 2, this.height / 2 - 3 * this.textHeight, Graphics.TOP | Graphics.HCENTER);
         g.drawString("Questions:", this.width / 2, this.height / 2 - 2 * this.textHeight, Graphics.TOP | Graphics.HCENTER);
         g.drawString("contact@app.example", this.width / 2, this.height / 2 - this.textHeight, Graphics.TOP | Graphics.HCENTER);
         g.drawImage(this.iconImage, this.width / 2, this.height / 2 + this.textHeight / 2, Graphics.TOP | Graphics.HCENTER);
         break;
      case 9:
         this.drawDialog(0, this.lineHeight + this.textHeight / 2, this.width, this.height - this.lineHeight - this.textHeight / 2, false, g);
         if(this.helpText == null) {
            this.helpText = new FittedText("You can play with cubes from 2x2x2 up to 5x5x5 in size.\n\nOnce you solve a level, you can submit your time to a central database. Go to High Scores to download other people's results.\n\nTo rotate the whole cube, put your finger anywhere on the black background and start dragging.\n\nTo rotate a single face of the cube, put your finger on the face and drag it in the direction you want it to move to.", this.height - 2 * this.lineHeight - this.textHeight - 30, this.width - 30, 22);
         }

         this.helpText.drawText(g, 15, this.lineHeight + this.textHeight / 2 + 15, 0);
         break;
      case 12:
         this.drawDialog((this.width - this.dialogWidth) / 2, (this.height - this.dialogHeight) / 2, (this.width + this.dialogWidth) / 2, (this.height + this.dialogHeight) / 2, false, g);
         g.setColor(0);
         g.setFont(this.textFont);
         g.drawString("Time taken", this.width / 2, this.height / 2 - 3 * this.textHeight / 2, Graphics.TOP | Graphics.HCENTER);
         // solveTime counts tenths, so 157 prints as 15.7 sec.
         int seconds = this.solveTime / 10;
         int tenths = this.solveTime % 10;
         g.setFont(this.largeFont);
         g.drawString((new StringBuffer()).append(seconds).append(".").append(tenths).append(" sec").toString(), this.width / 2, this.height / 2, Graphics.TOP | Graphics.HCENTER);
         break;
      case 13:
         this.drawDialog((this.width - this.dialogWidth) / 2, (this.height - this.dialogHeight) / 2, (this.width + this.dialogWidth) / 2, (this.height + this.dialogHeight) / 2, false, g);
         g.setColor(0);
         g.setFont(this.textFont);
         g.drawString("New record", this.width / 2, this.height / 2 - 2 * this.textHeight, Graphics.TOP | Graphics.HCENTER);
         g.drawString("Submit it online?", this.width / 2, this.height / 2 + 2 * this.textHeight, Graphics.BOTTOM | Graphics.HCENTER);
         int recordSeconds = this.solveTime / 10;
         int recordTenths = this.solveTime % 10;
         g.setFont(this.largeFont);
         g.drawString((new StringBuffer()).append(recordSeconds).append(".").append(recordTenths).append(" sec").toString(), this.width / 2, this.height / 2 - this.largeFont.getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
         break;
      case 14:
         this.drawLevelList(g);
         break;
      case 15:
         this.drawDialog((this.width - this.dialogWidth) / 2, (this.height - this.dialogHeight) / 2, (this.width + this.dialogWidth) / 2, (this.height + this.dialogHeight) / 2, false, g);
         g.setColor(0);
         g.setFont(this.textFont);
         g.drawString("Download high", this.width / 2, this.height / 2 - 3 * this.textHeight / 2, Graphics.TOP | Graphics.HCENTER);
         g.drawString("scores from the", this.width / 2, this.height / 2 - this.textHeight / 2, Graphics.TOP | Graphics.HCENTER);
         g.drawString("internet?", this.width / 2, this.height / 2 + this.textHeight / 2, Graphics.TOP | Graphics.HCENTER);
         break;
      case 16:
         this.drawHighScores(g);
         break;
      case 17:
         this.drawDialog((this.width - this.dialogWidth) / 2, (this.height - this.dialogHeight) / 2, (this.width + this.dialogWidth) / 2, (this.height + this.dialogHeight) / 2, false, g);
         g.setColor(0);
         g.setFont(this.textFont);
         g.drawString("First you have", this.width / 2, this.height / 2 - this.textHeight, Graphics.TOP | Graphics.HCENTER);
         g.drawString("to set your name", this.width / 2, this.height / 2, Graphics.TOP | Graphics.HCENTER);
         break;
      case 18:
         this.drawDialog((this.width - this.dialogWidth) / 2, (this.height - this.dialogHeight) / 2, (this.width + this.dialogWidth) / 2, (this.height + this.dialogHeight) / 2, false, g);
         g.setColor(0);
         g.setFont(this.textFont);
         g.drawString("Transfer failed", this.width / 2, this.height / 2 - this.textHeight / 2, Graphics.TOP | Graphics.HCENTER);
         break;
      case 19:
         this.drawDialog((this.width - this.dialogWidth) / 2, (this.height - this.dialogHeight) / 2, (this.width + this.dialogWidth) / 2, (this.height + this.dialogHeight) / 2, false, g);
         g.setColor(0);
         g.setFont(this.textFont);
         g.drawString("Downloading...", this.width / 2, this.height / 2 - this.textHeight / 2, Graphics.TOP | Graphics.HCENTER);
         break;
      case 20:
         this.drawDialog((this.width - this.dialogWidth) / 2, (this.height - this.dialogHeight) / 2, (this.width + this.dialogWidth) / 2, (this.height + this.dialogHeight) / 2, false, g);
         g.setColor(0);
         g.setFont(this.textFont);
         g.drawString("Submitting...", this.width / 2, this.height / 2 - this.textHeight / 2, Graphics.TOP | Graphics.HCENTER);
         break;
      case 21:
         this.drawDialog((this.width - this.dialogWidth) / 2, (this.height - this.dialogHeight) / 2, (this.width + this.dialogWidth) / 2, (this.height + this.dialogHeight) / 2, false, g);
         g.setColor(0);
         g.setFont(this.textFont);
         g.drawString("\'" + this.userName + "\' is", this.width / 2, this.height / 2 - 3 * this.textHeight / 2, Graphics.TOP | Graphics.HCENTER);
         g.drawString("already taken.", this.width / 2, this.height / 2 - this.textHeight / 2, Graphics.TOP | Graphics.HCENTER);
         g.drawString("Choose another", this.width / 2, this.height / 2 + this.textHeight / 2, Graphics.TOP | Graphics.HCENTER);
         break;
      case 22:
         this.drawDialog((this.width - this.dialogWidth) / 2, (this.height - this.dialogHeight) / 2, (this.width + this.dialogWidth) / 2, (this.height + this.dialogHeight) / 2, false, g);
         g.setColor(0);
         g.setFont(this.textFont);
         g.drawString("Transfer failed", this.width / 2, this.height / 2 - 3 * this.textHeight / 2, Graphics.TOP | Graphics.HCENTER);
         g.drawString("No permission", this.width / 2, this.height / 2 - this.textHeight / 2, Graphics.TOP | Graphics.HCENTER);
         g.drawString("to use network", this.width / 2, this.height / 2 + this.textHeight / 2, Graphics.TOP | Graphics.HCENTER);
         break;
      case 23:
         this.drawDialog(0, this.height / 2 - 4 * this.lineHeight, this.width, this.height / 2 + 4 * this.lineHeight, false, g);
         if(this.firstTimeHelpText == null) {
            this.firstTimeHelpText = new FittedText("To rotate the whole cube, put your finger anywhere on the black background and start dragging.\n\nTo rotate a single face of the cube, put your finger on the face and drag it in the direction you want it to move to.\n\nThis screen will pop up the first two times you try playing.", 8 * this.lineHeight - 30, this.width - 30, 22);
         }

         this.firstTimeHelpText.drawText(g, 15, this.height / 2 - 4 * this.lineHeight + 15, 0);
         break;
      case 24:
         this.drawDialog((this.width - this.dialogWidth) / 2, (this.height - this.dialogHeight) / 2, (this.width + this.dialogWidth) / 2, (this.height + this.dialogHeight) / 2, false, g);
         g.setColor(0);
         g.setFont(this.textFont);
         g.drawString("Submit all your", this.width / 2, this.height / 2 - 3 * this.textHeight / 2, Graphics.TOP | Graphics.HCENTER);
         g.drawString("records to the", this.width / 2, this.height / 2 - this.textHeight / 2, Graphics.TOP | Graphics.HCENTER);
         g.drawString("internet?", this.width / 2, this.height / 2 + this.textHeight / 2, Graphics.TOP | Graphics.HCENTER);
         break;
      default:
         break;
      }

      // The title bar, the title and the soft keys exist only in portrait.
      if(this.isPortrait()) {
         // title bar
         drawButton(0, barOffset, this.width, this.flatButtonImage, g);
         g.setColor(0);
         g.setFont(this.titleFont);
         switch(state) {
         case 0:
         case 1:
            g.drawString("Rubik\'s Cube", this.width / 2, barOffset + 4, Graphics.TOP | Graphics.HCENTER);
            break;
         case 2:
            g.drawString("Settings", this.width / 2, barOffset + 4, Graphics.TOP | Graphics.HCENTER);
            break;
         case 3:
            g.drawString("Training", this.width / 2, barOffset + 4, Graphics.TOP | Graphics.HCENTER);
            break;
         case 4:
         case 6:
            // Play (4) and the speed test (6) show the shared title buffer, filled by setTitle,
            // showTime or showFps.
            g.drawChars(title, titleOffset, titleLength, this.width / 2, barOffset + 4, Graphics.TOP | Graphics.HCENTER);
            break;
         case 5:
            g.drawString("Scrambling", this.width / 2, barOffset + 4, Graphics.TOP | Graphics.HCENTER);
            break;
         case 7:
            g.drawString("Finished", this.width / 2, barOffset + 4, Graphics.TOP | Graphics.HCENTER);
            break;
         case 8:
            g.drawString("About", this.width / 2, barOffset + 4, Graphics.TOP | Graphics.HCENTER);
            break;
         case 9:
            g.drawString("Help", this.width / 2, barOffset + 4, Graphics.TOP | Graphics.HCENTER);
            break;
         case 10:
            g.drawString("Ready?", this.width / 2, barOffset + 4, Graphics.TOP | Graphics.HCENTER);
            break;
         case 11:
         case 12:
         case 13:
            g.drawString("Solved!", this.width / 2, barOffset + 4, Graphics.TOP | Graphics.HCENTER);
            break;
         case 14:
            g.drawString("Play", this.width / 2, barOffset + 4, Graphics.TOP | Graphics.HCENTER);
            break;
         case 15:
         case 16:
            g.drawString("High Scores", this.width / 2, barOffset + 4, Graphics.TOP | Graphics.HCENTER);
            break;
         case 17:
            g.drawString("Set your name", this.width / 2, barOffset + 4, Graphics.TOP | Graphics.HCENTER);
            break;
         case 18:
         case 22:
            g.drawString("Error", this.width / 2, barOffset + 4, Graphics.TOP | Graphics.HCENTER);
            break;
         case 19:
            g.drawString("Downloading", this.width / 2, barOffset + 4, Graphics.TOP | Graphics.HCENTER);
            break;
         case 20:
            g.drawString("Submitting", this.width / 2, barOffset + 4, Graphics.TOP | Graphics.HCENTER);
            break;
         case 21:
            g.drawString("Name taken", this.width / 2, barOffset + 4, Graphics.TOP | Graphics.HCENTER);
            break;
         case 23:
            g.drawString("First Time Help", this.width / 2, barOffset + 4, Graphics.TOP | Graphics.HCENTER);
            break;
         case 24:
            g.drawString("Submit?", this.width / 2, barOffset + 4, Graphics.TOP | Graphics.HCENTER);
            break;
         default:
            break;
         }

         // statusText is drawn at the left of the bar in every state.
         g.drawString(statusText, 5, barOffset, Graphics.TOP | Graphics.LEFT);

         // soft key buttons
         boolean leftPressed = false;
         boolean rightPressed = false;
         // The right button shows as pressed only in states that have a right label; 12, 17, 18,
         // 21, 22 and 23 have none.
         if(this.softKey == 2 && (state == 1 || state == 9 || state == 4 || state == 5 || state == 10 || state == 3 || state == 2 || state == 13 || state == 19 || state == 20 || state == 11 || state == 6 || state == 7 || state == 8 || state == 14 || state == 15 || state == 24 || state == 16)) {
            rightPressed = true;
         }

         // The left button shows as pressed in the states that have a left label, and on the level
         // list only while Submit is enabled.
         if(this.softKey == 1) {
            switch(state) {
            case 3:
            case 10:
            case 12:
            case 13:
            case 15:
            case 17:
            case 18:
            case 21:
            case 22:
            case 23:
            case 24:
               leftPressed = true;
               break;
            case 14:
               if(Settings.hasUnsubmitted()) {
                  leftPressed = true;
               }
               break;
            default:
               break;
            }
         }

         // Each soft key button is half the screen wide, and the labels are centred at one and
         // three quarters of the width.
         drawButton(0, this.height - this.textHeight - 10 - barOffset, this.width / 2, leftPressed?this.buttonClickedImage:this.buttonImage, g);
         drawButton(this.width / 2, this.height - this.textHeight - 10 - barOffset, this.width / 2, rightPressed?this.buttonClickedImage:this.buttonImage, g);
         g.setColor(0);
         g.setFont(this.textFont);
         String rightLabel = "";
         switch(state) {
         case 1:
            rightLabel = "Exit";
            break;
         case 2:
         case 3:
         case 4:
         case 5:
         case 6:
         case 7:
         case 8:
         case 9:
         case 10:
         case 11:
         case 14:
         case 16:
            rightLabel = "Back";
            break;
         case 13:
         case 15:
         case 24:
            rightLabel = "No";
            break;
         case 19:
         case 20:
            rightLabel = "Abort";
            break;
         default:
            break;
         }

         g.drawString(rightLabel, 3 * this.width / 4, this.height - this.textHeight - 5 - barOffset, Graphics.TOP | Graphics.HCENTER);
         String leftLabel = "";
         switch(state) {
         case 3:
            // Solve is greyed while the training cube is solved, and Submit on the level list
            // while nothing is unsubmitted; the release actions test the same conditions.
            if(this.solved) {
               g.setColor(6710886);
            }

            leftLabel = "Solve";
            break;
         case 10:
            leftLabel = "Play";
            break;
         case 12:
         case 17:
         case 18:
         case 21:
         case 22:
         case 23:
            leftLabel = "Ok";
            break;
         case 13:
         case 15:
         case 24:
            leftLabel = "Yes";
            break;
         case 14:
            if(!Settings.hasUnsubmitted()) {
               g.setColor(6710886);
            }

            leftLabel = "Submit";
            break;
         default:
            break;
         }

         g.drawString(leftLabel, this.width / 4, this.height - this.textHeight - 5 - barOffset, Graphics.TOP | Graphics.HCENTER);
      }
   }

   /**
    * Draws one tab: the top edge and the right and left sides from the 10 px dialog strip, then
    * the fill. A pressed tab that is not selected uses the clicked strip and fill colour. The
    * selected tab gets concave corner pieces where its sides meet the body, except at the outer
    * ends of the strip.
    */
   private void drawTab(int left, int right, int top, boolean first, boolean last, boolean selected, boolean tabPressed, Graphics g) {
      if(tabPressed && !selected) {
         g.drawRegion(this.dialogClickedImage, 0, 0, right - left - 9, 10, Sprite.TRANS_NONE, left, top, Graphics.TOP | Graphics.LEFT);
         g.drawRegion(this.dialogClickedImage, 0, 0, this.textHeight + (last?19:12), 10, Sprite.TRANS_ROT90, right - 10, top, Graphics.TOP | Graphics.LEFT);
         g.drawRegion(this.dialogClickedImage, 10, 0, this.textHeight + (first?10:3), 10, Sprite.TRANS_ROT270, left, top + 9, Graphics.TOP | Graphics.LEFT);
         g.setColor(16711680);
      } else {
         g.drawRegion(this.dialogImage, 0, 0, right - left - 9, 10, Sprite.TRANS_NONE, left, top, Graphics.TOP | Graphics.LEFT);
         g.drawRegion(this.dialogImage, 0, 0, this.textHeight + (last?19:12), 10, Sprite.TRANS_ROT90, right - 10, top, Graphics.TOP | Graphics.LEFT);
         g.drawRegion(this.dialogImage, 10, 0, this.textHeight + (first?10:3), 10, Sprite.TRANS_ROT270, left, top + 9, Graphics.TOP | Graphics.LEFT);
         g.setColor(4291234);
      }

      if(selected) {
         if(!first) {
            g.drawRegion(this.dialogConcaveImage, 0, 0, 20, 20, Sprite.TRANS_NONE, left - 11, top + this.textHeight - 1, Graphics.TOP | Graphics.LEFT);
         }

         if(!last) {
            g.drawRegion(this.dialogConcaveImage, 0, 0, 20, 20, Sprite.TRANS_ROT90, right - 9, top + this.textHeight - 1, Graphics.TOP | Graphics.LEFT);
         }
      }

      // The fill runs down past the body's top border, so the selected tab, drawn after the body,
      // covers that border and joins the body.
      g.fillRect(left + 8, top + 8, right - left - 16, this.textHeight + 20);
   }

   /**
    * Lays out four equal tabs with 1 px gaps between neighbours, then the body from textHeight +
    * 10 below the top. Unselected tabs are drawn before the body and the selected one after it, so
    * only the selected tab merges with the body; tabPressed is 1-based like pressed.
    */
   private void drawTabs(int left, int top, int right, int bottom, int tabCount, int selected, int tabPressed, Graphics g) {
      int tabWidth = (right - left) / 4;

      for(int tab = 0; tab < 4; ++tab) {
         if(tab != selected) {
            this.drawTab(left + tab * tabWidth + (tab > 0?1:0), left + (tab + 1) * tabWidth - (tab < 3?1:0), top, tab == 0, tab == 3, false, tab == tabPressed - 1, g);
         }
      }

      this.drawDialog(left, top + this.textHeight + 10, right, bottom, false, g);
      this.drawTab(left + selected * tabWidth + (selected > 0?1:0), left + (selected + 1) * tabWidth - (selected < 3?1:0), top, selected == 0, selected == 3, true, false, g);
      g.setColor(0);
      g.setFont(this.smallFont);

      for(int size = 2; size <= 5; ++size) {
         // The label for size s is centred at (2s - 3)/2 tab widths, the middle of tab s - 2.
         g.drawString((new StringBuffer()).append(size).append("x").append(size).append("x").append(size).toString(), left + (size * 2 - 3) * tabWidth / 2, top + 9, Graphics.TOP | Graphics.HCENTER);
      }
   }

   /**
    * Frames a box with four copies of the 10 px strip, turned 0, 180, 90 and 270 degrees for the
    * top, bottom, right and left, then fills the inside inset by 8 px; clicked selects the other
    * strip image and fill colour.
    */
   private void drawDialog(int left, int top, int right, int bottom, boolean clicked, Graphics g) {
      if(!clicked) {
         g.drawRegion(this.dialogImage, 0, 0, right - left - 9, 10, Sprite.TRANS_NONE, left, top, Graphics.TOP | Graphics.LEFT);
         g.drawRegion(this.dialogImage, 0, 0, right - left - 9, 10, Sprite.TRANS_ROT180, left + 9, bottom - 10, Graphics.TOP | Graphics.LEFT);
         g.drawRegion(this.dialogImage, 0, 0, bottom - top - 9, 10, Sprite.TRANS_ROT90, right - 10, top, Graphics.TOP | Graphics.LEFT);
         g.drawRegion(this.dialogImage, 0, 0, bottom - top - 9, 10, Sprite.TRANS_ROT270, left, top + 9, Graphics.TOP | Graphics.LEFT);
         g.setColor(4291234);
      } else {
         g.drawRegion(this.dialogClickedImage, 0, 0, right - left - 9, 10, Sprite.TRANS_NONE, left, top, Graphics.TOP | Graphics.LEFT);
         g.drawRegion(this.dialogClickedImage, 0, 0, right - left - 9, 10, Sprite.TRANS_ROT180, left + 9, bottom - 10, Graphics.TOP | Graphics.LEFT);
         g.drawRegion(this.dialogClickedImage, 0, 0, bottom - top - 9, 10, Sprite.TRANS_ROT90, right - 10, top, Graphics.TOP | Graphics.LEFT);
         g.drawRegion(this.dialogClickedImage, 0, 0, bottom - top - 9, 10, Sprite.TRANS_ROT270, left, top + 9, Graphics.TOP | Graphics.LEFT);
         g.setColor(16711680);
      }

      g.fillRect(left + 8, top + 8, right - left - 16, bottom - top - 16);
   }

   /**
    * Level list for currentCubeSize: tabs, up to six rows starting at firstLevel, best times and
    * the scrollbar.
    */
   private void drawLevelList(Graphics g) {
      int index = this.currentCubeSize - 2;
      // The tabbed dialog is textHeight + 4 taller than dialogHeight and centred, which is why the
      // row formulas here and in handlePointer add (textHeight + 4)/2.
      this.drawTabs((this.width - this.dialogWidth) / 2, (this.height - this.dialogHeight - (this.textHeight + 4)) / 2, (this.width + this.dialogWidth) / 2, (this.height + this.dialogHeight + (this.textHeight + 4)) / 2, 4, index, this.pressed, g);
      // The highlight for a 1-based selection s goes on row s - 1, the row that handlePointer
      // mapped to s.
      if(this.levelPressed && this.levelSelection[index] > 0 && this.levelSelection[index] <= 6) {
         drawButton(this.width / 2 - this.dialogWidth / 2 + this.margin - 20, 3 + (this.height - 10 + (this.textHeight + 4)) / 2 + (2 * this.levelSelection[index] - 8) * (this.textHeight + 10) / 2, this.dialogWidth - 2 * this.margin + 30 - this.scoreMargin, this.buttonClickedImage, g);
      }

      g.setFont(this.textFont);
      int maxLevel = Settings.getMaxLevel(this.currentCubeSize);

      // Rows stop after six, or once the printed number would pass 18.
      for(int row = 0; row < 6 && row + this.firstLevel[index] <= 18; ++row) {
         // Rows printed up to maxLevel + 1 are black, meaning they can be started, and later ones
         // grey; a printed value of 0 reads as Training.
         g.setColor(row + this.firstLevel[index] <= maxLevel + 1?0:5592405);
         g.drawString(row + this.firstLevel[index] > 0?(new StringBuffer()).append("Level ").append(row + this.firstLevel[index]).toString():"Training", this.width / 2 - this.dialogWidth / 2 + this.margin - 10, (this.height + this.textHeight + 4) / 2 + (row - 3) * (this.textHeight + 10) + 3, Graphics.TOP | Graphics.LEFT);
         int best;
         // A best time shows only for reached levels with a positive stored time, in black when
         // submitted and grey otherwise, as seconds and tenths.
         if(row + this.firstLevel[index] <= maxLevel && (best = Settings.getBestTime(this.currentCubeSize, row + this.firstLevel[index])) > 0) {
            g.setColor(Settings.isSubmitted(this.currentCubeSize, row + this.firstLevel[index])?0:5592405);
            g.drawString((new StringBuffer()).append(best / 10).append(".").append(best % 10).append(" s").toString(), this.width / 2 + this.dialogWidth / 2 - this.margin - this.scoreMargin, (this.height + this.textHeight + 4) / 2 + (row - 3) * (this.textHeight + 10) + 3, Graphics.TOP | Graphics.RIGHT);
         }
      }

      // scrollbar
      int barX = (this.width + this.dialogWidth) / 2 - (this.margin + this.scoreMargin) / 2;
      // The track sits in the right margin, starts at the top of the row area and spans the six
      // rows; the thumb is drawn 10 px below the track top plus scrollOffset.
      int barY = (this.height + this.textHeight + 4) / 2 - 3 * (this.textHeight + 10);
      int barHeight = 6 * (this.textHeight + 10);
      // This thumb height equals 6*(barHeight+10)/13, the formula handlePointer uses.
      int thumbHeight = 6 * (6 * this.textHeight + 70) / 13;
      int thumbOffset = this.scrollOffset[index];
      boolean thumbPressed = this.pressed == 7;
      // Scrollbar images load on the first paint, trying the res/ paths and then the bare names;
      // if both fail the fields stay null.
      if(this.scrollbarImage == null) {
         try {
            this.scrollbarImage = Image.createImage("res/scrollbar.png");
            this.scrollImage = Image.createImage("res/scroll_unclicked.png");
            this.scrollClickedImage = Image.createImage("res/scroll_clicked.png");
         } catch (Exception e) {
            try {
               this.scrollbarImage = Image.createImage("scrollbar.png");
               this.scrollImage = Image.createImage("scroll_unclicked.png");
               this.scrollClickedImage = Image.createImage("scroll_clicked.png");
            } catch (Exception e2) {
               ;
            }
         }
      }

      // Track body from the strip, then a mirrored 10 px end cap; the thumb is built the same way,
      // using the clicked image while it is dragged (pressed 7).
      g.drawRegion(this.scrollbarImage, 0, 0, 16, barHeight - 10, Sprite.TRANS_NONE, barX, barY, Graphics.TOP | Graphics.HCENTER);
      g.drawRegion(this.scrollbarImage, 0, 0, 16, 10, Sprite.TRANS_MIRROR_ROT180, barX, barY + barHeight - 10, Graphics.TOP | Graphics.HCENTER);
      g.drawRegion(thumbPressed?this.scrollClickedImage:this.scrollImage, 0, 0, 32, thumbHeight - 10, Sprite.TRANS_NONE, barX, barY + 10 + thumbOffset, Graphics.TOP | Graphics.HCENTER);
      g.drawRegion(thumbPressed?this.scrollClickedImage:this.scrollImage, 0, 0, 32, 10, Sprite.TRANS_MIRROR_ROT180, barX, barY + 10 + thumbOffset + thumbHeight - 10, Graphics.TOP | Graphics.HCENTER);
   }

   /**
    * Draws a 50 px tall button of any width up to 720 from one image: its left part as is, and the
    * same left part mirrored for the right half. Wider requests draw nothing.
    */
   private static void drawButton(int left, int top, int btnWidth, Image btnImage, Graphics graphics) {
      if(btnWidth <= 720) {
         int half = btnWidth / 2;
         // Odd widths give the extra pixel to the mirrored half, so 171 becomes 85 + 86.
         int rest = btnWidth % 2 == 1?half + 1:half;
         // left half as is, right half mirrored
         graphics.drawRegion(btnImage, 0, 0, half, 50, Sprite.TRANS_NONE, left, top, Graphics.TOP | Graphics.LEFT);
         graphics.drawRegion(btnImage, 0, 0, rest, 50, Sprite.TRANS_MIRROR, left + half, top, Graphics.TOP | Graphics.LEFT);
      }
   }

   /**
    * High score table for currentCubeSize and scoreLevel, read from ScoreTable: tabs, Prev/Next
    * buttons, up to nine rows of flag, name and time, then the player's rank or a note that nobody
    * is listed.
    */
   private void drawHighScores(Graphics g) {
      int buttonsY = this.lineHeight + 3 * this.textHeight / 2 + 30;
      this.drawTabs(0, this.lineHeight + this.textHeight / 2, this.width, this.height - this.lineHeight - this.textHeight / 2, 4, this.currentCubeSize - 2, this.pressed, g);
      g.setColor(0);
      g.setFont(this.textFont);
      drawButton(2 * this.width / 3 + 10, buttonsY, this.width / 3 - 20, this.pressed == 6?this.buttonClickedImage:this.buttonImage, g);
      drawButton(10, buttonsY, this.width / 3 - 20, this.pressed == 5?this.buttonClickedImage:this.buttonImage, g);
      g.drawString((new StringBuffer()).append("Level ").append(this.scoreLevel).toString(), this.width / 2, buttonsY + 5, Graphics.TOP | Graphics.HCENTER);
      g.drawString("Prev", this.width / 6, buttonsY + 5, Graphics.TOP | Graphics.HCENTER);
      g.drawString("Next", 5 * this.width / 6, buttonsY + 5, Graphics.TOP | Graphics.HCENTER);
      int halfLines = 6;
      // Rows are at least 30 px tall and their count fits the space below the buttons: with
      // lineHeight and textHeight 40 and height 640, buttonsY is 130 and rows = (640 - 130 - 50 -
      // 40 - 20 - 20) / 40 = 9. Past nine, each spare row instead moves the list down half a text
      // line through halfLines.
      int rowHeight = this.textHeight > 30?this.textHeight:30;
      int rows = (this.height - buttonsY - 50 - this.lineHeight - this.textHeight / 2 - 20) / rowHeight;
      if(rows > 9) {
         halfLines = 6 + (rows - 9);
         rows = 9;
      }

      int lastRow = 0;
      boolean anyEntry = false;
      boolean ownListed = false;

      for(int row = 0; row < rows; ++row) {
         int time = ScoreTable.getTime(this.currentCubeSize - 2, this.scoreLevel - 1, row);
         // A negative time ends the list; lastRow then points at the first empty row, where the
         // rank line goes.
         if(time < 0) {
            ++lastRow;
            break;
         }

         lastRow = row;
         anyEntry = true;
         String country = ScoreTable.getCountry(this.currentCubeSize - 2, this.scoreLevel - 1, row);
         String name = ScoreTable.getName(this.currentCubeSize - 2, this.scoreLevel - 1, row);
         String timeText = (new StringBuffer()).append(time / 10).append(".").append(time % 10).append(" s").toString();
         // The player's own entry, matched by registered name, is drawn in red, and the colour
         // returns to black after the row.
         if(name.equals(Settings.getRegisteredName())) {
            ownListed = true;
            g.setColor(16711680);
         }

         // keep the last row free for the player's own rank
         if(row == rows - 1 && !ownListed) {
            // On the last row with the player still unlisted, lastRow already points at that row,
            // so the rank line takes its place.
            break;
         }

         // The flag is loaded for each row on every paint, trying the country file under two paths
         // and then a fallback image under two paths; if all four fail, the slot keeps whatever it
         // held before.
         try {
            this.flags[row] = Image.createImage((new StringBuffer()).append("res/flagsgif/").append(country).append(".gif").toString());
         } catch (Exception e) {
            try {
               this.flags[row] = Image.createImage((new StringBuffer()).append("/flagsgif/").append(country).append(".gif").toString());
            } catch (Exception e2) {
               try {
                  this.flags[row] = Image.createImage("res/flagsgif/unk.gif");
               } catch (Exception e3) {
                  try {
                     this.flags[row] = Image.createImage("flagsgif/unk.gif");
                  } catch (Exception e4) {
                     ;
                  }
               }
            }
         }

         g.drawImage(this.flags[row], 7, this.lineHeight + halfLines * this.textHeight / 2 + 30 + row * rowHeight + rowHeight / 2, Graphics.VCENTER | Graphics.LEFT);
         // The name gets the width less the flag column and the 7 px margins; it is cut to fit
         // beside the right-aligned time and skipped when not even one char fits.
         int fit = fitLength(name, timeText, this.textFont, this.width - 14 - 50);
         if(fit > 0) {
            g.drawString(fit < name.length()?name.substring(0, fit):name, 57, this.lineHeight + halfLines * this.textHeight / 2 + 30 + row * rowHeight, Graphics.TOP | Graphics.LEFT);
         }

         g.drawString(timeText, this.width - 7, this.lineHeight + halfLines * this.textHeight / 2 + 30 + row * rowHeight, Graphics.TOP | Graphics.RIGHT);
         if(name.equals(Settings.getRegisteredName())) {
            g.setColor(0);
         }
      }

      // The rank line appears only when some entries exist and the player is not among the drawn
      // ones; the stored rank is 0-based, so 0 prints as 1.
      if(!ownListed && anyEntry) {
         int rank = ScoreTable.getOwnRank(this.currentCubeSize - 2, this.scoreLevel - 1);
         int ownTime = ScoreTable.getOwnTime(this.currentCubeSize - 2, this.scoreLevel - 1);
         String text;
         if(rank >= 0 && ownTime >= 0) {
            text = (new StringBuffer()).append("your rank: ").append(rank + 1).append(" (").append(ownTime / 10).append(".").append(ownTime % 10).append(" s)").toString();
         } else {
            text = "You are not listed.";
         }

         g.setColor(16711680);
         g.drawString(text, 10, this.lineHeight + halfLines * this.textHeight / 2 + 30 + lastRow * rowHeight, Graphics.TOP | Graphics.LEFT);
      }

      // With no entries the message sits near the middle of the list area.
      if(!anyEntry) {
         g.drawString("Nobody has solved", this.width / 2, this.lineHeight + 30 + (rows + 4) * this.textHeight / 2, Graphics.TOP | Graphics.HCENTER);
         g.drawString("this level yet", this.width / 2, this.lineHeight + 30 + (rows + 6) * this.textHeight / 2, Graphics.TOP | Graphics.HCENTER);
      }

      System.gc();
   }

   // number of characters of the name that fit next to the time
   private static int fitLength(String name, String time, Font font, int maxWidth) {
      // Measures name and time once; if together they reach maxWidth - 1, it shortens the name one
      // char at a time, re-measuring each prefix, until the pair fits or the name is empty. A
      // 10-char name that fits at 7 chars returns 7, and a name that fits whole returns its full
      // length.
      int nameWidth = font.stringWidth(name);
      int timeWidth = font.stringWidth(time);
      int length = name.length();
      if(nameWidth + timeWidth >= maxWidth - 1) {
         for(; nameWidth + timeWidth >= maxWidth - 1 && length > 0; length--, nameWidth = font.stringWidth(name.substring(0, length))) {
            ;
         }
      }

      return length;
   }

   /**
    * Takes the confirmed name: it stores it, puts the canvas back on screen and, if the box was
    * opened for a submission, submits once.
    */
   public final void textEntered(String name) {
      this.userName = name;
      Settings.setUserName(this.userName);
      Display.getDisplay(this.midlet).setCurrent(gameDisplay);
      RubikCanvas.refresh(true);
      if(this.submitAfterName) {
         scores.submit();
         this.submitAfterName = false;
      }
   }
}
