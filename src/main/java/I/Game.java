/*
 * Runs a MIDlet's main loop on its own thread. After a timed splash sequence it performs one
 * resource-loading step per tick, then drives a byte-coded state machine: a blinking prompt, an
 * animated menu, scrolling text pages, a confirmation page, and gameplay handed to GameScreens.
 * Key and command events arrive on the UI thread, are stored in fields under a shared lock that
 * also wakes the loop, and are consumed by handleInput at the start of each tick. Each tick runs
 * updateState and then repaints synchronously, and paint redraws only the regions whose dirtyFlags
 * bits are set. Screen changes go through resetState, which parks state at 0 so that the next tick
 * adopts pendingState.
 */
package I;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import ng.CrimeScene;

/**
 * Implements Runnable so run can serve as the loop's thread body, and CommandListener so the
 * canvas's soft commands reach commandAction.
 */
public class Game implements Runnable, CommandListener
{
  private final CrimeScene crimeScene;
  public final C.MainCanvas canvas;
  public Resources resources;
  public TextRenderer text;
  public Investigation investigation;
  public GameScreens screens;
  public Z.Sound sound;
  /**
   * Target tick length in milliseconds, taken from the Speed-factor application property.
   */
  private int speedFactor;
  private int sleepMillis;
  /**
   * Guards the splash and loading preamble in run, so a later call to run goes straight to the
   * loop.
   */
  public boolean splashShown;
  // bit 1: redraw background and header, bit 2: redraw content
  private int dirtyFlags;
  /**
   * Set to -1 or 1 by UP or DOWN in states 7 and 8. paint consumes it by shifting scrollOffset
   * half a page and then resetting it to 0.
   */
  public byte scrollRequest;
  public int scrollOffset;
  public String[] textLines;
  private int selected;
  public String[] labels;
  public Image[] labelImages;
  private Image titleImage;
  private int boxX;
  private int boxY;
  private int boxW;
  private int boxH;
  /**
   * Written by keyReleased and consumed only in state 10. It is cleared only there.
   */
  private int releasedKey;
  protected Command pendingCommand;
  public long frameTime;
  /**
   * Guards pendingKey and pendingCommand. The loop also waits on it, so a key or command event
   * cuts the frame sleep short.
   */
  private Object lock = new Object();
  protected Image background;
  private final int progressMax;
  public int loadStep;
  public byte state;
  /**
   * Target state that updateState adopts from state 0 on the tick after resetState.
   */
  private byte pendingState;
  /**
   * False until the current state's one-time setup has run. While it is false, paint shows the
   * loading screen instead of the state's own drawing.
   */
  private boolean stateReady;
  public Image[] icons;
  public Command exitCommand;
  public Command backCommand;
  public Command fileCommand;
  public Command noCommand;
  public Command mainCommand;
  public Command menuCommand;
  public Command selectCommand;
  public Command goCommand;
  public Command okCommand;
  public Command viewCommand;
  private int pendingKey;

  /**
   * Shows the canvas at once. With state 0 and stateReady false, paint draws nothing until run
   * starts.
   */
  public Game(CrimeScene midlet)
  {
    crimeScene = midlet;
    try {
      // A missing property makes parseInt throw, and any other parse failure does too, so both
      // cases fall back to 50 ms.
      speedFactor = Integer.parseInt(midlet.getAppProperty("Speed-factor"));
    } catch (Exception e) {
      speedFactor = 50;
    }
    canvas = new C.MainCanvas(this);
    canvas.setCommandListener(this);
    progressMax = 14;
    state = 0;

    CrimeScene.display.setCurrent(canvas);
  }

  /**
   * Needs resources.strings loaded and text built, so it runs at loading step 8. OK-type commands
   * get priority 1 and BACK or EXIT commands get priority 2.
   */
  private void initCommands()
  {
    canvas.createKeyIcons();

    screens = new GameScreens(this);

    selectCommand = new Command(resources.strings[4], Command.OK, 1);
    goCommand = new Command(resources.strings[8], Command.OK, 1);
    okCommand = new Command(resources.strings[9], Command.OK, 1);
    viewCommand = new Command(resources.strings[12], Command.OK, 1);

    backCommand = new Command(resources.strings[6], Command.BACK, 2);
    fileCommand = new Command(resources.strings[7], Command.BACK, 2);
    exitCommand = new Command(resources.strings[5], Command.EXIT, 2);
    noCommand = new Command(resources.strings[10], Command.BACK, 2);
    mainCommand = new Command(resources.strings[13], Command.BACK, 2);
    menuCommand = new Command(resources.strings[11], Command.BACK, 2);
  }

