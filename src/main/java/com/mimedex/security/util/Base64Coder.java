package com.mimedex.security.util;

import com.mimedex.common.util.LUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Base64 converter.
 * The class can do Base64 encoding and decoding of the data.
 */
public class Base64Coder {

  /**
   * The "\r\n" alternative comes before "\r" and "\n", so CR LF is matched as one terminator.
   * Every CR and LF is removed in any case.
   */
  private static final Pattern m_AllLines = Pattern.compile("(\r\n|\r|\n|\n\r)");
  // number of characters already written to the current output line (lines are broken after 76 characters)
  private int    lineLength   = 0;

  /**
	 * Base64 decoding from some buffer input buffer.
	 * @param data a byte array with data to decoded.
	 * @return a decoded data array.
	 * @exception IllegalStateException if <CODE>data</CODE> cannot be decoded.
	 */
  public static byte[] decode(byte[] data) {

    ByteArrayOutputStream binaryData = new ByteArrayOutputStream();
    ByteArrayInputStream  bis        = new ByteArrayInputStream(data);
    String                line       = null;
    BufferedReader        reader     = new BufferedReader( new InputStreamReader(bis) );

    try {
      // read the first line
      line = reader.readLine();
      // Empty input gives an empty array.
      if( line == null )
        return binaryData.toByteArray();

      // eat up the first line  - remove any header but add to the stream
      int idS = line.indexOf("-----BEGIN " );
      int idE = line.indexOf("-----END ");
      // This handles a whole block on one line, "-----BEGIN X-----data-----END X-----". The data
      // starts 5 characters after the dashes that close the BEGIN marker. Example: "-----BEGIN
      // A-----" puts those dashes at 12, so the data starts at 17.
      if( idS >= 0 && idE > 0 ) {
        // add the first line in
        int idc = line.indexOf("-----", idS + 1 );
        line = line.substring( idc + 5, idE );
      }
      // A header line on its own carries no data and is skipped.
      if( line.startsWith("-----BEGIN ") && line.endsWith("-----") ) {
        // then read next line in
        line = reader.readLine();
      }

      // A single coder serves all lines, so a group whose symbols are split across lines is joined
      // in decodeBuffer.
      Base64Coder  coder = new Base64Coder();

      while( line != null ) {
        // before fire one line to decode we should chect whether
        // we are not at once begin or at end
        // if this is a case - we do not what to process them
        if( line.startsWith("-----BEGIN ") && line.endsWith("-----") ||
            line.startsWith("-----END ") && line.endsWith("-----") ){
          // A marker line is replaced by the line after it.
          line = reader.readLine();
        }
        if( line != null && line.length() > 0 ) {
          byte[] btest = coder.fromBase64Update(toBytes(line)) ;
          binaryData.write( btest );
        }
        line = reader.readLine();
      }
      binaryData.write( coder.fromBase64Final(new byte[0]) );
    }
    catch( Exception e) {
      // Every failure, including invalid symbols and bad padding, reaches the caller as
      // IllegalStateException.
      throw new IllegalStateException("Base64 decoding error: " + e);
    }

    return binaryData.toByteArray();
  }

  /**
	 * Base64 decoding from some buffer input buffer.
	 * @param data a string with data to decoded.
	 * @return a decoded data array.
	 * @exception NullPointerException if <CODE>data</CODE> is null.
	 */
  public static byte[] decode(String data) {

    if( data == null )
      throw new NullPointerException("data cannot be null");
    try {
      // With the ASCII charset, characters outside ASCII are encoded as '?', which the decode
      // table marks as invalid.
      return decode(data.getBytes("ASCII"));
    } catch (UnsupportedEncodingException e) {
      //Actually the charset is always supported but never mind.
      throw new IllegalArgumentException("eeek - " + e);

    }
  }

