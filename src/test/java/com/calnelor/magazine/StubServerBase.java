package com.calnelor.magazine;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import stubserver.StubServer;

/** A test class that runs against the stub server: it is up for the whole class. */
public abstract class StubServerBase {

    @BeforeClass
    public static void server() {
        StubServer.start();
    }

    @AfterClass
    public static void serverStop() {
        StubServer.stop();
    }
}
