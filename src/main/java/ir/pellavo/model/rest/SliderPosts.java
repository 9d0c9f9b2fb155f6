/*
 * Wraps MainSliderPost items; the constructor overwrites the default empty list, so passing null
 * makes getSliderPosts return null.
 */
package ir.pellavo.model.rest;

import ir.pellavo.model.MainSliderPost;

import java.util.ArrayList;
import java.util.List;

public class SliderPosts {
    List<MainSliderPost> sliderPosts = new ArrayList<MainSliderPost>();

    public SliderPosts(List<MainSliderPost> sliderPosts) {
        this.sliderPosts = sliderPosts;
    }

    public List<MainSliderPost> getSliderPosts(){
        return sliderPosts;
    }

}
