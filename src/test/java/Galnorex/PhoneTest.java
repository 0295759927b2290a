package Galnorex;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/**
 * Starts Galnorex_2 in MicroEmulator's headless phone (memory record store, the built JAD's
 * properties) as the phone does, and hands keys to it through the phone's event queue, the one
 * that also paints, so a test sees the state between two frames.
 */
public abstract class PhoneTest {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    Galnorex_2 midlet;
    Solo21Canvas canvas;

    @Before
    public void startPhone() throws InterruptedException {
        Headless.main(new String[] { "--appclassloader", "system", "Galnorex.Galnorex_2", "--propertiesjad", "target/Solo21.jad" });
        midlet = (Galnorex_2) MIDletBridge.getCurrentMIDlet();
        canvas = midlet.canvas;
        // The canvas keeps the Graphics of its first frame and draws key responses with it.
        waitFor(() -> canvas.graphics != null);
    }

    @After
    public void stopPhone() {
        // Quit as the phone would, then drop what was saved, so the next test starts afresh.
        if (MIDletBridge.getCurrentMIDlet() == midlet) {
            midlet.destroyApp(true);
            midlet.notifyDestroyed();
        }
        MIDletBridge.getRecordStoreManager().deleteStores();
    }

    void press(int keyCode) {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(keyCode);
    }

    void key(int... keyCodes) {
        for (int keyCode : keyCodes) {
            press(keyCode);
        }
        onPhone(() -> { });
    }

    /** Runs the step on the phone's event thread, between two frames. */
    void onPhone(Runnable step) {
        CountDownLatch done = new CountDownLatch(1);
        midlet.display.callSerially(() -> {
            try {
                step.run();
            } finally {
                done.countDown();
            }
        });
        try {
            assertTrue("phone stalled", done.await(10, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
