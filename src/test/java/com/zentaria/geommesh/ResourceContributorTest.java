package com.zentaria.geommesh;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zentaria.util.methods.FlLocale;

import org.junit.jupiter.api.Test;

/** The host finds the plug-in's texts through the bundles that its resource contributor names. */
class ResourceContributorTest {
    @Test
    void textsComeFromThePluginBundles() {
        assertEquals("Invalid sequence reference", FlLocale.getErrorString("Invalid_sequence_reference"));
        // The text after # replaces X in the key's text.
        assertEquals("Copy of blk1", FlLocale.getString("Copy_of_X#blk1"));
    }
}
