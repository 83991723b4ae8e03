/*
 * Option fields; null or false until set.
 */
package com.urbanairship;

/**
 * Stand-in for the push library's take-off options (kept under the name the app's code calls):
 * production key and secret, development key and secret, sender id, transport, production flag.
 */
public class a_2 {
    public String a;
    public String b;
    public String c;
    public String d;
    public String h_3;
    public String i;
    public boolean j;
    public boolean m;
}
