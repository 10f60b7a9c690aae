/*
 * Tests short-circuit writes without a cluster: each test starts a StandInNameNode over a
 * temporary gpfs folder and a StandInDataNode on a domain socket, and builds a DFSClient directly
 * on the NameNode's ClientProtocol proxy. Written data is checked by reading the GPFS file
 * directly, and block lengths by what the StandInNameNode recorded. Helpers read /proc/self/fd to
 * count open descriptors and scan thread names to see whether this client's worker thread is
 * alive, so these tests need Linux. The client uses 8 buffers of 64 bytes, far smaller than a
 * block.
 */
package org.apache.hadoop.hdfs;

import static org.apache.hadoop.hdfs.GPFSOutputStreamClusterTest.BLOCK;
import static org.apache.hadoop.hdfs.GPFSOutputStreamClusterTest.append;
import static org.apache.hadoop.hdfs.GPFSOutputStreamClusterTest.bytes;
import static org.apache.hadoop.hdfs.GPFSOutputStreamClusterTest.concat;
import static org.apache.hadoop.hdfs.GPFSOutputStreamClusterTest.create;
import static org.apache.hadoop.hdfs.GPFSOutputStreamClusterTest.writeAndClose;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.CreateFlag;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.hdfs.client.GpfsClientConfigKeys;
import org.apache.hadoop.hdfs.client.HdfsDataOutputStream.SyncFlag;
import org.apache.hadoop.hdfs.gpfs.StandInDataNode;
import org.apache.hadoop.hdfs.gpfs.StandInNameNode;
import org.apache.hadoop.hdfs.protocol.LocatedBlock;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * GPFSOutputStream's short-circuit write, against the stand-in NameNode and DataNode.
 */
public class GPFSOutputStreamTest {

    /**
     * No TCP listener is opened on this port; it only fills the DataNode's id and replaces _PORT
     * in the socket path.
     */
    private static final int XFER_PORT = 50010;
    /**
     * Counts up across the whole run, because JUnit makes a new instance for each test; this gives
     * every client a context name no earlier test used.
     */
    private static int contexts;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private StandInNameNode nameNode;
    private StandInDataNode dataNode;
    private DFSClient client;

    @Before
    public void start() throws IOException {
        nameNode = new StandInNameNode(tmp.newFolder("gpfs"), BLOCK, XFER_PORT);
        String socketPath = new File(tmp.getRoot(), "dn._PORT.sock").getPath();
        dataNode = new StandInDataNode(nameNode, socketPath, XFER_PORT);
        client = client(socketPath, 64);
    }

    private DFSClient client(String socketPath, int bufferSize) throws IOException {
        Configuration conf = new HdfsConfiguration();
        conf.set(GpfsClientConfigKeys.DFS_CLIENT_CONTEXT, "short-circuit-" + contexts++);
        conf.set(GpfsClientConfigKeys.DFS_DOMAIN_SOCKET_PATH_KEY, socketPath);
        conf.setInt(GpfsClientConfigKeys.GPFS_SHORT_CIRCUIT_WRITE_BUFFER_SIZE_KEY, bufferSize);
        conf.setInt(GpfsClientConfigKeys.GPFS_SHORT_CIRCUIT_WRITE_BUFFER_COUNT_KEY, 8);
        // A null URI with an explicit proxy, so every NameNode call goes straight into
        // StandInNameNode.invoke with no RPC.
        return new DFSClient(null, nameNode.proxy(), conf, null);
    }

    @After
    public void stop() throws IOException {
        client.close();
        dataNode.close();
    }

    private byte[] gpfs(String src) throws IOException {
        return Files.readAllBytes(nameNode.gpfsFile(src).toPath());
    }

    private List<Long> lengths(String src) throws IOException {
        List<Long> lengths = new ArrayList<>();
        for (LocatedBlock b : nameNode.blocks(src)) {
            lengths.add(b.getBlockSize());
        }
        return lengths;
    }

    private static List<Long> list(long... lengths) {
        List<Long> list = new ArrayList<>();
        for (long l : lengths) {
            list.add(l);
        }
        return list;
    }

