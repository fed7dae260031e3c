package dormerix.online;

/**
 * @brief Class <CODE>Profile</CODE> holds the player's online profile.
 */
public final class Profile {

	/** Name of the online profile */
	public static String playerName;
}
