/*
 * Plain JUnit checks of LinkPolicy's rules, with no Android runtime. activationBase must return
 * the app directory of a well-formed https link for the given role and reject any variant.
 * sameInstallation must accept only URLs under the saved directory. entry must map a role to its
 * start page and refuse an unknown role.
 */
package mx.lanvavo.restaurante;

import static org.junit.Assert.*;

import org.junit.Test;

public class LinkPolicyTest {
  private static final String LINK = "https://restaurante.example/app/native-activate.php?role=valet&token=abcdefghijklmnopqrstuvwx_-12";

  @Test public void activationBaseAcceptsOnlyTheRoleLink() throws Exception {
    assertEquals("https://restaurante.example/app/", LinkPolicy.activationBase(LINK, "valet"));
    // Each variant changes one thing: another role, an extra parameter, a repeated role, a
    // shortened token, plain http, an IP host, a .local host, an explicit port, user info, or a
    // dot segment in the path.
    String[] refused = {LINK.replace("=valet", "=caja"), LINK + "&x=1", LINK.replace("valet&", "valet&role=valet&"),
      LINK.replace("x_-12", ""), LINK.replace("https", "http"), LINK.replace("restaurante.example", "10.0.0.5"),
      LINK.replace(".example", ".local"), LINK.replace(".example", ".example:8443"), LINK.replace("//", "//admin@"),
      LINK.replace("/app/", "/app/../")};
    for (String link : refused) assertThrows(link, IllegalArgumentException.class, () -> LinkPolicy.activationBase(link, "valet"));
  }

  @Test public void sameInstallationKeepsToTheSavedDirectory() {
    String base = "https://restaurante.example/app/";
    // A page with a query under the same directory counts as the installation; another directory
    // or another host does not.
    assertTrue(LinkPolicy.sameInstallation(base, base + "valet-equipo.php?x=1"));
    assertFalse(LinkPolicy.sameInstallation(base, "https://restaurante.example/otra/valet-equipo.php"));
    assertFalse(LinkPolicy.sameInstallation(base, "https://otro.example/app/valet-equipo.php"));
  }

  @Test public void entryIsTheRolePage() {
    assertEquals("valet-equipo.php", LinkPolicy.entry("valet"));
    // "admin" has no page, so entry throws instead of returning one.
    assertThrows(IllegalArgumentException.class, () -> LinkPolicy.entry("admin"));
  }
}
