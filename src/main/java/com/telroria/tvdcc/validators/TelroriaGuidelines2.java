package com.telroria.tvdcc.validators;

import static com.telroria.oracle.plsql.validation.PLSQLCopGuideline.Characteristic.*;
import static com.telroria.oracle.plsql.validation.PLSQLCopGuideline.Severity.*;
import static com.telroria.oracle.plsql.validation.Remediation.Function.*;

import com.telroria.oracle.plsql.validation.PLSQLCopGuideline;
import com.telroria.oracle.plsql.validation.PLSQLValidator;
import com.telroria.oracle.plsql.validation.PlsqlUnitMetric;
import com.telroria.oracle.plsql.validation.Remediation;
import com.telroria.oracle.sqlplus.Command;
import com.telroria.oracle.sqlplus.PlsqlUnit;
import com.telroria.oracle.sqlplus.SQLPLUSFile;
import com.telroria.oracle.sqlplus.Token;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.eclipse.xtext.validation.Check;

/**
 * The guidelines in their 2.x numbering, and the checks of all guidelines. A check names the
 * guideline by its 3.x number; key gives the number this validator holds it under.
 */
public class TelroriaGuidelines2 extends PLSQLValidator {

    /**
     * The 3.x number of each guideline that has a 2.x number, mapped to the 2.x number.
     */
    protected static final Map<Integer, Integer> OLD_NUMBERS = Map.of(2130, 12, 4310, 39, 7210, 65);

    public TelroriaGuidelines2() {
        guidelines.put(12, new PLSQLCopGuideline(12, "Avoid the CHAR data type, use VARCHAR2.", MAJOR, Set.of(RELIABILITY, PORTABILITY), new Remediation(LINEAR_OFFSET, 2.0, 1.0), false));
        guidelines.put(39, new PLSQLCopGuideline(39, "Never use GOTO statements.", MAJOR, Set.of(MAINTAINABILITY, TESTABILITY), new Remediation(CONSTANT_ISSUE, 5.0, null), false));
        guidelines.put(65, new PLSQLCopGuideline(65, "Keep the cyclomatic complexity of a PL/SQL unit at 10 or below.", CRITICAL, Set.of(CHANGEABILITY, TESTABILITY), new Remediation(LINEAR, null, 30.0), false));
    }

    /**
     * The key of the guideline with this 3.x number in this validator, or null when it has none.
     */
    protected Integer key(int number) {
        return OLD_NUMBERS.get(number);
    }

    private static final Pattern MARKER = Pattern.compile("\\b(TODO|FIXME)\\b", Pattern.CASE_INSENSITIVE);

    /**
     * Reports the guideline with this 3.x number on the text from the first token to the last, when
     * this validator has the guideline.
     */
    private void report(int number, Token first, Token last) {
        report(number, first.getOffset(), last.getOffset() + last.getLength() - first.getOffset());
    }

    private void report(int number, int offset, int length) {
        Integer key = key(number);
        if (key != null && guidelines.containsKey(key)) {
            warning(key, offset, length);
        }
    }

    private static boolean matches(List<Token> tokens, int i, String... words) {
        for (int w = 0; w < words.length; w++) {
            if (i + w >= tokens.size() || !tokens.get(i + w).is(words[w])) {
                return false;
            }
        }
        return true;
    }

    /** G-1010 and G-1030: line length and tab indentation. */
    @Check
    public void checkLines(SQLPLUSFile file) {
        for (int line = 1; line <= file.getLines().size(); line++) {
            String text = file.getLines().get(line - 1);
            if (text.length() > 120) {
                report(1010, file.getLineOffset(line), text.length());
            }
            if (text.substring(0, text.length() - text.stripLeading().length()).indexOf('\t') >= 0) {
                report(1030, file.getLineOffset(line), text.length());
            }
        }
    }

    /** G-1020: TODO and FIXME markers in comments. */
    @Check
    public void checkComment(Token token) {
        if (token.isComment() && MARKER.matcher(token.getText()).find()) {
            report(1020, token, token);
        }
    }

    /** G-1040, G-2130, G-3330, G-4310, G-7460, G-8410 and G-8510 on the code of a command. */
    @Check
    public void checkCommand(Command command) {
        List<Token> tokens = command.getTokens();
        for (int i = 0; i < tokens.size(); i++) {
            Token t = tokens.get(i);
            if (matches(tokens, i, "BEGIN", "NULL", ";", "END")) {
                report(1040, t, tokens.get(i + 3));
            } else if (t.is("CHAR") && (i == 0 || tokens.get(i - 1).getType() != Token.Type.NUMBER)) {
                report(2130, t, t);
            } else if (matches(tokens, i, "SELECT", "*")) {
                report(3330, t, tokens.get(i + 1));
            } else if (t.is("GOTO")) {
                report(4310, t, t);
            } else if (t.is("FUNCTION")) {
                checkFunctionParameters(tokens, i);
            } else if (matches(tokens, i, "EXECUTE", "IMMEDIATE")) {
                checkDynamicSql(tokens, i);
            } else if (matches(tokens, i, "WHEN", "OTHERS", "THEN", "NULL", ";", "END")) {
                report(8510, t, tokens.get(i + 4));
            }
        }
    }

    /** G-7460: OUT parameters in the header of the function whose FUNCTION word is at index i. */
    private void checkFunctionParameters(List<Token> tokens, int i) {
        int depth = 0;
        for (int j = i + 1; j < tokens.size() && !tokens.get(j).is(";") && !(depth == 0 && tokens.get(j).is("RETURN")); j++) {
            depth += tokens.get(j).is("(") ? 1 : tokens.get(j).is(")") ? -1 : 0;
            if (depth == 1 && tokens.get(j).is("OUT")) {
                report(7460, tokens.get(j), tokens.get(j));
            }
        }
    }

    /** G-8410: concatenation in the statement of the EXECUTE IMMEDIATE at index i. */
    private void checkDynamicSql(List<Token> tokens, int i) {
        int j = i + 2;
        boolean concatenated = false;
        while (j < tokens.size() && !tokens.get(j).is(";") && !tokens.get(j).is("INTO") && !tokens.get(j).is("USING")
                && !tokens.get(j).is("BULK") && !tokens.get(j).is("RETURNING")) {
            concatenated |= tokens.get(j++).is("||");
        }
        if (concatenated) {
            report(8410, tokens.get(i), tokens.get(j - 1));
        }
    }

    /** G-7210: the cyclomatic complexity of a PL/SQL unit. */
    @Check
    public void checkComplexity(PlsqlUnit unit) {
        if (new PlsqlUnitMetric(unit, getFile()).getCyclomaticComplexity() > 10) {
            report(7210, unit.getFirstToken(), unit.getFirstToken());
        }
    }
}
