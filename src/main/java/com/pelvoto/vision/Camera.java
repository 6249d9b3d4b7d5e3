/*
 * Holds the last known state of one camera and its attached sensor as plain fields. The list
 * adapter reads it for display and for the settings callback. The constructor stores every
 * argument as given, except focus, which becomes "Auto" unless it is "Auto" or "Fixed". Many
 * setters check their argument and throw IllegalArgumentException, leaving the field unchanged;
 * the rest assign directly, and the constructor applies none of those checks. currentZoom is
 * checked against maxZoom at the moment it is set, so set maxZoom first.
 */
package com.pelvoto.vision;

import java.util.LinkedHashSet;

class Camera {

    private boolean active;
    /**
     * May be null after construction, in which case the adapter uses the landscape row and skips
     * thumbnails. setImageKey rejects null, so a key cannot be cleared later.
     */
    private String imageKey;
    private long lastSeen;
    /**
     * Non-negative when set through setStartTime; the constructor accepts any value.
     */
    private long startTime;
    private String version;
    private int batteryTemperature;
    private int batteryLevel;
    /**
     * Bounded above by storageCapacity, but only in setStorageAvailable, and with no lower bound.
     */
    private long storageAvailable;
    /**
     * Final, so it is fixed by the constructor. It is the upper limit setStorageAvailable checks
     * against.
     */
    private final long storageCapacity;
    private int motionSensitivity;
    private int audioSensitivity;
    private String cameraName;
    /**
     * Final. It is the id passed to the listener for settings and share requests.
     */
    private final String cameraId;
    private boolean motionZoneEnabled;
    private boolean charging;
    private boolean proximityEnabled;
    private boolean faceDetectionEnabled;
    private boolean lowLightDetectionEnabled;
    /**
     * setFlash accepts only "On", "Off" or "Auto"; the constructor stores whatever it is given.
     */
    private String flash;
    /**
     * Always "Auto" or "Fixed", because the constructor and setFocus both replace any other
     * non-null value with "Auto".
     */
    private String focus;
    /**
     * setCameraSide accepts only "front" or "rear"; the constructor stores any value.
     */
    private String cameraSide;
    private int recordingLength;
    private int recordingBitrate;
    private boolean labelEnabled;
    private boolean overheatSuspended;
    private boolean timestampEnabled;
    private boolean googleDriveEnabled;
    private boolean zoomSupported;
    private boolean cropSupported;
    private boolean calibrated;
    /**
     * Kept within 0..maxZoom only at the time setCurrentZoom runs.
     */
    private int currentZoom;
    private int maxZoom;
    private int maxZoomFactor;
    private boolean humidityShown;
    /**
     * Tenths of a percent, 0 to 1000 through setHumidity. The adapter shows 456 as "45.6%".
     */
    private int humidity;
    private boolean temperatureShown;
    /**
     * Tenths of a degree Celsius, as the adapter formats it. There is no range check, and
     * negatives are allowed.
     */
    private int temperature;
    private int sensorBattery;
    private boolean flagged;
    private String sensorName;
    private String sensorAddress;
    private int sensorRssi;
    private int priority;
    /**
     * Stored by reference. The getter returns this same set, so changes made through it alter this
     * camera.
     */
    private LinkedHashSet<String> sensorAddresses;
    /**
     * Stored by reference, like sensorAddresses.
     */
    private LinkedHashSet<String> sharedWith;
    /**
     * True hides the share button in the camera list.
     */
    private boolean sharedWithMe;

