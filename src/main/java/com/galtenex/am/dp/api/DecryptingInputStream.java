/*
 * Decrypts a hybrid-encrypted stream. The constructor reads a version byte, an OAEP label and an
 * RSA-encrypted block holding an AES key, an HMAC key, a random number and a 16-byte IV. It checks
 * the random number against the caller's, then sets up the symmetric cipher and Mac. Each read
 * refills plaintext through fillBuffer, one cipher block at a time, while expectedMac holds back
 * the last Mac-length bytes seen so that at end of input this window is the trailing tag. The Mac
 * covers the IV and then all ciphertext, and the tag is verified before the final block is
 * decrypted.
 */
package com.galtenex.am.dp.api;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPrivateKey;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

import com.galtenex.encryption.ByteUtils;

/**
 * Input stream that decrypts protected data and verifies its trailing HMAC.
 */
public class DecryptingInputStream extends InputStream {

    private final InputStream source;
    
    private final CipherContext symmetricCipher;
    /**
     * For the RSA context, iv holds the OAEP label and blockSize holds the modulus length in
     * bytes.
     */
    private final CipherContext asymmetricCipher;

    /**
     * Keyed with the session HMAC key; it receives the IV first and then every ciphertext byte, in
     * stream order.
     */
    private final Mac mac;

    // Read buffer
    private byte[] buffer = new byte[1024];
    /**
     * Stays empty until the final block has been verified.
     */
    private byte[] lastMac = new byte[0];
    /**
     * Plaintext in buffer runs from bufferPos up to bufferLength; read empties it fully before
     * refilling.
     */
    private int bufferLength = 0;
    private int bufferPos = 0;
    /**
     * Set by readFully once the source reports end of input.
     */
    private boolean endReached = false;

    /**
     * Sliding window of the most recent Mac-length bytes read; it counts as the tag only when
     * input ends, and until then it is ciphertext held back.
     */
    private byte[] expectedMac;

    private boolean closed = false;
    
    public DecryptingInputStream(InputStream in, byte[] expectedRandomNumber, int keySize, RSAPrivateKey key, String cipherType, String hmacType)
            throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IOException {
        this.source = in;
        
        // Retrieve header and payload
        byte version = readByte();
        // The version is checked before anything else is parsed; a source already at end yields a
        // byte of -1 and fails here too.
        if (version != 0x01) {
            throw new DataProtectionException("Invalid encrypted data, version (" + version + ") is not supported");
        }

        
        // One unsigned length byte (0 to 255) precedes the OAEP label, so the label is at most 255
        // bytes.
        byte[] encryptedKeysBuffer = readFully(readByte() & 0xff);

        // The label must match the one used when encrypting, or OAEP decryption fails.
        this.asymmetricCipher = createAsymmetricCipher(key, encryptedKeysBuffer);

        // Two-byte length of the RSA ciphertext, which may span several RSA blocks.
        byte[] dataLengthBuffer = readFully(2);
        
        byte[] encryptedData = readFully(ByteUtils.bytesToInt(dataLengthBuffer));
        
        byte[] decryptedData = decryptAsymmetric(encryptedData);
        
        byte[] symmetricKey, hmacKey, random, iv;
        
        try {
            // Plaintext layout is AES key (keySize / 8 bytes, e.g. 32 for 256), HMAC key, random
            // number, then IV; a plaintext too short for these lengths surfaces as
            // IndexOutOfBoundsException.
            byte[][] parts = ByteUtils.split(
                    decryptedData, 
                    0, 
                    keySize / 8, 
                    getKeyLength(hmacType), 
                    expectedRandomNumber.length, 
                    16); // AES uses 16 bytes long IV
            
            symmetricKey = parts[0];
            hmacKey = parts[1];
            random = parts[2];
            iv = parts[3];
        } catch (IndexOutOfBoundsException e) { // to check the content length
            throw new DataProtectionException("Failed to retrieve symmetric keys, it could be because the length of the keys or random number mismatch, expectedRandomNumber.length=" + expectedRandomNumber.length + ", keySize=" + keySize + ", hmacAlgo=" + hmacType, e);
        }
        
        // The random number ties this data to the caller's session; Arrays.equals also rejects a
        // length mismatch.
        if (!Arrays.equals(expectedRandomNumber, random)) {
            throw new DataProtectionException.SessionKeyException("Random number in the encrypted data does not match the expected random number");
        }
        
        Key aesKey = createSecretKey(symmetricKey, "AES");
        
        this.symmetricCipher = createSymmetricCipher(aesKey, cipherType, iv);
        
        Key macKey = createSecretKey(hmacKey, hmacType);
                
        this.mac = createMac(macKey, hmacType);
        
        // The IV enters the Mac before any ciphertext, so the computed tag covers the IV ahead of
        // the data.
        this.updateMac(iv);
        // Primes the window; these bytes are ciphertext unless the payload is shorter than the
        // tag, and fillBuffer keeps sliding the window forward.
        this.expectedMac = readFully(this.mac.getMacLength());
                
    }

