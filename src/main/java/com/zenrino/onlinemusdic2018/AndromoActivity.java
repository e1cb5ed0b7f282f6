/*
 * Supplies the shared start-up of the radio screens: subclasses answer the abstract questions
 * about layout, toolbar, parents and analytics names, and the base wires those answers into the
 * activity lifecycle. onCreate must run the layout hook before it looks up R.id.toolbar.
 * onPostCreate reads the theme's colorPrimary for onToolbarSwatchReady and queues onDelayedAdLoad
 * on the main thread. onOptionsItemSelected turns Up into a start of the first class named by
 * getParentClassNamesArray.
 */
package com.zenrino.onlinemusdic2018;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the radio screens. onCreate runs the screen's setContentView() hook, sets up the support
 * toolbar with Up to the first parent class when the parent is reachable, and hands the toolbar
 * colours to onToolbarSwatchReady. The delayed ad load runs once the screen has been created.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether the app's theme is of the given style, for example "material".
     */
    public static class AppHelper {
        /**
         * Returns false when the application declares no theme (id 0), because there is no entry
         * name to look up. Otherwise the comparison ignores case, so a theme entry named, say,
         * AppTheme.Material matches "material".
         */
        public boolean isReachable(Context context, String style) {
            int theme = context.getApplicationInfo().theme;
            return theme != 0 && context.getResources().getResourceEntryName(theme).toLowerCase()
                    .contains(style.toLowerCase());
        }
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /**
     * Sets the screen's layout; runs inside onCreate before the screen's own setup.
     */
    protected abstract void setContentView();

    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    }

    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before findViewById, because the toolbar can only be found once the subclass's
        // layout is set; a layout without R.id.toolbar leaves the support action bar unset.
        setContentView();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (isToolbarEnabled() && toolbar != null) {
            setSupportActionBar(toolbar);
            // Up appears only when the subclass says the parent is reachable and names at least
            // one parent class. getSupportActionBar is not null here because setSupportActionBar
            // has just run.
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable() && getParentClassNamesArray().length > 0);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        TypedValue background = new TypedValue();
        // resolveRefs is true, so a colour given as a reference is followed and data holds the
        // colour value itself; the text colour is passed as -1.
        getTheme().resolveAttribute(R.attr.colorPrimary, background, true);
        onToolbarSwatchReady(background.data, -1);
        // Posting to the decor view makes onDelayedAdLoad run on a later turn of the main thread,
        // after onPostCreate has returned rather than inside it.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    protected void setToolbarTitle(int resId) {
        // With the toolbar installed as the support action bar, this activity title is what the
        // toolbar shows.
        setTitle(resId);
    }

    /**
     * The screens inflate their own menu first; the base adds no items of its own.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        // Ignores inflater and addBaseItems and returns the platform's answer for the menu as the
        // subclass has already filled it.
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Up returns to the first parent class, reusing it when it is already on the back stack.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Other items, and Up on a screen that names no parents, go to the default handling.
        if (item.getItemId() == android.R.id.home && getParentClassNamesArray().length > 0) {
            Intent intent = new Intent();
            intent.setClassName(this, getParentClassNamesArray()[0]);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            // finish() removes this screen as well, so it does not stay on the back stack beneath
            // the parent.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
