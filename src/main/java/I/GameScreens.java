/*
 * Runs the investigation screens as a state machine keyed on mode. A transition sets nextState and
 * calls clear(), which drops every built resource, removes the commands and sets mode to 0. The
 * next update() call switches mode to nextState, and the call after that builds the screen once,
 * guarded by started. paint() then redraws only the regions whose flag bits are set, while
 * keyPressed, select and back move the cursor or choose the next mode. savedCursor, savedPage,
 * savedCount, savedText and pendingState carry a screen's position across a detour, such as the
 * message screen 22, so it can be rebuilt where it was left.
 */
package I;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The game's screens, a state machine: builds each screen by mode, handles its keys and draws it.
public class GameScreens
{
  /**
   * Shared game state: owner carries the text renderer, resources, icons, labels, text lines,
   * scroll state, commands and the investigation that every screen reads and writes.
   */
  private final Game owner;

  /**
   * Mode that update() switches to on the first call after clear() has set mode to 0.
   */
  private byte nextState;
  /**
   * Current screen number; 0 is the in-between state that lasts until the next update() call.
   */
  private byte mode;
  /**
   * False until the current mode's screen has been built; clear() resets it, and paint() shows the
   * loading view meanwhile.
   */
  private boolean started;
  /**
   * Mode 2 only: which page of the place screen is shown; page 1 uses the left icon column, pages
   * 2 and 3 the right one, and page 3 also the bottom line list; 0 after clear().
   */
  private byte page;
  // In mode 2, packed by page: a byte a page.
  private int cursor;
  /**
   * Row count of the list; mode 2 packs its page sizes a byte each (see update), and mode 17 keeps
   * the target percentage here.
   */
  private int count;
  /**
   * Row pictures: two per row in modes 7, 14 and 19 (plain at 2i, highlighted at 2i + 1), one per
   * row in modes 3 and 10, and a single sprite sheet in mode 2.
   */
  private Image[] thumbs;
  /**
   * Title pre-rendered by setLabel and drawn by paintTitle at textX and textBaseY.
   */
  private Image textImage;
  private int textX;
  /**
   * Pixel width of the title, compared with boxWidth to decide whether it scrolls.
   */
  private int textWidth;
  // A title wider than its box scrolls back and forth.
  private boolean textScrolls;
  /**
   * Direction of the title scroll: -1 moves left, 1 moves right.
   */
  private byte scrollDir;
  /**
   * Title box set by setLabel; paintTitle restores this rectangle before each redraw.
   */
  private int boxX;
  private int boxY;
  private int boxWidth;
  private int boxHeight;
  private int textBaseY;
  /**
   * Dirty bits read by the paint methods: 1 repaints everything for one pass, 2 the content panel,
   * 4 the title, 8 and 16 the left and right icon columns, 32 the body text, 64 the figure, 128
   * the bottom bar and 256 its scroll bar.
   */
  private int flags;
  /**
   * Current x of the marquee for the highlighted row or the page 3 line; it moves left by 1 on
   * each paint that scrolls.
   */
  private int scrollX;
  /**
   * frameTime of the last redraw of the body or message text, used for the 100 ms limit.
   */
  private long lastPaintTime;
  /**
   * frameTime of the last title redraw, used for the same 100 ms limit.
   */
  private long lastScrollTime;
  /**
   * Place shown or selected: in modes 1 and 2 the place being visited, in mode 4 the one under the
   * map cursor.
   */
  private Place current;
  /**
   * Mode 8 evidence entries: the low byte indexes the names table, and a second byte of 1 picks
   * icon 13 instead of 14.
   */
  private short[] choices;
  /**
   * Numbered page 3 line, the row number plus ". " followed by the question or topic text, drawn
   * by paintLabel.
   */
  private String line;
  /**
   * Centred text for the bottom bar, set only on pages 1 and 2 of mode 2; selectIndex clears it
   * first.
   */
  private String hint;
  /**
   * Nonzero message code from nextMessage, which mode 22 turns into text through message(result).
   */
  private int result;
  /**
   * Mode to return to when message screen 22 is confirmed; mode 23 also reads it to tell an exit
   * from the verdict screen 21 apart from other exits.
   */
  private byte pendingState;
  /**
   * Row to restore when a screen is rebuilt, or -1 for none; detail screens 9, 11, 16, 20 and 21
   * also read it as the index of the item to show.
   */
  private int savedCursor;
  /**
   * Page, packed sizes and text of mode 2 kept while a message is shown; savedCount also serves
   * mode 4. A zero value means nothing is saved, so each one is reset to 0 once used.
   */
  private byte savedPage;
  private int savedCount;
  private String[] savedText;

  public GameScreens(Game owner)
  {
    this.owner = owner;
  }

  public final void start()
  {
    // clear() first, so mode drops to 0 and the next update() takes nextState.
    clear();
    // When investigation.saved is false the screen starts on mode 1 with placeIndex reset;
    // otherwise it starts on mode 4.
    if (!this.owner.investigation.saved)
    {
      this.nextState = 1;
      this.owner.investigation.placeIndex = 0;
    }
    else
    {
      this.nextState = 4;
    }
    // No list position, pending return or saved text carries over into a new session.
    this.savedCursor = -1;
    this.pendingState = 0;
    this.savedText = null;
  }