    private int getKeyLength(String algo) {
        try {
            // Generates a throwaway key only to learn the algorithm's default key length in bytes,
            // which sets the size of the HMAC key slice.
            return KeyGenerator.getInstance(algo).generateKey().getEncoded().length;
        } catch (NoSuchAlgorithmException e) {
            throw new DataProtectionException("Invalid HMAC algorithm: " + algo, e);
        }
    }
    
    private Key createSecretKey(byte[] key, String algo) {
        try {
            // An empty key slice makes SecretKeySpec throw, which is rewrapped below.
            return new SecretKeySpec(key, algo);
        } catch (Exception e) {
            throw new DataProtectionException("Failed to create " + algo + " key", e);
        }
    }
    
    private byte readByte() throws IOException {
        // Returns the raw byte, so end of input (-1) becomes 0xFF.
        return (byte) source.read();
    }
    
    private byte[] readFully(int length) throws IOException {
        byte[] result = new byte[length];
        int index = 0;
        int n = 0;
        // Loops because a single read may return fewer bytes than asked; it stops only when the
        // array is full or input ends.
        while ((n = source.read(result, index, length - index)) >= 0) {
            index += n;
            if (index >= length) {
                break;
            }
        }
        if (n < 0) {
            endReached = true;
        }
        
        // A short result is how callers learn input has ended; fillBuffer relies on its length.
        if (index < length) {
            result = ByteUtils.copyRange(result, 0, index);
        }
        return result;
    }
    
    private byte[] concat(byte[]... arrays) {
        int length = 0;
        for (byte[] array : arrays) {
            length += array.length;
        }
        
        byte[] result = new byte[length];
        int index = 0;
        for (byte[] array : arrays) {
            System.arraycopy(array, 0, result, index, array.length);
            index += array.length;
        }
        
        return result;
    }
    
    public static class CipherContext {
        
        final Cipher cipher;
        final byte[] iv;
        final int blockSize;
        
        public CipherContext(Cipher cipher, byte[] iv, int blockSize) {
            this.cipher = cipher;
            this.iv = iv;
            this.blockSize = blockSize;
        }        
    }
    
    private void appendBuffer(byte[] data) {
        // Grows to exactly the needed size, so the buffer can exceed 1024 bytes when one step
        // decrypts to more.
        if (bufferLength + data.length > buffer.length) {
            byte[] tempBuffer = new byte[bufferLength + data.length];
            System.arraycopy(
                    buffer, 0, 
                    tempBuffer, 0, bufferLength);
            
            buffer = tempBuffer;
        }
        
        System.arraycopy(data, 0, buffer, bufferLength, data.length);
        bufferLength += data.length;
    }
    
    private byte[] decryptAsymmetric(byte[] encrypted) {

        // Output cannot exceed input, since each RSA block decrypts to fewer bytes than the
        // modulus length; the result is trimmed to what was written.
        byte[] decrypted = new byte[encrypted.length];
        int index = 0, count = 0, total = 0;
        try {
            // decrypt one RSA block at a time
            do {
                count = encrypted.length - total;
                // Each chunk is one modulus-sized block decrypted on its own with doFinal; e.g.
                // 512 bytes under a 2048-bit key are two 256-byte blocks, each yielding at most
                // 214 bytes with SHA-1 OAEP.
                if (count > asymmetricCipher.blockSize) {
                    count = asymmetricCipher.blockSize;
                }

                index += asymmetricCipher.cipher.doFinal(encrypted, total, count, decrypted, index);
                total += count;

            } while (total < encrypted.length);

            decrypted = ByteUtils.copyRange(decrypted, 0, index);
        } catch (Exception e) {
            throw new DataProtectionException("Failed to decrypt (asymmetric)", e);
        }

        return decrypted;
    }
    
