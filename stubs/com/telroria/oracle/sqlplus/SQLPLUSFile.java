/*
 * Stand-in for the PL/SQL and SQL*Plus parser library, whose grammar is not rebuilt: the root
 * object of a loaded file. It reads the real text into lines, tokens, commands and PL/SQL units,
 * and notes the syntax errors it sees on the way.
 */
package com.telroria.oracle.sqlplus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.impl.MinimalEObjectImpl;
import org.eclipse.xtext.diagnostics.Severity;
import org.eclipse.xtext.validation.Issue;

public class SQLPLUSFile extends MinimalEObjectImpl.Container {

    /** A problem in the text that a compiler would refuse. */
    public static class SyntaxError {
        public final String message;
        public final int offset;
        public final int length;

        SyntaxError(String message, int offset, int length) {
            this.message = message;
            this.offset = offset;
            this.length = length;
        }
    }

    private static final Set<String> SQLPLUS_COMMANDS = new HashSet<>(Arrays.asList("ACCEPT", "APPEND", "ARCHIVE",
            "ATTRIBUTE", "BREAK", "BTITLE", "CLEAR", "COL", "COLUMN", "COMPUTE", "CONN", "CONNECT", "COPY", "DEF",
            "DEFINE", "DEL", "DESC", "DESCRIBE", "DISC", "DISCONNECT", "EXEC", "EXECUTE", "EXIT", "GET", "HOST",
            "INPUT", "LIST", "PASSWORD", "PAUSE", "PRINT", "PRO", "PROMPT", "QUIT", "RECOVER", "REPFOOTER",
            "REPHEADER", "RUN", "SAVE", "SET", "SHOW", "SHUTDOWN", "SPO", "SPOOL", "STA", "START", "STARTUP",
            "STORE", "TIMING", "TTITLE", "UNDEF", "UNDEFINE", "VAR", "VARIABLE", "WHENEVER", "XQUERY"));
    private static final Set<String> SQL_SET_COMMANDS = new HashSet<>(Arrays.asList("TRANSACTION", "ROLE",
            "CONSTRAINT", "CONSTRAINTS"));
    private static final Set<String> PLSQL_OBJECTS = new HashSet<>(Arrays.asList("PROCEDURE", "FUNCTION",
            "PACKAGE", "TRIGGER", "TYPE", "LIBRARY"));
    private static final List<String> TWO_CHAR_SYMBOLS = List.of("||", ":=", "=>", "<=", ">=", "<>", "!=", "^=", "~=", "..", "**");

    private final String text;
    private final int bytes;
    private final List<String> lines;
    private final int[] lineStarts;
    private final boolean[] codeLines;
    private final boolean[] commentLines;
    private final List<Token> tokens = new ArrayList<>();
    private final List<Command> commands = new ArrayList<>();
    private final List<PlsqlUnit> units = new ArrayList<>();
    private final List<SyntaxError> syntaxErrors = new ArrayList<>();
    private int pos;

