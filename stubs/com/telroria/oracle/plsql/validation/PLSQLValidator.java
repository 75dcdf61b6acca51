/*
 * Stand-in for the PL/SQL and SQL*Plus parser library, whose grammar is not rebuilt: the base of
 * the guideline validators. A subclass fills guidelines and declares its checks as public methods
 * marked with Xtext's @Check, each taking one of the model types SQLPLUSFile, Command, PlsqlUnit or
 * Token; validate calls each check for every element of its type and collects what the checks
 * report with warning.
 */
package com.telroria.oracle.plsql.validation;

import com.telroria.oracle.sqlplus.Command;
import com.telroria.oracle.sqlplus.PlsqlUnit;
import com.telroria.oracle.sqlplus.SQLPLUSFile;
import com.telroria.oracle.sqlplus.Token;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.function.Predicate;

import org.eclipse.emf.common.util.URI;
import org.eclipse.xtext.diagnostics.Severity;
import org.eclipse.xtext.validation.Check;
import org.eclipse.xtext.validation.Issue;

public class PLSQLValidator {

    protected HashMap<Integer, PLSQLCopGuideline> guidelines = new HashMap<>();

    private SQLPLUSFile file;
    private URI uri;
    private List<Issue> issues;

    public HashMap<Integer, PLSQLCopGuideline> getGuidelines() {
        return guidelines;
    }

    public String getGuidelineId(Integer key) {
        return "G-" + key;
    }

    /** The guideline's text, or an empty text for a key the validator lacks. */
    public String getGuidelineMsg(int key) {
        PLSQLCopGuideline guideline = guidelines.get(key);
        return guideline == null ? "" : guideline.getMsg();
    }

    public HashMap<Integer, PLSQLCopGuideline> getGuidelinesWithSeverity(PLSQLCopGuideline.Severity severity) {
        return select(g -> g.getSeverity() == severity);
    }

    public HashMap<Integer, PLSQLCopGuideline> getGuidelinesWithCharacteristic(PLSQLCopGuideline.Characteristic characteristic) {
        return select(g -> g.getCharacteristics().contains(characteristic));
    }

    private HashMap<Integer, PLSQLCopGuideline> select(Predicate<PLSQLCopGuideline> predicate) {
        HashMap<Integer, PLSQLCopGuideline> selected = new HashMap<>();
        guidelines.forEach((key, g) -> {
            if (predicate.test(g)) {
                selected.put(key, g);
            }
        });
        return selected;
    }

    /** Runs every check on the file and returns the findings ordered by position and code. */
    public List<Issue> validate(SQLPLUSFile file, URI uri) {
        this.file = file;
        this.uri = uri;
        this.issues = new ArrayList<>();
        for (Method method : getClass().getMethods()) {
            if (method.isAnnotationPresent(Check.class) && method.getParameterCount() == 1) {
                Class<?> type = method.getParameterTypes()[0];
                List<?> elements = type == SQLPLUSFile.class ? List.of(file)
                        : type == Command.class ? file.getCommands()
                        : type == PlsqlUnit.class ? file.getUnits()
                        : type == Token.class ? file.getTokens() : List.of();
                for (Object element : elements) {
                    try {
                        method.invoke(this, element);
                    } catch (IllegalAccessException | InvocationTargetException e) {
                        throw new IllegalStateException("check " + method.getName() + " failed", e);
                    }
                }
            }
        }
        issues.sort(Comparator.comparing(Issue::getOffset).thenComparing(Issue::getCode));
        return issues;
    }

    /** The file that validate is checking. */
    protected SQLPLUSFile getFile() {
        return file;
    }

    /** Reports a finding of the guideline with this key on the text from offset on. */
    protected void warning(Integer key, int offset, int length) {
        String code = getGuidelineId(key);
        issues.add(file.createIssue(Severity.WARNING, code, code + ": " + getGuidelineMsg(key), offset, length, uri));
    }
}
