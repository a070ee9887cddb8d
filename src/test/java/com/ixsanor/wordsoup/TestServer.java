package com.ixsanor.wordsoup;

import java.nio.file.Path;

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
        if (System.getProperty("wordsoup.server") == null) {
            GameServer server = new GameServer(0, Path.of("stubs/server/lists.txt"));
            System.setProperty("wordsoup.server", "http://127.0.0.1:" + server.port() + "/wordsoup/");
            System.setProperty("wordsoup.news", "http://127.0.0.1:" + server.port() + "/news");
        }
    }
}
