package std;

/**
 * Packs two 4-bit values into a byte.
 */
public final class Nibble {
    private Nibble() {
    }

    /**
     * @param low  value for the low 4 bits
     * @param high value for the high 4 bits
     */
    public static int createByte(int low, int high) {
        if ((low & ~0xF) != 0 || (high & ~0xF) != 0) {
            throw new Panic("nibble out of range: " + low + ", " + high);
        }
        return (high << 4) | low;
    }

    public static int low(int b) {
        return b & 0xF;
    }

    public static int high(int b) {
        return (b >>> 4) & 0xF;
    }
}
