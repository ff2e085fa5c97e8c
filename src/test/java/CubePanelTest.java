/*
 * Checks that a face's pattern loads and shows in the net, that a broken file is refused and
 * leaves the face empty, and that clearing empties the face again. The face's colour is read from
 * a painted 100x100 net.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JComboBox;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CubePanelTest {
	@TempDir
	File dir;

	// The colour inside the top-left quarter of the TOP face's pattern in the 100x100 net.
	static int topFace(CubePanel net) throws Exception {
		return Gui.edt(() -> {
			BufferedImage img = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
			net.paint(img.getGraphics());
			// The cell is 25, TOP sits at (37,25) and its pattern at (43,31) with side 12, so
			// (45,32) falls in the pattern's black top-left quarter.
			return img.getRGB(45, 32) & 0xffffff;
		});
	}

	@Test
	void facesLoadAndClearPatterns() throws Exception {
		Gui g = new Gui();
		SettingPanel tab = g.tab();
		Setting s = (Setting) Gui.fieldOf(tab, "setting");
		CubePanel net = (CubePanel) Gui.fieldOf(tab, "cubePanel");
		File pattern = Gui.pattern(dir);
		assertEquals(0xffffff, topFace(net));
		Gui.click(g.button(tab, "ロード"));
		Gui.choose(pattern);
		assertEquals(pattern.getAbsolutePath(), s.getMarkerPath(0));
		// Black once the pattern loads; white at 676 means the face was empty.
		assertEquals(0, topFace(net));

		JComboBox<?> face = (JComboBox<?>) Gui.find(tab, JComboBox.class, c -> "TOP".equals(((JComboBox<?>) c).getItemAt(0)));
		Gui.edt(() -> { face.setSelectedItem("EAST"); return null; });
		File broken = new File(dir, "broken.pat");
		// Forty lines hold 640 values, short of the 3072 required.
		Files.write(broken.toPath(), Files.readAllLines(pattern.toPath()).subList(0, 40));
		Gui.click(g.button(tab, "ロード"));
		Gui.choose(broken);
		g.answer("OK");
		assertNull(s.getMarkerPath(4));
		// The refused file sets no path for EAST, so only TOP's marker counts.
		assertEquals(1, s.getMarkerCount());

		Gui.edt(() -> { face.setSelectedItem("TOP"); return null; });
		Gui.click(g.button(tab, "クリア"));
		// Waits until the clear queued by the click has run.
		Gui.edt(() -> null);
		assertEquals(0, s.getMarkerCount());
		assertEquals(0xffffff, topFace(net));
	}
}
