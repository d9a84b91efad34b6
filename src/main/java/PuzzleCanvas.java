/*
 * Runs a 4x4 sliding letter puzzle on a game canvas. The constructor picks German or English texts
 * from the locale, draws the solved board and keeps it as the target. The first key press shuffles
 * the 16-character board string and starts play. After that, each arrow key swaps the space with a
 * neighbouring letter in the string and patches the screen by copying pixels rather than redrawing
 * it. The state field links these steps: 0 waits with the board shown, 1 plays, and -1 exits on
 * the next key.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

/* Sliding letter puzzle: move the letters on a 4x4 board with the arrow keys
until the slogan reads correctly. German or English depending on the system locale.
*/

public final class PuzzleCanvas extends GameCanvas implements CommandListener {

  /**
   * Each slogan fills the cells row by row, and its single space is the empty cell that keyPressed
   * finds with indexOf.
   */
  private String germanSlogan = "FREIOHNENIKOTIN "; // must be 16 characters
  private String englishSlogan = "LESSRAINMORESUN "; // must be 16 characters
  /**
   * Current cell contents at index row*4+column; moveTile replaces the whole string after each
   * move.
   */
  private String board;
  /**
   * Solved layout; a move that makes board equal to it ends the round.
   */
  private String target;
  private int moves;
  private int state;
  private Graphics graphics;
  private Command exitCommand;
  private Command infoCommand;
  private Display display;
  private MIDlet midlet;
  private StringBuffer boardBuffer;
  private boolean german;
  private int tileColor;
  private int backgroundColor;
  /**
   * tileSize starts as the font height and becomes the on-screen cell size after zooming; offsetX
   * and offsetY are the top-left corner of the drawn grid.
   */
  private int tileSize, offsetX, offsetY;
  private int width;
  private int height;
  /**
   * Zoom factor, which is also the scaled width of a grid line; moveTile uses it to keep grid
   * lines out of its copies and fills.
   */
  private int borderWidth;
  private int fontHeight;
  private int minSide;
  private String movesLabel;
  private String readyText;
  /**
   * Any non-empty value makes showResult end the app and makes moveTile stop play after 127 moves.
   */
  private String edition = "demo"; // no empty string for registered full version
  private String endOfText;
  private String instructions;

  public PuzzleCanvas(MIDlet midlet) {
    super(false);
    this.midlet = midlet;

    display = Display.getDisplay(this.midlet);
    graphics = getGraphics();
    fontHeight = Font.getDefaultFont().getHeight();

    String locale = System.getProperty("microedition.locale");
    german = false;

    // Only locales starting with de switch to German; a missing property keeps English.
    if (locale != null && locale.startsWith("de")) {
      german = true;
    }

    if (german) {
      board = germanSlogan;
      exitCommand = new Command("ENDE", Command.EXIT, 0);
      readyText = "Fertig";
      movesLabel = "Züge: ";
      instructions = "Mit Pfeiltasten\nBuchstaben verschieben,\nbis das Motto stimmt";
      endOfText = "Ende der";
      if (edition == "demo") edition = "Demo";
    }
    else {
      board = englishSlogan;
      exitCommand = new Command("END", Command.EXIT, 0);
      readyText = "Ready";
      movesLabel = "Score: ";
      instructions = "Move the letters\nwith the arrow keys\ntill the slogan is ok";
      endOfText = "end of";
    }
    infoCommand = new Command("INFO", Command.HELP, 1); 
    addCommand(exitCommand);
    addCommand(infoCommand);
    setCommandListener(this);
    
    // Taken before shuffle replaces board, so it holds the unshuffled slogan.
    target = board;
    moves = 0;
    state = 0; // 0 .. show info, 1 .. game, -1 .. die

    // Drawn here so the solved slogan is visible before the first key press shuffles it.
    drawBoard();
    flushGraphics();
  }

