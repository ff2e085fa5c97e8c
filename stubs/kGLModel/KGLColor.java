// Stand-in for the kGLModel library, written from its callers in this project:
// a colour r, g, b (KGLLight.dif).
package kGLModel;

import java.io.Serializable;

public class KGLColor implements Serializable {
	private float r, g, b;

	public KGLColor(float r, float g, float b) {
		set_COLOR(r, g, b);
	}

	public void set_COLOR(float r, float g, float b) {
		this.r = r;
		this.g = g;
		this.b = b;
	}

	public float R() { return r; }
	public float G() { return g; }
	public float B() { return b; }
}
