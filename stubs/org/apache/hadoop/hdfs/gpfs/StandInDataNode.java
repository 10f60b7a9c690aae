/*
 * Stand-in for the DataNode's write-descriptor service, a server that can't be had here. It
 * listens with Hadoop's DomainSocket at dfs.domain.socket.path (with _PORT replaced by its
 * transfer port), and for a REQUEST_SHORT_CIRCUIT_FDS that asks to write a block that the
 * stand-in NameNode knows, opens that block's GPFS file read-write and sends its descriptor.
 */
package org.apache.hadoop.hdfs.gpfs;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.List;

import org.apache.hadoop.hdfs.protocol.datatransfer.GPFSSender;
import org.apache.hadoop.hdfs.protocol.datatransfer.Op;
import org.apache.hadoop.hdfs.protocol.proto.DataTransferProtos.BlockOpResponseProto;
import org.apache.hadoop.hdfs.protocol.proto.DataTransferProtos.OpRequestShortCircuitAccessProto;
import org.apache.hadoop.hdfs.protocol.proto.DataTransferProtos.Status;
import org.apache.hadoop.hdfs.protocolPB.PBHelperClient;
import org.apache.hadoop.net.unix.DomainSocket;

public class StandInDataNode implements Closeable, Runnable {

    private final StandInNameNode nameNode;
    private final DomainSocket listener;
    private final Thread thread;

    public StandInDataNode(StandInNameNode nameNode, String socketPath, int xferPort) throws IOException {
        this.nameNode = nameNode;
        DomainSocket.disableBindPathValidation();
        this.listener = DomainSocket.bindAndListen(DomainSocket.getEffectivePath(socketPath, xferPort));
        this.thread = new Thread(this, "StandInDataNode " + listener.getPath());
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public void run() {
        while (true) {
            try (DomainSocket sock = listener.accept()) {
                serve(sock);
            } catch (IOException e) {
                if (!listener.isOpen()) {
                    return;
                }
            }
        }
    }

    private void serve(DomainSocket sock) throws IOException {
        DataInputStream in = new DataInputStream(sock.getInputStream());
        DataOutputStream out = new DataOutputStream(sock.getOutputStream());
        // The version is read and dropped here, whereas the DataNode's Receiver throws an
        // IOException when it differs from DATA_TRANSFER_VERSION.
        in.readShort();
        if (Op.read(in) != Op.REQUEST_SHORT_CIRCUIT_FDS) {
            throw new IOException("only REQUEST_SHORT_CIRCUIT_FDS is served");
        }
        OpRequestShortCircuitAccessProto request = OpRequestShortCircuitAccessProto.parseFrom(PBHelperClient.vintPrefixed(in));
        List<Long> forWrite = request.getUnknownFields().getField(GPFSSender.FOR_WRITE_FIELD).getVarintList();
        long blockId = request.getHeader().getBlock().getBlockId();
        File file = nameNode.fileOf(blockId);
        if (!forWrite.contains(1L)) {
            respond(out, Status.ERROR_UNSUPPORTED, "only short-circuit write is served");
        } else if (file == null) {
            respond(out, Status.ERROR, "unknown block " + blockId);
        } else {
            try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
                respond(out, Status.SUCCESS, "");
                sock.sendFileDescriptors(new FileDescriptor[] {raf.getFD()}, new byte[] {0}, 0, 1);
            }
        }
    }

    private static void respond(DataOutputStream out, Status status, String message) throws IOException {
        BlockOpResponseProto.newBuilder().setStatus(status).setMessage(message).build().writeDelimitedTo(out);
        out.flush();
    }

    @Override
    public void close() throws IOException {
        listener.close();
    }
}
