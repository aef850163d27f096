/*
 * Stand-in for cocos2d-x's renderer; the engine is not rebuilt here.
 * It only keeps the animation interval, in seconds.
 */
package org.cocos2dx.lib;

public class Cocos2dxRenderer {
	private static double animationInterval = 1.0 / 60;

	public static void setAnimationInterval(double interval) {
		animationInterval = interval;
	}

	public static double getAnimationInterval() {
		return animationInterval;
	}
}
