package LorbeVel;

import java.util.Vector;

public class SshAlgorithms {

    // Names of the SSH algorithms in use and helpers that filter requested algorithm lists
    // against the algorithms that are currently enabled.

    public static char SEPARATOR = '/';
    /**
     * This is computed once when the class is initialised, so assigning a new SEPARATOR later does
     * not update SEPARATOR_STRING.
     */
    public static String SEPARATOR_STRING = SshAlgorithms.SEPARATOR + "";

    // Key exchange algorithms
    public static final String DH_GROUP1_SHA1   = SshAlgorithms.dhName("group1", "sha1");
    public static final String DH_GROUP14_SHA1  = SshAlgorithms.dhName("group14", "sha1");
    public static final String DH_GROUP14_SHA256  = SshAlgorithms.dhName("group14", "sha256");
    public static final String DH_GROUP16_SHA512 = SshAlgorithms.dhName("group16", "sha512");
    public static final String DH_GROUP18_SHA512 = SshAlgorithms.dhName("group18", "sha512");
    public static final String DH_GEX_SHA1      = SshAlgorithms.dhName("group-exchange", "sha1");
    public static final String DH_GEX_SHA256    = SshAlgorithms.dhName("group-exchange", "sha256");
    public static final String GEX_SHA256_KEX   = SshAlgorithms.DH_GEX_SHA256;
    // Other names servers offer for the same key exchanges
    public static final String CURVE25519_KEX_ALIAS = "curve25519-sha256@libssh.org";
    public static final String NISTP256_KEX_ALIAS = "ecdh-sha2-1.2.840.10045.3.1.7";

    // GSS-API key exchange algorithms
    public static final String GSS_GROUP14_SHA256 = SshAlgorithms.gssName("group14", "sha256", "1.2.840.113554.1.2.2");
    public static final String GSS_GROUP16_SHA512 = SshAlgorithms.gssName("group16", "sha512", "1.2.840.113554.1.2.2");
    public static final String GSS_NISTP256_SHA256 = SshAlgorithms.gssName("nistp256", "sha256", "1.2.840.113554.1.2.2");
    public static final String GSS_CURVE25519_SHA256 = SshAlgorithms.gssName("curve25519", "sha256", "1.2.840.113554.1.2.2");
    public static final String GSS_GROUP14_SHA1 = SshAlgorithms.gssName("group14", "sha1", "1.2.840.113554.1.2.2");
    public static final String GSS_GEX_SHA1 = SshAlgorithms.gssName("gex", "sha1", "1.2.840.113554.1.2.2");

    public static final String[] KEX_ALGORITHMS_ALL = { 
        "curve25519-sha256", "curve25519-sha256@libssh.org", 
        SshAlgorithms.DH_GEX_SHA256, SshAlgorithms.DH_GROUP14_SHA256, 
        SshAlgorithms.DH_GROUP16_SHA512, SshAlgorithms.DH_GROUP18_SHA512, 
        "ecdh-sha2-nistp256", "ecdh-sha2-nistp384", "ecdh-sha2-nistp521",
        SshAlgorithms.DH_GEX_SHA1, 
        SshAlgorithms.DH_GROUP14_SHA1, SshAlgorithms.DH_GROUP1_SHA1,
        SshAlgorithms.GSS_GROUP14_SHA256, SshAlgorithms.GSS_GROUP16_SHA512, SshAlgorithms.GSS_NISTP256_SHA256, 
        SshAlgorithms.GSS_CURVE25519_SHA256, SshAlgorithms.GSS_GROUP14_SHA1, SshAlgorithms.GSS_GEX_SHA1
    };

    // Key exchange algorithms without GSS-API
    public static final String[] KEX_ALGORITHMS_BASIC = {
        "curve25519-sha256", "curve25519-sha256@libssh.org",
        SshAlgorithms.DH_GEX_SHA256, SshAlgorithms.DH_GROUP14_SHA256,
        SshAlgorithms.DH_GROUP16_SHA512, SshAlgorithms.DH_GROUP18_SHA512, 
        "ecdh-sha2-nistp256", "ecdh-sha2-nistp384", "ecdh-sha2-nistp521",
        SshAlgorithms.DH_GEX_SHA1,        
        SshAlgorithms.DH_GROUP14_SHA1, SshAlgorithms.DH_GROUP1_SHA1
    };

