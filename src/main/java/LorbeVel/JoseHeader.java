package LorbeVel;

import java.util.Vector;

/**
 * Holds the JOSE header fields. toString builds the header JSON from them, unless rawCompact is
 * set.
 */
abstract class JoseHeader extends BaseAttribute {
    private TextBuffer3 contentType;
    private TextBuffer3 critical;
    private TextBuffer3 jwk;
    private TextBuffer3 jku;
    private TextBuffer3 kid;
    private TextBuffer3 type;
    private TextBuffer3 x5c;
    private TextBuffer3 x5t;
    private TextBuffer3 x5tS256;
    private TextBuffer3 x5u;
    private TextBuffer3 iv;
    private TextBuffer3 tag;
    private TextBuffer3 rawCompact;
    private Vector customParams;
    private StringList2 pendingChain;
    private StringList2 verifiedChain;
    private StringList2 certificates;
    private Vector headerList;
    protected Certificate2 payload;

    public JoseHeader()
    {
        contentType = new TextBuffer3();
        critical = new TextBuffer3();
        jwk = new TextBuffer3();
        jku = new TextBuffer3();
        kid = new TextBuffer3();
        type = new TextBuffer3();
        x5c = new TextBuffer3();
        x5t = new TextBuffer3();
        x5tS256 = new TextBuffer3();
        x5u = new TextBuffer3();
        iv = new TextBuffer3();
        tag = new TextBuffer3();
        rawCompact = new TextBuffer3();
        customParams = new Vector();
        pendingChain = new StringList2();
        verifiedChain = new StringList2();
        certificates = new StringList2();
        headerList = new Vector();
        payload = null;
        resetState();
    }

    public void setContentType(String s)
    {
        contentType.setText(s);
    }

    public void setCritical(String s)
    {
        critical.setText(s);
    }

    public void setJwk(String s)
    {
        jwk.setText(s);
    }

    public void setJku(String s)
    {
        jku.setText(s);
    }

    public void setKid(String s)
    {
        kid.setText(s);
    }

    public String getKid()
    {
        return kid.getText();
    }

    public void setType(String s)
    {
        type.setText(s);
    }

    public void setX5c(String s)
    {
        x5c.setText(s);
    }

    public void setX5t(String s)
    {
        x5t.setText(s);
    }

    public void setX5tEncoded(String s)
    {
        encodeBase64Into(s, x5t);
    }

    public void setX5tS256(String s)
    {
        x5tS256.setText(s);
    }

    public void setX5tS256Encoded(String s)
    {
        encodeBase64Into(s, x5tS256);
    }

    public void setX5u(String s)
    {
        x5u.setText(s);
    }

    public void setIv(byte bytes[])
    {
        iv.setBytes(bytes);
    }

    public byte[] getIv()
    {
        return iv.getBytes();
    }

    public void setTag(byte bytes[])
    {
        tag.setBytes(bytes);
    }

    public byte[] getTag()
    {
        return tag.getBytes();
    }

    public void setRawCompact(String s)
    {
        rawCompact.setText(s);
    }

    public StringList2 getCertificates()
    {
        return certificates;
    }

    public void addCertificate(String s)
    {
        certificates.add(s);
    }

    public void clearCertificates()
    {
        certificates.clear();
    }

    public Vector getHeaderList()
    {
        return headerList;
    }

    public void addRawHeader(String value)
    {
        Certificate2 compactTokenTypeAttribute = new Certificate2(9, value, "", "*");
        headerList.add(compactTokenTypeAttribute);
    }

    public void setPayload(Certificate2 compactTokenTypeAttribute)
    {
        payload = compactTokenTypeAttribute;
    }

    public void reset()
    {
        resetState();
    }

    @Override
    public Object clone() throws CloneNotSupportedException
    {
        // The buffers and lists are duplicated, so the copy does not share them with this header.
        JoseHeader copy = (JoseHeader) super.clone();
        copy.contentType = TextBuffer3.copyOf(contentType);
        copy.critical = TextBuffer3.copyOf(critical);
        copy.jwk = TextBuffer3.copyOf(jwk);
        copy.jku = TextBuffer3.copyOf(jku);
        copy.kid = TextBuffer3.copyOf(kid);
        copy.type = TextBuffer3.copyOf(type);
        copy.x5c = TextBuffer3.copyOf(x5c);
        copy.x5t = TextBuffer3.copyOf(x5t);
        copy.x5tS256 = TextBuffer3.copyOf(x5tS256);
        copy.x5u = TextBuffer3.copyOf(x5u);
        copy.iv = TextBuffer3.copyOf(iv);
        copy.tag = TextBuffer3.copyOf(tag);
        copy.rawCompact = TextBuffer3.copyOf(rawCompact);
        copy.customParams = new Vector(customParams);
        copy.pendingChain = copyOf(pendingChain);
        copy.verifiedChain = copyOf(verifiedChain);
        copy.certificates = copyOf(certificates);
        copy.headerList = new Vector(headerList);
        return copy;
    }

