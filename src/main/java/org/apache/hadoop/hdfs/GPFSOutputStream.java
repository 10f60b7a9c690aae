package org.apache.hadoop.hdfs;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetSocketAddress;
import java.nio.BufferOverflowException;
import java.nio.channels.ClosedChannelException;
import java.util.EnumSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.hadoop.fs.CreateFlag;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.hdfs.client.GpfsClientConfigKeys;
import org.apache.hadoop.hdfs.client.HdfsDataOutputStream;
import org.apache.hadoop.hdfs.net.DomainPeer;
import org.apache.hadoop.hdfs.net.Peer;
import org.apache.hadoop.hdfs.protocol.DSQuotaExceededException;
import org.apache.hadoop.hdfs.protocol.DatanodeInfo;
import org.apache.hadoop.hdfs.protocol.ExtendedBlock;
import org.apache.hadoop.hdfs.protocol.HdfsFileStatus;
import org.apache.hadoop.hdfs.protocol.LastBlockWithStatus;
import org.apache.hadoop.hdfs.protocol.LocatedBlock;
import org.apache.hadoop.hdfs.protocol.NSQuotaExceededException;
import org.apache.hadoop.hdfs.protocol.UnresolvedPathException;
import org.apache.hadoop.hdfs.protocol.datatransfer.GPFSSender;
import org.apache.hadoop.hdfs.protocol.proto.DataTransferProtos;
import org.apache.hadoop.hdfs.protocolPB.PBHelperClient;
import org.apache.hadoop.hdfs.server.namenode.NotReplicatedYetException;
import org.apache.hadoop.hdfs.shortcircuit.DomainSocketFactory;
import org.apache.hadoop.hdfs.shortcircuit.GPFSDomainSocketUtils;
import org.apache.hadoop.hdfs.util.ByteArrayManager;
import org.apache.hadoop.hdfs.util.IOUtilsClient;
import org.apache.hadoop.io.EnumSetWritable;
import org.apache.hadoop.ipc.RemoteException;
import org.apache.hadoop.net.NetUtils;
import org.apache.hadoop.net.unix.DomainSocket;
import org.apache.hadoop.security.AccessControlException;
import org.apache.hadoop.util.DataChecksum;
import org.apache.hadoop.util.Progressable;
import org.apache.hadoop.util.Time;
import org.apache.htrace.core.TraceScope;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/***
 * GPFSOutputStream writes data to a GPFS file through a file descriptor obtained
 * from the local DataNode over a UNIX domain socket (short-circuit write).
 * When short-circuit write is not available, it falls back to the regular DFSOutputStream.
 *
 */
public class GPFSOutputStream extends DFSOutputStream {
    public static final Logger LOG = LoggerFactory.getLogger(DFSClient.class);

    private DFSClient dfsClient;
    /**
     * internal DrainByteArrayManger
     */
    private DrainByteArrayManager byteArrayManager;
    /**
     * tool to get the file descriptor from DataNode
     */
    private GPFSDomainSocketUtils domainSocketUtils;

    private Progressable progress;
    /**
     * the source path appearing in NameNode FSImage
     */
    private String src;
    /***
     * LocatedBlock which can be seen as a container to store block,
     * datanodes and pipeline information
     */
    private LocatedBlock block;

    private long blockSize;
    /**
     * FileOutputStream to directly write data to the gpfs file
     */
    private FileOutputStream scw;

    /***
     * The status to check whether shortcircuit write is supported
     */
    enum Stat {
        /**
         * not yet initialized
         */
        UNINIT,
        /**
         *  fd transportation is not supported
         */
        UNSUPPORTED,
        /**
         * fd transportation is supported
         */
        SUPPORTED
    }

    /**
     * default stat is UNINIT
     */
    private Stat stat = Stat.UNINIT;

    /**
     * intenral buffer size
     */
    private int bufferSize;

    /**
     * internal buffer used to combine data
     */
    private Buffer buf;

    private boolean shouldNewBlock;

    private boolean shouldSyncBlock;
    /**
     * the last error
     */
    private AtomicReference<IOException> lasterror = new AtomicReference<>();
    /**
     * An working thread to handle the sending the buffer
     */
    private Worker worker;

    private BlockingQueue<Buffer> bufferQueue;
    /**
     * A special buffer used to flush; each stream has its own, so only its worker wakes its waiters
     */
    private final Buffer flush = new Buffer();

    /**
     * A special buffer used to flush and sync
     */
    private final Buffer flushSync = new Buffer();
    /*
     * A special buffer used to indicate the end of the queue
     */
    private final static Buffer eoq = new Buffer();

    /**
     * A variant of {@link ByteArrayManager} to drain the buffer
     */
    private class DrainByteArrayManager {

        /*
         * A simple buffer pool
         */
        private BlockingQueue<byte[]> queue;
        /*
         * the capacity of the queue
         */
        private final int capacity;
        /*
         * buffer size
         */
        private final int bufferSize;
        /*
         * the count of the allocated buffers
         */
        private final AtomicInteger count;

