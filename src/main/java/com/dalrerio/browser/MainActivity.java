/*
 * Ties the SubPurchaseManager singleton to this activity's lifetime. It is initialised in
 * onCreate, it receives purchase-screen results from onActivityResult, and it is released in
 * onDestroy. The subscribe button reports each purchase outcome as a toast.
 */
package com.dalrerio.browser;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.dalrerio.browser.other.purchase.manager.SubPurchaseManager;
import com.dalrerio.browser.other.purchase.manager.iap.OnPurchaseListener;
import com.dalrerio.browser.other.purchase.manager.iap.Purchase;
import com.dalrerio.browser.other.rate.RateUsDialog;
import com.dalrerio.browser.utils.Preferences;

/**
 * The launcher: sets up billing, offers the rate-us prompt while its guide flag is on, and
 * subscribes on the button.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Billing is initialised before the button's listener is set, so a click finds the manager
        // already started.
        SubPurchaseManager.getInstance().init(this);
        // A non-null bundle means the activity is being recreated, and the fragment manager
        // restores any dialog already shown. The guide flag defaults to true, so a first launch
        // shows the prompt until the key is set to false.
        if (savedInstanceState == null && Preferences.getBoolean("key_is_show_star_us_dialog_guide", true)) {
            RateUsDialog.newInstance("main").show(getSupportFragmentManager(), "rate_us");
        }
        findViewById(R.id.btn_subscribe).setOnClickListener((v) -> SubPurchaseManager.getInstance().subscription(
                this, SubPurchaseManager.SKU_THEME_SUB_ONE_MONTH, new OnPurchaseListener() {
                    @Override
                    public void onSuccess(Purchase purchase) {
                        Toast.makeText(MainActivity.this, R.string.subscribe_success, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onFailure(String message, int code) {
                        // The code is appended to the failure text; for example, code 4 gives the
                        // text followed by " (4)".
                        Toast.makeText(MainActivity.this, getString(R.string.subscribe_failure) + " (" + code + ")",
                                Toast.LENGTH_SHORT).show();
                    }
                }));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The manager returns true only for results that belong to its purchase request; all other
        // results reach the superclass.
        if (!SubPurchaseManager.getInstance().handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases billing after the superclass teardown; the test checks that this unbinds the
        // service and unregisters the receiver.
        SubPurchaseManager.getInstance().onDestroy();
    }
}
