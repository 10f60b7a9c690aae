/*
 * Example that does the host program's part: starts the stand-in NameNode and DataNode over a
 * directory standing for the GPFS mount, copies standard input into an HDFS path through
 * GPFSOutputStream, and prints the GPFS file and the blocks that the NameNode recorded.
 *
 * Usage: ShortCircuitWriteExample [-D key=value ...] <gpfs-dir> <hdfs-path> [append | append-new-block]
 */
package org.apache.hadoop.hdfs.gpfs;

import java.io.File;
import java.util.EnumSet;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.CreateFlag;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.hdfs.DFSClient;
import org.apache.hadoop.hdfs.DFSConfigKeys;
import org.apache.hadoop.hdfs.DFSOutputStream;
import org.apache.hadoop.hdfs.GPFSOutputStream;
import org.apache.hadoop.hdfs.HdfsConfiguration;
import org.apache.hadoop.hdfs.protocol.LocatedBlock;
import org.apache.hadoop.io.IOUtils;
import org.apache.hadoop.net.NetUtils;
import org.apache.hadoop.util.DataChecksum;
import org.apache.hadoop.util.GenericOptionsParser;

public class ShortCircuitWriteExample {

    public static void main(String[] args) throws Exception {
        Configuration conf = new HdfsConfiguration();
        String[] rest = new GenericOptionsParser(conf, args).getRemainingArgs();
        if (rest.length < 2) {
            System.err.println("Usage: ShortCircuitWriteExample [-D key=value ...] <gpfs-dir> <hdfs-path> [append | append-new-block]");
            System.exit(2);
        }
        String src = rest[1];
        long blockSize = conf.getLongBytes(DFSConfigKeys.DFS_BLOCK_SIZE_KEY, DFSConfigKeys.DFS_BLOCK_SIZE_DEFAULT);
        int xferPort = NetUtils.createSocketAddr(conf.get(DFSConfigKeys.DFS_DATANODE_ADDRESS_KEY, DFSConfigKeys.DFS_DATANODE_ADDRESS_DEFAULT)).getPort();
        StandInNameNode nameNode = new StandInNameNode(new File(rest[0]), blockSize, xferPort);
        try (StandInDataNode dataNode = new StandInDataNode(nameNode, conf.get(DFSConfigKeys.DFS_DOMAIN_SOCKET_PATH_KEY, ""), xferPort);
                DFSClient client = new DFSClient(null, nameNode.proxy(), conf, null)) {
            DataChecksum checksum = client.getConf().createChecksum(null);
            DFSOutputStream out;
            if (rest.length > 2) {
                EnumSet<CreateFlag> flags = rest[2].equals("append-new-block") ? EnumSet.of(CreateFlag.APPEND, CreateFlag.NEW_BLOCK) : EnumSet.of(CreateFlag.APPEND);
                out = GPFSOutputStream.newStreamForAppend(client, src, flags, null, checksum, null);
            } else {
                out = GPFSOutputStream.newStreamForCreate(client, src, FsPermission.getFileDefault(), EnumSet.of(CreateFlag.CREATE, CreateFlag.OVERWRITE), true, (short) 1, blockSize, null, checksum, null, null);
            }
            IOUtils.copyBytes(System.in, out, 4096, true);
            File file = nameNode.gpfsFile(src);
            System.out.println(file + ": " + file.length() + " bytes, written by " + out.getClass().getSimpleName());
            for (LocatedBlock block : nameNode.blocks(src)) {
                System.out.println("block " + block.getBlock().getBlockId() + ": offset " + block.getStartOffset() + ", length " + block.getBlockSize());
            }
        }
    }
}
