package LorbeVel;

import java.util.Vector;

/**
 * Local HTTP listener that picks up the OAuth redirect and stores the code, token or error on the
 * OAuthBuilder.
 */
class OAuthCallbackHandler implements ServerEventListener {
    private CallbackServer server = null;
    private OAuthBuilder initializer = null;
    private boolean running = false;
    private boolean handled = false;
    private String totalText = "";
    private String bodyText = "";
    private StringBuilder lineBuffer = new StringBuilder();

    public OAuthCallbackHandler(OAuthBuilder initializer) {
        this.server = new CallbackServer(this);
        // Plain TCP at first (SSL start mode 3); callers may change it through setSslStartMode.
        this.server.setSslStartMode(3);
        this.server.setBufferSize(65536);
        this.server.setKeepAlive(true);
        this.server.setConfig("DetectThreadInterrupt=true");
        this.initializer = initializer;
    }

    public OAuthBuilder getConfig() {
        return this.initializer;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    public boolean isRunning() {
        return this.running;
    }

    public void startListening() {
        setRunning(true);
        try {
            this.server.startListening();
        } catch (ParseException2 ex) {
            ErrorLogger.logError(ex);
        }
    }

    public void stopListening() {
        setRunning(false);
        try {
            this.server.stopListening();
        } catch (ParseException2 e) {
            ErrorLogger.logError(e);
        }
    }

    public void shutdownClient() {
        try {
            this.server.doEvents();
        } catch (ParseException2 e) {
            ErrorLogger.logError(e);
        }
    }

    public void setLocalPort(int i) {
        this.server.setLocalPort(i);
    }

    public int getPort() {
        return this.server.getPort();
    }

    public void setHost(String s) {
        this.server.setHost(s);
    }

    public String getHost() {
        return this.server.getHost();
    }

    public boolean isFinished() {
        return this.handled;
    }

    public boolean isListening() {
        return this.server.isListening();
    }

    public void setSslStartMode(int i) {
        this.server.setSslStartMode(i);
    }

    /** The SSL start mode of the listener (1 TLS, 3 plain), as setSslStartMode sets it. */
    public int getSslStartMode() {
        return this.server.getSslStartMode();
    }

    public void setResponseBody(String s) {
        this.totalText = s;
    }

    public void setRedirectBody(String s) {
        this.bodyText = s;
    }

    public String getCanceledError() {
        return "error=canceled";
    }

    public boolean hasResponseType() {
        return StringUtil.equalsIgnoreCase(this.server.getResponseType(), "none") ? false : true;
    }

    // Reads the authorization code or the error fields from the request line's query string.
    private String parseAuthorizationQuery(String s) {
        // Needs a '?' at an index above zero and a space after the query (the HTTP version
        // separator); without that space substring throws.
        int start = s.indexOf('?');
        String result = "";
        if (start > 0) {
            // Requests flagged with rssbus=true carry values in a wrapped form that needs extra
            // decoding after URL decoding.
            boolean bRssBus = s.contains("&rssbus=true");
            String query = s.substring(s.indexOf('?') + 1, s.indexOf(' ', start));
            Vector vector = new Vector();
            Vector values = new Vector();
            try {
                StringUtil.splitPairs(query, vector, values, 1, new String[]{"&", "="}, true);
            } catch (RuntimeException e) {
            }
            for (int i = 0; i < vector.size(); i++) {
                String key = (String) vector.get(i);
                String value = (String) values.get(i);
                if (!StringUtil.isEmpty(key)) {
                    try {
                        value = StringUtil.urlDecode(value);
                        if (bRssBus) {
                            value = StringUtil.decodeWrapped(value);
                        }
                    } catch (Exception e) {
                    }
                    // Returns at the first code parameter, so any error fields that come after it
                    // are ignored.
                    if (this.initializer.getCodeParameterName().equals(key)) {
                        this.initializer.setAuthorizationCode(value);
                        return value;
                    } else if (key.equals("error")) {
                        this.initializer.setError(value);
                    } else if (key.equals("error_description")) {
                        this.initializer.setErrorDescription(value);
                    } else if (key.equals("error_uri")) {
                        this.initializer.setErrorUri(value);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Copies every non-empty query value into the builder's return parameters; empty values are
     * skipped.
     */
    private void parseQueryParameters(String s) {
        int start = s.indexOf('?');
        if (start > 0) {
            String query = s.substring(s.indexOf('?') + 1, s.indexOf(' ', start));
            Vector vector = new Vector();
            Vector values = new Vector();
            try {
                StringUtil.splitPairs(query, vector, values, 1, new String[]{"&", "="}, true);
            } catch (RuntimeException ex) {
            }
            for (int i = 0; i < vector.size(); i++) {
                String key = (String) vector.get(i);
                String value = (String) values.get(i);
                if (!StringUtil.isEmpty(value)) {
                    try {
                        value = StringUtil.urlDecode(value);
                    } catch (RuntimeException e) {
                    }
                    this.initializer.getReturnParameters().put(key, value);
                }
            }
        }
    }

    private String parseImplicitTokenResponse(String s) {
        int start = s.indexOf('?');
        String s2 = "";
        // Only OAuth 2.0 is handled here; an unset version counts as 1.0 and yields an empty
        // result.
        if (StringUtil.coalesce(this.initializer.getVersion(), "1.0").equals("2.0") && start > 0) {
            boolean bRssBus = s.indexOf("&rssbus=true") > -1;
            String query = s.substring(s.indexOf('?') + 1, s.indexOf(' ', start));
            Vector vector = new Vector();
            Vector values = new Vector();
            try {
                StringUtil.splitPairs(query, vector, values, 1, new String[]{"&", "="}, true);
            } catch (RuntimeException e) {
            }
            for (int i = 0; i < vector.size(); i++) {
                String key = (String) vector.get(i);
                String s3 = (String) values.get(i);
                try {
                    s3 = StringUtil.urlDecode(s3);
                } catch (Exception e) {
                    // A value that fails URL decoding is skipped and not stored.
                    continue;
                }
                if (key.equals("access_token")) {
                    // The raw, still-wrapped value is returned even when the stored token was
                    // unwrapped.
                    s2 = s3;
                    if (bRssBus) {
                        try {
                            this.initializer.setAccessToken(StringUtil.decodeWrapped(s3));
                        } catch (Exception e) {
                        }
                    } else {
                        this.initializer.setAccessToken(s3);
                    }
                }
                if (key.equals("refresh_token")) {
                    this.initializer.setRefreshToken(s3);
                }
                if (key.equals("expires_in")) {
                    try {
                        // A non-numeric expires_in is stored as -1.
                        this.initializer.setExpiresIn(StringUtil.toInt(s3, -1));
                    } catch (Exception e) {
                    }
                }
            }
        }
        return s2;
    }

    @Override
    public void onConnected(String connectionId, int statusCode, String description) {
    }

    @Override
    public void onConnectionRequest(String address, int port, boolean[] accept) {
    }

    @Override
    public void onDataIn(String connectionId, byte[] data, boolean endOfLine) {
        try {
            if (data.length <= 0) {
                return;
            }
            // Chunks are collected until endOfLine, then the whole request is handled at once.
            String text = StringUtil.decodeBytes(data, "UTF-8");
            this.lineBuffer.append(text);
            if (endOfLine) {
                String request = this.lineBuffer.toString();
                this.lineBuffer.setLength(0);
                // Only the first GET is handled; the browser's favicon request is ignored.
                if (request.startsWith("GET ") && !StringUtil.contains(request, "favicon.ico", true) && !this.handled) {
                    String responseHeaderString = "HTTP/1.1 200 OK\r\nContent-Type: text/html\r\n";
                    String queryParameter = "";
                    // Return parameters are copied before the code or token is parsed.
                    parseQueryParameters(request);
                    if (StringUtil.equalsIgnoreCase(getConfig().getVersion(), "2.0") && StringUtil.equalsIgnoreCase(getConfig().getGrantType(), "implicit")) {
                        queryParameter = parseImplicitTokenResponse(request);
                    } else {
                        queryParameter = parseAuthorizationQuery(request);
                    }
                    // A code or token was found: the success page is sent, the handler is marked
                    // finished and it stops running.
                    if (!StringUtil.isEmpty(queryParameter)) {
                        StringBuilder sb = new StringBuilder();
                        sb.append(responseHeaderString);
                        sb.append("Content-Length: ");
                        sb.append(this.totalText.length());
                        sb.append("\r\n");
                        sb.append("\r\n");
                        String headerString = sb.toString() + this.totalText;
                        this.handled = true;
                        this.server.send(connectionId, headerString);
                        setRunning(false);
                        return;
                    } else if (!request.contains("&redirect=1") && !request.contains("error=")) {
                        // Turns a fragment response into a query string so the values reach this handler.
                        String redirectContentString = "<script lang='javascript'>var url = window.location.toString();if (url.indexOf(\"#\") > -1) {url = url + \"&redirect=1\";window.location=url.replace(/#/, \"?\");}</script>";
                        StringBuilder sb2 = new StringBuilder();
                        sb2.append(responseHeaderString);
                        sb2.append("Content-Length: ");
                        sb2.append(redirectContentString.length());
                        sb2.append("\r\n");
                        sb2.append("\r\n");
                        String headerString2 = sb2.toString() + redirectContentString;
                        this.server.send(connectionId, headerString2);
                        return;
                    } else {
                        // Reached on the reloaded request or on an error: the redirect body is
                        // sent and listening stops without marking the handler finished.
                        StringBuilder sb3 = new StringBuilder();
                        sb3.append(responseHeaderString);
                        sb3.append("Content-Length: ");
                        sb3.append(this.bodyText.length());
                        sb3.append("\r\n");
                        sb3.append("\r\n");
                        String headerString3 = sb3.toString() + this.bodyText;
                        this.handled = false;
                        this.server.send(connectionId, headerString3);
                        setRunning(false);
                    }
                }
                return;
            }
        } catch (Exception ex) {
            // Any failure stops the listener and sends the error text back to the client.
            ErrorLogger.logException(ex);
            setRunning(false);
            this.server.send(connectionId, "ERROR:" + ex.getMessage());
        }
    }

    @Override
    public void onDisconnected(String connectionId, int statusCode, String description) {
    }

    @Override
    public void onError(String connectionId, int errorCode, String description) {
    }

    @Override
    public void onReadyToSend(String connectionId) {
    }

    @Override
    public void onLog(String connectionId, String message) {
    }

    @Override
    public void onCertificateReceived(String connectionId, byte[] certificate, String subject, String issuer, String status, boolean[] accept) {
    }

    @Override
    public void onSslStatus(String connectionId, String first, String second, int[] codes, String[] names, String[] values, String[] details) {
    }

    public void sendBootstrapMessage() {
        String bootstrapKey = "tG4WDTIdlQUMYxUzpgs4KZHM+9Bl/XYAwMgu69SP9F7k99OzcHPKGxIRmQJBUDgAZorJ0HXoKDmVZjDNeaVDOxDpoUwrHp9ywKGlBbo9ZLz1s68egxxMZwItJHOEftvzTA1qTrQPoIADYI3N6iL5EayldWI7cGYcG5UPSX3wJvPFwgxBvpq2OIoTSnsqEq4d42wn5oH5/GvB9+7yio8zPoWJFRhLC0o8TemoA2LrkempiRAUskWDpDM92WoiynLHfmBxj/hQW7bsyWC+5k3q79vQUGh/5icGLYo/MItzdY/McPQYjRgNJbYp++58Jph9USZ9NWwhczxCDNo8FTcwKUr3BCaFjysJgO1+BUGx1ReB8+v00//GBe4geq5kNwYXdZqKx1zpVAmN+hA9hMyOt5FNvmjPn01Rk0nRWGjN4hf+4HkieIRPoOTgIwsUuT2cxDTgwB+/TiY/9zlsszcDw192OTNB5Pra8jms0AXUwABPcleeJqJb6N0epfco+pexwS3I/pku6Kl97vVNjWmzaByc/LSDSD3jD4Adasq7xHhgFPJSFBsSKpzqXLC6V2rr7uR1o1WByhG9rJplaNmYuQK8DIWAriO7aImXdse7uhirk+a1qvaYV3egWKvXlUO9Zj7s+3jOy3H1Z/Mg4W93hHEl3qrmkBpBZdGhSsZIy4FCKLTPyrYFJKoLAra3BUIL873hBSpZr5jLa2A4L8MIZ4GghbfmjW+Xr/2xnteMQ4KHYcPxP699c8EliT1hBGcGFM+RYe/IGNczLTvoaHG/JEOFjTuAA0S2Qu85vb81iXtvVDVo+4l+0NFWOlO1GCdWY83NpYsbZ/0pAiAPLpxlWvmFHjS9FgbqKtw6kqnKAkqP/QPA8LoeIr87uIKc2+WOh3ZC2tnk2AZJhgjYbYQVUFrD2Qou8LRkBHuFDet8L0grJxehY5cWMB6nU78DFn7ZxFJ7Vr+5fFkRcPGSOc7SahsU98e02rzHgCjSQIWV+eIpN5HSOLJqh+Jv4kNV5UiCnxEC0Num7t4fADRB1emPn0RpdS24J25/IMhn1hqowZoX/4qS1IUPIA/q+v1W7+ZJJrQuXBw0O6dfon4FMFVkIBiN/BoQTjn4rU4KWV5+vjzkjyb8QFDBI+RyvSpzIf1+bOjmNrwD3tsariVTDAp+NvZWiAchhnEpkvTnh1vCKpWmgzsJvkT6+R6eazL/bpohBV3WVbrzXFMIr8iOGSWn25mv8MbUiJjgUsefMzP7/Its4IG7q+PIMjXCKKrq+mOTIEMuM1ICJ52uzOa6dW3C0wmlrcFd1l4TvgrYIrsvgEZo4IqFhDBOav2nTq++nPHe4EvgdBpkcZBY3tuNQzTc2+HIfj+1/YK9eAHk5TeBjF5UfyRQW4tLe4Xj8o2S9U23i9nyMbTQQW+v9YbsgccOGj9+/5B4ZLWLoKrChip0mrBrejmjzAa7BS30iFzliRqZpr7X/FB9a9mfGglfUjLF1CRlZU7KjMcTp6UuRBFTNpENvQFwyHm0ZdMaS+dYn4y1Z2omB5JTxU7KzJEMxsVvriACjEJuLH3tfc2wCFUW5SwSxghM5uxAmCqEoEej7D0wsMS6deoxZ5WFDrI64eX8sG9MB5UJen/OBAVuooAdTM7QJbL2B2U99EHzqZi9+TFARvSjNTEk9eFxz2qOXRj+RPOvmnzAuoskJ1W4qisRTEL+TJNIkYzWQUqRP1DdoaplmBQ30w0ZjszVREol7E54wAC0ffMU0kntczO0G0Ej4yZHiKkDVa374c5O5wZN8oMtThsBy8886UOk+mVw3IupH2O55xf+chnEvIVYdVVR0VYfktXJO0ASsfeWDHMn1EgSl8EK82VIb348CoINAZWmUtSWNMpp0RvbkRamhMCvNwts8p7vPEetm5LeP8UMc5uvm8VYcWfm3zWSp1kC7tFUnXiBCKj8ItwHtcTZO59h18F7f/e1sVQnQlw7fXJWixuZbmpn2Md1XOC+SfiQHRVKiA==";
        byte[] bootstrapKeyBytes = new byte[]{0, 0, 0, 0, 0, 0, 0};
        try {
            byte[] encryptedBootstrap = CryptoUtil.decrypt(StringUtil.fromBytes(bootstrapKeyBytes), bootstrapKey);
            server.setCertificate(7, encryptedBootstrap, "test", "*");
        } catch (Exception e) {
        }
    }

}
