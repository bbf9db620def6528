package I;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import ng.CrimeScene;

public class Game implements Runnable, CommandListener
{
  private final CrimeScene crimeScene;
  public final C.MainCanvas I_3;
  public Resources Z;
  public TextRenderer C;
  public Investigation B;
  public GameScreens arraycopy;
  public Z.Sound clipRect;
  private int speedFactor;
  private int sleepMillis;
  public boolean drawLine;
  // bit 1: redraw background and header, bit 2: redraw content
  private int dirtyFlags;
  public byte D;
  public int F_2;
  public String[] J;
  private int selected;
  public String[] S;
  public Image[] A;
  private Image titleImage;
  private int boxX;
  private int boxY;
  private int boxW;
  private int boxH;
  private int pendingGameAction;
  protected Command E;
  public long G;
  private Object lock = new Object();
  protected Image H;
  private final int progressMax;
  public int isShown;
  public byte K;
  private byte pendingState;
  private boolean stateReady;
  public Image[] L;
  public Command printStackTrace;
  public Command M;
  public Command N;
  public Command removeCommand;
  public Command O;
  public Command P;
  public Command Q;
  public Command R;
  public Command T;
  public Command U;
  private int pendingKey;

  public Game(CrimeScene midlet)
  {
    crimeScene = midlet;
    try {
      speedFactor = Integer.parseInt(((MIDlet) midlet).getAppProperty("Speed-factor"));
    } catch (Exception localException) {
      // Used when the Speed-factor property is absent or not a number.
      speedFactor = 50;
    }
    I_3 = new C.MainCanvas(this);
    I_3.setCommandListener(this);
    progressMax = 14;
    K = 0;

    CrimeScene.I.setCurrent(I_3);
  }

  private void initCommands()
  {
    I_3.I();

    arraycopy = new GameScreens(this);

    Q = new Command(Z.C[4], 4, 1);
    R = new Command(Z.C[8], 4, 1);
    T = new Command(Z.C[9], 4, 1);
    U = new Command(Z.C[12], 4, 1);

    M = new Command(Z.C[6], 2, 2);
    N = new Command(Z.C[7], 2, 2);
    printStackTrace = new Command(Z.C[5], 7, 2);
    removeCommand = new Command(Z.C[10], 2, 2);
    O = new Command(Z.C[13], 2, 2);
    P = new Command(Z.C[11], 2, 2);
  }

  public final void run()
  {
    if (!drawLine) {
      Z = new Resources(this);
      dirtyFlags |= 1;
      drawLine = true;

      dirtyFlags |= 2;
      // stateReady must be true before the splash is painted, otherwise Z(Graphics) falls back to
      // I(Graphics), which draws L[16], and L is only filled during loading.
      stateReady = true;
      K = 1;
      try {
        H = Z.I("dsp");
        I_3.repaint();
        I_3.serviceRepaints();
        // Splash images are shown for 2 s and then 1 s. An exception while loading "dsp" skips the
        // first pause.
        Thread.sleep(2000L);
        dirtyFlags |= 1;
      }
      catch (Exception localException1)
      {
      }
      H = Z.E();
      I_3.repaint();
      I_3.serviceRepaints();
      try {
        Thread.sleep(1000L);
      } catch (Exception localException2) {
      }
      dirtyFlags |= 1;
      K = 2;
      try {
        H = Z.I("sp");
      } catch (Exception localException3) {
        localException3.printStackTrace();
      }
    }
    // State 11 is set only by the exit command and ends the loop.
    while (K != 11)
    {
      G = System.currentTimeMillis();
      if (I_3.isShown()) {
        try {
          updateState();
        } catch (Exception localException4) {
          localException4.printStackTrace();
        }
        I_3.repaint();
        I_3.serviceRepaints();
      }
      synchronized (lock) {
        try {
          // Frame pacing: each tick lasts speedFactor ms, and the wait on lock is cut short by
          // commandAction or a key event, so input is handled without waiting out the frame. A
          // tick slower than speedFactor does not wait at all.
          sleepMillis = (speedFactor - (int)(System.currentTimeMillis() - G));
          if (sleepMillis > 0)
            lock.wait(sleepMillis); 
        } catch (Exception localException5) {
        } 
      } 
    } 
    crimeScene.I();
  }

