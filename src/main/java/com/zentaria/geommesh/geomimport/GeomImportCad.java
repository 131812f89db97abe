/*
 * Imports CAD files into Geom3 solids in two phases: an importer turns each input into an
 * intermediate file, and GeomFileReader then reads those files. importGeometry wraps doImport and
 * retries it with changed options when the geometry falls outside the valid box. doImport takes
 * one of three paths: it hands the translation to the CAD export manager, receives the result from
 * the main cluster node, or starts a local process through runImport and runImportAttempt. While a
 * translation runs, readLogLine reads its log under the object lock, sets translationResult and
 * unauthorizedFeature, and wakes awaitLogEnd at the end of the log. Progress is staged through
 * startStep and setProgress, and cancel makes the next setProgress or setStage throw; subclasses
 * supply the reader and may add options, preprocessing and cleanup.
 */
package com.zentaria.geommesh.geomimport;

import com.zentaria.geommesh.internal.CsPlugin;
import com.zentaria.model.dbimodel.Model;
import com.zentaria.model.util.IModelManager;
import com.zentaria.model.util.ModelInternalUtil;
import com.zentaria.nativebasicutil.cad.CadImporterInfo;
import com.zentaria.nativebasicutil.cad.ICadImport;
import com.zentaria.nativejni.FlNativeException;
import com.zentaria.nativemph.cad.GeomFileReader;
import com.zentaria.nativemph.cad.GeomRepairer;
import com.zentaria.nativemph.geom.Geom3;
import com.zentaria.nativeutil.GeomBuildOptions;
import com.zentaria.nativeutil.ICadExportImport;
import com.zentaria.nativeutil.runnable.ArraySizeSync;
import com.zentaria.nativeutil.runnable.ProgressListener;
import com.zentaria.systemutils.SystemUtil;
import com.zentaria.util.classes.ClientFileRegistry;
import com.zentaria.util.classes.CsAbstractPlugin;
import com.zentaria.util.classes.FileManagerUtil;
import com.zentaria.util.classes.FlStringList;
import com.zentaria.util.classes.ProcessRunner;
import com.zentaria.util.exceptions.FlException;
import com.zentaria.util.interfaces.IUnitConverter;
import com.zentaria.util.methods.ArrayUtil;
import com.zentaria.util.methods.FlFileUtil;
import com.zentaria.util.methods.FlStringUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;

public abstract class GeomImportCad implements ICadImport, ArraySizeSync
{
  /**
   * Initial stage key. ImportLogHandler.err replaces the stage with a file name only while stage
   * still equals this value, so only the first file seen after the stage was set is shown.
   */
  private static final String PROCESSING_STEP = "Processing_geometry";
  
  /**
   * Flag set through setUseExternal. doImport uses the export manager path only while it is false.
   * runImportAttempt resolves inputs from localFiles and may relocate client files only while it
   * is true on .NET.
   */
  private boolean useExternal = false;

  /**
   * Index 0 is the file handed to the export manager, and also the root from which the tracker
   * derives the client directory.
   */
  protected String[] inputFiles;
  /**
   * Used in place of inputFiles when external resolution is active. runImportAttempt iterates this
   * array but also indexes inputFiles, so it must not be longer than inputFiles.
   */
  protected String[] localFiles;
  /**
   * Importer process currently running, guarded by the object lock so cancel can kill it. It is
   * set back to null once waitFor returns.
   */
  private ProcessRunner process = null;

  /**
   * progress during import
   */
  private volatile double progress = 0;
  /**
   * Progress value at the start of the current step. setProgress maps a step value v to
   * progressBase + progressScale*v, e.g. base 0.5, scale 0.25 and v = 0.4 give 0.6.
   */
  protected double progressBase = 0;
  protected volatile double progressScale = 1;
  /**
   * Current stage key, which getStatus reports unless the import is a synchronization.
   */
  protected volatile String stage = "";
  /**
   * Set by beginProgress and cleared at the end of doImport; here it is only used to show the
   * cancelling message.
   */
  ProgressListener progressListener;

  /**
   * Set by cancel and never cleared, so every later setProgress or setStage throws the cancel
   * exception.
   */
  private boolean cancelled = false;

  /**
   * Files recorded as loaded, taken either from the export manager result or from the log parser.
   */
  private FlStringList loadedFiles = new FlStringList();

  /**
   * One list per input file, created in the constructor. Each list holds build options per body
   * index as filled by setResultParam.
   */
  private ArrayList<ArrayList<GeomBuildOptions>> resultParams = new ArrayList<>();
  
  /**
   * Reader on the current importer log. It is opened, read and closed under the object lock, and
   * both finally blocks close it, so no reader outlives an import.
   */
  BufferedReader logReader = null;

  /**
   * True while the current doImport is a synchronization. It forces ACIS under the auto setting,
   * is handed to the log parser and changes the reported status.
   */
  protected boolean synchronizing = false;

  /**
   * Outcome of the last viaacis decision in buildOptions. The ACIS retries in importGeometry only
   * happen while this is false.
   */
  private boolean acisUsed = false;
  /**
   * Unit name of the imported geometry: the source unit when synchronizing, otherwise the name for
   * the unit code the importer reported.
   */
  protected String importUnit = null;

  /**
   * Text after "Translation Result:" in the log, reset before each run. It selects the exception
   * for a failed process and also marks a size-box failure during reading.
   */
  private String translationResult = null;

  /**
   * Feature name parsed from an authorization message in the log, later passed to the parser when
   * collecting loaded files.
   */
  private String unauthorizedFeature = null;
  /**
   * Describes the importer for the subclass's reader: it decides ACIS preference, builds the
   * command and creates the process.
   */
  protected CadImporterInfo importerInfo = null;