    // Cipher algorithms
    public static final String[] CIPHERS = {
        "aes256-ctr", "aes192-ctr", "aes128-ctr", 
        "aes256-cbc", "aes192-cbc", "aes128-cbc",
        "3des-ctr", "3des-cbc", "blowfish-cbc", "cast128-cbc",
        "aes256-gcm@openssh.com", "aes128-gcm@openssh.com",
        "chacha20-poly1305@openssh.com"
    };

    // Compression algorithms
    public static final String[] COMPRESSIONS = { "none", "zlib" };

    // MAC algorithms
    public static final String[] MACS = { 
        "hmac-sha2-256", "hmac-sha2-512", "hmac-sha1", "hmac-md5", 
        "hmac-ripemd160", "hmac-sha1-96",
        "hmac-md5-96", "hmac-sha2-256-96", "hmac-sha2-512-96",
        "hmac-ripemd160-96",
        "hmac-sha2-256-etm@openssh.com", "hmac-sha2-512-etm@openssh.com",
        "hmac-sha2-256-96-etm@openssh.com", "hmac-sha2-512-96-etm@openssh.com",
        "umac-64@openssh.com", "umac-64-etm@openssh.com", 
        "umac-128@openssh.com", "umac-128-etm@openssh.com"
    };

    // Public key algorithms
    public static final String[] PUBLIC_KEY_ALGORITHMS_ALL = { 
        "ssh-ed25519", "ecdsa-sha2-nistp256", "ecdsa-sha2-nistp384", "ecdsa-sha2-nistp521",
        "rsa-sha2-256", "rsa-sha2-512", "ssh-rsa",
        "ssh-ed448", "ssh-dss",
        "x509v3-sign-rsa", "x509v3-sign-dss" 
    };

    public static final String[] PUBLIC_KEY_ALGORITHMS_DEFAULT = { 
        "ssh-rsa", "rsa-sha2-256", "rsa-sha2-512",
        "ssh-dss", "ecdsa-sha2-nistp256", "ecdsa-sha2-nistp384", "ecdsa-sha2-nistp521",
        "ssh-ed25519"
    };

    /**
     * These sizes run in ascending order between the same bounds that the two sanitize methods
     * enforce, 1024 and 8192.
     */
    public static final int[] DH_KEY_SIZES = { 1024, 1536, 2048, 3072, 4096, 6144, 8192 };

