/*
 * Shows a rating prompt in a DialogFragment. Stars 2 to 5 fade in one by one while a hand image
 * slides onto star 5, and this repeats until the dialog is dismissed. Creation goes through
 * newInstance, whose "from" argument tags the analytics events. Tapping stars 1 to 4 opens
 * RateUsActivity with that count, while star 5 opens the app's market page instead. Both paths
 * clear the "key_is_show_star_us_dialog_guide" flag and dismiss the dialog, and onDismiss stops
 * the animation loop before telling the optional DismissListener.
 */
package com.dalrerio.browser.other.rate;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.dalrerio.browser.FocusApplication;
import com.dalrerio.browser.utils.AnalyzeUtil;
import com.dalrerio.browser.utils.Preferences;
import com.dalrerio.web.browser.internet.privacy.browser.pro.R;

public class RateUsDialog extends DialogFragment {

    /**
     * Star 1 is not kept as a field because it never animates. Stars 2 to 5 and the hand are read
     * again on every animation cycle.
     */
    private ImageView mHandImg, mStarImg2, mStarImg3, mStarImg4, mStarImg5;
    private LinearLayout mStarRoot;
    /**
     * Source label from the "from" argument, used as the prefix of the click event name.
     */
    private String fromWhere = "";

    private DismissListener listener;
    /**
     * Kept so onDismiss can strip the listener that starts the fade-out and, through it, the next
     * cycle.
     */
    private AnimatorSet translateSet;
    private Runnable toastRunnable = () -> Toast.makeText(
            FocusApplication.getAppContext(), R.string.slide_up_and_leave_your_comments, Toast.LENGTH_LONG).show();
    /**
     * A single stored instance, so the same Runnable posted in onViewCreated can be removed from
     * MainHandler in onDismiss.
     */
    private Runnable animateRunnable = this::animateStar;