  /**
   * getReader is called here, before subclass constructors run, so it must return its value
   * without relying on subclass instance state.
   */
  public GeomImportCad(String[] inputFiles, String[] localFiles)
  {
    this.inputFiles = inputFiles;
    this.localFiles = localFiles;
    this.importerInfo = new CadImporterInfo(getReader());
    importerInfo.load();
    for(int i=0; i<inputFiles.length; i++)
      resultParams.add(new ArrayList<GeomBuildOptions>());
  }

  // Subclasses can overwrite
  public String[] getExtraOptions()
  {
    // The default adds nothing. Subclass options come first on the command line, before all
    // generated flags.
    return new String[] {};
  }
  

  // Subclasses can overwrite
  public String preprocess(String infiles[], String outfiles[]) throws IOException
  {
    // The returned value goes to importerInfo.buildCommand as its ini-file argument; the default
    // passes null.
    return null;
  }

  // Subclasses can overwrite
  public void cleanup() throws IOException
  {
    // Nothing to clean
  }

  /**
   * Turns each set entry of options into a flag; unset entries produce none. Switches are the
   * integers 0 or 1 used as an index into ok, so keepfree = 1 gives --keepfree=on, and any other
   * value throws ArrayIndexOutOfBoundsException. Evaluating viaacis also records acisUsed, which
   * importGeometry reads afterwards.
   */
  public String[] buildOptions(GeomBuildOptions options)
  {
    String[] ok  = new String[] {"off", "on"};
    FlStringList result = new FlStringList();
    result.add(getExtraOptions());
    if (options.isSet("importtol")) {
      result.add( "--importtol=" + FlStringUtil.valueOf(options.getDouble("importtol")));
    }
    if (options.isSet("geomunit")) {
      result.add( "--geomunit=" + FlStringUtil.valueOf(options.getDouble("geomunit")));
    }
    if (options.isSet("fileunitcode")) {
      result.add( "--fileunitcode=" + FlStringUtil.valueOf(options.getInt("fileunitcode")));
    }
    if (options.isSet("srcunitcode")) {
      result.add( "--srcunitcode=" + FlStringUtil.valueOf(options.getInt("srcunitcode")));
    }
    if (options.isSet("geomunitcode")) {
      result.add( "--geomunitcode=" + FlStringUtil.valueOf(options.getInt("geomunitcode")));
    }
    if (options.isSet("conversionunitcode")) {
      result.add( "--conversionunitcode=" + FlStringUtil.valueOf(options.getInt("conversionunitcode")));
    }
    if (options.isSet("prettyprint")) {
      result.add( "--prettyprint=" + ok[options.getInt("prettyprint")]);
    }
    if (options.isSet("keepfree")) {
      result.add( "--keepfree=" + ok[options.getInt("keepfree")]);
    }
    if (options.isSet("keepsolid")) {
      result.add( "--keepsolid=" + ok[options.getInt("keepsolid")]);
    }
    if (options.isSet("keepbnd")) {
      result.add( "--keepbnd=" + ok[options.getInt("keepbnd")]);
    }
    if (options.isSet("removeredundant")) {
      result.add( "--removeredundant=" + ok[options.getInt("removeredundant")]);
    }
    if (options.isSet("repair")) {
      result.add( "--repair=" + ok[options.getInt("repair")]);
    }
    if (options.isSet("viaacis")) {
      String viaAcisStr = options.getString("viaacis");
      // Any value other than auto and on yields off, e.g. both "off" and "yes" give --viaacis=off.
      if(viaAcisStr.equals("auto")) {
        // Always on when synchronizing, otherwise decided by the importer
        acisUsed = synchronizing ||
                   importerInfo.prefersAcis() ||
                   importerInfo.requiresAcis();
      } else {
        acisUsed = viaAcisStr.equals("on");
      }
      result.add( "--viaacis=" + ok[acisUsed?1:0]);
    }
    if (options.isSet("finalprogress")) {
      result.add( "--finalprogress=" + FlStringUtil.valueOf(options.getDouble("finalprogress")));
    }
    if (options.isSet("initprogress")) {
      result.add( "--initprogress=" + FlStringUtil.valueOf(options.getDouble("initprogress")));
    }
    if (options.isSet("coercion")) {
      result.add( "--coercion=" + options.getString("coercion"));
    }
    if (options.isSet("ckl")) {
      result.add( "--ckl=" + options.getInt("ckl"));
    }
    return result.toArray();
  }

  public String getImportUnit()
  {
    return importUnit;
  }

  /**
   * Marks reading that found geometry outside the valid box. It carries the ImportResult of that
   * attempt so importGeometry can pick a larger conversion unit. The constructor appends a hint to
   * the native message, so the rethrown native exception includes it.
   */
  private final static class SizeBoxException extends FlException
  {
    public SizeBoxException(FlNativeException cause, ImportResult impRes)
    {
      super(cause);
      cause.appendMessage("Try_exporting_the_CAD_file_in_a_larger_length_unit");
      this.impRes = impRes;
    }

    FlNativeException getNativeException() 
    {
      // The only constructor passes an FlNativeException as the cause, so this cast always holds.
      return (FlNativeException)getCause();
    }
    
    ImportResult impRes;
  }
  
