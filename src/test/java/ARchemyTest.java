/*
 * End-to-end tests that start the whole application through the Gui driver. They check the main
 * window's defaults, adding and removing cube tabs, saving and loading settings, and writing the
 * view as an image. Each test builds its own window, and files go to a temporary folder.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedList;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JTabbedPane;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ARchemyTest {
	@TempDir
	File dir;

	@Test
	void startOpensTheWindow() throws Exception {
		Gui g = new Gui();
		DisplayPanel view = (DisplayPanel) Gui.fieldOf(g.app, "displayPanel");
		assertTrue(view.isShowing());
		// The view starts at 320x240 before any picture is opened.
		assertEquals(320, view.getWidth());
		assertEquals(240, view.getHeight());
		assertEquals(1, ((JTabbedPane) Gui.fieldOf(g.app, "settingTabbedPane")).getTabCount());
		// Checks light defaults: position above, red component 0.8.
		assertEquals("上", Gui.get(g.app, "lightPositionComboZ"));
		assertEquals("0.8", Gui.get(g.app, "lightColorTextR"));
		assertTrue(g.button(null, "設定を反映させる").isShowing());
	}

	@Test
	void cubeTabsAddUpToTenAndRemoveDownToOne() throws Exception {
		Gui g = new Gui();
		JTabbedPane tabs = (JTabbedPane) Gui.fieldOf(g.app, "settingTabbedPane");
		LinkedList<?> setting = (LinkedList<?>) Gui.fieldOf(g.app, "setting");
		JButton add = (JButton) g.button(null, "新規キューブを追加"), remove = (JButton) g.button(null, "現在のキューブを削除");
		// Nine clicks after the first tab make ten, the point at which adding is disabled.
		for (int i = 0; i < 9; i++) Gui.edt(() -> { add.doClick(); return null; });
		assertEquals(10, tabs.getTabCount());
		assertFalse(add.isEnabled());
		// The third tab's Setting is kept to prove that it, and not another one, is removed.
		Object third = Gui.fieldOf(tabs.getComponentAt(2), "setting");
		Gui.edt(() -> { tabs.setSelectedIndex(2); remove.doClick(); return null; });
		assertEquals(9, setting.size());
		assertFalse(setting.contains(third));
		for (int i = 0; i < 9; i++) {
			// After removal the titles are renumbered 1 to 9, and each tab still matches the list
			// entry at the same index.
			assertEquals(Integer.toString(i + 1), tabs.getTitleAt(i));
			assertEquals(setting.get(i), Gui.fieldOf(tabs.getComponentAt(i), "setting"));
		}
		assertTrue(add.isEnabled());
		for (int i = 0; i < 8; i++) Gui.edt(() -> { remove.doClick(); return null; });
		assertEquals(1, tabs.getTabCount());
		assertEquals(1, setting.size());
		// With one cube left, removing is disabled.
		assertFalse(remove.isEnabled());
	}

	@Test
	void settingsFileSavesAndLoadsCubesAndLight() throws Exception {
		Gui g = new Gui();
		File file = new File(dir, "cubes.set");
		Gui.set(g.tab(), "cubeSizeText", "30.0");
		Gui.set(g.tab(), "translateTextY", "7");
		Gui.set(g.tab(), "shadeModelCombo", "フラット");
		Gui.set(g.app, "lightPositionComboX", "左");
		Gui.set(g.app, "lightColorTextB", "0.25");
		g.menu("Save Setting AS...", file);

		Gui.set(g.tab(), "cubeSizeText", "12.0");
		Gui.set(g.tab(), "translateTextY", "1");
		Gui.set(g.tab(), "shadeModelCombo", "スムーズ");
		Gui.set(g.app, "lightPositionComboX", "右");
		Gui.set(g.app, "lightColorTextB", "0.5");
		g.menu("Save Setting AS...", file);
		// Saving again to the same file asks first, and Cancel keeps the first contents, which the
		// load below checks.
		g.answer("Cancel");

		g.menu("Load Setting...", file);
		assertEquals("30.0", Gui.get(g.tab(), "cubeSizeText"));
		assertEquals("7", Gui.get(g.tab(), "translateTextY"));
		assertEquals("フラット", Gui.get(g.tab(), "shadeModelCombo"));
		assertEquals("左", Gui.get(g.app, "lightPositionComboX"));
		assertEquals("0.25", Gui.get(g.app, "lightColorTextB"));

		// A light colour that is no number is refused before the file is touched.
		Gui.set(g.app, "lightColorTextR", "x");
		// Plain save needs no file choice once a file is known; the bad colour brings up a message
		// that OK closes.
		g.menu("Save Setting", null);
		g.answer("OK");
		// A cut-off file is refused and leaves the cubes shown as they are.
		File cut = new File(dir, "cut.set");
		// Keeps only the first half of a valid file.
		Files.write(cut.toPath(), Arrays.copyOf(Files.readAllBytes(file.toPath()), (int) file.length() / 2));
		Gui.set(g.tab(), "cubeSizeText", "5.0");
		g.menu("Load Setting...", cut);
		g.answer("OK");
		// The refused load leaves the value typed just before it.
		assertEquals("5.0", Gui.get(g.tab(), "cubeSizeText"));
		g.menu("Load Setting...", file);
		assertEquals("30.0", Gui.get(g.tab(), "cubeSizeText"));
	}

	@Test
	void saveImageWritesTheViewAsPngAndJpeg() throws Exception {
		Gui g = new Gui();
		BufferedImage picture = new BufferedImage(200, 150, BufferedImage.TYPE_INT_RGB);
		// Red rises across x, green down y, blue stays 60, so any shift or flip of the saved image
		// shows up.
		for (int y = 0; y < 150; y++)
			for (int x = 0; x < 200; x++) picture.setRGB(x, y, (x * 255 / 199) << 16 | (y * 255 / 149) << 8 | 60);
		File in = new File(dir, "in.png");
		ImageIO.write(picture, "png", in);
		g.menu("Open Image...", in);
		for (String name : new String[] {"out.png", "out.jpg"}) {
			File out = new File(dir, name);
			g.menu("Save Image...", out);
			BufferedImage saved = ImageIO.read(out);
			assertEquals(200, saved.getWidth());
			assertEquals(150, saved.getHeight());
			// PNG must match exactly; JPEG may differ by up to 12 per channel.
			int tolerance = name.endsWith("png") ? 0 : 12;
			for (int y = 0; y < 150; y += 5) {
				for (int x = 0; x < 200; x += 5) {
					int a = picture.getRGB(x, y), b = saved.getRGB(x, y);
					// Shifts 0, 8 and 16 compare blue, green and red.
					for (int shift = 0; shift <= 16; shift += 8)
						assertTrue(Math.abs((a >> shift & 0xff) - (b >> shift & 0xff)) <= tolerance, name + " " + x + "," + y);
				}
			}
		}
	}
}
