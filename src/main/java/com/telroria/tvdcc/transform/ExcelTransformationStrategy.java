/*
 * Converts a code-check XML report into an xlsx workbook built from a template on the classpath: a
 * Summary sheet plus three table sheets for PL/SQL units, files and issues. transform loads the
 * whole report once as an XQuery item, binds it as the context item of each query, and copies the
 * parameters, summary and license subtrees into DOM documents that plain XPath reads for the
 * Summary sheet. The workbook, sheets, connection, report item and documents are all fields set by
 * transform before the private writers run, so those writers only work when called from it. header
 * must run first because it writes Summary row 0, and every later writer appends below the sheet's
 * current last row through nextValue. Once the table sheets are filled, their named ranges are
 * rewritten to span the new rows and the workbook is streamed to the output file.
 */
package com.telroria.tvdcc.transform;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.Calendar;

import javax.xml.bind.DatatypeConverter;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.stream.StreamSource;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathException;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;
import javax.xml.xquery.XQConnection;
import javax.xml.xquery.XQConstants;
import javax.xml.xquery.XQDataSource;
import javax.xml.xquery.XQException;
import javax.xml.xquery.XQItem;
import javax.xml.xquery.XQPreparedExpression;
import javax.xml.xquery.XQResultSequence;
import javax.xml.xquery.XQStaticContext;

import oracle.xml.parser.v2.XSLException;
import oracle.xml.xquery.OXQDataSource;

import org.apache.poi.ss.SpreadsheetVersion;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Name;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.eclipse.xtend2.lib.StringConcatenation;
import org.eclipse.xtext.xbase.lib.Exceptions;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

@SuppressWarnings("all")
public class ExcelTransformationStrategy implements TransformationStrategy {
  private String inputFile;
  
  private String outputFile;
  
  /**
   * When true, transform deletes the input file after the workbook has been written and closed. A
   * failed run never reaches that step.
   */
  private boolean cleanup = false;
  
  /**
   * Streaming workbook that wraps the cleared template. Every style, font and data format in the
   * output is created through it, and transform closes it in its finally block.
   */
  private SXSSFWorkbook wb;
  
  /**
   * Gets the title block and the section rows. It is cleared completely from row 0 before writing
   * because header rewrites row 0.
   */
  private Sheet summary;
  
  /**
   * Keeps the template's header row 0, and units adds one row per unit from index 1 upward.
   */
  private Sheet units;
  
  /**
   * Keeps the template's header row 0 and receives one row per resource from files.
   */
  private Sheet files;
  
  /**
   * Keeps the template's header row 0 and receives one row per issue from issues.
   */
  private Sheet issues;
  
  /**
   * Made when the instance is built and reused on each transform call to open conn.
   */
  private XQDataSource ds = new OXQDataSource();
  
  /**
   * Opened at the start of transform and closed in its finally block. Every prepared expression in
   * the class is created on it.
   */
  private XQConnection conn;
  
  /**
   * Holds the whole input report as a single XQuery item. header, units, files and issues bind it
   * as their context item, so no query reparses the file.
   */
  private XQItem reportItem;
  
  /**
   * Holds the parameters subtree with its own element as document root, so XPath paths begin with
   * "parameters/".
   */
  private Document paramDoc;
  
  /**
   * Holds the summary subtree as its own document, so paths begin with "summary/".
   */
  private Document sumDoc;
  
  /**
   * Holds the license subtree as its own document, so paths begin with "license/".
   */
  private Document licenseDoc;
  
  /**
   * Shared compiler for every XPath expression. transform swaps in a fresh instance before any
   * expression is compiled.
   */
  private XPath xpath = XPathFactory.newInstance().newXPath();
  
  /**
   * Namespace-aware parser that turns each serialized subtree string into paramDoc, sumDoc and
   * licenseDoc.
   */
  private DocumentBuilder builder;
  
  /**
   * This is the row count of an xlsx sheet. The table loops stop adding rows once the next row
   * index reaches it.
   */
  private static int MAX_ROWS = SpreadsheetVersion.EXCEL2007.getMaxRows();
  
  /**
   * Path that transform reads through StAX. The same path is deleted afterwards when cleanup is
   * on.
   */
  public void setInputFile(final String inputFile) {
    this.inputFile = inputFile;
  }
  
  public void setOutputFile(final String outputFile) {
    this.outputFile = outputFile;
  }
  
  /**
   * Only the exact lowercase text "true" turns cleanup on, so "TRUE" or "yes" turn it off. A null
   * argument throws NullPointerException from equals.
   */
  public void setCleanup(final String cleanup) {
    if (cleanup.equals("true")) {
      this.cleanup = true;
    } else {
      this.cleanup = false;
    }
  }
  
  /**
   * Gives the cell a new bold style whose font height is in twentieths of a point, so 300 is 15
   * pt. Any style the cell already had is replaced.
   */
  private void setTitle(final Cell cell) {
    CellStyle cs = this.wb.createCellStyle();
    Font font = this.wb.createFont();
    font.setFontHeight(((short) 300));
    font.setBold(true);
    cs.setFont(font);
    cell.setCellStyle(cs);
  }
  
  /**
   * Works like setTitle but with a height of 260, which is 13 pt. Every section heading row on
   * Summary uses it.
   */
  private void setSubTitle(final Cell cell) {
    CellStyle cs = this.wb.createCellStyle();
    Font font = this.wb.createFont();
    font.setFontHeight(((short) 260));
    font.setBold(true);
    cs.setFont(font);
    cell.setCellStyle(cs);
  }
  
  /**
   * Reads the tool version from the report and writes the title into row 0, followed by the fixed
   * text lines and blank spacer rows below it.
   */
  private void header() throws XPathExpressionException, XQException {
    // substring-before keeps the text in front of " (". A version attribute "4.4.1 (x)" gives
    // "4.4.1", and one without " (" gives an empty string.
    XQPreparedExpression exp = this.conn.prepareExpression("for $p in /codecheck return <result>{data(substring-before($p/@version,\' (\'))}</result>");
    exp.bindItem(XQConstants.CONTEXT_ITEM, this.reportItem);
    XQResultSequence result = exp.executeQuery();
    // The "???" default survives only when the query returns nothing, that is when there is no
    // codecheck root. If several items come back, the last one wins.
    String version = "???";
    while (result.next()) {
      version = result.getNode().getTextContent();
    }
    // Row 0 is created directly rather than through nextValue because nextValue never returns 0.
    Row _createRow = this.summary.createRow(0);
    Cell _createCell = _createRow.createCell(0);
    _createCell.setCellValue("db* CODECOP Version " + version + " for Example Corp PL/SQL & SQL Coding Guidelines Version 4.4");
    Row _row = this.summary.getRow(0);
    Cell _cell = _row.getCell(0);
    this.setTitle(_cell);
    // Each further line goes at the last row index plus one, so after row 0 the next row is 1,
    // then 2, and so on.
    int _lastRowNum = this.summary.getLastRowNum();
    int _nextValue = this.nextValue(_lastRowNum);
    Row _createRow_1 = this.summary.createRow(_nextValue);
    Cell _createCell_1 = _createRow_1.createCell(0);
    // An empty-string cell still creates the row. getLastRowNum therefore counts it, and the next
    // line lands below the blank spacer instead of over it.
    _createCell_1.setCellValue("");
    int _lastRowNum_1 = this.summary.getLastRowNum();
    int _nextValue_1 = this.nextValue(_lastRowNum_1);
    Row _createRow_2 = this.summary.createRow(_nextValue_1);
    Cell _createCell_2 = _createRow_2.createCell(0);
    _createCell_2.setCellValue("Copyright 2010-2024 by Example Corp - Part of Sample Group");
    int _lastRowNum_2 = this.summary.getLastRowNum();
    int _nextValue_2 = this.nextValue(_lastRowNum_2);
    Row _createRow_3 = this.summary.createRow(_nextValue_2);
    Cell _createCell_3 = _createRow_3.createCell(0);
    _createCell_3.setCellValue("Samplestrasse 1");
    int _lastRowNum_3 = this.summary.getLastRowNum();
    int _nextValue_3 = this.nextValue(_lastRowNum_3);
    Row _createRow_4 = this.summary.createRow(_nextValue_3);
    Cell _createCell_4 = _createRow_4.createCell(0);
    _createCell_4.setCellValue("CH-0000 Exampletown");
    int _lastRowNum_4 = this.summary.getLastRowNum();
    int _nextValue_4 = this.nextValue(_lastRowNum_4);
    Row _createRow_5 = this.summary.createRow(_nextValue_4);
    Cell _createCell_5 = _createRow_5.createCell(0);
    _createCell_5.setCellValue("www.samplegroup.example");
    int _lastRowNum_5 = this.summary.getLastRowNum();
    int _nextValue_5 = this.nextValue(_lastRowNum_5);
    Row _createRow_6 = this.summary.createRow(_nextValue_5);
    Cell _createCell_6 = _createRow_6.createCell(0);
    _createCell_6.setCellValue("");
  }
  
