package com.daldanor.azan.zikr.model;

/**
 * One azkar category row: its id, the shown title, the count shown beside it (as text, so that
 * setText does not take it for a resource id) and whether it is bookmarked.
 */
public class Zikr {

    private int id;
    private String title;
    private String count;
    private boolean bookmarked;

    public Zikr(int id, String title, String count, boolean bookmarked) {
        this.id = id;
        this.title = title;
        this.count = count;
        this.bookmarked = bookmarked;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getCount() {
        return count;
    }

    public boolean isBookmarked() {
        return bookmarked;
    }

    public void setBookmarked(boolean bookmarked) {
        this.bookmarked = bookmarked;
    }
}
