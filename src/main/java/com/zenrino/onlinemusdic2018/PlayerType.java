/*
 * Has a single constant, so any PlayerType value is STREAM or null.
 */
package com.zenrino.onlinemusdic2018;

/**
 * How the screens play their tracks: as streams through AudioService.
 */
public enum PlayerType {
    STREAM
}
