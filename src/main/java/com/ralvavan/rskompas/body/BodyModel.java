/*
 * Holds the sides of a body, keyed by name such as FRONT and BACK, and finds an area by its id
 * across all of them.
 */
package com.ralvavan.rskompas.body;

import java.util.HashMap;

public class BodyModel {
    public static final String FRONT = "front";
    public static final String BACK = "back";

    private HashMap<String, Side> sides = new HashMap<>();

    public BodyModel() {
    }

    public HashMap<String, Side> getSides() {
        return sides;
    }

    public void setSides(HashMap<String, Side> sides) {
        this.sides = sides;
    }

    public void putSide(String key, Side side) {
        this.sides.put(key, side);
    }

    public Area getArea(String aAreaId) {
        // Sides are visited in HashMap order, so if two sides hold the same area id, which area
        // comes back is not fixed; null means no side has that id.
        for (Side side : this.sides.values()) {
            Area curArea = side.getAreas().get(aAreaId);
            if (curArea != null)
                return curArea;
        }
        return null;
    }
}
