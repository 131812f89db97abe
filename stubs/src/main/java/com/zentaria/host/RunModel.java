// Example host: starts the plug-in the way Zentaria Multiphysics does and runs a model script (see README).
package com.zentaria.host;

import com.zentaria.model.dbimodel.Cpl;
import com.zentaria.model.dbimodel.Element;
import com.zentaria.model.dbimodel.GeomFeature;
import com.zentaria.model.dbimodel.GeomObject;
import com.zentaria.model.dbimodel.GeomObjectSelection;
import com.zentaria.model.dbimodel.GeomObjectSelectionFeature;
import com.zentaria.model.dbimodel.GeomSequence;
import com.zentaria.model.dbimodel.GeomSubsequence;
import com.zentaria.model.dbimodel.MeshExport;
import com.zentaria.model.dbimodel.MeshFeature;
import com.zentaria.model.dbimodel.MeshSelection;
import com.zentaria.model.dbimodel.MeshSequence;
import com.zentaria.model.dbimodel.Model;
import com.zentaria.model.dbimodel.PropFeature;
import com.zentaria.model.dbimodel.PropFeatureList;
import com.zentaria.model.dbimodel.PropValue;
import com.zentaria.model.dbimodel.Selection;
import com.zentaria.model.operations.IMeshExportOperation;
import com.zentaria.model.operations.OperationType;
import com.zentaria.model.operations.SelectionProperty;
import com.zentaria.model.operations.cpl.ICplOperation;
import com.zentaria.nativemph.geom.SelectionSerializable;
import com.zentaria.nativemph.mesh.MeshImportRunner;
import com.zentaria.nativemph.util.MeshLog;
import com.zentaria.nativeutil.GeomBuildOptions;
import com.zentaria.nativeutil.properties.PropActionHandler;
import com.zentaria.nativeutil.properties.PropValueContext;
import com.zentaria.nativeutil.properties.Property;
import com.zentaria.nativeutil.properties.SideEffect;
import com.zentaria.util.classes.CsAbstractPlugin;
import com.zentaria.util.exceptions.FlException;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ServiceLoader;

public class RunModel {
    private final Model model = new Model("model");
    private final PrintStream out;

    public RunModel(PrintStream out) {
        this.out = out;
    }

    public static void main(String[] args) throws Exception {
        Reader in = args.length > 0 ? Files.newBufferedReader(Paths.get(args[0]), StandardCharsets.UTF_8)
                : new InputStreamReader(System.in, StandardCharsets.UTF_8);
        new RunModel(System.out).run(in);
    }