  /**
   * Runs doImport and, when the geometry falls outside the valid box, retries it with options
   * changed in place, so the caller sees the changed viaacis or conversionunitcode. When the last
   * attempt fails, the native exception, with its hint, is thrown in place of the wrapper.
   */
  @Override
  public Geom3[][] importGeometry( GeomBuildOptions options, double effectiveLengthUnit,
                                 String tag, String pathList, boolean synchronizing, String fileUnit, 
                                 String srcUnit, IUnitConverter unitConverter, ProgressListener listener)
  {
    try {
      return doImport( options, effectiveLengthUnit, tag, pathList, synchronizing, fileUnit, srcUnit, unitConverter, listener);
    }
    catch(SizeBoxException e) {
      // For CAD import module readers the only retry is a translation through ACIS. It is made
      // only when the choice was auto, ACIS was not used, and this is not a synchronization.
      boolean customStep = importerInfo.isCadImportModule();
      if(customStep) {
        if(!synchronizing && options.getString("viaacis").equals("auto") && !acisUsed) {
          try {
            options.set("viaacis", "on");
            return doImport( options, effectiveLengthUnit, tag, pathList, synchronizing, fileUnit, srcUnit, unitConverter, listener);
          } catch(SizeBoxException e1) {
            throw e1.getNativeException();
          }
        } else { // Just re-throw the exception.
          throw e.getNativeException();
        }
      } else {
        // Unless a conversion unit is set, retry the import with a larger assumed unit than the file unit
        int newUnitCode = e.impRes.unitCode;
        // -1 means no conversion unit is set. A set unit means it was already fixed, so no unit
        // retry follows.
        int oldUnitCode = options.isSet("conversionunitcode") ? options.getInt("conversionunitcode") : -1;
        // Also gives up when the importer reported no unit code or that unit has no positive
        // scale, since the threshold test below needs a positive scale.
        if(oldUnitCode != -1 || (newUnitCode < 0 || GeomRepairer.unitScales[newUnitCode] <= 0))
          throw e.getNativeException();

        // Example: a file unit with scale 1e-6 tries m and, after another size failure, km; a unit
        // with scale 1e-3 or more goes straight to km.
        if(GeomRepairer.unitScales[newUnitCode] < 1e-3) { // File unit < mm
          try {
            // Try meters first
            options.set("conversionunitcode", unitIndex("m"));
            return doImport( options, effectiveLengthUnit, tag, pathList, synchronizing, fileUnit, srcUnit, unitConverter, listener);
          } catch(SizeBoxException e1) {
            // Continue with kilometers
          }
        }
        try {
          // Go to kilometers
          options.set("conversionunitcode", unitIndex("km"));
          return doImport( options, effectiveLengthUnit, tag, pathList, synchronizing, fileUnit, srcUnit, unitConverter, listener);
        } catch(SizeBoxException e2) {
          throw e2.getNativeException();
        }
      }
    } catch(FlException e) {
      // A plain FlException with this message, not wrapped as SizeBoxException, gets the same
      // single ACIS retry under the same conditions. Any other failure propagates unchanged.
      if(e.getMessage().equals("Geometry_outside_valid_box") && importerInfo.isCadImportModule() && !synchronizing && 
         options.getString("viaacis").equals("auto") && !acisUsed) {
        try {
          options.set("viaacis", "on");
          return doImport( options, effectiveLengthUnit, tag, pathList, synchronizing, fileUnit, srcUnit, unitConverter, listener);
        } catch (SizeBoxException e2) {
          throw e2.getNativeException();
        }
      } else
        throw e;
    }
  }
  
