package com.galtenex.encryption;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Contains only static convenience methods for encoding various text formats
 * 
 */
public class TextCodec {
	// -- static methods only, prevent construction
	private TextCodec() {
	}

	private static final String base64Name = "base64";
	private static final String hexName = "hex";

    public static byte[] encode(String codecName, byte[] dataBytes) {
        // Comparing from the constant side lets a null codecName through. Unknown or null names
        // return the same array unchanged.
        if (base64Name.equals(codecName))
            return Base64Codec.encode(dataBytes);
        else if (hexName.equals(codecName))
            return HexCodec.encode(dataBytes);
        else
            return dataBytes;
    }

    public static byte[] decode(String codecName, byte[] dataBytes) {
        if (TextCodec.base64Name.equals(codecName))
            return Base64Codec.decode(dataBytes);
        else if (TextCodec.hexName.equals(codecName))
            return HexCodec.decode(dataBytes);
        else
            return dataBytes;
    }

    public static byte[] base64Decode(byte[] dataBytes) {
        return Base64Codec.decode(dataBytes);
    }

    public static byte[] base64Encode(byte[] dataBytes) {
        return Base64Codec.encode(dataBytes);
    }

    /** this method converts dataBytes into Base64 bytes, and then converts the Base64 bytes into string using
     * UTF-8 encoding.  This is often helpful because String is easier to work with than bytes.
     * To get the resulting base64 string as bytes, just call base64string.getBytes("UTF-8").
     */
    public static String base64EncodeToString(byte[] dataBytes) {
        return fromUtf8Bytes(base64Encode(dataBytes));
    }

    /** this method shows how you can just pass in a byte array, and the result is the decoded Base64Codec stuff */
    public static byte[] base64DecodeBytes(byte[] base64EncodedBytes) {
        return Base64Codec.decode(base64EncodedBytes);
    }

    /** this method assumes you are passing in a base64 encoded string instead of bytes.  It will first convert the
     * string into UTF8 encoded bytes, then pass these off to the base64DecodeBytes() method above */
    public static byte[] base64DecodeString(String base64EncodedString) {
        return base64DecodeBytes(toUtf8Bytes(base64EncodedString));
    }

    /**
     * encode hex bytes
     *
     * @param dataBytes
     * @return hex bytes
     */
    public static byte[] hexEncode(byte[] dataBytes) {
        return HexCodec.encode(dataBytes);
    }

    /** call hexEncode(dataBytes) to get the hex bytes of it, and convert the bytes into a hex string then
     * return it using UTF-8 encoding
     */
    public static String hexEncodeToString(byte[] dataBytes) {
        return fromUtf8Bytes( HexCodec.encode(dataBytes) );
    }

    /**
     * get bytes from hex data bytes
     *
     * @param dataBytes
     * @return dataBytes
     */
    public static byte[] hexDecode(byte[] dataBytes) {
        return HexCodec.decode(dataBytes);
    }

    /** this method assumes you are passing in a hexbin encoded string instead of bytes.  It will first convert the
     * string into UTF8 encoded bytes, then pass these off to the hexDecode() method above */
    public static byte[] hexDecodeString(String hexEncodedString) {
        // A null string throws NullPointerException here. For example, "F" becomes "0F" and
        // decodes to 0x0F.
        if (hexEncodedString.length()%2==1)
            // pad to an even length, otherwise hexDecode() drops the last digit
            hexEncodedString = "0" + hexEncodedString;

        return hexDecode(toUtf8Bytes(hexEncodedString));
    }


    /**
     * get utf-8 bytes of a string
     *
     * @param str
     * @return utf-8 bytes
     */
    public static byte[] toUtf8Bytes(String str) {
        // Null maps to null here and in fromUtf8Bytes, so these are safe to chain on absent
        // values.
        if (str == null)
            return null;
        try {
            return str.getBytes("UTF-8");
        } catch (java.io.UnsupportedEncodingException ex) {
            // fall back to the platform charset
            ex.printStackTrace();
            return str.getBytes();
        }
    }


    /**
     * get a string from utf-8 bytes
     *
     * @param utf8bytes
     * @return decoded string
     */
    public static String fromUtf8Bytes(byte[] utf8bytes) {
        if (utf8bytes == null)
            return null;
        try {
            return new String(utf8bytes, "UTF-8");
        } catch (java.io.UnsupportedEncodingException ex) {
            // fall back to the platform charset
            ex.printStackTrace();
            return new String(utf8bytes);
        }
    }

    /**
     * compress input String into GZIP Base64-encoded string
     *
     * @param str
     * @return base64 string
     * @throws java.io.IOException
     */
    public static String gzipCompressToBase64(String str) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        GZIPOutputStream gzip = new GZIPOutputStream(out);
        gzip.write(str.getBytes("UTF-8"));
        // close() writes the gzip trailer, so it must come before toByteArray() or the stream is
        // incomplete.
        gzip.close();
        byte[] result = Base64Codec.encode(out.toByteArray());
        // Base64 output is ASCII, so the platform charset reads it the same as UTF-8.
        return new String(result);
    }

    /**
     * unzip (with gzip) string that was gzip-compressed via gzipCompressToBase64()
     *
     * @param gzipCompressedString
     * @return decompressed string
     * @throws java.io.IOException
     */
    public static String gzipDecompressFromBase64(String gzipCompressedString) throws IOException {
        // Accepts only the output of gzipCompressToBase64. Non-gzip data makes GZIPInputStream
        // throw IOException.
        byte[] b = Base64Codec.decode(gzipCompressedString.getBytes());
        GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(b));
        byte[] tmpBuf = new byte[1024];
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int readSize = 0;
        // read() returns -1 only at the end of the stream, so a zero-length read just loops again.
        while ((readSize=gzip.read(tmpBuf)) > -1) {
            out.write(tmpBuf, 0, readSize);
        }
        gzip.close();
        // UTF-8 matches the encoding used on the compress side.
        return new String(out.toByteArray(), "UTF-8");
    }


}