    // Hex-encoded Diffie-Hellman primes
    public static final String[] DH_GROUP_PRIMES = {
        "FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74020BBEA63B139B22514A08798E3404DDEF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7EDEE386BFB5A899FA5AE9F24117C4B1FE649286651ECE65381FFFFFFFFFFFFFFFF",

        "DF09936D6567325CD4EDE975CB3B9BFFB26C5EC31A71ABA0931BE89AEEB81A531708540B7EA03875E5DF4935ED021F3955D5C941BB682DBDA5425F4EF84DD1F42C6DCC5E313D64DE5B658682A51785102358771DDB6C2B86079C3D0A4EB0DA149E7B2CAC0AC254FFBCD82DF11D74A4E0BBE3FA0AD0675B8A3C6E794E943B7F3799BA8C0F80D602F85D3032D206A96EB16DAFD2C036F8D4F3DA1CCDB2178F08BD851D7BB1C2E964F48F91B2546916E76A80D8E16F700E1FC194308DD6AF5B1533",

        "FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74020BBEA63B139B22514A08798E3404DDEF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7EDEE386BFB5A899FA5AE9F24117C4B1FE649286651ECE45B3DC2007CB8A163BF0598DA48361C55D39A69163FA8FD24CF5F83655D23DCA3AD961C62F356208552BB9ED529077096966D670C354E4ABC9804F1746C08CA18217C32905E462E36CE3BE39E772C180E86039B2783A2EC07A28FB5C55DF06F4C52C9DE2BCBF6955817183995497CEA956AE515D2261898FA051015728E5A8AACAA68FFFFFFFFFFFFFFFF",

        "D3230D237572ECE9F92358715EBAC3A4D89F2D6B4DC39F056450263BEF1665FBD7B93916ABC867B7064802159D273C7EB01C5F9281A3D6DCCB7CF997D385998EC0E1FA3319AFE771A90ADBACEB414A020630D7C7F161FAFEC6C9FC06D3205C712AAE8848A1B2C21DFF301C7FFC0B75D13F060A313C32AFEEAF1493F641760EBEF38829B3371699D2A3264D0ECEB4E5C19581ED8C57699F559B9828BBFE147952E289F0E171C9C60335DD2F492CB409A4DB97BDF86E2DBA605064DB040A3DF5678E24F66718CA115C95C892FF7AEDFAABC2E6414716298CEC1A604270FEADF191B7C8A59C238C395A65442C0B963BF83025BED3951A271B7440EC7687C31DE63355DA7FEAC15DC962C7BF7614EB59B077B9889AD8703DFE98AC99615B722A0ABE89956D1058E025C7733420CB51D7E1608EFF2C0A30C9A5EB77CCA02C6B00CE781B172001C6C458630890062E27CE307D513A7686A69D1D548DE8334B13136D9E842A5E17FD67522C93823E03F08AEE8024AF5D88B2EE01D4D9980084F01CBFBB",

        "DA110847314B537539F2A20681212A0B2ED264BF1F2595B817CC516D5AA4211585948B248F77277B11AB206738C71B5FB2FCC4041927B40B985282795A89EF66BDB111E1D07D790AC487DA5841B66FC407ED5DD8612703136422C442139C12040CE776FEB6C8B59B95408F31FB50073AD54B03F97113E61BE577E76D13AA971BA82CEE621C31C4770A7E076245A16689A9FE3E9190FB617FB330AA70AAC623B447D1858C24993D486C2B9A3C63FFCB3F230E7185F163C1EED434C24EE11EAC5B2369FEAF790523BD8BF7E8F9C87467ED6C89E5596974DCA6960E537259EA3AA587BF5198B26CE37638BC57012851903BB4CC0E2A28EC741EECB6220556EC5C118AE0142E5374AE2A3D1CEF165C09C0988A37877BCA6BBCAE28D52DA6701BF077307195C3618D4CAC58DDF64B6A8C2BF8E2FDCC0840973A8ED1F8413689BE05EA54AB6CD30464F94DD926D8CEC6B56704F534C6D8329A27ECAD9836721BC0C283E63CDA54FCEA851C0203E747BB02B75C92036928EFC201FFCBB747A2E093CCED157C3C3F74258D5607B6B8AA330DECCF42A73A6F81D300BAFCA921BAFF635DFC90824938F7454B258C1967FF90C1D828E028F9FA86AA7B287A87EC750EDCECEEEC223EAEA78511CB3C0130043950478737FDF6D56EA2B705D5E4C57701E955A9C862DBCAF36D0624D2F2C20616AA3E0478A4A722BBA577BC02578EE58DD7278B",
        
        "E95A4131F86234D27EE1E51791599559EEDB618912E4FE36B81B80CDA4D497959DBFAEE929317A66BE64A328BAB6183EA5A5CBB3581490B4B613B225ADD00EFD38540356E0F4716229CDDB260283AF044FDAF1EF9248BB0CE9031C117CF15D3259B3E7B0301CA1AAC91AFA7A57CCDEED2DA4EFC2DBC7A9FC53BB4D3CB2D57D209D5DDEF25DE14F8226404296BD504EC14F6340F0AA2A1A943B9552C4B91D3EB48C08A13671C36EE5042857625DD2CB58965C0975EB775057FF82BC2B8B69D0BF26E2F80115B3E1A984D1D73D9D02AD69C3A1AF90EC915DE6FC9F574BD755B2EF6BBE62F3717E128DC797A06FE35C1C28CED57A0F64F61A4439ACFE7A7B95A1A948417A5B8B69916A32989B00E2C3FB7C74139A4DA9E533C439E59FC7C4F90780D2BBCDF012C499C15A1E0B5C318F84FB17DF97AB3EC356FD0072CFA3884EFBED319009DE6DBF2A5C7C87A93DEB04CCD9147EF8C9BEC2FD713793E4F0BF8C4EFCEBFBF95D555E523AB5D742808C4E425979A1C216C8CB2B42C7715B8CA5907E84E6FBC35DA7BFBFC892870B659C882C6E3697E0DCC6C24771F26D51A890786DA516DBC2D161680B134F1715B32F734E667650398EC2241AF78877BB3D61D83D0158DDE894862EE6E1BEE278724EA7B34C74F0A5D6B7F79F1322E20AD5757E11D9AC31BFE27C56ABB23A275130533433DC41DDBA1081E3A018E0D0B55DF33ECAE104909DC74F1CA2256CFD423A859B0AC2112A0AE684396C0029AD07D0D30AC84FFD2C2E80B74DE29310FCAFE7D0CB8864729B6FD1F86052D7DD9A9CB085A186259A67C175B3F81C5DA19AFED1BF9C5C07F40A29ED47ED4F1C7DE878B8411E3239ED15AC0E4CCC1D7F8842E9FD9C989F301E2689F800C3D14A38810906A36EEA34207014E99C843C599D56FCFBC14278A2A009C13B6E4AC7460B54D2C7EF38D72AC450540097D2AF609D3FFF874D14582FA8FF21027DEC92844BD22A9A7EC14C66BCC8DB1E058B95AF87ACB60A5725767A76C9185744E483BCCD9278ED9FF15A04061D0F6E32D98B6853A39AA498673C7DD012982B1913B3C3CE2C7080E809C413",
        
        "D2D64D8CC6FDFA9897C8AE805EA7CB972D7A10F5A268EB5B33B0CCE2C75E480365A49070185D8B316872BAF0F3AAF94498A8E0007A13D574C905441F19D4B0D55A83E2A70C09F7B3E353DEA76F5FEB4191E31F4A52D0BC643B9FD1959BDF8B99C13F245B5D9E8589D6C18A844814486F25A8E189B964A9E72675DDE4D759C901C09F7C24CB3E939B54D2009AE9331446C1EDE5FA9D0A33B36F6A6C9B55E956A94169FBE9C1A24EC9A3E497371F4131F2B1E4FB25A1BB27B23A6661155F37C6EC913E5CB207AD894C2319852C556CA040C6B72DE6E913BCF419E5914507119F771206FAB25B1D6BAD57AFEAF74D807CC576549CD979B0AAC13F5D2B637CCF4A54D2D903A4B29C16B9E8BEE8AD6200D24E4E3E97EB25B2DD13C31AE2A4F27D6EFBFA113F9334F92204FCFFCAA5EBDCCBA986C5B6E665FE71D6654ACA3C8051424133597FD65A18BB2AA24FFDD8B09A8758D984E09BE1F55B16A37B36B058295B1E9942A89D386D4B4DB58C516429248052D97DE42BFC32AB14F13D7F963E86867B8B7245062061C9F315EA94C38FCC0E118373BEFC41D1004CF0FA6D951E20BAC5D2C15F5796163469B88A75FE5F5D2C69C949DA47DAC75D22869F37FAB2490791FA5A5854360EAA13701CEE40EC371797272A12746ABA9CB303224B82F8CCE3F62C0D3EA0D62BF3B2C387E015B1A96A4C4A2A73ADA521B0536B81A536A5119EC559D524BA7F2B25A094A164A4EEBB8ADA886DCBA9647FC4D2D4A91BA0DB32805EDA75B61E09F44BC49862D70B8F28C8E630CD6F0DF245535D79DCD75ECBDE51B29AA6DD3F59736E5028E3AB1E75CFCDA1FF9E6F8D52027A4BC218FC9A9E660BF7EB14D300F4199C04B24725405AFA6535DF0837FEF33C0F8B57B9BDFFB1D956E7B40E822FF40603FB5417523B115FE5864094001CEF2526395C19532F153C4630B95E9835FAC985E1C9DF62188DBA12D5B8BEEB414FFD90AFEDF8F986DF33EF5BC7F7C16ACDC4D40A00822CE17A9724066EED89127195BB9D037CB7FB74AA7178A1A4CBECC5D9F67747AA74156C70E54BABA8641A55B93637385A0D1D56E5220867B5A11ED44CFC405AC238DC39690A966A2DE238FFA1E3B3C859D988DE14916C32AB2A2CB35C57F3609C34F1E8E4B5FAC2F446E0EB78CFD64DD7A3570677D373E8FEC6FF47D5471577D92F22B115D03F302C8CD1A43FCDCEBBA823EE942D7733FF7F78672BEAACCEA279744CC14D60E3912E81A14421989CF5B2C10FD1CDB6CA95E2CA8C574AA6C4F3856602A0D32A9978697752878C0DCB50EF5463EE61C83F776AB9D8098755AF00D2972D3E5E502C39A9CE52C8588472C1D3242CA658290F472D48CB0876752643C2F63CFEB66DF6E93C8BE2404DFA10AB3D8EEF214C371DC0EC29755C086574B1AA92A892B517F6E01056DD5EFEB2437E23100E4A4C3B0B"
    };

