/*
 * Builds the quality-model XML through GenRulesXml.write. Under the sqale root it writes one chc
 * element per characteristic, in enum order, each with a key child and one rule element per
 * guideline that carries that characteristic. Rules within a characteristic are sorted by
 * guideline id. A characteristic without guidelines still gets a chc element holding only its key.
 */
package com.telroria.tvdcc.genmodel;

import com.telroria.oracle.plsql.validation.PLSQLCopGuideline;
import com.telroria.oracle.plsql.validation.Remediation;

import java.util.TreeMap;

/**
 * Writes genmodel/plsqlcop-model.xml, the quality model of the code-quality server, for the
 * validator class in PLSQLValidatorPreferences: each characteristic with the keys of its guidelines
 * and their remediation.
 */
public class GenSqaleXml {

    public void generate(String rootPath) {
        GenRulesXml.write(rootPath, "plsqlcop-model.xml", "sqale", (writer, validator) -> {
            for (PLSQLCopGuideline.Characteristic c : PLSQLCopGuideline.Characteristic.values()) {
                writer.writeStartElement("chc");
                writer.writeStartElement("key");
                writer.writeCharacters(c.name());
                writer.writeEndElement();
                // A guideline with several characteristics appears once under each of them.
                for (PLSQLCopGuideline g : new TreeMap<>(validator.getGuidelinesWithCharacteristic(c)).values()) {
                    Remediation r = g.getRemediation();
                    writer.writeStartElement("rule");
                    writer.writeAttribute("key", validator.getGuidelineId(g.getId()));
                    writer.writeAttribute("function", r.getFunction().name());
                    // An absent offset or factor becomes an empty attribute; present values use
                    // Double's toString, e.g. "2.0", unlike the "2min" form in rules.xml.
                    writer.writeAttribute("offset", r.getOffset() == null ? "" : r.getOffset().toString());
                    writer.writeAttribute("factor", r.getFactor() == null ? "" : r.getFactor().toString());
                    writer.writeEndElement();
                }
                writer.writeEndElement();
            }
        });
    }
}
