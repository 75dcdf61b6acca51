/*
 * Tests the Excel report in three dependent steps. A command-line run writes r.xlsx from the
 * intermediate r.xml, which cleanup=false keeps. The class's own main then builds a second
 * workbook from that r.xml. A later run with cleanup left at its default deletes r.xml.
 */
package com.telroria.tvdcc.transform;

import static com.telroria.tvdcc.TestSupport.PACKAGE_BODY;
import static com.telroria.tvdcc.TestSupport.run;
import static com.telroria.tvdcc.TestSupport.validLicense;
import static com.telroria.tvdcc.TestSupport.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telroria.tvdcc.LicenseProvider;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mockito.MockedConstruction;

class ExcelTransformationStrategyTest {

    @TempDir
    Path dir;

    private static Row row(XSSFWorkbook wb, String sheet, int row) {
        return wb.getSheet(sheet).getRow(row);
    }

    @Test
    void writesWorkbookFromCheckedFolderAndFromXmlByHand() throws Exception {
        write(dir, "pkg.pkb", PACKAGE_BODY);
        write(dir, "clean.sql", "SELECT 1 FROM dual;\n");
        Path xlsx = dir.resolve("r.xlsx");
        try (MockedConstruction<LicenseProvider> license = validLicense()) {
            // cleanup=false keeps r.xml, which the direct main call below reads.
            String console = run("path=" + dir, "output=" + xlsx, "html=false", "cleanup=false", "complexity=3");
            assertTrue(console.contains("transforming r.xml into r.xlsx... done."), console);
        }
        try (XSSFWorkbook wb = new XSSFWorkbook(xlsx.toFile())) {
            assertTrue(row(wb, "Summary", 0).getCell(0).getStringCellValue().startsWith("db* CODECOP Version"));
            // Row 0 of each sheet holds the headers; pkg.pkb is expected in row 1 with 1 in its
            // second column, and clean.sql in row 2.
            assertEquals("pkg.pkb", row(wb, "Files", 1).getCell(0).getStringCellValue());
            assertEquals(1, row(wb, "Files", 1).getCell(1).getNumericCellValue());
            assertEquals("clean.sql", row(wb, "Files", 2).getCell(0).getStringCellValue());
            // The named ranges span the header plus one row per item: three rows for the two
            // files, columns A to R.
            assertEquals("Files!$A$1:$R$3", wb.getName("FilesTable").getRefersToFormula());
            // PLSQLUnits has a single data row, for p, although ValidationTaskTest finds the
            // package body as a unit too; the range therefore ends at row 2.
            assertEquals("PLSQLUnits!$A$1:$K$2", wb.getName("UnitsTable").getRefersToFormula());
            // The first issue row carries G-3330 in column M and 17 in column B.
            assertEquals("G-3330", row(wb, "Issues", 1).getCell(12).getStringCellValue());
            assertEquals(17, row(wb, "Issues", 1).getCell(1).getNumericCellValue());
            assertEquals("p", row(wb, "PLSQLUnits", 1).getCell(1).getStringCellValue());
            assertEquals(4, row(wb, "PLSQLUnits", 1).getCell(8).getNumericCellValue());
            assertEquals(null, row(wb, "PLSQLUnits", 2));
        }

        // The arguments are the XML input and the workbook path; r.xml must remain afterwards.
        ExcelTransformationStrategy.main(new String[] { dir.resolve("r.xml").toString(), dir.resolve("m.xlsx").toString() });
        assertTrue(Files.exists(dir.resolve("m.xlsx")) && Files.exists(dir.resolve("r.xml")));

        try (MockedConstruction<LicenseProvider> license = validLicense()) {
            // No cleanup argument is given, so the default run is expected to print cleanup
            // completed and to delete r.xml.
            String console = run("path=" + dir, "output=" + xlsx, "html=false", "json=false");
            assertTrue(console.contains("cleanup completed."), console);
        }
        assertFalse(new File(dir.toFile(), "r.xml").exists());
    }
}
