/*
 * Provides a framed image button with two click modes, chosen by whether an
 * OnCheckedChangeListener is set: with one, a click toggles the checked state; without one, a
 * click is forwarded to the IComDexButtonActionHandler. init inflates the layout and binds the
 * four ImageViews through ButterKnife, and setResources then supplies their drawables and decides
 * whether long press is offered. Clicks play a short shrink-and-restore scale on the icon, while a
 * long press plays a longer alpha sequence across all four images. One animatorSet field is shared
 * by click, long click and toggle, and its running state decides whether a click or long press
 * reaches the handler.
 */
package com.dornevia.comdex.ui.custom;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.Checkable;
import android.widget.FrameLayout;
import android.widget.ImageView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.dornevia.comdex.R;
import com.dornevia.comdex.model.IComDexButtonActionHandler;

public class ComDexButtonView extends FrameLayout implements View.OnLongClickListener, Checkable {

    /**
     * One stateless interpolator instance is shared by every animator of every button.
     */
    private static final LinearInterpolator LINEAR_INTERPOLATOR = new LinearInterpolator();

    /**
     * Package-visible rather than private so the ViewBinder can assign them; the three overlay
     * images change only through setResources and the animations below.
     */
    @Bind(R.id.ivComdexButton) ImageView ivComdexButton;
    @Bind(R.id.ivComdexButtonShadow) ImageView ivComdexButtonShadow;
    @Bind(R.id.ivComdexButtonActive) ImageView ivComdexButtonActive;
    @Bind(R.id.ivComdexButtonAlt) ImageView ivComdexButtonAlt;

    /**
     * Checked state, changed only through setChecked, which also mirrors it into the selected
     * state.
     */
    private boolean mChecked;
    private OnCheckedChangeListener mOnCheckedChangeListener;
    /**
     * Receives plain clicks and long presses; may stay null, in which case only the animations
     * run.
     */
    private IComDexButtonActionHandler comDexButtonActionHandler;
    /**
     * Last animation started by performClick, onLongClick or toggle; each cancels it before
     * replacing it, and performClick and onLongClick read isRunning to ignore input while it
     * plays.
     */
    private AnimatorSet animatorSet;

    public ComDexButtonView(Context context) {
        super(context);
        init();
    }

