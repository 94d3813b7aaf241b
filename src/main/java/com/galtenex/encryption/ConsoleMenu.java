/*
 * Interactive console loop for trying out encryptors. The main menu lists each encryptor loaded
 * through the class loader, or a fixed set when started with -nojar. Choosing one opens a submenu
 * that encrypts a typed passphrase or sets a user salt on that encryptor. All input goes through
 * one shared reader; promptInt builds on promptString, and an empty or unreadable entry falls back
 * to the default, so pressing Enter in either menu picks 0 and leaves it.
 */
package com.galtenex.encryption;

import com.galtenex.encryption.api.Base64Encryptor;
import com.galtenex.encryption.api.HostPasswordEncryptor;
import com.galtenex.encryption.api.HostSaltEncryptor;
import com.galtenex.encryption.api.PasswordEncryptor;
import com.galtenex.encryption.api.PlainEncryptor;
import com.galtenex.encryption.api.SaltEncryptor;
import com.galtenex.encryption.api.XorEncryptor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Console tester to try out the password encryptors and to encrypt
 * (with given salt) passphrases.
 */

public class ConsoleMenu {
	/**
	 * A single buffered reader over System.in is shared by every prompt and by waitForEnter, so
	 * input already read ahead into its buffer is not lost between reads.
	 */
	private BufferedReader reader;

    public ConsoleMenu() {
        reader = new BufferedReader(new InputStreamReader(System.in));
    }

    int promptInt(String msg, int def) {
        String s = promptString(msg, String.valueOf(def));
        try {
            // The entry is trimmed before parsing; "abc" throws NumberFormatException, which is
            // caught below, and the default is returned instead.
            return Integer.valueOf(s.trim()).intValue();
        } catch (Exception ex) {
            System.err.println("WARNING: " + ex.getClass().getName() + ", " + ex.getMessage());
            System.err.println("  Assume default value: " + def);
            return def;
        }
    }

    String promptString(String msg, String def) {
        String result = null;

        // A null or empty message gets a generic prompt, and a default is shown only when
        // non-empty, e.g. "Enter passphrase to be encrypted (default: [passphrase]) --> ".
        if (msg == null || msg.length() == 0)
            msg = "Enter selection";
        if (def != null && def.length() > 0)
            msg += " (default: [" + def + "])";

        msg += " --> ";

        try {
            System.out.println();
            System.out.print(msg);
            System.out.flush();
            Thread.sleep(200);
            result = reader.readLine();
            System.out.println();
        } catch (Exception ex) {
            // A failed read leaves result null, so the default is used below.
            System.err.println("WARNING: " + ex.getMessage());
        }

        // A null line (end of input or error) or an empty line yields def, which may itself be
        // null or empty.
        if (result == null || result.length() == 0)
            result = def;

        return result;
    }

    void waitForEnter() {
        System.err.print("\nPress [Enter] to continue ... ");
        try {
            reader.readLine();
        } catch (IOException ignored) {
        }
    }

    public void showEncryptorMenu(String defaultMenuOption, Encryptor encryptor) {
        int sel = -1;
        do {
            System.out.println("\n\n- Menu: " + defaultMenuOption + " - Encryptor Menu - ");
            System.out.println("\n- EncryptorId: " + encryptor.getEncryptorId() + "\n");
            System.out.println("\n0. Back to main");
            System.out.println("1. Encrypt a passphrase");
            // Salt options are listed only when the encryptor accepts a user salt; cases 2 and 3
            // check again, so typing them otherwise just redraws the menu.
            if (encryptor.hasUserSalt()) {
                System.out.println("2. Enter a user salt for this encryptor");
                System.out.println("3. Generate a new random user salt");
            }

            sel = promptInt("", 0);
            String str = null;
            switch (sel) {
                case 1:
                    // prompt for password
                    str = encryptor.encryptPassphrase(promptString("Enter passphrase to be encrypted", "passphrase"));
                    System.out.println("Encrypted passphrase: " + str);
                    System.out.println("EncryptorId: " + encryptor.getEncryptorId());

                    // return singleFieldEncryptedToken format string
                    System.out.println("\nSingleFieldEncryptedValue: \n\t" + encryptor.getEncryptorId() + ":" + str);

                    waitForEnter();
                    break;
                case 2:
                    if (encryptor.hasUserSalt()) {
                        str = promptString("Enter user salt to be added into encryptor", "");
                        // An empty entry passes the empty string to setPassword; the encryptor id
                        // is printed again after the change.
                        encryptor.setPassword(str);
                        System.out.println("New EncryptorId: " + encryptor.getEncryptorId());
                        waitForEnter();
                    }
                    break;
                case 3:
                    if (encryptor.hasUserSalt()) {
                        System.out.print("Generating a random user salt ... ");
                        // Six random bytes, Base64-encoded and read as UTF-8 text, become the new
                        // salt passed to setPassword.
                        byte[] salt = CryptoUtil.randomBytes(6);
                        str = TextCodec.fromUtf8Bytes(Base64Codec.encode(salt));
                        encryptor.setPassword(str);
                        System.out.println("done");
                        System.out.println("New EncryptorId: " + encryptor.getEncryptorId());
                        waitForEnter();
                    }
                    break;
                default:
                    break;
            }
        } while (sel != 0);
    }

    public void showMainMenu() {
        int sel = -1;
        // Encryptors are loaded once, before the loop, so the list and its numbering stay fixed
        // for the session.
        Encryptor[] encryptors = AbstractEncryptor.loadEncryptors(ConsoleMenu.class.getClassLoader());

        do {
            System.out.println("\n\n- Main Menu - ");
            System.out.println("\n0. Exit");

            for (int i = 0; i < encryptors.length; i++) {
                System.out.println((1+i) + ". " +  encryptors[i].getName());
            }

            // Item n maps to encryptors[n-1]; with seven encryptors, 3 opens encryptors[2], while
            // 9 or a negative number is ignored and the menu redraws.
            sel = promptInt("", 0);
            if (sel >= 1 && sel <= encryptors.length)
                showEncryptorMenu("" + sel, encryptors[sel-1] );

        } while (sel != 0);

    }

    /**
     * Main entry point
     *
     * @param args command line args
     */
    public static void main(String[] args) {
        ConsoleUtils.printBanner("EncryptorUtil", "5.0.8");

        // With -nojar as the first argument, the seven built-in encryptors are stored in
        // AbstractEncryptor.cachedEncryptors before showMainMenu calls loadEncryptors.
        if (args.length > 0 && args[0].equals("-nojar")) {
            Encryptor[] encryptors = {new Base64Encryptor(), new PlainEncryptor(), new PasswordEncryptor(), new SaltEncryptor(), new HostPasswordEncryptor(), new HostSaltEncryptor(), new XorEncryptor()};
            AbstractEncryptor.cachedEncryptors = encryptors;
        }

        new ConsoleMenu().showMainMenu();

        System.out.println("\n\n~~ have a nice day ~~ \n\n");
    }

}
