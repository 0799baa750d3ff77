/*
 * Runs DownloadService against the AccountServer and checks what it installs. Each test tells the
 * server a version and its files, run() starts the service with command 0, and completed() looks
 * for the service's completion broadcast among those recorded by the application shadow. An
 * installed version shows up both in AppPrefs and as a folder named after that version in the
 * files directory.
 */
package com.midelin.SeekThermal;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** J23: a download run fetches the listed content into the files folder, records its version and broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class AccountsDownloadTest extends AccountsBase {

    private ServiceController<DownloadService> run() {
        // Builds the service, calls create() and then startCommand with start id 1. The controller
        // is returned so that a later run can reuse the same service instance.
        Intent start = new Intent(app, DownloadService.class).putExtra("COMMAND", 0);
        ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class, start).create();
        service.startCommand(0, 1);
        return service;
    }

    private boolean completed() {
        // Scans every broadcast recorded since the last clear, so a completion from an earlier run
        // would still match.
        return shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> "downloadService.action.download.completed".equals(i.getAction()));
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    /** The files of page version 2 and library version 7. */
    private void publishVersion2() {
        // Does not set the page version; callers set it first with setVersion(1, "2").
        server.setVersion(4, "7");
        server.addFile("file", "2", "index.html", "<p>page 2</p>".getBytes(StandardCharsets.UTF_8));
        server.addFile("image", "2", "logo.png", "png 2".getBytes(StandardCharsets.UTF_8));
        server.addFile("library", "7", "lib.js", "lib 7".getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void downloadRunInstallsListedFiles() throws Exception {
        server.setVersion(1, "2");
        publishVersion2();
        run();
        waitFor(this::completed);
        assertEquals("2", AppPrefs.getInstalledVersion(app));
        File dir = new File(app.getFilesDir(), "2");
        assertEquals("<p>page 2</p>", read(new File(dir, "index.html")));
        assertEquals("png 2", read(new File(dir, "logo.png")));
        assertEquals("lib 7", read(new File(dir, "lib.js")));

        // A new version copies the images it already has and downloads the rest.
        shadowOf(app).clearBroadcastIntents();
        server.setVersion(1, "3");
        server.addFile("file", "3", "index.html", "<p>page 3</p>".getBytes(StandardCharsets.UTF_8));
        server.addFile("image", "3", "logo.png", "png 3".getBytes(StandardCharsets.UTF_8));
        // Broadcasts were cleared above, so the wait ends only on this run's completion.
        run();
        waitFor(this::completed);
        assertEquals("3", AppPrefs.getInstalledVersion(app));
        File dir3 = new File(app.getFilesDir(), "3");
        assertEquals("<p>page 3</p>", read(new File(dir3, "index.html")));
        // The server offers "png 3" for version 3, yet the installed logo holds "png 2". lib.js
        // carries over as "lib 7" because no new library version was published.
        assertEquals("png 2", read(new File(dir3, "logo.png")));
        assertEquals("lib 7", read(new File(dir3, "lib.js")));
    }

    @Test
    public void fileListWithEmptyBodyInstallsNothingAndTheNextRunWorks() throws Exception {
        server.setVersion(1, "2");
        server.answerEmpty("/sdlpack/file_list.php");
        ServiceController<DownloadService> service = run();
        // The version folder appears even though the empty file list gives the service nothing to
        // fetch.
        waitFor(new File(app.getFilesDir(), "2")::exists);
        // activeVersion returning to null marks the run as over, and no version has been recorded.
        waitFor(() -> DownloadService.activeVersion == null);
        assertNull(AppPrefs.getInstalledVersion(app));

        // Passing null ends the empty answers, so later requests are served normally.
        server.answerEmpty(null);
        publishVersion2();
        // A second start id on the same service shows that a failed run does not block the next
        // one.
        service.startCommand(0, 2);
        waitFor(this::completed);
        assertEquals("2", AppPrefs.getInstalledVersion(app));
    }
}
