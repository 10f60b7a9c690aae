/*
 * Sends the short-circuit descriptor request in the same frame the inherited Sender uses for its
 * ops: a version short, the op code, then a length-prefixed protobuf message. It also adds a write
 * flag that the generated message has no field for. The flag travels as an unknown varint field,
 * which a receiver parsing the same message can read back through getUnknownFields.
 */
package org.apache.hadoop.hdfs.protocol.datatransfer;

import java.io.DataOutputStream;
import java.io.IOException;

import org.apache.hadoop.hdfs.protocol.ExtendedBlock;
import org.apache.hadoop.hdfs.protocol.proto.DataTransferProtos.OpRequestShortCircuitAccessProto;
import org.apache.hadoop.hdfs.protocolPB.PBHelperClient;
import org.apache.hadoop.hdfs.security.token.block.BlockTokenIdentifier;
import org.apache.hadoop.hdfs.shortcircuit.ShortCircuitShm.SlotId;
import org.apache.hadoop.security.token.Token;

import com.google.protobuf.UnknownFieldSet;

/**
 * A Sender that can ask the DataNode for a short-circuit descriptor to write with.
 */
public class GPFSSender extends Sender {

    /**
     * Field of OpRequestShortCircuitAccessProto that carries the write flag, as 1 for writing
     */
    public static final int FOR_WRITE_FIELD = 5;

    /**
     * The stream Sender was built on, kept so this class can write the whole request itself;
     * because both write to one stream, bytes go out in call order.
     */
    private final DataOutputStream out;

    public GPFSSender(DataOutputStream out) {
        super(out);
        this.out = out;
    }

    /**
     * requestShortCircuitFds, with forWrite telling the DataNode that the descriptor is wanted for
     * writing
     */
    public void requestShortCircuitFds(ExtendedBlock blk, Token<BlockTokenIdentifier> blockToken,
            SlotId slotId, int maxVersion, boolean supportsReceiptVerification, boolean forWrite)
            throws IOException {
        OpRequestShortCircuitAccessProto.Builder builder = OpRequestShortCircuitAccessProto.newBuilder()
                .setHeader(DataTransferProtoUtil.buildBaseHeader(blk, blockToken)).setMaxVersion(maxVersion)
                .setSupportsReceiptVerification(supportsReceiptVerification);
        if (slotId != null) {
            builder.setSlotId(PBHelperClient.convert(slotId));
        }
        // setUnknownFields replaces the builder's whole set, so the request carries exactly one
        // unknown field, FOR_WRITE_FIELD, holding varint 1 for a write request or 0 otherwise.
        builder.setUnknownFields(UnknownFieldSet.newBuilder().addField(FOR_WRITE_FIELD,
                UnknownFieldSet.Field.newBuilder().addVarint(forWrite ? 1 : 0).build()).build());
        // The order is fixed: a receiver reads the version short, then the op, then the
        // vint-prefixed message.
        out.writeShort(DataTransferProtocol.DATA_TRANSFER_VERSION);
        Op.REQUEST_SHORT_CIRCUIT_FDS.write(out);
        builder.build().writeDelimitedTo(out);
        // Flushed so the request has left before the caller blocks waiting for the DataNode's
        // reply.
        out.flush();
    }
}
