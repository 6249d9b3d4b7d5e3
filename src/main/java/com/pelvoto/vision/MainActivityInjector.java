/*
 * Static setters that write each given dependency straight into a package-visible MainActivity
 * field, with no checks or copying; the caller decides the order and the values.
 */
package com.pelvoto.vision;

import java.util.List;

import billing.BillingHelper;
import billing.SkuDetails;
import app.core.PreferenceExporter;
import app.core.WebRtcFactory;

// Injects dependencies into the fields of MainActivity.
public final class MainActivityInjector {
    /**
     * The receiver is cast without a check, so anything other than an AudioRouteReceiver
     * throws ClassCastException.
     */
    public static void injectHeadsetReceiver(MainActivity instance, Object headsetReceiver) {
        instance.headsetReceiver = (AudioRouteReceiver) headsetReceiver;
    }

    /**
     * Each method sets exactly one MainActivity field.
     */
    public static void injectCameraAdapter(MainActivity instance, AnalyticsTracker cameraAdapter) {
        instance.cameraAdapter = cameraAdapter;
    }

    public static void injectRemoteConfig(MainActivity instance, com.google.firebase.remoteconfig.FirebaseRemoteConfig remoteConfig) {
        instance.remoteConfig = remoteConfig;
    }

    public static void injectHttpDataChannelFragment(MainActivity instance, HttpDataChannelFragment httpDataChannelFragment) {
        instance.httpDataChannelFragment = httpDataChannelFragment;
    }

    public static void injectHttpClient(MainActivity instance, BillingHelper billingHelper) {
        // Stores the argument in billingHelper; the method name differs from the field it sets.
        instance.billingHelper = billingHelper;
    }

    public static void injectWebRtcFactory(MainActivity instance, WebRtcFactory webRtcFactory) {
        instance.webRtcFactory = webRtcFactory;
    }

    public static void injectPreferenceExporter(MainActivity instance, PreferenceExporter preferenceExporter) {
        // Sets the sharedCameras field, which holds the PreferenceExporter.
        instance.sharedCameras = preferenceExporter;
    }

    public static void injectCameraList(MainActivity instance, List<SkuDetails> list) {
        // Assigns the list itself, so later changes to that list are visible through
        // MainActivity's skuList.
        instance.skuList = list;
    }

    public static void injectWebRtcClient(MainActivity instance, WebRtcClient webRtcClient) {
        instance.webRtcClient = webRtcClient;
    }
}
