/*
 * Plain mutable sticker record with public fields and no accessors.
 */
package ir.pellavo.model;

public class StickerItem {
    public boolean lockState;
    public String stickerImage;
    public int packId;
}
