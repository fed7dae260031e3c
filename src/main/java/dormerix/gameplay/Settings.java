/*
 * Reads the lap count from the track stream into a static, which Rider.update uses to decide when
 * a rider has finished.
 */
package dormerix.gameplay;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * @brief Class <CODE>Settings</CODE> holds the stage settings that follow the world in the track stream.
 */
final class Settings {

	/** Laps of the race */
	static int laps;

	/** Reads the settings: the lap count, one byte. */
	void load(final DataInputStream stream) throws IOException {
		laps = stream.readByte();
	}
}
