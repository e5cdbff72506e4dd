/*
 * Declares an empty class with no fields or methods.
 */
package com.tellalio.android.sleeptime;

public class SleepTimeActivity_bck {}
