/*
 * Touch phase: no finger down, one-finger pan, or two-finger pinch.
 */
package jp.co.cymevan.library;

enum TouchState {
	NONE,
	ONE_POINT,
	TWO_POINT,
}
