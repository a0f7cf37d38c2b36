/*
 * Doubly linked list node pairing a texture tile with an id.
 */
package jp.co.cymevan.library;

public final class TileNode {
	 TextureTile tile;           // テクスチャデータ
	TileNode prev;
	TileNode next;
	public int id;                 // タイルID
}
