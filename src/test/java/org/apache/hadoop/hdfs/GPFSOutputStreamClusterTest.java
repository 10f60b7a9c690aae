/*
 * Runs GPFSOutputStream against a one-DataNode MiniDFSCluster shared by every test in the class,
 * and checks each file by reading it back through the cluster's file system. Each test builds its
 * DFSClient with its own client context name, so a DomainSocketFactory, and any path state it
 * records, is not shared between tests. The static helpers (create, append, writeAndClose, bytes,
 * concat) are also used by GPFSOutputStreamTest. One test puts a StandInDataNode on a domain
 * socket beside the real DataNode to see how the stream handles a refused request.
 */
package org.apache.hadoop.hdfs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.EnumSet;
import java.util.Random;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.CreateFlag;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.hdfs.client.GpfsClientConfigKeys;
import org.apache.hadoop.hdfs.gpfs.StandInDataNode;
import org.apache.hadoop.hdfs.gpfs.StandInNameNode;
import org.apache.hadoop.hdfs.shortcircuit.DomainSocketFactory;
import org.apache.hadoop.hdfs.shortcircuit.GPFSDomainSocketUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * GPFSOutputStream against a real MiniDFSCluster, where it can't short-circuit and writes through
 * the regular pipeline.
 */
public class GPFSOutputStreamClusterTest {

    /**
     * Block size of 1024 bytes, so a file of a few KB spans several blocks.
     */
    static final int BLOCK = 1024;

    private static MiniDFSCluster cluster;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void startCluster() throws IOException {
        Configuration conf = new HdfsConfiguration();
        conf.set(MiniDFSCluster.HDFS_MINIDFS_BASEDIR, new File("target/minidfs").getAbsolutePath());
        // The NameNode rejects a block size below its minimum, which defaults to 1 MB, so the
        // minimum is lowered to 0 to allow BLOCK.
        conf.setLong(DFSConfigKeys.DFS_NAMENODE_MIN_BLOCK_SIZE_KEY, 0);
        cluster = new MiniDFSCluster.Builder(conf).numDataNodes(1).build();
        cluster.waitActive();
    }

    @AfterClass
    public static void stopCluster() {
        cluster.shutdown();
    }

