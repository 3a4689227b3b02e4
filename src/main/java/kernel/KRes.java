package kernel;

/**
 * One slot of the resource map: the map index of the slot (-1 while it is free), the loaded
 * object, and how many holders reference it.
 */
public final class KRes {
	/**
	 * A value of -1 marks the slot free, and a new slot starts free.
	 */
	public int ro_hHandle = -1;
	public Object ro_ref;
	public int ro_count;
}
