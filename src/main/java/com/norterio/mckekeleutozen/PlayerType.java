package com.norterio.mckekeleutozen;

/** How the player gets its audio; the ordinal is the PLAYER_TYPE extra. */
enum PlayerType {
    STREAM
}
