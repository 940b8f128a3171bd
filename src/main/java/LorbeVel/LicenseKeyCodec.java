package LorbeVel;

import java.net.InetAddress;
import java.util.Calendar;

public class LicenseKeyCodec {
  /** Byte values of the 32 base-32 digits. */
  static byte[] HEX_ALPHABET = new byte[32];

  static {
    /*
    * the alphabet of 'digit' bytes is 0-9, A-H, J, K, M, N, P, R-Z
    * (note there is no I, L, O or Q letter).
    */
    HEX_ALPHABET['\u0000'] = ((byte)'0');
    HEX_ALPHABET['\u0001'] = ((byte)'1');
    HEX_ALPHABET['\u0002'] = ((byte)'2');
    HEX_ALPHABET['\u0003'] = ((byte)'3');
    HEX_ALPHABET['\u0004'] = ((byte)'4');
    HEX_ALPHABET['\u0005'] = ((byte)'5');
    HEX_ALPHABET['\u0006'] = ((byte)'6');
    HEX_ALPHABET['\u0007'] = ((byte)'7');
    HEX_ALPHABET['\b'] = ((byte)'8');
    HEX_ALPHABET['\t'] = ((byte)'9');
    HEX_ALPHABET['\n'] = ((byte)'A');
    HEX_ALPHABET['\013'] = ((byte)'B');
    HEX_ALPHABET['\f'] = ((byte)'C');
    HEX_ALPHABET['\r'] = ((byte)'D');
    HEX_ALPHABET['\016'] = ((byte)'E');
    HEX_ALPHABET['\017'] = ((byte)'F');
    HEX_ALPHABET['\020'] = ((byte)'G');
    HEX_ALPHABET['\021'] = ((byte)'H');
    HEX_ALPHABET['\022'] = ((byte)'J');
    HEX_ALPHABET['\023'] = ((byte)'K');
    HEX_ALPHABET['\024'] = ((byte)'M');
    HEX_ALPHABET['\025'] = ((byte)'N');
    HEX_ALPHABET['\026'] = ((byte)'P');
    
    HEX_ALPHABET['\027'] = ((byte)'R');
    HEX_ALPHABET['\030'] = ((byte)'S');
    HEX_ALPHABET['\031'] = ((byte)'T');
    HEX_ALPHABET['\032'] = ((byte)'U');
    HEX_ALPHABET['\033'] = ((byte)'V');
    HEX_ALPHABET['\034'] = ((byte)'W');
    HEX_ALPHABET['\035'] = ((byte)'X');
    HEX_ALPHABET['\036'] = ((byte)'Y');
    HEX_ALPHABET['\037'] = ((byte)'Z');
  }
  
  public static String byteAsString(byte[] b, int ofs, int len) {
    return new String(b, ofs, len); }
  
  public static byte[] stringAsByte(String s) {
    return s.getBytes(); }
  
  public static void memcpy(byte[] src, int srcOfs,
      byte[] dest, int destOfs, int len) {
    System.arraycopy(src, srcOfs, dest, destOfs, len); }
  
  public static boolean isKnownTypeCode(byte codeVersionType) {
    switch ((char)codeVersionType) {
    case 'E':
    case 'S':
    case 'P':
    case 'M':
    case 'A':
    case 'C':
    case 'V':
    case 'X':
    case 'Z':
    case 'T':
    case 'D': return true; }
    return false; }
  
  public static boolean isTypeXOrZ(byte codeVersionType) {
    return (((char)codeVersionType=='X')||((char)codeVersionType=='Z')); }
  
  public static boolean hasDbvrMarker(byte[] licenseCode) {
    String prdname = extractProductCode(byteAsString(licenseCode, 0, licenseCode.length));
    return (licenseCode[5]=='D' && prdname.equals("DBVR"));
  }
  
  public static boolean isTypeP(byte codeVersionType) {
    return ((char)codeVersionType=='P'); }
  
  public static boolean isTypeADCVZ(byte codeVersionType) {
    switch ((char)codeVersionType ) {
    case 'A':
    case 'C':
    case 'D':
    case 'V':
    case 'Z': return true; }
    return false; }
  
