package com.pelvoto.vision;

/**
 * Equality and hash use the name only. Items with the same name but a different owner or position
 * are equal.
 */
class ShareCameraItem {
    public int position;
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

    public String getName() {
        return name;
    }

    public String getOwner() {
        return owner;
    }

    @Override
    public int hashCode() {
        return 31 + (name == null ? 0 : name.hashCode());
    }
}
