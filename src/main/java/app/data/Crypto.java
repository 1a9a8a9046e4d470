/*
 * Converts between strings and a 64-character base64-style text form built on its own alphabet,
 * and XORs byte arrays with a repeating key. The two static initializers run in textual order: the
 * first fills alphabet, and the second inverts it into decodeTable so that decode can map each
 * character back to its 6-bit value. Both encode and decode pass through the platform default
 * charset. prefix is a shared static string that MainGame assigns.
 */
package app.data;

public class Crypto {
    /**
     * The index is the 6-bit value, so value 0 is 'z' and value 26 is 'A'.
     */
    private static char[] alphabet = new char[64];
    
    /// 64 chars: (z-a) + (A-Z) + '/' + (0-9) + '+'
    static	
    {			
	char map[] = alphabet;
	int idx =0;
	for(char c = 'z'; c>='a'; c--) map[idx++] = c;
	for(char c = 'A'; c<='Z'; c++) map[idx++] = c;
	map[idx++] = '/';
	for(char c = '0'; c<='9'; c++) map[idx++] = c;
	map[idx] = '+';			
    }

    // holds -1 for characters outside the alphabet
    static private byte[] decodeTable = new byte[128];	
    static
    {	
	for (int i=0; i<decodeTable.length; i++)
	{	
	   decodeTable[i] = (byte)-1;
	}
	for (int i=0; i<64; i++)
	{
	   decodeTable[alphabet[i]] = (byte)i;
	}
    }
    
    public static String decode(String in) {
	char[] data = in.toCharArray();
	int length = data.length;
	if ((length%4) != 0) 
	{
	   throw new IllegalArgumentException("Length of encoded input string is not valid.");
	}
	int off = 0;
	while(((length+off)>0) && (data[length+off -1] == '=')) length--;
			
	// Each 4 characters carry 3 bytes. With two '=' removed from 8 characters, length is 6 and the
	// result holds (3*6)/4 = 4 bytes.
	byte[] result = new byte[(3*length)/4];

	int posDst = 0;
	for (int posSrc = off; posSrc < length+off; )
	{				
	   char a = data[posSrc++]; // position increased
	   char b = data[posSrc++]; // position increased
	   // A short final group is filled with 'A' so that the lookup succeeds; the bytes it would
	   // yield are dropped by the result-length checks below.
	   char c  = (posSrc < length+off) ? data[posSrc++] : 'A'; // position increased
	   char d  = (posSrc < length+off) ? data[posSrc++] : 'A'; // position increased
			
	   if((a > 127) || (b > 127) || (c > 127) || (d > 127))
	   {
	      throw new IllegalArgumentException("Illegal character in encoded data.");
	   }
			
	   byte aa = decodeTable[a];
	   byte bb = decodeTable[b];
	   byte cc = decodeTable[c];
	   byte dd = decodeTable[d];
					
	   if (aa < 0 || bb < 0|| cc < 0 || dd < 0)
	   {
	      throw new IllegalArgumentException("Illegal character in encoded data.");
	   }				
	   int bytes =(((aa << 2) | (bb >>> 4)));
	   int bytes2=(((bb & 0xF ) << 4) | (cc >>> 2));
	   int bytes3=(((cc &  3 ) << 6) | dd);	
			
	   result[posDst++] =  (byte) bytes;
	   if (posDst < result.length)
	   {
		result[posDst++] = (byte) bytes2;
	   }													
	   if (posDst < result.length)
	   {
		result[posDst++] = (byte) bytes3;
	   }  				
       }
       return new String(result);
    }
	
    // in: plain text to be base64 encoded
    public static String encode(String in)
    {			
	byte[] source = in.getBytes();
	
	int sourceLength = source.length;
	// count is the number of real output characters. For 4 source bytes it is (16+2)/3 = 6, while
	// data is rounded up to 8 characters, so positions 6 and 7 become '='.
	int count = (sourceLength * 4 + 2) / 3;
	char[] data = new char[((sourceLength + 2) / 3) * 4];
	int srcIndex = 0;
	int destIndex = 0;
	int off = 0;
	int blocks = (off + sourceLength);
			
	while (srcIndex < blocks)
	{
	   int tmpA = source[srcIndex++] & 0xFF;
	   int tmpB = (srcIndex < blocks) ? (source[srcIndex++] & 0xFF)  : 0;
	   int tmpC = (srcIndex < blocks) ? source[srcIndex++] & 0xFF : 0;
// Initial 6 bits	
	   int b0 = tmpA >>> 2;
// Mid 2 + 4 bits
	   int b1 = ((tmpA & 3) << 4) | (tmpB >>> 4);
// Mid 4 + 2 bits
	   int b2 = ((tmpB & 0xF) << 2) | (tmpC >>> 6);
// Last 6 bits
	   int b3 = (tmpC & 0x3F);		

	   data[destIndex++] = alphabet[b0];
	   data[destIndex++] = alphabet[b1];
	   data[destIndex] = (destIndex < count) ? alphabet[b2] : '=';
	   destIndex++;
	   data[destIndex] = (destIndex < count) ? alphabet[b3] : '=';
	   destIndex++;
	}
	return new String(data);
    }
    
    public static void xor(byte[] data, byte[] out, byte[]  key) {
         // The key repeats every key.length bytes: with 5 data bytes and a 2-byte key, byte 4 is
         // XORed with key[0]. out must be at least data.length long.
         for (int i = 0; i < data.length; i += key.length) {
            // Iterate over key bytes
            for (int x = 0; x < key.length; x++) {

               if ((i + x) >= data.length) {
                  break;
               }

               // here's the xor magic
               out[i + x] = (byte) (data[i + x] ^ key[x]);
	    }
         }
    }
     
     public static String prefix;
}
