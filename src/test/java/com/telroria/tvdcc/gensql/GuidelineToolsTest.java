/*
 * Tests the Markdown-to-SQL tooling. MarkdownDoc turns one guideline page into a title, a severity
 * and SQL comment blocks, and UpdateGuidelines and UpdateOverview apply this to folders. The
 * second test sets the static source and target paths of UpdateGuidelines before calling main.
 * UpdateOverview runs after that and is expected to write its CSV into a guidelines_overview
 * folder beside the samples folder.
 */
package com.telroria.tvdcc.gensql;

import static com.telroria.tvdcc.TestSupport.read;
import static com.telroria.tvdcc.TestSupport.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GuidelineToolsTest {

    /**
     * The page holds each construct the renderer is tested on: a heading, a reason with inline
     * code, a bullet list, a pipe table, a bad example in a fenced sql block, and a good example
     * that mixes bold prose with an unlabeled fence.
     */
    private static final String MARKDOWN = String.join("\n",
            "# G-1010: Write no line longer than 120 characters.",
            "",
            "## Reason",
            "",
            "Long lines are hard to read. Keep `SELECT` lists short.",
            "",
            "* first",
            "* second",
            "",
            "Kind | Limit",
            "-- | --",
            "line | 120",
            "",
            "## Example (bad)",
            "",
            "``` sql",
            "SELECT 1 FROM dual;",
            "```",
            "",
            "## Example (good)",
            "",
            "Split the **line**.",
            "",
            "```",
            "plain text",
            "```",
            "");

    @TempDir
    Path dir;

    @Test
    void markdownRendersSectionsListsTablesCodeAndSeverity() {
        MarkdownDoc doc = new MarkdownDoc(MARKDOWN);
        assertEquals("G-1010: Write no line longer than 120 characters.", doc.getTitle());
        // getSqlTitle puts the given second number after the guideline's own, so 1010 with 12
        // gives G-1010/G-12, while na keeps the plain title.
        assertEquals("G-1010/G-12: Write no line longer than 120 characters.", doc.getSqlTitle("12"));
        assertEquals(doc.getTitle(), doc.getSqlTitle("na"));
        assertNull(doc.getSqlRestriction());
        // Without an admonition line there is no severity; a line !!! warning "Major" yields the
        // quoted word.
        assertNull(doc.getSeverity("1010"));
        assertEquals("Major", new MarkdownDoc("# G-1: x\n!!! warning \"Major\"\n").getSeverity("1"));
        // The reason comes back inside one SQL block comment with Markdown turned into HTML.
        // Backticks become code, bullets become a ul with three-space indented items, and the pipe
        // table becomes a table whose first row uses th cells.
        assertEquals("/*<p>Long lines are hard to read. Keep <code>SELECT</code> lists short.</p>\n\n"
                + "<ul>\n   <li>first</li>\n   <li>second</li>\n</ul>\n\n"
                + "<table>\n   <tr>\n      <th>Kind</th><th>Limit</th>\n   </tr>\n   <tr>\n      <td>line</td><td>120</td>\n   </tr>\n</table>*/",
                doc.getSqlReason());
        assertEquals("SELECT 1 FROM dual;", doc.getSqlBadExample());
        // In the good example, prose becomes a -- line with the bold markers dropped, and a fence
        // without the sql label becomes a block comment rather than plain SQL.
        assertEquals("-- Split the line.\n/*\nplain text\n*/", doc.getSqlGoodExample());
        assertNull(doc.getSqlBestExample());
    }

    @Test
    void updateGuidelinesAndOverviewWorkOnSamples() throws Exception {
        // Pages sit one folder below docs, so the tool is expected to search subfolders.
        Path docs = Files.createDirectories(dir.resolve("docs/1-general"));
        Path samples = Files.createDirectories(dir.resolve("guidelines"));
        Files.createDirectories(dir.resolve("guidelines_overview"));
        write(docs, "g-1010.md", MARKDOWN);
        write(samples, "guideline_1010_na.sql", "-- old text\n");
        // Neither 7210 nor 1020 has a page here, and both must keep their text; only 1010 is
        // rewritten.
        write(samples, "guideline_7210_65.sql", "-- excluded\n");
        write(samples, "guideline_1020_na.sql", "-- no markdown\n");
        UpdateGuidelines.sourcePath = dir.resolve("docs").toString();
        UpdateGuidelines.targetPath = samples.toString();

        UpdateGuidelines.main(new String[0]);
        // The rewritten sample starts with the title as a -- line, then a blank line and a --
        // Reason header followed by the reason block.
        assertTrue(read(samples.resolve("guideline_1010_na.sql")).startsWith(
                "-- G-1010: Write no line longer than 120 characters.\n\n-- Reason\n/*<p>Long lines"));
        assertTrue(read(samples.resolve("guideline_1010_na.sql")).endsWith("-- Good\n-- Split the line.\n/*\nplain text\n*/\n"));
        assertEquals("-- excluded\n", read(samples.resolve("guideline_7210_65.sql")));
        assertEquals("-- no markdown\n", read(samples.resolve("guideline_1020_na.sql")));

        UpdateOverview.main(new String[0]);
        // The CSV uses a header row, semicolons and quoted fields, and a page without a severity
        // shows the text null.
        assertEquals("Number; Severity; Title\n\"1010\";\"null\";\"G-1010: Write no line longer than 120 characters.\"\n",
                read(dir.resolve("guidelines_overview/v4.4.csv")));
    }
}