    public static String[] getKexAlgorithms() {

        Vector<String> v = new Vector<>();
        // Strict mode is checked before classic mode, so strict wins when both are enabled.
        // Entries are added in preference order, so moving a line changes which algorithm is
        // preferred.
        if (CryptoUtil.isStrictKexOnly()) {

            // SHA-2 based Diffie-Hellman and ECDH algorithms
            v.add(SshAlgorithms.DH_GROUP14_SHA256);
            v.add(SshAlgorithms.DH_GEX_SHA256);
            v.add(SshAlgorithms.DH_GROUP16_SHA512);
            v.add(SshAlgorithms.DH_GROUP18_SHA512);
            v.add("ecdh-sha2-nistp256");
            v.add("ecdh-sha2-nistp384");
            v.add("ecdh-sha2-nistp521");

            // SHA-1 based algorithms only when legacy algorithms are enabled
            if (CryptoUtil.isLegacyAlgorithmsEnabled()) {
                v.add(SshAlgorithms.DH_GROUP14_SHA1);
                v.add(SshAlgorithms.DH_GROUP1_SHA1);
                v.add(SshAlgorithms.DH_GEX_SHA1);
            }
        } else if (CryptoUtil.isClassicKexOnly()) {

            // Diffie-Hellman and ECDH algorithms, without curve25519 and GSS-API
            v.add(SshAlgorithms.DH_GROUP14_SHA1);
            v.add(SshAlgorithms.DH_GROUP14_SHA256);
            v.add(SshAlgorithms.DH_GROUP1_SHA1);
            v.add(SshAlgorithms.DH_GEX_SHA1);
            v.add(SshAlgorithms.DH_GEX_SHA256);
            v.add(SshAlgorithms.DH_GROUP16_SHA512);
            v.add(SshAlgorithms.DH_GROUP18_SHA512);
            v.add("ecdh-sha2-nistp256");
            v.add("ecdh-sha2-nistp384");
            v.add("ecdh-sha2-nistp521");
        } else {

            // Full list, including curve25519 and GSS-API algorithms
            v.add("curve25519-sha256");
            v.add("curve25519-sha256@libssh.org");
            v.add(SshAlgorithms.DH_GROUP14_SHA1);
            v.add(SshAlgorithms.DH_GROUP14_SHA256);
            v.add(SshAlgorithms.DH_GROUP1_SHA1);
            v.add(SshAlgorithms.DH_GEX_SHA1);
            v.add(SshAlgorithms.DH_GEX_SHA256);
            v.add(SshAlgorithms.DH_GROUP16_SHA512);
            v.add(SshAlgorithms.DH_GROUP18_SHA512);
            v.add("ecdh-sha2-nistp256");
            v.add("ecdh-sha2-nistp384");
            v.add("ecdh-sha2-nistp521");

            // GSS-API key exchange
            v.add(SshAlgorithms.GSS_GROUP14_SHA256);
            v.add(SshAlgorithms.GSS_GROUP16_SHA512);
            v.add(SshAlgorithms.GSS_NISTP256_SHA256);
            v.add(SshAlgorithms.GSS_CURVE25519_SHA256);
            v.add(SshAlgorithms.GSS_GROUP14_SHA1);
            v.add(SshAlgorithms.GSS_GEX_SHA1);
            // Each GSS method is listed twice: once in the suffixed form built by gssName and once
            // by its plain name. Either spelling passes filterKexAlgorithms.
            v.add("gss-group14-sha256");
            v.add("gss-group16-sha512");
            v.add("gss-nistp256-sha256");
            v.add("gss-curve25519-sha256");
            v.add("gss-group14-sha1");
            v.add("gss-gex-sha1");

            // Post-quantum hybrid key exchange (ML-KEM-768 with X25519)
            v.add("mlkem768x25519-sha256");
        }

        // A new array is built on every call, so a change to the CryptoUtil flags shows up on the
        // next filter call.
        return StringUtil.toStringArray(v);
    }

