/*
 * Stand-in for the PL/SQL and SQL*Plus parser library, whose grammar is not rebuilt: one command
 * of a file, a SQL statement, a PL/SQL block or unit ended by a slash line, or a SQL*Plus command.
 */
package com.telroria.oracle.sqlplus;

import java.util.List;

public class Command {

    public enum Type {
        SQL, PLSQL, SQLPLUS
    }

    private final Type type;
    private final List<Token> tokens;

    public Command(Type type, List<Token> tokens) {
        this.type = type;
        this.tokens = tokens;
    }

    public Type getType() {
        return type;
    }

    /** The command's tokens without comments, in text order. */
    public List<Token> getTokens() {
        return tokens;
    }
}
