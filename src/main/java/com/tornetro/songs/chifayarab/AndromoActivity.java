/*
 * An abstract base for screens, where subclasses supply the layout, the analytics strings and the
 * parent class names through abstract methods. onCreate runs the platform setup, then the
 * subclass's setContentView(), then shows the Up arrow only when isParentReachable() is true.
 * Pressing Up asks NavigationHelper for a parent class. When one resolves, the screen restarts
 * that parent with clear-top and single-top flags and finishes itself; otherwise the platform
 * handles the item.
 */
package com.tornetro.songs.chifayarab;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

/**
 * Base of the app's screens. onCreate sets the screen's layout through setContentView(), so a
 * subclass finds its views right after super.onCreate. Up opens the parent screen that
 * getParentClassNamesArray names.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Audio538173 returns false from isParentReachable(), so its Up arrow stays hidden.
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * Called when an ad becomes ready after the screen was created.
     */
    public void onDelayedAdLoad() {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) {
            Class<?> parent = NavigationHelper.getParentClass(this);
            if (parent != null) {
                Intent intent = new Intent(this, parent);
                // CLEAR_TOP together with SINGLE_TOP brings an existing parent instance forward
                // and drops the screens above it, rather than stacking a new copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                // Finishing removes this screen even when the parent was not on the back stack.
                finish();
                return true;
            }
        }
        // Reached for every other item, and for Up when no parent class resolves.
        return super.onOptionsItemSelected(menuItem);
    }

    public static class NavigationHelper {

        public boolean canNavigateToParent(Activity activity, String style) {
            // True only when getParentClass finds a parent class that loads for this activity.
            return getParentClass(activity) != null;
        }

        /**
         * The first class that the activity's parent class array names, or null.
         */
        static Class<?> getParentClass(Activity activity) {
            // An activity that does not extend this class never has a parent.
            if (activity instanceof AndromoActivity) {
                String[] names = ((AndromoActivity) activity).getParentClassNamesArray();
                if (names != null) {
                    for (String name : names) {
                        try {
                            // Returns on the first name that loads; a ClassNotFoundException moves
                            // on to the next name. An empty array, as in Audio538173, yields null.
                            return Class.forName(name);
                        } catch (ClassNotFoundException e) {
                        }
                    }
                }
            }
            return null;
        }
    }
}