  /**
   * Appends a label in column A and a text value in column B as the next Summary row.
   */
  private void addRow(final String name, final String value) {
    int _lastRowNum = this.summary.getLastRowNum();
    int _nextValue = this.nextValue(_lastRowNum);
    Row row = this.summary.createRow(_nextValue);
    Cell _createCell = row.createCell(0);
    _createCell.setCellValue(name);
    Cell _createCell_1 = row.createCell(1);
    _createCell_1.setCellValue(value);
  }
  
  /**
   * Writes the value as a numeric cell. A null value throws NullPointerException at doubleValue.
   * An XPath NUMBER result for a missing element arrives here as NaN.
   */
  private void addRow(final String name, final Double value) {
    int _lastRowNum = this.summary.getLastRowNum();
    int _nextValue = this.nextValue(_lastRowNum);
    Row row = this.summary.createRow(_nextValue);
    Cell _createCell = row.createCell(0);
    _createCell.setCellValue(name);
    Cell _createCell_1 = row.createCell(1);
    double _doubleValue = value.doubleValue();
    _createCell_1.setCellValue(_doubleValue);
  }
  
  /**
   * Writes a date cell. It creates a new style and data format on every call so that only this
   * value cell shows the day-month-year and time pattern.
   */
  private void addRow(final String name, final Calendar value) {
    int _lastRowNum = this.summary.getLastRowNum();
    int _nextValue = this.nextValue(_lastRowNum);
    Row row = this.summary.createRow(_nextValue);
    Cell _createCell = row.createCell(0);
    _createCell.setCellValue(name);
    Cell cell = row.createCell(1);
    cell.setCellValue(value);
    CellStyle cs = this.wb.createCellStyle();
    DataFormat df = this.wb.createDataFormat();
    cs.setDataFormat(df.getFormat("DD MMM YYYY hh:mm:ss"));
    cell.setCellStyle(cs);
  }
  
  /**
   * Writes the Parameters heading, then one label/value row for each child element of the
   * parameters root, in document order, followed by a blank spacer row.
   */
  private void parameters() throws XPathException, XQException {
    int _lastRowNum = this.summary.getLastRowNum();
    int _nextValue = this.nextValue(_lastRowNum);
    Row _createRow = this.summary.createRow(_nextValue);
    Cell _createCell = _createRow.createCell(0);
    _createCell.setCellValue("Parameters");
    // The heading row was just appended, so it is the last row, and reading it back with
    // getLastRowNum finds the cell to style.
    int _lastRowNum_1 = this.summary.getLastRowNum();
    Row _row = this.summary.getRow(_lastRowNum_1);
    Cell _cell = _row.getCell(0);
    this.setSubTitle(_cell);
    // Each child is read through its name and value children. A child that lacks one of them
    // yields an empty string, which is written as an empty text cell.
    XPathExpression _compile = this.xpath.compile("parameters/*");
    NodeList nl = (NodeList) _compile.evaluate(this.paramDoc, XPathConstants.NODESET);
    for (int i = 0; (i < nl.getLength()); i++) {
      {
        // Both expressions are compiled again on each pass, relative to the current child node.
        XPathExpression _compile_1 = this.xpath.compile("name/text()");
        Node _item = nl.item(i);
        String name = (String) _compile_1.evaluate(_item, XPathConstants.STRING);
        XPathExpression _compile_2 = this.xpath.compile("value/text()");
        Node _item_1 = nl.item(i);
        String value = (String) _compile_2.evaluate(_item_1, XPathConstants.STRING);
        this.addRow(name, value);
      }
    }
    // A blank spacer row separates this section from the next.
    int _lastRowNum_2 = this.summary.getLastRowNum();
    int _nextValue_1 = this.nextValue(_lastRowNum_2);
    Row _createRow_1 = this.summary.createRow(_nextValue_1);
    Cell _createCell_1 = _createRow_1.createCell(0);
    _createCell_1.setCellValue("");
  }
  
  /**
   * Writes the Processing heading, the start and end timestamps from the summary, and the total
   * seconds, then a blank spacer row.
   */
  private void processing() throws XPathException {
    int _lastRowNum = this.summary.getLastRowNum();
    int _nextValue = this.nextValue(_lastRowNum);
    Row _createRow = this.summary.createRow(_nextValue);
    Cell _createCell = _createRow.createCell(0);
    _createCell.setCellValue("Processing");
    int _lastRowNum_1 = this.summary.getLastRowNum();
    Row _row = this.summary.getRow(_lastRowNum_1);
    Cell _cell = _row.getCell(0);
    this.setSubTitle(_cell);
    XPathExpression _compile = this.xpath.compile("summary/totalStart/text()");
    String start = (String) _compile.evaluate(this.sumDoc, XPathConstants.STRING);
    XPathExpression _compile_1 = this.xpath.compile("summary/totalEnd/text()");
    String end = (String) _compile_1.evaluate(this.sumDoc, XPathConstants.STRING);
    // DatatypeConverter expects the lexical xsd:dateTime form. Empty or malformed text throws
    // IllegalArgumentException, and transform wraps it, which aborts the whole run.
    Calendar _parseDateTime = DatatypeConverter.parseDateTime(start);
    this.addRow("Start of processing", _parseDateTime);
    Calendar _parseDateTime_1 = DatatypeConverter.parseDateTime(end);
    this.addRow("End of processing", _parseDateTime_1);
    XPathExpression _compile_2 = this.xpath.compile("summary/totalSeconds/text()");
    // A NUMBER evaluation always returns a Double, so the cast holds, and a missing element gives
    // NaN rather than an exception.
    Object secondsResult = _compile_2.evaluate(this.sumDoc, XPathConstants.NUMBER);
    this.addRow("Processing time in seconds", ((Double) secondsResult));
    int _lastRowNum_2 = this.summary.getLastRowNum();
    int _nextValue_1 = this.nextValue(_lastRowNum_2);
    Row _createRow_1 = this.summary.createRow(_nextValue_1);
    Cell _createCell_1 = _createRow_1.createCell(0);
    _createCell_1.setCellValue("");
  }
  
