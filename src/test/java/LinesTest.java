/*
 * Drives the Lines MIDlet through a headless MicroEmulator and checks its screens, its stored
 * "Board" record and its high score. Each test starts from a fresh launch on empty record stores,
 * with the splash already skipped. The restart helper relaunches on the stores kept so far.
 * Helpers find screens by polling the display, pick menu items and soft key commands by label, and
 * press phone keys on the board canvas. They then read back record bytes or painted pixels, with
 * cells at x * 8 + y, next balls from NEXT and the score from SCORE.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Enumeration;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;
import org.microemu.device.ui.CommandUI;

/**
 * Works the Lines MIDlet in a headless MicroEmulator as a user does:
 * main menu items, soft key commands and phone key codes.
 */
public class LinesTest {
    /**
     * Byte offsets in the "Board" record: the big-endian score starts at SCORE, and the three
     * next-ball colours start at NEXT, right after the board and the undo board of 64 cells each.
     */
    private static final int SCORE = 132, NEXT = 128;

    /**
     * The running MIDlet, replaced by each launch, so display lookups and commandAction go to the
     * latest instance.
     */
    private Lines lines;

    /**
     * Pressing '5' on the splash canvas skips it, so each test begins on the main menu.
     */
    @Before
    public void start() {
        launch(null).keyPressed('5');
    }

    // Starts Lines again on the record stores that it has stored, as a phone keeps them
    private void restart() {
        // The argument is read before launch runs, so the new instance takes over the manager of
        // the one still running, with everything stored so far.
        launch(MIDletBridge.getRecordStoreManager()).keyPressed('5');
    }

    // Starts Lines, on the given record stores or on empty ones
    private SplashCanvas launch(RecordStoreManager records) {
        // The system class loader lets the cast to Lines and the static BoardCanvas calls reach
        // the same classes as the running MIDlet.
        Headless.main(new String[] {"--usesystemclassloader", "Lines"});
        if (records != null) ((Common) MIDletBridge.getMicroEmulator()).setRecordStoreManager(records);
        lines = (Lines) MIDletBridge.getCurrentMIDlet();
        return await(SplashCanvas.class);
    }

    private Displayable current() {
        return Display.getDisplay(lines).getCurrent();
    }

    private <T extends Displayable> T await(Class<T> type) {
        return await(type, null);
    }

    /**
     * Polls the display up to 100 times, 50 ms apart, giving a screen about five seconds to
     * appear. A null title accepts any title, and interrupts are ignored. On timeout the error
     * names the screen shown instead.
     */
    private <T extends Displayable> T await(Class<T> type, String title) {
        for (int i = 0; i < 100; i++) {
            Displayable shown = current();
            if (type.isInstance(shown) && (title == null || title.equals(shown.getTitle()))) return type.cast(shown);
            try { Thread.sleep(50); } catch (InterruptedException e) { }
        }
        throw new AssertionError("no " + type.getName() + " " + title + " shown, but " + current());
    }

    private List mainMenu() {
        // Options is also a List, so the "2x2" title is what picks out the main menu.
        return await(List.class, "2x2");
    }

    private static String[] items(List list) {
        String[] items = new String[list.size()];
        for (int i = 0; i < items.length; i++) items[i] = list.getString(i);
        return items;
    }

    /**
     * Selects the labelled item and delivers the List's select command to the MIDlet directly. A
     * label that is absent fails the test instead of selecting index -1.
     */
    private void choose(String label) {
        List menu = mainMenu();
        int index = Arrays.asList(items(menu)).indexOf(label);
        assertTrue(label + " not in the menu", index >= 0);
        menu.setSelectedIndex(index, true);
        lines.commandAction(List.SELECT_COMMAND, menu);
    }

    /**
     * Looks up Back among the soft key commands the emulator shows for the current screen, and
     * hands it to the MIDlet together with that screen.
     */
    private void back() {
        Displayable shown = current();
        Enumeration e = MIDletBridge.getMIDletAccess(lines).getDisplayAccess().getCurrentUI().getCommandsUI().elements();
        while (e.hasMoreElements()) {
            CommandUI command = (CommandUI) e.nextElement();
            if (command.getCommand().getLabel().equals("Back")) {
                lines.commandAction(command.getCommand(), shown);
                return;
            }
        }
        fail("no Back command on " + shown);
    }