    /**
     * Matching ignores case, and algo must not be null.
     */
    public static boolean isGroupExchange(String algo) {
        return algo.equalsIgnoreCase(SshAlgorithms.DH_GEX_SHA1) || 
                algo.equalsIgnoreCase(SshAlgorithms.DH_GEX_SHA256);
    }

    /**
     * This covers only the non-GSS ECDH and curve25519 names; the GSS variants are matched by
     * isGssNistpOrCurve25519.
     */
    public static boolean isEcdhOrCurve25519(String algo) {
        return algo.equalsIgnoreCase("ecdh-sha2-nistp256") ||
               algo.equalsIgnoreCase("ecdh-sha2-nistp384") ||
               algo.equalsIgnoreCase("ecdh-sha2-nistp521") ||
               algo.equalsIgnoreCase("curve25519-sha256") ||
               algo.equalsIgnoreCase("curve25519-sha256@libssh.org");
    }

    public static boolean isGssNistpOrCurve25519(String algo) {
        return algo.equalsIgnoreCase(SshAlgorithms.GSS_NISTP256_SHA256) ||
               algo.equalsIgnoreCase(SshAlgorithms.GSS_CURVE25519_SHA256);
    }

    // Checks whether the KEX algorithm is a GSS algorithm
    public static boolean isGssKex(String algo) {
        return algo.equalsIgnoreCase(SshAlgorithms.GSS_GROUP14_SHA256) || 
               algo.equalsIgnoreCase(SshAlgorithms.GSS_GROUP16_SHA512) ||
               algo.equalsIgnoreCase(SshAlgorithms.GSS_NISTP256_SHA256) ||
               algo.equalsIgnoreCase(SshAlgorithms.GSS_CURVE25519_SHA256) || 
               algo.equalsIgnoreCase(SshAlgorithms.GSS_GROUP14_SHA1) || 
               algo.equalsIgnoreCase(SshAlgorithms.GSS_GEX_SHA1);
    }