    /** a client with a ClientContext of its own, and so a DomainSocketFactory of its own */
    private DFSClient client(String context, String... settings) throws IOException {
        // Starts from DataNode 0's configuration so the client has the cluster's settings before
        // the test's own are added.
        Configuration conf = new HdfsConfiguration(cluster.getConfiguration(0));
        conf.set(GpfsClientConfigKeys.DFS_CLIENT_CONTEXT, context);
        // settings are name/value pairs; with an odd count, settings[i + 1] throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < settings.length; i += 2) {
            conf.set(settings[i], settings[i + 1]);
        }
        return new DFSClient(cluster.getURI(), conf);
    }

    static DFSOutputStream create(DFSClient client, String src) throws IOException {
        // Replication 1 matches the single DataNode, and the checksum comes from the client's own
        // settings.
        return GPFSOutputStream.newStreamForCreate(client, src, FsPermission.getFileDefault(), EnumSet.of(CreateFlag.CREATE), true, (short) 1, BLOCK, null, client.getConf().createChecksum(null), null, null);
    }

    static DFSOutputStream append(DFSClient client, String src, CreateFlag... flags) throws IOException {
        // Any extra flags, such as NEW_BLOCK, join APPEND in the set; with none given it holds
        // APPEND alone.
        return GPFSOutputStream.newStreamForAppend(client, src, EnumSet.of(CreateFlag.APPEND, flags), null, client.getConf().createChecksum(null), null);
    }

    static DFSOutputStream writeAndClose(DFSOutputStream out, byte[] data) throws IOException {
        out.write(data);
        out.close();
        // Returns the closed stream so a caller can check which class was created.
        return out;
    }

    static byte[] bytes(int n, long seed) {
        byte[] b = new byte[n];
        // A seeded Random makes bytes(n, seed) repeatable, so a test can build the expected array
        // again, as with bytes(10, 4) at the read-back check.
        new Random(seed).nextBytes(b);
        return b;
    }

    static byte[] concat(byte[]... parts) {
        java.io.ByteArrayOutputStream all = new java.io.ByteArrayOutputStream();
        for (byte[] p : parts) {
            all.write(p, 0, p.length);
        }
        return all.toByteArray();
    }

    private static byte[] read(String src) throws IOException {
        return DFSTestUtil.readFileBuffer(cluster.getFileSystem(), new Path(src));
    }

    @Test
    public void withoutSocketPathCreateAndAppendGoThroughThePipeline() throws IOException {
        byte[] first = bytes(1500, 1), second = bytes(700, 2), third = bytes(300, 3);
        try (DFSClient client = client("fallback")) {
            // With short-circuit write left enabled the stream is a GPFSOutputStream even though
            // no domain socket path is set, and the read-back shows its data still reached the
            // file.
            assertSame(GPFSOutputStream.class, writeAndClose(create(client, "/fallback"), first).getClass());
            assertArrayEquals(first, read("/fallback"));

            writeAndClose(append(client, "/fallback"), second);
            // NEW_BLOCK puts the third part in a fresh block instead of the partly filled last
            // one; the read-back checks only that the bytes follow each other in order.
            writeAndClose(append(client, "/fallback", CreateFlag.NEW_BLOCK), third);
        }
        assertArrayEquals(concat(first, second, third), read("/fallback"));
    }

    @Test
    public void settingsChooseAndSizeTheStream() throws IOException {
        try (DFSClient client = client("disabled", GpfsClientConfigKeys.GPFS_SHORT_CIRCUIT_WRITE_ENABLED_KEY, "false")) {
            // With the enabled key false, create returns a plain DFSOutputStream.
            assertSame(DFSOutputStream.class, writeAndClose(create(client, "/disabled"), bytes(10, 4)).getClass());
        }
        assertArrayEquals(bytes(10, 4), read("/disabled"));

        // Each row sets one value alone, with the other setting at its default; a buffer size of
        // 32 or a count of 4 must each make create fail.
        String[][] tooSmall = {{GpfsClientConfigKeys.GPFS_SHORT_CIRCUIT_WRITE_BUFFER_SIZE_KEY, "32"}, {GpfsClientConfigKeys.GPFS_SHORT_CIRCUIT_WRITE_BUFFER_COUNT_KEY, "4"}};
        for (String[] setting : tooSmall) {
            try (DFSClient client = client("small", setting)) {
                // An IOException from building the client or from create is caught below, and its
                // message must say the setting is too small.
                create(client, "/small-" + setting[1]);
                fail("created with " + setting[0] + "=" + setting[1]);
            } catch (IOException e) {
                assertTrue(e.getMessage(), e.getMessage().contains("is too small"));
            }
        }
    }

    @Test
    public void refusedByTheDataNodeFallsBackAndMarksThePath() throws IOException {
        int xferPort = cluster.getDataNodes().get(0).getXferPort();
        String socketPath = new File(tmp.getRoot(), "dn._PORT.sock").getPath();
        byte[] data = bytes(1500, 5);
        // The StandInDataNode asks its own fresh StandInNameNode for the block, which knows none
        // of the cluster's blocks, so every request is answered with ERROR.
        try (StandInDataNode dataNode = new StandInDataNode(new StandInNameNode(tmp.getRoot(), BLOCK, xferPort), socketPath, xferPort);
                DFSClient client = client("refused", GpfsClientConfigKeys.DFS_DOMAIN_SOCKET_PATH_KEY, socketPath)) {
            writeAndClose(create(client, "/refused"), data);

            DomainSocketFactory.PathInfo info = new GPFSDomainSocketUtils(client).getPathInfo(new InetSocketAddress("127.0.0.1", xferPort), client.getConf().getShortCircuitConf());
            // After the refusal the client has marked this DataNode's socket path as disabled for
            // short circuit.
            assertEquals(DomainSocketFactory.PathState.SHORT_CIRCUIT_DISABLED, info.getPathState());
            // 1500 bytes in 1024-byte blocks make two blocks (1024 + 476) written through the
            // pipeline.
            assertEquals(2, client.getLocatedBlocks("/refused", 0).locatedBlockCount());
        }
        assertArrayEquals(data, read("/refused"));
    }
}