  /**
   * Advances the state machine by one step. Mode 0 adopts nextState. Otherwise, the first call
   * after a transition builds the current screen (background, title, rows, commands) and sets
   * started. In modes 2, 4, 10 and 14, later calls poll nextMessage() and, on a nonzero code, save
   * the position and detour through mode 22; in mode 17, later calls animate the progress bar.
   */
  protected final void update()
  {
    switch (this.mode)
    {
    case 0:
      this.mode = this.nextState;
      break;
    case 1:
      if (!this.started)
      {
        // Takes the place the investigation currently points at; mode 4 sets placeIndex as the map
        // cursor moves.
        this.current = this.owner.investigation.currentPlace();
        // The intro is shown only when current.firstVisit is 1; otherwise confirm runs at once and
        // moves on to mode 2.
        if (this.current.firstVisit == 1)
        {
          // The intro is wrapped to 76 pixels, the width paintBody passes to drawScrollingText.
          this.owner.textLines = this.owner.text.wrap(this.owner.resources.placeText(this.owner.investigation.placeIndex), 76, (byte)2);
          setLabel(this.current.name);
          drawBackground(1);
          // Bit 32 makes paintBody draw the intro.
          this.flags |= 32;
          updateCommands();
          this.started = true;
        }
        else
        {
          // select() sets nextState to 2 and clears, so a known place goes straight to its list.
          select();
        }
      }
      break;
    case 2:
      if (!this.started)
      {
        // enterPlace() returns the place now being visited, which drawBackground(2) needs for its
        // portrait.
        this.current = this.owner.investigation.enterPlace();
        drawBackground(2);
        // A nonzero savedCount means the screen is coming back from a message, so the packed sizes
        // are reused rather than rebuilt.
        if (this.savedCount != 0)
        {
          this.count = this.savedCount;
          this.savedCount = 0;
        }
        else
        {
          // Page sizes are packed into count one byte per page. The low byte holds page 1, which
          // is the item count plus two fixed entries. The next byte holds page 2: 3 (768 = 3 << 8)
          // or 2 (512 = 2 << 8). For example, 4 items with topicCount() > 0 give 6 + 768 = 774.
          this.count = (this.current.personCount() + 2);
          if (this.current.personCount() > 0)
            if (this.owner.investigation.topicCount() > 0)
              this.count += 768;
            else
              this.count += 512;
        }
        if (this.current.personCount() > 0)
        {
          if (this.savedPage != 0)
          {
            this.page = this.savedPage;
            this.savedPage = 0;
          }
          else
          {
            this.page = 1;
          }
          // When restoring, selectIndex replays the saved page's selection so the hint, the page 3
          // size and the line are rebuilt; a page other than 1 is titled with the selected
          // person's name.
          if (this.savedCursor != -1)
          {
            this.cursor = this.savedCursor;
            selectIndex(unpackByte(this.page));
            if (this.page != 1)
              setLabel(this.current.person(unpackByte(1)).name);
            if (this.savedText != null)
            {
              this.owner.textLines = this.savedText;
              this.savedText = null;
            }
          }
          else
          {
            selectIndex(0);
          }
          // All people share one sprite sheet, and paintFigure cuts each body and head out of it.
          this.thumbs = new Image[1];
          this.thumbs[0] = this.owner.resources.personSheet();
        }
        else
        {
          // With nobody present, the place shows the fixed text strings[43], and count holds only
          // the two fixed entries of page 1.
          setLabel(this.current.name);
          this.flags |= 32;
          this.owner.textLines = this.owner.text.wrap(this.owner.resources.strings[43], 76, (byte)2);
          this.page = 1;
          selectIndex(0);
        }
        // savedCursor is used up once both the cursor and the page have been restored.
        if (this.savedCursor != -1)
          this.savedCursor = -1;
        updateCommands();
        this.started = true;
      }
      else if ((this.result = this.owner.investigation.nextMessage()) != 0)
      {
        // A pending message: the whole mode 2 position, including the answer text, is kept so the
        // screen can be rebuilt after mode 22 hands control back through pendingState.
        this.savedCursor = this.cursor;
        this.savedPage = this.page;
        this.savedCount = this.count;
        this.savedText = this.owner.textLines;
        clear();
        this.pendingState = 2;
        this.nextState = 22;
      }
      else if (this.owner.investigation.canAccuse)
      {
        // Once canAccuse is set, the place screen is left for mode 18.
        clear();
        this.nextState = 18;
      }
      break;
    case 3:
      if (!this.started)
      {
        drawBackground(3);
        setLabel(this.owner.resources.strings[27]);
        // The fifth entry exists only when placeIndex is 1, and it is the only way into mode 10.
        if (this.owner.investigation.placeIndex == 1)
          this.count = 5;
        else
          this.count = 4;
        // labels and labelImages are sized by count; prepareItems renders each entry into an image
        // and then truncates the label to fit the 95-pixel rows.
        this.owner.labels = new String[this.count];
        this.owner.labelImages = new Image[this.count];
        this.owner.labels[0] = this.owner.resources.strings[14];
        this.owner.labels[1] = this.owner.resources.strings[17];
        this.owner.labels[2] = this.owner.resources.strings[15];
        this.owner.labels[3] = this.owner.resources.strings[16];
        if (this.owner.investigation.placeIndex == 1)
          this.owner.labels[4] = this.owner.resources.strings[18];
        this.thumbs = this.owner.resources.menuIcons();
        prepareItems(95, 15);
        // When returning from a sub-screen, back() has left the row that opened it here, for
        // example 3 after mode 7.
        if (this.savedCursor != -1)
        {
          this.cursor = this.savedCursor;
          this.savedCursor = -1;
        }
        selectIndex(this.cursor);
        updateCommands();
        this.started = true;
      }
      break;
    case 4:
      if (!this.started)
      {
        drawBackground(4);
        if (this.savedCount != 0)
        {
          this.count = this.savedCount;
          this.savedCount = 0;
        }
        else
        {
          // Here count is the number of map places, not rows; selectIndex only needs it to be
          // nonzero.
          this.count = this.owner.investigation.mapPlaceCount();
        }
        int position = 0;
        if (this.savedCursor != -1)
        {
          position = this.savedCursor;
          this.savedCursor = -1;
        }
        else
        {
          // Without a saved position, the cursor starts on the grid cell of the current place,
          // packed as selectIndex expects.
          position = this.owner.investigation.currentCell();
        }
        selectIndex(position);
        updateCommands();
        this.started = true;
      }
      else if ((this.result = this.owner.investigation.nextMessage()) != 0)
      {
        // Only cursor and count are kept; the map itself is rebuilt from the investigation on
        // return.
        this.savedCursor = this.cursor;
        this.savedCount = this.count;
        clear();
        this.pendingState = 4;
        this.nextState = 22;
      }
      break;
    case 6:
      if (!this.started)
      {
        drawBackground(3);
        setLabel(this.owner.resources.strings[28]);
        // notebook() may return null, which leaves textLines null so paintText shows strings[56].
        String[] lines = this.owner.investigation.notebook();
        if (lines != null)
          this.owner.textLines = wrapText(lines, 106);
        // Bit 2 makes the content panel paint.
        this.flags |= 2;
        updateCommands();
        this.started = true;
      }
      break;
    case 7:
    case 19:
      if (!this.started)
      {
        drawBackground(3);
        // Modes 7 and 19 share this builder and differ only in the source array and the title.
        Person[] items = null;
        String title = null;
        if (this.mode == 7)
        {
          items = this.owner.investigation.metPersons;
          title = this.owner.resources.strings[29];
        }
        else
        {
          items = this.owner.investigation.suspects();
          title = this.owner.resources.strings[39];
        }
        // When the array is null, labels stays null and count stays 0, so paintList shows
        // strings[56] and selectIndex does nothing.
        if (items != null)
        {
          this.count = items.length;
          this.owner.labels = new String[this.count];
          // Two icons per person: buildHeadIcons writes the plain one at 2i and the highlighted
          // one at 2i + 1.
          this.thumbs = new Image[this.count * 2];
          Image sprites = this.owner.resources.personSheet();
          for (int i = 0; i < this.count; i++)
          {
            // Names are cut to 95 pixels, with strings[75] as the suffix.
            this.owner.labels[i] = this.owner.text.truncate(items[i].name, 95, this.owner.resources.strings[75]);
            buildHeadIcons(items[i], sprites, i * 2, this.thumbs);
          }
        }
        setLabel(title);
        if (this.savedCursor != -1)
        {
          this.cursor = this.savedCursor;
          this.savedCursor = -1;
        }
        selectIndex(this.cursor);
        this.flags |= 2;
        updateCommands();
        this.started = true;
      }
      break;
    case 8:
      if (!this.started)
      {
        drawBackground(3);
        setLabel(this.owner.resources.strings[30]);
        // foundEvidence() may be null; then count stays 0 and labels stays null, so
        // paintSelectList draws strings[56].
        this.choices = this.owner.investigation.foundEvidence();
        if (this.choices != null)
        {
          this.count = this.choices.length;
          String[] names = (String[])this.owner.resources.evidence()[0];
          // Twice count labels, one half truncated and one half full, as filled below.
          this.owner.labels = new String[this.count << 1];
          for (int i = 0; i < this.count; i++)
          {
            // Only the low byte of each entry indexes the names; the byte above it chooses the row
            // icon in paintSelectList.
            int nameIndex = this.choices[i] & 0xFF;
            this.owner.labels[i] = this.owner.text.truncate(names[nameIndex], 89, this.owner.resources.strings[75]);
            // The second half of labels holds full names with a trailing space for the highlighted
            // row's marquee. The first half holds names truncated to 89 pixels.
            this.owner.labels[(i + this.count)] = new StringBuffer().append(names[nameIndex]).append(" ").toString();
          }
          if (this.savedCursor != -1)
          {
            this.cursor = this.savedCursor;
            this.savedCursor = -1;
          }
          selectIndex(this.cursor);
        }
        this.flags |= 2;
        updateCommands();
        this.started = true;
      }
      break;
    case 9:
      if (!this.started)
      {
        drawBackground(3);
        setLabel(this.owner.resources.strings[31]);
        // savedCursor still holds the evidence row picked in mode 8, and it stays set so back()
        // lands on that row again.
        String text = this.owner.investigation.evidenceText(this.savedCursor);
        if (text != null)
          this.owner.textLines = this.owner.text.wrap(text, 110, (byte)2);
        this.flags |= 2;
        updateCommands();
        this.started = true;
      }
      break;
    case 10:
      if (!this.started)
      {
        drawBackground(3);
        setLabel(this.owner.resources.strings[32]);
        // Five fixed entries, which select() maps to modes 12, 13, 14, 15 and 17.
        this.count = 5;
        this.owner.labels = new String[this.count];
        this.owner.text.setFont((byte)1);
        this.owner.labelImages = new Image[this.count];
        // thumbs receives key-label images from prepareItems, which builds them only in this mode.
        this.thumbs = new Image[this.count];
        this.owner.labels[0] = this.owner.resources.strings[19];
        this.owner.labels[1] = this.owner.resources.strings[20];
        this.owner.labels[2] = this.owner.resources.strings[21];
        this.owner.labels[3] = this.owner.resources.strings[22];
        this.owner.labels[4] = this.owner.resources.strings[23];
        prepareItems(94, 16);
        if (this.savedCursor != -1)
        {
          this.cursor = this.savedCursor;
          this.savedCursor = -1;
        }
        selectIndex(this.cursor);
        updateCommands();
        this.started = true;
      }
      else
      {
        this.result = this.owner.investigation.nextMessage();
        if (this.result != 0)
        {
          // pendingState 10 brings the list back on the same row after the message.
          this.savedCursor = this.cursor;
          clear();
          this.nextState = 22;
          this.pendingState = 10;
        }
      }
      break;
    case 11:
      if (!this.started)
      {
        drawBackground(3);
        // savedCursor is the metPersons row chosen in mode 7.
        Person item = this.owner.investigation.metPersons[this.savedCursor];
        setLabel(item.name);
        // Six fields, each a label string plus a value, are then joined by wrapText with
        // separators.
        this.owner.textLines = new String[6];
        this.owner.textLines[0] = new StringBuffer().append(this.owner.resources.strings[44]).append(" ").append(item.age).toString();
        this.owner.textLines[1] = new StringBuffer().append(this.owner.resources.strings[45]).append(" ").append(item.job).toString();
        this.owner.textLines[2] = new StringBuffer().append(this.owner.resources.strings[46]).append(" ").append(item.address).toString();
        this.owner.textLines[3] = new StringBuffer().append(this.owner.resources.strings[47]).append(" ").append(item.alibi).toString();
        this.owner.textLines[4] = new StringBuffer().append(this.owner.resources.strings[48]).append(" ").append(this.owner.investigation.placeOf(item).name).toString();
        this.owner.textLines[5] = item.description;
        this.owner.textLines = wrapText(this.owner.textLines, 106);
        this.flags |= 2;
        updateCommands();
        this.started = true;
      }
      break;
    case 12:
    case 13:
      if (!this.started)
      {
        drawBackground(3);
        String text;
        // Mode 12 reads autopsyReport() and mode 13 reads forensicReport(); a null report falls
        // back to strings[49].
        if (this.mode == 12)
        {
          setLabel(this.owner.resources.strings[33]);
          text = this.owner.investigation.autopsyReport();
        }
        else
        {
          setLabel(this.owner.resources.strings[34]);
          text = this.owner.investigation.forensicReport();
        }
        if (text == null)
          text = this.owner.resources.strings[49];
        this.owner.textLines = this.owner.text.wrap(text, 110, (byte)2);
        this.flags |= 2;
        updateCommands();
        this.started = true;
      }
      break;
    case 14:
      if (!this.started)
      {
        drawBackground(3);
        setLabel(this.owner.resources.strings[36]);
        String[] entries = this.owner.resources.recordTexts();
        // recordTexts() holds four strings per record, and only the first of each four is listed
        // here; for example, 12 strings give 3 rows.
        this.count = (entries.length / 4);
        this.owner.labels = new String[this.count];
        this.thumbs = new Image[this.count * 2];
        for (int i = 0; i < this.count; i++)
        {
          this.owner.labels[i] = this.owner.text.truncate(entries[(i * 4)], 95, this.owner.resources.strings[75]);
          // buildRecordIcons draws the same icons[6] picture for every row, on a plain and a
          // highlighted backdrop.
          buildRecordIcons(i * 2, this.thumbs);
        }
        if (this.savedCursor != -1)
        {
          this.cursor = this.savedCursor;
          this.savedCursor = -1;
        }
        selectIndex(this.cursor);
        this.flags |= 2;
        updateCommands();
        this.started = true;
      }
      else
      {
        this.result = this.owner.investigation.nextMessage();
        if (this.result != 0)
        {
          this.savedCursor = this.cursor;
          clear();
          this.nextState = 22;
          this.pendingState = 14;
        }
      }
      break;
    case 15:
      if (!this.started)
      {
        drawBackground(3);
        setLabel(this.owner.resources.strings[35]);
        // labResults() may be null, in which case strings[50] is wrapped instead.
        String[] lines = this.owner.investigation.labResults();
        if (lines != null)
          this.owner.textLines = wrapText(lines, 106);
        else
          this.owner.textLines = this.owner.text.wrap(this.owner.resources.strings[50], 110, (byte)2);
        this.flags |= 2;
        updateCommands();
        this.started = true;
      }
      break;
    case 16:
      if (!this.started)
      {
        drawBackground(3);
        // record(savedCursor) gives the title at [0] and three values at [1] to [3].
        String[] info = this.owner.investigation.record(this.savedCursor);
        setLabel(info[0]);
        this.owner.textLines = new String[3];
        this.owner.textLines[0] = new StringBuffer().append(this.owner.resources.strings[51]).append(" ").append(info[1]).toString();
        this.owner.textLines[1] = new StringBuffer().append(this.owner.resources.strings[52]).append(info[2]).toString();
        this.owner.textLines[2] = new StringBuffer().append(this.owner.resources.strings[53]).append(info[3]).toString();
        this.owner.textLines = wrapText(this.owner.textLines, 106);
        this.flags |= 2;
        updateCommands();
        this.started = true;
      }
      break;
    case 17:
      if (!this.started)
      {
        drawBackground(3);
        setLabel(this.owner.resources.strings[37]);
        // progress() sets the target percentage; each later update call raises cursor by one until
        // it reaches it, and paintProgress draws the bar as it grows.
        this.count = this.owner.investigation.progress();
        this.flags |= 2;
        updateCommands();
        this.started = true;
      }
      else if (this.cursor < this.count)
      {
        this.cursor += 1;
      }
      break;
    case 18:
      if (!this.started)
      {
        drawBackground(3);
        setLabel(this.owner.resources.strings[38]);
        // placeText(12) supplies the text for this screen.
        this.owner.textLines = this.owner.text.wrap(this.owner.resources.placeText(12), 106, (byte)2);
        this.flags |= 2;
        updateCommands();
        this.started = true;
      }
      break;
    case 20:
      if (!this.started)
      {
        drawBackground(3);
        // savedCursor is the suspects() row that back() came from in mode 19.
        setLabel(this.owner.investigation.suspects()[this.savedCursor].name);
        this.owner.textLines = this.owner.text.wrap(this.owner.resources.suspectText(this.savedCursor), 106, (byte)2);
        this.flags |= 2;
        updateCommands();
        this.started = true;
      }
      break;
    case 21:
      if (!this.started)
      {
        drawBackground(3);
        setLabel(this.owner.resources.strings[38]);
        StringBuffer buffer = new StringBuffer();
        // isCulprit picks strings[70] or strings[71] as the opening.
        buffer.append(this.owner.resources.strings[(this.owner.investigation.isCulprit(this.savedCursor) ? 70 : 71)]);
        this.savedCursor = -1;
        // culprit() indexes suspects() and suspectText() for the reveal that is filled into
        // strings[72].
        int index = this.owner.investigation.culprit();
        String[] args = { this.owner.investigation.suspects()[index].name, this.owner.resources.suspectText(index) };
        buffer.append(this.owner.text.format(this.owner.resources.strings[72], args));
        this.owner.textLines = this.owner.text.wrap(buffer.toString(), 106, (byte)2);
        this.savedCursor = -1;
        this.flags |= 2;
        updateCommands();
        this.started = true;
      }
      break;
    case 22:
      if (!this.started)
      {
        // Type 22 builds the frame with the message box drawn over it.
        drawBackground(22);
        // Message text is wrapped to 115 pixels, the width paint() passes to drawScrollingText for
        // mode 22.
        this.owner.textLines = this.owner.text.wrap(this.owner.investigation.message(this.result), 115, (byte)2);
        updateCommands();
        this.started = true;
      }
      break;
    case 23:
      // Only leaving from mode 21 clears investigation.saved, after newGame(false). Any other way
      // in, such as back from the main menu, sets it.
      if (this.pendingState == 21)
      {
        this.owner.investigation.newGame(false);
        this.owner.investigation.saved = false;
      }
      else
      {
        this.owner.investigation.saved = true;
      }
      // Saves in either case, then hands control to the main menu.
      this.owner.investigation.save();
      this.owner.requestMainMenu();
      break;
    default:
      break;
    }
  }

