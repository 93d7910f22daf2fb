/*
 * Shows a profile-picture crop screen: it inflates the layout, finds the crop view and gives it a
 * drawable created from a file path with a 150 by 150 crop size. Any exception raised while
 * loading or setting the image is caught.
 */
package com.brarania.doctor.ui.profile.controller;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.welsanex.askdr.R;
import com.brarania.common.CropImageView;

public class ProfilePictureActivity extends FragmentActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_profile);
        CropImageView imagePreview = (CropImageView)findViewById(R.id.image_preview);
        int crop_image_w = 150;
        int crop_image_h = 150;

        try {
            String filePath="";

            imagePreview.setDrawable(Drawable.createFromPath(filePath), crop_image_w, crop_image_h);
        } catch (Exception e) {

        }
    }
}
