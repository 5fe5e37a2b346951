/*
 * Runs one game on an 8x8 grid: the player moves a cursor with keys, selects a ball, and sends it
 * along a shortest free path found by a breadth-first search, and every 2x2 square of one colour
 * that then includes the target cell is removed and scored. Each board byte encodes its cell: 0..6
 * a ball colour, -1 empty, -100..-94 a shadow of an upcoming ball (its colour minus 100), and
 * -50..-44 a ball flashing before removal. Upcoming balls sit on the board as shadows from the
 * moment they are drawn, and resolveSpawn turns them into real balls after a move that scores
 * nothing. A background thread repaints the cursor and the blinking selected ball about every 100
 * ms, while moves and animations run inside the key handler and pause it with sleeps. After each
 * select press the board, a one-step undo snapshot and the score are saved to a record store, and
 * static helpers also keep the high score and the show-next option.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * A canvas to manage and display gameboard of
 * Lines. This canvas handles the game logic and the
 * different timers.
 */
public class BoardCanvas extends FullCanvas implements CommandListener, Runnable
                                                     ,GameConstants
{
    // The number of frames of the selected ball's blinking
    static final int         selectedBallFrameCount = selectedBallFrames.length;

    // Reference to the connected main midlet
    Lines                    owner;
    
    // Cached style and font objects
    Font                     font          = null;
    /**
     * The repaint thread started by the constructor; run keeps looping only while this is non-null
     * and gameOver is false.
     */
    Thread                   thread        = null;

    // Image for down caching
    private Image            cellImage     = null;
    /**
     * Sprite sheet of 7x7 cells: the column is the animation frame and the row is the ball colour,
     * as drawBall's offsets show.
     */
    private Image            spriteImage   = null;

    // Current position of the cursor
    int                      cursorX;
    /**
     * Cursor cell indices, kept within 0..7 by the moveCursor methods.
     */
    int                      cursorY;
    
    // Position of the selected ball, -1 if none is selected
    int                      selectedX;
    /**
     * selectedX alone decides whether a ball is selected; the code sets only selectedX back to -1
     * and leaves selectedY untouched.
     */
    int                      selectedY;

    // Animation and makeMove variables
    boolean                  cursorVisible = true;
    /**
     * Counts ticks; paintCell uses it modulo selectedBallFrameCount to pick the blink frame of the
     * selected ball.
     */
    int                      frameCount;
    /**
     * Sprite column used for shadows: resolveSpawn sets 1 for the spawn pause and 2 while new
     * shadows wait for the next turn.
     */
    int                      animPhase;
    /**
     * Sprite column for cells being removed; blinkCells steps it through 3 and then 4.
     */
    int                      flashPhase;

    // BColored Balls and the board
    private byte[][]         board         = new byte[8][8];
    /**
     * Breadth-first distances from the selected ball, -1 where not reached; markPath adds 100 to
     * the cells of the chosen path so moveBall can follow them.
     */
    private byte[][]         pathMap       = new byte[8][8];
    /**
     * Colours 0..6 of the shadows currently on the board, or -1 for a slot whose ball found no
     * free cell.
     */
    private byte[]           nextBalls     = new byte[3];

    /**
     * Snapshot taken by saveUndo just before a move; with undoScore and undoNext it allows exactly
     * one step back.
     */
    private byte[][]         undoBoard     = new byte[8][8];
    private boolean          canUndo       = false;
    private int              undoScore;
    private byte[]           undoNext      = new byte[3];

    // Has the game has terminated?
    private boolean          gameOver;
    
    // Should we show next ball tips during the game?
    private boolean          showNext;
    
    // The accumulated score during the game
    private int              score;

    ///////////////////////////////////////////////////
    ///////////////////////////////////////////////////
    ///////////////////////////////////////////////////

    static final int[]       deltaX        = new int[]
                               { -1,  0,  1,  0 };

    /**
     * deltaX and deltaY are read in pairs: index 0 is left, 1 up, 2 right, 3 down.
     */
    static final int[]       deltaY        = new int[]
                               {  0, -1,  0,  1 };

    /**
     * Shared generator for shadow colours and for the free cells they land on.
     */
    private static final Random random     = new Random();

    ///////////////////////////////////////////////////
    ///////////////////////////////////////////////////
    ///////////////////////////////////////////////////
    //
    // Construction and initialization:
    //

   /**
    * The only constructor of this class.
    */
	BoardCanvas(Lines owner)
	{
        // The board is built and spawned before the thread starts, so the first tick already sees
        // a complete board.
        this.owner   = owner;

        // Loading resources:
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

        // Without both images nothing can be drawn, so a load failure ends the application.
        try
        {
            // Loading images
            cellImage   = Image.createImage("/cell.png"    );
            spriteImage = Image.createImage("/sprites.png");
        }
        catch (IOException e)
        {
            System.err.println(e + "");
            System.exit(1);
        }
        
        // No ball is selected at the start.
        selectedY = selectedX = -1;

        // Preparing the empty game board.
        for (int x = 0; x < 8 ; x++)
        for (int y = 0; y < 8 ; y++)
        {
            // Every cell starts empty before any ball is placed.
            board[x][y] = -1;
        }

        // Resetting all important game data.
        score = 0;
        
        // The first batch of shadows is turned into real balls at once, and the second batch stays
        // as shadows to show the balls of the first turn.
        prepareNextBalls();
        resolveSpawn();
        prepareNextBalls();
        
        // A fresh game has nothing to undo; loadBoard may overwrite these values later.
        canUndo  = false;
        gameOver = false;

        // Loading options from persistent storage
        loadSettings();
        
        (thread = new Thread(this)).start();
	}

    final void loadSettings()
    {
        // Reads the Options record again, so it can be called after saveOptions to apply a changed
        // setting.
        showNext = isNextEnabled();
	}

	// Do nothing here
    public void commandAction(Command c, Displayable d)
    {
    }

    ///////////////////////////////////////////////////
    ///////////////////////////////////////////////////
    ///////////////////////////////////////////////////
    //
    // Painting contents methods:
    //
    
    public void paint(Graphics g)
    {
        // The background is cleared first and the cursor is painted last, so the red frame stays
        // on top of the cell it marks.
        g.setColor(0xC4C4C4);
        g.fillRect(0, 0, getWidth(), getHeight());
        
        paintContents(g);
        paintCursor  (g);
    }
    
    private static final boolean rectsOverlap(
                                int rx1, int ry1, int rw1, int rh1,
                                int rx2, int ry2, int rw2, int rh2) {
        
        // Edges count as touching: a rectangle at x 0 with width 5 and one at x 5 overlap, because
        // 5 <= 0 + 5.
        if (rx2 <= rx1 + rw1 &&
            ry2 <= ry1 + rh1 &&
            rx1 <= rx2 + rw2 &&
            ry1 <= ry2 + rh2) return true;
        return false;
    }

    private final void paintBoard(Graphics g, int rx, int ry, int rw, int rh)
    {
        // Not checking for foreground colliding
        for (int x = 0; x < 8; x++)
        for (int y = 0; y < 8; y++)
        {
            // Every cell is redrawn on each paint, whatever the clip, while the panels below are
            // skipped when outside the clip.
            paintCell(g, x, y);
        }
    }
    
    private final void paintStatusBar(Graphics g, int rx, int ry, int rw, int rh)
    {
        // The status bar spans the top 95x10 pixels and is repainted only when it meets the clip.
        if (rectsOverlap(rx, ry, rw, rh, 0,
                                         0, 95, 10))
        {
            String scoreString = score + "";
        
            g.setColor(0x8A8A8A);
            g.fillRect(0, 0, 95, 10);
    
            g.setFont  (font);
            g.setColor (0x000000);
    
            // The score ends at x 40 and the label at x 64; the three next balls follow at x 67,
            // 74 and 81, drawn with sprite frame 7.
            g.drawString(scoreString, 40, 0, Graphics.TOP | Graphics.RIGHT);
            if (showNext) { g.drawString("next" , 64, 0, Graphics.TOP | Graphics.RIGHT); }
    
            for (int i = 0; i < 3; i++)
            {
                int x = 67 + i * 7,
                    y = 2;
    
                // Slots holding -1 had no free cell and are left blank.
                if (showNext && nextBalls[i] >= 0)
                {
                    drawBall(g, x, y, nextBalls[i], 7);
                }
            }
        }
    }

    private final void clearLeftPanel(Graphics g, int rx, int ry, int rw, int rh)
    {
        // The board covers x 5..60 and y 11..66 (8 cells of 7 pixels from cellToX and cellToY), so
        // this strip and the two below frame it.
        if (rectsOverlap(rx, ry, rw, rh, 0,
                                         11,
                                         5,
                                         84))
        {
            g.setColor(0xC4C4C4);
            g.fillRect(
                0,
                11,
                5,
                84);
        }
    }
    
    private final void clearRightPanel(Graphics g, int rx, int ry, int rw, int rh)
    {
        // Area to the right of the board.
        if (rectsOverlap(rx, ry, rw, rh, 61,
                                         11,
                                         34,
                                         54))
        {
            g.setColor(0xC4C4C4);
            g.fillRect(
                61,
                11,
                34,
                54);
        }
    }

    private final void clearBottomPanel(Graphics g, int rx, int ry, int rw, int rh)
    {
        // Area below the board.
        if (rectsOverlap(rx, ry, rw, rh, 5,
                                         67,
                                         56,
                                         28))
        {
            g.setColor(0xC4C4C4);
            g.fillRect(
                5,
                67,
                56,
                28);
        }
    }

    private final void paintDivider(Graphics g, int rx, int ry, int rw, int rh)
    {
        // A line in the background colour at y 10 and a black line at y 11 separate the status bar
        // from the board.
        if (rectsOverlap(rx, ry, rw, rh, 5,
                                         10,
                                         95, 1))
        {
            g.setColor(0xC4C4C4);
            g.setStrokeStyle(Graphics.SOLID);
            g.drawLine(0,
                       10,
                       95, 10);
            g.setColor(0x000000);
            g.drawLine(0,
                       11,
                       95, 11);
        }
    }
    
    private final void paintContents(Graphics g)
    {
        // The clip is the dirty region of the current repaint; each helper compares its own area
        // against it.
        int rx = g.getClipX     ();
        int ry = g.getClipY     ();
        int rw = g.getClipWidth ();
        int rh = g.getClipHeight();
        
        // Panels and the divider are painted after the board, so they are drawn over it.
        paintBoard     (g, rx, ry, rw, rh);
        paintStatusBar (g, rx, ry, rw, rh);
        
        clearLeftPanel (g, rx, ry, rw, rh);
        clearRightPanel(g, rx, ry, rw, rh);
        clearBottomPanel(g, rx, ry, rw, rh);
        
        paintDivider(g, rx, ry, rw, rh);
    }
    
    /////////////////////////////////////////////////////

    private final boolean isPhaseTwo(int phase)
    {
        // Phase 2 is the waiting state of shadows between turns.
        return (phase == 2);
    }

    ///////////////////////////////////////////////////
    ///////////////////////////////////////////////////
    ///////////////////////////////////////////////////
    //
    // Drawing sprites:
    //

	private final void drawBall(Graphics g, int dx, int dy, byte v, int animPhase)
	{
	    // The sheet is moved up and left so only the wanted 7x7 cell falls into the clip: colour 3
	    // in frame 1 at (12,18) draws the image at (5,-3).
	    int animOffset = animPhase * 7,
	        colorOffset = v        * 7;
        
		g.setClip(
		            dx,
		            dy,
		            7,
		            7
		);
        
		g.drawImage(spriteImage,
		            dx - animOffset,
		            dy - colorOffset,
		            Graphics.LEFT | Graphics.TOP
		);
        
		// The clip is then set to a fixed area, not to the clip the caller had before.
		g.setClip(0, 0, 95, 65);
	}

    private final void drawCell(Graphics g, int dx, int dy)
    {
        g.drawImage(cellImage, dx, dy, Graphics.LEFT | Graphics.TOP);
    }

    private final void paintCell(Graphics g, int x, int y)
    {
        // The cell's byte is decoded by range, as described on the board field.
        int dx = cellToX(x),
            dy = cellToY(y);

        byte v = board[x][y];

        if (v >= 0)
        {
            // The selected ball cycles through selectedBallFrames as tick advances frameCount.
            if (selectedX == x && selectedY == y)
            {
                drawBall(g, dx, dy, v, selectedBallFrames[frameCount % selectedBallFrameCount]);
            }
            else
            {
                // Frame 1 is the normal still ball.
                drawBall(g, dx, dy, v, 1);
            }
        }
        else if (v == -1)
        {
            drawCell(g, dx, dy);
        }
        else if (v < -50) // Newly spawned ball
        {
            // When next balls are hidden, waiting shadows are drawn as empty cells; during the
            // spawn pause (phase 1) they are still shown.
            if (isPhaseTwo(animPhase) && (!showNext))
            {
                // Empty cell
                drawCell(g, dx, dy);
            }
            else
            {
                // Adding 100 turns the shadow value back into its colour, e.g. -97 becomes colour
                // 3.
                drawBall(g, dx, dy, (byte) (v + 100), animPhase);
            }
        }
        else
        {
            // Animate afterlife too!
            drawBall(g, dx, dy, (byte) (v + 50), flashPhase);
        }
    }

    ///////////////////////////////////////////////////
	
    /**
     * Convert an x-index board-position to
     * board x-coordinate.
     */
    private final int cellToX(int cx)
    {
        // Cells are 7 pixels wide with a 5-pixel left margin, so column 7 starts at x 54.
        return (cx * 7 + 5);
    }

    /**
     *  Convert a y-index board-position to
     *  board y-coordinate.
     */
    private final int cellToY(int cy)
    {
        // Rows start below the 11-pixel status bar and divider, so row 0 is at y 11.
        return (cy * 7 + 11);
    }

    /**
     * Paint the cursor as a red frame
     * around the current cell.
     */
    private final void paintCursor(Graphics g)
    {
        // A 6x6 drawRect covers 7x7 pixels, which is exactly one cell.
        if (cursorVisible)
        {
            int dx = cellToX(cursorX);
            int dy = cellToY(cursorY);

            g.setStrokeStyle(Graphics.SOLID);
            g.setColor(0xFF0000);
            g.drawRect(
                dx,
                dy,
                6,
                6
            );
        }
    }

    //
    ///////////////////////////////////////////////////
    ///////////////////////////////////////////////////
    ///////////////////////////////////////////////////
    //
    // Control and game-logic related methods:
    //
    
    protected void keyPressed(int keyCode)
    {
        // The cursor is hidden and its old cell repainted before moving, so no frame is left
        // behind at the old position.
        cursorVisible = false;
        repaintCursor();

        switch (keyCode)
        {
            // -7 leaves the board for the main menu; the game keeps its state.
            case -7:
                owner.showMainMenu();
            break;
            
            case -1:
            case '2':
                moveCursorUp();
            break;
            
            case -4:
            case '6':
                moveCursorRight();
            break;
            
            case -2:
            case '8':
                moveCursorDown();
            break;
            
            case -3:
            case '4':
                moveCursorLeft();
            break;
            
            case -5:
            case Canvas.FIRE:
            case KEY_NUM5:
                handleSelect();
                repaint();
            break;
            
            // Diagonal keys make two clamped moves, so at an edge only the free axis changes.
            case '3':
                moveCursorUp();
                moveCursorRight();
            break;
            case '1':
                moveCursorUp();
                moveCursorLeft();
            break;
            case '9':
                moveCursorDown();
                moveCursorRight();
            break;
            case '7':
                moveCursorDown();
                moveCursorLeft();
            break;
            
            default:
            break;
        }

        // The cursor is shown again at its new cell.
        cursorVisible = true;
        repaintCursor();
    }

    final boolean isGameOver()
    {
        return gameOver;
    }

    private static final int packCell(int x, int y)
    {
        // x goes into the high byte and y into the low byte: (3,5) packs to 773, and >> 8 and &
        // 0xFF unpack it.
        return ((x << 8) + y);
    }

    private final boolean hasPath()
    {
        // Breadth-first search from the selected ball, layer by layer, so every reached cell holds
        // its shortest step count.
        for (int i = 0; i < 8; i++)
        for (int j = 0; j < 8; j++)
        {
            pathMap[i][j] = -1;
        }

        // The ball's own cell is distance 0; markPath's walk ends on it.
        pathMap[selectedX][selectedY] = 0;

        Vector frontier = new Vector();
        frontier.addElement(new Integer(packCell(selectedX, selectedY)));

        int distance = 1;
        while (!frontier.isEmpty())
        {
            Vector nextFrontier = new Vector();
            Enumeration elements = frontier.elements();
            while (elements.hasMoreElements())
            {
                int packed = ((Integer) elements.nextElement()).intValue();
                int fromX = packed >> 8;
                int fromY = packed & 0xFF;

                // Check all possible paths at once
                for (int i = 0; i < 4; i++)
                {
                    int cx = fromX + deltaX[i];
                    int cy = fromY + deltaY[i];

                    if (cx >= 0 && cx < 8 &&
                        cy >= 0 && cy < 8)
                    {
                        // Empty cells and shadows can be passed; cells holding balls block.
                        if (board[cx][cy] < 0 && pathMap[cx][cy] == -1)
                        {
                            pathMap[cx][cy] = (byte) distance;

                            nextFrontier.addElement(
                                new Integer(packCell(cx, cy)));
                        }

                        // Finding the cursor cell as a neighbour ends the search; handleSelect
                        // calls this only when that cell holds no ball, so it has just received
                        // its distance above.
                        if (cursorX == cx && cursorY == cy) return true;
                    }
                }
            }

            // All cells found in one pass of the inner loop get the same distance, one more than
            // the layer they came from.
            distance++;
            frontier.removeAllElements();
            frontier     = nextFrontier;
        }

        return false;
    }

    /**
      * We can undo the last turn
      */
    final boolean hasUndoState()
    {
        // True from a move until an undo; loading a board sets it from the saved flag.
        return canUndo;
    }

    private final void copyBoard(byte[][] a, byte[][] b)
    {
        for (int x = 0; x < 8; x++)
        for (int y = 0; y < 8; y++)
        {
            b[x][y] = a[x][y];
        }
    }

    private final void saveUndo()
    {
        // The snapshot includes the shadows on the board, so undo also brings back the upcoming
        // balls where they were.
        copyBoard(board, undoBoard);
        undoScore = score;
        System.arraycopy(nextBalls, 0, undoNext, 0, 3);
        canUndo = true;
    }

    private final void restoreUndo()
    {
        copyBoard(undoBoard, board);
        score = undoScore;
        System.arraycopy(undoNext, 0, nextBalls, 0, 3);
        // Only one step is kept, so a second undo has nothing to restore.
        canUndo = false;
    }

    final void undoMove()
    {
        restoreUndo();
        
        // Clearing the selection avoids moving a ball that may no longer be at the old position.
        selectedX = selectedY = -1;
        
        repaint();
    }

    private final void markPath()
    {
        // Walks back from the cursor, each time to a neighbour one step nearer, marking cells with
        // distance plus 100; a distance-3 target gives marks 103, 102, 101 and 100 on the ball's
        // cell.
        int cx = cursorX,
            cy = cursorY;

        int cel = pathMap[cx][cy];

        // Distances reach at most 63, below 100, so marked cells can't be mistaken for unmarked
        // ones.
        pathMap[cx][cy] = (byte) (cel + 100);

        do
        {
            cel--;

            // Looking for the potential next point
            for (int i = 0; i < 4; i++)
            {
                int px = cx + deltaX[i];
                int py = cy + deltaY[i];

                if (px >= 0 && px < 8 &&
                    py >= 0 && py < 8)
                {
                    if (pathMap[px][py] == cel)
                    {
                        cx = px;
                        cy = py;

                        pathMap[cx][cy] = (byte) (cel + 100);

                        break;
                    }
                }
            }
        }
        while (cel > 0);
    }
    
    /**
      * Do a move from one cursor position to the other
      * and return the tyep of the new ball under the
      * cursor at the end of the move for preseerving it
      * after lining up.
      * 
      * 
      * @return the type of the new ball to place or -1 if it
      *         was a clear cell -> no lining-up needed
      */
    private final byte moveBall()
    {
        // 120 is no cell value, so it flags a step that found no next path cell and ends the walk.
        byte endV    = 120,
             finalV  = -1;

        // Checking final cell type...
        if(board[cursorX][cursorY] != -1)
        {
            // A shadow at the target is remembered so handleSelect can put it back or move it
            // elsewhere.
            finalV = board[cursorX][cursorY];
        }

        // The move is valid so checking the moves to do.
        markPath();

        // markPath must run first: the walk below follows the values 101, 102, ... it wrote.
        byte startV = board[selectedX][selectedY];
    
        // Moving the change cordinates loop
        int cx = selectedX,
            cy = selectedY;

        // Calculating the path nodes to walk through
        int cel = pathMap[cx][cy];
        // The source cell is emptied before the walk so the ball appears only at its current step.
        board[cx][cy] = -1;

        do
        {
            // The sentinel is reset each step; it stays 120 only when no neighbour holds the next
            // mark.
            endV = 120;
            cel++;

            repaintCell(cx, cy);
            
            // Stepping to the next marked cell of the path, carrying
            // the moving ball and remembering what was there before
            for (int i = 0; i < 4; i++)
            {
                int px = cx + deltaX[i];
                int py = cy + deltaY[i];
    
                if (px >= 0 && px < 8 &&
                    py >= 0 && py < 8)
                {
                    if (pathMap[px][py] == cel)
                    {
                        cx = px;
                        cy = py;

                        // The cell's real content is kept so shadows passed over are not lost.
                        endV = board[cx][cy];
                        board[cx][cy] = startV;

                        repaintCell(cx, cy);
                        break;
                    }
                }
            }

            // Animation related tasks..
            if(endV != 120)
            {
                // Stopping a bit to see the move
                serviceRepaints();
                // Each step is shown for 100 ms, so a path of 5 cells takes about half a second.
                try   { Thread.sleep(100); }
                catch (InterruptedException ie) { }

                // Temporary putting back the real color to the path
                board[cx][cy] = endV;
            }
        }
        while (endV != 120);

        // Placing the moved ball at the target cell
        board[cursorX][cursorY] = startV;

        // Returning the previous content of the target cell
        return finalV;
    }

    /**
     * Cells outside the board never match, so squares at the edge need no separate checks.
     */
    private boolean isColorAt(int cx, int cy, int c)
    {
        if (cx >= 0 && cx < 8 &&
            cy >= 0 && cy < 8)
            if (board[cx][cy] == c)
                return true;

        return false;
     }

     private void addCell(Vector v, int cx, int cy)
        {
                Integer o = new Integer(packCell(cx, cy));
     
            // Integer equality compares values, so a cell shared by two squares is added once.
            if (!v.contains(o))
            {
                v.addElement(o);
             }
        }

    private final void addSquares(Vector v, int cx, int cy)
    {
        // Empty cells, shadows and flashing cells never form squares.
        byte color = board[cx][cy];

        if (color < 0) return;

        // Checking the four 2x2 squares containing this cell
        if (isColorAt(cx - 1, cy - 1, color) &&
            isColorAt(cx    , cy - 1, color) &&
            isColorAt(cx - 1, cy    , color))
        {
            // Each matched 2x2 square adds its four cells; a 2x3 block of one colour yields six
            // cells, not eight.
            addCell(v, cx - 1, cy - 1);
            addCell(v, cx - 1, cy    );
            addCell(v, cx    , cy - 1);
            addCell(v, cx    , cy    );
        }
        
        if (isColorAt(cx + 1, cy - 1, color) &&
            isColorAt(cx    , cy - 1, color) &&
            isColorAt(cx + 1, cy    , color))
        {
            addCell(v, cx + 1, cy - 1);
            addCell(v, cx + 1, cy    );
            addCell(v, cx    , cy - 1);
            addCell(v, cx    , cy    );
        }
        
        if (isColorAt(cx + 1, cy + 1, color) &&
            isColorAt(cx    , cy + 1, color) &&
            isColorAt(cx + 1, cy    , color))
        {
            addCell(v, cx + 1, cy + 1);
            addCell(v, cx + 1, cy    );
            addCell(v, cx    , cy + 1);
            addCell(v, cx    , cy    );
        }
        
        if (isColorAt(cx - 1, cy + 1, color) &&
            isColorAt(cx    , cy + 1, color) &&
            isColorAt(cx - 1, cy    , color))
        {
            addCell(v, cx - 1, cy + 1);
            addCell(v, cx - 1, cy    );
            addCell(v, cx    , cy + 1);
            addCell(v, cx    , cy    );
        }
    }

    
    /**
     * Blinking of marked cells in negative number form
     */
    private final void blinkCells(Vector v)
    {
        // Marking the balls
        for (Enumeration e = v.elements(); e.hasMoreElements();)
        {
            int packed = ((Integer) e.nextElement()).intValue();
            int x = packed >> 8;
            int y = packed & 0xFF;

            // Subtracting 50 moves colours 0..6 into -50..-44, which paintCell draws with
            // flashPhase.
            board[x][y] -= 50;
        }

        // Playing a two-phase animation
        try
        {
            // Each frame is flushed with serviceRepaints and held for 100 ms before the next.
            flashPhase =  3;   repaint(); serviceRepaints();
            Thread.sleep(100);

            flashPhase =  4;   repaint(); serviceRepaints();
            Thread.sleep(100);
        }
        catch (InterruptedException exc)
        {
        }

        // Clearing the balls from data
        for (Enumeration e = v.elements(); e.hasMoreElements();)
        {
            int packed = ((Integer) e.nextElement()).intValue();
            int x = packed >> 8;
            int y = packed & 0xFF;

            // Removed balls become empty cells.
            board[x][y] = -1;
        }
    }


    /**
     * Puts the given value on a random free cell and
     * returns it raised by 100, or -1 if there is
     * no free cell left.
     */
    private final byte placeRandomBall(byte ball)
    {
        // Only cells holding exactly -1 count as free; shadows and balls are skipped.
        int frees = 0;
        for (int x = 0; x < 8; x++)
        for (int y = 0; y < 8; y++)
        {
            if (board[x][y] == -1)
            {
                frees++;
            }
        }
        
        if (frees > 0)
        {
            // The remainder lies in -(frees-1)..frees-1 and abs folds it into 0..frees-1: with 5
            // free cells and nextInt() of -12, the result is 2, the third free cell.
            int coord = Math.abs(random.nextInt() % frees);
            
            int counter = 0;
            for (int x = 0; x < 8; x++)
            for (int y = 0; y < 8; y++)
            {
                if (board[x][y] == -1)
                {
                    if (counter == coord)
                    {
                        // Free cells are counted in the same x-then-y order as above, so the
                        // coord-th one is found.
                        board[x][y] = ball;
                        return (byte) (ball + 100);
                    }
                    
                    counter++;
                }
            }

            // coord is below frees, so the walk above returns before reaching this line.
            throw new RuntimeException("Impossible: placeRandomBall();");
        }

        // No free cell left; callers read -1 as "not placed".
        return -1;
    }

    private final byte pickRandomBall()
    {
        // The colour 0..6 is stored as a shadow by subtracting 100, so the returned value is the
        // colour again.
        return placeRandomBall((byte) (Math.abs(random.nextInt() % 7) - 100));
    }
    
    private final boolean prepareNextBalls()
    {
        // True if at least one of the three shadows found a cell; handleSelect ends the game when
        // none did.
        boolean placed = false;
        
        for (int i = 0; i < 3; i++)
        {
            byte b = pickRandomBall();

            nextBalls[i] = b;

            if (b != -1) placed = true;
        }

        return placed;
    }

    private final void resolveSpawn()
    {
        //
        // Sleeping a bit before removing the 'shadows'
        // integer to indicate the normal status.
        //

        try
        {
            // Phase 1 shows the shadows during a 100 ms pause before they become balls.
            animPhase = 1;
            repaint      ();
            serviceRepaints ();
            Thread.sleep(100);
            animPhase = 1;
            repaint         ();

            //
            // Perform a 'warping' check on the newly
            // spawned cells.
            //

            Vector affects = new Vector();
            for (int x = 0; x < 8; x++)
            for (int y = 0; y < 8; y++)
            {
                // Any negative value below -1 is raised by 100, turning shadows into their
                // colours.
                if (board[x][y] < -1)
                {
                    // Each new ball may complete a square, which is collected here.
                    board[x][y] += 100;

                    addSquares(affects, x, y);
                }
            }

            // From here on new shadows are drawn in the waiting state.
            animPhase = 2;
            if (!affects.isEmpty())
            {
                serviceRepaints ();

                Thread.sleep(100);
                removeSquares(affects);
            }
        }
        catch (InterruptedException exc)
        {
        }
    }

    /**
      * Removes the collected cells with an animation
      * and adds their value to the score.
      */
    private final boolean removeSquares(Vector affects)
    {
        if (!affects.isEmpty())
        {
            blinkCells(affects);

            int count = affects.size();
            // A single square of 4 cells scores 4*1 = 4; a 2x3 block of 6 cells scores 6*3 = 18.
            score += count * (count - 3);
            return true;
        }
        else
        {
            return false;
        }
    }

    ///////////////////////////////////////////////////

    private final void handleSelect()
    {
        try
        {
            // Pressing on a ball selects it, even when another ball was selected.
            if (board[cursorX][cursorY] >= 0)
            {
                selectedX = cursorX;
                selectedY = cursorY;
                // The blink of the new selection starts at its first frame.
                frameCount    = 0;
            }
            else if (selectedX != -1 && hasPath())
            {
                // Saved before moveBall changes the board, so undo returns to the position before
                // this move.
                saveUndo();
    
                // Ball-sneezing dude:
                byte finalV = moveBall();

                // Did we hit the gold?
                Vector affects = new Vector();
                // Only squares through the target cell are checked.
                addSquares(affects, cursorX, cursorY);

                // After a scoring move no balls spawn, and a shadow that stood on the target
                // returns to it.
                if (removeSquares(affects))
                {
                    // Left the same-color shadow as the
                    // previous ball which is done-awayed...
                    board[cursorX][cursorY] = finalV;
                }
                else
                {
                    // A displaced shadow is put on a random free cell; with -1 the placement
                    // leaves a free cell as -1 and changes nothing.
                    placeRandomBall(finalV);

                    // Spawn the shadows around the final position
                    resolveSpawn();

                    // The game ends when not one of the next three balls found a free cell.
                    gameOver = !prepareNextBalls();
                }

                selectedX = -1;
                repaint();
            }
            
            // The board is saved on every select press, including presses that change nothing.
            saveBoard();
            if (isGameOver())
            {
                // A finished game removes its saved board so it can't be resumed.
                deleteBoard();
                owner.submitScore();
            }
        }
        catch (NullPointerException e)
        {
            // A null pointer during a move is printed and the key press otherwise ignored.
            e.printStackTrace();
        }
    }

    private final void repaintCell(int cx, int cy)
    {
        // -1 marks no selection, so nothing is repainted for it.
        if (cx >= 0)
            repaint(cellToX(cx), cellToY(cy), 7, 7);
    }
    
    private final void repaintCursor()
    {
        repaintCell(cursorX, cursorY);
    }

    ///////////////////////////////////////////////////
    //
    // Cursor movement:
    //

    private final void moveCursorLeft()
    {
        // Clamped to column 0; there is no wrap-around.
        if (--cursorX < 0)
        {
            cursorX = 0;
        }
    }

    private final void moveCursorRight()
    {
        // Clamped to column 7.
        if (++cursorX >= 8)
        {
            cursorX = 7;
        }
    }

    private final void moveCursorUp()
    {
        // Clamped to row 0.
        if (--cursorY < 0)
        {
            cursorY = 0;
        }
    }

    private final void moveCursorDown()
    {
        // Clamped to row 7.
        if (++cursorY >= 8)
        {
            cursorY = 7;
        }
    }

    ///////////////////////////////////////////////////
    ///////////////////////////////////////////////////
    ///////////////////////////////////////////////////
    //
    // View baiting:
    //

    private final void tick()
    {
        // Advancing the frame and repainting only the selected and cursor cells keeps each tick
        // cheap.
        frameCount++;

        repaintCell(selectedX, selectedY);
        repaintCursor();
    }

    public void run()
    {
        // Keeps ticks about 100 ms apart: if a tick takes 30 ms the thread sleeps 70 ms, and if it
        // takes longer it doesn't sleep.
        long beginTime = System.currentTimeMillis();

        while (!gameOver && thread != null)
        {
            // Perform all game-related calculations:
            tick();
            
            // Now figure out how long we should wait:
            long endTime = System.currentTimeMillis();
            long delta   = endTime - beginTime;
            if (delta < 100L)
            {
                try   { Thread.sleep(100L - delta); }
                catch (InterruptedException ie) { }
            }

            beginTime = System.currentTimeMillis();
        }
    }


    ///////////////////////////////////////////////////
    ///////////////////////////////////////////////////
    ///////////////////////////////////////////////////
    //
    // Persistent storage methods
    //

    static final byte[] readRecord(String name)
    {
        // Returns the first record of the named store, or null when the store is missing, empty or
        // unreadable.
        RecordStore store = null;
        byte[]      result = null;

        try
        {
            store = RecordStore.openRecordStore(name, false);
            RecordEnumeration e = store.enumerateRecords(null, null, false);

            if (e.hasNextElement())
            {
                // Each store here holds at most one record, so only the first is read.
                int recordId = e.nextRecordId();

                result = store.getRecord(recordId);
            }
        }
        catch (RecordStoreException exc)
        {
        }
        finally
        {
            // The store is closed on every path, including after an exception.
            if (store != null)
            {
                try
                {
                    store.closeRecordStore(); 
                }
                catch (RecordStoreException ex)
                {
                }
            }
        }

        return result;
    }
    
    private static final void deleteBoard()
    {
        try
        {
            // A missing store throws a record store exception, which is ignored here.
            RecordStore.deleteRecordStore("Board");
        }
        catch (RecordStoreException e)
        {
        }
    }

    final boolean loadBoard()
    {
        byte[] data = readRecord("Board");

        // Any other length is rejected and leaves the current game untouched.
        if (data       != null &&
            (data.length == 136 || data.length == 143))
        {
            parseBoard(data);
            return true;
        }
        else
        {
            return false;
        }
    }


    private final void parseBoard(byte[] data)
    {
        for (int x = 0; x < 8; x++)
        for (int y = 0; y < 8; y++)
        {
            // Cell (x,y) is stored at x*8+y, the same order serializeBoard writes.
            board[x][y] = data[x * 8 + y];
        }
        
        for (int x = 0; x < 8; x++)
        for (int y = 0; y < 8; y++)
        {
            undoBoard[x][y] = data[64 + x * 8 + y];
        }

        for (int i = 0; i < 3; i++)
        {
            nextBalls[i] = data[128 + i];
        }
        
        // Byte 131 is the undo flag and bytes 132..135 hold the score.
        int offset = 128 + 3;

        if (data[offset] != 0)
        {
            canUndo = true;
        }
        else
        {
            canUndo = false;
        }

        // For example, bytes 0,0,1,44 give a score of 300.
        score = readInt(data, offset + 1);

        // Records of 136 bytes hold no score and next balls of the undo state
        if (data.length == 143)
        {
            // Bytes 136..139 hold the undo score and 140..142 the undo next balls.
            undoScore = readInt(data, offset + 5);
            System.arraycopy(data, 140, undoNext, 0, 3);
        }
        else
        {
            // A 136-byte record ends after the score, so the undo step reuses the current score
            // and next balls.
            undoScore = score;
            System.arraycopy(nextBalls, 0, undoNext, 0, 3);
        }
    }


    private final byte[] serializeBoard()
    {
        // 64 board bytes, 64 undo-board bytes, 3 next balls, 1 undo flag, two 4-byte scores and 3
        // undo next balls, 143 in all.
        byte[] data =
            new byte[143];

        // Writing to the buffer
        for (int x = 0; x < 8; x++)
        for (int y = 0; y < 8; y++)
        {
            data[x * 8 + y] = board[x][y];
        }
                                                
        for (int x = 0; x < 8; x++)
        for (int y = 0; y < 8; y++)
        {
            data[64 + x * 8 + y] = undoBoard[x][y];
        }
        
        for (int i = 0; i < 3; i++)
        {
            data[128 + i] = nextBalls[i];
        }

        if (canUndo)
        { data[131] = 1; }
        else
        { data[131] = 0; }

        // Both scores are stored big-endian through writeInt.
        writeInt(data, 132, score);
        writeInt(data, 136, undoScore);
        System.arraycopy(undoNext, 0, data, 140, 3);
        
        return data;
    }

    final boolean saveBoard()
    {
        // Replaces the single record of the Board store, creating the store if needed.
        return writeRecord("Board", serializeBoard());
    }

    static final boolean saveHighScore(int score)
    {
        // The high score is stored alone as one 4-byte big-endian int.
        byte[] data = new byte[4];

        writeInt(data, 0, score);

        return writeRecord("HighScore", data);
    }


    static final boolean writeRecord(String name, byte[] data)
    {
        // Stays false unless the record is written and the store closed.
        boolean success = false;

        try
        {
            RecordStore store =
                RecordStore.openRecordStore(name, true);
                
            if (store != null)
            {
                RecordEnumeration e =
                  store.enumerateRecords(null, null, false);
                  
                // An existing record is overwritten so the store never holds more than one.
                if (e.hasNextElement())
                {
                    store.setRecord(
                        e.nextRecordId(), data, 0, data.length);
                }
                else
                {
                    store.addRecord(data, 0, data.length);
                }
                
                success = true;

                // Closed only after a successful write; on an exception the method goes straight
                // to the handlers below.
                store.closeRecordStore();
            }
        }
        catch (RecordStoreNotOpenException      roe) { success = false; }
        catch (RecordStoreNotFoundException    rfe) { success = false; }
        catch (RecordStoreFullException        rfe) { success = false; }
        catch (RecordStoreException             re) { success = false; }

        return success;
    }
    
    private static final void writeInt(byte[] buffer, int offset, int integer)
    {
        // Most significant byte first: 300 is written as 0, 0, 1, 44.
        buffer[offset + 0] = (byte) ((integer >> 24) & 0xFF);
        buffer[offset + 1] = (byte) ((integer >> 16) & 0xFF);
        buffer[offset + 2] = (byte) ((integer >> 8 ) & 0xFF);
        buffer[offset + 3] = (byte) ((integer >> 0 ) & 0xFF);
    }

    private static final int readInt(byte[] buffer, int offset)
    {
        // Masking with 0xFF stops sign extension: a byte of -1 contributes 255, not -1.
        return                                                          
               (buffer[offset + 0] & 0xFF) << 24 |
               (buffer[offset + 1] & 0xFF) << 16 |
               (buffer[offset + 2] & 0xFF) << 8  |
               (buffer[offset + 3] & 0xFF) << 0;
    }

    static final boolean hasSavedBoard()
    {
        // A saved board exists only if its record store
        // can be opened and holds at least one record.
        
        try
        {
            // Opened without creating, so a store that does not exist ends up in the catch and
            // gives false.
            RecordStore store = RecordStore.openRecordStore("Board", false);
            if (store != null)
            {
                RecordEnumeration e =
                    store.enumerateRecords(null, null, false);
                 
                if (e.hasNextElement()) { store.closeRecordStore(); return true;  }
                else                    { store.closeRecordStore(); return false; }
            }
        }
        catch (RecordStoreException rE)
        { }

        return false;
    } 

    

    static final int loadHighScore()
    {
        // 0 when the record is missing or not exactly 4 bytes.
        byte[] data = readRecord("HighScore");

        if (data       != null &&
            data.length == 4)
        {
            return readInt(data, 0);
        }
        else
        {
            return 0;
        }
    }

    static final boolean isNextEnabled()
    {
        // The Options record holds one int: 0 shows next balls and any other value hides them.
        byte[] data = readRecord("Options");

        if (data       != null &&
            data.length == 4)
        {
            int setting = readInt(data,0);

            // A missing or malformed record leaves next balls shown.
            if (setting == 0) return true;
            else          return false;
        }
        else
        {
            return true;
        }
    }


   /**
    * Stores whether the next balls are
    * shown during the game.
    */
    static final boolean saveOptions(boolean showNext)
    {
        byte[] data = new byte[4];
        // The stored value is inverted: true is written as 0, false as 1, matching isNextEnabled.
        if (showNext)
        {
            writeInt(data, 0, 0);
        }
        else
        {
            writeInt(data, 0, 1);
        }
            
        return writeRecord("Options", data);
    } 
    
    final int getScore()
    {
        return score;
    }
}
