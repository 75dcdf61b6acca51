/*
 * Checks the licence gate of the command line in three cases: no licence file, a licence file
 * whose signature does not verify, and a licence that has expired. Each run must exit 1 with its
 * own message. The last case stubs LicenseProvider construction instead of reading a file.
 */
package com.telroria.tvdcc;

import static com.telroria.tvdcc.TestSupport.run;
import static com.telroria.tvdcc.TestSupport.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.when;

import java.io.File;
import java.nio.file.Path;
import java.util.Date;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mockito.MockedConstruction;
import org.mockito.Mockito;

class LicenseGateTest {

    /**
     * The signature value does not verify against the checker's key, so both the command line and
     * fromLicenseString must reject this text.
     */
    private static final String UNSIGNED = "licenshy=Yijltqr\nxocOoxxo=1\ntmiuxGtsn=5514-59-09\ntislmwrbr=BLsMKGo4jQa4d2XTa1s2qRn2d3x4zC5xJbSn5U8AmN2n5sTt6a8Ue0P7kF0rCj==\n";

    @TempDir
    Path dir;

    @Test
    void refusesToStartWithoutLicenseFile() throws Exception {
        // The licence is looked up beside the jar or class folder LicenseProvider was loaded from;
        // the assertion below makes the test depend on no tvdcc.lic lying in the build output.
        File home = new File(LicenseProvider.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile();
        assertFalse(new File(home, "tvdcc.lic").exists());
        String console = run("path=" + dir);
        assertTrue(console.startsWith("1\n"), console);
        assertTrue(console.contains("license file " + home + File.separator + "tvdcc.lic not found."), console);
    }

    @Test
    void refusesLicenseFileNotSignedForThePublicKey() throws Exception {
        Path license = write(dir, "tvdcc.lic", UNSIGNED);
        // The license option points the gate at this file instead of the default location.
        String console = run("path=" + dir, "license=" + license);
        assertTrue(console.startsWith("1\n"), console);
        assertTrue(console.contains("invalid license file."), console);
        // No "Parameters:" section is printed, so the gate stops the run before the parameters are
        // echoed.
        assertFalse(console.contains("Parameters:"), console);
        LicenseValidationException e = assertThrows(LicenseValidationException.class, () -> LicenseProvider.fromLicenseString(UNSIGNED));
        assertEquals("invalid license file.", e.getMessage());
    }

    @Test
    void refusesExpiredLicense() {
        try (MockedConstruction<LicenseProvider> license = Mockito.mockConstruction(LicenseProvider.class, (mock, context) -> {
            // getValidThru lies three days in the past, but the message prints getValidThruString,
            // so the date in it comes from the stub and not from the Date.
            when(mock.getValidThru()).thenReturn(new Date(System.currentTimeMillis() - 3L * 24 * 60 * 60 * 1000));
            when(mock.getValidThruString()).thenReturn("2000-01-01");
        })) {
            String console = run("path=" + dir);
            assertTrue(console.startsWith("1\n"), console);
            assertTrue(console.contains("Sorry, license expired on 2000-01-01."), console);
        }
    }
}
