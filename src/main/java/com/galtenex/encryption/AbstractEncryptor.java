/*
 * Base class that turns the byte-level encrypt and decryptBytes into string operations using UTF-8
 * and Base64, plus a registry that builds encryptors from text ids. An id is a class name relative
 * to the package of PlainEncryptor, optionally followed by ":" and a password. createEncryptor
 * resolves an id by reflection, getEncryptorId produces one, and decryptIfEncrypted splits a
 * stored "id:cipher" value to pick the decryptor. loadEncryptors scans that package's jar once and
 * caches the instances in a static array.
 */
package com.galtenex.encryption;

import com.galtenex.encryption.api.PlainEncryptor;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

public abstract class AbstractEncryptor implements Encryptor 
{
    @Override
    public abstract byte[] encrypt(byte[] plainTextBytes);  
    
    /**
     * Counterpart of encrypt; decrypt relies on it to undo exactly what encrypt produced, working
     * on raw bytes after Base64 decoding.
     */
    protected abstract byte[] decryptBytes(byte[] cipherBytes);
           
    @Override
    public String encryptPassphrase(String plainText)
    {
        try
        {
            // Steps: UTF-8 bytes of plainText, then encrypt, then Base64, then back to a String,
            // so the result is ASCII text.
            return TextCodec.fromUtf8Bytes(Base64Codec.encode(encrypt(TextCodec.toUtf8Bytes(plainText))));
        }
        catch(Exception e)
        {
            // Every failure is rewrapped as an unchecked SecurityException carrying the encryptor
            // name.
            throw new SecurityException("Failed to encrypt passphrase, encryptorId=" + getName() + ", cause=" + e.getMessage(), e);
        }
    }
            
    protected String decrypt(String cipherText)
    {
        try
        {            
            // Mirror of encryptPassphrase; malformed Base64 surfaces as the SecurityException
            // below.
            return TextCodec.fromUtf8Bytes(decryptBytes(Base64Codec.decode(TextCodec.toUtf8Bytes(cipherText))));
        }
        catch(Exception e)
        {
            throw new SecurityException("Failed to decrypt passphrase, encryptorId=" + getName() + ", cause=" + e.getMessage(), e);
        }
    }
    
    static final Class rootClass = PlainEncryptor.class;
    /**
     * Computed once at class load; getName and createEncryptor both resolve names against this
     * package.
     */
    static final String packageName = JarClassFinder.getPackageName(rootClass);
    /**
     * Used by getName to cut "<packageName>." off the fully qualified class name.
     */
    static final int prefixLength = packageName.length();
    
    @Override
    public void setPassword(String password)
    {
        // ignore setPassword() if the encryptor does not support passphrase 
    }
    
    @Override
    public String getPassword()
    {
        // Base encryptors carry no password, so getEncryptorId yields only the name.
        return null;
    }
    
    @Override
    public String getName()
    {
        //pre-condition: it is assumed the encryption class is in the same directory/package as the rootClass
       
        return getClass().getName().substring(prefixLength + 1); // 1 for '.'    
    }
      
    @Override
    public String getEncryptorId()
    {
        String password = getPassword();
        
        String id = getName();
        
        // A null or empty password leaves the bare name, e.g. "Foo"; with password "pw" the id
        // becomes "Foo:pw", which createEncryptor parses back.
        if(password != null && password.length() > 0)
        {
            id += ":" + password;
        }
        
        return id;
    }
    
    /**
     * Create an instance of encryptor of the given type.
     * 
     * The encryptorId could be in the format of [encrytptorName] or [encryptorName]:[password].
     */
    
    public static final Encryptor createEncryptor(String encryptorId)
    {
        String name = null;
        String password = null;
          
        if(encryptorId != null && encryptorId.length() > 0)
        {
            // StringTokenizer drops empty tokens and only the first two tokens are read, so
            // "Foo:pw:extra" yields name "Foo" and password "pw".
            StringTokenizer t = new StringTokenizer(encryptorId, ":");
                    
            if(t.hasMoreTokens())
            {
                name = t.nextToken();
            }
            
            if(t.hasMoreTokens())
            {
                password = t.nextToken();
            }
        }
        
        // A null or empty id falls back to ClearTextEncoder.
        if(name == null || name.length() == 0)
        {
            name = "ClearTextEncoder";
        }
        
        try
        {
            Class c = Class.forName(packageName + '.' + name);

            Encryptor encryptor = (Encryptor)c.newInstance();
        
            // Called even when password is null; the base setPassword ignores it.
            encryptor.setPassword(password);
            
            return encryptor;
        }
        catch(Exception e)
        {
            // An unknown class, a failed instantiation or a class that is not an Encryptor all end
            // up here.
            throw new SecurityException("Invalid encryptor id, encryptorId=" + encryptorId, e);
        }
    }
    
