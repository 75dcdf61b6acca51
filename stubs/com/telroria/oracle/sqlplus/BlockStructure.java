/*
 * Stand-in for the PL/SQL and SQL*Plus parser library, whose grammar is not rebuilt: reads the
 * block structure of one command (BEGIN, IF, LOOP, CASE and their END, and the PL/SQL units), marks
 * statement ends and notes unbalanced parentheses and blocks as syntax errors.
 */
package com.telroria.oracle.sqlplus;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

class BlockStructure {

    /** An open block; DECLARATION is a unit or DECLARE section before its BEGIN. */
    private enum Kind {
        BEGIN, IF, LOOP, CASE, DECLARATION
    }

    private static class Frame {
        Kind kind;
        final Token token;
        final PlsqlUnit unit;

        Frame(Kind kind, Token token, PlsqlUnit unit) {
            this.kind = kind;
            this.token = token;
            this.unit = unit;
        }
    }

    private final SQLPLUSFile file;
    private final List<Token> tokens;
    private final Deque<Frame> stack = new ArrayDeque<>();
    private PlsqlUnit trigger;

    BlockStructure(SQLPLUSFile file, Command command) {
        this.file = file;
        this.tokens = command.getTokens();
    }

    void read() {
        int depth = 0;
        int target = createTarget();
        for (int i = 0; i < tokens.size(); i++) {
            Token t = tokens.get(i);
            if (t.is("(")) {
                depth++;
            } else if (t.is(")") && --depth < 0) {
                file.addSyntaxError("unbalanced parentheses", t);
                depth = 0;
            } else if (t.is(";")) {
                t.statementEnd = stack.stream().anyMatch(f -> f.kind == Kind.BEGIN);
            } else if (t.getType() != Token.Type.WORD || i > 0 && tokens.get(i - 1).is(".")) {
                continue;
            } else if (t.is("END")) {
                i = end(i);
            } else if (t.is("IF") || t.is("LOOP") || t.is("CASE")) {
                stack.push(new Frame(Kind.valueOf(t.getText().toUpperCase()), t, null));
            } else if (t.is("BEGIN")) {
                if (!stack.isEmpty() && stack.peek().kind == Kind.DECLARATION) {
                    stack.peek().kind = Kind.BEGIN;
                } else {
                    stack.push(new Frame(Kind.BEGIN, t, stack.isEmpty() ? unit("ANONYMOUS BLOCK", null, i) : null));
                }
            } else if (t.is("DECLARE")) {
                stack.push(new Frame(Kind.DECLARATION, t, stack.isEmpty() ? unit("ANONYMOUS BLOCK", null, i) : null));
            } else if ((t.is("PROCEDURE") || t.is("FUNCTION")) && depth == 0) {
                i = subprogram(i, target);
            } else if (i == target && (t.is("PACKAGE") || t.is("TYPE")) && i + 1 < tokens.size()) {
                boolean body = tokens.get(i + 1).is("BODY");
                int is = findIsOrAs(i);
                if (is > 0 && (body || t.is("PACKAGE"))) {
                    stack.push(new Frame(Kind.DECLARATION, t,
                            body ? unit(t.getText().toUpperCase() + " BODY", name(i + 2), 0) : null));
                    i = is;
                }
            } else if (i == target && t.is("TRIGGER")) {
                trigger = new PlsqlUnit("TRIGGER", name(i + 1), tokens, 0);
            }
        }
        if (depth > 0) {
            file.addSyntaxError("unbalanced parentheses", tokens.get(tokens.size() - 1));
        }
        for (Frame open : stack) {
            file.addSyntaxError(open.kind == Kind.DECLARATION ? open.token.getText() + " without BEGIN or END"
                    : open.kind + " without END", open.token);
        }
    }