  /**
	 * Base64 encoding to some buffer input buffer.
	 * @param data a byte array with data to encoded.
	 * @param terminalEndLine true means that additional end line feeder is added,
	 * false only the data is encoded.
	 * @return a encoded data array.
	 * @exception IllegalStateException if <CODE>data</CODE> cannot be encoded.
	 */
  public static byte[] encode(byte[] data,boolean terminalEndLine) {

    byte[] ret = null;
    try {
      // A new coder per call means no pending bytes or line position carry over from other calls.
      ret = new Base64Coder().toBase64(data, terminalEndLine);
    } catch( Exception e) {
      throw new IllegalStateException("Base64 encoding error: " + e);
    }
    return ret;
  }

  /**
	 * Base64 encoding to some buffer input buffer.
	 * The result data is added an end line ender.
	 * @param data a byte array with data to encoded.
	 * @return a encoded data array.
	 * @exception IllegalStateException if <CODE>data</CODE> cannot be encoded.
	 */
  public static byte[] encode(byte[] data) {
    // The result ends with CR LF unless it is empty.
    return encode(data, true);
  }

  /**
	 * The method trims contents of the base64-encoded data from end line
	 *    characters and returns the result string.
	 * If the onlyEndingCR_LF is true then the method trims the only contents
	 *    from ending of the input data.
	 * Otherwise it trims the all transition \r\n character sequences inside
	 *    of the base64 formatted data.
	 *
	 * @param base64Data a base64-encoded data
	 * @param onlyEnding indicates the method that it sholud remove only
	 * besides the ending end-line symbols of the input data, others should be remained
	 * @return trimmed input data.
	 * @exception NullPointerException if data is null. 
	 */
  public static String trim( byte[] base64Data, boolean onlyEnding ) {
    if( base64Data == null )
      throw new NullPointerException("base64Data cannot be null");

    try{
      String  base64String = new String(base64Data, "ASCII");
      String  ret          = base64String;

      // Only one trailing terminator is removed. Example: "abc\r\n\r\n" becomes "abc\r\n".
      if( onlyEnding ){

        // then trim the input data from all possible ending endline feeders
        if( base64String.endsWith("\r\n") )
          ret = base64String.substring( 0, base64String.lastIndexOf("\r\n") );
        else
          if( base64String.endsWith("\n") )
            ret = base64String.substring( 0, base64String.lastIndexOf("\n") );
          else
            if( base64String.endsWith("\r") )
              ret = base64String.substring( 0, base64String.lastIndexOf("\r") );
      }
      else {

        // if onlyEnding is false - then all end line feeders are removed

        Matcher m = m_AllLines.matcher( base64String );

        ret       = m.replaceAll("");
      }

      return ret;
    }
    catch( UnsupportedEncodingException uee ){
      throw new IllegalStateException("failed to convert base64 data to string due to - " + uee, uee);
    }
  }

  public static void main( String[] args ) {
    try {
      // Modes 'e' and 'd' are matched ignoring case. Any other mode with three arguments does
      // nothing and prints no usage.
      if( args.length == 3 ) {
        if( "e".equalsIgnoreCase(args[0]) ) {
          // read the source to convert to base 64
          LUtils.saveMessage( encode(LUtils.loadMessage(args[1])), args[2] );
        }
        else if( "d".equalsIgnoreCase(args[0]) ) {
          // read the source to convert from base 64
          LUtils.saveMessage( decode(LUtils.loadMessage(args[1])), args[2] );
        }
      }
      else
        System.out.println("Base64Coder usage: Base64Coder [ e | d ] source target");
    }
    catch( Throwable e ) {
      e.printStackTrace();
    }
  }

  /**
   * encodeBuffer holds up to 2 pending bytes between update calls (encodeCount 0 to 2).
   * decodeBuffer holds up to 3 pending symbols (decodeCount 0 to 3).
   */
  private byte[] encodeBuffer = new byte[3];
  private int    encodeCount  = 0;
  private byte[] decodeBuffer = new byte[4];
  private int    decodeCount  = 0;

