// Launcher for the stand-in capture device (stubs/stubcam): registers it with JMF, then starts
// ARchemy. Run with -Dstubcam.picture=<picture file> for the frames it gives.
import java.util.Vector;

import javax.media.CaptureDeviceManager;
import javax.media.PackageManager;

public class StubCamera {
	@SuppressWarnings("unchecked")
	static void register() {
		Vector<String> prefixes = PackageManager.getProtocolPrefixList();
		if (!prefixes.contains("stubcam")) prefixes.add("stubcam");
		PackageManager.setProtocolPrefixList(prefixes);
		CaptureDeviceManager.addDevice(stubcam.media.protocol.stubcam.DataSource.info());
	}

	public static void main(String[] args) {
		register();
		ARchemy.main(args);
	}
}