    /** Closes the innermost block at END, END IF, END LOOP or END CASE; returns the last index used. */
    private int end(int i) {
        Token t = tokens.get(i);
        Token next = i + 1 < tokens.size() ? tokens.get(i + 1) : null;
        boolean qualified = next != null && (next.is("IF") || next.is("LOOP") || next.is("CASE"));
        int last = qualified ? i + 1 : i;
        Frame top = stack.peek();
        while (top != null && (qualified ? !top.kind.name().equalsIgnoreCase(next.getText()) : top.kind == Kind.IF || top.kind == Kind.LOOP)
                && (top.kind == Kind.IF || top.kind == Kind.LOOP || top.kind == Kind.CASE)) {
            // an IF, LOOP or CASE that this END passes by was never closed
            file.addSyntaxError(top.kind + " without END", stack.pop().token);
            top = stack.peek();
        }
        if (top == null || qualified && !top.kind.name().equalsIgnoreCase(next.getText())) {
            file.addSyntaxError("END" + (qualified ? " " + next.getText().toUpperCase() : "") + " without "
                    + (qualified ? next.getText().toUpperCase() : "BEGIN"), t);
            return last;
        }
        stack.pop();
        if (top.unit != null) {
            int j = last + 1;
            if (j < tokens.size() && (tokens.get(j).getType() == Token.Type.WORD || tokens.get(j).getType() == Token.Type.QUOTED_NAME)) {
                j++;
            }
            top.unit.setEnd(j < tokens.size() && tokens.get(j).is(";") ? j : last);
        }
        return last;
    }

    /** Opens a unit for a procedure or function that has a body; returns the last index used. */
    private int subprogram(int i, int target) {
        int is = findIsOrAs(i);
        if (is < 0 || is + 1 < tokens.size() && (tokens.get(is + 1).is("LANGUAGE") || tokens.get(is + 1).is("EXTERNAL"))) {
            return i;
        }
        int start = i == target || stack.isEmpty() ? 0 : i;
        stack.push(new Frame(Kind.DECLARATION, tokens.get(i), unit(tokens.get(i).getText().toUpperCase(), name(i + 1), start)));
        return is;
    }

    /** Index of the IS or AS that starts a body, or -1 when a semicolon or closing parenthesis comes first. */
    private int findIsOrAs(int from) {
        int depth = 0;
        for (int i = from + 1; i < tokens.size(); i++) {
            Token t = tokens.get(i);
            depth += t.is("(") ? 1 : t.is(")") ? -1 : 0;
            if (depth < 0 || t.is(";")) {
                return -1;
            } else if (depth == 0 && (t.is("IS") || t.is("AS"))) {
                return i;
            }
        }
        return -1;
    }

    /** The CREATE statement's object word (PROCEDURE, PACKAGE, ...), or -1. */
    private int createTarget() {
        int i = 0;
        if (tokens.isEmpty() || !tokens.get(0).is("CREATE")) {
            return -1;
        }
        while (++i < tokens.size() && (tokens.get(i).is("OR") || tokens.get(i).is("REPLACE")
                || tokens.get(i).is("EDITIONABLE") || tokens.get(i).is("NONEDITIONABLE"))) {
            // skip the modifiers
        }
        return i;
    }

    /** The possibly schema-qualified name that starts at index i. */
    private String name(int i) {
        StringBuilder name = new StringBuilder();
        while (i < tokens.size() && (tokens.get(i).getType() == Token.Type.WORD || tokens.get(i).getType() == Token.Type.QUOTED_NAME)) {
            name.append(tokens.get(i).getText());
            if (i + 2 < tokens.size() && tokens.get(i + 1).is(".")) {
                name.append('.');
                i += 2;
            } else {
                break;
            }
        }
        return name.toString();
    }

    private PlsqlUnit unit(String kind, String name, int start) {
        PlsqlUnit unit;
        if (trigger != null) {
            unit = trigger;
            trigger = null;
        } else {
            unit = new PlsqlUnit(kind, name == null ? "anonymous block" : name, tokens, start);
        }
        for (Frame f : stack) {
            if (f.unit != null) {
                f.unit.getChildren().add(unit);
                break;
            }
        }
        file.addUnit(unit);
        return unit;
    }
}
