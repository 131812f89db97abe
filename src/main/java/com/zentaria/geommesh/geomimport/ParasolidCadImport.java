/*
 * Overrides importGeometry to run one ParasolidReader per local file and return one Geom3 array
 * per file. When synchronizing, it builds a transform that scales from the source to the target
 * unit and passes each file's associated file to the reader. assocRequired can mark, per file,
 * whether associated attributes are required.
 */
package com.zentaria.geommesh.geomimport;

import com.zentaria.nativebasicutil.cad.CadImporterInfo;
import com.zentaria.nativemph.geom.Geom3;
import com.zentaria.nativemph.parasolid.ParasolidReader;
import com.zentaria.nativeutil.GeomBuildOptions;
import com.zentaria.nativeutil.runnable.ProgressTask;
import com.zentaria.util.exceptions.FlException;
import com.zentaria.util.interfaces.IUnitConverter;
import com.zentaria.util.license.LicenseVerifier;

import java.io.File;

public class ParasolidCadImport extends GeomImportCad
{
  private String[] assocFiles;
  private boolean[] assocRequired;

  public ParasolidCadImport(String[] fileNames, String[] formats, String[] assocFiles, boolean[] assocRequired) throws FlException
  {
    super(fileNames,formats);
    this.assocFiles = assocFiles;
    this.assocRequired = assocRequired;
  }

  @Override
  public Geom3[][] importGeometry(GeomBuildOptions opt,double unitScale,String geometryName,String geometryTag, boolean synchronize, String sourceUnit, String targetUnit, IUnitConverter unitConverter, ProgressTask progressListener)
  {
    Geom3[][] out;

    // The license is verified before any file is read.
    LicenseVerifier.verify();
    int numFiles = this.localFiles.length;

    stage = "Importing_X#Parasolid";
    synchronizing = synchronize;
    this.progressListener = progressListener;
    try
    {
      out = new Geom3[numFiles][];
      double[] r = null;
      if (this.synchronizing) {
        importUnit = sourceUnit;
        if(targetUnit == null)
        {
          // A missing target unit defaults to meters.
          targetUnit = "m";
        }
        double sourceUnitFactor = this.unitScale(sourceUnit, unitConverter);
        double targetUnitFactor = this.unitScale(targetUnit, unitConverter);
        // The ratio of target to source factor, e.g. factors 1 and 0.001 give 1000.
        double uscale2 = targetUnitFactor/sourceUnitFactor;
        if (uscale2!=1) {
          // A row-major 4x4 identity whose upper 3x3 block is multiplied by uscale2, scaling
          // without translation; at a ratio of 1 r stays null.
          r = new double[] { 1,0,0,0, 0,1,0,0, 0,0,1,0, 0,0,0,1 };
          for(int i=0; i<3; i++)
            for(int j=0; j<3; j++)
              r[i*4+j] *= uscale2;
        }
      }
      opt.setDouble("psscalefactor",1.0);
      // Each file gets an equal progress share, e.g. four files take 0.25 each.
      double cdelta = 1.0/numFiles;
      for(int i=0;i<numFiles;i++)
      {
        startStep(cdelta);
        // The same options object is reused, so values set for one file stay for the next unless
        // overwritten; assocFiles and assocRequired need an entry per local file.
        if (this.synchronizing && assocFiles != null) {
          opt.setString("assocfile",this.assocFiles[i]);
        }
        if (this.assocRequired != null) {
          opt.setInt("requireassocattrib",assocRequired[i] ? 1 : 0);
        }
        ParasolidReader reader = new ParasolidReader(new File(this.localFiles[i]).getAbsolutePath(),r,this,progressListener);
        out[i] = reader.read(i,opt);
      }
      return out;
    }
    finally
    {
      // The progress listener is cleared whether the import succeeds or throws.
      this.progressListener = null;
    }
  }
  @Override
  protected CadImporterInfo.CadReaders getReader() {
    return CadImporterInfo.CadReaders.PARASOLID;
  }
}
