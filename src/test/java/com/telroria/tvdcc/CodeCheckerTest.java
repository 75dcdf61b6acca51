/*
 * End-to-end runs of the checker on a temporary folder, with every LicenseProvider replaced by a
 * valid mock. One run checks a clean script, an unparsable script and a non-SQL file, then
 * inspects the console summary and the XML and JSON reports. The other run uses a validator that
 * warns on every file, to check that a backslash and a tab in a guideline message are escaped in
 * the JSON report.
 */
package com.telroria.tvdcc;

import static com.telroria.tvdcc.TestSupport.read;
import static com.telroria.tvdcc.TestSupport.run;
import static com.telroria.tvdcc.TestSupport.validLicense;
import static com.telroria.tvdcc.TestSupport.write;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telroria.oracle.plsql.validation.PLSQLCopGuideline;
import com.telroria.oracle.plsql.validation.PLSQLValidator;
import com.telroria.oracle.plsql.validation.Remediation;
import com.telroria.oracle.sqlplus.SQLPLUSFile;

import java.nio.file.Path;
import java.util.Set;

import org.eclipse.xtext.validation.Check;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mockito.MockedConstruction;

class CodeCheckerTest {

    /** A validator whose one guideline, reported on every file, has a backslash and a tab in its text. */
    public static class PathGuidelines extends PLSQLValidator {
        public PathGuidelines() {
            // The Java literal holds a real backslash and a real tab character, which the JSON
            // report must write as \\ and \t.
            guidelines.put(1, new PLSQLCopGuideline(1, "Write C:\\tmp\tas a path.", PLSQLCopGuideline.Severity.MAJOR, Set.of(),
                    new Remediation(Remediation.Function.CONSTANT_ISSUE, 5.0, null), false));
        }

        @Check
        public void checkFile(SQLPLUSFile file) {
            // Warns on the first character of every file, so each checked file yields exactly one
            // issue.
            warning(1, 0, 1);
        }
    }

    @TempDir
    Path dir;

    @Test
    void checksFolderAndWritesConsoleXmlAndJsonReports() throws Exception {
        // This script has 7 lines and broken.sql has 1, which gives the total of 8 asserted below.
        write(dir, "clean.sql", "-- a clean script\nSELECT 1 FROM dual;\n\nBEGIN\n   dbms_output.put_line('clean');\nEND;\n/\n");
        write(dir, "broken.sql", "SELECT 'unterminated FROM dual;\n");
        // Only .sql files are checked, so this file is not counted and the total stays at 2.
        write(dir, "notes.txt", "not checked");
        String console;
        try (MockedConstruction<LicenseProvider> license = validLicense()) {
            // HTML and Excel output are off; the XML and JSON reports are expected beside the
            // output file as r.xml and r.json.
            console = run("path=" + dir, "output=" + dir.resolve("r.html"), "html=false", "excel=false", "cleanup=false");
        }
        assertTrue(console.startsWith("0\n"), console);
        assertTrue(console.contains("processing file 'broken.sql'... 1 issue found."), console);
        assertTrue(console.contains("processing file 'clean.sql'... no issues found."), console);
        // Guideline 1030 is created disabled in TelroriaGuidelines3 and is listed as skipped.
        assertTrue(console.contains("- skip: 1030"), console);
        assertTrue(console.contains("- Total files: 2"), console);
        assertTrue(console.contains("- Total lines: 8"), console);
        assertTrue(console.contains("- Total errors: 1"), console);
        String xml = read(dir.resolve("r.xml"));
        // The unterminated string literal is the only error, reported as E-0002 in both the XML
        // and the JSON report.
        assertTrue(xml.contains("<code>E-0002</code>"), xml);
        String json = read(dir.resolve("r.json"));
        assertTrue(json.contains("\"ruleId\": \"E-0002\""), json);
    }

    @Test
    void escapesBackslashAndTabOfMessageInJsonReport() throws Exception {
        write(dir, "a.sql", "SELECT 1 FROM dual;\n");
        try (MockedConstruction<LicenseProvider> license = validLicense()) {
            run("path=" + dir, "output=" + dir.resolve("r.html"), "html=false", "excel=false", "validator=" + PathGuidelines.class.getName());
        }
        String json = read(dir.resolve("r.json"));
        // In the Java literal, \\\\ is two backslashes and \\t is a backslash followed by t, so
        // the JSON must read C:\\tmp\tas, prefixed with the key G-1.
        assertTrue(json.contains("\"message\": \"G-1: Write C:\\\\tmp\\tas a path.\""), json);
    }
}
