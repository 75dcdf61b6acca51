/*
 * Writes the validation results of a run as one XML report, a codecheck element that holds the
 * resources, then a summary, parameters and license. begin() loads the PL/SQL guidelines into a
 * lookup by code, opens the file and leaves the codecheck and resources elements open. For each
 * resource, beginResource resets the issue list, printIssue collects the non-INFO issues and
 * endResource writes a resource element with its metrics, units and issues. end() closes resources
 * and writes the totals and parameters. Counters such as bytes, totalFiles, metric, parameters and
 * lp are inherited state, and setXmlFile and setVersion must be called before begin().
 */
package com.telroria.tvdcc.printer;

import com.google.inject.Injector;
import com.telroria.oracle.plsql.PLSQLStandaloneSetup;
import com.telroria.oracle.plsql.validation.PLSQLCopGuideline;
import com.telroria.oracle.plsql.validation.PLSQLValidator;
import com.telroria.oracle.plsql.validation.PLSQLValidatorPreferences;
import com.telroria.oracle.plsql.validation.PlsqlUnitMetric;
import com.telroria.tvdcc.model.Parameter;
import com.telroria.tvdcc.model.UnitMetric;
import com.telroria.tvdcc.model.ValidationResult;
import com.telroria.tvdcc.validators.TelroriaGuidelines2;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.io.IOUtils;
import org.eclipse.emf.common.util.URI;
import org.eclipse.xtext.diagnostics.Diagnostic;
import org.eclipse.xtext.diagnostics.Severity;
import org.eclipse.xtext.validation.Issue;

public class XMLIssuePrinterStrategy extends AbstractIssuePrinterStrategy implements IssuePrinterStrategy {

	/**
	 * Report path; if it is still null when begin() runs, new File throws and the exception comes
	 * back wrapped in a RuntimeException.
	 */
	private String xmlFile;
	/**
	 * Non-INFO issues of the current resource; beginResource replaces the list and printIssues
	 * reads it when the resource ends.
	 */
	private List<Issue> issuePerResource;
	private String version;
	/**
	 * Chooses how a "]]>" inside issue data is escaped in its CDATA section.
	 */
	private boolean sqlDev = false;

	private PLSQLValidator validator;
	/**
	 * Filled once in begin(), keyed by the id that getGuidelineId returns, so a lookup only
	 * succeeds when an issue code has exactly that form.
	 */
	private HashMap<String, PLSQLCopGuideline> guidelinesByCode = new HashMap<String, PLSQLCopGuideline>();

	/**
	 * Unknown codes fall back to BLOCKER, the severity a code gets when no guideline maps to it.
	 */
	private PLSQLCopGuideline.Severity getSeverity(String code) {
		PLSQLCopGuideline.Severity severity = PLSQLCopGuideline.Severity.BLOCKER;
		PLSQLCopGuideline guideline = guidelinesByCode.get(code);
		if (guideline != null) {
			severity = guideline.getSeverity();
		}

		return severity;
	}

	/**
	 * Codes starting with "E-" or issues of type ERROR count only as RELIABILITY. A code with a
	 * guideline has that guideline's characteristics, and an unknown code of another type, such as
	 * "X" with WARNING, matches every characteristic.
	 */
	private boolean hasCharacteristic(String code, String type, PLSQLCopGuideline.Characteristic characteristic) {
		boolean returnValue = false;
		if (code.startsWith("E-") || type.equals("ERROR")) {
			if (characteristic == PLSQLCopGuideline.Characteristic.RELIABILITY) {
				returnValue = true;
			}
		} else {
			PLSQLCopGuideline guideline = guidelinesByCode.get(code);
			if (guideline != null) {
				if (guideline.getCharacteristics().contains(characteristic)) {
					returnValue = true;
				}
			} else {
				returnValue = true;
			}
		}

		return returnValue;
	}

	/**
	 * Writes severity by name and by enum ordinal. It then writes a characteristics element with
	 * one lowercase child containing "1" for each matching characteristic, in enum order.
	 * Characteristics that do not match are left out rather than written as 0.
	 */
	private void writeSeverityAndCharacteristics(String code, String type) throws XMLStreamException {
		PLSQLCopGuideline.Severity severity = getSeverity(code);

		writer.writeStartElement("severity");
		writer.writeCharacters(severity.name());
		writer.writeEndElement();

		writer.writeStartElement("severityOrdinal");
		writer.writeCharacters(String.valueOf(severity.ordinal()));
		writer.writeEndElement();


		writer.writeStartElement("characteristics");
		for (PLSQLCopGuideline.Characteristic c : PLSQLCopGuideline.Characteristic.values()) {
			if (hasCharacteristic(code, type, c)) {
				String elementName = c.name().toLowerCase();

				writer.writeStartElement(elementName);
				writer.writeCharacters("1");
				writer.writeEndElement();
			}
		}
		writer.writeEndElement();
	}

