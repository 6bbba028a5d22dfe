package com.ralvavan.rskompas.body;

/**
 * The lock image drawn over an area that is not to be used.
 */
public class Lock {
    private int x;
    private int y;
    private String mImageName;

    public String getImageName() {
        return mImageName;
    }

    public void setImageName(String aImageName) {
        mImageName = aImageName;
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
}