  /**
   * Renders each label in owner.labels to an image 8 pixels wider than its text and height pixels
   * tall, then truncates the label to width - 4 pixels. In mode 10 it also draws a key label, F
   * followed by the row number plus one, into thumbs. labels, labelImages and, in mode 10, thumbs
   * must be at least as long as labels.
   */
  private void prepareItems(int width, int height)
  {
    for (int i = 0; i < this.owner.labels.length; i++)
    {
      // The 8 extra pixels keep consecutive copies apart when paintItems repeats the image in its
      // marquee.
      int itemWidth = this.owner.text.stringWidth(this.owner.labels[i]) + 8;
      // The colour 1122867 matches the highlight band that paintItems fills behind the selected
      // row.
      this.owner.labelImages[i] = this.owner.text.toImage(this.owner.labels[i], 1122867, itemWidth, height, 4);
      if (this.mode == 10)
        this.thumbs[i] = this.owner.text.toImage(new StringBuffer().append("F").append(i + 1).toString(), 1122867, 17, height, 2);
      // Truncate only after the label image is built. labelImages[i] keeps the full text for the
      // marquee, while labels[i] keeps the version that fits the row.
      this.owner.labels[i] = this.owner.text.truncate(this.owner.labels[i], width - 4, this.owner.resources.strings[75]);
    }
  }

  /**
   * Builds the plain and highlighted 15 x 15 icons for one record row into images[offset] and
   * images[offset + 1]. The plain one has a backdrop of 0 and the highlighted one 13421568, both
   * with icons[6] on top.
   */
  private void buildRecordIcons(int offset, Image[] images)
  {
    for (int i = 0; i < 2; i++)
    {
      Image image = Image.createImage(15, 15);
      Graphics graphics = image.getGraphics();
      graphics.setColor(i != 0 ? 13421568 : 0);
      graphics.fillRect(0, 0, 15, 15);
      graphics.drawImage(this.owner.icons[6], 0, 0, Graphics.TOP | Graphics.LEFT);
      images[(offset + i)] = image;
      image = null;
      graphics = null;
    }
  }

  /**
   * Builds the plain and highlighted 15 x 15 icons for one person into images[offset] and
   * images[offset + 1], each a grey backdrop with the person's head cut from the sprite sheet.
   */
  private void buildHeadIcons(Person item, Image sprites, int offset, Image[] images)
  {
    for (int i = 0; i < 2; i++)
    {
      Image image = Image.createImage(15, 15);
      Graphics graphics = image.getGraphics();
      graphics.setColor(i == 0 ? 6710886 : 13421772);
      graphics.fillRect(0, 0, 15, 15);
      int x = 2;
      int y = 1;
      // The 10 x 13 clip at (2, 1) frames one head cell; with y at 1 the sheet is drawn at -19, so
      // its rows 20 to 32 fill the clip.
      graphics.setClip(x, y, 10, 13);
      // Shifting the sheet left by 10 * head puts cell head inside the 10 x 13 clip. head = 3 draws
      // the sheet at x -28, so sheet columns 30 to 39 show.
      graphics.drawImage(sprites, x - 10 * item.head, y - 20, Graphics.TOP | Graphics.LEFT);
      images[(offset + i)] = image;
      image = null;
      graphics = null;
    }
  }

  /**
   * Wraps each string to width pixels and joins the results into one array, with a "***" line
   * between consecutive inputs but not after the last; three inputs of two lines each give 8
   * lines.
   */
  private String[] wrapText(String[] texts, int width)
  {
    Vector lines = new Vector(texts.length * 2, 5);
    for (int i = 0; i < texts.length; i++)
    {
      String[] wrapped = this.owner.text.wrap(texts[i], width, (byte)2);
      for (int j = 0; j < wrapped.length; j++)
        lines.addElement(wrapped[j]);
      if (i < texts.length - 1)
        lines.addElement("***");
      wrapped = null;
    }
    String[] result = new String[lines.size()];
    lines.copyInto(result);
    return result;
  }