  /**
   * One complete attempt: translation to intermediate files, unit handling, then reading. Every
   * exit closes the log reader, deletes the intermediate files and drops the listener.
   */
  private Geom3 [][] doImport( GeomBuildOptions options, double effectiveLengthUnit,
          String tag, String pathList, boolean synchronizing, String fileUnit, 
          String srcUnit, IUnitConverter unitConverter, ProgressListener listener)
  {
    com.zentaria.util.license.LicenseChecker.check(); // frequent checks
    options.setInt("prettyprint", 0); // Import, should not prettyprint
    // The external and cluster-receiving paths produce a single intermediate file, stored at index
    // 0.
    int nImport = inputFiles.length;
    File [] importedFiles = new File[nImport];
    beginProgress(listener);
    
    // Stored before buildOptions and the log parser run, because both read this field.
    this.synchronizing = synchronizing;
    Geom3 [][] solids = new Geom3[nImport][];
    try {
      if(this.synchronizing) {
        // When synchronizing, the unit codes come from the unit names: fileunitcode is set only
        // for a non-null fileUnit, srcunitcode always, and importUnit takes srcUnit.
        if(fileUnit != null)
          options.setInt("fileunitcode", ArrayUtil.indexOf( GeomRepairer.unitNames, fileUnit));
        options.setInt("srcunitcode", ArrayUtil.indexOf( GeomRepairer.unitNames, srcUnit));
        importUnit = srcUnit;
      }
      // Run import/preprocessing
      
      ImportResult impRes = new ImportResult(-1, 1.0);
      // External translation is chosen only on .NET when the CAD export manager is not local. This
      // local variable shadows the field that isUseExternal reads.
      boolean useExternal = SystemUtil.isDotNet();
      if (useExternal) {
        if (ModelInternalUtil.getCadExportManager().isLocal()) {
          useExternal = false;
        }
      }
      // On a cluster the main node decides and broadcasts the choice, so every node takes the same
      // branch below; a single-node cluster skips the broadcast.
      if (SystemUtil.isCluster()) {
        if (com.zentaria.util.cluster.ClusterBroadcast.isMainNode()) {
          if (!com.zentaria.util.cluster.ClusterBroadcast.isSingleNode()) {
            com.zentaria.util.cluster.ClusterBroadcast.beginMessage(this.getClass().getName());
            com.zentaria.util.cluster.ClusterBroadcast.broadcast(Boolean.valueOf(useExternal), 0);
          }
        } 
        else {
          com.zentaria.util.cluster.ClusterBroadcast.beginMessage(this.getClass().getName());
          useExternal = (Boolean)com.zentaria.util.cluster.ClusterBroadcast.broadcast(null, 0);
        }
      }
        
      // The export manager translates inputFiles[0] and returns the loaded files, unit code, scale
      // factor and a log, from which translationResult is then read.
      if (useExternal && !isUseExternal()) {
        if (!SystemUtil.isCluster() || com.zentaria.util.cluster.ClusterBroadcast.isMainNode()) {
          FlStringList outputFiles = new FlStringList();
          stage = "Importing_CAD";
          String [] options2 = buildOptions(options);
          IModelManager manager = ModelInternalUtil.getModelManager();
          ICadExportImport.ImportStatus status = null;            
          try {
            // Cleared under the lock so a concurrent readLogLine never sees the previous run's
            // reader or result.
            synchronized (this)
            {
              translationResult = null;
              logReader = null;
            }
            status = ModelInternalUtil.getCadExportManager().importFile(inputFiles[0], getReader().toString(), manager.getModelPath(tag), pathList, options2);
            impRes = new ImportResult(status.unitCode, status.scaleFactor);            
            outputFiles = status.loadedFiles;
            // Read the translation status from the returned log file
            readTranslationStatus(status.logFile);
          } catch (ICadExportImport.ExternalCadException ex) {
            // On failure the client log is still read, so translationResult describes the failed
            // translation before the exception propagates.
            if (ex.clientLogFile != null) {
              readTranslationStatus(ex.clientLogFile);
            }
            throw ex;                
          } 
                  
          progress = 0.5; // For the benefit of the progress gauge
          for (String file: outputFiles.toArray())
            addLoadedFile(file);
            
          String remoteFileName = null;
          // Workers receive the file name, the result and the translation status in exactly this
          // order. It must match the reads in the else branch below.
          if (SystemUtil.isCluster() && !com.zentaria.util.cluster.ClusterBroadcast.isSingleNode()) {
            com.zentaria.util.cluster.ClusterBroadcast.beginMessage(this.getClass().getName());
            remoteFileName = status.outputFiles.get(0);
            com.zentaria.util.cluster.ClusterBroadcast.broadcast(remoteFileName, 0);
            com.zentaria.util.cluster.ClusterBroadcast.broadcast(impRes, 0);
            com.zentaria.util.cluster.ClusterBroadcast.broadcast(this.translationResult, 0);
          }
          importedFiles[0] = ModelInternalUtil.getExistingFileOrThrow(status.outputFiles.get(0), null);
        }
        else {
          // Non-main nodes read the three values in the order the main node broadcast them.
          com.zentaria.util.cluster.ClusterBroadcast.beginMessage(this.getClass().getName());
          String remoteFileName = (String)com.zentaria.util.cluster.ClusterBroadcast.broadcast(null, 0);
          impRes = (ImportResult)com.zentaria.util.cluster.ClusterBroadcast.broadcast(null, 0);
          translationResult = (String)com.zentaria.util.cluster.ClusterBroadcast.broadcast(null, 0);
          importedFiles[0] = ModelInternalUtil.getExistingFileOrThrow(remoteFileName, null);
        }
      }
      else if (SystemUtil.isCluster() && !com.zentaria.util.cluster.ClusterBroadcast.isMainNode() && !this.synchronizing) {
        // Non-main nodes that are not synchronizing do not run the importer. They first receive a
        // success flag and, on failure, an encoded exception to rethrow; then come the same three
        // values as on the external path.
        com.zentaria.util.cluster.ClusterBroadcast.beginMessage(this.getClass().getName());
        boolean success = (Boolean)com.zentaria.util.cluster.ClusterBroadcast.broadcast(null, 0);
        if (!success) {
          String [][][][] data = (String [][][][])com.zentaria.util.cluster.ClusterBroadcast.broadcast(null, 0);
          throw FlException.decodeException(data);
        }
        String remoteFileName = (String)com.zentaria.util.cluster.ClusterBroadcast.broadcast(null, 0);
        impRes = (ImportResult)com.zentaria.util.cluster.ClusterBroadcast.broadcast(null, 0);
        translationResult = (String)com.zentaria.util.cluster.ClusterBroadcast.broadcast(null, 0);
        importedFiles[0] = ModelInternalUtil.getExistingFileOrThrow(remoteFileName, null);
      }
      else {
        // Local path: each input gets a fresh .x_t temporary file, which the importer writes and
        // the finally block deletes.
        String [] tempfiles = new String[nImport];
        try {
          for (int i=0; i<nImport; i++) {
            try {
              importedFiles[i] = new File(SystemUtil.getTempFilePath("tmp", ".x_t"));
              importedFiles[i].deleteOnExit();
            } catch (IOException ioe) {
              throw new FlException("Error_writing_intermediate_file");
            }
            tempfiles[i] = importedFiles[i].getAbsolutePath();
          }
          impRes = runImport(buildOptions(options), tempfiles, tag, pathList);
        } catch(FlException flex) {
          // A failure is broadcast as false plus the encoded exception, the pair the non-main
          // branch above decodes and rethrows.
          if (SystemUtil.isCluster() && !com.zentaria.util.cluster.ClusterBroadcast.isSingleNode() && !this.synchronizing) {
            com.zentaria.util.cluster.ClusterBroadcast.beginMessage(this.getClass().getName());
            com.zentaria.util.cluster.ClusterBroadcast.broadcast(false, 0);
            com.zentaria.util.cluster.ClusterBroadcast.broadcast(flex.encodeException(), 0);
          }
          throw flex;
        }
        // Success is broadcast as true, then the file name, result and status, and finally the
        // first intermediate file itself.
        if (SystemUtil.isCluster() && !com.zentaria.util.cluster.ClusterBroadcast.isSingleNode() && !this.synchronizing) {
          com.zentaria.util.cluster.ClusterBroadcast.beginMessage(this.getClass().getName());
          com.zentaria.util.cluster.ClusterBroadcast.broadcast(true, 0);
          com.zentaria.util.cluster.ClusterBroadcast.broadcast(tempfiles[0], 0);
          com.zentaria.util.cluster.ClusterBroadcast.broadcast(impRes, 0);
          com.zentaria.util.cluster.ClusterBroadcast.broadcast(this.translationResult, 0);
          com.zentaria.util.cluster.ClusterBroadcast.broadcastFile(importedFiles[0]);
        }
      }

      // Store unit and possibly adjust the scale factor
      if(!synchronizing && (impRes.unitCode >= 0)) {
        // Outside synchronization the reported unit name is adopted.
        importUnit = GeomRepairer.unitNames[impRes.unitCode];
        if(effectiveLengthUnit > 0) {
          double unitScale = GeomRepairer.unitScales[impRes.unitCode];
          // relUnit rescales from the reported unit to the effective length unit. E.g. unit scale
          // 0.001 and effective unit 1 turn a scale factor of 2 into 0.002. This applies only when
          // no geomunitcode above 1 is set.
          double relUnit = unitScale/effectiveLengthUnit;
          if(unitScale > 0 && relUnit != 1 && (!options.isSet("geomunitcode") || (options.getInt("geomunitcode") <= 1)))
            impRes.scaleFactor *= relUnit; // Multiply length unit factor by the built-in unit
        }
      }

      // Scan imported files and build solids
      double importStepSize = 0.5/importedFiles.length;
      // Reading owns the second half of the range. With two files each step spans 0.25, so if each
      // reader ends at its full step, the first fills 0.5 to 0.75 and the second 0.75 to 1.
      setProgress(0.5);
      for (int i = 0; i < importedFiles.length; i++)
      {
        startStep(importStepSize);
        try {
          GeomFileReader importer = new GeomFileReader(importedFiles[i].getAbsolutePath(), null, this, listener);
          // Pass the scale factor to the reader
          options.setDouble("psscalefactor", impRes.scaleFactor);
          solids[i] = importer.read( i, options);
        } catch (FlNativeException e) {
          // Either a native size failure, or a translator that already reported the model exceeds
          // the box, becomes a SizeBoxException carrying impRes for the unit retry in
          // importGeometry.
          if("Geometry_outside_valid_box".equals(e.getMessage()))
            throw new SizeBoxException(e, impRes);
          else if("Model size exceeds valid box".equals(translationResult)) {
            e.appendMessage("Geometry_outside_valid_box");
            throw new SizeBoxException(e, impRes);
          } else
            throw e;
        }
      }
    } finally {
      // Closed under the same lock readLogLine reads with, so no read overlaps the close.
      synchronized (this)
      {
        if (logReader != null)
        {
          try
          {
            logReader.close();
          }
          catch (IOException e)
          {
          }
          logReader = null;
        }
      }
      // Intermediate files are removed even on failure; deleteOnExit only covers a JVM exit before
      // this point.
      for (int i = 0; i < nImport; i++)
        if (importedFiles[i] != null)
          importedFiles[i].delete();
      progressListener = null;
    }
    return solids;
  }