  /**
   * Writes the License heading, then the licensee in column A with no label, then labelled rows
   * for validity and limits, and finally a blank spacer row.
   */
  private void license() throws XPathException {
    int _lastRowNum = this.summary.getLastRowNum();
    int _nextValue = this.nextValue(_lastRowNum);
    Row _createRow = this.summary.createRow(_nextValue);
    Cell _createCell = _createRow.createCell(0);
    _createCell.setCellValue("License");
    int _lastRowNum_1 = this.summary.getLastRowNum();
    Row _row = this.summary.getRow(_lastRowNum_1);
    Cell _cell = _row.getCell(0);
    this.setSubTitle(_cell);
    XPathExpression _compile = this.xpath.compile("license/licensee/text()");
    Object licensee = _compile.evaluate(this.licenseDoc, XPathConstants.STRING);
    int _lastRowNum_2 = this.summary.getLastRowNum();
    int _nextValue_1 = this.nextValue(_lastRowNum_2);
    Row _createRow_1 = this.summary.createRow(_nextValue_1);
    Cell _createCell_1 = _createRow_1.createCell(0);
    _createCell_1.setCellValue(((String) licensee));
    XPathExpression _compile_1 = this.xpath.compile("license/validThru/text()");
    Object validThru = _compile_1.evaluate(this.licenseDoc, XPathConstants.STRING);
    // validThru is parsed as a plain xsd:date. Empty text throws IllegalArgumentException, just as
    // in processing.
    Calendar _parseDate = DatatypeConverter.parseDate(((String) validThru));
    this.addRow("valid thru", _parseDate);
    XPathExpression _compile_2 = this.xpath.compile("license/versionLt/text()");
    Object versionLt = _compile_2.evaluate(this.licenseDoc, XPathConstants.STRING);
    // The version and the three limits are copied as text, not parsed, so a missing element simply
    // leaves an empty value cell.
    this.addRow("valid for version less than", ((String) versionLt));
    XPathExpression _compile_3 = this.xpath.compile("license/maxLines/text()");
    Object maxLines = _compile_3.evaluate(this.licenseDoc, XPathConstants.STRING);
    this.addRow("max. lines", ((String) maxLines));
    XPathExpression _compile_4 = this.xpath.compile("license/maxCommands/text()");
    Object maxCommands = _compile_4.evaluate(this.licenseDoc, XPathConstants.STRING);
    this.addRow("max. commands", ((String) maxCommands));
    XPathExpression _compile_5 = this.xpath.compile("license/maxBytes/text()");
    Object maxBytes = _compile_5.evaluate(this.licenseDoc, XPathConstants.STRING);
    this.addRow("max. bytes", ((String) maxBytes));
    XPathExpression _compile_6 = this.xpath.compile("license/limitedTo/text()");
    String limitedTo = (String) _compile_6.evaluate(this.licenseDoc, XPathConstants.STRING);
    // Only the limitedTo row is optional. Every other license row is written even when its element
    // is missing.
    if (!limitedTo.isEmpty()) {
      this.addRow("limited to", limitedTo);
    }
    int _lastRowNum_6 = this.summary.getLastRowNum();
    int _nextValue_2 = this.nextValue(_lastRowNum_6);
    Row _createRow_2 = this.summary.createRow(_nextValue_2);
    Cell _createCell_2 = _createRow_2.createCell(0);
    _createCell_2.setCellValue("");
  }
  
  /**
   * Gives the index of the next row to append. A negative index maps to 1 and any other index is
   * incremented: -1 gives 1, 0 gives 1 and 5 gives 6. An empty sheet's first appended row is
   * therefore 1, which leaves row 0 for the title or header, and the same value serves as the
   * 1-based A1 row number of the last row.
   */
  private int nextValue(final int value) {
    if ((value < 0)) {
      return 1;
    }
    return (value + 1);
  }
  
  /**
   * Writes the Content heading and fourteen numeric rows read from the summary document, then a
   * blank spacer row.
   */
  private void content() throws XPathException {
    int _lastRowNum = this.summary.getLastRowNum();
    int _nextValue = this.nextValue(_lastRowNum);
    Row _createRow = this.summary.createRow(_nextValue);
    Cell _createCell = _createRow.createCell(0);
    _createCell.setCellValue("Content");
    int _lastRowNum_1 = this.summary.getLastRowNum();
    Row _row = this.summary.getRow(_lastRowNum_1);
    Cell _cell = _row.getCell(0);
    this.setSubTitle(_cell);
    // This single "0" style is shared by the Halstead and MI value cells below. Whole-number
    // display is needed only there because the other counts are integers already.
    DataFormat df = this.wb.createDataFormat();
    CellStyle cs = this.wb.createCellStyle();
    cs.setDataFormat(df.getFormat("0"));
    XPathExpression _compile = this.xpath.compile("summary/totalFiles/text()");
    Object totalFiles = _compile.evaluate(this.sumDoc, XPathConstants.NUMBER);
    this.addRow("Number of files", ((Double) totalFiles));
    XPathExpression _compile_1 = this.xpath.compile("summary/totalBytes/text()");
    Object totalBytes = _compile_1.evaluate(this.sumDoc, XPathConstants.NUMBER);
    this.addRow("Number of bytes", ((Double) totalBytes));
    XPathExpression _compile_2 = this.xpath.compile("summary/totalLines/text()");
    Object totalLines = _compile_2.evaluate(this.sumDoc, XPathConstants.NUMBER);
    this.addRow("Number of lines (LOC)", ((Double) totalLines));
    XPathExpression _compile_3 = this.xpath.compile("summary/totalCommentLines/text()");
    Object totalCommentLines = _compile_3.evaluate(this.sumDoc, XPathConstants.NUMBER);
    this.addRow("Number of comment lines", ((Double) totalCommentLines));
    XPathExpression _compile_4 = this.xpath.compile("summary/totalBlankLines/text()");
    Object totalBlankLines = _compile_4.evaluate(this.sumDoc, XPathConstants.NUMBER);
    this.addRow("Number of blank lines", ((Double) totalBlankLines));
    XPathExpression _compile_5 = this.xpath.compile("summary/totalNetLines/text()");
    Object totalNetLines = _compile_5.evaluate(this.sumDoc, XPathConstants.NUMBER);
    this.addRow("Number of net lines", ((Double) totalNetLines));
    XPathExpression _compile_6 = this.xpath.compile("summary/totalCommands/text()");
    Object totalCommands = _compile_6.evaluate(this.sumDoc, XPathConstants.NUMBER);
    this.addRow("Number of commands", ((Double) totalCommands));
    XPathExpression _compile_7 = this.xpath.compile("summary/totalStatements/text()");
    Object totalStatements = _compile_7.evaluate(this.sumDoc, XPathConstants.NUMBER);
    this.addRow("Number of statements (PL/SQL)", ((Double) totalStatements));
    XPathExpression _compile_8 = this.xpath.compile("summary/maxCyclomaticComplexity/text()");
    Object maxCyclomatic = _compile_8.evaluate(this.sumDoc, XPathConstants.NUMBER);
    this.addRow("Max. cyclomatic complexity", ((Double) maxCyclomatic));
    XPathExpression _compile_9 = this.xpath.compile("summary/maxHalsteadVolume/text()");
    Object maxHalstead = _compile_9.evaluate(this.sumDoc, XPathConstants.NUMBER);
    this.addRow("Max. Halstead volume", ((Double) maxHalstead));
    // The Max. Halstead volume row was just appended, so it is the last row. Its column B now
    // shows a rounded whole number, for example 1234.56 shows as 1235, while the cell keeps the
    // full value.
    int _lastRowNum_2 = this.summary.getLastRowNum();
    Row _row_1 = this.summary.getRow(_lastRowNum_2);
    Cell _cell_1 = _row_1.getCell(1);
    _cell_1.setCellStyle(cs);
    XPathExpression _compile_10 = this.xpath.compile("summary/minMI/text()");
    Object minMI = _compile_10.evaluate(this.sumDoc, XPathConstants.NUMBER);
    this.addRow("Min. Maintainability index (MI)", ((Double) minMI));
    // The same rounding display is applied to the Min. Maintainability index value.
    int _lastRowNum_3 = this.summary.getLastRowNum();
    Row _row_2 = this.summary.getRow(_lastRowNum_3);
    Cell _cell_2 = _row_2.getCell(1);
    _cell_2.setCellStyle(cs);
    // The issue, warning and error counts are taken from the summary element, not recomputed from
    // the issue list.
    XPathExpression _compile_11 = this.xpath.compile("summary/totalIssues/text()");
    Object totalIssues = _compile_11.evaluate(this.sumDoc, XPathConstants.NUMBER);
    this.addRow("Number of issues", ((Double) totalIssues));
    XPathExpression _compile_12 = this.xpath.compile("summary/totalWarnings/text()");
    Object totalWarnings = _compile_12.evaluate(this.sumDoc, XPathConstants.NUMBER);
    this.addRow("Number of warnings", ((Double) totalWarnings));
    XPathExpression _compile_13 = this.xpath.compile("summary/totalErrors/text()");
    Object totalErrors = _compile_13.evaluate(this.sumDoc, XPathConstants.NUMBER);
    this.addRow("Number of errors", ((Double) totalErrors));
    int _lastRowNum_4 = this.summary.getLastRowNum();
    int _nextValue_1 = this.nextValue(_lastRowNum_4);
    Row _createRow_1 = this.summary.createRow(_nextValue_1);
    Cell _createCell_1 = _createRow_1.createCell(0);
    _createCell_1.setCellValue("");
  }
  
