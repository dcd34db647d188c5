/*
 * Base class of the shelf test classes. Before each test it writes the shelf data with Shelf.put
 * and then makes a fresh Host whose screens folder is target/screens-mymags.
 */
package com.calnelor.magazine.mymags;

import java.io.File;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import com.calnelor.magazine.Host;
import com.calnelor.magazine.StubServerBase;

/**
 * The shelf's jobs run against the stub server with 1001 and 1003 downloaded and 1005 downloading
 * (Shelf.put). Each job is its own class: the app's statics live for a whole class.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class ShelfJob extends StubServerBase {

    protected Host host;

    @Before
    public void shelf() throws Exception {
        // put runs before the Host is made, so the app starts on the seeded databases.
        Shelf.put();
        host = new Host();
        host.screens = new File("target/screens-mymags");
    }
}
