/*
 * Gathers the shared services of an Android OpenGL ES 1.x game into one object: multi-touch
 * gesture tracking, key state, texture loading and caching, packed resource and save-file I/O, and
 * a debug overlay of hit-test regions. Touch handlers write pending per-pointer flags,
 * updateFrameFlags copies them into the public tapped, moved, held and released arrays once per
 * frame, and the rect queries read those arrays and store the matching pointer in activeIndex.
 * Textures are uploaded through the GL10 given to setGl and linked into a node list built by
 * initList, so loadPendingBitmaps and deleteTextures can walk every cached tile. Both setGl and
 * initList must run before any texture is loaded.
 */
package jp.co.cymevan.library;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.opengl.GLUtils;
import android.os.Build;
import android.view.KeyEvent;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Random;

import javax.microedition.khronos.opengles.GL10;

public final class TouchTextureManager {
	/**
	 * Number of pointer slots; every per-pointer array is sized by it, and pointer events must
	 * pass a slot index below it.
	 */
	private static final int	MAX_POINT = 5;
	/**
	 * Number of frame-set slots that loadFrameSet can fill.
	 */
	private static final int	MAX_BMP = 68;

	public Random	random;

	private Context		context;
	/**
	 * Sentinels of the tile list: headNode.prev and tailNode.next start pointing at each other,
	 * and walking prev from headNode visits every cached node before stopping at tailNode.
	 */
	private TileNode	headNode;
	private TileNode	tailNode;
	/**
	 * Preallocated list nodes; a node is free while its tile is null, and allocNode never hands
	 * out slot 0.
	 */
	private TileNode[]	nodePool;

	public int	maxSlots = 64;
	// スプライトフレーム
	public byte[][]			bitmapData = new byte[MAX_BMP][];
	public int[]			frameCounts = new int[MAX_BMP];
	/**
	 * frameOffsets[slot][frame] holds {offset, length} of one compressed image inside
	 * bitmapData[slot], as read from the frame-set header.
	 */
	public int[][][]		frameOffsets = new int[MAX_BMP][][];
	public String[][]		frameNames = new String[MAX_BMP][];
	public int[]			dataSizes = new int[MAX_BMP];

	protected int	loadFlags;

	/**
	 * Platform pointer id per slot, or -1 when the slot is free; onPointerUp and onPointerCancel
	 * ignore free slots.
	 */
	protected int[]	pointerIds = new int[MAX_POINT];
	/**
	 * Pending flags written by the event handlers; updateFrameFlags moves them into the public
	 * arrays below and then clears them.
	 */
	private boolean[]	tapFlags = new boolean[MAX_POINT];
	private boolean[]	moveFlags = new boolean[MAX_POINT];
	private boolean[]	holdFlags = new boolean[MAX_POINT];
	private boolean[]	releaseFlags = new boolean[MAX_POINT];

	/**
	 * Per-frame snapshot read by the rect queries; it stays unchanged until the next
	 * updateFrameFlags call.
	 */
	public boolean[]	tapped = new boolean[MAX_POINT];
	public boolean[]	moved = new boolean[MAX_POINT];
	public boolean[]	held = new boolean[MAX_POINT];
	public boolean[]	released = new boolean[MAX_POINT];

	/** タッチ開始時刻 */
	public long[]	downTimes = new long[MAX_POINT];

	/** タッチ開始x座標 */
	public int[]	startX = new int[MAX_POINT];
	/** タッチ開始y座標 */
	public int[]	startY = new int[MAX_POINT];
	/** タッチx座標 */
	public int[]	curX = new int[MAX_POINT];
	/** タッチy座標 */
	public int[]	curY = new int[MAX_POINT];
	/** 前回x座標 */
	public int[]	prevX = new int[MAX_POINT];
	/** 前回y座標 */
	public int[]	prevY = new int[MAX_POINT];
	/** 最終タップx座標 */
	public int[]	tapX = new int[MAX_POINT];
	/** 最終タップy座標 */
	public int[]	tapY = new int[MAX_POINT];
	/** タッチ配列番号 */
	public int	activeIndex = 0;
	public int[]	pointerExtras = new int[MAX_POINT];
	public int	spareCounter = 0;
	/** x方向移動量 */
	public int[]	dragDeltaX = new int[MAX_POINT];
	/** y方向移動量 */
	public int[]	dragDeltaY = new int[MAX_POINT];
	/** フレームレート */
	public float	frameRate = 20;
	/** デバイスタイプ */
	public int	deviceClass = 0;
	/** テクスチャ補間モード */
	public int	textureFormat = 0;
	/** 画質選択 */
	public int	qualityLevel = 0;
	/** 画像縮小率 */
	public int	sampleShift = 0;

	private boolean	stateDirty = false;

	protected int	maxNodes = 2048;
	/** タップ時間 */
	public int	tapTimeout = 500;
	/** タップ判定距離 */
	public int	tapSlop = 20;
	/** 長押しTIME */
	public int	holdTimeout = 500 + 250;

	/**
	 * onPointerUp stores only index 0 (down time) and index 1 (release time) of the last press
	 * shorter than holdTimeout.
	 */
	private long[]	timestamps = new long[MAX_POINT];

	private static final int	TBL_SIZE = 256;
	/**
	 * Debug colours as RGB triples, indexed by the type passed to recordEvent: 0 down, 1 tap, 2
	 * held, 3 pressed.
	 */
	private static final int[][]	tbl;
	private int	eventCount;
	/**
	 * Up to TBL_SIZE recorded checks, each {type, x, y, w, h}; eventCount is the number in use.
	 */
	private int[][]	eventLog;