  // in this case we processing stream with padding string
  // when we detect this case we should check all aspects of Base64 padding
  // and ignore any others characters in  the stream
  private boolean paddingSeen = false;

  /**
   * The index into this table is the 6-bit value of the symbol.
   */
  private static byte[] BASE64_CHARS = {
          'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H',
          'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P',
          'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X',
          'Y', 'Z',

          'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h',
          'i', 'j', 'k', 'l', 'm', 'n', 'o', 'p',
          'q', 'r', 's', 't', 'u', 'v', 'w', 'x',
          'y', 'z',

          '0', '1', '2', '3', '4', '5', '6', '7',
          '8', '9', '+', '/'
  };

  // 'w' marks an invalid symbol, 'x' a line feed, 'y' a carriage return,
  // 0x81 a space and 0x80 the padding symbol '='
  private static byte[] DECODE_TABLE = {
          // 0    1     2     3     4     5     6     7     8     9
          'w', 'w', 'w', 'w', 'w', 'w', 'w', 'w', 'w', 'w',
          //10    11    12    13    14    15    16    17    18    19
          'x', 'w', 'w', 'y', 'w', 'w', 'w', 'w', 'w', 'w',
          //20    21    22    23    24    25    26    27    28    29
          'w', 'w', 'w', 'w', 'w', 'w', 'w', 'w', 'w', 'w',
          //30    31    32    33    34    35    36    37    38    39
          'w', 'w', (byte)0x81,'w', 'w', 'w', 'w', 'w', 'w', 'w',
          //40    41    42    43    44    45    46    47    48    49
          'w', 'w', 'w', 0x3e,'w', 'w', 'w', 0x3f,0x34,0x35,
          //50    51    52    53    54    55    56    57    58    59
          0x36,0x37,0x38,0x39,0x3a,0x3b,0x3c,0x3d,'w', 'w',
          //60    61    62    63    64    65    66    67    68    69
          'w', (byte)0x80,'w', 'w', 'w', 0x0, 0x1, 0x2, 0x3, 0x4,
          //70    71    72    73    74    75    76    77    78    79
          0x5, 0x6, 0x7, 0x8, 0x9, 0xa, 0xb, 0xc, 0xd, 0xe,
          //80    81    82    83    84    85    86    87    88    89
          0xf, 0x10,0x11,0x12,0x13,0x14,0x15,0x16,0x17,0x18,
          //90    91    92    93    94    95    96    97    98    99
          0x19,'w', 'w', 'w', 'w', 'w', 'w', 0x1a,0x1b,0x1c,
          //100   101   102   103   104   105   106   107   108   109
          0x1d,0x1e,0x1f,0x20,0x21,0x22,0x23,0x24,0x25,0x26,
          //110   111   112   113   114   115   116   117   118   119
          0x27,0x28,0x29,0x2a,0x2b,0x2c,0x2d,0x2e,0x2f,0x30,
          //120   121   122
          0x31,0x32,0x33
  };


  /**
	 * Decodes Base64 into a byte array. If trailing characters contains 
	 * Base64 padding instead of padded bits, trailing characters are 
	 * ignored.
	 *
	 * @param data Data to be processed
	 * @return A bin array with all decoded data.
	 * @exception Exception 
	 *    Thrown when an unexpected internal error occurs or invalid Base64 data is detected.
	 */
  public byte[] fromBase64(byte[] data) throws Exception {

    // clean up local buffers
    lineLength = 0;
    // All coder state is reset, so nothing pending from earlier calls joins this data.
    decodeCount = 0;
    clear(encodeBuffer);
    clear(decodeBuffer);
    paddingSeen = false;

    return fromBase64Final(data);
  }

  /**
	 * Takes in a Base64 data array and returns the decoded data.
	 * @param data The bin array with base64 data.
	 * @return Data decoded from base64. If, at call, last base64 group is not complete, data are ignored.
	 * @exception Exception
	 *   Thrown when an unexpected internal error occurs or invalid base64 data are detected
	 *   (e.g. character not in Base64 alphabet)
	 */
  public byte[] fromBase64Final(byte[] data) throws Exception {
    // data must be non-null; data.length throws NullPointerException otherwise.
    return fromBase64Final(data, 0, data.length);
  }