    /** Starts the plug-ins, carries out the script's lines in order and stops the plug-ins. */
    public void run(Reader script) throws Exception {
        List<CsAbstractPlugin> plugins = new ArrayList<>();
        for (CsAbstractPlugin p : ServiceLoader.load(CsAbstractPlugin.class)) {
            p.start();
            plugins.add(p);
            out.println("started " + p.getClass().getName());
        }
        BufferedReader lines = new BufferedReader(script);
        for (String line; (line = lines.readLine()) != null;) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            out.println("> " + line);
            try {
                execute(line.split("\\s+"));
            } catch (FlException e) {
                out.println("error: " + describe(e));
            } catch (RuntimeException e) {
                out.println("error: " + e);
            }
        }
        for (CsAbstractPlugin p : plugins) {
            p.stop();
            out.println("stopped " + p.getClass().getName());
        }
    }

    static String describe(FlException e) {
        StringBuilder b = new StringBuilder(String.join(" / ", e.getMessages().toArray()));
        for (String[][] pairs : e.getParameterPairs()) {
            for (String[] pair : pairs) {
                b.append(" [").append(pair[0]).append('=').append(pair[1]).append(']');
            }
        }
        return b.toString();
    }

    private void execute(String[] w) {
        switch (w[0]) {
        case "param":
            model.param().set(w[1], String.join(" ", Arrays.copyOfRange(w, 2, w.length)));
            break;
        case "geom":
            model.geom().create(w[1], Integer.parseInt(w[2]));
            break;
        case "part":
            model.geom().add(new GeomSubsequence(w[1], Integer.parseInt(w[2])));
            break;
        case "arg":
            ((GeomSubsequence) model.geom().get(w[1])).inputParam().set(w[2], String.join(" ", Arrays.copyOfRange(w, 3, w.length)));
            break;
        case "mesh":
            model.mesh().create(w[1], w[2]);
            break;
        case "ops":
            out.println(String.join(" ", list(w[1]).allowedOperations(type(w[1]))));
            break;
        case "create":
            out.println("created " + list(w[1]).create(w[2], w[3]).tag());
            break;
        case "set":
            PropFeature changed = feature(w[1]);
            // the feature delivers the property event to its operation, as the host's does for any setter
            Property<?> prop = changed.hasProperty(w[2]) ? changed.getPropValueInternal(w[2]).getProperty() : null;
            if (changed instanceof GeomFeature && prop instanceof SelectionProperty && w.length == 4) {
                // a selection property given a tag: the named selection of the sequence that it takes its input from
                Object before = changed.eventValue(w[2]);
                ((GeomObjectSelection) changed.selection(w[2])).named(w[3]);
                changed.propertyChanged(w[2], before);
            } else if (w.length == 4) {
                // one value: the host's path for a scalar (a property kind may read the string its own way)
                changed.set(w[2], w[3]);
            } else {
                changed.set(w[2], value(Arrays.copyOfRange(w, 3, w.length)));
            }
            performActions(changed, w[2], String.join(" ", Arrays.copyOfRange(w, 3, w.length)));
            break;
        case "select":
            PropFeature selecting = feature(w[1]);
            select(selecting, w[2], Arrays.copyOfRange(w, 3, w.length));
            selecting.propertyChanged(w[2], selecting.eventValue(w[2]));
            break;
        case "export":
            out.println("created " + model.mesh().get(w[1]).export().create(w[2], "Export").tag());
            break;
        case "data":
            out.println("created " + model.mesh().get(w[1]).data().create(w[2], w[3]).tag());
            break;
        case "run":
            String upTo = w.length > 2 ? w[2] : null;
            if (node(w[1]) != null) {
                run(node(w[1]));
                break;
            }
            if (model.geom().hasTag(w[1])) {
                model.geom().get(w[1]).run(upTo);
            } else {
                model.mesh().get(w[1]).run(upTo);
            }
            out.println("built " + w[1] + (upTo == null ? "" : " up to " + upTo));
            break;
        case "show":
            if (model.geom().hasTag(w[1])) {
                out.println(w[1] + ": objects " + String.join(" ", model.geom().get(w[1]).objectNames()));
            } else if (model.mesh().hasTag(w[1])) {
                out.println(w[1] + ": mesh " + model.mesh().get(w[1]).getMesh());
            } else if (namedSelection(w[1]) != null) {
                out.println(w[1] + ": " + namedSelection(w[1]));
            } else {
                show(feature(w[1]));
            }
            break;
        case "cpl":
            out.println("created " + model.cpl().create(w[2], w[3], model.geom().get(w[1])).tag());
            break;
        case "cumulative":
            out.println("created " + model.geom().get(w[1]).selection().create(w[2], "Cumulative").tag());
            break;
        default:
            throw new FlException("Unknown_command_X#" + w[0]).addParameterPair("command", w[0]);
        }
    }

    /**
     * A property whose side effects carry a user action (a PropActionHandler, the button beside the value: Find
     * fillets, Update) has the host perform that action with the value set, as the user's press of the button does;
     * of a row of buttons (New, Delete, ...), the one the value names.
     */
    private void performActions(PropFeature f, String prop, String value) {
        Property<?> p = f.getPropValueInternal(prop).getProperty();
        List<PropActionHandler> actions = new ArrayList<>();
        for (SideEffect e : p.getSideEffects()) {
            if (e instanceof PropActionHandler) {
                actions.add((PropActionHandler) e);
            }
        }
        for (PropActionHandler a : actions) {
            PropValueContext context = new PropValueContext(p);
            if (actions.size() == 1 || a.getActionName(context).equals(value)) {
                out.println("action " + a.getActionName(context));
                a.action(context);
            }
        }
    }

    /** A named selection of a geometry sequence that no feature made (a cumulative selection), by tag, or null. */
    private GeomObjectSelectionFeature namedSelection(String tag) {
        for (GeomSequence s : model.geom()) {
            if (s.selection().hasTag(tag) && s.selection(tag).getOwner() == null) {
                return s.selection(tag);
            }
        }
        return null;
    }

    /** The feature list of a sequence, or the child features of a feature. */
    private PropFeatureList<?> list(String tag) {
        if (model.geom().hasTag(tag)) {
            return model.geom().get(tag).feature();
        }
        if (model.mesh().hasTag(tag)) {
            return model.mesh().get(tag).feature();
        }
        PropFeature f = feature(tag);
        return f instanceof GeomFeature ? features((GeomFeature) f) : f.getFeature();
    }

    /** A work plane's features are those of its own 2D sequence; other features have child features. */
    private static PropFeatureList<?> features(GeomFeature f) {
        return f.geom() != null ? f.geom().feature() : f.feature();
    }

    private OperationType type(String tag) {
        return model.geom().hasTag(tag) || !model.mesh().hasTag(tag) && feature(tag) instanceof GeomFeature
                ? OperationType.GEOMETRY : OperationType.MESH;
    }

    /** An export or mesh data node of a mesh sequence, by tag, or null. */
    private PropFeature node(String tag) {
        for (MeshSequence s : model.mesh()) {
            for (PropFeatureList<?> l : Arrays.asList(s.export(), s.data())) {
                if (l.hasTag(tag)) {
                    return l.get(tag);
                }
            }
        }
        return null;
    }

    /**
     * Runs a node of a mesh sequence (built first when it has no mesh): an export node's operation writes the sequence's
     * mesh to the node's file; the mesh data node Enrich (the host's only mesh data operation) has the kernel enrich the
     * sequence's mesh with the node's values.
     */
    private void run(PropFeature node) {
        MeshSequence s = (MeshSequence) node.getContainer().getContainer();
        if (s.getMesh() == null) {
            s.run();
        }
        if (node instanceof MeshExport) {
            out.println("wrote " + ((IMeshExportOperation) node.getOperation()).export(node.getString("filename")));
            return;
        }
        MeshLog values = new MeshLog();
        node.getOperation().getPropSet().toLibProp(values, new String[0]);
        s.setMesh(MeshImportRunner.enrich(s.getMesh(), values, new GeomBuildOptions(), new SelectionSerializable[0], null), 0L);
        out.println("built " + node.tag());
    }

    /** A feature of any sequence, or a child of one, or a node of a mesh sequence, by tag. */
    private PropFeature feature(String tag) {
        if (node(tag) != null) {
            return node(tag);
        }
        List<PropFeatureList<?>> lists = new ArrayList<>();
        for (GeomSequence s : model.geom()) {
            lists.add(s.feature());
        }
        for (MeshSequence s : model.mesh()) {
            lists.add(s.feature());
        }
        lists.add(model.cpl());
        while (!lists.isEmpty()) {
            PropFeatureList<?> l = lists.remove(0);
            for (PropFeature f : l) {
                if (f.tag().equals(tag)) {
                    return f;
                }
                lists.add(f instanceof GeomFeature ? features((GeomFeature) f) : f.getFeature());
            }
        }
        throw new FlException("Unknown_feature_X#" + tag).addParameterPair("feature", tag);
    }

    /** Several values make an array, ';' separates the rows of a matrix. */
    private static String[][] value(String[] words) {
        List<String[]> rows = new ArrayList<>();
        for (String row : String.join(" ", words).split(";", -1)) {
            rows.add(row.trim().isEmpty() ? new String[0] : row.trim().split("\\s+"));
        }
        return rows.toArray(new String[0][]);
    }

    /**
     * Object tags (blk1) select objects; blk1(2,3) selects entities 2 and 3 of blk1 (of the geometry, for a mesh), mov1(2)(1)
     * entity 1 of the object mov1(2).
     */
    private static void select(PropFeature f, String prop, String[] items) {
        Selection s = f.hasProperty(prop) || !prop.equals("selection") ? f.selection(prop) : f.selection();
        if (s instanceof GeomObjectSelection) {
            ((GeomObjectSelection) s).named(""); // the items selected, not a named selection
        }
        // A leading number is the entity dimension of a geometry or mesh selection (the level the user picks; objects then
        // select all their entities of that dimension).
        boolean levelGiven = (s instanceof GeomObjectSelection || s instanceof MeshSelection) && items.length > 0 && items[0].matches("-?\\d+");
        if (levelGiven) {
            s.init(Integer.parseInt(items[0]));
            items = Arrays.copyOfRange(items, 1, items.length);
        }
        List<String> objects = new ArrayList<>();
        List<String> withEntities = new ArrayList<>();
        // A selection that takes whole objects only: every item is an object tag (mov1(2) too).
        boolean objectsOnly = s instanceof GeomObjectSelection && s.getSelectionFilter() != null
                && s.getSelectionFilter().getAllowedEDims().length == 0;
        for (String item : items) {
            (objectsOnly || item.indexOf('(') < 0 ? objects : withEntities).add(item);
        }
        // Entities go into a selection of the lowest entity dimension that the property's filter allows.
        if (s instanceof GeomObjectSelection && !withEntities.isEmpty() && s.getDim() < 0 && s.getSelectionFilter() != null
                && s.getSelectionFilter().getAllowedEDims().length > 0) {
            s.init(Arrays.stream(s.getSelectionFilter().getAllowedEDims()).min().getAsInt());
        }
        // A mesh selection of no one dimension (none yet, the entire geometry, the remaining entities) takes the entities
        // as ones of the highest dimension that the selection's filter allows (domains, where a mesh feature allows them).
        if (s instanceof MeshSelection && !withEntities.isEmpty() && s.getDim() < 0 && s.getSelectionFilter() != null
                && s.getSelectionFilter().getAllowedEDims().length > 0) {
            ((MeshSelection) s).geom(Arrays.stream(s.getSelectionFilter().getAllowedEDims()).max().getAsInt());
        }
        // Object tags alone make a selection whose filter allows geometry objects a selection of whole objects.
        if (s instanceof GeomObjectSelection && withEntities.isEmpty() && s.getDim() >= 0 && !levelGiven
                && s.getSelectionFilter() instanceof com.zentaria.model.selections.GeomObjectSelectionFilter
                && Arrays.asList(((com.zentaria.model.selections.GeomObjectSelectionFilter) s.getSelectionFilter()).getTypes())
                        .contains(com.zentaria.model.selections.GeomObjectSelectionFilter.Type.ALLOWGEOMOBJECT)) {
            s.init();
        }
        if (s instanceof GeomObjectSelection && !objects.isEmpty()) {
            ((GeomObjectSelection) s).set(objects.toArray(new String[0]));
        }
        List<Integer> all = new ArrayList<>();
        for (String item : withEntities) {
            // the last parenthesized group holds the entities (an object's tag may hold some: mov1(2)(1))
            int open = item.lastIndexOf('(');
            int[] entities = Arrays.stream(item.substring(open + 1, item.length() - 1).split(","))
                    .mapToInt(x -> Integer.parseInt(x.trim())).toArray();
            if (s instanceof GeomObjectSelection) {
                GeomObjectSelection g = (GeomObjectSelection) s;
                String obj = item.substring(0, open);
                g.add(obj, entities);
                int[] held = g.entities(obj);
                refuseMissing(prop, entities, held, () -> g.set(obj, held));
            } else {
                Arrays.stream(entities).forEach(all::add);
            }
        }
        if (!(s instanceof GeomObjectSelection)) {
            s.set(all.stream().mapToInt(Integer::intValue).toArray());
        }
        if (s instanceof MeshSelection) {
            int[] held = s.entities(s.getDim());
            refuseMissing(prop, all.stream().mapToInt(Integer::intValue).toArray(), held, () -> s.set(held));
        }
    }

    /**
     * Refuses an entity number that the selection does not hold, as the object (of a mesh, the geometry) has no such entity;
     * the selection keeps those it holds.
     */
    private static void refuseMissing(String prop, int[] given, int[] held, Runnable keepHeld) {
        for (int e : given) {
            if (Arrays.stream(held).noneMatch(h -> h == e)) {
                keepHeld.run();
                throw new FlException("Invalid_value_X_for_property_Y#" + e + "#" + prop).addParameterPair("property", prop)
                        .addParameterPair("value", Integer.toString(e));
            }
        }
    }

    private void show(PropFeature f) {
        out.println(f.tag() + " (" + f.getOperationID() + "): " + f.getStatus());
        for (PropValue v : f.getPropValues()) {
            out.println("  " + v.getPropertyName() + " = " + matrix(v.getStringMatrix()));
        }
        for (String n : f.selectionNames()) {
            out.println("  selection " + (n.isEmpty() ? "" : n + " ") + "= " + f.selection(n));
        }
        for (String m : f.getMessages()) {
            out.println("  message: " + m);
        }
        for (PropFeature p : f.problem() == null ? new ArrayList<PropFeature>() : f.problem()) {
            out.println("  problem " + p.tag() + ": " + (p.hasProperty("message") ? p.getString("message") : p.getOperationID()));
        }
        if (f instanceof GeomFeature) {
            for (GeomObject o : ((GeomFeature) f).getGeom()) {
                out.println("  object " + o);
            }
            for (GeomObjectSelectionFeature sel : ((GeomFeature) f).getOutputSelection()) {
                String color = ((GeomFeature) f).getOperation().getColor(sel); // the color the host draws it in
                out.println("  output " + sel.tag() + " = " + sel + (color == null || color.equals("none") ? "" : " (color " + color + ")"));
            }
            sketch((GeomFeature) f);
        } else if (f instanceof MeshFeature && ((MeshFeature) f).getBuiltMesh() != null) {
            out.println("  mesh " + ((MeshFeature) f).getBuiltMesh());
        } else if (f instanceof Cpl) {
            // what the host takes from a coupling operator: its element syntax, with the map computed from the selections
            Element element = ((ICplOperation) f.getOperation()).toElementSyntax();
            if (element != null) {
                out.println("  element " + element);
            }
        }
    }

    /** What the sketch's constraint handler was given for the feature, and the drawing's edit data (in hex). */
    private void sketch(GeomFeature f) {
        GeomSequence s = f.getSequence();
        if (s == null || !s.hasCGHandler()) {
            return;
        }
        for (String call : s.getCgHandlerNative().record(f.getId())) {
            out.println("  sketch " + call);
        }
        byte[] edit = s.getDrawEditData(f.tag());
        if (edit != null) {
            StringBuilder hex = new StringBuilder();
            for (byte b : edit) {
                hex.append(String.format("%02x", b));
            }
            out.println("  draw edit data = " + hex);
        }
    }

    private static String matrix(String[][] m) {
        List<String> rows = new ArrayList<>();
        for (String[] r : m) {
            rows.add(String.join(" ", r));
        }
        return String.join("; ", rows);
    }
}
