// Plain stand-in for the Skobbler map SDK interface SKPrepareMapTextureListener (the real renderer
// can't run here).
package com.skobbler.ngx;

public interface SKPrepareMapTextureListener {
	void onMapTexturesPrepared(boolean isSuccessful);
}
