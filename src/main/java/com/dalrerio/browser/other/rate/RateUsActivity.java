/*
 * Lets the user pick one to five stars and write feedback. The star count arrives through the
 * "key_rate_us_star" extra (default 3) and is drawn by initStar and initDesc, which every star tap
 * calls again with the new count. Choosing five stars, at start or by tapping, opens the app's
 * market page and schedules a toast through MainHandler. Submitting non-empty text stores it under
 * "key_rate_us_content" and closes the screen.
 */
package com.dalrerio.browser.other.rate;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrerio.browser.FocusApplication;
import com.dalrerio.browser.utils.Preferences;
import com.dalrerio.web.browser.internet.privacy.browser.pro.R;

import java.util.HashMap;
import java.util.Locale;

public class RateUsActivity extends AppCompatActivity {
    private ImageView img_star1;
    private ImageView img_star2;
    private ImageView img_star3;
    private ImageView img_star4;
    private ImageView img_star5;
    private TextView tv_desc;
    private EditText et_input;
    /**
     * Current rating. A tap sets it to 1 to 5, but the intent extra can be any int, and initStar
     * and initDesc handle values outside that range as described on them.
     */
    private int mStars;
    /**
     * Kept as a field so the same toast can be posted with a delay after initDesc opens the market
     * page.
     */
    private Runnable toastRunnable = () -> Toast.makeText(
            FocusApplication.getAppContext(), R.string.slide_up_and_leave_your_comments, Toast.LENGTH_LONG).show();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rate_us);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.rate_us_string);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        img_star1 = findViewById(com.dalrerio.browser.R.id.img_star1);
        img_star2 = findViewById(com.dalrerio.browser.R.id.img_star2);
        img_star3 = findViewById(com.dalrerio.browser.R.id.img_star3);
        img_star4 = findViewById(com.dalrerio.browser.R.id.img_star4);
        img_star5 = findViewById(com.dalrerio.browser.R.id.img_star5);
        img_star1.setOnClickListener(new OnStarClickListener(1));
        img_star2.setOnClickListener(new OnStarClickListener(2));
        img_star3.setOnClickListener(new OnStarClickListener(3));
        img_star4.setOnClickListener(new OnStarClickListener(4));
        img_star5.setOnClickListener(new OnStarClickListener(5));
        tv_desc = findViewById(com.dalrerio.browser.R.id.tv_desc);
        Button btn_submit = findViewById(com.dalrerio.browser.R.id.btn_submit);
        et_input = findViewById(com.dalrerio.browser.R.id.et_input);
        // The dialog passes 1 to 4 here. With no extra the screen starts at 3, and a passed 5
        // would open the market at once through initDesc.
        mStars = getIntent().getIntExtra("key_rate_us_star", 3);
        initStar(mStars);
        initDesc(mStars);
        btn_submit.setOnClickListener((v) -> {
            // Trimmed, so input made only of whitespace counts as empty and shows the
            // empty-feedback toast instead of closing.
            String content = et_input.getText().toString().trim();
            if (TextUtils.isEmpty(content)) {
                Toast.makeText(FocusApplication.getAppContext(), R.string.feedback_input_empty, Toast.LENGTH_SHORT).show();
            } else {
                Locale locale = getResources().getConfiguration().locale;
                String language = locale.getDisplayLanguage();

                HashMap<String, String> infoMap = new HashMap<>();
                infoMap.put("version", Utils.getVersionName(RateUsActivity.this));
                infoMap.put("versionNum", String.valueOf(Utils.getVersionCode(RateUsActivity.this)));
                infoMap.put("apiVersion", "1");
                infoMap.put("today", DateUtil.getTodayString());
                infoMap.put("language", language);
                infoMap.put("device_version", String.valueOf(Build.VERSION.SDK_INT));
                infoMap.put("device_display", Build.DISPLAY);
                infoMap.put("device_brand", Build.BRAND);
                infoMap.put("version_name", Utils.getVersionName(RateUsActivity.this));
                infoMap.put("version_code", String.valueOf(Utils.getVersionCode(RateUsActivity.this)));
                infoMap.put("feedback", content);
                infoMap.put("star", String.valueOf(mStars));
                // The trimmed text is saved under this key, and then the activity finishes.
                Preferences.setString("key_rate_us_content", content);
                finish();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow (android.R.id.home) just closes the activity. Other items go to
        // the default handling.
        boolean result;
        if (item.getItemId() == android.R.id.home) {
            finish();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    private void initDesc(int stars) {
        int desc;
        switch (stars) {
            case 1:
                desc = R.string.rate_strongly_dislike;
                break;
            case 2:
                desc = R.string.rate_dislike;
                break;
            case 3:
                desc = R.string.rate_neither;
                break;
            case 4:
                desc = R.string.rate_like;
                break;
            case 5:
                desc = R.string.rate_strongly_like;
                Utils.searchMarket(this, "market://details?id=" + getPackageName(), true);
                MainHandler.postDelay(toastRunnable, 1000);
                Preferences.setBoolean("key_is_show_star_us_dialog_guide", false);
                break;
            default:
                desc = R.string.rate_strongly_like;
                break;

        }
        tv_desc.setText(desc);
    }

    /**
     * Resets all five stars to empty, then fills stars cumulatively. For stars = 3 the checks > 0,
     * > 1 and > 2 pass, so stars 1 to 3 are full and stars 4 and 5 stay empty. Zero or less leaves
     * all of them empty, and anything above 5 fills all of them.
     */
    private void initStar(int stars) {
        img_star1.setImageResource(R.drawable.ic_rate_star_empty_big);
        img_star2.setImageResource(R.drawable.ic_rate_star_empty_big);
        img_star3.setImageResource(R.drawable.ic_rate_star_empty_big);
        img_star4.setImageResource(R.drawable.ic_rate_star_empty_big);
        img_star5.setImageResource(R.drawable.ic_rate_star_empty_big);

        if (stars > 0) {
            img_star1.setImageResource(R.drawable.ic_rate_star_full_big);
        }

        if (stars > 1) {
            img_star2.setImageResource(R.drawable.ic_rate_star_full_big);
        }

        if (stars > 2) {
            img_star3.setImageResource(R.drawable.ic_rate_star_full_big);
        }

        if (stars > 3) {
            img_star4.setImageResource(R.drawable.ic_rate_star_full_big);
        }

        if (stars > 4) {
            img_star5.setImageResource(R.drawable.ic_rate_star_full_big);
        }
    }

    /**
     * Binds a fixed star number to one ImageView, so a single listener class serves all five
     * stars.
     */
    private class OnStarClickListener implements View.OnClickListener {
        private int star;

        public OnStarClickListener(int star) {
            this.star = star;
        }

        @Override
        public void onClick(View v) {
            // Any tap clears the guide flag, then redraws the stars and caption. Tapping star 5
            // repeats the market launch and the toast each time.
            Preferences.setBoolean("key_is_show_star_us_dialog_guide", false);
            mStars = star;
            initStar(mStars);
            initDesc(mStars);
        }
    }
}
