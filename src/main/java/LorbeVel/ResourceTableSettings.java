package LorbeVel;

import java.util.Vector;

/**
 * Settings of a resource table: site list parameters and resource columns.
 */
public class ResourceTableSettings
                extends SettingsTable
                implements BitRowWriter {

        /** Sites list. */
        private Vector sitesList = new Vector();

        /** Resource names. */
        private Vector resourceNames = new Vector();

        /** Site names. */
        private Vector siteNames = new Vector();

        /** Parameters. */
        private TextBuffer3 listSitesParams = new TextBuffer3();

        /** Row writer to forward rows to. */
        private BitRowWriter parentSettings = null;

        /**
         * Create a new ResourceTableSettings instance.
         *
         * @param flags The flags.
         * @param environment The environment.
         */
        public ResourceTableSettings(Object flags, Object environment) {
                super(flags, environment);
                // Rows are forwarded only when the flags object is itself a row writer.
                if (flags instanceof BitRowWriter) parentSettings =
                        		(BitRowWriter)flags;
                resetSettings();
        }

        /**
         * Reset this settings object.
         */
        @Override
        public void reset() {
                super.reset();
                resetSettings();
        }

        /**
         * Gets or sets a property.
         *
         * @param property the property being fetched or set.
         * @return a string representation of the value.
         *
         * @throws SshException if the index is invalid.
         */
        @Override
        protected String getSettingValue(ParameterToken property)
                        throws SshException {

                if (property.nameEquals("ListSitesParams")) {
                        if (property.isValueless()) {
                                return listSitesParams.asString();
                        }
                        // A valued property sets the parameters and falls through to return an
                        // empty string.
                        listSitesParams.set(property.getRawValue());
                } else if (property.nameEquals("SitesDisplayName")
                                && property.isValueless()) {
                        int index = property.getIndex();
                        // Site display names are read-only; a valued request or an out-of-range
                        // index throws error 605.
                        if (index >= 0 && index < siteNames.size()) {
                                return((StreamBuffers)siteNames
                                                .get(index)).getDisplayName();
                        }
                        throw new SshException(605, "Invalid index.");
                } else if (property.nameEquals("IncludeResourceColumns")) {
                        if (property.isValueless()) return(this.includeResourceColumns ?
                                "True": "False");
                        this.includeResourceColumns = property.asBoolean();
                } else if (property.nameEquals("ResourceColumnsCount")) {
                        // Columns are stored as name/value pairs, so the count is half the list
                        // size; setting 3 sizes the list to 6 entries.
                        if (property.isValueless()) return
                                ((resourceColumns.size()/2) + "");
                        resourceColumns.setSize(property.asInt()*2);
                } else if (property.nameEquals("ResourceColumnsName")) {
                        int index = property.getIndex();
                        // The bound requires index*2 to be below the size, so an index that
                        // passes this check is within the list access below.
                        if (index < 0 || (index*2) >= resourceColumns.size()) {
                                throw new SshException(605, "Invalid index.");
                        }
                        if (property.isValueless()) {
                                return resourceColumns.get(index*2);
                        }
                        resourceColumns.set(index*2, property.getValue());
                } else if (property.nameEquals("ResourceColumnsValue")) {
                        int index = property.getIndex();
                        if (index < 0 || (index*2) >= resourceColumns.size()) {
                                throw new SshException(605, "Invalid index.");
                        }
                        if (property.isValueless()) {
                                return resourceColumns.get(index*2+1);
                        }
                        // Setting a value also updates resourceValues, a flat name/value list
                        // keyed by the column name, adding the pair if the name is new.
                        String key = resourceColumns.get(index*2);
                        resourceColumns.set(index*2+1, property.getValue());
                        int index2 = resourceValues.indexOf(key);
                        if (index2 < 0) {
                                resourceValues.add(key);
                                resourceValues.add(property.getValue());
                        } else {
                                resourceValues.set(index2+1, property.getValue());
                        }
                } else return super.getSettingValue(property);
                return "";
        }

        /**
         * Gets the number of settings.
         *
         * @return the number of resource names.
         */
        @Override
        protected int getSettingCount() {
                return resourceNames.size();
        }

        /**
         * Get the setting at a specified position.
         *
         * @param sequence the position being requested.
         * @return the setting.
         */
        @Override
        protected ExecutionState getSetting(int sequence) {
                return (ExecutionState)resourceNames.get(sequence);
        }

        /**
         * Reset resource table settings to defaults.
         */
        private void resetSettings() {
                sitesList.clear();
                resourceNames.clear();
                siteNames.clear();

                // Defaults are restored: mode 2 and a search that matches every site.
                setMode(2);
                listSitesParams.set("?search=*");
        }

        /**
         * Forwards the values for a row to the parent writer, if any.
         *
         * @param sequence	the row that is set.
         * @param index the number of columns.
         * @param row the column values for the row.
         */
        @Override
        public void setRow(int sequence, int index, boolean[] row) {
                if (parentSettings != null) {
                        parentSettings.setRow(sequence, index, row);
                }
        }
}
