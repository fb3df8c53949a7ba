package pl.raldavel.samequizy;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

/**
 * Bridge of the survival quiz's result page: its "Spróbuj ponownie" link (assets/przetrwanie.js)
 * starts the quiz again.
 */
class PrzetrwanieInterface {
    private QuestionsRecycleViewAdapter.ItemClickListener listener;

    PrzetrwanieInterface(QuestionsRecycleViewAdapter.ItemClickListener listener) {
        this.listener = listener;
    }

    @JavascriptInterface
    public void reload() {
        // Called on the WebView's own thread; the listener touches views.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.reloadQuiz();
            }
        });
    }
}
