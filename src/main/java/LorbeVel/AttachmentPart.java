package LorbeVel;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * Attachment description whose file name follows the file path and whose charset comes from the
 * content type's charset parameter.
 */
public class AttachmentPart extends BaseAttribute {
    private static final byte[] EMPTY_DATA = new byte[0];
    private byte[] data = EMPTY_DATA;
    private String contentType = "application/edi-x12";
    private String filePath = "";
    private String fileName = "rfc1767.edi";
    private String extra = "";
    private String charset = null;
    private InputStream inputStream = null;
    private OutputStream outputStream = null;

    public AttachmentPart() {
        super();
    }
    public AttachmentPart(String filePath,String contentType){
        super();
        this.setFilePath(filePath);
        this.setContentType(contentType);
    }
    public AttachmentPart(String filePath,String contentType,String fileName){
        super();
        this.setFilePath(filePath);
        this.setContentType(contentType);
        setFileName(fileName);
    }

    public byte[] getData() {
        return this.data;
    }

    public void setData(byte[] data) {
        // A null array is stored as EMPTY_DATA, so getData never returns null after this call.
        this.data = data == null?EMPTY_DATA:data;
    }


    public String getContentType() {
        return this.contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
        // Only a charset parameter updates the cached charset; a content type without one keeps
        // the previous charset.
        Vector v = ContentTypeParams.parse(contentType);
        for (int i = 0; i < v.size(); i++) {
            ContentTypeParams param = (ContentTypeParams) v.elementAt(i);
            if (param.matches("charset"))
                this.charset = param.getValue();
        }
    }

    @Override
    public String getCharset() {
        return this.charset;
    }

    public String getFilePath() {
        return this.filePath;
    }

    public void setFilePath(String filePath) {
    	this.filePath = filePath;
        // Every path change overwrites the file name with the last path element; an empty name
        // leaves the old name in place.
        this.setFileName(new File(filePath).getName());
    }

    public java.io.InputStream getInputStream() {
    	return this.inputStream;
    }

    public String getFileName() {
    	return this.fileName;
    }
    
    public void setFileName(String fileName) {
        // Null or empty names are ignored, so the default name stays.
        if (fileName == null || fileName.equals(""))
            return;
        int start = 0;
        int end = fileName.length();
        // Strips all leading and trailing double quotes, e.g. "\"a.edi\"" becomes "a.edi"; a name
        // of only quotes becomes empty.
        for (; start < fileName.length() && fileName.charAt(start) == '"'; start++)
            ;
        for (; end > start && fileName.charAt(end - 1) == '"'; end--)
            ;
        this.fileName = fileName.substring(start, end);
    }
 
}
