/*
 * Adapts one Question's answers to a RecyclerView, choosing per row between a plain answer layout
 * and a poll results layout. getItemViewType picks the layout from the question type string and
 * whether the question has a selected answer, onCreateViewHolder inflates the matching holder, and
 * onBindViewHolder passes it to preparePoll or prepareAnswer. A tap on a plain row goes to the
 * registered ItemClickListener with the row position and the question number, then every row is
 * rebound so colours and layout follow the question's new state. Poll rows animate their
 * percentage text and progress bar, using a ValueAnimator and ProgressBarAnimation.
 */
package pl.raldavel.samequizy;

import android.animation.ValueAnimator;
import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public class AnswersRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Question mData;
    private LayoutInflater mInflater;
    private ItemClickListener mClickListener;

    /**
     * Question number from the constructor, passed unchanged to the click listener so the caller
     * knows which question the tap belongs to.
     */
    private int question;
    private Context mContext;
    /**
     * Compared against "poll", "trivia", "survive" and "timetest" to choose the layout, the image
     * loading and the result colours.
     */
    private String qtype;


    // data is passed into the constructor
    public AnswersRecyclerViewAdapter(Context context, Question data, int question, String qtype) {
        this.mInflater = LayoutInflater.from(context);
        this.mContext = context;
        this.mData = data;
        this.question = question;
        this.qtype = qtype;
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView textView;
        public ImageView imageView;

        public ViewHolder(View itemView) {
            super(itemView);
            textView = itemView.findViewById(R.id.answer_text);
            imageView = itemView.findViewById(R.id.answer_image);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the row is being
            // removed. The rebind covers all rows, not just this one, because the Question's
            // selected and locked state sets every row's colour and, for polls, the layout that
            // getItemViewType returns.
            if (mClickListener != null) mClickListener.onItemClick(view, getAdapterPosition(), question);
            notifyDataSetChanged();
        }
    }

    public class PollViewHolder extends RecyclerView.ViewHolder {
        public TextView textView;
        public TextView percent;
        public TextView voteCount;
        public TextView voteCountNoImage;
        public ImageView imageView;
        public ProgressBar pollProgressBar;

        public PollViewHolder(View itemView) {
            super(itemView);
            textView = itemView.findViewById(R.id.answer_text);
            imageView = itemView.findViewById(R.id.answer_image);
            percent = itemView.findViewById(R.id.percent);
            voteCount = itemView.findViewById(R.id.vote_count);
            voteCountNoImage = itemView.findViewById(R.id.vote_count_noimage);
            pollProgressBar = itemView.findViewById(R.id.pollProgressBar);
        }
    }

    public interface ItemClickListener {
        void onItemClick(View view, int position, int question);
    }

    @Override
    public int getItemCount() {
        // getItem, getItemId and both bind methods index this same answers list, so their
        // positions stay in range only while the list is unchanged between notifications.
        return mData.getAnswers().size();
    }

    public Answer getItem(int id) {
        return mData.getAnswers().get(id);
    }

    // let activity set parent click listener
    public void setClickListener(ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }

    @Override
    public long getItemId(int position) {
        // Answer ids are strings parsed as base-10 longs, so a non-numeric id throws
        // NumberFormatException. RecyclerView uses this only when stable ids are enabled.
        return Long.parseLong(mData.getAnswers().get(position).getId(), 10);
    }

    @Override
    public int getItemViewType(int position) {
        // 1: the poll results layout, once an answer of a poll is selected; 0: the plain answer layout.
        return qtype.equals("poll") && mData.getSelectedAnswer() != null ? 1 : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        RecyclerView.ViewHolder viewHolder;
        View view;
        // viewType 1 pairs answer_poll with PollViewHolder; any other value pairs answer with the
        // clickable ViewHolder. PollViewHolder sets no click listener, so poll result rows do not
        // react to taps.
        if (viewType == 1) {
            view = mInflater.inflate(R.layout.answer_poll, parent, false);
            viewHolder = new PollViewHolder(view);
        } else {
            view = mInflater.inflate(R.layout.answer, parent, false);
            viewHolder = new ViewHolder(view);
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {

        // Dispatches by holder class; this matches the view type because onCreateViewHolder pairs
        // each layout with exactly one holder class.
        if (holder instanceof PollViewHolder) {
            preparePoll((PollViewHolder) holder, position);
        } else {
            prepareAnswer((ViewHolder) holder, position);
        }
    }

    void preparePoll(final PollViewHolder holder, final int position) {

        Answer answer = mData.getAnswers().get(position);
        // With an image, the count shows in voteCount; without one, it shows in voteCountNoImage,
        // so exactly one of the two count views is visible.
        if (answer.getImage() != null && answer.getImage().length() != 0) {
            holder.imageView.setVisibility(View.VISIBLE);
            holder.voteCount.setVisibility(View.VISIBLE);
            holder.voteCountNoImage.setVisibility(View.GONE);
            GlideApp.with(mContext).load(answer.getImage())
                    .placeholder(R.drawable.pixel)
                    .override(250, 175)
                    .thumbnail(0.1f)
                    .fitCenter()
                    .dontAnimate()
                    .into(holder.imageView);
        } else {
            holder.imageView.setVisibility(View.GONE);
            holder.voteCount.setVisibility(View.GONE);
            holder.voteCountNoImage.setVisibility(View.VISIBLE);
        }

        // isSelected returns a Boolean that may be null, which counts as not selected.
        if (answer.isSelected() != null && answer.isSelected()) {
            holder.itemView.setBackgroundResource(R.drawable.answer_bg_selected_poll);
        }

        if (answer.getText() != null && answer.getText().length() != 0) {
            // Only escaped quotes (backslash then quote) are unescaped before HTML parsing; other
            // backslashes stay, unlike prepareAnswer, which strips them all.
            CharSequence text = Html.fromHtml(answer.getText().replace("\\\"", "\""));
            holder.textView.setText(text);
            holder.textView.setVisibility(View.VISIBLE);
        } else {
            holder.textView.setVisibility(View.GONE);
        }

        // Both count views get the same text, because the image check above decides which one is
        // visible.
        holder.voteCount.setText(String.format(mContext.getResources().getString(R.string.votes),answer.getVoteCount()));
        holder.voteCountNoImage.setText(String.format(mContext.getResources().getString(R.string.votes),answer.getVoteCount()));


        // The share is computed in double and rounded to a whole percent. For example, 3 votes out
        // of a sum of 12 gives 3/12*100 = 25, and the text counts up from 0 to 25 over one second.
        ValueAnimator valueAnimator = ValueAnimator.ofInt(0, (int)Math.round((double)answer.getVoteCount()/(double)mData.getVoteCountSum()*100));
        valueAnimator.setDuration(1000);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // For ofInt, the animated value is an Integer; it is turned into a String and back
                // before being formatted with the percent resource.
                holder.percent.setText(String.format(mContext.getResources().getString(R.string.percent),Integer.valueOf(animation.getAnimatedValue().toString())));
            }
        });
        valueAnimator.start();


        // The bar is first set to the percentage, then the animation below restarts it from 0 and
        // ends at ten times the percentage, for example 250 for 25 percent.
        holder.pollProgressBar.setProgress((int)Math.round((double)answer.getVoteCount()/(double)mData.getVoteCountSum()*100));

        ProgressBarAnimation anim = new ProgressBarAnimation(holder.pollProgressBar, 0, (int)Math.round((double)answer.getVoteCount()/(double)mData.getVoteCountSum()*100)*10);
        anim.setDuration(1000);
        holder.pollProgressBar.startAnimation(anim);

    }

    void prepareAnswer(ViewHolder holder, int position) {

        // Tracks what the row shows: "both" by default, "text" when there is no image, and "image"
        // when there is no text. A row with neither ends as "image". Only "text" picks the plain
        // backgrounds; any other value picks the _img variants.
        String display="both";
        Answer answer = mData.getAnswers().get(position);

        if (answer.getImage() != null && answer.getImage().length() != 0) {
            holder.imageView.setVisibility(View.VISIBLE);
            // Poll answers on this layout (before a selection) load at a fixed 250x175 with no
            // placeholder, the same size as the results layout. Other types load at the view's
            // size and show the pixel placeholder.
            if(qtype.equals("poll")) {
                GlideApp.with(mContext).load(answer.getImage())
                        .thumbnail(0.1f)
                        .override(250, 175)
                        .fitCenter()
                        .dontAnimate()
                        .into(holder.imageView);
            } else {
                GlideApp.with(mContext).load(answer.getImage())
                        .placeholder(R.drawable.pixel)
                        .thumbnail(0.1f)
                        .fitCenter()
                        .dontAnimate()
                        .into(holder.imageView);
            }

        } else {
            holder.imageView.setVisibility(View.GONE);
            holder.itemView.setBackgroundResource(R.drawable.answer_bg);
            display="text";
        }

        if (answer.getText() != null && answer.getText().length() != 0) {
            // Every backslash is removed before HTML parsing.
            CharSequence text = Html.fromHtml(answer.getText().replace("\\", ""));
            holder.textView.setText(text);
            holder.textView.setVisibility(View.VISIBLE);
        } else {
            holder.textView.setVisibility(View.GONE);
            display="image";
        }

        // Result colouring starts only once an answer is selected or the question is locked.
        // Before that, the row keeps what its layout and the image branch above set.
        if (mData.getSelectedAnswer() != null || mData.isAnswerLocked()) {
            // result

            // trivia || survive || timetest
            if (qtype.equals("trivia") || qtype.equals("survive") || qtype.equals("timetest")  ) {
                if (answer.isSelected() != null && answer.isSelected()) {
                    if (answer.getCorrect().equals("1")) {
                        if (display.equals("text")) {
                            holder.itemView.setBackgroundResource(R.drawable.answer_bg_correct);
                        } else {
                            holder.itemView.setBackgroundResource(R.drawable.answer_bg_img_correct);
                        }
                    } else {
                        if (display.equals("text")) {
                            holder.itemView.setBackgroundResource(R.drawable.answer_bg_wrong);
                        } else {
                            holder.itemView.setBackgroundResource(R.drawable.answer_bg_img_wrong);
                        }
                    }
                } else if (answer.getCorrect().equals("1") &&
                        (qtype.equals("trivia") || qtype.equals("timetest")) ) {

                    if (display.equals("text")) {
                        holder.itemView.setBackgroundResource(R.drawable.answer_bg_correct);
                    } else {
                        holder.itemView.setBackgroundResource(R.drawable.answer_bg_img_correct);
                    }

                } else if (qtype.equals("timetest") && mData.getSelectedAnswer() == null &&
                        mData.isAnswerLocked() && mData.isNoAnswerSelected()) {
                    if (display.equals("text")) {
                        holder.itemView.setBackgroundResource(R.drawable.answer_bg_wrong);
                    } else {
                        holder.itemView.setBackgroundResource(R.drawable.answer_bg_img_wrong);
                    }
                } else {
                    // All remaining rows are dimmed to 60 percent opacity.
                    holder.itemView.setAlpha(0.6f);
                }
            } else {
                // getCorrect is not consulted here. The selected row is highlighted at full
                // opacity, and every other row gets the base background at 60 percent opacity.
                if (answer.isSelected() != null && answer.isSelected()) {
                    if (display.equals("text")) {
                        holder.itemView.setBackgroundResource(R.drawable.answer_bg_selected);
                    } else {
                        holder.itemView.setBackgroundResource(R.drawable.answer_bg_img_selected);
                    }
                    holder.itemView.setAlpha(1.0f);
                } else {
                    if (display.equals("text")) {
                        holder.itemView.setBackgroundResource(R.drawable.answer_bg);
                    } else {
                        holder.itemView.setBackgroundResource(R.drawable.answer_bg_img);
                    }
                    holder.itemView.setAlpha(0.6f);
                }
            }
        }
    }

    /**
     * Moves a ProgressBar's progress linearly from the from value to the to value as the animation
     * runs, truncating each step to an int.
     */
    public class ProgressBarAnimation extends Animation {
        private ProgressBar progressBar;
        private float from;
        private float  to;

        public ProgressBarAnimation(ProgressBar progressBar, float from, float to) {
            super();
            this.progressBar = progressBar;
            this.from = from;
            this.to = to;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            super.applyTransformation(interpolatedTime, t);
            // For example, from 0 to 250 at interpolatedTime 0.4 gives 100.
            float value = from + (to - from) * interpolatedTime;
            progressBar.setProgress((int) value);
        }

    }
}
