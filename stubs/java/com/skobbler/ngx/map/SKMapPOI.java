// Plain stand-in for the Skobbler map SDK class SKMapPOI (the real renderer can't run here): only a
// type in listener callbacks, which this stand-in never makes.
package com.skobbler.ngx.map;

public class SKMapPOI {
}