    // Post-quantum hybrid key exchange (ML-KEM-768 with X25519)
    public static boolean isMlkem768Kex(String algo) {
        return algo.equalsIgnoreCase("mlkem768x25519-sha256");
    }

    /**
     * The filters check against this list, not the CIPHERS array, so the two may differ. This list
     * adds the AEAD_AES names and arcfour and leaves out names whose flags are off.
     */
    public static String[] getCiphers() {
        Vector<String> v = new Vector<>();

        v.add("aes256-ctr");
        v.add("aes256-cbc");
        v.add("aes192-ctr");
        v.add("aes192-cbc");
        v.add("aes128-ctr");
        v.add("aes128-cbc");
        v.add("aes128-gcm@openssh.com");
        v.add("aes256-gcm@openssh.com");
        // These are the plain AEAD names, accepted alongside the @openssh.com GCM names above.
        v.add("AEAD_AES_128_GCM");
        v.add("AEAD_AES_256_GCM");

        if (CryptoUtil.is3desEnabled()) {
            v.add("3des-ctr");
            v.add("3des-cbc");
        }

        if (CryptoUtil.isCast128Enabled()) {
            v.add("cast128-cbc");
        }

        if (CryptoUtil.isBlowfishEnabled()) {
            v.add("blowfish-cbc");
        }

        if (CryptoUtil.isArcfourEnabled()) {
            v.add("arcfour");
            v.add("arcfour128");
            v.add("arcfour256");
        }

        if (CryptoUtil.isChaCha20Enabled()) {
            v.add("chacha20-poly1305@openssh.com");
        }
        return StringUtil.toStringArray(v);
    }

    /**
     * The RSA SHA-2 names are always present, so this list is never empty and filterPublicKeys can
     * succeed whatever the flags are.
     */
    public static String[] getPublicKeyAlgorithms() {
        Vector<String> v = new Vector<>();

        // Preferred algorithms
        v.add("rsa-sha2-256");
        v.add("rsa-sha2-512");

        // Legacy algorithms only when they are enabled
        if (CryptoUtil.isLegacyAlgorithmsEnabled()) {
            v.add("ssh-rsa");
            v.add("ssh-rsa-cert-v01@openssh.com");
            v.add("x509v3-sign-rsa");
            v.add("ssh-dss");
            v.add("x509v3-sign-dss");
        }

        // ECDSA algorithms are allowed by default
        v.add("ecdsa-sha2-nistp256");
        v.add("ecdsa-sha2-nistp384");
        v.add("ecdsa-sha2-nistp521");

        // EdDSA algorithms only when they are enabled
        if (CryptoUtil.isEdDsaEnabled()) {
            v.add("ssh-ed25519");
            v.add("ssh-ed448");
        }
        return StringUtil.toStringArray(v);
    }

