package com.telnevia.application;

import android.app.Application;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.telnevia.database.DataSet;

/**
 * Sets up what every screen shares: the image loader and the download database.
 */
public class TelneviaApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        DataSet.init(this);
    }
}
