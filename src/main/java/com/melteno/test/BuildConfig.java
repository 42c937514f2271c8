package com.melteno.test;

public final class BuildConfig {
    public static final String AD_BOM_VERSION = "4.5.1-ad_material_collection_channel_update.1";
}
