/*
 * Callback that receives a string-to-string map of calculated signal strengths in one call.
 */
package com.syneren.tunneling.api;

import java.util.HashMap;

public interface ManualServerSelectionInterface {
     void onPingSpeedCalculated(HashMap<String,String> calculatedSignalStrengths);
}
