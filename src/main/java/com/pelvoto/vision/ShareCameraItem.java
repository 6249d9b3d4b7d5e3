package com.pelvoto.vision;

/**
 * Equality and hash use the email only. Items with the same email but a different camera id or uid
 * are equal.
 */
class ShareCameraItem {
    public int uid;
    private final String email;
    private final String cameraId;

    public ShareCameraItem(String email, String cameraId) {
        this.email = email;
        this.cameraId = cameraId;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof ShareCameraItem)) {
            return false;
        }
        ShareCameraItem other = (ShareCameraItem) obj;
        return email.equals(other.email);
    }

    public String getEmail() {
        return email;
    }

    public String getCameraId() {
        return cameraId;
    }

    @Override
    public int hashCode() {
        return 31 + (email == null ? 0 : email.hashCode());
    }
}