        /**
         * constructor of the DrainByteArrayManager.
         *
         * @param bufSize buffer size
         * @param cap     capacity
         * @throws IOException IOException
         */
        private DrainByteArrayManager(int bufSize, int cap) throws IOException {
            // The size is rounded up to a power of two, for example 1000 becomes 1024, so every
            // pooled array has the same length.
            this.bufferSize = ByteArrayManager.leastPowerOfTwo(bufSize);
            this.capacity = cap;
            /* too small size is a big overhead */
            if (this.bufferSize < 64 || this.capacity < 8) {
                throw new IOException("buffer size " + this.bufferSize + " or capacity " + this.capacity + " is too small");
            }
            this.queue = new LinkedBlockingQueue<>(this.capacity);
            this.count = new AtomicInteger();
        }

        /**
         * new an byte array
         *
         * @return the newly created byte array
         * @throws InterruptedException InterruptedException
         */
        public byte[] newByteArray() throws InterruptedException {
            // The cheap get() check stops the counter from growing without bound once the pool is
            // full; getAndIncrement() then reserves a slot, so at most capacity arrays are ever
            // created.
            if (count.get() < capacity && count.getAndIncrement() < capacity) {
                try {
                    // If allocation fails, the reserved slot is not given back and the caller
                    // falls through to wait for a released array.
                    return new byte[bufferSize];
                } catch (Throwable t) {
                    //ignored
                }
            }
            // Blocks until another thread releases an array, which bounds memory to capacity times
            // bufferSize.
            return queue.take();
        }

        /**
         * release the byte array by pushing it to the queue
         *
         * @param array the array to release
         * @return always 0
         */
        public int release(byte[] array) {
            // offer() on a bounded queue drops the array when the queue is full; since at most
            // capacity arrays exist, a release normally fits.
            queue.offer(array);
            return 0;
        }
    }

    /***
     * used to save bytes into a byte array in memory
     */
    private static class Buffer {
        /**
         * underline byte array
         */
        byte[] buf;
        /**
         * length of buffer
         */
        int len;

        /**
         * default constructor
         */
        Buffer() {
        }

        /**
         * constructor
         *
         * @param buf the byte[]
         */
        Buffer(byte[] buf) {
            this.buf = buf;
        }

        /**
         * Check whether the buffer is full
         *
         * @return the result
         */
        boolean isFull() {
            // Full means no byte is free; write(byte) relies on the caller flushing at that point,
            // since one more byte would overflow.
            return len == buf.length;
        }

        /**
         * check the available size
         *
         * @return the available size
         */
        int avail() {
            return buf.length - len;
        }

        /**
         * reset the buffer
         */
        void clear() {
            len = 0;
        }

        /**
         * write one byte
         *
         * @param b one byte
         */
        void write(byte b) {
            buf[len++] = b;
        }

        /**
         * write bytes[offset, len) to the bufffer
         *
         * @param b   the byte[] which stores the data to be written
         * @param off the offset of b to write
         * @param len the length of bytes to write
         */
        void write(byte[] b, int off, int len) {
            System.arraycopy(b, off, buf, this.len, len);
            this.len += len;
        }
    }

    /**
     * Alocate one buffer byte through the byterarrayManager.
     *
     * @return the newly created buffer
     * @throws InterruptedIOException InterruptedIOException
     */
    Buffer allocBuffer() throws InterruptedIOException {
        try {
            return new Buffer(byteArrayManager.newByteArray());
        } catch (InterruptedException e) {
            InterruptedIOException iioe = new InterruptedIOException("");
            iioe.initCause(e);
            throw iioe;
        }
    }

    /**
     * Give back the buffer
     *
     * @param buffer the buffer to freed
     */
    void freeBuffer(Buffer buffer) {
        byteArrayManager.release(buffer.buf);
    }

    /**
     * Worker to serve the dfsOutputStream
     */
    private class Worker extends Thread {
        /**
         * set when run ends, so no one waits for a marker the worker will never take
         */
        private volatile boolean ended;

        /**
         * Worker constructor
         */
        Worker() {
            super("GPFSOutputStream Worker for " + dfsClient.clientName);
        }

        /*
         * Stop the worker, either by draining the queue or by interrupting it
         */
        public void close(boolean force) throws IOException {
            // The worker must not join itself, which would block forever.
            if (Thread.currentThread() == this) {
                return;
            }
            if (!isAlive()) {
                return;
            }

            // A normal close queues the end marker after all pending buffers, so queued data is
            // written before the worker exits; a forced close interrupts and may drop queued
            // buffers.
            if (!force) {
                bufferQueue.offer(eoq);
            } else {
                interrupt();
            }

            try {
                join();
            } catch (InterruptedException e) {
                throw new IOException("Failed to close worker", e);
            }
        }