  /**
   * Begin progress measurement from listener
   */
  private void beginProgress(ProgressListener listener)
  {
    // Starts a full-range step at 0 and sets the initial stage. Both setProgress and setStage
    // throw here if the import was already cancelled.
    progressListener = listener;
    setProgress(0);
    startStep(1.0);
    setStage(PROCESSING_STEP);
  }

  /**
   * Selects the importer this subclass drives. VERSIONED also turns on versioned name lookup in
   * ExternalFileTracker.
   */
  protected abstract CadImporterInfo.CadReaders getReader();
  
  /**
   * Maps files the importer requested to the model's client directory and moves those found there
   * beside the local input. Each name is remembered so it is handled once, and deleteRenamedFiles
   * removes the moved copies afterwards.
   */
  private static final class ExternalFileTracker implements com.zentaria.nativebasicutil.cad.CadLogParser.FileMapper
  {
    /**
     * Client directory for the model, derived from the first input path.
     */
    private String tempDir;
    /**
     * Directory of the local input, which is where relocated files are placed.
     */
    private String parentDir;
    private String modelName;
    private boolean acisFlag;
    private HashMap<String, String> renamedFiles = new HashMap<>(); // client name -> server name or ""
    
    /**
     * Listing of the client directory, fetched on the first versioned lookup and reused after
     * that.
     */
    private String[] candidateFiles = null;
    
    ExternalFileTracker(String tempRoot, String filePath, String modelName, boolean acisFlag) {
      this.tempDir = FileManagerUtil.getClientDirectory(tempRoot, modelName);
      this.parentDir = new File(filePath).getParent();
      this.modelName = modelName;
      this.acisFlag = acisFlag;
    }

    /**
     * With acisFlag off, the name is returned unchanged. Otherwise the candidate named name.N with
     * the largest integer N wins: part.sat.3 and part.sat.12 give part.sat.12, while part.sat.x is
     * skipped. With no match, name itself is returned.
     */
    private String findLatestVersion(final String name)
    {
      String fullName = name;
      if(acisFlag) {
        if(candidateFiles == null){
          candidateFiles = FileManagerUtil.listFiles(tempDir, modelName, false, true, null, null);
        }
        int version = -1;
        for(String candidate : candidateFiles) {
          String shortName = FileManagerUtil.getFileName(candidate, modelName); 
          if(shortName.startsWith(name))
          {
            int pos = shortName.lastIndexOf(".");
            if(pos == name.length()) {
              try
              {
                int thisVersion = Integer.parseInt(shortName.substring(pos + 1));
                if(thisVersion > version)
                {
                  fullName = shortName;
                  version = thisVersion;
                }
              }
              catch (NumberFormatException e)
              {
              }
            }
          }
        }
      }
      return fullName;
    }