  public static boolean isTypeCOrT(byte codeVersionType) {
    return (((char)codeVersionType=='C')||((char)codeVersionType=='T')); }
  
  public static boolean isTypeBOrZ(byte codeVersionType) {
    return (((char)codeVersionType=='B')||((char)codeVersionType=='Z')); }

  /**
   * Enciphers the two-word block v in place with 32 rounds of XTEA.
   *
   * @param v the two words to be enciphered
   * @param k the four-word key to be used.
   */
  static void xteaEncipher(int v[], int k[]) {
    int v0 = v[0], v1 = v[1];
    int delta = (int)0x9e3779b9, i32 = 32, sum = 0;

    while(i32-->0) {
      sum += delta;
      v0 +=
        (v1<<4)+k[0] ^
        (v1+sum) ^
        (v1>>>5)+k[1];
      v1 +=
        (v0<<4)+k[2] ^
        (v0+sum) ^
        (v0>>>5)+k[3];
    }
  
    v[0]=v0;
    v[1]=v1; }
  
  static int i32_le(byte[] bpArray, int pos) {
    return 
        ((((bpArray[pos+3]&0xff)*0x100
          +(bpArray[pos+2]&0xff))*0x100
          +(bpArray[pos+1]&0xff))*0x100)
          +(bpArray[pos]&0xff); }
  
  static void write_i32_le(int value, byte[] bpArray, int pos) {
    bpArray[pos++] = (byte)value;
    bpArray[pos++] = (byte)((value>>>8)&0xff);
    bpArray[pos++] = (byte)((value>>>16)&0xff);
    bpArray[pos++] = (byte)((value>>>24)&0xff); }

  // xteaBlock enciphers the 8-byte block at ofs (key read from the same
  // offset) and writes the result to the start of buffer
  static void xteaBlock(byte[] buffer, int ofs, byte[] key) {
    int v[] = new int[2];
    int k[] = new int[4];
    int i=2;

    while(i-->0) v[i] = i32_le(buffer, ofs+4*i);
    i=4;
    while(i-->0) k[i] = i32_le(key, ofs+4*i);
    xteaEncipher(v,k);
    i=2;
    while(i-->0) write_i32_le(v[i], buffer, 4*i); }

  // repack_5bits spreads the first len bits of bpArray into
  // 5-bit groups, one group per byte.
  static void repack_5bits(byte[] bpArray, int len) {
    int i=len-1;
    while(i>=0) {
      if((bpArray[i/8]&(1<<(i%8)))!=0) { // bit is set
        bpArray[i/5] |= (byte)(1<<(i%5));
      }
      else {
        bpArray[i/5] &= (byte)~(1<<(i%5)); }
      // keep only the low 5 bits of each group byte
      if (i%5==0) bpArray[i/5] &= 0x1f;
      i--; }
  }

  // maps a 5-bit value to its alphabet character
  static byte to_alphabet(byte i) {
    return LicenseKeyCodec.HEX_ALPHABET[i%32]; }
  
  // maps an alphabet character (any case, I/L read as 1, O/Q as 0)
  // back to its 5-bit value, or -1 if it is not in the alphabet
  static byte from_alphabet(byte i) {
    if(i>='a'&&i<='z') i-=0x20; // toupper
    if(i=='I') i='1';
    if(i=='L') i='1';
    if(i=='O') i='0';
    if(i=='Q') i='0';
    for(byte j=0;j<32;j++) {
      if(i==HEX_ALPHABET[j]) return j; }
    return -1; }
  
  static byte toupper(byte i) {
    if(i>='a'&&i<='z') i-=0x20; // toupper
    return i; }

  protected static int cleanseCode(byte[] inbuf, int ofs) {
    int bufpos = ofs;
    int inpos;
    for(inpos = ofs;inbuf[inpos]!=0;inpos++) {
      byte bp = from_alphabet(inbuf[inpos]);
      if(-1!=bp) inbuf[bufpos++] = to_alphabet(bp);
      else inbuf[inpos] = 0; }
    for(int i=bufpos;i<inpos;i++) inbuf[i] = 0;
    return bufpos-ofs; }
  