  public byte[] fromBase64Final(byte[] data, int start, int len) throws Exception {

    ByteArrayOutputStream binaryData = new ByteArrayOutputStream();
    ByteArrayInputStream  bis        = new ByteArrayInputStream(data, start, len);
    String                line       = null;
    BufferedReader        reader     = new BufferedReader( new InputStreamReader(bis) );

    try {
      // readLine drops CR and LF, and empty lines are skipped. Symbols of an unfinished group stay
      // in decodeBuffer for the next call.
      while( (line = reader.readLine()) != null ) {
        if( line.length() > 0 ) {
          byte[] btest = fromBase64Update(toBytes(line)) ;
          binaryData.write( btest );
        }
      }
    }
    catch( IOException e) {
      throw new Exception("Decode failure: " + e);
    }

    return binaryData.toByteArray();
  }

  /**
	 * Adds the given byte to the Base64 data that is to be decoded.
	 * @param data Bin data to be decoded.
	 * @return Data decoded from base64, or an empty array if no group has been completed yet.
	 * @exception Exception
	 *     Thrown when an unexpected internal error occurs or invalid base64 data are detected
	 *     (e.g. character not in Base64 alphabet).
	 */
  public byte[] fromBase64Update(byte data) throws Exception {
    byte[] b = new byte[1];
    b[0] = data;

    return fromBase64Update(b, 0, 1);
  }

