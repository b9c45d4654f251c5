/*
 * Converts between an int and four big-endian bytes, read by getInt and written into a new or an
 * existing array.
 */
package lib;

public class ByteConverter{

   public ByteConverter(){
   }

   public static int getInt(byte[] pkt, int idx)
   {
       // Lower bytes are masked because promoting a byte to int sign-extends it; the top byte
       // needs no mask, since the shift by 24 discards the extension.
       return (pkt[idx+0] << 24) |
         ((pkt[idx+1]<< 16) & 0xFF0000) |
         ((pkt[idx + 2] << 8) & 0xFF00) |
         (pkt[idx+3] & 0xFF);
   }

   public static byte[] getBytes4Int(int val)
   {
       byte[] data = new byte[4];
       data[0] = (byte) (val >> 24);
       data[1] = (byte) (val >> 16);
       data[2] = (byte) (val >> 8);
       data[3] = (byte) (val);
       return data;
   }

   public static byte []  getBytes(int data, byte [] holder, int idx)
   {
     holder[idx]    = (byte) (data >> 24);
     holder[idx+1]  = (byte) (data >> 16);
     holder[idx+2]  = (byte) (data >> 8);
     holder[idx+3]  = (byte) (data);
     return holder;
   }
}