    /**
     * Use this factory rather than the constructor, because onViewCreated reads the "from"
     * argument from the Bundle set here.
     */
    public static RateUsDialog newInstance(String from) {
        Bundle bundle = new Bundle();
        bundle.putString("from", from);
        RateUsDialog fragment = new RateUsDialog();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onStart() {
        super.onStart();

        // The dialog spans the screen width minus the margin on each side, with its height
        // wrapping the content. For example, a 1080 px wide screen with a 48 px margin gives 1080
        // - 96 = 984 px.
        float padding = getResources().getDimension(R.dimen.rate_us_margin);
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        getDialog().getWindow().setLayout((int) (dm.widthPixels - 2 * padding), ViewGroup.LayoutParams.WRAP_CONTENT);
        // Touches outside the window no longer dismiss the dialog.
        getDialog().setCanceledOnTouchOutside(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_rate_us, container, false);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Removes the title bar. requestFeature has to run before the dialog's content is set,
        // which is why it runs here rather than in onStart.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mHandImg = view.findViewById(com.dalrerio.browser.R.id.img_hand);
        ImageView starImg1 = view.findViewById(com.dalrerio.browser.R.id.img_star1);
        mStarImg2 = view.findViewById(com.dalrerio.browser.R.id.img_star2);
        mStarImg3 = view.findViewById(com.dalrerio.browser.R.id.img_star3);
        mStarImg4 = view.findViewById(com.dalrerio.browser.R.id.img_star4);
        mStarImg5 = view.findViewById(com.dalrerio.browser.R.id.img_star5);
        mStarRoot = view.findViewById(com.dalrerio.browser.R.id.ll_star);
        ImageView imgClose = view.findViewById(com.dalrerio.browser.R.id.img_close);
        imgClose.setOnClickListener((v) -> {
            dismiss();
        });
        starImg1.setOnClickListener((v) -> {
            starOnClick(1);
        });
        mStarImg2.setOnClickListener((v) -> {
            starOnClick(2);
        });
        mStarImg3.setOnClickListener((v) -> {
            starOnClick(3);
        });
        mStarImg4.setOnClickListener((v) -> {
            starOnClick(4);
        });
        mStarImg5.setOnClickListener((v) -> {
            starOnClick(5);
        });

        // Stars 2 to 5 start hidden so the first fade-in pass reveals them. Star 1 stays visible
        // throughout.
        mStarImg2.setAlpha(0f);
        mStarImg3.setAlpha(0f);
        mStarImg4.setAlpha(0f);
        mStarImg5.setAlpha(0f);
        // The first cycle starts after 500 ms, because animateStar reads view positions and sizes
        // that are only known once layout has run.
        MainHandler.postDelay(animateRunnable, 500);
        fromWhere = getArguments().getString("from");

    }

    /**
     * Logs the tap under the "from" label with the star count. It then sends 1 to 4 to the
     * feedback screen and anything else, which here is only 5, to the market.
     */
    private void starOnClick(int stars) {
        AnalyzeUtil.sendEventUI("rate_us_guide", fromWhere + "_click", String.valueOf(stars));
        if (stars == 1 || stars == 2 || stars == 3 || stars == 4) {
            toRateUsActivity(stars);
        } else {
            goToMarket();
        }
    }

    /**
     * The toast is posted through MainHandler with a 1000 ms delay, so it is scheduled apart from
     * the dialog, which is dismissed right after.
     */
    private void goToMarket() {
        Preferences.setBoolean("key_is_show_star_us_dialog_guide", false);
        AnalyzeUtil.sendEventUI("rate_us_5_star");
        Utils.searchMarket(getActivity(), "market://details?id=" + getActivity().getPackageName(), true);
        MainHandler.postDelay(toastRunnable, 1000);
        dismiss();
    }

    /**
     * Passes the count as "key_rate_us_star", which RateUsActivity reads to preset its stars and
     * caption.
     */
    private void toRateUsActivity(int stars) {
        Preferences.setBoolean("key_is_show_star_us_dialog_guide", false);
        AnalyzeUtil.sendEventUI("rate_us_under_4_star");
        Intent intent = new Intent(getActivity(), RateUsActivity.class);
        intent.putExtra("key_rate_us_star", stars);
        startActivity(intent);
        dismiss();
    }

    /**
     * 星星动画
     */
    private void animateStar() {
        // Runs one cycle. Stars 2 to 5 fade in for 250 ms each (1000 ms in all), then translateSet
        // moves, fades in and shrinks the hand. When that ends, stars 2 to 5 fade out over 500 ms,
        // and the end of star 5's fade-out calls animateStar again, so the loop runs until
        // onDismiss removes the listeners.
        AnimatorSet starAnimSet = new AnimatorSet();

        ObjectAnimator starAnim2Alpha = ObjectAnimator.ofFloat(mStarImg2, "alpha", 0f, 1f);
        starAnim2Alpha.setDuration(250);

        ObjectAnimator starAnim3Alpha = ObjectAnimator.ofFloat(mStarImg3, "alpha", 0f, 1f);
        starAnim3Alpha.setDuration(250);

        ObjectAnimator starAnim4Alpha = ObjectAnimator.ofFloat(mStarImg4, "alpha", 0f, 1f);
        starAnim4Alpha.setDuration(250);

        ObjectAnimator starAnim5Alpha = ObjectAnimator.ofFloat(mStarImg5, "alpha", 0f, 1f);
        starAnim5Alpha.setDuration(250);

        // The horizontal path runs from the star row's right edge to half a star width inside it.
        // For example, a right edge of 600 and a star width of 80 give 600 to 560, which is the
        // centre of star 5 when it ends the row.
        ObjectAnimator handAnimX = RateAnimator.getTranslateXAnimator(mHandImg, mStarRoot.getRight(), mStarRoot.getRight() - mStarImg5.getWidth() / 2);
        // The vertical path starts one hand height below the row's bottom and ends half a star
        // height below its top, so the hand rises onto the stars.
        ObjectAnimator handAnimY = RateAnimator.getTranslateYAnimator(mHandImg, mStarRoot.getBottom() + mHandImg.getHeight(), mStarRoot.getTop() + mStarImg5.getHeight() / 2);

        ObjectAnimator handAnimAlpha = RateAnimator.getAlphaAnimator(mHandImg, 0f, 1f);
        // Both axes scale from 1 to 0.8 together, so the hand shrinks evenly while it moves.
        ObjectAnimator handAnimScaleX = RateAnimator.getScaleXAnimator(mHandImg, 1f, 0.8f);
        ObjectAnimator handAnimScaleY = RateAnimator.getScaleYAnimator(mHandImg, 1f, 0.8f);
        AnimatorSet handAnimScale = new AnimatorSet();
        handAnimScale.playTogether(handAnimScaleX, handAnimScaleY);
        translateSet = new AnimatorSet();
        translateSet.play(handAnimX).with(handAnimY).with(handAnimAlpha).with(handAnimScale);
        translateSet.addListener(new SimpleAnimationListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Only star 5's fade-out carries a listener, so exactly one new cycle starts per
                // pass even though four fades run at once.
                mStarImg2.animate().alpha(0f).setDuration(500).start();
                mStarImg3.animate().alpha(0f).setDuration(500).start();
                mStarImg4.animate().alpha(0f).setDuration(500).start();
                mStarImg5.animate().alpha(0f).setDuration(500).setListener(new SimpleAnimationListener() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        animateStar();
                    }
                }).start();
            }
        });
        // translateSet runs last, only after star 5 is fully visible.
        starAnimSet.playSequentially(starAnim2Alpha, starAnim3Alpha, starAnim4Alpha, starAnim5Alpha, translateSet);
        starAnimSet.start();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Removing the pending start and the listeners stops the next animateStar from being
        // scheduled once the dialog is gone.
        MainHandler.getInstance().removeCallbacks(animateRunnable);
        if (translateSet != null) {
            translateSet.removeAllListeners();
        }
        mStarImg5.animate().setListener(null);
        // The DismissListener is told after the loop is stopped, whichever way the dialog was
        // dismissed.
        if (listener != null) {
            listener.onDismiss();
        }
    }

    public void setDismissListener(DismissListener dismissListener) {
        listener = dismissListener;
    }

    /**
     * Callback for callers that need to act when the dialog goes away. It must be set before the
     * dialog is dismissed in order to be called.
     */
    public interface DismissListener {
        void onDismiss();
    }
}
