/* Stand-in for ZBar's Image (ZBar is a native library no registry serves; decoding is done by ZXing): a frame's size, format and bytes. */
package net.sourceforge.zbar;

public class Image {

    private final int width;
    private final int height;
    private final String format;
    private byte[] data;

    public Image(int width, int height, String format) {
        this.width = width;
        this.height = height;
        this.format = format;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    int getWidth() {
        return width;
    }

    int getHeight() {
        return height;
    }

    String getFormat() {
        return format;
    }

    byte[] getData() {
        return data;
    }
}