    /**
     * Takes every field value in one call, and only focus is normalised. A null focus throws
     * NullPointerException from the equals call before any field is assigned.
     */
    public Camera(String cameraName,
           String cameraId,
           String imageKey,
           long lastSeen,
           long storageAvailable,
           long storageCapacity,
           boolean active,
           int motionSensitivity,
           int audioSensitivity,
           boolean motionZoneEnabled,
           boolean isCharging,
           int batteryLevel,
           int batteryTemperature,
           String version,
           long startTime,
           boolean proximityEnabled,
           boolean faceDetectionEnabled,
           boolean lowLightDetectionEnabled,
           String flash,
           String cameraSide,
           int recordingLength,
           int recordingBitrate,
           boolean labelEnabled,
           boolean timestampEnabled,
           boolean googleDriveEnabled,
           boolean zoomSupported,
           boolean cropSupported,
           boolean calibrated,
           int maxZoom,
           int maxZoomFactor,
           int currentZoom,
           String focus,
           boolean overheatSuspended,
           boolean temperatureShown,
           int temperature,
           boolean humidityShown,
           int humidity,
           boolean flagged,
           int sensorBattery,
           String sensorName,
           String sensorAddress,
           int sensorRssi,
           int priority,
           LinkedHashSet<String> sensorAddresses,
           LinkedHashSet<String> sharedWith,
           boolean sharedWithMe) {
        // Both branches assign identical values except for focus.
        if (focus.equals("Auto") || focus.equals("Fixed")) {
            this.cameraName = cameraName;
            this.cameraId = cameraId;
            this.imageKey = imageKey;
            this.lastSeen = lastSeen;
            this.storageAvailable = storageAvailable;
            this.storageCapacity = storageCapacity;
            this.active = active;
            this.motionSensitivity = motionSensitivity;
            this.audioSensitivity = audioSensitivity;
            this.motionZoneEnabled = motionZoneEnabled;
            this.charging = isCharging;
            this.batteryLevel = batteryLevel;
            this.batteryTemperature = batteryTemperature;
            this.version = version;
            this.startTime = startTime;
            this.proximityEnabled = proximityEnabled;
            this.faceDetectionEnabled = faceDetectionEnabled;
            this.lowLightDetectionEnabled = lowLightDetectionEnabled;
            this.flash = flash;
            this.cameraSide = cameraSide;
            this.recordingLength = recordingLength;
            this.recordingBitrate = recordingBitrate;
            this.labelEnabled = labelEnabled;
            this.timestampEnabled = timestampEnabled;
            this.googleDriveEnabled = googleDriveEnabled;
            this.zoomSupported = zoomSupported;
            this.cropSupported = cropSupported;
            this.calibrated = calibrated;
            this.maxZoom = maxZoom;
            this.maxZoomFactor = maxZoomFactor;
            this.currentZoom = currentZoom;
            this.focus = focus;
            this.overheatSuspended = overheatSuspended;
            this.temperatureShown = temperatureShown;
            this.temperature = temperature;
            this.humidityShown = humidityShown;
            this.humidity = humidity;
            this.flagged = flagged;
            this.sensorBattery = sensorBattery;
            this.sensorName = sensorName;
            this.sensorAddress = sensorAddress;
            this.sensorRssi = sensorRssi;
            this.priority = priority;
            this.sensorAddresses = sensorAddresses;
            this.sharedWith = sharedWith;
            this.sharedWithMe = sharedWithMe;
        } else {
            this.cameraName = cameraName;
            this.cameraId = cameraId;
            this.imageKey = imageKey;
            this.lastSeen = lastSeen;
            this.storageAvailable = storageAvailable;
            this.storageCapacity = storageCapacity;
            this.active = active;
            this.motionSensitivity = motionSensitivity;
            this.audioSensitivity = audioSensitivity;
            this.motionZoneEnabled = motionZoneEnabled;
            this.charging = isCharging;
            this.batteryLevel = batteryLevel;
            this.batteryTemperature = batteryTemperature;
            this.version = version;
            this.startTime = startTime;
            this.proximityEnabled = proximityEnabled;
            this.faceDetectionEnabled = faceDetectionEnabled;
            this.lowLightDetectionEnabled = lowLightDetectionEnabled;
            this.flash = flash;
            this.cameraSide = cameraSide;
            this.recordingLength = recordingLength;
            this.recordingBitrate = recordingBitrate;
            this.labelEnabled = labelEnabled;
            this.timestampEnabled = timestampEnabled;
            this.googleDriveEnabled = googleDriveEnabled;
            this.zoomSupported = zoomSupported;
            this.cropSupported = cropSupported;
            this.calibrated = calibrated;
            this.maxZoom = maxZoom;
            this.maxZoomFactor = maxZoomFactor;
            this.currentZoom = currentZoom;
            // Any other focus, for example "Macro", is stored as "Auto".
            this.focus = "Auto";
            this.overheatSuspended = overheatSuspended;
            this.temperatureShown = temperatureShown;
            this.temperature = temperature;
            this.humidityShown = humidityShown;
            this.humidity = humidity;
            this.flagged = flagged;
            this.sensorBattery = sensorBattery;
            this.sensorName = sensorName;
            this.sensorAddress = sensorAddress;
            this.sensorRssi = sensorRssi;
            this.priority = priority;
            this.sensorAddresses = sensorAddresses;
            this.sharedWith = sharedWith;
            this.sharedWithMe = sharedWithMe;
        }
    }

