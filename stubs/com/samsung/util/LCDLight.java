// Stand-in for the Samsung phone's backlight API: the phone would switch its screen light,
// this prints the call to standard output instead.
package com.samsung.util;

public class LCDLight {

  public static void on(int ms) {
    System.out.println("LCDLight.on(" + ms + ")");
  }

  public static void off() {
    System.out.println("LCDLight.off()");
  }
}
