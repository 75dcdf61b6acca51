/*
 * Wraps one guideline markdown text and turns its parts into pieces of an SQL sample file.
 * getSection pulls the text under a "## " heading. toMlComment turns that prose into a block
 * comment with light HTML (paragraphs, lists, tables, code). toSql turns example sections into
 * runnable SQL with "-- " prose lines, and the public getSql* methods chain these steps together.
 */
package com.telroria.tvdcc.gensql;

import com.google.common.base.CharMatcher;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.WordUtils;

public class MarkdownDoc {
    private static String NL = "\n";
    /**
     * Raw markdown, never changed; every getter re-parses it.
     */
    private String content;
    
    public MarkdownDoc(String content) {
        this.content = content;
    }
    
    /**
     * Assumes the first line is a "# " heading and that the text contains a newline, otherwise
     * substring throws; "# G-1010: Title" gives "G-1010: Title".
     */
    public String getTitle() {
        var eol = content.indexOf('\n');
        return content.substring(2, eol);
    }
    
    /**
     * Matches the heading as a prefix at its first occurrence and returns null when it is missing.
     * The body runs from the end of the heading line to the next "##" anywhere, including "###",
     * or to the end of the text. Bold markers are dropped and escaped "\*" becomes "*".
     */
    private String getSection(String title) {
        var start = content.indexOf("## " + title);
        if (start == -1) {
            return null;
        }
        var eol = content.indexOf('\n', start);
        var end = content.indexOf("##", start + 1);
        if (end == -1) {
            end = content.length();
        }
        var text = content.substring(eol, end)
                          .trim()
                          .replace("**", "")
                          .replace("\\*", "*");
        return text;
    }

    public String getRestriction() {
        return getSection("Restriction");
    }

    public String getReason() {
        return getSection("Reason");
    }

    public String getBadExample() {
        return getSection("Example (bad)");
    }

    public String getBetterExample() {
        return getSection("Example (better)");
    }

    public String getGoodExample() {
        return getSection("Example (good)");
    }

    public String getBestExample() {
        return getSection("Example (best)");
    }
    
    /**
     * "na" means there is no old number; otherwise "/G-<old>" goes before the first colon, so
     * title "G-2130: X" with old "17" becomes "G-2130/G-17: X".
     */
    public String getSqlTitle(String oldGnum) {
        var title = getTitle();
        return oldGnum.equals("na") ? title : title.replaceFirst(":", "/G-"+ oldGnum + ":");
    }
    
    /**
     * Returns the first quoted word after "!!!", so '!!! warning "Major"' gives "Major", and
     * returns null when there is none.
     */
    public String getSeverity(String newGnum) {
        Pattern pattern = Pattern.compile("!!![^\"]+\"(\\w+)\"");
        Matcher m = pattern.matcher(content);
        if (m.find()) {
            return m.group(1);
        }
        return null;
    }
    
    /**
     * Each backtick pair becomes a code tag, so "use `NVL` now" gives "use <code>NVL</code> now".
     * An unpaired backtick and the text after the last match are copied unchanged.
     */
    private String replaceCode(String content) {
        if (content == null) {
            return null;
        }
        var sb = new StringBuilder();
        Pattern pattern = Pattern.compile("(`)([^`]+)(`)");
        Matcher m = pattern.matcher(content);
        int pos = 0;
        while (m.find()) {
            sb.append(content.substring(pos, m.start(1)));
            sb.append("<code>");
            sb.append(m.group(2));
            sb.append("</code>");
            pos = m.end(3);
        }
        if (content.length() > pos) {
            sb.append(content.substring(pos));
        }
        return sb.toString();
    }
    
    /**
     * The first line is the header and the second, the markdown separator row, is skipped.
     * Collapsing whitespace first makes " | " a reliable cell boundary.
     */
    private String toTable(String content) {
        var lines = content.split(NL);
        var sb = new StringBuilder();
        sb.append("<table>\n");
        sb.append("   <tr>\n");
        sb.append("      <th>");
        sb.append(lines[0].trim().replaceAll("\\s+", " ").replace(" | ", "</th><th>"));
        sb.append("</th>\n");
        sb.append("   </tr>\n");
        for (int i = 2; i < lines.length; i++) {
            sb.append("   <tr>\n");
            sb.append("      <td>");
            sb.append(lines[i].trim().replaceAll("\\s+", " ").replace(" | ", "</td><td>"));
            sb.append("</td>\n");
            sb.append("   </tr>\n");
        }
        sb.append("</table>");
        return sb.toString();
    }

