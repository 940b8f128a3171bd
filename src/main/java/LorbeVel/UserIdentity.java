package LorbeVel;

class UserIdentity {

    String fullName = "";
    String fullPath = "";
    String name = "";
    String domain = "";
    String entity = "";

    /**
    @param identity in the form: user@domain/entity
    */
    UserIdentity (final String identity) {
        parse (identity, "", "");
    }

    /**
    @param identity in the form: user@domain/entity
    @param defaultDomain domain to use if 'identity' doesn't specify one
    */
    UserIdentity (final String identity, final String defaultDomain) {
        parse (identity, defaultDomain, "");
    }

    /**
    @param identity in the form: user@domain/entity
    @param defaultDomain domain to use if 'identity' doesn't specify one
    @param defaultEntity name of entity to use if 'identity' doesn't specify one
    */
    UserIdentity (final String identity, final String defaultDomain, final String defaultEntity) {
        parse (identity, defaultDomain, defaultEntity);
    }

    public void reset () {
        this.entity = "";
        this.domain = "";
        this.name = "";
        this.fullPath = "";
        this.fullName = "";
    }

    /**
     * Parses "user@domain/entity". The entity is everything after the first "/", and the domain is
     * whatever follows the first "@" before that. For example, "bob/x" with default domain "d"
     * gives fullName "bob@d" and fullPath "bob@d/x". A null identity throws.
     */
    public void parse (final String identity, final String defaultDomain, final String defaultEntity) {
        this.reset ();
        int ps = identity.indexOf ("/");
        if (ps >= 0) {
            this.entity = identity.substring (ps + 1);
            this.name = identity.substring (0, ps);
        } else {
            this.entity = defaultEntity;
            this.name = identity;
        }
        ps = this.name.indexOf ("@");
        if (ps >= 0) {
            this.domain = this.name.substring (ps + 1);
            this.name = this.name.substring (0, ps);
        } else {
            this.domain = defaultDomain;
        }
        if (this.name.length () == 0) {
            this.fullName = this.domain;
        } else if (this.domain.length () == 0) {
            this.fullName = this.name;
        } else {
            this.fullName = this.name + "@" + this.domain;
        }
        if (this.entity.length () == 0) {
            this.fullPath = this.fullName;
        } else {
            this.fullPath = this.fullName + "/" + this.entity;
        }
    }

    /**
     * Equality compares fullName only, ignoring case, so the entity is not part of identity. A
     * plain String compares the same way.
     */
    @Override
    public boolean equals (final Object other) {
        if (other instanceof UserIdentity) {
            return this.fullName.equalsIgnoreCase (((UserIdentity)other).fullName);
        } else if (other instanceof String) {
            return this.fullName.equalsIgnoreCase ((String)other);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode () {
        // Case-folded per character, matching equalsIgnoreCase on fullName.
        int h = 0;
        for (int i = 0; i < this.fullName.length (); i++) {
            h = 31 * h + Character.toLowerCase (Character.toUpperCase (this.fullName.charAt (i)));
        }
        return h;
    }

}
