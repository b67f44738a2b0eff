/*
 * Runs the converter's main on a copy of the example home, naming both Sample and the core package
 * WmRoot. Sample's addInts node must get a node.bin beside it, and its node.ndf must then decode
 * with the binary coder and still give svc_type java. The node copied into WmRoot must stay
 * unconverted.
 */
package com.wm.app.b2b.server.util;

import static org.junit.jupiter.api.Assertions.*;

import com.wm.app.b2b.server.testing.BehindLicence;
import com.wm.data.IDataUtil;
import com.wm.util.coder.IDataBinCoder;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The converter run as its main runs, on a package named on the command line. */
class XmlToBinConverterTest {

    @TempDir
    Path home;

    @Test
    void aNamedPackagesNodesBecomeBinaryAndCorePackagesAreLeft() throws Exception {
        BehindLicence.copyExampleHome(home);
        Path packages = home.resolve("packages");
        // WmRoot gets a copy of a real node, so its staying unconverted comes from the package
        // being core, not from it having nothing to convert.
        Files.createDirectories(packages.resolve("WmRoot/ns/x"));
        Files.copy(packages.resolve("Sample/ns/sample/math/addInts/node.ndf"), packages.resolve("WmRoot/ns/x/node.ndf"));
        XmlToBinConverter.main(new String[] {"-pkg", "Sample,WmRoot", "-pkgDir", packages.toString()});
        Path node = packages.resolve("Sample/ns/sample/math/addInts/node.ndf");
        assertTrue(Files.exists(node.resolveSibling("node.bin")));
        try (FileInputStream in = new FileInputStream(node.toFile())) {
            assertEquals("java", IDataUtil.getString(new IDataBinCoder().decode(in).getCursor(), "svc_type"));
        }
        assertFalse(Files.exists(packages.resolve("WmRoot/ns/x/node.bin")), "a core package is not converted");
    }
}
