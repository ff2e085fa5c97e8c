// Stand-in for the kGLModel library, written from its callers in this project:
// a model read from a Metasequoia text file (.mqo), its materials' colours and its objects'
// triangles and quadrilaterals, drawn with OpenGL with face normals (flat) or vertex normals (smooth).
package kGLModel;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.jogamp.opengl.GL2;

public class KGLModelData {
	private static final Pattern COL = Pattern.compile("col\\(([^)]*)\\)");
	private static final Pattern DIF = Pattern.compile("dif\\(([^)]*)\\)");
	private static final Pattern V = Pattern.compile("V\\(([^)]*)\\)");
	private static final Pattern M = Pattern.compile("M\\(([^)]*)\\)");

	// per triangle: 3 vertices (9 floats), face normal (3), vertex normals (9), colour (3)
	private final List<float[]> triangles = new ArrayList<float[]>();
	private final float[] min = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE};
	private final float[] max = {-Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};

	// Reads the .mqo file; throws IOException saying why when it can't be read as a model.
	public static KGLModelData load(String path) throws IOException {
		try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(path), StandardCharsets.ISO_8859_1))) {
			KGLModelData model = new KGLModelData();
			try {
				model.parse(in);
			} catch (RuntimeException x) {
				throw new IOException(path + ": broken Metasequoia file: " + x, x);
			}
			if (model.triangles.isEmpty()) throw new IOException(path + ": the model has no faces");
			return model;
		}
	}

	private void parse(BufferedReader in) throws IOException {
		String line = in.readLine();
		if (line == null || !line.startsWith("Metasequoia Document")) throw new IOException("not a Metasequoia document");
		List<float[]> materials = new ArrayList<float[]>();
		List<float[]> vertices = new ArrayList<float[]>();
		List<int[]> faces = new ArrayList<int[]>(); // material, then vertex indices
		String chunk = "";
		while ((line = in.readLine()) != null) {
			line = line.trim();
			if (line.endsWith("{")) {
				chunk = line.split("\\s+")[0];
				if (chunk.equals("Object")) {
					vertices.clear();
				}
			} else if (line.equals("}")) {
				if (chunk.equals("face")) addObject(vertices, faces, materials);
				chunk = chunk.equals("vertex") || chunk.equals("face") ? "Object" : "";
			} else if (chunk.equals("Material")) {
				materials.add(material(line));
			} else if (chunk.equals("vertex")) {
				String[] t = line.split("\\s+");
				vertices.add(new float[] {Float.parseFloat(t[0]), Float.parseFloat(t[1]), Float.parseFloat(t[2])});
			} else if (chunk.equals("face")) {
				Matcher v = V.matcher(line);
				if (!v.find()) continue;
				String[] t = v.group(1).trim().split("\\s+");
				Matcher m = M.matcher(line);
				int[] face = new int[t.length + 1];
				face[0] = m.find() ? Integer.parseInt(m.group(1).trim()) : -1;
				for (int i = 0; i < t.length; i++) face[i + 1] = Integer.parseInt(t[i]);
				if (t.length == 3 || t.length == 4) faces.add(face);
			}
		}
	}

	private static float[] material(String line) {
		float[] c = {1f, 1f, 1f};
		float dif = 0.8f;
		Matcher m = COL.matcher(line);
		if (m.find()) {
			String[] t = m.group(1).trim().split("\\s+");
			for (int i = 0; i < 3; i++) c[i] = Float.parseFloat(t[i]);
		}
		m = DIF.matcher(line);
		if (m.find()) dif = Float.parseFloat(m.group(1).trim());
		return new float[] {c[0] * dif, c[1] * dif, c[2] * dif};
	}

	// Turns one object's faces into triangles with face and smoothed vertex normals.
	private void addObject(List<float[]> vertices, List<int[]> faces, List<float[]> materials) {
		float[][] vertexNormals = new float[vertices.size()][3];
		List<int[]> tris = new ArrayList<int[]>();
		for (int[] f : faces) {
			tris.add(new int[] {f[0], f[1], f[2], f[3]});
			if (f.length == 5) tris.add(new int[] {f[0], f[1], f[3], f[4]});
		}
		List<float[]> normals = new ArrayList<float[]>();
		for (int[] t : tris) {
			float[] a = vertices.get(t[1]), b = vertices.get(t[2]), c = vertices.get(t[3]);
			float[] n = normalize(new float[] {
				(b[1] - a[1]) * (c[2] - a[2]) - (b[2] - a[2]) * (c[1] - a[1]),
				(b[2] - a[2]) * (c[0] - a[0]) - (b[0] - a[0]) * (c[2] - a[2]),
				(b[0] - a[0]) * (c[1] - a[1]) - (b[1] - a[1]) * (c[0] - a[0])});
			normals.add(n);
			for (int k = 1; k <= 3; k++)
				for (int j = 0; j < 3; j++) vertexNormals[t[k]][j] += n[j];
		}
		for (int i = 0; i < tris.size(); i++) {
			int[] t = tris.get(i);
			float[] tri = new float[24];
			for (int k = 0; k < 3; k++) {
				float[] p = vertices.get(t[k + 1]);
				float[] n = normalize(vertexNormals[t[k + 1]].clone());
				for (int j = 0; j < 3; j++) {
					tri[k * 3 + j] = p[j];
					tri[12 + k * 3 + j] = n[j];
					min[j] = Math.min(min[j], p[j]);
					max[j] = Math.max(max[j], p[j]);
				}
			}
			System.arraycopy(normals.get(i), 0, tri, 9, 3);
			float[] colour = t[0] >= 0 && t[0] < materials.size() ? materials.get(t[0]) : new float[] {1f, 1f, 1f};
			System.arraycopy(colour, 0, tri, 21, 3);
			triangles.add(tri);
		}
		faces.clear();
	}

	private static float[] normalize(float[] n) {
		float l = (float) Math.sqrt(n[0] * n[0] + n[1] * n[1] + n[2] * n[2]);
		if (l > 0) for (int j = 0; j < 3; j++) n[j] /= l;
		return n;
	}

	// The model's largest extent along x, y or z.
	public float getSize() {
		return Math.max(max[0] - min[0], Math.max(max[1] - min[1], max[2] - min[2]));
	}

	// The centre of the model's bounding box.
	public float[] getCenter() {
		return new float[] {(min[0] + max[0]) / 2, (min[1] + max[1]) / 2, (min[2] + max[2]) / 2};
	}

	// Draws the model with its materials' colours (GL_COLOR_MATERIAL), with vertex normals when
	// smooth and face normals when not.
	public void draw(GL2 gl, boolean smooth) {
		gl.glBegin(GL2.GL_TRIANGLES);
		for (float[] t : triangles) {
			gl.glColor3f(t[21], t[22], t[23]);
			for (int k = 0; k < 3; k++) {
				int n = smooth ? 12 + k * 3 : 9;
				gl.glNormal3f(t[n], t[n + 1], t[n + 2]);
				gl.glVertex3f(t[k * 3], t[k * 3 + 1], t[k * 3 + 2]);
			}
		}
		gl.glEnd();
	}
}
