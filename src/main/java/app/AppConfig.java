package app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.luck.picture.lib.engine.ImageEngine;
import com.luck.picture.lib.listener.OnImageCompleteCallback;
import com.luck.picture.lib.widget.longimage.ImageSource;
import com.luck.picture.lib.widget.longimage.SubsamplingScaleImageView;

/**
 * The image engine handed to PictureSelector: every picture of the picker and its previews is
 * loaded with Glide. One instance serves all screens.
 */
public class AppConfig implements ImageEngine {
    public static final AppConfig gInstance = new AppConfig();

    public static AppConfig getImageEngine() {
        return gInstance;
    }

    public AppConfig() {}

    @Override
    public void loadImage(Context context, String url, ImageView imageView) {
        Glide.with(context).load(url).into(imageView);
    }

    /**
     * The preview has already shown either imageView or longImageView to suit the picture's size;
     * the picture goes into the one that is shown.
     */
    @Override
    public void loadImage(Context context, String url, ImageView imageView, SubsamplingScaleImageView longImageView, OnImageCompleteCallback callback) {
        if (longImageView.getVisibility() != View.VISIBLE) {
            Glide.with(context).load(url).into(imageView);
            return;
        }
        Glide.with(context).asBitmap().load(url).into(new CustomTarget<Bitmap>() {
            @Override
            public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                longImageView.setImage(ImageSource.bitmap(resource));
            }

            @Override
            public void onLoadCleared(@Nullable Drawable placeholder) {
            }
        });
    }

    /**
     * 相册目录封面
     */
    @Override
    public void loadFolderImage(Context context, String url, ImageView imageView) {
        Glide.with(context).asBitmap().load(url).override(180, 180).centerCrop().into(imageView);
    }

    /**
     * 图片列表
     */
    @Override
    public void loadGridImage(Context context, String url, ImageView imageView) {
        Glide.with(context).load(url).override(200, 200).centerCrop().into(imageView);
    }
}