  /**
	 * Adds the given byte-array to the Base64 data that is to be decoded.
	 * @param data Bin array with data to be decoded.
	 * @return data array decoded from base64, or an empty array if no group has been completed yet.
	 * @exception Exception 
	 *     Thrown when an unexpected internal error occurs or invalid base64 data are detected
	 *     (e.g. character not in Base64 alphabet).
	 */
  public byte[] fromBase64Update(byte[] data) throws Exception {
    return fromBase64Update(data, 0, data.length);
  }
  public byte[] fromBase64Update(byte[] data, int start, int len) throws Exception {

    byte[] dd = new byte[3];
    // Output is at most len + 2 bytes. At most 3 symbols are pending from earlier calls, and every
    // 4 symbols give 3 bytes. Example: decodeCount 3 and len 1 complete one group and give 3
    // bytes.
    byte[] ud = new byte[len + 2];
    int    udp = 0;
    int    ltr;
    int     inp = start;

    do {
      // ltr is the number of symbols that fit to complete the current 4-symbol group.
      if( len <= (4 - decodeCount) )
        ltr = len;
      else
        ltr = 4 - decodeCount;

      // copy the group to the decoding buffer
      System.arraycopy(data, inp, decodeBuffer, decodeCount, ltr);

      len -= ltr;
      // the number of symbols in the buffer, 4 for a whole group
      int filled = decodeCount + ltr;
      // This becomes 0 once the group is whole. Otherwise it keeps the count of symbols waiting
      // for the next call.
      decodeCount = filled % 4;

      inp += ltr;

      for( int i = 0; i < filled; i++ ) {
        // Symbols are looked up by their byte value, so a symbol's table entry is either its 6-bit
        // value (0x00 to 0x3f) or a marker ('w', 'x', 'y', 0x80, 0x81). The markers all lie above
        // 0x3f, so they can never be mistaken for data.
        switch( DECODE_TABLE[decodeBuffer[i]] ) {
          case (byte)0x80: // padding symbol
            // the padding is checked once its group is whole
            if( paddingSeen || filled < 4 )
              break;
            // padding may only take the last symbol of the group
            // or the last two symbols of the group
            if( i != 3 && ( i != 2 || DECODE_TABLE[decodeBuffer[3]] != (byte)0x80 ) ) {

              // this is error of incorrect padding at the input
              throw new Exception(" Base64Coder::fromBase64Update - Incorrect Padding entry on the input at index " + (inp - 4 + i) +
                                          " with value " + decodeBuffer[i]);
            }
            // len counts the input symbols not yet copied. Up to two may follow the padded group;
            // more raise an error.
            if( len > 2 ) {
              // it is an input error because any other symbols
              // are no-able after this sign
              throw new Exception(" Base64Coder::fromBase64Update - Padding appears before the end of the input"
                  + " at index " + (inp - 4 + i) );
            }
            // i - 1 bytes are produced, so "xx==" gives 1 byte and "xxx=" gives 2. Only symbols
            // before the '=' take part, so the 0x80 marker never enters the bit arithmetic.
            for( int j = 0; j < i - 1; j++ )
              dd[j] = decodeOctet(decodeBuffer, 0, j);
            System.arraycopy( dd, 0, ud, udp, i - 1 );
            udp += i - 1;
            paddingSeen = true;
            break;
          case (byte)0x81: // ' '
          case 0x78: // '\n'
          case 0x79: // '\r'
            // skip the symbol - move the rest of the group one position back and check the moved one
            if( i < 3 )
              System.arraycopy( decodeBuffer, i + 1, decodeBuffer, i, 3 - i );
            // The group shrinks by one and waits for more symbols, so whitespace never counts
            // toward the 4-symbol group.
            decodeCount = --filled % 4;
            i--;
            break;
          case 0x77: // 'w'
            // this is an error of incorect BASE64 input data
            throw new Exception(" Base64Coder::fromBase64Update - Incorrect Base64 entry on the input at index " + (inp - 4 + i) +
                                        " with value " + decodeBuffer[i]);
          default:
            break;
        }
      }

      // if the group is whole and stream data is not completed
      // we process the group of the symbols into a decodeBuffer
      if( filled == 4 && !paddingSeen ) {
        for( int i = 0; i < 3; i++ )
          dd[i] = decodeOctet(decodeBuffer, 0, i);
        System.arraycopy( dd, 0, ud, udp, 3 );
        udp += 3;
      }
    }
    while( len > 0 && !paddingSeen );

    // The result is trimmed to the bytes actually decoded.
    byte[] result = new byte[udp];
    System.arraycopy( ud, 0, result, 0, udp );

    // write the all /3 bytes tail to the output stream
    return result;
  }

  //
  // Util method for base64 decoding
  /**
	 * Decodes effective data from a four chars of base64
	 * @param data a byte array with gruoup of base64 symbols
	 * @param start position of the first symbol into data it
	 * should always equal to 0
	 * @param order order of the decoded byte in the group
	 * @throws Exception if the order is not correct
	 * @return the decoded byte from base64 group
	 */
  private static byte decodeOctet( byte[] data, int start, int order ) throws Exception {

    byte   res;
    int    idx = start;

    switch( order ) {
      case 0:
        // Four 6-bit values become three bytes. Example: "TWFu" holds 19, 22, 5, 46. Byte 0 is
        // 19<<2 | 22>>4 = 77 'M', byte 1 is (22&0x0f)<<4 | 5>>2 = 97 'a', and byte 2 is (5&3)<<6 |
        // 46 = 110 'n'.
        res = (byte)(( DECODE_TABLE[ data[idx] ] << 2 ) |
                     (( DECODE_TABLE[ data[idx + 1 ] ] & 0x30 ) >>> 4 ) );
      break;
      case 1:
        res = (byte)(( (DECODE_TABLE[ data[idx + 1] ] & 0x0f) << 4) |
                     (( DECODE_TABLE[ data[idx + 2] ] & 0x3c ) >>> 2 ) );
        break;
      case 2:
        res = (byte)(( (DECODE_TABLE[ data[idx + 2] ]  & 0x03 ) << 6 ) |
                      DECODE_TABLE[ data[idx + 3] ] );
        break;
      default:
       throw new Exception("Base64Coder::getBytesFromPem - passed the wrong order = " + order);
    }
    return res;
  }