  /**
   * FIRE confirms and key 48 steps back a page. Only mode 2 has pages, and an empty list ignores
   * both.
   */
  private void handleKey(int key)
  {
    if ((this.mode != 2) || (this.count == 0))
      return;
    // index is the selection on the current page, and size is that page's entry count.
    int index = unpackByte(this.page);
    int size = unpackCount(this.page);
    boolean last = index == size - 1;
    switch (this.page)
    {
    // On page 1 the last entry leaves for the main menu and the one before it calls search(). Any
    // other entry opens page 2 for that item.
    case 1:
      if (key == Canvas.FIRE)
        if (last)
        {
          // Leaving ends the visit: leavePlace() and then clear(), so mode 3 is built next.
          this.nextState = 3;
          this.owner.investigation.leavePlace();
          clear();
        }
        else if (index == size - 2)
        {
          this.owner.investigation.search();
        }
        else
        {
          // Page 2 always starts on its first entry.
          this.page = 2;
          selectIndex(0);
        }
      break;
    case 2:
      // Key 48 is the back step sent by back() and by the last entry of pages 2 and 3.
      if (key == 48)
      {
        this.page = 1;
        this.hint = null;
      }
      else if (last)
      {
        // The last page 2 entry acts as back.
        handleKey(48);
      }
      else
      {
        // Any other key on page 2 enters page 3; FIRE is the only other key that reaches this
        // method.
        this.page = 3;
        selectIndex(0);
      }
      break;
    case 3:
      if (key == 48)
      {
        // Back to page 2: the answer is dropped, bit 32 is flipped, and the page 2 selection is
        // replayed so its hint and the page 3 size are rebuilt.
        this.page = 2;
        this.owner.textLines = null;
        toggleFlag(32);
        selectIndex(unpackByte(2));
      }
      else if (key == Canvas.FIRE)
        if (last)
        {
          handleKey(48);
        }
        else
        {
          // A new answer starts at the top. Page 2 entry 0 asks from the person's own question
          // list, and any other entry asks about a topic; both are indexed by the page 3 row.
          this.owner.scrollOffset = 0;
          Person item = this.current.person(unpackByte(1));
          if (unpackByte(2) == 0)
            this.owner.textLines = this.owner.investigation.ask(index, item);
          else
            this.owner.textLines = this.owner.investigation.askAbout(index, item);
        }
      break;
    default:
      break;
    }
    // Every page change or answer repaints the whole screen.
    this.flags |= 1;
  }

  /**
   * Moves the selection to index in the current mode and marks the affected regions dirty;
   * out-of-range indexes wrap, or clamp on page 3. With count at 0 it only clears hint.
   */
  private void selectIndex(int index)
  {
    this.hint = null;
    if (this.count == 0)
      return;
    switch (this.mode)
    {
    case 2:
      {
        // size comes from count: byte 0 for page 1, byte 1 for page 2 and byte 2 for page 3.
        int size = unpackCount(this.page);
        switch (this.page)
        {
        case 1:
          {
            // With 6 entries on page 1, rows 0 to 3 are people, row 4 calls search() and row 5
            // leaves, matching handleKey; UP from row 0 asks for -1 and wraps to 5.
            int selected = wrapIndex(index, true, 0, size - 1);
            if (selected < size - 2)
              setLabel(this.current.person(selected).name);
            else if (selected < size - 1)
            {
              setLabel(this.current.name);
              this.hint = this.owner.resources.strings[68];
            }
            else
            {
              setLabel(this.current.name);
              this.hint = this.owner.resources.strings[65];
            }
            this.flags |= 8;
            this.flags |= 64;
            this.flags |= 128;
            // Assigning the whole cursor drops any page 2 and page 3 selections.
            this.cursor = selected;
            break;
          }
        case 2:
          {
            int selected = wrapIndex(index, true, 0, size - 1);
            this.flags |= 16;
            this.flags |= 128;
            // Keeps the page 1 person in byte 0, clears bytes 1 and 2, then stores the page 2 row;
            // for example, person 2 with row 1 gives 2 + 256 = 258.
            this.cursor &= 255;
            this.cursor += (selected << 8);
            // Drops the previous page 3 size before recomputing it; the last entry leaves it 0.
            this.count &= 65535;
            if (selected == 0)
            {
              // Entry 0 sizes page 3 by the selected person's question count.
              this.count += (this.owner.investigation.questionCount(this.current.person(unpackByte(1))) << 16);
              this.hint = this.owner.resources.strings[66];
            }
            else if (selected == size - 2)
            {
              // The shift binds looser than the addition, so (topicCount() + 1) is stored as the
              // page 3 size in bits 16 to 23.
              this.count += (this.owner.investigation.topicCount() + 1 << 16);
              this.hint = this.owner.resources.strings[67];
            }
            else
            {
              this.hint = this.owner.resources.strings[69];
            }
            break;
          }
        case 3:
          {
            // Page 3 clamps instead of wrapping.
            int selected = wrapIndex(index, false, 0, size - 1);
            this.flags |= 128;
            this.flags |= 32;
            this.flags |= 256;
            this.flags |= 64;
            // Clearing textLines hides the previous answer until FIRE asks again.
            this.owner.textLines = null;
            StringBuffer buffer = new StringBuffer();
            buffer.append(selected + 1).append(". ");
            if (unpackByte(2) == 0)
              buffer.append(this.owner.investigation.question(selected, this.current.person(unpackByte(1))));
            else
              buffer.append(this.owner.investigation.topic(selected));
            this.line = buffer.toString();
            // The marquee restarts at x 6, the same x paintLabel wraps it back to.
            this.scrollX = 6;
            this.cursor &= 65535;
            // Byte 2 takes the page 3 row; for example, 258 with row 4 gives 258 + 262144 =
            // 262402.
            this.cursor += (selected << 16);
            break;
          }
        default:
          break;
        }
        break;
      }
    case 3:
    case 7:
    case 8:
    case 10:
    case 14:
    case 19:
      {
        // Marquee start for the highlighted row, the x where each paint method draws its rows;
        // modes 7, 14 and 19 draw no marquee.
        if (this.mode == 3)
          this.scrollX = 26;
        else if (this.mode == 10)
          this.scrollX = 27;
        else if (this.mode == 8)
          this.scrollX = 30;
        // For example, with 5 rows, DOWN from row 4 asks for 5 and wraps to 0.
        int selected = wrapIndex(index, true, 0, this.count - 1);
        this.flags |= 2;
        this.cursor = selected;
        break;
      }
    case 4:
      // In mode 4 the index is the packed grid position, and placeAt gets the column then the row.
      this.owner.investigation.placeIndex = this.owner.investigation.placeAt(index & 0xFFFF, index >> 16);
      // currentPlace() now reflects the cell, which gives the title and paintCursor's position.
      this.current = this.owner.investigation.currentPlace();
      setLabel(this.current.name);
      this.flags |= 2;
      this.cursor = index;
      break;
    default:
      break;
    }
  }

  /**
   * Keeps index within min and max. With wrap, any index above max becomes min and any below min
   * becomes max; without wrap, it sticks to the nearer end. A negative max, as from an empty list,
   * returns index unchanged.
   */
  private int wrapIndex(int index, boolean wrap, int min, int max)
  {
    if (max < 0)
      return index;
    if (index > max)
      index = wrap ? min : max;
    else if (index < min)
      index = wrap ? max : min;
    return index;
  }

  /**
   * Returns the selection stored for pageIndex in the packed mode 2 cursor: byte 0 for page 1,
   * byte 1 for page 2 and byte 2 for page 3. Outside mode 2, or for any other page number, it
   * returns 0.
   */
  private int unpackByte(int pageIndex)
  {
    int value = 0;
    if (this.mode == 2)
    {
      switch (pageIndex)
      {
      case 1:
        value = this.cursor & 0xFF;
        break;
      case 2:
        value = this.cursor >> 8 & 0xFF;
        break;
      case 3:
        value = this.cursor >> 16 & 0xFF;
        break;
      default:
        break;
      }
    }
    return value;
  }

  /**
   * Returns the entry count of pageIndex from the packed count, in the same byte layout; it also
   * answers in mode 1 and returns 0 in other modes.
   */
  private int unpackCount(int pageIndex)
  {
    int value = 0;
    if ((this.mode == 2) || (this.mode == 1))
    {
      switch (pageIndex)
      {
      case 1:
        value = this.count & 0xFF;
        break;
      case 2:
        value = this.count >> 8 & 0xFF;
        break;
      case 3:
        value = this.count >> 16 & 0xFF;
        break;
      default:
        break;
      }
    }
    return value;
  }

  /**
   * Renders text as the screen title and places it in the title box: the narrow box above the body
   * panel in modes 1 and 2, the bar across the top elsewhere. Narrower text is centred; for
   * example, 40 pixels in the 77-pixel box at 28 gives 28 + 37 / 2 = 46. Text at least as wide as
   * the box starts 1 pixel inside and scrolls. Sets bit 4 so paintTitle redraws.
   */
  private void setLabel(String text)
  {
    int color;
    if ((this.mode == 2) || (this.mode == 1))
    {
      this.boxWidth = 77;
      this.boxHeight = 13;
      this.boxX = 28;
      this.boxY = 2;
      this.textBaseY = 4;
      color = 0;
    }
    else
    {
      this.boxWidth = 128;
      this.boxHeight = 18;
      this.boxX = 2;
      this.boxY = 5;
      this.textBaseY = 9;
      // The same colour drawBackground uses to fill the title bar in these modes.
      color = 3359846;
    }
    if (text != null)
    {
      this.owner.text.setFont((byte)1);
      this.textWidth = this.owner.text.stringWidth(text);
      if (this.textWidth >= this.boxWidth)
      {
        this.textX = (this.boxX + 1);
        this.scrollDir = -1;
        this.textScrolls = true;
      }
      else
      {
        this.textX = (this.boxX + (this.boxWidth - this.textWidth) / 2);
        this.textScrolls = false;
      }
      // The height is the line height of font 1, selected above.
      this.textImage = this.owner.text.toImage(text, color, this.textWidth, this.owner.text.lineHeight, 0);
    }
    else
    {
      // With no title, a 1-pixel image in the bar colour is made so paintTitle still has an image
      // to draw.
      this.textWidth = 1;
      this.textScrolls = false;
      this.textImage = Image.createImage(this.textWidth, this.owner.text.lineHeight);
      Graphics graphics = this.textImage.getGraphics();
      graphics.setColor(color);
      graphics.fillRect(0, 0, this.textWidth, this.owner.text.lineHeight);
    }
    this.flags |= 4;
  }

