import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.io.File;

import javax.imageio.ImageIO;
import javax.media.CaptureDeviceInfo;
import javax.media.CaptureDeviceManager;
import javax.media.Format;
import javax.media.MediaLocator;
import javax.swing.JFrame;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubcam.media.protocol.stubcam.DataSource;

class MovieTest {
	@TempDir
	File dir;

	static boolean capturing() {
		return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("stubcam"));
	}

	@Test
	void liveFramesShowTheModelUntilStill() throws Exception {
		File picture = new File(dir, "marker.png");
		ImageIO.write(Gui.picture(320, 240, true, 160, 120, 128), "png", picture);
		System.setProperty("stubcam.picture", picture.getPath());
		StubCamera.register();
		// This device offers only FORMATS[1], so selecting it must make the format list show
		// RGB:640X480.
		CaptureDeviceManager.addDevice(new CaptureDeviceInfo("second", new MediaLocator(DataSource.LOCATOR), new Format[] {DataSource.FORMATS[1]}));
		Gui g = new Gui();
		g.cubeWithModel(dir);

		g.menu("Movie", null);
		JFrame devices = (JFrame) Gui.find(null, JFrame.class, w -> "Select Capture Device".equals(((JFrame) w).getTitle()));
		Gui.set(g.app, "deviceCombo", "second");
		assertEquals("RGB:640X480", Gui.get(g.app, "formatCombo"));
		Gui.set(g.app, "deviceCombo", "Stand-in camera (picture file)");
		Gui.set(g.app, "formatCombo", "YUV:320X240");
		Gui.click(g.button(devices.getContentPane(), "OK"));
		boolean red = false;
		// Polls up to 50 times at 100 ms each (five seconds) for the marker to reach the view.
		for (int i = 0; i < 50 && !red; i++) {
			Thread.sleep(100);
			red = DisplayPanelTest.red(g.view(), 160, 120);
		}
		assertTrue(red);
		assertTrue(capturing());
		assertEquals(320, g.view().getWidth());

		g.menu("Still", null);
		// Gives the pusher time to finish its current frame sleep and leave its loop.
		Thread.sleep(500);
		assertFalse(capturing());
		// The last frame stays shown after capture stops.
		assertTrue(DisplayPanelTest.red(g.view(), 160, 120));
	}
}