  // Util method for b64
  
  /**
	 * Encodes a byte in data array in accordance to order
	 * into one of the base64 symbols
	 * @param data is a byte array with group of bytes
	 * @param start start position in the input byte
	 * @param order order of the bytes in the whole bytes group
	 * @throws Exception in case if executing error
	 * @return a encoded symbol from base64 symbols
	 */
  private static byte encodeSymbol( byte[] data, int start, int order ) throws Exception {

    byte idx = 0;
    int  stp;
    
    stp = start;
    switch( order ) {
      case 0:
        // Three bytes are split into four 6-bit indexes into BASE64_CHARS. Example: 'M','a','n'
        // give 19, 22, 5, 46, which is "TWFu".
        idx = (byte)((data[stp] & 0xfc) >>> 2);
      break;
      case 1:
        idx = (byte)( ( (data[stp] & 0x03) << 4) |
                      ( (data[stp+1] & 0xf0) >>> 4) );
      break;
      case 2:
        idx = (byte)( ( (data[stp+1] & 0x0f) << 2) |
                      ( (data[stp+2] & 0xc0) >>> 6) );
      break;
      case 3:
        idx = (byte)( (data[stp+2] & 0x3f) );
      break;
      default:
         throw new Exception("Base64Coder::getPemFromBytes - passed the wrong order = " + order);
    }

    return BASE64_CHARS[idx];
  }


  /**
	 * Encodes the data into base64; the output is ended with CR-LF.
	 * @param data A  bin array to be  in base64 representation.
	 * @return A bin array with <code>data</code> in Base64 representation.
	 * @exception Exception Thrown when an unexpected internal error occurs.
	 */
  public byte[] toBase64(byte[] data) throws Exception{

    return toBase64(data, true );
  }

  private byte[] toBase64(byte[] data, boolean isEndLine) throws Exception{

    // clean up local buffers
    lineLength = 0;
    // Leftover bytes from an earlier encoding are dropped before this data is encoded.
    encodeCount = 0;
    clear(encodeBuffer);
    clear(decodeBuffer);
    paddingSeen = false;

    return toBase64Final(data,isEndLine);
  }

  /**
	 * Encodes the last portion of the data and adds the padding.
	 * @param trailer A bin array to be encoded.
	 * @param isEndLine a value that indicates the last line in encoding stream should be ended with \r\n
	 * @return A bin array encoded. Padding sequence appears during processing.
	 * @exception Exception
	 *   Thrown when an unexpected internal error occurs.
	 */
  private byte[] toBase64Final(byte[] trailer, boolean isEndLine) throws Exception{
    return toBase64Final( trailer, 0, trailer.length, isEndLine );
  }

