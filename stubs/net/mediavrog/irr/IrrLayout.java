// Stand-in for the rate reminder library net.mediavrog.irr, which no registry here serves (see
// README): it counts the app's starts and asks for a rating once they reach a threshold.
// The layout holds a question and two buttons, Rate and Feedback, which call the listener.
package net.mediavrog.irr;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class IrrLayout extends LinearLayout {

    public interface OnUserActionListener {
        void onRate(Context context);

        void onFeedback(Context context);
    }

    private OnUserActionListener mListener;

    public IrrLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setBackgroundColor(Color.DKGRAY);
        TextView question = new TextView(context);
        question.setText("Enjoying the app?");
        question.setTextColor(Color.WHITE);
        addView(question, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        addView(button(context, "Rate", true));
        addView(button(context, "Feedback", false));
        setVisibility(GONE);
    }

    public void setOnUserActionListener(OnUserActionListener listener) {
        mListener = listener;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        setVisibility(DefaultRuleEngine.shouldAsk(getContext()) ? VISIBLE : GONE);
    }

    private Button button(Context context, String text, final boolean rate) {
        Button button = new Button(context);
        button.setText(text);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                DefaultRuleEngine.markAnswered(getContext());
                setVisibility(GONE);
                if (mListener == null) return;
                if (rate) {
                    mListener.onRate(getContext());
                } else {
                    mListener.onFeedback(getContext());
                }
            }
        });
        return button;
    }
}
