/*
 * Draws the current picture with OpenGL and, over it, each cube's model placed where its markers
 * are found in that picture. reflectSetting rebuilds the per-cube data and a square-image fiducial
 * detector from the Setting list. changeBG swaps the picture, given directly or by the capture
 * stream that changeModeToMovie sets up. Both run detect under the panel's lock, which turns found
 * markers into cube-to-camera modelview matrices. display draws the picture, a projection that
 * matches the assumed camera and each cube that has a pose and a model, and readPixels copies that
 * frame out.
 */
import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import javax.media.Buffer;
import javax.media.CaptureDeviceInfo;
import javax.media.CaptureDeviceManager;
import javax.media.Format;
import javax.media.Manager;
import javax.media.format.RGBFormat;
import javax.media.format.VideoFormat;
import javax.media.format.YUVFormat;
import javax.media.protocol.CaptureDevice;
import javax.media.protocol.DataSource;
import javax.media.protocol.PushBufferDataSource;
import javax.media.protocol.PushBufferStream;

import boofcv.abst.fiducial.SquareImage_to_FiducialDetector;
import boofcv.alg.distort.pinhole.LensDistortionPinhole;
import boofcv.factory.fiducial.ConfigFiducialImage;
import boofcv.factory.fiducial.FactoryFiducial;
import boofcv.factory.filter.binary.ConfigThreshold;
import boofcv.factory.filter.binary.ThresholdType;
import boofcv.struct.calib.CameraPinhole;
import boofcv.struct.image.GrayU8;

import com.jogamp.common.nio.Buffers;
import com.jogamp.opengl.GL2;
import com.jogamp.opengl.GLAutoDrawable;
import com.jogamp.opengl.GLCapabilities;
import com.jogamp.opengl.GLEventListener;
import com.jogamp.opengl.GLProfile;
import com.jogamp.opengl.awt.GLCanvas;

import georegression.struct.se.Se3_F64;
import kGLModel.KGLLight;
import kGLModel.KGLModelData;

//表示パネル: 背景画像とキューブ上のモデル(OpenGL)
//カメラの校正ファイルはないので、焦点距離=画像の幅(ピクセル)、中心=画像の中心のピンホールカメラとする
public class DisplayPanel extends GLCanvas implements GLEventListener {

	//各面のマーカーの向き(キューブ座標 x:EAST y:NORTH z:TOP での、マーカーのx軸とy軸): CubePanelの展開図を折った向き
	private static final int[][][] FACE_AXES = {
		{{1, 0, 0}, {0, 1, 0}},  // TOP
		{{1, 0, 0}, {0, -1, 0}}, // BOTTOM
		{{1, 0, 0}, {0, 0, -1}}, // NORTH
		{{1, 0, 0}, {0, 0, 1}},  // SOUTH
		{{0, 0, -1}, {0, 1, 0}}, // EAST
		{{0, 0, 1}, {0, 1, 0}},  // WEST
	};
	/**
	 * Clip distances, in the units the marker and cube sizes use.
	 */
	private static final double NEAR = 1, FAR = 100000;

	//キューブ1つ分の反映済み設定と検出結果
	private static class Cube {
		KGLModelData model;
		/**
		 * True only when the shade model is smooth; it picks GL_SMOOTH and is passed to the
		 * model's draw.
		 */
		boolean smooth;
		double modelSize;
		double half; //キューブの中心から面までの距離
		/**
		 * Extra offset and angles in degrees, applied in cube coordinates after the marker pose.
		 */
		double[] translate, rotate;
		double[] modelView; //キューブ→カメラ(OpenGL)、見つからなければnull
		/**
		 * Encoding error of the marker that gave modelView; another marker of the same cube
		 * replaces it only with a lower error.
		 */
		double error;
	}

