package com.galtenex.encryption;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * <b>com.galtenex.encryption.ByteUtils</b> implements a collection of util methods used for
 * byte array manipulation.
 */
public class ByteUtils
{
    private ByteUtils()
    {
    }
    
    /**
     * Big-endian and unsigned per byte, e.g. {0x01, 0x02} gives 258; with more than four bytes,
     * the leading bytes are shifted out of the int.
     */
    public final static int bytesToInt(final byte[] bytes)
    {
        int value = 0;
        
        for(int i = bytes.length - 1; i >= 0; i--)
        {
            value += (bytes[bytes.length - 1 - i] & 0xff) << (8 * i);
        }
        
        return value;
    }
    
    public final static byte[] intToBytes(int i, int len)
    {
        // Leading zero bytes are dropped only while more than len bytes remain, e.g. i=258, len=2
        // gives {0x01,0x02} and len=3 gives {0x00,0x01,0x02}. len must cover the significant bytes
        // (4 for negative i), or put throws BufferOverflowException.
        byte[] array = ByteBuffer.allocate(4).order(ByteOrder.BIG_ENDIAN).putInt(i).array();
        
        ByteBuffer bb = ByteBuffer.allocate(len);
        
        boolean finding0 = true;
        
        // number of big-endian bytes not yet consumed
        int remaining = 4;
        
        for(byte b : array)
        {          
            if(finding0)
            {
                if(b == 0 && remaining > len)
                {
                    remaining--;
                    
                    continue;
                }
                else
                {
                    finding0 = false;
                }
            }
            
            remaining--;
            
            bb.put(b);
        }
        
        return bb.array();
    }
    
    /**
     * <b>ByteUtils.split</b> cuts the byte array with the specified offset and lengths.
     *         
     * @param bytes the byte array to split.
     * @param offset the offset of initial cut.
     * @param lengths the length of each cut.
     * @return the byte arrays created.
     */    
    public static byte[][] split(byte[] bytes, int offset, int...lengths)
    {
        byte[][] result = new byte[lengths.length][];
        
        for(int i = 0; i < result.length; i++)
        {
            // Cuts are consecutive, e.g. offset 2 and lengths 3,4 take [2,5) and [5,9); an
            // out-of-range cut throws from arraycopy.
            result[i] = copyRange(bytes, offset, lengths[i]);
            
            offset += lengths[i];
        }
            
        return result;
    }
    
    /**
     * <b>ByteUtils.copyRange</b> makes the specified range starting from the offset with the length of
     * a byte array.
     *         
     * @param bytes the source byte array.
     * @param offset the offset of the new array where the copying will start.
     * @param length the length of the new array.
     * @return a byte array created from the specified range.
     */
    public static byte[] copyRange(byte[] bytes, int offset, int length)
    {
        byte[] newBytes = new byte[length];
        
        System.arraycopy(bytes, offset, newBytes, 0, length);
        
        return newBytes;
    }
    
    /**
     * <b>ByteUtils.xorRange</b> applies xor operation on the specified range of bytes.
     *         
     * @param bytes1 the first byte array source.
     * @param offset1 the starting point of the first byte array.
     * @param bytes2 the second byte array source.
     * @param offset2 the starting point of the second byte array.
     * @param length the length for xor operation.
     * @return a byte array created from the specified range.
     */
    public static byte[] xorRange(byte[] bytes1, int offset1, byte[] bytes2, int offset2, int length)
    {
        byte[] b = new byte[length];
        
        for(int i = 0; i < length; i++)
        {
            b[i] = (byte) (bytes1[offset1 + i] ^ bytes2[offset2 + i]);
        }
        
        return b;
    }
    
    /**
     * <b>ByteUtils.concat</b> combines the byte arrays.
     *         
     * @param bytes the byte array list.
     * @return the byte arrays created.
     */ 
    public static byte[] concat(byte[]... bytes)
    {
        int length = 0;
        
        for (byte[] byteArray : bytes)
        {
            length += byteArray.length;
        }
        
        byte[] b = new byte[length];
        
        int offset = 0;
        
        for (byte[] byteArray : bytes)
        {
            System.arraycopy(byteArray, 0, b, offset, byteArray.length);
            offset += byteArray.length;
        }
        
        return b;
    }
    
    /**
     * <b>ByteUtils.trimTrailingZeros</b> removes zero bytes at the end.
     *         
     * @return byte array trimmed.
     */  
    public static byte[] trimTrailingZeros(byte[] input)
    {
        int i;
        
        // Stops at the last non-zero byte; all-zero input gives an empty array, and the same array
        // is returned when nothing is trimmed.
        for(i = input.length - 1; i >= 0 && input[i] == 0; i--);
        
        if(input.length > i + 1)
        {
            byte[] b = new byte[i + 1];
            
            System.arraycopy(input, 0, b, 0, i + 1);
            
            input = b;
        }
        
        return input;
    }
    
    /**
     * <b>ByteUtils.bitCount</b> counts the set bits.
     * 
     * @param b     input byte.
     * 
     * @return      the number of bits set in the specified byte value.
     */
    public static int bitCount(byte b) 
    {
        // Masking first makes a negative byte count its own bits, e.g. -1 gives 8.
        return bitCount(b & 0xff);
    }
    
    /**
     * <b>ByteUtils.bitCount</b> counts the set bits.

     * @param i     input int.
     * 
     * @return      the number of bits set in the low 8 bits of the specified int value.
     */ 
    public static int bitCount(int i) 
    {
        int count = 0;
        
        // Only the low eight bits are counted.
        for(int index = 0; index < 8; index++)
        {
            count += i & 1;
            
            i >>= 1;
        }
        
        return count;
    }
    
}
