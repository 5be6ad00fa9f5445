/*
 * Converts between raw Connection Manager frames and an emsg/header/body triple. decode checks the
 * 8-byte prefix, parses the protobuf header from the span that prefix names, and copies the
 * remaining bytes as the body. encode writes the same layout back with the protobuf flag set. The
 * parsed header is kept, so toString can show its job target and result without reparsing.
 */
package com.tj.skyrim.steam;

import com.google.protobuf.CodedInputStream;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import steam.proto.SteammessagesBase;

/**
 * A decoded Steam CM packet: EMsg + protobuf header + protobuf body. The frame is
 * {@code uint32 rawEMsg | high bit = protobuf} {@code uint32 headerLen}
 * {@code header} {@code body} (little endian).
 */
final class Packet {
    /**
     * Holds the emsg with the protobuf flag masked off by Msg.EMSG_MASK; encode ORs the flag back
     * in.
     */
    final int emsg;
    final SteammessagesBase.CMsgProtoBufHeader header;
    final byte[] body;

    Packet(int emsg, SteammessagesBase.CMsgProtoBufHeader header, byte[] body) {
        this.emsg = emsg;
        this.header = header;
        this.body = body;
    }

    static Packet decode(byte[] data) throws SteamException {
        // Eight bytes is the fixed prefix: four for the raw emsg and four for the header length.
        if (data.length < 8)
            throw new SteamException("short CM packet (" + data.length + " bytes)");
        ByteBuffer buf = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        int raw = buf.getInt();
        int emsg = raw & Msg.EMSG_MASK;
        if ((raw & Msg.PROTO_MASK) == 0)
            throw new SteamException("non-protobuf CM packet " + emsg);
        int headerLen = buf.getInt();
        // The sum is widened to long so a huge headerLen can't wrap past the check; as an int, 8 +
        // 2147483647 would go negative and pass.
        if (headerLen < 0 || 8L + headerLen > data.length)
            throw new SteamException("bad CM header length " + headerLen);
        SteammessagesBase.CMsgProtoBufHeader header;
        try {
            header = SteammessagesBase.CMsgProtoBufHeader.parseFrom(
                    CodedInputStream.newInstance(data, 8, headerLen));
        } catch (IOException e) {
            throw new SteamException("cannot parse CM header", e);
        }
        // The body is whatever follows the header and may be empty; a 20-byte frame with headerLen
        // 5 leaves 7 body bytes.
        byte[] body = new byte[data.length - 8 - headerLen];
        System.arraycopy(data, 8 + headerLen, body, 0, body.length);
        return new Packet(emsg, header, body);
    }

    byte[] encode() {
        // The length prefix comes from this reserialization, not from whatever frame the header
        // was decoded from.
        byte[] hdr = header.toByteArray();
        ByteBuffer out = ByteBuffer.allocate(8 + hdr.length + body.length)
                .order(ByteOrder.LITTLE_ENDIAN);
        out.putInt(emsg | Msg.PROTO_MASK);
        out.putInt(hdr.length);
        out.put(hdr);
        out.put(body);
        return out.array();
    }

    @Override
    public String toString() {
        return "Packet{emsg=" + emsg + ", job=" + header.getJobidTarget()
                + ", result=" + header.getEresult()
                + ", body=" + body.length + "B}";
    }
}
