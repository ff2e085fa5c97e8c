import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

// Drives ARchemy as a user does, and makes the test inputs: a pattern file, a picture with
// that marker, and a small .mqo model.
class Gui {
	final JFrame frame;
	final ARchemy app;

	Gui() throws Exception {
		// Windows from earlier tests are closed, so find locates this run's frame.
		for (Window w : Window.getWindows()) w.dispose();
		ARchemy.main(new String[0]);
		frame = (JFrame) find(null, Frame.class, f -> "ARchemy".equals(((Frame) f).getTitle()) && f.isShowing());
		app = edt(() -> {
			ARchemy last = null;
			// The last ARchemy in the list is taken as the one just opened.
			for (Window w : Window.getWindows()) if (w instanceof ARchemy) last = (ARchemy) w;
			return last;
		});
	}

	/**
	 * Runs c on the event thread, and rethrows its exception on the caller's thread.
	 */
	static <T> T edt(Callable<T> c) throws Exception {
		AtomicReference<T> r = new AtomicReference<T>();
		AtomicReference<Exception> e = new AtomicReference<Exception>();
		SwingUtilities.invokeAndWait(() -> {
			try { r.set(c.call()); } catch (Exception x) { e.set(x); }
		});
		if (e.get() != null) throw e.get();
		return r.get();
	}

	// The first component of the class that passes, in root or (null) any open window; waits for it.
	static Component find(Container root, Class<?> type, Predicate<Component> p) throws Exception {
		// Polls up to 100 times, 100 ms apart, about 10 s.
		for (int i = 0; i < 100; i++) {
			Component c = edt(() -> {
				// With root null, only showing windows are searched. Otherwise only root is.
				for (Window w : root == null ? Window.getWindows() : new Window[0]) {
					Component f = search(w, type, p);
					if (f != null && w.isShowing()) return f;
				}
				return root == null ? null : search(root, type, p);
			});
			if (c != null) return c;
			Thread.sleep(100);
		}
		throw new AssertionError("not found: " + type.getSimpleName());
	}

	private static Component search(Component c, Class<?> type, Predicate<Component> p) {
		if (type.isInstance(c) && p.test(c)) return c;
		// A menu's items sit in its popup menu, not among its child components.
		if (c instanceof javax.swing.JMenu) c = ((javax.swing.JMenu) c).getPopupMenu();
		if (c instanceof Container) for (Component k : ((Container) c).getComponents()) {
			Component f = search(k, type, p);
			if (f != null) return f;
		}
		return null;
	}

	AbstractButton button(Container root, String text) throws Exception {
		return (AbstractButton) find(root == null ? frame : root, AbstractButton.class, c -> text.equals(((AbstractButton) c).getText()));
	}

	// Clicks without waiting, as the click may open a modal dialog.
	static void click(AbstractButton b) {
		SwingUtilities.invokeLater(b::doClick);
	}

	// Picks the file in the file dialog that the click opened, then waits for the job to run.
	static void choose(File f) throws Exception {
		JFileChooser fc = (JFileChooser) find(null, JFileChooser.class, c -> true);
		edt(() -> { fc.setSelectedFile(f); fc.approveSelection(); return null; });
		// Waits up to 5 s for the chooser to close. The empty event task then lets the work queued
		// by the approval run.
		for (int i = 0; i < 50 && fc.isShowing(); i++) Thread.sleep(100);
		edt(() -> null);
	}

	// Presses the button of the message or option dialog that is open.
	void answer(String text) throws Exception {
		click(button((JOptionPane) find(null, JOptionPane.class, c -> true), text));
	}

	void menu(String item, File f) throws Exception {
		click(button(frame.getJMenuBar(), item));
		if (f != null) choose(f);
	}

	// Types into a text field or picks in a combo box held in owner's field name.
	static void set(Object owner, String name, Object value) throws Exception {
		Object c = fieldOf(owner, name);
		edt(() -> {
			if (c instanceof javax.swing.JTextField) ((javax.swing.JTextField) c).setText(value.toString());
			else ((javax.swing.JComboBox<?>) c).setSelectedItem(value);
			return null;
		});
	}

	static String get(Object owner, String name) throws Exception {
		Object c = fieldOf(owner, name);
		return edt(() -> c instanceof javax.swing.JTextField ? ((javax.swing.JTextField) c).getText()
				: String.valueOf(((javax.swing.JComboBox<?>) c).getSelectedItem()));
	}

