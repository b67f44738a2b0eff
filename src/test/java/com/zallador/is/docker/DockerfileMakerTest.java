package com.zallador.is.docker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Dockerfile maker's base command as its main runs it, and its message when the instance is missing. */
class DockerfileMakerTest {

    @TempDir
    Path dir;

    @Test
    void writesTheBaseDockerfile() throws Exception {
        Path f = dir.resolve("Dockerfile");
        DockerfileMaker.main(new String[] {"base", "-i", "default", "-p", "5555", "-pkg", "WmRoot,Sample", "-f", f.toString()});
        String d = Files.readString(f);
        assertTrue(d.contains("EXPOSE 5555"), d);
        assertTrue(d.contains("packages/Sample"), d);
    }

    @Test
    void withoutAnInstanceItSaysWhatIsRequired() {
        Params p = new Params(new String[] {"base", "-p", "5555", "-f", dir.resolve("D").toString()});
        Exception e = assertThrows(IllegalArgumentException.class, () -> new DockerfileMaker(p.filename).makeDockerFile_Base(p));
        assertEquals("An instance (-i), ports (-p) and a file name (-f) are required", e.getMessage());
    }
}
