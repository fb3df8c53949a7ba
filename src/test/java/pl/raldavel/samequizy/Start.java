package pl.raldavel.samequizy;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * The start (README "Start"), not a test: Robolectric creates MyApp, MainActivity is launched from the launcher
 * intent against the stand-in server, and once the first tab's list is filled the screen's texts are printed in
 * screen order and the window is saved as target/start.png. Surefire's default includes leave this class out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    @Rule
    public final TestSupport.Opened opened = new TestSupport.Opened();

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        MainActivity activity = opened.launch(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        TestSupport.waitFor(() -> {
            RecyclerView list = activity.findViewById(R.id.recycler_view);
            return list != null && list.findViewById(R.id.author_container) != null; // a quiz's row is laid out
        }, 30000);

        View window = activity.getWindow().getDecorView();
        print(window);

        Bitmap png = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(png));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            png.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Prints the shown texts (or an empty field's hint) under the view in screen order: a group's children by where
     * their texts are, top to bottom, side by side ones left to right. Neither drawing order nor the views' own boxes
     * give it here: MainActivity brings the toolbar to the front, and the bottom bar's box spans the screen.
     */
    private static void print(View view) {
        if (view instanceof TextView) System.out.println(shown((TextView) view));
        if (!(view instanceof ViewGroup)) return;
        List<View> children = new ArrayList<>();
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            if (!texts(((ViewGroup) view).getChildAt(i)).isEmpty()) children.add(((ViewGroup) view).getChildAt(i));
        children.sort(Comparator.comparing(Start::texts,
                (a, b) -> a.bottom <= b.top ? -1 : b.bottom <= a.top ? 1 : a.left - b.left));
        children.forEach(Start::print);
    }

    private static CharSequence shown(TextView view) {
        return view.getText().length() > 0 ? view.getText() : view.getHint();
    }

    /** The screen box of the shown texts under the view, empty when there are none. */
    private static Rect texts(View view) {
        Rect box = new Rect();
        if (!view.isShown() || !view.getGlobalVisibleRect(box)) return new Rect();
        if (view instanceof TextView) return TextUtils.isEmpty(shown((TextView) view)) ? new Rect() : box;
        box.setEmpty();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) box.union(texts(((ViewGroup) view).getChildAt(i)));
        return box;
    }
}
