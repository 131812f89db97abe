/*
 * Passes associated-file information to the ASSOC_FILE CAD reader. A single associated file
 * becomes one hex-encoded command-line option. When several input files are given, preprocess
 * writes a temporary text file with one line of hex-encoded names per input and stores it in
 * tempFile, and cleanup deletes it, so cleanup belongs after preprocess.
 */
package com.zentaria.geommesh.geomimport;

import com.zentaria.nativebasicutil.cad.CadImporterInfo;
import com.zentaria.nativebasicutil.cad.HexEncoder;
import com.zentaria.systemutils.SystemUtil;
import com.zentaria.util.exceptions.FlException;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;

public class AssocFileCadImport2 extends GeomImportCad
{
  private String[] assocFiles;
  File tempFile = null;
  public AssocFileCadImport2(String[] inputFiles, String[] localFiles,String[] assocFiles)
  {
    super(inputFiles,localFiles);
    this.assocFiles = assocFiles;
  }

  @Override
  public String[] getExtraOptions()
  {
    // The option is built only for exactly one associated file; null or several associated files
    // give no extra options.
    if (this.assocFiles == null || this.assocFiles.length != 1)
      return new String[] {};
    else {
      String[] cmd = new String[1];
      cmd[0] = "--assoc-file-hex="+HexEncoder.encode(this.assocFiles[0]);
      return cmd;
    }
  }

  @Override
  public String preprocess(String[] fileNames, String[] tempFiles)
  {
    String tempFName = null;
    // With a single input no file is written and null is returned.
    if(fileNames.length>1)
    {
      try
      {
        tempFName = SystemUtil.getTempFilePath("tmp",".txt");
        tempFile = new File(tempFName);
        tempFile.deleteOnExit();
        PrintWriter writer = new PrintWriter(tempFName);
        for(int i=0;i<fileNames.length;i++)
        {
          // Each line holds the encoded input name, temp name and, when associated files exist,
          // the associated name, separated by spaces; tempFiles and assocFiles need at least as
          // many entries as fileNames.
          writer.println(HexEncoder.encode(fileNames[i])+
            " "+
            HexEncoder.encode(tempFiles[i])+
            (this.assocFiles==null?"":(" "+HexEncoder.encode(this.assocFiles[i]))));
        }
        writer.close();
      }
      catch (IOException e)
      {
        throw new FlException("Error_writing_intermediate_file");
      }
    }
    return tempFName;
  }
  @Override
  public void cleanup() throws IOException
  {
    if (tempFile != null)
      tempFile.delete();
  }
  @Override
  protected CadImporterInfo.CadReaders getReader() {
    return CadImporterInfo.CadReaders.ASSOC_FILE;
  }

}
