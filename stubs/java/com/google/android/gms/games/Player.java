package com.google.android.gms.games;

/**
 * Stand-in for the signed-in games player (the games service is not available here).
 */
public class Player {
}
