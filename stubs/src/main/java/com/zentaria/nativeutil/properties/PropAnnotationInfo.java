// Stand-in for the Zentaria host's property annotations: GUI hints that are stored, never drawn.
package com.zentaria.nativeutil.properties;

import com.zentaria.core.coord.CoordDescriptionBase;
import com.zentaria.core.coord.CoordStringsBase;
import com.zentaria.model.operations.EntityExpressionInfo;
import com.zentaria.util.classes.FlFileTypes;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PropAnnotationInfo {
    public enum BrowseOperation {
        OPEN, SAVE
    }

    public enum ListBoxType {
        MULTI_SELECT
    }

    public interface DisabledCondition {
        default boolean isDisabled() {
            return false;
        }

        default boolean isDisabled(int index, PropValueContext context) {
            return isDisabled();
        }
    }

    public interface DisabledCheck {
        boolean isDisabled();
    }

    public interface DisableCondition extends DisabledCheck {
    }

    public interface IndexDisabledCheck {
        boolean isDisabled(int index, PropValueContext context);
    }

    public interface ContextDisabledCheck extends IndexDisabledCheck {
    }

    public interface VisibilityRule {
        boolean isVisible(PropSet propSet);
    }

    public interface VisibilityCondition extends VisibilityRule {
    }

    public interface ReferenceSource {
        Object getReference();
    }

    public interface ReferenceProvider extends ReferenceSource {
    }

    public interface ReferenceTarget {
        Object getTarget();
    }

    public interface ReferenceSupplier {
        Object get();
    }

    public interface ReferenceResolver {
        Object resolve();
    }

    public interface StringProvider {
        default String getString(PropStringInfo.Context context) {
            return null;
        }

        default String[] getStringArray(PropValueContext context) {
            return null;
        }

        default String[][] getStringMatrix(PropValueContext context) {
            return null;
        }

        default int[] translateIndex(int row, int column) {
            return new int[] {row, column};
        }
    }

    public interface DescriptionProvider {
        String getDescription();
    }

    public interface DisplayObjectProvider {
        Object getDisplayObject();
    }

    public interface ValueTranslator {
        String[][] getStringMatrix(PropValueContext context);

        String[] getStringArray(PropValueContext context);

        int[] translateIndex(int row, int column);
    }

    public interface DisplayTranslator extends ValueTranslator {
    }

    public interface DisplayValues extends ValueTranslator {
    }

    public interface StringMatrixProvider extends ValueTranslator {
    }

    public interface ValueProvider extends ValueTranslator {
    }

    public interface RowLookup {
        int indexOf(String value);

        String getKey(int index);
    }

    /** Table layout of a matrix or of properties shown as columns. */
    public static class TableInfo {
        public interface HeaderProvider {
            String[] getHeaders();
        }

        public interface RowProvider {
            String[] getNewTableRow();
        }

        public interface CellDisabledCondition {
            boolean isCellDisabled(int row, int column, TableCell cell);
        }

        public interface CellDisabler extends CellDisabledCondition {
        }

        public interface CellDisabledChecker extends CellDisabledCondition {
        }

        public interface TableDisplayPreparer {
            void preparePropertiesForTableDisplay();
        }

        public interface Updater {
            void updateLayerTable(PropValueContext propValue, LinkedHashMap<String, PropValueContext> otherPropValues,
                    List<String> renderedValues, Map<String, List<String>> otherRenderedValues, List<String[]> renderedArrays,
                    Map<String, List<String[]>> otherRenderedArrays);
        }

        public interface ValueFixer {
            void fixValues(PropValueContext propValue, LinkedHashMap<String, PropValueContext> otherPropValues,
                    List<String> renderedValues, Map<String, List<String>> otherRenderedValues, List<String[]> renderedArrays,
                    Map<String, List<String[]>> otherRenderedArrays);
        }

        public interface RowUpdateHandler {
            void update(PropValueContext propValue, LinkedHashMap<String, PropValueContext> otherPropValues,
                    List<String> renderedValues, Map<String, List<String>> otherRenderedValues, List<String[]> renderedArrays,
                    Map<String, List<String[]>> otherRenderedArrays);
        }

        public interface PaddedRowFiller {
            void fillPaddedRows(PropValueContext propValue, LinkedHashMap<String, PropValueContext> otherPropValues,
                    List<String> renderedValues, Map<String, List<String>> otherRenderedValues, List<String[]> renderedArrays,
                    Map<String, List<String[]>> otherRenderedArrays);
        }

        public interface ValueAdjuster {
            void adjustValues(PropValueContext propValue, LinkedHashMap<String, PropValueContext> otherPropValues,
                    List<String> renderedValues, Map<String, List<String>> otherRenderedValues, List<String[]> renderedArrays,
                    Map<String, List<String[]>> otherRenderedArrays);
        }

        /** Buttons under a table, bound to the property they edit. */
        public class Buttons {
            public Buttons addStandard() {
                put("standardbuttons", true);
                return this;
            }

            public Buttons bind(Property prop, PropSet props) {
                put("buttonprop", prop);
                put("buttonpropset", props);
                return this;
            }

            public TableInfo done() {
                return TableInfo.this;
            }
        }

        private final Map<String, Object> values = new LinkedHashMap<>();
        private final Map<String, int[]> columnMap = new LinkedHashMap<>();

        public TableInfo(String[] columns) {
            put("columns", columns);
        }

        public TableInfo(CoordStringsBase columns) {
            put("columns", columns);
        }

        TableInfo put(String key, Object value) {
            values.put(key, value);
            return this;
        }

        TableInfo map(String prop, int[] columns) {
            columnMap.put(prop, columns);
            return this;
        }

        public int[] getColumnWidths() {
            return (int[]) values.get("columnwidths");
        }

        public boolean[] getColumnEditable() {
            return (boolean[]) values.get("editable");
        }

        public boolean[] getColumnVisible() {
            return (boolean[]) values.get("visible");
        }

        public boolean[] getColumnDefaults() {
            return (boolean[]) values.get("defaults");
        }

        public Buttons buttons() {
            return new Buttons();
        }

        public TableInfo build() {
            return this;
        }

        public TableInfo setHeaderProvider(HeaderProvider p) { return put("headerprovider", p); }
        public TableInfo setRowProvider(RowProvider p) { return put("rowprovider", p); }
        public TableInfo setCellDisabledCondition(CellDisabledCondition c) { return put("celldisabled", c); }
        public TableInfo setCellDisabler(CellDisabler c) { return put("celldisabled", c); }
        public TableInfo setCellDisabledChecker(CellDisabledChecker c) { return put("celldisabled", c); }
        public TableInfo setPreparer(TableDisplayPreparer p) { return put("preparer", p); }
        public TableInfo setUpdater(Updater u) { return put("updater", u); }
        public TableInfo setCellValueAccessor(ValueFixer f) { return put("valuefixer", f); }
        public TableInfo setRowUpdateHandler(RowUpdateHandler h) { return put("rowupdatehandler", h); }
        public TableInfo setValueAdjuster(ValueAdjuster a) { return put("valueadjuster", a); }
        public TableInfo setKeyProp(Property prop, PropSet props) { return put("keyprop", prop); }
        public TableInfo setTable(Property prop, PropSet props) { return put("tableprop", prop); }
        public TableInfo bindProperty(Property prop, PropSet props) { return put("boundprop", prop); }
        public TableInfo addProperty(Property prop, PropSet props) { return map(prop.getName(), new int[0]); }
        public TableInfo mapProp(String prop, int[] columns) { return map(prop, columns); }
        public TableInfo mapColumns(String prop, int[] columns) { return map(prop, columns); }
        public TableInfo addPropertyColumns(String prop, int[] columns) { return map(prop, columns); }
        public TableInfo setColumns(String prop, int[] columns) { return map(prop, columns); }
        public TableInfo setColumnProps(String[] props) { return put("columnprops", props); }
        public TableInfo setHeight(int h) { return put("height", h); }
        public TableInfo setPreferredHeight(int h) { return put("height", h); }
        public TableInfo setWidth(int w) { return put("width", w); }
        public TableInfo setMinRows(int n) { return put("minrows", n); }
        public TableInfo setColumnWidths(int[] w) { return put("columnwidths", w); }
        public TableInfo columnWidths(int[] w) { return put("columnwidths", w); }
        public TableInfo setColumnsEditable(boolean[] b) { return put("editable", b); }
        public TableInfo setColumnEditable(boolean[] b) { return put("editable", b); }
        public TableInfo setEditableColumns(boolean[] b) { return put("editable", b); }
        public TableInfo setEditable(boolean[] b) { return put("editable", b); }
        public TableInfo columnEditable(boolean[] b) { return put("editable", b); }
        public TableInfo editableColumns(boolean[] b) { return put("editable", b); }
        public TableInfo setColumnsEnabled(boolean[] b) { return put("enabled", b); }
        public TableInfo setColumnFlags(boolean[] b) { return put("flags", b); }
        public TableInfo setColumnsResizable(boolean[] b) { return put("resizable", b); }
        public TableInfo setResizableColumns(boolean[] b) { return put("resizable", b); }
        public TableInfo setExpandableColumns(boolean[] b) { return put("expandable", b); }
        public TableInfo setColumnsVisible(boolean[] b) { return put("visible", b); }
        public TableInfo setVisibleColumns(boolean[] b) { return put("visible", b); }
        public TableInfo setCheckBoxColumns(boolean[] b) { return put("checkbox", b); }
        public TableInfo setComboBoxColumns(boolean[] b) { return put("combobox", b); }
        public TableInfo setChoiceColumns(boolean[] b) { return put("choice", b); }
        public TableInfo setStringColumns(boolean[] b) { return put("string", b); }
        public TableInfo setNumericColumns(boolean[] b) { return put("numeric", b); }
        public TableInfo setComputedColumns(boolean[] b) { return put("computed", b); }
        public TableInfo setLinkedColumns(boolean[] b) { return put("linked", b); }
        public TableInfo setExpressionColumns(int[] c) { return put("expression", c); }
        public TableInfo setDependentColumns(int[] dependent, int[] on) { return put("dependent", new int[][] {dependent, on}); }
        public TableInfo setColumnChecks(PropCheck[] checks) { return put("checks", checks); }
        public TableInfo setCellIcons(String[][] icons) { return put("icons", icons); }
        public TableInfo setShowRowNumbers(boolean b) { return put("rownumbers", b); }
        public TableInfo setAddRowsEnabled(boolean b) { return put("addrows", b); }
        public TableInfo fixedRows() { return put("fixedrows", true); }
        public TableInfo hideToolbar() { return put("hidetoolbar", true); }
        public TableInfo fillWidth() { return put("fillwidth", true); }
        public TableInfo useHeaders() { return put("useheaders", true); }
        public TableInfo enableRowEditing() { return put("rowediting", true); }
        public TableInfo enableRowMoving() { return put("rowmoving", true); }
        public TableInfo disableAddRemove() { return put("addremove", false); }
        public TableInfo showAddRemoveButtons() { return put("addremove", true); }
        public TableInfo showMoveButtons() { return put("movebuttons", true); }
        public TableInfo showLoadSaveButtons() { return put("loadsavebuttons", true); }
        public TableInfo disableReorder() { return put("reorder", false); }
        public TableInfo setCompact() { return put("compact", true); }
        public TableInfo setSortable(boolean b) { return put("sortable", b); }
        public TableInfo setSortColumnProp(String prop) { return put("sortcolumnprop", prop); }
        public TableInfo setMode(int mode) { return put("mode", mode); }
        public TableInfo addButton(String action) { return put("button:" + action, action); }
        public TableInfo setPaddedColumns(boolean[] b) { return put("padded", b); }
        public TableInfo setRowFiller(PaddedRowFiller f) { return put("paddedrowfiller", f); }
        public TableInfo setExportedColumns(boolean[] b) { return put("exported", b); }
        public TableInfo setPropertyColumns(String prop, int[] columns) { return map(prop, columns); }
    }

    /** The entities picked in a selection that a listener is told about. */
    public static class SelectionInfo {
        public interface Listener {
            void selectionChanged(Object source, Output output);
        }

        public interface Output {
            String[] names();

            int[] entities(String name);
        }

        private final List<Listener> listeners = new ArrayList<>();

        public SelectionInfo addListener(Listener listener) {
            listeners.add(listener);
            return this;
        }
    }

    /** A slider (not drawn, so its range and labels are not kept). */
    public static class SliderInfo {
        public SliderInfo(double min, double max, double step, boolean showValue) {
        }

        public SliderInfo setEndLabels(String left, String right) {
            return this;
        }
    }

    /** A file browser next to a file name property (not drawn: only its file types are kept). */
    public static class BrowseInfo {
        public interface FileTypeProvider {
            default FlFileTypes.Type[] getTypes() {
                return null;
            }
        }

        private final FileTypeProvider provider;

        public BrowseInfo(String title, BrowseOperation operation, FileTypeProvider provider) {
            this(title, operation, provider, false);
        }

        public BrowseInfo(String title, BrowseOperation operation, FileTypeProvider provider, boolean multiple) {
            this.provider = provider;
        }

        public FlFileTypes.Type[] getFileTypes() {
            return provider == null ? null : provider.getTypes();
        }
    }

    /** A button shown next to a property (not drawn, so its settings are not kept). */
    public static class AssociatedButtonInfo {
        public enum Type {
            SINGLE, SINGLE_EDITABLE, ARRAY, ARRAY_EDITABLE, LIST
        }

        public AssociatedButtonInfo(Type type, String propName, String icon, String selectedIcon, String tooltip) {
        }

        public boolean isVisible() {
            return true;
        }
    }

    private final Map<String, Object> values = new LinkedHashMap<>();

    /** Whether the property has the focus (set by setFocus, focusFirst, setInitialFocus). */
    public boolean hasFocus() {
        return Boolean.TRUE.equals(values.get("focus"));
    }

    private final List<Object> items = new ArrayList<>();
    private final List<StringProvider> stringProviders = new ArrayList<>();

    private PropAnnotationInfo put(String key, Object value) {
        values.put(key, value);
        return this;
    }

    private PropAnnotationInfo flag(String key) {
        return put(key, Boolean.TRUE);
    }

    /** A nested annotation (label, column header, GUI settings, ...), made when first asked for. */
    private PropAnnotationInfo sub(String key) {
        Object o = values.get(key);
        if (!(o instanceof PropAnnotationInfo)) {
            o = new PropAnnotationInfo();
            values.put(key, o);
        }
        return (PropAnnotationInfo) o;
    }

    // nested annotations
    public PropAnnotationInfo getLabel() { return sub("label"); }
    public PropAnnotationInfo columnHeader() { return sub("columnheader"); }
    public PropAnnotationInfo tableAnnotation() { return sub("table"); }
    public PropAnnotationInfo unitInfo() { return sub("unit"); }
    public PropAnnotationInfo gui() { return sub("gui"); }
    public PropAnnotationInfo widget() { return sub("widget"); }
    public PropAnnotationInfo visibility() { return sub("visibility"); }
    public PropAnnotationInfo settings() { return sub("settings"); }
    public PropAnnotationInfo descriptions() { return sub("descriptions"); }

    public SelectionInfo selection() {
        Object o = values.get("selection");
        if (!(o instanceof SelectionInfo)) {
            o = new SelectionInfo();
            values.put("selection", o);
        }
        return (SelectionInfo) o;
    }

    public TableInfo tableInfo() {
        Object o = values.get("tableinfo");
        if (!(o instanceof TableInfo)) {
            o = new TableInfo(new String[0]);
            values.put("tableinfo", o);
        }
        return (TableInfo) o;
    }

    public PropAnnotationInfo add(Object item) {
        items.add(item);
        return this;
    }

    public PropAnnotationInfo addStringProvider(StringProvider provider) {
        stringProviders.add(provider);
        return this;
    }

    // values
    public PropAnnotationInfo setWidgetType(IAnnotation.WidgetType t) { return put("widgettype", t); }
    public PropAnnotationInfo widgetType(IAnnotation.WidgetType t) { return put("widgettype", t); }
    public PropAnnotationInfo widget(IAnnotation.WidgetType t) { return put("widgettype", t); }
    public PropAnnotationInfo setType(IAnnotation.WidgetType t) { return put("widgettype", t); }
    public PropAnnotationInfo setWidgetSize(IAnnotation.WidgetSize s) { return put("widgetsize", s); }
    public PropAnnotationInfo widgetSize(IAnnotation.WidgetSize s) { return put("widgetsize", s); }
    public PropAnnotationInfo listBox(ListBoxType t) { return put("listbox", t); }
    public PropAnnotationInfo size(IAnnotation.WidgetSize s) { return put("widgetsize", s); }
    public PropAnnotationInfo setGroup(String g) { return put("group", g); }
    public PropAnnotationInfo groupTitle(String g) { return put("group", g); }
    public PropAnnotationInfo setTitle(String t) { return put("title", t); }
    public PropAnnotationInfo setSectionTitle(String t) { return put("sectiontitle", t); }
    public PropAnnotationInfo setText(String t) { return put("text", t); }
    public PropAnnotationInfo setLabel(String t) { return put("label", t); }
    public PropAnnotationInfo setDescription(String t) { return put("description", t); }
    public PropAnnotationInfo setDefaultValue(String v) { return put("defaultvalue", v); }
    public PropAnnotationInfo setAction(String a) { return put("action", a); }
    public PropAnnotationInfo setActionId(String a) { return put("action", a); }
    public PropAnnotationInfo setActionTag(String a) { return put("action", a); }
    public PropAnnotationInfo setActionButton(String a) { return put("actionbutton", a); }
    public PropAnnotationInfo setActions(String... a) { return put("actions", a); }
    public PropAnnotationInfo setCommand(String c) { return put("command", c); }
    public PropAnnotationInfo icon(String i) { return put("icon", i); }
    public PropAnnotationInfo setIcon(String i) { return put("icon", i); }
    public PropAnnotationInfo linkTo(String prop) { return put("linkto", prop); }
    public PropAnnotationInfo referenceType(String t) { return put("referencetype", t); }
    public PropAnnotationInfo setIndent(int n) { return put("indent", n); }
    public PropAnnotationInfo setSpan(int n) { return put("span", n); }
    public PropAnnotationInfo setColumnCount(int n) { return put("columncount", n); }
    public PropAnnotationInfo setReadOnly(boolean b) { return put("readonly", b); }
    public PropAnnotationInfo setPersistent(boolean b) { return put("persistent", b); }
    public PropAnnotationInfo setSaved(boolean b) { return put("saved", b); }
    public PropAnnotationInfo setActive(boolean b) { return put("active", b); }
    public PropAnnotationInfo setPlotOnly(boolean b) { return put("plotonly", b); }
    public PropAnnotationInfo setUpdateView(boolean b) { return put("updateview", b); }
    public PropAnnotationInfo description(DescriptionProvider p) { return put("descriptionprovider", p); }
    public PropAnnotationInfo setDescriptionProvider(DescriptionProvider p) { return put("descriptionprovider", p); }
    public PropAnnotationInfo setDescriptionProvider(CoordDescriptionBase p) { return put("descriptionprovider", p); }
    public PropAnnotationInfo setDescriptionProp(CoordDescriptionBase p) { return put("descriptionprovider", p); }
    public PropAnnotationInfo coordDescription(CoordDescriptionBase p) { return put("descriptionprovider", p); }
    public PropAnnotationInfo setTableInfo(TableInfo t) { return put("tableinfo", t); }
    public PropAnnotationInfo setTable(TableInfo t) { return put("tableinfo", t); }
    public PropAnnotationInfo table(TableInfo t) { return put("tableinfo", t); }
    public PropAnnotationInfo tableInfo(TableInfo t) { return put("tableinfo", t); }
    public PropAnnotationInfo setRowLookup(RowLookup l) { return put("rowlookup", l); }
    public PropAnnotationInfo setValueProvider(ValueProvider p) { return put("valueprovider", p); }
    public PropAnnotationInfo setStringProvider(StringProvider p) { return addStringProvider(p); }
    public PropAnnotationInfo setSelectionInfo(Object info) { return put("selectioninfo", info); }
    public PropAnnotationInfo setExpressionInfo(EntityExpressionInfo info) { return put("expressioninfo", info); }
    public PropAnnotationInfo setSliderInfo(SliderInfo info) { return put("slider", info); }
    public PropAnnotationInfo setBrowseInfo(BrowseInfo info) { return put("browse", info); }
    public PropAnnotationInfo setBrowse(String title, BrowseOperation op, FlFileTypes.Type[] types) {
        return put("browse", new Object[] {title, op, types});
    }
    public PropAnnotationInfo setFileBrowser(String title, BrowseOperation op, FlFileTypes.Type[] types) {
        return setBrowse(title, op, types);
    }
    public PropAnnotationInfo setDisabledCondition(DisabledCondition c) { return put("disabled", c); }
    public PropAnnotationInfo setDisabledCondition(DisabledCheck c) { return put("disabled", c); }
    public PropAnnotationInfo setDisabledCondition(IndexDisabledCheck c) { return put("disabled", c); }
    public PropAnnotationInfo setDisabledCheck(DisabledCheck c) { return put("disabled", c); }
    public PropAnnotationInfo disabledCheck(DisabledCheck c) { return put("disabled", c); }
    public PropAnnotationInfo disabledWhen(DisabledCondition c) { return put("disabled", c); }
    public PropAnnotationInfo disabledWhen(DisabledCheck c) { return put("disabled", c); }
    public PropAnnotationInfo setContextDisabledCheck(ContextDisabledCheck c) { return put("disabled", c); }
    public PropAnnotationInfo setDisableCondition(DisableCondition c) { return put("disabled", c); }
    public PropAnnotationInfo setVisibilityCondition(VisibilityCondition c) { return put("visibility", c); }
    public PropAnnotationInfo setVisibilityRule(VisibilityRule r) { return put("visibility", r); }
    public PropAnnotationInfo setReferenceSource(ReferenceSource s) { return put("reference", s); }
    public PropAnnotationInfo setReferenceProvider(ReferenceProvider p) { return put("reference", p); }
    public PropAnnotationInfo setReferenceTarget(ReferenceTarget t) { return put("reference", t); }
    public PropAnnotationInfo setReferenceSupplier(ReferenceSupplier s) { return put("reference", s); }
    public PropAnnotationInfo setReferenceResolver(ReferenceResolver r) { return put("reference", r); }
    public PropAnnotationInfo setDisplayObjectProvider(DisplayObjectProvider p) { return put("displayobject", p); }
    public PropAnnotationInfo setValueTranslator(ValueTranslator t) { return put("display", t); }
    public PropAnnotationInfo displayTranslator(DisplayTranslator t) { return put("display", t); }
    public PropAnnotationInfo displayValues(DisplayValues v) { return put("display", v); }
    public PropAnnotationInfo setStringMatrixProvider(StringMatrixProvider p) { return put("display", p); }
    public PropAnnotationInfo associatedButton(AssociatedButtonInfo b) { return put("button", b); }

    // markers
    public PropAnnotationInfo activate() { return flag("activate"); }
    public PropAnnotationInfo activeSelection() { return flag("activeselection"); }
    public PropAnnotationInfo setActiveSelection() { return flag("activeselection"); }
    public PropAnnotationInfo addSeparator() { return flag("separator"); }
    public PropAnnotationInfo affectsRendering() { return flag("affectsrendering"); }
    public PropAnnotationInfo alignRight() { return flag("alignright"); }
    public PropAnnotationInfo allowExpressions() { return flag("allowexpressions"); }
    public PropAnnotationInfo apply() { return flag("apply"); }
    public PropAnnotationInfo asButton() { return flag("button"); }
    public PropAnnotationInfo asFactor() { return flag("factor"); }
    public PropAnnotationInfo asRadioButtons() { return flag("radiobuttons"); }
    public PropAnnotationInfo radioButtons() { return flag("radiobuttons"); }
    public PropAnnotationInfo asTable() { return flag("table"); }
    public PropAnnotationInfo autoActivate() { return flag("autoactivate"); }
    public PropAnnotationInfo bc() { return flag("bc"); }
    public PropAnnotationInfo buildParam() { return flag("buildparam"); }
    public PropAnnotationInfo compact() { return flag("compact"); }
    public PropAnnotationInfo componentVector() { return flag("componentvector"); }
    public PropAnnotationInfo vectorComponent() { return flag("vectorcomponent"); }
    public PropAnnotationInfo conditionExpression() { return flag("conditionexpression"); }
    public PropAnnotationInfo constraint() { return flag("constraint"); }
    public PropAnnotationInfo constraintInput() { return flag("constraintinput"); }
    public PropAnnotationInfo coordinateLayout() { return flag("coordinatelayout"); }
    public PropAnnotationInfo coordinates() { return flag("coordinates"); }
    public PropAnnotationInfo dependsOnPrincipal() { return flag("dependsonprincipal"); }
    public PropAnnotationInfo derived() { return flag("derived"); }
    public PropAnnotationInfo embeddedInTable() { return flag("embeddedintable"); }
    public PropAnnotationInfo excludeFromView() { return flag("excludefromview"); }
    public PropAnnotationInfo fillWidth() { return flag("fullwidth"); }
    public PropAnnotationInfo fullWidth() { return flag("fullwidth"); }
    public PropAnnotationInfo setFullWidth() { return flag("fullwidth"); }
    public PropAnnotationInfo focusFirst() { return flag("focus"); }
    public PropAnnotationInfo setFocus() { return flag("focus"); }
    public PropAnnotationInfo setInitialFocus() { return flag("focus"); }
    public PropAnnotationInfo graphicsOnly() { return flag("graphicsonly"); }
    public PropAnnotationInfo grouped() { return flag("grouped"); }
    public PropAnnotationInfo hidden() { return flag("hidden"); }
    public PropAnnotationInfo hide() { return flag("hidden"); }
    public PropAnnotationInfo setHidden() { return flag("hidden"); }
    public PropAnnotationInfo markHidden() { return flag("hidden"); }
    public PropAnnotationInfo hiddenInGUI() { return flag("hidden"); }
    public PropAnnotationInfo notInGui() { return flag("hidden"); }
    public PropAnnotationInfo visible() { return put("hidden", Boolean.FALSE); }
    public PropAnnotationInfo hideLabel() { return flag("nolabel"); }
    public PropAnnotationInfo noLabel() { return flag("nolabel"); }
    public PropAnnotationInfo hideTitle() { return flag("notitle"); }
    public PropAnnotationInfo immediate() { return flag("immediate"); }
    public PropAnnotationInfo inputValue() { return flag("inputvalue"); }
    public PropAnnotationInfo internal() { return flag("internal"); }
    public PropAnnotationInfo setInternal() { return flag("internal"); }
    public PropAnnotationInfo markInternal() { return flag("internal"); }
    public PropAnnotationInfo legacy() { return flag("legacy"); }
    public PropAnnotationInfo linkedToArray() { return flag("linkedtoarray"); }
    public PropAnnotationInfo lockedSelection() { return flag("lockedselection"); }
    public PropAnnotationInfo markAdvanced() { return flag("advanced"); }
    public PropAnnotationInfo setAdvanced() { return flag("advanced"); }
    public PropAnnotationInfo markAsInput() { return flag("input"); }
    public PropAnnotationInfo markAsPrimaryInput() { return flag("primaryinput"); }
    public PropAnnotationInfo primaryInput() { return flag("primaryinput"); }
    public PropAnnotationInfo markPrimary() { return flag("primaryinput"); }
    public PropAnnotationInfo markBuildDependent() { return flag("builddependent"); }
    public PropAnnotationInfo markGeomFeatureProp() { return flag("geomfeatureprop"); }
    public PropAnnotationInfo markGeometric() { return flag("geometric"); }
    public PropAnnotationInfo markLength() { return flag("length"); }
    public PropAnnotationInfo markNoUndo() { return flag("noundo"); }
    public PropAnnotationInfo noUndo() { return flag("noundo"); }
    public PropAnnotationInfo markParameter() { return flag("parameter"); }
    public PropAnnotationInfo nameEntry() { return flag("nameentry"); }
    public PropAnnotationInfo noExport() { return flag("noexport"); }
    public PropAnnotationInfo noRebuild() { return flag("norebuild"); }
    public PropAnnotationInfo setNoRebuild() { return flag("norebuild"); }
    public PropAnnotationInfo setRebuildOnChange() { return put("norebuild", Boolean.FALSE); }
    public PropAnnotationInfo noUnits() { return flag("nounits"); }
    public PropAnnotationInfo outputOnly() { return flag("outputonly"); }
    public PropAnnotationInfo outputSelection() { return flag("outputselection"); }
    public PropAnnotationInfo resultSelection() { return flag("resultselection"); }
    public PropAnnotationInfo persistent() { return flag("persistent"); }
    public PropAnnotationInfo plainText() { return flag("plaintext"); }
    public PropAnnotationInfo primarySelection() { return flag("primaryselection"); }
    public PropAnnotationInfo r() { return flag("r"); }
    public PropAnnotationInfo readOnly() { return flag("readonly"); }
    public PropAnnotationInfo selectionInput() { return flag("selectioninput"); }
    public PropAnnotationInfo setSelectionInput() { return flag("selectioninput"); }
    public PropAnnotationInfo setComboBox() { return flag("combobox"); }
    public PropAnnotationInfo setIndented() { return flag("indented"); }
    public PropAnnotationInfo setInteractive() { return flag("interactive"); }
    public PropAnnotationInfo setTableColumn() { return flag("tablecolumn"); }
    public PropAnnotationInfo tableColumn() { return flag("tablecolumn"); }
    public PropAnnotationInfo setViewOnly() { return flag("viewonly"); }
    public PropAnnotationInfo sizeProperty() { return flag("sizeproperty"); }
    public PropAnnotationInfo sketchInput() { return flag("sketchinput"); }
    public PropAnnotationInfo sketchSymbol() { return flag("sketchsymbol"); }
    public PropAnnotationInfo spanColumns() { return flag("spancolumns"); }
    public PropAnnotationInfo symbolData() { return flag("symboldata"); }
    public PropAnnotationInfo symbolProperty() { return flag("symbolproperty"); }
    public PropAnnotationInfo wordWrap() { return flag("wrap"); }
    public PropAnnotationInfo wrapText() { return flag("wrap"); }
}
