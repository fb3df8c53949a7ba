package pl.raldavel.samequizy;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.AlignItems;
import com.google.android.flexbox.FlexboxLayoutManager;

import java.util.List;

/**
 * One row per Word, each holding a nested grid of letters. Letter clicks are forwarded with their
 * word index.
 */
public class WordAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements LetterAdapter.ItemClickListener {

    private LayoutInflater mInflater;
    private List<Word> words;
    private int question;
    private boolean correct;
    private Context mContext;
    private WordAdapter.ItemClickListener mClickListener;

    // data is passed into the constructor
    WordAdapter(Context context, List<Word> words, int question, boolean correct) {
        this.mInflater = LayoutInflater.from(context);
        this.mContext = context;
        this.words = words;
        this.question = question;
        this.correct = correct;
    }

    // inflates the row layout from xml when needed
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.word, parent, false);
        return new WordAdapter.WordViewHolder(view);
    }

    // binds the data to the view and textview in each row
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        prepareWord((WordAdapter.WordViewHolder) holder, position);
    }

    // init prepare word
    private void prepareWord(WordAdapter.WordViewHolder holder, int pos) {
        // A new LetterAdapter is built on every bind, given question and the row position, and
        // takes correct as it stands at that moment.
        LetterAdapter lettersAdapter = new LetterAdapter(mContext, words.get(pos).letters, true, question, pos, correct);
        // Flexbox wraps the letters onto as many lines as needed, centred on the cross axis.
        FlexboxLayoutManager layoutManager = new FlexboxLayoutManager(mContext);
        layoutManager.setAlignItems(AlignItems.CENTER);

        holder.lettersGrid.setAdapter(lettersAdapter);
        holder.lettersGrid.setLayoutManager(layoutManager);

        lettersAdapter.setClickListener(this);
    }

    // total number of rows
    @Override
    public int getItemCount() {
        // A null word list yields zero rows.
        return words != null ? words.size() : 0;
    }

    @Override
    public void onLetterClick(View view, int letter, int question, int word) {
        // setClickListener must have been called before any letter can be clicked.
        mClickListener.onLetterWordClick(view, letter, question, word);
    }

    /**
     * This does not rebind. Rows already on screen keep the old value until the caller notifies
     * the adapter.
     */
    public void setCorrect(boolean correct) {
        this.correct = correct;
    }

    // stores and recycles views as they are scrolled off screen
    public static class WordViewHolder extends RecyclerView.ViewHolder {
        RecyclerView lettersGrid;

        WordViewHolder(View itemView) {
            super(itemView);
            lettersGrid = itemView.findViewById(R.id.lettersGrid);
        }
    }

    // allows clicks events to be caught
    public void setClickListener(WordAdapter.ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }

    // parent activity will implement this method to respond to click events
    public interface ItemClickListener {
        void onLetterWordClick(View view, int letter, int question, int word);
    }
}
