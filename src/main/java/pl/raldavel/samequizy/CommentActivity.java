/*
 * Shows the comments of one post in a single FragNavController tab rooted at WpisyFragment, and
 * lets child fragments push, pop and replace screens through the FragmentNavigation methods. Back
 * first pops inner screens, and it asks before discarding text typed into nowyWpisText.
 * onCommentAdded counts new comments. When Back leaves the root screen with a nonzero count, the
 * activity returns RESULT_OK with that count as added_comments. The transaction callbacks expand
 * the app bar and hide the keyboard for most transitions.
 */
package pl.raldavel.samequizy;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.google.android.material.appbar.AppBarLayout;
import com.ncapdevi.fragnav.FragNavController;
import com.ncapdevi.fragnav.FragNavTransactionOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class CommentActivity extends BaseActivity implements BaseFragment.FragmentNavigation, FragNavController.TransactionListener {

    public static final String EXTRA_URL = "url";
    public static final String EXTRA_POST_ID = "post_id";

    private AppBarLayout appBarLayout;

    private FragNavController mNavController;

    private int addedComments = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comment);

        Toolbar toolbar = findViewById(R.id.toolbar);
        appBarLayout = findViewById(R.id.appBar);
        setSupportActionBar(toolbar);

        Intent intent = getIntent();
        String url = intent.getStringExtra(EXTRA_URL);
        // A missing post id gives 0.
        int postId = intent.getIntExtra(EXTRA_POST_ID, 0);

        View logo = toolbar.findViewById(R.id.logo);
        // The logo is hidden so the toolbar shows the title and the up arrow instead.
        logo.setVisibility(View.GONE);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("Komentarze");
        }

        List<Fragment> fragments = new ArrayList<>();

        fragments.add(WpisyFragment.newInstance(postId, true));

        // Fragments are placed in content_frame; the list holds one root, so only TAB1 exists.
        mNavController = new FragNavController(getSupportFragmentManager(), R.id.content_frame);
        mNavController.setRootFragments(fragments);
        mNavController.setTransactionListener(this);

        // Passing savedInstanceState lets the controller restore its stack after recreation from
        // the state written in onSaveInstanceState.
        mNavController.initialize(FragNavController.TAB1, savedInstanceState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow goes through onBackPressed so it gets the same confirmation and result
        // handling as the Back key.
        if (item.getItemId() == android.R.id.home)
            this.onBackPressed();

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void pushFragment(Fragment fragment) {
        if (mNavController != null)
            mNavController.pushFragment(fragment);
    }

    @Override
    public void pushFragment(Fragment fragment, FragNavTransactionOptions fragNavTransactionOptions) {
        if (mNavController != null)
            mNavController.pushFragment(fragment, fragNavTransactionOptions);
    }

    @Override
    public void popFragment() {
        // The root is never popped, so callers cannot empty the stack.
        if (mNavController != null && !mNavController.isRootFragment()) {
            mNavController.popFragment();
        }
    }

    @Override
    public void replaceFragment(Fragment fragment) {
        if (mNavController != null)
            mNavController.replaceFragment(fragment);
    }

    @Override
    public Stack<Fragment> getCurrentStack() {
        if (mNavController != null) {
            return mNavController.getCurrentStack();
        } else {
            // Null only if this is called before onCreate has created the controller.
            return null;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mNavController != null) {
            mNavController.onSaveInstanceState(outState);
        }
    }

    @Override
    public void onBackPressed() {
        // Above the root, Back pops; from WpisyFragment or UserTabsFragment it asks first if
        // nowyWpisText holds text.
        if (mNavController.getCurrentStack().size() > 1) {
            if (mNavController.getCurrentFrag() instanceof WpisyFragment || mNavController.getCurrentFrag() instanceof UserTabsFragment) {
                EditText editText = findViewById(R.id.nowyWpisText);
                if (editText != null && editText.getText().length() > 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage("Czy chcesz anulować wprowadzanie tekstu?")
                            .setCancelable(false)
                            .setPositiveButton("Tak", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Pops only after the user confirms; Nie just closes the
                                    // dialog and keeps the text.
                                    mNavController.popFragment();
                                }
                            })
                            .setNegativeButton("Nie", null);
                    builder.show();
                } else {
                    mNavController.popFragment();
                }
            } else {
                mNavController.popFragment();
            }
        } else {
            // At the root, going back finishes the activity, so the typed text is checked first.
            EditText editText = findViewById(R.id.nowyWpisText);
            if (editText != null && editText.getText().length() > 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("Czy chcesz anulować wprowadzanie tekstu?")
                        .setCancelable(false)
                        .setPositiveButton("Tak", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // The result must be set before the super call finishes the
                                // activity, or the caller receives no count.
                                if(addedComments > 0)
                                    setResult(RESULT_OK, new Intent().putExtra("added_comments", addedComments));
                                // Qualified with the activity because this runs in an anonymous
                                // listener, and calling this class's own onBackPressed would show
                                // the dialog again.
                                CommentActivity.super.onBackPressed();
                            }
                        })
                        .setNegativeButton("Nie", null);
                builder.show();
            } else {
                // Przekaż liczbę dodanych komentarzy
                if(addedComments > 0) {
                    Intent intent = new Intent();
                    intent.putExtra("added_comments", addedComments);
                    setResult(RESULT_OK, intent);
                }
                super.onBackPressed();
            }
        }
    }

    @Override
    public void onTabTransaction(Fragment fragment, int index) {
        // Expands the app bar at once, without animation, whenever the tab changes.
        if (appBarLayout != null)
            appBarLayout.setExpanded(true, false);
    }

    @Override
    public void onFragmentTransaction(Fragment fragment, FragNavController.TransactionType transactionType) {
        if(fragment instanceof WpisyFragment) {
            // The keyboard stays open only when a reply WpisyFragment is being pushed; every other
            // WpisyFragment transaction hides it.
            if(!((WpisyFragment)fragment).isReply() || transactionType != FragNavController.TransactionType.PUSH)
                Utils.hideKeyboard(this);
        }

        if (fragment instanceof CommentTabsFragment) {
            // Going back to CommentTabsFragment by a pop hides the keyboard; pushes leave it as it
            // is.
            if(transactionType == FragNavController.TransactionType.POP)
                Utils.hideKeyboard(this);
        }

        // The app bar is expanded on every transaction except a pop back to CategoryTabsFragment,
        // which keeps its current state.
        if (appBarLayout != null && (!(fragment instanceof CategoryTabsFragment) || transactionType != FragNavController.TransactionType.POP))
            appBarLayout.setExpanded(true, false);
    }

    // Dodano komentarz, zwiększ licznik
    public void onCommentAdded() {
        // Read by onBackPressed; any value above 0 is returned to the caller as added_comments.
        addedComments += 1;
    }

}