	static Object fieldOf(Object owner, String name) throws Exception {
		// Only fields declared on the object's own class are found, not inherited ones.
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	SettingPanel tab() throws Exception {
		// Only the selected tab is showing.
		return (SettingPanel) find(frame, SettingPanel.class, Component::isShowing);
	}

	// Cube 1: the test pattern on TOP, the red cube model 4 mm wide, light toward the viewer; applied.
	void cubeWithModel(File dir) throws Exception {
		click(button(null, "ロード"));
		choose(pattern(dir));
		click(button(null, "モデルを選択"));
		choose(model(dir));
		set(tab(), "modelSizeText", "4");
		set(app, "lightPositionComboY", "手前");
		click(button(null, "設定を反映させる"));
	}

	// The view as shown, w x h, through DisplayPanel.readPixels.
	BufferedImage view() throws Exception {
		DisplayPanel d = (DisplayPanel) fieldOf(app, "displayPanel");
		return edt(() -> {
			int w = d.getWidth(), h = d.getHeight();
			ByteBuffer b = ByteBuffer.allocate(w * h * 3);
			d.readPixels(b);
			BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			for (int i = 0; i < w * h; i++) {
				// readPixels delivers rows bottom-up, so image row i/w comes from buffer row
				// h-1-i/w.
				int o = ((h - 1 - i / w) * w + i % w) * 3;
				bi.setRGB(i % w, i / w, (b.get(o) & 0xff) << 16 | (b.get(o + 1) & 0xff) << 8 | b.get(o + 2) & 0xff);
			}
			return bi;
		});
	}

	// 16x16 pattern: white, with a black top-left quarter and a black square near the bottom right.
	static boolean dark(int x, int y) {
		return (x < 8 && y < 8) || (x >= 10 && x < 14 && y >= 10 && y < 14);
	}

	static File pattern(File dir) throws Exception {
		File f = new File(dir, "marker.pat");
		try (PrintWriter out = new PrintWriter(f)) {
			for (int rot = 0; rot < 4; rot++) {
				for (int ch = 0; ch < 3; ch++) {
					for (int y = 0; y < 16; y++) {
						StringBuilder line = new StringBuilder();
						for (int x = 0; x < 16; x++) {
							// Each pair gives the source cell for one direction: (x,y), (15-y,x),
							// (15-x,15-y), (y,15-x). Each is a further 90 degree turn, and all
							// three channels are equal.
							int[] p = {x, y, 15 - y, x, 15 - x, 15 - y, y, 15 - x};
							line.append(String.format("%4d", dark(p[rot * 2], p[rot * 2 + 1]) ? 0 : 255));
						}
						out.println(line);
					}
				}
				// The blank line between directions is ignored by the whitespace split in
				// readPattern.
				out.println();
			}
		}
		return f;
	}

	// A w x h picture, grey, with the marker (side px, 1/4 black border) centred at cx, cy.
	static BufferedImage picture(int w, int h, boolean marker, int cx, int cy, int side) {
		BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = bi.createGraphics();
		g.setColor(new java.awt.Color(200, 190, 180));
		g.fillRect(0, 0, w, h);
		g.dispose();
		int x0 = cx - side / 2, y0 = cy - side / 2;
		for (int y = 0; marker && y < side; y++) {
			for (int x = 0; x < side; x++) {
				// The border is side/4 on each side, and the middle half holds 16 cells. Each cell
				// is therefore side/32 px; for side 128, that is 4 px cells and a 32 px border.
				int px = (x - side / 4) * 32 / side, py = (y - side / 4) * 32 / side;
				boolean black = px < 0 || py < 0 || px >= 16 || py >= 16 || dark(px, py);
				bi.setRGB(x0 + x, y0 + y, black ? 0 : 0xffffff);
			}
		}
		return bi;
	}

	// A red cube of side 2, centred on the origin.
	static File model(File dir) throws Exception {
		File f = new File(dir, "cube.mqo");
		try (PrintWriter out = new PrintWriter(f)) {
			out.println("Metasequoia Document\nFormat Text Ver 1.0\n\nMaterial 1 {\n\t\"red\" col(1.000 0.000 0.000 1.000) dif(1.000)\n}");
			out.println("Object \"cube\" {\n\tvertex 8 {");
			// Bits 0, 1 and 2 of i pick -1 or +1 for x, y and z, giving the 8 corners of a side-2
			// cube.
			for (int i = 0; i < 8; i++) out.println("\t\t" + ((i & 1) * 2 - 1) + " " + ((i >> 1 & 1) * 2 - 1) + " " + ((i >> 2) * 2 - 1));
			out.println("\t}\n\tface 6 {\n\t\t4 V(0 2 3 1) M(0)\n\t\t4 V(4 5 7 6) M(0)\n\t\t4 V(0 1 5 4) M(0)\n\t\t4 V(2 6 7 3) M(0)\n\t\t4 V(0 4 6 2) M(0)\n\t\t4 V(1 3 7 5) M(0)\n\t}\n}\nEof");
		}
		return f;
	}
}
