/*
 * Builds a loft between profile objects, optionally guided by curves, by calling the CAD kernel
 * through GeomRepairer.loft and then recording the associations of the result geometry. Six input
 * selections (profile, startprofile, endprofile, guide, startguide, endguide) share one index
 * order across getInputPropNames, getAllowedSelectionEdims, getSelectionTypes and
 * getSelectionDescriptions, and pidarr in doExecute holds cumulative end offsets of those groups
 * into srcGeoms. doExecute first validates the counts, then collects entity numbers and options,
 * and keeps the kernel's two trailing geometries in resultGeoms. createOutputAssoc later reads
 * resultGeoms, so it must run after doExecute or after restoreCacheInfo has refilled the field.
 */
package com.zentaria.geommesh.geom;

import com.zentaria.model.applapi.PhysicalQuantityID;
import com.zentaria.model.dbimodel.GeomFeature;
import com.zentaria.model.dbimodel.GeomFeatureList;
import com.zentaria.model.dbimodel.GeomObject;
import com.zentaria.model.dbimodel.GeomObjectSelection;
import com.zentaria.model.dbimodel.GeomProblemFeature;
import com.zentaria.model.dbimodel.SEL_TYPES;
import com.zentaria.model.operations.FeatureGroupInfo;
import com.zentaria.model.operations.IGeomOperation;
import com.zentaria.model.selections.GeomObjectSelectionFilter;
import com.zentaria.nativemph.kernel.GeomRepairer;
import com.zentaria.nativemph.geom.Geom;
import com.zentaria.nativemph.geom.Geom3;
import com.zentaria.nativeutil.GeomBuildOptions;
import com.zentaria.nativeutil.licensing.LicenseChecker;
import com.zentaria.nativeutil.properties.BooleanProp;
import com.zentaria.nativeutil.properties.CheckChain;
import com.zentaria.nativeutil.properties.ChoiceProp;
import com.zentaria.nativeutil.properties.DoubleProp;
import com.zentaria.nativeutil.properties.IAnnotation;
import com.zentaria.nativeutil.properties.NonNegativeCheck;
import com.zentaria.nativeutil.properties.OnOffProp;
import com.zentaria.nativeutil.properties.Property;
import com.zentaria.nativeutil.properties.PropCheck;
import com.zentaria.nativeutil.properties.PropChoices;
import com.zentaria.nativeutil.properties.PropSet;
import com.zentaria.nativeutil.properties.SideEffect;
import com.zentaria.nativeutil.properties.StringProp;
import com.zentaria.nativeutil.properties.UnitCheck;
import com.zentaria.util.exceptions.FlException;
import com.zentaria.util.license.LicenseType;
import com.zentaria.util.methods.ArrayUtil;
import com.zentaria.util.methods.EntityNames;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Loft extends GeomOpFeature{
    /**
     * The two extra geometries the kernel returns after the main loft result; createOutputAssoc
     * passes them to addAssociations, and getCacheInfo and restoreCacheInfo carry them through the
     * operation cache.
     */
    private Geom[] resultGeoms;

    @Override
    protected void restoreCacheInfo(Object cache) {
        this.resultGeoms = (Geom[])cache;
    }

    @Override
    protected Object getCacheInfo() {
        return this.resultGeoms;
    }

    public Loft(String tag) {
        super(tag);
    }

    /**
     * Registers the loft settings; several are nested under choice properties, so they only apply
     * for particular parent values.
     */
    @Override
    public PropSet createPropSet(IGeomOperation.SequenceInfo sinfo) {
        final PropSet props = super.createPropSet(sinfo);
        props.registerProp(new BooleanProp("periodic", "Periodic_loft", false));
        props.registerProp(new BooleanProp("unite", "Unite_with_input_objects", true));
        props.registerProp(new StringProp("type", "Object_type", "solid", new PropChoices(new String[]{"solid", "surface"}, new String[]{"Solid[geometric]", "Surface"})));
        final BooleanProp crossprop = new BooleanProp("crossfaces", "Keep_intermediate_profile_faces", false);
        props.registerProp(crossprop);
        // Hidden on/off switch (widget type NONE) whose "on" branch holds facepartitioning; the
        // crossfaces side effect below turns it off so the partitioning choice disappears when
        // intermediate profile faces are kept.
        ChoiceProp cprop = new OnOffProp("showfacepartitioning", "Show face partitioning combo", "on");
        cprop.annotate().setWidgetType(IAnnotation.WidgetType.NONE);
        props.registerProp(cprop);
        cprop.registerProp("on", new StringProp("facepartitioning", "Face_partitioning", "minimal", new PropChoices(new String[]{"minimal", "columns", "grid"}, new String[]{"Minimal", "Columns", "Grid"})));
        // Keeps showfacepartitioning in step with crossfaces: true sets it "off", false sets it
        // back to "on"; doExecute also forces "grid" partitioning whenever crossfaces is true.
        crossprop.addSideEffect(new SideEffect() {
            @Override
            public void activate(Property p) {
                props.set("showfacepartitioning", props.getBoolean("crossfaces") ? "off" : "on");
            }
        });
        // The same startprofilerel property is registered under all three prescribed directions,
        // while the angle is only registered under "atangle"; "notprescribed" carries no
        // sub-properties.
        ChoiceProp startdir = new ChoiceProp("startprofiledir", "Loft_direction", "notprescribed", new PropChoices(new String[]{"notprescribed", "parallel", "perpendicular", "atangle"}, new String[]{"Not_prescribed", "Parallel", "Perpendicular", "At_angle"}));
        props.registerProp(startdir);
        StringProp startrel = new StringProp("startprofilerel", "Relative_to", "adjacent", new PropChoices(new String[]{"profilefaces", "adjacent", "profileedges"}, new String[]{"Profile_faces", "Adjacent_faces", "Profile_edges'_plane"}));
        startdir.registerProp("parallel", startrel);
        startdir.registerProp("perpendicular", startrel);
        startdir.registerProp("atangle", startrel);
        // The angle must be non-negative and is unit-checked as a plane angle using the sequence's
        // angle conversion; doExecute converts it to radians before passing it on.
        startdir.registerProp("atangle", new DoubleProp("startprofileangle", "Angle", 0.0, new CheckChain(new PropCheck[]{new NonNegativeCheck(), new UnitCheck(PhysicalQuantityID.PLANEANGLE.dimension(), PhysicalQuantityID.PLANEANGLE.fieldName(), sinfo.uAngleConv, this.feature)})));
        ChoiceProp enddir = new ChoiceProp("endprofiledir", "Loft_direction", "notprescribed", new PropChoices(new String[]{"notprescribed", "parallel", "perpendicular", "atangle"}, new String[]{"Not_prescribed", "Parallel", "Perpendicular", "At_angle"}));
        props.registerProp(enddir);
        StringProp endrel = new StringProp("endprofilerel", "Relative_to", "adjacent", new PropChoices(new String[]{"profilefaces", "adjacent", "profileedges"}, new String[]{"Profile_faces", "Adjacent_faces", "Profile_edges'_plane"}));
        enddir.registerProp("parallel", endrel);
        enddir.registerProp("perpendicular", endrel);
        enddir.registerProp("atangle", endrel);
        enddir.registerProp("atangle", new DoubleProp("endprofileangle", "Angle", 0.0, new CheckChain(new PropCheck[]{new NonNegativeCheck(), new UnitCheck(PhysicalQuantityID.PLANEANGLE.dimension(), PhysicalQuantityID.PLANEANGLE.fieldName(), sinfo.uAngleConv, this.feature)})));
        props.registerProp(new StringProp("startguidedir", "Loft_surface_direction", "notprescribed", new PropChoices(new String[]{"notprescribed", "parallel"}, new String[]{"Not_prescribed", "Parallel_to_adjacent_faces"})));
        props.registerProp(new StringProp("endguidedir", "Loft_surface_direction", "notprescribed", new PropChoices(new String[]{"notprescribed", "parallel"}, new String[]{"Not_prescribed", "Parallel_to_adjacent_faces"})));
        addErrorDescriptionProp(props);
        // Hidden flag that reportError sets to true when the kernel reports an error coordinate.
        BooleanProp errorcoord = new BooleanProp("errorcoord", "Has error coords", false);
        errorcoord.annotate().setHidden();
        props.registerProp(errorcoord);
        return props;
    }

    /**
     * Starts the start and end profile selections at dimension 2 before the base class finishes
     * initialisation; 2 is the first of the dimensions {2, 1, 0} that getAllowedSelectionEdims
     * allows for them.
     */
    @Override
    public void postCreateInit() {
        this.feature.selection("startprofile").init(2);
        this.feature.selection("endprofile").init(2);
        super.postCreateInit();
    }

    @Override
    public Geom[] doExecute(Geom[] srcGeoms, ArrayList<String> selobjnames, ArrayList<Integer> pidarr, ArrayList<String> pslist) {
        // Validation runs before the license check and the kernel call, so bad input counts fail
        // without touching the kernel.
        this.checkInputCounts(srcGeoms, pidarr);
        LicenseChecker.checkLicense(LicenseType.DESIGN);
        this.enableCADKernel();
        GeomObjectSelection startp = this.feature.selection("startprofile");
        GeomObjectSelection endp = this.feature.selection("endprofile");
        GeomObjectSelection startg = this.feature.selection("startguide");
        GeomObjectSelection endg = this.feature.selection("endguide");
        // Reused below: dimst first serves as the loop index for copying pidarr and is then
        // overwritten with the start profile's selection dimension.
        int[] pids = new int[pidarr.size()];

        int dimst;
        for(dimst = 0; dimst < pids.length; ++dimst) {
            pids[dimst] = pidarr.get(dimst);
        }

        dimst = startp.getDim();
        int[] entst = new int[0];
        String[] start = startp.objects();
        if (start.length > 1) {
            throw new FlException("Start_profile_entities_must_belong_to_the_same_object");
        } else {
            // Entity numbers are only collected when the start profile is an entity selection
            // (dimension not -1); a whole-object selection leaves entst empty and only the
            // dimension goes to the kernel via startprofileedim.
            if (start.length == 1 && dimst != -1) {
                // Entity numbers pass through ArrayUtil.addToEach with -1, so the kernel receives
                // them shifted by one from the selection's numbering; the same shift is applied to
                // the end profile and both guides.
                entst = ArrayUtil.addToEach(startp.entities(start[0], dimst), -1);
            }

            int dimen = endp.getDim();
            int[] enten = new int[0];
            String[] en = endp.objects();
            if (en.length > 1) {
                throw new FlException("End_profile_entities_must_belong_to_the_same_object");
            } else {
                if (en.length == 1 && dimen != -1) {
                    enten = ArrayUtil.addToEach(endp.entities(en[0], dimen), -1);
                }

                int dimsg = startg.getDim();
                int[] entsg = new int[0];
                String[] sg = startg.objects();
                if (sg.length > 1) {
                    throw new FlException("Start_guide_edges_must_belong_to_the_same_object");
                } else {
                    // Guides only contribute entities when selected at dimension 1, matching the
                    // edge-only dimension list for startguide and endguide in
                    // getAllowedSelectionEdims.
                    if (sg.length == 1 && dimsg == 1) {
                        entsg = ArrayUtil.addToEach(startg.entities(sg[0], 1), -1);
                    }

                    int dimeg = endg.getDim();
                    int[] enteg = new int[0];
                    String[] eg = endg.objects();
                    if (eg.length > 1) {
                        throw new FlException("End_guide_edges_must_belong_to_the_same_object");
                    } else {
                        if (eg.length == 1 && dimeg == 1) {
                            enteg = ArrayUtil.addToEach(endg.entities(eg[0], 1), -1);
                        }

                        GeomBuildOptions options = new GeomBuildOptions();
                        options.setString("periodic", this.feature.getBoolean("periodic") ? "on" : "off");
                        options.setString("unite", this.feature.getBoolean("unite") ? "on" : "off");
                        boolean crossfaces = this.feature.getBoolean("crossfaces");
                        options.setString("crossfaces", crossfaces ? "on" : "off");
                        options.setString("type", this.feature.getString("type"));
                        // With crossfaces on, the stored facepartitioning value is ignored and
                        // "grid" is sent, in line with the side effect that hides that choice.
                        options.setString("facepartitioning", crossfaces ? "grid" : this.feature.getString("facepartitioning"));
                        options.setInt("startprofileedim", dimst);
                        options.setString("startprofiledir", this.feature.getString("startprofiledir"));
                        options.setString("startprofilerel", this.feature.getString("startprofilerel"));
                        // Angles are stored in the sequence's angle unit and converted to radians
                        // here; the value is sent even when the direction is not "atangle".
                        options.setDouble("startprofileangle", this.feature.getSequence().getRadians(this.feature.getDouble("startprofileangle")));
                        options.setInt("endprofileedim", dimen);
                        options.setString("endprofiledir", this.feature.getString("endprofiledir"));
                        options.setString("endprofilerel", this.feature.getString("endprofilerel"));
                        options.setDouble("endprofileangle", this.feature.getSequence().getRadians(this.feature.getDouble("endprofileangle")));
                        options.setString("startguidedir", this.feature.getString("startguidedir"));
                        options.setString("endguidedir", this.feature.getString("endguidedir"));
                        // The selected object names go to the kernel so its error report can refer
                        // to an input by index; reportError maps that index back through the same
                        // list.
                        options.setStringArray("inputobjectnames", selobjnames.toArray(new String[selobjnames.size()]));
                        GeomBuildOptions errDesc = new GeomBuildOptions();
                        // errDesc is an out parameter: the kernel fills it with errormsg and
                        // optional errorcoord, dim, errorobj and errorentity keys that reportError
                        // reads.
                        Geom3[] resgeom = GeomRepairer.loft(srcGeoms, pids, entst, enten, entsg, enteg, options, errDesc);
                        // The last two geometries are kept for the output associations, the rest is the result.
                        int extraSize = 2;
                        // Requires the kernel to return at least two geometries; for example a
                        // length of 3 gives mainPartSize 1, so resgeom[1] and resgeom[2] go to
                        // resultGeoms and only resgeom[0] is returned.
                        int mainPartSize = resgeom.length - extraSize;
                        this.resultGeoms = new Geom[]{resgeom[mainPartSize], resgeom[mainPartSize + 1]};
                        // resultGeoms is assigned before this check, so it holds the kernel's
                        // extras even when the error path throws.
                        if (errDesc.has("errormsg")) {
                            this.reportError(errDesc, selobjnames);
                        }

                        return (Geom[])ArrayUtil.copyRange(resgeom, 0, mainPartSize);
                    }
                }
            }
        }
    }

    /**
     * Turns the kernel's error description into an error problem feature on this feature and then
     * always throws FlException with the kernel message when errormsg is present; otherwise it
     * does nothing.
     */
    private void reportError(GeomBuildOptions errDesc, ArrayList<String> selobjnames) {
        if (errDesc.has("errormsg")) {
            String message = errDesc.getString("errormsg");
            double[] errcoord = new double[0];
            boolean bcoord = errDesc.has("errorcoord");
            if (bcoord) {
                errcoord = errDesc.getDoubleArray("errorcoord");
                this.feature.set("errorcoord", true);
            }

            int errdim = -1;
            int errent = -1;
            String errobj = "";
            int errobjnr = 0;
            // The object and entity are only read when a dimension is reported; errorobj is an
            // index into selobjnames, -1 meaning no particular object, and errorentity is only
            // read when the dimension is not -1.
            if (errDesc.has("dim")) {
                errdim = errDesc.getInt("dim");
                if (errDesc.has("errorobj")) {
                    int n = errDesc.getInt("errorobj");
                    if (n != -1) {
                        errobj = selobjnames.get(n);
                        if (errdim != -1 && errDesc.has("errorentity")) {
                            errent = errDesc.getInt("errorentity");
                        }

                        ++errobjnr;
                    }
                }

                // The description names an entity type only when both a dimension and a positive
                // entity number exist, otherwise it falls back to a generic related-object label;
                // for example errdim 1 with errent 3 gives "Related_" plus the lower-cased name of
                // dimension 1 for the sequence's space dimension.
                String seldescr = errdim != -1 && errent > 0 ? "Related_" + EntityNames.entityTypeName(this.geomSequence.getSDim(), errdim, false).toLowerCase() : "Related_object";
                this.feature.set("errseldescr", seldescr);
            }

            // errobjnr is 0 or 1, so a problem with a selection is only created when the kernel
            // named a specific input object.
            String tag = errobjnr == 1 ? "GeomErrorSel" : "GeomError";
            GeomProblemFeature problemFeature = (GeomProblemFeature)this.feature.problem().create("error", tag);
            problemFeature.set("message", message);
            if (errobjnr == 1) {
                GeomObjectSelection sel = problemFeature.selection("entity1");
                // An entity-level selection is used only under the same condition as the
                // description above; otherwise the whole object is selected. The selection is then
                // locked.
                if (errdim != -1 && errent > 0) {
                    sel.init(errdim);
                    sel.add(errobj, errent, new int[0]);
                } else {
                    sel.init();
                    sel.add(new String[]{errobj});
                }

                sel.setLocked(true);
            }

            if (bcoord) {
                problemFeature.set("coord", errcoord);
            }

            throw new FlException(message);
        }
    }

    /**
     * Builds one entity association for the single result geometry plus three face associations,
     * and registers them with the native geometry manager and with the manager of each supplied
     * feature list.
     */
    @Override
    public int[][] createOutputAssoc(Geom[] resgeom, int[][] tagmaps, List<GeomFeatureList> flists) {
        assert resgeom.length == 1;

        int fid = this.feature.getId();
        long ctag = this.feature.getCacheTag();
        // The 64-bit cache tag is split into its low and high 32-bit halves; for example ctag = 5
        // * 2^32 + 16 gives ctagr 16 and ctagl 5, and tag is 16 plus the geometry's tag offset.
        int ctagr = (int)ctag;
        int ctagl = (int)(ctag >> 32);
        int tag = ctagr + resgeom[0].getTagOffset();
        int[] entityAssoc = new int[]{fid, 0, ctagl, tag};
        int[][] facesAssoc = new int[3][];

        // The three face association rows differ only in their second entry, -1, -2 and -3, while
        // the entity association uses 0 there.
        for(int i = 0; i < 3; ++i) {
            facesAssoc[i] = new int[]{fid, -i - 1, ctagl, tag};
        }

        // Uses this.resultGeoms, so doExecute or restoreCacheInfo must have filled it beforehand.
        this.geomSequence.geomManagerNative().getGeomManagerNewVersion().addAssociations(resgeom[0], entityAssoc, tagmaps, this.resultGeoms, facesAssoc, this.feature.getExtraAssocIDs());
        Iterator iter = flists.iterator();

        while(iter.hasNext()) {
            GeomFeatureList flist = (GeomFeatureList)iter.next();
            GeomFeature currentFeature = flist.getCorrespondingFeature(this.feature);
            // Each list gets the extra association IDs of its own corresponding feature, or null
            // when the list has no counterpart for this feature.
            flist.getGeomManager().addAssociations(resgeom[0], entityAssoc, tagmaps, this.resultGeoms, facesAssoc, currentFeature != null ? currentFeature.getExtraAssocIDs() : null);
        }

        // Stored after all managers have been given the previous extra IDs, so each
        // addAssociations call above still sees the earlier value.
        this.feature.setExtraAssocIDs(facesAssoc);
        return new int[][]{entityAssoc};
    }

    /**
     * pidarr holds six cumulative end offsets into srcGeoms in input order; for example [3, 4, 5,
     * 7, 8, 8] gives n1 3, n2 1, n3 1, g1 2, g2 1, g3 0, with start profile at index 3, end
     * profile at 4, guides from 5 and start guide at 7.
     */
    private void checkInputCounts(Geom[] srcGeoms, ArrayList<Integer> pidarr) {
        int n1 = pidarr.get(0);
        int n2 = pidarr.get(1) - pidarr.get(0);
        int n3 = pidarr.get(2) - pidarr.get(1);
        int nnum = n1 + n2 + n3;
        int ix1 = 0;
        int ix2 = n1;
        int ix3 = n1 + n2;
        int g1 = pidarr.get(3) - pidarr.get(2);
        int g2 = pidarr.get(4) - pidarr.get(3);
        int g3 = pidarr.get(5) - pidarr.get(4);
        int gnum = g1 + g2 + g3;
        int ix4 = nnum;
        int ix5 = nnum + g1;
        int ix6 = nnum + g1 + g2;
        boolean bper = this.feature.getBoolean("periodic");
        // Periodic lofts need at least three profiles in total, or at least one with any guide;
        // non-periodic lofts need two, or one with any guide. For example nnum 2 with gnum 0
        // passes only when periodic is off.
        if (bper) {
            if (nnum == 0 || nnum < 3 && gnum == 0) {
                throw new FlException("Supply_at_least_three_profiles,_or_at_least_one_profile_together_with_one_or_more_guide_curves");
            }
        } else if (nnum == 0 || nnum < 2 && gnum == 0) {
            throw new FlException("Supply_at_least_two_profiles,_or_one_profile_together_with_one_or_more_guide_curves");
        }

        // Identical start and end profile objects are rejected only if at least one of the two is
        // a whole-object selection; only the first geometry of each group is compared.
        if (n2 > 0 && n3 > 0 && (this.feature.selection("startprofile").getSelType() == SEL_TYPES.OBJECT || this.feature.selection("endprofile").getSelType() == SEL_TYPES.OBJECT) && srcGeoms[ix2].equals(srcGeoms[ix3])) {
            throw new FlException("Same_start_and_end_profile_not_allowed._Use_'Periodic'_instead.");
        } else {
            int i;
            // Each loop compares the first geometry of the start or end group against every
            // geometry in the plain profile or guide group, using equals on Geom.
            if (n2 > 0) {
                for(i = ix1; i < ix1 + n1; ++i) {
                    if (srcGeoms[ix2].equals(srcGeoms[i])) {
                        throw new FlException("Start_profile_must_not_be_included_in_profile_objects_selection");
                    }
                }
            }

            if (n3 > 0) {
                for(i = ix1; i < ix1 + n1; ++i) {
                    if (srcGeoms[ix3].equals(srcGeoms[i])) {
                        throw new FlException("End_profile_must_not_be_included_in_profile_objects_selection");
                    }
                }
            }

            if (g2 > 0) {
                for(i = ix4; i < ix4 + g1; ++i) {
                    if (srcGeoms[ix5].equals(srcGeoms[i])) {
                        throw new FlException("Start_guide_must_not_be_included_in_guide_objects_selection");
                    }
                }
            }

            if (g3 > 0) {
                for(i = ix4; i < ix4 + g1; ++i) {
                    if (srcGeoms[ix6].equals(srcGeoms[i])) {
                        throw new FlException("End_guide_must_not_be_included_in_guide_objects_selection");
                    }
                }
            }

        }
    }

    /**
     * Indexed like getInputPropNames: profile and guide entries stay null, start and end profiles
     * allow dimensions 2, 1 and 0, and start and end guides allow edges only.
     */
    @Override
    public int[][] getAllowedSelectionEdims() {
        int[][] ret = new int[6][];
        ret[1] = new int[]{2, 1, 0};
        ret[2] = new int[]{2, 1, 0};
        ret[4] = new int[]{1};
        ret[5] = new int[]{1};
        return ret;
    }

    @Override
    protected GeomObjectSelectionFilter.Type[] getSelectionTypes() {
        // The four profile and guide groups accept whole geometry objects; startguide and endguide
        // accept entities only, matching their edge-only dimensions.
        return new GeomObjectSelectionFilter.Type[]{GeomObjectSelectionFilter.Type.ALLOWGEOMOBJECT, GeomObjectSelectionFilter.Type.ALLOWGEOMOBJECT, GeomObjectSelectionFilter.Type.ALLOWGEOMOBJECT, GeomObjectSelectionFilter.Type.ALLOWGEOMOBJECT, GeomObjectSelectionFilter.Type.ENTITIESONLY, GeomObjectSelectionFilter.Type.ENTITIESONLY};
    }

    @Override
    public boolean[] isSelectionMandatory() {
        // A new boolean array is all false, so none of the six selections is mandatory;
        // checkInputCounts enforces the real minimum counts at execution.
        return new boolean[6];
    }

    @Override
    public String[] getInputPropNames() {
        return new String[]{"profile", "startprofile", "endprofile", "guide", "startguide", "endguide"};
    }

    @Override
    public String[] getSelectionDescriptions() {
        return new String[]{"Profile_objects", "Start_profile", "End_profile", "Guide_objects", "Edges", "Edges"};
    }

    /**
     * With unite on, every input is reported as removable; otherwise a name is included only if
     * its property is set and its selection consumes a whole input object.
     */
    @Override
    public String[] getRemovableInputPropNames() {
        String[] prop = this.getInputPropNames();
        if (this.feature.getBoolean("unite")) {
            return prop;
        } else {
            ArrayList<String> ret = new ArrayList();
            for(String name : prop) {
                if (this.feature.getPropValueInternal(name) != null) {
                    if ("profile".equals(name) || "guide".equals(name)) {
                        ret.add(name);
                        continue;
                    }

                    GeomObjectSelection objsel = this.feature.selection(name);
                    // Entity selections are only removable when they cover the object completely,
                    // checked below against the object's entity counts.
                    if (objsel.getSelType() == SEL_TYPES.OBJECT) {
                        ret.add(name);
                        continue;
                    }

                    List<GeomObject> objlist = objsel.getGeomObjects();
                    int m = objlist.size();
                    if (m == 0) {
                        continue;
                    }

                    // Uses the same messages as doExecute, so a multi-object start or end
                    // selection fails here as well.
                    if (m > 1) {
                        if ("startprofile".equals(name)) {
                            throw new FlException("Start_profile_entities_must_belong_to_the_same_object");
                        }

                        if ("endprofile".equals(name)) {
                            throw new FlException("End_profile_entities_must_belong_to_the_same_object");
                        }

                        if ("startguide".equals(name)) {
                            throw new FlException("Start_guide_edges_must_belong_to_the_same_object");
                        }

                        if ("endguide".equals(name)) {
                            throw new FlException("End_guide_edges_must_belong_to_the_same_object");
                        }
                    }

                    String objtag = objlist.get(0).tag();
                    int[] a = objsel.selectionMethod().getNEntities(objtag);
                    if (a != null) {
                        int dim = objsel.getDim();

                        try {
                            int[] dimnums = objsel.entities(objtag, dim);
                            // a is indexed by dimension: the selection counts as the whole object
                            // when it holds every entity of its dimension and the object has no
                            // entities one dimension higher; for example 4 selected edges with
                            // a[1] 4 and a[2] 0 qualifies.
                            if (a[dim + 1] == 0 && dimnums.length == a[dim]) {
                                ret.add(name);
                            }
                        } catch (FlException e) {
                            // Only this specific selection error is swallowed, which just leaves
                            // the name out of the result; any other FlException propagates.
                            if (!"Object_not_allowed_in_selection".equals(e.getErrorNumberMessage())) {
                                throw e;
                            }
                        }
                    }
                }
            }

            return ret.toArray(new String[ret.size()]);
        }
    }

    @Override
    public GeometryOperation.KeepType getKeepInputObjectsType() {
        // Input objects are not kept by default; which inputs are actually removed follows from
        // getRemovableInputPropNames and the unite setting.
        return GeometryOperation.KeepType.NO;
    }

    @Override
    public List<FeatureGroupInfo> getGUIGroupInfoList() {
        List<FeatureGroupInfo> groups = new ArrayList();
        // Nested properties such as facepartitioning, the profile relations and angles are not
        // listed; they belong to the parents listed here through registerProp on those parents.
        groups.add(new FeatureGroupInfo("General", true, true, new String[]{"periodic", "unite", "type", "crossfaces", "showfacepartitioning"}));
        groups.add(new FeatureGroupInfo("Profiles", true, true, new String[]{"profile"}));
        groups.add(new FeatureGroupInfo("Start_profile", false, true, new String[]{"startprofile", "startprofiledir"}));
        groups.add(new FeatureGroupInfo("End_profile", false, true, new String[]{"endprofile", "endprofiledir"}));
        groups.add(new FeatureGroupInfo("Guide_curves", false, true, new String[]{"guide"}));
        groups.add(new FeatureGroupInfo("Start_guide_curve", false, true, new String[]{"startguide", "startguidedir"}));
        groups.add(new FeatureGroupInfo("End_guide_curve", false, true, new String[]{"endguide", "endguidedir"}));
        return groups;
    }

    @Override
    public boolean requireCad() {
        return true;
    }

    /**
     * Matches the DESIGN check that doExecute performs before calling the kernel.
     */
    @Override
    public LicenseType[] getRequiredLicense() {
        return new LicenseType[]{LicenseType.DESIGN};
    }
}
