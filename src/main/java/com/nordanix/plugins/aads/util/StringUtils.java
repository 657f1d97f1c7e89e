/*
 * Small parsers for configuration text: pipe-separated lists, longs with a fallback value, and
 * maps written as key;value entries separated by ~~.
 */
package com.nordanix.plugins.aads.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StringUtils
{
    public static List<String> parseList(String listValue)
    {
        // The separator is a regular expression, so the pipe has to be escaped.
        return parseList(listValue, "\\|");
    }

    public static List<String> parseList(String listValue, String pattern)
    {
        List<String> retValue = new ArrayList<String>();
        if (listValue != null)
        {
            // Only the whole string is trimmed, not each token. split drops trailing empty tokens,
            // so "a|b|" gives [a, b], while "" gives a list holding one empty string.
            String[] tokens = listValue.trim().split(pattern);
            for (String t: tokens)
            {
                retValue.add(t);
            }
        }
        return retValue;
    }

    public static long parseLong(String value, long defaultValue)
    {
        if (value != null)
        {
            value = value.trim();
            if (value.length() > 0)
            {
                // Non-numeric text throws NumberFormatException instead of falling back to the
                // default.
                defaultValue = Long.parseLong(value);
            }
        }
        return defaultValue;
    }

    public static Map<String,String> parseMap(String text)
    {
        Map<String,String> retVal = new HashMap<String,String>();

        if (text != null)
        {
            // Split by elements
            for (String element: text.trim().split("~~"))
            {
                // Example: "k1;v1~~k2;v2" gives {k1=v1, k2=v2}. An entry with no semicolon, an
                // extra semicolon or an empty value such as "k;" throws. If a key repeats, the
                // last value wins.
                String[] keyValuePair = element.split(";");
                if (keyValuePair.length != 2)
                {
                    throw new RuntimeException(String.format("Failed to parse entry %s", element));
                }

                retVal.put(keyValuePair[0], keyValuePair[1]);
            }
        }

        return retVal;
    }
}
