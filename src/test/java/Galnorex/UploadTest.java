package Galnorex;

import com.sun.net.httpserver.HttpServer;

import hiscore.HiScoreServer;
import org.junit.Test;

import static org.junit.Assert.*;

/** Job 9: the hi-score upload, against the stand-in server started on the JAD's HiScoreHost. */
public class UploadTest extends PhoneTest {

    @Test
    public void uploadSendsTheHiScoreAndShowsTheRankList() throws Exception {
        String hiScoreHost = midlet.getAppProperty("HiScoreHost");
        HttpServer server = HiScoreServer.start(Integer.parseInt(hiScoreHost.substring(hiScoreHost.indexOf(':') + 1)));
        onPhone(() -> canvas.hiScore = 40);
        key('0', DOWN, DOWN, LEFT_SOFT, LEFT_SOFT);
        waitFor(() -> canvas.uploadStep > 1);
        server.stop(0);
        assertEquals(1, canvas.uploadOk);
        assertEquals(">Rank list\n\n1. 12345       :40\n>Congratulations!", canvas.pageText);

        key(RIGHT_SOFT, LEFT_SOFT, LEFT_SOFT);
        waitFor(() -> canvas.uploadStep > 1);
        assertEquals(0, canvas.uploadOk);

        onPhone(() -> canvas.serial = -1);
        key(RIGHT_SOFT, LEFT_SOFT, LEFT_SOFT);
        assertEquals(4, canvas.screenMode);
    }

    @Test
    public void rankListShowsEachKindOfReply() {
        assertTrue(canvas.formatRankList("*?0?0").endsWith("enter the: \n12345 number at\nwww.hiscore.example/\ntoplist.html"));
        assertTrue(canvas.formatRankList("---?---?7?90").endsWith("1. 7           :90\n>You don't have points!"));
        assertTrue(canvas.formatRankList("2?80?7?90?12345?80").endsWith("2. 12345       :80\n>Congratulations!"));
        assertEquals(">Rank list\n\n>Your score: 60\nPlace:25", canvas.formatRankList("25?60"));
        assertEquals(80, canvas.hiScore);
    }
}