    public void setStartTime(long startTime) {
        // Zero passes. A negative value throws, and the previous start time is kept.
        if (startTime >= 0) {
            this.startTime = startTime;
        } else {
            throw new IllegalArgumentException("startTime(" + startTime + ") must be >= 0");
        }
    }

    public void setFlash(String flash) {
        // Matching is case-sensitive: "On" passes, while "on" throws. Null throws with its own
        // message.
        if (flash != null) {
            if (flash.equals("On") || flash.equals("Off") || flash.equals("Auto")) {
                this.flash = flash;
            } else {
                throw new IllegalArgumentException("flash(" + flash + ") must be either on,off, or auto");
            }
        } else {
            throw new IllegalArgumentException("flash can not be null");
        }
    }

    public void setStorageAvailable(long storageAvailable) {
        // A value equal to the capacity passes. With capacity 64000, 64000 is stored and 64001
        // throws. Negative values are not checked.
        if (storageAvailable <= storageCapacity) {
            this.storageAvailable = storageAvailable;
        } else {
            throw new IllegalArgumentException("storage available(" + storageAvailable + ") must be <= storage capacity (" + storageCapacity + ")");
        }
    }

    public void setFocus(String focus) {
        // Unlike setFlash, an unknown non-null value does not throw; it becomes "Auto". Only null
        // throws.
        if (focus != null) {
            if (focus.equals("Auto") || focus.equals("Fixed")) {
                this.focus = focus;
            } else {
                this.focus = "Auto";
            }
        } else {
            throw new IllegalArgumentException("focus can not be null");
        }
    }

    /**
     * Accepts 0 to 1000 inclusive (tenths of a percent).
     */
    public void setHumidity(int humidity) {
        // -1 throws with the ">= 0" message, and 1001 throws with the "<= 1000" message.
        if (humidity >= 0) {
            if (humidity <= 1000) {
                this.humidity = humidity;
            } else {
                throw new IllegalArgumentException("humidity(" + humidity + ") must be <= 1000");
            }
        } else {
            throw new IllegalArgumentException("humidity(" + humidity + ") must be >= 0");
        }
    }

    public void setVersion(String version) {
        // A string of only spaces is not empty and is accepted.
        if (version != null && !version.isEmpty()) {
            this.version = version;
        } else {
            throw new IllegalArgumentException("version can not be null or empty");
        }
    }

    public void setMaxZoom(int maxZoom) {
        // Zero passes. The check is independent of maxZoomFactor and currentZoom.
        if (maxZoom >= 0) {
            this.maxZoom = maxZoom;
        } else {
            throw new IllegalArgumentException("maxZoom(" + maxZoom + ") must be >= 0");
        }
    }

    public void setMaxZoomFactor(int maxZoomFactor) {
        // Only negatives are rejected. Nothing ties this value to maxZoom.
        if (maxZoomFactor >= 0) {
            this.maxZoomFactor = maxZoomFactor;
        } else {
            throw new IllegalArgumentException("maxZoomFactor(" + maxZoomFactor + ") must be >= 0");
        }
    }

    public void setMotionSensitivity(int motionSensitivity) {
        // The upper bound is tested first, so 101 reports "<= 100" and -1 reports ">= 0". 0 and
        // 100 both pass.
        if (motionSensitivity <= 100) {
            if (motionSensitivity >= 0) {
                this.motionSensitivity = motionSensitivity;
            } else {
                throw new IllegalArgumentException("sensitivity(" + motionSensitivity + ") must be >= 0");
            }
        } else {
            throw new IllegalArgumentException("sensitivity(" + motionSensitivity + ") must be <= 100");
        }
    }

    public void setCameraName(String cameraName) {
        // Null throws. An empty name is accepted and shown as an empty row label.
        if (cameraName != null) {
            this.cameraName = cameraName;
        } else {
            throw new IllegalArgumentException("argument can not be null");
        }
    }

    public void setAudioSensitivity(int audioSensitivity) {
        // Same inclusive 0 to 100 rule and messages as setMotionSensitivity.
        if (audioSensitivity <= 100) {
            if (audioSensitivity >= 0) {
                this.audioSensitivity = audioSensitivity;
            } else {
                throw new IllegalArgumentException("sensitivity(" + audioSensitivity + ") must be >= 0");
            }
        } else {
            throw new IllegalArgumentException("sensitivity(" + audioSensitivity + ") must be <= 100");
        }
    }