    // Returns instances of all Encryptor implementations found in the root class's package, cached after the first call
    
    static Encryptor[] cachedEncryptors = null;
    
    /**
     * Once cachedEncryptors is set, later calls return the same array whatever classLoader is
     * passed.
     */
    public static final Encryptor[] loadEncryptors(ClassLoader classLoader)
    {
        if(cachedEncryptors != null)
        {
            return cachedEncryptors;
        }
        
        try
        {
            List encryptors = new ArrayList();
            
            // classLoader is used only to locate the jar holding rootClass; the classes are then
            // loaded with Class.forName.
            List classNames = JarClassFinder.listClassNames(classLoader, rootClass);
            
            if(classNames == null)
            {
                // Null means the classes were not loaded from a jar, e.g. from a directory, so no
                // listing exists.
                throw new IllegalStateException("Failed to get all encryptors, encryptor not loaded from jar file");
            }
            
            for(int i = 0; i < classNames.size(); i++)
            {
                String className = (String)classNames.get(i);
                
                // The abstract base itself is skipped because it cannot be instantiated.
                if(!className.equals(AbstractEncryptor.class.getName()))
                {
                    Class c = Class.forName(className);

                    if(Encryptor.class.isAssignableFrom(c))
                    {
                         // Any class that fails to instantiate aborts the whole scan with a
                         // SecurityException, and nothing is cached.
                         Encryptor e = (Encryptor)c.newInstance();
                         
                         encryptors.add(e);
                    }
                }
            }
            
            cachedEncryptors = (Encryptor[])encryptors.toArray(new Encryptor[0]);
            
            return cachedEncryptors;
        }
        catch(Exception e)
        {
            throw new SecurityException(e.getMessage(), e);
        }
    }
    
    public static String decryptIfEncrypted(String input)
    {
        String output = input;

        // ClearTextEncoder values split at the first colon, others at the last, since other ids
        // may hold ":password". Example: "Foo:pw:abc" gives id "Foo:pw" and cipher "abc";
        // "ClearTextEncoder:a:b" gives id "ClearTextEncoder" and cipher "a:b".
        int index = output.startsWith("ClearTextEncoder") ?  output.indexOf(':') : output.lastIndexOf(':');

        // A colon at the start or end, or none at all, returns the input unchanged.
        if(index > 0 && index < output.length() - 1)
        {
            String id = output.substring(0, index);
            String cipher = output.substring(index + 1);

            // Unknown ids leave the input untouched, so plain values that merely contain a colon
            // pass through.
            if(isKnownEncryptorId(id))
            {
                output = decryptWithId(cipher, id);
            }
        }

        return output;
    }
    
    public static String decryptWithId(String cipherText, String encryptorId)
    {
        // The named class must extend AbstractEncryptor, since decrypt is defined here; otherwise
        // the cast throws ClassCastException outside the SecurityException wrapping.
        return ((AbstractEncryptor)createEncryptor(encryptorId)).decrypt(cipherText);
    }
    
    public static boolean isKnownEncryptorId(String id)
    {
        try
        {
            // Builds a throwaway instance; decryptIfEncrypted then creates a second one in
            // decryptWithId.
            createEncryptor(id);
            
            return true;
        }
        catch(Exception e)
        {
            return false;
        }
    }
    
    /**
     * Each thread gets its own Properties on first access, so values set in one thread are not
     * visible in another.
     */
    private static ThreadLocal threadProperties = new ThreadLocal()
    {
        @Override
        protected synchronized Object initialValue()
        {
            return new Properties();
        }
    };

    public static void setThreadProperty(String name, String value)
    {
        ((Properties)threadProperties.get()).setProperty(name, value);
    }

    public static void removeThreadProperty(String name)
    {
        ((Properties)threadProperties.get()).remove(name);
    }

    public static String getThreadProperty(String name)
    {
        return ((Properties)threadProperties.get()).getProperty(name);
    }
}
