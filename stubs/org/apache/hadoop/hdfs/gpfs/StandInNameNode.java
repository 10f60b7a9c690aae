/*
 * Stand-in for the GPFS-backed NameNode, a server that can't be had here. It answers, as a
 * ClientProtocol, just the calls that writing a file makes (create, append, addBlock,
 * abandonBlock, fsync, complete, getFileInfo, renewLease); any other call fails. A local
 * directory stands for the GPFS mount, one file per HDFS path; blocks are kept in memory.
 */
package org.apache.hadoop.hdfs.gpfs;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.fs.CreateFlag;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.hdfs.DFSUtilClient;
import org.apache.hadoop.hdfs.protocol.ClientProtocol;
import org.apache.hadoop.hdfs.protocol.DatanodeID;
import org.apache.hadoop.hdfs.protocol.DatanodeInfo;
import org.apache.hadoop.hdfs.protocol.ExtendedBlock;
import org.apache.hadoop.hdfs.protocol.HdfsFileStatus;
import org.apache.hadoop.hdfs.protocol.LastBlockWithStatus;
import org.apache.hadoop.hdfs.protocol.LocatedBlock;
import org.apache.hadoop.io.EnumSetWritable;

public class StandInNameNode implements InvocationHandler, Closeable {

    private static class INode {
        final long id;
        final long blockSize;
        final List<LocatedBlock> blocks = new ArrayList<>();
        boolean complete;

        INode(long id, long blockSize) {
            this.id = id;
            this.blockSize = blockSize;
        }
    }

    private final File mount;
    private final long defaultBlockSize;
    private final DatanodeInfo[] dataNode;
    private final Map<String, INode> files = new HashMap<>();
    /** block ids and generation stamps are counted up from here, as a NameNode gives them */
    private long nextId = 1001;

    /**
     * @param mount            directory standing for the GPFS mount
     * @param defaultBlockSize block size of a file found in the mount that was not created here
     * @param xferPort         transfer port of the stand-in DataNode, at 127.0.0.1
     */
    public StandInNameNode(File mount, long defaultBlockSize, int xferPort) {
        this.mount = mount;
        this.defaultBlockSize = defaultBlockSize;
        this.dataNode = new DatanodeInfo[] {new DatanodeInfo.DatanodeInfoBuilder()
                .setNodeID(new DatanodeID("127.0.0.1", "localhost", "stand-in-datanode", xferPort, 0, 0, 0)).build()};
    }

    public ClientProtocol proxy() {
        return (ClientProtocol) Proxy.newProxyInstance(ClientProtocol.class.getClassLoader(), new Class<?>[] {ClientProtocol.class}, this);
    }

    /** the GPFS file of an HDFS path */
    public File gpfsFile(String src) {
        return new File(mount, src);
    }

    /** the GPFS file holding a block, or null for a block this NameNode does not know */
    public synchronized File fileOf(long blockId) {
        for (Map.Entry<String, INode> e : files.entrySet()) {
            if (find(e.getValue(), blockId) != null) {
                return gpfsFile(e.getKey());
            }
        }
        return null;
    }

    /** the blocks of a file as recorded here: offset, length */
    public synchronized List<LocatedBlock> blocks(String src) throws IOException {
        List<LocatedBlock> copy = new ArrayList<>();
        for (LocatedBlock b : inode(src).blocks) {
            copy.add(located(b, dataNode));
        }
        return copy;
    }

    public synchronized boolean isComplete(String src) throws IOException {
        return inode(src).complete;
    }

