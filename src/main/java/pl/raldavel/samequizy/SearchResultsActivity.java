/*
 * Hosts the search tabs fragment under a toolbar titled with the query. The Up arrow closes the
 * screen, and shared-element re-entry results are passed on to the tabs.
 */
package pl.raldavel.samequizy;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

/**
 * Search results for the "query" extra (MainActivity sends it with ACTION_SEARCH), in the tabs of
 * SearchTabsFragment. It has no fragment navigation, so the hosted lists open other screens as
 * activities.
 */
public class SearchResultsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_results);

        // May be null if the intent lacks the extra; the same value becomes both the title and the
        // fragment's argument.
        String query = getIntent().getStringExtra("query");
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(query);

        // Runs only on first creation: after recreation the fragment manager restores the existing
        // SearchTabsFragment, and adding another would stack a second copy.
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.content_frame, SearchTabsFragment.newInstance(query))
                    .commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up finishes this activity rather than navigating to a parent, so the user returns to
        // whatever screen started the search.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityReenter(int resultCode, Intent data) {
        // Re-entry from an activity the tabs opened goes to SearchTabsFragment, if that is what
        // content_frame holds, before the default handling runs.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        if (fragment instanceof SearchTabsFragment)
            ((SearchTabsFragment) fragment).onReenter(resultCode, data);
        super.onActivityReenter(resultCode, data);
    }
}
