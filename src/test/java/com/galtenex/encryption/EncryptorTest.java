/*
 * These tests cover the encryption package: the console menu driven by piped keystrokes, the
 * listing of encryptor classes from a jar, the encrypt and decrypt round trip through
 * AbstractEncryptor for each encryptor, and the TextCodec and ByteUtils helpers. Two pieces of
 * process-wide or thread-wide state are changed and always put back in finally blocks.
 * runEncryptorUtil swaps System.in, System.out and System.err, and the encryptor tests set the
 * thread property agentIpAddr and remove it afterwards. Each encryptor value is written as its
 * encryptor id, a ':' and the cipher text, which is the form decryptIfEncrypted reads.
 */
package com.galtenex.encryption;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.galtenex.encryption.api.PlainEncryptor;

class EncryptorTest {

    /**
     * There are eight simple class names; listsTheEncryptorClassesOfTheJar copies these class
     * files into a jar, and everyEncryptorsValueDecryptsBack creates an encryptor from each.
     */
    private static final String[] NAMES = {"Base64Encryptor", "ClearTextEncoder", "PlainEncryptor", "PasswordEncryptor",
            "SaltEncryptor", "HostPasswordEncryptor", "HostSaltEncryptor", "XorEncryptor"};

    /** Runs EncryptorUtil with -nojar on the given keystrokes and returns what it printed. */
    private static String runEncryptorUtil(String input) {
        // The originals are kept so that the finally block can restore them even when the menu
        // throws; otherwise later tests would read and print through the replaced streams.
        InputStream in = System.in;
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        try {
            System.setIn(new ByteArrayInputStream(input.getBytes()));
            // Autoflush makes each println reach the buffer before the buffer is read.
            System.setOut(new PrintStream(printed, true));
            System.setErr(new PrintStream(new ByteArrayOutputStream()));
            ConsoleMenu.main(new String[] {"-nojar"});
        } finally {
            System.setIn(in);
            System.setOut(out);
            System.setErr(err);
        }
        return printed.toString();
    }

    private static List<String> singleFieldValues(String printed) {
        List<String> values = new ArrayList<String>();
        // The pattern matches the label, a line break and a tab, then captures the non-blank text
        // that follows; "SingleFieldEncryptedValue: \n\tPasswordEncryptor:x:y" yields
        // "PasswordEncryptor:x:y".
        Matcher m = Pattern.compile("SingleFieldEncryptedValue: \\R\t(\\S+)").matcher(printed);
        while (m.find()) {
            values.add(m.group(1));
        }
        return values;
    }

    // the main menu, then the password encryptor without, with an entered and with a generated user salt
    @Test
    void encryptorUtilEncryptsPassphrasesThatProgramsDecrypt() {
        // The assertions below expect three "1 / secret:one" entries to print three values, with
        // "2 / mysalt" entered before the second and "3" before the third to set the salt.
        String printed = runEncryptorUtil("3\n1\nsecret:one\n\n2\nmysalt\n\n1\nsecret:one\n\n3\n\n1\nsecret:one\n\n0\n0\n");

        // ClearTextEncoder is left out of the names checked in the menu.
        for (String name : new String[] {"Base64Encryptor", "PlainEncryptor", "PasswordEncryptor", "SaltEncryptor",
                "HostPasswordEncryptor", "HostSaltEncryptor", "XorEncryptor"}) {
            assertTrue(printed.contains(". " + name + "\n"), name);
        }
        assertTrue(printed.contains("New EncryptorId: PasswordEncryptor:mysalt"));

        List<String> values = singleFieldValues(printed);
        assertEquals(3, values.size());
        assertTrue(values.get(0).startsWith("PasswordEncryptor:"));
        assertTrue(values.get(1).startsWith("PasswordEncryptor:mysalt:"));
        // The generated salt must be exactly 8 Base64 characters.
        assertTrue(values.get(2).matches("PasswordEncryptor:[A-Za-z0-9+/]{8}:.+"));
        // Each value is compared from its last ':', so only the cipher parts are checked, and an
        // entered salt and a generated salt must give different output.
        assertNotEquals(values.get(1).substring(values.get(1).lastIndexOf(':')),
                values.get(2).substring(values.get(2).lastIndexOf(':')));
        for (String value : values) {
            // Every printed value, whatever its salt, must decrypt back to the phrase that was
            // typed.
            assertEquals("secret:one", AbstractEncryptor.decryptIfEncrypted(value));
        }
    }

