/*
 * A floating action button that shows either its icon and label or the icon alone, by applying the
 * constraints of the extended or collapsed layout to an inner ConstraintLayout. update stores the
 * icon and text, loads the drawable, and re-applies whichever mode isExtended reports from the
 * button's current width. setExtended reuses that drawable, so update is expected to run first. A
 * content change while collapsed also plays a short back-and-forth rotation of the container
 * around its vertical axis.
 */
package com.seldator.magnifierplus.ui;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.google.android.material.button.MaterialButton;
import com.seldator.magnifierplus.R;

/**
 * A button that switches between an extended mode, showing icon and text,
 * and a collapsed mode, showing only the icon.
 * Changing the icon requires updating its image and text and
 * re-applying the extended or collapsed layout.
 * This class abstracts away all of these details.
 */
public class FabIconAnimator extends FrameLayout {
    private static final float TWITCH_START = 0.0f;
    private static final float TWITCH_END = 20f;
    private static final String ROTATION_Y_PROPERTY = "rotationY";
    private static final int DURATION = 200;
    private final ConstraintLayout container;
    private final MaterialButton button;
    private Drawable mDrawableIcon;
    private static final float ICON_SIZE = 34f;
    private static final float INSET_SIZE = 8f;

    private int currentIcon;
    private int currentText;

    public FabIconAnimator(final Context context) {
        this(context, null);
    }

    public FabIconAnimator(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FabIconAnimator(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        inflate(context, R.layout.fab_collapsed, this);
        container = findViewById(R.id.extend_fab_container);
        button = findViewById(R.id.fab);
    }

    public void update(final int icon, final int txt) {
        // A call with the same icon and text as last time does not force the extended layout to be
        // re-applied.
        boolean sameStateUpdate = this.currentIcon == icon && this.currentText == txt;
        this.currentIcon = icon;
        this.currentText = txt;
        animateChange(icon, txt, sameStateUpdate);
    }

    public void setExtended(boolean extended) {
        setExtended(extended, false);
    }

    /**
     * The listener is attached to the inner button, which receives the clicks, rather than to this
     * frame; null removes it.
     */
    public void setOnClickListener(final OnClickListener clickListener) {
        if (clickListener == null) {
            button.setOnClickListener(null);
            return;
        }
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                clickListener.onClick(v);
            }
        });
    }

    public boolean isExtended() {
        // Only a width equal to the collapsed dimension counts as collapsed; any other width,
        // including a wrap or match constant, reads as extended.
        return button.getLayoutParams().width !=
                button.getResources().getDimensionPixelSize(R.dimen.triple_and_half_margin);
    }

    private void animateChange(final int icon, final int txt, boolean sameStateUpdate) {
        // The mode is read before anything changes, so the update keeps the button in its current
        // mode.
        boolean isExtended = isExtended();
        button.setText(txt);
        mDrawableIcon = getResources().getDrawable(icon);

        //Resize drawable icon and use proper gravity to make the icon look more elegant
        int insetLength = dp(INSET_SIZE);
        // Insets the icon by the full inset on the left, by half at the top and bottom, and not at
        // all on the right; at a density of 2, 8 dp gives 16, 8, 0 and 8 pixels and a 68 pixel
        // icon.
        InsetDrawable iconDrawable = new InsetDrawable(mDrawableIcon, insetLength, insetLength/2,
                0, insetLength/2);
        button.setIcon(iconDrawable);
        int iconSize = dp(ICON_SIZE);
        button.setIconSize(iconSize);
        button.setIconGravity(MaterialButton.ICON_GRAVITY_TEXT_START);

        // Passing the inverse of sameStateUpdate forces an already extended button to reapply its
        // layout when the icon or text changed.
        setExtended(isExtended, !sameStateUpdate);
        if (!isExtended) {
            twitch();
        }
    }

    /**
     * Converts density-independent pixels to pixels and truncates the fraction; 8 dp at density
     * 1.5 gives 12.
     */
    private int dp(float size) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                size, getResources().getDisplayMetrics());
    }

    private void setExtended(boolean tryExpansion, boolean forceAnimation) {
        // Only a redundant expansion is skipped; collapsing always reapplies the collapsed
        // constraints and icon.
        if (tryExpansion && isExtended() && !forceAnimation) {
            return;
        }
        ConstraintSet set = new ConstraintSet();
        // Copies the constraints from the chosen layout resource so that applyTo can switch the
        // container to it.
        set.clone(container.getContext(),
                tryExpansion ? R.layout.fab_extended : R.layout.fab_collapsed);
        if (tryExpansion) {
            //Resize drawable icon and use proper gravity to make the icon look more elegant
            int insetLength = dp(4f);
            InsetDrawable iconDrawable = new InsetDrawable(mDrawableIcon, insetLength, insetLength/2,
                    0, insetLength/2);
            button.setIcon(iconDrawable);
            int iconSize = dp(30f);
            button.setIconSize(iconSize);
            button.setText(currentText);
            // RTL direction moves the text start to the right, so TEXT_START gravity places the
            // icon to the right of the label in the extended button.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                button.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            }
        } else {
            //Resize drawable icon and use proper gravity to make the icon look more elegant
            int insetLength = dp(INSET_SIZE);
            InsetDrawable iconDrawable =
                    new InsetDrawable(mDrawableIcon, insetLength, insetLength/2,0, insetLength/2);
            button.setIcon(iconDrawable);
            int iconSize = dp(ICON_SIZE);
            button.setIconSize(iconSize);
            button.setText("");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                // Collapsed mode goes back to the layout direction of the parent.
                button.setLayoutDirection(View.LAYOUT_DIRECTION_INHERIT);
            }
        }
        set.applyTo(container);
    }

    private void twitch() {
        AnimatorSet twitchSet = new AnimatorSet();
        ObjectAnimator animOne = animateProperty(ROTATION_Y_PROPERTY, TWITCH_START, TWITCH_END);
        ObjectAnimator animTwo = animateProperty(ROTATION_Y_PROPERTY, TWITCH_END, TWITCH_START);
        // The return rotation starts when the first one ends, so the twitch turns the container to
        // 20 degrees and back over 400 ms.
        twitchSet.play(animTwo).after(animOne);
        twitchSet.start();
    }

    private ObjectAnimator animateProperty(String property, float start,
                                                  float end) {
        // Animates the container rather than the button, so the whole button and its constraints
        // rotate together.
        ObjectAnimator animation = ObjectAnimator.ofFloat(container, property, start, end);
        animation.setDuration(DURATION);
        return animation;
    }
}
