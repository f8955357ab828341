package com.calvinix.model;

import java.util.Collection;
import java.util.HashMap;

/**
 * Utility class for storing state information when calling activity's from each other
 */
public class ActivityArgs
{
    /**
     * Key containing the name of the activity, to be used when calling activity's with this parameter class
     */
    public static final String INTENT_EXTRA_LABEL_KEY = "key";
    /**
     * One static map shared by every caller and not synchronized; entries stay until removed, so
     * the stored arguments live as long as the process.
     */
    private static final HashMap<String, ActivityArgs> map = new HashMap<String, ActivityArgs>();
    /**
     * The key under which these arguments are stored
     */
    public String key;
    /**
     * Title to be used as the name for the new Activity
     */
    public CharSequence title = null;
    /**
     * Title of the previous activity
     */
    public CharSequence previousActivityTitle = null;
    /**
     * Tab number to be opened in the new activity
     */
    public int tabNumber = -1;

    /**
     * Instance method, but it reads the shared static map, not this object.
     */
    public boolean containsKey(Object key)
    {
        return map.containsKey(key);
    }

    public static ActivityArgs get(Object key)
    {
        return map.get(key);
    }

    public static ActivityArgs put(String key, ActivityArgs value)
    {
        // Overwrites value.key so a stored entry always carries its own key; returns the entry
        // previously under that key, or null.
        value.key = key;
        return map.put(key, value);
    }

    public static ActivityArgs remove(Object key)
    {
        return map.remove(key);
    }

    public static Collection<ActivityArgs> values()
    {
        return map.values();
    }

    /**
     * Chosen over get(Object) for String arguments; both read the same map.
     */
    public static ActivityArgs get(String string)
    {
        return map.get(string);
    }
}