  /**
	 * Encodes the last portion of the data and adds the padding.
	 * @param trailer A bin array to be encoded.
	 * @param tpos the position within the input buffer <code>trailer</code>.
	 * @param len the number of bytes to be processed according to the allgortime.
	 * @param isEndLine a value that indicates the last line in encoding stream should be ended with \r\n
	 * @return A bin array encoded
	 * @exception Exception
	 *   Thrown when an unexpected internal error occurs.
	 */
  private byte[] toBase64Final(byte[] trailer, int tpos, int len, boolean isEndLine) throws Exception{

    byte[] block1 = toBase64Update(trailer, tpos, len);
    byte[] block2 = null;

    switch(encodeCount) {
      case 0:
        lineLength = 0;

        // Output that ends in '\n' already finished a line, for example 57 input bytes giving 76
        // symbols and CR LF. Empty input stays empty and gets no terminator.
        if( block1.length > 0 && (block1[block1.length-1]) != '\n' ) {
          block2 = new byte[block1.length + (isEndLine?2:0)];
          System.arraycopy( block1, 0, block2, 0, block1.length );

          if( isEndLine ) {
            block2[block1.length] = (byte)'\r';
            block2[block1.length+1] = (byte)'\n';
          }

          block1 = block2;
          return block2;
        }
        else
          return block1;

      // One byte is left. Two zero bytes complete the group, and its last two symbols are
      // overwritten with '='. Example: "M" becomes "TQAA", then "TQ==".
      case 1:
        block2 = new byte[2];
        block2[0] = (byte)0;
        block2[1] = (byte)0;

        byte[] block = toBase64Update(block2);

        // A length of 4 means no line break was appended to the group.
        if( block.length == 4 ) {
          block[2] = (byte)'=';
          block[3] = (byte)'=';
        }
        else  switch( lineLength ) {
          // lineLength 0 here means the group closed a line and CR LF follows it, so the padding
          // still takes positions 2 and 3.
          case 0:
            block[2] = (byte)'=';
            block[3] = (byte)'=';
          break;
          case 1:
            block[2] = (byte)'=';
            block[4] = (byte)'=';
          break;
          case 2:
          case 3:
            block[3] = (byte)'=';
            block[4] = (byte)'=';
        }

        // check for end of line terminator
        if( block[block.length-1] == '\n' ) {
          block2 = new byte[block1.length + block.length];
          System.arraycopy(block1, 0, block2, 0, block1.length);
          System.arraycopy(block,  0, block2, block1.length, block.length);
        }
        else {
          block2 = new byte[block1.length + block.length + (isEndLine?2:0)];
          System.arraycopy(block1, 0, block2, 0, block1.length);
          System.arraycopy(block,  0, block2, block1.length, block.length);
          if( isEndLine ) {
            block2[block1.length + block.length]   = (byte)'\r';
            block2[block1.length + block.length + 1] = (byte)'\n';
          }
      }
      block1 = block2;
      lineLength = 0;
      return block1;

      // Two bytes are left. One zero byte completes the group, and its last symbol becomes '='.
      // Example: "Ma" becomes "TWEA", then "TWE=".
      case 2:
        block2 = new byte[1];
        block2[0] = (byte)0;

        block = toBase64Update(block2);

        if( block.length == 4 )
          block[3] = (byte)'=';
        else
          switch( lineLength ) {
            case 0:
              block[3] = (byte)'=';
            break;
            case 1:
            case 2:
            case 3:
              block[4] = (byte)'=';
          }

          // check for end of line terminator
          if( block[block.length-1] == '\n' ) {
            block2 = new byte[block1.length + block.length];
            System.arraycopy(block1, 0, block2, 0, block1.length);
            System.arraycopy(block,  0, block2, block1.length, block.length);
          }
          else {
            block2 = new byte[block1.length + block.length + (isEndLine?2:0)];
            System.arraycopy(block1, 0, block2, 0, block1.length);
            System.arraycopy(block,  0, block2, block1.length, block.length);
            if( isEndLine ) {
              block2[block1.length + block.length]   = (byte)'\r';
              block2[block1.length + block.length + 1] = (byte)'\n';
            }
          }

          block1 = block2;
          lineLength = 0;
      default:
    }

    return block1;
  }

