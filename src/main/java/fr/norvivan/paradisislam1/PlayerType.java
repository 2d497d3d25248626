/*
 * Lists the ways the player can obtain a track; streaming is the only one.
 */
package fr.norvivan.paradisislam1;

/** How the player gets a track: STREAM plays it as it arrives from its uri. */
public enum PlayerType {
    STREAM
}
