package com.telroria.tvdcc.genmodel;

import java.io.File;
import java.net.URI;
import java.net.URL;

import org.eclipse.xtend2.lib.StringConcatenation;
import org.eclipse.xtext.xbase.lib.Exceptions;

@SuppressWarnings("all")
public class Genmodel {
  /**
   * Writes both model files into the directory that holds this class's code source (its jar or
   * classes folder). Guideline samples are read from sample/guidelines below that directory.
   */
  public static void generate() {
    try {
      System.out.println("");
      URL _location = Genmodel.class.getProtectionDomain().getCodeSource().getLocation();
      URI uri = _location.toURI();
      File file = new File(uri);
      StringConcatenation _builder = new StringConcatenation();
      String _parent = file.getParent();
      _builder.append(_parent);
      final String rootPath = _builder.toString();
      StringConcatenation _builder_1 = new StringConcatenation();
      String _parent_1 = file.getParent();
      _builder_1.append(_parent_1);
      _builder_1.append(File.separator);
      _builder_1.append("sample");
      _builder_1.append(File.separator);
      _builder_1.append("guidelines");
      final String samplesRootPath = _builder_1.toString();
      StringConcatenation _builder_2 = new StringConcatenation();
      _builder_2.append("generating ");
      _builder_2.append(rootPath);
      _builder_2.append(File.separator);
      _builder_2.append("genmodel");
      _builder_2.append(File.separator);
      _builder_2.append("rules.xml... ");
      System.out.print(_builder_2);
      // rules.xml is generated and its message finished before plsqlcop-model.xml is started.
      new GenRulesXml().generate(rootPath, samplesRootPath);
      System.out.println("done.");
      StringConcatenation _builder_3 = new StringConcatenation();
      _builder_3.append("generating ");
      _builder_3.append(rootPath);
      _builder_3.append(File.separator);
      _builder_3.append("genmodel");
      _builder_3.append(File.separator);
      _builder_3.append("plsqlcop-model.xml... ");
      System.out.print(_builder_3);
      new GenSqaleXml().generate(rootPath);
      System.out.println("done.");
    } catch (Throwable _e) {
      // Checked exceptions, such as the one from toURI, are rethrown as they are, without being
      // declared or wrapped.
      throw Exceptions.sneakyThrow(_e);
    }
  }
}