        /**
         * thread run; the worker stops at the first error, which is then reported through ensureGood
         */
        public void run() {
            final int nBlockWriteRetry = dfsClient.getConf().getNumBlockWriteRetry();
            assert block != null;
            try (TraceScope ignored = dfsClient.newPathTraceScope("write", src)) {
                // The fd is positioned at the block's offset in the file plus the bytes the block
                // already holds.
                scw.getChannel().position(block.getStartOffset() + block.getBlock().getNumBytes());
                while (true) {
                    // Buffers are handled strictly in queue order, so a flush marker only returns
                    // after every buffer queued before it has been written.
                    Buffer buffer = bufferQueue.take();

                    /* Finish this worker */
                    if (buffer == eoq) {
                        break;
                    }

                    if (buffer == flush) {
                        try {
                            scw.flush();
                            scw.getChannel().force(true);
                        } catch (IOException ioe) {
                            lasterror.set(ioe);
                            return;
                        } finally {
                            // Waiters are always woken, even on failure, so hflush and hsync never
                            // wait forever on a marker the worker has taken.
                            synchronized (flush) {
                                flush.notifyAll();
                            }
                        }
                    } else if (buffer == flushSync) {
                        try {
                            IOException err = null;
                            // The data is forced to disk before its length is reported.
                            try {
                                scw.flush();
                                scw.getChannel().force(true);
                            } catch (IOException ioe) {
                                lasterror.set(ioe);
                                return;
                            }
                            int count = nBlockWriteRetry;
                            // fsync is retried up to nBlockWriteRetry times; only the last error
                            // is kept, and zero retries means no call and no error.
                            while (count-- > 0) {
                                try {
                                    dfsClient.namenode.fsync(src, getFileId(), dfsClient.clientName, block.getBlockSize());
                                    err = null;
                                } catch (IOException ioe) {
                                    err = ioe;
                                    continue;
                                }
                                break;
                            }
                            if (err != null) {
                                lasterror.set(err);
                                return;
                            }
                        } finally {
                            synchronized (flushSync) {
                                flushSync.notifyAll();
                            }
                        }
                    } else {
                        // Each data buffer goes back to the pool after writing, whether the write
                        // succeeded or not.
                        try (TraceScope ignored1 = dfsClient.newPathTraceScope("write#internal", src)) {
                            writeInternal(buffer.buf, 0, buffer.len);
                        } catch (IOException ioe) {
                            lasterror.set(ioe);
                            return;
                        } finally {
                            freeBuffer(buffer);
                            buffer = null;
                        }
                    }

                    // Progress is reported once per handled queue item, including flush markers.
                    if (progress != null) {
                        progress.progress();
                    }
                }
            } catch (InterruptedException ignored) {
                // interrupted by a forced close
                LOG.debug("Worker is interrupted");
            } catch (Throwable e) {
                // Any unexpected failure ends the worker; the next ensureGood() sees the dead
                // thread and throws this stored error.
                LOG.debug("Worker got exception: {}", e);
                lasterror.set(new IOException(e));
            } finally {
                // Waiters for markers still queued are woken when the worker ends for any reason.
                ended = true;
                synchronized (flush) {
                    flush.notifyAll();
                }
                synchronized (flushSync) {
                    flushSync.notifyAll();
                }
            }
        }

        /**
         * writeInternal buffer[offset, len) data into the GPFS file
         *
         * @param b      byte[]
         * @param offset offset of b
         * @param len    length of data to be written
         * @throws IOException IOException
         */
        private void writeInternal(byte[] b, int offset, int len)
                throws IOException {
            // An empty or out-of-range slice is an error, so the worker never queues an empty
            // buffer.
            if (len <= 0 || len > b.length - offset) {
                throw new IOException(new BufferOverflowException());
            }
            int nlen = len;
            // All bytes go to the file at once; the code below only updates block lengths and asks
            // for new blocks.
            scw.write(b, offset, len);
            ExtendedBlock block = GPFSOutputStream.this.block.getBlock();
            long lstart = block.getNumBytes();
            // Example with blockSize 128 and 100 bytes already in the block: a 20 byte write fits
            // and the length becomes 120.
            if (blockSize - lstart >= nlen) {
                if (shouldSyncBlock) {
                    scw.flush();
                }
                block.setNumBytes(lstart + nlen);
                return;
            }

            // the data spans into following blocks
            nlen -= (blockSize - lstart);
            while (nlen > 0) {
                if (shouldSyncBlock) {
                    scw.flush();
                }
                block.setNumBytes(blockSize);
                // Each full block is followed by a new one from the NameNode, chained from the
                // current block.
                GPFSOutputStream.this.block = locateFollowingBlock();
                block = GPFSOutputStream.this.block.getBlock();
                nlen -= blockSize;
            }
            // A negative remainder means the last block is partly filled: 128 + (-96) gives 32
            // bytes in it; a zero remainder means the data ends exactly at its end.
            if (nlen <= 0) {
                block.setNumBytes(blockSize + nlen);
            }
        }
    }

    /**
     * GPFSOutputStream Constructor
     *
     * @param dfsClient      dfsClient
     * @param src            src to be written opening
     * @param stat           HdfsFileStatus
     * @param flag           EnumSet<CreateFlag>
     * @param progress       Progressable to be reported
     * @param checksum       DataChecksum
     * @param favoredNodes   Array of favored node
     * @param createStreamer whether to createStreamer or not
     * @throws IOException IOException
     */
    GPFSOutputStream(DFSClient dfsClient, String src, HdfsFileStatus stat, EnumSet<CreateFlag> flag, Progressable progress, DataChecksum checksum, String[] favoredNodes, boolean createStreamer)
            throws IOException {
        // Both constructors call init after super, so the fields exist before any write.
        super(dfsClient, src, stat, flag, progress, checksum, favoredNodes, createStreamer);
        init(dfsClient, src, stat, flag, progress);
    }

