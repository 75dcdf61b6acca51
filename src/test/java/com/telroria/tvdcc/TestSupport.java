package com.telroria.tvdcc;

import static org.mockito.Mockito.when;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;

import org.mockito.MockedConstruction;
import org.mockito.Mockito;

/**
 * Test helpers: a licence that passes the gate, made by replacing LicenseProvider's construction
 * with a mock in test code only, and a run of the command line that captures the console.
 */
public final class TestSupport {

    /** A SQL*Plus file with a package body, a procedure of cyclomatic complexity 4 and a SELECT *. */
    public static final String PACKAGE_BODY = String.join("\n",
            "SET SERVEROUTPUT ON",
            "-- the package",
            "CREATE OR REPLACE PACKAGE BODY pkg IS",
            "",
            "   PROCEDURE p(in_x IN INTEGER) IS",
            "   BEGIN",
            "      IF in_x > 0 THEN",
            "         dbms_output.put_line('positive');",
            "      ELSIF in_x < 0 THEN",
            "         FOR i IN 1..in_x LOOP",
            "            NULL;",
            "         END LOOP;",
            "      END IF;",
            "   END p;",
            "END pkg;",
            "/",
            "SELECT * FROM dual;",
            "");

    private TestSupport() {
    }

    /** Every LicenseProvider constructed while the result is open is a valid, unlimited licence. */
    public static MockedConstruction<LicenseProvider> validLicense() {
        return Mockito.mockConstruction(LicenseProvider.class, (mock, context) -> stubValid(mock));
    }

    /** Stubs a LicenseProvider mock as a valid, unlimited licence. */
    public static LicenseProvider stubValid(LicenseProvider mock) {
        when(mock.getValidThru()).thenReturn(new Date(System.currentTimeMillis() + 365L * 24 * 60 * 60 * 1000));
        when(mock.getValidThruString()).thenReturn("2099-12-31");
        when(mock.getVersionLt()).thenReturn("99");
        return mock;
    }

    /** Runs CodeChecker.mainFunction and returns the exit code followed by a newline and the console. */
    public static String run(String... args) {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
        try {
            int rc = CodeChecker.mainFunction(args);
            return rc + "\n" + buffer.toString(StandardCharsets.UTF_8);
        } finally {
            System.setOut(out);
        }
    }

    public static Path write(Path dir, String name, String content) throws IOException {
        return Files.writeString(dir.resolve(name), content);
    }

    public static String read(Path file) throws IOException {
        return Files.readString(file);
    }
}
