/*
 * Shows remote and asset images in Android ImageViews and PicHolder widgets, mostly through Glide,
 * with an SVG loader and Universal Image Loader as side paths, and also returns Bitmaps directly.
 * Names that do not start with "http" get UserPicture.PREFIX put in front, and URLs whose last
 * three characters are "svg" go to loadSvgImage, which casts the Context to Activity. Most public
 * overloads only fill in defaults (corner type ALL, DiskCacheStrategy.ALL, no listener, memory
 * cache on or off) and delegate to a fuller load variant. The Bitmap-returning methods wait on a
 * Glide FutureTarget, and getBitmapFromURL opens a connection directly, so each of them blocks its
 * calling thread until the image arrives or fails.
 */
package ir.pellavo.helper;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;
import android.widget.ImageView;

import com.ahmadrosid.svgloader.SvgLoader;
import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.MemoryCategory;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.engine.cache.InternalCacheDiskCacheFactory;
import com.bumptech.glide.load.engine.cache.LruResourceCache;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.FutureTarget;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import ir.pellavo.R;
import ir.pellavo.model.rest.UserPicture;
import ir.pellavo.ui.customui.Listeners.ImageLoadingListener;
import ir.pellavo.ui.customui.PicHolder;
import ir.pellavo.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutionException;

public class ImageLoaderHelper {

    /**
     * Passed to LruResourceCache in globalConfiguration, next to the disk size below that goes to
     * InternalCacheDiskCacheFactory.
     */
    private static final int GLIDE_MEMORY_CACHE_SIZE =  2000; //(the unit is in bytes)
    private static final int GLIDE_DISK_CACHE_SIZE = 20000; //(the unit is in bytes)
    /**
     * loadImageScaleTo compares this, ignoring case, with the failure exception's message, and
     * only an exact match reaches onLoadingFailed.
     */
    private static final String NOT_FOUND_ERROR = "Request failed 404: Not Found";


    /**
     * Center-crops the image into imageView, and on failure retries once over plain http.
     * placeHolderDrawablId is used only as the error drawable, so nothing is shown while the
     * request runs.
     */
    public static void load(final Context context , final ImageView imageView, String imageName, Integer placeHolderDrawablId, boolean skipMemoryCache){
        String imageUrl = imageName;
        if (!TextUtils.isEmpty(imageUrl) && !imageUrl.startsWith("http")) {
            imageUrl = UserPicture.PREFIX + imageUrl;
        }
        // The anonymous listener below can only capture an effectively final variable, and
        // imageUrl is reassigned above, so the resolved URL is copied here.
        final String finalImageUrl = imageUrl;

        try {
            // Names shorter than three characters make substring throw, and a Context that is not
            // an Activity makes the cast throw. Both exceptions are caught below, and the method
            // then falls through to the Glide request.
            if (!TextUtils.isEmpty(imageUrl) && imageUrl.substring(imageUrl.length() - 3, imageUrl.length()).equalsIgnoreCase("svg")) {
                loadSvgImage((Activity) context, imageUrl, imageView);

                return;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        try {
            DrawableRequestBuilder<String> drawableRequestBuilder = Glide.with(context)
                    .load(imageUrl)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .skipMemoryCache(skipMemoryCache)
                    .bitmapTransform(new CenterCrop(Glide.get(context).getBitmapPool()))
                    .listener(new RequestListener<String, GlideDrawable>() {
                        @Override
                        public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                            Logger.d("glide", "image resource not ready");
                            try {
                                // retry over plain http when the https request failed
                                if (finalImageUrl.startsWith("https")) {

                                    String contentPic = finalImageUrl.replace("https", "http");

                                    load(context, imageView, contentPic)
                                    ;
                                }
                            } catch (Exception exc) {
                                exc.printStackTrace();
                                Logger.d("glide load canceled because the activity has been destroyed");
                            }
                            // Returning false leaves the failure to Glide's normal handling, so
                            // the error drawable set below is still applied to the target.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                            Logger.d("glide", "image resource ready");
                            return false;
                        }
                    });

            if (placeHolderDrawablId != null) {
                drawableRequestBuilder.error(placeHolderDrawablId);
            }
            drawableRequestBuilder.into(imageView);

        }catch (IllegalArgumentException exception){
            Logger.d("glide load canceled because the activity has been destroyed");
        }

    }


    /**
     * These three overloads fill in the corner type ALL and/or DiskCacheStrategy.ALL, and all of
     * them delegate to the seven-argument variant below.
     */
    public static void load(final Context context , String imageName, final ImageView imageView, final int placeHolderDimens , RequestListener<String, GlideDrawable> requestListener){
        load(context , imageName, imageView , placeHolderDimens, RoundedCornersTransformations.CornerType.ALL, requestListener , DiskCacheStrategy.ALL);
    }

    public static void load(final Context context , String imageName, final ImageView imageView, final int placeHolderDimens , RoundedCornersTransformations.CornerType cornerType,
                            RequestListener<String, GlideDrawable> requestListener){
        load(context , imageName, imageView , placeHolderDimens, cornerType, requestListener , DiskCacheStrategy.ALL);
    }

    public static void load(final Context context , String imageName, final ImageView imageView, final int placeHolderDimens , RequestListener<String, GlideDrawable> requestListener,
                             DiskCacheStrategy diskCacheStrategy){
        load(context , imageName , imageView , placeHolderDimens , RoundedCornersTransformations.CornerType.ALL , requestListener , diskCacheStrategy);
    }

    public static void load(final Context context, String url, final ImageView imageView ,  final int placeHolderDimens , RoundedCornersTransformations.CornerType cornerType,
                            RequestListener<String, GlideDrawable> requestListener , DiskCacheStrategy diskCacheStrategy){
        // The dp value becomes the pixel corner radius of RoundedCornersTransformations, with a
        // margin of 0, through GeneralHelper.dipToPx.
        final int placeHolderSize = GeneralHelper.dipToPx(context.getResources(), placeHolderDimens);

        // A null listener is replaced by one whose callbacks both return false, so Glide's default
        // success and error handling still runs.
        if(requestListener == null) {
            requestListener = new RequestListener<String, GlideDrawable>() {
                @Override
                public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                    return false;
                }

                @Override
                public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                    return false;
                }

            };
        }