    /**
     * GPFSOutputStream Constructor
     *
     * @param dfsClient    dfsClient
     * @param src          src
     * @param flags        EnumSet<CreateFlag>
     * @param progress     Progressable
     * @param lastBlock    LocatedBlock
     * @param stat         HdfsFileStatus
     * @param checksum     DataChecksum
     * @param favoredNodes Array of datanode address
     * @throws IOException IOException
     */
    GPFSOutputStream(DFSClient dfsClient, String src,
                     EnumSet<CreateFlag> flags, Progressable progress,
                     LocatedBlock lastBlock, HdfsFileStatus stat,
                     DataChecksum checksum, String[] favoredNodes)
            throws IOException {
        super(dfsClient, src, stat, flags, progress, checksum, favoredNodes, false);
        // The streamer for the fallback is set up as DFSOutputStream's append constructor does.
        if (!flags.contains(CreateFlag.NEW_BLOCK) && lastBlock != null) {
            streamer = new DataStreamer(lastBlock, stat, dfsClient, src, progress, checksum, cachingStrategy, super.byteArrayManager);
            getStreamer().setBytesCurBlock(lastBlock.getBlockSize());
            adjustPacketChunkSize(dfsClient, src, stat);
            getStreamer().setPipelineInConstruction(lastBlock);
        } else {
            streamer = new DataStreamer(stat, lastBlock != null ? lastBlock.getBlock() : null, dfsClient, src, progress, checksum, cachingStrategy, super.byteArrayManager, favoredNodes, getAddBlockFlags());
        }
        init(dfsClient, src, stat, flags, progress);
        // When appending, the last block is reused, so initShortCircuitWrite asks for a new block
        // only when NEW_BLOCK is set.
        this.block = lastBlock;
    }

    /**
     * size the packets so that the first one fills the partly written checksum chunk or the last block
     *
     * @param dfsClient dfsClient
     * @param src       src
     * @param stat      HdfsFileStatus of the file to append to
     * @throws IOException if the last block is full
     */
    private void adjustPacketChunkSize(DFSClient dfsClient, String src, HdfsFileStatus stat) throws IOException {
        long usedInLastBlock = stat.getLen() % stat.getBlockSize();
        int freeInLastBlock = (int) (stat.getBlockSize() - usedInLastBlock);
        int usedInCksum = (int) (stat.getLen() % bytesPerChecksum);
        int freeInCksum = bytesPerChecksum - usedInCksum;
        if (freeInLastBlock == stat.getBlockSize()) {
            throw new IOException("The last block for file " + src + " is full.");
        }
        if (usedInCksum > 0 && freeInCksum > 0) {
            computePacketChunkSize(0, freeInCksum);
            setChecksumBufSize(freeInCksum);
            getStreamer().setAppendChunk(true);
        } else {
            computePacketChunkSize(Math.min(dfsClient.getConf().getWritePacketSize(), freeInLastBlock), bytesPerChecksum);
        }
    }

    /**
     * Create the file in the NameNode and open a stream on it: a GPFSOutputStream when
     * gpfs.short-circuit-write.enabled is true, DFSOutputStream's own stream otherwise.
     * The stream is registered with dfsClient as a file being written.
     *
     * @return the started stream
     * @throws IOException IOException
     */
    public static DFSOutputStream newStreamForCreate(DFSClient dfsClient, String src, FsPermission masked, EnumSet<CreateFlag> flag, boolean createParent, short replication, long blockSize, Progressable progress, DataChecksum checksum, String[] favoredNodes, String ecPolicyName)
            throws IOException {
        final DFSOutputStream out;
        if (isShortCircuitWriteEnabled(dfsClient)) {
            HdfsFileStatus stat = dfsClient.namenode.create(src, masked, dfsClient.clientName, new EnumSetWritable<>(flag), createParent, replication, blockSize, SUPPORTED_CRYPTO_VERSIONS, ecPolicyName);
            out = new GPFSOutputStream(dfsClient, src, stat, flag, progress, checksum, favoredNodes, true);
            out.start();
        } else {
            out = DFSOutputStream.newStreamForCreate(dfsClient, src, masked, flag, createParent, replication, blockSize, progress, checksum, favoredNodes, ecPolicyName);
        }
        return beginFileLease(dfsClient, out);
    }

    /**
     * Open the file for append in the NameNode and open a stream on it, as newStreamForCreate does.
     *
     * @return the started stream
     * @throws IOException IOException
     */
    public static DFSOutputStream newStreamForAppend(DFSClient dfsClient, String src, EnumSet<CreateFlag> flags, Progressable progress, DataChecksum checksum, String[] favoredNodes)
            throws IOException {
        LastBlockWithStatus last = dfsClient.namenode.append(src, dfsClient.clientName, new EnumSetWritable<>(flags, CreateFlag.class));
        final DFSOutputStream out;
        if (isShortCircuitWriteEnabled(dfsClient)) {
            out = new GPFSOutputStream(dfsClient, src, flags, progress, last.getLastBlock(), last.getFileStatus(), checksum, favoredNodes);
            out.start();
        } else {
            out = DFSOutputStream.newStreamForAppend(dfsClient, src, flags, progress, last.getLastBlock(), last.getFileStatus(), checksum, favoredNodes);
        }
        return beginFileLease(dfsClient, out);
    }

    private static boolean isShortCircuitWriteEnabled(DFSClient dfsClient) {
        return dfsClient.getConfiguration().getBoolean(GpfsClientConfigKeys.GPFS_SHORT_CIRCUIT_WRITE_ENABLED_KEY, GpfsClientConfigKeys.GPFS_SHORT_CIRCUIT_WRITE_ENABLED_DEFAULT);
    }

