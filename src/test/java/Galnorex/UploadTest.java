/*
 * Tests the hi-score upload from the Hi-Score screen against a local server on the port named by
 * HiScoreHost, and how the game formats the server's '?'-separated replies. The first test runs
 * HiScoreServer, so the reply ranks serial 12345 with 40. The second holds a bare socket open
 * without answering, to show that keys are still handled during the upload and that a connection
 * closed without a reply fails it. The third passes replies to formatRankList directly.
 */
package Galnorex;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import com.sun.net.httpserver.HttpServer;

import hiscore.HiScoreServer;
import org.junit.Test;

import static org.junit.Assert.*;

/** Job 9: the hi-score upload, against the stand-in server started on the JAD's HiScoreHost. */
public class UploadTest extends PhoneTest {

    @Test
    public void uploadSendsTheHiScoreAndShowsTheRankList() throws Exception {
        String hiScoreHost = midlet.getAppProperty("HiScoreHost");
        // The port is whatever follows the first ':' in HiScoreHost.
        HttpServer server = HiScoreServer.start(Integer.parseInt(hiScoreHost.substring(hiScoreHost.indexOf(':') + 1)));
        onPhone(() -> canvas.hiScore = 40);
        // Two DOWNs and LEFT_SOFT open the Hi-Score screen, and the second LEFT_SOFT starts the
        // upload. uploadStep past 1 with uploading cleared means it has finished.
        key('0', DOWN, DOWN, LEFT_SOFT, LEFT_SOFT);
        waitFor(() -> canvas.uploadStep > 1 && !canvas.uploading);
        server.stop(0);
        assertEquals(1, canvas.uploadOk);
        assertEquals(">Rank list\n\n1. 12345       :40\n>Congratulations!", canvas.pageText);

        onPhone(() -> canvas.serial = -1);
        key(RIGHT_SOFT, LEFT_SOFT, LEFT_SOFT);
        assertEquals(4, canvas.screenMode);
    }

    @Test
    public void uploadKeepsThePhoneGoingWhileTheServerIsSlow() throws Exception {
        String hiScoreHost = midlet.getAppProperty("HiScoreHost");
        try (ServerSocket server = new ServerSocket(Integer.parseInt(hiScoreHost.substring(hiScoreHost.indexOf(':') + 1)), 1, InetAddress.getByName("localhost"))) {
            key('0', DOWN, DOWN, LEFT_SOFT, LEFT_SOFT);
            try (Socket held = server.accept()) {
                // The server has the request and does not answer yet: frames go on meanwhile. Closed
                // with no answer, the upload fails.
                waitFor(() -> canvas.uploadStep > 3);
                // While uploadStep is past 3 and no answer has come, UP is still handled and
                // uploading stays true.
                key(UP);
                assertTrue(canvas.uploading);
            }
        }
        waitFor(() -> !canvas.uploading);
        assertEquals(0, canvas.uploadOk);
    }

    @Test
    public void rankListShowsEachKindOfReply() {
        // A reply opening with '*' gives instructions with the serial, '---' has no place, and a
        // number gives a ranked list. hiScore ends at 80, the own score of the third reply, not
        // the 60 of the last.
        assertTrue(canvas.formatRankList("*?0?0").endsWith("enter the: \n12345 number at\nwww.hiscore.example/\ntoplist.html"));
        assertTrue(canvas.formatRankList("---?---?7?90").endsWith("1. 7           :90\n>You don't have points!"));
        assertTrue(canvas.formatRankList("2?80?7?90?12345?80").endsWith("2. 12345       :80\n>Congratulations!"));
        assertEquals(">Rank list\n\n>Your score: 60\nPlace:25", canvas.formatRankList("25?60"));
        assertEquals(80, canvas.hiScore);
    }
}
