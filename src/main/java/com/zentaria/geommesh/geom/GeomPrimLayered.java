/*
 * Shared layer handling for geometry features built from stacked layers of given thicknesses.
 * createOutputAssoc runs updateAssociations once for the current geometry manager and once for
 * each dependent feature list. Those calls map old entity associations onto the new geometry
 * through the subclass's computeLayerAssoc. It then saves assocConfig and copies the current
 * "layer" thicknesses into "layerold", so the next rebuild has a baseline to compare against.
 * mapLayersToMesh and markLayerBoundaries let subclasses pair current layers with old ones by
 * thickness. The property helpers register the layer table, whose name and thickness columns
 * LayerSyncEffect keeps in step, plus per-side boolean switches.
 */
package com.zentaria.geommesh.geom;

import com.zentaria.model.applapi.PhysicalQuantityID;
import com.zentaria.model.dbimodel.GeomFeature;
import com.zentaria.model.dbimodel.GeomFeatureList;
import com.zentaria.model.dbimodel.GeomObject;
import com.zentaria.model.dbimodel.GeomObjectList;
import com.zentaria.nativemph.geom.Geom;
import com.zentaria.nativemph.geom.LayerAssoc;
import com.zentaria.nativemph.geom.GeomManager;
import com.zentaria.nativeutil.properties.BooleanProp;
import com.zentaria.nativeutil.properties.CheckList;
import com.zentaria.nativeutil.properties.InclusiveRangeCheck;
import com.zentaria.nativeutil.properties.MultiChoiceProp;
import com.zentaria.nativeutil.properties.PropAnnotationInfo;
import com.zentaria.nativeutil.properties.PropSet;
import com.zentaria.nativeutil.properties.Property;
import com.zentaria.nativeutil.properties.SideEffect;
import com.zentaria.nativeutil.properties.UnitCheck;
import com.zentaria.nativeutil.properties.VectorProp;
import com.zentaria.util.exceptions.FlException;
import com.zentaria.util.interfaces.IUnitConverter;
import com.zentaria.util.license.LicenseType;
import com.zentaria.util.methods.ArrayUtil;
import com.zentaria.util.methods.FlLocale;
import com.zentaria.util.methods.FlNumberUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class GeomPrimLayered extends GeomPrimFeature implements PropAnnotationInfo.TableInfo.RowProvider, PropAnnotationInfo.TableInfo.HeaderProvider {
   /**
    * Per-layer association data moved through the cache by the two overrides below and written
    * onto the feature at the end of createOutputAssoc, where the next run reads it back as the old
    * configuration.
    */
   protected int[][][][] assocConfig = null;

   public GeomPrimLayered(String tag) {
      super(tag);
   }

   @Override
   protected void restoreCacheInfo(Object cacheInfo) {
      this.assocConfig = (int[][][][])cacheInfo;
   }

   @Override
   protected Object getCacheInfo() {
      return this.assocConfig;
   }

   @Override
   public int[][] createOutputAssoc(Geom[] geoms, int[][] inputAssoc, List<GeomFeatureList> featureLists) {
      // The first pass uses the new manager version with this feature as its own old feature, so
      // it reads the previous assoc config and "layerold" before the setters below overwrite them.
      int[][] outputAssoc = this.updateAssociations(geoms, this.buildOutputAssocIds(geoms), inputAssoc, this.geomSequence.geomManagerNative().getGeomManagerNewVersion(), this.feature);
      Iterator iterator = featureLists.iterator();

      while(iterator.hasNext()) {
         GeomFeatureList featureList = (GeomFeatureList)iterator.next();
         // Each dependent list is remapped onto the same outputAssoc; the return value is
         // discarded, so a fallback inside updateAssociations here does not change what this
         // method returns.
         this.updateAssociations(geoms, outputAssoc, inputAssoc, featureList.getGeomManager(), featureList.getCorrespondingFeature(this.feature));
      }

      // Must follow all updateAssociations calls, because they read the old assoc config and
      // "layerold" from the feature; swapping the order would compare the new layers with
      // themselves.
      this.feature.setAssocConfig(this.assocConfig);
      this.feature.set("layerold", this.feature.getDoubleArray("layer"));
      return outputAssoc;
   }

   /**
    * Three outcomes: with no old feature, no old geometry objects or no assoc IDs, the manager
    * gets outputAssoc through setAssoc with an empty input mapping; with IDs but no stored assoc
    * config, the superclass association is built and returned instead; otherwise computeLayerAssoc
    * yields entity maps that mapAssoc uses to carry old IDs onto the new geometry.
    */
   private int[][] updateAssociations(Geom[] geoms, int[][] outputAssoc, int[][] inputAssoc, GeomManager manager, GeomFeature oldFeature) {
      int[] assocIds = null;
      int[][] entityMaps;
      if (oldFeature != null) {
         GeomObjectList geomList = oldFeature.getGeom();
         // Only the first geometry object's association IDs are used.
         if (geomList.size() >= 1) {
            GeomObject firstObject = geomList.get(0);
            assocIds = firstObject.getAssocID();
         }
      }

      if (assocIds != null) {
         int[][][][] oldAssocConfig = oldFeature.getAssocConfig();
         if (oldAssocConfig != null) {
            double[] oldLayers = oldFeature.getDoubleArray("layerold");
            LayerAssoc sourceMap = new LayerAssoc();
            LayerAssoc targetMap = new LayerAssoc();
            this.computeLayerAssoc(geoms[0], oldAssocConfig, oldLayers, sourceMap, targetMap);
            // Entity maps run from lowest to highest dimension; 2D has no face level, and any
            // other dimension includes faces.
            if (this.geomSequence.getSDim() == 2) {
               entityMaps = new int[][]{targetMap.getVertices(), targetMap.getEdges(), targetMap.getDomains()};
            } else {
               entityMaps = new int[][]{targetMap.getVertices(), targetMap.getEdges(), targetMap.getFaces(), targetMap.getDomains()};
            }

            // Only geoms[0] and outputAssoc[0] are mapped on this path.
            manager.mapAssoc(geoms[0], entityMaps, outputAssoc[0], assocIds);
         } else {
            // This result replaces outputAssoc and becomes the method's return value.
            outputAssoc = super.createOutputAssoc(geoms, inputAssoc, new ArrayList());
         }
      } else {
         manager.setAssoc(geoms, outputAssoc, new int[0][], 0);
      }

      return outputAssoc;
   }

   // Maps each current layer to the index of an old layer with the same thickness;
   // unmatched layers get an index taken from their neighbours.
   protected int[] mapLayersToMesh(double[] oldLayers) {
      double[] layers = this.feature.getDoubleArray("layer");
      int layerCount = layers.length;
      int oldCount = oldLayers.length;
      // Equal counts skip thickness matching entirely and return ArrayUtil.range(0, 1, layerCount
      // - 1), pairing layers by position even if thicknesses changed.
      if (layerCount == oldCount) {
         return ArrayUtil.range(0, 1, layerCount - 1);
      } else {
         int[] mapping = ArrayUtil.filled(layerCount, -1);
         // With no old layers every entry stays -1.
         if (oldCount == 0) {
            return mapping;
         } else {
            int lastIndex = -1;

            int offset;
            int candidate;
            for(int layer = 0; layer < layerCount; ++layer) {
               // The search starts at the proportional old position using integer division; layer
               // 0 is special-cased, so a single current layer never divides by zero. Example: 3
               // layers against 2 old ones give starts 0, 0 and 1.
               int start = layer == 0 ? 0 : layer * (oldCount - 1) / (layerCount - 1);

               // Alternates right and left of start with growing offset, taking the nearest old
               // layer whose thickness is exactly equal; offset 0 tests start twice.
               for(offset = 0; offset < oldCount; ++offset) {
                  candidate = start + offset;
                  if (candidate < oldCount && oldLayers[candidate] == layers[layer]) {
                     mapping[layer] = candidate;
                     break;
                  }

                  candidate = start - offset;
                  if (candidate >= 0 && oldLayers[candidate] == layers[layer]) {
                     mapping[layer] = candidate;
                     break;
                  }
               }

               if (mapping[layer] >= 0) {
                  // Matched indices are forced non-decreasing, so a match left of an earlier one
                  // is moved up to it.
                  mapping[layer] = Math.max(lastIndex, mapping[layer]);
                  lastIndex = mapping[layer];
               }
            }

            // The second pass fills each -1 with one past the previous matched index, lowered to
            // the next matched index if that is smaller and capped at oldCount - 1. Example:
            // layers {1,2,3} against old {1,3} match to {0,-1,1}, and the gap gets min(1, 1),
            // giving {0,1,1}.
            lastIndex = 0;

            for(int layer = 0; layer < mapping.length; ++layer) {
               if (mapping[layer] == -1) {
                  candidate = layer + 1;

                  while(candidate < mapping.length && mapping[candidate] == -1) {
                     ++candidate;
                  }

                  if (candidate < mapping.length && mapping[candidate] < lastIndex) {
                     lastIndex = mapping[candidate];
                  }

                  mapping[layer] = Math.min(lastIndex, oldCount - 1);
               } else {
                  lastIndex = mapping[layer] + 1;
               }
            }

            return mapping;
         }
      }
   }

   // Boundary i gets the old boundary index after mapping[i - 1], or -1 where two layers share one old layer.
   protected int[] markLayerBoundaries(int[] mapping) {
      int[] boundaries;
      // An empty mapping yields the single boundary {0}.
      if ((boundaries = new int[mapping.length + 1]).length == 1) {
         return boundaries;
      } else {
         // Boundary 0 keeps its default 0. Example: mapping {0,1,1} gives {0,1,-1,2}.
         for(int i = 1; i < mapping.length; ++i) {
            if (mapping[i - 1] == mapping[i]) {
               boundaries[i] = -1;
            } else {
               boundaries[i] = mapping[i - 1] + 1;
            }
         }

         // The last boundary is one past the last layer's old index, or -1 when that layer is
         // unmatched.
         if (mapping[mapping.length - 1] >= 0) {
            boundaries[mapping.length] = mapping[mapping.length - 1] + 1;
         } else {
            boundaries[mapping.length] = -1;
         }

         return boundaries;
      }
   }

   /**
    * Subclasses fill sourceMap and targetMap for geom from the old config and old thicknesses;
    * updateAssociations reads only targetMap's vertex, edge, face and domain arrays.
    */
   protected abstract void computeLayerAssoc(Geom geom, int[][][][] oldAssocConfig, double[] oldLayers, LayerAssoc sourceMap, LayerAssoc targetMap);

   /**
    * Registers "layerold", "layername" and "layer" in that order; the last two share one editable
    * two-column table, with this object supplying the headers and new rows.
    */
   protected void defineLayerProperties(PropSet propSet) {
      IUnitConverter unitConverter = propSet.getUnitConverter();
      MultiChoiceProp layerNameProp = new MultiChoiceProp("layername", "Layers", new String[0]);
      layerNameProp.setStrict(false);
      layerNameProp.addSideEffect(new GeomPrimLayered.LayerSyncEffect());
      layerNameProp.annotate().setHidden().setTableColumn();
      CheckList checks = new CheckList();
      // Both range ends are inclusive, so zero-thickness layers pass this check.
      checks.add(new InclusiveRangeCheck(0.0D, true, Double.POSITIVE_INFINITY, true));
      checks.add(new UnitCheck(PhysicalQuantityID.LENGTH.dimension(), unitConverter, this.feature));
      Property layerProp = new VectorProp("layer", "Layers", new double[0], checks);
      layerProp.addSideEffect(new GeomPrimLayered.LayerSyncEffect());
      PropAnnotationInfo.TableInfo tableInfo = new PropAnnotationInfo.TableInfo(new String[]{"Layer", "Thickness"});
      tableInfo.enableRowEditing();
      tableInfo.enableRowMoving();
      tableInfo.setHeaderProvider((PropAnnotationInfo.TableInfo.HeaderProvider)this);
      tableInfo.setColumnEditable(new boolean[]{true, true});
      tableInfo.setStringColumns(new boolean[]{true, false});
      // Column 0 edits layer names as strings; column 1 edits thicknesses.
      tableInfo.addPropertyColumns("layername", new int[]{0});
      tableInfo.addPropertyColumns("layer", new int[]{1});
      tableInfo.setRowProvider((PropAnnotationInfo.TableInfo.RowProvider)this);
      tableInfo.setHeight(100).setColumnWidths(new int[]{70, 130});
      tableInfo.setExpandableColumns(new boolean[]{true, true});
      layerProp.annotate().setTableInfo(tableInfo).setFullWidth().setLabel("");
      // Hidden internal copy of the previous thicknesses, written by createOutputAssoc and read
      // back as oldLayers.
      Property oldLayerProp = new VectorProp("layerold", "Layers", new double[0]);
      oldLayerProp.annotate().setHidden().setInternal();
      propSet.registerProp(oldLayerProp);
      propSet.registerProp(layerNameProp);
      propSet.registerProp(layerProp);
   }

   protected void registerLayerSideProps(PropSet propSet, boolean side, boolean left, boolean right, boolean top, boolean bottom, boolean front, boolean back) {
      // Uses the long label keys.
      this.registerLayerSideProps(propSet, side, left, right, top, bottom, front, back, false);
   }

   /**
    * Registers one boolean per requested side. Only layerside defaults to true, and layerbottom
    * defaults to true exactly when no side switch was requested; shortLabels picks the shorter
    * label keys.
    */
   protected void registerLayerSideProps(PropSet propSet, boolean side, boolean left, boolean right, boolean top, boolean bottom, boolean front, boolean back, boolean shortLabels) {
      boolean useShortLabels = shortLabels;
      if (side) {
         propSet.registerProp(new BooleanProp("layerside", useShortLabels ? "Side" : "Layers_on_side", true));
      }

      if (left) {
         propSet.registerProp(new BooleanProp("layerleft", useShortLabels ? "Left[direction]" : "Layers_to_the_left", false));
      }

      if (right) {
         propSet.registerProp(new BooleanProp("layerright", useShortLabels ? "Right[direction]" : "Layers_to_the_right", false));
      }

      if (front) {
         propSet.registerProp(new BooleanProp("layerfront", useShortLabels ? "Front" : "Layers_on_front", false));
      }

      if (back) {
         propSet.registerProp(new BooleanProp("layerback", useShortLabels ? "Back[layer_side]" : "Layers_on_back", false));
      }

      if (bottom) {
         propSet.registerProp(new BooleanProp("layerbottom", useShortLabels ? "Bottom" : "Layers_on_bottom", !side));
      }

      if (top) {
         propSet.registerProp(new BooleanProp("layertop", useShortLabels ? "Top" : "Layers_on_top", false));
      }

   }

   public String[] getHeaders() {
      // The unit suffix appears only when a sequence exists and its converter uses unit systems;
      // otherwise the header has no unit.
      String unit = this.geomSequence != null && this.geomSequence.getUnitConverter().useUnitSystems() ? "(" + this.geomSequence.getLengthUnit() + ")" : "";
      String[] headers = new String[]{"Layer_name", "Thickness_X#" + unit};
      return headers;
   }

   public String[] getNewTableRow() {
      String[] layers = this.feature.getStringArray("layer");
      String[] layerNames = this.feature.getStringArray("layername");
      // Numbers the new row after the longer of the two arrays, so 3 thicknesses and 2 names give
      // the key "Layer_X#4" and an empty thickness cell.
      int rowCount = layers.length > layerNames.length ? layers.length : layerNames.length;
      String[] row = new String[]{FlLocale.getString("Layer_X#" + (rowCount + 1)), ""};
      return row;
   }

   protected boolean isDead() {
      // True when at least one layer thickness is defined.
      return this.feature.getStringArray("layer").length > 0;
   }

   @Override
   public LicenseType[] getRequiredLicense() {
      // The property existence check runs first, so the "geomrep" value is read only when defined;
      // the value "cadps" requires the CAD import license.
      return this.propSet.getProperty("geomrep") != null && this.feature.getString("geomrep").equals("cadps") ? new LicenseType[]{LicenseType.CADIMPORT} : super.getRequiredLicense();
   }

   /**
    * Throws if any layer is thinner than size * 0.0001; with size 50 the limit is 0.005, reported
    * to three significant digits in the sequence's length unit.
    */
   protected void checkMinThickness(double size) {
      double[] layers = this.feature.getDoubleArray("layer");
      for(double thickness : layers) {
         if (thickness < size * 0.0001) {
            throw new FlException("Minimal_layer_thickness_is_X#" + FlNumberUtil.toSignificantString(size * 0.0001, 3, size * 1.0E-20D) + " " + this.geomSequence.getLengthUnit());
         }
      }

   }

   // Keeps the layer name and thickness lists the same length.
   public class LayerSyncEffect implements SideEffect {
      @Override
      public void activate(Property property) {
         String[] newValues;
         String[] otherValues;
         // Editing thicknesses pads the names: existing non-empty names are kept, and blank or
         // missing ones get the localized default for their 1-based position; nothing changes
         // unless the names are shorter.
         if (property.getName().equals("layer")) {
            otherValues = GeomPrimLayered.this.feature.getStringArray("layername");
            String[] values = property.getStringArray();
            if (otherValues.length < values.length) {
               newValues = new String[values.length];

               for(int i = 0; i < values.length; ++i) {
                  if (i < otherValues.length && otherValues[i].length() > 0) {
                     newValues[i] = otherValues[i];
                  } else {
                     String key = "Layer_X#" + (i + 1);
                     newValues[i] = FlLocale.getString(key);
                  }
               }

               GeomPrimLayered.this.feature.set("layername", newValues);
            }
         } else if (property.getName().equals("layername")) {
            otherValues = GeomPrimLayered.this.feature.getStringArray("layer");
            String[] values = property.getStringArray();
            // Editing names pads the thicknesses by repeating the last one, or "0" if there are
            // none; e.g. thicknesses {1,2} with three names become {1,2,2}. Neither branch
            // shortens the other list.
            if (otherValues.length < values.length) {
               newValues = new String[values.length];

               for(int i = 0; i < values.length; ++i) {
                  if (i < otherValues.length) {
                     newValues[i] = otherValues[i];
                  } else {
                     newValues[i] = otherValues.length == 0 ? "0" : otherValues[otherValues.length - 1];
                  }
               }

               GeomPrimLayered.this.feature.set("layer", newValues);
            }
         }

      }
   }
}
