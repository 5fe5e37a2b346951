/*
 * Runs the game's screens as a MIDlet: a splash on first start, then a main menu, an options list,
 * an instructions form and score alerts. The main menu is cleared and refilled each time it is
 * shown, so its Continue and Undo entries follow the current BoardCanvas and any saved board.
 * commandAction identifies the source screen by identity and the chosen main-menu entry by its
 * label text. The single game field is created lazily by continueGame or replaced by newGame, and
 * BoardCanvas static methods keep scores, options and the board in storage.
 */
import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Acts as the command listener for every screen it builds, so each screen must call
 * setCommandListener(this) before its commands can reach commandAction.
 */
public class Lines extends MIDlet implements CommandListener {
    /**
     * The options list and instructions form are built on first use; mainMenu is built in the
     * constructor but filled only when shown.
     */
    private List mainMenu = null;
    private List optionsMenu = null;
    private Form instructionsForm = null;
    private Command selectOptionsCommand = null;
    private Command backOptionsCommand = null;
    private Command selectMainCommand = null;
    private Command exitCommand = null;
    private Command backInstructionsCommand = null;

    // The actual game
    private BoardCanvas game = null;
    

    public Lines() {
        initMainMenu();
    }

    /**
     * If building the splash canvas throws IOException, the app goes straight to the main menu, so
     * a screen is still shown.
     */
    private final void showSplash() {
        try {
            SplashCanvas splash = new SplashCanvas(this);
            Display.getDisplay(this).setCurrent(splash);
        } catch(IOException ex) {
            showMainMenu();
        }
    }

    private final void initMainMenu() {
        // An IMPLICIT list fires List.SELECT_COMMAND when an entry is chosen, which is the only
        // command commandAction handles for this menu.
        mainMenu = new List("2x2", Choice.IMPLICIT);
        selectMainCommand = new Command("Select", Command.ITEM, 1);
        exitCommand = new Command("Exit", Command.EXIT, 2);
    }

    /**
     * Entries are matched by label in commandAction, so any text changed here must also be changed
     * there.
     */
    private final void rebuildMainMenu() {
        while (mainMenu.size() > 0) {
            mainMenu.delete(0);
        } 

        // Continue appears for an unfinished game in memory or, with no such game, when a saved
        // board exists for continueGame to load.
        if (canContinue()) mainMenu.append("Continue", null);
        if (game != null && game.hasUndoState()) mainMenu.append("Undo", null);
        mainMenu.append("New Game", null);
        mainMenu.append("High Scores", null);
        mainMenu.append("Instructions", null);
        mainMenu.append("Options", null);
        mainMenu.append("Exit", null);
        mainMenu.setCommandListener(this);
    }

    /**
     * startApp also runs on resume; a screen is then already current, so the splash is not
     * repeated.
     */
    protected void startApp() throws MIDletStateChangeException {
        // Show the splash screen only on the first start, when nothing is displayed yet
        if ( Display.getDisplay(this).getCurrent() == null) {
            showSplash();
        }
    }