    /**
     * Drops the two-character marker ("* " or "- ") of every line, so each line must be at least
     * two characters long.
     */
    private String toList(String content) {
        var lines = content.split(NL);
        var sb = new StringBuilder();
        sb.append("<ul>\n");
        for (String line : lines) {
            sb.append("   <li>");
            sb.append(line.substring(2));
            sb.append("</li>\n");
        }
        sb.append("</ul>");
        return sb.toString();
    }
    
    private String toMlComment(String content) {
        if (content == null) {
            return null;
        }
        var s = replaceCode(content);
        var sb = new StringBuilder();
        sb.append("/*");
        // Paragraphs are split on blank lines and rejoined with one, so the layout survives inside
        // the comment.
        String[] paragraphs = s.split(NL + NL);
        boolean first = true;
        for (String para : paragraphs) {
            if (first) {
                first = false;
            } else {
                sb.append(NL);
                sb.append(NL);
            }
            if (para.startsWith("* ") || para.startsWith("- ")) {
                sb.append(toList(para));
            } else if (para.contains("-- | --")) {
                sb.append(toTable(para));
            } else {
                sb.append("<p>");
                // Plain paragraphs are wrapped at 100 columns.
                sb.append(WordUtils.wrap(para, 100));
                sb.append("</p>");
            }
        }
        sb.append("*/");
        return sb.toString();
    }

    public String getSqlRestriction() {
        return toMlComment(getRestriction());
    }

    public String getSqlReason() {
        return toMlComment(getReason());
    }

    private String toSlComment(String content) {
        if (content == null) {
            return null;
        }
        // The trailing newline is added so the regex below also matches the last line. Empty lines
        // contain no character for "[^\n]+" to match, so they are copied without a "-- " prefix.
        var wrappedContent = CharMatcher.whitespace().trimTrailingFrom(WordUtils.wrap(content, 100)) + "\n";
        var sb = new StringBuilder();
        Pattern pattern = Pattern.compile("([^\\n]+)(\\n)");
        Matcher m = pattern.matcher(wrappedContent);
        int pos = 0;
        while (m.find()) {
            sb.append(wrappedContent.substring(pos, m.start(1)));
            sb.append("-- ");
            sb.append(m.group(1));
            sb.append("\n");
            pos = m.end(2);
        }
        if (wrappedContent.length() > pos) {
            sb.append(wrappedContent.substring(pos));
        }
        return sb.toString();
    }

    private String toSql(String content) {
        if (content == null) {
            return null;
        }
        var sb = new StringBuilder();
        // Group 1 is the opening fence with its info string, group 2 the code, which must not
        // contain a backtick, and group 3 the closing fence. Text outside the fences becomes "-- "
        // lines.
        Pattern pattern = Pattern.compile("(```[^\\n]*\\n)([^`]+)(```\\n?)");
        Matcher m = pattern.matcher(content);
        int pos = 0;
        while (m.find()) {
            sb.append(toSlComment(content.substring(pos, m.start(1))));
            // Only fences whose info string contains "sql" stay executable; other code is kept
            // inside a block comment.
            if (!m.group(1).contains("sql")) {
                sb.append("/*");
                sb.append("\n");
                sb.append(m.group(2));
                sb.append("*/");
            } else {
                sb.append(m.group(2));
            }
            pos = m.end(3);
        }
        if (content.length() > pos) {
            sb.append(toSlComment(content.substring(pos)));
        }
        return sb.toString().trim();
    }
    
    public String getSqlBadExample() {
        return toSql(getBadExample());
    }

    public String getSqlBetterExample() {
        return toSql(getBetterExample());
    }

    public String getSqlGoodExample() {
        return toSql(getGoodExample());
    }

    public String getSqlBestExample() {
        return toSql(getBestExample());
    }

}