  /**
   * The grid is first drawn unscaled at the origin, then copied centred and zoomed. Cell index is
   * row*4+column.
   */
  private void drawBoard() {
    width = getWidth();
    height = getHeight();
    minSide = Math.min(width, height);

    tileColor = 0x00ff00;
    backgroundColor = 0x0000ff;
    Font font = Font.getFont(Font.FACE_SYSTEM, 
      Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    graphics.setFont(font);
    // Cells are as wide as the bold font is tall, so each letter fits into one cell.
    tileSize = font.getHeight();

    graphics.setColor(backgroundColor);          // clear the background
    graphics.fillRect(0, 0, width, height);

    graphics.setColor(tileColor);                // draw the squares
    graphics.fillRect(0, 0, 4*tileSize, 4*tileSize);
    graphics.setColor(0x000000);

    // draw letters in squares
    int npos = 0;
    int nxpos = 0;
    int nypos = 0;
    for (int row=0; row<4; row++) {
      nxpos = 0;
      for (int column=0; column<4; column++) {
        graphics.drawString("" + board.charAt (npos), nxpos+tileSize/2, nypos, Graphics.TOP|Graphics.HCENTER);
        // Each row redraws the same left edges; the right and bottom outer edges come from the two
        // lines after the loop.
        graphics.drawLine (nxpos, 0, nxpos, 4*tileSize-1); // vertical lines
        nxpos += tileSize;
        npos++;
      }
      graphics.drawLine (0, nypos, 4*tileSize-1, nypos);  // horizontal lines
      nypos += tileSize;
    }
    graphics.drawLine (0, 4*tileSize-1, 4*tileSize-1, 4*tileSize-1);
    graphics.drawLine (4*tileSize-1, 0, 4*tileSize-1, 4*tileSize-1);


    // show field centered, zoomed by 3, 2 or 1 depending on the available space
    if (12*tileSize <= minSide) { // enough space for showing zoomed by 3
      offsetX = (width -12*tileSize)/2; // center
      offsetY = (height-12*tileSize)/2;
      slideTilesByThree (offsetX, offsetY, 4*tileSize, 4*tileSize);
      // Erases the parts of the unscaled grid at the origin that the zoomed copy did not cover:
      // the strip above offsetY and the strip left of offsetX.
      fillBorder (offsetX, offsetY, tileSize);
      borderWidth = 3;                  // left or upper border is three pixels
      // From here on, tileSize is the zoomed cell size that moveTile uses for pixel positions.
      tileSize *= borderWidth;
    }
    else if (8*tileSize <= minSide) { // enough space for showing zoomed by 2
      offsetX = (width -8*tileSize)/2; // center
      offsetY = (height-8*tileSize)/2;
      slideTilesByTwo (offsetX, offsetY, 4*tileSize, 4*tileSize);
      fillBorder (offsetX, offsetY, tileSize);
      borderWidth = 2;
      tileSize *= borderWidth;
    }
    else { // show playing field small, only 4x4 tiles plus border
      offsetX = (width -4*tileSize)/2; // center
      offsetY = (height-4*tileSize)/2;
      borderWidth = 1;
      graphics.copyArea (0, 0, 4*tileSize, 4*tileSize, offsetX, offsetY, Graphics.TOP|Graphics.LEFT);
      fillBorder (offsetX, offsetY, tileSize);
    }
  } // drawBoard

  private void fillBorder (int offsetX, int offsetY, int tileSize) {
    graphics.setColor(backgroundColor);
    graphics.fillRect (0, 0, 4*tileSize, offsetY);
    graphics.fillRect (0, offsetY, offsetX, 4*tileSize-offsetY);
  }

  /**
   * Doubles the width x height block at the origin into the area at offsetX, offsetY: each pixel
   * column is copied twice, then each row of the widened result is copied twice. Going from the
   * far edge back means higher targets are written before the lower sources are read, which lets
   * showResult scale a block in place.
   */
  private void slideTilesByTwo (int offsetX, int offsetY, int width, int height) {
    for (int nx=width-1; nx>=0; nx--) {
      graphics.copyArea (nx, 0, 1, height, offsetX+2*nx+1, offsetY, Graphics.TOP|Graphics.LEFT);
      graphics.copyArea (nx, 0, 1, height, offsetX+2*nx, offsetY, Graphics.TOP|Graphics.LEFT);
    }
    for (int ny=height-1; ny>=0; ny--) {
      graphics.copyArea (offsetX, offsetY+ny, 2*width, 1, offsetX, offsetY+2*ny+1, Graphics.TOP|Graphics.LEFT);
      graphics.copyArea (offsetX, offsetY+ny, 2*width, 1, offsetX, offsetY+2*ny, Graphics.TOP|Graphics.LEFT);
    }
  }

  /**
   * Uses the same scheme as slideTilesByTwo with three copies, so source column nx lands at
   * offsetX+3nx through offsetX+3nx+2.
   */
  private void slideTilesByThree (int offsetX, int offsetY, int width, int height) {
    for (int nx=width-1; nx>=0; nx--) {
      graphics.copyArea (nx, 0, 1, height, offsetX+3*nx+2, offsetY, Graphics.TOP|Graphics.LEFT);
      graphics.copyArea (nx, 0, 1, height, offsetX+3*nx+1, offsetY, Graphics.TOP|Graphics.LEFT);
      graphics.copyArea (nx, 0, 1, height, offsetX+3*nx, offsetY, Graphics.TOP|Graphics.LEFT);
    }
    for (int ny=height-1; ny>=0; ny--) {
      graphics.copyArea (offsetX, offsetY+ny, 3*width, 1, offsetX, offsetY+3*ny+2, Graphics.TOP|Graphics.LEFT);
      graphics.copyArea (offsetX, offsetY+ny, 3*width, 1, offsetX, offsetY+3*ny+1, Graphics.TOP|Graphics.LEFT);
      graphics.copyArea (offsetX, offsetY+ny, 3*width, 1, offsetX, offsetY+3*ny, Graphics.TOP|Graphics.LEFT);
    }
  }

  /**
   * Builds a random permutation: order marks the cells already picked, and the letter of each
   * newly picked cell is appended to shuffled.
   */
  private void shuffle() {
    String shuffled = "";
    if (board.length() == 16) {
      int[] order = new int[16];
      for (int nx=0; nx<16; nx++) 
        order [nx] = -1;
      Random generator = new Random ();
      int newPos = 0;
      int oldPos;
      while (newPos<16) {
        oldPos = Math.abs (generator.nextInt()) % 16;
        // Indices already taken are rejected, so the loop keeps drawing until every cell has been
        // picked once.
        if (order [oldPos] == -1) {
          order [oldPos] = newPos;
          shuffled += board.charAt (oldPos);
          newPos += 1;
        }
      }
    }
    board = shuffled;
    drawBoard();
    // State 1 makes the arrow keys move tiles instead of reshuffling.
    state = 1;
    flushGraphics();
  }

  /** navigate with arrow keys: swap space with nearby letter */
  
  public final void keyPressed (int key) {
    if (state == -1) {
      midlet.notifyDestroyed(); // just terminate
    }
    // Maps device key codes to game actions, so the directions work on any keypad layout.
    key = getGameAction(key);
    // The row and column of the space decide which neighbour can slide into it.
    int npos = board.indexOf(' ');
    int row = npos / 4;
    int column = npos % 4;
    switch (key) {
      // Keys name the direction the letter travels: UP pulls the letter below the space upward, so
      // it needs row < 3. In state 0, any of these keys shuffles instead.
      case UP :
        if (state == 0) { 
          shuffle(); 
        }
        else if (row < 3)
          moveTile (npos, row+1, column);
        break;
      case RIGHT :
        if (state == 0) { 
          shuffle(); 
        }
        else if (column > 0) 
         moveTile (npos, row, column-1);
       break;
      case LEFT :
        if (state == 0) { 
          shuffle(); 
        }
        else if (column < 3)
          moveTile (npos, row, column+1);
        break;
      case DOWN :
        if (state == 0) { 
          shuffle(); 
        }
        else if (row > 0)
          moveTile (npos, row-1, column);
        break;
      // FIRE only shuffles; during play it does nothing.
      case FIRE :
        if (state == 0) { 
          shuffle(); 
        }
        break;
    } // switch
  } // keyPressed

  /**
   * npos1 is the space cell. The letter at row2, column2 moves into it and its old cell
   * becomes the space.
   */
  private void moveTile (int npos1, int row2, int column2) {
    // row2<<2 equals row2*4. Example: with the space at 10 (row 2, column 2), DOWN gives row2 1
    // and npos2 6, so the letter in cell 6 moves to 10 and cell 6 becomes the space.
    int  npos2 = (row2<<2)+column2;
    boardBuffer = new StringBuffer (board);
    char ch = board.charAt (npos2);
    boardBuffer.setCharAt (npos2, ' ');
    boardBuffer.setCharAt (npos1, ch);
    board = boardBuffer.toString();
    int row1 = npos1/4;
    int column1 = npos1%4;
    // Copies the letter's cell without its last borderWidth pixels, so the outer edge line of the
    // last row or column is not overwritten.
    graphics.copyArea (column2*tileSize+offsetX, row2*tileSize+offsetY, tileSize-borderWidth, tileSize-borderWidth, 
      column1*tileSize+offsetX, row1*tileSize+offsetY, Graphics.TOP|Graphics.LEFT);
    graphics.setColor (tileColor);
    // Fills only the interior of the old cell, inside its grid lines, so it shows as the empty
    // cell.
    graphics.fillRect (column2*tileSize+offsetX+borderWidth, row2*tileSize+offsetY+borderWidth, tileSize-borderWidth-borderWidth, tileSize-borderWidth-borderWidth);
    flushGraphics();
    moves += 1;
    // Checked after every move, so the round ends on the move that restores the slogan.
    if (board.equals (target)) {
      showResult (graphics, moves);
    }
    else if (edition != ""  &  moves == 127) {
      // the demo ends after 127 moves
      showResult (graphics, moves);
    }
  } // moveTile

  /**
   * Writes two lines centred in the top-left quarter, then doubles that quarter in place, so the
   * message fills the screen at twice the size. State -1 makes the next key exit; state 0 makes
   * the next key shuffle again.
   */
  private void showResult (Graphics graphics, int moves) {
    graphics.setColor (backgroundColor);
    graphics.fillRect (0, 0, width/2, height/2);
    graphics.setColor (0xffffff);
    if (edition != "") {
      graphics.drawString (endOfText, width/4, height/4-fontHeight, Graphics.TOP|Graphics.HCENTER);
      graphics.drawString (edition, width/4, height/4, Graphics.TOP|Graphics.HCENTER);
      state = -1;
    }
    else {
      graphics.drawString (readyText, width/4, height/4-fontHeight, Graphics.TOP|Graphics.HCENTER);
      graphics.drawString (movesLabel+Integer.toString(moves), width/4, height/4, Graphics.TOP|Graphics.HCENTER);
      state = 0;
    }
    slideTilesByTwo (0, 0, width/2, height/2);
    // Reset here so the next round counts from zero.
    this.moves = 0;
    flushGraphics();
  } // showResult

  /**
   * EXIT ends the MIDlet; HELP shows an alert with the instructions for the chosen language, which
   * stays until the user dismisses it.
   */
  public final void commandAction (Command command, Displayable displayable) {
    if (command.getCommandType() == Command.EXIT) {
      midlet.notifyDestroyed();
    }
    if (command.getCommandType() == Command.HELP) {
      String title = "Abcpuzzle 2.0 (demo)";
      Alert alert = new Alert (title);
      alert.setTimeout (Alert.FOREVER);
      try {
        // If the image cannot be loaded, the alert is still shown, without a picture.
        alert.setImage (Image.createImage ("/info.png"));
      } catch (IOException ex) {
      }
      alert.setString (instructions+"\n"+"www.puzzleapps.example\n"+"info@puzzleapps.example\n"+"(c) 2011 Puzzle Apps");
      // With the one-argument setCurrent, the display returns to this canvas when the alert is
      // dismissed.
      display.setCurrent (alert);
    }
  } // commandAction

  
} // PuzzleCanvas
