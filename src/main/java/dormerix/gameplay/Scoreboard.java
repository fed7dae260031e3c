package dormerix.gameplay;

/**
 * @brief Class <CODE>Scoreboard</CODE>: the race engine creates one and uses no member of it.
 */
final class Scoreboard {
}
