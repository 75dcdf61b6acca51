/*
 * Stand-in for the PL/SQL and SQL*Plus parser library, whose grammar is not rebuilt: one token of
 * the file's real text, with its position.
 */
package com.telroria.oracle.sqlplus;

public class Token {

    public enum Type {
        WORD, QUOTED_NAME, STRING, NUMBER, SYMBOL, LINE_COMMENT, BLOCK_COMMENT, SQLPLUS
    }

    private final Type type;
    private final String text;
    private final int offset;
    private final int line;
    /** Set for a semicolon that ends a statement in the executable part of a PL/SQL block. */
    boolean statementEnd;

    public Token(Type type, String text, int offset, int line) {
        this.type = type;
        this.text = text;
        this.offset = offset;
        this.line = line;
    }

    public Type getType() {
        return type;
    }

    public String getText() {
        return text;
    }

    public int getOffset() {
        return offset;
    }

    public int getLength() {
        return text.length();
    }

    /** 1-based line of the first character. */
    public int getLine() {
        return line;
    }

    public boolean isComment() {
        return type == Type.LINE_COMMENT || type == Type.BLOCK_COMMENT;
    }

    /** True for a word or symbol with this text, ignoring case. */
    public boolean is(String word) {
        return (type == Type.WORD || type == Type.SYMBOL) && text.equalsIgnoreCase(word);
    }

    public boolean isStatementEnd() {
        return statementEnd;
    }
}
