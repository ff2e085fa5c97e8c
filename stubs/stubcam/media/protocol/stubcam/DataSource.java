// Stand-in capture device for JMF, as no machine here has a camera; written from the program's
// callers. It is a capture DataSource (CaptureDevice, with its FormatControl and one push stream)
// whose frames come from the picture file named by the system property stubcam.picture, scaled to
// the chosen size and pushed at the chosen frame rate: RGB 320x240 and 640x480 (24 bit, rows
// bottom-up as cameras give them) and YUV YUYV 320x240. StubCamera registers it with JMF.
package stubcam.media.protocol.stubcam;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.media.Buffer;
import javax.media.CaptureDeviceInfo;
import javax.media.Format;
import javax.media.MediaLocator;
import javax.media.Time;
import javax.media.control.FormatControl;
import javax.media.format.RGBFormat;
import javax.media.format.VideoFormat;
import javax.media.format.YUVFormat;
import javax.media.protocol.BufferTransferHandler;
import javax.media.protocol.CaptureDevice;
import javax.media.protocol.ContentDescriptor;
import javax.media.protocol.PushBufferDataSource;
import javax.media.protocol.PushBufferStream;

public class DataSource extends PushBufferDataSource implements CaptureDevice, FormatControl, PushBufferStream {
	public static final String LOCATOR = "stubcam://picture";
	public static final Format[] FORMATS = {
		rgb(320, 240), rgb(640, 480),
		new YUVFormat(new Dimension(320, 240), 320 * 240 * 2, Format.byteArray, Format.NOT_SPECIFIED,
				YUVFormat.YUV_YUYV, 640, 640, 0, 1, 3),
	};

	private static RGBFormat rgb(int w, int h) {
		return new RGBFormat(new Dimension(w, h), w * h * 3, Format.byteArray, Format.NOT_SPECIFIED,
				24, 3, 2, 1, 3, w * 3, Format.TRUE, Format.NOT_SPECIFIED);
	}

	public static CaptureDeviceInfo info() {
		return new CaptureDeviceInfo("Stand-in camera (picture file)", new MediaLocator(LOCATOR), FORMATS);
	}

	private VideoFormat format = (VideoFormat) FORMATS[0];
	private BufferedImage picture;
	private BufferTransferHandler handler;
	private volatile Thread pusher;
	private long frames;

	// --- DataSource and CaptureDevice ---
	public String getContentType() { return ContentDescriptor.RAW; }
	public Time getDuration() { return DURATION_UNKNOWN; }
	public Object[] getControls() { return new Object[] {this}; }
	public Object getControl(String type) { return type.equals(FormatControl.class.getName()) ? this : null; }
	public PushBufferStream[] getStreams() { return new PushBufferStream[] {this}; }
	public CaptureDeviceInfo getCaptureDeviceInfo() { return info(); }
	public FormatControl[] getFormatControls() { return new FormatControl[] {this}; }

	public void connect() throws IOException {
		String path = System.getProperty("stubcam.picture");
		if (path == null) throw new IOException("set the system property stubcam.picture to a picture file");
		picture = ImageIO.read(new File(path));
		if (picture == null) throw new IOException(path + ": not a picture");
	}

	public void disconnect() {
		picture = null;
	}

	public void start() {
		Thread t = new Thread(() -> {
			while (pusher == Thread.currentThread()) {
				if (handler != null) handler.transferData(this);
				float fps = format.getFrameRate() > 0 ? format.getFrameRate() : 15;
				try {
					Thread.sleep((long) (1000 / fps));
				} catch (InterruptedException x) {
					return;
				}
			}
		}, "stubcam");
		t.setDaemon(true);
		pusher = t;
		t.start();
	}

	public void stop() {
		pusher = null;
	}

	// --- FormatControl ---
	public Format getFormat() { return format; }
	public Format[] getSupportedFormats() { return FORMATS; }
	public boolean isEnabled() { return true; }
	/**
	 * The flag is ignored and isEnabled stays true, unlike a JMF FormatControl, which enables or
	 * disables its track.
	 */
	public void setEnabled(boolean enabled) { }
	public java.awt.Component getControlComponent() { return null; }

	// Takes the offered format that matches, with the asked frame rate; null when none does.
	public Format setFormat(Format asked) {
		for (Format f : FORMATS) {
			if (f.matches(asked)) return format = (VideoFormat) f.intersects(asked);
		}
		return null;
	}

	// --- PushBufferStream ---
	public ContentDescriptor getContentDescriptor() { return new ContentDescriptor(ContentDescriptor.RAW); }
	public long getContentLength() { return LENGTH_UNKNOWN; }
	public boolean endOfStream() { return false; }
	public void setTransferHandler(BufferTransferHandler h) { handler = h; }

	// One frame: the picture scaled to the format's size, in its byte layout.
	public void read(Buffer buffer) throws IOException {
		BufferedImage source = picture;
		if (source == null) throw new IOException("not connected");
		int w = format.getSize().width, h = format.getSize().height;
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.drawImage(source, 0, 0, w, h, null);
		g.dispose();
		boolean yuv = format instanceof YUVFormat;
		byte[] data = new byte[w * h * (yuv ? 2 : 3)];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int c = img.getRGB(x, y), r = c >> 16 & 0xff, gr = c >> 8 & 0xff, b = c & 0xff;
				if (yuv) {
					int p = y * w * 2 + x * 2;
					data[p] = (byte) Math.round(0.299 * r + 0.587 * gr + 0.114 * b);
					data[p + 1] = (byte) Math.round(128 + (x % 2 == 0 ? -0.169 * r - 0.331 * gr + 0.5 * b : 0.5 * r - 0.419 * gr - 0.081 * b));
				} else {
					int p = (h - 1 - y) * w * 3 + x * 3;
					data[p] = (byte) b;
					data[p + 1] = (byte) gr;
					data[p + 2] = (byte) r;
				}
			}
		}
		buffer.setData(data);
		buffer.setOffset(0);
		buffer.setLength(data.length);
		buffer.setFormat(format);
		buffer.setSequenceNumber(frames++);
		buffer.setTimeStamp(System.nanoTime());
		buffer.setFlags(Buffer.FLAG_KEY_FRAME);
	}
}
