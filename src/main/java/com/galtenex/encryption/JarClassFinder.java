/*
 * Lists the fully qualified names of classes sitting directly in a given class's package inside
 * the jar that class was loaded from, by reading the jar named in the class's resource URL and
 * filtering its entries by package path.
 */
package com.galtenex.encryption;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

public class JarClassFinder
{
    private JarClassFinder() 
    {
    }
    
    public static String getPackageName(Class c)
    {
        int index = c.getName().lastIndexOf('.');
        
        if(index < 0)
        {
            // A class in the default package has no dot, so its package is "".
            return "";
        }
        else
        {
            return c.getName().substring(0, index);
        }
    }
    
    public static List listClassNames(ClassLoader classLoader, Class child) throws IOException
    {
        String jarFile = classLoader.getResource(child.getName().replace('.', '/') + ".class").toString();
        
        int index = jarFile.indexOf('!');
        
        // Without '!' the URL is not of the "jar:...!/entry" form, e.g. a class loaded from a
        // directory, so null is returned.
        if(index == -1)
        {
            return null;
        }
        else
        {
            // Keeps the text between "jar:" and '!', the jar file's own URL.
            jarFile = jarFile.substring("jar:".length(), index);
            
            InputStream is = new URL(jarFile).openStream();
            
            JarInputStream jis = new JarInputStream(is);
            
            List list = new ArrayList();
            
            String prefix = getPackageName(child).replace('.', '/') + '/'; 
            
            try
            {
                for(JarEntry jarEntry = null; (jarEntry = jis.getNextJarEntry()) != null;)
                {
                    String name = jarEntry.getName();
                
                    // Since prefix ends in '/', an entry whose last slash lies beyond it is in a
                    // subpackage and is skipped; nested classes like "Foo$1.class" still match.
                    if(name.startsWith(prefix) && name.lastIndexOf('/') <= prefix.length() && name.indexOf(".class") > 0)
                    {
                        // "a/b/C.class" becomes "a.b.C".
                        list.add(name.substring(0, name.lastIndexOf('.')).replace('/', '.'));
                    }
                }
            }
            finally
            {
                // closes the jar's URL stream too
                jis.close();
            }
            
            return list;
        }
    }    
}