	/**
	 * Picture size, changed by changeBG, used for the projection's aspect and the readPixels
	 * region.
	 */
	private int width;
	private int height;
	/**
	 * Shared with the code that edits the cubes; it is only read while locked.
	 */
	private final LinkedList<Setting> setting;
	private final LinkedList<KGLLight> light;
	private MyGLNyARRasterStill raster;
	/**
	 * The picture's RGB bytes, bottom row first, for glDrawPixels.
	 */
	private ByteBuffer background;
	/**
	 * One entry per Setting in the same order, so patternFace's cube index points into it.
	 */
	private List<Cube> cubes = new ArrayList<Cube>();
	private SquareImage_to_FiducialDetector<GrayU8> detector;
	//検出器のパターンIDごとのキューブと面
	private List<int[]> patternFace = new ArrayList<int[]>();
	/**
	 * Non-null only during readPixels; display then reads the frame into it.
	 */
	private ByteBuffer pixels;
	/**
	 * The running capture source, or null when still; frames whose source no longer matches are
	 * dropped.
	 */
	private DataSource capture;

	public DisplayPanel(int w, int h, LinkedList<Setting> setting, LinkedList<KGLLight> light) {
		// GL2 is needed for the fixed-function matrix, lighting and pixel calls used in display.
		super(new GLCapabilities(GLProfile.get(GLProfile.GL2)));
		width = w;
		height = h;
		this.setting = setting;
		this.light = light;
		addGLEventListener(this);
	}

	//BoxLayoutで幅いっぱい(w)に置かれるように左揃え
	public float getAlignmentX() {
		return LEFT_ALIGNMENT;
	}

	//背景画像を変えてマーカーを検出する
	public void changeBG(int w, int h, MyGLNyARRasterStill img) {
		// The picture fields and detect change together under the lock display also takes, so a
		// frame is not drawn with a new picture and old poses.
		synchronized (this) {
			width = w;
			height = h;
			raster = img;
			background = img.getGLBuffer();
			detect();
		}
		repaint();
	}

	//設定と光源を反映して検出しなおす
	public void reflectSetting() {
		// Everything is built in local objects and swapped in at once under the lock, so display
		// keeps drawing the old cubes while files load.
		List<Cube> list = new ArrayList<Cube>();
		SquareImage_to_FiducialDetector<GrayU8> d = FactoryFiducial.squareImage(
				new ConfigFiducialImage(), ConfigThreshold.local(ThresholdType.LOCAL_MEAN, 21), GrayU8.class);
		List<int[]> faces = new ArrayList<int[]>();
		synchronized (setting) {
			for (Setting s : setting) {
				Cube c = new Cube();
				for (int f = 0; f < 6; f++) {
					if (s.getMarkerPath(f) == null) continue;
					try {
						// detect uses detector.getId(i) as an index into faces, so an entry is
						// appended only after its pattern was added; a failing pattern adds to
						// neither list.
						d.addPatternImage(toGray(CubePanel.readPattern(s.getMarkerPath(f))), 128, s.getMarkerSize());
						// list.size() is the index this cube gets when it is added at the end of
						// the loop.
						faces.add(new int[] {list.size(), f});
					} catch (Exception x) {
						x.printStackTrace();
					}
				}
				if (s.getModelPath() != null) {
					try {
						// If loading fails, model stays null and display skips this cube.
						c.model = KGLModelData.load(s.getModelPath());
					} catch (Exception x) {
						x.printStackTrace();
					}
				}
				// Any value other than this one gives flat shading.
				c.smooth = s.getShadeModel().equals("スムーズ");
				c.modelSize = s.getModelSize();
				c.half = s.getCubeSize() / 2;
				c.translate = new double[] {s.getTranslateX(), s.getTranslateY(), s.getTranslateZ()};
				c.rotate = new double[] {s.getRotateX(), s.getRotateY(), s.getRotateZ()};
				list.add(c);
			}
		}
		synchronized (this) {
			cubes = list;
			detector = d;
			patternFace = faces;
			// Re-runs detection on the current picture with the new detector and cubes.
			detect();
		}
		repaint();
	}

	/**
	 * Builds the same averaged gray image that detect feeds to the detector, rows unflipped.
	 */
	private static GrayU8 toGray(BufferedImage img) {
		MyGLNyARRasterStill r = new MyGLNyARRasterStill();
		r.setBuffer(img, false);
		return r.getGray();
	}