  // encode_key pads crbuf to a multiple of 5 bytes and encodes it
  // as NUL-terminated base-32 characters
  static byte[] encode_key(byte[] crbuf, int crlen) {
    while(crlen%5!=0) crbuf[crlen++]=0;
    crbuf[crlen]=0;
    byte[] code = new byte[(crlen/5)*8+1];
    int inpos = 0;
    while(inpos<crlen) {
      code[inpos]=crbuf[inpos++]; }
    // split the bits into 5-bit groups
    repack_5bits(code, crlen*8);
    // now map 5 bits into the letters
    inpos=0;
    while(inpos<code.length-1) {
      code[inpos]=to_alphabet(code[inpos++]); }
    code[inpos]=0;
    return code; }

  // mix_check_digits adds both digit values to the first 16 bytes
  protected static void mix_check_digits(byte[] cbuf, byte mbyte, byte cbyte) {
    for(int i=0;i<16;i++)
      // ascii '0' = 48
      cbuf[i]+=(mbyte-0x30)+(cbyte-0x30); }
  
  // computeCbcMac cleanses inbuf (followed by '*' and the cleansed seed,
  // if one is given), zero-pads it to whole 8-byte blocks and returns
  // the CBC-XTEA MAC in the first 8 bytes of a 14-byte buffer
  static byte[] computeCbcMac(byte[] inbuf, byte[] seed, byte[] checksum) {
    byte[] crbuf = new byte[301];
    byte[] ccode = new byte[14];
    memcpy(inbuf, 0, crbuf, 0, inbuf.length);
    // upper-case and normalize the text before hashing
    int pos = cleanseCode(crbuf, 0);
    if(pos==0) return ccode;
    if(seed!=null&&seed.length>0) {
      crbuf[pos++]='*';
      int len;
      for(len=pos;len<crbuf.length-1&&len-pos<seed.length&&seed[len-pos]!=0;len++)
        crbuf[len]=seed[len-pos];
      crbuf[len]=0;
      pos+=cleanseCode(crbuf,pos); }
    
    // pad to a whole block
    while(pos%8!=0) crbuf[pos++]=0;
    
    int currentBlock = 0;
    while(currentBlock<pos/8) {
      int j = 0;
      while(j<8) {
        ccode[j] ^= crbuf[currentBlock*8+j];
        j++; }
      xteaBlock(ccode,0,checksum);
      currentBlock++; }
    return ccode; }
  
  // returns the MAC of inbuf and chkbuf encoded as 12 characters
  static byte[] computeCheckBlock(byte[] inbuf, byte[] chkbuf, byte[] blkbuf) {
    byte[] ccode = computeCbcMac(inbuf, chkbuf, blkbuf);
    ccode = encode_key(ccode, 8);
    ccode[12]=0;
    return ccode; }
  
  /**
   * validateKeyParts compares the checksum cksum with the one computed
   * from data, chdata and blkey; returns 0 or an error code from 1 to 4.
   */
  public static int validateKeyParts(byte data[], byte chdata[], byte cksum[],byte blkey[]) {
    byte ccheck[] = new byte[31];
    boolean keychk = true;

    // copy the given checksum and cleanse it
    int i=0;
    while(i<ccheck.length-1&&cksum[i]!=0) {
      ccheck[i] = cksum[i++]; }
    ccheck[i]=0;
    cleanseCode(ccheck,0);

    // compute the checksum code from the block and data
    byte[] ccode = computeCheckBlock(data, chdata, blkey);

    // test the entered checksum against the computed one
    int check_pos=0;
    while(check_pos<((ccheck[6]==0)?6:12)) {
      if(ccheck[check_pos]!=0) keychk=false;
      if(ccheck[check_pos]==0) return 1;
      if(ccheck[check_pos]!=ccode[check_pos]) return 2;
      check_pos++; }
    if(ccheck[12]!=0) return 3;
    if(keychk) return 4;
    return 0; }
  
