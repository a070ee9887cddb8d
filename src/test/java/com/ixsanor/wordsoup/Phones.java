package com.ixsanor.wordsoup;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;

/** Keeps each player's saved files apart, as two phones would, and swaps them in. */
final class Phones {

    private final Map<String, Map<String, byte[]>> saved = new HashMap<>();
    private String current;

    /** Switches to the phone and registers a new player on it, named after the phone. */
    RegistrationInfo player(String phone) {
        use(phone);
        return Screens.player(RegistrationTest.unique(phone), true);
    }

    /** The phone in use syncs with the server in the background, as its alarm would have it do. */
    static void sync() {
        GenericMenu.isRunning = false;
        new AppListener().sendWakefulWork(RuntimeEnvironment.getApplication());
        SyncTest.runStartedSync(RuntimeEnvironment.getApplication());
    }

    /**
     * Swaps the files directory to the given phone. It reads and deletes every file there, files
     * them under the phone in use, then writes back the phone's saved set. A phone never used
     * before starts with an empty directory.
     */
    void use(String phone) {
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        try {
            Map<String, byte[]> files = new HashMap<>();
            for (File file : dir.listFiles()) {
                files.put(file.getName(), Files.readAllBytes(file.toPath()));
                // Deleting as it reads leaves the directory empty, so no file of the old phone is
                // still there for the new one.
                Files.delete(file.toPath());
            }
            // Before the first switch no phone is in use, so the files found then are dropped
            // rather than saved.
            if (current != null) {
                saved.put(current, files);
            }
            for (Map.Entry<String, byte[]> file : saved.getOrDefault(phone, Map.of()).entrySet()) {
                Files.write(new File(dir, file.getKey()).toPath(), file.getValue());
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        current = phone;
    }
}
