package com.ralvavan.rskompas.body;

import java.util.HashMap;

/**
 * An injection area of a side: its image, its points keyed by point name and its lock.
 */
public class Area {
    private String mAreaName;
    private String mImgName;
    private int x;
    private int y;
    private String mDescription;
    private boolean mEnabled = true;
    private HashMap< String, Point > mPoints = new HashMap<>();
    private Lock mLock;

    /**
     * The part id from body_parts.xml, e.g. "area_a".
     */
    public String getAreaName() {
        return mAreaName;
    }

    public void setAreaName(String aAreaName) {
        mAreaName = aAreaName;
    }

    /**
     * The letter after "area_", e.g. "area_a" gives "a".
     */
    public String getAreaId() {
        return mAreaName.substring("area_".length());
    }

    public String getImgName() {
        return mImgName;
    }

    public void setImgName(String aImgName) {
        mImgName = aImgName;
    }

    public int getX() {
        return x;
    }

    public void setX(int x) {
        this.x = x;
    }

    public int getY() {
        return y;
    }

    public void setY(int y) {
        this.y = y;
    }

    /**
     * The depth area name: ruce, bricho, hyzde or stehna.
     */
    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String aDescription) {
        mDescription = aDescription;
    }

    public HashMap< String, Point > getPoints() {
        return mPoints;
    }

    public void addPoint(String aName, Point aPoint) {
        mPoints.put(aName, aPoint);
    }

    public Lock getLock() {
        return mLock;
    }

    public void setLock(Lock aLock) {
        mLock = aLock;
    }

    /**
     * Switches the area and sets each of its points to the new state, since only point states
     * are read when drawing and choosing a point.
     */
    public void toggleEnabled() {
        mEnabled = !mEnabled;
        for (Point point : mPoints.values()) {
            point.setEnabled(mEnabled);
        }
    }
}
