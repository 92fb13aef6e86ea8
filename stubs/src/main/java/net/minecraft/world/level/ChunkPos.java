// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.ChunkPos): a chunk position.
package net.minecraft.world.level;

/**
 * Only the coordinates and the few helpers the mods call are kept; the game's class has many more.
 */
public class ChunkPos {
    /** x */
    public final int f_45578_;
    /** z */
    public final int f_45579_;

    public ChunkPos(int x, int z) {
        this.f_45578_ = x;
        this.f_45579_ = z;
    }

    /** asLong(x, z) */
    public static long m_45589_(int x, int z) {
        return (x & 0xFFFFFFFFL) | ((z & 0xFFFFFFFFL) << 32);
    }

    /** getMinBlockX() */
    public int m_45604_() { return f_45578_ << 4; }
    /** getMinBlockZ() */
    public int m_45605_() { return f_45579_ << 4; }
    /** getMiddleBlockX() */
    public int m_151390_() { return (f_45578_ << 4) + 7; }
    /** getMiddleBlockZ() */
    public int m_151393_() { return (f_45579_ << 4) + 7; }

    @Override
    public boolean equals(Object o) { return o instanceof ChunkPos p && p.f_45578_ == f_45578_ && p.f_45579_ == f_45579_; }

    @Override
    public int hashCode() { return Long.hashCode(m_45589_(f_45578_, f_45579_)); }

    @Override
    public String toString() { return "[" + f_45578_ + ", " + f_45579_ + "]"; }
}