    /**
     * register the stream as a file being written and start renewing its lease, as DFSClient.create does
     */
    private static DFSOutputStream beginFileLease(DFSClient dfsClient, DFSOutputStream out) {
        dfsClient.putFileBeingWritten(out.getFileId(), out);
        dfsClient.getLeaseRenewer().put(dfsClient);
        return out;
    }

    /**
     * the start of GPFSOutputStream, just override the one in super to do nothing actually
     */
    @Override
    protected synchronized void start() {
        //nothing
    }

    /**
     * @param dfsClient dfsClient
     * @param src       path of src
     * @param stat      HdfsFileStatus
     * @param flags     EnumSet<CreateFlag>
     * @param progress  Progressable to be reported
     * @throws IOException IOException
     */
    void init(DFSClient dfsClient, String src, HdfsFileStatus stat, EnumSet<CreateFlag> flags, Progressable progress) throws IOException {
        this.dfsClient = dfsClient;
        this.domainSocketUtils = new GPFSDomainSocketUtils(dfsClient);
        this.progress = progress;
        this.src = src;
        this.blockSize = stat.getBlockSize();
        this.shouldNewBlock = flags.contains(CreateFlag.NEW_BLOCK);
        this.shouldSyncBlock = flags.contains(CreateFlag.SYNC_BLOCK);

        this.bufferSize = dfsClient.getConfiguration().getInt(GpfsClientConfigKeys.GPFS_SHORT_CIRCUIT_WRITE_BUFFER_SIZE_KEY, GpfsClientConfigKeys.GPFS_SHORT_CIRCUIT_WRITE_BUFFER_SIZE_DEFAULT);
        this.byteArrayManager = new DrainByteArrayManager(bufferSize, dfsClient.getConfiguration().getInt(GpfsClientConfigKeys.GPFS_SHORT_CIRCUIT_WRITE_BUFFER_COUNT_KEY, GpfsClientConfigKeys.GPFS_SHORT_CIRCUIT_WRITE_BUFFER_COUNT_DEFAULT));
        LOG.debug("internal buffer size is " + bufferSize);
        // The first write buffer is taken from the pool at once, so a stream holds one array even
        // before any write.
        this.buf = allocBuffer();
    }

    /**
     * find following block
     *
     * @return LocatedBlock
     * @throws IOException IOException
     */
    private LocatedBlock locateFollowingBlock() throws IOException {
        int retries = dfsClient.getConf().getNumBlockWriteLocateFollowingRetry();
        // On NotReplicatedYetException the wait doubles each retry: 400, 800, 1600 ms and so on.
        long sleeptime = 400L;
        long localstart = Time.monotonicNow();
        while (true) {
            try {
                final ExtendedBlock block = this.block == null ? null : this.block.getBlock();
                return dfsClient.namenode.addBlock(src, dfsClient.clientName, block, null, getFileId(), null, getAddBlockFlags());
            } catch (RemoteException e) {
                // Errors about path, access, quota or unresolved links are thrown at once, since
                // retrying would not help.
                IOException ue = e.unwrapRemoteException(FileNotFoundException.class, AccessControlException.class, NSQuotaExceededException.class, DSQuotaExceededException.class, UnresolvedPathException.class);
                if (ue != e) {
                    throw ue; // no need to retry these exceptions
                }

                if (NotReplicatedYetException.class.getName().equals(e.getClassName())) {
                    // Once retries reach zero the remote error is passed on to the caller.
                    if (retries == 0) {
                        throw e;
                    } else {
                        --retries;
                        LOG.info("Exception while adding a block {}", e);
                        long elapsed = Time.monotonicNow() - localstart;
                        if (elapsed > 5000) {
                            LOG.info("Waiting for replication for {} seconds", (elapsed / 1000));
                        }
                        try {
                            LOG.warn("NotReplicatedYetException sleeping {} retries left {}", src, retries);
                            Thread.sleep(sleeptime);
                            sleeptime *= 2;
                        } catch (InterruptedException ie) {
                            LOG.warn("Caught exception {}", ie);
                        }
                    }
                } else {
                    throw e;
                }
            }
        }
    }

    /**
     * Fatal is a special Exception to show the fatal behavior
     */
    private class Fatal extends Exception {
        /**
         * the constructor of Fatal
         *
         * @param message the information
         */
        public Fatal(String message) {
            super(message);
        }

