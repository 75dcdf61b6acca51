/*
 * Turns command-line arguments of the form name=value into validated settings for a PL/SQL
 * checking run. The constructor assigns defaults, then parseArguments collects the pairs into
 * definedProps and merges an optional property file beneath them. It then calls one private setter
 * per name by reflection, and finally validate checks the path, the output combination and the
 * license. A static block fills the version and build date once, when the class loads. The
 * validator class and the default skip list are resolved lazily by their getters and cached in
 * fields.
 */
package com.telroria.tvdcc;

import com.telroria.oracle.plsql.validation.PLSQLValidator;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Properties;
import java.util.Vector;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;
import java.util.stream.Collectors;

/**
 * Parse command line arguments.
 */
public class CliArguments {

	/**
	 * Name-to-value pairs from the command line come first; values from the property file are
	 * added only for names still missing, so command-line values win.
	 */
	private Properties definedProps;
	/**
	 * Files named by the propertyfile entry; because definedProps holds one value per name, at
	 * most one file is ever added here.
	 */
	private Vector<String> propertyFiles;

	// Parameter
	private String path;
	private String filter; // regular expression like \\.(sql|pks|pkb|pkg|prc|fnc)$ or ^trg_.*
	private String output; // aggregated report
	private String template; // XSLT stylesheet
	private String check; // checked checks, a comma separated list of: 1010, 1020, 1020, 1030, 1040, ... e.g. 1010, critical or 9100
	private String skip; // not checked, a comma separated list 1010, 1020, 1020, 1030, 1040, ... or blocker, critical, minor
	private Integer timeout; // maximum allowed seconds to process a file
	private Integer threads; // number of threads used
	private Integer complexity; // maximum cyclomatic complexity to trigger a warning
	private boolean cleanup;
	private boolean excel;
	private boolean html;
	private boolean json;
	private boolean transonly;
	private boolean nosonar;
	private boolean genmodel;
	private String license;
	private String validator;
	/**
	 * Loaded class for validator, filled eagerly by setValidator or lazily by getValidatorClass,
	 * and reused by getSkip to build the default skip list.
	 */
	private Class<? extends PLSQLValidator> validatorClass;
	private LicenseProvider licenseProvider;
	/**
	 * Raw arguments, kept for parseArguments, which reads them once from the constructor.
	 */
	private final String[] args;
	
	
	/**
	 * Replaced in the static block by the last-modified time of this class's code source,
	 * formatted with a time zone offset.
	 */
	private static String IMPLEMENTATION_DATE  ="0000-00-00 00:00:00";
    public static String IMPLEMENTATION_VERSION ="5.x.x";
    
    //This static block reads the modification date of the executing tvdcc.jar, hence being the implementation date of this tvdcc version 
    static {
    	// I/O failures while reading the jar are ignored, which leaves whatever was already
    	// assigned, so the date can be set while the version keeps its initial text.
    	try {
    		File file = new File(CliArguments.class
    				.getProtectionDomain()
    				.getCodeSource()
    				.getLocation()
    				.toURI());
    		 SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
    		 // SimpleDateFormat.format accepts the long from lastModified as a Number;
    		 // File.lastModified returns 0 for a file that does not exist.
    		 IMPLEMENTATION_DATE = dateFormat.format(file.lastModified());
    		 // The manifest is read only when the code source has exactly this jar file name; when
    		 // running from a class directory the version keeps its initial value.
    		 if ("tvdcc.jar".equals(file.getName())) {
    			 FileInputStream fis = new FileInputStream(file);
    			 JarInputStream jis = new JarInputStream(fis);
    			 Manifest mf = jis.getManifest();
    			 // Strips the snapshot suffix, for example "5.2.0-SNAPSHOT" becomes "5.2.0", so
    			 // the version compared against the license bound in validate carries no suffix.
    			 IMPLEMENTATION_VERSION=mf.getMainAttributes().getValue("Implementation-Version").replace("-SNAPSHOT","");
    			 jis.close();
    		 }
    	} catch (IOException e) {
    	} catch (URISyntaxException e) {
			// A malformed location URI is only printed; both static values then keep their initial
			// text.
			e.printStackTrace();
		}    	
    }

    /**
     * Inner Exception class for this class
     */
    private class TvdCCException extends RuntimeException
    {
		private static final long serialVersionUID = -8519968553442048941L;

		/**
		 * Setters throw this type so that callSetterMethodForProperty can tell a validation
		 * message apart from other reflection failures and pass that message on unchanged.
		 */
		public TvdCCException(String ex)
        {
            super(ex);
        }
    }
    
