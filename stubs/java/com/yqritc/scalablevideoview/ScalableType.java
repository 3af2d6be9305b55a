package com.yqritc.scalablevideoview;

/**
 * Stand-in for the ScalableVideoView library (not served by any registry here): only the members
 * this app calls. How a video is fitted into its view.
 */
public enum ScalableType {
    CENTER_CROP
}