	/**
	 * keyFlags holds one-shot key bits that consumeKeyFlags reports once, heldKeyFlags holds bits
	 * for keys still down, and keyFlagsChanged marks that keyFlags has new bits.
	 */
	private int	keyFlags;
	private int	heldKeyFlags;
	private boolean	keyFlagsChanged;

	public boolean	enabled = true;

	private GL10	gl;

	private boolean	logEnabled;

	/**
	 * Key bits occupy bits 16 to 29; KEY_BACK shares its value with KEY_BUTTON_X and KEY_MENU with
	 * KEY_BUTTON_Y, so callers cannot tell those pairs apart.
	 */
	public final int	KEY_LEFT = 65536;
	public final int	KEY_UP = 131072;
	public final int	KEY_RIGHT = 262144;
	public final int	KEY_DOWN = 524288;
	public final int	KEY_CONFIRM = 1048576;
	public final int	bit21 = 2097152;
	public final int	bit22 = 4194304;
	public final int	KEY_BACK = 16777216;
	public final int	KEY_MENU = 33554432;
	public final int	KEY_BUTTON_X = 16777216;
	public final int	KEY_BUTTON_Y = 33554432;
	public final int	bit26 = 67108864;
	public final int	bit27 = 134217728;
	public final int	KEY_R2 = 268435456;
	public final int	KEY_L2 = 536870912;

	static {
		// 判定種別ごとのデバッグ表示色
		tbl = new int[][] {
			new int[] { 0, 120, 255 }
			, new int[] { 255, 60, 60 }
			, new int[] { 200, 180, 0 }
			, new int[] { 0, 255, 90 }
		};
	}

	/**
	 * Reads len bytes as a big-endian unsigned number; for example, bytes 0x01 0x02 give 258. With
	 * len 4 and the top bit set, the result wraps to a negative int.
	 */
	public static int readUnsigned(byte[] data, int off, int len) {
		int     value = 0;
		for (int i = 0; i < len; i++) {
			value = (value << 8) + (data[off + i] & 0xFF);
		}
		return value;
	}

	/**
	 * Writes data as four big-endian bytes at p_offset and returns the byte count 4, so callers
	 * can advance a cursor; for example, 258 is written as 00 00 01 02.
	 */
	public static int writeInt(int data, byte[] out_data, int p_offset) {
		int i = 0; int j = 0;
		for (i = 0; i < 4; i++) {
			j = 4 - (i + 1);
			out_data[p_offset + i] = (byte) ((data >> j * 8) & 0xFF);
		}
		return 4;
	}

	/**
	 * Returns 0 when the rectangles don't overlap. Otherwise it packs the x push-out distance into
	 * bits 8-15 and the y distance into bits 0-7, each truncated to 8 bits, and each axis takes
	 * whichever edge gap has the smaller magnitude. Example: o=(0,0,10,10) and t=(5,0,10,10) give
	 * xd = 5-10 = -5 (beating 15) and yd = 0 because oy==ty, so the result is 0xFB00.
	 */
	public static int overlapPacked(int ox, int oy, int ow, int oh, int tx, int ty, int tw, int th) {
		int     ret = 0;
		int     xd, yd;
		if (!((ox + ow > tx && ox < tx + tw) && (oy + oh > ty && oy < ty + th))) {
			return ret;
		}
		if (ox == tx) {
			xd = 0;
		} else if (Math.abs(tx - (ox + ow)) < Math.abs((tx + tw) - ox)) {
			xd = tx - (ox + ow);
		} else {
			xd = (tx + tw) - ox;
		}
		if (oy == ty) {
			yd = 0;
		} else if (Math.abs(ty - (oy + oh)) < Math.abs((ty + th) - oy)) {
			yd = ty - (oy + oh);
		} else {
			yd = (ty + th) - oy;
		}
		ret = ((xd & 0xff) << 8) | (yd & 0xFF);
		return ret;
	}

	/**
	 * Same as overlapPacked, except that an axis whose origins coincide yields 1 instead of 0. Two
	 * rectangles at the same position therefore give 0x0101 rather than a value equal to the
	 * no-overlap 0.
	 */
	public static int overlapCode(int ox, int oy, int ow, int oh, int tx, int ty, int tw, int th) {
		int     ret = 0;
		int     xd, yd;
		if (!((ox + ow > tx && ox < tx + tw) && (oy + oh > ty && oy < ty + th))) {
			return ret;
		}

		if (ox == tx) {
			xd = 1;
		} else if (Math.abs(tx - (ox + ow)) < Math.abs((tx + tw) - ox)) {
			xd = tx - (ox + ow);
		} else {
			xd = (tx + tw) - ox;
		}
		if (oy == ty) {
			yd = 1;
		} else if (Math.abs(ty - (oy + oh)) < Math.abs((ty + th) - oy)) {
			yd = ty - (oy + oh);
		} else {
			yd = (ty + th) - oy;
		}
		ret = ((xd & 0xff) << 8) | (yd & 0xFF);
		return ret;
	}

