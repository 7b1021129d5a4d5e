/*
 * The single play mode: tracks are played straight from their source.
 */
package com.mellarex.Newplp2019;

/**
 * How the player gets its tracks: STREAM plays them from their source as it reads them.
 */
public enum PlayerType
{
    STREAM
}
