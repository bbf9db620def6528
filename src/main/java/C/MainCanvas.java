/*
 * A full-screen MIDP canvas that hands painting, key events and visibility changes to a Game, then
 * draws its own soft-key bar on top. createKeyIcons must run before a command is painted: it
 * renders ten labelled button images and sets the clip row and bar image. addCommand keeps one
 * left and one right command and picks a prebuilt icon by matching the label; removeCommand clears
 * them. Soft-key presses become commandAction calls on the registered listener, except while
 * game.state is 3, when every key goes to the game.
 */
package C;

import I.Game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MainCanvas extends Canvas {
   public final Game game;
   private CommandListener commandListener;
   private Command rightCommand;
   private Command leftCommand;
   /**
    * Ten prebuilt button images; addCommand's icon indices point into this array, so its order
    * must match the assignments in createKeyIcons.
    */
   private Image[] keyIcons;
   private Image barImage;
   /**
    * Index into keyIcons for each side, or -1 once its command is removed; paint skips a negative
    * index.
    */
   private int leftIconIndex;
   private int rightIconIndex;
   private int buttonHeight;
   private int clipY;
   /**
    * Key codes that keyPressed treats as the left and right soft keys; static, so shared by every
    * instance.
    */
   private static int leftSoftKey = -1;
   private static int rightSoftKey = -4;

   public MainCanvas(Game game) {
      this.game = game;
      this.setFullScreenMode(true);
   }

   public final void createKeyIcons() {
      // The font is set before measuring so stringWidth matches the text that toImage later
      // renders.
      this.game.text.setFont((byte)1);
      this.keyIcons = new Image[10];
      this.keyIcons[0] = this.createKeyIcon(this.game.resources.strings[4]);
      this.keyIcons[1] = this.createKeyIcon(this.game.resources.strings[5]);
      this.keyIcons[2] = this.createKeyIcon(this.game.resources.strings[6]);
      this.keyIcons[3] = this.createKeyIcon(this.game.resources.strings[9]);
      this.keyIcons[4] = this.createKeyIcon(this.game.resources.strings[10]);
      this.keyIcons[5] = this.createKeyIcon(this.game.resources.strings[7]);
      this.keyIcons[6] = this.createKeyIcon(this.game.resources.strings[8]);
      this.keyIcons[7] = this.createKeyIcon(this.game.resources.strings[13]);
      this.keyIcons[8] = this.createKeyIcon(this.game.resources.strings[12]);
      this.keyIcons[9] = this.createKeyIcon(this.game.resources.strings[11]);
      // buttonHeight is only assigned inside createKeyIcon, so this must follow those calls; with
      // 13 it gives 163, the top of the bottom strip.
      this.clipY = 176 - this.buttonHeight;
      this.barImage = this.game.resources.image("bm");
   }

   /**
    * Width is the text width plus 4 pixels, but never under 44: a 30-pixel label gives 44, a
    * 50-pixel label gives 54.
    */
   private final Image createKeyIcon(String label) {
      int textWidth = this.game.text.stringWidth(label);
      int iconWidth = textWidth + 4;
      this.buttonHeight = 13;
      if(iconWidth < 44) {
         iconWidth = 44;
      }

      Image textImage = this.game.text.toImage(label, 3359846, textWidth, this.buttonHeight, 0);
      Image icon = Image.createImage(iconWidth, this.buttonHeight);
      Graphics graphics = icon.getGraphics();
      graphics.setColor(3359846);
      graphics.fillRect(0, 0, iconWidth, this.buttonHeight);
      graphics.drawImage(textImage, (iconWidth - textWidth) / 2, 1, Graphics.TOP | Graphics.LEFT);
      textImage = null;
      // drawRect spans width+1 by height+1 pixels, so this light outline shows only on the top and
      // left edges, and the black one shifted by -1 shows only on the right and bottom.
      graphics.setColor(13421772);
      graphics.drawRect(0, 0, iconWidth, this.buttonHeight);
      graphics.setColor(0);
      graphics.drawRect(-1, -1, iconWidth, this.buttonHeight);
      return icon;
   }

   public final void addCommand(Command command) {
      int commandType = command.getCommandType();
      String label = command.getLabel();
      // Command.OK goes to the right soft key. A label that matches nothing leaves the previous
      // icon index in place.
      if(commandType == Command.OK) {
         this.rightCommand = command;
         if(label.equals(this.game.resources.strings[4])) {
            this.rightIconIndex = 0;
         } else if(label.equals(this.game.resources.strings[9])) {
            this.rightIconIndex = 3;
         } else if(label.equals(this.game.resources.strings[8])) {
            this.rightIconIndex = 6;
         } else if(label.equals(this.game.resources.strings[12])) {
            this.rightIconIndex = 8;
         }
      } else {
         this.leftCommand = command;
         if(label.equals(this.game.resources.strings[5])) {
            this.leftIconIndex = 1;
         } else if(label.equals(this.game.resources.strings[6])) {
            this.leftIconIndex = 2;
         } else if(label.equals(this.game.resources.strings[10])) {
            this.leftIconIndex = 4;
         } else if(label.equals(this.game.resources.strings[7])) {
            this.leftIconIndex = 5;
         } else if(label.equals(this.game.resources.strings[13])) {
            this.leftIconIndex = 7;
         } else if(label.equals(this.game.resources.strings[11])) {
            this.leftIconIndex = 9;
         }
      }

   }

   public final void removeCommand(Command command) {
      // Matching is by identity; the -1 index stops paint from drawing an icon for that side.
      if(this.rightCommand != null && this.rightCommand == command) {
         this.rightCommand = null;
         this.rightIconIndex = -1;
      } else if(this.leftCommand != null && this.leftCommand == command) {
         this.leftCommand = null;
         this.leftIconIndex = -1;
      }

   }

   public final void setCommandListener(CommandListener listener) {
      this.commandListener = listener;
   }

   protected final void keyPressed(int keyCode) {
      // In state 3 soft keys are not intercepted and reach the game like any other key.
      if(this.game.state == 3) {
         this.game.keyPressed(keyCode);
      } else if(keyCode == rightSoftKey) {
         this.commandAction(this.rightCommand);
      } else if(keyCode == leftSoftKey) {
         this.commandAction(this.leftCommand);
      } else {
         this.game.keyPressed(keyCode);
      }
   }

   protected final void keyReleased(int keyCode) {
      this.game.keyReleased(keyCode);
   }

   // Number keys 2, 8, 4, 6 and 5 also act as UP, DOWN, LEFT, RIGHT and FIRE.
   public final int getGameAction(int keyCode) {
      int action = super.getGameAction(keyCode);
      // Checks run in order UP, DOWN, LEFT, RIGHT, FIRE and the first match wins; KEY_NUM2 gives
      // UP whatever the platform reports, and an unmatched key returns the platform action
      // unchanged.
      return action != UP && keyCode != KEY_NUM2?(action != DOWN && keyCode != KEY_NUM8?(action != LEFT && keyCode != KEY_NUM4?(action != RIGHT && keyCode != KEY_NUM6?(action != FIRE && keyCode != KEY_NUM5?action:FIRE):RIGHT):LEFT):DOWN):UP;
   }

   private final void commandAction(Command command) {
      // A soft key with no command, or no listener set, is ignored.
      if(command != null && this.commandListener != null) {
         this.commandListener.commandAction(command, this);
      }

   }

   protected final void paint(Graphics graphics) {
      this.game.paint(graphics);
      // The game draws first; the clip then limits the bar and icons to a 132-wide strip starting
      // at clipY. Before createKeyIcons runs both values are 0, giving a 1-pixel strip at the top.
      graphics.setClip(0, this.clipY, 132, this.buttonHeight + 1);
      // The bar image is drawn only while at least one command is present.
      if(this.barImage != null && (this.rightCommand != null || this.leftCommand != null)) {
         graphics.drawImage(this.barImage, 0, 164, Graphics.TOP | Graphics.LEFT);
      }

      if(this.rightCommand != null && this.rightIconIndex >= 0) {
         // The icons sit flush in the bottom corners.
         graphics.drawImage(this.keyIcons[this.rightIconIndex], 132, 176, Graphics.BOTTOM | Graphics.RIGHT);
      }

      if(this.leftCommand != null && this.leftIconIndex >= 0) {
         graphics.drawImage(this.keyIcons[this.leftIconIndex], 0, 176, Graphics.BOTTOM | Graphics.LEFT);
      }

   }

   /**
    * Leaves the graphics colour set to color afterwards.
    */
   public final void fillRect(int color, int x, int y, int width, int height, Graphics graphics) {
      graphics.setColor(color);
      graphics.fillRect(x, y, width, height);
   }

   /**
    * Visibility changes are forwarded to the game unchanged.
    */
   protected final void hideNotify() {
      this.game.hideNotify();
   }

   protected final void showNotify() {
      this.game.showNotify();
   }
}
