/*
 * Tests ValidationTask end to end. A stream is parsed and checked into a ValidationResult with
 * issues plus file and unit metrics. A license limit on files or lines becomes an E-0003 issue,
 * and a check running past the timeout becomes E-0001. Two validator subclasses simulate slow
 * checks; the second ignores interrupts, so the test also checks that no check is still running
 * when the task returns.
 */
package com.telroria.tvdcc.process;

import static com.telroria.tvdcc.TestSupport.PACKAGE_BODY;
import static com.telroria.tvdcc.TestSupport.stubValid;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.telroria.oracle.plsql.validation.PLSQLValidator;
import com.telroria.oracle.sqlplus.SQLPLUSFile;
import com.telroria.tvdcc.LicenseProvider;
import com.telroria.tvdcc.model.FileMetric;
import com.telroria.tvdcc.model.UnitMetric;
import com.telroria.tvdcc.model.ValidationResult;
import com.telroria.tvdcc.validators.TelroriaGuidelines3;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.xtext.validation.Check;
import org.eclipse.xtext.validation.Issue;
import org.junit.jupiter.api.Test;

class ValidationTaskTest {

    /** A validator whose check outlasts any timeout of one second. */
    public static class SlowValidator extends PLSQLValidator {
        @Check
        public void sleep(SQLPLUSFile file) throws InterruptedException {
            // Thread.sleep throws when interrupted, so this check would end as soon as the task
            // interrupts it.
            Thread.sleep(5000);
        }
    }

    /** A validator whose check ignores interrupts and runs for 1.5 seconds. */
    public static class DeafValidator extends PLSQLValidator {
        /**
         * Written by the checking thread and read by the test thread, hence volatile; it is true
         * only while the check runs.
         */
        static volatile boolean running;

        @Check
        public void sleep(SQLPLUSFile file) {
            running = true;
            // The loop measures against a fixed deadline, so an interrupt cannot shorten the 1.5
            // seconds.
            long end = System.currentTimeMillis() + 1500;
            while (System.currentTimeMillis() < end) {
                try {
                    // Math.max keeps the argument at least 1 ms, because the deadline can pass
                    // between the loop test and this line, and sleep rejects a negative value.
                    Thread.sleep(Math.max(1, end - System.currentTimeMillis()));
                } catch (InterruptedException e) {
                    // the check goes on
                }
            }
            running = false;
        }
    }

    private static ValidationResult process(ValidationTask task, String name, String text) {
        // The Optional is unwrapped without a check; process returns an empty one once the license
        // limit has been reached, so calls past that point use task.process directly.
        return task.process(name, new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8).get();
    }

    private static List<String> codes(ValidationResult result) {
        return result.getIssues().stream().map(Issue::getCode).collect(Collectors.toList());
    }

    @Test
    void processesStreamIntoIssuesAndMetrics() throws Exception {
        ValidationTask task = ValidationTask.from(stubValid(mock(LicenseProvider.class)), TelroriaGuidelines3.class);
        FileMetric metric = process(task, "pkg.pkb", PACKAGE_BODY).getMetrics();
        assertEquals(PACKAGE_BODY.length(), metric.getBytes());
        // The counts fit together: of 17 lines, 1 comment line and 1 blank line leave 15 net
        // lines.
        assertEquals(17, metric.getLines());
        assertEquals(1, metric.getCommentLines());
        assertEquals(1, metric.getBlankLines());
        assertEquals(15, metric.getNetLines());
        assertEquals(3, metric.getCommands());
        assertEquals(4, metric.getStatements());
        assertEquals(2, metric.getUnitMetrics().size());
        UnitMetric body = metric.getUnitMetrics().get(0);
        UnitMetric procedure = metric.getUnitMetrics().get(1);
        assertEquals("pkg", body.getName());
        assertEquals(3, body.getStartLine());
        assertEquals(13, body.getLinesOfCode());
        assertEquals(1, body.getCyclomaticComplexity());
        assertEquals("p", procedure.getName());
        assertEquals(5, procedure.getStartLine());
        assertEquals(10, procedure.getNetLinesOfCode());
        assertEquals(4, procedure.getStatements());
        assertEquals(4, procedure.getCyclomaticComplexity());
        assertEquals(4, metric.getMaxCyclomaticComplexity());
        // The procedure carries the complexity of 4, so it should have the larger Halstead volume
        // and the lower maintainability index.
        assertTrue(procedure.getMI() < body.getMI() && procedure.getHalstead().getV() > body.getHalstead().getV());

        ValidationResult broken = process(task, "broken.sql", "BEGIN\n   IF x THEN\n      NULL;\nEND;\n/\n");
        assertEquals(List.of("E-0002"), codes(broken));
        assertEquals(2, broken.getIssues().get(0).getLineNumber());
    }

    @Test
    void reportsLicenseLimitOnTheFileThatCrossesIt() throws Exception {
        LicenseProvider license = stubValid(mock(LicenseProvider.class));
        // With at most one file, the first file runs normally and the second, which crosses the
        // limit, gets E-0003 alone; after that, process returns empty.
        when(license.getMaxFiles()).thenReturn(1);
        ValidationTask task = ValidationTask.from(license, TelroriaGuidelines3.class);
        assertFalse(codes(process(task, "a.sql", "SELECT 1 FROM dual;\n")).contains("E-0003"));
        assertEquals(List.of("E-0003"), codes(process(task, "b.sql", "SELECT 2 FROM dual;\n")));
        assertTrue(task.isLicenseLimitReached());
        assertFalse(task.process("c.sql", new ByteArrayInputStream(new byte[0]), StandardCharsets.UTF_8).isPresent());

        when(license.getMaxFiles()).thenReturn(0);
        // With a line limit of 2, the 17-line file still gets its G-3330 finding before E-0003, so
        // findings made before the limit are kept.
        when(license.getMaxLines()).thenReturn(2);
        task = ValidationTask.from(license, TelroriaGuidelines3.class);
        assertEquals(List.of("G-3330", "E-0003"), codes(process(task, "d.sql", PACKAGE_BODY)));
    }

    @Test
    void reportsTimeoutAsError() throws Exception {
        // After the license come a null, a filter that accepts every name, the validator class,
        // the flag that GuidelinesTest names honorNosonar, and a timeout of 1 second.
        ValidationTask task = ValidationTask.from(stubValid(mock(LicenseProvider.class)), null, name -> true, SlowValidator.class, true, 1);
        ValidationResult result = process(task, "slow.sql", "SELECT 1 FROM dual;\n");
        assertEquals(List.of("E-0001"), codes(result));
        // The message is expected to state the timeout as after 1 seconds.
        assertTrue(result.getIssues().get(0).getMessage().contains("after 1 seconds"));

        task = ValidationTask.from(stubValid(mock(LicenseProvider.class)), null, name -> true, DeafValidator.class, true, 1);
        assertEquals(List.of("E-0001"), codes(process(task, "deaf.sql", "SELECT 1 FROM dual;\n")));
        // If the task returned while the deaf check was still in its loop, running would still be
        // true here.
        assertFalse(DeafValidator.running);
    }
}