  /**
   * Builds owner.background, a 132 x 176 image of the screen's fixed parts. Types 1, 2 and 22 draw
   * the framed place layout, and type 22 adds a message box over it. Type 4 draws the map with a
   * marker at every place, and any other type draws the title bar and an empty content panel.
   */
  private void drawBackground(int type)
  {
    Image portrait = null;
    int frameHeight = 112;
    switch (type)
    {
    case 1:
    case 2:
      // Cases 1 and 2 load the portrait, which needs current set, and fall through to share the
      // frame drawing with type 22.
      portrait = this.owner.resources.placePicture(this.current.picture);
    case 22:
      {
        this.owner.background = Image.createImage(132, 176);
        Graphics graphics = this.owner.background.getGraphics();
        graphics.setColor(10066312);
        graphics.fillRect(0, 0, 132, 176);
        graphics.setColor(0);
        graphics.fillRect(25, 1, 82, 110);
        if (portrait != null)
        {
          // The portrait sits at y 72, just under the light body panel drawn next.
          graphics.drawImage(portrait, 26, 72, Graphics.TOP | Graphics.LEFT);
          portrait = null;
          // The portrait reference is dropped and gc() requested once the portrait has been copied
          // into the background.
          System.gc();
        }
        graphics.setColor(15658734);
        graphics.fillRect(26, 16, 80, 55);
        int tileHeight = this.owner.icons[15].getHeight();
        // One tile more than fits in 112 pixels covers the remainder, and the clip trims the
        // overflow; for example, 30-pixel tiles give 1 + 3 = 4 tiles for 120 pixels, clipped to
        // 112.
        int tiles = 1 + frameHeight / tileHeight;
        int y = 0;
        graphics.setClip(0, y, 132, frameHeight);
        for (int i = 0; i < tiles; i++)
        {
          graphics.drawImage(this.owner.icons[15], 0, y, Graphics.TOP | Graphics.LEFT);
          graphics.drawImage(this.owner.icons[15], 110, y, Graphics.TOP | Graphics.LEFT);
          y += tileHeight;
        }
        int tileWidth = this.owner.icons[15].getWidth();
        graphics.setColor(5395794);
        graphics.drawLine(0, 0, tileWidth - 2, 0);
        graphics.drawLine(132 - tileWidth, 0, 132 - 2, 0);
        int bottom = 111;
        graphics.setColor(0);
        graphics.drawLine(0, bottom, tileWidth - 2, bottom);
        graphics.drawLine(132 - tileWidth, bottom, 132 - 2, bottom);
        graphics.setColor(13421772);
        // With the clip narrower and shorter than the rectangle, only its top and left edges are
        // drawn.
        graphics.setClip(26, 2, 79, 12);
        graphics.drawRect(26, 2, 80, 13);
        // The clip is restored to the whole image before the bottom bar.
        graphics.setClip(0, 0, 132, 176);
        graphics.setColor(0);
        // The bottom bar is where paintLabel draws hints and page 3 lines.
        graphics.fillRect(1, 114, 129, 46);
        graphics.setColor(13421772);
        graphics.drawRect(1, 114, 129, 46);
        // Type 22 covers the frame with a light dialog box, whose text area paint() restores at
        // (4, 28).
        if (type == 22)
        {
          graphics.setColor(13421772);
          graphics.fillRect(4, 4, 123, 152);
          graphics.setColor(0);
          graphics.drawRect(4, 4, 123, 152);
          graphics.drawLine(6, 25, 125, 25);
          graphics.drawLine(6, 145, 125, 145);
          graphics.drawImage(this.owner.icons[12], 10, 9, Graphics.TOP | Graphics.LEFT);
        }
        break;
      }
    default:
      {
        this.owner.background = Image.createImage(132, 176);
        Graphics graphics = this.owner.background.getGraphics();
        graphics.setColor(12294519);
        graphics.fillRect(0, 0, 132, 176);
        int top = 5;
        graphics.setColor(3359846);
        graphics.fillRect(0, top, 132, 18);
        graphics.setColor(0);
        graphics.drawLine(0, top, 132, top);
        graphics.drawLine(0, top + 17, 132, top + 17);
        // The map is drawn at (6, 26), so place coordinates are offset by the same amount here and
        // in paintCursor.
        if (type == 4)
        {
          graphics.drawImage(this.owner.resources.map(), 6, 26, Graphics.TOP | Graphics.LEFT);
          System.gc();
          Place place = null;
          for (int i = 0; i < this.owner.investigation.mapPlaceCount(); i++)
          {
            place = this.owner.investigation.mapPlace(i);
            int x = 6 + place.x;
            int y = 26 + place.y;
            // Each marker is centred on its point.
            graphics.drawImage(this.owner.icons[4], x, y, Graphics.HCENTER | Graphics.VCENTER);
            // Unvisited places get a second marker at the offset given by markerLayout[2] and
            // markerLayout[3].
            if (!this.owner.investigation.visited(place))
              graphics.drawImage(this.owner.icons[3], x + this.owner.resources.markerLayout[2], y + this.owner.resources.markerLayout[3], Graphics.TOP | Graphics.LEFT);
          }
        }
        else
        {
          graphics.setColor(3359846);
          graphics.fillRect(6, 26, 120, 129);
          graphics.setColor(11184810);
          graphics.drawRect(6, 26, 119, 128);
        }
        this.owner.drawFrame(graphics);
        break;
      }
    }
  }

  /**
   * Draws the current screen: a loading view until the screen is built, then the background if a
   * full repaint is pending, the title and the mode's own parts. Each part draws only when its
   * flag bit, or bit 1, is set.
   */
  public final void paint(Graphics graphics)
  {
    if (!this.started)
    {
      this.owner.paintLoading(graphics);
    }
    else
    {
      paintBackground(graphics);
      paintTitle(graphics);
      switch (this.mode)
      {
      // Mode 2 draws its figure, bottom bar and both columns, then falls through to share the body
      // text with mode 1.
      case 2:
        paintFigure(graphics);
        paintLabel(graphics);
        paintColumnLeft(graphics);
        paintColumn(graphics);
      case 1:
        paintBody(graphics);
        break;
      case 3:
        paintItems(26, 95, 15, 3, graphics);
        break;
      case 4:
        paintCursor(graphics);
        break;
      case 6:
      case 9:
      case 12:
      case 13:
      case 15:
      case 18:
      case 20:
      case 21:
        // Text screens show strings[56] when textLines is null; modes 11 and 16 below left-align
        // their field lines.
        paintText(this.owner.resources.strings[56], Graphics.HCENTER, graphics);
        break;
      case 11:
      case 16:
        paintText(this.owner.resources.strings[56], Graphics.LEFT, graphics);
        break;
      case 7:
      case 19:
      case 14:
        // Rows start at y 29 and are 15 high with 3 between them, in a 129-pixel area.
        paintList(27, 29, 15, 3, 129, graphics);
        break;
      case 8:
        paintSelectList(graphics);
        break;
      case 10:
        paintItems(27, 94, 16, 2, graphics);
        break;
      case 22:
        // The message is repainted at most once per 100 ms of owner.frameTime.
        if (this.owner.frameTime - this.lastPaintTime >= 100L)
        {
          this.owner.restoreBackground(4, 28, 123, 114, graphics);
          // The return value of drawScrollingText replaces owner.scrollOffset for the next call.
          this.owner.scrollOffset = this.owner.drawScrollingText(this.owner.textLines, 8, 28, 115, 114, Graphics.HCENTER, graphics, this.owner.scrollOffset);
          this.lastPaintTime = this.owner.frameTime;
        }
        break;
      case 17:
        paintProgress(graphics);
        break;
      default:
        break;
      }
      // Bit 1 lasts one pass: toggling clears it once every part has seen it.
      if ((this.flags & 0x1) != 0)
        toggleFlag(1);
    }
  }

  /**
   * True when flag is set or a full repaint (bit 1) is pending.
   */
  private boolean isDirty(int flag)
  {
    return ((this.flags & flag) != 0) || ((this.flags & 0x1) != 0);
  }

  /**
   * Flips flag with XOR, clearing it when it is set and setting it when it is clear.
   */
  private void toggleFlag(int flag)
  {
    this.flags ^= flag;
  }

  /**
   * Draws a vertical bar that fills upward from y 140 by cursor pixels, with the percentage
   * centred in the 90 x 100 outline; cursor 37 gives a bar from y 103 and the text "37%". Bit 2
   * stays set, so the bar redraws on each paint while update raises cursor, until cursor reaches
   * count.
   */
  public final void paintProgress(Graphics graphics)
  {
    if (isDirty(2))
    {
      this.owner.restoreBackground(6, 26, 120, 129, graphics);
      String text = new StringBuffer().append(this.cursor).append("%").toString();
      // 100 pixels stand for 100 percent, so the height equals cursor.
      int barHeight = this.cursor * 100 / 100;
      int barY = 140 - barHeight;
      graphics.setColor(255);
      graphics.fillRect(21, barY, 90, barHeight);
      graphics.setColor(0);
      graphics.drawRect(21, 40, 90, 100);
      this.owner.text.setFont((byte)1);
      int x = 21 + (90 - this.owner.text.stringWidth(text)) / 2;
      int y = 40 + (100 - this.owner.text.lineHeight) / 2;
      this.owner.text.draw(text, x, y, false, graphics);
      if (this.cursor >= this.count)
        toggleFlag(2);
    }
  }

