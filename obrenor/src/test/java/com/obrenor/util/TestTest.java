/*
 * Runs com.obrenor.util.Test as a separate JVM, with the temporary folder as its working
 * directory, and checks what it prints for an input file with mixed line endings. Standard error
 * is merged into the output, so any error text would also break the comparison.
 */
package com.obrenor.util;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TestTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void printsEachLineOnce() throws Exception {
        // The four lines end in CRLF, LF, CR and nothing; the expected output has each line
        // exactly once, so CRLF must count as one break and the unterminated last line must still
        // be printed.
        Files.write(new File(tmp.getRoot(), "C:\\Users\\Administrator\\Downloads\\dyn.doc").toPath(),
                "first\r\nsecond\nthird\rlast".getBytes());
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), "com.obrenor.util.Test").directory(tmp.getRoot())
                .redirectErrorStream(true).start();
        // Reading to the end of the stream before waitFor keeps the child from blocking on a full
        // pipe.
        String out = new String(p.getInputStream().readAllBytes());
        p.waitFor();
        // Platform line separators are turned into \n so that the same expectation holds on every
        // system.
        assertEquals("first\nsecond\nthird\nlast\n", out.replace(System.lineSeparator(), "\n"));
    }
}
