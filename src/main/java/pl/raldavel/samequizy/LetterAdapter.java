/*
 * RecyclerView adapter that shows a list of Letter objects as tiles, choosing the word layout or
 * the loose-letter layout from inWord. Each bind sets the shown character, hides hidden letters
 * and picks a background: the adapter-wide correct flag wins over a letter's uncovered flag. Taps
 * go to one ItemClickListener together with the question and word indexes given to the
 * constructor, so one listener can serve many adapters.
 */
package pl.raldavel.samequizy;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class LetterAdapter extends RecyclerView.Adapter<LetterAdapter.LetterViewHolder> {

    private List<Letter> letters;
    private LayoutInflater mInflater;
    private ItemClickListener mClickListener;
    private Context mContext;
    private boolean inWord;
    private int question;
    /**
     * -1 when built with the four-argument constructor.
     */
    private int word;

    private boolean correct;

    LetterAdapter(Context context, List<Letter> data, boolean inWord, int question, int word, boolean correct) {
        this.mInflater = LayoutInflater.from(context);
        this.mContext = context;
        this.letters = data;
        this.inWord = inWord;
        this.question = question;
        this.word = word;
        this.correct = correct;
    }

    LetterAdapter(Context context, List<Letter> data, boolean inWord, int question, int word) {
        this(context, data, inWord, question, word, false);
    }

    LetterAdapter(Context context, List<Letter> data, boolean inWord, int question) {
        this(context, data, inWord, question, -1, false);
    }

    /**
     * viewType is ignored; both layouts must have a TextView as their root, because the holder
     * casts to it.
     */
    @Override
    public LetterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view;
        LetterViewHolder viewHolder = null;

        if(this.inWord) {
            view = mInflater.inflate(R.layout.letter_in_word, parent, false);
            viewHolder = new LetterViewHolder(view);
        }
        else {
            view = mInflater.inflate(R.layout.letter, parent, false);
            viewHolder = new LetterViewHolder(view);
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(LetterViewHolder holder, int position) {
        // If the position is out of range or the letter is null, binding is skipped and a recycled
        // view keeps its old content.
        if(letters != null && letters.size() > position && letters.get(position) != null) {
            holder.textView.setText(String.valueOf(letters.get(position).displayed));

            if (letters.get(position).hidden) {
                // INVISIBLE rather than GONE keeps the tile's space, so the other letters do not
                // shift.
                holder.textView.setVisibility(View.INVISIBLE);
            } else {
                holder.textView.setVisibility(View.VISIBLE);
            }

            // Order matters: with correct true, an uncovered letter still gets the correct
            // background.
            if (correct) {
                holder.textView.setBackground(mContext.getResources().getDrawable(R.drawable.letter_bg_correct));
            } else if (letters.get(position).uncovered) {
                holder.textView.setBackground(mContext.getResources().getDrawable(R.drawable.letter_bg_locked));
            } else {
                holder.textView.setBackground(mContext.getResources().getDrawable(R.drawable.letter_bg));
            }
        }
    }

    @Override
    public int getItemCount() {
        if(letters != null){
            return letters.size();
        }
        else {
            return 0;
        }
    }

    /**
     * Does not notify; views change only after the caller triggers a rebind.
     */
    public void setCorrect(boolean correct) {
        this.correct = correct;
    }

    public class LetterViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView textView;

        LetterViewHolder(View itemView) {
            super(itemView);
            textView = (TextView) itemView;
            textView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
                // setClickListener must be called before any tap; getAdapterPosition can be
                // RecyclerView.NO_POSITION (-1) while the layout is changing.
                mClickListener.onLetterClick(view, getAdapterPosition(), question, word);
        }
    }

    public interface ItemClickListener {
        void onLetterClick(View view, int position, int question, int word);
    }

    public void setClickListener(ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }
}
