/*
 * Tests the HTML report built from the intermediate r.xml and its companion r.xml.issues.xml. It
 * covers a normal run, a transonly run that reuses the kept XML without processing any file, and a
 * direct transformV2 call made after the companion is deleted. assertReport checks the content
 * shared by all three and expects the issue overview only in the first two.
 */
package com.telroria.tvdcc.transform;

import static com.telroria.tvdcc.TestSupport.read;
import static com.telroria.tvdcc.TestSupport.run;
import static com.telroria.tvdcc.TestSupport.validLicense;
import static com.telroria.tvdcc.TestSupport.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telroria.tvdcc.LicenseProvider;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mockito.MockedConstruction;

class HTMLTransformationStrategyTest {

    @TempDir
    Path dir;

    private static void assertReport(String html, boolean overview) {
        assertTrue(html.startsWith("<!DOCTYPE html>"), html);
        assertTrue(html.contains("<td>G-4310</td>"), html);
        assertTrue(html.contains("G-4310: Never use GOTO statements."), html);
        assertTrue(html.contains("<pre>GOTO</pre>"), html);
        assertTrue(html.contains("<h2>Issue Overview</h2>") == overview, html);
        if (overview) {
            // Whitespace is stripped before matching, so the row reads G-4310, the count 2 for the
            // two GOTOs, MAJOR, and the two characteristics run together.
            assertTrue(html.replaceAll("\\s+", "").contains("<td>G-4310</td><td>2</td><td>MAJOR</td><td>maintainabilitytestability</td>"), html);
        }
    }

    /** How many of this process's file descriptors are open on the file (Linux). */
    private static long openHandles(Path file) throws IOException {
        // The links under /proc/self/fd point at real paths, so the file is resolved the same way
        // before comparing.
        Path real = file.toRealPath();
        try (Stream<Path> fds = Files.list(Path.of("/proc/self/fd"))) {
            return fds.filter(fd -> {
                try {
                    return Files.readSymbolicLink(fd).equals(real);
                } catch (IOException e) {
                    // A descriptor can close while the list is read; its link then fails to read
                    // and counts as no match.
                    return false;
                }
            }).count();
        }
    }

    @Test
    void writesHtmlReportThenTransformsAgainAndWithOracleProcessor() throws Exception {
        // The line holds 120 two-byte characters, and the v2 report must contain it unchanged, so
        // the transform has to keep the encoding intact.
        String umlauts = "-- " + "\u00fc".repeat(120);
        write(dir, "goto.sql", "BEGIN\n   GOTO done;\n   <<done>>\n   GOTO done;\nEND;\n/\n" + umlauts + "\n");
        Path html = dir.resolve("r.html");
        try (MockedConstruction<LicenseProvider> license = validLicense()) {
            String console = run("path=" + dir, "output=" + html, "excel=false", "cleanup=false");
            assertTrue(console.contains("transforming r.xml into r.html... done."), console);
            assertReport(read(html), true);
            // The transform must have closed the companion file by the time the report is written.
            assertEquals(0, openHandles(dir.resolve("r.xml.issues.xml")));

            Files.delete(html);
            // transonly=true reuses r.xml from the previous run, so no processing file line may
            // appear.
            console = run("path=" + dir, "output=" + html, "excel=false", "cleanup=false", "transonly=true");
            assertFalse(console.contains("processing file"), console);
            assertReport(read(html), true);
        }

        // Once the companion is deleted, transformV2 works from r.xml alone, and the overview
        // section is expected to be absent.
        Files.delete(dir.resolve("r.xml.issues.xml"));
        HTMLTransformationStrategy strategy = new HTMLTransformationStrategy();
        strategy.setInputFile(dir.resolve("r.xml").toString());
        strategy.setOutputFile(dir.resolve("v2.html").toString());
        // The bare name works although the temp folder has no such file, while the missing path
        // below makes transform throw a RuntimeException.
        strategy.setXslFile("html.xsl");
        strategy.transformV2();
        assertReport(read(dir.resolve("v2.html")), false);
        assertTrue(read(dir.resolve("v2.html")).contains(umlauts), read(dir.resolve("v2.html")));

        strategy.setXslFile(dir.resolve("missing.xsl").toString());
        assertThrows(RuntimeException.class, strategy::transform);
    }
}
