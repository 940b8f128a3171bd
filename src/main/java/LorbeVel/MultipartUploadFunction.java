package LorbeVel;

import java.util.Hashtable;

/**
 * Sends a multipart form request built from the item's file:*, filedata:*, form:* and data inputs,
 * then writes the status, headers, cookies and body back onto the item.
 */
public class MultipartUploadFunction extends ScriptFunctionBase implements
        Authenticator {
    private Hashtable responseHeaders = new Hashtable();
    private Hashtable responseInfo = new Hashtable();

    @Override
    public String getAuthUrl() {
        StringBuilder sb = new StringBuilder();
        sb.append("<rsb:info desc='Execute an HTTP request with multipart form data to upload files to Web servers " +
                          "compliant with RFC1867 (INPUT TYPE=FILE).'>");

        sb.append(HttpRequestHelper.AllInputs);
        sb.append(HttpRequestHelper.AuthInputs);

        sb.append("<input name=header:name#            " +
                          "desc='The name for each custom header to pass with the request.' />")
                .append("<input name=header:value#           " +
                                "desc='The value for each custom header to pass with the " +
                                "request.' />");
        sb.append("<input name=url                 desc='The destination URL for the post. It is required' />");
        sb.append("<input name=data                desc='Form input variable data to include in the post, specified in the form name=value' />");
        sb.append("<input name=method              desc='The HTTP Method. " +
                          "Default is POST' />");

        sb.append("<input name=file:*              desc='Path to a file to be uploaded. It's required' />");
        sb.append("<input name=form:*              desc='Form input variable data to include in the post' />");
        sb.append("<input name=contenttype:*       desc='If set, the post will specify this content type for the form field' />");
        sb.append("<input name=name:*              desc='If set, the post will use this as name of form or file field' />");
        sb.append(
                "<input name=filedata:*          desc='File data to be uploaded, specified as a base64 string. " +
                        "Requires filename field to be specified.' />");
        sb.append(
                "<input name=filename:*          desc='Filename to include with filedata content. " +
                        "Required when using the filedata field.' />");

        sb.append("</rsb:info>");

        return sb.toString();
    }

    @Override
    public void configure(ConfigSession row) throws
                                                                       ODataException {
        if (StringUtils.isTraceEnabled())
        {
            StringUtils.logRequest(row, (String[]) null);
        }

        // The item is stored on the inherited field before any request is built.
        config = row;

        // Each kind of prefixed input is gathered separately; within the request, files are added
        // first, then file data, then form fields, then data.
        String[] fileParams = row.getConfig().list("file:*");
        String[] formParams = row.getConfig().list("form:*");
        String[] fileDataParams = row.getConfig().list(
                "filedata:*");

        Parameters parameters = HttpRequestHelper.getRequestSettings(row);

        boolean noThrow = HttpRequestHelper.handleNoThrowRedirects(parameters);

        HttpRequest httpRequest = HttpRequestHelper.createHttpConnection(row,
                                                          parameters);
        HttpRequestExecutor execute = new HttpRequestExecutor(httpRequest);

        // the HTTP method, POST by default
        String mode = StringUtils.valueOrDefault(row.getProperty("method"), "POST");
        httpRequest.setMethod(mode);

        // add the file(s) to upload
        for (int f = 0; f < fileParams.length; f++) {
            String file = fileParams[f];
            // Cuts off "file:" (5 characters); for example "file:doc" gives the field key "doc",
            // which a matching name:doc input can rename.
            String fileKey = file.substring(5);
            execute.addFile(
                    StringUtils.valueOrDefault(row.getProperty("name:" + fileKey), fileKey),
                    row.getProperty(file));
        }

        // add any file data upload parameters
        for (int b = 0; b < fileDataParams.length; b++) {
            String fileDataParam = fileDataParams[b];
            // Cuts off "filedata:" (9 characters); for example "filedata:img" gives the key "img".
            String fileDataKey = fileDataParam.substring(9); // extract key
            String filedata = row.getProperty(fileDataParam);
            // Empty file data is rejected before decoding, so the filename check never runs for
            // it.
            if (StringUtils.isNullOrEmpty(filedata)) {
                throw ErrorFactory2.wrap
                                     (new DataSourceException.Builder().category
                                                                           (ErrorCategory.SQL)
                                                    .code(393219)
                                                    .message(
                                                            "Filedata field cannot be empty.")
                                                    .build());
            }
            byte[] fileBytes = StringUtils.decodeBase64(filedata);
            String filename = row.getProperty("filename:" + fileDataKey);
            // Inline data has no path to take a name from, so a matching filename: input is
            // required.
            if (StringUtils.isNullOrEmpty(filename)) {
                throw ErrorFactory2.wrap
                                     (new DataSourceException.Builder().category
                                                                           (ErrorCategory.SQL)
                                                    .code(393219)
                                                    .message(
                                                            "Filename field required when using the filedata " +
                                                                    "field type.")
                                                    .build());
            }
            execute.addFileData(
                    StringUtils.valueOrDefault(row.getProperty("name:" + fileDataKey), fileDataKey),
                    filename,
                    fileBytes);
        }

        // add the other form parameters
        for (int n = 0; n < formParams.length; n++) {
            // extract key
            String formParam = formParams[n];
            // Cuts off "form:" (5 characters); the content type is "" when no contenttype: input
            // is given.
            String formKey = formParam.substring(5);
            execute.addFormField(
                    StringUtils.valueOrDefault(row.getProperty("name:" + formKey), formKey),
                    row.getProperty(formParam),
                    StringUtils.valueOrDefault(row.getProperty("contenttype:" + formKey), ""));
        }

        // add any data parameters if they are specified
        if (!StringUtils.isNullOrEmpty(row.getProperty("data"))) {
            String[] parts = StringUtils.split(row.getProperty("data"),
                                                                             '=');
            // Needs exactly one '=': "a=b" is accepted, while "a=b=c" or "a" is rejected.
            if (parts.length != 2) {
                throw ErrorFactory2.wrap
                                     (new DataSourceException.Builder().category
                                                                           (ErrorCategory.SQL)
                                                    .code(393219)
                                                    .message(
                                                            "Data input must be in the form 'name=value'.")
                                                    .build());
            }
            execute.addFormData(parts[0], parts[1]);
        }

        // if we need to authenticate then add the authentication header
        String version = row.getProperty("version");
        if (!StringUtils.isNullOrEmpty(version)) {
            // Only versions "1.0" and "2.0" add an Authorization header; any other version value
            // is silently ignored.
            if (version.equals("1.0") || version.equals("2.0")) {
                // get the authorization header
                String header = OAuthFlows.signRequest(OAuthBuilder.create(row), mode,
                        httpRequest.getUrl());
                // now add the authentication header to the request
                httpRequest.setHeader("Authorization", header);
            }
        }

        // upload the file(s) to the destination url
        String response = "";
        // The response stays "" if an ignorable error is swallowed, and the properties below are
        // still set from the executor.
        try {
            FrameDispatcher dispatcher = new FrameDispatcher();
            response =
                    dispatcher.sendRequest(execute, "upload");
        }
        catch (ODataException ex) {
            // with noThrow set, errors that the executor reports as
            // ignorable are swallowed
            if (!noThrow || !HttpRequestHelper.isRedirect
                    (execute)) {
                throw ex;
            }
        }
        finally {
            // The executor is closed before its status, headers and cookies are read below, so
            // those getters must still work after close.
            execute.close();
        }

        // add the return code to the row
        row.setProperty("statuscode",
                                         execute.getStatusLine());

        // add the guid taken from the response to the row
        String rBlobInfo = HttpRequestHelper.encodeString(response);
        row.setProperty("rss:guid", rBlobInfo);

        // Both the content type and the charset must be non-empty, and the getters must not return
        // null, or equals would throw.
        if (!execute.getContentType().equals("") && !
                execute.getContentCharset().equals("")) {
            row.setProperty("ssl:issuer",
                                             execute.getContentType());
            row.setProperty("ssl:subject",
                                             execute.getContentCharset());
        }

        // get the cookies of the response
        responseHeaders = execute.getCookies();

        // get the response headers
        responseInfo = execute.getResponseHeaders();

        // add the cookies to the row
        HttpRequestHelper.setCookies(row, responseHeaders);

        // add the response headers to the row
        HttpRequestHelper.setHeaders(row, responseInfo);

        // set the default response key up to contain the entire response
        row.setProperty("content", response);

        row.setPropertyValue(
                "Upload to " + row.getProperty("url"),
                response);
    }
}
