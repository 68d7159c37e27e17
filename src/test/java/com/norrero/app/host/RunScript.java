/*
 * Plays the script file named by the script system property: leading setup lines go to
 * AppHost.beforeStart, then the app starts, every remaining line runs through exec with its
 * 1-based line number, and finish is called last.
 */
package com.norrero.app.host;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

/** The start: `./run SCRIPT` boots the app and plays the script given by -Dscript. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class RunScript {
    @Test
    public void run() throws Exception {
        List<String> lines = Files.readAllLines(Path.of(System.getProperty("script")));
        int i = 0;
        while (i < lines.size() && AppHost.beforeStart(lines.get(i))) i++;
        AppHost host = AppHost.start();
        for (; i < lines.size(); i++) {
            host.exec(i + 1, lines.get(i));
        }
        host.finish();
    }
}
