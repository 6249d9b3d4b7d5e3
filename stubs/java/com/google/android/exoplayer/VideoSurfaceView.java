// Stand-in for ExoPlayer 1.x (com.google.android.exoplayer, not served by any registry): a
// SurfaceView that keeps the video's width/height ratio when it is measured.
package com.google.android.exoplayer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class VideoSurfaceView extends SurfaceView {
    private float videoAspectRatio;

    public VideoSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setVideoWidthHeightRatio(float widthHeightRatio) {
        if (this.videoAspectRatio != widthHeightRatio) {
            this.videoAspectRatio = widthHeightRatio;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        // Any ratio mismatch shrinks one side here, while ExoPlayer's view leaves ratios within 1%
        // of the video's unchanged.
        if (videoAspectRatio != 0 && height != 0) {
            if ((float) width / height > videoAspectRatio) {
                width = (int) (height * videoAspectRatio);
            } else {
                height = (int) (width / videoAspectRatio);
            }
            setMeasuredDimension(width, height);
        }
    }
}
