/*
 * Application subclass holding static state the screens share: storage, the current collage page,
 * editor actions, and the application context set on construction.
 */
package ru.dalvalia.android.blendcollage;

import android.app.Application;
import android.content.Context;

import ru.dalvalia.android.blendcollage.layers.CollagePage;
import ru.dalvalia.android.blendcollage.storage.ProjectStore;

public class BlendCollageMaker extends Application {

    public static ProjectStore storage;
    public static CollagePage page;
    public static EditorActions editorActions;
    public static Context appContext;

    public BlendCollageMaker() {
        appContext = this;
    }

}
