package com.zenvafen.statussaver.images;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.zenvafen.statussaver.R;
import com.zenvafen.statussaver.media.MediaItem;

import java.io.File;

/**
 * Shows one image file in a zoomable view.
 */
public class ImageViewerFragment extends BaseMediaFragment{

    SubsamplingScaleImageView imageView;



    public static ImageViewerFragment newInstance(MediaItem media) {
        return putMediaArgs(new ImageViewerFragment(), media);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Any exception while setting the image is printed, and the page stays blank. The view
        // decodes the file itself, in tiles sized to the screen.
        try{
            File file = media.getFile();
            if(file!=null && file.exists()){
                // Each image starts fitted and centred once the view has read its size.
                imageView.setImage(ImageSource.uri(file.getAbsolutePath()));
            }
        } catch (Exception  e){
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.view_pager_item, container, false);
        imageView = root.findViewById(R.id.imageView);
        return root;

    }

    @Override
    public void onDestroyView() {
        // Releases the view's decoded image data.
        imageView.recycle();
        super.onDestroyView();
    }

}