	//現在の画像からマーカーを探して各キューブの姿勢を求める
	private void detect() {
		// Poses are cleared first, so a cube whose markers are missing from this picture is not
		// drawn with an old pose.
		for (Cube c : cubes) c.modelView = null;
		if (raster == null || detector == null || patternFace.isEmpty()) return;
		int w = raster.getWidth(), h = raster.getHeight();
		// The lens model is rebuilt for each picture because its size can change. A 320x240 frame
		// gives fx=fy=320, no skew, and centre (160,120).
		detector.setLensDistortion(new LensDistortionPinhole(new CameraPinhole(w, w, 0, w / 2.0, h / 2.0, w, h)), w, h);
		detector.detect(raster.getGray());
		Se3_F64 faceToCamera = new Se3_F64();
		for (int i = 0; i < detector.totalFound(); i++) {
			int[] cf = patternFace.get((int) detector.getId(i));
			Cube c = cubes.get(cf[0]);
			double error = detector.getAlgorithm().getFound().get(i).encodingError;
			// When several faces of one cube are found, the lowest encoding error wins, and an
			// equal error does not replace the first.
			if (c.modelView != null && c.error <= error) continue;
			if (!detector.getFiducialToCamera(i, faceToCamera)) continue;
			//キューブ→面: 面→キューブ(回転の列が面の軸、中心はキューブの中心から半分外側)の逆
			Se3_F64 faceToCube = new Se3_F64();
			int[][] axes = FACE_AXES[cf[1]];
			// The cross product x × y gives the face normal. For NORTH, (1,0,0) × (0,0,-1) =
			// (0,1,0), pointing north.
			int[] z = {axes[0][1] * axes[1][2] - axes[0][2] * axes[1][1],
					axes[0][2] * axes[1][0] - axes[0][0] * axes[1][2],
					axes[0][0] * axes[1][1] - axes[0][1] * axes[1][0]};
			for (int r = 0; r < 3; r++) {
				faceToCube.R.set(r, 0, axes[0][r]);
				faceToCube.R.set(r, 1, axes[1][r]);
				faceToCube.R.set(r, 2, z[r]);
			}
			// The face centre lies half the cube size along its normal.
			faceToCube.T.setTo(z[0] * c.half, z[1] * c.half, z[2] * c.half);
			// concat applies the left transform first, so points go cube to face to camera.
			Se3_F64 cubeToCamera = faceToCube.invert(null).concat(faceToCamera, null);
			//カメラ座標(x右,y下,z前)からOpenGL(x右,y上,z後ろ)へ、列優先
			double[] m = new double[16];
			for (int r = 0; r < 3; r++) {
				// Negating rows 1 and 2 multiplies by diag(1,-1,-1). For example, R(1,2) lands
				// negated in m[9].
				double sign = r == 0 ? 1 : -1;
				for (int col = 0; col < 3; col++) m[col * 4 + r] = sign * cubeToCamera.R.get(r, col);
				m[12 + r] = sign * cubeToCamera.T.getIdx(r);
			}
			// The rest of the bottom row stays zero, which makes an affine matrix.
			m[15] = 1;
			c.modelView = m;
			c.error = error;
		}
	}

	//表示内容をRGB(下の行から)でbufferに読み出す
	public void readPixels(ByteBuffer buffer) {
		// The direct buffer matches the caller's remaining space. display() leads to
		// display(GLAutoDrawable), which reads into pixels while it is set, and the bytes are then
		// copied to the caller.
		ByteBuffer direct = Buffers.newDirectByteBuffer(buffer.remaining());
		pixels = direct;
		display();
		pixels = null;
		buffer.put(direct);
	}

	//動画キャプチャーを止める(最後のフレームはそのまま)
	public void changeModeToStill() {
		DataSource ds;
		synchronized (this) {
			// capture is cleared under the lock before stopping, so late frames from the old
			// source fail the handler's check.
			ds = capture;
			capture = null;
		}
		if (ds == null) return;
		try {
			ds.stop();
		} catch (Exception x) {
			x.printStackTrace();
		}
		// Disconnects even if stop threw.
		ds.disconnect();
	}

