/*
 * Gives media fragments a MediaItem argument. putMediaArgs() stores it in the fragment's arguments
 * bundle, and onCreate() reads it back into media under the same "args_media" key. This also works
 * after the fragment is recreated from saved state, because the arguments are kept with it.
 */
package com.zenvafen.statussaver.images;

import android.content.Context;
import android.os.Bundle;

import com.zenvafen.statussaver.media.MediaItem;

public abstract class BaseMediaFragment extends androidx.fragment.app.Fragment {
    protected MediaItem media;

    private void readMediaArgument() {
        if (getArguments() == null) {
            // A fragment created without putMediaArgs() fails here, during onCreate().
            throw new RuntimeException("Must pass arguments to Media Fragments!");
        }
        // If the bundle lacks the key, media stays null.
        media = getArguments().getParcelable("args_media");
    }

    protected static <T extends BaseMediaFragment> T putMediaArgs(T instance, MediaItem media) {
        Bundle args = new Bundle();
        args.putParcelable("args_media", media);
        instance.setArguments(args);
        return instance;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        readMediaArgument();

    }
}
