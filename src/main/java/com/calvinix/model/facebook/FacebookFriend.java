package com.calvinix.model.facebook;

/**
 * A friend from the FQL user table: uid, name and the square picture URL. Sorted by name, like the
 * query's ORDER BY name.
 */
public class FacebookFriend implements Comparable<FacebookFriend> {
    private long uid;
    private String name;
    private String icon;

    public void setUid(long uid) {
        this.uid = uid;
    }

    public long getUid() {
        return uid;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getIcon() {
        return icon;
    }

    @Override
    public int compareTo(FacebookFriend another) {
        return String.valueOf(name).compareToIgnoreCase(String.valueOf(another.name));
    }
}