  /**
   * Returns the value of the parameter named "path" with each backslash turned into a slash and a
   * trailing slash ensured. "C:\work\src" gives "C:/work/src/", which is 12 characters. The table
   * writers then cut that many characters off each file name, so "C:/work/src/pkg/a.sql" becomes
   * "pkg/a.sql". A missing parameter yields "/", and one leading character gets cut.
   */
  private String getRootPath() throws XPathExpressionException {
    // After Java unescaping, the XPath literal contains a single backslash, and translate maps
    // every occurrence of it to a slash.
    XPathExpression _compile = this.xpath.compile("translate(parameters/parameter[name/text()=\'path\']/value/text(),\'\\\',\'/\')");
    String root = (String) _compile.evaluate(this.paramDoc, XPathConstants.STRING);
    if (!root.endsWith("/")) {
      root = root.concat("/");
    }
    return root;
  }
  
  /**
   * Runs one query that builds a record per resource, writes one row per record to the Files sheet
   * up to the sheet row limit, then freezes the header and resizes FilesTable.
   */
  private void files() throws XPathException, XQException, SAXException, IOException, DOMException, XSLException {
    StringConcatenation _builder = new StringConcatenation();
    _builder.append("for $f in /codecheck/resources/resource");
    _builder.newLine();
    // Files with the most warnings come first, then the most errors, then by name, so the worst
    // files lead the sheet.
    _builder.append("order by count($f/issues/issue[type/text() = \'WARNING\']) descending, ");
    _builder.newLine();
    _builder.append("         ");
    _builder.append("count($f/issues/issue[type/text() = \'ERROR\']) descending, ");
    _builder.newLine();
    _builder.append("         ");
    _builder.append("$f/name/text()");
    _builder.newLine();
    _builder.append("return");
    _builder.newLine();
    _builder.append("  ");
    _builder.append("<return>");
    _builder.newLine();
    _builder.append("    ");
    _builder.append("<name>{ $f/name/text() }</name>");
    _builder.newLine();
    _builder.append("    ");
    // issues counts every issue of the file, whatever its type, while warnings and errors count
    // only their own type.
    _builder.append("<issues>{ count($f/issues/issue) }</issues>");
    _builder.newLine();
    _builder.append("    ");
    _builder.append("<warnings>{ count($f/issues/issue[type/text() = \'WARNING\']) }</warnings>");
    _builder.newLine();
    _builder.append("    ");
    _builder.append("<errors>{ count($f/issues/issue[type/text() = \'ERROR\']) }</errors>");
    _builder.newLine();
    _builder.append("    ");
    _builder.append("<bytes>{ $f/bytes/text() }</bytes>");
    _builder.newLine();
    _builder.append("    ");
    _builder.append("<lines>{ $f/lines/text() }</lines>");
    _builder.newLine();
    _builder.append("    ");
    _builder.append("<commentLines>{ $f/commentLines/text() }</commentLines>");
    _builder.newLine();
    _builder.append("    ");
    _builder.append("<blankLines>{ $f/blankLines/text() }</blankLines>");
    _builder.newLine();
    _builder.append("    ");
    _builder.append("<netLines>{ $f/netLines/text() }</netLines>");
    _builder.newLine();
    _builder.append("    ");
    _builder.append("<commands>{ $f/commands/text() }</commands>");
    _builder.newLine();
    _builder.append("    ");
    _builder.append("<statements>{ $f/statements/text() }</statements>");
    _builder.newLine();
    _builder.append("    ");
    _builder.append("<maxCyclomaticComplexity>{ $f/maxCyclomaticComplexity/text() }</maxCyclomaticComplexity>");
    _builder.newLine();
    _builder.append("    ");
    _builder.append("<maxHalsteadVolume>{ $f/maxHalsteadVolume/text() }</maxHalsteadVolume>");
    _builder.newLine();
    _builder.append("    ");
    _builder.append("<minMI>{ $f/minMI/text() }</minMI>");
    _builder.newLine();
    _builder.append("    ");
    _builder.append("<avgCyclomaticComplexity>{ $f/avgCyclomaticComplexity/text() }</avgCyclomaticComplexity>");
    _builder.newLine();
    _builder.append("    ");
    _builder.append("<avgHalsteadVolume>{ $f/avgHalsteadVolume/text() }</avgHalsteadVolume>");
    _builder.newLine();
    _builder.append("    ");
    _builder.append("<avgMI>{ $f/avgMI/text() }</avgMI>");
    _builder.newLine();
    _builder.append("    ");
    _builder.append("<seconds>{ $f/seconds/text() }</seconds>");
    _builder.newLine();
    _builder.append("  ");
    _builder.append("</return>");
    _builder.newLine();
    StringConcatenation query = _builder;
    // Each table query is prepared, bound to the report and executed separately. Nothing from
    // header's expression is reused.
    XQPreparedExpression exp = this.conn.prepareExpression(query.toString());
    exp.bindItem(XQConstants.CONTEXT_ITEM, this.reportItem);
    XQResultSequence result = exp.executeQuery();
    // The root is computed once per table and applied to every row.
    String root = this.getRootPath();
    DataFormat df = this.wb.createDataFormat();
    // The two styles are created once and shared by all rows. Creating them per row would add a
    // style to the workbook for each file.
    CellStyle cs0 = this.wb.createCellStyle();
    cs0.setDataFormat(df.getFormat("0"));
    CellStyle cs3 = this.wb.createCellStyle();
    cs3.setDataFormat(df.getFormat("0.000"));
    // next() is evaluated before the row check. Once the next row index reaches MAX_ROWS, the loop
    // stops and the remaining records are not written.
    while ((result.next() && (this.nextValue(this.files.getLastRowNum()) < ExcelTransformationStrategy.MAX_ROWS))) {
      {
        Node node = result.getNode();
        // Boundary whitespace in the direct constructor is stripped by XQuery default, so the
        // children are exactly the elements in constructor order: 0 is name, 1 to 10 are the
        // counts, and 11 to 17 are the metrics through seconds.
        NodeList nodes = node.getChildNodes();
        int _lastRowNum = this.files.getLastRowNum();
        int _nextValue = this.nextValue(_lastRowNum);
        Row row = this.files.createRow(_nextValue);
        Cell _createCell = row.createCell(0);
        Node _item = nodes.item(0);
        String _textContent = _item.getTextContent();
        int _length = root.length();
        // The full name is expected to begin with the root. A name shorter than the root throws
        // StringIndexOutOfBoundsException.
        String _substring = _textContent.substring(_length);
        _createCell.setCellValue(_substring);
        Cell _createCell_1 = row.createCell(1);
        Node _item_1 = nodes.item(1);
        String _textContent_1 = _item_1.getTextContent();
        // Items 1 to 10 are parsed as longs. A resource with an empty count element makes
        // parseLong throw NumberFormatException, which aborts the run.
        long _parseLong = Long.parseLong(_textContent_1);
        _createCell_1.setCellValue(_parseLong);
        Cell _createCell_2 = row.createCell(2);
        Node _item_2 = nodes.item(2);
        String _textContent_2 = _item_2.getTextContent();
        long _parseLong_1 = Long.parseLong(_textContent_2);
        _createCell_2.setCellValue(_parseLong_1);
        Cell _createCell_3 = row.createCell(3);
        Node _item_3 = nodes.item(3);
        String _textContent_3 = _item_3.getTextContent();
        long _parseLong_2 = Long.parseLong(_textContent_3);
        _createCell_3.setCellValue(_parseLong_2);
        Cell _createCell_4 = row.createCell(4);
        Node _item_4 = nodes.item(4);
        String _textContent_4 = _item_4.getTextContent();
        long _parseLong_3 = Long.parseLong(_textContent_4);
        _createCell_4.setCellValue(_parseLong_3);
        Cell _createCell_5 = row.createCell(5);
        Node _item_5 = nodes.item(5);
        String _textContent_5 = _item_5.getTextContent();
        long _parseLong_4 = Long.parseLong(_textContent_5);
        _createCell_5.setCellValue(_parseLong_4);
        Cell _createCell_6 = row.createCell(6);
        Node _item_6 = nodes.item(6);
        String _textContent_6 = _item_6.getTextContent();
        long _parseLong_5 = Long.parseLong(_textContent_6);
        _createCell_6.setCellValue(_parseLong_5);
        Cell _createCell_7 = row.createCell(7);
        Node _item_7 = nodes.item(7);
        String _textContent_7 = _item_7.getTextContent();
        long _parseLong_6 = Long.parseLong(_textContent_7);
        _createCell_7.setCellValue(_parseLong_6);
        Cell _createCell_8 = row.createCell(8);
        Node _item_8 = nodes.item(8);
        String _textContent_8 = _item_8.getTextContent();
        long _parseLong_7 = Long.parseLong(_textContent_8);
        _createCell_8.setCellValue(_parseLong_7);
        Cell _createCell_9 = row.createCell(9);
        Node _item_9 = nodes.item(9);
        String _textContent_9 = _item_9.getTextContent();
        long _parseLong_8 = Long.parseLong(_textContent_9);
        _createCell_9.setCellValue(_parseLong_8);
        Cell _createCell_10 = row.createCell(10);
        Node _item_10 = nodes.item(10);
        String _textContent_10 = _item_10.getTextContent();
        long _parseLong_9 = Long.parseLong(_textContent_10);
        _createCell_10.setCellValue(_parseLong_9);
        Cell _createCell_11 = row.createCell(11);
        Node _item_11 = nodes.item(11);
        String _textContent_11 = _item_11.getTextContent();
        // Items 11 to 17 hold metrics that may carry fractions, so they are parsed as doubles.
        double _parseDouble = Double.parseDouble(_textContent_11);
        _createCell_11.setCellValue(_parseDouble);
        Cell _createCell_12 = row.createCell(12);
        Node _item_12 = nodes.item(12);
        String _textContent_12 = _item_12.getTextContent();
        double _parseDouble_1 = Double.parseDouble(_textContent_12);
        _createCell_12.setCellValue(_parseDouble_1);
        Cell _createCell_13 = row.createCell(13);
        Node _item_13 = nodes.item(13);
        String _textContent_13 = _item_13.getTextContent();
        double _parseDouble_2 = Double.parseDouble(_textContent_13);
        _createCell_13.setCellValue(_parseDouble_2);
        Cell _createCell_14 = row.createCell(14);
        Node _item_14 = nodes.item(14);
        String _textContent_14 = _item_14.getTextContent();
        double _parseDouble_3 = Double.parseDouble(_textContent_14);
        _createCell_14.setCellValue(_parseDouble_3);
        Cell _createCell_15 = row.createCell(15);
        Node _item_15 = nodes.item(15);
        String _textContent_15 = _item_15.getTextContent();
        double _parseDouble_4 = Double.parseDouble(_textContent_15);
        _createCell_15.setCellValue(_parseDouble_4);
        Cell _createCell_16 = row.createCell(16);
        Node _item_16 = nodes.item(16);
        String _textContent_16 = _item_16.getTextContent();
        double _parseDouble_5 = Double.parseDouble(_textContent_16);
        _createCell_16.setCellValue(_parseDouble_5);
        Cell _createCell_17 = row.createCell(17);
        Node _item_17 = nodes.item(17);
        String _textContent_17 = _item_17.getTextContent();
        double _parseDouble_6 = Double.parseDouble(_textContent_17);
        _createCell_17.setCellValue(_parseDouble_6);
        // Columns L to Q display as whole numbers. Column R, the seconds, shows three decimals, so
        // 0.04567 appears as 0.047.
        Cell _cell = row.getCell(11);
        _cell.setCellStyle(cs0);
        Cell _cell_1 = row.getCell(12);
        _cell_1.setCellStyle(cs0);
        Cell _cell_2 = row.getCell(13);
        _cell_2.setCellStyle(cs0);
        Cell _cell_3 = row.getCell(14);
        _cell_3.setCellStyle(cs0);
        Cell _cell_4 = row.getCell(15);
        _cell_4.setCellStyle(cs0);
        Cell _cell_5 = row.getCell(16);
        _cell_5.setCellStyle(cs0);
        Cell _cell_6 = row.getCell(17);
        _cell_6.setCellStyle(cs3);
      }
    }
    // Freezes column A, the file name, and row 0, the header, so both stay visible while
    // scrolling.
    this.files.createFreezePane(1, 1);
    Name rangeCell = this.wb.getName("FilesTable");
    // A1 row numbers are 1-based, so the last 0-based row index plus one closes the range. A last
    // row index of 5 gives "Files!$A$1:$R$6", and with no data rows the range covers only header
    // row 1. The template must define the name FilesTable.
    int lastRow = this.nextValue(this.files.getLastRowNum());
    String reference = this.files.getSheetName() + "!$A$1:$R$" + lastRow;
    rangeCell.setRefersToFormula(reference);
  }
  
