/*
 * Generates an XML rules file from the guideline set of a freshly created validator. write builds
 * the validator, opens genmodel/<fileName>, writes the document and root element, and hands the
 * stream writer and the validator to a ModelWriter that fills in the body. generate supplies a
 * body that emits one rule element per guideline, in ascending id order, with key, severity, type,
 * characteristic tags and remediation effort. Each rule also gets an HTML description that embeds
 * a matching sample script found by findSample. Any failure is rethrown unchecked.
 */
package com.telroria.tvdcc.genmodel;

import com.telroria.oracle.plsql.PLSQLStandaloneSetup;
import com.telroria.oracle.plsql.validation.PLSQLCopGuideline;
import com.telroria.oracle.plsql.validation.PLSQLValidator;
import com.telroria.tvdcc.printer.SonarIssuePrinterStrategy;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;

/**
 * Writes genmodel/rules.xml, the rules file of the code-quality server, for the validator class in
 * PLSQLValidatorPreferences: one rule per guideline, described by its text and its sample.
 */
public class GenRulesXml {

    /**
     * Matches names such as guideline_1040_39.sql, and groups 1 and 2 are compared with the
     * guideline id; because \w also admits underscores and group 1 is greedy, guideline_a_b_c.sql
     * splits into "a_b" and "c".
     */
    private static final Pattern SAMPLE = Pattern.compile("guideline_(\\w+)_(\\w+)\\.sql");

    /**
     * Writes the body of one model file for the validator in PLSQLValidatorPreferences.
     */
    interface ModelWriter {
        /**
         * Called exactly once, after the root start element and before its end, so every element
         * it starts must also be closed for the root end tag to match.
         */
        void write(XMLStreamWriter writer, PLSQLValidator validator) throws Exception;
    }

    /**
     * The samples folder is listed again for each guideline; a missing folder only drops the
     * samples, but a sample file that cannot be read aborts the whole generation.
     */
    public void generate(String rootPath, String samplesRootPath) {
        write(rootPath, "rules.xml", "rules", (writer, validator) -> {
            // Copying into a TreeMap orders the rules by guideline id, so the output order does
            // not depend on the map getGuidelines returns.
            for (PLSQLCopGuideline g : new TreeMap<>(validator.getGuidelines()).values()) {
                String key = validator.getGuidelineId(g.getId());
                writer.writeStartElement("rule");
                writeElement(writer, "key", key);
                writeElement(writer, "name", key + ": " + g.getMsg());
                writeElement(writer, "internalKey", key);
                writeElement(writer, "severity", g.getSeverity().name());
                writeElement(writer, "type", SonarIssuePrinterStrategy.getType(g, key));
                // Tags follow the enum's declaration order, not the iteration order of the
                // guideline's set, which keeps the tag list stable.
                for (PLSQLCopGuideline.Characteristic c : PLSQLCopGuideline.Characteristic.values()) {
                    if (g.getCharacteristics().contains(c)) {
                        writeElement(writer, "tag", c.name().toLowerCase());
                    }
                }
                writeElement(writer, "remediationFunction", g.getRemediation().getFunction().name());
                // Offset and factor are optional, and intValue truncates, so an offset of 2.5 is
                // written as 2min.
                if (g.getRemediation().getOffset() != null) {
                    writeElement(writer, "remediationFunctionBaseEffort", g.getRemediation().getOffset().intValue() + "min");
                }
                if (g.getRemediation().getFactor() != null) {
                    writeElement(writer, "remediationFunctionGapMultiplier", g.getRemediation().getFactor().intValue() + "min");
                }
                writer.writeStartElement("description");
                String sample = findSample(samplesRootPath, g.getId());
                // The message goes into the CDATA section unescaped, so any markup in it is read
                // as HTML by the consumer of the rules file.
                writer.writeCData("<p>" + g.getMsg() + "</p>" + (sample == null ? "" : "<pre>" + sample + "</pre>"));
                writer.writeEndElement();
                writer.writeEndElement();
            }
        });
    }

    /**
     * Writes <rootPath>/genmodel/<fileName> with the root element and the body, creating the
     * genmodel folder when it is missing.
     */
    static void write(String rootPath, String fileName, String root, ModelWriter body) {
        // Each call creates its own injector and validator, so the files written by GenRulesXml
        // and GenSqaleXml share no instance.
        PLSQLValidator validator = new PLSQLStandaloneSetup().createInjectorAndDoEMFRegistration().getInstance(PLSQLValidator.class);
        File dir = new File(rootPath, "genmodel");
        // The result of mkdirs is ignored; if the folder cannot be made, opening the file fails
        // and the error is wrapped below.
        dir.mkdirs();
        try (OutputStream out = new FileOutputStream(new File(dir, fileName))) {
            XMLStreamWriter writer = XMLOutputFactory.newInstance().createXMLStreamWriter(out, "UTF-8");
            writer.writeStartDocument("UTF-8", "1.0");
            writer.writeStartElement(root);
            body.write(writer, validator);
            writer.writeEndElement();
            writer.writeEndDocument();
            // Closing the stream writer flushes it, and the file itself is closed by the
            // try-with-resources.
            writer.close();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * writeCharacters escapes characters such as & and <, unlike the CDATA description.
     */
    private static void writeElement(XMLStreamWriter writer, String name, String value) throws Exception {
        writer.writeStartElement(name);
        writer.writeCharacters(value);
        writer.writeEndElement();
    }

    /**
     * The text of the sample guideline_<new>_<old>.sql whose new or old number is the guideline's
     * number, or null when the samples folder has none.
     */
    private static String findSample(String samplesRootPath, Integer number) throws Exception {
        // listFiles returns null when the path is no folder, which the loop turns into no sample.
        File[] files = new File(samplesRootPath).listFiles();
        for (File file : files == null ? new File[0] : files) {
            Matcher m = SAMPLE.matcher(file.getName());
            // Numbers are compared as strings, so guideline_0039_x.sql does not match guideline
            // 39.
            if (m.matches() && (m.group(1).equals(number.toString()) || m.group(2).equals(number.toString()))) {
                // Breaking up "]]>" keeps the sample from closing the CDATA section that generate
                // wraps it in.
                return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).replace("]]>", "]] >");
            }
        }
        return null;
    }
}
