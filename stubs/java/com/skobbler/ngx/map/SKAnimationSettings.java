// Plain stand-in for the Skobbler map SDK class SKAnimationSettings (the real renderer can't run
// here).
package com.skobbler.ngx.map;

public class SKAnimationSettings {
	public static final SKAnimationSettings ANIMATION_NONE = new SKAnimationSettings();
}
