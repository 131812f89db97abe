/*
 * Lists drawing shape kinds, each paired with a fixed integer type id, numbered 0 to 12 in
 * declaration order, which getTypeId returns.
 */
package com.zentaria.geommesh.geom;

public enum FreeDrawEditEnums {
    RECTANGLE(0),
    GENERAL(1),
    SQUARE(2),
    CIRCLE(3),
    POLYGON(4),
    CIRCULARARC(5),
    POINT(6),
    BEZIERCURVE(7),
    ELLIPSE(8),
    LINESEGMENT(9),
    INTERPOLATIONCURVE(10),
    COMPOSITECURVE(11),
    BEZIERPOLYGON(12);
    
    final int typeId;
    
    FreeDrawEditEnums(int id){
        this.typeId = id;
    }
    
    public int getTypeId(){
        return this.typeId;
    }
}
