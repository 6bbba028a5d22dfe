/*
 * A named side of a body with its own image and a map of areas keyed by name; BodyModel searches
 * these maps through getAreas when it looks up an area by id.
 */
package com.ralvavan.rskompas.body;

import java.util.HashMap;

public class Side {
    public static final String AREA_A = "area_a";
    public static final String AREA_B = "area_b";
    public static final String AREA_C = "area_c";
    public static final String AREA_D = "area_d";
    public static final String AREA_E = "area_e";
    public static final String AREA_F = "area_f";
    public static final String AREA_G = "area_g";

    private String mName;
    private String mImageName;
    private HashMap< String, Area > mAreas = new HashMap<>();

    /**
     * Constructor
     */
    public Side() {
    }

    public HashMap< String, Area > getAreas() {
        return mAreas;
    }

    /**
     * The map passed in is kept as it is, so later changes made through the caller's reference
     * show up in this side.
     */
    public void setAreas(HashMap< String, Area > aAreas) {
        mAreas = aAreas;
    }

    /**
     * An area already stored under the same name is replaced.
     */
    public void putArea(String aName, Area aArea) {
        mAreas.put(aName, aArea);
    }


    public String getImageName() {
        return mImageName;
    }

    public void setImageName(String aName) {
        mImageName = aName;
    }


    public String getName() {
        return mName;
    }

    public void setName(String aName) {
        mName = aName;
    }
}
