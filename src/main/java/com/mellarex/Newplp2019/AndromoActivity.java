/*
 * Base activity for the app's screens, set up in two passes. onCreate calls the subclass's
 * setContentView, installs R.id.toolbar as the support action bar when isToolbarEnabled holds, and
 * shows the up arrow when isParentReachable does. onPostCreate reads the theme colours, hands them
 * to onToolbarSwatchReady and posts onDelayedAdLoad. The nested ParentChecker resolves the parent
 * against the manifest, and the up-arrow handler repeats that lookup, so the arrow and its target
 * agree.
 */
package com.mellarex.Newplp2019;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: puts the subclass's layout in place, makes its toolbar the action bar
 * with an up arrow back to the parent screen, and tells the subclass the toolbar's colours.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
    /**
     * Finds the screen's parent: the first of its parent class names that the manifest declares.
     */
    static class ParentChecker
    {
        /**
         * theme names the screen's design ("material"); the check is the same for every design.
         */
        boolean isReachable (Activity activity, String theme)
        {
            // Delegates to findParent, so the arrow shown in onCreate and the screen an up press
            // opens come from one lookup.
            return findParent (activity) != null;
        }

        /**
         * Tries the names in array order and returns the first one that resolves as a declared
         * activity. For example, with {"A", "B"} where only B is declared, A throws
         * NameNotFoundException and "B" is returned. An empty array returns null, as a null one
         * does.
         */
        static String findParent (Activity activity)
        {
            if (!(activity instanceof AndromoActivity))
            {
                return null;
            }

            String[] names = ((AndromoActivity) activity).getParentClassNamesArray();

            if (names == null)
            {
                return null;
            }

            for (String name : names)
            {
                try
                {
                    // The ComponentName pairs the name with this app's package. Flags 0 asks for
                    // no extra info, since only success or NameNotFoundException matters.
                    activity.getPackageManager().getActivityInfo (new ComponentName (activity, name), 0);
                    return name;
                }
                catch (PackageManager.NameNotFoundException e)
                {
                    // Not declared: try the next name.
                }
            }

            return null;
        }
    }

    /**
     * Called from onCreate right after super.onCreate and before the toolbar lookup, so the layout
     * it sets must already contain R.id.toolbar.
     */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /**
     * True: the status bar takes the toolbar's swatch colour; false: it keeps the theme's.
     */
    protected abstract boolean getHandleCustomWindowColor();

    /**
     * A detail screen's up arrow goes back to the screen that opened it; any other screen's goes to
     * its parent class.
     */
    protected abstract boolean isDetailActivity();

    /**
     * When false, no toolbar is installed or coloured and onToolbarSwatchReady is never called,
     * though onDelayedAdLoad is still posted.
     */
    protected abstract boolean isToolbarEnabled();

    /**
     * Decides only whether the up arrow is shown; the press resolves the parent again through
     * ParentChecker.
     */
    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    @Override
    public void onCreate (Bundle savedInstanceState)
    {
        super.onCreate (savedInstanceState);

        setContentView();

        if (isToolbarEnabled())
        {
            Toolbar toolbar = findViewById (R.id.toolbar);

            if (toolbar != null)
            {
                setSupportActionBar (toolbar);
            }
        }

        // Null when the theme has no action bar and no toolbar was installed; then no up arrow is
        // set.
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null && isParentReachable())
        {
            actionBar.setDisplayHomeAsUpEnabled (true);
        }
    }

    @Override
    protected void onPostCreate (Bundle savedInstanceState)
    {
        super.onPostCreate (savedInstanceState);

        if (isToolbarEnabled())
        {
            // The toolbar is coloured by the theme: its background is colorPrimary, its text
            // colour comes from the toolbar theme.
            int swatchColor = ThemeUtils.getAttrColor (this, R.attr.colorPrimary);
            // Stays -1 when the theme sets no toolbar_theme, which tells the subclass no text
            // colour is known.
            int textColor = -1;
            int toolbarTheme = ThemeUtils.getThemeId (this, R.attr.toolbar_theme);

            if (toolbarTheme != 0)
            {
                // The wrapper lays the toolbar theme over this activity's, so textColorPrimary
                // resolves as the toolbar sees it.
                textColor = ThemeUtils.getAttrColor (new ContextThemeWrapper (this, toolbarTheme), android.R.attr.textColorPrimary);
            }

            if (getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                getWindow().setStatusBarColor (swatchColor);
            }

            onToolbarSwatchReady (swatchColor, textColor);
        }

        // Posted to the decor view so it runs after the current creation pass. isFinishing skips
        // it when the activity was closed in between.
        getWindow().getDecorView().post (new Runnable()
        {
            @Override
            public void run()
            {
                if (!isFinishing())
                {
                    onDelayedAdLoad();
                }
            }
        });
    }

    /**
     * swatchColor is the toolbar's background, textColor the colour of its text; -1 stands for
     * "none known".
     */
    protected void onToolbarSwatchReady (int swatchColor, int textColor)
    {
    }

    /**
     * Runs once the screen is laid out, after onCreate; the subclass loads its ad here.
     */
    public void onDelayedAdLoad()
    {
    }

    protected void setToolbarTitle (int resId)
    {
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null)
        {
            actionBar.setTitle (resId);
        }
        else
        {
            setTitle (resId);
        }
    }

    /**
     * The subclass has inflated its items; the base has none of its own to add, so addBaseItems
     * changes nothing here. Returns true: the menu is shown.
     */
    public boolean onCreateOptionsMenu (MenuInflater inflater, Menu menu, boolean addBaseItems)
    {
        return super.onCreateOptionsMenu (menu);
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            if (isDetailActivity())
            {
                // Finishing returns to whatever screen lies below in the back stack instead of a
                // fixed parent.
                finish();
                return true;
            }

            String parent = ParentChecker.findParent (this);

            if (parent != null)
            {
                Intent intent = new Intent().setClassName (this, parent);
                // CLEAR_TOP closes the activities above an existing parent instance, so up does
                // not stack a second copy; this screen then finishes.
                intent.addFlags (Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity (intent);
                finish();
                return true;
            }
        }

        return super.onOptionsItemSelected (item);
    }
}
