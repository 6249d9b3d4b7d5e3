/*
 * Callbacks a hosted screen uses to close itself, show messages and toggle loading.
 */
package com.pelvoto.vision;

interface HostActivity {
    void dismiss();

    void showMessage(CharSequence message);

    void setLoading(boolean loading);
}