    private byte[] decryptSymmetric(byte[] encrypted) {
        try {
            // update keeps cipher state across blocks and may return no output while input is held
            // back.
            return symmetricCipher.cipher.update(encrypted);
        } catch (Exception e) {
            throw new DataProtectionException("Failed to decrypt (symmetric)", e);
        }
    }
    
    private byte[] decryptSymmetricFinal(byte[] encrypted) {
        try {
            // Finishes decryption, including padding removal if the transformation pads; it is
            // reached only after the tag has matched.
            return symmetricCipher.cipher.doFinal(encrypted);
        } catch (Exception e) {
            throw new DataProtectionException("Failed to decrypt (symmetric final)", e);
        }
    }
    
    private void updateMac(byte[] buffer) {
        this.mac.update(buffer);
    }
    
    private byte[] macFinal(byte[] buffer) {
        return this.mac.doFinal(buffer);
    }

    /**
     * Initializes an Mac with a key
     * @param key The key instance
     * @param algo The name of the Mac algorithm
     * @return The initialized Mac
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeyException
     */
    protected Mac createMac(Key key, String algo) throws NoSuchAlgorithmException, InvalidKeyException {
    	Mac mac = Mac.getInstance(algo);
        mac.init(key);
        return mac;
    }
    
    /**
     * Initializes a symmetric key cipher with key and IV
     * @param key The key instance
     * @param algo The name of the symmetric algorithm
     * @param iv The IV
     * @return The initialized cipher
     * @throws NoSuchAlgorithmException
     * @throws NoSuchPaddingException
     * @throws InvalidKeyException
     * @throws InvalidAlgorithmParameterException
     */
    protected CipherContext createSymmetricCipher(Key key, String algo, byte[] iv) throws NoSuchAlgorithmException, NoSuchPaddingException,
            InvalidKeyException, InvalidAlgorithmParameterException {
    	Cipher sym = Cipher.getInstance(algo);
        sym.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
        return new CipherContext(sym, iv, sym.getBlockSize());
    }
    
    /**
     * Initializes an asymmetric key cipher with private key and label
     * @param key The RSA private key instance
     * @param label The label
     * @return The initialized cipher
     * @throws NoSuchAlgorithmException
     * @throws NoSuchPaddingException
     * @throws InvalidKeyException
     * @throws InvalidAlgorithmParameterException
     */
    protected CipherContext createAsymmetricCipher(RSAPrivateKey key, byte[] label) throws NoSuchAlgorithmException, NoSuchPaddingException,
            InvalidKeyException, InvalidAlgorithmParameterException {
		Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA1AndMGF1Padding");
		// The header label becomes OAEP's PSource, while digest and MGF stay at the defaults
		// (SHA-1 with MGF1).
		PSource.PSpecified pSource = new PSource.PSpecified(label);

		cipher.init(Cipher.DECRYPT_MODE, key,
				new OAEPParameterSpec(OAEPParameterSpec.DEFAULT.getDigestAlgorithm(), OAEPParameterSpec.DEFAULT.getMGFAlgorithm(),
						OAEPParameterSpec.DEFAULT.getMGFParameters(), pSource));

		// Block size is the modulus length in bytes, e.g. 256 for a 2048-bit key, which
		// decryptAsymmetric uses to chunk its input.
		return new CipherContext(cipher, label, key.getModulus().bitLength() / 8);
    }

    @Override
    public int read() throws IOException {
        if (closed) {
            throw new IOException("Stream has been closed");
        }
        
        // Refills only after every buffered byte has been returned; once end is reached, an empty
        // buffer means -1 from then on.
        if (bufferPos >= bufferLength) {
            if (endReached) {
                return -1;
            }
            
            // reset buffer
            bufferLength = 0;
            bufferPos = 0;
            
            fillBuffer();
        }

        byte ret = 0x00;
        if (bufferLength > 0) {
            ret = buffer[bufferPos++];
        } else {
            // fillBuffer produced nothing, as when the final step decrypts to no bytes.
            return -1;
        }

        // Masking maps the signed byte to 0 to 255, so a 0xFF byte is not mistaken for -1.
        return ret & 0xff;
    }
    