  /**
   * Builds one record per unit in every resource, writes one row each to the PLSQLUnits sheet up
   * to the row limit, then freezes the name columns and resizes UnitsTable.
   */
  private void units() throws XPathException, XQException, SAXException, IOException, DOMException, XSLException {
    StringConcatenation _builder = new StringConcatenation();
    _builder.append("for $f in /codecheck/resources/resource/units/unit ");
    _builder.newLine();
    // number() makes these keys compare numerically. Ties fall back to file name and then to start
    // line within the file.
    _builder.append("order by number($f/cyclomaticComplexity/text()) descending, number($f/statements/text()) descending, ");
    _builder.newLine();
    _builder.append("number($f/lines/text()) descending, $f/../../name, number($f/startLine) ");
    _builder.newLine();
    _builder.append("return");
    _builder.newLine();
    _builder.append("  ");
    _builder.append("<return>");
    _builder.newLine();
    _builder.append("    ");
    // Two levels up from a unit is its resource, so this is the file name that contains the unit.
    _builder.append("<name>{ $f/../../name/text() }</name>");
    _builder.newLine();
    _builder.append("    ");
    _builder.append("<unit>{ $f/name/text() }</unit>");
    _builder.newLine();
    _builder.append("    ");
    _builder.append("<startLine>{ $f/startLine/text() }</startLine>");
    _builder.newLine();
    _builder.append("    ");
    _builder.append("<lines>{ $f/linesOfCode/text() }</lines>");
    _builder.newLine();
    _builder.append("    ");
    _builder.append("<commentLines>{ $f/linesOfComment/text() }</commentLines>");
    _builder.newLine();
    _builder.append("    ");
    _builder.append("<blankLines>{ $f/linesOfBlank/text() }</blankLines>");
    _builder.newLine();
    _builder.append("    ");
    _builder.append("<netLines>{ $f/netLinesOfCode/text() }</netLines>");
    _builder.newLine();
    _builder.append("    ");
    _builder.append("<statements>{ $f/statements/text() }</statements>");
    _builder.newLine();
    _builder.append("    ");
    _builder.append("<cyclomaticComplexity>{ $f/cyclomaticComplexity/text() }</cyclomaticComplexity>");
    _builder.newLine();
    _builder.append("    ");
    _builder.append("<halsteadVolume>{ $f/halsteadVolume/text() }</halsteadVolume>");
    _builder.newLine();
    _builder.append("    ");
    _builder.append("<MI>{ $f/MI/text() }</MI>");
    _builder.newLine();
    _builder.append("  ");
    _builder.append("</return>");
    _builder.newLine();
    StringConcatenation query = _builder;
    XQPreparedExpression exp = this.conn.prepareExpression(query.toString());
    exp.bindItem(XQConstants.CONTEXT_ITEM, this.reportItem);
    XQResultSequence result = exp.executeQuery();
    String root = this.getRootPath();
    DataFormat df = this.wb.createDataFormat();
    CellStyle cs0 = this.wb.createCellStyle();
    cs0.setDataFormat(df.getFormat("0"));
    // As in files, the row limit is checked after next() has advanced the result sequence.
    while ((result.next() && (this.nextValue(this.units.getLastRowNum()) < ExcelTransformationStrategy.MAX_ROWS))) {
      {
        Node node = result.getNode();
        NodeList nodes = node.getChildNodes();
        int _lastRowNum = this.units.getLastRowNum();
        int _nextValue = this.nextValue(_lastRowNum);
        Row row = this.units.createRow(_nextValue);
        Cell _createCell = row.createCell(0);
        Node _item = nodes.item(0);
        String _textContent = _item.getTextContent();
        int _length = root.length();
        String _substring = _textContent.substring(_length);
        // Column A holds the root-stripped file path, and column B below holds the unit name as
        // text.
        _createCell.setCellValue(_substring);
        Cell _createCell_1 = row.createCell(1);
        Node _item_1 = nodes.item(1);
        String _textContent_1 = _item_1.getTextContent();
        _createCell_1.setCellValue(_textContent_1);
        Cell _createCell_2 = row.createCell(2);
        Node _item_2 = nodes.item(2);
        String _textContent_2 = _item_2.getTextContent();
        // Items 2 to 7, from start line through statements, are parsed as longs. Empty text throws
        // NumberFormatException.
        long _parseLong = Long.parseLong(_textContent_2);
        _createCell_2.setCellValue(_parseLong);
        Cell _createCell_3 = row.createCell(3);
        Node _item_3 = nodes.item(3);
        String _textContent_3 = _item_3.getTextContent();
        long _parseLong_1 = Long.parseLong(_textContent_3);
        _createCell_3.setCellValue(_parseLong_1);
        Cell _createCell_4 = row.createCell(4);
        Node _item_4 = nodes.item(4);
        String _textContent_4 = _item_4.getTextContent();
        long _parseLong_2 = Long.parseLong(_textContent_4);
        _createCell_4.setCellValue(_parseLong_2);
        Cell _createCell_5 = row.createCell(5);
        Node _item_5 = nodes.item(5);
        String _textContent_5 = _item_5.getTextContent();
        long _parseLong_3 = Long.parseLong(_textContent_5);
        _createCell_5.setCellValue(_parseLong_3);
        Cell _createCell_6 = row.createCell(6);
        Node _item_6 = nodes.item(6);
        String _textContent_6 = _item_6.getTextContent();
        long _parseLong_4 = Long.parseLong(_textContent_6);
        _createCell_6.setCellValue(_parseLong_4);
        Cell _createCell_7 = row.createCell(7);
        Node _item_7 = nodes.item(7);
        String _textContent_7 = _item_7.getTextContent();
        long _parseLong_5 = Long.parseLong(_textContent_7);
        _createCell_7.setCellValue(_parseLong_5);
        Cell _createCell_8 = row.createCell(8);
        Node _item_8 = nodes.item(8);
        String _textContent_8 = _item_8.getTextContent();
        // Items 8 to 10 are the complexity, volume and MI values. They are parsed as doubles and
        // displayed as whole numbers.
        double _parseDouble = Double.parseDouble(_textContent_8);
        _createCell_8.setCellValue(_parseDouble);
        Cell _createCell_9 = row.createCell(9);
        Node _item_9 = nodes.item(9);
        String _textContent_9 = _item_9.getTextContent();
        double _parseDouble_1 = Double.parseDouble(_textContent_9);
        _createCell_9.setCellValue(_parseDouble_1);
        Cell _createCell_10 = row.createCell(10);
        Node _item_10 = nodes.item(10);
        String _textContent_10 = _item_10.getTextContent();
        double _parseDouble_2 = Double.parseDouble(_textContent_10);
        _createCell_10.setCellValue(_parseDouble_2);
        Cell _cell = row.getCell(8);
        _cell.setCellStyle(cs0);
        Cell _cell_1 = row.getCell(9);
        _cell_1.setCellStyle(cs0);
        Cell _cell_2 = row.getCell(10);
        _cell_2.setCellStyle(cs0);
      }
    }
    // Freezes columns A and B, file and unit, together with the header row.
    this.units.createFreezePane(2, 1);
    Name rangeCell = this.wb.getName("UnitsTable");
    // K is the 11th column, matching cells 0 to 10. A last row index of 3 gives
    // "PLSQLUnits!$A$1:$K$4".
    int lastRow = this.nextValue(this.units.getLastRowNum());
    String reference = this.units.getSheetName() + "!$A$1:$K$" + lastRow;
    rangeCell.setRefersToFormula(reference);
  }
  
