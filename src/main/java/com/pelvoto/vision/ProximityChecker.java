/*
 * Offers two local-network checks based on Wi-Fi. scanSubnet sends a short reachability probe to
 * each host address .1 through .254 of the device's /24 subnet and ignores the results.
 * isMacReachable looks up a MAC address in the kernel ARP table and, on the first matching row,
 * tests whether that row's IP address answers within three seconds.
 */
package com.pelvoto.vision;

import android.net.wifi.WifiManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;

class ProximityChecker {
  private final WifiManager wifiManager;

  public ProximityChecker(WifiManager wifiManager) {
    this.wifiManager = wifiManager;
  }

  public void scanSubnet() {
    int ipAddress = wifiManager.getDhcpInfo().ipAddress;
    // Zero means no address from DHCP, so there is no subnet to scan.
    if (ipAddress == 0) {
      return;
    }

    byte[] ipBytes = BigInteger.valueOf(ipAddress).toByteArray();
    byte[] addressBytes = new byte[] {ipBytes[3], ipBytes[2], ipBytes[1], 1};

    // Probes .1 through .254 with a 5 ms timeout each; whether a host answered is not recorded.
    for (int i = 1; i < 255; i++) {
      try {
        InetAddress address = InetAddress.getByAddress(addressBytes);
        address.isReachable(5);
      } catch (IOException e) {
        e.printStackTrace();
      }
      // Also after a failed probe, so each address is probed once.
      addressBytes[3]++;
    }
  }

  /**
   * Each /proc/net/arp row splits on runs of spaces into IP address, HW type, flags and HW
   * address, so index 3 is compared case-insensitively with lookUpMac. The header row's fourth
   * token is "type", so it never matches. Any read or lookup error is printed and yields false.
   */
  public boolean isMacReachable(String lookUpMac) {
    if (lookUpMac == null) return false;
    BufferedReader br = null;
    try {
      br = new BufferedReader(new FileReader("/proc/net/arp"));
      String line;
      while ((line = br.readLine()) != null) {

        String[] splitted = line.split(" +");
        if ((splitted.length >= 4) && (lookUpMac.equalsIgnoreCase(splitted[3]))) {

          // Basic sanity check
          String mac = splitted[3];

          // Accepts any six two-character groups separated by colons.
          if (mac.matches("..:..:..:..:..:..")) {
            Log.d("Proximity", "found MAC in ARP cache");
            InetAddress address = InetAddress.getByName(splitted[0]);

            if (address.isReachable(3000)) {
              Log.d("Proximity", "IP is reachable");
              return true;
            } else {
              // Returns after the first matching row, without checking any later rows.
              return false;
            }
          }
        }
      }

    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      try {
        // br is still null when opening the file failed; the NullPointerException catch absorbs
        // that case.
        br.close();
      } catch (IOException | NullPointerException e) {
        e.printStackTrace();
      }
    }
    return false;
  }
}