    @Override
    public String toClientPath(String serverFilePath)
    {
      // Only the file name is kept, so server paths in different directories with the same name
      // map to one client path.
      String client = new File(serverFilePath).getName();
      return tempDir + SystemUtil.getClientFileSeparator() + client;
    }

    /**
     * Returns true when at least one file was moved; runImportAttempt then returns null and
     * runImport starts the importer again. Names already in renamedFiles, whether moved or not
     * found, are skipped, so a repeated request causes no further retry.
     */
    @Override
    public boolean relocateFiles(HashSet<String> serverfiles)
    {
      boolean deleted;
      Model model = ModelInternalUtil.getModelManager().getModel(modelName);
      deleted = false;
      for(String serverAbsName: serverfiles) {
        String client = new File(serverAbsName).getName();
        if (renamedFiles.containsKey(client))
          continue;
        String latest = findLatestVersion(client);
        String clientAbsName = tempDir + SystemUtil.getClientFileSeparator() + latest;
        File clientFile = ModelInternalUtil.getExistingFile(clientAbsName, model, true);
        if (clientFile != null) {
          // The moved file keeps its versioned name, e.g. part.sat.12, in the directory of the
          // local input.
          File serverFile = new File(parentDir, latest);
          clientFile.renameTo(serverFile);
          renamedFiles.put(client, serverFile.getAbsolutePath());
          deleted = true;
        }
        else
          renamedFiles.put(client, "");
      }

      return deleted;
    }

    /**
     * Deletes only files that were moved, skipping the empty markers left for names that were not
     * found.
     */
    public void deleteRenamedFiles()
    {
      for(String name: renamedFiles.values())
        if (!name.isEmpty())
          new File(name).delete();      
    }    
  }

