/*
 * Pages a horizontal slider of posts, each page an image with a loading spinner and a placeholder
 * icon, loaded through ImageLoaderHelper with Glide listeners. instantiateItem builds a page, adds
 * it to the container and returns the view itself as the page key, which isViewFromObject and
 * destroyItem rely on. Tapping a page turns the post's action and optional extras into an Intent
 * for MainActivity.processIntent. The prgLoading and placeHolderIcon fields are shared by all
 * pages, so each load's listener first points them back at its own page's views before
 * imageLoadingListener updates them.
 */
package ir.pellavo.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.rey.material.widget.ProgressView;

import ir.pellavo.R;
import ir.pellavo.helper.ImageLoaderHelper;
import ir.pellavo.model.MainSliderPost;
import ir.pellavo.ui.activity.MainActivity;

import java.util.List;

public class MainSliderPagerAdapter extends PagerAdapter {
    private Context context;
    private List<MainSliderPost> items;
    /**
     * These point at the most recently instantiated page's views until a load callback points them
     * elsewhere.
     */
    private TextView placeHolderIcon;
    private ProgressView prgLoading;

    public MainSliderPagerAdapter(Context context, List<MainSliderPost> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.row_main_slider, container, false);
        ImageView imageView = (ImageView) itemView.findViewById(R.id.sliderImage);
        placeHolderIcon = (TextView) itemView.findViewById(R.id.sliderPlaceHolderIcon);
        prgLoading = (ProgressView) itemView.findViewById(R.id.progressView);
        View rippleContainer = itemView.findViewById(R.id.ripple);
        prgLoading.start();

        // pageListener captures this page's spinner and icon as locals, because later pages may
        // overwrite the fields before this image finishes loading.
        ImageLoaderHelper.load(context, items.get(position).getImagePath(), imageView, 5, pageListener(prgLoading, placeHolderIcon));

        container.addView(itemView);
        rippleContainer.setOnClickListener(v -> {
            // Only a MainActivity context handles the banner, so with any other context the tap
            // does nothing.
            if (context != null && context instanceof MainActivity) {
                Intent bannerIntent = new Intent();
                bannerIntent.setAction(items.get(position).getAction());
                // Extras are added only when set. Empty page names and URLs are skipped and userId
                // must be positive, while categoryId 0 is kept and only negative values are
                // skipped.
                if (!TextUtils.isEmpty(items.get(position).getPageName()))
                    bannerIntent.putExtra("pageName", items.get(position).getPageName());

                if (items.get(position).getUrl() != null && !TextUtils.isEmpty(items.get(position).getUrl()))
                    bannerIntent.putExtra("url", items.get(position).getUrl());

                if (items.get(position).getUserId() > 0)
                    bannerIntent.putExtra("userId", items.get(position).getUserId());

                if (items.get(position).getCategoryId() >= 0)
                    bannerIntent.putExtra("categoryId", items.get(position).getCategoryId());

                ((MainActivity) context).processIntent(bannerIntent);

            }
        });

        return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // This matches because instantiateItem returns the inflated view itself as the page key.
        return view == object;
    }

    /**
     * Points the shared views at this page's own spinner and icon, then hands over to
     * imageLoadingListener.
     */
    private RequestListener<String, GlideDrawable> pageListener(final ProgressView progress, final TextView icon) {
        // Callbacks for earlier pages can arrive after later pages were built, which is why the
        // fields are reset on each callback before delegating.
        return new RequestListener<String, GlideDrawable>() {
            @Override
            public boolean onException(Exception e, String s, Target<GlideDrawable> target, boolean b) {
                prgLoading = progress;
                placeHolderIcon = icon;
                return imageLoadingListener.onException(e, s, target, b);
            }

            @Override
            public boolean onResourceReady(GlideDrawable glideDrawable, String s, Target<GlideDrawable> target, boolean b, boolean b2) {
                prgLoading = progress;
                placeHolderIcon = icon;
                return imageLoadingListener.onResourceReady(glideDrawable, s, target, b, b2);
            }
        };
    }


    /**
     * On failure this stops the spinner and puts the camera icon text in the placeholder; on
     * success it only stops the spinner. Both paths refresh the pager.
     */
    private RequestListener<String, GlideDrawable> imageLoadingListener = new RequestListener<String, GlideDrawable>() {
        @Override
        public boolean onException(Exception e, String s, Target<GlideDrawable> target, boolean b) {
            try {

                prgLoading.stop();
                placeHolderIcon.setText(context
                        .getString(R.string.icon_cartooni_camera));
                notifyDataSetChanged();

            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // Both callbacks return false, so Glide still applies its own default handling to the
            // target.
            return false;
        }

        @Override
        public boolean onResourceReady(GlideDrawable glideDrawable, String s, Target<GlideDrawable> target, boolean b, boolean b2) {
            try {

                prgLoading.stop();
                notifyDataSetChanged();

            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return false;
        }
    };
}
