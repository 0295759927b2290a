/*
 * Runs a solo game of 21 on a fixed 128 by 128 screen: cards from a shuffled 52-card deck go into
 * five columns, and a column that reaches 21 or holds five cards is scored and emptied. The run()
 * loop repaints without pause, paint picks a screen by screenMode, and keyPressed hands each key
 * to the handler for the current mode. Board, deck, scores and animation fields are shared by key
 * events, painting and the upload thread. saveGame and loadGame store them as one record in a
 * fixed field order. Drawing outside paint goes to the Graphics kept from the first paint call.
 */
package Galnorex;

import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Card placement finishes inside painting: drawGame advances the flying card one step per frame,
 * and stepAnimation calls placeCard on the last step, so scoring and the end of a round take
 * effect from paint.
 */
class Solo21Canvas extends FullCanvas implements Runnable {
    /**
     * Supplies the user id, the HiScoreHost property, and the destroyApp and notifyDestroyed calls
     * used when quitting.
     */
    Galnorex_2 host;
    Display display;
    /**
     * The constructor sets it true; run() loops for as long as it stays true.
     */
    boolean started = true;
    Random random = new Random();

    /**
     * Negative key codes for the navigation and soft keys, compared directly with the codes
     * keyPressed receives.
     */
    static final int KEY_UP = -1;
    static final int KEY_DOWN = -2;
    static final int KEY_MOVE_RIGHT = -4;
    static final int KEY_MOVE_LEFT = -3;
    /**
     * 48 is the character code of '0', the same value as DIGIT_ZERO.
     */
    static final int KEY_NUM_0 = 48;

    static final int KEY_BACK = -10;
    static final int KEY_LEFT_SOFT = -6;
    static final int KEY_RIGHT_SOFT = -7;
    static final int DIGIT_ZERO = 48;
    /**
     * Layout uses these fixed sizes and absolute coordinates rather than the canvas's reported
     * size.
     */
    static final int SCREEN_WIDTH = 128;
    static final int SCREEN_HEIGHT = 128;

    static final int HTTP_TIMEOUT_MS = 5000;

    /**
     * A card is an int 0..51: suitOf gives card / 13 and rankOf gives card % 13, so card 27 is
     * suit 2, rank 1.
     */
    static final int DECK_SIZE = 52;
    /**
     * -1 marks an empty board slot, a deck slot whose card has been taken, and animX when no card
     * is in flight.
     */
    static final int NO_SELECTION = -1;
    static final int COLUMN_CARDS = 5;
    static final int COLUMN_COUNT = 5;
    /**
     * Number base for drawNumber, which takes digits off with % 10.
     */
    static final int DIGIT_STEP = 10;

    /**
     * Column col is drawn at x = 5 + col * 24 and row r at y = 10 + r * 19, so column 4 starts at
     * x = 101.
     */
    static final int COLUMN_SPACING = 24;
    static final int CARD_SPACING = 19;
    /**
     * The upcoming card is shown here, and the placement animation starts from this point.
     */
    static final int NEXT_CARD_X = 105;
    static final int NEXT_CARD_Y = 101;
    /**
     * Each column background sheet is cut into 32 strips, one for each value columnValue can
     * return (0..31).
     */
    static final int SLICE_COUNT = 32;
    /**
     * Added to totalScore only, not roundScore, when the 52nd card is placed, so it never helps
     * meet the target.
     */
    static final int DECK_BONUS = 25;
    /**
     * Graphics.TOP (16) | Graphics.LEFT (4).
     */
    static final int ANCHOR_TOP_LEFT = 20;

    /**
     * Taken from the size of the blank card image; drawCardSprite clips to this size.
     */
    int cardWidth;
    int cardHeight;

    String pendingText;
    /**
     * Points text of the last cleared column, such as "3 point", built in clearColumn.
     */
    String comboText;

    /**
     * Name of the combination found by the latest columnPoints call.
     */
    String extraText;
    int lastColumn;
    /**
     * Combination code set by columnPoints; placeCard and the placement key set it back to -1.
     */
    int comboType;
    /**
     * 1 while playing, 2 once the round has ended and the result page shows; dealDeck does not
     * touch it.
     */
    int roundState;
    /**
     * 1 means the target was met; nextLevel and handleResultKey treat 2 and 3 as a lost game.
     */
    int resultType;
    int totalScore;
    /**
     * Score for the current deck only; compared with target to decide the round.
     */
    int roundScore;
    /**
     * Shuffled card order; handleGameKey writes -1 into a slot when its card starts moving to the
     * board.
     */
    int[] deck;
    /**
     * Number of cards placed, which is also the deck index of the next card; it rises only in
     * placeCard, after the flight ends.
     */
    int cardsDealt;
    /**
     * board[col][row]; cards fill each column from row 0 down, because placement uses the first
     * empty row and a clear empties every row.
     */
    int[][] board;
    /**
     * Minimum roundScore for this deck, from targetForLevel.
     */
    int target;
    /**
     * Clearing placements in a row; any placement that does not clear resets it to 0. It indexes
     * bonusTable.
     */
    int comboCount;
    int[] bonusTable;
    /**
     * Zero-based deck number; the screen shows deckIndex + 1.
     */
    int deckIndex;
    /**
     * Digit strips are as wide as the digit sheet; the extra pixel separates neighbouring digits.
     */
    int digitWidth;
    int personWidth;
    /**
     * Card in flight toward animDestCol and animDestRow.
     */
    int pendingCard;
    /**
     * Current position of the flying card; animX is -1 when no card is moving.
     */
    int animX;
    int animY;
    /**
     * animStep runs from 0 to animSteps; the card lands when the two are equal.
     */
    int animStep;
    int animSteps;
    int animStartX;
    int animStartY;
    int animEndX;
    int animEndY;
    int animDestCol;
    int animDestRow;
    static final String RECORD_NAME = "jj_solobj";
    /**
     * Top-left offsets of each card inside cardSheet, indexed by card number.
     */
    int[] cardSrcX;
    int[] cardSrcY;

    Image bgImage;
    Image personImage;
    Image cardSheet;
    Image logoImage;
    Image titleImage;
    Image[] columnImages;
    Image[] columnImagesSelected;
    Image[] columnImagesBlocked;
    /**
     * Ten digit images each; okDigits show roundScore once it meets target, noDigits before that.
     */
    Image[] scoreDigits;
    Image[] okDigits;
    Image[] noDigits;
    /**
     * Kept from the first paint call and used by every draw method, including those called from
     * key handlers.
     */
    Graphics graphics;

    /**
     * User id from the host; -1 hides the ID bar and disables upload.
     */
    int serial;
    /**
     * Counts frames drawn on the upload screen; frame 0 starts the upload thread.
     */
    int uploadStep;
    /**
     * Set to 1 by uploadScore on success and to 0 on any exception.
     */
    int uploadOk;
    /**
     * Written by the upload thread and read while painting, hence volatile.
     */
    volatile boolean uploading;
    int hiScore;
    int CENTER_X;
    int CENTER_Y;
    /**
     * Column 0..4 chosen with keys 4 and 6 or left and right, wrapping at both ends.
     */
    int selectedColumn;
    /**
     * 100 title, 2 menu, 0 and 1 game, 3 rules, 4 hi-score, 5 upload.
     */
    int screenMode;
    int tick;
    /**
     * (tick & 3) >> 1 gives 0, 0, 1, 1 repeating as tick counts up.
     */
    int blink;
    /**
     * 1 once a round has started; adds the Continue item and shifts every other menu index by one.
     */
    int hasContinue;
    /**
     * Frames left for the combination banner; drawGame counts it down once per frame.
     */
    int messageTimer;
    Font smallFont;
    Font monoFont;
    Font textFont;
    Font monoTextFont;
    Font boldFont;
    String hintText;
    String pageText;
    String rulesText;
    String[] labels;
    boolean stopped;
    /**
     * While true, run() sleeps 100 ms per pass instead of repainting; dealDeck sets it during the
     * shuffle.
     */
    boolean busy;
    boolean fromMenu;
    ListMenu menu;
    /**
     * scrollPos is the first visible line, kept between 0 and maxScroll by the scroll keys.
     */
    int scrollPos;
    int maxScroll;
    int lineHeight;
    int linesPerPage;
    int lineCount;
    /**
     * Positions of the line breaks in pageText, filled by indexLines.
     */
    int[] lineOffsets;

