// Stand-in for the host application's contract API: only what the plug-in calls.
package com.mendix.cognitiveservices.contracts.textanalytics;

public class Exception extends RuntimeException {
}
