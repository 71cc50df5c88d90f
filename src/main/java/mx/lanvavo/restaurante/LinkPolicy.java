/*
 * Validates server URLs: they must use HTTPS on a public-style domain and a restricted path.
 * checked applies these rules, and query parses parameters strictly, rejecting empty or repeated
 * keys. activationBase uses both to turn an activation link for a role into the installation's
 * base directory. sameInstallation tests whether a link lies under a saved base. entry maps each
 * role to its start page.
 */
package mx.lanvavo.restaurante;

import java.net.URI;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** HTTPS-only public-domain policy. */
public final class LinkPolicy {
  private LinkPolicy() {}
  public static boolean operationalRole(String role) {
    return "mesero".equals(role) || "cocina".equals(role) || "caja".equals(role)
      || "valet".equals(role);
  }

  /**
   * Input over 4096 characters is rejected, and the rest is trimmed before parsing. The port must
   * be absent or 443, with no user info and no fragment.
   */
  public static URI checked(String raw) throws Exception {
    if (raw == null || raw.length() > 4096) throw new IllegalArgumentException("Enlace no válido.");
    URI uri = new URI(raw.trim()); String host = uri.getHost();
    if (!"https".equalsIgnoreCase(uri.getScheme()) || host == null || uri.getUserInfo() != null
        || uri.getFragment() != null || (uri.getPort() != -1 && uri.getPort() != 443))
      throw new IllegalArgumentException("Usa el QR HTTPS de tu restaurante.");
    host = host.toLowerCase(Locale.ROOT);
    if (host.length() > 253 || !host.contains(".") || host.matches("[0-9.]+") || host.contains(":")
        || host.endsWith(".local") || host.endsWith(".localhost"))
      throw new IllegalArgumentException("Usa un dominio HTTPS público del restaurante.");
    // Each label is 1–63 lowercase letters, digits or inner hyphens; splitting with -1 keeps empty
    // labels, so "a..b" and a trailing dot fail.
    for (String part : host.split("\\.", -1)) if (!part.matches("[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?"))
      throw new IllegalArgumentException("Dominio no válido.");
    String path = uri.getRawPath();
    // Any percent-encoding is refused, so the raw path equals the decoded one; the regex requires
    // a leading '/', so a bare host is rejected.
    if (path == null || path.contains("%") || path.contains("..") || path.contains("\\")
        || path.contains("//") || !path.matches("/[A-Za-z0-9_./~\\-]*"))
      throw new IllegalArgumentException("Ruta no válida.");
    return uri;
  }

  /**
   * Pairs without '=' map to ""; a trailing '&' yields an empty key and throws.
   */
  public static Map<String, String> query(URI uri) throws Exception {
    Map<String, String> out = new HashMap<>();
    if (uri.getRawQuery() == null) return out;
    for (String pair : uri.getRawQuery().split("&", -1)) {
      String[] item = pair.split("=", 2); String key = URLDecoder.decode(item[0], "UTF-8");
      if (key.isEmpty() || out.containsKey(key)) throw new IllegalArgumentException("Parámetro vacío o repetido.");
      out.put(key, item.length == 2 ? URLDecoder.decode(item[1], "UTF-8") : "");
    }
    return out;
  }

  public static String activationBase(String raw, String role) throws Exception {
    if (!operationalRole(role)) throw new IllegalArgumentException("Administración es exclusivamente web.");
    URI uri = checked(raw); Map<String, String> parameters = query(uri);
    String token = parameters.containsKey("token") ? parameters.get("token") : "";
    // Exactly two parameters are allowed: role, matching the given role, and token, of 24–128
    // characters from [A-Za-z0-9_-].
    if (!uri.getPath().endsWith("/native-activate.php") || parameters.size() != 2 || !role.equals(parameters.get("role"))
      || !token.matches("[A-Za-z0-9_-]{24,128}"))
      throw new IllegalArgumentException("Escanea el QR de este rol desde Administración.");
    return uri.resolve(".").toString();
  }

  public static boolean sameInstallation(String savedBase, String raw) {
    try {
      URI base = checked(savedBase), candidate = checked(raw); String path = base.getPath();
      return path.endsWith("/") && base.getRawQuery() == null && base.getHost().equalsIgnoreCase(candidate.getHost())
        && candidate.getPath().startsWith(path);
    } catch (Exception e) { return false; }
  }

  /**
   * Any role outside the four listed throws.
   */
  public static String entry(String role) {
    switch (role) {
      case "mesero": return "mesero.php";
      case "cocina": return "cocina.php";
      case "caja": return "caja.php";
      case "valet": return "valet-equipo.php";
      default: throw new IllegalArgumentException("Rol Android no válido. Administración utiliza la web.");
    }
  }
}