  public static byte[] buildKeyBlock(byte[] lickey, byte[] inkey, byte[] blockkey, byte[] chunkbuf) {
    if(lickey!=null) lickey[0]=0;
    // cleanse the input key
    cleanseCode(inkey, 0);
    if(inkey[0]==0) return lickey;

    // compute the lic key
    byte[] ccode = computeCheckBlock(inkey, blockkey, chunkbuf);

    int outpos = 0;
    
    // this is the general part
    int j = 0;
    while(j<40) lickey[outpos++]=inkey[j++];
    // Copy the block in
    j = 40;
    while(j<48) lickey[outpos++]=blockkey[j++-40];
    // Reserved space
    outpos=50;
    // Copy the ccode in
    j=50;
    while(j<62) lickey[outpos++]=ccode[j++-50];
    ccode = toHexUpper(lickey, 64);
    ccode[128]=0;
    return ccode; }
  
  // build the key for this machine
  public static byte[] buildKeyForThisMachine(byte[] lickey, byte[] inkey, byte[] blockkey) {
    return buildKeyBlock(lickey, inkey, stringAsByte(getMachineId()), blockkey); }
  
  /**
   * checkLicense decodes the 128 hex characters of inbuf, validates the
   * checksum against blkey and checks the key type; returns 0 or an
   * error code.
   */
  public static int checkLicense(byte[] inbuf, byte[] blkey, int mchnbrsites) {
    int errcode=0;

    if(inbuf==null) return 17;
    if(inbuf.length-1 < 128) return 17;
    byte[] tb = fromHex(inbuf, 128);
    tb[64] = 0;
    if(tb[0]==0) return 18;
    byte[] licbnum = new byte[40];
    byte[] chdata = new byte[9];
    byte[] cksum = new byte[16];
    int idx = 0;
    while(idx<40) licbnum[idx]=tb[idx++];
    while(idx<49) chdata[idx-40]=tb[idx++];
    idx = 50;
    while(idx<62) cksum[idx-50]=tb[idx++];

    if((errcode = validateKeyParts(licbnum, chdata, cksum, blkey))!=0) {
      return errcode; }
    // Now test the key type
    switch((char)toupper(tb[5])) {
    case 'A':
    case 'D':
    case 'V':
      {
        // Get the owner name and check it out
        byte[] ownername = new byte[41];
        idx = 0;
        while(idx<40) { ownername[idx]=tb[idx++]; }
        ownername[idx]=0;
        cleanseCode(ownername, 0);
        if(byteAsString(ownername,0,ownername.length-1).equals("N1RN1R")) return 24;
        return errcode;
      }
    case 'C':
      if(mchnbrsites==0) return errcode;
      if(mchnbrsites!=(tb[6]-48)*10+(tb[7]-48)) return 11;
      return 0;
    case 'X':
      {
        byte[] mchname = stringAsByte(getMachineId()); // check the local machine name
        for(int i=0;i<8;i++) {
          if(mchname[i]!=tb[40+i]) {
            return 20; } } // different host computers
      }
    case 'Z':
      return checkExpiry(tb);
    default: return 10; }
  }
  
  // checks the type character at position 3 unless the key is of type 'V'
  public static int matchesTypeChar(byte[] tb, char c) {
    int errcode = 0;
    if((char)toupper(tb[5])=='V') return 0;
    if((char)toupper(tb[3])!=c) return 21;
    return errcode; }
  
  // same check as matchesTypeChar
  public static int matchesTypeCharAlt(byte[] tb, char c) {
    int errcode = 0;
    if((char)toupper(tb[5])=='V') return 0;
    if((char)toupper(tb[3])!=c) return 21;
    return errcode; }
  
