// Stand-in for ironSource's AdInfo: details of a loaded ad (none loads here).
package com.ironsource.mediationsdk.adunit.adapter.utility;

public class AdInfo {
}
