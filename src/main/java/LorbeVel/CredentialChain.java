package LorbeVel;

import java.util.ArrayList;

/**
 * The temporary credentials of a chain of assumed AWS roles, first role first.
 */
class CredentialChain extends ArrayList<SessionCredentials> {

    /** How many leading links were assumed for the roles at the same places in roleArns (case-insensitive). */
    int countMatching(String[] roleArns) {
        int n = 0;
        while (n < size() && n < roleArns.length && roleArns[n] != null
                && roleArns[n].equalsIgnoreCase(get(n).getRoleArn())) {
            n++;
        }
        return n;
    }

    /** The last link (the credentials of the last role), null when the chain is empty. */
    public SessionCredentials getLast() {
        return isEmpty() ? null : get(size() - 1);
    }
}
