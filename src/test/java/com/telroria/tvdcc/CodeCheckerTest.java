package com.telroria.tvdcc;

import static com.telroria.tvdcc.TestSupport.read;
import static com.telroria.tvdcc.TestSupport.run;
import static com.telroria.tvdcc.TestSupport.validLicense;
import static com.telroria.tvdcc.TestSupport.write;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mockito.MockedConstruction;

class CodeCheckerTest {

    @TempDir
    Path dir;

    @Test
    void checksFolderAndWritesConsoleXmlAndJsonReports() throws Exception {
        write(dir, "clean.sql", "-- a clean script\nSELECT 1 FROM dual;\n\nBEGIN\n   dbms_output.put_line('clean');\nEND;\n/\n");
        write(dir, "broken.sql", "SELECT 'unterminated FROM dual;\n");
        write(dir, "notes.txt", "not checked");
        String console;
        try (MockedConstruction<LicenseProvider> license = validLicense()) {
            console = run("path=" + dir, "output=" + dir.resolve("r.html"), "html=false", "excel=false", "cleanup=false");
        }
        assertTrue(console.startsWith("0\n"), console);
        assertTrue(console.contains("processing file 'broken.sql'... 1 issue found."), console);
        assertTrue(console.contains("processing file 'clean.sql'... no issues found."), console);
        assertTrue(console.contains("- skip: 1030"), console);
        assertTrue(console.contains("- Total files: 2"), console);
        assertTrue(console.contains("- Total lines: 8"), console);
        assertTrue(console.contains("- Total errors: 1"), console);
        String xml = read(dir.resolve("r.xml"));
        assertTrue(xml.contains("<code>E-0002</code>"), xml);
        String json = read(dir.resolve("r.json"));
        assertTrue(json.contains("\"ruleId\": \"E-0002\""), json);
    }
}
