/*
 * Checks small shared helpers: comparing against the installed version, version-file errors,
 * per-class log levels and dropping leading data set qualifiers.
 */
package com.ibm.torrotix.zos.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.logging.log4j.Level;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CommonUtilTest {

    @TempDir
    Path dir;

    @Test
    void versionCheckReadsTheToolkitHomeAndComparesPartByPart() throws IOException {
        // Together these expectations require an installed version of at least 3.1.0 and below
        // 3.1.1.
        assertTrue(InstalledAgentVersion.isGreaterThanOrEqualTo("3.0.9"));
        assertTrue(InstalledAgentVersion.isGreaterThanOrEqualTo("3.1.0"));
        assertFalse(InstalledAgentVersion.isGreaterThanOrEqualTo("3.1.1"));
        // 10.0.0 failing shows the parts are compared as numbers; as text, "10" would sort below
        // "3".
        assertFalse(InstalledAgentVersion.isGreaterThanOrEqualTo("10.0.0"));
        assertTrue(InstalledAgentVersion.isGreaterThanOrEqualTo("7.10.0", "7.9.12"));
    }

    @Test
    void versionFileWithoutOrWithEmptyPropertyIsAnError() throws IOException {
        Path missing = Files.write(dir.resolve("missing"), "other=1\n".getBytes());
        Path empty = Files.write(dir.resolve("empty"), "installed.version=  \n".getBytes());
        // A missing property and a blank one give different exceptions, and a value of only spaces
        // counts as empty.
        assertThrows(PropertyNotFoundException.class, () -> InstalledAgentVersion.getInstalledVersion(missing.toString()));
        assertThrows(EmptyPropertyException.class, () -> InstalledAgentVersion.getInstalledVersion(empty.toString()));
    }

    @Test
    void logLevelsAreTakenFromValidLinesOnly() {
        // Only the String line takes effect: the class on the second line cannot be found,
        // Integer's lowercase level is not taken, and the last line has no equals sign, so Integer
        // stays at INFO.
        LogConfigurator.addClassesToLoggerMap("java.lang.String=DEBUG\nno.such.Class=ERROR\njava.lang.Integer=debug\nnoEquals");
        assertEquals(Level.DEBUG, LogConfigurator.configureLogger(String.class).getLevel());
        assertEquals(Level.INFO, LogConfigurator.configureLogger(Integer.class).getLevel());
    }

    @Test
    void hlqTrimmingDropsLeadingQualifiersUpToTheLast() {
        // Drops n leading qualifiers but never the last one, so 5 on A.B.C still leaves C, and 0
        // keeps the whole name.
        assertEquals("B.C", StringHelper.getDatasetNamePostIgnoringHlq("A.B.C", 1));
        assertEquals("C", StringHelper.getDatasetNamePostIgnoringHlq("A.B.C", 5));
        assertEquals("A.B.C", StringHelper.getDatasetNamePostIgnoringHlq("A.B.C", 0));
    }
}