  public static int checkExpiry(byte[] tb) {
    int errcode = 0;
    tb[tb.length-1] = 0;
    cleanseCode(tb,0);
    if(isTypeXOrZ(tb[5])) {
      // number of days the key stays valid around its issue date
      int lock_out_year = (tb[12]-0x30)*10+(tb[13]-0x30);
      Calendar now = Calendar.getInstance();
      int ldate = dayNumber(now.get(Calendar.YEAR),now.get(Calendar.MONTH)+1,now.get(Calendar.DAY_OF_MONTH));
      int adate = dayNumber((tb[10]-0x30)*10+(tb[11]-0x30)+2000,
                                 (tb[6]-0x30)*10+(tb[7]-0x30),
                                 (tb[8]-0x30)*10+(tb[9]-0x30));
      if(ldate>=(adate+lock_out_year))
        { errcode=9; } // licence expired
      else if(ldate<(adate-lock_out_year) ) {
        errcode=12; } }
    else if(hasDbvrMarker(tb)) {
      // expiry date as YYYYMMDD at positions 10-17
      Calendar now = Calendar.getInstance();
      int ldate = dayNumber(now.get(Calendar.YEAR),now.get(Calendar.MONTH)+1,now.get(Calendar.DAY_OF_MONTH));
      int adate = dayNumber(1000*(tb[10]-0x30)+100*(tb[11]-0x30)+10*(tb[12]-0x30)+(tb[13]-0x30),
                                 10*(tb[14]-0x30)+(tb[15]-0x30),
                                 10*(tb[16]-0x30)+(tb[17]-0x30));
      if(ldate>=adate)
        errcode=9; }
    if(isTypeP(tb[5])) {
      int typeDigit = (tb[6]<=0x38)?(tb[6]-0x30):0;
    } 
    return errcode; }
  
  // returns the number of days the key is still valid, or 0
  public static int daysRemaining(byte[] tb) {
    tb[tb.length-1] = 0;
    cleanseCode(tb,0);
    if(isTypeXOrZ(tb[5])) {
      // number of days the key stays valid after its issue date
      int lock_out_year = (tb[12]-0x30)*10+(tb[13]-0x30);
      Calendar now = Calendar.getInstance();
      int ldate = dayNumber(now.get(Calendar.YEAR),now.get(Calendar.MONTH)+1,now.get(Calendar.DAY_OF_MONTH));
      int adate = dayNumber((tb[10]-0x30)*10+(tb[11]-0x30)+2000,
                                 (tb[6]-0x30)*10+(tb[7]-0x30),
                                 (tb[8]-0x30)*10+(tb[9]-0x30));
      if(ldate>=(adate+lock_out_year))
      { return 0; } // licence expired
      else if(ldate<adate ) {
        return 0; }
      else {
        return ((adate+lock_out_year)-ldate); } }
    else if(hasDbvrMarker(tb)) {
      Calendar now = Calendar.getInstance();
      int ldate = dayNumber(now.get(Calendar.YEAR),now.get(Calendar.MONTH)+1,now.get(Calendar.DAY_OF_MONTH));
      int adate = dayNumber(1000*(tb[10]-0x30)+100*(tb[11]-0x30)+10*(tb[12]-0x30)+(tb[13]-0x30),
                                 10*(tb[14]-0x30)+(tb[15]-0x30),
                                 10*(tb[16]-0x30)+(tb[17]-0x30));
      if(ldate>=adate) return 0;
      return adate-ldate; }
    return 0; }
  
  private static int dayNumber(int year, int month, int day) {
    int[] DAYS_IN_MONTH = {31,28,31,30,31,30,31,31,30,31,30,31};
    int yyyy = year;
    int mmdd = 0;
    int leapy = ((yyyy-2000)%4==0?1:0);
    int monc = 0;
    while (monc<(month-1)) {
      if(monc==1 && leapy!=0) mmdd+=29; else mmdd+=DAYS_IN_MONTH[monc];
      monc++; }
    return (365*(yyyy-2000))+mmdd+day; }
  
  public static String getLocalHostName() throws Exception {
    String machine_name = "";
    machine_name = InetAddress.getLocalHost().getHostName();
    // on Windows, keep at most 15 characters
    if("Windows".equals(StringUtils.getOsName())&&machine_name.length()>15)
      machine_name = machine_name.substring(0,15);
    return machine_name; }
  
  public static String getMachineId() {
    String machine_name = "00000000";
    if("Mac".equals(StringUtils.getOsName())) return "11111111"; // return same value
    try { machine_name = getLocalHostName(); }
    catch(Throwable a) { } // keep the default name
    return hashMachineName(machine_name); }
  
