/*
 * Staff scan screen variant that stores its result under MAIN_DOOR instead.
 */
package com.valdatra.autoCallServ;

public class ScanMainFragment extends ScanStaffFragment {
    public ScanMainFragment() {
        prefKey = "MAIN_DOOR";
    }
}