    /**
     * Defaults are assigned before parsing, so any name given on the command line or in the
     * property file overrides them.
     */
    public CliArguments(String[] args) throws Exception {
    	definedProps = new Properties();
    	propertyFiles = new Vector<>(1);
    	// The default filter matches file names ending in one of the listed extensions; for
    	// example "pkg_a.pkb" matches while "notes.txt" does not.
    	filter = "\\.(sql|prc|fnc|pks|pkb|trg|vw|tps|tpb|tbp|plb|pls|rcv|spc|typ|aqt|aqp|ctx|dbl|tab|dim|snp|con|collt|seq|syn|grt|sp|spb|sps|pck|md|mdown)$";
    	output = "./tvdcc_report.html";
    	template = "html.xsl";
    	check = "";
    	skip = "";
    	timeout = 10;
    	threads = 1;
    	complexity = 10;
    	cleanup = true;
    	excel = true;
    	html = true;
    	json = true;
    	transonly = false;
    	nosonar = true;
    	genmodel = false;
    	validator = "com.telroria.tvdcc.validators.TelroriaGuidelines3";
    	validatorClass = null;
        this.args = args;
        parseArguments();
    }
    
    /**
     * With no arguments or with a help flag, usage is printed and the method returns before any
     * setter or validate runs, so path stays null and all defaults remain.
     */
    private void parseArguments() throws Exception   {
        if (args.length == 0) {
            printUsage();
            return;
        }
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            if (arg.equals("-help") || arg.equals("-h") || arg.equals("-?")) {
                printUsage();
                return;
            }
            else if (arg.indexOf("=") > -1) {
            	String name = arg;
            	String value = null;
            	int posEq = name.indexOf("=");
            	if (posEq > 0) {
            		value = name.substring(posEq + 1);
            		name = name.substring(0, posEq);
            	}
            	else {
            		if (i >= args.length - 1) {
            			throw new TvdCCException("Missing value for property "+name);
            		}
            		value = args[++i];
            	}
            	// A repeated name overwrites the earlier value, so the last occurrence on the
            	// command line wins.
            	definedProps.put(name, value);
            	continue;
            }
            else {
                String msg = "Unknown argument: " + arg;
                throw new TvdCCException(msg);
            }
        }
        
