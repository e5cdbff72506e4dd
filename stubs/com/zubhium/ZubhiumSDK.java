// Stand-in for the Zubhium SDK (not served); only used as a field type.
package com.zubhium;

public class ZubhiumSDK {
}
