/*
 * Declares the calls an ad placement supports: loading with an Activity, showing, showing with a
 * long argument, hiding, building an adapter per platform name, and timer refresh.
 */
package com.melteno.tactic.owl.base.listener;

import android.app.Activity;

import com.melteno.tactic.owl.base.common.DGAdTimer;
import com.melteno.tactic.owl.base.internal.DGAdAdapter;

public interface IAdPlacement {

    public void loadAd(final Activity activity);

    public void show();

    public void showWithPlatforms(long modelMax);

    public void hide();

    public DGAdAdapter buildAdapter(String platformName);

    public void onRefresh(DGAdTimer adTimer);
}
