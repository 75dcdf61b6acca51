/*
 * Runs the command line through TestSupport.run and reads the exit code from the first line of the
 * captured console. Help requests and an empty argument list must print the usage and exit 0. Each
 * malformed argument must be refused with exit 1 and its own message.
 */
package com.telroria.tvdcc;

import static com.telroria.tvdcc.TestSupport.run;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;

class CliArgumentsTest {

    @ParameterizedTest
    @ValueSource(strings = { "", "-h", "-help", "-?" })
    void printsUsageAndExitsZero(String arg) {
        // Passing "" would hand the program one empty argument, so the empty case calls run with
        // no arguments at all.
        String console = arg.isEmpty() ? run() : run(arg);
        assertTrue(console.startsWith("0\n"), console);
        assertTrue(console.contains("usage: tvdcc path=<path> [options]"), console);
    }

    /**
     * The last row names a class that exists but is no PLSQLValidator; it must produce the same
     * not-found message as a missing class.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
            "foo | Unknown argument: foo",
            "path=. bogus=1 | Unknown option \"bogus\". Cannot set value \"1\".",
            "path=. timeout=ten | Unknown option \"timeout\"",
            "path=. output=r.txt | invalid file extension for output file.",
            "path=. threads=0 | number of threads must be a numeric value and between 1 and 64.",
            "path=. cleanup=maybe | <maybe> is not a valid value for cleanup.",
            "html=false | path must be set.",
            "path=. html=false excel=false json=false | Please ensure that your parameter settings allow",
            "path=. validator=no.Such | Class <no.Such> not found.",
            "path=. validator=java.lang.String | Class <java.lang.String> not found." })
    void refusesMistakesWithMessageAndExitOne(String args, String message) {
        // Each row is split on single spaces into separate arguments, so no value in these rows
        // may contain a space.
        String console = run(args.split(" "));
        assertTrue(console.startsWith("1\n"), console);
        assertTrue(console.contains(message), console);
    }
}
