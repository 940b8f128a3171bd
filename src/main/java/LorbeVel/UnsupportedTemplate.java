package LorbeVel;

import java.io.InputStream;

/**
 * Every operation fails with the same "Not supported in this edition" error. Because the
 * constructor throws, no instance can be built.
 */
class UnsupportedTemplate implements RequestSender {

    public UnsupportedTemplate(String type, String title) throws ODataException {
        throw new ODataException("rsb:rich_template", "Not supported in this edition.");
    }

    @Override
    public ScriptBlock getRequest() {
        // getRequest returns null instead of throwing.
        return null;
    }

    @Override
    public void send(CallContext2 cxt) throws ODataException {
        throw new ODataException("rsb:rich_template", "Not supported in this edition.");
    }

    public void initialize() throws ODataException {
        throw new ODataException("rsb:rich_template", "Not supported in this edition.");
    }

    public void load(InputStream in) throws ODataException {
        throw new ODataException("rsb:rich_template", "Not supported in this edition.");
    }

}
