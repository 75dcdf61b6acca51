/*
 * Command-line entry that registers a validator class by name and then writes the model XML and
 * the rules XML into one target directory.
 */
package com.telroria.tvdcc.genmodel;

import com.telroria.oracle.plsql.validation.PLSQLValidatorPreferences;

public class GenmodelGenerator {

    public static void genPlsqlcopModelXml(String targetDir) {
        GenSqaleXml gen = new GenSqaleXml();
        gen.generate(targetDir);
    }
    
    public static void genRulesXml(String targetDir, String guidelinesDir) {
        GenRulesXml gen = new GenRulesXml();
        gen.generate(targetDir, guidelinesDir);
    }
    
    public static void main(String[] args) throws ClassNotFoundException {
        // Expects three arguments: the validator class name, the target directory and the
        // guidelines directory. The class is registered before either generator runs, and an
        // unknown name throws ClassNotFoundException.
        PLSQLValidatorPreferences.INSTANCE.setValidatorClass(Class.forName(args[0]));
        genPlsqlcopModelXml(args[1]);
        genRulesXml(args[1], args[2]);
    }
}