	//formatを出すキャプチャーデバイスを開いてフレームごとに検出・描画する
	public void changeModeToMovie(VideoFormat format) {
		// Any earlier capture is stopped first, so only one source feeds changeBG.
		changeModeToStill();
		try {
			@SuppressWarnings("unchecked")
			Vector<CaptureDeviceInfo> devices = CaptureDeviceManager.getDeviceList(format);
			// This exception, like any failure below, is only printed, and the panel stays without
			// capture.
			if (devices == null || devices.isEmpty()) throw new IllegalStateException("no device for " + format);
			DataSource ds = Manager.createDataSource(devices.get(0).getLocator());
			((CaptureDevice) ds).getFormatControls()[0].setFormat(format);
			ds.connect();
			PushBufferStream stream = ((PushBufferDataSource) ds).getStreams()[0];
			stream.setTransferHandler(s -> {
				Buffer b = new Buffer();
				try {
					s.read(b);
				} catch (Exception x) {
					x.printStackTrace();
					return;
				}
				// Frames without byte data, or marked discard, are skipped.
				if (!(b.getData() instanceof byte[]) || b.isDiscard()) return;
				MyGLNyARRasterStill img = new MyGLNyARRasterStill();
				Format f = b.getFormat();
				// Only an RGB format that reports flipped rows is reversed; YUV frames are taken
				// as top-down.
				img.setBuffer(toImage(b, (VideoFormat) f), f instanceof RGBFormat && ((RGBFormat) f).getFlipped() == Format.TRUE);
				synchronized (this) {
					// Drops the frame if the capture was stopped or replaced after it arrived.
					if (capture != ds) return;
				}
				changeBG(img.getWidth(), img.getHeight(), img);
			});
			synchronized (this) {
				// capture is set before start, so the first frames pass the handler's check.
				capture = ds;
			}
			ds.start();
		} catch (Exception x) {
			x.printStackTrace();
		}
	}