	/**
	 * Shared by every write method; it is null until begin() has run, so no resource can be
	 * written before it.
	 */
	private XMLStreamWriter writer;
	/**
	 * The report file under the writer; closing the writer leaves it open, so end() closes it.
	 */
	private FileOutputStream outputStream;
	XMLOutputFactory factory = XMLOutputFactory.newInstance();

	@Override
	public void begin() {
		super.begin();

		Injector plsqlInjector = new PLSQLStandaloneSetup().createInjectorAndDoEMFRegistration();
		validator = plsqlInjector.getInstance(PLSQLValidator.class);

		// The guideline map must be complete before any issue is written, because severity and
		// characteristics are looked up there.
		for (PLSQLCopGuideline guideline : validator.getGuidelines().values()) {
			guidelinesByCode.put(validator.getGuidelineId(guideline.getId()), guideline);
		}

		try {
			File file = new File(xmlFile);
			if (!file.exists()) {
				file.createNewFile();
			}
			outputStream = new FileOutputStream(file);
			// The stream encoding is set to match the UTF-8 declared in the document header on the
			// next line.
			writer = factory.createXMLStreamWriter(outputStream, "UTF-8");
			writer.writeStartDocument("UTF-8", "1.0");
			// root
			writer.writeStartElement("codecheck");
			writer.writeAttribute("version", version);
			// codecheck and resources stay open here; end() closes both, and each endResource
			// writes a child between them.
			writer.writeStartElement("resources");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void end() {
		super.end();

		try {
			// Closes the resources element opened in begin(), so every resource must be finished
			// before end() is called.
			writer.writeEndElement();

			// summary
			writer.writeStartElement("summary");
			// files
			writer.writeStartElement("totalFiles");
			writer.writeCharacters(String.valueOf(totalFiles));
			writer.writeEndElement();
			// bytes
			writer.writeStartElement("totalBytes");
			writer.writeCharacters(String.valueOf(totalBytes));
			writer.writeEndElement();
			// lines
			writer.writeStartElement("totalLines");
			writer.writeCharacters(String.valueOf(totalLines));
			writer.writeEndElement();
			// net lines
			writer.writeStartElement("totalNetLines");
			writer.writeCharacters(String.valueOf(totalNetLines));
			writer.writeEndElement();
			// comment lines
			writer.writeStartElement("totalCommentLines");
			writer.writeCharacters(String.valueOf(totalCommentLines));
			writer.writeEndElement();
			// blank lines
			writer.writeStartElement("totalBlankLines");
			writer.writeCharacters(String.valueOf(totalBlankLines));
			writer.writeEndElement();
			// commands
			writer.writeStartElement("totalCommands");
			writer.writeCharacters(String.valueOf(totalCommands));
			writer.writeEndElement();
			// issues
			writer.writeStartElement("totalIssues");
			writer.writeCharacters(String.valueOf(totalIssues));
			writer.writeEndElement();
			// warnings
			writer.writeStartElement("totalWarnings");
			writer.writeCharacters(String.valueOf(totalWarnings));
			writer.writeEndElement();
			// errors
			writer.writeStartElement("totalErrors");
			writer.writeCharacters(String.valueOf(totalErrors));
			writer.writeEndElement();
			// statements
			writer.writeStartElement("totalStatements");
			writer.writeCharacters(String.valueOf(totalStatements));
			writer.writeEndElement();
			// max cyclomatic complexity
			writer.writeStartElement("maxCyclomaticComplexity");
			writer.writeCharacters(String.valueOf(totalMaxCyclomaticComplexity));
			writer.writeEndElement();
			// max Halstead volume
			writer.writeStartElement("maxHalsteadVolume");
			writer.writeCharacters(String.valueOf(totalMaxHalsteadVolume));
			writer.writeEndElement();
			// min MI
			writer.writeStartElement("minMI");
			writer.writeCharacters(String.valueOf(totalMinMI));
			writer.writeEndElement();

			// Gen. Info
			
			final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			// start
			writer.writeStartElement("totalStart");
			writer.writeCharacters(dateFormat.format(totalStart));
			writer.writeEndElement();
			// end
			writer.writeStartElement("totalEnd");
			writer.writeCharacters(dateFormat.format(totalEnd));
			writer.writeEndElement();
			// seconds
			writer.writeStartElement("totalSeconds");
			// Milliseconds divided as a double, so for example a run of 2500 ms is written as
			// "2.5".
			writer.writeCharacters(String.valueOf(((double) (totalEnd - totalStart) / 1000)));
			writer.writeEndElement();

			
			// end summary
			writer.writeEndElement();

			// parameters
			writer.writeStartElement("parameters");
			
			for (Parameter parameter : parameters) {
				String name = parameter.getName();
				String value = parameter.getValue();
				//if parameter is "output" or "path" convert to absolute path string
				if (name.equals("output") || name.equals("path")) {
					File file = new File(parameter.getValue());
					value = file.getAbsolutePath();
				}
				writer.writeStartElement("parameter");
				writer.writeStartElement("name");
				writer.writeCharacters(name);
				writer.writeEndElement();
				writer.writeStartElement("value");
				writer.writeCharacters(value);
				writer.writeEndElement();
				writer.writeEndElement();
			}
			writer.writeEndElement();

			// License info
			writer.writeStartElement("license");
			writer.writeStartElement("licensee");
			// A missing licensee is reported with the trial text.
			if (lp.getLicensee() == null) {
				writer.writeCharacters("Trial/Preview version");
			} else {
				writer.writeCharacters(lp.getLicensee());
			}
			writer.writeEndElement();

			if (lp.getLimitedTo() == null) {
				// A null limit is written as an empty limitedTo element instead of being omitted.
				writer.writeEmptyElement("limitedTo");
			} else {
				writer.writeStartElement("limitedTo");
				writer.writeCharacters(lp.getLimitedTo());
				writer.writeEndElement();
			}
			writer.writeStartElement("validThru");
			writer.writeCharacters(lp.getValidThruString());
			writer.writeEndElement();
			writer.writeStartElement("versionLt");
			writer.writeCharacters(lp.getVersionLt());
			writer.writeEndElement();
			writer.writeStartElement("maxFiles");
			// A zero limit means no limit and is written as "unlimited"; the same rule holds for
			// bytes, lines and commands below.
			if (lp.getMaxFiles() == 0) {
				writer.writeCharacters("unlimited");
			} else {
				writer.writeCharacters(String.valueOf(lp.getMaxFiles()));
			}
			writer.writeEndElement();
			writer.writeStartElement("maxBytes");
			if (lp.getMaxBytes() == 0) {
				writer.writeCharacters("unlimited");
			} else {
				writer.writeCharacters(String.valueOf(lp.getMaxBytes()));
			}
			writer.writeEndElement();
			writer.writeStartElement("maxLines");
			if (lp.getMaxLines() == 0) {
				writer.writeCharacters("unlimited");
			} else {
				writer.writeCharacters(String.valueOf(lp.getMaxLines()));
			}
			writer.writeEndElement();
			writer.writeStartElement("maxCommands");
			if (lp.getMaxCommands() == 0) {
				writer.writeCharacters("unlimited");
			} else {
				writer.writeCharacters(String.valueOf(lp.getMaxCommands()));
			}
			writer.writeEndElement();
			writer.writeEndElement();

			// end codecheck
			writer.writeEndElement();
			writer.writeEndDocument();
			writer.flush();
			// The finally block closes the file stream, including when any write above throws.
			writer.close();

		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			IOUtils.closeQuietly(outputStream);
		}
	}

	@Override
	public void beginResource(URI uri) {
		super.beginResource(uri);
		// A fresh list per resource keeps issues from one file out of the next file's report.
		issuePerResource = new ArrayList<Issue>();
	}

	@Override
	public void printIssue(ValidationResult validationResult, Issue issue) {
		// Calls for another resource are ignored. INFO issues still reach the base class but are
		// not listed in the XML.
		if (isSameResource(validationResult)) {
			super.printIssue(validationResult, issue);
			if (issue.getSeverity() != Severity.INFO) {
				issuePerResource.add(issue);
			}
		}
	}

	@Override
	public void endResource(ValidationResult validationResult) {
		// If the result belongs to another resource, nothing is written and the base class is not
		// told the resource ended.
		if (isSameResource(validationResult)) {
			super.endResource(validationResult);

			try {
				// resource
				String path = validationResult.getUri().devicePath();

				writer.writeStartElement("resource");

				// name
				writer.writeStartElement("name");
				writer.writeCharacters(path);
				writer.writeEndElement();

				// other metrics
				printMetrics(validationResult);

				// units
				printUnits();

				// issues
				printIssues();

				// end resource
				writer.writeEndElement();

				// Reached only after the resource element is closed; if writing throws, uri keeps
				// its value.
				uri = null;

			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Writes the inherited per-resource counters. Without a metric, complexity and volume are
	 * written as 0, and both MI values fall back to PlsqlUnitMetric.MAX_MI.
	 */
	private void printMetrics(ValidationResult validationResult) throws XMLStreamException {
		// bytes
		writer.writeStartElement("bytes");
		writer.writeCharacters(String.valueOf(bytes));
		writer.writeEndElement();
		// lines
		writer.writeStartElement("lines");
		writer.writeCharacters(String.valueOf(lines));
		writer.writeEndElement();
		// comment lines
		writer.writeStartElement("commentLines");
		writer.writeCharacters(String.valueOf(commentLines));
		writer.writeEndElement();
		// blank lines
		writer.writeStartElement("blankLines");
		writer.writeCharacters(String.valueOf(blankLines));
		writer.writeEndElement();
		// net lines
		writer.writeStartElement("netLines");
		writer.writeCharacters(String.valueOf(netLines));
		writer.writeEndElement();
		// commands
		writer.writeStartElement("commands");
		writer.writeCharacters(String.valueOf(commands));
		writer.writeEndElement();
		// statements
		writer.writeStartElement("statements");
		writer.writeCharacters(String.valueOf(statements));
		writer.writeEndElement();
		// max cyclomatic complexity
		writer.writeStartElement("maxCyclomaticComplexity");
		if (metric != null) {
			writer.writeCharacters(String.valueOf(metric.getMaxCyclomaticComplexity()));
		} else {
			writer.writeCharacters("0");
		}
		writer.writeEndElement();
		// max Halstead volume
		writer.writeStartElement("maxHalsteadVolume");
		if (metric != null) {
			writer.writeCharacters(String.valueOf(metric.getMaxHalsteadVolume()));
		} else {
			writer.writeCharacters("0");
		}
		writer.writeEndElement();
		// min MI
		writer.writeStartElement("minMI");
		if (metric != null) {
			writer.writeCharacters(String.valueOf(metric.getMinMI()));
		} else {
			writer.writeCharacters(String.valueOf(PlsqlUnitMetric.MAX_MI));
		}
		writer.writeEndElement();

		// avg. cyclomatic complexity
		writer.writeStartElement("avgCyclomaticComplexity");
		if (metric != null) {
			writer.writeCharacters(String.valueOf(metric.getAvgCyclomaticComplexity()));
		} else {
			writer.writeCharacters("0");
		}
		writer.writeEndElement();

		// avg. Halstead volume
		writer.writeStartElement("avgHalsteadVolume");
		if (metric != null) {
			writer.writeCharacters(String.valueOf(metric.getAvgHalsteadVolume()));
		} else {
			writer.writeCharacters("0");
		}
		writer.writeEndElement();
		// avg. MI
		writer.writeStartElement("avgMI");
		if (metric != null) {
			writer.writeCharacters(String.valueOf(metric.getAvgMI()));
		} else {
			writer.writeCharacters(String.valueOf(PlsqlUnitMetric.MAX_MI));
		}
		writer.writeEndElement();

		// seconds
		writer.writeStartElement("seconds");
		// Per-resource duration in seconds, computed the same way as the overall total.
		writer.writeCharacters(String.valueOf(((double) (end - start) / 1000)));
		writer.writeEndElement();
	}

	/**
	 * Writes an empty units element when there is no metric or no unit. Otherwise only units whose
	 * complexity is strictly above cyclomaticComplexityFilter are written: with a filter of 10, a
	 * unit of 10 is dropped and one of 11 is kept. If every unit is filtered out, units is still
	 * written with start and end tags.
	 */
	private void printUnits() throws XMLStreamException {
		if (metric == null || metric.getUnitMetrics().isEmpty()) {
			writer.writeEmptyElement("units");
			return;
		} else {
			// units
			writer.writeStartElement("units");
			for (UnitMetric m : metric.getUnitMetrics()) {
				if (m.getCyclomaticComplexity() > cyclomaticComplexityFilter) {
					// unit
					writer.writeStartElement("unit");
					// name
					writer.writeStartElement("name");
					writer.writeCharacters(m.getName());
					writer.writeEndElement();

					// start line
					writer.writeStartElement("startLine");
					writer.writeCharacters(Integer.toString(m.getStartLine()));
					writer.writeEndElement();

					// lines of code
					writer.writeStartElement("linesOfCode");
					writer.writeCharacters(Integer.toString(m.getLinesOfCode()));
					writer.writeEndElement();

					// net lines of code
					writer.writeStartElement("netLinesOfCode");
					writer.writeCharacters(Integer.toString(m.getNetLinesOfCode()));
					writer.writeEndElement();

					// lines of comment
					writer.writeStartElement("linesOfComment");
					writer.writeCharacters(Integer.toString(m.getLinesOfComment()));
					writer.writeEndElement();

					// lines of blank
					writer.writeStartElement("linesOfBlank");
					writer.writeCharacters(Integer.toString(m.getLinesOfBlank()));
					writer.writeEndElement();

					// statements
					writer.writeStartElement("statements");
					writer.writeCharacters(Integer.toString(m.getStatements()));
					writer.writeEndElement();

					// cyclomatic complexity
					writer.writeStartElement("cyclomaticComplexity");
					writer.writeCharacters(Integer.toString(m.getCyclomaticComplexity()));
					writer.writeEndElement();

					// halsted volume
					writer.writeStartElement("halsteadVolume");
					// The volume is taken from the unit's Halstead object.
					writer.writeCharacters(String.valueOf(m.getHalstead().getV()));
					writer.writeEndElement();

					// MI
					writer.writeStartElement("MI");
					writer.writeCharacters(String.valueOf(m.getMI()));
					writer.writeEndElement();

					// end unit
					writer.writeEndElement();
				}
			}

			// end units
			writer.writeEndElement();
		}
	}

	/**
	 * Writes an empty issues element when the resource has no collected issues.
	 */
	private void printIssues() throws XMLStreamException {
		if (issuePerResource.isEmpty()) {
			writer.writeEmptyElement("issues");
		} else {
			writer.writeStartElement("issues");
			for (Issue issue : issuePerResource) {

				String code = issue.getCode();
				String message = issue.getMessage();
				Integer line = issue.getLineNumber();

				if (line == null) {
					line = 1;
				}

				// Syntax diagnostics are renamed to E-02 under TelroriaGuidelines2 or E-0002
				// otherwise, and their message is replaced. Because the new code starts with "E-",
				// the issue counts as RELIABILITY only, and its severity is BLOCKER unless the map
				// holds that code.
				if (code.equals(Diagnostic.SYNTAX_DIAGNOSTIC)) {
					if (PLSQLValidatorPreferences.INSTANCE.getValidatorClass() == TelroriaGuidelines2.class)
						code = "E-02";
					else
						code = "E-0002";
					message = code + ": Syntax error. Please check the limitations and contact the author if the code can be compiled successfully in your environment.";
				}

				writer.writeStartElement("issue");

				writer.writeStartElement("line");
				writer.writeCharacters(line.toString());
				writer.writeEndElement();

				writer.writeStartElement("type");
				// The Xtext severity name, such as ERROR or WARNING, is written here and also
				// passed as the type, so ERROR issues count as RELIABILITY only.
				writer.writeCharacters(issue.getSeverity().name());
				writer.writeEndElement();

				writeSeverityAndCharacteristics(code, issue.getSeverity().name());

				writer.writeStartElement("code");
				writer.writeCharacters(code);
				writer.writeEndElement();

				writer.writeStartElement("message");
				writer.writeCharacters(message);
				writer.writeEndElement();

				// Only the first data entry is written. Without any data, an empty data element is
				// written instead.
				if (issue.getData() != null && (issue.getData().length != 0)) {
					writer.writeStartElement("data");
					if (sqlDev) {
						// Breaks the terminator with a space, which changes the text: "a]]>b"
						// becomes "a]] >b".
						writer.writeCData(issue.getData()[0].replace("]]>", "]] >"));
					} else {
						// Splits the text into two CDATA sections: "a]]>b" becomes
						// "a]]]]><![CDATA[>b", which a parser reads back as "a]]>b".
						writer.writeCData(issue.getData()[0].replace("]]>", "]]]]><![CDATA[>"));
					}
					writer.writeEndElement();
				} else {
					writer.writeEmptyElement("data");
				}

				writer.writeEndElement();
			}
			writer.writeEndElement();
		}
	}

	/**
	 * Must be set before begin(), which opens this path and creates the file if needed.
	 */
	public void setXmlFile(String outputFile) {
		this.xmlFile = outputFile;
	}

	/**
	 * Written as the root element's version attribute in begin().
	 */
	public void setVersion(String version) {
		this.version = version;
	}

	public String getXmlFile() {
		return xmlFile;
	}

	/**
	 * Read for each issue with data, so it must be set before resources are ended.
	 */
	public void setSqlDev(boolean sqlDev) {
		this.sqlDev = sqlDev;
	}
}