  private byte[] toBase64Update(byte bucket) throws Exception {
    byte b[] = new byte[1];
    b[0] = bucket;
    return toBase64Update(b, 0, 1);
  }
  /**
	 * Takes in a byte-array according to BASE64's alphabet.
	 * @param data  A bin array to be encoded
	 * @return A bin array with Base64 characters in byte representation
	 * @exception Exception
	 *    Thrown when an unexpected internal error occurs.
	 */
  private byte[] toBase64Update(byte[] data) throws Exception {
    return toBase64Update(data, 0, data.length);
  }
  /**
	 * Takes in a byte-array according to BASE64's alphabet.
	 * @param data  A bin array to be encoded
	 * @param start the position within the input buffer <code>data</code>.
	 * @param len the number of bytes to be processed according to the algortime.
	 * @return A bin array with Base64 characters in byte representation
	 * @exception Exception
	 *    Thrown when an unexpected internal error occurs.
	 * @exception NullPointerException if data is null
	 */
  private byte[] toBase64Update(byte[] data, int start, int len) throws Exception {

    int inp = 0;
    int balance = len;
    int outp      = 0;
    // allocate the required quantity of data
    byte[] output = new byte[( ((len + encodeCount) * 4) / 3 ) + ( (( ((len + encodeCount) * 4) / 3 ) + lineLength) / 76 )*2] ;
    byte[] payload = new byte[4];

    do {
      // ltr is the number of bytes that fit to complete the current 3-byte group.
      int ltr = ( balance <= (3 - encodeCount) ? balance : 3 - encodeCount );

      System.arraycopy( data, inp + start, encodeBuffer, encodeCount, ltr);
      balance -= ltr;
      inp += ltr;

      // increment the number of bytes into encodeBuffer
      encodeCount = (encodeCount + ltr) % 3;

      // The ltr > 0 check keeps a call with no new bytes from emitting the stale group still held
      // in encodeBuffer.
      if( encodeCount == 0 && ltr > 0) {

        for( int i = 0; i < 4; i++ ) {
          payload[i] =  encodeSymbol( encodeBuffer, 0, i );

        }
        // check that we if we want to exceed our MAXLENGTH
        if( (76 - lineLength) <= payload.length ) {
            switch( 76 - lineLength ) {
               case 1:
                  System.arraycopy( payload, 0, output, outp, 1 );
                  output[outp+1] = '\r';
                  output[outp+2] = '\n';
                  System.arraycopy( payload, 1, output, outp + 3, 3 );
                  break;
               case 2:
                  System.arraycopy( payload, 0, output, outp, 2 );
                  output[outp+2] = '\r';
                  output[outp+3] = '\n';
                  System.arraycopy( payload, 2, output, outp+4, 2 );
                  break;
               case 3:
                  System.arraycopy( payload, 0, output, outp, 3 );
                  output[outp+3] = '\r';
                  output[outp+4] = '\n';
                  System.arraycopy( payload, 3, output, outp+5, 1 );
                  break;
               case 4:
                  System.arraycopy( payload, 0, output, outp, 4 );
                  output[outp+4] = '\r';
                  output[outp+5] = '\n';
                  break;
            }
            // A group with a line break takes 6 bytes: 4 symbols plus CR LF.
            outp += payload.length + 2;
         }
         else {
            System.arraycopy( payload, 0, output, outp, payload.length );
            outp+= payload.length;
         }
         // lineLength only changes by adding 4 modulo 76 and by being reset to 0. It therefore
         // stays a multiple of 4, and a line break always falls after a whole group.
         lineLength = (lineLength + payload.length)%76;
      }
    } while( balance > 0 );

    byte[] realOut = new byte[outp];
    System.arraycopy( output, 0, realOut, 0, outp );

    return realOut;
  }

  /**
	 * Convert the mentioned data into bytes using the low byte of each character of the string.
	 * @param data The input data to be converted in a bin array
	 * @return Data expressed as a bin array
	 */
  private static byte[] toBytes(String data) {

    return data == null? null: toBytes(data, 0, data.length());
  }

  /**
	 * Convert the mentioned data into bytes using the low byte of each character of the string.
	 * @param data The input data to be converted in a bin array
	 * @param off the start offset of the data
	 * @param len a number of elements in the input data
	 * @return Data expressed as a bin array
	 */
  private static byte[] toBytes(String data, int off, int len) {

    if( data == null )
      return null;

    byte[] res = new byte[len];

    for( int i=0; i<len; i++ ) {
      // Each char is narrowed to its low byte. For ASCII input this is the byte value that indexes
      // DECODE_TABLE.
      res[i] = (byte)data.charAt(off+i);
    }

    return res;
  }

  private static final void clear(byte[] a) {

    // reinit the internal inputs and buffers
    for (int i = a.length - 1; i >= 0; i--)
      a[i] = 0;
  }
}
