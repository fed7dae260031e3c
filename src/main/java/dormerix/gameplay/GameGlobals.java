package dormerix.gameplay;

/**
 * @brief Class <CODE>GameGlobals</CODE> holds the values that the game's parts share.
 */
public final class GameGlobals {

	/** The running race */
	static RaceEngine engine;

	/** 1 when the tutorial track is played */
	public static int tutorial;

	/** Race mode: 2 is multiplayer */
	public static int raceMode;
}
