package com.Telnezo.songs.safouanee;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

/**
 * Base of the app's screens. onCreate sets the screen's layout through setContentView(), then
 * shows the action bar with its title, and Up when a parent screen can be reached.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    /**
     * Class names of the screens that Up may lead to, the first one of the app that is not this
     * screen winning.
     */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /**
     * Sets the screen's layout.
     */
    protected abstract void setContentView();

    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
                actionBar.show();
            } else {
                actionBar.hide();
            }
        }
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            try {
                Intent intent = new Intent(this, Class.forName(ParentChecker.getParentClassName(this)));
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                return true;
            } catch (ClassNotFoundException e) {
                // No parent to open.
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Decides whether a screen's parent can be reached.
     */
    static class ParentChecker {

        /**
         * Returns the first name in the activity's parent class names that is an activity of
         * the app other than its own, or null.
         */
        static String getParentClassName(AndromoActivity activity) {
            String[] names = activity.getParentClassNamesArray();
            if (names == null) {
                return null;
            }
            for (String name : names) {
                if (name == null || name.equals(activity.getClass().getName())
                        || !name.startsWith(activity.getPackageName() + ".")) {
                    continue;
                }
                try {
                    if (Activity.class.isAssignableFrom(Class.forName(name))) {
                        return name;
                    }
                } catch (ClassNotFoundException e) {
                    // Not a class of the app.
                }
            }
            return null;
        }

        boolean isReachable(AndromoActivity activity, String style) {
            return getParentClassName(activity) != null;
        }
    }
}
