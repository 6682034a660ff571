package by.peltelin.softwarecashdesk.fiscalserver.client.impl.trust;

import java.util.regex.Pattern;

/**
 * Распознаёт IP адрес (IPv4 или IPv6, в том числе в квадратных скобках) в имени хоста.
 */
final class IpMatcher {
    private static final Pattern IPV4 = Pattern.compile(
            "^((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)$");
    private static final Pattern IPV6 = Pattern.compile("^[0-9A-Fa-f:.]*:[0-9A-Fa-f:.]*$");

    private IpMatcher() {
    }

    static boolean isIp(String host) {
        String ip = extractIp(host);
        return IPV4.matcher(ip).matches() || IPV6.matcher(ip).matches();
    }

    /**
     * @return адрес без квадратных скобок
     */
    static String extractIp(String host) {
        if (host.length() > 1 && host.startsWith("[") && host.endsWith("]")) {
            return host.substring(1, host.length() - 1);
        }
        return host;
    }
}