  /**
   * Draws the rows of modes 7, 14 and 19 from owner.labels and the paired thumbs, or strings[56]
   * when labels is null, then clears bit 2.
   */
  private void paintList(int textX, int y, int rowHeight, int gap, int areaHeight, Graphics graphics)
  {
    if (isDirty(2))
    {
      this.owner.restoreBackground(6, 26, 120, 129, graphics);
      if (this.owner.labels != null)
      {
        // With 15-pixel rows and 3-pixel gaps in 129 pixels, 7 rows fit.
        int visible = areaHeight / (rowHeight + gap);
        // The window keeps the cursor on the bottom row once it passes the first screenful: cursor
        // 9 shows rows 3 to 9.
        int first = this.cursor - visible + 1;
        if (first <= 0)
          first = 0;
        int end = first + visible;
        if (end > this.owner.labels.length)
          end = this.owner.labels.length;
        this.owner.text.setFont((byte)1);
        int textOffset = rowHeight - this.owner.text.lineHeight >> 1;
        for (int i = first; i < end; i++)
        {
          // The highlighted row takes the second image of its pair.
          int frame = this.cursor == i ? i * 2 + 1 : i * 2;
          graphics.drawImage(this.thumbs[frame], 9, y, Graphics.TOP | Graphics.LEFT);
          this.owner.text.draw(this.owner.labels[i], textX, y + textOffset, true, graphics);
          if (this.cursor == i)
          {
            int width = this.owner.text.stringWidth(this.owner.labels[i]);
            int underlineY = y + textOffset + this.owner.text.lineHeight + 1;
            graphics.setColor(13421772);
            graphics.drawLine(textX, underlineY, textX + width, underlineY);
          }
          y += rowHeight + gap;
        }
        this.owner.drawScrollBar(this.cursor, this.owner.labels.length - 1, 123, 26, 129, graphics, 10066329);
      }
      else
      {
        int x = 11 + (110 - this.owner.text.stringWidth(this.owner.resources.strings[56])) / 2;
        int emptyY = 31 + (119 - this.owner.text.lineHeight) / 2;
        this.owner.text.draw(this.owner.resources.strings[56], x, emptyY, false, graphics);
      }
      toggleFlag(2);
    }
  }

  /**
   * Draws the evidence rows of mode 8: up to 7 rows 18 pixels apart, the highlighted one on a
   * filled band with its full name scrolling, and the rest with their truncated names.
   */
  private void paintSelectList(Graphics graphics)
  {
    if (isDirty(2))
    {
      this.owner.restoreBackground(6, 26, 120, 129, graphics);
      int y = 29;
      boolean scrolling = false;
      if (this.owner.labels != null)
      {
        int visible = 7;
        int first = this.cursor - visible + 1;
        if (first <= 0)
          first = 0;
        int end = first + visible;
        // end is bounded by count, the number of entries, since labels holds two halves of that
        // size.
        if (end > this.count)
          end = this.count;
        this.owner.text.setFont((byte)1);
        int textOffset = 15 - this.owner.text.lineHeight >> 1;
        int maxWidth = 85;
        for (int i = first; i < end; i++)
        {
          int icon = (this.choices[i] >>> 8 & 0xFF) == 1 ? 13 : 14;
          graphics.drawImage(this.owner.icons[icon], 9, y, Graphics.TOP | Graphics.LEFT);
          if (this.cursor == i)
          {
            graphics.setColor(1122867);
            graphics.fillRect(26, y, 93, 15);
            graphics.setClip(29, y, maxWidth + 2, 15);
            // Two copies 10 pixels apart make the marquee loop; scrollX moves 1 pixel per paint
            // and is reset to 26 once the second copy starts at or left of x 26.
            this.owner.text.draw(this.owner.labels[(i + this.count)], this.scrollX, y + textOffset, true, graphics);
            int width = this.owner.text.stringWidth(this.owner.labels[(i + this.count)]);
            if (width > maxWidth)
            {
              scrolling = true;
              this.owner.text.draw(this.owner.labels[(i + this.count)], this.scrollX + width + 10, y + textOffset, true, graphics);
              this.scrollX -= 1;
              if (this.scrollX + width + 10 <= 26)
                this.scrollX = 26;
            }
            graphics.setClip(6, 26, 120, 129);
          }
          else
          {
            this.owner.text.draw(this.owner.labels[i], 30, y + textOffset, true, graphics);
          }
          y += 18;
        }
        this.owner.drawScrollBar(this.cursor, this.count - 1, 123, 26, 129, graphics, 10066329);
      }
      else
      {
        int x = 11 + (110 - this.owner.text.stringWidth(this.owner.resources.strings[56])) / 2;
        int emptyY = 31 + (119 - this.owner.text.lineHeight) / 2;
        this.owner.text.draw(this.owner.resources.strings[56], x, emptyY, false, graphics);
      }
      // While a name scrolls, bit 2 stays set, so the panel repaints on every paint call.
      if (!scrolling)
        toggleFlag(2);
    }
  }

  /**
   * Draws textLines in the 110-pixel column at (11, 31), 12 lines high, with a scroll bar, or
   * emptyText centred when there are no lines; a pending scrollRequest also triggers a redraw.
   */
  private void paintText(String emptyText, int align, Graphics graphics)
  {
    if ((isDirty(2)) || (this.owner.scrollRequest != 0))
    {
      this.owner.restoreBackground(6, 26, 120, 129, graphics);
      this.owner.text.setFont((byte)1);
      int areaHeight = 12 * this.owner.text.lineHeight;
      if (this.owner.textLines == null)
      {
        int x = 11 + (110 - this.owner.text.stringWidth(emptyText)) / 2;
        int y = 31 + (areaHeight - this.owner.text.lineHeight) / 2;
        this.owner.text.draw(emptyText, x, y, false, graphics);
      }
      else
      {
        // owner.scrollRequest carries a pending scroll request of -1 or 1 from the keys. Each one
        // moves the offset by half the visible height; 12 lines of 12 pixels give a 144-pixel area
        // and 72-pixel steps.
        int textHeight = this.owner.textLines.length * this.owner.text.lineHeight;
        int step = areaHeight >> 1;
        this.owner.scrollOffset += this.owner.scrollRequest * step;
        this.owner.scrollRequest = 0;
        // The offset returned by drawTextPage replaces owner.scrollOffset.
        this.owner.scrollOffset = this.owner.drawTextPage(this.owner.textLines, 11, 31, 110, areaHeight, align, graphics, this.owner.scrollOffset, step, textHeight);
        // The bar's range is the text height beyond the visible area.
        this.owner.drawScrollBar(this.owner.scrollOffset, textHeight - areaHeight, 123, 26, 129, graphics, 10066329);
      }
      toggleFlag(2);
    }
  }

  /**
   * Draws the menus of modes 3 and 10: thumbs[i] beside each row, the selected row on a filled
   * band with its full-text image scrolling, and the other rows as truncated text. Both modes fit
   * 7 rows in the 129-pixel panel.
   */
  private void paintItems(int x, int width, int rowHeight, int gap, Graphics graphics)
  {
    if (isDirty(2))
    {
      this.owner.restoreBackground(6, 26, 120, 129, graphics);
      int visible = 129 / (rowHeight + gap);
      int first = this.cursor - visible + 1;
      if (first <= 0)
        first = 0;
      int end = first + visible;
      if (end > this.owner.labels.length)
        end = this.owner.labels.length;
      this.owner.text.setFont((byte)3);
      int textOffset = rowHeight - this.owner.text.lineHeight >> 1;
      int y = 29;
      int scrolling = 0;
      int maxWidth = width - 8;
      for (int i = first; i < end; i++)
      {
        graphics.drawImage(this.thumbs[i], 9, y, Graphics.TOP | Graphics.LEFT);
        if (this.cursor == i)
        {
          graphics.setColor(1122867);
          graphics.fillRect(x, y, width, rowHeight);
          // The clip keeps the marquee inside the band, 4 pixels in from each side.
          graphics.setClip(x + 4, y, maxWidth, rowHeight);
          graphics.drawImage(this.owner.labelImages[i], this.scrollX, y, Graphics.TOP | Graphics.LEFT);
          int itemWidth = this.owner.labelImages[i].getWidth();
          if (itemWidth > maxWidth)
          {
            scrolling = 1;
            // The image is drawn again right after itself so the marquee loops; scrollX resets to
            // x once the second copy starts at or left of x.
            graphics.drawImage(this.owner.labelImages[i], this.scrollX + itemWidth, y, Graphics.TOP | Graphics.LEFT);
            this.scrollX -= 1;
            if (this.scrollX + itemWidth <= x)
              this.scrollX = x;
          }
          graphics.setClip(6, 26, 120, 129);
        }
        else
        {
          this.owner.text.draw(this.owner.labels[i], x + 4, y + textOffset, true, graphics);
        }
        y += rowHeight + gap;
      }
      // The scroll bar is drawn only when there are more rows than fit.
      if (visible < this.owner.labels.length)
        this.owner.drawScrollBar(this.cursor, this.owner.labels.length - 1, 123, 26, 129, graphics, 10066329);
      // Bit 2 stays set while the highlighted label scrolls.
      if (scrolling == 0)
        toggleFlag(2);
    }
  }

  /**
   * Marks the current place on the map with icons[2], centred on its point.
   */
  private void paintCursor(Graphics graphics)
  {
    if (isDirty(2))
    {
      this.owner.restoreBackground(6, 26, 120, 130, graphics);
      graphics.drawImage(this.owner.icons[2], 6 + this.current.x, 26 + this.current.y, Graphics.HCENTER | Graphics.VCENTER);
      toggleFlag(2);
    }
  }

  /**
   * Draws textLines in the 76 x 55 body panel with font 2 and feeds the returned offset back into
   * owner.scrollOffset. Bit 32 is never cleared here, so the body keeps redrawing every 100 ms
   * while it is set.
   */
  private void paintBody(Graphics graphics)
  {
    // The body text is repainted at most once per 100 ms of owner.frameTime.
    if ((isDirty(32)) && (this.owner.frameTime - this.lastPaintTime >= 100L))
    {
      this.owner.restoreBackground(26, 16, 80, 55, graphics);
      if (this.owner.textLines != null)
      {
        this.owner.text.setFont((byte)2);
        this.owner.scrollOffset = this.owner.drawScrollingText(this.owner.textLines, 28, 16, 76, 55, Graphics.HCENTER, graphics, this.owner.scrollOffset);
        this.lastPaintTime = this.owner.frameTime;
      }
    }
  }

