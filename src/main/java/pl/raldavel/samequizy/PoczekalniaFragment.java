/*
 * Lists quiz categories under a non-selectable info header, and opens a tabbed feed when a
 * category is tapped. Each tap pushes a CategoryTabsFragment through the inherited
 * mFragmentNavigation. That fragment gets two sources: the base posts URL with the category's
 * query suffix appended, and the category's own full endpoint URL. On view creation it also sends
 * a screen view, sets the action bar title and clears the toolbar's scroll flags.
 */
package pl.raldavel.samequizy;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.material.appbar.AppBarLayout;

import java.util.Arrays;
import java.util.List;

public class PoczekalniaFragment extends BaseFragment {
    ListView listView;
    /**
     * The base posts query asks for 20 posts with a fixed field list. Category suffixes begin with
     * "&", so they append as extra query parameters.
     */
    String url = "https://samequizy.pl/wp-json/wp/v2/posts?per_page=20&items=id,title,date,status,categories,author,excerpt,featured_media,slug,link,tags,quiz,featured_image_url,tagsList,child,parent,likes,comments_count,author_avatar,author_name,ads,parts_count";
    /**
     * Row order in the list follows this fixed-size list. Each Category holds a title, a query
     * suffix, a full endpoint URL and an icon; Header entries are section titles between them.
     */
    private List<Item> cats = Arrays.asList(
            new Category("Wszystkie", "&categories=3&categories_exclude=46", "https://samequizy.pl/wp-json/sq/v1/poczekalnia/popularne/all?per_page=20&items=id,title,date,status,categories,author,excerpt,featured_media,slug,link,tags,quiz,featured_image_url,tagsList,child,parent,likes,comments_count,author_avatar,author_name,ads,parts_count", R.drawable.quiz_osobowosci),
            new Header("Typy quizów"),
            new Category("Quizy osobowości", "&categories=3&categories_exclude=48,32429,32430,42285,117816,146186,46,177820,210057", "https://samequizy.pl/wp-json/sq/v1/poczekalnia/popularne/quizy?per_page=20&items=id,title,date,status,categories,author,excerpt,featured_media,slug,link,tags,quiz,featured_image_url,tagsList,child,parent,likes,comments_count,author_avatar,author_name,ads,parts_count", R.drawable.quiz_osobowosci),
            new Category("Głosowania", "&category__and=3,48&categories_exclude=46", "https://samequizy.pl/wp-json/sq/v1/poczekalnia/popularne/glosowania?per_page=20&items=id,title,date,status,categories,author,excerpt,featured_media,slug,link,tags,quiz,featured_image_url,tagsList,child,parent,likes,comments_count,author_avatar,author_name,ads,parts_count", R.drawable.glosowanie),
            new Category("Testy", "&category__and=3,42285&categories_exclude=46", "https://samequizy.pl/wp-json/sq/v1/poczekalnia/popularne/testy?per_page=20&items=id,title,date,status,categories,author,excerpt,featured_media,slug,link,tags,quiz,featured_image_url,tagsList,child,parent,likes,comments_count,author_avatar,author_name,ads,parts_count", R.drawable.testy),
            new Category("Testy na czas", "&category__and=3,146186&categories_exclude=46", "https://samequizy.pl/wp-json/sq/v1/poczekalnia/popularne/testy-na-czas?per_page=20&items=id,title,date,status,categories,author,excerpt,featured_media,slug,link,tags,quiz,featured_image_url,tagsList,child,parent,likes,comments_count,author_avatar,author_name,ads,parts_count", R.drawable.testy_na_czas),
            new Category("Przetrwanie", "&category__and=3,117816&categories_exclude=46", "https://samequizy.pl/wp-json/sq/v1/poczekalnia/popularne/przetrwanie?per_page=20&items=id,title,date,status,categories,author,excerpt,featured_media,slug,link,tags,quiz,featured_image_url,tagsList,child,parent,likes,comments_count,author_avatar,author_name,ads,parts_count", R.drawable.przetrwanie_mobile),
            new Category("Zgadywanki", "&category__and=3,32430&categories_exclude=46", "https://samequizy.pl/wp-json/sq/v1/poczekalnia/popularne/zgadywanki?per_page=20&items=id,title,date,status,categories,author,excerpt,featured_media,slug,link,tags,quiz,featured_image_url,tagsList,child,parent,likes,comments_count,author_avatar,author_name,ads,parts_count", R.drawable.zgadywanki),
            new Category("Zdrapki", "&category__and=3,177820&categories_exclude=46", "https://samequizy.pl/wp-json/sq/v1/poczekalnia/popularne/zdrapki?per_page=20&items=id,title,date,status,categories,author,excerpt,featured_media,slug,link,tags,quiz,featured_image_url,tagsList,child,parent,likes,comments_count,author_avatar,author_name,ads,parts_count", R.drawable.zdrapka),
            new Category("Litery", "&category__and=3,210057&categories_exclude=46", "https://samequizy.pl/wp-json/sq/v1/poczekalnia/popularne/litery?per_page=20&items=id,title,date,status,categories,author,excerpt,featured_media,slug,link,tags,quiz,featured_image_url,tagsList,child,parent,likes,comments_count,author_avatar,author_name,ads,parts_count", R.drawable.litery),
            new Category("Opowiadania", "&category__and=3,32429&tags_exclude=1247&categories_exclude=46", "https://samequizy.pl/wp-json/sq/v1/poczekalnia/popularne/opowiadania?per_page=20&items=id,title,date,status,categories,author,excerpt,featured_media,slug,link,tags,quiz,featured_image_url,tagsList,child,parent,likes,comments_count,author_avatar,author_name,ads,parts_count", R.drawable.opowiadania)
            );
    private CatListArrayAdapter mAdapter;

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment PoczekalniaFragment.
     */
    public static PoczekalniaFragment newInstance() {
        // The arguments bundle is left empty.
        PoczekalniaFragment fragment = new PoczekalniaFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public PoczekalniaFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_poczekalnia, container, false);
        listView = view.findViewById(R.id.category_list_view);