  // Performs one loading step per call; returns true once loading is finished.
  private boolean advanceStep() {
    boolean bool = false;
    // isShown is incremented before the switch, so the first call runs step 1, a no-op. Steps run
    // up to 14, and the 15th call reaches default and reports completion. isShown also feeds the
    // progress bar against progressMax (14): at step 7 the bar is 7*100/14 = 50 px wide.
    switch (++isShown) {
    case 2:
      Z.C(0);
      break;
    case 3:
      Z.C(1);
      break;
    case 4:
      Z.C(2);
      break;
    case 5:
      Z.C(3);
      break;
    case 6:
      C = new TextRenderer(Z);
      break;
    case 7:
      B = new Investigation(this);
      break;
    case 8:
      initCommands(); break;
    case 9:
      clipRect = new Z.Sound();
      break;
    case 1:
    case 13:
      break;
    case 10:
      Z.I(C); break;
    case 11:
      L = new Image[17];
      // Z.G() must supply at least 16 images. Slot 16 is left for the message image built in step
      // 12.
      System.arraycopy(Z.G(), 0, L, 0, 16);
      break;
    case 12:
      String str = Z.C[40];
      C.I((byte)2);
      int i = C.I(str) + 1;
      int j = C.I + 2;
      L[16] = C.I(str, 10066312, i, j, 1);
      break;
    case 14:
      C.I((byte)1);
      str = Z.C[41];
      int k = C.I(str) + 1;
      int m = C.I + 2;
      A = new Image[2];
      A[0] = C.I(str, 3355443, k, m, 1);
      C.I((byte)2);
      A[1] = C.I(str, 13421772, k, m, 1);
      // The prompt sits 16 px above the bottom edge and is centered horizontally. For a 61 px wide
      // image, boxX = (132 - 61) / 2 = 35.
      boxY = (176 - m - 16);
      boxX = ((132 - k) / 2);
      break;
    default:
      bool = true;
      Z.F();
    }

    return bool;
  }