  /**
   * Invoke a CAD import process. An attempt returning null requests a retry.
   */
  public ImportResult runImport( String [] options, String [] tempFiles, String tag, String pathList)  {
    // Versioned lookup of client files is used only for the VERSIONED reader.
    boolean acisFlag = getReader() == CadImporterInfo.CadReaders.VERSIONED;
    // The tracker is shared across attempts, so files moved in one attempt are not moved again in
    // the next.
    ExternalFileTracker tracker = new ExternalFileTracker(inputFiles[0], localFiles[0], tag, acisFlag);
    try {
      ImportResult result = null;
      // Repeats until an attempt yields a result. Only a relocation of client files yields null,
      // and any exception leaves the loop.
      for(;;) {
        result = runImportAttempt(options, tempFiles, tag, pathList, tracker);
        if(result == null) {
          continue;
        } else
          break;
      }
      return result;
    }
    finally {
      // Moved client files are removed whether the import succeeded or threw.
      tracker.deleteRenamedFiles();
    }
  }

  
  /**
   * Runs the importer process once: it resolves input paths, lets the subclass preprocess, starts
   * the command and follows the log to its end. It then turns the exit code and log into an
   * ImportResult or an exception.
   */
  private ImportResult runImportAttempt( String [] options, String [] tempFiles, String tag, String pathList, ExternalFileTracker tracker)  {
    File logFile = null;
    File conversionLog = null;
    int unitCode = -1;
    double realScaling = 1.0;
    try {
        logFile = new File(SystemUtil.getTempFilePath("tmp", ".log"));
        logFile.deleteOnExit();
        // Second log path, deleted in the finally block together with the main log.
        conversionLog = new File(logFile.getAbsolutePath() + "_acisToPS");
        conversionLog.deleteOnExit();
    } catch (IOException ioe) {
        throw new FlException("Error_writing_intermediate_file");
    }
    // External resolution here needs .NET and the flag set through setUseExternal. It is dropped
    // when the source is not a registered client file and the export manager is local.
    boolean useExternal = (SystemUtil.isDotNet() && isUseExternal());
    String source = null;
    if (inputFiles!=null && inputFiles.length>0)
      source = inputFiles[0];
    if (useExternal)
      if (!ClientFileRegistry.getInstance().isRegistered(source))
        if (ModelInternalUtil.getCadExportManager().isLocal()) {
          useExternal = false;
        }
    String [] filenames = new String [localFiles.length];
    for (int i=0; i<filenames.length; i++) {
      // An existing path is used as is. Otherwise the name is resolved against the model path and
      // path list, and an unresolved name raises File_not_found with that name.
      File file = new File(useExternal ? localFiles[i] : inputFiles[i]);
      if (file.exists()) {
        filenames[i] = file.getAbsolutePath();
      }
      else {
        IModelManager manager = ModelInternalUtil.getModelManager();
        if (useExternal) {
          file = SystemUtil.resolveExternalFile(localFiles[i], manager.getModelPath(tag), pathList);
          if (file == null) {
            FlException e = new FlException( "File_not_found");
            e.addParameterPair("Filename", localFiles[i]);
            throw e;
          }
          filenames[i] = file.getAbsolutePath();
        }
        else{
          filenames[i] = ModelInternalUtil.resolveExternalFile(inputFiles[i], manager.getModelPath(tag), pathList, tag);          
          if (filenames[i] == null) {
            FlException e = new FlException( "File_not_found");
            e.addParameterPair("Filename", inputFiles[i]);
            throw e;
          }
        }
      }
      CsPlugin.log(CsAbstractPlugin.LogLevel.DEBUG, "Running external import: " + getReader().name() + " Filename: " + filenames[i]);
    }    
    try {
      File tempDir = new File(SystemUtil.getTempDir());
      String logFileName = logFile.getAbsolutePath();
      // Subclass preprocessing runs after path resolution, on the resolved inputs and the
      // intermediate file paths.
      String iniFile = preprocess(filenames, tempFiles);

      String [] cmdarray = importerInfo.buildCommand(options, filenames, tempFiles, logFileName, iniFile);
      ProcessBuilder pb = importerInfo.createProcess(cmdarray, tempDir);  
      ImportLogHandler logHandler = new ImportLogHandler();
      
      // The reader is opened and translationResult cleared under the lock before the process
      // starts, so readLogLine follows only this run's log.
      synchronized (this)
      {
        translationResult = null;
        try
        {
          logReader = FlFileUtil.openReader(logFile);
        }
        catch (IOException e)
        {
        }
      }
      
      // ProcessRunner passes the process output to logHandler, which raises progress and tracks
      // the current file.
      process = new ProcessRunner(pb.start(), logHandler);
      // The log file is read asynchronously until it is closed at the end 
      // of this method.
      int i = process.waitFor();
      // Cleared under the lock, so a later cancel no longer reaches the finished process.
      synchronized (this)
      {
        process = null;
      }
      
      // A non-main cluster node drains the log itself. Elsewhere awaitLogEnd blocks until a
      // readLogLine call reaches the end of the log.
      if (SystemUtil.isCluster() && !com.zentaria.util.cluster.ClusterBroadcast.isMainNode()) { // read the whole log here
        while(readLogLine() != null);
      } else
        awaitLogEnd(); // wait for completion of log reading
      
      // Relocated client files need a fresh process run, which runImport is told about through the
      // null result.
      if (useExternal)
        if (tracker.relocateFiles(logHandler.getRequestedFiles()))
          return null; // retry after files were relocated
      
      // Loaded files are collected only once no retry is needed; the tracker maps client names
      // when external resolution is active.
      logHandler.addFilesFrom(useExternal? tracker : null);

      // A nonzero exit is reported from the log: an unsupported version gets its own key, any
      // other non-Success result is attached as Detail, and all other cases become an internal
      // error.
      if (i != 0)
      {
        if ("File version is not supported".equals(translationResult))
          throw new FlException("File_version_is_not_supported");
        if (translationResult != null && !"Success".equals(translationResult)) {
          FlException e = new FlException("Failed_to_import_file");
          e.addParameterPair("Detail", translationResult);
          throw e;
        }
        throw new FlException("Internal_error_CAD_import");
      }
      
      // Only reached with exit code 0; the unit code and scale factor come from the log parser.
      unitCode = logHandler.getUnitCode();
      realScaling = logHandler.getScaleFactor();      
    } catch (FlException e) {
      throw e;
    }
    catch (CancellationException ce) {
      throw new FlException("<CANCEL>");
    }
    catch (Exception e) {
      throw new FlException(e);
    } finally {
      synchronized (this)
      {
        if (logReader != null)
        {
          try
          {
            logReader.close();
          }
          catch (IOException e)
          {
          }
          logReader = null;
        }
      }
      // Both log files and the subclass cleanup are handled on every exit, and cleanup failures
      // are ignored.
      logFile.delete();
      conversionLog.delete();
      try {
        cleanup();
      }
      catch (IOException e) {
        // Ignore, just a cleanup
      }
    }
    
    return new ImportResult(unitCode, realScaling);
  }
  
  /**
   * Log parser tied to this import. It is built with the synchronizing flag and writes back into
   * progress, stage and loadedFiles.
   */
  private class ImportLogHandler extends com.zentaria.nativebasicutil.cad.CadLogParser implements ProcessRunner.OutputHandler
  {
    public ImportLogHandler()
    {
      super(synchronizing);
    }

    @Override
    public void out(String line)
    {
      super.out(line);
      // Math.max keeps progress from moving backwards; e.g. a fraction of 0.6 gives 0.3 unless
      // progress is already higher.
      progress = Math.max(progress, 0.5*fraction); // ... up to 50%
    }

    @Override
    public void err(String line)
    {
      super.err(line);
      // Example: with currentFile part.sat the stage becomes Importing_X#part.sat.
      if (PROCESSING_STEP.equals(stage) && currentFile != null)
        stage = "Importing_X#" + currentFile; 
    }

    /**
     * Remember all loaded files so that they can be removed from the model afterwards
     */
    public void addFilesFrom(com.zentaria.nativebasicutil.cad.CadLogParser.FileMapper tracker)
    {
      // Combines the input paths, the optional tracker and the unauthorized feature parsed from
      // the log.
      String [] loaded = collectLoadedFiles(inputFiles, tracker, unauthorizedFeature, null);
      for (String file: loaded)
        addLoadedFile(file);
    }
  }
    
  /**
   * Cancel any running import process
   */
  @Override
  public synchronized void cancel()
  {
    // Runs under the same lock that sets and clears process. The flag then stops the next
    // setProgress or setStage.
    if (process != null)
      process.kill();
    cancelled = true;
  }

  public void reset()
  {
    // Not needed
  }

  public String getStatus()
  {
    // A synchronization reports a fixed key; otherwise the latest stage is returned.
    return synchronizing ? "Synchronizing_geometry" : stage;
  }

  @Override
  public String getDisplayStatus() {
    return getStatus();
  }
  
  public synchronized double getProgress()
  {
    return progress;
  }

