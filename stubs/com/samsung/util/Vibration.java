// Stand-in for the Samsung phone's vibration API: the phone would vibrate,
// this prints the call to standard output instead.
package com.samsung.util;

public class Vibration {

  public static void start(int duration, int strength) {
    System.out.println("Vibration.start(" + duration + ", " + strength + ")");
  }
}
