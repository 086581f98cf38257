package com.garvevik.toiletflushing;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toolbar;

/**
 * Base of the app's screens: sets the content view, installs the layout's toolbar as the action
 * bar and offers the hooks the screens override.
 */
public abstract class AndromoActivity extends Activity {

    /**
     * Called from onCreate before the toolbar lookup, so the layout it sets must hold R.id.toolbar
     * whenever the toolbar is enabled.
     */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView();
        if (this.isToolbarEnabled()) {
            Toolbar toolbar = this.findViewById(R.id.toolbar);
            if (toolbar != null) {
                // setActionBar throws IllegalStateException when the window already has an action
                // bar, so toolbar screens need a theme without one.
                this.setActionBar(toolbar);
                ActionBar actionBar = this.getActionBar();
                if (actionBar != null) {
                    // The up arrow shows only when a parent is reachable; pressing it is handled
                    // in onOptionsItemSelected.
                    actionBar.setDisplayHomeAsUpEnabled(this.isParentReachable());
                }
            }
        }
    }

    protected void setToolbarTitle(int titleId) {
        this.setTitle(titleId);
    }

    /** Ends the options menu that a screen has inflated; the menu is shown. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean inflateDefaultItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up closes this screen, which returns to the screen beneath it in the back stack.
        if (item.getItemId() == android.R.id.home) {
            this.finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Called when the ads may be loaded later than onCreate; the screens add their own loading. */
    public void onDelayedAdLoad() {
    }

    /** Called with the toolbar's colours once they are known. */
    protected void onToolbarSwatchReady(int color, int background) {
    }

    @Override
    public final Object onRetainNonConfigurationInstance() {
        // Final, so subclasses keep their state through onRetainCustomNonConfigurationInstance
        // instead.
        return this.onRetainCustomNonConfigurationInstance();
    }

    /** Reached when the screen is recreated for a configuration change, such as a rotation. */
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    /** Tells whether a screen has a parent screen to go up to. */
    public static class ParentChecker {
        /**
         * True when at least one listed parent name, prefixed with the package name, differs from
         * this screen's class. Screens that are not AndromoActivity, an empty list, or a list
         * naming only this screen give false.
         */
        public boolean isReachable(Activity activity, String theme) {
            if (activity instanceof AndromoActivity) {
                String own = activity.getClass().getName();
                for (String name : ((AndromoActivity) activity).getParentClassNamesArray()) {
                    if (!own.equals(activity.getPackageName() + "." + name)) {
                        return true;
                    }
                }
            }
            return false;
        }
    }
}
