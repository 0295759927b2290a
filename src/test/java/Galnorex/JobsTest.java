/*
 * Drives the game on the headless phone by its keys, one test per job: the title and menu,
 * dealing, the end of a deck, Continue, the Rules and Hi-Score screens, and saving on quit. Each
 * key call presses its keys in order and then runs an empty step on the phone's event thread, so
 * the asserts read canvas state between frames. onPhone edits the board and deck on that same
 * thread to set up positions quickly. waitFor polls for state that changes only after a card has
 * flown into place.
 */
package Galnorex;

import java.util.Arrays;

import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.*;

/** One test a job of shared/JOBS.md, driven by the phone's keys. */
public class JobsTest extends PhoneTest {

    @Test
    public void startShowsTitleAndAKeyOpensTheMenu() {
        // Mode 100 is the title screen; any key, here '0', leads to mode 2, the menu with three
        // items.
        assertEquals(100, canvas.screenMode);
        assertEquals(12345, canvas.serial);
        key('0');
        assertEquals(2, canvas.screenMode);
        assertArrayEquals(new String[] { "New Game", "Rules", "Hi-Score" }, canvas.menu.items);
    }

    @Test
    public void menuStopsAtBothEndsAndFiveChooses() {
        // UP on item 0 stays at 0, and DOWN, '8', DOWN go 0 to 1 to 2 to 2, so '8' moves down and
        // the list stops at its end. '2' moves up, and '5' chooses Rules, which is mode 3.
        key('0', UP);
        assertEquals(0, canvas.menu.selected);
        key(DOWN, '8', DOWN);
        assertEquals(2, canvas.menu.selected);
        key('2');
        assertEquals(1, canvas.menu.selected);
        key('5');
        assertEquals(3, canvas.screenMode);
    }

    @Test
    public void newGameDealsAShuffledDeckAndFliesCardsIntoColumns() throws Exception {
        // LEFT_SOFT chooses New Game, which is mode 0. The sorted copy holding 0..51 shows the
        // deck is all 52 cards, each once.
        key('0', LEFT_SOFT);
        assertEquals(0, canvas.screenMode);
        int[] sorted = canvas.deck.clone();
        Arrays.sort(sorted);
        for (int i = 0; i < 52; i++) {
            assertEquals(i, sorted[i]);
        }
        // One LEFT ends on column 4, the last of the five columns.
        key(LEFT);
        assertEquals(4, canvas.selectedColumn);
        int card = canvas.deck[0];
        // The card flies into the column over several frames, so the test polls until cardsDealt
        // is 1 before it reads row 0.
        key(DOWN);
        waitFor(() -> canvas.cardsDealt == 1);
        assertEquals(card, canvas.board[4][0]);

        // Column 4 now holds a ten and a jack, 20, and the next card is a two, which would bust.
        // The DOWN is refused: no animation (animX -1), row 2 stays empty and cardsDealt stays 1.
        onPhone(() -> {
            canvas.board[4][0] = 8;
            canvas.board[4][1] = 9;
            canvas.deck[1] = 0;
        });
        key(DOWN);
        assertEquals(-1, canvas.animX);
        assertEquals(-1, canvas.board[4][2]);
        assertEquals(1, canvas.cardsDealt);
    }

    /** Columns 0..3 hold 20, column 4 a ten; the next ten lands there and then a two fits nowhere. */
    void playToNoMoreMoves(int roundScore) throws Exception {
        // roundScore and totalScore are set so the caller controls the end-of-deck check. Column 4
        // is selected, so the DOWN aims at the one open column.
        onPhone(() -> {
            for (int col = 0; col < 5; col++) {
                canvas.board[col][0] = 8;
                canvas.board[col][1] = col < 4 ? 9 : -1;
            }
            canvas.deck[canvas.cardsDealt] = 10;
            canvas.deck[canvas.cardsDealt + 1] = 0;
            canvas.roundScore = roundScore;
            canvas.totalScore = 37;
            canvas.selectedColumn = 4;
        });
        key(DOWN);
        waitFor(() -> canvas.roundState == 2);
    }

