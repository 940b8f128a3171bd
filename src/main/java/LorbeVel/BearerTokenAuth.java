package LorbeVel;

class BearerTokenAuth extends AuthMechanism {

    /**
     * 构造结构
     * @param userName 用户名
     * @param host 主机
     * @param auth 权限
     * @return 认证格式
     */
    public String buildAuthString(String userName, String host, String auth) {

        // Adds the "Bearer " prefix only if it is missing, so a prefixed token is not doubled.
        if (!auth.startsWith("Bearer ")) {
            auth = "Bearer " + auth;
        }

        // Fields are separated by \001, and the string ends with two \001 characters.
        String s = ("user=" + userName + '\001' + "auth=" + auth + '\001' + '\001');
        // With any encoding other than -1, the whole string is base64-encoded.
        if (encoding != -1) {
            s = StringUtil.fromBytes(
                    StringUtil.base64Encode(StringUtil.toBytes(s), false));
        }

        return s;
    }
}