    /**
     * Sets fonts and texts, then loadImages loads the graphics, restores any saved game and shows
     * the title screen; the hiScore set here is replaced if a saved record exists.
     */
    public Solo21Canvas(Display display, Galnorex_2 host) {
        hiScore = 0;
        smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        monoFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        textFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        monoTextFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        hintText = null;
        pageText = null;
        deck = new int[DECK_SIZE];
        board = new int[COLUMN_COUNT][COLUMN_CARDS];
        bonusTable = new int[6];
        cardSrcX = new int[DECK_SIZE];
        cardSrcY = new int[DECK_SIZE];
        
        // Lines are separated by '\n'; a line starting with '>' is drawn as a bold blue heading
        // without the marker.
        rulesText = "Create columns of\ncards that equal 21!\nUse buttons 4 and 6 to\nselect a column and\nbutton 5 to place\na card.\nCreating a combination\nof 21 or placing 5\ncards will clear the co-\nlumn and score points.\nCreating more combina-\ntions in a row or\ngetting through a deck\nscores bonus points.\nGame ends when you\nhave no more moves.\nWith each deck you\nhave to achieve a\nminimum score indicated\nwith the number\nin a black square.\nThe number above this\nis your score with\nthe current deck,\nbelow is your total.\n>Cards:\nFace cards: 10\nAces: 1 or 11.\n>Points:\n5 cards: 1 point\n3 cards 21: 1 point\n4 cards 21: 2 points\n5 cards 21: 3 points\nBlackJack: 5 points\nColor BlackJack:\n8 points\nColor straight: 5 points\nSmall straight (6,7,8):\n10 points\nBig straight (Q,K,A):\n15 points\nTriple 7: 20 points\nIf your combination\nmeets more require-\nments at the same\ntime, the ncombination\nscoring more points\nwill be counted.\n>Bonus points:\n2 combo: +5 points\n3 combo: +15 points\n4 combo: +50 points\n5 combo: +100 points\nDeck bonus: +25 points\n \n(C) Copyright\n2003 Example Games";
        // Looked up by position: 0..4 build the menu, 7..16 name combinations, 17 is the points
        // suffix and 35 is the " or " used by columnLabel.
        labels = new String[] { 
            "Solo21", "Continue", "New Game", "Rules", "Hi-Score", ">Hi-Score\n\n", "Congrats!", "Triple seven!", "Small series!", "Big series!", 
            "Self-colored Black Jack!", "Color series!", "Black Jack!", "21 by 3 cards", "21 by 4 cards", "21 by 5 cards", "5 cards", " point", "Ok", "Select", 
            "Quit", "Deck is out!", "25 bonus points!", "Score so far: ", "You have done it!", "Gain", "at", "least ", "You didn't", "reach minimum score!", 
            "Total score:", "No more moves.", "You didn't make", "the minimum of ", " pts!", " or "
        };
        
        started = true;
        comboText = "";
        extraText = "";
        hasContinue = 0;
        stopped = false;
        busy = false;
        lineCount = 0;
        // One entry per line break plus the start and end markers, so indexed text may hold at
        // most 118 breaks.
        lineOffsets = new int[120];
        this.host = host;
        this.display = display;
        loadImages();
    }

    /**
     * Reduces the absolute value of a random int mod n to pick an index below n for the shuffle.
     */
    public int randomInt(int n) {
        return Math.abs(random.nextInt()) % n;
    }

    /**
     * With hasContinue 1 the items are Continue, New Game, Rules, Hi-Score; with 0 the first is
     * dropped. handleMenuKey subtracts hasContinue from the selected index, so Continue maps to -1
     * and New Game to 0 in both layouts.
     */
    private void showMainMenu()
    {
        int offset = 0;
        // offset starts past the title label, so offset - 1 is the next free item index.
        menu = new ListMenu(labels[offset++], 3 + hasContinue);
        menu.icon = logoImage;
        if (hasContinue == 1) {
            menu.setItem(offset - 1, labels[1]);
            offset++;
        }
        
        menu.setItem(offset - 1, labels[2]); offset++;
        menu.setItem(offset - 1, labels[3]); offset++;
        menu.setItem(offset - 1, labels[4]);
    }
   
    /**
     * Loads every image, derives card and digit geometry, then fills bonusTable, reads the user id
     * and restores the saved game. An exception while loading only prints a message and leaves the
     * later images unloaded; the remaining setup still runs.
     */
    public void loadImages() {
        System.gc();
        busy = false;
        CENTER_X = 64;
        CENTER_Y = 64;

        try {

            titleImage = Image.createImage("/21_title.png");

            bgImage = Image.createImage("/hatter.png");
            personImage = Image.createImage("/per.png");
            cardSheet = Image.createImage("/kartyak.png");
            logoImage = Image.createImage("/logo19.png");
            personWidth = personImage.getWidth();
            Image cardOutline = Image.createImage("/ures.png");
            cardWidth = cardOutline.getWidth();
            cardHeight = cardOutline.getHeight();
            // Column backgrounds in three forms: normal, selected where the card fits, and
            // selected where it is blocked.
            columnImages = splitImage(Image.createImage("/oszlop.png"), SLICE_COUNT);
            columnImagesSelected = splitImage(Image.createImage("/oszlop2.png"), SLICE_COUNT);
            columnImagesBlocked = splitImage(Image.createImage("/oszlop3.png"), SLICE_COUNT);
            Image digitSheet = Image.createImage("/score.png");
            // score.png is a vertical strip of ten digits, so its width is the width of one digit.
            digitWidth = digitSheet.getWidth() + 1;
            scoreDigits = splitImage(digitSheet, 10);
            okDigits = splitImage(Image.createImage("/okscore.png"), 10);
            noDigits = splitImage(Image.createImage("/noscore.png"), 10);
            for (int suit = 0; suit < 4; suit++) {
                for (int rank = 0; rank < 13; rank++) {
                    // Example: card 27 (suit 2, rank 1) is cut from x = cardWidth, y = 2 *
                    // cardHeight.
                    cardSrcX[suit * 13 + rank] = cardWidth * rank;
                    cardSrcY[suit * 13 + rank] = cardHeight * suit;
                }
            }
        } catch (IOException e) {
            System.out.println("PNG load IO exc");
        } catch (NullPointerException e) {
            System.out.println("PNG load NP exc");
        } catch (ArrayIndexOutOfBoundsException e) {
            System.out.println("PNG load ARR IDX exc");
        } catch (Exception e) {
            System.out.println("PNG load UNKNOWN exc");
        }

        // bonusTable[n] is the extra score for the nth clearing placement in a row: 5 for the
        // second, 15 for the third, 50 for the fourth, 100 for the fifth.
        bonusTable[0] = 0;
        bonusTable[1] = 0;
        bonusTable[2] = 5;
        bonusTable[3] = 15;
        bonusTable[4] = 50;
        bonusTable[5] = 100;
        serial = host.getUserId();
        loadGame();
        // The title stays up until any key is pressed.
        screenMode = 100;
    }

