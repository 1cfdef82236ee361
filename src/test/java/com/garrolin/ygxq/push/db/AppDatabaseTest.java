/*
 * Runs under Robolectric with the application Context. It checks that AppDatabase refuses bad
 * tokens, and that uncaught exceptions still reach the handler set earlier after DbOpenHelper has
 * been built.
 */
package com.garrolin.ygxq.push.db;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import android.content.Context;

import com.garrolin.ygxq.push.util.PushUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class AppDatabaseTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void tokenCheckRefusesBlankAndWrongTokens() {
        assertThrows(Error.class, () -> new AppDatabase(context, " "));
        // This value decrypts without error, so the refusal expected here means the token's
        // content is checked and not only whether it decrypts.
        assertThrows(Error.class, () -> new AppDatabase(context, PushUtils.encryptString("wrong")));
    }

    @Test
    public void uncaughtExceptionReachesTheReplacedHandler() throws InterruptedException {
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        AtomicReference<Throwable> caught = new AtomicReference<>();
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> caught.set(throwable));
        try {
            // Built twice to show that repeated set-up still delivers the crash to the lambda
            // installed above.
            new AppDatabase.DbOpenHelper(context);
            new AppDatabase.DbOpenHelper(context);
            RuntimeException crash = new RuntimeException("crash");
            Thread thread = new Thread(() -> {
                throw crash;
            });
            thread.start();
            // The uncaught handler runs on the crashing thread before it ends, and join waits for
            // that end, so caught is set before the assertion.
            thread.join();
            assertSame(crash, caught.get());
        } finally {
            // Restores the JVM-wide default so that later tests do not see the lambda.
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
    }
}
