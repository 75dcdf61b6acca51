/*
 * Loads a signed license file, verifies its signature against an embedded public key and exposes
 * the limits and terms it grants. Each constructor ends in validate, so an instance exists only
 * after a successful check. In validate, fileExists locates the file, falling back to a classpath
 * resource copied to a temporary file; isValid checks the signature; the license options are then
 * copied into fields. License text supplied as a string is first written to a temporary file and
 * follows the same path.
 */
package com.telroria.tvdcc;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import javax.xml.transform.stream.StreamSource;

import org.apache.commons.io.FileUtils;

import starschema.slm4j.SignatureValidator;
import starschema.slm4j.SlmException;

public class LicenseProvider {

    /**
     * Encoded public key, passed as a string to the signature validator; a license verifies only
     * if it was signed with the matching private key.
     */
    private static final String PUBLIC_KEY =
        "MIIBuDCCASwGByqGSM44BAEwggEfAoGBAP1/U4EddRIpUt9KnC7s5Of2EbdSPO9EAMMeP4C2USZpRV1AIlH7WT2NWPq/xfW6MPbLm1Vs14E7"
        + "gB00b/JmYLdrmVClpJ+f6AR7ECLCT7up1/63xhv4O1fnxqimFQ8E+4P208UewwI1VBNaFpEy9nXzrith1yrv8iIDGZ3RSAHHAhUAl2BQjxU"
        + "jC8yykrmCouuEC/BYHPUCgYEA9+GghdabPd7LvKtcNrhXuXmUr7v6OuqC+VdMCz0HgmdRWVeOutRZT+ZxBxCBgLRJFnEj6EwoFhO3zwkyjMi"
        + "m4TwWeotUfI0o4KOuHiuzpnWRbqN/C/ohNWLx+2J6ASQ7zKTxvqhRkImog9/hWuWfBpKLZl6Ae1UlZAFMO/7PSSoDgYUAAoGBAPlybx+AmCFT"
        + "5nX56CUWNGXxwvaPg+bECAMJBh8lnjgUYpNlmbbV8aUiyk/Rvw3dYCIeuhrowBUqYtRx49iGH248CnCENmsJtz4bRMolHc6Rkw3dHt3BOQ3nsA"
        + "57b0li0ClnFOfqqHsucOkUHwWlJ1gbBIab0jrlpzXtu+Sef7fS";
    
    /**
     * Zero means the license grants no limit, and printLicense shows it as unlimited. Only options
     * present in the license overwrite these defaults.
     */
    private int maxFiles = 0;
    private int maxLines = 0;
    private int maxCommands = 0;
    private int maxBytes = 0;
    private String versionLt = "1";
    private Date validThru;
    private String filename;
    private String licensee;
    private String limitedTo;
    private SignatureValidator validator;
    /**
     * Temporary copy of the license, set when the text came from a string or from the classpath;
     * it is removed at JVM exit at the latest.
     */
    private File tmpLicenseFile;
    
    /**
     * Order matters: fileExists may repoint filename to a temporary copy, and isValid must check
     * that same file before the options are read.
     */
    private void validate() throws LicenseValidationException {
        if (fileExists()) {
            if (isValid()) {
                HashMap options = validator.getLicenseOptions();
                // Numeric options must be decimal integers. Any other text makes parseInt throw
                // NumberFormatException, which is not wrapped in LicenseValidationException.
                if (options.containsKey("maxFiles"))
                    this.maxFiles = Integer.parseInt((String) options.get("maxFiles"));
                if (options.containsKey("maxLines"))
                    this.maxLines = Integer.parseInt((String) options.get("maxLines"));
                if (options.containsKey("maxCommands"))
                    this.maxCommands = Integer.parseInt((String) options.get("maxCommands"));
                if (options.containsKey("maxBytes"))
                    this.maxBytes = Integer.parseInt((String) options.get("maxBytes"));
                if (options.containsKey("versionLt"))
                    this.versionLt = (String) options.get("versionLt");
                if (options.containsKey("validThru")) {
                    SimpleDateFormat df = new SimpleDateFormat();
                    // Parsed in the default time zone, so the date means midnight at the start of
                    // that day. The default lenient parsing rolls out-of-range fields over instead
                    // of rejecting them.
                    df.applyPattern("yyyy-MM-dd");
                    Date dt;
                    try {
                        dt = df.parse((String) options.get("validThru"));
                        this.validThru = dt;
                    } catch (ParseException e) {
                        throw new LicenseValidationException("Could not parse 'validThru' property in lincense file", e);
                    }
                }
                if (options.containsKey("licensee"))
                    this.licensee = (String) options.get("licensee");
                if (options.containsKey("limitedTo"))
                    this.limitedTo = (String) options.get("limitedTo");
                
                // Set at this point only when fileExists copied a classpath resource; that copy is
                // deleted as soon as its options have been read.
                if ( tmpLicenseFile != null) {
                    tmpLicenseFile.delete();
                }
            } else {
                throw new LicenseValidationException("invalid license file.");
            }
        } else {
            throw new LicenseValidationException("license file " + filename + " not found.");
        }
    }
    
