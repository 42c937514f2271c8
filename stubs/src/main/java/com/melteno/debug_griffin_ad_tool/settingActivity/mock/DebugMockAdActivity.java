/*
 * Stand-in for the debug tool's mock ad screen (the debug tool is another module of this SDK, not
 * in this build). DGAdMockAdController.showMockAd starts it by name with the ad's transaction id:
 * it reports the mock ad displayed, and hidden when it finishes; a tap closes it.
 */
package com.melteno.debug_griffin_ad_tool.settingActivity.mock;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.melteno.googlead.common.model.DGAdInfo;
import com.melteno.googlead.common.utils.DGAdHandler;
import com.melteno.griffin.debug.DGAdMockAdController;

public class DebugMockAdActivity extends Activity {
    private String transactionId;
    private DGAdInfo adInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        transactionId = getIntent().getStringExtra(DGAdMockAdController.EXTRA_TRANSACTION_ID);
        adInfo = DGAdMockAdController.INSTANCE.getShowingMockAdInfo(transactionId);
        if (adInfo == null) {
            finish();
            return;
        }
        TextView view = new TextView(this);
        view.setText("Mock ad " + adInfo.getAdType() + " " + adInfo.getEcpm());
        view.setOnClickListener(v -> finish());
        setContentView(view);
        DGAdHandler.INSTANCE.getAdManagerListener().onAdDisplayed(adInfo);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (adInfo != null && isFinishing()) {
            DGAdHandler.INSTANCE.getAdManagerListener().onAdHidden(adInfo);
            DGAdMockAdController.INSTANCE.removeShowingMockAdInfo(transactionId);
        }
    }
}