  // hashMachineName turns a host name into an 8-character machine id.
  public static String hashMachineName(String nmachine_name) {
    byte[] crbuf = new byte[100];
    byte[] mchname = stringAsByte(nmachine_name);
    memcpy(mchname,0,crbuf,1,mchname.length);
    crbuf[0]='A';
    byte[] fakekey = new byte[16];
    fakekey[0] = 'K'; fakekey[1] = 'E';
    fakekey[2] = 'Y'; fakekey[3] = '_';
    fakekey[4] = 'P'; fakekey[5] = 'L';
    fakekey[6] = 'A'; fakekey[7] = 'C';
    fakekey[8] = 'E'; fakekey[9] = 'H';
    fakekey[10] = 'O'; fakekey[11] = 'L';
    fakekey[12] = 'D'; fakekey[13] = 'E';
    fakekey[14] = 'R'; fakekey[15] = '_';
    
    return byteAsString(computeCheckBlock(crbuf, new byte[0], fakekey),0,8); }
  
  // converts the first len bytes of data to upper-case hex in place
  public static byte[] toHexUpper(byte[] data, int len) {
    byte[] hexes = new byte[16];
    hexes[0] = '0'; hexes[1] = '1'; hexes[2] = '2'; hexes[3] = '3';
    hexes[4] = '4'; hexes[5] = '5'; hexes[6] = '6'; hexes[7] = '7';
    hexes[8] = '8'; hexes[9] = '9'; hexes[10] = 'A'; hexes[11] = 'B';
    hexes[12] = 'C'; hexes[13] = 'D'; hexes[14] = 'E'; hexes[15] = 'F';
    byte[] hex2 = new byte[len*2];
    
    for (int i = len-1; i >= 0; i--) {
      byte tem = data[i];
      data[2*i+1] = hexes[tem&0xf];
      data[2*i]  = hexes[(tem>>4)&0xf];
    }
    return data; }

  // decodes len hex characters in place; clears the buffer on an invalid character
  public static byte[] fromHex(byte[] hex, int len) {
    byte[] hexes = new byte[16];
    hexes[0] = '0'; hexes[1] = '1'; hexes[2] = '2'; hexes[3] = '3';
    hexes[4] = '4'; hexes[5] = '5'; hexes[6] = '6'; hexes[7] = '7';
    hexes[8] = '8'; hexes[9] = '9'; hexes[10] = 'A'; hexes[11] = 'B';
    hexes[12] = 'C'; hexes[13] = 'D'; hexes[14] = 'E'; hexes[15] = 'F';
    for (int i = 0; i < len/2; i++) {
      if (hex[2*i] >= '0' && hex[2*i] <= '9') {
        hex[i] = (byte)((hex[2*i] - '0') << 4); }
      else if (hex[2*i] >= 'A' && hex[2*i] <= 'F') {
        hex[i] = (byte)((hex[2*i] - 'A' + 10)<<4); }
      else {
        for (int j = 0; j < len; j++) hex[j] = 0;
        return hex; }
      if (hex[2*i+1] >= '0' && hex[2*i+1] <= '9') {
        hex[i] += (byte)(hex[2*i+1] - '0') ; }
      else if (hex[2*i+1] >= 'A' && hex[2*i+1] <= 'F') {
        hex[i] += (byte)(hex[2*i+1] - 'A' + 10) ; }
      else {
        for (int j = 0; j < len; j++) hex[j] = 0;
        return hex; } }
    return hex; }
  
  public static String extractProductCode(String code) {
    String result = "";
    int len = code.length();
    int afterVersion = 6;
    // keys with "SU" or "ZU" at position 6 carry the product code at position 12
    if(len>afterVersion&&(code.charAt(6)=='S'||code.charAt(6)=='Z')&&code.charAt(7)=='U') {
      afterVersion=12;
    }
    if(len>=afterVersion+4) {
      result = code.substring(afterVersion, afterVersion+4);
    }
    if(result.contains("ENT")) {
      return "ENT";
    }
    if(result.contains("STD")) {
      return "STD";
    }
    if(result.contains("PRO")||result.contains("PR0")) {
      return "PRO";
    }
    if(result.equals("S1TE")) {
      return "SITE";
    }
    return result; }
}