  /**
   * Draws the bottom bar of mode 2: on page 3, a light panel with the numbered line and a scroll
   * bar for the page 3 list; on other pages, the hint centred.
   */
  private void paintLabel(Graphics graphics)
  {
    if (isDirty(128))
    {
      this.owner.restoreBackground(1, 114, 130, 47, graphics);
      if (this.page == 3)
      {
        graphics.setColor(15658734);
        graphics.fillRect(1, 114, 129, 46);
        graphics.setColor(13421772);
        graphics.drawRect(1, 114, 129, 46);
        if (isDirty(256))
        {
          int size = unpackCount(3);
          if (size != 0)
          {
            int x = 128;
            graphics.setClip(x, 114, 4, 47);
            // The bar is clipped to the 4-pixel strip at x 128 so it cannot spill into the line.
            this.owner.drawScrollBar(unpackByte(3), size - 1, x, 114, 47, graphics, 13421772);
          }
          else
          {
            toggleFlag(256);
          }
        }
        this.owner.text.setFont((byte)2);
        int width = this.owner.text.stringWidth(this.line);
        graphics.setClip(5, 135, 122, this.owner.text.lineHeight);
        this.owner.text.draw(this.line, this.scrollX, 135, true, graphics);
        // A line wider than 120 pixels scrolls as two copies 15 pixels apart and resets to 6, its
        // start x, once the second copy reaches 6; a 200-pixel line loops every 215 paint calls.
        if (width > 120)
        {
          this.owner.text.draw(this.line, this.scrollX + width + 15, 135, true, graphics);
          this.scrollX -= 1;
          if (this.scrollX + width + 15 <= 6)
            this.scrollX = 6;
        }
        else
        {
          // A line that fits is drawn once, and bits 128 and 256 are flipped so the bar stops
          // redrawing.
          toggleFlag(128);
          toggleFlag(256);
        }
      }
      else if (this.hint != null)
      {
        this.owner.text.setFont((byte)1);
        int width = this.owner.text.stringWidth(this.hint);
        this.owner.text.draw(this.hint, (132 - width) / 2, 135, true, graphics);
        toggleFlag(128);
      }
    }
  }

  /**
   * Draws the selected person's body and head from the sprite sheet above the bottom bar, or
   * nothing when a non-person entry is selected; on page 3 with an answer shown, icons[5] is
   * added.
   */
  private void paintFigure(Graphics graphics)
  {
    if ((isDirty(64)) && (this.current.personCount() > 0))
    {
      int top = 71;
      this.owner.restoreBackground(26, top, 81, 111 - top, graphics);
      int index = unpackByte(1);
      // Only rows below size - 2 are people, for example rows 0 to 3 of 6.
      if ((index < unpackCount(1) - 2) && (this.thumbs[0] != null))
      {
        if ((this.page == 3) && (this.owner.textLines != null))
          graphics.drawImage(this.owner.icons[5], 48, 70, Graphics.TOP | Graphics.LEFT);
        Person item = this.current.person(index);
        // Body and head are cut from the same sheet through clips. Body cells are 32 wide at
        // column item.body; head cells are 10 wide at column item.head.
        int bodyX = 26 - 32 * item.body;
        // With body 2 the sheet is drawn at x -38, so sheet columns 64 to 95 appear in the
        // 32-pixel clip; the sheet's top 20 rows form the body band.
        int bodyY = 89;
        graphics.setClip(26, 89, 32, 20);
        graphics.drawImage(this.thumbs[0], bodyX, bodyY, Graphics.TOP | Graphics.LEFT);
        int headX = 36 - 10 * item.head;
        // The sheet drawn at y 56 shows rows 20 to 32 in the clip from y 76, the same band
        // buildHeadIcons uses.
        int headY = 56;
        graphics.setClip(36, 76, 10, 13);
        graphics.drawImage(this.thumbs[0], headX, headY, Graphics.TOP | Graphics.LEFT);
      }
      toggleFlag(64);
    }
  }

  /**
   * Draws the page 2 entries as a column of icons at x 113 on pages 2 and 3, the selected one on
   * 13421568 and the others on 16777215: icons[8] for the first, icons[10] for the last and
   * icons[7] between.
   */
  private void paintColumn(Graphics graphics)
  {
    if (isDirty(16))
    {
      // The column is restored on every page, so page 1 leaves it empty.
      this.owner.restoreBackground(110, 0, 23, 112, graphics);
      if ((this.page == 2) || (this.page == 3))
      {
        int y = 5;
        int height = this.owner.icons[8].getHeight();
        int width = this.owner.icons[8].getWidth();
        int selected = unpackByte(2);
        int size = unpackCount(2);
        for (int i = 0; i < size; i++)
        {
          int color = selected == i ? 13421568 : 16777215;
          graphics.setColor(color);
          graphics.fillRect(113, y, width, height);
          if (i < size - 1)
            graphics.drawImage(this.owner.icons[(i != 0 ? 7 : 8)], 113, y, Graphics.TOP | Graphics.LEFT);
          else
            graphics.drawImage(this.owner.icons[10], 113, y, Graphics.TOP | Graphics.LEFT);
          y += height + 1;
        }
      }
      toggleFlag(16);
    }
  }

  /**
   * Draws the page 1 entries on the left: icons[6] for each person, icons[11] for the entry that
   * calls search() and icons[9] for the leave entry, the selected one on 13421568.
   */
  private void paintColumnLeft(Graphics graphics)
  {
    if (isDirty(8))
    {
      this.owner.restoreBackground(0, 0, 23, 112, graphics);
      if (this.page == 1)
      {
        int size = unpackCount(1);
        int y = 5;
        int height = this.owner.icons[6].getHeight();
        int width = this.owner.icons[6].getWidth();
        int selected = unpackByte(1);
        for (int i = 0; i < size; i++)
        {
          int color = selected == i ? 13421568 : 16777215;
          graphics.setColor(color);
          graphics.fillRect(4, y, width, height);
          if (i < size - 2)
            graphics.drawImage(this.owner.icons[6], 4, y, Graphics.TOP | Graphics.LEFT);
          else if (i < size - 1)
            graphics.drawImage(this.owner.icons[11], 4, y, Graphics.TOP | Graphics.LEFT);
          else
            graphics.drawImage(this.owner.icons[9], 4, y, Graphics.TOP | Graphics.LEFT);
          y += height + 1;
        }
      }
      toggleFlag(8);
    }
  }

  /**
   * Redraws the title at most every 100 ms, and never on the message screen. A scrolling title
   * moves 1 pixel per redraw and bounces: it heads left until its right end is more than 10 pixels
   * inside the box's right edge, then right until its left end is more than 11 pixels inside the
   * left edge. A title that fits is drawn once, and bit 4 is cleared.
   */
  private void paintTitle(Graphics graphics)
  {
    if ((isDirty(4)) && (this.mode != 22))
      if ((this.owner.frameTime - this.lastScrollTime >= 100L) && (this.textImage != null))
      {
        if (this.textScrolls)
        {
          if (((this.scrollDir >= 0) || (this.textX + this.textWidth < this.boxX + this.boxWidth - 10)) && (this.textX <= this.boxX + 11))
            this.scrollDir = 1;
          else
            this.scrollDir = -1;
          this.textX += this.scrollDir;
        }
        else
        {
          toggleFlag(4);
        }
        this.owner.restoreBackground(this.boxX, this.boxY, this.boxWidth, this.boxHeight, graphics);
        graphics.drawImage(this.textImage, this.textX, this.textBaseY, Graphics.TOP | Graphics.LEFT);
        this.lastScrollTime = this.owner.frameTime;
      }
  }

  /**
   * Copies the whole background only during a full repaint.
   */
  private void paintBackground(Graphics graphics)
  {
    if ((this.flags & 0x1) != 0)
      this.owner.restoreBackground(0, 0, 132, 176, graphics);
  }

  /**
   * Routes a key to the current mode. UP and DOWN move the selection or request a text scroll, and
   * LEFT and RIGHT move the map cursor in mode 4. FIRE either acts on mode 2's page through
   * handleKey or stores currentCommand() in owner.pendingCommand.
   */
  public final void keyPressed(int key)
  {
    switch (this.mode)
    {
    case 2:
      {
        // UP and DOWN step the current page's own selection, which selectIndex wraps.
        int index = unpackByte(this.page);
        if (key == Canvas.UP)
          selectIndex(index - 1);
        else if (key == Canvas.DOWN)
          selectIndex(index + 1);
        else if (key == Canvas.FIRE)
          handleKey(key);
        break;
      }
    case 4:
      // UP and DOWN move the row by -1 and +1, LEFT moves the column -1 and RIGHT moves it +1.
      // FIRE fires the current command.
      if (key == Canvas.UP)
        selectIndex(findCursor(0, -1));
      else if (key == Canvas.DOWN)
        selectIndex(findCursor(0, 1));
      else if (key == Canvas.LEFT)
        selectIndex(findCursor(-1, 0));
      else if (key == Canvas.RIGHT)
        selectIndex(findCursor(1, 0));
      else if (key == Canvas.FIRE)
        this.owner.pendingCommand = currentCommand();
      break;
    case 6:
    case 11:
    case 12:
    case 13:
    case 15:
    case 16:
    case 18:
    case 20:
    case 21:
      // Text screens only request a scroll; paintText applies it and resets scrollRequest.
      if (key == Canvas.UP)
        this.owner.scrollRequest = -1;
      else if (key == Canvas.DOWN)
        this.owner.scrollRequest = 1;
      else if (key == Canvas.FIRE)
        this.owner.pendingCommand = currentCommand();
      break;
    case 3:
    case 7:
    case 8:
    case 10:
    case 14:
    case 19:
      if (key == Canvas.UP)
        selectIndex(this.cursor - 1);
      else if (key == Canvas.DOWN)
        selectIndex(this.cursor + 1);
      else if (key == Canvas.FIRE)
        this.owner.pendingCommand = currentCommand();
      break;
    case 1:
    case 22:
      if (key == Canvas.FIRE)
        this.owner.pendingCommand = currentCommand();
      break;
    default:
      break;
    }
  }

