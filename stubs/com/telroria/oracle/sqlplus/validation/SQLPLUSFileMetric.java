/*
 * Stand-in for the PL/SQL and SQL*Plus parser library: the metrics of one SQL*Plus file, with its
 * PL/SQL units' metrics and their maximum, minimum and averages.
 */
package com.telroria.oracle.sqlplus.validation;

import com.telroria.oracle.plsql.validation.PlsqlUnitMetric;
import com.telroria.oracle.sqlplus.Command;
import com.telroria.oracle.sqlplus.PlsqlUnit;
import com.telroria.oracle.sqlplus.SQLPLUSFile;
import com.telroria.oracle.sqlplus.Token;

import java.util.ArrayList;
import java.util.List;
import java.util.function.ToDoubleFunction;

import org.eclipse.emf.ecore.EObject;

public class SQLPLUSFileMetric {

    private final SQLPLUSFile file;
    private final List<PlsqlUnitMetric> unitMetrics = new ArrayList<>();
    private int commentLines;
    private int blankLines;

    public SQLPLUSFileMetric(EObject root) {
        file = (SQLPLUSFile) root;
        for (PlsqlUnit unit : file.getUnits()) {
            unitMetrics.add(new PlsqlUnitMetric(unit, file));
        }
        for (int line = 1; line <= getLines(); line++) {
            commentLines += file.isCommentLine(line) ? 1 : 0;
            blankLines += file.isBlankLine(line) ? 1 : 0;
        }
    }

    public List<PlsqlUnitMetric> getUnitMetrics() {
        return unitMetrics;
    }

    public int getBytes() {
        return file.getBytes();
    }

    public int getLines() {
        return file.getLines().size();
    }

    public int getCommentLines() {
        return commentLines;
    }

    public int getBlankLines() {
        return blankLines;
    }

    public int getNetLines() {
        return getLines() - commentLines - blankLines;
    }

    public int getCommands() {
        return file.getCommands().size();
    }

    /** The statements of the executable parts of the file's PL/SQL blocks. */
    public int getStatements() {
        int statements = 0;
        for (Command command : file.getCommands()) {
            for (Token t : command.getTokens()) {
                statements += t.isStatementEnd() ? 1 : 0;
            }
        }
        return statements;
    }

    public int getMaxCyclomaticComplexity() {
        return (int) unitMetrics.stream().mapToDouble(PlsqlUnitMetric::getCyclomaticComplexity).max().orElse(0);
    }

    public double getMaxHalsteadVolume() {
        return unitMetrics.stream().mapToDouble(m -> m.getHalstead().getV()).max().orElse(0);
    }

    public double getMinMI() {
        return unitMetrics.stream().mapToDouble(PlsqlUnitMetric::getMI).min().orElse(PlsqlUnitMetric.MAX_MI);
    }

    public double getAvgLinesOfCode() {
        return average(PlsqlUnitMetric::getLinesOfCode, 0);
    }

    public double getAvgLinesOfComment() {
        return average(PlsqlUnitMetric::getLinesOfComment, 0);
    }

    public double getAvgCyclomaticComplexity() {
        return average(PlsqlUnitMetric::getCyclomaticComplexity, 0);
    }

    public double getAvgHalsteadVolume() {
        return average(m -> m.getHalstead().getV(), 0);
    }

    public double getAvgMI() {
        return average(PlsqlUnitMetric::getMI, PlsqlUnitMetric.MAX_MI);
    }

    private double average(ToDoubleFunction<PlsqlUnitMetric> value, double none) {
        return unitMetrics.stream().mapToDouble(value).average().orElse(none);
    }
}