	//RGB(24bit)またはYUYVのフレームを画像にする
	private static BufferedImage toImage(Buffer b, VideoFormat f) {
		byte[] data = (byte[]) b.getData();
		int w = f.getSize().width, h = f.getSize().height;
		BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		int off = b.getOffset();
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int r, g, bl;
				if (f instanceof YUVFormat) {
					YUVFormat yuv = (YUVFormat) f;
					int line = off + yuv.getOffsetY() + y * yuv.getStrideY();
					int luma = data[line + 2 * x] & 0xff;
					// For YUYV, pixel x takes its luma from byte 2x of its line, and each pair of
					// pixels shares chroma at 4*(x/2) plus the U or V offset. For example, pixels
					// 4 and 5 both read byte 8.
					int u = (data[line - yuv.getOffsetY() + yuv.getOffsetU() + 4 * (x / 2)] & 0xff) - 128;
					int v = (data[line - yuv.getOffsetY() + yuv.getOffsetV() + 4 * (x / 2)] & 0xff) - 128;
					// BT.601 YCbCr-to-RGB coefficients, with the results rounded and clamped.
					r = clamp(luma + 1.402 * v);
					g = clamp(luma - 0.344 * u - 0.714 * v);
					bl = clamp(luma + 1.772 * u);
				} else {
					RGBFormat rgb = (RGBFormat) f;
					int p = off + y * rgb.getLineStride() + x * rgb.getPixelStride();
					// The masks are used as 1-based byte positions within a pixel, so a red mask
					// of 3 reads byte p+2.
					r = data[p + rgb.getRedMask() - 1] & 0xff;
					g = data[p + rgb.getGreenMask() - 1] & 0xff;
					bl = data[p + rgb.getBlueMask() - 1] & 0xff;
				}
				bi.setRGB(x, y, (r << 16) | (g << 8) | bl);
			}
		}
		return bi;
	}

	private static int clamp(double v) {
		// Rounds, then limits to 0-255. For example, 300.4 gives 255 and -3.2 gives 0.
		return (int) Math.max(0, Math.min(255, Math.round(v)));
	}

	public void init(GLAutoDrawable drawable) {
	}

	public void reshape(GLAutoDrawable drawable, int x, int y, int w, int h) {
	}

	public void dispose(GLAutoDrawable drawable) {
	}

	public void display(GLAutoDrawable drawable) {
		GL2 gl = drawable.getGL().getGL2();
		gl.glViewport(0, 0, drawable.getSurfaceWidth(), drawable.getSurfaceHeight());
		gl.glClearColor(0, 0, 0, 1);
		gl.glClear(GL2.GL_COLOR_BUFFER_BIT | GL2.GL_DEPTH_BUFFER_BIT);
		// One lock covers the picture, the poses and the pixels buffer, so a frame is drawn from
		// one consistent state.
		synchronized (this) {
			gl.glMatrixMode(GL2.GL_PROJECTION);
			gl.glLoadIdentity();
			gl.glMatrixMode(GL2.GL_MODELVIEW);
			gl.glLoadIdentity();
			// With identity matrices and no lighting or depth test, the picture is drawn as a flat
			// backdrop behind the models.
			gl.glDisable(GL2.GL_LIGHTING);
			gl.glDisable(GL2.GL_DEPTH_TEST);
			if (raster != null) {
				// An alignment of 1 lets rows of 3*width bytes that are not a multiple of 4 be
				// read correctly.
				gl.glPixelStorei(GL2.GL_UNPACK_ALIGNMENT, 1);
				// Stretches the picture to the surface. For example, a 320-wide picture on a
				// 640-wide surface gets a zoom of 2.
				gl.glPixelZoom((float) drawable.getSurfaceWidth() / raster.getWidth(), (float) drawable.getSurfaceHeight() / raster.getHeight());
				// Under identity matrices, (-1,-1) is the bottom-left corner, which is why
				// background is stored bottom row first.
				gl.glRasterPos2f(-1, -1);
				gl.glDrawPixels(raster.getWidth(), raster.getHeight(), GL2.GL_RGB, GL2.GL_UNSIGNED_BYTE, background);
			}
			//画像と同じピンホールカメラの投影
			double[] p = new double[16];
			// The focal length equals the picture width, so the x scale is 2*fx/width = 2 and the
			// y scale is 2*width/height. 320x240 gives 2 and 2.667, and the centred principal
			// point needs no offset.
			p[0] = 2;
			p[5] = 2.0 * width / height;
			p[10] = -(FAR + NEAR) / (FAR - NEAR);
			p[11] = -1;
			p[14] = -2 * FAR * NEAR / (FAR - NEAR);
			gl.glMatrixMode(GL2.GL_PROJECTION);
			gl.glLoadMatrixd(p, 0);
			gl.glMatrixMode(GL2.GL_MODELVIEW);
			gl.glEnable(GL2.GL_DEPTH_TEST);
			gl.glEnable(GL2.GL_LIGHTING);
			gl.glEnable(GL2.GL_NORMALIZE);
			gl.glEnable(GL2.GL_COLOR_MATERIAL);
			gl.glColorMaterial(GL2.GL_FRONT_AND_BACK, GL2.GL_AMBIENT_AND_DIFFUSE);
			// Both sides are lit, so open or inward-facing model faces are not black.
			gl.glLightModeli(GL2.GL_LIGHT_MODEL_TWO_SIDE, 1);
			synchronized (light) {
				for (KGLLight l : light) l.enable(gl);
			}
			for (Cube c : cubes) {
				if (c.modelView == null || c.model == null) continue;
				gl.glLoadMatrixd(c.modelView, 0);
				// Offsets are in cube coordinates. Because of the call order, vertices are rotated
				// about Z first, then Y, then X.
				gl.glTranslated(c.translate[0], c.translate[1], c.translate[2]);
				gl.glRotated(c.rotate[0], 1, 0, 0);
				gl.glRotated(c.rotate[1], 0, 1, 0);
				gl.glRotated(c.rotate[2], 0, 0, 1);
				// Scales the model's reported size to modelSize. For example, a size of 2 and a
				// modelSize of 4 give 2.
				double scale = c.modelSize / c.model.getSize();
				gl.glScaled(scale, scale, scale);
				float[] center = c.model.getCenter();
				// Moves the model's centre to the origin before scaling, so it sits at the cube
				// centre plus translate.
				gl.glTranslatef(-center[0], -center[1], -center[2]);
				gl.glShadeModel(c.smooth ? GL2.GL_SMOOTH : GL2.GL_FLAT);
				c.model.draw(gl, c.smooth);
			}
			if (pixels != null) {
				gl.glPixelStorei(GL2.GL_PACK_ALIGNMENT, 1);
				// Reads the picture-sized region from the bottom-left corner, rows bottom-up and
				// packed without padding.
				gl.glReadPixels(0, 0, width, height, GL2.GL_RGB, GL2.GL_UNSIGNED_BYTE, pixels);
			}
		}
	}
}