  /**
   * Latch that awaitLogEnd waits on. It is null while no one waits, so readLogLine counts down
   * only during an active wait.
   */
  private volatile CountDownLatch readerDone = null;
  
  // Waits until the log reader has reached the end of the log
  private void awaitLogEnd() {
    // Created before waiting, so a readLogLine call that reaches the end of the log after this
    // point releases the wait; an interrupt also ends the wait silently.
    readerDone = new CountDownLatch(1);
    try
    {
      readerDone.await();
    }
    catch (InterruptedException ex)
    {
    }
    readerDone = null;
  }
  
  /**
   * Reads one log line under the lock and records either the translation result or an unauthorized
   * feature name. It returns the line prefixed with '#', or null at the end or when there is no
   * reader.
   */
  public synchronized String readLogLine()
  {
    String line = null;
    if (logReader != null) {
      try
      {
        line = logReader.readLine();
        if (line!=null) {
          if (line.startsWith("Translation Result")) {
            // Example: "Translation Result : Success" stores "Success".
            String pattern = "^Translation Result\\W*:\\W*(.*)";
            if (line.matches(pattern)) {
              translationResult = line.replaceFirst(pattern, "$1");
            }
          }
          else {
            // Find unauthorized feature name and cache for comparison with loaded files
            int pos = line.indexOf("_R\" is not authorized");
            // Example: a line containing "Mesh_R" is not authorized yields Mesh, the text between
            // the first quote and the _R suffix.
            if (pos > 0) {
              int featureStart = line.indexOf("\"") + 1;
              if (featureStart < pos)
                unauthorizedFeature = line.substring(featureStart, pos);
            }
          }
          
          // Prefix log lines with '#'
          line = "#" + line; 
        }
      } 
      catch (IOException e) {
        // ignore since during reading could have been terminated
      }
    }
    // Read into a local once, because awaitLogEnd sets the field back to null.
    CountDownLatch done = readerDone;
    if (done != null && line == null) // never break prematurely
      done.countDown();
    
    return line;
  }

  /**
   * Opens the log file returned by the export manager and blocks until readLogLine has consumed
   * it, so translationResult is set on return. A missing log raises File_not_found.
   */
  private void readTranslationStatus(String logFileName)
  {
    File logFile = ModelInternalUtil.getExistingFile(logFileName, null, true, false, false);
    if (logFile == null) {
      FlException ex = new FlException("File_not_found");
      ex.addParameterPair("Filename", logFileName);
      throw ex;
    }
    try
    {
      synchronized (this)
      {
        logReader = FlFileUtil.openReader(logFile);
      }
      awaitLogEnd();
    }
    catch (IOException e)
    {
    }
  }
  
  @Override
  public boolean isSupported()
  {
    // Always false in this class.
    return false;
  }

  /**
   * Called from progress listener, should bail out if cancelled
   * @param newProgress Value to set [0:1]
   */
  public synchronized void setProgress(double newProgress)
  {
    // Cancellation is checked first, so a cancelled import throws <CANCEL> on its next progress
    // report instead of storing it.
    if (cancelled) {
      if (progressListener != null)
        progressListener.setMessage("Canceling");
      throw new FlException("<CANCEL>");
    }
    // newProgress is relative to the current step; e.g. base 0.5, scale 0.5 and 1.0 give 1.0.
    progress = progressBase + progressScale*newProgress;
  }

  /**
   * Called from progress listener, should bail out if cancelled
   * @param newStage
   */
  public void setStage(String newStage)
  {
    if (cancelled) {
      if (progressListener != null)
        progressListener.setMessage("Canceling");
      throw new FlException("<CANCEL>");
    }
    stage = newStage;
  }

  public String [] getLoadedFiles()
  {
    return loadedFiles.toArray();
  }
  
  public ArrayList<ArrayList<GeomBuildOptions>> getResultParams()
  {
    return resultParams;
  }
  
  public void addLoadedFile(String file)
  {
    loadedFiles.add(file);    
  }

  public void setResultParam(int i, int bodyidx, GeomBuildOptions params)
  {
    ArrayList<GeomBuildOptions> l = resultParams.get(i);
    // Pads the list with nulls up to bodyidx. E.g. bodyidx 3 on an empty list adds four nulls and
    // then sets index 3. i must be below the input file count.
    while(l.size()<=bodyidx)
      l.add(null);
    l.set(bodyidx, params);
  }
  
  public void setUseExternal(boolean value)
  {
    useExternal = value;
  }
  
  public boolean isUseExternal()
  {
    return useExternal;
  }
  
  public static int unitIndex( String unit)
  {
    // Index into both GeomRepairer.unitNames and unitScales.
    return ArrayUtil.indexOf(GeomRepairer.unitNames, unit);
  }
  
  public static double unitScale(String unitStr, IUnitConverter unitConverter)
  {
    int unit = unitIndex(unitStr);
    if (unit >= 0) {
      return GeomRepairer.unitScales[unit];
    }
    // Handles the Angstrom symbol when the unit table does not contain it.
    if("\u00c5".equals(unitStr))
        return 1.0e-10;
    // Apply general conversion factor
    double unitUnitScale = unitConverter.convertUnit(unitStr)[1];
    // Other units use the ratio of their converter factor to that of metres, e.g. 0.01 against 1
    // gives 0.01.
    double baseUnitScale = unitConverter.convertUnit("m")[1];
    return unitUnitScale/baseUnitScale;
  }

  public double getProgressScale()
  {
    return progressScale;
  }

  public void startStep(double stepSize)
  {
    // Freezes the current progress as the new base, so later setProgress calls spread over
    // stepSize from there.
    progressBase = progress;
    progressScale = stepSize;
  }
}
