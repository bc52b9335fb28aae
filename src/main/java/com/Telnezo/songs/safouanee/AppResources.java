package com.Telnezo.songs.safouanee;

/**
 * Resource ids that views of the app read by name.
 */
public class AppResources {

    public static final class Styleable {

        /**
         * Attributes of {@code AspectRatioImageView}, in this order: fitTo, heightRatio,
         * targetViewId, widthRatio.
         */
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
