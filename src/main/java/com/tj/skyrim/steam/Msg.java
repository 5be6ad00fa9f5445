package com.tj.skyrim.steam;

/** EMsg ids and header masks. */
final class Msg {

    /** High bit of the raw EMsg word marks a protobuf-ext-header (vs. legacy) message. */
    static final int PROTO_MASK = 0x80000000;
    /**
     * Clears the protobuf bit to get the id, e.g. 0x80000000 | 5514 masked gives 5514
     * (CLIENT_LOGON).
     */
    static final int EMSG_MASK = 0x7FFFFFFF;

    static final int MULTI = 1;
    static final int CLIENT_LOGON = 5514;
    static final int CLIENT_LOGON_RESPONSE = 751;
    static final int CLIENT_HEARTBEAT = 703;
    static final int CLIENT_HELLO = 9805;
    static final int CLIENT_LOGGED_OFF = 757;

    static final int CLIENT_PICS_PRODUCT_INFO_REQUEST = 8903;
    static final int CLIENT_PICS_PRODUCT_INFO_RESPONSE = 8904;

    // depot decryption keys and service method calls
    static final int CLIENT_GET_DEPOT_DECRYPTION_KEY = 5438;
    static final int CLIENT_GET_DEPOT_DECRYPTION_KEY_RESPONSE = 5439;
    static final int SERVICE_METHOD = 146;
    static final int SERVICE_METHOD_CALL_FROM_CLIENT = 151;
    static final int SERVICE_METHOD_CALL_FROM_CLIENT_NON_AUTHED = 9804;
    static final int SERVICE_METHOD_RESPONSE = 147;

    /**
     * Holds only constants, so it is never instantiated.
     */
    private Msg() {}
}
