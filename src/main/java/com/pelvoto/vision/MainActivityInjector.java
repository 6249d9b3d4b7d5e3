package com.pelvoto.vision;

import java.util.List;

import billing.BillingHelper;
import billing.SkuDetails;
import app.core.PreferenceExporter;
import app.core.WebRtcFactory;

// Injects dependencies into the fields of MainActivity.
public final class MainActivityInjector {
    /**
     * The session object is cast without a check, so anything other than an AudioRouteReceiver
     * throws ClassCastException.
     */
    public static void injectSession(MainActivity instance, Object session) {
        instance.headsetReceiver = (AudioRouteReceiver) session;
    }

    /**
     * Each method sets exactly one MainActivity field; the method names do not match the fields
     * they assign.
     */
    public static void injectAppSettings(MainActivity instance, AnalyticsTracker analyticsTracker) {
        instance.cameraAdapter = analyticsTracker;
    }

    public static void injectRemoteConfig(MainActivity instance, com.google.firebase.remoteconfig.FirebaseRemoteConfig remoteConfig) {
        instance.remoteConfig = remoteConfig;
    }

    public static void injectNotifier(MainActivity instance, HttpDataChannelFragment appSettings) {
        instance.httpDataChannelFragment = appSettings;
    }

    public static void injectHttpClient(MainActivity instance, BillingHelper billingHelper) {
        instance.billingHelper = billingHelper;
    }

    public static void injectTaskRunner(MainActivity instance, WebRtcFactory webRtcFactory) {
        instance.webRtcFactory = webRtcFactory;
    }

    public static void injectCameraHelper(MainActivity instance, PreferenceExporter preferenceExporter) {
        instance.sharedCameras = preferenceExporter;
    }

    /**
     * The list reference is stored as given.
     */
    public static void injectCameraList(MainActivity instance, List<SkuDetails> list) {
        instance.skuList = list;
    }

    public static void injectSocketEndpoint(MainActivity instance, WebRtcClient cameraFragment) {
        instance.webRtcClient = cameraFragment;
    }
}