        try {
            // The transformations run in the order given: CenterCrop first, then the corners are
            // rounded on the cropped bitmap, so the rounding lines up with the view's edges.
            Glide.with(context)
                    .load(url)
                    .bitmapTransform(
                            new CenterCrop(context),
                            new RoundedCornersTransformations(context, placeHolderSize, 0, cornerType)
                    )
                    .listener(requestListener)
                    .diskCacheStrategy(diskCacheStrategy)
                    .into(imageView);

        }catch (Exception exception){
            exception.printStackTrace();
        }
    }

    /**
     * Same crop-and-round chain as the overload above, but without a listener and without a try
     * block, so exceptions from Glide.with reach the caller.
     */
    public static void load(final Context context , String url , final ImageView imageView, final int placeHolderDimens){
        final int placeHolderSize = GeneralHelper.dipToPx(context.getResources(), placeHolderDimens);

        Glide.with(context)
                .load(url)
                .bitmapTransform(
                        new CenterCrop(context),
                        new RoundedCornersTransformations(
                                context, placeHolderSize, 0, RoundedCornersTransformations.CornerType.ALL
                        )
                )
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(imageView);
    }




    /**
     * Plain variant with no error drawable and the memory cache used.
     */
    public static void load(Context context , final ImageView imageView, String imageName){
        ImageLoaderHelper.load(context , imageView, imageName, (Integer) null, false);
    }

    /**
     * Same as the three-argument load, but the result is never taken from or kept in the memory
     * cache, so a changed image at the same URL is fetched again.
     */
    public static void loadwithskipMemory(Context context , final ImageView imageView, String imageName){
        ImageLoaderHelper.load(context , imageView, imageName, (Integer) null, true);
    }


    /**
     * Loads a circle-cropped picture into the PicHolder's ImageView while the holder shows a
     * placeholder and a loading state. Both Glide callbacks end the loading state and notify the
     * optional listener.
     */
    public static void load(final Context context , final PicHolder picHolder, String url, final int placeHolderType, boolean skipMemoryCache, final ImageLoadingListener imageLoadingListener){
        if(!TextUtils.isEmpty(url)) {
            // Relative names get the prefix. For absolute URLs, any "https" URL, and any "http"
            // URL containing neither ".svg" nor ".png", is reduced to an empty string. That string
            // skips the SVG branch and is still passed to Glide once the placeholder is set.
            if(!url.startsWith("http"))
                url = UserPicture.PREFIX + url;
            else {
                if (url.startsWith("https"))
                    url = "";
                else if(!url.contains(".svg") && !url.contains(".png")){
                    url = "";
                }
            }

            try {
                if (!TextUtils.isEmpty(url) && url.substring(url.length() - 3, url.length()).equalsIgnoreCase("svg")) {
                    // The SVG loader knows nothing about the holder, so the loading state and
                    // placeholder are cleared before it starts.
                    picHolder.endLoading();
                    picHolder.gonePlaceHolder();
                    loadSvgImage((Activity) context, url, picHolder.getImageView());
                    return;
                }
            }catch (Exception e){
                e.printStackTrace();
            }

            // 2 selects the girl placeholder, 1 the boy one, and any other value the monster one.
            // It is set before the request, so it shows while loading and stays visible if the
            // load fails.
            if(placeHolderType == 2)
                picHolder.girlPlaceHolder();
            else if(placeHolderType == 1)
                picHolder.boyPlaceHolder();
            else
                picHolder.monsterPlaceHolder();



            try {
                // onLoading must come before the request, because the callbacks below call
                // endLoading when it finishes either way.
                picHolder.onLoading();
                Glide.with(context)
                        .load(url)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .skipMemoryCache(skipMemoryCache)
                        .crossFade()
                        .bitmapTransform(new CropCircleTransformation(Glide.get(context).getBitmapPool()))
                        .dontAnimate()
                        .listener(new RequestListener<String, GlideDrawable>() {
                            @Override
                            public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                                Logger.d("glide", "picHolder resource not ready");
                                if(imageLoadingListener != null)
                                    imageLoadingListener.onLoadingFailed();
                                picHolder.endLoading();
                                picHolder.visiblePlaceHolder();
                                // Returning false still lets Glide apply its own failure handling
                                // after the holder's placeholder is made visible.
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                if(imageLoadingListener != null)
                                    imageLoadingListener.onImageLoaded();
                                picHolder.endLoading();
                                // Hides the placeholder only after the image has been delivered,
                                // so the gender or monster image stays until then.
                                picHolder.gonePlaceHolder();
                                Logger.d("glide", "picHolder resource ready");
                                return false;
                            }

                        })
                        .into(picHolder.getImageView());

            }catch (Exception exception) {
                // If starting the request throws, for example because the Activity is destroyed,
                // the placeholder is shown again. The loading state set above is not ended here.
                picHolder.visiblePlaceHolder();
                Logger.d("glide load canceled because the activity has been destroyed");
            }

        }else{
            // With an empty or null URL no request is made: the old photo is cleared and only the
            // placeholder is set.
            picHolder.clearPhoto();
            if(placeHolderType == 2)
                picHolder.girlPlaceHolder();
            else if(placeHolderType == 1)
                picHolder.boyPlaceHolder();
            else
                picHolder.monsterPlaceHolder();
        }
    }

    /**
     * The next four wrappers differ only in skipMemoryCache (false or true) and in whether an
     * ImageLoadingListener is passed or null.
     */
    public static void load(final Context context , final PicHolder picHolder, String url, final int placeHolderType){
        ImageLoaderHelper.load(context, picHolder, url, placeHolderType, false, null);
    }

    public static void loadWithSkipMemory(final Context context , final PicHolder picHolder, String url, final int placeHolderType){
        ImageLoaderHelper.load(context, picHolder, url, placeHolderType, true, null);
    }

    public static void loadWithListener(final Context context , final PicHolder picHolder, String url, final int placeHolderType, final ImageLoadingListener imageLoadingListener){
        ImageLoaderHelper.load(context, picHolder, url, placeHolderType, false, imageLoadingListener);
    }

    public static void loadWithSkipMemoryWithListener(final Context context , final PicHolder picHolder, String url, final int placeHolderType, final ImageLoadingListener imageLoadingListener){
        ImageLoaderHelper.load(context, picHolder, url, placeHolderType, true, imageLoadingListener);
    }







    /**
     * No prefix is added here, so imageUrl must already be a full URL or an SVG path. A null URL
     * or one shorter than three characters throws in substring, and the catch below then skips the
     * load entirely.
     */
    public static void loadCircleImage(Context context , String imageUrl , final ImageView imageView) {
        try {

            String fileExtension = imageUrl.substring(imageUrl.length() - 3,imageUrl.length());
            if(fileExtension.equalsIgnoreCase("svg")) {
                loadSvgImage((Activity) context, imageUrl, imageView);
                return;
            }

            Glide.with(context)
                    .load(imageUrl)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .crossFade()
                    .bitmapTransform(new CropCircleTransformation(Glide.get(context).getBitmapPool()))
                    .listener(new RequestListener<String, GlideDrawable>() {
                        @Override
                        public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                            return false;
                        }
                    })
                    .dontAnimate()
                    .into(imageView);
        }catch (Exception exception){
            exception.printStackTrace();
        }
    }

    /**
     * Any failure, including the caller's ClassCastException being avoided only because the cast
     * happens before this call, is swallowed here. Exceptions thrown by SvgLoader are only
     * printed.
     */
    public static void loadSvgImage(Activity context , String filePathName , ImageView imageView){
        try {
            SvgLoader.pluck()
                    .with(context)
                    .setPlaceHolder(0, 0)
                    .load(filePathName, imageView);

        }catch (Exception exception){
            exception.printStackTrace();
        }
    }

    /**
     * Upscales images narrower than width, keeping the aspect ratio, and reports only a 404
     * failure to the listener. DiskCacheStrategy.SOURCE keeps just the downloaded original on
     * disk, so the scaling runs again on each decode.
     */
    public static  void loadImageScaleTo(Context context , ImageView imageView , final String imageUrl , final  int width , final ImageLoadingListener imageLoadingListener){

        Glide.with(context)
                .load(imageUrl)
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .transform(new BitmapTransformation(context) {
                    @Override protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {

                        if(toTransform.getWidth() < width) {
                            // Example: width 600 with a 300x200 bitmap gives a factor of 2.0, so
                            // the result is 600x400. Bitmaps at least width wide are returned
                            // unscaled, never shrunk.
                            int newHeight = (int)((float)((float)width / (float)toTransform.getWidth()) * (float)toTransform.getHeight());
                            return Bitmap.createScaledBitmap(toTransform, width, newHeight, false);
                        }

                        return toTransform;
                    }
                    // Glide uses this id to tell transformations apart in its cache key. It holds
                    // only the URL, so it does not vary with width.
                    @Override public String getId() {
                        return imageUrl;
                    }
                })
                .listener(new RequestListener<String, GlideDrawable>() {
                    @Override
                    public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                        try {
                            // A null message throws NullPointerException here, and the catch
                            // swallows it without notifying the listener.
                            if (e.getMessage().equalsIgnoreCase(ImageLoaderHelper.NOT_FOUND_ERROR) )
                                if (imageLoadingListener != null)
                                    imageLoadingListener.onLoadingFailed();
                        }catch (Exception exception){
                            exception.printStackTrace();
                        }
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        return false;
                    }
                })
                .into(imageView);
    }



    /**
     * The target ignores the result, so the caller receives the Bitmap only through
     * requestListener's onResourceReady, decoded for targetWidth by targetHeight.
     */
    public static  void downloadImage(final Context context, final String url  , final int targetWidth , final  int targetHeight , final RequestListener<String , Bitmap> requestListener){

        Glide.with(context)
                .load(url)
                .asBitmap()
                .listener(requestListener)
                .into(new SimpleTarget<Bitmap>(targetWidth , targetHeight) {
                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                    }

                });
    }

    /**
     * The no-argument SimpleTarget asks Glide for the image at its original size. As above, the
     * Bitmap reaches the caller only through the listener.
     */
    public static  void downloadImage(final Context context, final String url  , final RequestListener<String , Bitmap> requestListener){

        Glide.with(context)
                .load(url)
                .asBitmap()
                .listener(requestListener)
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                    }

                });
    }

    public static void cacheImage(Context context , String url){
        Glide.with(context)
            .load(url)
            .diskCacheStrategy(DiskCacheStrategy.ALL);
    }

    public static void globalConfiguration(Context context){
        GlideBuilder glideBuilder = new GlideBuilder(context);
        glideBuilder.setMemoryCache(new LruResourceCache(GLIDE_MEMORY_CACHE_SIZE));
        glideBuilder.setDiskCache(new InternalCacheDiskCacheFactory(context, GLIDE_DISK_CACHE_SIZE));
        // Lowers the memory category on the Glide singleton, which shrinks Glide's memory cache
        // and bitmap pool relative to their defaults.
        Glide.get(context).setMemoryCategory(MemoryCategory.LOW);

    }


    /**
     * Blocks until Glide delivers the bitmap, then returns it cut to a circle by getCircleBitmap.
     * An empty URL, an interrupt or a load failure returns the launcher icon instead. Exceptions
     * of other types are not caught here.
     */
    public static Bitmap loadUrlAsSmallBitmap(Context context , String imageUrl) {
        if (!TextUtils.isEmpty(imageUrl)) {
            if (!imageUrl.startsWith("http"))
                imageUrl = UserPicture.PREFIX + imageUrl;

            try {
                FutureTarget<Bitmap> futureTarget = Glide.with(context)
                        .load(imageUrl)
                        .asBitmap()
                        .into(-1, -1);

                // futureTarget.get waits for the request and throws ExecutionException when the
                // load fails.
                return getCircleBitmap(futureTarget.get());

            } catch (InterruptedException | ExecutionException e) {
                e.printStackTrace();
                return BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);
            }
        } else {
            return BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);
        }

    }



    /**
     * Unlike loadUrlAsSmallBitmap, failure returns null and there is no circle crop. An empty or
     * null URL is passed to Glide unchanged.
     */
    public static Bitmap loadSmallUrlAsBitmap(Context context , String imageUrl) {
        Bitmap bitmap = null;
        if(!TextUtils.isEmpty(imageUrl))
            imageUrl = (imageUrl.startsWith("http") ? imageUrl : UserPicture.PREFIX + imageUrl);

        try {
            FutureTarget<Bitmap> futureTarget = Glide.with(context)
                    .load(imageUrl)
                    .asBitmap()
                    .into(-1, -1);

            bitmap = futureTarget.get();
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Same steps and results as loadSmallUrlAsBitmap above.
     */
    public static Bitmap loadUrlAsBitmap(Context context , String imageUrl) {
        Bitmap bitmap = null;
        if(!TextUtils.isEmpty(imageUrl))
            imageUrl = (imageUrl.startsWith("http") ? imageUrl : UserPicture.PREFIX + imageUrl);

        try {
            FutureTarget<Bitmap> futureTarget = Glide.with(context)
                    .load(imageUrl)
                    .asBitmap()
                    .into(-1, -1);

            bitmap = futureTarget.get();
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    public static Bitmap loadUrlAsBitmapBelowKitkat(Context context , String imageUrl) {
        Bitmap bitmap = null;
        if (!TextUtils.isEmpty(imageUrl)) {
            imageUrl = (imageUrl.startsWith("http") ? imageUrl : UserPicture.PREFIX + imageUrl);
            // Requests a fixed square of 55 dp converted to pixels, so Glide decodes a small
            // bitmap instead of the full image.
            int imageSize = GeneralHelper.dipToPx(context.getResources() , 55);

            try {
                FutureTarget<Bitmap> futureTarget = Glide.with(context)
                        .load(imageUrl)
                        .asBitmap()
                        .into(imageSize, imageSize);

                bitmap = futureTarget.get();
            } catch (InterruptedException | ExecutionException e) {
                e.printStackTrace();
                bitmap = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);
            }
        } else {
            // Both an empty URL and a failed load fall back to the launcher icon, so this method
            // returns a decoded bitmap rather than null on those paths.
            bitmap = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);
        }
        return bitmap;
    }


    /**
     * Uses the Universal Image Loader singleton. The default configuration is applied only if
     * nothing has initialized it yet, and the Bitmap arrives through the listener.
     */
    public static void downloadImage(Context context , String url , com.nostra13.universalimageloader.core.listener.ImageLoadingListener imageLoadingListener){
        ImageLoader imageLoader = ImageLoader.getInstance();

        DisplayImageOptions.Builder defaultOptions = new DisplayImageOptions.Builder();
        // RGB_565 uses 2 bytes per pixel instead of ARGB_8888's 4 and has no alpha channel. A
        // 100x100 image therefore takes 20,000 bytes instead of 40,000.
        defaultOptions.cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565);

        if (!imageLoader.isInited()) {
            imageLoader.init(ImageLoaderConfiguration.createDefault(context));
        }

        imageLoader.loadImage(url, defaultOptions.build(), imageLoadingListener);

    }

    /**
     * Displays url with rounded corners via Universal Image Loader. The configuration built here
     * takes effect only if this call is the first to initialize the singleton; if downloadImage
     * initialized it first, the thread pool of 3 and the disk size limits are not applied.
     */
    public static void configureCacheableImage(Context context , ImageView imageView , String url , Integer notFoundImageId , com.nostra13.universalimageloader.core.listener.ImageLoadingListener imageLoadingListener, int cornerRadius){
        ImageLoaderConfiguration imageLoaderConfiguration = new ImageLoaderConfiguration.Builder(context)
                .threadPoolSize(3)
                .diskCacheExtraOptions(480, 320, null)
                .build();

        ImageLoader imageLoader = ImageLoader.getInstance();

        DisplayImageOptions.Builder defaultOptions = new DisplayImageOptions.Builder();

        // IN_SAMPLE_INT subsamples by a whole-number factor when decoding, and
        // resetViewBeforeLoading clears the view so a recycled view does not show the previous
        // image while loading.
        defaultOptions.displayer(new RoundedBitmapDisplayer(cornerRadius))
                .cacheOnDisk(true)
                .resetViewBeforeLoading(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT);

        defaultOptions.bitmapConfig(Bitmap.Config.RGB_565);

        if (notFoundImageId != null) {
            // The same drawable is used on failure, for an empty URI, and as the stub shown while
            // loading.
            defaultOptions.showImageOnFail(notFoundImageId).showImageForEmptyUri(notFoundImageId)
                    .showStubImage(notFoundImageId);

        }

        if (!imageLoader.isInited()) {
            imageLoader.init(imageLoaderConfiguration);
        }

        imageLoader.displayImage(url, imageView, defaultOptions.build(), imageLoadingListener);
    }

    /**
     * Reads the image from the app's assets under images/achievements/. If the file cannot be
     * opened, ims stays null and BitmapFactory.decodeStream returns null.
     */
    public static Bitmap getBitmapFromAsset(Context context , String imageName)
    {
        AssetManager assetManager = context.getAssets();

        InputStream ims = null;
        try
        {
            ims = assetManager.open("images/achievements/" + imageName);
        }
        catch(IOException ex)
        {
            ex.printStackTrace();
        }

        return BitmapFactory.decodeStream(ims);
    }

    /**
     * Makes a same-size ARGB_8888 copy of the bitmap in which only the pixels inside the inscribed
     * oval remain and the rest are transparent. On any exception, such as a null bitmap, the input
     * is returned unchanged.
     */
    public static Bitmap getCircleBitmap(Bitmap bitmap) {
        try {
            final Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
                    bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            final Canvas canvas = new Canvas(output);

            final int color = Color.RED;
            final Paint paint = new Paint();
            final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            final RectF rectF = new RectF(rect);

            paint.setAntiAlias(true);
            canvas.drawARGB(0, 0, 0, 0);
            paint.setColor(color);
            // The oval is drawn opaque first. Only its alpha matters for the SRC_IN step below, so
            // the red color never appears in the output.
            canvas.drawOval(rectF, paint);

            // SRC_IN keeps source pixels only where the destination (the oval) is opaque. A 100x60
            // bitmap becomes a 100-by-60 ellipse, a circle only for square input.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(bitmap, rect, rect, paint);

            return output;
        }
        catch (Exception exception){
            exception.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Downloads and decodes on the calling thread, and on Android network access on the main
     * thread raises NetworkOnMainThreadException. Any IOException, including MalformedURLException
     * for a bad string, returns null, and an undecodable body also gives null from decodeStream.
     */
    public static Bitmap getBitmapFromURL(String src) {
        try {
            URL url = new URL(src);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            Bitmap myBitmap = BitmapFactory.decodeStream(input);
            return myBitmap;
        } catch (IOException e) {
            return null;
        }
    }
}
