/*
 * Hosts a stack of embedded activities inside one group and gives them back navigation.
 * replaceView_ starts a new embedded activity under a unique id, stores its arguments in
 * ActivityArgs and pushes its id, intent and decor view; back_ pops the top entry, destroys it and
 * shows the one beneath. CommonUtils.currentActivities[ID] holds a parallel list of class names
 * that both paths update under a lock.
 */
package com.calvinix.common;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;

import com.calvinix.activities.MainTabActivity;
import com.calvinix.model.ActivityArgs;
import com.calvinix.utils.CommonUtils;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Map;
import java.util.Stack;

public abstract class ChronicledActivityGroup extends ActivityGroup {

    private static final Class clazz = ChronicledActivityGroup.class;
    /**
     * Slot of this group in CommonUtils.currentActivities; it must be set before replaceView_ or
     * back_ run.
     */
    public int ID;
    /**
     * Each entry holds the activity id (o1), its intent (o2) and its decor view (o3); the bottom
     * entry is the group's first page.
     */
    public Stack<Triple<String, Intent, View>> history;

    @Override
    public void onCreate(Bundle bundle) {
        // The saved bundle is not passed on, so embedded activities are not restored from state
        // and history starts empty.
        super.onCreate(null);

        history = new Stack<Triple<String, Intent, View>>();
    }

    protected void replaceView_(Class c, ActivityArgs args, String extra) {
        final Intent i = new Intent(this, c);
        synchronized (CommonUtils.currentActivities) {
            CommonUtils.currentActivities[ID].add(c.getName());
        }
        // BLEH! Deprecated!
        LocalActivityManager lam = getLocalActivityManager();
        CommonActivity current_act = (CommonActivity) lam.getCurrentActivity();
        // Class simple name followed by the current millisecond count; the same string is the
        // LocalActivityManager id, the ActivityArgs key and the intent's key extra.
        final String id = c.getSimpleName() + Calendar.getInstance().getTimeInMillis();
        if (args == null) {
            args = new ActivityArgs();
        }
        if (current_act != null) {
            // The new page gets the current page's title and tab number, overriding any values the
            // caller put in args.
            args.previousActivityTitle = current_act.getTitle();
            args.tabNumber = current_act.tabNumber;
        }
        i.putExtra("key", id);
        if (extra != null) {
            i.putExtra("Extra", extra);
        }
        ActivityArgs.put(id, args);
        Window w = lam.startActivity(id, i);
        final View wd = w.getDecorView();
        history.push(new Triple<String, Intent, View>(id, i, wd));
        setContentView(wd);
    }

    protected void replaceView_(Class c, boolean ifChecksClass) {
        CommonActivity ca = (CommonActivity) getLocalActivityManager().getCurrentActivity();
        // With ifChecksClass, a page of the same class as the current one is not stacked again.
        if (!ifChecksClass || ca == null || ca.getClass() != c) {
            replaceView_(c, null, null);
        }
    }

    @Override
    public void onBackPressed() {
        back_();
    }

    /**
     * Returns true only when a page was popped. If the current activity's back() returns true, it
     * has handled the key and nothing is popped. With one page left, message 20 goes to
     * MainTabActivity.handler instead.
     */
    public boolean back_() {
        boolean result = false;

        if (history.size() > 1) {
            // BLEH! Deprecated!
            LocalActivityManager lam = getLocalActivityManager();
            CommonActivity previous_act = (CommonActivity) lam.getCurrentActivity();
            if (!previous_act.back()) {
                synchronized (CommonUtils.currentActivities) {
                    CommonUtils.currentActivities[ID].remove(CommonUtils.currentActivities[ID].size() - 1);
                }
                Triple<String, Intent, View> entry = history.pop();
                removeActivity(lam, entry.o1);
                ActivityArgs.remove(entry.o1);
                entry = history.peek();
                // Starting an id that is still alive brings back that activity rather than
                // creating a new one, and its saved decor view is shown again.
                lam.startActivity(entry.o1, entry.o2);
                setContentView(entry.o3);
                result = true;
            }
        } else {
            MainTabActivity.handler.sendEmptyMessage(20);
        }

        return result;
    }

    /**
     * destroyActivity leaves the id in the manager's private mActivities map, so it is removed by
     * reflection; any reflection error is ignored and the entry stays.
     */
    private static void removeActivity(LocalActivityManager lam, String id) {
        lam.destroyActivity(id, true);

        try {
            Field mActivitiesField = lam.getClass().getDeclaredField("mActivities");

            mActivitiesField.setAccessible(true);

            @SuppressWarnings("unchecked")
            Map<String, Binder> mActivities = (Map<String, Binder>) mActivitiesField.get(lam);

            if (mActivities != null) {
                mActivities.remove(id);
            }
        } catch (Exception e) {
            // ignored
        }
    }

    public void backToFirstPage() {
        // Two attempts per round let the current page consume one back itself; the loop ends after
        // two attempts in a row that pop nothing.
        while (history.size() > 1) {
            if (back_()) {
                continue;
            }
            if (back_()) {
                continue;
            }
            break;
        }
    }

    public void almostBackToFirstPage() {
        // Same loop as backToFirstPage, but it stops with two pages left.
        while (history.size() > 2) {
            if (back_()) {
                continue;
            }
            if (back_()) {
                continue;
            }
            break;
        }
    }

    public boolean isCurrentActivity(Activity activity) {
        return activity == getLocalActivityManager().getCurrentActivity();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled;

        // Back is always reported as handled, whether or not back_ changed pages.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            back_();
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }

        return handled;
    }

    /**
     * Results of startActivityForResult calls made by embedded activities arrive at this group.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // redirect result to the current embedded activity
        getCurrentActivity().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public CommonActivity getCurrentActivity() {
        return (CommonActivity) getLocalActivityManager().getCurrentActivity();
    }

}
