/*
 * Immutable report of token memory: occupied blocks, the block maximum and the document count. All
 * three are returned exactly as passed in, with no range checks, so occupied may exceed the
 * maximum.
 */
package by.peltelin.softwarecashdesk.fiscaltoken.impl;

import by.peltelin.softwarecashdesk.fiscaltoken.BlocksMemoryUsage;

final class DefaultBlocksMemoryUsage implements BlocksMemoryUsage {
    private final int occupiedBlocksCount;
    private final int maxBlocksCount;
    private final int documentsCount;

    public DefaultBlocksMemoryUsage(int occupiedBlocksCount, int maxBlocksCount, int documentsCount) {
        this.occupiedBlocksCount = occupiedBlocksCount;
        this.maxBlocksCount = maxBlocksCount;
        this.documentsCount = documentsCount;
    }

    @Override
    public int getOccupiedBlocksCount() {
        return occupiedBlocksCount;
    }

    @Override
    public int getMaxBlocksCount() {
        return maxBlocksCount;
    }

    @Override
    public int getDocumentsCount() {
        return documentsCount;
    }
}