        /**
         * the constructor of Fatal
         *
         * @param message the information
         * @param cause   the cause
         */
        public Fatal(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * initialise the gpfs output stream through short circuit fd
     *
     * @param tempBlock LocatedBlock
     * @return FileOutputStream
     * @throws Fatal Fatal
     */
    private synchronized FileOutputStream initShortCircuitWriteStream(LocatedBlock tempBlock) throws Fatal {
        final ClientContext clientContext = dfsClient.getClientContext();
        DomainSocketFactory.PathInfo pathInfo = null;
        Peer peer = null;
        DatanodeInfo[] locations = tempBlock.getLocations();
        // only the first location is tried
        if (locations.length > 0) {
            DatanodeInfo datanode = locations[0];
            String dnAddr = datanode.getXferAddr(dfsClient.getConf().isConnectToDnViaHostname());
            InetSocketAddress targetAddr = NetUtils.createSocketAddr(dnAddr);
            LOG.trace("{}: trying to create domain socket for ip {}", this, targetAddr);

            try {
                pathInfo = domainSocketUtils.getPathInfo(targetAddr, dfsClient.getConf().getShortCircuitConf());
            } catch (IOException e) {
                throw new Fatal(e.getMessage(), e);
            }
            if (!pathInfo.getPathState().getUsableForShortCircuit()) {
                LOG.debug("{}: failed to get a file descriptor because the UNIX " + "domain socket at {} is not usable.", this, pathInfo);
            } else {
                if (LOG.isTraceEnabled()) {
                    LOG.trace("{}: trying to create a file descriptor from the UNIX domain" + " socket at {}", this, pathInfo.getPath());
                }
                DomainSocket sock = domainSocketUtils.createSocket(pathInfo, dfsClient.getConf().getSocketTimeout());
                if (sock == null) {
                    throw new Fatal("Failed to create local DN domain socket");
                } else {
                    peer = new DomainPeer(sock);
                }
            }
        }
        // No peer means the socket path was unusable or there were no locations; the caller then
        // falls back.
        if (peer == null) {
            String err = "Failed to use local DN domain socket";
            LOG.debug(err);
            throw new Fatal(err);
        }

        //sending the requestShortCircuitFds
        try {
            final DataOutputStream out = new DataOutputStream(new BufferedOutputStream(peer.getOutputStream()));
            // Short-circuit version 1, no shared memory slot and no receipt verification, for writing.
            new GPFSSender(out).requestShortCircuitFds(tempBlock.getBlock(), tempBlock.getBlockToken(), null, 1, false, true);
        } catch (IOException e) {
            String err = "failed to send short-circuit write reqest to DN " + peer;
            LOG.debug(err);
            IOUtilsClient.cleanup(LOG, peer);
            throw new Fatal(err, e);
        }

        //get the response of requestShortCircuitFds
        try {
            final DataInputStream in = new DataInputStream(peer.getInputStream());
            final DataTransferProtos.BlockOpResponseProto resp = DataTransferProtos.BlockOpResponseProto.parseFrom(PBHelperClient.vintPrefixed(in));

            final DomainSocket sock = peer.getDomainSocket();
            if (sock == null) {
                throw new Fatal("failed to send short-circuit write request to DN " + peer);
            }
            switch (resp.getStatus()) {
                case SUCCESS:
                    byte[] buf = new byte[1];
                    FileInputStream[] fis = new FileInputStream[2];
                    // The DataNode may send up to two descriptors; the first becomes the output
                    // file and the second is closed at once.
                    sock.recvFileInputStreams(fis, buf, 0, buf.length);
                    try {

                        // Receipt verification is not done for writes; a single zero byte is still
                        // sent back so the DataNode is not left waiting.
                        if (buf[0] == DataTransferProtos.ShortCircuitFdResponse.USE_RECEIPT_VERIFICATION.getNumber()) {
                            LOG.warn("do not support receipt for short-circuit write");
                            sock.getOutputStream().write(0);
                        }
                        return new FileOutputStream(fis[0].getFD());
                    } catch (IOException e) {
                        LOG.warn("{}: error creating short-circuit write file output stream: {}", this, e.getMessage());
                        throw e;
                    } finally {
                        IOUtilsClient.cleanup(LOG, fis[1]);
                    }
                case ERROR_UNSUPPORTED:
                    // Without a version in the reply, short-circuit is turned off for the whole
                    // socket path; otherwise only this file is refused.
                    if (!resp.hasShortCircuitAccessVersion()) {
                        LOG.warn("short-circuit write access is disabled for DataNode " + "{}. reason: {}", peer.getRemoteAddressString(), resp.getMessage());
                        clientContext.getDomainSocketFactory().disableShortCircuitForPath(pathInfo.getPath());
                    } else {
                        LOG.warn("short-circuit write access for the file {} is disabled for DataNode " + "{}. reason: {}", src, peer.getRemoteAddressString(), resp.getMessage());
                    }
                    throw new Fatal("unsupported short-circuit write, " + resp.getMessage());
                case ERROR_ACCESS_TOKEN:
                    String msg = "access control error while attempting to set up " + "short-circuit access to " + src + resp.getMessage();
                    LOG.debug("{} : {}", this, msg);
                    throw new Fatal("error token for short-circuit write, " + msg);
                default:
                    LOG.warn("{}: unknown response code {} while attempting to " + "set up short-circuit access. reason {}", this, resp.getStatus(), resp.getMessage());
                    clientContext.getDomainSocketFactory().disableShortCircuitForPath(pathInfo.getPath());
                    throw new Fatal("unknown error for short-circuit write, " + resp.getMessage());
            }
        } catch (IOException e) {
            // Any I/O error during the handshake becomes Fatal, which turns into the fallback
            // path.
            throw new Fatal(e.getMessage(), e);
        } finally {
            // The socket is only needed for the handshake; the received fd stays open.
            IOUtilsClient.cleanup(LOG, peer);
        }
    }

    /**
     * abandon the current block
     *
     * @param block the block in the NameNode
     * @param cause the Throwable which causes this abandon
     * @throws IOException IOException
     */
    private void abandonBlock(ExtendedBlock block, Throwable cause) throws IOException {
        IOException exp = null;
        int count = dfsClient.getConf().getNumBlockWriteRetry();
        // Only RemoteException is caught here; other I/O errors leave at once without retry.
        while (count-- > 0) {
            try {
                dfsClient.namenode.abandonBlock(block, getFileId(), src, dfsClient.clientName);
                exp = null;
            } catch (RemoteException e) {
                exp = e.unwrapRemoteException(FileNotFoundException.class, AccessControlException.class, NSQuotaExceededException.class, DSQuotaExceededException.class, UnresolvedPathException.class);
                continue;
            }
            break;
        }
        if (exp != null) {
            String err = "abandon block due to: " + cause + " but" + " failed " + block + " error " + exp;
            LOG.error(err);
            // The original cause, not the abandon error, is kept as the thrown exception's cause.
            throw new IOException(err, cause);
        }
    }

    /**
     * Init the ShortCircuitWrite
     *
     * @throws IOException IOException
     */
    private synchronized void initShortCircuitWrite() throws IOException {
        try (TraceScope ignored = dfsClient.newPathTraceScope("GPFSOutputStream#initShortCircuitWrite", src)) {
            // Runs only once; later calls see SUPPORTED or UNSUPPORTED and return.
            if (this.stat != Stat.UNINIT) {
                return;
            }
            LocatedBlock tempBlock = null;
            // A block allocated here is given up again if short-circuit setup fails, so the
            // fallback streamer can make its own.
            if (block == null || shouldNewBlock) {
                tempBlock = locateFollowingBlock();
                block = tempBlock;
            }

            try {
                this.scw = initShortCircuitWriteStream(block);
                LOG.debug("Short-circuit write is initialized");
                bufferQueue = new LinkedBlockingQueue<>();
                this.worker = new Worker();
                worker.start();
                // stat is set to SUPPORTED last, after the worker is running.
                stat = Stat.SUPPORTED;
            } catch (Fatal fatal) {
                if (tempBlock != null) {
                    abandonBlock(tempBlock.getBlock(), fatal);
                }
                stat = Stat.UNSUPPORTED;
                LOG.debug("Short-circuit write is disabled due to: " + fatal.getMessage() + ". Now starting fallback streamer.");
                // Fallback: the regular DFSOutputStream streamer begins only now, since start()
                // was overridden to do nothing.
                super.start();
            }
        }
    }

    /**
     * close GPFS output stream
     *
     * @throws IOException IOException
     */
    private void closeShortCircuitWrite() throws IOException {
        // Callers stop the worker first; the fd is closed only after the worker has ended.
        assert isOff();
        dfsClient.endFileLease(getFileId());
        this.scw.close();
        this.scw = null;
    }

    /**
     * @return true if fd transportation is not supported
     * @throws IOException IOException
     */
    protected boolean isUnsupported() throws IOException {
        // The first call decides, and fixes for the rest of the stream's life, whether the
        // short-circuit path or the fallback path is used.
        if (stat == Stat.UNINIT) {
            initShortCircuitWrite();
        }
        return stat == Stat.UNSUPPORTED;
    }

    /**
     * write 1 byte
     *
     * @param b the byte to write
     * @throws IOException IOException
     */
    @Override
    public synchronized void write(int b) throws IOException {
        buf.write((byte) b);
        if (buf.isFull()) {
            flushToAccordingly();
        }
    }

    /**
     * write bytes data
     *
     * @param b      the byte[]
     * @param offset the offset of b
     * @param len    the length to write
     * @throws IOException IOException
     */
    @Override
    public synchronized void write(byte[] b, int offset, int len)
            throws IOException {
        // The check is written as offset > b.length - len so offset + len cannot overflow an int.
        if ((offset < 0) || (len < 0) || (offset > b.length - len)) {
            throw new ArrayIndexOutOfBoundsException();
        }
        try (TraceScope ignored = dfsClient.newPathTraceScope("GPFSOutputStream#write", src)) {
            while (len > 0) {
                int bufavail = buf.avail();
                // A slice that exactly fills the buffer goes to the else branch, so a full buffer
                // is always flushed at once.
                if (len < bufavail) {
                    buf.write(b, offset, len);
                    return;
                } else {
                    buf.write(b, offset, bufavail);
                    flushToAccordingly();
                    offset += bufavail;
                    len -= bufavail;
                }
            }
        }
    }

    /**
     * flush buffer
     *
     * @throws IOException IOException
     */
    @Override
    public void flush() throws IOException {
        flushToAccordingly();
    }

    /**
     * flush buffer and take into account of the stat
     *
     * @throws IOException IOException
     */
    private synchronized void flushToAccordingly() throws IOException {
        // In fallback mode the same buffer is reused; super.write copies the data, so it can be
        // cleared.
        if (isUnsupported()) {
            super.write(buf.buf, 0, buf.len);
            buf.clear();
            return;
        }
        // Errors from the worker come out here, on the calling thread, at the next write or flush.
        ensureGood();

        if (buf.len > 0) {
            // Ownership of the filled array passes to the worker, which frees it; this thread
            // takes a fresh one and may block while the pool is empty.
            bufferQueue.offer(buf);
            buf = allocBuffer();
        }
    }

    /**
     * @return true if the stream is closed or the worker is dead
     */
    private boolean isOff() {
        // A null scw means the stream has been closed; an ended worker means it stopped after an
        // error or on the end marker.
        return this.scw == null || worker.ended;
    }

    /**
     * only return when DFSOutputstream is good,
     * and throw the last error
     *
     * @throws IOException IOException
     */
    private void ensureGood() throws IOException {
        if (isOff()) {
            // The stored error is taken once; later calls on the closed stream get
            // ClosedChannelException.
            final IOException e = lasterror.getAndSet(null);
            throw e != null ? e : new ClosedChannelException();
        }
    }

    /**
     * pass the flush signal to the hdfs
     *
     * @throws IOException IOException
     */
    @Override
    public void hflush() throws IOException {
        try (TraceScope ignored = dfsClient.newPathTraceScope("GPFSOutputStream#hflush", src)) {
            flushToAccordingly();
            if (isUnsupported()) {
                super.hflush();
                return;
            }

            /*
             * short circuit write to hflush
             */
            synchronized (flush) {
                // The marker is queued while holding its monitor, so the worker's notifyAll cannot
                // run before wait() starts.
                bufferQueue.offer(flush);
                try {
                    // Interruption ends the wait early without error; a worker that ended before
                    // taking the marker is not waited for, and its error is thrown below.
                    if (!worker.ended) {
                        flush.wait();
                    }
                } catch (InterruptedException ie) {
                    //do nothing
                }
            }
            ensureGood();
        }
    }

    /**
     * hsync without flags; for short-circuit write this behaves like hflush
     *
     * @throws IOException IOException
     */
    @Override
    public void hsync() throws IOException {
        hsync(EnumSet.noneOf(HdfsDataOutputStream.SyncFlag.class));
    }

    /**
     * pass the flush signal to the hdfs;
     * with UPDATE_LENGTH the block length is also reported to the NameNode
     *
     * @param syncFlags EnumSet&lt;SyncFlag&gt;
     * @throws IOException IOException
     */
    @Override
    public synchronized void hsync(EnumSet<HdfsDataOutputStream.SyncFlag> syncFlags)
            throws IOException {
        try (TraceScope ignored = dfsClient.newPathTraceScope("GPFSOutputStream#hsync", src)) {
            flushToAccordingly();
            if (isUnsupported()) {
                super.hsync(syncFlags);
                return;
            }
            /*
             * short circuit write to hsync
             */
            if (syncFlags.contains(HdfsDataOutputStream.SyncFlag.UPDATE_LENGTH)) {
                synchronized (flushSync) {
                    bufferQueue.offer(flushSync);
                    try {
                        if (!worker.ended) {
                            flushSync.wait();
                        }
                    } catch (InterruptedException ie) {
                        //do nothing
                    }
                }
            } else {
                synchronized (flush) {
                    bufferQueue.offer(flush);
                    try {
                        if (!worker.ended) {
                            flush.wait();
                        }
                    } catch (InterruptedException ie) {
                        //do nothing
                    }
                }
            }
            ensureGood();
        }
    }

    /**
     * abort the thread
     *
     * @throws IOException IOException
     */
    @Override
    synchronized void abort() throws IOException {
        // A stream never written to has no short-circuit state, so the parent's abort is enough
        // and no fd is opened just to abort.
        if (stat == Stat.UNINIT) {
            super.abort();
            return;
        }

        if (isUnsupported()) {
            super.abort();
            return;
        }

        // A worker that ended on an error still leaves the fd to close and the lease to end.
        if (this.scw == null) {
            return;
        }
        try {
            // A forced close drops any buffers still queued.
            worker.close(true);
        } finally {
            // A block with size zero is given back to the NameNode before the fd is closed.
            if (block != null && block.getBlockSize() == 0) {
                abandonBlock(block.getBlock(), null);
            }
            closeShortCircuitWrite();
        }
    }

    /**
     * close this OutputStream
     *
     * @throws IOException IOException
     */
    @Override
    public synchronized void close() throws IOException {
        try (TraceScope ignored = dfsClient.newPathTraceScope("GPFSOutputStream#close", src)) {
            // Pending bytes are queued before the end marker, so the worker writes them before
            // stopping.
            try {
                flushToAccordingly();
            } catch (IOException e) {
                // A worker that ended on an error still holds the fd and the lease; both are
                // released before its error is thrown.
                if (scw != null && isOff()) {
                    closeShortCircuitWrite();
                }
                throw e;
            }
            if (isUnsupported()) {
                super.close();
                return;
            }
            // If the worker has just ended, close does not complete the file: it releases the fd
            // and the lease, and throws the worker's stored error.
            if (isOff()) {
                closeShortCircuitWrite();
                ensureGood();
            }
            try {
                worker.close(false);
            } finally {
                try (TraceScope ignored1 = dfsClient.getTracer().newScope("completeFile")) {
                    if (block != null && block.getBlockSize() == 0) {
                        abandonBlock(block.getBlock(), null);
                    }
                    // The file is completed with the last block, whose length the worker tracked
                    // through writeInternal.
                    completeFile(block != null ? block.getBlock() : null);
                }
                closeShortCircuitWrite();
            }
            // An error the worker met on the last buffers is thrown once the file is closed.
            final IOException e = lasterror.getAndSet(null);
            if (e != null) {
                throw e;
            }
        }
    }
}
