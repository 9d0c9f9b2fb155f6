// Stand-in for the slider library's Slide (not served): one image of a Slider, with rounded
// corners of the given radius in pixels.
package ir.farzadfarazmand.slider.model;

public class Slide {

    public final int id;
    public final String imageUrl;
    public final int cornerRadius;

    public Slide(int id, String imageUrl, int cornerRadius) {
        this.id = id;
        this.imageUrl = imageUrl;
        this.cornerRadius = cornerRadius;
    }
}