  /**
   * Builds one record per issue across all resources and writes them to the Issues sheet up to the
   * row limit. Each record carries the file, line, type, severity, eight characteristic scores,
   * code, message and excerpt.
   */
  private void issues() throws XPathException, XQException, SAXException, IOException, ParserConfigurationException {
    StringConcatenation _builder = new StringConcatenation();
    // The order is: highest severity ordinal first, then type and code, then files with more
    // issues, then file name, and finally line number compared numerically.
    _builder.append("for $i in /codecheck/resources/resource/issues/issue where count($i/../issue) > 0 ");
    _builder.newLine();
    _builder.append("order by $i/severityOrdinal/text() descending,");
    _builder.newLine();
    _builder.append("\t\t ");
    _builder.append("$i/type/text(),");
    _builder.newLine();
    _builder.append("\t\t ");
    _builder.append("$i/code/text(),");
    _builder.newLine();
    _builder.append("\t\t ");
    _builder.append("count($i/../issue) descending,");
    _builder.newLine();
    _builder.append("\t\t ");
    _builder.append("$i/../../name/text(),");
    _builder.newLine();
    _builder.append("\t\t ");
    _builder.append("number($i/line/text()) ");
    _builder.newLine();
    _builder.append("return \t<result>");
    _builder.newLine();
    _builder.append("\t\t\t");
    _builder.append("<name>{$i/../../name/text()}</name>");
    _builder.newLine();
    _builder.append("\t\t\t");
    // Enclosed paths copy the element itself, not just its text. The positional reads below
    // therefore hold only when each issue has line, type, code, message and data, because a
    // missing one shifts later children down an index.
    _builder.append("{$i/line}");
    _builder.newLine();
    _builder.append("\t\t\t");
    _builder.append("{$i/type}");
    _builder.newLine();
    _builder.append("\t\t\t");
    // Severity becomes one text value joining ordinal and name with a hyphen, for example
    // "3-Major".
    _builder.append("<severity>{$i/severityOrdinal/text()}-{$i/severity/text()}</severity>");
    _builder.newLine();
    _builder.append("\t\t\t");
    // A characteristic element that is absent still yields an empty constructed element, so the
    // eight characteristic slots keep their positions.
    _builder.append("<changeability>{$i/characteristics/changeability/text()}</changeability>");
    _builder.newLine();
    _builder.append("\t\t\t");
    _builder.append("<efficiency>{$i/characteristics/efficiency/text()}</efficiency>");
    _builder.newLine();
    _builder.append("\t\t\t");
    _builder.append("<maintainability>{$i/characteristics/maintainability/text()}</maintainability>");
    _builder.newLine();
    _builder.append("\t\t\t");
    _builder.append("<portability>{$i/characteristics/portability/text()}</portability>");
    _builder.newLine();
    _builder.append("\t\t\t");
    _builder.append("<reliability>{$i/characteristics/reliability/text()}</reliability>");
    _builder.newLine();
    _builder.append("\t\t\t");
    _builder.append("<reusability>{$i/characteristics/reusability/text()}</reusability>");
    _builder.newLine();
    _builder.append("\t\t\t");
    _builder.append("<security>{$i/characteristics/security/text()}</security>");
    _builder.newLine();
    _builder.append("\t\t\t");
    _builder.append("<testability>{$i/characteristics/testability/text()}</testability>");
    _builder.newLine();
    _builder.append("\t\t\t");
    _builder.append("{$i/code}");
    _builder.newLine();
    _builder.append("\t\t\t");
    _builder.append("{$i/message}");
    _builder.newLine();
    _builder.append("\t\t\t");
    _builder.append("{$i/data}");
    _builder.newLine();
    _builder.append("\t\t");
    _builder.append("</result>");
    _builder.newLine();
    StringConcatenation query = _builder;
    XQPreparedExpression exp = this.conn.prepareExpression(query.toString());
    exp.bindItem(XQConstants.CONTEXT_ITEM, this.reportItem);
    XQResultSequence result = exp.executeQuery();
    String root = this.getRootPath();
    while ((result.next() && (this.nextValue(this.issues.getLastRowNum()) < ExcelTransformationStrategy.MAX_ROWS))) {
      {
        Node node = result.getNode();
        NodeList nodes = node.getChildNodes();
        int _lastRowNum = this.issues.getLastRowNum();
        int _nextValue = this.nextValue(_lastRowNum);
        Row row = this.issues.createRow(_nextValue);
        Node _item = nodes.item(0);
        String _textContent = _item.getTextContent();
        int _length = root.length();
        String fileName = _textContent.substring(_length);
        Node _item_1 = nodes.item(1);
        String _textContent_1 = _item_1.getTextContent();
        // The line number is the only value parsed in this block, and an empty line text throws
        // NumberFormatException.
        long line = Long.parseLong(_textContent_1);
        Node _item_2 = nodes.item(2);
        String type = _item_2.getTextContent();
        Node _item_3 = nodes.item(3);
        String severity = _item_3.getTextContent();
        Node _item_4 = nodes.item(4);
        String changeability = _item_4.getTextContent();
        Node _item_5 = nodes.item(5);
        String efficiency = _item_5.getTextContent();
        Node _item_6 = nodes.item(6);
        String maintainability = _item_6.getTextContent();
        Node _item_7 = nodes.item(7);
        String portability = _item_7.getTextContent();
        Node _item_8 = nodes.item(8);
        String reliability = _item_8.getTextContent();
        Node _item_9 = nodes.item(9);
        String reusability = _item_9.getTextContent();
        Node _item_10 = nodes.item(10);
        String security = _item_10.getTextContent();
        Node _item_11 = nodes.item(11);
        String testability = _item_11.getTextContent();
        Node _item_12 = nodes.item(12);
        String code = _item_12.getTextContent();
        Node _item_13 = nodes.item(13);
        String msg = _item_13.getTextContent();
        Node _item_14 = nodes.item(14);
        String excerpt = _item_14.getTextContent();
        String excerptShort = null;
        // Only the first 8192 characters of the excerpt are kept. A 10000-character excerpt loses
        // its last 1808 characters, while shorter excerpts are written whole.
        if (excerpt.length() > 8192) {
          excerptShort = excerpt.substring(0, 8192);
        } else {
          excerptShort = excerpt;
        }
        Cell _createCell = row.createCell(0);
        _createCell.setCellValue(fileName);
        Cell _createCell_1 = row.createCell(1);
        _createCell_1.setCellValue(line);
        Cell _createCell_2 = row.createCell(2);
        _createCell_2.setCellValue(type);
        Cell _createCell_3 = row.createCell(3);
        _createCell_3.setCellValue(severity);
        // An empty score leaves its cell uncreated, so the column stays blank instead of holding
        // 0.
        if (!changeability.isEmpty()) {
          Cell _createCell_4 = row.createCell(4);
          long _parseLong = Long.parseLong(changeability);
          _createCell_4.setCellValue(_parseLong);
        }
        if (!efficiency.isEmpty()) {
          Cell _createCell_5 = row.createCell(5);
          long _parseLong_1 = Long.parseLong(efficiency);
          _createCell_5.setCellValue(_parseLong_1);
        }
        if (!maintainability.isEmpty()) {
          Cell _createCell_6 = row.createCell(6);
          long _parseLong_2 = Long.parseLong(maintainability);
          _createCell_6.setCellValue(_parseLong_2);
        }
        if (!portability.isEmpty()) {
          Cell _createCell_7 = row.createCell(7);
          long _parseLong_3 = Long.parseLong(portability);
          _createCell_7.setCellValue(_parseLong_3);
        }
        if (!reliability.isEmpty()) {
          Cell _createCell_8 = row.createCell(8);
          long _parseLong_4 = Long.parseLong(reliability);
          _createCell_8.setCellValue(_parseLong_4);
        }
        if (!reusability.isEmpty()) {
          Cell _createCell_9 = row.createCell(9);
          long _parseLong_5 = Long.parseLong(reusability);
          _createCell_9.setCellValue(_parseLong_5);
        }
        if (!security.isEmpty()) {
          Cell _createCell_10 = row.createCell(10);
          long _parseLong_6 = Long.parseLong(security);
          _createCell_10.setCellValue(_parseLong_6);
        }
        if (!testability.isEmpty()) {
          Cell _createCell_11 = row.createCell(11);
          long _parseLong_7 = Long.parseLong(testability);
          _createCell_11.setCellValue(_parseLong_7);
        }
        Cell _createCell_12 = row.createCell(12);
        _createCell_12.setCellValue(code);
        Cell _createCell_13 = row.createCell(13);
        _createCell_13.setCellValue(msg);
        Cell _createCell_14 = row.createCell(14);
        _createCell_14.setCellValue(excerptShort);
      }
    }
    // Keeps column A, the file, and the header row frozen.
    this.issues.createFreezePane(1, 1);
    Name rangeCell = this.wb.getName("IssuesTable");
    // O is the 15th column, matching cells 0 to 14 of each issue row.
    int lastRow = this.nextValue(this.issues.getLastRowNum());
    String reference = this.issues.getSheetName() + "!$A$1:$O$" + lastRow;
    rangeCell.setRefersToFormula(reference);
  }
  