    @Test
    public void createWritesStraightIntoTheGpfsFile() throws IOException {
        // Socket descriptors open before writing; the final check requires every socket open
        // afterwards to be in this list, so the stream leaves no domain socket open.
        List<String> sockets = descriptors("socket:");
        byte[] data = bytes(2500, 1);
        assertSame(GPFSOutputStream.class, writeAndClose(create(client, "/f"), data).getClass());
        assertArrayEquals(data, gpfs("/f"));
        // 2500 bytes at 1024 per block: 1024 + 1024 + 452.
        assertEquals(list(BLOCK, BLOCK, 452), lengths("/f"));
        assertTrue(nameNode.isComplete("/f"));

        // A file closed without writing gets no block, yet it is still completed.
        create(client, "/empty").close();
        assertEquals(0, gpfs("/empty").length);
        assertEquals(list(), lengths("/empty"));
        assertTrue(nameNode.isComplete("/empty"));
        assertTrue(sockets.containsAll(descriptors("socket:")));
    }

    @Test
    public void blockFilledByTheBufferThatOpenedItHasFullLength() throws IOException {
        // With the buffer size equal to BLOCK, each buffer exactly fills the block it opened, and
        // each of the three blocks must be recorded at its full 1024 bytes.
        try (DFSClient sameSize = client(new File(tmp.getRoot(), "dn._PORT.sock").getPath(), BLOCK)) {
            writeAndClose(create(sameSize, "/f"), bytes(3 * BLOCK, 2));
        }
        assertEquals(list(BLOCK, BLOCK, BLOCK), lengths("/f"));
    }

    @Test
    public void appendFollowsTheOldBytes() throws IOException {
        byte[] first = bytes(1500, 3), second = bytes(700, 4), third = bytes(300, 5);
        writeAndClose(create(client, "/f"), first);
        writeAndClose(append(client, "/f"), second);
        writeAndClose(append(client, "/f", CreateFlag.NEW_BLOCK), third);
        assertArrayEquals(concat(first, second, third), gpfs("/f"));
        // 1500 bytes make 1024 + 476; the 700 appended fill the last block with 548 and put 152 in
        // a new one; NEW_BLOCK gives the last 300 a block of their own.
        assertEquals(list(BLOCK, BLOCK, 152, 300), lengths("/f"));
    }

    @Test
    public void hflushWritesAndHsyncReportsTheLength() throws IOException {
        DFSOutputStream out = create(client, "/f");
        out.write(bytes(100, 6));
        out.hflush();
        // After hflush the bytes are already in the GPFS file, before close.
        assertArrayEquals(bytes(100, 6), gpfs("/f"));
        out.write(bytes(1500, 7));
        out.hsync(EnumSet.of(SyncFlag.UPDATE_LENGTH));
        // UPDATE_LENGTH makes fsync set the last block's length, so the file length is 1024 + 576
        // = 1600 while the file is still open and incomplete.
        assertEquals(1600, client.getFileInfo("/f").getLen());
        assertFalse(nameNode.isComplete("/f"));
        out.close();
    }

    @Test
    public void abortStopsTheWorkerAndClosesTheDescriptor() throws IOException {
        DFSOutputStream out = create(client, "/f");
        out.write(bytes(300, 8));
        out.hflush();
        // Exactly one descriptor is open on the GPFS file after hflush: the one the DataNode sent.
        assertEquals(1, descriptorsOf(nameNode.gpfsFile("/f")));

        // Aborts every stream this client has open.
        client.closeAllFilesBeingWritten(true);
        assertEquals(0, descriptorsOf(nameNode.gpfsFile("/f")));
        assertFalse(workerRunning());
        assertFalse(nameNode.isComplete("/f"));
        try {
            out.flush();
            fail("flushed after abort");
        } catch (IOException expected) {
        }
        try {
            out.close();
            fail("closed after abort");
        } catch (IOException expected) {
        }
    }

