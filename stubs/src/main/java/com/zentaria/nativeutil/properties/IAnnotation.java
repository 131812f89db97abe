// Stand-in for the Zentaria host's annotation kinds: the widget types and sizes that an annotation names.
package com.zentaria.nativeutil.properties;

public interface IAnnotation {
    enum WidgetType {
        COMBO_BOX, COORDINATES, EDITABLE_COMBO, HIDDEN, LABEL, LIST, MATRIX, MESSAGE_TEXT, MODE_CHOICE, NONE, PANEL_SWITCH,
        RADIO_BUTTONS, SELECTION_LIST, SWITCH, SWITCH_PANEL, TEXT_AREA, VECTOR, VECTOR_FIELD
    }

    enum WidgetSize {
        COMPACT, LARGE, MEDIUM, NARROW, SMALL
    }
}