  /**
   * Removes each existing row from startRow through the sheet's last row index, which is re-read
   * on every pass. Indexes with no row are skipped. A startRow of 0 empties the sheet, and 1 keeps
   * the header row.
   */
  private void deleteRows(final Sheet sheet, final int startRow) {
    for (int i = startRow; (i <= sheet.getLastRowNum()); i++) {
      {
        Row row = sheet.getRow(i);
        if ((row != null)) {
          sheet.removeRow(row);
        }
      }
    }
  }
  
  @Override
  public void transform() {
    // print without a newline lets "done." finish the same console line on success.
    System.out.print("transforming " + new File(this.inputFile).getName() + " into " + new File(this.outputFile).getName() + "... ");
    try {
      DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
      domFactory.setNamespaceAware(true);
      this.builder = domFactory.newDocumentBuilder();
      // Replaces the field-initialized instance, so each run compiles with a new XPath object.
      this.xpath = XPathFactory.newInstance().newXPath();
      this.conn = this.ds.getConnection();
      XQStaticContext ctx = this.conn.getStaticContext();
      // applied to values bound on this connection
      ctx.setBindingMode(XQConstants.BINDING_MODE_DEFERRED);
      this.conn.setStaticContext(ctx);
      XMLInputFactory factory = XMLInputFactory.newFactory();
      // external entities in the input file are not resolved
      factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
      // The input path is handed to StAX, which reads the report from the file itself.
      StreamSource streamSource = new StreamSource(this.inputFile);
      XMLStreamReader _createXMLStreamReader = factory.createXMLStreamReader(streamSource);
      // The whole input is loaded once as reportItem and bound as the context item of every query
      // that follows.
      this.reportItem = this.conn.createItemFromDocument(_createXMLStreamReader, null);
      // exp and result are reused for the three subtree queries. Each query takes only its first
      // item and serializes it to XML text, and builder reparses that text with the subtree
      // element as the document root.
      XQPreparedExpression exp = null;
      XQResultSequence result = null;
      exp = this.conn.prepareExpression("for $p in /codecheck/parameters return $p");
      exp.bindItem(XQConstants.CONTEXT_ITEM, this.reportItem);
      result = exp.executeQuery();
      // The return value of next() is not checked, so a report without parameters fails at
      // getItemAsString.
      result.next();
      String _itemAsString = result.getItemAsString(null);
      StringReader reader = new StringReader(_itemAsString);
      InputSource source = new InputSource(reader);
      this.paramDoc = this.builder.parse(source);
      exp = this.conn.prepareExpression("for $s in /codecheck/summary return $s");
      exp.bindItem(XQConstants.CONTEXT_ITEM, this.reportItem);
      result = exp.executeQuery();
      result.next();
      String summaryText = result.getItemAsString(null);
      StringReader summaryReader = new StringReader(summaryText);
      InputSource summarySource = new InputSource(summaryReader);
      this.sumDoc = this.builder.parse(summarySource);
      exp = this.conn.prepareExpression("for $i in /codecheck/license return $i");
      exp.bindItem(XQConstants.CONTEXT_ITEM, this.reportItem);
      result = exp.executeQuery();
      result.next();
      String licenseText = result.getItemAsString(null);
      StringReader licenseReader = new StringReader(licenseText);
      InputSource licenseSource = new InputSource(licenseReader);
      this.licenseDoc = this.builder.parse(licenseSource);
      // The template is loaded from the classpath root, so it must ship with the application's
      // resources.
      InputStream excelTemplate = this.getClass().getClassLoader().getResourceAsStream("tvdcc_template.xlsx");
      XSSFWorkbook wbTemplate = new XSSFWorkbook(excelTemplate);
      Sheet _sheet = wbTemplate.getSheet("Summary");
      // The rows are cleared on the template before it is wrapped, while the sheets are still
      // plain XSSF sheets, so the streaming sheets start from an empty Summary and from
      // header-only tables.
      this.deleteRows(_sheet, 0);
      Sheet _sheet_1 = wbTemplate.getSheet("PLSQLUnits");
      this.deleteRows(_sheet_1, 1);
      Sheet _sheet_2 = wbTemplate.getSheet("Files");
      this.deleteRows(_sheet_2, 1);
      Sheet _sheet_3 = wbTemplate.getSheet("Issues");
      this.deleteRows(_sheet_3, 1);
      this.wb = new SXSSFWorkbook(wbTemplate);
      this.summary = this.wb.getSheet("Summary");
      // Widths are in 1/256ths of a character, so column A is 30 characters wide and column B is
      // 19.
      this.summary.setColumnWidth(0, (256 * 30));
      this.summary.setColumnWidth(1, (256 * 19));
      this.units = this.wb.getSheet("PLSQLUnits");
      this.files = this.wb.getSheet("Files");
      this.issues = this.wb.getSheet("Issues");
      // header must come first because it creates row 0. The next four calls append Summary
      // sections in the order they appear, and the last three each fill their own sheet.
      this.header();
      this.license();
      this.parameters();
      this.processing();
      this.content();
      this.units();
      this.files();
      this.issues();
      // The stream is closed in its own finally block, so a failed write does not leave the output
      // file open.
      FileOutputStream out = new FileOutputStream(this.outputFile);
      try {
        this.wb.write(out);
      } finally {
        out.close();
      }
    } catch (final Throwable _t) {
      // Checked and unchecked exceptions alike are wrapped in RuntimeException, while Errors and
      // other Throwables are rethrown unchanged through sneakyThrow.
      if (_t instanceof Exception) {
        final Exception e = (Exception)_t;
        throw new RuntimeException(e);
      } else {
        throw Exceptions.sneakyThrow(_t);
      }
    } finally {
      // Closing the workbook removes its temporary sheet files, and closing the connection also
      // closes the expressions and results made on it.
      try {
        // wb and conn stay null when setup fails before they are assigned, hence the checks. A
        // failure while closing is wrapped and replaces any exception already in flight.
        if (this.wb != null) {
          this.wb.close();
        }
        if (this.conn != null) {
          this.conn.close();
        }
      } catch (final Exception e) {
        throw new RuntimeException(e);
      }
    }
    // This line is reached only after a successful write, so the input file is never deleted after
    // a failed run.
    System.out.println("done.");
    if (this.cleanup) {
      new File(this.inputFile).delete();
      System.out.println("cleanup completed.");
    }
  }
  
  /**
   * Takes the input path from args[0] and the output path from args[1], and leaves cleanup off.
   * With fewer than two arguments it throws ArrayIndexOutOfBoundsException.
   */
  public static void main(final String[] args) {
    final ExcelTransformationStrategy strategy = new ExcelTransformationStrategy();
    strategy.setInputFile(args[0]);
    strategy.setOutputFile(args[1]);
    strategy.transform();
  }
}
