/*
 * Finds the directory holding this code's jar or class folder and uses its parent as the root. It
 * then generates the rules XML from the sample guidelines under root/sample/guidelines, followed
 * by the model XML, and prints progress to standard output.
 */
package com.telroria.tvdcc.genmodel;

import java.io.File;

import org.eclipse.xtext.xbase.lib.Exceptions;

@SuppressWarnings("all")
public class Genmodel {
  public static void generate() {
    try {
      System.out.println("");
      File file = new File(Genmodel.class.getProtectionDomain().getCodeSource().getLocation().toURI());
      final String rootPath = file.getParent();
      final String samplesRootPath = rootPath + File.separator + "sample" + File.separator + "guidelines";
      System.out.print("generating " + rootPath + File.separator + "genmodel" + File.separator + "rules.xml... ");
      new GenRulesXml().generate(rootPath, samplesRootPath);
      System.out.println("done.");
      System.out.print("generating " + rootPath + File.separator + "genmodel" + File.separator + "plsqlcop-model.xml... ");
      new GenSqaleXml().generate(rootPath);
      System.out.println("done.");
    } catch (Throwable _e) {
      // Checked failures, such as the URISyntaxException from toURI, are rethrown unchecked, so
      // generate declares none.
      throw Exceptions.sneakyThrow(_e);
    }
  }
}
