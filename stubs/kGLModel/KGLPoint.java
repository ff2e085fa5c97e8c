// Stand-in for the kGLModel library, written from its callers in this project:
// a point or direction x, y, z (KGLLight.pos).
package kGLModel;

import java.io.Serializable;

public class KGLPoint implements Serializable {
	private float x, y, z;

	public KGLPoint(float x, float y, float z) {
		set_XYZ(x, y, z);
	}

	public void set_XYZ(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public float X() { return x; }
	public float Y() { return y; }
	public float Z() { return z; }
}
