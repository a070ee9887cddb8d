package com.ixsanor.wordsoup;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

import stubs.server.GameServer;

/**
 * Starts the stand-in game server on a free port before the first test and points the app at it,
 * unless -Dwordsoup.server names one already. Registered with surefire as a run listener, so the
 * addresses are set before any test loads GummiNetwork.
 */
public class TestServer extends RunListener {

    @Override
    public void testRunStarted(Description description) throws Exception {
        // A server named by -Dwordsoup.server is used as it is, and neither MAILS nor SWITCH is
        // then set, so mails() and setRunning() throw NullPointerException.
        if (System.getProperty("wordsoup.server") == null) {
            // Port 0 lets the system pick a free port, and port() then gives the one bound. The
            // list path is relative to the working directory.
            GameServer server = new GameServer(0, Path.of("stubs/server/lists.txt"));
            System.setProperty("wordsoup.server", "http://127.0.0.1:" + server.port() + "/wordsoup/");
            System.setProperty("wordsoup.news", "http://127.0.0.1:" + server.port() + "/news");
            // Tests run in Robolectric's own class loader, so they reach this server through a
            // JDK type: setRunning(false) takes it off the network, setRunning(true) brings it back.
            System.getProperties().put(SWITCH, (Consumer<Boolean>) running -> {
                try {
                    server.setRunning(running);
                } catch (java.io.IOException e) {
                    throw new IllegalStateException(e);
                }
            });
            // This is also a JDK type, for the same class-loader reason.
            System.getProperties().put(MAILS, (Supplier<List<Map<String, String>>>) server::mails);
        }
    }

    static final String MAILS = "wordsoup.server.mails";

    /** The mails the stand-in mailer holds, oldest first. */
    @SuppressWarnings("unchecked")
    static List<Map<String, String>> mails() {
        return ((Supplier<List<Map<String, String>>>) System.getProperties().get(MAILS)).get();
    }

    static final String SWITCH = "wordsoup.server.switch";

    /** Takes the stand-in server off the network or brings it back. */
    @SuppressWarnings("unchecked")
    static void setRunning(boolean running) {
        ((Consumer<Boolean>) System.getProperties().get(SWITCH)).accept(running);
    }
}
