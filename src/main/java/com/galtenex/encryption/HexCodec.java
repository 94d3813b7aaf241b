package com.galtenex.encryption;

/**
 * Hex binary encoder methods.
 */

public class HexCodec {

    /** table to use in generating hexbin encoded bytes */
    static private final byte HEX_CHARS[] = TextCodec.toUtf8Bytes( "0123456789ABCDEF" );

    /** table to use in decoding hexbin encoded bytes */
    static private byte decodeTable[];
    /**
     * Indexes 0 to 254 are valid. Negative bytes (non-ASCII UTF-8) and larger values index outside
     * the table and reach the catch in decode.
     */
    static private final int TABLE_SIZE = 255; // total number of characters in table

    static {
        decodeTable = new byte[TABLE_SIZE];

        // populate decodeTable with default value of -1s to signify invalid hex char
        for (int i=TABLE_SIZE-1; i >= 0; i--)
            decodeTable[i] = (byte) -1;

        // 0 - 9
        for (char c = '9'; c >= '0'; c--) {
            decodeTable[c] = (byte) (c - '0');
        }

        // A - F
        for (char c = 'F'; c >= 'A'; c--) {
            decodeTable[c] = (byte) (c - 'A' + 10);
        }

        // a - f
        for (char c = 'f'; c >= 'a'; c--) {
            decodeTable[c] = (byte) (c - 'a' + 10);
        }
    }

    // -- static methods only, prevent construction
	private HexCodec() {
	}

    /** Hex encodes the contents into bytes */
    public static byte[] encode(byte[] dataBytes) {
        return encode(dataBytes, dataBytes.length);
    }

    /** Hex encodes [size] bytes of content into bytes */
    public static byte[] encode( byte contentBytes[], int size ) {
        // Each input byte becomes two characters, high nibble first. For example, 0x3C becomes
        // "3C".
        byte encoded[] = new byte[size*2];
        for( int i=0; i<size; i++ ) {
            encoded[i*2] = HEX_CHARS[ (contentBytes[i] & 0xF0) >> 4 ];
            encoded[i*2+1] = HEX_CHARS[ contentBytes[i] & 0x0F  ];
        }
        return encoded;
    }

    /** Hex decodes the contents into bytes */
    public static byte[] decode(byte[] dataBytes) {
        return decode(dataBytes, dataBytes.length);
    }

    /** Hex decodes [size] bytes of hex encoded content into bytes */
    public static byte[] decode( byte encodedBytes[], int size ) {
        try {
            // Odd sizes drop the last character, so "ABC" decodes to the single byte 0xAB.
            int numBytes = size/2;
            byte decoded[] = new byte[numBytes];
            for (int i=0; i<numBytes; ++i) {
                int high = decodeTable[encodedBytes[2*i]], low = decodeTable[encodedBytes[2*i+1]];
                if (high < 0 || low < 0)
                    throw new IllegalArgumentException("Data is not hexbin encoded, data=" + TextCodec.fromUtf8Bytes(encodedBytes));
                // 'A' and 'B' give high=10 and low=11, so the byte is 0xAB.
                decoded[i] = (byte) ((high<<4) | low);
            }
            return decoded;
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new IllegalArgumentException("Data is not hexbin encoded, data=" + TextCodec.fromUtf8Bytes(encodedBytes));
        }
    }
}
