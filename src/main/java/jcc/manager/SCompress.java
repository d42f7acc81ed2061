/*
 * Decodes LZSS-compressed bytes into outbuf using a 16384-entry sliding window. Decode resets the
 * bit reader, fills the window with spaces, then reads one flag bit per item: 0 means an 8-bit
 * literal, and 1 means a 14-bit window position plus a 5-bit length. Every output byte is also
 * written back into the window. input_code feeds bits from Getc through a 32-bit buffer and
 * returns -1 once the input runs dry, which ends decoding.
 */
package jcc.manager;

public class SCompress {
    public static final boolean debugmode = false;
    public static final short LEOF = -1;
    public static final short INIT_BITS = 9;
    public static final short NNN = 14;
    public static final short FFF = 5;
    /**
     * Window size 16384; indexes wrap with the mask N - 1, which works only because N is a power
     * of two.
     */
    public static final short N = (1 << NNN);
    public static final short F  = ((1 << FFF) + 2);
    public static final short THRESHOLD = 2;
    public static final short NIL = N;        /* Leaf of tree */
    public long textsize = 0, codesize = 0;
    /**
     * The ring buffer's extra F - 1 slots are never touched, because every index is masked to
     * below N.
     */
    public short text_buf[] = new short[N + F - 1];
    public short input_bit_count = 0;
    public int input_bit_buffer = 0;
    public int bytes_in = 0;
    public int bytes_out = 0;
    public int total_in = 0;
    /**
     * Output is capped at 8192 bytes, because Putc drops anything past the end. The same array is
     * returned and reused by every call, so only its first bytes_out bytes belong to the latest
     * decode.
     */
    public byte[] outbuf=new byte[8192];
    public synchronized byte[] Decode(byte input[],int intLen)    /* LZSS decode of the first intLen bytes of input */
    {
        short i, j, k, r, c;
        bytes_in = 0;
        bytes_out = 0;
        input_bit_count = 0;
        input_bit_buffer = 0;
        total_in = intLen;
        for (i = 0; i < N - F; i++)
            text_buf[i] = (short)' ';
        r = (short)(N - F);
        while ((c = (short)input_code(input, (short)1)) != LEOF) {
            if (c != 0) {
                i = (short)input_code(input, NNN);
                // The loop runs k from 0 to j inclusive, so j + 1 bytes are copied: a stored
                // length of 0 copies 3 bytes, and 31 copies 34.
                j = (short)(input_code(input, FFF) + THRESHOLD);
                for (k = 0; k <= j; k ++) {
                    c = text_buf[(i + k) & (N - 1)];
                    Putc(c, outbuf);
                    c &= 0xff;
                    text_buf[ r++ & (N - 1)] = (short)c;
                }
            } else {
                if ((c = (short)input_code(input, (short)8)) == LEOF)
                    break;
                Putc(c, outbuf);
                c &= 0xff;
                text_buf[ r++ & (N - 1)] = (short)c;
            }
        }
        return outbuf;
    }
    //Input an j-bit code
    private int input_code(byte input[], short j) 
    {
        short ch;
        while(input_bit_count <= 24 && (ch = Getc(input)) != LEOF) {
            input_bit_buffer |= ch << (24 - input_bit_count);
            input_bit_count += 8;
        }
        // Takes the top j bits of the buffer; for example, j = 1 with the buffer at 0x80000000
        // yields 1.
        int i = (input_bit_buffer >> (32 - j)) & 0xFFFF;
        input_bit_buffer <<= j;
        input_bit_count -= j;
        // When more bits are consumed than were loaded, the count goes negative and LEOF is
        // returned.
        return (input_bit_count < 0) ? -1 : i;
    } 
    private void Putc(short s,byte[] b)
    {
        if(bytes_out>=b.length) return;
        b[bytes_out++]=(byte)(s&0xFF);
    }
    private short Getc(byte[] b)
    {
        short s;
        if(bytes_in >= total_in) s= -1;
        else s= (short)(b[bytes_in++]&0xFF);
        return s;
    }

    // test main method
    public static void main(String[] args)
    {
            byte[] b = {0x30, (byte)0x98, (byte)0x8C, 0x66, 0x40};
            new SCompress().Decode(b,5);
    }
}