    public SQLPLUSFile(String text, int bytes) {
        this.text = text;
        this.bytes = bytes;
        this.lines = new ArrayList<>(Arrays.asList(text.split("\r?\n", -1)));
        if (text.isEmpty() || text.endsWith("\n")) {
            lines.remove(lines.size() - 1);
        }
        lineStarts = new int[lines.size() + 1];
        int line = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\n' && line < lines.size()) {
                lineStarts[++line] = i + 1;
            }
        }
        codeLines = new boolean[lines.size() + 2];
        commentLines = new boolean[lines.size() + 2];
        parse();
    }

    public int getBytes() {
        return bytes;
    }

    public List<String> getLines() {
        return lines;
    }

    /** Every token of the file, comments included, in text order. */
    public List<Token> getTokens() {
        return tokens;
    }

    public List<Command> getCommands() {
        return commands;
    }

    public List<PlsqlUnit> getUnits() {
        return units;
    }

    public List<SyntaxError> getSyntaxErrors() {
        return syntaxErrors;
    }

    /** A 1-based line that holds a comment and no code. */
    public boolean isCommentLine(int line) {
        return commentLines[line] && !codeLines[line];
    }

    /** A 1-based line that holds neither code nor a comment. */
    public boolean isBlankLine(int line) {
        return !commentLines[line] && !codeLines[line];
    }

    /** True when the 1-based line carries a "-- NOSONAR" comment. */
    public boolean hasNosonarMarker(int line) {
        for (Token t : tokens) {
            if (t.getLine() == line && t.getType() == Token.Type.LINE_COMMENT
                    && t.getText().substring(2).trim().toUpperCase().startsWith("NOSONAR")) {
                return true;
            }
        }
        return false;
    }

    /** Offset of the first character of a 1-based line. */
    public int getLineOffset(int line) {
        return lineStarts[line - 1];
    }

    /** 1-based line of an offset. */
    public int lineOf(int offset) {
        int line = Arrays.binarySearch(lineStarts, 0, lines.size(), offset);
        return line >= 0 ? line + 1 : -line - 1;
    }

    /** 1-based column of an offset. */
    public int columnOf(int offset) {
        return offset - lineStarts[lineOf(offset) - 1] + 1;
    }

    /** An issue on the text from offset on, with the text as its excerpt in data[0]. */
    public Issue createIssue(Severity severity, String code, String message, int offset, int length, URI uri) {
        int end = Math.min(offset + length, text.length());
        Issue.IssueImpl issue = new Issue.IssueImpl();
        issue.setSeverity(severity);
        issue.setCode(code);
        issue.setMessage(message);
        issue.setOffset(offset);
        issue.setLength(end - offset);
        issue.setLineNumber(lineOf(offset));
        issue.setColumn(columnOf(offset));
        issue.setLineNumberEnd(lineOf(end));
        issue.setColumnEnd(columnOf(end));
        issue.setUriToProblem(uri);
        issue.setData(new String[] { text.substring(offset, end) });
        return issue;
    }

    private void parse() {
        while (true) {
            skipSpaceAndComments();
            if (pos >= text.length()) {
                break;
            }
            int eol = endOfLine(pos);
            String line = text.substring(pos, eol).trim();
            String[] words = line.split("[\\s;]+", 3);
            String first = words[0].toUpperCase();
            if (line.equals("/") || line.equals(".")) {
                codeLines[lineOf(pos)] = true;
                pos = eol;
            } else if (first.equals("REM") || first.equals("REMARK")) {
                add(new Token(Token.Type.LINE_COMMENT, text.substring(pos, eol), pos, lineOf(pos)));
                pos = eol;
            } else if (first.startsWith("@") || SQLPLUS_COMMANDS.contains(first) && !(first.equals("SET")
                    && words.length > 1 && SQL_SET_COMMANDS.contains(words[1].toUpperCase()))) {
                while (text.substring(pos, eol).trim().endsWith("-") && eol < text.length()) {
                    eol = endOfLine(eol + 1);
                }
                Token t = new Token(Token.Type.SQLPLUS, text.substring(pos, eol), pos, lineOf(pos));
                add(t);
                commands.add(new Command(Command.Type.SQLPLUS, List.of(t)));
                pos = eol;
            } else {
                parseStatement();
            }
        }
    }

    /** Reads a SQL statement up to its semicolon, or a PL/SQL command up to its slash line. */
    private void parseStatement() {
        List<Token> code = new ArrayList<>();
        boolean plsql = false;
        while (true) {
            skipSpaceAndComments();
            if (pos >= text.length() || atSlashLine()) {
                break;
            }
            Token t = readToken();
            add(t);
            code.add(t);
            if (code.size() == 1 || code.size() <= 5 && code.get(0).is("CREATE")) {
                plsql = plsql || t.is("DECLARE") || t.is("BEGIN") || code.get(0).is("CREATE")
                        && PLSQL_OBJECTS.contains(t.getText().toUpperCase());
            }
            if (!plsql && t.is(";")) {
                break;
            }
        }
        if (!code.isEmpty()) {
            Command command = new Command(plsql ? Command.Type.PLSQL : Command.Type.SQL, code);
            commands.add(command);
            new BlockStructure(this, command).read();
        }
    }

    void addUnit(PlsqlUnit unit) {
        units.add(unit);
    }

    void addSyntaxError(String message, Token token) {
        syntaxErrors.add(new SyntaxError(message, token.getOffset(), token.getLength()));
    }

    private void add(Token t) {
        tokens.add(t);
        boolean[] marks = t.isComment() ? commentLines : codeLines;
        for (int line = t.getLine(); line <= lineOf(t.getOffset() + Math.max(0, t.getLength() - 1)); line++) {
            marks[line] = true;
        }
    }

    private int endOfLine(int from) {
        int eol = text.indexOf('\n', from);
        return eol < 0 ? text.length() : eol;
    }

    /** True at a line that holds nothing but a slash, which ends a PL/SQL command. */
    private boolean atSlashLine() {
        int bol = text.lastIndexOf('\n', pos - 1) + 1;
        if (text.charAt(pos) == '/' && text.substring(bol, pos).isBlank()
                && text.substring(pos + 1, endOfLine(pos)).isBlank()) {
            codeLines[lineOf(pos)] = true;
            pos = endOfLine(pos);
            return true;
        }
        return false;
    }

    private void skipSpaceAndComments() {
        while (pos < text.length()) {
            char c = text.charAt(pos);
            if (Character.isWhitespace(c)) {
                pos++;
            } else if (text.startsWith("--", pos)) {
                int eol = endOfLine(pos);
                add(new Token(Token.Type.LINE_COMMENT, text.substring(pos, eol).stripTrailing(), pos, lineOf(pos)));
                pos = eol;
            } else if (text.startsWith("/*", pos)) {
                int end = text.indexOf("*/", pos + 2);
                Token t = new Token(Token.Type.BLOCK_COMMENT, text.substring(pos, end < 0 ? text.length() : end + 2),
                        pos, lineOf(pos));
                if (end < 0) {
                    addSyntaxError("unterminated comment", t);
                }
                add(t);
                pos += t.getLength();
            } else {
                return;
            }
        }
    }

    private Token readToken() {
        int start = pos;
        char c = text.charAt(pos);
        Token.Type type;
        String unterminated = null;
        if ((c == 'q' || c == 'Q') && text.startsWith("'", pos + 1) && pos + 2 < text.length()) {
            char open = text.charAt(pos + 2);
            char close = open == '[' ? ']' : open == '(' ? ')' : open == '{' ? '}' : open == '<' ? '>' : open;
            int end = text.indexOf(close + "'", pos + 3);
            unterminated = end < 0 ? "unterminated string" : null;
            pos = end < 0 ? text.length() : end + 2;
            type = Token.Type.STRING;
        } else if (c == '\'' || c == '"') {
            int end = pos + 1;
            while (end < text.length() && (text.charAt(end) != c || text.startsWith("''", end) && c == '\'')) {
                end += text.startsWith("''", end) && c == '\'' ? 2 : 1;
            }
            unterminated = end >= text.length() ? (c == '"' ? "unterminated quoted name" : "unterminated string") : null;
            pos = Math.min(end + 1, text.length());
            type = c == '"' ? Token.Type.QUOTED_NAME : Token.Type.STRING;
        } else if (Character.isLetter(c)) {
            while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || "_$#".indexOf(text.charAt(pos)) >= 0)) {
                pos++;
            }
            type = Token.Type.WORD;
        } else if (Character.isDigit(c) || c == '.' && pos + 1 < text.length() && Character.isDigit(text.charAt(pos + 1))) {
            while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.'
                    && !text.startsWith("..", pos))) {
                pos++;
            }
            type = Token.Type.NUMBER;
        } else {
            String two = text.substring(pos, Math.min(pos + 2, text.length()));
            pos += TWO_CHAR_SYMBOLS.contains(two) ? 2 : 1;
            type = Token.Type.SYMBOL;
        }
        Token t = new Token(type, text.substring(start, pos), start, lineOf(start));
        if (unterminated != null) {
            addSyntaxError(unterminated, t);
        }
        return t;
    }
}
