package unnamed;

/**
 * RSA block cipher
 */
public final class RsaCipher {

    // RSA encryption parameters
    private BigNumber modulus;          // RSA modulus (N)
    private BigNumber exponent;         // RSA exponent (E)
    /**
     * Number of unused high bits in the top byte of a modulus-length block.
     */
    private int         padBits;        // Padding bits (0-7)
    private boolean     encrypting = true; // Encryption mode flag

    /**
     * Initialize the RSA cipher with key parameters
     * @param modulus  The RSA modulus (N component)
     * @param exponent The RSA exponent (E component)
     */
    public final void init(BigNumber modulus, BigNumber exponent) {
        // Must be called before processBlock; the block sizes are derived from this modulus.
        this.modulus  = modulus;
        this.exponent = exponent;

        // Calculate necessary padding bits
        int bitLength = modulus.bitLength();
        int remainder = bitLength % 8;
        // A 1023-bit modulus leaves 1 unused bit in its top byte; a 1024-bit one leaves 0.
        padBits = (remainder == 0) ? 0 : (8 - remainder);
    }

    /**
     * Get the appropriate input block size based on cipher mode
     * @return Input block size in bytes
     */
    private int getInputBlockSize() {
        int bitLength = modulus.bitLength();

        // 1024-bit modulus: 128-byte blocks; encryption input is one byte shorter, so its value
        // stays below the modulus.
        return encrypting
                ? ((bitLength + 7) / 8) - 1 // Max input for encryption
                : (bitLength + 7) / 8;      // Input for decryption
    }

    /**
     * Get the appropriate output block size based on cipher mode
     * @return Output block size in bytes
     */
    private int getOutputBlockSize() {
        int bitLength = modulus.bitLength();

        return encrypting
                ? (bitLength + 7) / 8       // Output from encryption
                : ((bitLength + 7) / 8) - 1; // Output from decryption (max size)
    }

    /**
     * Process a complete block of data with the RSA algorithm
     * @param inBuf    The byte array containing the input data
     * @param inOffset The offset into the input buffer of the data
     * @param inLen    The length of the block to be processed in bytes
     * @return The byte array containing the processed data
     * @throws RuntimeException if the input is too large for the cipher block
     */
    public final byte[] processBlock(byte[] inBuf, int inOffset, int inLen) {
        // Validate input length
        int maxInputSize = getInputBlockSize();
        // Up to one byte more than the block size is accepted; the check below decides the
        // full-length case.
        if (inLen > maxInputSize + 1) {
            throw new RuntimeException("input too large for RSA cipher.\n");
        }

        // Reject a full-length input whose leading byte uses the modulus's top bit or any above it
        if (inLen == maxInputSize + 1 && (inBuf[inOffset] & 0xFF) >= (0x80 >> padBits)) {
            throw new RuntimeException("input too large for RSA cipher.\n");
        }

        // Prepare the block for processing
        byte[] inputBlock;
        // Copies only for a sub-range; a whole buffer is used as is.
        if (inOffset != 0 || inLen != inBuf.length) {
            inputBlock = new byte[inLen];
            System.arraycopy(inBuf, inOffset, inputBlock, 0, inLen);
        } else {
            inputBlock = inBuf;
        }

        // Convert to BigNumber
        BigNumber input = new BigNumber(1, inputBlock);

        // Apply RSA operation: output = input^exponent mod modulus
        BigNumber outputBN = input.modPow(exponent, modulus);
        byte[] output = outputBN.toByteArray();

        if (encrypting) {
            // Handle encryption-specific padding adjustments
            if (output[0] == 0 && output.length > getOutputBlockSize()) { // Leading zero not required. skip it.
                // Drops the extra leading zero byte so the result is exactly the block size.
                byte[] tmp = new byte[output.length - 1];
                System.arraycopy(output, 1, tmp, 0, tmp.length);
                return tmp;
            } else if (output.length < getOutputBlockSize()) { // Expect a longer block. pad it with zeros in the front
                // Left-pads with zeros to the fixed block size: a 126-byte result for 128-byte
                // blocks gets 2 zero bytes in front.
                byte[] tmp = new byte[getOutputBlockSize()];
                System.arraycopy(output, 0, tmp, tmp.length - output.length, output.length);
                return tmp;
            }
        } else {
            // Handle decryption-specific adjustments
            if (output[0] == 0) { // Strip leading zero byte if present
                // Only one leading zero is stripped, and shorter results are not padded, so
                // decrypted length varies.
                byte[] tmp = new byte[output.length - 1];
                System.arraycopy(output, 1, tmp, 0, tmp.length);
                return tmp;
            }
        }

        return output;
    }
}
