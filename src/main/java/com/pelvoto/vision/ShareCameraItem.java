package com.pelvoto.vision;

/**
 * Equality and hash use the name only. Items with the same name but a different owner or uid
 * are equal.
 */
class ShareCameraItem {
    public int uid;
    private final String name;
    private final String owner;

    public ShareCameraItem(String name, String owner) {
        this.name = name;
        this.owner = owner;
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
        return name.equals(other.name);
    }

    public String getEmail() {
        return name;
    }

    public String getCameraId() {
        return owner;
    }

    @Override
    public int hashCode() {
        return 31 + (name == null ? 0 : name.hashCode());
    }
}
