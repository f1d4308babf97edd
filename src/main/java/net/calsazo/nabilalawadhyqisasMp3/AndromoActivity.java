package net.calsazo.nabilalawadhyqisasMp3;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.Arrays;

/**
 * Base of every screen: the subclass's layout, the toolbar, and the navigation. Top-level screens
 * get a drawer listing R.array.activity_000_classes; detail screens get Up.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;

    /**
     * Tells whether a screen's parent can be reached with Up. The answer is worked out once per
     * screen class, which keeps one instance in a static field.
     */
    public static class ParentChecker {

        private Boolean reachable;

        /**
         * @param navigationStyle The navigation style; every screen uses "material", the drawer
         * @return False for a screen listed in its parent class names (it is reached through the
         * drawer), true otherwise
         */
        public boolean isReachable(AndromoActivity activity, String navigationStyle) {

            if (reachable == null) {
                reachable = !Arrays.asList(activity.getParentClassNamesArray())
                        .contains(activity.getClass().getName());
            }
            return reachable;
        }
    }

    /**
     * Sets the screen's layout with setContentView(int).
     */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    /**
     * @return The class names of the top-level screens
     */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /**
     * Called once the screen is set up, with the toolbar colour and its foreground colour; -1
     * means none.
     */
    protected abstract void onToolbarSwatchReady(int color, int textColor);

    /**
     * Called when a delayed ad may load. Ads are not loaded late, so it is never called here.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Sets the toolbar's title and the activity's title.
     */
    protected void setToolbarTitle(@StringRes int res) {

        setTitle(res);
    }

    /**
     * Finishes onCreateOptionsMenu(Menu) for a subclass that has inflated its own menu.
     *
     * @param flag Passed by the subclasses (true on the podcast screens); it changes nothing here
     * @return True, so the menu is shown
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {

        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        }
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBar actionBar = getSupportActionBar();
        if (isDetailActivity()) {
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            }
        } else if (drawerLayout != null) {
            setUpDrawer(actionBar);
        }
    }

    private void setUpDrawer(ActionBar actionBar) {

        final String[] classNames = getParentClassNamesArray();
        String[] labels = new String[classNames.length];
        for (int i = 0; i < classNames.length; i++) {
            labels[i] = ActivityHelper.getActivityName(this, i);
        }
        ListView list = (ListView) findViewById(R.id.drawer_list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, labels));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                drawerLayout.closeDrawer(GravityCompat.START);
                if (classNames[position].equals(AndromoActivity.this.getClass().getName())) {
                    return;
                }
                try {
                    Intent intent = new Intent(AndromoActivity.this, Class.forName(classNames[position]));
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                } catch (ClassNotFoundException e) {
                    // A screen not in this build: nothing to open
                }
            }
        });
        if (actionBar != null) {
            drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.drawer_open,
                    R.string.drawer_close);
            drawerLayout.addDrawerListener(drawerToggle);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {

        super.onPostCreate(savedInstanceState);
        if (drawerToggle != null) {
            drawerToggle.syncState();
        }
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        onToolbarSwatchReady(ThemeUtils.getAttrColor(this, R.attr.colorPrimary),
                themeId != 0 ? ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId)) : -1);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);
        if (drawerToggle != null) {
            drawerToggle.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (drawerToggle != null && drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        if (item.getItemId() == android.R.id.home && isDetailActivity()) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {

        if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onStop() {

        super.onStop();
        AdHelper.onActivityStop(this);
    }
}
