// Plain stand-in for the Skobbler map SDK class SKBoundingBox (the real renderer can't run here).
package com.skobbler.ngx.map;

public class SKBoundingBox {
	final double topLatitude, leftLongitude, bottomLatitude, rightLongitude;

	public SKBoundingBox(double topLatitude, double leftLongitude, double bottomLatitude, double rightLongitude) {
		this.topLatitude = topLatitude;
		this.leftLongitude = leftLongitude;
		this.bottomLatitude = bottomLatitude;
		this.rightLongitude = rightLongitude;
	}
}