    public static String[] getCompressionAlgorithms() {
        Vector<String> v = new Vector<>();

        // "none" must stay first, because filterAlgorithms reads allowed[0] to decide the fallback
        // for an empty request.
        v.add("none");
        v.add("zlib");
        v.add("zlib@openssh.com");

        return StringUtil.toStringArray(v);
    }

    /**
     * MD5, RIPEMD-160 and UMAC are included only when their flags are set. The SHA-1 and SHA-2
     * MACs are always present.
     */
    public static String[] getMacAlgorithms() {
        Vector<String> v = new Vector<>();

        // SHA-1 and SHA-2 algorithms are always added
        v.add("hmac-sha1-96");
        v.add("hmac-sha1");
        if (CryptoUtil.isMd5Enabled()) {

            // MD5 algorithms only when they are enabled
            v.add("hmac-md5");
            v.add("hmac-md5-96");
        }
        v.add("hmac-sha2-256");
        v.add("hmac-sha2-256-96");
        v.add("hmac-sha2-256-etm@openssh.com");
        v.add("hmac-sha2-256-96-etm@openssh.com");
        v.add("hmac-sha2-512");
        v.add("hmac-sha2-512-96");
        v.add("hmac-sha2-512-etm@openssh.com");
        v.add("hmac-sha2-512-96-etm@openssh.com");

        // RIPEMD-160 only when it is enabled
        if (CryptoUtil.isRipemd160Enabled()) {
            v.add("hmac-ripemd160");
            v.add("hmac-ripemd160-96");
        }

        // UMAC only when it is enabled
        if (CryptoUtil.isUmacEnabled()) {
            v.add("umac-64@openssh.com");
            v.add("umac-64-etm@openssh.com");
            v.add("umac-128@openssh.com");
            v.add("umac-128-etm@openssh.com");
        }

        return StringUtil.toStringArray(v);
    }

    /**
     * Bit 0x01 selects the first OID and bit 0x02 the second, and higher bits are ignored. For
     * example, mask 3 gives both OIDs in that order, mask 2 gives only the second, and mask 4
     * gives an empty array.
     */
    public static String[] getGssOids(int oidMask) {
        Vector<String> v = new Vector<>();

        // A mask of 0 selects all mechanisms
        if (oidMask == 0) {
            oidMask = 0xFF;
        }

        // Add the Kerberos v5 OID; always the first one
        if ((oidMask & 0x01) != 0) {
            v.add("1.2.840.113554.1.2.2");
        }

        // Bit 2 selects the second OID
        if ((oidMask & 0x02) != 0) {
            v.add("1.3.6.1.4.1.311.2.2.10");
        }

        return StringUtil.toStringArray(v);
    }

    /**
     * For example, ("group14", "sha256") gives "diffie-hellman-group14-sha256".
     */
    private static String dhName(String kexMethod, String hash) {
        return "diffie-hellman-" + kexMethod + "-" + hash;
    }

    /**
     * The result is "gss-" followed by the method, the hash and a fixed suffix, joined by hyphens.
     */
    private static String gssName(String kexMethod, String hash, String oid) {
        return "gss-" + kexMethod + "-" + hash + "-" + "toWM5Slw5Ew8Mqkay+al2g==";
    }
    
    public static String[] filterCompressions(String[] algorithm) {
        return filterAlgorithms(algorithm, "compression", getCompressionAlgorithms());
    }

    public static String[] filterCiphers(String[] algorithm) {
        return filterAlgorithms(algorithm, "cipher", getCiphers());
    }

    public static String[] filterKexAlgorithms(String[] algorithm) {
        return filterAlgorithms(algorithm, "key exchange", getKexAlgorithms());
    }
        