    private void fillBuffer() throws IOException {
        byte[] data, tempEncryptedBuffer;
        do {
        	// A fresh array is made on each pass because the full-block case reuses it as the
        	// ciphertext handed to the cipher.
        	tempEncryptedBuffer = new byte[symmetricCipher.blockSize];
        	byte[] readed = readFully(tempEncryptedBuffer.length);
        	
        	// A short read means input has ended, so what remains together with the window is the
        	// final ciphertext plus the tag.
        	if (readed.length < tempEncryptedBuffer.length) {
        		byte[] cipherText;
        		
        		if (readed.length > 0) {
        			// When the window is longer than the tail, e.g. a 32-byte window and 5 bytes
        			// read, the window's first 5 bytes are ciphertext and its last 27 bytes plus
        			// the 5 read form the tag.
        			if (this.expectedMac.length > readed.length) {
	        			byte[][] segs = ByteUtils.split(expectedMac, 0, readed.length, expectedMac.length - readed.length);
	        			cipherText = segs[0];
	        			expectedMac = concat(segs[1], readed);
	        		} else {
	        			// When the tail is at least as long as the window, the old window plus all
	        			// but the tail's last tag-length bytes are ciphertext, and those last
	        			// bytes are the tag.
	        			byte[][] segs = ByteUtils.split(readed, 0, readed.length - expectedMac.length, expectedMac.length);
	        			cipherText = concat(expectedMac, segs[0]);
	        			expectedMac = segs[1];
	        		}
        		} else {
        			// Input ended exactly on a block boundary, so the window already holds just
        			// the tag.
        			cipherText = new byte[0];
        		}
        		
        		// doFinal adds the last ciphertext and resets the Mac; the result is kept for
        		// getLastMac.
        		lastMac = macFinal(cipherText);
        		
        		// Uses a constant-time comparison, and the tag is checked before the final
        		// ciphertext reaches the cipher.
        		if (!MessageDigest.isEqual(expectedMac, lastMac)) {
        			throw new DataProtectionException.CipherException("HMAC verification fails");
        		}
        		
        		data = decryptSymmetricFinal(cipherText);
        	} else {
        		byte[] cipherText = tempEncryptedBuffer;
        	
        		// When the window fits in a block, the ciphertext is the old window plus the
        		// block's first bytes, and the block's last Mac-length bytes become the new
        		// window, copied in place.
        		if (this.expectedMac.length <= cipherText.length) {
        			System.arraycopy(this.expectedMac, 0, cipherText, 0, this.expectedMac.length);
        			System.arraycopy(readed, 0, cipherText, this.expectedMac.length, cipherText.length - this.expectedMac.length);
        			System.arraycopy(readed, cipherText.length - this.expectedMac.length, this.expectedMac, 0, this.expectedMac.length);
        		} else {
            		// When the window is longer than a block, e.g. a 32-byte window with 16-byte
            		// AES blocks, the window's first 16 bytes go out as ciphertext and its last 16
            		// plus the 16 read form the new window.
            		byte[][] segs = ByteUtils.split(expectedMac, 0, cipherText.length, expectedMac.length - cipherText.length);
            		cipherText = segs[0];
            		expectedMac = concat(segs[1], readed);
            	}
            	
                data = decryptSymmetric(cipherText);
                // The Mac sees exactly the ciphertext given to the cipher, in the same order.
                updateMac(cipherText);
        	}
            
            // Loops while input remains but no plaintext has come out yet, so one refill yields at
            // least one byte unless the data has ended.
            appendBuffer(data);
        } while (!endReached && (data == null || data.length == 0));
    }
    
    /**
     * @return The last HMAC signature calculated
     */
    public byte[] getLastMac() {
        // Empty until end of input has been processed; after that it is the tag computed over the
        // IV and ciphertext.
        return lastMac;
    }
    
    @Override
    public void close() throws IOException {
        // Later reads fail at the closed check, so the nulled fields are never touched again.
        closed = true;
        
        buffer = null;
        bufferLength = 0;
        
        expectedMac = null;
        bufferPos = 0;
    }
}
