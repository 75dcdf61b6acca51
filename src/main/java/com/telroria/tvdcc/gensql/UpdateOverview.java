/*
 * Builds a semicolon-separated table of every guideline sample that has a new number and a
 * markdown doc, with the number, severity and title each in double quotes under a header row. It
 * reads the same sample directory and doc lookup as UpdateGuidelines but ignores its include and
 * exclude lists.
 */
package com.telroria.tvdcc.gensql;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public class UpdateOverview {
    private static String NL = "\n";

    public static void main(String[] args) throws IOException {
        List<File> files = Files.list(Paths.get(UpdateGuidelines.targetPath)).map(Path::toFile).filter(File::isFile)
                .collect(Collectors.toList());
        // Sorting by path makes the rows follow file-name order.
        Collections.sort(files);
        var sb = new StringBuilder();
        sb.append("Number; Severity; Title");
        sb.append(NL);
        for (var file : files) {
            if (file.getName().endsWith(".sql")) {
                var ulpos1 = file.getName().indexOf("_");
                var ulpos2 = file.getName().indexOf("_", ulpos1+1);
                // The new number is the text between the first two underscores; the name must
                // contain both, or substring throws.
                var newGnum = file.getName().substring(ulpos1+1, ulpos2);
                
                if (!newGnum.equals("na")) {
                    var markdownDoc = UpdateGuidelines.getMarkdownDoc(newGnum);
                    if (markdownDoc != null) {
                        sb.append('"');
                        sb.append(newGnum);
                        sb.append('"');
                        sb.append(";");
                        sb.append('"');
                        sb.append(markdownDoc.getSeverity(newGnum));
                        sb.append('"');
                        sb.append(";");
                        sb.append('"');
                        sb.append(markdownDoc.getTitle());
                        sb.append('"');
                        sb.append(NL);
                    }
                }
            }
        }
        // The path is appended directly to the target path, so the file lands in a directory whose
        // name is that path plus "_overview", and that directory must already exist.
        var targetFile = new File(UpdateGuidelines.targetPath + "_overview/v4.4.csv");
        Files.write(targetFile.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
    }
}
