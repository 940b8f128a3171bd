package LorbeVel;

/**
 * Stand-in for the storage providers' embedded OAuth applications (Box, Dropbox, Google Drive,
 * Google Cloud Storage, OneDrive, SharePoint): their registered client ids and secrets are a cloud sign-in of
 * the maker's and are not part of this tree, so the selector gives an empty id and secret and the
 * connection's own OAuthClientId and OAuthClientSecret are used.
 */
class DefaultLabeler implements ConfigSelector {
    static final Labeled2 NONE = new Labeled2() {
        @Override
        public String getName() {
            return "";
        }

        @Override
        public String getDescription() {
            return "";
        }
    };

    @Override
    public Labeled2 select(SchemaAccess source, Parameters props) {
        return NONE;
    }
}