    // A "Board" record: the given cells (x, y, value) on an empty board, next balls 1, 2, 3.
    private static byte[] board(int... cells) {
        // Holds 64 board cells, 64 undo cells, three next balls, the undo flag and four score
        // bytes. Only the first 128 are set to -1 (empty), so the undo flag and the score start at
        // 0.
        byte[] data = new byte[136];
        Arrays.fill(data, 0, 128, (byte) -1);
        // Each triple writes one cell at x * 8 + y: (7, 7, -99) sets index 63 to -99, a shadow of
        // colour 1.
        for (int i = 0; i < cells.length; i += 3) data[cells[i] * 8 + cells[i + 1]] = (byte) cells[i + 2];
        data[NEXT] = 1; data[NEXT + 1] = 2; data[NEXT + 2] = 3;
        return data;
    }

    private BoardCanvas play(byte[] record) {
        // The record is written before the relaunch, so the new instance finds it and its main
        // menu offers Continue.
        BoardCanvas.writeRecord("Board", record);
        restart();
        choose("Continue");
        return await(BoardCanvas.class);
    }

    private static byte[] saved() {
        return BoardCanvas.readRecord("Board");
    }

    private static int cell(byte[] record, int x, int y) {
        return record[x * 8 + y];
    }

    private static int score(byte[] record) {
        // Joins the four bytes big-endian, masking each so a negative byte adds no sign bits. For
        // example, bytes 0, 1, 2, 3 give 66051.
        return (record[SCORE] & 0xFF) << 24 | (record[SCORE + 1] & 0xFF) << 16 | (record[SCORE + 2] & 0xFF) << 8 | (record[SCORE + 3] & 0xFF);
    }

    // Sorted colours of the shadows on the board, and of the next balls
    private static void assertShadowsAreTheNextBalls(byte[] record) {
        byte[] shadows = new byte[3];
        int count = 0;
        for (int i = 0; i < 64; i++) {
            // Shadows are stored as colour - 100, so -100 to -94 are colours 0 to 6. The index
            // wraps modulo 3, so a fourth shadow cannot overrun the array and is caught by the
            // count check instead.
            if (record[i] >= -100 && record[i] <= -94) shadows[count++ % 3] = (byte) (record[i] + 100);
        }
        assertEquals(3, count);
        byte[] next = Arrays.copyOfRange(record, NEXT, NEXT + 3);
        Arrays.sort(shadows);
        Arrays.sort(next);
        assertArrayEquals(next, shadows);
    }

    private static void moveTo(BoardCanvas game, int x, int y) {
        // Eight presses each of '4' and '2' span the 8x8 board and bring the cursor to 0, 0 from
        // any cell. The '6' and '8' presses then count x and y from that corner.
        for (int i = 0; i < 8; i++) { game.keyPressed('4'); game.keyPressed('2'); }
        for (int i = 0; i < x; i++) game.keyPressed('6');
        for (int i = 0; i < y; i++) game.keyPressed('8');
    }

    private static void move(BoardCanvas game, int fromX, int fromY, int toX, int toY) {
        moveTo(game, fromX, fromY);
        // The first '5' selects the ball under the cursor; the second, at the target, moves it
        // there.
        game.keyPressed('5');
        moveTo(game, toX, toY);
        game.keyPressed('5');
    }

