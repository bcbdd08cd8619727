// Stand-in for the mihomo core's tun callback interface (io.github.oviron.libmihomo), which no
// registry serves: only the methods MyWall's MihomoCore overrides.
package io.github.oviron.libmihomo;

public interface TunInterface {
    void protect(int fd);

    String resolverProcess(int protocol, String source, String target, int uid);
}
