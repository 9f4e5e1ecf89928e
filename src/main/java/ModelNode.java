/*
 * Holds a node's position and angles and turns them into an M3G Transform. setPose rebuilds the
 * transform from identity on each call and records the values; release drops the transform, so the
 * node can't be posed afterwards.
 */
import javax.microedition.m3g.Transform;

public class ModelNode {
	Transform transform = null;
	int posX;
	int posZ;
	int posY;
	int yaw;
	int pitch;
	int roll;
	boolean visible = true;

	ModelNode() {
		transform = new Transform();
	}

	ModelNode(int variant) {
		transform = new Transform();
	}

	public final void setPose(int x, int y, int z, int yawDeg, int pitchDeg, int rollDeg) {
		transform.setIdentity();
		transform.postTranslate(x / 10.0f * Settings.screenScale, z / 10.0f * Settings.screenScale, -y / 10.0f * Settings.screenScale);
		// Angles use 4096 units per turn, and dividing by 11.37 gives about 360 degrees per turn;
		// yaw is offset by −90 degrees.
		transform.postRotate(yawDeg / 11.37f - 90.0f, 0.0f, 1.0f, 0.0f);
		if (pitchDeg != 0) transform.postRotate(pitchDeg / 11.37f, 1.0f, 0.0f, 0.0f);
		if (rollDeg != 0) transform.postRotate(rollDeg / 11.37f, 0.0f, 0.0f, 1.0f);
		posX = x;
		posZ = y;
		posY = z;
		yaw = yawDeg;
		pitch = pitchDeg;
		roll = rollDeg;
	}

	public void release() {
		transform = null;
	}
}
