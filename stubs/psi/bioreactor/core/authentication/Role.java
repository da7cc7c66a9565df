// Stand-in for the host's psi.bioreactor.core.authentication.Role: a user's role (sign-in stand-in).
package psi.bioreactor.core.authentication;

public enum Role {
    ADMIN, DEVELOPER, WRITER
}
