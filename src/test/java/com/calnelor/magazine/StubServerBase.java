/*
 * Keeps the stub server running for a whole test class: it is started before the class's first
 * test and stopped after its last. dataWith builds an edited copy of the server's data directory,
 * for tests that need different data.
 */
package com.calnelor.magazine;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.UnaryOperator;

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

    /** A copy of stubs/data (for the property stubserver.data) whose file name holds what edit makes of its lines. */
    public static Path dataWith(String name, UnaryOperator<List<String>> edit) throws IOException {
        // Each call makes a new temporary directory, which is not deleted here.
        Path data = Files.createTempDirectory("stubdata");
        // The path is relative to the working directory, and the copy is flat: only files directly
        // in stubs/data are read.
        for (File f : new File("stubs/data").listFiles()) {
            List<String> lines = Files.readAllLines(f.toPath());
            // Only the file named name goes through edit; if no file has that name, the copy is
            // unchanged.
            Files.write(data.resolve(f.getName()), f.getName().equals(name) ? edit.apply(lines) : lines);
        }
        return data;
    }
}
