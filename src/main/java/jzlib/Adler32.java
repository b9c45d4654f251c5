/*
 * Computes the Adler-32 checksum of a byte range, continuing from a previous value. s1 sums the
 * bytes and s2 sums the running s1, both reduced modulo 65521 and packed as s2<<16|s1.
 */
package jzlib;

final class Adler32{

  private static final int BASE = 65521;
  private static final int NMAX = 5552;

  long adler32(long adler, byte[] buf, int index, int len){
    // A null buffer ignores the adler argument and returns 1, the Adler-32 starting value.
    if(buf==null){ return 1L; }

    long s1=adler&0xffff;
    long s2=(adler>>16)&0xffff;
    int k;

    // Bytes are summed in chunks of at most NMAX before each modulo reduction; for example, len
    // 6000 runs one chunk of 5552 and then one of 448.
    while(len>0){
      k=len<NMAX?len:NMAX;
      len-=k;
      while(k>=16){
        s1+=(buf[index++]&0xff);s2+=s1;
        s1+=(buf[index++]&0xff);s2+=s1;
        s1+=(buf[index++]&0xff);s2+=s1;
        s1+=(buf[index++]&0xff);s2+=s1;
        s1+=(buf[index++]&0xff);s2+=s1;
        s1+=(buf[index++]&0xff);s2+=s1;
        s1+=(buf[index++]&0xff);s2+=s1;
        s1+=(buf[index++]&0xff);s2+=s1;
        s1+=(buf[index++]&0xff);s2+=s1;
        s1+=(buf[index++]&0xff);s2+=s1;
        s1+=(buf[index++]&0xff);s2+=s1;
        s1+=(buf[index++]&0xff);s2+=s1;
        s1+=(buf[index++]&0xff);s2+=s1;
        s1+=(buf[index++]&0xff);s2+=s1;
        s1+=(buf[index++]&0xff);s2+=s1;
        s1+=(buf[index++]&0xff);s2+=s1;
        k-=16;
      }
      if(k!=0){
        do{
          s1+=(buf[index++]&0xff); s2+=s1;
        }
        while(--k!=0);
      }
      s1%=BASE;
      s2%=BASE;
    }
    return(s2<<16)|s1;
  }
}