    /**
     * Cuts the image into equal horizontal strips from top to bottom; strip i is drawn into a new
     * mutable image with the source shifted up by i strip heights. Example: a 320-pixel-tall sheet
     * in 32 pieces gives 10-pixel strips, strip 3 holding rows 30..39. Rows left over when the
     * height does not divide evenly are dropped.
     */
    public Image[] splitImage(Image image, int pieces) {
        Image[] slices = new Image[pieces];
        int sliceWidth = image.getWidth();
        int sliceHeight = image.getHeight() / pieces;
        for (int i = 0; i < pieces; i++) {
            slices[i] = Image.createImage(sliceWidth, sliceHeight);
            slices[i].getGraphics().drawImage(image, 0, -i * sliceHeight, ANCHOR_TOP_LEFT);
        }
        return slices;
    }

    /**
     * Rebuilds the menu so Continue appears once hasContinue is set, then highlights currentItem;
     * callers pass 2 + hasContinue for Hi-Score and 1 + hasContinue for Rules.
     */
    public void openMenu(int currentItem) {
        showMainMenu();
        screenMode = 2;
        menu.previous = currentItem;
        menu.selected = currentItem;
    }

    /**
     * paint has no case for mode 4, so this direct draw is what the screen shows.
     */
    public void showHiScore() {
        screenMode = 4;
        drawHiScore();
    }

    /**
     * The next paint in mode 5 sees uploadStep 0 and starts the upload.
     */
    public void startUpload() {
        uploadStep = 0;
        uploadOk = 0;
        screenMode = 5;
    }

    /**
     * With flag true the game restarts at deck 0 with total 0; hasContinue becomes 1 so the menu
     * offers Continue.
     */
    public void startRound(boolean flag) {
        busy = false;
        if (flag) {
            deckIndex = 0;
            totalScore = 0;
        }
        dealDeck(deckIndex);
        roundScore = 0;
        roundState = 1;
        hasContinue = 1;
        screenMode = 0;
    }

   
    /**
     * Returns the text from idxRef[0] up to the next '?' or the end, and moves idxRef past that
     * '?'. Example on "3?120?": the first call gives "3" and index 2, the second "120" and index
     * 6, the third null. Two adjacent '?' give an empty token; null comes only once the index has
     * reached the end.
     */
    public String nextToken(String source, int[] idxRef) {
        int length = source.length();
        if (idxRef[0] >= length) {
            return null;
        }
        String piece = "";
        int pos = idxRef[0];
        for (; pos < length; pos++) {
            if (source.charAt(pos) == '?') {
                break;
            }
            piece = piece + source.charAt(pos);
        }

        if (pos < length) {
            pos++;
        }
        idxRef[0] = pos;
        return piece;
    }

    /**
     * A count of zero or less yields the empty string.
     */
    public String padding(int count) {
        String s = "";
        for (int i = 0; i < count; i++) {
            s = s + " ";
        }
        return s;
    }

    /**
     * The reply is '?'-separated: the player's place, the top score, then name and score pairs.
     * Each pair becomes "n. name", padded to 12 characters, then ":score"; a name of three letters
     * gets nine spaces. A first token of "*", "**" or none means the score cannot be uploaded;
     * "---" means no place or no score. A non-numeric place or score makes parseInt throw, which
     * uploadScore counts as a failed upload.
     */
    public String formatRankList(String source) {
        String result = ">Rank list\n\n";
        int[] pos = new int[1];
        pos[0] = 0;
        String token = nextToken(source, pos);
        int place;
        int topScore;
        if ((token == null) || (token.compareTo("*") == 0) || (token.compareTo("**") == 0)) {
            place = -2;
            topScore = -1;
            // Two tokens are skipped so the pair list starts at the same position as in the normal
            // case.
            nextToken(source, pos);
            nextToken(source, pos);
        } else {
            if ((token == null) || (token.compareTo("---") == 0)) {
                place = -1;
            } else {
                place = Integer.parseInt(token);
            }
            token = nextToken(source, pos);
            if ((token == null) || (token.compareTo("---") == 0)) {
                topScore = -1;
            } else {
                topScore = Integer.parseInt(token);
            }
        }
        
        int index = 1;
        while ((token = nextToken(source, pos)) != null) {
            result = result + index + ". " + token + padding(12 - token.length()) + ":";
            token = nextToken(source, pos);
            if (token == null) {
                break;
            }
            result = result + token + "\n";
            index++;
        }

        // A higher top score from the server raises the local hi-score too.
        if (topScore > hiScore) {
            hiScore = topScore;
        }
        // Places 0..20 fit the 20-entry list that uploadScore requests.
        if ((place >= 0) && (place <= 20)) {
            result = result + ">Congratulations!";
        } else if (place == -1) {
            result = result + ">You don't have points!";
        } else if (place == -2) {
            result = result + "You cannot upload\nyour score.\nIn order to do that,\nenter the: \n" + serial
                    + " number at\nwww.hiscore.example/\ntoplist.html";
        } else {
            result = result + ">Your score: " + topScore + "\n" + "Place:" + place;
        }
        return result;
    }

    /**
     * Runs on the thread drawUpload starts. It sends the serial and, when positive, hiScore, asks
     * for 20 entries, reads the whole reply and formats it with formatRankList. Any exception,
     * including a parse failure, leaves uploadOk at 0; the finally block closes stream and
     * connection whatever happens.
     */
    public void uploadScore() {
        HttpConnection connection = null;
        InputStream input = null;
        try {
            String reply = "";
            // The JAD's HiScoreHost (host:port) names the hi-score server; without it the built-in
            // address is used.
            String server = host.getAppProperty("HiScoreHost");
            if (server == null) {
                server = "203.0.113.10:80";
            }

            // The score is sent only when positive; the list is requested either way.
            if (hiScore > 0) {
                connection = (HttpConnection) Connector.open("http://" + server + "/szolo21hiscore.html?serial=" + serial + "&score=" + hiScore + "&listlen=" + 20);
            } else {
                connection = (HttpConnection) Connector.open("http://" + server + "/szolo21hiscore.html?serial=" + serial + "&listlen=" + 20);
            }

            input = connection.openInputStream();
            int ch;
            // Each byte becomes one char with no charset decoding, so only single-byte text
            // arrives intact.
            while ((ch = input.read()) != -1) {
                reply = reply + (char) ch;
            }

            String rankList = formatRankList(reply);
            // The user may have left the upload screen while waiting; the list then must not
            // replace the page of another screen, such as the rules.
            if (screenMode == 5) {
                setText(rankList);
            }
            // drawUpload reads this once uploading is false to choose between the list and the
            // failure page.
            uploadOk = 1;
        } catch (Exception e) {
            uploadOk = 0;
        } finally {
            try {
                if (input != null) {
                    input.close();
                }
            } catch (Exception e) {
            }
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (Exception e) {
            }
            input = null;
            connection = null;
            System.gc();
        }
    }

    /**
     * nextLevel puts roundState back to 1 before saveGame runs, so saveGame's own nextLevel call
     * does not fire and the deck advances only once.
     */
    public void finishRound() {
        nextLevel();
        saveGame();
    }

    /**
     * A loss (resultType 2 or 3) restarts from deck 0 with both scores zeroed; otherwise the next
     * deck begins with roundScore 0 and totalScore kept.
     */
    public void nextLevel() {
        if ((resultType == 2) || (resultType == 3)) {
            totalScore = 0;
            roundScore = 0;
            deckIndex = 0;
            roundState = 1;
        } else {
            deckIndex++;
            roundScore = 0;
            roundState = 1;
        }
        dealDeck(deckIndex);
    }

