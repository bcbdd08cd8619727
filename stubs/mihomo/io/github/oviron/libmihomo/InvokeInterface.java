// Stand-in for the mihomo core's callback interface (io.github.oviron.libmihomo), which no
// registry serves: only the method MyWall's MihomoCore hands a method reference to.
package io.github.oviron.libmihomo;

public interface InvokeInterface {
    void onResult(String result);
}