    protected void pauseApp() {
    }

    
    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        this.notifyDestroyed();
    }


    public void commandAction(Command command, Displayable displayable) {
        if (displayable == mainMenu) {
            if (List.SELECT_COMMAND == command) {
                // The index is valid because rebuildMainMenu always appends at least four entries.
                String label = mainMenu.getString(mainMenu.getSelectedIndex());
                if (label.equals("Continue")) {
                    continueGame();
                } else if (label.equals("New Game")) {
                    newGame();
                } else if (label.equals("High Scores")) {
                    showHighScores();
                } else if (label.equals("Instructions")) {
                    showInstructions();
                } else if (label.equals("Options")) {
                    showOptionsMenu();
                } else if (label.equals("Undo")) {
                    undoMove();
                } else if (label.equals("Exit")) {
                    exitApp();
                }
            }
        } else if (displayable == instructionsForm) {
            if (command == backInstructionsCommand) {
                showMainMenu();
            }
        } else if (displayable == optionsMenu) {
            if (command == backOptionsCommand) {
                // Saving comes first so that loadSettings on a running game reads the new choice
                // before the menu returns.
                saveHintSetting();
                if (game != null) game.loadSettings();
                showMainMenu();
            }
        }
    }


    private final void saveHintSetting() {
        // Index 0 is "Show hints" because rebuildOptionsMenu appends it first.
        if (optionsMenu.getSelectedIndex() == 0) {
            BoardCanvas.saveOptions(true);
        } else {
            BoardCanvas.saveOptions(false);
        }
    }

    final void showMainMenu() {
        if (mainMenu == null) initMainMenu();

        rebuildMainMenu();

        Display.getDisplay(this).setCurrent(mainMenu);
     }


    /**
     * Requires game to be non-null. Only a strictly higher score is stored: with 120 saved, a
     * score of 120 goes back to the menu, while 121 is saved and the alert shows 121.
     */
    final void submitScore() {
        int savedHighScore = BoardCanvas.loadHighScore();
        int score = game.getScore();
        if (score > savedHighScore) {
            BoardCanvas.saveHighScore(score);
            showGameOverAlert();
        } else showMainMenu();

    }

    final void showGameOverAlert() {
        // The message reads the score back from storage, so it shows the value just saved.
        Alert alert = new Alert("Game over!", "You have got high score! Your score is " + BoardCanvas.loadHighScore(), null, AlertType.INFO);
        Display.getDisplay(this).setCurrent(alert);
    }

    private final void showHighScoreAlert() {
        // With no next screen given, MIDP returns to the previous screen, here the main menu,
        // after the alert is dismissed.
        Alert alert = new Alert("High Score", "High Score: " + BoardCanvas.loadHighScore(), null, AlertType.INFO);
        Display.getDisplay(this).setCurrent(alert);
    }

    private final void initOptionsMenu() {
        // EXCLUSIVE keeps exactly one of the two entries selected; the choice is stored only when
        // Back is pressed.
        optionsMenu = new List("Options", Choice.EXCLUSIVE);
        selectOptionsCommand = new Command("Select", Command.ITEM, 1);
        backOptionsCommand = new Command("Back", Command.BACK, 1);
        optionsMenu.addCommand(backOptionsCommand);
        optionsMenu.setCommandListener(this);
    }

    private final void rebuildOptionsMenu() {
        while (optionsMenu.size() > 0) {
            optionsMenu.delete(0);
        }

        optionsMenu.append("Show hints", null);
        optionsMenu.append("Hide hints", null);

        // Preselects the entry that matches the stored hint setting.
        if (BoardCanvas.isNextEnabled()) {
            optionsMenu.setSelectedIndex(0, true);
        } else {
            optionsMenu.setSelectedIndex(1, true);
        }
    }

    private final void showOptionsMenu() {
        if (optionsMenu == null) initOptionsMenu();

        rebuildOptionsMenu();

        Display.getDisplay(this).setCurrent(optionsMenu);
    }

    private final boolean hasGame() {
        return (game != null);
    }

    private final boolean canContinue() {
        return (hasGame() && !game.isGameOver()) || BoardCanvas.hasSavedBoard();
    }

    final void continueGame() {
        // An existing game is reused, so its in-memory state is kept; storage is read only when no
        // game exists.
        if (!hasGame()) {
            game = new BoardCanvas(this);
            game.loadBoard();
        }
        Display.getDisplay(this).setCurrent(game);
    }

    final void exitApp() {
        try {
            destroyApp(false);
        } catch (MIDletStateChangeException ex) {
            System.err.println(""+ex);
        }
    }

    final void newGame() {
        // Replaces any current game and saves its fresh board at once, overwriting the previous
        // saved board.
        game = new BoardCanvas(this);
        game.saveBoard();

        Display.getDisplay(this).setCurrent(game);
    }

    final void showHighScores() {
        showHighScoreAlert();
    }


    final void undoMove() {
        // continueGame makes sure a game exists and is on screen before the undo is applied.
        continueGame();
        game.undoMove();
    }

    final void showInstructions() {
        instructionsForm = new Form("2x2");
        instructionsForm.append("The object of this game is to strategically arrange pieces into 2x2 squares on a 9x9 game board. Once 4 balls are aligned in a square, they're destroyed and you're awarded a certain amount of points. However, each time you aren't able to score, the program throws three additional balls into the mix.\n Use keys '4', '6', '8', '2' to move cursor and '5' to select balls to move and their destination.");

        instructionsForm.setCommandListener(this);
        // A new Back command is created on every call, and the field always holds the latest one,
        // which commandAction compares by identity.
        backInstructionsCommand = new Command("Back", Command.BACK, 1);
        instructionsForm.addCommand(backInstructionsCommand);

        Display.getDisplay(this).setCurrent(instructionsForm);
    }
}
