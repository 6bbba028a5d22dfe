/*
 * A point on a body image with coordinates, a name and a base image name. The image name it
 * reports depends on its current and enabled flags, and its name splits into an area id and a
 * point id.
 */
package com.ralvavan.rskompas.body;

public class Point {
    private boolean mEnabled;
    private int x;
    private int y;
    /**
     * Marked transient, so Java serialization skips it and a restored point comes back with the
     * flag false.
     */
    private transient boolean mIsCurrent;
    private String mName;
    private String mImageName;

    public Point(String aImageName, int x, int y) {
        mImageName = aImageName;
        this.x = x;
        this.y = y;
        mEnabled = true;
    }

    /**
     * Empty constructor
     */
    public Point() {
        mEnabled = true;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public void setEnabled(boolean value) {
        mEnabled = value;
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

    public boolean isIsCurrent() {
        return mIsCurrent;
    }

    public void setIsCurrent(boolean mIsCurrent) {
        this.mIsCurrent = mIsCurrent;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getImageName() {
        // Current wins over enabled: with base name "p.png", a current point gives "green_p.png"
        // even when disabled, and a disabled point that is not current gives "gray_p.png".
        if (mIsCurrent) {
            return "green_" + mImageName;
        } else if (mEnabled) {
            return mImageName;
        } else {
            return "gray_" + mImageName;
        }
    }

    public void setImageName(String aImageName) {
        mImageName = aImageName;
    }

    public String getAreaId() {
        // The first character of the name is the area id and the rest is the point id, so the name
        // "A12" gives area "A" and point "12"; an empty name throws
        // StringIndexOutOfBoundsException and a null name throws NullPointerException.
        return mName.substring(0, 1);
    }

    public String getPointId() {
        return mName.substring(1, mName.length());
    }
}
