import com.galtenex.am.dp.api.DataProtSvc;
import com.galtenex.am.dp.api.DataProtSvcFactory;
import com.galtenex.am.xmlrpc.clientcore.ApiProxy;
import com.galtenex.am.xmlrpc.clientcore.ApiProxyFactory;
import com.galtenex.am.xmlrpc.clientcore.DPParams;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

/**
 * What a web application and its browser do with the data protection library: the application
 * hands the browser a module's parameters, the browser encrypts a field value with them (format
 * 00), and the application decrypts it.
 *
 * Usage: DataProtectionExample TEXT [URL]; with the data protection server's URL, module "data1"
 * is loaded from that server, else a local module with a new RSA key is made.
 */
public class DataProtectionExample {

    public static void main(String[] args) throws Exception {
        // TEXT is required; with no arguments this line throws ArrayIndexOutOfBoundsException.
        String text = args[0];
        String module = "data1";
        DataProtSvc service;
        ApiProxy proxy = null;
        // With a URL, the service and the proxy both talk to that server. Without one, proxy stays
        // null and every service call below gets null.
        if (args.length > 1) {
            service = DataProtSvcFactory.create(args[1], new String[] {module}, null);
            proxy = ApiProxyFactory.createProxy(args[1]);
        } else {
            service = DataProtSvcFactory.createSimpleLiteInstance(1);
        }

        // The web application hands these to the browser.
        DPParams params = service.getDPParams(proxy, module);
        // The cast unboxes, so params with no "keyIndex" throw NullPointerException here.
        int keyIndex = (Integer) params.get("keyIndex");
        String randomNumber = params.getRandomNumber();

        String encrypted = browserEncrypt(text, (String) params.get("publicKey"), randomNumber);
        System.out.println("Encrypted by the browser: " + encrypted);

        // Decryption needs the same key index and random number that went out with the params;
        // another random number is refused.
        String decrypted = service.decrypt(proxy, module, encrypted, keyIndex, randomNumber).getAsString();
        System.out.println("Decrypted: " + decrypted);
        service.close();
    }

    /** Format 00: LABEL:RSA-OAEP(LABEL)(text | SHA-256(text) | random number), in hex. */
    static String browserEncrypt(String text, String publicKeyHex, String randomNumberHex) throws Exception {
        HexFormat hex = HexFormat.of();
        // The key is "MODULUS,EXPONENT" in hex, so parts[0] is the modulus and parts[1] the
        // exponent.
        String[] parts = publicKeyHex.split(",");
        PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(
                new RSAPublicKeySpec(new BigInteger(parts[0], 16), new BigInteger(parts[1], 16)));

        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(data);
        byte[] random = hex.parseHex(randomNumberHex);
        // The whole block must fit one RSA-OAEP-SHA1 block: with a 2048-bit key that is 256 - 2*20
        // - 2 = 214 bytes, minus 32 for the hash and 20 for a 40-hex-digit random number, leaving
        // 162 bytes of UTF-8 text.
        byte[] block = new byte[data.length + hash.length + random.length];
        System.arraycopy(data, 0, block, 0, data.length);
        System.arraycopy(hash, 0, block, data.length, hash.length);
        System.arraycopy(random, 0, block, data.length + hash.length, random.length);

        // A fresh label per value. It is sent in clear before the ':' so the decryptor can rebuild
        // the same OAEP parameters; a different label fails decryption.
        byte[] label = new byte[20];
        new SecureRandom().nextBytes(label);
        Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA1AndMGF1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, publicKey,
                new OAEPParameterSpec("SHA-1", "MGF1", MGF1ParameterSpec.SHA1, new PSource.PSpecified(label)));
        return hex.formatHex(label) + ":" + hex.formatHex(rsa.doFinal(block));
    }
}
