/*
 * Produces random subscriber-style number strings from one shared static Random, each a prefix
 * picked from a fixed table followed by decimal digits taken from the tail of a zero-padded random
 * long.
 */
package com.evvitro.advertising.util;

import java.util.Random;

public class NumberGenerator 
{
    public static int MAX_ABONENT_ID_LEN = 11;
    public static int [] abonent_num =
            {8,9,0,3,1,5,2,7,5,1,9};
    public static int length =  MAX_ABONENT_ID_LEN;
    /**
     * Each prefix appears twice, so a uniform pick still gives each of the seven distinct prefixes
     * an equal chance.
     */
    public static String[] prefixes = new String [] {"79172","79027","79173", "79033","79044","79047","79053",
                                                     "79172","79027","79173", "79033","79044","79047","79053"};
    private static Random r = new Random();
    
    
    public static String getRNDNumber1()
    {
        // The leading ".1.1." puts the first prefix digit at index 5, which is where
        // PhoneNumberFormatter starts reading input that begins with a dot.
        return ".1.1." + prefixes[r.nextInt(prefixes.length)] + getRandomString1(6);
    }
 
    public static String getRNDNumber2()
    {
        return prefixes[r.nextInt(prefixes.length)] + getRandomString1(6);
    }
    
    /**
     * Thirteen zeros are prepended so a short value still yields strLen characters, e.g. nextLong
     * 123 with strLen 6 gives "000123"; a strLen not below the padded length returns the whole
     * string.
     */
    public static String getRandomString1(int strLen)
    {
        String res = "0000000000000" + Long.toString(r.nextLong());
        if(strLen < res.length())
            res = res.substring(res.length() - strLen, res.length());
        return res; 
    }

    public static int nextInt()
    {
        return r.nextInt();
    }

    public static int nextInt(int range)
    {
        return r.nextInt(range);
    }
    
    public String getRandomString(String suffix)
    {
        if(suffix==null)
            suffix ="";
        String res = "0000000000000" + Long.toString(r.nextLong() & Long.MAX_VALUE) + suffix;
        res = res.substring(res.length() - 20, res.length());
        return res;
    }
    
    /**
     * A prefix as long as totallen or longer comes back unchanged, not truncated.
     */
    public String getPrefixedRNDNumber(String prefix, int totallen)
    {
        String res = null;
        if(totallen <= prefix.length())
        {
            res = prefix; 
        }
        else
        {
            res = prefix + getRandomString1(totallen - prefix.length());
        }
        return res;
    }
}
