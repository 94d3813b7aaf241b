package com.galtenex.encryption;

/**
 * Static Base64 encoder and decoder over byte arrays of ASCII characters, using '=' padding.
 */
public class Base64Codec 
{
    private Base64Codec() 
    {
    }
    
    // Mapping table from 6-bit values to Base64 characters.
    private static final byte[] alphabet = TextCodec.toUtf8Bytes("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=");

    // Mapping table from Base64 characters to 6-bit values.
    private static byte[] decodeTable = new byte[256];

    /**
     * Every byte value starts as 0xFF (read as -1, so "not a digit"); only A-Z, a-z, 0-9, '+' and
     * '/' get 0..63, so '=' and other characters are skipped.
     */
    static 
    {
        for (int i = 0; i < decodeTable.length; ++i) 
        {
            decodeTable[i] = (byte) 0xFF;
        }

        for (int i = 'A'; i <= 'Z'; ++i) 
        {
            decodeTable[i] = (byte) (i - 'A');
        }
        
        for (int i = 'a'; i <= 'z'; ++i) 
        {
            decodeTable[i] = (byte) (26 + i - 'a');
        }
        
        for (int i = '0'; i <= '9'; ++i) 
        {
            decodeTable[i] = (byte) (52 + i - '0');
        }
        
        decodeTable['+'] = 62;
        decodeTable['/'] = 63;
    }

    public static byte[] encode(byte[] data) 
    {
        // Four characters per started group of three bytes, e.g. 5 input bytes give (5+2)/3*4 = 8
        // characters.
        byte[] encoded = new byte[(data.length + 2) / 3 * 4];

        for (int i = 0, index = 0; i < data.length; i += 3, index += 4) 
        {
            boolean quad = false;
            boolean trip = false;

            // Up to three bytes are packed into 24 bits; missing bytes stay zero so the 6-bit
            // shifts still line up.
            int val = (0xFF & data[i]);
            val <<= 8;
            if ((i + 1) < data.length) 
            {
                val |= (0xFF & data[i + 1]);
                trip = true;
            }

            val <<= 8;
            if ((i + 2) < data.length) 
            {
                val |= (0xFF & data[i + 2]);
                quad = true;
            }

            // Index 64 is the '=' at the end of the alphabet: a final group of one byte ends "==",
            // of two bytes ends "=".
            encoded[index + 3] = alphabet[(quad ? (val & 0x3F) : 64)];
            val >>= 6;
            encoded[index + 2] = alphabet[(trip ? (val & 0x3F) : 64)];
            val >>= 6;
            encoded[index + 1] = alphabet[val & 0x3F];
            val >>= 6;
            encoded[index + 0] = alphabet[val & 0x3F];
        }
        
        return encoded;
    }

    public static byte[] decode(byte[] data) 
    {
        try 
        {
            int tempLen = data.length;

            for (int ix = 0; ix < data.length; ix++) 
            {
                if ((data[ix] > 255) || (decodeTable[data[ix] & 0xFF] < 0)) 
                {
                    --tempLen; // ignore non-valid chars and padding
                }
            }

            // Calculate how many bytes long the output will be, but be aware that
            // that this might be a larger value than the final number of output
            // bytes due to deliberately lazy handling of padding characters!
            int len = (tempLen / 4) * 3;

            // calculate how many extra bytes are expected (if any)
            if ((tempLen % 4) == 3) 
            {
                // Three leftover digits carry 18 bits, which is two whole bytes; two leftover
                // digits carry 12 bits, which is one byte.
                len += 2;
            }
            
            if ((tempLen % 4) == 2) 
            {
                len += 1;
            }
            
            byte[] out = new byte[len];

            int shift = 0; // number of pending bits in buffer
            int buffer = 0; // accumulated bits from the decoded characters
            int index = 0; // output byte(s) array pointer

            for (int ix = 0; ix < data.length; ix++) 
            {
                byte b = (data[ix] > 255) ? (byte) 0xFF : decodeTable[data[ix] & 0xFF];
                
                if (b >= 0) 
                {
                    buffer <<= 6;
                    shift += 6;
                    buffer |= b;

                    // A byte is emitted as soon as eight bits are pending; fewer than eight bits
                    // left over at the end are dropped.
                    if (shift >= 8) 
                    {
                        shift -= 8;
                        out[index++] = (byte) ((buffer >> shift) & 0xFF);
                    }
                }
                // ignore non-valid chars and padding
            }

            // expected characters didn't turn up (e.g. padding)
            if (index != out.length) 
            {
                // A count mismatch is reported as IllegalArgumentException instead of returning a
                // partly filled array.
                throw new IllegalArgumentException("Miscalculated data length (wrote " + index + " instead of " + out.length + ")");
            }

            return out;
        } 
        catch (ArrayIndexOutOfBoundsException e) 
        {
            throw new IllegalArgumentException("Data is not base64 encoded, data=" + TextCodec.fromUtf8Bytes(data));
        }
    }   
}
