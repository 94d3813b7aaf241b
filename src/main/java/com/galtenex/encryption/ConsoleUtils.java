/*
 * Console helpers for interactive tools: a framed banner, prompts that show a default, integer
 * input with fallback, and a pause until Enter, all reading through one static reader over
 * System.in.
 */
package com.galtenex.encryption;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class ConsoleUtils 
{
    /**
     * Shared across calls so input buffered by one readLine is not lost to the next prompt.
     */
    private static BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
    
    private ConsoleUtils()
    {
    }
    
    public static void printBanner(String softwareName, String version)
    {
        int length = softwareName.length() + version.length();
        
        // 13 covers "* ", " version " and " *", so both star rows match the middle line; for
        // "Tool" and "1.0" each row is 20 stars.
        for(int i = 0; i < length + 13; i++)
        {
            System.out.print("*");
        }
        
        System.out.println("\n* " + softwareName + " version " + version + " *");
        
        for(int i = 0; i < length + 13; i++)
        {
            System.out.print("*");
        }
    }
    
    public static int readInt(String prompt, int defaultInt)
    {
        // The default is non-empty text, so promptLine never returns null here and a blank answer
        // parses to defaultInt.
        String line = promptLine(prompt, String.valueOf(defaultInt));
        
        try
        {
            return Integer.valueOf(line.trim());
        }
        catch(Exception e)
        {
            // Non-numeric input only warns and falls back to defaultInt.
            System.err.println("WARNING: " + e.getClass().getName() + ", " + e.getMessage());
            System.err.println("  Assume default value: " + defaultInt);
        }
        
        return defaultInt;
    }
    
    public static String promptLine(String prompt, String defaultLine)
    {
        String line = null;
        
        if(prompt == null || prompt.length() == 0)
        {
            prompt = "Enter selection";
        }
        
        if(defaultLine != null && defaultLine.length() > 0)
        {
            prompt += " (default: [" + defaultLine + "])";
        }

        prompt += " --> ";
        
        try
        {
            System.out.println();
            System.out.print(prompt);
            System.out.flush();
        
            Thread.sleep(200);
        
            line = reader.readLine();
            System.out.println();
        }
        catch(Exception e)
        {
            System.err.println("WARNING: " + e.getMessage());
        }
        
        // Empty input, end of stream or a read error all yield defaultLine, which may itself be
        // null.
        if(line == null || line.length() == 0)
        {
            line = defaultLine;
        }
        
        return line;
    }
    
    public static void waitForEnter()
    {
        System.err.print("\nPress [Enter] to continue ... ");
        
        try
        {
            reader.readLine();
        }
        catch(IOException e)
        {
        }
    }
}
