package com.welvaren.lagucokelatbandoffline;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: sets the subclass's content view and, when the subclass has one,
 * its toolbar as the action bar, with the Up button while a parent activity can be reached.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
    /**
     * Tells whether an activity has a parent to go Up to: the parent activity its manifest entry
     * names, the one AppCompat's Up handling opens.
     */
    public static class ParentReachability
    {
        /**
         * @param tag the caller's label; the answer depends on the manifest alone.
         */
        public boolean isReachable(Activity activity, String tag)
        {
            return NavUtils.getParentActivityName(activity) != null;
        }
    }

    protected abstract boolean isParentReachable();

    public abstract String [] getParentClassNamesArray();

    protected abstract String getActivityTitleForAnalytics();

    /**
     * Sets the subclass's layout; called from onCreate before the toolbar is looked up.
     */
    protected abstract void setContentView();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    /**
     * True when the layout holds a Toolbar with the id toolbar.
     */
    protected abstract boolean isToolbarEnabled();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView();

        if (isToolbarEnabled())
        {
            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);

        if (isToolbarEnabled())
        {
            // The toolbar shows no image to take a swatch from, so its own color is the swatch,
            // and -1 leaves the text color to the toolbar theme.
            onToolbarSwatchReady(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary), -1);
        }
    }

    protected void setToolbarTitle(int titleId)
    {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setTitle(titleId);
        }
    }

    /**
     * Ends a subclass's onCreateOptionsMenu after it has inflated its items. The base has no items
     * of its own, so baseItems adds nothing.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean baseItems)
    {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Called once the content view exists with the toolbar's color and the text color to use on
     * it (-1 for the toolbar theme's). The base colors nothing else.
     */
    protected void onToolbarSwatchReady(int swatchColor, int bodyTextColor)
    {
    }

    /**
     * For a subclass that loads its ad late; the base shows no ad.
     */
    public void onDelayedAdLoad()
    {
    }
}
