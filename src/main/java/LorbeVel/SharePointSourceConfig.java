package LorbeVel;

class SharePointSourceConfig
extends ConfigSection {
    private FileTransferHandler      owner;
    public boolean             sharePointEnabled;
    private int                sharePointResourceIndex;
    private boolean            includeSubsites;
    private int                pendingIndex;
    private TextBuffer3      pendingValues;
    private TextBuffer3      siteValues;
    private TextBuffer3      listValues;
    private TextBuffer3      fileValues;
    private TextBuffer3      folderValues;

    public SharePointSourceConfig(final Object context, final Object sharedContext,
            final FileTransferHandler source) {
        super(context, sharedContext);
        owner = source;
        sharePointEnabled = false;
        sharePointResourceIndex = -1;
        pendingIndex = -1;
        includeSubsites = false;
        pendingValues = new TextBuffer3();
        siteValues = new TextBuffer3();
        listValues = new TextBuffer3();
        fileValues = new TextBuffer3();
        folderValues = new TextBuffer3();
    }

    @Override
    protected String getSettingValue(final ParameterToken id) throws SshException {
        if (id.nameEquals("SharePointResourceIndex")) {
            if (id.isValueless()) {
                // A valueless token reads the setting. A valued token stores the setting and
                // returns "".
                return sharePointResourceIndex + "";
            }
            sharePointResourceIndex = id.asInt();
            return "";
        }
        else if (id.nameEquals("IncludeSharePointSubsites")) {
            if (id.isValueless()) {
                return includeSubsites ? "True" : "False";
            }
            includeSubsites = id.asBoolean();
            return "";
        }
        // Names not handled here fall through to the base section.
        return super.getSettingValue(id);
    }

}
