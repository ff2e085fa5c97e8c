// Stand-in for the kGLModel library, written from its callers in this project:
// one directional light. pos is given in the viewer's terms: x right (+) / left (-),
// y away from the viewer (+) / toward the viewer (-), z up (+) / down (-); dif is its diffuse colour.
package kGLModel;

import java.io.Serializable;

import com.jogamp.opengl.GL2;

public class KGLLight implements Serializable {
	public final int id;
	public KGLPoint pos;
	public KGLColor dif;

	public KGLLight(int id, float x, float y, float z, float r, float g, float b) {
		this.id = id;
		pos = new KGLPoint(x, y, z);
		dif = new KGLColor(r, g, b);
	}

	// Switches the light on; call it with the modelview matrix at identity (eye space).
	public void enable(GL2 gl) {
		float[] direction = {pos.X(), pos.Z(), -pos.Y(), 0f};
		float[] diffuse = {dif.R(), dif.G(), dif.B(), 1f};
		gl.glLightfv(id, GL2.GL_POSITION, direction, 0);
		gl.glLightfv(id, GL2.GL_DIFFUSE, diffuse, 0);
		gl.glEnable(id);
	}
}