    public LicenseProvider(String filename) throws LicenseValidationException {
        this.validator = new SignatureValidator();
        this.filename = filename;
        validate();
    }
    
    /**
     * Looks for tvdcc.lic in the parent of the location this class was loaded from, e.g.
     * /opt/tool/lib/tvdcc.lic for a class loaded from /opt/tool/lib/tool.jar.
     */
    public LicenseProvider() throws LicenseValidationException {
        this.validator = new SignatureValidator();
        try {
            File file = new File(LicenseProvider.class
                    .getProtectionDomain()
                    .getCodeSource()
                    .getLocation()
                    .toURI());
            filename = file.getParent().concat(File.separator).concat("tvdcc.lic");
            validate();
        } catch (URISyntaxException e) {
            throw new LicenseValidationException("Could not get URI of license file", e);
        }
    }

    /**
     * The text is written with the platform default charset. The temporary file is assigned only
     * after the constructor's validate has run, so validate does not delete it; deleteOnExit
     * removes it when the JVM ends.
     */
    public static LicenseProvider fromLicenseString(String license) throws LicenseValidationException {
        try {
            File temporaryLicenseFile = LicenseProvider.createTemporaryLicenseFile();
            FileUtils.write(temporaryLicenseFile, license, Charset.defaultCharset());
            LicenseProvider lp = new LicenseProvider(temporaryLicenseFile.getAbsolutePath());
            lp.tmpLicenseFile = temporaryLicenseFile;
            lp.tmpLicenseFile.deleteOnExit();
            return lp;
        } catch (IOException e) {
            throw new LicenseValidationException("Could not create temporary license file", e);
        }
    }
    
    /**
     * Returns true when any of the byte, command or line limits is positive or an expiry date is
     * set; a maxFiles limit alone does not count.
     */
    public boolean isTrialVersion() {
        if ( this.maxBytes <= 0 && this.maxCommands <= 0 && this.maxLines <= 0 && this.validThru == null) {
            return false;
        } else {
            return true;
        }
    }
    
    /**
     * Has a side effect: when the named file is missing, a classpath resource with the same file
     * name is copied to a temporary file and filename is repointed to it. An IOException during
     * the copy yields false.
     */
    public boolean fileExists() {
        File file = new File(filename);
        boolean found = false;
        if ( file.exists() ) {
            found = true;
        } else {
            // fall back to a license file with the same name on the classpath
            StreamSource stream = new StreamSource(this.getClass().getClassLoader().getResourceAsStream(file.getName())); 
            // A newly constructed StreamSource is never null, so the input stream is the real
            // test; getResourceAsStream returns null when no such resource exists.
            if ( stream != null && stream.getInputStream() != null) {
                try {
                    tmpLicenseFile = LicenseProvider.createTemporaryLicenseFile();
                    FileUtils.copyInputStreamToFile(stream.getInputStream(), tmpLicenseFile);
                    filename = tmpLicenseFile.getAbsolutePath();
                    tmpLicenseFile.deleteOnExit();
                    found = true;
                } catch (IOException e) {
                    found = false;
                }
            }
        }
        return found;
    }
    
    private static File createTemporaryLicenseFile() throws IOException {
        // createTempFile makes a uniquely named empty file in the system temporary directory with
        // the given prefix and suffix.
        File tmpLicFile = File.createTempFile("tvdcc_",".lic");
        return tmpLicFile;
    }
    
    /**
     * Any SlmException from the signature check is reported as an invalid license instead of being
     * thrown.
     */
    public boolean isValid() {
        try {
            return validator.verifyLicenseWithString(LicenseProvider.PUBLIC_KEY, filename);
        } catch (SlmException e) {
            return false;
        }
    }

    public int getMaxFiles() {
        return maxFiles;
    }

    public int getMaxLines() {
        return maxLines;
    }

    public int getMaxCommands() {
        return maxCommands;
    }

    public int getMaxBytes() {
        return maxBytes;
    }

    public Date getValidThru() {
        return validThru;
    }
    
    /**
     * Uses the same yyyy-MM-dd pattern as parsing, so a parsed date prints back as its original
     * text; returns an empty string when no expiry date was set.
     */
    public String getValidThruString() {
        if ( this.validThru != null) {
            SimpleDateFormat df = new SimpleDateFormat();
            df.applyPattern("yyyy-MM-dd");
            return df.format(validThru);
        } else {
            return "";
        }
    }

    public String getLicensee() {
        return licensee;
    }
    
    public String getLimitedTo() {
        return limitedTo;
    }

    public String getVersionLt() {
        return versionLt;
    }

}
