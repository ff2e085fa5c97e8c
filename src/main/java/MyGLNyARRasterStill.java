/*
 * Holds one picture's pixels as top-down packed RGB ints and gives them in the two forms the
 * display needs: a gray image for marker detection and a bottom-up byte buffer for glDrawPixels.
 * setBuffer must run before the other methods.
 */
import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;

import boofcv.struct.image.GrayU8;

//1枚の画像の画素(背景とマーカー検出用)
public class MyGLNyARRasterStill {

    private int width;
    private int height;
    //RGB、上の行から
    private int[] rgb;

    //画像の設定(flipped: 行が下から並んでいる)
    public void setBuffer(BufferedImage bi, boolean flipped) {
        width = bi.getWidth();
        height = bi.getHeight();
        int[] in = bi.getRGB(0, 0, width, height, null, 0, width);
        // Reverses the row order. With height 3, output row 0 comes from input row 2.
        if (flipped) {
            rgb = new int[in.length];
            for (int y = 0; y < height; y++) {
                System.arraycopy(in, (height - 1 - y) * width, rgb, y * width, width);
            }
        } else {
            rgb = in;
        }
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    //マーカー検出用のグレー画像
    public GrayU8 getGray() {
        GrayU8 gray = new GrayU8(width, height);
        for (int i = 0; i < rgb.length; i++) {
            int c = rgb[i];
            // Plain average of the channels. For example, pure red (255,0,0) gives 85.
            gray.data[i] = (byte) ((((c >> 16) & 0xff) + ((c >> 8) & 0xff) + (c & 0xff)) / 3);
        }
        return gray;
    }

    //OpenGLの背景用: RGBのバイト列、下の行から
    public ByteBuffer getGLBuffer() {
        ByteBuffer buffer = ByteBuffer.allocateDirect(width * height * 3);
        // Writes the bottom row first to match OpenGL's origin; flip makes the buffer ready to
        // read.
        for (int y = height - 1; y >= 0; y--) {
            for (int x = 0; x < width; x++) {
                int c = rgb[y * width + x];
                buffer.put((byte) (c >> 16)).put((byte) (c >> 8)).put((byte) c);
            }
        }
        buffer.flip();
        return buffer;
    }
}