    private static StringList2 copyOf(StringList2 src)
    {
        StringList2 dst = new StringList2();
        for(int i = 0; i < src.size(); i++)
            dst.add(src.get(i));
        return dst;
    }

    public void addCustomParam(String name, String value, int type)
    {
        addEntry(customParams, name, value, type);
    }

    public void setCustomParams(Vector vector)
    {
        customParams.clear();
        for(int i = 0; i < vector.size(); i++)
            customParams.add(vector.get(i));

    }

    /**
     * True when there is no pending chain. Otherwise every pending entry must appear in
     * verifiedChain.
     */
    public boolean isChainValid()
    {
        if(pendingChain.size() > 0)
        {
            for(int i = 0; i < pendingChain.size(); i++)
                if(verifiedChain.indexOf(pendingChain.get(i)) < 0)
                    return false;

            return true;
        } else
        {
            return true;
        }
    }

    protected abstract void collectHeaders(Vector vector);

    @Override
    public String toString()
    {
        TextBuffer3 text = new TextBuffer3();
        if(rawCompact.length() > 0)
        {
            EncodingUtil.decodeToText(rawCompact.getText(), text);
            return text.getText();
        }
        Vector entries = new Vector();
        collectHeaders(entries);
        if(type.length() > 0)
            addEntry(entries, "typ", type.getText(), 2);
        if(contentType.length() > 0)
            addEntry(entries, "cty", contentType.getText(), 2);
        if(critical.length() > 0)
            addEntry(entries, "crit", critical.getText(), 1);
        if(kid.length() > 0)
            addEntry(entries, "kid", kid.getText(), 2);
        if(jku.length() > 0)
            addEntry(entries, "jku", jku.getText(), 2);
        if(jwk.length() > 0)
            addEntry(entries, "jwk", jwk.getText(), 2);
        if(x5u.length() > 0)
            addEntry(entries, "x5u", x5u.getText(), 2);
        if(x5t.length() > 0)
            addEntry(entries, "x5t", x5t.getText(), 2);
        if(x5tS256.length() > 0)
            addEntry(entries, "x5t#S256", x5tS256.getText(), 2);
        if(x5c.length() > 0)
            addEntry(entries, "x5c", x5c.getText(), 1);
        if(iv.length() > 0)
        {
            TextBuffer3 ivText = new TextBuffer3();
            EncodingUtil.encodeBytes(iv.getBytes(), 0, iv.length(), ivText);
            addEntry(entries, "iv", ivText.getText(), 2);
        }
        if(tag.length() > 0)
        {
            TextBuffer3 tagText = new TextBuffer3();
            EncodingUtil.encodeBytes(tag.getBytes(), 0, tag.length(), tagText);
            addEntry(entries, "tag", tagText.getText(), 2);
        }
        for(int i = 0; i < customParams.size(); i++)
        {
            ConnectionSettings3 nameValueAttribute = (ConnectionSettings3)customParams.get(i);
            addEntry(entries, nameValueAttribute.getLeftSetting(), nameValueAttribute.getRightSetting(), nameValueAttribute.getLimit());
        }

        DocumentReader writer = new DocumentReader(this, this);
        writer.beginObject();
        for(int j = 0; j < entries.size(); j++)
        {
            ConnectionSettings3 entry = (ConnectionSettings3)entries.get(j);
            writer.writeProperty(entry.getLeftSetting(), entry.getRightSetting(), entry.getLimit());
        }

        writer.endObject();
        text.setText(writer.getOutput());
        return text.getText();
    }

    public void writeTo(TextBuffer3 out)
    {
        // rawCompact is written unchanged. Otherwise the JSON from toString is encoded.
        if(rawCompact.length() > 0)
            out.setTextRange(rawCompact.getText(), rawCompact.length());
        else
            EncodingUtil.encodeText(toString(), out);
    }

