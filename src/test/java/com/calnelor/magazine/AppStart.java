/*
 * Runs the app under Robolectric with the stub server, as from the launcher, for a set stretch of
 * time. Host does the launching and timekeeping; this class only picks the screens folder and the
 * duration.
 */
package com.calnelor.magazine;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): the server replacement, then the app as Android starts it
 * (MagazineApplication, then the manifest's launcher activity), with time passing for
 * -Dstart.seconds (default 12). Prints each screen that comes to the front and saves it under
 * target/screens/. Drives no job.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends StubServerBase {

    @Test
    public void start() {
        Host host = new Host();
        host.screens = new File("target/screens");
        host.launch();
        // The property is given in seconds. Example: -Dstart.seconds=30 runs 30000 ms, in Host's
        // 100 ms ticks.
        host.run(Long.getLong("start.seconds", 12) * 1000);
    }
}
