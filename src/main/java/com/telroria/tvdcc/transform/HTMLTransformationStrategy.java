/*
 * Turns a code-check XML report into an HTML file with an XSLT stylesheet. transform first calls
 * createIssueXml, which runs an XQuery over the report to build a summary with one entry per issue
 * code. That summary goes to a temp file beside the input, and its URI is passed to the stylesheet
 * as the issuesFile parameter. transformV2 instead runs the stylesheet through the Oracle parser
 * and XSL processor and writes no summary. inputFile, xslFile and outputFile must be set before
 * either method runs, and the stylesheet path is looked up first on disk, then on the classpath.
 */
package com.telroria.tvdcc.transform;

import com.telroria.oracle.plsql.PLSQLStandaloneSetup;
import com.telroria.oracle.plsql.validation.PLSQLValidator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.xquery.XQConnection;
import javax.xml.xquery.XQConstants;
import javax.xml.xquery.XQDataSource;
import javax.xml.xquery.XQItem;
import javax.xml.xquery.XQPreparedExpression;
import javax.xml.xquery.XQResultSequence;
import javax.xml.xquery.XQStaticContext;

import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLDocumentFragment;
import oracle.xml.parser.v2.XSLProcessor;
import oracle.xml.parser.v2.XSLStylesheet;
import oracle.xml.xquery.OXQDataSource;

import org.eclipse.xtend2.lib.StringConcatenation;
import org.eclipse.xtext.xbase.lib.Exceptions;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

@SuppressWarnings("all")
public class HTMLTransformationStrategy implements TransformationStrategy {
  private String inputFile;
  
  private String xslFile;
  
  private String outputFile;
  
  /**
   * When true, the summary file is deleted when the JVM exits. Otherwise it stays next to the
   * input.
   */
  private boolean cleanup = false;
  
  /**
   * A new injector is built on each call. createIssueXml calls this once and uses the validator
   * only for guideline 24's id and message.
   */
  private PLSQLValidator getValidator() {
    return new PLSQLStandaloneSetup().createInjectorAndDoEMFRegistration().getInstance(PLSQLValidator.class);
  }
  
  public void setInputFile(final String inputFile) {
    this.inputFile = inputFile;
  }
  
  public void setXslFile(final String xslFile) {
    this.xslFile = xslFile;
  }
  
  public void setOutputFile(final String outputFile) {
    this.outputFile = outputFile;
  }
  
  /**
   * Only the exact, case-sensitive string "true" turns cleanup on, so "TRUE" or "yes" turn it off.
   * A null argument throws NullPointerException.
   */
  public void setCleanup(final String cleanup) {
  	if (cleanup.equals("true")) {
  		this.cleanup = true;
  	} else {
  		this.cleanup = false;
  	}
  }
    
  /**
   * Appends a suffix to the input path, so "out/report.xml" gives "out/report.xml.issues.xml" in
   * the same directory.
   */
  public String getTempFile() {
    return this.inputFile + ".issues.xml";
  }
  
