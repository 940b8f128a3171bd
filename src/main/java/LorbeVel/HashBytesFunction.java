package LorbeVel;

// --------------------------------------------------
// HASHBYTES
//  -- Calculate Hash value
// --------------------------------------------------
public class HashBytesFunction extends AbstractFunction {
  public HashBytesFunction() {
    super("HASHBYTES", -3, 2, 2);
  }
  @Override
  public Object evaluate(AbstractContext context, Object[] args) throws Exception {
    checkArgs(args);

    // A null algorithm or a null input gives null.
    if(isNullValue(args[0]) || isNullValue(args[1])) {
      return null;
    }

    // Lowercased, so algorithm names match case-insensitively: "SHA2_256" and "sha2_256" both
    // select SHA-256.
    String algorithm = args[0].toString().toLowerCase();
    byte[] source = null;
    // Strings become bytes through StringUtils.toBytes before hashing. Any type other than string
    // or byte array is an error.
    if(args[1] instanceof String){
      source = StringUtils.toBytes((String)args[1]);
    }
    else if(args[1] instanceof byte[]){
      source = (byte[])args[1];
    }
    else{
      throw ErrorMessages4.createError("Function",
    		  ErrorMessages4.message("The parameter is not valid for function HASHBYTES. Only string or binary inputs are accepted."),
    		  new Object[0]);
    }

    if ( algorithm.equals("md5") ) {
      return  MetadataService.digest("MD5", source);
    }
    if ( algorithm.equals("sha1") ) {
      return  MetadataService.digest("SHA-1", source);
    }
    if ( algorithm.equals("sha2_256") ) {
      return  MetadataService.digest("SHA-256", source);
    }
    if ( algorithm.equals("sha2_512") ) {
      return  MetadataService.digest("SHA-512", source);
    }

    if ( algorithm.equals("sha3_224") ) {
      return  MetadataService.digest("SHA3-224", source);
    }
    if ( algorithm.equals("sha3_256") ) {
      return  MetadataService.digest("SHA3-256", source);
    }
    if ( algorithm.equals("sha3_384") ) {
      return  MetadataService.digest("SHA3-384", source);
    }
    if ( algorithm.equals("sha3_512") ) {
      return  MetadataService.digest("SHA3-512", source);
    }

    // An unrecognised algorithm name gives null rather than an error.
    return null;
  }
}
