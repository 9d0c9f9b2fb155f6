// Stand-in for the slider library's Slider (not served): a pager of slide images loaded with
// Glide, that moves on to the next slide every few seconds and reports a tapped slide's position.
package ir.farzadfarazmand.slider.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;

import ir.farzadfarazmand.slider.model.Slide;

import java.util.ArrayList;
import java.util.List;

public class Slider extends ViewPager {

    private static final long PAGE_INTERVAL = 4000;

    private final List<Slide> slides = new ArrayList<>();
    private AdapterView.OnItemClickListener itemClickListener;
    private final Runnable nextPage = new Runnable() {
        @Override
        public void run() {
            if (slides.size() > 1)
                setCurrentItem((getCurrentItem() + 1) % slides.size(), true);
            postDelayed(this, PAGE_INTERVAL);
        }
    };

    public Slider(Context context) {
        super(context);
        setAdapter(new SlideAdapter());
    }

    public Slider(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAdapter(new SlideAdapter());
    }

    public void addSlides(List<Slide> newSlides) {
        slides.addAll(newSlides);
        getAdapter().notifyDataSetChanged();
    }

    /**
     * Called with the tapped slide's position and its id; there is no AdapterView.
     */
    public void setItemClickListener(AdapterView.OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        postDelayed(nextPage, PAGE_INTERVAL);
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(nextPage);
        super.onDetachedFromWindow();
    }

    private class SlideAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return slides.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            final Slide slide = slides.get(position);
            final ImageView imageView = new ImageView(container.getContext());
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setOnClickListener(view -> {
                if (itemClickListener != null)
                    itemClickListener.onItemClick(null, view, position, slide.id);
            });
            Glide.with(container.getContext()).load(slide.imageUrl).asBitmap().centerCrop()
                    .into(new BitmapImageViewTarget(imageView) {
                        @Override
                        protected void setResource(Bitmap resource) {
                            RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(imageView.getResources(), resource);
                            drawable.setCornerRadius(slide.cornerRadius);
                            imageView.setImageDrawable(drawable);
                        }
                    });
            container.addView(imageView);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
