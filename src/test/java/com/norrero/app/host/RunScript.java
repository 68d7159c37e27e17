package com.norrero.app.host;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start: `./run SCRIPT` boots the app and plays the script given by -Dscript. */
@RunWith(RobolectricTestRunner.class)
public class RunScript {
    @Test
    public void run() throws Exception {
        List<String> lines = Files.readAllLines(Path.of(System.getProperty("script")));
        AppHost host = AppHost.start();
        for (int i = 0; i < lines.size(); i++) {
            host.exec(i + 1, lines.get(i));
        }
        host.finish();
    }
}
