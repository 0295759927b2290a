package Galnorex;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.*;

/** The rules that scoring rests on: combinations, aces, the combo and deck bonuses. */
public class ScoringTest extends PhoneTest {

    /** A new game deals the deck and empties the board; the menu then leaves the board to the test. */
    @Before
    public void startGame() {
        key('0', LEFT_SOFT, LEFT_SOFT);
    }

    /** Lays all but the last card in column 0, places the last, and checks the message box and score. */
    void assertClears(String name, int points, int... cards) {
        int[] scoreBefore = new int[1];
        onPhone(() -> {
            canvas.comboCount = 0;
            scoreBefore[0] = canvas.roundScore;
            for (int row = 0; row < cards.length - 1; row++) {
                canvas.board[0][row] = cards[row];
            }
            canvas.placeCard(0, cards.length - 1, cards[cards.length - 1]);
        });
        assertEquals(name, canvas.extraText);
        assertEquals(points + " point", canvas.comboText);
        assertEquals(points, canvas.roundScore - scoreBefore[0]);
        assertEquals(0, canvas.columnCount(0));
    }

    @Test
    public void eachCombinationClearsWithItsNameAndPoints() {
        // card = suit * 13 + rank; rank 0 is a two, 8 a ten, 10 a queen, 11 a king, 12 an ace
        assertClears("Triple seven!", 20, 5, 18, 31);
        assertClears("Small series!", 10, 4, 18, 32);
        assertClears("Big series!", 15, 10, 24, 38);
        assertClears("Self-colored Black Jack!", 8, 12, 8);
        assertClears("Color series!", 5, 8, 9, 12);
        assertClears("Black Jack!", 5, 12, 21);
        assertClears("21 by 3 cards", 1, 8, 20, 26);
        assertClears("21 by 4 cards", 2, 8, 16, 28, 39);
        assertClears("21 by 5 cards", 3, 0, 14, 28, 42, 18);
        assertClears("5 cards", 1, 0, 13, 26, 39, 1);
    }

    @Test
    public void acesCountOneOrElevenAndABustedColumnTakesNothing() {
        onPhone(() -> {
            canvas.board[0][0] = 12;
            canvas.board[0][1] = 11;
            canvas.board[1][0] = 12;
            canvas.board[1][1] = 3;
            canvas.board[2][0] = 8;
            canvas.board[2][1] = 9;
        });
        assertEquals("21", canvas.columnLabel(0));
        assertEquals(21, canvas.columnValue(0));
        assertEquals("6 or 16", canvas.columnLabel(1));
        assertEquals(27, canvas.columnValue(1));
        assertTrue(canvas.canPlaceCard(2, 12));
        assertFalse(canvas.canPlaceCard(2, 0));
        onPhone(() -> canvas.board[1][2] = 8);
        assertEquals("16", canvas.columnLabel(1));
        assertEquals(16, canvas.columnValue(1));
        assertFalse(canvas.canPlaceCard(1, 5));
    }

    @Test
    public void clearingPlacementsInARowEarnTheComboBonus() {
        onPhone(() -> {
            for (int col = 0; col < 5; col++) {
                canvas.board[col][0] = 12;
            }
            canvas.placeCard(0, 1, 21);
            canvas.placeCard(1, 1, 21);
        });
        assertEquals(5 + 5 + 5, canvas.roundScore);
        onPhone(() -> {
            for (int col = 2; col < 5; col++) {
                canvas.placeCard(col, 1, 21);
            }
        });
        assertEquals(5 * 5 + 5 + 15 + 50 + 100, canvas.roundScore);
    }

    @Test
    public void aPlayedOutDeckAddsTheDeckBonusToTheTotalOnly() {
        onPhone(() -> {
            canvas.cardsDealt = 51;
            canvas.placeCard(0, 0, 0);
        });
        assertEquals(25, canvas.totalScore);
        assertEquals(0, canvas.roundScore);
    }
}
