/*
 * Keeps the poll list in a static field so it outlives PollFragment recreation, and retains
 * itself. The instance setter writes that static, and getPost reads by position, so a list must be
 * set first.
 */
package pl.raldavel.samequizy;

import android.os.Bundle;
import android.widget.ArrayAdapter;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

public class PollsDataFragment extends Fragment {

    private static ArrayAdapter<Post> posts;

    public PollsDataFragment() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }


    public static ArrayAdapter<Post> getPosts() {
        return posts;
    }

    public void setPosts(ArrayAdapter<Post> posts) {
        PollsDataFragment.posts = posts;
    }

    public static Post getPost(int position) {
        return posts.getItem(position);
    }
}