    @Override
    public synchronized Object invoke(Object proxy, Method method, Object[] a) throws IOException {
        switch (method.getName()) {
            // Each call truncates and replaces the file, ignoring the create flags and
            // createParent. An HDFS NameNode throws FileAlreadyExistsException for an existing
            // path without OVERWRITE.
            case "create": {
                File file = gpfsFile((String) a[0]);
                file.getParentFile().mkdirs();
                new FileOutputStream(file).close();
                INode inode = new INode(nextId++, (Long) a[6]);
                files.put((String) a[0], inode);
                return status((String) a[0], inode);
            }
            // No lease is checked here. An HDFS NameNode refuses an append to a file that another
            // client still holds open.
            case "append": {
                INode inode = inode((String) a[0]);
                inode.complete = false;
                @SuppressWarnings("unchecked")
                EnumSet<CreateFlag> flags = ((EnumSetWritable<CreateFlag>) a[2]).get();
                LocatedBlock last = inode.blocks.isEmpty() ? null : inode.blocks.get(inode.blocks.size() - 1);
                LocatedBlock lastBlock = null;
                if (last != null && flags.contains(CreateFlag.NEW_BLOCK)) {
                    lastBlock = located(last, new DatanodeInfo[0]);
                } else if (last != null && last.getBlockSize() < inode.blockSize) {
                    lastBlock = located(last, dataNode);
                }
                return new LastBlockWithStatus(lastBlock, status((String) a[0], inode));
            }
            case "addBlock": {
                INode inode = inode((String) a[0]);
                record(inode, (ExtendedBlock) a[2]);
                LocatedBlock block = newBlock(inode);
                return located(block, dataNode);
            }
            case "abandonBlock": {
                INode inode = inode((String) a[2]);
                inode.blocks.remove(find(inode, ((ExtendedBlock) a[0]).getBlockId()));
                return null;
            }
            case "fsync": {
                INode inode = inode((String) a[0]);
                if (!inode.blocks.isEmpty()) {
                    inode.blocks.get(inode.blocks.size() - 1).getBlock().setNumBytes((Long) a[3]);
                }
                return null;
            }
            // Always true here. An HDFS NameNode returns false while the last block is not yet
            // minimally replicated, and the client then retries.
            case "complete": {
                INode inode = inode((String) a[0]);
                record(inode, (ExtendedBlock) a[2]);
                inode.complete = true;
                return true;
            }
            case "getFileInfo": {
                return gpfsFile((String) a[0]).isFile() ? status((String) a[0], inode((String) a[0])) : null;
            }
            // No leases are kept, so renewing does nothing.
            case "renewLease":
                return null;
            case "toString":
                return "StandInNameNode(" + mount + ")";
            default:
                throw new UnsupportedOperationException("the stand-in NameNode does not serve " + method.getName());
        }
    }

    /** DFSClient.close() stops the proxy through this */
    @Override
    public void close() {
    }

    /**
     * the file's inode; a file in the mount that was not created here is taken as complete, in
     * blocks of the default size
     */
    private INode inode(String src) throws IOException {
        INode inode = files.get(src);
        if (inode == null) {
            File file = gpfsFile(src);
            if (!file.isFile()) {
                throw new FileNotFoundException(src);
            }
            inode = new INode(nextId++, defaultBlockSize);
            for (long left = file.length(); left > 0; left -= defaultBlockSize) {
                newBlock(inode).getBlock().setNumBytes(Math.min(left, defaultBlockSize));
            }
            inode.complete = true;
            files.put(src, inode);
        }
        return inode;
    }

    private LocatedBlock newBlock(INode inode) {
        long id = nextId++;
        LocatedBlock block = new LocatedBlock(new ExtendedBlock("BP-stand-in", id, 0, id), dataNode);
        block.setStartOffset(length(inode));
        inode.blocks.add(block);
        return block;
    }

    private static LocatedBlock find(INode inode, long blockId) {
        for (LocatedBlock b : inode.blocks) {
            if (b.getBlock().getBlockId() == blockId) {
                return b;
            }
        }
        return null;
    }

    /** take the length of a block the client reports */
    private static void record(INode inode, ExtendedBlock reported) {
        LocatedBlock b = reported == null ? null : find(inode, reported.getBlockId());
        if (b != null) {
            b.getBlock().setNumBytes(reported.getNumBytes());
        }
    }

    private static long length(INode inode) {
        long len = 0;
        for (LocatedBlock b : inode.blocks) {
            len += b.getBlockSize();
        }
        return len;
    }

    /** a copy, so that the client's changes reach this NameNode only through its calls */
    private static LocatedBlock located(LocatedBlock b, DatanodeInfo[] locations) {
        LocatedBlock copy = new LocatedBlock(new ExtendedBlock(b.getBlock()), locations);
        copy.setStartOffset(b.getStartOffset());
        return copy;
    }

    private static HdfsFileStatus status(String src, INode inode) {
        return new HdfsFileStatus.Builder().length(length(inode)).blocksize(inode.blockSize).replication(1)
                .fileId(inode.id).perm(FsPermission.getFileDefault()).path(DFSUtilClient.string2Bytes(src)).build();
    }
}
