/*
 * Staff scan screen variant that stores its result under MINOR_DOOR instead.
 */
package com.valdatra.autoCallServ;

public class ScanNumFragment extends ScanStaffFragment {
    public ScanNumFragment() {
        prefKey = "MINOR_DOOR";
    }
}
