/*
 * Holds three counts, set once in the constructor and never changed: occupied blocks, maximum
 * blocks and stored documents. No relation between them is checked, so occupied may exceed
 * maximum.
 */
package by.peltelin.fiscal.hidapi.token;

public class QueueSizeInfo {
	
	private final int occupiedBlocksCount;
	private final int maxBlocksCount;
	private final int documentsCount;
	
	public QueueSizeInfo(int occupiedBlocksCount, int maxBlocksCount,
			int documentsCount) {
		this.occupiedBlocksCount = occupiedBlocksCount;
		this.maxBlocksCount = maxBlocksCount;
		this.documentsCount = documentsCount;
	}

	public int getOccupiedBlocksCount() {
		return occupiedBlocksCount;
	}

	public int getMaxBlocksCount() {
		return maxBlocksCount;
	}

	public int getDocumentsCount() {
		return documentsCount;
	}
	
}
