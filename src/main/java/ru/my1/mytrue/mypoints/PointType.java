package ru.my1.mytrue.mypoints;

/**
 * One row of TypesActivity: the type's name, its icon and its code.
 */
public class PointType {
    final String name;
    final int imageRes;
    final String typeCode;

    public PointType(String name, int imageRes, String typeCode) {
        this.name = name;
        this.imageRes = imageRes;
        this.typeCode = typeCode;
    }
}
