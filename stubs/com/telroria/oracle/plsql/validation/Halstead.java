/*
 * Stand-in for the PL/SQL and SQL*Plus parser library: Halstead's measures of a PL/SQL unit's
 * tokens. Keywords and symbols are operators; names, literals and numbers are operands.
 */
package com.telroria.oracle.plsql.validation;

import com.telroria.oracle.sqlplus.Token;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Halstead {

    static final Set<String> KEYWORDS = new HashSet<>(Arrays.asList("ALL", "ALTER", "AND", "ANY", "AS", "ASC",
            "AUTHID", "BEGIN", "BETWEEN", "BODY", "BULK", "BY", "CASE", "CLOSE", "COLLECT", "COMMIT", "CONSTANT",
            "CONTINUE", "CREATE", "CURSOR", "DECLARE", "DEFAULT", "DELETE", "DESC", "DISTINCT", "DROP", "ELSE",
            "ELSIF", "END", "EXCEPTION", "EXECUTE", "EXISTS", "EXIT", "FETCH", "FOR", "FORALL", "FROM", "FUNCTION",
            "GOTO", "GROUP", "HAVING", "IF", "IMMEDIATE", "IN", "INSERT", "INTO", "IS", "JOIN", "LIKE", "LOOP",
            "MERGE", "NOT", "NULL", "OF", "ON", "OPEN", "OR", "ORDER", "OTHERS", "OUT", "PACKAGE", "PRAGMA",
            "PROCEDURE", "RAISE", "RECORD", "REPLACE", "RETURN", "RETURNING", "REVERSE", "ROLLBACK", "ROWTYPE",
            "SAVEPOINT", "SELECT", "SET", "SUBTYPE", "TABLE", "THEN", "TRIGGER", "TYPE", "UNION", "UPDATE", "USING",
            "VALUES", "WHEN", "WHERE", "WHILE", "WITH"));

    private final double v;

    public Halstead(List<Token> tokens) {
        Set<String> operators = new HashSet<>();
        Set<String> operands = new HashSet<>();
        int total = 0;
        for (Token t : tokens) {
            String text = t.getType() == Token.Type.WORD ? t.getText().toUpperCase() : t.getText();
            boolean operator = t.getType() == Token.Type.SYMBOL || t.getType() == Token.Type.WORD && KEYWORDS.contains(text);
            (operator ? operators : operands).add(text);
            total++;
        }
        int vocabulary = operators.size() + operands.size();
        v = vocabulary == 0 ? 0 : total * Math.log(vocabulary) / Math.log(2);
    }

    /** The volume: program length times the binary logarithm of the vocabulary. */
    public double getV() {
        return v;
    }
}