    /**
     * 10 for deck 0, rising by 5 per deck to 45 for deck 7, then 50 for every later deck.
     */
    public int targetForLevel(int level) {
        switch (level) {
            case 0:
                return 10;
            case 1:
                return 15;
            case 2:
                return 20;
            case 3:
                return 25;
            case 4:
                return 30;
            case 5:
                return 35;
            case 6:
                return 40;
            case 7:
                return 45;
            default:
                return 50;
        }
    }

    /**
     * Empties the board, stops any flight, resets combo and cardsDealt, and shuffles a fresh
     * ordered deck with 500 random swaps; a swap of a slot with itself changes nothing. busy keeps
     * run() from repainting a half-built board. roundScore and selectedColumn are left to the
     * callers.
     */
    public void dealDeck(int level) {
        busy = true;
        animX = NO_SELECTION;
        comboCount = 0;
        for (int col = 0; col < COLUMN_COUNT; col++) {
            for (int row = 0; row < COLUMN_CARDS; row++) {
                board[col][row] = NO_SELECTION;
            }
        }
        cardsDealt = 0;
        for (int i = 0; i < DECK_SIZE; i++) {
            deck[i] = i;
        }

        for (int i = 0; i < 500; i++) {
            int x = randomInt(DECK_SIZE);
            int y = randomInt(DECK_SIZE);
            int tmp = deck[x];
            deck[x] = deck[y];
            deck[y] = tmp;
        }

        target = targetForLevel(level);
        busy = false;
    }

    /**
     * Called when the flying card lands. The column clears when its label is "21" or it now holds
     * five cards; points are computed before clearColumn empties it, since columnPoints reads the
     * board. Example: a third clearing placement in a row with a three-card 21 adds 1 +
     * bonusTable[3] = 16 to both scores.
     */
    public void placeCard(int column, int row, int card) {
        board[column][row] = card;
        cardsDealt++;
        if ((columnLabel(column).compareTo("21") != 0) && (columnCount(column) != COLUMN_CARDS)) {
            comboCount = 0;
        } else {
            comboCount++;
            totalScore += columnPoints(column);
            totalScore += bonusTable[comboCount];
            roundScore += columnPoints(column);
            roundScore += bonusTable[comboCount];
            clearColumn(column);
        }
        comboType = NO_SELECTION;
        // Checked after any clear, so a column just emptied can still take the next card.
        if (noPlayableCards()) {
            if (roundScore >= target) {
                roundState = 2;
                resultType = 1;
            } else {
                roundState = 2;
                resultType = 2;
                updateHiScore(totalScore);
            }
        }
        // On the 52nd card noPlayableCards is already true, so both checks run; this one sees
        // totalScore with the 25-point bonus when it decides the result and updates the hi-score.
        if (cardsDealt == DECK_SIZE) {
            totalScore += DECK_BONUS;
            if (roundScore >= target) {
                roundState = 2;
                resultType = 1;
            } else {
                roundState = 2;
                resultType = 2;
                updateHiScore(totalScore);
            }
        }
    }

    /**
     * Records the flight and draws step 0 at once, leaving animStep at 1 for the next frame.
     */
    public synchronized void startAnimation(int card, int startX, int startY, int endX, 
            int endY, int steps, int column, int row) {
       
        pendingCard = card;
        animStartX = startX;
        animStartY = startY;
        animEndX = endX;
        animEndY = endY;
        animSteps = steps;
        animStep = 0;
        animDestCol = column;
        animDestRow = row;
        stepAnimation();
    }

    /**
     * Integer linear interpolation. Example: from x 105 to column 2 at x 53 in 6 steps, step 3
     * gives 105 + (3 * -52) / 6 = 79. On the final step the card is placed and animX returns to
     * -1, which stops drawing the flying card and frees the placement keys.
     */
    public void stepAnimation() {
        animX = animStartX + (animStep * (animEndX - animStartX)) / animSteps;
        animY = animStartY + (animStep * (animEndY - animStartY)) / animSteps;
        if (animStep == animSteps) {
            placeCard(animDestCol, animDestRow, pendingCard);
            animX = NO_SELECTION;
        } else {
            animStep++;
        }
    }

    /**
     * Rank index r is worth r + 2 for r 0..8, ranks 8..11 are worth 10, and rank 12 returns the -1
     * ace marker. An empty slot holds -1, and -1 % 13 is -1 in Java, so it falls to default and
     * counts 0.
     */
    public int cardValue(int card) {
        switch (card % 13) {
            case 0:
                return 2;
            case 1:
                return 3;
            case 2:
                return 4;
            case 3:
                return 5;
            case 4:
                return 6;
            case 5:
                return 7;
            case 6:
                return 8;
            case 7:
                return 9;
            case 8:
                return 10;
            case 9:
                return 10;
            case 10:
                return 10;
            case 11:
                return 10;
            case 12:
                return -1;
            default:
                return 0;
        }
    }

    // Aces count as 1; a negative result marks a column that holds an ace.
    public int columnScore(int column) {
        int total = 0;
        int sign = 1;
        for (int i = 0; i < COLUMN_CARDS; i++) {
            // Example: an ace and a seven give total 8 and return -8; two aces and a nine give
            // -11.
            if (cardValue(board[column][i]) == -1) {
                total++;
                sign = -1;
            } else {
                total += cardValue(board[column][i]);
            }
        }
        return sign * total;
    }

    /**
     * Counts filled slots anywhere in the column.
     */
    public int columnCount(int column) {
        int count = 0;
        for (int i = 0; i < COLUMN_CARDS; i++) {
            if (board[column][i] != NO_SELECTION) {
                count++;
            }
        }
        return count;
    }

    public int rankOf(int card) {
        return card % 13;
    }

    public int suitOf(int card) {
        return card / 13;
    }

    /**
     * Tries combinations in a fixed order and returns the first match, setting extraText and
     * comboType as it goes. Rank index 5 is the seven, 4..6 are six to eight, and 10..12 are the
     * three highest ranks, which the rules text calls Q, K, A. placeCard calls it only for a
     * column being cleared, so two cards there make a 21.
     */
    public int columnPoints(int column) {
        int[] rankCount = new int[13];
        for (int rank = 0; rank < 13; rank++) {
            rankCount[rank] = 0;
        }

        for (int i = 0; i < COLUMN_CARDS; i++) {
            if (board[column][i] != NO_SELECTION) {
                rankCount[rankOf(board[column][i])]++;
            }
        }

        if ((columnCount(column) == 3) && (rankOf(board[column][0]) == 5) && (rankOf(board[column][1]) == 5) && (rankOf(board[column][2]) == 5)) {
            extraText = labels[7];
            comboType = 8;
            return 20;
        }
        if ((columnCount(column) == 3) && (rankCount[4] == 1) && (rankCount[5] == 1) && (rankCount[6] == 1)) {
            extraText = labels[8];
            comboType = 6;
            return 10;
        }
        if ((columnCount(column) == 3) && (rankCount[10] == 1) && (rankCount[11] == 1) && (rankCount[12] == 1)) {
            extraText = labels[9];
            comboType = 7;
            return 15;
        }

        // Counts cards matching the suit of row 0, starting from row 1; a total equal to
        // columnCount means every card shares one suit.
        int firstSuit = suitOf(board[column][0]);
        int sameSuitCount = 1;
        
        for (int i = 1; i < COLUMN_CARDS; i++) {
            if ((board[column][i] != NO_SELECTION) && (suitOf(board[column][i]) == firstSuit)) {
                sameSuitCount++;
            }
        }

        if (sameSuitCount == columnCount(column)) {
            // Two same-suit cards score 8; a same-suit column of three or more scores 5, even when
            // it cleared by holding five cards rather than by 21.
            if (columnCount(column) == 2) {
                extraText = labels[10];
                comboType = 5;
                return 8;
            }
            extraText = labels[11];
            comboType = 3;
            return 5;
        }

        // Example: a king and an ace of different suits reach here and score 5; of one suit they
        // scored 8 above.
        if (columnCount(column) == 2) {
            extraText = labels[12];
            comboType = 4;
            return 5;
        }
        if (columnCount(column) == 3) {
            extraText = labels[13];
            comboType = 0;
            return 1;
        }
        if (columnCount(column) == 4) {
            extraText = labels[14];
            comboType = 1;
            return 2;
        }
        // Five cards score 3 if they total 21, otherwise 1.
        if (columnCount(column) == 5) {
            if (columnLabel(column).compareTo("21") == 0) {
                extraText = labels[15];
                comboType = 2;
                return 3;
            }
            extraText = labels[16];
            comboType = 14;
            return 1;
        }
        return 0;
    }

