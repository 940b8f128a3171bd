package LorbeVel;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

/******************************************************************************
 * This class implements the include element. 
 * This is a non-language specific element that includes the contents of a 
 * file in place of the include element.
 */
public class IncludeNode
    implements ThrowingConsumer {

    static final ElementKey descriptor = 
        new ElementKey("includec", "rsb:includec", "api:includec", "arc:includec");

    // The name of this element set during initialization.
    private String name = null;
    
    // The XML element for this element.
    private Element context;

    // The path of the file to be included.
    private FormatParser pathResolver;

    // The baseUri of the element.
    private String baseUri = null;

    /**
     * Only attributes whose lowercase name starts with "file" or "document" are allowed; any other
     * attribute fails construction. If several match, the last one wins. If none match,
     * pathResolver stays null.
     */
    public IncludeNode(final Element node) 
        throws ElementException {

        context = node;
        
        name = IncludeNode.descriptor.nameFor(context);
        baseUri = context.source.baseUri;

        // Retrieve the location of the file to be included.
        for(final Enumeration i=context.attributes.elements(); i.hasMoreElements();) {

            final XmlAttribute attribute = (XmlAttribute)i.nextElement();
            final String attrName = attribute.getName();
            final String attrValue = attribute.getValue();

            if(attrName.toLowerCase().startsWith("file") ||
               attrName.toLowerCase().startsWith("document")) {
                
                pathResolver = 
                    new FormatParser(attrValue, context);
            }
            else {
                
                throw new ElementException(getName(), 
                    "Unknown attribute " + attrName + ".", context);
            }
        }
    }
    
    @Override
    public void accept(final CallContext2 ctx) 
        throws ODataException {

        ctx.setLocation(context.location);
        
        ctx.enter(this);

        try {
            //Write the contents.
            IncludeNode.writeIncludedFile(this, ctx);
        }
        catch(final ODataException e) {
            
            // The error is reported to the context and then rethrown, and leave still runs in
            // finally, so enter and leave always pair up.
            ctx.onError(this, e);

            throw e;
        }
        finally {
            ctx.leave(this);
        }
    }
    
    /* 
     * Default implementation of the logic used to write the contents of this 
     * element set during initialization.
     */
    public static void writeIncludedFile(final IncludeNode node, final CallContext2 ctx) 
        throws ODataException {

        // With no output stream, the path is never evaluated and nothing is read.
        final OutputStream out = ctx.getOutput();
        if(out == null)
            return;
        
        String includeName = node.pathResolver.evaluate(ctx);

        try {

            // An empty or null evaluated path silently includes nothing.
            if(includeName == null || includeName.equals("")) {
                return;
            }
            //Format the file name.
            final String baseUri = node.baseUri;

            // A path containing "~" is resolved as a home path and baseUri is ignored; otherwise
            // it is resolved relative to the element's source.
            if(includeName.indexOf('~')!= -1) {
                
                //Resolve the '~' in the file name.
                includeName = ItemUtils.resolveHomePath(ctx, includeName);
            }
            else if(baseUri!=null) {
                //Build the name of the file from the base URI and
                //the given file name.
                includeName = ItemUtils.resolveRelative(ctx, baseUri, includeName);
            }

            //Convert the name to a file that we can open.
            includeName = 
                ItemUtils.mapPath(ctx, includeName).path;

            //Now open the file for reading.
            
            InputStream in = null;

            try {

                //Create a reader to read from the file.
                final FileOpener streamFactory = new FileOpener(ctx);

                //Open the file for reading.
                in = streamFactory.open(includeName, "r", false);

                //Read and write the contents of the file to the output stream.
                int bRead = 0;
                final byte[] inData = new byte[10240];
                // Only the bytes actually read are written, so a 3000-byte file yields a single
                // 3000-byte write from the 10240-byte buffer.
                while((bRead=in.read(inData, 0, inData.length))>0) {

                    final byte[] outData = ByteArrays.slice(inData, 0, bRead);

                    out.write(outData);
                }
            }
            finally {

                // Close failures are ignored so they cannot hide a copy error already in flight.
                try {

                    if(in!=null)
                        in.close();
                }
                catch(final Exception ignore) {
                }
            }
        }
        catch(final Exception e) {
            // Every failure, including a mapping or open error, is rewrapped with the resolved
            // file name and the element context.
            throw new ElementException(node.getName(), 
                "Could not include file " + includeName + ". " + 
                    CodedException.messageOf(e), node.context);
        }
    }

    /* 
     * Returns the name of this element set during initialization.
     */
    public String getName() {
        return name;
    }
}
