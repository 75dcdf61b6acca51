/*
 * Stand-in for the PL/SQL and SQL*Plus parser library: the metrics of one PL/SQL unit.
 */
package com.telroria.oracle.plsql.validation;

import com.telroria.oracle.sqlplus.PlsqlUnit;
import com.telroria.oracle.sqlplus.SQLPLUSFile;
import com.telroria.oracle.sqlplus.Token;

import java.util.List;

public class PlsqlUnitMetric {

    /** The maintainability index of the smallest unit; the index is scaled to 0..100. */
    public static final double MAX_MI = 100.0;

    private final String name;
    private final int startLine;
    private final int linesOfCode;
    private final int linesOfComment;
    private final int linesOfBlank;
    private final int statements;
    private final int cyclomaticComplexity;
    private final Halstead halstead;
    private final double mi;

    public PlsqlUnitMetric(PlsqlUnit unit, SQLPLUSFile file) {
        name = unit.getName();
        startLine = unit.getFirstToken().getLine();
        int endLine = file.lineOf(unit.getLastToken().getOffset());
        int comment = 0;
        int blank = 0;
        for (int line = startLine; line <= endLine; line++) {
            comment += file.isCommentLine(line) ? 1 : 0;
            blank += file.isBlankLine(line) ? 1 : 0;
        }
        linesOfCode = endLine - startLine + 1;
        linesOfComment = comment;
        linesOfBlank = blank;
        List<Token> own = unit.getOwnTokens();
        int count = 0;
        int decisions = 0;
        for (int i = 0; i < own.size(); i++) {
            Token t = own.get(i);
            count += t.isStatementEnd() ? 1 : 0;
            boolean afterEnd = i > 0 && own.get(i - 1).is("END");
            decisions += t.is("ELSIF") || t.is("WHEN") || (t.is("IF") || t.is("LOOP")) && !afterEnd ? 1 : 0;
        }
        statements = count;
        cyclomaticComplexity = 1 + decisions;
        halstead = new Halstead(own);
        double volume = Math.max(1.0, halstead.getV());
        double mi171 = 171 - 5.2 * Math.log(volume) - 0.23 * cyclomaticComplexity - 16.2 * Math.log(Math.max(1, getNetLinesOfCode()));
        mi = Math.max(0.0, Math.min(MAX_MI, mi171 * 100 / 171));
    }

    public String getName() {
        return name;
    }

    public int getStartLine() {
        return startLine;
    }

    /** All lines from the unit's first to its last. */
    public int getLinesOfCode() {
        return linesOfCode;
    }

    public int getNetLinesOfCode() {
        return linesOfCode - linesOfComment - linesOfBlank;
    }

    public int getLinesOfComment() {
        return linesOfComment;
    }

    public int getLinesOfBlank() {
        return linesOfBlank;
    }

    public int getStatements() {
        return statements;
    }

    public int getCyclomaticComplexity() {
        return cyclomaticComplexity;
    }

    public Halstead getHalstead() {
        return halstead;
    }

    public double getMI() {
        return mi;
    }
}
