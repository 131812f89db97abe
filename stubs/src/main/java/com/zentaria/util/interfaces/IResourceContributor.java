// Stand-in for the Zentaria host's resource contributor: a plug-in names its resource bundles through it.
package com.zentaria.util.interfaces;

import java.net.URL;
import java.util.Enumeration;

public interface IResourceContributor {
    String getPluginName();

    String getResource();

    String getErrorResource();

    Enumeration<URL> findResources(String name, String type);
}