    /**
     * True when the deck is used up or no column accepts the next card; only that one card is
     * tested.
     */
    public boolean noPlayableCards() {
        for (int col = 0; col < COLUMN_COUNT; col++) {
            if ((cardsDealt < DECK_SIZE) && canPlaceCard(col, deck[cardsDealt])) {
                return false;
            }
        }
        return true;
    }

    /**
     * columnPoints runs once more before the slots are emptied, to build comboText such as "3
     * point". comboText always carries the label, so the 25-frame banner starts on every clear.
     */
    public void clearColumn(int column) {
        comboText = "" + columnPoints(column) + labels[17];
        lastColumn = column;
        for (int row = 4; row >= 0; row--) {
            if (board[column][row] != NO_SELECTION) {
                board[column][row] = NO_SELECTION;
            }
        }
        if (comboText.compareTo("") != 0) {
            messageTimer = 25;
        }
    }

    /**
     * Tries the card in the first empty slot, scores the column, and empties the slot again. An
     * ace column is accepted at -11, where the ace counts 11 for 21, or while its hard total is at
     * most 21; other columns while the total is at most 21. Examples: a ten plus an ace gives -11,
     * accepted; 9, 5 and 8 total 22, refused. A full column is refused.
     */
    public boolean canPlaceCard(int column, int card) {
        for (int row = 0; row < COLUMN_CARDS; row++) {
            if (board[column][row] == NO_SELECTION) {
                board[column][row] = card;
                int score = columnScore(column);
                board[column][row] = NO_SELECTION;
                if (score < 0) {
                    if (score == -11) {
                        return true;
                    }
                    return score >= -21;
                }
                if (score <= 21) {
                    return true;
                }
                return false;
            }
        }
        return false;
    }

    /**
     * Text of a column total. Example: ace and five give -6, shown "6 or 16"; -11 shows "21"; a
     * hard total above 11, such as -21, shows just the number, so placeCard's "21" test covers
     * plain, soft and hard-ace 21s.
     */
    public String columnLabel(int column) {
        int score = columnScore(column);
        String text;
        if (score < 0) {
            if (score == -11) {
                text = "21";
            } else if (score < -11) {
                text = "" + (-score);
            } else {
                text = "" + (-score) + labels[35] + (-score + 10);
            }
        } else {
            text = "" + score;
        }
        return text;
    }

    /**
     * Draws right to left: the lowest digit goes in the last digit's slot and each division moves
     * one slot left. Example: 305 with digitWidth 6 draws 5 at x + 12, 0 at x + 6 and 3 at x,
     * returning 18. Zero is drawn as a single digit; callers use the returned width to place what
     * follows.
     */
    public int drawNumber(Graphics g, int number, int x, int y, Image[] digits) {
        int totalWidth = 0;
        if (number == 0) {
            g.drawImage(digits[0], x, y, ANCHOR_TOP_LEFT);
            return digitWidth;
        }
        int exponent = Integer.toString(number).length() - 1;
        while (number != 0) {
            totalWidth += digitWidth;
            g.drawImage(digits[number % DIGIT_STEP], x + (exponent * digitWidth), y, ANCHOR_TOP_LEFT);
            number /= 10;
            exponent--;
        }
        return totalWidth;
    }

    // Index of the column image; totals that still allow an ace as 11 map above 21.
    public int columnValue(int column) {
        int score = columnScore(column);
        if (score < 0) {
            if (score == -11) {
                return 21;
            }
            if (score < -11) {
                return -score;
            }
            // Example: ace and five give -6, mapped to 21 - (-6) = 27; columns with an ace and
            // hard sums 1..10 use indexes 22..31, while 0..21 serve the other totals.
            return 21 - score;
        }
        return score;
    }

    public int indexLines(String text, char delimiter) {
        int count = 0;
        lineOffsets[0] = -1;
        for (int pos = 0; pos < text.length(); pos++) {
            if (text.charAt(pos) == delimiter) {
                count++;
                lineOffsets[count] = pos;
            }
        }
        lineOffsets[count + 1] = text.length();
        return count;
    }

    /**
     * Example: font height 11 gives lineHeight 12 and 118 / 12 - 1 = 8 lines per page. For text
     * shorter than a page maxScroll is zero or negative, so no down arrow shows and the down key
     * does nothing.
     */
    public void setText(String text) {
        scrollPos = 0;
        lineHeight = textFont.getHeight() + 1;
        linesPerPage = 118 / lineHeight - 1;
        lineCount = indexLines(text, '\n') + 1;
        maxScroll = lineCount - linesPerPage;
        pageText = text;
    }

    /**
     * paint draws nothing in mode 3; the rules page comes from this call and from handleRulesKey
     * redrawing after each key.
     */
    public void showRules() {
        screenMode = 3;
        setText(rulesText);
        drawRulesText(textFont);
    }

    public void updateHiScore(int value) {
        if (value > hiScore) {
            hiScore = value;
        }
    }

