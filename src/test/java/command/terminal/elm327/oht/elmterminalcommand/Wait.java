/*
 * Polls the condition every 10 ms, idling the main looper between checks so work posted from
 * background threads runs, and throws AssertionError after about ten seconds.
 */
package command.terminal.elm327.oht.elmterminalcommand;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Runs the main looper until what the app does on its own threads has come back to it. */
final class Wait {
    static void until(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