  // Finds the next place on the map's 4 x 4 grid in the given direction.
  private int findCursor(int dx, int dy)
  {
    // The row is read from the high 16 bits and the column from the low 16 bits, the same layout
    // selectIndex hands to placeAt as (low, high).
    int row = this.cursor >> 16;
    int y = row + dy;
    int col = this.cursor & 0xFFFF;
    int x = col + dx;
    boolean blocked = true;
    // Vertical move: scans the current column from the next row onward in direction dy, then each
    // column to its right from the same starting row, stopping at the first cell whose placeAt is
    // not 15. From row 1, column 2, moving down tries (2, 2), (2, 3), (3, 2) and (3, 3).
    if (dy != 0)
    {
      for (x = col; x < 4; x++)
      {
        for (; (y >= 0) && (y < 4); y += dy)
        {
          if (this.owner.investigation.placeAt(x, y) != 15)
          {
            blocked = false;
            break;
          }
        }
        if (!blocked)
          break;
        y = row + dy;
      }
    }
    // Horizontal move: scans the current row from the next column onward in direction dx, then
    // each row above it, with the same test.
    if (dx != 0)
    {
      blocked = true;
      for (y = row; y >= 0; y--)
      {
        for (; (x >= 0) && (x < 4); x += dx)
        {
          if (this.owner.investigation.placeAt(x, y) != 15)
          {
            blocked = false;
            break;
          }
        }
        if (!blocked)
          break;
        x = col + dx;
      }
    }
    // If neither scan finds a cell, the cursor stays where it was.
    if (blocked)
    {
      x = col;
      y = row;
    }
    // Repacks the row into the high 16 bits and the column into the low 16; column 2, row 3 gives
    // 3 * 65536 + 2 = 196610.
    this.cursor &= 65535;
    this.cursor |= y << 16;
    this.cursor &= -65536;
    this.cursor |= x;
    return this.cursor;
  }

  public final void keyReleased(int key)
  {
  }

  /**
   * Confirms the current screen, mostly by choosing nextState and clearing; mode 2 instead acts on
   * its page through handleKey and keeps its state. Screens that open a detail set savedCursor to
   * the chosen row, which the detail reads and the list later restores.
   */
  public final void select()
  {
    boolean reset = true;
    switch (this.mode)
    {
    case 1:
      this.nextState = 2;
      break;
    case 2:
      handleKey(Canvas.FIRE);
      reset = false;
      break;
    // Menu rows 0 to 4 open modes 4, 8, 6, 7 and 10; only the row for mode 6 saves its position
    // here, because back() from the other modes sets its own.
    case 3:
      switch (this.cursor)
      {
      case 0:
        this.nextState = 4;
        break;
      case 1:
        this.nextState = 8;
        break;
      case 2:
        this.nextState = 6;
        this.savedCursor = this.cursor;
        break;
      case 3:
        this.nextState = 7;
        break;
      case 4:
        this.nextState = 10;
        break;
      default:
        break;
      }
      break;
    case 4:
      this.nextState = 1;
      break;
    case 7:
      this.savedCursor = this.cursor;
      this.nextState = 11;
      break;
    case 8:
      this.savedCursor = this.cursor;
      this.nextState = 9;
      break;
    case 10:
      this.savedCursor = this.cursor;
      // Rows 0 to 4 open modes 12, 13, 14, 15 and 17; mode 14 starts its own list at the top, so
      // its saved row is dropped.
      switch (this.cursor)
      {
      case 0:
        this.nextState = 12;
        break;
      case 1:
        this.nextState = 13;
        break;
      case 2:
        this.nextState = 14;
        this.savedCursor = -1;
        break;
      case 3:
        this.nextState = 15;
        break;
      case 4:
        this.nextState = 17;
        break;
      default:
        break;
      }
      break;
    case 14:
      this.savedCursor = this.cursor;
      this.nextState = 16;
      break;
    case 18:
      this.nextState = 19;
      break;
    case 19:
      this.savedCursor = this.cursor;
      this.nextState = 21;
      break;
    case 21:
      // pendingState 21 tells mode 23 to start a new game before saving.
      this.pendingState = this.mode;
      this.nextState = 23;
      break;
    case 22:
      // Returns to the interrupted screen, which rebuilds itself from its saved fields.
      this.nextState = this.pendingState;
      this.pendingState = 0;
      break;
    default:
      break;
    }
    if (reset)
      clear();
  }

  /**
   * Steps back from the current screen. Lists return to their menu with savedCursor set to the row
   * that opens them (3, 1, 4 and 2 for modes 7, 8, 10 and 14), details return to their list, and
   * any mode not listed goes to mode 3. In mode 2 a deeper page goes back one page without
   * clearing.
   */
  public final void back()
  {
    boolean reset = true;
    switch (this.mode)
    {
    case 2:
      if ((this.page == 1) || (this.page == 0))
      {
        this.nextState = 4;
        this.owner.investigation.leavePlace();
      }
      else
      {
        handleKey(48);
        reset = false;
      }
      break;
    // From the menu, mode 23 saves with investigation.saved set and returns to the main menu.
    case 3:
      this.nextState = 23;
      break;
    case 7:
      this.savedCursor = 3;
      this.nextState = 3;
      break;
    case 8:
      this.savedCursor = 1;
      this.nextState = 3;
      break;
    case 9:
      this.nextState = 8;
      break;
    case 10:
      this.savedCursor = 4;
      this.nextState = 3;
      break;
    case 11:
      this.nextState = 7;
      break;
    // Falls through to the shared return to mode 10, with row 2 restored.
    case 14:
      this.savedCursor = 2;
    case 12:
    case 13:
    case 15:
    case 17:
      this.nextState = 10;
      break;
    case 16:
      this.nextState = 14;
      break;
    case 19:
      // In mode 19, back opens mode 20 for the highlighted row rather than leaving.
      this.savedCursor = this.cursor;
      this.nextState = 20;
      break;
    case 20:
      this.nextState = 19;
      break;
    default:
      this.nextState = 3;
      break;
    }
    if (reset)
      clear();
  }

  /**
   * Ends the current screen: resets every per-screen field, drops the shared images and text held
   * by owner, sets bit 1 for a full repaint and removes all commands. mode becomes 0, so the next
   * update() switches to nextState. The saved fields and pendingState are kept for the screen
   * being returned to.
   */
  private void clear()
  {
    this.started = false;
    this.mode = 0;
    this.page = 0;
    this.cursor = 0;
    this.count = 0;
    this.line = null;
    this.scrollX = 6;
    this.lastPaintTime = 0L;
    this.lastScrollTime = 0L;
    this.hint = null;
    this.choices = null;
    this.boxWidth = 0;
    this.boxX = 0;
    this.boxY = 0;
    // background is dropped here, and drawBackground builds a new one for the next screen.
    this.owner.background = null;
    this.owner.textLines = null;
    this.owner.scrollOffset = 0;
    this.owner.scrollRequest = 0;
    this.owner.labelImages = null;
    this.owner.labels = null;
    this.thumbs = null;
    this.textImage = null;
    this.current = null;
    this.flags = 0;
    this.flags |= 1;
    removeCommands();
    System.gc();
  }

  /**
   * Forces every part to redraw on the next paint.
   */
  public final void repaintAll()
  {
    this.flags |= 1;
  }

  /**
   * Adds the screen's commands to owner.canvas after clear() has removed the old ones. It adds
   * currentCommand() if there is one, plus mainCommand in mode 3, menuCommand in mode 4,
   * fileCommand in mode 19, nothing more in modes 1, 18, 21 and 22, and backCommand in every other
   * mode.
   */
  private void updateCommands()
  {
    Command command = currentCommand();
    if (command != null)
      this.owner.canvas.addCommand(command);
    switch (this.mode)
    {
    case 1:
    case 18:
    case 21:
    case 22:
      break;
    case 3:
      this.owner.canvas.addCommand(this.owner.mainCommand);
      break;
    case 4:
      this.owner.canvas.addCommand(this.owner.menuCommand);
      break;
    case 19:
      this.owner.canvas.addCommand(this.owner.fileCommand);
      break;
    case 2:
    default:
      this.owner.canvas.addCommand(this.owner.backCommand);
      break;
    }
  }

  /**
   * Returns the command FIRE triggers: okCommand in modes 1, 18, 21 and 22, selectCommand in modes
   * 2, 3, 10 and 19, goCommand in mode 4, and viewCommand in modes 7, 8 and 14 only when they have
   * rows; null otherwise.
   */
  private Command currentCommand()
  {
    Command command = null;
    switch (this.mode)
    {
    case 1:
    case 18:
    case 21:
    case 22:
      command = this.owner.okCommand;
      break;
    case 3:
    case 10:
    case 19:
    case 2:
      command = this.owner.selectCommand;
      break;
    case 4:
      command = this.owner.goCommand;
      break;
    case 7:
    case 8:
    case 14:
      if (this.count > 0)
        command = this.owner.viewCommand;
      break;
    default:
      break;
    }
    return command;
  }

  /**
   * Removes all eight commands from owner.canvas, whichever were added, so none carries over to
   * the next screen.
   */
  private void removeCommands()
  {
    this.owner.canvas.removeCommand(this.owner.backCommand);
    this.owner.canvas.removeCommand(this.owner.mainCommand);
    this.owner.canvas.removeCommand(this.owner.fileCommand);
    this.owner.canvas.removeCommand(this.owner.menuCommand);
    this.owner.canvas.removeCommand(this.owner.selectCommand);
    this.owner.canvas.removeCommand(this.owner.okCommand);
    this.owner.canvas.removeCommand(this.owner.goCommand);
    this.owner.canvas.removeCommand(this.owner.viewCommand);
  }
}
