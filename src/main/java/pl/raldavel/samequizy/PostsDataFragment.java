/*
 * Retained fragment with no view that holds a PostsAAdapter, so the loaded posts survive activity
 * recreation; list fragments find it by tag, and addPosts and getPost need setPosts to have run
 * first.
 */
package pl.raldavel.samequizy;

import android.os.Bundle;
import androidx.fragment.app.Fragment;

import java.util.List;

public class PostsDataFragment extends Fragment {

    private PostsAAdapter posts;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // retain this fragment
        setRetainInstance(true);
    }

    public PostsAAdapter getPosts() {
        return posts;
    }

    public void setPosts(PostsAAdapter posts) {
        this.posts = posts;
    }

    public Post getPost(int i) {
        return posts.getItem(i);
    }

    public void addPosts(List<Post> posts) {
        this.posts.addAll(posts);
    }


}
