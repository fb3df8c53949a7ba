// Stand-in for ironSource's Placement: an ad placement (handed to rewarded-video callbacks, which never fire here).
package com.ironsource.mediationsdk.model;

public class Placement {
}