    public void setSensorBattery(int sensorBattery) {
        // Inclusive 0 to 100. Here the lower bound is tested first.
        if (sensorBattery >= 0) {
            if (sensorBattery <= 100) {
                this.sensorBattery = sensorBattery;
            } else {
                throw new IllegalArgumentException("sensorBattery(" + sensorBattery + ") must be <= 100");
            }
        } else {
            throw new IllegalArgumentException("sensorBattery(" + sensorBattery + ") must be >= 0");
        }
    }

    public void setBatteryLevel(int batteryLevel) {
        // Inclusive 0 to 100. The adapter picks the battery icon from this value, and 100 shows
        // the full icon.
        if (batteryLevel <= 100) {
            if (batteryLevel >= 0) {
                this.batteryLevel = batteryLevel;
            } else {
                throw new IllegalArgumentException("batteryLevel(" + batteryLevel + ") must be >= 0");
            }
        } else {
            throw new IllegalArgumentException("batteryLevel(" + batteryLevel + ") must be <= 100");
        }
    }

    public void setCameraSide(String cameraSide) {
        // Case-sensitive, so "Front" throws.
        if (cameraSide != null) {
            if (cameraSide.equals("front") || cameraSide.equals("rear")) {
                this.cameraSide = cameraSide;
            } else {
                throw new IllegalArgumentException("camera(" + cameraSide + ") must be either front or rear");
            }
        } else {
            throw new IllegalArgumentException("camera can not be null");
        }
    }

    public void setCurrentZoom(int currentZoom) {

        // The upper bound is maxZoom at call time. With maxZoom 10, a value of 10 passes and 11
        // throws. A later, smaller setMaxZoom leaves currentZoom as it was.
        if (currentZoom >= 0) {
            if (currentZoom <= maxZoom) {
                this.currentZoom = currentZoom;
            } else {
                throw new IllegalArgumentException("currentZoom(" + currentZoom + ") must be <= maxZoom(" + maxZoom + ")");
            }
        } else {
            throw new IllegalArgumentException("currentZoom(" + currentZoom + ") must be >= 0");
        }
    }

    public void setImageKey(String imageKey) {
        // Once a key is set, it cannot be reset to null through this setter.
        if (imageKey != null) {
            this.imageKey = imageKey;
        } else {
            throw new IllegalArgumentException("argument can not be null");
        }
    }

    /**
     * May return a value setFlash would reject, because the constructor stores flash unchecked.
     */
    public String getFlash() {
        return flash;
    }

    public long getStorageAvailable() {
        return storageAvailable;
    }

    public String getFocus() {
        return focus;
    }

    /**
     * Always the constructor's value, since the field is final.
     */
    public long getStorageCapacity() {
        return storageCapacity;
    }

    public void setGoogleDriveEnabled(boolean googleDriveEnabled) {
        this.googleDriveEnabled = googleDriveEnabled;
    }

    public void setTimestampEnabled(boolean timestampEnabled) {
        this.timestampEnabled = timestampEnabled;
    }

    /**
     * The adapter uses this for the cloud icon and in hasCloudCamera.
     */
    public boolean isGoogleDriveEnabled() {
        return googleDriveEnabled;
    }

    public boolean isTimestampEnabled() {
        return timestampEnabled;
    }

    public int getHumidity() {
        return humidity;
    }

    public String getVersion() {
        return version;
    }

    public void setHumidityShown(boolean humidityShown) {
        this.humidityShown = humidityShown;
    }

    public void setCropSupported(boolean cropSupported) {
        this.cropSupported = cropSupported;
    }

    public boolean isHumidityShown() {
        return humidityShown;
    }

    public boolean isCropSupported() {
        return cropSupported;
    }

    public String getCameraId() {
        return cameraId;
    }

    public void setLabelEnabled(boolean labelEnabled) {
        this.labelEnabled = labelEnabled;
    }

    public boolean isLabelEnabled() {
        return labelEnabled;
    }

    public int getMaxZoom() {
        return maxZoom;
    }

    public int getMaxZoomFactor() {
        return maxZoomFactor;
    }

    public int getMotionSensitivity() {
        return motionSensitivity;
    }

    public void setMotionZoneEnabled(boolean motionZoneEnabled) {
        this.motionZoneEnabled = motionZoneEnabled;
    }

    public boolean isMotionZoneEnabled() {
        return motionZoneEnabled;
    }

    public String getCameraName() {
        return cameraName;
    }

    public void setZoomSupported(boolean zoomSupported) {
        this.zoomSupported = zoomSupported;
    }

