package com.zenvafen.statussaver.images;

import android.content.Context;
import android.os.Bundle;

import com.zenvafen.statussaver.media.MediaItem;

/**
 * Base for pages that show one MediaItem, passed in the arguments under "args_media".
 */
public abstract class BaseMediaFragment extends c.k.a.d_2 {
    protected MediaItem media;

    private void readMediaArgument() {
        if (p() == null) {
            // A fragment created without putMediaArgs fails here.
            throw new RuntimeException("Must pass arguments to Media Fragments!");
        }
        media = p().getParcelable("args_media");
    }

    /**
     * The key must match the one readMediaArgument reads. The same instance is returned.
     */
    protected static <T extends BaseMediaFragment> T putMediaArgs(T instance, MediaItem media) {
        Bundle args = new Bundle();
        args.putParcelable("args_media", media);
        instance.d1(args);
        return instance;
    }

    @Override
    public void Z(Context context) {
        super.Z(context);
    }

    @Override
    public void c0(Bundle savedInstanceState) {
        super.c0(savedInstanceState);
        // media is only set after this call.
        readMediaArgument();

    }
}
