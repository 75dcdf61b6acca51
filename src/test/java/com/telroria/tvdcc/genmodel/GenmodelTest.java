/*
 * Checks model generation in two ways and judges both only by substrings of the rules.xml and
 * plsqlcop-model.xml files they write. The first is a full command-line run with genmodel=true
 * under a mocked valid license. The second calls the generator's main directly with a validator
 * class, an output root and a samples folder.
 */
package com.telroria.tvdcc.genmodel;

import static com.telroria.tvdcc.TestSupport.read;
import static com.telroria.tvdcc.TestSupport.run;
import static com.telroria.tvdcc.TestSupport.validLicense;
import static com.telroria.tvdcc.TestSupport.write;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telroria.tvdcc.LicenseProvider;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mockito.MockedConstruction;

class GenmodelTest {

    @TempDir
    Path dir;

    @Test
    void checkWithGenmodelWritesModelFilesBesideTheProgram() throws Exception {
        // The genmodel folder is expected beside the location the compiled Genmodel class was
        // loaded from, not in the temp dir, and the console lines must name it by that path.
        File genmodel = new File(new File(Genmodel.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile(), "genmodel");
        write(dir, "a.sql", "SELECT 1 FROM dual;\n");
        // validLicense returns a Mockito MockedConstruction, which replaces every LicenseProvider
        // built inside this try block; closing it ends the mocking.
        try (MockedConstruction<LicenseProvider> license = validLicense()) {
            // html=false and excel=false leave those reports out of the run, and genmodel=true
            // asks for the two model files.
            String console = run("path=" + dir, "output=" + dir.resolve("r.json"), "html=false", "excel=false", "genmodel=true");
            assertTrue(console.contains("generating " + genmodel + File.separator + "rules.xml... done."), console);
            assertTrue(console.contains("generating " + genmodel + File.separator + "plsqlcop-model.xml... done."), console);
            String rules = read(genmodel.toPath().resolve("rules.xml"));
            // The rule entry is matched as one unbroken string, so the element order key, name,
            // internalKey, severity, type and the absence of whitespace between them are all part
            // of the check.
            assertTrue(rules.contains("<key>G-8410</key><name>G-8410: Bind values in dynamic SQL, do not concatenate them into EXECUTE IMMEDIATE.</name>"
                    + "<internalKey>G-8410</internalKey><severity>BLOCKER</severity><type>VULNERABILITY</type>"), rules);
            String model = read(genmodel.toPath().resolve("plsqlcop-model.xml"));
            // G-7460 is expected under REUSABILITY with function CONSTANT_ISSUE, offset 10.0 and
            // an empty factor attribute; the generator test below expects the LINEAR shape, with
            // an empty offset and a factor set.
            assertTrue(model.contains("<chc><key>REUSABILITY</key><rule key=\"G-7460\" function=\"CONSTANT_ISSUE\" offset=\"10.0\" factor=\"\"></rule></chc>"), model);
        } finally {
            // The folder lies outside the temp dir, so without this delete it would outlive the
            // test.
            FileUtils.deleteDirectory(genmodel);
        }
    }

    @Test
    void generatorWritesModelOfGivenValidatorWithSamples() throws Exception {
        Path samples = Files.createDirectories(dir.resolve("samples"));
        // The sample file name pairs two numbers, 4310 and 39, as its first comment line does.
        write(samples, "guideline_4310_39.sql", "-- G-4310/G-39: Never use GOTO statements.\nBEGIN\n   GOTO done;\nEND;\n");
        // The arguments are the validator class name, the folder under which genmodel/ is written,
        // and the samples folder.
        GenmodelGenerator.main(new String[] { "com.telroria.tvdcc.validators.TelroriaGuidelines2", dir.toString(), samples.toString() });
        String rules = read(dir.resolve("genmodel/rules.xml"));
        assertTrue(rules.contains("<key>G-39</key>"), rules);
        // The description is expected as a CDATA block: the guideline text in a paragraph, then
        // the sample file's text in a pre element, so the sample named for 39 feeds G-39's
        // description.
        assertTrue(rules.contains("<description><![CDATA[<p>Never use GOTO statements.</p><pre>-- G-4310/G-39: Never use GOTO statements.\nBEGIN\n   GOTO done;"), rules);
        // The validator passed here must list G-12 but not G-2130.
        assertTrue(rules.contains("<key>G-12</key>") && !rules.contains("G-2130"), rules);
        assertTrue(read(dir.resolve("genmodel/plsqlcop-model.xml")).contains("<rule key=\"G-65\" function=\"LINEAR\" offset=\"\" factor=\"30.0\">"));
    }
}