    public boolean isZoomSupported() {
        return zoomSupported;
    }

    public void setProximityEnabled(boolean proximityEnabled) {
        this.proximityEnabled = proximityEnabled;
    }

    public int getTemperature() {
        return temperature;
    }

    public boolean isProximityEnabled() {
        return proximityEnabled;
    }

    public void setTemperature(int temperature) {
        // No range check, unlike setHumidity.
        this.temperature = temperature;
    }

    public int getRecordingBitrate() {
        return recordingBitrate;
    }

    public void setTemperatureShown(boolean temperatureShown) {
        // Controls whether the adapter shows the temperature text and icon. When false, both are
        // INVISIBLE.
        this.temperatureShown = temperatureShown;
    }

    public void setRecordingBitrate(int recordingBitrate) {
        // Stored without any check.
        this.recordingBitrate = recordingBitrate;
    }

    public boolean isTemperatureShown() {
        return temperatureShown;
    }

    public int getRecordingLength() {
        return recordingLength;
    }

    public void setLowLightDetectionEnabled(boolean lowLightDetectionEnabled) {
        this.lowLightDetectionEnabled = lowLightDetectionEnabled;
    }

    public void setRecordingLength(int recordingLength) {
        // Stored without any check.
        this.recordingLength = recordingLength;
    }

    public boolean isLowLightDetectionEnabled() {
        return lowLightDetectionEnabled;
    }

    public String getSensorAddress() {
        return sensorAddress;
    }

    public int getAudioSensitivity() {
        return audioSensitivity;
    }

    public void setSensorAddress(String sensorAddress) {
        this.sensorAddress = sensorAddress;
    }

    public int getSensorBattery() {
        return sensorBattery;
    }

    public void setCharging(boolean charging) {
        // The adapter reads this to fade the battery icon out and to suppress the overheat
        // warning.
        this.charging = charging;
    }

    public boolean isCharging() {
        return charging;
    }

    public void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }

    public int getBatteryLevel() {
        return batteryLevel;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public String getSensorName() {
        return sensorName;
    }

    public int getBatteryTemperature() {
        return batteryTemperature;
    }

    public void setSensorName(String sensorName) {
        this.sensorName = sensorName;
    }

    public int getSensorRssi() {
        return sensorRssi;
    }

    public void setBatteryTemperature(int batteryTemperature) {
        this.batteryTemperature = batteryTemperature;
    }

    public String getCameraSide() {
        return cameraSide;
    }

    public void setSensorRssi(int sensorRssi) {
        this.sensorRssi = sensorRssi;
    }

    public LinkedHashSet<String> getSensorAddresses() {
        // Returns the stored set itself, so callers share it with this camera.
        return sensorAddresses;
    }

    public void setCalibrated(boolean calibrated) {
        this.calibrated = calibrated;
    }

    public void setSensorAddresses(LinkedHashSet<String> sensorAddresses) {
        this.sensorAddresses = sensorAddresses;
    }

    public boolean isCalibrated() {
        return calibrated;
    }

    public void setSharedWithMe(boolean sharedWithMe) {
        // When true, the adapter hides the share button for this camera.
        this.sharedWithMe = sharedWithMe;
    }

    public int getCurrentZoom() {
        return currentZoom;
    }

    public boolean isSharedWithMe() {
        return sharedWithMe;
    }

    /**
     * Returns the stored set itself, as getSensorAddresses does.
     */
    public LinkedHashSet<String> getSharedWith() {
        return sharedWith;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setSharedWith(LinkedHashSet<String> sharedWith) {
        // Keeps the caller's set by reference.
        this.sharedWith = sharedWith;
    }

    public boolean isActive() {
        return active;
    }

    public long getLastSeen() {
        return lastSeen;
    }

    public void setOverheatSuspended(boolean overheatSuspended) {
        this.overheatSuspended = overheatSuspended;
    }

    public void setLastSeen(long lastSeen) {
        this.lastSeen = lastSeen;
    }

    public boolean isOverheatSuspended() {
        // The adapter shows the overheat warning only when this is true and the camera is not
        // charging.
        return overheatSuspended;
    }

    public String getImageKey() {
        return imageKey;
    }

    public void setFaceDetectionEnabled(boolean faceDetectionEnabled) {
        this.faceDetectionEnabled = faceDetectionEnabled;
    }

    public boolean isFaceDetectionEnabled() {
        return faceDetectionEnabled;
    }

    public long getStartTime() {
        return startTime;
    }

}
