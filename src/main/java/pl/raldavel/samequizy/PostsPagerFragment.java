/*
 * Holds a PostsAAdapter in a static field shared by every instance; list fragments set it before
 * starting PostActivity, and getPost and addPosts need setPosts to have run first.
 */
package pl.raldavel.samequizy;

import android.os.Bundle;
import androidx.fragment.app.Fragment;

import java.util.List;

public class PostsPagerFragment extends Fragment {

    private static PostsAAdapter posts;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // retain this fragment
        setRetainInstance(true);
    }

    public static PostsAAdapter getPosts() {
        return posts;
    }

    public static void setPosts(PostsAAdapter p) {
        posts = p;
    }

    public static Post getPost(int i) {
        return posts.getItem(i);
    }

    public void addPosts(List<Post> posts) {
        PostsPagerFragment.posts.addAll(posts);
    }


}
