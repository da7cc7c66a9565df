// Stand-in for the host's psi.bioreactor.core.authentication.PersonBase: the signed-in user of a client
// connection (sign-in stand-in: one local person whose roles a test sets).
package psi.bioreactor.core.authentication;

import java.util.EnumSet;
import java.util.Set;

public class PersonBase {

    private final Set<Role> roles = EnumSet.noneOf(Role.class);

    public synchronized void setRoles(Role... roles) {
        this.roles.clear();
        this.roles.addAll(java.util.Arrays.asList(roles));
    }

    public synchronized boolean hasAccess(Role role) {
        return roles.contains(role);
    }
}