        // Only the propertyfile entry is gathered here; files are loaded after every argument has
        // been read, so its position on the command line does not matter.
        Enumeration<?> propertyNames = definedProps.propertyNames();
        while (propertyNames.hasMoreElements()) {
        	String name = (String) propertyNames.nextElement();
        	if (name.equals("propertyfile")) {
        		addPropertyfile(definedProps.getProperty(name));
        	}
        }
    	for (int propertyFileIndex = 0; propertyFileIndex < propertyFiles.size(); propertyFileIndex++) {
            String filename = propertyFiles.elementAt(propertyFileIndex);
            Properties props = new Properties();
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(filename);
                // Failure to open or read the file stops parsing, and the stream is closed in
                // finally whether or not loading succeeded.
                props.load(fis);
            } catch (IOException e) {
                throw new TvdCCException("Could not load property file "+filename+": "+e.getMessage());
            } finally {
                if (fis != null) {
                    try { fis.close(); } catch (IOException e) { }
                }
            }
            propertyNames = props.propertyNames();
            while (propertyNames.hasMoreElements()) {
                String name = (String) propertyNames.nextElement();
                // Names already present are kept, so a property file can only add settings; the
                // file's own propertyfile entry is never applied, because that name is already
                // defined.
                if (definedProps.getProperty(name) == null) {
                	definedProps.put(name, props.getProperty(name));
                }
            }
        }
        
		// Setters run in the enumeration order of Properties, which is not the argument order, so
		// no setter may rely on another having run first.
		propertyNames = definedProps.propertyNames();
        while (propertyNames.hasMoreElements()) {
            String name = (String) propertyNames.nextElement();
            if (!name.equals("propertyfile")) {
            	callSetterMethodForProperty(name);
            }
        }
        // Validation follows the setters so that it sees the final values of path, cleanup, the
        // output flags and license.
        validate();
    }
   
   /**	
    * calls the setter method for the given property with its value
    */
    private void callSetterMethodForProperty(String name) {
    	// Values are trimmed, so trailing blanks after a value in a property file are dropped
    	// before the setter sees it.
    	String value = definedProps.getProperty(name).trim();
    	// Only the first letter is upper-cased: "path" becomes "setPath" and so does "Path", but
    	// "PATH" becomes "setPATH", which matches no setter.
    	String setterMethod = "set" + name.toUpperCase().substring(0, 1) + name.substring(1);
        try {
			// getDeclaredMethod finds the private setters declared in this class that take one
			// String, and setAccessible is required because they are private.
			Method method = getClass().getDeclaredMethod(setterMethod, String.class);
			method.setAccessible(true);
			method.invoke(this, value);
		} catch (Exception e) {
		    // invoke wraps a setter's exception in InvocationTargetException, so getCause exposes
		    // a TvdCCException thrown by the setter and only its message is kept; any other
		    // failure, such as a name with no matching setter, produces the unknown-option message
		    // that names the option and its value.
		    if (e.getCause() instanceof TvdCCException) {
		        throw new RuntimeException(e.getCause().getMessage());
		    } else {
				throw new RuntimeException("Unknown option \""+name+"\". Cannot set value \""+value+"\". Use -? to list valid options.");
			}
		}
    }
    
    /**
     * print usage of this cli tool
     */
    public void printUsage() {
        String nl = System.getProperty("line.separator");
        StringBuffer msg = new StringBuffer();
        msg.append("usage: tvdcc path=<path> [options]" + nl + nl);
        msg.append("mandatory arguments: " + nl);
        msg.append("  path=<path>            path to directory containing files to be checked, e.g ./mysourceDir" + nl + nl);
        msg.append("options: " + nl);
        msg.append("  -help, -h, -?          print this message" + nl);
        msg.append("  filter=<filter>        regular expression to filter files, e.g. \"myfile.sql\" or \"(pks|pkb|pkg)$\" or \"^((?!guideline_7210_65).)*$\"" + nl);
        msg.append("  timeout=<seconds>      maximum seconds allowed to load and parse a file, e.g. 10" + nl);
        // parseArguments prints usage before any setter runs, so threads is still 1 there; this
        // line appears only when printUsage is called after threads has been set above 1.
        if (threads.intValue() > 1) {
            msg.append("  threads=<amount>       number of threads used to process files, default 1" + nl);
        }
        msg.append("  complexity=<value>     list PL/SQL units with cyclomatic complexity greater than this value, e.g. 10" + nl);
        msg.append("  output=<name>          file name incl. path of output file, e.g ./myreport.html or ./myreport.xlsx" + nl);        
        msg.append("  template=<name>        file name incl. path of XSL stylesheet to create HTML output, e.g ./myhtml.xsl" + nl);        
        msg.append("  excel={true|false}     create Excel output file, default is true" + nl);
        msg.append("  html={true|false}      create HTML output file, default is true" + nl);
        msg.append("  json={true|false}      create SonarQube generic issue import JSON file, default is true" + nl);
        msg.append("  transonly={true|false} transform temporary XML file only, default is false" + nl);
        msg.append("  cleanup={true|false}   remove temporary XML file, default is true" + nl);
        msg.append("  check=<list>           comma separated list of guidelines, severities, characteristics to be checked," + nl);
        msg.append("                         e.g. \"blocker, critical, major, efficiency, 1040\", default all guidelines" + nl);
        msg.append("                         guidelines: 1010, 1020, 1030, 1040, ..., 8410, 8510" + nl);
        msg.append("                         severities: blocker, critical, major, minor, info" + nl);
        msg.append("                         characteristics: changeability, efficiency, maintainability, portability," + nl);
        msg.append("                                          reliability, reusability, security, testability" + nl);
        msg.append("                         invalid values are ignored" + nl);
        msg.append("  skip=<list>            comma separated list of guidelines, serverities, characteristics not to be checked," + nl);
        msg.append("                         e.g. \"7460, info, portability, testability\", invalid values are ignored" + nl);
        msg.append("                         skips disabled guidelines when empty" + nl);
        msg.append("  nosonar=false          ignore \"-- NOSONAR\" marker comments (do not suppress warnings)" + nl);
        msg.append("  license=<name>         name incl. path to license file, default tvdcc.lic in the root folder" + nl);
        msg.append("  propertyfile=<name>    load properties from file, e.g. ./tvdcc.properties" + nl);
        msg.append("  validator=<name>       decendent of PLSQLValidator and implements PLSQLCopValidator interface, " + nl);
        msg.append("                         default is com.telroria.tvdcc.validators.TelroriaGuidelines3" + nl);
        msg.append("  genmodel={true|false}  generate SonarQube XML model files, default is false." + nl);
        
        System.out.println(msg.toString());
    }
    
    public String getPath() {
		return path;
	}
    public String getFilter() {
    	return filter;
    }
	public String getOutput() {
		return output;
	}
	public String getTemplate() {
		return template;
	}
	public String getCheck() {
		return check;
	}
	public String getSkip() {
		// An empty skip list is replaced by the validator's disabled guidelines and stored, so
		// later calls return the cached list; if no guideline is disabled the result is empty
		// again and is recomputed on the next call.
		if (skip == null || skip.isEmpty()) {
			validatorClass = getValidatorClass();
			PLSQLValidator validator;
			try {
				validator = validatorClass.getConstructor().newInstance();
				// Disabled guidelines are sorted by the text of their ids and the "G-" prefix is
				// removed; for example ids "G-7460" and "G-1050" give "1050,7460". This needs a
				// public no-argument constructor, and instantiation failures leave skip unchanged.
				skip = String.join(",", 
						validator.getGuidelines().values().stream().filter(g -> g.isDisabled())
						.sorted(Comparator.comparing(g-> validator.getGuidelineId(g.getId())))
						.map(g -> validator.getGuidelineId(g.getId()).replaceAll("G-", ""))
						.collect(Collectors.toList()));
			} catch (InstantiationException | IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
			}
		}
		return skip;
	}
	public Integer getTimeout() {
		return timeout;
	}
	public Integer getThreads() {
		return threads;
	}
	public Integer getComplexity() {
		return complexity;
	}
	public boolean isCleanup() {
		return cleanup;
	}
	public boolean isExcel() {
		return excel;
	}
	public boolean isHtml() {
		return html;
	}
	public boolean isJson() {
		return json;
	}
	public boolean isTransonly() {
		return transonly;
	}
	public boolean isNosonar() {
		return nosonar;
	}
	public boolean isGenmodel() {
		return genmodel;
	}
	public String getLicense() {
		return license;
	}
	public String getValidator() {
		return validator;
	}
	public Class<? extends PLSQLValidator> getValidatorClass() {
		// Loads the class for the current validator name on first use; a load failure throws
		// TvdCCException here rather than returning null.
		if (validatorClass == null) {
			setValidator(validator);
		}
		return validatorClass;
	}
	public LicenseProvider getLicenseProvider() {
		return licenseProvider;
	}
	public static String getVersion() {
		// Combines the two static values as "version (date)", both fixed when the class loaded.
		return IMPLEMENTATION_VERSION + " ("+IMPLEMENTATION_DATE+")";
	}
	
	
	private void addPropertyfile(String propertyfile){
		propertyFiles.addElement(propertyfile);
	}
	
	/**
	 * Runs after every setter. With cleanup true the temporary XML file is deleted, so at least
	 * one of excel, html or json must be enabled or no output would remain.
	 */
	private void validate() throws Exception{
		if (path == null || path.length() == 0) {
			throw new TvdCCException("path must be set.");
		}
		if (cleanup && !excel && !html && !json) {
			throw new TvdCCException("Please ensure that your parameter settings allow the .xml file to be kept or a .html or .xlsx or .json file to be created. E.g. set cleanup=false.");
		}
		// A missing license setting, including an empty value ignored by setLicense, uses the
		// no-argument LicenseProvider.
		if (license == null) {
			licenseProvider = new LicenseProvider();
		} else {
			licenseProvider = new LicenseProvider(license);
		}
		// Adds 86,400,000 ms, one day, to the valid-thru time, so the run is refused only once the
		// current time is more than a day past it.
		if (licenseProvider.getValidThru().getTime() + 24 * 60 * 60 * 1000 < GregorianCalendar.getInstance().getTime().getTime()) {
			throw new TvdCCException("Sorry, license expired on " + licenseProvider.getValidThruString() + ".");
		}
		// Compares as text: the run is refused only when the license's version bound sorts before
		// the implementation version; for example bound "6" with version "5.3.1" passes.
		if (licenseProvider.getVersionLt().compareTo(IMPLEMENTATION_VERSION) < 0) {
			throw new TvdCCException("Sorry, license is valid for versions less than " + licenseProvider.getVersionLt() + " only.");
		}
	}	

	
	private void setPath (String path) {
		this.path = path;
	}
	private void setFilter (String filter) {
		this.filter = filter;
	}	
	private void setOutput (String output) {
		// Only these four extensions are accepted; for example "report.htm" is rejected while
		// "./out/report.xlsx" is kept.
		if (! output.endsWith(".html") && ! output.endsWith(".xlsx") && ! output.endsWith(".xml") && ! output.endsWith(".json")) {		
			throw new TvdCCException("invalid file extension for output file. Please use .html or .xlsx or .xml or .json.");
		}
		this.output = output;
	}
	private void setCheck (String check) {
		this.check = check;
	}	
	private void setSkip (String skip) {
		this.skip = skip;
	}	
	private void setTimeout (String timeout) {
		this.timeout = Integer.parseInt(timeout);
	}	
	private void setThreads (String threads) {
		// The range errors thrown inside try are caught by the same catch, so every invalid value,
		// such as "0", "65" or "abc", ends with the single combined message.
		try {
			this.threads = Integer.parseInt(threads);
			if (this.threads > 64) {
				throw new TvdCCException("number of threads must be less or equal to 64.");
			} else if (this.threads < 1) {
				throw new TvdCCException("number of threads must be greater or equal to 1.");
			}
		} catch (Exception e) {
			throw new TvdCCException("number of threads must be a numeric value and between 1 and 64.");
		}
	}	
	private void setComplexity (String complexity) {
		this.complexity = Integer.parseInt(complexity);
	}	
	private void setCleanup (String cleanup) {
		// The check is case-insensitive: "TRUE" and "False" are accepted, while anything else,
		// such as "yes" or "1", is rejected. The other boolean setters below follow the same rule.
		if (cleanup.compareToIgnoreCase("true") == 0) {
			this.cleanup = true;
		} else if (cleanup.compareToIgnoreCase("false") == 0) {
			this.cleanup = false;
		} else {
			throw new TvdCCException("<" + cleanup + "> is not a valid value for cleanup. Please pass true or false.");
		}
	}	
	private void setExcel (String excel) {
		if (excel.compareToIgnoreCase("true") == 0) {
			this.excel = true;
		} else if (excel.compareToIgnoreCase("false") == 0) {
			this.excel = false;
		} else {
			throw new TvdCCException("<" + excel + "> is not a valid value for excel. Please pass true or false.");
		}
	}	
	private void setHtml (String html) {
		if (html.compareToIgnoreCase("true") == 0) {
			this.html = true;
		} else if (html.compareToIgnoreCase("false") == 0) {
			this.html = false;
		} else {
			throw new TvdCCException("<" + html + "> is not a valid value for html. Please pass true or false.");
		}
	}	
	private void setJson (String json) {
		if (json.compareToIgnoreCase("true") == 0) {
			this.json = true;
		} else if (json.compareToIgnoreCase("false") == 0) {
			this.json = false;
		} else {
			throw new TvdCCException("<" + json + "> is not a valid value for json. Please pass true or false.");
		}
	}	
	private void setTransonly (String transonly) {
		if (transonly.compareToIgnoreCase("true") == 0) {
			this.transonly = true;
		} else if (transonly.compareToIgnoreCase("false") == 0) {
			this.transonly = false;
		} else {
			throw new TvdCCException("<" + transonly + "> is not a valid value for transonly. Please pass true or false.");
		}
	}	
	private void setNosonar (String nosonar) {
		if (nosonar.compareToIgnoreCase("true") == 0) {
			this.nosonar = true;
		} else if (nosonar.compareToIgnoreCase("false") == 0) {
			this.nosonar = false;
		} else {
			throw new TvdCCException("<" + nosonar + "> is not a valid value for nosonar. Please pass true or false.");
		}
	}	
	private void setGenmodel (String genmodel) {
		if (genmodel.compareToIgnoreCase("true") == 0) {
			this.genmodel = true;
		} else if (genmodel.compareToIgnoreCase("false") == 0) {
			this.genmodel = false;
		} else {
			throw new TvdCCException("<" + genmodel + "> is not a valid value for genmodel. Please pass true or false.");
		}
	}	
	private void setLicense (String license) {
		// An empty value, which trimming produces for "license=", is ignored, so license stays
		// null and validate falls back to the default provider.
		if (license != null && ! license.isEmpty()) {
			this.license = license;
		}
	}
	private void setTemplate (String template) {
		this.template = template;
	}
	private void setValidator(String validator) {
		try {
			// On success both the name and the class are taken from the loaded class, which keeps
			// them consistent. Any exception becomes a not-found TvdCCException, which
			// callSetterMethodForProperty passes on with its message.
			Class<? extends PLSQLValidator> validatorClass = PluginUtil.loadPluginJars(validator);
			this.validator = validatorClass.getName();
			this.validatorClass = validatorClass;
		} catch (Exception e) {
			throw new TvdCCException("Class <" + validator + "> not found. Please ensure class is in the classpath and a descendant of PLSQLValidator.");
		}
	}
    
}