    /**
     * Reads the /json/x5c array items in order, starting at [1], and wraps each one as a PEM
     * certificate. The reader's original path is restored at the end.
     */
    public void loadCertificates(DocumentReader reader)
    {
        TextBuffer3 savedPath = new TextBuffer3();
        TextBuffer3 nextPath = new TextBuffer3();
        TextBuffer3 pem = new TextBuffer3();
        String beginMarker = "-----BEGIN CERTIFICATE-----";
        String endMarker = "-----END CERTIFICATE-----";
        int i = 1;
        savedPath.setText(reader.getPath());
        reader.setPath("/json/x5c");
        boolean found = reader.moveTo("/json/x5c/[1]");
        certificates.clear();
        for(; found; found = reader.moveTo(nextPath.getText()))
        {
            pem.setText(beginMarker);
            pem.appendChar('\n');
            pem.append(reader.getValue());
            pem.appendChar('\n');
            pem.append(endMarker);
            certificates.add(pem.getText());
            // The next move is relative: after item [1] the target is "../[2]", and so on, until
            // moveTo fails.
            nextPath.setText("../[");
            i++;
            nextPath.appendInt(i);
            nextPath.appendChar(']');
        }

        reader.setPath(savedPath.getText());
    }

    public static void addEntry(Vector vector, String name, String value, int type)
    {
        ConnectionSettings3 nameValueAttribute = new ConnectionSettings3();
        nameValueAttribute.setLeftSetting(name);
        nameValueAttribute.setRightSetting(value);
        nameValueAttribute.setLimit(type);
        vector.add(nameValueAttribute);
    }

    /**
     * Writes a JSON string array of the certificate bodies, with the PEM markers and CRLFs
     * removed. Nothing at all is written for an empty list.
     */
    public static void writeCertificateArray(StringList2 certs, TextBuffer3 out)
    {
        if(certs.size() == 0)
            return;
        TextBuffer3 body = new TextBuffer3();
        out.appendChar('[');
        for(int i = 0; i < certs.size(); i++)
        {
            if(i > 0)
                out.appendChar(',');
            out.appendChar('"');
            body.setText(certs.get(i));
            body.replace("-----BEGIN CERTIFICATE-----", "");
            body.replace("-----END CERTIFICATE-----", "");
            body.replace("\r\n", "");
            body.trim();
            out.append(body.getText());
            out.appendChar('"');
        }

        out.appendChar(']');
    }

    public static void verifyChain(Certificate2 cert, StringList2 chain, Vector trustedCerts, int flags)
    {
        // When trusted certificates are supplied, bit 16 is cleared from the flags.
        if(trustedCerts.size() > 0)
            flags &= -17;
        Certificate2 target = cert;
        // With more than one certificate, they are joined by CRLF into a single chain that keeps
        // the subject of the first.
        if(chain.size() > 1)
        {
            String joined = "";
            for(int j = 0; j < chain.size(); j++)
                joined = (new StringBuilder()).append(joined).append(chain.get(j)).append("\r\n").toString();

            target = new Certificate2(9, joined, "", cert.getSubject());
        }
        String trustedText = "";
        for(int k = 0; k < trustedCerts.size(); k++)
            trustedText = (new StringBuilder()).append(trustedText).append(StringUtil.toBase64(((Certificate2)trustedCerts.get(k)).getEncoded())).append("\r\n").toString();

        CertificateValidator x509validator = new CertificateValidator();
        x509validator.setTrustedCertificates(trustedText);
        x509validator.setFlags(flags);
        x509validator.setOnlineCheck(false);
        // Any non-zero result throws a 401 SshException that includes the error text when there is
        // any.
        int result = x509validator.validate(target, new String[1], new String[1]);
        if(result != 0)
        {
            String errorText = CertUtil.getErrorText(result);
            throw new SshException(401, (new StringBuilder()).append("Failed to verify the certificate chain").append(StringUtil.isEmpty(errorText) ? "." : (new StringBuilder()).append(": ").append(errorText).toString()).toString());
        } else
        {
            return;
        }
    }

    private void resetState()
    {
        contentType.clear();
        critical.clear();
        jwk.clear();
        jku.clear();
        kid.clear();
        type.clear();
        x5c.clear();
        x5t.clear();
        x5tS256.clear();
        x5u.clear();
        iv.clear();
        tag.clear();
        rawCompact.clear();
        customParams.clear();
        certificates.clear();
        pendingChain.clear();
        verifiedChain.clear();
        payload = null;
    }

    /**
     * Parses value into bytes, then re-encodes them into the target buffer, replacing its earlier
     * contents.
     */
    private void encodeBase64Into(String value, TextBuffer3 target)
    {
        TextBuffer3 bytes = new TextBuffer3();
        target.clear();
        EncodingUtil.parseBytes(value, bytes);
        EncodingUtil.encodeBytes(bytes.getBytes(), 0, bytes.length(), target);
    }
}
