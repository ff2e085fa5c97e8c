/*
 * Checks that the model appears over a marker in an opened picture, that it moves when translate
 * changes, and that a picture without a marker shows only the unchanged background.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DisplayPanelTest {
	@TempDir
	File dir;

	static boolean red(BufferedImage img, int x, int y) {
		int c = img.getRGB(x, y);
		// Red means red above 60 and more than twice both green and blue.
		return (c >> 16 & 0xff) > 60 && (c >> 16 & 0xff) > 2 * (c >> 8 & 0xff) && (c >> 16 & 0xff) > 2 * (c & 0xff);
	}

	@Test
	void modelSitsOnTheMarkerAndMovesWithTranslate() throws Exception {
		Gui g = new Gui();
		g.cubeWithModel(dir);
		File picture = new File(dir, "marker.png");
		// A 320x240 picture with a 128-pixel marker centred at (160,120).
		ImageIO.write(Gui.picture(320, 240, true, 160, 120, 128), "png", picture);
		g.menu("Open Image...", picture);
		BufferedImage view = g.view();
		assertTrue(red(view, 160, 120));
		assertFalse(red(view, 263, 120));

		Gui.set(g.tab(), "translateTextX", "5");
		Gui.click(g.button(null, "設定を反映させる"));
		view = g.view();
		assertFalse(red(view, 160, 120));
		// After translate X is set to 5, the model has left the centre and reached x=263.
		assertTrue(red(view, 263, 120));

		File plain = new File(dir, "plain.png");
		BufferedImage noMarker = Gui.picture(200, 150, false, 0, 0, 0);
		ImageIO.write(noMarker, "png", plain);
		g.menu("Open Image...", plain);
		view = g.view();
		assertEquals(200, view.getWidth());
		for (int y = 0; y < 150; y += 7)
			for (int x = 0; x < 200; x += 7) assertEquals(noMarker.getRGB(x, y), view.getRGB(x, y));
	}
}