    private static int pixel(BoardCanvas game, int x, int y) {
        // Paints the canvas into an off-screen image of its size and reads one pixel, with alpha
        // masked off so results compare with plain RGB values.
        Image image = Image.createImage(game.getWidth(), game.getHeight());
        game.paint(image.getGraphics());
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    // The middle of the status bar's slot for next ball i, and of board cell x, y
    private static int nextBallPixel(BoardCanvas game, int i) {
        // Slots are 7 pixels wide from x = 67, so slot 2 is sampled at 67 + 14 + 3 = 84.
        return pixel(game, 67 + i * 7 + 3, 5);
    }

    private static int cellPixel(BoardCanvas game, int x, int y) {
        // Cells are 7 pixels square, so cell 3, 3 is sampled at 29, 35.
        return pixel(game, x * 7 + 8, y * 7 + 14);
    }

    @Test
    public void startShowsTheSplashThenTheMainMenu() {
        // No '5' here, so the splash must give way to the menu by itself within await's time.
        launch(null);
        List menu = mainMenu();
        assertArrayEquals(new String[] {"New Game", "High Scores", "Instructions", "Options", "Exit"}, items(menu));
    }

    @Test
    public void newGameHasThreeBallsAndTheNextThreeAsShadows() {
        choose("New Game");
        BoardCanvas game = await(BoardCanvas.class);
        byte[] record = saved();
        int balls = 0;
        // Any non-negative cell is a ball, since empty cells and shadows are negative.
        for (int i = 0; i < 64; i++) if (record[i] >= 0) balls++;
        assertEquals(3, balls);
        assertShadowsAreTheNextBalls(record);
        assertEquals(0, score(record));
        // With hints on, no next-ball slot may show 0x8A8A8A, the colour the hints test reads once
        // they are hidden.
        for (int i = 0; i < 3; i++) assertNotEquals(0x8A8A8A, nextBallPixel(game, i));
    }

    @Test
    public void aSelectedBallMovesThenTheShadowsBecomeBallsAndNewOnesCome() {
        BoardCanvas game = play(board(0, 0, 0, 7, 7, -99, 7, 6, -98, 6, 7, -97));
        // -5 selects the ball at the cursor's start, 0, 0. Then '9', -4 and '8' bring the cursor
        // to 2, 2, where the assertions expect the ball, and '5' drops it.
        game.keyPressed(-5);
        game.keyPressed('9');
        game.keyPressed(-4);
        game.keyPressed('8');
        game.keyPressed('5');
        byte[] record = saved();
        assertTrue(cell(record, 0, 0) < 0);
        assertEquals(0, cell(record, 2, 2));
        // The three shadows have become balls of their own colours, and new shadows stand for the
        // new next balls.
        assertEquals(1, cell(record, 7, 7));
        assertEquals(2, cell(record, 7, 6));
        assertEquals(3, cell(record, 6, 7));
        assertShadowsAreTheNextBalls(record);
    }

    @Test
    public void aPathGoesAroundBallsButNotIntoAWalledOffCell() {
        // Column x = 1 is filled for y = 0 to 6, and cell 5, 0 is walled in by 4, 0, 6, 0, 5, 1
        // and the edge. So 5, 0 is unreachable, and 2, 0 is reachable only by way of 1, 7.
        byte[] record = board(0, 0, 0, 4, 0, 2, 6, 0, 2, 5, 1, 2);
        for (int y = 0; y < 7; y++) record[8 + y] = 1;
        BoardCanvas game = play(record);
        move(game, 0, 0, 5, 0);
        assertEquals(0, cell(saved(), 0, 0));
        assertEquals(-1, cell(saved(), 5, 0));
        // The failed move left the ball selected, so one '5' at 2, 0 moves it.
        moveTo(game, 2, 0);
        game.keyPressed('5');
        assertTrue(cell(saved(), 0, 0) < 0);
        assertEquals(0, cell(saved(), 2, 0));
    }

    @Test
    public void aSquareIsRemovedForFourPointsAndNoNewBallsCome() {
        byte[] before = board(0, 0, 4, 1, 0, 4, 0, 1, 4, 3, 3, 4, 7, 7, -99);
        // Moving the colour-4 ball from 3, 3 to 1, 1 completes the square on cells 0 to 1 by 0 to
        // 1.
        move(play(before), 3, 3, 1, 1);
        byte[] record = saved();
        // Cells 0 to 62 must be empty, while cell 63 keeps its shadow, since a scoring move brings
        // no new balls.
        for (int i = 0; i < 63; i++) assertEquals(-1, record[i]);
        assertEquals(-99, cell(record, 7, 7));
        assertArrayEquals(Arrays.copyOfRange(before, NEXT, NEXT + 3), Arrays.copyOfRange(record, NEXT, NEXT + 3));
        assertEquals(4, score(record));
    }

    @Test
    public void oneMoveThatCompletesTwoSquaresRemovesSixBallsForEighteen() {
        // The ball moved to 1, 1 completes two squares that share 1, 0 and 1, 1, so six balls go,
        // not eight.
        move(play(board(0, 0, 2, 1, 0, 2, 2, 0, 2, 0, 1, 2, 2, 1, 2, 4, 4, 2)), 4, 4, 1, 1);
        byte[] record = saved();
        assertEquals(18, score(record));
        for (int x = 0; x < 3; x++) for (int y = 0; y < 2; y++) assertEquals(-1, cell(record, x, y));
    }

    @Test
    public void undoBringsBackTheBoardOfBeforeTheLastMove() {
        byte[] before = board(0, 0, 0, 7, 7, -99);
        BoardCanvas game = play(before);
        move(game, 0, 0, 2, 0);
        // -7 is the right soft key, which opens the main menu with Undo in it.
        game.keyPressed(-7);
        choose("Undo");
        assertSame(game, await(BoardCanvas.class));
        game.keyPressed('5');
        assertArrayEquals(Arrays.copyOf(before, 64), Arrays.copyOf(saved(), 64));
        assertArrayEquals(Arrays.copyOfRange(before, NEXT, NEXT + 3), Arrays.copyOfRange(saved(), NEXT, NEXT + 3));
    }

    @Test
    public void undoOfASquareTakesBackItsPointsAlsoAfterARestart() {
        byte[] before = board(0, 0, 4, 1, 0, 4, 0, 1, 4, 3, 3, 4, 7, 7, -99);
        // The game starts at 10 points and the square adds 4.
        before[SCORE + 3] = 10;
        move(play(before), 3, 3, 1, 1);
        // Restarting between the move and the undo shows that the undo board and the undo score
        // are read back from the record.
        restart();
        choose("Continue");
        await(BoardCanvas.class).keyPressed(-7);
        choose("Undo");
        BoardCanvas game = await(BoardCanvas.class);
        assertEquals(10, game.getScore());
        move(game, 3, 3, 1, 1);
        assertEquals(14, game.getScore());
    }

    @Test
    public void continueAfterARestartBringsTheSavedGameBack() {
        choose("New Game");
        await(BoardCanvas.class).keyPressed(-7);
        byte[] record = saved();
        restart();
        choose("Continue");
        await(BoardCanvas.class).keyPressed('5');
        assertArrayEquals(record, saved());
    }

    @Test
    public void theBoardRecordKeepsBoardUndoBoardNextBallsUndoFlagScoreAndUndoState() {
        // Holds 143 bytes: the 136 of board() plus undo state at SCORE + 4 to SCORE + 10. Distinct
        // values in each region make any misplaced byte fail the comparison.
        byte[] record = Arrays.copyOf(board(3, 4, 5, 6, 6, -96), 143);
        // The undo board starts at 64, here with 5 at 3, 3 and a shadow at 6, 6, while the board
        // has 5 at 3, 4.
        record[64 + 3 * 8 + 3] = 5;
        record[64 + 6 * 8 + 6] = -96;
        record[NEXT] = 4; record[NEXT + 1] = 1; record[NEXT + 2] = 6;
        // The undo flag is set, so the main menu must offer Undo second.
        record[NEXT + 3] = 1;
        record[SCORE + 1] = 1; record[SCORE + 2] = 2; record[SCORE + 3] = 3;
        record[SCORE + 6] = 4; record[SCORE + 7] = 5; record[SCORE + 8] = 6;
        // A clone is passed so the expected bytes stay as built.
        BoardCanvas game = play((byte[]) record.clone());
        game.keyPressed('5');
        assertArrayEquals(record, saved());
        game.keyPressed(-7);
        assertEquals("Undo", items(mainMenu())[1]);
    }

    // A full board without squares but for a shadow at 0, 0, which the ball at 1, 0 takes
    private void fillTheBoard(int score, int highScore) {
        byte[] record = board();
        // Colour (x + 2y) mod 7 gives any 2x2 block four different colours, such as 0, 1, 2, 3 at
        // 0, 0, so no square exists.
        for (int x = 0; x < 8; x++) for (int y = 0; y < 8; y++) record[x * 8 + y] = (byte) ((x + 2 * y) % 7);
        // Cell 0, 0 becomes a shadow of colour 0, which the ball from 1, 0 then takes.
        record[0] = -100;
        record[SCORE + 3] = (byte) score;
        BoardCanvas.saveHighScore(highScore);
        move(play(record), 1, 0, 0, 0);
    }

    @Test
    public void gameOverStoresAHigherScoreAndShowsIt() {
        fillTheBoard(10, 5);
        // A higher score shows an Alert titled "Game over!" ending in the score, stores that score
        // and deletes the Board record.
        Alert alert = await(Alert.class);
        assertEquals("Game over!", alert.getTitle());
        assertTrue(alert.getString().endsWith(" 10"));
        assertEquals(10, BoardCanvas.loadHighScore());
        assertNull(saved());
    }

    @Test
    public void gameOverWithoutAHigherScoreKeepsItAndShowsTheMainMenu() {
        fillTheBoard(10, 50);
        // Without a new high score the main menu comes straight back, and Continue is gone along
        // with the record.
        assertFalse(Arrays.asList(items(mainMenu())).contains("Continue"));
        assertEquals(50, BoardCanvas.loadHighScore());
        assertNull(saved());
    }

    @Test
    public void highScoresShowsTheStoredScoreOrZero() {
        choose("High Scores");
        assertEquals("High Score: 0", await(Alert.class).getString());
        BoardCanvas.saveHighScore(17);
        restart();
        choose("High Scores");
        assertEquals("High Score: 17", await(Alert.class).getString());
    }

    @Test
    public void instructionsShowTheRulesAndBackReturnsToTheMainMenu() {
        choose("Instructions");
        Form form = await(Form.class);
        assertTrue(((StringItem) form.get(0)).getText().contains("2x2 squares"));
        back();
        mainMenu();
    }

    @Test
    public void hidingHintsIsStoredAndTheRunningGameTakesIt() {
        BoardCanvas game = play(board(0, 0, 0, 7, 7, -99));
        // With hints shown, the shadow at 7, 7 paints differently from the empty cell 3, 3.
        assertNotEquals(cellPixel(game, 3, 3), cellPixel(game, 7, 7));
        assertNotEquals(0x8A8A8A, nextBallPixel(game, 0));
        game.keyPressed(-7);
        choose("Options");
        List options = await(List.class, "Options");
        // Hints are on by default, at index 0. Choosing index 1 and leaving by Back stores the
        // option before the game resumes.
        assertEquals(0, options.getSelectedIndex());
        options.setSelectedIndex(1, true);
        back();
        assertFalse(BoardCanvas.isNextEnabled());
        choose("Continue");
        // The same game, without a restart, now paints the shadow like an empty cell.
        assertEquals(cellPixel(game, 3, 3), cellPixel(game, 7, 7));
        assertEquals(0x8A8A8A, nextBallPixel(game, 0));
        game.keyPressed(-7);
        choose("Options");
        assertEquals(1, await(List.class, "Options").getSelectedIndex());
    }

    @Test
    public void theRightSoftKeyReturnsToTheMainMenuAndKeepsTheGame() {
        choose("New Game");
        BoardCanvas game = await(BoardCanvas.class);
        game.keyPressed(-7);
        // With a game kept, Continue heads the main menu.
        assertEquals("Continue", items(mainMenu())[0]);
        choose("Continue");
        assertSame(game, await(BoardCanvas.class));
    }

    @Test
    public void exitDestroysTheMidletAndTheHostTakesOver() throws InterruptedException {
        choose("Exit");
        // Polls for the emulator's Launcher to become current, up to 100 times and 50 ms apart, as
        // await does.
        for (int i = 0; i < 100 && !(MIDletBridge.getCurrentMIDlet() instanceof Launcher); i++) Thread.sleep(50);
        assertTrue(MIDletBridge.getCurrentMIDlet() instanceof Launcher);
    }
}
