/*
 * Mutable record of a count, an index, a kind and a value; reset zeroes all four, while set
 * changes only value and kind.
 */
package jp.co.cymevan.henri_eng;

public final class PurchaseState 
{
	public int count;
	public int index;
	public byte kind;
	private int value;
	PurchaseState() 
	{
		kind=0;
		value=0;
		reset();
	}
	public final void reset() 
	{
		count=0;
		index=0;
		kind = 0;
		value = 0;
	}
	public final void set(int i, byte k) 
	{
	    value = i;
	    kind = k;
	}
}
