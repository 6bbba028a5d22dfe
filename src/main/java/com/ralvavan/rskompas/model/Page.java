/*
 * A menu page entry, with static helpers that read a flat list of pages as a two-level tree. A
 * page whose parent is empty is a group; a child is a page whose parent equals its group's
 * parentid, ignoring case. Groups and children are numbered by their order in the list, and every
 * helper rescans the whole list, so a position is valid only while the list stays unchanged.
 */
package com.ralvavan.rskompas.model;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

public class Page{
    private String title;
    private String subtitle;
    private int color;
    private int subcolor;
    private String module;
    private String menuImage;
    private String parent;
    private String parentid;
    private long id;

    public Page(String title, String subtitle, String module, String color, String subcolor, String menuImage, String parent, String parentid, long id) {
        this.title = title;
        this.subtitle = subtitle;
        this.module = module;
        // Colours are parsed once, at construction; Color.parseColor throws
        // IllegalArgumentException for a string it cannot read, so one bad entry makes the
        // constructor fail.
        this.color = Color.parseColor(color);
        this.subcolor = Color.parseColor(subcolor);
        this.menuImage = menuImage;
        this.parent = parent;
        this.parentid = parentid;
        this.id = id;

    }

    public static int getGroupCount(List<Page> aPages) {

        int groupCount = 0;
        for (Page page : aPages) {
            // Only an empty parent string marks a group; the parent must not be null, because
            // length() is called on it.
            if (page.getParent().length() == 0) {
                groupCount++;
            }
        }
        return groupCount;
    }

    public static int getChildrenCount(List<Page> aPages, int aGroupPosition) {

        Page groupPage = getPageGroup(aPages, aGroupPosition);

        int childCount = 0;
        for (Page page : aPages) {
            if (page.getParent().length() > 0) {
                // Children are matched on the group's parentid, not its id; if the group's
                // parentid is null, equalsIgnoreCase returns false and the count is 0.
                if (page.getParent().equalsIgnoreCase(groupPage.getParentId())) {
                    childCount++;
                }
            }
        }

        return childCount;
    }

    public static Page getPageGroup(List<Page> aPages, int aGroupPosition) {
        List<Page> pages = new ArrayList<>();
        for (Page page : aPages) {
            if (page.getParent().length() == 0) {
                pages.add(page);
            }
        }

        // The position counts groups only: in the list [group, child, group], position 1 is the
        // third page. A position out of range throws IndexOutOfBoundsException.
        return pages.get(aGroupPosition);
    }

    public static Page getPageChild(List<Page>aPages, int aGroupPosition, int aChildPosition) {
        Page groupPage = getPageGroup(aPages, aGroupPosition);

        // A negative child position returns the group page itself.
        if (aChildPosition < 0)
            return groupPage;
        else {
            List<Page> pages = new ArrayList<>();
            for (Page page : aPages) {
                if (page.getParent().length() > 0) {
                    if (page.getParent().equalsIgnoreCase(groupPage.getParentId())) {
                        pages.add(page);
                    }
                }
            }

            // Children keep their order in the list; a position out of range throws
            // IndexOutOfBoundsException.
            return pages.get(aChildPosition);
        }
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public int getColor() {
        return color;
    }

    public int getSubcolor() {return subcolor;}

    public String getModule() {return module;}


    public String getMenuImage() {
        return menuImage;
    }


    public String getParent() {return parent;}

    public void setParent(String newParent) {parent = newParent;}

    public String getParentId() {return parentid;}

    public void setParentId(String newParentId) {parentid = newParentId;}

    public long getId() {return id;}

    public void setId(long newId) {id = newId;}
}