    public ComDexButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ComDexButtonView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * The four-argument FrameLayout constructor exists only from API 21, which is what the
     * annotation marks.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ComDexButtonView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Every constructor ends here, so the bound views are non-null before any other method runs.
     * Registering the long-click listener also makes the view long-clickable until setResources
     * decides otherwise.
     */
    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.com_dex_button, this, true);
        ButterKnife.bind(this);
        setClickable(true);
        setOnLongClickListener(this);
    }

    /**
     * The inner icon is enabled and disabled along with the frame so its own drawable state
     * follows.
     */
    @Override
    public void setEnabled(boolean enabled) {
        ivComdexButton.setEnabled(enabled);
        super.setEnabled(enabled);
    }

    /**
     * Full set of images: long press is enabled, since the long-press sequence fades the alt and
     * shadow images in and out.
     */
    public void setResources(int activeResId, int altResId, int shadowResId,  int iconResId) {
        ivComdexButtonActive.setImageResource(activeResId);
        ivComdexButtonAlt.setImageResource(altResId);
        ivComdexButtonShadow.setImageResource(shadowResId);
        ivComdexButton.setImageResource(iconResId);
        setLongClickable(true);
    }

    /**
     * Only the active and icon images are set and long press is switched off, so the framework no
     * longer calls onLongClick. Calling this after init overrides the long-clickable flag set
     * there.
     */
    public void setResources(int activeResId, int iconResId) {
        ivComdexButtonActive.setImageResource(activeResId);
        ivComdexButton.setImageResource(iconResId);
        setLongClickable(false);
    }

    /**
     * Both paths end with callOnClick, which only runs an attached View.OnClickListener, without
     * the sound or accessibility event a normal performClick adds.
     */
    @Override
    public boolean performClick() {
        if (mOnCheckedChangeListener != null) {
            toggle();
        } else {
            // While any animation of this view runs, including the 2150 ms long-press sequence,
            // the handler is skipped and no new animation starts, though the OnClickListener still
            // fires.
            if (animatorSet != null && animatorSet.isRunning()) {
                return super.callOnClick();
            }
            if (comDexButtonActionHandler != null) {
                comDexButtonActionHandler.onClick(this);
            }

            // Cancel before replacing so two sets never drive the icon scale at the same time.
            if (animatorSet != null) {
                animatorSet.cancel();
            }
            ivComdexButton.animate().cancel();

            animatorSet = new AnimatorSet();

            // Press bounce: both axes shrink from 1 to 0.9 during 0–100 ms, then the delayed pair
            // grows from 0.9 to 1 during 100–200 ms, so the icon is back at full size after 200
            // ms.
            ObjectAnimator nextProgramScaleYAnimatorUp = ObjectAnimator.ofFloat(ivComdexButton, View.SCALE_Y, 1f, 0.9f);
            nextProgramScaleYAnimatorUp.setDuration(100);
            nextProgramScaleYAnimatorUp.setInterpolator(LINEAR_INTERPOLATOR);

            ObjectAnimator nextProgramScaleXAnimatorUp = ObjectAnimator.ofFloat(ivComdexButton, View.SCALE_X, 1f, 0.9f);
            nextProgramScaleXAnimatorUp.setDuration(100);
            nextProgramScaleXAnimatorUp.setInterpolator(LINEAR_INTERPOLATOR);

            ObjectAnimator nextProgramScaleYAnimatorDown = ObjectAnimator.ofFloat(ivComdexButton, View.SCALE_Y, 0.9f, 1f);
            nextProgramScaleYAnimatorDown.setDuration(100);
            nextProgramScaleYAnimatorDown.setStartDelay(100);
            nextProgramScaleYAnimatorDown.setInterpolator(LINEAR_INTERPOLATOR);

            ObjectAnimator nextProgramScaleXAnimatorDown = ObjectAnimator.ofFloat(ivComdexButton, View.SCALE_X, 0.9f, 1f);
            nextProgramScaleXAnimatorDown.setDuration(100);
            nextProgramScaleXAnimatorDown.setStartDelay(100);
            nextProgramScaleXAnimatorDown.setInterpolator(LINEAR_INTERPOLATOR);

            animatorSet.playTogether(
                    nextProgramScaleYAnimatorUp,
                    nextProgramScaleXAnimatorUp,
                    nextProgramScaleYAnimatorDown,
                    nextProgramScaleXAnimatorDown
            );

            animatorSet.start();
        }
        return super.callOnClick();
    }

    /**
     * Long-press sequence, started only when no animation is running. Returning true in every case
     * consumes the long press, so the framework does not also deliver a click on release.
     */
    @Override
    public boolean onLongClick(View v) {
        if (animatorSet == null || !animatorSet.isRunning()) {
            if (comDexButtonActionHandler != null) {
                comDexButtonActionHandler.onLongClick(v);
            }

            if (animatorSet != null) {
                animatorSet.cancel();
            }
            // Clears any ViewPropertyAnimator on all four images so only the set below changes
            // their alpha.
            ivComdexButton.animate().cancel();
            ivComdexButtonShadow.animate().cancel();
            ivComdexButtonActive.animate().cancel();
            ivComdexButtonAlt.animate().cancel();

            animatorSet = new AnimatorSet();

            // Timeline, all linear: icon fades out 0–100 ms; active fades in 0–100 and out
            // 100–700; shadow fades in 350–950 and out 950–1550; alt blinks in 350–650, out
            // 650–950, in 1250–1550 and out 1550–1850; icon fades back in 1550–2150. The set runs
            // 2150 ms, the longest delay of 1550 plus a duration of 600.
            ObjectAnimator nextProgramAlphaAnimatorDown = ObjectAnimator.ofFloat(ivComdexButton, "alpha", 1f, 0f);
            nextProgramAlphaAnimatorDown.setDuration(100);
            nextProgramAlphaAnimatorDown.setInterpolator(LINEAR_INTERPOLATOR);

            ObjectAnimator nextProgramActiveAlphaAnimatorUP = ObjectAnimator.ofFloat(ivComdexButtonActive, "alpha", 0f, 1f);
            nextProgramActiveAlphaAnimatorUP.setDuration(100);
            nextProgramActiveAlphaAnimatorUP.setInterpolator(LINEAR_INTERPOLATOR);

            ObjectAnimator nextProgramActiveAlphaAnimatorDown = ObjectAnimator.ofFloat(ivComdexButtonActive, "alpha", 1f, 0f);
            nextProgramActiveAlphaAnimatorDown.setDuration(600);
            nextProgramActiveAlphaAnimatorDown.setStartDelay(100);
            nextProgramActiveAlphaAnimatorDown.setInterpolator(LINEAR_INTERPOLATOR);

            ObjectAnimator nextProgramShadowAlphaAnimatorUp = ObjectAnimator.ofFloat(ivComdexButtonShadow, "alpha", 0f, 1f);
            nextProgramShadowAlphaAnimatorUp.setDuration(600);
            nextProgramShadowAlphaAnimatorUp.setStartDelay(350);
            nextProgramShadowAlphaAnimatorUp.setInterpolator(LINEAR_INTERPOLATOR);

            ObjectAnimator nextProgramAltAnimatorUp = ObjectAnimator.ofFloat(ivComdexButtonAlt, "alpha", 0f, 1f);
            nextProgramAltAnimatorUp.setDuration(300);
            nextProgramAltAnimatorUp.setStartDelay(350);
            nextProgramAltAnimatorUp.setInterpolator(LINEAR_INTERPOLATOR);

            ObjectAnimator nextProgramAltAnimatorDown = ObjectAnimator.ofFloat(ivComdexButtonAlt, "alpha", 1f, 0f);
            nextProgramAltAnimatorDown.setDuration(300);
            nextProgramAltAnimatorDown.setStartDelay(650);
            nextProgramAltAnimatorDown.setInterpolator(LINEAR_INTERPOLATOR);

            ObjectAnimator nextProgramShadowAlphaAnimatorDown = ObjectAnimator.ofFloat(ivComdexButtonShadow, "alpha", 1f, 0f);
            nextProgramShadowAlphaAnimatorDown.setDuration(600);
            nextProgramShadowAlphaAnimatorDown.setStartDelay(950);
            nextProgramShadowAlphaAnimatorDown.setInterpolator(LINEAR_INTERPOLATOR);

            ObjectAnimator nextProgramAltAnimatorUp1 = ObjectAnimator.ofFloat(ivComdexButtonAlt, "alpha", 0f, 1f);
            nextProgramAltAnimatorUp1.setDuration(300);
            nextProgramAltAnimatorUp1.setStartDelay(1250);
            nextProgramAltAnimatorUp1.setInterpolator(LINEAR_INTERPOLATOR);

            ObjectAnimator nextProgramAltAnimatorDown1 = ObjectAnimator.ofFloat(ivComdexButtonAlt, "alpha", 1f, 0f);
            nextProgramAltAnimatorDown1.setDuration(300);
            nextProgramAltAnimatorDown1.setStartDelay(1550);
            nextProgramAltAnimatorDown1.setInterpolator(LINEAR_INTERPOLATOR);

            ObjectAnimator nextProgramAlphaAnimatorUp1 = ObjectAnimator.ofFloat(ivComdexButton, "alpha", 0f, 1f);
            nextProgramAlphaAnimatorUp1.setDuration(600);
            nextProgramAlphaAnimatorUp1.setStartDelay(1550);
            nextProgramAlphaAnimatorUp1.setInterpolator(LINEAR_INTERPOLATOR);

            animatorSet.playTogether(
                    nextProgramAlphaAnimatorDown,
                    nextProgramActiveAlphaAnimatorUP,
                    nextProgramActiveAlphaAnimatorDown,
                    nextProgramAltAnimatorUp,
                    nextProgramAltAnimatorDown,
                    nextProgramShadowAlphaAnimatorUp,
                    nextProgramShadowAlphaAnimatorDown,
                    nextProgramAltAnimatorUp1,
                    nextProgramAltAnimatorDown1,
                    nextProgramAlphaAnimatorUp1
            );

            animatorSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                }
            });

            animatorSet.start();
        }
        return true;
    }

    /**
     * Only a real change updates state and notifies; setting the same value again does nothing.
     * setSelected plus refreshDrawableState let selector drawables follow the checked state.
     */
    @Override
    public void setChecked(boolean checked) {
        if (checked != mChecked) {
            mChecked = checked;
            setSelected(checked);
            refreshDrawableState();
            if (mOnCheckedChangeListener != null) {
                mOnCheckedChangeListener.onCheckedChanged(this, checked);
            }
        }
    }

    @Override
    public boolean isChecked() {
        return mChecked;
    }

    /**
     * Called from performClick when a checked listener is set. Unlike the plain click path it
     * ignores whether an animation is running: it cancels any current one, plays the same 200 ms
     * bounce, then flips the state, so the listener fires after the bounce has started.
     */
    @Override
    public void toggle() {
        if (animatorSet != null) {
            animatorSet.cancel();
        }
        ivComdexButton.animate().cancel();

        animatorSet = new AnimatorSet();

        ObjectAnimator nextProgramScaleYAnimatorUp = ObjectAnimator.ofFloat(ivComdexButton, View.SCALE_Y, 1f, 0.9f);
        nextProgramScaleYAnimatorUp.setDuration(100);
        nextProgramScaleYAnimatorUp.setInterpolator(LINEAR_INTERPOLATOR);

        ObjectAnimator nextProgramScaleXAnimatorUp = ObjectAnimator.ofFloat(ivComdexButton, View.SCALE_X, 1f, 0.9f);
        nextProgramScaleXAnimatorUp.setDuration(100);
        nextProgramScaleXAnimatorUp.setInterpolator(LINEAR_INTERPOLATOR);

        ObjectAnimator nextProgramScaleYAnimatorDown = ObjectAnimator.ofFloat(ivComdexButton, View.SCALE_Y, 0.9f, 1f);
        nextProgramScaleYAnimatorDown.setDuration(100);
        nextProgramScaleYAnimatorDown.setStartDelay(100);
        nextProgramScaleYAnimatorDown.setInterpolator(LINEAR_INTERPOLATOR);

        ObjectAnimator nextProgramScaleXAnimatorDown = ObjectAnimator.ofFloat(ivComdexButton, View.SCALE_X, 0.9f, 1f);
        nextProgramScaleXAnimatorDown.setDuration(100);
        nextProgramScaleXAnimatorDown.setStartDelay(100);
        nextProgramScaleXAnimatorDown.setInterpolator(LINEAR_INTERPOLATOR);

        animatorSet.playTogether(
                nextProgramScaleYAnimatorUp,
                nextProgramScaleXAnimatorUp,
                nextProgramScaleYAnimatorDown,
                nextProgramScaleXAnimatorDown
        );

        animatorSet.start();
        setChecked(!mChecked);
    }

    /**
     * Called from setChecked with this view and its new state, only when the state actually
     * changes.
     */
    public interface OnCheckedChangeListener {
        void onCheckedChanged(ComDexButtonView buttonView, boolean isChecked);
    }

    /**
     * A non-null listener switches performClick to toggle mode; passing null returns it to
     * forwarding clicks to the action handler.
     */
    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        mOnCheckedChangeListener = listener;
    }

    /**
     * Clicks reach this handler only while no checked listener is set; long presses reach it in
     * either mode.
     */
    public void setComDexButtonActionHandler(IComDexButtonActionHandler comDexButtonActionHandler) {
        this.comDexButtonActionHandler = comDexButtonActionHandler;
    }

}
