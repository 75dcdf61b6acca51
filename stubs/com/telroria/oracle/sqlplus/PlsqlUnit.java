/*
 * Stand-in for the PL/SQL and SQL*Plus parser library, whose grammar is not rebuilt: a PL/SQL unit
 * (procedure, function, package body, trigger, type body or anonymous block) within a command.
 */
package com.telroria.oracle.sqlplus;

import java.util.ArrayList;
import java.util.List;

public class PlsqlUnit {

    private final String kind;
    private final String name;
    private final List<Token> tokens;
    private final int start;
    private int end;
    private final List<PlsqlUnit> children = new ArrayList<>();

    PlsqlUnit(String kind, String name, List<Token> tokens, int start) {
        this.kind = kind;
        this.name = name;
        this.tokens = tokens;
        this.start = start;
        this.end = tokens.size() - 1;
    }

    void setEnd(int end) {
        this.end = end;
    }

    List<PlsqlUnit> getChildren() {
        return children;
    }

    /** PROCEDURE, FUNCTION, PACKAGE BODY, TRIGGER, TYPE BODY or ANONYMOUS BLOCK. */
    public String getKind() {
        return kind;
    }

    public String getName() {
        return name;
    }

    public Token getFirstToken() {
        return tokens.get(start);
    }

    public Token getLastToken() {
        return tokens.get(end);
    }

    /** The code tokens of this unit alone, without those of the units nested in it. */
    public List<Token> getOwnTokens() {
        List<Token> own = new ArrayList<>();
        int i = start;
        for (PlsqlUnit child : children) {
            own.addAll(tokens.subList(i, child.start));
            i = child.end + 1;
        }
        own.addAll(tokens.subList(i, end + 1));
        return own;
    }
}