    /**
     * Each pass counts a frame, waits 1 ms, then either sleeps 100 ms while busy or repaints and
     * waits for paint to finish through serviceRepaints. The flight and the banner timer advance
     * once per painted frame.
     */
    public void run() {
        while (started) {
            tick++;
            blink = (tick & 3) >> 1;
            try {
                Thread.sleep(1L);
                if (busy) {
                    Thread.sleep(100L);
                } else {
                    repaintNow();
                }
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * The anchor's horizontal part (HCENTER, RIGHT or else LEFT) places the box. A black box is
     * filled behind the white text.
     */
    public void drawBanner(int x, int y, int anchor, String text, Graphics g) {
        // The spaces widen the black box around the text.
        String s = " " + text + " ";
        Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        g.setFont(font);
        int width = font.stringWidth(s);
        int height = font.getHeight() - 1;
        int drawX = x;
        if ((anchor & Graphics.HCENTER) != 0) {
            drawX = x - width / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            drawX = x - width;
        }
        g.setColor(0, 0, 0);
        // The box covers y - height to y, above the given point, which suits the BOTTOM anchors
        // every caller here passes.
        g.fillRect(drawX, y - height, width + 1, height + 1);
        g.setColor(255, 255, 255);
        g.drawString(s, x, y + 1, anchor);
        g.setFont(Font.getDefaultFont());
    }

    /**
     * Draws five shrinking rows, 9 pixels wide down to 1: upward from y 4 for -1, pointing up, and
     * downward from y 123 for 1, pointing down.
     */
    public void drawScrollArrow(int direction, Graphics g) {
        int centerX = 64;
        int baseY;
        if (direction == -1) {
            baseY = 4;
        } else {
            baseY = 123;
        }
        g.setColor(0, 0, 0);
        for (int i = 0; i < 5; i++) {
            g.drawLine(centerX - 4 + i, baseY + direction * i, centerX + 4 - i, baseY + direction * i);
        }
    }

    /**
     * For three lines, (128 - 36) >> 1 = 46, so they go at 40, 52 and 64. Spacing stays at 12
     * pixels whatever the font height.
     */
    public void drawCenteredLine(Graphics g, String text, int lineIndex, int totalLines) {
        g.setFont(textFont);
        // The shift binds looser than the minus, so this is (128 - lines * 12) / 2. Two lines are
        // drawn at y = 46 and y = 58, horizontally centred.
        g.drawString(text, 64, (SCREEN_HEIGHT - totalLines * 12 >> 1) + lineIndex * 12 - 6, Graphics.TOP | Graphics.HCENTER);
    }

    public void drawUpload() {
        // The first frame shows "Uploading..." and starts the blocking network call on a thread
        // of its own, so paint never waits for it; "Uploading..." stays until the call has ended.
        if ((uploadStep == 0) || uploading) {
            graphics.setFont(textFont);
            graphics.setColor(255, 255, 255);
            graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            graphics.setColor(0, 0, 0);
            graphics.drawString("Uploading...", 64, 15, Graphics.TOP | Graphics.HCENTER);
            if (uploadStep == 0) {
                uploading = true;
                new Thread() {
                    public void run() {
                        uploadScore();
                        uploading = false;
                    }
                }.start();
            }
        } else {
            // Once uploading is false, uploadOk picks the rank list that setText indexed, redrawn
            // each frame so scrolling shows, or the failure page.
            if (uploadOk == 1) {
                drawRulesText(monoTextFont);
            } else {
                graphics.setFont(textFont);
                graphics.setColor(255, 255, 255);
                graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                graphics.setColor(0, 0, 0);
                graphics.drawString("Upload", 64, 15, Graphics.TOP | Graphics.HCENTER);
                graphics.drawString("failed!", 64, 25, Graphics.TOP | Graphics.HCENTER);
                drawBanner(127, 127, Graphics.BOTTOM | Graphics.RIGHT, "Ok", graphics);
            }
        }
        // Counts every frame, so only frame 0 starts a thread.
        uploadStep++;
    }

    /**
     * The ID bar appears only when a user id exists; from this screen the left soft key starts the
     * upload through handleHiScoreKey.
     */
    public void drawHiScore() {
        Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        graphics.setFont(font);
        graphics.setColor(255, 255, 255);
        graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        graphics.setColor(0, 0, 0);
        if (serial != -1) {
            graphics.fillRect(0, 0, SCREEN_WIDTH, 11);
            graphics.setFont(boldFont);
            graphics.setColor(255, 255, 255);
            graphics.drawString("ID number: " + serial, 126, 1, Graphics.TOP | Graphics.RIGHT);
            graphics.setColor(0, 0, 0);
        }
        graphics.drawString(labels[4], 64, 20, Graphics.TOP | Graphics.HCENTER);
        Font digitFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
        graphics.setFont(digitFont);
        graphics.drawString("" + hiScore, 64, 32, Graphics.TOP | Graphics.HCENTER);
        drawBanner(127, 127, Graphics.BOTTOM | Graphics.RIGHT, "Ok", graphics);
    }

    /**
     * Clears the screen, draws arrows when more lines lie above or below, then up to linesPerPage
     * lines from scrollPos at y = i * lineHeight + 6. A '>' line drops its marker and is bold
     * blue; after it the colour stays dark grey for the plain lines that follow on the page, which
     * are black before it.
     */
    public void drawRulesText(Font font) {
        graphics.setFont(font);
        graphics.setColor(255, 255, 255);
        graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        graphics.setColor(0, 0, 0);
        if (scrollPos > 0) {
            drawScrollArrow(-1, graphics);
        }
        if (scrollPos < maxScroll) {
            drawScrollArrow(1, graphics);
        }
        for (int i = 0; i < linesPerPage; i++) {
            if (scrollPos + i >= lineCount) {
                break;
            }
            if (pageText.charAt(lineOffsets[scrollPos + i] + 1) == '>') {
                graphics.setColor(0, 0, 255);
                graphics.setFont(boldFont);
                graphics.drawSubstring(pageText, lineOffsets[scrollPos + i] + 2, lineOffsets[scrollPos + i + 1]
                    - lineOffsets[scrollPos + i] - 2, 0, i * lineHeight + 6, ANCHOR_TOP_LEFT);
                graphics.setFont(font);
                graphics.setColor(48, 48, 48);
            } else {
                graphics.drawSubstring(pageText, lineOffsets[scrollPos + i] + 1, lineOffsets[scrollPos + i + 1]
                    - lineOffsets[scrollPos + i] - 1, 0, i * lineHeight + 6, ANCHOR_TOP_LEFT);
            }
        }
        graphics.setColor(0, 0, 0);
        drawBanner(127, 127, Graphics.BOTTOM | Graphics.RIGHT, "Ok", graphics);
    }

    /**
     * The left banner reads "Select" and the right "Quit", matching handleMenuKey.
     */
    public void drawMainMenu() {
        menu.paint(graphics, SCREEN_WIDTH, SCREEN_HEIGHT, true);
        drawBanner(0, 127, Graphics.BOTTOM | Graphics.LEFT, labels[19], graphics);
        drawBanner(127, 127, Graphics.BOTTOM | Graphics.RIGHT, labels[20], graphics);
        graphics.setColor(0, 255, 0);
    }

    /**
     * Repaints the menu after a key; the next paint through drawMainMenu adds the soft-key banners
     * back.
     */
    public void drawMenu() {
        menu.paint(graphics, SCREEN_WIDTH, SCREEN_HEIGHT, false);
    }

    /**
     * Clips to one card's rectangle and draws the whole sheet shifted by the card's offsets so
     * only that card shows, then restores the full-screen clip.
     */
    public void drawCardSprite(Graphics g, int x, int y, int card) {
        g.setClip(x, y, cardWidth, cardHeight);
        g.drawImage(cardSheet, x - cardSrcX[card], y - cardSrcY[card], ANCHOR_TOP_LEFT);
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
    }

    /**
     * In play it draws the background, the counters (cards left, deck score against target, total,
     * deck number), the next card, the columns, the flying card and the combination banner. Once
     * roundState is 2 a full-screen result page covers everything.
     */
    public void drawGame(boolean flag) {
        graphics.setColor(0, 0, 0);
        if (roundState == 1) {
            graphics.drawImage(bgImage, 0, 0, ANCHOR_TOP_LEFT);
        }
        if (roundState != 2) {
            drawNumber(graphics, DECK_SIZE - cardsDealt, 87, 102, scoreDigits);
            int scoreWidth;
            if (roundScore >= target) {
                scoreWidth = drawNumber(graphics, roundScore, 61, 110, okDigits);
            } else {
                scoreWidth = drawNumber(graphics, roundScore, 61, 110, noDigits);
            }
            // The icon and the target follow the score at an x that depends on the width
            // drawNumber returned.
            graphics.drawImage(personImage, 61 + scoreWidth, 109, ANCHOR_TOP_LEFT);
            drawNumber(graphics, target, 61 + scoreWidth + personWidth, 110, scoreDigits);
            drawNumber(graphics, totalScore, 35, 100, scoreDigits);
            drawNumber(graphics, deckIndex + 1, 36, 120, scoreDigits);
            // While a card is flying its deck slot is -1, so the preview stays hidden until it
            // lands.
            if ((cardsDealt < DECK_SIZE) && (deck[cardsDealt] != NO_SELECTION)) {
                drawCardSprite(graphics, NEXT_CARD_X, NEXT_CARD_Y, deck[cardsDealt]);
            }
            for (int col = 0; col < COLUMN_COUNT; col++) {
                int value = columnValue(col);
                if (col == selectedColumn) {
                    // During a flight the deck slot is empty, so the flying card is tested instead
                    // to colour the selected column.
                    if ((cardsDealt < DECK_SIZE) && canPlaceCard(col, animX == NO_SELECTION ? deck[cardsDealt] : pendingCard)) {
                        graphics.drawImage(columnImagesSelected[value], 5 + col * COLUMN_SPACING, 0, ANCHOR_TOP_LEFT);
                    } else {
                        graphics.drawImage(columnImagesBlocked[value], 5 + col * COLUMN_SPACING, 0, ANCHOR_TOP_LEFT);
                    }
                } else {
                    graphics.drawImage(columnImages[value], 5 + col * COLUMN_SPACING, 0, ANCHOR_TOP_LEFT);
                }
                for (int row = 0; row < COLUMN_CARDS; row++) {
                    if (board[col][row] != NO_SELECTION) {
                        drawCardSprite(graphics, 5 + col * COLUMN_SPACING, 10 + row * CARD_SPACING, board[col][row]);
                    }
                }
            }
            if (animX != NO_SELECTION) {
                drawCardSprite(graphics, animX, animY, pendingCard);
                // Advancing here ties the flight speed to the frame rate.
                stepAnimation();
            }
            if (messageTimer > 0) {
                graphics.setColor(255, 255, 120);
                graphics.fillRect(0, 32, SCREEN_WIDTH, 64);
                graphics.setColor(0, 0, 0);
                graphics.drawRect(0, 32, SCREEN_WIDTH - 1, 64);
                drawCenteredLine(graphics, extraText, 0, 2);
                if (comboCount >= 2) {
                    // After two or more clears in a row the bonus is shown with the points, as in
                    // "1 point + 15 point".
                    drawCenteredLine(graphics, comboText + " + " + bonusTable[comboCount] + labels[17], 1, 2);
                } else {
                    drawCenteredLine(graphics, comboText, 1, 2);
                }
                messageTimer--;
            }
        }
        // With resultType 1, a deck that ran out shows the bonus text; otherwise the target was
        // met with no move left, and the page shows the next deck's target.
        if (roundState == 2) {
            if (resultType == 1) {
                graphics.setColor(120, 255, 120);
                graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                graphics.setColor(0, 0, 0);
                if (cardsDealt == DECK_SIZE) {
                    drawCenteredLine(graphics, labels[21], 0, 3);
                    drawCenteredLine(graphics, labels[22], 1, 3);
                    drawCenteredLine(graphics, labels[23] + totalScore, 2, 3);
                    drawBanner(127, 127, Graphics.BOTTOM | Graphics.RIGHT, labels[1], graphics);
                } else {
                    drawCenteredLine(graphics, labels[24], 0, 5);
                    drawCenteredLine(graphics, labels[23] + totalScore + labels[17], 1, 5);
                    drawCenteredLine(graphics, labels[25], 2, 5);
                    drawCenteredLine(graphics, labels[26], 3, 5);
                    drawCenteredLine(graphics, labels[27] + targetForLevel(deckIndex + 1) + labels[34], 4, 5);
                    drawBanner(127, 127, Graphics.BOTTOM | Graphics.RIGHT, labels[1], graphics);
                }
            } else {
                graphics.setColor(255, 120, 120);
                graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                graphics.setColor(0, 0, 0);
                // Red page: the deck ran out below target, or no move was left; the banner offers
                // New Game.
                if ((cardsDealt == DECK_SIZE) && (roundScore < target)) {
                    drawCenteredLine(graphics, labels[28], 0, 3);
                    drawCenteredLine(graphics, labels[29], 1, 3);
                    drawCenteredLine(graphics, labels[30] + totalScore, 2, 3);
                    drawBanner(127, 127, Graphics.BOTTOM | Graphics.RIGHT, labels[2], graphics);
                } else {
                    drawCenteredLine(graphics, labels[31], 0, 4);
                    drawCenteredLine(graphics, labels[32], 1, 4);
                    drawCenteredLine(graphics, labels[33] + target + labels[34], 2, 4);
                    drawCenteredLine(graphics, labels[30] + totalScore, 3, 4);
                    drawBanner(127, 127, Graphics.BOTTOM | Graphics.RIGHT, labels[2], graphics);
                }
            }
        }
    }

    public void repaintNow() {
        repaint();
        serviceRepaints();
    }

    /**
     * The first Graphics is kept for draw methods called outside paint. Modes 3 and 4 draw nothing
     * here; their pages come from direct draws in the key handlers.
     */
    public void paint(Graphics g) {
        if (graphics == null) {
            graphics = g;
        }
        switch (screenMode) {
            case 100:
                g.drawImage(titleImage, 0, 0, ANCHOR_TOP_LEFT);
                return;
            case 2:
                drawMainMenu();
                return;
            case 0:
            case 1:
                drawGame(false);
                return;
            case 5:
                drawUpload();
                return;
            case 3:
                break;
        }
    }

    /**
     * Maps number keys 8, 4, 5, 6 and 2 to 1, 2, 8, 5 and 6, and returns fallback for any other
     * key.
     */
    public int mapKeyCode(int keyCode, int fallback) {
        switch (keyCode) {
            case KEY_NUM8:
                return 1;
            case KEY_NUM4:
                return 2;
            case KEY_NUM5:
                return 8;
            case KEY_NUM6:
                return 5;
            case KEY_NUM2:
                return 6;
        }
        return fallback;
    }

    /**
     * On the title screen any key swaps the title image for a 1 by 1 image so the large one can be
     * collected, then opens the menu on its first item.
     */
    public void keyPressed(int keyCode) {
        switch (screenMode) {
            case 100:
                titleImage = Image.createImage(1, 1);
                System.gc();
                openMenu(0);
                break;
            case 2:
                handleMenuKey(keyCode);
                break;
            case 3:
                handleRulesKey(keyCode);
                break;
            case 0:
                handleGameKey(keyCode);
                break;
            case 1:
                handleResultKey(keyCode);
                break;
            case 4:
                handleHiScoreKey(keyCode);
                break;
            case 5:
                handleUploadKey(keyCode);
        }
    }

    /**
     * Up and down scroll the list only after a successful upload; drawUpload redraws it every
     * frame, so nothing is drawn here.
     */
    public void handleUploadKey(int keyCode) {
        if (uploadOk == 1) {
            switch (keyCode) {
                case KEY_UP:
                    if (scrollPos > 0) {
                        scrollPos--;
                    }
                    break;
                case KEY_DOWN:
                    if (scrollPos < maxScroll) {
                        scrollPos++;
                    }
                    break;
            }

        }
        // The right soft key returns to the menu with Hi-Score highlighted, whether or not the
        // upload succeeded.
        switch (keyCode) {
            case KEY_RIGHT_SOFT:
                openMenu(2 + hasContinue);
                break;
        }
    }

    /**
     * Uploading needs a user id; without one the left soft key does nothing.
     */
    public void handleHiScoreKey(int keyCode) {
        switch (keyCode) {
            case KEY_LEFT_SOFT:
                if (serial != -1) {
                    startUpload();
                }
                break;
            case KEY_RIGHT_SOFT:
                openMenu(2 + hasContinue);
                break;
        }
    }

    /**
     * Any key other than the right soft key redraws the page at once, because paint does not draw
     * mode 3; the right soft key returns with Rules highlighted.
     */
    public void handleRulesKey(int keyCode) {
        switch (keyCode) {
            case KEY_RIGHT_SOFT:
                openMenu(1 + hasContinue);
                return;
            case KEY_UP:
                if (scrollPos > 0) {
                    scrollPos--;
                }
                break;
            case KEY_DOWN:
                if (scrollPos < maxScroll) {
                    scrollPos++;
                }
                break;
        }
        drawRulesText(textFont);
    }

    /**
     * The key goes to the menu first so the selection is current before it is acted on.
     * Subtracting hasContinue maps -1 to resume, 0 to a new game, 1 to rules and 2 to hi-score.
     * The right soft key quits; any other key just redraws the menu.
     */
    public void handleMenuKey(int keyCode) {
        menu.move(keyCode);
        switch (keyCode) {
            case KEY_LEFT_SOFT:
            // Keys 4, 5 and 6 choose the highlighted item, as the left soft key does.
            case KEY_NUM4:
            case KEY_NUM5:
            case KEY_NUM6:
                switch (menu.selected - hasContinue) {
                    case -1:
                        // Resuming sets roundState to 1 because it is not part of the saved
                        // record.
                        screenMode = 0;
                        roundState = 1;
                        return;
                    case 0:
                        startRound(true);
                        return;
                    case 1:
                        showRules();
                        return;
                    case 2:
                        showHiScore();
                        return;
                }
                break;
            case KEY_RIGHT_SOFT:
                host.destroyApp(false);
                host.notifyDestroyed();
                return;
        }
        drawMenu();
    }

    /**
     * On a result page the right soft key returns to the menu after a loss (2), zeroes totals
     * first for 3, and otherwise deals the next deck and resumes play.
     */
    public void handleResultKey(int keyCode) {
        switch (keyCode) {
            case KEY_RIGHT_SOFT:
                if (resultType == 2) {
                    openMenu(0);
                } else if (resultType == 3) {
                    totalScore = 0;
                    deckIndex = 0;
                    openMenu(0);
                } else {
                    deckIndex++;
                    dealDeck(deckIndex);
                    roundState = 1;
                    screenMode = 0;
                }
                break;
        }
    }

    /**
     * Left soft opens the menu only mid-round; right soft on the result page calls finishRound,
     * which advances or restarts and saves. While the banner shows, placement and column keys only
     * dismiss it. Placement waits for any flight to end, takes the next card out of the deck and
     * flies it to the first empty row of the selected column over 6 steps.
     */
    public void handleGameKey(int keyCode) {
        switch (keyCode) {
            case KEY_LEFT_SOFT:
                if (roundState == 1) {
                    openMenu(0);
                }
                break;
            case KEY_RIGHT_SOFT:
                if (roundState == 2) {
                    finishRound();
                }
                break;
            case KEY_DOWN:
            case KEY_NUM5:
                if (animX != NO_SELECTION) {
                    break;
                }
                if (messageTimer > 0) {
                    messageTimer = 0;
                    break;
                }
                if (roundState == 1) {
                    int column = selectedColumn;
                    if ((cardsDealt < DECK_SIZE) && canPlaceCard(column, deck[cardsDealt])) {
                        for (int row = 0; row < COLUMN_CARDS; row++) {
                            if (board[column][row] == NO_SELECTION) {
                                int card = deck[cardsDealt];
                                // Marking the slot -1 hides the preview during the flight;
                                // cardsDealt moves on only in placeCard.
                                deck[cardsDealt] = NO_SELECTION;
                                comboType = NO_SELECTION;
                                startAnimation(card, NEXT_CARD_X, NEXT_CARD_Y, 5 + column * COLUMN_SPACING,
                                        10 + row * CARD_SPACING, 6, column, row);
                                break;
                            }
                        }
                    }
                }
                break;
            case KEY_MOVE_LEFT:
            case KEY_NUM4:
                if (messageTimer > 0) {
                    messageTimer = 0;
                    break;
                }
                // Adding COLUMN_COUNT keeps the value non-negative: from column 0, (0 + 5 - 1) % 5
                // = 4 wraps to the right end.
                selectedColumn = (selectedColumn + COLUMN_COUNT - 1) % COLUMN_COUNT;
                break;
            case KEY_MOVE_RIGHT:
            case KEY_NUM6:
                if (messageTimer > 0) {
                    messageTimer = 0;
                    break;
                }
                selectedColumn = (selectedColumn + COLUMN_COUNT + 1) % COLUMN_COUNT;
                break;
        }
    }

    /**
     * Reads record 1 in the exact order saveGame writes it: 20 ints, the 52 deck slots, then the
     * 25 board slots. A missing store leaves the constructor's defaults; a read error partway
     * keeps the fields already read. roundState and resultType are not stored.
     */
    private void loadGame() {
        try {
            RecordStore store = RecordStore.openRecordStore(RECORD_NAME, false);
            byte[] data = store.getRecord(1);
            try {
                DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
                hiScore = stream.readInt();
                totalScore = stream.readInt();
                roundScore = stream.readInt();
                deckIndex = stream.readInt();
                target = stream.readInt();
                hasContinue = stream.readInt();
                cardsDealt = stream.readInt();
                selectedColumn = stream.readInt();
                pendingCard = stream.readInt();
                animX = stream.readInt();
                animY = stream.readInt();
                animStep = stream.readInt();
                animSteps = stream.readInt();
                animStartX = stream.readInt();
                animStartY = stream.readInt();
                animEndX = stream.readInt();
                animEndY = stream.readInt();
                animDestCol = stream.readInt();
                animDestRow = stream.readInt();
                comboCount = stream.readInt();

                int i;
                for (i = 0; i < DECK_SIZE; i++) {
                    deck[i] = stream.readInt();
                }
                for (i = 0; i < COLUMN_COUNT; i++) {
                    for (int j = 0; j < COLUMN_CARDS; j++) {
                        board[i][j] = stream.readInt();
                    }
                }
            } catch (IOException e) {
                System.out.println(e);
            }
            store.closeRecordStore();
        } catch (RecordStoreNotFoundException e) {
        } catch (RecordStoreException e) {
        }
    }

    /**
     * A finished round is first moved on by nextLevel, so the stored state is that of a round in
     * progress. The record is 97 ints (388 bytes). Storage errors are ignored and the game goes on
     * unsaved.
     */
    public void saveGame() {
        if (roundState == 2) {
            nextLevel();
        }
        try {
            RecordStore store = RecordStore.openRecordStore(RECORD_NAME, true);
            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(baos);
                out.writeInt(hiScore);
                out.writeInt(totalScore);
                out.writeInt(roundScore);
                out.writeInt(deckIndex);
                out.writeInt(target);
                out.writeInt(hasContinue);
                out.writeInt(cardsDealt);
                out.writeInt(selectedColumn);
                out.writeInt(pendingCard);
                out.writeInt(animX);
                out.writeInt(animY);
                out.writeInt(animStep);
                out.writeInt(animSteps);
                out.writeInt(animStartX);
                out.writeInt(animStartY);
                out.writeInt(animEndX);
                out.writeInt(animEndY);
                out.writeInt(animDestCol);
                out.writeInt(animDestRow);
                out.writeInt(comboCount);

                int i;
                for (i = 0; i < DECK_SIZE; i++) {
                    out.writeInt(deck[i]);
                }
                for (i = 0; i < COLUMN_COUNT; i++) {
                    for (int j = 0; j < COLUMN_CARDS; j++) {
                        out.writeInt(board[i][j]);
                    }
                }
                byte[] data = baos.toByteArray();
                // An empty store gets its first record, which addRecord numbers 1, the id loadGame
                // reads; later saves overwrite that record.
                if (store.getNumRecords() == 0) {
                    store.addRecord(data, 0, data.length);
                } else {
                    store.setRecord(1, data, 0, data.length);
                }
            } catch (IOException e) {
            }

            store.closeRecordStore();
        } catch (RecordStoreFullException e) {
        } catch (Exception e) {
        }
    }
}
