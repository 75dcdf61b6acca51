package com.telroria.tvdcc.validators;

import static com.telroria.tvdcc.TestSupport.read;
import static com.telroria.tvdcc.TestSupport.run;
import static com.telroria.tvdcc.TestSupport.stubValid;
import static com.telroria.tvdcc.TestSupport.validLicense;
import static com.telroria.tvdcc.TestSupport.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;

import com.telroria.tvdcc.LicenseProvider;
import com.telroria.tvdcc.process.ValidationTask;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.xtext.validation.Issue;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;
import org.mockito.MockedConstruction;

class GuidelinesTest {

    @TempDir
    Path dir;

    private static String procedureWithIfs(int ifs) {
        return "CREATE PROCEDURE p IS\nBEGIN\n" + "   IF a THEN\n      x := 1;\n   END IF;\n".repeat(ifs) + "END;\n/\n";
    }

    /**
     * Each entry holds the number, the bad text, the line of its single finding, and the good
     * text.
     */
    static List<Arguments> samples() {
        return List.of(
                Arguments.of(1010, "SELECT 1 FROM dual;\n-- " + "x".repeat(118) + "\n", 2, "-- " + "x".repeat(117) + "\nSELECT 1 FROM dual;\n"),
                Arguments.of(1020, "SELECT 1 FROM dual; -- todo: tidy\n", 1, "SELECT 1 FROM dual; -- mastodon\n"),
                Arguments.of(1030, "BEGIN\n\tx := 1;\nEND;\n/\n", 2, "BEGIN\n   x := 'a\tb';\nEND;\n/\n"),
                Arguments.of(1040, "BEGIN\n   NULL;\nEND;\n/\n", 1, "BEGIN\n   NULL;\n   x := 1;\nEND;\n/\n"),
                Arguments.of(2130, "DECLARE\n   l_code CHAR(1);\nBEGIN\n   x := 1;\nEND;\n/\n", 2,
                        "DECLARE\n   l_code VARCHAR2(1 CHAR);\nBEGIN\n   x := 1;\nEND;\n/\n"),
                Arguments.of(3330, "SELECT *\n  FROM dual;\n", 1, "SELECT COUNT(*) FROM dual;\n"),
                Arguments.of(4310, "BEGIN\n   GOTO done;\n   <<done>>\n   x := 1;\nEND;\n/\n", 2, "BEGIN\n   x := 1;\nEND;\n/\n"),
                Arguments.of(7210, procedureWithIfs(10), 1, procedureWithIfs(9)),
                Arguments.of(7460, "CREATE FUNCTION f(\n   out_x OUT NUMBER\n) RETURN NUMBER IS\nBEGIN\n   RETURN 1;\nEND;\n/\n", 2,
                        "CREATE PROCEDURE p(out_x OUT NUMBER) IS\nBEGIN\n   out_x := 1;\nEND;\n/\n"),
                Arguments.of(8410, "BEGIN\n   EXECUTE IMMEDIATE 'DELETE t WHERE id = ' || l_id;\nEND;\n/\n", 2,
                        "BEGIN\n   EXECUTE IMMEDIATE 'DELETE t WHERE id = :1' USING l_id || 'x';\nEND;\n/\n"),
                Arguments.of(8510, "BEGIN\n   x := 1;\nEXCEPTION\n   WHEN OTHERS THEN NULL;\nEND;\n/\n", 4,
                        "BEGIN\n   x := 1;\nEXCEPTION\n   WHEN OTHERS THEN NULL;\n      RAISE;\nEND;\n/\n"));
    }

    private static List<Issue> validate(boolean honorNosonar, String text) {
        ValidationTask task = ValidationTask.from(stubValid(mock(LicenseProvider.class)), null, name -> true,
                TelroriaGuidelines3.class, honorNosonar, 0);
        return task.process("sample.sql", new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8)
                .get().getIssues();
    }

    private static List<String> found(List<Issue> issues, String code) {
        // The issues of one code become line:message strings, so a failed assertion shows all of
        // them.
        return issues.stream().filter(i -> i.getCode().equals(code)).map(i -> i.getLineNumber() + ":" + i.getMessage())
                .collect(Collectors.toList());
    }

    @ParameterizedTest
    @MethodSource("samples")
    void flagsBadSampleAndPassesGoodSample(int number, String bad, int line, String good) {
        List<String> findings = found(validate(true, bad), "G-" + number);
        assertEquals(1, findings.size(), findings.toString());
        // The message must begin with the code and a colon, as in G-4310: followed by the text.
        assertTrue(findings.get(0).startsWith(line + ":G-" + number + ": "), findings.toString());
        assertEquals(List.of(), found(validate(true, good), "G-" + number));
    }

    @Test
    void nosonarMarkerDropsWarningsOnlyWhenHonored() {
        String text = "BEGIN\n   GOTO done; -- NOSONAR\n   <<done>>\n   GOTO done;\nEND;\n/\n";
        assertEquals(List.of(4), found(validate(true, text), "G-4310").stream().map(f -> Integer.valueOf(f.split(":")[0])).collect(Collectors.toList()));
        assertEquals(2, found(validate(false, text), "G-4310").size());
    }

    @Test
    void oldValidatorReportsOldNumbers() throws Exception {
        write(dir, "goto.sql", "BEGIN\n   GOTO done;\n   <<done>>\n   NULL;\nEND;\n/\n");
        try (MockedConstruction<LicenseProvider> license = validLicense()) {
            // validator= picks the older validator class by name for the whole run, and
            // cleanup=false keeps r.xml so it can be read below.
            String console = run("path=" + dir, "output=" + dir.resolve("r.xml"), "html=false", "excel=false", "json=false",
                    "cleanup=false", "validator=com.telroria.tvdcc.validators.TelroriaGuidelines2");
            assertTrue(console.contains("processing file 'goto.sql'... 1 issue found."), console);
        }
        String xml = read(dir.resolve("r.xml"));
        assertTrue(xml.contains("<line>2</line><type>WARNING</type><severity>MAJOR</severity>"), xml);
        // The same GOTO is reported as G-39, the number the GenmodelTest sample pairs with 4310,
        // and G-4310 must not appear at all.
        assertTrue(xml.contains("<code>G-39</code><message>G-39: Never use GOTO statements.</message>"), xml);
        assertFalse(xml.contains("G-4310"), xml);
    }
}