    // the jar's encryptor classes are what the main menu lists
    @Test
    void listsTheEncryptorClassesOfTheJar(@TempDir Path dir) throws Exception {
        File jar = dir.resolve("encryptors.jar").toFile();
        // The compiled classes are located through the code source of PlainEncryptor, so the jar
        // gets the real class files.
        Path classes = Path.of(PlainEncryptor.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            for (String name : NAMES) {
                out.putNextEntry(new JarEntry("com/galtenex/encryption/api/" + name + ".class"));
                out.write(Files.readAllBytes(classes.resolve("com/galtenex/encryption/api/" + name + ".class")));
            }
            // Neither of these two entries gets any bytes: one lies in a sub-package and one lies
            // outside the api package. The size check below proves neither is listed.
            out.putNextEntry(new JarEntry("com/galtenex/encryption/api/sub/Other.class"));
            out.putNextEntry(new JarEntry("com/galtenex/encryption/CryptoUtil.class"));
        }

        // With a null parent, the loader sees only the jar and the bootstrap classes, so the
        // listed names come from the jar alone.
        try (URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, null)) {
            List<?> names = JarClassFinder.listClassNames(loader, PlainEncryptor.class);
            assertEquals(NAMES.length, names.size());
            for (String name : NAMES) {
                assertTrue(names.contains("com.galtenex.encryption.api." + name), name);
            }
        }
    }

    // every encryptor, with and without a user salt
    @Test
    void everyEncryptorsValueDecryptsBack() {
        // Encryptor output can depend on this address (userSaltAndHostChangeTheCipher shows it for
        // XorEncryptor), so it is fixed for the whole loop.
        AbstractEncryptor.setThreadProperty("agentIpAddr", "10.1.2.3");
        try {
            for (String name : NAMES) {
                // Each encryptor is tried both without a user salt and with the salt "salt1".
                for (String id : new String[] {name, name + ":salt1"}) {
                    Encryptor encryptor = AbstractEncryptor.createEncryptor(id);
                    String value = encryptor.getEncryptorId() + ":" + encryptor.encryptPassphrase("pass phrase");
                    // The value itself is the failure message, so a failing encryptor is named in
                    // the report.
                    assertEquals("pass phrase", AbstractEncryptor.decryptIfEncrypted(value), value);
                }
            }
        } finally {
            AbstractEncryptor.removeThreadProperty("agentIpAddr");
        }
    }

    @Test
    void userSaltAndHostChangeTheCipher() {
        String plain = AbstractEncryptor.createEncryptor("SaltEncryptor").encryptPassphrase("p");
        String salted = AbstractEncryptor.createEncryptor("SaltEncryptor:x").encryptPassphrase("p");
        assertNotEquals(plain, salted);
        // The user salt stays part of the encryptor id.
        assertEquals("SaltEncryptor:x", AbstractEncryptor.createEncryptor("SaltEncryptor:x").getEncryptorId());

        AbstractEncryptor.setThreadProperty("agentIpAddr", "10.1.2.3");
        String cipher = AbstractEncryptor.createEncryptor("XorEncryptor").encryptPassphrase("p");
        AbstractEncryptor.setThreadProperty("agentIpAddr", "10.9.9.9");
        try {
            assertNotEquals("p", AbstractEncryptor.decryptIfEncrypted("XorEncryptor:" + cipher));
        } finally {
            AbstractEncryptor.removeThreadProperty("agentIpAddr");
        }
    }

    @Test
    void decryptIfEncryptedSplitsAndLeavesUnknownValues() {
        // the clear-text id splits at the first ':', every other id at the last one
        assertEquals("a:b", AbstractEncryptor.decryptIfEncrypted("ClearTextEncoder:a:b"));
        String cipher = AbstractEncryptor.createEncryptor("PasswordEncryptor:pw").encryptPassphrase("x");
        // Split at the last ':', "PasswordEncryptor:pw:" plus the cipher gives the id
        // "PasswordEncryptor:pw" and the cipher text; "ClearTextEncoder:a:b" above splits at its
        // first ':' instead, leaving "a:b".
        assertEquals("x", AbstractEncryptor.decryptIfEncrypted("PasswordEncryptor:pw:" + cipher));

        // Each of these comes back unchanged: it has no colon, names an unknown id, or is empty
        // before or after the colon.
        for (String value : new String[] {"plain text", "Unknown:abc", "http://host:80", ":abc", "abc:", "ClearTextEncoder:"}) {
            assertEquals(value, AbstractEncryptor.decryptIfEncrypted(value));
        }
        assertFalse(AbstractEncryptor.isKnownEncryptorId("Unknown"));
        // The salt suffix does not stop the id from being recognized.
        assertTrue(AbstractEncryptor.isKnownEncryptorId("Base64Encryptor:pw"));
        assertThrows(SecurityException.class, () -> AbstractEncryptor.createEncryptor("Nope"));
        // A known id with a value that does not decrypt raises SecurityException rather than
        // returning the input.
        assertThrows(SecurityException.class, () -> AbstractEncryptor.decryptWithId("AAAA", "SaltEncryptor"));

        // no name falls back to the clear-text encryptor
        assertEquals("ClearTextEncoder", AbstractEncryptor.createEncryptor(null).getName());
        // An empty name also gives the clear-text encoder, so "t" passes through unchanged.
        assertEquals("t", AbstractEncryptor.createEncryptor("").encryptPassphrase("t"));
    }

    @Test
    void codecsRoundTrip() throws Exception {
        // The byte lengths 0, 1, 2, 3 and 4 leave remainders 0, 1, 2, 0 and 1 modulo 3, which
        // covers every Base64 padding case; the last string adds multi-byte UTF-8 characters.
        for (String text : new String[] {"", "a", "ab", "abc", "abcd", "\u00e9t\u00e9 \u2713"}) {
            byte[] bytes = TextCodec.toUtf8Bytes(text);
            assertArrayEquals(bytes, TextCodec.base64DecodeString(TextCodec.base64EncodeToString(bytes)));
            assertArrayEquals(bytes, TextCodec.hexDecodeString(TextCodec.hexEncodeToString(bytes)));
            assertArrayEquals(bytes, TextCodec.decode("base64", TextCodec.encode("base64", bytes)));
            assertEquals(text, TextCodec.gzipDecompressFromBase64(TextCodec.gzipCompressToBase64(text)));
        }
        // 'a' is the single byte 0x61, so one input byte gives two Base64 characters and two '='
        // signs, while "ab" needs only one.
        assertEquals("YQ==", TextCodec.base64EncodeToString(new byte[] {'a'}));
        assertEquals("YWI=", TextCodec.base64EncodeToString(new byte[] {'a', 'b'}));
        // Output is upper case, and each byte is padded to two digits, so 0x0a becomes "0A".
        assertEquals("0AFF", TextCodec.hexEncodeToString(new byte[] {0x0a, (byte) 0xff}));
        // With an odd number of digits, the leading digit forms a byte of its own: "abc" decodes
        // as 0x0a, 0xbc.
        assertArrayEquals(new byte[] {0x0a, (byte) 0xbc}, TextCodec.hexDecodeString("abc"));
        // The space, the newline and the non-ASCII character are skipped, leaving "YQ==", which
        // decodes to 'a'.
        assertArrayEquals(new byte[] {'a'}, TextCodec.base64DecodeString("Y Q=\n=\u00e9"));
    }

    @Test
    void codecsRejectWhatTheyCannotDecode() {
        assertThrows(IllegalArgumentException.class, () -> TextCodec.hexDecodeString("\u00e9\u00e9"));
        // "YWJj" is valid Base64 for "abc" but is not gzip data, so decompression fails with
        // IOException.
        assertThrows(java.io.IOException.class, () -> TextCodec.gzipDecompressFromBase64("YWJj"));
    }

    @Test
    void byteUtils() {
        // The bytes are read big-endian and unsigned: {1, 2} is 1 * 256 + 2 = 258, and 0xff is
        // 255, not -1.
        assertEquals(258, ByteUtils.bytesToInt(new byte[] {1, 2}));
        assertEquals(255, ByteUtils.bytesToInt(new byte[] {(byte) 0xff}));
        assertArrayEquals(new byte[] {1, 2}, ByteUtils.intToBytes(258, 2));
        // The result is padded on the left with zeros up to the requested length; 258 needs two
        // bytes, so asking for one overflows.
        assertArrayEquals(new byte[] {0, 1, 2}, ByteUtils.intToBytes(258, 3));
        assertArrayEquals(new byte[] {20}, ByteUtils.intToBytes(20, 1));
        assertThrows(java.nio.BufferOverflowException.class, () -> ByteUtils.intToBytes(258, 1));

        // After the array, the arguments are a start offset and then the part lengths: from offset
        // 1, lengths 2 and 3 give {1, 2} and {3, 4, 5}.
        byte[][] parts = ByteUtils.split(new byte[] {0, 1, 2, 3, 4, 5}, 1, 2, 3);
        assertArrayEquals(new byte[] {1, 2}, parts[0]);
        assertArrayEquals(new byte[] {3, 4, 5}, parts[1]);
        // Offset 1 plus length 2 runs past a 2-byte array.
        assertThrows(IndexOutOfBoundsException.class, () -> ByteUtils.split(new byte[2], 1, 2));
        assertArrayEquals(new byte[] {1, 2, 3}, ByteUtils.concat(new byte[] {1}, new byte[0], new byte[] {2, 3}));
        // From offset 1 of the first array and offset 0 of the second, over 2 bytes: 1 ^ 2 = 3 and
        // 2 ^ 7 = 5.
        assertArrayEquals(new byte[] {3, 5}, ByteUtils.xorRange(new byte[] {9, 1, 2}, 1, new byte[] {2, 7}, 0, 2));
        // Only trailing zeros go; the zero inside stays, and an array of zeros alone becomes
        // empty.
        assertArrayEquals(new byte[] {1, 0, 2}, ByteUtils.trimTrailingZeros(new byte[] {1, 0, 2, 0, 0}));
        assertArrayEquals(new byte[0], ByteUtils.trimTrailingZeros(new byte[] {0, 0}));
        assertEquals(8, ByteUtils.bitCount((byte) -1));
        // Only the low 8 bits are counted: 0x101 has bits 0 and 8 set, yet the result is 1.
        assertEquals(1, ByteUtils.bitCount(0x100 | 0x01));
    }
}