    @Test
    public void hflushWaitsForItsOwnStreamOnly() throws Exception {
        CountDownLatch go = new CountDownLatch(1);
        // The progress callback blocks until go is counted down, so this stream stalls wherever it
        // reports progress.
        DFSOutputStream slow = GPFSOutputStream.newStreamForCreate(client, "/slow", FsPermission.getFileDefault(), EnumSet.of(CreateFlag.CREATE), true, (short) 1, BLOCK, () -> {
            try {
                go.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }, client.getConf().createChecksum(null), null, null);
        slow.write(bytes(100, 10));
        long[] flushed = new long[1];
        Thread waiter = new Thread(() -> {
            try {
                slow.hflush();
                flushed[0] = nameNode.gpfsFile("/slow").length();
            } catch (IOException e) {
                flushed[0] = -1;
            }
        });
        waiter.start();
        // Polls until the waiter is parked inside hflush, so the other stream's flush starts while
        // this one is still held.
        while (waiter.getState() != Thread.State.WAITING) {
            Thread.sleep(10);
        }
        DFSOutputStream other = create(client, "/other");
        other.write(bytes(10, 11));
        // This hflush must return while the slow stream is still held, showing that a flush waits
        // only for its own stream's data.
        other.hflush();
        waiter.join(500);
        // Releases the slow stream; flushed then holds the GPFS file length after its hflush, or
        // -1 if that hflush threw.
        go.countDown();
        waiter.join();
        assertEquals(100, flushed[0]);
        other.close();
        slow.close();
    }

    /**
     * The timeout bounds the polling loop that waits for the worker thread to end.
     */
    @Test(timeout = 20000)
    public void aFailedWriteIsThrownAndItsDescriptorAndLeaseReleased() throws Exception {
        // Close comes right after the write, so the failure is found during close.
        DFSOutputStream out = onFullDevice("/closed-at-once");
        out.write(bytes(10, 12));
        closeFailsAndReleases(out);

        out = onFullDevice("/closed-later");
        out.write(bytes(100, 13));
        // Polls until this client's worker thread has ended after its failed write, so close meets
        // a failure that was already recorded.
        while (workerRunning()) {
            Thread.sleep(10);
        }
        closeFailsAndReleases(out);

        // Here the failure surfaces at hflush, and the abort afterwards must still close the
        // descriptor.
        out = onFullDevice("/aborted");
        out.write(bytes(100, 14));
        try {
            out.hflush();
            fail("hflush after a failed write");
        } catch (IOException expected) {
        }
        client.closeAllFilesBeingWritten(true);
        assertEquals(0, descriptorsOf(new File("/dev/full")));
    }

    private void closeFailsAndReleases(DFSOutputStream out) throws IOException {
        try {
            out.close();
            fail("closed after a failed write");
        } catch (IOException expected) {
        }
        assertEquals(0, descriptorsOf(new File("/dev/full")));
        // An empty list of files being written shows the lease was released.
        assertTrue(client.isFilesBeingWrittenEmpty());
    }

    /** a new file whose GPFS file is /dev/full, on which every write fails */
    private DFSOutputStream onFullDevice(String src) throws IOException {
        DFSOutputStream out = create(client, src);
        Path file = nameNode.gpfsFile(src).toPath();
        // Swapped after create and before any write, so the descriptor the DataNode opens for
        // writing through this path is on /dev/full, where each write fails with ENOSPC.
        Files.delete(file);
        Files.createSymbolicLink(file, Paths.get("/dev/full"));
        return out;
    }

    private boolean workerRunning() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // The worker's name carries the client name, so only this client's worker matches,
            // whichever stream it serves.
            if (t.getName().equals("GPFSOutputStream Worker for " + client.getClientName())) {
                return true;
            }
        }
        return false;
    }

    /** how many of this process's descriptors are open on file */
    private static long descriptorsOf(File file) throws IOException {
        // toRealPath resolves symbolic links, so the path matches the targets under /proc/self/fd,
        // which are real paths.
        return descriptors(file.toPath().toRealPath().toString()).size();
    }

    /** the targets of this process's descriptors that start with prefix */
    private static List<String> descriptors(String prefix) throws IOException {
        // Each entry links to its target: an absolute path for a file, or a socket:[inode] name
        // for a socket.
        try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
            return fds.map(fd -> {
                try {
                    return Files.readSymbolicLink(fd).toString();
                } catch (IOException gone) {
                    // A descriptor closed between listing and reading, such as the one used to
                    // list the directory, gives an empty string, which the filter drops for any
                    // non-empty prefix.
                    return "";
                }
            }).filter(target -> target.startsWith(prefix)).collect(Collectors.toList());
        }
    }
}