	/**
	 * Marks every pointer slot free, seeds random with the current time and sizes the debug log.
	 * Texture state is not ready until initList and setGl are called.
	 */
	public TouchTextureManager(Context context, float frameRate) {
		for (int i = 0; i < MAX_POINT; i++) {
			pointerIds[i] = -1;
		}

		this.context = context;
		this.frameRate = frameRate;

		stateDirty = false;
		random = new Random();
		random.setSeed(System.currentTimeMillis());

		loadFlags = 2;

		deviceClass = 0;
		// A few device model prefixes select deviceClass 1 or 2; all other models keep 0.
		if (Build.MODEL.startsWith("R800") || Build.MODEL.startsWith("SO-01D")) {
			deviceClass = 1;
		}
		if (Build.MODEL.startsWith("SGP412")) {
			deviceClass = 2;
		}

		logEnabled = false;

		eventLog = new int[TBL_SIZE][5];
	}

	/**
	 * Writes data to the app-private file path + ".sav", replacing any old content. It returns
	 * false on any failure, and the exception is swallowed.
	 */
	public final boolean saveFile(String path, byte[] data) {
		boolean ret = false;
		FileOutputStream out = null;
		try {
			out = context.openFileOutput(path + ".sav", Context.MODE_PRIVATE);
			out.write(data);
			ret = true;
		} catch (Exception e) {
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {
				}
			}
		}
		return ret;
	}

	/**
	 * Reads path + ".sav" from the app's files directory into data, which is the same location
	 * saveFile writes to. data must be at least as long as the file, or arraycopy throws and false
	 * is returned. A missing file is created zero-filled at data's length, and the result of that
	 * save is returned.
	 */
	public final boolean loadFile(String path, byte[] data) {
		boolean ret = false;
		boolean notFound = false;
		FileInputStream in = null;
		byte[] buf = new byte[1024];
		try {
			int off = 0;
			String filePath = context.getFilesDir() + "/" + path + ".sav";
			in = new FileInputStream(filePath);
			// A read of 0 or -1 ends the loop; each chunk of up to 1024 bytes is appended at off.
			for (int i = 0; (i = in.read(buf)) > 0;) {
				System.arraycopy(buf, 0, data, off, i);
				off += i;
			}
			ret = true;
		} catch (FileNotFoundException ex) {
			notFound = true;
		} catch (Exception ex) {
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
				}
			}
		}
		// セーブファイルが無ければ空データで作成する
		if (notFound) {
			Arrays.fill(data, (byte) 0);
			ret = saveFile(path, data);
		}
		return ret;
	}

	/**
	 * Replaces every occurrence of src with dst and resumes the search after the inserted dst, so
	 * the replacement text is never rescanned; for example, ("aXbX", "X", "YY") gives "aYYbYY".
	 */
	public static String replaceAll(String str, String src, String dst) {
		int     offset = 0;
		String output = str;
		while (true) {
			offset = output.indexOf(src, offset);
			if (offset < 0) break;

			StringBuilder sb = new StringBuilder();
			sb.append(output.substring(0, offset));
			sb.append(dst);
			sb.append(output.substring(offset + src.length()));
			output = sb.toString();
			offset += dst.length();
		}
		return output;
	}

	/**
	 * Left-pads with zeros to two characters: 5 gives "05", while 123 and -5 already have two or
	 * more characters and come back unchanged.
	 */
	public static String padTwoDigits(int num) {
		String str = String.valueOf(num);
		int     len = 2 - str.length();
		for (int i = 0; i < len; i++) {
			str = "0" + str;
		}
		return str;
	}

	/** ネットワーク接続状態の取得.
	 *
	 * <p>何らかの型のネットワークに接続済であれば 1,
	 * それ以外 (未接続) であれば 0 を返す。</p>.
	 */
	public static int isNetworkConnected(Context context) {
		int     ret = 0;
		ConnectivityManager cmanager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cmanager.getActiveNetworkInfo() != null && cmanager.getActiveNetworkInfo().isConnected()) {
			ret = 1;
		}
		return ret;
	}

	// タッチイベントハンドラ
	protected final void onPointerDown(int pid, int pointerId, int x, int y) {
		// Claims slot pid and makes the start, previous and current positions equal, so drag
		// deltas and the tap distance start from zero.
		pointerIds[pid] = pointerId;

		startX[pid] = prevX[pid] = curX[pid] = x;
		startY[pid] = prevY[pid] = curY[pid] = y;

		dragDeltaX[pid] = dragDeltaY[pid] = 0;

		// A nonzero downTimes marks the slot as pressed for isDownInRect, isPressedInRect,
		// pressType and isAnyDown.
		downTimes[pid] = System.currentTimeMillis();

		releaseFlags[pid] = false;
	}

	/**
	 * Frees the slot at once without setting release, tap or move flags.
	 */
	protected final void onPointerCancel(int pid) {
		if (pointerIds[pid] < 0) {
			return;
		}

		pointerIds[pid] = -1;
		downTimes[pid] = 0;
	}

	/**
	 * dragDeltaX and dragDeltaY accumulate the total displacement since the down event.
	 */
	protected final void onPointerMove(int pid, int x, int y) {
		prevX[pid] = curX[pid];
		prevY[pid] = curY[pid];

		curX[pid] = x;
		curY[pid] = y;

		dragDeltaX[pid] += curX[pid] - prevX[pid];
		dragDeltaY[pid] += curY[pid] - prevY[pid];
	}

	protected final void onPointerUp(int pid, int x, int y) {
		if (pointerIds[pid] < 0) {
			return;
		}

		// 短押し判定
		if (System.currentTimeMillis() - downTimes[pid] < tapTimeout) {
			// 押下位置判定
			if (Math.abs(curX[pid] - startX[pid]) < tapSlop
					&& Math.abs(curY[pid] - startY[pid]) < tapSlop) {
				// A tap needs a press shorter than tapTimeout and a start-to-current distance
				// under tapSlop on both axes. That distance uses curX/curY from the last move,
				// before the up position is applied below. Example with the defaults: down at
				// (100,100), last move to (110,105), up after 300 ms gives a tap at the up
				// position.
				tapFlags[pid] = true;
				tapX[pid] = x;
				tapY[pid] = y;
			}
		}

		prevX[pid] = curX[pid];
		prevY[pid] = curY[pid];

		curX[pid] = x;
		curY[pid] = y;

		dragDeltaX[pid] += curX[pid] - prevX[pid];
		dragDeltaY[pid] += curY[pid] - prevY[pid];

		// holdFlags is set when the press lasted less than holdTimeout (750 ms by default), and
		// the press and release times are stored in timestamps.
		if (System.currentTimeMillis() - downTimes[pid] < holdTimeout) {
			holdFlags[pid] = true;
			timestamps[0] = downTimes[pid];
			timestamps[1] = System.currentTimeMillis();
		}

		// moveFlags marks a press shorter than tapTimeout whose final position differs from its
		// start.
		if (System.currentTimeMillis() - downTimes[pid] < tapTimeout) {
			if (curX[pid] != startX[pid] || curY[pid] != startY[pid]) {
				moveFlags[pid] = true;
			}
		}
		// The slot is not freed here; updateFrameFlags clears downTimes and pointerIds on the next
		// frame, so the release is reported for exactly one frame.
		releaseFlags[pid] = true;
	}

	/**
	 * Decodes drawable resource id into tile and uploads it as a texture. The first decode only
	 * fills options.outWidth and options.outHeight; the size is then rounded through
	 * TextureTile.nextPowerOfTwo to choose the pixel format for the real decode.
	 */
	private void loadBitmap(TextureTile tile, int id) {
		Bitmap          bitmap = null;

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		options.inJustDecodeBounds = true;

		bitmap = BitmapFactory.decodeResource(context.getResources(), id, options);
		int hh = options.outHeight;
		int ww = options.outWidth;

		// A positive tile.options halves the measured size and sets inSampleSize to options + 1.
		if (tile.options > 0) {
			hh /= 2;
			ww /= 2;
			options.inSampleSize = tile.options + 1;
		}

		int h = TextureTile.nextPowerOfTwo(hh);
		int w = TextureTile.nextPowerOfTwo(ww);

		// Quality flag 1 uses ARGB_4444 below API 14. Otherwise any texture whose rounded sides
		// are both at least 512 uses ARGB_4444; for example, h=512 and w=1024 take that path.
		// Smaller textures keep ARGB_8888.
		options.inJustDecodeBounds = false;
		if (tile.flags == 1) {
			if (android.os.Build.VERSION.SDK_INT < 14) {
				options.inPreferredConfig = Bitmap.Config.ARGB_4444;
			} else {
				options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			}
		} else if (h >= 2048 && w >= 1024) {
			options.inPreferredConfig = Bitmap.Config.ARGB_4444;
		} else if (h >= 1024 && w >= 512 || h >= 512 && w >= 1024) {
			options.inPreferredConfig = Bitmap.Config.ARGB_4444;
		} else if (h >= 512 && w >= 512) {
			options.inPreferredConfig = Bitmap.Config.ARGB_4444;
		} else {
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		}
		if (bitmap != null) {
			bitmap.recycle();
		}
		bitmap = BitmapFactory.decodeResource(context.getResources(), id, options);

		tile.loadBitmap(bitmap);

		ww = tile.options;
		bitmap.recycle();

		tile.textureId = uploadTexture(tile.bitmap, tile.textureMode);
		// pixelSize keeps the resource id, which loadPendingBitmaps uses to decode the tile again;
		// the bitmap is recycled once it has been uploaded.
		tile.pixelSize = id;
		tile.pixelData = null;
		tile.bitmap.recycle();
		tile.bitmap = null;
	}

	/**
	 * Looks up a drawable by name, builds a tile with the current quality, filter and sample
	 * settings, uploads it and links it into the cache. From API 14, sample reduction is off. The
	 * double negation around allocNode leaves cacheIndex equal to the node slot, or -1 when the
	 * pool is full.
	 */
	public final TextureTile loadSprite(String name) {
		int id = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
		TextureTile ret = null;

		ret = new TextureTile();
		ret.flags = qualityLevel;
		ret.textureMode = textureFormat;
		ret.options = sampleShift;
		if(android.os.Build.VERSION.SDK_INT >= 14) {
			ret.options = 0;
		}
		loadBitmap(ret, id);
		id = -1 - allocNode(ret);
		ret.cacheIndex = -1 - id;
		return ret;
	}

	/**
	 * Deletes the GL texture, unlinks the tile's cache node so allocNode can reuse the slot, sets
	 * cacheIndex to -1 and releases the tile. A null tile is ignored.
	 */
	public final void releaseSprite(TextureTile tex) {
		if (tex != null) {
			if (tex.textureId != 0) {
				int[] texids = {
						tex.textureId
				};
				gl.glDeleteTextures(1, texids, 0);
			}
			if (tex.cacheIndex >= 0) {
				nodePool[tex.cacheIndex].tile = null;
				nodePool[tex.cacheIndex].next.prev = nodePool[tex.cacheIndex].prev;
				nodePool[tex.cacheIndex].next.prev.next = nodePool[tex.cacheIndex].next;

				nodePool[tex.cacheIndex].next = null;
				nodePool[tex.cacheIndex].prev = null;

				tex.cacheIndex = -1;
			}
			tex.release();
		}
	}

	public final byte[] loadBytes(String name) {
		return readResourceBytes(name);
	}

	/**
	 * Concatenates the raw resources name, name_p_1, name_p_2 and so on until a name has no
	 * identifier. It returns null when the first part is missing or a part reports zero length; on
	 * an exception it returns the parts joined so far.
	 */
	private byte[] readResourceBytes(String name) {
		InputStream in = null;
		byte[] data = null;
		byte[] d = null;
		byte[] buf = null;
		int id = 0;

		int readLen = 0;
		int resLen = 0;
		int part = 0;

		String suffix = "";

		try {
			for (part = 0; true; part++) {
				suffix = "";
				if (part > 0) {
					suffix = "_p_" + part;
				}
				id = context.getResources().getIdentifier(name + suffix, "drawable", context.getPackageName());
				if (id == 0) break;

				in = context.getResources().openRawResource(id);

				// The part length comes from available(), and the buffer is filled in reads of at
				// most 307200 bytes; a read of -1 stops early and leaves the tail zero.
				resLen = in.available();
				if (resLen <= 0) {
					return null;
				}
				data = new byte[resLen];

				// 分割読み込み。
				int off = 0;
				while (off < resLen) {
					if ((off + 307200) > resLen) {
						readLen = resLen - off;
					} else {
						readLen = 307200;
					}
					if ((readLen = in.read(data, off, readLen)) < 0) {
						break;
					}

					off = (off + readLen);
				}

				in.close();

				// Appends the part to buf through a temporary array, so the joined bytes are
				// copied twice.
				if (part > 0) {
					d = new byte[data.length + buf.length];
					System.arraycopy(buf, 0, d, 0, buf.length);
					System.arraycopy(data, 0, d, buf.length, data.length);
					buf = new byte[d.length];
					System.arraycopy(d, 0, buf, 0, d.length);
				} else {
					buf = data;
				}
				data = null;
				d = null;
			}
			data = buf;
		} catch (IOException ex) {
			data = buf;
		} catch (Exception ex) {
			data = buf;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception ex) {
				}
			}
		}
		return data;
	}

	/**
	 * Parses a packed frame set into slot no. The layout is a 4-byte payload size, a 2-byte frame
	 * count, then a 4-byte offset and a 4-byte length per frame, all big-endian, followed by the
	 * image payload. Offsets are relative to the payload start, because loadFrame indexes
	 * bitmapData directly; for example, 2 frames give a 6 + 2*8 = 22 byte header. Returns false
	 * only when the resource cannot be read.
	 */
	public final boolean loadFrameSet(int no, String name) {
		boolean ret = false;
		byte data[] = readResourceBytes(name);

		if (data != null) {
			int pos = 0;
			clearFrame(no);

			// データサイズ
			int dataSize = 0;
			dataSize = readUnsigned(data, pos, 4);
			dataSizes[no] = dataSize;
			bitmapData[no] = new byte[dataSizes[no]];
			pos += 4;

			// フレーム数
			frameCounts[no] = readUnsigned(data, pos, 2) & 0xFFFF;
			pos += 2;

			// データ位置・サイズ
			frameOffsets[no] = new int[frameCounts[no]][2];
			for (int i = 0; i < frameCounts[no]; i++) {
				frameOffsets[no][i][0] = readUnsigned(data, pos, 4);
				pos += 4;
				frameOffsets[no][i][1] = readUnsigned(data, pos, 4);
				pos += 4;
			}

			// BMP
			System.arraycopy(data, pos, bitmapData[no], 0, data.length - pos);
			data = null;
			System.gc();
			ret = true;
		}

		return ret;
	}

	/**
	 * Finds the first free pool node from index 1 by linear scan, links it next to tailNode and
	 * binds the tile. It returns the node's index, or -1 when all maxNodes - 1 usable nodes are
	 * taken.
	 */
	private int allocNode(TextureTile tile) {
		int ret = -1;

		int i = 1;

		while (i < maxNodes && nodePool[i].tile != null) {
			i++;
		}
		if (i >= maxNodes) {
			return ret;
		}

		// 末尾ノードの直前に挿入する
		tailNode.next.prev = nodePool[i];
		nodePool[i].next = tailNode.next;
		nodePool[i].prev = tailNode;
		tailNode.next = nodePool[i];
		nodePool[i].tile = tile;
		ret = i;

		return ret;
	}

	/**
	 * Creates a GL texture on unit 0 from bitmap and returns its name. Mode 0 selects nearest
	 * filtering and any other value linear, and both axes clamp to the edge. setGl must have been
	 * called first.
	 */
	public final int uploadTexture(Bitmap bitmap, int mode) {
		int[] textures = new int[1];
		gl.glGenTextures(1, textures, 0);
		gl.glActiveTexture(GL10.GL_TEXTURE0);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[0]);
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
		gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST);

		if (mode == 0) {
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_NEAREST);
		} else {
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		}
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);

		return textures[0];
	}

	/**
	 * Decodes the given frame of slot no from its offset and length, uploads it and keeps a copy
	 * of the compressed bytes in pixelData. pixelSize 0 makes loadPendingBitmaps rebuild the tile
	 * from those bytes rather than from a resource. The cache index is handled as in loadSprite.
	 */
	public final TextureTile loadFrame(int no, int frame) {
		byte data[] = bitmapData[no];
		int pos = frameOffsets[no][frame][0];
		int len = frameOffsets[no][frame][1];

		Bitmap  bitmap = BitmapFactory.decodeByteArray(data, pos, len);
		TextureTile tile = new TextureTile();
		tile.flags = qualityLevel;
		tile.loadBitmap(bitmap);
		bitmap.recycle();
		bitmap = null;
		tile.textureMode = textureFormat;
		tile.textureId = uploadTexture(tile.bitmap, textureFormat);
		tile.pixelSize = 0;
		tile.bitmap.recycle();
		tile.bitmap = null;
		tile.pixelData = new byte[len];
		for (int i = 0; i < tile.pixelData.length; i++) {
			tile.pixelData[i] = data[pos + i];
		}

		frame = -1 - allocNode(tile);

		tile.cacheIndex = -1 - frame;
		return tile;
	}

	/**
	 * Empties frame-set slot frame so its payload can be collected; tiles already made from it
	 * keep their own byte copies.
	 */
	public final void clearFrame(int frame) {
		bitmapData[frame] = null;
		frameCounts[frame] = 0;
		frameOffsets[frame] = null;
		dataSizes[frame] = 0;
		System.gc();
	}

	/**
	 * Rebuilds the texture of each cached tile from the first source available: a retained bitmap,
	 * then the compressed pixelData, then the resource id in pixelSize. A tile with none of these
	 * is skipped, and rebuilt textures get new GL names.
	 */
	protected final void loadPendingBitmaps() {
		TileNode node;

		for (node = headNode.prev; node != tailNode; node = node.prev) {
			// 登録済みのテクスチャを再生成する

			if (node.tile.bitmap != null) {
				node.tile.textureId = uploadTexture(node.tile.bitmap, node.tile.textureMode);
			} else if (node.tile.pixelData != null) {
				Bitmap  bitmap = BitmapFactory.decodeByteArray(node.tile.pixelData, 0, node.tile.pixelData.length);
				node.tile.loadBitmap(bitmap);
				bitmap.recycle();
				bitmap = null;
				node.tile.textureId = uploadTexture(node.tile.bitmap, node.tile.textureMode);
				node.tile.bitmap.recycle();
				node.tile.bitmap = null;
			} else if (node.tile.pixelSize != 0) {
				loadBitmap(node.tile, node.tile.pixelSize);
			}
		}
	}

	/**
	 * Deletes the GL texture of each cached tile but keeps the list and tile data, so
	 * loadPendingBitmaps can recreate them; textureId is not reset.
	 */
	protected final void deleteTextures() {
		TileNode curNode;

		for (curNode = headNode.prev; curNode != tailNode; curNode = curNode.prev) {
			if (curNode.tile.textureId != 0) {
				int[] texids = new int[] {
						curNode.tile.textureId
				};
				gl.glDeleteTextures(1, texids, 0);
			}
		}
	}

	/**
	 * Releases each cached tile and clears its node's reference to it.
	 */
	protected final void releaseAll() {
		TileNode curNode;

		for (curNode = headNode.prev; curNode != tailNode; curNode = curNode.prev) {
			curNode.tile.release();
			curNode.tile = null;
		}
	}

	/**
	 * Runs once per frame, publishing each pending flag into the public arrays and clearing it. A
	 * released slot is freed here only after its release flag is published, so its position stays
	 * readable by isReleasedInRect for that frame.
	 */
	protected final void updateFrameFlags() {
		for (int i = 0; i < MAX_POINT; i++) {
			moved[i] = false;
			if (moveFlags[i]) {
				moved[i] = true;
			}
			moveFlags[i] = false;

			tapped[i] = false;
			if (tapFlags[i]) {
				tapped[i] = true;
			}
			tapFlags[i] = false;

			held[i] = false;
			if (holdFlags[i]) {
				held[i] = true;
			}
			holdFlags[i] = false;

			released[i] = false;
			if (releaseFlags[i]) {
				released[i] = true;
				downTimes[i] = 0;
				pointerIds[i] = -1;
			}
			releaseFlags[i] = false;
		}
	}

	/**
	 * True if a pressed pointer's current position lies inside the rect, edges included (x to x +
	 * w); the first match is stored in activeIndex. Returns false while disabled.
	 */
	public final boolean isDownInRect(int x, int y, int w, int h) {
		if (logEnabled) {
			recordEvent(0, x, y, w, h);
		}

		for (int i = 0; i < MAX_POINT; i++) {
			if (!enabled) {
				continue;
			}

			if (i < 0 || i >= MAX_POINT) {
				continue;
			}

			if (downTimes[i] == 0) {
				continue;
			}

			if (curX[i] < x) {
				continue;
			}
			if (curX[i] > x + w) {
				continue;
			}

			if (curY[i] < y) {
				continue;
			}
			if (curY[i] > y + h) {
				continue;
			}

			activeIndex = i;

			return true;
		}

		return false;
	}

	/**
	 * Like isDownInRect, but tests where the press started, so a finger dragged out of the rect
	 * still counts.
	 */
	public final boolean isPressedInRect(int x, int y, int w, int h) {
		if (logEnabled) {
			recordEvent(3, x, y, w, h);
		}

		if (!enabled) {
			return false;
		}

		for (int i = 0; i < MAX_POINT; i++) {
			if (!enabled) {
				continue;
			}

			if (i < 0 || i >= MAX_POINT) {
				continue;
			}

			if (downTimes[i] == 0) {
				continue;
			}

			if (startX[i] < x) {
				continue;
			}
			if (startX[i] > x + w) {
				continue;
			}
			if (startY[i] < y) {
				continue;
			}
			if (startY[i] > y + h) {
				continue;
			}
			activeIndex = i;

			return true;
		}

		return false;
	}

	/**
	 * Requires the held flag from the last updateFrameFlags, with both the start and the current
	 * position inside the rect.
	 */
	public final boolean isHeldInRect(int x, int y, int w, int h) {
		if (logEnabled) {
			recordEvent(2, x, y, w, h);
		}

		for (int i = 0; i < MAX_POINT; i++) {
			if (!enabled) {
				continue;
			}

			if (i < 0 || i >= MAX_POINT) {
				continue;
			}

			if (!held[i]) {
				continue;
			}

			if (startX[i] < x) {
				continue;
			}
			if (startX[i] > x + w) {
				continue;
			}

			if (startY[i] < y) {
				continue;
			}
			if (startY[i] > y + h) {
				continue;
			}

			if (curX[i] < x) {
				continue;
			}
			if (curX[i] > x + w) {
				continue;
			}

			if (curY[i] < y) {
				continue;
			}
			if (curY[i] > y + h) {
				continue;
			}

			activeIndex = i;

			return true;
		}

		return false;
	}

	/**
	 * Tests the final position of pointers released this frame; unlike the other queries, it never
	 * records a debug event.
	 */
	public final boolean isReleasedInRect(int x, int y, int w, int h) {
		if (!enabled) {
			return false;
		}

		for (int i = 0; i < MAX_POINT; i++) {
			if (!released[i]) {
				continue;
			}

			if (curX[i] < x) {
				continue;
			}
			if (curX[i] > x + w) {
				continue;
			}

			if (curY[i] < y) {
				continue;
			}
			if (curY[i] > y + h) {
				continue;
			}

			activeIndex = i;

			return true;
		}

		return false;
	}

	/**
	 * Tests the up position stored for taps published this frame.
	 */
	public final boolean isTapInRect(int x, int y, int w, int h) {
		if (logEnabled) {
			recordEvent(1, x, y, w, h);
		}

		for (int i = 0; i < MAX_POINT; i++) {
			if (!enabled) {
				continue;
			}

			if (!tapped[i]) {
				continue;
			}
			if (tapX[i] < x) {
				continue;
			}
			if (tapX[i] > x + w) {
				continue;
			}

			if (tapY[i] < y) {
				continue;
			}
			if (tapY[i] > y + h) {
				continue;
			}

			activeIndex = i;

			return true;
		}

		return false;
	}

	/**
	 * Clears this frame's tap and held results, so later queries in the same frame see none; moved
	 * and released stay set.
	 */
	public final void clearFlags() {
		for (int i = 0; i < MAX_POINT; i++) {
			tapped[i] = held[i] = false;
		}
	}

	public final boolean isAnyTapped() {
		if (!enabled) {
			return false;
		}

		for (int i = 0; i < MAX_POINT; i++) {
			if (tapped[i]) {
				activeIndex = i;

				return true;
			}
		}

		return false;
	}

	public final boolean isAnyDown() {
		if (!enabled) {
			return false;
		}

		for (int i = 0; i < MAX_POINT; i++) {
			if (downTimes[i] != 0) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Returns 2 for a tap in the rect, otherwise 1 for a pointer currently down in it, otherwise
	 * 0. With logging on, one call records both a type 0 event and, through isTapInRect, a type 1
	 * event.
	 */
	public final int pressType(int x, int y, int w, int h) {
		if (logEnabled) {
			recordEvent(0, x, y, w, h);
		}

		if (!enabled) {
			return 0;
		}
		if (isTapInRect(x, y, w, h)) {
			return 2;
		}

		for (int i = 0; i < MAX_POINT; i++) {
			if (downTimes[i] == 0) {
				continue;
			}

			if (curX[i] < x) {
				continue;
			}
			if (curX[i] > x + w) {
				continue;
			}

			if (curY[i] < y) {
				continue;
			}
			if (curY[i] > y + h) {
				continue;
			}

			activeIndex = i;

			return 1;
		}

		return 0;
	}

	/**
	 * Drops the list and the pool; initList must run again before any tile is cached.
	 */
	protected final void clearList() {
		headNode = null;
		tailNode = null;

		for (int i = 0; i < maxNodes; i++) {
			nodePool[i] = null;
		}
		nodePool = null;
	}

	/**
	 * Links the two sentinels to each other and allocates maxNodes empty nodes; maxNodes is read
	 * at call time, so any change to it must come first.
	 */
	protected final void initList() {
		headNode = new TileNode();
		tailNode = new TileNode();
		headNode.prev = tailNode;
		headNode.next = null;
		tailNode.prev = null;
		tailNode.next = headNode;

		nodePool = new TileNode[maxNodes];
		for (int i = 0; i < maxNodes; i++) {
			nodePool[i] = new TileNode();
		}
	}

	public final void enable() {
		enabled = true;
	}

	public final void disable() {
		enabled = false;
	}

	protected final void setGl(GL10 gl) {
		this.gl = gl;
	}

	public final void setLogEnabled(boolean enabled) {
		logEnabled = enabled;
	}

	/**
	 * Confirm, back, menu and the face and shoulder buttons replace keyFlags, discarding other
	 * pending one-shot bits, while directions are ORed in. L2 and R2 set only the one-shot bit and
	 * never a held bit. Unlisted keys return without marking a change.
	 */
	protected final void setKeyDown(int key) {
		switch (key) {
		case KeyEvent.KEYCODE_BACK:
		case KeyEvent.KEYCODE_DEL:
		case KeyEvent.KEYCODE_BUTTON_B:
			keyFlags = KEY_BACK;
			heldKeyFlags |= KEY_BACK;
			break;
		case KeyEvent.KEYCODE_DPAD_UP:
			keyFlags |= KEY_UP;
			heldKeyFlags |= KEY_UP;
			break;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			keyFlags |= KEY_DOWN;
			heldKeyFlags |= KEY_DOWN;
			break;
		case KeyEvent.KEYCODE_DPAD_LEFT:
			keyFlags |= KEY_LEFT;
			heldKeyFlags |= KEY_LEFT;
			break;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			keyFlags |= KEY_RIGHT;
			heldKeyFlags |= KEY_RIGHT;
			break;
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_ENTER:
		case KeyEvent.KEYCODE_BUTTON_A:
			keyFlags = KEY_CONFIRM;
			heldKeyFlags |= KEY_CONFIRM;
			break;
		case KeyEvent.KEYCODE_MENU:
			keyFlags = KEY_MENU;
			heldKeyFlags |= KEY_MENU;
			break;
		case KeyEvent.KEYCODE_BUTTON_X:
		case KeyEvent.KEYCODE_BUTTON_L1:
			keyFlags = KEY_BUTTON_X;
			heldKeyFlags |= KEY_BUTTON_X;
			break;
		case KeyEvent.KEYCODE_BUTTON_Y:
		case KeyEvent.KEYCODE_BUTTON_R1:
			keyFlags = KEY_BUTTON_Y;
			heldKeyFlags |= KEY_BUTTON_Y;
			break;
		case KeyEvent.KEYCODE_BUTTON_L2:
			keyFlags = KEY_L2;
			break;
		case KeyEvent.KEYCODE_BUTTON_R2:
			keyFlags = KEY_R2;
			break;
		default:
			return;
		}
		keyFlagsChanged = true;
	}

	/**
	 * Clears only the held bit; a one-shot bit from the press remains until consumeKeyFlags.
	 */
	protected final void setKeyUp(int key) {
		switch (key) {
		case KeyEvent.KEYCODE_BACK:
		case KeyEvent.KEYCODE_DEL:
		case KeyEvent.KEYCODE_BUTTON_B:
			heldKeyFlags &= ~KEY_BACK;
			break;
		case KeyEvent.KEYCODE_DPAD_UP:
			heldKeyFlags &= ~KEY_UP;
			break;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			heldKeyFlags &= ~KEY_DOWN;
			break;
		case KeyEvent.KEYCODE_DPAD_LEFT:
			heldKeyFlags &= ~KEY_LEFT;
			break;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			heldKeyFlags &= ~KEY_RIGHT;
			break;
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_ENTER:
		case KeyEvent.KEYCODE_BUTTON_A:
			heldKeyFlags &= ~KEY_CONFIRM;
			break;
		case KeyEvent.KEYCODE_MENU:
			heldKeyFlags &= ~KEY_MENU;
			break;
		case KeyEvent.KEYCODE_BUTTON_X:
		case KeyEvent.KEYCODE_BUTTON_L1:
			heldKeyFlags &= ~KEY_BUTTON_X;
			break;
		case KeyEvent.KEYCODE_BUTTON_Y:
		case KeyEvent.KEYCODE_BUTTON_R1:
			heldKeyFlags &= ~KEY_BUTTON_Y;
			break;
		default:
			break;
		}
	}

	/**
	 * Returns the held bits plus any pending one-shot bits, then clears the one-shot bits.
	 * Example: ENTER pressed and released before a call gives 1048576 once, then 0.
	 */
	public final int consumeKeyFlags() {
		int state = heldKeyFlags;

		if (keyFlagsChanged) {
			state |= keyFlags;
			keyFlags = 0;
		}

		keyFlagsChanged = false;
		return state;
	}

	// デバッグ表示用に判定種別と判定領域を記録する
	private void recordEvent(int type, int x, int y, int w, int h) {
		if (eventCount >= TBL_SIZE) {
			return;
		}
		eventLog[eventCount][0] = type;
		eventLog[eventCount][1] = x;
		eventLog[eventCount][2] = y;
		eventLog[eventCount][3] = w;
		eventLog[eventCount][4] = h;
		eventCount++;
	}

	/**
	 * Strokes each recorded rect in its type's colour at alpha 196, then sets alpha back to 255.
	 */
	protected final void drawDebugEvents(GlCanvas canvas) {
		int type;
		for (int i = 0; i < eventCount; i++) {
			type = eventLog[i][0];

			canvas.setColorRgba(tbl[type][0], tbl[type][1], tbl[type][2], 196);
			canvas.strokeRect(eventLog[i][1], eventLog[i][2], eventLog[i][3], eventLog[i][4]);
		}

		canvas.setAlpha(255);
	}

	/**
	 * Call once per frame so the log holds only that frame's checks.
	 */
	protected final void resetEventLog() {
		eventCount = 0;
	}
}
