package dormerix.gameplay;

/**
 * @brief Class <CODE>StartSlot</CODE>: the race engine only clears its references to it.
 */
final class StartSlot {
}