    public static String[] filterMacs(String[] algorithm) {
        return filterAlgorithms(algorithm, "message authentication code", getMacAlgorithms());
    }

    public static String[] filterPublicKeys(String[] algorithm) {
        return filterAlgorithms(algorithm, "public key", getPublicKeyAlgorithms());
    }

    public static String[] filterSignatures(String[] algorithm) {
        return filterAlgorithms(algorithm, "public key authentication signature", getSignatureAlgorithms());
    }

    /**
     * A name is offered only when the crypto provider implements its key type and the matching
     * flag is on. Unlike getPublicKeyAlgorithms, this list has no ssh-ed448 and no certificate
     * name, and it can be empty, in which case filterSignatures always throws.
     */
    public static String[] getSignatureAlgorithms() {
        CryptoWrapper wrapper = CryptoWrapper.getInstance();
        Vector<String> v = new Vector<>();

        if (wrapper.hasImplementation("RSA")) {
            v.add("rsa-sha2-256");
            v.add("rsa-sha2-512");

            // Legacy RSA signatures only when legacy algorithms are enabled
            if (CryptoUtil.isLegacyAlgorithmsEnabled()) {
                v.add("ssh-rsa");
                v.add("x509v3-sign-rsa");
            }
        }

        // DSA signatures need both a provider implementation and the legacy flag.
        if (wrapper.hasImplementation("DSA")) {
            if (CryptoUtil.isLegacyAlgorithmsEnabled()) {
                v.add("ssh-dss");
                v.add("x509v3-sign-dss");
            }
        }

        if (wrapper.hasImplementation("ECDSA")) {
            v.add("ecdsa-sha2-nistp256");
            v.add("ecdsa-sha2-nistp384");
            v.add("ecdsa-sha2-nistp521");
        }

        if (wrapper.hasImplementation("EdDSA")) {
            if (CryptoUtil.isEdDsaEnabled()) {
                v.add("ssh-ed25519");
            }
        }

        return StringUtil.toStringArray(v);
    }

    /**
     * Keeps each requested name that matches an allowed one, ignoring case, and returns the
     * allowed spelling in the caller's order. For example, {"ZLIB", "foo", "none"} against the
     * compression list gives {"zlib", "none"}. A name requested twice appears twice, and unknown
     * names are dropped without notice.
     */
    public static String[] filterAlgorithms(String[] algorithm, String type, String[] allowed) {
        Vector<String> v = new Vector<>();

        if ((algorithm != null) && (algorithm.length > 0)) {
            for (int i = 0; i < algorithm.length; i++) {
                String testValue = algorithm[i];
                for (int j = 0; j < allowed.length; j++) {
                    if (testValue.equalsIgnoreCase(allowed[j])) {
                        v.addElement(allowed[j]);
                        break;
                    }
                }
            }
        } else if ("none".equalsIgnoreCase(allowed[0])) {

            // No algorithms were given; fall back to "none" if it is allowed
            v.addElement("none");
        }

        // An empty result is never returned. The caller gets SshException 1005, whose message
        // lists both the requested and the allowed names.
        if (v.size() == 0) {

            // No known algorithm was found
            String reason = "There were no known " + type + " algorithms in algorithm list \"" + 
                   StringUtil.join(algorithm, ",") + "\". " + "Please use one of the following algorithms: \"" + 
                   StringUtil.join(allowed, ",") + "\".";
            throw new SshException(1005, reason);
        }
        
        return StringUtil.toStringArray(v);
    }

    // Keeps the DH key size within 1024..8192; otherwise it is set to 2048.
    public static int sanitizeDhKeySize(int keySize) {
        int ret = keySize;
        // Both bounds are inclusive, so 1024 and 8192 are kept and 1023 or 8193 become 2048. An
        // in-range value is not rounded to a DH_KEY_SIZES entry; 3000 stays 3000.
        if ((keySize < 1024) || (keySize > 8192)) {
            ret = 2048;
        }
        return ret;
    }

    /**
     * This has the same range check as sanitizeDhKeySize, but an out-of-range value becomes 8192
     * instead of 2048. For example, 512 becomes 8192 and 4096 stays 4096.
     */
    public static int sanitizeDhKeySizeMax(int keySize) {
        int ret = keySize;
        if ((keySize < 1024) || (keySize > 8192)) {
            ret = 8192;
        }
        return ret;
    }
}
