/*
 * Pins the parsing rules StringUtils applies to build-property strings: separated lists, longs
 * with a default, and maps of key;value entries joined by ~~.
 */
package com.nordanix.plugins.aads.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.List;
import java.util.Map;

import org.junit.Test;

public class StringUtilsTest {
    @Test
    public void listsSplitOnBarsKeepingInnerBlanks() {
        // The outer spaces and the trailing empty entries go, but the space before store stays; an
        // empty string yields one empty entry and null yields an empty list.
        assertEquals(List.of("level_end", " store"), StringUtils.parseList(" level_end| store||"));
        assertEquals(List.of(""), StringUtils.parseList(""));
        assertEquals(List.of(), StringUtils.parseList(null));
        assertEquals(List.of("a", "b"), StringUtils.parseList("a,b", ","));
    }

    @Test
    public void longsFallBackOnlyWhenBlank() {
        // Only a blank value takes the default; spaces around a number are trimmed, and any other
        // text throws instead of falling back.
        assertEquals(1200L, StringUtils.parseLong(" ", 1200L));
        assertEquals(30L, StringUtils.parseLong(" 30 ", 1200L));
        try {
            StringUtils.parseLong("soon", 1200L);
            fail();
        } catch (NumberFormatException expected) {
        }
    }

    @Test
    public void mapsNeedOneSemicolonPerEntry() {
        // A later entry for the same key replaces an earlier one, so main_menu ends with fb-2; *
        // is an ordinary key here.
        assertEquals(Map.of("main_menu", "fb-2", "*", "fb-default"), StringUtils.parseMap("main_menu;fb-1~~*;fb-default~~main_menu;fb-2"));
        assertEquals(Map.of(), StringUtils.parseMap(null));
        // Each of these must throw: an empty string, an entry with no semicolon, one with two, and
        // one with an empty value.
        for (String bad : new String[] { "", "main_menu", "a;b;c", "k;" }) {
            try {
                StringUtils.parseMap(bad);
                fail(bad);
            } catch (RuntimeException expected) {
            }
        }
    }
}