  private final void updateState() {
    handleInput();
    switch (K) {
    case 0:
      // resetState sets K to 0, so a requested state only takes effect on the next tick, after the
      // old screen's data and commands have been cleared.
      K = pendingState;
      break;
    case 2:
      if (advanceStep()) {
        K = 3;
        dirtyFlags |= 1;
      }
      break;
    case 3:
      break;
    case 4:
      if (!stateReady) {
        clipRect.Z();
        drawTitle(Z.C[24]);
        // i is the number of menu rows and j the number of rows filled after the optional first
        // one. With B.D and clipRect.I() both true, i = 5 and j = 4, so rows 1..3 get C[1..3] and
        // row 4 the toggle label. With both false, i = j = 3 and rows start at 0.
        int i = 3;
        int j = i;
        if (B.D) {
          i++;
        }
        if (clipRect.I()) {
          i++;
          j++;
        }
        S = new String[i];
        C.I((byte)1);
        if (B.D) {
          S[0] = Z.C[0];
        }
        S[(i - j)] = Z.C[1];
        j--;
        S[(i - j)] = Z.C[2];
        j--;
        S[(i - j)] = Z.C[3];
        j--;
        if (clipRect.I()) {
          S[(i - 1)] = Z.C[76];
          // Two extra slots at the end hold the on and off images for the toggle row.
          // drawOptionList picks one of them from B.B_3.
          A = new Image[i + 2];
          A[(A.length - 2)] = C.I(Z.C[77], 1122867, -1, 14, 0);

          A[(A.length - 1)] = C.I(Z.C[78], 1122867, -1, 14, 0);
        }
        else
        {
          A = new Image[i];
        }

        for (i = 0; i < S.length; i++)
          A[i] = C.I(S[i], 1122867, 108, 14, 4);


        setSelected(0);

        // The box starts with zero size at (66, 93) and grows by 4 px per tick in each direction
        // until it is at least 120 wide and 127 high. It ends at 120 x 128, reached after 32
        // ticks.
        boxX = 66; boxY = 93;
        boxW = ((66 - boxX) * 2);
        boxH = ((93 - boxY) * 2);

        if (H == null) {
          H = Z.I("sp");
        }
        stateReady = true;
      } else {
        boolean bool = false;
        if (boxW < 120) {
          boxX = (boxX - 2); boxW = ((66 - boxX) * 2);
          bool = true;
        }
        if (boxH < 127) {
          boxY = (boxY - 2); boxH = ((93 - boxY) * 2);
          bool = true;
        }
        if (!bool) {
          K = 5;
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
        drawTitle(Z.C[25]);
        J = Z.C();

        updateCommands();

        stateReady = true; } break;
    case 9:
      if (!stateReady) {
        if (B.D) {
          drawTitle(Z.C[24]);
          J = C.I(Z.C[42], 109, (byte)2);

          updateCommands();

          stateReady = true;
        }
        else requestState10();  } break;
    case 10:
      if (!stateReady) {
        arraycopy.I();

        stateReady = true; } else
        arraycopy.Z();
      break;
    case 8:
      if (!stateReady) {
        drawTitle(Z.C[26]);
        J = Z.B();

        updateCommands();

        stateReady = true;
      }
      break;
    case 1: }
  }

  private void drawTitle(String paramString) {
    C.I((byte)1);
    int i = C.I(paramString);
    titleImage = C.I(paramString, 3359846, i, C.I, 0);
  }

  private final void handleInput() {
    int key;
    // Taken and cleared at once, so a key pressed while this one is handled waits for the next tick.
    synchronized (lock) {
      key = pendingKey;
      pendingKey = 0;
    }
    if (key != 0) {
      int i = I_3.getGameAction(key);

      switch (K) {
      case 3:
        I();
        break;
      case 5:
        int j = selected;
        // Game actions 1, 6 and 8 are the Canvas UP, DOWN and FIRE codes. Selection wraps at both
        // ends of the list.
        if (i == 1) {
          if (j == 0)
            j = S.length - 1;
          else {
            j--;
          }
          setSelected(j);
        } else if (i == 6) {
          j++;
          j %= S.length;
          setSelected(j);
        } else if (i == 8) {
          E = getStateCommand();
        }

        break;
      case 7:
      case 8:
        if (i == 1) {
          D = -1;
        } else if (i == 6) {
          D = 1;
        }

        break;
      case 9:
        if (i == 8)
          E = getStateCommand();
        break;
      case 10:
        arraycopy.I(i);
        break;
      case 2:
      case 4:
      case 6:
      }
    }

    if ((pendingGameAction != 0) && (K == 10)) {
      arraycopy.Z(I_3.getGameAction(pendingGameAction));

      pendingGameAction = 0;
    }

    Command command;
    // Taken and cleared at once, so a command delivered while this one is handled is not lost.
    synchronized (lock) {
      command = E;
      E = null;
    }
    if (command != null) {
      if (command == printStackTrace) {
        K = 11;
      }
      else if (command == Q) {
        if (K == 5) {
          // The chosen action is found by comparing the row label with the Z.C strings, so those
          // labels must all differ.
          String str = S[selected];
          if (str.equals(Z.C[0]))
            requestState10();
          else if (str.equals(Z.C[1]))
            requestState9();
          else if (str.equals(Z.C[2]))
            requestState7();
          else if (str.equals(Z.C[3]))
            requestState8();
          else if (str.equals(Z.C[76])) {
            B.B_3 = (!B.B_3);
            if (!B.B_3) {
              clipRect.C();
            }
            else {
              clipRect.Z();
            }dirtyFlags |= 2;
          }
        } else if (K == 10) {
          arraycopy.C();
        }
      } else if (command == M) {
        if ((K == 7) || (K == 8)) {
          I();
        } else if (K == 10) {
          arraycopy.B();
        }
      } else if (command == removeCommand) {
        if (K == 9)
          I();
      }
      else if (command == T) {
        if (K == 9) {
          B.I(false);
          requestState10();
        } else if (K == 10) {
          arraycopy.C();
        }
      } else if ((command == R) || (command == U))
      {
        arraycopy.C();
      } else if ((command == O) || (command == N) || (command == P)) {
        arraycopy.B();
      }
    }
  }

  public final void I(Graphics paramGraphics) {
    I(0, 0, 132, 176, paramGraphics);

    C(paramGraphics);

    paramGraphics.drawImage(L[16], (132 - L[16].getWidth()) / 2, (176 - L[16].getHeight()) / 2, 20);
  }

  public final void Z(Graphics paramGraphics)
  {
    if (!stateReady) {
      if (K != 0) {
        I(paramGraphics);
      }
      return;
    }

    switch (K) {
    case 2:
      drawHeader(paramGraphics);
      fillRect(16, 148, 100, isShown, progressMax, paramGraphics);
      break;
    case 1:
      I(0, 0, 132, 176, paramGraphics);
      break;
    case 3:
      drawHeader(paramGraphics);
      // The prompt alternates between its two images every 400 ms.
      paramGraphics.drawImage(A[(G % 800L < 400L ? 0 : 1)], boxX, boxY, 20);

      break;
    case 5:
    case 6:
    case 4:
      drawHeader(paramGraphics);
      if ((dirtyFlags & 0x2) != 0) {
        drawOptionList(paramGraphics);
        // XOR clears the bit only because it was tested as set just above.
        dirtyFlags ^= 2;
      }
      break;
    case 10:
      arraycopy.I(paramGraphics);
      break;
    case 7:
    case 8:
    case 9:
      drawHeader(paramGraphics);

      if (((dirtyFlags & 0x2) != 0) || (D != 0)) {
        // Scrolling moves half a page per key press, where a page is 12 text lines.
        int i = 12 * C.I;
        int j = i / 2;
        F_2 += D * j;
        D = 0;

        drawBox(paramGraphics);
        C.I((byte)1);
        int k = J.length * C.I;
        F_2 = I(J, 11, 33, 110, i, 1, paramGraphics, F_2, j, k);

        I(F_2, k - i, 123, 30, 127, paramGraphics, 10066329);

        dirtyFlags ^= 2;
      }
    }
  }

  private final void drawBox(Graphics paramGraphics)
  {
    I(boxX, boxY, boxW, boxH, paramGraphics);

    I_3.I(-583842714, boxX, boxY, boxW, boxH, paramGraphics);

    paramGraphics.setColor(11184810);
    paramGraphics.drawRect(boxX, boxY, boxW - 1, boxH - 1);
  }

  private final void drawOptionList(Graphics paramGraphics) {
    drawBox(paramGraphics);
    C.I((byte)3);
    int i = 16;
    // Unselected labels are vertically centered in a 14 px row, with rows 16 px apart.
    int j = (14 - C.I) / 2;

    int k = 33;
    for (int m = 0; m < S.length; m++) {
      if (selected == m) {
        paramGraphics.drawImage(A[m], 11, k, 20);

        if ((clipRect.I()) && (m == S.length - 1))
          paramGraphics.drawImage(A[(A.length - (B.B_3 ? 2 : 1))], 115, k, 24);
      }
      else {
        C.I(S[m], 15, k + j, true, paramGraphics);
      }k += i;
    }
  }

  public final void C(Graphics paramGraphics)
  {
    paramGraphics.setColor(0);
    paramGraphics.drawRect(0, 0, 131, 175);
  }

  private final void drawHeader(Graphics paramGraphics)
  {
    if ((dirtyFlags & 0x1) != 0) {
      I(0, 0, 132, 176, paramGraphics);

      // Loading and the start prompt have no title, and titleImage is still null in those states,
      // so the title bar must be skipped there.
      if ((K != 2) && (K != 3)) {
        int i = 5;
        int j = 19;
        int k = (132 - titleImage.getWidth()) / 2;
        int m = (j - C.I) / 2 + i;

        paramGraphics.setColor(3359846);
        paramGraphics.fillRect(0, i, 132, j);

        paramGraphics.setColor(0);
        paramGraphics.drawLine(0, i, 132, i);

        i += j - 1;
        paramGraphics.drawLine(0, i, 132, i);

        paramGraphics.drawImage(titleImage, k, m, 20);
      }

      C(paramGraphics);

      dirtyFlags ^= 1;
    }
  }

  public final void I(int x, int y, int width, int height, Graphics paramGraphics)
  {
    paramGraphics.setClip(x, y, width, height);

    switch (K)
    {
    case 1:
      paramGraphics.setColor(16777215);
      paramGraphics.fillRect(0, 0, 132, 176);

      if (H != null)
        paramGraphics.drawImage(H, (132 - H.getWidth()) / 2, 88, 6);
      break;
    default:
      if (H != null) {
        paramGraphics.drawImage(H, 0, 0, 20);
      }
      else {
        paramGraphics.setColor(10066312);
        paramGraphics.fillRect(0, 0, 132, 176);
      }
    }
  }

  public final void fillRect(int x, int y, int width, int value, int max, Graphics paramGraphics)
  {
    paramGraphics.setClip(x, y, width, 5);
    paramGraphics.clipRect(x, y, width, 5);

    paramGraphics.setColor(16777215);
    paramGraphics.drawRect(x, y, width, 5);

    if (value > 0)
      paramGraphics.fillRect(x, y, value * width / max, 5);
  }

  public final int I(String[] lines, int x, int y, int width, int height, int align, Graphics g, int rest)
  {
    // Auto-scroll counter. It advances by 1 per call and wraps to 0 once the text has scrolled
    // past the area, and only lines strictly inside the area are drawn.
    if (rest - lines.length * C.I + C.I + C.I - height >= 0)
      rest = 0;
    else {
      rest++;
    }
    int j = x;
    int k = y + height - C.I - rest;
    int m = y + height - C.I;

    for (int i = 0; i < lines.length; i++) {
      if ((k > y) && (k < m)) {
        if (align == 8)
          j = x + width - C.I(lines[i]);
        else if (align == 1) {
          j = x + (width - C.I(lines[i])) / 2;
        }
        C.I(lines[i], j, k, false, g);
      }
      k += C.I;
    }
    return rest;
  }

  public final int I(String[] lines, int x, int y, int width, int height, int align, Graphics g, int offset, int step, int total)
  {
    int m = g.getClipX();
    int n = g.getClipY();
    int i1 = g.getClipWidth();
    int i2 = g.getClipHeight();

    // The offset becomes 0 when scrolled above the top or when all lines fit. When less than one
    // step remains below the offset, it backs off one step so the last page stays full.
    if ((offset < 0) || (total <= height))
      offset = 0;
    else if (total - offset <= step) {
      offset -= step;
    }
    int j = x;
    int k = y - offset;

    g.setClip(x - 1, y, width + 2, height);
    for (int i = 0; i < lines.length; i++) {
      if (align == 8)
        j = x + width - C.I(lines[i]);
      else if (align == 1)
        j = x + (width - C.I(lines[i])) / 2;
      C.I(lines[i], j, k, true, g);
      k += C.I;
    }
    // Restores the caller's clip, which was narrowed to the text area for drawing.
    g.setClip(m, n, i1, i2);
    return offset;
  }

  public final void I(int offset, int height, int x, int y, int width, Graphics g, int color)
  {
    int i = 6;
    int j = 3;
    int m = y + width - j;

    g.setColor(color);
    g.fillRect(x, y, 3, width);

    g.drawImage(L[0], x, y, 20);
    g.drawImage(L[1], x, m + 1, 20);

    if (height > 0) {
      // Thumb position is the offset scaled to the track between the two 3 px end caps. The clamp
      // keeps the 6 px thumb from running past the bottom cap.
      int k = (width - (i + j + j)) * offset * 1000 / height / 1000 + (y + j);

      if (k + i >= m) {
        k = m - i;
      }
      g.setColor(2241348);
      g.fillRect(x, k, 3, i);
    }
  }

  private final void requestState9()
  {
    pendingState = 9;
    resetState();
  }

  private final void requestState10() {
    clipRect.C();
    pendingState = 10;
    resetState();
  }

  public final void I() {
    pendingState = 4;
    resetState();
  }

  private final void requestState8()
  {
    pendingState = 8;
    resetState();
  }

  private final void requestState7() {
    pendingState = 7;
    resetState();
  }

  private void setSelected(int paramInt) {
    selected = paramInt;
    dirtyFlags |= 2;
  }

  private void resetState() {
    K = 0;

    J = null;
    F_2 = 0;
    D = 0;
    S = null;
    A = null;

    stateReady = false;

    titleImage = null;

    dirtyFlags = 0;
    dirtyFlags |= 3;

    // Removing a command that is not on the screen is ignored by LCDUI, so all state commands can
    // be removed whatever the state was.
    removeAllCommands();
  }

  public final void commandAction(Command paramCommand, Displayable paramDisplayable) {
    synchronized (lock) {
      E = paramCommand;
      lock.notifyAll();
    }
  }

  public final void I(int key)
  {
    synchronized (lock) {
      pendingKey = key;
      lock.notifyAll();
    }
  }

  public final void Z(int paramInt) {
    pendingGameAction = paramInt;
    synchronized (lock) {
      lock.notifyAll();
    }
  }

  public final void Z()
  {
    dirtyFlags |= 3;
  }

  public final void C() {
    if (K == 10) {
      arraycopy.D();
    } else
      dirtyFlags |= 3;
  }

  public final void B() {
    clipRect.B();
  }

  private final void updateCommands() {
    Command localCommand = getStateCommand();
    if (localCommand != null) {
      I_3.addCommand(localCommand);
    }
    switch (K) {
    case 5:
      I_3.addCommand(printStackTrace);
      break;
    case 7:
    case 8:
      I_3.addCommand(M);
      break;
    case 9:
      I_3.addCommand(removeCommand);
      break;
    case 1:
    case 2:
    case 3:
    case 4:
    case 6:
    }
  }

  private final Command getStateCommand() {
    Object localObject = null;
    switch (K) {
    case 5:
      localObject = Q;
      break;
    case 9:
      localObject = T;
      break;
    }return (Command)localObject;
  }

  private final void removeAllCommands() {
    I_3.removeCommand(printStackTrace);
    I_3.removeCommand(M);
    I_3.removeCommand(removeCommand);

    I_3.removeCommand(Q);
    I_3.removeCommand(T);
  }
}
