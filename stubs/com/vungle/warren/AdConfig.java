// Stand-in for Vungle's ad SDK: the play options (none are set by the game).
package com.vungle.warren;

public class AdConfig {
}
