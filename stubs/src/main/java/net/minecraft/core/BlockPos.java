// Stand-in for Minecraft 1.20.1 (net.minecraft.core.BlockPos): a block position.
package net.minecraft.core;

/**
 * Unlike Minecraft's BlockPos, this has no equals or hashCode, so positions with equal coordinates
 * are not equal.
 */
public class BlockPos {
    protected int x, y, z;

    public BlockPos(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int getX() { return x; }
    public int getZ() { return z; }

    /** getY() */
    public int m_123342_() { return y; }

    /** above() */
    public BlockPos m_7494_() { return new BlockPos(x, y + 1, z); }

    /** below() */
    public BlockPos m_7495_() { return new BlockPos(x, y - 1, z); }

    /** below(n) */
    public BlockPos m_6625_(int n) { return new BlockPos(x, y - n, z); }

    @Override
    public String toString() { return "BlockPos{x=" + x + ", y=" + y + ", z=" + z + "}"; }

    public static class MutableBlockPos extends BlockPos {
        public MutableBlockPos() {
            super(0, 0, 0);
        }

        /** set(x, y, z) */
        public MutableBlockPos m_122178_(int x, int y, int z) {
            this.x = x;
            this.y = y;
            this.z = z;
            return this;
        }
    }
}
