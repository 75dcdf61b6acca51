/*
 * Regenerates each in-scope guideline SQL sample in targetPath from the markdown doc with the same
 * new number under sourcePath. It also writes that doc's severity into one of two validator
 * sources. Sample names follow prefix_new_old.sql, where "na" marks a missing number. A sample is
 * skipped when its new number is "na" or no doc is found.
 */
package com.telroria.tvdcc.gensql;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class UpdateGuidelines {
    private static String NL = "\n";
    /**
     * Public so the overview generator reads the same directories.
     */
    public static String sourcePath = "/Users/jdoe/GitHub/telroria/plsql-and-sql-coding-guidelines/docs";
    public static String targetPath = "/Users/jdoe/Azure/tvd-plsqlcop/Development/Telroria/com.telroria.tvdcc/src/main/resources/guidelines";
    private static String validator2 = "/Users/jdoe/Azure/tvd-plsqlcop/Development/Telroria/com.telroria.tvdcc/src/main/java/com/telroria/tvdcc/validators/TelroriaGuidelines2.java";
    private static String validator3 = "/Users/jdoe/Azure/tvd-plsqlcop/Development/Telroria/com.telroria.tvdcc/src/main/java/com/telroria/tvdcc/validators/TelroriaGuidelines3.java";

    /**
     * Names skipped even when they match includes.
     */
    private static String[] excludes = { "guideline_7210_65.sql", "guideline_4310_39.sql", "guideline_3330_na.sql" };
    /**
     * Empty means every .sql name is included.
     */
    private static String[] includes = { };

    /**
     * Depth-first and case-insensitive, descending into a subdirectory as soon as it is met in
     * listing order and returning the first hit. listFiles gives null for a non-directory, which
     * ends that branch with null.
     */
    private static File findFile(String name, File file) {
        var list = file.listFiles();
        if(list!=null) {
            for (var child : list) {
                if (child.isDirectory()) {
                    var retFile = findFile(name, child);
                    if (retFile != null) {
                        return retFile;
                    }
                } else if (name.equalsIgnoreCase(child.getName())) {
                    return child;
                }
            }
        }
        return null;
    }
    
    public static MarkdownDoc getMarkdownDoc(String guidelineNumber) throws IOException {
        var file = findFile("g-" + guidelineNumber + ".md", new File(sourcePath));
        if (file != null) {
            return new MarkdownDoc(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        }
        return null;
    }
    
    /**
     * Overwrites the whole sample in a fixed order: title, Restriction, Reason, Bad, Better, Good,
     * Best. Restriction, Better and Best are written only when their sections exist. newGnum is
     * not read here.
     */
    private static void update(File targetFile, MarkdownDoc markdownDoc, String newGnum, String oldGnum) throws IOException {
        var sb = new StringBuilder();
        sb.append("-- ");
        sb.append(markdownDoc.getSqlTitle(oldGnum));
        sb.append(NL);
        sb.append(NL);

        var restriction = markdownDoc.getSqlRestriction();
        if (restriction != null) {
            sb.append("-- Restriction");
            sb.append(NL);
            sb.append(restriction);
            sb.append(NL);
            sb.append(NL);
        }
        
        sb.append("-- Reason");
        sb.append(NL);
        sb.append(markdownDoc.getSqlReason());
        sb.append(NL);
        sb.append(NL);

        sb.append("-- Bad");
        sb.append(NL);
        sb.append(markdownDoc.getSqlBadExample());
        sb.append(NL);
        sb.append(NL);

        var better = markdownDoc.getSqlBetterExample();
        if (better != null) {
            sb.append("-- Better");
            sb.append(NL);
            sb.append(better);
            sb.append(NL);
            sb.append(NL);
        }

        sb.append("-- Good");
        sb.append(NL);
        sb.append(markdownDoc.getSqlGoodExample());
        sb.append(NL);
        sb.append(NL);

        var best = markdownDoc.getSqlBestExample();
        if (best != null) {
            sb.append("-- Best");
            sb.append(NL);
            sb.append(best);
            sb.append(NL);
            sb.append(NL);
        }

        // Trimming and adding one newline leaves exactly one line break at the end of the file.
        var content = sb.toString().trim() + "\n";
        Files.write(targetFile.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }
    
    private static void updateValidator(MarkdownDoc markdownDoc, String newGnum, String oldGnum) throws IOException {
        if (newGnum != null) {
            var severity = markdownDoc.getSeverity(newGnum);
            if (severity != null) {
                File file;
                String g;
                // Guidelines with an old number are keyed by it in the first validator; the others
                // are keyed by the new number in the second.
                if (!oldGnum.equals("na")) {
                    file = new File(validator2);
                    g = oldGnum;
                } else {
                    file = new File(validator3);
                    g = newGnum;
                }
                var content = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
                // Matches "guidelines.put(" followed by the number, the first quoted string after
                // it and the word after the next comma; that word is replaced by the upper-cased
                // severity, so "Major" becomes "MAJOR". Only the first match changes, and the file
                // is left untouched if nothing matches.
                Pattern pattern = Pattern.compile("guidelines\\.put\\(\\s*" + g + ",[^\\\"]+\"[^\\\"]+\",\\s*(\\w+)");
                Matcher m = pattern.matcher(content);
                if (m.find()) {
                    var sb = new StringBuilder();
                    sb.append(content.substring(0, m.start(1)));
                    sb.append(severity.toUpperCase());
                    sb.append(content.substring(m.end(1)));
                    Files.write(file.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
        }
    }

    private static boolean inScope(File file) {
        boolean excluded = false;
        for (String excl : excludes) {
            if (file.getName().equals(excl)) {
                excluded = true;
            }
        }
        boolean included = (includes.length == 0);
        for (String incl : includes) {
            if (file.getName().equals(incl)) {
                included = true;
            }
        }
        // A file qualifies only if it ends in .sql, is not excluded and is included.
        return (!excluded && included && file.getName().endsWith(".sql"));
    }

    public static void main(String[] args) throws IOException {
        List<File> targetFiles = Files.list(Paths.get(targetPath)).map(Path::toFile).filter(File::isFile)
                .collect(Collectors.toList());

        for (File targetFile : targetFiles) {
            if (inScope(targetFile)) {
                // The name needs two underscores before its first dot, or substring throws;
                // "guideline_2130_17.sql" gives new "2130" and old "17".
                var ulpos1 = targetFile.getName().indexOf("_");
                var ulpos2 = targetFile.getName().indexOf("_", ulpos1+1);
                var dotpos = targetFile.getName().indexOf(".");
                
                var newGnum = targetFile.getName().substring(ulpos1+1, ulpos2);
                var oldGnum = targetFile.getName().substring(ulpos2+1, dotpos);
                
                if (!newGnum.equals("na")) {
                    var markdownDoc = getMarkdownDoc(newGnum);
                    if (markdownDoc != null) {
                        update(targetFile, markdownDoc, newGnum, oldGnum);
                        updateValidator(markdownDoc, newGnum, oldGnum);
                    }
                }
            }
        }
    }
}