  public void createIssueXml() throws Exception {
    XQDataSource ds = new OXQDataSource();
    XQConnection conn = ds.getConnection();
    try {
      XQStaticContext ctx = conn.getStaticContext();
      // Deferred binding lets the bound report item be read when the query runs, rather than being
      // consumed when it is bound.
      ctx.setBindingMode(XQConstants.BINDING_MODE_DEFERRED);
      conn.setStaticContext(ctx);
      XMLInputFactory inputFactory = XMLInputFactory.newFactory();
      // External entities are not resolved while the report is read.
      inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
      XQItem reportItem = conn.createItemFromDocument(inputFactory.createXMLStreamReader(new StreamSource(this.inputFile)), null);
      PLSQLValidator validator = this.getValidator();
      // For this one code, the query uses the validator's message in place of the first message
      // found in the report.
      final String id24 = validator.getGuidelineId(24);
      final String msg24 = validator.getGuidelineMsg(24);
      // one summary entry per issue code, ordered by severity, frequency and code
      StringConcatenation _builder = new StringConcatenation();
      _builder.append("for $i in distinct-values(/codecheck/resources/resource/issues/issue/code)");
      _builder.newLine();
      _builder.append("let $count := count(/codecheck/resources/resource/issues/issue[code=$i])");
      _builder.newLine();
      _builder.append("let $severity := (/codecheck/resources/resource/issues/issue[code=$i])[1]/severity");
      _builder.newLine();
      _builder.append("let $severityOrdinal := (/codecheck/resources/resource/issues/issue[code=$i])[1]/severityOrdinal");
      _builder.newLine();
      _builder.append("let $characteristics := (/codecheck/resources/resource/issues/issue[code=$i])[1]/characteristics");
      _builder.newLine();
      // The id and message are spliced as they are into single-quoted XQuery string literals.
      _builder.append("let $message := if ($i=\'");
      _builder.append(id24);
      _builder.append("\') then");
      _builder.newLineIfNotEmpty();
      _builder.append("\t\t\t\t\t");
      _builder.append("\'");
      _builder.append(msg24, "\t\t\t\t\t");
      _builder.append("\'");
      _builder.newLineIfNotEmpty();
      _builder.append("\t\t\t\t");
      _builder.append("else");
      _builder.newLine();
      _builder.append("\t\t\t\t\t");
      _builder.append("(/codecheck/resources/resource/issues/issue[code=$i])[1]/message");
      _builder.newLine();
      // For example, A (ordinal 2, count 5), B (ordinal 3, count 1) and C (ordinal 2, count 5)
      // come out as B, A, C: higher severity first, then more occurrences, then code order.
      _builder.append("order by $severityOrdinal descending, ");
      _builder.newLine();
      _builder.append("         ");
      _builder.append("$count descending,");
      _builder.newLine();
      _builder.append("         ");
      _builder.append("$i ascending");
      _builder.newLine();
      _builder.append("return <issue code=\"{$i}\" ");
      _builder.newLine();
      _builder.append("              ");
      _builder.append("count=\"{$count}\" ");
      _builder.newLine();
      _builder.append("              ");
      _builder.append("severity=\"{$severity}\" ");
      _builder.newLine();
      _builder.append("              ");
      _builder.append("severityOrdinal=\"{$severityOrdinal}\"");
      _builder.newLine();
      _builder.append("              ");
      _builder.append("message=\"{$message}\">");
      _builder.newLine();
      _builder.append("              \t");
      _builder.append("{$characteristics}");
      _builder.newLine();
      _builder.append("       ");
      _builder.append("</issue>");
      _builder.newLine();
      final XQPreparedExpression exp = conn.prepareExpression(_builder.toString());
      // The query's absolute /codecheck paths resolve against this context item.
      exp.bindItem(XQConstants.CONTEXT_ITEM, reportItem);
      final XQResultSequence result = exp.executeQuery();
      final String tempFileName = this.getTempFile();
      final File tmpFile = new File(tempFileName);
      // If the file already exists this does nothing; the FileOutputStream below truncates it
      // anyway.
      tmpFile.createNewFile();
      final XMLOutputFactory outputFactory = XMLOutputFactory.newInstance();
      final FileOutputStream tmpOutputStream = new FileOutputStream(tmpFile);
      try {
        final XMLStreamWriter writer = outputFactory.createXMLStreamWriter(tmpOutputStream, "UTF-8");
        writer.writeStartDocument("UTF-8", "1.0");
        writer.writeStartElement("issues");
        // Each item is an issue element built by the query's return clause, so all five attributes
        // read below exist on it.
        while (result.next()) {
          {
            writer.writeStartElement("issue");
            final Node node = result.getNode();
            final NamedNodeMap attrs = node.getAttributes();
            writer.writeAttribute("code", attrs.getNamedItem("code").getNodeValue());
            writer.writeAttribute("count", attrs.getNamedItem("count").getNodeValue());
            writer.writeAttribute("severity", attrs.getNamedItem("severity").getNodeValue());
            writer.writeAttribute("severityOrdinal", attrs.getNamedItem("severityOrdinal").getNodeValue());
            writer.writeAttribute("message", attrs.getNamedItem("message").getNodeValue());
            // The query's only content for the element is $characteristics, copied from the code's
            // first issue. If that issue had no characteristics, there is no child and an empty
            // element is written.
            final Node characteristicsNode = node.getFirstChild();
            if ((characteristicsNode == null)) {
              writer.writeEmptyElement("characteristics");
            } else {
              writer.writeStartElement("characteristics");
              NodeList childNodes = characteristicsNode.getChildNodes();
              // Each child is rewritten as an element with the same local name that holds only its
              // text content. Its attributes and nested markup are not carried over.
              for (int i = 0; i < childNodes.getLength(); i++) {
                {
                  final Node c = childNodes.item(i);
                  final String elementName = c.getLocalName();
                  writer.writeStartElement(elementName);
                  writer.writeCharacters(c.getTextContent());
                  writer.writeEndElement();
                }
              }
              writer.writeEndElement();
            }
            writer.writeEndElement();
          }
        }
        // Closes the root issues element.
        writer.writeEndElement();
        writer.writeEndDocument();
        writer.flush();
        writer.close();
      } finally {
        // Closing the stream in finally releases the file handle even if writing fails part way.
        tmpOutputStream.close();
      }
      // Deletion waits until the JVM exits, so the stylesheet in transform can still read the file
      // afterwards.
      if (this.cleanup) {
        tmpFile.deleteOnExit();
      }
    } finally {
      // Closing the connection also closes the expression and result made on it.
      conn.close();
    }
  }
  
