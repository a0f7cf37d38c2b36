/*
 * Builds one string from four stored fragments. buildKey runs each fragment through decodeSegment
 * with its own start value, writes the result back over the field, and joins the four in order A,
 * B, C, D. decodeSegment loops over a switch in which each state trims, splits, rejoins or
 * prefixes the text and names the next state, until a state returns.
 */
package jp.co.cymevan.henri_eng;

// ============================================
// キー作成クラス
// ============================================
public final class KeyBuilder {

	private String keyPartA = "w0BAQEFAAOCAQ8AMIIBCgKCAQEA0d10FKBuFqxqQ4/SrbIKw6Br4kT5D4CvRMIIBIjANBgkqhkiG9";
	private String keyPartB = "PCvcRKpU6h3lFZ+hvPhrVAo0XwLmGuh2quMISUD3Y0kljqHotyHLiag5u+SAq8QJgp4Gn2LPiJ2gEfM4Mxk+cqTopsB9YIFBU7Ko8jIaPxTq28qocEM7/HwUeg";
	private String keyPartC = "wW2+y7/F7GH7MIP8L1SveLv5Gq7x69x2yKcRheUHiYk25OWs25EVGVy0Bg++c5ANPCEaVf9UUC3xcqHJseftTsnwz+15E9iZyBlfoO8lr6MEl";
	private String keyPartD = "NGBu79wQmEFpYKVfa2TDJJ2w1KehN1UQDEGXxF9tfDmb9R3INFvDKLgSFhoPrZYecOuWQNoYrjWsWJNXF+ZtVfOQIDAQABA";
	
	int state;
	
	private byte[] indexMapA = new byte[] { 40, 26, 12, 4, 0, 7, 21, 8, 1, 8, 23, 40, 5, 34, 18, 1, 4, 12, 50, 18, 4, 6, 11, 15, 20, 14, 2, 5, 9, 14, 19, 24, 28, 34, 13, 9, 12, 17, 23, 17, 2, 4, 8, 12, 16, 20, 47, 37, 19, 47, 40 };
	private byte[] indexMapB = new byte[] { 28, 20, 12, 4, 0, 7, 21, 8, 1, 8, 20, 12, 99, 10, 18, 4, 4, 12, 19, 18, 4, 6, 11, 60, 7, 14, 2, 12, 8, 14, 19, 24, 28, 21, 13, 9, 100, 16, 20, 16, 2, 4, 8, 12, 16, 20, 47, 37, 19, 27, 80 };

	public KeyBuilder() {}
	
	// 状態番号nextから始めて、文字列を切り詰め・並べ替えた結果を返す
	private String decodeSegment(String key, int next)
	{
		String keyStr = null;
		String stateStr = null;
		
		boolean running = true;
		// The entry read here selects a case that copies next into state, so the caller's next
		// value picks which chain of cases runs.
		state = indexMapA[10];
		while (running)
		{
			switch (state)
			{
			case 1:
				return keyStr;
			case 3:
				next = 9;
				continue;
			case 7:
				stateStr = keyStr + stateStr;
				continue;
			case 8:
			case 23976:
				keyStr = stateStr + keyStr;
				state = 736;
				continue;
			case 9:
				key = key.substring(8, key.length());
				break;
			case 10:
				state = 15;
				continue;
			case 19:
			case 23:
				state = next;
				continue;
			case 20:
				stateStr = "vaetd";
				state = 67319;
				continue;
			case 189:
				state = 50;
			case 26:
				state = next;
				continue;
			case 30:
				running = false;
			case 66:
				keyStr = key.substring(0, key.length() - 17);
				state = 23976;
				continue;
			case 43:
				state = 34;
				continue;
			case 72:
				// Start 72 returns the text without its first 6 characters.
				return key.substring(6, key.length());
			case 700:
				running = false;
				continue;
			case 736:
				key = keyStr.substring(0, keyStr.length() - 3);
				state = 3000;
				continue;
			case 2100:
				state = 6700;
				// Start 2100 drops the last character, case 6700 prefixes a fixed six-character
				// string, case 52888 keeps all but the first 4, and case 700 ends the loop so
				// stateStr is returned.
				key = key.substring(0, key.length() - 1);
				continue;
			case 2130:
				state = 52987;
				// Start 2130 drops the first 3 characters and returns.
				key = key.substring(3, key.length());
				continue;
			case 2700:
				state = 66;
				// Start 2700 saves the last 17 characters here, case 66 takes the rest, case 23976
				// puts the saved part in front, and case 736 drops the final 3 characters before
				// returning.
				stateStr = key.substring(key.length() - 17, key.length());
				continue;
			case 3000:
			case 52987:
				return key;
			case 4500:
				break;
			case 6700:
				state = 52888;
				key = "w97e1R" + key;
				continue;
			case 10274:
			case 48709:
				if (indexMapB[10] == state)
					return stateStr;
				continue;
			case 52888:
				state = 700;
				stateStr = key.substring(4, key.length());
				continue;
			case 100001:
				keyStr = key.substring(0, key.length() - 14);
				state = 78;
				continue;
			default:
				continue;
			}
			next = 189;
		}
		return stateStr;
	}
	
	// 4つの断片を組み立てて連結する
	public final String buildKey()
	{
		// The fields are overwritten, so a second call works on the already transformed fragments.
		keyPartA = decodeSegment(keyPartA, 2700);
		keyPartB = decodeSegment(keyPartB, 72);
		keyPartC = decodeSegment(keyPartC, 2130);
		keyPartD = decodeSegment(keyPartD, 2100);
		
		return keyPartA + keyPartB + keyPartC + keyPartD;
	}
}
