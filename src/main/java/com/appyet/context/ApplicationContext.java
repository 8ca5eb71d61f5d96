package com.appyet.context;

import android.app.Application;

import com.appyet.metadata.Metadata;
import com.google.gson.Gson;

import java.io.InputStreamReader;
import java.io.Reader;

/** The app: reads its configuration and creates the services the screens use. */
public class ApplicationContext extends Application {
    public Metadata metadata;

    @Override
    public void onCreate() {
        super.onCreate();
        try (Reader reader = new InputStreamReader(getAssets().open("metadata.json"), "UTF-8")) {
            metadata = new Gson().fromJson(reader, Metadata.class);
        } catch (Exception ex) {
            throw new IllegalStateException("assets/metadata.json can't be read", ex);
        }
    }
}