  /**
   * The summary has to be written before the stylesheet runs, because the stylesheet reads it.
   * Checked exceptions are wrapped in RuntimeException, and Errors are rethrown unchanged.
   */
  public void transform() {
    System.out.println("");
    System.out.print("transforming " + new File(this.inputFile).getName() + " into " + new File(this.outputFile).getName() + "... ");
    final StreamSource xml = new StreamSource(new File(this.inputFile));
    StreamSource xsl = null;
    if (new File(this.xslFile).exists()) {
      xsl = new StreamSource(new File(this.xslFile));
    } else {
      // Falls back to a classpath resource when no file exists at that path.
      xsl = new StreamSource(this.getClass().getClassLoader().getResourceAsStream(this.xslFile));
    }
    final StreamResult out = new StreamResult(new File(this.outputFile));
    final TransformerFactory xsltFactory = TransformerFactory.newInstance();
    Transformer transformer = null;
    try {
      this.createIssueXml();
      transformer = xsltFactory.newTransformer(xsl);
      // The stylesheet reads the issue summary written above from this parameter.
      transformer.setParameter("issuesFile", new File(this.getTempFile()).toURI().toString());
      transformer.transform(xml, out);
    } catch (final Throwable _t) {
      if (_t instanceof Exception) {
        final Exception e = (Exception)_t;
        throw new RuntimeException(e);
      } else {
        throw Exceptions.sneakyThrow(_t);
      }
    }
    System.out.println("done.");
  }
  
  /**
   * Reuses one parser for both documents, so getDocument is called right after each parse, before
   * the next parse replaces it. Whitespace is kept so the stylesheet sees the report's text
   * exactly.
   */
  public void transformV2() {
    System.out.println("");
    System.out.print("transforming " + new File(this.inputFile).getName() + " into " + new File(this.outputFile).getName() + "... ");
    final DOMParser parser = new DOMParser();
    parser.setPreserveWhitespace(true);
    try {
      // The report and the stylesheet are decoded as UTF-8, the encoding they are written in,
      // whatever the platform default charset.
      final InputSource xml = new InputSource(new InputStreamReader(new FileInputStream(this.inputFile), StandardCharsets.UTF_8));
      parser.parse(xml);
      final XMLDocument xmldoc = parser.getDocument();
      InputSource xsl = null;
      if (new File(this.xslFile).exists()) {
        xsl = new InputSource(new InputStreamReader(new FileInputStream(this.xslFile), StandardCharsets.UTF_8));
      } else {
        // The classpath stream is passed as raw bytes, so the parser works out the encoding from
        // the XML itself.
        xsl = new InputSource(this.getClass().getClassLoader().getResourceAsStream(this.xslFile));
      }
      parser.parse(xsl);
      final XMLDocument xsldoc = parser.getDocument();
      final XSLProcessor processor = new XSLProcessor();
      final XSLStylesheet xslt = processor.newXSLStylesheet(xsldoc);
      final XMLDocumentFragment result = processor.processXSL(xslt, xmldoc);
      // written in UTF-8 too, the output encoding html.xsl declares
      final PrintWriter out = new PrintWriter(new File(this.outputFile), StandardCharsets.UTF_8);
      try {
        // the first child carries the doctype, which is written out as plain text
        final Node doctype = result.getChildNodes().item(0);
        out.print(doctype.getTextContent());
        // The doctype is removed after being printed as text so that print does not write it a
        // second time.
        result.removeChild(doctype);
        result.print(out);
      } finally {
        out.close();
      }
    } catch (final Throwable _t) {
      if (_t instanceof Exception) {
        final Exception e = (Exception)_t;
        throw new RuntimeException(e);
      } else {
        throw Exceptions.sneakyThrow(_t);
      }
    }
    System.out.println("done.");
  }
  
  /**
   * Arguments are taken in the order input, output, stylesheet. Fewer than three throws
   * ArrayIndexOutOfBoundsException. Cleanup stays false, so the summary file is kept.
   */
  public static void main(final String[] args) {
    final HTMLTransformationStrategy strategy = new HTMLTransformationStrategy();
    strategy.setInputFile(args[0]);
    strategy.setOutputFile(args[1]);
    strategy.setXslFile(args[2]);
    strategy.transform();
  }
}
