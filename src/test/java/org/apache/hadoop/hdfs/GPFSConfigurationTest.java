/*
 * Checks GPFSConfiguration's XML output against an hdfs-site.xml written for each test. The
 * @Before step writes the file to a temporary folder and makes that folder visible through a class
 * loader wrapped around the thread's context loader; @After puts the old loader back so later
 * tests don't see the file. One test captures what main prints and checks each property's value,
 * final flag and source file. The other checks that writeXml keeps only the properties set by one
 * named resource, less any names it is told to leave out.
 */
package org.apache.hadoop.hdfs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GPFSConfigurationTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private ClassLoader loader;

    /** an hdfs-site.xml on the classpath that the configurations load */
    @Before
    public void siteFile() throws Exception {
        File conf = tmp.newFolder("conf");
        Files.write(new File(conf, "hdfs-site.xml").toPath(), ("<configuration>"
                + "<property><name>dfs.replication</name><value>2</value><final>true</final></property>"
                + "<property><name>gpfs.short-circuit-write.buffer-size</name><value>65536</value></property>"
                + "</configuration>").getBytes(StandardCharsets.UTF_8));
        loader = Thread.currentThread().getContextClassLoader();
        // Configuration takes the context class loader when it is constructed and looks up
        // resources such as hdfs-site.xml through it, so this must happen before any configuration
        // in the test is built.
        Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[] {conf.toURI().toURL()}, loader));
    }

    @After
    public void restore() {
        Thread.currentThread().setContextClassLoader(loader);
    }

    @Test
    public void mainPrintsEveryPropertyWithItsSource() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        // main prints to System.out, so its output is caught in a buffer; the finally puts the
        // real stream back even if main throws.
        System.setOut(new PrintStream(out));
        try {
            GPFSConfiguration.main(new String[0]);
        } finally {
            System.setOut(stdout);
        }
        String xml = new String(out.toByteArray(), StandardCharsets.UTF_8);
        // dfs.replication is marked final only in the generated site file, so both its value 2 and
        // its final flag show that file was loaded.
        assertTrue(xml.contains("<name>dfs.replication</name><value>2</value><final>true</final><source>hdfs-site.xml</source>"));
        assertTrue(xml.contains("<name>fs.defaultFS</name><value>file:///</value><final>false</final><source>core-default.xml</source>"));
        assertTrue(xml.contains("<source>hdfs-default.xml</source>"));
    }

    @Test
    public void writeXmlKeepsOnlyWhatOneFileSet() throws Exception {
        GPFSConfiguration conf = new GPFSConfiguration();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Only properties whose source is hdfs-site.xml are written, and the property without a
        // final element is written with final false.
        conf.writeXml(out, "hdfs-site.xml");
        assertEquals("<configuration>\n"
                + "<property><name>dfs.replication</name><value>2</value><final>true</final></property>\n"
                + "<property><name>gpfs.short-circuit-write.buffer-size</name><value>65536</value><final>false</final></property>\n"
                + "</configuration>", body(out));

        out.reset();
        // The name list is left out of the output, so only the buffer-size property remains.
        conf.writeXml(out, "hdfs-site.xml", new String[] {"dfs.replication"});
        assertEquals("<configuration>\n"
                + "<property><name>gpfs.short-circuit-write.buffer-size</name><value>65536</value><final>false</final></property>\n"
                + "</configuration>", body(out));
    }

    /** the document without its XML declaration */
    private static String body(ByteArrayOutputStream out) {
        String xml = new String(out.toByteArray(), StandardCharsets.UTF_8);
        // Cuts off the XML declaration so that its exact form takes no part in the comparison.
        return xml.substring(xml.indexOf("<configuration>"));
    }
}
