/*
 * Gives the resource framework this plugin's name and the bundle names for its messages and
 * errors; findResources returns null whatever arguments it gets.
 */
package com.zentaria.geommesh.resources;

import com.zentaria.util.interfaces.IResourceContributor;

import java.net.URL;
import java.util.Enumeration;

public class GeomMeshResourceContributor implements IResourceContributor
{
  public String getPluginName()
  {
    return "com.zentaria.geommesh";
  }

  public String getResource()
  {
    return "com.zentaria.geommesh.resources.GeomMeshResource";
  }

  public String getErrorResource()
  {
    return "com.zentaria.geommesh.resources.GeomMeshError";
  }

  public Enumeration<URL> findResources(String ignore, String ignore2)
  {
    return null;
  }
}
