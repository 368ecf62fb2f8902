/*
 * Base class for the app tests. Before a class runs it makes sure something listens on
 * localhost:8080, starting stubs/server.py only if the first connection fails. await drives
 * Robolectric's main looper so that Volley replies can be delivered. openDemo goes through
 * MainActivity's list to build a DetailActivity from the intent it starts.
 */
package com.talletor.demoarchive;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;

import java.net.Socket;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the server stand-in unless it runs, and opens demos as a user does: from the launcher. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @BeforeClass
    public static void startServer() throws Exception {
        // The method tries up to 100 times, 100 ms apart, which is about 10 seconds. If the server
        // never answers it returns anyway, and the later awaits time out.
        for (int i = 0; i < 100; i++, Thread.sleep(100)) {
            try (Socket ignored = new Socket("localhost", 8080)) {
                return;
            } catch (Exception e) {
                // The server is started only once, on the first failed connect. Later tries just
                // wait for it to listen.
                if (i == 0) {
                    Process server = new ProcessBuilder("python3", "stubs/server.py").inheritIO().start();
                    // The hook stops the started server when the JVM exits. A server that was
                    // already running is left alone.
                    Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
                }
            }
        }
    }

    /** Runs the main looper, where Volley answers from its own threads, until done holds. */
    static void await(Callable<Boolean> done) throws Exception {
        // Each round checks done, idles the looper for 20 ms and sleeps 20 ms. The 500th failed
        // check throws, after about 10 to 20 seconds.
        for (int i = 0; !done.call(); i++, Thread.sleep(20)) {
            if (i == 500) {
                throw new AssertionError("timed out");
            }
            // idleFor advances the paused looper's clock by 20 ms and runs the tasks that fall
            // due, including Volley's posted replies.
            shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
        }
    }

    static DetailActivity openDemo(String title) throws Exception {
        // A device without Chrome refuses the custom tabs bind
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("android.support.customtabs.action.CustomTabsService");
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // MainActivity sets a bare ListView as its content, so it is the first child of
        // android.R.id.content.
        final ListView list = (ListView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
        // The server lists three demos.
        await(() -> list.getCount() == 3);
        shadowOf(list).clickFirstItemContainingText(title);
        // Robolectric doesn't launch the started intent itself, so the detail screen is built from
        // it here.
        return Robolectric.buildActivity(DetailActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }
}