    @Test
    public void deckEndFailsBelowTheMinimumAndGoesOnAtIt() throws Exception {
        key('0', LEFT_SOFT);
        // A round score of 9 fails (resultType 2) and the total of 37 becomes the hi-score.
        // RIGHT_SOFT then restarts at deck 0 with the total cleared.
        playToNoMoreMoves(9);
        assertEquals(2, canvas.resultType);
        assertEquals(37, canvas.hiScore);
        key(RIGHT_SOFT);
        assertEquals(1, canvas.roundState);
        assertEquals(0, canvas.deckIndex);
        assertEquals(0, canvas.totalScore);

        // A round score of 10 passes (resultType 1), so 10 is deck 0's minimum. RIGHT_SOFT goes on
        // to deck 1 with target 15 and keeps the total of 37.
        playToNoMoreMoves(10);
        assertEquals(1, canvas.resultType);
        key(RIGHT_SOFT);
        assertEquals(1, canvas.roundState);
        assertEquals(1, canvas.deckIndex);
        assertEquals(15, canvas.target);
        assertEquals(37, canvas.totalScore);
    }

    @Test
    public void continueReturnsToTheSameBoard() throws Exception {
        key('0', LEFT_SOFT, DOWN);
        waitFor(() -> canvas.cardsDealt == 1);
        int[][] board = { canvas.board[0].clone(), canvas.board[1].clone() };
        key(LEFT_SOFT);
        assertEquals(2, canvas.screenMode);
        assertEquals("Continue", canvas.menu.items[0]);
        // Continue brings back mode 0 with columns 0 and 1 equal to the copies taken before
        // leaving.
        key(LEFT_SOFT);
        assertEquals(0, canvas.screenMode);
        assertArrayEquals(board[0], canvas.board[0]);
        assertArrayEquals(board[1], canvas.board[1]);
    }

    @Test
    public void rulesScrollAndGoBackToTheMenuOnRules() {
        key('0', DOWN, LEFT_SOFT);
        assertEquals(3, canvas.screenMode);
        // UP at the top keeps scrollPos at 0. RIGHT_SOFT returns to the menu with Rules, item 1,
        // still selected.
        key(UP);
        assertEquals(0, canvas.scrollPos);
        key(DOWN);
        assertEquals(1, canvas.scrollPos);
        key(RIGHT_SOFT);
        assertEquals(2, canvas.screenMode);
        assertEquals(1, canvas.menu.selected);
    }

    @Test
    public void hiScoreGoesBackToTheMenuOnHiScore() {
        // Mode 4 is the Hi-Score screen, and going back selects item 2.
        key('0', DOWN, DOWN, LEFT_SOFT);
        assertEquals(4, canvas.screenMode);
        key(RIGHT_SOFT);
        assertEquals(2, canvas.screenMode);
        assertEquals(2, canvas.menu.selected);
    }

    @Test
    public void quittingSavesTheGameAndTheNextStartResumesIt() throws Exception {
        key('0', LEFT_SOFT, RIGHT, DOWN);
        waitFor(() -> canvas.cardsDealt == 1);
        onPhone(() -> canvas.totalScore = 30);
        int[] deck = canvas.deck.clone();
        int[] column = canvas.board[1].clone();
        key(LEFT_SOFT);
        // press sends RIGHT_SOFT from the menu without key's follow-up step on the event thread.
        // The test then waits until the MIDlet is no longer current.
        press(RIGHT_SOFT);
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet);

        // A Galnorex_2 built here reads the saved game at once: Continue is offered, and the deck,
        // column 1, the total of 30 and the single dealt card match what was saved.
        Galnorex_2 next = new Galnorex_2();
        next.canvas.started = false;
        assertEquals(1, next.canvas.hasContinue);
        assertArrayEquals(deck, next.canvas.deck);
        assertArrayEquals(column, next.canvas.board[1]);
        assertEquals(30, next.canvas.totalScore);
        assertEquals(1, next.canvas.cardsDealt);
    }
}