        if (getActivity() != null) {
            // The casts need the application to be MyApp and the activity an AppCompatActivity; a
            // null tracker skips the screen view.
            Tracker mTracker = ((MyApp) getActivity().getApplication()).getTracker();
            if (mTracker != null) {
                mTracker.setScreenName("PoczekalniaFragment");
                mTracker.send(new HitBuilders.ScreenViewBuilder().build());
            }

            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle("Poczekalnia");
            }
        }
        mAdapter = new CatListArrayAdapter(getContext(), cats);
        listView.setAdapter(mAdapter);

        View infoLayout = view.findViewById(R.id.infoLayout);
        // A list header must not have a parent yet.
        ((ViewGroup) infoLayout.getParent()).removeView(infoLayout);

        // Passing false makes the header non-selectable, so tapping it fires no item click, and
        // every clicked position is at least 1.
        listView.addHeaderView(infoLayout, null, false);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taps are ignored when no navigation has been set.
                if (mFragmentNavigation!= null) {
                    // The header view occupies position 0
                    Category cat = (Category) mAdapter.getItem(position - 1);
                    // Tapping "Testy" (position 4 with the header) reads item 3. It pushes url +
                    // "&category__and=3,42285&categories_exclude=46" as the first source, and the
                    // category's endpoint URL as the second.
                    mFragmentNavigation.pushFragment(CategoryTabsFragment.newInstance(url + cat.getUrl(), cat.getUrl_story(), cat.getTitle(), "Najnowsze", "Popularne"));
                }
            }
        });

        // Clearing the flags keeps the toolbar fixed while this list scrolls. PopularTabsFragment
        // turns scrolling back on. The cast requires the toolbar to sit inside an AppBarLayout.
        AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) ((Toolbar) getActivity().findViewById(R.id.toolbar)).getLayoutParams();
        params.setScrollFlags(0);
        return view;
    }

}