  /**
   * Runs the splash sequence once, then ticks until state is 11. Each tick handles input, updates,
   * repaints, and sleeps out the rest of the tick.
   */
  public final void run()
  {
    if (!splashShown) {
      resources = new Resources(this);
      dirtyFlags |= 1;
      splashShown = true;

      dirtyFlags |= 2;
      // stateReady must be true before the splash is painted, otherwise paint falls back to
      // paintLoading, which draws icons[16], and icons is only filled during loading.
      stateReady = true;
      state = 1;
      try {
        background = resources.image("dsp");
        canvas.repaint();
        canvas.serviceRepaints();
        // The splash shows for 2 s. If loading the image throws, the sleep is skipped and the logo
        // follows at once.
        Thread.sleep(2000L);
        dirtyFlags |= 1;
      }
      catch (Exception e)
      {
      }
      background = resources.logo();
      canvas.repaint();
      canvas.serviceRepaints();
      try {
        Thread.sleep(1000L);
      } catch (Exception e) {
      }
      dirtyFlags |= 1;
      // Loading starts here. The "sp" image becomes the backdrop behind the progress bar and is
      // reused by the menu.
      state = 2;
      try {
        background = resources.image("sp");
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    while (state != 11)
    {
      frameTime = System.currentTimeMillis();
      // The state machine only advances while the canvas is visible. The loop still sleeps and
      // keeps checking.
      if (canvas.isShown()) {
        try {
          updateState();
        } catch (Exception e) {
          e.printStackTrace();
        }
        canvas.repaint();
        canvas.serviceRepaints();
      }
      synchronized (lock) {
        try {
          // With speedFactor 50 and a tick that took 20 ms, it waits 30 ms. If the tick took 50 ms
          // or longer, it does not wait. keyPressed, keyReleased and commandAction wake it early.
          sleepMillis = (speedFactor - (int)(System.currentTimeMillis() - frameTime));
          if (sleepMillis > 0)
            lock.wait(sleepMillis); 
        } catch (Exception e) {
        } 
      } 
    } 
    crimeScene.quit();
  }

  // Performs one loading step per call; returns true once loading is finished.
  private boolean advanceStep() {
    boolean done = false;
    // loadStep is incremented before the switch, so the first call runs step 1, a no-op. Steps run
    // up to 14, and the 15th call reaches default and reports completion. loadStep also feeds the
    // progress bar against progressMax (14): at step 7 the bar is 7*100/14 = 50 px wide.
    switch (++loadStep) {
    case 2:
      resources.load(0);
      break;
    case 3:
      resources.load(1);
      break;
    case 4:
      resources.load(2);
      break;
    case 5:
      resources.load(3);
      break;
    case 6:
      text = new TextRenderer(resources);
      break;
    case 7:
      investigation = new Investigation(this);
      break;
    case 8:
      initCommands(); break;
    case 9:
      sound = new Z.Sound();
      break;
    case 1:
    case 13:
      break;
    case 10:
      resources.wrapTexts(text); break;
    case 11:
      icons = new Image[17];
      // resources.icons() must supply at least 16 images. Slot 16 is left for the message image
      // built in step 12.
      System.arraycopy(resources.icons(), 0, icons, 0, 16);
      break;
    case 12:
      String label = resources.strings[40];
      text.setFont((byte)2);
      int messageWidth = text.stringWidth(label) + 1;
      int messageHeight = text.lineHeight + 2;
      // This is the image that paintLoading centers on screen whenever a state's setup has not
      // finished yet.
      icons[16] = text.toImage(label, 10066312, messageWidth, messageHeight, 1);
      break;
    case 14:
      text.setFont((byte)1);
      label = resources.strings[41];
      int promptWidth = text.stringWidth(label) + 1;
      int promptHeight = text.lineHeight + 2;
      labelImages = new Image[2];
      labelImages[0] = text.toImage(label, 3355443, promptWidth, promptHeight, 1);
      text.setFont((byte)2);
      labelImages[1] = text.toImage(label, 13421772, promptWidth, promptHeight, 1);
      // Centers the prompt on the 132-pixel width and places it 16 px above the bottom of 176.
      // With promptHeight 14, boxY is 146.
      boxY = (176 - promptHeight - 16);
      boxX = ((132 - promptWidth) / 2);
      break;
    default:
      done = true;
      // Reached once, because updateState moves to state 3 as soon as this returns true.
      resources.finishLoading();
    }

    return done;
  }

  /**
   * Most states do one-time setup guarded by stateReady, then either idle or animate on later
   * ticks.
   */
  private final void updateState() {
    handleInput();
    switch (state) {
    case 0:
      // resetState sets state to 0, so a requested state only takes effect on the next tick, after
      // the old screen's data and commands have been cleared.
      state = pendingState;
      break;
    case 2:
      if (advanceStep()) {
        state = 3;
        dirtyFlags |= 1;
      }
      break;
    case 3:
      break;
    case 4:
      if (!stateReady) {
        sound.play();
        drawTitle(resources.strings[24]);
        // i is the number of menu rows and j the number of rows filled after the optional first
        // one. With investigation.saved and sound.available() both true, i = 5 and j = 4, so rows
        // 1..3 get strings[1..3] and row 4 the toggle label. With both false, i = j = 3 and rows
        // start at 0.
        int i = 3;
        int j = i;
        if (investigation.saved) {
          i++;
        }
        if (sound.available()) {
          i++;
          j++;
        }
        labels = new String[i];
        text.setFont((byte)1);
        if (investigation.saved) {
          labels[0] = resources.strings[0];
        }
        labels[(i - j)] = resources.strings[1];
        j--;
        labels[(i - j)] = resources.strings[2];
        j--;
        labels[(i - j)] = resources.strings[3];
        j--;
        if (sound.available()) {
          labels[(i - 1)] = resources.strings[76];
          // Two extra slots at the end hold the on and off images for the toggle row.
          // drawOptionList picks one of them from investigation.soundOn.
          labelImages = new Image[i + 2];
          labelImages[(labelImages.length - 2)] = text.toImage(resources.strings[77], 1122867, -1, 14, 0);

          labelImages[(labelImages.length - 1)] = text.toImage(resources.strings[78], 1122867, -1, 14, 0);
        }
        else
        {
          labelImages = new Image[i];
        }

        for (i = 0; i < labels.length; i++)
          labelImages[i] = text.toImage(labels[i], 1122867, 108, 14, 4);


        setSelected(0);

        // The box starts with zero size at its center point (66, 93), then grows on each later
        // tick.
        boxX = 66; boxY = 93;
        boxW = ((66 - boxX) * 2);
        boxH = ((93 - boxY) * 2);

        if (background == null) {
          background = resources.image("sp");
        }
        stateReady = true;
      } else {
        // Each tick moves the corner 2 px out, so width and height grow by 4. Width stops at 120
        // after 30 steps with boxX 6, and height stops at 128 after 32 steps with boxY 29.
        boolean growing = false;
        if (boxW < 120) {
          boxX = (boxX - 2); boxW = ((66 - boxX) * 2);
          growing = true;
        }
        if (boxH < 127) {
          boxY = (boxY - 2); boxH = ((93 - boxY) * 2);
          growing = true;
        }
        if (!growing) {
          // The menu accepts keys and gets its select and exit commands only once the grow
          // animation has finished.
          state = 5;
          updateCommands();
        }
        dirtyFlags |= 2;
      }
      break;
    case 5:
      break;
    case 6:
      break;
    case 7:
      if (!stateReady) {
        drawTitle(resources.strings[25]);
        textLines = resources.helpLines();

        updateCommands();

        stateReady = true; } break;
    case 9:
      // Without a saved game, the confirmation text is skipped and requestGame goes straight to
      // state 10.
      if (!stateReady) {
        if (investigation.saved) {
          drawTitle(resources.strings[24]);
          textLines = text.wrap(resources.strings[42], 109, (byte)2);

          updateCommands();

          stateReady = true;
        }
        else requestGame();  } break;
    case 10:
      if (!stateReady) {
        // State 10 hands every tick to GameScreens: start runs once, then update runs on each
        // later tick.
        screens.start();

        stateReady = true; } else
        screens.update();
      break;
    case 8:
      if (!stateReady) {
        drawTitle(resources.strings[26]);
        textLines = resources.aboutLines();

        updateCommands();

        stateReady = true;
      }
      break;
    case 1: }
  }

  /**
   * Renders a title once into titleImage. drawHeader reads its width in every state except 2 and
   * 3, so those states must call this during setup.
   */
  private void drawTitle(String title) {
    text.setFont((byte)1);
    int width = text.stringWidth(title);
    titleImage = text.toImage(title, 3359846, width, text.lineHeight, 0);
  }

  private final void handleInput() {
    int key;
    // Taken and cleared at once, so a key pressed while this one is handled waits for the next
    // tick.
    synchronized (lock) {
      key = pendingKey;
      pendingKey = 0;
    }
    if (key != 0) {
      int action = canvas.getGameAction(key);

      switch (state) {
      // Any key in state 3 leaves the prompt for the menu.
      case 3:
        requestMainMenu();
        break;
      case 5:
        int row = selected;
        // Selection wraps at both ends of the list.
        if (action == Canvas.UP) {
          if (row == 0)
            row = labels.length - 1;
          else {
            row--;
          }
          setSelected(row);
        } else if (action == Canvas.DOWN) {
          row++;
          row %= labels.length;
          setSelected(row);
        } else if (action == Canvas.FIRE) {
          // FIRE queues the same command that updateCommands added, and the dispatch below handles
          // it in this same call. So FIRE and the soft key act alike.
          pendingCommand = getStateCommand();
        }

        break;
      case 7:
      case 8:
        if (action == Canvas.UP) {
          scrollRequest = -1;
        } else if (action == Canvas.DOWN) {
          scrollRequest = 1;
        }

        break;
      case 9:
        if (action == Canvas.FIRE)
          pendingCommand = getStateCommand();
        break;
      case 10:
        screens.keyPressed(action);
        break;
      case 2:
      case 4:
      case 6:
      }
    }

    // A release recorded in any other state stays stored until state 10 is reached.
    if ((releasedKey != 0) && (state == 10)) {
      screens.keyReleased(canvas.getGameAction(releasedKey));

      releasedKey = 0;
    }

    Command command;
    // Taken and cleared at once, so a command delivered while this one is handled is not lost.
    synchronized (lock) {
      command = pendingCommand;
      pendingCommand = null;
    }
    // Commands are matched by object identity with the fields made in initCommands, and each
    // branch checks the current state.
    if (command != null) {
      if (command == exitCommand) {
        state = 11;
      }
      else if (command == selectCommand) {
        if (state == 5) {
          // The chosen action is found by comparing the row label with the resources strings, so
          // those labels must all differ.
          String label = labels[selected];
          if (label.equals(resources.strings[0]))
            requestGame();
          else if (label.equals(resources.strings[1]))
            requestNewGame();
          else if (label.equals(resources.strings[2]))
            requestHelp();
          else if (label.equals(resources.strings[3]))
            requestAbout();
          else if (label.equals(resources.strings[76])) {
            // Toggling only flags the list for redraw. drawOptionList picks the on or off image
            // for the last row from soundOn.
            investigation.soundOn = (!investigation.soundOn);
            if (!investigation.soundOn) {
              sound.stop();
            }
            else {
              sound.play();
            }dirtyFlags |= 2;
          }
        } else if (state == 10) {
          screens.select();
        }
      } else if (command == backCommand) {
        if ((state == 7) || (state == 8)) {
          requestMainMenu();
        } else if (state == 10) {
          screens.back();
        }
      } else if (command == noCommand) {
        if (state == 9)
          requestMainMenu();
      }
      else if (command == okCommand) {
        if (state == 9) {
          // A confirmed new game resets the investigation before gameplay starts.
          investigation.newGame(false);
          requestGame();
        } else if (state == 10) {
          screens.select();
        }
      } else if ((command == goCommand) || (command == viewCommand))
      {
        screens.select();
      } else if ((command == mainCommand) || (command == fileCommand) || (command == menuCommand)) {
        screens.back();
      }
    }
  }

  /**
   * Needs icons[16], which exists only from loading step 12 onward. paint avoids calling this in
   * state 0 and sets stateReady before the splash.
   */
  public final void paintLoading(Graphics graphics) {
    restoreBackground(0, 0, 132, 176, graphics);

    drawFrame(graphics);

    graphics.drawImage(icons[16], (132 - icons[16].getWidth()) / 2, (176 - icons[16].getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
  }

  /**
   * Clears a dirty bit with XOR only right after testing that it is set, so the toggle always
   * clears it.
   */
  public final void paint(Graphics graphics)
  {
    if (!stateReady) {
      if (state != 0) {
        paintLoading(graphics);
      }
      return;
    }

    switch (state) {
    case 2:
      drawHeader(graphics);
      drawProgressBar(16, 148, 100, loadStep, progressMax, graphics);
      break;
    case 1:
      restoreBackground(0, 0, 132, 176, graphics);
      break;
    case 3:
      drawHeader(graphics);
      // frameTime modulo 800 picks image 0 for the first 400 ms of each cycle and image 1 for the
      // rest, giving a blink.
      graphics.drawImage(labelImages[(frameTime % 800L < 400L ? 0 : 1)], boxX, boxY, Graphics.TOP | Graphics.LEFT);

      break;
    case 5:
    case 6:
    case 4:
      drawHeader(graphics);
      if ((dirtyFlags & 0x2) != 0) {
        drawOptionList(graphics);
        dirtyFlags ^= 2;
      }
      break;
    case 10:
      screens.paint(graphics);
      break;
    case 7:
    case 8:
    case 9:
      drawHeader(graphics);

      if (((dirtyFlags & 0x2) != 0) || (scrollRequest != 0)) {
        // A page is 12 lines and a scroll step is half a page. With lineHeight 10, the page is 120
        // px and each UP or DOWN moves 60 px before drawTextPage clamps the offset.
        int pageHeight = 12 * text.lineHeight;
        int step = pageHeight / 2;
        scrollOffset += scrollRequest * step;
        scrollRequest = 0;

        drawBox(graphics);
        text.setFont((byte)1);
        int total = textLines.length * text.lineHeight;
        scrollOffset = drawTextPage(textLines, 11, 33, 110, pageHeight, Graphics.HCENTER, graphics, scrollOffset, step, total);

        // The scroll range is total minus the page height. When the text fits, the range is zero
        // or less and drawScrollBar draws no thumb.
        drawScrollBar(scrollOffset, total - pageHeight, 123, 30, 127, graphics, 10066329);

        dirtyFlags ^= 2;
      }
    }
  }

  /**
   * restoreBackground leaves its clip set to the box, so the fill and outline that follow stay
   * inside it.
   */
  private final void drawBox(Graphics graphics)
  {
    restoreBackground(boxX, boxY, boxW, boxH, graphics);

    canvas.fillRect(-583842714, boxX, boxY, boxW, boxH, graphics);

    graphics.setColor(11184810);
    graphics.drawRect(boxX, boxY, boxW - 1, boxH - 1);
  }

  /**
   * Rows start at y 33 and are 16 px apart. The selected row draws its pre-rendered image, and the
   * other rows draw plain text.
   */
  private final void drawOptionList(Graphics graphics) {
    drawBox(graphics);
    text.setFont((byte)3);
    int rowStep = 16;
    // Centers text vertically in the 14 px row image. With lineHeight 10, the offset is 2.
    int textOffset = (14 - text.lineHeight) / 2;

    int y = 33;
    for (int row = 0; row < labels.length; row++) {
      if (selected == row) {
        graphics.drawImage(labelImages[row], 11, y, Graphics.TOP | Graphics.LEFT);

        if ((sound.available()) && (row == labels.length - 1))
          graphics.drawImage(labelImages[(labelImages.length - (investigation.soundOn ? 2 : 1))], 115, y, Graphics.TOP | Graphics.RIGHT);
      }
      else {
        text.draw(labels[row], 15, y + textOffset, true, graphics);
      }y += rowStep;
    }
  }

  public final void drawFrame(Graphics graphics)
  {
    graphics.setColor(0);
    graphics.drawRect(0, 0, 131, 175);
  }

  /**
   * Repaints the full backdrop only when bit 1 is set. States 2 and 3 skip the title bar because
   * they have no titleImage.
   */
  private final void drawHeader(Graphics graphics)
  {
    if ((dirtyFlags & 0x1) != 0) {
      restoreBackground(0, 0, 132, 176, graphics);

      if ((state != 2) && (state != 3)) {
        int top = 5;
        int barHeight = 19;
        int x = (132 - titleImage.getWidth()) / 2;
        // Centers the title in the 19 px bar that starts at y 5. With lineHeight 11, y is 4 + 5 =
        // 9.
        int y = (barHeight - text.lineHeight) / 2 + top;

        graphics.setColor(3359846);
        graphics.fillRect(0, top, 132, barHeight);

        graphics.setColor(0);
        graphics.drawLine(0, top, 132, top);

        // The bottom border goes at y 23, the last row of the bar.
        top += barHeight - 1;
        graphics.drawLine(0, top, 132, top);

        graphics.drawImage(titleImage, x, y, Graphics.TOP | Graphics.LEFT);
      }

      drawFrame(graphics);

      dirtyFlags ^= 1;
    }
  }

  /**
   * Leaves the clip set to the given rectangle for the caller. State 1 paints white and centers
   * the image vertically at y 88, while other states draw it at the origin or fill a flat color
   * when it is absent.
   */
  public final void restoreBackground(int x, int y, int width, int height, Graphics graphics)
  {
    graphics.setClip(x, y, width, height);

    switch (state)
    {
    case 1:
      graphics.setColor(16777215);
      graphics.fillRect(0, 0, 132, 176);

      if (background != null)
        graphics.drawImage(background, (132 - background.getWidth()) / 2, 88, Graphics.VCENTER | Graphics.LEFT);
      break;
    default:
      if (background != null) {
        graphics.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
      }
      else {
        graphics.setColor(10066312);
        graphics.fillRect(0, 0, 132, 176);
      }
    }
  }

  /**
   * Draws a 5 px outline, then a fill whose width scales value against max.
   */
  public final void drawProgressBar(int x, int y, int width, int value, int max, Graphics graphics)
  {
    graphics.setClip(x, y, width, 5);
    graphics.clipRect(x, y, width, 5);

    graphics.setColor(16777215);
    graphics.drawRect(x, y, width, 5);

    if (value > 0)
      graphics.fillRect(x, y, value * width / max, 5);
  }

  /**
   * Scrolls text up one pixel per call, starting from the bottom, and returns the new offset for
   * the next call. It shows only lines strictly inside the area. With height 100, lineHeight 10
   * and 5 lines, rest wraps to 0 once it reaches 130.
   */
  public final int drawScrollingText(String[] lines, int x, int y, int width, int height, int align, Graphics g, int rest)
  {
    if (rest - lines.length * text.lineHeight + text.lineHeight + text.lineHeight - height >= 0)
      rest = 0;
    else {
      rest++;
    }
    int lineX = x;
    int lineY = y + height - text.lineHeight - rest;
    int bottom = y + height - text.lineHeight;

    for (int i = 0; i < lines.length; i++) {
      if ((lineY > y) && (lineY < bottom)) {
        if (align == Graphics.RIGHT)
          lineX = x + width - text.stringWidth(lines[i]);
        else if (align == Graphics.HCENTER) {
          lineX = x + (width - text.stringWidth(lines[i])) / 2;
        }
        text.draw(lines[i], lineX, lineY, false, g);
      }
      lineY += text.lineHeight;
    }
    return rest;
  }

  /**
   * Returns the clamped offset, which paint stores back into scrollOffset. A negative offset, or
   * text that fits, gives 0. If at most one step of text is left below the offset, it moves back a
   * step: total 300, step 60 and offset 240 become 180.
   */
  public final int drawTextPage(String[] lines, int x, int y, int width, int height, int align, Graphics g, int offset, int step, int total)
  {
    int clipX = g.getClipX();
    int clipY = g.getClipY();
    int clipWidth = g.getClipWidth();
    int clipHeight = g.getClipHeight();

    if ((offset < 0) || (total <= height))
      offset = 0;
    else if (total - offset <= step) {
      offset -= step;
    }
    int lineX = x;
    int lineY = y - offset;

    // Widens the clip by 1 px on each side, and restores the caller's clip after drawing.
    g.setClip(x - 1, y, width + 2, height);
    for (int i = 0; i < lines.length; i++) {
      if (align == Graphics.RIGHT)
        lineX = x + width - text.stringWidth(lines[i]);
      else if (align == Graphics.HCENTER)
        lineX = x + (width - text.stringWidth(lines[i])) / 2;
      text.draw(lines[i], lineX, lineY, true, g);
      lineY += text.lineHeight;
    }
    g.setClip(clipX, clipY, clipWidth, clipHeight);
    return offset;
  }

  /**
   * The thumb travels length minus 12 px. For offset 60, range 180 and length 127:
   * 115*60*1000/180/1000 = 38, plus 33 gives thumbY 71. The result is kept above bottom (154)
   * minus the thumb height.
   */
  public final void drawScrollBar(int offset, int range, int x, int y, int length, Graphics g, int color)
  {
    int thumbHeight = 6;
    int capHeight = 3;
    int bottom = y + length - capHeight;

    g.setColor(color);
    g.fillRect(x, y, 3, length);

    // Draws the images from icons[0] and icons[1] at the top and bottom ends of the bar.
    g.drawImage(icons[0], x, y, Graphics.TOP | Graphics.LEFT);
    g.drawImage(icons[1], x, bottom + 1, Graphics.TOP | Graphics.LEFT);

    if (range > 0) {
      int thumbY = (length - (thumbHeight + capHeight + capHeight)) * offset * 1000 / range / 1000 + (y + capHeight);

      if (thumbY + thumbHeight >= bottom) {
        thumbY = bottom - thumbHeight;
      }
      g.setColor(2241348);
      g.fillRect(x, thumbY, 3, thumbHeight);
    }
  }

  private final void requestNewGame()
  {
    pendingState = 9;
    resetState();
  }

  /**
   * Stops the sound before gameplay, then schedules state 10 like the other request methods.
   */
  private final void requestGame() {
    sound.stop();
    pendingState = 10;
    resetState();
  }

  public final void requestMainMenu() {
    pendingState = 4;
    resetState();
  }

  private final void requestAbout()
  {
    pendingState = 8;
    resetState();
  }

  private final void requestHelp() {
    pendingState = 7;
    resetState();
  }

  private void setSelected(int index) {
    selected = index;
    dirtyFlags |= 2;
  }

  /**
   * Clears every per-screen field, sets both dirty bits so the first paint redraws everything, and
   * removes the commands. The next state's setup adds its own commands back through
   * updateCommands.
   */
  private void resetState() {
    state = 0;

    textLines = null;
    scrollOffset = 0;
    scrollRequest = 0;
    labels = null;
    labelImages = null;

    stateReady = false;

    titleImage = null;

    dirtyFlags = 0;
    dirtyFlags |= 3;

    removeAllCommands();
  }

  /**
   * Runs on the UI thread and keeps only the latest command, so if two arrive within one tick, the
   * earlier one is dropped.
   */
  public final void commandAction(Command command, Displayable displayable) {
    synchronized (lock) {
      pendingCommand = command;
      lock.notifyAll();
    }
  }

  /**
   * Like commandAction, it keeps only the latest key until handleInput takes it.
   */
  public final void keyPressed(int key)
  {
    synchronized (lock) {
      pendingKey = key;
      lock.notifyAll();
    }
  }

  public final void keyReleased(int key) {
    releasedKey = key;
    synchronized (lock) {
      lock.notifyAll();
    }
  }

  /**
   * Forces a full redraw for the next time the canvas is shown.
   */
  public final void hideNotify()
  {
    dirtyFlags |= 3;
  }

  /**
   * In state 10 GameScreens decides what to redraw. Other states redraw the header and content.
   */
  public final void showNotify() {
    if (state == 10) {
      screens.repaintAll();
    } else
      dirtyFlags |= 3;
  }

  public final void pause() {
    sound.pause();
  }

  /**
   * Called once during a state's setup. It adds the state's OK-type command from getStateCommand
   * plus its exit, back or no command.
   */
  private final void updateCommands() {
    Command command = getStateCommand();
    if (command != null) {
      canvas.addCommand(command);
    }
    switch (state) {
    case 5:
      canvas.addCommand(exitCommand);
      break;
    case 7:
    case 8:
      canvas.addCommand(backCommand);
      break;
    case 9:
      canvas.addCommand(noCommand);
      break;
    case 1:
    case 2:
    case 3:
    case 4:
    case 6:
    }
  }

  /**
   * Shared by updateCommands and the FIRE key, so both map to the same command for each state.
   */
  private final Command getStateCommand() {
    Command command = null;
    switch (state) {
    case 5:
      command = selectCommand;
      break;
    case 9:
      command = okCommand;
      break;
    }return command;
  }

  /**
   * Removes the five commands that updateCommands can add. The go, view, main, file and menu
   * commands are not removed here.
   */
  private final void removeAllCommands() {
    canvas.removeCommand(exitCommand);
    canvas.removeCommand(backCommand);
    canvas.removeCommand(noCommand);

    canvas.removeCommand(selectCommand);
    canvas.removeCommand(okCommand);
  }
}
